/*
 * Execution policy that permits an action only when the action's "app_rule" map carries an
 * "app_id" equal, ignoring case, to the app's own R.string.user_id resource.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;

public class AppActionExecutionPolicy extends ActionExecutionPolicy {
	
	private String user_id = "";

	public AppActionExecutionPolicy(Context context, LinkedTreeMap<String, Object> action_details) {
		super(context);
		try {
			// If "app_rule" is absent, the chained get throws, the catch leaves user_id as its
			// initial value, and the check can then only pass against that value. A missing
			// "app_id" sets user_id to null.
			user_id = (action_details!=null) ? (String)((LinkedTreeMap<String, Object>)action_details.get("app_rule")).get("app_id") : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean canExecute() {
		// A null user_id, which comes from a missing "app_id", always refuses execution.
		if (this.user_id != null) {
			return this.user_id.compareToIgnoreCase(context.getResources().getString(R.string.user_id)) == 0;
		}
		else {
			return false;
		}
	}
	
	
	
}
