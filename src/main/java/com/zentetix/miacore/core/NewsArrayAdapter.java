/*
 * Renders news rows for a list. getView reuses or inflates a row, newView builds a ViewHolder and
 * applies the app_settings fonts, sizes and margins once per inflated row, and setCustomView
 * styles the row for its view type before bindView fills in the title, subtitle, date, category,
 * distance and thumbnail from the item map. Style arrays and drawables inherited from
 * CustomArrayAdapter are indexed by view type, not by list position. Label icons loaded in init
 * sit at index 0, with an alternate at index 1 when one is configured. Each bind sets the
 * visibility of every optional part again, so a recycled row does not keep the previous item's
 * shown or hidden state.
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
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NewsArrayAdapter extends CustomArrayAdapter{
		
	/**
	 * Index 0 holds the calendar icon and index 1 the alternate when
	 * app_calendar_svc_ico_alternate exists. setCustomView picks by view type, so rows of type 1
	 * get the alternate.
	 */
	private ArrayList<BitmapDrawable> dateIcons = new ArrayList<BitmapDrawable>();
	/**
	 * Same layout as dateIcons: the category icon at index 0 and the optional alternate at index
	 * 1.
	 */
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();
	
	/**
	 * Both constructors call init last, after super(...), because init reads hasLabelImage and
	 * mContext inherited from CustomArrayAdapter.
	 */
	public NewsArrayAdapter(Context context, int textViewResourceId, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
		super(context, textViewResourceId, data, "");
		this.init();
	}
	
	public NewsArrayAdapter(Context context, int textViewResourceId, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, boolean gps, boolean internet, GPSTracker gpsTracker) {
		super(context, textViewResourceId, data, gps, internet, gpsTracker, "");
		this.init();
	}

	@Override
	public void init(){
		if(this.hasLabelImage){
			dateIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_calendar_svc_ico"), mContext));
			categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), mContext));
			if(IPConstants.app_settings.containsKey("app_calendar_svc_ico_alternate")){
				dateIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_calendar_svc_ico_alternate"), mContext));
			}
			if(IPConstants.app_settings.containsKey("app_category_svc_ico_alternate")){
				categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico_alternate"), mContext));
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConcurrentHashMap<String,String> item = mDataSet.get(position);
		View v = convertView;
		
		if(v == null) {
			v = newView(parent);
		}
		
		// The view type, not the list position, is passed as the index into the per-type style
		// arrays read by setCustomView.
		setCustomView(v, this.getItemViewType(position), item);
		
		// The keyed tag R.id.uniqueid is stored apart from the plain tag that holds the
		// ViewHolder, so saving the item's id here leaves the holder intact.
		v.setTag(R.id.uniqueid, item.get("uniqueid"));
		return v;
	}
	
	/**
	 * Caches the row's child views so that findViewById runs only once per inflated row, in
	 * newView.
	 */
	private static class ViewHolder {
		ImageView smallpic;
		TextView title;
		TextView category;
		TextView date;
		TextView subtitle;
		ImageView disclosureIcon;
		ImageView dateIcon;
		ImageView categoryIcon;
		AwesomeTextView dateTvIcon;
		AwesomeTextView categoryTvIcon;
		ImageView rowBg;
		FrameLayout rowContainer;
		TextView distance;
		TableLayout tableLabel;
	}
	
	/****************** Custom View *******************/
	
	@Override
	protected void setCustomView(View v, int position, Map<String,String> item) {
		ViewHolder holder = (ViewHolder)v.getTag();

		if(title_colors.length>position){
			holder.title.setTextColor(title_colors[position]);
		}
		
		if(subtitle_colors.length>position){
			holder.subtitle.setTextColor(subtitle_colors[position]);
		}
		
		if(label_colors.length>position){
			holder.date.setTextColor(label_colors[position]);
			holder.category.setTextColor(label_colors[position]);
		}
		if(listLabelColors.size()>position){
			holder.dateTvIcon.setIconColor(listLabelColors.get(position));
			holder.categoryTvIcon.setIconColor(listLabelColors.get(position));
		}
        // A distanceBg from the superclass takes priority. Otherwise a rounded rectangle with a
        // 1-wide border is built only when radius, fill colour and border colour are all
        // configured; if they are not, the background is left as it is.
        if(distanceBg!=null){
        	holder.distance.setBackgroundDrawable(distanceBg);
        }else if(IPConstants.app_settings.containsKey("app_std_distance_border_radius") && IPConstants.app_settings.containsKey("app_std_distance_bg_color") && IPConstants.app_settings.containsKey("app_std_distance_border_color")){
        	GradientDrawable roundRect = CustomGradientDrawable.getShapedDrawable(
        			Float.parseFloat(IPConstants.getKeySafely("app_std_distance_border_radius")), 
        			ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_bg_color")), 
        			ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_border_color")),
        			1,
        			null);
			holder.distance.setBackgroundDrawable(roundRect);
        }
		// A non-null row bitmap for this type goes into rowBg. A null entry, or an empty
		// rowBackgrounds list, falls back to the ColorDrawable on the container.
		int rowBgCount = rowBackgrounds.size();
		boolean useColorDrawable = false;
		if(rowBgCount>0){
			BitmapDrawable image = rowBackgrounds.get(position);
			if(image!=null){
				holder.rowBg.setImageDrawable(image);
			}else{
				useColorDrawable=true;
			}
		}
		if(rowBgCount==0||useColorDrawable){
			ColorDrawable cd = colorDrawables[position];
			// setAlpha changes the drawable object held in colorDrawables, so every row of this
			// type shares that same alpha.
			cd.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(cd);
		}
		
		// Bitmap icons are used only when init loaded them; otherwise the date gets a font glyph
		// at size 12. bindView later decides whether the bitmap or the glyph is visible.
		if(this.hasLabelImage&&dateIcons.size()>0){
			holder.dateIcon.setImageDrawable(dateIcons.get(position));
		}else{
			holder.dateTvIcon.setIconByKey("icon_date_calendar");
			holder.dateTvIcon.setIconSize(12);
		}

		// The category label follows the same bitmap-or-glyph rule as the date.
		if(this.hasLabelImage&&categoryIcons.size()>0){
			holder.categoryIcon.setImageDrawable(categoryIcons.get(position));
		}else{
			holder.categoryTvIcon.setIconByKey("icon_category");
			holder.categoryTvIcon.setIconSize(12);
		}
		
		// The disclosure icon bitmap is optional; with none configured, the layout's own image
		// stays.
		if(disclosureIcons.size()>0){
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
		}
		
		// Binding runs last, so the item's data and visibility choices are applied on top of the
		// type styling.
		this.bindView(v,item);
	}
	
	@Override
	protected View newView(ViewGroup parent) {
		// attachToRoot is false because the list adds the row to its parent itself. The holder is
		// stored as the view's tag before returning.
		View v = mInflater.inflate(mRowLayout, parent, false);
		final ViewHolder holder = new ViewHolder();
		
		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
		holder.date = (TextView) v.findViewById(R.id.date);
		holder.category = (TextView) v.findViewById(R.id.category);
		holder.dateIcon = (ImageView) v.findViewById(R.id.row_icon_1);
		holder.categoryIcon = (ImageView) v.findViewById(R.id.row_icon_2);
		holder.dateTvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_1);
		holder.categoryTvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_2);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
		holder.distance = (TextView) v.findViewById(R.id.distance);
		holder.tableLabel = (TableLayout) v.findViewById(R.id.row_details);


		// Title font and size are optional, but the title colour is always parsed. Only the
		// subtitle and label font lookups are wrapped in try/catch; an exception there just prints
		// a stack trace and keeps the default typeface.
		if(IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
			Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
			holder.title.setTypeface(tf);
		}
		if(IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
		}
		holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
		if(IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")){
			try {
				Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
				holder.subtitle.setTypeface(tf);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
			holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
		}
		holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));
		// One label font serves both the date and the category text.
		if(IPConstants.app_settings.containsKey("app_std_label_table_font_android")){
			try {
				Typeface tf = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_label_table_font_android"));
				holder.date.setTypeface(tf);
				holder.category.setTypeface(tf);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The configured margins get fixed pixel offsets added. When app_std_table_full_width is
		// NO, the right margin gets +20 and the left +22; otherwise both get +5. For example, a
		// configured right margin of 10 becomes 30 or 15. A missing key leaves that margin at 0.
		int newMarginRightPx = 0, newMarginLeftPx = 0;
		if(IPConstants.app_settings.containsKey("app_std_table_full_width")
				&&IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")){
			if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")){
				newMarginRightPx = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20;
			}	
			if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")){
				newMarginLeftPx = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;
			}
		}else{
			if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")){
				newMarginRightPx = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5;
			}	
			if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")){
				newMarginLeftPx  = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;
			}
		}
		
        // Thumbnail size is the configured width and height scaled by mDensity and rounded: 60 x
        // 40 at density 2.0 gives 120 x 80. bindView uses the same figures to build the resize
        // segment of the image URL.
        RelativeLayout.LayoutParams img_rel_params = new RelativeLayout.LayoutParams(Math.round((Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width"))*mDensity)), Math.round((Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height"))*mDensity)));
        img_rel_params.setMargins(newMarginLeftPx, 5, 5, 5);
        holder.smallpic.setLayoutParams(img_rel_params);
        
        // The disclosure icon keeps its inflated layout params and only gets a left margin of 10
        // and the right margin computed above.
        RelativeLayout.LayoutParams iconLayoutParams = (android.widget.RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
        iconLayoutParams.setMargins(10, 0, newMarginRightPx, 0);
        holder.disclosureIcon.setLayoutParams(iconLayoutParams);
        
		v.setTag(holder);
		return v;
	}
	
	@Override
	protected void bindView(View v, Map<String, String> item) {
		ViewHolder holder = (ViewHolder)v.getTag();
		
		// Missing fields become empty strings, so the later length checks, trims and setText calls
		// need no null tests.
		String title = item.get("title");
		if(title==null){title="";}
        
        // The title is upper-cased only when the setting equals YES, ignoring case.
        if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase")&&IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
        	holder.title.setText(title.toUpperCase());
        } else {
        	holder.title.setText(title);
        }
        
		String subtitle = item.get("subtitle");
		if(subtitle==null){subtitle="";}
		// An empty subtitle is set to GONE so it takes no space and the label table moves up under
		// the title.
		if(subtitle.length()==0){
			holder.subtitle.setVisibility(View.GONE);
		}else{
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(subtitle);
		}

		// The date is trimmed, so a value that is only whitespace counts as empty and hides the
		// text and both of its icons.
		String date = item.get("date");
		if(date==null){date="";}
		date = date.trim();
		
		String category = item.get("category");
		if(category==null){category="";}
		category = category.trim();
		
		if(Utils.isEmpty(date)){
			holder.date.setVisibility(View.GONE);
			holder.dateIcon.setVisibility(View.GONE);
			holder.dateTvIcon.setVisibility(View.GONE);
		}else{
			// With label images, the bitmap icon shows and the glyph hides. Without them it is the
			// reverse, and gravity is set so the glyph and the text line up.
			if(hasLabelImage){
				holder.dateIcon.setVisibility(View.VISIBLE);
				holder.dateTvIcon.setVisibility(View.GONE);
			}else{
				holder.dateIcon.setVisibility(View.GONE);
				holder.dateTvIcon.setVisibility(View.VISIBLE);
				holder.date.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
				holder.dateTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			holder.date.setVisibility(View.VISIBLE);
			holder.date.setText(TimeDateUtils.formatDateWithLocale2(date,mContext));
		}
		
		if(Utils.isEmpty(category)){
			holder.category.setVisibility(View.GONE);
			holder.categoryIcon.setVisibility(View.GONE);
			holder.categoryTvIcon.setVisibility(View.GONE);
		}else{
			if(hasLabelImage){
				holder.categoryIcon.setVisibility(View.VISIBLE);
				holder.categoryTvIcon.setVisibility(View.GONE);
			}else{
				holder.categoryIcon.setVisibility(View.GONE);
				holder.categoryTvIcon.setVisibility(View.VISIBLE);
				holder.category.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
				holder.categoryTvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			holder.category.setVisibility(View.VISIBLE);
			// Category text goes through Utils.capitalizeFirstLetters before display.
			holder.category.setText(Utils.capitalizeFirstLetters(category));
		}
		
		// The iconless style runs after the choices above and overrides them. It hides all four
		// icons and gives date and category their own text and background colours, with 5
		// horizontal and 3 vertical padding.
		if(IPConstants.app_settings.containsKey("iconless_label_settings")&&IPConstants.getKeySafely("iconless_label_settings").equalsIgnoreCase("YES")){
			holder.dateIcon.setVisibility(View.GONE);
			holder.categoryIcon.setVisibility(View.GONE);
			holder.dateTvIcon.setVisibility(View.GONE);
			holder.categoryTvIcon.setVisibility(View.GONE);
			TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) holder.date.getLayoutParams();
			layoutParams.setMargins(0, 0, 5, 0);
			holder.date.setLayoutParams(layoutParams);
			
			int colorDark = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_date_text_color"));
			holder.date.setTextColor(colorDark);
			int colorLight = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_date_bg_color"));
			holder.date.setBackgroundColor(colorLight);
			int colorLightLabel = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_category_text_color"));
			holder.category.setTextColor(colorLightLabel);
			int colorDarkLabel = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_category_bg_color"));
			holder.category.setBackgroundColor(colorDarkLabel);
			holder.date.setPadding(5, 3, 5, 3);
			holder.category.setPadding(5, 3, 5, 3);			
		}
        
		// the distance is shown only with network, a GPS fix and a non-zero value
		boolean distanceEmpty = true;
		// The zero test compares exact strings, so only "0", "0.0" and "0.00" count as zero; a
		// value such as "0.000" still passes.
		if (hasNet&&this.wantGPS&&gpsTracker!=null&&(gpsTracker.getLatitude()!=0||gpsTracker.getLongitude()!=0) 
				&&Utils.isNotEmpty(item.get("distance"))&&item.containsKey("distance")&&!item.get("distance").equals("0")&&!item.get("distance").equals("0.0")&&!item.get("distance").equals("0.00")){
			distanceEmpty = false;
		}
		if (distanceEmpty) {
			this.setPairVisibility(holder, "disclosure");
        }else{
        	String distanceTxt = item.get("distance");
        	// A value with a comma, or one that fails to parse, keeps the disclosure icon set
        	// below.
        	this.setPairVisibility(holder, "disclosure");
        	if(Utils.isNotEmpty(distanceTxt)&&!distanceTxt.contains(",")){
        		try {
            		// The text is parsed as a BigDecimal and passed to NumberUtils.round with 2
            		// and true, then shown with a " Km" suffix. setPairVisibility switches to the
            		// distance only after the text has been set.
            		BigDecimal bd = new BigDecimal(distanceTxt);
					bd = NumberUtils.round(bd, 2, true);
					distanceTxt = bd.toString();
					holder.distance.setText(distanceTxt+" Km");
					this.setPairVisibility(holder, "distance");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
        	}
        }

        
        // Distance styling applies only when the distance is visible. The new params, placing it
        // below the title at the parent's right edge, are set only when
        // app_std_table_row_right_margin_distance exists; otherwise the inflated params stay.
        if(holder.distance.getVisibility()==View.VISIBLE){
			if(IPConstants.app_settings.containsKey("app_std_distance_color")){
				holder.distance.setTextColor(ColorParser.parseColor((IPConstants.app_settings.get("app_std_distance_color"))));
			}
			if(IPConstants.app_settings.containsKey("app_std_distance_size")){
				holder.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")));
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")){
				layoutParams.setMargins(0, 0, Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance")), 0);
		    	layoutParams.addRule(RelativeLayout.BELOW, R.id.name);
		    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    	holder.distance.setPadding(5, 5, 5, 5);
				holder.distance.setLayoutParams(layoutParams);
			}
        }
        // addRule on these reused params replaces any earlier anchor for the same verb, so on a
        // recycled row the subtitle moves cleanly between the distance and the disclosure icon.
        // Every bind calls setPairVisibility, so one of the two is visible and one LEFT_OF branch
        // applies.
        RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.name);
        if(holder.distance.getVisibility()==View.VISIBLE){
        	layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
        }else if(holder.disclosureIcon.getVisibility()==View.VISIBLE){
        	layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
        }
        holder.subtitle.setLayoutParams(layoutParams);      
        // The label table gets the same left-of rule as the subtitle, but is anchored below the
        // subtitle instead of the title.
        RelativeLayout.LayoutParams newLayoutParams = (android.widget.RelativeLayout.LayoutParams) holder.tableLabel.getLayoutParams();
        newLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
        newLayoutParams.addRule(RelativeLayout.BELOW, R.id.subtitle);
        if(holder.distance.getVisibility()==View.VISIBLE){
        	newLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
        }else if(holder.disclosureIcon.getVisibility()==View.VISIBLE){
        	newLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
        } 
        holder.tableLabel.setLayoutParams(newLayoutParams);
        
		String completeImageURL = "";
		String imgSrc = item.get("image");
		if(imgSrc==null){imgSrc="";}
		imgSrc = imgSrc.trim();

		if(Utils.isNotEmpty(imgSrc)){
			// Builds base_cdn + userid + "/" + WxHc + "/" + image. For example, width 60 and
			// height 40 at density 2.0 give ".../120x80c/photo.jpg".
			String resizeString = String.valueOf(Math.round((Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width"))*mDensity)))+
								  "x"+
								  String.valueOf(Math.round((Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height"))*mDensity)))+
								  "c";
			
			completeImageURL = IPConstants.getKeySafely("base_cdn")+IPConstants.getKeySafely("userid")+"/"+resizeString+"/"+imgSrc;
			
			// A border colour of "clear" gives a transparent background; any other value is parsed
			// as the colour shown around the thumbnail.
			if(!IPConstants.getKeySafely("app_std_img_border_color").equals("clear")){
				int colorStd = ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color"));
				holder.smallpic.setBackgroundColor(colorStd);
			}else{
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			}
		}else{
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
		}
		Drawable placeHolder = ImageUtils.getAppIcon(mContext);
		
		// The load runs on every bind, including rows without an image where the URL stays empty,
		// so each bind issues a new request into smallpic with the app icon as placeholder.
		Glide.with(mContext).load(completeImageURL).placeholder(placeHolder).into(holder.smallpic);
		
		
	}
	
	/**
	 * Shows exactly one of the pair: "distance" (in any case) shows the distance text, and any
	 * other value shows the disclosure icon.
	 */
	private void setPairVisibility(ViewHolder holder, String visibleType){
		if(visibleType.equalsIgnoreCase("distance")){
    		holder.disclosureIcon.setVisibility(View.GONE);
    		holder.distance.setVisibility(View.VISIBLE);
    	}else{
			holder.disclosureIcon.setVisibility(View.VISIBLE);
    		holder.distance.setVisibility(View.GONE);
    	}
	}

	@Override
	public Object resolveLayoutItems(Object data, View view) {
		return null;
	}

}
