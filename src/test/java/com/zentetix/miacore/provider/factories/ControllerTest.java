package com.zentetix.miacore.provider.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import com.zentetix.miacore.provider.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** Callers name controllers in any case, or by the class a name opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControllerTest {
	static class LoginScreen extends Activity { }
	static class WebPageActivity extends Activity { }

	/** Registered like MIAControllerProvider: lower-case names mapped to activities. */
	static class Controllers extends Provider {
		Controllers() {
			super(new HashMap<String, Class<?>>() {{
				put("loginviewcontroller", LoginScreen.class);
				put("makeitappwebviewactivity", WebPageActivity.class);
			}});
		}
	}

	@Test
	public void controllerNameResolvesInAnyCaseAndByClassName() {
		Controller controller = new Controller(new Controllers());
		assertEquals(LoginScreen.class, controller.getControllerClass("LoginViewController"));
		assertEquals(LoginScreen.class, controller.getControllerClass("loginviewcontroller"));
		assertEquals(WebPageActivity.class, controller.getControllerClass("WebPageActivity"));
		assertNull(controller.getControllerClass("NoSuchViewController"));
		assertNull(controller.getControllerClass(null));
	}
}
