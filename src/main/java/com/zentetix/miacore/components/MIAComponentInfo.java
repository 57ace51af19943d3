package com.zentetix.miacore.components;

import com.zentetix.miacore.components.listeners.ComponentListener;

/**
 * What the dispatcher keeps of a registered component: its uid, name, the uid it targets and the
 * listener its messages go to.
 */
public class MIAComponentInfo {
	private final String uid;
	private final String name;
	private final String targetUid;
	private final ComponentListener componentListener;

	public MIAComponentInfo(String uid, String name, String targetUid, ComponentListener componentListener) {
		this.uid = uid;
		this.name = name;
		// The dispatcher compares the target uid without a null check.
		this.targetUid = targetUid != null ? targetUid : "";
		this.componentListener = componentListener;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getTargetUid() {
		return targetUid;
	}

	public ComponentListener getComponentListener() {
		return componentListener;
	}
}
