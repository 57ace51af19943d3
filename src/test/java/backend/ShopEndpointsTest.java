package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The shop's endpoints as the app's cart service and voucher screens call them: a cart keeps the
 * stock and the sizes of its products and sums its lines; a purchase through the payment service
 * stand-in is never confirmed (it takes no money), while a free claim gives a voucher that the
 * user's voucher list then holds.
 */
public class ShopEndpointsTest {

	private static final String CART = "https://api.cart-service.example/v2/ecommerce/cart.php";

	@BeforeClass
	public static void startBackend() throws IOException {
		Backend.start();
	}

	@AfterClass
	public static void stopBackend() {
		Backend.stop();
	}

	@Test
	public void cartKeepsSizesAndStockAndSumsItsLines() throws IOException {
		String session = post(CART, "userid=puntogrill&task=create").get("cart_id").getAsString().split(":")[1];
		String cart = "userid=puntogrill&session_id=" + session;

		JsonObject added = post(CART, cart + "&task=additem&productid=pg_apron&qty=2&options=%7B%22size%22%3A%22m%22%7D");
		assertEquals(2, added.get("count").getAsInt());
		assertEquals("39.80", added.get("total").getAsBigDecimal().setScale(2).toPlainString());
		assertEquals("M", added.getAsJsonObject("item").get("size").getAsString());

		assertEquals(400, errorCode(post(CART, cart + "&task=additem&productid=pg_apron&qty=1&options=%7B%7D")));
		assertEquals(409, errorCode(post(CART, cart + "&task=additem&productid=pg_apron&qty=1&options=%7B%22size%22%3A%22L%22%7D")));
		// five M aprons are left: two in the cart, four more are too many
		assertEquals(409, errorCode(post(CART, cart + "&task=additem&productid=pg_apron&qty=4&options=%7B%22size%22%3A%22M%22%7D")));

		String line = added.getAsJsonObject("item").get("uniqueid").getAsString();
		assertEquals(409, errorCode(post(CART, cart + "&task=updateitem&itemid=" + line + "&qty=6")));
		assertEquals(0, post(CART, cart + "&task=removeitem&itemid=" + line).get("count").getAsInt());
		assertEquals(404, errorCode(post(CART, "userid=puntogrill&task=get&session_id=gone")));
	}

	@Test
	public void paidPurchaseIsNeverConfirmedWhileAFreeClaimGivesAVoucher() throws IOException {
		String token = Tokens.issue("puntogrill", "u-shop-test");
		String buyer = "userid=puntogrill&token=" + token + "&transaction_type=electronic_voucher";

		String redirect = post(CART, buyer + "&task=directbuy&productid=pg_sauce&pp_redirect=1").get("redirect").getAsString();
		String payment = redirect.substring(redirect.indexOf("payment=") + 8);
		assertEquals(402, errorCode(post(CART, buyer + "&task=confirmdirectbuy&productid=pg_sauce&pp_redirect=0&paymentID=" + payment)));
		assertEquals(401, errorCode(post(CART, "userid=puntogrill&task=directbuy&productid=pg_sauce&token=forged")));

		assertEquals(400, errorCode(post(CART, buyer + "&task=freeclaim&productid=pg_sauce")));
		String vcode = post(CART, buyer + "&task=freeclaim&productid=pg_welcome_drink").getAsJsonObject("params").get("vcode").getAsString();
		String vouchers = get("http://api.vendor.example/v2/getuservouchers.php?userid=puntogrill&token=" + token + "&status=0");
		assertTrue(vouchers, vouchers.contains(vcode));
	}

	private static int errorCode(JsonObject answer) {
		return answer.getAsJsonObject("error").get("code").getAsInt();
	}

	private static JsonObject post(String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(url, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
