/*
 * Builds and fills list rows for product records, each a map of string fields such as title,
 * subtitle, price, category, distance and image, styled from the app_settings map. getView
 * inflates a row through newView only when no recycled view is given, then calls setCustomView
 * with the row's view type. setCustomView applies per-type colours, backgrounds and icons and ends
 * by calling bindView for the record's content. newView must have run on a view before the other
 * two, because it stores the ViewHolder tag they read back. init fills the icon lists that
 * setCustomView indexes by view type.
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

import org.apache.commons.lang3.text.WordUtils;

public class ProductsArrayAdapter extends CustomArrayAdapter {

	/**
	 * Icon lists indexed by view type: index 0 holds the standard icon and index 1 the alternate,
	 * which is added only when its setting key exists; both stay empty when hasLabelImage is
	 * false.
	 */
	private ArrayList<BitmapDrawable> priceIcons, categoryIcons;
	
	public ProductsArrayAdapter(Context context, int rowLayout,
                                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, rowLayout, dataSet, "");
		// Both lists are created before init is called, since init appends to them.
		priceIcons = new ArrayList<>();
		categoryIcons = new ArrayList<>();
		init();
	}
	
	public ProductsArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean wantGPS,
			boolean hasNet, GPSTracker gpsTracker) {
		super(context, rowLayout, dataSet, wantGPS, hasNet, gpsTracker, "");
		priceIcons = new ArrayList<>();
		categoryIcons = new ArrayList<>();
		init();
	}

	@Override
	public void init() {
		// Load predefined icons
		if (hasLabelImage) {
			priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_price_svc_ico"), mContext));
			categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.getKeySafely("app_category_svc_ico"), mContext));	
			// Load alternate icons
			if (IPConstants.app_settings.containsKey("app_price_svc_ico_alternate")) {
				priceIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_price_svc_ico_alternate"), mContext));
        	}
			
			if (IPConstants.app_settings.containsKey("app_category_svc_ico_alternate")) {
				categoryIcons.add((BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_category_svc_ico_alternate"), mContext));
        	}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		
		try {
			// The record is read first, so an out-of-range position throws before any view work
			// and the catch below returns null.
			ConcurrentHashMap<String, String> row = mDataSet.get(position);
			
			// A recycled view already carries its ViewHolder tag from newView, so only fresh rows
			// are inflated.
			if(convertView == null) {
				rowView = newView(parent);
			} else {
				rowView = convertView;
			}
			
			// The second argument is the item view type, not the list position; setCustomView uses
			// it to pick colours and icons.
			setCustomView(rowView, this.getItemViewType(position), row);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return rowView;
	}
	
	/**
	 * Here position is the view type passed from getView, and every array and list below is
	 * indexed by it, so each needs an entry for every type in use. Any exception, such as a
	 * missing tag or index, is printed and the remaining steps for this row, including bindView,
	 * are skipped.
	 */
	@Override
	protected void setCustomView(View view, int position, Map<String, String> row) {
		try {
			ViewHolder holder = (ViewHolder) view.getTag();
			
			holder.title.setTextColor(title_colors[position]);
			holder.subtitle.setTextColor(subtitle_colors[position]);
			
			holder.price.setTextColor(label_colors[position]);
			holder.category.setTextColor(label_colors[position]);
            holder.priceTvIcon.setTextColor(listLabelColors.get(position));
            holder.categoryTvIcon.setTextColor(listLabelColors.get(position));

            // A prebuilt distanceBg wins; otherwise a shape is built only when all three settings
            // exist, and if neither applies the label keeps whatever background it had.
            if (distanceBg != null) {
                holder.distance.setBackgroundDrawable(distanceBg);
            } else if (IPConstants.app_settings.containsKey("app_std_distance_border_radius") &&
                    IPConstants.app_settings.containsKey("app_std_distance_bg_color") &&
                    IPConstants.app_settings.containsKey("app_std_distance_border_color")) {

                float radius = Float.parseFloat(IPConstants.app_settings.get("app_std_distance_border_radius"));
                int bgColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_bg_color"));
                int bdColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_border_color"));

                GradientDrawable bg = CustomGradientDrawable.getShapedDrawable(radius, bgColor, bdColor, 1, null);
                holder.distance.setBackgroundDrawable(bg);
            }

            int rbs = rowBackgrounds.size();
            boolean useColorFilter = true;
            // A non-null background image for this type replaces the colour fill; a null entry or
            // an empty list falls back to the colour drawable.
            if (rbs > 0) {
                BitmapDrawable rowBg = rowBackgrounds.get(position);
                if (rowBg != null) {
                    useColorFilter = false;
                    holder.rowBg.setImageDrawable(rowBg);
                }
            }

            // Fall back to the row color when no background image applies
            if (rbs == 0 || (rbs > 0 && useColorFilter)) {
                // The same ColorDrawable instance for a view type is set on every row of that
                // type, so setAlpha here changes it for all of them.
                ColorDrawable colorDrawable = colorDrawables[position];
                colorDrawable.setAlpha(alpha);
                holder.rowContainer.setBackgroundDrawable(colorDrawable);
            }

			// Load icons
			if (hasLabelImage && priceIcons.size() > 0) {
				holder.priceIcon.setImageDrawable(priceIcons.get(position));	
			} else {
                holder.priceTvIcon.setIconByKey("icon_price");
                holder.priceTvIcon.setIconSize(12);
			}
			
			if (hasLabelImage && categoryIcons.size() > 0) {
				holder.categoryIcon.setImageDrawable(categoryIcons.get(position));	
			} else {
                holder.categoryTvIcon.setIconByKey("icon_category");
                holder.categoryTvIcon.setIconSize(12);
			}
			
			// The disclosure image is replaced only when per-type disclosure icons were supplied;
			// otherwise the layout's own drawable remains.
			if (disclosureIcons.size() > 0) {
				holder.disclosureIcon.setImageDrawable(disclosureIcons.get(position));
			}

			// bindView runs last so its visibility changes and label restyling override the
			// type-based setup above.
			bindView(view, row);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Inflates a row and caches its child views in a ViewHolder, applying fonts, sizes and margins
	 * from app_settings once per inflated row rather than on each bind. Only NumberFormatException
	 * is caught, and the tag is set last, so a setting that fails to parse leaves the view without
	 * a holder.
	 */
	@Override
	protected View newView(ViewGroup parent) {
		View newView = mInflater.inflate(mRowLayout, parent, false);
		
		try {
			//Customize the row from settings
			ViewHolder holder = new ViewHolder();
			holder.smallpic = (ImageView) newView.findViewById(R.id.smallpic);
			holder.title = (TextView) newView.findViewById(R.id.name);
			holder.subtitle = (TextView) newView.findViewById(R.id.subtitle);
			holder.price = (TextView) newView.findViewById(R.id.price);
			holder.category = (TextView) newView.findViewById(R.id.category);
			holder.priceIcon = (ImageView) newView.findViewById(R.id.icon_1);
			holder.categoryIcon = (ImageView) newView.findViewById(R.id.icon_2);
            holder.priceTvIcon = (AwesomeTextView)newView.findViewById(R.id.tvicon_1);
            holder.categoryTvIcon = (AwesomeTextView)newView.findViewById(R.id.tvicon_2);
			holder.disclosureIcon = (ImageView) newView.findViewById(R.id.disclosure_icon);
			holder.rowBg = (ImageView) newView.findViewById(R.id.row_bg);
			holder.rowContainer = (FrameLayout) newView.findViewById(R.id.row_layout);
			holder.distance = (TextView) newView.findViewById(R.id.distance);
			holder.tableLabel = (TableLayout) newView.findViewById(R.id.row_details);
			
			if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
				
				FontManager fm = FontManager.getInstance(mContext);
				Typeface font = fm.getFont(IPConstants.app_settings.get("app_std_title_table_font_android"));
				holder.title.setTypeface(font);
				
			}
			
			if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
				holder.title.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));
			}
			
			// This colour is overwritten by title_colors in setCustomView whenever a row is bound.
			holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));
			
			
			
			if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {
				
				FontManager fm = FontManager.getInstance(mContext);
				Typeface font = fm.getFont(IPConstants.app_settings.get("app_std_subtitle_table_font_android"));
				holder.subtitle.setTypeface(font);
				
			}
			
			if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
				holder.subtitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_table_size")));
			}
			
			holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));
			
			if (IPConstants.app_settings.containsKey("app_std_label_table_font_android")) {
				
				FontManager fm = FontManager.getInstance(mContext);
				Typeface font = fm.getFont(IPConstants.app_settings.get("app_std_label_table_font_android"));
				holder.price.setTypeface(font);
				holder.category.setTypeface(font);
				
			}
			
			int rightMargin = 0;
			int leftMargin = 0;
			// When app_std_table_full_width is NO, the configured margins get 20 extra on the
			// right and 22 on the left, otherwise 5 each; for example, a right setting of 10 gives
			// 30 or 15. A missing key leaves that margin at 0.
			if (IPConstants.app_settings.containsKey("app_std_table_full_width") &&
					IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("NO")) {
				// Set margin to have a proper size on the right
				if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
					rightMargin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 20;
				}
				
				if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
					leftMargin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_left_margin_android")) + 22;
				}
			} else {
				if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
					rightMargin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 5;
				}
				
				if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
					leftMargin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_left_margin_android")) + 5;
				}
			}

			// Resize the smallpic
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity),
					Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity));
			// The params just built size the image as the configured size times mDensity, rounded,
			// so a width of 60 at density 1.5 gives 90 px; a missing size key makes parseInt throw
			// and skips setting the tag.
			params.setMargins(leftMargin, 5, 5, 5);
			holder.smallpic.setLayoutParams(params);
			
			// Change disclosure icon right margin if necessary
			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) holder.disclosureIcon.getLayoutParams();
        	// Only the right margin computed above reaches the disclosure icon; the left margin
        	// went to the image.
        	params3.setMargins(10, 0, rightMargin, 0);
        	holder.disclosureIcon.setLayoutParams(params3);
			
			newView.setTag(holder);
			
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		
		return newView;
	}

	/**
	 * Fills one row from its record and then resets visibility and RelativeLayout anchors, so it
	 * must run on every bind, recycled rows included, to replace state left by the previous
	 * record. A NumberFormatException from a size or margin setting stops the rest of the bind.
	 */
	@Override
	protected void bindView(View view, Map<String, String> row) {
		try {
			ViewHolder holder = (ViewHolder) view.getTag();

			String title = row.get("title");
			if (Utils.isNotEmpty(title)) {
				holder.title.setVisibility(View.VISIBLE);
				if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") &&
						IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
					
					holder.title.setText(title.toUpperCase());
					
				} else {
					// WordUtils.capitalize uppercases the first letter of each
					// whitespace-separated word, so "red apple" becomes "Red Apple".
					holder.title.setText(WordUtils.capitalize(title));
				}
			} else {
				// INVISIBLE rather than GONE keeps the title's space, since the subtitle, table
				// and distance are anchored below R.id.name.
				holder.title.setVisibility(View.INVISIBLE);
			}		

			String subtitle = row.get("subtitle");
			if (Utils.isNotEmpty(subtitle)) {
				holder.subtitle.setText(Utils.capitalizeFirstLetter(subtitle));
				holder.subtitle.setVisibility(View.VISIBLE);
			} else {
				holder.subtitle.setVisibility(View.GONE);
			}

			String price = row.get("price");
			String category = row.get("category");
			
			// Each label follows the same rule: an empty value hides the text and both icon kinds;
			// otherwise exactly one icon kind shows, the image when hasLabelImage is set and the
			// text icon when it is not.
			if (Utils.isEmpty(price)) {
				holder.price.setVisibility(View.GONE);
				holder.priceIcon.setVisibility(View.GONE);
                holder.priceTvIcon.setVisibility(View.GONE);
			} else {
				if (hasLabelImage) {
					holder.priceIcon.setVisibility(View.VISIBLE);
                    holder.priceTvIcon.setVisibility(View.GONE);
				} else {
					holder.priceIcon.setVisibility(View.GONE);
                    holder.priceTvIcon.setVisibility(View.VISIBLE);
                    holder.price.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    holder.priceTvIcon.setGravity(Gravity.LEFT | Gravity.BOTTOM);
				}
				
				holder.price.setVisibility(View.VISIBLE);
				holder.price.setText(price);			
			}
			
			if (Utils.isEmpty(category)) {
				holder.category.setVisibility(View.GONE);
				holder.categoryIcon.setVisibility(View.GONE);
                holder.categoryTvIcon.setVisibility(View.GONE);
			} else {
				if (hasLabelImage) {
					holder.categoryIcon.setVisibility(View.VISIBLE);
                    holder.categoryTvIcon.setVisibility(View.GONE);
				} else {
					holder.categoryIcon.setVisibility(View.GONE);
                    holder.categoryTvIcon.setVisibility(View.VISIBLE);
                    holder.category.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    holder.categoryTvIcon.setGravity(Gravity.LEFT | Gravity.BOTTOM);
				}
				
				holder.category.setVisibility(View.VISIBLE);
	        	holder.category.setText(Utils.capitalizeFirstLetters(category));
			}

			// This runs after the label branches so it overrides them, hiding all four icons and
			// giving both labels their own colours, margin and padding from settings.
			if (IPConstants.app_settings.containsKey("iconless_label_settings") &&
					IPConstants.getKeySafely("iconless_label_settings").equalsIgnoreCase("YES")) {
				// Remove icons
				holder.priceIcon.setVisibility(View.GONE);
				holder.categoryIcon.setVisibility(View.GONE);
                holder.priceTvIcon.setVisibility(View.GONE);
                holder.categoryTvIcon.setVisibility(View.GONE);
				// Restyle price label
				TableRow.LayoutParams params = (TableRow.LayoutParams) holder.price.getLayoutParams();
				params.setMargins(0, 0, 5, 0);
				holder.price.setLayoutParams(params);
				holder.price.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_date_text_color")));
				holder.price.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_date_bg_color")));
				// Restyle category label
				holder.category.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_category_text_color")));
				holder.category.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_category_bg_color")));
				// Add paddings to labels
				holder.price.setPadding(5, 3, 5, 3);
				holder.category.setPadding(5, 3, 5, 3);
			}

			// Control distance and disclosure
			boolean resetPair = !hasNet || !wantGPS || gpsTracker == null ||
					(gpsTracker.getLatitude() == 0 && gpsTracker.getLongitude() == 0) || 
					(Utils.isEmpty(row.get("distance"))) ||
					(Utils.isEmpty(row.get("distance"))) ||
					(row.get("distance").equals("0")) ||
					(row.get("distance").equals("0.00")) ||
					(row.get("distance").equals("0.0"));
			
			// resetPair is true when the distance cannot be shown: no network, GPS not wanted, no
			// tracker, a tracker at 0,0, an empty distance, or a distance of 0, 0.0 or 0.00. The
			// || chain stops at the first true term, so the equals calls run only after the
			// isEmpty checks have returned false.
			if (resetPair) {
				setPairVisibility(holder, "disclosure");
			} else {
				String string = row.get("distance");
				
				// A value with a comma shows the disclosure icon.
				setPairVisibility(holder, "disclosure");
				if (Utils.isNotEmpty(string) && !string.contains(",")) { // Skip values using a comma as decimal separator
					try {
						// NumberUtils.round is asked for 2 decimal places and the result gets a Km
						// suffix; the switch to the distance label happens only after setText
						// succeeded.
						string = NumberUtils.round(new BigDecimal(string), 2, true).toString();

                        holder.distance.setText(string + " Km");
						setPairVisibility(holder, "distance");
					} catch (NumberFormatException ex) {
						// A non-numeric distance makes BigDecimal throw, leaving the disclosure
						// icon shown.
						ex.printStackTrace();
					}
				}
			}
			
			// Apply labelling to distance
			if (holder.distance.getVisibility() == View.VISIBLE) {
				// Styling
				if (IPConstants.app_settings.containsKey("app_std_distance_color")) {
					holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));
				}
				if (IPConstants.app_settings.containsKey("app_std_distance_size")) {
					holder.distance.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_distance_size")));
				}
				// Layout
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Fresh WRAP_CONTENT params are built each bind, but they are applied, placing the
				// label right-aligned below the title, only when the margin key exists.
				if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_distance")) {
					// Resize the distance label
					params.setMargins(0, 0,
							Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_distance")), 0);
					params.addRule(RelativeLayout.BELOW, R.id.name);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					holder.distance.setPadding(5, 5, 5, 5);
					holder.distance.setLayoutParams(params);
				}

			}
			
			// Reapply subtitle rules
			RelativeLayout.LayoutParams paramst = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
        	// Both branches above end with setPairVisibility, so exactly one of distance and
        	// disclosure is visible here and one LEFT_OF rule always applies, replacing the anchor
        	// from the record this row showed before.
        	paramst.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
        	paramst.addRule(RelativeLayout.BELOW, R.id.name);
        	if (holder.distance.getVisibility() == View.VISIBLE) {
        		paramst.addRule(RelativeLayout.LEFT_OF, R.id.distance);
        	} else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
        		paramst.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
        	} 
        	holder.subtitle.setLayoutParams(paramst);

            // Reapply table rules
            RelativeLayout.LayoutParams paramsm = (RelativeLayout.LayoutParams) holder.tableLabel.getLayoutParams();
            paramsm.addRule(RelativeLayout.ALIGN_LEFT, R.id.name);
            paramsm.addRule(RelativeLayout.BELOW, R.id.subtitle);
            if (holder.distance.getVisibility() == View.VISIBLE) {
                paramsm.addRule(RelativeLayout.LEFT_OF, R.id.distance);
            } else if (holder.disclosureIcon.getVisibility() == View.VISIBLE) {
                paramsm.addRule(RelativeLayout.LEFT_OF, R.id.disclosure_icon);
            }
            holder.tableLabel.setLayoutParams(paramsm);

            String imgUrl = "";
			String img = row.get("image");
        	if (Utils.isNotEmpty(img)) {
        		// For width and height settings of 60 at density 2 the size part is "120x120c",
        		// giving base_cdn + userid + "/120x120c/" + img.
        		String size = String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_width")) * mDensity)) + 
						"x" + 
						String.valueOf(Math.round(Integer.parseInt(IPConstants.app_settings.get("app_std_table_row_image_height")) * mDensity)) +
						"c";

        		imgUrl =  IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + size + "/" + img;//set image path here

        		// Any border colour other than clear is painted as the image view's background,
        		// behind the picture.
        		if (!IPConstants.getKeySafely("app_std_img_border_color").equals("clear")) {
					holder.smallpic.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_img_border_color")));
				} else {
					holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
				}
        	} else {
        		holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
        	}

			// Glide is called on every bind, even with an empty imgUrl, with the app icon as
			// placeholder; into on the same view replaces that view's previous request.
			Drawable appIcon = ImageUtils.getAppIcon(mContext);
			Glide.with(getContext())
					.load(imgUrl)
					.placeholder(appIcon)
					.into(holder.smallpic);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Makes distance and the disclosure icon mutually exclusive: "distance" in any case shows the
	 * distance label, and any other value shows the disclosure icon.
	 */
	private void setPairVisibility(ViewHolder holder, String which) {
		if (which.equalsIgnoreCase("distance")) {
			holder.disclosureIcon.setVisibility(View.GONE);
			holder.distance.setVisibility(View.VISIBLE);
		} else {
			holder.disclosureIcon.setVisibility(View.VISIBLE);
			holder.distance.setVisibility(View.GONE);
		}
	}

	@Override
	public Object resolveLayoutItems(Object object, View view) {
		// Always returns null.
		return null;
	}
	
	/**
	 * Child views found once in newView and stored as the row's tag, so binding a recycled row
	 * needs no repeated findViewById lookups.
	 */
	private static class ViewHolder {
        ImageView smallpic;
        TextView title;
        TextView subtitle;
        TextView price;
        TextView category;
        ImageView priceIcon;
        ImageView categoryIcon;
        AwesomeTextView priceTvIcon;
        AwesomeTextView categoryTvIcon;
        ImageView disclosureIcon;
        ImageView rowBg;
        FrameLayout rowContainer;
        TextView distance;
        TableLayout tableLabel;
    }
}
