package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pager adapter of the events screen when it has no tabs: a single page listing all the given
 * events, filtered by the chosen category name.
 */
public class EventsSingleViewPagerAdapter extends FragmentStatePagerAdapter {

	private final ArrayList<HashMap<String, String>> mDataSet;
	private String mCategory = "";
	private String mCategoryName = "";

	public EventsSingleViewPagerAdapter(FragmentManager fragmentManager, ArrayList<HashMap<String, String>> dataSet) {
		super(fragmentManager);
		this.mDataSet = dataSet != null ? dataSet : new ArrayList<HashMap<String, String>>();
	}

	@Override
	public Fragment getItem(int position) {
		return EventsListFragment.newSingleInstance(mDataSet, mCategory, mCategoryName);
	}

	@Override
	public int getCount() {
		return 1;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public String getmCategoryName() {
		return mCategoryName;
	}

	public void setmCategoryName(String categoryName) {
		this.mCategoryName = categoryName;
	}

	@Override
	public int getItemPosition(Object object) {
		// The page is rebuilt on notifyDataSetChanged, so a new category shows at once.
		return POSITION_NONE;
	}
}
