package com.zentetix.miacore.push;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.zentetix.miacore.core.UIService;

import org.json.JSONObject;

/**
 * Define a GcmListenerService to process incoming push messages.
 */
public class MIAGcmListenerService extends GcmListenerService {

    /**
     * Called when a push message is received
     *
     * @param from the sender of the message
     * @param data the message payload
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        MIAPushNotifier notifier = new MIAPushNotifier(MIAGcmListenerService.this);
        MIANotification notification = new MIANotification(MIAGcmListenerService.this, data);
        // No callback is needed here; notify skips onAfterNotified when it is null.
        MIAPushNotifier.NotificationCallback notificationCallback = null;
        notifier.notify(notification, notificationCallback);

        //Show data (action mode) from push message
        if (notification.getArgs() != null) {
            JSONObject jdata = notification.getArgs();
            UIService.showActionDialog(null,
                    jdata.optString("message", ""),
                    jdata.optString("value", "0"),
                    null,
                    jdata.optString("ui_tmpl", ""));
        }
    }

}
