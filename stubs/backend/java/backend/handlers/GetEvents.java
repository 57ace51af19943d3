package backend.handlers;

import backend.AppData;
import backend.Comments;
import backend.Feed;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * getevents.php?userid&date&request_type&category_id|childrens_of|category&location_id&next: the
 * app's events (data/apps/&lt;userid&gt;/events.tsv: uniqueid, title, subtitle, category,
 * category_id, day, days, hour, hour_stop, image, location_id, lat, lng, text, gallery, modified). An event
 * starts "day" days after the date sent (today when missing) and lasts "days" more days: its date
 * and date_stop are answered as yyyy-MM-dd. request_type picks them against that date: today (on
 * that day), future (starting later), past (ended before); none gives every event, with the events
 * tabs in "settings" {"tab_settings": [{tab_language_key, request_type, active}], "detail_settings"}.
 * A page at a time (see Feed); with uniqid, that event as a flat object with its comments (see Feed.detail)
 * and, when a product of products.tsv is its ticket (its "event" column), that product's offer as
 * "products" (see GetProducts), which the app's purchase bar reads.
 */
public class GetEvents implements HttpHandler {

	private static final List<String> TABS = Arrays.asList("today", "future", "past");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		LocalDate today;
		try {
			today = params.getOrDefault("date", "").isEmpty() ? LocalDate.now() : LocalDate.parse(params.get("date"));
		} catch (DateTimeParseException e) {
			Http.send(exchange, 400, Feed.error("400", "bad date " + params.get("date")));
			return;
		}
		String type = params.getOrDefault("request_type", "");
		List<Map<String, String>> events = new ArrayList<>();
		for (Map<String, String> event : Feed.select(app, "events", params)) {
			LocalDate start = today.plusDays((long) Feed.number(event.get("day")));
			LocalDate stop = start.plusDays((long) Feed.number(event.get("days")));
			event.remove("day");
			event.remove("days");
			event.put("date", start.toString());
			event.put("date_stop", stop.toString());
			if (type.equals("today") && (start.isAfter(today) || stop.isBefore(today))
					|| type.equals("future") && !start.isAfter(today) || type.equals("past") && !stop.isBefore(today)) {
				continue;
			}
			events.add(event);
		}
		String uniqid = params.getOrDefault("uniqid", "");
		if (!uniqid.isEmpty()) {
			for (Map<String, String> event : events) {
				if (uniqid.equals(event.get("uniqueid"))) {
					Map<String, Object> detail = Feed.out(event);
					detail.put("comments", Comments.wrapper(app, "events", uniqid, null, 0));
					for (Map<String, String> product : app.rows("products")) {
						if (uniqid.equals(product.get("event"))) {
							detail.put("products", GetProducts.product(app, product, params.getOrDefault("currency", "").trim().toUpperCase(java.util.Locale.ROOT)).get("products"));
						}
					}
					Http.send(exchange, 200, detail);
					return;
				}
			}
			Http.send(exchange, 404, Feed.error("404", "no event " + uniqid));
			return;
		}
		events.sort((a, b) -> a.get("date").compareTo(b.get("date")));
		List<Object> tabs = new ArrayList<>();
		if (type.isEmpty()) {
			for (String tab : TABS) {
				tabs.add(Json.object("tab_language_key", tab + "_tab", "request_type", tab, "active", "1"));
			}
		}
		Feed.page(exchange, params, events, type.isEmpty()
				? Json.object("settings", Json.object("tab_settings", tabs, "detail_settings", new ArrayList<>())) : Json.object());
	}
}
