/*
 * Turns a list of product maps (title, price, image) into grid cells. getView reuses a recycled
 * cell or inflates one through newView, which caches the child views in a ViewHolder stored as the
 * view's tag and applies configured fonts and sizes. setCustomView then reads that tag, applies
 * colours and backgrounds for the cell's view type, and calls bindView to fill in text and image.
 * Both constructors call init after the superclass constructor so the font manager and label icons
 * are ready before any cell is built. Exceptions are printed and swallowed, so a failing cell
 * still returns whatever view was reached.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.text.WordUtils;

public class ProductsGridViewAdapter extends CustomArrayAdapter{

    /**
     * Filled only by init and only when hasLabelImage is set: the main price icon first, then the
     * alternate when app_settings defines one.
     */
    private ArrayList<BitmapDrawable> priceIcons = new ArrayList<BitmapDrawable>();
    /**
     * Same layout as priceIcons: the main category icon, then an optional alternate.
     */
    private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();

    private FontManager fontManager;

    public ProductsGridViewAdapter(final Context context, final int layout, final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
        super(context, layout, data, "");
        init();
    }

    public ProductsGridViewAdapter(final Context context, final int layout, final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, final boolean price, final boolean cropImage, final GPSTracker gps) {
        super(context, layout, data, price, cropImage, gps, "");
        init();
    }

    @Override
    public void init(){

        fontManager = FontManager.getInstance(mContext);

        if (hasLabelImage) {
            priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"), mContext));
            categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), mContext));

            if (IPConstants.app_settings.containsKey("app_price_svc_ico_alternate")) {
                priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico_alternate"), mContext));
            }
            if (IPConstants.app_settings.containsKey("app_category_svc_ico_alternate")) {
                categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico_alternate"), mContext));
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        try {

            ConcurrentHashMap<String, String> item = mDataSet.get(position);

            if (convertView == null) {
                v = newView(parent);
            } else {
                v = convertView;
            }

            // The view type, not the list position, is passed on as the index into title_colors
            // and label_colors.
            final int pos = getItemViewType(position);

            setCustomView(v, pos, item);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    protected void setCustomView(View v, int position, Map<String, String> item) {
        try {
            ViewHolder holder = (ViewHolder) v.getTag();

            // This runs after newView's title colour from settings, so the per-type colour takes
            // precedence on every bind.
            holder.title.setTextColor(title_colors[position]);
            holder.price.setTextColor(label_colors[position]);

            // Builds fresh rounded backgrounds with 4.0F corners on each bind: a fixed two-colour
            // top and a bottom filled with the configured row colour.
            GradientDrawable topStyle = CustomGradientDrawable.getShapedDrawable(null, 4.0F, ColorParser.parseColor("f5f5f5"), ColorParser.parseColor("f4f5f7"), 0, 0, "round_top");
            holder.topLayout.setBackgroundDrawable(topStyle);

            GradientDrawable bottomStyle = CustomGradientDrawable.getShapedDrawable(4.0F, ColorParser.parseColor(IPConstants.getKeySafely("app_std_row_table_color")), 0, 0, "round_bottom");
            holder.bottomLayout.setBackgroundDrawable(bottomStyle);

            v.setTag(holder);

            bindView(v, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object resolveLayoutItems(Object o, View v) {
        // This adapter binds through ViewHolder, so it resolves no layout items.
        return null;
    }

    @Override
    protected View newView(ViewGroup parent) {

        View v = mInflater.inflate(mRowLayout, parent, false);
        ViewHolder holder;

        try {
            holder = new ViewHolder();

         // Smallpic
            holder.smallpic = (AsyncImageView) v.findViewById(R.id.smallpic);

            // Title
            holder.title = (TextView) v.findViewById(R.id.name);
            // These are the defaults for a title with no price; bindView switches the title to a
            // single line whenever a price is shown.
            holder.title.setMaxLines(2);
            holder.title.setEllipsize(TextUtils.TruncateAt.END);

            holder.price = (TextView) v.findViewById(R.id.price);

            holder.topLayout = (LinearLayout) v.findViewById(R.id.top_layout);
            holder.bottomLayout = (LinearLayout) v.findViewById(R.id.bottom_layout);

            if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
                final Typeface typeFace = fontManager.getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
                holder.title.setTypeface(typeFace);
            }

            if(IPConstants.app_settings.containsKey("app_std_title_table_size")){
                // A non-numeric size is skipped, so the title keeps its default size.
                try {
                    // The setting is parsed as a float in the default unit, so a value of "14"
                    // gives 14.
                    holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));

            if(IPConstants.app_settings.containsKey("app_std_label_table_font_android")){
                final Typeface typeFace = fontManager.getFont(IPConstants.getKeySafely("app_std_label_table_font_android"));
                holder.price.setTypeface(typeFace);
            }

            v.setTag(holder);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    protected void bindView(View v, Map<String, String> item) {
        try {
            ViewHolder holder = (ViewHolder) v.getTag();

            String TITLE = item.get("title");
            if (Utils.isNotEmpty(TITLE)) {
                holder.title.setVisibility(View.VISIBLE);

                // Uppercasing needs the key to be present and equal to YES in any case. Otherwise
                // WordUtils.capitalize turns "red apple" into "Red Apple" and leaves the other
                // letters as they are.
                if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")){
                    holder.title.setText(TITLE.toUpperCase());
                } else {
                    holder.title.setText(WordUtils.capitalize(TITLE));
                }
            } else {
                // INVISIBLE rather than GONE keeps the title's space, so cells without a title
                // keep the same height.
                holder.title.setVisibility(View.INVISIBLE);
            }

            // price
            String price = item.get("price");

            // Both branches set every affected property, because a recycled view may carry the
            // opposite state from an earlier item.
            if (Utils.isEmpty(price)) {
                holder.price.setVisibility(View.GONE);
                holder.title.setSingleLine(false);
                holder.title.setMaxLines(2);
            } else {
                holder.price.setVisibility(View.VISIBLE);

                holder.price.setText(price);

                holder.title.setSingleLine(true);
            }

            // An empty image name leaves this as "", and that value is still passed to loadImage
            // below.
            String cdn_image = "";
            String imgFileName = item.get("image");

            if (Utils.isNotEmpty(imgFileName)) {
                // The URL joins base_cdn, userid, the fixed 150x150c segment and the file name.
                // With base "B/", userid "7" and image "a.jpg" it gives "B/7/150x150c/a.jpg".
                cdn_image = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/150x150c/" + imgFileName;

                // The configured border colour is shown as the image background unless the setting
                // is "clear".
                if(!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear")){
                    holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
                } else {
                	holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
                }
            }else {
            	// Resets the background so a recycled cell does not keep a border from its
            	// previous item.
            	holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
            }
            
            holder.smallpic.loadImage(cdn_image);
            holder.smallpic.setScaleType(ImageView.ScaleType.FIT_XY);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the child views of one cell so rebinding does not repeat findViewById. The holder
     * lives in the cell's tag.
     */
    private static class ViewHolder {
        AsyncImageView smallpic;
        TextView title;
        TextView price;
        LinearLayout topLayout;
        LinearLayout bottomLayout;
    }
}
