package backend.handlers;

import backend.AppData;
import backend.Bookings;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * getsimplebookinglog.php?userid&token: the booking requests of the user of the token, the latest
 * first (Bookings' log), {"data": [{date, hour, title, subtitle, request_status}]}: the lesson's
 * date and start, the course, its room, and the outcome (0 waiting in the queue, 1 confirmed,
 * 2 cancelled). An unknown token has no requests.
 */
public class GetSimpleBookingLog implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "unknown userid " + params.get("userid"))));
			return;
		}
		String user = Bookings.user(app, params);
		List<Object> data = new ArrayList<>();
		if (user != null) {
			for (Bookings.LogEntry entry : Bookings.log(app, user)) {
				Map<String, String> slot = Bookings.slot(app, entry.slotId);
				if (slot != null) {
					data.add(Json.object("date", entry.date.toString(), "hour", slot.getOrDefault("hour", ""),
							"title", slot.getOrDefault("name", ""), "subtitle", slot.getOrDefault("area", ""),
							"request_status", String.valueOf(entry.status)));
				}
			}
		}
		Http.send(exchange, 200, Json.object("data", data));
	}
}
