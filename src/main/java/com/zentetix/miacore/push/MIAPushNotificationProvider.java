/*
 * Manages push notification consent and device registration: it asks the user once through a
 * dialog, records the answer as two per-package preference flags, and sends requests to the push
 * server. Choosing Yes starts MIARegistrationIntentService, which fetches a token and calls into a
 * new instance of this class to set both flags and store the token locally and remotely. Each
 * instance builds and starts its own Volley RequestQueue in the constructor, while all instances
 * share one disk cache. The OnAfterRequest callback runs once the user has answered the dialog.
 */
package com.zentetix.miacore.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.zentetix.miacore.R;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.ApplicationUtils;
import com.zentetix.miacore.utils.InstallationUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

public class MIAPushNotificationProvider {

    private RequestQueue requestQueue;
    private Context context;

    private OnAfterRequest callback;

    /**
     * Shared by every instance and created lazily by getSharedCache under the class lock.
     */
    private static Cache sharedCache;

    /**
     * MIAPushNotificationProvider class constructor methods
     *
     * @param context  A valid application context
     * @param callback The callback object for the async request
     */
    public MIAPushNotificationProvider(Context context, final OnAfterRequest callback) {
        // setupRequestQueue must run after context is assigned, because the cache directory is
        // read from it.
        this.context = context;
        this.callback = callback;
        this.setupRequestQueue();
    }

    /**
     * Check if the permission dialog must be shown and if push service is supported
     */
    public void checkPermissions(Activity currentActivity) {
        // The dialog appears only when neither the requested flag nor the granted flag is true.
        // pushServiceIsSupported returns true unconditionally, so the outer check does not filter
        // anything.
        if (this.pushServiceIsSupported()) {
            if ((this.getPermissionRequestStatus() == false) && (this.getPermissionsGrantedStatus() == false))
                showPermissionRequest(currentActivity);
        }
    }

