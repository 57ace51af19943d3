package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.EComProductDetailActivity;
import com.zentetix.miacore.core.GiftDetailActivity;
import com.zentetix.miacore.core.VoucherDetailActivity;
import com.zentetix.miacore.core.VoucherListFragment;
import com.zentetix.miacore.core.VouchersArrayAdapter;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshGridView;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshListView;

import it.allenex.puntogrillapp.controllers.LoginViewActivityNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.AppData;
import backend.Backend;
import backend.Shop;
import backend.Users;

/** The commerce jobs: products, cart, payments, vouchers, gifts and loyalty, from the start. */
@RunWith(HttpClientRunner.class)
public class CommerceJobsTest {

	@After
	public void stopBackend() throws Exception {
		Backend.stop();
		Host.endProcess();
	}

	@Test
	public void browseProductsAndOpenOne() throws Exception {
		Activity detail = product(more(), "Grill apron");

		assertTrue(detail instanceof EComProductDetailActivity);
		assertTrue(Host.texts(detail).contains("Cotton, With The PuntoGrill Logo"));
		assertTrue(Host.texts(detail).contains("Comodo e resistente."));
	}

	@Test
	public void productsGridByACategoryAndAllCategories() throws Exception {
		// the products grid opens from a More row naming its class
		BackendData.change("controllers.tsv", rows -> rows + "1700000000\t90\tpg_products\tProductsGridViewActivity\tYES\tYES\t90\tProdotti\t\t\tNO\tNO\tcommerce\tProdotti\t\t{}\n");
		try {
			Activity products = moreRow(more(), "Prodotti");
			GridView grid = ((PullToRefreshGridView) products.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
			ContentJobsTest.pickCategory(products, "Offers");
			assertEquals(2, grid.getAdapter().getCount());

			ContentJobsTest.pickCategory(products, "All Categories");
			assertEquals(AppData.of("puntogrill").rows("products").size(), grid.getAdapter().getCount());
		} finally {
			BackendData.restore();
		}
	}

	@Test
	public void shopGridByACategory() throws Exception {
		Activity shop = moreRow(more(), "Shop");
		GridView grid = ((PullToRefreshGridView) shop.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		ContentJobsTest.pickCategory(shop, "offers");
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void addToCartWithSizeColourAndQuantity() throws Exception {
		Activity detail = product(more(), "Grill apron");
		// a colour is the product in that colour
		detail.findViewById(R.id.color_container).performClick();
		choose(detail, "Rosso");
		assertTrue(Host.texts(detail).contains("Grill apron red"));
		detail.findViewById(R.id.size_container).performClick();
		choose(detail, "M");
		detail.findViewById(R.id.stock_label_plus).performClick();
		detail.findViewById(R.id.stock_label_plus).performClick();
		detail.findViewById(R.id.add_to_cart_button).performClick();
		Host.idle();

		// the cart button of the navigation bar counts the pieces in the backend's cart
		ViewGroup cartButton = (ViewGroup) detail.findViewById(R.id.cart_navbar_button_container);
		assertEquals("3", ((TextView) cartButton.getChildAt(1)).getText().toString());
		Shop.Line line = Shop.cart(AppData.of("puntogrill"), cartSession()).lines.get(0);
		assertEquals("Grill apron red M 3", line.title + " " + line.size + " " + line.qty);
	}

	@Test
	public void changeAndRemoveCartLines() throws Exception {
		Activity detail = product(more(), "Grill apron");
		detail.findViewById(R.id.add_to_cart_button).performClick();
		Host.idle();
		detail.findViewById(R.id.size_container).performClick();
		choose(detail, "M");
		detail.findViewById(R.id.add_to_cart_button).performClick();
		Host.idle();
		Activity cart = openCart(detail);
		RecyclerView lines = (RecyclerView) cart.findViewById(R.id.recycler);
		assertEquals(2, lines.getAdapter().getItemCount());
		lines.getChildAt(0).findViewById(R.id.increment).performClick();
		Host.idle();
		assertEquals("2", ((TextView) lines.getChildAt(0).findViewById(R.id.count)).getText().toString());
		// in edit mode each line has its remove button
		cart.findViewById(R.id.auxiliary).performClick();
		Host.idle();
		lines.getChildAt(1).findViewById(R.id.removeUpside).performClick();
		Host.idle();

		assertEquals(1, lines.getAdapter().getItemCount());
		assertEquals("2", ((TextView) cart.findViewById(R.id.products_count_val)).getText().toString());
		assertEquals("EUR 39.80", ((TextView) cart.findViewById(R.id.grand_total_val)).getText().toString());
		// the last line removed, with no empty-cart screen set up: the cart shows it is empty
		lines.getChildAt(0).findViewById(R.id.removeUpside).performClick();
		Host.idle();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.no_data_container).getVisibility());
	}

	@Test
	public void checkOutAfterLoginToThePaymentPageAndBack() throws Exception {
		Activity detail = product(more(), "Grill apron");
		detail.findViewById(R.id.add_to_cart_button).performClick();
		Host.idle();
		Activity cart = openCart(detail);
		cart.findViewById(R.id.checkout_button).performClick();
		logIn(Host.next(Host.WAIT_MS));
		cart.findViewById(R.id.checkout_button).performClick();
		Host.idle();
		Activity page = Host.next(Host.WAIT_MS);

		// the payment service's page for the order the backend made of the cart
		String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Shop.PAYMENT_PAGE));
		Shop.Order order = Shop.orderOfPayment(AppData.of("puntogrill"), Uri.parse(url).getQueryParameter("payment"));
		assertEquals("Grill apron", order.lines.get(0).title);
		assertEquals(Users.byEmail(AppData.of("puntogrill"), "mario.rossi@mail.example").get("uniqid"), order.user);
		// back from the page, unpaid: the cart may check out again
		page.onBackPressed();
		shadowOf(cart).receiveResult(page.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(cart.getString(R.string.mcommerce_checkout_button_text), ((TextView) cart.findViewById(R.id.checkout_button)).getText().toString());
	}

