package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * The feeds that are one table each: getlocations.php (locations.tsv, the app's places),
 * getpoi.php (poi.tsv, the points of interest), getservices.php (services.tsv) and getstaff.php
 * (staff.tsv), ?userid&category_id|childrens_of|category&location_id&lat&lng&next: the table's rows
 * of data/apps/&lt;userid&gt;/ (their columns are in each file's header), a page at a time, nearest
 * first when a position is sent (see Feed); with uniqid, that row as a flat object.
 */
public class GetFeedTable implements HttpHandler {

	private final String table;

	public GetFeedTable(String table) {
		this.table = table;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String uniqid = params.getOrDefault("uniqid", "");
		if (!uniqid.isEmpty()) {
			Feed.detail(exchange, app, table, uniqid);
		} else {
			Feed.page(exchange, params, Feed.select(app, table, params));
		}
	}
}
