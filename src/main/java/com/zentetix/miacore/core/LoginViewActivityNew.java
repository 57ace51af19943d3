/*
 * Drives a login screen that supports both email-and-password sign-in and a Facebook route. The
 * whole form is built in code, and sign-in requests go out as form-encoded POSTs on background
 * AsyncTasks. Email login runs from the click listener through LoginAuthTask. The Facebook route
 * runs from login through a profile fetch, then UserExistTask, then handleExistedUserResult, and
 * ends either in FbLoginAuthTask or in a registration screen opened for a result. The profile and
 * bundle fields carry the Facebook data between those async steps. waitingForResult gates which
 * child results onActivityResult acts on. Every successful path ends in startActivity, which sends
 * the user to a stored post-login screen or finishes.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.EmailUtils;
import com.zentetix.miacore.utils.HashMapUtils;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewActivityNew extends ZenteTixActivity {

    /**
     * Request codes passed to startActivityForResultAfterPermissionRequests and matched again in
     * onActivityResult. The Facebook one is also reused when onResume replays a stored result.
     */
    public static final int LINKCARD_CODE = 71;
    public static final int REGISTRATION_CODE = 72;
    public static final int FACEBOOK_REGISTRATION_ACTIVITY_CODE = 97;

    //region Values
    private View view;
    /**
     * Container the programmatic form is added to. It is looked up in onCreate before
     * onCreateContentView fills it.
     */
    private LinearLayout inner;
    private ImageView backgroundImage;
    private TextView navBarTitle;
    private ImageView navBarImage;
    private LinearLayout editContainer;
    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView login;
    private TextView recoverPassword;
    private TextView facebookLogin;
    private TextView termsAndConditions;
    private TextView registration;
    private TextView linkACard;
    private boolean backDisabled = false;
    /**
     * Facebook profile kept from the getProfile callback so the later code-407 branch can read its
     * email and id. Profile failures reset it to null.
     */
    private Profile profile = null;
    /**
     * Profile fields gathered after a Facebook login. handleExistedUserResult attaches them under
     * UserData.KEY_PROFILE when it opens the registration screen.
     */
    private Bundle bundle = new Bundle();
    /**
     * Each running request is kept so that starting a new one can cancel the old one first, and so
     * onDestroy can cancel whatever is still pending.
     */
    private LoginAuthTask authTask;
    private FbLoginAuthTask fbAuthTask;
    private UserExistTask userExistTask;
    /**
     * Set just before a child screen is opened for a result. onActivityResult returns early unless
     * it is set and clears it on entry, so at most one result is acted on per launch.
     */
    private boolean waitingForResult = false;
    /**
     * Decoding map from getErrorMaps used to turn server error codes into messages. It stays null
     * when the configuration lacks one.
     */
    private JSONObject errorMaps;
    /**
     * Starts as an empty object, so every optString lookup yields an empty string when the
     * configured style fails to parse.
     */
    private JSONObject tcpos_ui_style = new JSONObject();
    //endregion

    //region Listeners
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED LOGIN BUTTON");
            hideSoftKeyboard();
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
            // Only a non-null view leads to a request. onActivityResult replays this listener with
            // the login button itself, so that replay always passes this check.
            if(v != null) {
                HashMap<String, String> m = new HashMap<String, String>();
                m.put("usr", Md5Encoder.encode(emailEditText.getText().toString().toLowerCase().trim()));
                // The password is encoded exactly as typed, with no case change or trimming.
                m.put("pwd", Md5Encoder.encode(passwordEditText.getText().toString()));
                m.put("appid", getResources().getString(R.string.user_id));
                m.put("dtoken", Utils.getDeviceToken(mContext));
                m.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivityNew.this).getLanguage());
                // Location is optional and only sent when a gps source exists.
                if (gps != null) {
                    m.put("last_access_lat", gps.getLatitude() + "");
                    m.put("last_access_lng", gps.getLongitude() + "");
                }
                // A session token already held is passed along with the login.
                if (SessionProvider.haveLoginToken(LoginViewActivityNew.this)) {
                    m.put("token", SessionProvider.getSessionToken(LoginViewActivityNew.this));
                }

                try {

                    // Validation works on trimmed copies and requires more than one character. For
                    // example, "a" is rejected, and a password made only of spaces trims to empty
                    // and is rejected as well.
                    String email = emailEditText.getText().toString().toLowerCase().trim();
                    String password = passwordEditText.getText().toString().toLowerCase().trim();
                    if (email.length() > 1) {
                        if (EmailUtils.isValidAddress(email)) {
                            if (password.length() > 1) {
                                if (haveNetConnection()) {
                                    // Cancelling the old task before replacing the reference keeps
                                    // an earlier response from also driving the UI.
                                    if (authTask != null) {
                                        authTask.cancel(true);
                                    }
                                    authTask = new LoginAuthTask(m);
                                    // The thread-pool executor lets this request run in parallel
                                    // instead of waiting behind other AsyncTasks on the default
                                    // serial executor.
                                    authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"https://api.vendor.example/auth/dologin.php?"});
                                } else {
                                    hideProgressDialog();
                                    showAlertBoxForWIFI();
                                }
                            } else {
                                showAlertWithText(getResources().getString(R.string.password_hint));
                                hideProgressDialog();
                            }
                        } else {
                            showAlertWithText(getResources().getString(R.string.email_field_error));
                            hideProgressDialog();
                        }
                    } else {
                        showAlertWithText(getResources().getString(R.string.email_hint));
                        hideProgressDialog();
                    }
                } catch (Exception ed) {
                    ed.printStackTrace();
                }
            }
        }
    };

    /**
     * Opens the password-recovery screen chosen by configuration and marks it as a child screen.
     */
    private View.OnClickListener recoverPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED RECOVER PASSWORD BUTTON");
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_password_recover"));
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LoginViewActivityNew.this, intent);
        }
    };

    /**
     * Logging out first makes login start from a signed-out state. The outcome arrives in
     * mOnLoginListener, which must hide the progress dialog shown here.
     */
    private View.OnClickListener facebookLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED FACEBOOKLOGIN BUTTON");
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
            SimpleFacebook.getInstance().logout(null);
            SimpleFacebook.getInstance().login(mOnLoginListener);
        }
    };

    private View.OnClickListener termsAndConditionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED TERMS AND CONDITIONS BUTTON");
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_terms_and_conditions"));
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LoginViewActivityNew.this, intent);
        }
    };

    /**
     * Registration has two routes, chosen by the is_form_registration string resource. The form
     * route opens a fixed instance id and expects no result. The other route waits for
     * REGISTRATION_CODE, whose returned usr and pwd extras trigger an automatic login.
     */
    private View.OnClickListener registrationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED REGISTRATION BUTTON");
            if (haveNetConnection()) {
                try {
                    if (getResources().getString(R.string.is_form_registration).equalsIgnoreCase("true")) {
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(mContext, "777");
                        if (intent != null) {
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
                        }
                    } else {
                        // Set before launching so that onActivityResult accepts the registration
                        // result.
                        waitingForResult = true;
                        Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_registration"));
                        Utils.copyBundleValue("isChild", true, intent);
                        NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivityNew.this, intent, REGISTRATION_CODE);
                    }
                } catch (ActivityNotFoundException ae) {
                    ae.printStackTrace();
                }
            } else {
                showAlertBoxForWIFI();
            }
        }
    };

    /**
     * Opens card linking for a result. A RESULT_OK carrying usr and pwd extras logs in
     * automatically, the same as registration.
     */
    private View.OnClickListener linkACardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.onChannel(Channel.DEBUG, "# CLICKED LINK-A-CARD BUTTON");
            waitingForResult = true;
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_link_card"));
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivityNew.this, intent, LINKCARD_CODE);
        }
    };
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The isChild flag is dropped before super.onCreate runs, so the superclass setup reads an
        // intent that no longer carries it when this screen is a root.
        if (Utils.hasBundleValue(getIntent(), "backDisabled") || Utils.hasBundleValue(getIntent(), "isNotChild")) {
            Utils.removeBundleValue(getIntent(), "isChild");
        }

        super.onCreate(savedInstanceState);
        // Error decoding is loaded once per creation and then reused by every LoginAuthTask
        // response.
        errorMaps = getErrorMaps();

        try {
            // A style string that is missing or invalid leaves the empty default in place, and the
            // views below then receive empty style values.
            tcpos_ui_style = new JSONObject(IPConstants.getKeySafely("tcpos_ui_style"));
        } catch (Exception e){
            e.printStackTrace();
        }

        // The view fields must be assigned before onCreateContentView, which reads inner,
        // backgroundImage, navBarTitle and navBarImage.
        view = setContentView(R.layout.login_view_activity_new,R.id.container);
        inner =  (LinearLayout) view.findViewById(R.id.inner);
        backgroundImage = (ImageView) view.findViewById(R.id.background_image);
        navBarTitle  = getNavBarTextView();
        navBarImage = getNavBarImageView();
        onCreateContentView();

        // LOGIN BACK BUTTON
        if (
                IPConstants.app_settings.containsKey("app_std_require_login_at_startup") &&
                IPConstants.getKeySafely("app_std_require_login_at_startup") != null &&
                IPConstants.getKeySafely("app_std_require_login_at_startup").compareToIgnoreCase("yes") == 0) {
            if (mBackButton != null)
                mBackButton.setVisibility(View.GONE);
            if (mMenuButton != null)
                mMenuButton.setVisibility(View.GONE);
        } else {
            forceBackButton();
        }

        // Menu
        if (NavigationHelper.isMenuNavigation() &&
                (Utils.hasBundleValue(getIntent(), "backDisabled") || Utils.hasBundleValue(getIntent(), "isNotChild"))) {
            Utils.removeBundleValue(getIntent(), "isChild");

            // Regular menu button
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
                    public void onClick(View v) {
                        // The menu button opens the navigation drawer from the left edge.
                        menu_drawer.openDrawer(Gravity.LEFT);
                    }
                });
            }
        }
    }

    /**
     * Adds the views to inner in a fixed order: the white edit box holding email, a separator and
     * password, then login, recover password, Facebook, terms, registration and link card. Each
     * optional entry is hidden when its configuration flag equals "NO" in any case.
     */
    @Override
    public void onCreateContentView() {

        // The three margin sizes are read once and reused for every margin and padding below.
        // Buttons get vertical padding of default plus tiny.
        int marginDefault =  getResources().getDimensionPixelOffset(R.dimen.default_margin);
        int marginSmall   =  getResources().getDimensionPixelOffset(R.dimen.default_margin_small);
        int marginTiny    =  getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny);

        //Logo Navbar
        String navbarUsesLogo = IPConstants.getKeySafely("tcpos_login_use_logo");
        // Logo precedence: a login-specific logo comes first, then the general navbar logo. Only
        // when neither flag is "YES" does the upper-cased login text show as the title.
        if (navbarUsesLogo != null && navbarUsesLogo.equalsIgnoreCase("YES")) {
            setNavbarLogo("app_logo_home");
            navBarImage.setVisibility(View.VISIBLE);
            navBarTitle.setVisibility(View.GONE);
        } else {
            navbarUsesLogo = IPConstants.getKeySafely("app_navbar_uses_logo");
            if (navbarUsesLogo != null && navbarUsesLogo.equalsIgnoreCase("YES")) {
                setNavbarLogo("app_logo");
                navBarImage.setVisibility(View.VISIBLE);
                navBarTitle.setVisibility(View.GONE);
            } else {
                navBarTitle.setText(getResources().getString(R.string.login_btn_text).toUpperCase());
                navBarImage.setVisibility(View.GONE);
                navBarTitle.setVisibility(View.VISIBLE);
            }
        }

        //Login Background
        Drawable bg = null;
        // Falls back from the custom login background to main_bg. If both are missing or loading
        // fails, the image is set to null.
        try {
            bg = BitmapLoader.getImage(IPConstants.getKeySafely("app_custom_login_bg"), getActivity());
            if (bg == null) {
                bg = BitmapLoader.getImage(IPConstants.getKeySafely("main_bg"), getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        backgroundImage.setImageDrawable(bg);

        //EditContainer
        editContainer = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = marginDefault;
        params.leftMargin = marginDefault;
        params.rightMargin = marginDefault;
        editContainer.setLayoutParams(params);
        editContainer.setOrientation(LinearLayout.VERTICAL);
        editContainer.setBackgroundDrawable(Utils.getCustomDrawable(this, Color.WHITE, Color.WHITE, Color.WHITE, 0.0f, 1.0f, 0.0f));
        // The email field, separator and password field are stacked inside this container and
        // share its white background.
        inner.addView(editContainer);

        //Email EditText
        emailEditText = new EditText(this);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ep.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        emailEditText.setLayoutParams(ep);
        emailEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        emailEditText.setBackgroundColor(Color.TRANSPARENT);
        emailEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        emailEditText.setMaxLines(1);
        emailEditText.setSingleLine(true);
        emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Email input type brings up an email-friendly keyboard. IME_ACTION_NEXT moves focus on to
        // the password field.
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditText.setHint(getResources().getString(R.string.email_hint));
        // Text colour, hint colour and font all come from the UI style, so an empty style passes
        // empty strings to ColorParser and FontManager.
        emailEditText.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color")));
        emailEditText.setHintTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color")));
        emailEditText.setPadding(marginDefault, marginDefault + marginTiny, marginDefault, marginDefault + marginTiny);
        emailEditText.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("edit_texts_font")));
        editContainer.addView(emailEditText);

        //Separator
        View separator = new View(this);
        // The separator height is one density-independent pixel converted to pixels. Density 2.0
        // gives 2 px, and the int cast turns 1.5 into 1.
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDisplayMetrics().density));
        separator.setBackgroundColor(0xFFEFEFEF);
        editContainer.addView(separator);

        //Password EditText
        passwordEditText = new EditText(this);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        passwordEditText.setLayoutParams(pp);
        passwordEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        passwordEditText.setBackgroundColor(Color.TRANSPARENT);
        passwordEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        passwordEditText.setMaxLines(1);
        passwordEditText.setSingleLine(true);
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The password variation masks the typed characters. IME_ACTION_DONE closes the keyboard
        // instead of moving focus on.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setHint(getResources().getString(R.string.password_hint));
        passwordEditText.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color")));
        passwordEditText.setHintTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color")));
        passwordEditText.setPadding(marginDefault, marginDefault + marginTiny, marginDefault, marginDefault + marginTiny);
        passwordEditText.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("edit_texts_font")));
        editContainer.addView(passwordEditText);

        //Login Button
        login = new TextView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.leftMargin = marginDefault;
        lp.rightMargin = marginDefault;
        lp.topMargin = marginDefault;
        login.setLayoutParams(lp);
        login.setGravity(Gravity.CENTER);
        login.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        login.setMaxLines(1);
        login.setSingleLine(true);
        login.setText(getResources().getString(R.string.login_btn_text).toUpperCase());
        login.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        // Button colours come from the style with 0 as the parse fallback. Border width, corner
        // radius and margin are parsed only when non-empty, so "" becomes 0.0f and "2" becomes
        // 2.0f.
        login.setBackgroundDrawable(Utils.getCustomDrawable(this,
                ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_normal"), 0),
                ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_pressed"), 0),
                ColorParser.parseColor(tcpos_ui_style.optString("buttons_border_color"), 0),
                tcpos_ui_style.optString("buttons_border_width") != null && !tcpos_ui_style.optString("buttons_border_width").equalsIgnoreCase("") ? Float.parseFloat(tcpos_ui_style.optString("buttons_border_width")) : 0.0f,
                tcpos_ui_style.optString("buttons_corner_radius") != null && !tcpos_ui_style.optString("buttons_corner_radius").equalsIgnoreCase("") ? Float.parseFloat(tcpos_ui_style.optString("buttons_corner_radius")) : 0.0f,
                tcpos_ui_style.optString("buttons_margin") != null && !tcpos_ui_style.optString("buttons_margin").equalsIgnoreCase("") ? Float.parseFloat(tcpos_ui_style.optString("buttons_margin")) : 0.0f));
        login.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        login.setPadding(marginDefault, marginDefault + marginTiny, marginDefault, marginDefault + marginTiny);
        // Clicks on the button run the shared listener, which onActivityResult also invokes
        // directly.
        login.setOnClickListener(loginClickListener);
        inner.addView(login);

        //Lost Password TextView
        recoverPassword = new TextView(this);
        LinearLayout.LayoutParams rpl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rpl.gravity = Gravity.CENTER;
        rpl.leftMargin = marginDefault;
        rpl.rightMargin = marginDefault;
        rpl.topMargin = marginDefault;
        recoverPassword.setLayoutParams(rpl);
        recoverPassword.setGravity(Gravity.CENTER);
        recoverPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        recoverPassword.setMaxLines(2);
        recoverPassword.setSingleLine(false);
        recoverPassword.setText(R.string.recover_password);
        recoverPassword.setTextColor(Color.BLACK);
        recoverPassword.setBackgroundColor(Color.TRANSPARENT);
        recoverPassword.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));
        recoverPassword.setPadding(0, marginDefault + marginTiny, 0, marginDefault + marginTiny);
        recoverPassword.setOnClickListener(recoverPasswordClickListener);
        inner.addView(recoverPassword);
        // The comparison ignores case, so "no" and "NO" both hide the entry. Any other value
        // leaves it visible.
        if (IPConstants.getKeySafely("has_tcpos_recover_password").equalsIgnoreCase("NO")) {
            recoverPassword.setVisibility(View.GONE);
        }

        //Facebook Login Button
        facebookLogin = new TextView(this);
        LinearLayout.LayoutParams fpl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fpl.gravity = Gravity.CENTER;
        fpl.leftMargin = marginDefault;
        fpl.rightMargin = marginDefault;
        fpl.topMargin = marginDefault;
        facebookLogin.setLayoutParams(fpl);
        facebookLogin.setGravity(Gravity.CENTER);
        facebookLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        facebookLogin.setMaxLines(1);
        facebookLogin.setSingleLine(true);
        facebookLogin.setText(getResources().getString(R.string.lg_connect_facebook).toUpperCase());
        facebookLogin.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        // Facebook's fixed brand colours are used here instead of the configured button colours.
        facebookLogin.setBackgroundDrawable(Utils.getCustomDrawable(this, 0xFF3B5998, 0xFF2B4988, 0, 0.0f, 1.0f, 0.0f));
        facebookLogin.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        facebookLogin.setPadding(marginDefault, marginDefault + marginTiny, marginDefault, marginDefault + marginTiny);
        facebookLogin.setOnClickListener(facebookLoginClickListener);
        inner.addView(facebookLogin);
        if (IPConstants.getKeySafely("has_tcpos_facebook_login").equalsIgnoreCase("NO")) {
            facebookLogin.setVisibility(View.GONE);
        }

        //TermsAndConditions TextView
        termsAndConditions = new TextView(this);
        LinearLayout.LayoutParams tpl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tpl.gravity = Gravity.CENTER;
        tpl.leftMargin = marginDefault;
        tpl.rightMargin = marginDefault;
        tpl.topMargin = marginDefault;
        termsAndConditions.setLayoutParams(tpl);
        termsAndConditions.setGravity(Gravity.CENTER);
        termsAndConditions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        termsAndConditions.setMaxLines(2);
        termsAndConditions.setSingleLine(false);
        termsAndConditions.setText(R.string.read_terms_and_conditions);
        termsAndConditions.setTextColor(Color.BLACK);
        termsAndConditions.setBackgroundColor(Color.TRANSPARENT);
        termsAndConditions.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));
        termsAndConditions.setPadding(0, marginDefault + marginTiny, 0, marginDefault + marginTiny);
        termsAndConditions.setOnClickListener(termsAndConditionsClickListener);
        inner.addView(termsAndConditions);
        if (IPConstants.getKeySafely("has_tcpos_terms_and_conditions").equalsIgnoreCase("NO")) {
            termsAndConditions.setVisibility(View.GONE);
        }

        //Registration TextView
        registration = new TextView(this);
        LinearLayout.LayoutParams regpl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        regpl.gravity = Gravity.CENTER;
        regpl.leftMargin = marginDefault;
        regpl.rightMargin = marginDefault;
        regpl.topMargin = marginDefault;
        registration.setLayoutParams(regpl);
        registration.setGravity(Gravity.CENTER);
        registration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        registration.setMaxLines(1);
        registration.setSingleLine(true);
        registration.setText(getResources().getString(R.string.registration).toUpperCase());
        registration.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        // Registration and link card share a fixed dark background rather than the configured
        // button colours.
        registration.setBackgroundDrawable(Utils.getCustomDrawable(this, 0xFF333333, 0xFF222222, 0, 0.0f, 1.0f, 0.0f));
        registration.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        registration.setPadding(marginDefault, marginDefault + marginTiny, marginDefault, marginDefault + marginTiny);
        registration.setOnClickListener(registrationClickListener);
        inner.addView(registration);
        if (IPConstants.getKeySafely("has_tcpos_registration").equalsIgnoreCase("NO")) {
            registration.setVisibility(View.GONE);
        }

        //Link A Card TextView
        linkACard = new TextView(this);
        LinearLayout.LayoutParams rcpl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rcpl.gravity = Gravity.CENTER;
        rcpl.leftMargin = marginDefault;
        rcpl.rightMargin = marginDefault;
        rcpl.topMargin = marginDefault;
        linkACard.setLayoutParams(rcpl);
        linkACard.setGravity(Gravity.CENTER);
        linkACard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        linkACard.setMaxLines(1);
        linkACard.setSingleLine(true);
        linkACard.setText(getResources().getString(R.string.link_a_card).toUpperCase());
        linkACard.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        linkACard.setBackgroundDrawable(Utils.getCustomDrawable(this, 0xFF333333, 0xFF222222, 0, 0.0f, 1.0f, 0.0f));
        linkACard.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        linkACard.setPadding(marginDefault, marginDefault + marginTiny, marginDefault, marginDefault + marginTiny);
        linkACard.setOnClickListener(linkACardClickListener);
        inner.addView(linkACard);
        if (IPConstants.getKeySafely("has_tcpos_link_card").equalsIgnoreCase("NO")) {
            linkACard.setVisibility(View.GONE);
        }

        // Clears any progress dialog still showing once the form exists.
        hideProgressDialog();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A session map with more than one entry counts as signed in. For example, after returning
        // from a screen that completed a login, this skips the form and continues to the next
        // screen.
        HashMap<String, String> session = SessionProvider.sessionManager(getActivity());
        if (session != null && session.size() > 1) {
            Logger.onChannel(Channel.DEBUG, "# Printing Def From onRestart()");
            HashMapUtils.printStringMap(session);
            startActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Keeps the typed email in preferences under user_email whenever the screen stops.
        if (mAppPreference != null && emailEditText != null) {
            mAppPreference.putString("user_email", emailEditText.getText().toString());
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // require login at startup enabled, check if we should return @login activity
        ObjectStore store = new ObjectStore(getContext());
        String requireLoginAtStartup = IPConstants.getKeySafely("app_std_require_login_at_startup");
        String loginToken = SessionProvider.sessionManager(this).get(UserData.KEY_TOKEN);

        // The current navigation activity is recorded as the post-login destination only when
        // login is required, no token exists and nothing is stored yet, so the first recorded
        // destination wins.
        if ( requireLoginAtStartup.equalsIgnoreCase ("yes")
            && (loginToken == null || loginToken.length() == 0)
            && !store.contains("storedNavigationClassForPostLogin")) {
            store.store("storedNavigationClassForPostLogin", NavigationHelper.getNavActivity().getName().toString());
        }

        // replay a stored facebook registration result
        if ( store.contains("FacebookRegistrationActivityResultCode") ) {
            int resultCode =  (int) store.get("FacebookRegistrationActivityResultCode", Integer.class);
            store.remove("FacebookRegistrationActivityResultCode");
            onActivityResult(FACEBOOK_REGISTRATION_ACTIVITY_CODE, resultCode, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Activity getActivity() {
        if (getIntent() != null && activity != null &&
                getIntent().hasExtra("fromParent") &&
                getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes") &&
                activity.getParent() != null) {
            return activity.getParent();
        } else if (activity != null) {
            return activity;
        }
        return this;
    }

    @Override
    public void onBackPressed() {
        // A backDisabled extra makes back a no-op, whatever its value.
        if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling makes AsyncTask skip onPostExecute, so no pending response touches dialogs or
        // navigation after the screen is gone.
        if (authTask != null) {
            authTask.cancel(true);
        }

        if (fbAuthTask != null) {
            fbAuthTask.cancel(true);
        }

        if (userExistTask != null) {
            userExistTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.onChannel(Channel.DEBUG, "# LOGINVIEWACTIVITYNEW ONACTIVITY RESULT : REQ=" + requestCode + ", RES=" + resultCode);

        //discard result data from facebook
        ObjectStore store = new ObjectStore(this);
        store.remove("FacebookRegistrationActivityResultCode");

        if (!waitingForResult) {
            return;
        }

        waitingForResult = false;
        try {

            // For registration or link card, the returned usr and pwd fill the fields and rerun
            // the login click, which leads into LoginAuthTask. A successful Facebook registration
            // goes straight to startActivity.
            if (resultCode == RESULT_OK && (requestCode == LINKCARD_CODE || requestCode == REGISTRATION_CODE)) {
                // The replay from onResume passes null data, but it uses the Facebook request
                // code, so it never reaches this branch.
                HashMap<String,Object> m = Utils.getBundleValues(data);
                if (m.containsKey("usr") && m.containsKey("pwd")) {
                    Object usr = m.get("usr");
                    Object pwd = m.get("pwd");
                    if (usr != null && pwd != null) {
                        emailEditText.setText(usr.toString());
                        passwordEditText.setText(pwd.toString());
                        loginClickListener.onClick(login);
                    }
                }
            }
            else if (resultCode == RESULT_OK && requestCode == FACEBOOK_REGISTRATION_ACTIVITY_CODE) {
                startActivity();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //region Facebook
    /**
     * Login listener for the facebook api
     */
    private OnLoginListener mOnLoginListener = new OnLoginListener() {
        // After Facebook sign-in succeeds, the profile is requested with these fields and a 500 by
        // 500 square picture. Everything after that happens in the profile listener.
        @Override
        public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
            Logger.onChannel(Channel.DEBUG, "# login.onLogin");

            /**
             * Fetching profile.
             */
            PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
            pictureAttributes.setHeight(500);
            pictureAttributes.setWidth(500);
            pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);
            final Profile.Properties properties = new Profile.Properties.Builder()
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
                public void onComplete(Profile profile) {
                    super.onComplete(profile);

                    Logger.onChannel(Channel.DEBUG, "# getProfile.onComplete : " + profile.toString());

                    LoginViewActivityNew.this.profile = profile;

                    Logger.onChannel(Channel.DEBUG, "# id              : " + LoginViewActivityNew.this.profile.getId());
                    Logger.onChannel(Channel.DEBUG, "# name            : " + LoginViewActivityNew.this.profile.getName());
                    Logger.onChannel(Channel.DEBUG, "# email           : " + LoginViewActivityNew.this.profile.getEmail());
                    Logger.onChannel(Channel.DEBUG, "# gender          : " + LoginViewActivityNew.this.profile.getGender());
                    Logger.onChannel(Channel.DEBUG, "# language        : " + ((LoginViewActivityNew.this.profile.getLanguages() != null) ? LoginViewActivityNew.this.profile.getLanguages().toString() : "null"));
                    Logger.onChannel(Channel.DEBUG, "# first name      : " + LoginViewActivityNew.this.profile.getFirstName());
                    Logger.onChannel(Channel.DEBUG, "# middle name     : " + LoginViewActivityNew.this.profile.getMiddleName());
                    Logger.onChannel(Channel.DEBUG, "# last name       : " + LoginViewActivityNew.this.profile.getLastName());
                    Logger.onChannel(Channel.DEBUG, "# picture         : " + LoginViewActivityNew.this.profile.getPicture());
                    Logger.onChannel(Channel.DEBUG, "# locale          : " + LoginViewActivityNew.this.profile.getLocale());
                    Logger.onChannel(Channel.DEBUG, "# location        : " + ((LoginViewActivityNew.this.profile.getLocation() != null) ? LoginViewActivityNew.this.profile.getLocation().toString() : "null"));
                    Logger.onChannel(Channel.DEBUG, "# birthday        : " + LoginViewActivityNew.this.profile.getBirthday());
                    Logger.onChannel(Channel.DEBUG, "# facebook token  : " + (SimpleFacebook.getInstance().getToken() != null ? "present" : "null"));

                    if (LoginViewActivityNew.this.profile != null) {
                        // These values travel to the registration screen if the account turns out
                        // not to exist.
                        bundle.putString("fb_access_token", SimpleFacebook.getInstance().getToken());
                        bundle.putString("usr", LoginViewActivityNew.this.profile.getEmail());
                        bundle.putString("fb_user_id", LoginViewActivityNew.this.profile.getId());
                        bundle.putString(UserData.KEY_USER_FIRST_NAME, LoginViewActivityNew.this.profile.getFirstName());
                        bundle.putString(UserData.KEY_USER_SURNAME, LoginViewActivityNew.this.profile.getLastName());
                        bundle.putString(UserData.KEY_BDATE, LoginViewActivityNew.this.profile.getBirthday());
                        bundle.putString(UserData.KEY_SEX, LoginViewActivityNew.this.profile.getGender());
                        // A missing location is stored as the literal text "null", not as a null
                        // value.
                        bundle.putString(UserData.KEY_CITY, (LoginViewActivityNew.this.profile.getLocation() != null) ? LoginViewActivityNew.this.profile.getLocation().getName() : "null");
                        bundle.putString(UserData.KEY_CCODE, LoginViewActivityNew.this.profile.getLocale());
                        bundle.putString(UserData.KEY_MOBILE, "");

                        // The user data is saved from the profile before the server has been
                        // asked, so these fields are already stored whichever branch follows.
                        HashMap<String, String> data = new HashMap<>();
                        data.put(UserData.KEY_UNIQUEID, LoginViewActivityNew.this.profile.getId());
                        data.put(UserData.KEY_USER_NICK_NAME, LoginViewActivityNew.this.profile.getMiddleName());
                        data.put(UserData.KEY_USER_FIRST_NAME, LoginViewActivityNew.this.profile.getFirstName());
                        // The composed full name is also used for the nick name slot, with the
                        // middle name placed between first and last names.
                        data.put(UserData.KEY_USER_COMPLETE_NAME, composeFullName(LoginViewActivityNew.this.profile.getFirstName(), LoginViewActivityNew.this.profile.getMiddleName(), LoginViewActivityNew.this.profile.getLastName()));
                        data.put(UserData.KEY_USER_SURNAME, LoginViewActivityNew.this.profile.getLastName());
                        data.put(UserData.KEY_EMAIL, LoginViewActivityNew.this.profile.getEmail());
                        data.put(UserData.KEY_GENDER, LoginViewActivityNew.this.profile.getGender());
                        data.put(UserData.KEY_USERNAME, LoginViewActivityNew.this.profile.getEmail());
                        data.put(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        UserData.getInstance(LoginViewActivityNew.this.mContext).saveUserData(data);
                        AppPreference.getInstance(LoginViewActivityNew.this.mContext).putString(UserData.KEY_FB_TOKEN,  SimpleFacebook.getInstance().getToken());
                        AppPreference.getInstance(LoginViewActivityNew.this.mContext).putString("full_name", composeFullName(LoginViewActivityNew.this.profile.getFirstName(), LoginViewActivityNew.this.profile.getMiddleName(), LoginViewActivityNew.this.profile.getLastName()));
                        AppPreference.getInstance(LoginViewActivityNew.this.mContext).putString(UserData.KEY_USER_COMPLETE_NAME, composeFullName(LoginViewActivityNew.this.profile.getFirstName(), LoginViewActivityNew.this.profile.getMiddleName(), LoginViewActivityNew.this.profile.getLastName()));

                        // The existence check is keyed on the encoded email, so a profile with no
                        // email ends in the generic error instead of a request.
                        if (LoginViewActivityNew.this.profile.getEmail() != null && LoginViewActivityNew.this.profile.getEmail().length() > 0) {
                            HashMap<String, String> m = new HashMap<String, String>();
                            m.put("email", Md5Encoder.encode(LoginViewActivityNew.this.profile.getEmail()));
                            m.put("appid", getResources().getString(R.string.user_id));
                            if (gps != null) {
                                m.put("last_access_lat", gps.getLatitude() + "");
                                m.put("last_access_lng", gps.getLongitude() + "");
                            }
                            m.put("dtoken", Utils.getDeviceToken(LoginViewActivityNew.this.mContext));
                            m.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivityNew.this).getLanguage());
                            m.put("fb_user_id", LoginViewActivityNew.this.profile.getId());
                            if (SessionProvider.haveLoginToken(LoginViewActivityNew.this)) {
                                m.put("token", SessionProvider.getSessionToken(LoginViewActivityNew.this));
                            }

                            if (haveNetConnection()) {
                                if (userExistTask != null) {
                                    userExistTask.cancel(true);
                                }
                                // Any earlier existence check is cancelled before the reference is
                                // replaced, so only the newest answer reaches
                                // handleExistedUserResult.
                                userExistTask = new UserExistTask(m);
                                try {
                                    userExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"https://api.vendor.example/auth/userexists.php?"});
                                } catch (RejectedExecutionException re) {
                                    re.printStackTrace();
                                }
                            } else {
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
                    LoginViewActivityNew.this.profile = null;
                    hideProgressDialog();
                    unKnownError(343);
                }

                @Override
                public void onFail(String reason) {
                    super.onFail(reason);
                    Logger.onChannel(Channel.DEBUG, "# getProfile.onFail : " + reason);
                    LoginViewActivityNew.this.profile = null;
                    hideProgressDialog();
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
            Log(reason);
            hideProgressDialog();
            unKnownError(246);
            Logger.onChannel(Channel.DEBUG, "# login.onFail : " + reason);
        }

        @Override
        public void onException(Throwable throwable) {
            Logger.onChannel(Channel.DEBUG, "# login.onException");
            if (throwable != null) {
                throwable.printStackTrace();
            }
            if (throwable != null && throwable.getMessage() != null) {
                Log(throwable.getMessage());
            }
            hideProgressDialog();
            unKnownError(252);
        }

        @Override
        public void onCancel() {
            Logger.onChannel(Channel.DEBUG, "# login.onCancel");
            hideProgressDialog();
        }

    };
    //endregion

    //region Permissions
    private void askPermissions() {

        String requestedPermissions = "";
        for (String permission : SimpleFacebook.getInstance().getGrantedPermissions()) {
            requestedPermissions += (permission + ", ");
        }

        String requiredPermissions = "";
        for (Permission permission : permissions) {
            requiredPermissions += (permission.toString() + ", ");
        }

        Logger.onChannel(Channel.DEBUG, "# ARE ALL PERMISSION GRANTED ? " + requestedPermissions + " VS " + requiredPermissions);

        SimpleFacebook.getInstance().requestNewPermissions(permissions, new OnNewPermissionsListener() {
            // Navigation continues after any successful response, even when some permissions were
            // declined.
            public void onSuccess(String token, List<Permission> accpetedPermissions, List<Permission> declinedPermissions) {
                Logger.onChannel(Channel.DEBUG, "# FACEBOOK PERMISSIONS SUCCESS!");

                for (Permission perm : accpetedPermissions) {
                    Logger.onChannel(Channel.DEBUG, "# ACCEPTED : " + perm.getValue());
                }

                for (Permission perm : declinedPermissions) {
                    Logger.onChannel(Channel.DEBUG, "# DECLINED : " + perm.getValue());
                }

                startActivity();
            }

            // Cancel, exception and failure only log, so the user stays on this screen even though
            // the session was already marked logged in.
            public void onCancel() {
                Logger.onChannel(Channel.DEBUG, "# CANCELED.");
            }

            public void onException(Throwable e) {
                e.printStackTrace();
            }

            public void onFail(String reason) {
                Logger.onChannel(Channel.DEBUG, "# FAILED. REASON : " + reason);
            }
        });

    }
    //endregion

    //region StartActivity
    private void startActivity() {

        try {

            // if we're logged in, drop the close-previous-activity flag
            boolean isLoggedIn = (SessionProvider.getSessionToken(this).length() > 1);
            if (isLoggedIn) {
                Utils.removeBundleValue(getIntent(), "closePreviousActivityOnBackPressed");
            }

            // In menu navigation, a locked-screen index together with a locked instance means
            // login was demanded by another screen. That screen is reopened by instance id,
            // falling back to its activity name when no intent is found.
            boolean isNotAuthResponse = (NavigationHelper.isMenuNavigation() && Utils.hasBundleValue(getIntent(), "login_locked_index") && Utils.hasBundleValue(getIntent(), "login_locked_instance"));
            if (isNotAuthResponse) {
                int index = Integer.parseInt(Utils.getBundleValue(getIntent(), "login_locked_index").toString());
                String instanceId = (String) Utils.getBundleValue(getIntent(), "login_locked_instance");
                String activityName = (String) Utils.getBundleValue(getIntent(), "login_locked_activity");
                Intent intent = NavigationFactory.getInstance().getIntentByInstance(getActivity(), instanceId);
                if (intent == null) {
                    intent = NavigationFactory.getInstance().getIntentByName(getActivity(), activityName);
                }
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
            }

            // Only the first container found among the more screen, the tab bar and the dashboard
            // is asked to resolve its pending intent.
            if (MIAMoreActivity.getMIAMoreActivity() != null) {
                MIAMoreActivity.getMIAMoreActivity().resolveMoreIntentTo();
            } else if (AppTabBarActivity.getAppTabBarActivity() != null) {
                AppTabBarActivity.getAppTabBarActivity().resolveTabIntentTo();
            } else if (DashBoardActivity.getDashBoardActivity() != null) {
                DashBoardActivity.getDashBoardActivity().setDashIntentTo();
            }
            // Resets the stored "finish" preference to empty after login.
            AppPreference.getInstance(this).putString("finish", "");

            ObjectStore store = new ObjectStore(getContext());
            // When a destination was recorded, for instance by onResume when login is required at
            // startup, it is launched with its saved bundle. isChild is removed from both intents
            // so the destination opens as a root. Otherwise this screen simply finishes.
            if (store.contains("storedNavigationClassForPostLogin")) {

                String className = (String) store.get("storedNavigationClassForPostLogin", String.class);
                HashMap<String, Object> bundle = (HashMap<String, Object>) store.getMap("storedNavigationBundleForPostLogin", String.class, Object.class);
                Class navClass = Class.forName(className);
                Intent intent = new Intent(this, navClass);

                Utils.copyBundleValues(bundle, intent);
                Utils.removeBundleValue(getIntent(), "isChild");
                Utils.removeBundleValue(intent, "isChild");

                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);

            } else {
                finish();
            }

            // Removing the destination after use means a later login does not navigate there
            // again.
            store.remove("storedNavigationClassForPostLogin");
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         *  Daily Access
         */
       LoyaltyManager.loyaltyCall(this, null, LoyaltyManager.CallType.DAILY_ACCESS);
    }
    //endregion

    //<editor-fold desc="ShowAlerts">
    private void accessDeniedAlert(int title, int msg) {

        if (mContext != null) {
            accessDeniedAlert(mContext.getString(title),mContext.getString(msg));
        }

    }

    /**
     * Shows a support-library dialog with an alert icon and a single OK that cancels it. Errors
     * while building or showing the dialog are only printed.
     */
    private void accessDeniedAlert(String title, String msg) {

        if (mContext != null) {

            try {

                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle(title);
                alert.setMessage(msg);
                alert.setIcon(R.drawable.icon_alert);
                alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                alert.show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same dialog shape as accessDeniedAlert, used when the server reports that the account
     * already exists.
     */
    private void userExistedAlert(String title, String msg) {

        if (mContext != null) {

            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle(title);
                alert.setMessage(msg);
                alert.setIcon(R.drawable.icon_alert);
                alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the platform AlertDialog tied to this activity and skips the mContext check the other
     * alerts make. It shows a message with no title.
     */
    private void showAlertWithText(String text){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LoginViewActivityNew.this);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Resolves both ids with this activity's getString before delegating.
     */
    private void userExistedAlert(int title, int msg){
        userExistedAlert(getString(title), getString(msg));
    }

    /**
     * Always shows the same unknown-error title and message whatever value is passed.
     */
    private void unKnownError(int i) {
        if (mContext != null) {

            try {

                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle(getResources().getString(R.string.unknown_error_title));
                alert.setMessage(getResources().getString(R.string.unknown_error_message));
                alert.setIcon(R.drawable.icon_alert);
                alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                alert.show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    //</editor-fold>

    private void handleResult(int val, String toast) {
        hideProgressDialog();
        if (val == 8) {
            if (toast.equalsIgnoreCase("tvtoast")) {
                UXUtils.showSimpleSnackBar(this, mContext.getResources().getString(R.string.login_failure_toast));
            } else {
                accessDeniedAlert(R.string.login_failure_title, R.string.login_failure_text);
            }
        }
    }

    /**
     * Sends the email login request. Its result either saves the returned user fields and
     * continues to startActivity, or shows the mapped error message.
     */
    private class LoginAuthTask extends AsyncTask<String, String, String> {
        private HashMap<String, String> mData = null;
        /**
         * Set on network-level failures so onPostExecute can show the connectivity alert instead
         * of a login failure.
         */
        private boolean networkFailed = false;

        public LoginAuthTask(HashMap<String, String> data) {
            mData = data;
        }

        /**
         * Shows progress again because the click handler may already have hidden it on some paths.
         * Showing it twice is harmless for the flow.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
        }

        /**
         * Posts mData as a form-encoded body. The composed URL is built only for the debug log.
         * Any failure leaves the result as an empty string.
         */
        protected String doInBackground(String... urls) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postMethod = new HttpPost(urls[0]);
            String jsonResult = "";

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> entry : mData.entrySet()) {
                    Logger.onChannel(Channel.DEBUG, "# LOGIN-AUTH-POST-URI PARAM : " + entry.getKey() + "=" + entry.getValue());
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                String postUri = composeUrl(urls[0], nameValuePairs);
                Logger.onChannel(Channel.DEBUG, "# LOGIN-AUTH-POST-URI : " + postUri);
                try {
                    HttpResponse response = httpClient.execute(postMethod);
                    HttpEntity entity = response.getEntity();
                    jsonResult = EntityUtils.toString(entity);
                    Logger.onChannel(Channel.DEBUG, "# LoginAuthTask response : " + jsonResult);

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    networkFailed = true;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception n) {
                n.printStackTrace();
                networkFailed = true;
            } finally {
                // The connection manager is shut down on every path, because each task creates its
                // own client.
                httpClient.getConnectionManager().shutdown();
            }

            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {

            // A network failure takes priority over the response text. An empty or blank body is
            // treated as a login failure.
            if (networkFailed) {
                showAlertBoxForWIFI();
            } else if (result != null && !result.trim().equals("")) {
                try {

                    JSONObject j = new JSONObject(result);
                    Iterator<String> itt = j.keys();

                    HashMap<String, String> map = new HashMap<String, String>();
                    String code = null;
                    String message = null;
                    boolean containsError = false;
                    // Every key is copied as a string until the first "code" or "message" key
                    // appears, which marks the response as an error and stops the loop. The image
                    // URL is also saved on its own as soon as it is seen.
                    while (itt.hasNext()) {
                        String key = itt.next();
                        if (key.equals("code")) {
                            code = j.optString(key);
                        }
                        if (key.equals("message")) {
                            message = j.optString(key);
                        }
                        if (key.equals("code") || key.equals("message")) {
                            containsError = true;
                        }
                        if (containsError) {
                            break;
                        }
                        Logger.onChannel(Channel.DEBUG, "# LoginAuthTask param : {" + key + " = " + j.optString(key) + "}");

                        if (key != null && key.equalsIgnoreCase(UserData.KEY_IMAGE_URL)) {
                            UserData.getInstance(getContext()).save(key, j.optString(key));
                        }
                        map.put(key, j.optString(key));
                    }

                    if (!containsError) {
                        // On success the username is copied from email and the full name is
                        // composed from first name, nick name and surname. The Facebook token is
                        // added if the SDK has one, the data is saved and the session is marked
                        // logged in. fb_login is set to false to record a plain email login.
                        map.put("username", map.get("email"));
                        map.put(UserData.KEY_USER_COMPLETE_NAME, composeFullName(map.get(UserData.KEY_USER_FIRST_NAME), map.get(UserData.KEY_USER_NICK_NAME), map.get(UserData.KEY_USER_SURNAME)));
                        AppPreference.getInstance(LoginViewActivityNew.this.mContext).putString(UserData.KEY_USER_COMPLETE_NAME, composeFullName(map.get(UserData.KEY_USER_FIRST_NAME), map.get(UserData.KEY_USER_NICK_NAME), map.get(UserData.KEY_USER_SURNAME)));
                        try {
                            map.put("fb_token", SimpleFacebook.getInstance().getToken());
                        } catch (Exception eee) {
                            eee.printStackTrace();
                        }
                        UserData.getInstance(LoginViewActivityNew.this.mContext).saveUserData(map);
                        AppPreference.getInstance(LoginViewActivityNew.this.mContext).putString("full_name", composeFullName(map.get(UserData.KEY_USER_FIRST_NAME), map.get(UserData.KEY_USER_NICK_NAME), map.get(UserData.KEY_USER_SURNAME)));
                        try {
                            AppPreference.getInstance(LoginViewActivityNew.this.mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        }catch(Exception e2){
                            e2.printStackTrace();
                        }
                        mAppPreference.putBoolean("fb_login", false);
                        MIAUserSessionManager.getInstance(LoginViewActivityNew.this.mContext).login();
                        Logger.onChannel(Channel.DEBUG, "# CALLING startActivity() from LoginAuthTask");
                        startActivity();
                    } else {

                        // Error text starts as the server message. A code is looked up in every
                        // group of errorMaps, and a later group overrides an earlier match. For
                        // example, code "12" with errorMaps {"g":{"12":"Wrong password"}} shows
                        // "Wrong password". Without a code or a map, the generic login failure
                        // text is used instead.
                        String jsonMessage = message;
                        if (code != null && errorMaps != null) {
                            Iterator<String> keys = errorMaps.keys();
                            while (keys.hasNext()) {
                                String k = keys.next();
                                JSONObject jo = errorMaps.optJSONObject(k);
                                if (jo != null && jo.has(code)) {
                                    jsonMessage = jo.optString(code);
                                }
                            }
                        } else {
                            jsonMessage = getContext().getString(R.string.login_failure_text);
                        }
                        accessDeniedAlert(null, jsonMessage);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleResult(8, "");
                }
            } else {
                handleResult(8, "");
            }
            // Reached on every branch, so the dialog is closed whatever the outcome.
            hideProgressDialog();
        }

    }

    /**
     * Sends the Facebook login for accounts the server already knows as Facebook users. On success
     * it stores the returned user and either continues or asks for missing permissions.
     */
    private class FbLoginAuthTask extends AsyncTask<String, String, String> {
        private HashMap<String, String> mData = null;

        public FbLoginAuthTask(HashMap<String, String> data) {
            mData = data;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
        }

        /**
         * Same request shape as LoginAuthTask, with values trimmed. It has no network flag, so any
         * failure simply returns an empty string and is handled as a login failure.
         */
        protected String doInBackground(String... urls) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postMethod = new HttpPost(urls[0]);
            String jsonResult = "";

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> entry : mData.entrySet()) {
                    Logger.onChannel(Channel.DEBUG, "# FB-LOGIN-AUTH-POST-URI PARAM : " + entry.getKey() + "=" + entry.getValue());
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().trim()));
                }
                postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                String postUri = composeUrl(urls[0], nameValuePairs);
                Logger.onChannel(Channel.DEBUG, "# FACEBOOK-LOGIN-POST-URI : " + postUri);

                try {
                    HttpResponse response = httpClient.execute(postMethod);
                    HttpEntity entity = response.getEntity();
                    jsonResult = EntityUtils.toString(entity);
                    Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask response : " + jsonResult);

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception n) {
                n.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {

            if (Utils.isNotEmpty(result)) {

                String type = "";
                try {

                    JSONObject j = new JSONObject(result);
                    Iterator<String> itt = j.keys();

                    HashMap<String, String> map = new HashMap<String, String>();
                    boolean containsError = false;
                    // Stops at the first "code" or "message" key. Any such key marks the whole
                    // response as an error.
                    while (itt.hasNext()) {
                        String key = itt.next();
                        if (key.equals("code") || key.equals("message")) {
                            containsError = true;
                        }
                        if (containsError) {
                            break;
                        }
                        Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask param : {" + key + " = " + j.optString(key) + "}");

                        if (key != null && key.equalsIgnoreCase(UserData.KEY_IMAGE_URL)) {
                            UserData.getInstance(getContext()).save(key, j.optString(key));
                        }
                        map.put(key, j.optString(key));
                    }

                    if (!containsError) {
                        // Stores the returned user together with the Facebook token and sets
                        // fb_login to true before marking the session logged in.
                        map.put("username", map.get("email"));
                        map.put("fb_token", SimpleFacebook.getInstance().getToken());
                        UserData.getInstance(LoginViewActivityNew.this.mContext).saveUserData(map);
                        AppPreference.getInstance(LoginViewActivityNew.this.mContext).putString("full_name", composeFullName(map.get(UserData.KEY_USER_FIRST_NAME), map.get(UserData.KEY_USER_NICK_NAME), map.get(UserData.KEY_USER_SURNAME)));
                        AppPreference.getInstance(LoginViewActivityNew.this.mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        mAppPreference.putBoolean("fb_login", true);
                        MIAUserSessionManager.getInstance(LoginViewActivityNew.this.mContext).login();
                        Logger.onChannel(Channel.DEBUG, "# CALLING startActivity() from FbLoginAuthTask");
                        // Navigation continues only when public_profile and either email or
                        // contact_email are granted. Otherwise askPermissions requests them first.
                        if (SimpleFacebook.getInstance().getGrantedPermissions().contains("public_profile") && (SimpleFacebook.getInstance().getGrantedPermissions().contains("email") || SimpleFacebook.getInstance().getGrantedPermissions().contains("contact_email") )) {
                            startActivity();
                        } else {
                            askPermissions();
                        }
                    } else {
                        handleResult(8, type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleResult(8, type);
                }
            } else {
                handleResult(8, "");
            }

            hideProgressDialog();
        }

    }

    /**
     * Asks the server whether the Facebook email already has an account and passes the answer on
     * to handleExistedUserResult.
     */
    private class UserExistTask extends AsyncTask<String, String, String> {

        private HashMap<String, String> mData = null;

        public UserExistTask(HashMap<String, String> data) {
            mData = data;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
        }

        protected String doInBackground(String... urls) {

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postMethod = new HttpPost(urls[0]);
            String jsonResult = "";

            if (mData == null) {
                unKnownError(672);
            }

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> entry : mData.entrySet()) {
                    // Null values are sent as empty strings, and the others are trimmed.
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue() != null ? entry.getValue().trim() : ""));
                }
                postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                String postUri = composeUrl(urls[0], nameValuePairs);
                Logger.onChannel(Channel.DEBUG, "# USER-EXISTS-POST-URI : " + postUri);
                try {
                    HttpResponse response = httpClient.execute(postMethod);
                    HttpEntity entity = response.getEntity();
                    jsonResult = EntityUtils.toString(entity);
                    Logger.onChannel(Channel.DEBUG, "# UserExistTask call response : " + jsonResult);

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception n) {
                n.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return jsonResult;
        }

        @Override
        protected void onPostExecute(String result) {

            // Hides progress first, because every outcome below either shows an alert or starts
            // another step that shows its own dialog.
            hideProgressDialog();
            if (Utils.isNotEmpty(result)) {
                try {

                    JSONObject j = new JSONObject(result);
                    Iterator<String> itt = j.keys();
                    boolean containsError = false;
                    // A valid answer holds only "code" and "message". Any other key sends the
                    // response to the generic error. For example, {"code":"406","message":"m"}
                    // passes, but {"code":"406","id":"1"} does not.
                    while (itt.hasNext()) {
                        String key = itt.next();
                        if (!key.equals("code") && !key.equals("message")) {
                            containsError = true;
                        }
                        if (containsError) {
                            break;
                        }
                    }

                    if (!containsError) {
                        handleExistedUserResult(j.optString("code"), j.optString("message"), "");
                    } else {
                        unKnownError(717);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    unKnownError(721);
                }
            } else {
                unKnownError(724);
            }

        }

    }

    /**
     * Branches on the server code, using the branch names from the log lines.
     * USER_NOT_EXISTS_TOKEN opens Facebook registration for a result. IS_FB_USER runs
     * FbLoginAuthTask. USER_EXISTS_TOKEN shows the already-exists alert. Anything else shows the
     * generic error.
     */
    private void handleExistedUserResult(String code, String message, String extraData) {

        if (code.equals("406")) {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : USER_NOT_EXISTS_TOKEN");
            // The registration intent carries the profile bundle, every extra of this screen's
            // intent and the backDisabled state. waitingForResult is set so its RESULT_OK reaches
            // startActivity.
            Intent intent = new Intent(mContext, FacebookRegistrationActivity.class);
            Utils.copyBundleValue("activity_name", "FacebookRegistrationActivity", intent);
            Utils.copyBundleValue("isChild", "true", intent);
            intent.putExtra(UserData.KEY_PROFILE, bundle);
            if (getIntent() != null) {
                intent.putExtras(getIntent());
            }
            if (Utils.hasBundleValue(getIntent(), "backDisabled")) {
                Utils.copyBundleValue("backDisabled", "YES", intent);
            }
            waitingForResult = true;
            NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivityNew.this, intent, FACEBOOK_REGISTRATION_ACTIVITY_CODE);
        } else if (code.equals("407")) {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : IS_FB_USER");
            if (haveNetConnection()) {
                HashMap<String, String> m = new HashMap<String, String>();
                // Relies on the profile stored by the getProfile callback, which is only reached
                // with a non-null profile and an email.
                m.put("email", Md5Encoder.encode(profile.getEmail()));
                m.put("fb_access_token", SimpleFacebook.getInstance().getToken());
                m.put("fb_user_id", profile.getId());
                m.put("appid", getResources().getString(R.string.user_id));
                m.put("dtoken", Utils.getDeviceToken(mContext));
                m.put("device_token", Utils.getDeviceToken(mContext));
                m.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivityNew.this).getLanguage());
                if (gps != null) {
                    m.put("last_access_lat", gps.getLatitude() + "");
                    m.put("last_access_lng", gps.getLongitude() + "");
                }
                if (SessionProvider.haveLoginToken(LoginViewActivityNew.this)) {
                    m.put("token", SessionProvider.getSessionToken(LoginViewActivityNew.this));
                }
                if (fbAuthTask != null) {
                    fbAuthTask.cancel(true);
                }
                // Progress is hidden here because FbLoginAuthTask shows its own dialog in
                // onPreExecute. The early return skips the final hide so that dialog stays up.
                hideProgressDialog();
                fbAuthTask = new FbLoginAuthTask(m);
                fbAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"https://api.vendor.example/auth/dofblogin.php?"});
                return;
            } else {
                showAlertBoxForWIFI();
            }

        } else if (code.equals("404")) {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : USER_EXISTS_TOKEN");
            // An account already created with this email is reported to the user without logging
            // in.
            userExistedAlert(R.string.user_existed_title, R.string.user_existed_message);
        } else {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : UNKNOWN");
            unKnownError(959);
        }
        hideProgressDialog();

    }

    //region Utils
    private String composeFullName(String f, String m, String l) {
        String s = "";
        if (f != null && f.length() > 0) {
            s += f;
        }
        if (m != null && m.length() > 0) {
            if (s.length() > 0) {
                s += " ";
            }
            s += m;
        }
        if (l != null && l.length() > 0) {
            if (s.length() > 0) {
                s += " ";
            }
            s += l;
        }
        return s;
    }

    /**
     * Builds a query-style URL used only for logging. Base "x?" with a=1 and b=2 gives
     * "x?a=1&b=2", and a base without "?" gets one appended. A null base gives "", and no values
     * return the base unchanged.
     */
    private String composeUrl(String baseUrl, List<NameValuePair> values) {
        if (baseUrl == null) {
            return "";
        }
        if (values == null || values.size() == 0) {
            return baseUrl;
        }
        if(!baseUrl.endsWith("?")) {
            baseUrl += "?";
        }
        for (NameValuePair pair : values) {
            Logger.onChannel(Channel.DEBUG, "# " + pair.getName() + ", " + pair.getValue());
            // The first pair goes straight after "?" and each later pair is preceded by "&".
            // Values are appended without URL encoding.
            baseUrl += ((baseUrl.endsWith("?") ? "" : "&") + pair.getName() + "=" + pair.getValue());
        }
        return baseUrl;
    }

    private void hideSoftKeyboard(){
        // Hides the keyboard using the window token of the content view set in onCreate.
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    private void setNavbarLogo(String uniqueName) {

        try {

            // A missing bitmap is turned into an exception so it takes the same path as a load
            // failure, which clears the logo image.
            Bitmap navbarLogo = NavBarUtils.getBitmapFromKey(uniqueName, getContext());
            if (navbarLogo == null) {
                throw new Exception();
            }
            logoContainer.setImageBitmap(navbarLogo);

        } catch (Exception e) {
            logoContainer.setImageBitmap(null);
        }

    }

    /**
     * Reads the login instance's controller_args from the SQLite store and looks for a component
     * named "mia.error_decoder". It returns that component's args.decoding_map, for example
     * {"components":[{"name":"mia.error_decoder","args":{"decoding_map":{...}}}]}. A lookup
     * failure or no matching component gives null.
     */
    private JSONObject getErrorMaps() {

        try {

            String tcposLogin = IPConstants.getKeySafely("tcpos_instance_login");
            SQLiteHelper helper = SQLiteHelper.getInstance(getContext());
            ConcurrentHashMap<String, String> loginInstanceMap = helper.getControllerByInstanceId(tcposLogin);
            JSONObject controllerMap = new JSONObject(loginInstanceMap.get("controller_args"));
            JSONArray components = controllerMap.optJSONArray("components");

            if (components != null) {
                for (int i = 0; i < components.length(); i++) {
                    JSONObject comp = components.optJSONObject(i);
                    if (comp != null && comp.optString("name") != null && comp.optString("name").equalsIgnoreCase("mia.error_decoder")) {
                        JSONObject args = comp.optJSONObject("args");
                        JSONObject decodingMap = args.optJSONObject("decoding_map");
                        return decodingMap;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
    //endregion

}
