package backend.handlers;

import backend.AppData;
import backend.Comments;
import backend.Feed;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * comments/getcomments.php?userid&section&instance&contentid&token&limit&thread_id: the comments on
 * one content, newest first, at most limit of them when sent (Comments.wrapper); with thread_id,
 * the replies in that comment's thread.
 */
public class GetComments implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = Feed.app(exchange, params);
		if (app == null) {
			return;
		}
		Http.send(exchange, 200, Comments.wrapper(app, params.getOrDefault("section", ""), params.getOrDefault("contentid", ""),
				params.getOrDefault("thread_id", "0"), params.get("token"),
				(int) Feed.number(params.get("limit"))));
	}
}
