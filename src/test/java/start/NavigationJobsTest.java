/*
 * Checks the two navigation kinds other than the tab bar by rewriting the app_std_navigation_type
 * row of settings.tsv before the backend starts and the app launches. Side-menu tests open the
 * menu with the navigation bar's button, moving time on 600 ms after each menu action before
 * looking for the next screen. The dashboard test clicks the grid item at the adapter position of
 * "News". After each test the backend is stopped, the settings data restored and Host's process
 * ended.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static start.Host.find;
import static start.Host.tap;
import static start.Host.shown;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.NewsListActivity;
import com.zentetix.miacore.core.SlidingNavigationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** The navigation kinds other than the tab bar, from the start: the side menu and the dashboard. */
@RunWith(HttpClientRunner.class)
public class NavigationJobsTest {

	@After
	public void stopBackend() throws Exception {
		Backend.stop();
		// Every test changes settings.tsv, so the restore here keeps the next test on the default
		// tab bar.
		BackendData.restore();
		Host.endProcess();
	}

	@Test
	public void theSideMenuOpensItsEntriesAndShowsTheUser() throws Exception {
		BackendData.change("settings.tsv", settings -> settings.replace("\tapp_std_navigation_type\tstring\ttabbar", "\tapp_std_navigation_type\tstring\tmenu"));
		Backend.start();
		// With menu navigation the launched screen is the sliding navigation, and the home
		// controller opens over it as the next activity.
		assertTrue(Host.launch() instanceof SlidingNavigationActivity);
		Activity home = Host.next(Host.WAIT_MS);
		assertEquals("pg_home", home.getIntent().getStringExtra("instance_id"));

		// the menu's login, then an entry: its screen's menu shows the user
		openMenu(home);
		tap(home, home.getString(R.string.inforyou_login));
		Host.passTime(home, 600);
		Activity login = Host.next(Host.WAIT_MS);
		// Only visible fields are collected, in tree order: the first takes the e-mail and the
		// second the password.
		List<EditText> fields = shown(login.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
		fields.get(0).setText("mario.rossi@mail.example");
		fields.get(1).setText("grill2024");
		tap(login, login.getString(R.string.login_btn_text).toUpperCase());
		// Ten idle rounds let the login request and its answer run before the login screen is
		// expected to be finishing.
		for (int i = 0; i < 10; i++)
			Host.idle();
		assertTrue(login.isFinishing());

		openMenu(home);
		tap(home, "News");
		Host.passTime(home, 600);
		Activity news = Host.next(Host.WAIT_MS);
		assertTrue(news instanceof NewsListActivity);
		assertTrue(Host.texts(news).contains("Nuovo menu d'autunno"));
		openMenu(news);
		assertTrue(Host.texts(news).containsAll(List.of("Mario", "Rossi", "Eventi")));
	}

	@Test
	public void theSideMenuOpensWhenTheSettingsGiveNoLoginButtonStyle() throws Exception {
		// Also removes the custom login button setting's whole line; (?m) lets ^ match at each
		// line start. The menu must still show its login entry.
		BackendData.change("settings.tsv", settings -> settings.replace("\tapp_std_navigation_type\tstring\ttabbar", "\tapp_std_navigation_type\tstring\tmenu")
				.replaceAll("(?m)^.*\tapp_std_side_menu_custom_login_button\t.*\n", ""));
		Backend.start();
		Host.launch();
		Activity home = Host.next(Host.WAIT_MS);
		openMenu(home);
		assertTrue(Host.texts(home).contains(home.getString(R.string.inforyou_login)));
	}

	@Test
	public void aDashboardEntryOpensOverTheDashboard() throws Exception {
		BackendData.change("settings.tsv", settings -> settings.replace("\tapp_std_navigation_type\tstring\ttabbar", "\tapp_std_navigation_type\tstring\tdashboard"));
		Backend.start();
		Activity dashboard = Host.launch();
		assertTrue(dashboard instanceof DashBoardActivity);

		GridView grid = (GridView) dashboard.findViewById(R.id.dashboard_grid);
		int position = 0;
		// Scans adapter items until one equals "News"; if none does, getItem runs past the end and
		// the test fails there.
		while (!"News".equals(grid.getAdapter().getItem(position)))
			position++;
		// The position doubles as the item id in the click.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		Activity news = Host.next(Host.WAIT_MS);
		assertTrue(Host.texts(news).contains("Nuovo menu d'autunno"));

		// Back from the entry comes back to the dashboard
		assertFalse(dashboard.isFinishing());
		news.onBackPressed();
		assertTrue(news.isFinishing());
		assertFalse(dashboard.isFinishing());
	}

	/** Opens the side menu as a user does, with the navigation bar's menu button. */
	private static void openMenu(Activity activity) throws Exception {
		ViewGroup left = (ViewGroup) activity.findViewById(R.id.navbar_container_left);
		// The menu button is the first child of navbar_container_left when that container exists;
		// otherwise it is the btn_menu view.
		View button = left != null ? left.getChildAt(0) : activity.findViewById(R.id.btn_menu);
		button.performClick();
		Host.passTime(activity, 600);
	}
}
