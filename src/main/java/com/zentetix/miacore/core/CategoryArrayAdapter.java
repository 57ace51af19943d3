/*
 * Builds the rows of a category list on top of CustomArrayAdapter, whose fields (data set,
 * inflater, per-type colours, backgrounds, icons, alpha, density) it inherits and reads. When
 * there is no view to reuse, getView has newView inflate one and cache its children in a
 * ViewHolder stored as the tag. setCustomView applies the style of the row's view type and then
 * has bindView fill in the name and picture. Any convertView handed back must therefore come from
 * newView, because the later steps read the holder from the tag.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rows of the category tree: the category's picture (when it has one), its name and the disclosure
 * arrow, styled like the other lists (alternating colours, row backgrounds, title font).
 */
public class CategoryArrayAdapter extends CustomArrayAdapter {

	public CategoryArrayAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		super(context, rowLayout, dataSet, "");
	}

	private static class ViewHolder {
		ImageView smallpic;
		TextView title;
		ImageView disclosureIcon;
		ImageView rowBg;
		FrameLayout rowContainer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused view keeps the font and size it got in newView, so only the per-row values are
		// set again below.
		View view = convertView != null ? convertView : newView(parent);
		// The view type indexes the per-type colours, backgrounds and icons.
		setCustomView(view, getItemViewType(position), mDataSet.get(position));
		return view;
	}

	@Override
	protected View newView(ViewGroup parent) {
		View view = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.smallpic = (ImageView) view.findViewById(R.id.smallpic);
		holder.title = (TextView) view.findViewById(R.id.name);
		holder.disclosureIcon = (ImageView) view.findViewById(R.id.disclosure_icon);
		holder.rowBg = (ImageView) view.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) view.findViewById(R.id.row_layout);
		// Font and size are the same for every row, so they are applied once per inflated view
		// rather than on each bind.
		if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {
			Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_title_table_font_android"));
			holder.title.setTypeface(font);
		}
		if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
			// A setting that is not a number makes Float.valueOf throw NumberFormatException here.
			holder.title.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
		}
		// The tag lets setCustomView and bindView reach the children without calling findViewById
		// on every bind.
		view.setTag(holder);
		return view;
	}

	@Override
	protected void setCustomView(View view, int type, Map<String, String> data) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setTextColor(title_colors[type]);
		// A background image for this type takes priority; otherwise the type's colour drawable,
		// set to the shared alpha, fills the container.
		if (rowBackgrounds.size() > type && rowBackgrounds.get(type) != null) {
			holder.rowBg.setImageDrawable(rowBackgrounds.get(type));
		} else {
			colorDrawables[type].setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(colorDrawables[type]);
		}
		// When the icon list has no entry for this type, the disclosure icon stays as the layout
		// or an earlier bind left it.
		if (disclosureIcons.size() > type) {
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));
		}
		bindView(view, data);
	}

	@Override
	protected void bindView(View view, Map<String, String> data) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String name = data.get("name");
		// A name that Utils.isEmpty rejects is replaced with "" so the case calls below always get
		// a string.
		if (Utils.isEmpty(name)) {
			name = "";
		}
		// "YES" in any letter case selects all capitals; any other value goes through
		// Utils.capitalizeFirstLetters.
		if (IPConstants.getKeySafely("app_std_title_table_uppercase").equalsIgnoreCase("YES")) {
			holder.title.setText(name.toUpperCase());
		} else {
			holder.title.setText(Utils.capitalizeFirstLetters(name));
		}
		String image = data.get("image");
		if (Utils.isNotEmpty(image)) {
			// e.g. 40x40 dp at density 2 asks base_cdn + userid + "/80x80c/" + image
			int width = Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity);
			int height = Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity);
			String url = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + width + "x" + height + "c/" + image;
			// The view is made visible again on every bind because a recycled row may have been
			// hidden by the else branch.
			holder.smallpic.setVisibility(View.VISIBLE);
			holder.smallpic.setBackgroundColor(Color.TRANSPARENT);
			Glide.with(mContext).load(url).into(holder.smallpic);
		} else {
			// GONE, not INVISIBLE, so the row keeps no space for a missing picture.
			holder.smallpic.setVisibility(View.GONE);
		}
	}

	/**
	 * Rows are prepared in newView, so there is nothing to do here; resolveLayoutItems likewise
	 * returns null for every item.
	 */
	@Override
	public void init() {
	}

	@Override
	public Object resolveLayoutItems(Object item, View view) {
		return null;
	}
}
