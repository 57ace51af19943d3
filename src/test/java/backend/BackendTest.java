package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentetix.miacore.core.SettingsModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The stand-in backend answers the URLs the app's code holds (its .example hosts, through the hosts
 * file and the trust store of surefire's argLine): the settings payload in the shape SettingsModel
 * reads, over http and https, holding only what is newer than dbtimestamp; an unknown app and a
 * token it never issued are refused.
 */
public class BackendTest {

	private static final String SETTINGS = "api.appbuilder.example/v2/getsettings.php?userid=%s&dbtimestamp=%d"
			+ "&platform=Android&app_version=3&density=xhdpi&version_code=1";

	@BeforeClass
	public static void startBackend() throws IOException {
		Backend.start();
	}

	@AfterClass
	public static void stopBackend() {
		Backend.stop();
	}

	@Test
	public void settingsOverHttpAndHttpsHoldOnlyWhatIsNewerThanDbtimestamp() throws IOException {
		SettingsModel all = new Gson().fromJson(body(get("http://" + String.format(SETTINGS, "puntogrill", 0)), 200), SettingsModel.class);

		String userid = null;
		for (Hashtable<String, String> setting : all.getSettings()) {
			if ("userid".equals(setting.get("key"))) {
				userid = setting.get("value");
			}
		}
		assertEquals("puntogrill", userid);
		assertTrue(all.getTimestamp() > 0);
		boolean hasMore = false;
		for (HashMap<String, Object> controller : all.getControllers()) {
			for (Object value : controller.values()) {
				assertTrue("every controller value is a String: " + controller, value instanceof String);
			}
			hasMore |= "MoreViewController".equals(controller.get("android_controller"));
			JsonObject args = JsonParser.parseString((String) controller.get("controller_args")).getAsJsonObject();
			assertNotNull(args);
		}
		assertTrue(hasMore);
		assertEquals("0", all.getBooking_settings().get("in4u_integration"));

		SettingsModel newer = new Gson().fromJson(body(get("https://" + String.format(SETTINGS, "puntogrill", all.getTimestamp())), 200), SettingsModel.class);
		assertEquals(0, newer.getSettings().size());
		assertEquals(0, newer.getControllers().length);
		assertEquals(all.getTimestamp(), newer.getTimestamp());
	}

	@Test
	public void unknownAppAndUnissuedTokenAreRefused() throws IOException {
		JsonObject error = JsonParser.parseString(body(get("http://" + String.format(SETTINGS, "nosuchapp", 0)), 404)).getAsJsonObject();
		assertEquals(404, error.getAsJsonObject("error").get("code").getAsInt());

		String validate = "https://api.appbuilder.example/auth/validatetoken.php?userid=puntogrill&platform=android&token=";
		body(get(validate + "0123456789abcdef"), 401);
		String token = Tokens.issue("puntogrill", "someone@mail.example");
		assertEquals(token, JsonParser.parseString(body(get(validate + token), 200)).getAsJsonObject().get("token").getAsString());
	}

	private static HttpURLConnection get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection;
	}

	private static String body(HttpURLConnection connection, int expectedStatus) throws IOException {
		assertEquals(connection.getURL().toString(), expectedStatus, connection.getResponseCode());
		try (InputStream in = expectedStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
