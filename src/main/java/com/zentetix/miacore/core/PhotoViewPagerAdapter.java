/*
 * Shows network images in a swipeable pager, one page per entry in mUrls, and opens the full
 * gallery screen when a page is tapped. instantiateItem builds an image view for a page and adds
 * it to the container, and destroyItem removes it. isViewFromObject matches the two by identity
 * because the key returned for each page is the view itself.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class PhotoViewPagerAdapter extends PagerAdapter {

    private final Context mContext;
    final private ArrayList<String> mUrls, mImages;

    public PhotoViewPagerAdapter(Context context, ArrayList<String> urls, ArrayList<String>images) {
        this.mContext = context;
        this.mUrls = urls;
        this.mImages = images;
    }

    @Override
    public int getCount() {
        // A null URL list gives zero pages rather than throwing.
        return mUrls != null ? mUrls.size() : 0;
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {

        NetworkedCacheableImageView mImageView = new NetworkedCacheableImageView(mContext, null);

        mImageView.loadImage(mUrls.get(position), true, null, true);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(mImageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // position is final, so each page's listener keeps and sends its own index rather than the
        // last one created.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhotoGalleryViewPagerActivity.class);
                // The gallery receives the whole mImages list plus the tapped index, which was
                // counted over mUrls here.
                intent.putExtra("imageList", mImages);
                intent.putExtra("position", position);
                mContext.startActivity(intent);
            }
        });

        return mImageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
