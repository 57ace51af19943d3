package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Host.find;
import static start.Host.tap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.adsdk.sdk.banner.AdView;
import com.peltevel.android.view.OISlinearAdView;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.zentetix.miacore.R;
import com.zentetix.miacore.beacons.Beacon;
import com.zentetix.miacore.beacons.MIABeaconService;
import com.zentetix.miacore.beacons.Region;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.NFCBaseActivity;
import com.zentetix.miacore.core.NewsListActivity;
import com.zentetix.miacore.core.ServicesListActivity;
import com.zentetix.miacore.core.SmartClipActivity;
import com.zentetix.miacore.push.MIAGcmListenerService;
import com.zentetix.miacore.push.MIARegistrationIntentService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Backend;

/**
 * The jobs around outside services, from the start: push (the GCM stand-in's service, the token,
 * the open), sharing a detail by WhatsApp and by email (with the loyalty points of a share), the
 * ad slots with no ad served, and registering an event attendance.
 */
@RunWith(HttpClientRunner.class)
public class ServicesJobsTest {

	@After
	public void stopBackend() throws Exception {
		Backend.stop();
		Host.endProcess();
		SimpleFacebook.setTestAccount(null, null);
		BackendData.restore();
	}

	@Test
	public void pushTokenReachesTheBackendAtStart() throws Exception {
		Backend.start();
		Application app = RuntimeEnvironment.getApplication();
		Host.launch();
		// the tab bar asks once whether to allow notifications: yes registers the device
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (shadowOf((AlertDialog) dialog).getMessage().toString().contains("notifications"))
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent registration = shadowOf(app).getNextStartedService();
		while (registration.getComponent() == null || !registration.getComponent().getClassName().equals(MIARegistrationIntentService.class.getName()))
			registration = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(MIARegistrationIntentService.class, registration).handleIntent();

		// another device's token makes two: the app's own is stored
		String devices = "";
		for (int i = 0; i < 50 && !devices.contains("\"devices\":2"); i++) {
			Host.idle();
			devices = ask("http://api.pushvendor.example/storedevicetoken.php?apptoken=puntogrill&platform=android&devicetoken=another");
		}
		assertTrue(devices, devices.contains("\"devices\":2"));
		String token = AppPreference.getInstance(app).getString("dtoken");
		assertTrue(ask("http://api.pushvendor.example/storedevicetoken.php?apptoken=puntogrill&platform=android&devicetoken=" + token).contains("already stored"));
	}

	@Test
	public void pushMessageTapOpensTheAppAtItsController() throws Exception {
		Backend.start();
		Application app = RuntimeEnvironment.getApplication();
		Host.launch();
		Intent message = new Intent(app, MIAGcmListenerService.class);
		message.putExtra("from", "puntogrill");
		message.putExtra("alert", "I servizi sono aperti");
		message.putExtra("controller_instance_id", "pg_services");
		message.putExtra("i", "push-7");
		message.putExtra("google.message_id", "m-7");
		Robolectric.buildService(MIAGcmListenerService.class, message).create().startCommand(0, 1);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("PuntoGrill", shadowOf(shown).getContentTitle().toString());
		assertEquals("I servizi sono aperti", shadowOf(shown).getContentText().toString());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(AppSplashActivity.class.getName(), tap.getComponent().getClassName());

		// the splash loads the settings and hands the push on to the tab bar, which opens its controller
		Host.start(tap);
		assertTrue(Host.next(Host.WAIT_MS) instanceof AppTabBarActivity);
		Activity opened = Host.next(Host.WAIT_MS);
		assertTrue(opened instanceof ServicesListActivity);
		assertTrue(Host.texts(opened).contains("Servizi"));
		// the open was recorded for this device: another one makes two
		String reads = "";
		for (int i = 0; i < 50 && !reads.contains("\"reads\":2"); i++) {
			Host.idle();
			reads = ask("http://api.pushvendor.example/v2/pusher.php?task=read&userid=puntogrill&i=push-7&device_id=another");
		}
		assertTrue(reads, reads.contains("\"reads\":2"));
	}

