/*
 * Turns an error JSON into a user message using the "decoding_map" from args, which maps each
 * domain to an object mapping codes to messages. onDecode picks a code and searches every domain
 * for the first key equal to it, ignoring case. It fires that message on "error.did_decode". With
 * no match, it fires the "default" message of the "mia.errordomain.http_request" domain. Errors
 * arrive on the "error.decode" receptor or through onMessageReceived.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Iterator;

import org.json.JSONObject;

@Receptors(
        @Receptor({"error.decode", "onDecode"})
)
@Signals(
        @Signal({"error.did_decode", "onDidDecode"})
)
public class MIAErrorDecoder extends MIABaseComponent {

    private JSONObject decoding_map;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try {
            decoding_map = getComponent().optJSONObject("args").optJSONObject("decoding_map");
        } catch (Exception ignored) {
            decoding_map = new JSONObject();
        }
        // When "args" exists but has no "decoding_map", the result is null rather than an
        // exception. Both paths therefore end with an empty map.
        if (decoding_map == null) {
            decoding_map = new JSONObject();
        }
        componentIsReady();

    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void onDecode(Object data) {
        if (data != null && data instanceof JSONObject) {
            JSONObject error = (JSONObject) data;
            // Code precedence: a positive integer at "error.code" wins over a non-empty top-level
            // "code". "default" is used when neither exists.
            String code = "default";
            if (error.optString("code") != null) {
                if (error.optString("code").length() > 0) {
                    code = error.optString("code");
                }
            }
            if (error.optJSONObject("error") != null && error.optJSONObject("error").optInt("code") > 0) {
                code = "" + error.optJSONObject("error").optInt("code");
            }

            // A code written as a float, for example "404.0", becomes "404" so it can match the
            // map's integer keys.
            if (code.endsWith(".0")) {
                code = "" + (int) Float.parseFloat(code);
            }

            Iterator iterator = decoding_map.keys();
            while (iterator.hasNext()) {
                String outerKey = (String) iterator.next();
                JSONObject messages = decoding_map.optJSONObject(outerKey);
                if (messages != null) {
                    Iterator iteratorKey = messages.keys();
                    while (iteratorKey.hasNext()) {
                        String innerKey = (String) iteratorKey.next();
                        String message = messages.optString(innerKey, "");
                        // The first match in iteration order across all domains wins, even when
                        // another domain holds the same code.
                        if (code.equalsIgnoreCase(innerKey)) {
                            fireSignal("onDidDecode", message);
                            return;
                        }
                    }
                }
            }
            // If that domain or its "default" entry is missing, the exception is caught and
            // printed, and no signal fires.
            try {
                fireSignal("onDidDecode",
                        decoding_map.optJSONObject("mia.errordomain.http_request").optString("default"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String parentUid, String componentName, Object data) {
        // The confirm button hands its children the error of a refused action as "onJsonError".
        if (data instanceof MessageModel && ((MessageModel) data).getTrigger_event().equalsIgnoreCase("onJsonError"))
            onDecode(((MessageModel) data).getMessage());
        return null;
    }
}
