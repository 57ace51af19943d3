package backend;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The booking system of the stand-in backend: the weekly timetable of an app's courses
 * (data/apps/&lt;userid&gt;/planner.tsv, one row a weekly lesson, the "slot") and, in memory for
 * as long as the backend runs, who holds a place on each slot, who waits in its queue, who has
 * checked in, and each user's log of requests.
 *
 * planner.tsv columns: uniqueid, course_id (courses.tsv), name, location_id, weekday (0 = Sunday
 * ... 6 = Saturday), hour, hour_stop (HH:mm), area (the room), color, image, text, phone, sms, email
 * (contacts for booking by request), is_bookable (1: booked through this system, 0: free entry,
 * empty: booked by request only), places, show_booking_list (1: users see who else booked),
 * closed (1: bookings closed), modified.
 *
 * A slot's lesson is its next occurrence: today while today's lesson has not ended, else the same
 * week day of the next week. A place that frees up goes to the first user of the queue. Check-in
 * is open on the lesson's day from an hour before it starts until it ends.
 */
public final class Bookings {

	/** Minutes before the start of a lesson when check-in opens. */
	public static final int CHECKIN_OPENS_BEFORE = 60;

	/** A request's outcome in the log (getsimplebookinglog's request_status). */
	public static final int LOG_PENDING = 0, LOG_CONFIRMED = 1, LOG_CANCELLED = 2;

	/** app id + " " + slot id → its state */
	private static final Map<String, Slot> SLOTS = new LinkedHashMap<>();
	/** app id + " " + user → the user's requests, the latest last */
	private static final Map<String, List<LogEntry>> LOGS = new LinkedHashMap<>();

	private Bookings() {
	}

	private static final class Slot {
		final List<String> booked = new ArrayList<>();
		final List<String> queue = new ArrayList<>();
		final Set<String> checkedIn = new LinkedHashSet<>();
	}

	/** One request of a user on a slot's lesson, updated as its outcome changes. */
	public static final class LogEntry {
		public final String slotId;
		public final LocalDate date;
		public int status;

		LogEntry(String slotId, LocalDate date, int status) {
			this.slotId = slotId;
			this.date = date;
			this.status = status;
		}
	}

	/** Thrown by the booking tasks: the error code and message the app shows. */
	public static final class BookingException extends Exception {
		private static final long serialVersionUID = 1L;
		public final String code;

