package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;
import backend.Users;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * claimcard.php (POST form: appid, usr = the e-mail, pwd = MD5 of the password, external_sw_id = the
 * loyalty card's number): links a card issued in the shop (data/apps/&lt;userid&gt;/cards.tsv: its
 * number and the e-mail, name, surname and mobile given at the till) to the app account of that
 * e-mail, making the account when there is none, so that the user can then log in with usr and pwd.
 * Answers {code, message}, with the codes the card screen handles: 200 linked; 503 no such card or
 * not the card's e-mail; 404 the card is already this account's and the password is right; 510 the
 * card is already linked, or the e-mail has an account with another password; 506 the e-mail's
 * account has another card.
 */
public class ClaimCard implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("appid"));
		if (app == null) {
			Http.send(exchange, 200, Json.object("code", 400, "message", "unknown appid " + params.get("appid")));
			return;
		}
		String email = params.getOrDefault("usr", "").trim();
		String pwd = params.getOrDefault("pwd", "");
		String number = params.getOrDefault("external_sw_id", "").trim();
		Map<String, String> card = null;
		for (Map<String, String> row : app.rows("cards")) {
			if (!number.isEmpty() && number.equals(row.get("external_sw_id"))) {
				card = row;
			}
		}
		if (card == null || email.isEmpty() || !email.equalsIgnoreCase(card.get("email")) || pwd.isEmpty()) {
			Http.send(exchange, 200, Json.object("code", 503, "message", "no card of that number and e-mail"));
			return;
		}
		Map<String, String> holder = Users.byCard(app, number);
		if (holder != null) {
			boolean same = Users.passwordMatches(holder, pwd);
			Http.send(exchange, 200, Json.object("code", same ? 404 : 510, "message", "the card is already linked"));
			return;
		}
		Map<String, String> user = Users.byEmail(app, email);
		if (user != null && !user.getOrDefault("external_sw_id", "").isEmpty()) {
			Http.send(exchange, 200, Json.object("code", 506, "message", "the e-mail has another card"));
			return;
		}
		if (user != null && !Users.passwordMatches(user, pwd)) {
			Http.send(exchange, 200, Json.object("code", 510, "message", "the e-mail has an account with another password"));
			return;
		}
		Map<String, String> linked = user != null ? new LinkedHashMap<>(user) : new LinkedHashMap<>();
		if (user == null) {
			linked.put("email", email.toLowerCase());
			linked.put("pwd", pwd.toLowerCase());
			for (String field : new String[] { "name", "surname", "mobile" }) {
				linked.put(field, card.getOrDefault(field, ""));
			}
		}
		linked.put("external_sw_id", number);
		Users.save(app, linked);
		Http.send(exchange, 200, Json.object("code", 200, "message", "card linked"));
	}
}
