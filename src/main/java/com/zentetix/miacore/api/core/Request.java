/*
 * Builds a Volley JSON-object request whose method, URL, headers and body come from overridden
 * getters that read stored fields, not from the values handed to the superclass. A rule string
 * picks the mode: query rules shape getUrl, and "mia.json" or "mia.www_form" set the headers,
 * content type and body. With no rule, the caller's own headers are sent and the query is merged
 * into the URL. Success and HTTP error responses alike reach the caller's Response as a JSON
 * wrapper holding code, headers and body.
 */
package com.zentetix.miacore.api.core;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zentetix.miacore.api.content.ApiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request extends JsonObjectRequest {

    //request parameters
    private int method;
    private String encoding;
    /**
     * Null selects custom headers and a merged query; the Route constructor picks the GET rule for
     * GET and the post rule for every other method.
     */
    private String rule;
    private String url;
    /**
     * headers may be a HashMap or a JSONObject; body is a JSONObject or any object whose toString
     * is sent; query is a JSONObject or a JSONArray.
     */
    private Object headers;
    private Object body;
    private Object query;

    public Request(int method, Route route, Object headers, Object body, Object query, final Response response) {
        // The URL joins base and path with a slash, so base "api" and path "v1/items" give
        // "api/v1/items"; PUT and DELETE also get the post rule.
        this(method, route.retrieveEncoding(), route.retrieveBase() +"/"+ route.retrievePath(), method == com.zentetix.miacore.api.content.Method.GET.getValue() ? route.retrieveGet() : route.retrievePost(), headers, body, query, response);
    }

    public Request(int method, String encoding, String url, String rule, Object headers, Object body, Object query, final Response response) {

        // Super receives -1 and a null URL and body because Volley reads the real values through
        // getMethod, getUrl and getBody below.
        super(-1, null, (JSONObject) null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject objects) {
                if(response != null){
                    response.onSuccess(objects);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A missing connection forwards the raw VolleyError, an HTTP error forwards the
                // wrapped response, and any other failure forwards null.
                if(error != null && error instanceof NoConnectionError){
                    if(response != null){
                        response.onError(error);
                    }
                }else if(error != null && error.networkResponse != null){
                    if(response != null){
                        try {
                            response.onError(jsonOf(error.networkResponse));
                        }catch (Exception e){
                            // A non-JSON error body makes jsonOf throw, so the caller gets null.
                            response.onError(null);
                        }
                    }
                }else{
                    if(response != null){
                        //error network
                        response.onError(null);
                    }
                }
            }
        });

        // Initialization
        this.method = method;
        this.encoding = encoding;
        this.url = url;
        this.rule = rule;
        this.headers = headers;
        this.body = body;
        this.query = query;
    }

    @Override
    public int getMethod(){
        // Returns the stored method in place of the -1 given to super.
        return this.method;
    }

    @Override
    public String getUrl(){

        String uri = url;

        if(rule != null){

            // Pairs are appended as-is, with no URL encoding, in HashMap order.
            if(rule.equalsIgnoreCase("qmark_implicit_query") || rule.equalsIgnoreCase("qmark_append_query_builder")){

                String query = "";
                Map<String, String> queries = dictionaryOf(this.query);
                if(queries != null && queries.size() > 0){

                    // Picks the separator: "a/b" with {x:1} becomes "a/b?x=1", "a/b?y=2" becomes
                    // "a/b?y=2&x=1", and a URL already ending in "?", or containing "?" and ending
                    // in "&", gets no extra separator.
                    if(!(url.endsWith("?") || (url.contains("?") && url.endsWith("&")))) query = url.contains("?") ? "&" : "?";
                    for (HashMap.Entry<String, String> entry : queries.entrySet()) {
                        if(entry != null && entry.getKey() != null){
                            // separate each param from the previous one
                            if(!query.isEmpty() && (!query.endsWith("?") && !query.endsWith("&"))) query = query.concat("&");
                            query = query.concat(entry.getKey() + "=" + entry.getValue());
                        }
                    }
                    // With a null, empty or non-JSONObject query, uri stays the bare url.
                    uri = url.concat(query);
                }

            }else if(rule.equalsIgnoreCase("qmark_explicit_query") || rule.equalsIgnoreCase("path_query")){
                // Any other rule string leaves the URL unchanged.
                uri = urlWith(url, query);
            }
        }else{
            uri = urlWith(url, query);
        }
        return uri;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        //Initialization of parameters and headers
        Map<String, String> headers = new HashMap<>();

        //pre-formatted headers mode
        if(rule != null){

            // header rule : x-www-form with httpformbody payload
            if(rule.equalsIgnoreCase("mia.www_form")){
                // With a rule set, the caller's headers are ignored entirely.
                headers.put("Content-Type", getBodyContentType());
            }else if(rule.equalsIgnoreCase("mia.json")){
                headers.put("Accept-Language", "it-IT, en-US");
                headers.put("Content-Type", getBodyContentType());
            }

        }else{ //custom headers mode

            // HashMap entries are copied raw, while JSONObject values go through optString, so
            // nested values arrive as JSON text.
            if(this.headers != null && this.headers instanceof HashMap){
                headers.putAll((HashMap)this.headers);
            }else if(this.headers != null && this.headers instanceof JSONObject){
                headers.putAll(dictionaryOf(this.headers));
            }
        }
        return headers;
    }

    @Override
    protected String getParamsEncoding() {

        // Volley's default params encoding is UTF-8.
        if(encoding == null) {
            return super.getParamsEncoding();
        }
        return encoding;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {

        // getBody builds the form body itself, so this map matters only to code that calls
        // getParams directly.
        if(rule != null && rule.equalsIgnoreCase("mia.www_form")){
            return dictionaryOf(this.body);
        }
        return new HashMap<>();
    }

    @Override
    public String getBodyContentType() {

        //body object : json
        if(rule != null && rule.equalsIgnoreCase("mia.json")){
            // With a null encoding this gives "application/json; charset=UTF-8".
            return String.format("application/json; charset=%s", getParamsEncoding());
        }
        //body object : form parameters
        if(rule != null && rule.equalsIgnoreCase("mia.www_form")){
            return String.format("application/x-www-form-urlencoded; charset=%s", getParamsEncoding());
        }
        // Falls back to JsonRequest's JSON content type.
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() {

        //body object : json
        if(rule != null && rule.equalsIgnoreCase("mia.json")){
            // A mia.json body that is not a JSONObject falls through to the toString branch;
            // getBytes here uses the platform default charset.
            if(this.body != null && this.body instanceof JSONObject){
                return ((JSONObject)this.body).toString().getBytes();
            }
        }
        //body object : form parameters
        if(rule != null && rule.equalsIgnoreCase("mia.www_form") && this.body instanceof JSONObject){
            // For example {a:"x y"} with UTF-8 becomes "a=x+y".
            return formBodyOf(dictionaryOf(this.body), getParamsEncoding());
        }
        // Other rules and bodies send the body's toString, and a null body sends no body.
        return (this.body != null) ? this.body.toString().getBytes() : null;
    }

    /**
     * URLEncoder turns spaces into "+", pairs are joined with "&", and an empty map yields an
     * empty byte array.
     */
    private static byte[] formBodyOf(Map<String, String> params, String paramsEncoding) {
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encoded.length() > 0) encoded.append('&');
                encoded.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encoded.append('=');
                encoded.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
            }
            return encoded.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException e) {
            // The checked exception is rethrown unchecked because getBody cannot declare it.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, e);
        }
    }

    @Override
    protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        try{

            //c back data payload header(code, headers, data)
            JSONObject object = jsonOf(response);
            // jsonOf returns null only for a null response; a body that is not a JSON object
            // throws there, and both cases end as a ParseError.
            if(object != null)
                return com.android.volley.Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
            else
                throw new Exception();
        }
        catch (Exception e) {
            return com.android.volley.Response.error(new ParseError(e));
        }
    }

    /**
     * A non-JSONObject input gives an empty map, and each value passes through optString with ""
     * as its default.
     */
    private static Map<String, String> dictionaryOf(Object object) {
        //Initialization of parameters and headers
        Map<String, String> headers = new HashMap<>();
        if(object != null && object instanceof JSONObject){
            JSONObject data = ((JSONObject)object);
            Iterator<String> iterator = data.keys();
            while(iterator.hasNext()) {

                String key = iterator.next();
                headers.put(key, data.optString(key, ""));
            }
        }
        return headers;
    }

    private static Set<String> arrayOf(Object object) {
        // A Set collapses duplicate values and leaves iteration order unspecified.
        Set<String> headers = new HashSet<>();
        if(object != null && object instanceof JSONArray){
            JSONArray data = ((JSONArray)object);
            for(int i=0; i < data.length();i++){
                String key = data.optString(i);
                headers.add(key);
            }
        }
        return headers;
    }

    /**
     * Payload keys overwrite entries with the same key from ApiUtils.getParamsFromFullUrl(url),
     * and the URL from getEndpointFromFullUrl then gets "?" and the pairs joined by "&": endpoint
     * "e" with x=2 and y=3 becomes "e?x=2&y=3", in HashMap order.
     */
    private static String urlWith(String url, Object object) {
        if(object instanceof JSONObject){
            Map<String, String> queryPayload = dictionaryOf(object);
            Map<String, String> querySchema = ApiUtils.getParamsFromFullUrl(url);
            querySchema.putAll(queryPayload);
            url = ApiUtils.getEndpointFromFullUrl(url);
            if(querySchema.size() > 0) url = url.concat("?");
            for (String key : querySchema.keySet()) {
                if(url.endsWith("?")){
                    url = url.concat(key +"="+ querySchema.get(key));
                }else if(!url.endsWith("&")){
                    url = url.concat("&"+key +"="+querySchema.get(key));
                }
            }
        }else if(object instanceof JSONArray){
            // The array form appends the placeholders followed by the payload values to the URL.
            Set<String> queryPayload = arrayOf(object);
            // The placeholder pieces and the payload values are concatenated with no separator.
            Set<String> querySchema = ApiUtils.getPlaceholdersFromEndpoint(url);
            String query = "";
            for (String schema : querySchema){
                query = query.concat(schema);
            }
            for (String payload : queryPayload){
                query = query.concat(payload);
            }
            return url.concat(query);
        }
        // A null or other query type leaves the URL unchanged.
        return url;
    }

    private static JSONObject jsonOf(NetworkResponse response) throws Exception {
        // A null result here becomes a ParseError in parseNetworkResponse.
        if(response == null) return null;
        JSONObject object = new JSONObject();
        object.put("code", response.statusCode);
        object.put("headers", new JSONObject(response.headers));
        // The charset comes from the Content-Type header, with utf-8 as the default; an empty body
        // or a JSON array throws.
        object.put("body", new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"))));
        //json object network response
        return object;
    }
}
