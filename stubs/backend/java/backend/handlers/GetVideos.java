package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * getvideos.php?userid&next: the videos (data/apps/&lt;userid&gt;/videos.tsv: uniqueid, name,
 * image, videourl, text, modified), a page at a time (see Feed); the video galleries list shows
 * each as a gallery of its one video: "cover" is its image, "videoscount" 1 (0 without a videourl).
 * With uniqid, that video as a flat object.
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
			return;
		}
		List<Map<String, String>> rows = Feed.select(app, "videos", params);
		for (Map<String, String> row : rows) {
			row.put("cover", row.get("image"));
			row.put("videoscount", row.get("videourl").isEmpty() ? "0" : "1");
		}
		Feed.page(exchange, params, rows);
	}
}
