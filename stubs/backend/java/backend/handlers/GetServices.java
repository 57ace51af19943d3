package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * getservices.php?userid&category_id|childrens_of|category&location_id&next: the app's
 * services (data/apps/&lt;userid&gt;/services.tsv: uniqueid, title, subtitle, category, category_id,
 * location_id, image, ordering, text, modified), a page at a time (see Feed); with uniqid, that
 * service as a flat object.
 */
public class GetServices implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String uniqid = params.getOrDefault("uniqid", "");
		if (!uniqid.isEmpty()) {
			Feed.detail(exchange, app, "services", uniqid);
		} else {
			Feed.page(exchange, params, Feed.select(app, "services", params));
		}
	}
}
