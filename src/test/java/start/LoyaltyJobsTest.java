/*
 * Drives the app's loyalty screens from start to finish under Robolectric. Each test logs in
 * through CommerceJobsTest helpers and moves between screens with Host. A screen is reached by
 * tapping a visible text (open) and checked by polling until an expected text appears (waitFor).
 * Points are set up or confirmed by calling the loyalty endpoint directly over HTTP (ask, give).
 * Redeeming ticks the rules checkbox before tapping the button, and after each test the backend is
 * stopped and Host's process ended.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static start.Host.find;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.SessionProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * The loyalty jobs from the start, for the test user logged in from More: an award from the
 * loyalty home to its summary, redeemed for points (the new balance, the award's code), refused
 * without the points; the redeemable awards and the user's own awards from More; the stamp card
 * kept on the device, from More.
 */
@RunWith(HttpClientRunner.class)
public class LoyaltyJobsTest {

	/**
	 * Callers append the session token and then "&task=..." with its own parameters, so token= has
	 * to stay the last parameter of this prefix.
	 */
	private static final String LOYALTY = "https://api.loyalty.example/v2/loyalty/loyaltymanager.php?userid=puntogrill&token=";

	/**
	 * Runs after each test, passed or failed, so no backend is left running for the next test.
	 */
	@After
	public void stopBackend() throws Exception {
		Backend.stop();
		Host.endProcess();
	}

	@Test
	public void redeemAnAwardFromTheHomeShowsTheNewBalanceAndItsCode() throws Exception {
		Activity more = CommerceJobsTest.loggedIn();
		// 5 points for logging in, 30 for an achievement
		give(more, 30);
		Activity home = CommerceJobsTest.moreRow(more, "Fedeltà");
		// The test user is stored with gender M, so the home greets with the welcome_him string.
		assertEquals(home.getString(R.string.welcome_him), ((TextView) home.findViewById(R.id.welcomeLbl)).getText().toString());
		Activity award = open(home, "Caffè");
		waitFor(award, "Un caffè offerto a fine pasto.");
		Activity summary = open(award, "Riscatta questo premio");
		waitFor(summary, "Redeemable");
		redeem(summary);

		// The redemption opens a new screen; Host.next waits up to WAIT_MS for it.
		Activity redeemed = Host.next(Host.WAIT_MS);
		waitFor(redeemed, "Caffè");
		// 5 + 30 = 35 points before redeeming; a balance of 15 means the Caffè cost 35 − 15 = 20
		// in the backend's data.
		assertEquals("15", ((TextView) redeemed.findViewById(R.id.pointsLbl)).getText().toString());
		Activity code = open(redeemed, "Mostra il codice al locale");
		waitFor(code, "To collect");
		assertEquals("1001-1", ((TextView) code.findViewById(R.id.code_value_lbl)).getText().toString());
		assertNotNull(((ImageView) code.findViewById(R.id.code)).getDrawable());
	}

	@Test
	public void theLoyaltyHomeGreetsAUserWhoGaveNoGender() throws Exception {
		// Blanks the gender column of the test user's row, so the greeting must fall back to the
		// plain welcome string.
		BackendData.change("users.tsv", users -> users.replace("\t3331234567\tM\t", "\t3331234567\t\t"));
		try {
			Activity home = CommerceJobsTest.moreRow(CommerceJobsTest.loggedIn(), "Fedeltà");
			assertEquals(home.getString(R.string.welcome), ((TextView) home.findViewById(R.id.welcomeLbl)).getText().toString());
		} finally {
			// This class's @After does not restore the data, so the finally puts users.tsv back
			// even if the assertion fails.
			BackendData.restore();
		}
	}

	@Test
	public void redeemingWithoutEnoughPointsIsRefused() throws Exception {
		Activity more = CommerceJobsTest.loggedIn();
		Activity award = open(CommerceJobsTest.moreRow(more, "Catalogo premi"), "Grigliata per due");
		Activity summary = open(award, "Riscatta questo premio");
		// With no give call, the user holds only the 5 login points, so the summary already says
		// the award is out of reach.
		waitFor(summary, "Not enough points");
		redeem(summary);

		waitFor(summary, "Non hai abbastanza punti per questo premio.");
		// The refused redemption took nothing: the backend still reports 5 points.
		assertTrue(ask(LOYALTY + SessionProvider.getSessionToken(more) + "&task=summary").contains("\"points\":\"5\""));
	}

	@Test
	public void theRedeemableAwardsAreThoseThePointsReach() throws Exception {
		Activity more = CommerceJobsTest.loggedIn();
		// 5 + 60 = 65 points, enough for Dessert della casa and Caffè but not for Grigliata per
		// due.
		give(more, 60);
		Activity redeemable = CommerceJobsTest.moreRow(more, "Premi riscattabili");
		waitFor(redeemable, "Dessert della casa");
		assertTrue(Host.texts(redeemable).contains("Caffè"));
		assertFalse(Host.texts(redeemable).contains("Grigliata per due"));
		waitFor(open(redeemable, "Dessert della casa"), "Un dessert a scelta dal menu.");
	}

