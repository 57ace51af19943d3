/*
 * Builds a registration form in code, checks its fields in a fixed order when the register button
 * is tapped, and posts the values to a server in a background task. onCreate parses the UI style
 * JSON before it calls onCreateContentView, because every builder, label and error message reads
 * that style. The text of most labels, hints and errors is the name of a string resource taken
 * from the style. A date-of-birth text watcher keeps that field in DD/MM/YYYY form.
 * RegistrationRequest hands the response back through listener callbacks, which post their dialogs
 * to the main looper; on success the email and password are returned to the caller as the activity
 * result.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The form fields are held so that the register listener, the date watcher and the response
 * callbacks can read them after onCreateContentView has built them.
 */
public class RegistrationViewActivityNew extends ZenteTixActivity {

	private View view = null;
	private LinearLayout inner = null;
	private TextView navBarTitle = null;
	private EditText nameEditText = null;
	private EditText surnameEditText = null;
	private LinearLayout sexContainer = null;
	private TextView sexLabel = null;
	private TextView sexSelection = null;
	private EditText emailEditText = null;
	private EditText dateOfBirthEditText = null;
	private EditText telephoneEditText = null;
	private EditText passwordEditText = null;
	private EditText confirmPasswordEditText = null;
	private LinearLayout termsContainer = null;
	private TextView termsLabel = null;
	private CheckBox termsCheckBox = null;
	private LinearLayout communicationsContainer = null;
	private TextView communicationsLabel = null;
	private CheckBox communicationsCheckBox = null;
	private LinearLayout promotionsContainer = null;
	private TextView promotionsLabel = null;
	private CheckBox promotionsCheckBox = null;
	private TextView register = null;
	/**
	 * Compiled in onCreateContentView and used only by isDateValid, which also replaces matcher on
	 * each call.
	 */
	private Pattern pattern;
	private Matcher matcher;
	/**
	 * Starts empty and is replaced in onCreate by the parsed style; colours, fonts, visibility
	 * flags and resource names for text are all read from it.
	 */
	private JSONObject tcpos_ui_style = new JSONObject();
	/**
	 * Kept so that a second tap on register can cancel a request that is still running before
	 * starting a new one.
	 */
	private RegistrationRequest registrationRequest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Parsed first because the views built below read it; if parsing fails the empty
			// object stays in place.
			tcpos_ui_style = new JSONObject(IPConstants.getKeySafely("tcpos_ui_style"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The returned root view is searched later for register_container and supplies the window
		// token used to hide the keyboard.
		view = setContentView(R.layout.registration_view_activity_new, R.id.container);

		inner = (LinearLayout) view.findViewById(R.id.inner);

		navBarTitle = getNavBarTextView();
		
		// Called last, because it adds rows to inner and sets the title, and both are only
		// assigned above.
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {

		// Groups are 1 = day (1–31, optional leading zero), 2 = month (1–12, optional leading
		// zero) and 3 = four-digit year from 1900 to 2099; group 4 is only the century inside
		// group 3.
		pattern = Pattern.compile("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)");

		navBarTitle.setText(getResources().getString(R.string.registration).toUpperCase());

		// Each hint is a resource name from reg_form_options, resolved to text by
		// getStringFromJSONStyle.
		nameEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_name")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		inner.addView(nameEditText);
		inner.addView(buildSeparator(true));

		surnameEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_surname")), EditorInfo.IME_ACTION_DONE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		inner.addView(surnameEditText);
		inner.addView(buildSeparator(true));
		
		// The whole row is clickable and opens the sex dialog; its starting text,
		// form_key_sex_select, marks "nothing chosen", and the register listener compares against
		// it.
		sexContainer = buildHorizontalContainer();
		sexLabel = buildGenericLeftTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex")));
		sexLabel.setTextColor(0xFFAFAFAF);
		sexLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		sexSelection = buildSelectionTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_select")));
		sexContainer.addView(sexLabel);
		sexContainer.addView(sexSelection);
		sexContainer.setOnClickListener(sexChoiceClickListener);
		inner.addView(sexContainer);
		inner.addView(buildSeparator(true));

		emailEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_email")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		inner.addView(emailEditText);
		inner.addView(buildSeparator(true));
		
		// Uses the phone keypad input type, so digits can be typed; dateOfBirthTextWatcher
		// rewrites the text as DD/MM/YYYY.
		dateOfBirthEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_bd")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_PHONE);
		dateOfBirthEditText.addTextChangedListener(dateOfBirthTextWatcher);
		inner.addView(dateOfBirthEditText);
		inner.addView(buildSeparator(true));

		telephoneEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_tel")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_PHONE);
		inner.addView(telephoneEditText);
		inner.addView(buildSeparator(true));

		passwordEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_pwd1")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		inner.addView(passwordEditText);
		inner.addView(buildSeparator(true));

		confirmPasswordEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_pwd2")), EditorInfo.IME_ACTION_DONE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		inner.addView(confirmPasswordEditText);
		// Passing false gives a thicker, full-width line that closes the group of text fields.
		inner.addView(buildSeparator(false));

		termsContainer = buildHorizontalContainer();
		termsLabel = buildGenericLeftTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_terms")));
		termsLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.onChannel(Channel.DEBUG, "# CLICKED TERMS AND CONDITIONS BUTTON");
				// Opens the screen named by tcpos_instance_terms_and_conditions, flagged with
				// isChild true, through NavigationFactory.
				Intent tcAndCIntent = NavigationFactory.getInstance().getIntentByInstance(RegistrationViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_terms_and_conditions"));
				Utils.copyBundleValue("isChild", true, tcAndCIntent);
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(RegistrationViewActivityNew.this, tcAndCIntent);
			}
		});
		// Unchecked by default, and registration is refused until it is ticked.
		termsCheckBox = buildSelectionCheckBox(false);
		termsContainer.addView(termsLabel);
		termsContainer.addView(termsCheckBox);
		inner.addView(termsContainer);
		inner.addView(buildSeparator(true));

		communicationsContainer = buildHorizontalContainer();
		communicationsLabel = buildGenericLeftTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_communications")));
		communicationsCheckBox = buildSelectionCheckBox(true);
		communicationsContainer.addView(communicationsLabel);
		communicationsContainer.addView(communicationsCheckBox);
		inner.addView(communicationsContainer);
		inner.addView(buildSeparator(true));
		// When the style flag is "0" the row is hidden, and a hidden row is sent as newsletter "0"
		// whatever its checkbox holds.
		if (tcpos_ui_style.optJSONObject("reg_form_options").optString("has_communications_checkbox").equalsIgnoreCase("0")) {
			communicationsContainer.setVisibility(View.GONE);
		}
		
		promotionsContainer = buildHorizontalContainer();
		promotionsLabel = buildGenericLeftTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_promotions")));
		promotionsCheckBox = buildSelectionCheckBox(true);
		promotionsContainer.addView(promotionsLabel);
		promotionsContainer.addView(promotionsCheckBox);
		inner.addView(promotionsContainer);
		// Same rule as the communications row: a hidden row makes profiling "0".
		if (tcpos_ui_style.optJSONObject("reg_form_options").optString("has_promotions_checkbox").equalsIgnoreCase("0")) {
			promotionsContainer.setVisibility(View.GONE);
		}

		// The button is added to register_container, not to inner, so it stays outside the form
		// list.
		register = new TextView(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER;
		register.setLayoutParams(p);
		register.setGravity(Gravity.CENTER);
		register.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		register.setMaxLines(1);
		register.setSingleLine(true);
		register.setText(getResources().getString(R.string.lg_btn_register).toUpperCase());
		register.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
		// The normal, pressed and border colours fall back to 0 when the style value cannot be
		// parsed.
		register.setBackgroundDrawable(Utils.getCustomDrawable(RegistrationViewActivityNew.this, ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_normal"), 0), ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_pressed"), 0), ColorParser.parseColor(tcpos_ui_style.optString("buttons_border_color"), 0), 0.0f, 0.0f, 0.0f));
		register.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
		// Vertical padding is default_margin plus default_margin_tiny, the same as the form text
		// fields, so the rows line up in height.
		register.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
		register.setOnClickListener(registerClickListener);

