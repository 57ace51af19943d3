/*
 * Shows a swipeable list of booking days. onCreate reads the day names, the start page, a default
 * location and a session token from the launching Intent, and it sets the header title. onResume
 * then builds or refreshes a ViewPager of BookingViewPagerAdapter pages under a styled
 * TitlePageIndicator. A static reference to the running instance serves getPagerActivity.
 */
package com.zentetix.miacore.core;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public final class BookingViewPagerActivity 				extends ZenteTixActivity {
	
	private BookingViewPagerAdapter 	mAdapter;
	private ViewPager 					mPager;
	private TitlePageIndicator			indicator;
	private ArrayList<String> 			days;
	
    private HashMap<String,String>		loginMap = 	new HashMap<String,String>(5);
    private String						token;
    private String 						default_location;
    private int 						selectedDay;
    
    /**
     * Holds the instance created last; it is null before the first onCreate and after that
     * instance's onDestroy.
     */
    private static BookingViewPagerActivity pagerActivity;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Logger.onChannel(Channel.DEBUG, "# onCreate() "+getClass().getSimpleName());
		setContentView(R.layout.pageviewer_pagetitles_events, R.id.pageviewer_pagetitles_events);
		pagerActivity = this;
		String title = IPConstants.getKeySafely("app_std_booking_day_selector_view_title");  		
     	int nav_text_color 	= ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));
     	// The title text is shown when there is no app_navbar_uses_logo setting or when it equals
     	// NO, ignoring case; otherwise the header is left as it is.
     	if(!IPConstants.app_settings.containsKey("app_navbar_uses_logo")||IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO")==0 ){
     	 ableNavText(title, nav_text_color); }
     	// Add activity to Activity Holder
     	ActivitiesHolder.iActivities.add(pagerActivity);

     	
     	/* Append Intent Data */
     	default_location = getIntent().getStringExtra("default_location");
		days = getIntent().getStringArrayListExtra("days");
		
		selectedDay = getIntent().getIntExtra("selectedDay", 0);
		token   = 		getIntent().getStringExtra(UserData.KEY_TOKEN);
		// With no token in the Intent, the stored session is read, and its token is used only when
		// the map has more than one entry.
		if(Utils.isEmpty(token)){
			loginMap=			SessionProvider.sessionManager(this);
			if(loginMap.size()>1){	
				token	=	loginMap.get(UserData.KEY_TOKEN);	}
		}
	
    }	
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// This runs on every resume, so the pager is built or refreshed each time the activity
    	// comes back to the front.
    	onCreateContentView();
    }
    
    /** Create the Booking List View Pager Layout */
	@Override
	public void onCreateContentView() {		
		// Only NumberFormatException is caught; it ends the remaining setup for this pass without
		// closing the activity.
		try {
			indicator= (TitlePageIndicator)        	findViewById(R.id.indicator);
			// TitlePageIndicator Style
		    indicator.setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_booking_tabs_color"))));
		    indicator.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_booking_tabs_color")));
		    indicator.setSelectedColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_booking_tabs_color")));
		    indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
		    indicator.setFooterIndicatorHeight(10.0f);
		    indicator.setFooterLineHeight(5.0f);
		    indicator.setFooterColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_booking_tabs_color")));
		    
		    // No pager is set up when the Intent gave no days or an empty list.
		    if(days != null && days.size() > 0){    	    	
                mPager = (ViewPager)            findViewById(R.id.pager);
            	// The adapter is made once per pager. Later resumes only call
            	// notifyDataSetChanged, which asks the adapter's getItemPosition whether to keep
            	// or recreate each page; selectedDay picks the first page shown.
            	if (mPager.getAdapter() == null) {
	            	mAdapter = new BookingViewPagerAdapter(
	        				getSupportFragmentManager(), default_location, days, token);
	            	mPager.setAdapter(mAdapter);
	                indicator.setViewPager(mPager, selectedDay);
            	} else {
            		mPager.getAdapter().notifyDataSetChanged();
            	}
            }	    
		} catch (NumberFormatException e) {e.printStackTrace();}	    
		
	}
	
	public static BookingViewPagerActivity getPagerActivity() {		
		return pagerActivity;
	}
	
	@Override
	public void ableNavText(String title, int nav_text_color) {
			
		TextView titleView 	= (TextView) 	header.findViewById(R.id.text_center);
		ImageView logo		= (ImageView) header.findViewById(R.id.logo_container);
		logo.setVisibility(View.GONE);
		
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);		
		titleView.setTypeface(FontManager.getInstance(mContext).getFont(IPConstants.getKeySafely("app_std_navbar_title_font")));
		// The font size setting must hold text that Float.parseFloat accepts.
		titleView.setTextSize(Float.parseFloat(IPConstants.getKeySafely("app_std_navbar_title_font_size")));		
		titleView.setTextColor(nav_text_color);
		
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}	
	
	@Override
	public void onDestroy() {
		// Clearing only when the field still points here keeps a newer instance reachable if its
		// onCreate ran before this onDestroy.
		if (pagerActivity == this) { pagerActivity = null; }
		if (mManager != null)  { mManager.release(); }
	    if (mAdView != null)   { mAdView.release(); }
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
}
