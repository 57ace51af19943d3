package com.zentetix.miacore.mcommerce;

import android.content.Context;
import android.net.Uri;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One call to the cart service, ecommerce/cart.php: the task and its parameters (a JSON object of
 * plain values; its "method", GET or POST, picks how they are sent, POST when absent), sent with
 * the app's userid. The answer is a JSON object; it counts as a failure when it is missing, holds
 * "error" or "errors", or holds a "code" other than 200.
 */
public class MIAShopAPICall {

    public static final String CART_URL = "https://api.cart-service.example/v2/ecommerce/cart.php";

    private final Context context;
    private final String task;
    private final JSONObject params;

    public MIAShopAPICall(Context context, String task, JSONObject params) {
        this.context = context.getApplicationContext();
        this.task = task;
        this.params = params != null ? params : new JSONObject();
    }

    /**
     * Drops the current cart (after a logout, or once a cart became an order) and starts an empty
     * one for the channel in use, whose session is stored in its place. onSuccess gets the new
     * cart, onFailure the failure; either may be null. Without a started service only onFailure is
     * called.
     */
    public static void regenerateCurrentCart(ShopAPICallEndBlock onSuccess, ShopAPICallEndBlock onFailure) {
        MIAShopCartService service = MIAShopCartService.getService();
        if (service == null) {
            if (onFailure != null) {
                onFailure.onCallback(null, null, false);
            }
            return;
        }
        service.regenerateCurrentCart(onSuccess, onFailure);
    }

    /**
     * Sends the call; block gets (null, the answer, whether it succeeded). Called on the UI thread
     * the request runs in the background and block is called there; called elsewhere it runs on
     * the calling thread.
     */
    public void execute(final ShopAPICallEndBlock block) {
        String method = params.optString("method", "POST");
        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("userid", params.has("userid") ? params.optString("userid") : context.getResources().getString(R.string.user_id)));
        values.add(new BasicNameValuePair("task", task));
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("method") && !key.equals("userid") && !key.equals("task") && !params.isNull(key)) {
                values.add(new BasicNameValuePair(key, params.optString(key)));
            }
        }

        HttpBackgroundThread.OnDownloadListener listener = new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onImageDownloadComplete(ResponseObject response, int completed, int total, Class<?> cls, String url, String tag) {
                onJSONDownloadListener(response, cls, url, tag);
            }

            @Override
            public void onJSONDownloadListener(ResponseObject response, Class<?> cls, String url, String tag) {
                finish(response, block);
            }

            @Override
            public void onError(ResponseObject response, Class<?> cls, String url) {
                finish(response, block);
            }
        };

        HttpBackgroundThread request;
        if (method.equalsIgnoreCase("GET")) {
            Uri.Builder url = Uri.parse(CART_URL).buildUpon();
            for (NameValuePair value : values) {
                url.appendQueryParameter(value.getName(), value.getValue());
            }
            request = new HttpBackgroundThread(context, url.build().toString(), listener);
            request.setReq_mode("GET_HTTPS");
        } else {
            request = new HttpBackgroundThread(context, CART_URL, listener);
            request.setReq_mode("POST_HTTPS");
            request.setPostParams(values);
        }
        request.setTag(task);
        request.setShowDialog(false);
        request.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
        request.run();
    }

    private void finish(ResponseObject response, ShopAPICallEndBlock block) {
        JSONObject answer = null;
        if (response != null && response.getInputStream() != null) {
            try {
                answer = new JSONObject(Utils.inputStreamToString(response.getInputStream()));
            } catch (Exception e) {
                Logger.onChannel(Channel.DEBUG, "# cart service " + task + ": no JSON answer " + e);
            }
        }
        if (block != null) {
            block.onCallback(null, answer, isSuccess(answer));
        }
    }


    static boolean isSuccess(JSONObject answer) {
        if (answer == null || answer.has("error") || answer.has("errors")) {
            return false;
        }
        return !answer.has("code") || answer.optString("code").equals("200");
    }
}
