/*
 * Holds the settings response as parsed by the loader's JSON parser: a list of plain settings,
 * booking integration flags, controller and beacon arrays, deleted setting keys, an image pack
 * URL, a timestamp and the offline cache entries. SettingsLoader reads each part through the
 * getters and hands it to SettingsManager or the offline cache service. Each getter returns the
 * stored field, and any part may be null when the response lacked it.
 */
package com.zentetix.miacore.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class SettingsModel implements Parcelable{

	/**
	 * Read by the keys in4u_integration and edilab_integration.
	 */
	private Hashtable<String,String> booking_settings;
	/**
	 * Each table holds "key", "value" and "type", as consumed by SettingsManager.saveAllSettings.
	 */
	private ArrayList<Hashtable<String, String>> settings;
	private HashMap<String, Object>[] ibeacons_settings;
	private String images_package;
	/**
	 * Accessed through getTimestamp and setTimestamp, whose names differ from the field's.
	 */
	private long dbtimestamp;
	private HashMap<String, Object>[] controllers;
	/**
	 * Each entry supplies "key" and "type" for IPConstants.app_settings_deleted.
	 */
	private HashMap<String, String>[] deleted_settings;
	private OfflineCache[] offline_caches;

	public SettingsModel() {
		
	}

	/**
	 * The timestamp argument is stored in dbtimestamp.
	 */
	public SettingsModel(Hashtable<String, String> booking_settings,
			ArrayList<Hashtable<String, String>> settingsList,
			HashMap<String, Object>[]ibeacons_settings, String images_package,
			long timestamp, HashMap<String, Object>[] controllers, HashMap<String, String>[] deleted_settings, OfflineCache[] offline_caches) {
		super();
		this.booking_settings = booking_settings;
		this.settings = settingsList;
		this.ibeacons_settings = ibeacons_settings;
		this.images_package = images_package;
		this.dbtimestamp = timestamp;
		this.controllers = controllers;
		this.deleted_settings = deleted_settings;
		this.offline_caches  = offline_caches;
	}

	public Hashtable<String, String> getBooking_settings() {
		return booking_settings;
	}

	public void setBooking_settings(Hashtable<String, String> booking_settings) {
		this.booking_settings = booking_settings;
	}

	public ArrayList<Hashtable<String, String>> getSettings() {
		return settings;
	}

	public void setSettings(ArrayList<Hashtable<String, String>> settings) {
		this.settings = settings;
	}

	public String getImages_package() {
		return images_package;
	}

	public void setImages_package(String images_package) {
		this.images_package = images_package;
	}

	public long getTimestamp() {
		return dbtimestamp;
	}

	public void setTimestamp(long dbtimestamp) {
		this.dbtimestamp = dbtimestamp;
	}

	public HashMap<String, Object>[] getControllers() {
		return controllers;
	}

	public void setControllers(HashMap<String, Object>[] controllers) {
		this.controllers = controllers;
	}

	public HashMap<String, String>[] getDeleted_settings() {
		return deleted_settings;
	}

	public void setDeleted_settings(HashMap<String, String>[] deleted_settings) {
		this.deleted_settings = deleted_settings;
	}

	public HashMap<String, Object>[] getIbeacons_settings() {
		return ibeacons_settings;
	}

	public void setIbeacons_settings(HashMap<String, Object>[] ibeacons_settings) {
		this.ibeacons_settings = ibeacons_settings;
	}

	/**
	 * A non-static inner class, so every instance belongs to an enclosing SettingsModel. Timestamp
	 * defaults to "-1", and channel and url default to null.
	 */
	public class OfflineCache{
		private String channel = null;
		private String url = null;
		private String timestamp = "-1";

		public OfflineCache(){}

		public OfflineCache(String channel, String url, String timestamp){
			this.channel = channel;
			this.url = url;
			this.timestamp = timestamp;
		}

		public String getChannel() {
			return channel;
		}

		public void setChannel(String channel) {
			this.channel = channel;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}
	}

	public void setOffline_caches(OfflineCache[] offline_caches) {
		this.offline_caches = offline_caches;
	}

	/**
	 * SettingsLoader passes this array to the offline cache service's update, even when it is
	 * null.
	 */
	public OfflineCache[] getOffline_caches(){
		return offline_caches;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {


	}

}