	@Test
	public void myAwardsListTheRedeemedOnesWithTheirCode() throws Exception {
		Activity more = CommerceJobsTest.loggedIn();
		give(more, 30);
		ask(LOYALTY + SessionProvider.getSessionToken(more) + "&task=redeem&award_id=0b0000000001");
		Activity mine = CommerceJobsTest.moreRow(more, "I miei premi");
		waitFor(mine, "1001-1-0b0000000001");
		Activity redeemed = open(mine, "Caffè");
		waitFor(redeemed, "Un caffè offerto a fine pasto.");
		assertTrue(Host.texts(redeemed).contains("1001-1-0b0000000001"));
	}

	@Test
	public void theStampCardTakesStampsWithTheShopsPinAndIsUsedWhenFull() throws Exception {
		// The stamp card needs no login, so the backend is started here and More is opened as tab
		// 4 of the launched app.
		Backend.start();
		Activity card = CommerceJobsTest.moreRow(Host.openTab(Host.launch(), 4), "Carta timbri");
		waitFor(card, "Aggiungi un timbro");
		assertEquals("Carta timbri", ((TextView) card.findViewById(R.id.navbar_label_title)).getText().toString());
		stamp(card, "0000", "1");
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The code is not valid."));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(0, stamps(card));

		stamp(card, "2468", "1");
		assertEquals(1, stamps(card));
		// a stamped cell opens no pin page
		RecyclerView cells = (RecyclerView) card.findViewById(R.id.list);
		cells.getChildAt(0).performClick();
		// Host.next returns null when no screen opens within 500 ms.
		assertNull(Host.next(500));
		// the last four fill the card, which is used at once
		stamp(card, "2468", "4");
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Usala ora");
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Mostra questo messaggio in cassa per il pasto offerto."));
		// Using the full card empties it: no cell is drawn as stamped.
		assertEquals(0, stamps(card));
	}

	// HELPERS

	/** Asks for stamps on the card's pin page, the shop's pin typed in, and goes back to the card. */
	private static void stamp(Activity card, String pin, String count) throws Exception {
		Activity page = open(card, "Aggiungi un timbro");
		waitFor(page, "Conferma");
		// The first EditText in tree order takes the pin and the second the count, so reordering
		// the page's fields would swap them.
		List<EditText> fields = new ArrayList<>();
		collect(page.getWindow().getDecorView(), fields);
		fields.get(0).setText(pin);
		fields.get(1).setText(count);
		tap(page, "Conferma");
		// Conferma must close the pin page before the test returns to the card.
		assertTrue(page.isFinishing());
		CommerceJobsTest.back(card);
	}

	/** The card's stamps, drawn in white on red. */
	private static int stamps(Activity card) {
		RecyclerView cells = (RecyclerView) card.findViewById(R.id.list);
		int stamps = 0;
		// Counts only the cells the RecyclerView has laid out as children, so a card longer than
		// the screen would count only its visible cells.
		for (int i = 0; i < cells.getChildCount(); i++)
			if (((TextView) cells.getChildAt(i).findViewById(R.id.tagLabel)).getCurrentTextColor() == Color.WHITE)
				stamps++;
		return stamps;
	}

	/**
	 * Depth-first walk that adds EditTexts in layout order, hidden ones included.
	 */
	private static void collect(View view, List<EditText> fields) {
		if (view instanceof EditText)
			fields.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), fields);
	}

	/** Points for an achievement, as the app's own trackshare of a channel that loyalty.tsv does not list. */
	private static void give(Activity activity, int points) throws Exception {
		// The token ties the points to the activity's session, so the user must already be logged
		// in.
		ask(LOYALTY + SessionProvider.getSessionToken(activity) + "&task=trackshare&channel=achievement&message=test&value=" + points);
	}

	/** Accepts the rules and taps the redeem button. */
	private static void redeem(Activity summary) throws Exception {
		find(summary.getWindow().getDecorView(), CheckBox.class).performClick();
		// Lets the checkbox click take effect before the redeem button is tapped.
		Host.idle();
		tap(summary, "Riscatta");
	}

	/** Taps the view showing that text; returns the screen it opens. */
	private static Activity open(Activity activity, String text) throws Exception {
		// Waits first so the tap does not fail on a text that has not loaded yet.
		waitFor(activity, text);
		tap(activity, text);
		Activity next = Host.next(Host.WAIT_MS);
		Host.idle();
		return next;
	}

	private static void tap(Activity activity, String text) throws Exception {
		tap(activity.getWindow().getDecorView(), text);
	}

	private static void tap(View screen, String text) throws Exception {
		View view = find(screen, text);
		// Climbs from the view showing the text to the nearest ancestor with a click listener,
		// since a label inside a row usually has none.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		Host.idle();
	}

	private static void waitFor(Activity activity, String text) throws Exception {
		// Wall-clock deadline: the looper is idled between checks until the text shows or WAIT_MS
		// pass, then the test fails listing the texts seen.
		long end = System.currentTimeMillis() + Host.WAIT_MS;
		while (!Host.texts(activity).contains(text)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no " + text + " in " + Host.texts(activity));
			Host.idle();
		}
	}

	private static String ask(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A 4xx or 5xx answer is read from the error stream, so refusals come back as text instead
		// of an IOException.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
