/*
 * Builds a BottomNavigationViewNew with two tabs and checks that each menu item's action view
 * carries small and large labels, that the first tab starts selected, and that a click or
 * setSelectedItemId changes the selection only when the listener returns true. A title set after a
 * tab is added shows in its label.
 */
package com.zentetix.miacore.widgets.bottomnavigationview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The tab bar as AppTabBarActivity drives it: add tabs, style their labels, select through the listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BottomNavigationViewNewTest {

	@Test
	public void tabsAreButtonsAndTheListenerDecidesTheSelection() {
		BottomNavigationViewNew navigator = new BottomNavigationViewNew(RuntimeEnvironment.getApplication());
		navigator.getMenu().add(Menu.NONE, R.id.tabbar_tab_index_0, Menu.NONE, "Home");
		navigator.getMenu().add(Menu.NONE, R.id.tabbar_tab_index_1, Menu.NONE, "Menu");

		// Each tab's action view holds both label views; the small one shows while the tab is
		// unselected.
		TextView smallLabel = (TextView) navigator.getMenu().getItem(1).getActionView().findViewById(R.id.smallLabel);
		TextView largeLabel = (TextView) navigator.getMenu().getItem(1).getActionView().findViewById(R.id.largeLabel);
		assertEquals("Menu", smallLabel.getText().toString());
		assertEquals(View.VISIBLE, smallLabel.getVisibility());
		assertEquals(R.id.tabbar_tab_index_0, navigator.getSelectedItemId());
		// Two tabs stay below getMaxItemCount, so both fit.
		assertTrue(navigator.getMenu().size() < navigator.getMaxItemCount());

		final List<Integer> asked = new ArrayList<>();
		final boolean[] allow = {false};
		navigator.setOnNavigationItemSelectedListener(new BottomNavigationViewNew.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				asked.add(item.getItemId());
				return allow[0];
			}
		});

		// a tab that needs login first: the listener refuses, the selection stays
		navigator.getMenu().getItem(1).getActionView().performClick();
		// The click reached the listener, which returned false, so tab 0 stays selected.
		assertEquals(R.id.tabbar_tab_index_0, navigator.getSelectedItemId());

		allow[0] = true;
		// setSelectedItemId also asks the listener, so asked ends with two entries: the refused
		// click and this call.
		navigator.setSelectedItemId(R.id.tabbar_tab_index_1);
		assertEquals(R.id.tabbar_tab_index_1, navigator.getSelectedItemId());
		// Selection swaps the labels: the large one becomes visible and the small one invisible.
		assertEquals(View.VISIBLE, largeLabel.getVisibility());
		assertEquals(View.INVISIBLE, smallLabel.getVisibility());
		assertEquals(2, asked.size());

		// Retitling an existing item must update the label in its action view.
		navigator.getMenu().getItem(0).setTitle("Start");
		assertNotNull(navigator.getMenu().getItem(0).getActionView());
		assertEquals("Start", ((TextView) navigator.getMenu().getItem(0).getActionView().findViewById(R.id.smallLabel)).getText().toString());
	}
}
