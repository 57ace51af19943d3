package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;
import backend.Shop;
import backend.Tokens;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ecommerce/cart.php?userid&task&...: the shop (Shop), GET or form POST.
 *
 * The app's cart service: create (session_id: the cart to resume; a new empty cart when it is
 * gone), get, additem (productid, qty, options: {"size": ...} as JSON), updateitem and removeitem
 * (itemid: a line's uniqueid, qty), each answering the cart {cart_id "&lt;cart&gt;:&lt;session&gt;",
 * items, count, qty, total, currency} (additem also the line, as "item"); checkout (session_id,
 * token) makes the cart the user's order and answers {redirect: the payment page, order_id}.
 *
 * A product bought at once (productid, token): setdirectbuy answers a cart holding it, directbuy
 * its order's payment page ({redirect}; a JSON body {"gift_card": {to, from, message, delivery:
 * {mailRecipient}}} makes the order a gift), confirmdirectbuy (paymentID) the voucher of a paid order,
 * freeclaim and reserve a voucher without payment. A voucher answers {callback: "voucher", params:
 * {vcode}, items: [the voucher], count}.
 *
 * A refusal answers {"error": {code, message}} (status 200, as the app reads the body): 401
 * without a valid session where the task needs a user, 404 for an unknown cart, product or
 * payment, 409 beyond the stock, 402 for an order that was not paid.
 */
public class Cart implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.error(exchange, 404, "unknown userid " + params.get("userid"));
			return;
		}
		String task = params.getOrDefault("task", "");
		String session = params.get("session_id");
		String product = params.get("productid");
		try {
			Object answer;
			switch (task) {
			case "create":
				answer = Shop.openCart(app, session).json();
				break;
			case "get":
				answer = Shop.cart(app, session).json();
				break;
			case "additem": {
				Shop.Line line = Shop.addItem(app, session, product, number(params.get("qty"), 1), size(params.get("options")));
				Map<String, Object> cart = Shop.cart(app, session).json();
				cart.put("item", line.json());
				answer = cart;
				break;
			}
			case "updateitem":
				Shop.updateItem(app, session, params.get("itemid"), number(params.get("qty"), 0));
				answer = Shop.cart(app, session).json();
				break;
			case "removeitem":
				Shop.removeItem(app, session, params.get("itemid"));
				answer = Shop.cart(app, session).json();
				break;
			case "checkout": {
				Shop.Order order = Shop.checkout(app, session, user(app, params));
				answer = Json.object("redirect", paymentPage(app, order), "order_id", order.id,
						"total", Shop.money(order.total), "currency", order.currency);
				break;
			}
			case "setdirectbuy":
				user(app, params);
				answer = Shop.directCart(app, product).json();
				break;
			case "directbuy": {
				Shop.Order order = Shop.directOrder(app, user(app, params), product, gift(exchange));
				answer = Json.object("redirect", paymentPage(app, order), "order_id", order.id);
				break;
			}
			case "confirmdirectbuy":
				answer = voucherAnswer(Shop.confirm(app, user(app, params), params.get("paymentID")));
				break;
			case "freeclaim":
				answer = voucherAnswer(Shop.claim(app, user(app, params), product, "free_claim", LocalDateTime.now()));
				break;
			case "reserve":
				answer = voucherAnswer(Shop.claim(app, user(app, params), product, "reservation", LocalDateTime.now()));
				break;
			default:
				throw new Shop.Refused(400, "Unknown task " + task + ".");
			}
			Http.send(exchange, 200, answer);
		} catch (Shop.Refused refused) {
			Http.send(exchange, 200, Json.object("error", Json.object("code", refused.code, "message", refused.getMessage())));
		}
	}

	/** The user of the request's session token. */
	private static String user(AppData app, Map<String, String> params) throws Shop.Refused {
		String user = Tokens.userOf(app.id(), params.get("token"));
		if (user == null) {
			throw new Shop.Refused(401, "Your session has expired: log in again.");
		}
		return user;
	}

	private static String paymentPage(AppData app, Shop.Order order) {
		return Shop.PAYMENT_PAGE + "?userid=" + app.id() + "&payment=" + order.paymentId;
	}

	private static Map<String, Object> voucherAnswer(Shop.Voucher voucher) {
		List<Object> items = new ArrayList<>();
		items.add(voucher.flat(LocalDateTime.now()));
		return Json.object("callback", "voucher", "params", Json.object("vcode", voucher.vcode), "items", items, "count", 1);
	}

	/**
	 * The gift of a buy's JSON body ({"gift_card": {"to", "from", "message", "delivery":
	 * {"mailRecipient"}}}), empty when the body holds none.
	 */
	private static Map<String, String> gift(HttpExchange exchange) throws IOException {
		Map<String, String> gift = new LinkedHashMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			return gift;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!body.contains("\"gift_card\"")) {
			return gift;
		}
		for (String key : new String[] { "to", "from", "message", "mailRecipient" }) {
			String value = string(body, key);
			if (!value.isEmpty()) {
				gift.put(key, value);
			}
		}
		return gift;
	}

	/** The string of that key in a JSON text, "" when none. */
	static String string(String json, String key) {
		java.util.regex.Matcher value = java.util.regex.Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return value.find() ? value.group(1).replace("\\\"", "\"").replace("\\/", "/") : "";
	}

	/** The "size" of the options JSON the cart service sends ({"size":"M"}), "" when none. */
	static String size(String options) {
		return options == null ? "" : string(options, "size");
	}

	private static int number(String value, int fallback) {
		try {
			return (int) Double.parseDouble(value.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
