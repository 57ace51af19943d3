/*
 * A pager adapter that builds each page's views directly, without fragments, from an array of
 * photos with repeated image URLs removed. The isEnhanced flag, fixed at construction, picks one
 * of two page shapes: a bare image view, or an image above a black bar holding a round user
 * picture and the user name. Every page carries its index as a tag, and a tap hands that index to
 * the listener, so indices refer to the reduced array, not the caller's array. isViewFromObject
 * and destroyItem cast according to the same flag, matching what instantiateItem returned.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;

import java.util.ArrayList;

public class MIASimplePhotogalleryAdapter extends PagerAdapter {


    private UserPhotoModel[] photos = null;

    private Activity activity;

    private MIAPhotoGalleryItem.OnItemClickListener onItemClickListener;
    private boolean isEnhanced;

    /**
     * Keeps the first photo for each image URL, comparing without regard to case: "a.jpg",
     * "A.JPG", "b.jpg" give two pages. A null photo, or one without an image URL, never counts as
     * a repeat, so it is always kept. The caller's array is not changed; the parameter is pointed
     * at a new array.
     */
    public MIASimplePhotogalleryAdapter(UserPhotoModel[] photos, Activity activity, MIAPhotoGalleryItem.OnItemClickListener onItemClickListener, boolean isEnhanced) {
        // skip photos whose image URL is already in the list
        ArrayList<UserPhotoModel> tmpPhotos = new ArrayList<>();
        for(UserPhotoModel p : photos){
            boolean add = true;
            for (UserPhotoModel existing: tmpPhotos) {
                if(p!=null && p.getImage()!=null && existing !=null && existing.getImage()!=null){
                    if(p.getImage().equalsIgnoreCase(existing.getImage()))
                        add=false;
                }

            }
            if(add)tmpPhotos.add(p);
        }
        photos = new UserPhotoModel[tmpPhotos.size()];
        for (int i =0; i<tmpPhotos.size(); i++)photos[i] = tmpPhotos.get(i);


        this.photos = photos;
        this.activity = activity;
        this.onItemClickListener = onItemClickListener;
        this.isEnhanced = isEnhanced;
    }

    @Override
    public int getCount() {
        // Page count after duplicates are removed.
        return photos.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are compared by identity with the object instantiateItem returned.
        if (isEnhanced) {
            return view == (LinearLayout) object;
        } else {
            return view == (MIAImageView) object;

        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Enhanced page: a vertical LinearLayout whose image takes all the height left over after
        // the 72 dp bar.
        if (isEnhanced) {
            final UserPhotoModel photoModel = photos[position];
            LinearLayout v = new LinearLayout(this.activity);
            v.setOrientation(LinearLayout.VERTICAL);
            // Read back on tap as the page index.
            v.setTag(position);
            container.addView(v);

            MIAImageView imageView = new MIAImageView(this.activity);
            // Height 0 with weight 1 makes the image fill the space the bar leaves.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            params.weight = 1;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.addView(imageView);

            LinearLayout imageTitleContainer = new LinearLayout(this.activity);
            imageTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
            imageTitleContainer.setGravity(Gravity.CENTER);

            // A 72 dp tall bar; at density 2.0 that is 144 px.
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (this.activity.getResources().getDisplayMetrics().density * 72));
            params3.gravity = Gravity.CENTER;
            imageTitleContainer.setLayoutParams(params3);

            v.addView(imageTitleContainer);

            CardView imageCard = new CardView(this.activity);

            // A 40 dp square card with a 20 dp corner radius, half its side, so the user picture
            // is clipped to a circle; 16 dp margins on all sides.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) (this.activity.getResources().getDisplayMetrics().density * 40), (int) (this.activity.getResources().getDisplayMetrics().density * 40));
            params2.leftMargin = (int) (this.activity.getResources().getDisplayMetrics().density * 16);
            params2.rightMargin = (int) (this.activity.getResources().getDisplayMetrics().density * 16);
            params2.topMargin = (int) (this.activity.getResources().getDisplayMetrics().density * 16);
            params2.bottomMargin = (int) (this.activity.getResources().getDisplayMetrics().density * 16);

            imageCard.setLayoutParams(params2);

            imageCard.setCardElevation(0);
            imageCard.setMaxCardElevation(0);
            imageCard.setRadius(1f * this.activity.getResources().getDisplayMetrics().density * 20);

            imageTitleContainer.addView(imageCard);
            ImageView userImage = new ImageView(this.activity);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            userImage.setLayoutParams(frameLayoutParams);
            userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageCard.addView(userImage);

            TextView textView = new TextView(this.activity);
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            // Width 0 with weight 1 gives the name all the bar width the card does not use; it is
            // 48 dp tall with 12 dp margins on the right, top and bottom.
            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0, (int) (this.activity.getResources().getDisplayMetrics().density * 48));
            params4.weight = 1;
            params4.rightMargin = (int) (this.activity.getResources().getDisplayMetrics().density * 12);
            params4.topMargin = (int) (this.activity.getResources().getDisplayMetrics().density * 12);
            params4.bottomMargin = (int) (this.activity.getResources().getDisplayMetrics().density *  12);
            params4.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            textView.setLayoutParams(params4);
            imageTitleContainer.addView(textView);
            imageTitleContainer.setBackgroundColor(Color.BLACK);

            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            FontManager fm = FontManager.getInstance(activity);
            Typeface tf = fm.getFont("");

            textView.setTypeface(tf);

            textView.setText(photoModel.getUserName());
            // Both images load through Glide, showing the default profile drawable until loading
            // finishes.
            Glide.with(container.getContext()).load(photoModel.getUserPicture()).centerCrop().placeholder(R.drawable.fb_default_pp).into(userImage);
            Glide.with(container.getContext()).load(photoModel.getImage()).centerCrop().placeholder(R.drawable.fb_default_pp).into(imageView);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the tag set above, the index into the reduced array.
                    onItemClickListener.onClick((int) v.getTag());
                }
            });
            v.invalidate();
            return v;
        } else {
            // Plain page: a single image view that is the page itself.
            MIAImageView v = new MIAImageView(this.activity);
            v.loadImage(photos[position].getImage(), null, null);
            container.addView(v);
            v.setTag(position);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onClick((int) v.getTag());
                }
            });
            return v;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast follows isEnhanced, the same flag that chose the view type in instantiateItem.
        if (isEnhanced) {
            container.removeView((LinearLayout) object);
        } else {
            container.removeView((MIAImageView) object);
        }
    }
}
