/*
 * Shows the account screen: the app's own login session and two linked accounts. One is a Facebook
 * account reached through SimpleFacebook; the other is an InforYou account whose credentials live
 * in app preferences. Each resume rebuilds the views through onCreateContentView, which reads the
 * stored InforYou values, may start a background session check, binds the layout and ends in
 * updateUI. Login, silent re-login and logout run as background tasks that write results to
 * preferences, after which updateInforYouView redraws the row. The fields inforu_username,
 * inforu_password and inforu_token mirror preference values and are reread before each redraw, and
 * logoutCode carries the last logout outcome into the next login click.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members not declared in this class, such as mContext, mAppPreference, bgContainer,
 * offlineBody, loadingDialog and the progress dialog helpers; only their use here is described.
 */
public class AccountActivity extends ZenteTixActivity {
	/**
	 * Copy of the preference value under "inforu_passwrod"; refreshed in
	 * initializeInforYouChecking and updateInforYouView and set to null by resetLocalSession.
	 */
	protected String inforu_password;
	
	/**
	 * Read through getIn4UToken; together with the username and password it decides
	 * haveInForYouSession, where all three must be non-empty.
	 */
	private String inforu_token;
	private String inforu_username;
	
	/* Text views */
	private TextView tvGreetings;
	private TextView tvInforuUsername;
	private TextView tvFacebook;
	
	/* Views */
	private LinearLayout connected_accounts;
	/**
	 * The block with the user's name, email and logout button, shown only while the app's own
	 * session holds a token longer than one character.
	 */
	private LinearLayout hideableLayout;
	private RelativeLayout inforyou_acc_layout;
	protected ImageView ivDevider;
	/**
	 * Played on connected_accounts only when the logout button hides the user block.
	 */
	private Animation slowSlide;
	/**
	 * At most one session-check task is held; a new check cancels the previous one, and onDestroy
	 * cancels whatever is left.
	 */
	private AuthInForYouTask taskAuthInforYou;
	/**
	 * Replaced by each new logout request after the old one is cancelled.
	 */
	private LogoutTask taskLogout;
	
	/*Facebook*/
	protected ImageView ivfbIcon;
	protected ImageView ivInforYouIcon;
	protected ImageView ivBookingIcon;
	/**
	 * Set by a completed profile fetch and reset to null on fetch failure or Facebook logout; the
	 * views read the stored full name, not this field.
	 */
	private Profile profile;
	private LoginAuthTask authTask;
	
	/**
	 * Replaced by SessionProvider.sessionManager on each visibility update, so the initial
	 * capacity of 5 only sizes the first map; its "token" entry helps decide whether the user
	 * block shows.
	 */
	private HashMap<String, String> loginMap = new HashMap<String, String>(5);
	/**
	 * 200 after a logout reply with code 200, otherwise 0; executeSilentLogin does nothing while
	 * it is 200, and both a successful login and a redraw with no session reset it to 0.
	 */
	private int logoutCode=0;
	private FbAccessButton btnFbAccess;
	
	/* Buttons */
	private CustomButton btnAccessInforYou;
	private CustomButton btnLogout;
	
	private TextView tvEmail;
	private TextView tvName;
	
	/**
	 * These three are copied from loginMap only while the app session is active and keep their
	 * last values otherwise; onCreateContentView writes them into tvName and tvEmail.
	 */
	private String email;
	private String name;
	private String surname;
	private RoundedImageView ivUserPic;
	
	private View mView;
	
