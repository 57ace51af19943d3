/*
 * Wires a form and its confirm button together once all components are ready: the button gets a
 * click listener and the form gets an update listener, both through the dispatcher. The form's
 * reports are cached in two flags. The flags set the button's state through "onCheckboxSelected"
 * and gate the send path. Sending checks required fields first, then all fields. Only then does it
 * pull the data from the form with "getFormData" and fire it.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Joins a form (args.form_uid) and its confirm button (args.confirm_button_id). The form reports
 * its validity through an UpdateListener, which enables the button only while the required
 * fields are filled; a tap (or "send") shows the form's dialog for the first invalid field, or
 * takes the form data and sends it on "data" (to a request or authentication component).
 */
@Receptors({
        @Receptor({"send", "onSend"})
})
@Signals({
        @Signal({"data", "onData"})
})
public class MIADataSenderTmpl1 extends MIABaseComponent {

    /**
     * How a form reports its validity: "areRequiredFieldsValid" and "areAllFieldsValid".
     */
    public interface UpdateListener {
        void onUpdated(HashMap<String, Boolean> results);
    }

    // Both uids are read once in onCreate and stay empty when args is missing; dispatches then go
    // to an empty uid.
    private String formUid = "";
    private String confirmButtonId = "";
    // Both flags start false, so a send before the form's first report always ends at the
    // required-fields dialog.
    private boolean areRequiredFieldsValid = false;
    private boolean areAllFieldsValid = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // optJSONObject returns null when "args" is absent, so the chained optString throws
        // NullPointerException; the catch turns that into empty uids.
        try {
            formUid = getComponent().optJSONObject("args").optString("form_uid");
            confirmButtonId = getComponent().optJSONObject("args").optString("confirm_button_id");
        } catch (Exception e) {
            formUid = "";
            confirmButtonId = "";
        }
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

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();

        // The button's taps take the same path as the "send" receptor.
        getDispatcher().dispatchMessage(confirmButtonId, new MessageModel(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend(null);
            }
        }, "onClickInterfaceGiven"));

        getDispatcher().dispatchMessage(formUid, new MessageModel(null, new UpdateListener() {
            @Override
            public void onUpdated(HashMap<String, Boolean> results) {
                // A report missing either key is ignored whole and both previous flags are kept;
                // results.get would otherwise return null and unboxing it would throw.
                if (results == null || !results.containsKey("areRequiredFieldsValid") || !results.containsKey("areAllFieldsValid"))
                    return;
                areRequiredFieldsValid = results.get("areRequiredFieldsValid");
                areAllFieldsValid = results.get("areAllFieldsValid");
                // The button follows only the required-fields flag, sent as the string "true" or
                // "false", so optional fields that fail leave it unchanged.
                getDispatcher().dispatchMessage(confirmButtonId, new MessageModel(null, Boolean.toString(areRequiredFieldsValid), "onCheckboxSelected"));
            }
        }, "onUpdateListenerGiven"));
    }

    private void onSend(Object ignored) {
        // The order of checks matters: with {required true, all false} the first check passes and
        // the second sends "showDialog" with a null payload instead of "forRequiredFields".
        if (!areRequiredFieldsValid) {
            getDispatcher().dispatchMessage(formUid, new MessageModel(null, "forRequiredFields", "showDialog"));
            return;
        }
        if (!areAllFieldsValid) {
            getDispatcher().dispatchMessage(formUid, new MessageModel(null, null, "showDialog"));
            return;
        }
        // The form's answer is the dispatcher's return value; anything but a JSONObject, null
        // included, is dropped without a signal.
        Object data = getDispatcher().dispatchMessage(formUid, new MessageModel(null, "default", "getFormData"));
        if (data instanceof JSONObject)
            fireSignal("onData", data);
    }
}
