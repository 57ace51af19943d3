package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.R;

import java.util.ArrayList;

/**
 * The pages of the user's vouchers (VouchersViewPagerActivity), in the order of their voucher
 * status: available (0), gifted (3, only when app_has_gifted_vouchers is YES), redeemed (1),
 * expired (2).
 */
public final class VoucherListTabs {

	private VoucherListTabs() {
	}

	/** The pages' titles, for the title indicator. */
	public static ArrayList<String> getTitles(Context context) {
		ArrayList<String> titles = new ArrayList<String>();
		titles.add(context.getString(R.string.voucher_tab_available));
		if (IPConstants.getKeySafely("app_has_gifted_vouchers").equalsIgnoreCase("YES")) {
			titles.add(context.getString(R.string.voucher_tab_gifted));
		}
		titles.add(context.getString(R.string.voucher_tab_redeemed));
		titles.add(context.getString(R.string.voucher_tab_expired));
		return titles;
	}

	/** The same pages' names, for the tab strip. */
	public static ArrayList<String> getTabNames(Context context) {
		return getTitles(context);
	}
}
