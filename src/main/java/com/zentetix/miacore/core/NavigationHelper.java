package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.components.navbar.NavBarAction;

/**
 * The app's navigation kind and the markers screens carry in their intent.
 *
 * The kind is the setting app_std_navigation_type: "tabbar" (AppTabBarActivity, also when the
 * setting is missing), "dashboard" (DashBoardActivity), "tileboard" (the dashboard's tiles) or
 * "menu" (SlidingNavigationActivity with the side menu). A screen opened inside another one carries
 * isChild, a tab of the tab bar isTab, a screen opened from a notification isPush.
 */
public final class NavigationHelper {

	public static final String NAVIGATION_TYPE_KEY = "app_std_navigation_type";

	public static final String NAVIGATION_TABBAR = "tabbar";
	public static final String NAVIGATION_DASHBOARD = "dashboard";
	public static final String NAVIGATION_TILEBOARD = "tileboard";
	public static final String NAVIGATION_MENU = "menu";

	private static final String ICON_BACK = "f053";
	private static final String ICON_CLOSE = "f00d";
	private static final String ICON_MENU = "f036";

	private NavigationHelper() {
	}

	private static String getNavigationType() {
		String type = IPConstants.getKeySafely(NAVIGATION_TYPE_KEY).trim();
		return type.length() > 0 ? type : NAVIGATION_TABBAR;
	}

	public static boolean isTabBarNavigation() {
		return getNavigationType().equalsIgnoreCase(NAVIGATION_TABBAR);
	}

	public static boolean isDashBoardNavigation() {
		return getNavigationType().equalsIgnoreCase(NAVIGATION_DASHBOARD);
	}

	public static boolean isTileBoardNavigation() {
		return getNavigationType().equalsIgnoreCase(NAVIGATION_TILEBOARD);
	}

	public static boolean isMenuNavigation() {
		return getNavigationType().equalsIgnoreCase(NAVIGATION_MENU);
	}

	/**
	 * The activity that hosts the main navigation.
	 */
	public static Class<?> getNavActivity() {
		if (isMenuNavigation()) {
			return SlidingNavigationActivity.class;
		}
		if (isDashBoardNavigation() || isTileBoardNavigation()) {
			return DashBoardActivity.class;
		}
		return AppTabBarActivity.class;
	}

	public static boolean isChildContainer(Intent intent) {
		return isFlagSet(intent, "isChild") && !isFlagSet(intent, "isNotChild");
	}

	public static boolean isChildContainer(Activity activity) {
		return activity != null && isChildContainer(activity.getIntent());
	}

	/**
	 * Only an Activity carries an intent; any other context is no child container.
	 */
	public static boolean isChildContainer(Context context) {
		return context instanceof Activity && isChildContainer((Activity) context);
	}

	public static boolean isTabContainer(Activity activity) {
		return activity != null && isFlagSet(activity.getIntent(), "isTab");
	}

	public static boolean isPushContainer(Activity activity) {
		return activity != null && isFlagSet(activity.getIntent(), "isPush");
	}

	/**
	 * A screen opened straight from the dashboard (not inside another screen).
	 */
	public static boolean isDashboardMainContainer(Intent intent) {
		return (isDashBoardNavigation() || isTileBoardNavigation()) && !isChildContainer(intent);
	}

	/**
	 * A screen that needs a login the user has not done: it stands in for the login screen.
	 */
	public static boolean isLoginContainer(Activity activity) {
		if (activity == null || activity.getIntent() == null) {
			return false;
		}
		Intent intent = activity.getIntent();
		boolean needsLogin = isFlagSet(intent, "has_login") || isFlagSet(intent, "has_internal_login");
		String token = UserData.getInstance(activity).getUserData(UserData.KEY_TOKEN);
		return needsLogin && (token == null || token.length() == 0);
	}

	/**
	 * What the left button of the navigation bar does on this screen: a screen opened from a
	 * notification closes, any other child goes back, a top screen opens the side menu under menu
	 * navigation and goes back otherwise.
	 */
	public static NavBarAction getLeftAction(Activity activity) {
		if (isChildContainer(activity)) {
			return isPushContainer(activity) ? NavBarAction.LEFT_BUTTON_ACTION_CLOSE : NavBarAction.LEFT_BUTTON_ACTION_BACK;
		}
		if (isMenuNavigation()) {
			return NavBarAction.LEFT_BUTTON_ACTION_MENU;
		}
		return NavBarAction.LEFT_BUTTON_ACTION_BACK;
	}

	/**
	 * The icon (a font icon code) of the left button, matching getLeftAction.
	 */
	public static String getLeftIcon(Activity activity) {
		switch (getLeftAction(activity)) {
			case LEFT_BUTTON_ACTION_CLOSE:
				return ICON_CLOSE;
			case LEFT_BUTTON_ACTION_MENU:
				return ICON_MENU;
			default:
				return ICON_BACK;
		}
	}

	/**
	 * Extras are strings ("true", "YES") or booleans.
	 */
	private static boolean isFlagSet(Intent intent, String key) {
		if (intent == null) {
			return false;
		}
		Bundle extras = intent.getExtras();
		if (extras == null || !extras.containsKey(key)) {
			return false;
		}
		Object value = extras.get(key);
		if (value == null) {
			return false;
		}
		String text = value.toString();
		return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
	}
}
