/*
 * Configures the shared attendances service's endpoint, method and headers from the component
 * args, and pushes attendance records to it. onCreate starts the service if it is not running. The
 * component is marked ready whether that start succeeds or fails. Once all components are ready,
 * onComponentsReady writes the URL, method and headers into the service. Each
 * r_register_attendance then pushes the received object and reports registered or error with that
 * same object.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.api.content.ApiUtils;
import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.attendances.listeners.RegistrationPushListener;
import com.zentetix.miacore.attendances.listeners.ServiceStartedListener;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors({
        @Receptor({"r_register_attendance", "onRegisterAttendance"})
})
@Signals({
        @Signal({"s_registered", "registered"}),
        @Signal({"s_begin", "begin"}),
        @Signal({"s_error", "error"})
})
public class MIAAttendanceRegistrar extends MIABaseComponent {

    private String scheme;
    private String host;
    private String path;
    private String method;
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
        path = "/v3/attendance";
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
        // Unlike the fetch components, headers are resolved once here and stored already resolved.
        try {
            headers = ApiUtils.squidResolve(getContext(), getComponent().optJSONObject("args").optJSONObject("headers"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setRetainInstance(true);

        // Readiness waits only for the start attempt to finish, not for it to succeed. Later steps
        // therefore check getService for null themselves.
        if (MIAAttendancesService.isServiceRunning()) {
            componentIsReady();
        } else {
            MIAAttendancesService.startService(MIABundle.getInstance().getApplicationContext(), new ServiceStartedListener() {
                @Override
                public void onStartSuccess() {
                    componentIsReady();
                }

                @Override
                public void onStartError() {
                    componentIsReady();
                }
            });
        }
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        // With no service, nothing is configured, and later pushes are skipped too.
        if (MIAAttendancesService.getService() == null) {
            return;
        }
        // The parts are joined with no separator added, so basePath must begin with a slash.
        String url = scheme.concat("://").concat(host).concat(path);
        MIAAttendancesService.getService().setEndpoint(url);
        MIAAttendancesService.getService().setMethod(method);
        MIAAttendancesService.getService().setHeaders(headers);
    }

    private void onRegisterAttendance(final Object object) {
        // begin fires even when there is no service; in that case neither registered nor error
        // follows.
        fireSignal("begin", null);
        if (MIAAttendancesService.getService() != null) {
            MIAAttendancesService.getService().push(object, new RegistrationPushListener() {

                @Override
                public void onPushedCorrectly() {
                    fireSignal("registered", object);
                }

                @Override
                public void onPushedWithError() {
                    fireSignal("error", object);
                }
            });
        }
    }

    @Override
    public Object onMessageReceived(final String source, final String message, @Nullable final Object data) {
        return null;
    }
}
