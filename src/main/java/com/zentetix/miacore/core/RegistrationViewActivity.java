/*
 * Builds a registration form at run time from a JSON description fetched over HTTP, checks what
 * the user typed and posts it back. onCreateContentView appends query parameters to REG_API_URL
 * and starts FormViewParserTask, whose onPostExecute stores post_url and terms_url, creates the
 * input views inside formbody and records each list, text or edit input in viewList in the order
 * of the JSON "fields" array. The submit button's listener walks that same array beside viewList
 * to fill mData, applies the required, email, password-confirmation and terms rules, then hands
 * mData to FormDataSubmitTask, which posts it and shows a success or failure dialog. Date and hour
 * fields share the year, month, day, hour and minute fields with the picker dialogs built in
 * onCreateDialog.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Holds the state shared between the view-building task, the submit listener and the submit task,
 * so these fields are read and written from several inner classes.
 */
public class RegistrationViewActivity extends ZenteTixActivity implements IDynamicForm, IDynamicPageStyles {

	private Button resetBtn;

	private LinearLayout formbody, offlineBody;
	/**
	 * Filled from the form JSON. post_url is the submit target, terms_url is opened in a web view,
	 * and submit_button is the button label; when it is empty no submit button is created.
	 */
	private String request_type = "", form_message = "", terms_url = "", 
			post_url = "", submit_button =""; 
	/**
	 * Set to true before a load or a submit; FormDataSubmitTask.onPreExecute shows its progress
	 * dialog only while this is true.
	 */
	private boolean loadStatus = false;
	private FormViewParserTask viewParseTask;
	private FormDataSubmitTask submitTask;
	/**
	 * Inputs in creation order, skipping hidden and terms fields and never holding
	 * confirmPassword. The submit listener indexes this list in step with the JSON fields, so both
	 * loops must skip the same control types.
	 */
	private List<View> viewList = new ArrayList<View>();
	/**
	 * Form values keyed by field name, seeded with client, request_type, platform and os_version;
	 * a field whose name matches one of these keys overwrites it. FormDataSubmitTask receives this
	 * same map object.
	 */
	private HashMap<String, String> mData = new HashMap<String, String>();
	/**
	 * Replaced with a new list for each list field, so every spinner keeps its own adapter data.
	 */
	private List<String> spinnerData = new ArrayList<String>();
	/**
	 * Maps each trimmed option label to its value across all list fields; a label used in two
	 * lists keeps whichever value was put last.
	 */
	private HashMap<String, String> spinMap = new HashMap<String, String>();
	private ProgressDialog myProgressDialog;
	// access to the API URL ( with dynamic query strings )
	private String REG_API_URL = "https://api.formhost.example/getform.php?";
	
	/**
	 * Empty until onPostExecute replaces it with the parsed page styles; later reads assume every
	 * looked-up key is present.
	 */
	private	HashMap<String, String> styleMap = new HashMap<String, String>();
	
	/**
	 * Only the default color keeps its value; the focus and error colors are replaced from
	 * styleMap once the form loads.
	 */
	private int defaultStrokeColor = Color.GRAY; // default border color
	private int onFocusStrokeColor = Color.BLUE; // focus stroke color
	private int onErrorStrokeColor = Color.RED; // error stroke color 

	// drawable properties
	private int fill = Color.WHITE, stroke = Color.LTGRAY, strokeWidth = 2; // stroke width
	/**
	 * These four are overwritten from the error-message style keys and build the one shape drawn
	 * behind msgTop and msgBottom.
	 */
	private float cornerRadius = 4; // corner's radius  

	/**
	 * Created only when the form has a terms field; setErrorMessageTopBottom does nothing while it
	 * is null.
	 */
	private AlertView msgBottom;

	private TextView msgTop;
	/**
	 * Null when the form has no terms field, and the submit rule then treats the terms as
	 * accepted.
	 */
	private CheckBox checkBox;
	/**
	 * Created only for a password field; while null the submit rule uses -1 as its length, so the
	 * empty-confirmation check is skipped.
	 */
	private EditText confirmPassword;

