package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Rooms;

/** The booking jobs: timetable, booking and queue, cancelling, the log, courses, the booking login, hotel rooms. */
@RunWith(HttpClientRunner.class)
public class BookingJobsTest {

	private static final String BOOKINGS = "http://api.vendor.example/v2/";

	private Activity tabs;

	@After
	public void stopBackend() throws Exception {
		Backend.stop();
		Host.endProcess();
		BackendData.restore();
	}

	// ---- the jobs

	@Test
	public void slotsOfAPlaceAndDayAreShown() throws Exception {
		Activity days = moreRow(Host.openTab(launch(), 4), "Prenota un corso");
		// no place picked: the day selection shows the default one, Milan, and its days lead on
		assertTrue(Host.texts(days).toString(), Host.texts(days).contains("Punto Grill Milano"));
		tap(days, dayButton(DayOfWeek.MONDAY));
		Host.next(Host.WAIT_MS).findViewById(R.id.btnSkipLogin).performClick();
		Activity slots = Host.next(Host.WAIT_MS);
		Host.idle();

		List<String> texts = Host.texts(slots);
		assertTrue(texts.toString(), texts.contains("Corso Di Griglia Base"));
		assertTrue(texts.toString(), texts.contains("Barbecue Americano"));
		// Turin's Tuesday course is not on Milan's Mondays
		assertFalse(texts.toString(), texts.contains("Griglia vegetariana"));
	}

	@Test
	public void bookingSystemLoginKeepsASessionTheBackendKnows() throws Exception {
		Activity slots = loggedIn();

		assertTrue(Host.texts(slots).toString(), Host.texts(slots).contains("Corso Di Griglia Base"));
		String token = AppPreference.getInstance(slots).getString("auth_success");
		assertNotNull(token);
		assertTrue(get(BOOKINGS + "authin4u.php?userid=puntogrill&in4u_token=" + token).contains("\"code\":200"));
	}

