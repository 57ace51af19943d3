/*
 * Runs on the IntentService worker thread, fetches a push token for the gcm_sender_id resource and
 * hands it to MIAPushNotificationProvider. That provider records permission as granted and stores
 * the token locally and on the push server.
 */
package com.zentetix.miacore.push;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

/**
 * Use this Service to register with the GCM servers to receive push notifications
 */
public class MIARegistrationIntentService extends IntentService {

    private static final String TAG = "MIARegistrationIntentService";

    private MIAPushNotificationProvider provider;

    public MIARegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // No callback is passed, since nothing waits on this instance.
            this.provider = new MIAPushNotificationProvider(this, null);

            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // If getToken throws, this line is never reached, so both flags stay unset and
            // checkPermissions will show the dialog again.
            provider.grantPermissions();
            provider.storeLocalDeviceToken(token);
            provider.storeRemoteDeviceToken(token);

            Logger.onChannel(Channel.DEBUG, token);

        } catch (Exception e) {
            // Registration failures are ignored
        }
    }

}
