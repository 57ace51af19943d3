/*
 * Drives a login screen that builds its form in code, signs users in with email and password or
 * through Facebook, and then moves on to the screen that needed the login. The login button hashes
 * the credentials and runs LoginAuthTask; on success, user data, preferences and the session are
 * written and startActivity() navigates onward. The Facebook path runs the SDK login, then a
 * profile fetch, then UserExistTask, whose reply code opens registration, runs FbLoginAuthTask or
 * shows an alert. waitingForResult is set before each child screen is opened for a result, because
 * onActivityResult ignores results while it is false. onResume can replay a Facebook registration
 * result kept in the ObjectStore, and onDestroy cancels all three tasks.
 */
package it.allenex.puntogrillapp.controllers;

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

import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.CustomNavButton;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.FacebookRegistrationActivity;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MIAMoreActivity;
import com.zentetix.miacore.core.MIAUserSessionManager;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.core.Md5Encoder;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.SQLiteHelper;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UserData;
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

import it.allenex.puntogrillapp.R;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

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

public class LoginViewActivityNew extends ZenteTixActivity
{
    /**
     * Request codes for child screens opened for a result and matched in onActivityResult:
     * LINKCARD_CODE and REGISTRATION_CODE lead to an automatic login with the returned
     * credentials, and FACEBOOK_REGISTRATION_ACTIVITY_CODE leads straight to startActivity().
     */
    public static final int LINKCARD_CODE = 71;
    public static final int REGISTRATION_CODE = 72;
    public static final int FACEBOOK_REGISTRATION_ACTIVITY_CODE = 97;

    /**
     * Root returned by setContentView in onCreate; hideSoftKeyboard takes its window token from
     * it, so it must be set before any click can arrive.
     */
    private View view;

    /**
     * Vertical container that onCreateContentView fills in order: the field block, then the login,
     * recover-password, Facebook, terms, registration and link-card controls.
     */
    private LinearLayout inner;
    private ImageView backgroundImage;
    private TextView navBarTitle;
    private ImageView navBarImage;

    private LinearLayout editContainer;
    private EditText emailEditText;
    private EditText passwordEditText;

    /**
     * At most one task of each kind is kept: a new request cancels the one stored here before
     * replacing it, and onDestroy cancels whatever is left.
     */
    private LoginAuthTask authTask;
    private TextView recoverPassword;
    private TextView facebookLogin;
    private FbLoginAuthTask fbAuthTask;
    private UserExistTask userExistTask;
    /**
     * Facebook profile from the latest successful getProfile callback; the 407 branch of
     * handleExistedUserResult reads its email and id, and failed profile calls reset it to null.
     */
    private Profile profile = null;

    /**
     * Profile fields filled in the getProfile callback and handed to FacebookRegistrationActivity
     * under UserData.KEY_PROFILE when the backend replies 406.
     */
    private Bundle bundle = new Bundle();

    /**
     * Set just before a child screen is opened for a result and cleared by the first
     * onActivityResult that sees it; results that arrive while it is false are dropped.
     */
    private boolean waitingForResult = false;

    /**
     * Styling values read with optString; it starts as an empty object, so if the configured JSON
     * fails to parse, every lookup returns an empty string instead of failing on a null object.
     */
    private JSONObject tcpos_ui_style = new JSONObject();
    /**
     * Decoding map returned by getErrorMaps(), or null when none is configured; LoginAuthTask uses
     * it to turn a server error code into the message shown.
     */
    private JSONObject errorMaps;

    private TextView login;

    private TextView registration;

    private TextView linkACard;

