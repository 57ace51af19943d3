package com.zentetix.miacore.core;

import com.zentetix.miacore.R;

/**
 * Favorites list for news (the favorites stored as "news"). A tap opens the controller
 * class registered as "NewsDetailViewController"; a swipe asks to remove the favorite.
 */
public final class FavoritesNewsListActivity extends FavoritesTypeListActivity {

	public FavoritesNewsListActivity() {
		super("news", "NewsDetailViewController", "news", "app_std_news_view_title");
	}

	@Override
	protected CustomArrayAdapter newAdapter() {
		return new NewsArrayAdapter(getActivity(), R.layout.news_list_row, mOfflineDataSet);
	}
}
