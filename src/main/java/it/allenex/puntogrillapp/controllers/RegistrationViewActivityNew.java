/*
 * Builds a user registration screen entirely in code, validates it and posts it to a registration
 * endpoint in the background. onCreate loads a style JSON and then calls onCreateContentView. That
 * method stacks the name, surname, email, telephone and two password fields, separators and three
 * consent rows into the inner layout, then adds the register button to its own container. Labels,
 * colours, fonts and message keys are read from the style JSON throughout. Tapping register runs
 * the field checks in a fixed order and, if all pass, starts a RegistrationRequest. The request's
 * listener callbacks parse the reply and either show an error or return the email and password to
 * the caller with RESULT_OK.
 */
package it.allenex.puntogrillapp.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.core.Md5Encoder;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import it.allenex.puntogrillapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegistrationViewActivityNew extends ZenteTixActivity {

    /**
     * Root view returned by setContentView; every later findViewById and the window token used to
     * hide the keyboard come from it, so it must be set before onCreateContentView runs.
     */
    private View view;
    /**
     * Vertical layout that receives the fields, separators and consent rows in the order they are
     * added, which is the order the user sees.
     */
    private LinearLayout inner;
    private TextView navBarTitle;
    private EditText nameEditText, surnameEditText, emailEditText, telephoneEditText, passwordEditText, confirmPasswordEditText;
    private LinearLayout termsContainer, communicationsContainer, promotionsContainer;
    private TextView termsLabel, communicationsLabel, promotionsLabel, register;
    private CheckBox termsCheckBox, communicationsCheckBox, promotionsCheckBox;
    /**
     * Most recent background submission, kept so a new tap on register can cancel one that is
     * still running.
     */
    private RegistrationRequest registrationRequest;

    /**
     * Starts as an empty object, so if parsing in onCreate fails the field is still non-null and
     * the opt lookups return empty values instead of a stale style.
     */
    private JSONObject tcpos_ui_style = new JSONObject();

    private Pattern pattern;
    private Matcher matcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The style JSON comes from a configuration string; any parse or lookup exception is
            // only printed, leaving the empty default in place.
            tcpos_ui_style = new JSONObject(IPConstants.getKeySafely("tcpos_ui_style"));
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // The layout must be inflated before the lookups below, since inner and the register
        // container are found inside the returned view.
        view = setContentView(R.layout.registration_view_activity_new, R.id.container);
        inner = (LinearLayout) view.findViewById(R.id.inner);
        navBarTitle = getNavBarTextView();

        // Content is built only after the style, inner layout and nav bar title are in place,
        // because every builder reads the style object.
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        pattern = Pattern.compile(DATE_PATTERN);
        // Title text is a fixed resource, and its colour is a hard-coded hex string rather than a
        // value from the style.
        navBarTitle.setText(getResources().getString(R.string.registration));
        navBarTitle.setTextColor(ColorParser.parseColor("333333"));

        // name edit text
        nameEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_name")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        inner.addView(nameEditText);

        // separator
        View separator = buildSeparator(true);
        inner.addView(separator);

        // surname edit text
        surnameEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_surname")), EditorInfo.IME_ACTION_DONE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        inner.addView(surnameEditText);

        // separator
        separator = buildSeparator(true);
        inner.addView(separator);

        // email edit text
        emailEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_email")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inner.addView(emailEditText);

        // separator
        separator = buildSeparator(true);
        inner.addView(separator);

        // telephone edit text
        telephoneEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_tel")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_PHONE);
        inner.addView(telephoneEditText);

        // separator
        separator = buildSeparator(true);
        inner.addView(separator);

        // password edit text
        passwordEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_pwd1")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inner.addView(passwordEditText);

        // separator
        separator = buildSeparator(true);
        inner.addView(separator);

        // confirm_password edit text
        confirmPasswordEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_pwd2")), EditorInfo.IME_ACTION_DONE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inner.addView(confirmPasswordEditText);

        // separator
        separator = buildSeparator(true);
        inner.addView(separator);

        // accept terms and conditions and privacy policy
        termsContainer = buildHorizontalContainer();
        termsLabel = buildGenericLeftTextView("Ho preso visione e accetto la Privacy Policy e i Termini e Condizioni di Servizio (leggi qui) - OBBLIGATORIO");
        // Tapping the label opens the terms screen instead of toggling the checkbox, so the user
        // must tick the box separately.
        termsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.onChannel(Channel.DEBUG, "# CLICKED TERMS AND CONDITIONS BUTTON");
                // The target screen is chosen from a configuration key and resolved by
                // NavigationFactory, so changing that key changes which screen opens.
                Intent i = NavigationFactory.getInstance().getIntentByInstance(RegistrationViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_terms_and_conditions"));
				// The intent gets an isChild flag set to true before it is started through the
				// permission-aware launcher.
				Utils.copyBundleValue("isChild", true, i);
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(RegistrationViewActivityNew.this, i);
			}
        });
        // Every consent box starts unchecked, so the user has to tick the terms box before
        // registering.
        termsCheckBox = buildSelectionCheckBox(false);
        termsContainer.addView(termsLabel);
        termsContainer.addView(termsCheckBox);
        inner.addView(termsContainer);

        // separator
        separator = buildSeparator(true);
        inner.addView(separator);

        // accept receiving communications
        communicationsContainer = buildHorizontalContainer();
        communicationsLabel = buildGenericLeftTextView("Desidero iscrivermi alla newsletter per ricevere comunicazioni e informazioni promozionali - FACOLTATIVO");
        communicationsCheckBox = buildSelectionCheckBox(false);
        communicationsContainer.addView(communicationsLabel);
        communicationsContainer.addView(communicationsCheckBox);
        inner.addView(communicationsContainer);

        // separator
        separator = buildSeparator(true);
        inner.addView(separator);

        // The newsletter row is hidden only when the flag is exactly "0", compared
        // case-insensitively. A missing flag gives an empty string from optString, so the row
        // stays visible.
        if (tcpos_ui_style.optJSONObject("reg_form_options").optString("has_communications_checkbox").equalsIgnoreCase("0")) {
            communicationsContainer.setVisibility(View.GONE);
        }

        // accept receiving promotions from program
        promotionsContainer = buildHorizontalContainer();
        promotionsLabel = buildGenericLeftTextView("Desidero ricevere offerte personalizzate, in base alla profilazione e all'analisi delle mie scelte e delle abitudini di consumo - FACOLTATIVO");
        promotionsCheckBox = buildSelectionCheckBox(false);
        promotionsContainer.addView(promotionsLabel);
        promotionsContainer.addView(promotionsCheckBox);
        inner.addView(promotionsContainer);

        // Same rule as the newsletter row: only "0" hides it. A hidden row also forces its value
        // to 0 in the submitted parameters.
        if (tcpos_ui_style.optJSONObject("reg_form_options").optString("has_promotions_checkbox").equalsIgnoreCase("0")) {
            promotionsContainer.setVisibility(View.GONE);
        }

        // register button
        LinearLayout.LayoutParams registerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        registerLayoutParams.gravity = Gravity.CENTER;

        register = new TextView(this);
        register.setLayoutParams(registerLayoutParams);
        register.setGravity(Gravity.CENTER);
        register.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        register.setMaxLines(1);
        register.setSingleLine(true);
        register.setText(getResources().getString(R.string.lg_btn_register).toUpperCase());
        int textColor = ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color"));
        register.setTextColor(textColor);
        // Background is a state drawable built from the style's normal, pressed and border
        // colours, each parsed with a fallback argument of 0.
        register.setBackgroundDrawable(Utils.getCustomDrawable(this, ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_normal"), 0), ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_pressed"), 0), ColorParser.parseColor(tcpos_ui_style.optString("buttons_border_color"), 0), 0.0F, 0.0F, 0.0F));
        register.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        // Horizontal padding is default_margin and vertical padding is default_margin plus
        // default_margin_tiny, the same insets the form fields use, so the button lines up with
        // them.
        register.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), (getResources().getDimensionPixelOffset(R.dimen.default_margin)
                + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)), getResources().getDimensionPixelOffset(R.dimen.default_margin), (getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)));
        register.setOnClickListener(registerClickListener);
        // The button goes into a separate container from the layout rather than into inner.
        LinearLayout container = (LinearLayout) view.findViewById(R.id.register_container);
        container.addView(register);

        // Any progress dialog still showing is dismissed once the form is built.
        hideProgressDialog();
    }

    /**
     * Creates one single-line form field. The caller supplies the hint, the IME action and the
     * input type, and colours and font come from the style's edit_texts keys.
     */
    private EditText buildFormEditText(String hint, int imeOptions, int inputType) {
        EditText edit = new EditText(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        edit.setLayoutParams(layoutParams);
        edit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Transparent background removes the default underline, so the thin separators are the
        // only visual dividers between fields.
        edit.setBackgroundColor(Color.TRANSPARENT);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        edit.setMaxLines(1);
        edit.setSingleLine(true);
        edit.setImeOptions(imeOptions);
        edit.setInputType(inputType);
        edit.setHint(hint);
        int textColor = ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color"));
        edit.setTextColor(textColor);
        int hintTextColor = ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color"));
        edit.setHintTextColor(hintTextColor);
        edit.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), (getResources().getDimensionPixelOffset(R.dimen.default_margin)
                + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)), getResources().getDimensionPixelOffset(R.dimen.default_margin), (getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)));
        edit.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("edit_texts_font")));
        return edit;
    }

    /**
     * Horizontal row padded by default_margin on the left and right only; its vertical spacing
     * comes from the padding of the label and checkbox inside it.
     */
    private LinearLayout buildHorizontalContainer() {
        LinearLayout hContainer = new LinearLayout(this);
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hContainer.setLayoutParams(llLayoutParams);
        hContainer.setOrientation(LinearLayout.HORIZONTAL);
        hContainer.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), 0, getResources().getDimensionPixelOffset(R.dimen.default_margin), 0);
        return hContainer;
    }

    /**
     * Width 0 with weight 1 makes the label fill whatever width the checkbox leaves, wrapping to
     * at most five lines. Text colour is fixed black and only the font comes from the style.
     */
    private TextView buildGenericLeftTextView(String labelText) {
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams textViewlayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewlayoutParams.weight = 1;
        textViewlayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        textView.setLayoutParams(textViewlayoutParams);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setMaxLines(5);
        textView.setSingleLine(false);
        textView.setText(labelText);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));
        // No left padding because the row already adds default_margin; the right padding keeps the
        // text clear of the checkbox.
        textView.setPadding(0, (getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)), getResources().getDimensionPixelOffset(R.dimen.default_margin), (getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)));
        return textView;
    }

    /**
     * Vertical padding matches the label's, so the checkbox lines up with the label.
     */
    private CheckBox buildSelectionCheckBox(boolean checked) {
        CheckBox checkBox = new CheckBox(this);
        LinearLayout.LayoutParams checkBoxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkBoxLayoutParams.gravity = Gravity.CENTER;
        checkBox.setLayoutParams(checkBoxLayoutParams);
        checkBox.setChecked(checked);
        checkBox.setPadding(0, (getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)), 0, (getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny)));

        return checkBox;
    }

    /**
     * With margins the line is one density unit high, truncated to int, and inset by
     * default_margin on each side. Without margins it is twice that and full width. For example,
     * density 2.75 gives 2 px with margins and 5 px without. Every call here passes true.
     */
    private View buildSeparator(boolean withMargins) {
        View separator = new View(this);
        LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, withMargins ? (int) getResources().getDisplayMetrics().density : (int) (getResources().getDisplayMetrics().density * 2));
        separatorLayoutParams.leftMargin = (withMargins ? getResources().getDimensionPixelOffset(R.dimen.default_margin) : 0);
        separatorLayoutParams.rightMargin = (withMargins ? getResources().getDimensionPixelOffset(R.dimen.default_margin) : 0);
        separator.setLayoutParams(separatorLayoutParams);
        separator.setBackgroundColor(0xFFEFEFEF);

        return separator;
    }

    /**
     * Either argument may be null, in which case that part is not set. The single OK button just
     * cancels the dialog.
     */
    private void showAlertWithText(String title, String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null)
            builder.setTitle(title);
        if (msg != null)
            builder.setMessage(msg);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private TextWatcher dateOfBirthTextWatcher = new TextWatcher() {
        private String current = "";
        private String ddmmyyyy = "DDMMYYYY";
        private Calendar cal = Calendar.getInstance();

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(current)) {
                String clean = s.toString().replaceAll("[^\\d]", "");
                String cleanC = current.replaceAll("[^\\d]", "");

                int cl = clean.length();
                int sel = cl;
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                if (clean.equals(cleanC)) sel--;

                if (clean.length() < 8) {
                    clean = clean + ddmmyyyy.substring(clean.length());
                } else {
                    int day = Integer.parseInt(clean.substring(0, 2));
                    int mon = Integer.parseInt(clean.substring(2, 4));
                    int year = Integer.parseInt(clean.substring(4, 8));

                    mon = mon > 12 ? 12 : mon;
                    cal.set(Calendar.MONTH, mon - 1);
                    year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
                    cal.set(Calendar.YEAR, year);
                    // ^ first set year for the line below to work correctly
                    //with leap years - otherwise, date e.g. 29/02/2012
                    //would be automatically corrected to 28/02/2012

                    day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
                    clean = String.format("%02d%02d%02d", day, mon, year);
                }

                clean = String.format("%s/%s/%s", clean.substring(0, 2),
                        clean.substring(2, 4),
                        clean.substring(4, 8));

                current = clean;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Hides the keyboard using the root view's window token, so it depends on view having been set
     * in onCreate.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                view.getApplicationWindowToken(), 0);
    }

    /**
     * The key must be the name of a string resource in the app's own package. getIdentifier
     * returns 0 for an unknown or empty name, and getString(0) then throws
     * Resources.NotFoundException. A missing style entry, which gives an empty string from
     * optString, therefore fails here.
     */
    private String getStringFromJSONStyle(String key) {
        return getResources().getString(getResources().getIdentifier(key, "string", getPackageName()));
    }

    private static final String DATE_PATTERN = "(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)";

    /**
     * Runs the checks as an else-if chain, so only the first failure is reported. For example, an
     * empty name plus a bad email shows only the missing-name warning. The request is sent only
     * when every check passes.
     */
    private View.OnClickListener registerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (nameEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_name")));
            } else if (surnameEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_surname")));
            } else if (emailEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_email")));
            } else if (!EmailUtils.isValidAddress(emailEditText.getEditableText().toString())) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_not_valid_email")));
            } else if (telephoneEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_telephone")));
            } else if (passwordEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_password1")));
            } else if (confirmPasswordEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_password2")));
            } else if (!passwordEditText.getEditableText().toString().equals(confirmPasswordEditText.getEditableText().toString())) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_passwords")));
            } else if (!termsCheckBox.isChecked()) {
                // This message is a fixed Italian string, not a style or resource lookup like the
                // other errors.
                showAlertWithText(getResources().getString(R.string.warning), "Devi accettare i termini e le condizioni e la privacy policy");
            } else {
                hideSoftKeyboard();
                showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
                Logger.onChannel(Channel.DEBUG, "# ALL FIELDS ARE VALID. PROCEEDING WITH REGISTRATION.");
                // A task still running from an earlier tap is cancelled with interruption before
                // the new one starts, so only the latest submission stays in flight.
                if (registrationRequest != null && registrationRequest.getStatus() == AsyncTask.Status.RUNNING) {
                    registrationRequest.cancel(true);
                }
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("name", nameEditText.getEditableText().toString()));
                nameValuePairs.add(new BasicNameValuePair("surname", surnameEditText.getEditableText().toString()));
                // The email is sent under the parameter name usr, matching the extra returned to
                // the caller on success.
                nameValuePairs.add(new BasicNameValuePair("usr", emailEditText.getEditableText().toString()));
                nameValuePairs.add(new BasicNameValuePair("mobile", telephoneEditText.getEditableText().toString()));
                // Both password fields are passed through Md5Encoder.encode before being added.
                nameValuePairs.add(new BasicNameValuePair("pwd", Md5Encoder.encode(passwordEditText.getEditableText().toString())));
                nameValuePairs.add(new BasicNameValuePair("pwd_confirm", Md5Encoder.encode(confirmPasswordEditText.getEditableText().toString())));
                nameValuePairs.add(new BasicNameValuePair("appid", getResources().getString(R.string.user_id)));
                nameValuePairs.add(new BasicNameValuePair("client", "mobile"));
                // Always 1 at this point, since an unchecked terms box returns earlier in the
                // chain.
                nameValuePairs.add(new BasicNameValuePair("terms_condition", "" + ((termsCheckBox.isChecked() ? 1 : 0))));
                // Reports 1 only when the row is visible and ticked, so a row hidden by
                // configuration always sends 0.
                nameValuePairs.add(new BasicNameValuePair("newsletter", "" + (((communicationsContainer.getVisibility() == View.VISIBLE && communicationsCheckBox.isChecked()) ? 1 : 0))));
                nameValuePairs.add(new BasicNameValuePair("profiling", "" + (((promotionsContainer.getVisibility() == View.VISIBLE && promotionsCheckBox.isChecked()) ? 1 : 0))));
                nameValuePairs.add(new BasicNameValuePair("request_type", "system_register"));
                // ccode is the language part of the locale from LocaleUtils.
                nameValuePairs.add(new BasicNameValuePair("ccode", LocaleUtils.getInstance().getLocale(RegistrationViewActivityNew.this).getLanguage()));

                registrationRequest = new RegistrationRequest(RegistrationViewActivityNew.this, nameValuePairs);
                // The task runs on the shared thread pool executor rather than the default serial
                // one.
                registrationRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    // ASYNC REGISTER
    class RegistrationRequest extends AsyncTask<Void, Void, Void> implements HttpBackgroundThread.OnDownloadListener {

        private ArrayList<NameValuePair> params = null;
        private String url = null;
        private HttpBackgroundThread httpBackgroundThread = null;
        /**
         * Reference to the screen, handed to the HTTP helper as its context.
         */
        private RegistrationViewActivityNew activity = null;

        public RegistrationRequest(RegistrationViewActivityNew _activity, ArrayList<NameValuePair> _params) {
            activity = _activity;
            params = _params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The endpoint is a fixed string; the form values travel as POST parameters, not in
            // this query string.
            url = new StringBuilder("https://api.registration.example/auth/doregister.php?").toString();
            // A null list is replaced with an empty one so the logging loop and setPostParams
            // never see null.
            if (params == null)
                params = new ArrayList<NameValuePair>();
            for (NameValuePair p : params) {
                // password hashes are not written to the log
                String value = p.getName().startsWith("pwd") ? "***" : p.getValue();
                Logger.onChannel(Channel.DEBUG, "# PARAM : " + p.getName() + "=" + value);
            }
            Logger.onChannel(Channel.DEBUG, "# FINAL URL TO CALL IS : " + url);
            // The progress dialog is shown again here, so it is visible even if the task is
            // started from somewhere other than the click handler.
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The task itself is passed as the listener, so the response arrives in
            // onJSONDownloadListener or onError below.
            httpBackgroundThread = new HttpBackgroundThread(activity, url, this);
            httpBackgroundThread.setTag("POST");
            httpBackgroundThread.setReq_mode("POST");
            httpBackgroundThread.setResp_type(11);
            httpBackgroundThread.setShowDialog(false);
            httpBackgroundThread.setPostParams(this.params);
            // run() is called directly, so the request executes on this worker thread instead of a
            // thread of its own. The task finishes only after the helper returns.
            httpBackgroundThread.run();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing to do here; all outcome handling happens in the listener callbacks.
            super.onPostExecute(result);
        }

        @Override
        public void onImageDownloadComplete(final ResponseObject dr, int errorCode, int starter, Class<?> classType, String callingName, String requestTag) {
            // Only logs; the registration reply is handled in onJSONDownloadListener.
            Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onImageDownloadComplete");
        }

        @Override
        public void onJSONDownloadListener(final ResponseObject dr, Class<?> classType, String callingName, String requestTag) {
            Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onJSONDownloadListener");
            // With no response stream nothing is parsed and no dialog is shown; only the progress
            // dialog is hidden at the end.
            if (dr.getInputStream() != null) {

                String responseString = null;
                try {
                    // If reading fails, responseString stays null and the JSONObject constructor
                    // below throws, which leads to the generic failure alert.
                    responseString = Utils.inputStreamToString(dr.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.onChannel(Channel.DEBUG, "# USER REGISTRATION RESPONSE : " + responseString);
                try {
                    final JSONObject object = new JSONObject(responseString);
                    // Only a present code other than "200" counts as an error. A reply with no
                    // code key is treated as success. optString also turns a numeric code into
                    // text, so 504 and "504" both match.
                    if (object.has("code") && !object.optString("code").equalsIgnoreCase("200")) {
                        String message = "";
                        // Codes 504 and 506 each get their own configured message; any other
                        // non-200 code gets the generic one. For example, {"code":"506"} shows the
                        // registration_error_506 text.
                        if (object.optString("code").equalsIgnoreCase("504")) {
                            message = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_504"));
                        } else if (object.optString("code").equalsIgnoreCase("506")) {
                            message = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_506"));
                        } else {
                            message = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_generic"));
                        }
                        final String finalMessage = message;
                        // Dialogs are posted to the main looper so they are built on the UI
                        // thread, whatever thread delivers this callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showAlertWithText(getResources().getString(R.string.error), finalMessage);
                            }
                        });
                    } else {
                        // Success branch: show the confirmation and return the result only after
                        // the user taps OK.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationViewActivityNew.this);
                                builder.setMessage(getResources().getString(R.string.registration_ok));
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // RETURN A RESULT.
                                        Intent i = new Intent();
                                        // The field values are read when OK is tapped and returned
                                        // as the usr and pwd extras with RESULT_OK before the
                                        // screen finishes.
                                        Utils.copyBundleValue("usr", emailEditText.getEditableText().toString(), i);
                                        Utils.copyBundleValue("pwd", passwordEditText.getEditableText().toString(), i);
                                        setResult(RESULT_OK, i);
                                        finish();
                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showAlertWithText(getResources().getString(R.string.error), getResources().getString(R.string.registration_failed));
                        }
                    });
                }
            }
            // Runs after every branch, including a missing stream, so the progress dialog is
            // always dismissed here.
            hideProgressDialog();
        }

        @Override
        public void onError(ResponseObject object, Class<?> classType, String callingName) {
            hideProgressDialog();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showAlertWithText(getResources().getString(R.string.error), getResources().getString(R.string.registration_failed));
                }
            });
        }
    }
}