	/**
	 * If this activity is hosted as a login container, it forwards to the class registered under
	 * "loginviewcontroller", marks the intent as a child and finishes; an exception in that lookup
	 * is printed and setup goes on. The remaining steps run after finish() as well, so the layout
	 * is still inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.onChannel(Channel.DEBUG,"# onCreate: ACCOUNT-ACTIVITY");
		
		/* A login container is redirected to the login controller */
		try {
			if(NavigationHelper.isLoginContainer(this)) {
				Intent mIntent = new Intent(this, Factory.of(Controller.class).getControllerClass("loginviewcontroller"));
	        	Utils.copyBundleValue("isChild", true, mIntent);
	        	NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, mIntent);
	            finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/* HTTP Request Cache */
	    CacheManager.getLruCacheInstance(this.mContext);
	    
	    /* Layout */
	    mView = this.setContentView(R.layout.account_view_layout, R.id.user_settings_view);
	    
	    /* Dither */
	    if(mView != null && mView.getBackground() != null)
	    	mView.getBackground().setDither(true);
		
		// Dismisses any progress dialog still open; views are bound later, in onResume.
		this.hideProgressDialog();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Rebuilds all content on each resume, so changes made on other screens, such as a login
	 * started from here, show on return. When Facebook reports a login, the profile is fetched and
	 * its callback rebuilds the content a second time with the fetched name; otherwise the second
	 * rebuild runs directly.
	 */
	@Override
	public void onResume() {
		Logger.onChannel(Channel.DEBUG,"# AccountActivity's onResume() CALLED !");
		super.onResume();
		
		this.onCreateContentView();
		
		if(SimpleFacebook.getInstance().isLogin()) {
			this.getProfile();
		}
		else {
			this.onCreateContentView();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Cancels any of the three background tasks still held before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		if(this.taskAuthInforYou!=null)
			this.taskAuthInforYou.cancel(true);
		if(this.authTask!=null)
			this.authTask.cancel(true);
		if(this.taskLogout!=null)
			this.taskLogout.cancel(true);
		
		super.onDestroy();
		
	}	
	
	/**
	 * Requests the Facebook profile with the listed fields and a 500 by 500 square picture. On
	 * completion it stores the token and the joined name, then rebuilds the content so updateUI
	 * shows that name. On exception or failure it only clears profile and leaves the views as they
	 * are.
	 */
	private void getProfile() {
		
		PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
		pictureAttributes.setHeight(500);
		pictureAttributes.setWidth(500);
		pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);
		
		
		Profile.Properties properties = new Profile.Properties.Builder()
			.add("id")
			.add("name")
			.add("email")
			.add("gender")
			.add("languages")
			.add("first_name")
			.add("middle_name")
			.add("last_name")
			.add("locale")
			.add("location")
			.add("birthday")
			.add("picture", pictureAttributes)
			.build();
		
		SimpleFacebook.getInstance().getProfile(properties, new OnProfileListener() {
				
			@Override
			public void onComplete(Profile response) {
				super.onComplete(response);
				Logger.onChannel(Channel.DEBUG,"# getProfile.onComplete : " + response.toString());
				
				AccountActivity.this.profile = response;
				
				// The token and full name go to preferences so later rebuilds can show the name
				// without a new profile request.
				AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
				AppPreference.getInstance(mContext).putString("full_name", composeFullName(AccountActivity.this.profile.getFirstName(), AccountActivity.this.profile.getMiddleName(), AccountActivity.this.profile.getLastName()) );
				
				onCreateContentView();
			}
			
			@Override
			public void onException(Throwable e) {
				super.onException(e);
				Logger.onChannel(Channel.DEBUG,"# getProfile.onException");
				AccountActivity.this.profile = null;
			}
			
			@Override
			public void onFail(String reason) {
				super.onFail(reason);
				Logger.onChannel(Channel.DEBUG,"# getProfile.onFail");
				AccountActivity.this.profile = null;
			}
			
			@Override
			public void onThinking() {
				super.onThinking();
				Logger.onChannel(Channel.DEBUG,"# getProfile.onThinking");
			}
		});
	}
	
	/**
	 * Starts the Facebook login flow; only a successful login leads on to getProfile, which then
	 * refreshes the screen, while cancel, exception and failure just log.
	 */
	private void doLogin() {
		
		SimpleFacebook.getInstance().login(new OnLoginListener() {
			
			@Override
			public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
				Logger.onChannel(Channel.DEBUG,"# login.onLogin");
				getProfile();
			}
			
			@Override
			public void onCancel() {
				Logger.onChannel(Channel.DEBUG,"# login.onCancel");
			}
			
			@Override
			public void onException(Throwable e) {
				Logger.onChannel(Channel.DEBUG,"# login.onException : ");
				
				if(e!=null)
					e.printStackTrace();
			}
			
			@Override
			public void onFail(String reason) {
				Logger.onChannel(Channel.DEBUG,"# login.onFail");
			}
		});
	}
	
	/**
	 * Ends the app's own session first, then logs out of Facebook; the Facebook callback clears
	 * profile and redraws through updateUI.
	 */
	private void doLogout() {
		SessionProvider.logout(this);
		
		SimpleFacebook.getInstance().logout(new OnLogoutListener() {
			@Override
			public void onLogout() {
				Logger.onChannel(Channel.DEBUG,"# login.onLogout");
				
				AccountActivity.this.profile = null;
				
				updateUI();
			}
		});
	}
	
