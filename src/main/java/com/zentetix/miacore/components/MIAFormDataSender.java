/*
 * Wires a form to a navigation-bar button and shows no UI of its own. onCreate reads the form and
 * navigation ids from the component's args. onComponentsReady then gives the navigation bar a
 * click listener and gives the form an update listener. The form reports its validity through the
 * update listener into two flags. Each click reads those flags to choose which message goes back
 * to the form: a required-fields dialog, a general dialog, or a request for the form data.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

import java.util.HashMap;

public class MIAFormDataSender extends MIABaseComponent {

    /**
     * Both flags start false and only the update listener changes them, so a click before the
     * form's first report takes the required-fields branch.
     */
    private boolean areRequiredFieldsValid = false;
    private boolean areAllFieldsValid = false;
    private String form_uid = "";
    private String serialization_policy = "";
    private String navigation_bar_id = "";
    private String navigation_bar_button_id = "";
    private String api_destination_route = "";
    private String dismiss_segue_uid = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When args is absent, optJSONObject returns null and the NullPointerException that
        // follows lands in the catch; a missing key gives optString's empty string. Every field
        // below is read the same way.
        try {
            form_uid = getComponent().optJSONObject("args").optString("form_uid");
        } catch (Exception e) {
            form_uid = "";
        }

        try {
            serialization_policy = getComponent().optJSONObject("args").optString("serialization_policy");
        } catch (Exception e) {
            serialization_policy = "";
        }

        try {
            navigation_bar_id = getComponent().optJSONObject("args").optString("navigation_bar_id");
        } catch (Exception e) {
            navigation_bar_id = "";
        }

        try {
            navigation_bar_button_id = getComponent().optJSONObject("args").optString("navigation_bar_button_id");
        } catch (Exception e) {
            navigation_bar_button_id = "";
        }

        try {
            api_destination_route = getComponent().optJSONObject("args").optString("api_destination_route");
        } catch (Exception e) {
            api_destination_route = "";
        }

        try {
            dismiss_segue_uid = getComponent().optJSONObject("args").optString("dismiss_segue_uid");
        } catch (Exception e) {
            dismiss_segue_uid = "";
        }

        // Keeps this fragment across configuration changes, so the ids read above and the two
        // validity flags are not lost.
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String send_uid, String trigger_event, Object message) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();

        // The listener travels inside the message sent to navigation_bar_id, tagged with
        // navigation_bar_button_id and the event onClickInterfaceGiven.
        MessageModel mModel = new MessageModel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run from most specific to least: required fields first, then all fields.
                // Only when both pass is the form asked for its data, with the default extra info.
                if (!areRequiredFieldsValid) {
                    MessageModel mmModel = new MessageModel();
                    mmModel.setTrigger_event("showDialog");
                    mmModel.setExtra_info("forRequiredFields");
                    getDispatcher().dispatchMessage(form_uid, mmModel);
                } else if (!areAllFieldsValid) {
                    MessageModel mmModel = new MessageModel();
                    mmModel.setTrigger_event("showDialog");
                    getDispatcher().dispatchMessage(form_uid, mmModel);
                } else {
                    MessageModel mmModel = new MessageModel();
                    mmModel.setTrigger_event("getFormData");
                    mmModel.setExtra_info("default");
                    getDispatcher().dispatchMessage(form_uid, mmModel);
                }
            }
        }, navigation_bar_button_id, "onClickInterfaceGiven");

        getDispatcher().dispatchMessage(navigation_bar_id, mModel);

        MessageModel uModel = new MessageModel();
        uModel.setTrigger_event("onUpdateListenerGiven");
        uModel.setExtra_info(new MIADataSenderTmpl1.UpdateListener() {
            @Override
            public void onUpdated(HashMap<String, Boolean> results) {
                // Results missing either key are ignored as a whole, so the two flags are always
                // updated together.
                if (results == null) return;
                if (!results.containsKey("areRequiredFieldsValid")) return;
                if (!results.containsKey("areAllFieldsValid")) return;

                areRequiredFieldsValid = results.get("areRequiredFieldsValid");
                areAllFieldsValid = results.get("areAllFieldsValid");
            }
        });

        getDispatcher().dispatchMessage(form_uid, uModel);
    }
}
