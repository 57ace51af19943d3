/*
 * Feeds SwipeDetector one down and one up event on a plain view and then reads swipeDetected,
 * checking that distance and direction decide a swipe and that each gesture replaces the previous
 * answer.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Favourite and booking lists ask whether the last gesture on a row was a sideways swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwipeDetectorTest {

	/**
	 * Each gesture starts at (300, 300) and ends dx, dy away ten milliseconds later; the detector
	 * must return false for both events so the list still gets its touches.
	 */
	private static boolean gesture(SwipeDetector detector, float dx, float dy) {
		View list = new View(RuntimeEnvironment.getApplication());
		boolean consumed = detector.onTouch(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		consumed |= detector.onTouch(list, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
		assertFalse("touches stay with the list", consumed);
		return detector.swipeDetected();
	}

	@Test
	public void onlyLongSidewaysMovesAreSwipes() {
		SwipeDetector detector = new SwipeDetector();
		assertTrue(gesture(detector, -150, 20));
		// Run on the same detector right after the swipe, so a true left over from the -150 move
		// would fail here.
		assertFalse("a tap after a swipe is a tap", gesture(detector, 2, 1));
		assertFalse("too short", gesture(detector, 60, 0));
		assertFalse("mostly vertical", gesture(detector, 120, 200));
	}
}
