package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * TabHost that tells a listener before the tab changes, and can re-select the current tab
 * (setCurrentTabForced), which TabHost itself ignores.
 */
public class MIATabHost extends TabHost {

	public interface OnBeforeTabChangedListener {
		void onBeforeTabChanged(int tabIndex);
	}

	private OnBeforeTabChangedListener onBeforeTabChangedListener;
	private OnTabChangeListener onTabChangeListener;

	public MIATabHost(Context context) {
		super(context);
	}

	public MIATabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBeforeTabChangedListener(OnBeforeTabChangedListener listener) {
		this.onBeforeTabChangedListener = listener;
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener listener) {
		this.onTabChangeListener = listener;
		super.setOnTabChangedListener(listener);
	}

	@Override
	public void setCurrentTab(int index) {
		if (onBeforeTabChangedListener != null && index != getCurrentTab()) {
			onBeforeTabChangedListener.onBeforeTabChanged(index);
		}
		super.setCurrentTab(index);
	}

	/**
	 * Selects the tab even when it is the current one: the listeners hear the change again.
	 */
	public void setCurrentTabForced(int index) {
		if (index == getCurrentTab() && index >= 0 && index < getTabWidget().getTabCount()) {
			if (onBeforeTabChangedListener != null) {
				onBeforeTabChangedListener.onBeforeTabChanged(index);
			}
			if (onTabChangeListener != null) {
				onTabChangeListener.onTabChanged(getCurrentTabTag());
			}
			return;
		}
		setCurrentTab(index);
	}
}
