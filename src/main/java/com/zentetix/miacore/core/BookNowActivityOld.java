/*
 * The screen starts hidden: onCreate reads the extras and the session token, then either reports
 * "nodata" or "nonet" or starts CourseLoadTask. The task parses the planner answer on its own
 * thread, then on the UI thread stores the first row in courseMap and calls onCreateContentView,
 * which shows the container and fills the title, the subtitle and the three contact buttons from
 * that row. courseMap is the state they share, and it stays null until a load succeeds. onDestroy
 * cancels a load still running.
 */
package com.zentetix.miacore.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Booking by request, for the courses that are not booked through the booking system
 * (BookingDetailActivity's "book now", shown when the course has a phone, SMS or e-mail contact):
 * it loads the course (getplanner by uniqid) and offers to call, text or e-mail the contact, the
 * message naming the course, the day (dayOfWeek) and the hours (timestart / timeend, in
 * milliseconds, else the course's hours).
 */
public final class BookNowActivityOld extends ZenteTixActivity {

	/**
	 * The "" defaults are replaced in onCreate; dayOfWeek stays "" when the extra is absent, so
	 * the subtitle and the message then name no day.
	 */
	private String course_uniqueId = "", dayOfWeek = "", tokenId;
	/**
	 * Milliseconds since the epoch, 0 when the extra is missing; getHours uses them only when both
	 * are positive.
	 */
	private long timeStart, timeEnd;
	/**
	 * The first parsed row of the planner answer, set on the UI thread; value() reads it.
	 */
	private ConcurrentHashMap<String, String> courseMap;
	private CourseLoadTask mCourseLoadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.onChannel(Channel.DEBUG, "# onCreate() " + getClass().getSimpleName());
		detailView = setContentView(R.layout.booking_request_layout, R.id.container);
		// It is made visible only in onCreateContentView, once the course has loaded.
		detailView.findViewById(R.id.container).setVisibility(View.GONE);

		Intent intent = getIntent();
		course_uniqueId = intent.getStringExtra("uniqueid");
		dayOfWeek = intent.hasExtra("dayOfWeek") ? intent.getStringExtra("dayOfWeek") : "";
		timeStart = intent.getLongExtra("timestart", 0);
		timeEnd = intent.getLongExtra("timeend", 0);
		// Without a login tokenId stays null and setupRequest leaves out "&token=".
		if (SessionProvider.haveLoginToken(this)) {
			tokenId = SessionProvider.getSessionToken(this);
		}

		if (Utils.isEmpty(course_uniqueId)) {
			handleExceptions(offlineBody, loadingDialog, "nodata");
		} else if (haveNetConnection()) {
			showProgressDialog();
			mCourseLoadTask = new CourseLoadTask();
			// run takes the URL setupRequest built; doInBackground receives it as urls[0].
			mCourseLoadTask.run(mCourseLoadTask.setupRequest());
		} else {
			handleExceptions(offlineBody, loadingDialog, "nonet");
		}
	}

	@Override
	public void onCreateContentView() {
		// Until a load has stored courseMap nothing is shown, and value() is never reached with a
		// null map.
		if (courseMap == null) {
			return;
		}
		detailView.findViewById(R.id.container).setVisibility(View.VISIBLE);
		final String name = value("name");
		final String hours = getHours();

		((TextView) detailView.findViewById(R.id.course_title)).setText(name);
		((TextView) detailView.findViewById(R.id.course_subtitle)).setText(Utils.capitalizeFirstLetter(dayOfWeek) + " " + hours);
		// The arguments fill the string resource in this order, so a course "Yoga" on "monday"
		// from 18:00 to 19:00 gives that name, that day and "18:00 - 19:00".
		final String message = getString(R.string.booking_request_message, name, dayOfWeek, hours);

		Button call = (Button) detailView.findViewById(R.id.btn_call);
		Button sms = (Button) detailView.findViewById(R.id.btn_sms);
		Button email = (Button) detailView.findViewById(R.id.btn_email);
		// Each contact is a key of the course row; an empty value hides its button.
		setContact(call, value("phone"), new Contact() {
			@Override
			public Intent intentFor(String phone) {
				return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			}
		});
		setContact(sms, value("sms"), new Contact() {
			@Override
			public Intent intentFor(String number) {
				// sms_body pre-fills the text in the messaging app.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
				intent.putExtra("sms_body", message);
				return intent;
			}
		});
		setContact(email, value("email"), new Contact() {
			@Override
			public Intent intentFor(String address) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
				intent.putExtra(Intent.EXTRA_SUBJECT, name);
				intent.putExtra(Intent.EXTRA_TEXT, message);
				return intent;
			}
		});
	}

	private interface Contact {
		Intent intentFor(String contact);
	}

	/** Shows the button only when the course has that contact; a tap opens the matching app. */
	private void setContact(Button button, final String contact, final Contact action) {
		if (Utils.isEmpty(contact)) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The contact is trimmed only here, when the button is tapped; with no app for
					// the intent the exception is caught and an error dialog shows.
					startActivity(action.intentFor(contact.trim()));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					showErrorDialog(getString(R.string.error));
				}
			}
		});
	}

	/**
	 * Missing keys give "" so setText and the string joins never show "null".
	 */
	private String value(String key) {
		String value = courseMap.get(key);
		return value != null ? value : "";
	}

	/** "HH:mm - HH:mm" from the extras, else the course's hour and hour_stop. */
	private String getHours() {
		if (timeStart > 0 && timeEnd > 0) {
			// Formatted in the default time zone, so start and end values for 18:00 and 19:30
			// local time give "18:00 - 19:30".
			SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
			return format.format(new Date(timeStart)) + " - " + format.format(new Date(timeEnd));
		}
		// Without hour_stop only the start hour shows, for example "18:00".
		String hourStop = value("hour_stop");
		return Utils.isNotEmpty(hourStop) ? value("hour") + " - " + hourStop : value("hour");
	}

	@Override
	protected void onDestroy() {
		if (mCourseLoadTask != null) {
			mCourseLoadTask.cancel(true);
		}
		super.onDestroy();
	}

	/** Loads the course: its name, hours and contacts. */
	private class CourseLoadTask extends AsyncTask {

		CourseLoadTask() {
			super(getActivity(), false);
		}

		@Override
		public String setupRequest() {
			// For id "abc" this appends "&uniqid=abc&token=<token>&app_version=2", or
			// "&uniqid=abc&app_version=2" when not logged in.
			return getBaseUrl("getplanner") + "&uniqid=" + course_uniqueId
					+ (Utils.isNotEmpty(tokenId) ? "&token=" + tokenId : "") + "&app_version=2";
		}

		@Override
		protected Void doInBackground(String... urls) {
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data = parseDetailJSON(
					queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideProgressDialog();
					// An empty answer, or a first row carrying an "error" key, counts as no data.
					if (data != null && data.size() > 0 && !data.get(0).containsKey("error")) {
						courseMap = data.get(0);
						onCreateContentView();
					} else {
						handleExceptions(offlineBody, loadingDialog, "nodata");
					}
				}
			});
			return null;
		}

		/**
		 * Left empty because doInBackground already posts its own UI update.
		 */
		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
		}
	}
}
