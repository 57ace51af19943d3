/*
 * Shows the user's saved product favourites as a list, read through the database helper under the
 * "products" category, with a header above it that the app settings can configure. Content setup
 * runs on create and again on every resume: it wires item clicks, adds the header (only the first
 * time, guarded by headerAdded) and loads the list through query and requery. A tap opens the
 * product detail controller for the tapped row, while a detected swipe hands the row's unique id
 * to onCancelAlert instead. A restart reloads the list from the database.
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

public final class FavoritesProductsListActivity extends FavoritesListActivity {

	/**
	 * Rebuilds the content on every resume; a failure is printed and ignored so that
	 * super.onResume still runs, which the Android lifecycle requires.
	 */
	@Override
	protected void onResume() {
		try {
			mainContainer.setBackgroundColor(Color.TRANSPARENT);
			// Calling this again does not duplicate the header, because addHeaderView returns
			// early after the first call, but the click listener is reset and the list is queried
			// again.
			onCreateContentView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();

		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited activity and context fields are pointed at this instance before the
        // content is built.
        this.activity = this;
        mContext = this;
        onCreateContentView();
        hideProgressDialog();
    }

    @Override
    public void onCreateContentView() {
    	// The base class builds its content first; mainContainer and mListView used below are
    	// inherited fields.
    	super.onCreateContentView();
    	mainContainer.setBackgroundColor(Color.TRANSPARENT);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
            	try {
            		
            		// The adapter item id is narrowed to an int and mapped to the favourite's
            		// unique id; getUniqueId may throw ItemNotFoundException, which is caught and
            		// printed below.
            		int nId = NumberUtils.safeLongToInt(id);
            		String uniqueID = getUniqueId(nId);
            		// The same row event is read as a swipe (offer to cancel the favourite) or as
            		// a plain tap (open details), depending on the swipe detector.
            		if (swipeDetector.swipeDetected()) {
            			onCancelAlert(uniqueID);
            			
            		} else{
            			// An empty unique id makes the tap do nothing.
            			if (StringUtils.isNotEmpty(uniqueID)) {
            			// The detail screen class is looked up by name at run time through the
            			// controller factory rather than referenced directly.
            			Intent intent = new Intent(getActivity(),
                            Factory.of(Controller.class).getControllerClass(
                            "ProductDetailViewController"));
            			// These extra keys and values are what the detail screen receives;
            			// renaming them here changes that contract.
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

        // The header is added before query sets the adapter, because older ListView versions
        // reject addHeaderView once an adapter is set.
        addHeaderView();
        query();
    }

    /**
     * Title precedence is: the settings title (or the component name when categorised), then the
     * "title_header" intent extra, then a string resource whose name is the lowercased title. For
     * example, the title "Favorites" looks up string "favorites"; getIdentifier returns 0 when no
     * such resource exists, getString then throws, and the catch keeps the current text.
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
        // The header is styled and titled only when "app_has_header" is "yes", compared
        // case-insensitively; otherwise it is hidden.
        if (IPConstants.app_settings.containsKey("app_has_header")
                && IPConstants.getKeySafely("app_has_header").equalsIgnoreCase("yes")) {

            if (IPConstants.app_settings.containsKey("app_has_custom_header")
                    && IPConstants.getKeySafely("app_has_custom_header").equalsIgnoreCase("yes")) {

                // The returned view replaces tableHeader, so the header added at the end is the
                // customised one.
                tableHeader = CustomTableHeader.setBackGroundOfTableHeader(this.getActivity(),
                        tableHeader, "products");
            } else {

                tableHeader = CustomTableHeader.setBackGroundOfTableHeader(this.getActivity(),
                        tableHeader, null);
            }

            if (!isCategorised) {
                if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase")
                        && IPConstants.getKeySafely("app_std_title_header_uppercase")
                                .equalsIgnoreCase("yes")) {

                    tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_product_view_title")
                            .toUpperCase(Locale.getDefault()));
                } else {
                    tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_product_view_title"));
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
                // Font, size and colour are all read before any is applied, so a bad size or
                // colour value leaves all three at their layout defaults.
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

            // Even when hidden, the header is still added to the list below, so the list always
            // carries exactly one header view.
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
        Cursor localCursor;
        try {
            // Favourites are read only for the "products" category.
            localCursor = mDatabaseHelper.getFavorites("products");

            // An empty result hides the list and shows the "nofavorite" state in offlineBody.
            if (localCursor.getCount() == 0) {

                mListView.setVisibility(View.GONE);
                handleExceptions(offlineBody, loadingDialog, "nofavorite");
            } else if (localCursor.getCount() > 0) {
                // Cursor rows become mOfflineDataSet, and a new adapter is created on every
                // reload.
                mOfflineDataSet = converter(localCursor);
                mListView.setVisibility(View.VISIBLE);
                offlineBody.setVisibility(View.GONE);
                mListView.setAdapter(new ProductsArrayAdapter(getActivity(),
                        R.layout.products_list_row2, mOfflineDataSet));
            }
            // The cursor is handed to Utils.manageCursor after either branch; any exception during
            // the reload is printed and the visible list stays as it was.
            Utils.manageCursor(localCursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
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
