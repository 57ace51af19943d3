package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * getpoi.php?userid&category_id|childrens_of|category&location_id&lat&lng&next: the points of
 * interest (data/apps/&lt;userid&gt;/poi.tsv: uniqueid, name, address, city, image, category,
 * category_id, location_id, lat, lng, phone, email, website, text, color and icon of its map marker
 * (a colour and a Font Awesome code), modified), a page at a time (see Feed); with uniqid, that
 * point as a flat object.
 */
public class GetPoi implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String uniqid = params.getOrDefault("uniqid", "");
		if (!uniqid.isEmpty()) {
			Feed.detail(exchange, app, "poi", uniqid);
		} else {
			Feed.page(exchange, params, Feed.select(app, "poi", params));
		}
	}
}
