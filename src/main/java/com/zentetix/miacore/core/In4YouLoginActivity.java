/*
 * Shows a login screen that posts the typed user name and password as a form to a remote auth
 * endpoint, along with app id, location, device token and language, then acts on the JSON reply.
 * onCreate reads two intent flags and calls onCreateContentView, which styles the views and wires
 * the buttons. The login button feeds executeLogin, which checks the inputs and starts a
 * LoginAuthTask on the thread pool. The task's onPostExecute either saves the credentials and
 * token and moves on through startTargetActivity, or falls back to handleResult to show an error.
 * Shared preferences carry state such as skip_login, auth_success and the last user name between
 * screens.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class In4YouLoginActivity extends ZenteTixActivity {

	private ClearableEditText user;
	private ClearableEditText pwd;
	private CustomButton loginBtn;
	private CustomButton pwdRecoverBtn;
	private CustomButton skipLoginBtn;
	private TextView eMessage;
	private LoginAuthTask authTask;
	/**
	 * Set in onCreate and returned by getIn4YouLoginActivity2; onDestroy clears it only while it
	 * still points at the instance being destroyed, so a newer instance is not dropped when an
	 * older one goes away.
	 */
	private static In4YouLoginActivity in4uActivity;
	private View mView;
	/**
	 * From the fromBookingDetail extra; when skipping, it decides whether skipped_from_detail is
	 * stored.
	 */
	private boolean isFromBookingDetailView;
	/**
	 * From the needOnlyToken extra; when true, skipping goes back and startNextActivity opens
	 * nothing.
	 */
	private boolean needOnlyToken;
	/**
	 * Matched in onActivityResult; a RESULT_OK from the recovery screen closes this screen too.
	 */
	private static final int PASSWORD_RECOVER_CODE = 99;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.in4you_login_layout);
		in4uActivity = this;

		isFromBookingDetailView = getIntent().getBooleanExtra("fromBookingDetail", false);
		needOnlyToken = getIntent().getBooleanExtra("needOnlyToken", false);

		ActivitiesHolder.iPops.add(in4uActivity);
		mView = findViewById(R.id.in4u_view_login);
		setupUI(mView, activity);
		hideProgressDialog();

		onCreateContentView();
	}

	/**
	 * Only the given view gets a listener, and its children are not walked. A touch on anything
	 * other than an EditText or Button hides the soft keyboard and returns true, which consumes
	 * the event; on inputs and buttons it returns false, so normal handling goes on.
	 */
	private static void setupUI(View view, final Activity context) {
		if (!(view instanceof EditText) && !(view instanceof Button)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Utils.hideSoftKeyboard(context);
					return true;
				}
			});
		} else {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return false;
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
			// Rounded white background with radius 12 and a gray stroke for the container; the
			// button group below uses the round_bottom variant of the same shape.
			GradientDrawable shape = CustomGradientDrawable.getShapedDrawable(12.0f, ColorParser.parseColor("ffffff"), Color.GRAY, 0, null);

			LinearLayout container = (LinearLayout) findViewById(R.id.pops);
			container.setBackgroundDrawable(shape);

			shape = CustomGradientDrawable.getShapedDrawable(12.0f, ColorParser.parseColor("ffffff"), Color.GRAY, 0, "round_bottom");

			((LinearLayout) findViewById(R.id.btnGroup)).setBackgroundDrawable(shape);

			// The text message on the bottom of log-in screen
			TextView bottomMessage = (TextView) findViewById(R.id.btmMessage);
			// Font and text size are applied only when the settings hold those keys; a size that
			// isn't a number is caught here, so the rest of the setup still runs.
			if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_font_android")) {
				bottomMessage.setTypeface(FontManager.getInstance(this).getFont(IPConstants.getKeySafely("inforyou_login_bottom_message_font_android")));
			}
			if (IPConstants.app_settings.containsKey("inforyou_login_bottom_message_text_size")) {
				try {
					bottomMessage.setTextSize(Float.valueOf(IPConstants.app_settings.get("inforyou_login_bottom_message_text_size")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// Unlike the font and size, the text colour is applied without checking that the key
			// exists.
			bottomMessage.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("inforyou_login_bottom_message_text_color")));

			// Show the Recover Password link only for one specific application
			if (getResources().getString(R.string.user_id).equalsIgnoreCase("YOUR_APP_ID")) {
				bottomMessage.setText(R.string.recover_password);
				bottomMessage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The recovery screen is started for a result with PASSWORD_RECOVER_CODE,
						// so a successful recovery comes back through onActivityResult.
						Intent in = NavigationFactory.getInstance().getIntentByInstance(In4YouLoginActivity.this, "recover_pwd");
						Utils.copyBundleValue("isChild", true, in);
						if (in != null) {
							NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(In4YouLoginActivity.this, in, PASSWORD_RECOVER_CODE);
						}
					}
				});
			}

			loginBtn = (CustomButton) mView.findViewById(R.id.btnLogin);
			loginBtn.setBackgroundStateColors("inforyou_login", true, false);

			if (IPConstants.app_settings.containsKey("inforyou_login_btn_text_color")) {
				if (IPConstants.getKeySafely("inforyou_login_btn_text_color") != null) {
					int color = ColorParser.parseColor(IPConstants.app_settings.get("inforyou_login_btn_text_color"));
					loginBtn.setTextColor(color);
				}
			}

			loginBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {

					Logger.onChannel(Channel.DEBUG, "# LOGIN BUTTON CLICKED");
					// Clears earlier skip markers, so a skip from a previous visit no longer
					// counts once the user tries to log in.
					mAppPreference.removeString("skip_login");
					mAppPreference.removeString("skipped_from_detail");
					Logger.onChannel(Channel.DEBUG, "# user : " + user.getText().toString());
					if (user != null && pwd != null) {
						// The user name is lower-cased and trimmed, while the password is sent
						// exactly as typed.
						String sUser = user.getText().toString().toLowerCase().trim();
						String sPwd = pwd.getText().toString();
						executeLogin(sUser, sPwd);
					} else {
						Logger.onChannel(Channel.DEBUG, "# CUSTOMBUTTONS ARE NULL");
					}
				}
			});

			eMessage = ((TextView) mView.findViewById(R.id.error_message));
			shape = CustomGradientDrawable.getShapedDrawable(4.0f, ColorParser.parseColor("F3F5C6"), Color.GRAY, 1, null);

			eMessage.setBackgroundDrawable(shape);

			user = ((ClearableEditText) mView.findViewById(R.id.etAccount));
			pwd = ((ClearableEditText) mView.findViewById(R.id.etPwd));
			// user_name is written in onStop; when a saved name exists it is filled in and focus
			// moves to the password field.
			String savedName = mAppPreference.getString("user_name");
			if (Utils.isNotEmpty(savedName)) {
				user.setText(savedName);
				pwd.requestFocus();
			} else {
				user.setSelectionToEnd();
				user.requestFocus();
			}

			skipLoginBtn = (CustomButton) mView.findViewById(R.id.btnSkipLogin);
			skipLoginBtn.setVisibility(View.VISIBLE);

			skipLoginBtn.setBackgroundStateColors("inforyou_login_skip", true, false);

			if (IPConstants.app_settings.containsKey("skip_btn_text_color")) {

				if (IPConstants.getKeySafely("skip_btn_text_color") != null) {
					int color = ColorParser.parseColor(IPConstants.getKeySafely("skip_btn_text_color"));
					skipLoginBtn.setTextColor(color);
				}
			}

			skipLoginBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {

					try {
						if (v != null) {
							// With a pending popup token or needOnlyToken, the screen just goes
							// back, first marking skipped_from_detail when opened from booking
							// detail. Otherwise booking pagers are closed and the next activity is
							// started. In both cases skip_login becomes yes and popups are closed.
							String popToken = mAppPreference.getString("on_click_popup");
							if (Utils.isNotEmpty(popToken) || needOnlyToken) {
								if (isFromBookingDetailView) {
									mAppPreference.putString("skipped_from_detail", "yes");
								}
								onBackPressed();
							} else {
								finishBookingViewPagers();
								startNextActivity();
							}
							mAppPreference.putString("skip_login", "yes");
							finishPopups();
						}
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}

			});
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private void executeLogin(String usr, String password) {
		Logger.onChannel(Channel.DEBUG, "# LAUNCHING LOGIN TASK");
		// lang and ccode both get the same language code from the current locale.
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("usr", usr);
		dataMap.put("pwd", password);
		dataMap.put("appid", getResources().getString(R.string.user_id));
		dataMap.put("location_id", mAppPreference.getString("default_location"));
		dataMap.put("dtoken", GCMRegistrar.getRegistrationId(getActivity()));
		dataMap.put("lang", LocaleUtils.getInstance().getLocale(this).getLanguage());
		dataMap.put("ccode", LocaleUtils.getInstance().getLocale(this).getLanguage());
		// Every parameter is logged, and the password value is masked.
		for (Map.Entry<String, String> entry : dataMap.entrySet()) {
			// never write the password itself to the log
			String logValue = "pwd".equals(entry.getKey()) ? "***" : entry.getValue();
			Logger.onChannel(Channel.DEBUG, "# LOGIN PARAM {" + entry.getKey() + ", " + logValue + "}");
		}
		try {
			// The user field is checked first, so when both fields are empty only the user error
			// is shown and no request is sent.
			if (user.checkEmpty()) {
				user.setError(R.string.lg_input_email_empty);
			} else if (pwd.checkEmpty()) {
				pwd.setError(R.string.lg_input_pwd_empty);
			} else {
				if (haveNetConnection()) {
					// A running task is cancelled before a new one starts, so only the newest
					// request can finish; a cancelled AsyncTask runs onCancelled instead of
					// onPostExecute.
					if (authTask != null)
						authTask.cancel(true);
					authTask = new LoginAuthTask(dataMap);
					// The URL becomes params[0] in doInBackground.
					authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.appbuilder.example/auth/doin4ulogin.php?");
				} else {
					showAlertBoxForWIFI();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a dialog titled with the error-code label and the numeric code; nothing is shown when
	 * the message is empty.
	 */
	private void onErrorAlert(int code, String message) {
		try {
			if (!TextUtils.isEmpty(message)) {
				AlertDialog.Builder ad = null;
				ad = new AlertDialog.Builder(this);
				ad.setTitle(getString(R.string.error_code) + " " + code);
				ad.setMessage(message);
				ad.setIcon(R.drawable.icon_alert);
				ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				ad.show();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores both values only when the map holds both the usr and pwd keys; otherwise nothing is
	 * written.
	 */
	private void saveInforUCredentials(HashMap<String, String> data) {
		if (null != data && data.size() > 0 && data.containsKey("usr") && data.containsKey("pwd")) {
			mAppPreference.putString("inforu_username", data.get("usr"));
			mAppPreference.putString("inforu_passwrod", data.get("pwd"));
		}
	}

	/**
	 * Stores the token as auth_success before the next screen starts and before popups are closed.
	 */
	private void startTargetActivity(String token) {
		try {
			if (eMessage != null)
				eMessage.setVisibility(View.GONE);
			mAppPreference.putString("auth_success", token);
			finishBookingViewPagers();
			startNextActivity();
			finishPopups();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the booking pager only when the intent carries fromBookingView=true and needOnlyToken
	 * is false; in every other case nothing is started.
	 */
	private void startNextActivity() {
		if (needOnlyToken)
			return;
		if (getIntent() != null && getIntent().getBooleanExtra("fromBookingView", false)) {
			startBookingViewPagerActivity();
		}
	}

	private void startBookingViewPagerActivity() {
		Intent i = new Intent(getActivity(), BookingViewPagerActivity.class);
		// All extras of this screen's intent are passed on, plus isChild.
		i.putExtras(getIntent());
		Utils.copyBundleValue("isChild", true, i);
		NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, i);
	}

	/**
	 * Acts only when status is noGo. The message tvtoast shows a snackbar, and any other message
	 * reveals the inline error view. Every call in this class passes an empty message, so the
	 * inline view is the one shown.
	 */
	public void handleResult(String status, String message) {
		hideProgressDialog();
		if (status.equalsIgnoreCase("noGo")) {
			if (message.equalsIgnoreCase("tvtoast")) {
				String sMsg = mContext.getResources().getString(R.string.login_failure_toast);
				UXUtils.showSimpleSnackBar(this,sMsg);
			} else {
				if (null != eMessage) {
					eMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public Activity getActivity() {
		// Falls back to this instance when the inherited activity field is null.
		if (activity != null)
			return activity;
		return In4YouLoginActivity.this;

	}

	/**
	 * Runs one form POST off the main thread, where params[0] is the URL and mData holds the form
	 * fields, then reads the JSON reply on the main thread.
	 */
	private class LoginAuthTask extends AsyncTask<String, String, String> {

		private HashMap<String, String> mData = null;

		public LoginAuthTask(HashMap<String, String> mData) {
			this.mData = mData;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK ON PRE EXECUTE");
			showProgressDialogWithArgs(getResources().getString(R.string.inforyou_login), getResources().getString(R.string.login_progress_text));
		}

		@Override
		protected String doInBackground(String... params) {
			Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK DO IN BACKGROUND");
			// Connecting and reading each time out after 20000 ms.
			int timeoutConnection = 20000;
			int timeoutSocket = 20000;
			// Stays empty when there is no data or when any exception occurs, and onPostExecute
			// treats an empty result as a failed login.
			String response = "";
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpConnectionParams.setTcpNoDelay(httpParams, true);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpRequest = new HttpPost(params[0]);
			try {
				if (mData != null) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (Map.Entry<String, String> urlPairs : mData.entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(urlPairs.getKey(), urlPairs.getValue()));
					}
					httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					try {
						HttpResponse resp = httpClient.execute(httpRequest);
						response = EntityUtils.toString(resp.getEntity());
						Logger.onChannel(Channel.DEBUG, "# RESPONSE: " + response);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception ee) {
				ee.printStackTrace();
			} finally {
				// A new client is built for each call, so its connection manager is shut down here
				// whether or not the request worked.
				httpClient.getConnectionManager().shutdown();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Logger.onChannel(Channel.DEBUG, "# LOGIN AUTH TASK ON POST EXECUTE : " + result);
			if (Utils.isNotEmpty(result)) {
				try {
					boolean isException = false;
					JSONObject responseObj = new JSONObject(result);
					Iterator<?> keys = responseObj.keys();
					String id = null;
					String token = null;
					// Keys are matched without regard to case. Any code other than 200 marks the
					// login as failed and opens the alert. A code that isn't a number stays 0: for
					// example, code "abc" gives f = 0 and an alert with code 0. "200.0" is cast to
					// 200 and passes.
					while (keys.hasNext()) {
						String key = keys.next().toString();
						String value = responseObj.optString(key);
						if (key.equalsIgnoreCase("code")) {
							float f = 0;
							try {
								f = Float.parseFloat(value);
							} catch (Throwable e) {
								e.printStackTrace();
							}
							int code = (int) f;
							if (code != 200) {
								isException = true;
								String msgErr = responseObj.optString("message");
								Logger.onChannel(Channel.DEBUG, "# AN ERROR HAS OCCURRED : code : " + code + ", message : " + msgErr);
								onErrorAlert(code, msgErr);
							}
						} else if (key.equalsIgnoreCase("token")) {
							token = value;
						} else if (key.equalsIgnoreCase("uniqid")) {
							id = value;
						}
					}
					// uniqid is stored when it is longer than one character, even if the login
					// fails later on.
					if(id!=null && id.length()>1)
					mAppPreference.putString("customerid", id);
					// A missing token, or one of only one character, fails the login even when the
					// code was 200.
					if (token == null || token.length() <= 1) {
						isException = true;
					}
					if (!isException) {
						Logger.onChannel(Channel.DEBUG, "# LOGIN RESPONSE: " + responseObj.toString());
						// On success the progress dialog is hidden here; the failure paths hide it
						// inside handleResult.
						hideProgressDialog();
						saveInforUCredentials(mData);
						startTargetActivity(token);
					} else {
						handleResult("noGo", "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handleResult("noGo", "");
				}
			} else {
				handleResult("noGo", "");
			}
		}
	}

	public static In4YouLoginActivity getIn4YouLoginActivity2() {
		return in4uActivity;
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onPostExecute from touching this screen after it is destroyed.
		if (authTask != null)
			authTask.cancel(true);
		if (in4uActivity == this)
			in4uActivity = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// The user name saved here is read back in onCreateContentView to fill the field on the
		// next visit.
		if (mAppPreference != null) {
			if (user != null)
				mAppPreference.putString("user_name", user.getText().toString());
			mAppPreference.putString("in4u_login_status", "in4u_login_status");
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PASSWORD_RECOVER_CODE && resultCode == Activity.RESULT_OK) {
			onBackPressed();
		}
	}

}
