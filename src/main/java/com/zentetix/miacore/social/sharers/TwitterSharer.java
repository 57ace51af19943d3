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
 * Twitter share handler
 */
public class TwitterSharer extends Sharer
{

    public TwitterSharer(final Activity _activity, final ResolveInfo _resolveInfo, final HashMap<String, Object> _contents)
    {
        super(_activity, _resolveInfo, _contents);
    }

    @Override
    public void share()
    {
        Logger.onChannel(Channel.DEBUG, "# SHARING WITH TwitterSharer");

        Intent twitter = new Intent(Intent.ACTION_VIEW);
        // Replaces the action given to the constructor, so the intent goes out as ACTION_SEND.
        twitter.setAction(Intent.ACTION_SEND);
        twitter.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
        twitter.addCategory(Intent.CATEGORY_LAUNCHER);
        twitter.putExtra(Intent.EXTRA_TEXT, buildMessage());
        // The result comes back to the activity's onActivityResult under TWITTER_CODE.
        activity.startActivityForResult(twitter, PackageRetriever.TWITTER_CODE);
    }
}
