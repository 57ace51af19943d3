/*
 * Keeps one list of session listeners for the whole process and notifies them. login reads every
 * stored user value through UserData and passes it to each listener, while logout only signals the
 * change. Registration locks on the instance. Both notifications loop over a snapshot taken under
 * that lock, so a listener may add or remove listeners during its own callback.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.components.listeners.SessionChangeListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tells the registered listeners when the user logs in or out. login() is called once the user's
 * data has been stored (UserData); the listeners get that data.
 */
public class MIAUserSessionManager {

	private static MIAUserSessionManager instance;

	private final Context context;
	private final ArrayList<SessionChangeListener> listeners = new ArrayList<SessionChangeListener>();

	private MIAUserSessionManager(Context context) {
		this.context = context;
	}

	public static synchronized MIAUserSessionManager getInstance(Context context) {
		if (instance == null) {
			// Only the application context is kept, so the singleton holds on to no screen.
			// Contexts passed on later calls are ignored.
			instance = new MIAUserSessionManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void addListener(SessionChangeListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(SessionChangeListener listener) {
		listeners.remove(listener);
	}

	public void login() {
		HashMap<String, String> userData = UserData.getInstance(context).getAllUserData();
		// Listeners always get a map, which is empty when UserData returns none.
		if (userData == null) {
			userData = new HashMap<String, String>();
		}
		for (SessionChangeListener listener : copyListeners()) {
			listener.onUserLogin(userData);
		}
	}

	public void logout() {
		for (SessionChangeListener listener : copyListeners()) {
			listener.onUserLogout();
		}
	}

	private synchronized ArrayList<SessionChangeListener> copyListeners() {
		return new ArrayList<SessionChangeListener>(listeners);
	}
}
