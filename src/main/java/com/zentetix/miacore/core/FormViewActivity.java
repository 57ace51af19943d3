/*
 * Builds a data-entry form at run time from a JSON description fetched over HTTP, then checks the
 * entries and posts them to a URL named in that description. onCreate reads the border radius and
 * calls onCreateContentView, which builds the GET query from intent extras, locale and session
 * token, wires the reset and retry buttons, and starts FormViewParserTask. That task downloads the
 * JSON in the background and, on the UI thread, adds one widget per visible field to form_body,
 * recording each in viewList in the same order as the non-hidden entries of the JSON fields array.
 * The submit button walks that array again, reads values from viewList by the shared position into
 * mData, checks required, email and terms fields, and passes mData to FormDataSubmitTask only when
 * nothing failed and a connection exists. Date and hour fields share the year, month, day, hour
 * and minute fields and two index fields with the picker dialogs, which write the chosen value
 * into the widget picked by that index.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormViewActivity extends ZenteTixActivity implements IDynamicForm, IDynamicPageStyles {
    /**
     * Ids passed to showDialog and switched on in onCreateDialog; the two must differ so each
     * picker can be told apart.
     */
    private static final int DATE_DIALOG_ID = 999;
    private static final int TIME_DIALOG_ID = 998;
    private FormViewParserTask viewParseTask;
    private FormDataSubmitTask submitTask;
    /**
     * Base of the form request URL. onCreateContentView appends the whole query to it with +=, so
     * that method must run only once per instance or the parameters would appear twice.
     */
    private String FORMAPI = "https://api.formbuilder.example/getform.php?";
    /**
     * Widgets of the visible fields in the order they were added. The submit handler reads it by
     * position while stepping through the JSON fields and skipping hidden ones, so every visible
     * field, terms rows included, must hold exactly one slot here.
     */
    private List<View> viewList = new ArrayList<View>();

    private LinearLayout form_body;
    /**
     * Date fields in creation order; each date field's tag ends with its position in this list,
     * which becomes dateIndexSelected when it is tapped.
     */
    private ArrayList<TextView> etDisplayDate = new ArrayList<TextView>();
    /**
     * Hour fields in creation order, indexed the same way through the tag and timeIndexSelected.
     */
    private ArrayList<TextView> etDisplayTime = new ArrayList<TextView>();
    /**
     * Labels of the spinner being built; a new list is made for each list field so adapters do not
     * share one.
     */
    private List<String> spinnerData = new ArrayList<String>();
    /**
     * Maps every shown option label to its submit value across all list fields at once, so an
     * equal label in two lists ends with the value written last.
     */
    private HashMap<String, String> spinMap = new HashMap<String, String>();
    /**
     * Filled from the form JSON's post_url; the submit POST goes here.
     */
    private String post_url = "";
    /**
     * Filled from the form JSON's terms_url; opened in a web view when a terms label is tapped.
     */
    private String terms_url = "";
    /**
     * Form element colours read from app settings in onCreateContentView; each stays 0 when its
     * key is absent or set to clear in any letter case.
     */
    int bg_color = 0, boarder_color_error = 0, boarder_color_focus = 0, boarder_color_unfocus = 0;
    /**
     * Standard border radius from app settings; 0 when the setting does not parse as a float.
     */
    float radius = 0;
    /**
     * Session values from SessionProvider; the size > 1 checks below treat a map with at most one
     * entry as no logged-in user.
     */
    private HashMap<String, String> loginMap = new HashMap<String, String>(7);
    /**
     * Values used to prefill the name, email and phone fields; they stay empty without a session.
     */
    private String fullName = "", email = "", telePhone = "", token = "";

    /**
     * Page style values, loaded only when the form JSON arrives; until then it is empty, so the
     * reset and error-message code depend on a loaded form.
     */
    private HashMap<String, String> styleMap = new HashMap<String, String>();
    /**
     * Start-up border colours, replaced by the style map's default, focus and error stroke colours
     * once the form JSON is parsed.
     */
    private int defaultStrokeColor = Color.GRAY, onFocusStrokeColor = Color.BLUE, onErrorStrokeColor = Color.RED;
    /**
     * Error banner above the fields; created for every parsed form and placed after the optional
     * header.
     */
    private AlertView msgTop;
    /**
     * Error text just above the submit button; created only when the form JSON has submit button
     * text.
     */
    private TextView msgBottom;

    /**
     * Position in etDisplayDate of the date field last tapped, read when the picker reports a
     * date.
     */
    private int dateIndexSelected = 0;
    private Integer timeIndexSelected = 0;
    /**
     * Values shown when a picker dialog is created; setCurrentDateOnView and setCurrentTimeOnView
     * set them to now as each field is built, and onDateSet keeps the picked date.
     */
    private int year, month, day, hour, minute;


    /**
     * Reads the radius before building content, then sets the background image: the custom login
     * image, else the main background. If both loads give null or fail, the image view gets null
     * and shows nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_view_layout, R.id.form_view_layout);

        // Any value that Float.parseFloat rejects, including a missing one, falls into the catch
        // and leaves the radius at 0.
        String p_radius = IPConstants.getKeySafely("app_std_border_radius");
        try {
            radius = Float.parseFloat(p_radius);
        } catch (Exception e) {
            radius = 0;
        }

        // Builds the request, the header controls and the form container, and starts the download.
        onCreateContentView();

        ImageView imageView = findViewById(R.id.image_bg);
        Drawable drawable = null;
        try {
            drawable = BitmapLoader.getImage(IPConstants.getKeySafely("app_custom_login_bg"), getActivity());
            if (drawable == null) {
                // Second try, used only when the custom login image returned null without
                // throwing.
                drawable = BitmapLoader.getImage(IPConstants.getKeySafely("main_bg"), getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageView.setImageDrawable(drawable);
    }

    /**
     * Prepares the request URL and the screen, then starts the download or shows the offline view.
     * Only NumberFormatException is caught here, so other failures reach the caller.
     */
    @Override
    public void onCreateContentView() {
        try {
            // Each extra may be absent; encodeParam then sends the literal text null for it.
            String request_type = getIntent().getStringExtra("request_type");
            String request_section = getIntent().getStringExtra("request_section");
            String request_item_id = getIntent().getStringExtra("request_item_id");
            // The token is read first because it is part of the URL built below; the prefill block
            // reads the session again later.
            loginMap = SessionProvider.sessionManager(this);
            if (loginMap.size() > 1) {
                token = loginMap.get(UserData.KEY_TOKEN);
            }
            // Example: with the language code en and request_type "sign up", the query gains
            // "&lang=en&request_type=sign+up", since URLEncoder writes a space as a plus sign.
            FORMAPI += "userid=" + this.getResources().getString(R.string.user_id);
            FORMAPI += "&lang=" + LocaleUtils.getInstance().getLocale(this).getLanguage() +
                    "&request_type=" + encodeParam(request_type) +
                    "&request_section=" + encodeParam(request_section) +
                    "&request_item_id=" + encodeParam(request_item_id) +
                    "&token=" + encodeParam(token);

            // the session token is masked in the log output
            Logger.onChannel(Channel.DEBUG,"# FORM_API_CALL : " + FORMAPI.replaceAll("token=[^&]*", "token=***"));
            // The reset button is styled and wired but stays GONE, so resetFields cannot be
            // reached from it while hidden.
            Button btnReset = header.findViewById(R.id.btn_reset);
            btnReset.setVisibility(View.GONE);
            // Html.fromHtml turns the icon code into a character that the web font, when loaded,
            // draws as an icon.
            btnReset.setText(Html.fromHtml(Utils.getIconCharacter("f14b")));
            if (webFont != null) {
                btnReset.setTypeface(webFont);
            }
            // Ten density-independent pixels in real pixels; at density 2.0 the right margin is 20
            // px.
            int margin = (int) (density * 10);
            btnReset.setTextColor(Color.LTGRAY);
            btnReset.setTextSize(18);
            ((LinearLayout.LayoutParams) btnReset.getLayoutParams()).rightMargin = margin;

            // MULTIPLY blends the button's background with the navbar colour, tinting it.
            btnReset.getBackground().setColorFilter(ColorParser.parseColor
                    (IPConstants.getKeySafely("app_navbar_color")), PorterDuff.Mode.MULTIPLY);

            // Reset is ignored until at least one field widget exists, that is, until the form has
            // been built.
            btnReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewList.size() > 0) {
                        resetFields();
                    }
                }
            });

            // Retry does nothing while still offline; once online it hides the offline view and
            // starts a fresh download.
            tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (haveNetConnection()) {
                        if (offlineBody != null) {
                            offlineBody.setVisibility(View.GONE);
                        }
                        if (loadingDialog != null) {
                            showProgressDialog();
                        }
                        // A download still running is cancelled first so two tasks never add
                        // fields to the same container.
                        if (viewParseTask != null) {
                            viewParseTask.cancel(true);
                        }
                        viewParseTask = new FormViewParserTask();
                        viewParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FORMAPI);
                    }
                }
            });

            //prefill data
            try {
                // The session is read again for the prefill values; an exception from any lookup,
                // such as toLowerCase on a missing username, stops the block and leaves the later
                // values empty.
                loginMap = SessionProvider.sessionManager(this);
                if (loginMap.size() > 1) {
                    // WordUtils.capitalize uppercases the first letter of each space-separated
                    // word, so "abc def" becomes "Abc Def".
                    fullName = WordUtils.capitalize(loginMap.get(UserData.KEY_USER_FIRST_NAME) + " " + loginMap.get(UserData.KEY_USER_SURNAME));
                    email = loginMap.get(UserData.KEY_USERNAME).toLowerCase();
                    telePhone = loginMap.get(UserData.KEY_PHONE);
                    token = loginMap.get(UserData.KEY_TOKEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every field widget is added to this container; padding is in raw pixels, not scaled
            // by density.
            form_body = findViewById(R.id.form_body_container);
            // setupUI is not recursive, so the next call covers only touches on the container
            // itself; each field widget gets its own call as it is built.
            form_body.setPadding(10, 0, 10, 0);
            // Set up touch listener for non-text box views to hide keyboard.
            setupUI(form_body, FormViewActivity.this);
            // The first download starts here; a missing connection shows the offline view, from
            // which the retry handler can start it later.
            if (haveNetConnection()) {
                if (viewParseTask != null) {
                    viewParseTask.cancel(true);
                }
                viewParseTask = new FormViewParserTask();
                viewParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FORMAPI);
            } else {
                handleExceptions(offlineBody, loadingDialog, "nonet");
            }

            // Each colour is parsed only when its key exists and its value is not clear; otherwise
            // the field keeps 0.
            if (IPConstants.app_settings.containsKey("app_std_form_element_bg_color")) {
                if (!IPConstants.getKeySafely("app_std_form_element_bg_color").equalsIgnoreCase("clear")) {
                    bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_form_element_bg_color"));
                }
            }
            if (IPConstants.app_settings.containsKey("app_std_form_error_boarder_color")) {
                if (!IPConstants.getKeySafely("app_std_form_error_boarder_color").equalsIgnoreCase("clear")) {
                    boarder_color_error = ColorParser.parseColor(IPConstants.getKeySafely("app_std_form_error_boarder_color"));
                }
            }
            if (IPConstants.app_settings.containsKey("app_std_form_element_focus_boarder_color")) {
                if (!IPConstants.getKeySafely("app_std_form_element_focus_boarder_color").equalsIgnoreCase("clear")) {
                    boarder_color_focus = ColorParser.parseColor(IPConstants.getKeySafely("app_std_form_element_focus_boarder_color"));
                }
            }
            if (IPConstants.app_settings.containsKey("app_std_form_element_unfocus_boarder_color")) {
                if (!IPConstants.getKeySafely("app_std_form_element_unfocus_boarder_color").equalsIgnoreCase("clear")) {
                    boarder_color_unfocus = ColorParser.parseColor(IPConstants.getKeySafely("app_std_form_element_unfocus_boarder_color"));
                }
            }
        } catch (NumberFormatException e) {
            // Reached when one of the colour strings above fails to parse; later colours then stay
            // 0.
            e.printStackTrace();
        }
    }

    /**
     * Prepares one query value: null becomes the text null, anything else is UTF-8 URL encoded.
     * Every Java platform supports UTF-8, so the raw-value fallback is not expected to run.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Adds a touch listener that hides the soft keyboard. Non-edit views always get it; an
     * ElevationEditText gets it only when its tag extension begins with .date or .hour, since
     * those fields open pickers instead of taking typed input. The listener returns false so the
     * touch still reaches the view's own handling, such as the click that opens a picker.
     */
    public void setupUI(View view, final Activity activity) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof ElevationEditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideSoftKeyboard(activity);
                    return false;
                }
            });
        } else {
            Object tagValue = ((ElevationEditText) view).getTag();
            String tag = tagValue != null ? tagValue.toString() : null;
            String ext = "";
            // Example: tag "1.date.0" gives ext ".date.0"; tag "1.text" gives ".text", so a plain
            // text field keeps its keyboard.
            if (tag != null && tag.contains(".")) {
                ext = tag.substring(tag.indexOf(".")).trim();
            }
            if (ext != null && (ext.startsWith(".date") || ext.startsWith(".hour"))) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        Utils.hideSoftKeyboard(activity);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Touches that no child consumes reach the activity; the keyboard is hidden before the default
     * handling runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Utils.hideSoftKeyboard(getActivity());
        return super.onTouchEvent(event);
    }

    /**
     * Shows the server's success message; OK hides the submit button, then finishes the activity.
     * The button exists here because this dialog follows a submit press.
     */
    public void showSuccessMessage(String message) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon_success)
                .setTitle(R.string.message_title)
                .setMessage(message)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Button btnSubmit = (Button) findViewById(R.id.dynamic_button);
                        btnSubmit.setVisibility(View.GONE);
                        finish();
                    }
                }).show();
    }

    /**
     * Shows a failure message whose OK only closes the dialog, leaving the form filled in for
     * another try.
     */
    public void showFailureAlert(String message) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon_alert)
                .setTitle(R.string.message_title)
                .setMessage(message)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    // initialise the date picker with the current date
    private void setCurrentDateOnView(ElevationEditText etDate) {

        // Stores today's date in the shared fields that onCreateDialog hands to the date picker;
        // Calendar.MONTH counts from 0, as DatePickerDialog expects.
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * Activity.showDialog calls this once per id and reuses the returned dialog afterwards, so the
     * shared date and time values are read only when a dialog is first made. The time picker uses
     * the 24-hour format; an unknown id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                // set date picker as current date
                return new DatePickerDialog(this, datePickerListener, year, month, day);
            case TIME_DIALOG_ID:
                return new TimePickerDialog(this, timePickerListener, hour, minute, true);

        }
        return null;
    }

    private DatePickerDialog.OnDateSetListener datePickerListener
            = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            // The picked date is kept in the shared fields before the text is written.
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;

            TextView dateView = null;
            // dateIndexSelected was set from the tapped field's tag just before the dialog opened,
            // so the text goes to that field.
            if (etDisplayDate != null) {
                dateView = etDisplayDate.get(dateIndexSelected);
                // set selected date into textview
                dateView.setText(TimeDateUtils.dateFormatterOut((month + 1) + "-"
                        + day + "-" + year + " "));
                // The focus border marks the field as filled and clears any error border from an
                // earlier submit.
                Utils.onDrawBoarder(dateView, onFocusStrokeColor, "onFocus");
            }
        }
    };

    /**
     * Writes the picked time into the hour field chosen by timeIndexSelected, as the two padded
     * parts joined by a colon, then marks it with the focus border.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            TextView timeView = null;
            if (etDisplayTime != null) {
                timeView = etDisplayTime.get(timeIndexSelected);
                timeView.setText(new StringBuilder().append(Utils.pad(selectedHour)).append(":").append(Utils.pad(
                        selectedMinute)));
                Utils.onDrawBoarder(timeView, onFocusStrokeColor, "onFocus");
            }
        }
    };

    private void setCurrentTimeOnView(ElevationEditText etTime) {

        // HOUR_OF_DAY gives 0 to 23, matching the 24-hour picker made in onCreateDialog.
        final Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
    }

    /**
     * Tapping a date field reads its position from its tag and opens the date picker. Date fields
     * are not focusable in touch mode, so the first tap is delivered as a click.
     */
    private void addListenerOnDateEditText(final ElevationEditText etDate) {

        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = etDate.getTag().toString();
                StringTokenizer st = new StringTokenizer(tag, ".");
                int index = 0;
                // A tag of the form required.date.index has three tokens; "1.date.2" gives index
                // 2. Any other shape keeps index 0.
                if (st.countTokens() == 3) {
                    st.nextToken();
                    st.nextToken();
                    index = Integer.parseInt(st.nextToken());
                }
                dateIndexSelected = index;
                // showDialog routes through onCreateDialog with this id.
                showDialog(DATE_DIALOG_ID);
            }
        });
    }

    /**
     * Same as the date listener, for hour fields and the time picker.
     */
    private void addListenerOnTimeEditText(final ElevationEditText etTime) {

        etTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = etTime.getTag().toString();
                StringTokenizer st = new StringTokenizer(tag, ".");
                int index = 0;
                if (st.countTokens() == 3) {
                    st.nextToken();
                    st.nextToken();
                    index = Integer.parseInt(st.nextToken());
                }
                timeIndexSelected = index;
                showDialog(TIME_DIALOG_ID);
            }
        });


    }

    /**
     * Puts the labels into the spinner with the platform's simple item and drop-down layouts; list
     * order is display order, so the first label starts selected.
     */
    private void addItemsOnSpinner(Activity activity, Spinner spinner, List<String> list) {

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }


    /**
     * Clears every ElevationEditText that is a direct child of form_body and redraws edit and
     * spinner borders in the style's default stroke colour, then hides both error banners. Spinner
     * selections and terms checkboxes keep their state. Any exception, such as msgBottom being
     * null on a form without a submit button, is printed and the method returns false after the
     * fields already touched were changed.
     */
    private boolean resetFields() {
        try {
            int form_item_count = form_body.getChildCount();
            for (int i = 0; i < form_item_count; i++) { 
                View v = form_body.getChildAt(i);
                if (v instanceof ElevationEditText 
                 || v instanceof Spinner) {

                    Utils.onDrawBoarder(v, ColorParser.parseColor(styleMap.get("default_bg_stroke_color")), "");
                    if (v instanceof ElevationEditText) {
                        ((ElevationEditText) v).setText("");
                    }
                }
            }
            msgTop.setVisibility(View.GONE);
            msgBottom.setVisibility(View.GONE);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setErrorMessageTopBottom(int rString) {

        // Nothing happens for resource id 0 or before the banners exist.
        if (rString == 0 || msgTop == null || msgBottom == null)
            return;

        // Colour and size come from the style map; Float.valueOf throws NumberFormatException if
        // the size is not numeric, and nothing here catches it.
        int textColor = ColorParser.parseColor(styleMap.get("error_message_text_color"));
        float textSize = Float.valueOf(styleMap.get("error_message_text_size"));
        // The bottom text is filled but stays hidden; only the top banner is made visible.
        msgBottom.setVisibility(View.GONE);
        msgBottom.setText(getString(rString));
        msgBottom.setTextColor(textColor);
        msgBottom.setTextSize(textSize);
        msgTop.setVisibility(View.VISIBLE);
        msgTop.setAlertMessage(getString(rString));
        msgTop.setMessageColor(textColor);
        msgTop.setMessageSize(textSize);
        msgTop.setIconColor(textColor);
        msgTop.setIconSize(14);
    }

    /**
     * Cancelling both tasks means AsyncTask skips their onPostExecute, so no view is built and no
     * dialog is shown for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (viewParseTask != null) {
            viewParseTask.cancel(true);
        }
        if (submitTask != null) {
            submitTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    /**
     * Downloads the form JSON in the background, then on the UI thread builds the widgets, styles
     * them and installs the submit handler. Sizes are in dp converted with the current density
     * when the task is created; at density 3 the margin is 36 px and a field is 120 px high.
     */
    private class FormViewParserTask extends AsyncTask<String, Void, String> {

        int margin =  (int) (12 * density);
        int fieldHeight = (int) (40 * density);
        int fieldErrorHeight = (int) (30 * density);
        int tvHeaderHeight = (int) (50 * density);
        int textViewHeight = (int) (100 * density);

        LinearLayout.LayoutParams tvHeaderParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, tvHeaderHeight);
        LinearLayout.LayoutParams textviewParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, textViewHeight);

        /**
         * One params object is shared by every spinner and single-line field, so setMargins and
         * gravity changes made for one field apply to all of them.
         */
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight);
        LinearLayout.LayoutParams fieldErrorParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, fieldErrorHeight);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight);
        /**
         * Values to submit; fixed entries are added when the form is parsed and field values on
         * each submit press, so repeated presses overwrite keys in the same map.
         */
        private HashMap<String, String> mData = new HashMap<String, String>();
        /**
         * Used for a 250 ms buzz whenever submission is refused.
         */
        private Vibrator vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        public FormViewParserTask() {
            super();
        }

        /**
         * Runs a GET on the given URL and returns the response body as text, whatever the status
         * code. Any exception is printed and leaves the empty string, which onPostExecute treats
         * like having no connection.
         */
        @Override
        protected String doInBackground(String... params) {

            HttpClient httpClient = new DefaultHttpClient();
            // the session token is masked in the log output
            Logger.onChannel(Channel.DEBUG,"# FORM URL : " + params[0].replaceAll("token=[^&]*", "token=***"));

            HttpGet httpGet = new HttpGet(params[0]);
            String result = "";
            try {
                HttpResponse response = httpClient.execute(httpGet);
                if (response.getEntity() != null) {

                    result = EntityUtils.toString(response.getEntity());

                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, releasing the client's connections.
                httpClient.getConnectionManager().shutdown();
            }

            return result;
        }

        /**
         * Runs on the UI thread with the downloaded body. Widgets are added in the order header,
         * top banner, fields, bottom text, button, which fixes the child positions the styling
         * loop relies on.
         */
        @Override
        protected void onPostExecute(String results) {
            try {
                // A blank body, from a failed request or an empty reply, shows the offline view
                // instead of a form.
                if (results.trim().equals("") || results == null) {
                    hideProgressDialog();
                    handleExceptions(offlineBody, loadingDialog, "nonet");
                    return;
                }
                try {
                    JSONObject formJsObject = new JSONObject(results);
                    // Styles come from the app-wide registration page style set, not from the
                    // downloaded form.
                    styleMap = StyleJSONParser.getStyleMap("app_registration_page_styles");
                    post_url = formJsObject.optString("post_url");
                    terms_url = formJsObject.optString("terms_url");
                    String request_type = formJsObject.optString("request_type");
                    String message = formJsObject.optString("form_message");
                    String buttonText = formJsObject.optString("submit_button");
                    // These four entries are sent with every submission, alongside the field
                    // values.
                    mData.put("client", "mobile");
                    mData.put("request_type", request_type);
                    mData.put("platform", "android");
                    mData.put("os_version", "" + Utils.getAPILevel());

                    // A header appears only when form_message is not empty. It is upper-cased
                    // unless the style's uppercase flag is NO in any case.
                    if (Utils.isNotEmpty(message)) {
                        TextView tvFH = new TextView(getActivity());
                        tvFH.setId(R.id.dynamic_textview);
                        tvHeaderParams.setMargins(margin, margin, margin, 0);
                        tvFH.setTextColor(ColorParser.parseColor(styleMap.get("headline_text_color")));
                        tvFH.setTextSize(Float.valueOf(styleMap.get("headline_text_size")));
                        tvFH.setText(styleMap.get("headline_text_is_uppercase").equalsIgnoreCase("NO") ?
                                      Utils.capitalizeFirstLetter(message.toLowerCase()) : message.toUpperCase());
                        tvFH.setLayoutParams(tvHeaderParams);
                        tvFH.setGravity(Gravity.CENTER);
                        form_body.setGravity(Gravity.CENTER);
                        form_body.addView(tvFH);
                    }

                    // The top banner is always created, hidden until an error, so
                    // setErrorMessageTopBottom can rely on it after a successful parse.
                    msgTop = new AlertView(getActivity());
                    msgTop.setId(R.id.error_message1);
                    msgTop.setVisibility(View.GONE);
                    fieldErrorParams.setMargins(margin, margin, margin, 0);
                    msgTop.setLayoutParams(fieldErrorParams);
                    msgTop.setGravity(Gravity.CENTER);
                    form_body.setGravity(Gravity.CENTER);

                    // These empty or zero values are used only when the style map is null;
                    // otherwise every value comes from the style map.
                    String borderColor =  "",
                            onFocusBorderColor = "",
                            onErrorBorderColor = "",
                            errorBgColor = "",
                            errorBgStrokeColor = "";
                    String borderStrokeWidth = "0";
                    String borderRadius = "0.0";
                    if (styleMap != null) {
                        borderColor = styleMap.get("default_bg_stroke_color");
                        onFocusBorderColor = styleMap.get("focus_bg_stroke_color");
                        onErrorBorderColor = styleMap.get("error_bg_stroke_color");
                        errorBgColor = styleMap.get("error_message_bg_color");
                        errorBgStrokeColor = styleMap.get("error_message_bg_stroke_color");
                        borderStrokeWidth = styleMap.get("error_message_bg_stroke_width");
                        borderRadius = styleMap.get("error_message_bg_corner_radius");
                    }
                    defaultStrokeColor = ColorParser.parseColor(borderColor);
                    onFocusStrokeColor = ColorParser.parseColor(onFocusBorderColor);
                    onErrorStrokeColor = ColorParser.parseColor(onErrorBorderColor);
                    int errBgColor = ColorParser.parseColor(errorBgColor);
                    int errBorderColor = ColorParser.parseColor(errorBgStrokeColor);
                    // Stroke width and corner radius are parsed from the style strings; e.g. "2"
                    // and "8.0" give a 2 px stroke and an 8 px radius.
                    int weight = Integer.valueOf(borderStrokeWidth);
                    float cRadius = Float.valueOf(borderRadius);
                    // The one drawable is set as the background of both msgTop and, later,
                    // msgBottom.
                    GradientDrawable gradientDrawable = CustomGradientDrawable.getShapedDrawable(cRadius, errBgColor, errBorderColor, weight, null);
                    msgTop.setBackgroundDrawable(gradientDrawable);
                    form_body.addView(msgTop);

                    // A reply without a fields array throws JSONException here; the catch below
                    // hides the progress dialog and leaves only the header and banner.
                    JSONArray fields = formJsObject.getJSONArray("fields");
                    int fieldCount = fields.length();
 
                    for (int index = 0; index < fieldCount; index++) {
                        JSONObject field = fields.getJSONObject(index);

                        String controlType = field.optString("control_type");
                        String required = field.optString("required");
                        String fName = field.optString("name");

                        //Do not display Hidden items in form
                        if (controlType.equals("hidden")) {
                            // Hidden fields get no widget and no viewList slot; their default
                            // values are added at submit time.
                            continue;
                        }

                        // A list field becomes a spinner; its tag is required.list when required
                        // is set, and every spinner shares the id dynamic_spinner.
                        if (controlType.equals("list")) {

                            Spinner spinner = new Spinner(getActivity());
                            spinner.setId(R.id.dynamic_spinner);
                            if (required != null && !required.equals("")) {
                                spinner.setTag(required + "." + controlType);
                            }
                            JSONArray datasources = field.getJSONArray("datasource");
                            // LinkedHashMap keeps the JSON order and drops repeated labels: a
                            // repeated label keeps its first position but takes the later value.
                            Map<String, String> fieldOptions = new LinkedHashMap<String, String>();
                            spinnerData = new ArrayList<String>();
                            for (int j = 0; j < datasources.length(); j++) {
                                JSONObject dataObject = datasources.getJSONObject(j);
                                String option = dataObject.optString("option");
                                String value = dataObject.optString("value");
                                spinMap.put(option, value);
                                fieldOptions.put(option, value);
                            }

                            // Only the labels are shown; values are found again through spinMap
                            // when submitting.
                            Iterator it = fieldOptions.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, String> pair = (Map.Entry) it.next();
                                spinnerData.add(pair.getKey());
                            }
                            addItemsOnSpinner(getActivity(), spinner, spinnerData);
                            fieldParams.setMargins(margin, margin, margin, 0);

                            spinner.setLayoutParams(fieldParams);
                            setupUI(spinner, getActivity());
                            viewList.add(spinner);
                            form_body.addView(spinner);
 
                        } else if (controlType.equalsIgnoreCase("text")) {

                            // A text field becomes a multi-line edit box, 100 dp high, with id
                            // index + 1 and tag required.text when required is set.
                            ElevationEditText rl = new ElevationEditText(getActivity());
                            rl.setId(index + 1);
                            rl.setSingleLine(false);
                            if (required != null && !required.equals("")) {
                                rl.setTag(required + "." + controlType);
                            }

                            String placehoder = Utils.capitalizeFirstLetters(field.optString("placeholder"));
                            rl.setHint(placehoder);
                            rl.setGravity(Gravity.TOP | Gravity.LEFT);
                            textviewParams.setMargins(margin, margin, margin, 0);

                            rl.setLayoutParams(textviewParams);
                            setupUI(rl, getActivity());
                            rl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                            rl.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            rl.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                                    getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                                    getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                                    getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small));
                            viewList.add(rl);
                            form_body.addView(rl);
                        } else if (controlType.equalsIgnoreCase("terms")) {
                            // A terms field becomes an inflated row with a label and a checkbox,
                            // starting unchecked; submit refuses to send while it stays unchecked.
                            View rl = LayoutInflater.from(getContext()).inflate(R.layout.formtmpltoggle, form_body, false);
                            rl.setId(index);
                            TextView value = rl.findViewById(R.id.label);
                            CheckBox toggle = rl.findViewById(R.id.toggle);
                            value.setText(StringUtils.localize(getContext(), field.optString("placeholder")));
                            toggle.setChecked(false);
                            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                }
                            });
                            // Tapping the label opens the web view controller on terms_url as a
                            // child screen, going through the permission flow first.
                            rl.findViewById(R.id.label).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(FormViewActivity.this,Factory.of(Controller.class).getControllerClass("makeitappwebviewactivity"));
                                    Utils.copyBundleValue("isChild",true,intent);
                                    Utils.copyBundleValue("url",terms_url,intent);
                                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(FormViewActivity.this,intent);
                                }
                            });
                            value.setTextColor(ColorParser.parseColor(styleMap.get("terms_text_color")));
                            // The row takes a viewList slot even though no value is read from it,
                            // keeping positions aligned with the JSON fields.
                            viewList.add(rl);
                            form_body.addView(rl);
                        } else {
                            // Every other control type, including textfield, email, number,
                            // password, date, hour and unknown ones, becomes a single-line edit
                            // box with id index + 1000.
                            ElevationEditText et = new ElevationEditText(getActivity());
                            et.setId(index + 1000);
                            et.setSingleLine(true);
                            et.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

                            et.setPadding(getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                                    getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                                    getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                                    getContext().getResources().getDimensionPixelOffset(R.dimen.default_margin_small));

                            // The tag is set only for fields with a non-empty required value;
                            // fields without a tag are skipped by the submit checks. Date and hour
                            // fields get a tag later either way.
                            if (required != null && !required.equals("")) {
                                et.setTag(required + "." + controlType);
                                if (required.trim().equals("1") || required.trim().equals("true")) {
                                    et.setHint("" + Utils.capitalizeFirstLetter(field.optString("placeholder")));
                                } else {
                                    et.setHint("" + Utils.capitalizeFirstLetter(field.optString("placeholder")));
                                }
                            }

                            String placehoder = field.optString("placeholder");
                            // The field whose placeholder contains the localized focus marker, or
                            // whose name is name in any case, takes focus and is prefilled with
                            // the full name.
                            if (placehoder.contains(getString(R.string.registration_focus_field)) || fName.equalsIgnoreCase("name")) {
                                et.requestFocus();
                                if (Utils.isNotEmpty(fullName)) {
                                    et.setText(fullName);
                                    // The cursor goes to the end of the prefilled text; for "Abc
                                    // Def" the position is 7.
                                    int pos = fullName.trim().length();
                                    et.setSelection(pos);
                                }
                            }
 
                            et.setFocusableInTouchMode(true);
                            // A first input type by control type; the branch below sets it again
                            // for the types it lists, and password and unknown types keep this
                            // value.
                            int inputType = controlType.equals("email") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS :
                                    controlType.equals("number") ? InputType.TYPE_CLASS_PHONE :
                                            controlType.equals("password") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD :
                                                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                            et.setInputType(inputType);
                            et.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                            // textfield gets plain text input without the auto-complete flag.
                            if (controlType.equals("textfield")) {
                                et.setInputType(InputType.TYPE_CLASS_TEXT);
                            } else if (controlType.equals("email")) {
                                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                // The session email is prefilled with the cursor at its end.
                                if (Utils.isNotEmpty(email)) {
                                    et.setText(email);
                                    int pos = email.trim().length();
                                    et.setSelection(pos);
                                }
                            } else if (controlType.equals("number")) {
                                // Number fields use the phone keypad and get the session phone
                                // number.
                                et.setInputType(InputType.TYPE_CLASS_PHONE);
                                if (Utils.isNotEmpty(telePhone)) {
                                    et.setText(telePhone);
                                    int pos = telePhone.trim().length();
                                    et.setSelection(pos);
                                }
                            } else if (controlType.equals("date")) {
                                // TYPE_NULL shows no keyboard, and without touch-mode focus a tap
                                // fires the click listener that opens the picker.
                                et.setInputType(InputType.TYPE_NULL);
                                et.setFocusableInTouchMode(false);
                                // The index is the list size before adding, so the first date
                                // field ends in .0, the second in .1; e.g. "1.date.1".
                                et.setTag(required + "." + controlType + "." + etDisplayDate.size());
                                etDisplayDate.add(et);
                                setCurrentDateOnView(et);
                                addListenerOnDateEditText(et);
                            } else if (controlType.equals("hour")) {
                                // Hour fields follow the same pattern with etDisplayTime and the
                                // time picker.
                                et.setInputType(InputType.TYPE_NULL);
                                et.setFocusableInTouchMode(false);
                                et.setTag(required + "." + controlType + "." + etDisplayTime.size());
                                etDisplayTime.add(et);
                                setCurrentTimeOnView(et);
                                addListenerOnTimeEditText(et);
                            }
 
                            // fieldParams is shared, so these margins and this gravity apply to
                            // every spinner and single-line field.
                            fieldParams.setMargins(margin, margin, margin, 0);
                            fieldParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;

                            et.setLayoutParams(fieldParams);
                            setupUI(et, getActivity());
                            viewList.add(et);
                            form_body.addView(et);
                        }
                    }
                    // The bottom error text, button and submit handler exist only when
                    // submit_button is non-empty; without them the form cannot be sent.
                    if (Utils.isNotEmpty(buttonText)) {
                        msgBottom = new TextView(getActivity());
                        msgBottom.setId(R.id.error_message2);
                        msgBottom.setVisibility(View.GONE);
                        fieldErrorParams.setMargins(margin, margin, margin, 0);
                        msgBottom.setLayoutParams(fieldErrorParams);
                        msgBottom.setGravity(Gravity.CENTER);
                        form_body.setGravity(Gravity.CENTER);
                        msgBottom.setBackgroundDrawable(gradientDrawable);
                        form_body.addView(msgBottom);

                        // The submit button gets the shared id dynamic_button, which
                        // showSuccessMessage looks up to hide it.
                        Button payButton = new Button(getActivity());
                        payButton.setId(R.id.dynamic_button);
                        payButton.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.ad_btn_blue_large));
                        payButton.setText(buttonText.toUpperCase());
                        payButton.setPadding(10, 0, 10, 0);
                        payButton.setTextSize(16);
                        payButton.setTextColor(Color.WHITE);
                        btnParams.setMargins(margin, margin, margin, margin);
                        payButton.setLayoutParams(btnParams);
                        form_body.setGravity(Gravity.CENTER);
                        form_body.addView(payButton);
                        // Each press re-parses the downloaded JSON, gathers one value per field,
                        // runs the checks, and starts the POST only when none failed.
                        payButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideProgressDialog();
                                try {

                                    JSONObject formJsObject = new JSONObject(results);
                                    JSONArray fields = formJsObject.getJSONArray("fields");
                                    //submit form here
                                    int i = 0;
                                    // The JSON array is walked in the same order used to build the
                                    // form; i counts only visible fields, so viewList.get(i) is
                                    // the widget built for field j.
                                    for (int j = 0; j < fields.length(); j++) {
                                        JSONObject field = fields.getJSONObject(j);
                                        String controlType = field.optString("control_type");
                                        String name = field.optString("name");

                                        // Hidden fields give their default value when present and
                                        // not empty, and continue before i++, since they own no
                                        // viewList slot.
                                        if (controlType.equals("hidden")) {
                                            if (!field.isNull("default_value")) {
                                                String value = field.optString("default_value");
                                                if (Utils.isNotEmpty(value)) {
                                                    mData.put(name, value);
                                                }
                                            }
                                            continue;
                                        }

                                        // The shown label is turned back into its submit value
                                        // through spinMap.
                                        if (controlType.equals("list")) {
                                            if (viewList.get(i) instanceof Spinner) {
                                                Spinner sp = (Spinner) viewList.get(i);
                                                String selected = String.valueOf(sp.getSelectedItem());
                                                String value = spinMap.get(selected);
                                                mData.put(name, value);
                                            }
                                        } else if (controlType.equals("text")) {
                                            // Multi-line text fields store their raw text;
                                            // trimming happens later in FormDataSubmitTask.
                                            if (viewList.get(i) instanceof TextView) {
                                                TextView tv = (TextView) viewList.get(i);
                                                mData.put(name, tv.getText().toString());
                                            }
                                        } else {
                                            // Single-line fields store their text. A terms row is
                                            // not an ElevationEditText, so it stores nothing but
                                            // still moves i forward.
                                            if (viewList.get(i) instanceof ElevationEditText) {
                                                ElevationEditText et = (ElevationEditText) viewList.get(i);
                                                mData.put(name, et.getText().toString());
                                            }
                                        }
                                        i++;
                                    }

                                    // bErrCount counts blank required fields and unchecked terms;
                                    // eErrCount counts badly formed emails. Either one blocks the
                                    // submit.
                                    int bErrCount = 0, eErrCount = 0;
                                    //Check for RequiredField
                                    for (View v : viewList) {
                                        if (v instanceof ElevationEditText) {
 
                                            ElevationEditText el = (ElevationEditText) v;
                                            // Trimmed length, so a field of spaces alone counts as
                                            // blank.
                                            Integer fieldLength = el.getText().toString().trim().length();
                                            String tag = null;
                                            // An untagged field makes toString throw; the catch
                                            // leaves tag null, and the checks below then skip the
                                            // field.
                                            try {
                                                tag = el.getTag().toString();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            String required = "", ext = "";
                                            if (Utils.isNotEmpty(tag) && tag.contains(".")) {

                                                // Example: tag "1.email" gives required "1" and ext
                                                // ".email"; "true.date.0" gives "true" and
                                                // ".date.0".
                                                required = tag.substring(0, tag.indexOf(".")).trim();
                                                ext = tag.substring(tag.indexOf(".")).trim();
                                            }
                                            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

                                            // Only required values 1 or true are checked; any
                                            // other value, such as 0, just returns the border to
                                            // its default colour.
                                            if (Utils.isNotEmpty(required) && Utils.isNotEmpty(ext)) {
                                                //check for blank fieldValues
                                                if (required.equals("1") || required.equals("true")) {
                                                    // A blank required field shakes, buzzes for 250 ms,
                                                    // gets the error border and shows the blank-field
                                                    // message.
                                                    if (fieldLength == 0) {
                                                        el.setAnimation(shake);
                                                        vibrate.vibrate(250);
                                                        Utils.onDrawBoarder(v, onErrorStrokeColor, "onError");
                                                        // Date and hour fields are made focusable while
                                                        // staying non-focusable in touch mode, so a tap
                                                        // still opens their picker.
                                                        if (ext.startsWith(".date") ||
                                                            ext.startsWith(".hour")) {
                                                            el.setFocusable(true);
                                                            el.setFocusableInTouchMode(false);
                                                        }
                                                        bErrCount++;
                                                        if (bErrCount != 0) {
                                                            setErrorMessageTopBottom(R.string.blank_field_error);
                                                        }
                                                        continue;
                                                    } else {
                                                        //check for proper Email Format
                                                        if (ext.equals(".email")) {
                                                            // Only filled required email fields reach this
                                                            // check.
                                                            String fieldStringValue = ((ElevationEditText) v).getText().toString().trim();
                                                            if (Utils.isEmailValid(fieldStringValue)) {
                                                                Utils.onDrawBoarder(v, defaultStrokeColor, "");
                                                                // hide error message on top if available
                                                                if (bErrCount == 0 && eErrCount == 0) {
                                                                    msgTop.setVisibility(View.GONE);
                                                                    msgBottom.setVisibility(View.GONE);
                                                                }
                                                            } else {
                                                                el.setAnimation(shake);
                                                                vibrate.vibrate(250);
                                                                Utils.onDrawBoarder(v, onErrorStrokeColor, "onError");

                                                                // The blank-field message wins: the email message is
                                                                // shown only when no blank field came earlier, and a
                                                                // later blank field overwrites it.
                                                                if (bErrCount == 0) {
                                                                    setErrorMessageTopBottom(R.string.email_field_error);
                                                                }
                                                                eErrCount++;
                                                            }
                                                            continue;
                                                        } else {
                                                            Utils.onDrawBoarder(v, defaultStrokeColor, "");
                                                        }
                                                    }
                                                } else {
                                                    Utils.onDrawBoarder(v, defaultStrokeColor, "");
                                                }
                                            }
                                        } else {
                                            // Non-edit widgets are checked only for a checkbox
                                            // with id toggle; spinners have none and are skipped,
                                            // while an unchecked terms box counts as a blank
                                            // error.
                                            if (v.findViewById(R.id.toggle) != null){
                                                CheckBox toggle = v.findViewById(R.id.toggle);
                                                if (!toggle.isChecked()){
                                                    bErrCount++;
                                                    setErrorMessageTopBottom(R.string.accept_privacy);
                                                }
                                            }
                                        }
                                    }

                                    //submit the data
                                    if (bErrCount == 0 && eErrCount == 0 && haveNetConnection()) {
                                        // A submit still running is cancelled before the new one
                                        // starts; the task receives this task's own mData map.
                                        if (submitTask != null) {
                                            submitTask.cancel(true);
                                        }
                                        submitTask = new FormDataSubmitTask(mData, getActivity());
                                        submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post_url);
                                    } else {
                                        // With any error, or without a connection, nothing is sent
                                        // and the phone buzzes.
                                        vibrate.vibrate(250);
                                        hideProgressDialog();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    // Styling pass over every child of form_body, run once after all widgets
                    // exist.
                    int childCount = form_body.getChildCount();
                    try {
                        for (int j = 0; j < childCount; j++) {
                            View v = form_body.getChildAt(j);
                            if (v != null) {
                                if (v instanceof ElevationEditText
                                 || v instanceof Spinner) {

                                    // The default border is drawn first and then replaced by the
                                    // focus border below, so fields start in the focus colour.
                                    Utils.onDrawBoarder(v, defaultStrokeColor, "");
                                    if (v instanceof ElevationEditText) {
                                        ElevationEditText editText = (ElevationEditText) v;
                                        editText.setTextColor(ColorParser.parseColor(styleMap.get("text_color")));
                                        editText.setTextSize(Float.valueOf(styleMap.get("text_size")));
                                        //prefill highlight requested field
                                        if (j == 2) {
                                            // Child 2 is the first field when a header exists
                                            // (header, top banner, field), but the second field
                                            // when there is no header.
                                            editText.requestFocus();
                                        }
                                        editText.setHintTextColor(ColorParser.parseColor(styleMap.get("hint_text_color")));
                                    }
                                    Utils.onDrawBoarder(v, onFocusStrokeColor, "onFocus");
                                }
                                // Button covers the submit button; it is lower-cased when the
                                // style's uppercase flag is NO, otherwise it keeps the upper-case
                                // text set when it was made.
                                if (v instanceof Button) {
                                    Button btn = ((Button) v);
                                    btn.setTextColor(ColorParser.parseColor(styleMap.get("submit_button_text_color")));
                                    btn.setTextSize(Float.valueOf(styleMap.get("submit_button_text_size")));
                                    if (styleMap.get("submit_button_text_is_uppercase").equalsIgnoreCase("NO")) {
                                        btn.setText(btn.getText().toString().toLowerCase());
                                    }
                                }
                                if (v instanceof TextView) {
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        // A style size that does not parse stops the pass, leaving later children
                        // unstyled.
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                    // The progress dialog is hidden on each way out, including both catch blocks.
                    hideProgressDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgressDialog();
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                hideProgressDialog();
            }
            hideProgressDialog();
        }
    }

    /**
     * Posts the collected values as a form-encoded request while a progress dialog shows, then
     * shows a dialog chosen by the server's reply code.
     */
    private class FormDataSubmitTask extends AsyncTask<String, Void, String> {
        private HashMap<String, String> mData = new HashMap<String, String>();
        private Context mCtx;

        public FormDataSubmitTask(HashMap<String, String> data, Context ctx) {
            super();
            // The map is kept by reference; values the caller writes into it before doInBackground
            // reads it are sent as well.
            mData = data;
            mCtx = ctx;
        }

        /**
         * Shows the progress dialog and schedules it to be hidden after 10000 ms, so it never
         * stays up longer than that even if the request hangs; onPostExecute usually hides it
         * sooner.
         */
        @Override
        protected void onPreExecute() {
            showProgressDialog();
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    },
                    10000);
        }

        /**
         * Sends every mData entry as a UTF-8 form field with its value trimmed and returns the
         * reply body. Any exception is printed and leaves the empty string, which onPostExecute
         * reports as a failed registration.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            //params comes from the execute() call: params[0] is the url.
            HttpPost httpPost = new HttpPost(params[0]);
            String result = "";
            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(mData.size());
                for (Map.Entry<String, String> entry : mData.entrySet()) {
                    // A null value makes trim throw; the generic catch then leaves the result
                    // empty.
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().trim()));
                }
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                // Execute HTTP Post Request
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    try {
                        result = EntityUtils.toString(response.getEntity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down after every attempt, successful or not.
                httpClient.getConnectionManager().shutdown();
            }

            return result;
        }

        /**
         * Turns the reply into a dialog: code 200 shows the server's message and closes the form
         * on OK, code 201 shows the registration-failed alert, and any other code shows nothing. A
         * reply without a numeric code throws JSONException, which is printed, with no dialog.
         */
        @Override
        protected void onPostExecute(String result) {
            hideProgressDialog();
            JSONObject jObject = null;
            try {
                if (!result.trim().equals("") && result != null) {
                    try {
                        jObject = new JSONObject(result);
                        Integer errorCode = jObject.getInt("code");
                        String message = jObject.optString("message");

                        if (errorCode != 0) {
                            if (errorCode == 200) {
                                showSuccessMessage(message);
                            }
                            if (errorCode == 201) {
                                showFailureAlert(getResources().getString(R.string.registration_failed));
                            }
                        }
                        hideProgressDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                } else {
                    // An empty reply, from a failed request or an empty body, is shown as a failed
                    // registration.
                    hideProgressDialog();
                    showFailureAlert(getResources().getString(R.string.registration_failed));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
