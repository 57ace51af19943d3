/*
 * Supplies a ViewPager with one events-list fragment per title, building each page from a tab map
 * plus the current category id and name. Titles and tab maps are each picked by page position
 * modulo their own list size, so the two lists need not be the same length. Because
 * getItemPosition reports every page as gone, each notifyDataSetChanged rebuilds all pages and
 * picks up category changes.
 */
package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventsViewPagerAdapter extends FragmentStatePagerAdapter {

	private String mCategory = "";
    private String mCategoryName = "";
	private ArrayList<String> eventTitles = new ArrayList<String>();
	protected CopyOnWriteArrayList<ConcurrentHashMap<String,String>> activeTabs=new CopyOnWriteArrayList<ConcurrentHashMap<String,String>>();

    public EventsViewPagerAdapter(FragmentManager fragmentManager, ArrayList<String> eventTitles, CopyOnWriteArrayList<ConcurrentHashMap<String,String>> activeTabs) {
        super(fragmentManager);
        this.eventTitles = eventTitles;
        this.activeTabs = activeTabs;
    }

    /**
     * activeTabs must be non-empty; with 3 tabs and 5 titles, page 4 uses tab 4 % 3 = 1 but title
     * 4 % 5 = 4.
     */
    @Override
    public Fragment getItem(int pos) {
        final int adjustedPos = pos % activeTabs.size();
        return EventsListFragment.newInstance(activeTabs.get(adjustedPos), pos, mCategory, getPageTitle(pos), mCategoryName);
    }

    @Override
    public int getCount() {
        return eventTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int pos) {
    	int position = pos % eventTitles.size();
        return eventTitles.get(position);
    }
    
    /**
     * Refreshes only when count lies between 1 and eventTitles.size(); count itself is not stored,
     * so getCount keeps returning the title count.
     */
    public void setCount(int count) {
        if(count > 0 && count <= eventTitles.size())
            notifyDataSetChanged();
    }

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);		
	}	

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String mCategory) {
		this.mCategory = mCategory;
	}
	
	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
	}
	
	@Override
	public void startUpdate(ViewGroup container) {
		super.startUpdate(container);
	}

	public String getmCategoryName() {
		return mCategoryName;
	}

	public void setmCategoryName(String mCategoryName) {
		this.mCategoryName = mCategoryName;
	}
	
	/**
	 * POSITION_NONE makes the pager drop and recreate every page on each data-set change instead
	 * of keeping its existing fragments.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	
}
