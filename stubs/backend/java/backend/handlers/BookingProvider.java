package backend.handlers;

import backend.AppData;
import backend.Bookings;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * bookingprovider.php (POST form: userid, task, booking_id = the lesson's uniqueid, token or
 * in4u_token): the booking tasks on a lesson of the timetable (Bookings), for the user of the
 * token. bookitem takes a place, enqueueitem joins the queue (a free place is taken at once),
 * canceluserreservation gives the place up (the first of the queue takes it), canceluserfromqueue
 * leaves the queue, checkin checks the user in. Done, they answer {"status": "success", "data":
 * {reservation_count, queue_count, available_units, is_bookable, published, user_status}}, the
 * lesson's counts after the task, and code 200 after a check-in; refused, {"error": {code, message}}: 401 no valid session, 404
 * unknown lesson or nothing to cancel, 108 bookings closed, 110 the course is full, 120 already
 * booked or queued (or checked in), 130 check-in not open. getbookedusers answers {"data": [...]}:
 * the users holding a place then those queued, each {name, gender (m/f), image, user_status}.
 */
public class BookingProvider implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			error(exchange, "404", "unknown userid " + params.get("userid"));
			return;
		}
		String task = params.getOrDefault("task", "");
		Map<String, String> slot = Bookings.slot(app, params.get("booking_id"));
		if (slot == null) {
			error(exchange, "404", "no lesson " + params.get("booking_id"));
			return;
		}
		LocalDateTime now = LocalDateTime.now();
		if (task.equals("getbookedusers")) {
			List<Object> users = new ArrayList<>();
			for (String[] booking : Bookings.users(app, slot.get("uniqueid"))) {
				Map<String, String> account = Bookings.account(app, booking[0]);
				String name = (account.getOrDefault("name", "") + " " + account.getOrDefault("surname", "")).trim();
				users.add(Json.object("name", name.isEmpty() ? booking[0] : name,
						"gender", account.getOrDefault("sex", "").toLowerCase(),
						"image", account.getOrDefault("image_url", ""),
						"user_status", booking[1]));
			}
			Http.send(exchange, 200, Json.object("data", users));
			return;
		}
		String user = Bookings.user(app, params);
		if (user == null) {
			error(exchange, "401", "Your session has expired: log in again.");
			return;
		}
		try {
			switch (task) {
			case "bookitem":
				Bookings.book(app, slot, user, now);
				break;
			case "enqueueitem":
				Bookings.enqueue(app, slot, user, now);
				break;
			case "canceluserreservation":
				Bookings.cancelBooking(app, slot, user, now);
				break;
			case "canceluserfromqueue":
				Bookings.leaveQueue(app, slot, user, now);
				break;
			case "checkin":
				Bookings.checkIn(app, slot, user, now);
				break;
			default:
				error(exchange, "400", "unknown task " + task);
				return;
			}
		} catch (Bookings.BookingException e) {
			error(exchange, e.code, e.getMessage());
			return;
		}
		Map<String, Object> options = Bookings.options(app, slot, user, now);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("booking_id", slot.get("uniqueid"));
		data.put("reservation_count", options.get("booked"));
		data.put("queue_count", options.get("queue"));
		data.put("available_units", options.get("available"));
		data.put("is_bookable", "1");
		data.put("published", "1");
		data.put("user_status", options.get("user_status"));
		if (task.equals("checkin")) {
			data.put("code", "200");
		}
		Http.send(exchange, 200, Json.object("status", "success", "data", data));
	}

	private static void error(HttpExchange exchange, String code, String message) throws IOException {
		Http.send(exchange, 200, Json.object("error", Json.object("code", code, "message", message)));
	}
}
