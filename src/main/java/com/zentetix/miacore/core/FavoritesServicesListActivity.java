/*
 * Shows the user's saved service favourites as a list, read through the database helper under the
 * "services" category, with a header whose look is driven by the app settings. Content setup runs
 * on create and on each resume; it wires item clicks, adds the header once (guarded by
 * headerAdded) and fills the list through query and requery. A plain tap opens the service detail
 * controller with the row's unique id, and a detected swipe passes that id to onCancelAlert.
 * Unlike the parent's default path, content setup here does not call super.onCreateContentView,
 * and requery lets exceptions escape to its caller.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class FavoritesServicesListActivity extends FavoritesListActivity {

	/**
	 * Each resume rebuilds the content; errors, including ones that escape requery, are printed so
	 * that super.onResume is still reached.
	 */
	@Override
	protected void onResume() {
		try {
			mainContainer.setBackgroundColor(Color.TRANSPARENT);
			// The header is not added twice, because addHeaderView returns early once headerAdded
			// is set; the listener and the query do run again.
			onCreateContentView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();

		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited activity and context fields point at this instance before content setup
        // starts.
        this.activity = this;
        mContext = this;
        onCreateContentView();
        hideProgressDialog();
    }

    @Override
    public void onCreateContentView() {
    	mainContainer.setBackgroundColor(Color.TRANSPARENT);
    	try{
    		
    		getIntent().getStringExtra("name");
    		
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}
    	disableNavText();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            	try {
            		
            		// The long item id is narrowed to an int and resolved to a unique id;
            		// ItemNotFoundException from the lookup is caught and printed.
            		int nId = NumberUtils.safeLongToInt(id);
            		String uniqueID = getUniqueId(nId);
            		// A swipe on the row offers to cancel the favourite; otherwise the row is
            		// opened.
            		if (swipeDetector.swipeDetected()) {
            			onCancelAlert(uniqueID);
            			
            		} else{
            			// No screen opens when the unique id is empty.
            			if (StringUtils.isNotEmpty(uniqueID)) {

            			// The detail controller class is resolved by name through the factory at
            			// run time.
            			Intent intent = new Intent(getActivity(),
                            Factory.of(Controller.class).getControllerClass(                            
                            "ServiceDetailViewController"));
            			// The detail screen receives these extra keys; they must stay the same on
            			// both sides.
            			intent.putExtra("from_favorite", "yes");
            			intent.putExtra("uniqueid", uniqueID);
            			intent.putExtra("isChild",  true);
            			startActivity(intent);

            			}
        			}
                } catch (ItemNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // The header goes in before query sets the adapter, since older ListView versions refuse
        // header views after setAdapter.
        addHeaderView();
        query();

    }

    /**
     * The title comes from the settings (or from the component name when categorised), can be
     * overridden by the "title_header" extra, and is finally swapped for a string resource named
     * after the lowercased title. For example, "Services" looks up string "services"; if it is
     * missing, getIdentifier gives 0, getString throws, and the text is kept.
     */
    @Override
    public void addHeaderView() {
        // Check that we haven't already created the header view
        if (headerAdded) {
            return;
        }
        // We're creating it
        headerAdded = true;
        tableHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.cc_table_header, null);

        tvHeaderTitle = (MarqueeTextView) tableHeader.findViewById(R.id.table_title_header);
        tableHeader.setVisibility(View.VISIBLE);
        tvHeaderTitle.setVisibility(View.VISIBLE);
        // Styling and titling happen only when "app_has_header" is "yes" in any case; any other
        // value hides the header.
        if (IPConstants.app_settings.containsKey("app_has_header")
                && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {

            if (IPConstants.app_settings.containsKey("app_has_custom_header")
                    && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes")) {

                // The call returns the header view, and that returned view replaces tableHeader.
                tableHeader = CustomTableHeader.setBackGroundOfTableHeader(this.getActivity(),
                        tableHeader, "services");
            } else {

                tableHeader = CustomTableHeader.setBackGroundOfTableHeader(this.getActivity(),
                        tableHeader, null);
            }

            if (!isCategorised) {
                if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
                        && IPConstants.getKeySafely("app_std_title_header_uppercase")
                                .equalsIgnoreCase("yes")) {

                    tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_services_view_title")
                            .toUpperCase(Locale.getDefault()));
                } else {
                    tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_services_view_title"));
                }
            } else {
                if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
                        && IPConstants.getKeySafely("app_std_title_header_uppercase")
                                .equalsIgnoreCase("yes")) {
                    tvHeaderTitle.setText(this.component.toUpperCase(Locale.getDefault()));
                } else {

                    tvHeaderTitle.setText(Utils.capitalizeFirstLetters(this.component));
                }

            }
            
            
			if (Utils.isNotEmpty(getIntent().getStringExtra("title_header"))) {
				tvHeaderTitle.setText(getIntent().getStringExtra("title_header"));
			}
            
            
            try {
                tvHeaderTitle.setText(getContext().getResources().getString(
                        getContext().getApplicationContext().getResources()
                                .getIdentifier(tvHeaderTitle.getText().toString().toLowerCase(),
                                        "string", getContext().getPackageName())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            try{
            	String font = IPConstants.getKeySafely("app_std_title_header_font");
                // Nothing is applied until font, size and colour have all been read, so one bad
                // value leaves every header style at its default.
                int   size =  Integer.parseInt(IPConstants.getKeySafely("app_std_title_header_size")) ;
                int color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_header_color"));
                tvHeaderTitle.setTypeface(FontManager.getInstance(getContext()).getFont(font));
                tvHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                tvHeaderTitle.setTextColor(color);                
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
        } else {

            // A hidden header is still added at the end, so the list keeps exactly one header
            // view.
            tableHeader.setVisibility(View.GONE);

            try {
                mListView.removeHeaderView(tableHeader);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        mListView.addHeaderView(tableHeader);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        this.activity = this;
        mContext = this;
        requery();
    }

    @Override
    public void query() {
        requery();

    }

    @Override
    public void requery() {
        // There is no try block here, so an exception from the database or the adapter reaches the
        // caller: onResume catches it, but onCreate and onRestart do not.
        Cursor localCursor = mDatabaseHelper.getFavorites("services");
        // With no service favourites, the list is hidden and offlineBody shows the "nofavorite"
        // state.
        if (localCursor.getCount() == 0) {

            mListView.setVisibility(View.GONE);
            handleExceptions(offlineBody, loadingDialog, "nofavorite");
        } else if (localCursor.getCount() > 0) {
            // Rows are converted into mOfflineDataSet and shown through a fresh
            // ServicesArrayAdapter on every reload.
            mOfflineDataSet = converter(localCursor);
            mListView.setVisibility(View.VISIBLE);
            offlineBody.setVisibility(View.GONE);
            mListView.setAdapter(new ServicesArrayAdapter(getActivity(),
                    R.layout.services_list_row2, mOfflineDataSet));
        }
        Utils.manageCursor(localCursor);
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
