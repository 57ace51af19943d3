package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;
import backend.Tokens;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * loyalty/loyaltymanager.php, task=trackshare with userid, token, channel (daily_access, facebook,
 * twitter, email, whatsapp, or another one), content_type and content_id (the content shared),
 * message and value: gives the user of the token points, in memory for as long as the backend
 * runs. data/apps/&lt;userid&gt;/loyalty.tsv (channel, points, once) gives a listed channel's
 * points once a day ("day") or once for each content shared ("content"); a channel it does not
 * list gives the value its request names, once for each message. Answers {code 200, message,
 * awarded: the points given now (0 when already given), loyalty_center: {points: the user's
 * total}}. No valid session: 401; another task, or no points to give: 400.
 */
public class LoyaltyManager implements HttpHandler {

	/** app id + " " + user → points */
	private static final Map<String, Integer> POINTS = new LinkedHashMap<>();
	/** app id + " " + user + " " + channel + " " + what was rewarded (a day, a content, a message) */
	private static final Set<String> REWARDED = new HashSet<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		if (app == null) {
			Http.error(exchange, 404, "unknown userid " + params.get("userid"));
			return;
		}
		String user = Tokens.userOf(app.id(), params.get("token"));
		if (user == null) {
			Http.error(exchange, 401, "Your session has expired: log in again.");
			return;
		}
		if (!"trackshare".equals(params.get("task"))) {
			Http.error(exchange, 400, "unknown task " + params.get("task"));
			return;
		}
		String channel = params.getOrDefault("channel", "");
		Map<String, String> rule = null;
		for (Map<String, String> row : app.rows("loyalty")) {
			if (row.getOrDefault("channel", "").equals(channel)) {
				rule = row;
			}
		}
		int points;
		String what;
		try {
			if (rule != null) {
				points = Integer.parseInt(rule.getOrDefault("points", "0").trim());
				what = "day".equals(rule.get("once")) ? LocalDate.now().toString()
						: params.getOrDefault("content_type", "") + "/" + params.getOrDefault("content_id", "");
			} else {
				points = Integer.parseInt(params.getOrDefault("value", "").trim());
				what = params.getOrDefault("message", "");
			}
		} catch (NumberFormatException e) {
			Http.error(exchange, 400, "no points for channel " + channel);
			return;
		}
		int awarded = 0;
		int total;
		synchronized (POINTS) {
			if (REWARDED.add(app.id() + " " + user + " " + channel + " " + what)) {
				awarded = points;
				POINTS.merge(app.id() + " " + user, points, Integer::sum);
			}
			total = POINTS.getOrDefault(app.id() + " " + user, 0);
		}
		Http.send(exchange, 200, Json.object("code", 200, "message", "OK", "awarded", awarded,
				"loyalty_center", Json.object("points", String.valueOf(total))));
	}
}
