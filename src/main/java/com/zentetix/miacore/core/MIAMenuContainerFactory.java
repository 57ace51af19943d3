package com.zentetix.miacore.core;

import android.app.Activity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Picks the side menu the settings describe: the shareable menu when the app has a
 * sidemenu_db_conf, the categorized menu when app_std_sidemenu_has_split_category is YES (items
 * grouped under their main_category), the expanded menu otherwise.
 */
public final class MIAMenuContainerFactory {

	private MIAMenuContainerFactory() {
	}

	public static MIABaseMenuSlidingContainer getContent(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers,
			Activity activity, MIABaseMenuSlidingContainer.OnMenuListener menuListener, int selectedPosition) {
		if (IPConstants.hasKeySafely("sidemenu_db_conf")) {
			return new MIAMenuShareableContainer(controllers, menuListener, activity, selectedPosition);
		}
		if (IPConstants.getKeySafely("app_std_sidemenu_has_split_category").equalsIgnoreCase("YES")) {
			return new MIAMenuCategorizedContainer(controllers, menuListener, activity, selectedPosition);
		}
		return new MIAMenuExpandedContainer(controllers, menuListener, activity, selectedPosition);
	}
}
