/*
 * Loads a list of JSON items for other components and holds the merged result in dataModel. The
 * items come either from an HTTP endpoint described in the component's "args.api" configuration or
 * from inline "args.static_data". Requests arrive as messages or receptor calls and pass through
 * getData, which rebuilds the configuration, builds the URL and query, and starts an
 * HttpBackgroundThread whose callbacks feed dispatchData. AsyncDataDispatcher parses the payload
 * off the main thread, then either appends a page tagged "next" or replaces the model, and
 * broadcasts a "dataChanged" message and the reload signals. When a download fails or the device
 * is offline, onError asks the optional caching policy for a stored copy of the same URL before
 * reporting an error, and the locked flag turns away further dataRequested messages until a
 * download callback or the static-data path clears it.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.policies.MIADataSourceLoadBasePolicy;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.HttpCode;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.policies.BasePolicy;
import com.zentetix.miacore.core.policies.BasePolicyCallbacks;
import com.zentetix.miacore.core.policies.HttpReadOnlyPolicy;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each receptor pairs a junction name with a private method of this class that takes one Object
 * payload; the index-based handlers parse that payload from its string form.
 */
@Receptors(
        {
                @Receptor({"data_source.add_parameters", "addParameters"}),
                @Receptor({"data_source.select_data_from_button", "selectDataFromButton"}),
                @Receptor({"data_source.reload", "reloadDS"}),
                @Receptor({"data_source.ask_item_at", "askItemAt"}),
                @Receptor({"data_source.item_at", "itemAt"}),
                @Receptor({"data_source.selected_data_at_index", "selectDataAtIndex"}),
                @Receptor({"data_source.reset", "resetDS"})
        }
)

@Signals(
        {
                //data finished to load, response class received from apis
                @Signal({"data_source.did_reload", "onDidReload"}),
                //data, apis loaded next data (scrolling paged layout)
                @Signal({"data_source.did_load_next", "onDidLoadNext"}),
                //fired when error occurred in any data retrieve method
                @Signal({"data_source.error", "onError"}),
                //data, started loading data, policies
                @Signal({"data_source.start_loading", "onStartLoading"}),
                @Signal({"data_source.loaded_first_time", "onLoadedFirstTime"}),
                //data, finished to load data, policies
                @Signal({"data_source.reloaded", "onReloaded"}),
                @Signal({"data_source.reload_data", "onReloadData"}),
                //fired with the item requested by index
                @Signal({"data_source.data", "onData"}),
                @Signal({"data_source.added_parameters", "onParametersAdded"}),
                @Signal({"data_source.item", "onItem"}),
                @Signal({"data_source.selected_data", "onDataSelected"}),
        }
)

