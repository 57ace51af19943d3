/*
 * Base for the share handlers: the constructor pulls the shared item's fields out of the contents
 * map into strings, and subclasses call buildMessage or buildMessengerMessage from their share
 * method to get the text to send. Missing entries become empty strings, and a missing or empty Url
 * becomes the app's default URL. A non-empty Image name is expanded into a full CDN address before
 * any message is built. Throughout, a string of length one or less counts as absent.
 */
package com.zentetix.miacore.social.sharers;

import android.app.Activity;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

/**
 * Template for social media share handlers
 */
public abstract class Sharer
{
    protected Activity activity = null;
    protected ResolveInfo resolveInfo = null;
    protected HashMap<String, Object> contents = null;
    protected HashMap<String, String> adMap = null;

    protected String Id = "";
    protected String Url = "";
    protected String Title = "";
    protected String Description = "";
    protected String Image = "";
    protected String sectionId = "";
    protected String contentType = "";
    protected String contentId = "";

    /**
     * contents must not be null, since every field is read from it with get.
     */
    public Sharer(final Activity _activity, final ResolveInfo _resolveInfo, final HashMap<String, Object> _contents)
    {
        activity = _activity;
        resolveInfo = _resolveInfo;
        contents = _contents;

        Id = (contents.get("Id") != null) ? contents.get("Id").toString() : "";
        // Only null and the empty string fall back to the default URL.
        Url = ((contents.get("Url") != null) && !"".equals(contents.get("Url"))) ? contents.get("Url").toString() : IPConstants.getKeySafely("app_std_app_default_url");

        Title = (contents.get("Title") != null) ? contents.get("Title").toString() : "";
        Description = (contents.get("Description") != null) ? contents.get("Description").toString() : "";
        Image = (contents.get("Image") != null) ? contents.get("Image").toString() : "";
        sectionId = (contents.get("sectionId") != null) ? contents.get("sectionId").toString() : "";
        // contentType is read from the sectionId key, so it always equals sectionId.
        contentType = (contents.get("sectionId") != null) ? contents.get("sectionId").toString() : "";
        contentId = (contents.get("contentId") != null) ? contents.get("contentId").toString() : "";

        // The image path is sized to the screen width on both sides; for example, a
        // 1080-pixel-wide screen and Image a.jpg give base_cdn + user_id + /1080x1080/a.jpg.
        if (Utils.isNotEmpty(Image) && Image.length() > 1)
            Image = IPConstants.getKeySafely("base_cdn") + activity.getResources().getString(R.string.user_id) + "/" +
                    activity.getResources().getDisplayMetrics().widthPixels + "x" +
                    activity.getResources().getDisplayMetrics().widthPixels + "/" + Image;
    }

    public abstract void share();

    protected String buildMessage()
    {
        String message = "";

        if (Title != null && Title.length() > 1)                 message += Title;
        if (message.length() > 1)                                message += "\n";
        if (Description != null && Description.length() > 1)      message += Description;
        if (message.length() > 1)                                message += "\n";

        if (Url != null && Url.length() > 1)                     message += Url;
        else if (Image != null && Image.length() > 1)            message += Image;
        else                                                     message += IPConstants.getKeySafely("app_std_app_default_url");

        if (message.length() > 1)                                message += "\n";

        message += activity.getResources().getString(R.string.shared_by);
        message += " ";
        message += activity.getResources().getString(R.string.app_name);

        Logger.onChannel(Channel.DEBUG, "# message to be shared : \n" + message);
        return message;
    }

    /**
     * Returns only the link, chosen in the same order as buildMessage: Url, then Image, then the
     * default URL.
     */
    protected String buildMessengerMessage()
    {
        String message = "";

        if (Url != null && Url.length() > 1)                     message += Url;
        else if (Image != null && Image.length() > 1)            message += Image;
        else                                                     message += IPConstants.getKeySafely("app_std_app_default_url");

        Logger.onChannel(Channel.DEBUG, "# message to be shared : \n" + message);
        return message;
    }
}
