package com.zentetix.miacore.api.content;

import android.content.Context;

import com.zentetix.miacore.components.MIASquid;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * URL and payload helpers of the api layer. Query values are kept as written (no decoding), the
 * same way Request writes them.
 */
public class ApiUtils {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^{}/?&]+\\}");

    /**
     * The query parameters of a URL in their order, e.g. "h/p?a=1&b=" gives {a=1, b=""}; an empty
     * map when there is no query. The map can be changed by the caller.
     */
    public static Map<String, String> getParamsFromFullUrl(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        if (url == null) {
            return params;
        }
        int mark = url.indexOf('?');
        if (mark < 0 || mark == url.length() - 1) {
            return params;
        }
        for (String pair : url.substring(mark + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            if (equals < 0) {
                params.put(pair, "");
            } else if (equals > 0) {
                params.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return params;
    }

    /**
     * The URL without its query: everything before the first "?".
     */
    public static String getEndpointFromFullUrl(String url) {
        if (url == null) {
            return "";
        }
        int mark = url.indexOf('?');
        return mark < 0 ? url : url.substring(0, mark);
    }

    /**
     * The "{name}" placeholders written in a URL's path, in order of appearance.
     */
    public static Set<String> getPlaceholdersFromEndpoint(String url) {
        Set<String> placeholders = new LinkedHashSet<>();
        if (url == null) {
            return placeholders;
        }
        Matcher matcher = PLACEHOLDER.matcher(getEndpointFromFullUrl(url));
        while (matcher.find()) {
            placeholders.add(matcher.group());
        }
        return placeholders;
    }

    /**
     * A copy of payload where every "$..." text value (also inside nested objects and arrays) is
     * replaced by what MIASquid resolves it to ($mia.app_settings.X, $mia.res.string.X,
     * $mia.location.lat ...). An unresolved expression stays as written; null gives an empty
     * object.
     */
    public static JSONObject squidResolve(Context context, JSONObject payload) {
        JSONObject resolved = new JSONObject();
        if (payload == null) {
            return resolved;
        }
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                resolved.put(key, resolveValue(context, payload.opt(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resolved;
    }

    private static Object resolveValue(Context context, Object value) {
        if (value instanceof String && MIASquid.isSquid((String) value)) {
            return MIASquid.get(context, (String) value);
        }
        if (value instanceof JSONObject) {
            return squidResolve(context, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray resolved = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                resolved.put(resolveValue(context, array.opt(i)));
            }
            return resolved;
        }
        return value;
    }
}
