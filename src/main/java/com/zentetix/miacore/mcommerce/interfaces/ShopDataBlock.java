package com.zentetix.miacore.mcommerce.interfaces;

import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopItem;

/**
 * The end of an item request (add, update, remove). requestData is the server's answer as a
 * JSONObject whose nested values stay as parsed (an "error" is a map holding code and message),
 * or null when no answer came; status tells whether the request succeeded; item is the line
 * concerned and cart the cart after the change (both may be null on failure). It is called on the
 * thread that ran the request.
 */
public interface ShopDataBlock {
    void onCallback(Object requestData, boolean status, MIAShopItem item, MIAShopCart cart);
}
