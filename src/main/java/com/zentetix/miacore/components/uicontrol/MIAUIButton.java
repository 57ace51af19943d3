/*
 * Builds a button control from a JSON component: a CardView holding a background image, an icon
 * glyph and a title, wrapped in a full-size LinearLayout that getView returns. getView creates the
 * views once and must run before styleView or onMessageRecived, which use those fields directly.
 * styleView walks the component's style rules to set the card background, image placement and text
 * styles, while onMessageRecived lets other components enable or disable the button through
 * checkbox messages or replace its click listener. The two checkbox flags are shared by the click
 * listener, getView's alpha choice and the message handler.
 */
package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

public class MIAUIButton extends UIControl {


    private TextView icon;
    private TextView label;
    /**
     * Outer vertical layout returned by getView; its alpha shows the enabled or disabled state.
     */
    private LinearLayout inner;
    /**
     * Card that draws the button background and receives clicks; the image, icon and label are
     * stacked inside it.
     */
    private CardView container;

    /**
     * Set only by onCheckboxSelected messages. It sets the alpha, and while it is false the click
     * listener runs nothing.
     */
    private boolean canPerfomAction = false;
    /**
     * Stays false until an onCheckboxSelected message carries a String; until then the button acts
     * as enabled whatever canPerfomAction holds.
     */
    private boolean checkboxStateReceived = false;
    private ImageView image;

    /**
     * Both alphas are zero until getView first runs and sets them to 1.0 and 0.5.
     */
    private float active_button_alpha;
    private float disable_button_alpha;

    public MIAUIButton(Context context, JSONObject component, UIActions actions, String pageCode, String parentId, JSONObject root, MIADispatcher dispatcher) {
        super(context, component, actions, pageCode, parentId, root, dispatcher);
    }

