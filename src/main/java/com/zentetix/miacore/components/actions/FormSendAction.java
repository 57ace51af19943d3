/*
 * Sends a form to a server: execute builds a query URL from the action's args, resolving SQUID
 * references in mq_params, then sends body_params as a PUT string body through an
 * HttpBackgroundThread. The listener passes the response text to onActionComplete, or calls
 * onActionFail on error.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.net.Uri;

import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

public class FormSendAction extends BaseAction {

    public FormSendAction(JSONObject action, Activity activity,  OnActionListener callback, DispatcherListener dispatcherListener) {
        super(action, activity, callback, dispatcherListener);
    }

    @Override
    public void execute() {
        JSONObject args = action.optJSONObject("args");
        JSONObject mqparams = args.optJSONObject("mq_params");
        // body_params is read from the action itself, not from args, and becomes the request body
        // below.
        String bodyparams = action.optString("body_params");

        // prepare URL
        String url = args.optString("api") + "?";

        // With no mq_params the URL ends in a bare "?" and has no ccode. For example, api
        // "host/form" with {a:"x", b:"y z"} becomes "host/form?a=x&b=y%20z&ccode=en" under an
        // English locale.
        if (mqparams != null && mqparams.length() > 0) {

            // only if there is something to add
            int i = 0;

            Iterator<String> j = mqparams.keys();
            while (j.hasNext()) {
                String key = j.next();
                String value = "";
                Object valueO = mqparams.opt(key);
                // Only String values are read. Other types leave value empty, so no key=value text
                // is written for them.
                if (valueO instanceof String) value = (String) valueO;

                // check for SQUID
                if (MIASquid.isSquid(value)) {
                    // override Bundle
                    value = MIASquid.get(activity, value);
                    // When the SQUID lookup gives nothing, the raw string is tried again against
                    // the Activity's bundle values.
                    if (value == null || value.length() == 0)
                        value = MIASquid.getContext(Utils.getBundleValues(activity), (String) valueO);

                }

                if (value != null && value.length() > 0)
                    url += key + "=" + Uri.encode(value);

                // i counts the keys seen so far, so "&" follows each key except the last.
                i += 1;

                if (i < mqparams.length())
                    url += "&";

            }

            url += "&ccode=" + LocaleUtils.getInstance().getLocale(activity).getLanguage();

        }

        HttpBackgroundThread httpThread = new HttpBackgroundThread(this.activity, url, new HttpBackgroundThread.OnDownloadListener() {
            // The listener is told about a failure.
            @Override
            public void onError(ResponseObject result, Class<?> cls, String tag) {
                if (onActionListener != null) onActionListener.onActionFail(null);
            }

            @Override
            public void onJSONDownloadListener(ResponseObject result, Class<?> cls, String tag, String bundlekey) {
                // A null result fails the instanceof test, so it produces no callback.
                if (result instanceof ResponseObject) {
                    String response = Utils.inputStreamToString(result.getInputStream());
                    FormSendAction.this.onActionListener.onActionComplete(response);
                }
            }

            @Override
            public void onImageDownloadComplete(ResponseObject result, int size, int index, Class<?> cls, String tag, String bundlekey) {

            }
        });


        // The request sends this string as its body, and uses the same response type as
        // ServerCallAction.
        httpThread.setEntity(bodyparams);
        httpThread.setReq_mode("PUT_STRING");
        httpThread.setResp_type(33);

        // run the Thread!
        httpThread.run();


    }
}
