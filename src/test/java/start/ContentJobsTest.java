/*
 * Robolectric tests, run under HttpClientRunner, that drive the app's content screens the way a
 * user would and check what those screens show. Each test starts the backend with Backend.start,
 * launches the app with Host.launch, reaches a screen through a tab (Host.openTab) or a More row
 * (tapMoreRow), and opens details with tapRow, tap or a popup pick. Tests that need other data
 * edit a backend table with BackendData.change before Backend.start and undo the edit with
 * BackendData.restore in a finally block. To hold back background loading, the AsyncTask executor
 * is swapped for a list, so a test can act before a page arrives and run the page afterwards. The
 * static helpers at the end walk the view tree by hand and keep no state of their own.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.internal.CreatorImpl;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.LocationDetailActivity;
import com.zentetix.miacore.core.LocationsPOIsListActivityNew;
import com.zentetix.miacore.core.NiceSupportMapFragment;
import com.zentetix.miacore.core.POIDetailActivity;
import com.zentetix.miacore.core.ServiceDetailActivity;
import com.zentetix.miacore.core.StaffDetailActivity;
import com.zentetix.miacore.core.TutorialActivity;
import com.zentetix.miacore.core.ZenteTixWebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.AppData;
import backend.Backend;
import backend.Comments;
import backend.Shop;
import backend.handlers.PostForm;

/** The content jobs: news, events, places, services, staff, favourites, comments, web pages, the More list. */
@RunWith(HttpClientRunner.class)
public class ContentJobsTest {

	/**
	 * Runs after every test, including failed ones, so the next test's Backend.start and
	 * Host.launch begin with the backend stopped and no app process left over.
	 */
	@After
	public void stopBackend() throws Exception {
		Backend.stop();
		Host.endProcess();
	}

	@Test
	public void newsListOpensAnItemsDetail() throws Exception {
		Backend.start();
		Activity news = Host.openTab(Host.launch(), 1);
		assertTrue(Host.texts(news).contains("Nuovo menu d'autunno"));

		Activity detail = tapRow(news, "Serata bistecca");
		assertTrue(Host.texts(detail).contains("Ogni giovedì la fiorentina"));
	}

	@Test
	public void newsFilteredByACategoryShowOnlyThatCategory() throws Exception {
		Backend.start();
		Activity news = Host.openTab(Host.launch(), 1);
		// The filter button opens a popup window rather than a new screen, so the entries are read
		// from the application's latest popup and not from the activity's views.
		news.findViewById(R.id.tvspinner_filter).performClick();
		Host.idle();

		// The cast assumes the popup's content view is a ListView of category names.
		ListView categories = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int promo = rowShowing(categories, "Promozioni");
		// performItemClick needs a row view, so one is built fresh from the adapter. The position
		// doubles as the id, which is enough for the click listener to pick the entry.
		categories.performItemClick(categories.getAdapter().getView(promo, null, categories), promo, promo);
		Host.idle();

		List<String> texts = Host.texts(news);
		assertTrue(texts.contains("Serata bistecca"));
		assertFalse(texts.contains("Nuovo menu d'autunno"));

		// "All categories" lists every news again
		news.findViewById(R.id.tvspinner_filter).performClick();
		// The popup is opened again and looked up afresh, because the earlier list belonged to the
		// popup that closed on the first pick.
		Host.idle();
		categories = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int all = rowShowing(categories, "All Categories");
		categories.performItemClick(categories.getAdapter().getView(all, null, categories), all, all);
		Host.idle();
		texts = Host.texts(news);
		assertTrue(texts.contains("Serata bistecca"));
		assertTrue(texts.contains("Nuovo menu d'autunno"));
	}

	@Test
	public void newsOfACategoryPickedWhileTheNextPageLoads() throws Exception {
		Backend.start();
		Activity news = Host.openTab(Host.launch(), 1);
		// The first shown list is the news list. nextPageStillLoading leaves its next-page task
		// queued, so the category is picked before that page arrives.
		List<Runnable> loading = nextPageStillLoading(lists(news.getWindow().getDecorView(), new ArrayList<ListView>()).get(0));
		pickCategory(news, "Menu");

		// then the page comes
		loading.forEach(android.os.AsyncTask.THREAD_POOL_EXECUTOR::execute);
		// Lets the late page post its rows. "Compleanni da noi" lies beyond the first page, so its
		// absence shows that the stale page was not appended to the filtered list.
		Host.idle();
		List<String> texts = Host.texts(news);
		assertTrue(texts.contains("Nuovo menu d'autunno"));
		assertFalse(texts.contains("Compleanni da noi"));
	}

	@Test
	public void newsOfACategoryPickedWhileTheListRefreshes() throws Exception {
		Backend.start();
		Activity news = Host.openTab(Host.launch(), 1);
		ListView list = lists(news.getWindow().getDecorView(), new ArrayList<ListView>()).get(0);
		// the refresh is slow to come
		List<Runnable> loading = new ArrayList<>();
		// Until the finally block resets the executor, AsyncTask work is collected in the list
		// instead of run, which holds the refresh back.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		try {
			// A 400-pixel downward drag on the list's parent starts the refresh rather than
			// scrolling the list itself.
			drag((View) list.getParent(), 50, 450);
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// Guards against a drag that queued nothing; otherwise the later forEach would run no task
		// and the test would pass without testing the race.
		assertFalse(loading.isEmpty());
		pickCategory(news, "Menu");

		// then the refresh comes
		loading.forEach(android.os.AsyncTask.THREAD_POOL_EXECUTOR::execute);
		Host.idle();
		List<String> texts = Host.texts(news);
		assertTrue(texts.contains("Nuovo menu d'autunno"));
		// "Serata bistecca" shows only under Promozioni (see the filter test), so its absence
		// shows the unfiltered refresh did not overwrite the Menu list.
		assertFalse(texts.contains("Serata bistecca"));
	}

