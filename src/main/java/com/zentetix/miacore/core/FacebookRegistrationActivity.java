/*
 * Lets a user who signed in through Facebook finish creating an account. It shows their name and
 * profile picture, takes a username and a password typed twice, posts a registration form, and on
 * a "200" reply posts a second login form with the same credentials. Profile data comes from two
 * places: the launching intent's bundle fills the name and form fields, while getProfile asks the
 * Facebook SDK for the live profile and updateUI redraws once it arrives. A downloaded picture is
 * kept with its owner's id and its URL is saved in preferences, so a later visit can load it from
 * the memory cache. Both network steps run as AsyncTasks held in fields, so a resubmit or
 * onDestroy can cancel the one in flight, and the outcome is reported both as the activity result
 * and under one ObjectStore key.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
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

import org.apache.http.HttpEntity;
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
 * The activity is its own click listener for the submit button; the cancel button gets a separate
 * anonymous listener that reports a cancelled result.
 */
@SuppressLint("InflateParams")
public final class FacebookRegistrationActivity extends ZenteTixActivity implements View.OnClickListener {

    /**
     * Root of the inline layout; lookups made through mView search only this subtree.
     */
    private View mView;
    private ClearableEditText user;
    private RoundedImageView ivUserPic;
    /**
     * Last downloaded picture, paired with userProfilePicID; updateUI reuses this drawable instead
     * of downloading again when the current profile's id matches.
     */
    private BitmapDrawable userProfilePic;
    private TextView tvGreetings;
    private TextView tvName;
    /**
     * Facebook id of the profile that userProfilePic belongs to; null until the first download
     * completes.
     */
    private String userProfilePicID;
    /**
     * Starts empty, but onCreate replaces it with the intent's profile bundle, which is null when
     * that extra is missing. It later carries the typed username into the registration form.
     */
    private Bundle bundle = new Bundle();
    private CustomButton submitBtn;
    private CustomButton cancelBtn;

    private ClearableEditText pwd;
    private ClearableEditText confirmPwd;

    /**
     * Only the latest login task is tracked: a new one cancels this one first, and onDestroy
     * cancels it.
     */
    private FbLoginAuthTask fbAuthTask;
    /**
     * Only the latest registration task is tracked, under the same cancel-before-replace rule as
     * fbAuthTask.
     */
    private FacebookRegTask fbRegTask;

