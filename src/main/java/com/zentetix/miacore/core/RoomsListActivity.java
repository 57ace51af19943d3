/*
 * Lists the rooms a property has free for the check-in and check-out dates and party size passed
 * in the launching intent, and hands a chosen room on to a card payment form. Each load cancels
 * any running task, then starts a RoomsListRestAsyncTask. The task posts the search to the room
 * service, turns the reply's "data" into a list of string maps and delivers it on the UI thread to
 * onPrePostExecute, which builds or extends the list adapter. Inherited flags (genericLoad,
 * ptrTriggered, loadMore, isDataLoading) decide whether a delivery replaces the rows or appends to
 * them. When the payment form returns code 200, this screen returns the same code and closes.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Receives reservation taps from RoomsListArrayAdapter rows; everything else follows the
 * list-activity lifecycle of its base class.
 */
public class RoomsListActivity extends ZenteTixListActivity implements RoomsListArrayAdapter.OnReservationClickListener {

	/**
	 * Search parameters copied from intent extras in onCreate and sent unchanged with every room
	 * request.
	 */
	private String city;
	private String newtwork;
	private String property_id;
	private String checkin_date;
	private String checkout_date;
	private String pax;
	/**
	 * Holds the last non-null data set delivered by a task; it is replaced, not merged, on each
	 * delivery.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<>();

	private RoomsListArrayAdapter mRoomsListArrayAdapter;
	/**
	 * Full reloads and scroll paging use separate task fields so that each can be cancelled on its
	 * own before a new one starts.
	 */
	private RoomsListRestAsyncTask roomsTask;
	private RoomsListRestAsyncTask loadMoreTask;
    private ChangeLocationView changeLocation;
	private LocationFilterItem locationFilter;
	/**
	 * Passed on to the payment form; the "" default is replaced in onCreate, and Bundle.getString
	 * yields null when the extra is absent.
	 */
	private String hotel_name = "";


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class builds
		// its layout.
		skipTraditionalHeader = true;
		super.onCreate(savedInstanceState);
        // Assumes the intent carries an extras bundle; getExtras() returning null would throw
        // here.
        city = getIntent().getExtras().getString("city");
        newtwork = getIntent().getExtras().getString("network");
        checkin_date = getIntent().getExtras().getString("checkin_date");
        checkout_date = getIntent().getExtras().getString("checkout_data");
        pax = getIntent().getExtras().getString("pax");
        property_id = getIntent().getExtras().getString("property_id");
        hotel_name = getIntent().getExtras().getString("hotel_name");
        // Runs only after the search fields are filled, because the first request it starts reads
        // them.
        onCreateContentView();
    }

	/**
	 * Replaces the contents of the table header with a single red title bar and adds it to the
	 * list as a header that cannot be selected.
	 */
	private void setHeaderTitle() {
		TextView tvHeader = new TextView(mContext);
		tvHeader.setId(43423);  // Id is set in order to identify this view
		tvHeader.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Left padding is 10dp and top and bottom are 5dp, converted to pixels and truncated by
		// the int cast; on a density-2.0 screen that gives 20, 10 and 10 px.
		tvHeader.setPadding(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						10,
						getApplication().getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						5, getApplication().getResources().getDisplayMetrics()),
				0,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						5, getApplication().getResources().getDisplayMetrics()));
		tvHeader.setTextColor(Color.WHITE);
		tvHeader.setBackgroundColor(ColorParser.parseColor("#ba0d20"));
		tvHeader.setText(R.string.book_room_available_rooms);
		tvHeader.setTextSize(22f);

		tableHeader = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.cc_table_header, null);
		// The inflated layout's own children are dropped so the title view is its only content.
		tableHeader.removeAllViews();
		tableHeader.addView(tvHeader);
		tableHeader.setVisibility(View.VISIBLE);
		mListView.addHeaderView(tableHeader, null, false);
	}


	/**
	 * Starts a full reload from scratch; the retry button and a location change both call it.
	 */
	protected void onViewRestart() {
		// With no connection only haveNet changes, so genericLoad and ptrTriggered keep their
		// earlier values.
		if (haveNetConnection()) {
			haveNet = true;
			genericLoad = true;
			ptrTriggered = false;
		} else {
			haveNet = false;
		}
		if (roomsTask != null) {
			roomsTask.cancel(true);
		}
		if (offlineBody != null) {
			offlineBody.setVisibility(View.GONE);
		}
		// The progress dialog is shown only if the base class has created one.
		if (loadingDialog != null) {
			showProgressDialog();
		}
		// The request is started whether or not a connection was found; the task reports failure
		// through an empty list.
		roomsTask = new RoomsListRestAsyncTask(category_id, genericLoad);
		roomsTask.run(roomsTask.setupRequest());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zentetix.miacore.core.ZenteTixListActivity#
	 * onCreateContentView()
	 */
	@Override
	public void onCreateContentView() {
		// The location picker is wired only when the base class has already provided a table
		// header.
		if (tableHeader != null) {
            changeLocation = (ChangeLocationView) tableHeader
					.findViewById(R.id.changePlace);

			// The picker becomes visible only when the multilocation setting equals "YES" in any
			// letter case; otherwise its visibility is left as it was.
			if (IPConstants.getKeySafely("app_std_is_multilocation_app")!=null && IPConstants.getKeySafely("app_std_is_multilocation_app").compareToIgnoreCase("YES")==0){
                changeLocation.setVisibility(View.VISIBLE);
			}
            changeLocation.setmAppPreference(mAppPreference);
            changeLocation.setmDatabaseHelper(mDatabaseHelper);
            changeLocation.setParentActivity(this);
            changeLocation
					.setOnChangeLocationListener(new ChangeLocationView.OnChangeLocationListener() {

						@Override
						public void onLocationChanged(Cursor location) {
                            // A new location discards the current rows and reloads.
                            onViewRestart();
						}

					});
		}

		if (getIntent() != null && getIntent().hasExtra("section_uniqueid")) {
		}

		try {

			row = getRowLayout();
			if (IPConstants.app_settings.containsKey("app_custom_news_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"),
						true, null);
			}

			if (wantGPS && mappa != null) {
				mappa.setVisibility(View.VISIBLE);
				mappa.setOnClickListener(mapListener);
			}
			if (spinner != null) {
				spinner.setVisibility(android.view.View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}
			tvRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    onViewRestart();
				}
			});
		// Header styling depends on the app settings: a custom header uses the "news" style key,
		// and any other header gets the default background.
		if (IPConstants.app_settings.containsKey("app_has_header")
				&& IPConstants.getKeySafely("app_has_header")
						.equalsIgnoreCase("yes")) {
			try {

					if (IPConstants.app_settings
							.containsKey("app_has_custom_header")
							&& IPConstants.getKeySafely("app_has_custom_header")
									.equalsIgnoreCase("yes")) {
						tableHeader = CustomTableHeader
								.setBackGroundOfTableHeader(getActivity(),
										tableHeader, "news");
					} else {
						tableHeader = CustomTableHeader
								.setBackGroundOfTableHeader(getActivity(),
										tableHeader, null);
					}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The uncategorised title comes from the news view title setting, while a
				// categorised screen uses the component name; both can be upper-cased with the
				// default locale. Failures are ignored so a missing setting leaves the title as it
				// was.
				if (isCategorised == false) {
					if (IPConstants.app_settings
							.containsKey("app_std_title_header_uppercase")
							&& IPConstants
									.getKeySafely("app_std_title_header_uppercase")
									.equalsIgnoreCase("yes")) {
						tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_news_view_title").toUpperCase(Locale.getDefault()));
					} else {
						tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_news_view_title"));
					}

				} else {
					if (IPConstants.app_settings
							.containsKey("app_std_title_header_uppercase")
							&& IPConstants
									.getKeySafely("app_std_title_header_uppercase")
									.equalsIgnoreCase("yes")) {
						tvHeaderTitle.setText(component.toUpperCase(Locale.getDefault()));
					} else {
						tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
					}

				}
			} catch (Exception e) {
			}
		}
		else {
			try {
				// Without a header setting the header is detached; an error from a header that was
				// never attached is ignored.
				mListView.removeHeaderView(tableHeader);
			} catch (Exception e) {
			}
		}

			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
							// Stamps the pull-to-refresh view with the current date and time in
							// abbreviated form before reloading.
							String label = DateUtils.formatDateTime(
									getApplicationContext(), System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
							// resetParams leaves genericLoad false, so it is ptrTriggered that
							// makes the next delivery replace the rows instead of appending.
							ptrTriggered = true;
							resetParams();
                            // Both tasks are cancelled so a late reply from an earlier load or
                            // page cannot add rows after the refresh.
                            if (roomsTask != null) {
                                roomsTask.cancel(true);
                            }
                            if (loadMoreTask != null) {
                                loadMoreTask.cancel(true);
                            }
                            roomsTask = new RoomsListRestAsyncTask(category_id,
                                    genericLoad);
                            roomsTask.run(roomsTask.setupRequest());
						}
					});

			// Row taps do nothing; bookings arrive through onReservationClick from the adapter's
			// own buttons.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView, int position,
						long id) {

				}
			});
			offlineBody.setBackgroundColor(Color.WHITE);
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// When every item already fits on screen there is nothing to page, so the
					// footer is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);

					}
					// True once the last visible row is the last item: first 5, visible 10, total
					// 15 gives 16 > 15 and loads, while total 20 gives 16 and does not.
					boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
					// Paging waits for the running load to finish and for the user to be
					// scrolling, so scroll callbacks raised by layout alone start nothing.
					if (loadMore && isDataLoading == false && mCurrentScrollState != SCROLL_STATE_IDLE) {
						// Marks the coming delivery as a page, so onPrePostExecute appends to the
						// existing adapter instead of replacing it.
						genericLoad = false;
						try {
							haveNet = haveNetConnection();

							// Refers to the inherited loadMore flag, not the local variable of the
							// same name; that flag gates all paging.
							if (RoomsListActivity.this.loadMore) {

								try {
									Calendar now = Calendar
											.getInstance(getApplication()
													.getResources()
													.getConfiguration().locale);
									tvFooterDate
											.setText(TimeDateUtils.formatWithLocale2(now
													.getTime()));

									// An empty next URL or the marker "EOF" means there are no
									// further pages.
									if (Utils.isNotEmpty(nextDataUrl)
											&& nextDataUrl.equalsIgnoreCase("EOF") == false) {

										// Set before the task starts so further scroll events
										// cannot launch a second page; onPrePostExecute clears it.
										isDataLoading = true;
										if (loadMoreTask != null) {
											loadMoreTask.cancel(true);
										}
										loadMoreTask = new RoomsListRestAsyncTask(
                                                category_id, genericLoad);
										loadMoreTask.run(nextDataUrl);
									}
									// The footer shows after the date stamp is written; any
									// failure above hides it again.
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

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Recorded for the idle-state check in onScroll.
					mCurrentScrollState = scrollState;
				}
			});

			// Initial load: the flags are set as for a fresh request, then any earlier task is
			// cancelled before a new one starts.
			genericLoad = true;
			ptrTriggered = false;
            if (roomsTask != null) {
                roomsTask.cancel(true);
            }
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }
			haveNet = haveNetConnection();
			// genericLoad was just set true, so only a load still marked as running sends the
			// screen to the cached offline list.
			if (genericLoad == true && isDataLoading == false) {

				// The list stays hidden until a delivery or the error handling makes it visible.
				mListView.setVisibility(View.GONE);
                roomsTask = new RoomsListRestAsyncTask(category_id, genericLoad);
                roomsTask.run(roomsTask.setupRequest());
			} else {

				offlineListView();
			}

		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		// Runs after the try block, so the title bar is added even when setup failed.
		setHeaderTitle();
	}

	@Override
	public void setVariablesForDataSets() {

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zentetix.miacore.core.ZenteTixListActivity#resetParams
	 * ()
	 */
	@Override
	public void resetParams() {
		// Clears paging state. The adapter is discarded only when a connection exists; offline,
		// the current rows are kept and haveNet becomes false.
		genericLoad = false;
		loadMore = false;
		if (mRoomsListArrayAdapter != null && haveNetConnection()
				) {
			haveNet = true;
			mRoomsListArrayAdapter.clear();
			mRoomsListArrayAdapter = null;

		} else {
			haveNet = false;
		}

		removePushExtras();
		// An empty next URL stops the scroll listener from paging until a new one is set.
		nextDataUrl = "";

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zentetix.miacore.core.ZenteTixListActivity#
	 * offlineListView()
	 */
	@Override
	public void offlineListView() {
		// Fills the list from the local database when no fresh data can be fetched.
		haveNet = false;
		Cursor offlineNews = null;

		try {
			// Filters by category only when the intent names one and category_id is non-empty;
			// otherwise getFilteredNews is called with "".
			if (getIntent() != null && getIntent().hasExtra("category")
					&& Utils.isNotEmpty(category_id)) {

				offlineNews = mDatabaseHelper.getNewsByCategory(category_id);
			} else {
				offlineNews = mDatabaseHelper.getFilteredNews("");

			}
			if (offlineNews.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
				// The cursor is converted twice: once to keep as the offline data set and once for
				// the adapter's own list.
				mOfflineDataSet = converter(offlineNews);
				mRoomsListArrayAdapter = new RoomsListArrayAdapter(
						getActivity(), this, row, converter(offlineNews),
						wantGPS, haveNet, gps);
				mListView.setAdapter(mRoomsListArrayAdapter);
				// The footer is removed only when it is hidden and no paging is in progress.
				if (tableFooter.getVisibility() == View.GONE && loadMore == false) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				mListView.setVisibility(View.VISIBLE);
				// The offline notice appears only when a pull-to-refresh fell back to cached data.
				if (ptrTriggered) {
					showOfflineToast();
				}
			} else {

				// no data
				if (haveNetConnection()) {
					handleExceptions(mListView, offlineBody, loadingDialog,
							"nodata");
				} else {

					handleExceptions(mListView, offlineBody, loadingDialog,
							"nonet");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		// Placed after the try block so the cursor is released on every path, including a failed
		// query that left it null.
		Utils.manageCursor(offlineNews);
		hideProgressDialog();
		// The dialog and the refresh spinner are closed on every path, including empty and failed
		// loads.
		mPullRefreshListView.onRefreshComplete();
	}

	// override this method if custom row is created
	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zentetix.miacore.core.ZenteTixListActivity#getRowLayout()
	 */
	@Override
	public int getRowLayout() {
		return R.layout.rooms_list_row;
	}

	/**
	 * Runs one room-availability request and hands the parsed rows back to the activity on the UI
	 * thread.
	 */
	private class RoomsListRestAsyncTask extends AsyncTask {
		private String categoryName = "";
		/**
		 * Starts empty, so a failed download or parse still delivers an empty list instead of
		 * null.
		 */
		private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<>();

		RoomsListRestAsyncTask(String category, boolean genericLoad) {
            super(RoomsListActivity.this.getActivity(), false);
			categoryName = category;
		}

		@Override
		public String setupRequest() {
            return "";
		}


		@Override
		protected Void doInBackground(String... input) {

                // Sends the property, dates and party size together with the device position, the
                // app's user id, the session token and the UI language.
                HTTPConnection roomsConnection = new HTTPConnection();
				List<NameValuePair> postDatas = new ArrayList<>();

                postDatas.add(new BasicNameValuePair("method", "getAvailableRoomByProperty"));

                postDatas.add(new BasicNameValuePair("lat", gps.getLatitudeString()));
                postDatas.add(new BasicNameValuePair("lng", gps
						.getLongitudeString()));
                postDatas.add(new BasicNameValuePair("userid",
						getResources().getString(R.string.user_id)));
                postDatas.add(new BasicNameValuePair("token",
                        SessionProvider.sessionManager(mContext).get(UserData.KEY_TOKEN)));
                postDatas.add(new BasicNameValuePair("lang", LocaleUtils.getInstance().getLocale(mContext).getLanguage()));
                postDatas.add(new BasicNameValuePair("property_id", property_id));
                postDatas.add(new BasicNameValuePair("checkin_date", checkin_date));
                postDatas.add(new BasicNameValuePair("checkout_date", checkout_date));
                postDatas.add(new BasicNameValuePair("pax", pax));

                InputStream rooms = roomsConnection.doPost(UrlsFactory.getRoomBaseUrl(), postDatas).getInputStream();
                // Left as "" if the stream cannot be read.
                String result = "";
                try {
                    result = Utils.inputStreamToString(rooms);
                } catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    Gson gson = new Gson();
                    // The reply's "data" may be a single object or an array of objects, and each
                    // shape is converted to the list of string maps. If the body is empty Gson
                    // returns null, the get throws, and the catch leaves mDataSet empty.
                    Map<String, Object> hashResult = gson.fromJson(result, HashMap.class);
                    if (hashResult.get("data") instanceof LinkedTreeMap){
                        HashMap<String,Object> availabilities = Utils.parseLinkedTreeMapToHashMap((LinkedTreeMap) hashResult.get("data"));
                        mDataSet = Utils.hashmapToCOWAL(availabilities);
                    }
                    if (hashResult.get("data") instanceof ArrayList){
                        ArrayList<LinkedTreeMap> availabilities = (ArrayList<LinkedTreeMap>) hashResult.get("data");
                        // The array is copied into a plain LinkedTreeMap[] because that is the
                        // form the converter takes.
                        LinkedTreeMap[] list = new LinkedTreeMap[availabilities.size()];
                        for (int i = 0; i < availabilities.size(); i++){
                            list[i] = availabilities.get(i);
                        }
                        mDataSet = Utils.hashmapToCOWAL(list);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

				// Delivery is moved to the UI thread because onPrePostExecute touches views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        onPrePostExecute(mDataSet);
					}
				});

			return null;
		}

        private void downloadLocations() {

            // locationFilter belongs to the activity, so once it is set no task downloads it
            // again.
            if (locationFilter != null) {

                return;
            }

            String url = UrlsFactory.getNewsLocationUrl(getResources().getString(R.string.user_id));
            HTTPConnection con = new HTTPConnection();
            InputStream download = con.doGet(url).getInputStream();
            // A null download stream ends the method without a filter.
            if (download == null) {
                return;
            }
            Gson parser = new Gson();
            InputStreamReader downloadReader = new InputStreamReader(download);
            LocationFilterItem filter = new LocationFilterItem(new LocationFilterItem.Filter[]{});
            try {
                parser.fromJson(downloadReader, LocationFilterItem.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JsonIOException e) {
                e.printStackTrace();
            }
             locationFilter = filter;
            try {
                downloadReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                download.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            changeLocation.setFilters(filter);


        }

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}


		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
			try {

				// A null result skips the row update but still runs the completion block below.
				if (result != null) {
                    RoomsListActivity.this.result = result;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A refresh or full load drops the old adapter. A page (both flags
							// false) appends instead: 10 existing rows plus 5 delivered gives 15.
							if ((ptrTriggered || genericLoad) && mRoomsListArrayAdapter != null) {
								mRoomsListArrayAdapter.clear();
								mRoomsListArrayAdapter = null;
							}
							if (mRoomsListArrayAdapter == null) {
								mRoomsListArrayAdapter = new RoomsListArrayAdapter(
										getActivity(),RoomsListActivity.this, row,
                                        result,
										wantGPS, haveNet, gps);
								mListView.setAdapter(mRoomsListArrayAdapter);
							} else {
								for (ConcurrentHashMap<String, String> map : result) {
									mRoomsListArrayAdapter.add(map);
								}
							}
							if (genericLoad) {
								offlineBody.setVisibility(View.GONE);

							}
							// The list scrolls back to the top only on a first load that is not
							// paging.
							mRoomsListArrayAdapter.notifyDataSetChanged();

							// Outside paging the footer is hidden.
							if (loadMore == false) {

								setFooterVisible(false);
								if (genericLoad)
									mListView.setSelection(0);

							}

						}
					});
				}
				// Ends the refresh spinner and the dialog whether or not rows arrived.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mPullRefreshListView.onRefreshComplete();
						hideProgressDialog();
						try {
							if (tableFooter.getVisibility() == View.GONE
									&& loadMore == false) {
								mListView.removeFooterView(tableFooter);
							}
						} catch (Exception e) {
						}
                        // A multilocation app always shows the list, even when empty, so the
                        // location picker in its header stays reachable; other apps show "nodata"
                        // for a null or empty result.
                        String isMultilocation = IPConstants.getKeySafely("app_std_is_multilocation_app");
                        if (isMultilocation != null && (isMultilocation.compareToIgnoreCase("yes") == 0)){
                            mListView.setVisibility(View.VISIBLE);
                        } else {
                            if (result != null && result.size() > 0) {
                                mListView.setVisibility(View.VISIBLE);
                            } else {
                                handleExceptions(mListView, offlineBody,
                                        loadingDialog, "nodata");
                            }
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// Cleared on both the failure and the normal path so paging is not blocked after a
				// failed delivery.
				isDataLoading = false;
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			}
			isDataLoading = false;

		}
	}

	/**
	 * Opens the category popup from the spinner set up in onCreateContentView.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showPopup(RoomsListActivity.this);
		}
	};

    @Override
    protected void onDestroy() {
        // Both tasks are cancelled before super.onDestroy so no delivery reaches a destroyed
        // activity.
        if (changeLocation != null){
            changeLocation.setVisibility(View.GONE);
        }
        if (roomsTask != null) {
            roomsTask.cancel(true);
        }
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }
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

	/**
	 * Builds a category popup from the database; when it is dismissed with a choice, the list is
	 * rebuilt from locally stored items in that category.
	 */
	private void showPopup(RoomsListActivity activity) {
		// Get the parent activity. If it hasn't been assigned, stop right here.
		RoomsListActivity parent = (activity);
		if (parent == null) {
			return;
		}

		try {
			Cursor cursor = mDatabaseHelper.getNewsCategory();
			window = new CategoryPopup(parent, cursor);
			window.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (window != null) {
						try {
							String category = window.getCategory();
							if (Utils.isNotEmpty(category)) {
								// Choosing the localized "all categories" label means no filter,
								// so "" is passed to the query.
								if (category.equalsIgnoreCase(getString(R.string.all_categories))) {
									category = "";
								}
								Cursor c = mDatabaseHelper.getFilteredNews(category);
								CopyOnWriteArrayList<ConcurrentHashMap<String, String>> nextData = converter(c);
								// A null conversion keeps the previous online data set, and that
								// set is still shown in the new adapter.
								if (nextData != null) {
									mOnlineDataSet = nextData;
								}
								mRoomsListArrayAdapter = new RoomsListArrayAdapter(
										getActivity(),RoomsListActivity.this, row, mOnlineDataSet,
										wantGPS, haveNet, gps);
								mListView.setAdapter(mRoomsListArrayAdapter);
								Utils.manageCursor(c);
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

	/**
	 * Opens the card payment form for the tapped room with all booking details. "prices" is a JSON
	 * object keyed by currency, and only its EUR entry is sent: {"EUR":"120.00"} gives "120.00".
	 */
	@Override
	public void onReservationClick(Map<String, String> room) {

        Intent intentRetrieveParam = new Intent(mContext, CreditCardFormActivity.class);

        String roomId = room.get("room_id");
        String prices = room.get("prices");
		Gson gson = new Gson();
		Map<String, String> hashResult = gson.fromJson(prices, HashMap.class);
		String price = hashResult.get("EUR");


        intentRetrieveParam.putExtra("room_id", roomId);
        intentRetrieveParam.putExtra("property_id",property_id);
        intentRetrieveParam.putExtra("checkin_date",this.checkin_date);
        intentRetrieveParam.putExtra("checkout_date",this.checkout_date);
        intentRetrieveParam.putExtra("price", price);
        intentRetrieveParam.putExtra("pax", this.pax);
        intentRetrieveParam.putExtra("hotel_name",this.hotel_name);
        intentRetrieveParam.putExtra("room_name", room.get("title"));
        // Request code 200 is matched in onActivityResult.
        startActivityForResult(intentRetrieveParam, 200);

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a completed payment (request 200 returning 200) closes this screen and passes 200
        // back to the search screen; any other result keeps the list open.
        if (requestCode == 200 && resultCode == 200){
            setResult(resultCode);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty because rows reach the adapter through onPrePostExecute instead.
     */
    @Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> results) {

	}



}
