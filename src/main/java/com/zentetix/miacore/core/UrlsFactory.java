/*
 * Builds endpoint URLs from fixed base addresses held as constants. Most methods append query
 * parameters to those bases by plain string concatenation. getCdnUrl is the one builder that reads
 * app state: it joins the configured "base_cdn" value, the user_id string resource, a WIDTHxHEIGHT
 * folder and the given path.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.File;

public class UrlsFactory {
	public static final String FONTS_URL = "http://appman.appbuilder.example/fonts_android.zip";
	public static final String NEWS_BASE_LOCATION_URL = "http://api.appbuilder.example/v2/getnews.php";
    public static final String ROOMS_BASE_URL = "http://api.appbuilder.example/v2/bbliverate/";
    public static final String ROOMS_RESERVE_URL = "https://bbliverate.com/apibe/bookReservation.php";
    public static final String USER_ACTIONS_BASE_URL = "http://api.appbuilder.example/v2/comments/";
    public static final String USER_GET_COMMENTS_URL = "https://api.appbuilder.example/v2/comments/getcomments.php";
    public static final String USER_POST_COMMENTS_URL = "https://api.appbuilder.example/v2/comments//postcomment.php";
    public static final String TILES_URL = "https://api.appbuilder.example/v2/gettileboard.php";
    public static final String BASE_SETTINGS_URL = "http://api.appbuilder.example/v2/getsettings.php";
    public static final String SERVER_LOG_URL = "http://api.appbuilder.example/v2/storelog.php";
    public static final String LOYALTY_MANAGER_URL = "https://api.appbuilder.example/v2/loyalty/loyaltymanager.php";

    public static final String ZENTETIX_BASE_URL = "http://appman.appbuilder.example";


    public static String getNewsLocationUrl(String userId){
    	// Only userId varies; the location id and filter type are fixed in the string.
    	return NEWS_BASE_LOCATION_URL +"?userid="+userId+"&location_id=4fd89b7901855&filter_type=locations";
    }

    public static String getRoomBaseUrl() {
        return ROOMS_BASE_URL;
    }

    public static String getRoomReserveUrl() {
        return ROOMS_RESERVE_URL;
    }

    public static String getUserComments(String userId, String controller_id, String instance_id, String guid, String token, String limit) {
        String u = USER_GET_COMMENTS_URL;
        u += "?userid="+ userId;
        u += "&section="+ controller_id;
        u += "&instance="+ instance_id;
        u += "&contentid="+ guid;
        u += "&token="+token;

        // limit must not be null; an empty limit leaves the parameter off.
        if (limit.length() > 0) u += "&limit=" + limit;

        return u;
    }

    public static String getPostUserComments() {
        return USER_POST_COMMENTS_URL;
    }

    public static String getUserRecipient(String userId, String token, String instance_id, String navigation_id, String guid) {
        // Reuses the post-comments address with task=get_recipient. instance_id is sent as
        // section, navigation_id as contentid and guid as uniqid.
        String u = USER_POST_COMMENTS_URL;
        u += "?userid="+userId;
        u += "&section=" + instance_id;
        u += "&task=get_recipient";
        u += "&token=" + token;
        u += "&uniqid=" + guid;
        u += "&contentid=" + navigation_id;

        return u;
    }

    public static String getTilesUrl(String userId, String token, String ccode) {
        return TILES_URL + "?userid=" + userId + "&token=" + token + "&ccode=" + ccode;
    }

    public static String getSettingsUpdateUrl(String userId, long updateTimeStamp, String platform, String appVersion) {
        // The platform value Android and the app_version value 3 are fixed in the string. The
        // platform argument is sent under density and appVersion under version_code.
        return BASE_SETTINGS_URL + "?userid=" + userId + "&dbtimestamp=" + updateTimeStamp + "&platform=Android&app_version=3" + "&density=" + platform + "&version_code=" + appVersion;
    }

    public static String getServerLog() {
        return SERVER_LOG_URL;
    }

    public static String getRegisterPoints(String user_id, String user_token, String ccode, String section, String coins_for_token) {
        return LOYALTY_MANAGER_URL + "?token=" + user_id + "&userid=" + user_token + "&message=" + ccode +  "&channel=" + section +  "&value=" +  coins_for_token + "&task=trackshare";
    }

    /**
     * A dimension of 0 counts as missing. For example, a width of 300 with a height of 0 gives the
     * folder "300x300", and 0 with 0 gives "1024x1024".
     */
    public static String getCdnUrl(String url, int referenceWidth, int referenceHeight) {
        String width = "0";
        try {
            width =  String.valueOf(referenceWidth);
        }
        catch (Exception e) {};

        String height = "0";
        try {
            height = String.valueOf(referenceHeight);
        }
        catch (Exception e) {};

        // A missing dimension takes the other one; both missing default to 1024
        if (!width.equalsIgnoreCase("0") && height.equalsIgnoreCase("0")) height = width;
        if (width.equalsIgnoreCase("0") && !height.equalsIgnoreCase("0")) width = height;
        if (width.equalsIgnoreCase("0") && height.equalsIgnoreCase("0")) width = height = "1024";

        // Produces base_cdn + user_id + "/" + WxH + "/" + url, so base_cdn is expected to carry
        // its own trailing separator.
        url = IPConstants.getKeySafely("base_cdn") + MIABundle.getInstance().getApplicationContext().getResources().getString(R.string.user_id) + File.separator + width + "x" + height + File.separator + url;
        Logger.onChannel(Channel.DEBUG, "# CDN URL : " + url);

        return url;
    }

    public static String getFontsUrl() {
        return FONTS_URL;
    }

    public static String getLoyaltyManagerUrl() {
        return LOYALTY_MANAGER_URL;
    }

    public static String getZentetixBaseUrl() {
        return ZENTETIX_BASE_URL;
    }
}
