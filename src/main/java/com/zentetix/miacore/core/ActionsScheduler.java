/*
 * Runs action maps through UIDataManager after checking execution policies, and records when each
 * successful action ran. Every entry point ends in one of the two private execute overloads. One
 * overload gates an action on a single policy, and the other gates it on a whole list of policies.
 * After a successful dispatch, the time in seconds is written to the shared SettingsManager
 * singleton under the action's "action_id". SettingsManager.createInstance must therefore have run
 * before any action is scheduled.
 */
package com.zentetix.miacore.core;

import android.app.Activity;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ActionsScheduler {
	
	public static void scheduleAction(Activity instance, ActionExecutionPolicy policy, HashMap<String, Object> action) {
		execute(instance, policy, action);
	}
	
	/**
	 * Policies and actions are paired by index, so policy i gates action i. An empty action list
	 * does nothing, and extra policies are ignored. If policyList is shorter than actions, get(i)
	 * throws IndexOutOfBoundsException partway through, after the earlier actions have already
	 * run.
	 */
	public static void scheduleActions(Activity instance, ArrayList<ActionExecutionPolicy> policyList, ArrayList<HashMap<String, Object>> actions) {
		for (int i = 0; i < actions.size(); i++) {
			HashMap<String, Object> curElem = actions.get(i);
			execute(instance, policyList.get(i), curElem);
		}
	}
	
	/**
	 * Unlike the overload above, this one gates a single action on the combined answer of every
	 * policy in the list.
	 */
	public static void scheduleActions(Activity instance, ArrayList<ActionExecutionPolicy> policyList, HashMap<String, Object> action) {
		execute(instance, policyList, action);
	}
	
	private static void execute(Activity instance, ActionExecutionPolicy policy, HashMap<String, Object> data) {
		// The policy is asked before the dispatch, so a refusal means UIDataManager is never
		// created or called.
		boolean canExecute = policy.canExecute();
		Logger.onChannel(Channel.DEBUG, "actiondispatch : "+data);
		// The && short-circuits, so a refused action is never dispatched. A dispatch that returns
		// false leaves the last-execute time unchanged.
		if (canExecute && new UIDataManager(instance).dispatchAction(data)) {
			Date curDate = new Date();
			// The last-execute time is stored in seconds, and only after a successful
			// dispatch.
			SettingsManager.getInstance().setActionLastExecute((String)data.get("action_id"), curDate.getTime()/1000);
			String type = (String)data.get("type");
			if (type != null && type.length() > 0) {
				if (type.compareToIgnoreCase("observable") == 0) {
					@SuppressWarnings("unused")
					LinkedTreeMap<String, Object> controllerArgs = (LinkedTreeMap<String, Object>)data.get("controller_args");
					@SuppressWarnings("unused")
					String proximityUUID = (String)data.get("proximityUUID");
					@SuppressWarnings("unused")
					String proximity = (String)data.get("proximity");
					@SuppressWarnings("unused")
					String major, minor;
					if (data.get("major") instanceof Double) {
						major = String.valueOf((Double)data.get("major"));
					}
					else {
						major = (String)data.get("major");
					}
					if (data.get("minor") instanceof Double) {
						minor = String.valueOf((Double)data.get("minor"));
					}
					else {
						minor = (String)data.get("minor");
					}
				}
				else {
					@SuppressWarnings("unused")
					String major, minor;
					if (data.get("major") instanceof Double) {
						major = String.valueOf((Double)data.get("major"));
					}
					else {
						major = (String)data.get("major");
					}
					if (data.get("minor") instanceof Double) {
						minor = String.valueOf((Double)data.get("minor"));
					}
					else {
						minor = (String)data.get("minor");
					}
					@SuppressWarnings("unused")
					String proximityUUID = (String)data.get("proximityUUID");
					@SuppressWarnings("unused")
					String regionIdentifier = (String)data.get("regionIdentifier");
					
				}
			}
		}
	}

	/**
	 * Every policy's canExecute runs, even after one has refused, because current is computed
	 * before it is combined. An empty list leaves operation true, so the action is dispatched
	 * unconditionally.
	 */
	private static void execute(Activity instance, ArrayList<ActionExecutionPolicy> policyList, HashMap<String, Object> action) {
		boolean operation = true;
		for (ActionExecutionPolicy policy : policyList) {
			boolean current = policy.canExecute();
			operation = operation && current;
		}
		if (operation && new UIDataManager(instance).dispatchAction(action)) {
			// Integer division truncates to whole seconds. For example, 12999 ms is stored as 12,
			// which matches the seconds stored by the single-policy overload.
			Long curDate = System.currentTimeMillis()/1000;
			SettingsManager.getInstance().setActionLastExecute((String)action.get("action_id"), curDate);
		}
	}
}
