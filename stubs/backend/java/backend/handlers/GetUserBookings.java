package backend.handlers;

import backend.AppData;
import backend.Bookings;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * getuserbookings.php?userid&date&token|in4u_token: the lessons (Bookings) where the user of the
 * token holds a place or waits in the queue, from date (yyyy-MM-dd, today when missing) on, by
 * date and hour: {"data": [...]}, each lesson as getplanner gives it plus uniqid, user_status
 * ("booked", "enqueued", "checked_user") and queue_position. No valid session: no lessons and
 * {"error": {code 401, message}}.
 */
public class GetUserBookings implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "unknown userid " + params.get("userid"))));
			return;
		}
		String user = Bookings.user(app, params);
		if (user == null) {
			Http.send(exchange, 200, Json.object("data", new ArrayList<>(),
					"error", Json.object("code", "401", "message", "Your session has expired: log in again.")));
			return;
		}
		LocalDateTime now = LocalDateTime.now();
		LocalDate from = now.toLocalDate();
		try {
			from = LocalDate.parse(params.getOrDefault("date", "").trim());
		} catch (DateTimeParseException e) {
			// no usable date: from today
		}
		List<Map<String, Object>> lessons = new ArrayList<>();
		for (String slotId : Bookings.slotsOf(app, user)) {
			Map<String, String> slot = Bookings.slot(app, slotId);
			if (Bookings.nextDate(slot, now).isBefore(from)) {
				continue;
			}
			Map<String, Object> lesson = GetPlanner.lesson(app, slot, user, now);
			@SuppressWarnings("unchecked")
			Map<String, Object> options = (Map<String, Object>) lesson.remove("booking_options");
			lesson.put("uniqid", slotId);
			lesson.put("user_status", options.get("user_status"));
			lesson.put("queue_position", options.get("queue_position"));
			lessons.add(lesson);
		}
		lessons.sort((a, b) -> (a.get("date") + " " + a.get("hour")).compareTo(b.get("date") + " " + b.get("hour")));
		Http.send(exchange, 200, Json.object("data", lessons, "next", "EOF"));
	}
}
