package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;
import backend.Users;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * doregister.php (POST form), from two screens:
 * - the registration form (request_type = system_register): name, surname, sex, usr (the e-mail),
 *   bdate, mobile, pwd and pwd_confirm (MD5 of the password), appid, client, terms_condition,
 *   newsletter, profiling, ccode;
 * - the Facebook registration (registered_with_facebook = 1): usr, pwd, appid, fb_access_token,
 *   fb_user_id, name, surname, sex, bdate, city, ccode, image_url, device data.
 * A new account is kept for as long as the backend runs (Users) and the answer is
 * {code: 200, message}. Refusals answer only {code, message}, with the codes each screen handles:
 * 504 missing or unusable data (no e-mail or password, passwords that differ, terms not accepted),
 * an e-mail that already has an account 506 on the form, 404 on the Facebook registration.
 */
public class DoRegister implements HttpHandler {

	private static final String[] FIELDS = { "name", "surname", "sex", "bdate", "mobile", "city", "image_url",
			"newsletter", "profiling", "fb_user_id" };

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("appid"));
		if (app == null) {
			Http.send(exchange, 200, Json.object("code", 400, "message", "unknown appid " + params.get("appid")));
			return;
		}
		boolean form = "system_register".equals(params.get("request_type"));
		String email = params.getOrDefault("usr", "").trim().toLowerCase();
		String pwd = params.getOrDefault("pwd", "");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pwd.isEmpty()
				|| (form && (!pwd.equals(params.get("pwd_confirm")) || !"1".equals(params.get("terms_condition"))))) {
			Http.send(exchange, 200, Json.object("code", 504, "message", "missing or unusable registration data"));
			return;
		}
		if (Users.byEmail(app, email) != null) {
			Http.send(exchange, 200, Json.object("code", form ? 506 : 404, "message", "that e-mail already has an account"));
			return;
		}
		Map<String, String> user = new LinkedHashMap<>();
		user.put("email", email);
		user.put("pwd", pwd.toLowerCase());
		for (String field : FIELDS) {
			user.put(field, params.getOrDefault(field, ""));
		}
		Users.save(app, user);
		Http.send(exchange, 200, Json.object("code", 200, "message", "registration completed"));
	}
}
