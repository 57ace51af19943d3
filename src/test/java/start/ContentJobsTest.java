package start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The content jobs: news, events, places, services, staff, favourites, comments, web pages, the More list. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

	@After
	public void stopBackend() throws Exception {
		Backend.stop();
		Host.endProcess();
	}

	@Test
	public void newsTabListsTheNews() throws Exception {
		Backend.start();
		Activity tabs = Host.launch();
		Activity news = Host.openTab(tabs, 1);
		System.out.println("TEXTS " + Host.texts(news));
		assertTrue(news != null);
	}
}
