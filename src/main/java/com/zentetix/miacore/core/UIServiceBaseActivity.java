package com.zentetix.miacore.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Base of the app's screens (over NFCBaseActivity, which holds their share and cart panels): while
 * started, the screen is bound to UIService (as AppTabBarActivity binds it), and while resumed it is
 * UIService's visible activity. uiservice is the service of the last binding, shared by every
 * screen.
 */
public abstract class UIServiceBaseActivity extends NFCBaseActivity implements ServiceConnection {

	public static UIService uiservice;

	protected boolean uiServiceBound = false;

	private boolean uiServiceBindRequested = false;

	public static UIService getUIService() {
		return uiservice;
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Let the service know that an activity wants to bind
			UIService.registerActivity(this);

			Intent intent = new Intent(this, UIService.class);
			bindService(intent, this, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
			uiServiceBindRequested = true;
			startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UIService.setVisibleActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (uiServiceBindRequested) {
				uiServiceBindRequested = false;
				unbindService(this);
			}
			uiServiceBound = false;
			UIService.unregisterActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (service instanceof UIService.LocalUIServiceBinder) {
			uiservice = ((UIService.LocalUIServiceBinder) service).getService();
			uiServiceBound = true;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		uiServiceBound = false;
		uiservice = null;
	}
}
