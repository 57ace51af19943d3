package com.zentetix.miacore.mcommerce;

import android.content.Context;

import com.google.gson.Gson;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shop cart: channels (named places for a cart), each holding the cart last answered by
 * the cart service (ecommerce/cart.php, through MIAShopAPICall), and the listeners told the
 * cart's count. The channels and their carts' lines are kept in the ObjectStore, and so is the
 * session of the cart in use ("cart_session_id"), so the cart outlives the app.
 *
 * Cart service tasks: create (a new cart, or the cart of session_id when it still exists), get,
 * additem (productid, qty, options: the chosen size... as JSON), updateitem and removeitem (itemid:
 * the line's uniqueid, qty), checkout (the cart becomes an order to be paid; token of the user;
 * answers redirect, the payment page). Each answers the cart: cart_id, items, count, total,
 * currency (additem also the line added, as "item"); an error answers {"error": {code, message}}.
 */
public class MIAShopCartService {

    private static final String STORE_CHANNELS = "mia_shop_cart_channels";
    private static final String STORE_SESSION = "cart_session_id";

    private static MIAShopCartService service;

    private final Context context;
    private final ObjectStore objectStore;
    private final LinkedHashMap<String, MIAShopCartChannel> channels = new LinkedHashMap<String, MIAShopCartChannel>();
    private final CopyOnWriteArrayList<OnCartUpdated> onCartUpdatedListeners = new CopyOnWriteArrayList<OnCartUpdated>();
    private String currentChannelId;

    private MIAShopCartService(Context context) {
        this.context = context.getApplicationContext();
        this.objectStore = new ObjectStore(this.context);
        restoreChannels();
    }

    /**
     * Starts the service once for the app (the application does it at its start), with the
     * channels kept from the last run.
     */
    public static synchronized void startService(Context context) {
        if (service == null) {
            service = new MIAShopCartService(context);
        }
    }

    /**
     * The running service, null before startService.
     */
    public static MIAShopCartService getService() {
        return service;
    }

    // CHANNELS

    public synchronized MIAShopCartChannel getChannelWithId(String id) {
        return id != null ? channels.get(id) : null;
    }

    /**
     * A new empty channel of that id (the one already there when the id is taken).
     */
    public synchronized MIAShopCartChannel createNewChannelWithId(String id) {
        MIAShopCartChannel channel = channels.get(id);
        if (channel == null) {
            channel = new MIAShopCartChannel(id);
            channels.put(id, channel);
            saveChannels();
        }
        return channel;
    }

    /**
     * Drops the channel and its cart (an order was completed): later refreshes find no channel.
     */
    public synchronized void removeChannelWithId(String id) {
        if (channels.remove(id) != null) {
            saveChannels();
        }
        if (id != null && id.equals(currentChannelId)) {
            currentChannelId = null;
        }
    }

    // CARTS

