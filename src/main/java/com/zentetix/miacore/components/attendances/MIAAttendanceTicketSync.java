/*
 * Relays state changes of the shared attendances service as signals. The component registers as a
 * state listener once all components are ready and removes itself on destroy. If the service is
 * absent at ready time, nothing is relayed for this instance's lifetime.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.attendances.data.ServiceInfo;
import com.zentetix.miacore.attendances.listeners.StateChangedListener;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

@Signals({
        @Signal({"s_idle", "idle"}),
        @Signal({"s_running", "running"}),
        @Signal({"s_stopped", "stopped"}),
        @Signal({"s_paused", "paused"}),
        @Signal({"s_fatal", "fatal"}),
})
public class MIAAttendanceTicketSync extends MIABaseComponent implements StateChangedListener {

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MIAAttendancesService service = MIAAttendancesService.getService();
        if (service != null) service.removeStateListener(this);
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        MIAAttendancesService service = MIAAttendancesService.getService();
        if (service != null) service.addStateListener(this);
    }

    @Override
    public void onChanged(final ServiceInfo.State state) {
        try {
            // Drops changes while detached or while the activity is finishing. Otherwise the
            // signal is fired on the UI thread, whatever thread calls onChanged.
            if (getActivity() == null) return;
            if (getActivity().isFinishing()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The signal name is the lower-cased state name; for example, RUNNING fires
                    // "running". Each state's name must therefore match one of the declared signal
                    // names.
                    fireSignal(state.name().toLowerCase(), null);
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public Object onMessageReceived(final String source, final String message, @Nullable final Object data) {
        return null;
    }
}
