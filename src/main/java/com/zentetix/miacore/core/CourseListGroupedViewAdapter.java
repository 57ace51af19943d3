/*
 * List adapter that inflates course rows, styles them from global app settings and binds each
 * row's name and image. newView inflates a row, keeps its views in a holder tag and applies font,
 * text size, colour, margins and image size once per inflated view. getView reuses recycled views
 * and, for items with a map, calls setCustomView to apply per-type colours and icons, which then
 * calls bindView for the text and picture. The hasDetails flag given at construction shows or
 * hides the picture and disclosure icon on every row.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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
import java.util.concurrent.CopyOnWriteArrayList;

public class CourseListGroupedViewAdapter extends CustomArrayAdapter {

	/**
	 * NO, in any letter case, hides the picture and disclosure icon; any other value shows them.
	 */
	private String hasDetails = "";

	public CourseListGroupedViewAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<SectionListItem> arrayList, String hasDetails) {
		super(context, rowLayout, arrayList);
		this.hasDetails = hasDetails;
	}

	@Override
	public void init() {

	}

	@Override
	public Object resolveLayoutItems(Object layout, View v) {

		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only rows without a recycled view are inflated and styled, so the settings below are
		// applied once per view.
		if (convertView == null) {
			convertView = newView(parent);
		}

		Map<String, String> itemMap = mObjDataSet.get(position).map;
		// An item with a null map returns the view unchanged, which may still show a recycled
		// row's content.
		if (itemMap != null) {
			setCustomView(convertView, getItemViewType(position), itemMap);
		}

		return convertView;
	}

	protected View newView(ViewGroup parent) {
		View v = mInflater.inflate(mRowLayout, parent, false);

		CourseViewHolder holder = new CourseViewHolder();

		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);

		// Font, size and colour overrides apply only when their setting keys exist, so the
		// layout's defaults remain otherwise.
		if (IPConstants.app_settings
				.containsKey("app_std_title_table_font_android")) {

			final String font_name = IPConstants
					.getKeySafely("app_std_title_table_font_android");

			Typeface font = FontManager.getInstance(mContext).getFont(font_name);
			holder.title.setTypeface(font);
		}
		if (IPConstants.app_settings
				.containsKey("app_std_title_table_size")) {
			holder.title.setTextSize(Float
					.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
		}

		if (IPConstants.app_settings
				.containsKey("app_std_title_table_color")) {
			holder.title
					.setTextColor(ColorParser.parseColor(IPConstants.app_settings
							.get("app_std_title_table_color")));
		}

		int row_right_padding = 0;
		int row_left_padding = 0;

		// With full width set explicitly to NO, the configured right and left margins get 20 and
		// 22 added; otherwise each gets 5. A left setting of 10 gives 32 or 15 pixels, and a
		// missing key leaves 0.
		if(IPConstants.app_settings
				.containsKey("app_std_table_full_width")
				&& IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")){

			if(IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")){

				row_right_padding = Integer.valueOf(IPConstants
						.getKeySafely("app_std_table_row_right_margin_android")) + 20;
			}

			if(IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android")){

				row_left_padding = Integer.valueOf(IPConstants
						.getKeySafely("app_std_table_row_left_margin_android")) + 22;
			}

		} else {

			if(IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")){

				row_right_padding = Integer.valueOf(IPConstants
						.getKeySafely("app_std_table_row_right_margin_android")) + 5;
			}

			if(IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android")){

				row_left_padding = Integer.valueOf(IPConstants
						.getKeySafely("app_std_table_row_left_margin_android")) + 5;
			}
		}
		
		// Image width and height settings are scaled by screen density; for example, 40 at density
		// 2.0 becomes 80 pixels. Both keys are parsed unconditionally.
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
				Math.round((Integer.parseInt(IPConstants
								.getKeySafely("app_std_table_row_image_width")) * mDensity)),
				Math.round((Integer.parseInt(IPConstants
								.getKeySafely("app_std_table_row_image_height")) * mDensity)));
		
		imageLayoutParams.setMargins(row_left_padding, 5, 5, 5);
		holder.smallpic.setLayoutParams(imageLayoutParams);
		
		RelativeLayout.LayoutParams detailLayoutParams = (RelativeLayout.LayoutParams) holder.disclosureIcon
				.getLayoutParams();
		
		// The configured right padding is placed after the disclosure icon, with 10 pixels on its
		// left.
		detailLayoutParams.setMargins(10, 0, row_right_padding, 0);
		holder.disclosureIcon.setLayoutParams(detailLayoutParams);
		
		v.setTag(holder);

		return v;
	}

	protected void setCustomView(View view, final int position, Map<String, String> logItemObject) {

		final CourseViewHolder holder = (CourseViewHolder) view.getTag();

		// The position argument here is the item view type, used as an index into the per-type
		// colour and icon lists.
		holder.title.setTextColor(title_colors[position]);

		// Row colours and icons are set only when their lists have entries.
		if (bookingRowColors.length > 0) {
			holder.rowBg.setAlpha(bookingRowAlpha);
			holder.rowBg.setBackgroundColor(bookingRowColors[position]);
			holder.rowContainer.setBackgroundColor(bookingRowColors[position]);
		}

		if (disclosureIcons.size() > 0) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
		}

		bindView(view, logItemObject);
	}

	protected void bindView(View view, Map<String, String> logItemObject) {

		final CourseViewHolder holder = (CourseViewHolder) view.getTag();

		String course_name = logItemObject.get("name");
		if (course_name != null) {
			// The name is trimmed first, then upper-cased only when the uppercase setting exists
			// and is exactly YES.
			course_name = course_name.trim();
			if (IPConstants.app_settings
					.containsKey("app_std_title_table_uppercase")) {
				if (IPConstants
						.getKeySafely("app_std_title_table_uppercase")
						.equals("YES")) {

					course_name = course_name.toUpperCase();
					holder.title.setText(course_name);

				} else {
					holder.title.setText(course_name);
				}
			} else {
				holder.title.setText(course_name);
			}
		}

		if (hasDetails.equalsIgnoreCase("NO")) {
			holder.smallpic.setVisibility(View.GONE);
			holder.disclosureIcon.setVisibility(View.GONE);
		} else {
			holder.smallpic.setVisibility(View.VISIBLE);
			holder.disclosureIcon.setVisibility(View.VISIBLE);
		}

		int itemWidth = 0;
		int itemHeight = 0;
		// Requires an image entry in the item map; an empty value skips the URL and makes the
		// background transparent.
		String itemImage = logItemObject.get("image").trim();
		String imageUrl = "";

		if (itemImage.length() > 0) {

			itemWidth = Math
					.round((Integer
							.parseInt(IPConstants.app_settings
								.get("app_std_table_row_image_width")) * mDensity));
			itemHeight = Math
					.round((Integer
							.parseInt(IPConstants.app_settings
								.get("app_std_table_row_image_height")) * mDensity));

			// For example, an 80 by 80 pixel image yields 80x80c, giving base_cdn + userid +
			// /80x80c/ + the image name.
			String imageSize = String.valueOf(itemWidth) + "x"
					+ String.valueOf(itemHeight) + "c";
			
			imageUrl = IPConstants.getKeySafely("base_cdn")
				   + IPConstants.getKeySafely("userid") + "/" + imageSize + "/" + itemImage;

			// Any border colour other than clear is parsed and drawn as the picture's background.
			if (!IPConstants
					.getKeySafely("app_std_img_border_color")
					.equals("clear")) {

				holder.smallpic.setBackgroundColor(ColorParser
						.parseColor(IPConstants.app_settings
								.get("app_std_img_border_color")));

			} else {
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {

			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
		}

		// Glide is called even when imageUrl is empty, with the app icon as the placeholder.
		Drawable drawable = ImageUtils.getAppIcon(mContext);

		Glide.with(getContext())
				.load(imageUrl)
				.placeholder(drawable)
				.into(holder.smallpic);
	}

	/**
	 * Caches the row's views in the view tag so that recycled rows skip findViewById.
	 */
	private static class CourseViewHolder {
		ImageView smallpic;
		TextView title;
		ImageView disclosureIcon;
		ImageView rowBg;
		FrameLayout rowContainer;
	}
}
