/*
 * Connects components to the shared MIAAuthenticationService. Incoming signup, login and logout
 * messages turn a JSON payload into a service call, and the service's listener callbacks are
 * turned back into signals. Every outgoing signal goes through
 * fireSignalRecursivelyThroughParents, so it is fired here and again by the same-named component
 * in each parent container. The component reports ready only once the service is running, and it
 * adds its listeners in onComponentsReady, keeping handles that onDestroy uses to remove them.
 * After a login, the after-login callback runs startActivity, which handles post-login navigation
 * and the loyalty call.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MIAMoreActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UIServiceBaseActivity;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.mcommerce.MIAShopAPICall;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.OnAfterLoginListener;
import com.zentetix.miacore.services.authentication.OnAfterLogoutListener;
import com.zentetix.miacore.services.authentication.OnLoginListener;
import com.zentetix.miacore.services.authentication.OnLogoutListener;
import com.zentetix.miacore.services.authentication.OnServiceStartListener;
import com.zentetix.miacore.services.authentication.OnSignupListener;
import com.zentetix.miacore.services.authentication.OnStatusChangeListener;
import com.zentetix.miacore.services.authentication.UserInfo;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each receptor pairs an incoming message name with the private handler that receives it, so
 * auth.login reaches onLogin. Each signal below pairs a published name with the short name passed
 * to fireSignal, so fireSignal("didLogin") goes out as auth.did_login.
 */
@Receptors({@Receptor({"req_login_data", "onReqLoginData"}),
            @Receptor({"auth.signup", "onSignup"}),
            @Receptor({"auth.login", "onLogin"}),
            @Receptor({"auth.logout", "onLogout"}),
            @Receptor({"auth.request_status", "onRequestStatus"})
})

@Signals({@Signal({"login_data", "loginData"}),
            @Signal({"auth.status", "status"}),
            @Signal({"auth.will_login", "willLogin"}),
            @Signal({"auth.did_login", "didLogin"}),
            @Signal({"auth.login_error", "loginError"}),
            @Signal({"auth.login_did_end", "loginDidEnd"}),
            @Signal({"auth.did_login_payload", "didLoginPayload"}),
            @Signal({"auth.login_status_change", "loginStatusChange"}),
            @Signal({"auth.will_logout", "willLogout"}),
            @Signal({"auth.did_logout", "didLogout"}),
            @Signal({"auth.logout_error", "logoutError"}),
            @Signal({"auth.logout_did_end", "logoutDidEnd"}),
            @Signal({"auth.did_signup", "didSignup"}),
            @Signal({"auth.signup_error", "signupError"}),
            @Signal({"auth.will_signup", "willSignup"}),
            @Signal({"auth.signup_did_end", "signupDidEnd"})
})

public class MIAAuthenticationComponent extends MIABaseComponent {