	@Test
	public void shareANewsByWhatsAppGivesLoyaltyPoints() throws Exception {
		Backend.start();
		install("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp", send());
		Activity tabs = logIn();
		Activity news = Host.openTab(tabs, 1);
		tapItem(news, "Nuovo menu d'autunno");
		Activity detail = Host.next(Host.WAIT_MS);
		tap(detail, detail.getString(R.string.std_link_share));
		Host.idle();
		tap(detail, "WhatsApp");
		Host.idle();

		ShadowActivity.IntentForResult sent = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"), sent.intent.getComponent());
		String text = sent.intent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Nuovo menu d'autunno\n") && text.endsWith("\nShared by PuntoGrill"));
		// WhatsApp comes back: the share is reported, once for this news
		shadowOf(detail).receiveResult(sent.intent, Activity.RESULT_OK, null);
		Host.idle();
		assertTrue(Host.texts(detail).contains("Shared on WhatsApp"));
		String points = ask("https://api.loyalty.example/v2/loyalty/loyaltymanager.php?task=trackshare&userid=puntogrill&channel=whatsapp"
				+ "&content_type=news&content_id=n1&token=" + SessionProvider.getSessionToken(tabs));
		// already given: the backend refuses the same share again
		assertTrue(points, points.contains("\"code\":409"));
	}

	@Test
	public void shareANewsOnFacebookGivesLoyaltyPoints() throws Exception {
		Backend.start();
		// the device has a Facebook account: the share opens its session and posts
		SimpleFacebook.setTestAccount("fb-mario", new Profile(Collections.singletonMap("id", "1001")), "publish_actions");
		Activity tabs = logIn();
		int before = loyaltyPoints(tabs);
		Activity news = Host.openTab(tabs, 1);
		tapItem(news, "Nuovo menu d'autunno");
		Activity detail = Host.next(Host.WAIT_MS);
		tap(detail, detail.getString(R.string.std_link_share));
		Host.idle();
		tap(detail, "Facebook");
		for (int i = 0; i < 50 && loyaltyPoints(tabs) < before + 10; i++)
			Host.idle();

		assertTrue(SimpleFacebook.getInstance().isLogin());
		// the post was reported: its 10 points (a day's access, 5, may come in meanwhile)
		assertTrue(loyaltyPoints(tabs) + " after " + before, loyaltyPoints(tabs) >= before + 10);
	}

	private static int loyaltyPoints(Activity tabs) throws Exception {
		String summary = ask("https://api.loyalty.example/v2/loyalty/loyaltymanager.php?task=summary&userid=puntogrill&token="
				+ SessionProvider.getSessionToken(tabs));
		return Integer.parseInt(summary.replaceAll(".*\"loyalty_center\":\\{\"points\":\"?(\\d+).*", "$1"));
	}

	@Test
	public void shareAnEventByEmail() throws Exception {
		Backend.start();
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addDataScheme("mailto");
		install("com.example.mail", "com.example.mail.Compose", "Mail", send(), mailto);
		// a mail app may take a text in more than one screen: it shows once all the same
		install("com.example.mail", "com.example.mail.Forward", "Mail", send());
		Activity events = Host.openTab(Host.launch(), 2);
		tapItem(events, "Serata rock alla brace");
		Activity detail = Host.next(Host.WAIT_MS);
		tap(detail, detail.getString(R.string.std_link_share));
		Host.idle();
		assertEquals(1, Collections.frequency(Host.texts(detail), "Mail"));
		tap(detail, "Mail");
		Host.idle();

		ShadowActivity.IntentForResult sent = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(new ComponentName("com.example.mail", "com.example.mail.Compose"), sent.intent.getComponent());
		assertEquals("message/rfc822", sent.intent.getType());
		assertEquals("Serata rock alla brace", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = sent.intent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Serata rock alla brace\n") && text.endsWith("\nShared by PuntoGrill"));

		// the screen turns with the share panel built: it is built anew from what it saved
		Bundle saved = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(detail, saved);
		Activity turned = Robolectric.buildActivity(detail.getClass(), detail.getIntent()).setup(saved).get();
		Host.idle();
		assertTrue(Host.texts(turned).contains("Serata rock alla brace"));
	}

	@Test
	public void adSlotsRunWithNoAdAndTheScreensShow() throws Exception {
		Backend.start();
		Activity tabs = Host.launch();
		// the news feed names an ad server: the list's banner slot holds a banner with no ad
		Activity news = Host.openTab(tabs, 1);
		ViewGroup slot = (ViewGroup) news.findViewById(R.id.adsdkContent);
		assertTrue(slot.getChildAt(0) instanceof AdView);
		assertEquals(0, ((ViewGroup) slot.getChildAt(0)).getChildCount());
		assertTrue(Host.texts(news).contains("Nuovo menu d'autunno"));
		// the check-in screen's banner component: no fill hides it, its interstitial shows nothing
		Activity checkin = moreRow(tabs, "Ingresso eventi");
		List<PublisherAdView> banners = new ArrayList<>();
		collect(checkin.getWindow().getDecorView(), PublisherAdView.class, banners, false);
		assertEquals(View.GONE, ((View) banners.get(0).getParent()).getVisibility());
		assertTrue(Host.texts(checkin).contains("Registra ingresso"));
		assertNull(Host.next(500));
	}

	@Test
	public void aTagOfPlainTextLeavesTheScreensOn() throws Exception {
		Backend.start();
		AppTabBarActivity tabs = (AppTabBarActivity) Host.launch();
		NFCBaseActivity news = (NFCBaseActivity) Host.openTab(tabs, 1);
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { new NdefMessage(NdefRecord.createTextRecord("it", "Benvenuti da Punto Grill")) });
		news.onNewIntent(tag);
		tabs.onNewIntent(tag);
		Host.idle();
		assertFalse(news.isFinishing());
		assertTrue(Host.texts(news).contains("Nuovo menu d'autunno"));
	}

