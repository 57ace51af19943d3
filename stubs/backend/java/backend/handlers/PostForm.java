package backend.handlers;

import backend.AppData;
import backend.Feed;
import backend.Forms;
import backend.Http;
import backend.Json;
import backend.Tokens;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * postform.php?userid&request_type&request_section&request_item_id&token (the post_url of
 * getform.php; POST form: the form's fields by name): an answer to an item's form (see Forms). Keeps
 * each answer of the run (received(): the item, the user of the token when valid, the fields) and
 * answers {"code": 200, "message"}; an answer without a required field {"code": 201, "message"}; a
 * form the item does not offer {"error": {code 404, message}}.
 */
public class PostForm implements HttpHandler {

	private static final List<Map<String, String>> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	/** The answers received in this run, oldest first. */
	public static List<Map<String, String>> received() {
		synchronized (RECEIVED) {
			return new ArrayList<>(RECEIVED);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String section = params.getOrDefault("request_section", "");
		String item = params.getOrDefault("request_item_id", "");
		Map<String, String> form = Forms.find(app, params.getOrDefault("request_type", ""), section, item);
		if (form == null) {
			Http.send(exchange, 404, Feed.error("404", "no form " + params.get("request_type") + " on " + item));
			return;
		}
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put("userid", app.id());
		answer.put("request_type", form.get("request_type"));
		answer.put("request_section", section);
		answer.put("request_item_id", item);
		String user = Tokens.userOf(app.id(), params.get("token"));
		answer.put("user", user == null ? "" : user);
		for (Map<String, Object> field : Forms.fields(form)) {
			String name = (String) field.get("name");
			String value = params.getOrDefault(name, "").trim();
			if (value.isEmpty() && ("1".equals(field.get("required")) || "true".equals(field.get("required")))) {
				Http.send(exchange, 200, Json.object("code", 201, "message", "missing " + name));
				return;
			}
			answer.put(name, value);
		}
		RECEIVED.add(answer);
		Map<String, String> row = Feed.find(app, section, item);
		String title = row == null ? item : row.getOrDefault("title", item);
		Http.send(exchange, 200, Json.object("code", 200, "message", "Grazie " + answer.getOrDefault("name", "") + ", abbiamo ricevuto la tua richiesta per "
				+ title + "."));
	}
}
