/*
 * Shows a rating summary and reports taps on it to one listener. The summary is the average out of
 * 5, a count with its singular or plural label, and a star bar. A tap on the comment button and a
 * tap on the rest of the view reach the listener through separate callbacks. The constructors
 * inflate the layout first, so setData can fill its views at any time after that.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class MIARatingView extends LinearLayout {

    private OnRatingViewListener onRatingViewListener;

    private TextView title;
    private TextView ratingLabel;
    private RatingBar rating;

    public void setData(HashMap<String, Object> data) {
        this.data = data;

        // Both fall back to "0" when no map is given, so the label reads the rating text, then
        // "0/5".
        String average = "0";
        String count = "0";

        if (data != null) {
            average = Utils.parseObjectToString(data.get("average"));
            count = Utils.parseObjectToString(data.get("count"));
        }

        ratingLabel.setText(this.getResources().getString(R.string.rating) + " " + average + "/5");
        // The singular label is used only when the count text is exactly "1"; "0" and "2" both
        // take the plural one.
        title.setText(count + " " + ((count.compareToIgnoreCase("1")== 0) ? this.getResources().getString(R.string.rating_count_singular) : this.getResources().getString(R.string.rating_count)));

        // An average that does not parse as a float leaves the star bar as it was, while the texts
        // still update.
        try {
            rating.setRating(Float.parseFloat(average));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private HashMap<String, Object> data = new HashMap<>(0);

    public MIARatingView(Context context) {
        super(context);
        ini(context);
    }

    public MIARatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ini(context);
    }

    public MIARatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ini(context);
    }

    private void ini(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, then added below, so the layout root becomes a child of this
        // view.
        View convertView = mInflater.inflate(R.layout.mia_rating_view_layout, this, false);
        title = (TextView) convertView.findViewById(R.id.title);
        ratingLabel = (TextView) convertView.findViewById(R.id.ratingLabel);
        rating = (RatingBar) convertView.findViewById(R.id.rating);
        addView(convertView);

        LinearLayout commentButton = (LinearLayout) convertView.findViewById(R.id.commentButton);
        // Taps on the comment button stay with it and call onCommentClickListener; taps elsewhere
        // in the layout reach the root's listener below.
        commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onRatingViewListener!=null)onRatingViewListener.onCommentClickListener();
            }
        });

        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onRatingViewListener!=null)onRatingViewListener.onRatingClickListener();
            }
        });
    }

    public void setOnRatingViewListener(OnRatingViewListener onRatingViewListener){
        this.onRatingViewListener = onRatingViewListener;
    }

    public interface OnRatingViewListener{
        void onCommentClickListener();
        void onRatingClickListener();
    }
}