	@Test
	public void attendanceIsRegisteredOnce() throws Exception {
		Backend.start();
		Activity checkin = moreRow(Host.launch(), "Ingresso eventi");
		first(checkin, EditText.class).setText("T-1002");
		tap(checkin, "Registra ingresso");
		waitFor(checkin, "Ingresso registrato");
		assertTrue(Host.texts(checkin).contains("Ingresso registrato"));
		// the backend holds it: the same ticket is refused
		tap(checkin, "Registra ingresso");
		waitFor(checkin, "Biglietto non valido o già usato");
		assertTrue(Host.texts(checkin).contains("Biglietto non valido o già usato"));
	}

	@Test
	public void attendanceWaitsOnTheDeviceWhileTheServerFails() throws Exception {
		// the server fails (a file of its data is missing): the registration is kept for later
		BackendData.change("attendance_tickets.tsv", tickets -> tickets.replace("Mario Rossi", "@missing.txt"));
		Backend.start();
		Activity checkin = moreRow(Host.launch(), "Ingresso eventi");
		first(checkin, EditText.class).setText("T-1001");
		tap(checkin, "Registra ingresso");
		waitFor(checkin, "Ingresso registrato");
		assertTrue(Host.texts(checkin).contains("Ingresso registrato"));
		// the server is back: the device sends it again, so the backend refuses the same ticket
		BackendData.restore();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		SharedPreferences device = checkin.getSharedPreferences("mia_attendances", Context.MODE_PRIVATE);
		for (int i = 0; i < 50 && device.getString("pending", "[]").contains("T-1001"); i++)
			Host.idle();
		String again = ask("https://api.vendor.example/v3/attendance?ticket=T-1001&userid=puntogrill");
		assertTrue(again, again.contains("\"code\":409"));
	}

	/** Asks the stand-in backend (as another client would) and returns its answer, an error's too. */
	private static String ask(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void waitFor(Activity activity, String text) throws Exception {
		for (int i = 0; i < 20 && !Host.texts(activity).contains(text); i++)
			Host.idle();
	}

	private static IntentFilter send() throws Exception {
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		return send;
	}

	/** Installs an app on the device whose activity takes the given intent filters. */
	private static void install(String pkg, String activity, String label, IntentFilter... filters) {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName(pkg, activity);
		packages.addActivityIfNotPresent(component).nonLocalizedLabel = label;
		for (IntentFilter filter : filters)
			packages.addIntentFilterForActivity(component, filter);
	}

	/** Logs in from the More tab's Login row, as a user does; returns the tab bar. */
	private static Activity logIn() throws Exception {
		Activity tabs = Host.launch();
		Activity login = moreRow(tabs, "Accedi");
		List<EditText> fields = new ArrayList<>();
		collect(login.getWindow().getDecorView(), EditText.class, fields, true);
		fields.get(0).setText("mario.rossi@mail.example");
		fields.get(1).setText("grill2024");
		tap(login, "LOG IN");
		for (int i = 0; i < 10 && !login.isFinishing(); i++)
			Host.idle();
		return tabs;
	}

	/** Opens the More tab's row of that title, scrolling the list to it as a user does. */
	private static Activity moreRow(Activity tabs, String title) throws Exception {
		Activity more = Host.openTab(tabs, 4);
		RecyclerView rows = (RecyclerView) more.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getAdapter().getItemCount() && find(more.getWindow().getDecorView(), title) == null; i++) {
			rows.scrollToPosition(i);
			Host.idle();
		}
		tap(more, title);
		Activity row = Host.next(Host.WAIT_MS);
		Host.idle();
		return row;
	}

