package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * The root of menu navigation. Once bound to UIService it opens the screen last chosen in the side
 * menu (menu_last_pos, the first one at start); the screens themselves carry the side menu. When
 * the user comes back to this root, it closes.
 */
public class SlidingNavigationActivity extends UIServiceBaseActivity implements PackageComponents {

	private static Activity menuActivity;

	private boolean launched = false;

	public static Activity getMenuActivity() {
		return menuActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuActivity = this;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		if (launched || !uiServiceBound || uiservice == null) {
			return;
		}
		launched = true;
		int position = AppPreference.getInstance(this).getInt("menu_last_pos");
		ArrayList<Intent> intents = NavigationFactory.getInstance().getAppIntents(this);
		if (intents == null || intents.isEmpty()) {
			return;
		}
		if (position < 0 || position >= intents.size()) {
			position = 0;
		}
		uiservice.launchActivity(new Intent(intents.get(position)));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (launched) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (menuActivity == this) {
			menuActivity = null;
		}
		super.onDestroy();
	}
}
