package com.zentetix.miacore.components.lccard;

import android.content.Context;

import com.zentetix.miacore.objectstore.ObjectStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stamp cards of the loyalty card component, kept in the object store as one JSON array.
 * A card is {id, creation_date, redeemed ("0" collecting, "1" full and ready, "2" used),
 * saved_date, used_date, unlocked_items:[{tag, cell_identifier, unlock_date ("0" while
 * locked)}]}.
 */
public class LCDataWrapper {

    public static final String STORE_KEY = "lc_cards";

    private final ObjectStore objectStore;
    private JSONArray cards;

    public LCDataWrapper(Context context) {
        this.objectStore = new ObjectStore(context);
        this.cards = loadCards();
    }

    private JSONArray loadCards() {
        try {
            String stored = objectStore.contains(STORE_KEY) ? objectStore.get(STORE_KEY, String.class) : null;
            if (stored != null && stored.length() > 0)
                return new JSONArray(stored);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    public JSONArray getCards() {
        return cards;
    }

    public boolean hasUncompletedCards() {
        return getUncompleteCard() != null;
    }

    /**
     * The first card still collecting stamps, or null.
     */
    public JSONObject getUncompleteCard() {
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card != null && card.optString("redeemed", "0").equals("0"))
                return card;
        }
        return null;
    }

    /**
     * A new card with count locked stamps; stamp i (tag i + 1) uses the custom cell whose tag
     * matches, else the standard template.
     */
    public JSONObject initializeNewCard(int count, String standardTemplate, JSONArray customCells) {
        JSONObject card = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            card.put("id", "" + now + "_" + cards.length());
            card.put("creation_date", "" + now);
            card.put("redeemed", "0");
            card.put("saved_date", "0");
            card.put("used_date", "0");

            JSONArray items = new JSONArray();
            for (int i = 0; i < count; i++) {
                JSONObject item = new JSONObject();
                item.put("tag", i + 1);
                item.put("cell_identifier", getCellIdentifier(i + 1, standardTemplate, customCells));
                item.put("unlock_date", "0");
                items.put(item);
            }
            card.put("unlocked_items", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return card;
    }

    private static String getCellIdentifier(int tag, String standardTemplate, JSONArray customCells) {
        if (customCells != null) {
            for (int i = 0; i < customCells.length(); i++) {
                JSONObject cell = customCells.optJSONObject(i);
                try {
                    if (cell != null && (int) Float.parseFloat(cell.optString("tag")) == tag && cell.optString("cell_identifier").length() > 0)
                        return cell.optString("cell_identifier");
                } catch (NumberFormatException e) {
                    // a cell without a numeric tag matches no stamp
                }
            }
        }
        return standardTemplate != null ? standardTemplate : "";
    }

    /**
     * Replaces the stored card with the same id, or adds the card.
     */
    public void setCard(JSONObject card) {
        if (card == null)
            return;
        String id = card.optString("id");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject stored = cards.optJSONObject(i);
            if (stored != null && id.length() > 0 && id.equals(stored.optString("id"))) {
                try {
                    cards.put(i, card);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
        cards.put(card);
    }

    public void storeCards() {
        objectStore.store(STORE_KEY, cards.toString());
    }
}
