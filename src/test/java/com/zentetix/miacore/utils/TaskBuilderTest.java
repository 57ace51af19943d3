/*
 * Builds a task with pre, work and post steps and checks where and when each runs: pre runs during
 * run() on the calling main thread, work runs on another thread, and post runs on the main thread
 * once the main looper is idled, even though the work step throws.
 */
package com.zentetix.miacore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Lists change their model in the work step and notify their adapter in the post step. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskBuilderTest {

	@Test
	public void workRunsInTheBackgroundAndPostOnTheMainThreadAfterIt() throws Exception {
		final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
		// Slot 0 holds the pre step's thread, 1 the work step's, 2 the post step's.
		final Thread[] threads = new Thread[3];
		final CountDownLatch workDone = new CountDownLatch(1);

		new TaskBuilder().addPreOperation(new TaskBuilder.PreOperation() {
			@Override
			public void doWork() {
				steps.add("pre");
				threads[0] = Thread.currentThread();
			}
		}).addWorkOperation(new TaskBuilder.WorkOperation() {
			@Override
			public void doWork() {
				threads[1] = Thread.currentThread();
				// The post step must still run after this exception.
				throw new IllegalStateException("a failing work step");
			}
		}).addPostOperation(new TaskBuilder.PostOperation() {
			@Override
			public void doWork() {
				steps.add("post");
				threads[2] = Thread.currentThread();
				workDone.countDown();
			}
		}).build().run();

		// Right after run only pre has happened, so neither the work nor the post step runs
		// synchronously.
		assertEquals(Collections.singletonList("pre"), steps);
		// Up to 50 rounds of 20 ms, about one second, idling the main looper so the posted post
		// step can run.
		for (int i = 0; i < 50 && workDone.getCount() > 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(true, workDone.await(1, TimeUnit.SECONDS));
		assertEquals(2, steps.size());
		assertSame(Looper.getMainLooper().getThread(), threads[0]);
		assertNotSame(Looper.getMainLooper().getThread(), threads[1]);
		assertSame(Looper.getMainLooper().getThread(), threads[2]);
	}
}
