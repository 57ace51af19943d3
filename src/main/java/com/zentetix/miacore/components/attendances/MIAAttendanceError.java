/*
 * Turns an error object received on the r_decode receptor into a JSON payload and fires the one
 * signal that matches the error's class. Every payload has the same domain string, and only its
 * code string differs. The component has no UI and is retained across activity re-creation. It
 * reports itself ready at once in onCreate, so it never waits on the attendances service.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.attendances.errors.AttendancesServiceBadCredentialsError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceInvalidDataError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNetworkUnreachableError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNotFoundError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceUnauthorizedError;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors({
        @Receptor({"r_decode", "onDecode"})
})
@Signals({
        @Signal({"s_not_authorized", "notAuthorized"}),
        @Signal({"s_not_found", "notFound"}),
        @Signal({"s_bad_credentials", "badCredentials"}),
        @Signal({"s_network_unreachable", "networkUnreachable"}),
        @Signal({"s_invalid_data", "invalidData"}),
        @Signal({"s_generic", "genericError"})
})
public class MIAAttendanceError extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so the signal wiring, alive when the hosting activity is
        // re-created.
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    // Handler for r_decode. The classes are tested in order and the first match wins, so the
    // result is one signal per call. A null or any unlisted type falls through to the generic
    // branch with code 999. The signal carries the new JSON object, not the original error.
    private void onDecode(final Object errorObject) {
        JSONObject err = new JSONObject();
        try {
            // Each branch writes the same "domain" value and a different "code" string. A listener
            // can tell errors apart by either the signal name or the code.
            if (errorObject != null && errorObject instanceof AttendancesServiceUnauthorizedError) {
                err.put("domain", "kMIAAttendancesServiceErrorDomain");
                err.put("code", "996");
                fireSignal("notAuthorized", err);
            } else if (errorObject != null && errorObject instanceof AttendancesServiceNotFoundError) {
                err.put("domain", "kMIAAttendancesServiceErrorDomain");
                err.put("code", "995");
                fireSignal("notFound", err);
            } else if (errorObject != null && errorObject instanceof AttendancesServiceBadCredentialsError) {
                err.put("domain", "kMIAAttendancesServiceErrorDomain");
                err.put("code", "994");
                fireSignal("badCredentials", err);
            } else if (errorObject != null && errorObject instanceof AttendancesServiceNetworkUnreachableError) {
                err.put("domain", "kMIAAttendancesServiceErrorDomain");
                err.put("code", "997");
                fireSignal("networkUnreachable", err);
            } else if (errorObject != null && errorObject instanceof AttendancesServiceInvalidDataError) {
                err.put("domain", "kMIAAttendancesServiceErrorDomain");
                err.put("code", "998");
                fireSignal("invalidData", err);
            } else {
                err.put("domain", "kMIAAttendancesServiceErrorDomain");
                err.put("code", "999");
                fireSignal("genericError", err);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object onMessageReceived(final String source, final String message, @Nullable final Object data) {
        return null;
    }
}
