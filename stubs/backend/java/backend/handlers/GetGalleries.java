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
 * getgalleries.php?userid&next: the photo galleries (data/apps/&lt;userid&gt;/galleries.tsv:
 * uniqueid, name, date, image, gallery, modified), a page at a time (see Feed), each with its
 * "cover" (its image, else its first photo) and "photoscount"; with uniqid, that gallery's photos
 * as an array of {"image": photo}.
 */
public class GetGalleries implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String uniqid = params.getOrDefault("uniqid", "");
		if (!uniqid.isEmpty()) {
			Map<String, String> gallery = Feed.find(app, "galleries", uniqid);
			if (gallery == null) {
				Http.send(exchange, 404, Feed.error("404", "no gallery " + uniqid));
				return;
			}
			List<Object> photos = new ArrayList<>();
			for (String photo : photos(gallery)) {
				photos.add(Json.object("image", photo));
			}
			Http.send(exchange, 200, photos);
			return;
		}
		List<Map<String, String>> rows = Feed.select(app, "galleries", params);
		for (Map<String, String> row : rows) {
			List<String> photos = photos(row);
			row.put("cover", row.get("image").isEmpty() && !photos.isEmpty() ? photos.get(0) : row.get("image"));
			row.put("photoscount", String.valueOf(photos.size()));
		}
		Feed.page(exchange, params, rows);
	}

	/** The photos of the gallery cell, separated by spaces. */
	private static List<String> photos(Map<String, String> gallery) {
		List<String> photos = new ArrayList<>();
		for (String photo : gallery.get("gallery").trim().split("\\s+")) {
			if (!photo.isEmpty()) {
				photos.add(photo);
			}
		}
		return photos;
	}
}
