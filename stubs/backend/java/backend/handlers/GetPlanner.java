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
 * getplanner.php?userid&location_id&week_day&uniqid&token|in4u_token: the courses' timetable
 * (Bookings). With uniqid, that lesson alone as a flat object (the booking detail): its fields,
 * its date, is_bookable with its booking_options for the asking user, and "activities", the other
 * lessons of the same course. Without it, {"data": [...]}: the lessons of location_id on week_day
 * (0 = Sunday), by hour, each with the same fields. A lesson booked by request only carries no
 * is_bookable. An unknown app or lesson answers {"error": {code, message}}.
 */
public class GetPlanner implements HttpHandler {

	/** The columns of planner.tsv the app gets as they are. */
	static final String[] FIELDS = { "uniqueid", "name", "location_id", "weekday", "hour", "hour_stop", "area", "color",
			"image", "text", "phone", "sms", "email", "show_booking_list" };

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "unknown userid " + params.get("userid"))));
			return;
		}
		String user = Bookings.user(app, params);
		LocalDateTime now = LocalDateTime.now();
		String uniqid = params.get("uniqid");
		if (uniqid != null && !uniqid.isEmpty()) {
			Map<String, String> slot = Bookings.slot(app, uniqid);
			if (slot == null) {
				Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "no lesson " + uniqid)));
				return;
			}
			Map<String, Object> detail = lesson(app, slot, user, now);
			List<Object> activities = new ArrayList<>();
			for (Map<String, String> other : Bookings.slots(app)) {
				if (other.getOrDefault("course_id", "").equals(slot.getOrDefault("course_id", ""))
						&& !other.get("uniqueid").equals(uniqid)) {
					activities.add(Json.object("uniqueid", other.get("uniqueid"), "weekday", other.get("weekday"), "hour",
							other.get("hour"), "hour_stop", other.get("hour_stop"), "area", other.get("area")));
				}
			}
			detail.put("activities", activities);
			detail.put("gallerypreview", new ArrayList<>());
			Http.send(exchange, 200, detail);
			return;
		}
		String location = params.getOrDefault("location_id", "");
		String weekDay = params.getOrDefault("week_day", "").trim();
		List<Map<String, String>> lessons = new ArrayList<>();
		for (Map<String, String> slot : Bookings.slots(app)) {
			if ((location.isEmpty() || location.equals(slot.get("location_id")))
					&& (weekDay.isEmpty() || weekDay.equals(slot.getOrDefault("weekday", "").trim()))) {
				lessons.add(slot);
			}
		}
		lessons.sort((a, b) -> a.getOrDefault("hour", "").compareTo(b.getOrDefault("hour", "")));
		List<Object> data = new ArrayList<>();
		for (Map<String, String> slot : lessons) {
			data.add(lesson(app, slot, user, now));
		}
		Http.send(exchange, 200, Json.object("data", data, "deleted", new ArrayList<>()));
	}

	/** A lesson as the app reads it, with the state of its bookings for user (may be null). */
	static Map<String, Object> lesson(AppData app, Map<String, String> slot, String user, LocalDateTime now) {
		Map<String, Object> lesson = new LinkedHashMap<>();
		for (String field : FIELDS) {
			lesson.put(field, slot.getOrDefault(field, ""));
		}
		lesson.put("date", Bookings.nextDate(slot, now).toString());
		String bookable = slot.getOrDefault("is_bookable", "").trim();
		if (Bookings.isBookable(slot)) {
			lesson.put("is_bookable", "1");
			lesson.put("booking_options", Bookings.options(app, slot, user, now));
		} else if (!bookable.isEmpty()) {
			lesson.put("is_bookable", "0");
		}
		return lesson;
	}
}
