/*
 * Turns a list of string maps into list rows showing an icon glyph, a title, an optional subtitle,
 * an optional value text and a disclosure icon. newView inflates a row, styles it from
 * IPConstants.app_settings and stores a ViewHolder as the view's tag. getView reuses or creates a
 * view, then setCustomView applies per-type colours and backgrounds and calls bindView to fill in
 * the row's content. setCustomView and bindView both read the holder tag, so every row view must
 * come from newView.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public final class InfoPointsArrayAdapter extends CustomArrayAdapter {
	
	private int mLevel;
	
	public InfoPointsArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> preloadedData, int local_level) {
		super(context, rowLayout, preloadedData, "");
		this.mLevel = local_level;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ConcurrentHashMap<String, String> rowData = mDataSet.get(position);
		if (null == convertView) {
			convertView = newView(parent);
		}
		// Passes the item view type, not the row position, so setCustomView indexes title_colors,
		// subtitle_colors, rowBackgrounds, colorDrawables and disclosureIcons by row type; a row
		// of type 1 uses title_colors[1] whatever its position.
		setCustomView(convertView, getItemViewType(position), rowData);
		return convertView;
	}
	
	@Override
	public void setCustomView(View v, int position, Map<String, String> data) {
		// The tag is the ViewHolder set in newView; a view inflated elsewhere has no such tag and
		// fails here.
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.title.setTextColor(title_colors[position]);
		holder.subtitle.setTextColor(subtitle_colors[position]);
		boolean set_default_bg = false;
		// A background list holding a null entry for this type is handled the same as an empty
		// list: the row falls back to the plain colour.
		if(rowBackgrounds.size() > 0){
		BitmapDrawable bg = rowBackgrounds.get(position);
     	if(null == bg){
     		set_default_bg = true;
     	}
     	else{
     		holder.rowBg.setImageDrawable(bg);
     	}
		}
		// Fall back to the plain colour when no row background image is available
		if(rowBackgrounds.size() == 0 || set_default_bg ){
     		ColorDrawable drawable = colorDrawables[position];
         	// The same ColorDrawable instance from colorDrawables serves every row of this type,
         	// so setAlpha changes it for all of them.
         	drawable.setAlpha(alpha);
         	holder.rowContainer.setBackgroundDrawable(drawable);
     	}
		
		// When no disclosure icons are supplied, the icon keeps whatever image the row layout
		// gives it.
		if ((disclosureIcons.size()) > 0) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
		}
		// Content is bound last, after the type-based colours and backgrounds are in place.
		bindView(v, data);
	}

	@Override
	public void init() {
	}

	@Override
	public View newView(ViewGroup parent) {
		
		View v = mInflater.inflate(mRowLayout, parent, false);
		
		ViewHolder holder = new ViewHolder();
		
		holder.tvIcon = (AwesomeTextView) v.findViewById(R.id.tvicon);
		holder.value = (TextView) v.findViewById(R.id.tvValue);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
		holder.rowHolder = (LinearLayout) v.findViewById(R.id.row_holder);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		
		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
			FontManager assetFontManager = FontManager.getInstance(mContext);
			Typeface tf = assetFontManager.getFont((IPConstants.getKeySafely("app_std_title_table_font_android")));
			holder.title.setTypeface(tf);
		}
		if(IPConstants.app_settings.containsKey("app_std_title_table_size")){
			String size = IPConstants.getKeySafely("app_std_title_table_size");
			// setTextSize(float) takes sp units, and Float.valueOf throws NumberFormatException if
			// the setting is not numeric.
			holder.title.setTextSize(Float.valueOf(size));
		}
			// Unlike the font and size, the colour is applied with no containsKey check.
			// setCustomView later replaces this title colour with title_colors for the row type on
			// every bind.
			String color = IPConstants.getKeySafely("app_std_title_table_color");
			int real_color = ColorParser.parseColor(color);
			holder.title.setTextColor(real_color);
		
		if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
			FontManager assetFontManager = FontManager.getInstance(mContext);
			String font = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
			Typeface tf = assetFontManager.getFont(font);
			holder.subtitle.setTypeface(tf);
		}
		if(IPConstants.app_settings.containsKey("app_std_subtitle_table_size")){
			String size = IPConstants.getKeySafely("app_std_subtitle_table_size");
			holder.subtitle.setTextSize(Float.valueOf(size));
		}
			// Read straight from app_settings rather than through getKeySafely. As with the title,
			// setCustomView overrides this colour with subtitle_colors on each bind.
			String subtitleColor = IPConstants.app_settings.get("app_std_subtitle_table_color");
			int subtitleRealColor = ColorParser.parseColor(subtitleColor);
			holder.subtitle.setTextColor(subtitleRealColor);
		
		if (IPConstants.app_settings.containsKey("app_std_price_value_table_font_android")) {
			FontManager assetFontManager = FontManager.getInstance(mContext);
			String font = IPConstants.getKeySafely("app_std_price_value_table_font_android");
			Typeface tf = assetFontManager.getFont(font);
			holder.value.setTypeface(tf);
		}
		if(IPConstants.app_settings.containsKey("app_std_price_value_table_size")){
			String size = IPConstants.getKeySafely("app_std_price_value_table_size");
			holder.value.setTextSize(Float.valueOf(size));
		}
			// No type-based colour replaces the value colour, so this one stays in effect.
			String valueColor = IPConstants.app_settings.get("app_std_price_value_table_color");
			int valueRealColor = ColorParser.parseColor(valueColor);
			holder.value.setTextColor(valueRealColor);
		
		
		
		LinearLayout.LayoutParams leftIconMargins, rightIconMargins;
	
		// When the table is not full width, the configured margins get extra inset: a right
		// setting of 10 gives 10+15+5 = 30 and a left setting of 10 gives 10+17+5 = 32. In full
		// width the same settings give 15 each. In both branches a missing key leaves that margin
		// at 0, with no +5 added.
		if(IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")){
			int tmpRight = 0;
			int tmpLeft = 0;
			int rightMargin = 0;
			int leftMargin = 0;
			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				tmpRight = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android"));
				tmpRight += 15;
				tmpRight+=5;
			}
			rightMargin = tmpRight;
			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				tmpLeft = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"));
				tmpLeft+=17;
				tmpLeft+=5;
			}
			leftMargin = tmpLeft;	
		
			// The casts need tvicon and disclosure_icon to sit directly in a LinearLayout in the
			// row layout. setMargins takes pixels, so the settings are pixel values.
			leftIconMargins = (LinearLayout.LayoutParams) holder.tvIcon.getLayoutParams();
			rightIconMargins = (LinearLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
		
				// Only the outer margins come from settings. The inner gaps are fixed at 5 right
				// of the leading icon and 10 left of the disclosure icon.
				leftIconMargins.setMargins(leftMargin, 0, 5, 0);
				holder.tvIcon.setLayoutParams(leftIconMargins);

				rightIconMargins.setMargins(10, 0, rightMargin, 0);
				holder.disclosureIcon.setLayoutParams(rightIconMargins);
			
		
		}else{
			int rightMargin = 0;
			int leftMargin = 0;
			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				int tmpRight = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android"));
				tmpRight+=5;
				rightMargin = tmpRight;
			
			}
			
			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				int tmpRight = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"));
				tmpRight+=5;
				leftMargin = tmpRight;
			
			}
			
			leftIconMargins = (LinearLayout.LayoutParams) holder.tvIcon.getLayoutParams();
			rightIconMargins = (LinearLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
				
				leftIconMargins.setMargins(leftMargin, 0, 5, 0);
				holder.tvIcon.setLayoutParams(leftIconMargins);

				rightIconMargins.setMargins(10, 0, rightMargin, 0);
				holder.disclosureIcon.setLayoutParams(rightIconMargins);
			
		}
		
		// The tag is set last, once every holder field is filled.
		v.setTag(holder);
		return v;
	}	

	 @Override
	public void bindView(View view, Map<String, String> data) {
		 
		ViewHolder holder = (ViewHolder) view.getTag();
		
		String icon = data.get("icon");
		String color = data.get("color");
		
		// The icon view is shown only for a non-empty "icon" entry. Without a "color" entry it
		// takes a fixed parsed colour, and its size is always set to 22.
		if(Utils.isNotEmpty(icon)) {			
				holder.tvIcon.setVisibility(View.VISIBLE);
				holder.tvIcon.setIcon(icon);
				if(Utils.isNotEmpty(color)){
					holder.tvIcon.setIconColor(color);
				}else{
					holder.tvIcon.setIconColor(ColorParser.parseColor("a2000000"));
				}
				holder.tvIcon.setIconSize(22);
		}else{
			holder.tvIcon.setVisibility(View.GONE);
		}
		
		// The uppercase branch calls toUpperCase on the title, so rows must carry a "title" entry
		// when the setting is YES.
		if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")){
        	holder.title.setText(data.get("title").toUpperCase());
        }else{
        	holder.title.setText(data.get("title"));
        }

		// Any exception while reading or capitalising the subtitle hides it rather than failing
		// the whole row.
		try{
			// A null subtitle counts as empty and hides the view. If the key is absent, the
			// view is hidden as well.
			if(data.containsKey("subtitle")){
				String subtitle = data.get("subtitle");
				if(subtitle == null){
					subtitle = "";
				}
				if (subtitle.length() > 0){
					holder.subtitle.setVisibility(View.VISIBLE);
					holder.subtitle.setText(Utils.capitalizeFirstLetters(subtitle));
				}
				else{
					holder.subtitle.setVisibility(View.GONE);					
				}
			} else {
				holder.subtitle.setVisibility(View.GONE);
			}
		} catch (Exception e){
			e.printStackTrace();
			holder.subtitle.setVisibility(View.GONE);					
		}
		String value = data.get("value");
		// The value is shown only when it is non-null and non-empty.
		if (StringUtils.isNotEmpty(value)){
			holder.value.setText(value);
			holder.value.setVisibility(View.VISIBLE);
		}else{
			holder.value.setVisibility(View.GONE);
		}
		// Rows with a section store the section and title as extra view tags under R.id.id and
		// R.id.title. Rows without one hide the disclosure icon with INVISIBLE, which keeps its
		// space, so text stays aligned across rows.
		if (StringUtils.isNotEmpty(data.get("section"))) {
			view.setTag(R.id.id, data.get("section"));
			view.setTag(R.id.title, data.get("title"));
			holder.disclosureIcon.setVisibility(View.VISIBLE);
		} else {
			holder.disclosureIcon.setVisibility(View.INVISIBLE);
		}
	}

	 /**
	  * Holds the child views found once in newView so that binding does not search the view tree
	  * again.
	  */
	 private static class ViewHolder {
		 AwesomeTextView tvIcon;
		 TextView title;
		 TextView subtitle;
		 TextView value;
		 ImageView disclosureIcon;
		 FrameLayout rowContainer;
		 ImageView rowBg;
		 LinearLayout rowHolder;
	}

	@Override
	public Object resolveLayoutItems(Object object, View view) {
		return null;
	}
}
