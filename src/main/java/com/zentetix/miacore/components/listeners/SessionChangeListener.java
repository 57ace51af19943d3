package com.zentetix.miacore.components.listeners;

import java.util.HashMap;

/**
 * Told when the user logs in (with the user's data) or out.
 */
public interface SessionChangeListener {
	void onUserLogin(HashMap<String, String> userData);

	void onUserLogout();
}
