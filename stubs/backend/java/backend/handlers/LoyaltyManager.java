package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;
import backend.Tokens;
import backend.Users;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * loyalty/loyaltymanager.php (GET or form POST) with userid and token, for the user of the token;
 * points are kept in memory for as long as the backend runs.
 *
 * task=trackshare with channel (daily_access, facebook, twitter, email, whatsapp, or another one),
 * content_type and content_id (the content shared), message and value: gives the user points.
 * data/apps/&lt;userid&gt;/loyalty.tsv (channel, points, once) gives a listed channel's points once a
 * day ("day") or once for each content shared ("content"); a channel it does not list (an
 * achievement, such as a scanned code) gives the value its request names, once for each message.
 * Answers {code 200, message (the request's message, else what was given), value and awarded (the
 * points given), loyalty_center {points: the user's total}}; what was already given answers
 * {error {code 409, message}, loyalty_center}.
 *
 * task=summary: the user's loyalty card, {data: [{uniqueid, name, surname, points}],
 * loyalty_center {points}}. task=awards: the awards of data/apps/&lt;userid&gt;/awards.tsv
 * (uniqueid, title, text, image, points: their price), {data: [{uniqueid, title, subtitle (the
 * price as text), text, image, points, redeemable: "1" when the user has the points}],
 * loyalty_center {points}}.
 *
 * task=award with award_id: that award as a row of task=awards, its fields also at the top as
 * award_id, award_name, award_image, award_points, status ("1" when the user has the points,
 * else "0") and other_infos (its text), which the award's summary form reads.
 * task=redeemable: the awards of task=awards whose price the user's points reach.
 * task=redeem with award_id: takes the award's price from the user's points and records the
 * award as the user's, with a code to show at the counter; answers {code 200, message,
 * loyalty_center {points: the new balance}} and the action that opens the award just redeemed
 * (class ShowController, controller_instance_id pg_loyalty_redeemed, its uniqueid as context).
 * Too few points answer {error {code 403, message}, loyalty_center}; an unknown award 404.
 * task=achieved: the awards the user has redeemed, newest first, {data: [{uniqueid, award_id,
 * title, subtitle (the code), text, image, points, vcode, bar_code_type, status ("1": to collect),
 * creation_date}]}. task=redeemed with uniqueid: that one of them; task=code with uniqueid: its
 * code {data: [{uniqueid, vcode, bar_code_type, status}]}. No such award of the user's: 404.
 *
 * No valid session: 401; another task, or no points to give: 400.
 */
public class LoyaltyManager implements HttpHandler {

