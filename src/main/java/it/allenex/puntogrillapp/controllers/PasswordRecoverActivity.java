/*
 * Shows a password-recovery screen that builds a label, an email field and a send button in code
 * inside the layout's container. Their texts and alert messages come from the controller_args JSON
 * passed as an intent extra, with fallbacks from the global tcpos_ui_style JSON. onCreate parses
 * both sources first, then builds the content, then applies the style rules, so each step finds
 * the state the previous one filled. A click validates the address and starts the inner
 * PasswordRecoverRequest, which posts the configured userid and the email over HTTP. Its listener
 * callbacks post a dialog to the main thread, and the success dialog closes the screen with
 * RESULT_OK.
 */
package it.allenex.puntogrillapp.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import it.allenex.puntogrillapp.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Activity state is filled in onCreate and read later by the click handler and the request
 * callbacks; the three alert strings are the only values shared with the inner request class.
 */
public class PasswordRecoverActivity extends ZenteTixActivity {

    /**
     * Root LinearLayout to which onCreateContentView appends the label, the field and the button
     * in that order, so they stack top to bottom.
     */
    private LinearLayout container;
    /**
     * Kept as a field because the send button's click handler reads the typed address from it
     * after onCreateContentView returns.
     */
    private EditText editText;
    /**
     * Inflated root returned by setContentView; styleItemsInView styles it directly for rule key
     * "#" and searches it by tag for any other key.
     */
    private View view;
    /**
     * Holds the most recently started request so that a new click can cancel one that is still
     * RUNNING before replacing it.
     */
    private PasswordRecoverRequest passwordRecoverRequest;

    /*
     * MIA variables
     */
    private LinkedTreeMap<String, Object> controller_args = null; // args
    /**
     * Taken from the "styles" entry of controller_args; only used to find the nested "items" list.
     */
    private ArrayList<LinkedTreeMap> styles = null; // styles object
    /**
     * Stays null when no style carries "items"; styleItemsInView then throws on the null list
     * inside its own try and applies nothing.
     */
    private ArrayList<LinkedTreeMap> style_items = null; // styles items
    /**
     * Component descriptors from controller_args; each has a "name" that selects which view or
     * string it configures in onCreateContentView.
     */
    private ArrayList<LinkedTreeMap> components = null;

    /**
     * Alert texts start empty and are filled first from components, then from tcpos_ui_style
     * resources when still at most one character long.
     */
    private String validation_alert_string = "";
    private String error_alert_string = "";
    private String success_alert_string = "";

    // STYLE //////////////////////////////////////////////////////////////////////
    // inizializzare i vari elementi dell'interfaccia dalle impostazioni del json tcpos_ui_style
    private JSONObject tcpos_ui_style = new JSONObject();

    /**
     * Order matters here: tcpos_ui_style and controller_args must be parsed before
     * onCreateContentView reads them, and the content must exist before styleItemsInView looks up
     * views by tag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE //////////////////////////////////////////////////////////////////////
        // inizializzare i vari elementi dell'interfaccia dalle impostazioni del json
        String tcpos_ui_style_string = IPConstants.getKeySafely("tcpos_ui_style");

        // On a missing or malformed style string the field keeps its empty JSONObject, so every
        // later optString returns "" instead of throwing.
        try {
            tcpos_ui_style = new JSONObject(tcpos_ui_style_string);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // ////////////////////////////////////////////////////////////////////////////////////////////

        // main view from
        view = this.setContentView(R.layout.password_recover_activity, R.id.container);
        container = (LinearLayout) findViewById(R.id.container);

        // loading controller args
        try {
            // The extra holds a JSON string parsed into a tree map; if the extras, the key or the
            // parse fails, an empty map is used and the later lookups return null.
            controller_args = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(getActivity().getIntent().getExtras().getString("controller_args"), LinkedTreeMap.class);
        } catch (Exception e) {
            e.printStackTrace();
            controller_args = new LinkedTreeMap<>();
        }

        // loading styles
        try {
            // A missing key yields null without an exception, so the fallback to an empty list
            // only applies when the value is not a list.
            styles = (ArrayList<LinkedTreeMap>) controller_args.get("styles");
        } catch (Exception e) {
            e.printStackTrace();
            styles = new ArrayList<>();
        }

        // loading components
        try {
            components = (ArrayList<LinkedTreeMap>) controller_args.get("components");
        } catch (Exception e) {
            e.printStackTrace();
            components = new ArrayList<>();
        }

        // casting style items
        try {
            // Scans every style and keeps the last one that has an "items" key; a null styles list
            // throws here and leaves style_items as an empty list.
            for (LinkedTreeMap current_style : styles){
                if (current_style.keySet().contains("items")){
                    style_items = (ArrayList<LinkedTreeMap>) current_style.get("items");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            style_items = new ArrayList<>();
        }

        // populate main view
        onCreateContentView();

        // styling item in view
        styleItemsInView();

        // Dismisses any progress dialog still on screen once the screen is built; the request
        // later shows and hides its own.
        hideProgressDialog();
    }

    /**
     * Builds the view content: top label, email field and send button,
     * then binds the MIA components to them.
     */
    @Override public void onCreateContentView() {
        // [INIT CUSTOM LAYOUT (content_view) PROPERTIES VAR]

        // default margin
        int _default_margin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        // Both smaller margins are added to the default margin as vertical padding for the field
        // and the button.
        int _default_margin_small = getResources().getDimensionPixelOffset(R.dimen.default_margin_small);
        int _default_margin_tiny = getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny);

