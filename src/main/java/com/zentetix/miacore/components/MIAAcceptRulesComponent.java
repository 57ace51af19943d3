/*
 * Builds a row of a check box and a localized label from the component's args, then reports the
 * box state through notifyState. That state goes out when the user toggles the box, and once more
 * from onComponentsReady, so the confirm button gets a first value after the other components
 * exist. onCreateView must run before onComponentsReady for checkBox and the two ids to be set.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

/**
 * The rules to accept before going on ("disclaimer"): a check box and a text (args.text,
 * localized). Tapping the text opens the rules page args.ctrl_instance_id, as a form toggle
 * does. Each change tells the confirm button (args.confirm_button_id) with "onCheckboxSelected"
 * "true" / "false", so it is enabled only while the rules are accepted, and fires s_accepted or
 * s_declined.
 */
@Signals({
        @Signal({"s_accepted", "onAccepted"}),
        @Signal({"s_declined", "onDeclined"})
})
public class MIAAcceptRulesComponent extends MIABaseComponent {

    private CheckBox checkBox;
    // Empty means no target: notifyState then sends no message.
    private String confirmButtonId = "";
    // Empty means tapping the label does nothing.
    private String rulesInstanceId = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        String text = "";
        // Without args the text stays empty and both ids stay empty, so the component only fires
        // its signals.
        if (getComponent().optJSONObject("args") != null) {
            text = getComponent().optJSONObject("args").optString("text");
            confirmButtonId = getComponent().optJSONObject("args").optString("confirm_button_id");
            rulesInstanceId = getComponent().optJSONObject("args").optString("ctrl_instance_id");
        }

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);

        checkBox = new CheckBox(getContext());
        checkBox.setTag("toggle");
        root.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(getContext());
        label.setTag("label");
        label.setText(StringUtils.localizeRaw(getContext(), text));
        // A width of 0 with weight 1 gives the label all the row's width left beside the check
        // box, so long text wraps instead of pushing the box out.
        root.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyState(isChecked);
            }
        });
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rulesInstanceId.length() == 0)
                    return;
                // A null intent means the instance id is unknown; the tap is then ignored.
                Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), rulesInstanceId);
                if (intent == null)
                    return;
                Utils.copyBundleValue("isChild", true, intent);
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
            }
        });

        styleComponent(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        // This sends the first state. On a new screen the box is unchecked, so the confirm button
        // gets "false" and s_declined fires. The null check covers a call made before onCreateView
        // has built the box.
        notifyState(checkBox != null && checkBox.isChecked());
    }

    private void notifyState(boolean accepted) {
        if (confirmButtonId.length() > 0)
            getDispatcher().dispatchMessage(confirmButtonId, new MessageModel(null, Boolean.toString(accepted), "onCheckboxSelected"));
        fireSignal(accepted ? "onAccepted" : "onDeclined", accepted);
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        // Nothing is handled here; state only flows out through notifyState.
        return null;
    }
}
