/*
 * Supplies one VoucherListFragment per pager page, with the page count taken from the titles and
 * each page's status taken from the status list at the same position. setStatus must run before
 * the pager first asks for a page.
 */
package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class VouchersViewPagerAdapter extends FragmentPagerAdapter  {

	private ArrayList<String> mTitles = new  ArrayList<String>();
	private ArrayList<VoucherListFragment> fragmentList = new  ArrayList<VoucherListFragment>();
	private ArrayList<Integer> status = new ArrayList<Integer>();
	public VouchersViewPagerAdapter( FragmentManager fm, ArrayList<String> titles) {
		super(fm);
		mTitles = titles;
	}
	/**
	 * Fragments are cached by position. A missing one is created and stored at index pos, with
	 * empty slots kept for positions not requested yet.
	 */
	@Override
	public Fragment getItem(int pos) {
		while (fragmentList.size() <= pos){
			fragmentList.add(null);
		}
		if (fragmentList.get(pos) != null){
		}else{
			// status must have an entry at pos. A list shorter than the titles throws
			// IndexOutOfBoundsException.
			VoucherListFragment f = VoucherListFragment.newInstance(status.get(pos));
			f.setMyPosition(pos);
			fragmentList.set(pos, f);
		}
		return fragmentList.get(pos);
	}

	@Override
	public int getCount() {
		return mTitles.size();
	}
	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo makes any position past the end wrap back onto the titles.
		return mTitles.get(position % mTitles.size());
	}


	/**
	 * The count is only range-checked, and a valid one triggers a refresh.
	 */
	public void setCount(int count) {
		if (count > 0 && count <= mTitles.size()) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged.
		return POSITION_NONE;
	}

	public ArrayList<Integer> getStatus() {
		return status;
	}

	public void setStatus(ArrayList<Integer> status) {
		this.status = status;
	}

	protected void finalize() throws Throwable {
		try{
			fragmentList.clear();
		}catch(Exception e){
		}
		super.finalize();
	}

}
