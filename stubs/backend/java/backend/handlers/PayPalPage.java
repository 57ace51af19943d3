package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The stand-in of the outside payment service (PayPal) the shop sends buyers to: a plain page, no
 * payment service. paypal.php?userid&amp;payment=&lt;payment id&gt; shows the order (its lines, a
 * gift's receiver and message, and total) and says that no payment can be made here; its only way
 * on is back to the shop, through paypal_cancel.php?userid&amp;payment, which drops the order and
 * says so. It never takes money and never sends the buyer back as paid, so no order paid this way
 * is ever confirmed.
 */
public class PayPalPage implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = Http.query(exchange);
		String paymentId = params.getOrDefault("payment", "");
		AppData app = AppData.of(params.get("userid"));
		Shop.Order order = app != null ? Shop.orderOfPayment(app, paymentId) : null;
		if (order != null && path.endsWith("paypal_cancel.php")) {
			Shop.cancel(app, paymentId);
		}
		StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>PayPal</title></head>"
				+ "<body style=\"font-family:sans-serif;margin:24px;color:#222\"><h2>PayPal (stand-in)</h2>");
		if (order == null) {
			page.append("<p>There is no such payment.</p>");
		} else if (path.endsWith("paypal_cancel.php")) {
			page.append("<p>The payment was cancelled: order ").append(order.id).append(" stays unpaid.</p>");
		} else {
			page.append("<p>Order ").append(order.id).append("</p><ul>");
			for (Shop.Line line : order.lines) {
				page.append("<li>").append(escape(line.title)).append(line.size.isEmpty() ? "" : " (" + escape(line.size) + ")")
						.append(" &times; ").append(line.qty).append(": ").append(Shop.money(line.price)).append(' ')
						.append(order.currency).append("</li>");
			}
			page.append("</ul>");
			if (!order.gift.isEmpty()) {
				page.append("<p>A gift for ").append(escape(order.gift.getOrDefault("to", ""))).append(": &ldquo;")
						.append(escape(order.gift.getOrDefault("message", ""))).append("&rdquo;</p>");
			}
			page.append("<p><b>Total: ").append(Shop.money(order.total)).append(' ').append(order.currency)
					.append("</b></p><p>This is a stand-in of the payment service: no payment can be made here.</p>")
					.append("<p><a href=\"").append(Shop.CANCEL_PAGE).append("?userid=").append(app.id())
					.append("&amp;payment=").append(escape(paymentId))
					.append("\">Back to the shop</a></p>");
		}
		page.append("</body></html>");
		byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(order == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