	@Test
	public void claimAFreeItem() throws Exception {
		Activity detail = product(loggedIn(), "Welcome drink");
		detail.findViewById(R.id.buy_now_button).performClick();
		next().findViewById(R.id.pay_with_card).performClick();
		Activity voucher = next();

		// the backend gave the user a voucher of the drink, which the voucher screen (opened once) shows with its title and QR code
		Shop.Voucher claimed = Shop.vouchers(AppData.of("puntogrill"), "1001").get(0);
		assertEquals("Welcome drink free_claim", claimed.product.get("title") + " " + claimed.kind);
		assertEquals(claimed.vcode, voucher.getIntent().getStringExtra("vcode"));
		assertTrue(Host.texts(voucher).contains("Welcome drink"));
		assertNotNull(((ImageView) voucher.findViewById(R.id.vcodeQR)).getDrawable());
		assertEquals(null, Host.next(500));
	}

	@Test
	public void reserveAnItem() throws Exception {
		Activity detail = product(loggedIn(), "Friday table");
		detail.findViewById(R.id.buy_now_button).performClick();
		Activity reserve = next();
		assertEquals(reserve.getString(R.string.voucher_reservation), ((TextView) reserve.findViewById(R.id.pay_with_card)).getText().toString());
		reserve.findViewById(R.id.pay_with_card).performClick();
		Activity voucher = next();

		Shop.Voucher reserved = Shop.vouchers(AppData.of("puntogrill"), "1001").get(0);
		assertEquals("Friday table reservation", reserved.product.get("title") + " " + reserved.kind);
		assertEquals(reserved.vcode, voucher.getIntent().getStringExtra("vcode"));
	}

