package com.zentetix.miacore.core.pulltorefreshold;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * A view (list, grid, scroll view) that refreshes when pulled: dragging it down while it shows
 * its start reveals a header; releasing past the threshold starts a refresh, reported to the
 * OnRefreshListener (or OnRefreshListener2.onPullDownToRefresh), until onRefreshComplete().
 * With an OnRefreshListener2, pulling up at the end calls onPullUpToRefresh likewise. Children
 * given in XML go into the refreshable view when it can hold them (a scroll view).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The texts of the loading header and footer. */
	public interface ILoadingLayout {
		void setLastUpdatedLabel(CharSequence label);
	}

	private static final float FRICTION = 2f;

	private final T mRefreshableView;
	private final LoadingLayout mHeader;
	private final LoadingLayout mFooter;
	private final int mTouchSlop;
	private final int mThreshold;
	private boolean mAddingOwnViews;
	private boolean mRefreshing;
	private float mDownY;
	private int mPullDirection; // 1 down (from start), -1 up (from end), 0 none
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = Math.round(64 * getResources().getDisplayMetrics().density);
		mHeader = new LoadingLayout(context);
		mFooter = new LoadingLayout(context);
		mRefreshableView = createRefreshableView(context, attrs);
		mAddingOwnViews = true;
		super.addView(mHeader, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		super.addView(mRefreshableView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(mFooter, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mAddingOwnViews = false;
	}

	/** The wrapped list, grid or scroll view. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first content at the top. */
	protected abstract boolean isReadyForPullStart();

	/** True when the refreshable view shows its last content at the bottom. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				mHeader.setLastUpdatedLabel(label);
				mFooter.setLastUpdatedLabel(label);
			}
		};
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Ends the refresh and hides the header or footer. */
	public void onRefreshComplete() {
		mRefreshing = false;
		mPullDirection = 0;
		setPull(mHeader, 0);
		setPull(mFooter, 0);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (!mAddingOwnViews && mRefreshableView instanceof ViewGroup && !(mRefreshableView instanceof AdapterView)) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing || (mOnRefreshListener == null && mOnRefreshListener2 == null)) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPullDirection = 0;
			return false;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mDownY;
			if (dy > mTouchSlop && isReadyForPullStart()) {
				mPullDirection = 1;
				return true;
			}
			if (-dy > mTouchSlop && mOnRefreshListener2 != null && isReadyForPullEnd()) {
				mPullDirection = -1;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPullDirection == 0 || mRefreshing) {
			return super.onTouchEvent(event);
		}
		float distance = Math.max(0, (event.getY() - mDownY) * mPullDirection) / FRICTION;
		LoadingLayout layout = mPullDirection > 0 ? mHeader : mFooter;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setPull(layout, Math.round(distance));
			layout.setReleaseToRefresh(distance >= mThreshold);
			return true;
		case MotionEvent.ACTION_UP:
			if (distance >= mThreshold) {
				startRefresh(layout);
			} else {
				onRefreshComplete();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			onRefreshComplete();
			return true;
		default:
			return true;
		}
	}

	private void startRefresh(LoadingLayout layout) {
		mRefreshing = true;
		layout.setRefreshing();
		setPull(layout, mThreshold);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (mPullDirection > 0) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	private static void setPull(View layout, int height) {
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		if (params != null && params.height != height) {
			params.height = height;
			layout.setLayoutParams(params);
		}
	}

	/** The header (or footer) shown while pulling: the state text and the last update. */
	private static final class LoadingLayout extends LinearLayout {

		private final TextView mState;
		private final TextView mLastUpdated;

		LoadingLayout(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER);
			mState = new TextView(context);
			mState.setTextColor(Color.DKGRAY);
			mState.setText(R.string.ptr_pull_label);
			mLastUpdated = new TextView(context);
			mLastUpdated.setTextColor(Color.GRAY);
			mLastUpdated.setVisibility(GONE);
			addView(mState);
			addView(mLastUpdated);
		}

		void setLastUpdatedLabel(CharSequence label) {
			mLastUpdated.setText(label);
			mLastUpdated.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
		}

		void setReleaseToRefresh(boolean release) {
			mState.setText(release ? R.string.ptr_release_label : R.string.ptr_pull_label);
		}

		void setRefreshing() {
			mState.setText(R.string.ptr_refreshing_label);
		}
	}
}
