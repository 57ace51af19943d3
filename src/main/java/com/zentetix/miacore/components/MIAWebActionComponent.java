/*
 * Resolves the payload sent to the "perform" receptor into an action object and runs it through
 * MIAActionsManager, turning the result into the "completed" or "failed" signal. getAction decides
 * which action to run, and it accepts three forms of payload. A JSON object that has "class" is
 * used as it is. A non-empty string becomes the class of a new action. Anything else falls back to
 * args.action in the component's configuration. Messages are not handled at all; the receptor is
 * the only entry point.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.actions.BaseAction;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an action ({"class": ..., "args": {...}}), as the web views do for the actions their
 * pages ask for ("web_action_component"). "perform" runs the action it receives, or args.action;
 * a string received is the class of an action taking args.action_args. The outcome leaves on
 * "completed" or "failed".
 */
@Receptors({
        // The receptor name "perform" is paired with onPerform, which nothing else in this class
        // calls.
        @Receptor({"perform", "onPerform"})
})
@Signals({
        @Signal({"completed", "onCompleted"}),
        @Signal({"failed", "onFailed"})
})
public class MIAWebActionComponent extends MIABaseComponent {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        return null;
    }

    JSONObject getAction(Object payload) {
        // Falling back to an empty object lets the lookups below yield null instead of failing
        // when the component has no args.
        JSONObject args = getComponent() != null && getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args") : new JSONObject();
        // A JSON object without "class" is not used as it stands: it falls through to args.action,
        // as do an empty string and any other payload type.
        if (payload instanceof JSONObject && ((JSONObject) payload).has("class"))
            return (JSONObject) payload;
        if (payload instanceof String && ((String) payload).length() > 0) {
            try {
                // For example, the payload "show_controller" with no action_args gives
                // {"class":"show_controller","args":{}}.
                return new JSONObject().put("class", payload).put("args", args.optJSONObject("action_args") != null ? args.optJSONObject("action_args") : new JSONObject());
            } catch (JSONException e) {
                return null;
            }
        }
        return args.optJSONObject("action");
    }

    private void onPerform(Object payload) {
        JSONObject action = getAction(payload);
        // Failing here means "failed" carries null rather than the "unknown action" text that
        // executeAction would report.
        if (action == null) {
            fireSignal("onFailed", null);
            return;
        }
        // executeAction also reports unknown classes and exceptions thrown by execute through
        // onActionFail, so "failed" can carry "unknown action" or an exception's text.
        MIAActionsManager.executeAction(getActivity(), action, new BaseAction.OnActionListener() {
            @Override
            public void onActionComplete(String result) {
                fireSignal("onCompleted", result);
            }

            @Override
            public void onActionFail(String result) {
                fireSignal("onFailed", result);
            }
        }, getDispatcher());
    }
}
