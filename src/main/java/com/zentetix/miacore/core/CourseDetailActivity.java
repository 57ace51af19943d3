/*
 * Shows the detail screen for one course and lets the user book it, add it to the device calendar
 * or save it as a favourite. onCreate reads the course id from the intent and starts
 * CourseDetailRestAsyncTask. Online, the task fetches the course JSON and parses it with
 * parseDetailJSON, which fills detailMap, mSchedules, mTrainers and mGalleryImages; offline, it
 * reads detailMap from the local database. In both cases it then posts onCreateContentView to the
 * UI thread, which builds every section from that shared state. The scroll view stays hidden from
 * the start of the request until onCreateContentView has finished.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state used here is inherited, including detailMap, haveNet, mGalleryImages, mDatabaseHelper
 * and the progress dialog helpers. This class adds the course-specific lists, the intent extras
 * and the two background tasks.
 */
public final class CourseDetailActivity extends ZenteTixActivity {
	/**
	 * Kept in a field so onDestroy can cancel a request that is still running.
	 */
	private CourseDetailRestAsyncTask mCourseDetailTask;
	/**
	 * Only one main-image download is kept: onCreateContentView cancels the previous task before
	 * it starts a new one, and onDestroy cancels whatever is left.
	 */
	private DownloadImagesTask downloadImageTask;
	/**
	 * One map per entry of the JSON "activities" array, with every value stored as a string. The
	 * availability section reads its "weekday", "hour", "hour_stop" and "area" keys. A null or
	 * empty list hides that section.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mSchedules;
	/**
	 * One map per entry of the JSON "trainers" array, read for "staffid" and "name". The offline
	 * path sets it to an empty list, so the staff row is hidden whenever no network is available.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTrainers;
	/**
	 * Key for every request. When it is blank, onCreate starts no task and the screen is never
	 * filled.
	 */
	private String course_uniqueId = "";
	/**
	 * Comes from the caller. It is shown as the date row and forwarded to the booking screen.
	 * Inside the availability loop, a local variable with the same name hides this field.
	 */
	private String dayOfWeek = "";
	/**
	 * Location id from the caller. It is only appended to the URL by setupRequest; a null value
	 * together with the fromGropView extra selects setupRequest2 instead.
	 */
	private String default_location = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The base class inflates the layout and returns it as detailView. onCreateContentView
		// looks up every widget through detailView.
		super.onCreate(savedInstanceState);
		// Layout xml principale
		detailView = setContentView(R.layout.course_detail_view_layout2,
				R.id.course_main_scroll_container);

		setScrollView();

		// Estraggo i dati passati dall'activity chiamante
		if (getIntent().hasExtra("uniqueid")) {
			// Read only when a "uniqueid" extra is present. The other two extras may be missing,
			// in which case getStringExtra gives null.
			this.course_uniqueId = getIntent().getStringExtra("uniqueid");
			this.default_location = getIntent().getStringExtra("defaultLocation");
			this.dayOfWeek = getIntent().getStringExtra("dayOfWeek");

			// 1°controllo se la property uniqueid - che rappresenta la key per
			// tutti request - è valorizzata
			if (course_uniqueId != null
					&& course_uniqueId.trim().length() != 0) {

				// 2°controllo se ci sono parametri per la location, poichè se si
				// chiama ad esempio il dettaglio di una notizia dalla home non
				// ci
				// potrebbero essere
				if (default_location == null
						&& getIntent().hasExtra("fromGropView")) {

					// Taken when no location arrived and the caller passed fromGropView. The
					// request then carries only the course id, with no location_id or app_version.
					showProgressDialog();
					mScrollView.setVisibility(View.GONE);
					mCourseDetailTask = new CourseDetailRestAsyncTask(
							course_uniqueId, true);
					// The URL built here is passed to run, and doInBackground fetches from its
					// first argument. The scroll view is hidden just above and is made visible
					// again at the end of onCreateContentView.
					mCourseDetailTask.run(mCourseDetailTask.setupRequest2());
				} else {

					// Default branch: the URL also carries location_id and app_version. A null
					// default_location is concatenated as the text "null".
					showProgressDialog();
					mScrollView.setVisibility(View.GONE);
					mCourseDetailTask = new CourseDetailRestAsyncTask(
							course_uniqueId, true);
					mCourseDetailTask.run(mCourseDetailTask.setupRequest());
				}

			}

		}
		
