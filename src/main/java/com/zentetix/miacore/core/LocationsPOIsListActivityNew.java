/*
 * Shows points of interest as a pull-to-refresh list and as colored markers on a map. Data is
 * loaded from the server by POITask and falls back to the local database when there is no network
 * or the server returns no rows. onCreate builds the layout, and onCreateContentView wires the
 * listeners and starts the first load. POITask calls parseJSON in the background, which fills
 * shared fields such as nextDataUrl, loadMore, adMap and mDeleteSet; onPrePostExecute then fills
 * the adapter and calls populateMapView on the UI thread. markersList keeps the current-location
 * marker first and then the row markers in data order, so info-window code maps a marker back to
 * its row by index minus one.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsdk.sdk.AdManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of points of interest together with a map showing them.
 */
public final class LocationsPOIsListActivityNew extends ZenteTixListActivity implements IPoi{

	/**
	 * The main load. Retry, pull-to-refresh and the first load each cancel this task before
	 * starting a new one.
	 */
	private POITask task;
	private LocationsPOIArrayAdapter poiadapter;
	/**
	 * Set by getInfoContents to the unique id of the row whose info window was built last. The
	 * info window click listener reads it to open the detail screen.
	 */
	private String uniqueID = "";
	private boolean exception;
	/**
	 * Next-page task started by the scroll listener. It is separate from task, so scrolling only
	 * ever cancels an earlier page request and not the main load.
	 */
	private POITask loadMoreTask;
	private NiceSupportMapFragment mapFragment;
	private View mapRoot;
	/**
	 * Built in the map-ready callback from all row markers, plus the current location when it is
	 * known. animateTo does nothing until cu exists.
	 */
	private LatLngBounds bounds;
	private CameraUpdate cu;
	/**
	 * Result of the Play services check. The check only runs while googleMap is null; later calls
	 * reuse the stored value.
	 */
	private int osStatus = 0;
	private ImageView imgSmallpic;
	private TextView tvTitle;
	private TextView tvSubtitle;
	private LinearLayout zoomBtnsHolder;
	/**
	 * The six backgrounds are created by loadDrawables. Each pressed variant is stored on its
	 * button under the R.id.id tag so zoomListener can apply it.
	 */
	private GradientDrawable gdDefault;
	private GradientDrawable gdPressed;
	private GradientDrawable gdDefaultRoundedLeft;
	private GradientDrawable gdPressedRoundedLeft;
	private GradientDrawable gdDefaultRoundedRight;
	private GradientDrawable gdPressedRoundedRight;
	/**
	 * Set by zoomListener. animateTo clears it just before resetAllZoomButtons, which only acts
	 * while it is false.
	 */
	private boolean zoomBtnClicked;
	/**
	 * Starts from the GPS tracker's coordinates and is replaced by the map's own location when the
	 * map reports one. The zoom buttons and the shrink button center on it.
	 */
	private LatLng curLatLng;
	private Marker curMarker;
	private String curAddress;
	private ReverseGeoCoder reverseGeoCoder;
	private AwesomeTextView tvbtn_zoominout;
	/**
	 * Index 0 holds the current-location marker, followed by one marker per row in the order of
	 * the data given to populateMapView. clearMap empties it together with the map.
	 */
	private ArrayList<Marker> markersList = new ArrayList<Marker>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ptrId = -1;
		headerId = -1;
		super.onCreate(savedInstanceState);
		
		// The layout must be set first, because inflateListView and setMainNavigationBar look up
		// views inside it.
		detailView = setContentView(R.layout.poi_drawer_layout, R.id.poi_drawer_layout);
		
		inflateListView();
		setMainNavigationBar(R.id.poi_header_container);
		
		//Pull to refresh listview must be set after inflating the custom list view
		setPtrView(R.id.ptr_listview);
		
