package backend;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session tokens the stand-in backend has issued (in memory, for as long as it runs): a login
 * endpoint issues one for an app's user, validatetoken.php accepts only issued ones.
 */
public final class Tokens {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** app id + " " + token → the user it was issued to */
	private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

	private Tokens() {
	}

	/** A new token for that user of that app. */
	public static String issue(String appId, String user) {
		byte[] bytes = new byte[20];
		RANDOM.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b & 0xff));
		}
		ISSUED.put(appId + " " + token, user);
		return token.toString();
	}

	/** The user a token was issued to for that app, null when the backend never issued it. */
	public static String userOf(String appId, String token) {
		if (appId == null || token == null || token.isEmpty()) {
			return null;
		}
		return ISSUED.get(appId + " " + token);
	}
}