		LinearLayout container = (LinearLayout) view.findViewById(R.id.register_container);
		container.addView(register);

		hideProgressDialog();
	}

	/**
	 * Masks the date field as DD/MM/YYYY while digits are typed. current holds the last formatted
	 * text so that the callback triggered by its own setText is skipped. ddmmyyyy supplies the
	 * placeholder letters for positions not yet typed, and cal is reused to find how many days the
	 * chosen month has.
	 */
	private TextWatcher dateOfBirthTextWatcher = new TextWatcher() {

		private String current = "";
		private String ddmmyyyy = "DDMMYYYY";
		private Calendar cal = Calendar.getInstance();

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// This guard stops endless recursion: setText below fires onTextChanged again with
			// text equal to current.
			if (!s.toString().equals(current)) {
				// Only digits count; slashes and placeholder letters are stripped, from both the
				// new and the previous text.
				String clean = s.toString().replaceAll("[^\\d]", "");
				String cleanC = current.replaceAll("[^\\d]", "");

				int cl = clean.length();
				// The cursor goes after the typed digits plus one step for each slash already
				// passed, e.g. 4 digits "1203" give sel = 4 + 2 = 6, just after "12/03/". When the
				// digit string is unchanged, such as after deleting a slash, sel is stepped back
				// by one.
				int sel = cl;
				for (int i = 2; i <= cl && i < 6; i += 2) {
					sel++;
				}
				// Fix for pressing delete next to a forward slash
				if (clean.equals(cleanC))
					sel--;

				// Short input is padded from the same position of the mask, e.g. "120" becomes
				// "120" + "MYYYY", shown as "12/0M/YYYY".
				if (clean.length() < 8) {
					clean = clean + ddmmyyyy.substring(clean.length());
				} else {
					// This part makes sure that when we finish entering
					// numbers
					// the date is correct, fixing it otherwise
					int day = Integer.parseInt(clean.substring(0, 2));
					int mon = Integer.parseInt(clean.substring(2, 4));
					// Only the first 8 digits are read, so any extra typed digit is dropped.
					int year = Integer.parseInt(clean.substring(4, 8));

					// Month is capped at 12 and year is kept within 1900..2100; year is set before
					// the day limit is read so that February gets its leap-year length.
					mon = mon > 12 ? 12 : mon;
					cal.set(Calendar.MONTH, mon - 1);
					year = (year < 1900) ? 1900 : (year > 2100) ? 2100 : year;
					cal.set(Calendar.YEAR, year);
					// ^ first set year for the line below to work correctly
					// with leap years - otherwise, date e.g. 29/02/2012
					// would be automatically corrected to 28/02/2012

					day = (day > cal.getActualMaximum(Calendar.DATE)) ? cal.getActualMaximum(Calendar.DATE) : day;
					// %02d does not shorten the four-digit year, so e.g. day 31, month 2, year
					// 2011 is clamped to 28 and becomes "28022011".
					clean = String.format("%02d%02d%02d", day, mon, year);
				}

				// e.g. "28022011" becomes "28/02/2011"; the padded form always has at least 8
				// characters, so the substrings are in range.
				clean = String.format("%s/%s/%s", clean.substring(0, 2), clean.substring(2, 4), clean.substring(4, 8));

				sel = sel < 0 ? 0 : sel;
				// Stored before setText so that the re-entrant callback sees equal text and
				// returns without work.
				current = clean;

				dateOfBirthEditText.setText(current);
				// Clamped to the formatted length (10) so setSelection never gets a position past
				// the end.
				dateOfBirthEditText.setSelection(sel < current.length() ? sel : current.length());
			}

			// A field that is all placeholders, because every digit was deleted, is cleared so the
			// hint shows again and the empty check on submit works. The listener is removed while
			// doing this, or the mask would at once refill the placeholders.
			if (dateOfBirthEditText.getEditableText().toString().equalsIgnoreCase("DD/MM/YYYY")) {
				Logger.onChannel(Channel.DEBUG, "# resetting date field.");
				dateOfBirthEditText.removeTextChangedListener(dateOfBirthTextWatcher);
				dateOfBirthEditText.setText("");
				dateOfBirthEditText.addTextChangedListener(dateOfBirthTextWatcher);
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
	 * Shared style for every text row: transparent background so the separators mark the rows,
	 * single line, and text colour, hint colour and font taken from the style JSON.
	 */
	private EditText buildFormEditText(String hintText, int imeOptions, int inputType) {
		EditText et = new EditText(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		et.setLayoutParams(p);
		et.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		et.setBackgroundColor(0x00000000);
		et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		et.setMaxLines(1);
		et.setSingleLine(true);
		et.setImeOptions(imeOptions);
		et.setInputType(inputType);
		et.setHint(hintText);

		et.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color")));
		et.setHintTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color")));
		et.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
		et.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("edit_texts_font")));

		return et;
	}

	/**
	 * Horizontal row with side padding equal to default_margin, holding a label and a control.
	 */
	private LinearLayout buildHorizontalContainer() {
		LinearLayout hc = new LinearLayout(this);
		hc.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		hc.setOrientation(LinearLayout.HORIZONTAL);
		hc.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), 0, getResources().getDimensionPixelOffset(R.dimen.default_margin), 0);
		return hc;
	}

	/**
	 * Width 0 with weight 1 makes the label take the space left beside its control; up to 5 lines
	 * lets long labels such as the terms text wrap.
	 */
	private TextView buildGenericLeftTextView(String text) {
		TextView tv = new TextView(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.weight = 1;
		p.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		tv.setLayoutParams(p);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setMaxLines(5);
		tv.setSingleLine(false);
		tv.setText(text);
		tv.setTextColor(0xFF000000);
		tv.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));
		tv.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
		return tv;
	}

	/**
	 * Centred checkbox whose vertical padding matches the text rows; isChecked sets its initial
	 * state.
	 */
	private CheckBox buildSelectionCheckBox(boolean isChecked) {
		CheckBox cb = new CheckBox(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.CENTER;
		cb.setLayoutParams(p);
		cb.setChecked(isChecked);
		cb.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny), 0, getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
		return cb;
	}

	/**
	 * Right-aligned value with weight 1, so in the sex row it shares the width evenly with the
	 * label.
	 */
	private TextView buildSelectionTextView(String text) {
		TextView tv = new TextView(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		p.weight = 1;
		p.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		tv.setLayoutParams(p);
		tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setMaxLines(1);
		tv.setSingleLine(true);
		tv.setText(text);
		tv.setTextColor(0xFF000000);
		tv.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));
		tv.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny), 0, getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
		return tv;
	}

	/**
	 * Inset separators are 1 dp high with default_margin on each side; others are 2 dp and full
	 * width, e.g. at density 2.0 that is 2 px against 4 px.
	 */
	private View buildSeparator(boolean inset) {
		View v = new View(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (inset ? (1 * getResources().getDisplayMetrics().density) : (2 * getResources().getDisplayMetrics().density)));
		p.leftMargin = inset ? getResources().getDimensionPixelOffset(R.dimen.default_margin) : 0;
		p.rightMargin = inset ? getResources().getDimensionPixelOffset(R.dimen.default_margin) : 0;
		v.setLayoutParams(p);
		v.setBackgroundColor(0xFFEFEFEF);
		return v;
	}

	private OnClickListener sexChoiceClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showSexChoice();
		}
	};

	/**
	 * The dialog preselects the current choice and falls back to the first item (male) while
	 * nothing is chosen. Picking an item writes its label into sexSelection, which the register
	 * listener later maps to a one-letter code.
	 */
	private void showSexChoice() {
		final String maleStr = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_m"));
		final String femaleStr = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_f"));
    	final CharSequence[] values = {maleStr, femaleStr};
    	int defaultValueIdx = 0;
    	AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationViewActivityNew.this);
    	
    	if (sexSelection.getText().toString().equalsIgnoreCase(maleStr)){
    		defaultValueIdx = 0;
    	} else if (sexSelection.getText().toString().equalsIgnoreCase(femaleStr)) {
    		defaultValueIdx = 1;
    	}

    	builder.setTitle(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex")))
    			.setSingleChoiceItems(values, defaultValueIdx, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   sexSelection.setText(values[which].toString());
		        	   dialog.dismiss();
		           }
		    	}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		                   dialog.dismiss();
		            }
	    		}).show();
    }
	
	private OnClickListener registerClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Checks run in this order and only the first failure is shown: name, surname, sex,
			// email present, email valid, date present, date valid, telephone, both passwords
			// present, passwords equal, terms ticked. The request is built only when every check
			// passes.
			if (nameEditText.getEditableText().length() == 0) {
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_name")));
			} else if (surnameEditText.getEditableText().length() == 0) {
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_surname")));
			} else if (sexSelection.getText().toString().equalsIgnoreCase(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_select")))) {
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_sex_select")));
			} else if (emailEditText.getEditableText().length() == 0) {
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_email")));
			} else if (!EmailUtils.isValidAddress(emailEditText.getEditableText().toString())) {
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_not_valid_email")));
			} else if (dateOfBirthEditText.getEditableText().length() == 0) {
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_date_of_birth")));
			} else if (!isDateValid(dateOfBirthEditText.getEditableText().toString())) {
				// A partly typed date still holds placeholder letters, e.g. "12/0M/YYYY", so it
				// fails the pattern here.
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_not_valid_date_of_birth")));
			} else if (telephoneEditText.getEditableText().length() == 0) {
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_telephone")));
			} else if (passwordEditText.getEditableText().length() == 0) {
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_password1")));
			} else if (confirmPasswordEditText.getEditableText().length() == 0) {
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_password2")));
			} else if (!passwordEditText.getEditableText().toString().equals(confirmPasswordEditText.getEditableText().toString())) {
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_passwords")));
			} else if (!termsCheckBox.isChecked()) {
				// The terms alert reuses the terms label text as its message.
				showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_terms")));
			} else {

				// The keyboard is hidden and the progress dialog shown before the request is built
				// and started.
				hideSoftKeyboard();
				showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
				
				Logger.onChannel(Channel.DEBUG, "# ALL FIELDS ARE VALID. PROCEEDING WITH REGISTRATION.");
				
				// Call async task to perform the request
				
				// Cancel current running requests.
				if (registrationRequest != null && registrationRequest.getStatus() == AsyncTask.Status.RUNNING) {
					// cancel(true) also interrupts the thread running the earlier task's
					// doInBackground.
					registrationRequest.cancel(true);
				}
				
				// building parameter data
				ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
				postData.add(new BasicNameValuePair("name", nameEditText.getEditableText().toString()));
				postData.add(new BasicNameValuePair("surname", surnameEditText.getEditableText().toString()));
				
				String selectedSex = sexSelection.getText().toString();
				String maleStr = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_m"));
				String femaleStr = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_f"));
				// The chosen label is mapped back to "M" or "F", with "U" when it matches neither;
				// the same code is sent under both sex_option and sex.
				String sex_option = "U";
				if (selectedSex.equalsIgnoreCase(maleStr)){
					sex_option = "M";
				} else if (selectedSex.equalsIgnoreCase(femaleStr)) {
					sex_option = "F";
				} else {
					sex_option = "U";
				}
				postData.add(new BasicNameValuePair("sex_option", sex_option));
				postData.add(new BasicNameValuePair("sex", sex_option));
				postData.add(new BasicNameValuePair("usr", emailEditText.getEditableText().toString()));
				// The display form is converted to yyyy-MM-dd, e.g. "05/03/1990" becomes
				// "1990-03-05"; formatDate returns an empty string when parsing fails.
				postData.add(new BasicNameValuePair("bdate", formatDate(dateOfBirthEditText.getEditableText().toString())));
				postData.add(new BasicNameValuePair("mobile", telephoneEditText.getEditableText().toString()));
				// Each password field is sent as the result of Md5Encoder.encode, not as typed.
				postData.add(new BasicNameValuePair("pwd", Md5Encoder.encode(passwordEditText.getEditableText().toString())));
				postData.add(new BasicNameValuePair("pwd_confirm", Md5Encoder.encode(confirmPasswordEditText.getEditableText().toString())));
				postData.add(new BasicNameValuePair("appid", getResources().getString(R.string.user_id)));
				postData.add(new BasicNameValuePair("client", "mobile"));
				postData.add(new BasicNameValuePair("terms_condition", (termsCheckBox.isChecked() ? "1" : "0")));
				// "1" only when the row is visible and its box is ticked; profiling below uses the
				// same rule written in negated form.
				postData.add(new BasicNameValuePair("newsletter", "" + (communicationsContainer.getVisibility() == View.VISIBLE && communicationsCheckBox.isChecked() ? "1" : "0")));
				postData.add(new BasicNameValuePair("profiling", "" + (promotionsContainer.getVisibility() != View.VISIBLE || !promotionsCheckBox.isChecked() ? "0" : "1")));
				postData.add(new BasicNameValuePair("request_type", "system_register"));
				// The language code of the locale from LocaleUtils is sent as ccode.
				postData.add(new BasicNameValuePair("ccode", LocaleUtils.getInstance().getLocale(RegistrationViewActivityNew.this).getLanguage()));

				registrationRequest = new RegistrationRequest(RegistrationViewActivityNew.this, postData);
				// Runs on the shared thread pool instead of the default serial executor, so it
				// does not wait behind other AsyncTasks.
				registrationRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}		
		}
	};

	/**
	 * Checks the shape with the pattern, then the day count per month. E.g. "29/2/2024" passes,
	 * "29/02/2023" fails, "31/11/2020" fails, and anything with placeholder letters fails at
	 * matches().
	 */
	private boolean isDateValid(String dateStr) {

		matcher = pattern.matcher(dateStr);
		if (!matcher.matches()) {
			return false;
		}

		// matches() has already used the matcher, so it is reset before find() captures the groups
		// again.
		matcher.reset();

		if (matcher.find()) {

			String day = matcher.group(1);
			String month = matcher.group(2);
			int year = Integer.parseInt(matcher.group(3));

			// Both spellings of each month are listed because the pattern accepts an optional
			// leading zero; "11" has only one form.
			if (day.equals("31") && (month.equals("4") || month.equals("6") || month.equals("9") || month.equals("11") || month.equals("04") || month.equals("06") || month.equals("09"))) {
				return false; // only 1,3,5,7,8,10,12 has 31 days
			}

			// February allows day 29 only when the year is divisible by 4; days 30 and 31 are
			// always refused.
			if (month.equals("2") || month.equals("02")) {

				// leap year
				if (year % 4 == 0) {
					if (day.equals("30") || day.equals("31")) {
						return false;
					} else {
						return true;
					}
				} else {
					if (day.equals("29") || day.equals("30") || day.equals("31")) {
						return false;
					} else {
						return true;
					}
				}

			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the root view's window token, so whichever field has focus, its keyboard is closed.
		inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	/**
	 * A null title or message is skipped; the single OK button only closes the dialog.
	 */
	private void showAlertWithText(String title, String text) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		if (title != null) {
			alertDialog.setTitle(title);
		}
		if (text != null) {
			alertDialog.setMessage(text);
		}

		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
			}

		});
		alertDialog.show();
	}

	/**
	 * An inner class, so it can use the activity's dialogs, style lookups and fields. onPreExecute
	 * runs on the UI thread, doInBackground performs the HTTP POST, and the result arrives through
	 * the OnDownloadListener callbacks.
	 */
	class RegistrationRequest extends AsyncTask<Void, Void, Void> implements HttpBackgroundThread.OnDownloadListener {

		private ArrayList<NameValuePair> params = null;
		private String url;
		private HttpBackgroundThread httpBackgroundThread = null;
		private RegistrationViewActivityNew activity;

		public RegistrationRequest(RegistrationViewActivityNew activity, ArrayList<NameValuePair> params) {
			this.activity = activity;
			this.params = params;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The endpoint; the form values are passed separately through setPostParams.
			url = "https://api.service.example/auth/doregister.php?";
			
			// A null list is replaced by an empty one so the logging loop and setPostParams always
			// get a list.
			if (params == null) {
				params = new ArrayList<NameValuePair>();
			}

			// Log the request parameters; password hashes stay out of the log.
			for (NameValuePair nameValuePair : params) {
				// Values of pwd and pwd_confirm are shown as "***"; all other parameters are
				// logged as they are.
				String value = ("pwd".equals(nameValuePair.getName()) || "pwd_confirm".equals(nameValuePair.getName())) ? "***" : nameValuePair.getValue();
				Logger.onChannel(Channel.DEBUG, "# PARAM : " + nameValuePair.getName() + "=" + value);
			}

			Logger.onChannel(Channel.DEBUG, "# FINAL URL TO CALL IS : " + url);
			
			// Allowed here because onPreExecute runs on the UI thread; the click handler has
			// already shown the same dialog.
			showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			httpBackgroundThread = new HttpBackgroundThread(activity, url, this);
			httpBackgroundThread.setTag("POST");
			httpBackgroundThread.setReq_mode("POST");
			httpBackgroundThread.setResp_type(11);
			httpBackgroundThread.setShowDialog(false);
			httpBackgroundThread.setPostParams(params);
			// run() is called directly rather than start(), so the request executes on this task's
			// worker thread and doInBackground returns only after run() does.
			httpBackgroundThread.run();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Nothing to do here; the callbacks hide the progress dialog.
			super.onPostExecute(result);
		}

		@Override
		public void onImageDownloadComplete(ResponseObject responseObject, int status, int code, Class<?> class1, String reqMode, String tag) {
			Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onImageDownloadComplete");
		}

		@Override
		public void onJSONDownloadListener(ResponseObject responseObject, Class<?> class1, String reqMode, String tag) {
			Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onJSONDownloadListener");
			
			// With no input stream there is no alert; only the progress dialog is hidden at the
			// end.
			if (responseObject.getInputStream() != null) {
				String jsonBuffer = null;
				try {
					// If reading fails jsonBuffer stays null, the JSONObject constructor below
					// throws, and the catch shows the generic failure alert.
					jsonBuffer = Utils.inputStreamToString(responseObject.getInputStream());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				Logger.onChannel(Channel.DEBUG, "# USER REGISTRATION RESPONSE : " + jsonBuffer);
				
				try {
					JSONObject jsonObj = new JSONObject(jsonBuffer);
					// A missing code or code "200" counts as success. "504" and "506" get their
					// own messages and any other code gets the generic one, e.g. {"code":"506"}
					// shows registration_error_506.
					if (jsonObj.has("code") && !jsonObj.optString("code").equalsIgnoreCase("200")){
						final String errorMsg;
						String responseCode = jsonObj.optString("code");
						if (responseCode.equalsIgnoreCase("504")){
							errorMsg = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_504"));
						} else if (responseCode.equalsIgnoreCase("506")) {
							errorMsg = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_506"));
						} else {
							errorMsg = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_generic"));
						}
						// Dialogs are posted to the main looper so they run on the UI thread
						// whichever thread delivers this callback.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
						    public void run() {
                                showAlertWithText(getResources().getString(R.string.error), errorMsg);
						    }
						});
					} else {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
						    public void run() {
				    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegistrationViewActivityNew.this);
				    			alertDialog.setMessage(getResources().getString(R.string.registration_ok));
				
				    			alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				    				@Override
				    				public void onClick(DialogInterface arg0, int arg1) {
				    					arg0.cancel();
				    					
				    			    	// On OK the typed email and password go back to the caller
				    			    	// under usr and pwd with RESULT_OK, and the screen closes.
				    			    	Intent intent = new Intent();
				    			    	Utils.copyBundleValue("usr", emailEditText.getEditableText().toString(), intent);
				    			    	Utils.copyBundleValue("pwd", passwordEditText.getEditableText().toString(), intent);
				    			    	RegistrationViewActivityNew.this.setResult(Activity.RESULT_OK, intent);
				    			    	RegistrationViewActivityNew.this.finish();
				    				}
				    			});
	    			    		alertDialog.show();
						    }
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                    		showAlertWithText(getResources().getString(R.string.error), getResources().getString(R.string.registration_failed));
                        }
                    });
				}
			}
			
			// Reached after either branch has only queued its dialog, so the progress dialog is
			// hidden before the alert appears.
			hideProgressDialog();
		}

		@Override
		public void onError(ResponseObject responseObject, Class<?> class1, String reqMode) {
			// Hiding the progress dialog and showing the failure alert both run on the main
			// looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					hideProgressDialog();
					
					showAlertWithText(getResources().getString(R.string.error), getResources().getString(R.string.registration_failed));
				}
			});
		}
	}

	/**
	 * The style stores string resource names; getIdentifier looks the name up as a string in this
	 * package, and an unknown name gives id 0, which makes getString throw
	 * Resources.NotFoundException.
	 */
	private String getStringFromJSONStyle(String key){
		return getResources().getString(getResources().getIdentifier(key, "string", getPackageName()));
	}
	
	/**
	 * Converts dd/MM/yyyy to yyyy-MM-dd, e.g. "29/02/2024" becomes "2024-02-29". On a
	 * ParseException the stack trace is printed and an empty string is returned.
	 */
	private String formatDate(String dateStr) {

		String formatedDateStr = "";
		Date date;

		SimpleDateFormat originalFormat = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd");

		try {

			date = originalFormat.parse(dateStr);
			formatedDateStr = newFormat.format(date);

		} catch (ParseException e) {

			e.printStackTrace();
		}

		return formatedDateStr;
	}
}
