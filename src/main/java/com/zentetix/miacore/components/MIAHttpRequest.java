/*
 * Runs a configurable HTTP request as a component without UI. It is driven either by a form and
 * confirm button wired up in onComponentsReady, or by receptor calls and a "setValue" message.
 * prepareComponent reads configuration from the component's "args" object, receptors can override
 * the endpoint, headers and query or body parameters, and each send goes through SendFormRequest.
 * That task merges form entries into the shared nameValuePairs list, builds the URL and snapshots
 * fields on onPreExecute, then configures and runs HttpBackgroundThread in doInBackground.
 * onJSONDownloadListener parses the reply and reports it through signals such as onResponse,
 * onError or onRaw, with willPerform and didPerform around each run.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each pair couples a receptor name with the name of one of the private methods at the end of this
 * class, for example "set_endpoint" with setEndpoint.
 */
@Receptors({
        @Receptor({"set_endpoint", "setEndpoint"}),
        @Receptor({"set_headers", "setHeaders"}),
        @Receptor({"set_query_params", "setQueryParams"}),
        @Receptor({"set_arr_query_params", "setArrayQueryParams"}),
        @Receptor({"set_body_params", "setBodyParams"}),
        @Receptor({"set_body_data", "setBodyData"}),
        @Receptor({"perform", "emitPerform"}),
        @Receptor({"emit_request", "emitRequest"}),
})
@Signals({
        // The second name of each pair is the one this class passes to fireSignal, as "onRequest"
        // in emitRequest.
        @Signal({"request", "onRequest"}),
        @Signal({"raw", "onRaw"}),
        @Signal({"progress", "onProgress"}),
        @Signal({"s_upload_progress", "onUploadProgress"}),
        @Signal({"response", "onResponse"}),
        @Signal({"error", "onError"}),
        @Signal({"s_will_perform", "willPerform"}),
        @Signal({"s_did_perform", "didPerform"}),
})

public class MIAHttpRequest extends MIABaseComponent {

    // Only the latest task is kept. Starting a new one cancels the previous task only while it is
    // RUNNING, so a task still PENDING is left to execute.
    private SendFormRequest sendFormRequest = null;

    // Filled from args "end_point" only while empty, so a value set by setEndpoint or a "setValue"
    // message takes precedence.
    private String argsEndpoint = "";
    private String form_component_id = "";
    private String confirm_button_id = "";
    // Shared by every task: the SendFormRequest constructor merges form entries into it,
    // setBodyParams replaces it, and onPreExecute copies it for sending. It stays null until the
    // first task or setBodyParams call.
    private List<NameValuePair> nameValuePairs;
    // When non-null, this raw body replaces both the form-encoded body and the JSON-serialized
    // body on every later send.
    private byte[] body_data;

    // "1" sends the parameters as a JSON object body; any other value, "0" by default, sends them
    // as post parameters.
    private String serialization = "";

    private JSONObject query_params = null;
    private JSONObject body_params = null;
    // Each element is appended to the query string as it is, with no key and no encoding.
    private JSONArray array_query_params = null;
    private JSONObject headers = null;

    private HttpBackgroundThread httpBackgroundThread = null;
    // Holds the URL of the most recent send, written on the worker thread after a trailing "?" is
    // removed.
    private String lastEndpointUsed = null;

    private String lastMessageReceived = null;
    private String contentType = null;

    // The form updates both flags through the update listener, and they gate the confirm click.
    // Because they start false, a click before any update shows the required-fields dialog.
    private boolean areRequiredFieldsValid = false;
    private boolean areAllFieldsValid = false;

    // "1" appends the device language as "ccode" to every built endpoint. It is re-read from args
    // on each prepareComponent call.
    private String mqParams_full = "0";

    // Holds the last parsed response, written by onJSONDownloadListener and set to null when the
    // body is not a JSON object.
    private JSONObject resp = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, with the task and values held in its fields, across activity
        // recreation such as rotation.
        setRetainInstance(true);

        prepareComponent();

