/*
 * Shows a list of news items loaded from a REST endpoint, stores them in the local database, and
 * falls back to the cached rows when there is no connection. onCreate reads the location id and
 * calls onCreateContentView, which wires the views and starts a NewsRestAsyncTask. The task builds
 * its URL with setupRequest, downloads the location filters once, then fetches and parses the
 * page. It passes the rows to onPrePostExecute on the UI thread, which either builds a new adapter
 * or appends to the current one. Whether rows replace or extend the list depends on shared fields
 * (genericLoad, ptrTriggered, loadMore, isDataLoading, nextDataUrl). Before each new load, the
 * running first-page and next-page tasks are cancelled.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

/***
 * News controller.
 */
public class NewsListActivity extends ZenteTixListActivity {
	/**
	 * Comes from the intent's "location_id" extra and is empty when that extra is absent, so
	 * setupRequest can call length() on it. It is sent as a query parameter only for
	 * non-multilocation apps, and showPopup uses it to filter categories.
	 */
	private String location_id = "";
    /**
     * Stays null until downloadLocations has parsed a response. Once it is non-null, later tasks
     * skip the location request.
     */
    private LocationFilterItem locationFilter;
    private ChangeLocationView changeLocation;

	/**
	 * A null adapter means the next result builds a new one. A non-null adapter, outside a reset,
	 * means the next result is appended, which is how paging grows the list.
	 */
	private NewsArrayAdapter mNewsArrayAdapter;
	/**
	 * Cleared on pull-to-refresh and when "all categories" is picked. After a popup choice it is
	 * set to the category_id of the first cached row.
	 */
	private String current_category_id = "";
    /**
     * Holds the load that builds the first page, and loadMoreTask holds the load for the next
     * page. Each is cancelled before it is replaced, so a stale response cannot merge into a newer
     * list.
     */
    private NewsRestAsyncTask newsTask;
    private NewsRestAsyncTask loadMoreTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is read twice and converted with toString whatever its type; when it is
		// missing the field falls back to an empty string.
		location_id = Utils.getBundleValue(getIntent(),"location_id") != null ?
				Utils.getBundleValue(getIntent(),"location_id").toString() :
				"";
        // Runs after location_id is set, because the first request built in setupRequest reads it.
        onCreateContentView();
    }


    /**
     * Reloads from the first page; the retry button and a location change both lead here. When
     * online, genericLoad is set true so the result replaces the list. When offline, haveNet is
     * false and the task serves cached rows instead.
     */
    protected void onViewRestart() {
        if(haveNetConnection()) {
            haveNet=true;
            genericLoad=true;
            ptrTriggered=false;
        }
        else {
            haveNet=false;
        }

        // Cancelling both tasks makes the isCancelled checks inside their UI runnables drop any
        // result still in flight.
        if (this.newsTask != null) {
            this.newsTask.cancel(true);
        }
        if (this.loadMoreTask != null) {
            this.loadMoreTask.cancel(true);
        }
        if (offlineBody != null) offlineBody.setVisibility(View.GONE);
        showProgressDialog();
        Logger.onChannel(Channel.DEBUG, "# NewsListActivity LOADING");
        // The constructor copies genericLoad back into the shared field, so the value chosen above
        // decides how this task's rows are merged.
        newsTask = new NewsRestAsyncTask(this.category_id,this.genericLoad);
        String url = newsTask.setupRequest();
        Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : "+url);
        newsTask.run(url);
    }


	/**
	 * Create View
	 */
	@Override
	public void onCreateContentView() {

        // The location picker is wired only when a header view exists.
        if (tableHeader != null) {
            changeLocation = (ChangeLocationView) tableHeader.findViewById(R.id.changePlace);
            // The picker becomes visible only when the key equals "YES" ignoring case; otherwise
            // it keeps its layout visibility.
            if (IPConstants.getKeySafely("app_std_is_multilocation_app") != null &&
                    IPConstants.getKeySafely("app_std_is_multilocation_app").compareToIgnoreCase("YES") == 0) {
                changeLocation.setVisibility(View.VISIBLE);
            }
            changeLocation.setmAppPreference(mAppPreference);
            changeLocation.setmDatabaseHelper(mDatabaseHelper);
            changeLocation.setParentActivity(this);
            // Choosing another location starts a full reload through onViewRestart.
            changeLocation.setOnChangeLocationListener(new ChangeLocationView.OnChangeLocationListener() {
                @Override
                public void onLocationChanged(Cursor cursor) {
                    onViewRestart();
                }
            });
        }

        // A null intent is only logged, and setup carries on.
        if (getIntent() == null) {
            Logger.onChannel(Channel.DEBUG, "newslist parent intent null");
        }
		if (getIntent() != null && getIntent().hasExtra("section_uniqueid")) {
		}
		
		// Any exception thrown while wiring or starting the first load ends in the "nodata" state
		// through one of the handlers below.
		try {
			row = getRowLayout();

            if ((new ImageManager(mContext)).haveImage("app_custom_news_bg"))  bgContainer.loadImage(IPConstants.getKeySafely("app_custom_news_bg"), true, null);
			// The map button appears only when GPS is wanted and the view exists.
			if (this.wantGPS && this.mappa != null) {
				this.mappa.setVisibility(View.VISIBLE);
				this.mappa.setOnClickListener(this.mapListener);
			}
			// The category button appears only for lists that are not already categorised; a click
			// opens showPopup.
			if (this.spinner != null && !this.isCategorised) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(this.changeCategoryListener);
			}

			tvRetry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
                    onViewRestart();
				}
			});
			
			setTableHeaderTitle("news");
		
			// resetParams sets genericLoad to false and discards the adapter when online.
			// ptrTriggered then makes onPrePostExecute clear any adapter that is left, so the
			// refreshed rows replace the list. Because genericLoad is false, the list is not
			// scrolled back to the top.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    current_category_id = "";
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Besides forcing a replace, ptrTriggered suppresses startActivityByPush and
					// enables the offline toast in offlineListView.
					ptrTriggered=true;

					resetParams();
                    if (newsTask != null) {
                        newsTask.cancel(true);
                    }
                    if (loadMoreTask != null) {
                        loadMoreTask.cancel(true);
                    }
                    newsTask = new NewsRestAsyncTask(category_id,genericLoad);
                    String url = newsTask.setupRequest();
                    Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : "+url);
                    newsTask.run(url);
				}
			});
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The row id is narrowed to int before getUniqueId looks it up. A failed
						// lookup is only printed, and no detail screen opens.
						String selectedID = getUniqueId(NumberUtils.safeLongToInt(id));
						showDetail(selectedID);
					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});

			// SCROLL LISTENER
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The load-more check below reads this state, so only a scroll in progress can
					// start a page request, not a layout pass while the list is idle.
					mCurrentScrollState = scrollState;
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// When every row fits on screen there is nothing more to reveal, so the footer
					// is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// This is true once the last row is visible. Example with 11 rows and 6
					// visible: first=5 gives 5+1+6=12>11, which loads; first=4 gives 11, which
					// does not.
					boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
					// isDataLoading blocks a second request while a page is in flight.
					// onPrePostExecute clears it.
					if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
						// Setting genericLoad false makes the arriving page append to the adapter
						// instead of replacing it.
						genericLoad = false;
						try {
							haveNet = haveNetConnection();

							// This is the activity's loadMore field, not the local boolean
							// computed above.
							if (NewsListActivity.this.loadMore) {
								try {
									Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									// An empty nextDataUrl, or "EOF" ignoring case, means there
									// are no further pages, so no request starts. The footer is
									// still shown by the call below.
									if (Utils.isNotEmpty(NewsListActivity.this.nextDataUrl) && !NewsListActivity.this.nextDataUrl.equalsIgnoreCase("EOF")) {
										isDataLoading = true;
                                        if (loadMoreTask != null) {
                                            loadMoreTask.cancel(true);
                                        }
                                        loadMoreTask = new NewsRestAsyncTask(category_id,genericLoad);
										// The next-page URL comes from the previous response and
										// is used as is, without setupRequest.
										loadMoreTask.run(nextDataUrl);
									}
									setFooterVisible(true);
								}
								catch (RejectedExecutionException e) {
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

			});


			// The first load replaces the list, scrolls it to the top and lets startActivityByPush
			// run.
			genericLoad=true;
			ptrTriggered=false;
            if (newsTask != null) {
                newsTask.cancel(true);
            }
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
            }
			// haveNet is read later in doInBackground to choose between the REST call and the
			// cache. The task starts offline as well, because this branch checks only genericLoad
			// and isDataLoading.
			haveNet = haveNetConnection();

			if (genericLoad && !isDataLoading) {
				// The list stays hidden until onPrePostExecute makes it visible.
				mListView.setVisibility(View.GONE);
                newsTask = new NewsRestAsyncTask(category_id,genericLoad);
                String url = newsTask.setupRequest();
                Logger.onChannel(Channel.DEBUG, "# CALLING EVENTS WITH URL : "+url);
                newsTask.run(url);
			}
			else {
                // Cached rows are shown here only when a load was already marked as running.
                offlineListView();
			}
		} 
		catch (NumberFormatException e) {
			e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}  
		catch (Resources.NotFoundException e) {
			e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
		catch (Exception e) {
			e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}
	}

	/**
	 * Opens the detail controller for the chosen id and forwards three argument sets. For each
	 * one, the intent extras are tried first. If controller_args is present, it is parsed as JSON
	 * and its own context_args and legacy_args entries take precedence. Any value still missing is
	 * read from AppPreference. Every value found is copied into the new intent and saved back to
	 * AppPreference, so a later detail opened without extras reuses them.
	 */
	private void showDetail(String selectedID) {
		if (StringUtils.isNotEmpty(selectedID)) {
			Intent nIntent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));
			nIntent.putExtra("uniqueid", selectedID);
			nIntent.putExtra("adMap", adMap);
			nIntent.putExtra("isChild", true);
			Object controller_args_tmp = null;
			Object legacy_args_tmp = null;
			Object context_args_tmp = null;
			try {
				controller_args_tmp = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
				context_args_tmp = Utils.getBundleValue(getActivity().getIntent(),"context_args");
				legacy_args_tmp = Utils.getBundleValue(getActivity().getIntent(),"legacy_args");
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controller_args_tmp != null ? controller_args_tmp.toString() : "<null>"));
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (context_args_tmp != null ? context_args_tmp.toString() : "<null>"));
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacy_args_tmp != null ? legacy_args_tmp.toString() : "<null>"));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (controller_args_tmp != null) {

					LinkedTreeMap<String,Object> extras = null;
					try {
						// If parsing fails, extras stays null, both lookups below fail into their
						// catches, and the values read from the intent are kept.
						extras = (LinkedTreeMap<String,Object>) JSONParser.getInstance().parse(controller_args_tmp.toString(), LinkedTreeMap.class);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// When parsing succeeds but the key is absent, get returns null and
						// replaces the intent value. The preference fallback below then fills it
						// in.
						context_args_tmp = extras.get("context_args");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					try {
						legacy_args_tmp = extras.get("legacy_args");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controller_args_tmp != null ? controller_args_tmp.toString() : "<null>"));
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (context_args_tmp != null ? context_args_tmp.toString() : "<null>"));
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacy_args_tmp != null ? legacy_args_tmp.toString() : "<null>"));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (controller_args_tmp == null) controller_args_tmp = AppPreference.getInstance(this).getString("controller_args");
			if (context_args_tmp == null) context_args_tmp = AppPreference.getInstance(this).getString("context_args");
			if (legacy_args_tmp == null) legacy_args_tmp = AppPreference.getInstance(this).getString("legacy_args");
			if (controller_args_tmp  != null) {
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN controller_args : "+ controller_args_tmp.toString());
				Utils.copyBundleValue("controller_args",controller_args_tmp.toString(),nIntent);
				AppPreference.getInstance(this).putString("controller_args",controller_args_tmp.toString());
			}
			if (context_args_tmp != null) {
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN context_args : " + context_args_tmp.toString());
				Utils.copyBundleValue("context_args",context_args_tmp.toString(), nIntent);
				AppPreference.getInstance(this).putString("context_args",context_args_tmp.toString());
			}
			if (legacy_args_tmp != null) {
				Logger.onChannel(Channel.DEBUG, "# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacy_args_tmp.toString());
				Utils.copyBundleValue("legacy_args",legacy_args_tmp.toString(), nIntent);
				AppPreference.getInstance(this).putString("legacy_args",legacy_args_tmp.toString());
			}

			startActivity(nIntent);

			// After navigating, an ad is requested only when the third ad flag is set and an ad
			// manager exists.
			if (adBools[2] && mManager != null) mManager.requestAdAndShow(2000L);
		}

	}

	@Override
	public void resetParams() {
		genericLoad = false;
		loadMore = false;
		if (haveNetConnection()) {
			haveNet = true;
			if (mNewsArrayAdapter != null) {
				mNewsArrayAdapter.clear();
				mNewsArrayAdapter = null;
			}
		} else {
			haveNet = false;
		}
		removePushExtras();
		nextDataUrl = "";
	}

    @Override
    public void offlineListView() {
        haveNet=false;
		Cursor mCursor = null;

        try {
			if (getIntent() !=null && getIntent().hasExtra("category") && Utils.isNotEmpty(category_id)) {
				mCursor = mDatabaseHelper.getNewsByCategory(category_id);
			}
			else {
				mCursor = mDatabaseHelper.getFilteredNews("");
			}
			if (mCursor.getCount() > 0) {
				offlineBody.setVisibility(View.GONE);
                mOfflineDataSet = converter(mCursor);
				mNewsArrayAdapter = new NewsArrayAdapter(getActivity(),row,converter(mCursor),wantGPS,haveNet,gps);
				mListView.setAdapter(mNewsArrayAdapter);
				// A hidden footer is removed when no paging is under way, so it does not linger
				// below the cached rows.
				if (tableFooter.getVisibility() == View.GONE && !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mListView.setVisibility(View.VISIBLE);

				// The offline notice appears only when the user pulled to refresh.
				if (ptrTriggered) showOfflineToast();
			} else {
                if(haveNetConnection()) {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                }
                else {
                    handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		}

		Utils.manageCursor(mCursor);

		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

    @Override
    public int getRowLayout() {
        return R.layout.news_list_row;
    }

	@Override
	public void setVariablesForDataSets() {
		
	}

    /**
     * Cancelling both tasks makes their UI runnables skip merging results into views that belong
     * to this finishing activity.
     */
    protected void onDestroy() {
        if (changeLocation != null)
            changeLocation.setVisibility(View.GONE);
        if (this.newsTask != null) {
            this.newsTask.cancel(true);
        }
        if (this.loadMoreTask != null) {
            this.loadMoreTask.cancel(true);
        }
        super.onDestroy();
	}


	protected void onStop() {
        super.onStop();
	}

	protected void onStart() {
        super.onStart();
	}
	
	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> results) {
	
		
	}


    /**
     * Loads one page of news for the URL passed to run, which arrives as param[0]. The
     * categoryName field matters only on the one-tier path of setupRequest. onPrePostExecute also
     * works without run, as showPopup uses it to push cached rows.
     */
    private class NewsRestAsyncTask extends AsyncTask {

        private String categoryName = "";

        /**
         * The generic argument is written to the activity-wide genericLoad, not to a task field.
         * Any result not yet merged is therefore handled according to the most recently created
         * task.
         */
        NewsRestAsyncTask(String categoryName, boolean generic) {
            super(NewsListActivity.this.getActivity(),false);
            this.categoryName = categoryName;
            genericLoad = generic;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here is hidden again in onPostExecute.
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(String... param) {
            Log("URL CALLED: " + param[0]);

            // The location filters are fetched before the news, and only until they have been
            // stored once.
            downloadLocations();

            // haveNet is the shared flag the caller refreshed just before creating this task.
            if (haveNet) {
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(
                        getActivity(), param[0], offlineBody, loadingDialog));
                // The list is updated on the UI thread while the rows are written to the database
                // afterwards on this thread. A task cancelled meanwhile leaves the list alone.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!isCancelled()) onPrePostExecute(mDataSet);
                    }
                });
                try {
                    // The fetched rows are written and then mDeleteSet is applied. Errors are
                    // printed or silently dropped, and the list already received its rows above.
                    mDatabaseHelper.createOrUpdate(mDataSet,null,"app_news ", "NO");
                    mDatabaseHelper.deleteData(mDeleteSet, "app_news ");
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {

                }
            } else {
                // The offline path hands the cached rows to the UI thread too, where a task
                // cancelled meanwhile leaves the list alone.
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = Utils.parseDataFromCursor(mDatabaseHelper.getNews());
                // Offline, the whole cached news table is used regardless of category. An empty or
                // null result falls back to offlineListView, which shows the nonet or nodata
                // state.
                if (mDataSet != null && mDataSet.size() != 0)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!isCancelled()) onPrePostExecute(mDataSet);
                        }
                    });
                else {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            offlineListView();
                        }
                    });

                }
            }
            return null;
        }

        /**
         * Requests the location filters for the configured user id. A null stream leaves
         * locationFilter null, so the next task tries again.
         */
        private void downloadLocations() {
            if (locationFilter != null) return;
            String url = UrlsFactory.getNewsLocationUrl(getResources().getString(R.string.user_id));
            InputStream response = new HTTPConnection().doGet(url).getInputStream();
            if (response == null) {
                return;
            }
            LocationFilterItem items = null;
            Gson gson = new Gson();

            InputStreamReader reader = new InputStreamReader(response);
            // Starts as an empty filter, so unreadable JSON or an empty body still produces a
            // usable object.
            items = new LocationFilterItem(new LocationFilterItem.Filter[0]);
            try {
                LocationFilterItem parsed = gson.fromJson(reader, LocationFilterItem.class);
                // keep the empty filter when the response has no content
                if (parsed != null) {
                    items = parsed;
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JsonIOException e) {
                e.printStackTrace();
            }

            // The filter is stored even after a parse error, which stops later tasks from
            // requesting it again.
            locationFilter = items;

            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Pushes the filters to the header picker that onCreateContentView wired up.
            changeLocation.setFilters(locationFilter);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgressDialog();
        }

        @Override
        public void onPrePostExecute(
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
            try {
                if (result != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A refresh or first load throws away the current rows so the new page
                            // is not appended to them.
                            if ((ptrTriggered || genericLoad) && mNewsArrayAdapter != null) {
                                mNewsArrayAdapter.clear();
                                mNewsArrayAdapter = null;
                            }
                            if (mNewsArrayAdapter == null) {
                                mNewsArrayAdapter = new NewsArrayAdapter(getActivity(),row, result,wantGPS,haveNet,gps);
                            } else {
                                for (ConcurrentHashMap<String, String> aMap : result) {
                                    mNewsArrayAdapter.add(aMap);
                                }
                            }
                            if (genericLoad) offlineBody.setVisibility(View.GONE);
                            // The adapter is set again even when rows were only appended, followed
                            // by a change notification.
                            mListView.setAdapter(mNewsArrayAdapter);
                            mNewsArrayAdapter.notifyDataSetChanged();
                            // Outside paging the footer is hidden, and only a first load resets
                            // the scroll position.
                            if (!loadMore) {
                                setFooterVisible(false);
                                if (genericLoad) {
                                    mListView.setSelection(0);
                                }
                            }
                        }
                    });
                }

                // Posted after the merge runnable, so it runs after the adapter has been set.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mPullRefreshListView.onRefreshComplete();
                        try {
                            if (tableFooter.getVisibility() == View.GONE && !loadMore) {
                                mListView.removeFooterView(tableFooter);
                            }
                        } catch (Exception ex) {

                        }
                        String value = IPConstants.getKeySafely("app_std_is_multilocation_app");
                        // Multilocation apps always show the list, even when it is empty, instead
                        // of the "nodata" panel.
                        if (value != null && value.compareToIgnoreCase("yes") == 0) {
                            mListView.setVisibility(View.VISIBLE);
                        }
                        else if (result == null || result.size() <= 0) {
                            handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
                        } else {
                            mListView.setVisibility(View.VISIBLE);
                        }

                        // A push-triggered detail is skipped after a pull-to-refresh.
                        if (!ptrTriggered)
                            startActivityByPush(Factory.of(Controller.class).getControllerClass("NewsDetailViewController"));

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Cleared on both paths, right after the runnables are posted, which lets the
                // scroll listener start the next page.
                isDataLoading = false;
                handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
            }
            isDataLoading = false;
        }

        @Override
        public String setupRequest() {
            String gpsParams = "";
            try {
                // Real coordinates are used only when has_distance is "yes" ignoring case;
                // otherwise lat and lng are still sent as 0.0.
                boolean cercaPerDistanza = Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes");

                double lat = 0;
                double lon = 0;
                if (cercaPerDistanza) {
                    lat = gps.getLatitude();
                    lon = gps.getLongitude();
                }
                gpsParams += "&lat=" + URLEncoder.encode(lat + "", "UTF-8");
                gpsParams += "&lng=" + URLEncoder.encode(lon + "", "UTF-8");

                if (IPConstants.getKeySafely("app_std_is_multilocation_app") != null &&
                        IPConstants.getKeySafely("app_std_is_multilocation_app").compareToIgnoreCase("YES") == 0) {
                    // Multilocation apps always send the stored default location instead of the
                    // intent's location_id.
                    gpsParams += "&location_id=" + AppPreference.getInstance(mContext).getString("default_location_id");
                } else {
                    if (location_id.length() > 0) {
                        gpsParams += "&location_id=" + location_id;
                    }
                }
                if (!isOneTier) {

                    // A category id takes precedence over the break_tree and parent_id option.
                    if (Utils.isNotEmpty(category_id)) {
                        String chosenCategory = category_id;
                        chosenCategory = URLEncoder.encode(chosenCategory,"UTF-8");
                        return getBaseUrl("getnews") + "&category_id="+chosenCategory+gpsParams;
                    }
                    if (Utils.isNotEmpty(break_tree)) {
                        if (break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)) {
                            String chosenUniqueId = "";
                            try {
                                // If encoding fails, childrens_of is sent with an empty value.
                                chosenUniqueId = URLEncoder.encode(parent_id, "UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return getBaseUrl("getnews") + "&childrens_of="+chosenUniqueId+gpsParams;
                        }
                        else {
                            return getBaseUrl("getnews") + gpsParams;
                        }
                    }
                    else {
                        return getBaseUrl("getnews") + gpsParams;
                    }

                } else {
                    String selectedCategory = categoryName;
                    // On the one-tier path, the "all categories" label is sent as an empty
                    // category.
                    if (selectedCategory.equalsIgnoreCase(getString(R.string.all_categories))) {
                        selectedCategory = "";
                    }
                    gpsParams+="&category="+URLEncoder.encode(selectedCategory, "UTF-8");
                    return getBaseUrl("getnews") + gpsParams;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return getBaseUrl("getnews"); //BACKUP
            }

        }
    }

    /**
     * Fills a CategoryPopup with the categories of the current location. When it is dismissed with
     * a choice, it loads that category's cached news and, if there are any, replaces the list with
     * them. It also records the first row's category id and writes the rows back to the database.
     * Picking "all categories" queries with an empty name.
     */
    private void showPopup(final NewsListActivity parentActivity) {

        Cursor cCategories = null;
        if (parentActivity != null) {
            try {
                cCategories = mDatabaseHelper.getNewsCategoriesByLocationId(location_id);
                window = new CategoryPopup(parentActivity, cCategories);

                window.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        if (window != null) {
                            try {
                                Cursor cursor = null;
                                String categoryName = "";
                                categoryName = window.getCategory();
                                if (Utils.isNotEmpty(categoryName)) {
                                    if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
                                        categoryName = "";
                                        current_category_id = "";
                                    }
                                    Logger.onChannel(Channel.DEBUG, "# CATEGORY NAME : "+categoryName);
                                    cursor = mDatabaseHelper.getNewsByLocationIdAndCategoryName(location_id, categoryName);
                                    Logger.onChannel(Channel.DEBUG, "# FOUND "+cursor.getCount()+" ELEMENTS.");
                                    CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = converter(cursor);
                                    if (result !=  null && result.size() > 0) {
                                        // The clone is a shallow copy, so the stored set is a
                                        // separate list holding the same row maps.
                                        mOnlineDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>) result.clone();
                                        String categoryId = result.get(0).get("category_id");
                                        current_category_id = categoryId;
                                        // This task is never run. It only delivers the cached rows
                                        // through onPrePostExecute, so the pages still loading are
                                        // cancelled first.
                                        if (newsTask != null) {
                                            newsTask.cancel(true);
                                        }
                                        if (loadMoreTask != null) {
                                            loadMoreTask.cancel(true);
                                        }
                                        // Creating the task with true sets genericLoad, so
                                        // onPrePostExecute replaces the list and scrolls to the
                                        // top.
                                        newsTask = new NewsRestAsyncTask(categoryId, true);
                                        newsTask.onPrePostExecute(result);
                                        mDatabaseHelper.createOrUpdate(mOnlineDataSet, null, "app_news ", "no");
                                        mDatabaseHelper.deleteData(mDeleteSet, "app_news ");
                                    }
                                    Utils.manageCursor(cursor);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
                Utils.manageCursor(cCategories);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attached to the category button in onCreateContentView.
     */
    private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            showPopup(NewsListActivity.this);
        }
    };
}
