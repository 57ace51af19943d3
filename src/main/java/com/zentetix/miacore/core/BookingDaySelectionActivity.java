/*
 * Shows a location summary box and seven day buttons. Tapping a day opens either a login screen or
 * BookingViewPagerActivity, passing the chosen location id, the day index, the day list and the
 * session token. Locations come from a REST request that carries the GPS position. parseJSON
 * parses them, LocationsTask writes them to the app_locations table, and the title, address and
 * city views are then filled from database cursors. The default location id is shared through the
 * default_location field and the default_location_id preference. isDataLoading is raised before
 * every locations load and lowered in LocationsTask.onPrePostExecute; while it is raised, day taps
 * and the location popup are blocked. Separate tasks check the stored session token, log in
 * silently with stored credentials, or clear the session preferences, depending on the code the
 * server returns.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopAPICall;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the inherited pull-to-refresh list hidden and builds its own rows, so the list hooks below
 * have empty bodies.
 */
public final class BookingDaySelectionActivity extends ZenteTixListActivity {
	private LinearLayout changeClubLayout, locationDetailLayout,
			locationDetailPBar;
	private TextView tvTitle, tvCity, tvSubtitle, tvLoadingLocation;
	private AwesomeTextView cityIcon;
	private SpinnerView pBarOnLocationDetail;
	protected Button logout;
	private ChangeLocationPopup popup;
	/**
	 * Holds the most recently created instance, set in onCreate and read by other screens through
	 * getBookingDaySelectionActivity. onDestroy clears it only while it still points at the
	 * instance being destroyed.
	 */
	private static BookingDaySelectionActivity bookingActivity;
	private LocationsTask locationsTask;
	/**
	 * isButtonClicked locks day taps for 1500 ms after an accepted tap. genericLoadStatus is set
	 * true before the loads started from onCreateContentView and the retry button, and
	 * LocationsTask reads it when deciding on the offline view and toast.
	 */
	private boolean isInternalLink, genericLoadStatus, isButtonClicked;
	/**
	 * default_location is the uniqueid shown in the summary box and passed on to the booking
	 * screens. While it is null or empty, day taps open nothing.
	 */
	private String default_location, token;
	private View bookingView;
	private HashMap<String, String> loginMap = new HashMap<String, String>(5);
	private LoginAuthTask authTask;
	private AuthInForYouTask taskAuthInforYou;
	private LogoutTask taskLogout;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.onChannel(Channel.DEBUG,
				"# onCreate() " + getClass().getSimpleName());

		// bookingView is the inflated layout, and most of the later child lookups go through it.
		bookingView = setContentView(R.layout.booking_day_selection_view_layout2,
				R.id.booking_day_main_scroll_container);

		bookingActivity = this;

		// The stored default location is the starting point. An internal link replaces it with the
		// intent's Id extra, and onCreateContentView then shows that row from the database without
		// a request.
		default_location = mAppPreference.getString("default_location_id");

		isInternalLink = getIntent().getBooleanExtra("isInternalLink", false);
		if (isInternalLink) {
			default_location = getIntent().getStringExtra("Id");
		}
		// The intent's token wins. The session map is consulted only when the token is missing,
		// and a map with one entry or fewer leaves the token unchanged.
		token = getIntent().getStringExtra(UserData.KEY_TOKEN);
		if (Utils.isEmpty(token)) {
			loginMap = SessionProvider.sessionManager(this);
			if (loginMap.size() > 1) {
				token = loginMap.get(UserData.KEY_TOKEN);
			}
		}

		// gps must exist before onCreateContentView runs, because LocationsTask.setupRequest reads
		// its latitude and longitude to build the URL.
		gps = new GPSTracker(getActivity());

		// The keyboard is hidden only when fromParent equals no, ignoring case; a missing extra
		// skips this step.
		if (getIntent().hasExtra("fromParent")
				&& getIntent().getStringExtra("fromParent")
				.equalsIgnoreCase("no")) {
			Utils.hideSoftKeyboard(getActivity());
		}

		hideAd();

		HashMapUtils.printObjectMap(Utils.getBundleValues(this));

