package com.zentetix.miacore.core;

import com.zentetix.miacore.R;

/**
 * Favorites list for video galleries (the favorites stored as "videogallery"). A tap opens the controller
 * class registered as "VideoDetailViewController"; a swipe asks to remove the favorite.
 */
public final class FavoritesVideosListActivity extends FavoritesTypeListActivity {

	public FavoritesVideosListActivity() {
		super("videogallery", "VideoDetailViewController", "videogallery", "app_std_videogallery_view_title");
	}

	@Override
	protected CustomArrayAdapter newAdapter() {
		return new VideoGalleriesArrayAdapter(getActivity(), R.layout.galleries_list_row, mOfflineDataSet);
	}
}
