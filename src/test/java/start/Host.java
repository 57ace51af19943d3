package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.bumptech.glide.request.target.ViewTarget;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.widgets.bottomnavigationview.BottomNavigationViewNew;

import gms.PlayServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the Android host's part for the app, and no more: installs it signed, puts the device on
 * Wi-Fi (with Bluetooth LE; location allowed; OpenGL ES 2; Google Play services, the stand-in of
 * stubs/gms), binds the app's
 * UIService when an activity asks for it, launches the manifest's launcher intent, runs the main
 * looper while the app's background work goes on, and starts each activity the app asks for.
 * Robolectric cannot embed an activity in a TabHost (LocalActivityManager), so when the tab bar
 * switches to a tab the host starts that tab's activity in a window of its own.
 */
public final class Host {

	public static final long WAIT_MS = 20000;

	private Host() {
	}

	/** Launches the launcher activity and returns the first activity the app opens after it, or null. */
	public static Activity launch() throws Exception {
		splash();
		return next(WAIT_MS);
	}

	/** Launches the launcher activity (the splash) and returns it. */
	public static Activity splash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// an installed app is signed
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature(new byte[] { 1 }) };
		// the device is on Wi-Fi
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.DISCONNECTED));
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		// it has Bluetooth LE, and the user allows location (asked for when the settings list beacons)
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// it draws with OpenGL ES 2 and has Google Play services
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		PlayServices.install(app);
		UIService service = Robolectric.setupService(UIService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UIService.class), service.onBind(null));

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(launcher);
	}

	private static NetworkInfo network(int type, String name, NetworkInfo.State state) throws Exception {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
		Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
		typeName.setAccessible(true);
		typeName.set(info, name);
		return info;
	}

	/**
	 * Ends the app's process after a test: the next test's app starts as a new process, so Glide's
	 * once-per-process view tag (which MIABundle sets) may be set again. Call it in @After.
	 */
	public static void endProcess() throws Exception {
		for (String name : new String[] { "tagId", "isTagUsedAtLeastOnce" }) {
			Field field = ViewTarget.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("tagId") ? null : false);
		}
	}

	/** Runs the app until it starts another activity, then starts it; null when it starts none in time. */
	public static Activity next(long waitMs) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + waitMs;
		while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** Taps the tab bar's entry at index; returns the activity the app then shows (the tab's, or the login it asks first). */
	public static Activity openTab(Activity tabBar, int index) throws Exception {
		BottomNavigationViewNew navigator = (BottomNavigationViewNew) tabBar.findViewById(R.id.navigator);
		navigator.getMenu().getItem(index).getActionView().performClick();
		idle();
		Activity asked = next(500);
		if (asked != null)
			return asked;
		TabHost tabHost = (TabHost) tabBar.findViewById(android.R.id.tabhost);
		if (tabHost.getCurrentTab() != index)
			return null;
		Intent tab = NavigationFactory.getInstance().getAppIntents(tabBar).get(index);
		tab.putExtra("isTab", true);
		return start(tab);
	}

	/** Starts the app's activity the intent names, as Android would, and runs what it posts; null for another app's. */
	public static Activity start(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null)
			component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
			return null;
		intent.setComponent(component);
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		idle();
		return activity;
	}

	/** Runs what the main looper has to do now, letting background work post its results. */
	public static void idle() throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Lets that much of the device's time pass on the activity's screen, drawing a frame every
	 * 16 ms as a device does, so that animations that go on while drawn (a drawer's slide) run.
	 */
	public static void passTime(Activity activity, long ms) throws InterruptedException {
		View screen = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		for (long time = 0; time < ms; time += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(new Canvas(frame));
		}
		idle();
	}

	/** The texts shown on screen, in view order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	/** The view whose text is that text, visible as are its parents up to the given view, or null. */
	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first view of that type, in view order, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the shown view of that text (or its nearest parent that takes taps), as a finger on it does. */
	public static void tap(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("no " + text + " in " + texts(activity));
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
	}

	/** The shown views of that type, in view order, added to found. */
	public static <T extends View> List<T> shown(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view) && view.isShown())
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shown(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}
}