        //	CREAZIONE AUTOMATICA DI UNA LABEL PER VISUALIZZARE IL TESTO DI CONFERMA/RIFIUTO!!
        TextView txt_top_label = new TextView(this);
        // The label spans the full width with the default margin on all four sides and the same
        // value as inner padding; its text is set later by the component binding.
        LayoutParams layParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layParam.setMargins(getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin));
        txt_top_label.setLayoutParams(layParam);
        txt_top_label.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin));
        txt_top_label.setTextColor(0xff333333);
        txt_top_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        txt_top_label.setGravity(Gravity.CENTER);
        txt_top_label.setTypeface(FontManager.getInstance(this).getFont("ProximaNovaA-Light"));
        container.addView(txt_top_label);

        // CREAZIONE AUTOMATICA DELLA CASELLA DI TESTO PER I PARAMETRI DI INPUT/OUTPUT

        editText = new EditText(this);
        // The field has no top margin because the label's bottom margin already separates the two
        // views.
        LayoutParams editTextLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.default_margin), 0, getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin));
        editText.setLayoutParams(editTextLayoutParams);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Email variation so the soft keyboard offers an address layout; together with single line
        // and IME_ACTION_DONE the field accepts one address.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color")));
        editText.setHintTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color")));
        editText.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("edit_texts_font")));
        editText.setBackgroundDrawable(Utils.getCustomDrawable(this,
                Color.WHITE, // Normal state color
                Color.WHITE, // Pressed state color
                0xffefefef, // border color
                0f, // border width
                1, // corner radius
                0f)); // margin
        // Vertical padding is default plus tiny margin, matching the send button so both controls
        // have the same height.
        editText.setPadding(_default_margin, _default_margin + _default_margin_tiny, _default_margin, _default_margin + _default_margin_tiny);
        container.addView(editText);

        // [INIT CUSTOM COMPONENT (Button) PROPERTIES VAR]
        final TextView sendButton = new TextView(this);
        LayoutParams customComponentSendButtonLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        customComponentSendButtonLayoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        customComponentSendButtonLayoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        customComponentSendButtonLayoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.default_margin);
        sendButton.setLayoutParams(customComponentSendButtonLayoutParams);
        sendButton.setPadding(_default_margin, _default_margin + _default_margin_tiny, _default_margin, _default_margin + _default_margin_tiny);
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sendButton.setMaxLines(1);
        sendButton.setSingleLine(true);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        sendButton.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));

        // Button colors, border width, corner radius and margin all come from tcpos_ui_style; the
        // three colors use 0 as the fallback passed to parseColor.
        sendButton.setBackgroundDrawable(Utils.getCustomDrawable(this,
                ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_normal"), 0), // Normal state color
                ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_pressed"), 0), // Pressed state color
                ColorParser.parseColor(tcpos_ui_style.optString("buttons_border_color"), 0), // border color
                Float.parseFloat(tcpos_ui_style.optString("buttons_border_width")), // border width
                Float.parseFloat(tcpos_ui_style.optString("buttons_corner_radius")), // corner radius
                Float.parseFloat(tcpos_ui_style.optString("buttons_margin")))); // margin
        container.addView(sendButton);

        // MIA components binding

        try {
            // One try wraps the whole loop, so an exception on one component, such as a missing
            // key whose null value is dereferenced, stops binding the remaining components but
            // keeps what was already set.
            for (LinkedTreeMap current_component : components){
                // In a form_component only fields are read: an email field supplies the hint and
                // the validation message, and a button field named send_button supplies the button
                // text.
                if (current_component.get("name").toString().equalsIgnoreCase("form_component")){
                    LinkedTreeMap current_component_args = (LinkedTreeMap) current_component.get("args");
                    LinkedTreeMap inline_model_conf = (LinkedTreeMap) current_component_args.get("inline_model_conf");

                    ArrayList<LinkedTreeMap> fields = (ArrayList<LinkedTreeMap>) inline_model_conf.get("fields");

                    for (LinkedTreeMap current_field : fields){
                        // data_type is checked before control_type, so a field whose data_type is
                        // email never reaches the button branch.
                        if (current_field.get("data_type").toString().equalsIgnoreCase("email")){

                            String raw_str_key = current_field.get("placeholder").toString();

                            Logger.onChannel(Channel.DEBUG, "# password recover activity 'sendButton' key is : " + raw_str_key);
                            // Localization works on the raw key from the JSON, so the placeholder
                            // holds a key to translate rather than the final text.
                            String localized_string = StringUtils.localizeRaw(this.getContext(), raw_str_key);
                            Logger.onChannel(Channel.DEBUG, "# password recover activity 'sendButton' key (localized) is : " + raw_str_key);
                            editText.setHint(localized_string);

                            // Stored unlocalized; showAlertWithText localizes it when the alert is
                            // shown.
                            validation_alert_string = current_field.get("validation_error").toString();

                        } else if (current_field.get("control_type").toString().equalsIgnoreCase("button") && current_field.get("name").toString().equalsIgnoreCase("send_button")){

                            String raw_str_key = current_field.get("placeholder").toString();

                            Logger.onChannel(Channel.DEBUG, "# password recover activity 'sendButton' key is : " + raw_str_key);
                            String localized_string = StringUtils.localizeRaw(this.getContext(), raw_str_key);
                            Logger.onChannel(Channel.DEBUG, "# password recover activity 'sendButton' key (localized) is : " + raw_str_key);
                            sendButton.setText(localized_string);
                        }
                    }

                } else if (current_component.get("name").toString().equalsIgnoreCase("mia.uicontrol")) {

                    LinkedTreeMap current_component_args = (LinkedTreeMap) current_component.get("args");

                    // Only the label identifier is handled for this component type; other ui
                    // controls are ignored.
                    if (current_component_args.get("ui_view_identifier").toString().equalsIgnoreCase("mia.ui.label")){

                        LinkedTreeMap ui_view_properties = (LinkedTreeMap) current_component_args.get("ui_view_properties");
                        String raw_str_key = ui_view_properties.get("text").toString();

                        Logger.onChannel(Channel.DEBUG, "# [A] password recover activity 'label' key is : " + raw_str_key);
                        String localized_string = StringUtils.localizeRaw(this.getContext(), raw_str_key);
                        Logger.onChannel(Channel.DEBUG, "# [A] password recover activity 'label' key (localized) is : " + raw_str_key);
                        txt_top_label.setText(localized_string);
                    }

                } else if (current_component.get("name").toString().equalsIgnoreCase("mia.ui.label")){

                    // Same effect as the mia.uicontrol label branch but with the text directly in
                    // args; when both appear, the later component in the list wins.
                    LinkedTreeMap current_component_args = (LinkedTreeMap) current_component.get("args");

                    if (current_component_args != null && current_component_args.get("text") != null){
                        String raw_str_text = current_component_args.get("text").toString();

                        Logger.onChannel(Channel.DEBUG, "# [B] password recover activity 'label' key is : " + raw_str_text);
                        String localized_string = StringUtils.localizeRaw(this.getContext(), raw_str_text);
                        Logger.onChannel(Channel.DEBUG, "# [B] password recover activity 'label' key (localized) is : " + raw_str_text);
                        txt_top_label.setText(localized_string);
                    }

                } else if (current_component.get("name").toString().equalsIgnoreCase("mia.alert_view")) {

                    LinkedTreeMap current_component_args = (LinkedTreeMap) current_component.get("args");

                    // The uid selects which alert text the title fills; the validation_error_alert
                    // title becomes the text shown when the request fails.
                    if (current_component.get("uid").toString().equalsIgnoreCase("success_alert")){
                        success_alert_string = current_component_args.get("title").toString();
                    }

                    if (current_component.get("uid").toString().equalsIgnoreCase("validation_error_alert")){
                        error_alert_string = current_component_args.get("title").toString();
                    }

                } else if (current_component.get("name").toString().equalsIgnoreCase("std_navbar_styler")) {

                    LinkedTreeMap current_component_args = (LinkedTreeMap) current_component.get("args");

                    // A non-null title is localized and shown in the nav bar in dark gray; a
                    // missing or null title hides the nav bar text instead.
                    if (current_component_args != null && current_component_args.containsKey("title") && current_component_args.get("title") != null){
                        String label_current_page = StringUtils.localizeRaw(this.getContext(), current_component_args.get("title").toString());
                        ableNavTextColor(label_current_page, 0xff333333);
                    } else {
                        disableNavText();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        //	setup di: alert type error senza istanziare una nuova classe!!

        if (tcpos_ui_style.optJSONObject("reg_form_errors") != null && (this.success_alert_string == null || this.success_alert_string.length() <= 1)){
            this.success_alert_string = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("recovery_success"));
        }

        if (tcpos_ui_style.optJSONObject("reg_form_errors") != null && (this.error_alert_string == null || this.error_alert_string.length() <= 1)){
            this.error_alert_string = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("recovery_error"));
        }

        if (tcpos_ui_style.optJSONObject("reg_form_errors") != null && (this.validation_alert_string == null || this.validation_alert_string.length() <= 1)){
            this.validation_alert_string = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("recovery_not_valid"));
        }

        // Setting listeners
        container.setBackgroundColor(Color.WHITE);

        // The click handler captures editText and the alert strings, so it sees whatever binding
        // and fallback left in them.
        sendButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                String email = editText.getText().toString();
                // An invalid address shows the validation alert as an error, so the screen stays
                // open and no request starts.
                if (EmailUtils.isValidAddress(email)) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(container.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                    // Only a request still RUNNING is cancelled; a finished or pending one is
                    // simply replaced by the new instance.
                    if (passwordRecoverRequest != null && passwordRecoverRequest.getStatus() == Status.RUNNING) {
                        passwordRecoverRequest.cancel(true);
                    }

                    passwordRecoverRequest = new PasswordRecoverRequest(PasswordRecoverActivity.this, email);
                    // Runs on the thread pool executor so it does not wait behind other AsyncTasks
                    // on the default serial executor.
                    passwordRecoverRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                } else {

                    showAlertWithText(validation_alert_string, true);
                }

            }

        });

        //nascondo la tastiera automaticamente

        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard after the content is built, so it does not cover the form when the
        // screen opens.
        inputManager.hideSoftInputFromWindow(container.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    /**
     * Shows a one-button dialog with the localized text; for errors OK only dismisses, while for
     * success it also sets RESULT_OK and leaves the screen.
     */
    private void showAlertWithText(String alert_string, final boolean is_error){

        // Building the error alert
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PasswordRecoverActivity.this);

        // set dialog message
        alertDialogBuilder.setMessage(StringUtils.localizeRaw(this.getContext(), alert_string))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                        dialog.cancel();

                        if (!is_error){
                            // When embedded in a parent activity the result is set on the parent,
                            // otherwise on this activity, always reusing the intent that started
                            // it.
                            if (getParent() == null) {
                                setResult(RESULT_OK, getIntent());
                            } else {
                                getParent().setResult(RESULT_OK, getIntent());
                            }
                            // Leaving through onBackPressed returns the result just set to the
                            // caller.
                            onBackPressed();
                        }
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Applies only style items whose id is "container"; each rule maps a target to a style map
     * that is turned into a JSONObject for MIAStyler.
     */
    private void styleItemsInView(){

        try {
            // The outer try covers a null style_items list; the inner try means a failing rule
            // stops the remaining rules of that item while later items still run.
            for (LinkedTreeMap current_style_element : style_items){

                String style_id = current_style_element.get("id").toString();
                LinkedTreeMap style_rules = (LinkedTreeMap) current_style_element.get("rules");

                if (style_id.equalsIgnoreCase("container")){

                    try {
                        for (@SuppressWarnings("rawtypes") Map.Entry current_rule : (Set<Map.Entry>) style_rules.entrySet()){
                            if (current_rule != null && current_rule.getKey() != null && current_rule.getValue() != null){

                                LinkedTreeMap style = (LinkedTreeMap)current_rule.getValue();

                                // The key "#" targets the root view itself; any other key is a
                                // view tag searched below the root with findViewWithTag.
                                if( (current_rule.getKey() != null && ((String)current_rule.getKey()).compareToIgnoreCase("#") == 0) ){
                                    MIAStyler.bindStyle(this, view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(style)));
                                } else {
                                    MIAStyler.bindStyle(this, view.findViewWithTag(current_rule.getKey()), JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(style)));
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one recovery call: onPreExecute builds the parameters and shows progress on the UI
     * thread, doInBackground runs the HTTP helper, and the listener callbacks report the outcome.
     */
    class PasswordRecoverRequest extends AsyncTask<Void, Void, Void> implements HttpBackgroundThread.OnDownloadListener {

        /*
         * Data
         */
        private String url = null;
        private String userid = null;
        private String email = null;

        private ArrayList<NameValuePair> params = null;
        private HttpBackgroundThread httpBackgroundThread = null;
        /**
         * The activity is passed as the context of the HTTP helper.
         */
        private PasswordRecoverActivity activity = null;

        public PasswordRecoverRequest(PasswordRecoverActivity activity, String email) {
            super();
            this.activity = activity;
            this.email = email;
        }

        @Override protected void onPreExecute(){
            super.onPreExecute();

            // Endpoint and parameters are set here rather than in the constructor, so they are
            // prepared on the UI thread just before the background work starts.
            url = "https://api.service.example/auth/resetpassword.php";
            // The userid comes from a string resource, so every request from this app sends the
            // same value alongside the typed email.
            userid = getResources().getString(R.string.user_id);

            params = new ArrayList<>();
            params.add(new BasicNameValuePair("userid", userid));
            params.add(new BasicNameValuePair("email", email));

            Logger.onChannel(Channel.DEBUG, "# FINAL URL TO CALL IS : " + url);

            // The helper's own dialog is disabled below, so this is the only progress indicator
            // for the request.
            showProgressDialog();
        }

        @Override protected Void doInBackground(Void... params) {

            httpBackgroundThread = new HttpBackgroundThread(activity, url, this);
            httpBackgroundThread.setTag("POST");
            httpBackgroundThread.setReq_mode("POST");
            httpBackgroundThread.setResp_type(11);
            httpBackgroundThread.setShowDialog(false); // the AsyncTask has its ProgressDialog
            httpBackgroundThread.setPostParams(this.params);
            // run() is called directly within doInBackground rather than on a separate thread.
            httpBackgroundThread.run();

            return null;
        }

        /**
         * Does nothing beyond the superclass call; the outcome is handled in the download listener
         * callbacks.
         */
        @Override protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        /**
         * Image downloads are not requested by this task, so this callback only logs.
         */
        @Override public void onImageDownloadComplete(ResponseObject result,int httpStatusCode, int responseCode, Class<?> type, String tag, String imageFullPathString)
        {
            Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onImageDownloadComplete");
        }

        @Override public void onJSONDownloadListener(ResponseObject result, Class<?> type, String tag, String jsonRawResponse)
        {
            Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onJSONDownloadListener");

            // Any non-null body that can be read as text counts as success; its content is not
            // inspected. If there is no input stream at all, no alert appears and only the
            // progress dialog is hidden.
            if (result.getInputStream() != null){

                String responseString = null;
                try {
                    responseString = Utils.inputStreamToString(result.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (responseString != null){

                    // Dialogs are posted to the main looper so they are built on the UI thread,
                    // whichever thread delivers the callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override public void run() {
                            showAlertWithText(success_alert_string, false);
                        }
                    });

                } else { // errore !

                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override public void run() {
                            showAlertWithText(error_alert_string, true);// display error msg
                        }
                    });
                }
            }

            // Progress is hidden on every path through this callback, including when no alert is
            // shown.
            hideProgressDialog();
        }

        /**
         * Any transport failure shows the same error text as an unreadable response, and the
         * screen stays open.
         */
        @Override public void onError(ResponseObject result, Class<?> type, String tag)
        {
            hideProgressDialog();// hidding loading

            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override public void run() {
                    showAlertWithText(error_alert_string, true);// display error msg
                }
            });

        }
    }

    /**
     * Resolves a string resource by name in this package; getIdentifier returns 0 for an unknown
     * name, and getString then throws Resources.NotFoundException.
     */
    private String getStringFromJSONStyle(String keyFromJSONSTyle){
        int stringResourceId = PasswordRecoverActivity.this.getResources().getIdentifier(keyFromJSONSTyle, "string", PasswordRecoverActivity.this.getPackageName());
        return PasswordRecoverActivity.this.getResources().getString(stringResourceId);
    }
}