    // Set in onCreate and never null afterwards: a missing args object or a missing key both leave
    // it as an empty string.
    private String authentication_channel;
    // Handles returned when each listener is added in registerListeners; onDestroy passes them
    // back to remove exactly those listeners.
    private int loginListenerHandle, logoutListenerHandle,
            statusListenerHandle, signupListenerHandle;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String msg, String emitter, Object payload) {
        return null;
    }

    @Override
    public void onDestroy() {
        MIAAuthenticationService.getInstance().removeOnLoginListener(loginListenerHandle);
        MIAAuthenticationService.getInstance().removeOnLogoutListener(logoutListenerHandle);
        MIAAuthenticationService.getInstance().removeOnStatusChangeListener(statusListenerHandle);
        MIAAuthenticationService.getInstance().removeOnSignupListener(signupListenerHandle);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        try {
            // When args is absent, optJSONObject returns null and the NullPointerException is
            // caught below; when only the key is absent, optString returns an empty string.
            authentication_channel = getComponent().optJSONObject("args").optString("authentication_channel");
        } catch (Exception e) {
            e.printStackTrace();
            authentication_channel = "";
        }

        // THE COMPONENT IS READY ONCE THE SERVICE RUNS, WHETHER IT STARTS SUCCESSFULLY OR NOT
        if (MIAAuthenticationService.isRunning()) {
            componentIsReady();
        } else {

            // The service starts with the application context. Both callbacks mark the component
            // ready, so a failed start does not leave it waiting.
            MIAAuthenticationService.startService(MIABundle.getInstance().getApplicationContext(),
                    new OnServiceStartListener() {
                        @Override
                        public void onSuccess() {
                            componentIsReady();
                        }

                        @Override
                        public void onError() {
                            componentIsReady();
                        }
                    });
        }

     }

    @Override
    public void onComponentsReady() {
        // Listeners are added here rather than in onCreate, so a service result that arrives
        // before this point produces no signal from this component.
        registerListeners();
    }

    private void registerListeners() {

        // A successful login fires didLogin with the AUTHORIZED status value, then didLoginPayload
        // with the service payload, then loginDidEnd. The error path fires loginError and then
        // loginDidEnd, so loginDidEnd ends both outcomes.
        loginListenerHandle = MIAAuthenticationService.getInstance().addOnLoginListener(new OnLoginListener() {
            @Override
            public void onLoggedIn(Object payload) {
                fireSignalRecursivelyThroughParents("didLogin", MIAAuthenticationService.AuthenticationStatus.AUTHORIZED.getValue());
                fireSignalRecursivelyThroughParents("didLoginPayload", payload);

                fireSignalRecursivelyThroughParents("loginDidEnd", null);

            }

            @Override
            public void onError(Object payload) {
                fireSignalRecursivelyThroughParents("loginError", payload);

                fireSignalRecursivelyThroughParents("loginDidEnd", null);

            }
        });

        // Follows the login pattern: didLogout carries the LOGGED_OUT status value, and
        // logoutDidEnd follows both the success signal and the error signal.
        logoutListenerHandle = MIAAuthenticationService.getInstance().addOnLogoutListener(new OnLogoutListener() {
            @Override
            public void onLoggedOut(Object payload) {
                fireSignalRecursivelyThroughParents("didLogout", MIAAuthenticationService.AuthenticationStatus.LOGGED_OUT.getValue());
                fireSignalRecursivelyThroughParents("logoutDidEnd", null);

            }

            @Override
            public void onError(Object payload) {
                fireSignalRecursivelyThroughParents("logoutError", payload);
                fireSignalRecursivelyThroughParents("logoutDidEnd", null);

            }
        });

        // The success signal carries the LOGGED_OUT status value, not AUTHORIZED, and signupDidEnd
        // follows both outcomes.
        signupListenerHandle = MIAAuthenticationService.getInstance().addOnSignupListener(new OnSignupListener() {
            @Override
            public void onSignup(Object payload) {

                fireSignalRecursivelyThroughParents("didSignup", MIAAuthenticationService.AuthenticationStatus.LOGGED_OUT.getValue());
                fireSignalRecursivelyThroughParents("signupDidEnd", null);
            }

            @Override
            public void onError(Object payload) {
                fireSignalRecursivelyThroughParents("signupError", payload);
                fireSignalRecursivelyThroughParents("signupDidEnd", null);
            }

        });

        // Whatever value the service reports is forwarded unchanged as loginStatusChange.
        statusListenerHandle = MIAAuthenticationService.getInstance().addOnStatusChangeListener(new OnStatusChangeListener() {
            @Override
            public void onChange(Object value) {
                fireSignalRecursivelyThroughParents("loginStatusChange", value);
            }
        });

        // If the startup-login configuration key equals yes, ignoring case, the login activity is
        // launched again at once. The cart is regenerated either way.
        MIAAuthenticationService.getInstance().setOnAfterLogoutListener(new OnAfterLogoutListener() {
            @Override
            public void onLoggedOut(Object payload) {

                if (IPConstants.getKeySafely("app_std_require_login_at_startup").equalsIgnoreCase("yes")) {
                    UIServiceBaseActivity.getUIService().launchLoginActivity(true, true);
                }

                // REGENERATE THE CURRENT CART
                MIAShopAPICall.regenerateCurrentCart(null, null);
            }
        });

        MIAAuthenticationService.getInstance().setOnAfterLoginListener(new OnAfterLoginListener() {
            @Override
            public void onLoggedIn(Object payload) {
                startActivity();
            }
        });
    }

    private void onReqLoginData(Object payload) {
        // Sends every stored user data entry as loginData, after converting the UserData map into
        // a JSONObject with string values.
        fireSignalRecursivelyThroughParents("loginData", JSONUtils.HashMapToJSONObject_StringValued(UserData.getInstance(getContext()).getAllUserData()));
    }

    private void onSignup(Object payload) {
        // The payload must be a JSONObject. Any other type throws ClassCastException here, and
        // null fails at the first optString in the builder, in both cases before willSignup fires.
        // Missing keys become empty strings.
        JSONObject p = (JSONObject) payload;
        String appIdWithFailoverFuncResult = getAppIdWithFailoverPayload(p);
        // Unlike login, signup also sends group_id, mobile and zip. The country code comes from
        // the current locale's language and the device token from Utils, not from the payload.
        UserInfo userInfo = new UserInfo.Builder()
                .setAppId(appIdWithFailoverFuncResult)
                .setLogin(p.optString("usr"))
                .setPassword(p.optString("pwd"))
                .setFbAccessToken(p.optString("fb_access_token"))
                .setFbUserId(p.optString("fb_user_id"))
                .setName(p.optString("name"))
                .setSurname(p.optString("surname"))
                .setGender(p.optString("sex"))
                .setBirthDay(p.optString("bdate"))
                .setCity(p.optString("city"))
                .setCountryCode(LocaleUtils.getInstance().getLocale(getContext()).getLanguage())
                .setDeviceToken(Utils.getDeviceToken(getContext()))
                .setGroupId(p.optString("group_id"))
                .setMobilePhone(p.optString("mobile"))
                .setZipCode(p.optString("zip"))
                .setInstallId(p.optString("install_id"))
                .setHashPassword("md5")
                .build();

        // willSignup is fired before the service call, so it always reaches receivers before
        // didSignup or signupError.
        fireSignalRecursivelyThroughParents("willSignup", null);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard through the window token of the container's wrapper view before
        // the request starts.
        imm.hideSoftInputFromWindow(getMiaBaseContainer().getWrapper().getApplicationWindowToken(), 0);

        // The outcome comes back through the signup listener added in registerListeners, not as a
        // return value.
        MIAAuthenticationService.getInstance().signup(userInfo);
    }

    private void onLogin(Object payload) {

        // The payload rules are the same as in onSignup: a non-JSONObject or null payload throws
        // before willLogin fires.
        JSONObject p = (JSONObject) payload;
        String appIdWithFailoverFuncResult = getAppIdWithFailoverPayload(p);
        // Uses the same keys as signup except group_id, mobile and zip.
        UserInfo userInfo = new UserInfo.Builder()
                .setAppId(appIdWithFailoverFuncResult)
                .setLogin(p.optString("usr"))
                .setPassword(p.optString("pwd"))
                .setFbAccessToken(p.optString("fb_access_token"))
                .setFbUserId(p.optString("fb_user_id"))
                .setName(p.optString("name"))
                .setSurname(p.optString("surname"))
                .setGender(p.optString("sex"))
                .setBirthDay(p.optString("bdate"))
                .setCity(p.optString("city"))
                .setCountryCode(LocaleUtils.getInstance().getLocale(getContext()).getLanguage())
                .setInstallId(p.optString("install_id"))
                .setDeviceToken(Utils.getDeviceToken(getContext()))
                .setHashPassword("md5")
                .build();

        fireSignalRecursivelyThroughParents("willLogin", null);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getMiaBaseContainer().getWrapper().getApplicationWindowToken(), 0);

        MIAAuthenticationService.getInstance().login(userInfo);

    }

    private void onLogout(Object payload) {
        fireSignalRecursivelyThroughParents("willLogout", null);
        MIAAuthenticationService.getInstance().logout();
    }

    private void onRequestStatus(Object payload) {
        // Answers from the stored token without calling the service: 2 when SessionProvider
        // reports a login token, otherwise 0.
        fireSignalRecursivelyThroughParents("status", SessionProvider.haveLoginToken(getContext()) ? 2 : 0);
    }

    // Fires the signal on this component. If its container is a child controller, it also passes
    // the signal to the parent container's mia.authentication component, which repeats the same
    // step. The chain stops at the first container that is not a child, and every parent along the
    // way must hold a component of this class under that name.
    private void fireSignalRecursivelyThroughParents(String msg, Object payload) {

        this.fireSignal(msg, payload);

        boolean fHasParent = getMiaBaseContainer().isChildController();
        if (fHasParent) {
            MIAAuthenticationComponent iacp = (MIAAuthenticationComponent) getMiaBaseContainer().getParent().getComponentByName("mia.authentication");
            iacp.fireSignalRecursivelyThroughParents(msg, payload);
        }
    }


    // Runs the post-login steps in a fixed order: drop the back-press flag, reopen a login-locked
    // tab under menu navigation, let the first live More, tab bar or dashboard activity resolve
    // its intent, reset the finish preference, then launch the stored post-login destination or
    // finish the current activity. Any exception skips all remaining steps, including clearing the
    // store, but the loyalty call after the try block still runs.
    private void startActivity() {

        try {
            Intent originalIntent = getActivity().getIntent();

            // DROP THE BACK-PRESS FLAG ONCE A SESSION TOKEN EXISTS
            if (MIAAuthenticationService.getInstance().session.hasToken())
                Utils.removeBundleValue(originalIntent, "closePreviousActivityOnBackPressed");

            if (NavigationHelper.isMenuNavigation()) {
                // Both bundle keys must be present. If the instance name yields no intent, the
                // activity name in login_locked_activity is tried instead. A non-numeric index
                // throws NumberFormatException, and the catch then skips everything after this
                // point.
                if (Utils.hasBundleValue(originalIntent, "login_locked_index")
                        && Utils.hasBundleValue(originalIntent, "login_locked_instance")) {
                    // THE LOCKED INDEX MUST BE NUMERIC
                    Integer.parseInt(Utils.getBundleValue(originalIntent, "login_locked_index").toString());
                    String lockedTabNameOrInstance = (String) Utils.getBundleValue(originalIntent, "login_locked_instance");
                    String lockedTabTypeOrName = (String) Utils.getBundleValue(originalIntent, "login_locked_activity");

                    Intent tabIntentForInstance = NavigationFactory.getInstance().getIntentByInstance(getActivity(), lockedTabNameOrInstance);
                    if (tabIntentForInstance == null) {
                        tabIntentForInstance = NavigationFactory.getInstance().getIntentByName(getActivity(), lockedTabTypeOrName);
                    }

                    Intent intentTarget = tabIntentForInstance;
                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intentTarget);

                }
            }

            // Only the first live activity in the order More, tab bar, dashboard is asked to
            // resolve its intent.
            if (MIAMoreActivity.getMIAMoreActivity() != null) {
                MIAMoreActivity.getMIAMoreActivity().resolveMoreIntentTo();
            } else if (AppTabBarActivity.getAppTabBarActivity() != null) {
                AppTabBarActivity.getAppTabBarActivity().resolveTabIntentTo();
            } else if (DashBoardActivity.getDashBoardActivity() != null) {
                DashBoardActivity.getDashBoardActivity().setDashIntentTo();
            }

            AppPreference.getInstance(getContext()).putString("finish", "");

            ObjectStore o = new ObjectStore(getContext());
            // A destination saved before the login is rebuilt from its stored class name and
            // bundle and then started. Without one, the activity hosting this component is
            // finished. An unknown class name makes Class.forName throw, which leaves both stored
            // entries in place.
            if (o.contains("storedNavigationClassForPostLogin")) {
                String storedNavigationClassForPostLogin = (String) o.get("storedNavigationClassForPostLogin", String.class);
                HashMap<String, Object> storedNavigationBundleForPostLogin = (HashMap<String, Object>) o.getMap("storedNavigationBundleForPostLogin", String.class, Object.class);
                Class instanceClassForLaunch = Class.forName(storedNavigationClassForPostLogin);
                Intent intentForLaunch = new Intent(getContext(), instanceClassForLaunch);
                Utils.copyBundleValues(storedNavigationBundleForPostLogin, intentForLaunch);

                // isChild is removed from both the current intent and the relaunched one.
                Utils.removeBundleValue(originalIntent, "isChild");
                Utils.removeBundleValue(intentForLaunch, "isChild");

                NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intentForLaunch);

            } else {
                getActivity().finish();
            }

            // CLEAR THE INTENT STORED FOR A PENDING POST-LOGIN CALL
            o.remove("storedNavigationClassForPostLogin");
            o.remove("storedNavigationBundleForPostLogin");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // VALIDATE LOYALTY WHENEVER THE LOGIN PROCESS COMPLETES
        LoyaltyManager.loyaltyCall(getActivity(), null, LoyaltyManager.CallType.DAILY_ACCESS);

    }

    // Example: {"appid":"abc"} returns abc. A null payload, a missing appid key or an empty appid
    // all return the userid configuration value.
    private String getAppIdWithFailoverPayload(JSONObject p) {

        // FALL BACK TO THE CONFIGURED USER ID WHEN THE PAYLOAD HAS NO APP ID
        if (p != null && p.optString("appid", null) != null && !p.optString("appid", null).equalsIgnoreCase("")) {
            return p.optString("appid");
        }
        return IPConstants.getKeySafely("userid");
    }


}
