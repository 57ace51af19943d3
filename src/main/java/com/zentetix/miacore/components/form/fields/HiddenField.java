/*
 * A form field with no view that supplies a fixed value from the field's "value" entry. If that
 * value is an MIASquid reference, it is resolved through MIASquid.get(). Setting and clearing do
 * nothing, and the field is always valid.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.components.MIASquid;

import org.json.JSONObject;

public class HiddenField extends  FormField {
    public HiddenField(MIAFormComponent miaFormComponent, Context context, ViewGroup parent, JSONObject field, boolean checked) {
        super(miaFormComponent, context, parent, field, checked);
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void styleView() {}

    @Override
    public boolean checkFieldValidity() {
        return true;
    }

    @Override
    public String onGetValueRequested() {

        String value = this.field.optString("value");

        if(MIASquid.isSquid(value))
        {
            value =  MIASquid.get(this.context, value);

            // Falls back to the raw entry when resolution gives null, another MIASquid reference,
            // the text "null" or an empty string.
            if(value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0)
                value = this.field.optString("value");
        }

        return value;
    }

    @Override
    public void onSetValueRequested(Object value) {

    }

    @Override
    public void clearField() {

    }

    @Override
    public EditText getFocusableView() {
        return null;
    }
}
