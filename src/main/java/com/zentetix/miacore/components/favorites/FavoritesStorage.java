/*
 * Keeps one list of favorite JSON objects per storage path as a single JSON array string in an
 * ObjectStore, and adds, removes, looks up and lists entries in it. Every public operation first
 * rebuilds the whole array from the stored string with retrieveArray, and each change is written
 * back whole with storeArray, so no list is cached in memory between calls. Entries are matched by
 * the text of the configured uniqueness field, compared without regard to case. If the stored
 * string is missing or cannot be parsed, every method sees an empty list.
 */
package com.zentetix.miacore.components.favorites;

import android.content.Context;

import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one path; instances built with the same path and a store over the same data
 * read and write the same list.
 */
public class FavoritesStorage {

    Context context;
    String path;
    String uniquenessField;
    ObjectStore objectStore;


    /**
     * The store key is this prefix plus the path, so the path "recipes" is saved under
     * "storage_recipes" and different paths keep separate lists.
     */
    static final String PREFIX = "storage_";


    public FavoritesStorage(Context context, String path, String uniquenessField) {
        this.context = context;
        this.path = path;
        this.uniquenessField = uniquenessField;
        objectStore = new ObjectStore(context);
    }


    /**
     * Returns a fresh array on each call, so changing the result does not change the stored list
     * until storeArray is called with it.
     */
    private JSONArray retrieveArray() {

        if (objectStore != null && objectStore.contains(PREFIX + path)) {
            String str = objectStore.get(PREFIX + path, String.class);
            JSONArray arr;
            try {
                // Unparseable text is treated as an empty list rather than an error, so the next
                // write replaces it.
                arr = new JSONArray(str);
            } catch (JSONException e) {
                arr = new JSONArray();
            }
            return arr;
        } else {
            return new JSONArray();
        }

    }


    /**
     * A null array is saved as "[]", and the store is recreated if it was cleared, so a write
     * always reaches a store.
     */
    private void storeArray(JSONArray array) {

        if (array == null) {
            array = new JSONArray();
        }

        if (objectStore == null) {
            objectStore = new ObjectStore(context);
        }

        String str = array.toString();
        // The old value is removed before the new one is stored under the same key.
        objectStore.remove(PREFIX + path);
        objectStore.store(PREFIX + path, str);

    }


    /**
     * Appends a copy of the object without checking for an existing entry with the same uniqueness
     * value; callers such as the toggle in MIAFavorites check with isFavoriteById first.
     */
    public void addFavorite(JSONObject object) {

        if (object == null) {
            return;
        }

        JSONObject eliminated = new JSONObject();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = object.opt(k);

            // Keys named "attributeset" in any case, such as "AttributeSet", are left out of the
            // stored copy; the caller's object is not changed.
            if (!k.equalsIgnoreCase("attributeset")) {
                try {
                    eliminated.put(k, v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        JSONArray arr = retrieveArray();
        arr.put(eliminated);
        storeArray(arr);

    }


    /**
     * Does nothing if the object lacks the uniqueness field.
     */
    public void removeFavoriteByObject(JSONObject object) {

        if (object == null) {
            return;
        }

        if (object.has(uniquenessField)) {
            String str = object.optString(uniquenessField);
            removeFavoriteById(str);
        }

    }


    public void removeFavoriteById(String id) {

        // A null or empty id is ignored and the stored list is not rewritten.
        if (id == null || id.equalsIgnoreCase("") || id.length() == 0) {
            return;
        }

        JSONArray arr = retrieveArray();
        int pos = -1;

        for (int i = 0; i < arr.length(); i++) {

            if (arr.opt(i) == null || !(arr.opt(i) instanceof JSONObject)) {
                continue;
            } else {
                JSONObject storedEntry = arr.optJSONObject(i);
                if (storedEntry != null && storedEntry.has(uniquenessField)
                        && storedEntry.optString(uniquenessField) != null) {

                    String valStr = storedEntry.optString(uniquenessField);
                    // Matching ignores case, so the id "ab12" matches a stored value "AB12".
                    if (valStr.equalsIgnoreCase(id)) {
                        pos = i;
                        // Only the first matching entry is removed; later duplicates stay.
                        break;
                    }

                }
            }

        }


        if (pos != -1) {
            arr = JSONUtils.removeFromJSONArray(arr, pos);
        }

        // The array is written back even when no entry matched.
        storeArray(arr);

    }


    public boolean isFavoriteByObject(JSONObject object) {

        if (object == null) {
            return false;
        }

        if (object.has(uniquenessField)) {
            String str = object.optString(uniquenessField);
            return isFavoriteById(str);
        }
        return false;
    }


    /**
     * Uses the same skip and match rules as removeFavoriteById: non-object elements are passed
     * over and the first case-insensitive match decides.
     */
    public boolean isFavoriteById(String id) {

        if (id == null || id.equalsIgnoreCase("") || id.length() == 0) {
            return false;
        }

        JSONArray arr = retrieveArray();
        for (int i = 0; i < arr.length(); i++) {

            if (arr.opt(i) == null || !(arr.opt(i) instanceof JSONObject)) {
                continue;
            } else {
                JSONObject storedEntry = arr.optJSONObject(i);
                if (storedEntry != null && storedEntry.has(uniquenessField)
                        && storedEntry.optString(uniquenessField) != null) {

                    String valStr = storedEntry.optString(uniquenessField);
                    if (valStr.equalsIgnoreCase(id)) {
                        return true;
                    }

                }
            }

        }

        return false;

    }


    /**
     * Returns the stored copy, so it lacks any "attributeset" key the added object had, or null
     * when there is no match or the id is empty.
     */
    public JSONObject getFavoriteById(String id) {


        if (id == null || id.equalsIgnoreCase("") || id.length() == 0) {
            return null;
        }

        JSONArray arr = retrieveArray();
        for (int i = 0; i < arr.length(); i++) {

            if (arr.opt(i) == null || !(arr.opt(i) instanceof JSONObject)) {
                continue;
            } else {
                JSONObject storedEntry = arr.optJSONObject(i);
                if (storedEntry != null && storedEntry.has(uniquenessField)
                        && storedEntry.optString(uniquenessField) != null) {

                    String valStr = storedEntry.optString(uniquenessField);
                    if (valStr.equalsIgnoreCase(id)) {
                        return storedEntry;
                    }

                }
            }

        }

        return null;

    }


    public JSONArray getFavorites() {
        return retrieveArray();
    }

}
