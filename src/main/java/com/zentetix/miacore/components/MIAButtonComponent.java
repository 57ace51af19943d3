/*
 * Builds a tappable row inside a flat CardView with up to three single-line labels: a FontAwesome
 * glyph, a localized title and a trailing FontAwesome glyph. A click fires the onTouchedUp signal
 * with the last payload received on r_data. onCreateView reads the starting texts from the
 * component's "args" JSON and builds the view tree. onViewCreated then runs finalizeLayout, which
 * applies the NORMAL-state styles and picks a centered or left-aligned arrangement, before it
 * reports the component ready. Afterwards the receptor handlers update the fields and labels, and
 * setMIAUIKitState restyles the card and the title on each state change.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.style.Styler;
import com.zentetix.miacore.utils.CardViewUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs each receptor name with the name of a private handler below. The pairing is by string, so
 * renaming a handler method means changing its entry here too.
 */
@Receptors({
        @Receptor({"r_data", "onData"}),
        @Receptor({"r_title_text", "onTitleText"}),
        @Receptor({"r_disclosure_text", "onDisclosureText"}),
        @Receptor({"r_icon_text", "onIconText"})
})

@Signals({
        // The click listener fires this signal by its handler-side name onTouchedUp, not by
        // s_touched_up.
        @Signal({"s_touched_up", "onTouchedUp"})
})
public class MIAButtonComponent extends MIABaseComponent {

