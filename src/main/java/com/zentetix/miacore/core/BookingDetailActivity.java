/*
 * Shows one bookable course session: its description, date and hours, room, trainers, availability
 * counters, weekly schedule, gallery and cover image, plus share, favourite and add-to-calendar
 * actions. onResume either runs a session check first, whose reply can then start the detail load,
 * or starts the detail load directly. BookingDetailLoadTask fetches and parses the planner JSON,
 * or reads the local table when offline, puts the result in detailMap and calls
 * onCreateContentView to rebuild every section. The book, queue, cancel and check-in buttons run
 * BookingRelatedTask. Its reply lands in responseMap, triggers a rebuild from the local table and
 * then a fresh network load. State is shared through fields such as detailMap, responseMap,
 * mTrainers, mSchedules and the status strings, so onCreateContentView only gives a full screen
 * after a load has filled them.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookingDetailActivity extends ZenteTixActivity implements ExpandableListView.OnChildClickListener {
	
    /**
     * Most recently created instance, returned by getDetailActivity; onDestroy clears it only
     * while it still points at the instance being destroyed.
     */
    private static BookingDetailActivity detailActivity;
	/**
	 * Task handles are kept so that a new run, a button tap or onDestroy can cancel the previous
	 * task.
	 */
	private BookingDetailLoadTask mBookDetailTask;
    private DownloadImagesTask downloadImageTask;
    private AuthInForYouTask taskAuthInforYou;
    /**
     * Trainer rows of the course. They are replaced whenever the planner JSON has a trainers
     * array, and reset to empty for offline loads and for refreshes after an action; an empty list
     * hides the staff row.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTrainers;
    /**
     * Schedule rows, one map per session with weekday, hour, hour_stop, area and uniqueid, that
     * feed the expandable day list; when the list is empty the schedule box is hidden.
     */
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mSchedules;
    private BookingRelatedTask mBookingRelatedTask;
    /**
     * Views of the availability box. resolveLayoutElements binds them, so they are only usable
     * after it has run during a build where is_bookable is present and the device is online.
     */
    private CustomButton actionBtn;
    private LinearLayout statusLayout, bookingLayout;
    private TextView tv_user_status, subtv_user_status,tv_other_user, tv_queue_status, tv_booked_status, tv_available_status, tv_courses_status, tv_queue_number, tv_booked_number, tv_available_number;
    /**
     * Fields of the last booking-action reply, with the error and data objects merged. Only
     * BookingRelatedTask assigns it, so once an action has answered, every later build in this
     * screen takes counters and status from it instead of from detailMap.
     */
    private ConcurrentHashMap<String, String> responseMap;
    /**
     * Course context taken from the intent. actionDone equal to yes makes onBackPressed reopen the
     * day pager; tokenId is the session token sent with requests when hasInForYouLogin() is false.
     */
    private String course_uniqueId="", dayOfWeek="", selectedDay="", default_location="", actionDone="",tokenId;
    /**
     * Double-tap guard for the cancel and check-in buttons. It is set on tap and cleared when the
     * dialog is dismissed, when the request finishes, when a login or booking screen is opened, or
     * when the device is offline.
     */
    private boolean isButtonClicked = false;
    private HashMap<String, String> loginMap = new HashMap<String, String>(5);
    /**
     * The counters start at -1 and are overwritten by each build that parses them; dayPosition is
     * passed back to the day pager and on to child detail screens.
     */
    private int dayPosition, booked_number=-1, queued_number=-1, available_number=-1;
    /**
     * String copies of the availability values and status inputs. Empty numeric strings are
     * replaced by "0" before parsing, and system_status holds one of the *_system values from
     * getSystemStatus.
     */
    private String booked_ietm ="" , enqueued_ietm="" , available_ietm="", isBookAble="",isClosed="", user_status="",system_status="", checked_in="",canUserCheckIn="", show_booking_list="",gender="",position_on_q="",message="",code="";
    private View bar0,bar6,bar7,bar100;
    /**
     * Rows created for trainer names, kept so that the next build can remove them before it adds
     * new ones.
     */
    private ArrayList<LinearLayout> staffLayoutArray = new ArrayList<LinearLayout>();
    /**
     * Stored credentials and token, loaded by setParams. When all three are non-empty,
     * hasInforYouSession returns true and the detail request uses the credentialed URL.
     */
    private String username = "", password = "", inforYouToken = "";
    
    //Calendar parameters
    String mTitle = null;
    String mLocation = null;
    String mDescription = null;
    String mImage = null;
    /**
     * Start and end of the next occurrence of this session in epoch milliseconds. They are filled
     * near the end of onCreateContentView and read at tap time by the book-now and calendar
     * handlers.
     */
    long eventStart,eventEnd;
    private String dateString=""; 
    String mDateStart=null,mDateStop=null,mHourStart=null,mHourStop=null,locationAdress=null,fullAddress=null; 
    
	/**
	 * Sets up the screen hidden behind a progress dialog and reads the course context from the
	 * intent. The data load itself starts in onResume, so nothing is fetched here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# onCreate() "+this.getClass().getSimpleName());
		detailView = setContentView(R.layout.booking_detail_view_layout2, R.id.bookings_main_scroll_container);
		setScrollView();
		detailActivity = this;
		showProgressDialog();
		// The scroll view stays hidden until onCreateContentView reaches its end, or its early
		// return, and shows it again.
		mScrollView.setVisibility(View.GONE);
		// Clearing skipped_from_detail makes isSkippedInForYouLogin return false at the first
		// onResume, so the normal credential path runs.
		mAppPreference.putString("skip_login","");
		mAppPreference.putString("skipped_from_detail","");
		// GPS tracker whose latitude and longitude are sent with a check-in request.
		gps = new GPSTracker(getActivity());
		HashMapUtils.printObjectHashMap(Utils.getBundleValues(this));
		
		if (getIntent().hasExtra("id")) {
			this.course_uniqueId = getIntent().getStringExtra("id");
		}

		// Falls back to the uniqueid extra, together with the location, day and position extras,
		// when no usable id extra was given.
		if (this.course_uniqueId == null || this.course_uniqueId.length() == 0 && getIntent().hasExtra("uniqueid")) {
			this.course_uniqueId = getIntent().getStringExtra("uniqueid");
			default_location = getIntent().getStringExtra("defaultLocation");
			selectedDay = getIntent().getStringExtra("selectedDay");
			dayPosition = getIntent().getIntExtra("dayPosition", 0);
			//Get Day name for activity header line
			dayOfWeek = getIntent().getStringExtra("dayOfWeek");
			// When no day name came in, the weekday extra is converted. It may arrive as a number
			// string such as "2.0", so it goes through Float before the int cast.
			// DateFormatSymbols.getWeekdays() leaves index 0 empty and puts Sunday at 1, hence the
			// +1: weekday 2 becomes index 3, Tuesday. A missing extra keeps -1 and leaves
			// dayOfWeek unchanged.
			if(dayOfWeek==null || dayOfWeek.equalsIgnoreCase("") || dayOfWeek.length()==0){
				try{
					Object v = Utils.getBundleValue(getIntent(), "weekday");
					String val = "-1";
					if(v!=null)
						val = v.toString();
					int index_day = (int) Float.parseFloat(val) ;
					if(index_day>=0){
						DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
						String[] shortWeekdays = dfs.getWeekdays();
						dayOfWeek = Utils.capitalizeFirstLetters(shortWeekdays[index_day+1]);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		if(getIntent().hasExtra("actionDone")){
			actionDone=getIntent().getStringExtra("actionDone");
		}
		
		// tokenId must be set before any request URL is built.
		updateTokenString();
		
		if (findViewById(R.id.bookings_main_scroll_container) != null) {
			findViewById(R.id.bookings_main_scroll_container).setBackgroundColor(
					ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		}
	}
	
	/**
	 * Load data from network to detail and check user status
	 */
	private void executeBookingDetailLoadTask() {
		if (Utils.isNotEmpty(course_uniqueId)) {
			// Each call replaces the held task, so later cancel calls reach only the latest one;
			// the task builds its URL from the current fields through setupRequest and starts with
			// it.
			mBookDetailTask = new BookingDetailLoadTask(course_uniqueId, true);
			mBookDetailTask.run(mBookDetailTask.setupRequest());
		}
	}

	/**
	 * Builds the detail layout from detailMap
	 */
	@Override	
	public void onCreateContentView() {
		// Every field is read once. Several of them are only used by the share listener below,
		// which captures these locals, so a later change to detailMap does not reach a share
		// button that was already built.
		String address = detailMap.get("address");
		String alias = detailMap.get("alias");
		String category = detailMap.get("category");
		String category_id = detailMap.get("category_id");
		String category_info = detailMap.get("category_info");
		String city = detailMap.get("city");
		String color = detailMap.get("color");			
		String cover_gallery = detailMap.get("cover_gallery");
		String default_location = detailMap.get("default_location");
		String gallerypreview = detailMap.get("gallerypreview");			
		String icon = detailMap.get("icon");			
		String email1 = detailMap.get("email1");
		String email2 = detailMap.get("email2");
		
		String image = detailMap.get("image");
		String image_height = detailMap.get("image_height");
		String image_width = detailMap.get("image_width");
		String last_update = detailMap.get("last_update");
		String lat = detailMap.get("lat");
		String lng = detailMap.get("lng");
		String name = detailMap.get("name");			
		String title = detailMap.get("title");						
		String phone1= detailMap.get("phone1");
		String phone2 = detailMap.get("phone2");
		String phone3 = detailMap.get("phone3");
		String rating = detailMap.get("rating");
		String social_feed = detailMap.get("social_feed");
		String suggestions = detailMap.get("suggestions");
		String text=detailMap.get("text");			
		String uniqueid = detailMap.get("uniqueid");
		String zip = detailMap.get("zip");
		String link_name_1 = detailMap.get("link_name_1");
		String link_name_2 = detailMap.get("link_name_2");
		String link_url_1 = Utils.urlBuilder(detailMap.get("link_url_1"));
		String link_url_2 = Utils.urlBuilder(detailMap.get("link_url_2"));
		String app_link_android=detailMap.get("app_link_android");
		String url=Utils.urlBuilder(detailMap.get("url"));
		String website=Utils.urlBuilder(detailMap.get("website"));
		
		// values used by the social share
		Utils.copyBundleValue("lat", lat, getIntent());
		Utils.copyBundleValue("lng", lng, getIntent());
		Utils.copyBundleValue("name", name, getIntent());
		Utils.copyBundleValue("title", title, getIntent());
		Utils.copyBundleValue("image", image, getIntent());
		Utils.copyBundleValue("address", address, getIntent());
		
		int parsedAppNavBarIconColor = ColorParser.parseColor(IPConstants
				.getKeySafely("app_navbar_icons_color"));
		
		// The nav bar shows the item name unless the settings say the nav bar uses a logo, that
		// is, unless the key is present with a value other than NO.
		if(!IPConstants.app_settings.containsKey("app_navbar_uses_logo") ||
				IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0){
			this.ableNavText(name, parsedAppNavBarIconColor);
		}
		
		try {
			//Booking header image
			if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")){
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
			}
			
			this.bgContainer.setScaleType(SCALE_CENTER_CROP);

			Integer.parseInt(IPConstants.getKeySafely("app_std_booking_border_radius"));
	
			final int gridHeaderBackgroundColor;
	            
			// Colour settings accept the word clear for a transparent colour; any other value goes
			// through ColorParser.
			gridHeaderBackgroundColor = IPConstants.getKeySafely("app_std_booking_header_bg_color")
	                                                      .equalsIgnoreCase("clear") ? Color.TRANSPARENT
	                        : ColorParser.parseColor(IPConstants.app_settings
	                                          .get("app_std_booking_header_bg_color"));
			
			final int gridTextBackgroundColor;
			
            final String gridTextBackground = IPConstants.getKeySafely(
            		"app_std_booking_section_header_text_color");
            
            gridTextBackgroundColor = gridTextBackground.equalsIgnoreCase("clear") ?
            		Color.TRANSPARENT : ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_section_header_text_color"));
			
			final int gridTextColor;
			final String gridTextColor_str = IPConstants
					.getKeySafely("app_std_text_color");
			gridTextColor = gridTextColor_str.equalsIgnoreCase("clear") ? Color.TRANSPARENT
					: ColorParser
							.parseColor(IPConstants
									.getKeySafely("app_std_text_color"));
			final String gridCellBG_str = IPConstants.getKeySafely("app_std_box_bg_color");
			
			final int gridCellBG;
            gridCellBG = gridCellBG_str.equalsIgnoreCase("clear") ?
                             Color.TRANSPARENT : ColorParser
                        .parseColor(IPConstants.getKeySafely("app_std_box_bg_color"));
			
			final String gridCellBG_alpha_str = IPConstants.getKeySafely("app_std_box_bg_alpha");		
			// The box alpha is stored as a 0–1 fraction and scaled to 0–255, so "0.8" becomes 204.
			// A non-numeric value throws NumberFormatException, which the catch at the end of this
			// block absorbs, skipping everything up to the share section.
			final int gridCellBG_alpha = Math.round((Float.parseFloat(gridCellBG_alpha_str)*255));
			
			final int borderBG = Color.GRAY;
			
			ScrollView mScrlV = (ScrollView)detailView.findViewById(R.id.bookings_main_scroll_container);
			mScrlV.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(0,
						gridCellBG, 
						borderBG, 
						gridCellBG_alpha, 
						255, 
						2, 
						null));
			
			// Offline, a sync bar reports when the row was stored. With no insertdate it shows the
			// uncompleted message and a warning icon; otherwise it shows the stored timestamp.
			if (!haveNet) {
				LinearLayout syncLayout = (LinearLayout) detailView
						.findViewById(R.id.sync);
				syncLayout.setVisibility(View.VISIBLE);
				LinearLayout v = CustomSyncLayoutView.setSyncBarLayoutBG(
						syncLayout, getActivity());
				TextView tvSync = (TextView) v.findViewById(R.id.tvSync);
				TextView tvSyncTime = (TextView) v
						.findViewById(R.id.tvSyncTime);
				
				tvSync = CustomSyncLayoutView.setCustomSyncBarText(tvSync, getActivity());
				tvSyncTime = CustomSyncLayoutView.setCustomSyncBarTime(tvSyncTime, getActivity());
				
				String syncTime = detailMap.get("insertdate");
				if (Utils.isEmpty(syncTime)) {
					tvSync.setText(this.getString(R.string.last_synced_uncompleted));
					tvSyncTime.setVisibility(View.GONE);
					AwesomeTextView tvAlertIcon = (AwesomeTextView) v
							.findViewById(R.id.tvAlertIcon);
					tvAlertIcon.setVisibility(View.VISIBLE);
					tvAlertIcon.setIconByKey("icon_warning_sign");
				} else {
					tvSync.setText(this.getString(R.string.last_synced_completed));
					tvSyncTime.setText(syncTime);
				}
			}

			//Nome Heading corso (TITOLO)
			TextView titleTV = ((TextView) detailView.findViewById(R.id.name));	
			titleTV.setBackgroundColor(gridHeaderBackgroundColor);
			titleTV.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_section_header_bg_color")));
			titleTV.setTextColor(gridTextBackgroundColor);
			titleTV.setText(detailMap.get("name"));	
			
			// The description is HTML shown in a web view; a null text becomes an empty page.
			MIAWebView text_webview = (MIAWebView) detailView.findViewById(R.id.text);
			String text_page_string = null;
			if (detailMap.get("text") == null) {
				text_page_string = "";
			} else {
				text_page_string = detailMap.get("text");
			}
			
			// Legge il Font del Text Box dai Settings
			String font_face = "";
			
			// When a custom text font is configured, a @font-face rule pointing at the downloaded
			// .ttf in the fonts directory, with the configured pixel size, is put in front of the
			// text. The FontAwesome rule is added in every case so icon glyphs in the HTML render.
			if(IPConstants.app_settings.containsKey("app_std_text_box_font_android")){
				font_face = "<style type='text/css'>" +
						"@font-face {" +
						"font-family: MyFont;" +
						"src: url('file:" +
						PathManager.getInstance(mContext).getFontsDir() +
						"/" +
						IPConstants.getKeySafely("app_std_text_box_font_android") +
											".ttf')}" + 
						"body {" +
						"font-family: MyFont;" +
						"font-size:" +
						Float.valueOf(IPConstants.getKeySafely("app_std_text_box_size")) +
						"px;}" +
						"</style>";	
			}
			font_face += "<style type=\"text/css\">@font-face {font-family: FontAwesome;src: url(\"file:///android_asset/fonts/FontAwesome.otf\")}</style>";
			text_page_string = font_face + text_page_string;	

			text_webview.loadDataWithBaseURL(null, text_page_string,
					"text/html", "UTF-8", null);
			
			//CONTAINER ZONA DETTAGLIO
			LinearLayout course_detail_layout = (LinearLayout) detailView.findViewById(R.id.course_detail);

			//borderRadius = ARROTONDAMENTO BOX DETTAGLIO
			final int borderRadius = 10;

			// With full_detail explicitly false, the detail box is left unstyled and unfilled; the
			// extra defaults to true.
			if (!getIntent().getBooleanExtra("full_detail", true)) {

			} else {
				course_detail_layout.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius,
							gridCellBG, 
							borderBG, 
							gridCellBG_alpha, 
							255, 
							2, 
							null));

				//DETTAGLIO MESSO CON ANGOLI ARROTONDATI
				((TableRow) detailView.findViewById(R.id.course_detail_title_tablerow_layout))
					.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(
							borderRadius,
							gridHeaderBackgroundColor, 
							Color.TRANSPARENT, 
							2, 
							"round_top"));
				ImageView course_detail_header_icon = (ImageView) detailView.findViewById(R.id.course_detail_header_icon);
				AwesomeTextView course_detail_header_tvicon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_header_tvicon);
				// hasBookingLabelImage chooses between configured bitmap icons and font icons; the
				// same choice repeats for every label row below.
				if(hasBookingLabelImage==false){
					course_detail_header_icon.setVisibility(View.GONE);
					course_detail_header_tvicon.setVisibility(View.VISIBLE);
					course_detail_header_tvicon.setIconByKey("icon_headline");
					course_detail_header_tvicon.setIconColorByKey("app_booking_headline_label_color");
					course_detail_header_tvicon.setIconSize(22);
				}
				else{
					course_detail_header_icon.setVisibility(View.VISIBLE);
					course_detail_header_tvicon.setVisibility(View.GONE);
					course_detail_header_icon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"),
						getActivity()));
				}
				((TextView)detailView.findViewById(R.id.course_detail_header_text)).setTextColor(gridTextBackgroundColor);
				ImageView course_detail_data_icon = ((ImageView)detailView.findViewById(R.id.course_detail_data_icon));	
				AwesomeTextView course_detail_data_tvicon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_data_tvicon);
				if(hasBookingLabelImage==false){					
					course_detail_data_icon.setVisibility(View.GONE);
					course_detail_data_tvicon.setVisibility(View.VISIBLE);
					course_detail_data_tvicon.setIconByKey("icon_date_calendar");
					course_detail_data_tvicon.setIconColorByKey("app_booking_label_color");
					course_detail_data_tvicon.setIconSize(22);
				}
				else{
					course_detail_data_icon.setVisibility(View.VISIBLE);
					course_detail_data_tvicon.setVisibility(View.GONE);
					course_detail_data_icon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_date_ico"),
						getActivity()));
				}
				TextView course_detail_data_text = (TextView) detailView.findViewById(R.id.course_detail_data_text);
				course_detail_data_text.setTextColor(gridTextColor);
				
				// GIORNO CORSO
				try {
					// The date row shows the weekday name followed by the formatted date when a
					// date is present, otherwise only the weekday name.
					if(detailMap.containsKey("date")){
						dateString = detailMap.get("date");
						if(Utils.isNotEmpty(dateString)){
							course_detail_data_text.setText(dayOfWeek.concat(" ").concat(TimeDateUtils.formatDate(detailMap.get("date"))));
						}
						else{
							course_detail_data_text.setText(dayOfWeek);
						}
					}
					else{
						course_detail_data_text.setText(dayOfWeek);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ImageView course_detail_hour_icon = ((ImageView)detailView.findViewById(R.id.course_detail_hour_icon));
				AwesomeTextView course_detail_hour_tvicon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_hour_tvicon);
				if(hasBookingLabelImage==false){
					course_detail_hour_icon.setVisibility(View.GONE);
					course_detail_hour_tvicon.setVisibility(View.VISIBLE);
					course_detail_hour_tvicon.setIconByKey("icon_timetable");
					course_detail_hour_tvicon.setIconColorByKey("app_booking_label_color");
					course_detail_hour_tvicon.setIconSize(22);
				}
				else{
					course_detail_hour_icon.setVisibility(View.VISIBLE);
					course_detail_hour_tvicon.setVisibility(View.GONE);
					course_detail_hour_icon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_hour_ico"),
						getActivity()));
				}
				TextView course_detail_hour_text = (TextView) detailView.findViewById(R.id.course_detail_hour_text);
				course_detail_hour_text.setTextColor(gridTextColor);
				// Hour range written as "start - end", for example "18:30 - 19:30".
				course_detail_hour_text.setText(detailMap.get("hour") + " - " + detailMap.get("hour_stop"));
				ImageView course_detail_area_icon = ((ImageView)detailView.findViewById(R.id.course_detail_area_icon));	
				AwesomeTextView course_detail_area_tvicon = (AwesomeTextView) detailView.findViewById(R.id.course_detail_area_tvicon);
				TextView course_detail_area_text = (TextView) detailView.findViewById(R.id.course_detail_area_text);
				if (getIntent().getBooleanExtra("full_detail", true)) {
					String area = detailMap.get("area");
					
					// The room row is hidden entirely when the area is empty.
					if(Utils.isEmpty(area)){
						course_detail_area_icon.setVisibility(View.GONE);
						course_detail_area_text.setVisibility(View.GONE);
						course_detail_area_tvicon.setVisibility(View.GONE);
					}
					else{
						if(hasBookingLabelImage==false){
							course_detail_area_icon.setVisibility(View.GONE);
							course_detail_area_tvicon.setVisibility(View.VISIBLE);
							course_detail_area_tvicon.setIconByKey("icon_home");
							course_detail_area_tvicon.setIconColorByKey("app_booking_label_color");
							course_detail_area_tvicon.setIconSize(22);
						}
						else{
							course_detail_area_icon.setVisibility(View.VISIBLE);
							course_detail_area_tvicon.setVisibility(View.GONE);
							course_detail_area_icon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_sala_ico"),
								getActivity()));
						}
						course_detail_area_text.setTextColor(gridTextColor);
						course_detail_area_text.setText(Utils.capitalizeFirstLetters(area));
					}
				}
				
				if(this.mTrainers==null)
					this.mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				
				ImageView course_detail_staff_icon = ((ImageView)detailView.findViewById(R.id.course_detail_staff_icon));
				AwesomeTextView course_detail_staff_tvicon = ((AwesomeTextView)detailView.findViewById(R.id.course_detail_staff_tvicon));
				BitmapDrawable staffIconDrawable = (BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_staff_ico"),
						getActivity());
				course_detail_staff_icon.setImageDrawable(staffIconDrawable);
				// The staff row is built only when trainers were loaded. The bitmap icon is set
				// even when font icons are used, because its width decides how much space is left
				// for names.
				if(this.mTrainers!=null && this.mTrainers.size()>0){
				
					if(hasBookingLabelImage==false){
						course_detail_staff_icon.setVisibility(View.INVISIBLE);
						course_detail_staff_tvicon.setVisibility(View.VISIBLE);
						course_detail_staff_tvicon.setIconByKey("icon_staffs");
						course_detail_staff_tvicon.setIconColorByKey("app_booking_label_color");
						course_detail_staff_tvicon.setIconSize(22);
					}
					else{
						course_detail_staff_icon.setVisibility(View.VISIBLE);
						course_detail_staff_tvicon.setVisibility(View.INVISIBLE);							
					}
					
					LinearLayout staffIconLabel = (LinearLayout) detailView.findViewById(R.id.course_detail_staff_names);
					// Rows from a previous build are removed first, because this method runs again
					// after each load and each refresh.
					for (LinearLayout oldStaffLayout : this.staffLayoutArray) {
						staffIconLabel.removeView(oldStaffLayout);
					}
					this.staffLayoutArray.clear();
					LinearLayout staffLayoutSingle = new LinearLayout(this.getActivity());
					staffLayoutSingle.setOrientation(LinearLayout.HORIZONTAL);
					this.staffLayoutArray.add(staffLayoutSingle);
					staffIconLabel.addView(staffLayoutSingle);
					
					// Width budget for one row of names: device width minus the staff icon minus
					// 20 pixels; if reading the icon width fails, the whole device width is used.
					int screenWidth = 0;	
					try{
						screenWidth = this.getDeviceWidth()  - staffIconDrawable.getIntrinsicWidth();
					}catch(Exception e){
						e.printStackTrace();
						screenWidth = this.getDeviceWidth();
					}
					screenWidth -= 20;
					
					int index = 0;
					
					// Entries with the same staffid are merged first; the loop also skips a name
					// equal to the one just placed.
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> trainers = ManipulateDataSets.eliminateDuplicates(this.mTrainers, "staffid");
					String lastName = "";
					if(trainers!=null && trainers.size()>0){
						Iterator it=trainers.iterator();
						while(it.hasNext()){
							ConcurrentHashMap<String, String> current = (ConcurrentHashMap<String, String>)it.next();
							TextView staffName 	= new TextView(this.getActivity());
							
							staffName.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_tomorrow_button_bg_color")));
							
							String currentName = current.get("name");
							// skip consecutive entries with the same name
							if(currentName.compareTo(lastName)==0){
								continue;
							}
							staffName.setText(getResources().getString(R.string.dot)+currentName);
							staffName.setTag(current.get("staffid"));
							int length = (int)staffName.getPaint()
										 .measureText(staffName.getText().toString());
							LinearLayout.LayoutParams staffNameLayoutParams =
											new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
							staffNameLayoutParams.rightMargin = 15;
							staffNameLayoutParams.bottomMargin = 10;
							// Each name costs its measured text width plus 20. Example with a 1080
							// px screen and a 60 px icon: the budget is 1000, and three 300 px
							// names leave 680, 360 and 40. The fourth name drives it to -280, so a
							// new row starts with a budget of 1080-60-20-300-20 = 680, and index
							// moves to that row.
							screenWidth -= (length+20);
							// start a new row when the current one is full
							if(screenWidth<=0){
								LinearLayout nextStaffLayout = new LinearLayout(this.getActivity());
								staffLayoutSingle.setOrientation(LinearLayout.HORIZONTAL);
								this.staffLayoutArray.add(nextStaffLayout);
								staffIconLabel.addView(nextStaffLayout);
								screenWidth = this.getDeviceWidth() 
										- staffIconDrawable.getIntrinsicWidth() - 20
										- length - 20;
								index += 1;
							}
							staffName.setLayoutParams(staffNameLayoutParams);
							try{
								// The first row is emptied just before the first name is added to
								// it.
								if(lastName.length()==0){
									staffLayoutArray.get(index).removeAllViews();
								}
							}catch(Exception e ){
								
							}
							staffLayoutArray.get(index).addView(staffName);
							// Tapping a name opens the staff detail controller with the staffid
							// stored in the view tag.
							staffName.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									String t = (String) v.getTag();	
									Intent mIntent5 = new Intent(BookingDetailActivity.this, Factory.of(Controller.class).getControllerClass("StaffDetailViewController"));
									mIntent5.putExtra("uniqueid", t);
									Utils.copyBundleValue("isChild", true, mIntent5);
									NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,mIntent5);
								}
							});
							lastName = currentName;
						}
					}else{
						course_detail_staff_icon.setVisibility(View.GONE);
						course_detail_staff_tvicon.setVisibility(View.GONE);
					}
				}else{
					course_detail_staff_icon.setVisibility(View.GONE);
					course_detail_staff_tvicon.setVisibility(View.GONE);
				}
			}
			
			LinearLayout button_book_now = (LinearLayout) detailView.findViewById(R.id.button_book_now);
			// The older book-now button is used only for items without an is_bookable key;
			// bookable items use the availability box instead.
			if (detailMap.containsKey("is_bookable")) {
				button_book_now.setVisibility(View.GONE);
			} else {						
				if (haveNet) {
					button_book_now.setVisibility(View.VISIBLE);
					TextView text_btn_book = (TextView) findViewById(R.id.textview_book_now);
					// The button is hidden when phone, sms and email are all empty.
					if (detailMap.get("phone").equals("")
							&& detailMap.get("sms").equals("")
							&& detailMap.get("email").equals("")) {
						button_book_now.setVisibility(View.GONE);
					} else {
						final int buttonConfirm= ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_confirm_button_bg_color"));
						button_book_now.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10,					
										buttonConfirm, 
										buttonConfirm, 
										gridCellBG_alpha, 
										255, 
										2, 
										null));
						text_btn_book.setTextColor(gridTextBackgroundColor);
						button_book_now.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (v != null) {												
									// eventStart and eventEnd are read at tap time, after the
									// calendar block at the end of this method has filled them.
									Intent mIntentSd = new Intent(BookingDetailActivity.this,BookNowActivityOld.class);
									mIntentSd.putExtra("uniqueid",course_uniqueId);
									mIntentSd.putExtra("dayOfWeek", dayOfWeek);
									Utils.copyBundleValue("timestart", eventStart, mIntentSd);
									Utils.copyBundleValue("timeend", eventEnd, mIntentSd);
									Utils.copyBundleValue("isChild", true, mIntentSd);
									NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,mIntentSd);							
								}
							}
						});
					}
				} else {
					button_book_now.setVisibility(View.GONE);
				}
			}
			LinearLayout booking_availability_layout = (LinearLayout) detailView.findViewById(R.id.booking_availability);

			if (!haveNet) {
				booking_availability_layout.setVisibility(View.GONE);
			} else {
				// The availability box needs both a connection and the is_bookable key;
				// resolveLayoutElements binds its views and resets their visibility first.
				if (detailMap.containsKey("is_bookable")) {
					try{
						detailView = resolveLayoutElements(detailView);
						//Booking availability bg
						booking_availability_layout.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius,					
											gridCellBG, 
											borderBG, 
											gridCellBG_alpha, 
											255, 
											2, 
											null));
						
						((TableRow) detailView.findViewById(R.id.booking_availability_title_tablerow_layout))
								.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius,
										gridHeaderBackgroundColor, Color.TRANSPARENT, 2,
										"round_top"));
						
						ImageView headerIcon = (ImageView) detailView
								.findViewById(R.id.booking_availability_header_icon);
						AwesomeTextView headerTextIcon = (AwesomeTextView) detailView
								.findViewById(R.id.booking_availability_header_tvicon);
						if(hasBookingLabelImage){
							headerIcon.setVisibility(View.VISIBLE);
							headerTextIcon.setVisibility(View.GONE);
							headerIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"),
									getActivity()));
						}
						else{
							headerIcon.setVisibility(View.GONE);
							headerTextIcon.setVisibility(View.VISIBLE);
							headerTextIcon.setIconByKey("icon_headline");
							headerTextIcon.setIconColorByKey("app_booking_headline_label_color");
							headerTextIcon.setIconSize(22);
						}
						TextView headerLabel = ((TextView) detailView
								.findViewById(R.id.booking_availability_header_text));
						headerLabel.setTextColor(gridTextBackgroundColor);

						Logger.onChannel(Channel.DEBUG, "# PRINTING RESPONSEMAP : ");
						HashMapUtils.printStringMap(responseMap);
						// A booking-action reply takes over. Counters come from reservation_count,
						// queue_count and available_units, the user is treated as available, and
						// actionDone becomes yes so that back navigation reopens the day pager.
						if(responseMap!=null && responseMap.size()>0){
							booked_ietm =responseMap.get("reservation_count");
							enqueued_ietm =responseMap.get("queue_count");
							available_ietm =responseMap.get("available_units");
							isBookAble =responseMap.get("is_bookable");
							message = responseMap.get("message");
							code = responseMap.getOrDefault("code", "");
							isClosed="0";
							user_status="available";
							if(Utils.isNotEmpty(responseMap.get("published"))){
								boolean is_published =(responseMap.get("published").equals("1")&&(responseMap.get("published").equals("1")));
								if(is_published){
									Log("is_published");
								}
							}
							actionDone ="yes";
							// An error message with any code other than 200 shows a failure alert
							// and ends the build here, after revealing the scroll view; the
							// schedule, gallery, share and calendar sections are not rebuilt on
							// this pass.
							if (Utils.isNotEmpty(message) && !code.equals("200")) {
								onBookingAlert(R.string.checkin, message, "-ve");
								hideProgressDialog();
								mScrollView.setVisibility(View.VISIBLE);
								return ;
							} 
							// Code 200 shows a success alert and sets the user to checked_user,
							// which getStatus turns into CHECKEDIN.
							if (code.equals("200")) {
								onBookingAlert(R.string.checkin, message, "+ve");
								user_status = "checked_user";	
							}
						}else{
							// Without a reply, the values come from the loaded detail row.
							booked_ietm =detailMap.get("booked");
							enqueued_ietm =detailMap.get("queue");
							available_ietm =detailMap.get("available");
							isBookAble =detailMap.get("is_bookable");
							isClosed = detailMap.get("closed");
							user_status = detailMap.get("user_status");
							checked_in = detailMap.get("checked_in");
							canUserCheckIn = detailMap.get("user_can_checkin");
							show_booking_list = detailMap.get("show_booking_list");
							// A booked user who has not checked in and is allowed to check in
							// becomes checkable_user, which shows the check-in button.
							if(Utils.isNotEmpty(user_status) && user_status.equalsIgnoreCase("booked") && Utils.isNotEmpty(checked_in) &&  Utils.isNotEmpty(canUserCheckIn) && (checked_in.equals("0") && canUserCheckIn.equals("1"))){
								user_status = "checkable_user";									
							}
						}
						
						try{								
							
							// Empty values default to "0" so that Integer.valueOf does not fail on
							// blanks. A non-numeric value still throws and is caught below, and
							// system_status then keeps its previous value.
							if(TextUtils.isEmpty(isClosed)){
								isClosed="0";
							}
							if(TextUtils.isEmpty(isBookAble)){
								isBookAble="0";
							}
							if(TextUtils.isEmpty(booked_ietm)){
								booked_ietm="0";
							}
							if(TextUtils.isEmpty(enqueued_ietm)){
								enqueued_ietm="0";
							}
							if(TextUtils.isEmpty(available_ietm)){
								available_ietm="0";
							}							
							
							booked_number = Integer.valueOf(booked_ietm);
							queued_number = Integer.valueOf(enqueued_ietm);
							available_number = Integer.valueOf(available_ietm);																							
							//Set state of the booking status
							if(isBookAble!=null && isClosed!=null && available_number+queued_number>-1){				
								system_status = getSystemStatus(isBookAble, isClosed, available_number, queued_number);
							}
						}catch(NumberFormatException e){
							e.printStackTrace();
						}

						int queuePosition=-1;
						Log("USER STATUS: "+user_status+" SYSTEM STATUS: "+system_status);
						// No status, or a status with nothing to book (other_system or
						// free_system), hides the whole availability box.
						if(Utils.isEmpty(system_status)){
							bookingLayout.setVisibility(View.GONE);
							booking_availability_layout.setVisibility(View.GONE);
						}else if(system_status.equalsIgnoreCase("other_system") || system_status.equalsIgnoreCase("free_system")){
							bookingLayout.setVisibility(View.GONE);
							booking_availability_layout.setVisibility(View.GONE);
						}else{
							bookingLayout.setVisibility(View.VISIBLE);									
							// queue_position is parsed when present. A non-numeric value becomes 0
							// and a missing one keeps -1; getStringForStatusView then adds one to
							// it.
							if(detailMap.containsKey("queue_position") && Utils.isNotEmpty((position_on_q = detailMap.get("queue_position")))){
								try{	
									queuePosition = Integer.valueOf(position_on_q);
								}catch(Exception e){
									queuePosition=0;
									e.printStackTrace();
								}
							}
							if(actionBtn!=null){

								// When hasInForYouLogin() is true but the stored credentials and
								// token are incomplete, the user is set to undefined so that the
								// button asks for a login.
								if(hasInForYouLogin() && !hasInforYouSession()){
									user_status = "undefined";
								}
								 // The policy picks the button text, colours and listener, and
								 // which status lines show. The two cancel cases store their task
								 // name in the button tag under task_name, where negativeListener
								 // reads it.
								 UserStatusPolicy policy = getStatus(user_status, system_status);
								 String temp[] = getStringForStatusView(booked_number, queued_number, queuePosition);
								 switch(policy){
						         	case CHECKABLE:
						         		setStatusTexts(temp);
						         		statusLayout.setVisibility(View.GONE);
							         	actionBtn.setText(getString(R.string.checkin));
							         	actionBtn.setTextColor(Color.BLACK);
							         	actionBtn.setOnClickListener(checkInListener);
							         	actionBtn.setBackgroundStateColors("reserve", true,false);
							            break;
						         	case CHECKEDIN:
						         		setStatusTexts(temp);
						         		statusLayout.setVisibility(View.GONE);
							         	actionBtn.setVisibility(View.GONE);           
							            break;
						         	case ENQUEUED:
						         		setStatusTexts(temp);
						         		statusLayout.setVisibility(View.GONE);
							         	actionBtn.setText(getString(R.string.btn_cancel_from_queue));
							         	actionBtn.setTextColor(Color.WHITE);
							         	actionBtn.setOnClickListener(negativeListener);
							         	actionBtn.setTag(R.id.task_name,"canceluserfromqueue");
							         	actionBtn.setBackgroundStateColors("dequeue", true,false);
							            break;
						         	case BOOKABLE:
						         		actionBtn.setText(getString(R.string.btn_book_now));
							         	actionBtn.setTextColor(Color.BLACK);
							         	actionBtn.setOnClickListener(positiveListener);
							         	actionBtn.setBackgroundStateColors("enqueue", true,false);
							            break;
						         	case QABLE:
						         		statusLayout.setVisibility(View.VISIBLE);
						         		actionBtn.setText(getString(R.string.btn_join_in_queue));
							         	actionBtn.setTextColor(Color.BLACK);
							         	actionBtn.setOnClickListener(positiveListener);
							         	actionBtn.setBackgroundStateColors("enqueue", true,false);
							            break;
						         	case BOOKED:
						         		setStatusTexts(temp);
						         		statusLayout.setVisibility(View.GONE);
							         	actionBtn.setText(getString(R.string.btn_cancel_booking));			
							         	actionBtn.setTextColor(Color.WHITE);
							         	actionBtn.setOnClickListener(negativeListener);
							         	actionBtn.setTag(R.id.task_name,"canceluserreservation");	         	
							         	actionBtn.setBackgroundStateColors("cancelbooking", true,false);
							            break;
						         	case UNDEFINED:	
						         		statusLayout.setVisibility(View.VISIBLE);
						         		actionBtn.setText(getString(R.string.login_btn_text));
							         	actionBtn.setOnClickListener(positiveListener);
							         	if(hasInForYouLogin()){
							         		actionBtn.setTextColor(Color.WHITE);
							         		actionBtn.setBackgroundStateColors("inforyou_login", true,false);
							         	}else{
							         		actionBtn.setTextColor(Color.BLACK);
							         		actionBtn.setBackgroundStateColors("login", true,false);
							         	}									         	
							            break;
						         	case EXPIRED:
						         		statusLayout.setVisibility(View.VISIBLE);
						         		bar0.setVisibility(View.VISIBLE);
						         		bar100.setVisibility(View.GONE);
						         		actionBtn.setVisibility(View.GONE);
						         		tv_courses_status.setVisibility(View.VISIBLE);
							            break;
						         	case BOOKED_EXPIRED:
						         		setStatusTexts(temp);
						         		bar0.setVisibility(View.VISIBLE);
						         		statusLayout.setVisibility(View.GONE);
						         		actionBtn.setVisibility(View.GONE);
						         		tv_courses_status.setVisibility(View.VISIBLE);
						            break;
						         	default:
						         		break;
								 }
							}
							tv_booked_number.setText(booked_ietm);
							tv_queue_number.setText(enqueued_ietm);
							tv_available_number.setText(available_ietm);		
							tv_booked_status.setText(getString(R.string.text_booked_items_number));
							tv_queue_status.setText(getString(R.string.text_enqueued_items_number));
							tv_available_status.setText(getString(R.string.text_available_items_number));
							
							tv_other_user.setText(getString(R.string.other_booked_users_text));
							tv_other_user.setOnClickListener(showOthesListenter);
								
							// show_booking_list 1 shows the link to the booked-users list; 0 or an
							// empty value hides it; any other value leaves its visibility
							// unchanged.
							if(Utils.isNotEmpty(show_booking_list)){
								if(show_booking_list.equals("1")){											
									bar100.setVisibility(View.VISIBLE);
									tv_other_user.setVisibility(View.VISIBLE);
								}else if(show_booking_list.equals("0")){
									bar100.setVisibility(View.GONE);
									tv_other_user.setVisibility(View.GONE);
								}
							}else{
								bar100.setVisibility(View.GONE);
								tv_other_user.setVisibility(View.GONE);
							}
							
							try{
								if(Utils.isNotEmpty(booked_ietm)){		
									booked_number = Integer.valueOf(booked_ietm);
								}
								if(Utils.isNotEmpty(available_ietm)){	
									available_number = Integer.valueOf(available_ietm);
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}finally{
								if(Utils.isNotEmpty(booked_ietm)){		
									booked_number = Integer.valueOf(booked_ietm);
								}
								if(Utils.isNotEmpty(available_ietm)){	
									available_number = Integer.valueOf(available_ietm);
								}
								
					    	    // With exactly one booked or available item and an Italian locale,
					    	    // the singular label replaces the plural one set above.
					    	    if(booked_number>0 && booked_number<2){
									if(LocaleUtils.getInstance().getLocale(mContext)
											.equals(Locale.ITALY)||  LocaleUtils.getInstance().getLocale(mContext)
											.equals(Locale.ITALIAN)){	
								    	    	tv_booked_status.setText(getString(R.string.text_booked_items_number_singular));
									}
					    	    }															
					    	    if(available_number>0 && available_number<2){
									if(LocaleUtils.getInstance().getLocale(mContext)
											.equals(Locale.ITALY)||  LocaleUtils.getInstance().getLocale(mContext)
											.equals(Locale.ITALIAN)){
							    	    		 tv_available_status.setText(getString(R.string.booking_status_available_singular));
									}
						    	}
							}				
							try{
							    // The configured normal font is applied to all counters, labels
							    // and status lines.
							    if(IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")){
							    	Typeface normalFont = FontManager.getInstance(mContext).
							    			getFont((IPConstants.getKeySafely("app_std_booking_texts_font_normal")));
							    	subtv_user_status.setTypeface(normalFont);
							        tv_booked_number.setTypeface(normalFont);
							        tv_queue_number.setTypeface(normalFont);
							        tv_available_number.setTypeface(normalFont);
							        tv_booked_status.setTypeface(normalFont);
							        tv_queue_status.setTypeface(normalFont);
							        tv_available_status.setTypeface(normalFont);
							        tv_other_user.setTypeface(normalFont);							        
							    }
							    if(IPConstants.app_settings.containsKey("app_std_booking_texts_font_normal")){
							    	Typeface normalFont = FontManager.getInstance(mContext).
								    			getFont((IPConstants.getKeySafely("app_std_booking_texts_font_normal")));
								    tv_user_status.setTypeface(normalFont);
							    }
							    
							    if(IPConstants.app_settings.containsKey("app_std_booking_layout_booknow_bg_color") && IPConstants.getKeySafely("app_std_booking_layout_booknow_bg_color")!=null){
							        int gridBooking = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_booknow_bg_color"));
							        bookingLayout.setBackgroundColor(gridBooking);
							    }	
							    if(IPConstants.app_settings.containsKey("app_std_booking_layout_line_color") && IPConstants.getKeySafely("app_std_booking_layout_line_color")!=null){
							    	
								    int gridBooking = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_layout_line_color"));
								    bar0.setBackgroundColor(gridBooking);									    	
								    bar6.setBackgroundColor(gridBooking);	
								    bar7.setBackgroundColor(gridBooking);										    
								    bar100.setBackgroundColor(gridBooking);
							    }	
							    
							    // Counter colours default to gray for booked, yellow for queued
							    // and green for available. Each colour also draws the rounded
							    // border of its label, and the available colour tints the user
							    // status line.
							    int color_booked = Color.GRAY;
							    if(IPConstants.app_settings.containsKey("app_std_booking_booked_item_color") && IPConstants.getKeySafely("app_std_booking_booked_item_color")!=null){
							    	color_booked = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_booked_item_color"));
							    }	
							    tv_booked_number.setTextColor(color_booked);
							    Utils.drawRoundedView(tv_booked_status, 16, color_booked, color_booked, 2);		
							    
							    int color_queue = Color.YELLOW;
								if(IPConstants.app_settings.containsKey("app_std_booking_queue_item_color") && IPConstants.getKeySafely("app_std_booking_queue_item_color")!=null){
							    	color_queue = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_queue_item_color"));
							    }
								tv_queue_number.setTextColor(color_queue);
								Utils.drawRoundedView(tv_queue_status, 16, color_queue, color_queue, 2);
								
								int color_available = Color.GREEN;
							    if(IPConstants.app_settings.containsKey("app_std_booking_available_item_color") && IPConstants.getKeySafely("app_std_booking_available_item_color")!=null){
							    	color_available = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_available_item_color"));
							    }	
							    tv_available_number.setTextColor(color_available);
							    tv_user_status.setTextColor(color_available);
							    Utils.drawRoundedView(tv_available_status, 16, color_available, color_available, 2);
							    
							}catch(Exception e){
								e.printStackTrace();
							}									
						}
					}catch(Exception e){
						e.printStackTrace();
					}																
				} else {
					booking_availability_layout.setVisibility(View.GONE);
				}
			}
			
			//Schedules
			if(this.mSchedules==null){
				this.mSchedules = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
			}
			LinearLayout course_schedules_layout = (LinearLayout) detailView
					.findViewById(R.id.course_availability);
			if (!this.haveNet) {
				course_schedules_layout.setVisibility(View.GONE);
			} else {
				// The schedule box is shown only when the device is online and the course has
				// schedule rows.
				if(this.mSchedules.size()>0){
					course_schedules_layout
						.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius,
								gridCellBG, 
								borderBG, 
								gridCellBG_alpha, 
								255, 
								2, 
								null));

					((TableRow) detailView.findViewById(R.id.course_availability_title_tablerow_layout))
						.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius,
									gridHeaderBackgroundColor, 
									Color.TRANSPARENT, 
									2, 
									"round_top"));
					ImageView headerIcon = (ImageView) detailView
							.findViewById(R.id.course_availability_title_icon);
					AwesomeTextView headerTextIcon = (AwesomeTextView) detailView
							.findViewById(R.id.course_availability_title_tvicon);
					if(hasBookingLabelImage){
						headerIcon.setVisibility(View.VISIBLE);
						headerTextIcon.setVisibility(View.GONE);
						headerIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_header_ico"),
								getActivity()));
						
					}
					else{
						headerIcon.setVisibility(View.GONE);
						headerTextIcon.setVisibility(View.VISIBLE);
						headerTextIcon.setIconByKey("icon_headline");
						headerTextIcon.setIconColorByKey("app_booking_headline_label_color");
						headerTextIcon.setIconSize(22);
					}
					TextView headerLabel = ((TextView) detailView
							.findViewById(R.id.course_availability_title_text));							
					headerLabel.setTextColor(gridTextBackgroundColor);
												
					final ExpandableListView daysListView = (ExpandableListView) detailView
							.findViewById(R.id.daysExpandableListView);
					// The default group indicator is removed; the group row's CheckedTextView
					// shows the expanded state instead.
					daysListView.setGroupIndicator(null);
					daysListView.setClickable(true);
					daysListView.setVisibility(View.VISIBLE);
					daysListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
					daysListView.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius,
							gridCellBG, 
							borderBG, 
							gridCellBG_alpha, 
							255, 
							1, 
							null));
					HashMap<String, String> hm = new HashMap<String, String>();
					ArrayList<String> daysText = new ArrayList<String>();
					ArrayList<Object> childItems = new ArrayList<Object>();
					
					DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
					String[] shortWeekdays = dfs.getWeekdays();
					
					// First pass: one entry per weekday key holding the localised day name, so
					// weekday 1 becomes Monday through getWeekdays index 2.
					for(ConcurrentHashMap<String, String> t : this.mSchedules){								
						int weekday = Integer.parseInt(t.get("weekday"));								
						String currentWeekday = Utils.capitalizeFirstLetters(shortWeekdays[weekday+1]);
						hm.put("" + weekday, currentWeekday);
					}
					// group the schedules by weekday, ordered by weekday key
					Map<String, String> treeMap = new TreeMap<String, String>(hm);
				    // The TreeMap orders days by their key string; weekday values 0 to 6 are
				    // single digits, so string order matches numeric order. Second pass: for each
				    // day, that day's sessions are collected as children with title "hour -
				    // hour_stop", the area as subtitle, and uniqueid and weekday for the tap
				    // handler. Example: sessions on weekdays 3, 1 and 3 give Monday with one child
				    // and Wednesday with two.
				    for (Map.Entry<String, String> entry : treeMap.entrySet()) {
				    	daysText.add((entry.getValue()));
				    	ArrayList<HashMap<String, String>> childListDTO = new ArrayList<HashMap<String, String>>();
				    	for(ConcurrentHashMap<String, String> t : this.mSchedules){
							int weekday = Integer.parseInt(t.get("weekday"));								
							String currentWeekday = Utils.capitalizeFirstLetters(shortWeekdays[weekday+1]);
							if(entry.getValue().equals(currentWeekday)){
								HashMap<String, String> childDTO = new HashMap<String, String>();
								childDTO.put("uniqueid", t.get("uniqueid"));
								childDTO.put("weekday", t.get("weekday"));
								childDTO.put("title", t.get("hour") + " - " + t.get("hour_stop"));
								childDTO.put("subtitle", t.get("area"));
								childListDTO.add(childDTO);
							}
						}
					    childItems.add(childListDTO);
				    }
					final BookingExpandableListAdapter listAdapter = new BookingExpandableListAdapter(
							daysText, childItems);
					LayoutInflater inflater = (LayoutInflater) this
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					listAdapter.setInflater(inflater);
					daysListView.setAdapter(listAdapter);
					// The list sits inside a scroll view, so its height is set explicitly to
					// padding plus 48 dp per group; 3 days at density 2 add 288 px.
					ViewGroup.LayoutParams params = daysListView.getLayoutParams();
					params.height = (int) ((daysListView.getPaddingTop() + (48 * density)
							* daysListView.getExpandableListAdapter()
									.getGroupCount()) + 
							daysListView.getPaddingBottom());
					daysListView.setLayoutParams(params);
					daysListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

						@Override
						public void onGroupExpand(int groupPosition) {
							// Expanding a day grows the list by 44 dp per child, so 2 sessions at
							// density 2 add 176 px; collapsing subtracts the same amount.
							int height = 0;
							height = daysListView.getHeight()
									+ (int) (density * 44 * listAdapter.getChildrenCount(groupPosition));
							ViewGroup.LayoutParams params = daysListView.getLayoutParams();
							params.height = height;
							daysListView.setLayoutParams(params);
							daysListView.requestLayout();

						}
					});

					daysListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

						@Override
						public void onGroupCollapse(int groupPosition) {
							int height = 0;
							height = daysListView.getHeight()
									- (int) (density * 44 * listAdapter.getChildrenCount(groupPosition));
							ViewGroup.LayoutParams params = daysListView.getLayoutParams();
							params.height = height;
							daysListView.setLayoutParams(params);
							daysListView.requestLayout();

						}
					});
					
				} else {
					course_schedules_layout.setVisibility(View.GONE);
				}
			}

			// Items that are already in favourites, or that were opened from the favourites list,
			// hide the add-to-favourites button.
			boolean isFavorite = mDatabaseHelper
					.isFavoriteExist(detailMap.get("uniqueid"),
							"booking");

			if (isFavorite || Utils.hasBundleValue(getIntent(), "from_favorite")) {
				findViewById(R.id.add_favorites_button).setVisibility(View.GONE);
			}

			// find the layout
			LinearLayout layGalleryThumbs = (LinearLayout) detailView
					.findViewById(R.id.gallery_container);
		
			//IMMAGINI GALLERY ARROTONDATE
			layGalleryThumbs.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius,
					gridCellBG, borderBG, gridCellBG_alpha, 255, 2, null));
			((LinearLayout) detailView.findViewById(R.id.gallery_header))
			.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(borderRadius,
							gridHeaderBackgroundColor, Color.TRANSPARENT,
							2, "round_top"));
			((TextView) detailView.findViewById(R.id.gallery_header_title)).setTextColor(gridTextBackgroundColor);
			LinearLayout lay = null;

			// thumb size in dp
			int height = 50;
			// loads the image in the background
			if (mGalleryImages != null) {
				if (mGalleryImages.size() > 0) {
					lay = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);
					lay.removeAllViews();
					int i = 0;
					// Each thumbnail is a 50 dp square. Its view id is its index in
					// mGalleryImages, which is used to open the gallery pager at that image.
					for (String u : mGalleryImages) {
						final ImageView iv = new ImageView(this.getActivity());
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								(int) (density * height), (int) (density * height));
						layoutParams.rightMargin = 5;
						iv.setLayoutParams(layoutParams);
						iv.setId(i);
						lay.addView(iv);

						// concat the URLs
						String thumbUrl = IPConstants.getKeySafely("base_cdn")
								+ this.getResources().getString(R.string.user_id) + "/"
								+ IPConstants.getKeySafely("app_std_table_row_image_width") + "x"
								+ IPConstants.getKeySafely("app_std_table_row_image_height") + "c/" + u;

						Drawable defaultDrawable = ImageUtils.getAppIcon(mContext);
						Glide.with(getContext()).load(thumbUrl).placeholder(defaultDrawable).into(iv);
						iv.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent myIntent = new Intent(BookingDetailActivity.this,
										PhotoGalleryViewPagerActivity.class);
								myIntent.putExtra("imageList", mGalleryImages);
								myIntent.putExtra("imageNumber", iv.getId());
								Utils.copyBundleValue("isChild", true, myIntent);
								NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,myIntent);
							}
						});
						i++;
					}
				} else {
					layGalleryThumbs.setVisibility(View.GONE);
				}
			} else {
				layGalleryThumbs.setVisibility(View.GONE);
			}

			/* layout progress bar */
			LinearLayout progBarLayout = (LinearLayout) detailView
					.findViewById(R.id.id_progressBar);
			/* pic */
			mPic = (ImageView) detailView.findViewById(R.id.pic);
			// Online, the progress bar is shown and the picture is hidden until DownloadImagesTask
			// has loaded it.
			if (!haveNet) {
				progBarLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			} else {
				progBarLayout.setVisibility(View.VISIBLE);
			}
			if (progBarLayout.getVisibility() == View.VISIBLE) {
				/* rendere invisibile l immagine */
				mPic.setVisibility(View.GONE);
			}
			widthDevice = getDeviceWidth();
			if (detailMap.get("image") != null
					&& detailMap.get("image").length() > 0 && haveNet) {
				String picUrl = "";
				// The cover URL asks for the device width and a height of 0, and travels in the
				// view tag to the download task; a running download is cancelled before a new one
				// starts.
				picUrl = IPConstants.getKeySafely("base_cdn")
						+ this.getResources().getString(R.string.user_id)
						+ "/" + widthDevice + "x" + "0" + "/"
						+ detailMap.get("image");
				mPic.setTag(picUrl);
				/*
				 * execute the asynctask to load images async
				 */
				if (downloadImageTask != null) {
					downloadImageTask.cancel(true);
				}
				
				downloadImageTask = new DownloadImagesTask(widthDevice, this.getActivity(), progBarLayout);
				downloadImageTask.execute(mPic);
			} else {
				progBarLayout.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}

		}catch(NumberFormatException e ){
			e.printStackTrace();
		}catch(Resources.NotFoundException e ){
			e.printStackTrace();
		}
		
		/*START - LAYOUT SHARE BUTTON*/
        try{
			// Find layout share button 
			LinearLayout share_layout = (LinearLayout) findViewById(R.id.share_button);
			
            share_layout.setVisibility(View.VISIBLE);
            // clean layout
            share_layout.removeAllViews();
            
			// The share button is rebuilt on every pass; the container is emptied first so that
			// repeated builds do not stack buttons.
			shareBtn = new ClickableLayout(getActivity(),"share");
            shareBtn.setTexts(IPConstants.getKeySafely("icon_share"),
                       	R.string.std_link_share);
            
			shareBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                       
					// The share URL is the first non-null of url, link_url_1, link_url_2, website
					// and app_link_android; the title is the first non-null of name, title,
					// link_name_1 and link_name_2.
					String url_internal=url;
                   	if(url_internal==null){
                    	url_internal=link_url_1;
                    	if(url_internal==null){
                       		url_internal=link_url_2;
                       		if(url_internal==null){
                               	url_internal=website;
                               if(url_internal==null){
                                  	url_internal=app_link_android;
                            }
                    	}
                    }
                    }
                    
                    // URL POI TITOLO
                    String final_title=name;
                    
                    if(final_title==null){
                        final_title=title;
                        if(final_title==null){
                            final_title=link_name_1;
                            if(final_title==null){
                                final_title=link_name_2;
                            }
                        }
                    }
					
                    // Only non-null values are put; sectionId and contentId mark the item as a
                    // booking for the share panel.
                    HashMap<String, Object> addMap = new HashMap<String, Object>();
                    if (uniqueid!=null){addMap.put("Id",uniqueid);};
                    if (url_internal!=null){addMap.put("Url",url_internal);};
                    if (final_title!=null){addMap.put("Title", final_title);};	                        
                    if (address!=null){addMap.put("Description",address);};	                       
                    if (image!=null){addMap.put("Image", image);};	
                    if (adMap != null){
                    	addMap.put("adMap",adMap);
                    }
                    addMap.put("sectionId", "booking"); // Section Name
                    addMap.put("contentId",uniqueid);
                    
                    // A new SharePanel is created on each tap and filled with the collected
                    // values.
                    sharePanel = new SharePanel(BookingDetailActivity.this);
                    
                    sharePanel.updateContents(addMap);
                    sharePanel.open();
				}
            });
			share_layout.addView(shareBtn);
		}catch(Exception e){
			e.printStackTrace();
		}
        /*END - LAYOUT SHARE BUTTON */ 
		
		//Find layout to add favorite for planner class
		LinearLayout layoutAddFavorite = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);

		layoutAddFavorite.setVisibility(View.VISIBLE);
		// clean layout
		layoutAddFavorite.removeAllViews();

		// The favourite button is rebuilt on every pass, and left out when the item is already
		// stored or was opened from favourites.
		if (mDatabaseHelper.isFavoriteExist(
				uniqueid, "booking")|| Utils.hasBundleValue(getIntent(), "from_favorite")) {
			// Exists
			layoutAddFavorite.setVisibility(View.GONE);
		} else {
			// Not Exists
			addFavouriteBtn = new ClickableLayout(getActivity(),"favorites");

			addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"),
					R.string.std_link_add_favorites);

			//Listener
			addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The whole set of intent extras, including the values copied in at the start
					// of this method, is stored as JSON under the booking section; a false result
					// shows existedInFavToast instead.
					if (mDatabaseHelper.addFavorites(
							JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "booking")) {
						addedToFavToast();
					} else {
						existedInFavToast();
					}
				}
			});
			layoutAddFavorite.addView(addFavouriteBtn);
		}
		
		/* FINE LAYOUT */

		/*START - LAYOUT ADD CALENDAR BUTTON*/
		try {				
			// Calendar fields for the event are taken from the detail row.
			mTitle = detailMap.get("title");
			mLocation = detailMap.get("location_name") + " - " + locationAdress;
			mDescription = detailMap.get("subtitle");
			mImage = detailMap.get("image");				
			mHourStart=detailMap.get("hour");
			mHourStop=detailMap.get("hour_stop");
			
			locationAdress=detailMap.get("address");				
			locationAdress=Utils.capitalizeFirstLetters(locationAdress);
			if(fullAddress!=null && Utils.isNotEmpty(locationAdress)){
				fullAddress=fullAddress.concat(locationAdress);
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Finds the next occurrence of the session's weekday; weekday uses 0 for Sunday, as
		// DAY_OF_WEEK-1 does. Example: today Wednesday (3) and weekday 1 give (7-3+1)%7 = 5 days
		// ahead, Monday; the same weekday gives 0, today. This parse is outside any try, so
		// detailMap must carry a numeric weekday.
		int day_of_week = Integer.parseInt(detailMap.get("weekday"));
		int day_of_week_first_choice = ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1));
		
		// days from today to the next occurrence of the course weekday
		int day_to_add = 7 - day_of_week_first_choice + day_of_week;
		day_to_add = day_to_add % 7;
		
		// Now minus today's elapsed hours, minutes, seconds and milliseconds gives local midnight,
		// to which whole days are added.
		long current_data = System.currentTimeMillis()  // current date - current hour. current minutes, current seconds, current millis
                - Calendar
                .getInstance()
                .get(Calendar.HOUR_OF_DAY) * (1000 * 60 * 60) 
                - Calendar.getInstance().get(Calendar.MINUTE) * (60 * 1000) 
                - Calendar.getInstance().get(Calendar.SECOND) * (1000) 
                - Calendar.getInstance().get(Calendar.MILLISECOND) + (day_to_add)*((1000 * 60 * 60*24));						
			
	     // Only an "HH:mm" value with exactly two parts is converted; any other shape leaves the
	     // offset at zero. Example: "18:30" adds 18*3,600,000 + 30*60,000 = 66,600,000 ms to
	     // midnight.
	     StringTokenizer st_start = new StringTokenizer(detailMap.get("hour"), ":");
	     StringTokenizer st_stop = new StringTokenizer(detailMap.get("hour_stop"), ":");
	     
    	int hour_start_mil=0,min_start_mil=0,hour_stop_mil=0,min_stop_mil=0;
    	if(st_start.countTokens()==2){
    		hour_start_mil=Integer.parseInt(st_start.nextToken())*60*60*1000;
    		min_start_mil=Integer.parseInt(st_start.nextToken())*60*1000;	
    	}
    	if(st_stop.countTokens()==2){
    		hour_stop_mil=Integer.parseInt(st_stop.nextToken())*60*60*1000;
    		min_stop_mil=Integer.parseInt(st_stop.nextToken())*60*1000;	
    	}	
    	
    	eventStart=current_data+hour_start_mil+min_start_mil;		    	
    	eventEnd=current_data+hour_stop_mil+min_stop_mil;
	    	
		try{
			// Find layout to add the course to the calendar
			LinearLayout layoutAddCalendar = (LinearLayout) findViewById(R.id.add_calendar_button);

			// Like the other action buttons, the calendar button container is emptied and refilled
			// on every pass.
			layoutAddCalendar.setVisibility(View.VISIBLE);
			// clean layout
			layoutAddCalendar.removeAllViews();

			addCalendarBtn = new ClickableLayout(getActivity(),"calendar");
   			addCalendarBtn.setTexts(IPConstants.getKeySafely("icon_add"),
   					R.string.std_link_add_calendar);
   			// Text, title and name are captured in finals for use inside the permission callback.
   			final String description_for_alert = text;
   			final String title_for_alert=title;
   			final String name_for_alert=name;
   			
   			//Listener
			addCalendarBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					try {
						// The calendar permission group is requested before anything is written.
						PermissionManager.getInstance().buildRequest(BaseAppActivity.activity,
								new String[] { "android.permission-group.CALENDAR" },
								new ResponseCallback() {
							
							@Override
							public void onResponseReady(ArrayList<String> granted,
									ArrayList<Permission> rationales,
									ArrayList<Permission> denied) {

								if(rationales.size() > 0) {
									if(mDateStop==null || mDateStop.length()<=1){
										if(mDateStart!=null && mDateStart.length()>1){
											mDateStop = mDateStart;
										}
									}
							        // An event with the same title on the same day blocks a second
							        // insert and shows a toast instead.
							        if (!eventExists(eventStart, eventEnd,mTitle) ) {
							        	ContentValues values = new ContentValues();
							        	// Values for a direct insert into calendar id 1 with the
							        	// alarm flag on. The title falls back from title to name,
							        	// and the location from the address to fullAddress.
							        	values.put(Events.CALENDAR_ID,1);
																			
										if(title_for_alert!=null){
											values.put(Events.TITLE, title_for_alert);
										} else if(name_for_alert!=null){
											values.put(Events.TITLE, name_for_alert);
										} 
										if(description_for_alert!=null){
											values.put(Events.DESCRIPTION, description_for_alert);
										} 

										if(locationAdress!=null){
											values.put(Events.EVENT_LOCATION, locationAdress);
										}else if(fullAddress!=null){
											values.put(Events.EVENT_LOCATION, fullAddress);
										}
										
										values.put(Events.DTSTART, eventStart);							
										values.put(Events.DTEND, eventEnd);

										// All day event
							            values.put(Events.ALL_DAY, 0);
							            // Event has alarm
										values.put(Events.HAS_ALARM, 1);							
										
										Uri baseUri = CalendarContract.Events.CONTENT_URI;
										try{											
											// When some app handles the insert intent, it opens
											// prefilled with the same fields. With no such app,
											// the row is inserted directly through the content
											// resolver. An ActivityNotFoundException still shows
											// the error toast.
											Intent intent = new Intent(Intent.ACTION_INSERT)
													.setType("vnd.android.cursor.item/event")
													.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, eventStart)
													.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, eventEnd)
													.putExtra(Events.ALL_DAY, false)
													.putExtra(Events.TITLE, title_for_alert!=null?title_for_alert:(name_for_alert!=null?name_for_alert:""))
													.putExtra(Events.DESCRIPTION, (description_for_alert!=null?description_for_alert:""))
													.putExtra(Events.EVENT_LOCATION, (locationAdress!=null?locationAdress:(fullAddress!=null?fullAddress:"")))
					                   				.putExtra(Events.ALL_DAY, 0)
					                   				.putExtra(Events.HAS_ALARM, 1);
													
											// insert directly when no calendar app can handle the intent
											if (getPackageManager().queryIntentActivities(intent, 0)
													.size() == 0) {
												
												getContentResolver().insert(baseUri, values);
												addedToCalendarToast();
											}else{
												try {
													startActivity(intent);
												} catch (ActivityNotFoundException anf) {
													errorToAddCalendarToast();
													anf.printStackTrace();
												}
												
											}
										}catch(Exception e){
											errorToAddCalendarToast();	
											e.printStackTrace();
										}								
									}
							        else{
										existsInCalendarToast(); 
									}	
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
            });

			layoutAddCalendar.addView(addCalendarBtn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		/* FINE LAYOUT */
		hideProgressDialog();
		// The scroll view hidden during loading is revealed at the end of a full build.
		if(mScrollView!=null)
			mScrollView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Check if an event with the same title already exists in the user's calendar on the same day
	 * @param StartMillis is start day time in millis
	 * @param StopMillis is stop day time in millis
	 * @param TitleEvent is the title of the event
	 * @return true if such an event exists
	 */
	private boolean eventExists(long StartMillis, long StopMillis, String TitleEvent) {
		try{
			// Reads every event from the calendar provider and walks through it row by row.
			Uri calendars = Uri.parse("content://com.android.calendar/events");

			Cursor managedCursor = getActivity().getContentResolver()
					.query(calendars,
							new String[] { "calendar_id", "title",
									"description", "dtstart", "dtend",
									"eventLocation" }, null, null, null);

			if (managedCursor != null) {
				managedCursor.moveToFirst();
				String[] data = new String[managedCursor.getCount()];
				for (int i = 0; i < data.length; i++) {
					// Column 1 is the title and column 3 is dtstart; a match needs the same title
					// and the same day as StartMillis, as formatted by TimeDateUtils.getDate. The
					// cursor is closed on the early return and after the loop.
					if (managedCursor.getString(1).equals(TitleEvent)
							&& TimeDateUtils.getDate(Long.parseLong(managedCursor.getString(3)))
								.equals(TimeDateUtils.getDate(StartMillis))){
						managedCursor.close();
						return true;
					}
					managedCursor.moveToNext();
				}
				managedCursor.close();
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		// A null cursor, no rows or a non-numeric dtstart all end as false.
		return false;
	}
	
	/**
	 * Returns the static instance reference, which is null after the last instance's onDestroy or
	 * before any onCreate.
	 */
	public static BookingDetailActivity getDetailActivity() {
		return detailActivity;
	}
	
	/**
	 * Create a new CopyOnWriteArrayList that merges other two arrays
	 * @param d0 entries that take precedence
	 * @param d1 base entries
	 * @return a new, merged CopyOnWriteArrayList
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mergeData(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> d0, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> d1){
		 
		// Builds one merged map per index of d1: d1's entries are copied first and d0's after
		// them, so d0 wins on equal keys. Example: d1 {name: Yoga} and d0 {is_bookable: yes,
		// available: 4} give {name: Yoga, is_bookable: yes, available: 4}. d0 must have at least
		// as many entries as d1.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> output = new CopyOnWriteArrayList<>();
		for(int i=0;i<d1.size();i++){
			ConcurrentHashMap<String, String> mergedCHM = new ConcurrentHashMap<>();
			ConcurrentHashMap<String, String> current0CHM = d0.get(i);
			for (Map.Entry<String, String> entry : d1.get(i).entrySet()) {
		        mergedCHM.put(entry.getKey(), entry.getValue());
		    }
			for (Map.Entry<String, String> entry : current0CHM.entrySet()) {
		        mergedCHM.put(entry.getKey(), entry.getValue());
		    }
			output.add(mergedCHM);
		}
	    return output;
	}
	
	/**
	 * Get Two type of data from JSON
	 * @param json JSON to parse
	 * @return a Map of two CopyOnWriteArrayList from parsed JSON
	 */
	public HashMap<String, Object> parseBookingDetailJSON(String json) {
		
		// Splits the planner reply into two one-element lists. DBDATA holds the plain course
		// fields for the local table and BOOKINGDATA holds the booking fields. The trainers,
		// activities and gallerypreview keys fill mTrainers, mSchedules and mGalleryImages as side
		// effects.
		HashMap<String, Object> output = new HashMap<>();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dbTmp = new CopyOnWriteArrayList<>();
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingTmp = new CopyOnWriteArrayList<>();
		
		try {
			JSONObject jb = new JSONObject(json);
			Iterator itr = jb.keys();
			ConcurrentHashMap<String, String> dbCHM = new ConcurrentHashMap<>();
			ConcurrentHashMap<String, String> bookingCHM = new ConcurrentHashMap<>();
			
			while(itr.hasNext()){
				
				String current = (String)itr.next();
				
				// booking_options fields go to the booking map, and each one sets booking_active
				// to yes in the stored row.
				if(current.equalsIgnoreCase("booking_options")){
					JSONObject jb_internal = jb.getJSONObject(current);
					
					Iterator itr_internal = jb_internal.keys();
					while (itr_internal.hasNext()) {
						String key_internal = (String) itr_internal.next();
						bookingCHM.put(key_internal,jb_internal.optString(key_internal));			
						dbCHM.put("booking_active", "yes");
					}
				}else if(current.equalsIgnoreCase("trainers")){
					mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					JSONArray jArray = jb.getJSONArray(current); 
					for (int i=0; i < jArray.length(); i++) { 
					    JSONObject oneObject = jArray.getJSONObject(i);
					    
					    Iterator itrInternal = oneObject.keys();
					    
					    // creo un nuovo oggetto dal JSON
						ConcurrentHashMap<String, String> oneObjectCHM = new ConcurrentHashMap<String, String>();
					    while(itrInternal.hasNext()){
					    	String currentInternal = (String)itrInternal.next();
					    	oneObjectCHM.put(""+currentInternal, oneObject.optString(currentInternal));
					    	oneObjectCHM.put("course_uniqueid", dbCHM.get("uniqueid"));
					    	
					     }
					     this.mTrainers.add(oneObjectCHM);
					} 
				}
				else if(current.equalsIgnoreCase("activities")){
					this.mSchedules = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
					JSONArray jArray = jb.getJSONArray(current); 
					for (int i=0; i < jArray.length(); i++) { 
					    JSONObject oneObject = jArray.getJSONObject(i);
					    
					    Iterator itrInternal = oneObject.keys();
					    
					    // creo un nuovo oggetto dal JSON
						ConcurrentHashMap<String, String> oneObjectCHM = new ConcurrentHashMap<String, String>();
					    while(itrInternal.hasNext()){
					    	String currentInternal = (String)itrInternal.next();
					    	oneObjectCHM.put(""+currentInternal, oneObject.optString(currentInternal));
					     }
					     this.mSchedules.add(oneObjectCHM);
					} 
				}
				else if(current.equalsIgnoreCase("gallerypreview")){
					// The gallery list is cleared and refilled in array order.
					mGalleryImages.clear();
					JSONArray jArray = jb.getJSONArray(current); 
					for (int i=0; i < jArray.length(); i++) { 
					    String oneObject = jArray.optString(i);				    
					    mGalleryImages.add(oneObject);				    
					} 
				}
				else if (!current.equalsIgnoreCase("is_bookable")) {
					dbCHM.put(current, jb.optString(current));
				}	
				// is_bookable 0 becomes no, with blank availability and status fields, and 1
				// becomes yes. For either value the key lands in the booking map, so the merged
				// detailMap contains is_bookable, which enables the availability box.
				if(current.equalsIgnoreCase("is_bookable")){
					if(jb.optString(current).equals("0")){
						bookingCHM.put("is_bookable","no" );	
						bookingCHM.put("available","" );
						bookingCHM.put("booked","" );
						bookingCHM.put("queue","");
						bookingCHM.put("booking_id", "");
						bookingCHM.put("closed", "");
						bookingCHM.put("user_status", "");
						bookingCHM.put("checked_in", "");
						bookingCHM.put("user_can_checkin", "");
						dbCHM.put("booking_active", "yes");	
					}	
					else	if(jb.optString(current).equals("1")){
						bookingCHM.put("is_bookable","yes" );			
					}		
				}												
			}
			
			dbTmp.add(dbCHM);
			bookingTmp.add(bookingCHM);
					
			output.put("DBDATA",dbTmp);
			output.put("BOOKINGDATA",bookingTmp);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Malformed JSON or any other failure returns null instead of a partial result.
			return null;
		}
				
		return output;
		
	  }

	/**
	 * Collects the "error" and "data" objects of a booking action response into a single map
	 * @param json response to parse
	 * @return a list holding the collected map, or null when parsing fails
	 */
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseResponseJSON(String json) {
		
		// Keys of the error object and of the data object, the latter only when it is a JSON
		// object, are merged into one map; a key present in both keeps the value from whichever
		// object the iterator reaches later. The list holds that one map, possibly empty, unless
		// parsing fails and null is returned.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> output = new CopyOnWriteArrayList<>();
		
		try {
			JSONObject jb = new JSONObject(json);
			Iterator itr = jb.keys();
			ConcurrentHashMap<String, String> dataCHM = new ConcurrentHashMap<>();
			
			while(itr.hasNext()){
				
				String current = (String)itr.next();
				
				if(current.equalsIgnoreCase("error")){					
					if(!jb.isNull(current)){
						JSONObject jb_internal = jb.getJSONObject(current);
						
						Iterator itr_internal = jb_internal.keys();
						while (itr_internal.hasNext()) {
							String key_internal = (String) itr_internal.next();
							dataCHM.put(key_internal,jb_internal.optString(key_internal));			
						}
					}
				}
				else if(current.equalsIgnoreCase("data")){
					if(!jb.isNull(current)&& (jb.get(current) instanceof JSONObject)){
						JSONObject jb_internal = jb.getJSONObject(current);
						
						Iterator itr_internal = jb_internal.keys();
						while (itr_internal.hasNext()) {
							String key_internal = (String) itr_internal.next();						
							dataCHM.put(key_internal,jb_internal.optString(key_internal));			
						}
					}
				}
			}
			
			output.add(dataCHM);
					
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
				
		return output;
		
	  }
	
	private String getIn4UToken(){
		// Token stored under auth_success by the session check.
		return mAppPreference.getString("auth_success");
	}

	/**
	 * Reloads the stored course detail after a booking action and rebuilds the layout.
	 */
	private void onRefreshContentView(String courseUniqueId) {
		// Rebuilds from the stored row right after a booking action, without a network call.
		showProgressDialog();
		mScrollView.setVisibility(View.GONE);
		// Trainers are cleared, so this rebuild shows no staff row until the next network load.
		mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		Cursor c = null;
		if (Utils.isNotEmpty(courseUniqueId)) {
			c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, courseUniqueId);
			c.moveToFirst();
			if (c.getCount() > 0) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailsResponse = converter(c);
				detailMap = new ConcurrentHashMap<String, String>();
				productMap = new ConcurrentHashMap<String, String>();
				if (detailsResponse != null && detailsResponse.size() > 0) {
					detailMap = detailsResponse.get(0);
					// keep the bookable flag returned by the booking action
					if (Utils.isNotEmpty(responseMap.get("is_bookable"))) {
						detailMap.put("is_bookable", responseMap.get("is_bookable"));
					} else {
						detailMap.put("is_bookable", "1");
					}
					onCreateContentView();
				}
			}
		}
		// The cursor is handed to Utils.manageCursor whether or not a row was found.
		Utils.manageCursor(c);
	}
	
	/**
	 * Loads the planner detail for one course and triggers a layout rebuild; it is started through
	 * run(setupRequest()).
	 */
	private class BookingDetailLoadTask extends AsyncTask{

		private String courseUniqueId = "";
		
		BookingDetailLoadTask(String courseUniqueId,boolean isNotListView) {
			super(getActivity() /* context */, false /* is not a list view */);
			this.courseUniqueId  = courseUniqueId;
		}

		/**
		 * initialization of the activity
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog hides the half-built screen until the rebuild or onPostExecute
			// hides it.
			showProgressDialog();
		}

		/**
		 * Loads the course detail from network, or from the local database when offline
		 */
		@Override
		protected Void doInBackground(String... urls){
						
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dbData0 = null;
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingData1 = null;
			
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> detailsResponse = null;
			
			try {
				// QUERY
					Logger.onChannel(Channel.DEBUG, "# DETAIL URL: "+String.valueOf(urls[0]).replaceAll("(pwd|token)=[^&]*", "$1=***"));
					
					if (haveNet) {
		
						HashMap<String, Object> outputHashMap = new HashMap<>();
						
						// Online: fetch and parse, then merge so that booking fields override
						// plain course fields.
						outputHashMap = parseBookingDetailJSON(queryRESTurl(
								getActivity(), urls[0], offlineBody, loadingDialog));
						
						dbData0 = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>)outputHashMap.get("DBDATA");
						bookingData1 = (CopyOnWriteArrayList<ConcurrentHashMap<String, String>>)outputHashMap.get("BOOKINGDATA");
						
						detailsResponse = mergeData(bookingData1, dbData0);
						
						// empty the product Map dataset
						productMap = new ConcurrentHashMap<String, String>();
						
						// update the UI layout
						if (detailsResponse!=null && detailsResponse.size() > 0) {
							final ConcurrentHashMap<String, String> loadedDetailMap = detailsResponse.get(0);
							// detailMap is set and the layout rebuilt on the UI thread; the course
							// row with its gallery and the trainer rows, merged by staffid, are
							// then written to the local database.
							runOnUiThread(new Runnable() {
					
								@Override
								public void run() {
									detailMap = loadedDetailMap;
									onCreateContentView();
								}
		
							});
		
							mDatabaseHelper.createOrUpdate(dbData0, mGalleryImages, "app_planner", "yes");
							
							mDatabaseHelper.createOrUpdate(ManipulateDataSets.eliminateDuplicates(mTrainers, "staffid"), null, "app_relatedstaffs", "");
															
						}	
					}else{
						
						// Offline: the row is read from the local planner table and trainers are
						// emptied, so the staff row is hidden.
						mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
						
						Cursor c = null;

						if (courseUniqueId != null && courseUniqueId.trim().length() != 0) {
							c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, courseUniqueId);
							
							if (c.getCount() > 0) {
								c.moveToFirst();
								// convert cursor to data structure
								detailsResponse = converter(c);
								
								detailMap = new ConcurrentHashMap<String, String>();
								// empty the product Map dataset
								productMap = new ConcurrentHashMap<String, String>();
								// update the UI layout
								if (detailsResponse!=null && detailsResponse.size() > 0) {
									detailMap = detailsResponse.get(0);
									runOnUiThread(new Runnable() {
							
										@Override
										public void run() {
											onCreateContentView();
										}
			
									});
							
								}
							}
						}

						Utils.manageCursor(c);
						
					}

			}catch(Exception e){
				e.printStackTrace();
				// Any failure in this block, including a parse that returns null, ends in
				// handleExceptions with the nodata state.
				handleExceptions(offlineBody, loadingDialog, "nodata");
			}
			
			return null;
		}

		/**
		 * complete user interface operations This method can access UI thread
		 */
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// Hides the dialog once the background work ends; onCreateContentView, posted to the
			// UI thread, hides it as well.
			hideProgressDialog();
		}

		/**
		 * Builds the planner detail URL for the current course
		 * 
		 * @return URL for the request, with InForYou credentials or the session token
		 */
		@Override
		public String setupRequest() {
			// All three URL shapes share location_id, an optional week_day (only when selectedDay
			// is non-empty) and uniqid. When hasInForYouLogin() is true and credentials are
			// complete, the URL adds in4u_token and URL-encoded usr and pwd. When they are
			// incomplete, it asks anonymously with anonymous=1. When hasInForYouLogin() is false,
			// it sends the session token. Every shape adds app_version=2.
			String url = "";
			
			boolean isInForYouLogin = hasInForYouLogin();
			
			if(isInForYouLogin){
				
				String inforu_token_customerid  = mAppPreference.getString("customerid");
				
	            if(Utils.isNotEmpty(username) && Utils.isNotEmpty(password) && Utils.isNotEmpty(inforYouToken)){
	            	url = getBaseUrl("getplanner")+
		            		"&location_id="+default_location+
		            		(selectedDay!=null&&selectedDay.length()>0 ?
		            				"&week_day="+selectedDay:"")+	         		
		            		"&uniqid="+
		            		course_uniqueId+
			                "&in4u_token="+inforYouToken+
			                "&usr="+Uri.encode(username)+
			                "&pwd="+Uri.encode(password)+"&app_version=2";	
	            	Logger.onChannel(Channel.DEBUG, "# GET URL CASE 1 : HAVE INFORYOU LOGIN AND SESSION : "+url.replaceAll("(pwd|token)=[^&]*", "$1=***"));
	            }else{
	            	url = getBaseUrl("getplanner")+
		            		"&location_id="+default_location+         					
		            		(selectedDay!=null&&selectedDay.length()>0 ?
		            				"&week_day="+selectedDay:"")+	         		
		            		"&uniqid="+
		            		course_uniqueId+"&app_version=2&anonymous=1";	 
	            	// This case carries neither token nor password, so it is logged without
	            	// masking.
	            	Logger.onChannel(Channel.DEBUG, "# GET URL CASE 2 : HAVE INFORYOU LOGIN BUT NOT SESSION : "+url);
	            }
	            // In the hasInForYouLogin() cases the stored customerid is appended, with an &
	            // separator unless the URL already ends with ?.
	            if(inforu_token_customerid!=null){
	            	if(!url.endsWith("?")){
	            		url+="&";
	            	}
            		url += "customerid="+inforu_token_customerid;
            	}	            
			}else{
				
				url = getBaseUrl("getplanner")+
	            		"&location_id="+default_location+         					
	            		(selectedDay!=null&&selectedDay.length()>0 ?
	            				"&week_day="+selectedDay:"")+	         		
	            		"&uniqid="+
	            		course_uniqueId+
	            		"&token="+tokenId+
	            		"&app_version=2";	
				Logger.onChannel(Channel.DEBUG, "# GET URL CASE 3 : HAVE NOT INFORYOU LOGIN : "+url.replaceAll("(pwd|token)=[^&]*", "$1=***"));
			
			}
			
			return url;
		}
		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productList) {
			
		}		
	}
	
	/**
	 * Gather current user in forYou session, if exists.
	 */
	private void executeSessionChecking() {
		// Runs only with a connection; a previous auth task is cancelled so that a single reply
		// drives the follow-up detail load.
		if (haveNetConnection()) {
			if (taskAuthInforYou != null)
				taskAuthInforYou.cancel(true);
			taskAuthInforYou = new AuthInForYouTask(mContext, false);
			taskAuthInforYou.run(taskAuthInforYou.setupRequest());
		}
	}
	
	/**
	 * Posts one booking action for the current course, with a task name such as checkin,
	 * canceluserfromqueue or canceluserreservation, and refreshes the screen from the reply.
	 */
	private class BookingRelatedTask extends AsyncTask{
		
		private String courseUniqueId = "";
		private String mTaskName;


	    BookingRelatedTask(String UserId, String courseUniqueId, String taskname,boolean isNotListView) {
			super(getActivity() /* context */, isNotListView, R.string.data_sending_text );
			this.courseUniqueId  = courseUniqueId;
			mTaskName = taskname ;
		}


		/**
		 * initialization of the activity
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		/**
		 * Posts the booking action and refreshes the detail with the response
		 */
		@Override
		protected Void doInBackground(String... urls){
						
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> bookingRelatedResponse = null;
			
			// POST fields: the app's user_id resource, the task name, and the course id sent as
			// booking_id.
			HashMap<String, String> rt = new HashMap<>(4);
			rt.put("userid", BookingDetailActivity.this.getResources()
					.getString(R.string.user_id));
			rt.put("task", mTaskName);

			rt.put("booking_id", course_uniqueId);
			
			// A check-in also sends the device position from the GPS tracker.
			if(mTaskName.equalsIgnoreCase("checkin")){	
				rt.put("lat", ""+gps.getLatitude());
				rt.put("lng", ""+gps.getLongitude());
			}
			// When hasInForYouLogin() is true the request authenticates with the stored in4u
			// token; otherwise it uses the session token.
			if (hasInForYouLogin()) {
				rt.put("in4u_token", getIn4UToken());
			} else {
				rt.put("token", tokenId);
			}
			String inforu_token_customerid = null;
			try{
				inforu_token_customerid  = mAppPreference.getString("customerid");
        	}catch(Exception e){
        		e.printStackTrace();
        	}
			
			if(inforu_token_customerid!=null){
				rt.put("customerid",inforu_token_customerid );
			}
			
			// Logs each parameter, masking any key that contains token.
			for (Map.Entry<String, String> test_map_param : rt.entrySet()) {
				Logger.onChannel(Channel.DEBUG, "# BOOK NOW ACTIVITY CONFIRM CALL PARAM {" + test_map_param.getKey() + ", "
					+ (test_map_param.getKey().contains("token") ? "***" : test_map_param.getValue()) + "}");
			}
			
			if (haveNetConnection()) {
				
				// responseMap is replaced even when the reply cannot be parsed; it then stays
				// empty and no refresh is posted.
				bookingRelatedResponse = parseResponseJSON(queryRESTurlPost(
						getActivity(), urls[0], rt, offlineBody, loadingDialog));
				responseMap =new ConcurrentHashMap<String, String>();
				if (bookingRelatedResponse!=null && bookingRelatedResponse.size() > 0) {
					responseMap = bookingRelatedResponse.get(0);
					// The refresh from the local table is posted to the UI thread, and
					// onPostExecute then starts a network reload as well.
					runOnUiThread(new Runnable() {
			
						@Override
						public void run() {
							onRefreshContentView(courseUniqueId);
						}

					});
				}	
			}
			onPrePostExecute(null);
			return null;
		}

		/**
		 * complete user interface operations This method can access UI thread
		 */
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			executeBookingDetailLoadTask();
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> list){
			// Re-enables the cancel and check-in buttons once the request is done.
			isButtonClicked = false;
		}
		/**
		 * Builds the booking provider URL
		 * 
		 * @return URL for the request, with the customer id when available
		 */
		@Override
		public String setupRequest() {
			// Base URL of the booking provider, with the stored customerid appended when there is
			// one.
			String url = getBaseUrl("bookingprovider.php?"); 
			String inforu_token_customerid = mAppPreference.getString("customerid");
			if(inforu_token_customerid!=null){
				if(!url.endsWith("?")){
					url+="&";
				}
				url += "customerid="+inforu_token_customerid;
			}
			
			return url;
		}
		
		
	}
	
	public BookingDetailActivity getDetailsActivity(){
		return this;
		
	}
	private void startInforYouLoginViewActivity(){
		// Opens the login screen chosen by LoginRouter in token-only mode, passing the course
		// context so that the login flow can return to this course.
		final LoginRouter router = new LoginRouter();
		Intent mIntent5 = new Intent(mContext, router.getLoginClass());
		mIntent5.putExtra("fromBookingDetail", true); 
		mIntent5.putExtra("needOnlyToken", true);
		mIntent5.putExtra("uniqueid", course_uniqueId);
		mIntent5.putExtra("defaultLocation", default_location);
		mIntent5.putExtra("selectedDay", selectedDay);
		mIntent5.putExtra("dayOfWeek", dayOfWeek);
		mIntent5.putExtra("dayPosition", dayPosition);
		mIntent5.putExtra("image", detailMap.get("image"));
		mIntent5.putExtra(UserData.KEY_TOKEN, tokenId);
		Utils.copyBundleValue("isChild", true, mIntent5);
		NavigationFactory.getInstance().startActivityAfterPermissionRequests(this,mIntent5);
		
	}
	private void startLoginViewActivity(){
		// Opens the app login controller with this course's context and a root_activity marker
		// naming this screen.
		Intent mIntent5 = new Intent(BookingDetailActivity.this, Factory.of(Controller.class).getControllerClass("LoginViewController"));
				
				// Internal-link extras are forwarded only when both Id and isInternalLink are
				// present.
				if(getIntent().hasExtra("Id") && getIntent().hasExtra("isInternalLink")){
					String Id_tmp = getIntent().getStringExtra("Id");
					boolean isInternalLink = getIntent().getBooleanExtra("isInternalLink", false);
					mIntent5.putExtra("Id",Id_tmp);
					mIntent5.putExtra("isInternalLink",isInternalLink);
				}
				
				mIntent5.putExtra("root_activity", "BookingDetailActivity");							 
				mIntent5.putExtra("fromParent", "NO");
				mIntent5.putExtra("uniqueid", course_uniqueId);
				mIntent5.putExtra("defaultLocation", default_location);
				mIntent5.putExtra("selectedDay", selectedDay);
				mIntent5.putExtra("dayOfWeek", dayOfWeek);
				mIntent5.putExtra("dayPosition", dayPosition);
				mIntent5.putExtra("image", detailMap.get("image"));
				mIntent5.putExtra(UserData.KEY_TOKEN, tokenId);
				isButtonClicked = false;
				Utils.copyBundleValue("isChild", true, mIntent5);
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,mIntent5);
	}
	private void startBookNowViewActivity(){
		try{
			// Opens the booking screen for this course; the tap guard is cleared both on success
			// and when starting fails.
			Intent mIntent5 = new Intent(BookingDetailActivity.this, BookNowActivityNew.class);
			mIntent5.putExtra("uniqueid", course_uniqueId);
			mIntent5.putExtra("defaultLocation", default_location);
			mIntent5.putExtra("selectedDay", selectedDay);
			mIntent5.putExtra("dayOfWeek", dayOfWeek);
			mIntent5.putExtra("dayPosition", dayPosition);
			mIntent5.putExtra("image", detailMap.get("image"));
			mIntent5.putExtra(UserData.KEY_TOKEN, tokenId);
			isButtonClicked = false;
			Utils.copyBundleValue("isChild", true, mIntent5);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,mIntent5);
		}catch(Exception e){
			isButtonClicked = false;
			e.printStackTrace();
		}
	}
	/**
	 * Checks the session on the server; its reply can store a fresh token and start the detail
	 * load.
	 */
	private class AuthInForYouTask extends AsyncTask{
		
		public AuthInForYouTask(Context context, boolean isNotList) {
			super(context, isNotList);
		}

		@Override
		protected Void doInBackground(String... params) {
			String json = queryRESTurl(BaseAppActivity.activity, params[0],
					BookingDetailActivity.this.offlineBody, BookingDetailActivity.this.loadingDialog);
			parseJson(json);
			return null;
		}

		@Override
		public String setupRequest() {
			String token = SessionProvider.getSessionToken(BookingDetailActivity.this.mContext);
			// The session token is appended only when one is stored.
			return getBaseUrl("authin4u")+((token!=null && token.length()>0)?"&token="+ token : "");
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productList) {
			
		}

		private void parseJson(String json){
			try {
				JSONObject jb = new JSONObject(json);
				Iterator itr = jb.keys();
				while(itr.hasNext()){
					String key = (String)itr.next();
					// A code key schedules the detail load on the UI thread. For code 404 with no
					// stored username or password, resetSession first clears all stored login
					// data.
					if(key.equalsIgnoreCase("code")){
						int code = jb.optInt(key);						
						if(code == 404){
							String username = mAppPreference.getString("inforu_username");
							String password = mAppPreference.getString("inforu_passwrod");
							Log("USERNAME: "+username+" . PASSWORD: "+(TextUtils.isEmpty(password)?"":"***"));
							//If login table is set to null or hasn't session, you need to remove 
							//inforu data and repeate the detail request execution...
							if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
								resetSession();
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								executeBookingDetailLoadTask();
							}
						});
					}else if(key.equalsIgnoreCase("message")){
						
					}else if(key.equalsIgnoreCase("token")){	
						String in4uToken = jb.optString(key);
						if(Utils.isNotEmpty(in4uToken)){
							mAppPreference.putString("auth_success", in4uToken);
						}
					}else{
										
					}//end inner if
					
				}//end while wrap				
			}catch(JSONException e ){
				// A JSONException is only logged, and no detail load is started then.
				e.printStackTrace();
			}
		}
	}
	/**
	 * Confirmation dialog for cancel actions. Yes cancels any running detail load and posts
	 * taskname through BookingRelatedTask; cancel re-enables the button.
	 */
	private void onCancelAlert(String alertType, int title, int message, final String taskname){
		if(mContext!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(title);
			builder.setMessage(message);	
			builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
				if (mBookDetailTask!=null) {
					mBookDetailTask.cancel(true);
				}	
				mBookingRelatedTask = new BookingRelatedTask(getResources()
							.getString(R.string.user_id), course_uniqueId,taskname,true);
				mBookingRelatedTask.run(mBookingRelatedTask.setupRequest());					
				}	
			});	
			builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					isButtonClicked = false;
					arg0.cancel();
				}	
			});	
			builder.show();
		}
	}
	/**
	 * Book, queue or login button. When hasInForYouLogin() is true, it goes to booking if a token
	 * is stored and to that login otherwise. Otherwise it goes to booking when the session map has
	 * more than one entry and a login token exists, else to the app login. Offline it only shows a
	 * toast.
	 */
	private View.OnClickListener positiveListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            HashMap<String, Object> mBundle = Utils.getBundleValues(BookingDetailActivity.this);
            if(v==null)
            	return;
			if (haveNetConnection()) {
				haveNet = true;
				HashMap<String, String> map = new HashMap<String, String>(5);

				try {
					Map<String, String> sessionMap = SessionProvider.sessionManager(getActivity());
					
					boolean isInForYouLogin = hasInForYouLogin();
					
					if(isInForYouLogin){
						if(!TextUtils.isEmpty(mAppPreference.getString("auth_success"))){
							startBookNowViewActivity();
						}else{
							startInforYouLoginViewActivity();
						}
					}else{
						if(sessionMap!=null && sessionMap.size()>1 && SessionProvider.haveLoginToken(BookingDetailActivity.this)){
							startBookNowViewActivity();
						}
						else{
							startLoginViewActivity();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				haveNet = false;
				showOfflineToast3();
			}
		}
	};
	/**
	 * Cancel-booking or leave-queue button: the task name comes from the button tag set in
	 * onCreateContentView, and the action runs only after the confirmation dialog.
	 */
	private View.OnClickListener negativeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			if(v==null || isButtonClicked)
				return;
			isButtonClicked = true;
			
			if (haveNetConnection()) {						
				haveNet = true;
				String taskname = (String) v.getTag(R.id.task_name);	        	        		
				if(!TextUtils.isEmpty(taskname)){
					onCancelAlert("custom",R.string.text_cancel_alert_title1,R.string.text_cancel_alert_message1,taskname);
				}
			} else {
				haveNet = false;
				isButtonClicked = false;
				showOfflineToast3();
			}
		}		
	};
	
	/**
	 * Check-in runs without confirmation: the detail load is cancelled and a checkin action
	 * posted; the guard is cleared in onPrePostExecute.
	 */
	private View.OnClickListener checkInListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(isButtonClicked)
				return;
			isButtonClicked = true;
			
			if (haveNetConnection()) {
				haveNet = true;
	            try{		            	
					if (mBookDetailTask!=null) {
						mBookDetailTask.cancel(true);
					}	
					mBookingRelatedTask = new BookingRelatedTask(getResources()
							.getString(R.string.user_id), course_uniqueId,"checkin",true);
					mBookingRelatedTask.run(mBookingRelatedTask.setupRequest());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				haveNet = false;				
				isButtonClicked = false;
				showOfflineToast3();
			}
		}     	        	
	};
	/**
	 * Opens the list of booked users for this course; offline it only shows a toast.
	 */
	private View.OnClickListener showOthesListenter = new View.OnClickListener(){
		@Override
		public void onClick(View v) {			
			if(v!=null){
				if (haveNetConnection()) {
					haveNet = true;
					Intent mIntentSd = new Intent(BookingDetailActivity.this, BookedUsersListActivity.class);
					
					mIntentSd.putExtra("instance_id",course_uniqueId);	
					Utils.copyBundleValue("isChild", true, mIntentSd);
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,mIntentSd);
				} else {
					haveNet = false;
					showOfflineToast3();		
				}
			}        	        	
		}		
	};
	
	/**
	 * After a booking action, or when the screen was opened with actionDone yes, the existing day
	 * pager is finished and a fresh one started with the same location, day position and token, so
	 * its lists show the new state.
	 */
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		if(actionDone.equalsIgnoreCase("yes")){
			// bring last activity to front when we make a new intent
			if (BookingViewPagerActivity.getPagerActivity() != null) {
				BookingViewPagerActivity.getPagerActivity().finish();
				}
			try{	
				Intent myIntent = new Intent (this, BookingViewPagerActivity.class);
				myIntent.putExtra("default_location",default_location); 
				myIntent.putStringArrayListExtra("days", DateUtil.getDayList(mContext));
				myIntent.putExtra("selectedDay", dayPosition);
				myIntent.putExtra(UserData.KEY_TOKEN, tokenId);
				myIntent.putExtra("back", "back");
				Utils.copyBundleValue("isChild", true, myIntent);
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(this,myIntent);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
    }
	/**
	 * +ve uses the success icon, with a default confirmation text when the message is empty; -ve
	 * uses the alert icon. The dialog has only an OK button.
	 */
	private void onBookingAlert(int title, String message, String alertCenterTitle){
		AlertDialog.Builder builder = new AlertDialog.Builder(BookingDetailActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
		
			if(alertCenterTitle.equalsIgnoreCase("+ve") ){
				builder.setIcon(R.drawable.icon_success);	
				if(Utils.isEmpty(message)){
					builder.setMessage(R.string.text_message_of_confirmation4);
				}
			}else if(alertCenterTitle.equalsIgnoreCase("-ve") ){
				builder.setIcon(R.drawable.icon_alert);
			}		
			
			builder.setNegativeButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
			}	
			});	
			builder.show();
	}

	
	/**
	 * Clean tasks when the user leaves the page or there is an error.
	 */
	@Override
	protected void onDestroy() {
		// All four tasks are cancelled so that none of them calls back into a destroyed screen.
		if (mBookDetailTask!=null) {
			mBookDetailTask.cancel(true);
		}	
		if (mBookingRelatedTask!=null) {
			mBookingRelatedTask.cancel(true);
		}	
		if (taskAuthInforYou != null) {
			taskAuthInforYou.cancel(true);
		}
		if (downloadImageTask != null) {
			downloadImageTask.cancel(true);
		}		
		// The static reference is cleared only if it still points here, so a newer detail screen,
		// such as one opened from the schedule list that finished this one, keeps its own
		// reference.
		if (detailActivity == this) {
			detailActivity = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Shows the first string in the main status line and the second in the sub line; an empty
	 * string hides its line.
	 */
	private void setStatusTexts(String texts[]){
		String upper = texts[0];
 		String low = texts[1];
 		if(Utils.isNotEmpty(upper)){
 			tv_user_status.setText(upper);
 			tv_user_status.setVisibility(View.VISIBLE);
 		}else{
 			tv_user_status.setVisibility(View.GONE);
 		}
 		if(Utils.isNotEmpty(low)){
 			subtv_user_status.setText(low);
 			subtv_user_status.setVisibility(View.VISIBLE);
 		}else{
 			subtv_user_status.setVisibility(View.GONE);
 		}
	}
	
	/**
	 * Returns the held gender, or "m" when none is held.
	 */
	private String getGender(){		
		String lastGender = this.gender;
		if(Utils.isNotEmpty(lastGender)){
			return lastGender;
		}else{
			return "m";
		}
	}
	/**
	 * Maps user and system status to a button policy, and the order of checks matters. A booked
	 * user in a closed session gets BOOKED_EXPIRED before the generic EXPIRED, and the
	 * system-specific checks come before the user-only ones. A null user status or an unmatched
	 * pair gives UNDEFINED. Example: available with queued_system gives QABLE.
	 */
	private UserStatusPolicy getStatus(String user_status,String system_status){
		if(user_status!=null){
		 try{
					if(system_status!=null && system_status.equalsIgnoreCase("closed_system") && user_status.equalsIgnoreCase("booked")){
						return UserStatusPolicy.BOOKED_EXPIRED;
					}else if(system_status!=null && system_status.equalsIgnoreCase("closed_system")){
						return UserStatusPolicy.EXPIRED;
					}else if(system_status!=null && system_status.equalsIgnoreCase("available_system") && user_status.equalsIgnoreCase("available")){
						return UserStatusPolicy.BOOKABLE;
					}else if(system_status!=null && system_status.equalsIgnoreCase("queued_system") && user_status.equalsIgnoreCase("available")){
						return UserStatusPolicy.QABLE;
					}else if(user_status.equalsIgnoreCase("booked")){
						return UserStatusPolicy.BOOKED;
					}else if(user_status.equalsIgnoreCase("checkable_user")){
						return UserStatusPolicy.CHECKABLE;
					}else if(user_status.equalsIgnoreCase("checked_user")){
						return UserStatusPolicy.CHECKEDIN;
					}else if(user_status.equalsIgnoreCase("enqueued")){
						return UserStatusPolicy.ENQUEUED;
					}else{
						
					}
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		}
		 return UserStatusPolicy.UNDEFINED;
	}
	/**
	 * Builds the two status lines. A queued item for a user who has not booked counts as a queue
	 * entry, and anything else as a booking. For a queue entry, the count of other bookings drops
	 * by one and the position rises by one before the texts are chosen.
	 */
	private String[] getStringForStatusView(int booked,int queued,int pos){
		
		String status_free = this.getString(R.string.text_message_of_booking_status1);
		String bookingStatus = "";
		   if(queued>0 && !user_status.equalsIgnoreCase("booked")){
				if(queued>0){
					bookingStatus = "enqueueitem";
				}
		   }else{
				bookingStatus = "bookitem";
		   }
		   
		   gender = getGender();
		  
		   
		   if(!bookingStatus.equalsIgnoreCase("bookitem")){
			   	booked-=1;
			   	pos+=1;
		   }
		   // With gender f the female texts are used. For bookings, 0 or fewer gives the
		   // first-user text, 1 the single-user text and more the text formatted with the count.
		   // For the queue, the shifted position 1 gives the singular text, above 1 the formatted
		   // text with pos, and anything else the first-position text.
		   if(gender.equalsIgnoreCase("f")){
			   String status = "";
			   if(bookingStatus.equalsIgnoreCase("bookitem")){
				   status = this.getString(R.string.booked_item_title_female);
				   String subStatus = "";
					if(booked<=0){
						subStatus = this.getString(R.string.booked_item_subtitle_first_user_female);
					}else if(booked==1){
						subStatus = this.getString(R.string.booked_item_subtitle_single_user_female);
					}else if(booked>1){
						subStatus = mContext.getString(R.string.booked_item_subtitle_multiple_users_female,booked);		
					}else{
						
					}
					String[] response = {status, subStatus};
					return response;
					
			   }else if(bookingStatus.equalsIgnoreCase("enqueueitem")){
				   status = this.getString(R.string.enqueued_item_title_female);
				   String subStatus = "";
					if(pos==1){
						subStatus = this.getString(R.string.enqueued_item_subtitle_position_female_singular);
					}else if(pos>1){
						subStatus = mContext.getString(R.string.enqueued_item_subtitle_position_female, pos);
					}else{
						subStatus = this.getString(R.string.enqueued_item_subtitle_first_position_female);
					}
					String[] response = {status, subStatus};
					return response;
			   }else{
				   
			   }
		   }else{
			   String status = "";
			   // Otherwise the session gender picks male or female texts, defaulting to M when the
			   // session has none.
			   String sessionGender=SessionProvider.sessionManager(this).get("gender");
				if(sessionGender == null){
					sessionGender = "M";
				}
			   if(bookingStatus.equalsIgnoreCase("bookitem")){
				   status = sessionGender.equalsIgnoreCase("M")?
							this.getString(R.string.booked_item_title_male):
								this.getString(R.string.booked_item_title_female);
				   String subStatus = "";
					if(booked<=0){
						subStatus = sessionGender.equalsIgnoreCase("M")?
								this.getString(R.string.booked_item_subtitle_first_user_male):
									this.getString(R.string.booked_item_subtitle_first_user_female);
						
					}else if(booked==1){
						subStatus = sessionGender.equalsIgnoreCase("M")?
								this.getString(R.string.booked_item_subtitle_single_user_male):
									this.getString(R.string.booked_item_subtitle_single_user_female);
					}else if(booked>1){
						subStatus = sessionGender.equalsIgnoreCase("M")?mContext.getString(R.string.booked_item_subtitle_multiple_users_male,booked):
										mContext.getString(R.string.booked_item_subtitle_multiple_users_female,booked);
					}else{
						
					}
					String[] response = {status, subStatus};
					return response;
					
			   }else if(bookingStatus.equalsIgnoreCase("enqueueitem")){
				   status = sessionGender.equalsIgnoreCase("M")?
							this.getString(R.string.enqueued_item_title_male):
								this.getString(R.string.enqueued_item_title_female);
				   
				   String subStatus = "";
					// Positions here are the shifted values: 1 gives the first-position text, 2
					// the singular-position text, and larger values the formatted text with pos-1.
					// Example: queue_position 3 becomes 4 and shows position 3; a missing
					// queue_position (-1) becomes 0 and leaves the sub line empty.
					if(pos==1){
						subStatus = sessionGender.equalsIgnoreCase("M")?
							this.getString(R.string.enqueued_item_subtitle_first_position_male):
							this.getString(R.string.enqueued_item_subtitle_first_position_female);
					}else if(pos==2){
						subStatus = sessionGender.equalsIgnoreCase("M")?
								this.getString(R.string.enqueued_item_subtitle_position_male_singular):
								this.getString(R.string.enqueued_item_subtitle_position_female_singular);
					}else if(pos>2){
						subStatus = sessionGender.equalsIgnoreCase("M")?
								mContext.getString(R.string.enqueued_item_subtitle_position_male, pos-1):
								mContext.getString(R.string.enqueued_item_subtitle_position_female, pos-1);
					}else{
						subStatus="";
					}
					String[] response = {status, subStatus};
					return response;
			   }else{
				   
			   }
			   
		   }
		  String[] response = {status_free, "TEST DEFAULT"};
		  return response;
	}
	/**
	 * Only yes or 1 counts as bookable; anything else gives free_system. For a bookable item,
	 * closed 1 wins; then zero available with a queue count of zero or more gives queued_system, a
	 * positive availability gives available_system, and anything else, such as a negative count,
	 * gives other_system.
	 */
	private String getSystemStatus(String is_bookAble,String is_closed,int available,int queued){
		if(Utils.isNotEmpty(is_bookAble)&&(is_bookAble.equalsIgnoreCase("yes")||is_bookAble.equals("1"))){
			is_closed = TextUtils.isEmpty(is_closed)?"0":is_closed;
			if(is_closed.equals("1")){
				return "closed_system";
			}else if(available==0&&queued>=0){
				return "queued_system";
			}else if(available>0){
				return "available_system";
			}else{
				return "other_system";
			}
		}else{
			return "free_system";	
		}	
	}
	/**
	 * Binds the availability box views to fields, hides the status lines and shows the numbers
	 * layout; a null view is returned unchanged.
	 */
	private View resolveLayoutElements(View rv){
			try{
				if(rv!=null){					
					bookingLayout  = (LinearLayout)rv.findViewById(R.id.layout_book_now); 
					actionBtn = (CustomButton)rv.findViewById(R.id.booking_action_btn);
					tv_booked_number= (TextView)rv.findViewById(R.id.booked_number);
					tv_booked_status= (TextView)rv.findViewById(R.id.booked_status);
					
					tv_queue_number= (TextView)rv.findViewById(R.id.queue_number);
					tv_queue_status= (TextView)rv.findViewById(R.id.queue_status);
					
					tv_available_number= (TextView)rv.findViewById(R.id.available_number);
					tv_available_status= (TextView)rv.findViewById(R.id.available_status);
					//Stringa utente già inserito
					tv_other_user= (TextView)rv.findViewById(R.id.other_users_text);									 
					//UserStatus and layer to hide to Course Full status
					statusLayout = (LinearLayout)rv.findViewById(R.id.status_numbers_layout);
					tv_courses_status= (TextView)rv.findViewById(R.id.status_courses_text);
					tv_user_status= (TextView)rv.findViewById(R.id.tv_booking_status);
					subtv_user_status= (TextView)rv.findViewById(R.id.tv_booking_substatus);
					bar0=rv.findViewById(R.id.bar0);
					bar6=rv.findViewById(R.id.bar6);
					bar7=rv.findViewById(R.id.bar7);
					bar100=rv.findViewById(R.id.bar100);
					
					tv_courses_status.setVisibility(View.GONE);
					tv_user_status.setVisibility(View.GONE);
					subtv_user_status.setVisibility(View.GONE);
			       statusLayout.setVisibility(View.VISIBLE);								 
				}else{
					return rv;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		return rv;
	}
	/**
	 * Adapter for the schedule list: groups are day names, and each group's child entry is a list
	 * of session maps built in onCreateContentView in the same order.
	 */
	private class BookingExpandableListAdapter extends BaseExpandableListAdapter {

		private ArrayList<String> groupItem;
		private ArrayList<Object> childItem = new ArrayList<Object>();
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, String>> tempChild;

		BookingExpandableListAdapter(ArrayList<String> grList,
				ArrayList<Object> childItem) {
			groupItem = grList;
			this.childItem = childItem;
		}

		public void setInflater(LayoutInflater mInflater) {
			this.mInflater = mInflater;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View v,
				ViewGroup parent) {
			// The child list is fetched on every call and captured in a final for the click
			// handler, so a tap opens the session shown in this row even when the view is
			// recycled.
			tempChild = (ArrayList<HashMap<String, String>>) childItem
					.get(groupPosition);
			final ArrayList<HashMap<String, String>> currentChildren = tempChild;
			if (v == null) {
				// A recycled view is reused; title, icons, subtitle, arrow and divider are all set
				// again below, so values from another row do not remain.
				v = mInflater.inflate(R.layout.childrow, null);
			}
			TextView childTextView = (TextView) v.findViewById(R.id.titleCell);
			
			childTextView.setText(tempChild.get(childPosition)
					.get("title"));
			
			ImageView childImageView = (ImageView) v.findViewById(R.id.title_icon);
			AwesomeTextView childTextViewIco = (AwesomeTextView) v.findViewById(R.id.title_tvicon);
			if(hasBookingLabelImage){
				childImageView.setVisibility(View.VISIBLE);
				childTextViewIco.setVisibility(View.GONE);
				childImageView.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_hour_ico"),
						getActivity()));
			}
			else{
				childImageView.setVisibility(View.GONE);
				childTextViewIco.setVisibility(View.VISIBLE);
				childTextViewIco.setIconByKey("icon_timetable");
				childTextViewIco.setIconColorByKey("app_booking_label_color");
				childTextViewIco.setIconSize(16);
			}
			
			// subtitle (location)
			TextView subTextView = (TextView) v.findViewById(R.id.subtitleCell);
			String subTxt = tempChild.get(childPosition).get("subtitle");
			ImageView subImageView = (ImageView) v.findViewById(R.id.subtitle_icon);
			AwesomeTextView subTextViewIco = (AwesomeTextView) v.findViewById(R.id.subtitle_tvicon);
			if (Utils.isEmpty(subTxt)) {
				subImageView.setVisibility(View.GONE);
				subTextView.setVisibility(View.GONE);
				subTextViewIco.setVisibility(View.GONE);
			} else {
				if(hasBookingLabelImage){
					subImageView.setVisibility(View.VISIBLE);
					subTextViewIco.setVisibility(View.GONE);
					subImageView.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_std_booking_internal_sala_ico"),
							getActivity()));
				}
				else{
					subImageView.setVisibility(View.GONE);
					subTextViewIco.setVisibility(View.VISIBLE);
					subTextViewIco.setIconByKey("icon_home");
					subTextViewIco.setIconColorByKey("app_booking_label_color");
					subTextViewIco.setIconSize(16);
				}
				subTextView.setVisibility(View.VISIBLE);
				subTextView.setText(Utils.capitalizeFirstLetters(subTxt));
			}
			
			ImageView dis_icon = (ImageView) v.findViewById(R.id.disclosure_icon);
			dis_icon.setVisibility(View.VISIBLE);
			dis_icon.setImageDrawable(BitmapLoader.getImage(IPConstants.getKeySafely("app_arrow_svc_ico"),
					getActivity()));
			
			// The divider is transparent under the last session of a day.
			View divider = v.findViewById(R.id.dividerCell);
			if(isLastChild) {
				divider.setBackgroundColor(Color.TRANSPARENT);
			} else {
				divider.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_text_color")));
			}
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a session opens a new detail screen for it and finishes this one;
					// the weekday string becomes a day name through getWeekdays, so "4" gives
					// index 5, Thursday.
					selectedDay = "" + currentChildren.get(childPosition).get("weekday");
					DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
					String[] shortWeekdays = dfs.getWeekdays();
					String dayName = Utils.capitalizeFirstLetters(shortWeekdays[Integer.valueOf(selectedDay)+1]);
					Intent mIntentSd = new Intent(BookingDetailActivity.this,BookingDetailActivity.class);
					mIntentSd.putExtra("uniqueid", currentChildren.get(childPosition).get("uniqueid"));
					mIntentSd.putExtra("full_detail", true);
					mIntentSd.putExtra("dayOfWeek", dayName);
					mIntentSd.putExtra("selectedDay", selectedDay);
					mIntentSd.putExtra("defaultLocation", default_location);
					mIntentSd.putExtra("dayPosition", dayPosition);
					mIntentSd.putExtra(UserData.KEY_TOKEN, tokenId);
					Utils.copyBundleValue("isChild", true, mIntentSd);
					NavigationFactory.getInstance().startActivityAfterPermissionRequests(BookingDetailActivity.this,mIntentSd);
					finish();
				}
			});

			return v;
		}

		public int getChildrenCount(int groupPosition) {
			// Number of sessions listed for that day.
			return ((ArrayList<String>) childItem.get(groupPosition)).size();
		}

		public Object getGroup(int groupPosition) {
			return null;
		}

		public int getGroupCount() {
			return groupItem.size();
		}

		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		public long getGroupId(int groupPosition) {
			return 0;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			View gpr = convertView;
			if (gpr == null) {
				gpr = mInflater.inflate(R.layout.grouprow, null);
				// Colours are applied only when a row is inflated; recycled rows keep those from
				// their first inflation.
				gpr.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_day_internal_button_bg_color"))));
				((CheckedTextView) gpr).setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_text_color")));
			}
			// The day name is capitalised, and the checked state follows isExpanded so the row
			// reflects whether the day is open.
			String text = groupItem.get(groupPosition);
			if (Utils.isNotEmpty(text)) {
				((CheckedTextView) gpr).setText(Utils.capitalizeFirstLetter(text));
			}
			((CheckedTextView) gpr).setChecked(isExpanded);
			return gpr;
		}

		public boolean isChildSelectable(int arg0, int arg1) {
			return false;
		}

		public boolean hasStableIds() {
			return false;
		}

	}
	/**
	 * Consumes every child click.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		return true;
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * Clean username and password values, delete them if it is needed to reuse
	 * them
	 */
	private void resetSession() {
		// reset the token and remove it
		if (mAppPreference != null) {			
			// Removes the stored in4u token, username, password, login status and customer id, and
			// logs each result so that a failed removal shows in the debug log.
			boolean isTokenRemoved = mAppPreference.removeString("auth_success");
			boolean isUserNameRemoved = mAppPreference.removeString("inforu_username");
			boolean isPasswordRemoved = mAppPreference.removeString("inforu_passwrod");
			boolean isInForYouLoginStatus = mAppPreference.removeString("in4u_login_status");
			boolean isCustomerIDRemoved = mAppPreference.removeString("customerid");
			Logger.onChannel(Channel.DEBUG, "# tokenremoved = "+isTokenRemoved);
			Logger.onChannel(Channel.DEBUG, "# usernameremoved = "+isUserNameRemoved);
			Logger.onChannel(Channel.DEBUG, "# passwordremoved = "+isPasswordRemoved);
			Logger.onChannel(Channel.DEBUG, "# loginstatusremoved = "+isInForYouLoginStatus);
			Logger.onChannel(Channel.DEBUG, "# customeridremoved = "+isCustomerIDRemoved);
		}
	}
	
	/**
	 * Check persistence of user choice of not logging in to InForYou app.
	 * @return true if the user has pressed right button in the login view when
	 * accessing booking or section or map detail
	 */
	boolean isSkippedInForYouLogin(){
		// True when skipped_from_detail holds any non-empty value; onCreate clears it, so only a
		// later write turns skipping on.
		String skipped = mAppPreference.getString("skipped_from_detail");
		return Utils.isNotEmpty(skipped); 		
	}
	
	private boolean hasInforYouSession(){
		// A session counts as present only when the token, username and password loaded by
		// setParams are all non-empty.
		return Utils.isNotEmpty(inforYouToken) && Utils.isNotEmpty(username) && Utils.isNotEmpty(password);
	}
	private void setParams(){
		// Reloads the stored credentials and token into the fields used by setupRequest and
		// hasInforYouSession; it must run before either of them reads those fields.
		username = mAppPreference.getString("inforu_username");
		password = mAppPreference.getString("inforu_passwrod");
		inforYouToken = mAppPreference.getString("auth_success");	
	}
	private void updateTokenString(){
		// The intent's token is the default; a logged-in session token replaces it.
		tokenId= getIntent().getStringExtra(UserData.KEY_TOKEN);
		if(SessionProvider.haveLoginToken(this)){
			tokenId = SessionProvider.getSessionToken(this);
		}	

	}
	@Override
	protected void onResume() {
		// Every resume reloads the detail, so changes made on the login or booking screens show up
		// when the user comes back.
		super.onResume();
		updateTokenString();
		Logger.onChannel(Channel.DEBUG, "# ON RESUME BOOKING.");
		
		// Without skipping, the credentials are refreshed and the screen is hidden behind the
		// progress dialog. When hasInForYouLogin() is true the session check runs first and its
		// reply starts the detail load; otherwise the detail load starts directly.
		if(!isSkippedInForYouLogin()){
			Logger.onChannel(Channel.DEBUG, "# WE DONT SKIP INFORYOU LOGIN");
			setParams();
			showProgressDialog();
			mScrollView.setVisibility(View.GONE);
			
			if(hasInForYouLogin()){
				Logger.onChannel(Channel.DEBUG, "# WE HAVE INFORYOU LOGIN : EXECUTING SESSION CHECKING.");
				executeSessionChecking();	
			}else{	
				Logger.onChannel(Channel.DEBUG, "# WE DON'T HAVE INFORYOU LOGIN : EXECUTING BOOKING DETAIL LOAD TASK");
				executeBookingDetailLoadTask();
			}
		}else{	
			Logger.onChannel(Channel.DEBUG, "# WE SKIP INFORYOU LOGIN");
			// When the user skipped the login, the detail load runs with the credentials already
			// held in the fields.
			executeBookingDetailLoadTask();
		}
		
	}
}
