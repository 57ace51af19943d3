/*
 * Fetches the settings document from the URL given at construction, parses it into a SettingsModel
 * and persists it through the SettingsManager singleton, creating that singleton first if needed.
 * The steps run in a fixed order: plain settings with image pack URL, timestamp and deleted keys;
 * booking integration flags; controllers; beacons; and finally offline caches, handed to the
 * service locator's cache service. The HTTP connection is closed at the end.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.services.MIAServiceLocator;

import java.util.HashMap;

public class SettingsLoader {
	private String url;
	private Context context;


	public SettingsLoader(Context context, String settingsUrl) {
		this.context = context;
		this.url = settingsUrl;
	}

	/**
	 * Returns true only when the response contained a non-empty settings list that was saved. An
	 * exception stops the remaining steps of the first block, but the offline cache step and the
	 * connection closing still run.
	 */
	public boolean updateSettings() {
		boolean isSuccess = false;
		SettingsModel settings = null;
		HTTPConnection httpConnection = null;
		try {
			httpConnection = new HTTPConnection();
			ResponseObject response = httpConnection.doGet(url);
			if(response == null){
				new Exception("Something run in update thread , InputStream is null").printStackTrace();
				return false;
			}
			settings = (SettingsModel) JSONParser.getInstance().parse(response.getInputStream(), SettingsModel.class);
			SettingsManager.createInstance(context);
			SettingsManager settingManager = SettingsManager.getInstance();
			if(settings.getSettings()!=null && settings.getSettings().size()>0) {
				settingManager.setImagePackUrl(settings.getImages_package());
				settingManager.setLastUpdate(settings.getTimestamp());
				HashMap<String, String>[] deletedSettings = settings.getDeleted_settings();
				if(deletedSettings!=null && deletedSettings.length>0) {
					int len = deletedSettings.length;
					for(int i=0; i<len; i++) {
						HashMap<String, String> item =deletedSettings[i];
						// Records key → type for each deleted entry in
						// IPConstants.app_settings_deleted; the entries are only collected here.
						IPConstants.app_settings_deleted.put(item.get("key"), item.get("type"));
					}
				}
				settingManager.saveAllSettings(settings.getSettings());
				isSuccess = true;
			}
			if(settings.getBooking_settings()!=null) {
				settingManager.setInForYou(settings.getBooking_settings().get("in4u_integration"));
				settingManager.setEdilab(settings.getBooking_settings().get("edilab_integration"));
			} else {
				// With no booking section both flags are "0", which hasInForYou and hasEdilab read
				// as off.
				settingManager.setInForYou("0");
				settingManager.setEdilab("0");
			}
			HashMap<String, Object>[] controllers = settings.getControllers();
			if(controllers != null && controllers.length>0) {
				// Stored controllers are replaced only when the response has at least one, so a
				// missing or empty array keeps the old ones.
				settingManager.deleteControllers();
				settingManager.saveControllers(controllers);
			}
			if(settings.getIbeacons_settings()!=null && settings.getIbeacons_settings().length>0) {
				settingManager.saveBeacons(settings.getIbeacons_settings());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If parsing failed, settings is null here and the resulting exception is printed.
			MIAServiceLocator.getInstance(context).getMIAOfflineCacheService().update(settings.getOffline_caches());
		}catch (Exception e){
			e.printStackTrace();
		}
		// Each close runs in its own try, so a failing get close does not skip the post close.
		if(httpConnection!=null) {
			try {
				httpConnection.closeGetConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				httpConnection.closePostConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	
}
