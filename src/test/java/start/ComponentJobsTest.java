/*
 * Drives the app under Robolectric from launch through the Home tab's component list, a row's
 * detail page and the component pages reached from the More tab, checking what each screen shows
 * and what reaches the test backend. Each test opens its screen through the page, home, detail or
 * contact helpers, which start the backend, launch the app, open a tab and tap a view found by its
 * text. Tests that need other page data rewrite a backend data file with BackendData.change before
 * the page opens. Asynchronous work is awaited by waitFor, which idles until a condition holds or
 * Host.WAIT_MS passes. After each test, stopBackend restores the data and resets the static fields
 * that would otherwise carry one launch into the next.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Host.find;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.CreatorImpl;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.MIAMapFragment;
import com.zentetix.miacore.core.MIAMapView;
import com.zentetix.miacore.core.MIAMapViewItem;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.handlers.ContactForm;

/**
 * The component framework's jobs, from the start: the Home tab's list (data source, cells, pull to
 * refresh, load more), a row's segue to its detail page (web view, image, map), and the contact
 * page from More (form, http request, junction-wired logic).
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentJobsTest {

	@Before
	public void decodeLikeADevice() {
		// bytes that are no image decode to no bitmap (the http request tells images from JSON so)
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/**
	 * The backend stops before its data files are restored and the process ends; the static resets
	 * come last.
	 */
	@After
	public void stopBackend() throws Exception {
		Backend.stop();
		BackendData.restore();
		Host.endProcess();
		// the process ends with the tab bar: the next test's start must not reach this one's
		Field tabBar = AppTabBarActivity.class.getDeclaredField("mTabActivity");
		// setAccessible lifts the access check on the private field, and null is accepted as the
		// instance only because the field is static; a renamed field makes getDeclaredField throw
		// here and fails every test in teardown.
		tabBar.setAccessible(true);
		tabBar.set(null, null);
		// and with its settings and pages' intents, which a test's own data builds anew
		Field settings = SettingsManager.class.getDeclaredField("instance");
		settings.setAccessible(true);
		settings.set(null, null);
		// The list is emptied in place rather than set to null, so the static field still holds a
		// list object when the next test launches the app.
		Field intents = NavigationFactory.class.getDeclaredField("app_intents");
		intents.setAccessible(true);
		((List<?>) intents.get(null)).clear();
	}

	@Test
	public void homeListLoadsTheFeedPagesAndRefreshes() throws Exception {
		// home() returns only once its list has at least one row, so the count below sees the
		// first page, not an empty adapter.
		Activity home = home();
		RecyclerView list = find(home.getWindow().getDecorView(), RecyclerView.class);
		// the first page (5 rows) and the load-more row
		assertEquals(6, list.getAdapter().getItemCount());
		assertTrue(Host.texts(home).containsAll(List.of("Menu della settimana", "Le proposte dello chef", "Serata grigliata")));

		// scrolling to the load-more row loads the last page
		list.scrollToPosition(5);
		// A single idle may not be enough for the next page to arrive, so the count is polled
		// until it goes from 6 to 7.
		waitFor(() -> list.getAdapter().getItemCount() == 7);
		// RecyclerView creates views only for rows in view, so the new last row must be scrolled
		// to before its text can be found.
		list.scrollToPosition(6);
		Host.idle();
		assertTrue(Host.texts(home).contains("Eventi privati"));

		// pulling the list down from its top reloads the first page
		list.scrollToPosition(0);
		Host.idle();
		// The pull starts from the top row, where a downward drag refreshes instead of scrolling
		// the list.
		SwipeRefreshLayout layout = find(home.getWindow().getDecorView(), SwipeRefreshLayout.class);
		pull(layout);
		// Back to 6 rows, and no longer refreshing, shows the reload replaced both pages with the
		// first page plus its load-more row instead of appending to them.
		waitFor(() -> list.getAdapter().getItemCount() == 6 && !layout.isRefreshing());
	}

	@Test
	public void aTapOnARowOpensItsDetailPage() throws Exception {
		// detail() rebuilds the Home tab and taps the row whose label has this text, so it works
		// only for a row of the first page.
		Activity detail = detail("Serata grigliata");
		assertTrue(detail instanceof ComponentContainer);
		// The instance_id extra names the component page configuration that the row's segue
		// opened.
		assertEquals("pg_home_detail", detail.getIntent().getStringExtra("instance_id"));
		assertTrue(Host.texts(detail).contains("Serata grigliata"));
	}

	@Test
	public void theDetailShowsItsWebPageImageAndMap() throws Exception {
		Activity detail = detail("Nuovo locale a Torino");
		View root = detail.getWindow().getDecorView();
		WebView web = find(root, WebView.class);
		assertEquals("https://www.default-home.example/torino", shadowOf(web).getLastLoadedUrl());
		ImageView image = (ImageView) root.findViewWithTag("imageView");
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(image.getDrawable());
		// Google's map needs Play services, which the test device lacks: the map view is there, sized
		MIAMapView map = find(root, MIAMapView.class);
		// A height above zero shows the map view was measured and laid out, which is all that can
		// be checked without a working map.
		assertTrue(map.isShown() && map.getHeight() > 0);
	}

	@Test
	public void onlyTheDetailsOwnWebPageCallsTheApp() throws Exception {
		WebView web = find(detail("Nuovo locale a Torino").getWindow().getDecorView(), WebView.class);
		// The client is taken from the shadow, so its decisions are checked directly without a
		// page really loading.
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		String call = "js-call:{\"class\":\"showcontroller\",\"args\":{\"controller_class\":\"ServicesViewController\"}}";

		// a page of another site, reached by a link, opens no screen of the app
		client.shouldOverrideUrlLoading(web, "https://ratings.example/torino");
		// The call is judged against the page loaded just before it: after a foreign site no
		// screen may open, which the 500 ms wait for a next activity checks.
		client.shouldOverrideUrlLoading(web, call);
		assertEquals(null, Host.next(500));

		// the detail's own web page opens the screen it names
		client.shouldOverrideUrlLoading(web, "https://www.default-home.example/torino/menu");
		// A path under the detail's own address counts as its page, so the same call now opens the
		// named controller, whose screen shows the expected text.
		client.shouldOverrideUrlLoading(web, call);
		assertTrue(Host.texts(Host.next(Host.WAIT_MS)).contains("Consegna A Domicilio"));
	}

	@Test
	public void aPdfDetailOpensInTheViewer() throws Exception {
		// Appending .pdf to the row's address makes the detail load the whole address,
		// percent-encoded, as a parameter of the online viewer: the colon becomes %3A and each
		// slash %2F.
		BackendData.change("home_feed.tsv", feed -> feed.replace("example/torino", "example/torino.pdf"));
		try {
			WebView web = find(detail("Nuovo locale a Torino").getWindow().getDecorView(), WebView.class);
			assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=https%3A%2F%2Fwww.default-home.example%2Ftorino.pdf", shadowOf(web).getLastLoadedUrl());
		} finally {
			// Restored here as well as in teardown, so a failing assertion still leaves the feed
			// as it was for any later step of this test.
			BackendData.restore();
		}
	}

	@Test
	public void theContactFormSendsItsFieldsToTheBackend() throws Exception {
		Activity contact = contact();
		// Counting before sending keeps the checks right however many forms the handler already
		// holds from earlier tests.
		int before = ContactForm.received().size();
		// The values go to the EditTexts in view-tree order: name, email, topic, then message.
		fill(contact, "Mario", "mario@example.com", "info", "Avete posti sabato?");
		click(contact, "Invia");
		waitFor(() -> ContactForm.received().size() == before + 1);

		// The new submission sits at index before, the first slot after the earlier ones.
		Map<String, String> received = ContactForm.received().get(before);
		assertEquals("Mario", received.get("name"));
		assertEquals("mario@example.com", received.get("email"));
		assertEquals("Avete posti sabato?", received.get("message"));
		// the form is emptied once sent
		assertEquals("", fields(contact).get(0).getText().toString());
	}

	@Test
	public void aContactAddressWithItsOwnQueryStillSendsTheForm() throws Exception {
		// the user id is added after the address's own query, not glued onto its value
		BackendData.change("controller_args/pg_contact.json", page -> page.replace("contactform.php\"", "contactform.php?source=app\""));
		Activity contact = contact();
		int before = ContactForm.received().size();
		fill(contact, "Mario", "mario@example.com", "info", "Avete posti sabato?");
		click(contact, "Invia");
		waitFor(() -> ContactForm.received().size() == before + 1);
	}

	@Test
	public void aQueryValueWithSpacesStillSendsTheForm() throws Exception {
		// the value, written ahead of the user id, is encoded: the user id after it still arrives
		BackendData.change("controller_args/pg_contact.json", page -> page.replace("\"query_params\": { ", "\"query_params\": { \"source\": \"app mobile\", "));
		Activity contact = contact();
		int before = ContactForm.received().size();
		fill(contact, "Mario", "mario@example.com", "info", "Avete posti sabato?");
		click(contact, "Invia");
		waitFor(() -> ContactForm.received().size() == before + 1);
	}

	@Test
	public void aFormWithAMissingRequiredFieldIsNotSent() throws Exception {
		Activity contact = contact();
		int before = ContactForm.received().size();
		// The empty second value leaves the email field blank, which the page must refuse before
		// any request is made.
		fill(contact, "Mario", "", "info", "Avete posti sabato?");
		click(contact, "Invia");
		Host.idle();

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Scrivi la tua email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// An unchanged count shows the refused form never reached the handler.
		assertEquals(before, ContactForm.received().size());
	}

	@Test
	public void theRepliesPassThroughTheJunctionsToTheAnswer() throws Exception {
		Activity contact = contact();
		fill(contact, "Mario", "mario@example.com", "info", "Avete posti sabato?");
		click(contact, "Invia");
		// The answer depends on the topic: info gives the email reply.
		waitFor(() -> Host.texts(contact).contains("Ti risponderemo via email."));

		// The same page is filled and sent again without reopening, so the junctions must deliver
		// a second round of replies, this time for the reservation topic.
		fill(contact, "Mario", "mario@example.com", "Prenotazioni", "Sabato sera in quattro");
		click(contact, "Invia");
		waitFor(() -> Host.texts(contact).contains("Ti richiameremo per la prenotazione. Grazie di averci scritto ancora."));
	}

	@Test
	public void anEmptyTopicPassesTheCapitalizingConversionToTheAnswer() throws Exception {
		// the topic reaches the switch through a conversion that capitalizes it; the topic is optional
		BackendData.change("controller_args/pg_contact.json", page -> page
				.replace("{ \"name\": \"mia.switch\"", "{ \"name\": \"mia.string_conversion\", \"uid\": \"topic_caps\", \"args\": { \"conversion_type\": \"capitalized\" } },\n\t\t{ \"name\": \"mia.switch\"")
				.replace("\"sender\": \"topic_ctx\", \"signal\": \"value\", \"receiver\": \"topic_switch\"", "\"sender\": \"topic_ctx\", \"signal\": \"value\", \"receiver\": \"topic_caps\", \"receptor\": \"convert\" },\n\t\t{ \"sender\": \"topic_caps\", \"signal\": \"value\", \"receiver\": \"topic_switch\""));
		Activity contact = contact();
		// The empty third value leaves the topic blank, which must still pass through the
		// conversion and reach the default answer.
		fill(contact, "Mario", "mario@example.com", "", "Avete posti sabato?");
		click(contact, "Invia");
		waitFor(() -> Host.texts(contact).contains("Ti risponderemo via email."));
	}

	@Test
	public void aComponentPageShowsItsTitleInTheNavigationBar() throws Exception {
		Activity home = home();
		// The title comes from the page configuration, not from the activity.
		assertEquals("Home", ((TextView) home.findViewById(R.id.navbar_label_title)).getText().toString());
	}

	@Test
	public void theDetailShowsTheTappedRowsImageAndPlace() throws Exception {
		Activity detail = detail("Nuovo locale a Torino");
		ImageView image = (ImageView) detail.getWindow().getDecorView().findViewWithTag("imageView");
		// the row's image (locale.png, blue) from the content network
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(24, 24) == 0xFF1565C0);
		// one pin, where the row is
		Field pins = MIAMapView.class.getDeclaredField("items");
		pins.setAccessible(true);
		List<?> items = (List<?>) pins.get(find(detail.getWindow().getDecorView(), MIAMapView.class));
		assertEquals(1, items.size());
		// LatLng compares by value, so this checks the pin's exact coordinates.
		assertEquals(new LatLng(45.0677, 7.6824), ((MIAMapViewItem) items.get(0)).getLocation());
	}

	// component pages from More

	@Test
	public void aMapPageLoadsItsPlacesOnceTheMapIsLaidOut() throws Exception {
		// The map is taken from the page's fragment once its async callback has run.
		Activity page = page("Mappa dei locali");
		GoogleMap map = map(page);
		// the pins come from the page's data source, asked once the map has loaded: a tap on a
		// pin's bubble hands on its row
		waitFor(() -> {
			// Tapping inside the condition repeats the tap on every pass, so the condition holds
			// once a tap lands after the places have loaded and the bubble's row has been handed
			// on.
			CreatorImpl.tapInfoWindow(map, "Punto Grill Bergamo");
			return Host.texts(page).contains("Viale Papa Giovanni 5");
		});
	}

	@Test
	public void theCameraPageTakesAPhotoAndShowsIt() throws Exception {
		// the user lets the app use the camera and the storage
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity page = page("Scatta una foto");
		click(page, "Scatta");
		// The camera is never launched; the intent the page asked to start for a result is read
		// from the shadow instead.
		ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output Uri must be a content Uri of the app's file provider, which another app can
		// write to.
		assertEquals("it.allenex.puntogrillapp.multipicker.fileprovider", photo.getAuthority());

		// the camera app writes its photo where it is asked to, and answers
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// The test plays the camera app: a 64 by 48 JPEG is written through the content resolver
		// to the Uri the page gave.
		try (OutputStream out = page.getContentResolver().openOutputStream(photo)) {
			ImageIO.write(image, "jpg", out);
		}
		shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		ImageView shown = (ImageView) page.getWindow().getDecorView().findViewWithTag("imageView");
		// Waiting for a bitmap 64 pixels wide shows the page decoded the very file written above.
		waitFor(() -> shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 64);
	}

	@Test
	public void aSearchListsThePlacesHoldingItsText() throws Exception {
		Activity page = page("Cerca un locale");
		// Before any search the list shows all three places.
		waitFor(() -> rows(page).size() == 3);
		fields(page).get(0).setText("bergamo");
		click(page, "Cerca");
		// the list holds what matches; the search's filters reach the label, which shows the text
		// searched as the field does
		waitFor(() -> rows(page).equals(List.of("Punto Grill Bergamo")));
		// Two occurrences mean the field and the label both show the text, since an EditText is a
		// TextView.
		waitFor(() -> Collections.frequency(Host.texts(page), "bergamo") == 2);
	}

	@Test
	public void aSearchButtonDisabledByTheRulesSearchesOnlyOnceTheyAreAccepted() throws Exception {
		// A disclaimer tied to the search button by confirm_button_id is inserted ahead of the
		// search's dictionary component.
		BackendData.change("controller_args/pg_search.json", page -> page.replace("{ \"name\": \"mia.dictionary\", \"uid\": \"search_query\"",
				"{ \"name\": \"disclaimer\", \"uid\": \"search_rules\", \"args\": { \"text\": \"Accetto\", \"confirm_button_id\": \"search_go\", \"layout_params\": { \"height\": \"wrap_content\" } } },\n\t\t{ \"name\": \"mia.dictionary\", \"uid\": \"search_query\""));
		Activity page = page("Cerca un locale");
		waitFor(() -> rows(page).size() == 3);
		fields(page).get(0).setText("bergamo");
		// the rules are not accepted yet: a tap searches nothing, and the label shows no text searched
		click(page, "Cerca");
		Host.idle();
		// One occurrence is just the field: the label got no text and the list kept its three
		// rows.
		assertEquals(1, Collections.frequency(Host.texts(page), "bergamo"));
		assertEquals(3, rows(page).size());
		// Ticking the disclaimer's checkbox accepts the rules and enables the search.
		find(page.getWindow().getDecorView(), CheckBox.class).performClick();
		Host.idle();
		click(page, "Cerca");
		waitFor(() -> rows(page).equals(List.of("Punto Grill Bergamo")));
	}

	@Test
	public void aSearchWithNoOtherParametersStillSendsItsText() throws Exception {
		// The address gets its own query and the args are emptied, so the search text is the only
		// parameter the page adds.
		BackendData.change("controller_args/pg_search.json", page -> page.replace("getlocations.php\"", "getlocations.php?userid=puntogrill\"")
				.replace("\"args\": { \"userid\": \"$mia.res.string.user_id\" }", "\"args\": {}"));
		Activity page = page("Cerca un locale");
		waitFor(() -> rows(page).size() == 3);
		fields(page).get(0).setText("bergamo");
		click(page, "Cerca");
		waitFor(() -> rows(page).equals(List.of("Punto Grill Bergamo")));
	}

	@Test
	public void aListShowsTheItemsOfTheListItTargets() throws Exception {
		// the list's rows come from a list of items that the page holds, not from the backend
		BackendData.change("controller_args/pg_search.json", page -> page.replace("\"target_uid\": \"search_ds\"", "\"target_uid\": \"search_items\"")
				.replace("{ \"name\": \"mia.context\", \"uid\": \"query_ctx\"", "{ \"name\": \"mia.list\", \"uid\": \"search_items\", \"args\": { \"items\": ["
						+ "{ \"uniqueid\": \"1\", \"name\": \"Punto Grill Como\", \"address\": \"Via Milano 1\" }, { \"uniqueid\": \"2\", \"name\": \"Punto Grill Lecco\", \"address\": \"Via Roma 2\" } ] } },\n\t\t{ \"name\": \"mia.context\", \"uid\": \"query_ctx\""));
		Activity page = page("Cerca un locale");
		waitFor(() -> rows(page).equals(List.of("Punto Grill Como", "Punto Grill Lecco")));
	}

	@Test
	public void aTableOfTwoColumnsShowsItsRowsSideBySide() throws Exception {
		// a search tap hands a list's items to a table laid out in two columns
		BackendData.change("controller_args/pg_search.json", page -> page
				.replace("{ \"name\": \"mia.context\", \"uid\": \"query_ctx\"", "{ \"name\": \"mia.list\", \"uid\": \"grid_items\", \"args\": { \"items\": ["
						+ "{ \"uniqueid\": \"1\", \"name\": \"Punto Grill Como\" }, { \"uniqueid\": \"2\", \"name\": \"Punto Grill Lecco\" } ] } },\n"
						+ "\t\t{ \"name\": \"mia.table_view\", \"uid\": \"grid\", \"args\": { \"columns\": \"2\", \"layout_params\": { \"height\": \"200\" }, \"bindings\": [ { \"name\": \"grid_row\", "
						+ "\"template\": \"miabasictableviewcell\", \"descriptor\": [ { \"field\": \"name\", \"target\": \"label1\", \"type\": \"string\" } ] } ] } },\n"
						+ "\t\t{ \"name\": \"mia.context\", \"uid\": \"query_ctx\"")
				.replace("\"junctions\": [", "\"junctions\": [\n\t\t{ \"sender\": \"search_go\", \"signal\": \"clicked\", \"receiver\": \"grid_items\", \"receptor\": \"ask_items\" },\n"
						+ "\t\t{ \"sender\": \"grid_items\", \"signal\": \"items\", \"receiver\": \"grid\", \"receptor\": \"r_data\" },"));
		Activity page = page("Cerca un locale");
		click(page, "Cerca");
		List<TextView> cells = new ArrayList<>();
		// Labels are collected afresh on each pass and filtered to the two place names, since the
		// page holds other labels too.
		waitFor(() -> {
			cells.clear();
			collect(page.getWindow().getDecorView(), TextView.class, cells);
			cells.removeIf(label -> !label.getText().toString().matches("Punto Grill (Como|Lecco)"));
			return cells.size() == 2;
		});
		int[] como = new int[2], lecco = new int[2];
		cells.get(0).getLocationOnScreen(como);
		cells.get(1).getLocationOnScreen(lecco);
		// The same top edge and different left edges mean the two cells share a row in separate
		// columns.
		assertEquals(como[1], lecco[1]);
		assertTrue(como[0] != lecco[0]);
	}

	@Test
	public void theHoursPageShowsItsDictionarysKeysAndTimes() throws Exception {
		Activity page = page("Orari");
		// The page shows the dictionary's keys and times as JSON arrays.
		waitFor(() -> Host.texts(page).containsAll(List.of("[\"Pranzo\",\"Cena\"]", "[\"12:00-15:00\",\"19:00-23:30\"]")));
	}

	@Test
	public void twoLabelsWhoseUidsDifferOnlyByADotBothShow() throws Exception {
		// "10" and "1.0" are two components, each in its own place on the page
		BackendData.change("controller_args/pg_hours.json", page -> page.replace("hours_keys", "10").replace("hours_times", "1.0"));
		Activity page = page("Orari");
		waitFor(() -> Host.texts(page).containsAll(List.of("[\"Pranzo\",\"Cena\"]", "[\"12:00-15:00\",\"19:00-23:30\"]")));
	}

	@Test
	public void theSorterShowsItsOptionsAndAPickOrdersTheList() throws Exception {
		Activity page = page("Cerca un locale");
		waitFor(() -> rows(page).size() == 3);
		// With no sort picked, Milano comes first.
		assertEquals("Punto Grill Milano", rows(page).get(0));
		click(page, "Ordina");
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertTrue(options.isShown());
		assertEquals("Per città", options.getAdapter().getItem(1).toString());
		// Index 1 is the city option checked above; the click listener needs only the position, so
		// no row view is passed.
		options.performItemClick(null, 1, 1);
		// Ordered by city, the three places read Bergamo, Milano, Torino.
		waitFor(() -> rows(page).equals(List.of("Punto Grill Bergamo", "Punto Grill Milano", "Punto Grill Torino")));
	}

	@Test
	public void anEmptyTicketShowsTheFieldsMessageAndIsNotSent() throws Exception {
		Activity checkin = page("Ingresso eventi");
		click(checkin, "Registra ingresso");
		// The field's own message shows the empty ticket was caught on the page.
		waitFor(() -> Host.texts(checkin).contains("Scrivi il codice del biglietto"));
		Host.idle();
		// An extra idle lets any request finish first, so the absence of the backend's rejection
		// shows none was sent.
		assertFalse(Host.texts(checkin).contains("Biglietto non valido o già usato"));
	}

	// the More tab's row of that title, opened
	private static Activity page(String title) throws Exception {
		// Each call starts the backend and launches the app anew, then opens the More tab at index
		// 4.
		Backend.start();
		Activity more = Host.openTab(Host.launch(), 4);
		RecyclerView rows = (RecyclerView) more.findViewById(R.id.recycler);
		// Scrolls one position at a time only until the title is among the texts; a title never
		// found makes click throw with the texts it saw.
		for (int i = 0; i < rows.getAdapter().getItemCount() && !Host.texts(more).contains(title); i++) {
			rows.scrollToPosition(i);
			Host.idle();
		}
		click(more, title);
		Activity page = Host.next(Host.WAIT_MS);
		Host.idle();
		return page;
	}

	// the titles of the list's rows, in order
	private static List<String> rows(Activity activity) {
		// Only rows currently laid out are children, so this reads the visible rows, skipping
		// children with no label1.
		List<String> titles = new ArrayList<>();
		RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
		// A screen with no RecyclerView yields an empty list instead of throwing, which lets
		// waitFor keep polling.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.label1);
			if (title != null)
				titles.add(title.getText().toString());
		}
		return titles;
	}

	// the map the page's map view shows
	private static GoogleMap map(Activity activity) throws Exception {
		// The one-element array carries the map out of the callback, since a lambda may only
		// capture effectively final locals; getMapAsync is asked again on each pass until a
		// callback arrives.
		GoogleMap[] map = new GoogleMap[1];
		waitFor(() -> {
			for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
				if (fragment instanceof MIAMapFragment)
					((MIAMapFragment) fragment).getMapAsync(ready -> map[0] = ready);
			return map[0] != null;
		});
		return map[0];
	}

	// the Home tab, once its list has its first page
	private static Activity home() throws Exception {
		Backend.start();
		// Tab 0 is the Home tab.
		Activity home = Host.openTab(Host.launch(), 0);
		// find is called twice because the list may not exist yet; the first check guards the
		// second.
		waitFor(() -> find(home.getWindow().getDecorView(), RecyclerView.class) != null
				&& find(home.getWindow().getDecorView(), RecyclerView.class).getAdapter().getItemCount() > 0);
		return home;
	}

	/**
	 * Each call builds a fresh Home tab, so a test gets exactly one detail per launch.
	 */
	private static Activity detail(String row) throws Exception {
		click(home(), row);
		Activity detail = Host.next(Host.WAIT_MS);
		Host.idle();
		return detail;
	}

	// the contact page, from the More tab
	private static Activity contact() throws Exception {
		// Like page, but waits for the form's four fields to exist, since they appear after the
		// page has built its components.
		Backend.start();
		Activity more = Host.openTab(Host.launch(), 4);
		RecyclerView rows = (RecyclerView) more.findViewById(R.id.recycler);
		// The scrolling stops as soon as the Contattaci row's text is present.
		for (int i = 0; i < rows.getAdapter().getItemCount() && !Host.texts(more).contains("Contattaci"); i++) {
			rows.scrollToPosition(i);
			Host.idle();
		}
		click(more, "Contattaci");
		Activity contact = Host.next(Host.WAIT_MS);
		waitFor(() -> fields(contact).size() == 4);
		return contact;
	}

	/**
	 * Fewer values than fields leave the rest untouched; more values than fields throw
	 * IndexOutOfBoundsException.
	 */
	private static void fill(Activity activity, String... values) {
		List<EditText> fields = fields(activity);
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
	}

	/**
	 * Fields come in depth-first view-tree order, which sets the order fill uses.
	 */
	private static List<EditText> fields(Activity activity) {
		List<EditText> fields = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), EditText.class, fields);
		return fields;
	}

	// taps the view showing the text (or its first clickable parent)
	private static void click(Activity activity, String text) throws Exception {
		// Only the first label in tree order whose text equals the argument exactly is tapped.
		List<TextView> labels = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), TextView.class, labels);
		for (TextView label : labels) {
			if (label.getText().toString().equals(text)) {
				View view = label;
				// A label inside a clickable row is not clickable itself, so the tap goes to the
				// nearest clickable ancestor; with none, the climb ends at the root view.
				while (!view.isClickable() && view.getParent() instanceof View)
					view = (View) view.getParent();
				view.performClick();
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no " + text + " in " + Host.texts(activity));
	}

	// a finger pulling the list down
	private static void pull(SwipeRefreshLayout layout) throws Exception {
		// All events share one down time; each move is stamped y milliseconds after it, so the
		// finger travels steadily from y 10 to 600.
		long time = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
		// From 20 to 600 in steps of 20 that is 30 moves, a 590 pixel drag.
		for (int y = 20; y <= 600; y += 20)
			layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, x, 600, 0));
		Host.idle();
		// Refreshing here shows the drag passed the layout's trigger distance.
		assertTrue(layout.isRefreshing());
		// the spinner's animation, which Robolectric does not run, ends by telling the listener
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		// mListener is private, so it is reached by reflection to call onRefresh by hand.
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		Host.idle();
	}

	/**
	 * Unlike a plain supplier, the check may throw checked exceptions, as the reflection and tap
	 * calls inside conditions do.
	 */
	private interface Condition {
		boolean met() throws Exception;
	}

	/**
	 * The condition is checked before the first idle, so one already true returns at once.
	 */
	private static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + Host.WAIT_MS;
		while (!condition.met()) {
			// The deadline is checked only after a failed check, so a condition met on the last
			// pass still passes.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Host.idle();
		}
	}

	/**
	 * The starting view is tested too, and children are visited depth-first in child order.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}
}
