package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * A read-only form body built from data: subclasses draw dataModel into parentView each time
 * updateView runs.
 */
public abstract class BaseFormData {

    protected Activity activity;
    protected LinearLayout parentView;
    protected JSONObject component;
    protected JSONObject dataModel;

    public BaseFormData(Activity activity, LinearLayout parentView, JSONObject component, JSONObject data) {
        this.activity = activity;
        this.parentView = parentView;
        this.component = component;
        this.dataModel = data != null ? data : new JSONObject();
    }

    public abstract void updateView();
}
