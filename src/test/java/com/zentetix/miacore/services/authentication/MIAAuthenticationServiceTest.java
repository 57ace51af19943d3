/*
 * Drives the authentication service against an in-process backend started once for the class, with
 * listeners that append a label to calls in the order events arrive. Each step clears calls,
 * starts a request, waits in await for the expected count of events, then checks calls, the
 * session token and UserData. The steps build on each other: the refresh checks reuse the session
 * the successful login left.
 */
package com.zentetix.miacore.services.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.UserData;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

/**
 * The authentication component's jobs against the stand-in backend: login keeps the user, a
 * refused login reports the backend's code, and a token the backend no longer accepts ends the
 * session on refresh (as the splash does at start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS, which the in-process backend serves with
public class MIAAuthenticationServiceTest {

	/**
	 * Event labels in arrival order, appended by callbacks that run as await idles the main
	 * looper.
	 */
	private final List<String> calls = new ArrayList<>();
	private Object lastPayload;

	@BeforeClass
	public static void startBackend() throws Exception {
		Backend.start();
	}

	@AfterClass
	public static void stopBackend() {
		Backend.stop();
	}

	@Test
	public void loginKeepsTheUserAndARefusedTokenLogsOut() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the UserData singleton and the session keeps state from earlier tests in the
		// process out of this run.
		UserData.instance = null;
		MIAAuthenticationService.startService(app, null);
		MIAAuthenticationService service = MIAAuthenticationService.getInstance();
		service.session.clear();
		listen(service);

		// A wrong password brings only the error listener, with code 401 in its payload, and
		// stores no token.
		service.login(user(app, "mario.rossi@mail.example", "wrong"));
		await(1);
		assertEquals(Arrays.asList("login error"), calls);
		assertEquals(401, ((JSONObject) lastPayload).getInt("code"));
		assertFalse(service.session.hasToken());

		calls.clear();
		// The mixed case here is lowered by user, so the stored username comes back in lower case.
		service.login(user(app, "Mario.Rossi@mail.example", "grill2024"));
		await(3);
		// Order matters: login listener, status change to 2, then the after-login listener.
		assertEquals(Arrays.asList("logged in", "status 2", "after login"), calls);
		assertTrue(service.session.hasToken());
		assertEquals("mario.rossi@mail.example", UserData.getInstance(app).getUserData("username"));

		// the backend still accepts the token: nothing changes but the status
		calls.clear();
		String token = service.session.getToken();
		service.refreshToken();
		await(1);
		assertEquals(Arrays.asList("status 2"), calls);
		assertEquals(token, service.session.getToken());

		calls.clear();
		// A token the backend did not issue makes refresh end the session; the email is cleared
		// from UserData but still arrives in the logout payload.
		service.session.storeToken("forged");
		service.refreshToken();
		await(3);
		assertEquals(Arrays.asList("logged out", "status 0", "after logout"), calls);
		assertFalse(service.session.hasToken());
		assertEquals("", UserData.getInstance(app).getUserData("email"));
		assertEquals("mario.rossi@mail.example", ((JSONObject) lastPayload).getString("email"));
	}

	private static UserInfo user(Application app, String login, String password) {
		return new UserInfo.Builder().setAppId(app.getString(R.string.user_id)).setLogin(login.toLowerCase()).setPassword(password)
				.setCountryCode("it").setHashPassword("md5").build();
	}

	/** Lets the background call and the main-thread callbacks run until count calls arrived. */
	private void await(int count) throws InterruptedException {
		// At most 250 rounds of 20 ms, about five seconds, each idling the main looper so posted
		// callbacks run; on timeout it just returns and the next assertion reports the short list.
		for (int i = 0; i < 250 && calls.size() < count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Each listener only records its label, plus the payload for login errors and logouts.
	 */
	private void listen(MIAAuthenticationService service) {
		service.addOnLoginListener(new OnLoginListener() {
			@Override
			public void onLoggedIn(Object payload) {
				calls.add("logged in");
			}

			@Override
			public void onError(Object payload) {
				calls.add("login error");
				lastPayload = payload;
			}
		});
		service.addOnLogoutListener(new OnLogoutListener() {
			@Override
			public void onLoggedOut(Object payload) {
				calls.add("logged out");
				lastPayload = payload;
			}

			@Override
			public void onError(Object payload) {
				calls.add("logout error");
			}
		});
		service.addOnStatusChangeListener(new OnStatusChangeListener() {
			@Override
			public void onChange(Object value) {
				calls.add("status " + value);
			}
		});
		service.setOnAfterLoginListener(new OnAfterLoginListener() {
			@Override
			public void onLoggedIn(Object payload) {
				calls.add("after login");
			}
		});
		service.setOnAfterLogoutListener(new OnAfterLogoutListener() {
			@Override
			public void onLoggedOut(Object payload) {
				calls.add("after logout");
			}
		});
	}
}
