package com.zentetix.miacore.core;

import android.app.Activity;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class UIDataParser {

    private OnUIDataListener onUIDataListener;
    private Activity activity = null;

    /**
     * Holds the last parsed result; its HashMap class is also the target type given to Gson and to
     * the download.
     */
    private HashMap<String, Object> model = new HashMap<String, Object>();

    public UIDataParser(Activity activity, OnUIDataListener onUIDataListener) {
        this.activity = activity;
        this.onUIDataListener = onUIDataListener;
    }

    public void parseActions(String qrCode) {
        String url = null;

        // The token is read on every call, even when it is not sent.
        String token = SessionProvider.sessionManager(activity).get(UserData.KEY_TOKEN);

        if (qrCode != null && qrCode.length() > 0 && (qrCode.startsWith("http://") || qrCode.startsWith("https://"))) {

            HashMap<String, String> args = Utils.deserializeUrl(qrCode);

            Logger.onChannel(Channel.DEBUG, "# QR-SCAN : token = " + (token != null ? "***" : null));

            // the token goes to the app's own hosts only
            if (!String.valueOf(Uri.parse(qrCode).getHost()).endsWith(".example"))
                url = qrCode;
            else if (args.size() <= 0)
                url = qrCode + "?token=" + token;
            else
                url = qrCode + "&token=" + token;
        }

        if (url == null || url.length() <= 0) {
            Logger.onChannel(Channel.DEBUG, "# QR-SCAN : PIECE 2");

            if (qrCode != null && qrCode.length() > 0) {
                // Removes every backslash, so escaped text such as {\"a\":1} becomes {"a":1}
                // before parsing.
                url = qrCode.replaceAll("\\\\", "");
            }

            Gson gson = new Gson();
            try {
                // Unparseable JSON leaves model as it was. A null url makes Gson return null, so
                // the listener then receives null.
                model = gson.fromJson(url, model.getClass());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            if (model != null && model.containsKey("error")) {
                onUIDataListener.onErrorData(model);
            } else
                onUIDataListener.onParsedData(model);


        } else {
            Logger.onChannel(Channel.DEBUG, "# QR-SCAN : PIECE 1");

            HttpBackgroundThread thread = new HttpBackgroundThread(activity, url, new HttpBackgroundThread.OnDownloadListener() {
                @Override
                public void onJSONDownloadListener(ResponseObject response, Class<?> cls, String reqMode, String extensions) {

                    Logger.onChannel(Channel.DEBUG, "# QR-SCAN : onJSONDownloadListener");

                    JSONParser parser = JSONParser.getInstance();
                    // Parses into cls, the HashMap class set below; only a HashMap result is
                    // dispatched, and other results are dropped.
                    Object obj = parser.parse(response.getInputStream(), cls);
                    if (obj != null) {
                        Logger.onChannel(Channel.DEBUG, "# QR-SCAN : onJSONDownloadListener DATA : "+obj.toString());

                         if (obj instanceof HashMap) {
                             model = (HashMap) obj;

                             if (model.containsKey("error"))
                                 onUIDataListener.onErrorData(model);
                             else
                                 onUIDataListener.onParsedData(model);
                         }
                    }
                }

                // Download failures are only logged; the listener is not called.
                @Override
                public void onError(ResponseObject response, Class<?> cls, String reqMode) {
                    Logger.onChannel(Channel.DEBUG, "# QR-SCAN : onError");

                }

                @Override
                public void onImageDownloadComplete(ResponseObject response, int tag, int asset_pos, Class<?> cls, String reqMode, String extensions) { Logger.onChannel(Channel.DEBUG, "# QR-SCAN : onImageDownloadComplete");
                }
            });

            thread.setCls(model.getClass());
            thread.setReq_mode("GET");
            thread.setResp_type(11);
            thread.setShowDialog(false);
            thread.run();
        }
    }

    //region Classes & Interfaces
    public interface OnUIDataListener {
        public boolean onParsedData(HashMap<String, Object> data);
        public void onErrorData(HashMap<String, Object> data);
    }
    //endregion
}
