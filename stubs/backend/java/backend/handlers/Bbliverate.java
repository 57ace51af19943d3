package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Json;
import backend.Rooms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * v2/bbliverate/ (POST form, "method" names the call): the room search over the network's hotels
 * (Rooms), for stays checkin_date to checkout_date (yyyy-MM-dd) of pax guests.
 * getAvailableProperties (city): {"data": [...]}, the hotels of the city (any case) with a free room,
 * each {property_id, title, address, city, image, min_price}, the cheapest stay. getAvailableRoomByProperty
 * (property_id): {"data": [...]}, its free rooms, each {room_id, title, description, pax, prices:
 * {"EUR": the stay's price}}. getAcceptedCardsByProperty (property_id): the card types it accepts, a
 * JSON array of strings. bookReservationRequest (property_id, room_id, guest_name, total, pax,
 * mode=returnxml): the reservation as XML, Reservations/Reservation/Room with Propertyid, Roomid,
 * Checkin, Checkout, Guestname, Pax, Total, Status, which the app completes with the card and posts
 * to bookReservation.php. Bad or unknown values, or a room no longer free, answer 400 {code, message}.
 */
public class Bbliverate implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData network = Rooms.network();
		if (network == null) {
			Http.error(exchange, 404, "no room network data");
			return;
		}
		String method = params.getOrDefault("method", "");
		LocalDate checkin = Rooms.date(params.get("checkin_date"));
		LocalDate checkout = Rooms.date(params.get("checkout_date"));
		int pax = Math.max(1, Rooms.number(params.get("pax")));
		switch (method) {
		case "getAvailableProperties": {
			String city = params.getOrDefault("city", "").trim();
			List<Object> hotels = new ArrayList<>();
			for (Map<String, String> hotel : Rooms.hotels(network)) {
				if (!hotel.getOrDefault("city", "").equalsIgnoreCase(city)) {
					continue;
				}
				Double cheapest = null;
				for (Map<String, String> room : Rooms.rooms(network, hotel.get("property_id"))) {
					if (Rooms.isFree(network, room, pax, checkin, checkout)) {
						double total = Double.parseDouble(Rooms.total(room, checkin, checkout));
						cheapest = cheapest == null ? total : Math.min(cheapest, total);
					}
				}
				if (cheapest != null) {
					hotels.add(Json.object("property_id", hotel.get("property_id"), "title", hotel.get("title"),
							"address", hotel.get("address"), "city", hotel.get("city"), "image", hotel.get("image"),
							"min_price", String.format(java.util.Locale.ROOT, "%.2f", cheapest)));
				}
			}
			Http.send(exchange, 200, Json.object("data", hotels));
			return;
		}
		case "getAvailableRoomByProperty": {
			if (Rooms.hotel(network, params.get("property_id")) == null) {
				Http.error(exchange, 400, "no hotel " + params.get("property_id"));
				return;
			}
			List<Object> rooms = new ArrayList<>();
			for (Map<String, String> room : Rooms.rooms(network, params.get("property_id"))) {
				if (Rooms.isFree(network, room, pax, checkin, checkout)) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("room_id", room.get("room_id"));
					row.put("title", room.get("title"));
					row.put("description", room.get("description"));
					row.put("pax", room.get("pax"));
					row.put("prices", Json.object("EUR", Rooms.total(room, checkin, checkout)));
					rooms.add(row);
				}
			}
			Http.send(exchange, 200, Json.object("data", rooms));
			return;
		}
		case "getAcceptedCardsByProperty": {
			Map<String, String> hotel = Rooms.hotel(network, params.get("property_id"));
			if (hotel == null) {
				Http.error(exchange, 400, "no hotel " + params.get("property_id"));
				return;
			}
			Http.send(exchange, 200, Rooms.cards(hotel));
			return;
		}
		case "bookReservationRequest": {
			Map<String, String> room = Rooms.room(network, params.get("property_id"), params.get("room_id"));
			if (room == null || !Rooms.isFree(network, room, pax, checkin, checkout)) {
				Http.error(exchange, 400, "the room is not free for that stay");
				return;
			}
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Reservations><Reservation><Room>"
					+ element("Propertyid", room.get("property_id")) + element("Roomid", room.get("room_id"))
					+ element("Checkin", checkin.toString()) + element("Checkout", checkout.toString())
					+ element("Guestname", params.getOrDefault("guest_name", "")) + element("Pax", String.valueOf(pax))
					+ element("Total", Rooms.total(room, checkin, checkout)) + element("Status", params.getOrDefault("status", "1"))
					+ "</Room></Reservation></Reservations>";
			sendXml(exchange, xml);
			return;
		}
		default:
			Http.error(exchange, 400, "unknown method " + method);
		}
	}

	static String element(String name, String text) {
		String escaped = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + escaped + "</" + name + ">";
	}

	static void sendXml(HttpExchange exchange, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
