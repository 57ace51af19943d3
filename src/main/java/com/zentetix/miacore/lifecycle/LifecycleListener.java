package com.zentetix.miacore.lifecycle;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Told of the app's memory and configuration events and of every activity's lifecycle.
 */
public interface LifecycleListener {
	void onAppTrimMemory(int level);

	void onAppLowMemory();

	void onAppConfigurationChanged(Configuration configuration);

	void onActivityCreated(Activity activity, Bundle savedInstanceState);

	void onActivityStarted(Activity activity);

	void onActivityResumed(Activity activity);

	void onActivityPaused(Activity activity);

	void onActivityStopped(Activity activity);

	void onActivitySaveInstanceState(Activity activity, Bundle outState);

	void onActivityDestroyed(Activity activity);
}
