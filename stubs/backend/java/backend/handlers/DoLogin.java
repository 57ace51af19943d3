package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;
import backend.Users;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * dologin.php (POST form: usr = MD5 of the e-mail, pwd = MD5 of the password, appid, dtoken, ccode,
 * last_access_lat/lng, token): on matching credentials the account's profile fields plus a new
 * session token (validatetoken.php accepts it), which the login screens save as the user's data.
 * Otherwise only {code, message}, as the screens tell an answer by its "code" key (the login
 * controller's error map names them): 404 no account for that e-mail (or no such app), 401 wrong
 * password. Outcomes travel in the body with HTTP 200, as the app reads them there.
 */
public class DoLogin implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("appid"));
		if (app == null) {
			Http.send(exchange, 200, Json.object("code", 404, "message", "unknown appid " + params.get("appid")));
			return;
		}
		Map<String, String> user = Users.byEmail(app, params.get("usr"));
		if (user == null) {
			Http.send(exchange, 200, Json.object("code", 404, "message", "no account for that e-mail"));
		} else if (!Users.passwordMatches(user, params.get("pwd"))) {
			Http.send(exchange, 200, Json.object("code", 401, "message", "wrong password"));
		} else {
			Http.send(exchange, 200, Users.session(app, user));
		}
	}
}
