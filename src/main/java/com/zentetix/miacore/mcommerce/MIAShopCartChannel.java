package com.zentetix.miacore.mcommerce;

/**
 * A named place for a cart in the shop cart service (the app uses one, "testChannel"): the cart
 * last answered for it, null until one is created.
 */
public class MIAShopCartChannel {

    private final String id;
    private MIAShopCart cart;

    public MIAShopCartChannel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public MIAShopCart getCart() {
        return cart;
    }

    public void setCart(MIAShopCart cart) {
        this.cart = cart;
    }
}
