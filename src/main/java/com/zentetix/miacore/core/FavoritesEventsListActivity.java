/*
 * Shows the user's saved event favourites and opens an event's detail screen when a row is tapped.
 * onCreate and every onResume rebuild the content, which installs the click handler, adds the
 * header once and runs query. query and onRestart reload the "events" favourites into
 * mOfflineDataSet and a fresh EventsArrayAdapter. A tap that follows a swipe asks to remove the
 * favourite instead of opening it.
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
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class FavoritesEventsListActivity extends FavoritesListActivity {

    /**
     * Rebuilding before super.onResume reloads the list whenever the screen returns; errors are
     * only logged.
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
        activity = FavoritesEventsListActivity.this;
        mContext = FavoritesEventsListActivity.this;

        onCreateContentView();
        hideProgressDialog();

    }

    /**
     * Runs the base version first, then replaces the row click listener and reloads the list.
     */
    @Override
    public void onCreateContentView() {
        super.onCreateContentView();
        mainContainer.setBackgroundColor(0x00000000);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The row id, narrowed to int, indexes the data set for getUniqueId; only
            // ItemNotFoundException is caught, and it leaves the tap without effect.
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
                final int location = NumberUtils.safeLongToInt(id);
                try {
                    final String UNIQUEID = getUniqueId(location);
                    if (swipeDetector.swipeDetected()) {
                        onCancelAlert(UNIQUEID);
                    } else {
                        if (StringUtils.isNotEmpty(UNIQUEID)) {
                            // The detail activity class is resolved by name through the Controller
                            // factory. The intent carries only the unique id and the favourite and
                            // child flags.
                            Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("EventDetailViewController"));

                            intent.putExtra("from_favorite", "yes");
                            intent.putExtra("uniqueid", UNIQUEID);
                            intent.putExtra("isChild", true);

                            startActivity(intent);
                        }

                    }
                } catch (ItemNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        addHeaderView();
        query();
    }

    /**
     * Inflates and attaches the header at most once per instance. With headers enabled, the title
     * comes from the events view setting, or from component when isCategorised. A "title_header"
     * extra overrides it, and a string resource named like the lower-cased title replaces it when
     * one exists.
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
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, "events");
                }
                else {
                    tableHeader = CustomTableHeader.setBackGroundOfTableHeader(getActivity(), tableHeader, null);
                }
                if (!isCategorised)
                {
                    if (IPConstants.app_settings.containsKey("app_std_title_header_uppercase") && IPConstants.getKeySafely("app_std_title_header_uppercase").equalsIgnoreCase("yes"))
                    {
                        tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_events_view_title").toUpperCase(Locale.getDefault()));
                    }
                    else
                    {
                        tvHeaderTitle.setText(IPConstants.getKeySafely("app_std_events_view_title"));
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
                    tvHeaderTitle.setText(getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(tvHeaderTitle.getText().toString().toLowerCase(), "string", getContext().getPackageName())));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    String app_std_faqs_title_header_font = IPConstants.getKeySafely("app_std_title_header_font");
                    // A missing or non-numeric size setting throws before the font is set, leaving
                    // font, size and colour at their defaults.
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
     * Re-binds activity and mContext to this instance and reloads the favourites when the screen
     * is restarted.
     */
    @Override
    public void onRestart(){
        super.onRestart();
        activity = FavoritesEventsListActivity.this;
        mContext = FavoritesEventsListActivity.this;
        requery();
    }

    @Override
    public void query() {
        requery();
    }

    /**
     * Zero event favourites hides the list and shows the "nofavorite" message. Otherwise the rows
     * are copied into mOfflineDataSet and shown with a new EventsArrayAdapter. The cursor is
     * passed to manageCursor in both cases.
     */
    @Override
    public void requery() {
        final Cursor cur = mDatabaseHelper.getFavorites("events");
        if(cur.getCount() == 0){
        	mListView.setVisibility(View.GONE);
            handleExceptions(offlineBody,loadingDialog,"nofavorite");
        } else if (cur.getCount() > 0) {
            mOfflineDataSet = converter(cur);
            mListView.setVisibility(View.VISIBLE);
            offlineBody.setVisibility(View.GONE);
           mListView.setAdapter(new EventsArrayAdapter(getActivity(), R.layout.events_list_row2, mOfflineDataSet));
        }
        Utils.manageCursor(cur);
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
