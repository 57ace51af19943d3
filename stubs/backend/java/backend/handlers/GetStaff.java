package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * getstaff.php?userid&category_id|childrens_of|category&location_id&next: the staff
 * (data/apps/&lt;userid&gt;/staff.tsv: uniqueid, name, role, email, phone, category, category_id,
 * location_id, image, ordering, text, modified), a page at a time (see Feed); with uniqid, that person
 * as a flat object.
 */
public class GetStaff implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String uniqid = params.getOrDefault("uniqid", "");
		if (!uniqid.isEmpty()) {
			Feed.detail(exchange, app, "staff", uniqid);
		} else {
			Feed.page(exchange, params, Feed.select(app, "staff", params));
		}
	}
}