    /**
     * Asks the cart service for a cart for the channel: body holds userid, the session_id of the
     * cart to resume (the service answers a new cart when that one is gone) and the request
     * method.
     */
    public void createNewCartForChannel(final MIAShopCartChannel channel, JSONObject body, final ShopCartBlock block) {
        if (channel == null) {
            if (block != null) {
                block.onCallback(null, null, false);
            }
            return;
        }
        new MIAShopAPICall(context, "create", body).execute(new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object extra, JSONObject response, boolean success) {
                MIAShopCart cart = success ? MIAShopCart.fromJSON(response) : null;
                if (cart != null) {
                    keep(channel, cart);
                }
                if (block != null) {
                    block.onCallback(cart != null ? cart : channel.getCart(), response, cart != null);
                }
            }
        });
    }

    /**
     * Asks the cart service for the channel's cart as it is now. A channel still without a cart
     * gets one (the stored session's when it still exists). When the service no longer knows the
     * cart, the channel's cart and the stored session are dropped, so that the next add starts a
     * new cart; on other failures block gets the last cart known.
     */
    public void updateCartForChannel(final MIAShopCartChannel channel, final ShopCartBlock block) {
        if (channel == null) {
            if (block != null) {
                block.onCallback(null, null, false);
            }
            return;
        }
        MIAShopCart known = channel.getCart();
        if (known == null) {
            JSONObject body = new JSONObject();
            put(body, "session_id", objectStore.contains(STORE_SESSION) ? objectStore.get(STORE_SESSION, String.class) : null);
            createNewCartForChannel(channel, body, block);
            return;
        }
        JSONObject body = new JSONObject();
        put(body, "session_id", known.getCartId().getSessionID());
        new MIAShopAPICall(context, "get", body).execute(new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object extra, JSONObject response, boolean success) {
                MIAShopCart cart = success ? MIAShopCart.fromJSON(response) : null;
                if (cart != null) {
                    keep(channel, cart);
                } else if (isCartGone(response)) {
                    forget(channel);
                }
                if (block != null) {
                    block.onCallback(cart != null ? cart : channel.getCart(), response, cart != null);
                }
            }
        });
    }

    /**
     * Adds quantity pieces of the product item (its uniqueid) to the channel's cart, with the
     * chosen options (size...).
     */
    public void addItem(JSONObject item, final MIAShopCartChannel channel, JSONObject customOptions, int quantity, final ShopDataBlock block) {
        JSONObject body = cartBody(channel);
        if (body == null || item == null) {
            failed(block);
            return;
        }
        put(body, "productid", item.optString("uniqueid"));
        put(body, "qty", String.valueOf(quantity));
        put(body, "options", customOptions != null ? customOptions.toString() : "{}");
        new MIAShopAPICall(context, "additem", body).execute(itemCallback(channel, block, null));
    }

    /**
     * Sets the quantity of the line of that id.
     */
    public void updateItemWithId(String uniqueId, int quantity, MIAShopCartChannel channel, ShopDataBlock block) {
        JSONObject body = cartBody(channel);
        if (body == null || uniqueId == null) {
            failed(block);
            return;
        }
        put(body, "itemid", uniqueId);
        put(body, "qty", String.valueOf(quantity));
        new MIAShopAPICall(context, "updateitem", body).execute(itemCallback(channel, block, uniqueId));
    }

    /**
     * Takes the line of that id out of the cart.
     */
    public void removeItemWithId(String uniqueId, MIAShopCartChannel channel, ShopDataBlock block) {
        JSONObject body = cartBody(channel);
        if (body == null || uniqueId == null) {
            failed(block);
            return;
        }
        final MIAShopItem removed = channel.getCart().getItemWithId(uniqueId);
        put(body, "itemid", uniqueId);
        new MIAShopAPICall(context, "removeitem", body).execute(itemCallback(channel, block, null, removed));
    }

    /**
     * Turns the channel's cart into an order, for the user whose token the cart id holds; the
     * answer's "redirect" is the page where it is paid. block gets the channel.
     */
    public void checkoutCartOfChannel(final MIAShopCartChannel channel, final ShopAPICallEndBlock block) {
        JSONObject body = cartBody(channel);
        if (body == null) {
            if (block != null) {
                block.onCallback(channel, null, false);
            }
            return;
        }
        put(body, "token", channel.getCart().getCartId().getUserToken());
        new MIAShopAPICall(context, "checkout", body).execute(new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object extra, JSONObject response, boolean success) {
                if (block != null) {
                    block.onCallback(channel, response, success);
                }
            }
        });
    }

    /**
     * See MIAShopAPICall.regenerateCurrentCart: the stored session is dropped and the channel in
     * use gets a new empty cart; every listener is told the new count (0 when none came). With no
     * channel in use there is nothing to regenerate and onSuccess is called at once.
     */
    void regenerateCurrentCart(final ShopAPICallEndBlock onSuccess, final ShopAPICallEndBlock onFailure) {
        objectStore.remove(STORE_SESSION);
        final MIAShopCartChannel channel = getChannelWithId(currentChannelId);
        if (channel == null) {
            if (onSuccess != null) {
                onSuccess.onCallback(null, null, true);
            }
            return;
        }
        forget(channel);
        new MIAShopAPICall(context, "create", new JSONObject()).execute(new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object extra, JSONObject response, boolean success) {
                MIAShopCart cart = success ? MIAShopCart.fromJSON(response) : null;
                if (cart != null) {
                    keep(channel, cart);
                }
                callOnCartUpdatedListeners(cart != null ? cart.getCount() : 0);
                ShopAPICallEndBlock end = cart != null ? onSuccess : onFailure;
                if (end != null) {
                    end.onCallback(cart != null ? cart : channel, response, cart != null);
                }
            }
        });
    }

    // LISTENERS

    public void addOnCartUpdatedListener(OnCartUpdated listener) {
        if (listener != null) {
            onCartUpdatedListeners.addIfAbsent(listener);
        }
    }

    public void removeOnCartUpdatedListener(OnCartUpdated listener) {
        onCartUpdatedListeners.remove(listener);
    }

    public void callOnCartUpdatedListeners(int count) {
        for (OnCartUpdated listener : onCartUpdatedListeners) {
            listener.onCartItemsCountChanged(count);
        }
    }

    // HELPERS

    private ShopAPICallEndBlock itemCallback(MIAShopCartChannel channel, ShopDataBlock block, String uniqueId) {
        return itemCallback(channel, block, uniqueId, null);
    }

    /**
     * The answer of an item task: the cart is kept, and block gets the answer (nested values as
     * parsed maps and lists), the line (the one the answer names, the one of uniqueId, or the
     * removed one) and the cart.
     */
    private ShopAPICallEndBlock itemCallback(final MIAShopCartChannel channel, final ShopDataBlock block, final String uniqueId, final MIAShopItem removed) {
        return new ShopAPICallEndBlock() {
            @Override
            public void onCallback(Object extra, JSONObject response, boolean success) {
                MIAShopCart cart = success ? MIAShopCart.fromJSON(response) : null;
                MIAShopItem item = removed;
                if (cart != null) {
                    keep(channel, cart);
                    if (response.optJSONObject("item") != null) {
                        item = new MIAShopItem(response.optJSONObject("item"));
                    } else if (uniqueId != null) {
                        item = cart.getItemWithId(uniqueId);
                    }
                } else if (isCartGone(response)) {
                    forget(channel);
                }
                if (block != null) {
                    block.onCallback(asParsedData(response), cart != null, item, cart);
                }
            }
        };
    }

    /**
     * The request body of a task on the channel's cart, null when the channel has no cart yet.
     */
    private JSONObject cartBody(MIAShopCartChannel channel) {
        if (channel == null || channel.getCart() == null || channel.getCart().getCartId().getSessionID() == null) {
            return null;
        }
        JSONObject body = new JSONObject();
        put(body, "session_id", channel.getCart().getCartId().getSessionID());
        return body;
    }

    private void failed(ShopDataBlock block) {
        if (block != null) {
            block.onCallback(null, false, null, null);
        }
    }

    private static boolean isCartGone(JSONObject response) {
        JSONObject error = response != null ? response.optJSONObject("error") : null;
        return error != null && error.optString("code").equals("404");
    }

    private synchronized void keep(MIAShopCartChannel channel, MIAShopCart cart) {
        channel.setCart(cart);
        currentChannelId = channel.getId();
        if (cart.getCartId().getSessionID() != null) {
            objectStore.store(STORE_SESSION, cart.getCartId().getSessionID());
        }
        saveChannels();
    }

    private synchronized void forget(MIAShopCartChannel channel) {
        channel.setCart(null);
        objectStore.remove(STORE_SESSION);
        saveChannels();
    }

    /**
     * The answer with its nested objects and arrays as Gson maps and lists, the way the callers of
     * the item tasks read it (an error's message from a map).
     */
    private static JSONObject asParsedData(JSONObject response) {
        if (response == null) {
            return null;
        }
        JSONObject data = new JSONObject();
        Gson gson = new Gson();
        Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = response.opt(key);
            if (value instanceof JSONObject || value instanceof JSONArray) {
                value = gson.fromJson(value.toString(), Object.class);
            }
            put(data, key, value);
        }
        return data;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private synchronized void saveChannels() {
        JSONObject carts = new JSONObject();
        for (MIAShopCartChannel channel : channels.values()) {
            put(carts, channel.getId(), channel.getCart() != null ? channel.getCart().toJSON() : new JSONObject());
        }
        JSONObject stored = new JSONObject();
        put(stored, "channels", carts);
        put(stored, "current", currentChannelId);
        objectStore.store(STORE_CHANNELS, stored);
    }

    private void restoreChannels() {
        if (!objectStore.contains(STORE_CHANNELS)) {
            return;
        }
        try {
            JSONObject stored = new JSONObject(objectStore.get(STORE_CHANNELS, String.class));
            JSONObject carts = stored.optJSONObject("channels");
            Iterator<String> ids = carts != null ? carts.keys() : new JSONObject().keys();
            while (ids.hasNext()) {
                String id = ids.next();
                MIAShopCartChannel channel = new MIAShopCartChannel(id);
                channel.setCart(MIAShopCart.fromJSON(carts.optJSONObject(id)));
                channels.put(id, channel);
            }
            currentChannelId = stored.optString("current", null);
        } catch (Exception e) {
            Logger.onChannel(Channel.DEBUG, "# shop cart: stored channels unreadable " + e);
        }
    }
}
