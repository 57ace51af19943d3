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
 * resetpassword.php (POST form: userid = the app id, email): asks for a password reset of the
 * account of that e-mail. The stand-in sends no mail: it answers {code: 200, message} when the
 * account exists, else HTTP 404 with {code, message} (the recovery screen tells the two apart by
 * the HTTP status alone).
 */
public class ResetPassword implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.error(exchange, 404, "unknown userid " + params.get("userid"));
		} else if (Users.byEmail(app, params.get("email")) == null) {
			Http.error(exchange, 404, "no account for that e-mail");
		} else {
			Http.send(exchange, 200, Json.object("code", 200, "message", "password reset requested"));
		}
	}
}
