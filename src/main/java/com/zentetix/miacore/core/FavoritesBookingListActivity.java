/*
 * Shows the user's saved booking favourites in the shared favourites list and opens a booking's
 * detail screen when a row is tapped. onCreate and every onResume run onCreateContentView, which
 * reads the login session and default location, installs the row click handler, adds the header
 * and calls query. query and onRestart both go through requery, which reloads the "booking"
 * favourites into mOfflineDataSet and a fresh BookingArrayAdapter. A tap that follows a swipe asks
 * to remove the favourite instead of opening it.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public final class FavoritesBookingListActivity extends FavoritesListActivity {
    private String selectedDay = "";
    private String default_location;
    /**
     * Session values from SessionProvider, refreshed on every onCreateContentView; the token entry
     * is forwarded to the detail screen.
     */
    private HashMap<String, String> loginMap = new HashMap<String, String>(5);

    /**
     * Rebuilding the content ahead of super.onResume reloads the list each time the screen comes
     * back to the front; failures are only logged, so resuming still completes.
     */
    @Override
    protected void onResume() {
        try {
            mainContainer.setBackgroundColor(0x00000000);
            onCreateContentView();
        } catch (Exception e) {
            e.printStackTrace();

        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = FavoritesBookingListActivity.this;
        mContext = FavoritesBookingListActivity.this;

        onCreateContentView();
        hideProgressDialog();

    }

    /**
     * Each call replaces the row click listener rather than adding another one, then reloads the
     * list through query.
     */
    @Override
    public void onCreateContentView() {
        mainContainer.setBackgroundColor(0x00000000);
        try {
            loginMap = SessionProvider.sessionManager(FavoritesBookingListActivity.this);
            if (loginMap.size() == 0) {

            }
            default_location = mAppPreference.getString("default_location_id");
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // The long id is narrowed with safeLongToInt and used as the data-set index for
                // getUniqueId and getWeekDay; a failed lookup or a non-numeric weekday is only
                // logged, so the tap does nothing.
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                    final int location = NumberUtils.safeLongToInt(id);
                    try {
                        final String UNIQUEID = getUniqueId(location);
                        if (swipeDetector.swipeDetected()) {
                            onCancelAlert(UNIQUEID);
                        } else {
                            String dayOfWeek = "";
                            {
                                // getWeekdays returns eight entries with index 0 empty and Sunday
                                // at 1, hence the +1: a stored weekday of "2" reads daysName[3],
                                // Tuesday in an English locale, so stored weekdays run from 0 to
                                // 6.
                                String[] daysName = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
                                selectedDay = getWeekDay(location);
                                if ((selectedDay != null && selectedDay.length() > 0) && !selectedDay.equalsIgnoreCase(""))
                                    dayOfWeek = Utils.capitalizeFirstLetters(daysName[Integer.valueOf(selectedDay) + 1]);
                            }

                            // Rows without a unique id are ignored. The extras mark the detail
                            // screen as opened from a favourite at day position 0 and carry the
                            // session token, which is null when the session map has none.
                            if (StringUtils.isNotEmpty(UNIQUEID)) {
                                Intent intent = new Intent(FavoritesBookingListActivity.this, BookingDetailActivity.class);

                                intent.putExtra("from_favorite", "yes");
                                intent.putExtra("uniqueid", UNIQUEID);
                                intent.putExtra("full_detail", true);
                                intent.putExtra("dayOfWeek", dayOfWeek);
                                intent.putExtra("selectedDay", selectedDay);
                                intent.putExtra("defaultLocation", default_location);
                                intent.putExtra("dayPosition", 0);
                                intent.putExtra(UserData.KEY_TOKEN, loginMap.get(UserData.KEY_TOKEN));

                                intent.putExtra("isChild", true);
                                startActivity(intent);
                            }

                        }
                    } catch (ItemNotFoundException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            addHeaderView();
            query();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when headerAdded is already set, so the header is inflated and attached at
     * most once per instance. With app headers enabled, the title comes from the booking list
     * setting, or from component when isCategorised, and is optionally upper-cased. A
     * "title_header" extra overrides both.
     */
    @Override
    public void addHeaderView() {

        if (headerAdded) return;
        headerAdded = true;
        
        {
            tableHeader=(LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);
            tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);
            tableHeader.setVisibility(View.VISIBLE);
            tvHeaderTitle.setVisibility(View.VISIBLE);
            if (IPConstants.app_settings.containsKey("app_has_header") && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {
                if (IPConstants.app_settings.containsKey("app_has_custom_header") && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes")) {
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "scheduler");
                }
                else {
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
                }
                if (!isCategorised)
                {
                    if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes"))
                    {
                        tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_booking_list_view_title").toUpperCase(Locale.getDefault()));
                    }
                    else
                    {
                        tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_booking_list_view_title"));
                    }
                }
                else
                {
                    if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes"))
                    {
                        tvHeaderTitle.setText(component.toUpperCase(Locale.getDefault()));
                    }
                    else
                    {
                        tvHeaderTitle.setText(Utils.capitalizeFirstLetters(component));
                    }
                }
                if (Utils.isNotEmpty(getIntent().getStringExtra("title_header")))
                    tvHeaderTitle.setText(getIntent().getStringExtra("title_header"));

                try {
                    // Treats the lower-cased title as a string resource name, so a title
                    // "Bookings" becomes the localized string named bookings. When no such
                    // resource exists, getIdentifier yields 0, getString throws, and the title
                    // stays unchanged.
                    tvHeaderTitle.setText(getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(tvHeaderTitle.getText().toString().toLowerCase(), "string", getContext().getPackageName())));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String app_std_faqs_title_header_font = IPConstants.getKeySafely("app_std_title_header_font");
                    // If the size setting is missing or not a number, parseInt throws before any
                    // styling is applied, so font, size and colour all keep their layout defaults.
                    int app_std_faqs_title_header_size = Integer.parseInt(IPConstants.getKeySafely("app_std_title_header_size"));
                    int app_std_faqs_title_header_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
                    tvHeaderTitle.setTypeface(FontManager.getInstance(getContext()).getFont(app_std_faqs_title_header_font));
                    tvHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, app_std_faqs_title_header_size);
                    tvHeaderTitle.setTextColor(app_std_faqs_title_header_color);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // With headers disabled the header is hidden, but it is still added to the list
                // below.
                tableHeader.setVisibility(View.GONE);
                try {
                    mListView.removeHeaderView(tableHeader);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mListView.addHeaderView(tableHeader);
        }
    }

    
    /**
     * Reads the "weekday" value of the row at index arg. The ItemNotFoundException thrown for a
     * null or empty data set is caught inside the method, as is an out-of-range index, and the
     * method then returns an empty string. A row without the key yields null.
     */
    public String getWeekDay(int arg) throws ItemNotFoundException {
    	ConcurrentHashMap<String,String> booking = new ConcurrentHashMap<String,String>();
    	try{
    	if(mOfflineDataSet==null || mOfflineDataSet.size()==0){
    		throw new ItemNotFoundException();
    	}
    
    	
        if(mOfflineDataSet!= null && mOfflineDataSet.size()>0 )
        {
        	booking = mOfflineDataSet.get(arg);
        }
        return booking.get("weekday");
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return "";
    }

    @Override
    public void onRestart(){
        super.onRestart();
        activity = FavoritesBookingListActivity.this;
        mContext = FavoritesBookingListActivity.this;

        requery();
    }

    @Override
    public void query() {
        requery();
    }

    /**
     * With no booking favourites, the list is hidden and the "nofavorite" message is shown through
     * handleExceptions. Otherwise converter copies the rows into mOfflineDataSet before the cursor
     * goes to manageCursor, and a new adapter replaces the old one. The connection flag and "fao"
     * are passed on to BookingArrayAdapter unchanged.
     */
    @Override
    public void requery() {

        final Cursor cursor = mDatabaseHelper.getFavorites("booking");

        Log("COUNT: " + cursor.getCount());
        if(cursor.getCount() == 0){
        	mListView.setVisibility(View.GONE);
            handleExceptions(offlineBody,loadingDialog,"nofavorite");
        }
        else {
            mOfflineDataSet = converter(cursor);
            mListView.setAdapter(new BookingArrayAdapter(getActivity(), R.layout.booking_list_row, mOfflineDataSet,haveNetConnection(),"fao"));
            mListView.setVisibility(View.VISIBLE);
            offlineBody.setVisibility(View.GONE);
        }
        Utils.manageCursor(cursor);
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
