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
 * dofblogin.php (POST form: email = MD5 of the e-mail, fb_access_token, fb_user_id, appid, dtoken,
 * device_token, ccode, last_access_lat/lng, token; pwd = MD5 of the password right after a Facebook
 * registration): logs in the account registered through Facebook with that Facebook user id, with
 * its profile fields and a new session token, as dologin.php. Otherwise {code, message}: 404 no
 * account for the e-mail, 403 the account is not the one of that Facebook user (or the request has
 * no Facebook token), 401 a password that is not the account's.
 */
public class DoFbLogin implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("appid"));
		if (app == null) {
			Http.send(exchange, 200, Json.object("code", 404, "message", "unknown appid " + params.get("appid")));
			return;
		}
		Map<String, String> user = Users.byEmail(app, params.get("email"));
		String fbUserId = params.getOrDefault("fb_user_id", "");
		if (user == null) {
			Http.send(exchange, 200, Json.object("code", 404, "message", "no account for that e-mail"));
		} else if (fbUserId.isEmpty() || !fbUserId.equals(user.get("fb_user_id")) || params.getOrDefault("fb_access_token", "").isEmpty()) {
			Http.send(exchange, 200, Json.object("code", 403, "message", "the account is not linked to that Facebook user"));
		} else if (params.containsKey("pwd") && !Users.passwordMatches(user, params.get("pwd"))) {
			Http.send(exchange, 200, Json.object("code", 401, "message", "wrong password"));
		} else {
			Http.send(exchange, 200, Users.session(app, user));
		}
	}
}
