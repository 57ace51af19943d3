/*
 * Hosts a pager of voucher lists with one page per voucher status, headed either by a title page
 * indicator or by a row of tabs, depending on a setting. onCreate sets the layout, records this
 * instance in a static field, then runs onCreateContentView. That method builds the tabs, styles
 * the indicator, creates the pager adapter with its status order and picks which header to show.
 * Page-change listeners and the tab click listener keep mCurrentPage, the indicator and the tabs
 * in step. The tabs are built before any page change can fire, and selectTab indexes them by page
 * position.
 */
package com.zentetix.miacore.core;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VouchersViewPagerActivity extends ZenteTixListActivity {
	/**
	 * Each onCreate overwrites this reference, so getPagerActivity returns the most recently
	 * created instance, or null once that instance is destroyed.
	 */
	private static VouchersViewPagerActivity pagerActivity;
	private TitlePageIndicator mIndicator;
	private ViewPager mPager;
	protected int mCurrentPage = 0;
	private TabIndicatorView tivIndictor;
	private List<SingleTabView> currentTabs = new ArrayList<SingleTabView>();
	private int limit_tabs = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before onCreateContentView looks up its views.
		setContentView(R.layout.pageviewer_pagetitles_events,R.id.pageviewer_pagetitles_events);
		pagerActivity = this;
		onCreateContentView();
	}

	/**
	 * tabIndicatorLayout and dynamicTab are base-class fields that this method fills. The tab
	 * names come from VoucherListTabs, and every returned tab gets the shared click listener.
	 */
	private void generateVoucherTabs(){
		tabIndicatorLayout = (LinearLayout) findViewById(R.id.vtabs_container);
		dynamicTab = new DynamicTabView(getActivity());
		tabIndicatorLayout.addView(dynamicTab);
		currentTabs = dynamicTab.addTabs(VoucherListTabs.getTabNames(mContext),widthDevice,true, true);
		tivIndictor = ((TabIndicatorView) dynamicTab.findViewById(R.id.tivIndictor)) ;
		int len_tabs = currentTabs.size();
		if (len_tabs > 0 ){
			for (int i = 0; i < len_tabs;i++){
				currentTabs.get(i).setOnClickListener(tabClickListener);
			}
		}
	}

	@Override
	public void onCreateContentView() {
		// Any exception during setup is printed and swallowed, so the steps after the failing one
		// are skipped and the screen stays partly set up.
		try{
			generateVoucherTabs();
			if(IPConstants.app_settings.containsKey("app_custom_booking_activities_bg")){
				bgContainer.loadImage(IPConstants.getKeySafely("app_custom_booking_activities_bg"), true, null);
			}
			mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
			// The app_event_tabs_color key is read without a containsKey check.
			mIndicator.setBackgroundDrawable(new ColorDrawable(
					ColorParser.parseColor(
							IPConstants.app_settings
							.get("app_event_tabs_color"))));
			if(IPConstants.app_settings
					.containsKey("app_std_title_event_tabs_color"))
			{
				mIndicator.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
				mIndicator.setFooterColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
				mIndicator.setSelectedColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_event_tabs_color")));
			}
			mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
			mIndicator.setFooterIndicatorHeight(10.0f);
			mIndicator.setFooterLineHeight(5.0f);
			// The indicator and the pager each get their own PageListener, and both update the
			// page and the tabs.
			mIndicator.setOnPageChangeListener(new PageListener());
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setOnPageChangeListener(new PageListener());
			VouchersViewPagerAdapter adapter;
			adapter = new VouchersViewPagerAdapter(getSupportFragmentManager(), VoucherListTabs.getTitles(mContext));
			// Page order follows this list. With gifted vouchers on, it is 0, 3, 1, 2, so the
			// gifted page comes second. The adapter reads status by position, so its titles must
			// be in the same order.
			ArrayList<Integer> status = new ArrayList<Integer>();
			status.add(0); //listado disponible
			if (IPConstants.app_settings.containsKey("app_has_gifted_vouchers") && IPConstants.getKeySafely("app_has_gifted_vouchers").equalsIgnoreCase("YES")){
				status.add(3); //regalados
				limit_tabs = 3;
			}
			status.add(1);  //reedimidos
			status.add(2);  //vencidos
			adapter.setStatus(status);
			mPager.setAdapter(adapter);
			mIndicator.setViewPager(mPager);
			//alinear el paggertitles
			boolean indicator_as_bread_crumb = true;
			if (IPConstants.app_settings.containsKey("indicator_as_bread_crumb")){
				String separated_items = IPConstants.getKeySafely("indicator_as_bread_crumb");
				if (Utils.isNotEmpty(separated_items) && separated_items.equalsIgnoreCase("yes")){
					indicator_as_bread_crumb = false;
				}
			}
			int tabs_id = R.id.vtabs_container;
			if (indicator_as_bread_crumb){
				//muestro y ajusto el comportamiento normal del pagie indicator que son los breadcrumbs
				mIndicator.setVisibility(View.VISIBLE);
				tabIndicatorLayout.setVisibility(View.GONE);
			}else {
				//si debe aparecer como pagger title
				mIndicator.setVisibility(View.GONE);
				tabIndicatorLayout.setVisibility(View.VISIBLE);
				// With the tabs shown, both the pager and the offline body are moved below the tab
				// container.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPager.getLayoutParams();
				params.addRule(RelativeLayout.BELOW, tabs_id);
				mPager.setLayoutParams(params);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) offlineBody.getLayoutParams();
				layoutParams.addRule(RelativeLayout.BELOW, tabs_id);
				offlineBody.setLayoutParams(layoutParams);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null when no instance exists or the last one has been destroyed.
	 */
	public static VouchersViewPagerActivity getPagerActivity(){
		return pagerActivity;
	}

	@Override
	protected void onDestroy(){
		// The identity check stops the destruction of an older instance from clearing the
		// reference to a newer one.
		if (pagerActivity == this){
			pagerActivity = null;
		}
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private class PageListener extends ViewPager.SimpleOnPageChangeListener{
		@Override
		public void onPageSelected(int position){
			mCurrentPage = position;
			selectTab(position);
			mIndicator.setViewPager(mPager,position);
		}
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try{
				if (v instanceof SingleTabView){
					SingleTabView singleTab = (SingleTabView) v;
					// The tab tag holds its index as a String. The indicator moves only when the
					// tab's R.id.id tag is non-empty and the index is not negative, but
					// mCurrentPage is updated in every case. A tag that is not a String throws,
					// and the catch below absorbs it.
					int selectedIndex = Integer.valueOf((String) singleTab.getTag());
					if (Utils.isNotEmpty((String) singleTab.getTag(R.id.id)) && selectedIndex > -1){
						if (mIndicator != null ){
							mIndicator.setViewPager(mPager, selectedIndex);
						}
					}
					mCurrentPage = selectedIndex;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	private void selectTab(int index){
		if (tivIndictor != null ){
			// index must lie within currentTabs. The loop deselects all the other tabs.
			SingleTabView selectedTab = currentTabs.get(index);
			// The click listener is set again on every selection.
			selectedTab.setOnClickListener(tabClickListener);
			tivIndictor.setTabByIndex(index);
			selectedTab.setSelected(true);
			dynamicTab.invalidateTabIndicatorView(index);
			for (int i = 0; i < currentTabs.size() ;i++){
				if (i != index){
					currentTabs.get(i).setSelected(false);
				}
			}
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	/**
	 * The list hooks below do nothing in this activity, and getRowLayout returns 0.
	 */
	@Override
	public int getRowLayout() {
		return 0;
	}
	@Override
	public void setVariablesForDataSets() {
	}
	@Override
	public void populateListView(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataResult) {
	}
	@Override
	public void offlineListView() {
	}
	@Override
	public void resetParams() {
	}
}
