package com.zentetix.miacore.core;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

/**
 * Activity which can be used to have tabs in application. This class provides
 * user interface to display the app standard Custom View Tab.
 */
public class CustomTabActivity extends GenericTabActivity
        implements TabHost.OnTabChangeListener {

    private int light_color = Color.LTGRAY;
    private int dark_color = Color.DKGRAY;
    private int darken_color = Color.GRAY;
    /**
     * RoundRectShape takes eight radii as x/y pairs: top-left, top-right, bottom-right,
     * bottom-left. The left tab rounds its outer corners by 20, the right tab its other two, and
     * middle tabs stay square.
     */
    private float[] leftShapeRadius = { 20, 20, 0, 0, 0, 0, 20, 20 };
    private float[] centerShapeRadius = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private float[] rightShapeRadius = { 0, 0, 20, 20, 20, 20, 0, 0 };

    /**
     * {@inheritDoc}
     */

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // These settings replace the gray defaults, so tabs drawn before this point use plain
        // grays.
        light_color = ColorParser.parseColor(IPConstants
                .getKeySafely("app_std_android_light_color"));
        dark_color = ColorParser.parseColor(IPConstants
                .getKeySafely("app_std_android_dark_color"));
        darken_color = ColorParser.parseColor(IPConstants
                .getKeySafely("app_std_android_darken_color"));

    }

    /**
     * {@inheritDoc}
     */
    public void onTabChanged(String tabId) {
        TabHost tabHost = getTabHost();
        drawSelectedTab(tabHost);

    }

    /**
     * Method to draw all tabs in the unselected style.
     * 
     * @param tabHost
     *            We are user parameter to pass the tab host.
     */
    public void drawTabHost(TabHost tabHost) {

        float density = getResources().getDisplayMetrics().density;
        // The first tab takes the left shape and the last takes the right shape. Because index 0
        // is tested first, a single tab gets only the left rounding.
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            if (i == 0) {
                ShapeDrawable doodleL = new CustomShapeDrawable(
                        new RoundRectShape(leftShapeRadius, null, null),
                        dark_color, darken_color, darken_color, 2);
                tabHost.getTabWidget().getChildAt(i)
                .setBackgroundDrawable(doodleL);
            } else if (i == tabHost.getTabWidget().getTabCount() - 1) {
                ShapeDrawable doodleR = new CustomShapeDrawable(
                        new RoundRectShape(rightShapeRadius, null, null),
                        dark_color, darken_color, darken_color, 2);
                tabHost.getTabWidget().getChildAt(i)
                .setBackgroundDrawable(doodleR);
            } else {
                ShapeDrawable doodle = new CustomShapeDrawable(
                        new RoundRectShape(centerShapeRadius, null, null),
                        dark_color, darken_color, darken_color, 2);
                tabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(doodle);
            }
            // The height is 35 dp converted to pixels, e.g. density 2.0 gives 70 px.
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = Math
                    .round(35 * density);
        }

    }

    /**
     * Method to draw the selected tab.
     * 
     * @param tabHost
     *            We are user parameter to pass the tab host.
     */
    public void drawSelectedTab(TabHost tabHost) {

        // Every tab is reset to the unselected style first, then only the current tab is
        // overdrawn. Reversing this order would leave the old selection highlighted.
        drawTabHost(tabHost);

        if (tabHost.getCurrentTab() == 0) {
            ShapeDrawable doodleL = new CustomShapeDrawable(new RoundRectShape(
                    leftShapeRadius, null, null), light_color, dark_color,
                    darken_color, 2);
            tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                    .setBackgroundDrawable(doodleL);
        } else if (tabHost.getCurrentTab() == tabHost.getTabWidget()
                .getTabCount() - 1) {
            ShapeDrawable doodleR = new CustomShapeDrawable(new RoundRectShape(
                    rightShapeRadius, null, null), light_color, dark_color,
                    darken_color, 2);
            tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                    .setBackgroundDrawable(doodleR);

        } else {
            ShapeDrawable doodle = new CustomShapeDrawable(new RoundRectShape(
                    centerShapeRadius, null, null), light_color, dark_color,
                    darken_color, 2);
            tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                    .setBackgroundDrawable(doodle);
        }

    }

    /**
     * Method which is resposible for getting the device width.
     * 
     * @return int as the width of the device.
     */
    public int getDeviceWidth() {
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * Method to resize the logo to new width and height.
     * 
     * @param logo
     *            We are using logo ImageView to scale the Image.
     * @param logoImg
     *            We are passing drawable as the new logo to scale.
     */
    public void scaleLogo(ImageView logo, Drawable logoImg) {
        int currentWidth = logoImg.getMinimumWidth();
        int currentHeight = logoImg.getMinimumHeight();
        // The logo is sized to the device width divided by 2.15, keeping its aspect ratio. For
        // example, a 1080 px display and a 200x100 drawable give a factor of about 2.51, so the
        // width is 502 and the height 251.
        double scaledWidth = getDeviceWidth() / 2.15;

        float factor = (float) scaledWidth / currentWidth;
        int newHeight = Math.round(currentHeight * (factor));

        // The cast needs the logo to sit inside a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams rlLayoutParam = (RelativeLayout.LayoutParams) logo
                .getLayoutParams();
        rlLayoutParam.height = newHeight;
        rlLayoutParam.width = (int) Math
                .round(getDeviceWidth() / 2.15);
        // A subject of 0 clears the CENTER_VERTICAL rule rather than setting it.
        rlLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setLayoutParams(rlLayoutParam);

        logo.setImageDrawable(logoImg);

    }

}
