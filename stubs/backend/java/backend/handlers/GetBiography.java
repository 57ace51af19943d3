package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * getbiography.php?userid: the app's own page ("about us", data/apps/&lt;userid&gt;/biography.tsv:
 * uniqueid, text, image, phone1, phone2, email, url, social_contact, modified) as {"data": [row]}.
 */
public class GetBiography implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		Feed.page(exchange, params, app.rows("biography"));
	}
}
