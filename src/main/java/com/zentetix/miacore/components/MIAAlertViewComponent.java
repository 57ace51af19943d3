/*
 * Shows a native alert dialog on request, configured from the component's JSON args and updatable
 * through receptors. onCreate reads the title, message, cancel label and other_actions array into
 * fields. The receptor methods overwrite those fields with localized strings, and alertShow reads
 * them only when it builds the dialog, so a change takes effect on the next show.
 * makeJunctionableAtRuntime registers one runtime signal per other_actions title, named so that
 * the button handlers in alertShow can fire it. The component has no view of its own.
 */
package com.zentetix.miacore.components;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each receptor pairs an incoming junction name with the private method below that handles it;
 * each method takes a single Object argument.
 */
@Receptors({
        @Receptor({"ui.alert.cancel_button_title", "cancelButtonTitle"}),
        @Receptor({"ui.alert_view.title", "alertTitle"}),
        @Receptor({"ui.alert_view.message", "alertMessage"}),
        @Receptor({"ui.alert_view.show", "alertShow"})
})
@Signals({
        // Fixed signals; onCanceled is fired by the cancel button, while per-action signals are
        // added at runtime.
        @Signal({"canceled", "onCanceled"}),
        @Signal({"dismiss_index", "onDismissIndex"})
})
public class MIAAlertViewComponent extends MIABaseComponent {

    // Dialog content kept between calls; because the instance is retained, these values survive a
    // configuration change.
    private String  style,title, message, cancel_button_title;
    private JSONArray other_actions;
    private ArrayList<String> buttons;

    @Override
    public void makeJunctionableAtRuntime(Object sender) {
        // The chained checks guard against a missing args object or array, since optJSONObject and
        // optJSONArray return null in those cases.
        if(getComponent() != null &&
                getComponent().optJSONObject("args") != null &&
                getComponent().optJSONObject("args").optJSONArray("other_actions") != null){
            JSONArray ja = getComponent().optJSONObject("args").optJSONArray("other_actions");
            for(int i = 0; i < ja.length(); i++){
                JSONObject j = ja.optJSONObject(i);
                // For an action titled Save this registers Save_pressed with method name
                // onSelected_Save, the same name the button handlers in alertShow pass to
                // fireSignal.
                runtimeSignals.add(new Signal.Runtime(j.opt("title") + "_pressed", "onSelected_" + j.opt("title")));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        style = "";
        title = "";
        message = "";
        other_actions = new JSONArray();

        // If args is absent, optJSONObject returns null and the chained call throws, so each field
        // falls back in its catch block: style to alert, the cancel title to the ok string, and
        // title and message stay empty.
        try {
            style = getComponent().optJSONObject("args").optString("style");
        } catch (Exception e) {
            style = "alert";
        }

        try {
            title = StringUtils.localize(getContext(), getComponent().optJSONObject("args").optString("title"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            message = StringUtils.localize(getContext(), getComponent().optJSONObject("args").optString("message"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            cancel_button_title = StringUtils.localize(getContext(), getComponent().optJSONObject("args").optString("cancel_button_title"));
        } catch (Exception e) {
            cancel_button_title = getContext().getResources().getString(R.string.ok);
        }

        try {
            other_actions = getComponent().optJSONObject("args").optJSONArray("other_actions");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // optJSONArray returns null for a missing key without throwing, which overwrites the empty
        // array set above, so the field is reset here to keep the later length checks working.
        if(other_actions == null) other_actions = new JSONArray();

        setRetainInstance(true);

        componentIsReady();

    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String sender_address, String res_name, Object content) {
        return null;
    }

    /*

    Junctionables


     */

    private void cancelButtonTitle(Object obj){
        // Non-String values, including null, are ignored and the previous value is kept; the title
        // and message receptors follow the same rule.
        if(obj != null && obj instanceof String) {
            try {
                cancel_button_title = StringUtils.localize(getContext(), obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void alertTitle(Object obj){
        if(obj != null && obj instanceof String) {
            try {
                title = StringUtils.localize(getContext(), obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void alertMessage(Object obj){
        if(obj != null && obj instanceof String) {
            try {
                message = StringUtils.localize(getContext(), obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void alertShow(Object obj){

        // Dialog building and showing run on the UI thread through runOnUiThread, whatever thread
        // alertShow is called on; the argument itself is not read.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebuilt on every show from the current other_actions; entries that are not
                // objects or have no title are skipped.
                buttons = new ArrayList<>();

                if(other_actions != null && other_actions.length() > 0 ){
                    for(int i = 0; i < other_actions.length(); i++){
                        JSONObject action = other_actions.optJSONObject(i);
                        if(action != null && action.optString("title", null) != null){
                            buttons.add(action.optString("title"));
                        }
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(title);
                builder.setMessage(message);
                // The negative button is always added and fires onCanceled with no payload.
                builder.setNegativeButton(cancel_button_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {

                                dialog.dismiss();

                                fireSignal("onCanceled", null); // todo: aggiungere signal
                            }
                        });

                // Only the first and last titles become buttons: with Yes and No, Yes is neutral
                // and No is positive; with a single title it is only the positive button.
                if(buttons.size() > 1) {
                    final String raw = buttons.get(0);
                    builder.setNeutralButton(StringUtils.localize(getContext(), raw), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {

                            dialog.dismiss();

                            // The signal name uses the raw title, not the localized label, so it
                            // matches the name registered in makeJunctionableAtRuntime.
                            String title_signal = "onSelected_" + raw;
                            // which is the DialogInterface button constant, BUTTON_NEUTRAL here
                            // and BUTTON_POSITIVE below, not an index into other_actions.
                            fireSignal(title_signal, which); // todo: spostare il -1?
                        }
                    });
                }

                if(buttons.size() > 0) {
                    final String raw = buttons.get(buttons.size() - 1);
                    builder.setPositiveButton(StringUtils.localize(getContext(), raw), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();

                            String title_signal = "onSelected_" + raw;
                            fireSignal(title_signal, which); // todo: spostare il -1?
                        }
                    });
                }

                builder.show();

            }
        });

    }
}
