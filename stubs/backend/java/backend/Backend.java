/*
 * A stand-in of the app's backend, for the tests and the start example: the JDK's built-in HTTP
 * server answering on this machine the endpoints that the app's code calls on its fixed .example
 * hosts. The code keeps its URLs: the hosts file beside this folder points those names at
 * 127.0.0.1 (-Djdk.net.hosts.file), keystore.p12 holds the self-signed certificate served on https
 * and truststore.p12 lets the calling JVM trust it (-Djavax.net.ssl.trustStore; make-certs.sh
 * makes both). http listens on port 80, https on 443, both on 127.0.0.1.
 *
 * A request goes to the handler registered under its path's file name (getsettings.php ...; a path
 * ending in "/" under its folder's name; else under its first folder, as cdn/...),
 * whatever the host, since one endpoint sits on several hosts; an unknown name answers 404.
 * Handlers live in backend.handlers, one per endpoint; they compute their answers from the request
 * and the data files under data/ (see AppData).
 *
 * In-process: Backend.start() / Backend.stop(). Alone: run main with this folder's classes on the
 * class path, from the project folder (or with -Dbackend.dir=<the stubs/backend folder>).
 */
package backend;

import backend.handlers.Attendance;
import backend.handlers.AuthIn4u;
import backend.handlers.Bbliverate;
import backend.handlers.BookReservation;
import backend.handlers.BookingProvider;
import backend.handlers.Cart;
import backend.handlers.Cdn;
import backend.handlers.ClaimCard;
import backend.handlers.ContactForm;
import backend.handlers.DoFbLogin;
import backend.handlers.DoIn4uLogin;
import backend.handlers.DoIn4uLogout;
import backend.handlers.DoLogin;
import backend.handlers.DoRegister;
import backend.handlers.GetCourses;
import backend.handlers.GetNews;
import backend.handlers.GetEvents;
import backend.handlers.GetFeedTable;
import backend.handlers.GetForm;
import backend.handlers.GetCategories;
import backend.handlers.GetGalleries;
import backend.handlers.GetVideos;
import backend.handlers.GetBiography;
import backend.handlers.GetComments;
import backend.handlers.PostComment;
import backend.handlers.PostForm;
import backend.handlers.GetHomeFeed;
import backend.handlers.GetPlanner;
import backend.handlers.GetProducts;
import backend.handlers.GetSettings;
import backend.handlers.GetSimpleBookingLog;
import backend.handlers.GetUserBookings;
import backend.handlers.GetUserVouchers;
import backend.handlers.GetVoucherPdf;
import backend.handlers.LoyaltyManager;
import backend.handlers.PayPalPage;
import backend.handlers.Pusher;
import backend.handlers.ResetPassword;
import backend.handlers.StoreDeviceToken;
import backend.handlers.UserExists;
import backend.handlers.ValidateToken;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;

	private static final String STORE_PASSWORD = "backend";

	/** The endpoints, by the file name of their path. */
	private static final Map<String, HttpHandler> HANDLERS = new LinkedHashMap<>();
	static {
		HANDLERS.put("getsettings.php", new GetSettings());
		HANDLERS.put("validatetoken.php", new ValidateToken());
		HANDLERS.put("dologin.php", new DoLogin());
		HANDLERS.put("userexists.php", new UserExists());
		HANDLERS.put("dofblogin.php", new DoFbLogin());
		HANDLERS.put("doregister.php", new DoRegister());
		HANDLERS.put("resetpassword.php", new ResetPassword());
		HANDLERS.put("claimcard.php", new ClaimCard());
		HANDLERS.put("getplanner.php", new GetPlanner());
		HANDLERS.put("getcourses.php", new GetCourses());
		HANDLERS.put("getuserbookings.php", new GetUserBookings());
		HANDLERS.put("bookingprovider.php", new BookingProvider());
		HANDLERS.put("getsimplebookinglog.php", new GetSimpleBookingLog());
		HANDLERS.put("authin4u.php", new AuthIn4u());
		HANDLERS.put("doin4ulogin.php", new DoIn4uLogin());
		HANDLERS.put("doin4ulogout.php", new DoIn4uLogout());
		HANDLERS.put("bbliverate", new Bbliverate());
		HANDLERS.put("bookReservation.php", new BookReservation());
		HANDLERS.put("getproducts.php", new GetProducts());
		HANDLERS.put("getproductsext.php", new GetProducts());
		HANDLERS.put("cart.php", new Cart());
		HANDLERS.put("paypal.php", new PayPalPage());
		HANDLERS.put("paypal_cancel.php", new PayPalPage());
		HANDLERS.put("getuservouchers.php", new GetUserVouchers());
		HANDLERS.put("getvoucherpdf.php", new GetVoucherPdf());
		HANDLERS.put("storedevicetoken.php", new StoreDeviceToken());
		HANDLERS.put("pusher.php", new Pusher());
		HANDLERS.put("loyaltymanager.php", new LoyaltyManager());
		HANDLERS.put("getnews.php", new GetNews());
		HANDLERS.put("getevents.php", new GetEvents());
		HANDLERS.put("getlocations.php", new GetFeedTable("locations"));
		HANDLERS.put("getpoi.php", new GetFeedTable("poi"));
		HANDLERS.put("getservices.php", new GetFeedTable("services"));
		HANDLERS.put("getstaff.php", new GetFeedTable("staff"));
		HANDLERS.put("getcategories.php", new GetCategories());
		HANDLERS.put("getgalleries.php", new GetGalleries());
		HANDLERS.put("getvideos.php", new GetVideos());
		HANDLERS.put("getbiography.php", new GetBiography());
		HANDLERS.put("getcomments.php", new GetComments());
		HANDLERS.put("postcomment.php", new PostComment());
		HANDLERS.put("gethomefeed.php", new GetHomeFeed());
		HANDLERS.put("contactform.php", new ContactForm());
		HANDLERS.put("attendance", new Attendance());
		HANDLERS.put("cdn", new Cdn());
		HANDLERS.put("getform.php", new GetForm());
		HANDLERS.put("postform.php", new PostForm());
	}

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService executor;

	private Backend() {
	}

	/** The stand-in's folder (hosts, key stores, data/): -Dbackend.dir, else stubs/backend under the working folder. */
	public static Path dir() {
		return Paths.get(System.getProperty("backend.dir", "stubs/backend"));
	}

	/** Starts both servers; does nothing when they already run. */
	public static synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpHandler dispatcher = Backend::dispatch;
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "backend");
			thread.setDaemon(true);
			return thread;
		});
		HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
		HttpsServer secure;
		try {
			secure = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		} catch (IOException | RuntimeException e) {
			plain.stop(0);
			throw e;
		}
		for (HttpServer server : new HttpServer[] { plain, secure }) {
			server.createContext("/", dispatcher);
			server.setExecutor(executor);
			server.start();
		}
		http = plain;
		https = secure;
	}

	public static synchronized void stop() {
		if (http == null) {
			return;
		}
		http.stop(0);
		https.stop(0);
		executor.shutdownNow();
		http = null;
		https = null;
		executor = null;
	}

	public static void main(String[] args) throws IOException {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
		System.out.println("backend: http on port " + HTTP_PORT + ", https on port " + HTTPS_PORT
				+ " of 127.0.0.1, endpoints " + HANDLERS.keySet() + ", data in " + dir().resolve("data").toAbsolutePath());
		// the servers' threads are daemons: keep the process until it is stopped
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			stop();
		}
	}

	private static SSLContext sslContext() throws IOException {
		try (InputStream in = Files.newInputStream(dir().resolve("keystore.p12"))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, STORE_PASSWORD.toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, STORE_PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("backend: cannot load " + dir().resolve("keystore.p12"), e);
		}
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// a path ending in "/" (v2/bbliverate/) goes by its folder's name
			String name = path.replaceAll("/+$", "");
			HttpHandler handler = HANDLERS.get(name.substring(name.lastIndexOf('/') + 1));
			if (handler == null) {
				// the content network's paths (cdn/<app>/<size>/<image>) go by their first folder
				handler = HANDLERS.get(path.replaceFirst("^/+", "").replaceFirst("/.*", ""));
			}
			if (handler == null) {
				Http.error(exchange, 404, "no endpoint " + path);
			} else {
				handler.handle(exchange);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Http.error(exchange, 500, String.valueOf(e));
			} catch (Exception ignored) {
				// the answer had already begun
			}
		} finally {
			exchange.close();
		}
	}
}
