/*
 * Sends loyalty tracking requests to a single HTTP endpoint. loyaltyCall adds the user id, session
 * token and language code to the caller's parameters. It then routes the daily access type to one
 * builder and every share type to another. Each builder copies the map into POST pairs, appends
 * the task and a channel value, and wraps them in an HttpBackgroundThread set up by
 * prepareHttpBackgroundThread. It logs the pairs with the token masked and runs the request, and
 * the response is only parsed and written to the debug log.
 */
package com.zentetix.miacore.utils;

import android.app.Activity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gestore delle chiamate loyalty. Nasconde l'utilizzo della
 * libreria http.
 */

public class LoyaltyManager {

    /**
     * DAILY_ACCESS is sent with channel daily_access; each SHARE_ value is sent with the matching
     * lowercase channel name, for example SHARE_WHATSAPP becomes whatsapp.
     */
    public enum CallType {
        DAILY_ACCESS, SHARE_FACEBOOK, SHARE_TWITTER, SHARE_EMAIL, SHARE_WHATSAPP
    }

    /**
     * Endpoint that every request built here is posted to.
     */
    private final static String BASE_URL = "https://api.loyalty.example/v2/loyalty/loyaltymanager.php";


    /**
     * Distribuisce le chiamate LOYALTY
     *
     * @param context contesto da cui e' stata chiamata la funzione
     * @param params  parametri addizionali da settare nella chiamata POST
     * @param type    tipo di chiamata loyalty
     */

	public static void loyaltyCall(final Activity context, HashMap<String, String> params, CallType type) {

        // A null map is replaced, so callers may pass null; a non-null map is changed in place and
        // keeps the added keys after the call.
        if(params==null) {
            params = new HashMap<>();
        }

		// Each of the three values is added in its own try block, so if one lookup throws the
		// others are still set and the request goes out without that key.
		try {
			params.put("userid", context.getResources().getString(R.string.user_id));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			params.put("token", SessionProvider.getSessionToken(context));
		} catch (Exception e) {
			e.printStackTrace();
		}

        try{
            // Only the language part of the locale is sent, e.g. "it" for an Italian locale.
            params.put("ccode", LocaleUtils.getInstance().getLocale(context).getLanguage());
        }catch(Exception e){
            e.printStackTrace();
        }

        final CallType callType = type;

        // Every type other than DAILY_ACCESS takes the share path; the type must not be null,
        // since shareContentCall switches on it.
        if (callType == CallType.DAILY_ACCESS){
            dailyAccessCall(context, params);
        }else{
            shareContentCall(context, params, callType);
        }


    }

    /**
     * Builds but does not start the request: a POST to BASE_URL, tagged "POST", with no progress
     * dialog and the given listener.
     */
    private static HttpBackgroundThread prepareHttpBackgroundThread(Activity context, ArrayList<NameValuePair> params, HttpBackgroundThread.OnDownloadListener listener) {
        // prepare the request
        HttpBackgroundThread t = new HttpBackgroundThread(context, BASE_URL, listener);

        // set the tag for identification
        t.setTag("POST");

        // prepare the request as a post param json
        t.setReq_mode("POST");

        // prepare a json response
        t.setResp_type(11);

        // set the dialog visibility management
        t.setShowDialog(false);

        // set the request params
        t.setPostParams(params);

        return t;
    }

