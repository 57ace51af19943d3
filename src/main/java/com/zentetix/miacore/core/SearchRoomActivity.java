/*
 * Hotel room search screen. The user picks a city in a separate screen, check-in and check-out
 * dates from one shared DatePicker, and a guest count, and the search then starts
 * HotelListActivity with those values. The chosen dates are stored as Calendar tags on
 * checkin_day_label and checkout_day_label. updateCheckin and updateCheckout set those tags, and
 * the date rows and the search button read them back. initCalendar seeds them with today and today
 * plus two days, and picking a check-in date moves check-out to two days later. The search button
 * checks that check-out follows check-in and that a city is present, then formats both dates as
 * year-MM-dd.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.zentetix.miacore.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class SearchRoomActivity extends ZenteTixActivity {
	/**
	 * One picker serves both date rows; each row installs its own listener on it before showing
	 * it.
	 */
	private DatePicker calendar;
	private LinearLayout checkin_container, checkout_container;
	private TextView checkin_label, checkout_label, checkin_day_label, checkout_day_label;
	private String controller_args;
	private EditText search_view;
	private TextView title,checkin_day_number,checkin_month_name,checkout_day_number,checkout_month_name,person_label,person_count_display;
	private Button person_plus,person_minus,search_btn;
	private ImageView search_icon;
	
	private HashMap<String, Object> values;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        onCreateContentView();
	}
	
	@Override
	public void onCreateContentView() {
		setContentView(R.layout.search_room_layout, R.id.container);
		hideProgressDialog();
		
		calendar = new DatePicker(this, null);
		
		title = (TextView) findViewById(R.id.title);
		checkin_label = (TextView) findViewById(R.id.checkin_label);
		checkout_label = (TextView) findViewById(R.id.checkout_label);
		person_label = (TextView) findViewById(R.id.personLabel);
		search_view = (EditText) findViewById(R.id.search);
		search_icon = (ImageView) findViewById(R.id.search_icon);

		IconDrawable _icon = new IconDrawable(mContext, Iconify.IconValue.fa_search);
		_icon.color(ColorParser.parseColor("9a9a9a"));
		search_icon.setImageDrawable(_icon);
		
		// The launching intent must carry extras; a null getExtras() throws here.
		controller_args = getIntent().getExtras().getString("controller_args");

		
		
        // The city is chosen in SearchRoomViewActivity rather than typed here; its answer arrives
        // in onActivityResult.
        search_view.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick (View view) {
				Intent intent = new Intent(SearchRoomActivity.this, SearchRoomViewActivity.class); 
				SearchRoomActivity.this.startActivityForResult(intent, 100); 
			}
		});
        
		checkin_container = (LinearLayout) findViewById(R.id.checkin_container);
		checkout_container = (LinearLayout) findViewById(R.id.checkout_container);
		
		checkin_day_label = (TextView) findViewById(R.id.checkin_day_label);
		checkin_day_number = (TextView) findViewById(R.id.checkin_day_number);
		checkin_month_name = (TextView) findViewById(R.id.checkin_month_name);
		
		checkout_day_label = (TextView) findViewById(R.id.checkout_day_label);
		checkout_day_number = (TextView) findViewById(R.id.checkout_day_number);
		checkout_month_name = (TextView) findViewById(R.id.checkout_month_name);
		
		person_minus = (Button) findViewById(R.id.personMinus);
		person_plus = (Button) findViewById(R.id.personPlus);
		person_count_display = (TextView) findViewById(R.id.personCountDisplay);
		
        person_minus.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick (View view) {
				subPerson();
				
			}
		});
        person_plus.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick (View view) {
				addPerson();
				
			}
		});
        
        search_btn = (Button) findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick (View view) {
				// Dates are checked before the city, so when both are invalid only the date error
				// is shown.
				if(!isValidDate((Calendar)checkin_day_label.getTag(),(Calendar)checkout_day_label.getTag())) {
					showDatePickerError();
				}
				else {
					String pax = null;
					
					
					String city = search_view.getText().toString();
					// An empty field shows the city error and returns without starting a search.
					if(city == null || city.length() == 0) {
						showCityPickerError();
						return;
					}

					Calendar ci_cal = (Calendar)checkin_day_label.getTag();
					Calendar co_cal = (Calendar)checkout_day_label.getTag();

					// MONTH is zero-based, hence +1, and is padded to two digits. Index 2 becomes
					// "3", then "03". DAY_OF_MONTH is padded too: day 5 becomes "05". mm ends up
					// holding the check-in month and dd the check-out month.
					String dd=null,mm = null;

					// months are zero-padded to two digits
					dd = String.valueOf(ci_cal.get(Calendar.MONTH)+1);
					mm = (dd.length() == 1 ? ("0".concat(dd)) : dd);

					dd =  String.valueOf(co_cal.get(Calendar.MONTH)+1);
					dd = (dd.length() == 1 ? ("0".concat(dd)) : dd);

					// Both strings take the form year-MM-dd, built from the padded month and day
					// parts.
					String fromDate = ci_cal.get(Calendar.YEAR)+"-"+mm+"-"+String.format(Locale.US, "%02d", ci_cal.get(Calendar.DAY_OF_MONTH));
					String toDate =  co_cal.get(Calendar.YEAR)+"-"+dd+"-"+String.format(Locale.US, "%02d", co_cal.get(Calendar.DAY_OF_MONTH));
					// pax is sent as the displayed text, not as a number.
					pax = person_count_display.getText().toString();

					// All values are passed as String extras, and network is a fixed value.
					Intent _i = new Intent(mContext, HotelListActivity.class);
					_i.putExtra("city", city);
					_i.putExtra("network","myroomnetwork");

					_i.putExtra("checkin_date", fromDate);
					_i.putExtra("checkout_date", toDate);
					_i.putExtra("pax", pax);
					startActivity(_i);

				}
				
			}
		});
        
        checkin_container.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick (View view) {
				// Picking a check-in date stores it and sets check-out to two days later,
				// replacing whatever check-out was chosen before.
				calendar.setOnSelectedDateListener(new DatePicker.OnSelectedDateListener() {
					
					@Override
					public void onSelectedDate(Calendar selectedDate) {
						updateCheckin(selectedDate);
						// The clone stops the two-day add from also moving the check-in date,
						// because updateCheckin stored selectedDate itself as the tag.
						Calendar date = (Calendar)selectedDate.clone();
						date.add(Calendar.DAY_OF_YEAR,2);
						updateCheckout(date);
					}
				});
				// The picker opens on the currently stored check-in date.
				calendar.setStartDate((Calendar)checkin_day_label.getTag());
				calendar.show();
			}
		});

        checkout_container.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick (View view) {
				calendar.setOnSelectedDateListener(new DatePicker.OnSelectedDateListener() {
					
					@Override
					public void onSelectedDate(Calendar selectedDate) {
						// Only check-out changes here; its order against check-in is not checked
						// until the search button is pressed.
						updateCheckout(selectedDate);
					}
				});
				calendar.setStartDate((Calendar)checkout_day_label.getTag());
				calendar.show();
			}
		});
        
        
        
        
		
        // Seeds both date tags, which the click handlers above cast straight to Calendar.
        initCalendar();
		applySettings();
	}
	
    private void applySettings() {
    	FontManager fm = FontManager.getInstance(mContext);
    	
    	fm.getFont("HelveticaNeue-Italic.otf");
    	Typeface f_ll = fm.getFont("HelveticaNeue-LightLight.otf");	
    	Typeface f_lr = fm.getFont("HelveticaNeue-LightRegular.otf");
    	Typeface f_lm = fm.getFont("HelveticaNeue-LightMedium.otf");
    	
    	title.setTypeface(f_ll);
    	search_view.setTypeface(f_ll);
    	
    	checkin_label.setTypeface(f_ll);
    	checkout_label.setTypeface(f_ll);
    	
    	checkin_day_label.setTypeface(f_lr);
    	checkout_day_label.setTypeface(f_lr);
    	
    	checkin_month_name.setTypeface(f_lr);
    	checkout_month_name.setTypeface(f_lr);
    	
    	checkin_day_number.setTypeface(f_lm);
    	checkout_day_number.setTypeface(f_lm);
    	
    	person_label.setTypeface(f_ll);
    	person_count_display.setTypeface(f_ll);
    	person_plus.setTypeface(f_ll);
    	person_minus.setTypeface(f_ll);
    	search_btn.setTypeface(f_ll);
	}
    
    /**
     * Example: display 2 gives count 1, which is shown, and minus greys out. Display 1 gives count
     * 0, so the text stays 1 and minus greys out again. Only the backgrounds change and the button
     * still responds; the count > 0 test is what keeps the value from dropping below 1.
     */
    private void subPerson() {
    	int count = Integer.parseInt(person_count_display.getText().toString()) - 1;
    	
    	if(count > 0) {
    		person_count_display.setText(String.valueOf(count));
    		person_plus.setBackgroundResource(R.drawable.person_btn_normal);
    	}
    	
    	if(count < 2) {
    		person_minus.setBackgroundResource(R.drawable.person_btn_disabled);
    	}
    }
    
    /**
     * Display 98 becomes 99. At 99 the next press computes 100, leaves the text at 99 and greys
     * out plus; subPerson restores the plus background.
     */
    private void addPerson() {
    	int count = Integer.parseInt(person_count_display.getText().toString()) + 1;

    	if(count < 100) {
    		person_count_display.setText(String.valueOf(count));
    		person_minus.setBackgroundResource(R.drawable.person_btn_normal);
    	}
    	else {
    		person_plus.setBackgroundResource(R.drawable.person_btn_disabled);
    	}
    }
    
    /**
     * The test is strict: equal instants return false. Both arguments come from the label tags and
     * must be non-null.
     */
    private boolean isValidDate(Calendar checkin, Calendar checkout) {
    	
    	checkin.getTime();
    	checkout.getTime ();
    	
    	if(checkout.after(checkin)) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    private void initCalendar() {
    	// Keeps the current time of day, so both dates carry the clock time; only year, month and
    	// day reach the search intent.
    	Calendar currentDate = Calendar.getInstance(Locale.getDefault());
    	updateCheckin(currentDate);
    	
    	Calendar deadlineDate = Calendar.getInstance(Locale.getDefault());
    	deadlineDate.add(Calendar.DAY_OF_YEAR,2);
    	updateCheckout(deadlineDate);
    }
    
    private void showDatePickerError() {
        showErrorDialog(mContext.getString(R.string.book_room_check_date));
    }

    private void showCityPickerError() {
        showErrorDialog(mContext.getString(R.string.book_room_missing_city));
    }
    
    /**
     * The Calendar passed in is stored as the tag itself, not as a copy, so later changes to that
     * object also change the stored check-in.
     */
    private void updateCheckin(Calendar date) {
    	// Day and month names follow the device locale and are upper-cased for display.
    	String dayname = date.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.SHORT,Locale.getDefault());
    	checkin_day_label.setText(dayname.toUpperCase());
    	
    	String monthname = date.getDisplayName(Calendar.MONTH,Calendar.LONG,Locale.getDefault());
    	checkin_month_name.setText(monthname.toUpperCase());
    	
    	int daynumber = date.get(Calendar.DAY_OF_MONTH);
    	checkin_day_number.setText(String.valueOf(daynumber));
    	
    	checkin_day_label.setTag(date);
    }
    
    private void updateCheckout(Calendar date) {
    	String dayname = date.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.SHORT,Locale.getDefault());
    	checkout_day_label.setText(dayname.toUpperCase());
    	
    	String monthname = date.getDisplayName(Calendar.MONTH,Calendar.LONG,Locale.getDefault());
    	checkout_month_name.setText(monthname.toUpperCase());
    	
    	int daynumber = date.get(Calendar.DAY_OF_MONTH);
    	checkout_day_number.setText(String.valueOf(daynumber));
    	
    	checkout_day_label.setTag(date);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int SEARCH_RESULT = 100;

        // The answer from SearchRoomViewActivity is recognised by a result code of 100, and its
        // title extra becomes the search text; a missing title leaves the field unchanged.
        if (resultCode == SEARCH_RESULT && data != null) { 
            String ttl = data.getExtras().getString("title");

            if(ttl != null) {
                search_view.setText(ttl);
            }
        }     
    	super.onActivityResult(requestCode, resultCode, data); 
    }

}
