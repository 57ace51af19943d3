/*
 * Builds a horizontal row of glyph-based rating symbols, with a message text view before them. The
 * constructors call init, which adds the message view and an empty symbol container.
 * createRatingControls reads sizes, spacing, color, font and insets from a layout JSON object and
 * fills the container with one TextView per symbol. bindRatingControl then writes a full, half or
 * empty glyph into each of those cells from an item's rating, so it only has an effect after
 * createRatingControls has built them. setColor recolors whatever cells exist at the time.
 */
package com.zentetix.miacore.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingControl extends LinearLayout {

    private TextView ratingMessageView = null;
    private LinearLayout starContainer = null;

    public RatingControl(Context context) {
        super(context);
        init();
    }

    public RatingControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so both child views exist before any public method runs. The
     * message view is added first, so it always comes before the symbol container in the layout.
     */
    private void init()
    {
        // create message view
        ratingMessageView = new TextView(getContext());
        LayoutParams ratingStarsParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingStarsParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        ratingMessageView.setLayoutParams(ratingStarsParams);
        ratingMessageView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        addView(ratingMessageView);

        // create floating stars view
        starContainer = new LinearLayout(getContext());
        starContainer.setTag("rating");
        starContainer.setOrientation(HORIZONTAL);
        ratingStarsParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingStarsParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        starContainer.setLayoutParams(ratingStarsParams);
        starContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        addView(starContainer);
    }

    /**
     * Numeric values are read as strings and parsed as floats, so "5" and "5.0" both work. The
     * integer settings are truncated, so a count of "4.7" gives 4 cells. A missing key leaves the
     * value at 0. A present but non-numeric value makes Float.parseFloat throw a
     * NumberFormatException.
     */
    public void createRatingControls(JSONObject rating_layout_data)
    {
        if(rating_layout_data == null) return;

        float rating_message_view_on_top = 0f;
        if(rating_layout_data.has("rating_message_view_on_top")){
            rating_message_view_on_top = Float.parseFloat(rating_layout_data.optString("rating_message_view_on_top"));
        }

        int rating_symbols_count = 0;
        if(rating_layout_data.has("rating_symbols_count")){
            rating_symbols_count = (int)Float.parseFloat(rating_layout_data.optString("rating_symbols_count"));
        }

        int rating_symbol_spacing = 0;
        if(rating_layout_data.has("rating_symbol_spacing")){
            rating_symbol_spacing = (int) Float.parseFloat(rating_layout_data.optString("rating_symbol_spacing"));
        }

        int rating_symbol_width = 0;
        if(rating_layout_data.has("rating_symbol_width")){
            rating_symbol_width = (int) Float.parseFloat(rating_layout_data.optString("rating_symbol_width"));
        }

        int rating_symbol_height = 0;
        if(rating_layout_data.has("rating_symbol_height")){
            rating_symbol_height = (int) Float.parseFloat(rating_layout_data.optString("rating_symbol_height"));
        }

        int rating_symbol_tint_color = 0;
        if(rating_layout_data.has("rating_symbol_tint_color")){
            rating_symbol_tint_color = ColorParser.parseColor(rating_layout_data.optString("rating_symbol_tint_color"));
        }

        int [] rating_stars_insets = new int[4];
        // The array takes the JSON array's length, but never fewer than four entries. When the key
        // is absent or the array is empty, it keeps four zeros.
        if(rating_layout_data.has("rate_symbols_insets") && rating_layout_data.optJSONArray("rate_symbols_insets").length() > 0){
            rating_stars_insets = new int[Math.max(4, rating_layout_data.optJSONArray("rate_symbols_insets").length())];
        }
        int [] rating_content_insets = new int[4];
        if(rating_layout_data.has("rate_content_insets") && rating_layout_data.optJSONArray("rate_content_insets").length() > 0){
            rating_content_insets = new int[Math.max(4, rating_layout_data.optJSONArray("rate_content_insets").length())];
        }
        // Each slot is read with getInt. Slots beyond the end of a short JSON array throw
        // JSONException and fall back to 0. For example, [8,4] becomes {8,4,0,0}. Slots are used
        // as 0 top, 1 right, 2 bottom, 3 left, matching the setPadding calls below.
        if(rating_layout_data.has("rate_symbols_insets")){
            for (int i = 0; i < rating_stars_insets.length ; i++) {
                try {
                    rating_stars_insets[i] = rating_layout_data.optJSONArray("rate_symbols_insets").getInt(i);
                } catch (JSONException e) {
                    rating_stars_insets[i] = 0;
                }
            }
        }
        else
        {
            for (int i = 0; i < rating_stars_insets.length ; i++) {
                rating_stars_insets[i] = 0;
            }
        }

        if(rating_layout_data.has("rate_content_insets")){
            for (int i = 0; i < rating_content_insets.length ; i++) {
                try {
                    rating_content_insets[i] = rating_layout_data.optJSONArray("rate_content_insets").getInt(i);
                } catch (JSONException e) {
                    rating_content_insets[i] = 0;
                }
            }
        }
        else
        {
            for (int i = 0; i < rating_content_insets.length ; i++) {
                rating_content_insets[i] = 0;
            }
        }

        String fontName = rating_layout_data.optString("rating_symbol_font");
        Typeface tf = FontManager.getInstance(getContext()).getFont(fontName);

        // Clearing first lets a repeated call rebuild the row instead of appending to it. With a
        // count of 0 the container stays empty and its padding is left unchanged.
        starContainer.removeAllViews();

        // set rating data
        if (rating_symbols_count > 0)
        {
            for (int i = 0; i < rating_symbols_count; i++) {
                TextView row = new TextView(getContext());

                // Each cell's size is the symbol size plus its own insets, all scaled by display
                // density. For example, width 20 with insets [2,4,2,4] at density 2 gives
                // (20+4+4)*2 = 56 px wide. Height 20 gives (20+2+2)*2 = 48 px high.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)((float) rating_symbol_width * getResources().getDisplayMetrics().density + (float) rating_stars_insets[1] * getResources().getDisplayMetrics().density + (float) rating_stars_insets[3] * getResources().getDisplayMetrics().density), (int) ((float) rating_symbol_height * getResources().getDisplayMetrics().density + (float) rating_stars_insets[0] * getResources().getDisplayMetrics().density + (float) rating_stars_insets[2] * getResources().getDisplayMetrics().density));

                // Spacing goes on both sides of every inner edge, so neighbors end up twice the
                // spacing apart. Spacing 3 at density 2 gives 6 px per side and a 12 px gap. The
                // first cell gets no left margin and the last no right margin.
                if (i > 0)
                    layoutParams.leftMargin = (int)((float) rating_symbol_spacing * getResources().getDisplayMetrics().density);
                if (i < rating_symbols_count - 1)
                    layoutParams.rightMargin = (int)((float) rating_symbol_spacing * getResources().getDisplayMetrics().density);
                layoutParams.gravity = Gravity.CENTER;
                row.setLayoutParams(layoutParams);
                row.setGravity(Gravity.CENTER);
                // The glyph's text size in sp reuses the symbol width number, so the glyph scales
                // together with its cell.
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)rating_symbol_width);
                row.setTextColor(rating_symbol_tint_color);
                row.setTypeface(tf);
                row.setPadding((int) ((float)rating_stars_insets[3] * getResources().getDisplayMetrics().density), (int) ((float)rating_stars_insets[0] * getResources().getDisplayMetrics().density), (int) ((float)rating_stars_insets[1] * getResources().getDisplayMetrics().density), (int) ((float)rating_stars_insets[2] * getResources().getDisplayMetrics().density));
                starContainer.addView(row);
            }

            // Content insets pad the whole row inside the container, separately from the per-cell
            // insets above.
            starContainer.setPadding((int) ((float)rating_content_insets[3] * getResources().getDisplayMetrics().density), (int) ((float)rating_content_insets[0] * getResources().getDisplayMetrics().density), (int) ((float)rating_content_insets[1] * getResources().getDisplayMetrics().density), (int) ((float)rating_content_insets[2] * getResources().getDisplayMetrics().density));
        }
    }

    /**
     * The rating comes from rating.average first, with -1 marking that nothing was found. If the
     * "rating" object is missing, optJSONObject yields null and the resulting exception is
     * swallowed. The same happens when the text does not parse. In those cases the top-level
     * "value" is tried next. If both fail, the rating stays -1 and every cell gets the empty
     * glyph.
     */
    public void bindRatingControl(final JSONObject rating_layout_data, final JSONObject module_item)
    {
        if(rating_layout_data == null) return;
        if(module_item == null) return;

        String rating_symbol_full_glyph = "";
        if(rating_layout_data.has("rating_symbol_full_glyph")){
            rating_symbol_full_glyph = rating_layout_data.optString("rating_symbol_full_glyph");
        }

        String rating_symbol_half_glyph = "";
        if(rating_layout_data.has("rating_symbol_half_glyph")){
            rating_symbol_half_glyph = rating_layout_data.optString("rating_symbol_half_glyph");
        }

        String rating_symbol_empty_glyph = "";
        if(rating_layout_data.has("rating_symbol_empty_glyph")){
            rating_symbol_empty_glyph = rating_layout_data.optString("rating_symbol_empty_glyph");
        }

        float rating = -1;
        try
        {
            rating = Float.parseFloat(module_item.optJSONObject("rating").optString("average"));
        }
        catch (Exception e)
        {

        }

        try
        {
            if (rating == -1)
                rating = Float.parseFloat(module_item.optString("value"));
        }
        catch (Exception e)
        {

        }

        // Glyphs are assigned greedily from left to right. For example, 3.7 over five cells gives
        // full (2.7 left), full (1.7), full (0.7), half (0.2), empty. Any part of the rating
        // beyond the number of cells is ignored, and a leftover below 0.5 shows as empty.
        for (int i = 0; i < starContainer.getChildCount(); i++)
        {
            if (rating >= 1)
            {
                ((TextView)starContainer.getChildAt(i)).setText(rating_symbol_full_glyph);
                rating -= 1;
            }
            else if (rating >= 0.5f)
            {
                ((TextView)starContainer.getChildAt(i)).setText(rating_symbol_half_glyph);
                rating -= 0.5f;
            }
            else
            {
                ((TextView)starContainer.getChildAt(i)).setText(rating_symbol_empty_glyph);
            }
        }

        // Visibility follows the message text. An empty message is set to GONE so it takes no
        // space in the row. Any text makes it visible.
        if (ratingMessageView != null && ratingMessageView.getText().toString().length() == 0) // TODO: there is no data yet so message is empty -- need to add some generic message as a parameter and implement it
        {
            ratingMessageView.setVisibility(View.GONE);
        }
        else if(ratingMessageView != null)
        {
            ratingMessageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cast assumes every child is a TextView, as createRatingControls adds. Only the cells
     * present now change. A later createRatingControls rebuilds the cells with the layout's tint
     * color, replacing this one.
     */
    public void setColor(final int color)
    {
        if(starContainer == null) return;

        for (int i = 0; i < starContainer.getChildCount(); i++)
        {
            if (starContainer.getChildAt(i) == null) continue;

            ((TextView)starContainer.getChildAt(i)).setTextColor(color);
        }
    }
}