public class MIADataSource extends MIABaseComponent implements
        HttpBackgroundThread.OnDownloadListener {

    // The current result: a JSONObject whose "data" array holds the items and whose "next" string
    // holds the link to the following page. Index lookups read from it, and it stays null until
    // the first dispatch prepares it.
    private JSONObject dataModel;
    // Rebuilt from the component JSON by initConfiguration on each getData call that isn't
    // dropped, so squid references are resolved again with current values every time.
    private MIADSConfigurationModel conf;
    // The last request created; getData drops a new call while this one reports the RUNNING
    // status.
    private HttpBackgroundThread thread;

    // Starts true and is cleared by the first completed dispatch, either after firing
    // onLoadedFirstTime or silently when args.auto_load is "false", so the dispatcher fires that
    // signal at most once.
    private boolean auto_load = true;
    // Answer to the "isForceViewAllEnabled" message, computed once in onCreate.
    private boolean force_view_all = false;

    // Extra query parameters collected by addParameters and added to every non-paged request until
    // resetDS drops them.
    private ArrayList<NameValuePair> loadingPolicy = null;

    // Cache that stores each successful download under its URL and reads it back on errors. It
    // stays null unless args.caching.provider is "httpReadOnly", and while it is null failures go
    // straight to dispatchError.
    private BasePolicy basePolicy;

    // Called from getData so the configuration reflects the component JSON and squid values at the
    // moment of each load.
    private void initConfiguration() {
        this.conf = getDataSourceConfiguration(getActivity(), getComponent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts unlocked so the first dataRequested message can trigger a load.
        locked = false;

        // Asks the host to keep this instance across activity recreation, so dataModel and the
        // added parameters survive it.
        this.setRetainInstance(true);

        try {
            try {
                // True only when args.api.args.force_view_all exists and its string form parses to
                // a number above zero. "1" or "2.5" give true and "0" gives false, while "true" or
                // "yes" throw NumberFormatException and end as false through the catch, as does a
                // missing args or api object.
                force_view_all = !getComponent().optJSONObject("args")
                        .optJSONObject("api").optJSONObject("args").has("force_view_all") ?
                        false : getComponent().optJSONObject("args")
                        .optJSONObject("api").optJSONObject("args").opt("force_view_all") != null
                                && Float.parseFloat(getComponent().optJSONObject("args")
                                .optJSONObject("api").optJSONObject("args")
                                .optString("force_view_all")) > 0;
            } catch (Exception e) {
                force_view_all = false;
            }

            // A caching object without its own "args" object throws inside the outer try, which
            // leaves basePolicy null.
            JSONObject caching_type = getComponent().optJSONObject("args").optJSONObject("caching");
            if (caching_type != null) {
                String type = caching_type.optString("provider");
                JSONArray query_items = new JSONArray();
                JSONArray languages = new JSONArray();
                JSONArray filters_fields = new JSONArray();
                // Each optional array falls back to an empty JSONArray, so the policy always
                // receives non-null lists.
                query_items = caching_type.optJSONObject("args").optJSONArray("allowed_query_items") != null ?
                        caching_type.optJSONObject("args").optJSONArray("allowed_query_items") : query_items;
                languages = caching_type.optJSONObject("args").optJSONArray("languages") != null ?
                        caching_type.optJSONObject("args").optJSONArray("languages") : languages;
                filters_fields = caching_type.optJSONObject("args").optJSONArray("filters_on_fields") != null ?
                        caching_type.optJSONObject("args").optJSONArray("filters_on_fields") : filters_fields;
                String path = caching_type.optJSONObject("args").optString("path");
                boolean apply_filtering = caching_type.optJSONObject("args").optBoolean("apply_filtering");
                // Only the "httpReadOnly" provider, in any letter case, creates a policy; any
                // other provider leaves basePolicy null, which disables cache writes and the
                // offline fallback.
                if (type.equalsIgnoreCase("httpReadOnly"))
                    basePolicy = new HttpReadOnlyPolicy(getContext(), query_items, languages, path, apply_filtering, filters_fields);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after both guarded blocks, so the component reports ready even when the
        // force_view_all or caching setup failed.
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {

    }

    // Builds a fresh configuration from args.api: method, end point, query or post arguments, path
    // parameters and headers, plus args.static_data and the component uid. Each lookup is guarded
    // on its own, so a missing "args" or "api" object only empties that one setting. Values
    // written as squid references are resolved against the activity, then its context, then the
    // base container.
    private MIADSConfigurationModel getDataSourceConfiguration(Activity activity, JSONObject component) {
        MIADSConfigurationModel model = new MIADSConfigurationModel();

        // Left empty when the path is missing; resolveBaseUrl then matches neither GET nor
        // GET_HTTPS and adds no query.
        String method = "";
        try {
            method = component.optJSONObject("args").optJSONObject("api").optString("method");
        } catch (Exception e) {
        }

        JSONObject api_args;
        try {
            api_args = component.optJSONObject("args").optJSONObject("api").optJSONObject("args");
        } catch (Exception e) {
            api_args = new JSONObject();
        }

        JSONObject path_params;
        try {
            path_params = component.optJSONObject("args").optJSONObject("api").optJSONObject("path_params");
        } catch (Exception e) {
            path_params = new JSONObject();
        }

        JSONObject static_data = null;
        try {
            static_data = component.optJSONObject("args").optJSONObject("static_data");
        } catch (Exception e) {
        }

        String end_point = "";
        try {
            end_point = component.optJSONObject("args").optJSONObject("api").optString("end_point");
        } catch (Exception e) {
        }

        JSONObject headers;
        try {
            headers = component.optJSONObject("args").optJSONObject("api").optJSONObject("headers");
        } catch (Exception e) {
            headers = new JSONObject();
        }

        model.setConnectionType(method);
        // JSON data type with String.class as the parse target makes JSONParser return raw text,
        // which AsyncDataDispatcher then turns into a JSONObject.
        model.setDataType(MIADSConfigurationModel.DATA_TYPE_JSON);
        model.setStatic_data(static_data);
        model.setUid(component.optString("uid"));
        model.setJson_type(String.class);

        if (api_args != null && api_args.length() > 0) {
            ArrayList<NameValuePair> post_params = new ArrayList<>();
            Iterator<String> keys = api_args.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = api_args.optString(key);
                try {
                    // Resolution chain: MIASquid.get on the activity first; if that gives null or
                    // the same text, getContext on the activity with that result; if that is still
                    // null, still a squid, the text "null" or empty, getContext on the base
                    // container with the original text. An exception at any step keeps whatever
                    // val held when it was thrown.
                    if (MIASquid.isSquid(val)) {
                        val = MIASquid.get(activity, val);
                        if (val == null || val.equalsIgnoreCase(api_args.optString(key))) {
                            val = MIASquid.getContext(activity, val);
                            if (val == null || MIASquid.isSquid(val) || val.equalsIgnoreCase("null")
                                    || val.length() == 0) {
                                val = MIASquid.getContext(getMiaBaseContainer(), api_args.optString(key));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Booleans are sent as digits, so a configured true reaches the server as "1" and
                // false as "0".
                if (val != null && val.equalsIgnoreCase("true")) val = "1";
                else if (val != null && val.equalsIgnoreCase("false")) val = "0";
                post_params.add(new BasicNameValuePair(key, val));
            }
            model.setPost_params(post_params);
        }

        // Path parameters follow the same resolution and boolean mapping; they fill {name}
        // placeholders in resolvePathParams rather than the query.
        if (path_params != null && path_params.length() > 0) {
            ArrayList<NameValuePair> path_list = new ArrayList<>();
            Iterator<String> keys = path_params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = path_params.optString(key);
                try {
                    if (MIASquid.isSquid(val)) {
                        val = MIASquid.get(activity, val);
                        if (val == null || val.equalsIgnoreCase(path_params.optString(key))) {
                            val = MIASquid.getContext(activity, val);
                            if (val == null || MIASquid.isSquid(val) || val.equalsIgnoreCase("null")
                                    || val.length() == 0) {
                                val = MIASquid.getContext(getMiaBaseContainer(), path_params.optString(key));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (val != null && val.equalsIgnoreCase("true")) val = "1";
                else if (val != null && val.equalsIgnoreCase("false")) val = "0";
                path_list.add(new BasicNameValuePair(key, val));
            }
            model.setPath_params(path_list);
        }

        // Headers go through the same resolution and boolean mapping and are kept in a map that
        // getData hands to the request.
        if (headers != null && headers.length() > 0) {
            HashMap<String, String> headers_map = new HashMap<>();
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = headers.optString(key);
                try {
                    if (MIASquid.isSquid(val)) {
                        val = MIASquid.get(activity, val);
                        if (val == null || val.equalsIgnoreCase(headers.optString(key))) {
                            val = MIASquid.getContext(activity, val);
                            if (val == null || MIASquid.isSquid(val) || val.equalsIgnoreCase("null")
                                    || val.length() == 0) {
                                val = MIASquid.getContext(getMiaBaseContainer(), headers.optString(key));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (val != null && val.equalsIgnoreCase("true")) val = "1";
                else if (val != null && val.equalsIgnoreCase("false")) val = "0";
                headers_map.put(key, val);
            }
            model.setHeaders(headers_map);
        }

        // The end point is added even when empty, giving a one-entry list holding an empty string;
        // getData treats a first URL of one character or less as absent when static data is
        // configured.
        model.addUrl(end_point);
        return model;
    }

    // Starts one load. With next true it fetches dataModel's "next" link and tags the request
    // "next" so the dispatcher appends; with next false it builds the URL from the configuration
    // with x1_params and the added parameters merged in. Static data skips the network, and lack
    // of connectivity goes straight to onError, which can fall back to the cache.
    private void getData(boolean next, List<NameValuePair> x1_params) {
        // Fired at the start of every call, separately from the one-time firing after the first
        // dispatch.
        fireSignal("onLoadedFirstTime", null);
        Executors.newSingleThreadExecutor();
        // onStartLoading fires only while nothing has been loaded yet, that is while dataModel is
        // null.
        if (dataModel == null)
            fireSignal("onStartLoading", null);
        try{
            // A request still running wins: this call is dropped rather than queued.
            if(thread != null && thread.getStatus() == AsyncTask.Status.RUNNING){
                return;
            }
            initConfiguration();

            JSONObject mDataFake = new JSONObject();
            try {
                mDataFake.put("loading", "loading");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Static data is used only when no usable URL exists: a null or empty list, or a first
            // entry of at most one character, as with the empty end point stored by
            // getDataSourceConfiguration.
            if ((conf.getUrls() == null || conf.getUrls().size() == 0 || conf.getUrls().get(0).length() <= 1)
                    && conf.getStatic_data() != null) {
                // Unlocks here because no download callback will run to do it.
                locked = false;
                try {
                    dispatchData(conf.getStatic_data(), JSONObject.class, null, false, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return;
            }
            if (next) {
                // Paged requests use the server-supplied "next" link as is, with no configured
                // query, path parameters or post parameters attached.
                thread = new HttpBackgroundThread(getActivity(), dataModel.optString("next"), this);
                thread.setTag("next");
            } else {
                // Filter parameters go first and the added parameters after them. For GET
                // requests, parseParamsFromPostToGet lets a later pair replace an earlier one of
                // the same name: with a configured page=1, a filter page=2 and an added page=3,
                // the query carries page=3.
                ArrayList<NameValuePair> nvp = new ArrayList<>();
                if(x1_params != null && x1_params.size() > 0)
                    nvp.addAll(x1_params);
                if(loadingPolicy != null && loadingPolicy.size() > 0)
                    nvp.addAll(loadingPolicy);
                // For GET methods the query is appended here; for other methods the URL comes back
                // unchanged and the configured post parameters are attached to the request below.
                String currentUrl_1 = resolveBaseUrl(false, nvp);
                currentUrl_1 = resolvePathParams(conf.getPath_params(), currentUrl_1);
                thread = new HttpBackgroundThread(getActivity(), currentUrl_1, this);
                thread.setTag(conf.getTag());
                thread.setPostParams(conf.getPost_params());
            }

            if (Utils.haveNetConnection(getActivity()))
            {
                thread.setCls(conf.getJson_type());
                thread.setReq_mode(conf.getConnectionType());
                thread.setResp_type(conf.getDataType());
                thread.setShowDialog(conf.isLoading_dialog_visible());
                thread.setHeaders(conf.getHeaders());
                // When the configuration has a load policy, its headers are set after the
                // configured ones.
                if (conf.getPolicy() != null)
                    thread.setHeaders(conf.getPolicy().getHttpHeaders());
                // A request with no URL is reported as not connected with a null URL, so the cache
                // lookup in onError receives null.
                if (thread.getUrls() == null || thread.getUrls().size() <= 0) {
                    onError(new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED)), conf.getJson_type(), null);
                } else {
                    thread.run();
                }
            }
            else {
                // Offline: reports not connected together with the request's first URL, so onError
                // can look up a cached response for it.
                onError(new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED)), conf.getJson_type(), thread.getUrls().isEmpty() ? null : thread.getUrls().get(0));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    // Returns the URL for a request, or null when only static data is configured. A load policy
    // may first rewrite the base URL and the connection type. The rewritten URL replaces the list
    // in conf and lasts until initConfiguration rebuilds conf.
    private String resolveBaseUrl(boolean next, List<NameValuePair> x1_params) {
        String current_url = null;

        if ((conf.getUrls() == null || conf.getUrls().size() == 0 || conf.getUrls().get(0).length() == 0)
                && conf.getStatic_data() != null) {
            return null;
        } else {
            MIADataSourceLoadBasePolicy policy = conf.getPolicy();
            // An override is detected by calling ovverrideUrl with an empty string: any non-null
            // answer means the policy rewrites URLs, and the real base URL is then passed through
            // it.
            if ((policy != null ? policy.ovverrideUrl("") : null) != null) {
                String base_url = conf.getUrls().get(0);
                ArrayList<String> overrided_url = new ArrayList<>();
                overrided_url.add(policy.ovverrideUrl(base_url));
                conf.setUrls(overrided_url);
            }
            if (policy != null)
                conf.setConnectionType(policy.ovverrideConnectionType(conf.getConnectionType()));
            ArrayList<String> urls = this.conf.getUrls();
            if (urls == null || urls.size() <= 0) {
                return current_url;
            }
            current_url = urls.get(0);
            if (!next) {
                return this.conf.getConnectionType().compareToIgnoreCase("GET") == 0 ||
                        this.conf.getConnectionType().compareToIgnoreCase("GET_HTTPS") == 0 ?
                        new StringBuilder()
                                .append(urls.get(0))
                                .append(parseParamsFromPostToGet(
                                        urls.get(0) != null ? urls.get(0) : ""
                                        , this.conf
                                        , getActivity(),
                                        x1_params))
                                .toString() : current_url;
            } else {
                // In paged mode the stored "next" link drives the request; an empty value or "EOF"
                // means no further pages and yields null.
                String next_uri = this.dataModel != null ? this.dataModel.optString("next") : null;
                if (next_uri == null || next_uri.length() == 0 || next_uri.compareToIgnoreCase("EOF") == 0) {
                    // TODO : fai sapere che non ci sono altri dati
                    return null;
                }
                if (this.conf.getConnectionType().compareToIgnoreCase("GET") == 0 ||
                        this.conf.getConnectionType().compareToIgnoreCase("GET_HTTPS") == 0) {

                    // Only next links beginning with "http:" receive the query and the policy
                    // rewrite; any other link leaves current_url at the configured first URL.
                    if (next_uri != null && next_uri.startsWith("http:")) {
                        current_url = next_uri + parseParamsFromPostToGet(next_uri, this.conf, getActivity(), x1_params);
                        if (policy != null)
                            current_url = policy.ovverrideUrl(current_url);
                    }
                }
            }
        }
        return current_url;
    }

    private String resolvePathParams(ArrayList<NameValuePair> path_params, String current_url) {
        if(current_url == null)
            return null;
        if(path_params == null || path_params.size() == 0)
            return current_url;

        // "{}" is dropped only from the copy being tokenized, so an empty placeholder yields no
        // empty key; the URL itself keeps it.
        StringTokenizer t = new StringTokenizer(current_url.replace("{}",""), "{");
        while(t.hasMoreTokens())
        {
            String st = t.nextToken();
            // Tokens without "}" are plain text, such as everything before the first placeholder.
            if(st == null || !st.contains("}"))
                continue;
            StringTokenizer t1 = new StringTokenizer(st, "}");
            if(t1.hasMoreTokens()){
                String st1 = t1.nextToken();
                String key = "{"+st1+"}";
                for(int i = 0; i < path_params.size(); i++)
                {
                    if(st1 != null && st1.equalsIgnoreCase(path_params.get(i).getName())){
                        current_url = current_url.replace(key, path_params.get(i).getValue());
                    }
                }
            }
        }

        return current_url;
    }

    // Builds the query string for GET requests. Configured post parameters are merged with
    // x1_params by name, with the later pair winning, and then "platform=android" and "ccode" with
    // the locale's language code are added. Each value is resolved like the configuration values,
    // unresolved values become empty, booleans become 1 or 0, and values are percent-encoded by
    // Uri.encode.
    private String parseParamsFromPostToGet(String uri, MIADSConfigurationModel conf, Activity activity, List<NameValuePair> x1_params) {
        String append = "";

        JSONObject mForceLogin = new JSONObject();

        List<NameValuePair> post_params = conf.getPost_params();
        if (post_params == null) {
            post_params = new ArrayList<>(1);
        }

        for (NameValuePair nvp : post_params) {
            try {
                // Keying a JSONObject by parameter name collapses duplicates; x1_params are put
                // after the configured pairs, so a filter value replaces a configured default of
                // the same name.
                mForceLogin.put(nvp.getName(), nvp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (x1_params != null && x1_params.size() > 0) {
            for (NameValuePair nvp : x1_params) {
                try {
                    mForceLogin.put(nvp.getName(), nvp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The merged set of configured and filter params is written back whenever either exists.
        if (mForceLogin.length() > 0) {
            // The merged pairs are written back into the list taken from conf, or into the fresh
            // list when conf had none.
            post_params.clear();
            Iterator<String> keys = mForceLogin.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                post_params.add((NameValuePair) mForceLogin.opt(key));
            }
        }

        // Added after the merge, so these two take no part in the name deduplication.
        post_params.add(new BasicNameValuePair("platform", "android"));
        post_params.add(new BasicNameValuePair("ccode", LocaleUtils.getInstance().getLocale(activity).getLanguage()));

        if (post_params == null || post_params.size() <= 0) {
            return append;
        }
        // A URI that already holds "?" gets its first new pair joined with "&" instead.
        if (!uri.contains("?")) {
            append = append + "?";
        }
        int param_added = 0;
        for (int i = 0; i < post_params.size(); i++) {
            NameValuePair nvp = post_params.get(i);
            // Pairs with a null or empty raw value are left out entirely, while a value that only
            // becomes empty after resolution is still written as "name=".
            if (nvp.getValue() == null || nvp.getValue().length() <= 0) {
                continue;
            }
            String current_value = nvp.getName();
            String val = nvp.getValue();
            if (MIASquid.isSquid(val)) {
                val = MIASquid.get(activity, val);
                if (val == null || val.equalsIgnoreCase(nvp.getValue())) {
                    val = MIASquid.getContext(activity, val);
                    if (val == null || MIASquid.isSquid(val) || val.equalsIgnoreCase("null")
                            || val.length() == 0) {
                        val = MIASquid.getContext(getMiaBaseContainer(), nvp.getValue());
                    }
                }
            }

            if (val == null || MIASquid.isSquid(val) || val.equalsIgnoreCase("null")
                    || val.length() == 0) {
                val = "";
            }
            if (val != null && val.equalsIgnoreCase("true")) val = "1";
            else if (val != null && val.equalsIgnoreCase("false")) val = "0";
            if (!uri.contains(current_value)) {
                if (param_added > 0) {
                    append = append + "&";
                } else if (!(append.endsWith("?") || append.endsWith("&"))) {
                    append = append + "&";
                }
                append = append + current_value + "=" + Uri.encode(val.trim());
                param_added++;
            }
        }
        return append;
    }

    //region Http Download Listener Callback
    @Override
    public void onImageDownloadComplete(com.zentetix.miacore.core.ResponseObject responseObject, int playerState, int lastKnownTime, Class<?> clazz, String url, String tag) {
        // Image responses only release the lock and log; nothing is dispatched.
        locked = false;
        printWithMethodName(responseObject, "onImageDownloadComplete : tag : " + tag);
    }

    @Override
    public void onJSONDownloadListener(com.zentetix.miacore.core.ResponseObject responseObject, Class<?> clazz, String url, String tag) {
        // Releases the lock first, so a new dataRequested message is accepted once this callback
        // has run.
        locked = false;
        printWithMethodName(responseObject, "onJSONDownloadListener : tag : " + tag);
        try {
            // Reads the body fully into bytes so the same data can go both to the dispatcher and
            // to the cache.
            byte[] data = Utils.wrapToByteArray(responseObject.getInputStream());
            dispatchData(data, clazz, tag, false, url);
            // Written to the cache only after dispatchData returns without throwing, keyed by the
            // request URL that onError later reads back.
            if (basePolicy != null)
                basePolicy.write(data, url);
        } catch (Exception e1) {
            e1.printStackTrace();
            // Any failure while reading or dispatching takes the same fallback path as a failed
            // download.
            onError(responseObject, clazz, url);
        }
    }

    @Override
    public void onError(com.zentetix.miacore.core.ResponseObject sourceObject, final Class<?> cls, final String url) {
        locked = false;
        final com.zentetix.miacore.core.ResponseObject responseObject = sourceObject;
        printWithMethodName(responseObject, "onError : tag : null");
        try {
            // Throwing here jumps to the catch, so a missing cache ends in the same error path as
            // a failed read.
            if (basePolicy == null)
                throw new Exception();
            basePolicy.read(url, new BasePolicyCallbacks.Reader() {
                @Override
                public void onDataReaded(byte[] byteData) {
                    try {
                        // from_cache true makes an empty cache result end in dispatchError instead
                        // of another onError, so the fallback runs only once per failure.
                        dispatchData(byteData, cls, null, true, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        dispatchError(responseObject);
                    }
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
            dispatchError(responseObject);
        }
    }

    // Entry point for results: raw bytes from the network or the cache, or the static JSONObject.
    // A null payload becomes a not-connected error. Network payloads go through onError to try the
    // cache, and cached ones go straight to dispatchError.
    private void dispatchData(Object object, Class<?> cls, String tag, boolean from_cache, String url) throws Exception {
        if (object == null) {
            if(!from_cache)
                onError(new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED)), cls, url);
            else
                dispatchError(new ResponseObject(null, null, new HttpCode(HttpCode.Code.HTTP_NOT_CONNECTED)));
            return;
        }
        // Dispatches run one after another, so a payload that lands while an earlier dispatch is
        // still running is queued behind it.
        asyncDataDispatcher = new AsyncDataDispatcher(object, cls, tag, from_cache, url);
        asyncDataDispatcher.execute();
    }

    // Sends components targeting this uid an "errorCodeReceived" message carrying the response
    // object, then fires the onError signal.
    private void dispatchError(com.zentetix.miacore.core.ResponseObject sourceObject) {
        JSONObject dismiss = new JSONObject();
        try {
            dismiss.put("dismiss", "dismiss");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessageModel model = new MessageModel();
        model.setTrigger_event("errorCodeReceived");
        model.setExtra_info(sourceObject);

        getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), model);
        fireSignal("onError", null);
    }

    // Debug log line with the HTTP code, or "HttpCode.Code.NULL" when there is no response or no
    // code.
    private void printWithMethodName(com.zentetix.miacore.core.ResponseObject responseObject, String tag) {
        Logger.onChannel(Channel.DEBUG, "# MIADataSource." + (tag != null ? tag : "<no-method>") + " : " + (responseObject != null && responseObject.getHttpCode() != null ? responseObject.getHttpCode().toString() : "HttpCode.Code.NULL"));
    }
    //endregion

    private boolean locked = false;

    // Filter predicates used by AsyncDataDispatcher on cached responses. This one is true when the
    // item's keys include at least one configured filter field. It reads basePolicy, so it needs a
    // caching policy to exist.
    private final Predicate<Collection<String>> including = new Predicate<Collection<String>>() {
        @Override
        public boolean evaluate(Collection<String> key_set) {
            ArrayList<String> shouldContain = new ArrayList<String>();
            for(int i = 0; i < basePolicy.getFiltersOnFields().length(); i++)
            {
                shouldContain.add(basePolicy.getFiltersOnFields().optString(i));
            }
            return CollectionUtils.containsAny(key_set, shouldContain);
        }
    };

    // The search text from the "q" query parameter, set in doInBackground before filtering;
    // containing compares each field against it.
    private String value;

    // Only String values count, so numbers, nested objects and arrays under a filter field never
    // match.
    private final Predicate<Object> existing = new Predicate<Object>() {
        @Override
        public boolean evaluate(Object value) {
            return value != null && value instanceof String;
        }
    };

    // Case-insensitive substring test against value.
    private final Predicate<String> containing = new Predicate<String>() {
        @Override
        public boolean evaluate(String value) {
            return value.toLowerCase().contains(MIADataSource.this.value.toLowerCase());
        }
    };

    // Keeps an item when one of the filter fields holds a String containing the query. Example:
    // with filter fields ["title","author"] and query "rom", {title:"Roma"} is kept, {title:7,
    // author:"Bo"} is dropped, and {id:3} is dropped because no key overlaps.
    private final Predicate<HashMap<String, Object>> allowed = new Predicate<HashMap<String, Object>>() {
        @Override
        public boolean evaluate(HashMap<String, Object> hm) {
            if (including.evaluate(hm.keySet())) {
                ArrayList<String> shouldContain = new ArrayList<String>();
                for(int i = 0; i < basePolicy.getFiltersOnFields().length(); i++)
                {
                    shouldContain.add(basePolicy.getFiltersOnFields().optString(i));
                }
                for (String key : shouldContain)
                if (existing.evaluate(hm.get(key)) && containing.evaluate(hm.get(key).toString())) {
                    return true;
                }
            }
            return false;
        }
    };

    // When enabled through paged navigation, sends the uid from onUidRequested a "dataRequested"
    // message with extra info "false". That is the form onMessageReceived handles as a fresh,
    // non-paged load.
    @Override
    public void onEnabledFromPagedNavigation() {
        super.onEnabledFromPagedNavigation();
        MessageModel model_force_auth = new MessageModel();
        model_force_auth.setTrigger_event("dataRequested");
        model_force_auth.setExtra_info(Boolean.toString(false));
        try {
            getDispatcher().dispatchMessage(onUidRequested(), model_force_auth);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Message entry point. dataRequested or getValue start a load unless locked, and
    // filterDataWithArgs starts one with extra parameters regardless of the lock. dispatch_segue
    // and dispatch_category forward the message, isForceViewAllEnabled returns a boolean, and
    // anything else is checked for a "reloadData" action. An object that isn't a MessageModel is
    // replaced by an empty one.
    @Override
    public Object onMessageReceived(String source_uid, String targeting_uid, Object object) {
        MessageModel model = new MessageModel();
        if (object instanceof MessageModel)
            model = (MessageModel) object;
        String event = model.getTrigger_event();
        boolean next;

        if (event.equalsIgnoreCase("dataRequested") || event.equalsIgnoreCase("getValue")) {

            // Turned away while locked; the caller gets null instead of true.
            if(locked)
                return null;

            locked = true;
            next = false;
            try {
                // Boolean.valueOf gives true only for the text "true" in any case; a null extra
                // throws and leaves next false.
                next = Boolean.valueOf(model.getExtra_info().toString());
            } catch (Exception e) {

            }
            Logger.onChannel(Channel.DEBUG, "#REC : dataRequested START, next ? "+next);
            String str_mss = model.getMessage() != null ? model.getMessage().toString() : null;
            // Paging is honoured only when the message is non-empty and not "EOF". For example,
            // extra "true" with a null message loads the first page again instead.
            getData((next && (str_mss == null || str_mss.equalsIgnoreCase("")
                    || str_mss.equalsIgnoreCase("EOF"))) ? false : next, getFilterParams());
            return true;

        }else if (event.equalsIgnoreCase("dispatch_segue")) {

            // Forwarded unchanged to the targets first. The item at the extra_info index is then
            // fired as onDataSelected, and an extra that isn't an Integer or a missing data array
            // returns null.
            getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), model);

            try {
                int index = (int) model.getExtra_info();
                fireSignal("onDataSelected", dataModel.optJSONArray("data").optJSONObject(index));
            } catch (Exception e) {
                return null;
            }

        } else if (event.equalsIgnoreCase("dispatch_category")) {

            // Retagged so the targets receive it as "dataSourceSelectedData".
            model.setTrigger_event("dataSourceSelectedData");
            getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), model);

        } else if(event.equalsIgnoreCase("filterDataWithArgs")) {

            next = false;
            try {
                next = Boolean.valueOf(model.getExtra_info().toString());
            } catch (Exception e) {

            }

            // Filter parameters come first and a list carried in the message is appended after
            // them, so for GET requests message pairs replace filter pairs of the same name.
            List<NameValuePair> x1_args = getFilterParams();

            if(model.getMessage() != null && model.getMessage() instanceof ArrayList)
                x1_args.addAll((ArrayList<NameValuePair>) model.getMessage());
            String str_mss = model.getMessage() != null ? model.getMessage().toString() : null;
            // Same paging rule as dataRequested; a list message prints as non-empty text such as
            // "[]", so it never forces a first-page load.
            getData((next && (str_mss == null || str_mss.equalsIgnoreCase("")
                    || str_mss.equalsIgnoreCase("EOF"))) ? false : next, x1_args);

            return true;
        } else if(event.equalsIgnoreCase("isForceViewAllEnabled")) {
            return force_view_all;
        } else {
            // Fallback: the text "reloadData" with a JSONObject extra re-broadcasts that object to
            // the targets as "dataChanged". The flag passed is true only when its "next" field is
            // the text "false".
            String action = Utils.parseObjectToString(model.getMessage());
            Object obj = model.getExtra_info();

            if (action.compareToIgnoreCase("reloadData") == 0 &&
                    obj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) obj;
                MessageModel intent = new MessageModel(jsonObject, jsonObject.optString
                        ("next").equalsIgnoreCase("false"), "dataChanged");
                getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), intent);
            }
        }
        return null;
    }

    // Polls components targeting this uid with "getFilters" and flattens every JSONObject answer
    // into name/value pairs, skipping any other answer. A one-entry object under the same key is
    // unwrapped: {"genre":{"genre":"rock"}} gives genre=rock, while {"genre":{"id":4}} gives
    // genre={"id":4}.
    private List<NameValuePair> getFilterParams() {
        List<NameValuePair> x1_args = new ArrayList<>();
        MessageModel getFilters = new MessageModel();
        getFilters.setTrigger_event("getFilters");
        ArrayList<Object> filters_list = (ArrayList<Object>) getDispatcher()
                .dispatchMessageToAllTargeting(getComponent().optString("uid"), getFilters);
        if (filters_list != null && filters_list.size() > 0)
            for (Object s : filters_list) {
                if (s == null || !(s instanceof JSONObject)) continue;
                try {
                    JSONObject filters = (JSONObject) s;
                    Iterator<String> filters_keys_it = filters.keys();
                    while (filters_keys_it.hasNext()) {
                        String key = filters_keys_it.next();
                        Object v = filters.opt(key);
                        if (v != null && v instanceof JSONObject && ((JSONObject) v).length() == 1) {
                            if (((JSONObject) v).has(key))
                                v = ((JSONObject) v).opt(key);
                        }
                        try {
                            final Object value = v;
                            // The value is turned into text through toString each time getValue is
                            // called, not when the pair is collected.
                            x1_args.add(new NameValuePair() {
                                public String getName() {
                                    return key;
                                }

                                public String getValue() {
                                    return value.toString();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        return x1_args;
    }

    // Turns each key of a JSONObject payload into a string pair appended to loadingPolicy.
    // Repeated calls accumulate, including repeated names, and nothing reloads until the next
    // getData. onParametersAdded fires even when the payload isn't a JSONObject.
    private void addParameters(Object payload) {
        if (payload != null && payload instanceof JSONObject) {
            JSONObject json_payload = (JSONObject) payload;
            ArrayList<NameValuePair> extras = new ArrayList<>();
            Iterator<String> it = json_payload.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = json_payload.opt(key);
                extras.add(new BasicNameValuePair(key, value != null ? value.toString() : ""));
            }
            if (loadingPolicy == null)
                loadingPolicy = new ArrayList<>();
            loadingPolicy.addAll(extras);
            //TODO reload?
        }
        fireSignal("onParametersAdded", null);
    }

    // Fires onDataSelected with the item at the payload's "indexPath". A missing or non-numeric
    // indexPath becomes Integer.MAX_VALUE, which fails the length check, so nothing fires.
    private void selectDataFromButton(Object obj) {
        int uid = -1;
        if (obj == null || !(obj instanceof JSONObject)) return;
        JSONObject payload = (JSONObject) obj;
        if ((payload != null ? payload.optString("indexPath") : null) != null)
            try {
                uid = Integer.parseInt(payload.optString("indexPath"));
            } catch (Exception e) {
                e.printStackTrace();
                uid = Integer.MAX_VALUE;
            }
        if (dataModel != null &&
                dataModel.optJSONArray("data") != null
                && dataModel.optJSONArray("data").length() > uid)
            fireSignal("onDataSelected", dataModel.optJSONArray("data").optJSONObject(uid));
    }

    //async loading data task
    private class AsyncDataDispatcher extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Payload as passed to dispatchData: raw bytes from the network or the cache, or a
         * JSONObject for static data.
         */
        private Object object;
        private Class<?> cls;
        private String tag;
        /**
         * True for responses read back from the cache; this enables query filtering and keeps the
         * paged flag off.
         */
        private boolean retrievedFromCache;
        private String url;

        /**
         * Computed in doInBackground and read in onPostExecute to choose between a paged and a
         * full update.
         */
        private boolean next;

        AsyncDataDispatcher(Object object, Class<?> cls, String tag, boolean retrievedFromCache, String url) {
            this.object = object;
            this.cls = cls;
            this.tag = tag;
            this.retrievedFromCache = retrievedFromCache;
            this.url = url;
        }

        /**
         * Runs on the main thread before doInBackground and makes sure dataModel and its "data"
         * array exist, so the append branch can put into them.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (dataModel == null)
                dataModel = new JSONObject();
            if (dataModel.optJSONArray("data") == null)
                try {
                    dataModel.put("data", new JSONArray());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
        }

        /**
         * Parses the payload and updates dataModel. For bytes the parser output must be a String:
         * tag "next" appends the new "data" items and replaces "next", and any other tag replaces
         * the whole model. Text that isn't JSON is offered to the load policy's getData. Cached
         * responses whose URL carries a non-empty "q" are then filtered in place.
         */
        protected JSONObject doInBackground(Void... voids) {

            if (android.os.Debug.isDebuggerConnected())
                android.os.Debug.waitForDebugger();

            if (object instanceof byte[]) {
                ByteArrayInputStream mStream = new ByteArrayInputStream((byte[]) object);
                Object jsonObj = JSONParser.getInstance().parse(mStream, cls);

                if (jsonObj instanceof String) {
                    String str = (String) jsonObj;
                    try {
                        JSONObject json = new JSONObject(str);
                        // Paged result: items are added after those already held, so a page of 20
                        // added to 40 leaves 60.
                        if (tag instanceof String && tag != null && tag.equalsIgnoreCase("next")) {
                            JSONArray data = json.optJSONArray("data");
                            if (data != null)
                                for (int i = 0; i < data.length(); i++) {
                                    dataModel.optJSONArray("data").put(data.opt(i));
                                }
                            try {
                                dataModel.put("next", json.optString("next"));
                            } catch (JSONException e) {
                                dataModel.remove("next");
                            }
                        } else
                            dataModel = json;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Non-JSON text is converted by the load policy when there is one;
                        // otherwise dataModel keeps its previous content.
                        if (conf.getPolicy() != null) {
                            String loaded_data = str;
                            JSONObject data = conf.getPolicy().getData(getContext(), loaded_data);
                            if (data != null)
                                if (tag != null && tag.compareToIgnoreCase("next") == 0) {
                                    JSONArray array_data = data.optJSONArray("data");
                                    if (array_data != null) {
                                        for (int i = 0; i < array_data.length(); i++) {
                                            dataModel.optJSONArray("data").put(array_data.opt(i));
                                        }
                                        if (android.os.Debug.isDebuggerConnected())
                                            android.os.Debug.waitForDebugger();
                                        try {
                                            dataModel.put("next", data.optString("next"));
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                } else {
                                    dataModel = data;
                                }
                        }
                    }
                    // A response carrying settings.detail_settings is saved as raw text under
                    // "last_settings_json" in AppPreference.
                    if (dataModel != null && dataModel.optJSONObject("settings") != null && dataModel.optJSONObject("settings").has("detail_settings")) {
                        AppPreference
                                .getInstance(getContext())
                                .putString("last_settings_json", str);
                    }
                    boolean skip_filtering = false;
                    // Filtering needs a "q" parameter in the request URL; without one the model is
                    // left whole.
                    HashMap<String, String> query = Utils.deserializeUrl(url);
                    if(query == null || !query.containsKey("q"))
                        skip_filtering = true;
                    if (retrievedFromCache && !skip_filtering) {
                        // Runs only when the cache policy has filtering on, filter fields are
                        // configured and there are items to check.
                        if (basePolicy.isFilteringActive()
                                && basePolicy.getFiltersOnFields() != null
                                && basePolicy.getFiltersOnFields().length() > 0 && dataModel != null
                                && dataModel.optJSONArray("data") != null
                                && dataModel.optJSONArray("data").length() > 0) {
                            value = Uri.decode(query.get("q"));
                            // An empty query keeps every item.
                            if (value.equalsIgnoreCase("")) {

                            } else
                                for (int i = dataModel.optJSONArray("data").length() - 1; i >= 0; i--)
                                    try {
                                        // The loop walks from the last index down, so a removal
                                        // never shifts an item not yet visited: with five items,
                                        // removing index 3 leaves indices 0 to 2 in place. Each
                                        // item is copied into a map for the allowed predicate, and
                                        // any error keeps that item.
                                        HashMap<String, Object> hashMap = new HashMap<>();
                                        Iterator<String> keys = dataModel.optJSONArray("data").optJSONObject(i).keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            hashMap.put(key, dataModel.optJSONArray("data").optJSONObject(i).opt(key));
                                        }
                                        if (!allowed.evaluate(hashMap))
                                            dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), i));
                                    } catch (Exception e) {

                                    }
                        }
                    }
                    // The paged flag is set only for network responses tagged "next"; cached and
                    // static results are reported as full reloads.
                    next = tag instanceof String && tag != null && tag.equalsIgnoreCase("next") && !retrievedFromCache;
                } else {
                    // A parser result other than a String empties the model.
                    dataModel = new JSONObject();
                    next = false;
                }
            } else if (object instanceof JSONObject) {
                // Static data replaces the model directly.
                dataModel = (JSONObject) object;
                next = false;
            }

            return dataModel;
        }

        /**
         * Back on the main thread, broadcasts "dataChanged" with the model and the paged flag to
         * the targets. It then fires onLoadedFirstTime once unless args.auto_load is "false",
         * onDidLoadNext for pages, and onDidReload and onReloaded every time.
         */
        protected void onPostExecute(JSONObject dataModel) {
            super.onPostExecute(dataModel);
            JSONObject dismiss = new JSONObject();
            try {
                dismiss.put("dismiss", "dismiss");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            MessageModel intent = new MessageModel(dataModel, next ? true : false, "dataChanged");
            getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), intent);

            Logger.onChannel(Channel.DEBUG, "#REC : dataRequested END");

            //region auto_load
            if (auto_load) {

                // Only the text "false" in any case disables it; a missing key or any other value
                // keeps it on.
                if (auto_load && getComponent() != null && getComponent().has("args") && getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").has("auto_load")
                        && getComponent().optJSONObject("args").optString("auto_load") != null && getComponent().optJSONObject("args").optString("auto_load").equalsIgnoreCase("false"))
                    auto_load = false;
            }

            if (auto_load) {
                auto_load = false;
                fireSignal("onLoadedFirstTime", null);
            }
            if (next)
                fireSignal("onDidLoadNext", dataModel);
            fireSignal("onDidReload", dataModel);
            fireSignal("onReloaded", null);
            //endregion
        }
    }

    // The last dispatcher started; replaced on each dispatchData call.
    private AsyncDataDispatcher asyncDataDispatcher = null;
    // Handler for "data_source.reload": fires onReloadData and loads the first page with the
    // current filters, without checking locked.
    private void reloadDS(Object obj) {

        fireSignal("onReloadData", null);
        getData(false, getFilterParams());
    }

    // Public route to the same reload for callers outside the junction system.
    public void reloadDSExternally() {
        reloadDS(null);
    }

    // Fires onData with the item at the given index; a null, non-integer or too large index
    // returns without a signal.
    private void askItemAt(Object obj){
        if(obj == null)
            return;
        int index;
        try {
            index = Integer.parseInt(obj+"");
        }
        catch (Exception e){
            return;
        }
        if(dataModel == null || dataModel.optJSONArray("data")==null || dataModel.optJSONArray("data").length() <= index)
            return;
        fireSignal("onData", dataModel.optJSONArray("data").optJSONObject(index));
    }

    // Fires onItem with the item at the given index; an unparseable index becomes
    // Integer.MAX_VALUE, fails the length check and sends no signal.
    private void itemAt(Object obj) {
        int uid = -1;
        if(obj == null)
            return;
        try {
            uid = Integer.parseInt(obj+"");
        }
        catch (Exception e){
            e.printStackTrace();
            uid = Integer.MAX_VALUE;
        }
        if(dataModel != null && dataModel.optJSONArray("data") != null &&
        dataModel.optJSONArray("data").length() > uid)
            fireSignal("onItem", dataModel.optJSONArray("data").optJSONObject(uid));
    }

    // Works like itemAt but fires onDataSelected, the same signal selectDataFromButton and
    // dispatch_segue use.
    private void selectDataAtIndex(Object obj) {
        int uid = -1;
        if(obj == null)
            return;
        try {
            uid = Integer.parseInt(obj+"");
        }
        catch (Exception e){
            e.printStackTrace();
            uid = Integer.MAX_VALUE;
        }
        if(dataModel != null && dataModel.optJSONArray("data") != null &&
                dataModel.optJSONArray("data").length() > uid)
            fireSignal("onDataSelected", dataModel.optJSONArray("data").optJSONObject(uid));
    }

    // Drops the parameters added through addParameters; dataModel and the cache stay as they are,
    // and nothing reloads.
    private void resetDS(Object obj){
        if(loadingPolicy != null) {
            loadingPolicy.clear();
            loadingPolicy = null;
        }
    }

    // No view: the component only provides data and junctions.
    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public boolean shouldDisableJunctions() {
        return false;
    }
}
