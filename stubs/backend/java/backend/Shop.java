package backend;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The shop of the stand-in backend: the products an app sells (data/apps/&lt;userid&gt;/products.tsv)
 * and, in memory for as long as the backend runs, the carts, the orders waiting for their payment
 * and the users' vouchers.
 *
 * Payments go through a stand-in of the outside payment service (PayPal): its page
 * (PAYMENT_PAGE) shows the order and takes no money, so no payment is ever completed and an order
 * paid that way is never confirmed; free claims and reservations (paid on site) give vouchers at
 * once.
 *
 * products.tsv columns: uniqueid, title, subtitle, text, image, category, category_id, prices and
 * original_prices ("EUR:9.90;USD:10.90"), is_buyable (1: can go in the cart), payment_methods
 * (paypal_web, paypal_native, free_claim, reservation; comma separated), sizes ("S,M,L"), stock
 * (pieces left by size, "S:5,M:0"; no entry: no limit; one number: the stock of a product without
 * sizes), color_code, bar_style, gift_card (1: may be given as a gift), terms (the terms' page),
 * validity_days (how long its vouchers last), colors (the colours the item comes in, "code:name:uniqueid,...", each a product),
 * modified. The shop's currency (of the carts) is
 * app.properties' "currency", EUR when missing.
 *
 * data/apps/&lt;userid&gt;/vouchers.tsv holds the vouchers users got before the backend started
 * (user: the user's uniqid, vcode, product, kind, value, purchased, expires, redeemed: when it was
 * used at the counter, and for a gift: to, from, message, recipient); they join the vouchers of
 * the running backend on first use.
 */
public final class Shop {

	public static final String PAYMENT_PAGE = "https://api.cart-service.example/v2/ecommerce/paypal.php";
	public static final String CANCEL_PAGE = "https://api.cart-service.example/v2/ecommerce/paypal_cancel.php";

	/** A voucher's status as the app reads it. */
	public static final int AVAILABLE = 0, REDEEMED = 1, EXPIRED = 2, GIFTED = 3;

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** app id + " " + session → cart */
	private static final Map<String, Cart> CARTS = new LinkedHashMap<>();
	/** app id + " " + payment id → order */
	private static final Map<String, Order> ORDERS = new LinkedHashMap<>();
	/** app id + " " + vcode → voucher */
	private static final Map<String, Voucher> VOUCHERS = new LinkedHashMap<>();
	/** the apps whose vouchers.tsv joined VOUCHERS */
	private static final java.util.Set<String> SEEDED = new java.util.HashSet<>();
	private static int lastId;

	private Shop() {
	}

	/** A request the shop turns down: code and message go to the app as {"error": {code, message}}. */
	public static final class Refused extends Exception {
		public final int code;

		public Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A cart line: pieces of one product in one size, at the unit price it had when added. */
	public static final class Line {
		public final String uniqueid, productid, title, image, size;
		public int qty;
		public final BigDecimal price;

		Line(String uniqueid, Map<String, String> product, String size, int qty, BigDecimal price) {
			this.uniqueid = uniqueid;
			this.productid = product.get("uniqueid");
			this.title = product.getOrDefault("title", "");
			this.image = product.getOrDefault("image", "");
			this.size = size;
			this.qty = qty;
			this.price = price;
		}

		public Map<String, Object> json() {
			return Json.object("uniqueid", uniqueid, "productid", productid, "title", title, "image", image,
					"size", size, "qty", String.valueOf(qty), "price", money(price));
		}
	}

	public static final class Cart {
		public final String id, session, currency;
		public final List<Line> lines = new ArrayList<>();
		/** set once the cart became an order: it no longer changes */
		boolean ordered;

		Cart(String id, String session, String currency) {
			this.id = id;
			this.session = session;
			this.currency = currency;
		}

		public int count() {
			int count = 0;
			for (Line line : lines) {
				count += line.qty;
			}
			return count;
		}

		public BigDecimal total() {
			BigDecimal total = BigDecimal.ZERO;
			for (Line line : lines) {
				total = total.add(line.price.multiply(BigDecimal.valueOf(line.qty)));
			}
			return total.setScale(2, RoundingMode.HALF_UP);
		}

		public Map<String, Object> json() {
			List<Object> items = new ArrayList<>();
			for (Line line : lines) {
				items.add(line.json());
			}
			return Json.object("cart_id", id + ":" + session, "items", items, "count", count(), "qty", count(),
					"total", total(), "currency", currency);
		}
	}

	/** An order waiting for its payment at the payment service (the id the service knows it by). */
	public static final class Order {
		public final String id, paymentId, user;
		public final List<Line> lines;
		public final BigDecimal total;
		public final String currency;
		/** created, then cancelled; the stand-in payment service completes none */
		public String status = "created";
		/** a gift's to, from, message and mailRecipient; empty for the buyer's own order */
		public final Map<String, String> gift = new LinkedHashMap<>();

		Order(String id, String paymentId, String user, List<Line> lines, BigDecimal total, String currency) {
			this.id = id;
			this.paymentId = paymentId;
			this.user = user;
			this.lines = lines;
			this.total = total;
			this.currency = currency;
		}
	}

	public static final class Voucher {
		public final String uniqueid, vcode, user, kind;
		public final Map<String, String> product;
		public final int qty;
		public final BigDecimal value;
		public final String currency;
		public final LocalDateTime purchased, expires;
		/** when it was used at the counter, null while it was not */
		public LocalDateTime redeemed;
		/** a gift's to, from, message and recipient */
		public final Map<String, String> gift = new LinkedHashMap<>();

		Voucher(String uniqueid, String vcode, String user, String kind, Map<String, String> product, BigDecimal value,
				String currency, LocalDateTime purchased, LocalDateTime expires) {
			this.uniqueid = uniqueid;
			this.vcode = vcode;
			this.user = user;
			this.kind = kind;
			this.product = product;
			this.qty = 1;
			this.value = value;
			this.currency = currency;
			this.purchased = purchased;
			this.expires = expires;
		}

		/** The status now: a gift is gifted; else redeemed once used at the counter, or available until it expires. */
		public int status(LocalDateTime now) {
			if ("gift".equals(kind)) {
				return GIFTED;
			}
			if (redeemed != null && !redeemed.isAfter(now)) {
				return REDEEMED;
			}
			return expires.isBefore(now) ? EXPIRED : AVAILABLE;
		}

		/** The voucher as getuservouchers.php answers it. */
		public Map<String, Object> json(LocalDateTime now) {
			Map<String, Object> json = flat(now);
			json.put("price", Json.object("data", Json.object("value", money(value), "currency", currency)));
			json.put("product", Json.object("uniqueid", product.get("uniqueid"), "title", product.getOrDefault("title", ""),
					"subtitle", product.getOrDefault("subtitle", ""), "image", product.getOrDefault("image", "")));
			json.put("to", gift.getOrDefault("to", ""));
			json.put("from", gift.getOrDefault("from", ""));
			return json;
		}

		/** The voucher in one level, as the purchase answers list it in "items". */
		public Map<String, Object> flat(LocalDateTime now) {
			return Json.object("uniqueid", uniqueid, "vcode", vcode, "type", kind, "status", String.valueOf(status(now)),
					"title", product.getOrDefault("title", ""), "subtitle", product.getOrDefault("subtitle", ""),
					"image", product.getOrDefault("image", ""), "qty", String.valueOf(qty), "value", money(value),
					"currency", currency, "purchase_date", purchased.format(DATE), "expiration_date", expires.format(DATE),
					"redemption_date", redeemed != null ? redeemed.format(DATE) : "",
					"gift_card", product.getOrDefault("gift_card", "0"), "recipient", gift.getOrDefault("recipient", ""),
					"message", gift.getOrDefault("message", ""));
		}
	}

	// PRODUCTS

	public static Map<String, String> product(AppData app, String id) throws IOException {
		for (Map<String, String> row : app.rows("products")) {
			if (row.getOrDefault("uniqueid", "").equals(id)) {
				return row;
			}
		}
		return null;
	}

	/** "EUR:9.90;USD:10.90" → EUR 9.90, USD 10.90 (entries that do not read are left out). */
	public static Map<String, BigDecimal> prices(String column) {
		Map<String, BigDecimal> prices = new LinkedHashMap<>();
		if (column == null) {
			return prices;
		}
		for (String entry : column.split(";")) {
			String[] pair = entry.split(":");
			if (pair.length == 2) {
				try {
					prices.put(pair[0].trim().toUpperCase(Locale.ROOT), new BigDecimal(pair[1].trim()));
				} catch (NumberFormatException e) {
					// not a price
				}
			}
		}
		return prices;
	}

	public static List<String> list(String column) {
		List<String> values = new ArrayList<>();
		for (String value : (column == null ? "" : column).split(",")) {
			if (!value.trim().isEmpty()) {
				values.add(value.trim());
			}
		}
		return values;
	}

	/** The pieces left of the product in that size, null when there is no limit. */
	public static Integer stock(Map<String, String> product, String size) {
		String column = product.getOrDefault("stock", "").trim();
		if (column.isEmpty()) {
			return null;
		}
		if (!column.contains(":")) {
			return Integer.valueOf(column);
		}
		for (String entry : column.split(",")) {
			String[] pair = entry.split(":");
			if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(size)) {
				return Integer.valueOf(pair[1].trim());
			}
		}
		return null;
	}

	public static String shopCurrency(AppData app) throws IOException {
		return app.properties().getProperty("currency", "EUR").trim().toUpperCase(Locale.ROOT);
	}

	public static String symbol(String currency) {
		try {
			return Currency.getInstance(currency).getSymbol(Locale.ITALY);
		} catch (IllegalArgumentException e) {
			return currency;
		}
	}

	public static String money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	// CARTS

	/** The open cart of that session, or a new empty one (its session is new) when there is none. */
	public static synchronized Cart openCart(AppData app, String session) throws IOException {
		Cart cart = session != null ? CARTS.get(app.id() + " " + session) : null;
		if (cart != null && !cart.ordered) {
			return cart;
		}
		cart = new Cart(nextId(), randomHex(16), shopCurrency(app));
		CARTS.put(app.id() + " " + cart.session, cart);
		return cart;
	}

	public static synchronized Cart cart(AppData app, String session) throws Refused {
		Cart cart = session != null ? CARTS.get(app.id() + " " + session) : null;
		if (cart == null) {
			throw new Refused(404, "The cart does not exist.");
		}
		return cart;
	}

	private static Cart openCartOf(AppData app, String session) throws Refused {
		Cart cart = cart(app, session);
		if (cart.ordered) {
			throw new Refused(409, "The cart was already ordered.");
		}
		return cart;
	}

	/**
	 * Adds qty pieces of the product in that size (a product with sizes needs one of them) to the
	 * cart, on the line of the same product and size when there is one; the product must be for sale
	 * in the cart's currency and the pieces in the cart may not pass its stock.
	 */
	public static synchronized Line addItem(AppData app, String session, String productId, int qty, String size) throws Refused, IOException {
		Cart cart = openCartOf(app, session);
		Map<String, String> product = product(app, productId);
		if (product == null || !"1".equals(product.get("is_buyable"))) {
			throw new Refused(404, "This product is not for sale.");
		}
		BigDecimal price = prices(product.get("prices")).get(cart.currency);
		if (price == null) {
			throw new Refused(400, "This product is not sold in " + cart.currency + ".");
		}
		if (qty < 1) {
			throw new Refused(400, "Choose at least one piece.");
		}
		List<String> sizes = list(product.get("sizes"));
		String chosen = "";
		for (String each : sizes) {
			if (each.equalsIgnoreCase(size == null ? "" : size.trim())) {
				chosen = each;
			}
		}
		if (!sizes.isEmpty() && chosen.isEmpty()) {
			throw new Refused(400, "Choose a size.");
		}
		Line line = null;
		for (Line each : cart.lines) {
			if (each.productid.equals(productId) && each.size.equals(chosen)) {
				line = each;
			}
		}
		checkStock(product, chosen, (line != null ? line.qty : 0) + qty);
		if (line == null) {
			line = new Line(nextId(), product, chosen, 0, price);
			cart.lines.add(line);
		}
		line.qty += qty;
		return line;
	}

	/** Sets the pieces of a cart line (at least one, at most the stock). */
	public static synchronized Line updateItem(AppData app, String session, String lineId, int qty) throws Refused, IOException {
		Cart cart = openCartOf(app, session);
		Line line = line(cart, lineId);
		if (qty < 1) {
			throw new Refused(400, "Choose at least one piece.");
		}
		Map<String, String> product = product(app, line.productid);
		if (product != null) {
			checkStock(product, line.size, qty);
		}
		line.qty = qty;
		return line;
	}

	public static synchronized void removeItem(AppData app, String session, String lineId) throws Refused {
		Cart cart = openCartOf(app, session);
		cart.lines.remove(line(cart, lineId));
	}

	private static Line line(Cart cart, String lineId) throws Refused {
		for (Line line : cart.lines) {
			if (line.uniqueid.equals(lineId)) {
				return line;
			}
		}
		throw new Refused(404, "The cart has no such item.");
	}

	private static void checkStock(Map<String, String> product, String size, int pieces) throws Refused {
		Integer stock = stock(product, size);
		if (stock != null && pieces > stock) {
			throw new Refused(409, stock <= 0 ? "Sold out." : "Only " + stock + " left.");
		}
	}

	// ORDERS

	/** The cart becomes the user's order, to be paid at the payment service. */
	public static synchronized Order checkout(AppData app, String session, String user) throws Refused {
		Cart cart = openCartOf(app, session);
		if (cart.lines.isEmpty()) {
			throw new Refused(400, "The cart is empty.");
		}
		cart.ordered = true;
		return order(app, user, new ArrayList<>(cart.lines), cart.total(), cart.currency);
	}

	/** A cart holding one piece of the product, for a user about to buy it at once. */
	public static synchronized Cart directCart(AppData app, String productId) throws Refused, IOException {
		Map<String, String> product = onlinePurchase(app, productId);
		Map.Entry<String, BigDecimal> price = firstPrice(app, product);
		Cart cart = new Cart(nextId(), randomHex(16), price.getKey());
		cart.lines.add(new Line(nextId(), product, "", 1, price.getValue()));
		CARTS.put(app.id() + " " + cart.session, cart);
		return cart;
	}

	/**
	 * The user's order of one piece of the product, to be paid at the payment service; gift (to,
	 * from, message, mailRecipient; may be empty) makes it a gift, for a product that may be given.
	 */
	public static synchronized Order directOrder(AppData app, String user, String productId, Map<String, String> gift) throws Refused, IOException {
		Map<String, String> product = onlinePurchase(app, productId);
		if (!gift.isEmpty() && !"1".equals(product.get("gift_card"))) {
			throw new Refused(400, "This product cannot be given as a gift.");
		}
		Map.Entry<String, BigDecimal> price = firstPrice(app, product);
		List<Line> lines = new ArrayList<>();
		lines.add(new Line(nextId(), product, "", 1, price.getValue()));
		Order order = order(app, user, lines, price.getValue(), price.getKey());
		order.gift.putAll(gift);
		return order;
	}

	private static Map<String, String> onlinePurchase(AppData app, String productId) throws Refused, IOException {
		Map<String, String> product = product(app, productId);
		if (product == null) {
			throw new Refused(404, "This product is not for sale.");
		}
		List<String> methods = list(product.get("payment_methods"));
		if (!methods.contains("paypal_web") && !methods.contains("paypal_native")) {
			throw new Refused(400, "This product cannot be paid online.");
		}
		return product;
	}

	/** The product's price in the shop's currency, else its first price. */
	private static Map.Entry<String, BigDecimal> firstPrice(AppData app, Map<String, String> product) throws Refused, IOException {
		Map<String, BigDecimal> prices = prices(product.get("prices"));
		String currency = shopCurrency(app);
		if (prices.containsKey(currency)) {
			return new java.util.AbstractMap.SimpleEntry<>(currency, prices.get(currency));
		}
		if (prices.isEmpty()) {
			throw new Refused(400, "This product has no price.");
		}
		return prices.entrySet().iterator().next();
	}

	private static Order order(AppData app, String user, List<Line> lines, BigDecimal total, String currency) {
		Order order = new Order("o" + (++lastId), "PAY-" + randomHex(12).toUpperCase(Locale.ROOT), user, lines, total, currency);
		ORDERS.put(app.id() + " " + order.paymentId, order);
		return order;
	}

	public static synchronized Order orderOfPayment(AppData app, String paymentId) {
		return paymentId != null ? ORDERS.get(app.id() + " " + paymentId) : null;
	}

	/** The buyer left the payment page without paying: the order is dropped. */
	public static synchronized void cancel(AppData app, String paymentId) {
		Order order = orderOfPayment(app, paymentId);
		if (order != null) {
			order.status = "cancelled";
		}
	}

	/**
	 * The user's voucher for a paid order. The payment service of this stand-in takes no money, so
	 * its payments are never completed and this always refuses (unknown payment, someone else's,
	 * or not paid).
	 */
	public static synchronized Voucher confirm(AppData app, String user, String paymentId) throws Refused {
		Order order = orderOfPayment(app, paymentId);
		if (order == null || !order.user.equals(user)) {
			throw new Refused(404, "There is no such payment.");
		}
		throw new Refused(402, "The payment was not completed.");
	}

	// VOUCHERS

	/**
	 * A voucher of the product for the user, without payment: by free claim (a product claimed
	 * for free) or by reservation (paid on site); the product must allow that way.
	 */
	public static synchronized Voucher claim(AppData app, String user, String productId, String way, LocalDateTime now) throws Refused, IOException {
		seed(app);
		Map<String, String> product = product(app, productId);
		if (product == null) {
			throw new Refused(404, "There is no such product.");
		}
		if (!list(product.get("payment_methods")).contains(way)) {
			throw new Refused(400, way.equals("free_claim") ? "This product cannot be claimed for free." : "This product cannot be reserved.");
		}
		BigDecimal value = BigDecimal.ZERO;
		String currency = shopCurrency(app);
		if (way.equals("reservation")) {
			Map<String, BigDecimal> prices = prices(product.get("prices"));
			if (prices.containsKey(currency)) {
				value = prices.get(currency);
			}
		}
		int days = 30;
		try {
			days = Integer.parseInt(product.getOrDefault("validity_days", "30").trim());
		} catch (NumberFormatException e) {
			// the default validity
		}
		Voucher voucher = new Voucher(nextId(), randomCode(), user, way, product, value, currency, now, now.plusDays(days));
		VOUCHERS.put(app.id() + " " + voucher.vcode, voucher);
		return voucher;
	}

	/** The user's vouchers, the newest first. */
	public static synchronized List<Voucher> vouchers(AppData app, String user) throws IOException {
		seed(app);
		List<Voucher> vouchers = new ArrayList<>();
		for (Map.Entry<String, Voucher> entry : VOUCHERS.entrySet()) {
			if (entry.getKey().startsWith(app.id() + " ") && entry.getValue().user.equals(user)) {
				vouchers.add(0, entry.getValue());
			}
		}
		return vouchers;
	}

	public static synchronized Voucher voucher(AppData app, String user, String vcode) throws IOException {
		seed(app);
		Voucher voucher = vcode != null ? VOUCHERS.get(app.id() + " " + vcode) : null;
		return voucher != null && voucher.user.equals(user) ? voucher : null;
	}

	/** The vouchers of vouchers.tsv join those of the running backend, once for each app. */
	private static void seed(AppData app) throws IOException {
		if (SEEDED.contains(app.id())) {
			return;
		}
		SEEDED.add(app.id());
		for (Map<String, String> row : app.rows("vouchers")) {
			Map<String, String> product = product(app, row.get("product"));
			if (product == null) {
				continue;
			}
			Voucher voucher = new Voucher(nextId(), row.get("vcode"), row.get("user"), row.getOrDefault("kind", "purchase"),
					product, new BigDecimal(row.getOrDefault("value", "0")), shopCurrency(app),
					LocalDateTime.parse(row.get("purchased"), DATE), LocalDateTime.parse(row.get("expires"), DATE));
			if (!row.getOrDefault("redeemed", "").isEmpty()) {
				voucher.redeemed = LocalDateTime.parse(row.get("redeemed"), DATE);
			}
			for (String key : new String[] { "to", "from", "message", "recipient" }) {
				if (!row.getOrDefault(key, "").isEmpty()) {
					voucher.gift.put(key, row.get(key));
				}
			}
			VOUCHERS.put(app.id() + " " + voucher.vcode, voucher);
		}
	}

	// IDS

	/** A new id of carts, lines and vouchers: twelve hex digits, as the app reads ids. */
	private static String nextId() {
		return String.format("%012x", ++lastId);
	}

	private static String randomHex(int length) {
		StringBuilder hex = new StringBuilder();
		while (hex.length() < length) {
			hex.append(Integer.toHexString(RANDOM.nextInt(16)));
		}
		return hex.toString();
	}

	private static String randomCode() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			code.append(letters.charAt(RANDOM.nextInt(letters.length())));
		}
		return code.toString();
	}
}
