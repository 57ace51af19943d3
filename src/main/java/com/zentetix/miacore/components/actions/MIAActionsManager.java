/*
 * Turns an action's "class" into one of four action types and runs it. Every failure goes to the
 * listener's onActionFail, which may be null. A null action, an unknown class and an exception
 * thrown by execute are all reported this way. Nothing is thrown to the caller.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;

import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Runs the action a JSON object describes. Its "class" names the action, in any case, with or
 * without separators, a "mia" prefix or an "Action" suffix: "show_controller" and
 * "ShowControllerAction" both name ShowControllerAction.
 */
public class MIAActionsManager {

	public static void executeAction(Activity activity, JSONObject action, BaseAction.OnActionListener onActionListener, DispatcherListener dispatcherListener) {
		// A null action skips createAction, which reads action.optString and would fail on null.
		BaseAction baseAction = action != null ? createAction(activity, action, onActionListener, dispatcherListener) : null;
		if (baseAction == null) {
			Logger.onChannel(Channel.DEBUG, "# no action for " + action);
			if (onActionListener != null)
				onActionListener.onActionFail("unknown action");
			return;
		}

		// Only exceptions thrown while execute runs are caught here; results reported later go
		// straight to the listener.
		try {
			baseAction.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (onActionListener != null)
				onActionListener.onActionFail(ex.toString());
		}
	}

	private static BaseAction createAction(Activity activity, JSONObject action, BaseAction.OnActionListener onActionListener, DispatcherListener dispatcherListener) {
		// For example, "MIA_Form-Send" becomes "mia_form-send", then "miaformsend" once separators
		// are stripped, then "formsend" after the prefix is cut. A missing class gives "", which
		// matches no case.
		String name = action.optString("class").toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
		if (name.startsWith("mia"))
			name = name.substring("mia".length());
		// The prefix is cut before the suffix, and each only once. For example, "ServerCallAction"
		// gives "servercallaction" and then "servercall", while a bare "Action" leaves "" and no
		// action.
		if (name.endsWith("action"))
			name = name.substring(0, name.length() - "action".length());

		switch (name) {
			case "showcontroller":
				return new ShowControllerAction(action, activity, onActionListener, dispatcherListener);
			case "formshowcontroller":
				return new FormShowControllerAction(action, activity, onActionListener, dispatcherListener);
			case "formsend":
				return new FormSendAction(action, activity, onActionListener, dispatcherListener);
			case "servercall":
				return new ServerCallAction(action, activity, onActionListener, dispatcherListener);
			// Any other name gives null, which executeAction reports as "unknown action".
			default:
				return null;
		}
	}
}
