/*
 * Turns a list of string maps into product rows for a list view, each row showing a round picture,
 * a title, a subtitle, a price, a disclosure icon and a background. getView creates a row through
 * newView only when no recycled view is passed in. newView inflates the layout, applies the
 * app_settings fonts, sizes, colours and margins, and stores a ViewHolder in the view's tag.
 * setCustomView and bindView both read that tag, so a row must pass through newView before either
 * of them runs. setCustomView sets the per-format colours and backgrounds and then calls bindView,
 * which fills in the item's text, tags and image.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Silences the lint warning for the locale-free toUpperCase call that bindView makes on titles.
 */
@SuppressLint("DefaultLocale")
public final class PuchagesableProductsAdapter extends CustomArrayAdapter {

	/**
	 * Each map in data is one row, and bindView reads its title, subtitle, price, image, value and
	 * uniqueid keys.
	 */
	public PuchagesableProductsAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
		super(context, rowLayout, data, "");
	}

	/**
	 * A recycled view keeps its holder, fonts and margins, but it still shows the previous row's
	 * content and colours, so setCustomView rebinds everything on every call.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ConcurrentHashMap<String, String> listItem = mDataSet.get(position);
		if (view == null) {
			view = newView(parent);
		}

		setCustomView(view, getItemViewType(position), listItem);

		return view;
	}

	/**
	 * No extra setup is needed for this adapter.
	 */
	@Override
	public void init() {
	}

	@Override
	public void setCustomView(View view, int formatCode,
			Map<String, String> item) {
		// The holder exists only on views built by newView. formatCode indexes title_colors,
		// subtitle_colors and colorDrawables, so it must be within their range.
		ViewHolder holder = (ViewHolder) view.getTag();
		// title
		holder.title.setTextColor(title_colors[formatCode]);
		// subtitle
		holder.subtitle.setTextColor(subtitle_colors[formatCode]);

		// Picks the background image for this format when one exists, otherwise the colour. For
		// example, if rowBackgrounds has entries but none for format 1, shouldColor becomes true
		// and the colour drawable is used. If rowBackgrounds is empty, the colour is always used.
		int rowBgSize = rowBackgrounds.size();
		boolean shouldColor = false;
		if (rowBgSize > 0) {
			BitmapDrawable bgDrawable = rowBackgrounds.get(formatCode);
			if (bgDrawable == null) {
				shouldColor = true;
				// Clears the image so that a recycled row does not keep a bitmap from a row of
				// another format.
				holder.rowBg.setImageDrawable(null);
			} else {
				holder.rowBg.setImageDrawable(bgDrawable);
			}
		}

		// fall back to the row color when there is no background image
		if (rowBgSize == 0 || shouldColor) {
			// Before it is set as the row container's background, the colour drawable for this
			// format is given the adapter's alpha.
			ColorDrawable bg = (ColorDrawable) colorDrawables[formatCode];
			bg.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(bg);
		}

		// When no disclosure icons are configured, the icon keeps whatever the layout defines.
		int disclosureIconSize = disclosureIcons.size();
		if (disclosureIconSize > 0) {
			BitmapDrawable disclosureDrawable = disclosureIcons.get(formatCode);
			holder.disclosureIcon.setImageDrawable(disclosureDrawable);
		}

		// bindView reapplies fonts and fills the content after the colours above. Its title colour
		// setting, when present, replaces the per-format title colour.
		bindView(view, item);// populate the cell
	}

	
	
	
	/**
	 * This adapter resolves no extra layout items, so it always returns null.
	 */
	@Override
	public Object resolveLayoutItems(Object tag,View view) {
		return null;
	}

	@Override
	public View newView(ViewGroup parent) {
		// attachToRoot is false because the list attaches the returned row itself.
		View view = mInflater.inflate(mRowLayout, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.smallpic = (CircularImageView) view.findViewById(R.id.smallpic);
		holder.title = (TextView) view.findViewById(R.id.name);
		holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
		holder.disclosureIcon = (ImageView) view
				.findViewById(R.id.disclosure_icon);
		holder.rowContainer = (FrameLayout) view
				.findViewById(R.id.row_layout); // rowLayout
		holder.rowBg = (ImageView) view.findViewById(R.id.row_bg); // rowBg
		holder.price = (TextView) view.findViewById(R.id.price); // Price
		// Each style applies only when its key exists; otherwise the layout's default stays. Sizes
		// go through Float.valueOf and throw NumberFormatException on non-numeric text.
		Typeface tf;
		// title
		if (IPConstants.app_settings
				.containsKey("app_std_title_table_font_android")) {
			tf = FontManager.getInstance(mContext).getFont(
					IPConstants.getKeySafely("app_std_title_table_font_android"));
			holder.title.setTypeface(tf);
		}
		if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			holder.title.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_title_table_size")));
		}
		if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
			holder.title.setTextColor(ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_title_table_color")));
		}
		// subtitle
		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_table_font_android")) {
			tf = FontManager
					.getInstance(mContext)
					.getFont(
							IPConstants
									.getKeySafely("app_std_subtitle_table_font_android"));
			holder.subtitle.setTypeface(tf);
		}
		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_table_size")) {
			holder.subtitle.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_subtitle_table_size")));
		}
		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_table_color")) {
			holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_subtitle_table_color")));
		}

		// price
		if (IPConstants.app_settings
				.containsKey("app_std_price_table_font_android")) {
			tf = FontManager.getInstance(mContext).getFont(
					IPConstants.getKeySafely("app_std_price_table_font_android"));
			holder.price.setTypeface(tf);
		}
		if (IPConstants.app_settings.containsKey("app_std_price_table_size")) {
			holder.price.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_price_table_size")));
		}
		if (IPConstants.app_settings.containsKey("app_std_price_table_color")) {
			holder.price.setTextColor(ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_price_table_color")));
		}

		// rows and margins
		int appstdTableRowRightMargin = 0;
		// When app_std_table_full_width is "NO" (any case), the margin settings are offset by 20
		// on the right and 22 on the left; otherwise both are offset by 5. For example, a right
		// setting of "10" gives 30 or 15. A missing key leaves the margin at 0.
		int appstdTableRowLeftMargin = 0;

		if (IPConstants.app_settings
				.containsKey("app_std_table_full_width")
				&& (IPConstants.getKeySafely("app_std_table_full_width")
						.equalsIgnoreCase("NO"))) {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")) {
				appstdTableRowRightMargin = 20
						+ Integer
								.valueOf(IPConstants
										.getKeySafely("app_std_table_row_right_margin_android"));
			}
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android")) {
				appstdTableRowLeftMargin = 22
						+ Integer
								.valueOf(IPConstants
										.getKeySafely("app_std_table_row_left_margin_android"));
			}
		} else {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")) {
				appstdTableRowRightMargin = 5
						+ Integer
								.valueOf(IPConstants
										.getKeySafely("app_std_table_row_right_margin_android"));
			}
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android")) {
				appstdTableRowLeftMargin = 5
						+ Integer
								.valueOf(IPConstants
										.getKeySafely("app_std_table_row_left_margin_android"));
			}

		}

		// The image width and height keys are read without a presence check and scaled by screen
		// density. For example, a width of "40" at density 2.0 becomes 80 pixels.
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				Math.round(mDensity
						* Integer
								.parseInt(IPConstants
										.getKeySafely("app_std_table_row_image_width"))),
				Math.round(mDensity
						* Integer
								.parseInt(IPConstants
										.getKeySafely("app_std_table_row_image_height"))));

		// The computed left margin goes on the picture, and the right margin goes on the
		// disclosure icon below.
		imageParams.setMargins(appstdTableRowLeftMargin, // Left
				5, // Top
				5, // Right
				5); // Bottom

		holder.smallpic.setLayoutParams(imageParams);

		RelativeLayout.LayoutParams disclosureIconParams = (RelativeLayout.LayoutParams) holder.disclosureIcon
				.getLayoutParams();
		disclosureIconParams.setMargins(10, // Left
				0, // Top
				appstdTableRowRightMargin, // Right
				0); // Bottom
		holder.disclosureIcon.setLayoutParams(disclosureIconParams);

		// The holder is stored last, and every later setCustomView and bindView call depends on
		// it.
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Map<String, String> item) {
		// Fonts, sizes and colours are applied again on each bind, as in newView.
		ViewHolder holder = (ViewHolder) view.getTag();

		Typeface tf;
		// title
		if (IPConstants.app_settings
				.containsKey("app_std_title_table_font_android")) {
			tf = FontManager.getInstance(mContext).getFont(
					IPConstants.getKeySafely("app_std_title_table_font_android"));
			holder.title.setTypeface(tf);
		}
		if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			holder.title.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_title_table_size")));
		}
		if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
			holder.title.setTextColor(ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_title_table_color")));
		}
		// subtitle
		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_table_font_android")) {
			tf = FontManager
					.getInstance(mContext)
					.getFont(
							IPConstants
									.getKeySafely("app_std_subtitle_table_font_android"));
			holder.subtitle.setTypeface(tf);
		}
		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_table_size")) {
			holder.subtitle.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_subtitle_table_size")));
		}
		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_table_color")) {
			holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_subtitle_table_color")));
		}

		// price
		if (IPConstants.app_settings
				.containsKey("app_std_price_table_font_android")) {
			tf = FontManager.getInstance(mContext).getFont(
					IPConstants.getKeySafely("app_std_price_table_font_android"));
			holder.price.setTypeface(tf);
		}
		if (IPConstants.app_settings.containsKey("app_std_price_table_size")) {
			holder.price.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_price_table_size")));
		}
		if (IPConstants.app_settings.containsKey("app_std_price_table_color")) {
			holder.price.setTextColor(ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_price_table_color")));
		}

		int appstdTableRowRightMargin = 0;
		int appstdTableRowLeftMargin = 0;
		if (IPConstants.app_settings
				.containsKey("app_std_table_full_width")
				&& (IPConstants.getKeySafely("app_std_table_full_width")
						.equalsIgnoreCase("NO"))) {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")) {
				appstdTableRowRightMargin = Integer
						.valueOf(IPConstants
								.getKeySafely("app_std_table_row_right_margin_android"));
			}
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android")) {
				appstdTableRowLeftMargin = Integer
						.valueOf(IPConstants
								.getKeySafely("app_std_table_row_left_margin_android"));
			}
		} else {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")) {
				appstdTableRowRightMargin = Integer
						.valueOf(IPConstants
								.getKeySafely("app_std_table_row_right_margin_android"));
			}
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_left_margin_android")) {
				appstdTableRowLeftMargin = Integer
						.valueOf(IPConstants
								.getKeySafely("app_std_table_row_left_margin_android"));
			}

		}

		// uniqueid is tagged only when present, while id and titleName are always set and may be
		// null.
		if (item.containsKey("uniqueid"))
			view.setTag(R.id.uniqueid, item.get("uniqueid"));

		view.setTag(R.id.id, item.get("value"));
		view.setTag(R.id.titleName, item.get("title"));
		// Visibility is reset first because a previous bind of this recycled view may have hidden
		// these views.
		holder.title.setVisibility(View.VISIBLE);
		holder.subtitle.setVisibility(View.VISIBLE);
		holder.price.setVisibility(View.VISIBLE);

		holder.smallpic.setVisibility(View.VISIBLE);

		// Uppercasing happens only when the setting is "YES", compared ignoring case, and it uses
		// the default locale.
		if ((IPConstants.app_settings
				.containsKey("app_std_title_table_uppercase"))
				&& (IPConstants.getKeySafely("app_std_title_table_uppercase")
						.equalsIgnoreCase("YES"))) {
			String title = (item.get("title")).toUpperCase();
			holder.title.setText(title);
		} else {
			String title = item.get("title");
			holder.title.setText(title);
		}
		// A subtitle that is null or empty, or that makes capitalizeFirstLetters throw, hides the
		// subtitle view instead of failing the row.
		try {
			String subtitle = item.get("subtitle");
			if (StringUtils.isNotEmpty(subtitle)) {
				String cap = Utils
						.capitalizeFirstLetters(subtitle);
				holder.subtitle.setText(cap);
			} else {
				holder.subtitle.setVisibility(View.GONE);
			}
		} catch (Exception ec) {
			ec.printStackTrace();
			holder.subtitle.setVisibility(View.GONE);
		}

		// Price follows the same rule as the subtitle but checks with Utils.isNotEmpty. On
		// success, it sets the view visible again.
		try {
			String price = item.get("price");
			if (Utils.isNotEmpty(price)) {
				holder.price.setVisibility(View.VISIBLE);
				String cap = Utils
						.capitalizeFirstLetters(price);
				holder.price.setText(cap);
			} else {
				holder.price.setVisibility(View.GONE);
			}
		} catch (Exception ec) {
			ec.printStackTrace();
			holder.price.setVisibility(View.GONE);
		}

		// A non-empty image name becomes the URL base_cdn + userid + "/" + size + "/" + name. For
		// example, a 40 by 40 setting at density 1.5 gives a size of "60x60c".
		String smallPicAddr = item.get("image");
		if (smallPicAddr.length() > 0) {

			String size = String
					.valueOf(Math.round(mDensity
							* Integer
									.parseInt(IPConstants
											.getKeySafely("app_std_table_row_image_width"))))
					+ "x"
					+ String.valueOf(Math.round(mDensity
							* Integer
									.parseInt(IPConstants
											.getKeySafely("app_std_table_row_image_height"))))
					+ "c";

			smallPicAddr = IPConstants.getKeySafely("base_cdn")
					+ IPConstants.getKeySafely("userid") + "/" + size + "/"
					+ smallPicAddr;

			// The border colour comes from the voucher-list setting, with a fixed width of 3.
			String voucher_list_image_border_color = IPConstants
					.getKeySafely("app_std_voucher_list_image_border_color");

			holder.smallpic.setBorderColor((ColorParser
					.parseColor(voucher_list_image_border_color)));
			holder.smallpic.setBorderWidth(3);

		
			holder.smallpic.loadImage(smallPicAddr);
		} else {
			// clear bg color when there's no image
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			// INVISIBLE rather than GONE keeps the picture's space, so the text stays in the same
			// position. The next bind makes it visible again.
			holder.smallpic.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Holds the child views of a row; an instance is stored in the tag of
	 * each row view so they need not be looked up again.
	 */
	private static class ViewHolder {
		/**
		 * This is the round picture that bindView fills with loadImage from the built URL.
		 */
		CircularImageView smallpic;
		TextView title;
		TextView subtitle;
		TextView price;
		ImageView disclosureIcon;
		ImageView rowBg;
		FrameLayout rowContainer;
	}
}
