/*
 * Shows the signed-in user's vouchers for one purchase status in a pull-to-refresh list, loading
 * them from a REST endpoint and falling back to the local SQLite copy when the network is missing
 * or the request fails. onCreateView builds and styles the list, then starts VoucherRestAsyncTask
 * through executThread; the task fetches the page, parseJSON flattens it into string maps, and
 * onPrePostExecute either replaces the adapter or appends to it. Paging relies on state shared
 * with GenericFragment: parseJSON sets nextDataUrl and loadMore, the scroll listener starts the
 * next-page task, and isDataLoading blocks a second request until onPrePostExecute clears it.
 * genericLoad and ptrTriggered decide whether incoming rows replace the list or extend it.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherListFragment extends GenericFragment implements IList {
	/**
	 * Passed into every adapter built here; a location fix is asked for only when wantGPS is true.
	 */
	private GPSTracker gps;
	/**
	 * Rebuilt on a full load or refresh, extended row by row when a further page arrives.
	 */
	private VouchersArrayAdapter vouchersArrayAdapter;
	/**
	 * voucherTask serves the first page and refreshes, loadMoreTask serves following pages;
	 * onDestroy cancels both.
	 */
	private VoucherRestAsyncTask loadMoreTask, voucherTask;
	private ListView mListView;
	private String tokenId;
	/**
	 * Replaced by the session map in onCreateView; tokenId is copied from it only when the map has
	 * more than one entry and tokenId is still empty.
	 */
	private HashMap<String, String> loginMap = new HashMap<String, String>(5);
	protected Bundle mSaveInstance;
	/**
	 * row holds the layout resource from getRowLayout and is handed to each adapter.
	 */
	private int row, myPosition;
	private boolean wantGPS, isLoginStarted;
	private TextView mPBarTextView, tvFooterDate;
	/**
	 * String form of the "status" argument; it is appended to the request URL and used as the
	 * filter for the offline database query, and stays "0" when no argument is given.
	 */
	private String buy_status = "0";

	/**
	 * Compulsory empty constructor for the fragment manager to work.
	 */
	public VoucherListFragment() {
	}

	/**
	 * Keeps the status in the fragment arguments so it survives recreation; for example
	 * newInstance(3) makes onCreateView set buy_status to "3", and requests then end in
	 * "&status=3".
	 */
	public static VoucherListFragment newInstance(int status) {
		VoucherListFragment vf = new VoucherListFragment();
		Bundle args = new Bundle();
		args.putInt("status", status);
		vf.setArguments(args);

		return vf;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so the background task and the error handler can post work through runOnUiThread.
		mActivity = activity;
	}

	@Override
	public void onResume() {
		// Each resume reloads the first page when a session token exists, so returning to the
		// fragment refreshes the list.
		if (this.getSessionToken().length() > 0) executThread(false);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log("FragmentVoucherListFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = inflater.getContext();
		hideProgressDialog();
		View view = inflater.inflate(R.layout.events_view_layout2, container, false);

		try {
			LinearLayout mHeaderContainer = (LinearLayout) view.findViewById(R.id.events_header_container);
			mHeaderContainer.setVisibility(View.GONE);
			// The session is read again on each view creation, so a login made since the last one
			// is picked up.
			loginMap = SessionProvider.sessionManager(mContext);
			if (loginMap.size() > 1 && Utils.isEmpty(tokenId)) {
				tokenId = loginMap.get(UserData.KEY_TOKEN);
			}

			Bundle args = getArguments();
			if (args != null) {
				int s = args.getInt("status");
				// A missing "status" key makes getInt return 0, giving the same "0" as the field
				// default.
				buy_status = "" + s;
			}

			this.mDatabaseHelper = SQLiteHelper.getInstance(this.mContext);
			this.row = getRowLayout();

			haveNet = (haveNetConnection() ? true : false);

			gps = new GPSTracker(mActivity);
			// Without this flag the tracker is created but no location check is made here.
			if (wantGPS) {
				gps.canGetLocation();
			}

			/* Background Layout Container setup */
			MemCacheableImageView bgImageContainer = (MemCacheableImageView) view.findViewById(R.id.background_container);
			ImageManager iManager = new ImageManager(mContext);
			bgImageContainer.setImageBitmap(iManager.getImageF("main_bg"));
			bgImageContainer.setScaleType(SCALE_CENTER_CROP);
			/* Background Layout Container setup */

			mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(mContext.getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// genericLoad makes onPrePostExecute discard the current adapter, so a refresh
					// replaces the rows rather than appending them.
					genericLoad = true;
					// Do ASyncTask to refresh the list (go on server and read
					// DB)
					if (voucherTask != null) {
						voucherTask.cancel(true);
						voucherTask = null;
					}
					hideProgressDialog();
					haveNet = (haveNetConnection() ? true : false);
					removePushExtras();
					// ptrTriggered also makes offlineListView show the offline toast when the
					// refresh ends up reading local data.
					ptrTriggered = true;
					isDataLoading = true;
					executThread(false);
				}
			});

			mListView = mPullRefreshListView.getRefreshableView();
			mListView.setHeaderDividersEnabled(false);
			mListView.setScrollingCacheEnabled(false);
			/* RegisterForContextMenu */
			registerForContextMenu(mListView);
			// Default divider height is 1 pixel; a non-numeric setting throws
			// NumberFormatException, which jumps to the outer catch and skips the rest of this
			// setup, the first load included.
			int tableRowSpace = 1;
			if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
				tableRowSpace = (Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_space")));
			}

			if (IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
				if (IPConstants.getKeySafely("app_std_table_row_separator_color").equalsIgnoreCase("clear")) {
					// A color value of 0 is fully transparent, so "clear" hides the divider while
					// keeping its height as row spacing.
					ColorDrawable transparentColDrawable = new ColorDrawable(0);
					mListView.setDivider(transparentColDrawable);
				} else {
					ColorDrawable colorDrawable = new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_std_table_row_separator_color")));
					mListView.setDivider(colorDrawable);
				}
			} else {
				ColorDrawable transparentColDrawable = new ColorDrawable(0);
				mListView.setDivider(transparentColDrawable);
			}

			mListView.setDividerHeight(tableRowSpace);
			if (tableRowSpace > 1) mListView.scrollBy(0, tableRowSpace);

			RelativeLayout.LayoutParams pullRefListParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			pullRefListParams.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);

			// With full width the list has no margins or padding; otherwise it gets a 10-pixel
			// margin and a boxed background drawn below.
			if (IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")) {
				pullRefListParams.setMargins(0, 0, 0, 0);
				mListView.setPadding(0, 0, 0, 0);
			} else {
				pullRefListParams.setMargins(10, 10, 10, 10);
				mListView.setPadding(1, 1, 1, 5);
			}

			mPullRefreshListView.setLayoutParams(pullRefListParams);

			/* Listview Borders Drawable Setup */
			if (!IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")) {
				int stroke_color, world_backcolor;
				// "clear" maps both border and background colors to 0, which is transparent.
				if (!IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear"))
					stroke_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
				else
					stroke_color = 0;

				if (!IPConstants.getKeySafely("app_std_bg_table_color").equalsIgnoreCase("clear"))
					world_backcolor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color"));
				else
					world_backcolor = 0;

				float radius = 0f;
				// A missing or unparsable radius leaves the corners square at 0.
				try {
					String rad = IPConstants.getKeySafely("app_std_border_radius");
					radius = Float.parseFloat(rad);
				} catch (Exception e) {
				}
				GradientDrawable gD = CustomGradientDrawable.getShapedDrawable(radius, world_backcolor, stroke_color, 2, "round_top");
				mListView.setBackgroundDrawable(gD);
			} else {
				mListView.setBackgroundColor(0);
			}
			/* Listview Background Drawable Setup */
			offlineBody = (ErrorView) view.findViewById(R.id.eView);
			offlineBody.setVisibility(View.GONE);

			Button retry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);
			// Retry runs a full reload only when the network is back; otherwise it just records
			// that the network is still missing.
			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (haveNetConnection()) {
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;
							if (offlineBody != null) {
								offlineBody.setVisibility(View.GONE);
							}
							if (loadingDialog != null) showProgressDialog();
							if (voucherTask != null) voucherTask.cancel(true);
							// genericLoad is true here, so the reload replaces the list contents.
							executThread(genericLoad);
						} else
							haveNet = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			Animation rotation = CustomProgressBar.getAnimation();
			// The footer holds a rotating progress image and an optional "last updated" date shown
			// while the next page loads.
			tableFooter = (LinearLayout) inflater.inflate(R.layout.cc_table_footer, null);
			tableFooter = CustomProgressBar.setPBarLayoutBG(tableFooter, mContext);
			ImageView pBarImage = (ImageView) tableFooter.findViewById(R.id.pBar_image);
			Float scaleFactor = CustomProgressBar.getPBarScalingFactor("footer");
			Drawable d = BitmapLoader.getScaledImageDrawable(R.drawable.default_ptr_rotate, scaleFactor.floatValue(), mContext);
			pBarImage.setBackgroundDrawable(d);
			mPBarTextView = (TextView) tableFooter.findViewById(R.id.pBar_text);
			if (mPBarTextView != null) {
				mPBarTextView = CustomProgressBar.setCustomPBarFooterText(mPBarTextView, mContext);
			}

			tvFooterDate = (TextView) tableFooter.findViewById(R.id.tvUpdateDate);
			// With the key absent the date is hidden; with the key present but not "yes" the date
			// view keeps its layout default.
			if (IPConstants.app_settings.containsKey("app_std_progressbar_date_visibility")) {
				if (IPConstants.getKeySafely("app_std_progressbar_date_visibility").equals("yes")) {
					tvFooterDate = CustomProgressBar.setCustomPBarDateText(tvFooterDate, mContext);
				}
			} else {
				tvFooterDate.setVisibility(View.GONE);
			}

			tableFooter.setGravity(Gravity.CENTER);
			// The footer is added as non-selectable so taps on it do not reach the item click
			// listener.
			mListView.addFooterView(tableFooter, null, false);
			if (rotation != null) pBarImage.startAnimation(rotation);
			mListView.setSelector(R.drawable.list_selector);

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int first, int visible, int count) {
					// When every row fits on screen there is nothing to page towards, so the
					// spinner footer is hidden.
					if (visible == count) tableFooter.setVisibility(View.INVISIBLE);
					// Paging starts when the last visible row reaches the end; for example
					// first=5, visible=6, count=11 gives 12 > 11, so the next page is requested.
					boolean loadMore = first + 1 + visible > count;
					// Requiring a non-idle scroll state keeps layout passes at rest from firing
					// requests, and isDataLoading stops a second request while one is running.
					if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
						genericLoad = false;
						try {
							// This is the fragment's loadMore flag set by parseJSON, not the local
							// variable of the same name.
							if (VoucherListFragment.this.loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									Calendar calendar = Calendar.getInstance(getActivity().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(calendar.getTime()));
									// "EOF" is the marker parseJSON stores when there are no more
									// pages, so paging stops once it is reached.
									if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
										isDataLoading = true;
										if (loadMoreTask != null) loadMoreTask.cancel(true);
										// genericLoad was set false above, so this page's rows are
										// appended to the existing adapter.
										loadMoreTask = new VoucherRestAsyncTask(false);
										loadMoreTask.run(nextDataUrl);
									}
									tableFooter.setVisibility(View.VISIBLE);
								} catch (RejectedExecutionException e) {
									tableFooter.setVisibility(View.INVISIBLE);
								} catch (Exception e) {
									// Any failure here, such as the fragment no longer having an
									// activity, just hides the spinner footer.
									tableFooter.setVisibility(View.INVISIBLE);
								}
							} else {
								haveNet = false;
								tableFooter.setVisibility(View.INVISIBLE);
							}
						} catch (IllegalStateException ise) {
							ise.printStackTrace();
							tableFooter.setVisibility(View.INVISIBLE);
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Stored so onScroll can tell user scrolling apart from idle layout calls.
					mCurrentScrollState = scrollState;

				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
					// The position used for the lookup is the clicked item's id converted to int,
					// not the raw list position.
					position = NumberUtils.safeLongToInt(arg3);
					try {
						ConcurrentHashMap<String, String> rowMap = getRowMap(position);

						// A row opens a detail screen only when it carries both "status" and
						// "vcode"; other rows ignore the tap.
						if (rowMap != null && rowMap.size() > 0 && rowMap.containsKey("status") && rowMap.containsKey("vcode")) {
							String status = rowMap.get("status");
							Intent i;
							// Status "3" opens the gift detail screen, any other status the
							// voucher detail screen.
							if (status.compareToIgnoreCase("3") == 0) // Gift
							{
								i = new Intent(mContext, GiftDetailActivity.class);
							} else {
								i = new Intent(mContext, VoucherDetailActivity.class);
							}
							i.putExtra("status", status);
							i.putExtra("vcode", rowMap.get("vcode"));
							i.putExtra("adMap", adMap);

							Utils.copyBundleValue("isChild", true, i);
							startActivity(i);
							if (adBools[2]) {
								if (mManager != null) mManager.requestAdAndShow(2000L);
							}
						}

					} catch (ItemNotFoundException infE) {
						infE.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// The list stays hidden until onPrePostExecute or offlineListView has rows to show.
			mListView.setVisibility(View.GONE);
			if (haveNetConnection()) {
				haveNet = true;
				genericLoad = true;
				// genericLoad was just set true, so only a load already in progress stops this
				// initial request.
				if (genericLoad && !isDataLoading) {
					if (voucherTask != null) {
						voucherTask.cancel(true);
						voucherTask = null;
					}
					isDataLoading = true;
					executThread(false);
				}
			} else {
				haveNet = false;
				offlineListView();
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Assigned outside the try, so the ad container is found even when setting parsing failed.
		adLayout = (RelativeLayout) view.findViewById(R.id.adsdkContent);
		return view;
	}

	/***
	 * @return the token to be used for any RESTFul APIs
	 */
	private String getSessionToken() {
		// Returns "" when there is no session or no token; callers treat a non-empty result as
		// being signed in.
		String xsessiontoken = "";
		HashMap<String, String> sess = SessionProvider.sessionManager(this.mContext);
		if (sess != null && sess.size() > 0) {
			if (sess.get(UserData.KEY_TOKEN) != null) {
				xsessiontoken = sess.get(UserData.KEY_TOKEN);
			}
		}
		return xsessiontoken;
	}

	/**
	 * Starts loading the vouchers when a session token exists, otherwise
	 * shows the "not logged in" error.
	 */
	private void executThread(boolean indeterminateBar) {
		// The token is checked again here because callers such as the retry button do not check it
		// themselves.
		if (getSessionToken().length() > 0) {
			voucherTask = new VoucherRestAsyncTask(indeterminateBar);
			voucherTask.run(voucherTask.setupRequest());
		} else {
			handleErrorInFragment("notloggedin");
		}
	}

	/**
	 * The base class runs doInBackground with the URL given to run() and offers onPrePostExecute
	 * as the hook that receives parsed rows.
	 */
	private class VoucherRestAsyncTask extends AsyncTask {

		public VoucherRestAsyncTask(boolean indeterminateBar) {
			super(getActivity(), false);
		}

		@Override
		protected Void doInBackground(final String... params) {
			// The session token is masked before logging
			Log("URL CALLED: " + params[0].replaceAll("([?&]token=)[^&]*", "$1***"));

			boolean exceptionFired = false;
			// With no network the request is skipped and the offline branch below reads the
			// database instead.
			if (VoucherListFragment.this.haveNet) {
				try {
					String data = queryRESTurl(getActivity(), params[0], offlineBody, loadingDialog);
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(data);
					// Adapter changes are posted to the UI thread; a null dataset from a failed
					// parse posts nothing here.
					if (mActivity != null && mDataSet != null) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onPrePostExecute(mDataSet);
							}
						});
					}

					// The fetched rows are written to the local table that offlineListView later
					// reads.
					mDatabaseHelper.createOrUpdate(mDataSet, null, "app_user_vouchers", "NO");
				} catch (Exception e) {
					e.printStackTrace();
					exceptionFired = true;
				}
			}

			// Both no network and a failed request fall back to the stored vouchers.
			if (!haveNet || exceptionFired) {
				try {
					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								offlineListView();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					handleErrorInFragment("nodata");
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog opens before the request and closes in onPostExecute.
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(final Void unused) {
			super.onPostExecute(unused);
			hideProgressDialog();
		}

		/**
		 * @param myDataSet
		 *            The dataset;
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> myDataSet) {
			try {
				if (myDataSet != null) {
					// A refresh or full load drops the old adapter; a page load has both flags
					// false, since parseJSON clears ptrTriggered once more pages exist, so it
					// falls through to appending.
					if (ptrTriggered || genericLoad) {
						if (vouchersArrayAdapter != null) {
							vouchersArrayAdapter.clear();
							vouchersArrayAdapter = null;
						}
					}
					if (vouchersArrayAdapter == null) {
						vouchersArrayAdapter = new VouchersArrayAdapter(getActivity(), row, myDataSet, false, haveNet, gps);
						mListView.setAdapter(vouchersArrayAdapter);
					} else {
						// Rows of a further page, the last one included, are added to the existing
						// adapter.
						for (ConcurrentHashMap<String, String> voucherMap : myDataSet) {
							vouchersArrayAdapter.add(voucherMap);
						}
					}
					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}
					// Once the last page has arrived the spinner footer is hidden, and a full load
					// also returns to the top row.
					if (!VoucherListFragment.this.loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad) mListView.setSelection(0);
					}
				} else {
					offlineListView(); // populate with offline query
				}
				hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();
				// The footer is taken out of the list entirely once it is hidden and no further
				// page will come.
				if (tableFooter.getVisibility() == View.GONE && !VoucherListFragment.this.loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}
				}
				// An empty result shows the "nodata" error even though an empty adapter has been
				// set.
				if (myDataSet == null || myDataSet.size() == 0) {
					handleErrorInFragment("nodata");
				} else {
					mListView.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
				handleErrorInFragment("nodata");
			}
			// Cleared after success and after failure alike, so scrolling can start another page
			// request.
			isDataLoading = false;
		}

		/**
		 * Setup must be implemented. Here we must define the data url and
		 * return it as a server method address.
		 * @return A new String.
		 */
		@Override
		public String setupRequest() {
			// For example, status "1" yields the base URL plus "&token=<session token>&status=1";
			// the debug log shows the same URL with the token masked.
			String userToken = getSessionToken();
			String baseUrl = getBaseUrl("getuservouchers");
			String url = baseUrl + "&token=" + userToken + "&status=" + buy_status;
			Logger.onChannel(Channel.DEBUG, "# url : " + baseUrl + "&token=***&status=" + buy_status);
			return url;
		}
	}

	/**
	 * Shows the error of the given type on the UI thread.
	 * @param errorType
	 */
	void handleErrorInFragment(final String errorType) {
		// Nothing is shown when the fragment has no activity attached.
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleExceptions(mListView, offlineBody, loadingDialog, errorType);
				}
			});
		}
	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;

		// The adapter is discarded only when online, so an offline reset keeps the rows already on
		// screen.
		if (vouchersArrayAdapter != null && haveNetConnection()) {
			haveNet = true;
			vouchersArrayAdapter.clear();
			vouchersArrayAdapter = null;
		} else {
			haveNet = false;
		}
		removePushExtras();
		// An empty nextDataUrl stops the scroll listener from requesting another page.
		this.nextDataUrl = "";
	}

	@Override
	public void offlineListView() {
		haveNet = false;
		try {
			Cursor cursor = mDatabaseHelper.getVouchers(buy_status);
			if (cursor.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(cursor);
				vouchersArrayAdapter = new VouchersArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
				mListView.setAdapter(vouchersArrayAdapter);
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
					}
				}
				mListView.setVisibility(View.VISIBLE);
				// The offline toast only appears when the user pulled to refresh, not on the first
				// load.
				if (ptrTriggered)
				// Toast It

				{
					showOfflineToast();
				}
			} else {
				mListView.setVisibility(View.GONE);
				handleErrorInFragment("nodata");
			}
			Utils.manageCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
			handleErrorInFragment("nonet");
		}
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();

	}

	@Override
	public int getRowLayout() {
		return R.layout.vouchers_list_row;
	}

	@Override
	public void onDestroy() {
		// Cancelling both tasks keeps late results from touching views after the fragment is gone.
		if (voucherTask != null) voucherTask.cancel(true);
		if (loadMoreTask != null) loadMoreTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String jsonIn) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject json = new JSONObject(jsonIn);
			Iterator<String> iter = json.keys();
			// Reset first, so a response without a "next" key ends paging.
			nextDataUrl = "";
			while (iter.hasNext()) {
				String inMapKey = iter.next();
				if (inMapKey.equals("data")) {
					if (json.get("data") instanceof JSONArray) {
						JSONArray innerInnerMap = json.getJSONArray("data");
						for (int p = 0; p < innerInnerMap.length(); p++) {
							JSONObject innerMap = innerInnerMap.getJSONObject(p);
							Iterator<String> iter2 = innerMap.keys();
							ConcurrentHashMap<String, String> myMap = new ConcurrentHashMap<String, String>();
							while (iter2.hasNext()) {
								String mapKey = iter2.next();
								if (mapKey.equalsIgnoreCase("price")) {
									// get objects from object
									if (innerMap.get("price") instanceof JSONObject) {
										JSONObject innerMap1 = innerMap.getJSONObject("price");
										Iterator<String> iter3 = innerMap1.keys();

										while (iter3.hasNext()) {
											String mapKey1 = iter3.next();
											if (mapKey1.equalsIgnoreCase("data")) {
												JSONObject innerMap2 = innerMap1.getJSONObject("data");
												Iterator<String> iter4 = innerMap2.keys();

												while (iter4.hasNext()) {
													String mapKey2 = iter4.next();
													myMap.put(mapKey2, innerMap2.optString(mapKey2));
												}

											}

										}

									}
								} else if (mapKey.equalsIgnoreCase("product")) {
									if (innerMap.get("product") instanceof JSONObject) {
										JSONObject innerMap1 = innerMap.getJSONObject("product");
										Iterator<String> iter3 = innerMap1.keys();

										while (iter3.hasNext()) {
											String mapKey1 = iter3.next();

											if (mapKey1.equalsIgnoreCase("uniqueid")) {
												myMap.put("product_uniqueid", innerMap1.optString(mapKey1));
											} else {
												myMap.put(mapKey1, innerMap1.optString(mapKey1));
											}
										}
									}

								} else {
									myMap.put(mapKey, innerMap.optString(mapKey));
								}

							}
							dataSet.add(myMap);

						}
					} else {
						Log("JSON ERROR");
					}

				}
				// Ad settings are merged into adMap, with empty values stored as "".
				if (inMapKey.equals("adv_settings")) {
					JSONObject innerMap = json.getJSONObject("adv_settings");
					Iterator<String> iter5 = innerMap.keys();
					while (iter5.hasNext()) {
						String mapKey2 = iter5.next();
						String mapValue = innerMap.optString(mapKey2);
						if (Utils.isEmpty(mapValue)) {
							adMap.put(mapKey2, "");
						} else {
							adMap.put(mapKey2, mapValue);
						}
					}
				}
				/**
				 * To catches the special "next" taq to paginate
				 */
				else if (inMapKey.equals("next")) {
					nextDataUrl = json.get("next").toString();
				}
				/**
				 * To catches the special "deleted" tag if provided
				 */
				else if (!loadMore && inMapKey.equals("deleted")) {
					JSONArray deletedArray = json.getJSONArray("deleted");
					for (int i = 0; i < deletedArray.length(); i++) {
						String s = deletedArray.optString(i);
						mDeleteSet.add(s);
					}

				}
			}

			// Paging continues only when this page has more than 9 rows and a next URL other than
			// "EOF"; 10 rows with a next URL enable it, while 9 rows set loadMore false and force
			// nextDataUrl to "EOF".
			sizeLimit = dataSet.size();
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}

			// Every parsed page is added to mOnlineDataSet, so it grows across page loads.
			mOnlineDataSet.addAll(dataSet);
			adBools = getAdBooleans(adMap);

			return dataSet;

		} catch (Exception e) {
			e.printStackTrace();
			// Malformed JSON shows "nodata" and returns null, which doInBackground skips when
			// updating the list.
			handleErrorInFragment("nodata");
		}

		return null;
	}

	@Override
	public void Log(String message) {
		Logger.onChannel(Channel.DEBUG, message);
	}

	@Override
	public void setVariablesForDataSets() {
		// noop
	}

	@Override
	public void startActivityByPush(Class mClass) {
		// noop
	}

	private void startLoginViewActivity(Activity activity, String token) {
		// The login screen class is looked up by name through the controller factory, and the new
		// task and clear top flags start it above a cleared back stack.
		Intent i = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// "Id" and "isInternalLink" are forwarded only when the current intent carries both.
		if (getActivity().getIntent().hasExtra("Id") && getActivity().getIntent().hasExtra("isInternalLink")) {
			i.putExtra("Id", getActivity().getIntent().getStringExtra("Id"));
			i.putExtra("isInternalLink", getActivity().getIntent().getBooleanExtra("isInternalLink", false));
		}
		i.putExtra("root_activity", "VouchersViewPagerActivity");
		i.putExtra("fromParent", "YES");
		i.putExtra("isChild", true);
		i.putExtra(UserData.KEY_TOKEN, token);
		startActivity(i);
	}

	public int getMyPosition() {
		return this.myPosition;
	}

	public void setMyPosition(int myPosition) {
		this.myPosition = myPosition;
	}

	@Override
	public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, String key) {
		return null;
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		// noOp
	}

	@Override
	public int getDeviceHeight() {
		return 0;
	}
}
