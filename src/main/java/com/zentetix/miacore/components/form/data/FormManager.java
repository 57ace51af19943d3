package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Creates the form body named by a form's args.model_provider_class: a class of this package by
 * simple name (e.g. "MIAAwardSummaryFormData") or a fully qualified one. A form without such a
 * class keeps its fields as they are.
 */
public class FormManager {

    public static BaseFormData getFormView(String className, Activity activity, LinearLayout parentView, JSONObject model, JSONObject component) {
        if (className != null && className.length() > 0) {
            String name = className.contains(".") ? className : FormManager.class.getPackage().getName() + "." + className;
            try {
                Class<?> cls = Class.forName(name);
                if (BaseFormData.class.isAssignableFrom(cls)) {
                    return (BaseFormData) cls.getConstructor(Activity.class, LinearLayout.class, JSONObject.class, JSONObject.class)
                            .newInstance(activity, parentView, component, model);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new BaseFormData(activity, parentView, component, model) {
            @Override
            public void updateView() {
                // The fields stay as the form built them.
            }
        };
    }
}
