/*
 * Builds a horizontal tab bar out of a MenuBuilder subclass, so the menu's items drive the
 * buttons. Adding an item creates its button, puts it in the bar with equal weight and stores it
 * as the item's action view; refreshButtons then copies each item's icon, title, visibility and
 * enabled state onto its button and marks the selected one. Taps and setSelectedItemId both go
 * through select, which asks the listener before selectedItemId moves. The first item added is
 * selected without asking the listener. When the menu's structure changes, buttons whose item is
 * gone are removed from the bar.
 */
package com.zentetix.miacore.widgets.bottomnavigationview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.view.menu.MenuBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab bar: one button a menu item (icon over label), at most getMaxItemCount() items. Each
 * item's action view is its button, which holds the label twice, R.id.smallLabel shown while the
 * item is not selected and R.id.largeLabel while it is. A tap asks the listener; when it answers
 * true the item becomes the selected one.
 */
public class BottomNavigationViewNew extends LinearLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(@NonNull MenuItem item);
    }

    /**
     * addInternal checks size() before adding, so with five items in the menu the sixth add throws
     * and that item is not created.
     */
    private static final int MAX_ITEM_COUNT = 5;
    /**
     * Selected buttons are drawn at alpha 1, and every other button at this value.
     */
    private static final float UNSELECTED_ALPHA = 0.6f;

    /**
     * Created in the constructor, so every add on getMenu() goes through ItemsMenu.addInternal and
     * builds a button.
     */
    private final ItemsMenu menu;
    /**
     * The buttons in the order they were added. removeStaleButtons compares them with the items'
     * action views to find the ones whose item was removed.
     */
    private final List<View> buttons = new ArrayList<>();
    private OnNavigationItemSelectedListener listener;
    /**
     * NO_ID until the first item is added. addInternal then sets it to that item's id.
     */
    private int selectedItemId = View.NO_ID;

    public BottomNavigationViewNew(Context context) {
        this(context, null);
    }

    public BottomNavigationViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Built after setOrientation, so buttons added to the bar are laid out side by side.
        menu = new ItemsMenu(context);
    }

    public Menu getMenu() {
        return menu;
    }

    public int getMaxItemCount() {
        return MAX_ITEM_COUNT;
    }

    public int getSelectedItemId() {
        return selectedItemId;
    }

    /**
     * Acts as a tap on the item with this id: the listener decides whether it becomes selected.
     * An unknown id does nothing.
     */
    public void setSelectedItemId(int itemId) {
        // findItem returns null for an id the menu does not hold, which is why an unknown id does
        // nothing.
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            select(item);
        }
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    private void select(MenuItem item) {
        // With no listener, every select succeeds. A listener that returns false leaves both
        // selectedItemId and the buttons as they were. Selecting the item that is already selected
        // still calls the listener.
        if (listener != null && !listener.onNavigationItemSelected(item)) {
            return;
        }
        // Only the id is stored. refreshButtons works out which button is selected by comparing
        // each item's id with it.
        selectedItemId = item.getItemId();
        refreshButtons();
    }

    /**
     * Only the structure is built here. The icon drawable and the label texts are filled in by
     * refreshButtons, which finds them by their ids.
     */
    private View createButton(final MenuItem item) {
        Context context = getContext();
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);

        ImageView icon = new ImageView(context);
        icon.setId(R.id.icon);
        // 24dp in pixels for the current screen: at a density of 2 this is 48 px, so the icon is
        // 48 by 48.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        button.addView(icon, new LayoutParams(iconSize, iconSize));

        FrameLayout labels = new FrameLayout(context);
        TextView smallLabel = new TextView(context);
        smallLabel.setId(R.id.smallLabel);
        smallLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        smallLabel.setSingleLine(true);
        // Both labels are centred in the same FrameLayout. Switching between them changes only
        // which one is visible, never their positions.
        labels.addView(smallLabel, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView largeLabel = new TextView(context);
        largeLabel.setId(R.id.largeLabel);
        largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        largeLabel.setSingleLine(true);
        labels.addView(largeLabel, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        button.addView(labels, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The listener captures this button's own item, so a tap selects that item through the
        // same path as setSelectedItemId.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(item);
            }
        });
        return button;
    }

    /**
     * Runs after every add and every menu change, and rewrites the whole state of every button
     * from its item.
     */
    private void refreshButtons() {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            View button = item.getActionView();
            // Skips any item that has no action view at that moment.
            if (button == null) {
                continue;
            }
            boolean selected = item.getItemId() == selectedItemId;
            ((ImageView) button.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
            TextView smallLabel = (TextView) button.findViewById(R.id.smallLabel);
            TextView largeLabel = (TextView) button.findViewById(R.id.largeLabel);
            smallLabel.setText(item.getTitle());
            largeLabel.setText(item.getTitle());
            // INVISIBLE rather than GONE, so the FrameLayout keeps measuring both labels and the
            // button does not change size when the selection moves.
            smallLabel.setVisibility(selected ? INVISIBLE : VISIBLE);
            largeLabel.setVisibility(selected ? VISIBLE : INVISIBLE);
            button.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
            // GONE takes a hidden item's button out of the layout, and the remaining weighted
            // buttons share its width.
            button.setVisibility(item.isVisible() ? VISIBLE : GONE);
            button.setEnabled(item.isEnabled());
        }
    }

    /**
     * The menu behind the bar: every item added gets its button, and any change to an item
     * (icon, title, visibility) redraws the buttons.
     */
    private class ItemsMenu extends MenuBuilder {

        ItemsMenu(Context context) {
            super(context);
        }

        @Override
        protected MenuItem addInternal(int group, int id, int categoryOrder, CharSequence title) {
            // Checked before super.addInternal, so a call that throws leaves the menu and the bar
            // unchanged.
            if (size() >= MAX_ITEM_COUNT) {
                throw new IllegalArgumentException("Maximum number of items supported by BottomNavigationViewNew is " + MAX_ITEM_COUNT);
            }
            MenuItem item = super.addInternal(group, id, categoryOrder, title);
            View button = createButton(item);
            buttons.add(button);
            // Width 0 with weight 1 makes the buttons split the bar equally: three buttons in 360
            // px get 120 px each.
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            item.setActionView(button);
            // The first item added becomes selected directly, without the listener being asked.
            if (selectedItemId == View.NO_ID) {
                selectedItemId = item.getItemId();
            }
            // Fills in the new button's icon and title and updates the other buttons' selected
            // look.
            refreshButtons();
            return item;
        }

        @Override
        public void onItemsChanged(boolean structureChanged) {
            // Keeps MenuBuilder's own handling, then brings the bar in line with the menu.
            super.onItemsChanged(structureChanged);
            if (buttons != null) {
                // Buttons are removed only when the menu reports that its structure changed. Other
                // changes just refresh the buttons.
                if (structureChanged) {
                    removeStaleButtons();
                }
                refreshButtons();
            }
        }

        /**
         * Walks the list backwards, so remove(i) does not shift entries that have not been checked
         * yet.
         */
        private void removeStaleButtons() {
            for (int i = buttons.size() - 1; i >= 0; i--) {
                View button = buttons.get(i);
                boolean inMenu = false;
                for (int j = 0; j < size(); j++) {
                    // Compares by identity: a button stays only while some item still has that
                    // exact view as its action view.
                    if (getItem(j).getActionView() == button) {
                        inMenu = true;
                        break;
                    }
                }
                if (!inMenu) {
                    buttons.remove(i);
                    // Removes the button from the bar as well as from the list, and the remaining
                    // buttons then share its width.
                    BottomNavigationViewNew.this.removeView(button);
                }
            }
        }
    }
}
