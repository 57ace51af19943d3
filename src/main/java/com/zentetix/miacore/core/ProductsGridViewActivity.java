/*
 * Shows a product grid that loads pages of products from a REST endpoint and falls back to the
 * local database when there is no network. onCreate reads the location id, then
 * onCreateContentView wires the retry button, pull-down refresh, item clicks and scroll paging,
 * and starts the first load or the offline path. Each ProductsRestAsyncTask fetches and parses one
 * URL in the background, passes the rows to onPrePostExecute on the UI thread, then saves them to
 * the database. The shared flags genericLoad, ptrTriggered, loadMore, isDataLoading and haveNet
 * decide whether results replace the grid or are appended. The category popup filters rows from
 * the database and reuses onPrePostExecute to show them.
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

public class ProductsGridViewActivity extends ZenteTixListActivity {
	
	/**
	 * Task for the next page during scroll paging, kept apart from productsTask so a pull-down
	 * refresh can cancel both.
	 */
	private ProductsRestAsyncTask loadMoreTask;
	private GridView mGridView;
	private ProductsGridViewAdapter mProductsGridViewAdapter;
	private PullToRefreshGridView mPullRefreshGridView;
	/**
	 * Task for a full (re)load: the initial load, retry, pull-down refresh, and the one built by
	 * the category popup.
	 */
	private ProductsRestAsyncTask productsTask;
	
	/**
	 * Empty means no location filter; when non-empty, setupRequest uses it ahead of any category.
	 */
	private String location_id = ""; // LOCATION_ID
	/**
	 * Set when the popup picks a category; while non-empty, onScroll returns at once, so scroll
	 * paging is off for a filtered list.
	 */
	private String current_category_id = "";
	
	private View mView; 
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Location ID // location_id
		location_id = (Utils.getBundleValue(getIntent(), "location_id") != null ? Utils.getBundleValue(getIntent(), "location_id").toString() : "");
		
		setContentView(R.layout.products_grid_view, R.id.grid_view_container);
		mView = findViewById(R.id.grid_view_container);
		
		// Called directly so all listeners are in place before the first load starts at the end of
		// that method.
		onCreateContentView();
	}
	
	@Override
	public void onCreateContentView(){ 
		try{
			// Row layout id handed to every adapter built here.
			row = getRowLayout();
			
			if(IPConstants.app_settings.containsKey("app_custom_product_bg")){
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_product_bg"), true, null);
			}
			
			// The map control stays hidden here but already gets its click listener.
			if(wantGPS && mappa != null){
				 mappa.setVisibility(View.GONE);
				 mappa.setOnClickListener(mapListener);
			}
		    
		    if(spinner != null){
		    	 spinner.setOnClickListener(changeCategoryListener);
		    }
		    
		    // Retry only runs with a network connection; it sets genericLoad and clears
		    // ptrTriggered so the response replaces the grid.
		    tvRetry.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v){
					try{
						if(haveNetConnection()){
							haveNet = true;
							
							genericLoad = true;
							ptrTriggered = false;
							
							if(offlineBody != null){
								offlineBody.setVisibility(View.GONE);
							}
							
							if(loadingDialog != null){
								showProgressDialog();
							}
							
							// The running task is cancelled before a new one takes its place in
							// productsTask.
							if(productsTask != null){
								productsTask.cancel(true);
							}
							
							// The constructor also writes genericLoad back to the activity field
							// (see the task constructor).
							productsTask = new  ProductsRestAsyncTask(category_id , genericLoad);
							
							String url = productsTask.setupRequest();
							
							Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : " + url);
							
							productsTask.run(url);
							
						}
						else{
							haveNet = false;
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid); // INIZIALIZZO IL PullToRefreshGridView
		    mGridView = mPullRefreshGridView.getRefreshableView(); // EFFETTUO IL BIND DELLA GRIDVIEW CON LA SUA VIEW GRAFICA
		    mGridView.setPadding(8, 8, 5, 8);
		    
		    // SET UP PULL DOWN REFRESHER TO RECEIVE NEW PAGES
		    mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>(){
				
		    	public void onPullDownToRefresh(final PullToRefreshBase<GridView> refreshView) {
		            
		            // Clearing the category filter turns scroll paging back on.
		            current_category_id = "";
		            
		            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		            
		            // Update the LastUpdatedLabel
		            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		            
		            // With ptrTriggered true, onPrePostExecute clears the old adapter. resetParams
		            // sets genericLoad to false, so the refreshed list does not jump back to the
		            // top.
		            ptrTriggered = true;
					resetParams();
					
					if(productsTask != null){
						productsTask.cancel(true);
					}
					
					if(loadMoreTask != null){
						loadMoreTask.cancel(true);
					}
					
					// Built with genericLoad already false after resetParams, so the constructor
					// keeps it false.
					productsTask = new  ProductsRestAsyncTask(category_id , genericLoad);
					
					String url = productsTask.setupRequest();
					
					Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : " + url);
					
				    productsTask.run(url);
		        }
				
				// Pull-up does nothing; more pages come from onScroll.
				public void onPullUpToRefresh(final PullToRefreshBase<GridView> refreshView){
				}
			});
			
		    // SET ON ITEM CLICK
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            
	            public void onItemClick(final AdapterView<?> parent, final View viw, final int position, final long id){
	            	try{
	            		// The row id is narrowed to an int before lookup; an empty unique id opens
	            		// nothing.
	            		String uniqueid = getUniqueId(NumberUtils.safeLongToInt(id));
	            		
	            		if(StringUtils.isNotEmpty(uniqueid)){
	            			Intent i = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("productdetailviewcontroller"));
	            			i.putExtra("uniqueid", uniqueid);
	            			i.putExtra("adMap", adMap);
	            			i.putExtra("isChild", true);
	            			
	            			startActivity(i);
	            			
	            			// Third ad flag: after opening the detail screen, an ad is requested
	            			// when an ad manager exists.
	            			if(adBools[2] && mManager != null){
	            				mManager.requestAdAndShow(2000L);
	            			}
	            		}
	            	}
	            	catch(ItemNotFoundException e){
	                    e.printStackTrace();
	                } 
	            	catch(Exception e){
		                e.printStackTrace();
		            }
	            }
	        });
			
			// SET THE HEADER
			if(IPConstants.app_settings.containsKey("product_gridview_has_header") && IPConstants.getKeySafely("product_gridview_has_header").equalsIgnoreCase("yes")){
				setTableHeaderTitle("products");
			}
			
			// ADD A FOOTER TO A GRIDVIEW
			LinearLayout footer = (LinearLayout)findViewById(R.id.footer);
			
			mRotateAnimation = CustomProgressBar.getAnimation();
			
			// The footer holds a spinning image; it is shown while a page loads and hidden
			// otherwise.
			tableFooter = (LinearLayout)getLayoutInflater().inflate(R.layout.gridview_footer, null);
			mPBarImageView = (ImageView)tableFooter.findViewById(R.id.pBar_image);
			
			tableFooter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			footer.addView(tableFooter);
			
			mPBarImageView.startAnimation(mRotateAnimation);
		
			// SET ON SCROLL LISTENER FOR LOAD MORE PRODUCTS
			mGridView.setOnScrollListener(new AbsListView.OnScrollListener(){

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
					
					// SE NON E' PAGINATO ESCO SUBITO DAL SISTEMA DI PAGINAZIONE
					if(current_category_id.length() > 0){
						return;
					}
							
					try{							
						// IMPLEMENTO LA PAGINAZIONE DELLA LISTA
						if(visibleItemCount == totalItemCount){
							tableFooter.setVisibility(View.GONE);
						}
				
						// True once the last item is visible. Example: first=10 and visible=6 show
						// items 10 to 15. With total=16, 10+1+6=17>16 is true; with total=17,
						// 17>17 is false.
						boolean reachedEnd = (firstVisibleItem + 1 + visibleItemCount) > totalItemCount;
						
						// The scroll-state check skips onScroll calls from layout passes without
						// user scrolling; isDataLoading blocks a second request while one is in
						// flight.
						if(reachedEnd && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE){
							// False so the next page is appended to the adapter instead of
							// replacing it.
							genericLoad = false;
									
							// FLUSSO DI CARICAMENTO DATA ON SCROLL CON TRY CATH
							try{
								if(loadMore && haveNetConnection()){
									haveNet = true;
									
									try{
										// The literal "EOF" in nextDataUrl marks that there are no
										// more pages.
										if(Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")){
											isDataLoading = true;
											
											if(loadMoreTask != null){
												loadMoreTask.cancel(true);
											}
											
											loadMoreTask = new ProductsRestAsyncTask(category_id, genericLoad);
											loadMoreTask.run(nextDataUrl);
											
										}
											
										tableFooter.setVisibility(View.VISIBLE);
									}
									catch(RejectedExecutionException r){
										tableFooter.setVisibility(View.GONE);
									}
									catch(Exception e){
										tableFooter.setVisibility(View.GONE);
									}
								}
								else{
									haveNet = false;
											
									tableFooter.setVisibility(View.GONE);
								}	
							}
							catch(IllegalStateException ise){
								ise.printStackTrace();
								
								tableFooter.setVisibility(View.GONE);
							}
							
						}
							
					}
					catch(Exception e){
						e.printStackTrace();
					}
							
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					// Stored for the idle check in onScroll.
					mCurrentScrollState = scrollState;
				}
			});
			
			// BOOLEANS
			genericLoad = true;
			ptrTriggered = false;
			
			if(productsTask != null){
				productsTask.cancel(true);
			}
			
			if(loadMoreTask != null){
				loadMoreTask.cancel(true);
			}
			
			// haveNet must already be true on entry, otherwise the first load goes straight to the
			// database.
			if(haveNet && genericLoad && !isDataLoading){
				haveNet = true;
				
				// The grid stays hidden until onPrePostExecute or offlineListView shows it.
				mGridView.setVisibility(View.GONE);
				
				productsTask = new ProductsRestAsyncTask(category_id , genericLoad);
				
				String url = productsTask.setupRequest();
				
				Logger.onChannel(Channel.DEBUG, "# CALLING PRODUCTS WITH URL : " + url);
				
				productsTask.run(url);
			}	
			else{
				offlineListView();
			}
			
		}
		catch(NumberFormatException e){
			e.printStackTrace();
			
			hideProgressDialog();
			
			handleExceptions(mView, offlineBody, loadingDialog, "nodata");
		}
		catch(Resources.NotFoundException e){
			e.printStackTrace();
			
			hideProgressDialog();
			
			handleExceptions(mView, offlineBody, loadingDialog, "nodata");
		}
		catch(Exception e){
			e.printStackTrace();
			
			hideProgressDialog();
			
			handleExceptions(mView, offlineBody, loadingDialog, "nodata");
		}
	}
	
	/**
	 * Empty; grid data arrives through onPrePostExecute and offlineListView.
	 */
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet){
	}
	
	public void setVariablesForDataSets(){}
	
	/**
	 * Prepares a pull-down refresh. With network, the adapter is cleared and set to null so the
	 * next result builds a new adapter.
	 */
	public void resetParams(){
		genericLoad = false; 
		loadMore = false;
		
		if(haveNetConnection()){
			haveNet = true;
			
			if(mProductsGridViewAdapter != null){
				mProductsGridViewAdapter.clear();
				mProductsGridViewAdapter = null;
			}
		}	
		else{
			haveNet = false;
		}
		
		removePushExtras();
		
		// Clearing the next-page URL stops scroll paging until it is set again.
		nextDataUrl = "";
	}
	
	// SETTA IL TIPO DI DATAORIGIN DEL DATA SET LISTA
	public void offlineListView(){
		
		// Marks the grid as offline, so the adapter below is built with haveNet false.
		haveNet = false;
		
		try{
			
			Cursor mCursor = null;
			
			// Chooses one of four queries: with or without location, and with the category or an
			// empty one.
			if(Utils.isNotEmpty(location_id)){
				if(Utils.isNotEmpty(category_id)){
					mCursor = mDatabaseHelper.getFilteredProducts(category_id, location_id); // POLYMORPHISM
				}
				else{
					mCursor = mDatabaseHelper.getFilteredProducts("", location_id);
				}
			}
			else{
				if(Utils.isNotEmpty(category_id)){
					mCursor = mDatabaseHelper.getFilteredProducts(category_id); // POLYMORPHISM
				}
				else{
					mCursor = mDatabaseHelper.getFilteredProducts("");
				}
			}
			
			// A null cursor throws here and ends in the no-data state through the catch.
			if(mCursor.getCount() > 0){
				offlineBody.setVisibility(View.GONE);
				
				mOfflineDataSet = converter(mCursor);
				
				// The adapter gets its own converted list, separate from mOfflineDataSet.
				mProductsGridViewAdapter = new ProductsGridViewAdapter(getActivity(), row, converter(mCursor), wantGPS, haveNet, gps); 
				mGridView.setAdapter(mProductsGridViewAdapter);
				mGridView.setVisibility(View.VISIBLE);
				
				// The offline toast only appears when a pull-down refresh ended up here.
				if(ptrTriggered){
					showOfflineToast();
				}
			}
			else{
				// No rows: "nodata" with a network connection, "nonet" without one.
				if(haveNetConnection()){
					handleExceptions(mView, offlineBody, loadingDialog, "nodata");
				}
				else{
					handleExceptions(mView, offlineBody, loadingDialog, "nonet");
				}
			}
				
			Utils.manageCursor(mCursor);
			
			setCategoryIconVisibility();
		}
		catch(Exception e){
			e.printStackTrace();
			
			handleExceptions(mView, offlineBody, loadingDialog, "nodata");
		}

		// Runs after the catch too, so the dialog and the pull-down spinner always stop.
		hideProgressDialog();
		mPullRefreshGridView.onRefreshComplete();
	}
	
	@Override
	public int getRowLayout(){
		return R.layout.product_grid_item;
	}
	
	//ASYNCTASK CONTROLLER PRODUCTS OBJECT
	private class ProductsRestAsyncTask extends AsyncTask{
		
		/**
		 * Category for this request; it hides the activity field of the same name inside the task.
		 */
		private String category_id = "";
	
		ProductsRestAsyncTask(String category_id, boolean genericLoad){
			super(ProductsGridViewActivity.this.getActivity(), false);
			
			this.category_id = category_id;
			// Building a task changes the activity's genericLoad, so creating one also changes how
			// the next results are merged.
			ProductsGridViewActivity.this.genericLoad = genericLoad;
		}
	
	    @Override
	    public Void doInBackground(final String... url) {
	    	
	        // Only the first URL passed to run is used.
	        Log("URL CALLED: " + url[0]);
	        
	        try{
	        	// haveNet is read when the task runs, not when it is created.
	        	if(haveNet){
	        		
	                // PARSING DEI DATI RESTITUITI DA QUERYRESTURL
	                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(queryRESTurl(ProductsGridViewActivity.this.getActivity(), 
	                																url[0], 
	        		                         												offlineBody, 
	        		                         												loadingDialog));
	                
	                // The grid update is posted to the UI thread, and the database write below
	                // continues in the background.
	                runOnUiThread(new Runnable(){
	                	public void run(){
	                		onPrePostExecute(mDataSet);
	                	}
	                });
	                
	                mDatabaseHelper.createOrUpdate(mDataSet, null, "app_products", "no");
	                
	                // CANCELLAZIONE ELEMENTI RIMOSSI
	                mDatabaseHelper.deleteData(mDeleteSet, "app_products");
	        	}
	            // CASO OFFLINE, CARICO I DATI DAL DATABASE
	            else{
	                runOnUiThread(new Runnable(){
	                	public void run() {
	                		offlineListView();
	                	}
	                });
	            }
	        } 
	        catch(Exception e){
	            e.printStackTrace();
	            
	            // Clearing the flag lets scroll paging retry after a failed page.
	            isDataLoading = false;
	            handleExceptions(mView, offlineBody, loadingDialog, "nonet");
	        }
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void v){
	    	super.onPostExecute(v);
	    	
	    	// Runs after the background work to show the category control if it is now needed.
	    	setCategoryIconVisibility();
	    }
	    
	    @Override
	    public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet){
	    	
	        try{
	        	if(mDataSet != null){
		        	// RIMUOVO LA LISTA VECCHIA
	                if((ptrTriggered || genericLoad) && mProductsGridViewAdapter != null){
	                	mProductsGridViewAdapter.clear();
	                	mProductsGridViewAdapter = null;
	                }
	                
	                // Null on the first load, after clearing above, or after resetParams.
	                if(mProductsGridViewAdapter == null){
	                	mProductsGridViewAdapter = new ProductsGridViewAdapter(ProductsGridViewActivity.this.getActivity(), row, mDataSet, wantGPS, haveNet, gps);
	                	mGridView.setAdapter(mProductsGridViewAdapter);
	                }
	                else{
	                	for(ConcurrentHashMap<String, String> mMap: mDataSet){
	                		mProductsGridViewAdapter.add(mMap);
	                	}
	                }
	                
	                if(genericLoad){
	                	offlineBody.setVisibility(View.GONE);
	                }
	                
	                // HIDING FOOTER MANAGING
	                if(!loadMore){
	            		tableFooter.setVisibility(View.GONE);
	           		 
		            	 //SCROLLO LA LISTVIEW FINO A 0 QUANDO NON E' UN LOAD MORE
		            	if(genericLoad){
		            		mGridView.setSelection(0);
		            	}
	                } 
	                
	            }
	        	
	        	// Runs even when mDataSet is null, so the refresh spinner and dialog always stop.
	        	mPullRefreshGridView.onRefreshComplete();
	        	
	        	hideProgressDialog();
	        	
	        	// CASO LISTA VUOTA
	        	if(mDataSet != null && mDataSet.size() == 0){
	        		mGridView.setVisibility(View.GONE);
	        		
	        		handleExceptions(mView, offlineBody, loadingDialog, "nodata");
	        	}
	        	else{
	        		mGridView.setVisibility(View.VISIBLE);
	        	}
	        }  
	        catch(Exception e)
	        {	
	        	e.printStackTrace();
	          
	        	isDataLoading = false;
	        }
	    	
	        // Cleared on every path so the next scroll can request a page.
	        isDataLoading = false;
	    }

	    @Override
	    public String setupRequest(){
	    	
	    	try{
		    	// Coordinates are sent only when the has_distance extra is "yes"; otherwise both
		    	// stay 0.0.
		    	boolean has_distance = getIntent().hasExtra("has_distance");
		    	
		    	double lat = 0.0;
		    	double lng = 0.0;
		    	
				if(has_distance && Utils.isNotEmpty(getIntent().getStringExtra("has_distance")) && getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")){
		    		lat = gps.getLatitude(); 
		    		lng = gps.getLongitude();
		    	}
		    	
		    	// Order: location, then category, then children of parent_id, then unfiltered.
		    	// Example without distance and location "5": base +
		    	// "&lat=0.0&lng=0.0&location_id=5". The location id is appended without URL
		    	// encoding.
		    	if(location_id.length() > 0){
		    		return getBaseUrl("getproducts") + "&lat=" + lat + "&lng=" + lng + "&location_id=" + location_id;
		    	}
		    	else if(Utils.isNotEmpty(category_id)){
		    		// UTF-8 URL encoding turns a category id such as "a b" into "a+b".
		    		String url_encoded = URLEncoder.encode(category_id, "UTF-8");
			    	
			    	return getBaseUrl("getproducts") + "&category_id=" + url_encoded + "&lat=" + lat + "&lng=" + lng;
		    	}
		    	else{
		    		// A children query needs break_tree "yes" and a non-empty parent_id.
		    		if(Utils.isNotEmpty(break_tree) && break_tree.equalsIgnoreCase("yes") && Utils.isNotEmpty(parent_id)){
		    			
		    			String url_encoded = "";
		    			
		    			try{
		    				url_encoded = URLEncoder.encode(parent_id, "UTF-8");
		    			} 
	            		catch(UnsupportedEncodingException e){
							e.printStackTrace();
		    			}
		    			
		    			return getBaseUrl("getproducts") + "&childrens_of=" + url_encoded + "&lat=" + lat + "&lng=" + lng;
		    		}
		    		else{
		    			return getBaseUrl("getproducts") + "&lat=" + lat + "&lng=" + lng;
		    		}
		    	}
	    	}
	    	catch(UnsupportedEncodingException e){
           		e.printStackTrace();
    			
    			return "";
    		}
	    }
	}
	
	/**
	 * Both tasks are cancelled before the activity is torn down.
	 */
	protected void onDestroy(){
		
		if(productsTask != null){
			productsTask.cancel(true);
		}
		
		if(loadMoreTask != null){
			loadMoreTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	protected void onStop(){
		super.onStop();
	}
	
	protected void onStart(){
		super.onStart();
	}
	
	// POPUP CATEGORIES CHANGER
	private void showPopup(final ProductsGridViewActivity activity){
		
		if(activity != null){
			try{
				Cursor mCursor = mDatabaseHelper.getProductsCategoriesByLocationId(location_id);
				
				window = new CategoryPopup(activity, mCursor);
				
				window.setOnDismissListener(new PopupWindow.OnDismissListener() {
					
					public void onDismiss() {
						
						if(window != null){
							try{
								// MY CATEGORY NAME // FILTERING
								String category_name = window.getCategory();
								
								if(Utils.isNotEmpty(category_name)){
									
									// IF ALL CATEGORY ASSIGN NULL TO MY CATEGORY NAME
									if(category_name.equalsIgnoreCase(getString(R.string.all_categories))){
										category_name = "";
										
										current_category_id = "";
									}
									
									Logger.onChannel(Channel.DEBUG, "# CATEGORY NAME : " + category_name);
									
									// MY CATEGORY NAME // FILTERING
									Cursor mProductsCursor = mDatabaseHelper.getProductsByLocationIdAndCategoryName(location_id, category_name);
									
									Logger.onChannel(Channel.DEBUG, "# FOUND " + mProductsCursor.getCount() + " ELEMENTS.");
									
									CopyOnWriteArrayList<ConcurrentHashMap<String,String>> mDataSet = converter(mProductsCursor);
									
									if(mDataSet != null && mDataSet.size() > 0){
										// The clone saved to the database is a separate list from
										// the one handed to the adapter.
										mOnlineDataSet = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>)mDataSet.clone(); // VELOCE E NON DA` PROBLEMI CON LA GESTIONE INTERNA DEL POOL DATA DELL'ADAPTER
										
										// PREPOST EXECUTE OPERATION
										String category_id = mDataSet.get(0).get("category_id");
										
										current_category_id = category_id;
										
										// PULISCO LA LISTA CON I NUOVI ELEMENTI
										productsTask = new  ProductsRestAsyncTask(category_id , true); // true = genericLoad
										productsTask.onPrePostExecute(mDataSet);
										
										// AGGIORNO IL DATABASE CON I NUOVI ELEMENTI PER LA CATEGORIA
										mDatabaseHelper.createOrUpdate(mOnlineDataSet, null, "app_products", "no");
										
										mDatabaseHelper.deleteData(mDeleteSet, "app_products");
										
										setCategoryIconVisibility();
									}
									
									// This cursor is only released when a category name was
									// chosen.
									Utils.manageCursor(mProductsCursor);
								}
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}	
					}
				}); 
				
				// The category cursor is released right after the popup is built from it.
				Utils.manageCursor(mCursor);
				
			} 
			catch(Exception e){
				e.printStackTrace();
			}
		}
			
	}
	
	private View.OnClickListener changeCategoryListener = new View.OnClickListener(){
		
		public void onClick(View v){
			showPopup(ProductsGridViewActivity.this);
		}
	};
	
	/**
	 * Shows the category control only when the location has more than one category and
	 * isCategorised is false; it never hides the control.
	 */
	private void setCategoryIconVisibility(){
		
		if(mDatabaseHelper != null){
			Cursor mCursor = mDatabaseHelper.getProductsCategoriesByLocationId(location_id);
			
			if(mCursor != null && mCursor.getCount() > 1 && spinner != null && !isCategorised){
				spinner.setVisibility(View.VISIBLE);
			}
			
			Utils.manageCursor(mCursor);
		}
	}
}
