package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen photo gallery: one zoomable picture a page, with an "n of count" caption. The
 * pictures come from the "imageList" or "imageUrls" extra (picture names on the CDN or whole URLs,
 * as a list or as its text form), else from the getgalleries feed for the "Gid" gallery. The first
 * page is "position", "imageNumber", or the page of the "image" extra. The grid button opens the
 * same pictures as a grid, unless "hide_grid_button" is set or the grid opened this screen.
 */
public class PhotoGalleryViewPagerActivity extends ZenteTixActivity {

	private final ArrayList<String> images = new ArrayList<String>();
	private HackyViewPager mPager;
	private GalleryLoadTask galleryTask;
	private int startPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		detailView = setContentView(R.layout.photo_gallery_view_pager_layout, R.id.photo_gallery_pager_container);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		Intent intent = getIntent();
		images.clear();
		Object list = Utils.hasBundleValue(intent, "imageList") ? Utils.getBundleValue(intent, "imageList")
				: Utils.getBundleValue(intent, "imageUrls");
		images.addAll(readImageList(list));
		startPosition = readStartPosition(intent, images);

		if (Utils.hasBundleValue(intent, "title")) {
			ableNavText(String.valueOf(Utils.getBundleValue(intent, "title")),
					ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
		}

		mPager = new HackyViewPager(this);
		mPager.setId(R.id.photo_gallery_pager);
		((FrameLayout) findViewById(R.id.photo_gallery_pager_container)).addView(mPager, 0,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TextView gridButton = (TextView) findViewById(R.id.photo_gallery_grid_button);
		boolean hideGrid = "true".equalsIgnoreCase(String.valueOf(Utils.getBundleValue(intent, "hide_grid_button")))
				|| "GridView".equalsIgnoreCase(String.valueOf(Utils.getBundleValue(intent, "parent_view")));
		gridButton.setVisibility(hideGrid ? View.GONE : View.VISIBLE);
		gridButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGrid();
			}
		});

		if (images.isEmpty() && Utils.hasBundleValue(intent, "Gid")) {
			galleryTask = new GalleryLoadTask(String.valueOf(Utils.getBundleValue(intent, "Gid")));
			galleryTask.run(galleryTask.setupRequest());
		} else {
			showPages();
		}
	}

	/**
	 * The picture names of a list extra: a List, or the "[a, b]" text that a copied extra becomes.
	 */
	static ArrayList<String> readImageList(Object value) {
		ArrayList<String> result = new ArrayList<String>();
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				if (item != null && item.toString().trim().length() > 0) {
					result.add(item.toString().trim());
				}
			}
		} else if (value != null) {
			String text = value.toString().trim();
			if (text.startsWith("[") && text.endsWith("]")) {
				text = text.substring(1, text.length() - 1);
			}
			for (String item : text.split(",")) {
				if (item.trim().length() > 0) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}

	/**
	 * The first page: "position", else "imageNumber" (a number or its text), else the page of the
	 * "image" extra; 0 when none fits.
	 */
	static int readStartPosition(Intent intent, ArrayList<String> images) {
		for (String key : new String[] { "position", "imageNumber" }) {
			if (Utils.hasBundleValue(intent, key)) {
				try {
					int position = Integer.parseInt(String.valueOf(Utils.getBundleValue(intent, key)).trim());
					if (position >= 0 && position < images.size()) {
						return position;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		Object image = Utils.getBundleValue(intent, "image");
		if (image != null) {
			for (int i = 0; i < images.size(); i++) {
				if (images.get(i).equals(image.toString()) || image.toString().endsWith("/" + images.get(i))) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * A whole URL is used as it is; a picture name is asked from the CDN at the screen's width.
	 */
	String imageUrl(String image) {
		if (image.startsWith("http://") || image.startsWith("https://")) {
			return image;
		}
		int width = getResources().getDisplayMetrics().widthPixels;
		return IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + width + "x0/" + image;
	}

	private void showPages() {
		hideProgressDialog();
		if (images.isEmpty()) {
			handleExceptions(mPager, loadingDialog, "nodata");
			return;
		}
		mPager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
		mPager.setCurrentItem(startPosition, false);
	}

	private void openGrid() {
		Intent grid = new Intent(this, PhotoGalleryGridActivity.class);
		grid.putStringArrayListExtra("imageList", new ArrayList<String>(images));
		if (Utils.hasBundleValue(getIntent(), "title")) {
			grid.putExtra("title", String.valueOf(Utils.getBundleValue(getIntent(), "title")));
		}
		grid.putExtra("isChild", true);
		startActivity(grid);
	}

	@Override
	public void onDestroy() {
		if (galleryTask != null) {
			galleryTask.cancel(true);
		}
		super.onDestroy();
	}

	private class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return PhotoGalleryFragment.newFragmentInstance(imageUrl(images.get(position)), "", position, images.size());
		}

		@Override
		public int getCount() {
			return images.size();
		}
	}

	/**
	 * Reads the picture names of one gallery from the getgalleries feed (an array of items with
	 * an "image").
	 */
	private class GalleryLoadTask extends AsyncTask {

		private final String gid;

		GalleryLoadTask(String gid) {
			super(PhotoGalleryViewPagerActivity.this, false);
			this.gid = gid;
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("getgalleries") + "&uniqid=" + gid;
		}

		@Override
		protected Void doInBackground(String... params) {
			final ArrayList<String> loaded = new ArrayList<String>();
			try {
				String data = queryRESTurl(PhotoGalleryViewPagerActivity.this, params[0], offlineBody, loadingDialog);
				if (Utils.isNotEmpty(data)) {
					JSONArray items = new JSONArray(data);
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.optJSONObject(i);
						if (item != null && Utils.isNotEmpty(item.optString("image"))) {
							loaded.add(item.optString("image"));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					images.clear();
					images.addAll(loaded);
					startPosition = readStartPosition(getIntent(), images);
					showPages();
				}
			});
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
		}
	}
}