		// The session check task runs independently of the locations load that onCreateContentView
		// starts next.
		if (hasInForYouLogin()) {
			executeSessionChecking();
		}

		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		// A NumberFormatException from the Integer or Float parses of settings below aborts the
		// rest of this method. The day buttons and the locations load that follow are then skipped
		// too.
		try {

			if (loadingDialog != null) {
				showProgressDialog();
			}

			findViewById(R.id.progressBar).setVisibility(View.GONE);

			if (SettingsManager.getInstance().containsKey(
					"app_custom_booking_activities_bg")) {
				bgContainer.loadImage(SettingsManager.getInstance().get(
						"app_custom_booking_activities_bg"), true, null);
			}
			bgContainer.setScaleType(SCALE_CENTER_CROP);

			// Retry acts only when a connection exists. It hides the offline view and reloads:
			// from the database for an internal link, or otherwise through a new LocationsTask
			// after cancelling any previous one.
			tvRetry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (haveNetConnection()) {
						haveNet = true;
						if (offlineBody != null) {
							offlineBody.setVisibility(View.GONE);
						}
						hideProgressDialog();
						genericLoadStatus = true;
						if (isInternalLink) {
							displayLocationDetail();
						} else {
							if (locationsTask != null) {
								locationsTask.cancel(true);
							}
							// Raised before the task starts, so taps and the popup wait until
							// onPrePostExecute lowers it.
							isDataLoading = true;
							locationsTask = new LocationsTask(genericLoadStatus);
							locationsTask.run(locationsTask.setupRequest());
						}
					} else {
						haveNet = false;
					}
				}

			});

			mPullRefreshListView.setVisibility(View.GONE);
			// Each color setting accepts the word clear, which maps to 0, the fully transparent
			// ARGB value; any other value is parsed by ColorParser.
			int btnTodayBgColor = (SettingsManager.getInstance()
					.get("app_std_booking_today_button_bg_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_today_button_bg_color"));
			int btnTomorrowBgColor = (SettingsManager.getInstance()
					.get("app_std_booking_tomorrow_button_bg_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_tomorrow_button_bg_color"));
			int btnDefaultBgColor = (SettingsManager.getInstance()
					.get("app_std_booking_day_button_bg_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_day_button_bg_color"));

			int btnTodayBorderColor = (SettingsManager.getInstance()
					.get("app_std_booking_today_button_border_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_today_button_border_color"));
			int btnTomorrowBorderColor = (SettingsManager.getInstance()
					.get("app_std_booking_tomorrow_button_border_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_tomorrow_button_border_color"));
			int btnDayBorderColor = (SettingsManager.getInstance()
					.get("app_std_booking_day_button_border_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_day_button_border_color"));

			int btnTodayTextColor = (SettingsManager.getInstance()
					.get("app_std_booking_today_button_text_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_today_button_text_color"));
			int btnTomorrowTextColor = (SettingsManager.getInstance()
					.get("app_std_booking_tomorrow_button_text_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_tomorrow_button_text_color"));
			int btnDayTextColor = (SettingsManager.getInstance()
					.get("app_std_booking_day_button_text_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_day_button_text_color"));

			// bRadius gives the corner radius of the outer box drawable built further down.
			int bRadius = Integer.parseInt(SettingsManager.getInstance().get(
					"app_std_booking_border_radius"));
			Integer.parseInt(SettingsManager.getInstance()
					.get("app_std_booking_button_border_radius"));

			int boxColor = (SettingsManager.getInstance()
					.get("app_std_box_bg_color").equalsIgnoreCase("clear")) ? 0
					: ColorParser.parseColor(SettingsManager.getInstance().get(
					"app_std_box_bg_color"));
			// The alpha setting is a fraction scaled to 0..255. For example, 0.5 gives
			// Math.round(127.5) = 128.
			int boxAlpha = Math.round(255 * Float.parseFloat(SettingsManager
					.getInstance().get("app_std_box_bg_alpha")));
			// The three text sizes fall back to 16, 14 and 9 when the settings lack their keys.
			float boxSize = SettingsManager.getInstance().containsKey(
					"app_std_title_box_size") ? Float.parseFloat(SettingsManager
					.getInstance().get("app_std_title_box_size")) : 16;
			float boxSubtitleSize = SettingsManager.getInstance().containsKey(
					"app_std_subtitle_box_size") ? Float.parseFloat(SettingsManager
					.getInstance().get("app_std_subtitle_box_size")) : 14;
			float boxLabelSize = SettingsManager.getInstance().containsKey(
					"app_std_label_box_size") ? Float.parseFloat(SettingsManager
					.getInstance().get("app_std_label_box_size")) : 9;
			// bColor is the gray stroke color shared by the box and the location drawables.
			int bColor = Color.GRAY;
			int marginContainer = getResources().getDimensionPixelOffset(
					R.dimen.default_margin);
			int strokeSize = 2;

			// Full-width mode drops both the box border and the outer margins, so the box reaches
			// the screen edges.
			if (SettingsManager.getInstance().get("app_std_box_full_width")
					.equalsIgnoreCase("yes")) {
				strokeSize = 0;
				marginContainer = 0;
			}

			ScrollView scrollContainer = (ScrollView) bookingView
					.findViewById(R.id.booking_day_main_scroll_container);

			// Container margin by default
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(marginContainer, marginContainer,
					marginContainer, marginContainer);
			// Keeps the scroll area under the header once its layout params are replaced.
			layoutParams.addRule(RelativeLayout.BELOW, R.id.header_container);
			scrollContainer.setLayoutParams(layoutParams);

			LinearLayout detail_container = (LinearLayout) bookingView
					.findViewById(R.id.detail_container_day_selection);

			RelativeLayout placeDetailLayout = (RelativeLayout) findViewById(R.id.placeDetail);

			// Reuses the place box's existing LinearLayout params, so only its margins change.
			LinearLayout.LayoutParams locationDetailParams = (LinearLayout.LayoutParams) placeDetailLayout
					.getLayoutParams();
			locationDetailParams.setMargins(marginContainer, marginContainer,
					marginContainer, marginContainer);

			placeDetailLayout.setLayoutParams(locationDetailParams);

			// Outer box drawable: corner radius, fill color and fill alpha come from the settings,
			// with a gray stroke of width 2, or 0 in full-width mode.
			detail_container.setBackgroundDrawable(CustomGradientDrawable
					.getShapedDrawable(bRadius, boxColor, bColor, boxAlpha,
							255, strokeSize, null));
			locationDetailPBar = (LinearLayout) bookingView.findViewById(R.id.progressBar);

			pBarOnLocationDetail = (SpinnerView) bookingView
					.findViewById(R.id.pBarOnLocation);
			pBarOnLocationDetail.setIconColorByKey("app_booking_label_color");

			tvLoadingLocation = (TextView) bookingView
					.findViewById(R.id.idLocationLoad);
			tvLoadingLocation.setText(getString(R.string.location_loading_text));

			// Until a load finishes, the spinner row is shown and the details are hidden;
			// LocationsTask or displayLocationDetail swaps them.
			locationDetailPBar.setVisibility(View.VISIBLE);
			locationDetailLayout = (LinearLayout) bookingView
					.findViewById(R.id.display_location_detail);
			locationDetailLayout.setVisibility(View.GONE);

			int choosePlaceBg = (SettingsManager.getInstance()
					.get("app_std_booking_choose_location_view_bg")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_choose_location_view_bg"));
			int choosePlacePressedBg = (SettingsManager.getInstance()
					.get("app_std_booking_choose_location_view_bg_onpress")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_choose_location_view_bg_onpress"));
			int choosePlaceTitleColor = (SettingsManager.getInstance()
					.get("app_std_booking_choose_location_title_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_choose_location_title_color"));
			int choosePlaceSubtitleColor = (SettingsManager.getInstance()
					.get("app_std_booking_choose_location_subtitle_color")
					.equalsIgnoreCase("clear")) ? 0 : ColorParser
					.parseColor(SettingsManager.getInstance().get(
							"app_std_booking_choose_location_subtitle_color"));

			// Normal and pressed colors are the same, so the details row gives no press feedback.
			// One drawable instance backs both the details row and the spinner row.
			LayerDrawable choosePlaceDrawable = Utils
					.getCustomDrawable(this, choosePlaceBg, choosePlaceBg, bColor, 0f, 3f, 0f);
			locationDetailLayout.setBackgroundDrawable(choosePlaceDrawable);
			locationDetailPBar.setBackgroundDrawable(choosePlaceDrawable);

			//Set styles to localized location content widgets
			tvTitle = (TextView) findViewById(R.id.tvPlaceName);
			tvTitle.setTextSize(boxSize);
			tvTitle.setTextColor(choosePlaceTitleColor);

			tvSubtitle = (TextView) findViewById(R.id.tvAddress);
			tvSubtitle.setTextSize(boxSubtitleSize);
			tvSubtitle.setTextColor(choosePlaceSubtitleColor);

			cityIcon = (AwesomeTextView) findViewById(R.id.tvIconPlace);
            cityIcon.setIconColor(choosePlaceSubtitleColor);

			tvCity = (TextView) findViewById(R.id.tvCityName);
			tvCity.setTextSize(boxLabelSize);
			tvCity.setTextColor(choosePlaceSubtitleColor);

			//The change location button is only set up when not opened from an internal link
			if (!isInternalLink) {
				// When this block is skipped, changeClubLayout stays null, which is why
				// LocationsTask checks it before changing its visibility.
				changeClubLayout = (LinearLayout) placeDetailLayout
						.findViewById(R.id.changePlace);
				findViewById(R.id.bar).setBackgroundColor(Color.GRAY);
				View selectPlaceTvs = placeDetailLayout.findViewById(R.id.selectPlaceTvs);
				AwesomeTextView tvChangeClubIcon = (AwesomeTextView) selectPlaceTvs.findViewById(R.id.tvIconMarker);
				tvChangeClubIcon.setIconByKey("icon_marker_location");
				tvChangeClubIcon.setIconColor(choosePlaceTitleColor);
                tvChangeClubIcon.setIconSize(24);
                // The icon, the label and the whole row share changeClubListener, so a tap on any
                // of them opens the same popup.
                tvChangeClubIcon.setOnClickListener(changeClubListener);

				TextView tvChangeClub = (TextView) selectPlaceTvs.findViewById(R.id.tvChangeClub);
				tvChangeClub.setText(getString(R.string.choose) + "\n" + getString(R.string.club));
				tvChangeClub.setTextSize(boxSubtitleSize);
				tvChangeClub.setTextColor(choosePlaceTitleColor);
				tvChangeClub.setOnClickListener(changeClubListener);

				// The row stays transparent until pressed, then shows the pressed color from the
				// settings.
				LayerDrawable changePlaceBgDrawable = Utils
						.getCustomDrawable(this, 0, choosePlacePressedBg, bColor, 0f, 3f, 0f);

				changeClubLayout.setClickable(true);
				changeClubLayout.setBackgroundDrawable(changePlaceBgDrawable);
				changeClubLayout.setOnClickListener(changeClubListener);
			}

			// density converts the 48 dp row height to pixels. For example, a density of 2.0 gives
			// 96 px.
			density = getDensity();

			//Day selection buttons
			LayerDrawable btnBgDefaultDrawable = Utils
					.getCustomDrawable(this, btnDefaultBgColor, btnDefaultBgColor,
							btnDayBorderColor, 0f, 3f, 0f);
			// Rows from index 2 onward share these two drawable instances; only today and tomorrow
			// get their own.
			LayerDrawable btnBgDefaultDarkDrawable = Utils
					.getCustomDrawable(this, ClickableLayout.getDarkencolor(btnDefaultBgColor),
							ClickableLayout.getDarkencolor(btnDefaultBgColor), btnDayBorderColor, 0f, 3f, 0f);

			// The loop reads indexes 0 to 6, so this list must hold at least seven entries. The
			// same list is passed to the next screen.
			ArrayList<String> days = DateUtil.getDayList(mContext);
			int horizontalMargin = getResources().getDimensionPixelOffset(
					R.dimen.default_margin);
			int verticalMarginOffset = getResources().getDimensionPixelOffset(
					R.dimen.default_margin_small);
			getResources().getDimensionPixelOffset(
					R.dimen.default_margin_tiny);

			for (int i = 0; i < 7; i++) {
				RelativeLayout item = new RelativeLayout(getActivity());
				// The view id is the day index. The click handler sends it as selectedDay, so the
				// first row sends 0 and the last sends 6.
				item.setId(i);

				LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, (int) (48 * density));
				btnParams.setMargins(0,
						verticalMarginOffset, 0, 0);

				item.setLayoutParams(btnParams);
				TextView tvTitle = new TextView(getActivity());

				RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						(int) (48 * density));
				lparams.setMargins(horizontalMargin, 0, 0, 0);
				lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// R.id.id is the disclosure icon's id. Each row is its own RelativeLayout, so the
				// rule resolves to the icon in the same row, and the title ends before it.
				lparams.addRule(RelativeLayout.LEFT_OF, R.id.id);

				tvTitle.setGravity(Gravity.CENTER_VERTICAL);
				tvTitle.setLayoutParams(lparams);
				tvTitle.setTypeface(null, Typeface.BOLD);
				tvTitle.setText(Utils.capitalizeFirstLetter(days.get(i)));

				item.addView(tvTitle);

                AwesomeTextView tvSubTitle = new AwesomeTextView(getActivity());
                tvSubTitle.setId(R.id.id);
                tvSubTitle.setIconByKey("icon_disclosure1");
				RelativeLayout.LayoutParams lparamsSubtitle = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						(int) (48 * density));
				lparamsSubtitle.setMargins(horizontalMargin, 0, horizontalMargin,
						0);
				lparamsSubtitle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				tvSubTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				tvSubTitle.setLayoutParams(lparamsSubtitle);

				item.addView(tvSubTitle);

				// Row 0 takes the today colors, row 1 the tomorrow colors, and rows 2 to 6 the
				// default day colors.
				if (i == 0) {
					LayerDrawable btnBgDrawable = Utils
							.getCustomDrawable(this, btnTodayBgColor, btnTodayBgColor, btnTodayBorderColor, 0f,
									3f, 0f);
					LayerDrawable btnBgDarkDrawable = Utils
							.getCustomDrawable(this, ClickableLayout.getDarkencolor(btnTodayBgColor),
									ClickableLayout.getDarkencolor(btnTodayBgColor), btnTodayBorderColor, 0f, 3f, 0f);

					// The pressed entry must come before WILD_CARD. A StateListDrawable uses the
					// first entry that matches, and WILD_CARD matches every state.
					StateListDrawable sd = new StateListDrawable();
					sd.addState(
							new int[]{android.R.attr.state_pressed},
							btnBgDarkDrawable);
					sd.addState(StateSet.WILD_CARD, btnBgDrawable);

					item.setBackgroundDrawable(sd);
					tvSubTitle.setIconColor(btnTodayTextColor);
					tvTitle.setTextColor(btnTodayTextColor);
				} else if (i == 1) {
					LayerDrawable btnBgDrawable = Utils
							.getCustomDrawable(this, btnTomorrowBgColor, btnTomorrowBgColor, btnTomorrowBorderColor,
									0f, 3f, 0f);
					LayerDrawable btnBgDarkDrawable = Utils
							.getCustomDrawable(this, ClickableLayout.getDarkencolor(btnTomorrowBgColor),
									ClickableLayout.getDarkencolor(btnTomorrowBgColor), btnTomorrowBorderColor, 0f,
									3f, 0f);

					StateListDrawable sd = new StateListDrawable();
					sd.addState(
							new int[]{android.R.attr.state_pressed},
							btnBgDarkDrawable);
					sd.addState(StateSet.WILD_CARD, btnBgDrawable);
					item.setBackgroundDrawable(sd);
					tvSubTitle.setIconColor(btnTomorrowTextColor);
					tvTitle.setTextColor(btnTomorrowTextColor);
				} else {
					StateListDrawable sd2 = new StateListDrawable();
					sd2.addState(
							new int[]{android.R.attr.state_pressed},
							btnBgDefaultDarkDrawable);
					sd2.addState(StateSet.WILD_CARD, btnBgDefaultDrawable);
					item.setBackgroundDrawable(sd2);
					tvSubTitle.setIconColor(btnDayTextColor);
					tvTitle.setTextColor(btnDayTextColor);
				}

				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v != null) {
							// An accepted tap starts the 1500 ms lock whether or not it navigates;
							// onPseudoRestart can lift the lock sooner.
							if (!isButtonClicked) {
								//Double check. If the button is pressed during the fake restart won't go anywhere
								isButtonClicked = true;
								// Nothing opens while a locations load runs or while no default
								// location is known.
								if (!isDataLoading) {
									if (Utils.isNotEmpty(default_location)) {
										// When getBoolInForYou is true, the LoginRouter screen
										// comes first. It gets the same location, day, token and
										// day list, plus fromBookingView, which the direct route
										// omits.
										if (getBoolInForYou()) {
											Intent in = new Intent(BookingDaySelectionActivity.this, new LoginRouter().getLoginClass());
											in.putExtra("default_location", default_location);
											in.putExtra("selectedDay", v.getId());
											in.putExtra(UserData.KEY_TOKEN, token);
											in.putExtra("fromBookingView", true);
											in.putStringArrayListExtra("days", days);
											Utils.copyBundleValue("isChild", true, in);
											NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDaySelectionActivity.this, in);
										} else {
											Intent in = new Intent(BookingDaySelectionActivity.this, BookingViewPagerActivity.class);
											in.putExtra("default_location", default_location);
											in.putStringArrayListExtra("days",
													days);
											in.putExtra("selectedDay", v.getId());
											in.putExtra(
													UserData.KEY_TOKEN, token);
											Utils.copyBundleValue("isChild", true, in);
											NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDaySelectionActivity.this, in);
										}
									}
								}
								//The fake restart is for fast taps and not go through to booking
								new Timer().schedule(
										new TimerTask() {
											@Override
											public void run() {
												// Runs on the Timer's own thread, not on the UI
												// thread.
												isButtonClicked = false;
											}
										},
										1500
								);

							}
						}
					}

				});

				detail_container.addView(item);
			}// day buttons
			// An internal link shows the stored row without a request; any other case starts a new
			// LocationsTask.
			if (isInternalLink) {
				displayLocationDetail();
			} else {
				// Reset here because parseJSON appends every parsed record to this set.
				mOnlineDataSet = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				genericLoadStatus = true;
				if (locationsTask != null) {
					locationsTask.cancel(true);
				}
				isDataLoading = true;
				locationsTask = new LocationsTask(genericLoadStatus);
				locationsTask.run(locationsTask.setupRequest());
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when all four conditions hold: a connection, no in4u_login_status value, no
	 * auth_success token, and hasInForYouLogin. For example, a stored auth_success token makes it
	 * false, so the tap goes straight to BookingViewPagerActivity.
	 */
	private boolean getBoolInForYou() {
		boolean mLoginStatus = Utils.isEmpty(mAppPreference
				.getString("in4u_login_status"));
		boolean mInforYouStatus = Utils.isNotEmpty(mAppPreference
				.getString("auth_success"));
		return (haveNetConnection() && mLoginStatus && !mInforYouStatus && hasInForYouLogin());
	}

	/**
	 * Shows the popup to choose another location.
	 *
	 * @param origin the calling activity
	 */
	private void showPopup(BookingDaySelectionActivity origin) {

		if (origin != null) {
			try {
				// The popup gets the converted location rows; the cursor is handed to
				// Utils.manageCursor right after.
				Cursor cursor = this.mDatabaseHelper.getLocations();
				popup = new ChangeLocationPopup(origin, converter(cursor));
				Utils.manageCursor(cursor);

				// A null default location is turned into an empty string before the popup shows.
				if (default_location == null) {
					default_location = "";
				}

				// On dismiss, the selection is read back from the default_location_id preference,
				// not from the popup.
				popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {

						Cursor cursor = mDatabaseHelper.getLocations();
						cursor.moveToFirst();

						// Rows are compared case-insensitively. At the first match the summary
						// views are refilled, Logout.onLogout refreshes the dependent screens, and
						// the loop stops; with no match, nothing is refreshed.
						while (!cursor.isAfterLast()) {

							default_location = mAppPreference.getString("default_location_id");
							if (cursor.getString(cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {

								tvTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
								String tvAddress = Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address")));
								tvSubtitle.setText(WordUtils.capitalize(tvAddress));
								String tvCityName = cursor.getString(cursor.getColumnIndex("city"));
								// A blank city hides the city text and its icon with INVISIBLE, so
								// they keep their space in the layout.
								if(Utils.isNotEmpty(tvCityName)) {
                                    cityIcon.setIconByKey("icon_marker_location");
									tvCity.setText(WordUtils.capitalize(tvCityName));
									cityIcon.setVisibility(View.VISIBLE);
									tvCity.setVisibility(View.VISIBLE);
								}else{
									cityIcon.setVisibility(View.INVISIBLE);
									tvCity.setVisibility(View.INVISIBLE);
								}

								new Logout().onLogout();
								break;
							}

							cursor.moveToNext();

						}

						Utils.manageCursor(cursor);
						// Clearing popup lets changeClubListener open it again.
						popup = null;

					}
				});

				popup.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * listener to manage the popup
	 */
	private View.OnClickListener changeClubListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup opens only when no load is running, no popup is open, the activity is
			// available and app_locations holds more than one row.
			if (!isDataLoading && popup == null && getActivity() != null && mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1) {
				showPopup(BookingDaySelectionActivity.this);
			}
		}
	};

	@Override
	protected void onResume() {
		// Every resume starts a new load, including after an internal link, for which
		// onCreateContentView made no request. On first launch, the task that onCreateContentView
		// started is cancelled and replaced here.
		super.onResume();
		try {
			isDataLoading = true;
			if (locationsTask != null) {
				locationsTask.cancel(true);
			}

			locationsTask = new LocationsTask(false);
			locationsTask.run(locationsTask.setupRequest());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lifts the day-tap lock at once instead of waiting for the timer.
	 */
	public void onPseudoRestart() {
        isButtonClicked = false;
	}

	/**
	 * Refreshes the network flag, resets the inherited load flags, hides the offline view and the
	 * dialog, then refills the summary for the id in default_location_id. Unlike the popup's
	 * dismiss handler, it does not stop at the first match and does not call Logout.
	 */
	public void onFakeRestart() {
		Log("onFakeRestart Booking");
		if (haveNetConnection()) {
			haveNet = true;
		} else {
			haveNet = false;
		}
		genericLoad = true;
		ptrTriggered = false;
		if (offlineBody != null) {
			offlineBody.setVisibility(View.GONE);
		}
		hideProgressDialog();
		Cursor cursor = this.mDatabaseHelper.getLocations();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			default_location = mAppPreference.getString("default_location_id");
			if (cursor.getString(cursor.getColumnIndex("uniqueid")).equalsIgnoreCase(default_location)) {

				tvTitle.setText(cursor.getString(cursor.getColumnIndex("name")));
				String tvAddress = Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address")));
				tvSubtitle.setText(WordUtils.capitalize(tvAddress));
				String tvCityName = cursor.getString(cursor.getColumnIndex("city"));

				if(Utils.isNotEmpty(tvCityName)) {
                    cityIcon.setIconByKey("icon_marker_location");
					tvCity.setText(WordUtils.capitalize(tvCityName));

					cityIcon.setVisibility(View.VISIBLE);
					tvCity.setVisibility(View.VISIBLE);
				}else{
					cityIcon.setVisibility(View.INVISIBLE);
					tvCity.setVisibility(View.INVISIBLE);
				}
			}
			cursor.moveToNext();
		}
		Utils.manageCursor(cursor);
	}

	/**
	 * Returns null before any instance exists and after that instance is destroyed, so callers
	 * check it.
	 */
	public static BookingDaySelectionActivity getBookingDaySelectionActivity() {
		return bookingActivity;
	}

	/**
	 * Shows the details of the default location
	 */
	private void displayLocationDetail() {
		// Matches uniqueid with case-sensitive equals, unlike the dismiss handler and
		// onFakeRestart, which ignore case.
		Cursor cursor = this.mDatabaseHelper.getLocations();
		cursor.moveToFirst();
		// An empty table shows the offline message for a missing default location.
		if (cursor.getCount() > 0) {
			while (!cursor.isAfterLast()) {
				if (cursor.getString(cursor.getColumnIndex("uniqueid")).equals(
						default_location)) {

					tvTitle.setText(cursor.getString(cursor
							.getColumnIndex("name")));
					String tvAddress = Utils.capitalizeFirstLetters(cursor.getString(cursor.getColumnIndex("address")));

					tvSubtitle.setText(WordUtils.capitalize(tvAddress));
					String tvCityName = cursor.getString(cursor.getColumnIndex("city"));

					if(Utils.isNotEmpty(tvCityName)) {
                        cityIcon.setIconByKey("icon_marker_location");
						tvCity.setText(WordUtils.capitalize(tvCityName));
						cityIcon.setVisibility(View.VISIBLE);
						tvCity.setVisibility(View.VISIBLE);
					}else{
						cityIcon.setVisibility(View.INVISIBLE);
						tvCity.setVisibility(View.INVISIBLE);
					}
				}
				// These lines run for every row, so a non-empty table always reveals the details
				// row, even when no uniqueid matches and the texts stay unchanged.
				locationDetailPBar.setVisibility(View.GONE);
				locationDetailLayout.setVisibility(View.VISIBLE);
				cursor.moveToNext();
			}
		} else {
			showOfflineToastForDefaultLocation();
		}
		Utils.manageCursor(cursor);
	}

	@Override
	public Activity getActivity() {
		// Inside a tab group, signalled by fromParent equal to yes, the parent activity is
		// returned; otherwise it returns the inherited activity field. LocationsTask passes this
		// value to its base task.
		if (getIntent().hasExtra("fromParent")
				&& getIntent().getStringExtra("fromParent").equalsIgnoreCase(
				"yes")) {
			return (TabGroupActivity) getParent();
		} else {
			return activity;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public int getRowLayout() {
		// No row layout is needed while the inherited list stays hidden.
		return 0;
	}

	@Override
	public void resetParams() {
	}

	@Override
	public void setVariablesForDataSets() {
	}

	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseJSON(
			String result) {
		String key;
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> datasets = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		try {
			// Top-level keys are handled as they come: data holds the records, next holds the
			// following page URL, and deleted holds ids to remove from app_locations.
			JSONObject jsonObj = new JSONObject(result);
			Iterator<?> resultSet = jsonObj.keys();
			nextDataUrl = "";

			while (resultSet.hasNext()) {
				key = (String) resultSet.next();
				if (key.equalsIgnoreCase("data")) {
					JSONArray data = jsonObj.getJSONArray(key);
					for (int i = 0; i < data.length(); i++) {
						ConcurrentHashMap<String, String> attributes = new ConcurrentHashMap<String, String>();
						JSONObject entry = data.getJSONObject(i);
						Iterator<?> attributeSet = entry.keys();
						while (attributeSet.hasNext()) {
							key = (String) attributeSet.next();
							// Every attribute is stored in its string form through optString, so
							// numbers and nested values arrive as text.
							attributes.put(key, entry.optString(key));
						}
						datasets.add(attributes);
					}
				} else if (key.equalsIgnoreCase("next")) {
					nextDataUrl = jsonObj.optString(key);
				} else if (!loadMore && key.equalsIgnoreCase("deleted")) {
					// loadMore still holds the previous parse's value here, because it is set only
					// after the loop. Deletions are therefore read only when the previous parse
					// ended without more pages.
					if (mDeleteSet != null) {
						mDeleteSet.clear();
					}
					JSONArray data = jsonObj.getJSONArray(key);
					for (int i = 0; i < data.length(); i++) {
						String id = data.optString(i);
						mDeleteSet.add(id);
					}
				}
			}

			// More pages are expected only with more than nine records and a next URL other than
			// EOF. For example, 10 records with a next URL set loadMore. Nine records, or an empty
			// next, clear loadMore and set nextDataUrl to EOF.
			sizeLimit = datasets.size();
			if (sizeLimit > 9 && Utils.isNotEmpty(nextDataUrl)
					&& !nextDataUrl.equalsIgnoreCase("EOF")) {
				loadMore = true;
				ptrTriggered = false;
			} else {
				loadMore = false;
				nextDataUrl = "EOF";
			}

			// Records are appended to the shared set as well as returned to the caller.
			mOnlineDataSet.addAll(datasets);

			return datasets;
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse failure, including an empty result, returns null.
			// LocationsTask.doInBackground then ends in its catch block with the nonet handling.
			return null;
		}
	}

	private void executeSessionChecking() {
		// Skipped without a connection; an earlier check task is cancelled before the new one
		// starts.
		if (haveNetConnection()) {
			if (taskAuthInforYou != null) {
				taskAuthInforYou.cancel(true);
			}
			taskAuthInforYou = new AuthInForYouTask(mContext, false);
			taskAuthInforYou.run(taskAuthInforYou.setupRequest());
		}
	}

	/**
	 * Removes the token, the stored credentials, the login status and the customer id preferences,
	 * and logs whether each removal succeeded. Nothing happens without a preference store.
	 */
	private void resetSession() {
		if (mAppPreference != null) {
			boolean tokenremoved = mAppPreference.removeString("auth_success");
			boolean usernameremoved = mAppPreference
					.removeString("inforu_username");
			boolean passwordremoved = mAppPreference
					.removeString("inforu_passwrod");
			boolean loginstatusremoved = mAppPreference
					.removeString("in4u_login_status");
			boolean customeridremoved = mAppPreference
					.removeString("customerid");
			Logger.onChannel(Channel.DEBUG, "# tokenremoved = "
					+ tokenremoved);
			Logger.onChannel(Channel.DEBUG, "# usernameremoved = "
					+ usernameremoved);
			Logger.onChannel(Channel.DEBUG, "# passwordremoved = "
					+ passwordremoved);
			Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = "
					+ loginstatusremoved);
			Logger.onChannel(Channel.DEBUG, "# customeridremoved = "
					+ customeridremoved);
		}
	}

	private void executeSilentLogin(String username, String password) {
		// Both values must be non-empty. The form fields are usr, pwd and appid, taken from the
		// userid setting. The POST runs on the thread-pool executor and only when a connection
		// exists.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			HashMap<String, String> credentials = new HashMap<String, String>();
			credentials.put("usr", username);
			credentials.put("pwd", password);
			credentials.put("appid", SettingsManager.getInstance().get("userid"));
			try {
				if (haveNetConnection()) {

					if (authTask != null) {
						authTask.cancel(true);
					}

					authTask = new LoginAuthTask(credentials);
					authTask.executeOnExecutor(
							android.os.AsyncTask.THREAD_POOL_EXECUTOR,
							new String[]{"https://api.booking-platform.example/auth/doin4ulogin.php?"});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void saveInforUCredentials(String token,
									   HashMap<String, String> credentials) {
		// The token is saved only when a non-empty credentials map comes with it. The username and
		// password are stored only when both the usr and pwd keys are present.
		if (credentials != null && credentials.size() > 0) {
			Log("TOKEN IS SAVING");
			mAppPreference.putString("auth_success", token);
			if (credentials.containsKey("usr")
					&& credentials.containsKey("pwd")) {
				mAppPreference.putString("inforu_username", credentials
						.get("usr"));
				mAppPreference.putString("inforu_passwrod", credentials
						.get("pwd"));
			}
		}
	}

	private void handleResult(String action, String code) {
		action.equalsIgnoreCase("noGo");
	}

	private void executeInforyouLogout() {
		// run receives a fixed URL, so LogoutTask.setupRequest is not used on this path.
		if (haveNetConnection()) {
			if (taskLogout != null) {
				taskLogout.cancel(true);
			}
			taskLogout = new LogoutTask(mContext, true);
			taskLogout.run("https://api.booking-platform.example/auth/doin4ulogout.php?");
		}
	}

	private void logoutFromInforYou() {
		// Blanks the stored username and password, then removes them together with the other
		// session keys in resetSession.
		if (mAppPreference != null) {
			mAppPreference.putString("inforu_username", "");
			mAppPreference.putString("inforu_passwrod", "");
			resetSession();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels all four tasks before the activity goes away.
		if (taskAuthInforYou != null) {
			taskAuthInforYou.cancel(true);
		}
		if (authTask != null) {
			authTask.cancel(true);
		}
		if (locationsTask != null) {
			locationsTask.cancel(true);
		}
		if (taskLogout != null) {
			taskLogout.cancel(true);
		}
		// Clears the static reference only if a newer instance has not already replaced it.
		if (bookingActivity == this) {
			bookingActivity = null;
		}
		super.onDestroy();
	}

	/**
	 * Posts the credentials as a form on a worker thread; on the UI thread it then saves the
	 * returned token or resets the session.
	 */
	private class LoginAuthTask extends android.os.AsyncTask<String, String, String> {
		private HashMap<String, String> mData = null;

		public LoginAuthTask(HashMap<String, String> credentials) {
			mData = credentials;
		}

		@Override
		protected String doInBackground(String... uri) {
			// Returns an empty string when mData is null or the request fails. The finally block
			// shuts down the client's connection manager in every case.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(uri[0]);
			String responseString = "";
			try {
				if (mData != null) {
					List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
					for (Map.Entry<String, String> entry : mData.entrySet()) {
						nameValuePairs.add(new BasicNameValuePair(entry
								.getKey(), entry.getValue()));
					}
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					try {
						HttpResponse response = httpclient.execute(httppost);
						responseString = EntityUtils.toString(response
								.getEntity());
						Log("RESPONSE received, length: " + responseString.length());
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Keys are read in whatever order the JSON yields: code 104 resets the session, and a
			// non-empty token is saved with the submitted credentials. The progress dialog is
			// hidden whatever the outcome.
			if (Utils.isNotEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					Iterator<?> keys = json.keys();
					String key;
					while (keys.hasNext()) {
						key = (String) keys.next();
						if (key.equalsIgnoreCase("code")) {
							int code = json.optInt(key);
							if (code == 104) {
								resetSession();
							}
						} else if (key.equalsIgnoreCase("message")) {

						} else if (key.equalsIgnoreCase("token")) {
							String token = json.optString("token");
							if (Utils.isNotEmpty(token)) {
								saveInforUCredentials(token, mData);
							} else {
								handleResult("noGo", "");
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					handleResult("noGo", "");
				}

			} else {
				handleResult("noGo", "");
			}

			hideProgressDialog();
		}
	}

	/**
	 * The type Authin for you task.
	 */
	private class AuthInForYouTask extends AsyncTask {

		/**
		 * Instantiates a new Auth in for you task.
		 *
		 * @param mContext         the m context
		 * @param showMsgOnNoInfor the show msg on no infor
		 */
		public AuthInForYouTask(Context mContext, boolean showMsgOnNoInfor) {
			super(mContext, showMsgOnNoInfor);
		}

		/**
		 * Fetches the URL from setupRequest and parses it on the background thread. The preference
		 * writes and the silent login in parseJson therefore start off the UI thread.
		 */
		@Override
		protected Void doInBackground(String... url) {

			String result = "";
			result = queryRESTurl(BaseAppActivity.activity, url[0],
					offlineBody, loadingDialog);
			parseJson(result);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet) {

		}

		@Override
		public String setupRequest() {
			return getBaseUrl("authin4u");
		}

		private void parseJson(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				Iterator<?> resultSet = jsonObj.keys();

				while (resultSet.hasNext()) {
					String key = (String) resultSet.next();
					if (key.equalsIgnoreCase("code")) {
						int code = jsonObj.optInt(key);
						// Code 404 triggers a silent login when both stored credentials are
						// non-empty, and clears the session otherwise.
						if (code == 404) {
							// try a silent login with the stored credentials
							String username = mAppPreference
									.getString("inforu_username");
							String password = mAppPreference
									.getString("inforu_passwrod");
							Log("USERNAME: " + username);

							if (!TextUtils.isEmpty(username)
									&& !TextUtils.isEmpty(password)) {
								executeSilentLogin(username, password);
							} else {
								resetSession();
							}
						}
					} else if (key.equalsIgnoreCase("message")) {

					} else if (key.equalsIgnoreCase("token")) {
						// A non-empty token replaces the stored auth_success value; an empty token
						// leaves it unchanged.
						String token = jsonObj.optString(key);
						if (Utils.isNotEmpty(token)) {
							mAppPreference.putString("auth_success", token);
						}
					}
				}

			} catch (JSONException e) {
				// An empty or non-JSON result is only logged, and no preference changes.
				e.printStackTrace();
			}

		}

	}

	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations) {
	}

	@Override
	public void offlineListView() {
	}

	/**
	 * Interface to manage actions after logout
	 *
	 */
	private interface LogoutListener {
		void onLogout();
	}

	/**
	 * Class to manage actions after logout
	 *
	 */
	private class Logout implements LogoutListener {

		/**
		 * Called from the popup's dismiss handler once a newly chosen location is shown.
		 */
		@Override
		public void onLogout() {
			// Reload the dependent lists
			if (CoursesListActivity.getCoursesListActivity() != null) {
				CoursesListActivity.getCoursesListActivity().onFakeRestart();
			}

			if (LocationsHomeActivity.getLocationsHomeActivity() != null) {
				LocationsHomeActivity.getLocationsHomeActivity().onFakeRestart();
			}

			// regenerate cart
			MIAShopAPICall.regenerateCurrentCart(null, null);
		}

	}

	/**
	 * The type Logout task.
	 */
	private class LogoutTask extends AsyncTask {

		/**
		 * Instantiates a new Logout task.
		 *
		 * @param mContext         the m context
		 * @param showMsgOnNoInfor ignored, the task always shows the message
		 */
		public LogoutTask(Context mContext, boolean showMsgOnNoInfor) {
			super(mContext, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... url) {

			String result = "";
			result = queryRESTurl(BaseAppActivity.activity, url[0],
					offlineBody, loadingDialog);
			parseJson(result);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mOnlineDataSet) {

		}

		@Override
		public String setupRequest() {
			return getBaseUrl("authin4u");
		}

		private void parseJson(String result) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				Iterator<?> resultSet = jsonObj.keys();

				while (resultSet.hasNext()) {
					String key = (String) resultSet.next();
					if (key.equalsIgnoreCase("code")) {
						int code = jsonObj.optInt(key);
						// Only code 200 clears the stored session, through logoutFromInforYou on
						// the UI thread; other codes change nothing.
						if (code == 200) {
							// remove session values
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									logoutFromInforYou();
								}
							});

						}
					} else if (key.equalsIgnoreCase("message")) {

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * The Locations task.
	 */
	private class LocationsTask extends AsyncTask {

		/**
		 * Instantiates a new Locations task.
		 *
		 * @param reload the reload
		 */
		LocationsTask(boolean reload) {
			// Passes getActivity as context, so a screen hosted in a tab group hands over its
			// parent.
			super(getActivity(), false);
		}

		@Override
		protected Void doInBackground(String... url) {

			Logger.onChannel(Channel.DEBUG, "# URL CALLED: " + url[0]);
			try {
				// Without a network flag, this method neither fetches anything nor calls
				// onPrePostExecute.
				if (haveNet) {
					String result = "";
					result = queryRESTurl(getActivity(), url[0], offlineBody,
							loadingDialog);
					// parseJSON also fills mDeleteSet and mOnlineDataSet as side effects.
					final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet = parseJSON(result);

					// Show records log
					Logger.onChannel(Channel.DEBUG, "# RESPONSES...");
					for (ConcurrentHashMap<String, String> record : dataSet) {
						HashMapUtils.printStringMap(record);
					}

					// Update and clean local DB
					mDatabaseHelper.createOrUpdate(dataSet, null,
							"app_locations", "NO");
					// Deletes for the ids in mDeleteSet run after the upsert of the new records.
					mDatabaseHelper.deleteData(mDeleteSet, "app_locations");
					hideAd();
					// update the views on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// onPrePostExecute touches views, so it is posted to the UI thread
							// once the database work is done.
							onPrePostExecute(dataSet);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure here, including a null data set from parseJSON, ends in the shared
				// nonet handling.
				handleExceptions(offlineBody, loadingDialog, "nonet");
			}
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> locations) {
			try {

				// With no default yet, the row whose default_location column equals 1 becomes the
				// default. Its uniqueid is saved to the preference and to the field, and its
				// details are shown. The loop never breaks, so if several rows carry 1, the last
				// one wins.
				if (Utils.isEmpty(default_location)) {
					Cursor cursor = mDatabaseHelper.getLocations();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						if (cursor.getString(
								cursor.getColumnIndex("default_location"))
								.equals("1")) {
							mAppPreference.putString("default_location_id",
									cursor.getString(cursor
											.getColumnIndex("uniqueid")));
							default_location = cursor.getString(cursor
									.getColumnIndex("uniqueid"));

							String name = cursor.getString(
									cursor.getColumnIndex("name")).trim();
							String addr = Utils
									.capitalizeFirstLetters(cursor.getString(
											cursor.getColumnIndex("address"))
											.trim());
							String city = cursor.getString(
									cursor.getColumnIndex("city")).trim();

							tvTitle.setText(name);
							tvSubtitle.setText(WordUtils.capitalize(addr));
							if(Utils.isNotEmpty(city)) {
								tvCity.setText(WordUtils.capitalize(city));

								cityIcon.setIconByKey("icon_marker_location");

								cityIcon.setVisibility(View.VISIBLE);
								tvCity.setVisibility(View.VISIBLE);
							}else{
								tvCity.setVisibility(View.INVISIBLE);
								cityIcon.setVisibility(View.INVISIBLE);
							}
							locationDetailLayout.setVisibility(View.VISIBLE);
							locationDetailPBar.setVisibility(View.GONE);
						}
						cursor.moveToNext();
					}

					// The offline toast appears only when nothing was parsed, there is no network,
					// the load was not a generic one, and the table already has rows.
					if (locations == null && !haveNet && !genericLoadStatus
							&& cursor.getCount() > 0) {
						showOfflineToast();
					}
					// A generic load with a connection hides the offline view.
					if (genericLoadStatus && haveNet) {
						offlineBody.setVisibility(View.GONE);
					}
					Utils.manageCursor(cursor);
				} else {
					displayLocationDetail();
				}
				// The change-location control is visible only with two or more stored rows.
				if (mDatabaseHelper.rowCounterMethod("app_locations", null, "") > 1) {
					if (changeClubLayout != null) {
						changeClubLayout.setVisibility(View.VISIBLE);
					}
				} else {
					if (changeClubLayout != null) {
						changeClubLayout.setVisibility(View.GONE);
					}
				}
				locationDetailPBar.setVisibility(View.GONE);
				locationDetailLayout.setVisibility(View.VISIBLE);
				// Lowering the flag re-enables day taps and the location popup.
				isDataLoading = false;
				//Important, this task can be executed after a fake restart. This must be validated if default location is still empty
				if ((Utils.isEmpty(default_location) && locations == null && !haveNetConnection())) {
					showOfflineToastForDefaultLocation();
				}
			} catch (Exception e) {
				// On failure the same views are revealed and the flag is lowered, so the screen
				// does not stay on the spinner.
				e.printStackTrace();
				locationDetailLayout.setVisibility(View.VISIBLE);
				locationDetailPBar.setVisibility(View.GONE);
				isDataLoading = false;
				handleExceptions(offlineBody, loadingDialog, "nonet");
			}

		}

		@Override
		public String setupRequest() {
			// Appends the GPS position and a limit of 100 to the getlocations base URL. For
			// example, latitude 1.5 and longitude 2.25 add &lat=1.5&lng=2.25&limit=100.
			return getBaseUrl("getlocations") + "&" + "lat="
					+ gps.getLatitude() + "&lng=" + gps.getLongitude()
					+ "&limit=100";

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
		}
	}
}
