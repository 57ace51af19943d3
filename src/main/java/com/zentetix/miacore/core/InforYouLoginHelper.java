package com.zentetix.miacore.core;

/**
 * Whether the app books through the InForYou system (the in4u_integration of the settings).
 */
public final class InforYouLoginHelper {

	private InforYouLoginHelper() {
	}

	public static boolean hasInForYouLogin() {
		SettingsManager settingsManager = SettingsManager.getInstance();
		return settingsManager != null && settingsManager.hasInForYou();
	}
}
