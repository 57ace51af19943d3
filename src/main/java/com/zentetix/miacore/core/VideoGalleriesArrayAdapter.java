/*
 * Renders one row per video gallery, where each gallery is a map of string fields. getView reuses
 * a recycled row or inflates a new one, then hands it to setCustomView for per-type colours,
 * backgrounds and icons. bindView then fills in the title, the video count and the cover
 * thumbnail. newView builds each row once, reading fonts, sizes and margins from
 * IPConstants.app_settings. It stores the child views in a ViewHolder tag, and the other methods
 * cast that tag back, so they only work on views built by newView.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoGalleriesArrayAdapter extends CustomArrayAdapter {

	public VideoGalleriesArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, rowLayout, dataSet, "");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ConcurrentHashMap<String, String> data = mDataSet.get(position);
		
		View view = convertView;

			if (convertView == null) {
				// Only new rows are inflated; a recycled view already carries the ViewHolder tag
				// that setCustomView casts.
				view = newView(parent);
			}

		// The item view type, not the position, is passed on, so the colour, background and icon
		// collections are indexed per type.
		setCustomView(view, this.getItemViewType(position), data);
		return view;
	}

	@Override
	public void setCustomView(View view, int position, Map<String, String> data) {

		final ViewHolder holder = (ViewHolder) view.getTag();
		// These colours overwrite the title colour set once in newView.
		holder.title.setTextColor(title_colors[position]);
		holder.count.setTextColor(subtitle_colors[position]);
		

		holder.videoTvIcon.setIconColorByKey("list_label_color");
		// Fall back to a plain colour when no row background image exists for this type
		boolean setmanually = false;
		// A non-empty rowBackgrounds uses the image for this type; a null entry falls back to the
		// colour below.
		if(rowBackgrounds.size() > 0)
		{
			BitmapDrawable bg = rowBackgrounds.get(position);
			if(bg == null) {
				setmanually = true;
			}
			else {
				holder.rowBg.setImageDrawable(bg);
			}
		}
		if(rowBackgrounds.size() == 0 || setmanually == true)
		{
			ColorDrawable background = colorDrawables[position];
			// setAlpha changes the drawable stored in colorDrawables, so all rows of this type
			// share it and its alpha.
			background.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(background);
		}

		if (!hasLabelImage) {
			holder.videoTvIcon.setIconByKey("icon_video_camera");
			holder.videoTvIcon.setIconSize(12);
		}
		
		// When no disclosure icons are supplied, the icon from the row layout is kept.
		if(disclosureIcons.size() > 0)
		{
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
		}
		
		// Data is bound last, after the type-level styling.
		bindView(view, data);

	}

	@Override
	public View newView(ViewGroup parent) {
		View view = mInflater.inflate(this.mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();

		holder.smallpic = (ImageView) view.findViewById(R.id.smallpic);

		holder.title = (TextView) view.findViewById(R.id.name);

		holder.count = (TextView) view.findViewById(R.id.count);

		holder.videoTvIcon =  (AwesomeTextView) view.findViewById(R.id.tvicon_1);
		holder.videoIcon = (ImageView) view.findViewById(R.id.icon_1);

		holder.disclosureIcon = (ImageView) view.findViewById(R.id.disclosure_icon);
		holder.rowBg = (ImageView) view.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) view.findViewById(R.id.row_layout);
		
		
		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
			FontManager fmanager = FontManager.getInstance(mContext);
			Typeface cfont = fmanager.getFont((IPConstants.getKeySafely("app_std_title_table_font_android")));
			holder.title.setTypeface(cfont);	

		}
		
		if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			
			// A value that is not a number makes Float.valueOf throw a NumberFormatException while
			// the row is inflated.
			holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")).floatValue());


		} 

		// This colour is applied even when the key is absent.
		holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
		
		if (IPConstants.app_settings.containsKey("app_std_label_table_font_android")) {
			FontManager fmanager = FontManager.getInstance(mContext);
			Typeface cfont = fmanager.getFont((IPConstants.getKeySafely("app_std_label_table_font_android")));
			holder.count.setTypeface(cfont);	

		}
		
		int right_margin = 0;
		int left_margin = 0;
		
		// Rows that are not full width get a larger inset
		if(IPConstants.app_settings.containsKey("app_std_table_full_width") && IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO"))
		{
			// With a right margin setting of 10 the result is 30 when rows are not full width and
			// 15 otherwise. A left setting of 10 gives 32 or 15. These values are raw pixels, not
			// scaled by mDensity.
			if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 20;

			}

			if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 22;


			}
		}
		else {
			if(IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				right_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android")) + 5;

			}

			if(IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android")) + 5;


			}
		}
		
		
	
		// Thumbnail size is the configured value times mDensity, so a width of 60 at density 2.0
		// gives 120 pixels.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity), Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
		
		lp.setMargins(left_margin, 5, 5, 5);
		
		

		holder.smallpic.setLayoutParams(lp);
		RelativeLayout.LayoutParams dp = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
		// right_margin insets the disclosure icon from the right edge, while left_margin insets
		// the thumbnail.
		dp.setMargins(10, 0, right_margin, 0);
		holder.disclosureIcon.setLayoutParams(dp);
		
		view.setTag(holder);
		return view;
	}
	

	@Override
	protected void bindView(View view, Map<String, String> data) {

		final ViewHolder holder = ((ViewHolder) view.getTag());
		String title = data.get("name");
		if (Utils.isNotEmpty(title)) {
			holder.title.setVisibility(View.VISIBLE);
			
			if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
			
				holder.title.setText(title.toUpperCase());
				}
				else {
					holder.title.setText(title);
				}
			

		} else {
			// INVISIBLE keeps the title's space in the layout, so rows without a name keep the
			// same height.
			holder.title.setVisibility(View.INVISIBLE);
		}

		String imageLink = "";
		String picure = "";
		
		
		
		// hasLabelImage picks between the image icon and the font icon, and exactly one of the two
		// is shown.
		if (hasLabelImage) {
			holder.videoIcon.setVisibility(View.VISIBLE);
			holder.videoTvIcon.setVisibility(View.GONE);

		} else {
			holder.videoIcon.setVisibility(View.GONE);
			holder.videoTvIcon.setVisibility(View.VISIBLE);
			holder.count.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			holder.videoTvIcon.setGravity(Gravity.LEFT | Gravity.BOTTOM);

		}
		
		String videosCount = data.get("videoscount");
		if (Utils.isEmpty(videosCount)) {
			// A missing count is shown as zero videos rather than as an empty label.
			videosCount = "0";
		}
		holder.count.setText(videosCount + " " + mContext.getString(R.string.std_videos_label));
		
		
	
		

		picure = data.get("cover");
		
		if (Utils.isNotEmpty(picure)) {
			// The size is computed the same way as in newView so that the requested image matches
			// the thumbnail. For example, 60 by 40 at density 1.5 gives "90x60c".
			int picsize_w = Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity);
			int picsize_h = Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity);
			// CDN path: <base>/<userid>/<width>x<height>c/<cover>
			String picsize_string = String.valueOf(picsize_w) + "x" + String.valueOf(picsize_h) + "c";
			imageLink = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/"
					+ picsize_string + "/" + picure;
			// The border is drawn as the thumbnail's background colour unless the setting is
			// "clear".
			if(!IPConstants.getKeySafely("app_std_img_border_color").equalsIgnoreCase("clear"))
			holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
			else
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			
		} else {
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
		}


		Drawable placeholder = ImageUtils.getAppIcon(mContext);

		// Glide is called for every bind, so a recycled row's old thumbnail is replaced. The app
		// icon is shown until the load completes.
		Glide.with(mContext)
				.load(imageLink)
				.placeholder(placeholder)
				.into(holder.smallpic);

	}


	/**
	 * Caches the child lookups from newView so binding does not search the view tree again.
	 */
	private static class ViewHolder {

		ImageView smallpic;
		TextView title;
		TextView count;
		AwesomeTextView videoTvIcon;
		ImageView videoIcon;
		ImageView disclosureIcon;
		ImageView rowBg;
		FrameLayout rowContainer;

	}

	@Override
	public void init() {
		
	}

	@Override
	public Object resolveLayoutItems(Object i, View v) {
		return null;
	}
}
