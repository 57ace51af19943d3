/*
 * Builds a centered vertical layout in code, holding an icon-font label and a message label, and
 * hides it right after reporting ready. After that, visibility follows the events the data source
 * sends. A tap hides the view again and dispatches "dataRequested" with "false" to the targeted
 * uid. The root and labels carry the tags "#", "iconLabel" and "messageLabel" before
 * styleComponent is applied to the root.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.utils.StringUtils;

/**
 * Shows that the data source it targets could not load ("error_view"): hidden until the data
 * source reports "errorCodeReceived", hidden again when data arrives ("dataChanged"). It shows
 * args.icon (a key of the icon font) and args.message (localized); a tap asks the data source to
 * load again.
 */
public class MIAErrorViewComponent extends MIABaseComponent {

    /**
     * Created in onCreateView, which is also the only place their text is set from args.
     */
    private TextView icon;
    private TextView message;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setTag("#");

        icon = new TextView(getContext());
        icon.setTag("iconLabel");
        icon.setGravity(Gravity.CENTER);
        StringUtils.gliphyView(icon);
        root.addView(icon);

        message = new TextView(getContext());
        message.setTag("messageLabel");
        message.setGravity(Gravity.CENTER);
        root.addView(message);

        // Without args both labels stay empty; an empty icon key sets empty text instead of
        // calling gliphy.
        if (getComponent().optJSONObject("args") != null) {
            String iconKey = getComponent().optJSONObject("args").optString("icon");
            icon.setText(iconKey.length() > 0 ? StringUtils.gliphy(iconKey) : "");
            message.setText(StringUtils.localizeRaw(getContext(), getComponent().optJSONObject("args").optString("message")));
        }

        // The view hides itself before asking for a reload, so it reappears only if another
        // "errorCodeReceived" arrives.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeVisibilityOfRoot(View.GONE);
                getDispatcher().dispatchMessage(onTargetUidRequested(), new MessageModel(null, Boolean.toString(false), "dataRequested"));
            }
        });
        styleComponent(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden right after reporting ready, so the view is gone from the start until the first
        // error event.
        componentIsReady();
        changeVisibilityOfRoot(View.GONE);
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object data) {
        // Anything but a MessageModel is ignored, and events other than the two below leave
        // visibility as it is; the answer is always null.
        if (!(data instanceof MessageModel))
            return null;
        String event = ((MessageModel) data).getTrigger_event();
        if (event.equalsIgnoreCase("errorCodeReceived"))
            changeVisibilityOfRoot(View.VISIBLE);
        else if (event.equalsIgnoreCase("dataChanged"))
            changeVisibilityOfRoot(View.GONE);
        return null;
    }
}
