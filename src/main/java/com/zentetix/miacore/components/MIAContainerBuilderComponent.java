/*
 * Creates a full-size FrameLayout as its view, then in onViewCreated builds a child container from
 * args.build_args, links it to the page's container, seeds a separate ContextManager from
 * args.context and places the child in the frame through the child fragment manager. "did_build"
 * carries the child's instance id, and "set_context" only reaches the child once it exists.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * Builds a page inside the page ("component_container_builder"): args.build_args is a container
 * configuration (components, junctions, styles, layout_params), shown as a child container in
 * this component's place with args.context as its context. "set_context" adds to that context.
 */
@Receptors({
        @Receptor({"set_context", "setContext"})
})
@Signals({
        @Signal({"did_build", "onDidBuild"})
})
public class MIAContainerBuilderComponent extends MIABaseComponent {

    private FrameLayout frame;
    // Stays null when build_args or the page container is missing, so setContext then does
    // nothing.
    private MIABaseContainer child;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        frame = new FrameLayout(getContext());
        // The child fragment transaction needs a container id, so the frame gets a generated one
        // here, before onViewCreated uses it.
        frame.setId(View.generateViewId());
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        styleComponent(frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Missing args count as an empty object, which has no build_args, so nothing is built.
        JSONObject args = getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args") : new JSONObject();
        JSONObject configuration = args.optJSONObject("build_args");
        if (configuration != null && getMiaBaseContainer() != null) {
            child = MIABaseContainer.newInstance();
            child.setParent(getMiaBaseContainer());
            child.setConfiguration(configuration);
            // For example, container instance "page1" and uid "b2" give "page1_builtby_b2", also
            // used as the fragment tag.
            child.setInstanceId(getMiaBaseContainer().getInstanceId() + "_builtby_" + onUidRequested());
            // The child gets its own ContextManager, so its keys stay apart from the page's
            // context.
            ContextManager contextManager = new ContextManager();
            contextManager.addAll(args.optJSONObject("context"));
            child.setContextManager(contextManager);
            getMiaBaseContainer().addChild(child);
            getChildFragmentManager().beginTransaction().replace(frame.getId(), child, child.getInstanceId()).commitAllowingStateLoss();
            fireSignal("onDidBuild", child.getInstanceId());
        }
        // Reported ready even when no child was built.
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        return null;
    }

    private void setContext(Object data) {
        if (child != null && child.getContextManager() != null && data instanceof JSONObject)
            child.getContextManager().addAll((JSONObject) data);
    }
}
