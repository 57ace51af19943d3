/*
 * Builds a horizontal row in code: an icon-font label sized to its content, then a title label
 * that takes the rest of the width after an 8 dp gap. Initial values from args pass through the
 * same two methods the receptors call, so configured and runtime values follow the same rules.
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
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.utils.StringUtils;

/**
 * An icon glyph ("iconLabel", args.icon, a key of the icon font) followed by a text
 * ("titleLabel", args.text, localized). r_icon_text and r_title_text replace them.
 */
@Receptors({
        @Receptor({"r_icon_text", "onIconText"}),
        @Receptor({"r_title_text", "onTitleText"})
})
public class MIAIconTextComponent extends MIABaseComponent {

    // The receptor methods write to these views, so they need onCreateView to have run first.
    private TextView icon;
    private TextView title;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setTag("#");

        icon = new TextView(getContext());
        icon.setTag("iconLabel");
        StringUtils.gliphyView(icon);
        root.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        title = new TextView(getContext());
        title.setTag("titleLabel");
        // Width 0 with weight 1 lets the title fill whatever the icon leaves, so long text wraps
        // instead of pushing the icon away.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Converts 8 dp to pixels and truncates: density 2.0 gives 16 px, 1.5 gives 12, 2.625
        // gives 21.
        titleParams.leftMargin = (int) (8 * getResources().getDisplayMetrics().density);
        root.addView(title, titleParams);

        // Without args both labels keep empty text and the icon stays visible.
        if (getComponent().optJSONObject("args") != null) {
            // optString gives "" for a missing key, which hides the icon and clears the title.
            onIconText(getComponent().optJSONObject("args").optString("icon"));
            onTitleText(getComponent().optJSONObject("args").optString("text"));
        }

        styleComponent(root);
        return root;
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
        return null;
    }

    // An empty icon hides the glyph, so the text starts at the left edge.
    private void onIconText(Object value) {
        // Any non-null value is used as its string form, so a number key works the same as text.
        String key = value != null ? value.toString() : "";
        icon.setText(key.length() > 0 ? StringUtils.gliphy(key) : "");
        icon.setVisibility(key.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void onTitleText(Object value) {
        // Null clears the title; any other value is converted to a string before it is localized.
        title.setText(value != null ? StringUtils.localizeRaw(getContext(), value.toString()) : "");
    }
}