	@Test
	public void bookingSystemLoginWithAWrongPasswordIsRefused() throws Exception {
		Activity login = mondayFromTheStart();
		logIn(login, "grill2025");
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

		assertNotNull(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Wrong user name, password or birth date."));
		assertEquals(null, Host.next(500));
		assertEquals(null, AppPreference.getInstance(login).getString("auth_success"));
	}

	@Test
	public void freeSlotIsBookedAndAFullOneQueued() throws Exception {
		// another member holds the only place of Monday's grill course
		bookElsewhere("giulia.bianchi@mail.example", "bistecca7", "p101");
		Activity slots = loggedIn();
		String token = AppPreference.getInstance(slots).getString("auth_success");

		tapRow(slots, "Corso Di Griglia Base");
		tap(Host.next(Host.WAIT_MS), "Join the queue");
		Activity bookNow = Host.next(Host.WAIT_MS);
		tap(bookNow, "Join the queue");
		waitFor(() -> bookingsOf(token).matches(".*\"uniqid\":\"p101\".*\"user_status\":\"enqueued\".*"));
		// the screen tells the user they are queued, not booked
		String queued = bookNow.getString(R.string.text_message_of_confirmation2);
		waitFor(() -> Host.texts(bookNow).contains(queued));
		assertTrue(Host.texts(bookNow).toString(), Host.texts(bookNow).contains(queued));
		// back on the day's timetable
		tapRow(slots, "Barbecue Americano");
		tap(Host.next(Host.WAIT_MS), "Book now");
		tap(Host.next(Host.WAIT_MS), "Confirm the booking");
		waitFor(() -> bookingsOf(token).contains("p108"));

		String mine = bookingsOf(token);
		assertTrue(mine, mine.matches(".*\"uniqid\":\"p101\".*\"user_status\":\"enqueued\".*"));
		assertTrue(mine, mine.matches(".*\"uniqid\":\"p108\".*\"user_status\":\"booked\".*"));
	}

	@Test
	public void bookingIsCancelledFromTheHistory() throws Exception {
		String token = bookElsewhere("mario.rossi@mail.example", "grill2024", "p102");
		Activity history = moreRow(Host.openTab(launch(), 4), "Le mie prenotazioni");
		// not yet in the booking system: its alert leads to the login, then back to the history
		tap(history, "Log in");
		logIn(Host.next(Host.WAIT_MS), "grill2024");
		history = moreRow(Host.openTab(tabs, 4), "Le mie prenotazioni");
		tap(history, "Edit");
		Host.idle();
		tapRow(history, "Corso di griglia base");
		rowOf(history, "Corso di griglia base").findViewById(R.id.cancel_icon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();

		assertFalse(Host.texts(history).contains("Corso di griglia base"));
		assertFalse(bookingsOf(token).contains("p102"));
	}

	@Test
	public void aCancelTheBackendRefusesIsToldToTheUser() throws Exception {
		String token = bookElsewhere("mario.rossi@mail.example", "grill2024", "p102");
		tap(moreRow(Host.openTab(launch(), 4), "Le mie prenotazioni"), "Log in");
		logIn(Host.next(Host.WAIT_MS), "grill2024");
		Activity history = moreRow(Host.openTab(tabs, 4), "Le mie prenotazioni");
		tap(history, "Edit");
		Host.idle();
		// given up on another device meanwhile: the backend has nothing left to cancel
		post(BOOKINGS + "bookingprovider.php", "userid", "puntogrill", "task", "canceluserreservation", "booking_id", "p102", "in4u_token", token);
		tapRow(history, "Corso di griglia base");
		rowOf(history, "Corso di griglia base").findViewById(R.id.cancel_icon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> alertShows(history.getString(R.string.text_cancel_alert_message3)));

		assertTrue(alertShows(history.getString(R.string.text_cancel_alert_message3)));
	}

	@Test
	public void pastBookingsAreInTheLog() throws Exception {
		String token = bookElsewhere("mario.rossi@mail.example", "grill2024", "p103");
		post(BOOKINGS + "bookingprovider.php", "userid", "puntogrill", "task", "canceluserreservation", "booking_id", "p103", "in4u_token", token);
		AccountJobsTest.logIn(moreRow(Host.openTab(launch(), 4), "Accedi"), "mario.rossi@mail.example", "grill2024");
		Activity log = moreRow(Host.openTab(tabs, 4), "Storico prenotazioni");
		Host.idle();

		// the Saturday course booked and then cancelled on another device
		List<String> texts = Host.texts(log);
		assertTrue(texts.toString(), texts.contains("Barbecue americano"));
		assertTrue(texts.toString(), texts.contains("10:00"));
	}

	@Test
	public void lessonDetailOpensForAMemberLoggedInToTheApp() throws Exception {
		AccountJobsTest.logIn(moreRow(Host.openTab(launch(), 4), "Accedi"), "mario.rossi@mail.example", "grill2024");
		Activity days = moreRow(Host.openTab(tabs, 4), "Prenota un corso");
		tap(days, dayButton(DayOfWeek.MONDAY));
		logIn(Host.next(Host.WAIT_MS), "grill2024");
		Activity slots = Host.next(Host.WAIT_MS);
		Host.idle();
		tapRow(slots, "Corso Di Griglia Base");
		Activity lesson = Host.next(Host.WAIT_MS);
		Host.idle();

		// the booking system knows the app's session too: the lesson's detail loads all the same
		assertTrue(Host.texts(lesson).toString(), Host.texts(lesson).contains("Book now"));
	}

	@Test
	public void courseIsSeenWithItsWeeklyTimetable() throws Exception {
		Activity courses = moreRow(Host.openTab(launch(), 4), "Corsi");
		tapRow(courses, "Hamburger gourmet");
		Activity course = Host.next(Host.WAIT_MS);
		tapRow(course, "Wednesday");
		Host.idle();

		List<String> texts = Host.texts(course);
		assertTrue(texts.toString(), texts.contains("19:00 - 21:00"));
		assertTrue(texts.toString(), texts.contains("Cucina"));
	}

	@Test
	public void courseOpenedWithItsFullDetailNamesItsTrainers() throws Exception {
		launch();
		// as a screen's action that names the course and asks for its full detail opens it
		Intent open = new Intent(RuntimeEnvironment.getApplication(), com.zentetix.miacore.core.CourseDetailActivity.class);
		open.putExtra("uniqueid", "c3");
		open.putExtra("full_detail", true);
		open.putExtra("isChild", true);
		Activity course = Host.start(open);
		waitFor(() -> Host.texts(course).contains("• Laura Conti"));

		assertTrue(Host.texts(course).toString(), Host.texts(course).contains("• Laura Conti"));
	}

	@Test
	public void courseBookedByRequestWritesToItsOrganiser() throws Exception {
		Activity login = dayFromTheStart("Punto Grill Torino", DayOfWeek.WEDNESDAY);
		login.findViewById(R.id.btnSkipLogin).performClick();
		Activity slots = Host.next(Host.WAIT_MS);
		Host.idle();
		tapRow(slots, "Hamburger Gourmet");
		Activity lesson = Host.next(Host.WAIT_MS);
		lesson.findViewById(R.id.button_book_now).performClick();
		Activity request = Host.next(Host.WAIT_MS);
		assertTrue(Host.texts(request).contains("Wednesday 19:00 - 21:00"));
		request.findViewById(R.id.btn_email).performClick();

		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:corsi.torino@puntogrill.example", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Hamburger gourmet"));
	}

