package com.zentetix.miacore.services.authentication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zentetix.miacore.R;
import com.zentetix.miacore.api.providers.SessionProvider;
import com.zentetix.miacore.core.HTTPConnection;
import com.zentetix.miacore.core.MIAUserSessionManager;
import com.zentetix.miacore.core.Md5Encoder;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Signs the user in and out against the backend's auth endpoints (dologin.php / dofblogin.php,
 * doregister.php, validatetoken.php) and keeps the signed-in user in the session (UserData), the
 * same store the login screens use. One instance a process, started by startService. Calls go out
 * on a background thread; every listener is told on the main thread.
 */
public class MIAAuthenticationService {

    private static final String LOGIN_URL = "https://api.vendor.example/auth/dologin.php";
    private static final String FB_LOGIN_URL = "https://api.vendor.example/auth/dofblogin.php";
    private static final String SIGNUP_URL = "https://api.service.example/auth/doregister.php";
    private static final String VALIDATE_TOKEN_URL = "https://api.appbuilder.example/auth/validatetoken.php";

    /**
     * The value listeners get for each state; AUTHORIZED matches the status 2 the authentication
     * component reports while a token is stored, LOGGED_OUT its 0.
     */
    public enum AuthenticationStatus {
        AUTHORIZED(2),
        LOGGED_OUT(0);

        private final int value;

        AuthenticationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static MIAAuthenticationService instance;

    /**
     * The signed-in user.
     */
    public final SessionProvider session;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private int nextHandle = 1;
    private final Map<Integer, OnLoginListener> loginListeners = new LinkedHashMap<>();
    private final Map<Integer, OnLogoutListener> logoutListeners = new LinkedHashMap<>();
    private final Map<Integer, OnSignupListener> signupListeners = new LinkedHashMap<>();
    private final Map<Integer, OnStatusChangeListener> statusListeners = new LinkedHashMap<>();
    private OnAfterLoginListener afterLoginListener;
    private OnAfterLogoutListener afterLogoutListener;

    private MIAAuthenticationService(Context context) {
        this.context = context;
        this.session = new SessionProvider(context);
    }

    public static synchronized boolean isRunning() {
        return instance != null;
    }

    /**
     * null until startService has run.
     */
    public static synchronized MIAAuthenticationService getInstance() {
        return instance;
    }

    /**
     * Starts the service once for the process (a second call finds it running and reports
     * success). The listener, which may be null, is told at once.
     */
    public static void startService(Context context, OnServiceStartListener listener) {
        boolean started;
        synchronized (MIAAuthenticationService.class) {
            try {
                if (instance == null) {
                    instance = new MIAAuthenticationService(context.getApplicationContext());
                }
                started = true;
            } catch (Exception e) {
                e.printStackTrace();
                started = false;
            }
        }
        if (listener != null) {
            if (started) {
                listener.onSuccess();
            } else {
                listener.onError();
            }
        }
    }

    // listeners: each add returns the handle that removes it

    public synchronized int addOnLoginListener(OnLoginListener listener) {
        loginListeners.put(nextHandle, listener);
        return nextHandle++;
    }

    public synchronized void removeOnLoginListener(int handle) {
        loginListeners.remove(handle);
    }

    public synchronized int addOnLogoutListener(OnLogoutListener listener) {
        logoutListeners.put(nextHandle, listener);
        return nextHandle++;
    }

    public synchronized void removeOnLogoutListener(int handle) {
        logoutListeners.remove(handle);
    }

    public synchronized int addOnSignupListener(OnSignupListener listener) {
        signupListeners.put(nextHandle, listener);
        return nextHandle++;
    }

    public synchronized void removeOnSignupListener(int handle) {
        signupListeners.remove(handle);
    }

    public synchronized int addOnStatusChangeListener(OnStatusChangeListener listener) {
        statusListeners.put(nextHandle, listener);
        return nextHandle++;
    }

    public synchronized void removeOnStatusChangeListener(int handle) {
        statusListeners.remove(handle);
    }

    /**
     * Replaces the previous one.
     */
    public synchronized void setOnAfterLoginListener(OnAfterLoginListener listener) {
        this.afterLoginListener = listener;
    }

    public synchronized void setOnAfterLogoutListener(OnAfterLogoutListener listener) {
        this.afterLogoutListener = listener;
    }

