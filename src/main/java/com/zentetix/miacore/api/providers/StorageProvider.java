package com.zentetix.miacore.api.providers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The private store of the api service (a preferences file of its own).
 */
public class StorageProvider {

    private static final String PREFERENCES = "mia_api_storage";

    private final SharedPreferences preferences;

    public StorageProvider(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
