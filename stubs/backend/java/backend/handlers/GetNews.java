package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * getnews.php?userid&category_id|childrens_of|category&location_id&lat&lng&next: the app's news
 * (data/apps/&lt;userid&gt;/news.tsv: uniqueid, title, subtitle, category, category_id, date, image,
 * location_id, text, url, gallery, modified), a page at a time (see Feed); with uniqid, that news
 * item as a flat object. The pages carry the app's ad settings (Feed.ads). With filter_type=locations,
 * the places the news can be filtered by (locations.tsv), for the location switch of multilocation apps.
 */
public class GetNews implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String uniqid = params.getOrDefault("uniqid", "");
		if (!uniqid.isEmpty()) {
			Feed.detail(exchange, app, "news", uniqid);
		} else if ("locations".equals(params.get("filter_type"))) {
			Feed.page(exchange, params, app.rows("locations"));
		} else {
			Feed.page(exchange, params, Feed.select(app, "news", params), Feed.ads(app));
		}
	}
}
