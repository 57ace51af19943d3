/*
 * Extends ListView with infinite scrolling: init inflates a footer holding a progress bar, appends
 * it to the list and installs an internal scroll listener. That listener passes every event on to
 * the listener given to setOnScrollListener and records the scroll state. When the user scrolls to
 * the last row and no load is running, it shows the progress bar, sets mIsLoadingMore and calls
 * the OnLoadMoreListener. The owner must call onLoadMoreComplete when its data arrives, which
 * clears the flag and hides the bar; until then no further load starts. init must run before
 * scrolling begins.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zentetix.miacore.R;

public class RefreshableListView extends ListView implements AbsListView.OnScrollListener {
	private static final String TAG = "LoadMoreListView";
	private SwipeRefreshLayout swipeRefreshLayout;
	/** 滚动监听器 ,用户外部监听ListView*/
	private OnScrollListener mOnScrollListener;
	/** 加载更多回调接口 */
	private OnLoadMoreListener mOnLoadMoreListener;
	/** 当前滚动状态 */
	private int mCurrentScrollState;
	/** 当前是否是正在加载 */
	private boolean mIsLoadingMore = false;
	private RelativeLayout mFooterView;
	private LayoutInflater mInflater;
	private ProgressBar mProgressBarLoadMore;
	private Context mContext;

	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	
	public RefreshableListView(Context context)
    {
        super(context);
        setmContext(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setmContext(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        setmContext(context);
    }
		/**
	 * @param swipeRefreshLayout 下拉刷新SwipeRefreshLayout 对象的实例
	 * @param showSwipeRefresh 是否显示下拉刷新false表示不显示
	 */
	public void init(SwipeRefreshLayout swipeRefreshLayout,boolean showSwipeRefresh) {
		// swipeRefreshLayout must be non-null; here it is only enabled or disabled and then kept
		// in the field.
		this.swipeRefreshLayout = swipeRefreshLayout;
		this.swipeRefreshLayout.setEnabled(showSwipeRefresh);
		// mInflater, mFooterView and mProgressBarLoadMore are first assigned here, and onScroll
		// and onLoadMoreComplete dereference mProgressBarLoadMore, so both require init to have
		// run.
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this list as parent but attachToRoot false resolves the footer's layout
		// params against the list, while the footer is attached only through addFooterView.
		this.mFooterView = (RelativeLayout) this.mInflater.inflate(R.layout.load_more_footer,
				this,false);
		this.mProgressBarLoadMore = (ProgressBar) mFooterView
				.findViewById(R.id.load_more_progressBar);
		addFooterView(this.mFooterView);
		// Registers with super because the overridden setOnScrollListener only stores its
		// argument; this anonymous listener is the one ListView actually calls.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {
				// invalidateViews redraws every visible row once scrolling stops.
				if (scrollState == SCROLL_STATE_IDLE) {
					view.invalidateViews();
				}
				mCurrentScrollState = scrollState;
				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
							totalItemCount);
				}
				if (mOnLoadMoreListener != null) {
					// When every row, footer included, fits on screen (for example 4 rows plus the
					// footer gives 5 visible of 5 total), there is nothing to page in, so the bar
					// is hidden and no load starts.
					if (visibleItemCount == totalItemCount) {
						mProgressBarLoadMore.setVisibility(View.GONE);
						return;
					}
					// True once the last item is visible: first 10, visible 5 and total 15 give 15
					// >= 15.
					final boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
					if (!mIsLoadingMore && loadMore && mCurrentScrollState != SCROLL_STATE_IDLE) {
						mProgressBarLoadMore.setVisibility(View.VISIBLE);
						mIsLoadingMore = true;
						onLoadMore();
					}
				}
			}
		});
	}
	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(adapter);
	}
	@Override
	public void setOnScrollListener(final OnScrollListener l) {
		mOnScrollListener = l;
	}
	/**
	 * 注册加载更多监听接口
	 * 
	 * @param loadMoreListener
	 */
	public void setOnLoadMoreListener(final OnLoadMoreListener loadMoreListener) {
		mOnLoadMoreListener = loadMoreListener;
	}
	/**
	 * Mirrors the logic of the anonymous listener installed by init.
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view,
			final int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			view.invalidateViews();
		}
		mCurrentScrollState = scrollState;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
		if (mOnLoadMoreListener != null) {
			if (visibleItemCount == totalItemCount) {
				mProgressBarLoadMore.setVisibility(View.GONE);
				return;
			}
			final boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
			if (!mIsLoadingMore && loadMore
					&& mCurrentScrollState != SCROLL_STATE_IDLE) {
				mProgressBarLoadMore.setVisibility(View.VISIBLE);
				mIsLoadingMore = true;
				onLoadMore();
			}
		}
	}
	/**
	 * Runs after mIsLoadingMore has been set, so the listener fires at most once per load until
	 * onLoadMoreComplete.
	 */
	public void onLoadMore() {
		Log.d(TAG, "onLoadMore");
		if (mOnLoadMoreListener != null) {
			mOnLoadMoreListener.onLoadMore();
		}
	}
	/**
	 * The owner must call this after every load, whether it succeeded or failed; otherwise
	 * mIsLoadingMore stays true and no further load can start.
	 */
	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
		mProgressBarLoadMore.setVisibility(View.GONE);
	}
	public interface OnLoadMoreListener {
		public void onLoadMore();
	}
}
