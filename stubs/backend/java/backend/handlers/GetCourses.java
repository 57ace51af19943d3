package backend.handlers;

import backend.AppData;
import backend.Bookings;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * getcourses.php?userid&location_id&uniqid: the app's courses (data/apps/&lt;userid&gt;/courses.tsv:
 * uniqueid, name, location_id, location_name, image, text, phone, sms, email, modified). Without
 * uniqid, {"data": [...]}: the courses of location_id (all of them when missing), by location and
 * name, each {uniqueid, name, location_id, location_name, image}. With uniqid, that course as a flat
 * object: its fields, insertdate (when it last changed), "activities", its lessons in the timetable
 * (planner.tsv rows of that course_id: uniqueid, weekday, hour, hour_stop, area), the first
 * lesson's hour, hour_stop and area, and "trainers", the staff.tsv rows its trainers column names
 * (staff uniqueids, comma separated), each {staffid, name}. An unknown course answers
 * {"error": {code, message}}.
 */
public class GetCourses implements HttpHandler {

	private static final String[] LIST_FIELDS = { "uniqueid", "name", "location_id", "location_name", "image" };
	private static final String[] DETAIL_FIELDS = { "uniqueid", "name", "location_id", "location_name", "image", "text",
			"phone", "sms", "email" };

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "unknown userid " + params.get("userid"))));
			return;
		}
		String uniqid = params.getOrDefault("uniqid", "");
		if (!uniqid.isEmpty()) {
			for (Map<String, String> course : app.rows("courses")) {
				if (uniqid.equals(course.get("uniqueid"))) {
					Http.send(exchange, 200, detail(app, course));
					return;
				}
			}
			Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "no course " + uniqid)));
			return;
		}
		String location = params.getOrDefault("location_id", "");
		List<Map<String, String>> courses = new ArrayList<>();
		for (Map<String, String> course : app.rows("courses")) {
			if (location.isEmpty() || location.equals(course.get("location_id"))) {
				courses.add(course);
			}
		}
		courses.sort((a, b) -> (a.getOrDefault("location_name", "") + "\t" + a.getOrDefault("name", ""))
				.compareToIgnoreCase(b.getOrDefault("location_name", "") + "\t" + b.getOrDefault("name", "")));
		List<Object> data = new ArrayList<>();
		for (Map<String, String> course : courses) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (String field : LIST_FIELDS) {
				row.put(field, course.getOrDefault(field, ""));
			}
			data.add(row);
		}
		Http.send(exchange, 200, Json.object("data", data, "deleted", new ArrayList<>()));
	}

	private static Map<String, Object> detail(AppData app, Map<String, String> course) throws IOException {
		Map<String, Object> detail = new LinkedHashMap<>();
		for (String field : DETAIL_FIELDS) {
			detail.put(field, course.getOrDefault(field, ""));
		}
		long modified = AppData.modified(course);
		detail.put("insertdate", modified > 0 ? DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
				.format(Instant.ofEpochSecond(modified).atZone(ZoneId.systemDefault())) : "");
		List<Object> activities = new ArrayList<>();
		for (Map<String, String> slot : Bookings.slots(app)) {
			if (course.get("uniqueid").equals(slot.get("course_id"))) {
				if (activities.isEmpty()) {
					detail.put("hour", slot.getOrDefault("hour", ""));
					detail.put("hour_stop", slot.getOrDefault("hour_stop", ""));
					detail.put("area", slot.getOrDefault("area", ""));
				}
				activities.add(Json.object("uniqueid", slot.get("uniqueid"), "weekday", slot.get("weekday"),
						"hour", slot.get("hour"), "hour_stop", slot.get("hour_stop"), "area", slot.get("area")));
			}
		}
		detail.put("activities", activities);
		List<Object> trainers = new ArrayList<>();
		List<String> staffIds = Arrays.asList(course.getOrDefault("trainers", "").split(","));
		for (Map<String, String> staff : app.rows("staff")) {
			if (staffIds.contains(staff.get("uniqueid"))) {
				trainers.add(Json.object("staffid", staff.get("uniqueid"), "name", staff.get("name")));
			}
		}
		detail.put("trainers", trainers);
		detail.put("gallerypreview", new ArrayList<>());
		return detail;
	}
}
