/*
 * Shows a swipeable set of photos with a dot indicator and opens a full-screen viewer on tap. init
 * builds the pager when the view is constructed. loadPhotos must run before any tap, because it
 * fills the state used later: the host activity, the list of unique image URLs handed to the
 * viewer, and the per-photo item list that page and visibility changes are passed on to. The pages
 * themselves come from MIASimplePhotogalleryAdapter, which reports taps back through onClick.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class MIAPhotoGallery extends RelativeLayout implements
        MIAPhotoGalleryItem.OnItemClickListener, MIAGalleryItemListener {

    /**
     * One item per input photo, duplicates included, in input order; stays null until loadPhotos
     * gets at least one photo.
     */
    private ArrayList<MIAPhotoGalleryItem> items;
    private HackyViewPager gallery;
    private CirclePageIndicator mIndicator;

    private FragmentActivity activity;
    /**
     * Image URLs in first-seen order with exact repeats dropped; the whole list goes to the
     * viewer, which opens at the tapped index.
     */
    private CopyOnWriteArrayList<String> mGalleryImages;
    /**
     * When true, or when no listener is set, a tap opens the viewer instead of calling
     * onClickListener.
     */
    private boolean fullScreen = true;
    private OnClickListener onClickListener;

    public MIAPhotoGallery(Context context) {
        super(context);
        init();
    }

    public MIAPhotoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MIAPhotoGallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Removing the old views first lets a repeated call replace the pager and indicator instead of
     * stacking new ones. The indicator is only created here; loadPhotos attaches it.
     */
    public void init() {
        try {
            removeView(gallery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            removeView(mIndicator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        gallery = new HackyViewPager(getContext());
        // View.generateViewId is missing on older platform versions, where calling it throws
        // NoSuchMethodError, so the id comes from Utils instead.
        try {
            gallery.setId(View.generateViewId());
        } catch (NoSuchMethodError e) {
            gallery.setId(Utils.generateViewId());
        }
        gallery.setDrawingCacheEnabled(false);
        gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Tells each item whether it sits at the newly selected index, so only the item at
                // that index hears true.
                for (int i = 0; i < items.size(); i++) items.get(i).onVisibilityChanged(position == i);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gallery.setLayoutParams(params);
        addView(gallery);
        mIndicator = new CirclePageIndicator(getContext());

    }

    /**
     * For a null or empty array, only the activity and the emptied URL list change; the earlier
     * adapter and indicator stay as they were.
     */
    public void loadPhotos(final FragmentActivity activity, final UserPhotoModel[] photos, final boolean isEnhanced) {
        this.activity = activity;
        mGalleryImages = new CopyOnWriteArrayList<String>();

        if (photos != null && photos.length > 0) {

            items = new ArrayList<>(photos.length);

            for (int i = 0; i < photos.length; ++i) {
                UserPhotoModel img = photos[i];
                // Only an exact repeat of a URL is skipped here.
                if(!mGalleryImages.contains(img.getImage())) {
                    mGalleryImages.add(img.getImage());
                }
                MIAPhotoGalleryItem item = new MIAPhotoGalleryItem(img);
                item.setOnItemClickListener(this);
                // myPosition keeps the input index; position starts at 0 and is only changed by a
                // pager adapter's getItem.
                item.setMyPosition(i);
                item.setPosition(0);
                items.add(item);
            }

            MIASimplePhotogalleryAdapter adapter = new MIASimplePhotogalleryAdapter(photos, activity, this, isEnhanced);
            // Keeps one page on each side of the current one alive.
            gallery.setOffscreenPageLimit(1);
            gallery.setAdapter(adapter);
            mIndicator.setViewPager(gallery);
            // Default radius in dp, replaced by the setting when it parses as a float; for example
            // 3 on a density-2.0 screen gives a 6 px radius.
            float radius = 3;
            if (IPConstants.app_settings.containsKey("dashboard_indicator_circle_radius")) {
                String indicatorFloatString = IPConstants.getKeySafely("dashboard_indicator_circle_radius");
                if (StringUtils.isNotEmpty(indicatorFloatString)) {
                    try {
                        float indicatorRaius = Float.valueOf(indicatorFloatString);
                        radius = indicatorRaius;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            }
            // items counts every input photo, duplicates included, so two copies of one photo
            // still show the indicator.
            mIndicator.setVisibility(items.size()>1?VISIBLE:GONE);
            mIndicator.setRadius(radius *getContext().getResources().getDisplayMetrics().density);
            // Unlike the radius, the stroke width is used as given, not scaled by density.
            float strokeWidth = 1;
            if (IPConstants.app_settings.containsKey("indicator_stroke_width")) {
                String indicatorstrokeWidthFloatString = IPConstants.getKeySafely("indicator_stroke_width");
                if (StringUtils.isNotEmpty(indicatorstrokeWidthFloatString)) {
                    try {
                        float indicatorRaius = Float.valueOf(indicatorstrokeWidthFloatString);
                        strokeWidth = indicatorRaius;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            }
            mIndicator.setStrokeWidth(strokeWidth);
            mIndicator.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_bg_color")));
            mIndicator.setPageColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_page_color")));
            mIndicator.setFillColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_fill_color")));
            mIndicator.setStrokeColor(ColorParser.parseColor(IPConstants.app_settings.get("indicator_stroke_color")));

            LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p.addRule(ALIGN_PARENT_BOTTOM);
            p.addRule(CENTER_HORIZONTAL);
            mIndicator.setLayoutParams(p);
            // 8 dp of padding on every side, for example 24 px at density 3.
            int elevation = (int)(8*getContext().getResources().getDisplayMetrics().density);
            mIndicator.setPadding(elevation, elevation, elevation, elevation);
            try{
                // Skipped on a repeated load, when the indicator is already attached to this
                // layout.
                if(mIndicator.getParent()==null){
                    addView(mIndicator);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            adapter.notifyDataSetChanged();
        }
    }

    public void setGalleryOnClickListener(OnClickListener onClickListener
    ) {
        this.onClickListener = onClickListener;
    }

    public void setFullScreen(boolean isFullScreen) {
        this.fullScreen = isFullScreen;
    }

    /**
     * Called by the adapter with the tapped page's index.
     */
    @Override
    public void onClick(int position) {
        if(!fullScreen && onClickListener !=null){
            onClickListener.onClickListener();
        }else {
            // The URL list goes in as a Serializable extra, since CopyOnWriteArrayList is
            // Serializable but not an ArrayList.
            Intent intent = new Intent(getContext(), PhotoGalleryViewPagerActivity.class);
            intent.putExtra("imageUrls", mGalleryImages);
            intent.putExtra("position", position);
            intent.putExtra("hide_grid_button", true);
            // The title comes from the host activity's intent, trying "title", then "name", then
            // an empty string; any exception while reading a key moves on to the next choice.
            try {
                intent.putExtra("title", Utils.getBundleValue(activity.getIntent(), "title").toString());
            } catch (Exception e) {
                try {
                    intent.putExtra("title", Utils.getBundleValue(activity.getIntent(), "name").toString());
                } catch (Exception e1) {
                    intent.putExtra("title", "");
                }
            }
            // Needs the activity stored by loadPhotos.
            activity.startActivity(intent);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if(items!=null && items.size()>0){
            for(int i = 0; i<items.size(); i++)items.get(i).onVisibilityChanged(visible);
        }
    }

    /**
     * Lets a host handle taps itself when full-screen mode is off.
     */
    public interface OnClickListener{
        void onClickListener();
    }

}
