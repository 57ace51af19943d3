/*
 * UI component that shows one container at a time inside its own full-size FrameLayout. Containers
 * arrive either as a "notify" message, such as those MIAContainerLoader sends, or through the
 * present receptor, and each replaces the current child fragment in the frame. The last sender's
 * uid is kept, so a repeated notify from the same loader resumes the shown container instead of
 * replacing it. Context and activity results go to the shown container, while received data goes
 * to the host's own container.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors({
        @Receptor({"controller_host.present", "hostPresent"}),
        @Receptor({"controller_host.set_context", "hostSetContext"}),
        @Receptor({"controller_host.send_data", "hostSendData"})

})
@Signals({

        @Signal({"controller_host.did_present", "onDidPresent"}),
        @Signal({"controller_host.did_dismiss", "onDidDismiss"})

})

public class MIAControllerHost extends MIABaseComponent {

    // Created in onCreateView; presentNewController uses its id, so presenting needs the view to
    // exist.
    private FrameLayout frameLayout;

    // Holds the uid of the sender whose container is shown through a notify; hostPresent does not
    // update it.
    private String lastIdReceived = null;
    private MIABaseContainer miaBaseContainer = null;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        frameLayout = new FrameLayout(getContext());
        frameLayout.setId(R.id.controller_host);
        frameLayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        return frameLayout == null ? new View(getContext()) : frameLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String message_originator, String groupId, Object data) {
        MessageModel mm = new MessageModel();
        if (data instanceof MessageModel)
            mm = (MessageModel) data;
        if (mm.getTrigger_event().equalsIgnoreCase("notify") && mm.getMessage() != null) {
            if (mm.getMessage() instanceof MIABaseContainer) {
                // Same sender as last time: the container is already in the frame, so it is only
                // re-enabled and resumed.
                if (lastIdReceived != null && lastIdReceived.equalsIgnoreCase(mm.getSender_component_id())) {
                    if (miaBaseContainer != null) {
                        miaBaseContainer.setEnabled(true);
                        miaBaseContainer.onResume();
                    }
                } else {
                    lastIdReceived = mm.getSender_component_id();
                    presentNewController(mm.getMessage());
                }

            }
        }
        return null;
    }

    private void presentNewController(Object data) {
        if (data != null) {
            if (data instanceof MIABaseContainer) {
                miaBaseContainer = (MIABaseContainer) data;
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // The container's instance id becomes the fragment tag; commitAllowingStateLoss
                // lets this run even after state was saved.
                transaction.replace(frameLayout.getId(), miaBaseContainer, miaBaseContainer.getInstanceId()).commitAllowingStateLoss();
                // Running the transaction now attaches the fragment before it is enabled and
                // resumed below.
                getChildFragmentManager().executePendingTransactions();
                miaBaseContainer.setEnabled(true);
                miaBaseContainer.onResume();

            }
        }
    }

    @Override
    public void onComponentsReady() {

    }


    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The shown container sees the result before the host's own handling.
        if (miaBaseContainer != null)
            miaBaseContainer.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void hostPresent(Object data) {
        presentNewController(data);
    }

    private void hostSetContext(Object data) {
        if (data != null && data instanceof JSONObject && miaBaseContainer != null) {
            JSONObject jsonObject = (JSONObject) data;
            // Replaces the container's context with one built only from this object, unlike the
            // loader's emit, which merges into the existing one.
            ContextManager contextManager = new ContextManager(jsonObject);
            miaBaseContainer.setContextManager(contextManager);
        }

    }

    private void hostSendData(Object data) {
        // Data goes to the container hosting this component, not to the presented one.
        MIABaseContainer container = getMiaBaseContainer();

        container.callOnReceiveData(data);
    }

}