    /**
     * Validates and submits the email login. The credential map is built and the progress dialog
     * shown before validation, so each rejecting branch hides the dialog again before it returns.
     * onActivityResult also calls this listener directly after a child screen returns credentials.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Logger.onChannel(Channel.DEBUG, "# CLICKED LOGIN BUTTON");

            // The keyboard is hidden before the dialog appears, so it does not stay over the
            // dialog while the request runs.
            hideSoftKeyboard();
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text),getResources().getString(R.string.login_progress_text));

            // onActivityResult passes the login view here, so programmatic calls also pass this
            // check.
            if(v != null)
            {
                // Map Login Data
                final HashMap<String, String> mapCredentials = new HashMap<String, String>();
                // The server receives an MD5 hash of the lowercased, trimmed email and a hash of
                // the password text exactly as typed.
                mapCredentials.put("usr", Md5Encoder.encode(emailEditText.getText().toString().toLowerCase().trim()));
                mapCredentials.put("pwd", Md5Encoder.encode(passwordEditText.getText().toString()));
                mapCredentials.put("appid", getResources().getString(R.string.user_id));
                mapCredentials.put("dtoken", Utils.getDeviceToken(mContext));
                mapCredentials.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivityNew.this).getLanguage());
                // Location and a stored session token are added only when available, so the
                // request carries between five and eight parameters.
                if(gps != null)
                {
                    mapCredentials.put("last_access_lat", gps.getLatitude() + "");
                    mapCredentials.put("last_access_lng", gps.getLongitude() + "");
                }
                if(SessionProvider.haveLoginToken(LoginViewActivityNew.this) == true)
                {
                    mapCredentials.put("token", SessionProvider.getSessionToken(LoginViewActivityNew.this));
                }
                try
                {
                    // Validation works on trimmed, lowercased copies of the fields. Example: an
                    // email of "a" has length 1 and gets the email hint alert; a password of " x "
                    // trims to "x" and is rejected the same way, since both checks need more than
                    // one character.
                    final String EMAIL = emailEditText.getText().toString().toLowerCase().trim();
                    final String PASSWORD = passwordEditText.getText().toString().toLowerCase().trim();
                    if(EMAIL.length() <= 1)
                    {
                        showAlertWithText(getResources().getString(R.string.email_hint));
                        hideProgressDialog();
                        return;
                    }
                    // Checks run in a fixed order (email length, address format, password length),
                    // and only the first failing one produces an alert.
                    if(! EmailUtils.isValidAddress(EMAIL))
                    {
                        showAlertWithText(getResources().getString(R.string.email_field_error));
                        hideProgressDialog();
                        return;
                    }
                    if(PASSWORD.length() <= 1)
                    {
                        showAlertWithText(getResources().getString(R.string.password_hint));
                        hideProgressDialog();
                        return;
                    }
                    String url = "https://api.appbackend.example/auth/dologin.php?";
                    // Check Internet Connectivity
                    if(haveNetConnection() == true)
                    {
                        // A login still in flight is cancelled before the new task replaces it; a
                        // cancelled AsyncTask skips onPostExecute, so the older attempt cannot
                        // navigate or raise alerts afterwards.
                        if(authTask != null)
                        {
                            authTask.cancel(true);
                        }
                        authTask = new LoginAuthTask(mapCredentials);
                        // Runs on the shared thread pool rather than the default serial executor,
                        // so the request is not queued behind other AsyncTasks in the app.
                        authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
                    }
                    else
                    {
                        // Without a network the dialog shown above is hidden before the
                        // connectivity alert appears, since no task will hide it.
                        hideProgressDialog();
                        showAlertBoxForWIFI();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    };

    private View.OnClickListener recoverPasswordClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Logger.onChannel(Channel.DEBUG, "# CLICKED RECOVER PASSWORD BUTTON");

            // Resolves the configured recover-password screen by instance key and opens it marked
            // as a child; no result is awaited, so nothing here changes when it closes.
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this,IPConstants.getKeySafely("tcpos_instance_password_recover"));
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LoginViewActivityNew.this, intent);
        }
    };

    private View.OnClickListener facebookLoginClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Logger.onChannel(Channel.DEBUG, "# CLICKED FACEBOOKLOGIN BUTTON");

            // The dialog shown here stays up through the SDK login and profile fetch; the
            // listener's failure callbacks or the later tasks hide it.
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text),getResources().getString(R.string.login_progress_text));
            // Any current Facebook session is dropped before login begins, so the flow restarts
            // from the login step and mOnLoginListener handles the new result.
            SimpleFacebook.getInstance().logout(null);
            SimpleFacebook.getInstance().login(mOnLoginListener);
        }
    };

    private TextView termsAndConditions;

    private View.OnClickListener termsAndConditionsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Logger.onChannel(Channel.DEBUG, "# CLICKED TERMS AND CONDITIONS BUTTON");

            // Same pattern as the recover-password screen: resolved by instance key, opened as a
            // child, no result awaited.
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this,IPConstants.getKeySafely("tcpos_instance_terms_and_conditions"));
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(LoginViewActivityNew.this, intent);
        }
    };

    private View.OnClickListener registrationClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Logger.onChannel(Channel.DEBUG, "# CLICKED REGISTRATION BUTTON");

            // The connectivity check comes first; with no network neither registration screen
            // opens and only the alert is shown.
            if(haveNetConnection() == true)
            {
                try
                {
                    // The is_form_registration resource picks the screen: "true" (any case) opens
                    // instance "777" without awaiting a result, so no automatic login follows; any
                    // other value opens the configured registration instance for
                    // REGISTRATION_CODE, whose result can log the user in.
                    if (getResources().getString(R.string.is_form_registration).equalsIgnoreCase("true"))
                    {
                        final Intent registrationIntent = NavigationFactory.getInstance().getIntentByInstance(mContext,"777");
                        if(registrationIntent != null)
                        {
                            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(),registrationIntent);
                        }
                    }
                    else
                    {
                        waitingForResult = true;
                        final Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this,IPConstants.getKeySafely("tcpos_instance_registration"));
                        Utils.copyBundleValue("isChild", true, intent);
                        NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivityNew.this,intent,REGISTRATION_CODE);
                    }
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                showAlertBoxForWIFI();
            }
        }
    };

    private android.view.View.OnClickListener linkACardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Logger.onChannel(Channel.DEBUG, "# CLICKED LINK-A-CARD BUTTON");

            // The flag is set before the screen opens so the result is not dropped; on RESULT_OK
            // with usr and pwd extras, onActivityResult fills the form and logs in.
            waitingForResult = true;
            final Intent intent = NavigationFactory.getInstance().getIntentByInstance(LoginViewActivityNew.this,IPConstants.getKeySafely("tcpos_instance_link_card"));
            Utils.copyBundleValue("isChild", true, intent);
            NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivityNew.this,intent,LINKCARD_CODE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Screens opened with backDisabled or isNotChild are not treated as children. The isChild
        // key is removed before super.onCreate runs, so anything the base class reads from the
        // intent during creation already lacks it.
        if (Utils.hasBundleValue(getIntent(), "backDisabled") || Utils.hasBundleValue(getIntent(), "isNotChild"))
        {
            Utils.removeBundleValue(getIntent(), "isChild");
        }

        super.onCreate(savedInstanceState);

        // Loaded before the form is built; missing or malformed configuration leaves it null, and
        // login errors then fall back to the generic failure text.
        errorMaps = getErrorMaps();

        try
        {
            // A parse failure is only printed and keeps the empty default object, so style lookups
            // return empty strings.
            tcpos_ui_style = new JSONObject(IPConstants.getKeySafely("tcpos_ui_style"));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Inflates the layout into the container and keeps the returned root; the lookups below
        // and onCreateContentView rely on it.
        view = setContentView(R.layout.login_view_activity_new, R.id.container);

        inner = (LinearLayout) view.findViewById(R.id.inner);
        backgroundImage = (ImageView) view.findViewById(R.id.background_image);
        navBarTitle = getNavBarTextView();
        navBarImage = getNavBarImageView();

        // Called here, after the nav bar views are fetched, because onCreateContentView writes to
        // navBarImage and navBarTitle.
        onCreateContentView();

        // When login is required at startup, both the back and menu buttons are hidden so the
        // screen cannot be left that way; otherwise a back button is forced. The check tolerates a
        // missing key or null value and matches "yes" in any case.
        if (IPConstants.app_settings.containsKey("app_std_require_login_at_startup") && IPConstants.getKeySafely("app_std_require_login_at_startup") != null && IPConstants.getKeySafely("app_std_require_login_at_startup").compareToIgnoreCase("yes") == 0)
        {
            if (mBackButton != null)
            {
                mBackButton.setVisibility(View.GONE);
            }
            if (mMenuButton != null)
            {
                mMenuButton.setVisibility(View.GONE);
            }
        }
        else
        {
            forceBackButton();
        }

        // In menu navigation a root login screen gets the drawer button instead of back. This runs
        // after the block above, so it can show the menu button again even when login is required
        // at startup.
        if (NavigationHelper.isMenuNavigation() && (Utils.hasBundleValue(getIntent(), "backDisabled") || Utils.hasBundleValue(getIntent(), "isNotChild")))
        {
            Utils.removeBundleValue(getIntent(), "isChild");

            setNavigationButtons("f036", NavBarAction.LEFT_BUTTON_ACTION_MENU);

            // The buttons may not have been looked up yet, so they are fetched from the header
            // container before their visibility is set.
            if (mBackButton == null)
            {
                mBackButton = (CustomNavButton)headerContainer.findViewById(R.id.btn_back);
            }
            if (mBackButton != null)
            {
                mBackButton.setVisibility(View.GONE);
            }
            if (mMenuButton == null)
            {
                mMenuButton = (CustomNavButton)headerContainer.findViewById(R.id.btn_menu);
            }
            if (mMenuButton != null)
            {
                mMenuButton.setVisibility(View.VISIBLE);
                mMenuButton.setIcon("f036");
                mMenuButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
                // The drawer button replaces the base listener and only opens the left drawer.
                mMenuButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        menu_drawer.openDrawer(Gravity.LEFT);
                    }
                });
            }
        }
    }

    @Override
    public void onCreateContentView()
    {
        // Builds the form in code. Three dimension resources set every margin and padding; buttons
        // get smallMargin at the sides and smallMargin + tinyMargin above and below, so with 8 and
        // 4 px each button has 12 px of vertical padding.
        final int margin = (int) (getResources().getDimension(R.dimen.default_margin));
        final int smallMargin = (int) (getResources().getDimension(R.dimen.default_margin_small));
        final int tinyMargin = (int) (getResources().getDimension(R.dimen.default_margin_tiny));

        // Logo choice by priority: tcpos_login_use_logo YES uses app_logo_home, else
        // app_navbar_uses_logo YES uses app_logo, else a text title. Both flags are compared
        // case-insensitively, and a null value counts as no.
        String isLoginLogo = IPConstants.getKeySafely("tcpos_login_use_logo");
        if (isLoginLogo != null && isLoginLogo.equalsIgnoreCase("YES"))
        {
            setNavbarLogo("app_logo_home");
            navBarImage.setVisibility(View.VISIBLE);
            navBarTitle.setVisibility(View.GONE);
        }
        else
        {
            String navbarLogo = IPConstants.getKeySafely("app_navbar_uses_logo");
            if (navbarLogo != null && navbarLogo.equalsIgnoreCase("YES"))
            {
                setNavbarLogo("app_logo");
                navBarImage.setVisibility(View.VISIBLE);
                navBarTitle.setVisibility(View.GONE);
            }
            else
            {
                // The text-title fallback uses the login button string and a fixed dark color
                // parsed from hex text.
                navBarTitle.setText(getResources().getString(R.string.login_btn_text));
                navBarImage.setVisibility(View.GONE);
                navBarTitle.setVisibility(View.VISIBLE);
                navBarTitle.setTextColor(ColorParser.parseColor("333333"));
            }
        }

        // Background: the login-specific image when it loads, otherwise main_bg. If the first
        // lookup throws, the fallback is not tried, d stays null and the image view is cleared.
        Drawable d = null;
        try
        {
            d = BitmapLoader.getImage(IPConstants.getKeySafely("app_custom_login_bg"), getActivity());
            if (d == null)
            {
                d = BitmapLoader.getImage(IPConstants.getKeySafely("main_bg"), getActivity());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        backgroundImage.setImageDrawable(d);

        // The field block holds, in order, the email row, a separator, the password row and a
        // second separator, and is added to inner before the buttons.
        editContainer = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParamsForFields = new LinearLayout.LayoutParams
                (
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        layoutParamsForFields.topMargin = smallMargin;
        layoutParamsForFields.leftMargin = smallMargin;
        layoutParamsForFields.rightMargin = smallMargin;
        editContainer.setLayoutParams(layoutParamsForFields);
        editContainer.setOrientation(LinearLayout.VERTICAL);
        editContainer.setBackgroundDrawable(Utils.getCustomDrawable(LoginViewActivityNew.this, Color.WHITE, Color.WHITE, Color.WHITE, 0f, 1f, 0f));
        inner.addView(editContainer);

            LinearLayout horizontalContainer = buildHorizontalContainer();
            TextView tv = buildGenericLeftTextView("Email");
            tv.setTextColor(0xffafafaf);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Both fields use IME_ACTION_NEXT and no editor-action listener is set, so the
            // keyboard's action key never submits the form.
            emailEditText = buildFormEditText("Inserisci la tua e-mail", EditorInfo.IME_ACTION_NEXT, InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_CLASS_TEXT);
            horizontalContainer.addView(tv);
            horizontalContainer.addView(emailEditText);
            editContainer.addView(horizontalContainer);

            View separator = new View(LoginViewActivityNew.this);
            // The separator height is the display density truncated to an int, about one dp:
            // density 2.0 gives 2 px, 1.5 gives 1 px, and 0.75 gives 0 px.
            LinearLayout.LayoutParams layoutParamsForSeparator = new LinearLayout.LayoutParams
                    (
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (int)getResources().getDisplayMetrics().density
                    );
            separator.setLayoutParams(layoutParamsForSeparator);
            separator.setBackgroundColor(0xffefefef);
            editContainer.addView(separator);

            horizontalContainer = buildHorizontalContainer();
            tv = buildGenericLeftTextView("Password");
            tv.setTextColor(0xffafafaf);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // TYPE_TEXT_VARIATION_PASSWORD combined with TYPE_CLASS_TEXT makes the platform mask
            // the typed characters.
            passwordEditText = buildFormEditText("Inserisci la tua password", EditorInfo.IME_ACTION_NEXT, InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            horizontalContainer.addView(tv);
            horizontalContainer.addView(passwordEditText);
            editContainer.addView(horizontalContainer);

            View separator2 = new View(LoginViewActivityNew.this);
            // The second separator reuses the LayoutParams object of the first, so both share the
            // same size.
            separator2.setLayoutParams(layoutParamsForSeparator);
            separator2.setBackgroundColor(0xffefefef);
            editContainer.addView(separator2);

        login = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = smallMargin;
        layoutParams.rightMargin = smallMargin;
        layoutParams.topMargin = margin;
        login.setLayoutParams(layoutParams);
        login.setGravity(Gravity.CENTER);
        login.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        login.setMaxLines(1);
        login.setSingleLine(true);
        login.setText(getResources().getString(R.string.login_btn_text).toUpperCase());
        // Text color, fill, border and font come from tcpos_ui_style. optString returns an empty
        // string for an absent key, and the ternaries turn that into 0; any other value must be
        // numeric text, for example "6" becomes 6f.
        login.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        login.setBackgroundDrawable(Utils.getCustomDrawable
                (
                        LoginViewActivityNew.this,
                        ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_normal"), 0),
                        ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_pressed"), 0),
                        ColorParser.parseColor(tcpos_ui_style.optString("buttons_border_color"), 0),
                        tcpos_ui_style.optString("buttons_border_width") != null && !tcpos_ui_style.optString("buttons_border_width").equalsIgnoreCase("") ? Float.parseFloat(tcpos_ui_style.optString("buttons_border_width")) : 0,
                        tcpos_ui_style.optString("buttons_corner_radius") != null && !tcpos_ui_style.optString("buttons_corner_radius").equalsIgnoreCase("") ? Float.parseFloat(tcpos_ui_style.optString("buttons_corner_radius")) : 0,
                        tcpos_ui_style.optString("buttons_margin") != null && !tcpos_ui_style.optString("buttons_margin").equalsIgnoreCase("") ? Float.parseFloat(tcpos_ui_style.optString("buttons_margin")) : 0
                 ));
        login.setTypeface(FontManager.getInstance(LoginViewActivityNew.this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        login.setPadding(smallMargin, smallMargin + tinyMargin, smallMargin, smallMargin + tinyMargin);
        login.setOnClickListener(loginClickListener);
        inner.addView(login);

        recoverPassword = new TextView(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = smallMargin;
        layoutParams.rightMargin = smallMargin;
        layoutParams.topMargin = margin;
        recoverPassword.setLayoutParams(layoutParams);
        recoverPassword.setGravity(Gravity.CENTER);
        recoverPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        recoverPassword.setMaxLines(2);
        recoverPassword.setSingleLine(false);
        recoverPassword.setText(R.string.recover_password);
        recoverPassword.setTextColor(Color.BLACK);
        recoverPassword.setBackgroundColor(Color.TRANSPARENT);
        recoverPassword.setTypeface(FontManager.getInstance(LoginViewActivityNew.this).getFont("HelveticaNeue"));
        recoverPassword.setPadding(0, smallMargin + tinyMargin, 0, smallMargin + tinyMargin);
        recoverPassword.setOnClickListener(recoverPasswordClickListener);
        inner.addView(recoverPassword);
        // Each optional control is added first and then set to GONE when its has_tcpos_* flag
        // equals NO in any case; any other value, including an empty string, leaves it visible.
        String recoverPasswordValue = IPConstants.getKeySafely("has_tcpos_recover_password");
        if(recoverPasswordValue.equalsIgnoreCase("NO"))
        {
            recoverPassword.setVisibility(View.GONE);
        }

        facebookLogin = new TextView(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = smallMargin;
        layoutParams.rightMargin = smallMargin;
        layoutParams.topMargin = margin;
        facebookLogin.setLayoutParams(layoutParams);
        facebookLogin.setGravity(Gravity.CENTER);
        facebookLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        facebookLogin.setMaxLines(1);
        facebookLogin.setSingleLine(true);
        facebookLogin.setText(getResources().getString(R.string.lg_connect_facebook).toUpperCase());
        facebookLogin.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        // The Facebook button takes only its text color and font from the style; its background
        // colors are fixed here.
        facebookLogin.setBackgroundDrawable(Utils.getCustomDrawable(LoginViewActivityNew.this, 0xff3B5998, 0xff2B4988, 0x00000000, 0f, 1f, 0));
        facebookLogin.setTypeface(FontManager.getInstance(LoginViewActivityNew.this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        facebookLogin.setPadding(smallMargin, smallMargin + tinyMargin, smallMargin, smallMargin + tinyMargin);
        facebookLogin.setOnClickListener(facebookLoginClickListener);
        inner.addView(facebookLogin);
        String facebookLoginValue = IPConstants.getKeySafely("has_tcpos_facebook_login");
        if(facebookLoginValue.equalsIgnoreCase("NO"))
        {
            facebookLogin.setVisibility(View.GONE);
        }

        termsAndConditions = new TextView(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = smallMargin;
        layoutParams.rightMargin = smallMargin;
        layoutParams.topMargin = margin;
        termsAndConditions.setLayoutParams(layoutParams);
        termsAndConditions.setGravity(Gravity.CENTER);
        termsAndConditions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        termsAndConditions.setMaxLines(2);
        termsAndConditions.setSingleLine(false);
        termsAndConditions.setText("Privacy Policy e Termini e Condizioni");
        termsAndConditions.setTextColor(Color.BLACK);
        termsAndConditions.setBackgroundColor(Color.TRANSPARENT);
        termsAndConditions.setTypeface(FontManager.getInstance(LoginViewActivityNew.this).getFont(tcpos_ui_style.optString("labels_text_font")));
        termsAndConditions.setPadding(0, smallMargin + tinyMargin, 0, smallMargin + tinyMargin);
        termsAndConditions.setOnClickListener(termsAndConditionsClickListener);
        inner.addView(termsAndConditions);
        String termsAndConditionsValue = IPConstants.getKeySafely("has_tcpos_terms_and_conditions");
        if(termsAndConditionsValue.equalsIgnoreCase("NO"))
        {
            termsAndConditions.setVisibility(View.GONE);
        }

        registration = new TextView(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = smallMargin;
        layoutParams.rightMargin = smallMargin;
        layoutParams.topMargin = margin;
        registration.setLayoutParams(layoutParams);
        registration.setGravity(Gravity.CENTER);
        registration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        registration.setMaxLines(1);
        registration.setSingleLine(true);
        registration.setText(getResources().getString(R.string.registration).toUpperCase());
        registration.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        // Registration and link-card use the same fixed background colors and ignore the style's
        // button colors.
        registration.setBackgroundDrawable(Utils.getCustomDrawable(LoginViewActivityNew.this, 0xfff8b45c, 0xfff8b45c, 0x00000000, 0f, 1f, 0));
        registration.setTypeface(FontManager.getInstance(LoginViewActivityNew.this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        registration.setPadding(smallMargin, smallMargin + tinyMargin, smallMargin, smallMargin + tinyMargin);
        registration.setOnClickListener(registrationClickListener);
        inner.addView(registration);

        String registrationValue = IPConstants.getKeySafely("has_tcpos_registration");
        if(registrationValue.equalsIgnoreCase("NO"))
        {
            registration.setVisibility(View.GONE);
        }

        linkACard = new TextView(this);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = smallMargin;
        layoutParams.rightMargin = smallMargin;
        // Link-card takes smallMargin on top instead of margin, so it sits closer to the
        // registration button above it.
        layoutParams.topMargin = smallMargin;
        linkACard.setLayoutParams(layoutParams);
        linkACard.setGravity(Gravity.CENTER);
        linkACard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        linkACard.setMaxLines(1);
        linkACard.setSingleLine(true);
        linkACard.setText(getResources().getString(R.string.link_a_card).toUpperCase());
        linkACard.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        linkACard.setBackgroundDrawable(Utils.getCustomDrawable(LoginViewActivityNew.this, 0xfff8b45c, 0xfff8b45c, 0x00000000, 0f, 1f, 0));
        linkACard.setTypeface(FontManager.getInstance(LoginViewActivityNew.this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        linkACard.setPadding(smallMargin, smallMargin + tinyMargin, smallMargin, smallMargin + tinyMargin);
        linkACard.setOnClickListener(linkACardClickListener);
        inner.addView(linkACard);

        String linkACardValue = IPConstants.getKeySafely("has_tcpos_link_card");
        if(linkACardValue.equalsIgnoreCase("NO"))
        {
            linkACard.setVisibility(View.GONE);
        }

        // Ends with the progress dialog hidden, whatever state it was left in.
        hideProgressDialog();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On returning to this screen, a session map holding more than one entry counts as logged
        // in, and startActivity() leaves the screen. Example: a map with one key keeps the user
        // here, while two or more navigate away.
        HashMap<String, String> session = SessionProvider.sessionManager(getActivity());
        if(session != null)
        {
            if(session.size() > 1)
            {
                Logger.onChannel(Channel.DEBUG, "# Printing Def From onRestart()");
                HashMapUtils.printStringMap(session);
                startActivity();
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        // Stores the typed email under user_email each time the screen stops; the null checks
        // cover a stop before the form was built.
        if(mAppPreference != null && emailEditText != null)
        {
            mAppPreference.putString("user_email",emailEditText.getText().toString());
        }
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // When login is required at startup and no token exists, the current navigation class name
        // is saved as the post-login destination for startActivity(); an existing entry is not
        // overwritten.
        final ObjectStore objectStorer = new ObjectStore(getContext());

        final String REQUIRE_LOGIN_AT_STARTUP_PARAM = IPConstants.getKeySafely("app_std_require_login_at_startup");
        // The session map's token decides whether the user counts as logged in; both null and
        // empty mean not logged in.
        final String USER_TOKEN = SessionProvider.sessionManager(this).get(UserData.KEY_TOKEN);
        if(REQUIRE_LOGIN_AT_STARTUP_PARAM.equalsIgnoreCase("yes"))
        {
            if(USER_TOKEN == null || USER_TOKEN.length() == 0)
            {
                if(!objectStorer.contains("storedNavigationClassForPostLogin"))
                {
                    objectStorer.store("storedNavigationClassForPostLogin", NavigationHelper.getNavActivity().getName().toString());
                }
            }
        }
        // A Facebook registration result can be held in the ObjectStore instead of arriving
        // through onActivityResult; it is removed and replayed with null data. onActivityResult
        // acts on it only while waitingForResult is true, which handleExistedUserResult sets
        // before opening that screen.
        if(objectStorer.contains("FacebookRegistrationActivityResultCode"))
        {
            final int resultCode = objectStorer.get("FacebookRegistrationActivityResultCode",Integer.class).intValue();
            objectStorer.remove("FacebookRegistrationActivityResultCode");
            onActivityResult(FACEBOOK_REGISTRATION_ACTIVITY_CODE, resultCode, null);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Activity getActivity()
    {
        // Picks the activity that hosts dialogs and navigation: the stored activity's parent when
        // the intent has fromParent "yes" (any case) and a parent exists, else the stored
        // activity, else this instance.
        if(getIntent() != null && activity != null && getIntent().hasExtra("fromParent") && getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes") && activity.getParent() != null)
        {
            return activity.getParent();
        }
        else if(activity != null)
        {
            return activity;
        }
        return this;
    }

    @Override
    public void onBackPressed()
    {
        // Back is swallowed when the intent carries backDisabled, so the user cannot leave the
        // login screen that way.
        if (Utils.hasBundleValue(getIntent(), "backDisabled"))
        {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling stops the tasks' onPostExecute from touching views or starting screens after
        // the activity is destroyed.
        if(authTask != null)
        {
            authTask.cancel(true);
        }
        if(fbAuthTask != null)
        {
            fbAuthTask.cancel(true);
        }
        if(userExistTask != null)
        {
            userExistTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        Logger.onChannel(Channel.DEBUG, "# LOGINVIEWACTIVITYNEW ONACTIVITY RESULT : REQ=" + requestCode + ", RES="  + resultCode);

        // The stored Facebook registration result is cleared on every call, so onResume cannot
        // replay a result already delivered here.
        ObjectStore objectStorer = new ObjectStore(LoginViewActivityNew.this);
        objectStorer.remove("FacebookRegistrationActivityResultCode");
        try
        {
            // Results not requested through the flag are ignored. The flag is cleared before
            // handling, so a second result cannot trigger the automatic login again.
            if(waitingForResult == false)
            {
                return;
            }

            waitingForResult = false;
            // For card linking or registration, a child that returns usr and pwd extras triggers
            // an immediate login by calling the login listener as if the button were clicked;
            // absent or null extras leave the form untouched.
            if(resultCode == Activity.RESULT_OK && (requestCode == LINKCARD_CODE || requestCode == REGISTRATION_CODE))
            {
                final HashMap<String, Object> extraParms = Utils.getBundleValues(data);
                if(extraParms.containsKey("usr") && extraParms.containsKey("pwd"))
                {
                    final Object username = extraParms.get("usr");
                    final Object password = extraParms.get("pwd");
                    if(username != null && password != null)
                    {
                        emailEditText.setText(username.toString());
                        passwordEditText.setText(password.toString());
                        loginClickListener.onClick(login);
                    }
                }
            }
            else if(resultCode == Activity.RESULT_OK && requestCode == FACEBOOK_REGISTRATION_ACTIVITY_CODE)
            {
                startActivity();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /***
     * AsyncTask class for FB Login
     */
    private class FbLoginAuthTask extends AsyncTask<String, String, String>
    {
        /**
         * Form parameters for the Facebook login request, built in handleExistedUserResult; each
         * value is trimmed before it is posted.
         */
        private HashMap<String, String> mData = null;

