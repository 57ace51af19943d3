/*
 * Sends the message built by Sharer as plain text to the specific app described by the
 * ResolveInfo, through an explicit ACTION_SEND intent.
 */
package com.zentetix.miacore.social.sharers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.PackageRetriever;

import java.util.HashMap;

/**
 * Whatsapp share handler
 */
public class WhatsappSharer extends Sharer
{
    public WhatsappSharer(final Activity activity, final ResolveInfo _resolveInfo, final HashMap<String, Object> _contents)
    {
        super(activity, _resolveInfo, _contents);
    }

    @Override
    public void share()
    {
        Logger.onChannel(Channel.DEBUG, "# SHARING WITH WhatsappSharer");

        Intent whatsapp = new Intent(Intent.ACTION_SEND);
        // Sets the same action that the constructor already set.
        whatsapp.setAction(Intent.ACTION_SEND);
        // The explicit component sends the intent straight to the app in the ResolveInfo.
        whatsapp.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
        whatsapp.addCategory(Intent.CATEGORY_LAUNCHER);
        whatsapp.putExtra(Intent.EXTRA_TEXT, buildMessage());
        // The result comes back to the activity's onActivityResult under WHATSAPP_CODE.
        activity.startActivityForResult(whatsapp, PackageRetriever.WHATSAPP_CODE);
    }
}
