/*
 * Builds and fills the rows of a course selection list from maps of strings. newView inflates the
 * row layout, keeps its child views in a ViewHolder stored as the view tag, and sizes and styles
 * them from IPConstants.app_settings. getView reuses a recycled view when one is given, then
 * setCustomView applies the per-type row colour and disclosure icon and hands over to bindView.
 * bindView sets the title and loads the thumbnail with Glide. setCustomView and bindView both read
 * the tag set in newView, so every view they receive must have been created by newView.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CourseSelectionArrayAdapter extends CustomArrayAdapter {

	public CourseSelectionArrayAdapter(Context mContext, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(mContext, rowLayout, dataSet, "");
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// Row data is looked up by list position, while the view type below picks the colours.
		final Map<String,String> row = mDataSet.get(position);
		View v = null;
		
		// A null convertView means there is nothing to recycle, so a fully styled row is inflated;
		// otherwise only the data is rebound.
		if (convertView == null) {
			v = newView(parent);
		} else {
			v = convertView;
		}
		
		// The item view type is used as the index into bookingRowColors and disclosureIcons, so
		// both must have an entry for every type getItemViewType can return.
		setCustomView(v, getItemViewType(position), row);
        
		return v;
    }
	
	@Override
	protected void setCustomView(View convertView, int position,
			Map<String, String> row) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.title.setTextColor(booking_title_color);
		
		// An empty colour array leaves the row with the background from its layout.
		if(bookingRowColors.length>0){
			final Drawable row_bg = new ColorDrawable(bookingRowColors[position]);
			holder.rowBg.setAlpha(bookingRowAlpha);
			holder.rowBg.setBackgroundColor(bookingRowColors[position]);
			holder.rowContainer.setBackgroundColor(bookingRowColors[position]);
		}
		
		// With no disclosure icons configured, the icon keeps whatever the layout or an earlier
		// binding set.
		if(disclosureIcons.size() > 0){
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
		}
		bindView(convertView, row);
	}

	@Override
	protected View newView(ViewGroup parent) {
		final View view = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.smallpic = (ImageView) view.findViewById(R.id.smallpic);
		holder.title = (TextView) view.findViewById(R.id.name);
		holder.disclosureIcon = (ImageView) view.findViewById(R.id.disclosure_icon);
		holder.rowContainer = (FrameLayout) view.findViewById(R.id.row_layout);
		holder.rowBg = (ImageView) view.findViewById(R.id.row_bg);
		
		// Font, size and colour are applied once per inflated row, not on each bind, because
		// recycled rows keep them.
		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
			FontManager fm = FontManager.getInstance(mContext);
			String fontfromDB = IPConstants.getKeySafely("app_std_title_table_font_android");
			Typeface typface = fm.getFont(fontfromDB);
			holder.title.setTypeface(typface);
		}
		
		if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			// A non-numeric size setting throws NumberFormatException out of newView, since
			// nothing here catches it.
			float fontsize = Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size"));
			holder.title.setTextSize(fontsize);
		}
		
		holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
		
		int rightMargin, leftMargin;
		
		// Margins are raw pixels passed to setMargins. For example, a margin setting of "10" gives
		// right 30 and left 32 when full width is "NO", and 15 on both sides otherwise.
		if (IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				rightMargin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android"))+20;
			}else{ rightMargin = 0; }
			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				leftMargin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"))+22;
			}else{ leftMargin = 0; }
		}else{
			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				rightMargin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android"))+5;
			}else{ rightMargin = 0; }
			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				leftMargin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"))+5;
			}else{ leftMargin = 0; }
		}
		
		String imageW = IPConstants.getKeySafely("app_std_table_row_image_width");
		String imageH = IPConstants.getKeySafely("app_std_table_row_image_height");
		// A missing or empty size becomes "0", so the thumbnail view is laid out 0 by 0.
		if (imageW == null || imageW.equalsIgnoreCase("")) {
			imageW = "0";
		}
		if (imageH == null || imageH.equalsIgnoreCase("")) {
			imageH = "0";
		}
		
		// Settings are scaled by screen density, so width "40" at density 2.0 gives 80 px.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				Math.round(Float.parseFloat(imageW) * mDensity), 
				Math.round(Float.parseFloat(imageH) * mDensity));
		
		params.setMargins(leftMargin, 5, 5, 5);
		
		holder.smallpic.setLayoutParams(params);
		
		// The layout's own params are edited in place, which requires the disclosure icon to be a
		// direct child of a RelativeLayout.
		RelativeLayout.LayoutParams disclosureParam = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
		disclosureParam.setMargins(10, 0, rightMargin, 0);
		holder.disclosureIcon.setLayoutParams(disclosureParam);
		
		// The tag is set last, so a holder is only stored once every view in it is configured.
		view.setTag(holder);
		
		return view;
	}

	@Override
	protected void bindView(View view, Map<String, String> row) {
		ViewHolder holder = (ViewHolder) view.getTag();
		
		String name = row.get("name");
		
		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
			holder.title.setText(name.toUpperCase());
		}else{
			holder.title.setText(name);
		}
		
		// set thumbnail pic
		String fullImgUrl = "";
		// A row without an "image" entry makes trim throw NullPointerException.
		String smallImageName = row.get("image");
		smallImageName = smallImageName.trim();
		
		String imageW = IPConstants.getKeySafely("app_std_table_row_image_width");
		String imageH = IPConstants.getKeySafely("app_std_table_row_image_height");
		if (imageW == null || imageW.equalsIgnoreCase("")) {
			imageW = "0";
		}
		if (imageH == null || imageH.equalsIgnoreCase("")) {
			imageH = "0";
		}
		
		if (smallImageName.length() > 0) {
			
			// For example, width 40, height 30 and density 2 give "80x60c", so the URL becomes
			// base_cdn + userid + "/80x60c/" + the image name.
			String thumbSize = String.valueOf(Math.round(Float.parseFloat(imageW) * mDensity)) + "x" + 
					String.valueOf(Math.round(Float.parseFloat(imageH) * mDensity)) + "c";
			
			fullImgUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + thumbSize + "/" + smallImageName;
			
			// Any border colour other than "clear" is painted as the thumbnail's background; rows
			// with no image always get a transparent one.
			if (!IPConstants.getKeySafely("app_std_img_border_color").equals("clear")) {
				holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
			}else{
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			}
		}else{
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
		}
		
		Drawable mainImgHolder = ImageUtils.getAppIcon(mContext);
		
		// The app icon is the placeholder; with no image name, an empty URL is passed to Glide.
		Glide.with(getContext()).load(fullImgUrl).placeholder(mainImgHolder).into(holder.smallpic);
	}
	
	@Override
	public void init() {
	}
	
	/**
	 * Caches the row's child views so rebinding avoids repeated findViewById calls.
	 */
	private static class ViewHolder {
		ImageView smallpic;
		TextView title;
		ImageView disclosureIcon;
		FrameLayout rowContainer;
		ImageView rowBg;
	}

	@Override
	public Object resolveLayoutItems(Object data, View layoutItem) {
		return null;
	}

}
