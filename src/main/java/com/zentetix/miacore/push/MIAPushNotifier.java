/*
 * Turns a MIANotification into a system notification. notify first asks PushHistory whether the
 * message is new, then creates the notification channel on Android O and later, builds and posts
 * the notification, and finally runs the optional callback. One random ID is drawn per instance
 * and reused as the PendingIntent request code, the value passed to the history check and the
 * posted notification's ID.
 */
package com.zentetix.miacore.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.Random;

public class MIAPushNotifier {

    /**
     * Zero marks an ID that has not been drawn yet; getNotificationId fills it on first use.
     */
    private int notificationId = 0;

    Context context;

    public MIAPushNotifier(Context context) {
        this.context = context;
    }

    private NotificationCompat.Builder notificationBuilder(Context activity, MIANotification notification) {
        int requestID = getNotificationId();
        Intent intent = notification.getIntent();
        // Using the notification ID as the request code keeps PendingIntents from different
        // notifier instances apart. FLAG_UPDATE_CURRENT replaces the extras if the same code is
        // reused.
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(activity)
                .setSmallIcon(notification.getIcon())
                .setContentText(notification.getText())
                .setSound(notification.getSound())
                .setContentIntent(pendingIntent)
                .setTicker(notification.getTitle())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(notification.getTitle())
                .setChannelId(this.getChannelId())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getText()));
    }

    /**
     * Send and display a push notification to the device screen
     *
     * @param notification the notification to display
     * @param callback     called after the notification is shown, may be null
     */
    public void notify(MIANotification notification, NotificationCallback callback) {
        PushHistory history = new PushHistory(this.context);
        NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Skip notifications that are not new according to the push history
        if (!history.isANewNotification(notification.getCollapseKey(),
                notification.getInstance(),
                getNotificationId(),
                notification.getFrom(),
                notification.getSentTime(),
                notification.getMessageId())) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an ID that already exists keeps that channel's settings, so
            // the sound and importance set here take effect only the first time.
            NotificationChannel channel = new NotificationChannel(this.getChannelId(), this.getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(notification.getSound(), audioAttributes);

            mNotificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder mBuilder = this.notificationBuilder(this.context, notification);
        if (mBuilder == null) {
            return;
        }
        // Posted under the same ID that was passed to PushHistory and used for the PendingIntent.
        mNotificationManager.notify(getNotificationId(), mBuilder.build());

        if (callback != null)
            callback.onAfterNotified(notification);


        Logger.onChannel(Channel.DEBUG, "#PUSH RECEIVED WITH CONTENT: " + notification.toString());
    }

    private String getChannelId() {
        // For an app named Demo the ID is demo__channel. The builder and the channel created in
        // notify use the same value, which links the notification to that channel.
        return this.context.getString(R.string.app_name).toLowerCase() + "__channel";
    }

    private String getChannelName() {
        return this.context.getString(R.string.app_name);
    }

    /**
     * Return the random ID of the notification, generated on first use
     */
    public int getNotificationId() {
        // Any int can be drawn, negative values included. Zero doubles as the unset marker.
        if (this.notificationId == 0)
            this.notificationId = new Random().nextInt();
        return this.notificationId;
    }

    /**
     * The interface Notification callback.
     */
    public interface NotificationCallback {
        void onAfterNotified(MIANotification notification);
    }

}
