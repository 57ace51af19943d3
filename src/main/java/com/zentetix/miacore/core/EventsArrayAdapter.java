/*
 * Binds event rows to list-item views: each row is a map of strings such as title, subtitle, date,
 * category or city, distance and image, and every visible setting comes from the IPConstants app
 * settings. A row view is inflated once by newView, which builds a ViewHolder and applies fonts,
 * sizes, colours and the thumbnail layout, then stores the holder as the view's tag. getView then
 * calls setCustomView on every bind, which applies the per-variant colours and icons and delegates
 * the text, labels, background, distance and image to bindView. The labelIsLocation flag is shared
 * between init, setCustomView and bindView and picks whether the second label shows city or
 * category.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import org.apache.commons.lang3.text.WordUtils;

/**
 * Event-list adapter built on the base adapter, whose fields (mDataSet, mContext, mInflater,
 * mDensity, hasLabelImage, the per-variant colour arrays and drawable lists, the network and GPS
 * state) are used here without being declared.
 */
public final class EventsArrayAdapter extends CustomArrayAdapter {
	/**
	 * Caches the child views found once in newView so later binds of a reused row view skip
	 * findViewById; it is stored as the view's plain tag.
	 */
	private static class ViewHolder {
		TextView title;
		TextView subtitle;
		TextView subtitleExtra;
		TextView tvLabel1;
		TextView tvLabel2;
		ImageView label1Icon;
		ImageView label2Icon;
		AwesomeTextView label1TvIcon;
		AwesomeTextView label2TvIcon;
		ImageView disclosureIcon;
		ImageView smallpic;
		ImageView rowBg;
		FrameLayout rowContainer;
		TextView distance;
		TableLayout tableLabel;
	}

	/**
	 * When true, the second label shows the row's "city" with location icons instead of "category"
	 * with category icons; once set to true nothing here sets it back to false.
	 */
	private boolean labelIsLocation;
	/**
	 * Label icon lists indexed by row variant: entry 0 comes from the main icon setting and entry
	 * 1, if present, from the "_alternate" setting; only the location or the category list is
	 * filled, matching labelIsLocation.
	 */
	private ArrayList<BitmapDrawable> dateIcons = new ArrayList<BitmapDrawable>();
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();
	private ArrayList<BitmapDrawable> locationIcons = new ArrayList<BitmapDrawable>();
	/**
	 * When non-empty, switches the date label between a start date and an "until" stop date; empty
	 * means start date only.
	 */
	private String mPageTitle = "";

