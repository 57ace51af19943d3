package com.zentetix.miacore.mcommerce;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A shop cart as the cart service (ecommerce/cart.php) answers it: cart_id ("&lt;cart&gt;:&lt;session
 * id&gt;"), items (its lines), count (the pieces in it), total and currency. The JSON it was read
 * from is kept, so that the cart can be stored and read back.
 */
public class MIAShopCart {

    /**
     * The cart's id: the cart and the session it belongs to, as "&lt;cart&gt;:&lt;session id&gt;", plus
     * the token of the user who checks it out (set by the app, never stored).
     */
    public static class CartId {
        private final String sessionID;
        private String userToken;

        CartId(String cartId) {
            // "c7:5f2a" gives session id "5f2a"; an id without a colon is a session of its own
            int colon = cartId.indexOf(':');
            this.sessionID = colon >= 0 ? cartId.substring(colon + 1) : cartId;
        }

        public String getSessionID() {
            return sessionID.length() > 0 ? sessionID : null;
        }

        public String getUserToken() {
            return userToken;
        }

        public void setUserToken(String userToken) {
            this.userToken = userToken;
        }
    }

    private final JSONObject json;
    private final CartId cartId;
    private final ArrayList<MIAShopItem> items = new ArrayList<MIAShopItem>();
    private final int count;
    private final double total;
    private final String currency;

    private MIAShopCart(JSONObject json) {
        this.json = json;
        this.cartId = new CartId(json.optString("cart_id"));

        int pieces = 0;
        JSONArray lines = json.optJSONArray("items");
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line != null) {
                    items.add(new MIAShopItem(line));
                    pieces += Math.max(0, (int) line.optDouble("qty", 1));
                }
            }
        }
        // the server's count wins; without one the pieces of the lines are counted
        this.count = json.has("count") ? json.optInt("count", pieces) : pieces;
        this.total = json.optDouble("total", 0);
        this.currency = json.optString("currency");
    }

    /**
     * The cart of a cart service answer, or null when the answer holds no cart (no cart_id).
     */
    public static MIAShopCart fromJSON(JSONObject json) {
        if (json == null || json.optString("cart_id").length() == 0) {
            return null;
        }
        return new MIAShopCart(json);
    }

    public JSONObject toJSON() {
        return json;
    }

    public CartId getCartId() {
        return cartId;
    }

    public ArrayList<MIAShopItem> getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

    public double getTotal() {
        return total;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * The line of that id, null when the cart holds none.
     */
    public MIAShopItem getItemWithId(String uniqueId) {
        for (MIAShopItem item : items) {
            if (item.getUniqueId().equals(uniqueId)) {
                return item;
            }
        }
        return null;
    }
}
