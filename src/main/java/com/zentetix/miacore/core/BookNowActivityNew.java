/*
 * Shows the booking confirmation screen for one course occurrence and lets the user book it or
 * join its queue. onCreate reads the course id, location, day and token from the launching intent
 * and starts CourseDetailLoadTask. That task fetches the planner detail over the network, or reads
 * the local activities-planning table when offline, stores the first parsed map in bookingMap and
 * asks the UI thread to run onCreateContentView. onCreateContentView fills the date, hour, counts,
 * image, fonts and colors, derives a system status from bookability and counts, and sets up the
 * action button. Tapping the button runs ConfirmBookingTask, which posts the booking, stores the
 * parsed reply in responseMap and renders again, so the second pass reads counts or error codes
 * from the reply. When a booking is done, backIntent is prepared and started from onBackPressed.
 */
package com.zentetix.miacore.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BookNowActivityNew extends ZenteTixActivity {

	/**
	 * Filled from the "dayOfWeek" extra in onCreate.
	 */
	protected String week_day = "";
	/**
	 * selectedDay is a numeric weekday string that is sent as week_day in the request and later
	 * offset by one to index the DateFormatSymbols weekday array. tokenId comes from the intent
	 * extra or, failing that, from the session.
	 */
	private String selectedDay = "", location_id = "",
			course_uniqueId = "", tokenId;
	private LinearLayout confirmBookingLayout, bookingLayout;
	private TextView tvUserAction, tvCourseName, tvLocationHeld, tvDayOfMonth,
			tvMonth, tvHourRange, tvRoomHeld, tvHeaderAvailability,
			tv_booked_number, tv_booked_status, tv_queue_status,
			tv_available_status, tv_available_number, tv_queue_number;
	/**
	 * Stays empty until ConfirmBookingTask stores a parsed reply here. onCreateContentView uses
	 * its size to choose between the reply and bookingMap as the source of the counts.
	 */
	private ConcurrentHashMap<String, String> responseMap = new ConcurrentHashMap<String, String>();
	/**
	 * Blocks a second confirm request while one is in flight. It is reset by
	 * ConfirmBookingTask.onPrePostExecute, by a failure to start the task, or when there is no
	 * network.
	 */
	private boolean isButtonClicked = false;
	/**
	 * Together with a non-null backIntent, this makes onBackPressed reopen the booking detail
	 * screen.
	 */
	private boolean isBookingDone = false;
	/**
	 * Built only when a booking is recognised as done. It carries the course id, day, location and
	 * token back to BookingDetailActivity with actionDone set to "yes".
	 */
	private Intent backIntent;
	private View bookNowView, bar1, bar2, bar3, bar4, bar5, bar6, bar7, bar8;
	private CustomButton actionButton;
	/**
	 * First map of the parsed course detail, from the network or the local table. It must be set
	 * before onCreateContentView runs, which reads name, hour, hour_stop, area, image, date and
	 * the count keys from it.
	 */
	private ConcurrentHashMap<String, String> bookingMap;
	/**
	 * Rebuilt by parseDetailJSON from the "trainers" array, one map per trainer.
	 */
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mTrainers;
	private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mSchedules;
	private CircularImageView course_image;
	private RelativeLayout courseImageContainer;
	/**
	 * Taken from the "dayPosition" extra, defaulting to 0, and only passed on in backIntent.
	 */
	private int dayPosition;
	/**
	 * The task references are kept so the tasks can be cancelled in onDestroy, and in the case of
	 * the detail task also when the user taps the action button.
	 */
	private CourseDetailLoadTask mBookDetailTask;
	/**
	 * Set by ConfirmBookingTask when the reply's status is "success". handleActionButton consumes
	 * it exactly once, on the next render.
	 */
	private boolean userBookedCorrectlyAlt = false;
	private ConfirmBookingTask mConfirmBookingTask;
	private LoadImageForBooking mLoadImageTask;

	/**
	 * Does nothing beyond inflating the layout unless the intent carries "uniqueid". The fields
	 * below must be assigned before setupRequest builds the URL from them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG,"# onCreate() " + getClass().getSimpleName());
		bookNowView = setContentView(R.layout.booking_confirmation_layout,
				R.id.body_container);

		if (getIntent() != null) {

			if (getIntent().hasExtra("uniqueid")) {
				this.course_uniqueId = getIntent().getStringExtra("uniqueid");
				this.location_id = getIntent().getStringExtra("defaultLocation");
				this.selectedDay = getIntent().getStringExtra("selectedDay");
				this.dayPosition = getIntent().getIntExtra("dayPosition", 0);
				this.week_day = getIntent().getStringExtra("dayOfWeek");

				// An empty token extra counts as absent, so the session is checked instead.
				if (getIntent().hasExtra(UserData.KEY_TOKEN) && Utils.isNotEmpty(getIntent().getStringExtra(UserData.KEY_TOKEN))) {
					this.tokenId = getIntent().getStringExtra(UserData.KEY_TOKEN);
				} else {
					HashMap<String, String> sessionData = SessionProvider.sessionManager(this);
					// The session token is read only when the session map holds more than one
					// entry. Otherwise tokenId stays null and is appended as "null" in the token
					// form of the request.
					if (sessionData.size() > 1) {
						this.tokenId = sessionData.get(UserData.KEY_TOKEN);
					}
				}

				// With an empty course id no load starts, and the progress dialog is never shown.
				if (Utils.isNotEmpty(course_uniqueId)) {
					showProgressDialog();
					this.mBookDetailTask = new CourseDetailLoadTask(course_uniqueId, true);
					// setupRequest runs on this thread and reads location_id, selectedDay,
					// course_uniqueId and tokenId as they stand at this moment.
					mBookDetailTask.run(mBookDetailTask.setupRequest());
				}
			}
		}

	}

	/**
	 * month is 1-based. For example, month 3 reads index 2, the third month name in the app
	 * locale. A value of 0 or below throws ArrayIndexOutOfBoundsException, which the caller's
	 * catch absorbs.
	 */
	public String getMonth(int month) {
		return new DateFormatSymbols(
				LocaleUtils.getInstance().getLocale(this)).getMonths()[month - 1];
	}

	/**
	 * Can run several times: once after the detail load, and again after each confirm reply. It
	 * therefore re-resolves the views and rebuilds every state from the current maps on each call.
	 */
	@Override
	public void onCreateContentView() {
		// The counts default to empty strings, so a source without them leaves systemStatus empty
		// and the booking layout hidden.
		String booked = "", queue = "", available = "", isBookable = "", closed = "", userStatus = "", systemStatus = "";

		// The view references are looked up again on every render before any text is set.
		bookNowView = resolveLayoutElements(bookNowView);
		String course_name = bookingMap.get("name");
		String course_hour = bookingMap.get("hour");
		String course_hourStop = bookingMap.get("hour_stop");
		String course_area = bookingMap.get("area");
		String course_image = bookingMap.get("image");
		String date = bookingMap.get("date");

		tvUserAction.setText(getString(R.string.booking_user_action));
		tvHeaderAvailability
				.setText(getString(R.string.course_availability_text));

		String dayOfMonth = null;
		String monthText = null;
		try {
			// Splits the date on "-". In year-month-day order the first token has four characters,
			// so the day is the third token. In day-month-year order the third token has four
			// characters, so the day is the first token. The month is always the middle token.
			StringTokenizer tokenizer = new StringTokenizer(date, "-");
			Locale current = LocaleUtils.getInstance().getLocale(this);
			current.getLanguage();
			current.getCountry();

			// With any count of tokens other than three, the day and month stay null and the views
			// are given null text.
			if (tokenizer.countTokens() == 3) {
				String firstToken = tokenizer.nextToken();
				String secondToken = tokenizer.nextToken();
				String thirdToken = tokenizer.nextToken();

				if (!(firstToken == null) && !(secondToken == null)
						&& !(thirdToken == null)) {
					monthText = secondToken;

					// The year can be either the first or the last token
					if (firstToken.length() == 4) {
						dayOfMonth = thirdToken;
					} else if (thirdToken.length() == 4) {
						dayOfMonth = firstToken;
					}
				}
			}

			// A month token "03" parses as 3.0 and then 3, so getMonth(3) returns the month name,
			// which is cut to three letters and uppercased (e.g. "MAR" in English). A non-numeric
			// token throws before either text view is set.
			if (monthText != null) {
				monthText = getMonth((int) Float.parseFloat(monthText));

				if (monthText != null) {

					if (monthText.length() > 3) {
						monthText = monthText.substring(0, 3);
					}

					monthText = monthText.toUpperCase();
				}
			}

			tvDayOfMonth.setText(dayOfMonth);
			tvMonth.setText(monthText);

		} catch (Exception exception) {
			// Any failure here, including a null date passed to StringTokenizer, leaves the day
			// and month views unchanged, and rendering continues.
			exception.printStackTrace();
		}

		tvHourRange.setText(course_hour.concat(" - ").concat(course_hourStop));
		tvRoomHeld.setText(Utils.capitalizeFirstLetters(course_area));

		// A non-empty responseMap means a confirm reply has arrived. A reply holding both code and
		// message is treated as an error. Any other reply is read for its counts.
		if (responseMap != null && responseMap.size() > 0) {

			// Codes 110, 108 and 120 get their own title and message resources. Any other code
			// shows the server's own message. Every error alert uses the "-ve" icon, and its OK
			// button leaves the screen.
			if (responseMap.containsKey("code")
					&& responseMap.containsKey("message")) {

				if (responseMap.get("code") != null
						&& responseMap.get("message") != null) {

					if (responseMap.get("code").equals("110")) {
						String message = responseMap
								.get("message");
						onBookingAlert(R.string.text_title_for_error_110,
								R.string.text_message_for_error_110, null,
								"-ve");
					} else if (responseMap.get("code").equals("108")) {
						String message = responseMap
								.get("message");
						onBookingAlert(R.string.text_title_for_error_108,
								R.string.text_message_for_error_108, null,
								"-ve");
					} else if (responseMap.get("code").equals("120")) {
						String message = responseMap
								.get("message");
						onBookingAlert(R.string.text_title_for_error_120,
								R.string.text_message_for_error_120, null,
								"-ve");
					} else {
						// If any other alert, we should just show them a
						// normal alert, not a specific one based on the
						// code.
						String message = responseMap
								.get("message");
						onBookingAlert(R.string.booking_success_title, R.string.error, message, "-ve");
					}
				}

			} else {
				// The reply names its counts differently from the course detail. closed is fixed
				// to "0", so a reply can never lead to closed_system.
				booked = responseMap.get("reservation_count");
				queue = responseMap.get("queue_count");
				available = responseMap.get("available_units");
				isBookable = responseMap.get("is_bookable");
				closed = "0";
				userStatus = responseMap.get("user_status");
				boolean isBookedCorrectly = "1".equals(responseMap.get("published"));

				// A user_status of "booked" in the reply marks the booking as done, whatever the
				// system status turns out to be.
				if ("booked".equalsIgnoreCase(userStatus)) {
					isBookingDone = true;
				}

				if (isBookingDone) {

					// Closes the open BookingDetailActivity, if there is one, so that backIntent
					// can start a fresh one.
					if (BookingDetailActivity.getDetailActivity() != null) {
						BookingDetailActivity.getDetailActivity().finish();
					}

					// The weekday array has eight entries, with index 1 for Sunday, so selectedDay
					// must be 0 to 6. For example, "1" reads index 2, Monday, in the default
					// locale. A non-numeric selectedDay throws here.
					String day = Utils.capitalizeFirstLetters(new DateFormatSymbols(
							Locale.getDefault()).getWeekdays()[Integer
							.valueOf(this.selectedDay) + 1]);
					backIntent = new Intent(this,
							BookingDetailActivity.class);
					backIntent.putExtra("uniqueid", this.course_uniqueId);
					backIntent.putExtra("full_detail", true);
					backIntent.putExtra("dayOfWeek", day);
					backIntent.putExtra("selectedDay", this.selectedDay);
					backIntent.putExtra("dayPosition", this.dayPosition);
					backIntent.putExtra("defaultLocation", location_id);
					backIntent.putExtra(UserData.KEY_TOKEN, tokenId);
					backIntent.putExtra("actionDone", "yes");
				}

			}

		} else {
			// Before any reply, the counts come from the course detail and the booking is treated
			// as not done.
			booked = bookingMap.get("booked");
			queue = bookingMap.get("queue");
			available = bookingMap.get("available");
			isBookable = bookingMap.get("is_bookable");
			closed = bookingMap.get("closed");
			userStatus = bookingMap.get("user_status");
			isBookingDone = false;
		}

		try {

			// isNumeric accepts digits only, so an empty, signed or decimal count skips the status
			// and hides the layout. For example, is_bookable "yes", closed "0", available "3" and
			// queue "0" give available_system.
			if (Utils.isNotEmpty(queue) && Utils.isNotEmpty(available)
					&& StringUtils.isNumeric(queue)
					&& StringUtils.isNumeric(available)) {
				int q = Integer.valueOf(queue);
				int a = Integer.valueOf(available);

				if (Utils.isNotEmpty(isBookable) && Utils.isNotEmpty(closed)
						&& (a + q) > -1) {
					systemStatus = getSystemStatus(isBookable, closed, a, q);
				}
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		Logger.onChannel(Channel.DEBUG,
				"# USER STATUS: " + userStatus + " SYSTEM STATUS: "
						+ systemStatus);

		// The booking block is shown only for available_system or queued_system. Any other status
		// hides it in the final else branch.
		if (StringUtils.isEmpty(systemStatus))
			this.bookingLayout.setVisibility(View.GONE);

		if (systemStatus.equalsIgnoreCase("available_system")
				|| systemStatus.equalsIgnoreCase("queued_system")) {
			this.bookingLayout.setVisibility(View.VISIBLE);

			if (Utils.isNotEmpty(course_image)) {
				this.courseImageContainer.setVisibility(View.VISIBLE);
				// The size is density times the configured width and height, rounded. For example,
				// density 2 with width 45 and height 45 gives "90x90c". A missing or non-numeric
				// setting makes parseInt throw, and the default stays in place.
				String thumbSize = "90x90c";
				try {
					thumbSize = String
							.valueOf(Math
									.round(density
											* Integer
													.parseInt(IPConstants.app_settings
															.get("app_std_table_row_image_width"))))
							+ "x"
							+ String.valueOf(Math
									.round(density
											* Integer
													.parseInt(IPConstants.app_settings
															.get("app_std_table_row_image_height"))))
							+ "c";
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				// The URL is the CDN base, the app's user_id resource, the thumbnail size and the
				// image name, joined by slashes.
				String url = IPConstants.getKeySafely("base_cdn")
						+ getResources().getString(R.string.user_id) + "/"
						+ thumbSize + "/" + course_image;

				// The border defaults to 5 unless the configured value parses as an integer.
				int border = 5;

				if (IPConstants.app_settings.containsKey("app_std_circular_image_border")) {
					if (IPConstants.getKeySafely("app_std_circular_image_border") != null) {
						try {
							border = Integer
									.parseInt(IPConstants.app_settings.get("app_std_circular_image_border"));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}

				// A render after a confirm reply would otherwise start a second loader on the same
				// image view.
				if (mLoadImageTask != null) {
					mLoadImageTask.cancel(true);
				}
				mLoadImageTask = new LoadImageForBooking(getActivity(), border, userStatus, true);
				// The image URL travels on the view's tag, because the task receives only the
				// view.
				this.course_image.setTag(url);
				mLoadImageTask.execute(this.course_image);
			} else {
				this.courseImageContainer.setVisibility(View.GONE);
			}

			this.tvCourseName.setText(course_name != null ? course_name
					.toUpperCase() : "");
			String location_name = "";

			// The location name is the first column of the first row for this id in the local
			// database. When no row matches, the location text is left unchanged.
			if (this.location_id != null && !this.location_id.equals("")) {
				Cursor cursor = mDatabaseHelper
						.getLocationNameById(this.location_id);
				cursor.moveToFirst();

				if (cursor.getCount() > 0) {
					location_name = cursor.getString(0);
					tvLocationHeld.setText(Utils.capitalizeFirstLetters(location_name));
				}

				Utils.manageCursor(cursor);
			}

			this.tv_booked_number.setText(booked);
			this.tv_queue_number.setText(queue);
			this.tv_available_number.setText(available);
			this.tv_queue_status.setText(getString(R.string.text_enqueued_items_number));
			this.tv_booked_status.setText(getString(R.string.text_booked_items_number));
			this.tv_available_status
					.setText(getString(R.string.text_available_items_number));

			// The counts start at -1, so a value that fails to parse never selects a singular
			// label. The finally block runs in both cases.
			int bookedCount = -1;
			int availableCount = -1;
			try {
				bookedCount = Integer.valueOf(booked);
				availableCount = Integer.valueOf(available);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} finally {

				// In an Italian locale, a booked count of 0 or 1 uses the singular booked label.
				if (bookedCount > -1
						&& bookedCount < 2
						&& (LocaleUtils.getInstance().getLocale(this.mContext).equals(Locale.ITALY) || LocaleUtils
								.getInstance().getLocale(this.mContext).equals(
										Locale.ITALIAN))) {
					this.tv_booked_status
							.setText(getString(R.string.text_booked_items_number_singular));
				}

				// In an Italian locale, an available count of exactly 1 uses the singular
				// available label.
				if (availableCount > 0
						&& availableCount < 2
						&& (LocaleUtils.getInstance().getLocale(this.mContext).equals(Locale.ITALY) || LocaleUtils
								.getInstance().getLocale(this.mContext).equals(
										Locale.ITALIAN))) {
					this.tv_available_status
							.setText(getString(R.string.booking_status_available_singular));
				}

			}

			String font;
			int color;
			Typeface custom_font;

			// Normal, bold and italic fonts apply to separate groups of views. Each group keeps
			// its layout typeface when its setting key is absent.
			if (IPConstants.app_settings
					.containsKey("app_std_booking_texts_font_normal")) {
				font = IPConstants
						.getKeySafely("app_std_booking_texts_font_normal");
				custom_font = FontManager.getInstance(mContext).getFont(font);
				this.tvUserAction.setTypeface(custom_font);
				this.tvDayOfMonth.setTypeface(custom_font);
				this.tvMonth.setTypeface(custom_font);
				this.tvHeaderAvailability.setTypeface(custom_font);
				this.tv_booked_number.setTypeface(custom_font);
				this.tv_queue_number.setTypeface(custom_font);
				this.tv_available_number.setTypeface(custom_font);
				this.tv_booked_status.setTypeface(custom_font);
				this.tv_queue_status.setTypeface(custom_font);
				this.tv_available_status.setTypeface(custom_font);
			}

			// BOLD TYPEFACE
			if (IPConstants.app_settings
					.containsKey("app_std_booking_texts_font_bold")) {
				font = IPConstants
						.getKeySafely("app_std_booking_texts_font_bold");
				custom_font = FontManager.getInstance(mContext).getFont(font);
				this.tvCourseName.setTypeface(custom_font);
				this.tvHourRange.setTypeface(custom_font);
			}

			if (IPConstants.app_settings
					.containsKey("app_std_booking_texts_font_italic")) {
				font = IPConstants
						.getKeySafely("app_std_booking_texts_font_italic");
				custom_font = FontManager.getInstance(mContext).getFont(font);
				this.tvLocationHeld.setTypeface(custom_font);
				this.tvRoomHeld.setTypeface(custom_font);
			}

			// START COLORING
			if (IPConstants.app_settings
					.containsKey("app_std_booking_texts_color_gray")) {

				if (IPConstants
						.getKeySafely("app_std_booking_texts_color_gray") != null) {
					color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_texts_color_gray"));
				} else {
					color = Color.GRAY;
				}
			} else {
				color = Color.GRAY;
			}

			// Gray is used when the setting is absent or resolves to null.
			this.tvDayOfMonth.setTextColor(color);
			this.tvMonth.setTextColor(color);
			this.tvHourRange.setTextColor(color);
			this.tvRoomHeld.setTextColor(color);

			// The background colors are changed only when configured. Otherwise the layout's own
			// background stays.
			if (IPConstants.app_settings
					.containsKey("app_std_booking_layout_bg_color")) {

				if (IPConstants
						.getKeySafely("app_std_booking_layout_bg_color") != null) {
					color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_layout_bg_color"));
					this.confirmBookingLayout.setBackgroundColor(color);
				}
			}

			if (IPConstants.app_settings
					.containsKey("app_std_booking_layout_booknow_bg_color")) {

				if (IPConstants
						.getKeySafely("app_std_booking_layout_booknow_bg_color") != null) {
					color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_layout_booknow_bg_color"));
					this.bookingLayout.setBackgroundColor(color);
				}
			}

			if (IPConstants.app_settings
					.containsKey("app_std_booking_layout_line_color")) {

				if (IPConstants
						.getKeySafely("app_std_booking_layout_line_color") != null) {
					color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_layout_line_color"));
					// One line color paints all eight separator bars.
					this.bar1.setBackgroundColor(color);
					this.bar2.setBackgroundColor(color);
					this.bar3.setBackgroundColor(color);
					this.bar4.setBackgroundColor(color);
					this.bar5.setBackgroundColor(color);
					this.bar6.setBackgroundColor(color);
					this.bar7.setBackgroundColor(color);
					this.bar8.setBackgroundColor(color);
				}
			}

			if (IPConstants.app_settings
					.containsKey("app_std_booking_booked_item_color")) {

				if (IPConstants.getKeySafely("app_std_booking_booked_item_color") != null) {
					color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_booked_item_color"));
				} else {
					color = Color.GRAY;
				}
			} else {
				color = Color.GRAY;
			}

			// Each count uses one color for both the number's text and its rounded status label.
			// Gray is the fallback for booked, yellow for queue and green for available.
			this.tv_booked_number.setTextColor(color);
			Utils.drawRoundedView(this.tv_booked_status, 16, color, color, 2);

			if (IPConstants.app_settings.containsKey("app_std_booking_queue_item_color")) {

				if (IPConstants.getKeySafely("app_std_booking_queue_item_color") != null) {
					color = ColorParser.parseColor(IPConstants.app_settings
									.get("app_std_booking_queue_item_color"));
				} else {
					color = Color.YELLOW;
				}
			} else {
				color = Color.YELLOW;
			}

			this.tv_queue_number.setTextColor(color);
			Utils.drawRoundedView(this.tv_queue_status, 16, color, color, 2);

			if (IPConstants.app_settings
					.containsKey("app_std_booking_available_item_color")) {
				if (IPConstants
						.getKeySafely("app_std_booking_available_item_color") != null) {
					color = ColorParser
							.parseColor(IPConstants.app_settings
									.get("app_std_booking_available_item_color"));
				} else {
					color = Color.GREEN;
				}
			} else {
				color = Color.GREEN;
			}

			this.tv_available_number.setTextColor(color);
			Utils.drawRoundedView(this.tv_available_status, 16, color, color, 2);

			// END COLORING
			if (this.actionButton != null && systemStatus != null
					&& userStatus != null) {
				// systemStatus is never null at this point, so only a missing action button in the
				// layout skips handleActionButton. The current haveNet value decides whether the
				// button can be clicked.
				Logger.onChannel(Channel.DEBUG, "# ENTRO IN HANDLE");
				this.actionButton = handleActionButton(this.actionButton,
						systemStatus, userStatus, this.haveNet);
			} else {
				Logger.onChannel(Channel.DEBUG, "# NON ENTRO IN HANDLE");
			}
		} else {
			this.bookingLayout.setVisibility(View.GONE);
		}

		// Bars 5 and 8 are forced visible on every render. The container is shown last, which
		// undoes the hiding done in onRefreshContentView.
		this.findViewById(R.id.bar5).setVisibility(View.VISIBLE);
		this.findViewById(R.id.bar8).setVisibility(View.VISIBLE);
		hideProgressDialog();
        confirmBookingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The token is stored in preferences under "auth_success".
	 */
	private String getIn4UToken() {
		return mAppPreference.getString("auth_success");
	}

	/**
	 * Flattens the top-level keys of the detail JSON into one map. Four keys get special handling:
	 * trainers, activities, gallerypreview and booking_options. Returns a one-element list, or
	 * null on any exception. optString never yields null, which matters because ConcurrentHashMap
	 * rejects null values.
	 */
	@Override
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseDetailJSON(String response) {
		ConcurrentHashMap<String, String> courseMap = null;
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> jsonParsedData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		try {
			JSONObject jsonObject = new JSONObject(response);
			Iterator<String> data = jsonObject.keys();
			courseMap = new ConcurrentHashMap<String, String>();

			while (data.hasNext()) {
				String key = data.next();

				if (!key.equalsIgnoreCase("trainers") && !key.equalsIgnoreCase("activities") && !key.equalsIgnoreCase("gallerypreview") && !key.equalsIgnoreCase("booking_options")) {

					if (!key.equalsIgnoreCase("is_bookable")) {
						courseMap.put(key, jsonObject.optString(key));
					} else {

						// An is_bookable value of "1" is not copied into the map. Any other value
						// stores "NO" and blanks the count and user fields, so the status becomes
						// free_system.
						if (key.equalsIgnoreCase("is_bookable") && !jsonObject.optString(key).equals("1")) {
							courseMap.put("is_bookable", "NO");
							courseMap.put("available", "");
							courseMap.put("booked", "");
							courseMap.put("queue", "");
							courseMap.put("booking_id", "");
							courseMap.put("user_status", "");
							courseMap.put("checked_in", "");
							courseMap.put("user_can_checkin", "");
						}
					}

				} else if (key.equalsIgnoreCase("booking_options")) {
					// The booking_options entries are copied into the course map at the top level.
					// Each entry also sets is_bookable to "yes", so an empty options object sets
					// nothing.
					JSONObject optionsJSONObject = jsonObject.getJSONObject(key);
					Iterator<String> optinsKey = optionsJSONObject.keys();

					while (optinsKey.hasNext()) {
						String nestedKey = optinsKey.next();
						courseMap.put(nestedKey, optionsJSONObject.optString(nestedKey));
						courseMap.put("is_bookable", "yes");
					}

				} else if (key.equalsIgnoreCase("trainers")) {
					// The trainer list is replaced rather than appended to, so only the last parse
					// survives.
					mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

					JSONArray trainers = jsonObject.getJSONArray(key);

					for (int i = 0; i < trainers.length(); i++) {
						JSONObject tObject = trainers.getJSONObject(i);
						Iterator<String> tKey = tObject.keys();
						ConcurrentHashMap<String, String> trainerMap = new ConcurrentHashMap<String, String>();

						while (tKey.hasNext()) {
							String nestedKey = tKey.next();
							trainerMap.put(nestedKey, tObject.optString(nestedKey));
							// Each trainer is tagged with the course's uniqueid as it has been
							// read so far in the key iteration.
							trainerMap.put("course_uniqueid", courseMap.get("uniqueid"));
						}

						mTrainers.add(trainerMap);
					}
				} else if (key.equalsIgnoreCase("activities")) {
					mSchedules = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

					JSONArray schedules = jsonObject.getJSONArray(key);

					for (int i = 0; i < schedules.length(); i++) {
						JSONObject sObject = schedules.getJSONObject(i);
						Iterator<String> sKey = sObject.keys();
						ConcurrentHashMap<String, String> scheduleMap = new ConcurrentHashMap<String, String>();

						while (sKey.hasNext()) {
							String nestedKey = sKey.next();
							scheduleMap.put(nestedKey,sObject.optString(nestedKey));
						}

						mSchedules.add(scheduleMap);
					}
				} else if (key.equalsIgnoreCase("gallerypreview")) {
					// The gallery entries are appended to the inherited mGalleryImages list.
					JSONArray slides = jsonObject.getJSONArray(key);

					for (int i = 0; i < slides.length(); i++) {
						String nestedValue = slides.optString(i);
						mGalleryImages.add(nestedValue);
					}
				}

			}

			// Even when the JSON object has no keys, the result still holds one map, which is
			// empty.
			jsonParsedData.add(courseMap);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return jsonParsedData;
	}

	/**
	 * Merges the entries of the "error" object and the "data" object into one map. A "data" value
	 * that is not a JSON object is ignored. Returns a one-element list, or null on any exception.
	 */
	@SuppressWarnings("unchecked")
	public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> parseResponseJSON(String response) {
		ConcurrentHashMap<String, String> courseMap = null;
		JSONObject jsonObject = null;
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> jsonParsedData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
		String code = "";
		String message = "";

		try {
			jsonObject = new JSONObject(response);
			Iterator<String> data = jsonObject.keys();
			courseMap = new ConcurrentHashMap<String, String>();

			while (data.hasNext()) {
				String key = data.next();

				// The code and message fields inside "error" become the map's code and message,
				// which onCreateContentView turns into an error alert.
				if (key.equalsIgnoreCase("error")) {

					if (!jsonObject.isNull(key)) {
						JSONObject innerObj = jsonObject
								.getJSONObject(key);
						Iterator<String> innerData = innerObj.keys();

						while (innerData.hasNext()) {
							String nestedkey = innerData.next();
							courseMap.put(nestedkey,
									innerObj.optString(nestedkey));
						}
					}
				} else if (key.equalsIgnoreCase("data")) {

					if (!jsonObject.isNull(key)) {
						Object object = jsonObject.get(key);

						if (object instanceof JSONObject) {
							JSONObject innerObj = jsonObject
									.getJSONObject(key);
							Iterator<String> innerData = innerObj.keys();

							while (innerData.hasNext()) {
								String nestedkey = innerData.next();
								courseMap.put(nestedkey,
										innerObj.optString(nestedkey));
							}
						}
					}

				} else {

					// Top-level code and message are kept apart from the map and only trigger the
					// alert below.
					if (key.equalsIgnoreCase("code")) {
						code = jsonObject.optString(key);
					} else if (key.equalsIgnoreCase("message")) {
						message = jsonObject.optString(key);
					}
				}
			}

			// Resource 0 is passed as the message, but the non-empty server message takes
			// precedence in onBookingAlert.
			if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(message)) {
				onBookingAlert(R.string.booking_success_title, 0, message, "-ve");
			}

			jsonParsedData.add(courseMap);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return jsonParsedData;
	}

	/**
	 * Reloads the course from the local activities-planning table and renders again. The container
	 * stays hidden until onCreateContentView shows it.
	 */
	private void onRefreshContentView(String course_uniqueId) {
		showProgressDialog();
		this.confirmBookingLayout.setVisibility(View.GONE);
		Cursor c = null;
		mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

		if (course_uniqueId != null && course_uniqueId.trim().length() != 0) {
			c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, course_uniqueId);
			c.moveToFirst();

			if (c.getCount() > 0) {
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> jsonParsedData = converter(c);
				this.bookingMap = new ConcurrentHashMap<String, String>();

				if (jsonParsedData != null && jsonParsedData.size() > 0) {
					this.bookingMap = jsonParsedData.get(0);
					runOnUiThread(new Runnable() {
						public void run() {
							onCreateContentView();
						}
					});
				}
			}
		}

		Utils.manageCursor(c);
	}

	/**
	 * Sets the action button from the system status and user status, and returns the same button.
	 */
	private CustomButton handleActionButton(CustomButton bookingButton, String status_system,
			String status_booked, boolean req_in_action) {
		Logger.onChannel(Channel.DEBUG, "# RESPONSE MAP 2 : " + this.userBookedCorrectlyAlt);

		if (bookingButton != null) {
			if (status_system != null && status_booked != null) {

				// Right after a successful confirm, a user status still reading "available" is
				// read as "booked" or "enqueued", depending on the system status, and the one-shot
				// flag is cleared.
				if (this.userBookedCorrectlyAlt) {

					if (status_system.equalsIgnoreCase("available_system")
							&& status_booked.equalsIgnoreCase("available")) {
						status_booked = "booked";
						this.isBookingDone = true;
					} else if (status_system.equalsIgnoreCase("queued_system")
							&& status_booked.equalsIgnoreCase("available")) {
						status_booked = "enqueued";
						this.isBookingDone = true;
					}

					this.userBookedCorrectlyAlt = false;
				}

				// When the screen was opened with "justLogin" and the user is already booked, the
				// button is hidden and backIntent is prepared, without an alert.
				if (status_booked.equalsIgnoreCase("booked")
						&& getIntent().hasExtra("justLogin")) {
					bookingButton.setVisibility(View.GONE);
					tvUserAction
							.setText(getString(R.string.text_message_of_booking_status1));
					this.isBookingDone = true;

					if (isBookingDone) {

						if (BookingDetailActivity.getDetailActivity() != null) {
							BookingDetailActivity.getDetailActivity().finish();
						}

						String day = Utils.capitalizeFirstLetters(new DateFormatSymbols(
								Locale.getDefault()).getWeekdays()[Integer
								.valueOf(this.selectedDay) + 1]);
						backIntent = new Intent(this,
								BookingDetailActivity.class);
						backIntent.putExtra("uniqueid", this.course_uniqueId);
						backIntent.putExtra("full_detail", true);
						backIntent.putExtra("dayOfWeek", day);
						backIntent.putExtra("selectedDay", this.selectedDay);
						backIntent.putExtra("dayPosition", this.dayPosition);
						backIntent.putExtra("defaultLocation", location_id);
						backIntent.putExtra(UserData.KEY_TOKEN, tokenId);
						backIntent.putExtra("actionDone", "yes");
					}
				} else if (status_system.equalsIgnoreCase("available_system")
						&& status_booked.equalsIgnoreCase("available")) {
					// The button's tag is the task name that positiveListener sends: "bookitem" to
					// reserve, "enqueueitem" to join the queue.
					bookingButton
							.setText(getString(R.string.btn_confirm_booking));
					bookingButton.setTextColor(Color.WHITE);
					bookingButton.setTag("bookitem");
					bookingButton.setOnClickListener(this.positiveListener);
					bookingButton.setBackgroundStateColors("reserve", true,	false);
				} else if (status_system.equalsIgnoreCase("queued_system")
						&& status_booked.equalsIgnoreCase("available")) {
					bookingButton
							.setText(getString(R.string.btn_confirm_to_enqueue));
					bookingButton.setTextColor(Color.BLACK);
					bookingButton.setTag("enqueueitem");
					bookingButton.setOnClickListener(this.positiveListener);
					bookingButton.setBackgroundStateColors("enqueue", true, false);
				} else if (status_booked.equalsIgnoreCase("booked")) {
					bookingButton.setVisibility(View.GONE);
					tvUserAction
							.setText(getString(R.string.text_message_of_confirmation1));
					onBookingAlert(R.string.booking_success_title,
							R.string.text_message_of_confirmation1, "", "+ve");
				} else if (status_booked.equalsIgnoreCase("enqueued")) {
					bookingButton.setVisibility(View.GONE);
					tvUserAction
							.setText(getString(R.string.text_message_of_confirmation2));
					onBookingAlert(R.string.booking_success_title,
							R.string.text_message_of_confirmation2, "", "+ve");
				}

				// The button is clickable and enabled only when req_in_action is true. Any user
				// status not matched above leaves the button's text and listener as they were.
				bookingButton.setClickable(req_in_action);
				bookingButton.setEnabled(req_in_action);
			} else {
				bookingButton.setVisibility(View.GONE);
			}
		}

		return bookingButton;
	}

	/**
	 * Looks up "app_std_btn_color_" followed by the id. For example, "reserve" reads
	 * app_std_btn_color_reserve. Falls back to light gray when the key is absent or null.
	 */
	protected int getActionBtnColor(String sColorID) {
		String color;
		int colorHex = Color.LTGRAY;
		sColorID = "app_std_btn_color_".concat(sColorID);

		if (IPConstants.app_settings.containsKey(sColorID)) {
			if (IPConstants.getKeySafely(sColorID) != null) {
				color = IPConstants.getKeySafely(sColorID);
				colorHex = ColorParser.parseColor(color);
			}
		}

		return colorHex;
	}

	/**
	 * Maps bookability, the closed flag and the counts to a status string. A non-bookable course
	 * gives free_system, and a closed one gives closed_system. No availability with a queue of 0
	 * or more gives queued_system, available above 0 gives available_system, and anything else
	 * gives other_system.
	 */
	private String getSystemStatus(String isBookable, String closed,
			int available, int queued) {
		String systemStatus = "";

		if (Utils.isNotEmpty(isBookable)
				&& (isBookable.equalsIgnoreCase("yes") || isBookable
						.equals("1"))) {
			// Only "1" counts as closed; an empty flag is read as "0".
			closed = TextUtils.isEmpty(closed) ? "0" : closed;

			if (closed.equals("1")) {
				systemStatus = "closed_system";
			} else if (available == 0 && queued >= 0) {
				systemStatus = "queued_system";
			} else if (available > 0) {
				systemStatus = "available_system";
			} else {
				systemStatus = "other_system";
			}

		} else {
			systemStatus = "free_system";
		}

		return systemStatus;
	}

	/**
	 * Binds every view field from the inflated layout and returns the same view. A cast failure is
	 * caught, leaving the fields not yet reached as they were before.
	 */
	private View resolveLayoutElements(View view) {
		try {
			if(view != null) {
				this.confirmBookingLayout = (LinearLayout) view.findViewById(R.id.body_container);
				this.bookingLayout = (LinearLayout) view.findViewById(R.id.layout_book_now);
				this.courseImageContainer = (RelativeLayout)view.findViewById(R.id.course_image_container);
				this.course_image = (CircularImageView)view.findViewById(R.id.course_image);
				this.tvUserAction = (TextView) view
						.findViewById(R.id.title_book_now);
				this.tvCourseName = (TextView) view
						.findViewById(R.id.course_title);
				this.tvLocationHeld = (TextView) view
						.findViewById(R.id.course_subtitle);
				this.tvDayOfMonth = (TextView) view
						.findViewById(R.id.tvDayOfMonth);
				this.tvMonth = (TextView) view.findViewById(R.id.tvMonth);
				this.tvHourRange = (TextView) view.findViewById(R.id.tvHourRange);
				this.tvRoomHeld = (TextView) view.findViewById(R.id.tvRoomHeld);
				this.tvHeaderAvailability = (TextView) view
						.findViewById(R.id.tvHeaderAvailability);
				this.tv_booked_number = (TextView) view
						.findViewById(R.id.booked_number);
				this.tv_booked_status = (TextView) view
						.findViewById(R.id.booked_status);
				this.tv_queue_number = (TextView) view
						.findViewById(R.id.queue_number);
				this.tv_queue_status = (TextView) view
						.findViewById(R.id.queue_status);
				this.tv_available_number = (TextView) view
						.findViewById(R.id.available_number);
				this.tv_available_status = (TextView) view
						.findViewById(R.id.available_status);
				this.bar1 = view.findViewById(R.id.bar1);
				this.bar2 = view.findViewById(R.id.bar2);
				this.bar3 = view.findViewById(R.id.bar3);
				this.bar4 = view.findViewById(R.id.bar4);
				this.bar5 = view.findViewById(R.id.bar5);
				this.bar6 = view.findViewById(R.id.bar6);
				this.bar7 = view.findViewById(R.id.bar7);
				this.bar8 = view.findViewById(R.id.bar8);
				this.actionButton = (CustomButton) view
						.findViewById(R.id.booking_action_btn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * Starts the confirm request for the action stored in the button's tag.
	 */
	private View.OnClickListener positiveListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Repeated taps are ignored until the flag is reset.
			if (!isButtonClicked) {
				isButtonClicked = true;

				if (haveNetConnection()) {
					haveNet = true;
					String action = "";

					try {

						// Any running detail load is cancelled before the confirm request is sent.
						if (mBookDetailTask != null) {
							mBookDetailTask.cancel(true);
						}

						action = (String) v.getTag();
						mConfirmBookingTask = new ConfirmBookingTask(course_uniqueId, action, true);
						mConfirmBookingTask.run(mConfirmBookingTask.setupRequest());
					} catch(Exception e) {
						e.printStackTrace();
						isButtonClicked = false;
					}

				} else {
					haveNet = false;
					isButtonClicked = false;
					showOfflineToast3();
				}
			}

		}
	};

	/**
	 * Shows a dialog whose message is user_message when it is non-empty, and the message resource
	 * otherwise. msgType "+ve" picks the success icon, "-ve" the alert icon, and any other value
	 * shows no icon.
	 */
	private void onBookingAlert(int res_for_title, int res_for_message,
			String user_message, String msgType) {

		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(res_for_title);

			if (Utils.isEmpty(user_message)) {
				alert.setMessage(res_for_message);
			} else {
				alert.setMessage(user_message);
			}

			// Adding icon
			if (msgType.equalsIgnoreCase("+ve")) {
				alert.setIcon(R.drawable.icon_success);
			} else if (msgType.equalsIgnoreCase("-ve")) {
				alert.setIcon(R.drawable.icon_alert);
			}

			// Every alert's OK button closes the screen through onBackPressed, which may launch
			// backIntent.
			alert.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							onBackPressed();
						}
					});

			alert.show();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * super finishes this screen first. Then, if a booking was done, the detail screen is started
	 * with "isChild" set.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (this.isBookingDone && backIntent != null) {
			Logger.onChannel(Channel.DEBUG, "# CALLING BACK INTENT");
			this.backIntent.putExtra("isChild", true);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, backIntent);
		} else {
			Logger.onChannel(Channel.DEBUG, "# CALLING SUPER ON BACK PRESSED");
		}

	}

	/**
	 * Cancels all three tasks so that none of them renders into a destroyed screen.
	 */
	@Override
	protected void onDestroy() {

		if(this.mBookDetailTask != null) {
			mBookDetailTask.cancel(true);
		}

		if(this.mConfirmBookingTask != null) {
			mConfirmBookingTask.cancel(true);
		}

		if(this.mLoadImageTask != null) {
			mLoadImageTask.cancel(true);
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
	 * Loads the course detail for one course id and renders it on the UI thread.
	 */
	private class CourseDetailLoadTask extends AsyncTask {
		private String courseUniqueId = "";

		/**
		 * showDialog is not used; the base class always receives false.
		 */
		CourseDetailLoadTask(String courseUniqueId, boolean showDialog) {
			super(getActivity(), false);
			this.courseUniqueId = courseUniqueId;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> jsonParsedData) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		/**
		 * Online, the response is parsed with parseDetailJSON. Offline, the course row is read
		 * from the local table instead.
		 */
		@Override
		protected Void doInBackground(String... urls) {
			Logger.onChannel(Channel.DEBUG, "# COURSE DETAIL LOAD TASK DO IN BACKGROUND");
			// Credentials and tokens in the query are masked before logging
			Logger.onChannel(Channel.DEBUG, "# URL : " + urls[0].replaceAll("(pwd|token)=[^&]*", "$1=***"));

			if (haveNetConnection()) {
				String jsonResponse = queryRESTurl(getActivity(), urls[0],
						offlineBody, loadingDialog);
				Logger.onChannel(Channel.DEBUG, "# RESULT : " + jsonResponse);
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> jsonParsedData = parseDetailJSON(jsonResponse);
				// bookingMap is reset first, so if parsing fails it is left empty and no render is
				// scheduled.
				bookingMap = new ConcurrentHashMap<String, String>();

				if (jsonParsedData != null && jsonParsedData.size() > 0) {
					bookingMap = jsonParsedData.get(0);
					runOnUiThread(new Runnable() {
						public void run() {
							onCreateContentView();
						}
					});
				}

			} else {
				// The offline path renders only when the local table has a row for this course id.
				mTrainers = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
				Cursor c = null;

				if (StringUtils.isNotEmpty(this.courseUniqueId)) {
					c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING, this.courseUniqueId);
					c.moveToFirst();

					if (c.getCount() > 0) {
						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> jsonParsedData = converter(c);
						bookingMap = new ConcurrentHashMap<String, String>();

						if (jsonParsedData != null && jsonParsedData.size() > 0) {
							bookingMap = jsonParsedData.get(0);
							runOnUiThread(new Runnable() {
								public void run() {
									onCreateContentView();
								}
							});
						}
					}
				}

				Utils.manageCursor(c);
			}

			return null;
		}

		/**
		 * Builds the planner URL in one of three forms. With stored username, password and token,
		 * the credentials are URL-encoded. With the login mode but missing credentials, the
		 * request is anonymous. Without the login mode, the session token is used.
		 */
		@Override
		public String setupRequest() {
			String request;

			if (hasInForYouLogin()) {
				String usr = mAppPreference.getString("inforu_username");
				String pwd = mAppPreference.getString("inforu_passwrod");
				String in4uToken = getIn4UToken();
				String customerid = mAppPreference.getString("customerid");

				if (StringUtils.isNotEmpty(usr) && StringUtils.isNotEmpty(pwd)
						&& StringUtils.isNotEmpty(in4uToken)) {

					request = getBaseUrl("getplanner")
							+ "&location_id="
							+ location_id
							+ "&week_day="
							+ selectedDay
							+ "&uniqid="
							+ course_uniqueId
							+ "&in4u_token="
							+ in4uToken
							+ "&usr="
							+ Uri.encode(usr)
							+ "&pwd="
							+ Uri.encode(pwd)
							+ "&app_version=2";

				} else {

					request = getBaseUrl("getplanner")
							+ "&location_id="
							+ location_id
							+ "&week_day="
							+ selectedDay
							+ "&uniqid="
							+ course_uniqueId
							+ "&app_version=2"
							+ "&anonymous=1";
				}

				// Both branches above end in a literal parameter, so the separator added here is
				// always "&".
				if (customerid != null) {
					request = request + (!request.endsWith("?") ? "&" : "")
							+ "customerid=" + customerid;
				}

			} else {

				request = getBaseUrl("getplanner") + "&location_id="
						+ location_id + "&week_day=" + selectedDay
						+ "&uniqid=" + course_uniqueId + "&token=" + tokenId
						+ "&app_version=2";
			}

			return request;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			hideProgressDialog();
		}

	}

	/**
	 * Posts the chosen action for the course to the booking provider and renders the reply.
	 */
	private class ConfirmBookingTask extends AsyncTask {
		private String task;
		private String courseUniqueId = "";

		ConfirmBookingTask(String courseUniqueId, String task, boolean dialog) {
			super(getActivity(), dialog, R.string.data_sending_text);
			this.courseUniqueId = courseUniqueId;
			this.task = task;
		}

		/**
		 * Runs at the end of doInBackground, so the button can be used again before onPostExecute
		 * hides the dialog.
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> jsonParsedData) {
			isButtonClicked = false;
		}

		@Override
		public String setupRequest() {
			String request;
			request = getBaseUrl("bookingprovider.php?");
			return request;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		/**
		 * The POST parameters are userid, task, booking_id (the course id) and one of in4u_token
		 * or token, plus customerid when stored.
		 */
		@Override
		protected Void doInBackground(String... urls) {
			Logger.onChannel(Channel.DEBUG, "# CONFIRM BOOKING TASK DO IN BACKGROUND");
			Logger.onChannel(Channel.DEBUG, "# URL : " + urls[0]);

			HashMap<String, String> parameter = new HashMap<String, String>(4);
			parameter.put("userid", getResources().getString(R.string.user_id));
			parameter.put("task", this.task);
			parameter.put("booking_id", course_uniqueId);

			String customerId = null;

			if (hasInForYouLogin()) {
				parameter.put("in4u_token", getIn4UToken());
			} else {
				parameter.put("token", tokenId);
			}

			try {
				customerId = mAppPreference.getString("customerid");
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (customerId != null) {
				parameter.put("customerid", customerId);
			}

			for (Map.Entry<String, String> entry : parameter.entrySet()) {
				// Token values are masked before logging
				String loggedValue = entry.getKey().endsWith("token") ? "***" : entry.getValue();
				Logger.onChannel(Channel.DEBUG,"# BOOK NOW ACTIVITY CONFIRM CALL PARAM {" + entry.getKey()+ ", " + loggedValue + "}");
			}

			if (haveNetConnection()) {
				String jsonResponse = queryRESTurlPost(getActivity(), urls[0], parameter, offlineBody, loadingDialog);

				// The success flag is set before parsing, so the render scheduled below already
				// sees it.
				try {
					JSONObject responseObject = new JSONObject(jsonResponse);

					if (responseObject.has("status") && responseObject.optString("status") != null
							&& responseObject.optString("status").equalsIgnoreCase("success")) {
						userBookedCorrectlyAlt = true;
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}

				Logger.onChannel(Channel.DEBUG, "# RESULT : " + jsonResponse);
				CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mBookingData = parseResponseJSON(jsonResponse);

				// When parseResponseJSON fails, the reply is flattened with JSONUtils, and nested
				// values are turned into strings with toString. null values are passed to put.
				if (mBookingData == null) {
					try {
						JSONObject mBookingResponse = new JSONObject(jsonResponse);
						HashMap<String, Object> jsonData = JSONUtils.JSONObjectToHashMap(mBookingResponse);
						mBookingData = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();
						ConcurrentHashMap<String, String> stringData = new ConcurrentHashMap<String, String>();

						for (Map.Entry<String, Object> entry : jsonData.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue() != null ? entry.getValue().toString() : null;
							stringData.put(key, value);
						}

						mBookingData.add(stringData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Without a usable reply, responseMap keeps its earlier value and the screen is
				// not rendered again.
				if (mBookingData != null && mBookingData.size() > 0) {
					responseMap = mBookingData.get(0);
					runOnUiThread(new Runnable() {
						public void run() {
							onCreateContentView();
						}
					});

				}

			}

			Logger.onChannel(Channel.DEBUG, "# RESPONSE MAP 1 : " + responseMap.toString());
			// Reached online and offline alike, so the tap guard is always released.
			this.onPrePostExecute(null);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideProgressDialog();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			hideProgressDialog();
		}

	}

}
