/*
 * Renders favourite section rows from a list of string maps, where each row's title comes from the
 * setting named by its "title_key" and its icon from its "icon_key". getView reuses a recycled row
 * or inflates one with newView, which caches the child views in a ViewHolder tag and applies the
 * font, colour, margins and image size from the settings. setCustomView then colours the row by
 * its view type, and bindView fills in the title, the distance handling and the icon. init runs
 * from both constructors, loads the label icons and creates the ImageManager that bindView uses
 * for row icons.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FavoritestSectionsListAdapter extends CustomArrayAdapter {

    /**
     * When hasLabelImage is set, each icon list holds the primary icon at index 0 and, if the
     * matching alternate setting exists, the alternate at index 1; otherwise it stays empty.
     */
    private ArrayList<BitmapDrawable> dateIcons = new ArrayList<BitmapDrawable>();
    private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();
    /**
     * Created in init and used by bindView to load each row's icon by key.
     */
    private ImageManager im;

    public FavoritestSectionsListAdapter(Context context, int rowLayout,
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
        super(context, rowLayout, dataSet, "");
        // init reads mContext, so it must run after the parent constructor has finished.
        init();

    }

    public FavoritestSectionsListAdapter(Context context, int rowLayout,
            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean usesGPS,
            boolean hasNet, GPSTracker gpsTracker) {
        super(context, rowLayout, dataSet, usesGPS, hasNet, gpsTracker, "");
        init();

    }

    @Override
    public void init() {

        im = new ImageManager(mContext);
        if (hasLabelImage) {
            // A result that is not a BitmapDrawable makes this cast throw ClassCastException.
            dateIcons.add((BitmapDrawable) BitmapLoader.getImage(
                    IPConstants.getKeySafely("app_calendar_svc_ico"), mContext));
            categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(
                    IPConstants.getKeySafely("app_category_svc_ico"), mContext));

            if (IPConstants.app_settings.containsKey("app_calendar_svc_ico_alternate")) {
                dateIcons.add((BitmapDrawable) BitmapLoader.getImage(
                        IPConstants.getKeySafely("app_calendar_svc_ico_alternate"), mContext));
            }

            if (IPConstants.app_settings.containsKey("app_category_svc_ico_alternate")) {
                categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(
                        IPConstants.getKeySafely("app_category_svc_ico_alternate"), mContext));
            }
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConcurrentHashMap<String, String> map = mDataSet.get(position);

        // A recycled row keeps the ViewHolder tag set by newView, so inflating and styling happen
        // only for new rows.
        if (convertView == null) {
            convertView = newView(parent);
        }
        // The view type, not the row position, is passed into setCustomView's position parameter
        // and indexes the per-type colour and background arrays.
        final int itemViewType = getItemViewType(position);

        setCustomView(convertView, itemViewType, map);

        // The row's "id" value is stored on the view under R.id.uniqueid.
        convertView.setTag(R.id.uniqueid, map.get("id"));

        return convertView;
    }

    @Override
    protected void setCustomView(View view, int position, Map<String, String> convertEntry) {

        ViewHolder holder = (ViewHolder) view.getTag();

        // If title_colors has no entry for this type, the title keeps the colour newView set.
        if (title_colors.length > position) {
            holder.title.setTextColor(title_colors[position]);

        }

        // When rowBackgrounds is non-empty, it must contain an index for every view type, or get
        // throws.
        int size = rowBackgrounds.size();

        boolean setGradient = true;

        if (size > 0) {
            BitmapDrawable bm = rowBackgrounds.get(position);

            if (bm != null) {

                holder.rowBg.setImageDrawable(bm);
                setGradient = false;

            }
        }

        // When there is no background image for this type, the row falls back to
        // colorDrawables[type] with the adapter's alpha. That same drawable instance serves every
        // row of the type.
        if ((size == 0) || setGradient) {

            ColorDrawable d = colorDrawables[position];
            d.setAlpha(alpha);
            holder.rowContainer.setBackgroundDrawable(d);
        }
        if (disclosureIcons.size() > 0) {
            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
        }
        // Binding runs last, after the type-based styling is in place.
        bindView(view, convertEntry);

    }

    @Override
    protected View newView(ViewGroup parent) {
        // Passing the parent with attachToRoot false lets the row layout's own layout params take
        // effect.
        View view = mInflater.inflate(mRowLayout, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.smallpic = (ImageView) view.findViewById(R.id.smallpic);
        holder.title = (TextView) view.findViewById(R.id.name);

        holder.disclosureIcon = (ImageView) view.findViewById(R.id.disclosure_icon);
        holder.rowBg = (ImageView) view.findViewById(R.id.row_bg);
        holder.rowContainer = (FrameLayout) view.findViewById(R.id.row_layout);

        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {

            Typeface font = FontManager.getInstance(mContext).getFont(
                    IPConstants.getKeySafely("app_std_title_table_font_android"));
            holder.title.setTypeface(font);
        }

        holder.title.setTextColor(ColorParser.parseColor(IPConstants
                .getKeySafely("app_std_title_table_color")));

        // Margins are set in raw pixels. For example, with "app_std_table_full_width" set to "NO"
        // and both margin settings set to "8", the right margin is 28 and the left is 30; in the
        // else branch both are 13. A missing margin setting leaves that margin at 0.
        int rightMarginInPixels = 0, leftMarginInPixels = 0;

        // Only an explicit "NO" (any case) selects the wider offsets; a missing key takes the else
        // branch.
        if (IPConstants.app_settings.containsKey("app_std_table_full_width")
                && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                rightMarginInPixels = 20
                        + Integer.valueOf(
                                IPConstants.getKeySafely("app_std_table_row_right_margin_android"))
                                .intValue();
            }
            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                leftMarginInPixels = 22
                        + Integer.valueOf(
                                IPConstants.getKeySafely("app_std_table_row_left_margin_android"))
                                .intValue();
            }
        } else {
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                rightMarginInPixels = 5
                        + Integer.valueOf(
                                IPConstants.getKeySafely("app_std_table_row_right_margin_android"))
                                .intValue();
            }
            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                leftMarginInPixels = 5
                        + Integer.valueOf(
                                IPConstants.getKeySafely("app_std_table_row_left_margin_android"))
                                .intValue();
            }
        }

        // Image width and height settings are scaled by mDensity and rounded; for example, a width
        // of 40 at density 2.0 gives 80 px. A non-numeric value throws NumberFormatException out
        // of newView.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(Math.round(Integer
                .parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
                Math.round(Integer
                        .parseInt(IPConstants.getKeySafely("app_std_table_row_image_height"))
                        * mDensity));
        params1.setMargins(leftMarginInPixels, 5, 5, 5);
        holder.smallpic.setLayoutParams(params1);

        // This cast requires the disclosure icon to sit directly inside a RelativeLayout in the
        // row layout.
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
        params2.setMargins(10, 0, rightMarginInPixels, 0);
        holder.disclosureIcon.setLayoutParams(params2);

        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindView(View view, Map<String, String> convertEntry) {
        ViewHolder holder = (ViewHolder) view.getTag();       
        
        // The row map stores a settings key rather than the title itself; a null lookup becomes an
        // empty title.
        String titleKey = convertEntry.get("title_key");
        String title = IPConstants.getKeySafely(titleKey);
        if (title == null) {
            title = "";
        }

        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
                && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase(
                        "YES")) {

            holder.title.setText(title.toUpperCase());
        } else {
            holder.title.setText(title);
        }

        boolean noDistance;

        // Because && binds tighter than ||, the GPS test is "latitude and longitude both 0". A
        // missing, empty or zero distance ("0", "0.0", "0.00") also counts as no distance. For
        // example, "0.00" selects disclosure mode, while "1.5" goes on to be parsed.
        if (!hasNet ||!wantGPS || gpsTracker == null || gpsTracker.getLatitude() == 0
                && gpsTracker.getLongitude() == 0 || Utils.isEmpty(convertEntry.get("distance"))
                ||!convertEntry.containsKey("distance")
                || convertEntry.get("distance").equals("0")
                || convertEntry.get("distance").equals("0.0")
                || convertEntry.get("distance").equals("0.00")) {

            noDistance = true;

        } else {
            noDistance = false;
        }

        if (noDistance) {

            setPairVisibility(holder, "disclosure");

        } else {

            String dist = convertEntry.get("distance");

            boolean hasKM = false;

            // A value containing a comma, such as "1,5", skips parsing, so hasKM stays false.
            if (Utils.isNotEmpty(dist) && !dist.contains(",")) {
                try {
                    // A value BigDecimal cannot parse throws NumberFormatException, which is
                    // printed, and hasKM stays false.
                    BigDecimal bd = new BigDecimal(dist);
                    NumberUtils.round(bd, 2, true).toString();

                    hasKM = true;

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (hasKM) {
                setPairVisibility(holder, "distance");
            }
        }

        String iconKey = convertEntry.get("icon_key");

        ImageUtils.getAppIcon(mContext);
        // The icon is loaded by the row's "icon_key" through the ImageManager that init created.
        Bitmap smallpic = im.getImageF(iconKey);

        holder.smallpic.setImageBitmap(smallpic);

    }

    /**
     * Caches the child views that newView finds; it is stored as the row view's tag and read back
     * by setCustomView and bindView.
     */
    private static class ViewHolder {
        TextView title;
        ImageView smallpic;
        ImageView disclosureIcon;
        ImageView rowBg;
        FrameLayout rowContainer;
    }

    private void setPairVisibility(ViewHolder holder, String mode) {

    }

    @Override
    public Object resolveLayoutItems(Object aLayout, View view) {
        return null;
    }

}
