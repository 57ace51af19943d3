/*
 * Component without UI that builds a child container from its configuration and hands it to other
 * components. onCreate reads controller_class, instance_id, build_args and context from the
 * component's args, calls loadContainer once and marks itself ready. Once all components are
 * ready, it sends the built container in a "notify" message to its target, and MIAControllerHost
 * presents such messages. Receptors let other components change the instance id or context,
 * reload, or emit the container with merged context through the did_load and container signals.
 * The controller and context fields are shared by all these paths.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.ConfigurationUtils;

import org.json.JSONObject;

@Receptors({
        @Receptor({"container_loader.instance", "loaderInstance"}),
        @Receptor({"container_loader.context", "loaderContext"}),
        @Receptor({"container_loader.load", "loaderLoad"}),
        @Receptor({"container_loader.emit", "loaderEmit"})
})
@Signals({

        @Signal({"container_loader.did_load", "onDidLoad"}),
        @Signal({"container_loader.container", "onContainer"})
})
public class MIAContainerLoader extends MIABaseComponent {

    private String controllerClass;
    private JSONObject buildArgs;
    private String instanceId;


    private JSONObject context;
    private MIABaseContainer controller;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each read falls back on its own. A missing args object makes optJSONObject return null,
        // the chained call throws, and the catch sets an empty value. A missing key inside args
        // does not throw: optString gives "" and optJSONObject gives null, so buildArgs and
        // context can still be null.
        try {
            controllerClass = getComponent().optJSONObject("args").optString("controller_class");
        } catch (Exception e) {
            controllerClass = "";
        }
        try {
            instanceId = getComponent().optJSONObject("args").optString("instance_id");
        } catch (Exception e) {
            instanceId = "";
        }
        try {
            buildArgs = getComponent().optJSONObject("args").optJSONObject("build_args");
        } catch (Exception e) {
            buildArgs = new JSONObject();
        }
        try {
            context = getComponent().optJSONObject("args").optJSONObject("context");
        } catch (Exception e) {
            context = new JSONObject();
        }

        // Loading must follow the reads above, since loadContainer branches on controllerClass and
        // instanceId.
        loadContainer();
        componentIsReady();

    }

    @Override
    public Object onMessageReceived(String message_originator, String groupId, Object data) {
        MessageModel mm = new MessageModel();
        if (data instanceof MessageModel)
            mm = (MessageModel) data;
        // Only an "emit" message triggers a resend of the current controller, which is null if no
        // load branch set it.
        if (mm.getTrigger_event().equalsIgnoreCase("emit")) {
            MessageModel gr = new MessageModel();
            gr.setTrigger_event("notify");
            gr.setMessage(controller);
            gr.setSender_component_id(getComponent().optString("uid"));
            getDispatcher().dispatchMessage(onTargetUidRequested(), gr);
        }
        return null;
    }

    @Override
    public void onComponentsReady() {

        // This is the same notify message as the emit path; the receiving host presents the
        // container, or resumes it if this sender's uid matches the last one it showed.
        MessageModel gr = new MessageModel();
        gr.setTrigger_event("notify");
        gr.setMessage(controller);
        gr.setSender_component_id(getComponent().optString("uid"));
        getDispatcher().dispatchMessage(onTargetUidRequested(), gr);


    }

    private void loadContainer() {
        // Either of these two names, matched ignoring case, builds an inline child from buildArgs;
        // any other class loads by instanceId instead.
        if (controllerClass.equalsIgnoreCase("MIAComponentContainer") || controllerClass.equalsIgnoreCase("ComponentContainer")) {

            controller = MIABaseContainer.newInstance();
            controller.setParent(getMiaBaseContainer());
            controller.setConfiguration(buildArgs);
            // The child id is derived from the parent: parent id "home" and uid "c7" give
            // "home_childof_c7".
            controller.setInstanceId(getMiaBaseContainer().getInstanceId() + "_childof_" + getComponent().optString("uid"));
            getMiaBaseContainer().addChild(controller);

        } else {
            // If instanceId is empty or no intent is found, controller keeps its previous value,
            // which is null on the first load.
            if (!instanceId.equalsIgnoreCase("")) {
                Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instanceId);

                if (intent != null) {

                    controller = MIABaseContainer.newInstance();
                    controller.setParent(getMiaBaseContainer());
                    controller.setConfiguration(ConfigurationUtils.getConfiguration(intent, getContext()));
                    controller.setInstanceId(instanceId);
                    getMiaBaseContainer().addChild(controller);

                }
            }
        }

    }

    private void loaderInstance(Object data) {
        if (data != null)
            instanceId = data + "";
    }

    private void loaderContext(Object data) {
        // Stores data only when no context is held yet and data is a JSONObject; in every other
        // case, including a second call, context becomes an empty object.
        if (context == null && data != null && data instanceof JSONObject) {
            context = (JSONObject) data;
        } else {
            context = new JSONObject();
        }
    }

    private void loaderLoad(Object data) {
        loadContainer();
        // The signal carries whatever loadContainer left in controller, which may be null.
        fireSignal("onDidLoad", controller);
    }

    private void loaderEmit(Object data) {
        // Loads when no controller is set or it is not visible, and stops if none could be loaded.
        if (controller == null || !controller.isVisible())
            loadContainer();
        if (controller == null)
            return;
        // The stored context is merged into the controller's existing ContextManager, or into a
        // new one when it has none, before the container is signalled.
        ContextManager contextManager = controller.getContextManager();
        if (contextManager == null) contextManager = new ContextManager();
        if (context != null) {
            contextManager.addAll(context);
        }
        controller.setContextManager(contextManager);
        fireSignal("onContainer", controller);
    }

    @Override
    public boolean hasUI() {
        return false;
    }
}
