package com.zentetix.miacore.social;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.sharers.EmailSharer;
import com.zentetix.miacore.social.sharers.FacebookSharer;
import com.zentetix.miacore.social.sharers.Sharer;
import com.zentetix.miacore.social.sharers.TwitterSharer;
import com.zentetix.miacore.social.sharers.WhatsappSharer;

import java.util.HashMap;

/**
 * Hands a share to the handler of the chosen target: Facebook goes through the SDK, Twitter,
 * WhatsApp and email start the chosen app for a result (the result codes SharePanel turns into
 * loyalty calls), SMS/MMS and any other app are started with the message as plain text. The share
 * runs on the UI thread, whatever thread dispatches it.
 */
public class ShareIntentDispatcher
{
    public enum IntentType
    {
        FACEBOOK, TWITTER, WHATSAPP, EMAIL, MESSAGE, GENERIC
    }

    public static void dispatchIntent(IntentType intentType, Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents)
    {
        Logger.onChannel(Channel.DEBUG, "# DISPATCHING SHARE AS " + intentType);

        final Sharer sharer = createSharer(intentType, activity, resolveInfo, contents);

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sharer.share();
            }
        });
    }

    private static Sharer createSharer(IntentType intentType, Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents)
    {
        switch (intentType)
        {
            case FACEBOOK:
                return new FacebookSharer(activity, resolveInfo, contents);
            case TWITTER:
                return new TwitterSharer(activity, resolveInfo, contents);
            case WHATSAPP:
                return new WhatsappSharer(activity, resolveInfo, contents);
            case EMAIL:
                return new EmailSharer(activity, resolveInfo, contents);
            case MESSAGE:
                return new TextSharer(activity, resolveInfo, contents, true);
            default:
                return new TextSharer(activity, resolveInfo, contents, false);
        }
    }

    /**
     * Sends the built message as plain text straight to the chosen app. Messaging apps get it also
     * as sms_body, the extra they fill their composer from.
     */
    private static class TextSharer extends Sharer
    {
        private final boolean message;

        TextSharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents, boolean message)
        {
            super(activity, resolveInfo, contents);
            this.message = message;
        }

        @Override
        public void share()
        {
            Logger.onChannel(Channel.DEBUG, "# SHARING WITH " + (message ? "message" : "generic") + " intent");

            String text = buildMessage();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (message)
                intent.putExtra("sms_body", text);
            else if (Title != null && Title.length() > 1)
                intent.putExtra(Intent.EXTRA_SUBJECT, Title);
            activity.startActivity(intent);
        }
    }
}
