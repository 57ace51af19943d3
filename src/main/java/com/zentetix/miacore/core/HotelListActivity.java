/*
 * Shows the hotels available for a stay, fetched from a room-booking service, and opens the rooms
 * of a tapped hotel in RoomsListActivity. onCreate reads city, network, dates and pax from the
 * intent extras, and onCreateContentView wires the header, the list, the retry, refresh and scroll
 * listeners, then starts a HotelListRestAsyncTask. The task posts those values with GPS position,
 * user id and session token, turns the JSON "data" into rows of string maps and hands them to
 * onPrePostExecute on the UI thread. That method stores the rows in result and rebuilds or reuses
 * the adapter, steered by the inherited genericLoad, ptrTriggered, loadMore and isDataLoading
 * flags. Every new load cancels both running tasks first, and offlineListView falls back to rows
 * cached in the local database.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HotelListActivity extends ZenteTixListActivity implements RoomsListArrayAdapter.OnReservationClickListener {

	private HotelListArrayAdapter adapter;
	private  ChangeLocationView changeLocation;

	/**
	 * Replaced as a whole by each finished request; the item click handler indexes into it, so row
	 * positions match the latest response.
	 */
	private	CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * The task for a full reload; loadMoreTask fetches nextDataUrl. Each new start cancels both,
	 * so a stale response is less likely to overwrite a newer one.
	 */
	private HotelListRestAsyncTask roomsTask;
	private HotelListRestAsyncTask loadMoreTask;
	/**
	 * Bound to the spinner in onCreateContentView; it opens the category popup built in showPopup.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener()	{
		
		@Override
		public void onClick(View v) {
			HotelListActivity.this.showPopup(HotelListActivity.this);
			
		}
	};
	private LocationFilterItem locationFilter;
	private String newtwork;
	private String city;
	private String checkin_date;
	private String pax;
	private String property_id;
	private String checkout_date;
	/**
	 * Overwritten in onCreate by the "network" extra, which is then sent as a request parameter
	 * and passed on to the rooms screen.
	 */
	private String network = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate, so the flag is already in place while the superclass runs its
		// own setup.
		skipTraditionalHeader = true;
		super.onCreate(savedInstanceState);
		
		// The activity needs extras; these five strings are read again by every request and copied
		// into the intent for the rooms screen.
		final Bundle extras = getIntent().getExtras();
		city 	=  extras.getString("city");
		network =  extras.getString("network");
		checkin_date =  extras.getString("checkin_date");
		checkout_date =  extras.getString("checkout_date");
		pax = extras.getString("pax"); 
		
		onCreateContentView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Full reload used by the retry button and by a location change: refreshes the network flags,
	 * cancels both tasks, hides the offline view and starts a fresh request.
	 */
	protected void onViewRestart() {
		if (haveNetConnection()) {
			haveNet = true;
			genericLoad = true;
			this.ptrTriggered = false;

		} else {
			haveNet = false;
		}
		if (roomsTask != null) roomsTask.cancel(true);
		if (loadMoreTask != null) loadMoreTask.cancel(true);
		if (offlineBody != null) offlineBody.setVisibility(View.GONE);

		if (loadingDialog != null) showProgressDialog();
		
		// The constructor uses neither argument; the request reads the activity fields directly
		// when it runs.
		roomsTask = new HotelListRestAsyncTask(category_id, genericLoad);
		// setupRequest returns an empty string and doInBackground builds its own parameters, so
		// the value passed here does not shape the request.
		roomsTask.run(roomsTask.setupRequest());		
	}

	@Override
	public void onCreateContentView() {
		// tableHeader is assigned in setHeaderTitle, which runs after this block; the location
		// picker is wired only if a header already exists.
		if(tableHeader != null){
			
			changeLocation = (ChangeLocationView) this.tableHeader.findViewById(R.id.changePlace);
			
			// The picker becomes visible only when the setting equals "YES", compared
			// case-insensitively; otherwise it keeps its layout visibility.
			if (IPConstants.getKeySafely("app_std_is_multilocation_app") != null && IPConstants.getKeySafely("app_std_is_multilocation_app").compareToIgnoreCase("YES") == 0) {
				changeLocation.setVisibility(View.VISIBLE);
			}
			
			changeLocation.setmAppPreference(mAppPreference);
			changeLocation.setmDatabaseHelper(mDatabaseHelper);
			changeLocation.setParentActivity(this);
			// Picking a new location drops the current list and reloads through onViewRestart.
			changeLocation.setOnChangeLocationListener(new ChangeLocationView.OnChangeLocationListener() {
				
				@Override
				public void onLocationChanged(Cursor cursor) {
					onViewRestart();
					
				}
			});
			
		}
		
		setHeaderTitle();
		
		// Both the pull-to-refresh wrapper and its inner ListView are stretched to the full
		// height.
		ViewGroup.LayoutParams params = mPullRefreshListView.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mPullRefreshListView.setLayoutParams(params);
		
		ListView list = mPullRefreshListView.getRefreshableView();
		
		params = list.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		list.setLayoutParams(params);
		list.setBackgroundColor(Color.WHITE);

		if (getIntent() != null) {
			if (getIntent().hasExtra("section_uniqueid")) {

			}
		}
		try {
			
			row = getRowLayout();

			if (IPConstants.app_settings.containsKey("app_custom_news_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);
			}

			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);

			}

			if (spinner != null) {
				spinner.setVisibility(View.VISIBLE);

				spinner.setOnClickListener(changeCategoryListener);

			}


			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onViewRestart();
				}
			});

			offlineBody.setBackgroundColor(Color.WHITE);
			// Pull-to-refresh stamps the current date and time on the header, sets ptrTriggered so
			// the next result replaces the adapter, and resetParams clears nextDataUrl and
			// loadMore before a fresh request starts.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					ptrTriggered = true;
					resetParams();
					if (roomsTask != null) roomsTask.cancel(true);
					if (loadMoreTask != null) loadMoreTask.cancel(true);
					roomsTask = new HotelListRestAsyncTask(category_id, genericLoad);
					roomsTask.run(roomsTask.setupRequest());
				}

			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
					// skip the header rows
					final int position1 = position - mListView.getHeaderViewsCount();

					try {

						// A position outside result makes get() throw, and the empty catch ignores
						// the tap. For example, the first row after the headers gives index 0, the first hotel.
						final ConcurrentHashMap<String, String> data = result.get(position1);

						// A local that shadows the field of the same name; the field itself is not
						// set here.
						String property_id = data.get("property_id");

						final Intent intent = new Intent(HotelListActivity.this, RoomsListActivity.class);
						intent.putExtra("city", city);
						intent.putExtra("network", network);
						intent.putExtra("checkin_date", checkin_date);
						intent.putExtra("checkout_data", checkout_date);
						intent.putExtra("pax", pax);
						intent.putExtra("property_id", property_id);
						intent.putExtra("hotel_name", data.get("title"));
						intent.putExtra("isChild", true);
						// Request code 200 is matched in onActivityResult, where a child result of
						// 200 also closes this screen.
						startActivityForResult(intent, 200);


					} catch (Exception e) {
					}
				}
			});

			// Add an end-of-list listener
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					// When every row fits on screen there is nothing more to scroll to, so the
					// footer is hidden.
					if (visibleItemCount == totalItemCount) tableFooter.setVisibility(View.GONE);

					// Fires when the last row is about to appear. For example, first 10, visible
					// 5, total 15 gives 11 + 5 = 16 > 15 and triggers; with total 17, 16 > 17
					// fails.
					if (((firstVisibleItem+1) + visibleItemCount) > totalItemCount) {

						// Only while the user is scrolling and no page load is running;
						// isDataLoading is set below and cleared at the end of onPrePostExecute.
						if (!isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
							genericLoad = false;
							try {
								haveNet = haveNetConnection();

								// resetParams clears loadMore, so after a pull-to-refresh this
								// branch is skipped until the flag is set again.
								if (loadMore) {
									try {
										Calendar now = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(now.getTime()));
										// "EOF" or an empty value means there is no next page, so
										// no task starts, but the footer is still shown.
										if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
											isDataLoading = true;
											if (loadMoreTask != null) loadMoreTask.cancel(true);

											loadMoreTask = new HotelListRestAsyncTask(category_id, genericLoad);
											loadMoreTask.run(nextDataUrl);
										}
										setFooterVisible(true);
									} catch (RejectedExecutionException e) {

										setFooterVisible(false);
									} catch (Exception e) {

										setFooterVisible(false);
									}
								}
							} catch (IllegalStateException e) {
								e.printStackTrace();

								tableFooter.setVisibility(View.GONE);
							}
						}
					}
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					mCurrentScrollState = scrollState;
				}
			});
			// genericLoad is true at this point, so the offline branch runs only when
			// isDataLoading is already set.
			genericLoad = true;
			ptrTriggered = false;
			if (roomsTask != null) roomsTask.cancel(true);
			if (loadMoreTask != null) loadMoreTask.cancel(true);
			haveNet = haveNetConnection();
			if (genericLoad && !isDataLoading) {
				mListView.setVisibility(View.GONE);
				roomsTask = new HotelListRestAsyncTask(category_id, genericLoad);
				roomsTask.run(roomsTask.setupRequest());
			} else {
				offlineListView();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
	}

	/**
	 * Replaces the table header with a single red title bar. Paddings are given in dp and
	 * converted to pixels: 10 left and 5 top and bottom, so on a density-2 screen that is 20 and
	 * 10 pixels.
	 */
	private void setHeaderTitle() {
		TextView textTitle = new TextView(this.mContext);
		textTitle.setId(43423) ;
		textTitle.setLayoutParams(	new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textTitle.setPadding(	(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getApplication().getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getApplication().getResources().getDisplayMetrics()),
				0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getApplication().getResources().getDisplayMetrics()));
		textTitle.setTextColor(Color.WHITE);
		textTitle.setBackgroundColor(ColorParser.parseColor("#ba0d20"));
		textTitle.setText(R.string.book_room_available_hotels);

		textTitle.setTextSize(22);
		// A new header is inflated and emptied on each call, so only the title view remains in it.
		tableHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null, false);
		tableHeader.removeAllViews();
		tableHeader.addView(textTitle);

		tableHeader.setVisibility(View.VISIBLE);

		// Added as a non-selectable header, which the item click handler skips.
		mListView.addHeaderView(tableHeader, null, false);
		// Grey 1dp divider; applyDimension converts it to pixels, then the cast truncates the
		// result.
		mListView.setDivider(new ColorDrawable(ColorParser.parseColor("#9a9a9a")));
		mListView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getApplication().getResources()
				.getDisplayMetrics()));	
		
		
	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;

		if ( adapter != null && haveNetConnection() ) {
			haveNet = true;
			adapter = null;
		} else {
			haveNet = false;
		}
		removePushExtras();

		nextDataUrl = "";

	}

	/**
	 * Left empty; rows reach the list through onPrePostExecute instead.
	 */
	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> fromDataSet) {

	}

	@Override
	public void onReservationClick(Map<String, String> hotel) {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public void offlineListView() {
		haveNet = false;
		Cursor cursor = null;
		try {
			if (getIntent() != null && getIntent().hasExtra("category") && Utils.isNotEmpty(category_id)) {
				cursor = mDatabaseHelper.getNewsByCategory(category_id);
			} else {
				cursor = mDatabaseHelper.getFilteredNews("");
			}
			// With no cached rows, the error view shows "nodata" if the device is online and
			// "nonet" if it is not; a null cursor throws here and lands in the catch as "nodata".
			if (cursor.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(cursor);
				this.adapter = new HotelListArrayAdapter(this, R.layout.hotel_list_row, new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>());
				mListView.setAdapter(adapter);
				if (this.tableFooter.getVisibility() == View.GONE && !this.loadMore) {
					try {
						this.mListView.removeFooterView(this.tableFooter);
					} catch (Exception e) {

						e.printStackTrace();

					}
				}
				mListView.setVisibility(View.VISIBLE);
				if (this.ptrTriggered) showOfflineToast();
			} else if (haveNetConnection()) {
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

			} else {
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		// After the try/catch, so the cursor is handled, the dialog hidden and the refresh ended
		// on every path.
		Utils.manageCursor(cursor);
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public int getRowLayout() {
		return R.layout.hotel_list_row;
	}

	@Override
	protected void onDestroy() {
		if(changeLocation != null ){
			changeLocation.setVisibility(View.GONE);
		}

		if (roomsTask != null) roomsTask.cancel(true);
		if (loadMoreTask != null) loadMoreTask.cancel(true);

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private class HotelListRestAsyncTask extends AsyncTask {
		/**
		 * Starts empty and stays so if the response cannot be parsed, so the UI then receives an
		 * empty list.
		 */
		private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		HotelListRestAsyncTask(String category_id, boolean loadMoreQuery) {
			super(HotelListActivity.this.getActivity(), false);

		}

		@Override
		protected Void doInBackground(String... urls)  {

			HTTPConnection connection = new HTTPConnection();

			final List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

			urlParameters.add(new BasicNameValuePair("method", "getAvailableProperties"));
			urlParameters.add(new BasicNameValuePair("lat", gps.getLatitudeString()));
			urlParameters.add(new BasicNameValuePair("lng", gps.getLongitudeString()));

			urlParameters.add(new BasicNameValuePair("userid", getResources().getString(R.string.user_id)));
			// The session token is read from the stored session each time a request runs.
			urlParameters.add(new BasicNameValuePair("token", SessionProvider.sessionManager(HotelListActivity.this).get(UserData.KEY_TOKEN)));

			urlParameters.add(new BasicNameValuePair("city", city));
			urlParameters.add(new BasicNameValuePair("network", network));
			urlParameters.add(new BasicNameValuePair("checkin_date", checkin_date));
			urlParameters.add(new BasicNameValuePair("checkout_date", checkout_date));
			urlParameters.add(new BasicNameValuePair("pax", pax));
			
			// POSTs the parameters as a form to the room service's base URL and reads the whole
			// body as a string.
			InputStream in = connection.doPost(UrlsFactory.getRoomBaseUrl(), urlParameters).getInputStream();

			String responseString = "";
			try {
				responseString = Utils.inputStreamToString(in);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				// "data" may be one object or an array of objects. An object gives a single row;
				// for {"data":[{...},{...}]} each element is cast to a map, giving two rows. A
				// non-object element throws, is caught, and leaves mDataSet as it was.
				HashMap<String, Object> json = new Gson().fromJson(responseString, HashMap.class);

				if (json.get("data") instanceof LinkedTreeMap<?, ?>)  {
					mDataSet = Utils.hashmapToCOWAL(Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap<String, Object>)json.get("data")));
				}

				if (json.get("data") instanceof ArrayList<?>)  {

					ArrayList<?> unsafe = (ArrayList<?>)json.get("data");
					LinkedTreeMap<String, Object>[] safe = new LinkedTreeMap[unsafe.size()];
					for ( int i = 0 ; i  < unsafe.size() ; i++ ) {
						safe[i] = ((LinkedTreeMap<String, Object>) unsafe.get(i));
					}
					mDataSet = Utils.hashmapToCOWAL(safe);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The background thread hands the rows to the UI thread here rather than in
			// onPostExecute.
			HotelListActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onPrePostExecute(mDataSet);
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);  
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

			try {
				if (result != null) {  
					HotelListActivity.this.result = result;
					HotelListActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							// A refresh or first load always gets a new adapter over the new rows;
							// a load-more result reuses the existing adapter.
							if ((ptrTriggered || genericLoad) && adapter != null) {
								adapter = null;
							}
							if (adapter == null) {
								adapter = new HotelListArrayAdapter(HotelListActivity.this, R.layout.hotel_list_row, result);
							}
							if (genericLoad) {
								offlineBody.setVisibility(View.GONE);
							}
							mListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							// Without further pages the footer is hidden, and a first load jumps
							// back to the top.
							if (!loadMore) {
								setFooterVisible(false);
								if (genericLoad) {
									mListView.setSelection(0);
								}
							}
						}

					});
				}
				HotelListActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						mPullRefreshListView.onRefreshComplete();
						hideProgressDialog();


						try {
							if (tableFooter.getVisibility() == View.GONE && !loadMore) {
								mListView.removeFooterView(tableFooter);
							}
						} catch (Exception e) {
						}

						// In a multi-location app the list stays visible even when empty;
						// otherwise an empty result shows the no-data view.
						String multi = IPConstants.getKeySafely("app_std_is_multilocation_app");

						if(multi !=null && multi.compareToIgnoreCase("yes") == 0){

							mListView.setVisibility(View.VISIBLE);

						}else{
							if (result != null && result.size() > 0) {
								mListView.setVisibility(View.VISIBLE);
							}else{
								handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
							}

						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				isDataLoading = false;
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			}
			// Cleared on every path so the scroll listener can request the next page.
			isDataLoading = false;
		}

		@Override
		public String setupRequest() {

			return "";
		}
	}

	/**
	 * Opens the category popup built from the cached categories. On dismiss, the chosen category
	 * is applied, with the "all categories" label mapped to an empty filter, cached rows are
	 * stored in mOnlineDataSet and the list is given an empty adapter.
	 */
	private void showPopup(final HotelListActivity hotelListActivity) {

		if (hotelListActivity != null) {
			try {

				final Cursor cursor = mDatabaseHelper.getNewsCategory();
				window = new CategoryPopup(hotelListActivity, cursor);
				window
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						if (window != null) {
							try {
								String category = window.getCategory();
								if (Utils.isNotEmpty(category)) {
									if (category.equalsIgnoreCase(getString(R.string.all_categories))) {
										category = "";
									}
									final Cursor ncursor = mDatabaseHelper.getFilteredNews(category);
									CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = converter(ncursor);
									if (mDataSet != null) {
										mOnlineDataSet = mDataSet;
									}
									adapter = new HotelListArrayAdapter(HotelListActivity.this, R.layout.hotel_list_row, new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>());
									mListView.setAdapter(adapter);
									Utils.manageCursor(ncursor);
								}
							} catch (Exception e) {

								e.printStackTrace();
							}
						}
					}

				});
				Utils.manageCursor(cursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Both codes must be 200: the rooms screen started with request code 200 returning 200
		// closes this screen too.
		if(requestCode == 200 && resultCode == 200){
			
				finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
