/*
 * Supplies one EmbededVideoGalleryFragment per entry of a list of maps keyed "imageurl",
 * "videourl" and "title", and the page count equals the list size. Because getItemPosition always
 * returns POSITION_NONE, each notifyDataSetChanged rebuilds every page; setCount triggers this
 * when its argument is in range.
 */
package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public final class EmbededVideoGalleryPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * The caller's list is kept by reference, so later changes to it show up after a refresh.
	 */
	private final ArrayList<HashMap<String, String>> mDataSet;

	public EmbededVideoGalleryPagerAdapter(final FragmentManager fm, final ArrayList<HashMap<String, String>> dataSet) {
		super(fm);
		mDataSet = dataSet;
	}

	@Override
	public Fragment getItem(final int position) {
		// Since position is below getCount(), position % count equals position; with 3 entries,
		// page 2 reads entry 2.
		final int count = mDataSet.size();
		final String videourl = mDataSet.get(position % count).get("videourl");
		final String title = mDataSet.get(position % count).get("title");
		return EmbededVideoGalleryFragment.newFragmentInstance(mDataSet.get(position % count).get("imageurl"), videourl, title, position, count);

	}

	@Override
	public int getCount() {
		return mDataSet.size();
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		return mDataSet.get(position % mDataSet.size()).get("title");
	}

	public void setCount(final int count) {
		// The count is not stored; it only gates the refresh to values from 1 to the list size.
		if (count > 0 && count <= mDataSet.size()) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemPosition(final Object arg0) {
		return POSITION_NONE;
	}

}
