package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * getcategories.php?userid&component&parent_id&next: the categories of a feed (component: news,
 * events, locations, poi, services, staff; any when missing) right under parent_id (the top ones,
 * parent "0", when missing), from data/apps/&lt;userid&gt;/categories.tsv (uniqueid, name,
 * component, parent_id, ordering, modified), in their order. Each row also tells "childrens" (how
 * many categories are right under it) and "break_category_tree" ("0": its screen lists its
 * children). A page at a time (see Feed).
 */
public class GetCategories implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String component = params.getOrDefault("component", "");
		String parent = params.getOrDefault("parent_id", "");
		List<Map<String, String>> all = app.rows("categories");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> category : all) {
			if ((component.isEmpty() || component.equalsIgnoreCase(category.get("component")))
					&& (parent.isEmpty() ? "0" : parent).equals(category.get("parent_id"))) {
				int children = 0;
				for (Map<String, String> other : all) {
					if (category.get("uniqueid").equals(other.get("parent_id"))) {
						children++;
					}
				}
				category.put("childrens", String.valueOf(children));
				category.put("break_category_tree", "0");
				rows.add(category);
			}
		}
		rows.sort((a, b) -> Double.compare(Feed.number(a.get("ordering")), Feed.number(b.get("ordering"))));
		Feed.page(exchange, params, rows);
	}
}
