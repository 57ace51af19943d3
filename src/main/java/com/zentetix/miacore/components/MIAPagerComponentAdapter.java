/*
 * Serves a fixed, prebuilt list of container fragments to a ViewPager in list order, with optional
 * titles localized through StringUtils; title indexes are expected to match page indexes.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;

public class MIAPagerComponentAdapter extends FragmentStatePagerAdapter {
    private ArrayList< MIABaseContainer> items = new ArrayList<>();
    private ArrayList< String > titles = new ArrayList<>();
    private Context context;

    public MIAPagerComponentAdapter(Context context, FragmentManager fm, ArrayList< MIABaseContainer> pages, ArrayList< String > _titles) {
        super(fm);
        this.context = context;
        this.items = pages;
        this.titles = _titles;
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        // A null page list counts as zero pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without a titles list, the base adapter's default title is used.
        if (titles == null) return super.getPageTitle(position);
        return StringUtils.localize(context, titles.get(position));
    }
}
