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
 * v3/attendance?ticket (GET, or a form-encoded POST): registers the attendance of a ticket at its
 * event's entrance, for the app named by the X-App-Id header (else userid).
 * data/apps/&lt;app&gt;/attendance_tickets.tsv (ticket, event_id, holder) lists the valid tickets; a
 * ticket is let in once, in memory for as long as the backend runs. Answers 200 {code, message,
 * ticket, event_id, holder, attendances: the event's count}; 400 no ticket, 401 an unknown app, 404
 * an unknown ticket, 409 a ticket already registered, each as {code, message}.
 */
public class Attendance implements HttpHandler {

	/** app id + " " + event id → the tickets registered */
	private static final Map<String, Set<String>> ATTENDANCES = new LinkedHashMap<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		String appId = exchange.getRequestHeaders().getFirst("X-App-Id");
		AppData app = AppData.of(appId != null ? appId : params.get("userid"));
		if (app == null) {
			Http.error(exchange, 401, "unknown app " + appId);
			return;
		}
		String ticket = params.getOrDefault("ticket", "").trim();
		if (ticket.isEmpty()) {
			Http.error(exchange, 400, "no ticket");
			return;
		}
		Map<String, String> row = null;
		for (Map<String, String> candidate : app.rows("attendance_tickets")) {
			if (ticket.equalsIgnoreCase(candidate.get("ticket"))) {
				row = candidate;
			}
		}
		if (row == null) {
			Http.error(exchange, 404, "unknown ticket " + ticket);
			return;
		}
		int attendances;
		synchronized (ATTENDANCES) {
			Set<String> tickets = ATTENDANCES.computeIfAbsent(app.id() + " " + row.get("event_id"), key -> new LinkedHashSet<>());
			if (!tickets.add(row.get("ticket"))) {
				Http.error(exchange, 409, "ticket " + row.get("ticket") + " already registered");
				return;
			}
			attendances = tickets.size();
		}
		Http.send(exchange, 200, Json.object("code", 200, "message", "attendance registered", "ticket", row.get("ticket"),
				"event_id", row.get("event_id"), "holder", row.get("holder"), "attendances", attendances));
	}
}