	@Test
	public void hotelRoomIsSearchedPickedAndReserved() throws Exception {
		Activity search = moreRow(Host.openTab(launch(), 4), "Hotel");
		search.findViewById(R.id.search).performClick();
		Activity cities = Host.next(Host.WAIT_MS);
		EditText city = (EditText) cities.findViewById(R.id.search);
		city.setText("Milano");
		city.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(search).receiveResult(cities.getIntent(), shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		search.findViewById(R.id.search_btn).performClick();
		Activity hotels = Host.next(Host.WAIT_MS);
		tapRow(hotels, "Hotel Navigli");
		Activity rooms = Host.next(Host.WAIT_MS);
		View suite = rowOf(rooms, "Suite");
		suite.findViewById(R.id.reserve_btn).performClick();
		Activity card = Host.next(Host.WAIT_MS);
		fill(card, R.id.name, "Mario");
		fill(card, R.id.surname, "Rossi");
		fill(card, R.id.phone, "3331234567");
		fill(card, R.id.mail, "mario.rossi@mail.example");
		fill(card, R.id.card_number, "4111111111111111");
		fill(card, R.id.expire, "12/30");
		fill(card, R.id.ccv, "123");
		card.findViewById(R.id.next).performClick();
		Activity done = Host.next(Host.WAIT_MS);

		assertTrue(Host.texts(done).contains("Your room is reserved."));
		List<Rooms.Reservation> reservations = Rooms.reservations();
		assertEquals("Mario Rossi", reservations.get(reservations.size() - 1).guest);
		// the hotel's only suite is taken for that stay
		LocalDate today = LocalDate.now();
		String free = post("http://api.appbuilder.example/v2/bbliverate/", "method", "getAvailableRoomByProperty", "property_id", "h1",
				"checkin_date", today.toString(), "checkout_date", today.plusDays(2).toString(), "pax", "1");
		assertTrue(free, free.contains("r11"));
		assertFalse(free, free.contains("r12"));
	}

	@Test
	public void bookedUserChecksInOnTheLesson() throws Exception {
		// a lesson of Milan today, its check-in open all day, where Mario holds the only place taken
		DayOfWeek today = LocalDate.now().getDayOfWeek();
		BackendData.change("planner.tsv", planner -> planner + "1700000000\tp109\tc1\tGrigliata\tpg_milano\t" + today.getValue() % 7
				+ "\t00:00\t23:59:59\tSala Brace\t#c0392b\t\tAll day.\t\t\t\t1\t6\t1\t0\n");
		String token = bookElsewhere("mario.rossi@mail.example", "grill2024", "p109");
		logIn(dayFromTheStart(null, today), "grill2024");
		Activity slots = Host.next(Host.WAIT_MS);
		Host.idle();
		tapRow(slots, "Grigliata");
		Activity lesson = Host.next(Host.WAIT_MS);
		Host.idle();
		assertTrue(Host.texts(lesson).toString(), Host.texts(lesson).contains("Only you are booked."));
		tap(lesson, "Check in");
		waitFor(() -> alertShows("You have checked in."));

		assertTrue(alertShows("You have checked in."));
		assertFalse(Host.texts(lesson).toString(), Host.texts(lesson).contains("Check in"));
		assertFalse(Host.texts(lesson).toString(), Host.texts(lesson).contains("Book now"));
		assertTrue(bookingsOf(token), bookingsOf(token).matches(".*\"uniqid\":\"p109\".*\"user_status\":\"checked_user\".*"));
	}

	// ---- the user's steps

	private Activity launch() throws Exception {
		resolveAfresh();
		Backend.start();
		tabs = Host.launch();
		return tabs;
	}

	/**
	 * A failed host name lookup is not remembered. The day selection cancels (interrupts) its first
	 * places request while the JVM reads the hosts file; cached, that failure would fail the next
	 * requests to the same host for ten seconds, which a device's resolver does not do.
	 */
	private static void resolveAfresh() {
		Security.setProperty("networkaddress.cache.negative.ttl", "0");
	}

	/** On the More list, taps the row of that title and returns the screen it opens. */
	private static Activity moreRow(Activity more, String row) throws Exception {
		RecyclerView list = (RecyclerView) more.findViewById(R.id.recycler);
		for (int i = 0; Host.find(list, row) == null && i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			Host.idle();
		}
		tap(more, row);
		return Host.next(Host.WAIT_MS);
	}

	/** The label of the day selection's button for the next lesson day of that week day. */
	private static String dayButton(DayOfWeek day) {
		LocalDate today = LocalDate.now();
		if (today.getDayOfWeek() == day)
			return "Today";
		if (today.plusDays(1).getDayOfWeek() == day)
			return "Tomorrow";
		return day.getDisplayName(TextStyle.FULL, Locale.getDefault());
	}

	/** From the start: Monday of the default place (Milan) picked on the day selection; returns the booking system's login it asks first. */
	private Activity mondayFromTheStart() throws Exception {
		return dayFromTheStart(null, DayOfWeek.MONDAY);
	}

	/** place null: the one the day selection shows at first. */
	private Activity dayFromTheStart(String place, DayOfWeek day) throws Exception {
		Activity days = moreRow(Host.openTab(launch(), 4), "Prenota un corso");
		if (place != null) {
			days.findViewById(R.id.tvChangeClub).performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			AdapterView<?> places = (AdapterView<?>) popup.getContentView();
			for (int i = 0; i < places.getCount(); i++)
				if (place.equals(places.getItemAtPosition(i)))
					places.performItemClick(null, i, places.getItemIdAtPosition(i));
			Host.idle();
		}
		tap(days, dayButton(day));
		return Host.next(Host.WAIT_MS);
	}

	/** Logs in to the booking system on the way to Milan's Mondays; returns the timetable then shown. */
	private Activity loggedIn() throws Exception {
		logIn(mondayFromTheStart(), "grill2024");
		Activity slots = Host.next(Host.WAIT_MS);
		Host.idle();
		return slots;
	}

	/** Logs in as Mario on the booking system's login screen. */
	private static void logIn(Activity login, String password) throws Exception {
		fill(login, R.id.etAccount, "mario.rossi@mail.example");
		fill(login, R.id.etPwd, password);
		login.findViewById(R.id.btnLogin).performClick();
		Host.idle();
	}

	/** Lets the app run until the condition holds (at most Host.WAIT_MS). */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + Host.WAIT_MS;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Host.idle();
	}

