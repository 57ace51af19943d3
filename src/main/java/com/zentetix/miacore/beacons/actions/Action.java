package com.zentetix.miacore.beacons.actions;

import com.zentetix.miacore.core.UIDataManager;
import com.zentetix.miacore.core.UIService;

import java.util.HashMap;

/**
 * What the app does when a beacon event of its type happens: an app action as the settings give
 * it, {"class": "localnotification" | "showcontroller" | "externalurl", "args": {...}}, run through
 * UIDataManager like the actions of QR codes.
 */
public class Action {

    /**
     * ENTER / EXIT: a region is entered or left; IMMEDIATE, NEAR, FAR: a beacon is ranged in that
     * band; NONE: a reading in no band.
     */
    public enum Type {
        ENTER,
        EXIT,
        IMMEDIATE,
        NEAR,
        FAR,
        NONE
    }

    private final Type actionType;
    private final HashMap<String, Object> action;

    public Action(Type actionType, HashMap<String, Object> action) {
        this.actionType = actionType;
        this.action = action;
    }

    public Type getActionType() {
        return actionType;
    }

    /**
     * false when there is no action with a "class", or it could not run (e.g. no screen shown).
     */
    public boolean execute() {
        if (action == null || !(action.get("class") instanceof String)) {
            return false;
        }
        return new UIDataManager(UIService.getVisibleActivity()).dispatchAction(action);
    }

    /**
     * The type named by a settings "trigger" value (any case); NONE for anything else.
     */
    public static Type typeOf(Object trigger) {
        if (trigger != null) {
            for (Type type : Type.values()) {
                if (type.name().equalsIgnoreCase(trigger.toString().trim())) {
                    return type;
                }
            }
        }
        return Type.NONE;
    }
}
