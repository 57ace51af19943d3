package com.zentetix.miacore.core;

import com.zentetix.miacore.R;

/**
 * Favorites list for shop products (the favorites stored as "ecommerce_product"). A tap opens the controller
 * class registered as "ProductDetailAdvancedViewController"; a swipe asks to remove the favorite.
 */
public final class FavoritesEComProductsListActivity extends FavoritesTypeListActivity {

	public FavoritesEComProductsListActivity() {
		super("ecommerce_product", "ProductDetailAdvancedViewController", "products", "app_std_product2_view_title");
	}

	@Override
	protected CustomArrayAdapter newAdapter() {
		return new ProductsArrayAdapter(getActivity(), R.layout.products_list_row2, mOfflineDataSet);
	}
}