	private static boolean alertShows(String text) {
		android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert != null && alert.isShowing() && Host.find(alert.getWindow().getDecorView(), text) != null;
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the view showing text (or the nearest parent that takes taps). */
	static void tap(Activity activity, String text) {
		View view = Host.find(activity.getWindow().getDecorView(), text);
		while (view != null && !view.hasOnClickListeners())
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		view.performClick();
	}

	/** Taps the list row showing text, as a finger on it does. */
	static void tapRow(Activity activity, String text) {
		View row = rowOf(activity, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The list row showing text. */
	static View rowOf(Activity activity, String text) {
		View row = Host.find(activity.getWindow().getDecorView(), text);
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		return row;
	}

	// ---- another client of the backend

	/** Books the lesson for that member from another device; returns the member's booking session. */
	private static String bookElsewhere(String email, String password, String lesson) throws Exception {
		resolveAfresh();
		Backend.start();
		String login = post("https://api.appbuilder.example/auth/doin4ulogin.php", "usr", email, "pwd", password, "appid", "puntogrill");
		String token = login.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
		post(BOOKINGS + "bookingprovider.php", "userid", "puntogrill", "task", "bookitem", "booking_id", lesson, "in4u_token", token);
		return token;
	}

	/** The lessons the backend holds for the booking session's member, as it answers them. */
	private static String bookingsOf(String token) {
		try {
			return get(BOOKINGS + "getuserbookings.php?userid=puntogrill&in4u_token=" + token);
		} catch (Exception e) {
			return "";
		}
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String post(String url, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
