/*
 * Routes messages between the components of one container and tracks which of them have not yet
 * reported ready. Components register by uid with a listener and a target uid, and each
 * registration joins the pending list. Once onComponentReady or unregisterComponent empties that
 * list, the controller listener's onComponentsReady runs. The three dispatch methods find
 * receivers by uid, by target uid or by parent, compare uids ignoring case, and call each
 * receiver's onMessageReceived. While the container is disabled they return null; only
 * dispatchMessage lets the FORCE_ARRIVAL option through.
 */
package com.zentetix.miacore.components;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.listeners.ComponentListener;
import com.zentetix.miacore.components.listeners.ControllerListener;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MIADispatcher implements DispatcherListener {

    public static class Options {
        /**
         * Option string that makes dispatchMessage deliver even while the container is disabled.
         */
        public static final String FORCE_ARRIVAL = "FORCE_ARRIVAL";
    }

    private HashMap<String, MIAComponentInfo> items;
    private ControllerListener controllerListener;
    private MIABaseContainer miaBaseContainer;
    /**
     * Uids still waiting to report ready. The list is set to null once the controller has been
     * told, after which onComponentReady returns early.
     */
    private ArrayList<String> componentsNotReady;

    public MIADispatcher(MIABaseContainer miaBaseContainer, ControllerListener controllerListener) {
        this.miaBaseContainer = miaBaseContainer;
        this.controllerListener = controllerListener;
        items = new HashMap<>();
        componentsNotReady = new ArrayList<>();
    }

    /**
     * A registration missing its uid, name or listener is dropped without notice. Registering an
     * existing uid replaces its entry but adds the uid to the pending list a second time.
     */
    public void registerComponent(String uid, String name, String targetUid, ComponentListener componentListener) {
        if (uid == null)
            return;
        if (name == null)
            return;
        if (componentListener == null)
            return;

        MIAComponentInfo miaComponentInfo = new MIAComponentInfo(uid, name, targetUid, componentListener);
        items.put(uid, miaComponentInfo);
        componentsNotReady.add(uid);
    }

    public void unregisterComponent(String uid) {
        if (uid == null)
            return;

        if (items == null)
            return;

        // The match ignores case, so "Btn" unregisters "btn". The method returns right after
        // removing the entry, so the loop never continues over the changed map.
        for (Map.Entry<String, MIAComponentInfo> entry : items.entrySet()) {
            String key = entry.getKey();
            if (key.equalsIgnoreCase(uid)) {
                items.remove(key);
                // A component that leaves before reporting ready is counted as ready, so it cannot
                // hold back the onComponentsReady call.
                if (componentsNotReady != null && componentsNotReady.contains(key))
                    onComponentReady(key);
                return;
            }
        }


    }

    public void onComponentReady(String uid) {
        if (uid == null)
            return;
        if (componentsNotReady == null)
            return;
        // Removes every copy, because a uid registered twice appears twice in the list.
        while (componentsNotReady.contains(uid)) {
            componentsNotReady.remove(uid);
        }

        Logger.onChannel(Channel.DEBUG, "# component \"" + uid + "\" is ready: " + componentsNotReady.size() +
                " remaining : " + getPendingUids());

        if (componentsNotReady.size() == 0) {
            // The list is dropped only when a controller listener exists. With no listener, later
            // ready reports keep finding an empty list and nothing fires.
            if (controllerListener != null) {
                controllerListener.onComponentsReady();
                componentsNotReady = null;
            }
        }
    }

    /**
     * Joins the pending uids with commas for the debug log, for example "a,b", and returns an
     * empty string when none remain.
     */
    private String getPendingUids() {
        if (componentsNotReady != null && componentsNotReady.size() != 0) {
            String pendingUids = "";
            for (int i = 0; i < componentsNotReady.size(); i++) {
                if (pendingUids.length() > 0)
                    pendingUids = pendingUids.concat(",");
                pendingUids = pendingUids.concat(componentsNotReady.get(i));
            }
            return pendingUids;
        }
        return "";
    }

    @Override
    public Object dispatchMessage(String receiverUid, Object data, String... options) {
        ArrayList<String> optionList = getOptions(options);
        if (!miaBaseContainer.isEnabled() && !optionList.contains(Options.FORCE_ARRIVAL)) {
            return null;
        }

        if (items == null)
            return null;

        if (items.size() == 0)
            return null;

        if (receiverUid == null)
            return null;

        if (data == null)
            return null;

        // Returns the reply of the first registered component whose uid matches. No match gives
        // null.
        for (MIAComponentInfo im : items.values()) {
            if (im != null && im.getUid().equalsIgnoreCase(receiverUid)) {
                return im.getComponentListener().onMessageReceived(im.getUid(), im.getName(), data);
            }
        }

        return null;
    }

    @Override
    public Object dispatchMessageToAllTargeting(String targetUid, Object data, String... options) {
        // Options are not consulted here, so FORCE_ARRIVAL does not get past a disabled container.
        if (!miaBaseContainer.isEnabled()) {
            return null;
        }

        if (items == null)
            return null;

        if (items.size() == 0)
            return null;

        if (targetUid == null)
            return null;

        // Collects the non-null replies of every component whose target uid matches. The list may
        // be empty but is not null once this point is reached.
        ArrayList response = new ArrayList<>();

        for (MIAComponentInfo im : items.values()) {
            if (im != null && im.getTargetUid().equalsIgnoreCase(targetUid)) {

                Object obj = im.getComponentListener().onMessageReceived(im.getUid(), im.getName(), data);
                if (obj != null)
                    response.add(obj);
            }
        }

        return response;
    }

    @Override
    public Object dispatchMessageToAllChilds(JSONObject source, Object data, String... options) {
        if (!miaBaseContainer.isEnabled()) {
            return null;
        }

        if (source == null)
            return null;

        // The source JSON must carry a non-empty "components" array and a "uid" that resolves to a
        // component of the container; otherwise the result is null.
        if (source.optJSONArray("components") == null)
            return null;

        MIABaseComponent component = miaBaseContainer.getComponentById(source.optString("uid"));
        if (component == null)
            return null;

        if (source.optJSONArray("components").length() > 0) {
            ArrayList response = new ArrayList<>();
            for (MIAComponentInfo im : items.values()) {

                MIABaseComponent child = miaBaseContainer.getComponentById(im.getUid());
                // Receivers are the registered components whose parent uid equals the source
                // component's uid. Registered uids that the container no longer resolves are
                // skipped.
                if (child != null && child.onParentUidRequested().equalsIgnoreCase(component.onUidRequested())) {
                    Object obj = im.getComponentListener().onMessageReceived(im.getUid(), im.getName(), data);
                    if (obj != null)
                        response.add(obj);
                }
            }
            return response;
        }


        return null;
    }

    /**
     * Copies the non-null options into a list. A null or empty array yields an empty list.
     */
    public ArrayList<String> getOptions(String... options) {
        ArrayList<String> optionList = new ArrayList<>();
        if (options != null) {
            if (options.length > 0) {

                for (int i = 0; i < options.length; i++) {
                    String el = options[i];
                    if (el != null && options.length > 0)
                        optionList.add(el);
                }

            }
        }
        return optionList;
    }
}
