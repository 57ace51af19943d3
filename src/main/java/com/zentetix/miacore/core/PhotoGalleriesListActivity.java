/*
 * Gallery list for photo galleries. It gives its base class the stored rows, a row adapter and the
 * intent that a tapped row opens. A tap opens PhotoGalleryGridActivity with the gallery's uniqueid
 * and, when one is found, its name as the title. The adapter reuses rows, colors them by row type
 * and builds each cover URL from settings and the screen density.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List of the app's photo galleries (photogallerieslistactivity), from the getgalleries feed (rows
 * with uniqueid, name, cover and photoscount), kept in app_galleries for offline use. A tap opens
 * the gallery's pictures as a grid.
 */
public final class PhotoGalleriesListActivity extends GalleriesListActivity {

	public PhotoGalleriesListActivity() {
		super("photogallery", "getgalleries", "app_galleries");
	}

	@Override
	Cursor storedGalleries() {
		return mDatabaseHelper.getImageGalleries();
	}

	@Override
	ListAdapter adapter(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
		// Each call builds a new adapter over the given rows, using the inherited row layout id.
		return new GalleriesAdapter(getActivity(), row, rows);
	}

	@Override
	Intent galleryIntent(String uniqueId, int position) {
		Intent intent = new Intent(getActivity(), PhotoGalleryGridActivity.class);
		intent.putExtra("uniqueid", uniqueId);
		// A position out of range or a row without a name yields "", and then no title extra is
		// added.
		String name = getRowName(position);
		if (Utils.isNotEmpty(name)) {
			intent.putExtra("title", name);
		}
		return intent;
	}

	/**
	 * The name of the row at position, "" when there is none.
	 */
	private String getRowName(int position) {
		// The online rows are used whenever there is at least one. A null or empty online set
		// falls back to the offline rows, which may also be null.
		CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = mOnlineDataSet != null && mOnlineDataSet.size() > 0 ? mOnlineDataSet : mOfflineDataSet;
		if (rows == null || position < 0 || position >= rows.size()) {
			return "";
		}
		String name = rows.get(position).get("name");
		return name != null ? name : "";
	}

	/**
	 * A gallery row: its cover, its name and how many pictures it holds.
	 */
	private static class GalleriesAdapter extends CustomArrayAdapter {

		GalleriesAdapter(Context context, int rowLayout, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
			super(context, rowLayout, dataSet, "");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused row skips newView, so the setup done there runs once per view, not once per
			// position.
			View view = convertView != null ? convertView : newView(parent);
			setCustomView(view, getItemViewType(position), mDataSet.get(position));
			return view;
		}

		@Override
		protected View newView(ViewGroup parent) {
			View view = mInflater.inflate(mRowLayout, parent, false);
			// The first icon slot is hidden; setCustomView puts the camera glyph in tvicon_1 for
			// every row.
			view.findViewById(R.id.icon_1).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
			return view;
		}

		@Override
		protected void setCustomView(View view, int type, Map<String, String> data) {
			((TextView) view.findViewById(R.id.name)).setTextColor(title_colors[type]);
			((TextView) view.findViewById(R.id.count)).setTextColor(subtitle_colors[type]);
			// A background image for this row type takes precedence over the tinted color
			// drawable, which is used only when no image exists for that type.
			if (rowBackgrounds.size() > type && rowBackgrounds.get(type) != null) {
				((ImageView) view.findViewById(R.id.row_bg)).setImageDrawable(rowBackgrounds.get(type));
			} else {
				// There is one color drawable per type, so setting its alpha here changes every
				// row of that type.
				colorDrawables[type].setAlpha(alpha);
				((FrameLayout) view.findViewById(R.id.row_layout)).setBackgroundDrawable(colorDrawables[type]);
			}
			if (disclosureIcons.size() > type) {
				((ImageView) view.findViewById(R.id.disclosure_icon)).setImageDrawable(disclosureIcons.get(type));
			}
			AwesomeTextView icon = (AwesomeTextView) view.findViewById(R.id.tvicon_1);
			icon.setIconByKey("icon_camera");
			icon.setIconColorByKey("list_label_color");
			bindView(view, data);
		}

		@Override
		protected void bindView(View view, Map<String, String> data) {
			String name = data.get("name");
			((TextView) view.findViewById(R.id.name)).setText(name != null ? name : "");
			String count = data.get("photoscount");
			((TextView) view.findViewById(R.id.count)).setText((Utils.isEmpty(count) ? "0" : count) + " " + mContext.getString(R.string.std_photos_label));
			ImageView cover = (ImageView) view.findViewById(R.id.smallpic);
			String picture = data.get("cover");
			String url = "";
			if (Utils.isNotEmpty(picture)) {
				// The settings are scaled by density to pixels: a width of 80 at density 2.0 gives
				// 160. A setting that is not a number makes parseInt throw.
				int width = Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_width")) * mDensity);
				int height = Math.round(Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_image_height")) * mDensity);
				// For a 160 by 120 px size the path ends in "/160x120c/" followed by the cover
				// name. Without a cover the URL stays empty.
				url = IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + width + "x" + height + "c/" + picture;
			}
			cover.setBackgroundColor(Color.TRANSPARENT);
			Glide.with(mContext).load(url).placeholder(ImageUtils.getAppIcon(mContext)).into(cover);
		}

		@Override
		public void init() {
		}

		@Override
		public Object resolveLayoutItems(Object item, View view) {
			return null;
		}
	}
}
