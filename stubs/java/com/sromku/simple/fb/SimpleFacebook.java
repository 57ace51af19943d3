// Stand-in for the simple-fb library (com.sromku.simple.fb), which no registry here serves.
// Facebook sign-in is an outside service, so this is a plain stand-in that reaches no network:
// on a device with no Facebook account, login answers onCancel, getProfile and
// requestNewPermissions answer onFail, and publish answers onFail. A test can put an
// account on the "device" with setTestAccount; login then opens a session for it, getProfile
// answers its profile, getToken its token and publish the id of the new post, until logout
// closes the session.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SimpleFacebook {

	/** The token of an open session. */
	public static class AccessToken {
		private final String token;

		AccessToken(String token) {
			this.token = token;
		}

		public String getToken() {
			return token;
		}
	}

	private static SimpleFacebook instance;
	private static SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder().build();

	// The account a test put on the device (null: none), and the session login opened for it.
	private static String accountToken;
	private static Profile accountProfile;
	private static List<String> accountPermissions = Collections.emptyList();
	private AccessToken session;
	// The posts published on the account's feed so far.
	private static int posts;

	private SimpleFacebook() {
	}

	public static void setConfiguration(SimpleFacebookConfiguration simpleFacebookConfiguration) {
		configuration = simpleFacebookConfiguration;
	}

	public static void initialize(Activity activity) {
		getInstance();
	}

	public static synchronized SimpleFacebook getInstance() {
		if (instance == null) {
			instance = new SimpleFacebook();
		}
		return instance;
	}

	public static SimpleFacebook getInstance(Activity activity) {
		return getInstance();
	}

	/**
	 * For tests: puts a Facebook account on the device (or removes it, with a null token) and
	 * closes any open session. grantedPermissions are the permission names the account grants.
	 */
	public static synchronized void setTestAccount(String token, Profile profile, String... grantedPermissions) {
		accountToken = token;
		accountProfile = profile;
		accountPermissions = token == null ? Collections.<String>emptyList() : Arrays.asList(grantedPermissions);
		getInstance().session = null;
	}

	public boolean isLogin() {
		return session != null;
	}

	public String getToken() {
		return session != null ? session.getToken() : null;
	}

	public AccessToken getAccessToken() {
		return session;
	}

	/** The names of the permissions granted to the open session; empty without one. */
	public List<String> getGrantedPermissions() {
		return session != null ? new ArrayList<String>(accountPermissions) : new ArrayList<String>();
	}

	public void login(OnLoginListener onLoginListener) {
		if (accountToken == null) {
			if (onLoginListener != null) {
				onLoginListener.onCancel();
			}
			return;
		}
		session = new AccessToken(accountToken);
		if (onLoginListener != null) {
			List<Permission> accepted = new ArrayList<Permission>();
			List<Permission> declined = new ArrayList<Permission>();
			split(configuration.getPermissions(), accepted, declined);
			onLoginListener.onLogin(session.getToken(), accepted, declined);
		}
	}

	public void logout(OnLogoutListener onLogoutListener) {
		session = null;
		if (onLogoutListener != null) {
			onLogoutListener.onLogout();
		}
	}

	public void requestNewPermissions(Permission[] permissions, OnNewPermissionsListener onNewPermissionsListener) {
		if (onNewPermissionsListener == null) {
			return;
		}
		if (session == null) {
			onNewPermissionsListener.onFail("not logged in");
			return;
		}
		List<Permission> accepted = new ArrayList<Permission>();
		List<Permission> declined = new ArrayList<Permission>();
		split(permissions != null ? Arrays.asList(permissions) : Collections.<Permission>emptyList(), accepted, declined);
		onNewPermissionsListener.onSuccess(session.getToken(), accepted, declined);
	}

	public void getProfile(Profile.Properties properties, OnProfileListener onProfileListener) {
		if (onProfileListener == null) {
			return;
		}
		onProfileListener.onThinking();
		if (session == null || accountProfile == null) {
			onProfileListener.onFail(session == null ? "not logged in" : "no profile");
			return;
		}
		onProfileListener.onComplete(accountProfile);
	}

	/**
	 * With a session open, the post goes on the account's feed (here: it is counted) and the
	 * listener gets its id, "<account id>_<number of the post>"; without one, publishing fails.
	 */
	public void publish(Feed feed, boolean withDialog, OnPublishListener onPublishListener) {
		if (session == null) {
			if (onPublishListener != null) {
				onPublishListener.onFail("not logged in");
			}
			return;
		}
		String postId;
		synchronized (SimpleFacebook.class) {
			postId = (accountProfile != null && accountProfile.getId() != null ? accountProfile.getId() : session.getToken()) + "_" + (++posts);
		}
		if (onPublishListener != null) {
			onPublishListener.onComplete(postId);
		}
	}

	/** This stand-in starts no Facebook activity, so there is never a result of its own to take. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static void split(List<Permission> requested, List<Permission> accepted, List<Permission> declined) {
		for (Permission permission : requested) {
			if (accountPermissions.contains(permission.getValue())) {
				accepted.add(permission);
			} else {
				declined.add(permission);
			}
		}
	}
}