	@Test
	public void eventsListByACategoryAndAllCategories() throws Exception {
		// the flat events list opens from a More row naming its class
		BackendData.change("controllers.tsv", rows -> rows + "1700000000\t90\tpg_events_list\tEventsListActivity\tYES\tYES\t90\tTutti gli eventi\t\t\tNO\tNO\tcontent\tTutti gli eventi\t\t{}\n");
		// The edited controllers table is restored in finally, so a failed assertion does not
		// leave the extra More row in place for later tests.
		try {
			Backend.start();
			Activity events = tapMoreRow(Host.launch(), "Tutti gli eventi");
			pickCategory(events, "Corsi");
			assertFalse(Host.texts(events).contains("Serata rock alla brace"));

			pickCategory(events, "All Categories");
			List<String> texts = Host.texts(events);
			assertTrue(texts.contains("Serata rock alla brace"));
			assertTrue(texts.contains("Corso di barbecue"));
		} finally {
			BackendData.restore();
		}
	}

	/** Picks that entry of the category popup that the screen's filter button opens. */
	static void pickCategory(Activity screen, String category) throws Exception {
		// Delegates to pickInPopup with the filter button's id. The place switch uses the same
		// helper with R.id.changePlace.
		pickInPopup(screen, R.id.tvspinner_filter, category);
	}

	/** Picks that entry of the popup that the screen's button opens. */
	private static void pickInPopup(Activity screen, int button, String entry) throws Exception {
		// The click opens the popup, and the idle lets it show before getLatestPopupWindow reads
		// it. The idle after the pick lets the screen reload its rows.
		screen.findViewById(button).performClick();
		Host.idle();
		ListView entries = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int row = rowShowing(entries, entry);
		entries.performItemClick(entries.getAdapter().getView(row, null, entries), row, row);
		Host.idle();
	}

	@Test
	public void categoriesFromMoreOpenTheNewsOfTheTappedOne() throws Exception {
		Backend.start();
		Activity categories = tapMoreRow(Host.launch(), "Categorie");
		assertTrue(Host.texts(categories).contains("Promozioni"));

		// Tapping the Menu category opens a news screen, and the pair of assertions checks that it
		// holds only that category's news.
		List<String> texts = Host.texts(tapRow(categories, "Menu"));
		assertTrue(texts.contains("Nuovo menu d'autunno"));
		assertFalse(texts.contains("Serata bistecca"));
	}

	@Test
	public void newsPageOnAtTheBottomAndRefreshToTheFirstPage() throws Exception {
		Backend.start();
		Activity news = Host.openTab(Host.launch(), 1);
		ListView list = lists(news.getWindow().getDecorView(), new ArrayList<ListView>()).get(0);
		// the first page holds 10 of the 12 news
		assertEquals(-1, rowShowing(list, "Compleanni da noi"));
		// Each upward drag scrolls the list toward its end. The loop stops as soon as the adapter
		// holds the row, and the cap of 15 keeps paging that never arrives from looping forever.
		for (int i = 0; i < 15 && rowShowing(list, "Compleanni da noi") < 0; i++)
			drag(list, 400, 50);
		// Greater than zero rather than zero or more, since the second-page row must sit after at
		// least one first-page row.
		assertTrue(rowShowing(list, "Compleanni da noi") > 0);

		// Scrolls back up until the first visible position is 0, so the following drag on the
		// parent is a pull from the list's top.
		for (int i = 0; i < 15 && list.getFirstVisiblePosition() > 0; i++)
			drag(list, 50, 450);
		drag((View) list.getParent(), 50, 450);
		// After the refresh only the first page remains. Its first news sits right after the
		// header views: with one header, at position 1, because the list's adapter counts headers
		// too.
		assertEquals(-1, rowShowing(list, "Compleanni da noi"));
		assertEquals(list.getHeaderViewsCount(), rowShowing(list, "Nuovo menu d'autunno"));
	}

	@Test
	public void newsOfThePlacePickedInTheLocationSwitch() throws Exception {
		Backend.start();
		Activity news = Host.openTab(Host.launch(), 1);
		// The location switch is a popup behind R.id.changePlace; picking Torino swaps the news
		// for that place's own news.
		pickInPopup(news, R.id.changePlace, "Punto Grill Torino");

		List<String> texts = Host.texts(news);
		assertTrue(texts.contains("Apre Punto Grill Torino"));
		assertFalse(texts.contains("Nuovo menu d'autunno"));
	}

	@Test
	public void newsOfThePlacePickedWhileTheNextPageLoads() throws Exception {
		Backend.start();
		Activity news = Host.openTab(Host.launch(), 1);
		// Same race as the category case: the next page of the first place is held back while
		// another place is picked.
		List<Runnable> loading = nextPageStillLoading(lists(news.getWindow().getDecorView(), new ArrayList<ListView>()).get(0));
		pickInPopup(news, R.id.changePlace, "Punto Grill Torino");

		// then the page comes
		loading.forEach(android.os.AsyncTask.THREAD_POOL_EXECUTOR::execute);
		Host.idle();
		List<String> texts = Host.texts(news);
		assertTrue(texts.contains("Apre Punto Grill Torino"));
		assertFalse(texts.contains("Nuovo menu d'autunno"));
	}

