/*
 * Serves a fixed list of MIAPhotoGalleryItem fragments as pager pages, one page per list entry.
 */
package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class MIAPhotoGalleryAdapter extends FragmentStatePagerAdapter {

    private ArrayList<MIAPhotoGalleryItem> items = new ArrayList<>(0);

    public MIAPhotoGalleryAdapter(FragmentManager fm, ArrayList<MIAPhotoGalleryItem> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // Stamps the page index on the fragment so its tap reports that index.
        items.get(position).setPosition(position);
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
