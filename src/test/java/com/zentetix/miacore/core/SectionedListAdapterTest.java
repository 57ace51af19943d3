/*
 * Checks the header views SectionedListAdapter puts before each run of items in a section. Each
 * list is really measured and laid out so the ListView creates child views, and the static
 * settings map is swapped for an empty one around each test.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetix.miacore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The headers a sectioned list puts before each run of items of one section. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SectionedListAdapterTest {

	private Context context;
	/**
	 * Holds the static settings map from before the test so restoreSettings can put it back.
	 */
	private Map<String, String> settings;

	@Before
	public void emptySettings() {
		context = RuntimeEnvironment.getApplication();
		settings = IPConstants.app_settings;
		// An empty map, so any setting the adapter looks up is absent.
		IPConstants.app_settings = new HashMap<String, String>();
	}

	@After
	public void restoreSettings() {
		IPConstants.app_settings = settings;
	}

	/**
	 * One item per section name, each with an empty map. A null name gives an item without a
	 * section.
	 */
	private ListAdapter items(String... sections) {
		List<SectionListItem> list = new ArrayList<SectionListItem>();
		for (String section : sections) {
			list.add(new SectionListItem(new HashMap<String, String>(), section));
		}
		return new ArrayAdapter<SectionListItem>(context, android.R.layout.simple_list_item_1, list);
	}

	/**
	 * Measures and lays out at 480 by 800. Without this the ListView creates no children and
	 * getChildCount is 0.
	 */
	private ListView shown(SectionedListAdapter adapter) {
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	@Test
	public void headerViewWithoutAComponentNameIsNotSharedBySections() {
		ListView list = shown(new SectionedListAdapter(new TextView(context), "", items("A", "B")));

		// Sections A and B with one item each: header A, item, header B, item, giving four
		// children.
		assertEquals(4, list.getChildCount());
		// The header at 0 and the header at 2 must be different view objects.
		assertNotSame(list.getChildAt(0), list.getChildAt(2));
	}

	@Test
	public void headerViewWithAComponentNameGetsTitledSectionHeaders() {
		ListView list = shown(new SectionedListAdapter(new TextView(context), "booking", items("morning")));

		// With the component name "booking", the header shows the section as "Morning",
		// capitalised in R.id.section_title.
		assertEquals("Morning", ((TextView) list.getChildAt(0).findViewById(R.id.section_title)).getText().toString());
	}

	/** Items that fall back to no section get a header without a name, tracked like the others. */
	@Test
	public void headerOfItemsWithoutASectionIsHiddenWhenFirstInList() {
		// This constructor takes an inflater, the component name, "left" and two items, the second
		// of which has no section.
		SectionedListAdapter adapter = new SectionedListAdapter(LayoutInflater.from(context), "booking", "left", items("A", null));
		ListView list = shown(adapter);

		// Position 2 is the header before the item with no section.
		adapter.makeSectionInvisibleIfFirstInList(2);

		// Only that header is hidden; the header at 0 stays visible.
		assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(2).getVisibility());
		// The header at position 2 has item id 0.
		assertEquals(0, adapter.getItemId(2));
	}
}
