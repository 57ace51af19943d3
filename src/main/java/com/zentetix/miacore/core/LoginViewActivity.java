/*
 * Runs the login screen. It styles the view from IPConstants settings, checks the email and
 * password, and posts them on an AsyncTask to the login endpoint; on success it stores the
 * returned user fields and leaves the screen. Facebook sign-in is a chain of steps: SimpleFacebook
 * login, then a profile request, then a user-exists POST. The code that check returns picks one
 * outcome: 406 opens Facebook registration, 407 posts a Facebook login, and 404 shows an "already
 * registered" alert. The task fields and the shared profile and bundle fields carry state between
 * these callbacks. onDestroy cancels any task still running.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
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
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as mContext, gps, mAppPreference, headerContainer, mBackButton and mMenuButton are
 * not declared here, so they come from ZenteTixActivity. The methods below read and write them
 * freely.
 */
public class LoginViewActivity extends ZenteTixActivity {
    /**
     * Holds at most one email login request. A new click cancels the previous task before
     * replacing it, and onDestroy cancels whatever is still held.
     */
    private LoginAuthTask authTask;
    /**
     * Facebook login POST, started only from handleExistedUserResult when the user-exists check
     * answers 407. Like authTask, it is cancelled before being replaced and again in onDestroy.
     */
    private FbLoginAuthTask fbAuthTask;
    /**
     * Request code sent with the FacebookRegistrationActivity intent. onActivityResult calls
     * startActivity() when it comes back with RESULT_OK, and onResume can replay the same result
     * from ObjectStore.
     */
    public static final int FACEBOOK_REGISTRATION_ACTIVITY_CODE = 97;
    /**
     * Request code for the non-form registration screen. onActivityResult accepts it but takes no
     * action, so a successful registration leaves this screen open.
     */
    public static final int REGISTRATION_VIEW_ACTIVITY_CODE = 98;

    /* Login access */
    private Button buttonLogin;
    /**
     * Filled in onCreateContentView. It is pre-filled from the saved "user_email" preference and
     * written back to it in onStop, so the last typed email survives between visits.
     */
    private ElevationEditText editEmail;
    private ElevationEditText editPassword;
    /**
     * Set to true in onCreateContentView when getActivity() returns an ActivityGroup; it starts
     * out false.
     */
    private boolean instanceOfTabGroup;
    /**
     * The R.id.container view. onCreateContentView looks up the logo, the edit texts and the
     * buttons inside it.
     */
    private View mView;
    private Button buttonRegister;
    private Button buttonLoginFacebook;
    private ImageView backgroundImage;
    private String fbAccountEmail = "";
    private String fbUserId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Either the "backDisabled" or the "isNotChild" extra strips "isChild" before
        // super.onCreate runs, so the base class sets itself up from an intent without that flag.
        if (Utils.hasBundleValue(getIntent(), "backDisabled") || Utils.hasBundleValue(getIntent(), "isNotChild")) {
            Utils.removeBundleValue(getIntent(), "isChild");
        }

        super.onCreate(savedInstanceState);
        // The layout is inflated into R.id.container. The GPS tracker is created next, before the
        // views are wired, because the login and Facebook listeners read its coordinates when
        // building request fields.
        setContentView(R.layout.login_layout, R.id.container);
        gps = new GPSTracker(mContext);
        onCreateContentView();
        // When app_std_require_login_at_startup equals "yes" (ignoring case), the back and menu
        // buttons are hidden. A missing key or any other value calls forceBackButton instead. Both
        // buttons are null-checked because the base class may not have created them.
        if (IPConstants.app_settings.containsKey("app_std_require_login_at_startup") && IPConstants.getKeySafely("app_std_require_login_at_startup") != null
                && IPConstants.getKeySafely("app_std_require_login_at_startup").compareToIgnoreCase("yes") == 0) {
            if (mBackButton != null) {
                mBackButton.setVisibility(View.GONE);
            }
            if (mMenuButton != null)
                mMenuButton.setVisibility(View.GONE);

        } else {
            forceBackButton();
        }
        hideProgressDialog();

        // The same extras test is run again after the base setup. Here it switches the nav bar to
        // drawer mode: back hidden, menu shown with the "f036" icon and the navbar icon color, and
        // opening menu_drawer from the left. If the base did not already hold the buttons, each
        // one is looked up in headerContainer first.
        if (Utils.hasBundleValue(getIntent(), "backDisabled") || Utils.hasBundleValue(getIntent(), "isNotChild")) {
            Utils.removeBundleValue(getIntent(), "isChild");

            setNavigationButtons("f036", NavBarAction.LEFT_BUTTON_ACTION_MENU);

            if (mBackButton == null) {
                mBackButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_back);
            }

            if (mBackButton != null) {
                mBackButton.setVisibility(View.GONE);
            }

