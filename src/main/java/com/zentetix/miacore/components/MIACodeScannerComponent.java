/*
 * Handles the perform receptor by treating its String payload either as an action description or
 * as a URL. A payload that parses as a JSON object goes straight to
 * MIAActionsManager.executeAction. Anything else is sent as a GET request, with the user's token
 * appended for hosts ending in .example, and the response body is parsed as JSON and handed to
 * executeAction in the same way. onMessageReceived does not act on any trigger event, so onPerform
 * is the component's working entry point.
 */
package com.zentetix.miacore.components;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.actions.BaseAction;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor(value = {"perform", "onPerform"})
})

@Signals({
        @Signal(value = {"error", "error"}),
        @Signal(value = {"error_message", "errorMessage"})
})

public class MIACodeScannerComponent extends MIABaseComponent {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        componentIsReady();
    }

    @Nullable
    @Override
    public Object onMessageReceived(String from, String to, Object data) {
        MessageModel mm = null;
        if (data instanceof MessageModel) {
            mm = (MessageModel) data;
        } else {
            mm = new MessageModel();
        }

        String trigger_event = mm.getTrigger_event();

        if (trigger_event.equalsIgnoreCase("foo")) {

        }

        return null;
    }

    private void onPerform(Object data) {
        // Null payloads and payloads that are not a String are ignored, with no signal and no log.
        if (data != null) {
            if (data instanceof String) {
                String input_data = data.toString();

                // A null result means the text is empty or is not a JSON object, which routes it
                // to the URL branch.
                JSONObject js = checkIsJSON(input_data);

                if (js != null) {
                    // The completion text of the action is only logged.
                    MIAActionsManager.executeAction(getActivity(), js, new BaseAction.OnActionListener() {
                        @Override
                        public void onActionComplete(String response) {
                            Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent action response : " + response);

                        }

                        @Override
                        public void onActionFail(String Error) {

                        }
                    }, getDispatcher());
                } else {

                    // Starts empty so that a failing UserData lookup leaves the token condition
                    // below false.
                    String token = "";

                    try {
                        // A missing map entry leaves token null, which the check below also
                        // handles.
                        token = UserData.getInstance(getContext()).getAllUserData().get(UserData.KEY_TOKEN);
                    }catch (Exception e){
                        // no token available: the request goes out without it
                    }

                    // logged without the token
                    String log_url = input_data;

                    // the token goes to the app's own hosts only
                    if (token != null && token.length() > 0 && !token.equalsIgnoreCase("") && String.valueOf(Uri.parse(input_data).getHost()).endsWith(".example")) {
                        input_data = input_data + (input_data.contains("?") ? "&" : "?") + "token=" + token;
                    }

                    Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent performs : " + log_url);

                    ArrayList<String> urls = new ArrayList<>();
                    urls.add(input_data);

                    // Builds a request for a one-URL list in GET mode with no progress dialog. The
                    // listener below receives the raw response stream.
                    HttpBackgroundThread hbt = new HttpBackgroundThread(getContext(), urls, null);
                    hbt.setTag("GET");
                    hbt.setReq_mode("GET");
                    hbt.setResp_type(11);
                    hbt.setShowDialog(false);

                    hbt.setOnDownloadListener(new HttpBackgroundThread.OnDownloadListener() {
                        @Override
                        public void onJSONDownloadListener(ResponseObject jo, Class<?> response_class, String response_class_type, String tag) {
                            JSONObject result = null;

                            // A null stream skips this whole step, so no action runs for that
                            // response.
                            if (jo.getInputStream() != null) {
                                try {
                                    String string_response = "";

                                    try {
                                        int length;

                                        // Reads the stream in 8192-byte chunks until read returns
                                        // -1, then decodes the collected bytes as UTF-8.
                                        byte[] buffer = new byte[8192];
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        while ((length = jo.getInputStream().read(buffer)) != -1) {
                                            baos.write(buffer, 0, length);
                                            baos.flush();
                                        }
                                        string_response = baos.toString("UTF-8");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // If reading failed, string_response is still empty and this
                                    // constructor throws. The outer catch then substitutes an
                                    // empty JSONObject, which is still passed to executeAction.
                                    result = new JSONObject(string_response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    result = new JSONObject();
                                }

                                Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent response : " + result);

                                MIAActionsManager.executeAction(getActivity(), result, new BaseAction.OnActionListener() {
                                    @Override
                                    public void onActionComplete(String response) {
                                        Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent action response : " + response);

                                    }

                                    @Override
                                    public void onActionFail(String Error) {

                                    }
                                }, getDispatcher());
                            }
                        }

                        @Override
                        public void onImageDownloadComplete(ResponseObject bitmap, int status_code, int quality, Class<?> response_class, String response_class_type, String tag) {

                        }

                        @Override
                        public void onError(ResponseObject resp, Class<?> response_class, String tag) {
                            // Transport errors are only logged; neither the error nor the
                            // error_message signal is fired here.
                            Logger.onChannel(Channel.DEBUG, "# MIACodeScannerComponent error");


                        }
                    });

                    hbt.run();
                }
            }
        }
    }

    private JSONObject checkIsJSON(String input) {
        JSONObject toRet = null;

        // Null and empty input return null before any parsing, which is the same result as text
        // that is not a JSON object. A JSON array also fails here.
        if (input == null || input.equalsIgnoreCase("") || input.length() == 0) return null;

        try {
            toRet = new JSONObject(input);
        } catch (JSONException e) {
            // not a JSON payload
        }

        return toRet;
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onComponentsReady() {

    }
}
