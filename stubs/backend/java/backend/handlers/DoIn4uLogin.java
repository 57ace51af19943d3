package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;
import backend.Tokens;
import backend.Users;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;

/**
 * doin4ulogin.php (POST form: usr = the e-mail, pwd = the password in plain, appid; the Edilab
 * login adds bdate, d/M/yyyy, and location_id): the booking system's login, on the app's accounts
 * (Users). Matching credentials (and birth date, when sent) answer {"code": 200, "token": a new
 * session token, "uniqid": the account's id (the app keeps it as customerid)}; otherwise
 * {"code": 104, "message"} (404 for an unknown app). The token identifies the user to the booking
 * endpoints (in4u_token).
 */
public class DoIn4uLogin implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("appid"));
		if (app == null) {
			Http.send(exchange, 200, Json.object("code", 404, "message", "unknown appid " + params.get("appid")));
			return;
		}
		String usr = params.getOrDefault("usr", "").trim();
		Map<String, String> user = Users.byEmail(app, usr);
		if (user == null || !Users.passwordMatches(user, Users.md5(params.getOrDefault("pwd", "")))
				|| !birthDateMatches(user, params.get("bdate"))) {
			Http.send(exchange, 200, Json.object("code", 104, "message", "Wrong user name, password or birth date."));
			return;
		}
		Http.send(exchange, 200, Json.object("code", 200, "message", "OK", "token", Tokens.issue(app.id(), user.get("uniqid")),
				"uniqid", user.get("uniqid")));
	}

	/** No birth date sent matches; a sent one (d/M/yyyy) must be the account's (yyyy-MM-dd). */
	private static boolean birthDateMatches(Map<String, String> user, String bdate) {
		if (bdate == null || bdate.trim().isEmpty()) {
			return true;
		}
		try {
			LocalDate sent = LocalDate.parse(bdate.trim(), DateTimeFormatter.ofPattern("d/M/yyyy"));
			return sent.equals(LocalDate.parse(user.getOrDefault("bdate", "").trim()));
		} catch (DateTimeParseException e) {
			return false;
		}
	}
}