    /**
     * Live profile from the SDK callback; while it is null, updateUI falls back to the cached name
     * and picture.
     */
    private Profile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.onChannel(Channel.DEBUG, "# onCreate: FACEBOOK-REGISTRATION-ACTIVITY");
        setContentView(R.layout.fb_reg_layout_inline, R.id.inline_fbreg_layout);
        mView = findViewById(R.id.inline_fbreg_layout);
        // The bundle is read here, before onResume builds the views that read "name" and "usr"
        // from it.
        bundle = getIntent().getBundleExtra(UserData.KEY_PROFILE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are bound again on every resume, before the profile request, so updateUI in the
        // SDK callback finds them set.
        onCreateContentView();
        // The profile is requested only while a Facebook session is open; otherwise the screen
        // keeps the cached name and picture.
        if (SimpleFacebook.getInstance().isLogin()) {
            this.getProfile();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Get profile
     */
    private void getProfile() {
        // Asks for a 500 by 500 square picture along with the listed profile fields.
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

        /**
         * Sromku API, enables us to get SimpleFacebook instance.
         * */
        SimpleFacebook.getInstance().getProfile(properties, new OnProfileListener() {
            @Override
            public void onComplete(Profile profile) {
                // Hides the spinner shown in onThinking, keeps the profile in the field and
                // redraws with it.
                super.onComplete(profile);
                hideProgressDialog();
                Logger.onChannel(Channel.DEBUG, "# onComplete : " + profile.toString());
                FacebookRegistrationActivity.this.profile = profile;
                updateUI();
            }

            @Override
            public void onException(Throwable throwable) {
                // A failed request only hides the spinner; the screen keeps whatever updateUI last
                // drew.
                super.onException(throwable);
                hideProgressDialog();
            }

            @Override
            public void onFail(String reason) {
                // Same as onException: the spinner goes away and nothing is redrawn.
                super.onFail(reason);
                hideProgressDialog();
            }

            @Override
            public void onThinking() {
                super.onThinking();
                showProgressDialog();
            }
        });
    }


    @Override
    public void onCreateContentView() {
        // Only NumberFormatException is caught here; any other exception while binding views
        // leaves this method before forceBackButton runs.
        try {
            MemCacheableImageView bgImage = (MemCacheableImageView) mView.findViewById(R.id.login_bg);
            // A custom background is loaded only when the app settings contain this key; otherwise
            // the layout's own image stays.
            if (IPConstants.app_settings.containsKey("app_custom_login_bg")) {
                bgImage.loadImage(IPConstants.getKeySafely("app_custom_login_bg"), true, null);
                bgImage.setScaleType(SCALE_CENTER_CROP);
            }
            tvGreetings = (TextView) findViewById(R.id.welcome);
            tvGreetings.setTextColor(Color.BLACK);
            tvName = (TextView) findViewById(R.id.username);
            tvName.setTextColor(Color.BLACK);
            // Shows the bundle's name first; updateUI at the end may replace it with the SDK name
            // or the cached full name.
            tvName.setText(bundle.getString("name"));
            ivUserPic = (RoundedImageView) findViewById(R.id.userPic);

            ivUserPic.setBorderColor(Color.GRAY);

            // does this activity have the MEM-Cache loaded yet?
            String tag = mAppPreference.getString("image_url");
            if (Utils.isNotEmpty(tag)) {
                ivUserPic.setTag(tag);
                setCachedBitmap();
            }

            submitBtn = (CustomButton) mView.findViewById(R.id.btnSubmit);
            submitBtn.setBackgroundStateColors("reserve", true, true);
            submitBtn.setTextColor(Color.WHITE);
            submitBtn.setOnClickListener(this);
            user = (ClearableEditText) mView.findViewById(R.id.etAccount);
            pwd = (ClearableEditText) mView.findViewById(R.id.etPwd);
            confirmPwd = (ClearableEditText) mView.findViewById(R.id.etConfirmPwd);

            String usr = bundle.getString("usr");
            // A username counts as present only when it is non-null, non-empty and not the text
            // "null" in any letter case, so "NULL" falls to the hint branch.
            if (usr != null && usr.length() > 0 && usr.compareToIgnoreCase("null") != 0) {
                user.setText(usr);
                // A known username is filled in and switched to display text through
                // makeItTextView.
                user.makeItTextView();
            } else {
                user.setHint(getResources().getString(R.string.username_hint));
            }
            cancelBtn = (CustomButton) mView.findViewById(R.id.btnCancel);

            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setBackgroundStateColors("cancelRegistration", true, true);

            // The cancel text colour comes from the app settings through ColorParser.
            cancelBtn.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_btn_text_color_cancelRegistration")));

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling records RESULT_CANCELED both as the activity result and in
                    // ObjectStore before going back, the same pair the login task writes on "403".
                    FacebookRegistrationActivity.this.setResult(Activity.RESULT_CANCELED, new Intent());
                    Logger.onChannel(Channel.DEBUG, "# RESULT: " + "RESULT_CANCELED");
                    new ObjectStore(FacebookRegistrationActivity.this).store("FacebookRegistrationActivityResultCode", Activity.RESULT_CANCELED);
                    onBackPressed();
                }
            });

            // Runs after every view above is bound, because updateUI writes to tvName and
            // ivUserPic.
            updateUI();

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        forceBackButton();
    }

    /**
     * Looks the image view's tag up in the memory cache and shows the bitmap on a hit. Returns
     * false when there is no tag or no cached bitmap, and callers then draw a placeholder. The tag
     * may be a String from preferences or a Uri from a download; toString gives the same key
     * either way.
     */
    private boolean setCachedBitmap() {
        Bitmap bMap = null;
        Object tagObj = ivUserPic.getTag();
        if (tagObj != null) {
            String tag = tagObj.toString();
            bMap = getBitmapFromMemCache(tag);
            if (bMap != null) {
                ivUserPic.setImageBitmap(bMap);
                return true;
            }
        }
        return false;
    }