		//Colorazione dello sfondo universale
		 if(findViewById(R.id.course_main_scroll_container) != null){
		  // The background colour comes from the app settings key, so it applies even if no
		  // request was started.
		  findViewById(R.id.course_main_scroll_container).setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_detail_scrollview_bg_color")));
		 }
	}

	// Funzione che si occupa di popolare la detail view con i vari dati,
	// verrà richiamata, compatibilmente con l'esito della transazione
	// assincrona sui dati rest.
	@Override
	public void onCreateContentView() {

		// Utilizzo il nome dell'elemento per settare il titolo dell'app
		final String itemName = detailMap.get("name");

		// Colore delle icone
		int iconsColor = ColorParser
				.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

		// Controllo se va scritto il nome dell'elemento, oppure se è stato
		// caricato un logo
		if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo")) {

			// The nav bar shows the course name when no app_navbar_uses_logo setting exists, or
			// when that setting equals "NO" in any letter case. Any other value leaves the nav
			// text off.
			ableNavText(itemName, iconsColor);

		}

		else {

			// Compara il valore stringa
			if (IPConstants.getKeySafely("app_navbar_uses_logo")
					.compareToIgnoreCase("NO") == 0) {

				ableNavText(itemName, iconsColor);
			}

		}

		// Every parse below that can throw NumberFormatException (border radius, box alpha, font
		// size, weekday) and every missing resource is caught at the end of this block and
		// reported as "nodata". The code after the catch still hides the progress dialog and shows
		// the scroll view, so a failure leaves a partly built screen visible.
		try {
			// background
			if (IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")) {
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
			}
			// background_box
			int textColor = 0;
			// The parsed value is discarded, so the only effect of this line is that a non-numeric
			// radius setting throws NumberFormatException and jumps to the catch.
			Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));

			// header bg color
			int headerBgRgbColor = 0;
			int headerColor = 0;
			String headerColorStr = IPConstants.getKeySafely("app_std_booking_header_bg_color");
			// Colour settings accept the literal "clear" (any case) to mean fully transparent; any
			// other value goes through ColorParser.
			if (headerColorStr.equalsIgnoreCase("clear")) {
				headerBgRgbColor = Color.TRANSPARENT;
			} else {
				headerBgRgbColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_header_bg_color"));
			}

			// header text color
			headerColor = Color.TRANSPARENT;
			String sectionHeaderTextColorStr = IPConstants.getKeySafely("app_std_booking_section_header_text_color");
			if (sectionHeaderTextColorStr.equalsIgnoreCase("clear")) {
				headerColor = Color.TRANSPARENT;
			} else {
				headerColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_section_header_text_color"));
			}

			// title color
			String titleColorStr = IPConstants.getKeySafely("app_std_title_color");
			if (!titleColorStr.equalsIgnoreCase("clear")) {
				ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
			}

			// text color
			if (IPConstants.getKeySafely("app_std_text_color")
					.equalsIgnoreCase("clear")) {
				textColor = Color.TRANSPARENT;
			} else {
				textColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_text_color"));
			}

			int bg_box_color = 0;
			String box_bgColorStr = IPConstants.getKeySafely("app_std_box_bg_color");
			if (box_bgColorStr.equalsIgnoreCase("clear")) {
				bg_box_color = Color.TRANSPARENT;
			} else {
				bg_box_color = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
			}
			// The setting is a fraction from 0 to 1, scaled to 0–255. For example, 0.8 becomes
			// Math.round(204.0) = 204. The same alpha is reused for every box drawn below.
			float float_bg_box_alpha = Float.parseFloat(IPConstants.getKeySafely("app_std_box_bg_alpha"));
			int int_bg_box_alpha = Math.round(float_bg_box_alpha * 255);
			// Shape with zero corner radius and a grey border, used as the scroll view background.
			// The boxes further down use radius 10.
			final GradientDrawable my_shape = CustomGradientDrawable.getShapedDrawable(0, bg_box_color, Color.GRAY, int_bg_box_alpha, 255, 2, null);

			// background box drawable creation
			final ScrollView scrollLayout = (ScrollView) detailView.findViewById(R.id.course_main_scroll_container);
			scrollLayout.setBackgroundDrawable(my_shape);

			// Offline view del body

			if (!haveNet) {

				// The sync bar appears only while offline. It reports the timestamp stored with
				// the cached row, or a warning when there is none.
				LinearLayout sync = (LinearLayout) detailView.findViewById(R.id.sync);
				sync.setVisibility(View.VISIBLE);
				sync = CustomSyncLayoutView.setSyncBarLayoutBG(sync,
						getActivity());
				final TextView tvSync = (TextView) sync
						.findViewById(R.id.tvSync);
				final TextView tvSyncTime = (TextView) sync
						.findViewById(R.id.tvSyncTime);

				final TextView _tvSync = CustomSyncLayoutView
						.setCustomSyncBarText(tvSync, getActivity());
				final TextView _tvSyncTime = CustomSyncLayoutView
						.setCustomSyncBarTime(tvSyncTime, getActivity());

				final String insertDate = detailMap.get("insertdate");

				// An empty insertdate means no completed sync is recorded, so the time label is
				// hidden and a warning icon is shown instead.
				if (Utils.isEmpty(insertDate)) {
					_tvSync.setText(getString(R.string.last_synced_uncompleted));
					_tvSyncTime.setVisibility(View.GONE);
					AwesomeTextView iconWarning = (AwesomeTextView) sync
							.findViewById(R.id.tvAlertIcon);
					iconWarning.setVisibility(View.VISIBLE);
					iconWarning.setIconByKey("icon_warning_sign");
				} else {
					_tvSync.setText(getString(R.string.last_synced_completed));
					_tvSyncTime.setText(insertDate);
				}

			}

			// Intestazione Titolo corso
			TextView title = (TextView) detailView.findViewById(R.id.title);
			title.setBackgroundColor(headerBgRgbColor);

			// Set the color of the title bar and its highlighting.
			title.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_section_header_bg_color")));

			title.setTextColor(headerColor);
			title.setText(detailMap.get("name"));

			// Testo descrittivo del corso
			MIAWebView webView = (MIAWebView) detailView.findViewById(R.id.text);

			String mimeType = "text/html";
			String encoding = "UTF-8";

			// A missing "text" key gives an empty body, so only the style head is loaded.
			String text = detailMap.get("text") == null ? ""
					: detailMap.get("text");

			String head = "";

			// Setto il font di sistema
			if (IPConstants.app_settings
					.containsKey("app_std_text_box_font_android")) {

				// Adds a @font-face pointing at the .ttf file in the app fonts directory, named by
				// the setting, and sets the body size in px from app_std_text_box_size. A
				// non-numeric size throws NumberFormatException here.
				head = "<style type='text/css'>@font-face {font-family: MyFont;"
						+ "src: url('file:"
						+ PathManager.getInstance(mContext).getFontsDir()
						+ "/"

						+ IPConstants
								.getKeySafely("app_std_text_box_font_android")
						+ ".ttf')" + "}" + "body {" + "font-family: MyFont;"
						+ "font-size:"
						+ Float.valueOf(IPConstants
								.getKeySafely("app_std_text_box_size"))
						+ "px;" + "}" + "</style>";
			}

			// aggiungo font awesome
			head += "<style type=\"text/css\">@font-face {font-family: FontAwesome;"
					+ "src: url(\"file:///android_asset/fonts/FontAwesome.otf\")"
					+ "}"
					+ "</style>";

			// The base URL is null, so the body HTML relies on the file URLs in the head for
			// fonts.
			webView.loadDataWithBaseURL(null, head + text, mimeType, encoding,
					null);

			LinearLayout course_detail = (LinearLayout) detailView.findViewById(R.id.course_detail);
			LinearLayout button_book_now = (LinearLayout) detailView.findViewById(R.id.button_book_now);

			// The "full_detail" extra (default false) controls whether the detail box and booking
			// button exist at all. The same extra gates the calendar and favourites buttons
			// further down.
			if (getIntent().getBooleanExtra("full_detail", false)) {

				course_detail.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10, bg_box_color, Color.GRAY, int_bg_box_alpha, 255, 2, null));

				TableRow course_detail_Title_TableLayout = (TableRow) detailView.findViewById(R.id.course_detail_title_tablerow_layout);

				course_detail_Title_TableLayout.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10, headerBgRgbColor, 0, 2, "round_top"));

				// Headline booking
				ImageView headline_icon_img = (ImageView) detailView.findViewById(R.id.course_detail_header_icon);
				AwesomeTextView headline_icon_awesome_font = (AwesomeTextView) detailView.findViewById(R.id.course_detail_header_tvicon);

				// The same choice is repeated for every row icon. When hasBookingLabelImage is
				// true, the configured image from BitmapLoader is shown and the font icon is
				// hidden; otherwise the reverse, with a 22-size font icon coloured from settings.
				if (hasBookingLabelImage) {
					headline_icon_img.setVisibility(View.VISIBLE);
					headline_icon_awesome_font.setVisibility(View.GONE);
					headline_icon_img.setImageDrawable(BitmapLoader.getImage(
							IPConstants
									.getKeySafely("app_std_booking_internal_header_ico"),
							getActivity()));
				} else {
					headline_icon_img.setVisibility(View.GONE);
					headline_icon_awesome_font.setVisibility(View.VISIBLE);
					headline_icon_awesome_font.setIconByKey("icon_headline");
					headline_icon_awesome_font
							.setIconColorByKey("app_booking_headline_label_color");
					headline_icon_awesome_font.setIconSize(22);
				}

				TextView headline = (TextView) detailView.findViewById(R.id.course_detail_header_text);
				headline.setTextColor(headerColor);

				// Data booking
				ImageView data_icon_img = (ImageView) detailView.findViewById(R.id.course_detail_data_icon);
				AwesomeTextView data_icon_awesome_font = (AwesomeTextView) detailView.findViewById(R.id.course_detail_data_tvicon);

				if (hasBookingLabelImage) {
					data_icon_img.setVisibility(View.VISIBLE);
					data_icon_awesome_font.setVisibility(View.GONE);
					data_icon_img.setImageDrawable(BitmapLoader.getImage(
							IPConstants
							.getKeySafely("app_std_booking_internal_date_ico"),
							getActivity()));
				} else {
					data_icon_img.setVisibility(View.GONE);
					data_icon_awesome_font.setVisibility(View.VISIBLE);
					data_icon_awesome_font.setIconByKey("icon_date_calendar");
					data_icon_awesome_font
							.setIconColorByKey("app_booking_headline_label_color");
					data_icon_awesome_font.setIconSize(22);
				}

				TextView date = (TextView) detailView.findViewById(R.id.course_detail_data_text);
				date.setTextColor(textColor);
				// Shows the day text exactly as the caller passed it; nothing here derives it from
				// the schedule.
				date.setText(dayOfWeek);

				// Orario booking
				ImageView hour_icon_img = (ImageView) detailView.findViewById(R.id.course_detail_hour_icon);
				AwesomeTextView hour_icon_awesome_font = (AwesomeTextView) detailView.findViewById(R.id.course_detail_hour_tvicon);

				if (hasBookingLabelImage) {
					hour_icon_img.setVisibility(View.VISIBLE);
					hour_icon_awesome_font.setVisibility(View.GONE);
					hour_icon_img.setImageDrawable(BitmapLoader.getImage(
							IPConstants
							.getKeySafely("app_std_booking_internal_hour_ico"),
							getActivity()));
				} else {
					hour_icon_img.setVisibility(View.GONE);
					hour_icon_awesome_font.setVisibility(View.VISIBLE);
					hour_icon_awesome_font.setIconByKey("icon_date_calendar");
					hour_icon_awesome_font.setIconColorByKey("app_booking_headline_label_color");
					hour_icon_awesome_font.setIconSize(22);
				}

				TextView hour = (TextView) detailView.findViewById(R.id.course_detail_hour_text);
				hour.setTextColor(textColor);
				// Start and stop hours joined with "-". A missing key shows up as the text "null",
				// because Java string concatenation turns null into "null".
				hour.setText(detailMap.get("hour") + "-" + detailMap.get("hour_stop"));

				// Luogo booking
				ImageView area_icon_img = (ImageView) detailView.findViewById(R.id.course_detail_area_icon);
				AwesomeTextView area_icon_awesome_font = (AwesomeTextView) detailView.findViewById(R.id.course_detail_area_tvicon);
				TextView area_text = (TextView) detailView.findViewById(R.id.course_detail_area_text);

				// This block already runs only when full_detail is true, so the default here never
				// takes effect and the area row is always evaluated.
				if (getIntent().getBooleanExtra("full_detail", true)) {
					String area = detailMap.get("area");

					// With no area, the icon, the font icon and the text are all hidden,
					// collapsing the row.
					if (Utils.isEmpty(area)) {
						area_icon_img.setVisibility(View.GONE);
						area_text.setVisibility(View.GONE);
						area_icon_awesome_font.setVisibility(View.GONE);
					} else {
						if (hasBookingLabelImage) {
							area_icon_img.setVisibility(View.VISIBLE);
							area_icon_awesome_font.setVisibility(View.GONE);
							area_icon_img.setImageDrawable(BitmapLoader.getImage(
									IPConstants
									.getKeySafely("app_std_booking_internal_sala_ico"),
									getActivity()));
						} else {
							area_icon_img.setVisibility(View.GONE);
							area_icon_awesome_font.setVisibility(View.VISIBLE);
							area_icon_awesome_font.setIconByKey("icon_room");
							area_icon_awesome_font.setIconColorByKey("app_booking_label_color");
							area_icon_awesome_font.setIconSize(22);
						}

						area_text.setTextColor(textColor);
						area_text.setText(Utils.capitalizeFirstLetters(area));
					}
				}

				// Trainer booking
				ImageView staff_icon_img = (ImageView) detailView.findViewById(R.id.course_detail_staff_icon);
				AwesomeTextView staff_icon_awesome_font = (AwesomeTextView) detailView.findViewById(R.id.course_detail_staff_tvicon);

				// The staff image is loaded and cast even when the font icon is used, because its
				// intrinsic width is needed later for the row-wrapping arithmetic.
				BitmapDrawable staffImg = (BitmapDrawable) BitmapLoader.getImage(
						IPConstants
						.getKeySafely("app_std_booking_internal_staff_ico"),
						getActivity());
				staff_icon_img.setImageDrawable(staffImg);

				// Trainers are laid out as clickable names that wrap into several horizontal rows.
				// When there are none, only the image icon is hidden here.
				if (mTrainers != null && mTrainers.size() > 0) {
					if (hasBookingLabelImage) {
						staff_icon_img.setVisibility(View.VISIBLE);
						staff_icon_awesome_font.setVisibility(View.INVISIBLE);
					} else {
						staff_icon_img.setVisibility(View.INVISIBLE);
						staff_icon_awesome_font.setVisibility(View.VISIBLE);
						staff_icon_awesome_font.setIconByKey("icon_staffs");
						staff_icon_awesome_font.setIconColorByKey("app_booking_label_color");
						staff_icon_awesome_font.setIconSize(22);
					}

					LinearLayout staff_list = (LinearLayout) detailView.findViewById(R.id.course_detail_staff_names);

					// Controllo quante staff ci sono in relazione alla
					// larghezza dello schermo portable in modo da determinare
					// quante righe mi servono
					LinearLayout currentRow = null;
					// The first row is created before any name is measured. allRows keeps the rows
					// in order so currentRowIndex can address the row being filled.
					currentRow = new LinearLayout(getActivity());
					// Nuova riga, nuovo layout
					currentRow.setOrientation(LinearLayout.HORIZONTAL);
					ArrayList<LinearLayout> allRows = new ArrayList<LinearLayout>();
					allRows.add(currentRow);
					staff_list.addView(currentRow);
					// WIDTH
					int currentWidthSum = 0;
					try {
						int widthImg = getDeviceWidth();
						widthImg = staffImg.getIntrinsicWidth();

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The available width starts at the screen width minus 20px, whatever
						// happened in the try block.
						currentWidthSum = getDeviceWidth() - 20;

					}

					// Uso un array di oggetti per evitare di popolare il
					// grafico con staff ripetuti
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = ManipulateDataSets
							.eliminateDuplicates(mTrainers, "staffid");
					Log("TRAINERS: " + mTrainers.toString());
					Log("TRAINERS: " + data.toString());

					// Each name is measured, and its width plus 20px is subtracted from the
					// remaining width. When the remainder drops to zero or below, a new row is
					// started.
					int currentRowIndex = 0;
					for (ConcurrentHashMap<String, String> item : data) {

						TextView staffName = new TextView(getActivity());
						staffName.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_tomorrow_button_bg_color")));

						staffName.setText(getResources().getString(R.string.dot)
								+ item.get("name"));

						// The tag carries the staff id that the click handler sends to the staff
						// detail screen.
						staffName.setTag(item.get("staffid"));

						int string_width = (int) staffName.getPaint().measureText(
								staffName.getText().toString());

						LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						rowParams.rightMargin = 15;
						rowParams.bottomMargin = 10;

						// For example, at 1080px the budget starts at 1060. Three 400px names
						// leave 640, then 220, then -200, so the third name opens a second row.
						// That row's budget becomes 1080 - iconWidth - 20 - 400 - 20, which is 592
						// for a 48px icon.
						currentWidthSum = currentWidthSum - string_width - 20;

						if (currentWidthSum <= 0) {

							// The name that triggered the wrap goes on the new row, and its width
							// is already deducted from that row's budget.
							LinearLayout newRow = new LinearLayout(getActivity());
							// Nuova riga, nuovo layout
							currentRow.setOrientation(LinearLayout.HORIZONTAL);
							allRows.add(newRow);

							staff_list.addView(newRow);
							currentWidthSum = getDeviceWidth()
									- staffImg.getIntrinsicWidth() - 20
									- string_width - 20;
							currentRowIndex++;

						}

						staffName.setLayoutParams(rowParams);

						// Aggiungo una textview per ciascuno staff
						allRows.get(currentRowIndex).addView(staffName);

						// Aggiungo l'azione su click
						staffName.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// The tag value is the staffid from the trainer map, passed as
								// "uniqueid" to the controller class resolved through Factory.
								String url = (String) v.getTag();

								Intent i = new Intent(
										CourseDetailActivity.this,
										Factory.of(Controller.class)
												.getControllerClass(
														"StaffDetailViewController"));

								i.putExtra("uniqueid", url);
								startActivity(i);

							}
						});
					}

				} else {
					staff_icon_img.setVisibility(View.GONE);
				}

				// Testo pulsante di prenotazione
				TextView books_btn_txt = (TextView) detailView.findViewById(R.id.textview_book_now);

				// The booking button appears only if at least one of phone, sms or email is
				// non-empty. The booking screen receives just the course id and the day text.
				if (!Utils.isNotEmpty(detailMap.get("phone"))
						&& !Utils.isNotEmpty(detailMap.get("sms"))
						&& !Utils.isNotEmpty(detailMap.get("email"))) {

					button_book_now.setVisibility(View.GONE);

				} else {

					int btn_book_bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_booking_confirm_button_bg_color"));
					// Fill and border use the same confirm colour, so the button shows no separate
					// outline; the box alpha is reused.
					button_book_now.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10, btn_book_bg_color, btn_book_bg_color, int_bg_box_alpha, 255, 2, null));

					books_btn_txt.setTextColor(headerColor);

					button_book_now.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent i = new Intent(CourseDetailActivity.this, BookNowActivityNew.class);

							i.putExtra("uniqueid", course_uniqueId);
							i.putExtra("dayOfWeek", dayOfWeek);
							startActivity(i);
						}
					});
				}
			} else {

				course_detail.setVisibility(View.GONE);
				button_book_now.setVisibility(View.GONE);

			}

			// Vista disponibilità
			LinearLayout course_availability = (LinearLayout) detailView.findViewById(R.id.course_availability);

			// Availability needs a live connection and at least one schedule entry. The offline
			// path never refills mSchedules, and this check keeps stale data from a previous load
			// hidden.
			if (haveNet && mSchedules != null && mSchedules.size() > 0) {

				course_availability.setBackgroundDrawable(CustomGradientDrawable
						.getShapedDrawable(10, bg_box_color, Color.GRAY,
								int_bg_box_alpha, 255, 2, null));

				// Rounded headline per Availability
				TableRow availability_Title_TableLayout = (TableRow) detailView
						.findViewById(R.id.course_availability_title_tablerow_layout);

				availability_Title_TableLayout
						.setBackgroundDrawable(CustomGradientDrawable
								.getShapedDrawable(10, headerBgRgbColor, 0, 2,
										"round_top"));

				ImageView headline_icon_img = (ImageView) detailView
						.findViewById(R.id.course_availability_title_icon);

				AwesomeTextView headline_icon_awesome_font = (AwesomeTextView) detailView
						.findViewById(R.id.course_availability_title_tvicon);

				if (hasBookingLabelImage) {
					headline_icon_img.setVisibility(View.VISIBLE);
					headline_icon_awesome_font.setVisibility(View.GONE);
					headline_icon_img
							.setImageDrawable(BitmapLoader
									.getImage(
											IPConstants
													.getKeySafely("app_std_booking_internal_header_ico"),
											getActivity()));
				} else {
					headline_icon_img.setVisibility(View.GONE);
					headline_icon_awesome_font.setVisibility(View.VISIBLE);
					headline_icon_awesome_font
							.setIconByKey("icon_headline");
					headline_icon_awesome_font
							.setIconColorByKey("app_booking_headline_label_color");
					headline_icon_awesome_font.setIconSize(22);
				}

				TextView availability_Title = (TextView) detailView
						.findViewById(R.id.course_availability_title_text);

				availability_Title.setTextColor(headerColor);

				ExpandableListView daysExpandableListView = (ExpandableListView) detailView
						.findViewById(R.id.daysExpandableListView);

				daysExpandableListView.setGroupIndicator(null);
				daysExpandableListView.setClickable(true);
				daysExpandableListView.setVisibility(View.VISIBLE);
				// remove divider
				daysExpandableListView
						.setDivider(new ColorDrawable(Color.TRANSPARENT));

				// List of days
				// rounded corner
				daysExpandableListView
						.setBackgroundDrawable(CustomGradientDrawable
								.getShapedDrawable(10, bg_box_color, Color.GRAY,
										int_bg_box_alpha, 255, 1, null));

				// days maps the weekday number (as a string) to its name. daysArray becomes the
				// group labels, and hoursArray holds, for each group in the same order, the list
				// of child rows.
				HashMap<String, String> days = new HashMap<String, String>();
				ArrayList<Object> daysArray = new ArrayList<Object>();
				ArrayList<Object> hoursArray = new ArrayList<Object>();

				// Nomi dei giorni della settimana nella lingua del device;
				// l'indice del giorno ricevuto va incrementato di una
				// posizione per corrispondere all'array
				DateFormatSymbols symbols = new DateFormatSymbols(
						Locale.getDefault());
				// getWeekdays returns an eight-slot array whose slot 0 is empty and slots 1 to 7
				// run Sunday to Saturday.
				String[] dayNames = symbols.getWeekdays();

				for (ConcurrentHashMap<String, String> items : mSchedules) {

					// Determino il giorno attuale in forma semi-numerica
					int currentWeekDay = Integer.parseInt(items.get("weekday"));
					// Incoming weekdays are counted from 0, so the index is shifted by one:
					// weekday 0 reads slot 1 (Sunday) and weekday 6 reads slot 7 (Saturday). Any
					// value outside 0 to 6 throws ArrayIndexOutOfBoundsException, which the
					// catches of this method do not handle.
					String dayOfWeek = dayNames[currentWeekDay + 1];
					dayOfWeek = Utils.capitalizeFirstLetters(dayOfWeek);
					// Keying by weekday collapses several sessions on the same day into one group.
					days.put(currentWeekDay + "", dayOfWeek);
				}

				// The keys are the single digits "0" to "6", so the TreeMap's string order matches
				// numeric order, and groups appear Sunday first.
				Map<String, String> sortedDays = new TreeMap<String, String>(
						days);
				Set<?> set = sortedDays.entrySet();
				Iterator<?> i = set.iterator();

				// For each day group, all schedules are scanned again, and those whose localized
				// day name equals the group label become its children. Matching is by name, not by
				// number.
				while (i.hasNext()) {
					Map.Entry me = (Map.Entry) i.next();
					daysArray.add(me.getValue());

					ArrayList<Map<String, String>> child = new ArrayList<Map<String, String>>();

					for (ConcurrentHashMap<String, String> items : mSchedules) {

						// Determino il giorno attuale in forma semi-numerica
						int currentWeekDay = Integer.parseInt(items
								.get("weekday"));
						String dayOfWeek2 = dayNames[currentWeekDay + 1];
						dayOfWeek2 = Utils.capitalizeFirstLetters(dayOfWeek2);

						if (((String) me.getValue()).equals(dayOfWeek2)) {

							Map<String, String> objectToAdd = new HashMap<String, String>();

							// An entry without "hour" gets no title. Its area is still stored as
							// the subtitle, defaulting to empty.
							if (items.containsKey("hour")) {
								objectToAdd
										.put("title", items.get("hour") + " - "
												+ items.get("hour_stop"));
							}

							try {
								if (items.containsKey("area")
										&& items.get("area") != null) {
									objectToAdd.put("subtitle",
											items.get("area"));
								} else {
									objectToAdd.put("subtitle", "");
								}
							} catch (Exception e) {
								objectToAdd.put("subtitle", "");
							}
							child.add(objectToAdd);
						}

					}

					hoursArray.add(child);

				}

				// The adapter receives the two parallel lists: group i of daysArray owns child
				// list i of hoursArray.
				CourseBookingExpandableAdapter mAdapter = new CourseBookingExpandableAdapter(
						getActivity(), daysArray, hoursArray);

				// Setting adapter
				daysExpandableListView.setAdapter(mAdapter);

				// Altezza iniziale: solo i gruppi, tutti collassati
				ViewGroup.LayoutParams params = daysExpandableListView
						.getLayoutParams();
				// The list sits inside the scroll view, so its height is set by hand. It starts
				// with 48dp per group plus padding; for example, 3 groups at density 2.0 give
				// 288px plus padding.
				int totalHeight = daysExpandableListView.getPaddingTop()
						+ (int) (density * 48.0f * daysExpandableListView
								.getExpandableListAdapter().getGroupCount());
				totalHeight += daysExpandableListView.getPaddingBottom();
				params.height = totalHeight;
				daysExpandableListView.setLayoutParams(params);
				final ExpandableListAdapter expListAdapter = daysExpandableListView
						.getExpandableListAdapter();

				// Adatto l'altezza della lista all'espansione e alla
				// compressione dei gruppi
				daysExpandableListView
						.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
							public void onGroupExpand(int groupPosition) {

								// INCREMENTO
								// controllo lunghezza lista
								int numberItems = expListAdapter
										.getChildrenCount(groupPosition);
								// Expanding adds 44dp per child of that group to the current
								// measured height. For example, 4 children at density 3.0 add
								// 528px.
								int deltaHeight = (int) ((44.0f * density) * numberItems);
								int newHeight = daysExpandableListView
										.getHeight() + deltaHeight;
								// set nuovo height altezza espanso
								ViewGroup.LayoutParams params = daysExpandableListView
										.getLayoutParams();
								params.height = newHeight;
								daysExpandableListView.setLayoutParams(params);
								daysExpandableListView.requestLayout();
							}
						});
				daysExpandableListView
						.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
							public void onGroupCollapse(int groupPosition) {

								// DECREMENTO
								// controllo lunghezza lista
								int numberItems = expListAdapter
										.getChildrenCount(groupPosition);
								// The list shrinks by 44dp per child, matching the 44dp added on
								// expand. For 3 children at density 2.0 this removes 264px.
								int minusHeight = (int) ((44.0f * density) * numberItems);
								int newHeight = daysExpandableListView
										.getHeight() - minusHeight;

								// set nuovo height altezza compresso
								ViewGroup.LayoutParams params = daysExpandableListView
										.getLayoutParams();

								params.height = newHeight;
								daysExpandableListView.setLayoutParams(params);
								daysExpandableListView.requestLayout();
							}
						});

			} else {

				// Hidden when offline or when the course has no schedules.
				course_availability.setVisibility(View.GONE);

			}

			LinearLayout add_to_calendar_button = (LinearLayout) detailView.findViewById(R.id.add_to_calendar_button);
			LinearLayout add_to_favorites_button = (LinearLayout) detailView.findViewById(R.id.add_to_favorites_button);

			// Calendar and favourites are offered only on the full detail view.
			if (getIntent().getBooleanExtra("full_detail", false)) {
				// Add to calendar-----
				add_to_calendar_button.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10, bg_box_color, Color.GRAY, int_bg_box_alpha, 255, 2, null));

				ImageView calendar_icon_img = (ImageView) detailView.findViewById(R.id.add_to_calendar_icon);
				AwesomeTextView calendar_icon_awesome_font = (AwesomeTextView) detailView.findViewById(R.id.add_to_calendar_tvicon);

				if (hasBookingLabelImage) {
					calendar_icon_img.setVisibility(View.VISIBLE);
					calendar_icon_awesome_font.setVisibility(View.GONE);
					calendar_icon_img.setImageDrawable(BitmapLoader.getImage(
							IPConstants.getKeySafely("app_add_calendar_svc_ico"),
							getActivity()));
				} else {
					calendar_icon_img.setVisibility(View.GONE);
					calendar_icon_awesome_font.setVisibility(View.VISIBLE);
					calendar_icon_awesome_font.setIconSize(22);
					calendar_icon_awesome_font.setIconByKey("icon_add");
					calendar_icon_awesome_font.setIconColorByKey("app_booking_label_color");
				}

				TextView calendar_text = (TextView) detailView.findViewById(R.id.add_to_calendar_text);
				calendar_text.setTextColor(textColor);

				final String id = detailMap.get("uniqueid");
				final String name = detailMap.get("name");
				final String description = detailMap.get("text");
				final String hourStart = detailMap.get("hour");
				final String hourStop = detailMap.get("hour_stop");

				// The beginning and end of an event are expressed as UTC
				// milliseconds since the epoch.
				final Calendar cal = Calendar.getInstance();
				// The event date is today plus the "dayPosition" extra in days (0 when missing),
				// formatted as yyyy-MM-dd. It is computed once, when the screen is built, not at
				// click time.
				Date now = new Date();
				cal.setTime(now);
				cal.add(Calendar.DAY_OF_YEAR, getIntent().getIntExtra("dayPosition", 0));
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				final String date = format.format(cal.getTime());

				add_to_calendar_button.setOnClickListener(new View.OnClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View arg0) {

						PermissionManager pm;
						try {
							pm = PermissionManager.getInstance();
							// Calendar access is asked for at click time. The callback does
							// nothing unless at least one permission came back granted.
							pm.buildRequest(BaseAppActivity.activity, new String[] { Manifest.permission_group.CALENDAR }, new ResponseCallback() {

								@Override
								public void onResponseReady(ArrayList<String> permissionsRequested,
										ArrayList<Permission> permissionsGranted,
										ArrayList<Permission> permissionsNotGranted) {

									if (permissionsGranted.size() > 0) {

										// Both times combine the same date with the course start
										// and stop hours through TimeDateUtils.
										long startMillis = TimeDateUtils.prepareDateToCalendar(date, hourStart);
										long endMillis = TimeDateUtils.prepareDateToCalendar(date, hourStop);

										// When start and stop resolve to the same instant, the
										// event is given a default length of 2 hours, 7,200,000
										// ms.
										if (startMillis == endMillis)
											endMillis = startMillis + (3600000 * 2);

										// A matching event (same title on the same start date)
										// only triggers a toast, so repeated clicks do not add
										// duplicates.
										if (!eventExists(startMillis, endMillis, name)) {

											ContentValues values = new ContentValues();
											values.put(Events.CALENDAR_ID, 1);
											values.put(Events.TITLE, name);
											values.put(Events.DESCRIPTION, description);
											values.put(Events.DTSTART, startMillis);
											values.put(Events.DTEND, endMillis);
											values.put(Events.ALL_DAY, 0);
											values.put(Events.HAS_ALARM, 1);
											values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

											Uri uri = CalendarContract.Events.CONTENT_URI;
											Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")
													.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
													.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
													.putExtra(Events.ALL_DAY, false)
													.putExtra(Events.TITLE, name)
													.putExtra(Events.DESCRIPTION, description)
													.putExtra(Events.ALL_DAY, 0)
													.putExtra(Events.HAS_ALARM, 1);

											// If some app handles the insert intent, the user
											// finishes the event there. Otherwise the row is
											// written directly into calendar id 1 through the
											// content resolver.
											List<ResolveInfo> packagesResolversInfo = getPackageManager().queryIntentActivities(intent, 0);

											try {
												if (packagesResolversInfo.size() == 0) {
													getContentResolver().insert(uri, values);
													addedToCalendarToast();
												} else {
													startActivity(intent);
												}
											} catch (Exception e) {
												// Any failure while inserting or launching is
												// reported with a toast instead of being thrown out
												// of the callback.
												errorToAddCalendarToast();
											}
										} else
											existsInCalendarToast();
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Add to favorites
				add_to_favorites_button.setBackgroundDrawable(CustomGradientDrawable
						.getShapedDrawable(10, bg_box_color, Color.GRAY, int_bg_box_alpha, 255, 2, null));

				ImageView favorites_icon_img = (ImageView) detailView.findViewById(R.id.add_to_favorites_icon);
				AwesomeTextView favorites_icon_awesome_font = (AwesomeTextView) detailView.findViewById(R.id.add_to_favorites_tvicon);

				if (hasBookingLabelImage) {
					favorites_icon_img.setVisibility(View.VISIBLE);
					favorites_icon_awesome_font.setVisibility(View.GONE);
					favorites_icon_img.setImageDrawable(BitmapLoader.getImage(
							IPConstants
							.getKeySafely("app_favorites_svc_ico"),
							getActivity()));
				} else {
					favorites_icon_img.setVisibility(View.GONE);
					favorites_icon_awesome_font.setVisibility(View.VISIBLE);
					favorites_icon_awesome_font.setIconSize(22);
					favorites_icon_awesome_font.setIconByKey("icon_star");
					favorites_icon_awesome_font.setIconColorByKey("app_booking_label_color");
				}

				TextView favorites_text = (TextView) detailView.findViewById(R.id.add_to_favorites_text);
				favorites_text.setTextColor(textColor);

				add_to_favorites_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The favourite is stored as JSON built from all intent extras, under the
						// "courses" type. The boolean result selects the "added" toast or the
						// "already exists" toast.
						boolean added = mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(getIntent())), "courses");

						if (added)
							addedToFavToast();
						else
							existedInFavToast();
					}
				});
			} else {
				add_to_calendar_button.setVisibility(View.GONE);
				add_to_favorites_button.setVisibility(View.GONE);
			}

			// Gallery--
			LinearLayout gallery_container = (LinearLayout) detailView.findViewById(R.id.gallery_container);
			// The gallery box is styled before it is known whether there are images; it is hidden
			// below when the list is null or empty.
			gallery_container.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10, bg_box_color, Color.GRAY, int_bg_box_alpha, 255, 2, null));

			LinearLayout gallery_header = (LinearLayout) detailView.findViewById(R.id.gallery_header);
			gallery_header.setBackgroundDrawable(CustomGradientDrawable.getShapedDrawable(10, headerBgRgbColor, 0, 2, "round_top"));

			TextView gallery_header_title = (TextView) detailView.findViewById(R.id.gallery_header_title);
			gallery_header_title.setTextColor(headerColor);

			if (mGalleryImages != null) {
				if (mGalleryImages.size() > 0) {

					LinearLayout gallery_inner_container = (LinearLayout) detailView.findViewById(R.id.gallery_thumbs);

					int index = 0;
					for (String image : mGalleryImages) {

						ImageView img = new ImageView(getActivity());
						// Thumbnails are 50dp squares, for example 150px at density 3.0, with a
						// 5px right margin.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (50.0f * density), (int) (50.0f * density));
						params.rightMargin = (int) (5.0f);
						img.setLayoutParams(params);
						// The view id is the thumbnail's position in mGalleryImages. The click
						// handler sends it as imageNumber, so the pager opens on the tapped
						// picture.
						img.setId(index);
						gallery_inner_container.addView(img);

						// The CDN path holds the user id and a width x height size followed by
						// "c", built from the table-row image settings, then the image name.
						final String primeUrl = IPConstants.getKeySafely("base_cdn")
								+ getResources().getString(R.string.user_id) + "/"
								+ IPConstants.getKeySafely("app_std_table_row_image_width") + "x"
								+ IPConstants.getKeySafely("app_std_table_row_image_height") + "c/" + image;

						Drawable drawable = ImageUtils.getAppIcon(mContext);

						// Glide shows the app icon as a placeholder until the thumbnail arrives.
						Glide.with(getContext())
								.load(primeUrl)
								.placeholder(drawable)
								.into(img);

						img.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								Intent i = new Intent(CourseDetailActivity.this, PhotoGalleryViewPagerActivity.class);
								i.putExtra("imageList", mGalleryImages);
								i.putExtra("imageNumber", img.getId());
								startActivity(i);
							}
						});

						index++;

					}

				} else {
					gallery_container.setVisibility(View.GONE);
				}

			} else {
				gallery_container.setVisibility(View.GONE);
			}
			// -----

			// Immagine
			// Progressbar relativa al download di immagini
			LinearLayout mProgressBar = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
			// Immagine
			mPic = (ImageView) detailView.findViewById(R.id.pic);

			// Online, the progress bar is shown in place of the picture. Offline, both are hidden,
			// since no download is possible.
			if (haveNet) {
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}

			// Se c'è la progressbar non ci può essere l'immagine
			if (mProgressBar.getVisibility() == View.VISIBLE) {
				mPic.setVisibility(View.GONE);
			}

			// INIZIO BLOCCO NECESSARIO ALLA RIMOZIONE IMM SE VUOTE
			// Settaggio width
			widthDevice = getDeviceWidth();

			// Solo se c'è un'immagine e la rete è disponibile
			if (detailMap != null && detailMap.get("image") != null
					&& detailMap.get("image").length() > 0 && haveNet) {

				// The main image is requested at the device width with height 0, for example
				// base_cdn + userId + "/1080x0/" + image.
				final String primeUrl = IPConstants.getKeySafely("base_cdn")
						+ getResources().getString(R.string.user_id)
						+ "/" + widthDevice + "x0/"
						+ detailMap.get("image");

				// Tag delle immagini
				mPic.setTag(primeUrl);

				// Cancelling the previous task keeps an older download from finishing after a
				// newer one on the same ImageView.
				if (downloadImageTask != null)
					downloadImageTask.cancel(true);
				downloadImageTask = new DownloadImagesTask(widthDevice,
						getActivity(), mProgressBar);
				downloadImageTask.execute(mPic);

			} else {
				mProgressBar.setVisibility(View.GONE);
				mPic.setVisibility(View.GONE);
			}

			
		} catch (NumberFormatException e) {
			// Both caught exception types end in the same "nodata" handling.
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
		}
		// Runs whether or not an exception was caught, so the dialog never stays open and the
		// scroll view hidden by onCreate is shown again.
		hideProgressDialog();
		// Rendo visibile lo Scrollview
		mScrollView.setVisibility(View.VISIBLE);

	}

	/**
	 * Reports whether any calendar event has the given title and starts on the same date as
	 * startMillis, as compared through TimeDateUtils.getDate. endMillis takes no part in the
	 * check.
	 */
	private boolean eventExists(long startMillis, long endMillis, String title) {
		// Every event on the device is read, with no selection, and matched in the loop below.
		Cursor cursor = this.getActivity().getContentResolver()
				.query(Uri.parse("content://com.android.calendar/events"),
				new String[] {
				/* 0 */"calendar_id",
				/* 1 */"title",
				/* 2 */"description",
				/* 3 */"dtstart",
				/* 4 */"dtend",
				/* 5 */"eventLocation"
				}, null, null, null);

		cursor.moveToFirst();

		// The array is used only for its length, so the loop visits each row once.
		String[] CalName = new String[cursor.getCount()];
		for (int i = 0; i < CalName.length; i++) {
			// A null title never matches any row.
			if (title != null && title.equals(cursor.getString(1))
					&& TimeDateUtils.getDate(Long.parseLong(cursor.getString(3)))
							.equals(TimeDateUtils.getDate(startMillis))) {
				cursor.close();
				// The cursor is closed on both exits, at the first match and after a full scan.
				return true;
			}

			cursor.moveToNext();
		}
		cursor.close();
		return false;

	}

	/**
	 * Converts the course JSON object into a one-element list holding the detail map, and fills
	 * the schedule, trainer and gallery lists as side effects. Any parsing failure is reported as
	 * "nodata" and returns null, which doInBackground treats like an empty result.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(
			String input) {

		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		try {
			JSONObject innerObject = new JSONObject(input);

			Iterator<String> iter = innerObject.keys();
			ConcurrentHashMap<String, String> detail = new ConcurrentHashMap<String, String>();
			while (iter.hasNext()) {

				String key = iter.next();

				// Three keys are kept out of the detail map: "activities" rebuilds mSchedules,
				// "trainers" rebuilds mTrainers and "gallerypreview" is appended to mGalleryImages.
				// Every other top-level key is stored in the single detail map as its optString form.
				if (key.equals("activities") || key.equals("trainers") || key.equals("gallerypreview")) {

					if (key.equals("activities")) {

						// mSchedules is replaced only when the key is present. Without
						// "activities", the list from an earlier parse stays in place.
						mSchedules = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

						// Prendere i valori dalle attività
						JSONArray workouts = innerObject.getJSONArray("activities");
						for (int z = 0; z < workouts.length(); z++) {

							JSONObject workout = workouts.getJSONObject(z);
							Iterator<String> iter2 = workout.keys();

							ConcurrentHashMap<String, String> newMap2 = new ConcurrentHashMap<String, String>();

							while (iter2.hasNext()) {
								String key2 = iter2.next();
								// Every field value is stored through optString, so nested objects
								// and numbers become their string form.
								newMap2.put(key2, workout.optString(key2));
							}

							mSchedules.add(newMap2);

						}

					}

					if (key.equals("trainers")) {

						mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

						JSONArray trainers = innerObject.getJSONArray("trainers");
						for (int z = 0; z < trainers.length(); z++) {

							JSONObject trainer = trainers.getJSONObject(z);
							Iterator<String> iter3 = trainer.keys();

							ConcurrentHashMap<String, String> newMap3 = new ConcurrentHashMap<String, String>();

							while (iter3.hasNext()) {
								String key3 = iter3.next();
								newMap3.put(key3, trainer.optString(key3));
							}

							mTrainers.add(newMap3);
						}
					}

					if(key.equals("gallerypreview")){
						JSONArray images = innerObject.getJSONArray("gallerypreview");
						for(int z = 0; z < images.length(); z++){
							
							String image = images.optString(z);
							// The gallery list is never cleared here, so parsing twice would add
							// the same images again.
							mGalleryImages.add(image);
						}
					}

				} else {

					detail.put(key, innerObject.optString(key));
				}
			}

			// Even a JSON object with no plain keys yields one map, which is empty.
			result.add(detail);

		} catch (Exception e) {
			e.printStackTrace();
			handleExceptions(mScrollView, offlineBody, loadingDialog, "nodata");
			return null;
		}

		return result;
	}

	/**
	 * Loads the course on a background thread, online from the REST endpoint and offline from the
	 * local courses table, then posts onCreateContentView to the UI thread. The showLoadingDialog
	 * argument is accepted but not used.
	 */
	private class CourseDetailRestAsyncTask extends AsyncTask {

		private String courseUniqueId = "";

		/**
		 * Constructor
		 * 
		 * @param uniqueId
		 * @param showLoadingDialog
		 */
		CourseDetailRestAsyncTask(final String uniqueId,
				final boolean showLoadingDialog) {

			// The false flag is passed through to the base AsyncTask constructor.
			super(getActivity(), false);

			// Setto i parametri passati alle relative variabili
			this.courseUniqueId = uniqueId;

		}

		@Override
		protected Void doInBackground(String... urls) {

			try {
				// haveNet is read when the task runs, so connectivity at that moment decides
				// between the REST path and the database path.
				if (haveNet) {

					int idResults = 0;

					// Ottengo il risultato della chiamata json,
					// utilizzando la funzione di convenienza queryRESTurl messa
					// a disposizione dalla classe padre
					CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = parseDetailJSON(queryRESTurl(
							getActivity(), urls[0], offlineBody, loadingDialog));

					// Mappa principale - identifica la pagina
					detailMap = new ConcurrentHashMap<String, String>();
					// productMap is reset to an empty map on every online load.
					productMap = new ConcurrentHashMap<String, String>();

					if (result != null && result.size() > 0) {
						// Only the first map is used; parseDetailJSON never returns more than one.
						detailMap = result.get(idResults);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								onCreateContentView();
							}

						});

						// The UI rebuild is posted before saving, so the screen does not wait for
						// the database write. The whole parse result and the gallery list are
						// stored for the offline path.
						mDatabaseHelper.createOrUpdate(result,
								mGalleryImages, "app_courses", "yes");

					} else {
						handleExceptions(mScrollView, offlineBody,
								loadingDialog, "nodata");
					}
				} else {

					Cursor detailRows = null;

					// Offline, there is no trainer data, so the staff row ends up hidden.
					mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

					if (courseUniqueId != null
							&& courseUniqueId.trim().length() != 0) {

						detailRows = mDatabaseHelper.getDetailByUniqueId(
								QueryFactory.TABLE_NAME_COURSES,
								courseUniqueId);

						// An id with no stored row leads to neither content nor an error call, so
						// the screen stays as onCreate left it until onPostExecute closes the
						// dialog.
						if (detailRows.moveToFirst()) {
							CopyOnWriteArrayList<ConcurrentHashMap<String, String>> items = converter(detailRows);

							if (items != null && items.size() > 0) {
								detailMap = items.get(0);

								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										onCreateContentView();
									}

								});
							} else {
								handleExceptions(mScrollView, offlineBody,
										loadingDialog, "nodata");
							}

						}
					}

					// Runs even when the id was blank, in which case detailRows is still null.
					Utils.manageCursor(detailRows);

				}

			} catch (Exception e) {
				// Any failure in either path, including network and database errors, is routed to
				// the same "nodata" handling.
				e.printStackTrace();
				handleExceptions(mScrollView, offlineBody, loadingDialog,
						"nodata");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// The dialog is also hidden at the end of onCreateContentView. This call covers the
			// paths that never post it.
			hideProgressDialog();
		}

		// IMPOSTAZIONE REQUEST
		@Override
		public String setupRequest() {
			// URL for the caller-supplied location: the getcourses base plus location_id, uniqid
			// and app_version=2.
			String url = getBaseUrl("getcourses");
			url += "&location_id=" + default_location + "&uniqid="
					+ course_uniqueId + "&app_version=2";

			return url;
		}

		// IMPOSTAZIONE REQUEST
		public String setupRequest2() {
			// Variant with only the course id, chosen by onCreate when no location was passed and
			// the fromGropView extra is set.
			String url = getBaseUrl("getcourses");
			url += "&uniqid=" + course_uniqueId;

			return url;
		}

		@Override
		public void onPrePostExecute(
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

		}
	}

	@Override
	protected void onDestroy() {
		// Both background tasks are cancelled so neither runs on after the activity is gone.
		if (mCourseDetailTask != null)
			mCourseDetailTask.cancel(true);

		if (downloadImageTask != null)
			downloadImageTask.cancel(true);

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {

		super.onStop();

	}

}