	/** app id + " " + user → points */
	private static final Map<String, Integer> POINTS = new LinkedHashMap<>();
	/** app id + " " + user + " " + channel + " " + what was rewarded (a day, a content, a message) */
	private static final Set<String> REWARDED = new HashSet<>();
	/** app id + " " + user → the awards redeemed, oldest first */
	private static final Map<String, List<Map<String, Object>>> REDEEMED = new LinkedHashMap<>();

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
		String task = params.getOrDefault("task", "");
		if (task.equals("summary") || task.equals("awards")) {
			Http.send(exchange, 200, task.equals("summary") ? summary(app, user) : awards(app, user));
			return;
		}
		if (task.equals("award") || task.equals("redeemable") || task.equals("redeem")) {
			awardTask(exchange, app, user, task, params.getOrDefault("award_id", ""));
			return;
		}
		if (task.equals("achieved") || task.equals("redeemed") || task.equals("code")) {
			redeemedTask(exchange, app, user, task, params.getOrDefault("uniqueid", ""));
			return;
		}
		if (!task.equals("trackshare")) {
			Http.error(exchange, 400, "unknown task " + task);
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
				points = (int) Double.parseDouble(params.getOrDefault("value", "").trim());
				what = params.getOrDefault("message", "");
			}
		} catch (NumberFormatException e) {
			Http.error(exchange, 400, "no points for channel " + channel);
			return;
		}
		boolean given;
		synchronized (POINTS) {
			given = REWARDED.add(app.id() + " " + user + " " + channel + " " + what);
			if (given) {
				POINTS.merge(app.id() + " " + user, points, Integer::sum);
			}
		}
		Map<String, Object> center = Json.object("points", String.valueOf(points(app, user)));
		if (!given) {
			Http.send(exchange, 200, Json.object("error", Json.object("code", 409, "message", "You already got these points."),
					"loyalty_center", center));
			return;
		}
		String message = params.getOrDefault("message", "");
		Http.send(exchange, 200, Json.object("code", 200, "message", message.isEmpty() ? points + " points" : message,
				"value", points, "awarded", points, "loyalty_center", center));
	}

	private static int points(AppData app, String user) {
		synchronized (POINTS) {
			return POINTS.getOrDefault(app.id() + " " + user, 0);
		}
	}

	private static Map<String, Object> summary(AppData app, String user) throws IOException {
		Map<String, String> profile = null;
		for (Map<String, String> each : Users.all(app)) {
			if (user.equals(each.get("uniqid"))) {
				profile = each;
			}
		}
		String points = String.valueOf(points(app, user));
		List<Object> data = new ArrayList<>();
		data.add(Json.object("uniqueid", user, "name", profile != null ? profile.getOrDefault("name", "") : "",
				"surname", profile != null ? profile.getOrDefault("surname", "") : "", "points", points));
		return Json.object("data", data, "loyalty_center", Json.object("points", points));
	}

	private static Map<String, Object> awards(AppData app, String user) throws IOException {
		int points = points(app, user);
		List<Object> data = new ArrayList<>();
		for (Map<String, String> row : app.rows("awards")) {
			data.add(awardRow(row, points));
		}
		return Json.object("data", data, "loyalty_center", Json.object("points", String.valueOf(points)));
	}

	private static Map<String, Object> awardRow(Map<String, String> row, int points) {
		int price = Integer.parseInt(row.getOrDefault("points", "0").trim());
		return Json.object("uniqueid", row.get("uniqueid"), "title", row.getOrDefault("title", ""),
				"subtitle", price + " punti", "text", row.getOrDefault("text", ""), "image", row.getOrDefault("image", ""),
				"points", String.valueOf(price), "redeemable", points >= price ? "1" : "0");
	}

	private static void awardTask(HttpExchange exchange, AppData app, String user, String task, String awardId) throws IOException {
		int points = points(app, user);
		List<Object> data = new ArrayList<>();
		Map<String, Object> item = null;
		for (Map<String, String> row : app.rows("awards")) {
			Map<String, Object> award = awardRow(row, points);
			if (task.equals("redeemable") ? "1".equals(award.get("redeemable")) : row.get("uniqueid").equals(awardId)) {
				data.add(award);
				item = award;
			}
		}
		if (task.equals("redeemable")) {
			Http.send(exchange, 200, Json.object("data", data, "loyalty_center", Json.object("points", String.valueOf(points))));
			return;
		}
		if (item == null) {
			Http.error(exchange, 404, "unknown award " + awardId);
			return;
		}
		if (task.equals("award")) {
			Http.send(exchange, 200, Json.object("data", data, "award_id", awardId, "award_name", item.get("title"),
					"award_image", item.get("image"), "award_points", item.get("points"), "status", item.get("redeemable"),
					"other_infos", item.get("text"), "loyalty_center", Json.object("points", String.valueOf(points))));
			return;
		}
		int price = Integer.parseInt((String) item.get("points"));
		Map<String, Object> redeemed;
		synchronized (POINTS) {
			points = points(app, user);
			if (points < price) {
				Http.send(exchange, 200, Json.object("error", Json.object("code", 403, "message",
						"Servono " + price + " punti, ne hai " + points + "."), "loyalty_center", Json.object("points", String.valueOf(points))));
				return;
			}
			POINTS.put(app.id() + " " + user, points - price);
			List<Map<String, Object>> mine = REDEEMED.computeIfAbsent(app.id() + " " + user, k -> new ArrayList<>());
			String id = user + "-" + (mine.size() + 1);
			String vcode = id + "-" + awardId;
			redeemed = Json.object("uniqueid", id, "award_id", awardId, "title", item.get("title"), "subtitle", vcode,
					"text", item.get("text"), "image", item.get("image"), "points", item.get("points"), "vcode", vcode,
					"bar_code_type", "QR_CODE", "status", "1", "creation_date", LocalDate.now().toString());
			mine.add(redeemed);
		}
		Http.send(exchange, 200, Json.object("code", 200, "message", item.get("title") + ": " + price + " punti",
				"loyalty_center", Json.object("points", String.valueOf(points(app, user))), "class", "ShowController",
				"args", Json.object("controller_instance_id", "pg_loyalty_redeemed",
						"controller_context", Json.object("uniqueid", redeemed.get("uniqueid")))));
	}

	private static void redeemedTask(HttpExchange exchange, AppData app, String user, String task, String uniqueId) throws IOException {
		List<Object> data = new ArrayList<>();
		synchronized (POINTS) {
			List<Map<String, Object>> mine = REDEEMED.getOrDefault(app.id() + " " + user, new ArrayList<>());
			for (int i = mine.size() - 1; i >= 0; i--) {
				Map<String, Object> row = mine.get(i);
				if (task.equals("achieved")) {
					data.add(row);
				} else if (row.get("uniqueid").equals(uniqueId)) {
					data.add(task.equals("redeemed") ? row : Json.object("uniqueid", uniqueId, "vcode", row.get("vcode"),
							"bar_code_type", row.get("bar_code_type"), "status", row.get("status")));
				}
			}
		}
		if (data.isEmpty() && !task.equals("achieved")) {
			Http.error(exchange, 404, "no award " + uniqueId + " of the user's");
			return;
		}
		Http.send(exchange, 200, Json.object("data", data, "loyalty_center", Json.object("points", String.valueOf(points(app, user)))));
	}
}