    public void addBitmapToMemoryCache(String imageUri, Bitmap bMap) {
        // The URL goes into preferences together with the bitmap, so the next onCreateContentView
        // can restore the tag and find this entry.
        mAppPreference.putString("image_url", imageUri);
        CacheManager.addBitmapToMemoryCache(imageUri, bMap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return CacheManager.getBitmapFromMemCache(key);
    }


    /**
     * Update user interface according to the Facebook login state.
     */
    private void updateUI() {

        // Login state decides the styling: blue border and black name when logged in, grey with a
        // "log in" label otherwise.
        boolean enableButtons = SimpleFacebook.getInstance().isLogin();

        if (enableButtons) {

            int primaryColor = getApplication().getResources().getColor(R.color.com_facebook_blue);
            tvName.setTextColor(Color.BLACK);
            ivUserPic.setBorderColor(primaryColor);
            if (profile != null) {
                // The middle name sits between first and last; empty parts are skipped by
                // composeFullName.
                String fullName = composeFullName(profile.getFirstName(), profile.getMiddleName(), profile.getLastName());
                tvName.setText(fullName);
                // With the fb_login preference set, the name is shown with capitalised first
                // letters, but the stored full_name keeps the form composeFullName returned.
                if (mAppPreference.getBoolean("fb_login")) {
                    tvName.setText(Utils.capitalizeFirstLetters(fullName));
                }
                mAppPreference.putString("full_name", fullName);

                // getImageRequest returns null if building the request threw, and the picture is
                // then left as it is.
                ImageRequest imageRequest = getImageRequest();
                if (imageRequest != null) {
                    Uri imageUri = imageRequest.getImageUri();
                    // Do we have a user picture, that isn't this URL? If so, we need to clear it out first.
                    if (!imageUri.equals(ivUserPic.getTag())) {
                        // When the current profile owns the held drawable it is shown and cached
                        // again with no download; otherwise the request's callback fills the view
                        // later through processImageResponse.
                        if (profile.getId().equals(userProfilePicID)) {
                            ivUserPic.setImageDrawable(userProfilePic);
                            ivUserPic.setTag(imageUri);
                            addBitmapToMemoryCache(imageUri.toString(), userProfilePic.getBitmap());
                        } else {
                            ImageDownloader.downloadAsync(imageRequest);
                        }
                    }
                }
            } else {
                // No live profile yet: show the name saved by an earlier visit, or the default
                // dialog title when none was saved.
                String fullName = mAppPreference.getString("full_name");
                if (Utils.isNotEmpty(fullName)) {
                    tvName.setText(fullName);
                } else {
                    tvName.setText(getString(R.string.com_facebook_dialog_title));
                }

                if (mAppPreference.getBoolean("fb_login") && Utils.isNotEmpty(fullName)) {
                    tvName.setText(Utils.capitalizeFirstLetters(fullName));
                }

                // On a cache miss a blank square sized to the profile picture dimensions stands
                // in.
                if (!setCachedBitmap()) {
                    Drawable drawable = getApplication().getResources().getDrawable(R.drawable.com_facebook_profile_picture_blank_square);
                    drawable.setBounds(
                            0,
                            0,
                            getApplication().getResources().getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
                            getApplication().getResources().getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_height));
                    ivUserPic.setImageDrawable(drawable);
                }
            }
        } else {
            // Logged out: any cached picture is still shown, but the name is replaced by the login
            // label.
            setCachedBitmap();
            tvName.setTextColor(Color.GRAY);
            ivUserPic.setBorderColor(Color.GRAY);
            tvName.setText(getString(R.string.facebook_login));
        }
    }

