package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.view.ViewGroup;

import com.zentetix.miacore.components.MIAFormComponent;

import org.json.JSONObject;

/**
 * Picks the control class from the field's control_type: text fields (text_field, textfield,
 * text, email, password, number), time, toggle / checkbox / switch and hidden; labels, buttons
 * and any other type get the plain field.
 */
public class FormFieldFactory {

    public static FormField createFormField(MIAFormComponent miaFormComponent, Context context, ViewGroup parent, JSONObject field, boolean hidden) {
        String type = field != null ? field.optString("control_type").toLowerCase() : "";

        switch (type) {
            case "text_field":
            case "textfield":
            case "text":
            case "email":
            case "password":
            case "number":
                return new FormTextField(miaFormComponent, context, parent, field, hidden);
            case "time":
                return new FormTime(miaFormComponent, context, parent, field, hidden);
            case "toggle":
            case "checkbox":
            case "switch":
                return new FormToggle(miaFormComponent, context, parent, field, hidden);
            case "hidden":
                return new HiddenField(miaFormComponent, context, parent, field, true);
            default:
                return new FormField(miaFormComponent, context, parent, field, hidden) {
                };
        }
    }
}
