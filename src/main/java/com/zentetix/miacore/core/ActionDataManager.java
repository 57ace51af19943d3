package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs an action read from a tag or a message ({"class": ..., "args": ..., "action_id": ...}) under
 * the policies it carries: the app rule (APP_POLICY_NAME {app_rule {app_id}}) and the repeat rule
 * (SCHEDULE_NAME {repeat_rule {type: s|m|h|d, value}}: the action may run again only once that
 * much time has passed since its last run).
 */
public final class ActionDataManager {

	private ActionDataManager() {
	}

	@SuppressWarnings("unchecked")
	public static void executeAction(Activity activity, HashMap<String, Object> action) {
		if (activity == null || action == null) {
			return;
		}
		// Through JSON, so that nested maps come back as the LinkedTreeMaps the policies read.
		Gson gson = new Gson();
		HashMap<String, Object> normalized = gson.fromJson(gson.toJson(action), HashMap.class);

		ArrayList<ActionExecutionPolicy> policies = new ArrayList<ActionExecutionPolicy>();
		Object appPolicy = normalized.get(ActionExecutionPolicy.APP_POLICY_NAME);
		if (appPolicy instanceof LinkedTreeMap) {
			policies.add(new AppActionExecutionPolicy(activity, (LinkedTreeMap<String, Object>) appPolicy));
		}
		Object schedule = normalized.get(ActionExecutionPolicy.SCHEDULE_NAME);
		if (schedule instanceof LinkedTreeMap) {
			Object repeatRule = ((LinkedTreeMap<String, Object>) schedule).get("repeat_rule");
			if (repeatRule instanceof LinkedTreeMap) {
				policies.add(new RepeatPolicy(activity, (String) normalized.get("action_id"), (LinkedTreeMap<String, Object>) repeatRule));
			}
		}
		ActionsScheduler.scheduleActions(activity, policies, normalized);
	}

	/**
	 * Allows the action when the time since its last run (in seconds, as ActionsScheduler stores
	 * it) is at least the rule's interval.
	 */
	private static class RepeatPolicy extends ActionExecutionPolicy {

		private final String actionId;
		private final long intervalSeconds;

		RepeatPolicy(Context context, String actionId, LinkedTreeMap<String, Object> rule) {
			super(context);
			this.actionId = actionId;
			long value = 0;
			try {
				value = (long) Double.parseDouble(String.valueOf(rule.get("value")));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			String type = String.valueOf(rule.get("type"));
			long unit = 1;
			if (type.equalsIgnoreCase("m")) unit = 60;
			else if (type.equalsIgnoreCase("h")) unit = 60 * 60;
			else if (type.equalsIgnoreCase("d")) unit = 24 * 60 * 60;
			this.intervalSeconds = value * unit;
		}

		@Override
		public boolean canExecute() {
			if (intervalSeconds <= 0 || actionId == null) {
				return true;
			}
			SettingsManager.createInstance(context);
			long last = 0;
			try {
				last = Long.parseLong(SettingsManager.getInstance().getActionLastExecute(actionId));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return System.currentTimeMillis() / 1000 - last >= intervalSeconds;
		}
	}
}