    /**
     * Signs in with e-mail and password (dologin.php), or with Facebook (dofblogin.php) when the
     * user info carries a Facebook access token. An answer holding "code" or "message" is a
     * refusal and goes to onError with that answer; any other answer is the user, which is stored
     * (with username = email) before the listeners are told.
     */
    public void login(final UserInfo user) {
        final boolean facebook = notEmpty(user.getFbAccessToken());
        final List<NameValuePair> params = new ArrayList<>();
        if (facebook) {
            put(params, "email", hash(user, user.getLogin()));
            put(params, "fb_access_token", user.getFbAccessToken());
            put(params, "fb_user_id", user.getFbUserId());
            put(params, "device_token", user.getDeviceToken());
        } else {
            put(params, "usr", hash(user, user.getLogin()));
            put(params, "pwd", hash(user, user.getPassword()));
        }
        put(params, "appid", user.getAppId());
        put(params, "dtoken", user.getDeviceToken());
        put(params, "ccode", user.getCountryCode());
        put(params, "install_id", user.getInstallId());
        if (session.hasToken()) {
            put(params, "token", session.getToken());
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = jsonOf(new HTTPConnection().doPost(facebook ? FB_LOGIN_URL : LOGIN_URL, params));
                if (answer == null || answer.has("code") || answer.has("message")) {
                    deliverLoginError(answer);
                    return;
                }
                HashMap<String, String> userData = new HashMap<>();
                Iterator<String> keys = answer.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    userData.put(key, answer.optString(key));
                }
                if (userData.containsKey("email")) {
                    userData.put("username", userData.get("email"));
                }
                session.store(userData);
                MIAUserSessionManager.getInstance(context).login();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnLoginListener listener : copy(loginListeners)) {
                            listener.onLoggedIn(answer);
                        }
                        notifyStatus(AuthenticationStatus.AUTHORIZED);
                        OnAfterLoginListener after = afterLoginListener;
                        if (after != null) {
                            after.onLoggedIn(answer);
                        }
                    }
                });
            }
        });
    }

    /**
     * Registers the user (doregister.php). The user is not signed in by it: the status stays as it
     * is. An answer with a "code" other than 200 is a refusal (e.g. 504, 506) and goes to onError.
     */
    public void signup(final UserInfo user) {
        final List<NameValuePair> params = new ArrayList<>();
        put(params, "name", user.getName());
        put(params, "surname", user.getSurname());
        put(params, "sex", user.getGender());
        put(params, "sex_option", user.getGender());
        put(params, "usr", user.getLogin());
        put(params, "bdate", user.getBirthDay());
        put(params, "mobile", user.getMobilePhone());
        put(params, "city", user.getCity());
        put(params, "zip", user.getZipCode());
        put(params, "pwd", hash(user, user.getPassword()));
        put(params, "pwd_confirm", hash(user, user.getPassword()));
        put(params, "fb_access_token", user.getFbAccessToken());
        put(params, "fb_user_id", user.getFbUserId());
        put(params, "group_id", user.getGroupId());
        put(params, "appid", user.getAppId());
        put(params, "dtoken", user.getDeviceToken());
        put(params, "install_id", user.getInstallId());
        put(params, "ccode", user.getCountryCode());
        put(params, "client", "mobile");
        put(params, "request_type", "system_register");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject answer = jsonOf(new HTTPConnection().doPost(SIGNUP_URL, params));
                final boolean refused = answer == null || (answer.has("code") && !answer.optString("code").equals("200"));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnSignupListener listener : copy(signupListeners)) {
                            if (refused) {
                                listener.onError(answer);
                            } else {
                                listener.onSignup(answer);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Signs the user out on this device: the session is cleared, then the listeners get the user
     * that was signed in (as a JSON object).
     */
    public void logout() {
        final JSONObject user = new JSONObject(session.getUserData());
        Exception failure = null;
        try {
            session.clear();
            MIAUserSessionManager.getInstance(context).logout();
        } catch (Exception e) {
            e.printStackTrace();
            failure = e;
        }
        final boolean failed = failure != null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnLogoutListener listener : copy(logoutListeners)) {
                    if (failed) {
                        listener.onError(user);
                    } else {
                        listener.onLoggedOut(user);
                    }
                }
                if (failed) {
                    return;
                }
                notifyStatus(AuthenticationStatus.LOGGED_OUT);
                OnAfterLogoutListener after = afterLogoutListener;
                if (after != null) {
                    after.onLoggedOut(user);
                }
            }
        });
    }

    /**
     * Asks validatetoken.php to renew the stored token. A new token in the answer's "token" is
     * stored (status AUTHORIZED); a refusal from the server (HTTP error) means the session is over
     * and logs the user out. Without a stored token, or when the server cannot be reached, nothing
     * changes.
     */
    public void refreshToken() {
        if (!session.hasToken()) {
            return;
        }
        final List<NameValuePair> params = new ArrayList<>();
        put(params, "userid", context.getResources().getString(R.string.user_id));
        put(params, "token", session.getToken());
        put(params, "platform", "android");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                ResponseObject result = new HTTPConnection().doGet(VALIDATE_TOKEN_URL + "?" + new String(HTTPConnection.encodeForm(params)));
                if (result.getInputStream() == null) {
                    Logger.onChannel(Channel.DEBUG, "# validatetoken: backend not reachable, session kept");
                    return;
                }
                if (!result.getHttpCode().isSuccess()) {
                    Logger.onChannel(Channel.DEBUG, "# validatetoken refused (" + result.getHttpCode() + "): logging out");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            logout();
                        }
                    });
                    return;
                }
                JSONObject answer = jsonOf(result);
                String token = answer != null ? answer.optString("token", "") : "";
                if (token.length() > 0) {
                    session.storeToken(token);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyStatus(AuthenticationStatus.AUTHORIZED);
                        }
                    });
                }
            }
        });
    }

    private void notifyStatus(AuthenticationStatus status) {
        for (OnStatusChangeListener listener : copy(statusListeners)) {
            listener.onChange(status.getValue());
        }
    }

    private void deliverLoginError(final JSONObject answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnLoginListener listener : copy(loginListeners)) {
                    listener.onError(answer);
                }
            }
        });
    }

    private synchronized <T> ArrayList<T> copy(Map<Integer, T> listeners) {
        return new ArrayList<>(listeners.values());
    }

    private static String hash(UserInfo user, String value) {
        if (value == null) {
            return null;
        }
        if ("md5".equalsIgnoreCase(user.getHashPassword())) {
            return Md5Encoder.encode(value);
        }
        return value;
    }

    private static boolean notEmpty(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * Empty values are left out, as the forms leave out fields the user did not fill.
     */
    private static void put(List<NameValuePair> params, String key, String value) {
        if (notEmpty(value)) {
            params.add(new BasicNameValuePair(key, value));
        }
    }

    /**
     * The answer as a JSON object; null when there is none or it is not one.
     */
    private static JSONObject jsonOf(ResponseObject result) {
        if (result.getInputStream() == null) {
            return null;
        }
        try {
            return new JSONObject(Utils.inputStreamToString(result.getInputStream()));
        } catch (Exception e) {
            return null;
        }
    }
}
