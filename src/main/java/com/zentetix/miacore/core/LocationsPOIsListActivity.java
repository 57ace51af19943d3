/*
 * Shows points of interest as a split screen with a map and a pull-to-refresh list. The rows come
 * from a paged web request, or from the local database when there is no network or no usable page.
 * onCreateContentView builds the widgets in a fixed order and then starts a POITask. In the
 * background the task fetches and parses JSON and caches the rows; on the UI thread
 * onPrePostExecute fills the map and the list. parseJSON sets the shared paging state
 * (nextDataUrl, loadMore), and the scroll listener reads it to fetch the next page while
 * isDataLoading blocks overlapping loads. populateMapView keeps markersList parallel to the rows,
 * with the current-location marker first, so info windows and their clicks can map a marker back
 * to its row.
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
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class LocationsPOIsListActivity.
 * 
 */
public final class LocationsPOIsListActivity extends ZenteTixListActivity
		implements IPoi {

	/** The id. */
	private String uniqueID = "";

	/** The Play Services status. */
	private int osStatus = 0;

	/** The adapter. */
	private LocationsPOIArrayAdapter poiadapter;

	/** The task. */
	private POITask task;

	/** The load more task. */
	private POITask loadMoreTask;

	/** The markers list. */
	private ArrayList<Marker> markersList = new ArrayList<Marker>();

	/** The first time animating. */
	private boolean firstTimeAnimating = true;

	/** The last map screen. */
	private String lastMapScreen = "half_screen";

	/** The tv title. */
	private TextView tvTitle;

	/** The tv subtitle. */
	private TextView tvSubtitle;

	/** The img smallpic. */
	private MIAImageView imgSmallpic;

	/** The disclosure. */
	private TextView disclosure;

	/** The exception. */
	private boolean exception;

	/** The marker. */
	private Marker marker;

	/** The loaded. */
	private ArrayList<Integer> loaded;

	/** The zoom button drawables. */
	private GradientDrawable gdDefaultRoundedLeft, gdDefaultRoundedRight,
			gdPressedRoundedLeft, gdPressedRoundedRight, gdDefault, gdPressed;

	/** The bounds. */
	private LatLngBounds bounds;

	/** The lati. */
	private String lati;

	/** The lngi. */
	private String lngi;
	/**
	 * True while the camera was last fitted to the half-screen box. setMapScreen and the
	 * center-map button set it. The zoom listener reads it to expand the map before zooming, and
	 * populateMapView reads it to choose the fit on later loads.
	 */
	private boolean isHalfScreenMap;

	/** The control btns holder. */
	private LinearLayout controlBtnsHolder;
	/** The mapview. */
	private View mapView;

	/**
	 * Looked up once, when populateMapView first runs without a map; later loads reuse it for
	 * getMapAsync.
	 */
	private NiceSupportMapFragment mapFragment;
	/**
	 * Current-location marker. populateMapView adds it first, so it sits at index 0 of
	 * markersList, and it also fills the slots of rows that have no coordinates.
	 */
	private Marker curMarker;
	/**
	 * Device position read when the content is built. zoomToMyLocation centers on it, and it joins
	 * the marker bounds only when both coordinates are non-zero.
	 */
	private LatLng curLatLng;
	/**
	 * Built only when a position is known and the network is up; curMarkerSettings asks it for the
	 * address shown in the current-location info window.
	 */
	private ReverseGeoCoder reverseGeoCoder;
	/**
	 * Last address from reverseGeoCoder; when it is empty, the current-location info window keeps
	 * the view it was given.
	 */
	private String curAddress;
	/**
	 * mapListHolder wraps both halves, listMapExpantion sets the weights of mapHolder and
	 * listHolder, and zoomBtnsHolder holds the five distance buttons built by setZoomButtons.
	 */
	private LinearLayout mapListHolder, mapHolder, listHolder, zoomBtnsHolder;
	/**
	 * Control-bar buttons. Each carries two tags: the layout state it leads to, and the animation
	 * name under R.id.id. listMapExpantion rewrites both on every switch, and upDownLIstener reads
	 * them.
	 */
	private AwesomeTextView btnLeft, btnRight;
	/**
	 * Slide animations for listHolder, loaded by loadAnims and picked by name in
	 * setScreenMovement.
	 */
	private Animation topToBottom, bottomToTop, bottomToHalf, topToHalf,
			halfToTop;
	/**
	 * Last camera fit to the marker bounds; animateTo replays it on a long press or a tap of the
	 * span button.
	 */
	private CameraUpdate cameraUpdate;
	/**
	 * Set while a distance button is active; resetAllZoomButtons leaves the highlight alone while
	 * it is true, and animateTo and the control bar clear it.
	 */
	private boolean zoomBtnClicked;

	/**
	 * On create.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset so that the first camera fit jumps in 1 ms; later fits animate over 2000 ms.
		firstTimeAnimating = true;
		// The tracker must exist before onCreateContentView, which reads its coordinates and
		// passes it to every list adapter.
		gps = new GPSTracker(this);
		lati = gps.getLatitudeString();
		lngi = gps.getLongitudeString();
		onCreateContentView();

	}

	/**
	 * On create content view.
	 */
	@Override
	public void onCreateContentView() {

		// Any failure while building the screen sets exception, which later shows the nodata state
		// instead of just hiding the progress dialog.
		try {
			row = getRowLayout();

			// Animations and drawables must be loaded before the control bar, the distance buttons
			// and setScreenMovement use them.
			loadAnims();
			loadDrawables();

			// Covers a content build that did not go through onCreate, where the tracker would not
			// exist yet.
			if (gps == null)
				gps = new GPSTracker(getActivity());
			currentLat = gps.getLatitude();
			currentLng = gps.getLongitude();
			curLatLng = new LatLng(currentLat, currentLng);

			// A zero on either axis counts as no position. In that case no reverse geocoder is
			// built and haveNet keeps the value it already had, and that value decides below
			// whether the first online load runs.
			if (currentLat != 0 && currentLng != 0) {
				String curAddQuery = "http://maps.googleapis.com/maps/api/geocode/json?"
						+ "&sensor=true" + "&latlng="
						+ currentLat + "," + currentLng;
				// The geocode query is built only for a known position, and the ReverseGeoCoder is
				// made only when the network is up.
				if (haveNetConnection()) {
					haveNet = true;
					reverseGeoCoder = new ReverseGeoCoder(curAddQuery);
				} else
					haveNet = false;

			}

			// Optional custom background taken from the app settings.
			if (IPConstants.app_settings
					.containsKey("app_custom_locations_bg")) {
				bgContainer.loadImage(IPConstants
						.getKeySafely("app_custom_locations_bg"), true, null);
			}

			// The inherited map view is hidden; this screen places its own map fragment in
			// mapHolder.
			if (mappa != null) {
				mappa.setVisibility(View.GONE);
			}
			// The header button stays hidden but is wired to toggle. The shrink state zooms to the
			// user and the span state refits all markers; each listener installs the other on
			// every tap.
			AwesomeTextView mapBtn = (AwesomeTextView) headerContainer
					.findViewById(R.id.tvbtn_mappa);

			if (mapBtn != null) {
				mapBtn.setVisibility(View.GONE);
				mapBtn.setIconByKey("icon_shrink");
				mapBtn.setIconColorByKey("app_navbar_icons_color", true);
				mapBtn.setIconSize(22);
				mapBtn.setOnClickListener(shrinkListener);

			}

			// The category picker shows only for lists that are not already categorised.
			if (spinner != null && !this.isCategorised) {
				spinner.setVisibility(View.VISIBLE);
				spinner.setOnClickListener(changeCategoryListener);
			} else if (spinner != null) {
				spinner.setVisibility(View.GONE);
			}

			// Retry restarts a first-page load. The flags mark it as a generic load that is
			// neither a refresh nor paging, the markers are cleared, and any running task is
			// cancelled before a new one starts.
			tvRetry.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						genericLoad = true;
						ptrTriggered = false;
						retryBtnClicked = true;

						if (haveNetConnection())
							haveNet = true;
						else
							haveNet = false;

						clearMap();

						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						if (loadingDialog != null)
							showProgressDialog();
						if (task != null)
							task.cancel(true);
						task = new POITask(category_id, genericLoad);
						task.run(task.setupRequest());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			if (IPConstants.app_settings.containsKey("app_poi_has_header")
					&& IPConstants.getKeySafely("app_poi_has_header")
							.equalsIgnoreCase("yes")) {
				setTableHeaderTitle("locations");
			}

			// Pull-to-refresh stamps the last-updated label, drops the adapter and paging state
			// through resetParams, and reloads the first page. ptrTriggered makes onPrePostExecute
			// replace the rows instead of appending them.
			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							// Update the LastUpdatedLabel

							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// Do work to refresh the list here.
							ptrTriggered = true;
							resetParams();
							// Re-Launch Async Task
							if (task != null)
								task.cancel(true);
							task = new POITask(category_id, genericLoad);
							task.run(task.setupRequest());
						}

					});

			// A row tap opens the detail controller for that row's unique id and passes the ad map
			// and the controller, context and legacy argument bundles.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {

					try {
						String uniqueId = getUniqueId(NumberUtils
								.safeLongToInt(id));
						// Rows without a unique id open nothing.
						if (StringUtils.isNotEmpty(uniqueId)) {
							Intent intent = new Intent(
									LocationsPOIsListActivity.this
											.getActivity(),
									Factory.of(Controller.class)
											.getControllerClass(
													"POIDetailViewController"));
							intent.putExtra("uniqueid", uniqueId);
							intent.putExtra("adMap", adMap);
							intent.putExtra("isChild", true);

							// The arguments are read from the intent of getActivity(), which is
							// the tab parent when the screen was opened with fromParent=yes.
							Object controllerArgs = null;
							Object ctxArgs = null;
							Object legacyArgs = null;
							try {
								controllerArgs = Utils.getBundleValue(
										LocationsPOIsListActivity.this
												.getActivity().getIntent(),
										"controller_args");
								ctxArgs = Utils.getBundleValue(
										LocationsPOIsListActivity.this
												.getActivity().getIntent(),
										"context_args");
								legacyArgs = Utils.getBundleValue(
										LocationsPOIsListActivity.this
												.getActivity().getIntent(),
										"legacy_args");

								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 1 IN controller_args : "
												+ (controllerArgs != null ? controllerArgs
														.toString() : "<null>"));
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 1 IN context_args : "
												+ (ctxArgs != null ? ctxArgs
														.toString() : "<null>"));
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : "
												+ (legacyArgs != null ? legacyArgs
														.toString() : "<null>"));

							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								// When controller_args is present, it is decoded as JSON and its
								// context_args and legacy_args entries replace the intent values.
								// A missing entry becomes null and is filled from preferences
								// below. If decoding fails, resultSet stays null, the lookups
								// throw and are caught, and the intent values stay.
								if (controllerArgs != null) {
									// JSON Decode
									LinkedTreeMap<String, Object> resultSet = null;
									try {
										resultSet = LinkedTreeMap.class
												.cast(JSONParser
														.getInstance()
														.parse(controllerArgs
																.toString(),
																LinkedTreeMap.class));
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {
										ctxArgs = resultSet.get("context_args");
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {
										legacyArgs = resultSet
												.get("legacy_args");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 2 IN controller_args : "
												+ (controllerArgs != null ? controllerArgs
														.toString() : "<null>"));
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 2 IN context_args : "
												+ (ctxArgs != null ? ctxArgs
														.toString() : "<null>"));
								Logger.onChannel(
										Channel.DEBUG,
										"# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : "
												+ (legacyArgs != null ? legacyArgs
														.toString() : "<null>"));
							} catch (Exception e) {
								e.printStackTrace();
							}

							 // Values still missing fall back to the ones stored by an earlier
							 // launch.
							 if (controllerArgs == null) {
							 controllerArgs =
							 AppPreference.getInstance(LocationsPOIsListActivity.this)
							 .getString("controller_args");
							 }
							
							 if (ctxArgs == null) {
							 ctxArgs =
							 AppPreference.getInstance(LocationsPOIsListActivity.this)
							 .getString("context_args");
							 }
							
							 if (legacyArgs == null) {
							 legacyArgs =
							 AppPreference.getInstance(LocationsPOIsListActivity.this)
							 .getString("legacy_args");
							 }

							 // Each value found is copied into the detail intent and stored again,
							 // so a later launch without it can still pass it on.
							 if (controllerArgs != null) {
							 Logger.onChannel(
							 Channel.DEBUG,
							 "# BASEAPPACTIVITY : PASSING IN controller_args : "
							 + controllerArgs.toString());
							 Utils.copyBundleValue("controller_args",
							 controllerArgs.toString(), intent);
							
							 AppPreference.getInstance(LocationsPOIsListActivity.this).putString(
							 "controller_args", controllerArgs.toString());
							 }
							
							 if (ctxArgs != null) {
							 Logger.onChannel(
							 Channel.DEBUG,
							 "# BASEAPPACTIVITY : PASSING IN context_args : "
							 + ctxArgs.toString());
							 Utils.copyBundleValue("context_args",
							 ctxArgs.toString(), intent);
							
							 AppPreference.getInstance(LocationsPOIsListActivity.this).putString(
							 "context_args", ctxArgs.toString());
							 }
							
							 if (legacyArgs != null) {
							 Logger.onChannel(
							 Channel.DEBUG,
							 "# BASEAPPACTIVITY : PASSING IN legacy_args : "
							 + legacyArgs.toString());
							 Utils.copyBundleValue("legacy_args",
							 legacyArgs.toString(), intent);
							
							 AppPreference.getInstance(LocationsPOIsListActivity.this).putString(
							 "legacy_args", legacyArgs.toString());
							 }

							// The detail screen starts first; the interstitial follows only when
							// the third flag in adBools, taken from the last parsed adv_settings
							// block, is set.
							startActivity(intent);
							if (adBools[2]) {
								if (mManager != null) {
									mManager.requestAdAndShow(2000);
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

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView listView,
						int scrollState) {
					// The scroll state gates paging: a new page is requested only while the list
					// is moving, never while it sits idle at the end.
					mCurrentScrollState = scrollState;
				}

				@Override
				public void onScroll(AbsListView listView,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

					boolean result = false;

					// When every row fits on screen there is nothing to page into, so the footer
					// is hidden.
					if (visibleItemCount == totalItemCount) {
						tableFooter.setVisibility(View.GONE);
					}

					// True when the end of the list is reached
					result = firstVisibleItem + 1 + visibleItemCount > totalItemCount;

					// True once the last row is visible. Example: first=12, visible=8, total=20
					// gives 21 > 20, true; first=11 gives 20 > 20, false. isDataLoading stops a
					// second page request until onPrePostExecute clears it.
					if (result && !isDataLoading
							&& mCurrentScrollState != SCROLL_STATE_IDLE)
					// Load more POI only when loadMore is true;
					{

						// Clearing genericLoad makes onPrePostExecute append the page to the
						// current adapter instead of replacing it.
						genericLoad = false;

						try {
							// loadMore is set by parseJSON only after a page of at least ten rows
							// that named a next URL.
							if (loadMore && haveNetConnection()) {

								haveNet = true;
								try {
									Calendar now = Calendar.getInstance(getApplication()
											.getResources().getConfiguration().locale);
									tvFooterDate.setText(TimeDateUtils
											.formatWithLocale2(now.getTime()));

									// Launch Task
									if (Utils.isNotEmpty(nextDataUrl) &&
											!nextDataUrl.equalsIgnoreCase("EOF")) {
										// Set before the task starts and cleared at the end of
										// onPrePostExecute.
										isDataLoading = true;
										if (loadMoreTask != null)
											loadMoreTask.cancel(true);

										loadMoreTask = new POITask(category_id,
												genericLoad);
										// The next page uses the URL the server returned, not
										// setupRequest.
										loadMoreTask.run(nextDataUrl);
									}
									// The footer shows while paging; if starting the task is
									// rejected or fails, it is hidden again.
									tableFooter.setVisibility(View.VISIBLE);
								} catch (RejectedExecutionException rje) {
									tableFooter.setVisibility(View.GONE);
								} catch (Exception ex) {
									tableFooter.setVisibility(View.GONE);
								}
							}

							else {
								// Paging is over or there is no network, so the footer is hidden.
								haveNet = false;
								tableFooter.setVisibility(View.GONE);
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();

							tableFooter.setVisibility(View.GONE);
						}
					}

				}
			});

			// The map layout is inflated into mapHolder; populateMapView finds its fragment later.
			mapListHolder = (LinearLayout) findViewById(R.id.mvlvContainer);
			mapListHolder.setVisibility(View.VISIBLE);
			mapHolder = (LinearLayout) findViewById(R.id.mapHolder);
			listHolder = (LinearLayout) findViewById(R.id.listHolder);

			View mapView = mLayoutInflater.inflate(R.layout.poi_layout, null,
					false);
			mapHolder.addView(mapView);

			zoomBtnsHolder = (LinearLayout) findViewById(R.id.zoomBtnsHolder);

			// Order matters: listMapExpantion sets icons and tags on btnLeft and btnRight, which
			// only exist after setControlLayout, and the distance buttons need the drawables
			// loaded above.
			setControlLayout();
			setZoomButtons();

			// first_load hides both halves until the map is ready; populateMapView then switches
			// to map_loaded.
			listMapExpantion("first_load");

			genericLoad = true;
			ptrTriggered = false;

			// Any earlier task of either kind is cancelled, so its result cannot mix with the
			// fresh first page.
			if (task != null)
				task.cancel(true);
			if (loadMoreTask != null)
				loadMoreTask.cancel(true);

			// The list stays hidden until the first page arrives. Without network, or while a page
			// is already loading, the cached rows are shown instead.
			if ((haveNet) && (genericLoad) && !isDataLoading) {

				haveNet = true;
				mListView.setVisibility(View.GONE);
				// Launch Task
				task = new POITask(category_id, genericLoad);
				task.run(task.setupRequest());
			}

			else
				offlineListView();

		} catch (NumberFormatException n) {
			n.printStackTrace();
			exception = true;
		} catch (Resources.NotFoundException nf) {
			nf.printStackTrace();
			exception = true;
		} catch (Exception nd) {
			nd.printStackTrace();
			exception = true;
		}

		if (exception) {
			handleExceptions(mListView, offlineBody, loadingDialog, "nodata");
		} else {
			hideProgressDialog();
		}

		// Center-map button: refits the camera to the marker bounds for the last layout. It uses
		// the same box sizes as setMapScreen but leaves the distance buttons as they are.
		AwesomeTextView cmBtn = (AwesomeTextView) findViewById(R.id.tvbtn_center_map);

		if (cmBtn != null) {
			cmBtn.setTextColor(ColorParser
					.parseColor(IPConstants
							.getKeySafely("app_navbar_icons_color")));
			cmBtn.setVisibility(View.VISIBLE);

			cmBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						float scale = getResources().getDisplayMetrics().density;
						// Example: at density 2 the 56 dp margin is 112 px, so on a 1080 x 1920
						// screen the full fit uses a 968 x 1808 box, and the half fit uses 360 x
						// 640.
						int padding_56 = (int) (56 * scale);

						if (lastMapScreen
								.equalsIgnoreCase("half_screen")) {
							isHalfScreenMap = true;
							cameraUpdate = CameraUpdateFactory.newLatLngBounds(
									bounds, widthDevice / 3, heightDevice / 3,
									20);
							// The first fit jumps in 1 ms; later fits animate over 2000 ms.
							googleMap.animateCamera(cameraUpdate,
									firstTimeAnimating ? 1 : 2000, null);
						} else {

							isHalfScreenMap = false;
							cameraUpdate = CameraUpdateFactory.newLatLngBounds(
									bounds, widthDevice
											- padding_56, heightDevice
											- padding_56, 20);
							googleMap.animateCamera(cameraUpdate,
									firstTimeAnimating ? 1 : 2000, null);
						}
						firstTimeAnimating = false;

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}

	}
	/**
	 * Replays the last bounds fit over 1500 ms. zoomBtnClicked is cleared first because
	 * resetAllZoomButtons does nothing while it is set. Before the map has produced a fit, nothing
	 * happens.
	 */
	private void animateTo(){
		if (googleMap != null && cameraUpdate != null) {
			zoomBtnClicked = false;
			resetAllZoomButtons();
			googleMap.animateCamera(cameraUpdate,
					1500, null);
		}		
	}
	/**
	 * Zooms to the device position at level 18 and swaps the button to its span state.
	 */
	private View.OnClickListener shrinkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v != null) {
				zoomToMyLocation(18);
				AwesomeTextView awView = (AwesomeTextView) v;
				awView.setIconByKey("icon_span");
				awView.setOnClickListener(spanListener);
			}
		}
	};

	/**
	 * Refits all markers and swaps the button back to its shrink state.
	 */
	private View.OnClickListener spanListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v != null) {
				animateTo();
				AwesomeTextView awView = (AwesomeTextView) v;
				awView.setIconByKey("icon_shrink");
				awView.setOnClickListener(shrinkListener);
			}

		}
	};

	/**
	 * Opens the category popup, which filters the cached POIs.
	 */
	private View.OnClickListener changeCategoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showPopup(LocationsPOIsListActivity.this);
		}
	};

	/**
	 * Takes the target layout from the button tag and the animation name from the R.id.id tag,
	 * both written by listMapExpantion. Any pending list animation is cleared first.
	 */
	View.OnClickListener upDownLIstener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (listHolder != null) {
					zoomBtnClicked = false;
					listHolder.clearAnimation();
					String screenExpand = (String) v.getTag();
					String animationOpt = (String) v.getTag(R.id.id);
					setScreenMovement(screenExpand, animationOpt);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Distance buttons: the tag holds the km value from getKm. Button ids are position + 1, so
	 * tapping the 5 Km button (id 3, position 2) resets positions 0, 1, 3 and 4 and gives it the
	 * pressed drawable stored under R.id.id.
	 */
	private View.OnClickListener zoomListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if ((googleMap != null) && (zoomBtnsHolder != null)) {
					if (curMarker != null) {
						curMarker.showInfoWindow();
					}
					zoomBtnClicked = true;
				// A zoom from the half-screen layout first expands the map to full size.
				if (isHalfScreenMap) {
					setScreenMovement("full_map", "top_to_half");
				}
				int km = (Integer) v.getTag();
				// Only the five km values from 1 to 25 zoom; any other tag does nothing.
				if (km >= 1 && km <= 25) {
					float zoom = getZoom(km);
					zoomToMyLocation(zoom);
					for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {
						if (v.getId() != i + 1) {
							resetZoomButtonBg(i);
						} else {
							v.setBackgroundDrawable((GradientDrawable) v
									.getTag(R.id.id));
						}
					}
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * OnKeyDown.
	 * 
	 * @param keyCode
	 *            the key code
	 * @param event
	 *            the event
	 * @return true, if successful
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back stops GPS updates when they were requested and still falls through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (wantGPS) {
				try {
					gps.setCanGetLocation(false);
					gps.stopUsingGPS();
				} catch (Exception e) {
				}
			}
		}

		// Intercepts only Home Button Press

		if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0) {
			// Home also stops GPS but is consumed by returning true.
			if (wantGPS) {
				try {
					gps.setCanGetLocation(false);
					gps.stopUsingGPS();
				} catch (Exception e) {
				}
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reset params.
	 */
	@Override
	public void resetParams() {
		// Clears paging so the scroll listener cannot fetch more until the next parse. The adapter
		// is dropped only when the network is up, so without network the current rows stay.
		genericLoad = false;
		loadMore = false;
		if (poiadapter != null && haveNetConnection()) {
			haveNet = true;
			poiadapter.clear();
			poiadapter = null;
		} else {
			haveNet = false;
		}
		// Markers and markersList are cleared together, so their indexes start fresh for the next
		// data set.
		clearMap();

		removePushExtras();

		nextDataUrl = "";

	}

	/**
	 * Gets the activity.
	 * 
	 * @return the activity
	 */
	@Override
	public Activity getActivity() {

		// Returns the tab-group parent when the intent carries fromParent=yes, otherwise the
		// stored activity. The item and info-window clicks read the launch arguments from
		// whichever one is returned.
		if (getIntent() != null && getIntent().hasExtra("fromParent")) {
			String fromParent = getIntent().getStringExtra("fromParent");
			if (fromParent.equalsIgnoreCase("yes")) {
				return (TabGroupActivity) getParent();

			} else
				return activity;
		} else
			return activity;
	}

	/**
	 * Offline list view.
	 */
	@Override
	public void offlineListView() {

		// Picks cached rows in this order: by category name for one-tier lists (the all-categories
		// label becomes an empty name), by category id when one is set, otherwise all POIs.
		haveNet = false;
		Cursor cursor;
		if (isOneTier && Utils.isNotEmpty(categoryName)) {

			if (categoryName.equalsIgnoreCase(getString(R.string.all_categories)))
				categoryName = "";

			cursor = mDatabaseHelper
					.getPOIsFilteredByCategoryName(categoryName);
		} else if (Utils.isNotEmpty(category_id)) {
			cursor = mDatabaseHelper.getPOIsFilteredByCategoryId(category_id);
		} else {
			cursor = mDatabaseHelper.getPOIs();
		}

		if (cursor.getCount() > 0) {

			offlineBody.setVisibility(View.GONE);
			mOfflineDataSet = converter(cursor);
			// mOnlineDataSet is reset so the next parse does not add to older rows.
			mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

			populateMapView(mOfflineDataSet, "first_load");

			poiadapter = new LocationsPOIArrayAdapter(getActivity(), row,
					mOfflineDataSet, wantGPS, haveNet, gps);
			mListView.setAdapter(poiadapter);

			// The footer is removed once it is hidden and no more pages are expected.
			if ((tableFooter.getVisibility() == View.GONE) && !loadMore) {
				try {
					mListView.removeFooterView(tableFooter);
				} catch (Exception e) {
				}
			}
			// The header is removed only on a plain first load, not after a refresh, paging or a
			// retry.
			if (!ptrTriggered && !loadMore && !retryBtnClicked)
				removeListHeader();

			mapListHolder.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);

			// A refresh that ended in the cached rows shows the offline notice.
			if (ptrTriggered)

				showOfflineToast3();
		}// END IF

		else if (haveNetConnection()) {
			// No cached rows: nodata when the network is up, nonet otherwise.
			handleExceptions(mapListHolder, offlineBody, loadingDialog,
					"nodata");
		} else {
			handleExceptions(mapListHolder, offlineBody, loadingDialog, "nonet");
		}
		// On every path the cursor is released, the dialog hidden and the refresh spinner stopped.
		Utils.manageCursor(cursor);
		hideProgressDialog();
		mPullRefreshListView.onRefreshComplete();

	}

	/**
	 * Gets the row layout.
	 * 
	 * @return the row layout
	 */
	@Override
	public int getRowLayout() {
		return R.layout.locations_list_row;
	}

	/**
	 * On destroy.
	 */
	@Override
	protected void onDestroy() {

		// Running page loads are cancelled before the activity is torn down.
		if (task != null)
			task.cancel(true);
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);

		super.onDestroy();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * On start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Parses the json.
	 * 
	 * @param response
	 *            the response
	 * @return the copy on write array list
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String response) {
		// Runs on the task's background thread. Each item of data becomes one string map,
		// adv_settings fills adMap and rebuilds the ad, next sets the paging URL, and deleted
		// collects ids to purge from the cache. The rows are also appended to mOnlineDataSet. If
		// the response cannot be parsed, the nonet state is posted and null is returned.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		try {

			String mResponse = response.replace("\\uf", "f");

			JSONObject responseJSON = new JSONObject(mResponse);

			Iterator<String> outerIterator = responseJSON.keys();
			// Cleared before the keys are read, so a response without next ends paging below.
			nextDataUrl = "";

			while (outerIterator.hasNext()) {
				String outerKey = outerIterator.next();

				if (outerKey.equalsIgnoreCase("data")) {

					JSONArray mDataArray = responseJSON.getJSONArray(outerKey);

					for (int i = 0; i < mDataArray.length(); i++) {

						JSONObject parentJSONObject = mDataArray
								.getJSONObject(i);

						Iterator<String> parentIterator = parentJSONObject
								.keys();

						ConcurrentHashMap<String, String> nodeList = new ConcurrentHashMap<String, String>();

						while (parentIterator.hasNext()) {
							String mInnerKey = parentIterator.next();

							// Category fields are flattened into the node
							if (mInnerKey.equals("category_info")) {

								// A category key equal to a row key replaces whichever value was
								// stored first, so the key order decides which one wins.
								JSONObject categoryInfoJSON = parentJSONObject
										.getJSONObject(mInnerKey);
								Iterator<String> categoryIterator = categoryInfoJSON
										.keys();

								while (categoryIterator.hasNext()) {
									String categoryKey = categoryIterator
											.next();
									nodeList.put(categoryKey,
											categoryInfoJSON.optString(categoryKey));
								}

							} else {
								// Every value is stored as its string form.
								nodeList.put(mInnerKey,
										parentJSONObject.optString(mInnerKey));
							}
						}
						dataSet.add(nodeList);
					}
				}

				else if (outerKey.equalsIgnoreCase("adv_settings")) {

					JSONObject adSettingsJSON = responseJSON
							.getJSONObject(outerKey);

					Iterator<String> adSettingsIterator = adSettingsJSON.keys();

					while (adSettingsIterator.hasNext()) {
						String adKey = adSettingsIterator.next();

						String adValue = adSettingsJSON.optString(adKey);
						// Empty ad values are stored as empty strings; setAd then builds the ad
						// manager from the updated map.
						if (Utils.isEmpty(adValue)) {
							adMap.put(adKey, "");
						} else
							adMap.put(adKey, adValue);
					}
					setAd();

				}

				else if (outerKey.equalsIgnoreCase("next")) {
					// Any JSON value is kept as text; the string EOF marks the end of paging
					// wherever it is checked.
					nextDataUrl = responseJSON.get(outerKey).toString();

				}
				// Deleted ids are collected only when not loading more
				else if (!loadMore && outerKey.equalsIgnoreCase("deleted")) {

					// loadMore still holds the previous page's value here, because it is
					// reassigned only after the loop. Deleted ids are therefore taken only when
					// the earlier response did not announce more pages, or after resetParams.
					if (mDeleteSet != null) {
						mDeleteSet.clear();
					}
					JSONArray mDataArray = responseJSON.getJSONArray(outerKey);

					for (int i = 0; i < mDataArray.length(); i++) {

						String nodeId = mDataArray.optString(i);
						mDeleteSet.add(nodeId);
					}
				}

			} // END PARSING

			// Example: 10 rows with a next URL set loadMore. Nine rows, an empty next, or EOF stop
			// paging and store EOF, so onScroll will not request again.
			sizeLimit = dataSet.size();

			if ((sizeLimit > 9) && StringUtils.isNotEmpty(nextDataUrl) && !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			}
			
			else {

				loadMore = false;
				nextDataUrl = "EOF";

			}

			// Ad flags are recomputed from the updated ad map; the item click reads the third one.
			adBools = getAdBooleans(adMap);

			// mOnlineDataSet gathers every page parsed since it was last reset.
			mOnlineDataSet.addAll(dataSet);

		}

		catch (Exception e) {
			e.printStackTrace();
			// The failure is shown on the UI thread because this method runs in the background.
			runOnUiThread(new Runnable() {
				public void run() {
					mapListHolder.setVisibility(View.GONE);
					handleExceptions(offlineBody, loadingDialog, "nonet");
				}
			});
			dataSet = null;
		}

		return dataSet;
	}

	/**
	 * Colorify bitmap.
	 * 
	 * @param bmp
	 *            the bmp
	 * @param colors
	 *            the colors
	 * @param icon
	 *            the icon
	 * @param hasText
	 *            the has text
	 * @return the bitmap
	 */
	private Bitmap colorifyBitmap(Bitmap bmp, int[] colors, String icon,
			boolean hasText) {

		// Tints the pin with the row color and, when asked, draws the row's icon glyph on top.
		Bitmap cBitmap = BitmapUtil.colorifyBitmap(bmp, colors);

		if (hasText) {
			cBitmap = drawTextToBitmap(cBitmap, icon);
		}

		return cBitmap;
	}

	/**
	 * Draw text to bitmap.
	 * 
	 * @param bmp
	 *            the bmp
	 * @param text
	 *            the text
	 * @return the bitmap
	 */
	public Bitmap drawTextToBitmap(Bitmap bmp, String text) {

		// A bitmap without a config is copied as ARGB_8888. The mutable copy is needed because
		// Canvas can only draw into a mutable bitmap, and the input bitmap is left unchanged.
		Bitmap.Config bitmapConfig = bmp.getConfig();
		if (bitmapConfig == null)
			bitmapConfig = Bitmap.Config.ARGB_8888;

		bmp = bmp.copy(bitmapConfig, true);

		Canvas canvas = new Canvas(bmp);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize((float) 22.0);
		paint.setTypeface(webFont);
		int inset = 22;
		// Example with inset 22: a 60 x 80 bitmap gives x = 19 and y = (80 + 2) / 2 = 41, because
		// inset / 10 is 2 in integer math. The glyph is drawn in white at size 22 from that
		// baseline.
		int x = (bmp.getWidth() - inset) / 2;
		int y = (bmp.getHeight() + inset / 10) / 2;

		// An empty icon leaves the tinted bitmap without text.
		if (Utils.isNotEmpty(text)) {

			Spanned options = Html.fromHtml(Utils.getIconCharacter(text));
			canvas.drawText(options.toString(), x, y - 0, paint);

		}

		return bmp;
	}

	/**
	 * Runs a slide on listHolder and switches the layout to expand. bottom_to_top switches first,
	 * then animates. top_to_bottom animates and switches 450 ms later. The other named moves
	 * animate and switch at once, and unknown names only switch. An empty target does nothing.
	 */
	private void setScreenMovement(final String expand, String movement) {

		if (Utils.isNotEmpty(expand)) {
			LinearLayout vg = listHolder;

			if (movement.equalsIgnoreCase("bottom_to_top")) {

				listMapExpantion(expand);
				vg.startAnimation(bottomToTop);

			} else if (movement.equalsIgnoreCase("top_to_bottom")) {
				vg.startAnimation(topToBottom);
				// The timer thread must not touch views, so the switch is posted to the UI thread;
				// the one-shot timer cancels itself when it fires.
				final Timer timer = new Timer();
				TimerTask timerTask = new TimerTask() {

					@Override
					public void run() {
						timer.cancel();
						runOnUiThread(new Runnable() {
							public void run() {
								listMapExpantion(expand);
							}
						});
					}
				};
				timer.schedule(timerTask, 450);
			} else if (movement.equalsIgnoreCase("bottom_to_half")) {
				vg.startAnimation(bottomToHalf);

				listMapExpantion(expand);
			} else if (movement.equalsIgnoreCase("top_to_half")) {
				vg.startAnimation(topToHalf);

				listMapExpantion(expand);
			} else if (movement.equalsIgnoreCase("half_to_top")) {
				vg.startAnimation(halfToTop);

				listMapExpantion(expand);
			} else {
				listMapExpantion(expand);

			}

		}

	}

	/**
	 * Builds five equal-width distance buttons. Each id is position + 1 and each tag is the km
	 * value. The end buttons get rounded drawables, and every button keeps its pressed drawable
	 * under R.id.id for zoomListener.
	 */
	private void setZoomButtons() {

		try {
			if (zoomBtnsHolder != null) {
				int kmBtnCount = 5;

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.FILL_PARENT, 1);

				Typeface typeFace = null;
				// The bold booking font is optional; without it the buttons get a null typeface,
				// which means the default.
				if (IPConstants.app_settings
						.containsKey("app_std_booking_texts_font_bold")) {
					typeFace = Typeface.createFromAsset(getAssets(),
							"fonts/"
									+ IPConstants
											.getKeySafely("app_std_booking_texts_font_bold"));
				}

				for (int i = 0; i < kmBtnCount; i++) {

					Button btnMenu = new Button(getActivity());
					btnMenu.setId(i + 1);
					btnMenu.setSingleLine();
					int txt = getKm(i);
					btnMenu.setTag(txt);
					btnMenu.setText(new String(txt + " Km"));
					btnMenu.setTextColor(Color.WHITE);
					btnMenu.setTextSize(13f);
					btnMenu.setTypeface(typeFace);
					btnMenu.setPadding(0, 5, 0, 5);
					btnMenu.setGravity(Gravity.CENTER);
					btnMenu.setSoundEffectsEnabled(false);
					btnMenu.setLayoutParams(params);
					btnMenu.setOnClickListener(zoomListener);
					if (i == 0) {
						btnMenu.setBackgroundDrawable(gdDefaultRoundedLeft);
						btnMenu.setTag(R.id.id, gdPressedRoundedLeft);
					} else if (i == kmBtnCount - 1) {
						btnMenu.setBackgroundDrawable(gdDefaultRoundedRight);
						btnMenu.setTag(R.id.id, gdPressedRoundedRight);
					} else {
						btnMenu.setBackgroundDrawable(gdDefault);
						btnMenu.setTag(R.id.id, gdPressed);
					}

					zoomBtnsHolder.addView(btnMenu);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * Centers on the device position at once, then animates the zoom over 1500 ms; does nothing
	 * before the map is ready.
	 */
	private void zoomToMyLocation(final float zoom) {

		if (googleMap != null) {
			CameraUpdate center = CameraUpdateFactory.newLatLng(curLatLng);

			googleMap.moveCamera(center); // Animate the zoom
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom), 1500, null);
		}

	}

	/**
	 * Maps button position to km: 0 to 1, 1 to 2, 2 to 5, 3 to 10, 4 to 25; any other position
	 * gives 0.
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
		default:
			break;
		}

		return km;
	}

	/**
	 * Maps km to a map zoom level: 2 gives 13.5, 5 gives 12.6, 10 gives 11.2 and 25 gives 9.8. Any
	 * other value, including 1, keeps 14.79.
	 */
	private float getZoom(int km) {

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

	/**
	 * Restores the default backgrounds only while no distance button is active and all five
	 * buttons exist.
	 */
	private void resetAllZoomButtons() {

		if (zoomBtnsHolder != null && !zoomBtnClicked
				&& zoomBtnsHolder.getChildCount() == 5) {
			for (int i = 0; i < zoomBtnsHolder.getChildCount(); i++) {

				resetZoomButtonBg(i);

			}
		}

	}

	/**
	 * Position 0 gets the left-rounded default, 4 the right-rounded one, and 1 to 3 the square
	 * one; positions outside 0 to 4 are ignored.
	 */
	private void resetZoomButtonBg(int pos) {
		try {
			if (zoomBtnsHolder != null && pos > -1 && pos < 5) {
				View v = zoomBtnsHolder.getChildAt(pos);
				if (v != null) {
					switch (pos) {
					case 0:
						v.setBackgroundDrawable(gdDefaultRoundedLeft);
						break;
					case 4:
						v.setBackgroundDrawable(gdDefaultRoundedRight);
						break;

					default:
						v.setBackgroundDrawable(gdDefault);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All five slides are loaded together from resources each time the content is built.
	 */
	private void loadAnims() {

		try {
			topToBottom = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slow_slide_top_to_bottom);

			bottomToTop = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slow_slide_bottom_to_top);

			bottomToHalf = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slow_slide_bottom_to_half);

			topToHalf = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slow_slide_top_to_half);

			halfToTop = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slow_slide_half_to_top);
		} catch (Resources.NotFoundException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Default shapes stroke with the border color; pressed shapes use the pressed color for both
	 * fill and stroke. The end shapes pass a 15 radius with round_left or round_right, and the
	 * middle ones pass radius 0.
	 */
	private void loadDrawables() {

		try {
			int poi_zoom_button_default_color = ColorParser.parseColor(IPConstants
					.getKeySafely("poi_zoom_button_default_color"));
			int poi_zoom_button_pressed_color = ColorParser.parseColor(IPConstants
					.getKeySafely("poi_zoom_button_pressed_color"));
			int poi_zoom_button_boarder_color = ColorParser.parseColor(IPConstants
					.getKeySafely("poi_zoom_button_boarder_color"));

			gdDefault = CustomGradientDrawable.getShapedDrawable(0f,
					poi_zoom_button_default_color,
					poi_zoom_button_boarder_color, 1, null);

			gdPressed = CustomGradientDrawable.getShapedDrawable(0f,
					poi_zoom_button_pressed_color,
					poi_zoom_button_pressed_color, 1, null);

			gdDefaultRoundedLeft = CustomGradientDrawable.getShapedDrawable(
					15f, poi_zoom_button_default_color,
					poi_zoom_button_boarder_color, 1, "round_left");

			gdPressedRoundedLeft = CustomGradientDrawable.getShapedDrawable(
					15f, poi_zoom_button_pressed_color,
					poi_zoom_button_pressed_color, 1, "round_left");

			gdDefaultRoundedRight = CustomGradientDrawable.getShapedDrawable(
					15f, poi_zoom_button_default_color,
					poi_zoom_button_boarder_color, 1, "round_right");

			gdPressedRoundedRight = CustomGradientDrawable.getShapedDrawable(
					15f, poi_zoom_button_pressed_color,
					poi_zoom_button_pressed_color, 1, "round_right");
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Adds the control bar to upperListLayout: a horizontal row with weight sum 2 and two buttons
	 * of weight 1 each, so they split the width evenly. Both buttons use upDownLIstener, and
	 * listMapExpantion supplies their icons and tags.
	 */
	private void setControlLayout() {

		try {
			if (listHolder != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				controlBtnsHolder = new LinearLayout(getActivity());
				controlBtnsHolder.setId(R.id.controlBtnsHolder);
				controlBtnsHolder.setLayoutParams(params);
				
				controlBtnsHolder.setOrientation(LinearLayout.HORIZONTAL);
				
				controlBtnsHolder.setVisibility(View.VISIBLE);
				
				controlBtnsHolder.setWeightSum(2);
				controlBtnsHolder.setBackgroundColor(ColorParser
						.parseColor("333"));
				
				// Without the root layout the bar is built but not attached to any view.
				if(mRootLayout != null){
					LinearLayout holder = (LinearLayout)mRootLayout.findViewById(R.id.upperListLayout);
					holder.setVisibility(View.VISIBLE);
					holder.addView(controlBtnsHolder);					
				}

				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				layoutparams.gravity = Gravity.CENTER;

				for (int i = 0; i < 2; i++) {
					AwesomeTextView btnIcon = new AwesomeTextView(
							getActivity());
					if (i == 0) {
						btnIcon.setId(R.id.btnLeft);
						btnLeft = btnIcon;
					} else if (i == 1) {
						btnIcon.setId(R.id.btnRight);
						btnRight = btnIcon;
					}

					btnIcon.setIconColorWithBgState(Color.WHITE, true);
					btnIcon.setIconSize(22);

					btnIcon.setGravity(Gravity.CENTER);
					btnIcon.setLayoutParams(layoutparams);

					btnIcon.setOnClickListener(upDownLIstener);

					controlBtnsHolder.addView(btnIcon);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the split-screen state. Map/list weights: full_map 0.92/0.08, full_list 0/1, both
	 * 0.45/0.55, first_load 0.5/0.5 with both hidden; map_loaded only reveals the halves and the
	 * bar. Each state writes on the buttons where they lead next. In both, for example, left goes
	 * to full_list with half_to_top and right to full_map with top_to_half. Unknown names change
	 * nothing.
	 */
	private void listMapExpantion(String expand) {
		LinearLayout.LayoutParams mapLP = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, 0, 0.5f);

		LinearLayout.LayoutParams listHolderLP = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, 0, 0.5f);

		if (expand.equalsIgnoreCase("full_map")) {

			mapLP.weight = 0.92f;
			mapHolder.setLayoutParams(mapLP);
			mapHolder.setVisibility(View.VISIBLE);
			// full_map and both refit the camera through setMapScreen; full_list leaves the camera
			// alone.
			setMapScreen("full_screen");
			listHolderLP.weight = 0.08f;
			listHolder.setLayoutParams(listHolderLP);
			listHolder.setVisibility(View.VISIBLE);

			// In full_map the list views are hidden, leaving only the thin list strip.
			mPullRefreshListView.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			btnLeft.setIconByKey("icon_up");
			btnRight.setIconByKey("icon_fullup");
			btnLeft.setTag("both");
			btnRight.setTag("full_list");
			btnLeft.setTag(R.id.id, "bottom_to_half");
			btnRight.setTag(R.id.id, "bottom_to_top");
		} else if (expand.equalsIgnoreCase("full_list")) {

			mapLP.weight = 0;
			mapHolder.setLayoutParams(mapLP);
			mapHolder.setVisibility(View.GONE);
			listHolderLP.weight = 1;
			listHolder.setLayoutParams(listHolderLP);
			listHolder.setVisibility(View.VISIBLE);

			mPullRefreshListView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);
			btnLeft.setIconByKey("icon_down");
			btnRight.setIconByKey("icon_fulldown");
			btnLeft.setTag("both");
			btnRight.setTag("full_map");
			btnLeft.setTag(R.id.id, "top_to_half");
			btnRight.setTag(R.id.id, "top_to_bottom");
		} else if (expand.equalsIgnoreCase("both")) {

			mapLP.weight = 0.45f;
			mapHolder.setLayoutParams(mapLP);
			mapHolder.setVisibility(View.VISIBLE);
			setMapScreen("half_screen");
			listHolderLP.weight = 0.55f;
			listHolder.setLayoutParams(listHolderLP);
			listHolder.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.VISIBLE);
			btnLeft.setIconByKey("icon_up");
			btnRight.setIconByKey("icon_down");
			
			btnLeft.setTag("full_list");
			btnRight.setTag("full_map");
			btnLeft.setTag(R.id.id, "half_to_top");
			btnRight.setTag(R.id.id, "top_to_half");
		}

		else if (expand.equalsIgnoreCase("first_load")) {

			mapLP.weight = 0.50f;
			mapHolder.setLayoutParams(mapLP);
			mapHolder.setVisibility(View.GONE);
			listHolderLP.weight = 0.50f;
			listHolder.setLayoutParams(listHolderLP);
			listHolder.setVisibility(View.GONE);

			mPullRefreshListView.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			btnLeft.setIcon("f106");
			btnRight.setIcon("f107");
			btnLeft.setTag("full_list");
			btnRight.setTag("full_map");
			btnLeft.setTag(R.id.id, "half_to_top");
			btnRight.setTag(R.id.id, "top_to_half");
		}

		else if (expand.equalsIgnoreCase("map_loaded")) {
			// Reached when the first map becomes ready: the dialog goes, both halves and the
			// control bar appear, and mListView is hidden here.
			hideProgressDialog();
			mapHolder.setVisibility(View.VISIBLE);
			listHolder.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);

			controlBtnsHolder.setVisibility(View.VISIBLE);
			listHolder.setAnimationCacheEnabled(true);
		}

	}

	/**
	 * Records the layout in lastMapScreen even before the map is ready, then fits the camera to
	 * the marker bounds. half_screen fits a box a third of the screen; any other name fits the
	 * screen less 56 dp per axis, both with 20 px padding. An empty name falls back to
	 * full_screen.
	 */
	private void setMapScreen(String bounds) {
		lastMapScreen = bounds;

		if (Utils.isNotEmpty(bounds)) {

			if ((googleMap != null) && (this.bounds != null)) {
				// An active distance button keeps its highlight.
				if (!zoomBtnClicked)
				resetAllZoomButtons();
				float scale = getResources().getDisplayMetrics().density;
				int padding_56 = (int) (56 * scale);

				if (lastMapScreen
						.equalsIgnoreCase("half_screen")) {
					isHalfScreenMap = true;
					cameraUpdate = CameraUpdateFactory.newLatLngBounds(
							this.bounds, widthDevice / 3, heightDevice / 3, 20);
					googleMap.animateCamera(cameraUpdate,
							firstTimeAnimating ? 1 : 2000, null);
				} else {

					isHalfScreenMap = false;
					cameraUpdate = CameraUpdateFactory.newLatLngBounds(
							this.bounds, widthDevice
									- padding_56, heightDevice
									- padding_56, 20);
					googleMap.animateCamera(cameraUpdate,
							firstTimeAnimating ? 1 : 2000, null);
				}
				firstTimeAnimating = false;
			}

		} else
			setMapScreen("full_screen");

	}

	/**
	 * Removes the list header when app_poi_has_header is no, then scrolls up by the row spacing
	 * when it is above 1. A missing spacing setting counts as 1, so no scroll happens.
	 */
	private void removeListHeader() {
		if (IPConstants.app_settings.containsKey("app_poi_has_header")
				&& IPConstants.getKeySafely("app_poi_has_header")
						.equalsIgnoreCase("no")) {
			try {
				int space;
				if (IPConstants.app_settings.containsKey("app_std_table_row_space")) {
					space = Integer.parseInt(IPConstants
							.getKeySafely("app_std_table_row_space"));
				} else {
					space = 1;
				}
				try {
					if (tableHeader != null && mListView != null
							&& mListView.getHeaderViewsCount() > 0) {
						mListView.removeHeaderView(tableHeader);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				if (space > 1)
					mListView.scrollBy(0, -space);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Opens the category popup over the cached categories. On dismiss with a choice, the cached
	 * POIs of that category replace the markers and the list, the all-categories label is passed
	 * as an empty name, and the online set is reset.
	 */
	private void showPopup(final LocationsPOIsListActivity context) {
		if (context != null) {
			try {
				Cursor categoryCursor = mDatabaseHelper.getPOIsCategory();

				window = new CategoryPopup(context, categoryCursor);

				window.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						if (window != null) {

							try {
								String cat = window.getCategory();
								if (Utils.isNotEmpty(cat)) {

									if (cat.equalsIgnoreCase(getString(R.string.all_categories)))
										cat = "";

									Cursor cradles = mDatabaseHelper
											.getPOIsFilteredByCategoryName(cat);
									mOfflineDataSet = converter(cradles);
									mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
									clearMap();
									populateMapView(mOfflineDataSet,
											"filtered_load");

									poiadapter = new LocationsPOIArrayAdapter(
											getActivity(), row, mOfflineDataSet,
											wantGPS, haveNet, gps);

									mListView.setAdapter(poiadapter);

									Utils.manageCursor(cradles);

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				});

				Utils.manageCursor(categoryCursor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the current-location info view when a position is known and the reverse-geocoded
	 * address is not empty; otherwise the view passed in comes back unchanged. Text size, color
	 * and font come from the title settings when they are present.
	 */
	private View curMarkerSettings(View v) {
		if (v != null) {
			if (currentLat != 0 && currentLng != 0) {

				try {
					curAddress = reverseGeoCoder.getAddress();

					if (Utils.isNotEmpty(curAddress)) {
					
						v = mLayoutInflater.inflate(
								R.layout.info_current_location, null);
						TextView ivAddress = (TextView) v
								.findViewById(R.id.ivAddress);
						ivAddress.setVisibility(View.VISIBLE);
						TextView tvCurrentPlaceTitle = (TextView) v
								.findViewById(R.id.currentPlaceTitle);
						tvCurrentPlaceTitle.setVisibility(View.GONE);
						TextView tvCurrentLocaionAddress = (TextView) v
								.findViewById(R.id.currentLocaionAddress);

						tvCurrentLocaionAddress.setText(curAddress);

						if (IPConstants.app_settings
								.containsKey("app_std_title_table_size")) {
							tvCurrentLocaionAddress
									.setTextSize(Float
											.valueOf(IPConstants
													.getKeySafely("app_std_title_table_size"))
											.floatValue());

						}
						if (IPConstants.app_settings
								.containsKey("app_std_title_table_color")) {

							tvCurrentLocaionAddress
									.setTextColor(ColorParser.parseColor(IPConstants
											.getKeySafely("app_std_title_table_color")));

						}

						if (IPConstants.app_settings
								.containsKey("app_std_title_table_font_android")) {
							Typeface font_title = Typeface
									.createFromAsset(
											getAssets(),
											"fonts/"
													+ IPConstants
															.getKeySafely("app_std_title_table_font_android"));
							tvCurrentLocaionAddress.setTypeface(font_title);

						}

						TextView disclosure_icon = (TextView) v
								.findViewById(R.id.disclosure_icon);
						disclosure_icon.setVisibility(View.GONE);

						if (webFont != null) {
							ivAddress.setTypeface(webFont);
							ivAddress.setTextColor(Color.GRAY);
							ivAddress.setTextSize(20);

							ivAddress.setText(Html
									.fromHtml(Utils
											.getIconCharacter("f041")));

							if (disclosure_icon.getVisibility() == View.VISIBLE) {
								disclosure_icon.setTypeface(webFont);
								disclosure_icon.setTextColor(Color.GRAY);
								disclosure_icon.setTextSize(20);
								disclosure_icon.setText(Html
										.fromHtml(Utils
												.getIconCharacter("f138")));
							}
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return v;

	}

	/**
	 * Clears the map and markersList together so indexes stay aligned with the next data set;
	 * before the map is ready nothing is cleared.
	 */
	private void clearMap() {
		if (googleMap != null) {
			googleMap.clear();
			markersList.clear();

		}
	}

	/**
	 * Draws one marker per row that has coordinates and keeps markersList parallel to dataSet,
	 * with the current-location marker first. Example: rows A (coordinates), B (none), C
	 * (coordinates) give [current, A, current, C], so the marker at index 3 maps to row 2, C.
	 */
	private void populateMapView(
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet,
			String type) {
		RelativeLayout fragmentHolder = (RelativeLayout) findViewById(R.id.fragmentHolder);
		int result = Utils.getVersionFromPackageManager(mContext);
		// Unless the version check returns 2, the map and list are hidden and the nodata state is
		// shown. An empty data set returns without touching the map.
		if (result != 2) {
			if (loadingDialog != null)
				hideProgressDialog();

			fragmentHolder.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mapListHolder.setVisibility(View.GONE);
			handleExceptions(offlineBody, loadingDialog, "nodata");

			return;

		}

		else if ((dataSet == null) || (dataSet.size() <= 0))
			return;

		try {

			// True only when type is first_load and no map exists yet, so the UI settings and the
			// map_loaded switch run once.
			final boolean firstLoad = type
					.equalsIgnoreCase("first_load") && googleMap == null;

			// Play Services status and the fragment are looked up only while no map exists;
			// osStatus is kept for later loads.
			if (googleMap == null) {
				osStatus = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(getBaseContext());

				mapFragment = ((NiceSupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.mapFragment));
				mapView = mapFragment.getView();
			}

			if (osStatus == ConnectionResult.SUCCESS) {
				try {
					if (mapFragment != null) {
						// All marker work happens in the ready callback. dataSet is captured, so
						// the info windows and clicks of this load read its rows.
						mapFragment.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap mMap) {
								googleMap = mMap;
								// Old markers are cleared first so marker indexes restart at 0.
								clearMap();
								if (mapView != null && googleMap != null) {

									if (firstLoad) {
										UiSettings settings = googleMap
												.getUiSettings();
										settings.setMyLocationButtonEnabled(false);
										settings.setRotateGesturesEnabled(true);
										settings.setCompassEnabled(true);
										settings.setZoomGesturesEnabled(true);
										settings.setZoomControlsEnabled(false);
									}
									mapView.setVisibility(View.VISIBLE);
									// The base pin is scaled to 0.75 and tinted with the primary
									// color; rows then recolor it below.
									BitmapDrawable bd = (BitmapDrawable) BitmapLoader
											.getScaledImageDrawable(
													R.drawable.map_pin, 0.75f,
													getActivity());
									Bitmap tmp = BitmapUtils.colorBitmap(
											BitmapUtils.bitmapDrawableToBitmap(bd),
											getResources().getColor(
													(R.color.zentetix_color_primary)));
									Bitmap colored = tmp;
									// Users current location set
									googleMap.setMyLocationEnabled(true);

									BitmapDrawable bdCur = (BitmapDrawable) BitmapLoader
											.getScaledImageDrawable(
													R.drawable.map_pin, 0.75f,
													getActivity());
									Bitmap tmpCur = BitmapUtils.colorBitmap(
											BitmapUtils.bitmapDrawableToBitmap(bd),
											getResources().getColor(
													(R.color.zentetix_color_primary)));
									Bitmap coloredCur = tmpCur;
									BitmapDescriptor defaultMarker = BitmapDescriptorFactory
											.fromBitmap(coloredCur);

									// The current-location marker takes index 0 of markersList.
									curMarker = googleMap
											.addMarker(new MarkerOptions()
													.position(curLatLng)
													.icon(defaultMarker));
									markersList.add(curMarker);
									if (!haveNet)
										curMarker
												.setDraggable(true);

									curMarker.remove();

									googleMap
											.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
												@Override
												public void onMyLocationChange(Location location) {

												}
											});

									LatLngBounds.Builder mNELatLng = null;
									String mBitmapColor = null;
									BitmapDescriptor defaultMarkerImage = null;

									// The bounds grow with each marker that is placed.
									mNELatLng = new LatLngBounds.Builder();
									for (ConcurrentHashMap<String, String> map : dataSet) {
										try {
											String mColor = map
													.get("color");

											// The icon is rebuilt only when a row's color differs
											// from the row before. Rows in a run of one color
											// share one descriptor, built with the icon of the
											// first row in the run.
											if (!mColor
													.equalsIgnoreCase(mBitmapColor)) {
												colored = colorifyBitmap(
														colored,
														new int[] {
																ColorParser
																		.parseColor(mColor),
																ColorParser
																		.parseColor(mColor) },
														map.get("icon"),
														true);
												mBitmapColor = mColor;
												defaultMarkerImage = BitmapDescriptorFactory
														.fromBitmap(colored);
											}
											double lat, lng;

											// Unparseable coordinates count as 0, and a row with
											// either coordinate 0 gets no marker and no bounds
											// entry.
											try {
												lat = Double
														.valueOf(map
																.get("lat"));
											} catch (Exception e) {
												lat = 0.0;
											}

											try {
												lng = Double
														.valueOf(map
																.get("lng"));
											} catch (Exception e) {
												lng = 0.0;
											}

											if ((lat != 0) && (lng != 0)) {
												LatLng curLatLng = new LatLng(
														lat, lng);

												Marker curMarker = googleMap
														.addMarker(new MarkerOptions()
																.position(
																		curLatLng)
																.icon(defaultMarkerImage));
												markersList.add(curMarker);
												mNELatLng.include(curLatLng);

											} else {
												// A row without a marker keeps its index with the
												// current-location marker as a placeholder. Lookups
												// stop at index 0, so it never matches here.
												markersList.add(LocationsPOIsListActivity.this.curMarker);
											}

										} catch (NumberFormatException nef) {
											nef.printStackTrace();
										}

									} // END FOR

									// The device position widens the bounds only when it is known.
									if (curLatLng.latitude != 0
											&& curLatLng.longitude != 0)
										mNELatLng.include(curLatLng);
									bounds = mNELatLng.build();

									// A later load gets the full-screen fit unless the half-screen
									// map is showing; the first load gets the half-screen fit.
									if (!firstLoad && !isHalfScreenMap)
										setMapScreen("full_screen");

									else
										setMapScreen("half_screen");

									// A long press replays the last bounds fit.
									googleMap
											.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

												@Override
												public void onMapLongClick(
														LatLng latLng) {
													animateTo();

												}

											});
									// getInfoWindow returns null, so the default frame wraps the
									// view from getInfoContents.
									googleMap
											.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
												@Override
												public View getInfoContents(
														Marker marker) {
													View v = null;
													if (marker != null) {

														String markerId = marker
																.getId();

														// Marker id m0 shows the current-location view; any
														// other marker is matched by id against markersList.
														if (!markerId
																.equalsIgnoreCase("m0")) {
															try {

																int i = -1;
																v = mLayoutInflater
																		.inflate(
																				R.layout.map_annotation,
																				null);
																if (Utils
																		.isNotEmpty(markerId)
																		&& markerId
																				.length() > 1) {
																	String x = markerId
																			.substring(1);
																	// Index of the marker, or the last index when it is not listed
																	for (int c = 0; c < markersList
																			.size(); c++) {
																		if (markersList
																				.get(c)
																				.getId()
																				.equals(marker
																						.getId())) {

																			i = c;
																			break;

																		}
																		i = c;

																	}

																	// Index 0 is the current-location marker; any other
																	// index i maps to row i - 1. That row's uniqueid is
																	// kept in uniqueID for the window click.
																	if (i == 0) {
																		return curMarkerSettings(v);
																	}

																	else {
																		int pos = i - 1;
																		if ((pos) < 0)
																			return null;
																		ConcurrentHashMap<String, String> mDataSet = getRowMap(
																				dataSet,
																				pos);

																		if (mDataSet
																				.size() > 0) {
																			String subHeading = mDataSet
																					.get("address");

																			String heading = mDataSet
																					.get("name");

																			String image = mDataSet
																					.get("image");
																			
																			uniqueID = mDataSet
																					.get("uniqueid");

																			tvTitle = (TextView) v
																					.findViewById(R.id.title);
																			tvSubtitle = (TextView) v
																					.findViewById(R.id.subtitle);
																			imgSmallpic = (MIAImageView) v
																					.findViewById(R.id.image);
																			disclosure = (TextView) v
																					.findViewById(R.id.disclosure);

																			// The row view is filled only when the layout has
																			// all its views and the row has a name, an address
																			// and an image.
																			if (tvTitle != null
																					&& tvSubtitle != null
																					&& imgSmallpic != null
																					&& subHeading != null
																					&& heading != null
																					&& image != null) {
																				bindInfoMarkerView(
																						marker,
																						pos, heading,
																						subHeading,
																						image);
																			}

																		}
																	}

																}

															} catch (Exception e) {
																e.printStackTrace();
															}
														}

														else
															return curMarkerSettings(v);

													}

													return v;

												}

												@Override
												public View getInfoWindow(
														Marker marker) {
													return null;

												}

											});
									googleMap
											.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

												// Opens the detail screen for a marker. The id sent
												// is uniqueID, which is set when a window's content
												// was last built, so the click relies on
												// getInfoContents having run for this marker.
												// Markers at index 0 open nothing.
												@Override
												public void onInfoWindowClick(
														Marker marker) {
													try {
														String markerId = marker
																.getId();

														if (!markerId
																.equalsIgnoreCase("m0")) {
															markerId.substring(1);
															// Index of the marker, or the last index when it is not listed
															int i = -1;
															for (int c = 0; c < markersList
																	.size(); c++) {
																if (markersList
																		.get(c)
																		.getId()
																		.equals(marker
																				.getId())) {
																	i = c;
																	break;
																}
																i = c;

															}

															if ((i - 1) < 0)
																return;

															try {

																// The arguments are resolved as in the list item
																// click: intent values, then controller_args
																// entries, then stored preferences, each stored
																// again once found.
																Intent intent = new Intent(
																		LocationsPOIsListActivity.this
																				.getActivity(),
																		Factory.of(
																				Controller.class)
																				.getControllerClass(
																						"POIDetailViewController"));
																intent.putExtra(
																		"uniqueid",
																		uniqueID);
																
																intent.putExtra(
																		"adMap",
																		adMap);
																intent.putExtra(
																		"isChild",
																		true);

																Object controllerArgs = null;
																Object ctxArgs = null;
																Object legacyArgs = null;
																try {
																	controllerArgs = Utils
																			.getBundleValue(
																					LocationsPOIsListActivity.this
																							.getActivity()
																							.getIntent(),
																					"controller_args");
																	ctxArgs = Utils
																			.getBundleValue(
																					LocationsPOIsListActivity.this
																							.getActivity()
																							.getIntent(),
																					"context_args");
																	legacyArgs = Utils
																			.getBundleValue(
																					LocationsPOIsListActivity.this
																							.getActivity()
																							.getIntent(),
																					"legacy_args");

																	Logger.onChannel(
																			Channel.DEBUG,
																			"# BASEAPPACTIVITY : CHECKING 1 IN controller_args : "
																					+ (controllerArgs != null ? controllerArgs
																							.toString()
																							: "<null>"));
																	Logger.onChannel(
																			Channel.DEBUG,
																			"# BASEAPPACTIVITY : CHECKING 1 IN context_args : "
																					+ (ctxArgs != null ? ctxArgs
																							.toString()
																							: "<null>"));
																	Logger.onChannel(
																			Channel.DEBUG,
																			"# BASEAPPACTIVITY : CHECKING 1 IN legacy_args : "
																					+ (legacyArgs != null ? legacyArgs
																							.toString()
																							: "<null>"));

																} catch (Exception e) {
																	e.printStackTrace();
																}

																try {
																	if (controllerArgs != null) {
																		// JSON
																		// Decode
																		LinkedTreeMap<String, Object> resultSet = null;
																		try {
																			resultSet = LinkedTreeMap.class
																					.cast(JSONParser
																							.getInstance()
																							.parse(controllerArgs
																									.toString(),
																									LinkedTreeMap.class));
																		} catch (Exception e) {
																			e.printStackTrace();
																		}

																		try {
																			ctxArgs = resultSet
																					.get("context_args");
																		} catch (Exception e) {
																			e.printStackTrace();
																		}

																		try {
																			legacyArgs = resultSet
																					.get("legacy_args");
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																	}

																	Logger.onChannel(
																			Channel.DEBUG,
																			"# BASEAPPACTIVITY : CHECKING 2 IN controller_args : "
																					+ (controllerArgs != null ? controllerArgs
																							.toString()
																							: "<null>"));
																	Logger.onChannel(
																			Channel.DEBUG,
																			"# BASEAPPACTIVITY : CHECKING 2 IN context_args : "
																					+ (ctxArgs != null ? ctxArgs
																							.toString()
																							: "<null>"));
																	Logger.onChannel(
																			Channel.DEBUG,
																			"# BASEAPPACTIVITY : CHECKING 2 IN legacy_args : "
																					+ (legacyArgs != null ? legacyArgs
																							.toString()
																							: "<null>"));
																} catch (Exception e) {
																	e.printStackTrace();
																}

																 if
																 (controllerArgs
																 == null) {
																 controllerArgs
																 =
																 AppPreference.getInstance(LocationsPOIsListActivity.this)
																 .getString("controller_args");
																 }
																
																 if
																 (ctxArgs ==
																 null) {
																 ctxArgs =
																 AppPreference.getInstance(LocationsPOIsListActivity.this)
																 .getString("context_args");
																 }
																
																 if
																 (legacyArgs
																 == null) {
																 legacyArgs
																 =
																 AppPreference.getInstance(LocationsPOIsListActivity.this)
																 .getString("legacy_args");
																 }

																 if
																 (controllerArgs
																 != null) {
																 Logger.onChannel(
																 Channel.DEBUG,
																 "# BASEAPPACTIVITY : PASSING IN controller_args : "
																 +
																 controllerArgs.toString());
																 Utils.copyBundleValue("controller_args",
																 controllerArgs.toString(),
																 intent);
																
																 AppPreference.getInstance(LocationsPOIsListActivity.this).putString(
																 "controller_args",
																 controllerArgs.toString());
																 }
																
																 if (ctxArgs
																 != null) {
																 Logger.onChannel(
																 Channel.DEBUG,
																 "# BASEAPPACTIVITY : PASSING IN context_args : "
																 +
																 ctxArgs.toString());
																 Utils.copyBundleValue("context_args",
																 ctxArgs.toString(),
																 intent);
																
																 AppPreference.getInstance(LocationsPOIsListActivity.this).putString(
																 "context_args",
																 ctxArgs.toString());
																 }
																
																 if
																 (legacyArgs
																 != null) {
																 Logger.onChannel(
																 Channel.DEBUG,
																 "# BASEAPPACTIVITY : PASSING IN legacy_args : "
																 +
																 legacyArgs.toString());
																 Utils.copyBundleValue("legacy_args",
																 legacyArgs.toString(),
																 intent);
																
																 AppPreference.getInstance(LocationsPOIsListActivity.this).putString(
																 "legacy_args",
																 legacyArgs.toString());
																 }

																startActivity(intent);

															} catch (Exception e) {
																e.printStackTrace();
															}

														}

													} catch (Exception e) {
														e.printStackTrace();
													}

												}
											});
								}
								// The first map swaps the first_load layout for map_loaded; later
								// loads keep the current layout.
								if (firstLoad)
									listMapExpantion("map_loaded");

							}
						});
					}
				} catch (Exception m) {
					m.printStackTrace();
				}

			} else {

				try {

					// Without Play Services the map is hidden and the platform's error dialog is
					// shown.
					if (mapView != null)
						mapView.setVisibility(View.GONE);

					GooglePlayServicesUtil.getErrorDialog(osStatus, this, 10)
							.show();

				} catch (Exception pse) {
					pse.printStackTrace();
					if (mapView != null)
						mapView.setVisibility(View.GONE);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			if (mapView != null)
				mapView.setVisibility(View.GONE);

		}
	}

	/**
	 * Fills the annotation views made in getInfoContents for row id. The title is upper-cased when
	 * app_std_title_table_uppercase is yes, and an empty subtitle hides its view. The image loads
	 * asynchronously; its listener shows the info window again so the new picture is drawn, and
	 * the loaded list allows that once per row.
	 */
	public void bindInfoMarkerView(Marker marker, final int id, String title,
			String subtitle, String imageUrl) {

		// Title
		this.marker = marker;
		if (IPConstants.app_settings
				.containsKey("app_std_title_table_uppercase")
				&& IPConstants.getKeySafely("app_std_title_table_uppercase")
						.equalsIgnoreCase("yes")) {

			if (title != null) {
				tvTitle.setText(title.toUpperCase());

			}

		}

		else

		if (Utils.isNotEmpty(title)) {

			tvTitle.setText(title);

		}

		// Subtitle
		if (Utils.isNotEmpty(subtitle)) {
			tvSubtitle.setText(Utils.capitalizeFirstLetters(subtitle));
		} else {
			tvSubtitle.setVisibility(View.GONE);
		}

		// Main Image

		int imageSize[] = Utils.getImageThumbnailSize(getContext());
		// The image URL is rewritten for the thumbnail size returned for this context.
		String modifiedUrl = UrlsFactory.getCdnUrl(imageUrl, imageSize[0],
				imageSize[1]);
		MIAImageView.Options options = MIAImageView.Options.getInstance();
		options.fixedWidth = imageSize[0];
		options.fixedHeight = imageSize[1];

		options.placeholder = R.drawable.placeholder_img;
		imgSmallpic.setImageListener(new MIAImageView.ImageListener() {

			@Override
			public void onImageLoaded(MIAImageView miaImageView) {
				if (loaded == null) {
					loaded = new ArrayList<Integer>();
				}

				if (!loaded.contains(id)) {// this code make sure we dont
											// fall in infinite loop.
					loaded.add(id);
					// explicitly ask for the infoWindow to show again
					LocationsPOIsListActivity.this.marker.showInfoWindow();
				}

			}
		});
		imgSmallpic.loadImage(modifiedUrl, "", options);

		// Disclosure
		disclosure.setTypeface(FontManager.getInstance(getContext()).getFont(
				"webFont"));
		disclosure.setTextColor(Color.BLACK);
		disclosure.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		disclosure.setText(getUnicodeValue("f054"));

	}

	/**
	 * Turns an icon code into its display text; any failure gives an empty string.
	 */
	private String getUnicodeValue(String uni) {

		try {
			String value = Utils.getIconCharacter(uni);
			return Html.fromHtml(value).toString();

		} catch (Exception e) {

			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Posts to the UI thread because parseJSON calls it from the task's background thread. It
	 * hides the ad area and builds an ad manager from the server URL and interstitial id in adMap.
	 * A missing ad area or an IllegalArgumentException hides the ad.
	 */
	@Override
	public void setAd() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					adLayout = (RelativeLayout) findViewById(R.id.adsdkContent);

					if (adLayout != null) {
						adLayout.setVisibility(View.GONE);
						mManager = new AdManager(getActivity(),
								adMap.get("adv_srv_url"),
								adMap.get("interstitial_pub_id"), true);
					} else
						hideAd();
				} catch (IllegalArgumentException ae) {

					hideAd();
				}
			}
		});
	}

	/**
	 * Gets the last known location from the enabled providers.
	 * 
	 * @return latitude and longitude, zeros when unknown
	 */
	@Override
	public double[] getGPS() {
		// Providers are tried from the end of the enabled list, and the first non-null last-known
		// fix wins. setupRequest sends the result as is, including the zero pair.
		LocationManager locationManager = (LocationManager) getContext()
				.getSystemService("location");
		List<String> providers = locationManager.getProviders(true);

		Location location = null;
		for (int i = providers.size() - 1; i >= 0; i--) {
			location = locationManager.getLastKnownLocation(providers.get(i));
			if (location != null)
				break;
		}

		double[] gps = new double[2];
		if (location != null) {
			gps[0] = location.getLatitude();
			gps[1] = location.getLongitude();
		}
		return gps;
	}

	@Override
	public void setVariablesForDataSets() {

	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {

	}

	/**
	 * The Class POITask.
	 */
	private class POITask extends AsyncTask {

		/** The category_id. */
		private String category_id = "";

		/**
		 * Instantiates a new pOI task.
		 * 
		 * @param category_id
		 *            the category_id
		 * @param genericLoad
		 *            the generic load
		 */
		POITask(String category_id, boolean genericLoad) {
			// category_id is captured when the task is made, so a later category change does not
			// affect a running load.
			super(LocationsPOIsListActivity.this.getActivity(), false);
			this.category_id = category_id;

		}

		/**
		 * Do in background.
		 * 
		 * @param urlString
		 *            the url string
		 * @return the void
		 */
		@Override
		protected Void doInBackground(String... urlString) {
			// Fetches the page, parses it and posts the UI update, then caches the rows and
			// deletes the ids listed under deleted. An empty or failed parse falls back to the
			// cached rows. Without network only the offline view is posted.
			Log("URL CALLED: " + urlString[0]);

			try {
				if (haveNetConnection()) {
					String response = queryRESTurl(getActivity(), urlString[0],
							offlineBody, loadingDialog);
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet = parseJSON(response);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if ((mDataSet != null) && (mDataSet.size() > 0)) {
								onPrePostExecute(mDataSet);
							} else {

								offlineListView();
							}

						}
					});
					// The database writes run after the UI update is posted, on this background
					// thread.
					mDatabaseHelper.createOrUpdate(mDataSet, null,
							"app_points_of_interest", "NO");

					mDatabaseHelper.deleteData(mDeleteSet, "app_points_of_interest");
				}

				else

				{
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							offlineListView();
						}
					});

				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			return null;
		}

		/**
		 * On pre execute.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialog();

		}

		/**
		 * On post execute.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			hideProgressDialog();

		}

		/**
		 * On pre post execute.
		 * 
		 * @param mDataSet
		 *            the m data set
		 */
		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet) {
			try {
				if ((mDataSet != null) && (mDataSet.size() > 0)) {
					// The offline set is emptied because online rows now fill the list.
					mOfflineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

					populateMapView(mDataSet, "first_load");

					// A refresh or a first-page load replaces the adapter; a load-more page is
					// appended to the existing one.
					if ((ptrTriggered || genericLoad)
							&& (poiadapter != null)) {
						poiadapter.clear();
						poiadapter = null;

					}

					if (poiadapter == null) {
						poiadapter = new LocationsPOIArrayAdapter(
								getActivity(), row, mDataSet, wantGPS, haveNet,
								gps);
						mListView.setAdapter(poiadapter);
					} else {
						for (ConcurrentHashMap<String, String> nodeList : mDataSet) {

							poiadapter.add(nodeList);
						}
					}

					// On the last page the footer is hidden, and a first-page load scrolls back to
					// the top.
					if (!loadMore) {
						tableFooter.setVisibility(View.GONE);
						if (genericLoad) {
							mListView.setSelection(0);
						}
					}
				}
				mPullRefreshListView.onRefreshComplete();

				if ((tableFooter != null)
						&& (tableFooter.getVisibility() == View.GONE)
						&& !loadMore) {
					try {
						mListView.removeFooterView(tableFooter);
					} catch (Exception e) {

					}
				}

				if (!ptrTriggered && !loadMore && !retryBtnClicked)
					removeListHeader();

				mapListHolder.setVisibility(View.VISIBLE);

				if (mDataSet == null || mDataSet.size() == 0) {
					handleExceptions(mListView, offlineBody, loadingDialog,
							"nodata");

				} else {

					mListView.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Clearing isDataLoading lets the scroll listener request the next page.
			isDataLoading = false;

		}

		/**
		 * Setup request.
		 * 
		 * @return the string
		 */
		@Override
		public String setupRequest() {
			// Builds the first-page URL. has_distance=yes appends the encoded position from
			// getGPS. Lists that are not one-tier filter by category_id, else by
			// childrens_of=parent_id when break_tree is yes, else not at all. One-tier lists send
			// category, empty for the all-categories label. Example: category_id 7 gives the
			// getpoi base plus &category_id=7. An encoding failure returns EMPTY.
			try {
				String urlParams = "";
				if (Utils.isNotEmpty(getIntent().getStringExtra("has_distance"))){
					if(getIntent().getStringExtra("has_distance").equalsIgnoreCase("yes")){
					 double gps[] = getGPS();
					 urlParams += "&lat=" + URLEncoder.encode("" + gps[0], "UTF-8") + "&lng=" + URLEncoder.encode("" + gps[1], "UTF-8");
					}
				}
				if (!isOneTier) {
					if (Utils.isNotEmpty(category_id)) {
						String enc_category_id = URLEncoder.encode(category_id,
								"UTF-8");
						return getBaseUrl("getpoi") + "&category_id=" + enc_category_id + urlParams;
					}

					else if (Utils.isNotEmpty(break_tree)
							&& break_tree.equalsIgnoreCase("yes")
							&& Utils.isNotEmpty(parent_id)) {
						String enc_parent_id = "";
						try {
							enc_parent_id = URLEncoder.encode(parent_id,
									"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						return getBaseUrl("getpoi") + "&childrens_of=" + enc_parent_id + urlParams;
					}

					else
						return getBaseUrl("getpoi") + urlParams;

				}

				else {
					if (categoryName.equalsIgnoreCase(getString(
							R.string.all_categories)))
							categoryName = "";
					urlParams += "&category=" + URLEncoder.encode(categoryName,"UTF-8");
					return getBaseUrl("getpoi") + urlParams;
				}

			}

			catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();

				return "EMPTY";
			}

		}

	}

}
