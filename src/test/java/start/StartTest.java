package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.widgets.bottomnavigationview.BottomNavigationViewNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

/** The start job: from the launcher to the first screen, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void stopBackend() throws Exception {
		// Backend.stop returns at once when no server runs, so this also suits the test that never
		// starts one.
		Backend.stop();
		Host.endProcess();
	}

	@Test
	public void launcherOpensTheTabBarWithTheBackendsControllers() throws Exception {
		Backend.start();
		Activity first = Host.launch();

		assertTrue(first instanceof AppTabBarActivity);
		BottomNavigationViewNew navigator = (BottomNavigationViewNew) first.findViewById(R.id.navigator);
		List<String> tabs = new ArrayList<>();
		// Titles are collected in menu order, so the list comparison checks order as well as
		// names.
		for (int i = 0; i < navigator.getMenu().size(); i++)
			tabs.add(navigator.getMenu().getItem(i).getTitle().toString());
		// the first five visible controllers of the stand-in's data, titled by their settings
		assertEquals(Arrays.asList("Home", "News", "Eventi", "Locali", "Altro"), tabs);
	}

	@Test
	public void withoutSettingsTheSplashStaysAndOpensNothing() throws Exception {
		// no backend: the settings call fails
		Activity splash = Host.splash();
		assertNull(Host.next(3000));

		assertTrue(splash instanceof AppSplashActivity);
		assertTrue(!splash.isFinishing());
		assertEquals(View.GONE, splash.findViewById(R.id.loadingBox).getVisibility());
		// Robolectric returns null here when no intent was started, so the splash asked for no
		// other activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
