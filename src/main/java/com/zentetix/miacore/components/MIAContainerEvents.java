/*
 * Links a container to the event signals it raises and relays data toward that container's resume
 * component. onContainer attaches this component as the container's parent events object,
 * detaching the previous container first, and onSendData forwards its payload to the attached
 * container's MIAContainerResumeComponent. The public callOn methods fire the data, output_data
 * and on_will_appear signals for callers that hold this object, and each resume after
 * onComponentsReady dispatches a dataRequested message. The on_will_appear and unwind receptors
 * throw ReceptorNotImplementedException.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.ReceptorNotImplementedException;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

@Receptors({
        @Receptor(value = {"send_data", "onSendData"}),
        @Receptor(value = {"container", "onContainer"}),
        @Receptor(value = {"on_will_appear", "onWillAppear"}),
        @Receptor(value = {"unwind", "onUnwind"})
})

@Signals({
        @Signal(value = {"on_ending", "onEnding"}),
        @Signal(value = {"data", "onData"}),
        @Signal(value = {"on_will_appear", "onWillAppear"}),
        @Signal(value = {"output_data", "onOutputData"})
})

public class MIAContainerEvents extends MIABaseComponent {

    private boolean componentsReady = false;
    private MIABaseContainer miaBaseContainer = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared on creation, so an onResume that comes before onComponentsReady sends no
        // request.
        componentsReady = false;
        componentIsReady();
    }

    @Nullable
    @Override
    public Object onMessageReceived(String from, String to, Object data) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (componentsReady) {
            MessageModel mm = new MessageModel();
            mm.setTrigger_event("dataRequested");
            // The message goes to the uid returned by onUidRequested and is sent again on every
            // later resume.
            getDispatcher().dispatchMessage(onUidRequested(), mm);
        }
    }

    @Override
    public void onComponentsReady() {
        componentsReady = true;
    }

    public void callOnData(Object data){
        Logger.onChannel(Channel.DEBUG, "# container-events : data : " + ((data != null)? data.toString() : "null"));
        fireSignal("onData", data);
    }

    public void callOnOutputData(Object data){
        Logger.onChannel(Channel.DEBUG, "# container-events : output_data : " + ((data != null)? data.toString() : "null"));
        fireSignal("onOutputData", data);
    }

    public void callOnWillAppear(Object data){
        fireSignal("onWillAppear", data);
    }

    private void onSendData(Object data) {
        // With no container attached yet, sent data is dropped.
        if (miaBaseContainer == null) {
            return;
        }

        MIAContainerResumeComponent mdrc = miaBaseContainer.getContainerResume();

        if (mdrc != null) {
            mdrc.callOnReceiveData(data);
        }
    }

    private void onContainer(Object data) {
        if (miaBaseContainer != null) {
            // The old container is detached first so that it no longer points back here. A payload
            // that is not a container still detaches it, but the field keeps that old container,
            // so onSendData still reaches it.
            miaBaseContainer.setParentContainerEvents(null);
        }

        if (data != null && data instanceof MIABaseContainer) {
            miaBaseContainer = (MIABaseContainer) data;
            miaBaseContainer.setParentContainerEvents(this);
        }
    }

    private void onWillAppear(Object data) {
        throw new ReceptorNotImplementedException(this.getClass().getSimpleName(), "onWillAppear");
    }

    private void onUnwind(Object data) {
        throw new ReceptorNotImplementedException(this.getClass().getSimpleName(), "onUnwind");
    }

    @Override
    public boolean hasUI() {
        return false;
    }
}
