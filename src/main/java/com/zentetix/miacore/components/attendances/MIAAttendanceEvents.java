/*
 * Fetches attendance events from the shared attendances service. The request URL is built from
 * defaults, each of which can be overridden by the component's "args" JSON. onCreate reads these
 * settings once. Each r_get builds the URL and an AttendanceData descriptor, then hands both to
 * MIAAttendancesService. The service's Response callback fires result or error, followed by
 * didEnd. willBegin fires only when the service exists, so with no service the request is dropped
 * without any signal.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.api.content.ApiUtils;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.attendances.data.AttendanceData;
import com.zentetix.miacore.attendances.data.Quantity;
import com.zentetix.miacore.attendances.data.Type;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors({
        @Receptor({"r_get", "onGet"})
})
@Signals({
        @Signal({"s_will_begin", "willBegin"}),
        @Signal({"s_did_end", "didEnd"}),
        @Signal({"s_result", "result"}),
        @Signal({"s_err", "error"}),
})
public class MIAAttendanceEvents extends MIABaseComponent {

    private String scheme;
    private String host;
    private String method;
    private String path;
    private String start;
    private String limit;
    private JSONObject headers;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scheme = "https";
        host = "api.vendor.example";
        method = "GET";
        path = "/v3/events";
        start = "0";
        limit = "0";
        headers = new JSONObject();
        // Each setting has its own try, so a missing "args" object leaves that one field at its
        // default and the rest are still read.
        try {
            scheme = getComponent().optJSONObject("args").optString("scheme", scheme);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            host = getComponent().optJSONObject("args").optString("host", host);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            method = getComponent().optJSONObject("args").optString("method", method);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            path = getComponent().optJSONObject("args").optString("basePath", path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            start = getComponent().optJSONObject("args").optString("start", start);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            limit = getComponent().optJSONObject("args").optString("limit", limit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // optJSONObject has no default here, so when "args" exists without a "headers" object,
            // headers becomes null rather than staying empty.
            headers = getComponent().optJSONObject("args").optJSONObject("headers");
        } catch (Exception e) {
            e.printStackTrace();
        }
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void onGet(final Object parameters){

        String url = scheme.concat("://").concat(host).concat(path);
        if (parameters == null) {
            // Picks the separator from basePath: "?" when it has none, "" when it already ends in
            // "?", else "&". Example: basePath "/v3/events" gives "/v3/events?start=0&limit=0".
            url = url.concat((path.contains("?") ? path.endsWith("?") ? "" : "&" : "?"));
            url = url.concat("start=" + start + "&limit=" + limit);
        } else {
            url = url.concat("/" + parameters);
        }

        // Keeps the Method constant whose name matches the configured method, ignoring case; it
        // stays null when nothing matches.
        Method nMethod = null;
        for (Method m : Method.values()) {
            if (m.name().equalsIgnoreCase(method)) {
                nMethod = m;
            }
        }

        if (MIAAttendancesService.getService() == null) {
            return;
        }

        fireSignal("willBegin", null);

        // The list request is Quantity.ALL with no id; a single request is Quantity.SINGLE with
        // the parameter's string form as its id.
        final AttendanceData ad = new AttendanceData(Type.EVENTS, parameters == null ? Quantity.ALL : Quantity.SINGLE, parameters == null ? null : String.valueOf(parameters), null, null);
        // Headers are passed through ApiUtils.squidResolve on every call rather than once at
        // creation.
        MIAAttendancesService.getService().call(ad, nMethod, null, url, ApiUtils.squidResolve(getContext(), headers), null, null, new Response() {
            @Override
            public void onSuccess(Object object) {
                fireSignal("result", object);
                // didEnd follows result or error with a null payload, so listeners can close a
                // loading state either way.
                fireSignal("didEnd", null);
            }

            @Override
            public void onError(Object error) {
                fireSignal("error", error);
                fireSignal("didEnd", null);
            }
        });
    }

    @Override
    public Object onMessageReceived(final String source, final String message, @Nullable final Object data) {
        return null;
    }
}