    private static void dailyAccessCall(final Activity context, HashMap<String, String> params){

        // HashMap iteration order is unspecified, so caller keys come in arbitrary order, always
        // before task and channel; a caller key named task or channel leaves two pairs of that
        // name.
        ArrayList<NameValuePair> postParams = new ArrayList<>();


        for(Map.Entry<String, String> p : params.entrySet()){
            postParams.add(new BasicNameValuePair(p.getKey(), p.getValue()));
        }

        // The task value is the same for daily access and shares; only the channel tells the two
        // paths apart.
        postParams.add(new BasicNameValuePair("task", "trackshare"));
        postParams.add(new BasicNameValuePair("channel", "daily_access"));


        HttpBackgroundThread t = prepareHttpBackgroundThread(context, postParams, new HttpBackgroundThread.OnDownloadListener() {

            @Override
            public void onImageDownloadComplete(ResponseObject res, int completeSize, int totalSize, Class<?> objClass, String url, String tag) {

            }

            @Override
            public void onJSONDownloadListener(ResponseObject res, Class<?> objClass, String url, String tag) {

                // parseResponse yields null on any failure, so the logged text can read "null".
                String response = parseResponse(res, objClass);

                Logger.onChannel(Channel.DEBUG, "@ LOYALTY DAILY ACCESS CALL RESPONSE : " + response);

            }

            @Override
            public void onError(ResponseObject res, Class<?> objClass, String url) {

            }
        });


        // Logs each pair before the request runs, replacing the token value with *** so it never
        // reaches the log.
        for(NameValuePair nvp: postParams){
            Logger.onChannel(Channel.DEBUG, "@ LOYALTY CALL PARAM : " + nvp.getName() + "=" + ("token".equals(nvp.getName()) ? "***" : nvp.getValue()));
        }

        t.run();

    }

    private static void shareContentCall(final Activity context, HashMap<String, String> params, final CallType callType){

        ArrayList<NameValuePair> postParams = new ArrayList<>();


        for(Map.Entry<String, String> p : params.entrySet()){
            postParams.add(new BasicNameValuePair(p.getKey(), p.getValue()));
        }

        postParams.add(new BasicNameValuePair("task", "trackshare"));

        // There is no DAILY_ACCESS case: loyaltyCall never routes that type here, and if it did
        // the request would carry no channel pair.
        switch(callType){
            case SHARE_FACEBOOK:
                postParams.add(new BasicNameValuePair("channel", "facebook"));
                break;
            case SHARE_TWITTER:
                postParams.add(new BasicNameValuePair("channel", "twitter"));
                break;
            case SHARE_EMAIL:
                postParams.add(new BasicNameValuePair("channel", "email"));
                break;
            case SHARE_WHATSAPP:
                postParams.add(new BasicNameValuePair("channel", "whatsapp"));
                break;
        }


        HttpBackgroundThread t = prepareHttpBackgroundThread(context, postParams, new HttpBackgroundThread.OnDownloadListener() {

            @Override
            public void onImageDownloadComplete(ResponseObject res, int completeSize, int totalSize, Class<?> objClass, String url, String tag) {

            }

            @Override
            public void onJSONDownloadListener(ResponseObject res, Class<?> objClass, String url, String tag) {

                String response = parseResponse(res, objClass);

                Logger.onChannel(Channel.DEBUG, "@ LOYALTY SHARE CONTENT CALL RESPONSE : " + response);

                switch(callType){

                    case SHARE_FACEBOOK:
                        break;
                    case SHARE_TWITTER:
                        break;
                    case SHARE_EMAIL:
                        break;
                    case SHARE_WHATSAPP:
                        break;
                }


            }

            @Override
            public void onError(ResponseObject res, Class<?> objClass, String url) {

            }
        });

        for(NameValuePair nvp: postParams){
            Logger.onChannel(Channel.DEBUG, "@ LOYALTY CALL PARAM : " + nvp.getName() + "=" + ("token".equals(nvp.getName()) ? "***" : nvp.getValue()));
        }

        t.run();

    }

    /**
     * Reads the whole response stream into memory, parses it into objClass with JSONParser and
     * returns that object's toString; any exception is printed and gives null.
     */
    private static String parseResponse(ResponseObject res, Class<?> objClass){

        try {
            InputStream s;
            s = res.getInputStream();
            ByteArrayInputStream bs = new ByteArrayInputStream(Utils.wrapToByteArray(s));
            return JSONParser.getInstance().parse(bs, objClass).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

}
