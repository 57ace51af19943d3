/*
 * Renders point-of-interest rows for a list. getView reuses a recycled row or builds one with
 * newView, which inflates the layout, stores a ViewHolder in the view's tag and applies fonts,
 * sizes and thumbnail dimensions from IPConstants.app_settings. setCustomView then applies the
 * colors, backgrounds and icons for the row's view type, and ends by calling bindView, which fills
 * in the text, the distance and the thumbnail. Both constructors call init, which loads the
 * location icons and reads the current position once, so every row's distance is measured from
 * that single position. bindView writes a computed distance back into the row map, so later binds
 * of the same row reuse it.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Array Adapter for points of interest.
 * Each row shows name, address, city and the distance to the current
 * G.P.S. position.
 */
public final class LocationsPOIArrayAdapter extends CustomArrayAdapter {
    /**
     * Filled only when hasLabelImage is set. setCustomView indexes it by view type, so entry 0 is
     * the main location icon and entry 1 is the alternate, which exists only when that setting is
     * present.
     */
    private ArrayList<BitmapDrawable> locationIcons = new ArrayList<BitmapDrawable>();

    /**
     * The position returned by getGPS. bindView treats a two-element array of 0.0, 0.0 as having
     * no position fix, and reads entries [0] and [1] when it has to compute a missing distance.
     */
    double[] coordinates = null;

    public LocationsPOIArrayAdapter(Context content, int layout,
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
        super(content, layout, data, "");
        init();
    }

    public LocationsPOIArrayAdapter(Context content, int layout,
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data,
            boolean includeImages, boolean showLocationAsTitle,
            GPSTracker gps) {
        super(content, layout, data, includeImages, showLocationAsTitle, gps, "");
        init();
    }