	@Test
	public void payForAVoucherAsAGift() throws Exception {
		Activity detail = product(loggedIn(), "Gift card 50");
		detail.findViewById(R.id.buy_now_button).performClick();
		Activity payment = next();
		payment.findViewById(R.id.giftWrapper).performClick();
		Activity form = Host.next(Host.WAIT_MS);
		((EditText) form.findViewById(R.id.reciverName)).setText("Giulia Bianchi");
		((EditText) form.findViewById(R.id.message)).setText("Buon compleanno!");
		((EditText) form.findViewById(R.id.reciverEmail)).setText("giulia.bianchi@mail.example");
		form.findViewById(R.id.next).performClick();
		shadowOf(payment).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		payment.findViewById(R.id.pay_with_card).performClick();
		Host.idle();
		Activity page = Host.next(Host.WAIT_MS);

		String url = shadowOf((WebView) page.findViewById(R.id.paypal_web_view)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Shop.PAYMENT_PAGE));
		Shop.Order order = Shop.orderOfPayment(AppData.of("puntogrill"), Uri.parse(url).getQueryParameter("payment"));
		assertEquals("Gift card 50", order.lines.get(0).title);
		assertEquals("Giulia Bianchi", order.gift.get("to"));
		assertEquals("Buon compleanno!", order.gift.get("message"));
	}

	@Test
	public void aGiftForTheQRCodeReopensAsAQRCodeGift() throws Exception {
		Activity detail = product(loggedIn(), "Gift card 50");
		detail.findViewById(R.id.buy_now_button).performClick();
		Activity payment = next();
		payment.findViewById(R.id.giftWrapper).performClick();
		Activity form = Host.next(Host.WAIT_MS);
		form.findViewById(R.id.save_gift).performClick();
		((EditText) form.findViewById(R.id.reciverName)).setText("Giulia Bianchi");
		form.findViewById(R.id.next).performClick();
		shadowOf(payment).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// opened again, the saved gift keeps its QR code and asks for no e-mail
		payment.findViewById(R.id.giftWrapper).performClick();
		Activity again = Host.next(Host.WAIT_MS);
		again.findViewById(R.id.next).performClick();
		assertTrue(again.isFinishing());
		assertEquals("1", shadowOf(again).getResultIntent().getStringExtra("delivery_mode"));
	}

	@Test
	public void buyNowLoggedOutAsksForTheLoginThenPays() throws Exception {
		Activity detail = product(more(), "Gift card 50");
		detail.findViewById(R.id.buy_now_button).performClick();
		Host.idle();
		// the voucher page opens, and the login over it
		Activity login = Host.next(Host.WAIT_MS);
		assertTrue(login instanceof LoginViewActivityNew);
		AccountJobsTest.logIn(login, "mario.rossi@mail.example", "wrong");
		assertFalse(login.isFinishing());
		logIn(login);
		Activity payment = next();
		payment.findViewById(R.id.pay_with_card).performClick();
		Host.idle();
		Activity page = Host.next(Host.WAIT_MS);

		assertFalse(payment.isFinishing());
		assertTrue(Host.texts(payment).contains("Gift card 50"));
		String url = shadowOf((WebView) page.findViewById(R.id.paypal_web_view)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Shop.PAYMENT_PAGE));
		Shop.Order order = Shop.orderOfPayment(AppData.of("puntogrill"), Uri.parse(url).getQueryParameter("payment"));
		assertEquals("Gift card 50", order.lines.get(0).title);
		assertEquals(Users.byEmail(AppData.of("puntogrill"), "mario.rossi@mail.example").get("uniqid"), order.user);
	}

	@Test
	public void myVouchersByStatusAndAVouchersQRCode() throws Exception {
		Activity vouchers = moreRow(loggedIn(), "I miei voucher");

		// the pages: available, gifted, redeemed, expired
		assertTrue(pageTexts(vouchers, 0).contains("Valid until 24 Jan 2099"));
		// the last page straight from the first, as a tap on its tab opens it
		assertTrue(pageTexts(vouchers, 3).contains("Expired on 15 Sep 2023"));
		assertTrue(pageTexts(vouchers, 1).contains("Gift card 50"));
		assertTrue(pageTexts(vouchers, 2).contains("Redeemed on 03 May 2024"));
		ListView available = voucherList(vouchers, 0);
		available.performItemClick(available.getChildAt(1), 1, available.getAdapter().getItemId(1));
		Activity voucher = Host.next(Host.WAIT_MS);
		Host.idle();
		assertTrue(voucher instanceof VoucherDetailActivity);
		assertTrue(Host.texts(voucher).contains("Friday table"));
		assertNotNull(((ImageView) voucher.findViewById(R.id.vcodeQR)).getDrawable());
	}

	@Test
	public void aVoucherRowReusedForAVoucherWithoutAPictureShowsNone() throws Exception {
		ListView gifts = voucherList(moreRow(loggedIn(), "I miei voucher"), 1);
		VouchersArrayAdapter adapter = (VouchersArrayAdapter) gifts.getAdapter();
		// the list's voucher has a picture that the content network has
		Map<String, String> voucher = (Map<String, String>) adapter.getItem(0);
		voucher.put("image", "card.png");
		adapter.notifyDataSetChanged();
		gifts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		gifts.layout(0, 0, 1080, 1920);
		View row = gifts.getChildAt(gifts.getHeaderViewsCount());
		ImageView picture = (ImageView) row.findViewById(R.id.smallpic);
		for (int i = 0; i < 40 && picture.getDrawable() == null; i++)
			Host.idle();
		assertNotNull(picture.getDrawable());
		// then one without a picture, which the list shows in the same row
		voucher.remove("image");
		adapter.notifyDataSetChanged();
		gifts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		gifts.layout(0, 0, 1080, 1920);
		assertSame(row, gifts.getChildAt(gifts.getHeaderViewsCount()));
		Host.idle();
		assertNull(picture.getDrawable());
	}

	@Test
	public void seeAGiftsDetails() throws Exception {
		Activity gift = gift();

		assertTrue(gift instanceof GiftDetailActivity);
		List<String> texts = Host.texts(gift);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Gift card 50", "50.00 EUR", "Giulia Bianchi", "Buon compleanno!")));
		// its PDF, the user allowing storage: downloaded, then handed to a viewer
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		gift.findViewById(R.id.downloadPdf).performClick();
		for (int i = 0; i < 40 && shadowOf(app).peekNextStartedActivity() == null; i++)
			Host.idle();
		Intent viewer = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", viewer.getType());
		String pdf = pdf(viewer.getData());
		assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.endsWith("%%EOF\n"));
		for (String shown : new String[] { "(Code: GIFT5H2R)", "(Value: 50.00 EUR)", "(For: Giulia Bianchi \\(giulia.bianchi@mail.example\\))", "(Buon compleanno!)" })
			assertTrue(pdf, pdf.contains(shown));
	}

	@Test
	public void aGiftsPdfIsMailedThenOpenedThroughTheAppsFileProvider() throws Exception {
		Activity gift = gift();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Android 7 and later, for an app that targets them, throw on a file:// Uri handed to another app
		StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
		StrictMode.initVmDefaults(app.getApplicationInfo());
		try {
			// mailed: downloaded, then attached for the mail app to read
			gift.findViewById(R.id.sendViaMail).performClick();
			for (int i = 0; i < 40 && shadowOf(app).peekNextStartedActivity() == null; i++)
				Host.idle();
			Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(pdf((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).startsWith("%PDF-"));
			// opened: the PDF saved by the mailing, handed to a viewer
			gift.findViewById(R.id.downloadPdf).performClick();
			Host.idle();
			Intent viewer = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(pdf(viewer.getData()).startsWith("%PDF-"));
		} finally {
			StrictMode.setVmPolicy(policy);
		}
	}

	@Test
	public void loyaltyPointsAndAwards() throws Exception {
		// logged out, the loyalty home asks for the login first; logging in is a daily access, which the backend rewards with points
		logIn(moreRow(more(), "Fedeltà"), "giulia.bianchi@mail.example", "bistecca7");
		Activity loyalty = Host.next(Host.WAIT_MS);
		Host.idle();

		assertEquals("5", ((TextView) loyalty.findViewById(R.id.pointsLbl)).getText().toString());
		assertTrue(Host.texts(loyalty).containsAll(Arrays.asList("Caffè", "20 punti", "Grigliata per due", "300 punti")));
		assertEquals(loyalty.getString(R.string.welcome_her), ((TextView) loyalty.findViewById(R.id.welcomeLbl)).getText().toString());
	}

	// HELPERS

	/** Logs in and opens the detail of the user's gift, the second of the bought vouchers. */
	static Activity gift() throws Exception {
		ListView gifts = voucherList(moreRow(loggedIn(), "I miei voucher"), 1);
		gifts.performItemClick(gifts.getChildAt(1), 1, gifts.getAdapter().getItemId(1));
		Activity gift = Host.next(Host.WAIT_MS);
		Host.idle();
		return gift;
	}

	/** The text of the PDF at uri, read as the app it is handed to reads it. */
	static String pdf(Uri uri) throws Exception {
		assertEquals(ContentResolver.SCHEME_CONTENT, uri.getScheme());
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** Launches the app and opens its More tab. */
	static Activity more() throws Exception {
		Backend.start();
		return Host.openTab(Host.launch(), 4);
	}

	/** As more, with the test user logged in through the More list's login row. */
	static Activity loggedIn() throws Exception {
		Activity more = more();
		logIn(moreRow(more, "Accedi"));
		return more;
	}

	/** Taps the More list's row of that title; returns the screen it opens. */
	static Activity moreRow(Activity more, String title) throws Exception {
		RecyclerView rows = (RecyclerView) more.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
			rows.scrollToPosition(i);
			rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			rows.layout(0, 0, 1080, 1920);
			RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
			if (title.equals(((TextView) row.itemView.findViewById(R.id.name)).getText().toString())) {
				row.itemView.performClick();
				Host.idle();
				return Host.next(Host.WAIT_MS);
			}
		}
		throw new AssertionError("no More row " + title);
	}

	/** Opens the Shop row and taps the product of that title. */
	static Activity product(Activity more, String title) throws Exception {
		Activity shop = moreRow(more, "Shop");
		GridView grid = ((PullToRefreshGridView) shop.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (title.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("title")))
				grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
		Activity detail = Host.next(Host.WAIT_MS);
		Host.idle();
		return detail;
	}

	/** Taps the cart button of a product's navigation bar. */
	static Activity openCart(Activity detail) throws Exception {
		detail.findViewById(R.id.cart_navbar_button_container).performClick();
		Activity cart = Host.next(Host.WAIT_MS);
		Host.idle();
		return cart;
	}

	/** The session of the cart the app keeps, as the cart service named it. */
	static String cartSession() {
		return new com.zentetix.miacore.objectstore.ObjectStore(RuntimeEnvironment.getApplication()).get("cart_session_id", String.class);
	}

	/** The list of the vouchers' page of that index, shown. */
	static ListView voucherList(Activity vouchers, int page) throws Exception {
		((ViewPager) vouchers.findViewById(R.id.pager)).setCurrentItem(page);
		Host.idle();
		Host.idle();
		for (Fragment fragment : ((FragmentActivity) vouchers).getSupportFragmentManager().getFragments())
			if (fragment instanceof VoucherListFragment && fragment.getUserVisibleHint())
				return ((PullToRefreshListView) fragment.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
		throw new AssertionError("no page " + page);
	}

	static List<String> pageTexts(Activity vouchers, int page) throws Exception {
		ListView list = voucherList(vouchers, page);
		List<String> texts = new ArrayList<>();
		collectTexts(list, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	/**
	 * As Host.next, with the intent passed through a Parcel as Android passes it to the new
	 * activity: a Map extra (the detail's ConcurrentHashMap) arrives as a HashMap.
	 */
	static Activity next() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + Host.WAIT_MS;
		while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end)
			Host.idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null)
			return null;
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		delivered.setExtrasClassLoader(app.getClassLoader());
		return Host.start(delivered);
	}

	/** Taps the row of a choice list screen whose value or name is text, then goes back to the screen under it. */
	static void choose(Activity under, String text) throws Exception {
		Activity list = Host.next(Host.WAIT_MS);
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (text.equalsIgnoreCase(((TextView) row.findViewById(R.id.value)).getText().toString())
					|| text.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				row.performClick();
				break;
			}
		}
		assertTrue(list.isFinishing());
		back(under);
	}

	/** Back on the screen under the one that closed: Android paused it while the other showed and now resumes it. */
	static void back(Activity under) throws Exception {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(under);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(under);
		Host.idle();
	}

	/** Logs the test user in on the login screen the app opened. */
	static void logIn(Activity login) throws Exception {
		logIn(login, "mario.rossi@mail.example", "grill2024");
	}

	/** Logs that user in on the login screen the app opened. */
	static void logIn(Activity login, String email, String password) throws Exception {
		AccountJobsTest.logIn(login, email, password);
		assertTrue(login.isFinishing());
	}
}
