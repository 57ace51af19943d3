/*
 * Builds a text input from a JSON field description and binds it to one of two layouts: either the
 * root view is itself the input, or child views supply an input, an action button, a label and a
 * numeric stepper made of a value box with plus and minus buttons. getView() must run first,
 * because it assigns every widget reference that the validation, value, clear and focus methods
 * read. Those methods prefer the main input and fall back to the stepper box. Edits and clicks are
 * reported to the owning form component through onUpdate() and onFieldInteraction(), and current
 * values are passed to fireSignal().
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

public class FormTextField extends FormField {
    /**
     * Main input; stays null when the layout has neither a root EditText nor an R.id.text child.
     */
    private EditText text;
    private TextView button;
    /**
     * Stepper value box; the stepper is wired up only when this and both stepper buttons are
     * present.
     */
    private EditText textField;
    private TextView button0;
    private TextView button1;


    public FormTextField(MIAFormComponent miaFormComponent, Context context, ViewGroup parent, JSONObject field, boolean checked) {
        super(miaFormComponent, context, parent, field, checked);
    }

    @Override
    public View getView() {
        // Runs before the lookups below, which read the inherited view.
        super.getView();

        // When the root is the EditText, the other four widget references stay null.
        if(view instanceof EditText)
        {
            this.text = (EditText)view;
        }
        else
        {
            this.text = (EditText)view.findViewById(R.id.text);
            this.button = (TextView)view.findViewById(R.id.button);
            this.textField = (EditText)view.findViewById(R.id.textField);
            this.button0 = (TextView)view.findViewById(R.id.button0);
            this.button1 = (TextView)view.findViewById(R.id.button1);
        }

        if(this.text != null) {
            // The data_type comparison ignores case: "email" selects an email keyboard, "number" a
            // phone-class keypad, "password" masked text, and any other value, or a missing key,
            // plain text with autocomplete.
            this.text.setInputType(
                    field.optString("data_type").equalsIgnoreCase("email") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : field.optString("data_type").equalsIgnoreCase("number") ? InputType.TYPE_CLASS_PHONE : field.optString("data_type").equalsIgnoreCase("password") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
            );

            if (field.has("placeholder") && field.optString("placeholder").length() > 0) {
                text.setHint(StringUtils.localize(context, field.optString("placeholder")));
            }

            // Labels of one character are ignored. The label goes to a separate label view when
            // the layout has one; otherwise it becomes the input's initial text.
            if (field.has("label") && field.optString("label").length() > 1) {
                if(this.view.findViewById(R.id.label) != null && this.view.findViewById(R.id.label) instanceof TextView) {
                    ((TextView) this.view.findViewById(R.id.label)).setText(StringUtils.localize(context, field.optString("label")));
                }
                else
                    text.setText(StringUtils.localize(context, field.optString("label")));

                fireSignal(this.text.getText().toString());
            }

            // The watcher is added after the label may have been written into the input, so that
            // write does not trigger onUpdate or an interaction.
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Each change fires the new text and then asks the form to update.
                    fireSignal(text.getText().toString());
                    miaFormComponent.onUpdate();

                    // With an action button, keystrokes do not count as interactions.
                    if(FormTextField.this.button == null)
                        miaFormComponent.onFieldInteraction(FormTextField.this);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // With an action button, only a click counts as an interaction.
        if(this.button != null)
        {
            this.button.setText(field.optString("button_title"));
            fireSignal(field.optString("button_title"));

            this.button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    miaFormComponent.onFieldInteraction(FormTextField.this);
                }
            });
        }
        else
        {
            // Without a button, the label view, if any, gets the localized label.
            TextView labelView = (TextView)view.findViewById(R.id.label);

            // The label text is localized again here, even when the branch above already set it.
            if(labelView != null)
            {
                labelView.setText(StringUtils.localize(context, field.optString("label")));
                fireSignal(labelView.getText().toString());
            }
        }

        // The stepper needs all three views; a partial set leaves the stepper without sizing or
        // listeners.
        if(this.textField != null && this.button0 != null && this.button1 != null)
        {
            // The cast requires the root's layout params to be LinearLayout params.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

            DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
            // content_height is read as dp and scaled to pixels, so "40" at density 2.0 becomes 80
            // px.
            int contentHeight = (int)(Float.parseFloat(field.optString("content_height")) * dm.density);

            params.height = contentHeight;
            view.setLayoutParams(params);

            textField.setLines(1);
            textField.setMaxLines(1);
            textField.setText(field.optString("default"));
            this.button0.setText(field.optJSONObject("data_buttons").optString("title0"));
            this.button1.setText(field.optJSONObject("data_buttons").optString("title1"));

            // The first button increments, so "7" becomes "8"; text that is empty or not an
            // integer resets to "1".
            this.button0.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try {
                        int number = Integer.parseInt(textField.getText().toString());
                        textField.setText((number+1) + "");
                    }catch (Exception e){
                        textField.setText("1");
                    }
                }
            });

            // The second button decrements but never goes below 1: "5" becomes "4" and "1" stays
            // "1"; text that does not parse resets to "1".
            this.button1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try {
                        int number = Integer.parseInt(textField.getText().toString());
                        textField.setText(Math.max(1, number-1) + "");
                    }catch (Exception e){
                        textField.setText("1");
                    }
                }
            });

        }

        // Set Color
        styleView();
        return view;
    }

    @Override
    public void styleView() {
        super.styleView();
    }

    @Override
    public boolean checkFieldValidity() {

        // The field is required if isRequired is true or mandatory is the string "1".
        boolean required = this.getJSONObject().has("isRequired") && this.getJSONObject().optBoolean("isRequired");
        boolean mandatory = this.getJSONObject().has("mandatory") && this.getJSONObject().optString("mandatory").equalsIgnoreCase("1");
        if(required || mandatory)
        {
            // Each input that exists must be non-empty, and an absent input passes. Returning
            // false here skips the format checks below.
            if(this.text == null || this.text.getText().toString().length() > 0) {

                if (this.textField == null || this.textField.getText().toString().length() > 0) {

                } else {

                    return false;
                }
            }
            else
            {
                return false;
            }

        }

        // Check it's a email and a valid one if text isn't empty
        boolean validEmail = true;
        // An empty optional email passes; only non-empty text is checked for a valid address.
        if (field.optString("data_type").equalsIgnoreCase("email") && this.text != null && this.text.getText().toString().length() > 0) {
            validEmail = EmailUtils.isValidAddress(this.text.getEditableText().toString());
        }

        // Check it's a number

        boolean validNumber = true;
        // The number check reads the stepper box, not the main input, so "12a" or a value past int
        // range fails, while an empty box passes.
        if (field.optString("data_type").equalsIgnoreCase("number")) {

            if (this.textField != null && this.textField.getText().toString().length() > 0) {
                validNumber = false;

                try {
                    int number = Integer.parseInt(this.textField.getEditableText().toString());

                    validNumber = true;
                }
                catch (Exception e) {

                }
            }
        }

        return validEmail && validNumber;
    }

    @Override
    public String onGetValueRequested() {
        // Returns null when neither input exists, for example before getView() has run.
        if(this.text != null) {
            return this.text.getText().toString();
        }

        if(this.textField != null) {
            return this.textField.getText().toString();
        }

        return null;
    }

    @Override
    public void onSetValueRequested(Object value) {
        // Requires a non-null value, since both branches call toString().
        if(this.text != null) {
            this.text.setText(value.toString());
        }

        if(this.textField != null)
        {
            this.textField.setText(value.toString());
        }

        // Fires the original object, not its string form.
        fireSignal(value);
    }

    @Override
    public void clearField() {
        if(this.text != null)
        {
            this.text.setText("");
        }

        if(this.textField != null)
        {
            this.textField.setText("");
        }

        fireSignal("");
    }

    @Override
    public EditText getFocusableView() {

        // Same preference order as the value methods: main input first, then the stepper box.
        if(this.text != null) {
            return this.text;
        }

        if(this.textField != null)
        {
            return this.textField;
        }

        return null;
    }
}
