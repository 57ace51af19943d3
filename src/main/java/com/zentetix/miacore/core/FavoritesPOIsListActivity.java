package com.zentetix.miacore.core;

import com.zentetix.miacore.R;

/**
 * Favorites list for points of interest (the favorites stored as "poi"). A tap opens the controller
 * class registered as "POIDetailViewController"; a swipe asks to remove the favorite.
 */
public final class FavoritesPOIsListActivity extends FavoritesTypeListActivity {

	public FavoritesPOIsListActivity() {
		super("poi", "POIDetailViewController", "poi", "app_std_points_of_interest_view_title");
	}

	@Override
	protected CustomArrayAdapter newAdapter() {
		return new LocationsPOIArrayAdapter(getActivity(), R.layout.locations_list_row, mOfflineDataSet);
	}
}
