package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The content feeds' common part (getnews, getevents, getlocations, getpoi, getservices, getstaff,
 * getgalleries, getvideos): the rows of one table of the app, filtered by the parameters the
 * screens send, answered a page at a time as {"data": [rows], "next": url, "deleted": []}, or one
 * row (uniqid) as a flat object.
 * <p>
 * Filters, each only when sent and not empty: category_id (the row's category_id), childrens_of
 * (rows of that category or of any category under it in categories.tsv), category (the category's
 * name, any case), location_id (rows of that location or of none; "null", as the apps send a place
 * not yet picked, filters nothing), q (rows holding the text in a cell, any case). lat and lng other
 * than 0 add each row's "distance" in km from there (rows need lat and lng) and sort by it; order
 * (a column) sorts the rows by that column.
 * <p>
 * Paging: a page holds PAGE rows from the offset given as "next" (0 when missing); "next" of the
 * answer is the same request's URL with the following offset, or "EOF" after the last row.
 * A row's "gallery" cell (image URLs separated by spaces) is answered as "gallerypreview"; its
 * "modified" time as "lastupdate".
 */
public final class Feed {

	public static final int PAGE = 10;

	private Feed() {
	}

	/** The app the request names, or null after answering 404. */
	public static AppData app(HttpExchange exchange, Map<String, String> params) throws IOException {
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 404, error("404", "unknown userid " + params.get("userid")));
		}
		return app;
	}

	public static Map<String, Object> error(String code, String message) {
		return Json.object("error", Json.object("code", code, "message", message));
	}

	/** The table's rows that pass the common filters, nearest first when a position is sent. */
	public static List<Map<String, String>> select(AppData app, String table, Map<String, String> params) throws IOException {
		String categoryId = params.getOrDefault("category_id", "");
		String category = params.getOrDefault("category", "");
		String location = params.getOrDefault("location_id", "").replaceFirst("^null$", "");
		Set<String> under = params.getOrDefault("childrens_of", "").isEmpty() ? null : subtree(app, params.get("childrens_of"));
		double lat = number(params.get("lat"));
		double lng = number(params.get("lng"));
		String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
		String order = params.getOrDefault("order", "");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> row : app.rows(table)) {
			if (!categoryId.isEmpty() && !categoryId.equals(row.get("category_id"))) {
				continue;
			}
			if (under != null && !under.contains(row.getOrDefault("category_id", ""))) {
				continue;
			}
			if (!category.isEmpty() && !category.equalsIgnoreCase(row.get("category"))) {
				continue;
			}
			if (!location.isEmpty() && row.containsKey("location_id") && !row.get("location_id").isEmpty()
					&& !location.equals(row.get("location_id"))) {
				continue;
			}
			if (!q.isEmpty() && row.values().stream().noneMatch(cell -> cell != null && cell.toLowerCase(Locale.ROOT).contains(q))) {
				continue;
			}
			rows.add(row);
		}
		if ((lat != 0 || lng != 0) && !rows.isEmpty() && rows.get(0).containsKey("lat")) {
			for (Map<String, String> row : rows) {
				row.put("distance", String.format(Locale.ROOT, "%.2f", km(lat, lng, number(row.get("lat")), number(row.get("lng")))));
			}
			rows.sort((a, b) -> Double.compare(number(a.get("distance")), number(b.get("distance"))));
		}
		if (!rows.isEmpty() && rows.get(0).containsKey(order)) {
			rows.sort((a, b) -> a.getOrDefault(order, "").compareTo(b.getOrDefault(order, "")));
		}
		return rows;
	}

	/** Answers the page of rows that "next" asks for. */
	public static void page(HttpExchange exchange, Map<String, String> params, List<Map<String, String>> rows) throws IOException {
		page(exchange, params, rows, Json.object());
	}

	/** As page, with more top-level keys in the answer. */
	public static void page(HttpExchange exchange, Map<String, String> params, List<Map<String, String>> rows, Map<String, Object> more)
			throws IOException {
		int from = (int) Math.max(0, number(params.get("next")));
		List<Object> data = new ArrayList<>();
		for (int i = from; i < Math.min(rows.size(), from + PAGE); i++) {
			data.add(out(rows.get(i)));
		}
		String next = "EOF";
		if (from + PAGE < rows.size()) {
			String query = exchange.getRequestURI().getRawQuery().replaceAll("(^|&)next=[^&]*", "");
			next = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath() + "?" + query
					+ "&next=" + (from + PAGE);
		}
		Map<String, Object> answer = Json.object("data", data, "next", next, "deleted", new ArrayList<>());
		answer.putAll(more);
		Http.send(exchange, 200, answer);
	}

	/**
	 * The app's ad settings (app.properties adv_srv_url, banner_pub_id, interstitial_pub_id) as the
	 * "adv_settings" key of a feed answer, for the banners of the screens that list it; none when
	 * the app names no ad server.
	 */
	public static Map<String, Object> ads(AppData app) throws IOException {
		Properties properties = app.properties();
		if (properties.getProperty("adv_srv_url", "").isEmpty()) {
			return Json.object();
		}
		return Json.object("adv_settings", Json.object("adv_srv_url", properties.getProperty("adv_srv_url"),
				"banner_pub_id", properties.getProperty("banner_pub_id", ""), "interstitial_pub_id", properties.getProperty("interstitial_pub_id", "")));
	}

	/** The row of that uniqueid, or null. */
	public static Map<String, String> find(AppData app, String table, String uniqid) throws IOException {
		for (Map<String, String> row : app.rows(table)) {
			if (uniqid.equals(row.get("uniqueid"))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Answers one row of the table as a flat object, with the users' comments on it ("comments", the
	 * table's name being their section) and the forms it offers ("forms", see Forms), or an error
	 * when there is none.
	 */
	public static void detail(HttpExchange exchange, AppData app, String table, String uniqid) throws IOException {
		Map<String, String> row = find(app, table, uniqid);
		if (row == null) {
			Http.send(exchange, 404, error("404", "no " + table + " " + uniqid));
			return;
		}
		Map<String, Object> detail = out(row);
		detail.put("comments", Comments.wrapper(app, table, uniqid, null, 0));
		List<Object> forms = Forms.of(app, table, uniqid);
		if (!forms.isEmpty()) {
			detail.put("forms", forms);
		}
		Http.send(exchange, 200, detail);
	}

	/** A row as answered: its cells but "modified" (as lastupdate) and "gallery" (as gallerypreview). */
	public static Map<String, Object> out(Map<String, String> row) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<String, String> cell : row.entrySet()) {
			if (cell.getKey().equals("modified")) {
				out.put("lastupdate", cell.getValue());
			} else if (cell.getKey().equals("gallery")) {
				List<String> images = new ArrayList<>();
				for (String image : cell.getValue().trim().split("\\s+")) {
					if (!image.isEmpty()) {
						images.add(image);
					}
				}
				out.put("gallerypreview", images);
			} else {
				out.put(cell.getKey(), cell.getValue());
			}
		}
		return out;
	}

	/** The category and every category under it (categories.tsv: uniqueid, parent_id). */
	private static Set<String> subtree(AppData app, String root) throws IOException {
		Set<String> ids = new HashSet<>();
		ids.add(root);
		boolean grew = true;
		List<Map<String, String>> categories = app.rows("categories");
		while (grew) {
			grew = false;
			for (Map<String, String> category : categories) {
				if (ids.contains(category.get("parent_id")) && ids.add(category.get("uniqueid"))) {
					grew = true;
				}
			}
		}
		return ids;
	}

	public static double number(String value) {
		try {
			return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Great-circle distance in km. */
	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
