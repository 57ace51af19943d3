package backend.handlers;

import backend.AppData;
import backend.Http;
import backend.Shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * getvoucherpdf.php?userid&user&vcode: the printable PDF of the user's gift voucher of that code
 * (the url getuservouchers.php gives a gift): one A4 page with the product, the code, the value,
 * who it is for and from, the recipient's address and the message. 404 when the user has no gift
 * of that code.
 */
public class GetVoucherPdf implements HttpHandler {

	/** The voucher's url, for a gift; null for another voucher. */
	public static String url(AppData app, Shop.Voucher voucher) {
		return "gift".equals(voucher.kind) ? "http://api.backend.example/v2/getvoucherpdf.php?userid=" + app.id()
				+ "&user=" + voucher.user + "&vcode=" + voucher.vcode : null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = Http.params(exchange);
		AppData app = AppData.of(params.get("userid"));
		Shop.Voucher voucher = app == null ? null : Shop.voucher(app, params.get("user"), params.get("vcode"));
		if (voucher == null || !"gift".equals(voucher.kind)) {
			Http.error(exchange, 404, "no gift voucher " + params.get("vcode"));
			return;
		}
		List<String> lines = new ArrayList<>();
		lines.add(voucher.product.getOrDefault("title", ""));
		lines.add("Code: " + voucher.vcode);
		lines.add("Value: " + Shop.money(voucher.value) + " " + voucher.currency);
		lines.add("For: " + voucher.gift.getOrDefault("to", "") + " (" + voucher.gift.getOrDefault("recipient", "") + ")");
		lines.add("From: " + voucher.gift.getOrDefault("from", ""));
		lines.add(voucher.gift.getOrDefault("message", ""));
		byte[] pdf = pdf(lines);
		exchange.getResponseHeaders().set("Content-Type", "application/pdf");
		exchange.sendResponseHeaders(200, pdf.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(pdf);
		}
	}

	/** A one-page PDF showing the lines in Helvetica, the first one larger. */
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 20 Tf 72 760 Td 26 TL");
		for (int i = 0; i < lines.size(); i++) {
			text.append(i == 1 ? " /F1 12 Tf" : "").append(i > 0 ? " T*" : "").append(" (").append(escape(lines.get(i))).append(") Tj");
		}
		String content = text.append(" ET").toString();
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.length; i++) {
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
		}
		int xref = out.size();
		StringBuilder table = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			table.append(String.format("%010d 00000 n \n", offset));
		}
		write(out, table + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		return out.toByteArray();
	}

	/** A PDF string's text: Latin-1 (others become ?), with \ ( ) escaped. */
	private static String escape(String line) {
		StringBuilder escaped = new StringBuilder();
		for (char c : line.toCharArray()) {
			escaped.append(c == '\\' || c == '(' || c == ')' ? "\\" + c : c < 32 || c > 255 ? "?" : String.valueOf(c));
		}
		return escaped.toString();
	}

	private static void write(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		out.write(bytes, 0, bytes.length);
	}
}