		BookingException(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	// ---- the timetable

	/** The slots of the app's timetable, in the file's order. */
	public static List<Map<String, String>> slots(AppData app) throws IOException {
		return app.rows("planner");
	}

	/** The slot of that id, null when none. */
	public static Map<String, String> slot(AppData app, String slotId) throws IOException {
		if (slotId == null) {
			return null;
		}
		for (Map<String, String> row : slots(app)) {
			if (slotId.equals(row.get("uniqueid"))) {
				return row;
			}
		}
		return null;
	}

	/** Whether the slot is booked through this system. */
	public static boolean isBookable(Map<String, String> slot) {
		return "1".equals(slot.getOrDefault("is_bookable", "").trim());
	}

	public static int places(Map<String, String> slot) {
		try {
			return Math.max(0, Integer.parseInt(slot.getOrDefault("places", "0").trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isClosed(Map<String, String> slot) {
		return "1".equals(slot.getOrDefault("closed", "").trim());
	}

	/** The date of the slot's next lesson seen at now. */
	public static LocalDate nextDate(Map<String, String> slot, LocalDateTime now) {
		int weekday = Integer.parseInt(slot.getOrDefault("weekday", "0").trim());
		// 0 = Sunday, as the app counts; java.time counts Monday = 1 ... Sunday = 7
		DayOfWeek day = DayOfWeek.of(weekday == 0 ? 7 : weekday);
		LocalDate date = now.toLocalDate();
		int ahead = (day.getValue() - date.getDayOfWeek().getValue() + 7) % 7;
		if (ahead == 0 && !now.toLocalTime().isBefore(time(slot.get("hour_stop"), LocalTime.MAX))) {
			ahead = 7;
		}
		return date.plusDays(ahead);
	}

	/** Whether check-in is open at now for the slot's lesson. */
	public static boolean checkInOpen(Map<String, String> slot, LocalDateTime now) {
		LocalDate date = nextDate(slot, now);
		LocalDateTime opens = date.atTime(time(slot.get("hour"), LocalTime.MIN)).minusMinutes(CHECKIN_OPENS_BEFORE);
		LocalDateTime ends = date.atTime(time(slot.get("hour_stop"), LocalTime.MAX));
		return !now.isBefore(opens) && now.isBefore(ends);
	}

	private static LocalTime time(String hhmm, LocalTime otherwise) {
		try {
			return LocalTime.parse(hhmm.trim());
		} catch (NullPointerException | DateTimeParseException e) {
			return otherwise;
		}
	}

	// ---- the state of a slot

	private static Slot state(AppData app, String slotId) {
		return SLOTS.computeIfAbsent(app.id() + " " + slotId, key -> new Slot());
	}

	/**
	 * The slot's booking options as the app reads them: available, booked, queue, booking_id,
	 * closed, and the user's user_status ("booked", "enqueued", "checked_user" once checked in,
	 * "available"; empty for no user), checked_in, user_can_checkin, queue_position.
	 */
	public static synchronized Map<String, Object> options(AppData app, Map<String, String> slot, String user, LocalDateTime now) {
		String slotId = slot.get("uniqueid");
		Slot state = state(app, slotId);
		Map<String, Object> options = new LinkedHashMap<>();
		options.put("available", String.valueOf(Math.max(0, places(slot) - state.booked.size())));
		options.put("booked", String.valueOf(state.booked.size()));
		options.put("queue", String.valueOf(state.queue.size()));
		options.put("booking_id", slotId);
		options.put("closed", isClosed(slot) ? "1" : "0");
		String userStatus = "";
		boolean checkedIn = false;
		int position = 0;
		if (user != null) {
			if (state.booked.contains(user)) {
				checkedIn = state.checkedIn.contains(user);
				userStatus = checkedIn ? "checked_user" : "booked";
			} else if (state.queue.contains(user)) {
				userStatus = "enqueued";
				position = state.queue.indexOf(user) + 1;
			} else {
				userStatus = "available";
			}
		}
		options.put("user_status", userStatus);
		options.put("checked_in", checkedIn ? "1" : "0");
		options.put("user_can_checkin", "booked".equals(userStatus) && checkInOpen(slot, now) ? "1" : "0");
		options.put("queue_position", position > 0 ? String.valueOf(position) : "");
		return options;
	}

	/** The users holding a place on the slot, then those of its queue, in order. */
	public static synchronized List<String[]> users(AppData app, String slotId) {
		Slot state = state(app, slotId);
		List<String[]> users = new ArrayList<>();
		for (String user : state.booked) {
			users.add(new String[] { user, "booked" });
		}
		for (String user : state.queue) {
			users.add(new String[] { user, "enqueued" });
		}
		return users;
	}

	// ---- the tasks of the booking provider

	/** Takes a place for the user: refused when closed, already on the slot or full. */
	public static synchronized void book(AppData app, Map<String, String> slot, String user, LocalDateTime now) throws BookingException {
		Slot state = open(app, slot, user);
		if (state.booked.size() >= places(slot)) {
			throw new BookingException("110", "The course is full: you can join its queue.");
		}
		state.booked.add(user);
		log(app, user, slot, now, LOG_CONFIRMED);
	}

	/** Puts the user in the slot's queue; with places left the user gets one at once. */
	public static synchronized void enqueue(AppData app, Map<String, String> slot, String user, LocalDateTime now) throws BookingException {
		Slot state = open(app, slot, user);
		state.queue.add(user);
		log(app, user, slot, now, LOG_PENDING);
		settle(app, slot, now);
	}

	/** Gives up the user's place; the first user of the queue takes it. */
	public static synchronized void cancelBooking(AppData app, Map<String, String> slot, String user, LocalDateTime now) throws BookingException {
		Slot state = state(app, slot.get("uniqueid"));
		if (!state.booked.remove(user)) {
			throw new BookingException("404", "You hold no place on this course.");
		}
		state.checkedIn.remove(user);
		log(app, user, slot, now, LOG_CANCELLED);
		settle(app, slot, now);
	}

	/** Takes the user out of the slot's queue. */
	public static synchronized void leaveQueue(AppData app, Map<String, String> slot, String user, LocalDateTime now) throws BookingException {
		Slot state = state(app, slot.get("uniqueid"));
		if (!state.queue.remove(user)) {
			throw new BookingException("404", "You are not in the queue of this course.");
		}
		log(app, user, slot, now, LOG_CANCELLED);
	}

	/** Checks the user in: a place is needed, and the check-in window open. */
	public static synchronized void checkIn(AppData app, Map<String, String> slot, String user, LocalDateTime now) throws BookingException {
		Slot state = state(app, slot.get("uniqueid"));
		if (!state.booked.contains(user)) {
			throw new BookingException("404", "You hold no place on this course.");
		}
		if (state.checkedIn.contains(user)) {
			throw new BookingException("120", "You have already checked in.");
		}
		if (!checkInOpen(slot, now)) {
			throw new BookingException("130", "Check-in opens " + CHECKIN_OPENS_BEFORE + " minutes before the course starts.");
		}
		state.checkedIn.add(user);
	}

	/** The slot's state when it takes new requests from the user. */
	private static Slot open(AppData app, Map<String, String> slot, String user) throws BookingException {
		if (!isBookable(slot)) {
			throw new BookingException("404", "This course is not booked here.");
		}
		if (isClosed(slot)) {
			throw new BookingException("108", "Bookings for this course are closed.");
		}
		Slot state = state(app, slot.get("uniqueid"));
		if (state.booked.contains(user) || state.queue.contains(user)) {
			throw new BookingException("120", "You are already booked or queued on this course.");
		}
		return state;
	}

	/** Fills the free places with the users of the queue, first come first served. */
	private static void settle(AppData app, Map<String, String> slot, LocalDateTime now) {
		Slot state = state(app, slot.get("uniqueid"));
		while (state.booked.size() < places(slot) && !state.queue.isEmpty()) {
			String user = state.queue.remove(0);
			state.booked.add(user);
			log(app, user, slot, now, LOG_CONFIRMED);
		}
	}

	// ---- the users' requests

	/** Records the outcome of the user's request on the slot's next lesson (one entry a lesson). */
	private static void log(AppData app, String user, Map<String, String> slot, LocalDateTime now, int status) {
		List<LogEntry> log = LOGS.computeIfAbsent(app.id() + " " + user, key -> new ArrayList<>());
		LocalDate date = nextDate(slot, now);
		String slotId = slot.get("uniqueid");
		for (Iterator<LogEntry> entries = log.iterator(); entries.hasNext();) {
			LogEntry entry = entries.next();
			if (entry.slotId.equals(slotId) && entry.date.equals(date)) {
				entries.remove();
			}
		}
		log.add(new LogEntry(slotId, date, status));
	}

	/** The user's requests, the latest first. */
	public static synchronized List<LogEntry> log(AppData app, String user) {
		List<LogEntry> entries = new ArrayList<>(LOGS.getOrDefault(app.id() + " " + user, new ArrayList<>()));
		java.util.Collections.reverse(entries);
		return entries;
	}

	/** The ids of the slots where the user holds a place or waits, in the timetable's order. */
	public static synchronized List<String> slotsOf(AppData app, String user) throws IOException {
		List<String> ids = new ArrayList<>();
		for (Map<String, String> slot : slots(app)) {
			Slot state = SLOTS.get(app.id() + " " + slot.get("uniqueid"));
			if (state != null && (state.booked.contains(user) || state.queue.contains(user))) {
				ids.add(slot.get("uniqueid"));
			}
		}
		return ids;
	}

	// ---- who asks

	/**
	 * The user a request comes from: the one its in4u_token (a booking system session) or token
	 * (an app session) was issued to; null for none or an unknown one.
	 */
	public static String user(AppData app, Map<String, String> params) {
		String user = Tokens.userOf(app.id(), params.get("in4u_token"));
		return user != null ? user : Tokens.userOf(app.id(), params.get("token"));
	}

	/** The account of the user (Users), an empty map when it has none. */
	public static Map<String, String> account(AppData app, String user) throws IOException {
		for (Map<String, String> account : Users.all(app)) {
			if (user != null && user.equals(account.get("uniqid"))) {
				return account;
			}
		}
		return new LinkedHashMap<>();
	}
}
