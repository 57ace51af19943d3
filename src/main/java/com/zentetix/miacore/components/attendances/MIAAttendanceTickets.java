/*
 * Fetches tickets from the shared attendances service. A request can be scoped to an event id and
 * a single ticket id, and a filter query travels in the request descriptor. The event id is only
 * stored by r_event_id and is used by later requests. r_get and r_filter_query each store their
 * value and then call call(), which builds the URL and an AttendanceData and delegates to the
 * service. The Response callback fires result or error, then didEnd with that same payload.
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
        @Receptor({"r_get", "onGet"}),
        @Receptor({"r_event_id", "onEventId"}),
        @Receptor({"r_filter_query", "onFilterQuery"})
})
@Signals({
        @Signal({"s_will_begin", "willBegin"}),
        @Signal({"s_did_end", "didEnd"}),
        @Signal({"s_result", "result"}),
        @Signal({"s_err", "error"}),
})
public class MIAAttendanceTickets extends MIABaseComponent {

    private String scheme;
    private String host;
    private String method;
    private String path;
    private String start;
    private String limit;
    // Last id received on r_event_id; null when none has arrived or a non-String value was sent.
    private String event;
    // Last id received on r_get, which r_filter_query reuses.
    private String ticket;
    private String filterQuery;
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

    // A non-String or null id clears the ticket, so this request lists all tickets instead of
    // fetching one.
    private void onGet(final Object ticketId){
        if (ticketId == null) ticket = null;
        else if (!(ticketId instanceof String)) ticket = null;
        else ticket = (String) ticketId;
        call(ticket, null);
    }

    // Only stores the id and makes no request, so the event id must arrive before r_get or
    // r_filter_query to scope them.
    private void onEventId(final Object eventId){
        if (eventId == null) event = null;
        else if (!(eventId instanceof String)) event = null;
        else event = (String) eventId;
    }

    private void onFilterQuery(final Object query){
        if (query == null) filterQuery = null;
        else if (!(query instanceof String)) filterQuery = null;
        else filterQuery = (String) query;
        // Reuses the ticket from the last r_get, so a filter can apply to a single ticket.
        call(ticket, filterQuery);
    }

    private void call(final String ticket, final String query){

        String url = scheme.concat("://").concat(host).concat(path);
        if (event != null) {
            url = url.concat("/" + event);
        }
        if (ticket == null) {
            url = url.concat((path.contains("?") ? path.endsWith("?") ? "" : "&" : "?"));
            url = url.concat("start=" + start + "&limit=" + limit);
        } else {
            url = url.concat("/" + ticket);
        }

        // Keeps the Method constant whose name matches, ignoring case; it stays null when none
        // does.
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

        // Quantity.ALL applies only when both ticket and query are null, so a filter query alone
        // makes the request SINGLE.
        final AttendanceData ad = new AttendanceData(Type.TICKETS, ticket == null && query == null ? Quantity.ALL : Quantity.SINGLE, event, ticket, query);
        MIAAttendancesService.getService().call(ad, nMethod, null, url, ApiUtils.squidResolve(getContext(), headers), null, null, new Response() {
            @Override
            public void onSuccess(Object object) {
                fireSignal("result", object);
                // Unlike the events component, didEnd carries the same payload as result or error.
                fireSignal("didEnd", object);
            }

            @Override
            public void onError(Object error) {
                fireSignal("error", error);
                fireSignal("didEnd", error);
            }
        });

    }

    @Override
    public Object onMessageReceived(final String source, final String message, @Nullable final Object data) {
        return null;
    }
}
