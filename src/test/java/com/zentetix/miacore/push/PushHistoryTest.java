package com.zentetix.miacore.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** MIAPushNotifier shows a push only when the history calls it new. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushHistoryTest {

	@Test
	public void aRedeliveredPushIsNotNewAgain() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(new PushHistory(app).isANewNotification("news", "i1", 11, "sender", 1000L, "m1"));
		// a later notifier (new history object, new notification id) gets the same message again
		assertFalse(new PushHistory(app).isANewNotification("news", "i1", 22, "sender", 1000L, "m1"));
		assertTrue(new PushHistory(app).isANewNotification("news", "i1", 33, "sender", 1000L, "m2"));

		// without a message id: the same instance, key, sender and time are the same message
		assertTrue(new PushHistory(app).isANewNotification("news", "i2", 44, "sender", 2000L, null));
		assertFalse(new PushHistory(app).isANewNotification("news", "i2", 55, "sender", 2000L, ""));
		assertTrue(new PushHistory(app).isANewNotification("news", "i2", 66, "sender", 3000L, null));
	}
}