	/** Scrolls the list to its end while the next page is slow to come; returns the loading, which starts when run. */
	private static List<Runnable> nextPageStillLoading(ListView list) throws Exception {
		// Collects each AsyncTask runnable that the drags submit, instead of running it, so the
		// page stays loading until the caller runs the list.
		List<Runnable> loading = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		try {
			// Drags up at most 15 times and stops at the first drag that queues work, which is the
			// next-page request the list starts near its end.
			for (int i = 0; i < 15 && loading.isEmpty(); i++)
				drag(list, 400, 50);
		} finally {
			// Resets in finally so that later AsyncTasks, including those the caller runs, execute
			// normally even if a drag throws.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		assertFalse(loading.isEmpty());
		// The caller runs these on AsyncTask.THREAD_POOL_EXECUTOR once it has changed the screen,
		// then idles so the results post.
		return loading;
	}

	/** Drags the list up page by page until each name shows in a row (paging loads more at the bottom). */
	private static void scrollUntilAllShow(ListView list, List<String> names) throws Exception {
		// Each pass drags from 5 pixels above the bottom to 5 pixels below the top; with a height
		// of 800 that is 795 to 5, nearly a full page. The loop ends once every name has a row, or
		// after 15 drags.
		for (int i = 0; i < 15 && names.stream().anyMatch(name -> rowShowing(list, name) < 0); i++)
			drag(list, list.getHeight() - 5, 5);
		// The name is the assertion message, so a failure tells which row never appeared.
		for (String name : names)
			assertTrue(name, rowShowing(list, name) >= 0);
	}

	/** A finger drag on the view from y to y, as the user scrolls or pulls. */
	private static void drag(View view, float fromY, float toY) throws Exception {
		// All event times are offsets from this down time, so the view sees one continuous
		// gesture.
		long down = SystemClock.uptimeMillis();
		// x stays at 100 throughout, so the drag is purely vertical; meta state 0 means no
		// modifier keys.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// Ten ACTION_MOVE steps, 10 ms apart, evenly spaced: for 400 to 50, step 1 is at 400 +
		// (-350)·1/10 = 365 and step 10 at 50.
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		// The finger lifts at +120 ms, 20 ms after the last move at +100, at the target y.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 100, toY, 0));
		// Lets scrolling, paging or refreshing that the gesture started run before the caller
		// reads the list.
		Host.idle();
	}

	@Test
	public void eventsTabOpensTodaysEvent() throws Exception {
		Backend.start();
		// Tab index 2 is the events tab; the row tapped is one of today's events.
		Activity events = Host.openTab(Host.launch(), 2);

		Activity detail = tapRow(events, "Serata rock alla brace");
		assertTrue(Host.texts(detail).contains("Serata rock alla brace"));
		assertTrue(Host.texts(detail).contains("Chitarre e costine, che serata!"));
	}

	@Test
	public void eventDetailOpenedWithTheIdOfTheEventShowsIt() throws Exception {
		Backend.start();
		Host.launch();
		// as a screen's action that names the event by "id" opens it
		Intent open = new Intent(RuntimeEnvironment.getApplication(), com.zentetix.miacore.core.EventDetailActivity.class);
		// "e1" is the same id under which the comment store keeps this event's comments (see the
		// reply test).
		open.putExtra("id", "e1");
		open.putExtra("isChild", true);
		Activity detail = Host.start(open);
		assertTrue(Host.texts(detail).contains("Serata rock alla brace"));
	}

	@Test
	public void eventsTabPagesOnAtTheBottomKeepingTheFirstPage() throws Exception {
		// Appends ten more events, "Serata 1" to "Serata 10", to the events table, so today's list
		// outgrows its first page.
		BackendData.change("events.tsv", rows -> {
			StringBuilder more = new StringBuilder(rows);
			for (int i = 1; i <= 10; i++)
				more.append("1700000000\tx" + i + "\tSerata " + i + "\t\tSerate\tec_serate\t0\t0\t21:00\t23:00\t\tpg_milano\t45.4642\t9.1900\t\t\n");
			return more.toString();
		});
		try {
			Backend.start();
			Activity events = Host.openTab(Host.launch(), 2);
			// Of the shown lists, the one whose rows include "Serata 1" is kept, and the last
			// match wins; the screen may show more than one ListView.
			ListView list = null;
			for (ListView shown : lists(events.getWindow().getDecorView(), new ArrayList<ListView>()))
				if (shown.getAdapter() != null && rowShowing(shown, "Serata 1") >= 0)
					list = shown;
			// the first page holds 10 of today's 11 events
			assertEquals(-1, rowShowing(list, "Serata 10"));
			// Drags from 10 pixels above the bottom to 10 below the top, at most 15 times, until
			// the tenth added event is in the adapter.
			for (int i = 0; i < 15 && rowShowing(list, "Serata 10") < 0; i++)
				drag(list, list.getHeight() - 10, 10);
			// "Serata 10" only arrives with the second page. Finding "Serata rock alla brace" as
			// well shows that the page was appended and did not replace the first page.
			assertTrue(rowShowing(list, "Serata 10") > 0);
			assertTrue(rowShowing(list, "Serata rock alla brace") >= 0);
		} finally {
			BackendData.restore();
		}
	}

	@Test
	public void eventAddedToTheCalendarEndsAtItsEndHour() throws Exception {
		Backend.start();
		// the user allows the calendar, which is empty, and has a calendar app
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Both calendar permissions are granted up front, so the add-to-calendar path runs without
		// asking.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
		// Any query on the calendar events URI gets a cursor with no rows, and moveToFirst fails,
		// so the event is not found as already added.
		shadowOf(app.getContentResolver()).setCursor(android.net.Uri.parse("content://com.android.calendar/events"),
				new org.robolectric.fakes.BaseCursor() {
					@Override
					public int getCount() {
						return 0;
					}

					@Override
					public boolean moveToFirst() {
						return false;
					}
				});
		// Registers an activity for an ACTION_INSERT of the event item type, so the app's calendar
		// intent resolves and can be started.
		android.content.pm.ResolveInfo calendar = new android.content.pm.ResolveInfo();
		calendar.activityInfo = new android.content.pm.ActivityInfo();
		calendar.activityInfo.packageName = "calendar.example";
		calendar.activityInfo.name = "calendar.example.Edit";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event"), calendar);

		Activity detail = tapRow(Host.openTab(Host.launch(), 2), "Serata rock alla brace");
		tap(detail, detail.getString(R.string.std_link_add_calendar));
		// The started intent carries the event's times. 150 minutes times 60 times 1000 is
		// 9,000,000 ms; a missing extra reads as 0, which would break the difference.
		Intent added = shadowOf(detail).getNextStartedActivity();
		// 21:00 to 23:30
		assertEquals(150 * 60 * 1000L, added.getLongExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME, 0)
				- added.getLongExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
	}

	@Test
	public void placesTabOpensAPlace() throws Exception {
		Backend.start();
		Activity places = Host.openTab(Host.launch(), 3);

		Activity detail = tapRow(places, "Punto Grill Torino");
		// The type is checked too, since a wrong detail screen could still show the place's name.
		assertTrue(detail instanceof LocationDetailActivity);
		assertTrue(Host.texts(detail).contains("Punto Grill Torino"));
	}

	@Test
	public void placesTabPagesOnToTheLastPlace() throws Exception {
		// 13 places: the first page holds 10, the last page the other 3
		BackendData.change("locations.tsv", rows -> {
			// Ten added places plus the table's three give 13, so the list needs a second page.
			for (int i = 1; i <= 10; i++)
				rows += "1700000000\tpg_sede" + i + "\tPunto Grill Sede " + i + "\tVia Roma " + i + "\tMilano\t20100\t\tRistoranti\tlc_city\t45.4642\t9.1900\t\t\t\t\t\t0\n";
			return rows;
		});
		try {
			Backend.start();
			Activity places = Host.openTab(Host.launch(), 3);
			ListView list = lists(places.getWindow().getDecorView(), new ArrayList<ListView>()).get(0);
			// The three places the table already holds, then the ten added ones.
			List<String> names = new ArrayList<>(Arrays.asList("Punto Grill Milano", "Punto Grill Torino", "Punto Grill Bergamo"));
			for (int i = 1; i <= 10; i++)
				names.add("Punto Grill Sede " + i);
			scrollUntilAllShow(list, names);
		} finally {
			BackendData.restore();
		}
	}

	@Test
	public void placesMapOpensThePlaceOfATappedPin() throws Exception {
		Backend.start();
		Activity places = Host.openTab(Host.launch(), 3);
		// The map button opens the map screen; Host.next waits for it as a FragmentActivity
		// holding the map fragment.
		places.findViewById(R.id.tvbtn_mappa).performClick();
		FragmentActivity map = (FragmentActivity) Host.next(Host.WAIT_MS);

		// the stand-in map shows no pins: the tap on a pin's info window goes to the map the fragment holds
		NiceSupportMapFragment fragment = (NiceSupportMapFragment) map.getSupportFragmentManager().getFragments().get(0);
		// Once the fragment hands over its map, CreatorImpl.tapInfoWindow is called with it and
		// the place's title. The next started screen is expected to be that place's detail.
		fragment.getMapAsync(googleMap -> CreatorImpl.tapInfoWindow(googleMap, "Punto Grill Bergamo"));
		Activity detail = Host.next(Host.WAIT_MS);
		assertTrue(detail instanceof LocationDetailActivity);
		assertTrue(Host.texts(detail).contains("Viale Papa Giovanni 5"));
	}

	@Test
	public void yourPlaceShowsTheDefaultPlaceAndOpensAnother() throws Exception {
		Backend.start();
		Activity home = tapMoreRow(Host.launch(), "Il tuo locale");
		assertTrue(Host.texts(home).contains("Via Torino 12"));

		// The default place's screen lists the other places; tapping one by its text opens its
		// detail.
		tap(home, "Punto Grill Bergamo");
		Activity detail = Host.next(Host.WAIT_MS);
		assertTrue(detail instanceof LocationDetailActivity);
		assertTrue(Host.texts(detail).contains("Viale Papa Giovanni 5"));
	}

	@Test
	public void poisFromMoreOpenAPoint() throws Exception {
		Backend.start();
		Activity pois = tapMoreRow(Host.launch(), "Punti di interesse");

		Activity detail = tapRow(pois, "Parcheggio Duomo");
		assertTrue(detail instanceof POIDetailActivity);
		assertTrue(Host.texts(detail).contains("Parcheggio Duomo"));
		assertTrue(Host.texts(detail).contains("Sempre un posto libero."));
	}

	@Test
	public void poisFromMoreInTheListWithoutANavigationBar() throws Exception {
		// the newer points list has no navigation bar of its own (header id -1)
		BackendData.change("controllers.tsv", rows -> rows.replace("\tpg_poi\tLocationsPOIsListActivity\t", "\tpg_poi\tLocationsPOIsListActivityNew\t"));
		// String.replace switches the class only in the row that carries pg_poi. If the text were
		// not found the table would stay unchanged and the instanceof check would fail.
		try {
			Backend.start();
			Activity pois = tapMoreRow(Host.launch(), "Punti di interesse");
			assertTrue(pois instanceof LocationsPOIsListActivityNew);
			assertTrue(Host.texts(pois).contains("Parcheggio Duomo"));
		} finally {
			BackendData.restore();
		}
	}

	@Test
	public void poisPageOnToTheLastPoint() throws Exception {
		// 12 points: the first page holds 10, the last page the other 2
		BackendData.change("poi.tsv", rows -> {
			// Ten points, numbered 3 to 12, after the table's two give 12, so the second page
			// holds the last two.
			for (int i = 3; i <= 12; i++)
				rows += "1700000000\tp" + i + "\tParcheggio " + i + "\tVia Roma " + i + "\tMilano\t\tParcheggi\t\t\t45.4641\t9.1919\t\t\t\t\t#1565C0\tf288\n";
			return rows;
		});
		try {
			Backend.start();
			Activity pois = tapMoreRow(Host.launch(), "Punti di interesse");
			ListView list = lists(pois.getWindow().getDecorView(), new ArrayList<ListView>()).get(0);
			List<String> names = new ArrayList<>(Arrays.asList("Parcheggio Duomo", "Fermata metro Porta Nuova"));
			for (int i = 3; i <= 12; i++)
				names.add("Parcheggio " + i);
			scrollUntilAllShow(list, names);
		} finally {
			BackendData.restore();
		}
	}

	@Test
	public void servicesFromMoreOpenAService() throws Exception {
		Backend.start();
		Activity services = tapMoreRow(Host.launch(), "Servizi");

		Activity detail = tapRow(services, "Consegna A Domicilio");
		assertTrue(detail instanceof ServiceDetailActivity);
		assertTrue(Host.texts(detail).contains("Consegna a domicilio"));
	}

	@Test
	public void staffFromMoreOpenAPerson() throws Exception {
		Backend.start();
		Activity staff = tapMoreRow(Host.launch(), "Staff");

		Activity detail = tapRow(staff, "Laura Conti");
		assertTrue(detail instanceof StaffDetailActivity);
		assertTrue(Host.texts(detail).contains("Laura Conti"));
	}

	@Test
	public void biographyFromMoreShowsItsTextAndContacts() throws Exception {
		Backend.start();
		Activity bio = tapMoreRow(Host.launch(), "Chi siamo");

		// The biography text goes into a WebView through loadDataWithBaseURL, so it is read from
		// the shadow's last load, not from TextViews.
		WebView text = (WebView) bio.findViewById(R.id.text);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Punto Grill nasce a Milano"));
		assertTrue(Host.texts(bio).contains("+39 02 1234567"));
		tap(bio, bio.getString(R.string.std_link_sendmail));
		// The send-mail link starts an activity whose data is a mailto address built from the
		// biography's e-mail.
		assertEquals("mailto:info@puntogrill.example", shadowOf(bio).getNextStartedActivity().getDataString());
	}

	@Test
	public void creditsFromMoreShowTheMakersContacts() throws Exception {
		Backend.start();
		Activity credits = tapMoreRow(Host.launch(), "Crediti");

		assertTrue(Host.texts(credits).contains("Punto Grill"));
		assertTrue(Host.texts(credits).contains("+39 02 7654321"));
		tap(credits, credits.getString(R.string.std_link_website));
		// The website link starts an activity with the makers' web address as its data.
		assertEquals("https://www.studio.example", shadowOf(credits).getNextStartedActivity().getDataString());
	}

	@Test
	public void infoPointsFromMoreOpenASection() throws Exception {
		Backend.start();
		Activity info = tapMoreRow(Host.launch(), "Informazioni");
		assertTrue(Host.texts(info).contains("PuntoGrillFree"));

		Activity hours = tapRow(info, "Orari");
		// Tapping the Orari section opens a screen with the opening hours.
		assertTrue(Host.texts(hours).contains("19:00 - 23:30"));
	}

	@Test
	public void moreTabListsTheControllersAfterIt() throws Exception {
		Backend.start();
		// Index 4 is the More tab. The list must carry the Servizi row but not Eventi.
		Activity more = Host.openTab(Host.launch(), 4);
		List<String> texts = Host.texts(more);

		assertTrue(texts.contains("Servizi"));
		assertFalse(texts.contains("Eventi"));
	}

	@Test
	public void photosFromMoreOpenAGalleryThenAPhoto() throws Exception {
		Backend.start();
		Activity galleries = tapMoreRow(Host.launch(), "Foto");
		// Each gallery row shows its photo count followed by the photos label, here "3 " and that
		// label.
		assertTrue(Host.texts(galleries).contains("3 " + galleries.getString(R.string.std_photos_label)));

		Activity grid = tapRow(galleries, "I nostri piatti");
		// The grid sits inside the pull-to-refresh wrapper under android.R.id.list.
		android.widget.GridView photos = (android.widget.GridView) grid.findViewById(R.id.pull_refresh_grid).findViewById(android.R.id.list);
		assertEquals(3, photos.getAdapter().getCount());
		// Position 1 is the second photo. The viewer's pager is zero-based, so it must open on
		// item 1.
		photos.performItemClick(photos.getAdapter().getView(1, null, photos), 1, 1);
		Activity viewer = Host.next(Host.WAIT_MS);
		Host.idle();
		assertEquals(1, ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.photo_gallery_pager)).getCurrentItem());
	}

	@Test
	public void videosFromMoreOpenAVideo() throws Exception {
		Backend.start();
		Activity videos = tapMoreRow(Host.launch(), "Video");
		assertTrue(Host.texts(videos).contains("1 " + videos.getString(R.string.std_videos_label)));

		Activity detail = tapRow(videos, "La brace perfetta");
		assertTrue(detail instanceof com.zentetix.miacore.core.VideoDetailActivity);
		assertTrue(Host.texts(detail).contains("La brace perfetta"));
	}

	@Test
	public void websiteRowOpensTheWebPage() throws Exception {
		Backend.start();
		Activity web = tapMoreRow(Host.launch(), "Sito web");

		assertTrue(web instanceof ZenteTixWebViewActivity);
		WebView page = (WebView) web.findViewById(R.id.web_view);
		// With no components in the controller's arguments, the page loads the controller's
		// web_url as it stands.
		assertEquals("https://www.default-home.example", shadowOf(page).getLastLoadedUrl());

		// a page that fails to load while online tells that it has nothing to show, not that the network is down
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_TIMEOUT, "", "https://www.default-home.example");
		// The error goes through the deprecated four-argument onReceivedError. The idle lets the
		// screen swap the page for its no-data message.
		Host.idle();
		assertTrue(Host.texts(web).contains(web.getString(R.string.error_view_nodata)));
	}

	@Test
	public void onlyTheWebSitesOwnPagesCallTheApp() throws Exception {
		Backend.start();
		Activity web = tapMoreRow(Host.launch(), "Sito web");
		WebView page = (WebView) web.findViewById(R.id.web_view);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// A js-call URL whose JSON asks to show the services controller; it is sent twice, once
		// after each page address.
		String call = "js-call:{\"class\":\"showcontroller\",\"args\":{\"controller_class\":\"ServicesViewController\"}}";

		// a page of another site, reached by a link, opens no screen of the app
		client.shouldOverrideUrlLoading(page, "https://ratings.example/puntogrill");
		// The foreign page's address goes through the client first, so the call that follows comes
		// from that page. Host.next(500) returning null means no screen started within 500 ms.
		client.shouldOverrideUrlLoading(page, call);
		assertEquals(null, Host.next(500));

		// the web site's own page opens the screen it names
		client.shouldOverrideUrlLoading(page, "https://www.default-home.example/menu");
		// The same call, now after a page of the site's own address, opens the services list,
		// whose row is "Consegna A Domicilio".
		client.shouldOverrideUrlLoading(page, call);
		assertTrue(Host.texts(Host.next(Host.WAIT_MS)).contains("Consegna A Domicilio"));
	}

	@Test
	public void webPageRowSendsItsQueryParameters() throws Exception {
		BackendData.change("controllers.tsv", rows -> rows.replace("{\"web_url\":\"https://www.default-home.example\"}",
				"{\"components\":[{\"name\":\"mia.http_request\",\"args\":{\"end_point\":\"https://www.default-home.example/menu/\",\"query_params\":\"{\\\"piatto\\\":\\\"costata & patate\\\"}\"}}]}"));
		try {
			Backend.start();
			WebView page = (WebView) tapMoreRow(Host.launch(), "Sito web").findViewById(R.id.web_view);
			// The query_params JSON becomes a form-encoded query after "?": "costata & patate"
			// turns into "costata+%26+patate", with spaces as "+" and "&" as "%26".
			assertEquals("https://www.default-home.example/menu/?piatto=costata+%26+patate", shadowOf(page).getLastLoadedUrl());
		} finally {
			BackendData.restore();
		}
	}

	@Test
	public void guideRowShowsTheTutorial() throws Exception {
		Backend.start();
		Activity guide = tapMoreRow(Host.launch(), "Guida");

		assertTrue(guide instanceof TutorialActivity);
		assertTrue(Host.texts(guide).contains("Benvenuto in Punto Grill"));
	}

	@Test
	public void qrReaderFromMoreTellsAnInvalidCodeAndOpensAScreensCode() throws Exception {
		Backend.start();
		// The reader needs the camera permission before it opens its scanner.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		Activity reader = tapMoreRow(Host.launch(), "Leggi un codice QR");

		// Plain text that names no action leaves the reader showing an alert with the invalid-code
		// message.
		scan(reader, "buongiorno");
		assertEquals(reader.getString(R.string.qr_reader_invalid_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The scan button starts the scanner again, giving scan a fresh started-for-result intent,
		// since the first one was already taken.
		reader.findViewById(R.id.qr_scan_button).performClick();
		scan(reader, "{\"class\":\"showcontroller\",\"args\":{\"controller_class\":\"ServicesViewController\"}}");
		assertTrue(Host.texts(Host.next(Host.WAIT_MS)).contains("Consegna A Domicilio"));
	}

	@Test
	public void qrCodeOfAnotherSiteIsReadWithoutTheUsersToken() throws Exception {
		// another site than the app's backend, noting the addresses it is asked for
		List<String> asked = java.util.Collections.synchronizedList(new ArrayList<String>());
		// A real HTTP server on loopback port 8080 with the default backlog, so the reader's
		// request leaves the process and can be inspected.
		com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 8080), 0);
		// Records the request URI, path and query, and answers 200 with an empty JSON object.
		site.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			byte[] body = "{}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		try {
			Activity tabs = loggedInTabs();
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
			Activity reader = tapMoreRow(tabs, "Leggi un codice QR");
			scan(reader, "http://localhost:8080/menu?tavolo=4");
			// The request arrives on the server's thread, so the loop idles the main looper every
			// 20 ms until something is recorded or Host.WAIT_MS passes.
			for (long end = System.currentTimeMillis() + Host.WAIT_MS; asked.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20))
				Host.idle();
			// An exact match: one request, with only the code's own path and query and no added
			// parameter.
			assertEquals(Arrays.asList("/menu?tavolo=4"), asked);
		} finally {
			// Stops at once and frees port 8080, even when an assertion failed.
			site.stop(0);
		}
	}

	/** Hands the reader a read code as the scanner it opened would. */
	private static void scan(Activity reader, String code) throws Exception {
		// Takes the intent the reader started for a result, which is its scanner.
		Intent scanner = shadowOf(reader).getNextStartedActivityForResult().intent;
		// Answers that intent with RESULT_OK and the code under "SCAN_RESULT", then idles so the
		// reader acts on it.
		shadowOf(reader).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		Host.idle();
	}

	@Test
	public void favouriteNewsShowsInTheFavouritesAndCanBeRemoved() throws Exception {
		Backend.start();
		Activity tabs = Host.launch();
		Activity detail = tapRow(Host.openTab(tabs, 1), "Serata bistecca");
		// The detail's "Add to favourites" control stores the news item as a favourite.
		tap(detail, "Add to favourites");

		Activity favourites = tapMoreRow(tabs, "Preferiti");
		// the tab bar's labels (Robolectric's tab host keeps them in the tabs' specs)
		TabHost tabHost = (TabHost) favourites.findViewById(android.R.id.tabhost);
		// Each pair is a tab tag and the label its indicator must show.
		String[][] labels = { { "tab1", "News" }, { "tab2", "Eventi" }, { "tab5", "Locali" }, { "tab9", "Staff" }, { "tab10", "Servizi" } };
		for (String[] label : labels)
			assertEquals(label[1], shadowOf(shadowOf(tabHost).getSpecByTag(label[0])).getIndicatorLabel());
		// The favourites screen's News tab, started by hand from its spec's intent.
		Activity news = favouritesTab(favourites, "tab1");
		assertTrue(Host.texts(news).contains("Serata bistecca"));

		// a long press asks whether to remove it; yes removes it
		ListView list = lists(news.getWindow().getDecorView(), new ArrayList<ListView>()).get(0);
		int row = rowShowing(list, "Serata bistecca");
		// The long click is sent straight to the list's listener, with a freshly built row view
		// and the adapter's id for that row.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the removal reload the list before its texts are read.
		Host.idle();
		assertFalse(Host.texts(news).contains("Serata bistecca"));
	}

	@Test
	public void serviceCommentsAreReadAndALoggedInUserPostsOne() throws Exception {
		Backend.start();
		Activity detail = tapRow(tapMoreRow(Host.launch(), "Servizi"), "Consegna A Domicilio");
		assertTrue(Host.texts(detail).contains("Consegna puntuale, carne ancora calda!"));

		tap(detail, "Comment");
		Activity comments = Host.next(Host.WAIT_MS);
		assertTrue(Host.texts(comments).contains("Consegna puntuale, carne ancora calda!"));

		// sending asks to log in first
		((EditText) comments.findViewById(R.id.message)).setText("Che brace!");
		comments.findViewById(R.id.send_comment).performClick();
		// Sending without a login opens the login screen, waited for up to 3000 ms.
		Activity login = Host.next(3000);
		// The first two shown input fields, in tree order, are the e-mail and the password.
		List<EditText> fields = fields(login.getWindow().getDecorView(), new ArrayList<EditText>());
		fields.get(0).setText("mario.rossi@mail.example");
		fields.get(1).setText("grill2024");
		// The login button is looked up by its label in upper case, the form in which the screen
		// shows it.
		tap(login, login.getString(R.string.login_btn_text).toUpperCase());
		// Ten idles let the login's queued steps run one after another.
		for (int i = 0; i < 10; i++)
			Host.idle();

		// The same message is sent again, now with the user logged in.
		comments.findViewById(R.id.send_comment).performClick();
		for (int i = 0; i < 10; i++)
			Host.idle();
		assertTrue(Host.texts(comments).contains("Che brace!"));
		// Index 1 is the second comment stored for service s2, after the one already shown.
		assertEquals("Che brace!", Comments.on(AppData.of("puntogrill"), "services", "s2").get(1).get("text"));

		// a comment that can't reach the server: the user is told
		Backend.stop();
		((EditText) comments.findViewById(R.id.message)).setText("Ancora una!");
		// With the backend stopped, the send fails and the screen shows its error dialog.
		comments.findViewById(R.id.send_comment).performClick();
		for (int i = 0; i < 10; i++)
			Host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), comments.getString(R.string.std_error_title)) != null);
	}

	/** The news detail keeps its comments beside the rating widget, which it hides when the item has no rating. */
	@Test
	public void newsDetailShowsItsLatestCommentWithoutARating() throws Exception {
		Backend.start();
		Activity detail = tapRow(Host.openTab(Host.launch(), 1), "Serata bistecca");
		assertTrue(Host.texts(detail).contains("Fiorentina perfetta, ci torniamo!"));

		tap(detail, "Comment");
		// The comments screen opened from the news detail lists the same comment.
		assertTrue(Host.texts(Host.next(Host.WAIT_MS)).contains("Fiorentina perfetta, ci torniamo!"));
	}

	@Test
	public void commentsOfOnePageOfferNoMore() throws Exception {
		Backend.start();
		tap(tapRow(Host.openTab(Host.launch(), 1), "Serata bistecca"), "Comment");
		// Reached from the same news detail as the test above.
		Activity comments = Host.next(Host.WAIT_MS);
		assertTrue(Host.texts(comments).contains("Fiorentina perfetta, ci torniamo!"));
		// the backend names no next page
		assertEquals(View.GONE, comments.findViewById(R.id.reaload_button).getVisibility());
	}

	@Test
	public void eventTicketIsBoughtOnThePaymentPage() throws Exception {
		Activity detail = tapRow(Host.openTab(loggedInTabs(), 2), "Serata rock alla brace");
		detail.findViewById(R.id.buy_now_button).performClick();
		// CommerceJobsTest.next returns the payment choice screen that the buy button opened.
		Activity payment = CommerceJobsTest.next();
		payment.findViewById(R.id.pay_with_card).performClick();
		Host.idle();
		// Paying by card opens a screen whose WebView loads the payment page.
		Activity page = Host.next(Host.WAIT_MS);

		// the payment service's page for the order the backend made of the event's ticket
		String url = shadowOf((WebView) page.findViewById(R.id.paypal_web_view)).getLastLoadedUrl();
		// The page address starts with Shop.PAYMENT_PAGE; its "payment" parameter names the order
		// the backend made.
		assertTrue(url, url.startsWith(Shop.PAYMENT_PAGE));
		Shop.Order order = Shop.orderOfPayment(AppData.of("puntogrill"), Uri.parse(url).getQueryParameter("payment"));
		// Title and formatted total are joined, so one assertion checks both, here "25.00" for the
		// ticket.
		assertEquals("Biglietto serata rock 25.00", order.lines.get(0).title + " " + Shop.money(order.total));
	}

	@Test
	public void aReplyShowsUnderTheCommentItAnswers() throws Exception {
		Activity detail = tapRow(Host.openTab(loggedInTabs(), 2), "Serata rock alla brace");
		tap(detail, "Comment");
		Activity comments = Host.next(Host.WAIT_MS);
		// Tapping a comment opens a dialog of actions for it.
		tap(comments, "Chitarre e costine, che serata!");
		// a comment without replies has no thread to show its whole message in
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), comments.getString(R.string.user_action_show_all)) == null);
		// Reply sets the next message to answer this comment.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), comments.getString(R.string.user_action_reply)).performClick();
		((EditText) comments.findViewById(R.id.message)).setText("Grazie a tutti, alla prossima!");
		comments.findViewById(R.id.send_comment).performClick();
		for (int i = 0; i < 10; i++)
			Host.idle();

		// The last stored comment is the reply, and its thread_id is "cm3", the id of the comment
		// it answers.
		List<java.util.Map<String, String>> stored = Comments.on(AppData.of("puntogrill"), "events", "e1");
		assertEquals("cm3 Grazie a tutti, alla prossima!", stored.get(stored.size() - 1).get("thread_id") + " " + stored.get(stored.size() - 1).get("text"));
		// the list keeps one row, the comment, with the reply under it
		ListView list = (ListView) comments.findViewById(R.id.comments_list);
		// The reply adds no row of its own; it shows inside its comment's row.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Grazie a tutti, alla prossima!", ((TextView) row.findViewById(R.id.comment_rep)).getText().toString());
		// the next message, once the reply is sent, is a comment of its own again
		((EditText) comments.findViewById(R.id.message)).setText("Chi porta la chitarra?");
		// After a reply the next message is sent as a comment of its own again.
		comments.findViewById(R.id.send_comment).performClick();
		for (int i = 0; i < 10; i++)
			Host.idle();
		stored = Comments.on(AppData.of("puntogrill"), "events", "e1");
		// A thread_id of "0" marks a comment that answers nothing.
		assertEquals("0 Chi porta la chitarra?", stored.get(stored.size() - 1).get("thread_id") + " " + stored.get(stored.size() - 1).get("text"));
		// another user answers in the same thread
		java.util.Map<String, String> other = new java.util.HashMap<>();
		// A reply by another user, posted straight into the comment store under the same thread
		// "cm3".
		other.put("section", "events");
		other.put("contentid", "e1");
		other.put("thread_id", "cm3");
		other.put("user", "1002");
		other.put("name", "Giulia Bianchi");
		other.put("text", "Io porto gli amici!");
		Comments.post(AppData.of("puntogrill"), other);

		// the comment now shows its whole message in its thread, as the reply under it does
		tap(comments, "Chitarre e costine, che serata!");
		// Now that the comment has replies, its dialog offers Show all, which opens the thread
		// screen.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), comments.getString(R.string.user_action_show_all)).performClick();
		Activity thread = Host.next(Host.WAIT_MS);
		Host.idle();
		assertTrue(Host.texts(thread).contains("Grazie a tutti, alla prossima!"));
		// The reply area of the row built earlier opens the same thread.
		row.findViewById(R.id.replyWrapper).performClick();
		thread = Host.next(Host.WAIT_MS);
		Host.idle();
		assertTrue(Host.texts(thread).contains("Grazie a tutti, alla prossima!"));
		// another's reply in the thread can be reported, not deleted
		tap(thread, "Io porto gli amici!");
		// Another user's reply offers Report abuse but not Delete.
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), comments.getString(R.string.user_action_delete)) == null);
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), comments.getString(R.string.user_action_report_abuse)) != null);
		// Dismissed so the next tap's dialog is the latest one.
		ShadowDialog.getLatestDialog().dismiss();
		// one's own reply in the thread has no thread of its own and can be deleted; it goes
		tap(thread, "Grazie a tutti, alla prossima!");
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), comments.getString(R.string.user_action_show_all)) == null);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), comments.getString(R.string.user_action_delete)).performClick();
		// The delete asks for confirmation in an alert; its positive button confirms.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 10; i++)
			Host.idle();
		assertFalse(Host.texts(thread).contains("Grazie a tutti, alla prossima!"));
		assertTrue(Host.texts(thread).contains("Io porto gli amici!"));
		// The deleted reply must be gone from the store as well, not only from the screen.
		for (java.util.Map<String, String> each : Comments.on(AppData.of("puntogrill"), "events", "e1"))
			assertFalse("Grazie a tutti, alla prossima!".equals(each.get("text")));
		// one more joins the thread
		((EditText) thread.findViewById(R.id.message)).setText("Venerdì ci siamo!");
		// A message sent from the thread screen joins that thread, as its thread_id "cm3" shows.
		thread.findViewById(R.id.send_comment).performClick();
		for (int i = 0; i < 10; i++)
			Host.idle();
		assertTrue(Host.texts(thread).contains("Venerdì ci siamo!"));
		stored = Comments.on(AppData.of("puntogrill"), "events", "e1");
		assertEquals("cm3", stored.get(stored.size() - 1).get("thread_id"));
	}

	@Test
	public void privateRoomRequestFormChecksItsFieldsAndSendsThem() throws Exception {
		Backend.start();
		Activity service = tapRow(tapMoreRow(Host.launch(), "Servizi"), "Sala Privata");
		// The service's Book now control opens its request form.
		tap(service, service.getString(R.string.book_now));
		Activity form = Host.next(Host.WAIT_MS);
		Host.idle();
		assertTrue(Host.texts(form).contains("Prenota la sala privata"));
		// name, e-mail, guests, notes: the guests are required and missing
		List<EditText> fields = fields(form.getWindow().getDecorView(), new ArrayList<EditText>());
		fields.get(0).setText("Giulia Bianchi");
		fields.get(1).setText("giulia.bianchi@example.com");
		// Number of requests received before sending, so the new one can be found at this index.
		int before = PostForm.received().size();
		form.findViewById(R.id.dynamic_button).performClick();
		Host.idle();
		assertTrue(Host.texts(form).contains(form.getString(R.string.blank_field_error)));
		// The form with a missing required field sends nothing.
		assertEquals(before, PostForm.received().size());

		fields.get(2).setText("12");
		form.findViewById(R.id.dynamic_button).performClick();
		for (int i = 0; i < 5; i++)
			Host.idle();
		// The first request received after the count taken above.
		java.util.Map<String, String> answer = PostForm.received().get(before);
		assertEquals("s3 Giulia Bianchi giulia.bianchi@example.com 12", answer.get("request_item_id") + " " + answer.get("name") + " " + answer.get("email") + " " + answer.get("guests"));
		// The confirmation alert names the sender and the service.
		assertEquals("Grazie Giulia Bianchi, abbiamo ricevuto la tua richiesta per Sala privata.",
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Launches the app with the test user logged in through the More list's login row; returns the tab bar. */
	private static Activity loggedInTabs() throws Exception {
		// Starts the backend itself, so callers do not call Backend.start.
		Backend.start();
		Activity tabs = Host.launch();
		// CommerceJobsTest.logIn runs the login from the Accedi row of the More tab, which is tab
		// 4.
		CommerceJobsTest.logIn(CommerceJobsTest.moreRow(Host.openTab(tabs, 4), "Accedi"));
		return tabs;
	}

	/**
	 * Collects the shown EditTexts depth-first, in the order they sit in the view tree, which the
	 * tests use to tell fields apart by index.
	 */
	private static List<EditText> fields(View view, List<EditText> found) {
		if (view instanceof EditText && view.isShown())
			found.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				fields(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	/** The favourites screen's tab of that tag, started as its tab host would (Robolectric embeds no tab activities). */
	private static Activity favouritesTab(Activity favourites, String tag) throws Exception {
		// Robolectric's tab host keeps each tab's content as an intent in its spec; that intent is
		// started through Host.start.
		TabHost tabHost = (TabHost) favourites.findViewById(android.R.id.tabhost);
		return Host.start(shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent());
	}

	/** Taps the view showing that text (or its clickable parent). */
	static void tap(Activity screen, String text) throws Exception {
		// Climbs from the text to the first clickable ancestor, since a row's text is often not
		// clickable itself.
		View view = find(screen.getWindow().getDecorView(), text);
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
		Host.idle();
	}

	/** Opens the More tab and taps its row of that title; returns the screen the app opens. */
	static Activity tapMoreRow(Activity tabs, String title) throws Exception {
		// The More tab is opened afresh, so any screen opened earlier is left behind.
		Activity more = Host.openTab(tabs, 4);
		RecyclerView rows = (RecyclerView) more.findViewById(R.id.recycler);
		// A RecyclerView only binds rows near the screen, so it is scrolled to each position in
		// turn before its views are searched.
		for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
			rows.scrollToPosition(i);
			Host.idle();
			View row = find(rows, title);
			if (row != null) {
				while (!row.isClickable())
					row = (View) row.getParent();
				row.performClick();
				return Host.next(Host.WAIT_MS);
			}
		}
		// Reached only when no position ever showed a row with that title.
		throw new AssertionError("no More row " + title);
	}

	/** Taps the row that shows the text in the screen's lists; returns the screen the app opens. */
	static Activity tapRow(Activity screen, String text) throws Exception {
		// Rows are built from each list's adapter, not taken from the visible children, so rows
		// off screen are found too; the first match across the lists wins.
		for (ListView list : lists(screen.getWindow().getDecorView(), new ArrayList<ListView>())) {
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				if (find(row, text) != null) {
					list.performItemClick(row, i, adapter.getItemId(i));
					return Host.next(Host.WAIT_MS);
				}
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/**
	 * Collects shown ListViews depth-first; hidden lists, such as those of another tab, are
	 * skipped.
	 */
	private static List<ListView> lists(View view, List<ListView> found) {
		if (view instanceof ListView && view.isShown())
			found.add((ListView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				lists(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	/** The position of the list's row that shows the text, -1 when none does. */
	private static int rowShowing(ListView list, String text) {
		// Positions are the adapter's, headers included, so they can be passed straight to
		// performItemClick.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (find(list.getAdapter().getView(i, null, list), text) != null)
				return i;
		return -1;
	}

	/**
	 * Depth-first search for a TextView whose text equals the given string exactly; the first one
	 * found wins, and null means none.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
