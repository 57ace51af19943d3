package com.zentetix.miacore.mcommerce.interfaces;

import com.zentetix.miacore.mcommerce.MIAShopCart;

/**
 * The end of a cart request (create, refresh). cart is the cart the server answered, or on failure
 * the last cart known for the channel (null when there is none); response is the server's answer
 * (a JSONObject) or the failure; status tells whether the server answered the cart. It is called
 * on the thread that ran the request.
 */
public interface ShopCartBlock {
    void onCallback(MIAShopCart cart, Object response, boolean status);
}
