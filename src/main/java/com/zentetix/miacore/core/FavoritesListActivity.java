/*
 * Base for the favourites screens: builds a styled ListView in code from app settings, places it
 * in the favourites layout and handles removing a favourite. Subclasses supply query, requery and
 * their own content building, while the stub overrides here leave the parent list activity's row
 * layout, data-set and offline hooks empty. A touch listener records swipes so click handlers can
 * tell a swipe from a tap. A long press leads to onCancelAlert, which deletes the favourite on
 * confirmation and calls requery.
 */
package com.zentetix.miacore.core;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentetix.miacore.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class FavoritesListActivity extends ZenteTixListActivity {

    public LinearLayout mainContainer;
    /**
     * Installed as the list's touch listener in setUI; click handlers ask it whether the last
     * gesture was a swipe.
     */
    protected SwipeDetector swipeDetector;
    public boolean headerAdded = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isChild=false;
        try {
            // getExtras returns null when the intent has no extras, so the call throws and the
            // plain layout is used.
            isChild = getIntent().getExtras().getBoolean("have_navigation_bar");
        } catch (Exception e) {
            e.printStackTrace();
            isChild = false;
        }

        if (isChild) {
            setContentView(R.layout.favorites_list_view_layout, R.id.favorites_list_body_container);
        } else {
            setContentView(R.layout.favorites_list_view_layout);
        }{
            ableNavTextColor(getResources().getString(R.string.favorite_cancel_alert_title), ColorParser.parseColor("#333333"),  FontManager.getInstance(mContext).getFont(""));
            headerAdded = true;
        }
        setUI();

    }

    /**
     * UI
     */
    private void setUI() {
        // The list is created in code and appended to favorites_list_body_container. A
        // NumberFormatException from the border radius or row space setting ends the method early,
        // skipping every later step such as the swipe listener, the ErrorView lookup and setAd.
        try {
            int newBackGroundColor ;
            int app_std_box_border_color ;
            int boderSize = 2;
            int app_std_radius = Integer.parseInt(IPConstants.getKeySafely("app_std_border_radius"));
            mainContainer = (LinearLayout) findViewById(R.id.favorites_list_body_container);
            mListView = new ListView(getActivity());

            mListView.setId(R.id.favorites_list_view);
            mListView.setHeaderDividersEnabled(false);
            int mLineSpace = 1;
            if (IPConstants.app_settings.containsKey("app_std_table_row_space"))
                mLineSpace = Integer.parseInt(IPConstants.getKeySafely("app_std_table_row_space"));

            // A missing separator setting or the value "clear" gives a transparent divider; any
            // other value is parsed as a colour.
            if (IPConstants.app_settings.containsKey("app_std_table_row_separator_color")) {
                if (IPConstants.getKeySafely("app_std_table_row_separator_color").equalsIgnoreCase("clear")) {
                    ColorDrawable d = new ColorDrawable(0);
                    mListView.setDivider(d);

                } else {

                    ColorDrawable d = new ColorDrawable(ColorParser.parseColor(IPConstants.getKeySafely("app_std_table_row_separator_color")));
                    mListView.setDivider(d);

                }
            } else {
                ColorDrawable d = new ColorDrawable(0);
                mListView.setDivider(d);
            }

            // Unless the table is full width, the list gets a "round_top" shape with the
            // configured radius, background colour and a border of size 2. A colour setting of
            // "clear" means transparent.
            if (!IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")) {
                if (IPConstants.getKeySafely("app_std_box_border_color").equalsIgnoreCase("clear")) {
                    app_std_box_border_color = 0;
                }
                else {
                    app_std_box_border_color = ColorParser.parseColor(IPConstants.getKeySafely("app_std_box_border_color"));
                }
                if (IPConstants.getKeySafely("app_std_bg_table_color").equalsIgnoreCase("clear"))
                    newBackGroundColor = 0;
                else
                    newBackGroundColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_bg_table_color"));
                GradientDrawable shape = CustomGradientDrawable.getShapedDrawable(app_std_radius, newBackGroundColor, app_std_box_border_color, boderSize, "round_top");
                mListView.setBackgroundDrawable(shape);
            } else
                mListView.setBackgroundColor(0);

            // Divider height is the row space setting, 1 by default, so a transparent divider acts
            // as a gap between rows.
            mListView.setDividerHeight(mLineSpace);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Boxed tables get margins of 10 on the top and sides and a small padding inside the
            // border; full-width tables get neither.
            if (!IPConstants.getKeySafely("app_std_table_full_width").equalsIgnoreCase("yes")) {

                lp.setMargins(10, 10, 10, 0);
                mListView.setPadding(1, 1, 1, 3);
            } else {
                lp.setMargins(0, 0, 0, 0);
                mListView.setPadding(0, 0, 0, 0);
            }
            mListView.setScrollingCacheEnabled(false);
            mListView.setCacheColorHint(0);
            mListView.setFadingEdgeLength(0);

            mListView.setSelector(R.drawable.list_selector);
            // Overrides the MATCH_PARENT height given to the constructor, so the list wraps its
            // rows.
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            mListView.setLayoutParams(lp);
            swipeDetector=new SwipeDetector();
            mListView.setOnTouchListener(swipeDetector);
            mListView.setLongClickable(true);
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                // Both branches open the removal alert, so any long press asks to remove the
                // favourite. Returning true consumes the press, so the row's click handler does
                // not also run.
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long id) {

                    try {
                        final String UNIQUEID = getUniqueId(NumberUtils.safeLongToInt(id));
                        if (swipeDetector.swipeDetected()) {
                                onCancelAlert(UNIQUEID);

                        } else {
                                onCancelAlert(UNIQUEID);

                        }
                    } catch (ItemNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

            mainContainer.addView(mListView);

            offlineBody = (ErrorView) findViewById(R.id.eView);
            offlineBody.setVisibility(View.GONE);
            setAd();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public int getRowLayout() {
        // no need
        return 0;
    }
    
    @Override
    public void onCreateContentView() {
        // uses that of the subclass.
    }
    
    @Override
    public void resetParams() {
        // no need
    }
    
    @Override
    public void setVariablesForDataSets() {
        // no need
    }
    
    @Override
    public void offlineListView()
    {
        // no need
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public abstract void query();

    /**
     * Called again after a favourite is deleted, so it must rebuild the list from the database.
     */
    public abstract void requery();

    protected void onCancelAlert(final String uniqueid) {

        // Only show the alert while the activity is not finishing
        if(!isFinishing()){
            // When this activity is hosted inside another, getParent is non-null and the dialog is
            // built on that parent.
            AlertDialog.Builder dialog = new AlertDialog.Builder((getParent()!=null)?getParent():this);
            dialog.setTitle(getResources().getString(R.string.favorite_cancel_alert_title));
            dialog.setMessage(getResources().getString(R.string.favorite_cancel_alert_message));
            dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // "Yes" removes the favourite (of the type it was stored with), then reloads the list.
                    android.database.Cursor favorite = mDatabaseHelper.getDetailByUniqueId("app_favorites", uniqueid);
                    // When no favourite row matches the id, nothing is deleted, but the list is
                    // still reloaded.
                    if (favorite.moveToFirst()) mDatabaseHelper.deleteFavorite(uniqueid, favorite.getString(favorite.getColumnIndex("type")));
                    favorite.close();
                    requery();
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet) {
        //No need
    }

}
