package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * getbiography.php?userid&amp;lastupdate: the app's own page ("about us", data/apps/&lt;userid&gt;/biography.tsv:
 * uniqueid, text, image, phone1, phone2, email, url, social_contact, modified) as a sync answer:
 * {"insert": [rows changed after lastupdate], "update": [], "delete": []}.
 */
public class GetBiography implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		long since = params.getOrDefault("lastupdate", "").matches("\\d+") ? Long.parseLong(params.get("lastupdate")) : 0;
		List<Object> changed = new ArrayList<>();
		for (Map<String, String> row : app.rows("biography")) {
			if (Long.parseLong(row.get("modified")) > since) {
				changed.add(Feed.out(row));
			}
		}
		Http.send(exchange, 200, Json.object("insert", changed, "update", new ArrayList<>(), "delete", new ArrayList<>()));
	}
}
