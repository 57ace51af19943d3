package com.zentetix.miacore.core;

import com.zentetix.miacore.R;

/**
 * Favorites list for staff members (the favorites stored as "staff"). A tap opens the controller
 * class registered as "StaffDetailViewController"; a swipe asks to remove the favorite.
 */
public final class FavoritesStaffListActivity extends FavoritesTypeListActivity {

	public FavoritesStaffListActivity() {
		super("staff", "StaffDetailViewController", "staffs", "app_std_staff_view_title");
	}

	@Override
	protected CustomArrayAdapter newAdapter() {
		return new StaffsArrayAdapter(getActivity(), R.layout.staffs_list_row, mOfflineDataSet);
	}
}
