package com.zentetix.miauikit;

/**
 * The states a component's view can be in; style keys name them as "id:state" (see Styler).
 */
public enum MIAUIKitViewState {
	NORMAL,
	SUCCESS,
	WARNING,
	ERROR,
	SELECTED,
	DISABLED,
	HIGHLIGHTED,
	FOCUSED
}
