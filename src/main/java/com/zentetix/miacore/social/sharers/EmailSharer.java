/*
 * Shares the text built by Sharer through one specific email app, chosen by the ResolveInfo given
 * to the constructor.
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
 * Emails share handler
 */
public class EmailSharer extends Sharer
{
    public EmailSharer(final Activity _activity, final ResolveInfo _resolveInfo, final HashMap<String, Object> _contents)
    {
        super(_activity, _resolveInfo, _contents);
    }

    @Override
    public void share()
    {
        Logger.onChannel(Channel.DEBUG, "# SHARING WITH EmailSharer");

        Intent email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type marks the intent as an email; the explicit component set below
        // still decides which app opens it.
        email.setType("message/rfc822");
        // A title of one character or less gives an empty subject.
        email.putExtra(Intent.EXTRA_SUBJECT, (Title != null && Title.length() > 1) ? Title : "");
        email.putExtra(Intent.EXTRA_TEXT, buildMessage());
        email.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
        email.addCategory(Intent.CATEGORY_LAUNCHER);
        // The result comes back to the activity's onActivityResult under EMAIL_CODE.
        activity.startActivityForResult(email, PackageRetriever.EMAIL_CODE);
    }
}
