package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * storedevicetoken.php?apptoken&devicetoken&platform: keeps the push token of a device for that
 * app (in memory, for as long as the backend runs), so that pushes can reach it. Answers {code,
 * message, devices}: 200 stored (or already known; a token is kept once, with its latest
 * platform), 400 no token, 404 an unknown app; devices is the count of the app's tokens.
 */
public class StoreDeviceToken implements HttpHandler {

	/** app id → device token → platform */
	private static final Map<String, Map<String, String>> TOKENS = new LinkedHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("apptoken"));
		if (app == null) {
			Http.send(exchange, 200, Json.object("code", 404, "message", "unknown apptoken " + params.get("apptoken")));
			return;
		}
		String token = params.getOrDefault("devicetoken", "").trim();
		if (token.isEmpty()) {
			Http.send(exchange, 200, Json.object("code", 400, "message", "no devicetoken"));
			return;
		}
		String platform = params.getOrDefault("platform", "").trim().toLowerCase();
		boolean known;
		int devices;
		synchronized (TOKENS) {
			Map<String, String> tokens = TOKENS.computeIfAbsent(app.id(), id -> new LinkedHashMap<>());
			known = tokens.containsKey(token);
			tokens.put(token, platform);
			devices = tokens.size();
		}
		Http.send(exchange, 200, Json.object("code", 200, "message", known ? "device token already stored" : "device token stored",
				"devices", devices));
	}
}
