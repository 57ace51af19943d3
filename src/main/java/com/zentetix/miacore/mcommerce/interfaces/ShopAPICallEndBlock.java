package com.zentetix.miacore.mcommerce.interfaces;

import org.json.JSONObject;

/**
 * The end of a shop API call: extra is the call's own data (the cart or channel concerned, or the
 * failure), response the server's answer (null when none came) and success whether it holds no
 * error. It is called on the thread that ran the call.
 */
public interface ShopAPICallEndBlock {
    void onCallback(Object extra, JSONObject response, boolean success);
}
