/*
 * Shows a time as text and lets the user change it in an AlertDialog that holds a time picker; the
 * dialog's date picker is hidden. Confirming the dialog turns the date picker's current date plus
 * the picked hour and minute into a time. That time is formatted with the pattern in
 * formatter_options.format, displayed and fired, and the form is notified. The same pattern is
 * used to validate the displayed text, and the value starts at, and is cleared to, the current
 * time.
 */
package com.zentetix.miacore.components.form.fields;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class FormTime extends FormField {

    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView label;

    private AlertDialog alertDialog;
    /**
     * Epoch milliseconds of the last picked or default time; only written within this class.
     */
    private long time;
    private TextView value;
    private Calendar calendar;

    private DateFormat timeFormat;

    private View dialogView;

    public FormTime(MIAFormComponent miaFormComponent, Context context, ViewGroup parent, JSONObject field, boolean checked) {
        super(miaFormComponent, context, parent, field, checked);
    }

    @Override
    public View getView() {
        super.getView();

        this.label = (TextView)view.findViewById(R.id.label1);
        this.value = (TextView)view.findViewById(R.id.value1);

        // The display pattern comes from formatter_options.format; the same instance formats
        // output and parses text in checkFieldValidity().
        timeFormat = new SimpleDateFormat(field.optJSONObject("formatter_options").optString("format"));

        dialogView= View.inflate(context, R.layout.formdatetimedialog, null);
        // The date picker is hidden but still read on accept, so the date part is whatever date it
        // currently holds.
        dialogView.findViewById(R.id.date_picker).setVisibility(View.GONE);
        datePicker = (DatePicker)dialogView.findViewById(R.id.date_picker);
        timePicker = (TimePicker)dialogView.findViewById(R.id.time_picker);

        dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // DatePicker months are zero-based, as GregorianCalendar expects, and the hour
                // from TimePicker is in 24-hour form.
                calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), (datePicker.getDayOfMonth()), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                time = calendar.getTimeInMillis();
                // DateFormat.format accepts a Number, so the long is boxed and formatted as epoch
                // milliseconds.
                String formattedTime = timeFormat.format(time);
                value.setText(formattedTime);
                fireSignal(formattedTime);
                alertDialog.dismiss();

                // The form is notified only after the dialog closes with the new value shown.
                miaFormComponent.onUpdate();
                miaFormComponent.onFieldInteraction(FormTime.this);
            }
        });

        // Label
        if (field.has("placeholder") && field.optString("placeholder").length() > 0) {
            this.label.setHint(StringUtils.localize(context, field.optString("placeholder")));
        }

        // Labels of one character are ignored, as in the text field.
        if (field.has("label") && field.optString("label").length() > 1) {
            this.label.setText(StringUtils.localize(context, field.optString("label")));
            fireSignal(this.label.getText().toString());
        }

        // alertDialog is assigned below, but this listener runs only on a later tap, so the dialog
        // exists by then.
        value.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.show();
            }
        });

        //Setting default value
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(dialogView);
        // The initial value is the current time, so a new field is never empty.
        time = System.currentTimeMillis();
        String formattedTime = timeFormat.format(time);
        value.setText(formattedTime);
        fireSignal(formattedTime);

        return view;
    }

    @Override
    public void styleView()
    {
        super.styleView();
        // Applied after the base styling, so this text color wins on the value view.
        this.value.setTextColor(0xFF3498DB);
    }

    @Override
    public boolean checkFieldValidity() {
        boolean required = this.getJSONObject().has("isRequired") && this.getJSONObject().optBoolean("isRequired");
        boolean mandatory = this.getJSONObject().has("mandatory") && this.getJSONObject().optString("mandatory").equalsIgnoreCase("1");
        if(required || mandatory) {
            // A required field fails on empty text.
            if (value.getText().toString().length() == 0)
                return false;
        }

        // The text must parse with the display pattern even when the field is optional, so empty
        // or foreign-format text set through onSetValueRequested() fails.
        try{
            timeFormat.parse(value.getText().toString());
        }
        catch(ParseException e)
        {
            return false;
        }

        return true;
    }

    @Override
    public String onGetValueRequested() {
        return this.value.getText().toString();
    }

    @Override
    public void onSetValueRequested(Object value) {
        // The value is shown as given, without reformatting; checkFieldValidity() checks it later.
        this.value.setText(value.toString());
        fireSignal(value);
    }

    @Override
    public void clearField() {
        // Clearing resets to the current time rather than to empty text.
        time = System.currentTimeMillis();
        String formattedDate = timeFormat.format(time);
        value.setText(formattedDate);
        fireSignal(formattedDate);
    }

    @Override
    public EditText getFocusableView() {
        return null;
    }
}