	/** Taps the list row showing that text. */
	private static void tapItem(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		while (!(view.getParent() instanceof ListView))
			view = (View) view.getParent();
		ListView list = (ListView) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found, boolean shownOnly) {
		if (type.isInstance(view) && (!shownOnly || view.isShown()))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found, shownOnly);
	}

	private static <T extends View> T first(Activity activity, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), type, found, true);
		return found.get(0);
	}

	@Test
	public void beaconNotificationsEachOpenTheirScreen() throws Exception {
		Backend.start();
		Application app = RuntimeEnvironment.getApplication();
		Host.launch();
		// the device's side: it enters the region of the settings' beacons, then leaves it
		Region entrance = new Region(null, "F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1);
		MIABeaconService.getInstance().didEnterRegion(entrance);
		MIABeaconService.getInstance().didExitRegion(entrance);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, shadowOf(notifications).getAllNotifications().size());
		Notification welcome = notification(notifications, "Benvenuto da Punto Grill");
		assertEquals("Oggi la fiorentina per due a prezzo speciale: chiedi al banco.", shadowOf(welcome).getContentText().toString());
		// each opens its own screen, through the splash and the tab bar
		assertTrue(open(notification(notifications, "Grazie della visita")) instanceof ServicesListActivity);
		assertTrue(open(welcome) instanceof NewsListActivity);
	}

	@Test
	public void aBeaconUnderAMetreAwaySetsOffItsNearAction() throws Exception {
		BackendData.change("ibeacons.tsv", rows -> rows + "f7826da6-4fa2-4e98-8024-bc5b71e0893e\t1\t7\tpg_milano_banco\t\tnear\tlocalnotification\tAl banco\tChiedi la carta fedelta.\tNewsListActivity\tb3\n");
		Backend.start();
		Host.launch();
		// read at -57 dBm with -59 dBm at one metre: about 0.7 metres away
		MIABeaconService.getInstance().didRangeBeacon(new Beacon("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, 7, ""), -57, -59);

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(open(notification(notifications, "Al banco")) instanceof NewsListActivity);
	}

	@Test
	public void withoutBluetoothLeTheAppOpensOnceTheUserAnswersForLocation() throws Exception {
		// a first start offline, then a start on the same device without Bluetooth LE, location not allowed yet
		Host.splash();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Backend.start();
		Activity splash = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++)
			Host.idle();

		// the user accepts the Bluetooth notice: the splash asks for location and waits for the answer
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		assertNotNull(asked);
		assertFalse(splash.isFinishing());

		shadowOf(app).grantPermissions(asked.requestedPermissions);
		int[] granted = new int[asked.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		assertTrue(Host.next(Host.WAIT_MS) instanceof AppTabBarActivity);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void smartClipRunsTheAdPlayersPrerollThenTheApp() throws Exception {
		BackendData.change("settings.tsv", settings -> settings.replace("\tapp_std_smart_clip_adv\tbool\tNO", "\tapp_std_smart_clip_adv\tbool\tYES"));
		Backend.start();
		Activity clip = Host.launch();

		assertTrue(String.valueOf(clip), clip instanceof SmartClipActivity);
		// the ad player's views over the clip's view; with no ad served its preroll hands back at once
		List<OISlinearAdView> player = new ArrayList<>();
		collect(clip.getWindow().getDecorView(), OISlinearAdView.class, player, false);
		assertEquals(1, player.size());
		assertTrue(Host.next(Host.WAIT_MS) instanceof AppTabBarActivity);
		assertTrue(clip.isFinishing());
	}

	private static Notification notification(NotificationManager notifications, String title) {
		for (Notification shown : shadowOf(notifications).getAllNotifications())
			if (title.equals(shadowOf(shown).getContentTitle().toString()))
				return shown;
		return null;
	}

	/** Taps the notification: returns the screen the app opens after its tab bar. */
	private static Activity open(Notification notification) throws Exception {
		Host.start(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(Host.next(Host.WAIT_MS) instanceof AppTabBarActivity);
		return Host.next(Host.WAIT_MS);
	}
}
