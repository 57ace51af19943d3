/*
 * Calls a server API for an action and reports the outcome to the OnActionListener. execute takes
 * api from args, and takes method and mq_params from the object nested under args.args. prepareUrl
 * turns mq_params into name/value pairs, adding ccode and resolving SQUID references, and execute
 * appends them as a query string. The request runs on an HttpBackgroundThread. Its listener, held
 * in a field, parses the reply as JSON and completes with its text, or fails when the reply is
 * missing, empty or has an "error" key.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.net.Uri;

import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCallAction extends BaseAction {

    public ServerCallAction(JSONObject action, Activity activity, OnActionListener callback, DispatcherListener dispatcherListener) {
        super(action, activity, callback, dispatcherListener);
    }

    @Override
    public void execute() {
        JSONObject flags = new JSONObject();
        try {
            flags.put("loading", "loading");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject args = action.optJSONObject("args");
        String api = args.optString("api");
        Logger.onChannel(Channel.DEBUG, "# API : " + api);

        // From here args is the nested object, so method and mq_params come from one level deeper
        // than api.
        args = args.optJSONObject("args");
        String method = args.optString("method");
        Logger.onChannel(Channel.DEBUG, "# METHOD : " + method);

        ArrayList<NameValuePair> params = prepareUrl(args.optJSONObject("mq_params"));

        // For example, "host/list" with {ccode:"en", id:"5"} becomes "host/list?ccode=en&id=5".
        // Values returned by prepareUrl are URL-encoded before they are appended.
        if (!api.endsWith("?")) api += "?";
        for (NameValuePair param : params) {
            String andString = "";
            if (!api.endsWith("?")) andString += "&";
            api = api + andString + param.getName() + "=" + Uri.encode(param.getValue());
        }


        Logger.onChannel(Channel.DEBUG, "# URL : " + api);
        HttpBackgroundThread httpThread = new HttpBackgroundThread(activity, api, onDownloadListener);

        httpThread.setCls(null);
        httpThread.setResp_type(33);
        // Any method other than GET (ignoring case) is sent as POST, including an empty one.
        httpThread.setReq_mode(method.equalsIgnoreCase("GET") ? "GET" : "POST");

        // run the Thread!
        httpThread.run();
    }

    // private parts
    private ArrayList<NameValuePair> prepareUrl(JSONObject params) {

        // A null object is replaced so that ccode is still sent when mq_params is absent.
        if (params == null) {
            params = new JSONObject();
        }
        try {
            // put replaces any ccode already given in mq_params with the current locale's
            // language.
            params.put("ccode", LocaleUtils.getInstance().getLocale(activity).getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString gives the text form of values that are not strings.
            String value = params.optString(key);

            // replace SQUID
            if (MIASquid.isSquid(value)) {
                value = MIASquid.get(activity, value);
                // If the lookup returns the reference text unchanged (ignoring case), the context
                // is tried. If that gives null, another SQUID, "null" or an empty string, the
                // context is tried once more with the raw parameter text.
                if (value != null && value.equalsIgnoreCase(params != null && params.opt(key) != null ? params.optString(key) : "")) {
                    // override Bundle
                    value = MIASquid.getContext(activity, value);
                    if(value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length()==0) {
                        value = MIASquid.getContext(activity, (params != null && params.opt(key) != null ? params.optString(key) : ""));
                    }
                }
            }

            // Pairs keep the order that params.keys() yields, and execute appends them in that
            // order.
            list.add(new BasicNameValuePair(key, value));
        }

        return list;
    }

    private HttpBackgroundThread.OnDownloadListener onDownloadListener = new HttpBackgroundThread.OnDownloadListener() {

        // The failure is logged, and the listener is notified.
        @Override
        public void onError(ResponseObject result, Class<?> responseType, String tag) {
            Logger.onChannel(Channel.DEBUG, "# SERVER_CALL_ACTION onError");
            if (onActionListener != null) onActionListener.onActionFail(null);
        }

        @Override
        public void onJSONDownloadListener(final ResponseObject result, Class<?> responseType, String tag, String bundleKeys) {
            // Each check below returns after onActionFail, so a single response produces one
            // callback.
            Object obj = null;
            String success = null;
            try {
                final InputStream response = result.getInputStream();
                if (response == null) {
                    if (onActionListener != null) onActionListener.onActionFail(null);
                    return;
                }
                obj = JSONParser.getInstance().parse(response, responseType);
                if (obj == null) {
                    if (onActionListener != null) onActionListener.onActionFail(null);
                    return;
                }
                // The parsed object is turned back into text and parsed as a HashMap so that its
                // top-level keys can be checked.
                HashMap map = (HashMap) JSONParser.getInstance().parse(obj.toString(), HashMap.class);
                if (map == null || map.size() == 0) {
                    if (onActionListener != null) onActionListener.onActionFail(null);
                    return;
                }
                // A reply with an "error" key fails, and the full JSON text is passed to
                // onActionFail.
                if (map == null || map.containsKey("error")) {
                    if (onActionListener != null) onActionListener.onActionFail(obj.toString());
                } else {
                    Logger.onChannel(Channel.DEBUG, "# SUCCESS! CALLING RESPONSE.");
                    success = obj.toString();
                }

            } catch (final Exception e) {
                Logger.onChannel(Channel.DEBUG, "# GOT AN ERROR.");
                // If onActionFail itself throws, it is called once more with null.
                try {
                    if (onActionListener != null) onActionListener.onActionFail(obj != null ? obj.toString() : null);
                } catch (final Exception f) {
                    if (onActionListener != null) onActionListener.onActionFail(null);
                }
            }
            // onActionComplete is called outside the try, so an exception it throws is not turned
            // into onActionFail.
            if (success != null && onActionListener != null) onActionListener.onActionComplete(success);

        }

        @Override
        public void onImageDownloadComplete(ResponseObject result, int totalNumberOfImages, int currentImageIndex, Class<?> reponseType, String tag, String bundleKeys) {
            Logger.onChannel(Channel.DEBUG, "# SERVER_CALL_ACTION onImageDownloadComplete");
        }
    };
}