        componentIsReady();
    }

    // Wires three things by message: the confirm button's click listener, the form's update
    // listener, and the button's initial "false" state. On click, required fields are checked
    // before all fields, and each failed check asks the form for a dialog. Only when both checks
    // pass does the listener fetch the form data and start a request.
    @Override
    public void onComponentsReady() {
        // Tell the Confirm button which listener needs to use
        MessageModel plugListenerMessage = new MessageModel();
        plugListenerMessage.setTrigger_event("onClickInterfaceGiven");
        plugListenerMessage.setExtra_info(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failed required-fields check sends "showDialog" with "forRequiredFields". The
                // all-fields check below sends "showDialog" with no extra info.
                if (!areRequiredFieldsValid) {
                    final MessageModel dispatchMessage = new MessageModel();
                    dispatchMessage.setTrigger_event("showDialog");
                    dispatchMessage.setExtra_info("forRequiredFields");
                    getDispatcher().dispatchMessage(form_component_id, dispatchMessage);
                    return;
                }
                if (!areAllFieldsValid) {
                    final MessageModel dispatchMessage = new MessageModel();
                    dispatchMessage.setTrigger_event("showDialog");
                    getDispatcher().dispatchMessage(form_component_id, dispatchMessage);
                    return;
                }

                final MessageModel dispatchMessage = new MessageModel();
                dispatchMessage.setTrigger_event("getFormData");


                // The form returns its data as the dispatch result. Anything other than a
                // JSONObject, including null, starts no request.
                final Object data = getDispatcher().dispatchMessage(form_component_id, dispatchMessage);

                if (data != null && data instanceof JSONObject) {
                    // A request still running is cancelled before the new one replaces it in
                    // sendFormRequest.
                    if (sendFormRequest != null && sendFormRequest.getStatus() == AsyncTask.Status.RUNNING) {
                        sendFormRequest.cancel(true);
                    }
                    sendFormRequest = new SendFormRequest(getActivity(), (JSONObject) data);
                    sendFormRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        getDispatcher().dispatchMessage(confirm_button_id, plugListenerMessage);

        // Tell the Form which listener needs to use
        MessageModel plugUpdateListenerMessage = new MessageModel();
        plugUpdateListenerMessage.setTrigger_event("onUpdateListenerGiven");
        plugUpdateListenerMessage.setExtra_info(new MIADataSenderTmpl1.UpdateListener() {
            @Override
            public void onUpdated(HashMap<String, Boolean> sender) {
                // The form reports both flags in one map. A null map, or one missing either key,
                // is ignored and leaves both flags unchanged.
                if (sender == null) return;
                else if (!sender.containsKey("areRequiredFieldsValid")) return;
                else if (!sender.containsKey("areAllFieldsValid")) return;
                else {
                    areRequiredFieldsValid = sender.get("areRequiredFieldsValid").booleanValue();
                    areAllFieldsValid = sender.get("areAllFieldsValid").booleanValue();

                    MessageModel updateClickbuttonMessage = new MessageModel();
                    updateClickbuttonMessage.setTrigger_event("onCheckboxSelected");
                    // The button receives only the required-fields flag, so it can turn on while
                    // optional fields are still invalid; the all-fields check happens on click.
                    updateClickbuttonMessage.setExtra_info(Boolean.toString(areRequiredFieldsValid));
                    getDispatcher().dispatchMessage(confirm_button_id, updateClickbuttonMessage);
                }
            }
        });
        getDispatcher().dispatchMessage(form_component_id, plugUpdateListenerMessage);


        // Tell the button that the userform is not valid initially
        MessageModel initButtonMessage = new MessageModel();
        initButtonMessage.setTrigger_event("onCheckboxSelected");
        initButtonMessage.setExtra_info(Boolean.toString(false));
        // Matches the false starting value of areRequiredFieldsValid, so the button starts in the
        // same state the click listener enforces.
        getDispatcher().dispatchMessage(confirm_button_id, initButtonMessage);

    }

    // Acts only on the "setValue" trigger, and a msg that is not a MessageModel is replaced by an
    // empty one. A String message becomes the new endpoint and starts a request with an empty
    // JSONObject. That object merges nothing, so the pairs already in nameValuePairs are sent. The
    // method always returns null.
    @Override
    public Object onMessageReceived(String sender_uid, String receptor, Object msg) {
        MessageModel message_received = new MessageModel();
        if (msg instanceof MessageModel) {
            message_received = (MessageModel) msg;
        }

        if (message_received.getTrigger_event().equalsIgnoreCase("setValue")) {
            if (message_received.getMessage() != null && message_received.getMessage() instanceof String) {
                argsEndpoint = message_received.getMessage().toString();

                if (sendFormRequest != null && sendFormRequest.getStatus() == AsyncTask.Status.RUNNING) {
                    sendFormRequest.cancel(true);
                }
                sendFormRequest = new SendFormRequest(getActivity(), new JSONObject());
                sendFormRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        return null;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    // Reads the component's "args" object. The endpoint, ids, content type and the three JSON
    // parameter objects are filled only while empty or null, so receptor values survive the
    // repeated calls from onPreExecute. mq_params_full and serialization are re-read on every
    // call.
    public void prepareComponent() {

        if (contentType == null || contentType.length() == 0) {
            contentType = getComponent().optJSONObject("args").optString("content-type");
        }


        if (argsEndpoint == null || argsEndpoint.length() == 0) {
            argsEndpoint = getComponent().optJSONObject("args").optString("end_point");
        }

        if (form_component_id == null || form_component_id.length() == 0) {
            form_component_id = getComponent().optJSONObject("args").optString("form_component_id");
        }

        if (confirm_button_id == null || confirm_button_id.length() == 0) {
            confirm_button_id = getComponent().optJSONObject("args").optString("confirm_button_id");
        }

        try {
            mqParams_full = getComponent().optJSONObject("args").optString("mq_params_full");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (query_params == null || query_params.length() == 0) {
                query_params = getComponent().optJSONObject("args").optJSONObject("query_params");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (body_params == null || body_params.length() == 0) {
                body_params = getComponent().optJSONObject("args").optJSONObject("body_params");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (headers == null || headers.length() == 0) {
                headers = getComponent().optJSONObject("args").optJSONObject("headers");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An absent or empty "serialization" throws into the catch, which falls back to "0", the
        // post-parameter mode.
        try {
            serialization = getComponent().optJSONObject("args").optString("serialization");
            if (serialization == null || serialization.length() == 0){
                throw new Exception();
            }
        } catch (Exception e) {
            serialization = "0";
        }
    }

    class SendFormRequest extends AsyncTask<Void, Void, Void> implements HttpBackgroundThread.OnDownloadListener {

        private Activity activity;
        private String endpoint = null;
        private String method = null;
        private List<NameValuePair> pairsSnapshot = null;
        private byte[] bodyDataSnapshot = null;
        private String serializationSnapshot = null;
        private JSONObject headersSnapshot = null;

        /**
         * Entries are merged only when the object has exactly one key. If that key holds a
         * JSONObject, its contents are used instead, so {"form":{"q":"x","p":null}} merges q="x"
         * and p="". A flat {"q":"x"} merges as it is, while an object with zero or several keys
         * merges nothing.
         */
        public SendFormRequest(Activity activity, JSONObject entries) {
            this.activity = activity;
            if (nameValuePairs == null) {
                nameValuePairs = new ArrayList<>();
            }

            if (entries != null && entries.length() == 1) {
                Iterator<String> it = entries.keys();
                while (it != null && it.hasNext()) {
                    final Object object = entries.opt(it.next());
                    if (object != null && object instanceof JSONObject) {
                        try {
                            // The nested object is rebuilt from its JSON text. The key iterator
                            // still walks the outer object, which has only one key, so the loop
                            // ends after it.
                            entries = new JSONObject(object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


                Iterator<String> it2 = entries.keys();
                while (it2 != null && it2.hasNext()) {
                    final String key = it2.next();
                    // Both a JSON null and the literal text "null", in any case, become an empty
                    // string.
                    String value = entries.opt(key) != null ? entries.opt(key).toString() : "";
                    if (value.equalsIgnoreCase("null")) {
                        value = "";
                    }
                    boolean isKeyAlreadyIntoList = false;

                    // Skip the key only when a plain value is already listed and the new one is a squid reference; otherwise the listed value is replaced
                    for (int i = 0; i < nameValuePairs.size(); i++) {
                        NameValuePair keyValuePair = nameValuePairs.get(i);
                        // Names compare ignoring case, so a new "Q" replaces a listed "q".
                        if (keyValuePair.getName().equalsIgnoreCase(key)) {
                            if (value != null) {
                                if (!MIASquid.isSquid(keyValuePair.getValue()) && MIASquid.isSquid(value)) {
                                    isKeyAlreadyIntoList = true;
                                } else {
                                    nameValuePairs.remove(i);
                                    // Stepping back after a removal makes the loop check the
                                    // element that shifted into index i instead of skipping it.
                                    i--;
                                }
                            } else {
                                isKeyAlreadyIntoList = true;
                            }
                        }
                    }

                    if (!isKeyAlreadyIntoList) {
                        nameValuePairs.add(new BasicNameValuePair(key, value));
                    }
                }
            }
        }

        /**
         * Runs before the send. It takes the endpoint from argsEndpoint, falling back to args
         * "end_point", and the method from args "method". A missing "method" key yields an empty
         * string, which matches neither branch in doInBackground, so no request mode is set.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            fireSignal("willPerform", null);

            try {
                endpoint = argsEndpoint;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (endpoint == null || endpoint.length() == 0 || endpoint.equalsIgnoreCase("")) {
                try {
                    endpoint = getComponent().optJSONObject("args").optString("end_point");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                method = getComponent().optJSONObject("args").optString("method");
            } catch (Exception e) {
                method = "POST";
            }

            // prepareComponent runs first, so prepareFullEndpoint sees the current args. When
            // body_params is set, prepareFullEndpoint rebuilds nameValuePairs from it, replacing
            // the pairs the constructor merged. The snapshot below is taken after that.
            prepareComponent();
            endpoint = prepareFullEndpoint(endpoint);
            // Snapshots are taken here, so receptor calls that later replace these fields don't
            // change this send. The list is copied, but body_data and headers remain the same
            // objects.
            pairsSnapshot = new ArrayList<>(nameValuePairs);
            bodyDataSnapshot = body_data;
            serializationSnapshot = serialization;
            headersSnapshot = headers;
        }

        @Override
        protected Void doInBackground(Void... args) {
            // These locals shadow the fields of the same names, so everything below reads the
            // snapshot.
            final List<NameValuePair> nameValuePairs = pairsSnapshot;
            final byte[] body_data = bodyDataSnapshot;
            final String serialization = serializationSnapshot;
            final JSONObject headers = headersSnapshot;
            // prepareFullEndpoint always leaves a "?", so with no parameters "/items" arrives as
            // "/items?" and the trailing "?" is removed here.
            if (endpoint.endsWith("?")) {
                endpoint = endpoint.substring(0, endpoint.length() - 1);
            }
            lastEndpointUsed = endpoint;
            httpBackgroundThread = new HttpBackgroundThread(activity, endpoint, this);

            httpBackgroundThread.setTag(method);

            // Method names match ignoring case. POST uses POST_RAW when serialization is "1" or
            // body_data is set, and POST_HTTPS otherwise; any other method leaves the mode unset.
            if (method != null && method.equalsIgnoreCase("get")) {
                httpBackgroundThread.setReq_mode("GET");
            } else if (method != null && method.equalsIgnoreCase("post")) {
                if (serialization.equalsIgnoreCase("1")) {
                    httpBackgroundThread.setReq_mode("POST_RAW");
                } else {
                    httpBackgroundThread.setReq_mode("POST_HTTPS");
                }

                if (body_data != null) {
                    httpBackgroundThread.setReq_mode("POST_RAW");
                }
            }

            httpBackgroundThread.setResp_type(11);
            httpBackgroundThread.setShowDialog(false);



            // With serialization "1", the pairs are sent as one JSON object of string values in
            // the platform default charset, so a=1 and b=2 become {"a":"1","b":"2"}. Otherwise
            // they go as post parameters, unless body_data is set.
            if (serialization.equalsIgnoreCase("1")) {
                JSONObject jSerializationArgs = new JSONObject();
                try {
                    for (int i = 0; i < nameValuePairs.size(); i++) {
                        jSerializationArgs.put(nameValuePairs.get(i).getName(), nameValuePairs.get(i).getValue());
                    }
                    byte[] raw = jSerializationArgs.toString().getBytes();
                    httpBackgroundThread.setRaw(raw);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (body_data == null) {
                    httpBackgroundThread.setPostParams(nameValuePairs);
                }
            }

            // This runs last, so body_data replaces the serialized JSON set above.
            if (body_data != null) {
                httpBackgroundThread.setRaw(body_data);
            }

            HashMap<String, String> hashMapToSend = new HashMap<String, String>();

            // A header value MIASquid.isSquid accepts is looked up with MIASquid.get, then with
            // MIASquid.getContext on the activity, and then on the base container using the
            // original text. If a lookup throws, the value stays at whatever it had reached.
            if (headers != null) {
                Iterator<String> it = headers.keys();
                while (it != null && it.hasNext()) {
                    String entry = it.next();
                    String valentry = headers.opt(entry) != null ? headers.opt(entry).toString() : "";

                    try {
                        if (MIASquid.isSquid(valentry)) {
                            valentry = MIASquid.get(activity, valentry);
                            if (valentry == null || valentry.equalsIgnoreCase(headers.optString(entry))) {
                                valentry = MIASquid.getContext(activity, valentry);
                                if (valentry == null || MIASquid.isSquid(valentry) || valentry.equalsIgnoreCase("null") || valentry.length() == 0) {
                                    valentry = MIASquid.getContext(getMiaBaseContainer(), headers.optString(entry));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Boolean text is sent as a digit, "true" as "1" and "false" as "0", ignoring
                    // case.
                    if (valentry!=null && valentry.equalsIgnoreCase("true")) {
                        valentry = "1";
                    } else if (valentry!=null && valentry.equalsIgnoreCase("false")) {
                        valentry = "0";
                    }
                    hashMapToSend.put(entry, valentry);
                }
            }

            httpBackgroundThread.setHeaders(hashMapToSend);

            // run() is called directly inside doInBackground; didPerform fires in onPostExecute
            // after doInBackground returns.
            httpBackgroundThread.run();
            return null;
        }

        /**
         * Forwards the values given to publishProgress as the onProgress signal.
         */
        @Override
        protected void onProgressUpdate(Void... progress) {
            super.onProgressUpdate(progress);
            fireSignal("onProgress", progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            fireSignal("didPerform", null);
        }

        /**
         * Reads the whole body in 8192-byte chunks, decodes it as UTF-8 and tries to parse it as a
         * JSON object into resp. The same bytes are tried as an image first: a decodable bitmap
         * fires onRaw with the bytes and sends "setImage" to every component targeting this uid.
         * Otherwise the reply counts as an error if it is not a JSON object, if a non-object
         * "code" is not 200 or not numeric, or if an "error" object's "code" is not 200.
         */
        @Override
        public void onJSONDownloadListener(ResponseObject response, Class<?> type, String uid, String responseCodeFromServer) {
            InputStream inputstream = response.getInputStream();
            String responseText = "";
            JSONObject jSend;
            Bitmap bitmap = null;
            ByteArrayOutputStream bos = null;
            if (inputstream != null) {
                jSend = null;
                try {
                    byte[] buffer = new byte[8192];
                    bos = new ByteArrayOutputStream();

                    int next = -1;
                    while ((next = response.getInputStream().read(buffer )) != -1) {
                        bos.write(buffer, 0, next);
                        bos.flush();
                    }
                    responseText = bos.toString("UTF-8");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    jSend = new JSONObject(responseText);
                    resp = null;
                    resp = jSend;
                } catch (Exception e) {
                    jSend = null;
                    resp = null;
                    e.printStackTrace();
                }

                if (bos != null) {
                    final byte[] raw = bos.toByteArray();
                    bitmap = raw != null ? BitmapFactory.decodeByteArray(raw, 0, raw.length) : null;

                    boolean isError = false;
                    if (resp == null) {
                        isError = true;
                    }
                    if (resp != null && resp.has("code")) {
                        if (!(resp.opt("code") instanceof JSONObject)) {
                            try {
                                // "code" is compared as a float, so "200" and "200.0" pass, 404 is
                                // an error, and text like "OK" fails to parse and counts as an
                                // error.
                                if (resp.optString("code")!=null && Float.parseFloat(resp.optString("code")) != 200) {
                                    isError = true;
                                }
                            } catch (NumberFormatException e) {
                                isError = true;
                            }
                        }
                    }
                    if (resp != null && resp.has("error")) {
                        if (resp.optJSONObject("error") != null) {
                            // optInt gives 0 when the error object has no "code", so such an
                            // object always marks an error.
                            if (resp.optJSONObject("error").optInt("code") != 200) {
                                isError = true;
                            }
                        }
                    }

                    if (bitmap!=null) {
                        fireSignal("onRaw", raw);
                        MessageModel msg = new MessageModel(bitmap, null, "setImage");
                        getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), msg);
                    } else if (isError) {
                        // The server's "message" is kept in lastMessageReceived; it is an empty
                        // string when the key is absent.
                        lastMessageReceived = resp != null ? resp.optString("message") : null;
                        fireSignal("onError", resp);
                    } else if (resp != null) {
                        Iterator<String> it = resp.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            Object obj = resp.opt(key);
                            // A value that is an ArrayList is replaced by a JSONArray of its
                            // LinkedTreeMap items converted to JSON objects; items of any other
                            // type are dropped.
                            if (obj instanceof ArrayList) {
                                ArrayList list = (ArrayList) obj;
                                JSONArray jSendArr = new JSONArray();
                                for (Object objList : list) {
                                    if (objList instanceof LinkedTreeMap) {
                                        jSendArr.put(JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap) objList));

                                    }
                                }
                                try {
                                    resp.put(key, jSendArr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        lastMessageReceived = resp != null ? resp.optString("message") : null;
                        fireSignal("onResponse", resp);
                    } else {
                        lastMessageReceived = null;
                        fireSignal("onResponse", new JSONObject());
                    }

                } else {
                    lastMessageReceived = null;
                    fireSignal("onError", null);
                }
            } else {
                // With no input stream there is no body to read, so lastMessageReceived is cleared
                // and onError fires with null.
                lastMessageReceived = null;
                fireSignal("onError", null);
            }


        }

        /**
         * Failure callbacks from HttpBackgroundThread fire onError with null instead of a parsed
         * body.
         */
        @Override
        public void onError(ResponseObject resp, Class<?> type, String uid) {
            fireSignal("onError", null);
        }

        @Override
        public void onImageDownloadComplete(ResponseObject resp, int width, int height, Class<?> type, String uid, String responseCodeFromServer) {

        }
    }


    // Builds the URL in place, for example "/items" with query_params {"a":"1","b":"2"} becoming
    // "/items?a=1&b=2". Their values are URL-encoded, so "a b&c" goes as "a%20b%26c".
    public String prepareFullEndpoint(String endpoint) {
        if (endpoint != null) {
            if (!endpoint.contains("?")) {
                endpoint += "?";
            }

            int posIntoParams = 0;

            if (query_params != null) {
                Iterator<String> keys = query_params.keys();
                while (keys != null && keys.hasNext()) {
                    String key = keys.next();
                    String keyRaw = query_params.opt(key)!=null ? query_params.opt(key).toString() : "";
                    String value = query_params.opt(key)!=null ? query_params.opt(key).toString() : "";
                    // The value is looked up with MIASquid.get on the context, then
                    // MIASquid.getContext on the base container, then on the activity. Only the
                    // value is encoded, not the key.
                    if (MIASquid.isSquid(keyRaw)) {
                        value = MIASquid.get(getContext(), keyRaw);
                        if (value == null || value.equalsIgnoreCase(keyRaw)) {
                            value = MIASquid.getContext(getMiaBaseContainer(), keyRaw);

                            if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0) {
                                value = MIASquid.getContext(getActivity(), keyRaw);
                            }
                        }
                    }
                    // A null, still-unresolved, "null" or empty value is sent empty, as in "a=".
                    if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0) {
                        value = "";
                    }

                    // The first parameter gets a leading "&" unless the endpoint ends with "?".
                    // For example, "/items?x=1" becomes "/items?x=1&a=1".
                    if (posIntoParams == 0 && !endpoint.endsWith("?")) {
                        endpoint += "&";
                    } else {
                        if (posIntoParams > 0) {
                            endpoint += "&";
                        }
                    }

                    endpoint += key + "=" + Uri.encode(value);
                    posIntoParams++;
                }
            }

            // Array entries go in as they are, so ["x=1","y=2"] after "/items?" gives
            // "/items?x=1&y=2". An entry MIASquid.isSquid accepts is looked up the same way as
            // above.
            if (array_query_params != null) {
                for (int i = 0; i < array_query_params.length(); i++) {
                    String key = array_query_params.optString(i);
                    String value = array_query_params.optString(i);

                    if (MIASquid.isSquid(value)) {
                        value = MIASquid.get(getContext(), key);
                        if (value == null || value.equalsIgnoreCase(key)) {
                            value = MIASquid.getContext(getMiaBaseContainer(), key);

                            if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0) {
                                value = MIASquid.getContext(getActivity(), key);
                            }
                        }
                    }
                    if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0) {
                        value = "";
                    }

                    if (posIntoParams == 0 && !endpoint.endsWith("?")) {
                        endpoint += "&";
                    } else {
                        if (posIntoParams > 0) {
                            endpoint += "&";
                        }
                    }

                    endpoint += value;

                    posIntoParams++;
                }
            }

            // body_params never touch the URL. Their values are resolved like query values but
            // without the empty-string fallback, and putOpt leaves out a value that resolved to
            // null. The result goes to setBodyParams, so every call, including from emitRequest,
            // rebuilds nameValuePairs.
            if (body_params != null) {
                JSONObject jData = new JSONObject();
                Iterator<String> keys = body_params.keys();
                while (keys != null && keys.hasNext()) {
                    String key = keys.next();
                    String keyRaw = body_params.opt(key)!=null ? body_params.opt(key).toString() : "";
                    String value = body_params.opt(key)!=null ? body_params.opt(key).toString() : "";
                    if (MIASquid.isSquid(keyRaw)) {
                        value = MIASquid.get(getContext(), keyRaw);
                        if (value == null || value.equalsIgnoreCase(keyRaw)) {
                            value = MIASquid.getContext(getMiaBaseContainer(), keyRaw);

                            if (value == null || MIASquid.isSquid(value) || value.equalsIgnoreCase("null") || value.length() == 0) {
                                value = MIASquid.getContext(getActivity(), keyRaw);
                            }
                        }
                    }
                    try {
                        jData.putOpt(key, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                setBodyParams(jData);
            }

            // The language is appended even without other parameters, so "/items" becomes
            // "/items?&ccode=en" under an English locale.
            if (mqParams_full.equalsIgnoreCase("1")) {
                endpoint += "&ccode=" + LocaleUtils.getInstance().getLocale(getContext()).getLanguage();
            }
        }
        return endpoint;
    }

    @Override
    public void fireSignal(String signal, Object data) {
        super.fireSignal(signal, data);
    }



    // A value that is not a String is ignored. The new endpoint is used by the next task and by
    // emitRequest.
    private void setEndpoint(Object object) {
        if (object != null && object instanceof String) {
            argsEndpoint = object.toString();
        }
    }

    // Only a byte array is accepted. Once set, it stays for every later send and switches POST to
    // POST_RAW.
    private void setBodyData(Object object) {
        if (object != null && object instanceof byte[]) {
            body_data = (byte[]) object;
        }
    }

    // Replaces the whole header object. Its values are resolved per send in doInBackground.
    private void setHeaders(Object object) {
        if (object != null && object instanceof JSONObject) {
            headers = (JSONObject) object;
        }
    }

    // Merges into the existing query parameters rather than replacing them, so keys from args or
    // earlier calls remain unless the same key overwrites them.
    private void setQueryParams(Object object) {
        if (object != null && object instanceof JSONObject) {
            if (query_params == null) query_params = new JSONObject();
            JSONObject job = (JSONObject) object;
            Iterator<String> keys = job.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val = job.opt(key);
                try {
                    query_params.put(key, val);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setArrayQueryParams(Object object) {
        if (object != null && object instanceof JSONArray) {
            array_query_params = (JSONArray) object;
        }
    }

    // The list is reset before the type check, so an argument that is not a JSONObject clears all
    // pairs. Values are stringified, and "null" becomes an empty string.
    private void setBodyParams(Object object) {
        nameValuePairs = new ArrayList<NameValuePair>();
        if (object != null && object instanceof JSONObject) {
            JSONObject job = (JSONObject) object;
            Iterator<String> keys = job.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = job.opt(key)!=null ? job.opt(key).toString() : "";
                if (val.equalsIgnoreCase("null")) {
                    val = "";
                }
                nameValuePairs.add(new BasicNameValuePair(key, val));
            }
        }
    }

    // Anything but a JSONObject becomes an empty object, which merges nothing. A running task is
    // cancelled before a new one starts on the thread pool executor.
    private void emitPerform(Object object) {
        JSONObject jData = new JSONObject();
        if (object != null && object instanceof JSONObject) {
            jData = (JSONObject) object;

        }
        if (sendFormRequest != null && sendFormRequest.getStatus() == AsyncTask.Status.RUNNING) {
            sendFormRequest.cancel(true);
        }
        sendFormRequest = new SendFormRequest(getActivity(), jData);
        sendFormRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Builds the full URL from the current endpoint and fires it as onRequest without sending
    // anything. Building it also rebuilds nameValuePairs from body_params when that is set.
    private void emitRequest(Object object) {
        String ep = prepareFullEndpoint(argsEndpoint);
        fireSignal("onRequest", ep);
    }

}
