/*
 * Singleton store for downloaded app settings. Key/value settings, their types, image pack URL,
 * last update timestamp, beacon JSON and small UI and integration flags each live in their own
 * private SharedPreferences file. Controller rows are read and written through SQLiteHelper.
 * createInstance must run before getInstance; SettingsLoader does this before saving. Most
 * controller readers turn cursor rows into maps and tag each one with
 * NavigationFactory.NAVIGATION_TYPE set to the controller type, so navigation code can tell
 * controllers from other entries.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.gson.Gson;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsManager {	
	private static final String COMMENT_LOCATIOM_STATUS_TIME = null;
	/**
	 * Suffix appended to every preference file name and key below.
	 */
	private static String EXT = "_";
	
	private static SettingsManager instance = null;
	private static String FIRST_UPDATE_SETTING_NAME = "f_updt_m"+EXT;
	private static String COMMENTS_SETTING_NAME = "comments_settings"+EXT;
	private static String LAST_UPDATE_SETTING_NAME = "l_updt_m"+EXT;
	private static String IN4U_NAME = "in4u_m"+EXT;
	private static String UPDT_IMG_PACK_NAME = "img_pack_updt_m"+EXT;
	private static String SETTINGS_LIST_NAME = "settings_m"+EXT;
	private static String BEACONS_SETTINGS_LIST_NAME = "beacons_m"+EXT;
	private static String SETTINGS_TYPE_ALL_NAME = "settings_a_am"+EXT;
	
	private static String LASTUPDATE_NAME = "last_updt"+EXT;
	private static String IMAGEPACKURL_NAME = "img_updt"+EXT;
	private static String COMMENT_LOCATIOM_STATUS = "comm_loc_sta"+EXT;
	
	private static String ACTION_EXECUTION_LIST = "ac_e_l"+EXT;
	
	
	/**
	 * Always the application context, because createInstance passes getApplicationContext.
	 */
	private Context context;
	
	private SharedPreferences last_update_setting;
	private SharedPreferences first_update_setting;
	private SharedPreferences update_img_pack;
	private SharedPreferences in4u_setting;
	private SharedPreferences settings_list;
	private SharedPreferences beacons_settings_list;
	private SharedPreferences settings_type_list;
	private SharedPreferences comments_settings;
	
	/**
	 * Reachable only through createInstance. Each preferences file is opened once here and reused
	 * by the accessors.
	 */
	private SettingsManager(Context context) {
		this.context = context;
		
		last_update_setting = context.getApplicationContext().getSharedPreferences(LAST_UPDATE_SETTING_NAME, Context.MODE_PRIVATE);
		first_update_setting = context.getApplicationContext().getSharedPreferences(FIRST_UPDATE_SETTING_NAME, Context.MODE_PRIVATE);
		update_img_pack = context.getApplicationContext().getSharedPreferences(UPDT_IMG_PACK_NAME, Context.MODE_PRIVATE);
		in4u_setting = context.getApplicationContext().getSharedPreferences(IN4U_NAME, Context.MODE_PRIVATE);
		settings_list = context.getApplicationContext().getSharedPreferences(SETTINGS_LIST_NAME, Context.MODE_PRIVATE);
		beacons_settings_list = context.getApplicationContext().getSharedPreferences(BEACONS_SETTINGS_LIST_NAME, Context.MODE_PRIVATE);
		settings_type_list = context.getApplicationContext().getSharedPreferences(SETTINGS_TYPE_ALL_NAME, Context.MODE_PRIVATE);	
		comments_settings = context.getApplicationContext().getSharedPreferences(COMMENTS_SETTING_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * False until set_comment_location_active stores a value.
	 */
	public boolean is_comment_location_active(){
		return comments_settings.getBoolean(COMMENT_LOCATIOM_STATUS, false);
	}
	
	public void set_comment_location_active(boolean active){
		comments_settings.edit().putBoolean(COMMENT_LOCATIOM_STATUS, active).commit();
	}
	
	/**
	 * True until set_comment_location_first_time stores a value.
	 */
	public boolean is_comment_location_first_time() {
		return comments_settings.getBoolean(COMMENT_LOCATIOM_STATUS_TIME, true);
	}

	public void set_comment_location_first_time(boolean active){
		comments_settings.edit().putBoolean(COMMENT_LOCATIOM_STATUS_TIME, active).commit();
	}
	
	
	
	/**
	 * The cursor is filtered by the two flags in SQLiteHelper and converted by
	 * Utils.parseDataFromCursor. Its result replaces the empty list created above and may be null
	 * or empty, in which case it is returned untagged.
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers(boolean mustBeActive, boolean excluded) {
		Cursor cursor = SQLiteHelper.getInstance(context).getControllers(mustBeActive, excluded);
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();
		controllers = Utils.parseDataFromCursor(cursor);
		if(controllers!=null && controllers.size()>0) {
			Iterator<ConcurrentHashMap<String, String>> iter = controllers.iterator();
			while(iter.hasNext()) {
				ConcurrentHashMap<String, String> cont = iter.next();
				cont.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		return controllers;
	}
	
	
	/**
	 * Retrieve the value related to a parameter of a controller
	 */
	public String getControllerParam(String controllerName, String paramName){
		// Returns the first column of the first matching row, or "" when there is none. The cursor
		// goes to Utils.manageCursor on both paths.
		Cursor c = SQLiteHelper.getInstance(context).getControllerParam(controllerName, paramName);
		c.moveToFirst();
		if(c.getCount() > 0){
			String param = c.getString(0);
			Utils.manageCursor(c);
			return param;
		}
		Utils.manageCursor(c);
		return "";
	}
	
	/**
	 * "0" when the action id has never been recorded.
	 */
	public String getActionLastExecute(String id) {
		SharedPreferences pref = context.getSharedPreferences(ACTION_EXECUTION_LIST, Context.MODE_PRIVATE);
		return pref.getString(id, "0");
	}
	
	/**
	 * Stored as a decimal string, e.g. 1500 → "1500". apply writes asynchronously, unlike the
	 * commit calls used elsewhere in this class.
	 */
	public void setActionLastExecute(String id, long date) {
		String lastupdate = "0";
		try {lastupdate = String.valueOf(date);} catch (Exception e) {e.printStackTrace();}
		context.getSharedPreferences(ACTION_EXECUTION_LIST, Context.MODE_PRIVATE).edit().putString(id, lastupdate).apply();
	}
	
	/**
	 * Same lookup as getControllerByName, plus the navigation tag when a row exists.
	 */
	public ConcurrentHashMap<String, String> getControllerByNameFromDB(String controllerName){
		ConcurrentHashMap<String, String> Ccontroller = SQLiteHelper.getInstance(context).getControllerByName(controllerName);
		if(Ccontroller!=null)
			Ccontroller.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
	return Ccontroller; 
	}
	
	public ConcurrentHashMap<String, String> getControllerByName(String controllerName){
		return SQLiteHelper.getInstance(context).getControllerByName(controllerName);
	}
	
	public ConcurrentHashMap<String, String> getControllerByInstance(String controllerId){
		return SQLiteHelper.getInstance(context).getControllerByInstanceId(controllerId);
	}
	
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getAllControllers() {
		Cursor c = SQLiteHelper.getInstance(context).getAllControllers();
		c.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = 
				Utils.parseDataFromCursor(c);
		if(controllers != null && controllers.size() > 0) {
			for (ConcurrentHashMap<String, String> cont : controllers) {
				cont.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}			
		}
		return controllers;
	}
	
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getAllControllersFromDB(){
		Cursor c = SQLiteHelper.getInstance(context).getControllers();
		c.moveToFirst();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = 
				Utils.parseDataFromCursor(c);
		if(controllers != null && controllers.size() > 0) {
			for (ConcurrentHashMap<String, String> cont : controllers) {
				cont.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}			
		}
		return controllers;
	}
	
	 public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getFavoritesControllers() {
		 return SQLiteHelper.
		    		getInstance(context).getFavoritesControllers();
	}
	
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getCategoriesControllersWidthComponentsFromDB(){
		 Cursor c = SQLiteHelper.getInstance(context).getCategoriesControllersWithComponents();
		 
		 c.moveToFirst();
		 CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = 
					Utils.parseDataFromCursor(c);
		if(controllers != null && controllers.size() > 0) {
			for (ConcurrentHashMap<String, String> cont : controllers) {
				cont.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}			
		}
		return controllers;
	}
	
	/**
	 * Writes to the in4u_setting file, which is separate from the AppPreference keys used by
	 * setInForYou and setEdilab.
	 */
	public void set_in4you(String in4u, String eli_lab) {
		in4u_setting.edit().putString("in4u_integration", in4u).putString("edilab_integration", eli_lab).commit();
	}
	
	/**
	 * False when the stored value is empty or "0", ignoring case. Any other value, e.g. "2",
	 * counts as on.
	 */
	public boolean has_in4you() {
		if(in4u_setting.getString("in4u_integration", "").length() == 0 || (in4u_setting.getString("in4u_integration", "").compareToIgnoreCase("0")==0)) {
			return false;
		} else return true;
	}
	
	/**
	 * SettingsLoader calls deleteControllers before this, so the table holds only the latest list.
	 */
	public void saveControllers(HashMap<String, Object>[] controllers) {
		SQLiteHelper.getInstance(context).insertControllers(controllers);
	}
	
	public void deleteControllers() {
		SQLiteHelper.getInstance(context).deleteAllControllers();
	}
	
	
	/**
	 * Only entries with a non-empty key and value are stored; the type goes under the same key in
	 * the types file and may be null. Keys not in the list keep their old values. Returns true for
	 * any non-empty list, even if every entry was skipped. Example: {key:"color", value:"red",
	 * type:"string"} gives get("color") = "red" and getSettingType("color") = "string".
	 */
	public boolean saveAllSettings(ArrayList<Hashtable<String,String>> settingsstring){
		boolean ret = false;
		if(settingsstring != null && settingsstring.size() > 0 ) {
			ret = true;
			SharedPreferences.Editor editor = settings_list.edit();
			SharedPreferences.Editor editorT = settings_type_list.edit();
			Iterator<Hashtable<String, String>> iterator = settingsstring.iterator();
			while(iterator.hasNext()) {
				Hashtable<String, String> setting = iterator.next();
				String key = setting.get("key"), value = setting.get("value"), type = setting.get("type");
				if(key != null && key.length()> 0 && value !=null && value.length() > 0 ) {
					editor.putString(key, value);
					editorT.putString(key, type);
				}
			}
			
			// Two separate commits, so the value and type files are written one after the other.
			editorT.commit();
			editor.commit();
		}
		return ret;
	}
	
	/**
	 * All columns of each row are copied by name, so with several rows the last row wins. An empty
	 * map is returned when nothing matches; the cursor is closed either way.
	 */
	public HashMap<String, String> getControllerById(String id) {
		Cursor c = SQLiteHelper.getInstance(context).getControllerById(id);
		HashMap<String, String> result = new HashMap<>();
		if(c.getCount()>0) {
			while(c.moveToNext()) {
				int n = c.getColumnCount();
				for(int i=0; i<n; i++) {
					result.put(c.getColumnName(i), c.getString(i));
				}
				result.put(NavigationFactory.NAVIGATION_TYPE, NavigationFactory.NAVIGATION_TYPE_CONTROLLER);
			}
		}
		c.close();
		return result;
	}
	
	/**
	 * For each key, the currently stored value is treated as an image file name and deleted from
	 * the image folder before the key is removed. The commit runs once per key.
	 */
	public void removeDeletedSettings(HashMap<String, String> settings_id_type) {
		if(settings_id_type != null && settings_id_type.size()>0) {
			SharedPreferences.Editor editor = settings_list.edit();
			HashMap<String, String> settings = getAllSavedSettings();
			for (Map.Entry<String, String> entry : settings_id_type.entrySet()) {
				String key = entry.getKey();
				String value = settings.get(key);
				removeDeletedImages(context, value);
				editor.remove(key);
				editor.commit();
			}			
		}		
	}
	
	/**
	 * Returns quietly when the folder or file is missing. A file that cannot be deleted now is
	 * marked for deletion when the JVM exits. Any exception is swallowed.
	 */
	private void removeDeletedImages(Context ctx, String imagename) {
		boolean deleted = false;
		String imagesFolder = PathManager.getInstance(ctx).getImgDir();
		try {
			File file = new File(imagesFolder);
			if (!(file.exists()) || !(file.isDirectory())) return;
			try {
				File child = new File(file, imagename);
				if(!(child.exists()))  return;
					deleted = child.delete();
					if (!deleted)
						child.deleteOnExit();
			} catch (Exception e){		
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * The cast holds because saveAllSettings writes only strings to this file.
	 */
	public HashMap<String, String> getAllSavedSettings(){
		return (HashMap<String, String>) settings_list.getAll();
	}
	
	/**
	 * The whole array is serialized to one JSON string under "beacon". A null or empty array
	 * leaves the stored list unchanged.
	 */
	public void saveBeacons(HashMap<String, Object>[] beacons) {
		if(beacons != null && beacons.length>0) {
			beacons_settings_list.edit().remove("beacon").commit();
			Gson g = new Gson();
			String s = g.toJson(beacons);
			beacons_settings_list.edit().putString("beacon", s).commit();
		}
	}
	
	/**
	 * Gson returns null when nothing is stored (""). Nested values come back as Gson's generic
	 * types, e.g. numbers as Double.
	 */
	public HashMap<String, Object>[] getBeaconsSettings() {
		String s = beacons_settings_list.getString("beacon", "");
		Gson g = new Gson();
		return g.fromJson(s, HashMap[].class);
	}
	
	public int size() {
		return getAllSavedSettings().size();
	}
	
	/**
	 * "" for a missing key, so containsKey treats an empty stored value as absent.
	 */
	public String get(String key){
		return settings_list.getString(key, "");
	}
	
	public String getSettingType(String key) {
		return settings_type_list.getString(key, "");
	}
	
	public boolean containsKey(String key) {
		boolean ret = false;
		if(this.get(key).length()!=0) {
			ret = true;
		}
		return ret;
	}

	public void setLastUpdate(long dbtimestamp) {
		this.last_update_setting.edit().putLong(LASTUPDATE_NAME, dbtimestamp).commit();
	}
	
	public long getLastUpdate() {
		return this.last_update_setting.getLong(LASTUPDATE_NAME,0);
	}

	public String getImagePackUrl() {
		return this.update_img_pack.getString(IMAGEPACKURL_NAME, "");
	}
	
	/**
	 * Null or empty input keeps the previously stored URL.
	 */
	public void setImagePackUrl(String imagesPackUrl) {
		if(imagesPackUrl != null && imagesPackUrl.length()!= 0)
		this.update_img_pack.edit().putString(IMAGEPACKURL_NAME, imagesPackUrl).commit();
	}
	
	

	/**
	 * Only the first call creates the instance; later calls with another context are ignored.
	 */
	public static void createInstance(Context c) {
		if(instance==null)
			instance = new SettingsManager(c.getApplicationContext());
	}
	
	/**
	 * Without a prior createInstance, this prints a stack trace and returns null.
	 */
	public static SettingsManager getInstance() {
		if(instance == null)
			try {
			 throw new Exception("instance of SettingsManager is null!!");
			} catch (Exception e) {
				e.printStackTrace();
			}
		return instance;
	}
	
	/**
	 * These flags go to AppPreference and are read back by hasInForYou and hasEdilab.
	 */
	public void setInForYou(String val) {
		AppPreference.getInstance(context).putString("in4u_integration", val);
	}
	
	public void setEdilab(String val) {
		AppPreference.getInstance(context).putString("edilab_integration", val);
	}
	
	/**
	 * True only for "1", ignoring case; null or any other value gives false.
	 */
	public boolean hasInForYou() {
		String value = AppPreference.getInstance(context).getString("in4u_integration");
		return value != null ? value.equalsIgnoreCase("1") : false;
	}
	
	public boolean hasEdilab() {
		String value = AppPreference.getInstance(context).getString("edilab_integration");
		return value != null ? value.equalsIgnoreCase("1") : false;
	}
	
}
