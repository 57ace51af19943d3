package com.zentetix.miacore.core.pulltorefreshold;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/** A ListView (id android.R.id.list) refreshed by pulling. */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return AbsListViews.atStart(getRefreshableView());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return AbsListViews.atEnd(getRefreshableView());
	}

	/** Start and end checks shared by the list and the grid. */
	static final class AbsListViews {

		private AbsListViews() {
		}

		static boolean atStart(android.widget.AbsListView view) {
			if (view.getCount() == 0) {
				return true;
			}
			View first = view.getChildAt(0);
			return view.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= view.getPaddingTop());
		}

		static boolean atEnd(android.widget.AbsListView view) {
			int count = view.getCount();
			if (count == 0) {
				return true;
			}
			View last = view.getChildAt(view.getChildCount() - 1);
			return view.getLastVisiblePosition() == count - 1 && (last == null || last.getBottom() <= view.getHeight() - view.getPaddingBottom());
		}
	}
}
