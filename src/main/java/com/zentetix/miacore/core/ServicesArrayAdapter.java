/*
 * Binds list rows whose items are string maps, showing a title, an optional thumbnail loaded with
 * Glide, and either a distance label or a disclosure icon on the right. getView inflates a row
 * through newView when no recycled view is given. It then calls setCustomView for per-type
 * styling, which ends by calling bindView for the item's data. newView stores a ViewHolder as the
 * row's tag, and both later steps read it back, so every row must come from newView. Most styling
 * comes from keys in IPConstants.app_settings, usually applied only when the key is present.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesArrayAdapter extends CustomArrayAdapter {

	/**
	 * This variant hands over the network and GPS flags and the tracker that bindView checks
	 * before it shows a distance instead of the disclosure icon.
	 */
	public ServicesArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String,String>> dataSet, boolean wantGPS, boolean hasNet, GPSTracker gpsTracker) {
		super(context, rowLayout, dataSet, wantGPS, hasNet, gpsTracker,"");

		init();
	}

    /**
     * Without GPS arguments; distance display then depends on what the superclass sets for hasNet,
     * wantGPS and gpsTracker.
     */
    public ServicesArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String,String>> dataSet) {
        super(context, rowLayout, dataSet,"");

        init();
    }

	/**
	 * Left empty; both constructors call it after the superclass is set up.
	 */
	@Override
	public void init(){
    }
	
	/**
	 * Views found once in newView and kept as the row's tag, so rebinding a recycled row does not
	 * search the view tree again.
	 */
	private static class ViewHolder{
		ImageView smallpic;
		TextView title;
        TextView distance;
		ImageView disclosureIcon;
		ImageView rowBg;
		FrameLayout rowContainer;
	}

	/**
	 * Always returns null; row views are looked up in newView and cached in the ViewHolder
	 * instead.
	 */
	@Override
	public Object resolveLayoutItems(Object convertView,View mParent){
		return null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Map<String,String> dataSetItem = this.mDataSet.get(position);
		if(convertView == null) {
			convertView = newView(parent);
		}
		// The second argument is the item's view type, not its list position, so the styling
		// arrays used in setCustomView are chosen per type.
		setCustomView(convertView,getItemViewType(position),dataSetItem);
		return convertView;
	}
	
	@Override
	protected void setCustomView(View view,int position, Map<String,String> dataSetItem) {
		ViewHolder cachedViewHolder = (ViewHolder) view.getTag();
		// The parameter named position holds the view type from getView; it indexes title_colors,
		// rowBackgrounds, colorDrawables and disclosureIcons alike.
		cachedViewHolder.title.setTextColor(title_colors[position]);

		// Distance
		if(this.distanceBg != null)
			cachedViewHolder.distance.setBackgroundDrawable(distanceBg);
		else if(IPConstants.app_settings.containsKey("app_std_distance_border_radius")){
			// A drawn distance background needs all three keys; with only the radius set, the
			// label keeps its current background.
			if(IPConstants.app_settings.containsKey("app_std_distance_bg_color") && IPConstants.app_settings.containsKey("app_std_distance_border_color")){
				float border_radius = Float.parseFloat(IPConstants.getKeySafely("app_std_distance_border_radius"));
				int bg_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_bg_color"));
				int border_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_border_color"));
				// Builds a shape with the configured corner radius, fill and a border one unit
				// wide.
				GradientDrawable drawable = CustomGradientDrawable.getShapedDrawable(border_radius,bg_color,border_color,1,null);
				cachedViewHolder.distance.setBackgroundDrawable(drawable);
			}
		}

		// Row background items
        boolean flag = false;
		// An image background goes on the rowBg ImageView, while the colour fallback below goes on
		// the container behind it.
		if(rowBackgrounds.size() > 0){
			BitmapDrawable rowBg = rowBackgrounds.get(position);
			if(rowBg != null){
				cachedViewHolder.rowBg.setImageDrawable(rowBg);
                flag = true;
			}
		}

        // Fall back to the row color when no background image was set
        if(rowBackgrounds.size() == 0 || flag == false){
            ColorDrawable color = this.colorDrawables[position];
            // The ColorDrawable for a type is shared by every row of that type, so its alpha is
            // set again on each bind.
            color.setAlpha(alpha);
            cachedViewHolder.rowContainer.setBackgroundDrawable(color);
        }

		// Disclosure icon
		if(disclosureIcons.size() > 0){
			Drawable disclosureIcon = disclosureIcons.get(position);
			cachedViewHolder.disclosureIcon.setImageDrawable(disclosureIcon);
		}

		bindView(view,dataSetItem);
	}

    @Override
    protected View newView(ViewGroup parent) {
        // Inflated without attaching to the parent, which is the form a list adapter must return.
        View newView = mInflater.inflate(mRowLayout, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.smallpic = (ImageView)newView.findViewById(R.id.smallpic);
        holder.title = (TextView)newView.findViewById(R.id.name);
        holder.disclosureIcon = (ImageView)newView.findViewById(R.id.disclosure_icon);
        holder.rowBg = (ImageView)newView.findViewById(R.id.row_bg);
        holder.rowContainer = (FrameLayout)newView.findViewById(R.id.row_layout);
        holder.distance = (TextView)newView.findViewById(R.id.distance);

        // Configure typeface
        if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
            Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
            holder.title.setTypeface(tf);
        }
        // Configure text size
        if(IPConstants.app_settings.containsKey("app_std_title_table_size")){
            holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
        }
        // Configure text color
        if(IPConstants.app_settings.containsKey("app_std_title_table_color")){
            holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
        }

        // Validate if the list is Full width:
        int x = 0;
        int y = 0;
        if(IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")){
            // With full width off, the configured margins get extra space: a right margin of 10
            // becomes 30 and a left margin of 10 becomes 32. In full width mode both get 5 more,
            // so each becomes 15. A missing key gives 0.
            x = (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android") ? Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20 : 0);
            y = (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android") ? Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22 : 0);
        }else{
            x = (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android") ? Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5 : 0);
            y = (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android") ? Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5 : 0);
        }
        // Configure image width/height and position
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
                Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
        // The left margin y goes on the thumbnail and the right margin x on the disclosure icon,
        // so the row's content is inset on both sides.
        lp.setMargins(y, 5, 5, 5);
        holder.smallpic.setLayoutParams(lp);
        // Disclosure margins
        RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
        disclosureParams.setMargins(10,0,x,0);
        holder.disclosureIcon.setLayoutParams(disclosureParams);

        newView.setTag(holder);

        return newView;
    }

	@Override
	protected void bindView(View view, Map<String,String> dataSetItem) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		// Handle Title
		String name = dataSetItem.get("title");
		if (Utils.isNotEmpty(name)) {
            holder.title.setVisibility(View.VISIBLE);
            if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")){
                holder.title.setText(name.toUpperCase());
            } else {
                holder.title.setText(Utils.capitalizeFirstLetters(name));
            }
        } else {
            holder.title.setVisibility(View.GONE);
        }

        // True means show the disclosure icon. That happens when there is no network, GPS is not
        // wanted, there is no tracker, or the tracker reports 0,0. It also happens when the item's
        // distance is missing, empty, or one of the zero strings "0", "0.0" or "0.00".
        boolean gpsFlag = !(hasNet && wantGPS && gpsTracker != null && (gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0))
                || !dataSetItem.containsKey("distance") || Utils.isEmpty(dataSetItem.get("distance"))
                || dataSetItem.get("distance").equals("0") || dataSetItem.get("distance").equals("0.00")
                || dataSetItem.get("distance").equals("0.0");

        // HANDLE DISTANCE OR DISCLOSURE
        if (!gpsFlag){
            // WE CALCULATE AND DISPLAY THE DISTANCE
            String distance = dataSetItem.get("distance");
            if (Utils.isNotEmpty(distance)) {
                // SET VISIBILITY ON PAIR COMPONENTS
                setPairVisibility(holder, "distance");
                // The raw text is set first, so it stays on screen when formatting below is
                // skipped or fails.
                holder.distance.setText(distance);

                // VALUES CONTAINING A COMMA ARE NOT FORMATTED
                if (distance.contains(",")){
                    // DO NOTHING...
                } else {
                    // A value with a comma skips this, so the label shows the raw value. A
                    // numeric value is rounded to 2 places by NumberUtils.round and gets " Km"
                    // appended. A non-numeric value is logged and the raw value is shown.
                    try {
                        BigDecimal distDecimal = new BigDecimal(distance);
                        String distanceReturn = NumberUtils.round(distDecimal, 2, true).toString() + " Km";
                        holder.distance.setText(distanceReturn);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            } // END IF ISNOTEMPTY
        }
        // Shown both when distance is off and when the distance field is missing or zero, so each
        // row shows exactly one of the pair.
        if (gpsFlag) {
            setPairVisibility(holder, "disclosure");
        }

        // PROPERTIES FOR DISTANCE...
        if(holder.distance.getVisibility() == View.VISIBLE){
            if (IPConstants.app_settings.containsKey("app_std_distance_color")) {
                holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
            }
            if (IPConstants.app_settings.containsKey("app_std_distance_size")) {
                holder.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")));
            }

            // LOCATE Distance to RIGHT OF SCREEN
            RelativeLayout.LayoutParams distanceParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Layout params are replaced only when this margin key exists; otherwise the label
            // keeps the params from its layout.
            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")) {
                distanceParams.setMargins(0, 0, Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance")), 0);
                distanceParams.addRule(RelativeLayout.BELOW, R.id.name);
                distanceParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.distance.setPadding(5, 5, 5, 5);
                holder.distance.setLayoutParams(distanceParams);
            }
        }

        // Relative Layout - to float the texts
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
        // The same params object stays with the recycled view, so these rules persist between
        // binds. The LEFT_OF anchor is switched to whichever of distance or disclosure is visible,
        // with distance checked first.
        lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
        lp.addRule(RelativeLayout.BELOW, R.id.name);
        if(holder.distance.getVisibility() == View.VISIBLE){
            lp.addRule(RelativeLayout.LEFT_OF, R.id.distance);
        } else if(holder.disclosureIcon.getVisibility() == View.VISIBLE){
            lp.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
        }

        holder.title.setLayoutParams(lp);

		// IMAGE HANDLING WITH DRAWABLE IMAGE AND GLIDE
		String imageName = dataSetItem.get("image");
		String uriPath = "";
		if(Utils.isNotEmpty(imageName)){
			// The thumbnail size is scaled by screen density and ends with "c"; for example, 40 by
			// 40 at density 2 gives "80x80c". The URL is built as base_cdn, then userid, then
			// "/80x80c/", then the image name.
			String size = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity))+"x"+String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity))+"c";
            uriPath = IPConstants.getKeySafely("base_cdn")+IPConstants.getKeySafely("userid")+ "/" + size + "/"+imageName;

			// The configured border colour fills the view behind the image unless it is set to
			// "clear".
			if(!IPConstants.getKeySafely("app_std_img_border_color").equals("clear"))
				holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
			else
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
		} else {
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
		}

		// Any Throwable from loading is printed and ignored, so a bad image does not stop the row
		// from being returned. The app icon is the placeholder while the image loads.
		try{
			Drawable placeholder = ImageUtils.getAppIcon(mContext);
			Glide.with(mContext).load(uriPath).placeholder(placeholder).into(holder.smallpic);
		} catch (Throwable e){
			e.printStackTrace();
		}
	}

    /**
     * Makes exactly one of the disclosure icon and the distance label visible. An empty condition
     * falls back to "disclosure", and any other unknown word changes neither view.
     */
    private void setPairVisibility(ViewHolder vHolder, String condition){
        if (Utils.isNotEmpty(condition)) {
            if (condition.equalsIgnoreCase("disclosure")) {
                vHolder.disclosureIcon.setVisibility(View.VISIBLE);
                vHolder.distance.setVisibility(View.GONE);
            } else if (condition.equalsIgnoreCase("distance")) {
                vHolder.disclosureIcon.setVisibility(View.GONE);
                vHolder.distance.setVisibility(View.VISIBLE);
            }
        } else {
            setPairVisibility(vHolder, "disclosure");
        }
    }

}
