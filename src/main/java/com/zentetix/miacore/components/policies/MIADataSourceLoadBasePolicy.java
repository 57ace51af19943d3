package com.zentetix.miacore.components.policies;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A loading policy a data source may carry in its configuration: it can rewrite the request URL
 * and connection type, add HTTP headers, and turn a response that is not JSON into a data model.
 * ovverrideUrl("") returning null means the policy leaves the URLs alone.
 */
public abstract class MIADataSourceLoadBasePolicy {

    public abstract String ovverrideUrl(String url);

    public abstract String ovverrideConnectionType(String connectionType);

    public abstract HashMap<String, String> getHttpHeaders();

    public abstract JSONObject getData(Context context, String loadedData);
}
