/*
 * Posts the shared content to the user's Facebook feed through SimpleFacebook and, once a post
 * succeeds, reports it to the loyalty service. share builds a public Feed from the fields that
 * Sharer parsed. If the library already holds an access token, share publishes at once. Otherwise
 * it parks the feed and its listener in two fields and starts a login with this object as the
 * listener, and onLogin publishes the parked feed. These two fields are the only state shared
 * between share and onLogin.
 */
package com.zentetix.miacore.social.sharers;

import android.app.Activity;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Privacy;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.HashMap;
import java.util.List;

/**
 * Facebook share handler
 */
public class FacebookSharer extends Sharer implements OnLoginListener
{
    /**
     * Feed waiting for login to finish; set only by share when no token is available, and cleared
     * by onLogin after publishing.
     */
    private Feed feedForCallback = null;
    private OnPublishListener onPublishListenerForCallback = null;

    public FacebookSharer(final Activity activity, final ResolveInfo _resolveInfo, final HashMap<String, Object> _contents)
    {
        super(activity, _resolveInfo, _contents);
    }

    @Override
    public void share()
    {
        Logger.onChannel(Channel.DEBUG, "# SHARING WITH FacebookSharer");

        final OnPublishListener onPublishListener = new OnPublishListener()
        {
            @Override
            public void onComplete(final String s)
            {
                Logger.onChannel(Channel.DEBUG, "# COMPLETED! POST-ID : " + s);
                // Builds the loyalty request from the app's user id, the session token, the new
                // post id, the current Facebook token, and the section and content ids, each id
                // falling back to an empty string when it is missing from contents.
                HashMap<String, String> map = new HashMap<>();
                map.put("userid", activity.getResources().getString(R.string.user_id));
                map.put("token", SessionProvider.getSessionToken(activity));
                map.put("post_id", s);
                map.put("access_token", SimpleFacebook.getInstance().getAccessToken().getToken());
                map.put("content_type", (contents.get("sectionId") != null) ? contents.get("sectionId").toString() : "");
                map.put("content_id", (contents.get("contentId") != null) ? contents.get("contentId").toString() : "");

                LoyaltyManager.loyaltyCall(activity, map, LoyaltyManager.CallType.SHARE_FACEBOOK);
            }
        };

        final Feed.Builder builder = new Feed.Builder();

        if (Title != null && Title.length() > 1)                 builder.setName(Title);
        if (Description != null && Description.length() > 1)     builder.setDescription(Description);
        if (Url != null && Url.length() > 1)                     builder.setLink(Url);
        if (Image != null && Image.length() > 1)                 builder.setPicture(Image);

        // With no usable Url or Image, the post still gets a link: the app's default URL.
        if ((Url == null || Url.length() <= 1) && (Image == null || Image.length() <= 1)) {
            builder.setLink(IPConstants.getKeySafely("app_std_app_default_url"));
        }

        Privacy privacy = new Privacy.Builder().setPrivacySettings(Privacy.PrivacySettings.EVERYONE).build();
        builder.setPrivacy(privacy);
        builder.setCaption(activity.getResources().getString(R.string.app_name));

        final Feed feed = builder.build();

        // Publishes immediately only when the instance, its access token and its token string are
        // all present; if any one is missing, control goes to the login path.
        if (SimpleFacebook.getInstance() != null && SimpleFacebook.getInstance().getAccessToken() != null && SimpleFacebook.getInstance().getToken() != null)
        {
            // make the API call
            SimpleFacebook.getInstance().publish(feed, true, onPublishListener);
        }
        else
        {
            feedForCallback                 = feed;
            onPublishListenerForCallback    = onPublishListener;

            // log in first; the pending feed is published in onLogin
            SimpleFacebook.getInstance(activity).login(this);
        }
    }

    @Override
    public void onLogin(String s, List<Permission> list, List<Permission> list1)
    {
        // Both fields must be set, so a login with nothing parked publishes nothing; clearing them
        // afterwards stops a later login from posting the same feed again.
        if (feedForCallback != null && onPublishListenerForCallback != null)
        {
            // make the API call
            SimpleFacebook.getInstance().publish(feedForCallback, true, onPublishListenerForCallback);

            feedForCallback = null; onPublishListenerForCallback = null;
        }
    }

    /**
     * Cancel, exception and failure leave any parked feed in place, so it is published on the next
     * onLogin this instance receives.
     */
    @Override
    public void onCancel() { }

    @Override
    public void onException(Throwable throwable) { }

    @Override
    public void onFail(String s) { }
}