    public void registerNotificationOpening(final Activity activity) {
        JSONObject headers = new JSONObject();
        JSONObject files = new JSONObject();
        JSONObject parameters = new JSONObject();

        try {
            // getExtras() returns null when the intent has no extras. The resulting
            // NullPointerException is caught by the Throwable handler below, so no request is
            // sent.
            String instanceToken = activity.getIntent().getExtras().getString("i");

            // A missing or empty instance token is handled by throwing into the catch below, which
            // skips the request.
            if (instanceToken == null || instanceToken.length() == 0 || instanceToken.equalsIgnoreCase(""))
                throw new Exception();

            // The parameters pair the instance token i with the app's user_id resource, the
            // session token, the device token, the Android ID and the installation ID.
            parameters.put("task", "read");
            parameters.put("userid", this.context.getResources().getString(R.string.user_id));
            parameters.put("i", instanceToken);
            parameters.put("token", SessionProvider.getSessionToken(activity));
            parameters.put("dtoken", Utils.getDeviceToken(activity));
            parameters.put("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
            parameters.put("install_id", InstallationUtils.getInstallationId(activity));
            parameters.put("platform", "android");

            com.zentetix.miacore.api.core.Request request;
            // The headers and files objects are empty. A successful response is only logged at
            // debug level and errors are dropped, so the caller never learns the outcome.
            request = new com.zentetix.miacore.api.core.Request(Method.GET.getValue(),
                    null,
                    "https://api.pushvendor.example/v2/pusher.php",
                    null,
                    headers,
                    files,
                    parameters,
                    new com.zentetix.miacore.api.core.Response() {
                        @Override
                        public void onSuccess(Object response) {
                            Logger.onChannel(Channel.DEBUG, response.toString());
                        }

                        @Override
                        public void onError(Object error) {
                            // Silent on error
                        }
                    });

            // Adding to the queue returns at once; the queue started in setupRequestQueue performs
            // the call on its own threads.
            this.requestQueue.add(request);
        } catch (Throwable ttt) {
            ttt.printStackTrace();
        }
    }

    /**
     * Display the permission request dialog to the user
     *
     * @param currentActivity The current active activity
     */
    private void showPermissionRequest(final Activity currentActivity) {
        // Returns early for a null or finishing activity, because showing a dialog on a window
        // that is going away can fail.
        if (currentActivity == null || currentActivity.isFinishing())
            return;

        AlertDialog.Builder builder = this.buildAlertDialog(currentActivity);
        builder.show();
    }

    /***
     * Has the permission request dialog been shown to the user?
     *
     * @return true when the user has already answered the dialog
     */
    private boolean getPermissionRequestStatus() {
        String androidPackage = ApplicationUtils.getPackageName(this.context);
        // The package name is appended to the key, so each package keeps its own flag.
        return AppPreference.getInstance(this.context).getBoolean("askUserforPermissionNotificationRequested" + androidPackage);
    }

    /**
     * Set the request permission status once the dialog has been seen already
     *
     * @param requested the request status
     */
    private void setPermissionRequestStatus(boolean requested) {
        String androidPackage = ApplicationUtils.getPackageName(this.context);
        AppPreference.getInstance(this.context).putBoolean("askUserforPermissionNotificationRequested" + androidPackage, requested);
    }

    /**
     * Has the permission dialog been approved?
     *
     * @return true if the user granted push notification permission
     */
    private boolean getPermissionsGrantedStatus() {
        String androidPackage = ApplicationUtils.getPackageName(this.context);
        return AppPreference.getInstance(this.context).getBoolean("askUserforPermissionNotificationGranted" + androidPackage);
    }

    /**
     * Set the status of the permission granted
     *
     * @param granted the granted permission status
     */
    private void setPermissionsGrantedStatus(boolean granted) {
        String androidPackage = ApplicationUtils.getPackageName(this.context);
        AppPreference.getInstance(this.context).putBoolean("askUserforPermissionNotificationGranted" + androidPackage, granted);
    }

    /**
     * Yes path: no flag is written here. MIARegistrationIntentService sets both flags through
     * grantPermissions only after it gets a token. The callback fires right after the service is
     * started, before registration finishes.
     */
    private void requirePermissions() {
        //Push permission granted, request regid from GCM
        Intent intent = new Intent(this.context, MIARegistrationIntentService.class);
        this.context.startService(intent);

        if (this.callback != null) this.callback.onRequested();
    }

    /**
     * Marks the dialog as answered and permission as granted, so checkPermissions will not show
     * the dialog again.
     */
    public void grantPermissions() {
        this.setPermissionRequestStatus(true);
        this.setPermissionsGrantedStatus(true);
    }

    /**
     * Reports the requested flag, which both grantPermissions and the No button set to true.
     */
    public boolean permissionsHasGranted() {
        return this.getPermissionRequestStatus();
    }

    public void storeLocalDeviceToken(String token) {
        // Stores the token under the dtoken preference key.
        AppPreference.getInstance(this.context).putString("dtoken", token);
    }

    public void storeRemoteDeviceToken(String token) {
        // Registers the token with the push server, using the app's user_id resource as apptoken.
        // As in registerNotificationOpening, the response is only logged and errors are ignored.
        JSONObject parameters = new JSONObject();

        try {
            parameters.put("apptoken", this.context.getResources().getString(R.string.user_id));
            parameters.put("devicetoken", token);
            parameters.put("platform", "android");

            com.zentetix.miacore.api.core.Request request;
            request = new com.zentetix.miacore.api.core.Request(Method.GET.getValue(),
                    null,
                    "https://api.pushvendor.example/storedevicetoken.php",
                    null,
                    null,
                    null,
                    parameters,
                    new com.zentetix.miacore.api.core.Response() {
                        @Override
                        public void onSuccess(Object response) {
                            Logger.onChannel(Channel.DEBUG, response.toString());
                        }

                        @Override
                        public void onError(Object error) {
                            // Silent on error
                        }
                    });

            this.requestQueue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnAfterRequestCallback(final OnAfterRequest callback) {
        this.callback = callback;
    }

    /**
     * Create and start the Volley RequestQueue and the Volley Cache objects to be used by the provider
     */
    private void setupRequestQueue() {
        // 16 * 1024 * 1024 = 16,777,216 bytes. Every instance shares one cache kept in its own
        // subdirectory of the app cache directory.
        Cache cache = getSharedCache(this.context); //16Mb

        // HurlStack performs the requests with HttpURLConnection.
        Network network = new BasicNetwork(new HurlStack());
        this.requestQueue = new RequestQueue(cache, network);
        // start launches the queue's cache and network dispatcher threads; without it, queued
        // requests would never run.
        this.requestQueue.start();
    }

    /**
     * Synchronized so that two instances created on different threads cannot each build a
     * DiskBasedCache over the same directory. After the first call, the context argument is
     * ignored.
     */
    private static synchronized Cache getSharedCache(Context context) {
        if (sharedCache == null)
            sharedCache = new DiskBasedCache(new File(context.getCacheDir(), "mia_push_volley"), 16 * 1024 * 1024);
        return sharedCache;
    }

    @SuppressLint("StringFormatInvalid")
    private AlertDialog.Builder buildAlertDialog(Activity activity) {
        // The app name is substituted into the notification_message format string.
        String message = this.context.getString(R.string.notification_message, this.context.getString(R.string.app_name));

        // Built from the activity given to showPermissionRequest.
        // It cannot be cancelled, so the user must pick Yes or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.notification_title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MIAPushNotificationProvider.this.requirePermissions();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No path: setting the requested flag stops checkPermissions from asking
                        // again, while the granted flag stays false.
                        MIAPushNotificationProvider.this.setPermissionRequestStatus(true);
                        MIAPushNotificationProvider.this.setPermissionsGrantedStatus(false);

                        if (MIAPushNotificationProvider.this.callback != null)
                            MIAPushNotificationProvider.this.callback.onRequested();

                        dialog.dismiss();
                    }
                });

        return builder;
    }

    /**
     * Returns true unconditionally, so checkPermissions depends only on the two stored flags.
     */
    private boolean pushServiceIsSupported() {
        return true;
    }

    /**
     * Invoked after the user answers the permission dialog, whichever button was pressed.
     */
    public interface OnAfterRequest {
        void onRequested();
    }

}
