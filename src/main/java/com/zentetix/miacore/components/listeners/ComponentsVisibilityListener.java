package com.zentetix.miacore.components.listeners;

import com.zentetix.miacore.components.base.MIABaseComponent;

/**
 * Told after a component changed the visibility of its root view.
 */
public interface ComponentsVisibilityListener {
	void onComponentVisibilityChanged(MIABaseComponent component);
}
