package com.zentetix.miacore.api.core;

import org.json.JSONObject;

/**
 * One route of R.raw.api_client_conf: "<api>": {"encoding", "base_url", "routes": {"<name>":
 * {"path", "GET": {"rule": ...}, "POST": {"rule": ...}}}}. The rule of a method tells Request how
 * to write the query (qmark_implicit_query, qmark_append_query_builder, qmark_explicit_query,
 * path_query) or the body (mia.www_form, mia.json); a method without a rule gives null.
 */
public class Route {

    private final String encoding;
    private final String base;
    private final String path;
    private final JSONObject get;
    private final JSONObject post;

    public Route(String encoding, String base, String path, JSONObject get, JSONObject post) {
        this.encoding = encoding;
        this.base = base;
        this.path = path;
        this.get = get;
        this.post = post;
    }

    public String retrieveEncoding() {
        return encoding;
    }

    /**
     * The base URL without a trailing "/", since Request puts one between base and path.
     */
    public String retrieveBase() {
        if (base != null && base.endsWith("/")) {
            return base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * The path without a leading "/".
     */
    public String retrievePath() {
        if (path != null && path.startsWith("/")) {
            return path.substring(1);
        }
        return path;
    }

    public String retrieveGet() {
        return ruleOf(get);
    }

    public String retrievePost() {
        return ruleOf(post);
    }

    private static String ruleOf(JSONObject method) {
        if (method == null) {
            return null;
        }
        String rule = method.optString("rule", "");
        return rule.length() == 0 ? null : rule;
    }
}
