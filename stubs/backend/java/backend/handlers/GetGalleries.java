package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * getgalleries.php?userid&next: the photo galleries (data/apps/&lt;userid&gt;/galleries.tsv:
 * uniqueid, name, date, image, gallery, modified), a page at a time (see Feed); with uniqid, that
 * gallery as a flat object, its photos in gallerypreview.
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
			Feed.detail(exchange, app, "galleries", uniqid);
		} else {
			Feed.page(exchange, params, Feed.select(app, "galleries", params));
		}
	}
}
