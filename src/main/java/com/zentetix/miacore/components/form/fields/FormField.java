package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.transformers.OptimusPrime;
import com.zentetix.miacore.utils.StringUtils;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One control of a form, described by its field object: name, group_name, control_type,
 * control_template (the layout), label / placeholder, content_height (dp), isRequired or
 * mandatory. The base class shows the label or placeholder of the template and keeps the text
 * of a plain text view as its value; the subclasses handle the interactive controls. A field
 * fires its value on the form's runtime signal "s_" + name.
 */
public abstract class FormField implements FormSerializationListener {

    protected MIAFormComponent miaFormComponent;
    protected Context context;
    protected ViewGroup parent;
    protected View view;
    protected JSONObject field;
    /**
     * Hidden fields take part in validation and serialization but are never shown.
     */
    private boolean hidden;

    public FormField(MIAFormComponent miaFormComponent, Context context, ViewGroup parent, JSONObject field, boolean hidden) {
        this.miaFormComponent = miaFormComponent;
        this.context = context;
        this.parent = parent;
        this.field = field != null ? field : new JSONObject();
        this.hidden = hidden;
    }

    /**
     * Inflates the control template into a new view on every call, so the returned view is the
     * one the caller shows and the subclasses wire.
     */
    public View getView() {
        int layout = 0;
        String template = field.optString("control_template").toLowerCase(Locale.US);
        if (template.length() > 0)
            layout = context.getResources().getIdentifier(template, "layout", context.getPackageName());
        if (layout == 0)
            layout = R.layout.cellnotfound;

        view = LayoutInflater.from(context).inflate(layout, parent, false);
        view.setTag(onFieldRequested());

        TextView label = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(R.id.label);
        if (label != null && !(label instanceof EditText)) {
            String text = field.optString("label").length() > 0 ? field.optString("label") : field.optString("placeholder");
            if (text.length() > 0)
                label.setText(StringUtils.localize(context, text));
        }

        if ("button".equalsIgnoreCase(getControlType())) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    miaFormComponent.onFieldInteraction(FormField.this);
                }
            });
        }
        return view;
    }

    /**
     * Runs the template's transformer, then the form's style rules: a rule keyed with the field
     * name styles the field root, other keys the views tagged with them.
     */
    public void styleView() {
        if (view == null)
            return;

        OptimusPrime.getInstance().transform(field.optString("control_template"), view);

        JSONObject rules = miaFormComponent != null ? miaFormComponent.getRules() : null;
        if (rules == null)
            return;
        Iterator<String> keys = rules.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject style = rules.optJSONObject(key);
            if (style == null || key.equals("#"))
                continue;
            View target = key.equalsIgnoreCase(onFieldRequested()) ? view : view.findViewWithTag(key);
            if (target != null)
                MIAStyler.bindStyle(context, target, style);
        }
    }

    /**
     * content_height is in dp, e.g. 44 at density 2.0 gives 88 px.
     */
    public void setContentHeight() {
        if (view == null || !field.has("content_height"))
            return;
        try {
            int height = (int) (Float.parseFloat(field.optString("content_height")) * context.getResources().getDisplayMetrics().density);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null)
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.height = height;
            view.setLayoutParams(params);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * A required field (isRequired true or mandatory "1") needs a non-empty value.
     */
    public boolean checkFieldValidity() {
        boolean required = field.has("isRequired") && field.optBoolean("isRequired");
        boolean mandatory = field.has("mandatory") && field.optString("mandatory").equalsIgnoreCase("1");
        if (required || mandatory) {
            String value = onGetValueRequested();
            return value != null && value.length() > 0;
        }
        return true;
    }

    @Override
    public String onGetValueRequested() {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        if (field.has("value"))
            return field.optString("value");
        return null;
    }

    @Override
    public void onSetValueRequested(Object value) {
        if (value == null)
            return;
        if (view instanceof TextView)
            ((TextView) view).setText(value.toString());
        fireSignal(value);
    }

    public void clearField() {
        if (view instanceof EditText) {
            ((EditText) view).setText("");
            fireSignal("");
        }
    }

    public EditText getFocusableView() {
        return view instanceof EditText ? (EditText) view : null;
    }

    public JSONObject getJSONObject() {
        return field;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * null when the field has no control_type.
     */
    public String getControlType() {
        return field.has("control_type") ? field.optString("control_type") : null;
    }

    @Override
    public String onFieldRequested() {
        return field.optString("name");
    }

    @Override
    public String onGroupRequested() {
        return field.optString("group_name");
    }

    protected void fireSignal(Object value) {
        if (miaFormComponent != null)
            miaFormComponent.fireSignal("s_" + onFieldRequested(), value);
    }
}
