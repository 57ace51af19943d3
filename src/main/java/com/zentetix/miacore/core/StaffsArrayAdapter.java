/*
 * Binds each map in the data set to a list row showing a name, a role subtitle, a small image
 * loaded with Glide, and either a distance label or a disclosure icon. getView calls newView only
 * when there is no recycled view. It then calls setCustomView, which applies colors, backgrounds
 * and icons and then calls bindView to fill the text, choose between distance and icon, and load
 * the picture. newView reads fonts, sizes and margins from IPConstants.app_settings once per
 * inflated row and stores the child views in a ViewHolder tag. setCustomView and bindView read
 * that tag back, so every row they receive must have come from newView.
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

public final class StaffsArrayAdapter extends CustomArrayAdapter {
	/**
	 * Caches the row's child views so that recycled rows skip findViewById. It is attached as the
	 * row tag in newView and read back by casting the tag.
	 */
	private static class ViewHolder {
		TextView title;
		TextView subtitle;
		FrameLayout rowContainer;
		ImageView smallpic;
		ImageView disclosureIcon;
		TextView distance;
		ImageView rowBg;
	}

	public StaffsArrayAdapter(final Context context, final int resource,
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> objects) {
		super(context, resource, objects, "");
		init();
	}

	public StaffsArrayAdapter(final Context context, final int resource,
			final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> objects, final boolean hasNet,
			final boolean wantGPS, final GPSTracker gpsLocation) {
		super(context, resource, objects, hasNet, wantGPS, gpsLocation, "");
		init();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ConcurrentHashMap<String, String> item = mDataSet.get(position);
		if (convertView == null) {
			convertView = newView(parent);
		}
		// The value passed as setCustomView's position is getItemViewType(position), so
		// title_colors, subtitle_colors, colorDrawables, rowBackgrounds and disclosureIcons are
		// all indexed by view type rather than by row index.
		setCustomView(convertView, getItemViewType(position), item);
		return convertView;
	}

	@Override
	public void init() {
	}

	@Override
	public Object resolveLayoutItems(final Object object, final View convertView) {
		return null;
	}

	@Override
	public void setCustomView(final View rowRoot, final int position, final Map<String, String> object) {
		// The tag is a ViewHolder only for views built by newView.
		ViewHolder holder = (ViewHolder) rowRoot.getTag();
		holder.title.setTextColor(title_colors[position]);
		holder.subtitle.setTextColor(subtitle_colors[position]);

		// Background
		if (this.distanceBg != null) {
			// A distanceBg drawable takes precedence. Otherwise a rounded shape is built only when
			// all three distance style keys are present, and the radius is parsed as a float.
			holder.distance.setBackgroundDrawable(this.distanceBg);
		} else {
			if (IPConstants.app_settings.containsKey("app_std_distance_border_radius")
					&& IPConstants.app_settings.containsKey("app_std_distance_bg_color")
					&& IPConstants.app_settings.containsKey("app_std_distance_border_color")) {
				GradientDrawable drawable = CustomGradientDrawable.getShapedDrawable(
						Float.parseFloat(IPConstants.getKeySafely("app_std_distance_border_radius")),
						ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_bg_color")),
						ColorParser.parseColor(IPConstants.getKeySafely("app_std_distance_border_color")), 1, null);
				holder.distance.setBackgroundDrawable(drawable);
			}
		}

		// Background Images
		boolean flag = false;
		// rowBackgrounds is checked first. The color background below is used when the list is
		// empty or holds null at this index.
		final int backgroundCount = rowBackgrounds.size();
		if (backgroundCount > 0) {
			BitmapDrawable drawable = rowBackgrounds.get(position);
			if (drawable != null) {
				holder.rowBg.setImageDrawable(drawable);
				flag = false;
			} else {
				flag = true;
			}

		}

		if (backgroundCount == 0 || flag) {
			ColorDrawable drawable = colorDrawables[position];
			// The stored alpha is reapplied to this ColorDrawable on every bind, before it is set
			// as the row background.
			drawable.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(drawable);
		}

		// Icons are set only when the list has entries; otherwise the layout's own image stays.
		if (disclosureIcons.size() > 0) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
		}
		// Text and image binding runs after the styling above, so bindView's visibility and layout
		// changes come last.
		bindView(rowRoot, object);

	}

	@Override
	public View newView(final ViewGroup parent) {
		// Inflates against the parent without attaching, so the list view can attach the row
		// itself.
		View sView = mInflater.inflate(mRowLayout, parent, false);
		// use of the view holder pattern
		ViewHolder holder = new ViewHolder();
		holder.smallpic = (ImageView) sView.findViewById(R.id.smallpic);
		holder.title = (TextView) sView.findViewById(R.id.name);
		holder.subtitle = (TextView) sView.findViewById(R.id.subtitle);
		holder.disclosureIcon = (ImageView) sView.findViewById(R.id.disclosure_icon);
		holder.rowContainer = (FrameLayout) sView.findViewById(R.id.row_layout);
		holder.rowBg = (ImageView) sView.findViewById(R.id.row_bg);
		holder.distance = (TextView) sView.findViewById(R.id.distance);

		Typeface titlefrntype = null;
		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {

			titlefrntype = FontManager.getInstance(mContext)
					.getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));

			holder.title.setTypeface(titlefrntype);
		}

		if (IPConstants.app_settings.containsKey("app_std_title_table_size"))
			holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
		// Unlike the font and size just above, the title color is applied without first checking
		// that its key exists.
		holder.title.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));

		Typeface subtitlefrntype = null;
		if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
			subtitlefrntype = FontManager.getInstance(mContext)
					.getFont(IPConstants.getKeySafely("app_std_subtitle_table_font_android"));
			holder.subtitle.setTypeface(subtitlefrntype);
		}
		if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size"))
			holder.subtitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
		holder.subtitle
				.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));

		// The margin settings are offset by a constant that depends on the mode. With full width
		// "NO", 20 is added to the right margin and 22 to the left; in any other case 5 is added
		// to each. For example, a right margin of "10" gives an iconOffset of 30 or 15.
		int iconOffset = 0;
		int leftOffset = 0;
		int defaultOffset = 5;
		int fullWidthMargin = 20;
		int fullWidthPadding = 22;
		if (IPConstants.app_settings.containsKey("app_std_table_full_width")
				&& IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				iconOffset = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android"))
						+ fullWidthMargin;
			}
			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				leftOffset = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"))
						+ fullWidthPadding;
			}
		} else {
			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
				iconOffset = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_right_margin_android"))
						+ defaultOffset;
			}
			if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
				leftOffset = Integer.valueOf(IPConstants.getKeySafely("app_std_table_row_left_margin_android"))
						+ defaultOffset;
			}
		}

		// Image size comes from the settings in density-independent units multiplied by mDensity
		// and rounded. For example, a width of 40 at density 2.0 gives 80 px. The margins remain
		// raw pixels.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity),
				Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity));
		layoutParams.setMargins(leftOffset, 5, defaultOffset, defaultOffset);
		holder.smallpic.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams disclosureIconLayoutParams = (RelativeLayout.LayoutParams) holder.disclosureIcon
				.getLayoutParams();
		// The disclosure icon keeps a fixed 10 px left margin, and its right margin is the
		// iconOffset computed above.
		disclosureIconLayoutParams.setMargins(10, 0, iconOffset, 0);
		holder.disclosureIcon.setLayoutParams(disclosureIconLayoutParams);

		// The tag must be set before returning, because setCustomView and bindView cast it
		// straight back.
		sView.setTag(holder);
		return sView;
	}

	@Override
	public void bindView(final View rowRoot, final Map<String, String> object) {
		ViewHolder holder = (ViewHolder) rowRoot.getTag();

		// The name is uppercased only when the setting equals "YES", ignoring case.
		if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase")
				&& IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES"))
			holder.title.setText(object.get("name").toUpperCase());
		else
			holder.title.setText(object.get("name"));

		try {
			// A missing role makes trim throw. The catch below hides the subtitle, as an empty or
			// blank role also does.
			String subtitleText = object.get("role").trim();
			if (subtitleText.length() == 0 || subtitleText == null) {
				holder.subtitle.setVisibility(View.GONE);
			} else {
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.subtitle.setText(Utils.capitalizeFirstLetters(subtitleText));
			}
		} catch (Exception e) {
			e.printStackTrace();
			holder.subtitle.setVisibility(View.GONE);
		}

		boolean flag = false;
		// Because && binds tighter than ||, the tracker counts as unusable only when latitude and
		// longitude are both exactly 0. When flag is true the disclosure icon is shown instead of
		// a distance.
		if (!hasNet || !wantGPS || gpsTracker == null || gpsTracker.getLatitude() == 0
				&& gpsTracker.getLongitude() == 0 || !object.containsKey("distance")
				|| Utils.isEmpty(object.get("distance")) || object.get("distance").equals("0")
				|| object.get("distance").equals("0.00") || object.get("distance").equals("0.0")) {
			flag = true;
		}

		if (!flag) {
			String s = object.get("distance");
			if (Utils.isNotEmpty(s)) {
				setPairVisibility(holder, "distance");
				// Values containing a comma are shown as they are. Others are rounded to two
				// places, and if BigDecimal rejects the text, the raw text is shown with " Km".
				if (!s.contains(",")) {
					try {
						s = NumberUtils.round(new BigDecimal(s), 2, true).toString();
						holder.distance.setText(s + " Km");
					} catch (NumberFormatException e) {
						e.printStackTrace();
						holder.distance.setText(s + " Km");
					}
				} else {
					holder.distance.setText(s + " Km");
				}
			}
		}

		if (flag) {
			setPairVisibility(holder, "disclosure");
		}

		// Distance styling applies only while the label is visible. It is moved below the name,
		// aligned right, only when the distance right margin key exists.
		if (holder.distance.getVisibility() == View.VISIBLE) {
			if (IPConstants.app_settings.containsKey("app_std_distance_color"))
				holder.distance
						.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
			if (IPConstants.app_settings.containsKey("app_std_distance_size"))
				holder.distance.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_distance_size")));
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")) {
				layoutParams.setMargins(0, 0,
						Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance")), 0);
				layoutParams.addRule(RelativeLayout.BELOW, R.id.name);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				holder.distance.setPadding(5, 5, 5, 5);
				holder.distance.setLayoutParams(layoutParams);

			}

		}

		// Subtitle Layout Parameters
		RelativeLayout.LayoutParams subtitleLayoutParams = (RelativeLayout.LayoutParams) holder.subtitle
				.getLayoutParams();
		// The subtitle sits under the name, left-aligned with it, and ends before whichever of the
		// distance label or disclosure icon is visible.
		subtitleLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
		subtitleLayoutParams.addRule(RelativeLayout.BELOW, R.id.name);
		if (holder.distance.getVisibility() == View.VISIBLE) {
			subtitleLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		} else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
			subtitleLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
		}
		holder.subtitle.setLayoutParams(subtitleLayoutParams);

		// Small Image
		String imgUrl = "";
		String pictureName = object.get("image").trim();
		if (pictureName.length() > 0) {
			// Builds a size segment such as "60x60c", for example from 40 x 40 at density 1.5. The
			// URL is base_cdn + userid + "/" + size + "/" + image name.
			String size = String.valueOf(
					Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * (mDensity)))
					+ "x"
					+ String.valueOf(Math.round(
							Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * (mDensity)))
					+ "c";
			imgUrl = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + size + "/"
					+ pictureName;

			// A border color of "clear" gives a transparent background behind the picture.
			if (!IPConstants.getKeySafely("app_std_img_border_color").equals("clear")) {
				holder.smallpic.setBackgroundColor(
						ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
			} else {
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
		}
		Drawable drawable = ImageUtils.getAppIcon(mContext);
		// The app icon stands in as a placeholder while Glide loads the image. When there is no
		// picture name, imgUrl stays empty.
		Glide.with(mContext).load(imgUrl).placeholder(drawable).into(holder.smallpic);
	}

	/**
	 * Shows either the disclosure icon or the distance text of the given holder. An empty type shows the
	 * disclosure icon.
	 * 
	 * @param holder
	 * @param type
	 */
	private void setPairVisibility(ViewHolder holder, final String type) {
		// A non-empty type other than "disclosure" or "distance" changes nothing. An empty or null
		// type recurses once as "disclosure".
		if (Utils.isNotEmpty(type)) {
			if (type.equalsIgnoreCase("disclosure")) {
				holder.disclosureIcon.setVisibility(View.VISIBLE);
				holder.distance.setVisibility(View.GONE);
			} else if (type.equalsIgnoreCase("distance")) {
				holder.disclosureIcon.setVisibility(View.GONE);
				holder.distance.setVisibility(View.VISIBLE);
			}
		} else {
			setPairVisibility(holder, "disclosure");
		}
	}
}
