package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An app's user accounts, for the account endpoints: the rows of data/apps/&lt;userid&gt;/users.tsv
 * plus the accounts registered or changed while the backend runs (kept in memory, they win over the
 * file's row of the same e-mail). Columns: uniqid, email, pwd (the MD5 hex of the password, as the
 * app sends it), name, surname, nickname, mobile, sex, bdate, city, image_url, external_sw_id (the
 * loyalty card linked to the account), fb_user_id (set for accounts registered through Facebook),
 * newsletter, profiling. The app sends e-mails either plain or as their MD5 hex (login, user check).
 */
public final class Users {

	/** The fields an account answers with on login (all but the credentials), as the app stores them. */
	private static final String[] PROFILE = { "uniqid", "email", "name", "surname", "nickname", "mobile", "sex",
			"bdate", "city", "image_url", "external_sw_id", "newsletter", "profiling" };

	/** app id + " " + lower-case e-mail → the account registered or changed at run time */
	private static final Map<String, Map<String, String>> CHANGED = new ConcurrentHashMap<>();

	private Users() {
	}

	/** Every account of the app: the data file's rows, replaced or joined by those of this run. */
	public static synchronized List<Map<String, String>> all(AppData app) throws IOException {
		Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
		for (Map<String, String> row : app.rows("users")) {
			accounts.put(row.getOrDefault("email", "").toLowerCase(), row);
		}
		String prefix = app.id() + " ";
		for (Map.Entry<String, Map<String, String>> entry : CHANGED.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				accounts.put(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}
		return new ArrayList<>(accounts.values());
	}

	/** The account of that e-mail, plain (any case) or as the MD5 hex of the e-mail; null when none. */
	public static Map<String, String> byEmail(AppData app, String email) throws IOException {
		if (email == null || email.isEmpty()) {
			return null;
		}
		for (Map<String, String> user : all(app)) {
			String own = user.getOrDefault("email", "");
			if (own.equalsIgnoreCase(email) || md5(own).equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	/** The account the loyalty card is linked to, null when none. */
	public static Map<String, String> byCard(AppData app, String card) throws IOException {
		if (card == null || card.isEmpty()) {
			return null;
		}
		for (Map<String, String> user : all(app)) {
			if (card.equals(user.get("external_sw_id"))) {
				return user;
			}
		}
		return null;
	}

	/** Whether pwd (the MD5 hex the app sends) is the account's password. */
	public static boolean passwordMatches(Map<String, String> user, String pwd) {
		String own = user.get("pwd");
		return own != null && !own.isEmpty() && own.equalsIgnoreCase(pwd);
	}

	/**
	 * Keeps the account (new or changed) for as long as the backend runs; a new one gets the next
	 * free uniqid. Returns the account as stored.
	 */
	public static synchronized Map<String, String> save(AppData app, Map<String, String> user) throws IOException {
		Map<String, String> stored = new LinkedHashMap<>(user);
		if (stored.getOrDefault("uniqid", "").isEmpty()) {
			long next = 1;
			for (Map<String, String> other : all(app)) {
				try {
					next = Math.max(next, Long.parseLong(other.getOrDefault("uniqid", "0")) + 1);
				} catch (NumberFormatException e) {
					// a uniqid that is not a number takes no part in the numbering
				}
			}
			stored.put("uniqid", String.valueOf(next));
		}
		CHANGED.put(app.id() + " " + stored.getOrDefault("email", "").toLowerCase(), stored);
		return stored;
	}

	/**
	 * The login answer: the account's profile fields, its gender (its sex, M or F, which the
	 * profile's greeting reads) and a new session token for it (Tokens).
	 */
	public static Map<String, Object> session(AppData app, Map<String, String> user) {
		Map<String, Object> answer = new LinkedHashMap<>();
		for (String field : PROFILE) {
			answer.put(field, user.getOrDefault(field, ""));
		}
		answer.put("gender", user.getOrDefault("sex", ""));
		answer.put("token", Tokens.issue(app.id(), user.get("uniqid")));
		return answer;
	}

	/** The MD5 hex (lower case) of the text's UTF-8 bytes, as the app's Md5Encoder makes it. */
	public static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
