package backend;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The hotel rooms of the room search, the bbliverate network's: its hotels, shared by the apps that
 * search it (some of its calls name no app), in the network's own data folder, data/apps/bbliverate
 * (laid out like an app's): hotels.tsv (property_id, title, address, city, image, cards = the card
 * types it accepts, comma separated) and rooms.tsv (property_id, room_id, title, description, pax =
 * guests it sleeps, price = EUR a night, count = rooms of that kind); plus the reservations made
 * while the backend runs (in memory). A room kind is free for a stay while fewer of its rooms are
 * reserved on overlapping nights than it has.
 */
public final class Rooms {

	/** The app sends yyyy-MM-dd; yyyy-M-d reads as well. */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-M-d");

	private static final List<Reservation> RESERVATIONS = new ArrayList<>();

	/** The network's data. */
	public static AppData network() {
		return AppData.of("bbliverate");
	}

	private Rooms() {
	}

	/** A stay booked in a room kind. */
	public static final class Reservation {
		public final String appId, propertyId, roomId, guest;
		public final LocalDate checkin, checkout;
		public final int number;

		Reservation(int number, String appId, String propertyId, String roomId, LocalDate checkin, LocalDate checkout, String guest) {
			this.number = number;
			this.appId = appId;
			this.propertyId = propertyId;
			this.roomId = roomId;
			this.checkin = checkin;
			this.checkout = checkout;
			this.guest = guest;
		}
	}

	/** The date the app sent, null when it is not one. */
	public static LocalDate date(String text) {
		try {
			return text == null ? null : LocalDate.parse(text.trim(), DATE);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	public static List<Map<String, String>> hotels(AppData app) throws IOException {
		return app.rows("hotels");
	}

	public static Map<String, String> hotel(AppData app, String propertyId) throws IOException {
		for (Map<String, String> hotel : hotels(app)) {
			if (hotel.get("property_id").equals(propertyId)) {
				return hotel;
			}
		}
		return null;
	}

	/** The room kinds of the hotel. */
	public static List<Map<String, String>> rooms(AppData app, String propertyId) throws IOException {
		List<Map<String, String>> rooms = new ArrayList<>();
		for (Map<String, String> room : app.rows("rooms")) {
			if (room.get("property_id").equals(propertyId)) {
				rooms.add(room);
			}
		}
		return rooms;
	}

	public static Map<String, String> room(AppData app, String propertyId, String roomId) throws IOException {
		for (Map<String, String> room : rooms(app, propertyId)) {
			if (room.get("room_id").equals(roomId)) {
				return room;
			}
		}
		return null;
	}

	/** The card types the hotel accepts, as written in hotels.tsv. */
	public static List<String> cards(Map<String, String> hotel) {
		List<String> cards = new ArrayList<>();
		for (String card : hotel.getOrDefault("cards", "").split(",")) {
			if (!card.trim().isEmpty()) {
				cards.add(card.trim());
			}
		}
		return cards;
	}

	/** Whether a room of that kind sleeps pax guests and is free from checkin to checkout. */
	public static synchronized boolean isFree(AppData app, Map<String, String> room, int pax, LocalDate checkin, LocalDate checkout) {
		if (checkin == null || checkout == null || !checkout.isAfter(checkin) || number(room.get("pax")) < pax) {
			return false;
		}
		int taken = 0;
		for (Reservation reservation : RESERVATIONS) {
			if (reservation.appId.equals(app.id()) && reservation.propertyId.equals(room.get("property_id"))
					&& reservation.roomId.equals(room.get("room_id"))
					&& reservation.checkin.isBefore(checkout) && checkin.isBefore(reservation.checkout)) {
				taken++;
			}
		}
		return taken < number(room.getOrDefault("count", "1"));
	}

	/** The price of the stay, EUR a night times the nights, as "123.00". */
	public static String total(Map<String, String> room, LocalDate checkin, LocalDate checkout) {
		double night;
		try {
			night = Double.parseDouble(room.getOrDefault("price", "0").trim());
		} catch (NumberFormatException e) {
			night = 0;
		}
		long nights = checkout.toEpochDay() - checkin.toEpochDay();
		return String.format(Locale.ROOT, "%.2f", night * nights);
	}

	/** Reserves a room of that kind; null when none is free any more. */
	public static synchronized Reservation reserve(AppData app, Map<String, String> room, int pax, LocalDate checkin, LocalDate checkout, String guest) {
		if (!isFree(app, room, pax, checkin, checkout)) {
			return null;
		}
		Reservation reservation = new Reservation(RESERVATIONS.size() + 1, app.id(), room.get("property_id"), room.get("room_id"),
				checkin, checkout, guest);
		RESERVATIONS.add(reservation);
		return reservation;
	}

	/** The reservations made so far, oldest first. */
	public static synchronized List<Reservation> reservations() {
		return new ArrayList<>(RESERVATIONS);
	}

	public static int number(String text) {
		try {
			return Integer.parseInt(text == null ? "" : text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