            if (mMenuButton == null) {
                mMenuButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_menu);
            }

            if (mMenuButton != null) {
                mMenuButton.setVisibility(View.VISIBLE);
                mMenuButton.setIcon("f036");
                mMenuButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
                mMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        menu_drawer.openDrawer(Gravity.LEFT);
                    }
                });
            }
        }

    }

    /**
     * Replaces the navbar logo with a text title. Font and size come from IPConstants keys. The
     * size string goes through Float.parseFloat, so a non-numeric setting throws
     * NumberFormatException from this method.
     */
    @Override
    public void ableNavText(String title, int color) {
        TextView txtCenter = (TextView) header.findViewById(R.id.text_center);
        ImageView logoDial = (ImageView) header.findViewById(R.id.logo_container);
        logoDial.setVisibility(View.GONE);
        txtCenter.setVisibility(View.VISIBLE);
        txtCenter.setText(title);
        txtCenter.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_navbar_title_font")));
        txtCenter.setTextSize(Float.parseFloat(IPConstants.getKeySafely("app_std_navbar_title_font_size")));
        txtCenter.setTextColor(color);
    }

    /**
     * Builds every view of the screen from settings and attaches the click listeners. onCreate
     * calls it once, after setContentView.
     */
    @Override
    public void onCreateContentView() {
        /* Set view title and style */
        Drawable appBg = null;
        // The background tries app_custom_login_bg first and falls back to main_bg only when the
        // first load returns null. Any exception is printed and leaves appBg null, so only the
        // grey color set below shows.
        try {
            appBg = BitmapLoader.getImage(IPConstants.getKeySafely("app_custom_login_bg"), getActivity());
            if (appBg == null) {
                appBg = BitmapLoader.getImage(IPConstants.getKeySafely("main_bg"), getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        // This opaque grey sits behind the drawable and shows wherever the image is null or
        // transparent.
        backgroundImage.setBackgroundColor(0xffafafaf);
        backgroundImage.setImageDrawable(appBg);

        String mviewTitle = IPConstants.getKeySafely("app_std_login_view_title");
        int navTextColor = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

        // The title text replaces the logo only when app_navbar_uses_logo is absent or equals "NO"
        // (ignoring case). Any other value keeps the logo set up by the base class.
        if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0)
            ableNavText(mviewTitle, navTextColor);

        // This block catches only NumberFormatException. Any other exception thrown while wiring
        // views leaves onCreateContentView and reaches onCreate.
        try {
            mView = findViewById(R.id.container);
            hideProgressDialog();
            // The check uses getActivity(), which may return a parent activity, rather than this.
            if (getActivity() != null && getActivity() instanceof ActivityGroup) {
                instanceOfTabGroup = true;

            }

            /* Found References */
            MemCacheableImageView logoImageView = (MemCacheableImageView) mView.findViewById(R.id.app_logo_view);
            // The logo loads only if app_std_login_logo exists and
            // app_std_require_login_at_startup matches exactly "YES". matches() is case-sensitive
            // and whole-string, unlike the ignore-case test in onCreate, so "yes" hides the logo
            // here. INVISIBLE keeps the logo's layout space.
            if (IPConstants.app_settings.containsKey("app_std_login_logo") && IPConstants.getKeySafely("app_std_require_login_at_startup").matches("YES")) {
                logoImageView.loadImage(IPConstants.getKeySafely("app_std_login_logo"), true, null);
            } else {
                logoImageView.setVisibility(View.INVISIBLE);
            }
            // These fields feed accessListener and onStop. Both get the same flat white background
            // with a 2f middle value for Utils.getCustomDrawable.
            editEmail = (ElevationEditText) mView.findViewById(R.id.edit_text_email);
            editPassword = (ElevationEditText) mView.findViewById(R.id.edit_text_password);
            editEmail.setBackgroundDrawable(Utils.getCustomDrawable(this, Color.WHITE, Color.WHITE, Color.WHITE, 0f, 2f, 0f));
            editPassword.setBackgroundDrawable(Utils.getCustomDrawable(this, Color.WHITE, Color.WHITE, Color.WHITE, 0f, 2f, 0f));

            buttonLogin = (Button) mView.findViewById(R.id.button_login);

            // Text and background colors come from settings. The pressed state is derived from the
            // base color with ColorParser.getPressedColor, so a single setting drives both states.
            buttonLogin.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("login_btn_text_color")));
            int backColorLogin = ColorParser.parseColor(IPConstants.getKeySafely("login_btn_color"));
            int pressedColorLogin = ColorParser.getPressedColor(backColorLogin);
            buttonLogin.setBackgroundDrawable(Utils.getCustomDrawable(this, backColorLogin, pressedColorLogin, 0, 0f, 2f, 0f));
            //Login button click event
            buttonLogin.setOnClickListener(accessListener);


            // The Facebook button's colors are fixed in code and ignore settings. Whether the
            // button is shown at all is decided at the end of this method.
            buttonLoginFacebook = (Button) mView.findViewById(R.id.button_login_facebook);
            buttonLoginFacebook.setTextColor(Color.WHITE);
            buttonLoginFacebook.setBackgroundDrawable(Utils.getCustomDrawable(this, 0xff3B5998, 0xff2B4988, 0, 0f, 2f, 0f));
            //FBLogin button click event
            buttonLoginFacebook.setOnClickListener(fbAccessListener);


            // Pre-fills the email only when the saved value is non-empty, so an empty preference
            // leaves the hint visible.
            String email = mAppPreference.getString("user_email");
            if (Utils.isNotEmpty(email)) {
                editEmail.setText(email);
            }

            buttonRegister = (Button) mView.findViewById(R.id.button_register);
            buttonRegister.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("registration_btn_text_color")));
            // The register button reuses login_btn_color for its background; only its text color
            // has a key of its own. The two color locals are reassigned here rather than declared
            // again.
            backColorLogin = ColorParser.parseColor(IPConstants.getKeySafely("login_btn_color"));
            pressedColorLogin = ColorParser.getPressedColor(backColorLogin);
            buttonRegister.setBackgroundDrawable(Utils.getCustomDrawable(this, backColorLogin, pressedColorLogin, 0, 0f, 2f, 0f));

            buttonRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Registration needs a network connection; without one, only the Wi-Fi alert
                    // is shown.
                    if (haveNetConnection()) {
                        try {

                            // When the is_form_registration resource is "true", registration is a
                            // form screen fetched from NavigationFactory by instance "777" and
                            // started without a result. Otherwise the "registrationviewcontroller"
                            // class comes from Factory, gets has_login=YES, and is started for
                            // result with REGISTRATION_VIEW_ACTIVITY_CODE.
                            if (getResources().getString(R.string.is_form_registration).equalsIgnoreCase("true")) {
                                Intent formReg = NavigationFactory.getInstance().getIntentByInstance(mContext, "777");

                                // backDisabled is passed on so the registration screen also blocks
                                // back navigation.
                                if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
                                    Utils.copyBundleValue("backDisabled", "YES", formReg);
                                }

                                // getIntentByInstance can return null. In that case nothing is
                                // started and the click has no effect.
                                if(formReg != null)
                                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), formReg);
                            } else {

                                Class ctrClass = Factory.of(Controller.class).getControllerClass("registrationviewcontroller");
                                Intent registrationpActivity = new Intent(LoginViewActivity.this, ctrClass);
                                Utils.copyBundleValue("has_login", "YES", registrationpActivity);

                                if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
                                    Utils.copyBundleValue("backDisabled", "YES", registrationpActivity);
                                }
                                NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivity.this, registrationpActivity, REGISTRATION_VIEW_ACTIVITY_CODE);

                            }
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        showAlertBoxForWIFI();
                    }

                }
            });
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The Facebook button stays visible only when the is_fb_login_visible resource equals
        // "true" (ignoring case). This test has its own try, so a failure here is printed and does
        // not affect the views set up above.
        try {
            if (!getResources().getString(R.string.is_fb_login_visible).equalsIgnoreCase("true")) {
                buttonLoginFacebook.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Saves the current email on every stop, so the next onCreateContentView pre-fills it.
        // Both null checks cover a stop before the views or preferences exist.
        if (mAppPreference != null && editEmail != null)
            mAppPreference.putString("user_email", editEmail.getText().toString());
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A Facebook registration result can be left in ObjectStore under
        // "FacebookRegistrationActivityResultCode" instead of being delivered normally. It is
        // read, removed, then passed to onActivityResult with null data, so it is handled like a
        // delivered result. Removing it first means the next resume does not replay it.
        ObjectStore objectStore = new ObjectStore(this);

        if (objectStore.contains("FacebookRegistrationActivityResultCode")) {
            int resultCode = objectStore.get("FacebookRegistrationActivityResultCode", Integer.class);
            objectStore.remove("FacebookRegistrationActivityResultCode");
            onActivityResult(FACEBOOK_REGISTRATION_ACTIVITY_CODE, resultCode, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Facebook login callbacks. A successful login starts the profile request, and the profile
     * result drives the user-exists check. Each failure hides the progress dialog, except the
     * profile failures, which reach it through unKnownError.
     */
    private OnLoginListener mOnLoginListener = new OnLoginListener() {
        @Override
        public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
            Logger.onChannel(Channel.DEBUG, "# login.onLogin");
            // Asks for a 500x500 square picture together with the listed profile fields.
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

            // The request is asynchronous. Its result is kept in the profile field because
            // handleExistedUserResult reads the email and id from it on code 407.
            SimpleFacebook.getInstance().getProfile(properties, new OnProfileListener() {
                @Override
                public void onComplete(Profile response) {
                    super.onComplete(response);
                    Logger.onChannel(Channel.DEBUG, "# getProfile.onComplete : " + response.toString());
                    profile = response;
                    Logger.onChannel(Channel.DEBUG, "# id              : " + profile.getId());
                    Logger.onChannel(Channel.DEBUG, "# name            : " + profile.getName());
                    Logger.onChannel(Channel.DEBUG, "# email           : " + profile.getEmail());
                    Logger.onChannel(Channel.DEBUG, "# gender          : " + profile.getGender());
                    Logger.onChannel(Channel.DEBUG, "# language        : " + (profile.getLanguages() != null ? profile.getLanguages().toString() : ""));
                    Logger.onChannel(Channel.DEBUG, "# first name      : " + profile.getFirstName());
                    Logger.onChannel(Channel.DEBUG, "# middle name     : " + profile.getMiddleName());
                    Logger.onChannel(Channel.DEBUG, "# last name       : " + profile.getLastName());
                    Logger.onChannel(Channel.DEBUG, "# picture         : " + profile.getPicture());
                    Logger.onChannel(Channel.DEBUG, "# locale          : " + profile.getLocale());
                    Logger.onChannel(Channel.DEBUG, "# location        : " + (profile.getLocation() != null ? profile.getLocation().toString() : ""));
                    Logger.onChannel(Channel.DEBUG, "# birthday        : " + (profile.getBirthday() != null ? profile.getBirthday() : ""));
                    // Only whether a token exists is logged, not its value.
                    Logger.onChannel(Channel.DEBUG, "# facebook token  : " + (SimpleFacebook.getInstance().getToken() != null ? "<present>" : "null"));

                    // A null profile shows the generic error and stops the chain.
                    if (profile != null) {
                        // bundle feeds FacebookRegistrationActivity as the KEY_PROFILE extra on
                        // code 406. A missing birthday or location becomes "", and the mobile
                        // number is always "".
                        bundle.putString("fb_access_token", SimpleFacebook.getInstance().getToken());
                        bundle.putString("usr", profile.getEmail());
                        bundle.putString("fb_user_id", profile.getId());
                        bundle.putString(UserData.KEY_USER_FIRST_NAME, profile.getFirstName());
                        bundle.putString(UserData.KEY_USER_SURNAME, profile.getLastName());
                        bundle.putString(UserData.KEY_BDATE, profile.getBirthday() != null ? profile.getBirthday() : "");
                        bundle.putString(UserData.KEY_SEX, profile.getGender());
                        bundle.putString(UserData.KEY_CITY, profile.getLocation() != null ? profile.getLocation().getName() : "");
                        bundle.putString(UserData.KEY_CCODE, profile.getLocale());
                        bundle.putString(UserData.KEY_MOBILE, "");

                        // These fields are saved to UserData right away, before the server
                        // answers. The middle name goes under the nickname key and the email also
                        // under KEY_USERNAME.
                        HashMap<String, String> fbData = new HashMap<>();
                        fbData.put(UserData.KEY_UNIQUEID, profile.getId());
                        fbData.put(UserData.KEY_USER_NICK_NAME, profile.getMiddleName());
                        fbData.put(UserData.KEY_USER_FIRST_NAME, profile.getFirstName());
                        fbData.put(UserData.KEY_USER_SURNAME, profile.getLastName());
                        fbData.put(UserData.KEY_EMAIL, profile.getEmail());
                        fbData.put(UserData.KEY_BDATE, profile.getBirthday() != null ? profile.getBirthday() : "");
                        fbData.put(UserData.KEY_CITY, profile.getLocation() != null ? profile.getLocation().getName() : "");
                        fbData.put(UserData.KEY_GENDER, profile.getGender());
                        fbData.put(UserData.KEY_USERNAME, profile.getEmail());
                        fbData.put(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());

                        UserData.getInstance(mContext).saveUserData(fbData);

                        AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        // The full name joins first, middle and last names with single spaces and
                        // skips empty parts. For example, "Ann", null, "Lee" gives "Ann Lee".
                        AppPreference.getInstance(mContext).putString("full_name", composeFullName(profile.getFirstName(), profile.getMiddleName(), profile.getLastName()));
                        // The exists check needs an email. A profile without one, such as when the
                        // email permission was declined, ends in the generic error.
                        if (profile.getEmail() != null && profile.getEmail().length() > 0) {
                            HashMap<String, String> userExistDataMap = new HashMap<String, String>();
                            // The email is sent after Md5Encoder.encode, not as typed. appid comes
                            // from the R.string.user_id resource.
                            userExistDataMap.put("email", Md5Encoder.encode(profile.getEmail()));
                            userExistDataMap.put("appid", getResources().getString(R.string.user_id));

                            // Coordinates are sent as decimal strings made by "" + double, and
                            // only when a GPS tracker exists.
                            if (gps != null) {
                                userExistDataMap.put("last_access_lat", "" + gps.getLatitude());
                                userExistDataMap.put("last_access_lng", "" + gps.getLongitude());
                            }
                            userExistDataMap.put("dtoken", Utils.getDeviceToken(mContext));
                            userExistDataMap.put("device_token", Utils.getDeviceToken(mContext));
                            userExistDataMap.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivity.this).getLanguage());
                            userExistDataMap.put("fb_user_id", profile.getId());
                            // An existing session token is forwarded so the server can link this
                            // request to it.
                            if (SessionProvider.haveLoginToken(LoginViewActivity.this)) {
                                userExistDataMap.put("token", SessionProvider.getSessionToken(LoginViewActivity.this));
                            }

                            if (haveNetConnection()) {
                                // Any earlier check is cancelled first, so only the newest result
                                // reaches handleExistedUserResult.
                                if (userExistTask != null) {
                                    userExistTask.cancel(true);
                                }
                                userExistTask = new UserExistTask(userExistDataMap);
                                try {
                                    userExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.sample-host.example/auth/userexists.php?");
                                } catch (RejectedExecutionException e) {
                                    e.printStackTrace();
                                    hideProgressDialog();
                                }
                            } else {
                                hideProgressDialog();
                                showAlertBoxForWIFI();
                            }
                        } else {
                            unKnownError(343);
                        }
                    } else {
                        unKnownError(343);
                    }
                }

                @Override
                public void onException(Throwable throwable) {
                    super.onException(throwable);
                    Logger.onChannel(Channel.DEBUG, "# getProfile.onException");
                    // The profile is cleared so a later 407 step cannot reuse data from an earlier
                    // attempt.
                    profile = null;
                    unKnownError(343);
                }

                @Override
                public void onFail(String reason) {
                    super.onFail(reason);
                    Logger.onChannel(Channel.DEBUG, "# getProfile.onFail : " + reason);
                    profile = null;
                    unKnownError(343);
                }

                @Override
                public void onThinking() {
                    super.onThinking();
                    Logger.onChannel(Channel.DEBUG, "# getProfile.onThinking");
                }
            });
        }

        @Override
        public void onFail(String reason) {
            // Login failure: the reason is logged, the dialog is hidden, and the generic error is
            // shown.
            Log(reason);
            hideProgressDialog();
            unKnownError(246);
            Logger.onChannel(Channel.DEBUG, "# login.onFail : " + reason);
        }

        @Override
        public void onException(Throwable throwable) {
            Logger.onChannel(Channel.DEBUG, "# login.onException");
            // Both the throwable and its message are null-checked before use, and the user sees
            // the generic error.
            if (throwable != null)
                throwable.printStackTrace();
            if (throwable != null && throwable.getMessage() != null)
                Log(throwable.getMessage());
            hideProgressDialog();
            unKnownError(252);
        }

        @Override
        public void onCancel() {
            // A cancelled login only hides the dialog; the user gets no alert.
            Logger.onChannel(Channel.DEBUG, "# login.onCancel");
            hideProgressDialog();
        }

    };

    /**
     * Set by the profile listener and read in handleExistedUserResult. It is null before the first
     * profile result and after a failed one.
     */
    private Profile profile = null;

    private View.OnClickListener accessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The request fields are built before validation, so the fields sent are exactly those
            // computed here, whatever the checks below decide.
            Logger.onChannel(Channel.DEBUG, "# Appbuilder Login clicked");
            if (v != null) {
                HashMap<String, String> userLoginDataMap = new HashMap<String, String>();
                // The email is lowercased and trimmed before encoding, so case and spaces do not
                // change the sent value. The password is encoded as typed.
                userLoginDataMap.put("usr", Md5Encoder.encode(editEmail.getText().toString().toLowerCase().trim()));
                userLoginDataMap.put("pwd", Md5Encoder.encode(editPassword.getText().toString()));

                userLoginDataMap.put("appid", getResources().getString(R.string.user_id));
                userLoginDataMap.put("dtoken", Utils.getDeviceToken(mContext));
                userLoginDataMap.put("device_token", Utils.getDeviceToken(mContext));
                userLoginDataMap.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivity.this).getLanguage());
                if (gps != null) {
                    userLoginDataMap.put("last_access_lat", "" + gps.getLatitude());
                    userLoginDataMap.put("last_access_lng", "" + gps.getLongitude());
                }
                if (SessionProvider.haveLoginToken(LoginViewActivity.this)) {
                    userLoginDataMap.put("token", SessionProvider.getSessionToken(LoginViewActivity.this));
                }

                try {
                    // Validation uses lowercased, trimmed copies of both inputs. Each must be
                    // longer than one character: "a" fails the email test, while a two-character
                    // value moves on to EmailUtils.isValidAddress. The checks run in order, so
                    // only the first failing check shows an alert.
                    String e = editEmail.getText().toString().toLowerCase().trim();
                    String p = editPassword.getText().toString().toLowerCase().trim();
                    if (e.length() <= 1) {
                        showAlertWithText(getResources().getString(R.string.email_hint));
                        hideProgressDialog();
                    } else if (!EmailUtils.isValidAddress(e)) {
                        showAlertWithText(getResources().getString(R.string.email_field_error));
                        hideProgressDialog();
                    } else if (p.length() <= 1) {
                        showAlertWithText(getResources().getString(R.string.password_hint));
                        hideProgressDialog();
                    } else {
                        // Once the checks pass, the request runs only with a network connection.
                        // Any earlier login task is cancelled before a new one starts on the
                        // thread pool.
                        if (haveNetConnection()) {
                            if (authTask != null) {
                                authTask.cancel(true);
                            }
                            authTask = new LoginAuthTask(userLoginDataMap);
                            authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.sample-host.example/auth/dologin.php?");
                        } else {
                            hideProgressDialog();
                            showAlertBoxForWIFI();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    private View.OnClickListener fbAccessListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# Facebook Login clicked");
            // Logging out first clears any previous SimpleFacebook session, so each click starts a
            // new login that reports back to mOnLoginListener.
            SimpleFacebook.getInstance().logout(null);
            SimpleFacebook.getInstance().login(mOnLoginListener);
        }
    };

    /**
     * Asks Facebook for the permissions in the permissions list, after logging the granted and
     * requested names as comma-joined strings. Only onSuccess continues, calling startActivity()
     * whatever was declined. Cancel, fail and exception only log, so the session saved by
     * FbLoginAuthTask stays and this screen stays open.
     */
    private void askPermissions() {

        String debugGrantedP = "";
        for (String permission : SimpleFacebook.getInstance().getGrantedPermissions()) {debugGrantedP+=permission+", ";}
        String debugRequestP = "";
        for (Permission permission : permissions) {debugRequestP+=permission.toString()+", ";}

        Logger.onChannel(Channel.DEBUG, "# ARE ALL PERMISSION GRANTED ? " + debugGrantedP + " VS "+debugRequestP);

        SimpleFacebook.getInstance().requestNewPermissions(permissions, new OnNewPermissionsListener() {
            @Override
            public void onSuccess(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
                Logger.onChannel(Channel.DEBUG, "# FACEBOOK PERMISSIONS SUCCESS!");
                for (Permission permission : acceptedPermissions) {Logger.onChannel(Channel.DEBUG, "# ACCEPTED : "+permission.getValue());}
                for (Permission permission : declinedPermissions) {Logger.onChannel(Channel.DEBUG, "# DECLINED : "+permission.getValue());}

                startActivity();
            }

            @Override
            public void onCancel() {
                // user canceled the dialog
                Logger.onChannel(Channel.DEBUG, "# CANCELED.");
            }

            @Override
            public void onException(Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onFail(String reason) {
                // failed to request the permissions
                Logger.onChannel(Channel.DEBUG, "# FAILED. REASON : "+reason);
            }
        });
    }

    /**
     * Leaves the login screen after a successful login. This no-argument private method is an
     * overload and does not replace Activity.startActivity(Intent). If anything in the try throws,
     * including a null session token, finish() is skipped. The loyalty DAILY_ACCESS call below
     * still runs because it sits outside the try.
     */
    private void startActivity()
    {try
    {
        // A session token longer than one character removes "closePreviousActivityOnBackPressed"
        // from this screen's intent.
        boolean resetEntryPoint = SessionProvider.getSessionToken(LoginViewActivity.this).length() > 1;
        if (resetEntryPoint) {
            Utils.removeBundleValue(getIntent(), "closePreviousActivityOnBackPressed");
        }
        // The tab bar and dashboard are reached through their static accessors. Each is told to
        // resolve its target only if an instance exists.
        if (AppTabBarActivity.getAppTabBarActivity() != null) {
            AppTabBarActivity.getAppTabBarActivity().resolveTabIntentTo();
        }
        if (DashBoardActivity.getDashBoardActivity() != null) {
            DashBoardActivity.getDashBoardActivity().setDashIntentTo();
        }

        // The "finish" preference is reset to an empty string just before this screen closes.
        AppPreference.getInstance(this).putString("finish", "");
        finish();

    } catch (Exception e) {
        e.printStackTrace();
    }
        LoyaltyManager.loyaltyCall(this, null, LoyaltyManager.CallType.DAILY_ACCESS);
    }

    // Errors Handler
    // authentication failed
    private void accessDeniedAlert(int title, int msg) {
        if (mContext != null) {
            try {
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                adb.setTitle(title);
                adb.setMessage(msg);
                adb.setIcon(R.drawable.icon_alert);
                adb.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                adb.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // existed user
    private void userExistedAlert(String title, String msg) {
        if (mContext != null) {
            try {
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                adb.setTitle(title);
                adb.setMessage(msg);
                adb.setIcon(R.drawable.icon_alert);
                adb.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                adb.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // existed user
    private void userExistedAlert(int title, int msg) {
        userExistedAlert(getString(title), getString(msg));
    }

    /**
     * Common failure handler for the Facebook and user-exists paths. It always hides the progress
     * dialog first, even when mContext is null and no alert follows. The title and message are
     * fixed resources.
     */
    private void unKnownError(int position) {
        hideProgressDialog();
        if (mContext != null) {
            try {
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                adb.setTitle(getResources().getString(R.string.unknown_error_title));
                adb.setMessage(getResources().getString(R.string.unknown_error_message));
                adb.setIcon(R.drawable.icon_alert);
                adb.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                adb.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used for validation messages. It builds the dialog from the framework
     * android.app.AlertDialog with this activity as context, unlike the support dialogs above,
     * which use mContext.
     */
    private void showAlertWithText(String text) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows something only when resultCode is 8. An errorCode of "tvtoast" gives a snackbar
     * instead of the dialog. Every caller in this class passes 8 and "", so all login failures end
     * in the access-denied dialog, after the progress dialog is hidden.
     */
    private void handleResult(int resultCode, String errorCode) {
        hideProgressDialog();
        if (resultCode == 8) {
            if (errorCode.equalsIgnoreCase("tvtoast")) {
                UXUtils.showSimpleSnackBar(this, mContext.getResources().getString(R.string.login_failure_toast));
            } else {
                // if the server has responded with a result that is an error
                accessDeniedAlert(R.string.login_failure_title, R.string.login_failure_text);
            }
        }
    }

    /**
     * Only one user-exists check runs at a time. It is replaced by the profile listener and
     * cancelled in onDestroy.
     */
    private UserExistTask userExistTask;

    /**
     * Posts the Facebook email and ids as a form-encoded body, and returns the response body or ""
     * on any failure. onPostExecute reads the code and message from the JSON reply and hands them
     * to handleExistedUserResult.
     */
    private class UserExistTask extends AsyncTask<String, String, String> {

        private HashMap<String, String> mData = null;// post data

        /**
         * constructor
         */
        public UserExistTask(HashMap<String, String> data) {
            mData = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog uses the Facebook title because this check only runs during
            // Facebook sign-in.
            showProgressDialogWithArgs(getResources().getString(R.string.facebook_login_title),
                    getResources().getString(R.string.login_progress_text));
        }

        /**
         * background
         */
        @Override
        protected String doInBackground(String... params) {
            // ret stays "" on any network, encoding or other failure. onPostExecute treats an
            // empty result as an error.
            String ret = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(params[0]);
            // if there is no data to post

            if (mData == null) {
                unKnownError(672);
            }
            try {
                // loading the parameters at the parameters list
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                // for each data variable
                for (Map.Entry<String, String> data : mData.entrySet()) {
                    String key = data.getKey();
                    String value = data.getValue();
                    // Null values are sent as empty strings, and every value is trimmed.
                    value = (value != null) ? value.trim() : "";
                    nameValuePairList.add(new BasicNameValuePair(key, value));
                }
                // set the parameters in the request
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList));
                {
                    // The logged URL comes from composeUrl, which masks every value as ***.
                    String toLog = composeUrl(params[0], nameValuePairList);
                    Logger.onChannel(Channel.DEBUG, "# USER-EXISTS-POST-URI : " + toLog);
                }
                // try to connect & receive response
                try {
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    ret = EntityUtils.toString(httpResponse.getEntity());
                    Logger.onChannel(Channel.DEBUG, "# UserExistTask call response : " + ret);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    //non esiste un handler per l'errore
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // formatting error
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down in finally on every path, including
                // failures, so each task's client is closed after one request.
                httpClient.getConnectionManager().shutdown();
            }


            return ret;
        }

        /**
         * after connect
         */
        @Override
        protected void onPostExecute(String result) {

            hideProgressDialog();
            // Keys are matched ignoring case, and a key not present leaves its value as "". For
            // example, {"code":"406","message":"x"} passes "406". An empty code falls through to
            // the unknown branch of handleExistedUserResult.
            if (Utils.isNotEmpty(result)) {
                try {
                    JSONObject jsonResultObject = new JSONObject(result);
                    Iterator<String> keysIterator;
                    String code = "";
                    String message = "";
                    keysIterator = jsonResultObject.keys();
                    while (keysIterator.hasNext()) {
                        String key = keysIterator.next();
                        if (key.equalsIgnoreCase("code")) {
                            code = jsonResultObject.optString(key);
                        }
                        if (key.equalsIgnoreCase("message")) {
                            message = jsonResultObject.optString(key);
                        }
                    }
                    handleExistedUserResult(code, message, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                    //ERRORE parsing jsonObject
                    unKnownError(721);
                }
            } else {
                unKnownError(724);// ERRORE ritorna NULL
            }
        }
    }

    /**
     * Holds the Facebook profile fields for the registration screen. The same instance is reused
     * across attempts, and each profile result overwrites its keys.
     */
    private Bundle bundle = new Bundle();

    /**
     * Posts the Facebook login once the server has said the account is a Facebook user (code 407).
     * A JSON reply without code or message keys counts as an accepted login.
     */
    private class FbLoginAuthTask extends AsyncTask<String, String, String> {

        private HashMap<String, String> mData = null;// post data

        /**
         * constructor
         */
        public FbLoginAuthTask(HashMap<String, String> data) {
            mData = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialogWithArgs(getResources().getString(R.string.facebook_login_title),
                    getResources().getString(R.string.login_progress_text));
        }

        /**
         * background
         */
        @Override
        protected String doInBackground(String... params) {
            String ret = "";
            HttpClient httpClient = new DefaultHttpClient();
            Logger.onChannel(Channel.DEBUG, "# TEST NO CHANGES");
            HttpPost httpPost = new HttpPost(params[0]);

            try {
                // loading the parameters at the parameters list
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                // for each data variable
                for (Map.Entry<String, String> data : mData.entrySet()) {
                    {
                        Logger.onChannel(Channel.DEBUG, "# FB-LOGIN-AUTH-POST-URI PARAM : " + data.getKey());
                    }
                    String key = data.getKey();
                    String value = data.getValue();
                    // Values are trimmed without a null substitution. A null value, such as a
                    // missing token, throws here. The outer catch takes it, so nothing is sent and
                    // onPostExecute sees an empty result.
                    value = value.trim();
                    nameValuePairList.add(new BasicNameValuePair(key, value));
                }
                // set the parameters in the request
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList));
                {
                    String toLog = composeUrl(params[0], nameValuePairList);
                    Logger.onChannel(Channel.DEBUG, "# FACEBOOK-LOGIN-POST-URI : " + toLog);
                }
                // try to connect & receive response
                try {
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    ret = EntityUtils.toString(httpResponse.getEntity());
                    Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask response : " + ret);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    //non esiste un handler per l'errore
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // formatting error
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }


            return ret;
        }

        /**
         * after connect
         */
        @Override
        protected void onPostExecute(String result) {

            // The progress dialog is not hidden on entry. The success branch hides it directly,
            // and every failure branch reaches handleResult, which hides it.
            if (Utils.isNotEmpty(result)) {
                try {
                    JSONObject jsonResultObject = new JSONObject(result);
                    Iterator<String> keysIterator;
                    keysIterator = jsonResultObject.keys();
                    String code = "";
                    String message = "";

                    HashMap<String, String> userDataMap = new HashMap<String, String>();
                    boolean success = false;
                    while (keysIterator.hasNext()) {
                        String userDataKey = keysIterator.next();
                        userDataMap.put(userDataKey, jsonResultObject.optString(userDataKey));

                        if (userDataKey.equals("code") || userDataKey.equals("message")) {
                            if (userDataKey.equals("code")) {
                                code = jsonResultObject.optString("code");
                            } else if (userDataKey.equals("message")) {
                                message = jsonResultObject.optString("message");
                            }

                            success = true;
                        }
                        {
                            Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask param : {" + userDataKey + " = " + jsonResultObject.optString(userDataKey) + "}");
                        }
                        // The image URL is saved to UserData as soon as its key is seen, even if
                        // the reply later turns out to be a failure.
                        if (userDataKey != null && userDataKey.equalsIgnoreCase(UserData.KEY_IMAGE_URL)) {
                            UserData.getInstance(getContext()).save(userDataKey, jsonResultObject.optString(userDataKey));
                        }
                    }
                    {
                        Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask CODE : " + code);
                        Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask MESSAGE : " + message);
                    }
                    if (!success) {
                        // On acceptance, username is copied from email and the current Facebook
                        // token is added before the whole map is saved. fb_login=true marks this
                        // session as a Facebook login.
                        userDataMap.put("username", userDataMap.get("email"));
                        userDataMap.put("fb_token", SimpleFacebook.getInstance().getToken());

                        UserData.getInstance(mContext).saveUserData(userDataMap);

                        // Passes first name, nickname and surname in that order, so "Ann", "Jo",
                        // "Lee" gives "Ann Jo Lee".
                        AppPreference.getInstance(mContext).putString("full_name", composeFullName(userDataMap.get(UserData.KEY_USER_FIRST_NAME), userDataMap.get(UserData.KEY_USER_NICK_NAME), userDataMap.get(UserData.KEY_USER_SURNAME)));
                        AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());

                        hideProgressDialog();
                        mAppPreference.putBoolean("fb_login", true);
                        MIAUserSessionManager.getInstance(mContext).login();
                        {
                            Logger.onChannel(Channel.DEBUG, "# CALLING startActivity() from FbLoginAuthTask");
                        }
                        // The screen closes only if public_profile and either email or
                        // contact_email are granted. Otherwise askPermissions runs, and that calls
                        // startActivity() only if the permission request succeeds.
                        if (SimpleFacebook.getInstance().getGrantedPermissions().contains("public_profile")
                                && (SimpleFacebook.getInstance().getGrantedPermissions().contains("email")
                                || SimpleFacebook.getInstance().getGrantedPermissions().contains("contact_email"))) {
                            startActivity();
                        }
                        else {
                            askPermissions();
                        }

                    } else {
                        handleResult(8, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //ERRORE parsing jsonObject
                    handleResult(8, "");

                }
            } else {
                handleResult(8, "");// ERRORE ritorna NULL

            }
        }
    }

    /**
     * Joins the non-empty arguments in parameter order with single spaces. Null and empty parts
     * are skipped, so all-empty input gives "", and "Ann", "", "Lee" gives "Ann Lee".
     */
    private String composeFullName(String nome, String cognome, String nickname) {
        String fname = "";

        if (nome != null && nome.length() > 0) {
            fname += nome;
        }

        if (cognome != null && cognome.length() > 0) {
            if (fname.length() > 0) {
                fname += " ";
            }
            fname += cognome;
        }

        if (nickname != null && nickname.length() > 0) {
            if (fname.length() > 0) {
                fname += " ";
            }
            fname += nickname;
        }

        return fname;
    }

    /**
     * Email login request. networkFailed lets onPostExecute tell a connection failure, which gets
     * the Wi-Fi alert, apart from a bad or empty reply, which gets the login failure dialog.
     */
    private class LoginAuthTask extends AsyncTask<String, String, String> {

        private HashMap<String, String> mData = null;// post data
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs the second only
         * after the first returns, so the value is set by then.
         */
        private boolean networkFailed = false;

        /**
         * constructor
         */
        public LoginAuthTask(HashMap<String, String> data) {
            mData = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialogWithArgs(getResources().getString(R.string.app_name),
                    getResources().getString(R.string.login_progress_text));
        }

        /**
         * background
         */
        @Override
        protected String doInBackground(String... params) {
            String ret = "";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(params[0]);

            try {
                // loading the parameters at the parameters list
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                // for each data variable
                for (Map.Entry<String, String> data : mData.entrySet()) {
                    {
                        Logger.onChannel(Channel.DEBUG, "# LOGIN-AUTH-POST-URI PARAM : " + data.getKey());
                    }
                    String key = data.getKey();
                    String value = data.getValue();
                    // Values are sent as placed in the map, without trimming. They are already
                    // encoded or built by accessListener.
                    nameValuePairList.add(new BasicNameValuePair(key, value));
                }
                // set the parameters in the request
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList));
                {
                    String toLog = composeUrl(params[0], nameValuePairList);
                    Logger.onChannel(Channel.DEBUG, "# LOGIN-AUTH-POST-URI : " + toLog);
                }
                // try to connect & receive response
                try {
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    ret = EntityUtils.toString(httpResponse.getEntity());
                    Logger.onChannel(Channel.DEBUG, "# LoginAuthTask response : " + ret);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    // An unknown host and any other exception except UnsupportedEncodingException
                    // both mark the failure as a network failure.
                    networkFailed = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // formatting error
            } catch (Exception e) {
                e.printStackTrace();
                networkFailed = true;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }


            return ret;
        }

        /**
         * after connect
         */
        @Override
        protected void onPostExecute(String result) {

            // Checks run in order: network failure, then an empty or blank body, then JSON
            // parsing. A blank body and a parse error both end in the login failure dialog.
            if (networkFailed) {
                hideProgressDialog();
                showAlertBoxForWIFI();
            } else if (result != null && !result.trim().equals("")) {
                try {
                    JSONObject jsonResultObject = new JSONObject(result);
                    Iterator<String> keysIterator;
                    keysIterator = jsonResultObject.keys();
                    String code = "";
                    String message = "";

                    HashMap<String, String> userDataMap = new HashMap<String, String>();
                    boolean success = false;
                    while (keysIterator.hasNext()) {
                        String userDataKey = keysIterator.next();
                        userDataMap.put(userDataKey, jsonResultObject.optString(userDataKey));

                        // As in FbLoginAuthTask, a "code" or "message" key anywhere in the reply
                        // sends it to the failure branch, while a reply made only of user fields
                        // is an accepted login.
                        if (userDataKey.equals("code") || userDataKey.equals("message")) {
                            if (userDataKey.equals("code")) {
                                code = jsonResultObject.optString("code");
                            } else if (userDataKey.equals("message")) {
                                message = jsonResultObject.optString("message");
                            }

                            success = true;
                        }
                        {
                            Logger.onChannel(Channel.DEBUG, "# LoginAuthTask param : {" + userDataKey + " = " + jsonResultObject.optString(userDataKey) + "}");
                        }

                        if (userDataKey != null && userDataKey.equalsIgnoreCase(UserData.KEY_IMAGE_URL)) {
                            UserData.getInstance(getContext()).save(userDataKey, jsonResultObject.optString(userDataKey));
                        }

                    }

                    {
                        Logger.onChannel(Channel.DEBUG, "# LoginAuthTask CODE : " + code);
                        Logger.onChannel(Channel.DEBUG, "# LoginAuthTask MESSAGE : " + message);
                    }

                    if (!success) {

                        userDataMap.put("username", userDataMap.get("email"));
                        // The Facebook token is read for email logins too. Both uses are wrapped
                        // in try so a failing SimpleFacebook call cannot stop the save.
                        try {
                            userDataMap.put("fb_token", SimpleFacebook.getInstance().getToken());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        UserData.getInstance(mContext).saveUserData(userDataMap);

                        AppPreference.getInstance(mContext).putString("full_name", composeFullName(userDataMap.get(UserData.KEY_USER_FIRST_NAME), userDataMap.get(UserData.KEY_USER_NICK_NAME), userDataMap.get(UserData.KEY_USER_SURNAME)));
                        try {
                            AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }



                        hideProgressDialog();
                        // fb_login=false marks this as an email login. The session manager's
                        // login() runs before startActivity() closes the screen.
                        mAppPreference.putBoolean("fb_login", false);
                        MIAUserSessionManager.getInstance(mContext).login();
                        {
                            Logger.onChannel(Channel.DEBUG, "# CALLING startActivity() from LoginAuthTask");
                        }
                        startActivity();

                    } else {
                        handleResult(8, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //ERRORE parsing jsonObject
                    handleResult(8, "");

                }
            } else {
                handleResult(8, "");// ERRORE ritorna NULL

            }
        }
    }

    /**
     * Returns the parent of the activity field when the intent has fromParent equal to "yes"
     * (ignoring case) and a parent exists. Otherwise it returns the activity field, or this when
     * that field is null. Image loading, the ActivityGroup test and form navigation all go through
     * it.
     */
    @Override
    public Activity getActivity() {
        if (getIntent() != null && activity != null && getIntent().hasExtra("fromParent")
                && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")) {
            if (activity.getParent() != null) {
                return activity.getParent();
            }
        }
        if (activity != null) {
            return activity;
        }
        return this;
    }

    @Override
    public void onBackPressed() {

        // While backDisabled is in the intent, the back key does nothing. Otherwise it is handled
        // by the superclass.
        if (!Utils.hasBundleValue(getIntent(), "backDisabled")) {
            if (!Utils.hasBundleValue(getIntent(), "backDisabled"))
                super.onBackPressed();
            else if (!Utils.hasBundleValue(getIntent(), "isChild")) {
                finish();
            }
        }

    }

    @Override
    public void onDestroy() {

        // cancel(true) interrupts any running request. AsyncTask then calls onCancelled instead of
        // onPostExecute, so no dialog or navigation follows the destroyed screen.
        if (authTask != null) authTask.cancel(true);
        if (fbAuthTask != null) fbAuthTask.cancel(true);
        if (userExistTask != null) userExistTask.cancel(true);
        super.onDestroy();
    }

    // builds a loggable form of the request; parameter values are masked
    private String composeUrl(String basicUrl, List<NameValuePair> params) {
        if (basicUrl == null)
            return "";
        if (params == null || params.size() == 0)
            return basicUrl;
        if (!basicUrl.endsWith("?"))
            basicUrl = basicUrl + "?";
        for (NameValuePair param : params) {
            {
                Logger.onChannel(Channel.DEBUG, "# " + param.getName());
            }
            // The first parameter comes straight after "?", and later ones are preceded by "&".
            basicUrl = basicUrl + (basicUrl.endsWith("?") ? "" : "&") + (param.getName() + "=***");

        }
        return basicUrl;
    }
    /**
     * Routes the user-exists reply: 406 opens Facebook registration for a result, 407 starts the
     * Facebook login POST, 404 shows the already-registered alert, and any other code, including
     * "", shows the generic error.
     */
    private void handleExistedUserResult(String code, String message, String token) {
        if (code.equals("406")) {
            {
                Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : USER_NOT_EXISTS_TOKEN");
            }
            // The registration screen gets the profile bundle under KEY_PROFILE, is marked as a
            // child, and is started with FACEBOOK_REGISTRATION_ACTIVITY_CODE so onActivityResult
            // can finish the login.
            Intent fbRegActivity = new Intent(mContext, FacebookRegistrationActivity.class);
            Utils.copyBundleValue("activity_name", "FacebookRegistrationActivity", fbRegActivity);
            Utils.copyBundleValue("isChild", "true", fbRegActivity);
            fbRegActivity.putExtra(UserData.KEY_PROFILE, bundle);

            if (getIntent() != null) {
                // putExtras copies this screen's intent extras into the registration intent.
                // backDisabled is then set again after the copy.
                fbRegActivity.putExtras(getIntent());
            }
            if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
                Utils.copyBundleValue("backDisabled", "YES", fbRegActivity);
            }
            NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivity.this, fbRegActivity, FACEBOOK_REGISTRATION_ACTIVITY_CODE);
        } else if (code.equals("407")) {
            {
                Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : IS_FB_USER");
            }

            if (haveNetConnection()) {
                HashMap<String, String> fbLoginMap = new HashMap<String, String>();
                // Reads the profile field, which the profile listener set before starting the
                // exists check.
                fbLoginMap.put("email", Md5Encoder.encode(profile.getEmail()));
                fbLoginMap.put("fb_access_token", SimpleFacebook.getInstance().getToken());
                fbLoginMap.put("fb_user_id", profile.getId());
                fbLoginMap.put("appid", getResources().getString(R.string.user_id));
                fbLoginMap.put("dtoken", Utils.getDeviceToken(mContext));
                fbLoginMap.put("device_token", Utils.getDeviceToken(mContext));
                fbLoginMap.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivity.this).getLanguage());
                if (gps != null) {
                    fbLoginMap.put("last_access_lat", "" + gps.getLatitude());
                    fbLoginMap.put("last_access_lng", "" + gps.getLongitude());
                }
                if (SessionProvider.haveLoginToken(LoginViewActivity.this)) {
                    fbLoginMap.put("token", SessionProvider.getSessionToken(LoginViewActivity.this));
                }

                if (fbAuthTask != null) {
                    fbAuthTask.cancel(true);
                }
                // The dialog is hidden before starting the task. executeOnExecutor runs
                // onPreExecute at once on the calling thread and shows the task's own dialog. The
                // return then skips the final hideProgressDialog, which would otherwise close that
                // new dialog straight away.
                hideProgressDialog();
                fbAuthTask = new FbLoginAuthTask(fbLoginMap);
                fbAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.sample-host.example/auth/dofblogin.php?");
                return;
            } else {
                // Without a network connection, the Wi-Fi alert is shown and the final
                // hideProgressDialog clears the check's dialog.
                showAlertBoxForWIFI();
            }
        } else if (code.equals("404")) {
            {
                Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : USER_EXISTS_TOKEN");
            }
            userExistedAlert(R.string.user_existed_title, R.string.user_existed_message);
        } else {
            {
                Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : UNKNOWN");
            }
            //ERRORE RISPOSTA INVALIDA
            unKnownError(959);
        }
        // Reached by every branch except the successful 407 start, so the user-exists progress
        // dialog is closed.
        hideProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        {
            Logger.onChannel(Channel.DEBUG, "# LOGINVIEWACTIVITY ONACTIVITY RESULT : REQ=" + requestCode + ", RES=" + resultCode);
        }
        ObjectStore objectStore = new ObjectStore(this);
        // The stored result is cleared on every delivery, so onResume cannot replay it later.
        objectStore.remove("FacebookRegistrationActivityResultCode");
        // Only RESULT_OK does anything. A successful Facebook registration completes login through
        // startActivity(), while an OK from the other registration screen leaves this screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FACEBOOK_REGISTRATION_ACTIVITY_CODE:
                    startActivity();
                    break;
                case REGISTRATION_VIEW_ACTIVITY_CODE:
                    break;
            }
        }
    }



}
