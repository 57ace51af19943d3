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
 * validatetoken.php?userid&token&platform: a token is valid when this backend issued it for that
 * app (Tokens); the answer is then {"token": token}, which the app keeps as its session token.
 * Otherwise 401 (404 for an unknown app) with {code, message}, which makes the app log out.
 */
public class ValidateToken implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.error(exchange, 404, "unknown userid " + params.get("userid"));
			return;
		}
		String token = params.get("token");
		if (Tokens.userOf(app.id(), token) == null) {
			Http.error(exchange, 401, "token not valid");
			return;
		}
		Http.send(exchange, 200, Json.object("token", token));
	}
}
