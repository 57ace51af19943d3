/*
 * Shows a login form that collects an account, password, birth date and location, posts them to an
 * auth endpoint and, once a token comes back, stores it and moves on. onCreate reads the intent
 * flags and records the static instance, then onCreateContentView styles the views, wires the
 * listeners and starts RetrieveLocationsTask. That task's JSON fills both the id-to-name map and
 * the spinner's name list. A click on the login button reads the fields and maps the chosen name
 * back to its id in getSelectedItem, and executeLogin validates them before running LoginAuthTask.
 * That task's onPostExecute either saves the credentials and calls startTargetActivity, or shows
 * an error dialog or message.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdilabLoginActivity extends ZenteTixActivity implements View.OnClickListener {

	private CustomButton loginBtn;

	/**
	 * Holds the latest login request so that a new click or onDestroy can cancel it before it
	 * finishes.
	 */
	private LoginAuthTask authTask;

	private ClearableEditText user;

	private ClearableEditText pwd;

	private TextView eMessage;

	private CustomButton skipLoginBtn;

	private View mView;

	/**
	 * Read from the fromBookingDetail extra; when set, the skip button's go-back path records
	 * skipped_from_detail first.
	 */
	private boolean isFromBookingDetailView;

	/**
	 * Set in onCreate and returned by getIn4YouLoginActivity; onDestroy clears it only if it still
	 * points at this instance, so an older instance being destroyed cannot unset a newer one.
	 */
	private static EdilabLoginActivity in4uActivity;

	/**
	 * When true, startNextActivity launches nothing, so a successful login only stores the token.
	 */
	private boolean needOnlyToken;
	private EditText birth_date;
	private Spinner spinner;

	/**
	 * All three start at zero until a date is picked; onCreateDialog passes them to the picker and
	 * onDateSet overwrites them with the chosen date.
	 */
	private int year;
	private int month;
	private int day;

	/**
	 * Both are filled by RetrieveLocationsTask: locationNames backs the spinner in response order,
	 * while locations maps each uniqueid to its name so getSelectedItem can do the reverse lookup.
	 */
	private ArrayList<String> locationNames = new ArrayList<String>();
	private HashMap<String, String> locations = new HashMap<String, String>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edilab_login_layout);

		in4uActivity = this;
		isFromBookingDetailView = getIntent().getBooleanExtra("fromBookingDetail", false);
		needOnlyToken = getIntent().getBooleanExtra("needOnlyToken", false);
		ActivitiesHolder.iPops.add(in4uActivity);

		mView = findViewById(R.id.in4u_view_login);
		// setupUI installs a listener only on the root view passed in; it does not walk the child
		// views.
		setupUI(mView,activity);
		hideProgressDialog();
		onCreateContentView();
	}

	/**
	 * Text fields and buttons get a touch listener that returns false, so their normal touch
	 * handling still runs; any other view hides the soft keyboard on touch and returns true, which
	 * consumes the event.
	 */
	private static void setupUI(View view, final Activity activity) {

		if ((view instanceof EditText) || (view instanceof Button)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		} else {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Utils.hideSoftKeyboard(activity);
					return true;
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreateContentView() {

		try {
			// UI Queries

			GradientDrawable bgPops = (GradientDrawable) CustomGradientDrawable.getShapedDrawable(12,
					com.zentetix.miacore.core.ColorParser.parseColor("ffffff"), Color.GRAY, 0, null);
			LinearLayout pops = (LinearLayout) findViewById(R.id.pops);
			pops.setBackgroundDrawable(bgPops);

			GradientDrawable bgbtmPops = (GradientDrawable) CustomGradientDrawable.getShapedDrawable(12,
					com.zentetix.miacore.core.ColorParser.parseColor("ffffff"), Color.GRAY, 0,
					"round_bottom");
			LinearLayout btnGroup = (LinearLayout) findViewById(R.id.btnGroup);
			btnGroup.setBackgroundDrawable(bgbtmPops);

			TextView btmMessage = (TextView) findViewById(R.id.btmMessage);

			// The font file is loaded from the assets fonts folder under the name given by the
			// setting.
			if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_font_android")) {
				btmMessage.setTypeface(Typeface.createFromAsset(mAsset,
						"fonts/" + IPConstants.getKeySafely("inforyou_login_bottom_message_font_android")));
			}
			// A non-numeric size setting is caught here so that the rest of the setup still runs.
			if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_text_size")) {
				try {
					btmMessage.setTextSize(
							Float.valueOf(IPConstants.app_settings.get("inforyou_login_bottom_message_text_size")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			btmMessage.setTextColor(com.zentetix.miacore.core.ColorParser
					.parseColor(IPConstants.app_settings.get("inforyou_login_bottom_message_text_color")));

			loginBtn = (CustomButton) mView.findViewById(R.id.btnLogin);

			loginBtn.setBackgroundStateColors("inforyou_login", true, false);

			if (IPConstants.app_settings.containsKey("inforyou_login_btn_text_color")
					&& IPConstants.getKeySafely("inforyou_login_btn_text_color") != null) {
				int txtColor = ColorParser
						.parseColor(IPConstants.app_settings.get("inforyou_login_btn_text_color"));
				loginBtn.setTextColor(txtColor);
			}
			loginBtn.setOnClickListener(this);

			eMessage = (TextView) mView.findViewById(R.id.error_message);

			GradientDrawable bg_back_on_clickd = (GradientDrawable) CustomGradientDrawable.getShapedDrawable(4,
					com.zentetix.miacore.core.ColorParser.parseColor("F3F5C6"), Color.GRAY, 1, null);
			eMessage.setBackgroundDrawable(bg_back_on_clickd);

			user = (ClearableEditText) mView.findViewById(R.id.etAccount);
			pwd = (ClearableEditText) mView.findViewById(R.id.etPwd);
			birth_date = (EditText) mView.findViewById(R.id.etBirthDate);
			spinner = (Spinner) mView.findViewById(R.id.spinner);
			// The location list is fetched asynchronously, with the stored userid in the query;
			// until its onPostExecute sets the spinner adapter, getSelectedItem finds no match and
			// returns an empty id, which executeLogin rejects.
			new RetrieveLocationsTask().execute(new String[] {"https://api.appmaker.example/v2/getlocations.php?lng=&lat=&userid="+ SettingsManager.getInstance().get("userid")+"&ccode=en_US&env=dev"});

			birth_date.setHintTextColor(getResources().getColor(R.color.gray_2));

			// Touch, focus and click each hide the keyboard and open the date dialog; the touch
			// listener returns false so that focus and click handling still follow.
			birth_date.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.i("birth_date", "onTouch!!!");
					hideKeyboard();
					showDialog(DATE_DIALOG_ID);
					return false;
				}
			});
			birth_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						hideKeyboard();
						showDialog(DATE_DIALOG_ID);
					}
				}
			});
			birth_date.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("birth_date", "onClick!!!");
					hideKeyboard();
					showDialog(DATE_DIALOG_ID);
				}
			});
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});

			// Prefills the account from the user_name preference that onStop saves; when a name is
			// present, focus goes straight to the password field.
			String mail = mAppPreference.getString("user_name");

			if (Utils.isNotEmpty(mail)) {
				user.setText(mail);
				pwd.requestFocus();
			} else {
				user.setSelectionToEnd();
				user.requestFocus();
			}

			skipLoginBtn = (CustomButton) mView.findViewById(R.id.btnSkipLogin);

			skipLoginBtn.setVisibility(View.VISIBLE);

			skipLoginBtn.setBackgroundStateColors("inforyou_login_skip", true, false);

			if (IPConstants.app_settings.containsKey("skip_btn_text_color")
					&& IPConstants.getKeySafely("skip_btn_text_color") != null) {
				int txtColor = ColorParser
						.parseColor(IPConstants.getKeySafely("skip_btn_text_color"));
				skipLoginBtn.setTextColor(txtColor);
			}
			skipLoginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without an on_click_popup preference, and when a full flow is wanted, this
					// closes the booking pagers and may open the next screen; otherwise it goes
					// back, marking skipped_from_detail when launched from booking detail. On both
					// paths skip_login becomes yes and the popups are finished.
					if (v != null) {
						try {
							if (!Utils.isNotEmpty(mAppPreference.getString("on_click_popup"))
									&& !needOnlyToken) {
								finishBookingViewPagers();
								startNextActivity();
							} else {
								if (isFromBookingDetailView) {
									mAppPreference.putString("skipped_from_detail", "yes");
								}
								onBackPressed();
							}
							mAppPreference.putString("skip_login", "yes");
							finishPopups();
						} catch (final ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			});

		} catch (final NumberFormatException e) {
			// Only NumberFormatException is caught around the whole setup; other exceptions
			// propagate.
			e.printStackTrace();
		}

	}

	/**
	 * The id passed to showDialog, for which onCreateDialog builds the date picker.
	 */
	static final int DATE_DIALOG_ID = 999;
	/**
	 * toggleSoftInput switches the soft keyboard's visibility relative to its current state.
	 */
	private void hideKeyboard() {

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(EdilabLoginActivity.this.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

	}
	/**
	 * Any id other than DATE_DIALOG_ID yields no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DATE_DIALOG_ID:
				return new DatePickerDialog(this,datePickerListener,year, month,day);
		}
		return null;
	}
	private DatePickerDialog.OnDateSetListener datePickerListener
			= new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
		                      int selectedMonth, int selectedDay) {
			// The picker's month is zero-based, so the text adds one: picking 5 March 2001 gives
			// month 2 and shows 5-3-2001 followed by a trailing space.
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			birth_date.setText(day + "-" + (month + 1) + "-" + year + " ");
		}
	};

	/**
	 * Both skip markers are cleared first, so a real login attempt overrides an earlier skip. The
	 * email is lower-cased and trimmed, the password is sent as typed, and the dashes in the birth
	 * date become slashes, e.g. 5-3-2001 becomes 5/3/2001 with the trailing space kept.
	 */
	@Override
	public void onClick(View view) {
		Log("LOGIN BUTTON CLICKED");

		if (view != null) {
			mAppPreference.putString("skip_login", "");
			mAppPreference.putString("skipped_from_detail", "");

			if (user != null && pwd != null) {
				String email = user.getText().toString().toLowerCase().trim();
				String password = pwd.getText().toString();
				String location_id  = getSelectedItem();
				executeLogin(email, password,birth_date.getText().toString().replace("-","/"),location_id);
			}
		}
	}

	/**
	 * Searches locations linearly for the first entry whose name equals the spinner's selection
	 * and returns its uniqueid. With duplicate names, which id is returned depends on HashMap
	 * iteration order; with no selection or no match, the result is an empty string.
	 */
	private String getSelectedItem(){
		String location_id = "";
		for (Map.Entry<String, String> entry : locations.entrySet()) {
			// if given value is present
			// returns the corresponding key
			if (entry.getValue().equals(spinner.getSelectedItem())) {
				location_id = entry.getKey();
				break;
			}
		}
		return location_id;
	}

	/**
	 * The form fields are built first; the checks then run in order: empty account, empty
	 * password, empty birth date, empty location id. Only the first failing check is reported. The
	 * appid value comes from the user_id string resource.
	 */
	private void executeLogin(String email, String password,String birthDate,String location_id) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("usr", email);
		data.put("pwd", password);
		data.put("bdate",birthDate);
		data.put("location_id",location_id);
		data.put("appid",getResources().getString(R.string.user_id));

		try {
			if (user != null && pwd != null && birth_date != null && spinner !=null) {
				if (user.checkEmpty()) {

					user.setError(R.string.lg_input_email_empty);
				} else if (pwd.checkEmpty()) {

					pwd.setError(R.string.lg_input_pwd_empty);
				} else if (birth_date.getText().toString().equals("")) {
					birth_date.setError(getString(R.string.lg_input_mail_is_empty));
				} else if (location_id.equals("")) {
					UXUtils.showSimpleSnackBar(in4uActivity, "Please select a location");
				}
				else {
					if (haveNetConnection()) {

						// Cancels any earlier login task so that only the newest request stays in
						// flight. It then runs on the thread pool executor, so it does not queue
						// behind tasks started with plain execute(), such as
						// RetrieveLocationsTask.
						if (this.authTask != null) {
							this.authTask.cancel(true);
						}
						this.authTask = new LoginAuthTask(data);

						this.authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
								"https://api.appmaker.example/auth/doin4ulogin.php?" });

					} else {
						showAlertBoxForWIFI();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Auth Error Alerts
	 */
	private void onErrorAlert(int code, String msg) {

		// Shows a dialog titled with the error code only when the message is non-empty; an empty
		// message shows nothing.
		try {
			if (!TextUtils.isEmpty(msg)) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				// Setting Dialog Title
				alertDialog.setTitle(getString(R.string.error_code) + " " + code);
				// Setting Dialog Message
				alertDialog.setMessage(msg);

				// Setting Icon to Dialog
				alertDialog.setIcon(R.drawable.icon_alert);

				alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				alertDialog.show();
			}

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/*
	 * LOGIN FOUND INFORU USERNAME AND PASSWORD, SAVING THEM IN SHARED PREFERENCES
	 */
	private void saveInforUCredentials(HashMap<String, String> data) {

		// Both values are stored only when the map has both usr and pwd keys, under
		// inforu_username and inforu_passwrod, so any reader must use exactly these keys.
		if (data != null && data.size() > 0) {
			if (data.containsKey("usr") && data.containsKey("pwd")) {
				mAppPreference.putString("inforu_username", data.get("usr"));// username
				mAppPreference.putString("inforu_passwrod", data.get("pwd"));// pwd
			}
		}
	}

	/*
	 * LOGIN SUCCESS AND GET AUTH TOKEN, NOW MOVE TO NEXT ACTIVITY
	 */
	private void startTargetActivity(String token) {

		// Hides the error message and stores the token under auth_success, then closes the booking
		// pagers before starting the next screen and finishing the popups.
		try {
			if (eMessage != null) {
				eMessage.setVisibility(View.GONE);
			}
			mAppPreference.putString("auth_success", token);
			finishBookingViewPagers();
			startNextActivity();
			finishPopups();
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		} catch (Resources.NotFoundException ne) {
			ne.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startNextActivity() {
		// BookingViewPagerActivity starts only when needOnlyToken is false and the intent carries
		// fromBookingView; otherwise nothing is launched.
		if (needOnlyToken) {
			return;
		} else {
			if (getIntent() != null && getIntent().getBooleanExtra("fromBookingView", false)) {
				startBookingViewPagerActivity();
			}
		}
	}

	private void startBookingViewPagerActivity() {
		Intent intent = new Intent(getActivity(), BookingViewPagerActivity.class);
		// Copies all of this screen's intent extras to the new intent.
		intent.putExtras(getIntent());
		startActivity(intent);
	}

	/*
	 * Result Handler
	 */
	public void handleResult(String result, String item) {
		// Hides the progress dialog; for a noGo result it shows a snackbar when item is tvtoast
		// and otherwise reveals the error message view. Both calls in this class pass an empty
		// item, so they take the error-view branch.
		hideProgressDialog();

		if (result.equalsIgnoreCase("noGo")) {
			if (item.equalsIgnoreCase("tvtoast")) {
				UXUtils.showSimpleSnackBar(EdilabLoginActivity.this,
						getResources().getString(R.string.login_failure_toast));

			} else {
				if (eMessage != null) {
					eMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public Activity getActivity() {

		// Falls back to this instance when the inherited activity field is null.
		if (activity != null) {
			return activity;
		} else {
			return this;
		}
	}

	/*
	 * LOGIN ACTIVITY AUTHTASK
	 */
	private class LoginAuthTask extends AsyncTask<String, String, String> {

		/**
		 * The form fields to post; onPostExecute also passes them to saveInforUCredentials after a
		 * successful login.
		 */
		private HashMap<String, String> data = null;

		public LoginAuthTask(HashMap<String, String> data) {
			super();
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialogWithArgs(getResources().getString(R.string.inforyou_login),
					getResources().getString(R.string.login_progress_text));
		}

		@Override
		protected String doInBackground(String... params) {

			// Both the connect and read timeouts are 20 seconds, and Nagle's algorithm is
			// disabled.
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			HttpConnectionParams.setTcpNoDelay(httpParameters, true);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpPost httppost = new HttpPost(params[0]);
			String response = "";

			try {

				if (data != null) {

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Each map entry becomes one form field, so the field order follows HashMap
					// iteration order.
					for (Map.Entry<String, String> entry : data.entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					try {
						HttpResponse resp = httpclient.execute(httppost);
						HttpEntity ent = resp.getEntity();
						response = EntityUtils.toString(ent); // the response in string
						// Takes the text from two characters past the last colon up to the last
						// double quote: for {"error":"bad"} that is substring(10, 13), which is
						// bad. If the indexes don't fit, substring throws, the outer catch logs it
						// and the response already read is still returned.
						String errStr = response.substring(response.lastIndexOf(":") + 2, response.lastIndexOf("\""));// failure
						showErrorDialog(errStr);

					} catch (UnknownHostException e) {
						e.printStackTrace();
					}

				}

			} catch (UnsupportedEncodingException ue) {
				ue.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down on every path, after the body has been read.
				httpclient.getConnectionManager().shutdown();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty response, or one that is not valid JSON, goes to handleResult with noGo. A
			// token under UserData.KEY_TOKEN takes precedence over any error object; without a
			// token, the error object's code and message drive onErrorAlert, and with neither,
			// nothing more is shown.
			if (Utils.isNotEmpty(result)) {
				try {

					JSONObject jObj = new JSONObject(result);
					JSONObject jErrorObj = jObj.optJSONObject("error");
					jObj.keys();
					Logger.onChannel(Channel.DEBUG, "# LOGIN RESPONSE received");

					hideProgressDialog();

					String token = jObj.optString(UserData.KEY_TOKEN);
					Logger.onChannel(Channel.DEBUG, "# TOKEN : " + (Utils.isNotEmpty(token) ? "present" : "missing"));

					if (Utils.isNotEmpty(token)) {
						// SAVING INFORU USERNAME AND PASSWORD
						saveInforUCredentials(data);
						// GET TOKEN n Call Target Activity
						startTargetActivity(token);

					} else {
						if (jErrorObj != null) {
							int errCode = jErrorObj.optInt("code");

							String errMessage = jErrorObj.optString("message");
							Logger.onChannel(Channel.DEBUG,
									"# CALLING ALERT WITH CODE : " + errCode + ", MESSAGE : " + errMessage);
							onErrorAlert(errCode, errMessage);
						}
					}

				} catch (JSONException je) {
					je.printStackTrace();
					handleResult("noGo", "");
				}
			} else {
				handleResult("noGo", "");

			}
		}
	}

	public static EdilabLoginActivity getIn4YouLoginActivity() {
		return in4uActivity;
	}

	@Override
	protected void onDestroy() {
		if (this.authTask != null) {
			this.authTask.cancel(true);
		}
		if (in4uActivity == this)
			in4uActivity = null;
		super.onDestroy();
	}

	/**
	 * Saves the typed account name so that onCreateContentView can prefill it next time, and marks
	 * in4u_login_status.
	 */
	@Override
	protected void onStop() {

		if (mAppPreference != null) {
			if (user != null) {
				mAppPreference.putString("user_name", user.getText().toString());
			}
			mAppPreference.putString("in4u_login_status", "in4u_login_status");
		}

		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Started with execute() from onCreateContentView; it shows the same progress dialog as the
	 * login.
	 */
	private class RetrieveLocationsTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialogWithArgs(getResources().getString(R.string.inforyou_login),
					getResources().getString(R.string.login_progress_text));
		}
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// Skips the request when the URL is empty or there is no connection, and returns an
			// empty string.
			if (Utils.isNotEmpty(params[0]) && Utils.haveNetConnection(mContext)) {
				HttpClient httpclient = new DefaultHttpClient();
				// Only a 30 second connect timeout is set here.
				HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
				HttpGet httpget = new HttpGet(params[0]);
				HttpResponse httpResponse;
				try {
					httpResponse = httpclient.execute(httpget);
					if (httpResponse != null) {
						HttpEntity httpEntity = httpResponse.getEntity();
						if (httpEntity != null) {
							try {
								result = EntityUtils.toString(httpEntity, "UTF-8");
								if (result != null) {
									Logger.onChannel(Channel.DEBUG, "# result : " + "result");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				} catch (SocketTimeoutException se) {
					se.printStackTrace();
				} catch (ClientProtocolException cpe) {
					cpe.printStackTrace();
				} catch (IOException de) {
					de.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}

			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only a non-empty result hides the progress dialog and is parsed; data is expected to
			// be an array of objects, each with uniqueid and name.
			if (Utils.isNotEmpty(result)) {

				hideProgressDialog();
				Log.i("RetrieveLocationsTask", "" +result );

				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray locationsArray = jsonObject.getJSONArray("data");
					for (int i = 0; i < locationsArray.length(); i++){

						JSONObject details= locationsArray.getJSONObject(i);

						String uniqueid = details.getString("uniqueid");
						String name = details.getString("name");
						// A repeated uniqueid overwrites its map entry, while its name is still
						// appended to the list again.
						locations.put(uniqueid, name);
						locationNames.add(name);
					}
					setLocationsSpinner();
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		/**
		 * Binds locationNames to the spinner with the platform's simple layouts, so names appear
		 * in response order.
		 */
		private void setLocationsSpinner() {

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EdilabLoginActivity.this,
					android.R.layout.simple_spinner_item, locationNames);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
		}
	}

}
