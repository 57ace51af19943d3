/*
 * Feeds BookingListFragment pages to a ViewPager, one per entry in the day-name list, with that
 * name as the page title. Each page also gets a zero-based weekday number with Sunday as 0, plus
 * the default location, its position and the session token. getItemPosition lets a
 * notifyDataSetChanged keep the pages whose title is still in the list.
 */
package com.zentetix.miacore.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public final class BookingViewPagerAdapter extends FragmentStatePagerAdapter {
	
	private final ArrayList<String>		mDays;
    private Calendar 					mCalendar;
    private final String			    token;
    private final String				default_location;
    
    public BookingViewPagerAdapter(FragmentManager fm, 
    								String default_location,  ArrayList<String> mDays, String token) {        	
        super(fm);        
           
        this.mDays = mDays;
        this.default_location = default_location;       
        this.token = token;
    }
    
    @Override
    public Fragment getItem(int i) {    	    	
    	mCalendar = new GregorianCalendar();
    	DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
    	List<String> weekDays = Arrays.asList(dfs.getWeekdays());
    	int day = 0;
    	switch (i) {    	
    		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0 to 6;
    		// a Wednesday, 4, gives 3.
    		case 0:	day = mCalendar.get(Calendar.DAY_OF_WEEK) - 1; break; // Today
    		case 1: day = getWeekDayForPositionOne(); 			   break; // Tomorrow
    		// getWeekdays() puts an empty string at index 0 and Sunday at index 1. In an English
    		// locale, Monday sits at 2 and gives 1, and a name missing from the locale's list
    		// gives -2.
    		default: day = weekDays.indexOf(mDays.get(i)) - 1; 	   break; // Rest of Days
    		
    	}
    	int pos = i % mDays.size();
    	
    	String day_no = Utils.capitalizeFirstLetter(mDays.get(pos));
        return BookingListFragment.newInstance(default_location, day_no, day, i, token );
    }
    
    /** 
     * Position 1 here is "Tomorrow": today's DAY_OF_WEEK equals
     * tomorrow's zero-based weekday, except on Saturday (7),
     * where tomorrow is Sunday and 0 is returned.
     */
    private int getWeekDayForPositionOne() {
    	int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
    	if(weekDay != Calendar.SATURDAY) {
	    	weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
    	} else {
    		weekDay = 0; //force to 0!
    	}
    	return weekDay;		
	}

    @Override
    public int getCount() {
        return mDays.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {        	
    	return mDays.get(position % mDays.size());
    }
  
    /**
     * Returns the adapter's own list field, so changes made to it show up in getCount and in the
     * page titles.
     */
    public ArrayList<String> getPageTitles() {
        return mDays;
    } 	
    
    public void setCount(int count) {        	
    	// Only a count between 1 and the list size triggers a refresh; getCount still reports the
    	// list size.
    	if (count > 0 && count <= mDays.size()) {        		
    		notifyDataSetChanged();
	    }
    }
   
    @Override
    public int getItemPosition(Object object) {        	        	
    	// Position of the fragment's day among the page titles
    	String title = ((BookingListFragment)object).getTitle();
    	int position = mDays.indexOf(title);
		if (position >= 0) {
			return position;
		} else {
			return POSITION_NONE;//Not present, recreate
		}     	
    }
   
}
