package com.zentetix.miacore.mcommerce;

import org.json.JSONObject;

/**
 * One line of a shop cart, as the cart service answered it: uniqueid (the line's id), productid,
 * title, image, size, qty and price (the unit price in the cart's currency).
 */
public class MIAShopItem {

    private final JSONObject item;

    public MIAShopItem(JSONObject item) {
        this.item = item != null ? item : new JSONObject();
    }

    /**
     * The line's own JSON: changes made to it (the cart screen rewrites image and qty) stay in the
     * line.
     */
    public JSONObject getItem() {
        return item;
    }

    public String getUniqueId() {
        return item.optString("uniqueid");
    }
}
