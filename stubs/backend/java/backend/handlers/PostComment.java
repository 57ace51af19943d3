package backend.handlers;

import backend.AppData;
import backend.Comments;
import backend.Feed;
import backend.Http;
import backend.Json;
import backend.Tokens;
import backend.Users;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * comments/postcomment.php (POST userid, token, section, contentid, text, thread_id, lat, lng ...):
 * a logged-in user's comment on a content (see Comments); a reply (replyto: the comment it answers)
 * joins the thread it names (thread_id), or when that is "0" the thread of the comment it answers.
 * task=delete with uniqid deletes the user's own comment, task=report_abuse is taken note of,
 * task=get_recipient with uniqid answers {"name"} of that comment's author (whom a reply answers).
 * Answers the comment (Comments.model), or {"error": {code, message}}: 401 without a valid token,
 * 400 without text, 404 deleting another's.
 */
public class PostComment implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		String user = Tokens.userOf(app.id(), params.get("token"));
		if (user == null) {
			Http.send(exchange, 200, Feed.error("401", "login needed"));
			return;
		}
		String task = params.getOrDefault("task", "");
		if (task.equals("delete")) {
			String id = params.getOrDefault("uniqid", "");
			Http.send(exchange, 200, Comments.delete(app, id, user) ? Json.object("uniqueid", id) : Feed.error("404", "no comment " + id + " of yours"));
			return;
		}
		if (task.equals("get_recipient")) {
			for (Map<String, String> comment : Comments.on(app, params.getOrDefault("section", ""), params.getOrDefault("contentid", ""))) {
				if (comment.get("uniqueid").equals(params.get("uniqid"))) {
					Http.send(exchange, 200, Json.object("name", comment.get("name")));
					return;
				}
			}
			Http.send(exchange, 200, Feed.error("404", "no comment " + params.get("uniqid")));
			return;
		}
		if (task.equals("report_abuse")) {
			Http.send(exchange, 200, Json.object("uniqueid", params.getOrDefault("replyto", "")));
			return;
		}
		String text = params.getOrDefault("text", "").trim();
		if (text.isEmpty()) {
			Http.send(exchange, 200, Feed.error("400", "empty comment"));
			return;
		}
		String name = "";
		for (Map<String, String> account : Users.all(app)) {
			if (user.equals(account.get("uniqid"))) {
				name = (account.getOrDefault("name", "") + " " + account.getOrDefault("surname", "")).trim();
			}
		}
		Map<String, String> comment = new LinkedHashMap<>();
		comment.put("section", params.getOrDefault("section", ""));
		comment.put("contentid", params.getOrDefault("contentid", ""));
		String thread = params.getOrDefault("thread_id", "0");
		String replyto = params.getOrDefault("replyto", "0");
		comment.put("thread_id", (thread.isEmpty() || thread.equals("0")) && !replyto.isEmpty() ? replyto : thread);
		comment.put("user", user);
		comment.put("name", name);
		comment.put("text", text);
		Comments.post(app, comment);
		Http.send(exchange, 200, Comments.model(comment, user));
	}
}
