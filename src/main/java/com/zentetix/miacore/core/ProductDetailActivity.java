/*
 * Shows one product: onCreate starts ProductDetailTask for the uniqueID with the scroll view
 * hidden. The task fills detailMap and productMap from getproducts when haveNet is set, or from
 * the local products table otherwise. It then posts onCreateContentView to the UI thread, which
 * fills the views, share and favourite buttons and shows the scroll view again. When nothing
 * loads, only the progress dialog is hidden and the content stays hidden.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plain product detail (productdetailviewcontroller; the advanced one is
 * EComProductDetailActivity): name, subtitle, price, picture and text of the product of the
 * "uniqueid" extra, with share, favourite and the purchase bar of PayPalPaymentActivity. The
 * product comes from getproducts, or from the local database when offline; opened from the
 * favourites ("from_favorite") it has no add-to-favourites button.
 */
public class ProductDetailActivity extends PayPalPaymentActivity {

	private ProductDetailTask productDetailTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		detailView = setContentView(R.layout.products_details_view_layout2, R.id.product_main_scroll_container);
		setScrollView();

		// Without the extra, uniqueID keeps whatever value it already holds; if that is empty, no
		// load starts.
		if (getIntent().hasExtra("uniqueid")) {
			uniqueID = getIntent().getStringExtra("uniqueid");
		}