        public FbLoginAuthTask(HashMap<String, String> map)
        {
            mData = map;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // handleExistedUserResult hides the dialog just before starting this task, and this
            // shows it again for the duration of the request.
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text),getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected String doInBackground(String... uri)
        {
            // Posts the parameters form-encoded and returns the response body as text. On any
            // failure the result stays an empty string, which onPostExecute treats as access
            // denied; the connection manager is shut down in finally on every path.
            final HttpClient httpClient = new DefaultHttpClient();
            final HttpPost httpPost = new HttpPost(uri[0]);

            String responseString = "";
            try
            {
                final List<NameValuePair> postParms = new ArrayList<NameValuePair>();

                Set<Map.Entry<String, String>> set = mData.entrySet();
                Iterator<Map.Entry<String, String>> i = set.iterator();

                while (i.hasNext())
                {
                    Map.Entry<String, String> me = i.next();
                    // Values for pwd, token and fb_access_token are masked by maskSecret before
                    // logging; all other values are logged as they are.
                    Logger.onChannel(Channel.DEBUG, "# FB-LOGIN-AUTH-POST-URI PARAM : " + me.getKey() +  "="  + maskSecret(me.getKey(), me.getValue()));
                    postParms.add(new BasicNameValuePair(me.getKey(), me.getValue().trim()));
                }

                httpPost.setEntity(new UrlEncodedFormEntity(postParms));
                // composeUrl only produces a readable query string for the log; the request itself
                // carries the parameters in the POST body.
                String postUrl = composeUrl(uri[0],postParms);
                Logger.onChannel(Channel.DEBUG, "# FACEBOOK-LOGIN-POST-URI : " + postUrl);

                try
                {
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask response : " + responseString);
                }
                catch(UnknownHostException ex)
                {
                    ex.printStackTrace();
                }
            }
            catch(UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Success is a JSON object with neither a code nor a message key. Keys are copied in
            // iteration order until one of those appears, and on error the partial map is dropped.
            // Example: {"email":"x","name":"y"} succeeds, while {"code":"1"} is denied.
            if(Utils.isNotEmpty(result))
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    Iterator<String> keys = jsonObject.keys();

                    boolean bLoginError = false;
                    final HashMap<String, String> userData = new HashMap();

                    while(keys.hasNext())
                    {
                        String key = keys.next();
                        if(key.equals("code") || key.equals("message"))
                        {
                            bLoginError = true;
                        }
                        if(bLoginError)
                        {
                            break;
                        }
                        Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask param : {" + key + " = " + jsonObject.optString(key) + "}");
                        // The image URL is also saved on its own as soon as it is seen, before the
                        // full map is stored.
                        if ((key != null) & (key.equalsIgnoreCase(UserData.KEY_IMAGE_URL)))
                        {
                            UserData.getInstance(getContext()).save(key, jsonObject.optString(key));
                        }
                        userData.put(key, jsonObject.optString(key));
                    }
                    if (bLoginError == false)
                    {
                        // username mirrors the returned email, and the current Facebook token is
                        // stored with the user data and in preferences; fb_login is set true here,
                        // while the email login sets it false.
                        userData.put("username", userData.get("email"));
                        userData.put("fb_token", SimpleFacebook.getInstance().getToken());
                        UserData.getInstance(mContext).saveUserData(userData);
                        AppPreference.getInstance(mContext).putString("full_name", composeFullName(userData.get(UserData.KEY_USER_FIRST_NAME), userData.get(UserData.KEY_USER_NICK_NAME), userData.get(UserData.KEY_USER_SURNAME)));
                        AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        mAppPreference.putBoolean("fb_login", true);
                        // The session is marked logged in before the permission check, so it holds
                        // even when askPermissions() is needed.
                        MIAUserSessionManager.getInstance(mContext).login();

                        // Start Activity
                        Logger.onChannel(Channel.DEBUG, "# CALLING startActivity() from FbLoginAuthTask");

                        // Navigation needs public_profile plus either email or contact_email among
                        // the granted permissions; otherwise askPermissions() requests them again,
                        // and its success callback navigates.
                        if(SimpleFacebook.getInstance().getGrantedPermissions().contains("public_profile") && (SimpleFacebook.getInstance().getGrantedPermissions().contains("email") || SimpleFacebook.getInstance().getGrantedPermissions().contains("contact_email")))
                        {
                            startActivity();
                        }
                        else
                        {
                            askPermissions();
                        }
                    }
                    else
                    {
                        // Access Denied
                        handleResult(SHOW_DENIED_RESULT, "");
                    }
                }
                catch(JSONException ex)
                {
                    ex.printStackTrace();
                    handleResult(SHOW_DENIED_RESULT, "");
                }
            }
            else
            {
                // Access Denied
                handleResult(SHOW_DENIED_RESULT, "");
            }
            // The dialog is hidden on every path, including after startActivity() has run.
            hideProgressDialog();
        }
    }

    /**
     * Logs the granted permissions next to the list in this.permissions, then requests that list
     * again. Only onSuccess continues to startActivity(), whatever was accepted or declined;
     * cancel, failure and exception only log, leaving the user on this screen.
     */
    private void askPermissions()
    {
        String acceptedPermissions = "";
        Iterator<String> iterator = SimpleFacebook.getInstance().getGrantedPermissions().iterator();
        while(iterator.hasNext())
        {
            // Each entry is followed by ", ", so two permissions a and b give "a, b, ".
            acceptedPermissions = acceptedPermissions + iterator.next() + ", ";
        }
        String declinedPermissions = "";
        for (Permission permission : this.permissions)
        {
            declinedPermissions = declinedPermissions + permission.toString() + ", ";
        }
        Logger.onChannel(Channel.DEBUG, "# ARE ALL PERMISSION GRANTED ? " + acceptedPermissions + " VS " + declinedPermissions);

        SimpleFacebook.getInstance().requestNewPermissions(this.permissions, new OnNewPermissionsListener()
        {
            @Override
            public void onSuccess(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions)
            {
                Logger.onChannel(Channel.DEBUG, "# FACEBOOK PERMISSIONS SUCCESS!");
                for(Permission permission : acceptedPermissions)
                {
                    Logger.onChannel(Channel.DEBUG, "# ACCEPTED : " + permission.getValue());
                }
                for(Permission permission : declinedPermissions)
                {
                    Logger.onChannel(Channel.DEBUG, "# DECLINED : " + permission.getValue());
                }
                startActivity();
            }

            @Override
            public void onCancel()
            {
                Logger.onChannel(Channel.DEBUG, "# CANCELED.");
            }

            @Override
            public void onException(Throwable throwable)
            {
                throwable.printStackTrace();
            }

            @Override
            public void onFail(String reason)
            {
                Logger.onChannel(Channel.DEBUG, "# FAILED. REASON : " + reason);
            }
        });
    }
    /***
     * AsyncTask class for Login
     */
    private class LoginAuthTask extends AsyncTask<String, String, String>
    {
        /**
         * Credential map from the login button; unlike the other two tasks, values are posted as
         * they are, without trimming.
         */
        private HashMap<String, String> mData = null;
        /**
         * Set on the background thread when the request cannot be completed, and read in
         * onPostExecute to choose the connectivity alert over the access-denied one; an
         * UnsupportedEncodingException does not set it.
         */
        private boolean networkFailed = false;

        public LoginAuthTask(HashMap<String, String> data)
        {
            mData = data;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The button already showed this dialog; showing it again here keeps it up when the
            // task is started by a programmatic click as well.
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text),getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected String doInBackground(String... uri)
        {
            // Same request pattern as FbLoginAuthTask: form-encoded POST, body returned as text,
            // empty string on failure, connection manager shut down in finally.
            final HttpClient httpClient = new DefaultHttpClient();
            final HttpPost httpPost = new HttpPost(uri[0]);
            String responseString = "";
            try
            {
                final List<NameValuePair> postParms = new ArrayList<NameValuePair>();

                Set<Map.Entry<String, String>> set = mData.entrySet();
                Iterator<Map.Entry<String, String>> i = set.iterator();

                while (i.hasNext())
                {
                    Map.Entry<String, String> me = i.next();
                    Logger.onChannel(Channel.DEBUG, "# LOGIN-AUTH-POST-URI PARAM : " + me.getKey() +  "="  + maskSecret(me.getKey(), me.getValue()));
                    postParms.add(new BasicNameValuePair(me.getKey(), me.getValue()));
                }

                httpPost.setEntity(new UrlEncodedFormEntity(postParms));
                String postUrl = composeUrl(uri[0],postParms);
                Logger.onChannel(Channel.DEBUG, "# LOGIN-AUTH-POST-URI : " + postUrl);

                try
                {
                    // A host that cannot be resolved is caught here and flagged as a network
                    // failure; any other error reaches the outer catch, which flags it too.
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    Logger.onChannel(Channel.DEBUG, "# LoginAuthTask response : " + responseString);
                }
                catch(UnknownHostException ex)
                {
                    ex.printStackTrace();
                    networkFailed = true;
                }
            }
            catch(UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                networkFailed = true;
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Three outcomes: a network failure shows the connectivity alert, an empty or blank
            // body shows the generic denied alert, and anything else is parsed as JSON.
            if(networkFailed)
            {
                showAlertBoxForWIFI();
            }
            else if(result == null || result.trim().equals(""))
            {
                // Access Denied
                handleResult(SHOW_DENIED_RESULT, "");
            }
            else
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result);
                    Iterator<String> keys = jsonObject.keys();
                    boolean bLoginError = false;
                    final HashMap<String, String> userData = new HashMap();

                    String errorCode = null;
                    String errorMessage = null;

                    // Keys are read until the first code or message key, and the loop stops there,
                    // so only whichever of the two comes first is captured. Example: with code
                    // before message, errorCode is set and errorMessage stays null unless the
                    // decoding map supplies one.
                    while(keys.hasNext())
                    {
                        String key = keys.next();
                        if(key.equals("code"))
                        {
                            errorCode = jsonObject.optString(key);
                        }
                        if(key.equals("message"))
                        {
                            errorMessage = jsonObject.optString(key);
                        }
                        if(key.equals("code") || key.equals("message"))
                        {
                            bLoginError = true;
                        }
                        if(bLoginError)
                        {
                            break;
                        }
                        Logger.onChannel(Channel.DEBUG, "# LoginAuthTask param : {" + key + " = " + jsonObject.optString(key) + "}");
                        // The image URL is also saved on its own the moment it is seen, as in the
                        // Facebook task.
                        if ((key != null) & (key.equalsIgnoreCase(UserData.KEY_IMAGE_URL)))
                        {
                            UserData.getInstance(getContext()).save(key, jsonObject.optString(key));
                        }
                        userData.put(key, jsonObject.optString(key));
                    }
                    if (bLoginError == false)
                    {
                        // The complete name is built from the first-name, nick-name and surname
                        // values and written into the user data and to preferences under two keys.
                        userData.put("username", userData.get("email"));
                        userData.put(UserData.KEY_USER_COMPLETE_NAME, composeFullName(userData.get(UserData.KEY_USER_FIRST_NAME), userData.get(UserData.KEY_USER_NICK_NAME), userData.get(UserData.KEY_USER_SURNAME)));
                        AppPreference.getInstance(mContext).putString(UserData.KEY_USER_COMPLETE_NAME, composeFullName(userData.get(UserData.KEY_USER_FIRST_NAME), userData.get(UserData.KEY_USER_NICK_NAME), userData.get(UserData.KEY_USER_SURNAME)));
                        // The Facebook token is read inside try because this is the email path and
                        // no Facebook session may exist; a failing call is printed and login
                        // continues without the token.
                        try
                        {
                            userData.put("fb_token", SimpleFacebook.getInstance().getToken());
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        UserData.getInstance(mContext).saveUserData(userData);
                        AppPreference.getInstance(mContext).putString("full_name", composeFullName(userData.get(UserData.KEY_USER_FIRST_NAME), userData.get(UserData.KEY_USER_NICK_NAME), userData.get(UserData.KEY_USER_SURNAME)));
                        try
                        {
                            AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        // fb_login false marks an email login; the session is then marked logged
                        // in and startActivity() navigates away.
                        mAppPreference.putBoolean("fb_login", false);
                        MIAUserSessionManager.getInstance(mContext).login();

                        // Start Activity
                        Logger.onChannel(Channel.DEBUG, "# CALLING startActivity() from LoginAuthTask");
                        startActivity();
                    }
                    else
                    {
                        // Access Denied
                        if(errorCode != null && errorMaps != null)
                        {
                            Iterator<String> objects = errorMaps.keys();
                            while(objects.hasNext())
                            {
                                final String internalErrorMap = objects.next();
                                final JSONObject object = errorMaps.optJSONObject(internalErrorMap);
                                if(object != null && object.has(errorCode))
                                {
                                    errorMessage = object.optString(errorCode);
                                }
                            }
                        }
                        else
                        {
                            errorMessage = getContext().getString(R.string.login_failure_text);
                        }
                        // The denied alert is shown without a title, only the chosen message.
                        accessDeniedAlert(null, errorMessage);
                    }
                }
                catch(JSONException ex)
                {
                    ex.printStackTrace();
                    handleResult(SHOW_DENIED_RESULT, "");
                }
            }
            // The dialog is hidden on every outcome, after any alert has been queued.
            hideProgressDialog();
        }
    }

    /**
     * Start Application new Activity
     */
    private void startActivity()
    {
        try
        {
            // Post-login navigation. A session token longer than one character removes
            // closePreviousActivityOnBackPressed from this intent; getSessionToken has to return
            // non-null here, or the exception lands in the catch below and the navigation steps in
            // the try are skipped.
            String USER_TOKEN = SessionProvider.getSessionToken(LoginViewActivityNew.this);
            if(USER_TOKEN.length() > 1)
            {
                Utils.removeBundleValue(getIntent(), "closePreviousActivityOnBackPressed");
            }
            // A screen locked behind login, recorded in the intent by index and instance, is
            // reopened in menu navigation; if its instance cannot be resolved, the stored activity
            // class name is used instead. The index goes through Integer.parseInt, so non-numeric
            // text throws into the catch.
            if(NavigationHelper.isMenuNavigation() && Utils.hasBundleValue(getIntent(), "login_locked_index") && Utils.hasBundleValue(getIntent(), "login_locked_instance"))
            {
                final int parentIndex = (Integer.parseInt(Utils.getBundleValue(getIntent(), "login_locked_index").toString()));
                final String instanceName = (String) Utils.getBundleValue(getIntent(), "login_locked_instance");
                final String parentClassName = (String) Utils.getBundleValue(getIntent(), "login_locked_activity");
                Intent mIntent = NavigationFactory.getInstance().getIntentByInstance(getActivity(),instanceName);
                if(mIntent == null)
                {
                    mIntent = NavigationFactory.getInstance().getIntentByName(getActivity(),parentClassName);
                }
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(LoginViewActivityNew.this,mIntent);
            }

            // Only the first of the More screen, the tab bar and the dashboard that exists is told
            // to resolve its pending intent.
            if (MIAMoreActivity.getMIAMoreActivity() != null)
            {
                MIAMoreActivity.getMIAMoreActivity().resolveMoreIntentTo();
            }
            else if (AppTabBarActivity.getAppTabBarActivity() != null)
            {
                AppTabBarActivity.getAppTabBarActivity().resolveTabIntentTo();
            }
            else if (DashBoardActivity.getDashBoardActivity() != null)
            {
                DashBoardActivity.getDashBoardActivity().setDashIntentTo();
            }
            // The finish preference is reset to an empty string before navigating.
            AppPreference.getInstance(LoginViewActivityNew.this).putString("finish", "");
            final ObjectStore objectStorer = new ObjectStore(getContext());
            // If onResume saved a post-login destination, it is rebuilt from the stored class name
            // and bundle, isChild is removed from both intents, and it is started; otherwise this
            // screen finishes. Both stored keys are removed afterwards, so a destination is used
            // once.
            if(objectStorer.contains("storedNavigationClassForPostLogin"))
            {
                String nav_Class = objectStorer.get("storedNavigationClassForPostLogin",String.class);
                HashMap<String,Object> bundle_values = (HashMap<String,Object>)(objectStorer.getMap("storedNavigationBundleForPostLogin", String.class, Object.class));
                Class<?> mIntent = Class.forName(nav_Class);
                Intent storedIntent = new Intent(this,mIntent);
                Utils.copyBundleValues(bundle_values,storedIntent);
                Utils.removeBundleValue(getIntent(), "isChild");
                Utils.removeBundleValue(storedIntent, "isChild");
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this,storedIntent);
            }
            else
            {
                finish();
            }
            objectStorer.remove("storedNavigationClassForPostLogin");
            objectStorer.remove("storedNavigationBundleForPostLogin");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // The loyalty daily-access call sits outside the try, so it runs even when navigation
        // threw.
        LoyaltyManager.loyaltyCall(LoginViewActivityNew.this,null, LoyaltyManager.CallType.DAILY_ACCESS);
    }

    /**
     * Resource-id overload: it resolves both strings through mContext and shows nothing when
     * mContext is null.
     */
    private void accessDeniedAlert(int title, int msg)
    {
        if (mContext != null)
        {
            accessDeniedAlert(mContext.getString(title), mContext.getString(msg));
        }
    }

    /**
     * Shows a single-button alert that just dismisses itself; nothing appears when mContext is
     * null, and any exception from building or showing it is printed.
     */
    private void accessDeniedAlert(String title, String msg)
    {
        if (mContext != null)
        {
            try
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle(title);
                alert.setMessage(msg);
                alert.setIcon(R.drawable.icon_alert);
                alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks the backend whether the Facebook user already has an account; its reply code decides,
     * in handleExistedUserResult, between registration, Facebook login and an alert.
     */
    private class UserExistTask extends AsyncTask<String, String, String>
    {
        /**
         * Parameters for the user-exists check, built from the Facebook profile; null values are
         * posted as empty strings and the rest are trimmed.
         */
        private HashMap<String, String> mData = null;

        public UserExistTask(HashMap<String, String> data)
        {
            mData = data;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text),getResources().getString(R.string.login_progress_text));
        }

        @Override
        protected String doInBackground(String... uri)
        {
            // Same request pattern as the login tasks: form-encoded POST, body returned as text,
            // empty string on failure, connection manager shut down in finally.
            final HttpClient httpClient = new DefaultHttpClient();
            final HttpPost httpPost = new HttpPost(uri[0]);

            String responseString = "";
            if(mData == null)
            {
                unKnownError(672);
            }

            try
            {
                final List<NameValuePair> postParms = new ArrayList<NameValuePair>();
                Set<Map.Entry<String, String>> set = mData.entrySet();
                Iterator<Map.Entry<String, String>> i = set.iterator();
                while (i.hasNext())
                {
                    Map.Entry<String, String> me = i.next();
                    postParms.add(new BasicNameValuePair(me.getKey(), me.getValue() != null ? me.getValue().trim() : ""));
                }
                httpPost.setEntity(new UrlEncodedFormEntity(postParms));
                String postUrl = composeUrl(uri[0],postParms);
                Logger.onChannel(Channel.DEBUG, "# USER-EXISTS-POST-URI : " + postUrl);
                try
                {
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    Logger.onChannel(Channel.DEBUG, "# UserExistTask call response : " + responseString);
                }
                catch(UnknownHostException ex)
                {
                    ex.printStackTrace();
                }
            }
            catch (UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The dialog is hidden first. A valid reply holds only code and message keys; any
            // other key, a JSON error or an empty body shows the generic error. Example:
            // {"code":"406","message":"m"} leads to registration, while {"code":"406","id":"1"} is
            // rejected.
            hideProgressDialog();
            if (Utils.isNotEmpty(result))
            {
                try
                {
                    final JSONObject object = new JSONObject(result);
                    // The response is expected to hold only "code" and "message"
                    boolean hasOtherKeys = false;
                    Iterator<String> keys = object.keys();
                    while(keys.hasNext())
                    {
                        String key = keys.next();
                        if(!key.equals("code") && !key.equals("message"))
                        {
                            hasOtherKeys = true;
                        }
                        if(hasOtherKeys)
                        {
                            break;
                        }
                    }
                    if(hasOtherKeys == false)
                    {
                        // optString returns an empty string for an absent key, so a reply holding
                        // only a message reaches the unknown-code branch of
                        // handleExistedUserResult.
                        handleExistedUserResult(object.optString("code"), object.optString("message"), "");
                    }
                    else
                    {
                        unKnownError(717);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    unKnownError(721);
                }
            }
            else
            {
                unKnownError(724);
            }
        }
    }

    /**
     * Same single-button alert as accessDeniedAlert; it is used for the 404 reply of the
     * user-exists check.
     */
    private void userExistedAlert(String title, String msg)
    {
        if (mContext != null)
        {
            try
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle(title);
                alert.setMessage(msg);
                alert.setIcon(R.drawable.icon_alert);
                alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Validation alerts use the framework AlertDialog builder with this activity as context, while
     * the other alerts use the support builder with mContext.
     */
    private void showAlertWithText(final String message)
    {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(LoginViewActivityNew.this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Resource-id overload that resolves both strings with getString before delegating.
     */
    private void userExistedAlert(int title, int msg)
    {
        userExistedAlert(getString(title), getString(msg));
    }

    /**
     * The only result code handleResult acts on; every call in this class passes it.
     */
    private final static int SHOW_DENIED_RESULT     =   8;

    /**
     * Shows the generic unknown-error alert with a fixed title and message; nothing appears when
     * mContext is null, and exceptions while showing it are printed.
     */
    private void unKnownError(int concrete_error_code)
    {
        if (mContext != null)
        {
            try
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle(getResources().getString(R.string.unknown_error_title));
                alert.setMessage(getResources().getString(R.string.unknown_error_message));
                alert.setIcon(R.drawable.icon_alert);
                alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Hides the progress dialog, then for SHOW_DENIED_RESULT shows a snackbar when the reason is
     * "tvtoast" (any case) and the login-failure alert otherwise. Every caller here passes an
     * empty reason, so the alert is what appears.
     */
    private void handleResult(int resultCode, String resultReason)
    {
        hideProgressDialog();
        if (resultCode == SHOW_DENIED_RESULT)
        {
            if(resultReason.equalsIgnoreCase("tvtoast"))
            {
                UXUtils.showSimpleSnackBar(this,mContext.getResources().getString(R.string.login_failure_toast));
            }
            else
            {
                accessDeniedAlert(R.string.login_failure_title, R.string.login_failure_text);
            }
        }
    }

    /**
     * Acts on the user-exists reply code: "406" opens FacebookRegistrationActivity for a result
     * with the collected profile bundle, "407" starts a Facebook login request, "404" shows the
     * existing-user alert, and any other code shows the generic error. Each path except 407 ends
     * with the dialog hidden.
     */
    private void handleExistedUserResult(final String token, final String message, final String user_id)
    {
        if (token.equals("406"))
        {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : USER_NOT_EXISTS_TOKEN");

            // The registration intent also receives all of this screen's extras, so flags such as
            // backDisabled travel with it; backDisabled is then set to YES explicitly when
            // present.
            Intent i = new Intent(mContext, FacebookRegistrationActivity.class);

            Utils.copyBundleValue("activity_name", "FacebookRegistrationActivity", i);
            Utils.copyBundleValue("isChild", "true", i);

            i.putExtra(UserData.KEY_PROFILE,bundle);
            if(getIntent() != null)
            {
                i.putExtras(getIntent());
            }
            if (Utils.hasBundleValue(getIntent(), "backDisabled"))
            {
                Utils.copyBundleValue("backDisabled", "YES", i);
            }
            // The flag is set first so that onActivityResult accepts the result, whether it
            // arrives directly or is replayed from onResume.
            waitingForResult = true;
            NavigationFactory.getInstance().startActivityForResultAfterPermissionRequests(LoginViewActivityNew.this,i,FACEBOOK_REGISTRATION_ACTIVITY_CODE);
        }
        else if (token.equals("407"))
        {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : IS_FB_USER");
            if(haveNetConnection() == true)
            {
                // Map FB Credentials
                String url = "https://api.appbackend.example/auth/dofblogin.php?";
                // Parameters are the hashed profile email, the Facebook token and user id, the app
                // id, the device token under two names, the language, and optional location and
                // session token. profile was set by the getProfile callback that started this
                // chain.
                final HashMap<String, String> fbParms = new HashMap<String, String>();
                fbParms.put("email", Md5Encoder.encode(profile.getEmail()));
                fbParms.put("fb_access_token", SimpleFacebook.getInstance().getToken());
                fbParms.put("fb_user_id", profile.getId());
                fbParms.put("appid", getResources().getString(R.string.user_id));
                fbParms.put("dtoken", Utils.getDeviceToken(mContext));
                fbParms.put("device_token", Utils.getDeviceToken(mContext));
                fbParms.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivityNew.this).getLanguage());
                if(gps != null)
                {
                    fbParms.put("last_access_lat", gps.getLatitude() + "");
                    fbParms.put("last_access_lng", gps.getLongitude() + "");
                }
                if(SessionProvider.haveLoginToken(this) == true)
                {
                    fbParms.put("token", SessionProvider.getSessionToken(this));
                }
                if(fbAuthTask != null)
                {
                    fbAuthTask.cancel(true);
                }
                // The dialog is hidden before the task starts, and onPreExecute, which runs
                // synchronously inside executeOnExecutor, shows it again; the return then skips
                // the final hide, which would otherwise close that dialog at once.
                hideProgressDialog();
                fbAuthTask = new FbLoginAuthTask(fbParms);
                fbAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
                return;
            }
            else
            {
                showAlertBoxForWIFI();
            }
        }
        else if (token.equals("404"))
        {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : USER_EXISTS_TOKEN");
            userExistedAlert(R.string.user_existed_title, R.string.user_existed_message);
        }
        else
        {
            Logger.onChannel(Channel.DEBUG, "# handleExistedUserResult : UNKNOWN");
            unKnownError(959);
        }
        hideProgressDialog();
    }

    /**
     * Facebook login callbacks. A successful login requests the profile with a fixed field list
     * and a 500x500 square picture, and the profile callback continues with the user-exists check.
     * Failure, exception and cancel hide the progress dialog, and the first two also show the
     * generic error.
     */
    private OnLoginListener mOnLoginListener = new OnLoginListener()
    {
        @Override
        public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions)
        {
            Logger.onChannel(Channel.DEBUG, "# login.onLogin");

            PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
            pictureAttributes.setHeight(500);
            pictureAttributes.setWidth(500);
            pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);

            Profile.Properties properties = new Profile.Properties.Builder().add("id").add("name").add("email").add("gender").add("languages").add("first_name").add("middle_name").add("last_name").add("locale").add("location").add("birthday").add("picture", pictureAttributes).build();

            SimpleFacebook.getInstance().getProfile(properties, new OnProfileListener()
            {
                @Override
                public void onComplete(Profile response)
                {
                    super.onComplete(response);
                    Logger.onChannel(Channel.DEBUG, "# getProfile.onComplete : " + response.toString());

                    // The profile is kept in the field because the 407 branch of
                    // handleExistedUserResult reads its email and id later.
                    profile = response;
                    Logger.onChannel(Channel.DEBUG, "# id              : " + profile.getId());
                    Logger.onChannel(Channel.DEBUG, "# name            : " + profile.getName());
                    Logger.onChannel(Channel.DEBUG, "# email           : "+ profile.getEmail());
                    Logger.onChannel(Channel.DEBUG, "# gender          : "+ profile.getGender());
                    Logger.onChannel(Channel.DEBUG, "# language        : "+ (profile.getLanguages() != null ? profile.getLanguages().toString() : "null"));
                    Logger.onChannel(Channel.DEBUG, "# first name      : " + profile.getFirstName());
                    Logger.onChannel(Channel.DEBUG, "# middle name     : " + profile.getMiddleName());
                    Logger.onChannel(Channel.DEBUG, "# last name       : " + profile.getLastName());
                    Logger.onChannel(Channel.DEBUG, "# picture         : " + profile.getPicture());
                    Logger.onChannel(Channel.DEBUG, "# locale          : " + profile.getLocale());
                    Logger.onChannel(Channel.DEBUG, "# location        : "+ (profile.getLocation() != null ? profile.getLocation().toString() : "null"));
                    Logger.onChannel(Channel.DEBUG, "# birthday        : " + profile.getBirthday());
                    // Only whether a token exists is logged, never its value.
                    Logger.onChannel(Channel.DEBUG, "# facebook token  : " + (SimpleFacebook.getInstance().getToken() != null ? "***" : "null"));

                    final boolean userProfileIsValid = (profile != null);
                    if(userProfileIsValid)
                    {
                        // Registration bundle for the 406 case: the city becomes the literal text
                        // "null" when no location is known, and mobile starts empty for the
                        // registration screen to fill.
                        bundle.putString("fb_access_token", SimpleFacebook.getInstance().getToken());
                        bundle.putString("usr", profile.getEmail());
                        bundle.putString("fb_user_id", profile.getId());
                        bundle.putString(UserData.KEY_USER_FIRST_NAME, profile.getFirstName());
                        bundle.putString(UserData.KEY_USER_SURNAME, profile.getLastName());
                        bundle.putString(UserData.KEY_BDATE, profile.getBirthday());
                        bundle.putString(UserData.KEY_SEX, profile.getGender());
                        bundle.putString(UserData.KEY_CITY, (profile.getLocation() != null ? profile.getLocation().getName() : "null"));
                        bundle.putString(UserData.KEY_CCODE, profile.getLocale());
                        bundle.putString(UserData.KEY_MOBILE, "");

                        // The profile is saved as user data and preferences immediately, before
                        // the backend says whether the account exists.
                        final HashMap<String, String> map = new HashMap<String, String>();
                        map.put(UserData.KEY_UNIQUEID, profile.getId());
                        map.put(UserData.KEY_USER_NICK_NAME, profile.getMiddleName());
                        map.put(UserData.KEY_USER_FIRST_NAME, profile.getFirstName());
                        map.put(UserData.KEY_USER_COMPLETE_NAME, composeFullName(profile.getFirstName(), profile.getMiddleName(), profile.getLastName()));
                        map.put(UserData.KEY_USER_SURNAME, profile.getLastName());
                        map.put(UserData.KEY_EMAIL, profile.getEmail());
                        map.put(UserData.KEY_GENDER, profile.getGender());
                        map.put(UserData.KEY_USERNAME, profile.getEmail());
                        map.put(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        UserData.getInstance(mContext).saveUserData(map);
                        AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        AppPreference.getInstance(mContext).putString("full_name", composeFullName(profile.getFirstName(), profile.getMiddleName(), profile.getLastName()));
                        AppPreference.getInstance(mContext).putString(UserData.KEY_USER_COMPLETE_NAME, composeFullName(profile.getFirstName(), profile.getMiddleName(), profile.getLastName()));

                        // The backend check is keyed on the hashed email, so a profile without an
                        // email shows the generic error instead of sending the request.
                        final boolean profileEmailIsValid = (profile.getEmail() != null && profile.getEmail().length() > 0);
                        if(profileEmailIsValid)
                        {
                            // Map FB Credentials
                            String url = "https://api.appbackend.example/auth/userexists.php?";
                            final HashMap<String, String> checkUserParams = new HashMap<String, String>();
                            checkUserParams.put("email", Md5Encoder.encode(profile.getEmail()));
                            checkUserParams.put("appid", getResources().getString(R.string.user_id));
                            if(gps != null)
                            {
                                checkUserParams.put("last_access_lat", gps.getLatitude() + "");
                                checkUserParams.put("last_access_lng", gps.getLongitude() + "");
                            }
                            checkUserParams.put("dtoken", Utils.getDeviceToken(mContext));
                            checkUserParams.put("ccode", LocaleUtils.getInstance().getLocale(LoginViewActivityNew.this).getLanguage());
                            checkUserParams.put("fb_user_id", profile.getId());
                            if(SessionProvider.haveLoginToken(LoginViewActivityNew.this) == true)
                            {
                                checkUserParams.put("token", SessionProvider.getSessionToken(LoginViewActivityNew.this));
                            }
                            // The check replaces any earlier one still running; a
                            // RejectedExecutionException from a saturated pool is printed and the
                            // check does not run.
                            if(haveNetConnection() == true)
                            {
                                if(userExistTask != null)
                                {
                                    userExistTask.cancel(true);
                                }
                                userExistTask = new UserExistTask(checkUserParams);
                                try
                                {
                                    userExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
                                }
                                catch(RejectedExecutionException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                            else
                            {
                                showAlertBoxForWIFI();
                            }
                        }
                        else
                        {
                            unKnownError(343);
                        }
                    }
                    else
                    {
                        unKnownError(343);
                    }
                }

            @Override
            public void onException(Throwable throwable)
            {
                super.onException(throwable);
                Logger.onChannel(Channel.DEBUG, "# getProfile.onException");
                // The stored profile is cleared so the 407 branch cannot use a profile from an
                // earlier attempt.
                profile = null;
                hideProgressDialog();
                unKnownError(343);
            }

            @Override
            public void onFail(String reason)
            {
                super.onFail(reason);
                Logger.onChannel(Channel.DEBUG, "# getProfile.onFail : " + reason);
                profile = null;
                hideProgressDialog();
                unKnownError(343);
            }

            @Override
            public void onThinking()
            {
                super.onThinking();
                Logger.onChannel(Channel.DEBUG, "# getProfile.onThinking");
            }
        });
    }

    // Login-level failure: the reason is logged, the progress dialog hidden and the generic error
    // shown.
    @Override
    public void onFail(String reason)
    {
        Log(reason);
        hideProgressDialog();
        unKnownError(246);
        Logger.onChannel(Channel.DEBUG, "# login.onFail : " + reason);
    }

    // A null throwable is allowed; it only skips the stack trace and message logging before the
    // dialog is hidden and the generic error shown.
    @Override
    public void onException(Throwable throwable)
    {
        Logger.onChannel(Channel.DEBUG, "# login.onException");
        if(throwable != null) throwable.printStackTrace();
        if(throwable != null && throwable.getMessage() != null) Log(throwable.getMessage());
        hideProgressDialog();
        unKnownError(252);
    }

    // A cancelled login only hides the dialog and shows no alert.
    @Override
    public void onCancel()
    {
        Logger.onChannel(Channel.DEBUG, "# login.onCancel");
        hideProgressDialog();
    }
    };

    /**
     * Joins the non-empty parts with single spaces and skips null or empty ones. Example: ("x",
     * null, "z") gives "x z", ("", "y", "") gives "y", and three empty parts give an empty string.
     */
    private String composeFullName(String first, String second, String third)
    {
        String composedName = "";
        if(first != null && first.length() > 0)
        {
            composedName = composedName + first;
        }
        if(second != null && second.length() > 0)
        {
            if(composedName.length() > 0)
            {
                composedName = composedName + " ";
            }
            composedName = composedName + second;
        }
        if(third != null && third.length() > 0)
        {
            if(composedName.length() > 0)
            {
                composedName = composedName + " ";
            }
            composedName = composedName + third;
        }
        return composedName;
    }

    /**
     * Hides the value of credential and token parameters in log output.
     */
    private static String maskSecret(String key, String value)
    {
        // Matching is exact and case-sensitive on pwd, token and fb_access_token; any other key,
        // null included, returns the value unchanged, so hashed usr and email values are still
        // logged.
        if(key != null && (key.equals("pwd") || key.equals("token") || key.equals("fb_access_token")))
        {
            return "***";
        }
        return value;
    }

    /**
     * Builds a query-style string for logging: a null base gives "", no parameters give the base,
     * otherwise a trailing "?" is ensured and pairs are appended with "&" between them and secrets
     * masked. Example: base "b" with usr=u and pwd=p gives "b?usr=u&pwd=***". Each pair is also
     * logged on its own.
     */
    private String composeUrl(String baseurl,List<NameValuePair> postParms)
    {
        if(baseurl == null)
        {
            return "";
        }
        if(postParms == null || postParms.size() == 0)
        {
            return baseurl;
        }
        if (baseurl.endsWith("?") == false)
        {
            baseurl = baseurl + "?";
        }
        Iterator<NameValuePair> iteratorParms = postParms.iterator();
        while (iteratorParms.hasNext())
        {
            NameValuePair pair = iteratorParms.next();
            Logger.onChannel(Channel.DEBUG, "# " + pair.getName() +  ", "  + maskSecret(pair.getName(), pair.getValue()));
            baseurl = baseurl + (baseurl.endsWith("?") ? "" : "&") + pair.getName() + "=" + maskSecret(pair.getName(), pair.getValue());
        }
        return baseurl;
    }

    private void hideSoftKeyboard()
    {
        // Hide Input Keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the root view's window token, so view must already be set by onCreate.
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * A null bitmap is turned into an exception, so a missing image and a failed load both reach
     * the same branch, which clears logoContainer.
     */
    private void setNavbarLogo(final String logoKey)
    {
        try
        {
            final Bitmap logoBitmap = NavBarUtils.getBitmapFromKey(logoKey, getContext());
            if (logoBitmap == null)
            {
                throw new Exception();
            }

            logoContainer.setImageBitmap(logoBitmap);
        }
        catch (Exception ex)
        {
            logoContainer.setImageBitmap(null);
        }
    }

    /**
     * Finds the decoding map in the login controller's stored arguments: controller_args is parsed
     * as JSON, and the first entry in its components array named mia.error_decoder (any case)
     * supplies args.decoding_map. Any absent piece, failed lookup or parse error returns null.
     */
    private JSONObject getErrorMaps()
    {
        try
        {
            final String loginInstanceId = IPConstants.getKeySafely("tcpos_instance_login");

            final ConcurrentHashMap<String, String> controller = SQLiteHelper.getInstance(getContext()).getControllerByInstanceId(loginInstanceId);

            final JSONObject controllerArgs = new JSONObject(controller.get("controller_args"));
            final JSONArray components = controllerArgs.optJSONArray("components");

            if(components != null)
            {
                for (int i=0; i<components.length(); i++)
                {
                    JSONObject component = components.optJSONObject(i);
                    if(component != null && component.optString("name") != null && component.optString("name").equalsIgnoreCase("mia.error_decoder"))
                    {
                        return component.optJSONObject("args").optJSONObject("decoding_map");
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Row holding one label and one field, with tinyMargin padding on the left and right and none
     * vertically.
     */
    private LinearLayout buildHorizontalContainer()
    {
        final LinearLayout layout = new LinearLayout(LoginViewActivityNew.this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding((int) (getResources().getDimension(R.dimen.default_margin_tiny)), 0, (int) (getResources().getDimension(R.dimen.default_margin_tiny)), 0);
        return layout;
    }

    /**
     * Single-line label, centred vertically at the left; its vertical padding of default_margin
     * plus default_margin_tiny matches the edit text's, so both sit on the same line. Callers
     * change its color and size afterwards.
     */
    private TextView buildGenericLeftTextView(String text)
    {
        final TextView tv = new TextView(LoginViewActivityNew.this);
        final LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewLayout.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        tv.setLayoutParams(textViewLayout);
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setMaxLines(1);
        tv.setSingleLine(true);
        tv.setText(text);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(FontManager.getInstance(LoginViewActivityNew.this).getFont(tcpos_ui_style.optString("labels_text_font")));
        tv.setPadding(0, (int) (getResources().getDimension(R.dimen.default_margin)) + (int) (getResources().getDimension(R.dimen.default_margin_tiny)), (int) (getResources().getDimension(R.dimen.default_margin_tiny)), (int) (getResources().getDimension(R.dimen.default_margin)) + (int) (getResources().getDimension(R.dimen.default_margin_tiny)));
        return tv;
    }

    /**
     * Borderless single-line field aligned right, with colors and font taken from tcpos_ui_style;
     * as the second child with MATCH_PARENT width, it fills the rest of the row after the label.
     * imeOptions and inputType are applied unchanged.
     */
    private EditText buildFormEditText(String hint, int imeOptions, int inputType)
    {
        final EditText et = new EditText(LoginViewActivityNew.this);
        final LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        et.setLayoutParams(textViewParams);
        et.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        et.setBackgroundColor(Color.TRANSPARENT);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        et.setMaxLines(1);
        et.setSingleLine(true);
        et.setImeOptions(imeOptions);
        et.setInputType(inputType);
        et.setHint(hint);
        et.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color")));
        et.setHintTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color")));
        et.setPadding((int) (getResources().getDimension(R.dimen.default_margin_tiny)), (int) (getResources().getDimension(R.dimen.default_margin)) + (int) (getResources().getDimension(R.dimen.default_margin_tiny)), 0, (int) (getResources().getDimension(R.dimen.default_margin)) + (int) (getResources().getDimension(R.dimen.default_margin_tiny)));
        et.setTypeface(FontManager.getInstance(LoginViewActivityNew.this).getFont(tcpos_ui_style.optString("edit_texts_font")));
        return et;
    }
}
