package com.zentetix.miacore.social;

import android.support.v4.app.Fragment;

/**
 * One page of the share panel: the fragment that shows it and its position among the pages.
 */
public class SharePageComponent
{
    private Fragment fragment;
    private int pageIndex;

    public SharePageComponent(Fragment fragment, int pageIndex)
    {
        this.fragment = fragment;
        this.pageIndex = pageIndex;
    }

    public Fragment getFragment()
    {
        return fragment;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }
}