		// Wires all listeners and starts the first load. A failure there is reported as "nodata"
		// rather than being thrown out of onCreate.
		onCreateContentView();
		hideProgressDialog();
	}
	
	/**
	 * Merge pull to refresh list with actual layout.
	 */
	protected void inflateListView (){
		// Inflated with no parent, so explicit layout params are set to make it fill the
		// container.
		View menuListView = mLayoutInflater.inflate(R.layout.ptr_listview_layout, null);
		menuListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		LinearLayout lvMenuContainer = (LinearLayout) findViewById(R.id.lvMenuContainer);
		lvMenuContainer.addView(menuListView);
		lvMenuContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onCreateContentView() {
		// All setup runs in one try. Any exception sets exception, and the "nodata" state is shown
		// after the block instead of the progress dialog being hidden.
		try {
			
			// grab the row id (android layout) 
			row = getRowLayout();

			//get the gradients for zoom  buttons and rounded corners for the zoom buttons
			loadDrawables();

			// get gps
			if (gps == null) {
				// The tracker is created once and kept, so later loads and setupRequest read the
				// same instance.
				gps = new GPSTracker(getActivity());
			}
			currentLat = gps.getLatitude();
			currentLng = gps.getLongitude();
			
			//get current coordinates
			curLatLng = new LatLng(currentLat, currentLng);

			//If coordinates are valid, prepare the reverse geocoding of the current address
			if (currentLat != 0 && currentLng != 0) {

				//Using reverse geo coding, get user current address
				String url = "http://maps.googleapis.com/maps/api/geocode/json?" + "&sensor=true&" + "latlng=" + currentLat + ","
								+ currentLng;

				// haveNet is only updated here, when both coordinates are nonzero. Otherwise it
				// keeps its earlier value, and that value decides whether the first load goes
				// online or offline.
				if (haveNetConnection()) {
					//Reverse geo coding object
					haveNet = true;
					// reverseGeoCoder stays null without a network. curMarkerSettings calls it
					// inside a try.
					reverseGeoCoder = new ReverseGeoCoder(url);
					
				} else {
					haveNet = false;
				}

			}			

			if (IPConstants.app_settings.containsKey("app_custom_locations_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_locations_bg"), true, null);
			}

			//Hidden on this screen
			if(mappa != null){
				mappa.setVisibility(View.GONE);
			}			

			// The header's map button is reused here as a zoom toggle. It starts hidden and with
			// the shrink icon.
			tvbtn_zoominout = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
			
			if (tvbtn_zoominout != null) {
				tvbtn_zoominout.setVisibility(View.GONE);
				//Icon for zooming in on the current location
				tvbtn_zoominout.setIconByKey("icon_shrink");
				tvbtn_zoominout.setIconColorByKey("app_navbar_icons_color", true);
				tvbtn_zoominout.setIconSize(22);
				// shrinkListener and spanListener swap each other in on every click, so the button
				// alternates between zooming in and showing all markers.
				tvbtn_zoominout.setOnClickListener(shrinkListener);
			}
			
			//Sub-Category selector shown on this screen
			if (spinner != null) {

				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			}

			//Listener for retry button
			tvRetry.setOnClickListener(new View.OnClickListener() {

				// Retry reloads as a first load. With genericLoad true, onPrePostExecute builds a
				// fresh adapter instead of appending to the old one.
				public void onClick(View arg0) {
					try {
						genericLoad = true;
						ptrTriggered = false;
						retryBtnClicked = true;
						if (haveNetConnection()) {
							haveNet = true;
						} else {
							haveNet = false;
						}

						clearMap(); // clear map so previous markers won't show

						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						if (loadingDialog != null) {
							showProgressDialog();
						}
						// Any load still running is cancelled, so only the new task delivers rows.
						if (task != null) {
							task.cancel(true);
						}
						task = new POITask(category_id, genericLoad);
						task.run(task.setupRequest());
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});

			// header title

			setTableHeaderTitle("locations");

			// Pull to refresh last updated label
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				// The last-updated label is set before the reload starts. resetParams empties the
				// adapter and the map, and ptrTriggered makes onPrePostExecute build a new
				// adapter.
				public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
					final String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					ptrTriggered = true;
					resetParams();
					if (task != null) {
						task.cancel(true);
					}

					task = new POITask(category_id, genericLoad);
					task.run(task.setupRequest());
				}
			});

			// list item click listener
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// The row id is narrowed to int and passed to getUniqueId. An empty result opens
				// nothing.
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					try {
						// get the unique id - index in id;
						final String id_cat = getUniqueId(NumberUtils.safeLongToInt(id));
						if (StringUtils.isNotEmpty(id_cat)) {
							final Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("POIDetailViewController"));
							intent.putExtra("uniqueid", id_cat);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);
							startActivity(intent);

							// adBools is refreshed by parseJSON from adMap. When its third flag is
							// set, an ad is requested after the detail screen has been started.
							if (adBools[2]) {
								if (mManager != null) {
									mManager.requestAdAndShow(2000);
								}
							}
						}

					} catch (final ItemNotFoundException e) {
						e.printStackTrace();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});

			//Scroll listener for loading more locations
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
					// When every row fits on screen there is nothing further to scroll to, so the
					// loading footer is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}
					// True once the last row is visible. For example, first 5, visible 5, total 10
					// gives 11 > 10 and loads; first 4, visible 5, total 10 gives 10, which does
					// not.
					final boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

					// isDataLoading is set below and cleared when the task finishes, so a new
					// page is never requested while one is still pending. No page is requested
					// either while the list is idle.
					if (loadMore && !isDataLoading && mCurrentScrollState != SCROLL_STATE_IDLE) {
						genericLoad = false;
						try {
							// This is the loadMore field that parseJSON sets when another page
							// exists, as opposed to the local flag computed above.
							if (LocationsPOIsListActivityNew.this.loadMore && haveNetConnection()) {
								haveNet = true;
								try {
									final Calendar cal = Calendar.getInstance(getApplication().getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils.formatWithLocale2(cal.getTime()));
									// parseJSON stores "EOF" when there are no more pages, so this
									// check stops paging.
									if (Utils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
										isDataLoading = true;
										if (loadMoreTask != null) {
											loadMoreTask.cancel(true);
										}
										loadMoreTask = new POITask(category_id, genericLoad);
										// Later pages use the server's next URL as given, not one
										// built by setupRequest.
										loadMoreTask.run(nextDataUrl);
									}
									tableFooter.setVisibility(View.VISIBLE);
								} catch (final RejectedExecutionException e) {
									tableFooter.setVisibility(View.GONE);
								}

								catch (final Exception e) {
									tableFooter.setVisibility(View.GONE);
								}
							} else {
								haveNet = false;
								tableFooter.setVisibility(View.GONE);
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
							tableFooter.setVisibility(View.GONE);
						}
					}

				}

				public void onScrollStateChanged(final AbsListView view, final int scrollState) {
					// Stored so onScroll can tell whether the list is idle.
					mCurrentScrollState = scrollState;
				}
			});

			//Array of buttons for changing the zoom levels in the map
			zoomBtnsHolder = (LinearLayout) findViewById(R.id.zoomBtnsHolder);
			// The buttons are built only after loadDrawables, because they use its backgrounds.
			setZoomButtons();


			// The first load counts as a generic load. onPrePostExecute then starts from a fresh
			// adapter, and removeListHeader may run.
			genericLoad = true;
			ptrTriggered = false;
			// clear active tasks
			
			if (task != null) {
				task.cancel(true);
			}
			if (loadMoreTask != null) {
				loadMoreTask.cancel(true);
			}

			//If we have network and there is no active download
			if (haveNet && genericLoad && !isDataLoading) {
				haveNet = true;
				mListView.setVisibility(View.VISIBLE);//make sure that it is visible
				task = new POITask(category_id, genericLoad);
				task.run(task.setupRequest());//setup query request
			} else {
				// Without a network, or while a page is still loading, rows come from the
				// database.
				offlineListView();
			}
		} catch (NumberFormatException e) {

			e.printStackTrace();
			exception = true;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			exception = true;
		} catch (final Exception e) {
			e.printStackTrace();
			exception = true;
		}

		
		if (exception) {
			handleExceptions(offlineBody, loadingDialog, "nodata");
		} else {
			hideProgressDialog();
		}

	}

	//Zoom in on the current location
	private View.OnClickListener shrinkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v != null) {

				zoomToMyLocation(18);
				AwesomeTextView tv = (AwesomeTextView) v;
				tv.setIconByKey("icon_span");
				tv.setOnClickListener(spanListener);
			}
		}
	};

	//Zoom out to show all markers
	private View.OnClickListener spanListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v != null) {
				// Returns to the saved bounds of all markers and resets the zoom buttons.
				animateTo();
				AwesomeTextView tv = (AwesomeTextView) v;
				tv.setIconByKey("icon_shrink");
				tv.setOnClickListener(shrinkListener);
			}
		}
	};

	//Opens the category filter popup
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup reloads the list and the map from the database when it is dismissed.
			showPopup(LocationsPOIsListActivityNew.this);
		}
	};

	/**
	 * Zooms the map to the distance of the clicked button and highlights only that button,
	 * using the pressed background stored in R.id.id.
	 */
	private View.OnClickListener zoomListener = new android.view.View.OnClickListener() {

		// Example: the third button has id 3 and tag 5, so getZoom(5) gives 12.6. The loop resets
		// children 0, 1, 3 and 4, and gives child 2 its pressed drawable. Button ids are child
		// index plus one.
		public void onClick(View v) {
			try {
				if (googleMap != null && zoomBtnsHolder != null) {
					if (curMarker != null) {
						curMarker.showInfoWindow();
					}
					zoomBtnClicked = true;
					int val = (Integer) v.getTag();
					// Tags come from getKm and stay within 1 to 25. Any other value leaves the
					// camera and the buttons as they are.
					if (val <1 || val >25) {
						return;
					}

					float zoom = getZoom(val);
					zoomToMyLocation(zoom);

					for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
						if (v.getId() != i + 1) {
							resetZoomButtonBg(i);
						} else {
							v.setBackgroundDrawable((GradientDrawable) v.getTag(R.id.id));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Animate camera to the locations markers.
	 */
	private void animateTo() {
		// Needs both the map and the camera update from the map-ready callback. The camera
		// animates to the bounds over 1500 ms.
		if (googleMap != null && cu != null) {
			zoomBtnClicked = false;
			resetAllZoomButtons();
			googleMap.animateCamera(cu, 1500, null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops GPS updates and still lets the superclass handle the key. Home stops them and
		// consumes the event.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (wantGPS) {
				gps.setCanGetLocation(false);
				gps.stopUsingGPS();
			}
		}
		if ((keyCode == KeyEvent.KEYCODE_HOME) && event.getRepeatCount() == 0) {
			if (wantGPS) {
				gps.setCanGetLocation(false);
				gps.stopUsingGPS();

			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void resetParams() {
		// Drops the adapter only when the network is available; offline, the current adapter is
		// kept.
		genericLoad = false;
		loadMore = false;
		if (poiadapter != null && haveNetConnection()) {
			haveNet = true;
			poiadapter.clear();
			poiadapter = null;
		}
		else{
			haveNet = false;
		}
		clearMap();
		removePushExtras();
		// Emptying the next URL stops the scroll listener from fetching pages until parseJSON sets
		// a new one.
		nextDataUrl = "";
	}

	/**
	 * Returns the parent tab activity when opened from a parent.
	 */
	@Override
	public Activity getActivity() {
		// With the extra fromParent set to "yes", the enclosing tab group activity is returned, so
		// intents and adapters use it. Otherwise the activity field is returned.
		if ((getIntent() != null) && getIntent().hasExtra("fromParent")
				&& getIntent().getStringExtra("fromParent").equalsIgnoreCase("yes")) {
			return (TabGroupActivity) getParent();
		} else {
			return activity;
		}
	}

	@Override
	public void offlineListView() {
		// Picks the database query in this order: by category name for one-tier lists, where the
		// all-categories label becomes an empty name; then by category id; otherwise all points of
		// interest.
		haveNet = false;
		Cursor cursor;

		if (isOneTier && Utils.isNotEmpty(categoryName)) {
			if (categoryName.equalsIgnoreCase(getString(R.string.all_categories))) {
				categoryName = "";
			}
			cursor = mDatabaseHelper.getPOIsFilteredByCategoryName(categoryName);
		} else {
			if (Utils.isNotEmpty(category_id)) {
				cursor = mDatabaseHelper.getPOIsFilteredByCategoryId(category_id);
			} else {
				cursor = mDatabaseHelper.getPOIs();
			}
		}

		if (cursor.getCount() > 0) {

			offlineBody.setVisibility(View.GONE);

			// The online set is emptied so offline rows are not mixed with earlier downloaded
			// ones.
			mOfflineDataSet = converter(cursor);
			mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

			populateMapView(mOfflineDataSet);
			poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS, haveNet, gps);
			mListView.setAdapter(poiadapter);

			// The footer is removed only when it is hidden and no further page exists. A failure
			// to remove it is ignored.
			if (tableFooter != null && tableFooter.getVisibility() == View.GONE && !loadMore) {
				try {
					mListView.removeFooterView(tableFooter);
				} catch (Exception e) {

				}
			}

			// The header is removed only on a plain first load, not after pull-to-refresh, paging
			// or retry.
			if (!ptrTriggered && !loadMore && !retryBtnClicked) {
				removeListHeader();
			}

			mListView.setVisibility(View.VISIBLE);

			if (ptrTriggered) {
				showOfflineToast3();
			}

		} else {
			// With no rows, the message depends on the network: "nodata" when online, "nonet" when
			// offline.
			if (haveNetConnection()) {
				handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			} else {
				handleExceptions(mListView, offlineBody, loadingDialog, "nonet");
			}
		}

		Utils.manageCursor(cursor);

		hideProgressDialog();
		// Runs on both paths, so the refresh spinner always stops.
		mPullRefreshListView.onRefreshComplete();

	}

	
	
	@Override
	public int getRowLayout() {
		return R.layout.locations_list_row;
	}

	@Override
	protected void onDestroy() {
		// Both tasks are cancelled before the activity is destroyed.
		if (task != null) {
			task.cancel(true);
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

	private void populateMapView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mapData) {
		RelativeLayout fragmentHolder = (RelativeLayout) findViewById(R.id.fragmentHolder);

        // For any version value other than 2, the map holder is hidden and the "nodata" state is
        // shown instead of markers.
        if(Utils.getVersionFromPackageManager(mContext) != 2){
            if (loadingDialog != null) {
			hideProgressDialog();
            }		
			fragmentHolder.setVisibility(View.GONE);		
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
			return;
		}

		// An empty or null data set leaves the map as it is.
		if (mapData != null && mapData.size() > 0) {
			try {				
				// The fragment is looked up only while no map is held. clearMap sets googleMap to
				// null, so every reload requests the map again and adds all markers anew.
				if (googleMap == null) {
					osStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
					mapFragment = (NiceSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
					mapRoot = mapFragment.getView();					
				}
				if (osStatus == ConnectionResult.SUCCESS) {
					try {
						if (googleMap == null) {							
							// All marker and listener setup happens in this callback, after the
							// map is ready.
							mapFragment.getMapAsync(new OnMapReadyCallback() {
								public void onMapReady(final GoogleMap map) {									
									googleMap = map;
									if (mapRoot != null && googleMap != null) {
										UiSettings settings = googleMap.getUiSettings();
										settings.setMyLocationButtonEnabled(false);
										settings.setRotateGesturesEnabled(true);
										settings.setCompassEnabled(true);
										settings.setZoomGesturesEnabled(true);
										settings.setZoomControlsEnabled(false);
										mapRoot.setVisibility(View.VISIBLE);										

										// app icon used as the base of the location markers
										Bitmap myBitmap = ((BitmapDrawable)BitmapLoader.getScaledImageDrawable((BitmapDrawable) ImageUtils.getAppIcon(mContext), 0.7f, getActivity())).getBitmap();
										
										googleMap.setMyLocationEnabled(true);
										// getMyLocation may return null, in which case curLatLng
										// keeps the GPS tracker's coordinates.
										Location myLoc = googleMap.getMyLocation();
										if(myLoc != null){
											curLatLng = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
										}
										
										BitmapDescriptor smallIcon = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)BitmapLoader.getScaledImageDrawable(R.drawable.map_pin, 0.7f, getActivity())).getBitmap());
										// Added first, so this marker takes index 0 in markersList
										// and row markers start at index 1.
										curMarker = googleMap.addMarker(new MarkerOptions().position(curLatLng).icon(smallIcon));
										markersList.add(curMarker);
										if(!haveNet){
											curMarker.setDraggable(true);
										}
										
										//Show pin for current location and hide it after that
										curMarker.remove();
										
										//On location changes
										googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
											
											public void onMyLocationChange(Location location) {
												
												
											}
										});
										
										// Show markers and center it using bounds
										LatLngBounds.Builder builder = new LatLngBounds.Builder();
										
										// A new icon is built only when the color differs from the
										// previous row. Rows colored red, red, blue produce two
										// icons, and the second red row reuses the first.
										String lastColor = null;
										BitmapDescriptor colorIcon = null;
										
										for (ConcurrentHashMap<String, String> item : mapData) {
											try{
												// Create a marker icon for each category color
												String color = item.get("color");

												if (!color.equalsIgnoreCase(lastColor)) {
													int[] colorArray = { ColorParser.parseColor(color), ColorParser.parseColor(color)};
													myBitmap = colorifyBitmap(myBitmap, colorArray, item.get("icon"), true);
													colorIcon = BitmapDescriptorFactory.fromBitmap(myBitmap);
													lastColor = color;
												}

												// Rows whose lat or lng is not a number are skipped
												// by the catch below and get no marker.
												LatLng sydney = new LatLng(Double.valueOf(item.get("lat")), Double.valueOf(item.get("lng")));
												Marker locMarker = googleMap.addMarker(new MarkerOptions().position(sydney).icon(colorIcon));
												markersList.add(locMarker);
												builder.include(sydney);
											}catch (NumberFormatException e) {
												e.printStackTrace();
											}
										}
										
										// Zero coordinates count as unknown and are left out of
										// the bounds.
										if(curLatLng.latitude != 0 && curLatLng.longitude != 0){
											builder.include(curLatLng);
										}
										
										bounds = builder.build();
										// The bounds are fitted into an area 80 px narrower and
										// 150 px shorter than the device, with 25 px of padding,
										// then animated over 3000 ms.
										cu = CameraUpdateFactory.newLatLngBounds(bounds, widthDevice - 80, heightDevice - 150, 25);
										googleMap.animateCamera(cu, 3000, null);										

										// Long click on map listener
										googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
											
											// A long press returns the camera to all markers, the
											// same as the span button.
											public void onMapLongClick(LatLng arg0) {
												
												animateTo();
											}
										});
										
										// Add info window
										googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
																
											public View getInfoWindow(Marker arg0) {
										
												// Returning null keeps the default window frame and
												// uses getInfoContents for its body.
												return null;
											}

											public View getInfoContents(Marker arg0) {											
												View v = null;
												if(arg0 != null){
													
													// A marker whose id is "m0" is handled as the
													// current-location marker.
													String id = arg0.getId();
													
													//Check if current marker not current location
													if(!id.equalsIgnoreCase("m0")){
														
														try {
															
															v = mLayoutInflater.inflate(R.layout.info_window_layout, null);
		
															if (Utils.isNotEmpty(id) && id.length() > 1) {
																id.substring(1);
																// falls back to the last marker when no match is found
																int pos = markersList.size() - 1;
																for (int i = 0; i < markersList.size(); i++) {
																	if (markersList.get(i).getId().equals(arg0.getId())) {
																		pos = i;
																		break;
																	}
																}
	
																//If marker is current location
																if(pos == 0){
																	return curMarkerSettings(v);
																}
																else{
																	
																	pos--;
																	
																	if (pos < 0) {
																		return null;
																	}
																	
																	ConcurrentHashMap<String,String> map = getRowMap(mapData, pos);																 
																	
																	if (map.size() > 0) {
																		String tmp_address = map.get("address");
																		String tmp_title = map.get("name");
																		String tmp_smallpic = map.get("image");
																		// Stored so that a click on this info window opens
																		// the same row.
																		uniqueID = map.get("uniqueid");
																		
																		// window title
																		tvTitle = (TextView) v.findViewById(R.id.name);
																		
																		// window address
																		tvSubtitle = (TextView) v.findViewById(R.id.subtitle);
		
																		// window small
																		// image
																		imgSmallpic = (ImageView) v.findViewById(R.id.smallpic);
		
																		if (tvTitle != null && tvSubtitle != null	&& imgSmallpic != null) {
																			if (tmp_address != null && tmp_title != null && tmp_smallpic != null) {
																				// The title, subtitle and image views must be
																				// assigned first, because bindInfoMarkerView writes
																				// into those fields.
																				bindInfoMarkerView(tmp_title, tmp_address, tmp_smallpic, imgSmallpic);																			
																			}
																		}
																	}
																}
															}
														
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
												else{
													//Current location marker settings
													return curMarkerSettings(null);
												}
												}
												return v;
											}
										});
										
										//On info window click
										googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
											
											// Uses the same index lookup as getInfoContents. The
											// intent carries uniqueID, the value stored when an
											// info window was last built, and is started only when
											// that value is not null.
											public void onInfoWindowClick(Marker arg0) {
												try
												{
													String id = arg0.getId();
													
													if(!id.equalsIgnoreCase("m0")){
														id.substring(1);
														// falls back to the last marker when no match is found
														int pos = markersList.size() - 1;
														for (int i = 0; i < markersList.size(); i++) {
															if (markersList.get(i).getId().equals(arg0.getId())) {
																pos = i;
																break;
															}
														}
														
														pos--;
														
														if(pos < 0){
															return;
														}
														
														try {															
															Intent intent = new Intent(LocationsPOIsListActivityNew.this, Factory.of(Controller.class).getControllerClass("POIDetailViewController"));
															intent.putExtra("uniqueid", uniqueID);
															if (uniqueID != null) {																
																		startActivity(intent);
															}
															
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
													
												}
												catch(Exception ee)
												{
													ee.printStackTrace();
												}
											}
										});
									}
									
								}
							});							
						}					
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

					try {						
						if (mapRoot != null) {
							mapRoot.setVisibility(View.GONE);
						}
						// Without usable Play services the map stays hidden and the library's
						// error dialog is shown with request code 10.
						GooglePlayServicesUtil.getErrorDialog(osStatus, this, 10).show();
					} catch (Exception e) {
						e.printStackTrace();
						if (mapRoot != null) {
							mapRoot.setVisibility(View.GONE);
						}					
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mapRoot != null) {
					mapRoot.setVisibility(View.GONE);
				}				
			}
		}
	}
	
	/**
	 * Bind the following arguments to the info marker view which is used on the map.
	 */
	public void bindInfoMarkerView(String title, String subtitle, String imageName, ImageView iv){
		
		//Set title
		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("yes")){
			// With the uppercase setting "yes", the title is uppercased. Otherwise only a
			// non-empty title is written.
			if (title != null) {
				tvTitle.setText(title.toUpperCase());
			}
		}else {
			if (Utils.isNotEmpty(title)) {
				tvTitle.setText(title);
			}
		}
		
		//Set subtitle
		if (Utils.isNotEmpty(subtitle)) {
			// An empty subtitle hides its view instead of showing a blank line.
			subtitle = Utils.capitalizeFirstLetters(subtitle);
			tvSubtitle.setText(subtitle);
		} else {
			tvSubtitle.setVisibility(View.GONE);
		}	
		
		
		//Load image
		if (Utils.isNotEmpty(imageName) && haveNet) {
			String size = "60x60";
			try{
				// The image size comes from the row image settings scaled by screen density, with
				// a "c" suffix. For example, 50 by 40 at density 2.0 gives "100x80c". Unparsable
				// settings keep "60x60".
				size = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * density)) + "x" + String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * density)) + "c";
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			// The URL is base_cdn, then the user id, then the size, then the image name, joined
			// with slashes.
			String imageURL = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + size + "/" + imageName;
			
			//image border color
			if(!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear")){
				// Any color other than "clear" is drawn as the image background; "clear" makes it
				// transparent.
				iv.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
				
			}
			else{
				//No border
				iv.setBackgroundColor(Color.TRANSPARENT);
			}
			try {
				// A null image leaves the view as it is and ends the method.
				Bitmap bm = ImageUtils.fetchImage(imageURL);
				if (bm == null) {
					return;
				}else{
					iv.setImageBitmap(bm);
				}

			}catch (IllegalStateException e) {
				e.printStackTrace();
			}
			  catch (final Exception e) {
				e.printStackTrace();
			}
			
		}
		else{
			iv.setBackgroundColor(Color.TRANSPARENT);			
		}
	}
	
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(String jsonStr) {
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataset = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			final String alteredJsonStr = jsonStr.replace("\\uf", "f");
			final JSONObject jsonObj = new JSONObject(alteredJsonStr);
			final Iterator i = jsonObj.keys();
			// Reset first, so a response without a "next" key ends paging.
			nextDataUrl = "";			
			while (i.hasNext()) {
				final String tmpkey = (String) i.next();
				if (tmpkey.equalsIgnoreCase("data")) {
					final JSONArray arr = jsonObj.getJSONArray(tmpkey);
					for (int j = 0; j < arr.length(); j++) {
						final JSONObject jsonRow = arr.getJSONObject(j);
						final Iterator y = jsonRow.keys();
						final ConcurrentHashMap<String, String> tmpHash = new ConcurrentHashMap<String, String>();
						while (y.hasNext()) {
							final String key = (String) y.next();
							// The fields of category_info are copied into the row map itself. A
							// key present in both places ends up with whichever value was put
							// last.
							if (key.equalsIgnoreCase("category_info")) {
								final JSONObject itemObj = jsonRow.getJSONObject(key);
								final Iterator z = itemObj.keys();
								while (z.hasNext()) {
									final String keyZ = (String) z.next();
									final String value = itemObj.optString(keyZ);
									tmpHash.put(keyZ, value);
								}
							} else {
								final String value = jsonRow.optString(key);
								tmpHash.put(key, value);
							}
						}
						mDataset.add(tmpHash);
					}
				} else if (tmpkey.equalsIgnoreCase("adv_settings")) {
					final JSONObject arr = jsonObj.getJSONObject(tmpkey);
					final Iterator y = arr.keys();
					while (y.hasNext()) {
						final String key = (String) y.next();
						final String value = arr.optString(key);
						if (Utils.isEmpty(value)) {
							// Empty values are stored as "" so later lookups find the key.
							adMap.put(key, "");
						} else {
							adMap.put(key, value);

						}
					}
					setAd();
				} else if (tmpkey.equalsIgnoreCase("next")) {
					nextDataUrl = jsonObj.get(tmpkey).toString();
				} else if (!loadMore && tmpkey.equalsIgnoreCase("deleted")) {
					// clear delete set each time
					if (mDeleteSet != null) {
						mDeleteSet.clear();
					}
					final JSONArray arr = jsonObj.getJSONArray(tmpkey);

					for (int k = 0; k < arr.length(); k++) {
						final String value = arr.optString(k);
						mDeleteSet.add(value);
					}

				}
			}
			sizeLimit = mDataset.size();
			// Paging continues only when this page has more than 9 rows and a real next URL. Ten
			// rows with a next URL set loadMore; nine rows force "EOF" even if a next URL was
			// sent.
			if (sizeLimit > 9) {
				if (StringUtils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
					loadMore = true;
					ptrTriggered = false;
				} else {
					loadMore = false;
					nextDataUrl = "EOF";
				}
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}

			adBools = getAdBooleans(adMap);
			// Rows are appended to mOnlineDataSet as well as returned to the caller.
			mOnlineDataSet.addAll(mDataset);
		} catch (final Exception e) {
			e.printStackTrace();
			// On any parse or network failure the "nonet" state is shown and null is returned.
			// doInBackground then falls back to offlineListView.
			handleExceptions(offlineBody, loadingDialog, "nonet");
			return null;
		}
		return mDataset;
	}
	
	/**
	 * Bitmap double colors
	 * 
	 * @param m_Associative
	 *            whether the icon text is drawn on the colored bitmap
	 */
	private Bitmap colorifyBitmap(final Bitmap b, final int[] colors, final String text, final boolean m_Associative) {
		final Bitmap returnBitmap = BitmapUtil.colorifyBitmap(b, colors);
		// Only when m_Associative is true is the icon text drawn over the tinted bitmap.
		return m_Associative ? drawTextToBitmap(returnBitmap, text) : returnBitmap;
	}
	
	/**
	 * Draw text on the following bitmap
	 */
	public Bitmap drawTextToBitmap(final Bitmap bitmap, final String text) {
		// Works on a mutable copy, so the bitmap passed in is not drawn on. A null config falls
		// back to ARGB_8888.
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		final Bitmap mBitmap = bitmap.copy(bitmapConfig, true);
		final Canvas canvas = new Canvas(mBitmap);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		// text size in pixels
		paint.setTextSize(22);
		paint.setTypeface(webFont);
		// These offsets roughly center a 22 px glyph on its baseline. For a 60 by 80 bitmap, x is
		// 19 and y is 41.
		final int xPos = (mBitmap.getWidth() - 22) / 2;
		final int yPos = (mBitmap.getHeight() + 2) / 2;
		
		if (Utils.isNotEmpty(text)) {
			// Nothing is drawn for empty text, and the tinted copy is returned as it is.
			canvas.drawText(Html.fromHtml(Utils.getIconCharacter(text)).toString(), xPos, yPos, paint);
		}
		
		return mBitmap;
	}

	/**
	 * Buttons 1k, 2k, 5k, 10k, 25k These buttons here automatically zoom to it's corresponding button when pressed.
	 * Also, when a zoom button is pressed we change the following button background by default goes to default background,
	 * which is different between middle and rounded borders zoom buttons
	 */
	private void setZoomButtons() {

		try {
			if (zoomBtnsHolder != null) {
				// Width 0 with weight 1 gives the five buttons equal widths.
				LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				Typeface tf = null;
				// set font
				if (IPConstants.app_settings.containsKey("app_std_booking_texts_font_bold")) {
					String fontPath = "fonts/" + IPConstants.app_settings.get("app_std_booking_texts_font_bold");
					tf = Typeface.createFromAsset(getAssets(), fontPath);
				}
				// Example: at i = 2 the button gets id 3, tag 5 and the text "5 Km". Ids start at
				// 1, one above the child index, which zoomListener relies on.
				for (int i = 0; i < 5; i++) {

					// setup button
					Button btnZoom = new Button(getActivity());
					btnZoom.setId(i + 1);
					btnZoom.setSingleLine();
					int val = getKm(i);
					btnZoom.setTag(val);
					btnZoom.setText(new String(val + " Km"));
					btnZoom.setTextColor(Color.WHITE);
					btnZoom.setTextSize(13);
					btnZoom.setTypeface(tf);
					btnZoom.setPadding(0, 5, 0, 5);
					btnZoom.setGravity(Gravity.CENTER);
					btnZoom.setSoundEffectsEnabled(false);
					btnZoom.setLayoutParams(lay);
					btnZoom.setOnClickListener(zoomListener);

					// first button
					if (i == 0) {
						btnZoom.setBackgroundDrawable(gdDefaultRoundedLeft);
						btnZoom.setTag(R.id.id, gdPressedRoundedLeft);

					}

					// last button
					else if (i == 4) {
						btnZoom.setBackgroundDrawable(gdDefaultRoundedRight);
						btnZoom.setTag(R.id.id, gdPressedRoundedRight);
					}

					// middle button
					else {
						btnZoom.setBackgroundDrawable(gdDefault);
						btnZoom.setTag(R.id.id, gdPressed);
					}
					zoomBtnsHolder.addView(btnZoom);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zoom into button click
	 */
	private void zoomToMyLocation(float zoom) {
		
		if (googleMap != null) {							
				// The camera jumps to the location first, then animates the zoom over 1500 ms.
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(curLatLng));
				googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 1500, null);			
		}
	}

	/**
	 * Reset all buttons to default background color.
	 */
	private void resetAllZoomButtons() {
		// Acts only while no zoom button is selected and all five buttons exist.
		if (zoomBtnsHolder != null && !zoomBtnClicked
				&& zoomBtnsHolder.getChildCount() == 5) {
			for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
				resetZoomButtonBg(i);
			}
		}
	}

	/**
	 * Reset zoom button background when a new button is pressed
	 */
	private void resetZoomButtonBg(int index) {
		try {
			// Indexes outside 0 to 4 are ignored. Index 0 gets the rounded-left background, index
			// 4 the rounded-right one, and the rest the square one.
			if (zoomBtnsHolder != null && index > -1 && index < 5) {
				View child = zoomBtnsHolder.getChildAt(index);

				if (child != null) {
					if (index == 0) {
						child.setBackgroundDrawable(gdDefaultRoundedLeft);
					} else if (index == 4) {
						child.setBackgroundDrawable(gdDefaultRoundedRight);
					} else {
						child.setBackgroundDrawable(gdDefault);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load zoom buttons drawables
	 */
	private void loadDrawables() {
		try {
			
			// Colors come from settings. If parsing fails, the catch leaves every drawable null.
			int normalColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_default_color"));
			int pressedButtonColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_pressed_color"));
			int borderColor = ColorParser.parseColor(IPConstants.getKeySafely("poi_zoom_button_boarder_color"));
					
			gdDefault = CustomGradientDrawable.getShapedDrawable(0, normalColor, borderColor, 1, null);			
			// Pressed shapes use the pressed color for their border too, so they show no separate
			// border.
			gdPressed = CustomGradientDrawable.getShapedDrawable(0, pressedButtonColor, pressedButtonColor, 1, null);
						
			float rad = 15;
			// Only the end buttons use a 15 px corner radius, on their outer side.
			gdDefaultRoundedLeft = CustomGradientDrawable.getShapedDrawable(rad, normalColor, borderColor, 1, "round_left");
			gdPressedRoundedLeft = CustomGradientDrawable.getShapedDrawable(rad, pressedButtonColor, pressedButtonColor, 1, "round_left");
			gdDefaultRoundedRight = CustomGradientDrawable.getShapedDrawable(rad, normalColor, borderColor, 1, "round_right");
			gdPressedRoundedRight = CustomGradientDrawable.getShapedDrawable(rad, pressedButtonColor, pressedButtonColor, 1, "round_right");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Remove the list view header when the settings disable it.
	 */
	private void removeListHeader(){								

        // Runs only when the settings say the list has no header.
        if(IPConstants.app_settings.containsKey("app_poi_has_header") && IPConstants.getKeySafely("app_poi_has_header").equalsIgnoreCase("no")){

			try {
				int yOffSet = 1;

				if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
					yOffSet = Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_space"));
				}

				if (tableHeader != null) {
					mListView.removeHeaderView(tableHeader);
				}

				// After the header is removed, the list scrolls up by the row spacing when that
				// spacing is above 1.
				if (yOffSet > 1) {
					mListView.scrollBy(0, -yOffSet);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}

	/**
	 * Show category filter when clicked on category button. When the popup is dismissed the list and the map are
	 * reloaded with the locations of the chosen category.
	 */

	private void showPopup(LocationsPOIsListActivityNew activity) {

		if (activity != null) {
			
			Cursor cursor = null;

			try {
				cursor = mDatabaseHelper.getPOIsCategory();
				// The popup is filled from the category cursor, and the cursor is handed to
				// Utils.manageCursor right after the popup is created.
				window = new CategoryPopup(activity, cursor);

				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					public void onDismiss() {

						if (window != null) {

							try {
								// On dismiss, rows for the chosen category are read from the
								// database, not the server. The all-categories label becomes an
								// empty name, and an empty choice changes nothing.
								String category = window.getCategory();
								Cursor cursor = null;

								if (Utils.isNotEmpty(category)) {

									if (category.equalsIgnoreCase(getString(R.string.all_categories))) {
										category = "";
									}

									cursor = mDatabaseHelper.getPOIsFilteredByCategoryName(category);

									mOfflineDataSet = converter(cursor);

									mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

									// The old markers go first; then populateMapView requests the
									// map again and adds markers for the new rows.
									clearMap();
									// populate map view
									populateMapView(mOfflineDataSet);
									poiadapter = new LocationsPOIArrayAdapter(getActivity(), row, mOfflineDataSet, wantGPS,
											haveNet, gps);
									mListView.setAdapter(poiadapter);

									Utils.manageCursor(cursor);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				});

				Utils.manageCursor(cursor); 

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * setup the current location marker info window
	 */
	private View curMarkerSettings(View v){
		
		// The view is returned unchanged when it is null or the coordinates are zero.
		if(v != null && currentLat != 0 && currentLng != 0) {
			
			try {
				
				//From reverse geocoding
				curAddress = reverseGeoCoder.getAddress();
			
				// A fresh current-location layout replaces v only when an address was found.
				if(Utils.isNotEmpty(curAddress)){
					// create the view to hold our user marker
					v = mLayoutInflater.inflate(R.layout.info_current_location, null);

					// address icon
					TextView ivAddress = (TextView) v.findViewById(R.id.ivAddress);
					ivAddress.setVisibility(View.VISIBLE);
					TextView currentPlaceTitle = (TextView) v.findViewById(R.id.currentPlaceTitle);					
					currentPlaceTitle.setVisibility(View.GONE);
	
					TextView currentLocaionAddress = (TextView) v.findViewById(R.id.currentLocaionAddress);
					currentLocaionAddress.setText(curAddress);
	
					if(IPConstants.app_settings.containsKey("app_std_title_table_size")){
						// Text size, color and font come from the table title settings, each only
						// when its key exists.
						currentLocaionAddress.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
					}
					
					if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
						currentLocaionAddress.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
					}
	
					if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
	                	 String fontTablePath = "fonts/" + IPConstants.app_settings.get("app_std_title_table_font_android");    	 
	            		 currentLocaionAddress.setTypeface(Typeface.createFromAsset(getAssets(), fontTablePath));
	        		}
					
					TextView disclosure_icon = (TextView)v.findViewById(R.id.disclosure_icon);
					disclosure_icon.setVisibility(View.GONE);
					
					if (webFont != null) {
						ivAddress.setTypeface(webFont);
						ivAddress.setTextColor(Color.GRAY);
						ivAddress.setTextSize(20);
						ivAddress.setText(Html.fromHtml(Utils.getIconCharacter("f041")));
												
						if (disclosure_icon.getVisibility() == View.VISIBLE) {
							disclosure_icon.setTypeface(webFont);
							disclosure_icon.setTextColor(Color.GRAY);
							disclosure_icon.setTextSize(20);
							disclosure_icon.setText(Html.fromHtml(Utils.getIconCharacter("f138")));												
							
						}	
					}
				}	
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return v;
	}
	
	/**
	 * Clears google maps.
	 */
	private void clearMap(){
		
		if(googleMap != null){
			// The map is set to null after clearing, so the next populateMapView requests it again
			// and adds all markers anew.
			googleMap.clear(); // clear map so we can populate with new markers
			markersList.clear();
			googleMap = null;
		}
	}
	
	/**
	 * Setup AD
	 */	
	@Override
	public void setAd() {
		// Posted to the UI thread because parseJSON, which calls setAd, runs inside POITask's
		// background work.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);
					if (adLayout != null) {
						adLayout.setVisibility(View.GONE);
						// The ad layout starts hidden, and the manager is built from the server
						// URL and publisher id in adMap. An IllegalArgumentException hides the ad
						// instead.
						mManager = new AdManager(getActivity(), adMap.get("adv_srv_url"), adMap.get("banner_pub_id"), true);
					} else {
						hideAd();
					}
				} catch (IllegalArgumentException e) {
					hideAd();
				}

			}
		});
	}

	/**
	 * Maps button positions 0 to 4 to 1, 2, 5, 10 and 25 km. Any other position gives 0.
	 */
	private int getKm(int i) {

		int km = 0;

		switch (i) {
		case 0:
			km = 1;
			break;
		case 1:
			km = 2;
			break;
		case 2:
			km = 5;
			break;
		case 3:
			km = 10;
			break;
		case 4:
			km = 25;
			break;
		}

		return km;
	}
	
	/**
	 * Map zoom level for the given distance in km.
	 */
	private float getZoom(int km) {

		// 1 km and any value without its own case use this default zoom.
		float zoom = 14.79f;

		switch (km) {
		
		case 2:
			zoom = 13.5f;
			break;
		case 5:
			zoom = 12.6f;
			break;
		case 10:
			zoom = 11.2f;
			break;
		case 25:
			zoom = 9.8f;
			break;	

		}

		return zoom;
	}

	@Override
	public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list) {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	/**
	 * Loads the points of interest from the server, falling back to the offline data.
	 */
	private class POITask extends AsyncTask {
		private String category_id = "";

		/**
		 * Each task keeps its own category id, which setupRequest adds to the URL.
		 */
		POITask(String category_id, boolean genericLoad) {
			super(LocationsPOIsListActivityNew.this.getActivity(), false);
			this.category_id = category_id;
		}

		@Override
		protected Void doInBackground(String... urls) {
			// Without a network, only offlineListView is posted to the UI thread.
			LocationsPOIsListActivityNew.this.Log("URL CALLED: " + urls[0]);
			try {
				if (LocationsPOIsListActivityNew.this.haveNetConnection()) {
					// Fetching and parsing happen here in the background, and the UI update is
					// posted to the UI thread. Zero or null rows fall back to the database.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = LocationsPOIsListActivityNew.this.parseJSON(
							queryRESTurl(LocationsPOIsListActivityNew.this.getActivity(), urls[0],
									LocationsPOIsListActivityNew.this.offlineBody, LocationsPOIsListActivityNew.this.loadingDialog));
					LocationsPOIsListActivityNew.this.Log("DATA SIZE: " + (mDataSet == null ? 0 : mDataSet.size()));
					LocationsPOIsListActivityNew.this.runOnUiThread(new Runnable() {
						public void run() {
							if (mDataSet != null && mDataSet.size() > 0) {
								POITask.this.onPrePostExecute(mDataSet);
							} else {
								LocationsPOIsListActivityNew.this.offlineListView();
							}
						}
					});
					// store the downloaded rows and drop the deleted ones
					LocationsPOIsListActivityNew.this.mDatabaseHelper.createOrUpdate(mDataSet, null, "app_points_of_interest", "no");
					LocationsPOIsListActivityNew.this.mDatabaseHelper.deleteData(LocationsPOIsListActivityNew.this.mDeleteSet, "app_points_of_interest");
				} else {
					LocationsPOIsListActivityNew.this.runOnUiThread(new Runnable() {
						public void run() {
							LocationsPOIsListActivityNew.this.offlineListView();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LocationsPOIsListActivityNew.this.showProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LocationsPOIsListActivityNew.this.hideProgressDialog();
			// Clearing this lets the scroll listener request the next page again.
			LocationsPOIsListActivityNew.this.isDataLoading = false;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list) {
			try {
				if (list != null) {
					LocationsPOIsListActivityNew.this.offlineBody.setVisibility(View.GONE);
					// The offline set is emptied so it does not hold rows from before this
					// download.
					LocationsPOIsListActivityNew.this.mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					// The map is rebuilt from this page's rows only.
					populateMapView(list);

					// new load: start with a fresh adapter
					if ((LocationsPOIsListActivityNew.this.ptrTriggered || LocationsPOIsListActivityNew.this.genericLoad)
							&& poiadapter != null) {
						poiadapter.clear();
						poiadapter = null;
					}

					if (poiadapter == null) {
						poiadapter = new LocationsPOIArrayAdapter(LocationsPOIsListActivityNew.this.mContext,
								LocationsPOIsListActivityNew.this.row, list, LocationsPOIsListActivityNew.this.wantGPS,
								LocationsPOIsListActivityNew.this.haveNet, LocationsPOIsListActivityNew.this.gps);
						LocationsPOIsListActivityNew.this.mListView.setAdapter(poiadapter);
					} else {
						// For a page load the adapter is kept and the new rows are appended after
						// the existing ones.
						for (ConcurrentHashMap<String, String> item : list) {
							poiadapter.add(item);
						}
					}
				}

				if (LocationsPOIsListActivityNew.this.tableFooter != null
						&& LocationsPOIsListActivityNew.this.tableFooter.getVisibility() == View.GONE
						&& !LocationsPOIsListActivityNew.this.loadMore) {
					try {
						LocationsPOIsListActivityNew.this.mListView.removeFooterView(LocationsPOIsListActivityNew.this.tableFooter);
					} catch (Exception e) {

					}
				}

				if (!LocationsPOIsListActivityNew.this.ptrTriggered && !LocationsPOIsListActivityNew.this.loadMore
						&& !LocationsPOIsListActivityNew.this.retryBtnClicked) {
					removeListHeader();
				}

				if (list != null && list.size() != 0) {
					LocationsPOIsListActivityNew.this.mPullRefreshListView.setVisibility(View.VISIBLE);
					LocationsPOIsListActivityNew.this.mListView.setVisibility(View.VISIBLE);
				} else {
					// An empty list shows the "nodata" state in place of the list.
					LocationsPOIsListActivityNew.this.handleExceptions(LocationsPOIsListActivityNew.this.mListView,
							LocationsPOIsListActivityNew.this.offlineBody, LocationsPOIsListActivityNew.this.loadingDialog, "nodata");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			LocationsPOIsListActivityNew.this.mPullRefreshListView.onRefreshComplete();
			// Clearing isDataLoading lets the scroll listener ask for the next page again.
			LocationsPOIsListActivityNew.this.isDataLoading = false;
		}

		@Override
		public String setupRequest() {
			try {
				// Coordinates are sent only when the intent extra has_distance is "yes"; otherwise
				// both are sent as 0.0.
				String hasDistance = LocationsPOIsListActivityNew.this.getIntent().getStringExtra("has_distance");
				double lat = 0.0;
				double lng;
				// send the current coordinates only when distances are wanted
				if (Utils.isNotEmpty(hasDistance) && hasDistance.equalsIgnoreCase("yes")) {
					lat = LocationsPOIsListActivityNew.this.gps.getLatitude();
					lng = LocationsPOIsListActivityNew.this.gps.getLongitude();
				} else {
					lng = 0.0;
				}

				String coords = "&lat=" + URLEncoder.encode("" + lat, "UTF-8") + "&lng=" + URLEncoder.encode("" + lng, "UTF-8");

				// Lists that are not one-tier filter by category id, then by parent id when
				// break_tree is "yes", and otherwise request everything. One-tier lists filter by
				// category name.
				if (!LocationsPOIsListActivityNew.this.isOneTier) {
					if (Utils.isNotEmpty(category_id)) {
						String encodedId = URLEncoder.encode(category_id, "UTF-8");
						// Example: category id "7" without distances gives the getpoi base URL
						// followed by "&category_id=7&lat=0.0&lng=0.0".
						return getBaseUrl("getpoi") + "&category_id=" + encodedId + coords;
					}
					if (Utils.isNotEmpty(LocationsPOIsListActivityNew.this.break_tree)
							&& LocationsPOIsListActivityNew.this.break_tree.equalsIgnoreCase("yes")
							&& Utils.isNotEmpty(LocationsPOIsListActivityNew.this.parent_id)) {
						String encodedParent = "";
						try {
							encodedParent = URLEncoder.encode(LocationsPOIsListActivityNew.this.parent_id, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						return getBaseUrl("getpoi") + "&childrens_of=" + encodedParent + coords;
					}
					return getBaseUrl("getpoi") + coords;
				}

				String params = coords + "&category=" + URLEncoder.encode(LocationsPOIsListActivityNew.this.categoryName, "UTF-8");
				return getBaseUrl("getpoi") + params;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// If encoding fails, the plain getpoi URL is used with no filters.
				return getBaseUrl("getpoi");
			}
		}
	}

}
