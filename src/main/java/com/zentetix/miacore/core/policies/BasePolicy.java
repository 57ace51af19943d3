package com.zentetix.miacore.core.policies;

import android.content.Context;

import org.json.JSONArray;

/**
 * A caching policy of a data source: responses are written under their request URL and read back
 * when the network fails. A policy may also ask for cached lists to be filtered on some fields.
 */
public abstract class BasePolicy {

    protected Context context;
    protected boolean filteringActive;
    protected JSONArray filtersOnFields;

    public BasePolicy(Context context, boolean filteringActive, JSONArray filtersOnFields) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.filteringActive = filteringActive;
        this.filtersOnFields = filtersOnFields != null ? filtersOnFields : new JSONArray();
    }

    public abstract void write(byte[] data, String url);

    public abstract void read(String url, BasePolicyCallbacks.Reader reader);

    public boolean isFilteringActive() {
        return filteringActive;
    }

    public JSONArray getFiltersOnFields() {
        return filtersOnFields;
    }
}