	/**
	 * Brings every section in line with the current login states. A logged-in Facebook row turns
	 * Facebook blue and shows the stored full name, or the generic dialog title when none is
	 * stored; a logged-out row is grey with that title. It then refreshes the Facebook button,
	 * both icons, the InforYou row, the menu texts and the user block, hides the sections the two
	 * hide checks ask for, and loads the user picture.
	 */
	private void updateUI() {
		if(SimpleFacebook.getInstance().isLogin()) {
			
			int linkColor = this.getApplication().getResources().getColor(R.color.com_facebook_blue);
			tvFacebook.setTextColor(linkColor);
			ivUserPic.setBorderColor(linkColor);
			
			// This local shadows the name field, so the field used by onCreateContentView is left
			// untouched.
			String name = mAppPreference.getString("full_name");
			
			if(Utils.isNotEmpty(name))
				tvFacebook.setText(name);
			else
				tvFacebook.setText(getString(R.string.com_facebook_dialog_title));
			
			// tvName takes the Facebook name only when "fb_login" is set, replacing the session
			// name written in onCreateContentView.
			if(mAppPreference.getBoolean("fb_login"))
				tvName.setText(Utils.capitalizeFirstLetters(name));
			
		} else {
			tvFacebook.setTextColor(Color.GRAY);
			ivUserPic.setBorderColor(Color.GRAY);
			
			tvFacebook.setText(getString(R.string.com_facebook_dialog_title));
		}
		
		updateFbAccessBtn();
		
		updateFbIconView();
		
		updateInforYouView();
		updateBookingIconView(false);
		
		/* Translatable String Update */
		updateLeftMenuUI(); 
		
		updateUserLayoutVisibility();
        
        /* Hide Facebook Section if set */
        try {
        	// Each section lookup sits in its own try, so a layout without one of these views does
        	// not stop the other steps.
        	if(hideFacebookSection())
 			{
 				findViewById(R.id.facebook_acc_layout).setVisibility(View.GONE);
 			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        /* Hide InforYou Section if set */
        try {
			if(hideInforyouSection()) {
				findViewById(R.id.inforyou_acc_layout).setVisibility(View.GONE);
			}
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        try {
        	// The whole connected-accounts block disappears only when both sections are hidden.
        	if(hideFacebookSection() && hideInforyouSection())
			{
				findViewById(R.id.connected_accounts_layout).setVisibility(View.GONE);
			}
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        loadUserImage();
	}
	
	/**
	 * Binds and styles every view on each call, so it can be rerun from onResume and from the
	 * profile callback. InforYou checking comes first because it binds the InforYou views that
	 * updateInforYouView and updateUI later write into.
	 */
	@Override
	public void onCreateContentView() {
		this.initializeInforYouChecking();
		
		// A custom login background, when configured, is loaded into the background container and
		// scaled with center-crop.
		if(IPConstants.app_settings.containsKey("app_custom_login_bg")){
			this.bgContainer.loadImage(IPConstants.getKeySafely("app_custom_login_bg"), true, null);
			this.bgContainer.setScaleType(SCALE_CENTER_CROP);
		}
		
		// For each colour key, the value "clear" maps to transparent; other values go through
		// ColorParser.
		int app_std_booking_header_bg_color = IPConstants.getKeySafely("app_std_booking_header_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_header_bg_color"));
		int app_std_booking_section_header_text_color = IPConstants.getKeySafely("app_std_booking_section_header_text_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_section_header_text_color"));
		int app_std_box_bg_color = IPConstants.getKeySafely("app_std_box_bg_color").equalsIgnoreCase("clear") ? Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
		// The alpha setting is scaled by 255 and rounded, so 0.6 gives Math.round(153.0) = 153; a
		// value Float.parseFloat cannot read throws here.
		int app_std_box_bg_alpha = Math.round(Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha")) * 255.0F);
		
		/* Init Views */
		connected_accounts = (LinearLayout) findViewById(R.id.connected_accounts_layout);
		hideableLayout = (LinearLayout) findViewById(R.id.hideable_layout);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		btnLogout = (CustomButton) findViewById(R.id.logout_btn);
		ivDevider = (ImageView) findViewById(R.id.ivDevider);
		tvGreetings = (TextView) findViewById(R.id.welcome);
		tvGreetings.setTextColor(Color.BLACK);
		btnLogout.setOnClickListener(logoutListener);
		btnLogout.setText(getString(R.string.text_logout_btn));
		btnLogout.setTextColor(Color.WHITE);
		btnLogout.setBackgroundStateColors("cancelbooking", true, true);
		
		/* Open or Close The UserSettings layout */
		updateUserLayoutVisibility();
		
		/* Handle Data */
		tvName = (TextView) findViewById(R.id.username);
		tvName.setTextColor(Color.BLACK);
		tvName.setText(Utils.capitalizeFirstLetters(name + " " + surname));
		
		// A missing email becomes the empty string, so the label shows only the email caption and
		// a space.
		email = Utils.isEmpty(email) ? "" : email;
		
		tvEmail.setText(getString(R.string.email) + " " + email);
		tvEmail.setVisibility(View.VISIBLE);
		tvEmail.setTextColor(this.getApplication().getResources().getColor(R.color.grey));
		
		TextView tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvPhone.setTextColor(this.getApplication().getResources().getColor(R.color.grey));
		// The phone label shows only its caption; no number is appended.
		tvPhone.setText(getString(R.string.phone) + " ");
		
		// One radius of 10 serves both the box and its header so their rounded corners line up.
		float app_std_cornerR1 = 10;
		float radius = app_std_cornerR1;
		int fill_color = app_std_box_bg_color;
		// The box uses the configured box colour and the alpha computed above.
		GradientDrawable drawable = CustomGradientDrawable.getShapedDrawable(radius, fill_color, Color.GRAY, app_std_box_bg_alpha, 255, 2, null);
		
		connected_accounts.setBackgroundDrawable(drawable);
		
		float c_radius = app_std_cornerR1;
		fill_color = app_std_booking_header_bg_color;
		// The header uses the same radius, filled with the booking header colour and rounded only
		// at the top through the "round_top" option.
		GradientDrawable cDrawable = CustomGradientDrawable.getShapedDrawable(c_radius, fill_color, Color.TRANSPARENT, 2, "round_top");
		
		((TableRow) findViewById(R.id.connected_accounts_title_tablerow_layout)).setBackgroundDrawable(cDrawable);
		
		ImageView ic = (ImageView) findViewById(R.id.connected_accounts_header_icon);
		AwesomeTextView ic1 = (AwesomeTextView) findViewById(R.id.connected_accounts_header_tvicon);
		
		// Both header icon views are hidden; the key, colour and size set on ic1 below only show
		// if it is made visible later.
		ic.setVisibility(View.GONE);
		ic1.setVisibility(View.GONE);
		
		ic1.setIconByKey("icon_headline");
		ic1.setIconColorByKey("app_booking_headline_label_color");
		ic1.setIconSize(22);
		
		((TextView) findViewById(R.id.connected_accounts_header_text)).setTextColor(app_std_booking_section_header_text_color);
		
		/* Social Networks and access to InforYou */
		ivfbIcon = (ImageView) findViewById(R.id.facebook_icon);
		ivBookingIcon = (ImageView) findViewById(R.id.inforyou_icon);
		
		tvFacebook = (TextView) findViewById(R.id.fb_user_name);
		// The full name comes from the preference written by getProfile; this local also shadows
		// the name field.
		String name = mAppPreference.getString("full_name");
		if(Utils.isNotEmpty(name))
			tvFacebook.setText(name);
		else
			tvFacebook.setText(getString(R.string.com_facebook_dialog_title));
		
		// This blue stays only while Facebook is logged in; updateUI turns it grey otherwise.
		int linkColor = this.getApplication().getResources().getColor(R.color.com_facebook_blue);
		tvFacebook.setTextColor(linkColor);
		
		ivUserPic  = (RoundedImageView) findViewById(R.id.userPic);
		ivUserPic.setBorderColor(Color.GRAY);
		
		// Loaded again on every rebuild; toggleVisibility plays it when the logout button hides
		// the user block.
		slowSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.slow_slide_out_to_top);
		
		btnFbAccess = (FbAccessButton) findViewById(R.id.fb_access_btn);
		
		// Dithering smooths the button background's colour steps on lower-depth displays.
		if(btnFbAccess.getBackground() != null)
			btnFbAccess.getBackground().setDither(true);
		
        // Must come last, because updateUI writes into tvFacebook, ivUserPic, btnFbAccess and
        // ivBookingIcon, which are bound just above.
        updateUI();
	}
	
	/**
	 * Shows the user block only when SessionProvider returns a session token longer than one
	 * character and the session map's "token" entry is also longer than one character; a token
	 * "ab" passes, "a" does not. On success it copies username, first name and surname from the
	 * map into email, name and surname. An exception while reading the token counts as logged out.
	 */
	private void updateUserLayoutVisibility() {
		this.loginMap = SessionProvider.sessionManager(this);
        /* Open or Close The UserSettings layout */
        boolean isLoggedin = false;
        try 
		{
			String token = SessionProvider.getSessionToken(this);
			isLoggedin = (token != null && token.length() > 1) ? true : false;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		if(isLoggedin && loginMap.containsKey("token") && loginMap.get("token").length()>1) {
			
			email = loginMap.get(UserData.KEY_USERNAME);
			name = loginMap.get(UserData.KEY_USER_FIRST_NAME);
			surname = loginMap.get(UserData.KEY_USER_SURNAME);
			
			toggleVisibility(View.VISIBLE, false);
		} else {
			toggleVisibility(View.GONE, false);
		}
	}
	
	/**
	 * Reads the stored InforYou credentials and, if an InforYou login is configured, checks the session.
	 */
	private void initializeInforYouChecking() {
		
		// The InforYou views are bound here because updateInforYouView, called just below and from
		// the tasks, writes into them.
		this.inforyou_acc_layout 	= (RelativeLayout) findViewById(R.id.inforyou_acc_layout);
		this.ivInforYouIcon			= (ImageView) findViewById(R.id.inforyou_icon);
		this.tvInforuUsername 		= (TextView) findViewById(R.id.inforyou_user_name);
		this.btnAccessInforYou		= (CustomButton) findViewById(R.id.inforyou_access_btn);
		
        inforu_username =  mAppPreference.getString("inforu_username");
        inforu_password =  mAppPreference.getString("inforu_passwrod");
        inforu_token = getIn4UToken(mContext);
        
        updateInforYouView();
        
		// Without a configured InforYou login, the divider bar and the whole row are hidden and no
		// request is made.
		if(hasInForYouLogin())
			executeSessionChecking();
		else {
			findViewById(R.id.bar).setVisibility(View.GONE);
			inforyou_acc_layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Works only with a network connection; otherwise nothing happens and the values read from
	 * preferences stay as they are. It cancels any earlier check, shows the progress dialog and
	 * runs AuthInForYouTask on the URL from its setupRequest.
	 */
	private void executeSessionChecking() {
		if(haveNetConnection()) {
			if(this.taskAuthInforYou!=null)
				this.taskAuthInforYou.cancel(true);
			
			if(this.mContext!=null)
				showProgressDialogWithArgs(this.getResources().getString(R.string.inforyou_login), this.getResources().getString(R.string.data_sending_text));
			
			this.taskAuthInforYou = new AuthInForYouTask(mContext);
			taskAuthInforYou.run(this.taskAuthInforYou.setupRequest());
				
		}
	}
	
	/**
	 * Logs in with the stored credentials unless logoutCode is 200, the value LogoutTask.parseJson
	 * sets on a confirmed logout.
	 */
	private void executeSilentLogin() {
		Logger.onChannel(Channel.DEBUG,"# LOGOUT CODE = " + this.logoutCode + ", EXECUTE SILENT LOGIN ? " + (this.logoutCode!=200));
		
		if(logoutCode!=200)
			executeSilentLogin(inforu_username, inforu_password);
	}
	
	/**
	 * With both values present, it posts usr, pwd and the app's user_id string as appid to the
	 * login endpoint on the thread pool, replacing any earlier login task; with either value
	 * missing it opens the login screen instead. Without a network connection nothing happens, and
	 * exceptions while starting the task are printed.
	 */
	private void executeSilentLogin(String username, String password) {
		
		if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
		{
			HashMap<String, String> loginData = new HashMap<String, String>();
			loginData.put("usr", username);
			loginData.put("pwd", password);
			loginData.put("appid", this.getResources().getString(R.string.user_id));
			
			try {
				if(haveNetConnection()) {
					
					if(this.authTask!=null)
						this.authTask.cancel(true);
					
					this.authTask = new LoginAuthTask(loginData);
					this.authTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ "https://api.vendor.example/auth/doin4ulogin.php?" });
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		} 
		else {
			startInforUActivity();
		}
	}
	
	/**
	 * Opens the class chosen by LoginRouter as a child screen, flagged fromAccountView and
	 * needOnlyToken; on return, onResume rebuilds this screen from whatever that screen stored.
	 */
	private void startInforUActivity() {
		if(mContext!=null)
		{
			Intent intent = new Intent(mContext, new LoginRouter().getLoginClass());
			intent.putExtra("fromAccountView", true);
			intent.putExtra("needOnlyToken", true);
			Utils.copyBundleValue("isChild", true, intent);
        	NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
		}
	}
	
	/**
	 * Stores the token under "auth_success" and, when the map has both usr and pwd, the
	 * credentials under "inforu_username" and "inforu_passwrod", the keys updateInforYouView reads
	 * back. A null or empty map stores nothing, not even the token. The token and password are
	 * only logged as set or empty.
	 */
	private void saveInforUCredentials(String token, HashMap<String, String> data) {
		if(data!=null && data.size()>0) 
		{
			mAppPreference.putString("auth_success", token);
			
			if(data.containsKey("usr") && data.containsKey("pwd")) {
				mAppPreference.putString("inforu_username", data.get("usr"));
				mAppPreference.putString("inforu_passwrod", data.get("pwd"));
			}
			
			Logger.onChannel(Channel.DEBUG, "# SAVING INFORYOU CREDENTIAL TOKEN : " + (TextUtils.isEmpty(token) ? "<empty>" : "<set>"));
			Logger.onChannel(Channel.DEBUG, "# SAVING INFORYOU CREDENTIAL USERNAME : " + data.get("usr"));
			Logger.onChannel(Channel.DEBUG, "# SAVING INFORYOU CREDENTIAL PASSWORD : " + (TextUtils.isEmpty(data.get("pwd")) ? "<empty>" : "<set>"));
			
			updateInforYouView();
		}
	}

	/**
	 * Hides the progress dialog on the UI thread and, for "noGo", the only value passed here,
	 * wipes the stored InforYou session; the row itself changes on the next updateInforYouView.
	 */
	private void handleResult(final String result) {
    	Logger.onChannel(Channel.DEBUG, "# INFORYOU HANDLING RESULT : " + result);
    	
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();			
				
				if(result.equalsIgnoreCase("noGo")) {
					resetLocalSession();
				}
			}
		});
	}
	
	/**
	 * Rereads the three InforYou values from preferences, then on the UI thread sets the button,
	 * username label and booking icon for the session or no-session case. Both cases bind
	 * inForYouClickListener, which decides at click time whether to log in or out. View changes go
	 * through runOnUiThread, so task callbacks may call this method.
	 */
	private void updateInforYouView() 
	{
        inforu_username =  mAppPreference.getString("inforu_username");
        inforu_password =  mAppPreference.getString("inforu_passwrod");
        inforu_token = getIn4UToken(mContext);
        
        Logger.onChannel(Channel.DEBUG,"# UPDATING INFORYOU VIEW WITH:"
        		+ "\n - inforu_username : " + inforu_username
    			+ "\n - inforu_password : " + (TextUtils.isEmpty(inforu_password) ? "<empty>" : "<set>")
    			+ "\n - inforu_token : " + (TextUtils.isEmpty(inforu_token) ? "<empty>" : "<set>"));
        
        this.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				// Row visibility follows InforYouLoginHelper rather than haveInForYouSession, so
				// the row can show with a login button when nothing is stored.
				inforyou_acc_layout.setVisibility(InforYouLoginHelper.hasInForYouLogin() ? View.VISIBLE : View.GONE);
				
				if(haveInForYouSession()) 
				{
					btnAccessInforYou.setBackgroundStateColors("inforyou_login", true, false);
		        	// With a session, the button takes the logout label from the Facebook strings,
		        	// and the username shows in the configured InforYou button colour.
		        	btnAccessInforYou.setText(getString(R.string.facebook_logout));
		        	btnAccessInforYou.setTextColor(Color.WHITE);
		        	tvInforuUsername.setText(inforu_username);
		        	tvInforuUsername.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_btn_color_inforyou_login")));
		        	btnAccessInforYou.setOnClickListener(inForYouClickListener);
		        	
		        	updateBookingIconView(true);
				} 
				else 
				{
		        	btnAccessInforYou.setBackgroundStateColors("inforyou_login", true, false);
		        	btnAccessInforYou.setText(getString(R.string.facebook_login));
		        	btnAccessInforYou.setTextColor(Color.WHITE);
		        	btnAccessInforYou.setOnClickListener(inForYouClickListener);
		        	
		        	tvInforuUsername.setText(R.string.inforyou_login);
		        	tvInforuUsername.setTextColor(Color.GRAY);
		        	
		        	updateBookingIconView(false);
					// Clearing logoutCode here lets the next login click go ahead after a
					// confirmed logout.
					logoutCode = 0;
				}
			}
        });
	}
	
	/**
	 * A session needs all three values to be non-empty; a stored token with a cleared password
	 * counts as no session. It reads the fields, so results reflect the last refresh.
	 */
	private boolean haveInForYouSession() 
	{
		boolean status = !TextUtils.isEmpty(inforu_token)&&!TextUtils.isEmpty(inforu_username)&&!TextUtils.isEmpty(inforu_password);
		Logger.onChannel(Channel.DEBUG,"# HAVE INFORYOU SESSION ? " + status);
        return status;
	}
	
	/**
	 * Clears the stored session locally, with no server call, then redraws the row; LogoutTask,
	 * the error dialog and the main logout button all end here.
	 */
	private void logoutFromInforYou() {
		
		if(mAppPreference!=null)
			resetLocalSession();
        
        updateInforYouView();
	}
	
	/**
	 * Nulls the in-memory values first so haveInForYouSession fails at once, then removes the
	 * token, credentials, "in4u_login_status" and "customerid" keys and logs each removal result.
	 */
	private void resetLocalSession() {
		Logger.onChannel(Channel.DEBUG,"# RESETTING LOCAL INFORYOU SESSION");
		
		inforu_username = null;
        inforu_password = null; 
        inforu_token = null;
        
        boolean tokenremoved = mAppPreference.removeString("auth_success");
        boolean usernameremoved = mAppPreference.removeString("inforu_username");
        boolean passwordremoved = mAppPreference.removeString("inforu_passwrod");
        boolean loginstatusremoved = mAppPreference.removeString("in4u_login_status");
        boolean customeridremoved =  mAppPreference.removeString("customerid");
        
        Logger.onChannel(Channel.DEBUG,"# tokenremoved = " + tokenremoved);
        Logger.onChannel(Channel.DEBUG,"# usernameremoved = " + usernameremoved);
        Logger.onChannel(Channel.DEBUG,"# passwordremoved = " + passwordremoved);
        Logger.onChannel(Channel.DEBUG,"# loginstatusremoved = " + loginstatusremoved);
        Logger.onChannel(Channel.DEBUG,"# customeridremoved = " + customeridremoved);
	}

	/**
	 * Needs a connection; otherwise it only shows the WiFi alert and the local session stays. A
	 * new logout task replaces any running one.
	 */
	private void executeInforyouLogout() {
		Logger.onChannel(Channel.DEBUG,"# EXECUTING INFORYOU LOGOUT.");
		
		if(haveNetConnection()) 
		{
			if(this.taskLogout!=null)
				this.taskLogout.cancel(true);
			
			this.taskLogout = new LogoutTask(mContext, true);
			this.taskLogout.run("https://api.vendor.example/auth/doin4ulogout.php?");
		}
		else {
			showAlertBoxForWIFI();
		}
	}

	/* InForYou Errors On Logout */
	private void onLogoutErrorAlert(final int code, final String message) {
		
		try 
		{
			if(!TextUtils.isEmpty(message)) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.error_code) + " " + code);
				builder.setMessage(message);
				builder.setIcon(R.drawable.icon_alert);
				builder.setPositiveButton(getResources().getString(R.string.offline_refresh), 
											new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						logoutFromInforYou();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();	
					}
				});
				builder.show();
			}
		} 
		catch (Resources.NotFoundException e) 
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Posts the credential map as a form to the URL given as first argument and hands the raw
	 * reply to onPostExecute. Any failure, including an unknown host, leaves the reply as the
	 * empty string, which onPostExecute treats as a failed login. The client's connection manager
	 * is shut down in every case.
	 */
	private class LoginAuthTask extends android.os.AsyncTask<String, String, String> {

		private final HashMap<String, String> mData;
		
		public LoginAuthTask(final HashMap<String, String> data) {
			this.mData = data;
		}

		@Override
		protected String doInBackground(String... args) {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(args[0]);
			String serverResponse = "";
			
			try{
				
				// A null or empty map sends nothing and yields the empty reply.
				if(this.mData!=null && this.mData.size()>0) {
					// Form parameters
					List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
					for (Map.Entry<String, String> entry : mData.entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
					// UrlEncodedFormEntity encodes the pairs as key=value joined by &, in the
					// map's iteration order.
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					HttpResponse response;
					try 
					{
						response = client.execute(post);
						
						// Get response
						HttpEntity entity = response.getEntity();
						serverResponse = EntityUtils.toString(entity);
					} 
					catch (UnknownHostException e)
					{
						e.printStackTrace();
					}
					
				}
			 } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			 
			return serverResponse;
		}
		
		/**
		 * Walks the JSON keys in iteration order, copying each into param until it meets a
		 * "message" key or a "code" that is not 200. On success it saves the token with the posted
		 * credentials, copies the reply's email to "username" and saves all collected user data.
		 * On an error code, a message, an empty reply or bad JSON, it resets the local session
		 * through handleResult; keys copied before the stop are dropped.
		 */
		@Override
		protected void onPostExecute(String result) {
			
			Logger.onChannel(Channel.DEBUG,"# LOGIN AUTH TASK RESULT : " + result);
			
			if(Utils.isNotEmpty(result)) {
				try {
					JSONObject obj = new JSONObject(result);
					Iterator<?> keys = obj.keys();

					boolean fetchError = false;
					HashMap<String, String> param = new HashMap<String, String>();
					
					while (keys.hasNext()) {
						String key = (String) keys.next();
						
						if(key.equals("code")) {
							String codeString = obj.optString(key);
							// Parsed as a float first, so a code sent as "200.0" still counts as
							// 200 after the cast, while "401" stops the loop.
							float floatValue = Float.parseFloat(codeString);
							
							int code = (int)floatValue;
							
							fetchError = (code != 200) ? true : false;
						}
						else if(key.equals("message"))
							fetchError = true;
						
						if(fetchError) {
							break;
						}
						else {
							Logger.onChannel(Channel.DEBUG,"# LoginAuthTask param : {" + key + " = " + obj.optString(key) + "}");
							
							//get profile picture url
							boolean cond = false;
							// The picture URL key, matched case-insensitively, is saved to
							// UserData at once so loadUserImage can find it.
							cond = key != null && key.equalsIgnoreCase(UserData.KEY_IMAGE_URL) & true;
								
							if(cond)
								UserData.getInstance(AccountActivity.this.getContext()).save(key, obj.optString(key));
							
							param.put(key, obj.optString(key));
						}
					}
					
					if(!fetchError) {
						logoutCode = 0;
						
						// The stored username and password come from the posted map, not from the
						// reply.
						saveInforUCredentials(param.get("token"), mData);
						param.put("username", param.get("email"));
						
						UserData.getInstance(AccountActivity.this.mContext).saveUserData(param);
						
					} else {
						Logger.onChannel(Channel.DEBUG,"# HANDLING RESULT BECAUSE I HAVE AN AUTHENTICATION ERROR");
						handleResult("noGo");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.onChannel(Channel.DEBUG,"# HANDLING RESULT BECAUSE OF AN EXCEPTION");
					handleResult("noGo");
				}
			} 
			else {
				Logger.onChannel(Channel.DEBUG,"# HANDLING RESULT BECAUSE RESULT IS EMPTY");
				handleResult("noGo");
			}
		}
	}

	/**
	 * Calls the logout URL through the base task's queryRESTurl and records the reply code in
	 * logoutCode, posting the error dialog on failure. Afterwards it clears the local session and
	 * hides the progress dialog. The constructor passes true to the base class whatever its second
	 * argument is.
	 */
	private class LogoutTask extends AsyncTask {

		public LogoutTask(final Context context, final boolean mShowProgressDialog) {
			super(context, true);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
				
			if(AccountActivity.this.mContext!=null)
				showProgressDialogWithArgs(AccountActivity.this.getResources().getString(R.string.inforyou_login), AccountActivity.this.getResources().getString(R.string.data_sending_text));
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String result = this.queryRESTurl(BaseAppActivity.activity, params[0], AccountActivity.this.offlineBody, AccountActivity.this.loadingDialog);
			
			Logger.onChannel(Channel.DEBUG,"# LOGOUT RESPONSE : " + result);
			
			this.parseJson(result);
			
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> arg0) {
			
		}

		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			// Runs after any reply, so the local session is cleared even when the server reported
			// an error.
			AccountActivity.this.logoutFromInforYou();
			AccountActivity.this.hideProgressDialog();
		}
		
		@Override
		public String setupRequest() {
			String param = "authin4u";
			
			return getBaseUrl(param);
		}
		
		/**
		 * Reads "code" and "message" case-insensitively; a missing code stays 0 and counts as
		 * failure. Code 200 is stored in logoutCode; anything else sets it to 0 and posts the
		 * error dialog to the UI thread. JSON that cannot be parsed is printed and leaves
		 * logoutCode unchanged.
		 */
		private void parseJson(String str) {
			try {								
				JSONObject obj = new JSONObject(str);
				Iterator<?> keys = obj.keys();
				
				int code = 0;
				
				String message =  "";

				while (keys.hasNext()) {
					String key = (String) keys.next();
					
					if(key.equalsIgnoreCase("code")) {
						code = obj.optInt(key);
					}
					else if(key.equalsIgnoreCase("message")) {
						message = obj.optString(key);
					}
				}
				
				Logger.onChannel(Channel.DEBUG,"# CODE: " + code);
				
				if(code==200){
					AccountActivity.this.logoutCode = code;
		        }
				else {
					AccountActivity.this.logoutCode = 0;
					final int errorCode = code;
					final String errorMessage = message;
					AccountActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onLogoutErrorAlert(errorCode, errorMessage);
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		
	}

	/**
	 * Queries the "authin4u" URL built by setupRequest to check the stored session, and stores any
	 * token the server returns under "auth_success".
	 */
	private class AuthInForYouTask extends AsyncTask {
		
		public AuthInForYouTask(final Context context) {
			super(context, null);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			String result = this.queryRESTurl(BaseAppActivity.activity, params[0], AccountActivity.this.offlineBody, AccountActivity.this.loadingDialog);

			this.parseJson(result);
			
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> arg0) {
			
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The redraw rereads preferences, so a token stored by parseJson shows up here.
			AccountActivity.this.updateInforYouView();
			AccountActivity.this.hideProgressDialog();
		}
		
		@Override
		public String setupRequest() {
			String param = "authin4u";
			
			String url = getBaseUrl(param);
			
			Logger.onChannel(Channel.DEBUG,"# INFORYOU : LOGIN URL : " + url);
			
			return url;
		}
		
		/**
		 * Handles each key on its own. A 404 code reloads the three values from preferences with
		 * spaces stripped, then redraws. "message" and unknown keys are only logged. A non-empty
		 * "token" replaces the stored token. Any exception is printed and ends the parse.
		 */
		private void parseJson(String str) {
			
			try {
				Logger.onChannel(Channel.DEBUG,"# INFORYOU : JSON : " + str);
				
				JSONObject obj = new JSONObject(str);
				Iterator<?> keys = obj.keys();

				while (keys.hasNext()) {

					String key = (String) keys.next();
					
					if(key.equalsIgnoreCase("code")) {
						int code = obj.optInt(key);
						if(code==404) {
							String user =  AccountActivity.this.mAppPreference.getString("inforu_username");
							String pass =  AccountActivity.this.mAppPreference.getString("inforu_passwrod");
							String token =  AccountActivity.this.mAppPreference.getString("auth_success");
							
							// Each value is trimmed and has its spaces removed before use.
							inforu_username = user.trim().replace(" ", "").replace(" ", "");
							inforu_password = pass.trim().replace(" ", "").replace(" ", "");
							inforu_token 	= token.trim().replace(" ", "").replace(" ", "");
							
							AccountActivity.this.updateInforYouView();
						}
					}
					else if(key.equalsIgnoreCase("message")) {
						Logger.onChannel(Channel.DEBUG,"# INFORYOU : MESSAGE : " + obj.optString(key));
					}
					else if(key.equalsIgnoreCase("token")) {
						String token = obj.optString(key);
						Logger.onChannel(Channel.DEBUG,"# INFORYOU : TOKEN : " + (TextUtils.isEmpty(token) ? "<empty>" : "<set>"));
						
						if(!Utils.isEmpty(token)) {
							// An empty token leaves the stored one in place.
							AccountActivity.this.mAppPreference.putString("auth_success", token);
						}
					}
					else {
						Logger.onChannel(Channel.DEBUG,"# INFORYOU : KEY : " + obj.optString(key));
					}
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * 
	 * {@link View.OnClickListener} for logging in and/or logging out with InforYou.
	 */
	private View.OnClickListener inForYouClickListener = new View.OnClickListener() {
		
		// Decides at click time: with a full session it cancels any check or login still in flight
		// and then logs out on the server; otherwise it tries the silent login, which opens the
		// login screen when no credentials are stored.
		@Override
		public void onClick(View v) {
			
			if(haveInForYouSession())
			{
				if(taskAuthInforYou!=null)
					taskAuthInforYou.cancel(true);
				
				if(authTask!=null)
					authTask.cancel(true);
				
				executeInforyouLogout();
			} else {
				executeSilentLogin();
			}
		}
	};
	
	/**
	 * {@link View.OnClickListener} for user clicking logout
	 */
	private View.OnClickListener logoutListener = new View.OnClickListener() {
		/*
		 * Ends the sessions and, if login is required at startup, starts the login again.
		 */
		@Override
		public void onClick(View v) {
			
			// The InforYou part is cleared locally through logoutFromInforYou.
			logoutFromInforYou();
			
			Logger.onChannel(Channel.DEBUG,"# called logoutListener");
			
			// removeSession ends the Facebook and app sessions; if it threw, the session map is
			// reloaded and, when it still holds more than one entry, removal is tried once more.
			boolean logStatus = removeSession();
			
			if(!logStatus) {
				
				loginMap = SessionProvider.sessionManager(AccountActivity.this.getActivity());
				
				if(loginMap.size()>1)
					removeSession();
			}
			
			// Hides the user block and slides the accounts box with the logout animation.
			toggleVisibility(View.GONE, true);
			
			// With login required at startup, the level stack is cleared and the login flow
			// restarts as if coming from the splash screen.
			String status = IPConstants.getKeySafely("app_std_require_login_at_startup");
			
			if(status.equalsIgnoreCase("yes")) {	
				UIService.clearLevelStack();
	        	UIServiceBaseActivity.uiservice.checkStartLogin("fromSplash");
			}
		}
	};
	
	/**
	 * Picks the logged-in or logged-out booking icon from the configured keys; a missing key or an
	 * image that does not load leaves the current icon.
	 */
	private void updateBookingIconView(boolean inforyou) {
		if(this.ivBookingIcon != null) {
			if(inforyou) {
				if(IPConstants.app_settings.containsKey("booking_icon")){
		        	Drawable tDrawable = BitmapLoader.getImage(IPConstants.getKeySafely("booking_icon"), getActivity());
		        	if(tDrawable != null) {
		        		this.ivBookingIcon.setImageDrawable(tDrawable);
		        	}
		        }
			} else {
				if(IPConstants.app_settings.containsKey("booking_loggedout_icon")){
		        	Drawable tDrawable2 = BitmapLoader.getImage(IPConstants.getKeySafely("booking_loggedout_icon"), getActivity());
		        	if(tDrawable2 != null) {
		        		this.ivBookingIcon.setImageDrawable(tDrawable2);
		        	}
		        }
			}
		}
	}
	
	/**
	 * Picks the Facebook icon by SimpleFacebook's login state; a missing key or an image that does
	 * not load leaves the current icon.
	 */
	private void updateFbIconView() {
		if(this.ivfbIcon != null) {
			if(SimpleFacebook.getInstance().isLogin())
			{
		        if(IPConstants.app_settings.containsKey("facebook_icon")){
		        	Drawable tDrawable = BitmapLoader.getImage(IPConstants.getKeySafely("facebook_icon"), getActivity());
		        	if(tDrawable != null) {
		        		this.ivfbIcon.setImageDrawable(tDrawable);
		        	}
		        }
			} else {
				if(IPConstants.app_settings.containsKey("facebook_loggedout_icon")){
		        	Drawable tDrawable2 = BitmapLoader.getImage(IPConstants.getKeySafely("facebook_loggedout_icon"), getActivity());
		        	if(tDrawable2 != null) {
		        		this.ivfbIcon.setImageDrawable(tDrawable2);
		        	}
		        }
			}
		
		}
	}
	
	/**
	 * GONE hides the user block and shows the accounts box, animating it only when the call comes
	 * from logout; any other value shows the user block and leaves the accounts box as it is.
	 */
	private void toggleVisibility(int vis, boolean fromLogout) {
        if(vis == View.GONE) {
        	hideableLayout.setVisibility(View.GONE);
        	connected_accounts.setVisibility(View.VISIBLE);
        	
        	if(fromLogout)
        		connected_accounts.startAnimation(slowSlide);
        } else {
            hideableLayout.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Logs out of the app session and Facebook, drops the stored full name, resets the Facebook
	 * button label and sets "loginview" to false. Returns false only when a RuntimeException
	 * escapes, in which case the later steps are skipped.
	 */
	private boolean removeSession() {
		try 
		{
			doLogout();
			SessionProvider.logout(this.getActivity());
			AppPreference.getInstance(this.getActivity()).removeString("full_name");
			
			if(btnFbAccess!=null)
				btnFbAccess.setText(R.string.facebook_login);
			
			mAppPreference.putBoolean("loginview", false);
			
			return true;
		} catch (RuntimeException re) {
			re.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Relabels the Facebook button and swaps its click handler to match the login state. The
	 * logout handler set here ends only the Facebook session, unlike doLogout, which also ends the
	 * app session.
	 */
	private void updateFbAccessBtn() {
		if(SimpleFacebook.getInstance().isLogin())
		{
			btnFbAccess.setText(R.string.facebook_logout);
			btnFbAccess.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SimpleFacebook.getInstance().logout(new OnLogoutListener() {
						
						@Override
						public void onLogout() {
							Logger.onChannel(Channel.DEBUG,"# fblogin.onLogout");
							
							AccountActivity.this.profile = null;
							
							updateUI();
						}
					});
				}
			});
		}
		else {
			btnFbAccess.setText(R.string.facebook_login);
			btnFbAccess.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doLogin();
				}
			});
		}
	}
	
	/**
	 * Joins the non-empty name parts with single spaces.
	 * @param firstName - first name
	 * @param middleName - middle name
	 * @param lastName - last name
	 * @return full name
	 */
	private String composeFullName(String firstName, String middleName, String lastName) {
		
		// A space goes only between two non-empty parts: ("First", "", "Last") gives "First Last",
		// and (null, "Mid", null) gives "Mid".
		String fullName = "";
		
		if(firstName!=null && firstName.length()>0) {
			fullName += firstName;
		}
		
		if(middleName!=null && middleName.length()>0) {
			
			if(fullName.length()>0) {
				fullName += " ";
			}
			
			fullName += middleName;
		}
		
		if(lastName!=null && lastName.length()>0) {
			
			if(fullName.length()>0) {
				fullName += " ";
			}
			
			fullName += lastName;
		}
		
		return fullName;
	}
	
	/**
	 * Loads the stored picture URL into the round view through Glide with the context from
	 * MIABundle; without a URL the view keeps its current visibility and image. Any error from
	 * Glide is printed.
	 */
	private void loadUserImage() {
		String url = UserData.getInstance(getContext()).getUserData(UserData.KEY_IMAGE_URL);
		
		if(Utils.isNotEmpty(url)) {
			ivUserPic.setVisibility(View.VISIBLE);
			try {
				Glide.with(MIABundle.getInstance().getApplicationContext())
				.load(url)
				.asBitmap()
				.into(ivUserPic);
			}
			catch (Throwable t) { t.printStackTrace(); }
		}
	}
	
	/**
	 * The InforYou section is hidden exactly when no InforYou login is configured.
	 */
	private boolean hideInforyouSection() {
		return !this.hasInForYouLogin();
	}
	
	/**
	 * Returns false, so the Facebook section is always shown.
	 */
	private boolean hideFacebookSection() {
		return false;
	}
}
