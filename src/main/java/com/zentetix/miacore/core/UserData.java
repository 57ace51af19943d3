/*
 * Keeps user profile values as strings in one private SharedPreferences file, reached through a
 * single lazily created instance. getInstance stores the application context, writes go through
 * apply, reads return an empty string for a missing key, and deleteUserData clears the whole file.
 * The KEY_ constants name the stored entries.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class UserData {

    public static UserData instance;

    private static String USER_DATA = "usr_dta";

    public static String REG_WITH_FB = "registered_with_facebook";

    public static String KEY_FB_TOKEN = "fb_token";

    public static String KEY_PHONE = "phone";

    public static String KEY_MOBILE = "mobile";

    public static String KEY_USER_FIRST_NAME = "name";

    public static String KEY_SEX = "sex";

    public static String KEY_GENDER = "gender";

    public static String KEY_BDATE = "bdate";

    public static String KEY_CCODE = "ccode";

    public static String KEY_PROFILE = "profile";

    public static String KEY_USER_SURNAME = "surname";

    public static String KEY_USER_COMPLETE_NAME = "complete_name";

    public static String KEY_USERNAME = "username";

    public static String KEY_UNIQUEID = "uniqid";

    public static String KEY_TOKEN = "token";

    public static String KEY_EMAIL = "email";

    public static String KEY_IMAGE_URL = "image_url";

    public static String KEY_USER_NICK_NAME = "nickname";

    public static String KEY_CITY = "city";

    private SharedPreferences pref = null;

    private Context context = null;

    private UserData(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
    }

    /**
     * Removing the key and putting it in the same editor leaves only the new value. apply updates
     * the in-memory values at once and writes to disk in the background.
     */
    public void save(String key, String value) {
        SharedPreferences.Editor editor = pref.edit();

        if (pref.contains(key)) {
            editor.remove(key);
        }

        editor.putString(key, value);

        if (key.equalsIgnoreCase("image_url")) {
            Logger.onChannel(Channel.DEBUG, "# SETTING USER IMAGE WITH VALUE : " + value);
        }

        editor.apply();
    }

    /**
     * Writes every entry with one editor and one apply, and does nothing for a null or empty map.
     * An external_sw_id value is also stored under membership_id.
     */
    public void saveUserData(HashMap<String, String> data) {
        if (data == null || data.size() == 0) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        for (Map.Entry<String, String> entry : data.entrySet()) {

            if (pref.contains(entry.getKey())) {
                editor.remove(entry.getKey());
            }
            editor.putString(entry.getKey(), entry.getValue());

            if (entry.getKey().equalsIgnoreCase("external_sw_id")) {
                editor.putString("membership_id", entry.getValue());
            }

            if (entry.getKey().equalsIgnoreCase("image_url")) {
                Logger.onChannel(Channel.DEBUG, "# SETTING USER IMAGE WITH VALUE : " + entry.getValue());
            }

        }
        editor.apply();
    }

    public HashMap<String, String> getAllUserData() {
        return (HashMap<String, String>) pref.getAll();
    }

    /**
     * A missing key returns an empty string; null comes back only when pref was never set.
     */
    public String getUserData(String key) {
        if (pref == null) {
            return null;
        }
        return pref.getString(key, "");
    }

    public void deleteUserData() {
        Logger.onChannel(Channel.DEBUG, "# DELETING ALL USER DATA");
        pref.edit().clear().apply();
    }

    /**
     * Only the first call creates the instance, from the application context, and later calls
     * return that instance whatever context they pass.
     */
    public static UserData getInstance(Context context) {
        if (instance == null) {
            instance = new UserData(context.getApplicationContext());
        }
        return instance;
    }
}
