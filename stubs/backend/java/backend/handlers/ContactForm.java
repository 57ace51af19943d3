package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * contactform.php?userid (POST form: name, email, topic, message): the contact page's form. Keeps each
 * message of the run (received()) and answers {"code": 200, "message", "ticket" (its number in the
 * app), "topic" (trimmed, lower case), "name", "sent" (how many messages that e-mail has sent)}. A
 * message without name, a valid e-mail or text answers {"code": 400, "message"}; an unknown app
 * {"error": {code, message}}.
 */
public class ContactForm implements HttpHandler {

	private static final List<Map<String, String>> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	/** The messages received in this run, oldest first, each with its "userid". */
	public static List<Map<String, String>> received() {
		synchronized (RECEIVED) {
			return new ArrayList<>(RECEIVED);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.send(exchange, 404, Json.object("error", Json.object("code", "404", "message", "unknown userid " + params.get("userid"))));
			return;
		}
		String name = params.getOrDefault("name", "").trim();
		String email = params.getOrDefault("email", "").trim();
		String text = params.getOrDefault("message", "").trim();
		if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || text.isEmpty()) {
			Http.send(exchange, 200, Json.object("code", 400, "message", "name, a valid email and a message are needed"));
			return;
		}
		Map<String, String> message = new LinkedHashMap<>();
		message.put("userid", app.id());
		message.put("name", name);
		message.put("email", email);
		message.put("topic", params.getOrDefault("topic", "").trim().toLowerCase());
		message.put("message", text);
		int ticket = 0;
		int sent = 0;
		synchronized (RECEIVED) {
			RECEIVED.add(message);
			for (Map<String, String> other : RECEIVED) {
				if (other.get("userid").equals(app.id())) {
					ticket++;
					if (other.get("email").equalsIgnoreCase(email)) {
						sent++;
					}
				}
			}
		}
		Http.send(exchange, 200, Json.object("code", 200, "message", "Grazie " + name + ", messaggio ricevuto", "ticket", ticket,
				"topic", message.get("topic"), "name", name, "sent", sent));
	}
}
