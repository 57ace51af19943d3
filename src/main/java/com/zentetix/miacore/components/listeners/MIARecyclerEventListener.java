package com.zentetix.miacore.components.listeners;

import android.view.View;

/**
 * Events of a list's rows: a click, a swipe that removes or pins a row, a row's action view.
 */
public interface MIARecyclerEventListener {
	void onItemViewClicked(View view);

	void onItemRemoved(int position);

	void onActionItem(View view, int position);

	void onItemPinned(int position, boolean toLeft);

	void onItemUnpinned(int position);
}