    @Override
    public void onClick(View v) {

        // Checks run in order and only the first failure is shown: password empty, confirmation
        // empty, passwords differ, username empty. For example, an empty password and an empty
        // username report only the password.
        try {

            String password = pwd.getText().toString();
            String confirm_password = confirmPwd.getText().toString();

            if (pwd.checkEmpty()) {
                pwd.setError(R.string.lg_input_pwd_empty);
            } else if (confirmPwd.checkEmpty()) {
                confirmPwd.setError(R.string.confirm_password_field_empty);
            } else if (!password.equals(confirm_password)) {
                confirmPwd.setError(R.string.lg_input_pwd_not_match);
            } else if (user.getText().length() == 0) {
                user.setError(R.string.lg_input_mail_is_empty);
            } else {
                if (haveNetConnection() == true) // If Connection Success
                {
                    // The typed username is written back into the bundle, so the form and later
                    // steps read the edited value.
                    bundle.putString("usr", user.getText().toString());
                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("usr", bundle.getString("usr"));
                    // Only the MD5 of the password is sent; the login step hashes the field again
                    // the same way.
                    dataMap.put("pwd", Md5Encoder.encode(password));
                    String appId = getResources().getString(R.string.user_id);
                    dataMap.put("appid", appId);
                    dataMap.put("dtoken", Utils.getDeviceToken(mContext));
                    dataMap.put("device_token", Utils.getDeviceToken(mContext));
                    // Coordinates are added only when a location source exists; otherwise the keys
                    // are left out of the form.
                    if (gps != null) {
                        dataMap.put("last_access_lat", "" + gps.getLatitude());
                        dataMap.put("last_access_lng", "" + gps.getLongitude());
                    }
                    // Values missing from the bundle are null here, and the task drops null or
                    // blank values instead of sending empty fields.
                    dataMap.put("fb_access_token", bundle.getString("fb_access_token"));
                    dataMap.put("fb_user_id", bundle.getString("fb_user_id"));
                    dataMap.put(UserData.KEY_CCODE, bundle.getString(UserData.KEY_CCODE));
                    dataMap.put(UserData.KEY_BDATE, bundle.getString(UserData.KEY_BDATE));
                    dataMap.put(UserData.KEY_SEX, bundle.getString(UserData.KEY_SEX));
                    dataMap.put(UserData.KEY_USER_FIRST_NAME, bundle.getString(UserData.KEY_USER_FIRST_NAME));
                    dataMap.put(UserData.KEY_USER_SURNAME, bundle.getString(UserData.KEY_USER_SURNAME));
                    dataMap.put(UserData.KEY_CITY, bundle.getString(UserData.KEY_CITY));
                    // Marks this registration as coming from Facebook.
                    dataMap.put(UserData.REG_WITH_FB, "1");
                    // If parsing the image URL throws, the key is left out and registration still
                    // goes ahead.
                    try {
                        dataMap.put(UserData.KEY_IMAGE_URL, Uri.parse(bundle.getString(UserData.KEY_IMAGE_URL)).toString());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Token, user id and full name are saved before the request is sent, so they
                    // stay saved even when registration fails.
                    mAppPreference.putString("fb_access_token", bundle.getString("fb_access_token"));
                    mAppPreference.putString("fb_user_id", bundle.getString("fb_user_id"));
                    // The nickname fills the middle slot of the saved full name.
                    AppPreference.getInstance(mContext).putString("full_name", composeFullName(
                            bundle.getString(UserData.KEY_USER_FIRST_NAME),
                            bundle.getString(UserData.KEY_USER_NICK_NAME),
                            bundle.getString(UserData.KEY_USER_SURNAME)
                    ));

                    // A repeated tap cancels the earlier registration so only one reply reaches
                    // the result handling.
                    if (fbRegTask != null) {
                        fbRegTask.cancel(true);
                    }

                    fbRegTask = new FacebookRegTask(dataMap);
                    // Runs on the thread pool executor so it does not queue behind other tasks on
                    // the serial executor.
                    fbRegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{"https://api.service.example/auth/doregister.php?"});
                } else
                    showAlertBoxForWIFI();
            }

        }
        catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Posts the registration form off the main thread and hands the raw reply to onPostExecute.
     * The spinner shown in onPreExecute is hidden by whichever result path runs.
     */
    private class FacebookRegTask extends AsyncTask<String, String, String> {

        /**
         * Form fields built by onClick; the task only reads them.
         */
        private HashMap<String, String> mData = null;

        // constructor
        public FacebookRegTask(HashMap<String, String> params) {
            this.mData = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = null;
            HttpPost httppost = null;
            HttpResponse response = null;
            String responseString = "";

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(uri[0]);
            try {
                // Null keys and values become empty strings and values are trimmed; a pair with an
                // empty key or value is not sent. For example, a value of "  " is dropped.
                if (mData != null) {
                    List<NameValuePair> _params = new ArrayList<NameValuePair>();
                    for (Map.Entry entry : mData.entrySet()) {
                        String key = entry.getKey() == null ? "" : (String) entry.getKey();
                        String value = entry.getValue() == null ? "" : ((String) entry.getValue()).trim();
                        Logger.onChannel(Channel.DEBUG, "# FB-REGISTER-AUTH-POST-URI PARAM : " + (String) entry.getKey());

                        if (key.length() > 0 && value.length() > 0) {
                            _params.add(new BasicNameValuePair(key, value));
                        }
                    }

                    // The form is URL-encoded as the POST body.
                    httppost.setEntity(new UrlEncodedFormEntity(_params));

                    // Execute HTTP Post Request
                    try {
                        // An unknown host is caught here and leaves responseString empty.
                        response = httpclient.execute(httppost);
                        HttpEntity data = response.getEntity();
                        responseString = EntityUtils.toString(data);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                } else {
                    unKnownError();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down on every path, including thrown exceptions.
                httpclient.getConnectionManager().shutdown();
            }
            // Any failure above returns "", which onPostExecute treats as an unknown error.
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.onChannel(Channel.DEBUG, "# FACEBOOK REGISTRATION RESULT : " + result);
            // A null or blank reply goes straight to the unknown error dialog.
            if (result != null && !result.trim().equals("")) {
                try {
                    boolean hasError = false;
                    JSONObject json = new JSONObject(result);
                    Iterator<?> keyIter = json.keys();
                    // Any key besides "code" and "message" marks an unexpected response
                    while (keyIter.hasNext()) {
                        String key = (String) keyIter.next();
                        // For example, {"code":"200","message":"ok"} passes, while
                        // {"code":"200","id":"5"} is routed to the numeric handler with code 8.
                        if (!key.equals("code") && !key.equals("message")) {
                            hasError = true;
                        }
                        if (hasError)
                            break;
                    }

                    // optString returns "" for a missing key, and an empty code then falls through
                    // to unKnownError in handleFbRegResult.
                    String prevCode = json.optString("code");
                    String prevMessage = json.optString("message");
                    hideProgressDialog();
                    if (hasError == false) {
                        FacebookRegistrationActivity.this.handleFbRegResult(prevCode, prevMessage, "");
                    } else {
                        // Code 8 with an empty message makes the numeric handler show the login
                        // failure dialog.
                        FacebookRegistrationActivity.this.handleFbRegResult(8, "");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    unKnownError();
                }
            } else {
                unKnownError();
            }
        }
    }

    /**
     * @param title dialog title resource
     * @param msg   dialog message resource
     */
    private void fbRegFailDialog(int title, int msg) {
        // Nothing is shown when mContext is null; the single OK button only dismisses the dialog.
        if (mContext != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
            dlg.setTitle(title);
            dlg.setMessage(msg);
            dlg.setIcon(R.drawable.icon_alert);
            dlg.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            dlg.show();
        }
    }

    /**
     * Handling facebook registration result
     *
     * @param not_code
     * @param msg
     */
    private void handleFbRegResult(int not_code, String msg) {

        // The spinner is hidden for every code, including those that show nothing.
        hideProgressDialog();

        // Only code 8 gives feedback: a message of "tvtoast" in any case shows a snackbar,
        // anything else the failure dialog. Other codes only hide the spinner.
        if (not_code == 8) {
            if (msg != null && msg.equalsIgnoreCase("tvtoast")) {
                UXUtils.showSimpleSnackBar(this, getResources().getString(R.string.login_failure_toast));
            } else {
                fbRegFailDialog(R.string.login_failure_title, R.string.login_failure_text);
            }
        }
    }

    /**
     * Handling facebook registration result; on success, logs in with the new account.
     *
     * @param code
     * @param msg
     * @param extra
     */
    private void handleFbRegResult(String code, String msg, String extra) {

        // Replies are handled by code: "200" starts the login, "404" reports an existing user, and
        // anything else shows the unknown error dialog.
        hideProgressDialog();

        if (code.equals("200")) {
            if (haveNetConnection()) {
                HashMap<String, String> dataMap = new HashMap<String, String>();
                // The typed username is sent under "email", hashed like the password.
                dataMap.put("email", Md5Encoder.encode(user.getText()));
                dataMap.put("pwd", Md5Encoder.encode(pwd.getText()));
                dataMap.put("fb_access_token", bundle.getString("fb_access_token"));
                dataMap.put("fb_user_id", bundle.getString("fb_user_id"));
                dataMap.put("appid", getResources().getString(R.string.user_id));
                dataMap.put("dtoken", Utils.getDeviceToken(mContext));
                dataMap.put("device_token", Utils.getDeviceToken(mContext));
                if (gps != null) {
                    dataMap.put("last_access_lat", "" + gps.getLatitude());
                    dataMap.put("last_access_lng", "" + gps.getLongitude());
                }
                // Sends the language of the current app locale.
                dataMap.put("ccode", LocaleUtils.getInstance().getLocale(this).getLanguage());
                // An existing session token is added only when one is stored.
                if (SessionProvider.haveLoginToken(this)) {
                    dataMap.put("token", SessionProvider.getSessionToken(this));
                }

                // Cancels any login already running so only the newest reply is handled.
                if (fbAuthTask != null) {
                    fbAuthTask.cancel(true);
                }

                Logger.onChannel(Channel.DEBUG, "# REGISTRATION TO FACEBOOK SUCCEDED. NOW LOGIN...");
                fbAuthTask = new FbLoginAuthTask(dataMap);
                fbAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{"https://api.service.example/auth/dofblogin.php?"});
            } else {
                showAlertBoxForWIFI();
            }
            // Returns so a "200" reply never reaches the unknown error dialog below.
            return;
        }
        if (code.equals("404")) {
            userExistedAlert(R.string.user_existed_title, R.string.user_existed_message);
            return;
        }
        unKnownError();
    }

    /**
     * Get the activity
     */
    @Override
    public Activity getActivity() {
        // Returns the inherited activity field when it is set and this activity otherwise;
        // getImageRequest uses it as the request's context.
        if (activity != null) {
            return activity;
        } else {
            return this;
        }
    }

    @Override
    public void onDestroy() {
        // Both tasks are cancelled before the activity goes away; a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so no dialogs are built for a destroyed screen.
        if (fbAuthTask != null) {
            fbAuthTask.cancel(true);
        }
        if (fbRegTask != null) {
            fbRegTask.cancel(true);
        }
        super.onDestroy();
    }

    private void unKnownError() {
        // The spinner is hidden first so the dialog is not shown under it; nothing is shown when
        // mContext is null.
        hideProgressDialog();
        if (mContext != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
            dlg.setTitle(R.string.unknown_error_title);
            dlg.setMessage(R.string.unknown_error_message);
            dlg.setIcon(R.drawable.icon_alert);
            dlg.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            dlg.show();
        }

    }

    /**
     * Posts the login form the same way FacebookRegTask does. If mData is null it only returns "",
     * which onPostExecute treats as an unknown error.
     */
    private class FbLoginAuthTask extends AsyncTask<String, String, String> {

        private HashMap<String, String> mData = null;

        // constructor
        public FbLoginAuthTask(HashMap<String, String> params) {
            this.mData = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = null;
            HttpPost httppost = null;
            HttpResponse response = null;
            String responseString = "";

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost(uri[0]);
            try {
                // Same filtering as registration: null becomes empty, values are trimmed, and
                // pairs with an empty key or value are skipped.
                if (mData != null) {
                    List<NameValuePair> _params = new ArrayList<NameValuePair>();
                    for (Map.Entry entry : mData.entrySet()) {
                        String key = entry.getKey() == null ? "" : (String) entry.getKey();
                        String value = entry.getValue() == null ? "" : ((String) entry.getValue()).trim();

                        Logger.onChannel(Channel.DEBUG, "# FB-LOGIN-AUTH-POST-URI PARAM : " + (String) entry.getKey());

                        if (key.length() > 0 && value.length() > 0) {
                            _params.add(new BasicNameValuePair(key, value));
                        }
                    }
                    httppost.setEntity(new UrlEncodedFormEntity(_params));

                    // Execute HTTP Post Request
                    try {
                        response = httpclient.execute(httppost);

                        HttpEntity data = response.getEntity();
                        responseString = EntityUtils.toString(data);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down on every path, as in the registration task.
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.onChannel(Channel.DEBUG, "# FACEBOOK LOGIN AUTH TASK RESPONSE : " + result);
            // An empty reply means the request failed and shows the unknown error dialog.
            if (Utils.isNotEmpty(result)) {
                try {
                    boolean hasError = false;
                    String code = "";
                    String message = "";
                    JSONObject json = new JSONObject(result);
                    Iterator<?> keyIter = json.keys();
                    HashMap<String, String> param = new HashMap<String, String>();
                    while (keyIter.hasNext()) {
                        String key = (String) keyIter.next();
                        // Every key is copied into param, which becomes the saved user data on
                        // success.
                        param.put(key, json.optString(key));
                        // In this reply a "code" or "message" key marks failure; a successful
                        // reply carries only user fields.
                        if (key.equals("code") || key.equals("message")) {
                            if (key.equals("code")) {
                                code = json.optString("code");
                            } else if (key.equals("message")) {
                                message = json.optString("message");
                            }
                            Logger.onChannel(Channel.DEBUG, "# AUTH ERROR. CODE: " + code + ", MESSAGE: " + message);
                            hasError = true;
                        }
                        Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask param : {" + key + " = " + json.optString(key) + "}");
                        // The image URL is saved as soon as it is seen, before success is decided,
                        // so it stays saved even on failure.
                        boolean isImgUrlOk = key != null && key.equalsIgnoreCase(UserData.KEY_IMAGE_URL);
                        if (isImgUrlOk) {
                            UserData.getInstance(getContext()).save(key, json.optString(key));
                        }
                    }

                    Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask CODE : " + code);
                    Logger.onChannel(Channel.DEBUG, "# FbLoginAuthTask MESSAGE : " + message);
                    if (hasError == false) {
                        // The username is copied from the reply's "email" field, and the SDK's
                        // current token is added before the data is saved.
                        param.put("username", param.get("email"));
                        param.put("fb_token", SimpleFacebook.getInstance().getToken());
                        UserData.getInstance(mContext).saveUserData(param);
                        // The saved full name uses the reply's nickname in the middle slot.
                        AppPreference.getInstance(mContext).putString("full_name", composeFullName(param.get(UserData.KEY_USER_FIRST_NAME),
                                param.get(UserData.KEY_USER_NICK_NAME),
                                param.get(UserData.KEY_USER_SURNAME)));
                        AppPreference.getInstance(mContext).putString(UserData.KEY_FB_TOKEN, SimpleFacebook.getInstance().getToken());
                        hideProgressDialog();
                        // Setting fb_login makes updateUI show names with capitalised first
                        // letters on later visits.
                        mAppPreference.putBoolean("fb_login", Boolean.valueOf(true));
                        MIAUserSessionManager.getInstance(mContext).login();
                        setResult(Activity.RESULT_OK, new Intent());
                        Logger.onChannel(Channel.DEBUG, "# RESULT: " + "RESULT_OK");
                        // Success is recorded both as RESULT_OK and in ObjectStore under the key
                        // the cancel paths use.
                        new ObjectStore(FacebookRegistrationActivity.this).store("FacebookRegistrationActivityResultCode", Activity.RESULT_OK);

                        // The tab bar and dashboard are refreshed only when those activities
                        // exist.
                        if (AppTabBarActivity.getAppTabBarActivity() != null) {
                            AppTabBarActivity.getAppTabBarActivity().resolveTabIntentTo();
                        }

                        if (DashBoardActivity.getDashBoardActivity() != null) {
                            DashBoardActivity.getDashBoardActivity().setDashIntentTo();
                        }

                        finish();
                    } else {
                        // A "403" reply is treated like the cancel button: a cancelled result is
                        // recorded and the screen goes back. Any other code shows the unknown
                        // error dialog.
                        if (code != null && code.equalsIgnoreCase("403")) {
                            setResult(Activity.RESULT_CANCELED, new Intent());
                            Logger.onChannel(Channel.DEBUG, "# RESULT: " + "RESULT_CANCELED");
                            new ObjectStore(FacebookRegistrationActivity.this).store("FacebookRegistrationActivityResultCode", Activity.RESULT_CANCELED);
                            onBackPressed();
                        } else {
                            unKnownError();
                        }
                    }

                } catch (JSONException e) {
                    // A reply that is not JSON shows the unknown error dialog instead of leaving
                    // the spinner up.
                    e.printStackTrace();
                    unKnownError();
                }
            } else {
                unKnownError();
            }
        }
    }

    private void userExistedAlert(int title, int msg) {

        // Same one-button dialog as fbRegFailDialog, used for the "404" reply; nothing is shown
        // when mContext is null.
        if (mContext != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
            dlg.setTitle(title);
            dlg.setMessage(msg);
            dlg.setIcon(R.drawable.icon_alert);
            dlg.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            dlg.show();
        }
    }

    /**
     * Get request for user image
     *
     * @return {@link ImageRequest}
     */
    private ImageRequest getImageRequest() {
        // Any exception while building the request leaves it null, and updateUI checks for that
        // before using it.
        ImageRequest request = null;
        try {
            Activity activity = this.getActivity();
            // Builds the profile picture URI from the profile id at the profile picture width and
            // height, so it needs a non-null profile.
            request = new ImageRequest.Builder(activity,
                    ImageRequest.getProfilePictureUri(
                            profile.getId(),
                            getApplication().getResources().getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
                            getApplication().getResources().getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_height)))
                    .setCallerTag(this)
                    .setCallback(new ImageRequest.Callback() {
                        @Override
                        public void onCompleted(ImageResponse response) {
                            // The callback reads the profile field when the download finishes and
                            // does nothing if no profile is held then.
                            if (profile == null) {
                                return;
                            }
                            processImageResponse(profile.getId(), response);
                        }
                    })
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return request;
    }

    private void processImageResponse(String id, ImageResponse response) {
        // A missing response or bitmap is ignored, leaving the current picture in place.
        if (response != null) {
            Bitmap bitmap = response.getBitmap();
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(getApplication().getResources(), bitmap);
                drawable.setBounds(0, 0, getApplication().getResources().getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_width),
                        getApplication().getResources().getDimensionPixelSize(R.dimen.com_facebook_usersettingsfragment_profile_picture_height));
                // Keeping the drawable with its owner's id lets updateUI reuse it for the same
                // profile without another download.
                userProfilePic = drawable;
                userProfilePicID = id;
                ivUserPic.setImageDrawable(drawable);
                Uri imageUrl = response.getRequest().getImageUri();
                // The tag is set to the request's Uri, so the next updateUI sees a matching tag
                // and skips this image.
                ivUserPic.setTag(imageUrl);
                addBitmapToMemoryCache(imageUrl.toString(), bitmap);
            }
        }
    }

    /**
     * Joins the non-empty parts with single spaces and skips null or empty ones. For example,
     * ("Ann", null, "Lee") gives "Ann Lee", and three empty parts give "".
     */
    private String composeFullName(String firstName, String middleName, String lastName) {
        String fullName = "";
        if (firstName != null && firstName.length() > 0)
            fullName += "" + firstName;
        if (middleName != null && middleName.length() > 0) {
            if (fullName.length() > 0) {
                fullName += " ";
            }
            fullName += middleName;
        }
        if (lastName != null && lastName.length() > 0) {
            if (fullName.length() > 0) {
                fullName += " ";
            }
            fullName += lastName;
        }
        return fullName;
    }

}
