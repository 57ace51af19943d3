/*
 * Shows a product catalogue in a pull-to-refresh grid, loading pages from a REST endpoint and
 * falling back to the local database when there is no network. onCreate reads location_id, then
 * onCreateContentView wires the listeners and starts the first ProductsRestAsyncTask, whose URL
 * comes from setupRequest. The task parses the response on a background thread, hands the rows to
 * onPrePostExecute on the UI thread to replace or extend the adapter, then stores them in the
 * database. Inherited flags (genericLoad, ptrTriggered, loadMore, isDataLoading, haveNet) are
 * shared by the listeners and the task and decide whether a result replaces the grid or is
 * appended. Tapping an item opens the product detail controller with arguments taken from the
 * intent or from stored preferences.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;

public final class EComProductsGridViewActivity extends ZenteTixListActivity{
	
	private GridView mGridView;
	private PullToRefreshGridView mPullRefreshGridView;
	private ProductsRestAsyncTask productsTask;
	private ProductsRestAsyncTask loadMoreTask;
	private ProductsGridViewAdapter mProductsGridViewAdapter;
	private String location_id = "";
	private View mView;
	private String relation_id = "";
	private String relation_type = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// location_id must be set before onCreateContentView, because setupRequest and
		// offlineListView read it; a missing bundle value becomes the empty string, meaning no
		// location filter.
		this.location_id = Utils.getBundleValue(getIntent(), "location_id") != null ?
				Utils.getBundleValue(getIntent(), "location_id").toString() : "";
		setContentView(R.layout.products_grid_view, R.id.grid_view_container);
		mView = findViewById(R.id.grid_view_container);
		onCreateContentView();
		hideProgressDialog();
	}
	
	@Override
	public void onCreateContentView(){

		try
		{
			 // The row layout id is kept in row and later handed to every ProductsGridViewAdapter
			 // built on this screen.
			 row = getRowLayout();
			 
			 if (IPConstants.app_settings.containsKey("app_custom_product_bg"))
				{
					bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"), true, null);
				}
			// The map button is hidden, but its listener is still attached.
			if(wantGPS && mappa != null){		
				mappa.setVisibility(View.GONE);
				mappa.setOnClickListener(mapListener);
				}
				
				// The category spinner starts hidden on uncategorised screens;
				// setCategoryIconVisibility shows it later once the database holds more than one
				// category.
				if(spinner != null){
					if(!isCategorised){
						spinner.setVisibility(View.GONE);
						spinner.setOnClickListener(changeCategoryListener);
					}
				}
				if(isCategorised){
					if(mBackButton != null){
						mBackButton.setVisibility(View.VISIBLE);
						mBackButton.setOnClickListener(backListener);
					}
				}
			
			//LOAD AGAIN THE LIST IF THE USER CLICKS ON REFRESH
			tvRetry.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try{
						// Retry repeats a first-page load: genericLoad true with ptrTriggered
						// false makes onPrePostExecute build a new adapter and scroll to the top.
						// Without a connection it only records haveNet as false and shows nothing
						// new.
						if(haveNetConnection()){
							haveNet = true;
							genericLoad = true;
							ptrTriggered = false;
							if(offlineBody != null)
								offlineBody.setVisibility(View.GONE);

							if(loadingDialog != null){
								showProgressDialog();
							}
							// The previous first-page task is cancelled so that its queued UI
							// update is skipped through the isCancelled check and cannot overwrite
							// the new result.
							if(productsTask != null){
								productsTask.cancel(true);
							}

							productsTask = new ProductsRestAsyncTask(category_id,genericLoad);
							String url = productsTask.setupRequest();
							Logger.onChannel(Channel.DEBUG,"# CALLING PRODUCTS WITH URL : " +url );
							productsTask.run(url);
						}else{
							haveNet = false;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			
			mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
			mGridView = mPullRefreshGridView.getRefreshableView();
			mGridView.setPadding(8, 8, 5, 8);
			mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// ptrTriggered must be set before the task runs: resetParams leaves
					// genericLoad false, so ptrTriggered alone makes onPrePostExecute replace the
					// adapter instead of appending to it.
					ptrTriggered = true;

					resetParams();

					if(productsTask != null){
						productsTask.cancel(true);
					}
					if(loadMoreTask != null){
						loadMoreTask.cancel(true);
					}

					productsTask = new ProductsRestAsyncTask(category_id,genericLoad);
					String url = productsTask.setupRequest();
					Logger.onChannel(Channel.DEBUG,"# CALLING PRODUCTS WITH URL : " +url );
					productsTask.run(url);

				}
				// Pulling up does nothing; further pages are loaded by the scroll listener
				// instead.
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

				}
			});
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					//LAUNCH DETAIL
					try{
						// The grid's row id is narrowed to int and mapped to the product's unique
						// id; an empty id opens nothing.
						String uniqueID = getUniqueId(NumberUtils.safeLongToInt(id));

						if(StringUtils.isNotEmpty(uniqueID)){
							Intent intent = null;
							// The detail screen's class is looked up by controller name through
							// the Factory rather than referenced directly.
							intent = new Intent(EComProductsGridViewActivity.this,Factory.of(Controller.class).getControllerClass("ProductDetailAdvancedViewController"));
							intent.putExtra("uniqueid",uniqueID);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);
							Object controllerArgs = null;
							Object contextArgs = null;
							Object legacyArgs = null;

							// The three argument values are first taken from the intent that
							// opened this screen. A failure is only logged and leaves the
							// remaining values null.
							try {
								controllerArgs = Utils.getBundleValue(getActivity().getIntent(), "controller_args");
								contextArgs = Utils.getBundleValue(getActivity().getIntent(), "context_args");
								legacyArgs = Utils.getBundleValue(getActivity().getIntent(), "legacy_args");
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 1 IN controller_args : " + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 1 IN context_args : " + (contextArgs != null ? contextArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : " + (legacyArgs != null ? legacyArgs.toString() : "<null>"));
							}catch (Exception e) {
								e.printStackTrace();
							}

							try {
								// When controller_args exists it is parsed as a JSON object, and
								// its context_args and legacy_args entries replace the intent's
								// values, becoming null when a key is absent. If parsing fails,
								// the map stays null, the get calls throw and are caught, and the
								// intent's values are kept.
								if(controllerArgs != null){
									LinkedTreeMap<String, Object> controllerArgsMap = null;

									try {
										controllerArgsMap = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(controllerArgs.toString(), LinkedTreeMap.class);
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {
										contextArgs = controllerArgsMap.get("context_args");
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										legacyArgs = controllerArgsMap.get("legacy_args");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 2 IN controller_args : " + (controllerArgs != null ? controllerArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 2 IN context_args : " + (contextArgs != null ? contextArgs.toString() : "<null>"));
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : " + (legacyArgs != null ? legacyArgs.toString() : "<null>"));

							}catch (Exception e) {
								e.printStackTrace();
							}

							// Values that are still null fall back to the last ones saved in
							// preferences, so a detail screen opened from a screen without
							// arguments reuses the most recent ones.
							if(controllerArgs == null){
								controllerArgs = AppPreference.getInstance(EComProductsGridViewActivity.this).getString("controller_args");
							}
							if(contextArgs == null){
								contextArgs = AppPreference.getInstance(EComProductsGridViewActivity.this).getString("context_args");
							}
							if(legacyArgs == null){
								legacyArgs = AppPreference.getInstance(EComProductsGridViewActivity.this).getString("legacy_args");
							}

							// Each non-null value is passed to the detail intent as a string and
							// also saved back to preferences for later launches.
							if(controllerArgs != null){
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : PASSING IN controller_args : " + controllerArgs.toString());
								Utils.copyBundleValue("controller_args", controllerArgs.toString(), intent);
								AppPreference.getInstance(EComProductsGridViewActivity.this).putString("controller_args", controllerArgs.toString());
							}
							if(contextArgs != null){
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : PASSING IN context_args : " + contextArgs.toString());
								Utils.copyBundleValue("context_args", contextArgs.toString(), intent);
								AppPreference.getInstance(EComProductsGridViewActivity.this).putString("context_args", contextArgs.toString());
							}
							if(legacyArgs != null){
								Logger.onChannel(Channel.DEBUG,"# BASEAPPACTIVITY : PASSING IN legacy_args : " + legacyArgs.toString());
								Utils.copyBundleValue("legacy_args", legacyArgs.toString(), intent);
								AppPreference.getInstance(EComProductsGridViewActivity.this).putString("legacy_args", legacyArgs.toString());
							}

							startActivity(intent);
							// When the third ad flag is set, an ad is requested once the detail
							// screen has been started.
							if(adBools[2]){
								if(mManager != null){
									mManager.requestAdAndShow(2000L);
								}
							}
						}

					} catch (ItemNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});

			// The grid header is added only when the setting equals "yes", ignoring case.
			if((IPConstants.app_settings.containsKey("product_gridview_has_header")))
			{
				if((IPConstants.getKeySafely("product_gridview_has_header")).equalsIgnoreCase("yes")){
					addGridViewHeader(R.id.header);	
					setTableHeaderTitle("products");
				}
			}
			// The footer's progress image spins continuously; the listeners control its visibility
			// so that it shows only while another page is loading.
			LinearLayout footerRipper = (LinearLayout) findViewById(R.id.footer);
			mRotateAnimation = CustomProgressBar.getAnimation();
			tableFooter = (LinearLayout)getLayoutInflater().inflate(R.layout.gridview_footer,
					null,false);
			mPBarImageView = (ImageView) tableFooter.findViewById(R.id.pBar_image);
			tableFooter.setGravity(Gravity.CENTER);
			footerRipper.addView(tableFooter);
			mPBarImageView.startAnimation(mRotateAnimation);

			mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
				{
					try{
						// When every item fits on screen there is nothing to scroll to, so the
						// footer is hidden.
						if(visibleItemCount == totalItemCount){
							tableFooter.setVisibility(View.GONE);
						}

						// firstVisibleItem + 1 + visibleItemCount > totalItemCount holds exactly
						// when the last item is on screen. With first 10 and 6 visible, 17 > 16 is
						// true for 16 items, but 17 > 17 is false for 17 items.
						boolean reachedEnd = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

						// Requiring a non-idle scroll state means scroll callbacks made while
						// idle, such as those after layout, never start a page load. isDataLoading
						// stops a second request while one is still running.
						if(reachedEnd && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE)
						{
							// genericLoad false tells onPrePostExecute to append the page to the
							// existing adapter.
							genericLoad = false;
							
							try{
								if(loadMore && haveNetConnection()){
									haveNet = true;
									try{
										// An empty nextDataUrl or the value "EOF" means there are
										// no more pages, so nothing is requested.
										if(Utils.isNotEmpty(nextDataUrl)){
											if(!nextDataUrl.equalsIgnoreCase("EOF")){
												// Set before the task runs. It is cleared again
												// once the load ends, whether or not it succeeds.
												isDataLoading = true;
												if(loadMoreTask != null){
													loadMoreTask.cancel(true);
												}
												loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
												loadMoreTask.run(nextDataUrl);
												tableFooter.setVisibility(View.VISIBLE);
											}
										}
									}catch(RejectedExecutionException e){
										// If starting the task fails, the flag is cleared and the
										// footer hidden so that a later scroll can try again.
										isDataLoading = false;
										tableFooter.setVisibility(View.GONE);
									}catch(Exception e){
										isDataLoading = false;
										tableFooter.setVisibility(View.GONE);
									}
								}else{
									haveNet  = false;
									tableFooter.setVisibility(View.GONE);
								}
							}catch(IllegalStateException e){
								e.printStackTrace();
								tableFooter.setVisibility(View.GONE);
							}

						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) 
				{
					// The stored state is what onScroll checks to tell a user scroll from an idle
					// callback.
					mCurrentScrollState = scrollState;
				}
			});


			
			genericLoad = true;
			ptrTriggered = false;

			// Any tasks still held are cancelled before the first load so that their results
			// cannot reach the grid.
			if(productsTask != null){
				productsTask.cancel(true);
			}

			if(loadMoreTask != null){
				loadMoreTask.cancel(true);
			}

			// haveNet comes from the inherited state. Without a network, or while a load is still
			// running, the grid is filled from the database. The grid stays hidden until
			// onPrePostExecute makes it visible.
			if(haveNet && genericLoad && !isDataLoading){
				haveNet = true;
				mGridView.setVisibility(View.GONE);
				productsTask = new ProductsRestAsyncTask(category_id,genericLoad);
				String url = productsTask.setupRequest();
				Logger.onChannel(Channel.DEBUG,"# CALLING PRODUCTS WITH URL : " +url );
				productsTask.run(url);

			}else{
				offlineListView();
			}
		}catch(NumberFormatException e)
		{
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mView,offlineBody,loadingDialog,"nodata");

		}catch(Resources.NotFoundException e)
		{
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mView,offlineBody,loadingDialog,"nodata");

		}catch(Exception e)
		{
			e.printStackTrace();
			hideProgressDialog();
			handleExceptions(mView,offlineBody,loadingDialog,"nodata");

		}
	}
	
	@Override
	public void resetParams(){
		// Both flags are cleared so that loading more pages waits until a response sets loadMore
		// again. The adapter is dropped only when online; offline, the current grid stays in
		// place.
		genericLoad = false;
		loadMore = false;
	    
		if(haveNetConnection()){
			haveNet = true;
			if(mProductsGridViewAdapter != null){
				mProductsGridViewAdapter.clear();
				mProductsGridViewAdapter = null;
			}
		}else{
			haveNet = false;
		}
		removePushExtras();
		// The next-page URL is emptied so the scroll listener requests nothing until a new one is
		// set.
		nextDataUrl = "";
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mServerDataSet) {
		
	}
	
	@Override
	public void setVariablesForDataSets(){
		
	}
	@Override
	public void offlineListView() {
		// Builds the grid from stored products. location_id and category_id each narrow the query
		// when present, and an empty category string means all categories.
		haveNet = false;
		Cursor cursor = null;
	
		try{
			
			if(Utils.isNotEmpty(location_id)){
				if(Utils.isNotEmpty(category_id)){
					cursor = mDatabaseHelper.getFilteredProductsExt(category_id, location_id);
				}else{
					cursor = mDatabaseHelper.getFilteredProductsExt("", location_id);
				}
				
			}else{
				if(Utils.isNotEmpty(category_id)){
					cursor = mDatabaseHelper.getFilteredProductsExt(category_id);
				}else{
					cursor = mDatabaseHelper.getFilteredProductsExt("");
				}
				
			}
			if(cursor.getCount() > 0)
			{
				offlineBody.setVisibility(View.GONE);
				mOfflineDataSet = converter(cursor);
				mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(),row,converter(cursor),wantGPS,haveNet,gps);
				mGridView.setAdapter(mProductsGridViewAdapter);
				mGridView.setVisibility(View.VISIBLE);
				// The offline notice appears only after a pull-to-refresh, not on the first load.
				if(ptrTriggered)
					showOfflineToast();
			}else
			{
				// With no stored rows, the screen shows "nodata" when a connection exists and
				// "nonet" otherwise.
				if(haveNetConnection())
				{
					handleExceptions(mView,offlineBody,loadingDialog,"nodata");
				}else
				{
					handleExceptions(mView,offlineBody,loadingDialog,"nonet");
				}
			}
			setCategoryIconVisibility();
		}catch(Exception e){
			e.printStackTrace();
			handleExceptions(mView,offlineBody,loadingDialog,"nodata");
		}finally{
			if(cursor != null)
				Utils.manageCursor(cursor);
			isDataLoading = false;
		}
		
		// Runs after the finally block, so the dialog and the pull indicator are reset on every
		// path.
		hideProgressDialog();
		mPullRefreshGridView.onRefreshComplete();
	}

	@Override
	public int getRowLayout()
	{
		 return R.layout.product_grid_item;

	}
	
	/**
	 * One request per instance: the activity builds it, calls setupRequest for the URL (or passes
	 * nextDataUrl directly), then run. Results reach the grid through onPrePostExecute.
	 */
	private class ProductsRestAsyncTask extends AsyncTask{
		
		/**
		 * This copy of the category, fixed when the task is built, shadows the activity's field
		 * and is what setupRequest uses.
		 */
		String category_id= "";
		
		ProductsRestAsyncTask(String category_id, boolean generic) {
			super(getActivity(), false);
			this.category_id = category_id;
		}
	
		@Override
		protected Void doInBackground(String... params) {
			Log("URL CALLED: " + params[0]);
			
	    	try{

	    		// haveNet is read when the background work starts, so a connection lost after the
	    		// task was created sends it to the offline grid.
	    		if(haveNet){

	    			// Runs off the UI thread, so the adapter update is posted to the UI thread.
	    			// The rows are written to the database after that is posted, so the grid does
	    			// not wait for the write. A task cancelled meanwhile leaves the grid alone.
	    			final CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet = parseJSON(queryRESTurl(getActivity(), params[0],offlineBody,loadingDialog));

	    			runOnUiThread(new Runnable() {

	    				@Override
	    				public void run() {
	    					if(!isCancelled()) onPrePostExecute(mDataSet);
	    				}
	    			});
	    			mDatabaseHelper.createOrUpdate(mDataSet,null,"app_products","NO");
	    			mDatabaseHelper.deleteData(mDeleteSet,"app_products");
	    		}else{
	    			// offlineListView touches views, so it is posted to the UI thread.
	    			runOnUiThread(new Runnable() {

						@Override
						public void run() {
							offlineListView();
						}
					});
	    		}
	    	}catch (Exception ex) {
	    		// A failed request or parse clears the loading flag so that paging can retry, and
	    		// shows the "nonet" state.
	    		ex.printStackTrace();
	    		isDataLoading = false;
	    		handleExceptions(mView,offlineBody,loadingDialog,"nonet");
	    	}
	    	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try
			{
				setCategoryIconVisibility();
			}catch (Exception e) {
			}
		}
		
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> dataSet)
		{
			// A pull or a first-page load discards the old adapter and builds a new one from this
			// page. A scroll load keeps the adapter and appends each row. A null dataSet leaves
			// the adapter unchanged.
			try{
				if(dataSet != null){
					if(ptrTriggered || genericLoad){
						if(mProductsGridViewAdapter != null ){
							mProductsGridViewAdapter.clear();
							mProductsGridViewAdapter = null;
						}
					}
					if(mProductsGridViewAdapter == null){
						mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(), row, dataSet, wantGPS, haveNet, gps);
						mGridView.setAdapter(mProductsGridViewAdapter);
					} else {
						for(ConcurrentHashMap<String,String> item : dataSet){
							mProductsGridViewAdapter.add(item);
						}
					}
					if(genericLoad){
						offlineBody.setVisibility(View.GONE);
					}
					// When no further page is expected, the footer is hidden, and a first-page
					// load also scrolls back to the first item.
					if(!loadMore){
						tableFooter.setVisibility(View.GONE);
						if(genericLoad){
							mGridView.setSelection(0);
						}
					}
				}
				mPullRefreshGridView.onRefreshComplete();

				hideProgressDialog();

				// An empty first page or refresh hides the grid and shows the "nodata" state. A null
				// dataSet or an empty later page leaves the grid visible.
				if(dataSet != null && dataSet.size() == 0 && (ptrTriggered || genericLoad))
				{
					mGridView.setVisibility(View.GONE);
					handleExceptions(mView,offlineBody,loadingDialog,"nodata");			
				}else
				{
					mGridView.setVisibility(View.VISIBLE);
				}

			}catch(Exception e){
				e.printStackTrace();
				isDataLoading = false;
			}

			// Cleared after the try block so that the scroll listener can request the next page
			// whether or not this update succeeded.
			isDataLoading = false;
		}

	
		/**
		 * Builds the products URL from the base "getproductsext" URL. location_id takes
		 * precedence, then the task's category, then the children of parent_id when break_tree is
		 * "yes", and otherwise the plain list. For example, with no location and category "a b",
		 * it appends "&category_id=a+b&lat=0.0&lng=0.0", because URLEncoder turns the space into
		 * "+".
		 */
		@Override
		public String setupRequest() 
		{
			String url ="";
			try{
				
				try{
					// Each call reads the relation values from the intent again and then prefixes
					// any non-empty value with its query key, so it can be appended directly.
					relation_id = Utils.getBundleValue(getIntent(), "relation_id").toString();
					relation_type = Utils.getBundleValue(getIntent(), "relation_type").toString();
				}catch(Exception e){
					e.printStackTrace();
				}
				if(relation_id != null && relation_id.length() > 0){
					relation_id = "&relation_id="+relation_id;
				}
				if(relation_type != null && relation_type.length() > 0){
					relation_type = "&relation_type="+relation_type;
				}
				
				double lat1=0;
				double lng1=0;
				
				// Coordinates come from GPS only when the intent's has_distance extra is "yes";
				// otherwise both are sent as 0.0.
				if(getIntent().hasExtra("has_distance") && Utils.isNotEmpty(
						getIntent().getStringExtra("has_distance"))){
					if((getIntent().getStringExtra("has_distance")).
							equalsIgnoreCase("yes")){
						lat1 = gps.getLatitude();
						lng1 = gps.getLongitude();
					}
					
				}
	
			
				if(location_id.length() > 0){
					url = getBaseUrl("getproductsext")+"&lat=" + lat1 + "&lng=" + lng1 + "&location_id=" + location_id + relation_id + relation_type;
				}else if(Utils.isNotEmpty(category_id)){
					String catID = URLEncoder.encode(category_id,"UTF-8");
					url = getBaseUrl("getproductsext")+"&category_id="+catID+"&lat=" + lat1 + "&lng=" + lng1    + relation_id + relation_type;
				}else if(Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)){
					String id = "";
					try {
						id = URLEncoder.encode(parent_id, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					url = getBaseUrl("getproductsext")+"&childrens_of="+id+"&lat=" + lat1 + "&lng=" + lng1   + relation_id + relation_type;
				}else{
					url = getBaseUrl("getproductsext")+"&lat=" + lat1 + "&lng=" + lng1 + relation_id + relation_type;
				}
				
			}catch(UnsupportedEncodingException exx){
				exx.printStackTrace();
			}
			return url;
		}
	}


	@Override
	protected void onDestroy() {
		// Both tasks are cancelled so that a grid update posted after the screen closes is skipped
		// by the isCancelled check.
		if(productsTask != null){
			productsTask.cancel(true);
		}
		if(loadMoreTask != null){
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
	 * Shows the category picker built from the stored product categories. When it is dismissed,
	 * the chosen category reloads the grid from the database.
	 */
	private void showPopup(EComProductsGridViewActivity activity)
	{
		if(activity != null){
			try
			{
				Cursor cursor = null;

				cursor = mDatabaseHelper.getProductsExtCategory();

					window = new CategoryPopup(activity,cursor);
				
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						if(window != null){
							try{

								String selectedCategory = window.getCategory();
								if(Utils.isNotEmpty(selectedCategory)){
									// Choosing the "all categories" entry becomes an empty filter,
									// matching every category.
									if(selectedCategory.equalsIgnoreCase(getString(R.string.all_categories))){
										selectedCategory = "";
									}

									Cursor cursor = Utils.isNotEmpty(location_id) ? mDatabaseHelper.getFilteredProductsExt(selectedCategory,location_id)
											: mDatabaseHelper.getFilteredProductsExt(selectedCategory);

									CopyOnWriteArrayList<ConcurrentHashMap<String,String>> dataSet = converter(cursor);
									// If the conversion returns null, the previous mOnlineDataSet
									// is shown again.
									if(dataSet != null){
										mOnlineDataSet = dataSet;
									}

									mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(), row, mOnlineDataSet, wantGPS,haveNet, gps);

									mGridView.setAdapter(mProductsGridViewAdapter);
									Utils.manageCursor(cursor);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				});
				Utils.manageCursor(cursor);

			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Opens the category picker when the spinner is tapped.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			showPopup(EComProductsGridViewActivity.this);
		}
	};
	
	/**
	 * Shows the spinner on uncategorised screens once the database holds more than one category
	 * row; this method never hides it.
	 */
	private void setCategoryIconVisibility(){
		if(mDatabaseHelper != null){
			Cursor c = null;
			
			
				c = mDatabaseHelper.getProductsExtCategory("");
			
			
			Log("COUNT: "+c.getCount());
			if(c != null){
				if(c.getCount() > 1){
					if(spinner != null){
						if(!isCategorised){
							spinner.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			Utils.manageCursor(c);
		}
	}
	
	
}
