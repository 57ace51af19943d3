package backend.handlers;

import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * doin4ulogout.php: the booking system's logout. The app sends nothing that names the session (it
 * forgets its token itself), so there is nothing to end here: {"code": 200, "message"}.
 */
public class DoIn4uLogout implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Http.send(exchange, 200, Json.object("code", 200, "message", "Logged out."));
	}
}
