package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * pusher.php?task=read&userid&i&token&dtoken&device_id&install_id&platform: the app reports that a
 * push was opened (i: the push's instance, from its payload). The open is recorded once for each
 * device (device_id, else install_id, else dtoken), in memory for as long as the backend runs.
 * Answers {code, message, i, reads}: 200 recorded (or already recorded for that device), with reads
 * the count of devices that opened that push; 400 no instance or no device; 404 an unknown app;
 * 405 another task.
 */
public class Pusher implements HttpHandler {

	/** app id + " " + push instance → the devices that opened it */
	private static final Map<String, Set<String>> READS = new LinkedHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 200, Json.object("code", 404, "message", "unknown userid " + params.get("userid")));
			return;
		}
		String task = params.getOrDefault("task", "");
		if (!task.equals("read")) {
			Http.send(exchange, 200, Json.object("code", 405, "message", "unknown task " + task));
			return;
		}
		String instance = params.getOrDefault("i", "").trim();
		String device = firstOf(params, "device_id", "install_id", "dtoken");
		if (instance.isEmpty() || device.isEmpty()) {
			Http.send(exchange, 200, Json.object("code", 400, "message", instance.isEmpty() ? "no push instance" : "no device"));
			return;
		}
		boolean added;
		int reads;
		synchronized (READS) {
			Set<String> devices = READS.computeIfAbsent(app.id() + " " + instance, key -> new LinkedHashSet<>());
			added = devices.add(device);
			reads = devices.size();
		}
		Http.send(exchange, 200, Json.object("code", 200, "message", added ? "open recorded" : "open already recorded",
				"i", instance, "reads", reads));
	}

	private static String firstOf(Map<String, String> params, String... names) {
		for (String name : names) {
			String value = params.getOrDefault(name, "").trim();
			if (!value.isEmpty() && !value.equals("null")) {
				return value;
			}
		}
		return "";
	}
}
