package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * getvideos.php?userid&next: the videos (data/apps/&lt;userid&gt;/videos.tsv: uniqueid, name,
 * image, url, text, modified), a page at a time (see Feed); with uniqid, that video as a flat object.
 */
public class GetVideos implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String uniqid = params.getOrDefault("uniqid", "");
		if (!uniqid.isEmpty()) {
			Feed.detail(exchange, app, "videos", uniqid);
		} else {
			Feed.page(exchange, params, Feed.select(app, "videos", params));
		}
	}
}
