package com.zentetix.miacore.core;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the smart clip, the advertising clip the launcher shows before the app when
 * app_std_smart_clip_adv is YES. No ad service is part of this build, so the screen shows no clip:
 * once bound to UIService it goes on to the main navigation (or the login the app requires at
 * start), as the launcher would have, and closes.
 */
public class SmartClipActivity extends UIServiceBaseActivity {

	private boolean handedOn = false;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		if (handedOn || !uiServiceBound || uiservice == null) {
			return;
		}
		handedOn = true;
		if (!uiservice.checkStartLogin("fromSplash")) {
			uiservice.launchActivity(new Intent(this, NavigationHelper.getNavActivity()));
		}
		finish();
	}
}
