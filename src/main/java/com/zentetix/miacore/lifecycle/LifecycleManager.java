/*
 * Fans the application's memory, configuration and activity lifecycle callbacks out to registered
 * LifecycleListeners. One shared instance, made lazily by getInstance or replaced by initialize,
 * holds the listener list. Each callback walks a snapshot of the list in the order the listeners
 * were added.
 */
package com.zentetix.miacore.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Registered by the application for its component and activity callbacks, and hands each one on
 * to the listeners added to it.
 */
public class LifecycleManager implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {
	private static LifecycleManager instance;

	private final ArrayList<LifecycleListener> listeners = new ArrayList<>();

	/**
	 * Replaces any existing instance with a fresh, empty one, so listeners added to the earlier
	 * instance are no longer told anything.
	 */
	public static synchronized void initialize() {
		instance = new LifecycleManager();
	}

	public static synchronized LifecycleManager getInstance() {
		if (instance == null)
			instance = new LifecycleManager();
		return instance;
	}

	public synchronized void addListener(LifecycleListener listener) {
		// Null and duplicate listeners are ignored, so a listener added twice is still told each
		// event only once.
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void removeListener(LifecycleListener listener) {
		// Removing a listener that was never added leaves the list unchanged.
		listeners.remove(listener);
	}

	/**
	 * A copy, so listeners may add or remove themselves while being told.
	 */
	private synchronized ArrayList<LifecycleListener> listeners() {
		return new ArrayList<>(listeners);
	}

	@Override
	public void onTrimMemory(int level) {
		// The snapshot is taken under the lock, but listeners run without it; a listener added
		// while the loop runs is told only from the next event on.
		for (LifecycleListener listener : listeners())
			listener.onAppTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		for (LifecycleListener listener : listeners())
			listener.onAppLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		for (LifecycleListener listener : listeners())
			listener.onAppConfigurationChanged(configuration);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		for (LifecycleListener listener : listeners())
			listener.onActivityCreated(activity, savedInstanceState);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		for (LifecycleListener listener : listeners())
			listener.onActivityStarted(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		for (LifecycleListener listener : listeners())
			listener.onActivityResumed(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		for (LifecycleListener listener : listeners())
			listener.onActivityPaused(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		for (LifecycleListener listener : listeners())
			listener.onActivityStopped(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		for (LifecycleListener listener : listeners())
			listener.onActivitySaveInstanceState(activity, outState);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		for (LifecycleListener listener : listeners())
			listener.onActivityDestroyed(activity);
	}
}
