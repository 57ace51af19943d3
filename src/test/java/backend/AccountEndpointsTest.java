package backend;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The account endpoints as the app's screens call them (form POSTs on their .example hosts): an
 * account registered through the form logs in with the MD5 credentials and gets a token that
 * validatetoken.php accepts; an e-mail that already has an account is refused with the code each
 * registration screen handles.
 */
public class AccountEndpointsTest {

	@BeforeClass
	public static void startBackend() throws IOException {
		Backend.start();
	}

	@AfterClass
	public static void stopBackend() {
		Backend.stop();
	}

	@Test
	public void registeredAccountLogsInWithATokenThatValidates() throws IOException {
		String email = "anna.neri@mail.example";
		assertEquals(200, post("https://api.service.example/auth/doregister.php?", form(email, "s3cret", "1")).get("code").getAsInt());

		JsonObject wrong = post("https://api.appbackend.example/auth/dologin.php?",
				"usr=" + Users.md5(email) + "&pwd=" + Users.md5("other") + "&appid=puntogrill");
		assertEquals(401, wrong.get("code").getAsInt());

		JsonObject session = post("https://api.appbackend.example/auth/dologin.php?",
				"usr=" + Users.md5(email) + "&pwd=" + Users.md5("s3cret") + "&appid=puntogrill");
		assertEquals(email, session.get("email").getAsString());
		String token = session.get("token").getAsString();
		HttpURLConnection validate = (HttpURLConnection) new URL("https://api.appbuilder.example/auth/validatetoken.php?userid=puntogrill&platform=android&token=" + token).openConnection();
		assertEquals(200, validate.getResponseCode());
	}

	@Test
	public void emailWithAnAccountIsRefusedWithTheCodeOfEachScreen() throws IOException {
		String email = "mario.rossi@mail.example";
		assertEquals(504, post("https://api.service.example/auth/doregister.php?", form("new.user@mail.example", "pwd", "0")).get("code").getAsInt());
		assertEquals(506, post("https://api.service.example/auth/doregister.php?", form(email, "pwd", "1")).get("code").getAsInt());
		JsonObject facebook = post("https://api.service.example/auth/doregister.php?",
				"usr=" + email + "&pwd=" + Users.md5("pwd") + "&appid=puntogrill&fb_user_id=555&fb_access_token=t&registered_with_facebook=1");
		assertEquals(404, facebook.get("code").getAsInt());
		assertEquals(2, facebook.size());
	}

	private static String form(String email, String password, String terms) throws IOException {
		String pwd = Users.md5(password);
		return "name=Anna&surname=Neri&usr=" + URLEncoder.encode(email, "UTF-8") + "&mobile=3330000000&pwd=" + pwd
				+ "&pwd_confirm=" + pwd + "&appid=puntogrill&client=mobile&terms_condition=" + terms
				+ "&newsletter=0&profiling=0&request_type=system_register&ccode=it";
	}

	private static JsonObject post(String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(url, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}
}
