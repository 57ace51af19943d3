/*
 * Builds one navigation-bar button as a single AppCompatTextView, sized to a 36dp height and at
 * least 36dp wide, that shows an icon-font glyph in the configured icon color. A tint-color in the
 * styles JSON replaces that color. Icons are set either by name, resolved through Utils, or
 * directly as a code that is HTML-decoded. styleView hands a style JSON to MIAStyler. The id,
 * instanceId, index, type and data fields are plain holders that no view logic here reads.
 */
package com.zentetix.miacore.components.navbar.button.base;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

public class Button {

    // *****************************
    // MEMBERS
    // *****************************
    private AppCompatTextView view;
    private ButtonType type;
    /**
     * Stored for callers through getData and setData; nothing in this class reads it.
     */
    private JSONObject data;
    private String id;
    private String instanceId;
    private int index;

    // *****************************
    // CONSTRUCTOR
    // *****************************
    public Button(Context context, JSONObject stylesJson){
        if(this.view == null){
            // Density turns dp into pixels, and the int cast truncates: at density 2.625, 36dp is
            // 94.5 and becomes 94px.
            float dp = context.getResources().getDisplayMetrics().density;
            this.view = new AppCompatTextView(context);
            this.view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(36*dp)));
            this.view.setMinimumWidth((int)(36*dp));
            this.view.setGravity(Gravity.CENTER);
            this.view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // The configured icon color is applied first so that the tint-color check below can
            // replace it.
            this.view.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            this.view.setTypeface(FontManager.getInstance(context).getFont("webFont"));
            UXUtils.rippleView(this.view);
            // The override happens only when stylesJson has a navbar object that contains a
            // tint-color key; otherwise the configured color stays.
            if(stylesJson != null && stylesJson.optJSONObject("navbar") != null && stylesJson.optJSONObject("navbar").optString("tint-color", null) != null){
                this.view.setTextColor(ColorParser.parseColor(stylesJson.optJSONObject("navbar").optString("tint-color")));
            }
        }
    }

    // *****************************
    // PROPERTIES
    // *****************************
    public View getView(){
        return view;
    }

    // *****************************
    // METHODS
    // *****************************
    public void styleView(JSONObject styleJson){
        if(styleJson == null){
            return;
        }
        if(this.view == null)
            return;
        MIAStyler.bindStyle(this.view.getContext(), this.view, styleJson);
    }
    public void setIconText(String iconName){
        // getBytes().length == 0 is an emptiness test; an empty name returns without touching the
        // current text.
        if(iconName == null || iconName.getBytes().length == 0){
            return;
        }
        String data = Utils.getIconCharacter(iconName);
        if(data == null || data.getBytes().length == 0){
            return;
        }
        // setIconCode is called through the instance, so a subclass that overrides it, as
        // CartButton does, receives the resolved icon on its own view.
        setIconCode(data);
    }
    public void setIconCode(String iconCode){
        if(iconCode == null || iconCode.getBytes().length == 0){
            return;
        }
        // Html.fromHtml decodes any HTML entity in the code before it is shown with the icon font
        // set in the constructor.
        this.view.setText(Html.fromHtml(iconCode));
    }

    //Getters & Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public ButtonType getType() {
        return type;
    }

    public void setType(ButtonType type) {
        this.type = type;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
