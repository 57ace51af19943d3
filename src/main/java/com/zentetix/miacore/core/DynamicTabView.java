package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A row of SingleTabViews (scrolling sideways when they don't fit) over a TabIndicatorView
 * (id tivIndictor). Each tab gets its index as tag and its item's "uniqueid" under R.id.id.
 */
public class DynamicTabView extends LinearLayout {

	private static final int INDICATOR_HEIGHT_DP = 3;

	private final HorizontalScrollView scroller;
	private final LinearLayout tabRow;
	private final TabIndicatorView indicator;
	private final List<SingleTabView> tabs = new ArrayList<SingleTabView>();

	public DynamicTabView(Context context) {
		this(context, null);
	}

	public DynamicTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;

		scroller = new HorizontalScrollView(context);
		scroller.setHorizontalScrollBarEnabled(false);
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(VERTICAL);
		tabRow = new LinearLayout(context);
		tabRow.setOrientation(HORIZONTAL);
		indicator = new TabIndicatorView(context);
		indicator.setId(R.id.tivIndictor);
		column.addView(tabRow, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		column.addView(indicator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(INDICATOR_HEIGHT_DP * density)));
		scroller.addView(column);
		addView(scroller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Replaces the tabs with one per item (a map with "name" and "uniqueid", or a name); none is selected. */
	public List<SingleTabView> addTabs(List<?> items) {
		return addTabs(items, 0, false, true);
	}

	/**
	 * As addTabs(items); with fitWidth the tabs share width equally, and showIndicator hides or
	 * shows the bar under the selected tab.
	 */
	public List<SingleTabView> addTabs(List<?> items, int width, boolean fitWidth, boolean showIndicator) {
		tabRow.removeAllViews();
		tabs.clear();
		int count = items == null ? 0 : items.size();
		int tabWidth = fitWidth && width > 0 && count > 0 ? width / count : ViewGroup.LayoutParams.WRAP_CONTENT;
		for (int i = 0; i < count; i++) {
			Object item = items.get(i);
			SingleTabView tab = new SingleTabView(getContext());
			String name;
			String id;
			if (item instanceof Map) {
				Object n = ((Map<?, ?>) item).get("name");
				Object u = ((Map<?, ?>) item).get("uniqueid");
				name = n == null ? "" : n.toString();
				id = u == null ? null : u.toString();
			} else {
				name = String.valueOf(item);
				id = name;
			}
			tab.setTabName(name);
			tab.setTag(String.valueOf(i));
			tab.setTag(R.id.id, id);
			tabRow.addView(tab, new LayoutParams(tabWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			tabs.add(tab);
		}
		indicator.setTabCount(count);
		indicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
		return new ArrayList<SingleTabView>(tabs);
	}

	/** 1 + the index of the selected tab; 0 when no tab is selected. */
	public int getCurrentTabIndex() {
		return indicator.getTabIndex() + 1;
	}

	/** Puts the bar under tab index, fitted to the tab once laid out, and scrolls the tab into view. */
	public void invalidateTabIndicatorView(final int index) {
		indicator.setTabByIndex(index);
		post(new Runnable() {
			@Override
			public void run() {
				int[] lefts = new int[tabs.size()];
				int[] rights = new int[tabs.size()];
				for (int i = 0; i < tabs.size(); i++) {
					lefts[i] = tabs.get(i).getLeft();
					rights[i] = tabs.get(i).getRight();
				}
				indicator.setTabBounds(lefts, rights);
				if (index >= 0 && index < tabs.size()) {
					scroller.smoothScrollTo(tabs.get(index).getLeft(), 0);
				}
			}
		});
	}
}
