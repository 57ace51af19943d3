package backend.handlers;

import backend.AppData;
import backend.Http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * cdn/<userid>/<width>x<height>/<image>: the content network's images (UrlsFactory.getCdnUrl), the
 * files of data/apps/<userid>/images, as stored (the app fits them to its views). An unknown app
 * or image answers 404.
 */
public class Cdn implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().replaceFirst("^/+", "").split("/", 4);
		AppData app = path.length == 4 ? AppData.of(path[1]) : null;
		Path image = app == null ? null : app.file("images/" + path[3]);
		if (image == null || !Files.isRegularFile(image)) {
			Http.error(exchange, 404, "no image " + exchange.getRequestURI().getPath());
			return;
		}
		byte[] bytes = Files.readAllBytes(image);
		exchange.getResponseHeaders().set("Content-Type", image.toString().endsWith(".png") ? "image/png" : "image/jpeg");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
