package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

/**
 * A button that is only a text (args.title, localized). A tap sends the last r_data value on
 * s_touched_up, like MIAButtonComponent; r_title_text replaces the text. As the confirm button
 * does, it takes a click handler from "onClickInterfaceGiven" and is dimmed by
 * "onCheckboxSelected" "false".
 */
@Receptors({
        @Receptor({"r_data", "onData"}),
        @Receptor({"r_title_text", "onTitleText"})
})
@Signals({
        @Signal({"s_touched_up", "onTouchedUp"})
})
public class MIATextButtonComponent extends MIABaseComponent {

    private TextView button;
    private Object data = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        button = new TextView(getContext());
        button.setTag("titleLabel");
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        onTitleText(getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").optString("title") : "");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireSignal("onTouchedUp", data);
            }
        });
        styleComponent(button);
        return button;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        if (!(message instanceof MessageModel) || button == null)
            return null;
        MessageModel model = (MessageModel) message;
        if (model.getTrigger_event().equalsIgnoreCase("onClickInterfaceGiven") && model.getExtra_info() instanceof View.OnClickListener) {
            button.setOnClickListener((View.OnClickListener) model.getExtra_info());
        } else if (model.getTrigger_event().equalsIgnoreCase("onCheckboxSelected") && model.getExtra_info() instanceof String) {
            final boolean enabled = ((String) model.getExtra_info()).equalsIgnoreCase("true");
            button.post(new Runnable() {
                @Override
                public void run() {
                    button.setAlpha(enabled ? 1.0f : 0.5f);
                }
            });
        }
        return null;
    }

    private void onData(Object value) {
        data = value;
    }

    private void onTitleText(Object value) {
        button.setText(value != null ? StringUtils.localizeRaw(getContext(), value.toString()) : "");
    }
}
