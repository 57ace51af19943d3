package com.zentetix.miacore.core;

/**
 * Picks the login screen of the booking system named by the booking settings of the app
 * (booking_settings.edilab_integration / in4u_integration, kept by SettingsManager): the Edilab
 * login when the app books through Edilab, the InForYou login otherwise.
 */
public class LoginRouter {

	public Class<?> getLoginClass() {
		SettingsManager settings = SettingsManager.getInstance();
		if (settings != null && settings.hasEdilab()) {
			return EdilabLoginActivity.class;
		}
		return In4YouLoginActivity.class;
	}
}
