package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * getlocations.php?userid&category_id|childrens_of|category&lat&lng&next: the app's places
 * (data/apps/&lt;userid&gt;/locations.tsv: uniqueid, name, address, city, zip, image, category,
 * category_id, lat, lng, phone, email, website, text, gallery, modified, default_location: "1" for
 * the place the app shows until the user picks one, else "0"), a page at a time, nearest first when
 * a position is sent (see Feed); with uniqid, that place as a flat object.
 */
public class GetLocations implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String uniqid = params.getOrDefault("uniqid", "");
		if (!uniqid.isEmpty()) {
			Feed.detail(exchange, app, "locations", uniqid);
		} else {
			Feed.page(exchange, params, Feed.select(app, "locations", params));
		}
	}
}
