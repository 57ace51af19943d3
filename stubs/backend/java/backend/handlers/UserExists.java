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
 * userexists.php (POST form: email = MD5 of the e-mail of a Facebook profile, appid, fb_user_id,
 * dtoken, ccode, last_access_lat/lng, token), asked after a Facebook login to choose the next step.
 * The answer holds only {code, message}: 406 no account (the app opens the Facebook registration),
 * 407 an account registered through Facebook (the app logs in with dofblogin.php), 404 an account
 * registered with e-mail and password (the app says the user exists).
 */
public class UserExists implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("appid"));
		if (app == null) {
			Http.send(exchange, 200, Json.object("code", 400, "message", "unknown appid " + params.get("appid")));
			return;
		}
		Map<String, String> user = Users.byEmail(app, params.get("email"));
		if (user == null) {
			Http.send(exchange, 200, Json.object("code", 406, "message", "no account for that e-mail"));
		} else if (!user.getOrDefault("fb_user_id", "").isEmpty()) {
			Http.send(exchange, 200, Json.object("code", 407, "message", "account registered with Facebook"));
		} else {
			Http.send(exchange, 200, Json.object("code", 404, "message", "account registered with e-mail and password"));
		}
	}
}
