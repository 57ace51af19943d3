package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Forms;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * getform.php?userid&lang&request_type&request_section&request_item_id&token: the definition of the
 * form that an item offers (see Forms): {request_type, form_message, submit_button, terms_url,
 * fields, post_url: postform.php on this host with the request's userid, request_type,
 * request_section, request_item_id and token}. A form the item does not offer answers 404.
 */
public class GetForm implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		Map<String, String> form = Forms.find(app, params.getOrDefault("request_type", ""), params.getOrDefault("request_section", ""),
				params.getOrDefault("request_item_id", ""));
		if (form == null) {
			Http.send(exchange, 404, Feed.error("404", "no form " + params.get("request_type") + " on " + params.get("request_item_id")));
			return;
		}
		StringBuilder post = new StringBuilder("http://" + exchange.getRequestHeaders().getFirst("Host") + "/postform.php?");
		for (String name : new String[] { "userid", "request_type", "request_section", "request_item_id", "token" }) {
			post.append(name).append('=').append(URLEncoder.encode(params.getOrDefault(name, ""), StandardCharsets.UTF_8)).append('&');
		}
		Http.send(exchange, 200, Json.object("request_type", form.get("request_type"), "form_message", form.get("form_message"),
				"submit_button", form.get("submit_button"), "terms_url", "", "post_url", post.substring(0, post.length() - 1),
				"fields", Forms.fields(form)));
	}
}
