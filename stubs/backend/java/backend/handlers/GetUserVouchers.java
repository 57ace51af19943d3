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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * getuservouchers.php?userid&token&status[&vcode]: the vouchers (Shop) of the user of the token.
 * With vcode, that voucher alone at the top level (404 when the user has none of that code);
 * else {"data": [the vouchers whose status is status (0 when missing): 0 available, 1 redeemed,
 * 2 expired, 3 gifted]}, the newest first. A voucher: uniqueid, vcode, type, status, title,
 * image, qty, value, currency, purchase_date, expiration_date, redemption_date, price {data
 * {value, currency}}, product {uniqueid, title, subtitle, image}, and for a gift to, from,
 * recipient, message, url (its PDF). No valid session: {"data": [], "error": {code 401, ...}}.
 */
public class GetUserVouchers implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "unknown userid " + params.get("userid"))));
			return;
		}
		String user = Tokens.userOf(app.id(), params.get("token"));
		if (user == null) {
			Http.send(exchange, 200, Json.object("data", new ArrayList<>(),
					"error", Json.object("code", "401", "message", "Your session has expired: log in again.")));
			return;
		}
		LocalDateTime now = LocalDateTime.now();
		String vcode = params.get("vcode");
		if (vcode != null && !vcode.isEmpty()) {
			Shop.Voucher voucher = Shop.voucher(app, user, vcode);
			if (voucher == null) {
				Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "no voucher " + vcode)));
			} else {
				Http.send(exchange, 200, json(app, voucher, now));
			}
			return;
		}
		String status = params.getOrDefault("status", "0").trim();
		List<Object> vouchers = new ArrayList<>();
		for (Shop.Voucher voucher : Shop.vouchers(app, user)) {
			if (String.valueOf(voucher.status(now)).equals(status.isEmpty() ? "0" : status)) {
				vouchers.add(json(app, voucher, now));
			}
		}
		Http.send(exchange, 200, Json.object("data", vouchers, "next", ""));
	}

	/** The voucher, with a gift's url: its PDF (GetVoucherPdf). */
	private static Map<String, Object> json(AppData app, Shop.Voucher voucher, LocalDateTime now) {
		Map<String, Object> json = voucher.json(now);
		String url = GetVoucherPdf.url(app, voucher);
		if (url != null) {
			json.put("url", url);
		}
		return json;
	}
}
