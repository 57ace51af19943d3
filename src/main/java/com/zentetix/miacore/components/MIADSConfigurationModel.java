/*
 * Plain settings holder describing one data source request: URLs, POST, path and header values,
 * the HTTP method, the expected data type, a class for parsing JSON, static data and a load
 * policy. Each field has a getter and setter, and nothing is validated. The full constructor sets
 * all fields except path_params and headers, which keep their empty defaults.
 */
package com.zentetix.miacore.components;

import com.zentetix.miacore.components.policies.MIADataSourceLoadBasePolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class MIADSConfigurationModel {

    /**
     * Values meant for connectionType.
     */
    public static final String CONNECTION_TYPE_GET = "GET";
    public static final String CONNECTION_TYPE_POST = "POST";
    /**
     * Codes meant for dataType; the no-argument constructor leaves dataType at 0, which matches
     * neither.
     */
    public static final int DATA_TYPE_JSON = 11;
    public static final int DATA_TYPE_IMAGE = 22;


    /**
     * The lists and the map start empty, so add calls and getters work before any setter.
     */
    private ArrayList<String> urls = new ArrayList<>();
    private List<NameValuePair> post_params = new ArrayList<NameValuePair>();
    private ArrayList<NameValuePair> path_params = new ArrayList<>();
    private HashMap<String, String> headers = new HashMap<>();
    private int dataType;
    private String connectionType;
    private String tag;
    private Class json_type;
    private boolean loading_dialog_visible = false;
    /**
     * next and uid default to empty strings, while tag, connectionType, json_type and static_data
     * start as null.
     */
    private String next = "";
    private String uid = "";
    private JSONObject static_data;

    private MIADataSourceLoadBasePolicy policy = null;

    public MIADSConfigurationModel() {

    }

    public MIADSConfigurationModel(ArrayList<String> urls, List<NameValuePair> post_params, int dataType, String connectionType
            , String tag, Class json_type, boolean loading_dialog_visible, String next, String uid, JSONObject static_data, MIADataSourceLoadBasePolicy policy) {
        // Lists passed in are stored as given, so later changes by the caller show through.
        this.urls = urls;
        this.post_params = post_params;
        this.dataType = dataType;
        this.connectionType = connectionType;
        this.tag = tag;
        this.json_type = json_type;
        this.loading_dialog_visible = loading_dialog_visible;
        this.next = next;
        this.uid = uid;
        this.static_data = static_data;
        this.policy = policy;
    }

    public MIADataSourceLoadBasePolicy getPolicy() {
        return policy;
    }

    public void setPolicy(MIADataSourceLoadBasePolicy policy) {
        this.policy = policy;
    }

    public JSONObject getStatic_data() {
        return static_data;
    }

    public void setStatic_data(JSONObject static_data) {
        this.static_data = static_data;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ArrayList<String> getUrls() {
        // Returns a shallow copy: adding to it does not change the model, while addUrl does.
        return (ArrayList<String>) urls.clone();
    }

    public void setUrls(ArrayList<String> urls) {
        this.urls = urls;
    }

    /**
     * The argument is appended to the URL list; the tag field is not touched.
     */
    public void addUrl(String tag) {
        this.urls.add(tag);

    }

    public List<NameValuePair> getPost_params() {
        return post_params;
    }

    public void setPost_params(List<NameValuePair> post_params) {
        this.post_params = post_params;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Class getJson_type() {
        return json_type;
    }

    public void setJson_type(Class json_type) {
        this.json_type = json_type;
    }

    public boolean isLoading_dialog_visible() {
        return loading_dialog_visible;
    }

    public void setLoading_dialog_visible(boolean loading_dialog_visible) {
        this.loading_dialog_visible = loading_dialog_visible;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    /**
     * Unlike getUrls, this getter and the other collection getters return the live object, so
     * edits made through them change the model.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setPath_params(ArrayList<NameValuePair> path_params) {
        this.path_params = path_params;
    }

    public ArrayList<NameValuePair> getPath_params() {
        return path_params;
    }
}
