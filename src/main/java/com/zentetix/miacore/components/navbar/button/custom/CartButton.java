/*
 * Extends Button, but what it displays is a 56dp FrameLayout holding an icon text view with a
 * small counter text view over it. getView, styleView and setIconCode all act on this pair rather
 * than on the base view. The base constructor still builds its own text view, but nothing here
 * returns it. Cart counts arrive through the OnCartUpdated listener, which writes the counter on
 * the main thread. When a later update changes the number, the listener plays a short scale pulse
 * on the icon.
 */
package com.zentetix.miacore.components.navbar.button.custom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.navbar.button.base.Button;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.utils.UXUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CartButton extends Button{

    /**
     * Cleared by the first count update, so the initial count is shown without a pulse.
     */
    private boolean firstTime = true;
    private FrameLayout container;
    private ValueAnimator animator;
    private AppCompatTextView icon;
    private AppCompatTextView counter;
    private OnCartUpdated onCartUpdated;

    // *****************************
    // CONSTRUCTOR
    // *****************************
    public CartButton(Context context, JSONObject stylesJson) {
        super(context, stylesJson);
        //init animation
        if(this.animator == null){
            // Runs from 0 to π, so sin rises from 0 to 1 and back to 0, and the icon grows and
            // then returns to normal size. The duration is 65 * 5 = 325ms.
            this.animator = ValueAnimator.ofFloat(0, (float)Math.PI);
            this.animator.setStartDelay(0);
            this.animator.setDuration(65 * 5);
            this.animator.setInterpolator(new FastOutSlowInInterpolator());
            // The listeners read the icon field when they run, not when they are created, so it is
            // fine that icon is only assigned further down the constructor.
            this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The value is a scale increment, not an alpha: at π/2, sin gives 1, and 1 *
                    // 0.275 scales the icon to 1.275.
                    float alpha = (float)(Math.sin((Float)animation.getAnimatedValue()) * 0.275);
                    icon.setScaleX(1.0f + alpha);
                    icon.setScaleY(1.0f + alpha);
                }
            });
            this.animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    icon.setScaleX(1.0f);
                    icon.setScaleY(1.0f);
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    icon.setScaleX(1.0f);
                    icon.setScaleY(1.0f);
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        if(this.container == null){
            float dp = context.getResources().getDisplayMetrics().density;
            this.container = new FrameLayout(context);
            // A fixed 56dp square; at density 2.0 it is 112 by 112px.
            this.container.setLayoutParams(new LinearLayout.LayoutParams((int)(56*dp), (int)(56*dp)));
            UXUtils.rippleView(this.container);
            {
                this.icon = new AppCompatTextView(context);
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                iconParams.gravity = Gravity.CENTER;
                this.icon.setLayoutParams(iconParams);
                this.icon.setGravity(Gravity.CENTER);
                this.icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                this.icon.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
                this.icon.setTypeface(FontManager.getInstance(context).getFont("webFont"));
                // Color precedence is the configured color, then navbar tint-color, then the color
                // from cart_button_style_json below; each later step overwrites the earlier one.
                if(stylesJson != null && stylesJson.optJSONObject("navbar") != null && stylesJson.optJSONObject("navbar").optString("tint-color", null) != null){
                    this.icon.setTextColor(ColorParser.parseColor(stylesJson.optJSONObject("navbar").optString("tint-color")));
                }
                {
                    String cartButtonStyle = IPConstants.getKeySafely("cart_button_style_json");
                    JSONObject styleJson = null;
                    // If the config string is not valid JSON, the exception is caught, styleJson
                    // stays null, and the icon keeps the text and color set so far.
                    try {
                        styleJson = new JSONObject(cartButtonStyle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(styleJson != null){
                        // optString gives "" for a missing key, so a style JSON without text
                        // leaves the icon blank until setIconCode sets one.
                        this.icon.setText(styleJson.optString("text"));
                        this.icon.setTextColor(ColorParser.parseColor(styleJson.optString("color")));
                        this.icon.setTypeface(FontManager.getInstance(context).getFont(styleJson.optString("font_name")));
                    }
                }
                this.container.addView(this.icon);
            }
            {
                this.counter = new AppCompatTextView(context);
                FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // In a FrameLayout with centered gravity, leftMargin pushes the counter right and
                // bottomMargin pushes it up, so it sits off-center over the icon.
                counterParams.gravity = Gravity.CENTER;
                // Density is multiplied before the cut to an int. At density 2.625 the margins are
                // 7px left and 10px bottom.
                counterParams.leftMargin = (int) (context.getResources().getDisplayMetrics().density * 3);
                counterParams .bottomMargin = (int) (context.getResources().getDisplayMetrics().density * 4);
                this.counter.setLayoutParams(counterParams);
                this.counter.setGravity(Gravity.CENTER);
                this.counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                this.counter.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_nav_cart_number_color")));
                this.counter.setTypeface(FontManager.getInstance(context).getFont("helveticaneue"));
                // Starting at "0" gives the update callback a number it can parse as the previous
                // count.
                this.counter.setText("0");
                this.container.addView(this.counter);
            }
        }
        if(this.onCartUpdated == null){
            this.onCartUpdated = new OnCartUpdated() {
                @Override
                public void onCartItemsCountChanged(final int cartItemsCount){
                    // The view updates are posted to the main looper, because views must be
                    // changed on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The previous count is read back from the counter text. If that text
                            // does not parse, it falls back to the new count, which suppresses the
                            // pulse.
                            int previousCartItemsCount = cartItemsCount;
                            try {
                                previousCartItemsCount = Integer.parseInt(counter.getText().toString());
                            }catch (Exception e){
                                previousCartItemsCount = cartItemsCount;
                            }
                            counter.setText(String.valueOf(cartItemsCount));
                            if(firstTime){
                                firstTime = false;
                                return;
                            }
                            // Only a changed count pulses: 2 to 3 animates, 3 to 3 does not.
                            if(previousCartItemsCount == cartItemsCount){
                                return;
                            }
                            // Cancelling first restarts the pulse from scale 1.0 when updates come
                            // in quickly, and the cancel listener resets the scale.
                            animator.cancel();
                            animator.start();
                        }
                    });
                }
            };
        }
    }

    // *****************************
    // PROPERTIES
    // *****************************
    @Override
    public View getView() {
        return container;
    }
    /**
     * The counter and pulse change only when something holding this listener calls
     * onCartItemsCountChanged.
     */
    public OnCartUpdated getOnCartUpdated() {
        return onCartUpdated;
    }

    // *****************************
    // METHODS
    // *****************************
    @Override
    public void styleView(JSONObject styleJson){
        if(styleJson == null){
            return;
        }
        if(this.icon == null)
            return;
        // Styles the inner icon instead of the base view, which is not displayed.
        MIAStyler.bindStyle(this.icon.getContext(), this.icon, styleJson);
    }
    @Override
    public void setIconCode(String iconCode){
        if(iconCode == null || iconCode.getBytes().length == 0){
            return;
        }
        // Writes to the inner icon, so the inherited setIconText also lands here.
        this.icon.setText(Html.fromHtml(iconCode));
    }
}
