package backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The users' comments on the app's contents, for getcomments.php and postcomment.php: the rows of
 * data/apps/&lt;userid&gt;/comments.tsv (uniqueid, section, contentid, thread_id, user, name, text,
 * near_by, modified) plus those posted while the backend runs (kept in memory), less those deleted.
 * section is the commented feed (news, events ...), contentid the item's uniqueid. thread_id is "0"
 * for a comment on the content, and for a reply the uniqueid of the comment whose thread it joins.
 */
public final class Comments {

	/** getcomments.php, where the app reads a thread's replies (it adds &thread_id) */
	private static final String GET_COMMENTS = "http://api.appbuilder.example/v2/comments/getcomments.php";

	/** the comments posted at run time, each with its "app" */
	private static final List<Map<String, String>> POSTED = new CopyOnWriteArrayList<>();
	/** app id + " " + uniqueid of the comments deleted at run time */
	private static final List<String> DELETED = new CopyOnWriteArrayList<>();

	private Comments() {
	}

	/** The comments on one content, oldest first. */
	public static List<Map<String, String>> on(AppData app, String section, String contentid) throws IOException {
		List<Map<String, String>> all = new ArrayList<>(app.rows("comments"));
		for (Map<String, String> comment : POSTED) {
			if (app.id().equals(comment.get("app"))) {
				all.add(comment);
			}
		}
		List<Map<String, String>> comments = new ArrayList<>();
		for (Map<String, String> comment : all) {
			if (section.equals(comment.get("section")) && contentid.equals(comment.get("contentid"))
					&& !DELETED.contains(app.id() + " " + comment.get("uniqueid"))) {
				comments.add(comment);
			}
		}
		comments.sort((a, b) -> Long.compare(AppData.modified(a), AppData.modified(b)));
		return comments;
	}

	/** Keeps a new comment (its fields as above) and gives it its uniqueid. */
	public static String post(AppData app, Map<String, String> comment) {
		String id = "cm" + System.nanoTime();
		comment.put("app", app.id());
		comment.put("uniqueid", id);
		comment.put("modified", String.valueOf(System.currentTimeMillis() / 1000));
		POSTED.add(comment);
		return id;
	}

	/**
	 * The comments on one content as the app reads them: {"data": [the newest first, at most limit
	 * when limit &gt; 0, as model], "count", "next": "", "settings", "last_comment"}. The comments
	 * are those on the content itself, each with its replies; with a thread (a comment's uniqueid),
	 * the replies in that thread. They are answered for the asker of that token (Tokens), whose
	 * replies URLs carry it, so a thread is answered for them too.
	 */
	public static Map<String, Object> wrapper(AppData app, String section, String contentid, String token, int limit) throws IOException {
		return wrapper(app, section, contentid, "0", token, limit);
	}

	public static Map<String, Object> wrapper(AppData app, String section, String contentid, String thread, String token, int limit) throws IOException {
		String user = Tokens.userOf(app.id(), token);
		List<Map<String, String>> all = on(app, section, contentid);
		List<Map<String, String>> comments = inThread(all, thread == null || thread.isEmpty() ? "0" : thread);
		List<Object> data = new ArrayList<>();
		for (int i = comments.size() - 1; i >= 0 && (limit <= 0 || data.size() < limit); i--) {
			Map<String, Object> model = model(comments.get(i), user);
			List<Map<String, String>> replies = inThread(all, comments.get(i).get("uniqueid"));
			if (!replies.isEmpty()) {
				model.put("replies", Json.object("count", replies.size(), "url", GET_COMMENTS + "?userid=" + app.id() + "&section=" + section
						+ "&instance=0&contentid=" + contentid + (user == null ? "" : "&token=" + token), "last_reply", model(replies.get(replies.size() - 1), user)));
			}
			data.add(model);
		}
		return Json.object("data", data, "count", String.valueOf(comments.size()), "next", "",
				"settings", Json.object("group_comments", false, "enable_replies", true, "highlight_owner", true),
				"last_comment", data.isEmpty() ? null : data.get(0));
	}

	/** The comments of a thread ("0": those on the content itself), oldest first. */
	private static List<Map<String, String>> inThread(List<Map<String, String>> comments, String thread) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> comment : comments) {
			String of = comment.getOrDefault("thread_id", "");
			if (thread.equals(of.isEmpty() ? "0" : of)) {
				found.add(comment);
			}
		}
		return found;
	}

	/**
	 * A comment as the app reads it: uniqueid, text, name, picture, time_ago, near_by, thread_id,
	 * style, at, owned (1 for the given user's own), replies.
	 */
	public static Map<String, Object> model(Map<String, String> comment, String user) {
		long minutes = Math.max(0, System.currentTimeMillis() / 1000 - AppData.modified(comment)) / 60;
		return Json.object("uniqueid", comment.get("uniqueid"), "text", comment.get("text"), "name", comment.get("name"),
				"picture", "", "time_ago", minutes < 60 ? minutes + " min" : minutes < 24 * 60 ? minutes / 60 + " h" : minutes / 60 / 24 + " d",
				"near_by", comment.getOrDefault("near_by", ""), "thread_id", comment.getOrDefault("thread_id", "0"),
				"style", "", "at", "", "owned", comment.get("user") != null && comment.get("user").equals(user) ? 1 : 0,
				"replies", Json.object("count", 0, "url", ""));
	}

	/** Deletes the user's own comment; false when it is not theirs or there is none. */
	public static boolean delete(AppData app, String uniqueid, String user) throws IOException {
		List<Map<String, String>> all = new ArrayList<>(app.rows("comments"));
		all.addAll(POSTED);
		for (Map<String, String> comment : all) {
			if (uniqueid.equals(comment.get("uniqueid")) && user.equals(comment.get("user"))) {
				DELETED.add(app.id() + " " + uniqueid);
				return true;
			}
		}
		return false;
	}
}
