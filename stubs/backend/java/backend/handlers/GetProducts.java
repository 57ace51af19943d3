package backend.handlers;

import backend.AppData;
import backend.Comments;
import backend.Http;
import backend.Json;
import backend.Shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * getproducts.php and getproductsext.php (the e-commerce feed; both answer the same):
 * ?userid&ccode&currency&category_id&uniqid... The products of data/apps/&lt;userid&gt;/products.tsv
 * (see Shop): without uniqid {"data": [products], "next": "", "deleted": []}, the products of
 * category_id when it is given; with uniqid that product alone, at the top level, with its comments
 * (Comments.wrapper). A product holds
 * its texts, prices ({currency: value}), original_price ([{value, currency, percentage}] when it
 * is on sale), is_buyable, settings (is_buyable, selected_currency: the currency asked for when
 * the product has a price in it, else the shop's or its first; selected_currency_symbol,
 * start_price, bar_style), sizes, stock ([{size, qty}]), color_code, colors ([{color_code, color_name,
 * productid and uniqid: the product in that colour}]), and products: {data: [the
 * offer: product_id, uniqueid, title, prices, payment_methods, terms, gift_card], settings}, which
 * the app's purchase bar reads. An unknown uniqid answers 404.
 */
public class GetProducts implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "unknown userid " + params.get("userid"))));
			return;
		}
		String currency = params.getOrDefault("currency", "").trim().toUpperCase(Locale.ROOT);
		String uniqid = params.get("uniqid");
		if (uniqid != null && !uniqid.isEmpty()) {
			Map<String, String> row = Shop.product(app, uniqid);
			if (row == null) {
				Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "no product " + uniqid)));
			} else {
				Map<String, Object> product = product(app, row, currency);
				product.put("comments", Comments.wrapper(app, "ecommerce_products", uniqid, null, 0));
				Http.send(exchange, 200, product);
			}
			return;
		}
		String category = params.get("category_id");
		List<Object> products = new ArrayList<>();
		for (Map<String, String> row : app.rows("products")) {
			if (category == null || category.isEmpty() || category.equals(row.get("category_id"))) {
				products.add(product(app, row, currency));
			}
		}
		Http.send(exchange, 200, Json.object("data", products, "next", "", "deleted", new ArrayList<>()));
	}

	static Map<String, Object> product(AppData app, Map<String, String> row, String asked) throws IOException {
		Map<String, BigDecimal> prices = Shop.prices(row.get("prices"));
		String currency = asked;
		if (!prices.containsKey(currency)) {
			currency = prices.containsKey(Shop.shopCurrency(app)) || prices.isEmpty() ? Shop.shopCurrency(app) : prices.keySet().iterator().next();
		}
		Map<String, Object> priceJson = new LinkedHashMap<>();
		for (Map.Entry<String, BigDecimal> price : prices.entrySet()) {
			priceJson.put(price.getKey(), Shop.money(price.getValue()));
		}
		String buyable = "1".equals(row.get("is_buyable")) ? "1" : "0";
		Map<String, Object> settings = Json.object("is_buyable", buyable, "selected_currency", currency,
				"selected_currency_symbol", Shop.symbol(currency),
				"start_price", prices.containsKey(currency) ? Shop.money(prices.get(currency)) : "",
				"bar_style", row.getOrDefault("bar_style", ""));

		Map<String, Object> product = new LinkedHashMap<>();
		for (String column : new String[] { "uniqueid", "title", "subtitle", "text", "image", "category", "category_id", "color_code" }) {
			product.put(column, row.getOrDefault(column, ""));
		}
		product.put("name", row.getOrDefault("title", ""));
		product.put("prices", priceJson);
		BigDecimal original = Shop.prices(row.get("original_prices")).get(currency);
		if (original != null && prices.containsKey(currency) && original.signum() > 0) {
			BigDecimal off = original.subtract(prices.get(currency)).multiply(BigDecimal.valueOf(100)).divide(original, 0, RoundingMode.DOWN);
			List<Object> originalPrice = new ArrayList<>();
			originalPrice.add(Json.object("value", Shop.money(original), "currency", currency, "percentage", off.toPlainString()));
			product.put("original_price", originalPrice);
			product.put("original_price_label", "");
		}
		product.put("is_buyable", buyable);
		product.put("settings", settings);
		product.put("sizes", Shop.list(row.get("sizes")));
		List<Object> stock = new ArrayList<>();
		List<String> sizes = Shop.list(row.get("sizes"));
		if (sizes.isEmpty()) {
			// a product without sizes: its stock under the empty size the app looks up
			sizes.add("");
		}
		for (String size : sizes) {
			Integer left = Shop.stock(row, size);
			if (left != null) {
				stock.add(Json.object("size", size, "qty", String.valueOf(left)));
			}
		}
		product.put("stock", stock);
		List<Object> colors = new ArrayList<>();
		for (String color : Shop.list(row.get("colors"))) {
			// code:name:uniqueid of the product in that colour
			String[] parts = color.split(":", 3);
			String variant = parts.length > 2 ? parts[2].trim() : row.get("uniqueid");
			colors.add(Json.object("color_code", parts[0].trim(), "color_name", parts.length > 1 ? parts[1].trim() : "",
					"productid", variant, "uniqid", variant));
		}
		product.put("colors", colors);

		List<Object> offers = new ArrayList<>();
		offers.add(Json.object("product_id", row.get("uniqueid"), "uniqueid", row.get("uniqueid"),
				"title", row.getOrDefault("title", ""), "subtitle", row.getOrDefault("subtitle", ""),
				"image", row.getOrDefault("image", ""), "prices", priceJson,
				"payment_methods", Shop.list(row.get("payment_methods")),
				"terms", row.getOrDefault("terms", ""), "gift_card", row.getOrDefault("gift_card", "0")));
		product.put("products", Json.object("data", offers, "settings", settings));
		return product;
	}
}
