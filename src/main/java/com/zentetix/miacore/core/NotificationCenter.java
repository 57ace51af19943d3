/*
 * Keeps actions in the private SharedPreferences file act_ls, each saved as a Gson JSON string
 * under its args.action_id. addAction writes or replaces an entry, removeAction deletes one by id,
 * and getAllActions parses every stored string back into a map.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationCenter {
	
	private static String ACTIONS_LIST = "act_ls";
	private SharedPreferences pref;
	private Gson gsonParser;
	private static NotificationCenter instance = null;
	
    private NotificationCenter(Context ctx) {
    	this.pref = ctx.getSharedPreferences(ACTIONS_LIST, Context.MODE_PRIVATE);
    	this.gsonParser = new Gson();
    }
    
    /**
     * args must be a LinkedTreeMap, the type Gson gives nested objects, as in maps read back by
     * getAllActions. If args is null or another type, an exception is thrown and the action is
     * dropped silently. A repeated id replaces the earlier entry.
     */
    @SuppressWarnings("unchecked")
	public void addAction(HashMap<String, Object> action) {
    	String actId;
    	try {
			LinkedTreeMap<String, String> args = (LinkedTreeMap<String, String>) action.get("args");
			actId = args.get("action_id");
		} catch (Exception e) {
			// no action id
			return;
		}
		String payT = gsonParser.toJson(action);
		pref.edit().putString(actId, payT).commit();
    }
    
    public void removeAction(String messageId) {
    	pref.edit().remove(messageId).commit();
    }
    
    /**
     * The result follows the iteration order of the preferences map, not the order in which
     * actions were added.
     */
    @SuppressWarnings("unchecked")
	public ArrayList<HashMap<String, Object>> getAllActions() {
    	ArrayList<HashMap<String, Object>> messages = new ArrayList<HashMap<String, Object>>();
    	// actions are stored as JSON strings
    	Map<String, ?> myHashMap = pref.getAll();
		for (Map.Entry<String, ?> entry : myHashMap.entrySet()) {
			messages.add(gsonParser.fromJson((String) entry.getValue(), HashMap.class));
		}
    	return messages;
    }
    
	/**
	 * Returns the stored instance when one is set; otherwise it builds a new one over the same
	 * act_ls file.
	 */
	public static NotificationCenter getInstance(Context ctx) {
		return (instance == null) ? new NotificationCenter(ctx) : instance;
	}
}
