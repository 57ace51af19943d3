/*
 * Answers the pager from the list it was given, which it keeps by reference: position i is the
 * list's entry i.
 */
package com.zentetix.miacore.social;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the share panel: one SharePageFragment for each SharePageComponent, in their order.
 */
public class ShareAdapter extends FragmentPagerAdapter
{
    private ArrayList<SharePageComponent> pages;

    public ShareAdapter(FragmentManager fragmentManager, ArrayList<SharePageComponent> pages)
    {
        super(fragmentManager);
        // A null list becomes an empty one, so getCount is 0 instead of failing.
        this.pages = pages != null ? pages : new ArrayList<SharePageComponent>();
    }

    @Override
    public Fragment getItem(int position)
    {
        return pages.get(position).getFragment();
    }

    @Override
    public long getItemId(int position)
    {
        // FragmentPagerAdapter finds fragments it already made by this id, so the component's
        // pageIndex is used instead of the position.
        return pages.get(position).getPageIndex();
    }

    @Override
    public int getCount()
    {
        return pages.size();
    }
}
