package com.zentetix.miacore.core;

import android.content.Context;

/**
 * A rule an action must pass before ActionsScheduler dispatches it. An action carries its rules
 * under SCHEDULE_NAME (when it may run again) and APP_POLICY_NAME (which app it is for).
 */
public abstract class ActionExecutionPolicy {

	public static final String SCHEDULE_NAME = "execution_controller";
	public static final String APP_POLICY_NAME = "app_policy";

	protected Context context;

	public ActionExecutionPolicy(Context context) {
		this.context = context;
	}

	public abstract boolean canExecute();
}
