/*
 * Shows a component's categories from a REST endpoint, and falls back to rows cached in a local
 * database when there is no network. onCreateContentView wires the retry button, pull-to-refresh,
 * row taps and scroll paging, then starts the first load for root parent "0". Each
 * CategoryRestAsyncTask builds its URL and parses the JSON with parseJSON on the background
 * thread. It hands the rows to onPrePostExecute on the UI thread and then writes the rows and
 * deletions to the database; with no network it calls offlineListView instead. When the first row
 * carries "childrens" and "break_category_tree", the list is multi-tier: tapping a branch drills
 * in and pushes a breadcrumb tab, tapping a leaf opens the component's activity, and tabs jump
 * back up. The shared fields genericLoad, loadMore, nextDataUrl, ptrTriggered and mParentId carry
 * state between listeners, tasks and parser, so each load sets them before a task is created.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesListActivity extends ZenteTixListActivity
{
	/**
	 * Set to true by parseJSON or offlineListView when the first row marks a multi-tier tree;
	 * nothing in this class sets it back to false.
	 */
	private boolean isMulticategory;
	/**
	 * Once any row has been tapped, setTopTabBar stops rebuilding the tab bar as home-only, so the
	 * breadcrumb tabs survive later loads.
	 */
	private boolean isListItemClicked;
	private CategoryArrayAdapter categoryArrayAdapter;

	/**
	 * hasIcon is sent as the hasicon query parameter. mParentId is overwritten by every
	 * CategoryRestAsyncTask constructor, so it holds the parent of the task created most recently,
	 * and pull-to-refresh reloads that parent.
	 */
	private String hasIcon = "0", mParentId = "0";
	protected Cursor cursor;
	protected String hasDetails = "", classPathName = "";
	/**
	 * categoryTask loads whole levels and loadMoreTask loads further pages; each is cancelled
	 * before it is replaced here.
	 */
	private CategoryRestAsyncTask categoryTask, loadMoreTask;

	/**
	 * Breadcrumb maps holding name and uniqueid for the levels below home, in drill order; the
	 * home tab itself is not stored here.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
	/**
	 * Tab views returned by the last manageTabs call; getParentName indexes into this list.
	 */
	private List<SingleTabView> currentTabs = new ArrayList<SingleTabView>();
	/**
	 * When true on a multi-tier list, addSeeAllMap puts an extra row first, which shifts the row
	 * ids the click handler sees by one.
	 */
	private boolean hasSeeAllRow = false;

	protected boolean isHeaderTitleUpperCase; // Indicates either the Table Header Title is in UPPERCASE or not

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView()
	{
		try
		{
			// component selects the REST component, the background setting key and the activity
			// that a leaf tap opens.
			component = getIntent().getStringExtra("component");
			hasDetails = getIntent().getStringExtra("hasDetailViewActivity");

			// Layout resource id handed to every CategoryArrayAdapter this class creates.
			row = getRowLayout();

			// determines either to show the see all row or not
			if (IPConstants.app_settings.containsKey("has_see_all_row"))
			{
				String hasSeeAll = IPConstants.getKeySafely("has_see_all_row");

				if (Utils.isNotEmpty(hasSeeAll) && hasSeeAll.equalsIgnoreCase("yes"))
				{
					hasSeeAllRow = true;
				}
			}

			// determines either the category rows are requested with icons or not
			if (IPConstants.app_settings.containsKey("app_std_category_level_has_icon"))
			{
				String hasIconString = IPConstants.getKeySafely("app_std_category_level_has_icon");

				if (Utils.isNotEmpty(hasIconString) && hasIconString.equalsIgnoreCase("yes"))
				{
					hasIcon = "1";
				}
			}

			if (mappa != null)
			{
				mappa.setVisibility(View.INVISIBLE);
			}

			if (Utils.isNotEmpty(component))
			{
				String bgImage;

				// Every component containing "products" shares one background key. For example,
				// "news" looks up "app_custom_news_bg", while "products_x" uses
				// "app_custom_products_bg"; the image loads only if that key exists in the
				// settings.
				if (component.contains("products"))
				{
					bgImage = "app_custom_products_bg";
				}
				else
				{
					bgImage = "app_custom_" + component + "_bg";
				}

				if (IPConstants.app_settings.containsKey(bgImage))
				{
					bgImage = IPConstants.getKeySafely(bgImage);
					bgContainer.loadImage(bgImage, true, null);
				}
			}

			// Retry acts only with a connection: it hides the offline panel and restarts from root
			// parent "0" as a generic load, which replaces the list.
			tvRetry.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (haveNetConnection())
					{
						haveNet = true;
						genericLoad = true;
						ptrTriggered = false;

						if (offlineBody != null)
							offlineBody.setVisibility(View.GONE);

						if (loadingDialog != null)
							showProgressDialog();

						if (categoryTask != null)
							categoryTask.cancel(true);

						categoryTask = new CategoryRestAsyncTask("0", genericLoad);
						categoryTask.run(categoryTask.setupRequest());
					}
					else
					{
						haveNet = false;
					}
				}
			});

			if (!isMulticategory)
			{
				setTableHeaderTitle(component);
			}

			// The refresh stamps the label with the current time and calls resetParams before it
			// reloads mParentId. Offline, resetParams empties mParentId, so the task passes "" and
			// offlineListView works out the parent from the current tab.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
			{
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView)
				{
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					ptrTriggered = true;
					resetParams();

					if (categoryTask != null)
						categoryTask.cancel(true);

					categoryTask = new CategoryRestAsyncTask(mParentId, genericLoad);
					categoryTask.run(categoryTask.setupRequest());
				}
			});

			/**
			 * Set BackgroundColor Transparent
			 */
			mPullRefreshListView.setBackgroundColor(Color.TRANSPARENT);

			// Online multi-tier taps either drill into a branch or open the component's activity.
			// Offline, the same choice is made from the cached rows, and single-tier lists only
			// show a toast.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					try
					{
						ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
						isListItemClicked = true;

						if (haveNetConnection())
						{
							if (isMulticategory)
							{
								boolean isChild;
								int listPosition = 0;
								// Rows before listPosition (the see-all row) go to the header branch below.
								listPosition = hasSeeAllRow ? 1 : 0;

								// With a see-all row, id 0 is that row and goes to the else
								// branch, while id 3 reads getRowMap(2).
								if (id >= listPosition)
								{
									// reducing position by 1 as one see all row is on the top of the table view
									map = getRowMap(NumberUtils.safeLongToInt(id) - listPosition);

									String breakCategoryTree = map.get("break_category_tree");
									String hasChildren = map.get("childrens");
									String name = map.get("name");
									String parent_id = map.get("parent_id");
									String uniqueId = map.get("uniqueid");

									// If any of the five fields is empty the tap does nothing.
									if (Utils.isNotEmpty(breakCategoryTree) && Utils.isNotEmpty(hasChildren)
											&& Utils.isNotEmpty(name) && Utils.isNotEmpty(parent_id)
											&& Utils.isNotEmpty(uniqueId))
									{
										// break_category_tree "1" opens the detail screen with
										// parent_id, childrens "0" opens it with category_id, and
										// anything else drills in. For example, break "0" with
										// childrens "4" loads the children of uniqueid.
										if (breakCategoryTree.equals("1"))
										{
											isChild = true; // "1" means view category detail screen
										}
										else if (hasChildren.equals("0"))
										{
											isChild = true; // "0" means category has no childrens
										}
										else
										{
											isChild = false;
										}

										if (!isChild)
										{
											ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();
											tabMap.put("name", name);
											tabMap.put("uniqueid", uniqueId);
											// The tapped category is pushed as the newest
											// breadcrumb, and the tab bar is rebuilt from home.
											currentTabs = manageTabs(tabMap, parent_id, "");

											if (categoryTask != null)
												categoryTask.cancel(true);

											if (loadMoreTask != null)
												loadMoreTask.cancel(true);

											// Both tasks are cancelled, and genericLoad true makes
											// onPrePostExecute drop the old adapter, so the new
											// level replaces the list.
											genericLoad = true;
											categoryTask = new CategoryRestAsyncTask(uniqueId, genericLoad);
											categoryTask.run(categoryTask.setupRequest());
										}
										else
										{
											Intent intent = new Intent(CategoriesListActivity.this,
													Utils.getActivityByComponent(component));

											if (breakCategoryTree.equals("1"))
											{
												intent.putExtra("break_tree", "yes");
												intent.putExtra("parent_id", parent_id);
											}
											else
											{
												intent.putExtra("category_id", uniqueId);
												intent.putExtra("category", name);
											}

											// The current extras are forwarded without fromTabBar
											// and tutorial_key, and the target also receives
											// leaf_name and isChild.
											Bundle bundle = getIntent().getExtras();
											bundle.remove("fromTabBar");
											bundle.remove("tutorial_key");
											intent.putExtras(bundle);
											intent.putExtra("leaf_name", name);
											intent.putExtra("isChild", true);
											startActivity(intent);
										}
									}
								}
								else
								{
									// the condition where the user taps the header row
									if (hasSeeAllRow)
									{
										// view all categories title
										try
										{
											// pId starts empty, so the tab index always decides
											// it. Above 0 it takes the parent_id of the first row
											// of the current data set, 0 means root "0", and a
											// negative index leaves it empty.
											String pId = "";
											int index = getCurrentTabIndex();

											Log("Index: " + index);
											if (Utils.isEmpty(pId))
											{
												if (index > 0)
												{
													pId = getParentId(0);
												}
												else if (index == 0)
												{
													pId = "0";
												}
											}

											// The title is the current tab's name, or the
											// component name at root level.
											String listTitle = getParentName(pId);
											Log("Parent Id: " + pId + " Index: " + index + " Tab Name: " + listTitle);

											Intent intent = new Intent(CategoriesListActivity.this,
													Utils.getActivityByComponent(component));
											intent.putExtra("break_tree", "yes");
											intent.putExtra("leaf_name", listTitle);
											intent.putExtra("parent_id", pId);
											intent.putExtra("component", component);
											Bundle bundle = getIntent().getExtras();
											bundle.remove("fromTabBar");
											bundle.remove("tutorial_key");
											intent.putExtras(bundle);
											startActivity(intent);
										}
										catch (ItemNotFoundException e)
										{
											e.printStackTrace();
										}
									}
								}
							}
							else
							{
								try
								{
									// A single-tier tap opens the component's activity, filtered
									// by the row's name and flagged with category_type.
									if (Utils.isNotEmpty(component))
									{
										map = getRowMap(NumberUtils.safeLongToInt(id));
										String name = map.get("name");

										Intent intent = new Intent(CategoriesListActivity.this,
												Utils.getActivityByComponent(component));
										intent.putExtra("category", name);
										Bundle bundle = getIntent().getExtras();
										bundle.remove("fromTabBar");
										bundle.remove("tutorial_key");
										intent.putExtras(bundle);
										intent.putExtra("category_type", true);
										startActivity(intent);
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						else
						{
							if (isMulticategory)
							{
								boolean isChild = false;

								// Offline, no see-all row comes first.
								if (id >= 0)
								{
									map = getRowMap(NumberUtils.safeLongToInt(id));

									String breakCategoryTree = map.get("break_category_tree");
									String hasChildren = map.get("childrens");
									String name = map.get("name");
									String parent_id = map.get("parent_id");
									String uniqueId = map.get("uniqueid");

									// Unlike the online branch, name is not required here, and a
									// leaf intent carries only category_id with leaf_name, without
									// category or isChild.
									if (Utils.isNotEmpty(breakCategoryTree) && Utils.isNotEmpty(hasChildren)
											&& Utils.isNotEmpty(parent_id) && Utils.isNotEmpty(uniqueId))
									{
										if (breakCategoryTree.equals("1"))// 1 means view category detail screen
										{
											isChild = true;
										}
										else
										{
											if (hasChildren.equals("0"))// 0 means category has no childrens
											{
												isChild = true;
											}
											else
											{
												isChild = false;
											}
										}

										if (!isChild)
										{
											ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();
											tabMap.put("name", name);
											tabMap.put("uniqueid", uniqueId);
											currentTabs = manageTabs(tabMap, parent_id, "");

											if (categoryTask != null)
												categoryTask.cancel(true);

											if (loadMoreTask != null)
												loadMoreTask.cancel(true);

											genericLoad = true;
											categoryTask = new CategoryRestAsyncTask(uniqueId, genericLoad);
											categoryTask.run(categoryTask.setupRequest());

										}
										else
										{
											Intent intent = new Intent(CategoriesListActivity.this,
													Utils.getActivityByComponent(component));

											if (breakCategoryTree.equals("1"))// 1 means view category detail screen
											{
												intent.putExtra("break_tree", "yes");
												intent.putExtra("parent_id", parent_id);
											}
											else
											{
												intent.putExtra("category_id", uniqueId);
											}
											Bundle bundle = getIntent().getExtras();
											bundle.remove("fromTabBar");
											bundle.remove("tutorial_key");
											intent.putExtras(bundle);
											intent.putExtra("leaf_name", name);
											startActivity(intent);
										}
									}
								}
							}
							else
							{
								// Offline single-tier lists cannot open anything, so the tap only
								// shows a toast.
								showOfflineToast3();
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					mCurrentScrollState = scrollState;
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// When every row fits on screen there is nothing more to reveal, so the footer
					// is hidden.
					if (visibleItemCount == totalItemCount)
					{
						tableFooter.setVisibility(View.GONE);
					}

					// This is true once the last visible row reaches the end. With first 5,
					// visible 10 and total 15, 16 > 15 holds; with first 4, 15 > 15 fails.
					boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

					if (loadMore && !isDataLoading)
					{
						// Pages start only while the user is scrolling, so onScroll calls made at
						// idle during layout do not fetch.
						if (mCurrentScrollState != SCROLL_STATE_IDLE)
						{
							// genericLoad false marks an append load, so onPrePostExecute adds the
							// rows to the existing adapter instead of replacing it.
							genericLoad = false;
							try
							{
								// This is the activity field that parseJSON sets after a full page
								// with a next link, not the local variable above.
								if (CategoriesListActivity.this.loadMore && haveNetConnection())
								{
									haveNet = true;

									try
									{
										Calendar c = Calendar.getInstance(getApplication().getResources()
												.getConfiguration().locale);
										tvFooterDate.setText(TimeDateUtils.formatWithLocale2(c.getTime()));

										// "EOF" is the marker parseJSON stores when no further
										// page exists.
										if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
										{
											// isDataLoading blocks further page requests until
											// onPrePostExecute clears it.
											isDataLoading = true;

											if (loadMoreTask != null)
												loadMoreTask.cancel(true);

											// Built with the current parent, so mParentId keeps this
											// level; the request itself uses nextDataUrl, not setupRequest.
											loadMoreTask = new CategoryRestAsyncTask(mParentId, genericLoad);
											loadMoreTask.run(nextDataUrl);
										}

										// The footer stays visible as the loading indicator while
										// more pages are expected.
										tableFooter.setVisibility(View.VISIBLE);
									}
									catch (RejectedExecutionException e)
									{
										tableFooter.setVisibility(View.GONE);
									}
									catch (Exception e)
									{
										tableFooter.setVisibility(View.GONE);
									}
								}
								else
								{
									haveNet = false;
									CategoriesListActivity.this.tableFooter.setVisibility(View.GONE);
								}
							}
							catch (IllegalStateException e)
							{
								e.printStackTrace();
								CategoriesListActivity.this.tableFooter.setVisibility(View.GONE);
							}
						}
					}
				}

			});

			// The first load of the screen always starts from root parent "0" and replaces the
			// list.
			genericLoad = true;
			ptrTriggered = false; // skip pull to refresh for this call, its default call on acitivity load

			if (categoryTask != null)
				categoryTask.cancel(true);

			if (loadMoreTask != null)
				loadMoreTask.cancel(true);

			categoryTask = new CategoryRestAsyncTask("0", genericLoad);

			// When offline, or while a load is already running, the cached root rows are shown
			// instead.
			if (haveNet && genericLoad && !isDataLoading)
			{
				haveNet = true;
				mListView.setVisibility(View.GONE);
				categoryTask.run(categoryTask.setupRequest());
			}
			else
			{
				offlineListView("0");
			}
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			hideProgressDialog();
		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
			hideProgressDialog();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			hideProgressDialog();
		}
	}

	/**
	 * Prepares a pull-to-refresh. With a connection and an adapter, the adapter is emptied and
	 * dropped so the next result builds a new one; otherwise mParentId is emptied and the screen
	 * is marked offline. Paging always restarts because nextDataUrl is cleared.
	 */
	@Override
	public void resetParams()
	{
		genericLoad = false;
		loadMore = false;
		if (categoryArrayAdapter != null && haveNetConnection())
		{
			haveNet = true;
			categoryArrayAdapter.clear();
			categoryArrayAdapter = null;
		}
		else
		{
			mParentId = "";
			haveNet = false;
		}

		nextDataUrl = "";
	}

	@Override
	public void offlineListView()
	{
		offlineListView("");
	}

	/**
	 * Shows cached rows for parentId; an empty parentId is worked out from the tab index, the same
	 * way as the see-all tap. The rows go straight into a new adapter, without a see-all row, and
	 * multi-tier mode is switched on when the first row has a non-empty break_category_tree. With
	 * no cached rows it shows the "nodata" or "nonet" state, and afterwards it hides the progress
	 * dialog and ends the refresh.
	 */
	public void offlineListView(String parentId)
	{
		try
		{
			setTopTabBar();
			int index = getCurrentTabIndex();
			Log("Index: " + index);
			if (Utils.isEmpty(parentId))
			{
				if (index > 0)
				{
					// getParentId catches its own errors, so an empty data set or a bad index
					// gives null here rather than an exception.
					parentId = getParentId(0);
				}
				else if (index == 0)
				{
					parentId = "0";
				}
			}
			Log("Parent Id offlineListView: " + parentId + " Index: " + index + " Tab Name: "
					+ getParentName(parentId));

			haveNet = false;
			// When parentId ends up empty, nothing is queried and only the progress dialog and the
			// refresh state are reset.
			if (Utils.isNotEmpty(component) && Utils.isNotEmpty(parentId))
			{
				Cursor cursor = mDatabaseHelper.getRootCategoris(component, parentId);
				if (cursor.getCount() > 0)
				{
					offlineBody.setVisibility(View.GONE);
					mOfflineDataSet = converter(cursor);

					if (mOfflineDataSet != null && mOfflineDataSet.size() > 0)
					{
						ConcurrentHashMap<String, String> singleCategory = mOfflineDataSet.get(0);

						if (singleCategory.containsKey("childrens")
								&& singleCategory.containsKey("break_category_tree"))
						{
							String breakCategoryTree = singleCategory.get("break_category_tree");

							if (Utils.isNotEmpty(breakCategoryTree))
							{
								isMulticategory = true;
							}
						}
					}

					categoryArrayAdapter = new CategoryArrayAdapter(getActivity(), row, mOfflineDataSet);
					mListView.setAdapter(categoryArrayAdapter);

					// The footer is removed only when it is hidden and no further page is
					// expected.
					if (tableFooter.getVisibility() == View.GONE && !loadMore)
					{
						try
						{
							mListView.removeFooterView(tableFooter);
						}
						catch (Exception e)
						{
							// nothing
						}
					}

					// Multi-tier lists navigate with the tab bar, so the table header is removed.
					if (isMulticategory && tableHeader != null && mListView.getHeaderViewsCount() > 0)
					{
						try
						{
							mListView.removeHeaderView(tableHeader);
						}
						catch (Exception e)
						{
							// nothing
						}
					}

					mListView.setVisibility(View.VISIBLE);

					// The offline toast appears only when the user pulled to refresh, not on a
					// first load.
					if (ptrTriggered)
					{
						showOfflineToast3();
					}
				}
				else 
				{
					if (haveNetConnection())
					{
						handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
					}
					else
					{
						handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
					}
				}

				// The cursor is released only in this branch, which is the only one that opens it.
				Utils.manageCursor(cursor);
			}
		}
		catch (ItemNotFoundException e)
		{
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");

			e.printStackTrace();
		}

		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public float getDensity()
	{
		return this.getActivity().getResources().getDisplayMetrics().density;
	}

	@Override
	public void setVariablesForDataSets()
	{
	}

	/**
	 * With a multi-tier list and the see-all setting, this returns a new list that starts with an
	 * "all categories" row followed by the same row maps; otherwise it returns the input
	 * unchanged. The extra row has only name, icon and color, so the click handler recognises it
	 * by position, not by its content.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> addSeeAllMap(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet)
	{
		if (isMulticategory && hasSeeAllRow)
		{
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTempDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			try
			{
				ConcurrentHashMap<String, String> seeAllRow = new ConcurrentHashMap<String, String>();
				seeAllRow.put("name", getString(R.string.all_categories));
				seeAllRow.put("icon",
						IPConstants.getKeySafely("category_see_all_row_icon_char"));
				seeAllRow.put("color",
						IPConstants.getKeySafely("category_see_all_row_icon_color"));

				mTempDataSet.add(seeAllRow);

				for (ConcurrentHashMap<String, String> map : mDataSet)
				{
					mTempDataSet.add(map);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return mTempDataSet;
		}
		else
		{
			return mDataSet;
		}
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String response)
	{
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try
		{
			JSONObject obj = new JSONObject(response);
			Iterator<?> keys = obj.keys();
			ConcurrentHashMap<String, String> map;

			// Cleared first, so a response without "next" ends paging.
			nextDataUrl = "";
			while (keys.hasNext())
			{
				String key = (String) keys.next();

				if (key.equalsIgnoreCase("data"))
				{
					JSONArray m_jArry = obj.getJSONArray("data");

					for (int i = 0; i < m_jArry.length(); i++)
					{
						JSONObject jo_inside = m_jArry.getJSONObject(i);
						Iterator<?> keysStepTwo = jo_inside.keys();

						map = new ConcurrentHashMap<String, String>();
						while (keysStepTwo.hasNext())
						{
							String innerKey = (String) keysStepTwo.next();
							if (!innerKey.equalsIgnoreCase("icon"))
							{
								map.put(innerKey, jo_inside.optString(innerKey));
							}

							// we assume that, response comes as mutli/single tier structure. if the first element has children and breack_category columns in the meta
							// then this refers to mutli tier structure
							// so compare for once to save app performance
							if (i == 0)
							{
								if (map.containsKey("childrens")
										&& map.containsKey("break_category_tree"))
								{
									isMulticategory = true;
								}
							}
						}

						mDataSet.add(map);
					} //end of nested json response
				}

				if (key.equals("adv_settings"))
				{
					JSONObject m_jObject = obj.getJSONObject("adv_settings");
					Iterator<?> keysSteptwo = m_jObject.keys();
					while (keysSteptwo.hasNext())
					{
						String advKey = (String) keysSteptwo.next();
						String keyValue = m_jObject.optString(advKey);
						if (Utils.isEmpty(keyValue))
						{
							adMap.put(advKey, "");
						}
						else
						{
							adMap.put(advKey, keyValue);
						}

					}
					setAd();
				}

				if (key.equalsIgnoreCase("next"))
				{
					nextDataUrl = obj.optString("next");
				}

				// loadMore still holds the previous page's result here, because it is updated only
				// after the loop. Deletions in a response fetched as a further page are therefore
				// ignored.
				if (!loadMore)
				{
					if (key.equalsIgnoreCase("deleted"))
					{
						if (mDeleteSet != null)
						{
							mDeleteSet.clear();
						}
						JSONArray m_jArry = obj.getJSONArray("deleted");

						for (int i = 0; i < m_jArry.length(); i++)
						{
							String deletedId = m_jArry.optString(i);
							mDeleteSet.add(deletedId);
						}
					}
				}
			}

			// More pages are expected only with at least 10 rows and a next link other than "EOF".
			// For example, 10 rows with a link give loadMore true, while 9 rows give loadMore
			// false and force nextDataUrl to "EOF" even when a link came back.
			this.sizeLimit = mDataSet.size();

			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF"))
			{
				loadMore = true;
				// With ptrTriggered cleared, onPrePostExecute for this same response clears the
				// old adapter only if genericLoad is set.
				ptrTriggered = false;
			}
			else
			{
				loadMore = false;
				nextDataUrl = "EOF";
			}

			String newResponse = null;
			newResponse = response;

			newResponse = newResponse.replace("\\u", "");
			JSONObject objHindiText = new JSONObject(newResponse);
			Iterator<?> keys1 = objHindiText.keys();
			while (keys1.hasNext())
			{
				String key = (String) keys1.next();
				if (key.equalsIgnoreCase("data"))
				{
					JSONArray m_jArry = objHindiText.getJSONArray(key);
					for (int i = 0; i < m_jArry.length(); i++)
					{
						JSONObject jo_inside = m_jArry.getJSONObject(i);
						Iterator<?> keysStepTwo = jo_inside.keys();

						if (mDataSet.size() > 0)
						{
							// Icons are matched to rows by array position, which holds because
							// both passes read the same "data" array in the same order.
							map = mDataSet.get(i);
							while (keysStepTwo.hasNext())
							{
								key = (String) keysStepTwo.next();
								if (key.equalsIgnoreCase("icon"))
								{
									map.put(key, jo_inside.optString(key));
								}
							}
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mDataSet = null;
		}

		return mDataSet;
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet)
	{
	}

	/**
	 * One load of a level or one further page. The constructor records the parent and also sets
	 * mParentId. Whether the result replaces or extends the list is decided by the activity's
	 * genericLoad field when the result arrives.
	 */
	private class CategoryRestAsyncTask extends AsyncTask
	{
		String parentId = "";

		CategoryRestAsyncTask(String parentId, boolean isGenericLoad)
		{
			super(CategoriesListActivity.this.getActivity(), false);
			this.parentId = parentId;
			CategoriesListActivity.this.mParentId = this.parentId;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The list stays hidden behind the progress dialog until onPrePostExecute or
			// offlineListView shows it again.
			mListView.setVisibility(View.GONE);
			CategoriesListActivity.this.showProgressDialog();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			CategoriesListActivity.this.Log("URL CALLED: " + params[0]);
			// Online, the UI update is only posted to the UI thread; the database write and the
			// deletions continue on this thread straight after it.
			if (haveNet)
			{
				String response = queryRESTurl(CategoriesListActivity.this.getActivity(), params[0], offlineBody, loadingDialog);
				mOnlineDataSet = parseJSON(response);

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onPrePostExecute(mOnlineDataSet);
					}
				});

				mDatabaseHelper.createOrUpdate(mOnlineDataSet, null, "app_categories", "YES");

				mDatabaseHelper.deleteData(mDeleteSet, "app_categories");
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						CategoriesListActivity.this.offlineListView(parentId);
					}
				});
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
		}

		/**
		 * Values are appended as they are. For example, component "news", parent "12" and hasIcon
		 * "1" give the base URL followed by
		 * "&component=news&parent_id=12&hasicon=1&client=android".
		 */
		@Override
		public String setupRequest()
		{
			String q = "";
			q = getBaseUrl("getcategories");
			q += "&component=" + component;
			q += "&parent_id=" + this.parentId;
			q += "&hasicon=" + hasIcon;
			q += "&client=android";
			return q;
		}

		/**
		 * Runs on the UI thread with the parsed rows. It either builds a new adapter (a replacing
		 * load) or appends the rows (a paging load), then updates the header, footer and
		 * visibility. A null set means the parse failed, so the cached rows for this task's parent
		 * are shown.
		 */
		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> LatestNewOnlineDataSet)
		{
			try
			{
				setTopTabBar();
				if (LatestNewOnlineDataSet != null)
				{
					// An adapter survives this step only when both ptrTriggered and genericLoad
					// are false, which is the page-append case.
					if ((ptrTriggered || genericLoad) && categoryArrayAdapter != null)
					{
						categoryArrayAdapter.clear();
						categoryArrayAdapter = null;
					}

					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					mDataSet = addSeeAllMap(LatestNewOnlineDataSet);

					// A new adapter receives the list with any see-all row added, while appends
					// add only the new rows, so the see-all row stays single and at the top.
					boolean isNewAdapter = categoryArrayAdapter == null;
					if (isNewAdapter)
					{
						categoryArrayAdapter = new CategoryArrayAdapter(CategoriesListActivity.this.getActivity(), row, mDataSet);
					}
					else
					{
						if (!genericLoad)
						{
							for(ConcurrentHashMap<String, String> map : LatestNewOnlineDataSet)
							{
								categoryArrayAdapter.add(map);
							}
						}
					}

					if (genericLoad) {
						offlineBody.setVisibility(View.GONE);
					}
					if (isNewAdapter)
					{
						mListView.setAdapter(categoryArrayAdapter);
					}

					if (isMulticategory && tableHeader != null && mListView.getHeaderViewsCount() > 0)
					{
						mListView.removeHeaderView(tableHeader);
					}

					// On the last page the footer is hidden, and a replacing load scrolls back to
					// the first row.
					if (!CategoriesListActivity.this.loadMore)
					{
						CategoriesListActivity.this.tableFooter.setVisibility(View.GONE);

						if (genericLoad)
						{
							mListView.setSelection(0);
						}
					}
				}
				else
				{
					CategoriesListActivity.this.offlineListView(parentId);
				}

				CategoriesListActivity.this.hideProgressDialog();
				mPullRefreshListView.onRefreshComplete();

				if (CategoriesListActivity.this.tableFooter.getVisibility() == View.GONE && !CategoriesListActivity.this.loadMore)
				{
					try
					{
						mListView.removeFooterView(CategoriesListActivity.this.tableFooter);
					}
					catch (Exception e)
					{
						// nothing
					}
				}

				// An empty first page or refresh shows the "nodata" state instead of the list.
				if (LatestNewOnlineDataSet != null && (LatestNewOnlineDataSet.size() != 0 || !(ptrTriggered || genericLoad)))
				{
					// For example, an appended page that comes back empty, with both flags false,
					// still keeps the list visible.
					mListView.setVisibility(View.VISIBLE);
				}
				else
				{
					handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				CategoriesListActivity.this.hideProgressDialog();
				isDataLoading = false;
			}
			// Cleared on every path so the scroll listener can request the next page.
			isDataLoading = false;
		}
	}

	/**
	 * Searches the online rows when there are any, otherwise the offline rows, and returns the
	 * last row whose uniqueid matches case-insensitively. The ItemNotFoundException raised for two
	 * empty sets is caught inside this method, so the caller then receives an empty map.
	 */
	public ConcurrentHashMap<String, String> getTabDataByUniqueID(String id) throws ItemNotFoundException
	{
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		try
		{
			if ((mOfflineDataSet == null || mOfflineDataSet.size() == 0)
					&& (mOnlineDataSet == null || mOnlineDataSet.size() == 0))
			{
				throw new ItemNotFoundException();
			}
			else
			{
				if (mOnlineDataSet != null && mOnlineDataSet.size() > 0)
				{
					for (ConcurrentHashMap<String, String> m : mOnlineDataSet)
					{
						if (m.get("uniqueid").equalsIgnoreCase(id))
						{
							map = m;
						}
					}
				}
				else
				{
					for (ConcurrentHashMap<String, String> m : mOfflineDataSet)
					{
						if (m.get("uniqueid").equalsIgnoreCase(id))
						{
							map = m;
						}
					}
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Rebuilds the tab bar. For root parent "0" it shows home plus the new tab, or only home when
	 * tabName is given. For a deeper parent it shows home, the stored tabs with duplicate names
	 * removed, and the new tab. Every case except the tabName one appends the new tab to
	 * mTabDataSet. Each tab gets tabClickListener, and the last tab is selected with the indicator
	 * moved to it. For example, Home → A (parent "0") → B (parent A's id) gives Home, A, B.
	 */
	private List<SingleTabView> manageTabs(ConcurrentHashMap<String, String> tabDataMap, String parentId, String tabName)
	{
		List<SingleTabView> tempTabs = new ArrayList<SingleTabView>();
		List<Object> tabList = new ArrayList<Object>();

		try
		{
			if (parentId.equalsIgnoreCase("0"))
			{
				if (Utils.isNotEmpty(tabName))
				{
					tabList.add(getHomeTab());
				}
				else
				{
					tabList.add(getHomeTab());
					tabList.add(tabDataMap);
					mTabDataSet.add(tabDataMap);
				}
			}
			else
			{
				tabList.add(getHomeTab());
				// get all the previous tabs
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminatedData = ManipulateDataSets
						.eliminateDuplicates(mTabDataSet, "name");
				Log("TABBAR: " + mTabDataSet.toString());
				Log("TABBAR: " + eliminatedData.toString());

				for (ConcurrentHashMap<String, String> map : eliminatedData)
				{
					tabList.add(map);
				}

				// add the new clicked tab in current new tabs dataset and add in tabs
				tabList.add(tabDataMap);
				mTabDataSet.add(tabDataMap);
			}

			tempTabs = dynamicTab.addTabs(tabList);
			int size = tempTabs.size();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					SingleTabView currentView = tempTabs.get(i);
					currentView.setOnClickListener(tabClickListener);
					if (i == (size - 1))
					{
						TabIndicatorView tivIndictor = (TabIndicatorView) dynamicTab
								.findViewById(R.id.tivIndictor);
						tivIndictor.setTabByIndex(i);
						currentView.setSelected(true);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return tempTabs;
	}

	/**
	 * Keeps the first index entries of mTabDataSet and rebuilds the bar as home plus those
	 * entries, selecting the last one. For example, with [A, B, C] and index 2, the result is
	 * Home, A, B.
	 */
	private List<SingleTabView> refreshTabs(int index)
	{
		// create a copy of mTabDataSet
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> clonedSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		clonedSet.addAll(mTabDataSet);

		mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		mTabDataSet.addAll(eliminateTabs(clonedSet, index));

		List<SingleTabView> tempTabs = new ArrayList<SingleTabView>();
		List<Object> tabList = new ArrayList<Object>();

		try
		{
			tabList.add(getHomeTab());
			for (ConcurrentHashMap<String, String> map : mTabDataSet)
			{
				tabList.add(map);
			}

			tempTabs = dynamicTab.addTabs(tabList);
			int size = tempTabs.size();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					SingleTabView currentView = tempTabs.get(i);
					currentView.setOnClickListener(tabClickListener);
					if (i == (size - 1))
					{
						TabIndicatorView tivIndictor = (TabIndicatorView) dynamicTab
								.findViewById(R.id.tivIndictor);
						tivIndictor.setTabByIndex(i);
						currentView.setSelected(true);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return tempTabs;
	}

	/**
	 * Returns a fresh map on each call. The tab listener treats an empty id, or an id equal to
	 * "home" ignoring case, as the root.
	 */
	private ConcurrentHashMap<String, String> getHomeTab()
	{
		ConcurrentHashMap<String, String> tabMap = new ConcurrentHashMap<String, String>();
		tabMap.put("name", "Home");
		tabMap.put("uniqueid", "Home");

		return tabMap;
	}

	private void setOnlyHomeTab()
	{

		// tabName "home" with parent "0" shows only the home tab and leaves mTabDataSet unchanged.
		manageTabs(getHomeTab(), "0", "home");
	}

	@Override
	public int getRowLayout()
	{
		return R.layout.category_list_row;
	}

	/**
	 * Copies the first index entries in order; index 0 gives an empty list.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminateTabs(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> cloned,
			int index)
	{
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminatedTabs = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		for (int i = 0; i < index; i++)
		{
			eliminatedTabs.add(cloned.get(i));
		}

		return eliminatedTabs;
	}

	/**
	 * A home tap resets the bar and the breadcrumbs and reloads root "0". Any other tap cuts the
	 * breadcrumbs down to the tapped position and reloads that category. genericLoad is set first
	 * in both cases, so the result replaces the list.
	 */
	private View.OnClickListener tabClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			try
			{
				SingleTabView tabView = (SingleTabView) v;
				// The view tag must be a numeric string; anything else throws, and the catch below
				// swallows it.
				int index = Integer.valueOf((String) tabView.getTag());
				String id = (String) tabView.getTag(R.id.id);

				ConcurrentHashMap<String, String> mapData = new ConcurrentHashMap<String, String>();
				{
					
					genericLoad = true;
					if(Utils.isEmpty(id) || id.equalsIgnoreCase("home"))
					{  
						setOnlyHomeTab();
						mTabDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
						
						categoryTask = new CategoryRestAsyncTask("0", false);
						categoryTask.run(categoryTask.setupRequest());
					}
					else
					{
						refreshTabs(index);
						categoryTask = new CategoryRestAsyncTask(id, genericLoad);
						categoryTask.run(categoryTask.setupRequest());
					}

				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}
	};

	/**
	 * Returns an empty string for an empty pid or when no tabs exist. Otherwise it returns the
	 * current tab's name, or at root level "products" for product components and the component
	 * name for the rest.
	 */
	public String getParentName(String pid)
	{
		String name = "";
		if (Utils.isNotEmpty(pid) && currentTabs.size() > 0)
		{
			int index = getCurrentTabIndex();

			if (index > 0)
			{
				name = currentTabs.get(index).getTabName();
			}
			else
			{
				name = (component.contains("products")) ? "products" : component;
			}
		}

		return name;
	}

	private int getCurrentTabIndex()
	{
		// Shifts the tab bar's index down by one. For example, a reported 2 becomes 1, and 0
		// becomes -1.
		return dynamicTab.getCurrentTabIndex() - 1;
	}

	/**
	 * Returns parent_id from the row at index of the online set, or of the offline set when the
	 * online one is empty. Errors, including two empty sets, are caught here and give null.
	 */
	private String getParentId(int index) throws ItemNotFoundException
	{
		ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
		try
		{
			if ((mOfflineDataSet == null || mOfflineDataSet.size() == 0)
					&& (mOnlineDataSet == null || mOnlineDataSet.size() == 0))
			{
				throw new ItemNotFoundException();
			}
			else
			{
				if (mOnlineDataSet != null && mOnlineDataSet.size() > 0)
				{
					map = mOnlineDataSet.get(index);
				}
				else
				{
					map = mOfflineDataSet.get(index);
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return map.get("parent_id");
	}

	@Override
	protected void onDestroy()
	{
		// Both tasks are cancelled before the activity is torn down.
		if (categoryTask != null)
			categoryTask.cancel(true);

		if (loadMoreTask != null)
			loadMoreTask.cancel(true);

		super.onDestroy();
	}

	private void setTopTabBar()
	{
		// Only multi-tier lists show the tab bar. Before the first row tap it is reset to the
		// single home tab on every call.
		if (isMulticategory)
		{
			tabIndicatorLayout.setVisibility(View.VISIBLE);

			if (!isListItemClicked)
			{
				setOnlyHomeTab();
			}
		}
		else
		{
			tabIndicatorLayout.setVisibility(View.GONE);
		}
	}
}