    @Override
    public void init(){
        // Bitmap icons are loaded only when label images are enabled. Otherwise setCustomView
        // falls back to the "icon_marker_location" font icon.
        if (hasLabelImage) {
            // icon shown next to the city label
            locationIcons.add((BitmapDrawable) BitmapLoader
                    .getImage(IPConstants.getKeySafely("app_location_svc_ico"), mContext));

            if (IPConstants.app_settings.containsKey("app_location_svc_ico_alternate")) {
                // alternate icon for some rows
                locationIcons
                .add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_location_svc_ico_alternate"),
                        mContext));
            }
        }

        // The position is read once, at construction. Rows bound later all use this reading, even
        // if the device has moved since.
        coordinates = this.getGPS();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The view type from getItemViewType picks which color, background and icon set
        // setCustomView applies to this row.
        ConcurrentHashMap<String, String> rowData = mDataSet.get(position);

        // A recycled view already carries the ViewHolder that newView attached, so only a null
        // view needs to be inflated.
        if (convertView == null) {
            convertView = this.newView(parent);
        }

        setCustomView(convertView, getItemViewType(position), rowData);
        return convertView;
    }

    @Override
    protected void setCustomView(View view, int type, Map<String, String> item) {
        try {
            // The view must come from newView, because the cast relies on the ViewHolder that
            // newView stored in the tag.
            ViewHolder holder = (ViewHolder) view.getTag();

            // The color arrays and list are indexed by view type. Any failure here, such as a type
            // beyond an array's length, is printed and styling carries on with the previous
            // colors.
            try {
                holder.title.setTextColor(title_colors[type]);
                holder.subtitle.setTextColor(subtitle_colors[type]);
                holder.location.setTextColor(label_colors[type]);
                holder.cityTvIcon.setTextColor(listLabelColors.get(type));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // distance background: configured image, or a shape built from the settings
            if (distanceBg != null) {
                holder.distance.setBackgroundDrawable(distanceBg);
            } else if (IPConstants.app_settings
                    .containsKey("app_std_distance_border_radius")
                    && IPConstants.app_settings.containsKey("app_std_distance_bg_color")
                    && IPConstants.app_settings
                    .containsKey("app_std_distance_border_color")) {
                GradientDrawable dst = CustomGradientDrawable.getShapedDrawable(
                        Float.parseFloat(IPConstants.app_settings.get(
                                "app_std_distance_border_radius")),
                        ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_bg_color")),
                        ColorParser.parseColor(IPConstants.app_settings.get(
                                "app_std_distance_border_color")),
                        1,
                        null);
                holder.distance.setBackgroundDrawable(dst);
            }

            // The background is chosen by view type. If rowBackgrounds is empty, the row gets
            // colorDrawables[type] as a color. If it holds an image for the type, that image goes
            // on rowBg. If the entry for the type is null, the row falls back to the color. For
            // example, with rowBackgrounds [img, null], type 0 shows img and type 1 gets the
            // color.
            boolean needsColor = false;

            if (rowBackgrounds.size() > 0) {
                BitmapDrawable bgImage = rowBackgrounds.get(type);

                if (bgImage != null) {
                    holder.rowBg.setImageDrawable(bgImage);
                } else {
                    needsColor = true;
                }
            }

            if (rowBackgrounds.size() == 0 || needsColor) {
                ColorDrawable bgColor = colorDrawables[type];
                // The alpha is set on the shared drawable for this type, so every row of that type
                // gets the same alpha.
                bgColor.setAlpha(alpha);
                holder.rowContainer.setBackgroundDrawable(bgColor);
            }

            if (disclosureIcons.size() > 0) {
                holder.disclosureIcon.setImageDrawable(disclosureIcons
                        .get(type));
            }

            // The bitmap icon is used only when it is enabled and was actually loaded. Otherwise
            // the font icon is set at size 12.
            if (hasLabelImage && locationIcons.size() > 0) {
                holder.cityIcon.setImageDrawable(locationIcons.get(type));
            } else {
                holder.cityTvIcon.setIconByKey("icon_marker_location");
                holder.cityTvIcon.setIconSize(12);
            }

            // Content and visibility are bound only after styling. Because of this, a malformed
            // border radius, caught below, leaves the row unbound.
            this.bindView(view, item);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object resolveLayoutItems(Object type, View view) {
        return null;
    }

    @Override
    protected View newView(ViewGroup parent) {
        // The row is inflated with attachToRoot set to false, because the list view attaches the
        // row itself.
        View rowView = mInflater.inflate(mRowLayout, parent, false);

        // Setup and attach object holder
        try {
            ViewHolder viewHolder = new ViewHolder();
            // The tag is attached before any setting is parsed, so even when a parse fails below,
            // the returned row still has its holder and its view lookups.
            rowView.setTag(viewHolder);

            viewHolder.smallpic = (ImageView) rowView
                    .findViewById(R.id.smallpic);
            viewHolder.title = (TextView) rowView.findViewById(R.id.name);
            viewHolder.subtitle = (TextView) rowView
                    .findViewById(R.id.subtitle);
            viewHolder.location = (TextView) rowView
                    .findViewById(R.id.location);
            viewHolder.cityIcon = (ImageView) rowView.findViewById(R.id.icon_1);
            viewHolder.cityTvIcon = (AwesomeTextView) rowView
                    .findViewById(R.id.tvicon_1);
            viewHolder.disclosureIcon = (ImageView) rowView
                    .findViewById(R.id.disclosure_icon);
            viewHolder.rowContainer = (FrameLayout) rowView
                    .findViewById(R.id.row_layout);
            viewHolder.rowBg = (ImageView) rowView.findViewById(R.id.row_bg);
            viewHolder.distance = (TextView) rowView
                    .findViewById(R.id.distance);
            viewHolder.tableLabel = (TableLayout) rowView
                    .findViewById(R.id.row_details);

            if (IPConstants.app_settings
                    .containsKey("app_std_title_table_font_android")) {
                Typeface t = FontManager.getInstance(mContext).getFont(
                        IPConstants.app_settings.get(
                                "app_std_title_table_font_android"));
                viewHolder.title.setTypeface(t);
            }
            if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
                viewHolder.title.setTextSize(Float
                        .valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
            }
            // These title and subtitle colors apply until setCustomView replaces them with
            // title_colors[type] and subtitle_colors[type].
            viewHolder.title
            .setTextColor(ColorParser.parseColor(
                    IPConstants.app_settings.get("app_std_title_table_color")));

            if (IPConstants.app_settings
                    .containsKey("app_std_subtitle_table_font_android")) {
                Typeface t = FontManager.getInstance(mContext).getFont(
                        IPConstants.app_settings.get(
                                "app_std_subtitle_table_font_android"));
                viewHolder.subtitle.setTypeface(t);
            }
            if (IPConstants.app_settings
                    .containsKey("app_std_subtitle_table_size")) {
                viewHolder.subtitle.setTextSize(Float.valueOf(IPConstants.app_settings
                        .get("app_std_subtitle_table_size")));
            }
            viewHolder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings
                    .get("app_std_subtitle_table_color")));

            if (IPConstants.app_settings
                    .containsKey("app_std_label_table_font_android")) {
                Typeface t = FontManager.getInstance(mContext).getFont(
                        IPConstants.app_settings.get(
                                "app_std_label_table_font_android"));
                viewHolder.location.setTypeface(t);
            }

            // Both settings must be integer strings, scaled by screen density and rounded. For
            // example, 60 * 1.5 gives 90 px. A parse failure lands in the catch after the tag
            // is set.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Math.round(Integer.parseInt(IPConstants.app_settings.get(
                            "app_std_table_row_image_width")) * mDensity),
                            Math.round(Integer.parseInt(IPConstants.app_settings.get(
                                    "app_std_table_row_image_height")) * mDensity));

            viewHolder.smallpic.setLayoutParams(lp);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The row is returned even if a size setting failed to parse, in which case the thumbnail
        // keeps its layout size.
        return rowView;
    }

    @Override
    protected void bindView(View view, Map<String, String> item) {
        try {
            ViewHolder holder = (ViewHolder) view.getTag();

        	// An empty title hides the view. When the uppercase setting equals "YES", ignoring
        	// case, the title is uppercased; for example, "Cafe Roma" becomes "CAFE ROMA".
        	String title = item.get("name");
        	if(Utils.isEmpty(title)){
        		holder.title.setVisibility(View.GONE);
        	}else{
        		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") 
        				&& IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")){
            		holder.title.setText(title.toUpperCase());
        		}else{
        			holder.title.setText(title);
        		}        		
        		holder.title.setVisibility(View.VISIBLE);
        	}
        	
        	// The row map must contain "address", "city", "uniqueid" and "image", because each
        	// value is trimmed directly. After trimming, a value made only of spaces counts as
        	// empty and hides its view.
        	String subtitle = item.get("address").trim();
            if (Utils.isEmpty(subtitle)) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                // WordUtils.capitalize uppercases the first letter of each word separated by
                // whitespace; for example, "main street" becomes "Main Street".
                holder.subtitle.setText(WordUtils.capitalize(subtitle));
                holder.subtitle.setVisibility(View.VISIBLE);
            }
            String location = item.get("city").trim();
            // Without a city, the label and both icon views are hidden together.
            if (Utils.isEmpty(location)) {
                holder.location.setVisibility(View.GONE);
                holder.cityIcon.setVisibility(View.GONE);
                holder.cityTvIcon.setVisibility(View.GONE);
            } else {
                holder.location.setText(WordUtils
                        .capitalize(location));

                // The choice between the bitmap icon and the font icon uses the same hasLabelImage
                // test as setCustomView, so the visible icon matches the one that was styled.
                if (hasLabelImage) {
                    holder.cityIcon.setVisibility(View.VISIBLE);
                    holder.cityTvIcon.setVisibility(View.GONE);
                } else {
                    holder.cityIcon.setVisibility(View.GONE);
                    holder.cityTvIcon.setVisibility(View.VISIBLE);

                    holder.location.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    holder.cityTvIcon.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                }

                holder.location.setVisibility(View.VISIBLE);
            }

            // A position of 0.0, 0.0 hides the distance, and any other two-element position shows
            // it. A null position, or one of a different length, leaves the visibility the
            // recycled view already had.
            if (coordinates != null && coordinates.length == 2
                    && coordinates[0] == 0.0 && coordinates[1] == 0.0) {
                holder.distance.setVisibility(View.GONE);
            } else if (coordinates != null && coordinates.length == 2) {
                holder.distance.setVisibility(View.VISIBLE);
            }

            // compute the distance from the current position when the row has none
            if (!item.containsKey("distance")
                    || Utils.isEmpty(item.get("distance"))
                    || item.get("distance")
                    .equals("0") || item.get("distance").equals("0.0")
                    || item.get("distance").equals("0.00")) {
                // A missing or empty distance, or one equal to "0", "0.0" or "0.00", is recomputed
                // from the row's "lat" and "lng". If the position is null or a coordinate does not
                // parse, the error is printed and the stored value stays.
                try {
                    double distance = Utils.calculateDistance(coordinates[0],
                            coordinates[1],
                            Double.parseDouble(item.get("lat")),
                            Double.parseDouble(item.get("lng")));

                    // The result is stored in the row map itself, so later binds of the same row
                    // skip the calculation.
                    item.remove("distance");
                    item.put("distance", String.valueOf(distance));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String distance = item.get("distance");

            if (distance != null && distance.length() > 0) {
                try {
                    // The distance is rounded to two decimal places by NumberUtils.round and shown
                    // with a " Km" suffix. A value that does not parse clears the text instead of
                    // aborting the bind.
                    BigDecimal bd = new BigDecimal(distance);
                    bd = NumberUtils.round(bd, 2, true);

                    distance = bd.toString();
                    holder.distance.setText(distance + " Km");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    holder.distance.setText("");
                }
            } else {
                holder.distance.setText("");
            }

            // The color and size settings are applied only when the distance is visible.
            if (holder.distance.getVisibility() == View.VISIBLE) {
                if (IPConstants.app_settings.containsKey("app_std_distance_color")) {
                    holder.distance.setTextColor(
                            ColorParser.parseColor(
                                    IPConstants.app_settings.get("app_std_distance_color")));
                }

                if (IPConstants.app_settings.containsKey("app_std_distance_size")) {
                    holder.distance.setTextSize(
                            Float.valueOf(IPConstants.app_settings.get(
                                    "app_std_distance_size")));
                }
            }

            String imageName = "";
            String uniqueid = item.get("uniqueid").trim();
            String imageVal = item.get("image").trim();

            if (imageVal.length() > 0) {
                String sSize = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings
                        .get("app_std_table_row_image_width")) * mDensity))
                        + "x"
                        + String.valueOf(Math
                                .round(Integer.parseInt(IPConstants.app_settings.get(
                                        "app_std_table_row_image_height")
                                        ) * mDensity)) + "c";
                imageName = IPConstants.getKeySafely("base_cdn")
                        + IPConstants.getKeySafely("userid") + "/70x70c/"
                        + imageVal;

                // Any border setting other than "clear", ignoring case, is parsed as a color that
                // shows as the thumbnail's background. "clear", or a row without an image, gives a
                // transparent background.
                if (!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase(
                        "clear")) {
                    holder.smallpic.setBackgroundColor(ColorParser
                            .parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
                } else {
                    holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
            }

            Drawable appIconDrawable = ImageUtils.getAppIcon(mContext);

            try {
                // Any Throwable from Glide is caught, so a failed image load does not stop the row
                // from binding. The app icon serves as the placeholder.
                Glide.with(mContext).load(imageName).placeholder(appIconDrawable).into(holder.smallpic);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the child views that newView looks up once and stores in the row's tag, so that
     * rebinding a recycled row needs no further lookups.
     */
    private static class ViewHolder {
        ImageView smallpic;
        TextView title;
        TextView subtitle;
        TextView location;
        ImageView cityIcon;
        AwesomeTextView cityTvIcon;
        ImageView disclosureIcon;
        FrameLayout rowContainer;
        ImageView rowBg;
        TextView distance;
        TableLayout tableLabel;
    }
}
