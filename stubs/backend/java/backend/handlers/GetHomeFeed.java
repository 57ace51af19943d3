package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * gethomefeed.php?userid&page&page_size: the home page's feed (the component page's data source), the
 * rows of home_feed.tsv in order, one page at a time: {"data": [rows of page], "next": the URL of
 * the next page, or "" after the last}. page counts from 1 (default 1), page_size defaults to 10.
 * An unknown app answers {"error": {code, message}}.
 */
public class GetHomeFeed implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "unknown userid " + params.get("userid"))));
			return;
		}
		int page = number(params.get("page"), 1);
		int size = number(params.get("page_size"), 10);
		List<Map<String, String>> rows = app.rows("home_feed");
		int from = Math.min((page - 1) * size, rows.size());
		int to = Math.min(from + size, rows.size());
		List<Object> data = new ArrayList<>(rows.subList(from, to));
		String next = "";
		if (to < rows.size()) {
			String host = exchange.getRequestHeaders().getFirst("Host");
			next = "http://" + host + exchange.getRequestURI().getPath() + "?userid=" + app.id() + "&page=" + (page + 1)
					+ "&page_size=" + size;
		}
		Http.send(exchange, 200, Json.object("data", data, "next", next));
	}

	private static int number(String value, int otherwise) {
		try {
			int number = Integer.parseInt(value.trim());
			return number > 0 ? number : otherwise;
		} catch (RuntimeException e) {
			return otherwise;
		}
	}
}
