/*
 * Asks the Controller from Factory to map names to screen classes: controller names match
 * regardless of case, a screen class's simple name maps to that class, a second web view name also
 * maps to ZenteTixWebViewActivity, and unknown or null names give null.
 */
package com.zentetix.miacore.provider.factories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.zentetix.miacore.core.CategoriesListActivity;
import com.zentetix.miacore.core.ZenteTixWebViewActivity;
import com.zentetix.miacore.provider.Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Callers name controllers in any case, by the class a name opens, or by a bare screen class name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControllerTest {

	@Test
	public void controllerNameResolvesInAnyCaseAndByClassName() {
		Controller controller = Factory.of(Controller.class);
		// Whatever class the lower-case name resolves to, the mixed-case spelling must give the
		// same one; the test does not fix which class that is.
		Class<?> login = controller.getControllerClass("loginviewcontroller");
		assertEquals(login, controller.getControllerClass("LoginViewController"));
		assertEquals(ZenteTixWebViewActivity.class, controller.getControllerClass("MakeItAppWebViewActivity"));
		assertEquals(ZenteTixWebViewActivity.class, controller.getControllerClass("ZenteTixWebViewActivity"));
		assertEquals(CategoriesListActivity.class, controller.getControllerClass("CategoriesListActivity"));
		// Unknown and null names return null rather than throwing.
		assertNull(controller.getControllerClass("NoSuchViewController"));
		assertNull(controller.getControllerClass(null));
	}
}