    /**
     * Creates inner and container once; later calls only reapply the alpha and return the same
     * inner layout.
     */
    @Override
    public View getView() {

        if (inner == null) {
            inner = new LinearLayout(context);
            inner.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams outerLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            inner.setLayoutParams(outerLayoutParam);
            inner.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        }


        // The container and its three children are built together, so the label, icon and image
        // fields are only set after this block has run once.
        if (container == null) {
            container = new CardView(context);
            container.setCardElevation(0);
            container.setTag("container");
            container.setUseCompatPadding(true);
            // setButtonBackgroundFromStyle replaces this background when a "#" or "button" rule is
            // styled.
            container.setBackgroundColor(Color.RED);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParam.gravity = Gravity.CENTER_HORIZONTAL;
            container.setLayoutParams(layoutParam);
            // On click, the action runs first, then onTouchUpInside, onAnyTouchEvent and
            // onAnyEvent fire in that order; a button that a checkbox message disabled runs none
            // of them. An onClickInterfaceGiven message replaces this listener, and these events
            // then stop firing.
            container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no uiActions set, a click does nothing at all.
                    if (uiActions != null && !(checkboxStateReceived && !canPerfomAction)) {
                        uiActions.uiOnClicked(v);
                        uiActions.fireEvent("onTouchUpInside", null);
                        uiActions.fireEvent("onAnyTouchEvent", null);
                        uiActions.fireEvent("onAnyEvent", null);
                    }
                }
            });

            //Label
            {

                // Single-line title centred in the card, drawn over the icon and image.
                label = new TextView(context);
                label.setTag("label");
                FrameLayout.LayoutParams layoutParamInner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamInner.gravity = Gravity.CENTER;
                label.setLayoutParams(layoutParamInner);
                label.setGravity(Gravity.CENTER);
                label.setMaxLines(1);
            }

            //Icon
            {
                icon = new TextView(context);
                icon.setTag("icon");
                FrameLayout.LayoutParams layoutParamInner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The icon sits at the card's right edge, vertically centred, with 16dp margins on
                // both sides.
                layoutParamInner.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                // The cast applies after multiplying: density 2.625 gives 42 px.
                layoutParamInner.rightMargin = (int) (context.getResources().getDisplayMetrics().density * 16);
                layoutParamInner.leftMargin = (int) (context.getResources().getDisplayMetrics().density * 16);
                icon.setLayoutParams(layoutParamInner);
                icon.setGravity(Gravity.CENTER);
                icon.setMaxLines(1);
                // The icon text is a glyph code shown in webFont.ttf at 18sp, so it is not
                // localized like the title.
                icon.setTypeface(FontManager.getInstance(context).getFont("webFont.ttf"));
                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);


            }

            //Image
            {
                // Centred at its natural size until a gravity rule resizes it through
                // resizeBackgroundImageFromStyle.
                image = new ImageView(context);
                image.setTag("image");
                FrameLayout.LayoutParams layoutParam2Inner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParam2Inner.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                image.setLayoutParams(layoutParam2Inner);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
            }


            try {
                // If args or ui_view_properties is missing, the chain throws, the exception is
                // caught and the label stays empty; a missing title gives an empty string.
                label.setText(StringUtils.localizeRaw(context, component.optJSONObject("args").optJSONObject("ui_view_properties").optString("title")));
            } catch (Exception e) {
                e.printStackTrace();

            }
            try {
                icon.setText(component.optJSONObject("args").optJSONObject("ui_view_properties").optString("icon"));
            } catch (Exception e) {
                e.printStackTrace();

            }

            // 4dp of card padding; at density 3.0 that is 12 px per side.
            int padding = (int) (4 * container.getResources().getDisplayMetrics().density);
            container.setPadding(padding, padding, padding, padding);
            // CardView is a FrameLayout, so the add order sets the drawing order: image at the
            // back, then the icon, with the label on top.
            container.addView(image);
            container.addView(icon);
            container.addView(label);
            inner.addView(container);


        }

        // Use the active alpha unless a checkbox message earlier set the disabled one.
        active_button_alpha = 1.0f;
        disable_button_alpha = 0.5f;
        inner.setAlpha(checkboxStateReceived && !canPerfomAction ? disable_button_alpha : active_button_alpha);
        return inner;
    }

    /**
     * The lifecycle hooks hold no work for this control.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Rules are applied in the key order of the rules object; background-image and gravity are
     * applied from any rule, while the other properties depend on the key.
     */
    @Override
    public void styleView(MIABaseComponent baseComponent) {

        if (baseComponent == null || baseComponent.getRules() == null)
            return;

        Iterator<String> rules = baseComponent.getRules().keys();

        // The icon is hidden first so that only an iconLabel rule shows it; the label is not
        // hidden here and stays visible by default.
        icon.setVisibility(View.GONE);
        while (rules.hasNext()) {
            String key = rules.next();
            JSONObject style = baseComponent.getRules().optJSONObject(key);

            if (style.has("background-image"))
                setBackgroundImageFromStyle(style.optString("background-image") != null ? style.optString("background-image") : "");


            // Gravity both rebuilds the image layout params and is passed on its own to MIAStyler
            // for the image.
            if (style.has("gravity")) {
                resizeBackgroundImageFromStyle(style.optString("gravity"));
                JSONObject styleGravity = new JSONObject();
                try {
                    styleGravity.put("gravity", style.optString("gravity"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                MIAStyler.bindStyle(context, image, styleGravity);
            }

            // A "#" or "button" rule styles the card background from the whole style and the label
            // from a filtered copy.
            if (key.equalsIgnoreCase("#") || key.equalsIgnoreCase("button")) {

                setButtonBackgroundFromStyle(style);

                JSONObject paddingStyle = new JSONObject();
                try {
                    // Default left padding of 8dp as a float in pixels, 16.0 at density 2; a
                    // padding-left in the style replaces it because put overwrites the key.
                    paddingStyle.put("padding-left", (container.getResources().getDisplayMetrics().density * 8));
                    if (style.has("font-family")) {
                        paddingStyle.put("font-family", style.optString("font-family"));
                    }
                    if (style.has("font-size")) {
                        paddingStyle.put("font-size", style.optString("font-size"));
                    }
                    if (style.has("color")) {
                        paddingStyle.put("color", style.optString("color"));
                    }
                    if (style.has("padding-left")) {
                        paddingStyle.put("padding-left", style.optString("padding-left"));
                    }
                    if (style.has("padding-right")) {
                        paddingStyle.put("padding-right", style.optString("padding-right"));
                    }
                    if (style.has("padding-top")) {
                        paddingStyle.put("padding-top", style.optString("padding-top"));
                    }
                    if (style.has("padding-bottom")) {
                        paddingStyle.put("padding-bottom", style.optString("padding-bottom"));
                    }
                    if (style.has("content-horizontal-align")) {
                        paddingStyle.put("content-horizontal-align", style.optString("content-horizontal-align"));
                    }
                    if (style.has("content-vertical-align")) {
                        paddingStyle.put("content-vertical-align", style.optString("content-vertical-align"));
                    }
                    if (style.has("text-align")) {
                        paddingStyle.put("text-align", style.optString("text-align"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MIAStyler.bindStyle(context, label, paddingStyle);
            } else if (key.equalsIgnoreCase("iconLabel")) {
                // iconLabel and titleLabel rules bind their whole style, unfiltered, to the icon
                // or the label.
                icon.setVisibility(View.VISIBLE);
                MIAStyler.bindStyle(context, icon, style);
            } else if (key.equalsIgnoreCase("titleLabel")) {
                label.setVisibility(View.VISIBLE);
                MIAStyler.bindStyle(context, label, style);
            }

        }


    }

    /**
     * Always returns null; a non-MessageModel object is treated as an empty MessageModel.
     */
    @Override
    public Object onMessageRecived(String pageCode, String id, Object object) {


        MessageModel messageModel = new MessageModel();
        if (object instanceof MessageModel) {
            messageModel = (MessageModel) object;
        }

        String eventTrigger = messageModel.getTrigger_event();

        if (eventTrigger.equalsIgnoreCase("onCheckboxSelected")) {
            Object info = messageModel.getExtra_info();
            // Any String equal to "true" in any case enables the button and any other String
            // disables it; a non-String leaves the state untouched and nothing else happens.
            if (info instanceof String)
                canPerfomAction = ((String) info).equalsIgnoreCase("TRUE");
            else
                return null;
            // From here on, the click listener and getView honour canPerfomAction.
            checkboxStateReceived = true;

            try {
                // The alpha change is posted to the main looper, so it runs on the UI thread
                // whatever thread delivered the message.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                inner.setAlpha(canPerfomAction ? active_button_alpha : disable_button_alpha);
                            }
                        }
                );
            } catch (Exception exp) {
                exp.printStackTrace();
            }

        }

        if (eventTrigger.equalsIgnoreCase("onClickInterfaceGiven")) {
            // Other extra_info types are ignored; once the listener is replaced, checkbox messages
            // still change the alpha but no longer block clicks, since the gate lived in the old
            // listener.
            if (messageModel.getExtra_info() instanceof View.OnClickListener)
                container.setOnClickListener((View.OnClickListener) messageModel.getExtra_info());
        }

        return null;
    }

    /**
     * "right" anchors the image to the left edge and "left" to the right edge, both at full card
     * height with 8dp top and bottom margins and a 6dp negative margin on the named side; any
     * other value makes the image fill the card.
     */
    private void resizeBackgroundImageFromStyle(String gravity) {
        if (gravity.equalsIgnoreCase("right")) {
            FrameLayout.LayoutParams layoutParam2Inner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            layoutParam2Inner.topMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
            layoutParam2Inner.bottomMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
            // The cast comes before the sign change: density 2.625 gives (int) 15.75 = 15, so -15
            // px.
            layoutParam2Inner.rightMargin = (int) (6 * context.getResources().getDisplayMetrics().density) * -1;
            layoutParam2Inner.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            image.setLayoutParams(layoutParam2Inner);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setAdjustViewBounds(true);
        } else if (gravity.equalsIgnoreCase("left")) {
            FrameLayout.LayoutParams layoutParam2Inner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParam2Inner.topMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
            layoutParam2Inner.bottomMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
            layoutParam2Inner.leftMargin = (int) (6 * context.getResources().getDisplayMetrics().density) * -1;
            layoutParam2Inner.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            image.setLayoutParams(layoutParam2Inner);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setAdjustViewBounds(true);
        } else {
            FrameLayout.LayoutParams layoutParam2Inner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParam2Inner.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            image.setLayoutParams(layoutParam2Inner);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

    }

    /**
     * The style value is resolved through IPConstants.getKeySafely, and the drawable BitmapLoader
     * returns replaces the image's content.
     */
    private void setBackgroundImageFromStyle(String newValue) {
        Drawable newImage = BitmapLoader.getImage(IPConstants.getKeySafely(newValue), context);

        image.setImageDrawable(newImage);

    }

    /**
     * Missing keys keep their zero defaults: colour 0, which is fully transparent in ARGB, no
     * border and square corners.
     */
    private void setButtonBackgroundFromStyle(JSONObject style) {
        try {
            int backgroundColor = 0;
            int strokeColor = 0;
            float strokewidth = 0;
            float buttonCornerRadius = 0;

            if (style.has("background-color")) {

                backgroundColor = ColorParser.parseColor(style.optString("background-color"));
            }

            if (style.has("border-color")) {

                strokeColor = ColorParser.parseColor(style.optString("border-color"));
            }
            if (style.has("border-width")) {

                // A non-numeric width or radius throws NumberFormatException, which is caught, and
                // the card keeps its previous background.
                strokewidth = Float.parseFloat(style.optString("border-width"));
            }
            if (style.has("border-radius")) {

                buttonCornerRadius = Float.parseFloat(style.optString("border-radius"));
            }
            // Checked after border-radius, so roundness "1" overrides it with 999; other values
            // keep the parsed radius.
            if (style.has("roundness")) {
                if (style.optString("roundness").equalsIgnoreCase("1"))
                    buttonCornerRadius = 999;
            }

            // backgroundColor fills both of the first two colour arguments.
            LayerDrawable normalLayer = Utils.getCustomDrawable(context, backgroundColor, backgroundColor, strokeColor, strokewidth, buttonCornerRadius,
                    0, 0, 0, 0);


            container.setBackgroundDrawable(normalLayer);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
