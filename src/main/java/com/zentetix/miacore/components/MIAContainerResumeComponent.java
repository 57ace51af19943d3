/*
 * Component without UI that lets a container react to coming back on screen and to data passed
 * between containers. onCreate registers it with its base container as the resume handler. On
 * resume, at most once between pauses, it reads the JSON string stored under "dismissSegueData"
 * and fires the resume signal if that string parses to a non-empty object. Receptors forward data
 * to the parent container's event handler, and callOnReceiveData is the public entry that fires
 * the received-data signal.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"container.send_data", "sendData"}),
        @Receptor({"output_data", "outputData"}),

        @Receptor({"container.result_send", "resultSend"})
})
@Signals({

        @Signal({"container.on_resume", "onResume"}),
        @Signal({"container.received_data", "onDataReceived"}),
        @Signal({"container.result_send", "onResultSend"})
})

public class MIAContainerResumeComponent extends MIABaseComponent {


    // Set by onCreate and onPause and cleared after every onResume, so the stored data is checked
    // only once per resume after a pause.
    boolean canResume = true;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        getMiaBaseContainer().setContainerResume(this);
        componentIsReady();
        canResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (canResume) {
            JSONObject dismissData = new JSONObject();
            try {
                final String data_string = new ObjectStore(getContext()).get("dismissSegueData", String.class);

                Logger.onChannel(Channel.DEBUG, "# dismissSegueData : " + data_string);

                // A null or empty string leaves dismissData empty; a parse failure is printed and
                // also leaves it empty, so no signal fires in either case.
                if ((data_string != null) && (data_string.length() > 0)) {
                    dismissData = new JSONObject(data_string);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (dismissData.length() > 0) {
                fireSignal("onResume", dismissData);
            }
        }
        canResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        canResume = true;
    }

    @Override
    public Object onMessageReceived(String s, String s1, Object o) {
        return null;
    }


    private void sendData(Object data) {
        callOnReceiveData(data);
        // Local receivers get the data first; the parent's handler is only called when one exists.
        if (getMiaBaseContainer().getParentContainerEvents() == null) return;
        MIAContainerEvents containerEvent = getMiaBaseContainer().getParentContainerEvents();
        if (containerEvent != null) {
            containerEvent.callOnData(data);
        }
    }

    private void outputData(Object data) {
        // Unlike sendData, nothing fires locally; output goes only to the parent container's
        // handler.
        if (getMiaBaseContainer().getParent() == null) return;
        MIAContainerEvents containerEvent = getMiaBaseContainer().getParentContainerEvents();
        if (containerEvent != null)
            containerEvent.callOnOutputData(data);
    }

    private void resultSend(Object data) {
        // The incoming data is dropped; the signal carries null.
        fireSignal("onResultSend", null);
    }


    /*
     * Logs the received data and fires the received-data signal.
     */
    public void callOnReceiveData(Object data) {
        Logger.onChannel(Channel.DEBUG, "# container-resume : receive_data : " + ((data != null) ? data.toString() : "null"));
        fireSignal("onDataReceived", data);
    }

    @Override
    public boolean hasUI() {
        return false;
    }

}