		if (Utils.isNotEmpty(uniqueID)) {
			showProgressDialog();
			// Kept hidden until onCreateContentView makes it visible once the product has loaded.
			mScrollView.setVisibility(View.GONE);
			productDetailTask = new ProductDetailTask();
			String detailUrl = productDetailTask.setupRequest();
			mAppPreference.putString("detail_view_url", detailUrl);
			productDetailTask.run(detailUrl);
		} else {
			hideProgressDialog();
		}
	}

	@Override
	public void onCreateContentView() {
		// Falls back to "title"; when both are null, the name text is empty and the share map gets
		// no Title.
		final String name = detailMap.get("name") != null ? detailMap.get("name") : detailMap.get("title");
		// The name goes in the nav bar only when there is no app_navbar_uses_logo setting or it
		// equals "NO" in any case.
		if (!IPConstants.app_settings.containsKey("app_navbar_uses_logo") || IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
			ableNavText(name, ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
		}
		// the purchase bar goes above this padding view
		this.scrollViewBottomPadResId = R.id.buy_now_view_pad;
		// The pad view id is set before the parent's content view is built, which uses it for the
		// purchase bar.
		super.onCreateContentView();

		TextView nameView = (TextView) detailView.findViewById(R.id.name);
		TextView subtitleView = (TextView) detailView.findViewById(R.id.subtitle);
		TextView priceView = (TextView) detailView.findViewById(R.id.price);
		MIAWebView textView = (MIAWebView) detailView.findViewById(R.id.text);

		nameView.setText(name != null ? name : "");
		// The title colour is applied only when the setting is non-empty and not "clear".
		if (IPConstants.getKeySafely("app_std_title_color").length() > 0 && !IPConstants.getKeySafely("app_std_title_color").equalsIgnoreCase("clear")) {
			nameView.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_color")));
		}
		setTextOrHide(subtitleView, detailMap.get("subtitle"));
		// Prefers mSymboledEndPrice when it is non-empty, else the raw "price"; the view is hidden
		// when both are empty.
		setTextOrHide(priceView, Utils.isNotEmpty(mSymboledEndPrice) ? mSymboledEndPrice : detailMap.get("price"));
		String text = detailMap.get("text");
		// A null text loads an empty page instead of failing.
		textView.loadDataWithBaseURL(null, text != null ? text : "", "text/html", "UTF-8", null);

		LinearLayout progressBar = (LinearLayout) detailView.findViewById(R.id.id_progressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}

		String image = detailMap.get("image");
		ImageView pic = (ImageView) detailView.findViewById(R.id.pic);
		if (Utils.isNotEmpty(image) && pic != null) {
			// the picture as wide as the screen, e.g. .../1080x0/<image>
			String imageUrl = IPConstants.getKeySafely("base_cdn") + getResources().getString(R.string.user_id) + "/" + getDeviceWidth() + "x0/" + image;
			Glide.with(getContext()).load(imageUrl).centerCrop().into(pic);
		}

		addShareButton(name);
		addFavoritesButton();

		hideProgressDialog();
		// Shown only here, after every view has been filled.
		mScrollView.setVisibility(View.VISIBLE);
	}

	private void setTextOrHide(TextView view, String text) {
		if (Utils.isNotEmpty(text)) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void addShareButton(final String name) {
		LinearLayout shareButton = (LinearLayout) detailView.findViewById(R.id.share_button);
		ClickableLayout share = new ClickableLayout(getActivity(), "share");
		share.setTexts(IPConstants.getKeySafely("icon_share"), R.string.std_link_share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Id and contentId both carry uniqueID; the other keys are added only when there
				// is a value, e.g. no Url when urlBuilder returns an empty string.
				HashMap<String, Object> shareMap = new HashMap<String, Object>();
				shareMap.put("Id", uniqueID);
				if (name != null) {
					shareMap.put("Title", name);
				}
				String url = Utils.urlBuilder(detailMap.get("url"));
				if (Utils.isNotEmpty(url)) {
					shareMap.put("Url", url);
				}
				if (detailMap.get("subtitle") != null) {
					shareMap.put("Description", detailMap.get("subtitle"));
				}
				if (detailMap.get("image") != null) {
					shareMap.put("Image", detailMap.get("image"));
				}
				if (adMap != null) {
					shareMap.put("adMap", adMap);
				}
				shareMap.put("sectionId", "products");
				shareMap.put("contentId", uniqueID);
				sharePanel = new SharePanel(ProductDetailActivity.this);
				sharePanel.updateContents(shareMap);
				sharePanel.open();
			}
		});
		// Cleared first so building the screen again leaves one share button.
		shareButton.removeAllViews();
		shareButton.addView(share);
	}

	private void addFavoritesButton() {
		LinearLayout addFavorite = (LinearLayout) detailView.findViewById(R.id.add_favorites_button);
		addFavorite.removeAllViews();
		// No button when the product is already a favourite or the screen was opened from the
		// favourites list.
		if (mDatabaseHelper.isFavoriteExist(uniqueID, "products") || Utils.hasBundleValue(getIntent(), "from_favorite")) {
			addFavorite.setVisibility(View.GONE);
			return;
		}
		addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
		addFavouriteBtn.setTexts(IPConstants.getKeySafely("icon_star"), R.string.std_link_add_favorites);
		addFavouriteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ProductDetailActivity.this.getIntent();
				// Stores the intent's extras as JSON, not detailMap; a false result from
				// addFavorites shows the already-saved toast.
				if (mDatabaseHelper.addFavorites(JSONUtils.HashMapToJSONObject(Utils.getBundleValues(intent)), "products")) {
					addedToFavToast();
				} else {
					existedInFavToast();
				}
			}
		});
		addFavorite.addView(addFavouriteBtn);
	}

	@Override
	protected void onDestroy() {
		// The task is null when no uniqueID was given, hence the check.
		if (productDetailTask != null) {
			productDetailTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Loads the product: from getproducts when online (and caches it), else from the local
	 * database; then builds the screen on the UI thread.
	 */
	private class ProductDetailTask extends AsyncTask {

		ProductDetailTask() {
			super(ProductDetailActivity.this.getActivity(), false);
		}

		@Override
		public String setupRequest() {
			// E.g. uniqueID 42 with currency EUR gives the getproducts URL followed by
			// &uniqid=42&currency=EUR&app_version=2.
			return getBaseUrl("getproducts") + "&uniqid=" + uniqueID + "&currency=" + getDefCurrency() + "&app_version=2";
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {
		}

		@Override
		protected Void doInBackground(String... uri) {
			Logger.onChannel(Channel.DEBUG, "# PRODUCT DETAIL URL: " + uri[0]);
			boolean loaded = false;
			// An online load that returns no product does not try the database; it ends at the
			// !loaded branch below.
			if (haveNet) {
				MultiProductObject product = parseJSONWithMultiProducts(queryRESTurl(getActivity(), uri[0], offlineBody, loadingDialog));
				// Both maps are replaced before the check, so a failed online load leaves them
				// empty.
				detailMap = new ConcurrentHashMap<String, String>();
				productMap = new ConcurrentHashMap<String, String>();
				if (product != null && product.getDataArray().size() > 0) {
					// Only the first data item is used, and productMap takes the first products
					// item when there is one.
					detailMap.putAll((Map) product.getDataArray().get(0));
					if (product.getProductsArray() != null && product.getProductsArray().size() > 0) {
						productMap.putAll((Map) product.getProductsArray().get(0));
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onCreateContentView();
						}
					});
					loaded = true;
					// The product is written to the local table after the screen build is posted,
					// so the offline branch can read it later.
					mDatabaseHelper.createOrUpdate(product.getDataArray(), mGalleryImages, QueryFactory.TABLE_NAME_PRODUCTS, "yes");
				}
			} else {
				Cursor cursor = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_PRODUCTS, uniqueID);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						// Only the first converted row is used; when converter returns no rows,
						// loaded stays false.
						CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = converter(cursor);
						productMap = new ConcurrentHashMap<String, String>();
						if (rows.size() > 0) {
							detailMap = rows.get(0);
							loaded = true;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onCreateContentView();
								}
							});
						}
					}
					// Runs whenever a cursor was returned, including one with no rows.
					Utils.manageCursor(cursor);
				}
			}
			// Without a product, only the dialog is hidden; the scroll view stays GONE.
			if (!loaded) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgressDialog();
					}
				});
			}
			return null;
		}
	}
}
