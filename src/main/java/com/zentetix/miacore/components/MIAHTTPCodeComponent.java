/*
 * Turns an HTTP-style status code found in a JSON payload into named signals, with no UI. onCreate
 * chooses the payload key that holds the code, defaulting to code. makeJunctionableAtRuntime
 * registers one runtime signal for each entry of the codes map, named by its string. Each payload
 * that arrives through the onPayload receptor fires the signal named for its code. It then fires
 * notCode when no number could be read, or notSuccess when the number is anything other than 200.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The second entry of each receptor and signal pair is the name the code uses: onPayload is the
 * handler below, and notSuccess and notCode are the names passed to fireSignal.
 */
@Receptors({
        @Receptor(value = {"payload", "onPayload"})
})
@Signals({
        @Signal(value = {"not_success", "notSuccess"}),
        @Signal(value = {"no_code", "notCode"}),
})
public class MIAHTTPCodeComponent extends MIABaseComponent {

    private final int NOCODE = 0;

    private final int CONTINUE = 100;
    private final int SWITCHING_PROTOCOLS = 101;
    private final int PROCESSING = 102;

    private final int SUCCESS_OK = 200;
    private final int SUCCESS_CREATED = 201;
    private final int SUCCESS_ACCEPTED = 202;
    private final int SUCCESS_NON_AUTHORITATIVE = 203;
    private final int SUCCESS_NO_CONTENT = 204;
    private final int SUCCESS_RESET_CONTENT = 205;
    private final int SUCCESS_PARTIAL_CONTENT = 206;
    private final int SUCCESS_MULTI_STATUS = 207;
    private final int SUCCESS_ALREADY_REPORTED = 208;
    private final int SUCCESS_IM_USED = 226;

    private final int MULTIPLE_CHOISE = 300;
    private final int MOVED_PERMANENTLY = 301;
    private final int FOUND = 302;
    private final int SEE_OTHER = 303;
    private final int NOT_MODIFIED = 304;
    private final int USE_PROXY = 305;
    private final int SWITCH_PROXY = 306;
    private final int TEMPORARY_REDIRECT = 307;
    private final int PERMANENT_REDIRECT = 308;

    private final int BAD_REQUEST = 400;
    private final int UNAUTHORIZED = 401;
    private final int PAYMENT_REQUIRED = 402;
    private final int FORBIDDEN = 403;
    private final int NOT_FOUND = 404;

    private final int INTERNAL_SERVER_ERROR = 500;
    private final int NOT_IMPLEMENTED = 501;
    private final int BAD_GATEWAY = 502;
    private final int SERVICE_UNAVAILABLE = 503;
    private final int UNKNOWN_ERROR = 520;

    // Maps each code to the name of its runtime signal; for a code not in this map, codes.get
    // yields null.
    private final HashMap<Integer, String> codes = new HashMap<Integer, String>() {{
        put(CONTINUE, "continue");
        put(SWITCHING_PROTOCOLS, "switch_protocols");
        put(PROCESSING, "processing");

        put(SUCCESS_OK, "success_ok");
        put(SUCCESS_CREATED, "success_created");
        put(SUCCESS_ACCEPTED, "success_accepted");
        put(SUCCESS_NON_AUTHORITATIVE, "success_non_authoritative");
        put(SUCCESS_NO_CONTENT, "success_no_content");
        put(SUCCESS_RESET_CONTENT, "success_reset_content");
        put(SUCCESS_PARTIAL_CONTENT, "success_partial_content");
        put(SUCCESS_MULTI_STATUS, "success_multi_status");
        put(SUCCESS_ALREADY_REPORTED, "success_already_reported");

        put(MULTIPLE_CHOISE, "multiple_choise");

        put(MOVED_PERMANENTLY, "moved_permanently");
        put(FOUND, "found");
        put(SEE_OTHER, "see_other");
        put(NOT_MODIFIED, "not_modified");
        put(USE_PROXY, "use_proxy");
        put(SWITCH_PROXY, "switch_proxy");
        put(TEMPORARY_REDIRECT, "temporary_redirect");
        put(PERMANENT_REDIRECT, "permanent_redirect");

        put(BAD_REQUEST, "bad_request");
        put(UNAUTHORIZED, "unathorized");
        put(PAYMENT_REQUIRED, "payment_required");
        put(FORBIDDEN, "forbidden");
        put(NOT_FOUND, "not_found");

        put(INTERNAL_SERVER_ERROR, "internal_server_error");
        put(NOT_IMPLEMENTED, "not_implemented");
        put(BAD_GATEWAY, "bad_gateway");
        put(UNKNOWN_ERROR, "unknown_error");
    }};

    // Name of the payload field read for the code; set in onCreate.
    private String codeKey = null;
    private JSONObject payload = null;

    @Override
    public void makeJunctionableAtRuntime(Object passingObject) {
        for (Map.Entry<Integer, String> code : codes.entrySet()) {
            // Both values are the map's string, the same string onPayload passes to fireSignal for
            // that code.
            Signal.Runtime curr = new Signal.Runtime(code.getValue(), code.getValue());
            runtimeSignals.add(curr);
        }
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String sendUID, String event, Object arg) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Set before the try so that missing args, which make optJSONObject return null and then
        // throw, still leave the default key in place.
        codeKey = "code";

        try {
            codeKey = getComponent().optJSONObject("args").optString("code_key", codeKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void onPayload(Object arg) {
        if (arg == null) return;
        // Anything other than a JSONObject, including null, is dropped without firing a signal.
        if (!(arg instanceof JSONObject)) return;

        payload = (JSONObject) arg;
        int code = -1;

        try {
            // Parsing through float accepts decimals and truncates them: a code of "404.0" becomes
            // 404, fires not_found, and then fires notSuccess below. An absent key gives
            // optString's empty string, so parseFloat throws and code stays -1.
            code = (int) Float.parseFloat(payload.optString(codeKey));
            fireSignal(codes.get(code), payload);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // -1 marks a failed parse. 200 is the only code that fires no notSuccess, so 201 fires
        // success_created and also notSuccess.
        if (code == -1) {
            fireSignal("notCode", payload);
        }else {
            if (code != SUCCESS_OK) {
                fireSignal("notSuccess", payload);
            }
        }
     }

}
