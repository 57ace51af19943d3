/*
 * Turns a list of string maps into grid cells, one square ImageView per item showing its "url"
 * through Glide. getView either reuses a recycled ImageView or builds one, then sizes it to the
 * grid's column width. A null list is taken as empty, so the grid then has no cells.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Thumbnails of the photo gallery grid. Each cell is a square as wide as one grid column, showing
 * the item's "url".
 */
public class PhotoGridViewAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final ArrayList<HashMap<String, String>> mDataSet;

	public PhotoGridViewAdapter(Activity activity, ArrayList<HashMap<String, String>> dataSet) {
		this.mActivity = activity;
		this.mDataSet = dataSet != null ? dataSet : new ArrayList<HashMap<String, String>>();
	}

	@Override
	public int getCount() {
		return mDataSet.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return mDataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only a recycled ImageView is reused; scale type and padding are set just when a view is
		// built, and reused views already carry them.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(mActivity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Padding of 2 dp in pixels, e.g. 2 × 3.0 density = 6 px on each side.
			int padding = Math.round(2 * mActivity.getResources().getDisplayMetrics().density);
			imageView.setPadding(padding, padding, padding, padding);
		}
		// The size is set on every call, on reused views too, so each cell follows the current
		// column width.
		int side = cellSize(parent);
		imageView.setLayoutParams(new AbsListView.LayoutParams(side, side));
		String url = mDataSet.get(position).get("url");
		Glide.with(mActivity).load(url).centerCrop().into(imageView);
		return imageView;
	}

	/**
	 * The column width of the grid; three columns of the screen when the grid doesn't say.
	 */
	private int cellSize(ViewGroup parent) {
		// Before layout the column width can be 0; the fallback then gives e.g. 1080 / 3 = 360 px.
		if (parent instanceof GridView && ((GridView) parent).getColumnWidth() > 0) {
			return ((GridView) parent).getColumnWidth();
		}
		return mActivity.getResources().getDisplayMetrics().widthPixels / 3;
	}
}
