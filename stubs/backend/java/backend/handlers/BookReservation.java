package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Rooms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * bookReservation.php (POST form: xml = the reservation bbliverate's bookReservationRequest gave,
 * each Room completed with Cardtype, Cardholder, Cardnumber, Cardexpiry, Cvv, Submitby (e-mail),
 * Telephone): reserves the rooms (Rooms). The hotel must accept the card type, the card fields be
 * filled (12 to 19 digits, a 3 or 4 digit Cvv, an e-mail) and the room still free. Answers XML:
 * RoomUpdateMessage with Succmessage "Successfully inserted" and the Reservationid, else with
 * Errmessage telling what is wrong.
 */
public class BookReservation implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData network = Rooms.network();
		String xml = params.getOrDefault("xml", "");
		NodeList rooms;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			rooms = doc.getElementsByTagName("Room");
		} catch (Exception e) {
			answer(exchange, "Errmessage", "The reservation is not readable.", null);
			return;
		}
		if (network == null || rooms.getLength() == 0) {
			answer(exchange, "Errmessage", "The reservation holds no room.", null);
			return;
		}
		StringBuilder numbers = new StringBuilder();
		for (int i = 0; i < rooms.getLength(); i++) {
			Element node = (Element) rooms.item(i);
			String problem = check(network, node);
			if (problem != null) {
				answer(exchange, "Errmessage", problem, null);
				return;
			}
		}
		for (int i = 0; i < rooms.getLength(); i++) {
			Element node = (Element) rooms.item(i);
			Map<String, String> room = Rooms.room(network, text(node, "Propertyid"), text(node, "Roomid"));
			Rooms.Reservation reservation = Rooms.reserve(network, room, Rooms.number(text(node, "Pax")),
					Rooms.date(text(node, "Checkin")), Rooms.date(text(node, "Checkout")), text(node, "Guestname"));
			if (reservation == null) {
				answer(exchange, "Errmessage", "The room is no longer free for that stay.", null);
				return;
			}
			numbers.append(numbers.length() > 0 ? "," : "").append(reservation.number);
		}
		answer(exchange, "Succmessage", "Successfully inserted", numbers.toString());
	}

	/** What is wrong with the room's reservation, null when nothing. */
	private static String check(AppData network, Element node) throws IOException {
		Map<String, String> hotel = Rooms.hotel(network, text(node, "Propertyid"));
		Map<String, String> room = hotel == null ? null : Rooms.room(network, text(node, "Propertyid"), text(node, "Roomid"));
		LocalDate checkin = Rooms.date(text(node, "Checkin"));
		LocalDate checkout = Rooms.date(text(node, "Checkout"));
		if (room == null) {
			return "No such room.";
		}
		if (!Rooms.isFree(network, room, Rooms.number(text(node, "Pax")), checkin, checkout)) {
			return "The room is no longer free for that stay.";
		}
		if (!Rooms.cards(hotel).contains(text(node, "Cardtype"))) {
			return "The hotel does not accept that card.";
		}
		if (text(node, "Cardholder").isEmpty() || text(node, "Cardexpiry").isEmpty()
				|| !text(node, "Cardnumber").matches("\\d{12,19}") || !text(node, "Cvv").matches("\\d{3,4}")) {
			return "The card data are not complete.";
		}
		if (!text(node, "Submitby").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "The e-mail address is not valid.";
		}
		return null;
	}

	private static String text(Element room, String name) {
		NodeList nodes = room.getElementsByTagName(name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	private static void answer(HttpExchange exchange, String kind, String message, String reservationId) throws IOException {
		Bbliverate.sendXml(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RoomUpdateMessage>" + Bbliverate.element(kind, message)
				+ (reservationId != null ? Bbliverate.element("Reservationid", reservationId) : "") + "</RoomUpdateMessage>");
	}
}