	/**
	 * Adapter without network or GPS data, so the distance column falls back to the disclosure
	 * icon for every row.
	 */
	public EventsArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
		super(context, rowLayout, data, "");
		init();
	}

	/**
	 * The page title passed here, not the empty string handed to the superclass, is what bindView
	 * compares against the calendar tab name.
	 */
	public EventsArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data,
			boolean hasNet, boolean wantsGPS, GPSTracker gpsTracker,
			String pageTitle) {
		super(context, rowLayout, data, hasNet, wantsGPS, gpsTracker, "");
		mPageTitle = pageTitle;
		init();
	}

	@Override
	public void init() {
		// Icons are only loaded when the base adapter says image label icons are enabled;
		// otherwise setCustomView uses icon-font glyphs and the lists stay empty.
		if (hasLabelImage) {
			dateIcons.add((BitmapDrawable) BitmapLoader.getImage(
					IPConstants.getKeySafely("app_calendar_svc_ico"), mContext));
			// The alternate icon becomes entry 1, used for rows whose item view type is 1.
			if (IPConstants.app_settings
					.containsKey("app_calendar_svc_ico_alternate"))
				dateIcons.add((BitmapDrawable) BitmapLoader.getImage(
						IPConstants
								.getKeySafely("app_calendar_svc_ico_alternate"),
						mContext));

			// The second label shows the location name instead of the category
			if (IPConstants.app_settings
					.containsKey("app_eventlist_label_is_locationname")
					&& IPConstants
							.getKeySafely(
									"app_eventlist_label_is_locationname")
							.equalsIgnoreCase("YES"))
				labelIsLocation = true;

			// Only the list matching the label mode is filled, so setCustomView must read the same
			// mode or it would index an empty list.
			if (labelIsLocation) {
				locationIcons.add((BitmapDrawable) BitmapLoader.getImage(
						IPConstants.getKeySafely("app_location_svc_ico"),
						mContext));

				if (IPConstants.app_settings
						.containsKey("app_location_svc_ico_alternate"))
					locationIcons
							.add((BitmapDrawable) BitmapLoader.getImage(
									IPConstants
											.getKeySafely("app_location_svc_ico_alternate"),
									mContext));

			} else {
				categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(
						IPConstants.getKeySafely("app_category_svc_ico"),
						mContext));

				if (IPConstants.app_settings
						.containsKey("app_category_svc_ico_alternate"))
					categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(
							IPConstants
									.getKeySafely("app_category_svc_ico_alternate"),
							mContext));
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stored on the adapter because bindView reads this field, not a parameter, to pick the
		// row variant for the background.
		this.position = position;
		ConcurrentHashMap<String, String> row = mDataSet.get(position);
		final View v;
		if (convertView == null) {
			v = newView(parent);
		} else {
			v = convertView;
		}
		// The variant indexes all the per-variant colour arrays and icon lists used by
		// setCustomView and bindView.
		final int variant = getItemViewType(position);
		setCustomView(v, variant, row);
		// Tags the view with the row's uniqueid under a separate key, leaving the plain tag for
		// the ViewHolder.
		v.setTag(R.id.uniqueid, row.get("uniqueid"));
		return v;
	}

	@Override
	protected void setCustomView(View view, int variant,
			Map<String, String> row) {
		// Needs a view built by newView; a view without the ViewHolder tag would fail here.
		final ViewHolder holder = (ViewHolder) view.getTag();

		holder.title.setTextColor(this.title_colors[variant]);
		holder.subtitle.setTextColor(this.subtitle_colors[variant]);
		holder.subtitleExtra.setTextColor(subtitle_extra_colors[variant]);
		holder.tvLabel1.setTextColor(this.label_colors[variant]);
		holder.tvLabel2.setTextColor(this.label_colors[variant]);

		// Label glyph colours are applied only when a colour exists for this variant, so a shorter
		// list leaves the glyphs at their previous colour.
		if (listLabelColors.size() > variant) {
			holder.label1TvIcon.setTextColor(listLabelColors.get(variant));
		}
		if (listLabelColors.size() > variant) {
			holder.label2TvIcon.setTextColor(listLabelColors.get(variant));
		}

		// A prepared distance background wins; otherwise a rounded box with a 1-wide border is
		// built from three settings and only when all three are present.
		if (distanceBg != null) {
			holder.distance.setBackgroundDrawable(distanceBg);
		} else if (IPConstants.app_settings
				.containsKey("app_std_distance_border_radius")
				&& IPConstants.app_settings
						.containsKey("app_std_distance_bg_color")
				&& IPConstants.app_settings
						.containsKey("app_std_distance_border_color")) {
			GradientDrawable drawable = CustomGradientDrawable
					.getShapedDrawable(
							Float.parseFloat(IPConstants
									.getKeySafely("app_std_distance_border_radius")),
							ColorParser
									.parseColor(IPConstants
											.getKeySafely("app_std_distance_bg_color")),
							ColorParser
									.parseColor(IPConstants
											.getKeySafely("app_std_distance_border_color")),
							1, null);
			holder.distance.setBackgroundDrawable(drawable);
		}

		// With image icons the date icon is chosen by variant, so a variant of 1 needs the
		// alternate icon to have been loaded; without them a calendar glyph at size 12 is used
		// instead.
		if (hasLabelImage && dateIcons.size() > 0)
			holder.label1Icon.setImageDrawable(dateIcons.get(variant));
		else {
			holder.label1TvIcon.setIconByKey("icon_date_calendar");
			holder.label1TvIcon.setIconSize(12);
		}

		// The second label shows the location name instead of the category
		if (IPConstants.app_settings
				.containsKey("app_eventlist_label_is_locationname")
				&& IPConstants
						.getKeySafely("app_eventlist_label_is_locationname")
						.equalsIgnoreCase("YES"))
			labelIsLocation = true;

		// The second icon follows the same variant indexing, taken from the location or the
		// category list according to labelIsLocation.
		if (hasLabelImage) {
			if (labelIsLocation) {
				holder.label2Icon.setImageDrawable(locationIcons.get(variant));
			} else {
				holder.label2Icon.setImageDrawable(categoryIcons.get(variant));
			}
		} else {
			if (labelIsLocation) {
				holder.label2TvIcon.setIconByKey("icon_marker_location");
			} else
				holder.label2TvIcon.setIconByKey("icon_category");
			holder.label2TvIcon.setIconSize(12);
		}

		// The disclosure icon image is only replaced when the base adapter provides icons for it.
		if (disclosureIcons.size() > 0) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(variant));
		}

		// bindView sets label visibility from the row data, so it must run before the
		// hide-label-icon block below, which then overrides it.
		bindView(view, row);

		// When label icons are hidden the labels get 10dp side padding, e.g. 20 px at density 2.0,
		// plus their own date and category colours, replacing the variant colours set above.
		if (IPConstants.app_settings.containsKey("app_std_hide_label_icon")
				&& IPConstants.getKeySafely("app_std_hide_label_icon")
						.compareToIgnoreCase("YES") == 0) {
			holder.label1Icon.setVisibility(View.GONE);
			holder.label1TvIcon.setVisibility(View.GONE);
			holder.label2Icon.setVisibility(View.GONE);
			holder.label2TvIcon.setVisibility(View.GONE);
			int padding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources()
							.getDisplayMetrics());
			holder.tvLabel1.setPadding(padding, holder.tvLabel1.getPaddingTop(),
					padding, holder.tvLabel1.getPaddingBottom());

			holder.tvLabel2.setPadding(padding, holder.tvLabel2.getPaddingTop(),
					padding, holder.tvLabel2.getPaddingBottom());

			int date_bg_color = ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_label_date_bg_color"));
			int category_bg_color = ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_label_category_bg_color"));
			int date_txt_color = ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_label_date_text_color"));
			int category_txt_color = ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_label_category_text_color"));
			holder.tvLabel1.setBackgroundColor(date_bg_color);
			holder.tvLabel2.setBackgroundColor(category_bg_color);
			holder.tvLabel1.setTextColor(date_txt_color);
			holder.tvLabel2.setTextColor(category_txt_color);
		}
	}

	@Override
	protected View newView(ViewGroup parent) {
		// Inflated without attaching to the parent, as the list attaches the returned view itself.
		final View view = mInflater.inflate(mRowLayout, parent, false);
		final ViewHolder holder = new ViewHolder();
		holder.smallpic = ((ImageView) view.findViewById(R.id.smallpic));

		holder.title = ((TextView) view.findViewById(R.id.name));
		holder.subtitle = ((TextView) view.findViewById(R.id.subtitle));
		holder.subtitleExtra = ((TextView) view
				.findViewById(R.id.subtitle_extra));
		holder.tvLabel1 = ((TextView) view.findViewById(R.id.label1));

		holder.tvLabel2 = ((TextView) view.findViewById(R.id.label2));

		holder.label1Icon = (ImageView) view.findViewById(R.id.row_icon_1);
		holder.label2Icon = (ImageView) view.findViewById(R.id.row_icon_2);

		holder.label1TvIcon = (AwesomeTextView) view
				.findViewById(R.id.row_tvicon_1);
		holder.label2TvIcon = (AwesomeTextView) view
				.findViewById(R.id.row_tvicon_2);

		holder.disclosureIcon = (ImageView) view
				.findViewById(R.id.disclosure_icon);
		holder.rowBg = (ImageView) view.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) view.findViewById(R.id.row_layout);

		holder.distance = (TextView) view.findViewById(R.id.distance);

		holder.tableLabel = (TableLayout) view.findViewById(R.id.row_details);

		String typefaceName;
		Typeface typeface;

		// Set the title typeface
		if (IPConstants.app_settings
				.containsKey("app_std_title_table_font_android")) {
			typeface = FontManager.getInstance(mContext).getFont(
					IPConstants
							.getKeySafely("app_std_title_table_font_android"));
			holder.title.setTypeface(typeface);
		}

		if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			holder.title.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_title_table_size")));
		}
		holder.title.setTextColor(ColorParser.parseColor(IPConstants
				.getKeySafely("app_std_title_table_color")));

		// Set the subtitle typeface
		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_table_font_android")) {
			typefaceName = IPConstants
					.getKeySafely("app_std_subtitle_table_font_android");
			typeface = FontManager.getInstance(mContext).getFont(typefaceName);
			holder.subtitle.setTypeface(typeface);
		}

		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_table_size")) {
			holder.subtitle.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_subtitle_table_size")));
		}
		holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants
				.getKeySafely("app_std_subtitle_table_color")));

		// Set the extra subtitle typeface
		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_extra_table_font_android")) {
			typefaceName = IPConstants
					.getKeySafely("app_std_subtitle_extra_table_font_android");
			typeface = FontManager.getInstance(mContext).getFont(typefaceName);
			holder.subtitleExtra.setTypeface(typeface);
		}

		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_extra_table_size")) {
			holder.subtitleExtra.setTextSize(Float.valueOf(IPConstants
					.getKeySafely("app_std_subtitle_extra_table_size")));
		}

		if (IPConstants.app_settings
				.containsKey("app_std_subtitle_extra_table_color")) {
			holder.subtitleExtra.setTextColor(ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_subtitle_extra_table_color")));
		}

		// Set the label typeface
		if (IPConstants.app_settings
				.containsKey("app_std_label_table_font_android")) {
			typefaceName = IPConstants
					.getKeySafely("app_std_label_table_font_android");
			typeface = FontManager.getInstance(mContext).getFont(typefaceName);
			holder.tvLabel1.setTypeface(typeface);
			holder.tvLabel2.setTypeface(typeface);
		}

		// Left margin of the thumbnail in pixels, only non-zero when both left and right margin
		// settings exist.
		int left_margin;
		boolean isfullwidth = IPConstants.app_settings
				.containsKey("app_std_table_full_width");

		// The extra 17 applies only when the full-width setting is present and set to "NO"; e.g.
		// with a left margin of 10 it gives 5 + 17 + 10 = 32, while any other case gives 5 + 10 =
		// 15.
		if (isfullwidth
				&& IPConstants.getKeySafely("app_std_table_full_width")
						.equalsIgnoreCase("NO")) {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")
					&& IPConstants.app_settings
							.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = 5 + 17
						+ Integer.valueOf(IPConstants
								.getKeySafely("app_std_table_row_left_margin_android"));
			} else
				left_margin = 0;
		} else {
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_android")
					&& IPConstants.app_settings
							.containsKey("app_std_table_row_left_margin_android")) {
				left_margin = 5 + Integer.valueOf(IPConstants
						.getKeySafely("app_std_table_row_left_margin_android"));
			} else
				left_margin = 0;
		}

		// Image size settings are in dp and scaled by density, e.g. 60 at density 1.5 gives 90 px;
		// both settings must be present integers or parsing fails.
		int image_width = Math.round(Integer.parseInt(IPConstants
				.getKeySafely("app_std_table_row_image_width")) * mDensity);
		int image_height = Math.round(Integer.parseInt(IPConstants
				.getKeySafely("app_std_table_row_image_height")) * mDensity);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				image_width, image_height);
		layoutParams.setMargins(left_margin, 5, 5, 5);

		holder.smallpic.setLayoutParams(layoutParams);
		// Storing the holder as the tag is what setCustomView and bindView cast back on each bind.
		view.setTag(holder);

		return view;
	}

	@Override
	protected void bindView(View view, Map<String, String> row) {
		// Each optional text view is hidden when its value is empty so the row collapses instead
		// of showing a blank line.
		final ViewHolder holder = (ViewHolder) view.getTag();
		final String name = row.get("title");
		if (Utils.isEmpty(name)) {
			holder.title.setVisibility(View.GONE);
		} else {
			holder.title.setVisibility(View.VISIBLE);
			if (IPConstants.app_settings
					.containsKey("app_std_title_table_uppercase")
					&& IPConstants
							.getKeySafely("app_std_title_table_uppercase")
							.equalsIgnoreCase("YES")) {
				holder.title.setText(name.toUpperCase());
			} else {
				holder.title.setText(name);
			}
		}

		/** Format subtitle **/
		if (Utils.isEmpty(row.get("subtitle"))) {
			holder.subtitle.setVisibility(View.GONE);
		} else {
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(row.get("subtitle"));
		}

		/** Format extra subtitle **/
		final String subtitle_extra = row.get("subtitle_extra");
		if (Utils.isEmpty(subtitle_extra)) {
			holder.subtitleExtra.setVisibility(View.GONE);
		} else {
			holder.subtitleExtra.setVisibility(View.VISIBLE);
			holder.subtitleExtra.setText(subtitle_extra);
		}

		// The second label's text comes from "city" when labelIsLocation is set, else from
		// "category".
		final String date_start = row.get("date");
		final String date_stop = row.get("date_stop");
		String event_category;
		if (labelIsLocation) {
			event_category = row.get("city");
		} else {
			event_category = row.get("category");
		}

		// The date label and both its icon views are hidden only when both start and stop dates
		// are empty.
		if (Utils.isEmpty(date_start) && Utils.isEmpty(date_stop)) {
			holder.tvLabel1.setVisibility(View.GONE);
			holder.label1Icon.setVisibility(View.GONE);
			holder.label1TvIcon.setVisibility(View.GONE);
		} else {
			if (hasLabelImage) {
				holder.label1Icon.setVisibility(View.VISIBLE);
				holder.label1TvIcon.setVisibility(View.GONE);
			} else {
				holder.label1Icon.setVisibility(View.GONE);
				holder.label1TvIcon.setVisibility(View.VISIBLE);
				holder.tvLabel1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				holder.label1TvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			holder.tvLabel1.setVisibility(View.VISIBLE);

			String dateText = "";
			// With a page title, the calendar tab shows "until" plus the stop date and any other
			// tab shows the start date; e.g. on the calendar tab a row with only a start date gets
			// empty text yet stays visible.
			if (Utils.isNotEmpty(mPageTitle)) {
				String calendar_label_name = mContext
						.getString(R.string.app_events_tab_name_ocurrent);
				if (Utils.isNotEmpty(date_start)
						&& !mPageTitle
								.equalsIgnoreCase(calendar_label_name)) {
					dateText = TimeDateUtils.formatDateWithLocale2(date_start,
							mContext);
				} else if (Utils.isNotEmpty(date_stop)
						&& mPageTitle
								.equalsIgnoreCase(calendar_label_name)) {
					dateText = mContext.getString(R.string.until) + " "
							+ TimeDateUtils.formatDateWithLocale2(date_stop,
									mContext);
				}
			} else {
				// Without a page title only the start date is shown; a row with only a stop date
				// gets an empty label.
				if (Utils.isNotEmpty(date_start)) {
					dateText = TimeDateUtils.formatDateWithLocale2(date_start,
							mContext);
				}
			}
			holder.tvLabel1.setText(dateText);
		}

		if (Utils.isEmpty(event_category)) {
			holder.tvLabel2.setVisibility(View.GONE);
			holder.label2Icon.setVisibility(View.GONE);
			holder.label2TvIcon.setVisibility(View.GONE);
		} else {
			if (hasLabelImage) {
				holder.label2Icon.setVisibility(View.VISIBLE);
				holder.label2TvIcon.setVisibility(View.GONE);
			} else {
				holder.label2Icon.setVisibility(View.GONE);
				holder.label2TvIcon.setVisibility(View.VISIBLE);
				holder.tvLabel2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				holder.label2TvIcon.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			}
			holder.tvLabel2.setVisibility(View.VISIBLE);
			// The value is lowercased and then each word capitalised, e.g. "NEW YORK" becomes "New
			// York".
			holder.tvLabel2.setText(WordUtils.capitalize(event_category
					.toLowerCase()));
		}

		// Iconless mode hides all four icon views and restyles both labels as coloured boxes; the
		// cast requires tvLabel1 to sit inside a TableRow.
		if (IPConstants.app_settings
				.containsKey("iconless_label_settings")
				&& IPConstants.getKeySafely("iconless_label_settings")
						.equalsIgnoreCase("YES")) {
			holder.label1Icon.setVisibility(View.GONE);
			holder.label2Icon.setVisibility(View.GONE);
			holder.label1TvIcon.setVisibility(View.GONE);
			holder.label2TvIcon.setVisibility(View.GONE);

			TableRow.LayoutParams params = (TableRow.LayoutParams) holder.tvLabel1
					.getLayoutParams();
			params.setMargins(0, 0, 5, 0);
			holder.tvLabel1.setLayoutParams(params);
			holder.tvLabel1.setTextColor(ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_label_date_text_color")));
			holder.tvLabel1.setBackgroundColor(ColorParser.parseColor(IPConstants
					.getKeySafely("app_std_label_date_bg_color")));
			holder.tvLabel2
					.setTextColor(ColorParser.parseColor(IPConstants
							.getKeySafely("app_std_label_category_text_color")));
			holder.tvLabel2
					.setBackgroundColor(ColorParser.parseColor(IPConstants
							.getKeySafely("app_std_label_category_bg_color")));

			holder.tvLabel1
					.setPadding(5,
							3,
							5,
							3);

			holder.tvLabel2
					.setPadding(5,
							3,
							5,
							3);
		}

		// The row background is a bitmap for the variant when one exists, else a colour drawable
		// for the variant with the adapter's alpha.
		boolean missing_background = false;
		final int variant = getItemViewType(position);
		final int numBackgrounds = rowBackgrounds.size();

		if (numBackgrounds > 0) {
			final BitmapDrawable bg_drawable = rowBackgrounds
					.get(variant);
			if (bg_drawable == null) {
				missing_background = true;
			} else {
				// When both subtitle and extra subtitle are shown, the background bitmap is
				// stretched 15dp taller so it covers the extra line, e.g. 30 px more at density
				// 2.0.
				if (row.containsKey("subtitle_extra")) {
					if (Utils.isNotEmpty(row.get("subtitle"))
							&& Utils.isNotEmpty(row.get("subtitle_extra"))) {
						Bitmap bg_bm = bg_drawable.getBitmap();
						int subtitle_extra_height = 15;

						if (mDensity > 0)
							subtitle_extra_height = Math.round(15 * mDensity);

						BitmapDrawable new_bm_drawable = new BitmapDrawable(
								mContext.getApplicationContext().getResources(),
								Bitmap.createScaledBitmap(bg_bm,
										bg_bm.getWidth(), bg_bm.getHeight()
												+ subtitle_extra_height, true));
						holder.rowBg.setImageDrawable(new_bm_drawable);
					} else {
						holder.rowBg.setImageDrawable(bg_drawable);
					}
				} else
					holder.rowBg.setImageDrawable(bg_drawable);
			}
		}

		// Reached when there are no bitmap backgrounds or the entry for this variant is null.
		if (numBackgrounds == 0 || missing_background) {
			final ColorDrawable bg_drawable = colorDrawables[variant];
			bg_drawable.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(bg_drawable);
		}

		// True when there is no usable distance to show
		boolean noDistance = !hasNet
				|| !wantGPS
				|| gpsTracker == null
				|| (gpsTracker.getLatitude() == 0.0 && gpsTracker
						.getLongitude() == 0.0)
				|| Utils.isEmpty(row.get("distance"))
				|| !row.containsKey("distance")
				|| row.get("distance").equals("0")
				|| row.get("distance").equals("0.0")
				|| row.get("distance").equals("0.00");

		// Without network, GPS, a real fix or a distance other than "0", "0.0" or "0.00", the
		// disclosure icon replaces the distance.
		if (noDistance) {
			setPairVisibility(holder, "disclosure");
			// No valid distance available
		} else {
			String distance = row.get("distance");
			// A value containing a comma, or one BigDecimal cannot parse, keeps the disclosure icon.
			setPairVisibility(holder, "disclosure");
			// The disclosure default is set first so that a value with a comma, or one BigDecimal
			// rejects, still leaves exactly one of the pair visible; e.g. "12,5" keeps the icon
			// while "12.5" is parsed and shown in km.
			if (Utils.isNotEmpty(distance) && !distance.contains(",")) {
				try {
					BigDecimal big = new BigDecimal(distance);
					// NumberUtils.round is called with a scale of 2 before " Km" is appended.
					distance = NumberUtils.round(big, 2, true).toString();
					holder.distance.setText(distance + " Km");
					setPairVisibility(holder, "distance");
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
		}

		// Distance styling and placement apply only when the distance view is showing, which only
		// setPairVisibility("distance") above makes happen.
		if (holder.distance.getVisibility() == View.VISIBLE) {
			if (IPConstants.app_settings.containsKey("app_std_distance_color")) {
				holder.distance.setTextColor(ColorParser
						.parseColor(IPConstants
								.getKeySafely("app_std_distance_color")));
			}

			if (IPConstants.app_settings.containsKey("app_std_distance_size")) {
				holder.distance
						.setTextSize(Float.valueOf((IPConstants
								.getKeySafely("app_std_distance_size"))));
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Without the right-margin setting the distance view keeps its inflated layout params
			// and padding.
			if (IPConstants.app_settings
					.containsKey("app_std_table_row_right_margin_distance")) {
				params.setMargins(0, 0, Integer.valueOf(IPConstants
						.getKeySafely("app_std_table_row_right_margin_distance")),
						0);
				params.addRule(RelativeLayout.BELOW, R.id.name);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				holder.distance.setPadding(5, 5, 5, 5);
				holder.distance.setLayoutParams(params);
			}
		}

		// The subtitle sits under the title and stops left of whichever of distance or disclosure
		// icon is visible.
		RelativeLayout.LayoutParams paramSubtitle = (RelativeLayout.LayoutParams) holder.subtitle
				.getLayoutParams();
		paramSubtitle.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
		paramSubtitle.addRule(RelativeLayout.BELOW, R.id.name);

		if (holder.distance.getVisibility() == View.VISIBLE) {
			paramSubtitle.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		} else {
			if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
				paramSubtitle.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
			}
		}
		holder.subtitle.setLayoutParams(paramSubtitle);

		// The label table follows the same right-edge rule, placed under the extra subtitle line.
		RelativeLayout.LayoutParams paramTable = (RelativeLayout.LayoutParams) holder.tableLabel
				.getLayoutParams();
		paramTable.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
		paramTable.addRule(RelativeLayout.BELOW, R.id.subtitle_extra);

		if (holder.distance.getVisibility() == View.VISIBLE) {
			paramTable.addRule(RelativeLayout.LEFT_OF, R.id.distance);
		} else {
			if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
				paramTable.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
			}
		}
		holder.tableLabel.setLayoutParams(paramTable);

		String image_url = "";
		// Expects every row to carry an "image" key; a blank value leaves image_url empty and the
		// thumbnail background transparent.
		String image = row.get("image").trim();
		if (image.length() > 0) {

			int image_width = Math.round(Integer.parseInt(IPConstants
					.getKeySafely("app_std_table_row_image_width")) * mDensity);
			int image_height = Math.round(Integer.parseInt(IPConstants
					.getKeySafely("app_std_table_row_image_height")) * mDensity);
			// The CDN path embeds the scaled pixel size with a "c" suffix, e.g. "90x90c" for 60x60
			// dp at density 1.5.
			String dimensions = String.valueOf(image_width) + "x"
					+ String.valueOf(image_height) + "c";
			image_url = IPConstants.getKeySafely("base_cdn")
					+ IPConstants.getKeySafely("userid") + "/" + dimensions
					+ "/" + image;
			// A border colour of "clear" means a transparent thumbnail background; any other value
			// is parsed as a colour.
			if (!IPConstants.getKeySafely("app_std_img_border_color").equals(
					"clear")) {
				holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants
						.getKeySafely("app_std_img_border_color")));
			} else// border color clear
				holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
		} else// no image at all
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);

		// The app icon is the placeholder for every load, including rows whose image_url is empty.
		final Drawable d = ImageUtils.getAppIcon(mContext);
		try {
			// Any Throwable from Glide is printed and swallowed so one bad image does not stop the
			// row from binding.
			Glide.with(getContext()).load(image_url).placeholder(d)
					.into(holder.smallpic);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	
	}

	/**
	 * Shows exactly one of the disclosure icon and the distance text for "disclosure" or
	 * "distance", case-insensitive; an empty key falls back to "disclosure" and any other key
	 * changes nothing.
	 */
	private void setPairVisibility(ViewHolder holder, String key) {
		if (Utils.isNotEmpty(key)) {
			if (key.equalsIgnoreCase("disclosure")) {
				holder.disclosureIcon.setVisibility(View.VISIBLE);
				holder.distance.setVisibility(View.GONE);
			} else if (key.equalsIgnoreCase("distance")) {
				holder.disclosureIcon.setVisibility(View.GONE);
				holder.distance.setVisibility(View.VISIBLE);
			}
		} else
			setPairVisibility(holder, "disclosure");
	}

	/**
	 * Always returns null; nothing in this adapter resolves layout items.
	 */
	@Override
	public Object resolveLayoutItems(Object object, View view) {

		return null;
	}
}
