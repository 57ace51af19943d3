package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;
import backend.Tokens;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * authin4u.php?userid&in4u_token|token: whether the booking system session is alive. A token this
 * backend issued for the app answers {"code": 200, "token"} (the app keeps it as its booking
 * token); none, or an unknown one, {"code": 404, "message"}, upon which the app logs in again with
 * the credentials it keeps.
 */
public class AuthIn4u implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 200, Json.object("code", 404, "message", "unknown userid " + params.get("userid")));
			return;
		}
		for (String name : new String[] { "in4u_token", "token" }) {
			String token = params.get(name);
			if (Tokens.userOf(app.id(), token) != null) {
				Http.send(exchange, 200, Json.object("code", 200, "message", "OK", "token", token));
				return;
			}
		}
		Http.send(exchange, 200, Json.object("code", 404, "message", "No booking session."));
	}
}
