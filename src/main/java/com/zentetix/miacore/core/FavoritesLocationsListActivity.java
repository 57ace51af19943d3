package com.zentetix.miacore.core;

import com.zentetix.miacore.R;

/**
 * Favorites list for locations (the favorites stored as "location"). A tap opens the controller
 * class registered as "LocationDetailAdvancedViewController"; a swipe asks to remove the favorite.
 */
public final class FavoritesLocationsListActivity extends FavoritesTypeListActivity {

	public FavoritesLocationsListActivity() {
		super("location", "LocationDetailAdvancedViewController", "locations", "app_std_locations_view_title");
	}

	@Override
	protected CustomArrayAdapter newAdapter() {
		return new LocationsPOIArrayAdapter(getActivity(), R.layout.locations_list_row, mOfflineDataSet);
	}
}