    // The texts start empty, so a missing "args" entry leaves a label blank. For the icon and
    // disclosure labels, an empty text also means the label is hidden in onCreateView.
    private String icon_text = "";
    private String title_text = "";
    private String disclosure_text = "";
    private CardView root;
    private TextView icon_text_view;
    private TextView title_text_view;
    private TextView disclosure_text_view;
    // Holds the last non-highlighted state applied. setMIAUIKitState keeps it so that a
    // HIGHLIGHTED style can be layered over it.
    private MIAUIKitViewState state = MIAUIKitViewState.NORMAL;
    // Payload stored by the r_data receptor and sent with every touch signal. It is null until
    // r_data arrives.
    private Object data = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Each arg is read in its own try so that an exception on one read does not skip the
        // others. If "args" is absent, optJSONObject returns null and the field keeps its empty
        // default.
        try {
            icon_text = getComponent().optJSONObject("args").optString("icon_text");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            title_text = getComponent().optJSONObject("args").optString("title_text");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            disclosure_text = getComponent().optJSONObject("args").optString("disclosure_text");
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // The "#" tag on the card matches the "#" rule key that finalizeLayout reads for gravity.
        root = new CardView(this.getContext());
        root.setTag("#");
        root.setCardElevation(0);
        root.setRadius(0);
        // The width copies the container's layout width, whether that is a constant such as
        // MATCH_PARENT or a fixed pixel size. The height wraps the labels.
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(container.getLayoutParams().width , FrameLayout.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(lparams);
        root.setClickable(true);
        root.setFocusable(true);


        // The ripple foreground is only set on API 23 (M) and up. Below that no ripple drawable is
        // assigned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            root.setForeground(this.getResources().getDrawable(R.drawable.default_ripple));

        // The click handler reads the data field at click time, so a later r_data value replaces
        // the payload of any following touch.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireSignal("onTouchedUp", data);
            }
        });


        // Horizontal row holding the icon, title and disclosure labels in that order.
        // finalizeLayout finds it again through the "inner" tag.
        LinearLayout inner_root = new LinearLayout(this.getContext());
        FrameLayout.LayoutParams lparams2 = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams2.gravity = Gravity.CENTER;
        inner_root.setTag("inner");
        inner_root.setLayoutParams(lparams2);
        // The minimum height is 40 dp converted to pixels. For example, a density of 2.0 gives 80
        // px, and the int cast drops any fraction (a density of 1.33 gives 53 px).
        inner_root.setMinimumHeight((int) (40 * this.getResources().getDisplayMetrics().density));
        inner_root.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(inner_root);


        // Icon label
        icon_text_view = new TextView(getContext());
        icon_text_view.setTag("icon");
        icon_text_view.setGravity(Gravity.CENTER);
        icon_text_view.setTextColor(Color.BLACK);
        icon_text_view.setTextSize(14);
        icon_text_view.setLines(1);
        // The icon and disclosure labels render their text with the FontAwesome typeface from
        // FontManager.
        icon_text_view.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        icon_text_view.setText(icon_text);
        icon_text_view.setPadding(
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)
        );
        inner_root.addView(icon_text_view);


        // Title label
        title_text_view = new TextView(getContext());
        title_text_view.setTag("title");
        title_text_view.setGravity(Gravity.CENTER);
        title_text_view.setTextColor(Color.BLACK);
        title_text_view.setTextSize(14);
        title_text_view.setLines(1);
        title_text_view.setTypeface(FontManager.getInstance(getContext()).getFont(""));
        // Only the initial title goes through StringUtils.localize. If localizing throws, the
        // exception is caught and the title stays empty.
        try {
            title_text_view.setText(StringUtils.localize(getContext(),title_text));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        title_text_view.setPadding(
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)
        );
        inner_root.addView(title_text_view);


        // Disclosure label
        disclosure_text_view = new TextView(getContext());
        disclosure_text_view.setTag("disclosure");
        disclosure_text_view.setGravity(Gravity.CENTER);
        disclosure_text_view.setTextColor(Color.BLACK);
        disclosure_text_view.setTextSize(14);
        disclosure_text_view.setLines(1);
        disclosure_text_view.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        disclosure_text_view.setText(disclosure_text);
        disclosure_text_view.setPadding(
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)
        );
        inner_root.addView(disclosure_text_view);


        // An empty icon or disclosure text hides that label with GONE, so it takes no room in the
        // row. The receptor handlers only set text and never change visibility.
        if(disclosure_text == null || disclosure_text.isEmpty())
            disclosure_text_view.setVisibility(TextView.GONE);

        if(icon_text == null || icon_text.isEmpty())
            icon_text_view.setVisibility(TextView.GONE);

        CardViewUtils.fixCardViewRadiusOnPreLollipop(root);

        return root;
    }

    // Runs after the view tree exists. It reads the style rules, applies the NORMAL-state styling,
    // then sets the layout params that decide how the three labels share the row.
    private void finalizeLayout() {

        JSONObject css = this.getRules();

        LinearLayout inner_root = (LinearLayout) root.findViewWithTag("inner");

        boolean isFixedPosition = false;

        // The centered layout is chosen only when the "#" rule has a gravity of "center", compared
        // case-insensitively. If "#" is missing, getJSONObject throws a JSONException, which is
        // caught and leaves the left-aligned default.
        try {
            isFixedPosition = (css.getJSONObject("#") != null &&
                    css.getJSONObject("#").optString("gravity") != null &&
                    css.getJSONObject("#").optString("gravity").equalsIgnoreCase("center"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The first styling pass passes the full rule object as data, so setMIAUIKitState styles
        // the card and the title.
        setMIAUIKitState(MIAUIKitViewState.NORMAL, css);


        // The wrap-content LayoutParams instance is shared by every label that uses it.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (isFixedPosition) {
            inner_root.setGravity(Gravity.CENTER);
            icon_text_view.setLayoutParams(lparams);
            disclosure_text_view.setLayoutParams(lparams);
            title_text_view.setLayoutParams(lparams);
        } else {
            // Row layout: the icon hugs the left edge, the disclosure hugs the right edge, and all
            // of them are vertically centered.
            inner_root.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            icon_text_view.setLayoutParams(lparams);
            icon_text_view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            disclosure_text_view.setLayoutParams(lparams);
            disclosure_text_view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // The title gets width 0 and weight 1, so it takes whatever space the icon and
            // disclosure leave, and it is cut with a trailing ellipsis when too long. For example,
            // a 300 px row with a 40 px icon and a 30 px disclosure leaves 230 px for the title.
            lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparams.weight = 1;
            title_text_view.setLayoutParams(lparams);
            title_text_view.setEllipsize(TextUtils.TruncateAt.END);
        }

    }

    // finalizeLayout needs root and the labels built by onCreateView. It runs before
    // componentIsReady so that the component reports ready with its layout already applied.
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        finalizeLayout();
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    // Ignores direct messages and always returns null.
    @Override
    public Object onMessageReceived(String sender, String trigger_signal, Object data) {
        return null;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    // After the base-class call, anything other than a JSONObject of rules is ignored. A
    // HIGHLIGHTED state is never stored, so this.state keeps the underlying state. When
    // highlighting, that stored state is passed as the fallback; otherwise NORMAL is passed. For
    // example, applying state X and then HIGHLIGHTED styles with HIGHLIGHTED over X.
    @Override
    public void setMIAUIKitState(MIAUIKitViewState state, Object data) {

        super.setMIAUIKitState(state, data);

        if (data == null)
            return;

        if (!(data instanceof JSONObject))
            return;

        JSONObject css = (JSONObject) data;
        if (state != MIAUIKitViewState.HIGHLIGHTED)
            this.state = state;

        // The card gets the full rules. The title gets a copy with the container properties
        // removed, such as background, border and shadow, so the card's decoration is not repeated
        // on the text.
        Styler.applyStyleFromState(getContext(),root, css, state, state == MIAUIKitViewState.HIGHLIGHTED ? this.state : MIAUIKitViewState.NORMAL);
        css = removeContainerStyles(css);
        Styler.applyStyleFromState(getContext(),title_text_view, css, state, state == MIAUIKitViewState.HIGHLIGHTED ? this.state : MIAUIKitViewState.NORMAL);
    }


    // Stores the payload as-is, null included. The next click sends it.
    private void onData(Object args) {
        this.data = args;
    }

    // A null payload is ignored. Any other object is shown through its toString.
    private void onIconText(Object args) {

        if (args == null)
            return;

        if (!(title_text_view instanceof TextView))
            return;

        this.icon_text = args.toString();
        icon_text_view.setText(icon_text);
    }

    // Sets the raw string with no localization, unlike the initial title in onCreateView.
    private void onTitleText(Object args) {

        if (args == null)
            return;

        if (!(title_text_view instanceof TextView))
            return;

        this.title_text = args.toString();
        title_text_view.setText(title_text);

    }

    // A null payload is ignored. Otherwise the text is stored and shown through toString.
    private void onDisclosureText(Object args) {

        if (args == null)
            return;

        if (!(disclosure_text_view instanceof TextView))
            return;

        this.disclosure_text = args.toString();
        disclosure_text_view.setText(disclosure_text);
    }

    // Returns a copy of the rules. In the copy, every nested object value loses its
    // background-image, border, content alignment, shadow, gradient and roundness keys, while
    // non-object values are copied unchanged. Each nested object is re-parsed from its string form
    // before the keys are removed, so the input's objects are not altered. If an exception occurs,
    // the partly filled copy is returned.
    private JSONObject removeContainerStyles(JSONObject rules) {

        JSONObject res = new JSONObject();

        try {

            Iterator<?> keys = rules.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                res.put(key, rules.opt(key));
            }

            // The loop only replaces values under keys that already exist in res, so the key set
            // does not change while it is being iterated.
            keys = res.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object obj = res.opt(key);
                if (obj instanceof JSONObject) {

                    JSONObject jobj = new JSONObject(obj.toString());
                    jobj.remove("background-image");
                    jobj.remove("border-radius");
                    jobj.remove("border-width");
                    jobj.remove("border-color");
                    jobj.remove("content-horizontal-align");
                    jobj.remove("content-vertical-align");
                    jobj.remove("content-vertical-align");
                    jobj.remove("shadow-color");
                    jobj.remove("shadow-radius");
                    jobj.remove("shadow-offset");
                    jobj.remove("linear-gradient");
                    jobj.remove("roundness");

                    res.put(key, jobj);

                } else {
                    res.put(key, obj);
                }

            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return res;
    }
}
