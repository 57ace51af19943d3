/*
 * Shows a swipeable, optionally zoomable gallery of images with a "current/total" counter and a
 * gradient scrim, configured from the component's "args" JSON when the view is created. Image
 * lists arrive through the r_images_list receptor, either as ready URLs or as names turned into
 * CDN URLs, and are handed to the inner adapter, whose pages load their images with Glide. An
 * index arriving through r_image_index moves the pager. If the pager does not exist yet, the index
 * is parked in laterPosition and applied after the next list or once all components are ready.
 * Tapping a page emits the raw list and the tapped position as signals.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.PhotoView;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.widgets.HackyViewPager;

import org.json.JSONArray;

@Receptors({
        @Receptor({"r_images_list", "onImagesList"}),
        @Receptor({"r_image_index", "onImageIndex"})
})
@Signals({
        @Signal({"s_images_list", "onImagesList"}),
        @Signal({"s_image_index", "onImageIndex"})
})
public class MIAImageGallery extends MIABaseComponent {

    //UI
    private FrameLayout root;
    private HackyViewPager viewPager;
    private TextView indicator;
    private View scrim;

    // Created empty in onCreateView and kept for the component's life; setImages swaps its data
    // instead of replacing the adapter.
    private ImageGalleryAdapter imageGalleryAdapter;

    //data
    private JSONArray raw_images_list = null;
    // These arg fields stay "" when the key or the args object is missing; images_list_type
    // decides how onImagesList builds URLs.
    private String images_list_type = "";
    private String enable_images_zoom = "";
    private String show_scrim = "";
    private String hud_visibility = "";
    private String images_gravity = "";

    // position requested before the pager existed, -1 when none
    private int laterPosition = -1;

    // Opacity of the scrim's bottom colour, from 0 to 1; it stays 1 when images_scrim_alpha is
    // absent or not a number.
    private float scrimAlpha = 1f;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.mia_image_gallery,
                container, false);

        viewPager = (HackyViewPager) root.findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag, position is the page at the left edge, so the counter follows the
                // swipe before the page settles.
                setIndicatorPosition(position);
            }

            @Override
            public void onPageSelected(int position) {
                setIndicatorPosition(position);
                // After a selection, every attached page is zoomed back to scale 1 around its
                // centre, so a page swiped away while zoomed shows unzoomed when it returns.
                int count = viewPager.getChildCount();
                for (int i = 0; i < count; i++) {
                    // Each child has its own try, so one failing child does not stop the reset of
                    // the others.
                    try {
                        View child = viewPager.getChildAt(i);
                        if (child instanceof RelativeLayout) {
                            PhotoView pv = (PhotoView) ((RelativeLayout) child).findViewById(R.id.image_view);
                            if (pv != null) {
                                pv.zoomTo(1f, .5f, .5f);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indicator = (TextView) root.findViewById(R.id.indicator);
        scrim = root.findViewById(R.id.scrim);

        imageGalleryAdapter = new ImageGalleryAdapter(getContext(), new JSONArray());
        viewPager.setAdapter(imageGalleryAdapter);

        // Each arg is read in its own try. A missing "args" object makes optJSONObject return null
        // and the call throw, leaving only that field at its default while the rest are still
        // read; a missing key gives "" from optString.
        try {
            images_list_type = getComponent().optJSONObject("args").optString("images_list_type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            enable_images_zoom = getComponent().optJSONObject("args").optString("enable_images_zoom");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            show_scrim = getComponent().optJSONObject("args").optString("show_scrim");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            hud_visibility = getComponent().optJSONObject("args").optString("hud_visibility");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            images_gravity = getComponent().optJSONObject("args").optString("images_gravity");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // An absent key yields "", which parseFloat rejects, so scrimAlpha keeps 1.
            scrimAlpha = Float.parseFloat(getComponent().optJSONObject("args").optString("images_scrim_alpha"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: images_scrim_alpha "0.5" gives (int)(255 * 0.5) = 127, so the scrim ends in
        // black at alpha 127.
        int alpha = (int) (255 * scrimAlpha);
        int color = Color.argb(alpha, 0, 0, 0);

        // Only the value "false", in any letter case, hides the scrim; an empty or any other value
        // shows it.
        scrim.setVisibility(show_scrim != null && show_scrim.equalsIgnoreCase("false") ? View.GONE : View.VISIBLE);
        // The gradient runs from fully transparent black at the top (alpha 0 in 0x000000) to the
        // derived colour at the bottom.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x000000, color}));

        styleComponent(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no list yet the adapter is empty, so the counter reads "1/0" until images arrive.
        imageGalleryAdapter.notifyDataSetChanged();
        setIndicatorPosition(0);

        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        // Applies an index that arrived before the pager existed.
        if (laterPosition != -1) {
            setViewPagerPosition(laterPosition);
            laterPosition = -1;
        }
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String pattern, String action, Object message) {
        return null;
    }

    private void onImagesList(Object object) {
        // A list type other than url, cdn_image or image_cdn leaves the gallery unchanged and only
        // resets the counter; in the two handled types a non-array object clears the gallery.
        if (images_list_type.equalsIgnoreCase("url")) {
            if (object != null && (object instanceof JSONArray)) {
                raw_images_list = (JSONArray) object;
                setImages(raw_images_list);
                setIndicatorPosition(0);
            } else {
                setImages(new JSONArray());
            }
        } else if (images_list_type.equalsIgnoreCase("cdn_image") || images_list_type.equalsIgnoreCase("image_cdn")) {
            if (object != null && (object instanceof JSONArray)) {
                // raw_images_list keeps the names as received, not the built URLs, and it is what
                // a page tap sends back out.
                raw_images_list = (JSONArray) object;

                JSONArray imagesArray = new JSONArray();
                for (int i = 0; i < raw_images_list.length(); i++) {
                    String name = raw_images_list.optString(i);
                    // Example: a 1080-pixel-wide display and the name "a.jpg" give base_cdn +
                    // user_id + "/1080x0/a.jpg"; only the width part depends on the device.
                    String imageUrl = IPConstants.getKeySafely("base_cdn") +
                            getResources().getString(R.string.user_id) +
                            "/" + getResources().getDisplayMetrics().widthPixels + "x0/" + name;
                    try {
                        imagesArray.put(imageUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                setImages(imagesArray);
                setIndicatorPosition(0);

            } else {
                setImages(new JSONArray());
            }
        }
        // Runs for every list type, so any list message returns the counter to the first position.
        setIndicatorPosition(0);
    }

    private void setImages(JSONArray array) {
        imageGalleryAdapter.setImages(array);
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page from the new
        // array.
        imageGalleryAdapter.notifyDataSetChanged();
        // A pending index is applied only here, once there are pages to move to.
        if (laterPosition != -1) {
            setViewPagerPosition(laterPosition);
            laterPosition = -1;
        }
    }

    private void onImageIndex(Object object) {
        if (object == null) return;

        // The message's string form must be a decimal integer, such as 3 or "3".
        int index = Integer.parseInt(object.toString());
        setViewPagerPosition(index);
        setIndicatorPosition(index);
    }

    private void setViewPagerPosition(int position) {
        if (viewPager != null) {
            // Passing false switches the page at once, with no scroll animation.
            viewPager.setCurrentItem(position, false);
        } else {
            // Before onCreateView the pager is null, so the index is stored for setImages or
            // onComponentsReady to apply.
            laterPosition = position;
        }
    }

    private void setIndicatorPosition(int position) {
        // Positions are 0-based and the counter is 1-based: position 2 with 5 images shows "3/5".
        if (indicator != null)
            indicator.setText((position + 1) + "/" + imageGalleryAdapter.getCount());
    }

    // Builds one page per entry of a JSONArray of image URLs; each page is a PhotoView inside the
    // inflated item layout.
    class ImageGalleryAdapter extends PagerAdapter {

        private Context context;
        private JSONArray images;
        private LayoutInflater inflater;

        public ImageGalleryAdapter(Context context, JSONArray images) {
            this.context = context;
            this.images = images;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the page view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.length();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = inflater.inflate(R.layout.mia_image_gallery_item, container, false);
            final PhotoView imageView = (PhotoView) view.findViewById(R.id.image_view);
            // Pages start at scale 1, centred, and zoom is allowed only when the
            // enable_images_zoom arg is "true".
            imageView.zoomTo(1f, .5f, .5f);
            imageView.setZoomable(hasZoom());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Lets the pager take over the swipe once the image is panned to its edge.
            imageView.setAllowParentInterceptOnEdge(true);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured per page, so each tap reports its own index together
                    // with the list as originally received.
                    fireSignal("onImagesList", raw_images_list);
                    fireSignal("onImageIndex", position);
                }
            });


            // Glide loads the entry's URL string into the PhotoView asynchronously.
            if (images.optString(position) != null)
                Glide.with(context)
                        .load(images.optString(position))
                        .into(imageView);

            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager recreate all pages on
            // notifyDataSetChanged, which is how a new list replaces the old pages.
            return POSITION_NONE;
        }

        public void setImages(JSONArray array) {
            // A null list becomes an empty one, so getCount can always call length().
            if (array == null) {
                this.images = new JSONArray();
            } else
                this.images = array;
        }

        private boolean hasZoom() {
            // Read when each page is created, so pages already built keep the zoom setting they
            // had.
            return (enable_images_zoom != null && enable_images_zoom.equalsIgnoreCase("true"));
        }
    }
}
