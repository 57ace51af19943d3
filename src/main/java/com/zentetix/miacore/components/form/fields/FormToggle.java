/*
 * Shows a labelled checkbox whose value is "1" or "0". Its start state comes from the field's
 * default, and it is reported through fireSignal as an int. Changes to the checkbox notify the
 * form component. A tap on the label opens the controller named in args.ctrl_instance_id. The
 * field counts as valid only while the box is checked.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

public class FormToggle extends FormField {

    private TextView label;
    private CheckBox toggle;

    public FormToggle(MIAFormComponent miaFormComponent, Context context, ViewGroup parent, JSONObject field, boolean checked) {
        super(miaFormComponent, context, parent, field, checked);
    }

    @Override
    public View getView() {
        super.getView();

        this.label = (TextView)view.findViewById(R.id.label);
        this.toggle = (CheckBox)view.findViewById(R.id.toggle);

        // Data
        this.label.setText(StringUtils.localize(this.context, this.field.optString("placeholder")));
        // optInt gives 0 for a missing default, so the box starts unchecked unless default is 1.
        this.toggle.setChecked(this.field.optInt("default") == 1);
        this.fireSignal(toggle.isChecked()?1:0);

        // This listener is registered after the initial setChecked, so the starting state does not
        // notify the form. Later state changes made by onSetValueRequested() or clearField() do
        // notify it.
        this.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                miaFormComponent.onUpdate();
                miaFormComponent.onFieldInteraction(FormToggle.this);
            }
        });

        // Tapping the label does nothing when args is absent.
        this.view.findViewById(R.id.label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without args, the tap is ignored.
                JSONObject args = field.optJSONObject("args");
                if (args == null) {
                    return;
                }
                String ctrl_instance_id = args.optString("ctrl_instance_id");
                miaFormComponent.loadControllerByInstanceId(ctrl_instance_id);
            }
        });

        return view;
    }

    @Override
    public void styleView() {
        super.styleView();
    }

    @Override
    public boolean checkFieldValidity() {
        // Validity requires a checked box whatever the required flags say; an unset toggle is
        // invalid.
        return this.toggle != null && this.toggle.isChecked();
    }

    @Override
    public String onGetValueRequested() {
        return this.toggle.isChecked() ? "1" : "0";
    }

    @Override
    public void onSetValueRequested(Object value) {
        if(value != null) {
            // The value is parsed as a float and then truncated, so "1", "1.0" and "1.9" all check
            // the box and "0.5" clears it; text that is not a number throws.
            int iValue = (int) (Float.parseFloat(value.toString()));
            this.toggle.setChecked(iValue == 1);
            this.fireSignal(toggle.isChecked()?1:0);
        }
    }

    @Override
    public void clearField() {
        // Clearing restores the default state instead of always unchecking.
        this.toggle.setChecked(this.field.optInt("default") == 1);
        this.fireSignal(toggle.isChecked()?1:0);
    }

    @Override
    public EditText getFocusableView() {
        return null;
    }
}