	private ClickableTextView tvTerms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# onCreate: REGISTRATION-VIEW-ACTIVITY");
		setContentView(R.layout.form_view_layout, R.id.form_view_layout);
		// Builds the URL and starts the form download; the progress dialog is hidden right after,
		// before the download finishes.
		onCreateContentView();
		forceBackButton();
		hideProgressDialog();
	}
	
	@Override
	public void onCreateContentView() {
		// Only NumberFormatException is caught here; any other exception from this block leaves
		// the method.
		try{
			// hide soft keyboard on activity creation
			Utils.hideSoftKeyboard(getActivity());
			// The user_id string resource fills both userid and appid, the locale language fills
			// both lang and ccode, and the fb_access_token and fb_user_id preferences are appended
			// last.
			REG_API_URL +="userid="+getResources().getString(R.string.user_id)+
					"&lang="+LocaleUtils.getInstance().getLocale(RegistrationViewActivity.this).getLanguage()+
					"&request_type=system_register&request_section=system&ccode="+LocaleUtils.getInstance().getLocale(RegistrationViewActivity.this).getLanguage()+
					"&usr=email&appid="+getResources().getString(R.string.user_id)+
					"&fb_access_token="+mAppPreference.getString("fb_access_token")+"&fb_user_id="+mAppPreference.getString("fb_user_id");
			// set reset icon
			resetBtn = (Button) header.findViewById(R.id.btn_reset);
			// Hidden from the start, though still styled below.
			resetBtn.setVisibility(View.GONE);
			// The glyph renders as an icon only with webFont; when webFont is null the character
			// shows in the default font.
			resetBtn.setText(Html.fromHtml(Utils.getIconCharacter("f14b")));
			if(webFont != null) resetBtn.setTypeface(webFont);
			// adjust reset button margin paddings and size
			int px_padding_right =  (int) (10 * density); 
			resetBtn.setTextColor(Color.LTGRAY);
			resetBtn.setTextSize(18);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) resetBtn.getLayoutParams();
			params.rightMargin = px_padding_right;
			PorterDuff.Mode mMode = PorterDuff.Mode.MULTIPLY;
			// MULTIPLY tints the existing button background with the navigation bar color instead
			// of replacing it.
			resetBtn.getBackground().setColorFilter(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_color")),mMode);

			resetBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					viewList.size();
				}
			});

			// reload on no internet 
			tvRetry.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Does nothing while offline, so the offline view stays in place until a tap
					// with a connection.
					if(haveNetConnection()){

						loadStatus =  true;
						if (offlineBody != null)
							offlineBody.setVisibility(View.GONE);
						if (loadingDialog != null) showProgressDialog();

						// Cancelling an earlier task stops its onPostExecute from running, so two
						// parses never both append views to formbody.
						if (viewParseTask != null) viewParseTask.cancel(true);
						viewParseTask = new FormViewParserTask();
						viewParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REG_API_URL);
					}
				}
			});

		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
		}
		// Looked up after the try block so formbody is set even when the URL or button setup
		// throws NumberFormatException. The padding values are raw pixels.
		formbody = (LinearLayout) findViewById(R.id.form_body_container);
		formbody.setPadding(10, 0, 10, 0);
		
		// Set up touch listener for non-text box views to hide keyboard.
        setupUI(formbody, this);

		// Without a connection no task starts and handleExceptions shows the offline state
		// instead.
		if (haveNetConnection()) {
			this.loadStatus =  true;
			if (viewParseTask != null) viewParseTask.cancel(true);
			viewParseTask = new FormViewParserTask();
			viewParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REG_API_URL);
		} 
		else handleExceptions(offlineBody, loadingDialog, "nonet");
	
		forceBackButton();
	}
	
	// Set up touch listener for non-text box views to hide keyboard.
	public void setupUI(View view, final Activity activity) {
        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            // Returning false lets the touch continue to the view's own handling after the
            // keyboard is hidden.
            view.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                	Utils.hideSoftKeyboard(activity);
                    return false;
                }

            });
        }else{
        	
        	// The tag has the form "[required].[control_type]"; the part from the first dot is
        	// kept, e.g. "1.date" gives ".date", which marks a picker field.
        	String viewTag = ( (EditText) view).getTag().toString() ; 
        	String validtor = "";
    		if( viewTag != null && viewTag.contains(".") )  validtor = viewTag.substring(viewTag.indexOf(".")).trim();
    		
    		if( validtor != null && ( validtor.equals(".date") || validtor.equals(".hour") ) ){ 
    		
	            //Set up touch listener for date and hour fields to hide keyboard.
	            view.setOnTouchListener(new OnTouchListener() {
	                public boolean onTouch(View v, MotionEvent event) {
	                	Utils.hideSoftKeyboard(activity);
	                    return false;
	                }
	            });
            }
        }
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs for touches that no child view consumes, so tapping empty space closes the
		// keyboard.
		Utils.hideSoftKeyboard(getActivity());
		return super.onTouchEvent(event);
	}
	
	
	/**
	 * Downloads the form JSON off the UI thread and builds the form views in onPostExecute on the
	 * UI thread.
	 */
	private class FormViewParserTask extends  AsyncTask<String, Void ,String> {

		/**
		 * Sizes are given in dp and converted with density, e.g. at density 1.5 fieldHeight is 60
		 * px and textViewHeight 150 px.
		 */
		private int margin = (int) (10 * density);
		int fieldHeight = (int) (40 * density); 
		int fieldErrorHeight = (int) (30 * density); 
		int tvHeaderHeight = (int) (50 * density);
		int textViewHeight = (int) (100 * density);
		
		/**
		 * Each LayoutParams instance is reused for every view of its kind, so a later setMargins
		 * call also changes views already holding that instance.
		 */
		LinearLayout.LayoutParams tvHeaderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,tvHeaderHeight);
		LinearLayout.LayoutParams textviewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,textViewHeight);
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,fieldHeight);
		LinearLayout.LayoutParams fieldErrorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,fieldErrorHeight);
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,fieldHeight);
		LinearLayout.LayoutParams termsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams termsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,fieldHeight);

		/**
		 * Returns "" when offline, when the response has no entity or when any step fails;
		 * onPostExecute treats "" as nothing to build.
		 */
		protected String doInBackground(String... urls) {
			String result = "";
			if (haveNetConnection()) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(urls[0]);
				try {
					HttpResponse response = httpclient.execute(httpget);
					if (response.getEntity() != null) {
						try {
							result = EntityUtils.toString(response.getEntity());
						} // Lets see what we got from API
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (ClientProtocolException e) {
					handleExceptions(offlineBody, loadingDialog, "nonet");
					e.printStackTrace();
				} catch (IOException e) {
					handleExceptions(offlineBody, loadingDialog, "nonet");
					e.printStackTrace();
				} catch (IllegalStateException e) {
					handleExceptions(offlineBody, loadingDialog, "nonet");
					e.printStackTrace();
				} catch (Exception e) {
					handleExceptions(offlineBody, loadingDialog, "nonet");
					e.printStackTrace();
				} finally {
					// Runs on every path, success or exception, releasing the client's
					// connections.
					httpclient.getConnectionManager().shutdown();
				}
			} 
			return result;
		}

		/**
		 * The final result string is also captured by the submit listener, which parses it again
		 * on each click.
		 */
		protected void onPostExecute(final String result) { // Download complete. Let us update UI
			try{

				// An empty response builds nothing; the progress dialog is still hidden below.
				if(Utils.isNotEmpty( result )) {
				try {

					JSONObject json = new JSONObject(result);

					// ===================================================== //
					// 1. get all the fields and create the fields dynamically
					RegistrationViewActivity.this.post_url = json.optString("post_url");
					// optString returns "" for a missing key, so an absent terms_url or
					// submit_button leaves an empty string rather than null.
					RegistrationViewActivity.this.terms_url =  json.optString("terms_url");
					RegistrationViewActivity.this.request_type = json.optString("request_type");
					RegistrationViewActivity.this.form_message = json.optString("form_message");
					RegistrationViewActivity.this.submit_button = json.optString("submit_button");
					// Fixed client metadata goes into mData before any field value is collected.
					mData.put("client", "mobile");
					mData.put("request_type", RegistrationViewActivity.this.request_type);
					mData.put("platform", "android");
					mData.put("os_version", ""+Utils.getAPILevel());
					
					
					// 1.1 GET STYLE DATA FOR THIS PAGE
					
					styleMap = StyleJSONParser.getStyleMap("app_registration_page_styles");
					
					// 2. SHOW A TEXTVIEW WITH THE FORM MESSAGE IF ANY 
					TextView tvHeader ;
					// The header is added only when form_message is non-empty, which also shifts
					// the child positions used by the later style pass.
					if( Utils.isNotEmpty(RegistrationViewActivity.this.form_message)){
						tvHeader = new TextView(getActivity());
						tvHeader.setId(R.id.dynamic_textview);
						tvHeaderParams.setMargins(5, 5, 5, 0);
								
						//STYLE 
						tvHeader.setTextColor(ColorParser.parseColor(styleMap.get("headline_text_color")));
						// headline_text_size and the other size keys must hold numeric strings for
						// Float.valueOf.
						tvHeader.setTextSize(Float.valueOf(styleMap.get("headline_text_size")));
						//set up capitalize or lower case
						if( styleMap.get("headline_text_is_uppercase").equalsIgnoreCase("NO")){
							// A "NO" style lowercases the message and then passes it to
							// capitalizeFirstLetter; any other value makes it fully uppercase.
							RegistrationViewActivity.this.form_message = Utils.capitalizeFirstLetter(RegistrationViewActivity.this.form_message.toLowerCase());
						}else RegistrationViewActivity.this.form_message = RegistrationViewActivity.this.form_message.toUpperCase();
						
						tvHeader.setText(RegistrationViewActivity.this.form_message);
						tvHeader.setLayoutParams(tvHeaderParams);
						tvHeader.setGravity(Gravity.CENTER);
						formbody.setGravity(Gravity.CENTER);
						formbody.addView(tvHeader);
					}
						
					//1. Top AlertView;
						
					msgTop = new TextView(getActivity());
					// Stays GONE: setErrorMessageTopBottom only changes its text and style and
					// keeps it hidden.
					msgTop.setId(R.id.error_message1); 
					msgTop.setVisibility(View.GONE);
					fieldErrorParams.setMargins(margin, 0, margin, 0);
					msgTop.setLayoutParams(fieldErrorParams);
					msgTop.setGravity(Gravity.CENTER);
					formbody.setGravity(Gravity.CENTER);
								
					// These overwrite the field defaults and are used by every later border drawn
					// on focus or error.
					onFocusStrokeColor = ColorParser.parseColor(styleMap.get("focus_bg_stroke_color"));
					onErrorStrokeColor = ColorParser.parseColor(styleMap.get("error_bg_stroke_color"));
							
					fill = ColorParser.parseColor(styleMap.get("error_message_bg_color")); // background color
					stroke = ColorParser.parseColor(styleMap.get("error_message_bg_stroke_color"));
					strokeWidth = Integer.valueOf(styleMap.get("error_message_bg_stroke_width")); // stroke width
					cornerRadius = Float.valueOf(styleMap.get("error_message_bg_corner_radius")); // corner's radius
					
		 			// One drawable is built here and set on both msgTop and msgBottom.
		 			GradientDrawable shape =   CustomGradientDrawable.getShapedDrawable(cornerRadius,fill,stroke,strokeWidth,null);
		 			msgTop.setBackgroundDrawable(shape); 
							
					formbody.addView(msgTop);

					// A missing "fields" array throws JSONException, leaving only the header and
					// msgTop in the form.
					JSONArray jsonArray = json.getJSONArray("fields");

					int total_fields = jsonArray.length();

					// The order of this loop fixes the order of viewList, which the submit
					// listener depends on.
					for (int index = 0; index < total_fields ; index ++){

						JSONObject row = jsonArray.getJSONObject(index);

						// control_type picks the widget: hidden is skipped, list becomes a
						// spinner, text a multi-line box, terms a checkbox row, and any other type
						// a single-line EditText.
						String control_type = row.optString("control_type");
						String required = row.optString("required");
						String field_name = row.optString("name");

						// ignore hidden fields we proccess them on submission
						if( control_type.equals("hidden"))  continue;

						// CREATE DYNAMIC ELEMENTS
						if( control_type.equals("list")){

							// create the spinner element
							Spinner dynamicSpinner = new Spinner(getActivity());
							// Every spinner gets the same id, so ids do not tell spinners apart.
							dynamicSpinner.setId(R.id.dynamic_spinner); 

							// Tag follows "[required].[control_type]", e.g. "1.list"; the
							// validation loop checks only EditText views, so spinner tags are not
							// checked.
							if( required != null  && !required.equals("")  ) dynamicSpinner.setTag( required +"."+control_type);

							JSONArray ds  = row.getJSONArray("datasource");
							// LinkedHashMap keeps option order and merges duplicate labels, e.g.
							// options A→1, B→2, A→3 give keys A, B with A mapped to 3 at the first
							// position.
							Map<String, String> fieldOptions = new LinkedHashMap<String, String>();
							spinnerData = new ArrayList<String>();

							for (int k = 0; k < ds.length(); k ++){

								JSONObject option = 	ds.getJSONObject(k);
								String option_label = option.optString("option");
								String option_value = option.optString("value");
								spinMap.put(option_label.trim(),option_value);
								fieldOptions.put(option_label,option_value);
							}

							// LOAD KEYS INTO SPINNER
							for (String key : fieldOptions.keySet()) {
								// Labels are trimmed so the selected item matches the trimmed
								// spinMap keys when the form is submitted.
								spinnerData.add(key.trim());
							}
							addItemsOnSpinner(getActivity(),dynamicSpinner,spinnerData);
							//set margins left, top, right, bottom
							fieldParams.setMargins(margin, margin, margin, 0);
							dynamicSpinner.setLayoutParams(fieldParams);
									
							viewList.add(dynamicSpinner);
							formbody.addView(dynamicSpinner);

						}else if(control_type.equals("text")){

							EditText dynamicText = new EditText(getActivity());
							// index is the JSON position, so ids are unique among these fields but
							// skip the positions of hidden, list and terms entries.
							dynamicText.setId(index + 1); // set unique id
							dynamicText.setSingleLine(false);
							// if not required just send it to the post url too
							if(Utils.isNotEmpty(required)){

								// set these required views tags
								dynamicText.setTag( required + "." + control_type);	 
							}
							//capitalize text fields 
				        	dynamicText.setHint(Utils.capitalizeFirstLetter(row.optString("placeholder")));
				        	dynamicText.setGravity(Gravity.LEFT | Gravity.TOP);
				        	//set margins left, top, right, bottom
							textviewParams.setMargins(margin, margin, margin, 0);
							dynamicText.setLayoutParams(textviewParams);
							viewList.add(dynamicText);
							formbody.addView(dynamicText);

						}else if(  control_type.equals("terms")){

							// create a text view for the bottom
							msgBottom = new AlertView(getActivity());
							// The bottom error view sits just above the terms row, so it appears
							// only in forms with a terms field.
							msgBottom.setId(R.id.error_message2);
							msgBottom.setVisibility(View.GONE);
							fieldErrorParams.setMargins(margin, margin, margin, 0);
							msgBottom.setLayoutParams(fieldErrorParams);
							msgBottom.setGravity(Gravity.CENTER);
							formbody.setGravity(Gravity.CENTER);
							msgBottom.setBackgroundDrawable(shape);
							formbody.addView(msgBottom);
							// 3. ADD A CHECKBOX AND TEXTVIEW USED AS TERMS 
							LinearLayout termsLayout = new LinearLayout(getActivity()); 
							termsLayoutParams.setMargins(margin, margin, margin, 0);
							termsLayoutParams.gravity = Gravity.LEFT;
							termsLayout.setGravity(Gravity.LEFT);
							termsLayout.setLayoutParams(termsLayoutParams);
							checkBox = new CheckBox(getActivity());
							checkBox.setId(R.id.dynamic_terms_checkbox);
							checkBox.setChecked(false);
							checkBox.setLayoutParams(termsParams);
							termsLayout.addView(checkBox);
							// Touching the checkbox redraws the focus border, replacing an error
							// border from a failed submit; returning false lets the checkbox still
							// toggle.
							checkBox.setOnTouchListener(new View.OnTouchListener() {
		                        public boolean onTouch(View v, MotionEvent event) {
		                        	Utils.onDrawBoarder(checkBox, onFocusStrokeColor, "onFocus");
		                            return false;
		                        }
		                    });
							tvTerms = new ClickableTextView(getActivity());
							tvTerms.setId(R.id.dynamic_tv_terms_conditions);
							
							// capitalize the placeholder text
				            String placeholder = new String( row.optString("placeholder"));
				            String sentence =  placeholder;
				            // Convert entire text to uppercase if the style requires it
				            if( styleMap.get("terms_text_is_uppercase").equalsIgnoreCase("yes")){
				            	// Uppercased only when terms_text_is_uppercase is "yes" in any
				            	// case; otherwise only the first letter is capitalized.
				            	sentence = sentence.toUpperCase();
				            }else sentence = Utils.capitalizeFirstLetter(sentence);
				            
				            // UNDERLINE THE CLICKABLE TEXT VIEW
				            
				            SpannableString content = new SpannableString(sentence);
				            // The underline covers the whole sentence so the full text reads as a
				            // link.
				            content.setSpan(new UnderlineSpan(), 0, sentence.length(), 0);
				            
							tvTerms.setText(content);
							tvTerms.setSingleLine();
							
							//STYLE 
							tvTerms.setTextColor(ColorParser.parseColor(styleMap.get("terms_text_color")));
							tvTerms.setTextSize(Float.valueOf(styleMap.get("terms_text_size")));

							tvTerms.setTypeface(null, Typeface.BOLD);
							tvTerms.setPadding(5, 0, 0 , 0);
							tvTerms.setLayoutParams(termsParams);
							termsLayout.addView(tvTerms);
							formbody.addView(termsLayout);

							// load terms in webview activity
							tvTerms.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									// STEP 1 -- CHECK FOR APP ROUTE
									Intent cIntent = NavigationFactory.getInstance().getIntentByInstance(RegistrationViewActivity.this,"terms");
									// An app route registered for "terms" wins; only without one
									// is terms_url opened in the web view, and offline the Wi-Fi
									// alert appears instead.
									if (cIntent != null) {
										Utils.copyBundleValue("isChild", true, cIntent);
										NavigationFactory.getInstance().startActivityAfterPermissionRequests(RegistrationViewActivity.this,cIntent);
									}else{
										if( haveNetConnection() ){
											Logger.onChannel(Channel.DEBUG, "# opening terms and conditions on url : "+terms_url);
											// The web view controller class is looked up by name
											// through the Factory rather than referenced directly.
											Intent webIntent = new Intent(RegistrationViewActivity.this,Factory.of(Controller.class).getControllerClass("ZenteTixWebViewActivity"));
											Utils.copyBundleValue("url", terms_url, webIntent);
											Utils.copyBundleValue("isChild", true, webIntent);
											// check if we have a backDisabled flag
											if(Utils.hasBundleValue(getIntent(), "backDisabled") ){
												 // Forwards the backDisabled flag so the web view
												 // keeps the same back behaviour as this screen.
												 Utils.copyBundleValue("backDisabled", "YES", webIntent);
											}
											// show web view
											startActivity(webIntent);
										}else showAlertBoxForWIFI();
									}
								}
							});

						}else{
							// create text fields
							EditText dynamicText = new EditText(getActivity());
							dynamicText.setId(index + 1); // set unique id
							dynamicText.setSingleLine(true);
							// if not required just send it to the post url too
							if( required != null  && !required.equals("")  ) {

								// set these required views tags
								// format will be [STATUS].[DESCRIPTION]
								dynamicText.setTag( required +"."+control_type);	  
								// for required fields set a hint text

								if( required.trim().equals("1") || required.trim().equalsIgnoreCase("true")) {
									try{
										// Only fields whose required value is "1" or "true" get a
										// placeholder hint; optional single-line fields show none.
										dynamicText.setHint(Utils.capitalizeFirstLetter(row.optString("placeholder")));
									}catch(Exception e){e.printStackTrace();}
								}
							}

							dynamicText.setFocusableInTouchMode(true);

							// add validator based on input type
							if( control_type.equals("email")) dynamicText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
							// Both number fields and a textfield named "mobile" use the phone
							// keypad.
							if( control_type.equals("number")) dynamicText.setInputType(InputType.TYPE_CLASS_PHONE);
							if( control_type.equals("textfield") && field_name.equals("mobile")) dynamicText.setInputType(InputType.TYPE_CLASS_PHONE);
							if( control_type.equals("password")) {
								dynamicText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
								// here we require a second Text field on top of this one 
								confirmPassword = new EditText(getActivity());
								confirmPassword.setId(R.id.confirm_password);
								confirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
								Utils.onDrawBoarder(confirmPassword, onFocusStrokeColor, "onFocus");
								confirmPassword.setHint(getApplication().getResources().getString(R.string.confirm_password_field_hint));
								confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
								fieldParams.setMargins(margin, margin, margin, 0);
								confirmPassword.setLayoutParams(fieldParams);
								// confirmPassword is never put in viewList, so this tag is not
								// read by the validation loop; the field is checked only by
								// comparing it with the password and by its length.
								confirmPassword.setTag("1.textfield.pwd2");
							}
							if( control_type.equals("date")){
								// TYPE_NULL and no touch focus route a tap to the click listener,
								// which opens the picker without a keyboard. etDisplayDate always
								// points at the latest date field created.
								dynamicText.setInputType(InputType.TYPE_NULL);
								dynamicText.setFocusableInTouchMode(false);
								etDisplayDate = dynamicText;
								// Seeds the shared year, month and day used when the date dialog
								// is first built.
								setCurrentDateOnView(dynamicText);
					 			addListenerOnDateEditText(dynamicText);
							}
							if( control_type.equals("hour")){ 
								dynamicText.setInputType(InputType.TYPE_NULL);
								dynamicText.setFocusableInTouchMode(false);
								etDisplayTime = dynamicText;
								setCurrentTimeOnView(dynamicText);
								addListenerOnTimeEditText(dynamicText);
								
							}
							fieldParams.setMargins(margin, margin, margin, 0);
							dynamicText.setLayoutParams(fieldParams);
							viewList.add(dynamicText);
							formbody.addView(dynamicText);
							// Added right after the password field so the confirmation box appears
							// directly below it.
							if( control_type.equals("password")) {
								formbody.addView(confirmPassword);
							}

						}
					} // endfor expressions

					//0.1 ADD SUBMIT BUTTON WITH CUSTOM DRAWABLE
					if ( Utils.isNotEmpty(RegistrationViewActivity.this.submit_button)) {
						// Without a submit_button label no button is created and the form cannot
						// be sent.
						Button dynamicButton = new Button(getActivity());
						dynamicButton.setId(R.id.dynamic_button);
						//GET CUSTOM BUTTON STYLES FROM RESOURCES
						dynamicButton.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.ad_btn_blue_large));
						dynamicButton.setText(RegistrationViewActivity.this.submit_button.toUpperCase());
						dynamicButton.setPadding(10, 0, 10, 0);
						dynamicButton.setTextSize(16);
						dynamicButton.setTextColor(Color.WHITE);
						// Top and bottom margins are doubled to set the button apart from the
						// fields.
						btnParams.setMargins(margin, margin+margin, margin, margin+margin);
						dynamicButton.setLayoutParams(btnParams);
						formbody.setGravity(Gravity.CENTER);
						formbody.addView(dynamicButton);

						// set click listener for the new button
						dynamicButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								// Setting loadStatus lets FormDataSubmitTask.onPreExecute show the
								// dialog passed to it.
								RegistrationViewActivity.this.loadStatus =  true; // allow ProgressDialog

								hideProgressDialog();
								// A new progress dialog is made only while loadingDialog is not
								// showing; this same dialog is handed to the submit task.
								if (RegistrationViewActivity.this.loadStatus && ! RegistrationViewActivity.this.loadingDialog.isShowing()) {

									myProgressDialog = new ProgressDialog(getActivity());
									myProgressDialog.setMessage(getApplication().getResources().getString(R.string.data_sending_text));
									myProgressDialog.setCancelable(false);
									myProgressDialog.setIndeterminate(true);
									myProgressDialog.setProgress(0);
									// A failure to show the dialog is ignored so validation still
									// runs.
									try {myProgressDialog.show();}catch (Exception e){}

								}
								
								// validate fields
								try{
							
									JSONObject json = new JSONObject(result);
									JSONArray jsonArray = json.getJSONArray("fields");
									int total_fields = jsonArray.length();
									// j indexes viewList and advances only for fields that made a
									// view there, e.g. fields [hidden, email, terms, list] read
									// email at j=0 and list at j=1.
									int j = 0 ;

									for (int i = 0; i < total_fields ; i ++){

										JSONObject row = jsonArray.getJSONObject(i);
										String control_type = row.optString("control_type");
										String field_name = row.optString("name");

										// set the default value at required hidden fields
										if(control_type.equals("hidden") && !row.isNull("default_value")){
											// Hidden fields contribute their default_value to
											// mData only when it is non-empty.
											String default_value = row.optString("default_value");
											if( Utils.isNotEmpty(default_value)) RegistrationViewActivity.this.mData.put(field_name, default_value);
										}

										// ignore fields with type terms or hidden
										if( control_type.equals("terms") || control_type.equals("hidden") ) continue;

										// fill in data in the data map
										// 1. Loading Spinner Values
										if( control_type.equals("list")){

											// The instanceof check skips a field whose view at
											// position j is of a different kind, leaving its value
											// out of mData.
											if( RegistrationViewActivity.this.viewList.get(j) instanceof Spinner){
												Spinner spinnerObject = (Spinner) RegistrationViewActivity.this.viewList.get(j);
												String name = String.valueOf(spinnerObject.getSelectedItem());
												// The selected label is mapped back to its option
												// value through spinMap before being stored.
												RegistrationViewActivity.this.mData.put(field_name, spinMap.get(name).trim());
											}

										}
										else if(control_type.equals("text")){

											if( RegistrationViewActivity.this.viewList.get(j) instanceof TextView){
												TextView textObject = (TextView) RegistrationViewActivity.this.viewList.get(j);
												RegistrationViewActivity.this.mData.put(field_name, textObject.getText().toString());
											}

										}else{

											if( RegistrationViewActivity.this.viewList.get(j) instanceof EditText){
												EditText editObject = (EditText) RegistrationViewActivity.this.viewList.get(j);
												RegistrationViewActivity.this.mData.put(field_name, editObject.getText().toString());
											}
										}
										j++;
									}

									// BY THIS POINT WE HAVE DATA DECLARED
									// NOW WE CAN DO VALIDATION
									// Load animation
									Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
									// Each failing field raises one counter and skips to the next
									// view, so a field adds at most one error.
									int required_errors = 0; // using 'only' required are checked that is why we need to count empty and non equivalent input errors
									int email_errors = 0;
									int password_error = 0; 

									for (View mElement: RegistrationViewActivity.this.viewList) {

										if( mElement instanceof EditText){

											EditText mEdit = ((EditText) mElement);
											// Trimmed, so a field holding only spaces counts as
											// empty.
											Integer length = mEdit.getText().toString().trim().length();
											String validator = ""; // tag in the form [STATUS].[CONTROL_TYPE]
											// Fields without a tag throw here; validator stays ""
											// and the field is not validated.
											try{ validator = mEdit.getTag().toString(); }catch(Exception e){e.printStackTrace();}

											String status = "";
											String properties = "";

											if( Utils.isNotEmpty(validator) && validator.contains(".") ){
												// e.g. tag "1.email" gives status "1" and properties
												// ".email".
												status = validator.substring(0, validator.indexOf(".")).trim();
												properties = validator.substring(validator.indexOf(".")).trim();
											}

											if( Utils.isNotEmpty(status) && Utils.isNotEmpty(properties) ){

												// for required fields check the email validity
												if( status.equals("1") || status.equals("true")){

													if( length == 0 ) {  // required field is empty
														mEdit.setAnimation(shake);
														Utils.onDrawBoarder(mEdit, onErrorStrokeColor, "onError");
														// Picker fields become focusable but not in touch
														// mode, so tapping still opens the picker rather
														// than a keyboard.
														if( properties.equals(".date") || properties.equals(".hour")) {
															mEdit.setFocusable(true);
															mEdit.setFocusableInTouchMode(false);
														}
														required_errors++;
														continue;
													}else{ 

														// chech for email validity otherwise if we have a password validate as well
														if( properties.equals(".email") ) { 

															// A valid email restores the focus border and hides
															// both error messages.
															if( Utils.isEmailValid( ((EditText) mElement).getText().toString().trim()) ) {
																Utils.onDrawBoarder(mEdit, onFocusStrokeColor, "onFocus");
																msgTop.setVisibility(View.GONE);
																if (msgBottom != null) msgBottom.setVisibility(View.GONE);
															}
															else{
																mEdit.setAnimation(shake);
																Utils.onDrawBoarder(mEdit, onErrorStrokeColor, "onError");
																email_errors++;
																continue;
															}
														}

														// validate password confirmation
														else if( properties.equals(".password") ) { 
															// Compared with confirmPassword's text; any field
															// tagged ".password" also created confirmPassword,
															// so it is set here.
															if( !mEdit.getText().toString().equals(confirmPassword.getText().toString())){
																mEdit.setAnimation(shake);
																confirmPassword.setAnimation(shake);
																Utils.onDrawBoarder(mEdit, onErrorStrokeColor, "onError");
																Utils.onDrawBoarder(confirmPassword, onErrorStrokeColor, "onError");
																password_error++;
																continue;
															}
														}else Utils.onDrawBoarder(mEdit, onFocusStrokeColor, "onFocus");
													}
												}else Utils.onDrawBoarder(mEdit, onFocusStrokeColor, "onFocus");
											}
										}
									}
									//get password text length
									int password_field_length = confirmPassword == null ? -1 : confirmPassword.getText().toString().length(); // -1 when the form has no password field

									//check for required terms
									if( required_errors == 0 && email_errors == 0 && password_error == 0 && password_field_length != 0 && (checkBox == null || checkBox.isChecked()) && haveNetConnection() ){

										//1. check if there's an existing task
										if(submitTask != null) submitTask.cancel(true);
										//2. init task and execute it 
										submitTask = new FormDataSubmitTask(RegistrationViewActivity.this.mData, getActivity(),myProgressDialog);
										// The task gets the same mData map object that was just
										// filled.
										submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post_url);
										return;
									}else{

										
										// Any validation failure dismisses the sending dialog
										// before the error message shows.
										if(myProgressDialog != null && myProgressDialog.isShowing()){
											myProgressDialog.dismiss();
											myProgressDialog = null;
										}
										
										// Unchecked terms count as a required error, so the
										// blank-field message is shown for them.
										if( checkBox != null && !checkBox.isChecked() )  {
											Utils.onDrawBoarder(checkBox, onErrorStrokeColor, "onError");
											checkBox.setAnimation(shake);
											required_errors++;
										}
										
										// Messages follow a fixed priority: blank fields, then
										// email, then password, then connection, e.g. an empty
										// field plus a bad email shows only the blank-field
										// message.
										if( required_errors > 0 ){
											setErrorMessageTopBottom(R.string.blank_field_error);
											return ;
										}else if(required_errors == 0 && email_errors > 0 )  {
											setErrorMessageTopBottom(R.string.email_field_error);
											return ;
										}else {
											
											// An empty confirmation also counted as a mismatch, so
											// one error is taken back, e.g. password "abc" with
											// confirmation "" drops password_error from 1 to 0 and
											// shows the empty-confirmation message instead.
											if(password_field_length==0){
												confirmPassword.setAnimation(shake);
												Utils.onDrawBoarder(confirmPassword, onErrorStrokeColor, "onError");
												password_error --;
											}
											
											if( password_error > 0  )  {
												setErrorMessageTopBottom(R.string.password_not_matched);
												return ;
											}
											if( password_field_length == 0  )  {
												setErrorMessageTopBottom(R.string.confirm_password_field_empty);
												return ;
											}
										}
										// check network connection
										if( haveNetConnection() != true ) {
											// All input passed, so the only thing left to block
											// the submit is the missing connection.
											showAlertBoxForWIFI();
											return ;
										}
									}

								}catch(Exception e){
									// Any exception while collecting or checking values only
									// dismisses the dialog; nothing is sent.
									if(myProgressDialog != null && myProgressDialog.isShowing()){
										myProgressDialog.dismiss();
										myProgressDialog = null;
									}
									e.printStackTrace();
								} 
							}
						}); // end onClick listener for the dynamic button

					} // end dynamic button 
					
					// UPDATE STYLES 
					try{
					
						// Only direct children of formbody are styled; the checkbox inside the
						// terms row is not visited, while confirmPassword is.
						int totalChildren = formbody.getChildCount();
						
						for (int j = 0; j < totalChildren; j++) {
							
							View mElement = formbody.getChildAt(j);
							
							if( mElement != null  ){
								
								if( mElement instanceof EditText || mElement instanceof Spinner ) {
									//set up default stroke color
									Utils.onDrawBoarder(mElement, defaultStrokeColor, "");
									if( mElement instanceof EditText ) {
									
										//set up text styles
										EditText text = (EditText)mElement;
										text.setTextColor(ColorParser.parseColor(styleMap.get("text_color")));
										text.setTextSize(Float.valueOf(styleMap.get("text_size")));
										
										// Child 2 is the first field only when a header TextView
										// precedes msgTop; without a header it is the second
										// field.
										if( j == 2) text.requestFocus();
										
										//set up hint text styles
										text.setHintTextColor(ColorParser.parseColor(styleMap.get("hint_text_color")));
									}
									Utils.onDrawBoarder(mElement, onFocusStrokeColor, "onFocus");
								}
								
								if( mElement instanceof Button ) {
									Button btn = (Button)mElement;
									//set up text styles
									btn.setTextColor(ColorParser.parseColor(styleMap.get("submit_button_text_color")));
									btn.setTextSize(Float.valueOf(styleMap.get("submit_button_text_size")));
									// "NO" lowercases the button label, which was set in uppercase
									// when the button was created.
									if( styleMap.get("submit_button_text_is_uppercase").equalsIgnoreCase("NO")){
										String sentence =  btn.getText().toString();
										btn.setText(sentence.toLowerCase());
									}
								}
							}
		                }
						
					}catch(NumberFormatException ex){
						// A non-numeric size style stops the style pass at that child; the views
						// already built stay.
						ex.printStackTrace();
						hideProgressDialog();
					}


					hideProgressDialog();

				} catch (JSONException e) {
					e.printStackTrace();
					hideProgressDialog();
				}
				}


				hideProgressDialog();

			}catch(Resources.NotFoundException ex){
				ex.printStackTrace();
				hideProgressDialog();
			}
			hideProgressDialog();
		} 
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Posts the collected values to post_url and reports the server's answer in a dialog.
	 */
	private class FormDataSubmitTask extends  AsyncTask<String, Void ,String> {

		/**
		 * The initial empty map is replaced by the constructor argument, so this shares the
		 * activity's mData.
		 */
		private HashMap<String, String> mData  = new HashMap<String, String>(); 
		private Context mCtx;
		private ProgressDialog mProgressDialog = null;

		public FormDataSubmitTask( HashMap<String, String> _mData, Context _mCtx, ProgressDialog _mProgressDialog) {
			this.mData = _mData;
			this.mCtx = _mCtx;
			this.mProgressDialog  = _mProgressDialog; 
		}

		@Override
		protected void onPreExecute() { 
			// show loading dialog
			if (RegistrationViewActivity.this.loadStatus && this.mProgressDialog != null){
				// The dialog is shown only when loadStatus is true and a dialog was passed; the
				// click handler may already have shown it.
				this.mProgressDialog.show();
			} 
		}

		protected String doInBackground(String... urls) {

			String result = "";
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urls[0]);

			// Add your data
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(mData.size());

				for (Map.Entry<String, String> entry : this.mData.entrySet()) {
					
					// The key "pwd", in any case, is sent as Md5Encoder.encode of its value; every
					// other value is trimmed.
					if(entry.getKey().equalsIgnoreCase("pwd")){
						nameValuePairs.add(new BasicNameValuePair(entry.getKey(), Md5Encoder.encode(entry.getValue())));
					}else{
					     nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().trim()));
					}
				}

				// The pairs are sent as a URL-encoded UTF-8 form body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);

				if (response.getEntity() != null) {
					try {
						result = EntityUtils.toString(response.getEntity());
					} // Lets see what we got from API
					catch (Exception ex) {
						ex.printStackTrace();

					}
				}

			} catch (ClientProtocolException e) {
				handleExceptions(offlineBody, loadingDialog, "nonet");
				e.printStackTrace();
			} catch (IOException e) {
				handleExceptions(offlineBody, loadingDialog, "nonet");
				e.printStackTrace();
			} catch (IllegalStateException e) {
				handleExceptions(offlineBody, loadingDialog, "nonet");
				e.printStackTrace();
			} catch (Exception e) {
				handleExceptions(offlineBody, loadingDialog, "nonet");
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			// return result
			return result;
		}

		@Override
		protected void onPostExecute(String result) { // Download complete. Let us update UI
			try{
				if(!result.trim().equals("")  && result != null){

					try {

						JSONObject json = new JSONObject(result);

						// The response must carry an integer "code" and a "message"; a missing key
						// throws JSONException, which only dismisses the dialog with no alert.
						Integer code = json.getInt("code");
						String message = json.get("message").toString().trim();

						if( code == 200 ){
							// Code 200 counts as success; any other code shows the server's
							// message as a failure.
							showSuccessMessage(mCtx, message);
						}else{
							showFailureAlert( mCtx,message); 
						}

						if(this.mProgressDialog != null && this.mProgressDialog.isShowing()){
							this.mProgressDialog.dismiss();
							this.mProgressDialog = null;
						}

					} catch (JSONException e) {
						e.printStackTrace();
						if(this.mProgressDialog != null && this.mProgressDialog.isShowing()){
							this.mProgressDialog.dismiss();
							this.mProgressDialog = null;
						}
					}

				}else{
					if(this.mProgressDialog != null && this.mProgressDialog.isShowing()){
						this.mProgressDialog.dismiss();
						this.mProgressDialog = null;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	protected void showSuccessMessage(final  Context _mCtx,String _message) {

		if(_mCtx != null){
			// Shown only with a context; its OK button hides the submit button and finishes the
			// activity.
			AlertDialog.Builder builder = new  AlertDialog.Builder(_mCtx);
			builder.setIcon(R.drawable.icon_success);
			builder.setTitle(R.string.message_title);
			builder.setMessage(_message);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// hide current button
					((Button)findViewById(R.id.dynamic_button)).setVisibility(View.GONE);
					finish();
				}
			});
			builder.show();
		}
	}

	protected void showFailureAlert(final Context _mCtx,String _message) {

		if(_mCtx != null){
			// The failure dialog only closes itself, leaving the form as it is for another try.
			AlertDialog.Builder builder = new AlertDialog.Builder(_mCtx);
			builder.setIcon(R.drawable.icon_alert);
			builder.setTitle(R.string.message_title);
			builder.setMessage(_message);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	private void setCurrentDateOnView(EditText et) {
		 
		final Calendar c = Calendar.getInstance();
		// default the picker to today's date 18 years ago
		year = c.get(Calendar.YEAR)-18; 
		// Calendar months start at 0, the same base DatePickerDialog expects, so no shift is
		// needed here.
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs created through showDialog are kept by the activity and reused, so the year,
		// month, day, hour and minute passed here apply only to the first opening.
		switch (id) {
		case DATE_DIALOG_ID:
			// set date picker as current date
			return new DatePickerDialog(this, datePickerListener, year, month,day);
		case TIME_DIALOG_ID:
			// set time picker as current time
			return new TimePickerDialog(this,timePickerListener, hour, minute, true);
		}
		return null;
	}
	
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// when dialog box is closed, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			// set selected date into textview
			if(etDisplayDate != null) {
				// month + 1 turns the zero-based month into a calendar month, e.g. picker month 0,
				// day 5 builds "1-5-<year> " for dateFormatterOut.
				etDisplayDate.setText(TimeDateUtils.dateFormatterOut((month + 1) + "-" + day + "-" + year + "" + " "));
				Utils.onDrawBoarder(etDisplayDate, onFocusStrokeColor, "onFocus");
			}
		}
	};
	
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		// when dialog box is closed, below method will be called.
		@Override
		public void onTimeSet(TimePicker view, int selectedHour,int selectedMinute) {
			// Unlike the date listener, hour and minute are stored only when a target field
			// exists.
			if(etDisplayTime != null) {	
				hour = selectedHour;
				minute = selectedMinute;
				// set selected time into textview 
				etDisplayTime.setText(new StringBuilder().append(Utils.pad(hour)).append(":").append(Utils.pad(minute)));
				Utils.onDrawBoarder(etDisplayTime, onFocusStrokeColor, "onFocus");
			}
		}
	};

	// set current time as the picker default
	private void setCurrentTimeOnView(EditText et) {
		final Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
	}
	 
	/**
	 * Point at the latest date and hour fields created; picker results are written only there.
	 */
	private TextView etDisplayDate;
	private TextView etDisplayTime;
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	/**
	 * The two ids only need to differ so onCreateDialog can tell which picker to build.
	 */
	private static final int DATE_DIALOG_ID = 999;
	private static final int TIME_DIALOG_ID = 998;

	// show date picker on click
	private void addListenerOnDateEditText(EditText et) {
		
		et.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}

		});
	}
	
	// show time picker on click
	private void addListenerOnTimeEditText(EditText et) {

		et.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}

		});
	}
	
	
	private void addItemsOnSpinner(final  Activity mCtx, Spinner dynamicSpinner,List<String> list) {

		// The adapter wraps the given list, which is a fresh list per spinner.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dynamicSpinner.setAdapter(dataAdapter);
	}

	@Override
	public Activity getActivity() { 
		// Falls back to this activity when the superclass has no activity set.
		if (activity == null )  return this;
		return activity;
	}
	
	private void setErrorMessageTopBottom(int errorMessage){
		
		// Without msgBottom, which exists only with a terms field, no message text appears and
		// errors show only through borders and shaking.
		if(errorMessage == 0 || msgTop == null || msgBottom == null ) return;
		int errorTextColor = ColorParser.parseColor(styleMap.get("error_message_text_color"));
		float errorTextSize = Float.valueOf(styleMap.get("error_message_text_size"));
		
		// Only the bottom message is made visible; the top one gets the same text but stays
		// hidden.
		msgTop.setVisibility(View.GONE); 
		msgTop.setText(getString(errorMessage));
		msgTop.setTextColor(errorTextColor);
		msgTop.setTextSize(errorTextSize);
		
		msgBottom.setVisibility(View.VISIBLE);
		msgBottom.setAlertMessage(getString(errorMessage));
		msgBottom.setMessageColor(errorTextColor);
		msgBottom.setMessageSize(errorTextSize);
		msgBottom.setIconColor(errorTextColor);
		// The icon size is fixed at 14 regardless of the style's text size.
		msgBottom.setIconSize(14);
		
	}
	
}
