package com.zentetix.miacore.social.channels;

import org.json.JSONObject;

/**
 * The outcome of a SocialChannel call: the user's data on success, or the reason of a failure
 * (null when the user cancelled).
 */
public interface OnResponseListener
{
    void onSuccess(JSONObject data);

    void onError(String message);
}
