package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.NavigationFactory;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Use this action in order to
 * show Activities in context.
 *
 */
public class FormShowControllerAction extends BaseAction {
    /**
     * Create a Action instance.
     *
     * @param action   the action, with all arguments
     * @param activity the calling Activity, controller
     * @param callback an OnActionListener instance
     */
    public FormShowControllerAction(JSONObject action, Activity activity, OnActionListener callback, DispatcherListener dispatcherListener) {
        super(action, activity, callback, dispatcherListener);
    }

    @Override
    public void execute() {
        // args may be absent, in which case there are no controller_args either.
        JSONObject args = this.action.optJSONObject("args");
        JSONObject controllerArgs = args != null ? args.optJSONObject("controller_args") : null;

        // Used when args has no instance_id.
        String instance = "0";
        if(args!=null && args.has("instance_id")) instance = args.optString("instance_id");

        /* build the intent for the component instance */
        Intent controllerIntent = NavigationFactory.getInstance().getIntentByInstance(this.activity, instance);

        // set initial values
        if (controllerIntent != null && controllerArgs != null && controllerArgs.length() > 0) {
            Iterator<String> j = controllerArgs.keys();
            while (j.hasNext()) {
                // Only String, Integer, Float and Double are converted. Any other type, such as
                // Boolean, Long or a nested object, is passed as an empty string. Every extra is
                // sent as a String.
                Object oValue = "";
                String key = j.next();
                Object o = controllerArgs.opt(key);

                if (o instanceof String) {
                    oValue = (String) o;
                }
                if (o instanceof Integer) {
                    oValue = String.valueOf((Integer) o);
                }
                if (o instanceof Float) {
                    oValue = String.valueOf((Float) o);
                }
                if (o instanceof Double) {
                    oValue = String.valueOf((Double) o);
                }
                controllerIntent.putExtra(key, oValue.toString());
            }
        }

        /* show the real controller */
        if (controllerIntent != null) {
            // These are set after controller_args, so they take the place of any argument with the
            // same key.
            controllerIntent.putExtra("isChild", true);
            // This is null when the calling activity's intent has no such extra.
            controllerIntent.putExtra("formFieldDetailName", activity.getIntent().getStringExtra("formFieldDetailName"));
            controllerIntent.putExtra("visible", "YES");
            controllerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(activity, controllerIntent);
        }
    }
}
