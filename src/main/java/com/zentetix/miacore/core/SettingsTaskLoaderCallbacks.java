package com.zentetix.miacore.core;

/**
 * Told on the UI thread when SettingsTaskLoader has finished, whether the settings came from the
 * server or from the previous run.
 */
public interface SettingsTaskLoaderCallbacks {

	void onSettingsTaskLoaded();
}
