/*
 * Shows a stamp card as a grid of cells and a redeem button, all configured from the component's
 * "lc_args" JSON, and keeps the card's progress through LCDataWrapper. onCreateView reads the
 * configuration and loads, resumes or creates the card; onViewCreated then runs style(), which
 * derives sizes from display metrics, and bind(), which sets up the button and the grid adapter.
 * Tapping a locked cell or the button opens a PIN screen. When the fragment resumes, it reads that
 * screen's result from ObjectStore and checks the PIN against the card's private key. A correct
 * PIN either unlocks the requested number of stamps or marks the card used. When every stamp is
 * unlocked, a dialog lets the user use the card now or keep it ready, and either choice replaces
 * it with a fresh card.
 */
package com.zentetix.miacore.components.lccard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.actions.BaseAction;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component state falls into three groups: the parsed configuration fields, filled once in
 * onCreateView; the pixel sizes computed in style(); and the card JSON, which onResume and the
 * dialog listeners change and then hand to wrapper for storage.
 */
public class LCCardComponent extends MIABaseComponent {

    private LinearLayout root;
    private RecyclerView list;
    private CardView button;
    private JSONObject main_style;
    private JSONObject ui_configuration;
    private JSONObject styles;
    private JSONObject redeemed_action;
    private JSONObject user_data;
    private JSONArray card_redeem_values;
    private JSONArray style_cells;
    private JSONObject style_collection;
    private JSONObject style_redeem_button;
    private JSONObject style_pop_up;
    private JSONArray card_custom_cells;
    private String card_standard_template;
    private String card_private_key;
    /**
     * Number of cells in the grid, the size of each freshly created card, and the limit checked
     * when stamps are added in onResume.
     */
    private int card_stamps_count;
    /**
     * Current card; its "unlocked_items" array has one entry per cell, and an "unlock_date" of "0"
     * marks a cell that is still locked. The "redeemed", "saved_date" and "used_date" strings hold
     * its state.
     */
    private JSONObject card;
    private JSONObject defaultStyle;
    private int inter_line_spacing = 0;
    private int inter_item_spacing = 0;
    /**
     * After style() rotates them, these arrays hold pixel values in Android's left, top, right,
     * bottom order, ready for setPadding.
     */
    private int[] edge_insets = new int[]{0, 0, 0, 0};
    private int[] collection_paddings = new int[]{0, 0, 0, 0};
    private int[] button_paddings = new int[]{0, 0, 0, 0};
    /**
     * Per-cell margin and square side length in pixels, computed by style() and read by LCAdapter
     * each time it creates a view holder.
     */
    private float grid_item_margin = 0;
    private float grid_item_width = 0;
    private LCDataWrapper wrapper;
    /**
     * Completion dialog; showFinishedPopup() calls hideDialog() before building a new one, so this
     * field tracks only the latest.
     */
    private LCDialog lcDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        try {
            // Each read is wrapped because a missing intermediate object makes the chained call
            // throw a NullPointerException, which selects the empty fallback. A missing final key
            // instead makes optJSONObject return null without reaching the catch.
            main_style = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("main_style");
        } catch (Exception e) {
            main_style = new JSONObject();
        }

        try {
            user_data = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("user_data");
        } catch (Exception e) {
            user_data = new JSONObject();
        }

        try {
            ui_configuration = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("ui_configuration");
        } catch (Exception e) {
            ui_configuration = new JSONObject();
        }

        try {
            styles = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("styles");
        } catch (Exception e) {
            styles = new JSONObject();
        }

        try {
            redeemed_action = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("redeemed_action");
            // Tags the action with this component's name before raiseAction() runs it; if
            // redeemed_action is absent, put throws and an empty action is used instead.
            redeemed_action.put("from", onNameRequested());
        } catch (Exception e) {
            redeemed_action = new JSONObject();
        }

        try {
            card_redeem_values = main_style.optJSONObject("redeem_button").optJSONArray("redeem_values");
        } catch (Exception e) {
            card_redeem_values = new JSONArray();
        }

        try {
            card_private_key = user_data.optString("private_key");
        } catch (Exception e) {
            card_private_key = null;
        }

        try {
            // Parsed through Float so a value such as "10.0" gives 10 cells; a missing or
            // non-numeric count gives 0 cells.
            card_stamps_count = (int) Float.parseFloat(ui_configuration.optString("count"));
        } catch (Exception e) {
            card_stamps_count = 0;
        }

        try {
            card_standard_template = ui_configuration.optString("cell_identifier");
        } catch (Exception e) {
            card_standard_template = "";
        }

        try {
            card_custom_cells = ui_configuration.optJSONArray("custom_cells");
        } catch (Exception e) {
            card_custom_cells = new JSONArray();
        }

        try {
            style_cells = styles.optJSONArray("cells");
        } catch (Exception e) {
            style_cells = new JSONArray();
        }

        try {
            style_collection = styles.optJSONObject("collection");
        } catch (Exception e) {
            style_collection = new JSONObject();
        }

        try {
            style_redeem_button = styles.optJSONObject("redeem_button");
        } catch (Exception e) {
            style_redeem_button = new JSONObject();
        }


        try {
            style_pop_up = styles.optJSONObject("pop_up");
        } catch (Exception e) {
            style_pop_up = new JSONObject();
        }

        try {
            // Any missing level along this path throws and leaves an empty default style, which
            // getButtonStyle() later copies before overlaying the state styles.
            defaultStyle = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("styles").optJSONObject("redeem_button").optJSONObject("default_style").optJSONObject("#");
        } catch (Exception e) {
            defaultStyle = new JSONObject();
        }

        // Inflated without attaching; the framework adds root to the container once onCreateView
        // returns it.
        root = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.lc_card_layout, container, false);
        list = (RecyclerView) root.findViewById(R.id.list);
        button = (CardView) root.findViewById(R.id.button);
        wrapper = new LCDataWrapper(getContext());

        //need to retrieve card

        JSONObject data = getMiaBaseContainer().getContextManager().get();

        if (data != null) {
            // An absent "loadedConfig" gives an empty string, which fails to parse and leaves card
            // null, so one of the branches below supplies the card.
            if (data.optString("loadedConfig") != null) {
                try {
                    card = new JSONObject(data.optString("loadedConfig"));
                } catch (Exception e) {
                    card = null;
                }
            }
        }

        // A new card is created and stored only when no card is given and none is still in
        // progress; otherwise the uncompleted card that wrapper returns is resumed.
        if (card == null && !wrapper.hasUncompletedCards()) {
            card = wrapper.initializeNewCard(card_stamps_count, card_standard_template, card_custom_cells);
            wrapper.setCard(card);
            wrapper.storeCards();
        } else {
            if (card == null) {
                card = wrapper.getUncompleteCard();
            }
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // style() must run before bind(): it computes grid_item_width and grid_item_margin, which
        // the adapter reads when creating cells, and bind() uses the same column count.
        componentIsReady();

        style();
        // The pair -1, -1 tells bind() to create the layout manager and adapter from scratch.
        bind(-1, -1);
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The PIN screen's result comes back through the object store under "dismissSegueData", so
        // it is checked on every resume and applied only when a card and wrapper exist.
        ObjectStore os = new ObjectStore(getContext());

        if (os.contains("dismissSegueData") && os.get("dismissSegueData", String.class) != null) {
            if (card != null && wrapper != null) {

                String dismissSegueData = os.get("dismissSegueData", String.class);

                try {
                    JSONObject dismissSegueDataJSON = new JSONObject(dismissSegueData);
                    JSONObject pin_form = dismissSegueDataJSON.optJSONObject("pin_form");
                    // The entry is removed right after parsing so the same PIN result is not
                    // applied again on the next resume.
                    os.remove("dismissSegueData");

                    String pin = pin_form.optString("pin");

                    // The presence of "number_of_stamps" selects the stamping flow; without it,
                    // the PIN is taken as a request to use the card.
                    if (pin_form.has("number_of_stamps") && pin_form.optString("number_of_stamps") != null) {

                        int number_of_stamps = (int) Float.parseFloat(pin_form.optString("number_of_stamps"));

                        // The PIN is compared with the card's private key ignoring case.
                        if (pin.equalsIgnoreCase(card_private_key)) {
                            //private key valid
                            int stamps = card_stamps_count;
                            JSONArray unlocked_items = card.optJSONArray("unlocked_items");

                            int used = 0;

                            // Counts cells whose unlock_date is not "0". New stamps are written
                            // from index used onward, so unlocked cells are expected to form a
                            // prefix of the array.
                            for (int i = 0; i < unlocked_items.length(); i++) {
                                JSONObject item = unlocked_items.optJSONObject(i);
                                boolean isUnlocked = !(item.optString("unlock_date").equalsIgnoreCase("0"));
                                if (isUnlocked) {
                                    used += 1;
                                }
                            }

                            // Example: with 10 stamps, 7 used and 3 requested, cells 7, 8 and 9
                            // get the current time in milliseconds and the card becomes complete.
                            // Requesting 4 would exceed 10, so the quantity error is shown and
                            // nothing changes.
                            if (used + number_of_stamps <= stamps) {
                                //add stamps
                                for (int i = used; i < used + number_of_stamps; i++) {
                                    card.optJSONArray("unlocked_items").optJSONObject(i).put("unlock_date", "" + System.currentTimeMillis());
                                }

                                // Recount after stamping; the card counts as complete only when
                                // every one of the card_stamps_count cells is unlocked.
                                int current = 0;
                                int stamps_to_fill = stamps;
                                for (int i = 0; i < unlocked_items.length(); i++) {
                                    JSONObject item = unlocked_items.optJSONObject(i);
                                    boolean isUnlocked = !(item.optString("unlock_date").equalsIgnoreCase("0"));
                                    if (isUnlocked) {
                                        current += 1;
                                        stamps_to_fill = stamps_to_fill - 1;
                                    }
                                }

                                if (current == stamps && stamps_to_fill == 0) {
                                    try {

                                        // saved_date is written only the first time the card
                                        // fills, so any earlier timestamp is kept.
                                        if (card.optString("saved_date") == null || card.optString("saved_date").equalsIgnoreCase("0")) {
                                            long savedDate = System.currentTimeMillis();
                                            card.put("saved_date", "" + savedDate);
                                        }

                                        // Moves a normal card ("0") to ready ("1"); a card already
                                        // in another state keeps its value.
                                        if (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("0")) {
                                            // 1 = ready card
                                            card.put("redeemed", "1");
                                        }

                                        wrapper.setCard(card);
                                        wrapper.storeCards();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    //show popup prompt
                                    showFinishedPopup();
                                }

                                //store modifications
                                wrapper.setCard(card);
                                // This runs right after the dialog is shown, before either dialog
                                // button is pressed, because show() does not block. The stamped
                                // state is therefore stored whatever the user picks later.
                                wrapper.storeCards();

                                // Values other than -1 only refresh the existing adapter, so the
                                // grid redraws the newly unlocked cells.
                                bind(used, number_of_stamps);
                            } else if (used + number_of_stamps > stamps) {
                                //number of stamps exceed
                                showErrorPopup(null, getResources().getString(R.string.error_stamps_quantity));
                            }
                        } else {
                            //private key NOT valid
                            showErrorPopup(null, getResources().getString(R.string.wrong_key));
                        }
                    } else {

                        // Use flow: a matching PIN sets used_date once, marks the card used ("2")
                        // and stores it. The button is then rebound to its used title and style,
                        // and redeemed_action runs.
                        if (pin.equalsIgnoreCase(card_private_key)) {
                            //private key valid

                            try {
                                // used card, 2 = used card
                                if (card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0")) {
                                    long usedDate = System.currentTimeMillis();
                                    card.put("used_date", "" + usedDate);
                                }

                                card.put("redeemed", "2" );

                                wrapper.setCard(card);
                                wrapper.storeCards();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            bind(-1, -1);

                            raiseAction();

                        } else {
                            //private key NOT valid
                            showErrorPopup(null, getResources().getString(R.string.wrong_key));
                        }
                    }
                } catch (Exception e) {
                    // If the stored string is not valid JSON, the exception occurs before
                    // remove(), so the entry stays in the store and is parsed again on the next
                    // resume.
                    e.printStackTrace();
                }
            }
        }
    }

    private void style() {


        // Colors and the background image come from main_style; a successfully loaded image
        // replaces the background color set just above.
        if (main_style.optString("background-color") != null) {
            root.setBackgroundColor(ColorParser.parseColor(main_style.optString("background-color")));
        }

        if (main_style.optString("background-image") != null) {
            Bitmap bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(main_style.optString("background-image")), getActivity());
            if (bitmap != null) {
                root.setBackgroundDrawable(BitmapUtils.bitmapToBitmapDrawable(bitmap));
            }
        }

        if (main_style.optJSONObject("redeem_button") != null && main_style.optJSONObject("redeem_button").has("height")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            // Heights are given in dp and scaled by the display density; for example, 48 at
            // density 2.625 gives 126 pixels.
            params.height = (int) (Float.parseFloat(main_style.optJSONObject("redeem_button").optString("height")) * getResources().getDisplayMetrics().density);
            button.setLayoutParams(params);
        }

        if (style_collection.has("inter_line_spacing")) {
            inter_line_spacing = (int) (Float.parseFloat(style_collection.optString("inter_line_spacing")) * getResources().getDisplayMetrics().density);
        }

        if (style_collection.has("inter_item_spacing")) {
            inter_item_spacing = (int) (Float.parseFloat(style_collection.optString("inter_item_spacing")) * getResources().getDisplayMetrics().density);
        }

        edge_insets = new int[]{0, 0, 0, 0};

        // Inset and padding arrays are read in top, right, bottom, left order, scaled to pixels,
        // then rotated into setPadding's left, top, right, bottom order: scaled [4, 8, 12, 16]
        // becomes [16, 4, 8, 12]. Fewer than four entries leave the rest at 0.
        if (style_collection.has("edge_insets")) {
            try {
                JSONArray paddings = style_collection.optJSONArray("edge_insets");
                for (int i = 0; i < paddings.length(); i += 1) {
                    edge_insets[i] = (int) (Float.parseFloat(paddings.optString(i)) * getResources().getDisplayMetrics().density);
                }

                int temp = edge_insets[3];
                edge_insets[3] = edge_insets[2];
                edge_insets[2] = edge_insets[1];
                edge_insets[1] = edge_insets[0];
                edge_insets[0] = temp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        collection_paddings = new int[]{0, 0, 0, 0};

        if (style_collection.has("paddings")) {
            try {
                JSONArray paddings = style_collection.optJSONArray("paddings");
                for (int i = 0; i < paddings.length(); i += 1) {
                    collection_paddings[i] = (int) (Float.parseFloat(paddings.optString(i)) * getResources().getDisplayMetrics().density);
                }

                int temp = collection_paddings[3];
                collection_paddings[3] = collection_paddings[2];
                collection_paddings[2] = collection_paddings[1];
                collection_paddings[1] = collection_paddings[0];
                collection_paddings[0] = temp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // handle grid item width
        int columns = getColumns();
        // Available width is the screen width minus the horizontal collection paddings, a fixed 32
        // dp, and one inter-item gap per column plus one. Example: 1080 px wide at density 3, no
        // paddings, 5 columns and 10 dp spacing gives 1080 − 96 − 180 = 804, so each cell is 160.8
        // px.
        float width = getContext().getResources().getDisplayMetrics().widthPixels - collection_paddings[0] - collection_paddings[2] - (32 * getResources().getDisplayMetrics().density) - (inter_item_spacing * (columns + 1));
        grid_item_margin = inter_item_spacing;
        grid_item_width = width / (float) columns;

        // The first non-empty object among "#", "collectionView" and "tableView" in the collection
        // style is applied to the list; the others are ignored.
        if (style_collection != null) {
            if (style_collection.optJSONObject("style") != null) {
                if (style_collection.optJSONObject("style").optJSONObject("#") != null && style_collection.optJSONObject("style").optJSONObject("#").length() > 0) {
                    MIAStyler.bindStyle(getContext(), list, style_collection.optJSONObject("style").optJSONObject("#"));
                } else if (style_collection.optJSONObject("style").optJSONObject("collectionView") != null && style_collection.optJSONObject("style").optJSONObject("collectionView").length() > 0) {
                    MIAStyler.bindStyle(getContext(), list, style_collection.optJSONObject("style").optJSONObject("collectionView"));
                } else if (style_collection.optJSONObject("style").optJSONObject("tableView") != null && style_collection.optJSONObject("style").optJSONObject("tableView").length() > 0) {
                    MIAStyler.bindStyle(getContext(), list, style_collection.optJSONObject("style").optJSONObject("tableView"));
                }
            }
        }

        list.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // Collection paddings go on the RecyclerView itself, so the cells are laid out inside
        // them.
        list.setPadding(collection_paddings[0], collection_paddings[1], collection_paddings[2], collection_paddings[3]);

        button_paddings = new int[]{0, 0, 0, 0};

        // Button paddings use the same top, right, bottom, left reading and rotation as the
        // collection paddings.
        if (style_redeem_button != null && style_redeem_button.has("paddings")) {
            try {
                JSONArray paddings = style_redeem_button.optJSONArray("paddings");
                for (int i = 0; i < paddings.length(); i += 1) {
                    button_paddings[i] = (int) (Float.parseFloat(paddings.optString(i)) * getResources().getDisplayMetrics().density);
                }

                int temp = button_paddings[3];
                button_paddings[3] = button_paddings[2];
                button_paddings[2] = button_paddings[1];
                button_paddings[1] = button_paddings[0];
                button_paddings[0] = temp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        button.setPadding(button_paddings[0], button_paddings[1], button_paddings[2], button_paddings[3]);

    }

    private void bind(int used, int number_of_stamps) {
        //just text;
        JSONObject rules = getButtonStyle();
        // style collects a copy of the button rules without the keys listed below, which describe
        // the container's background, border, shadow and tint. That leaves only the rules meant
        // for the text label.
        JSONObject style = new JSONObject();

        if (rules != null && rules.length() > 0) {
            Iterator<String> keys = rules.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = rules.opt(key);

                if (key.equalsIgnoreCase("hover-background-color") || key.equalsIgnoreCase("background-color") ||
                        key.equalsIgnoreCase("background-image") || key.equalsIgnoreCase("linear-gradient") ||
                        key.equalsIgnoreCase("border-radius") || key.equalsIgnoreCase("shadow-radius") ||
                        key.equalsIgnoreCase("shadow-offset") || key.equalsIgnoreCase("border-width") ||
                        key.equalsIgnoreCase("border-color") || key.equalsIgnoreCase("shadow-color") ||
                        key.equalsIgnoreCase("tint-color")) {
                } else {
                    try {
                        style.put(key, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The full rules go on the button and the filtered copy on its text view, so the label
        // does not repeat the button's background, border or shadow.
        MIAStyler.bindStyle(getContext(), button, rules);
        MIAStyler.bindStyle(getContext(), button.findViewById(R.id.text), style);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card states, read the same way here and in getButtonTitle() and
                // getButtonStyle(). Used means redeemed "2" with a used_date other than "0". Ready
                // means redeemed "1", or "2" with no used_date. Anything else is a normal card
                // still collecting stamps. A used card ignores taps.
                if (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && card.optString("used_date") != null && !card.optString("used_date").equalsIgnoreCase("0")) {
                    return;
                } else {
                    if ((card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && (card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0"))) || (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("1"))) {
                        // A ready card opens the "use_card_pin" screen and a normal card opens
                        // "pin"; both receive the private key and the isChild flag.
                        Intent i = NavigationFactory.getInstance().getIntentByInstance(getContext(), "use_card_pin");
                        Utils.copyBundleValue("isChild", true, i);
                        Utils.copyBundleValue("card_private_key", card_private_key, i);
                        NavigationFactory.getInstance().startFragmentAfterPermissionRequests(LCCardComponent.this, i);
                    } else {
                        Intent i = NavigationFactory.getInstance().getIntentByInstance(getContext(), "pin");
                        Utils.copyBundleValue("isChild", true, i);
                        Utils.copyBundleValue("card_private_key", card_private_key, i);
                        NavigationFactory.getInstance().startFragmentAfterPermissionRequests(LCCardComponent.this, i);
                    }
                }
            }
        });

        ((TextView) button.findViewById(R.id.text)).setText((getButtonTitle()));

        // The pair -1, -1 marks a full bind: a new vertical grid with getColumns() spans and a new
        // adapter. Any other pair reuses the adapter from an earlier full bind and only asks it to
        // refresh.
        if (used == -1 && number_of_stamps == -1) {
            list.setLayoutManager(new GridLayoutManager(getContext(), getColumns(), GridLayoutManager.VERTICAL, false));
            list.setAdapter(new LCAdapter());
            list.getAdapter().notifyDataSetChanged();
        } else {
            list.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Picks the used, ready or add title from main_style.redeem_button.titles by the card-state
     * rules above, then localizes it. With no card or no redeem_button config, the null title is
     * passed to localizeRaw.
     */
    private String getButtonTitle() {

        String title = null;

        if (card != null && main_style != null && main_style.optJSONObject("redeem_button") != null) {



            if(card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && card.optString("used_date") != null && !card.optString("used_date").equalsIgnoreCase("0")) {
                //used card
                title = main_style.optJSONObject("redeem_button").optJSONObject("titles").optString("used_title");
            } else if((card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && (card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0"))) || (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("1"))){
                //ready card
                title = main_style.optJSONObject("redeem_button").optJSONObject("titles").optString("ready_title");
            }else{
                // normal card
                title = main_style.optJSONObject("redeem_button").optJSONObject("titles").optString("add_title");
            }
        }

        return StringUtils.localizeRaw(getContext(), title);
    }

    /**
     * Builds the button rules by copying default_style and then putting the used_style or
     * ready_style "#" entries over it, so a key in the state style replaces the default one. A
     * normal card gets the defaults alone.
     */
    private JSONObject getButtonStyle() {
        JSONObject result = new JSONObject();

        //need default style
        Iterator<String> keys = defaultStyle.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = defaultStyle.opt(key);
            try {
                result.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject style = null;

        if(card != null && style_redeem_button != null) {

            if (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && card.optString("used_date") != null && !card.optString("used_date").equalsIgnoreCase("0")) {
                //used card
                style = style_redeem_button.optJSONObject("used_style").optJSONObject("#");
            } else if ((card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && (card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0"))) || (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("1"))) {
                //ready card
                style = style_redeem_button.optJSONObject("ready_style").optJSONObject("#");
            }
        }
        if (style != null) {
            Iterator<String> keys2 = style.keys();
            while (keys2.hasNext()) {
                String key = keys2.next();
                Object value = style.opt(key);
                try {
                    result.put(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Each popup getter reads main_style.popup.data; if the popup or data object is missing, the
     * chained call throws and the getter returns null.
     */
    private String getPopupTitle() {
        try {
            return StringUtils.localizeRaw(getContext(), main_style.optJSONObject("popup").optJSONObject("data").optString("title"));
        } catch (Exception e) {
            return null;
        }
    }


    private String getPopupMessage() {
        try {
            return StringUtils.localizeRaw(getContext(), main_style.optJSONObject("popup").optJSONObject("data").optString("message"));
        } catch (Exception e) {
            return null;
        }
    }


    private String getPopupFirstActionTitle() {
        try {
            return StringUtils.localizeRaw(getContext(), main_style.optJSONObject("popup").optJSONObject("data").optString("button0_title"));
        } catch (Exception e) {
            return null;
        }
    }

    private String getPopupSecondActionTitle() {
        try {
            return StringUtils.localizeRaw(getContext(), main_style.optJSONObject("popup").optJSONObject("data").optString("button1_title"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The column count comes from an explicit "columns" value or is derived from the width in
     * "cell_size"; a parse failure, or neither key, gives 0.
     */
    private int getColumns() {
        if (style_collection.has("columns")) {
            try {
                return (int) Float.parseFloat(style_collection.optString("columns"));
            } catch (Exception e) {
                return 0;
            }
        } else if (style_collection.has("cell_size")) {
            try {
                int columns;
                //get item width, multiply by 2 for space between, by ratio

                String cell_size = style_collection.optString("cell_size");
                //remove { and }
                cell_size = cell_size.replace("{", "");
                cell_size = cell_size.replace("}", "");

                StringTokenizer tk = new StringTokenizer(cell_size, ",");

                float width = Float.parseFloat(tk.nextToken());
                float view_width = getResources().getDisplayMetrics().widthPixels;
                // Each cell is budgeted twice its dp width. Example: 1080 px at density 3 with
                // cell_size "{60,60}" gives 1080 / 360 = 3 columns, and Math.max keeps at least 1.
                view_width = view_width / (width * 2 * getResources().getDisplayMetrics().density);

                columns = Math.max(1, (int) view_width);

                // grow the columns until the stamps fill complete rows
                while (card_stamps_count % columns > 0) {
                    columns += 1;
                }

                return columns;
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Mirrors getColumns() but returns the stamp count divided by the derived column count; for
     * example, 10 stamps over 5 columns gives 2 rows. An explicit "rows" value is returned as
     * parsed.
     */
    private int getRows() {
        if (style_collection.has("rows")) {
            try {
                return (int) Float.parseFloat(style_collection.optString("rows"));
            } catch (Exception e) {
                return 0;
            }
        } else if (style_collection.has("cell_size")) {
            try {
                //get item width, multiply by 2 for space between, by ratio

                String cell_size = style_collection.optString("cell_size");
                //remove { and }
                cell_size = cell_size.replace("{", "");
                cell_size = cell_size.replace("}", "");

                StringTokenizer tk = new StringTokenizer(cell_size, ",");

                float width = Float.parseFloat(tk.nextToken());
                float view_width = getResources().getDisplayMetrics().widthPixels;
                view_width = view_width / (width * 2 * getResources().getDisplayMetrics().density);

                int columns = (int) view_width;

                // grow the columns until the stamps fill complete rows
                while (card_stamps_count % columns > 0) {
                    columns += 1;
                }

                return card_stamps_count / columns;
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * custom_cells tags are 1-based, so tag "5" matches position 4; when several entries match,
     * the last non-empty cell_identifier wins. No match, or a tag that fails to parse and ends the
     * search, falls back to the standard template.
     */
    private String getCellIdentifier(int index) {
        String identifier = null;
        try {
            for (int i = 0; i < card_custom_cells.length(); i += 1) {
                JSONObject custom_cell = card_custom_cells.optJSONObject(i);
                if ((index) == ((int) Float.parseFloat(custom_cell.optString("tag"))) - 1) {
                    String temp_identifier = custom_cell.optString("cell_identifier");
                    if (temp_identifier != null && temp_identifier.length() > 0) {
                        identifier = temp_identifier;
                    }
                }
            }
            if (identifier == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            identifier = card_standard_template;
        }
        return identifier;
    }

    /**
     * Returns the first entry of styles.cells whose identifier equals the given one ignoring case,
     * or null when none does.
     */
    private JSONObject getCellDefinition(String identifier) {
        for (int i = 0; i < style_cells.length(); i += 1) {
            JSONObject cell = style_cells.optJSONObject(i);
            if (cell != null) {
                if (cell.optString("identifier") != null) {
                    if (cell.optString("identifier").equalsIgnoreCase(identifier)) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps the definition's nibname, lowercased, to a layout resource id in the app's package. A
     * null definition throws and an unknown name yields 0, so both cases return 0.
     */
    private int getCellView(JSONObject definition) {
        try {
            return getContext().getResources().getIdentifier(definition.optString("nibname").toLowerCase(), "layout", getContext().getPackageName());
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Both rule getters return null for a missing definition, which the adapter's style() treats
     * as nothing to apply.
     */
    private JSONObject getCellLockedRules(JSONObject definition) {
        if (definition == null) {
            return null;
        }

        return definition.optJSONObject("locked_style");
    }

    private JSONObject getCellUnlockedRules(JSONObject definition) {
        if (definition == null) {
            return null;
        }

        return definition.optJSONObject("unlocked_style");
    }

    /**
     * Completion dialog with two choices. Each one first stores the finished card in its new
     * state, then replaces it with a freshly initialized card, rebinds the grid from scratch and
     * closes the dialog.
     */
    private void showFinishedPopup() {

        hideDialog();

        lcDialog = new LCDialog(getContext(), R.style.Theme_Dialog);
        lcDialog.setTitle(getPopupTitle());
        lcDialog.setMessage(getPopupMessage());
        lcDialog.setButton0((getPopupFirstActionTitle()));
        lcDialog.setButton1((getPopupSecondActionTitle()));

        lcDialog.setButton0Listener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // First button: the card is used now, so used_date is set once and redeemed
                // becomes "2". Only this choice runs redeemed_action.
                try {
                    // used card
                    if(card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0")){
                        long usedDate = System.currentTimeMillis();
                        card.put("used_date", "" + usedDate);
                    }

                    card.put("redeemed","2");

                    wrapper.setCard(card);
                    wrapper.storeCards();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // regenerate new card

                card = wrapper.initializeNewCard(card_stamps_count, card_standard_template, card_custom_cells);
                // The field now points to the fresh card, so later PIN results in onResume apply
                // to it rather than to the finished one.
                wrapper.setCard(card);
                wrapper.storeCards();

                bind(-1, -1);

                hideDialog();

                raiseAction();
            }
        });

        lcDialog.setButton1Listener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Second button keeps the finished card ready ("1") for later use without setting
                // used_date.
                try {
                    // ready card
                    card.put("redeemed","1");

                    wrapper.setCard(card);
                    wrapper.storeCards();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // regenerate new card

                card = wrapper.initializeNewCard(card_stamps_count, card_standard_template, card_custom_cells);
                wrapper.setCard(card);
                wrapper.storeCards();

                bind(-1, -1);

                hideDialog();
            }
        });

        // Styles from styles.pop_up are applied after the texts and listeners have been set.
        lcDialog.setStyles(style_pop_up);

        showDialog();
    }

    /**
     * The message argument is passed as null; the resource text arrives as the second argument.
     */
    private void showErrorPopup(String message, String protectedMessage) {
        UXUtils.showOkDialog(getActivity(), message, protectedMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    // DIALOG Support

    private void hideDialog() {
        // Dismiss and show are guarded by isShowing(), so repeated calls do nothing extra.
        if (lcDialog != null) {
            if (lcDialog.isShowing()) {
                lcDialog.dismiss();
            }
        }
    }

    private void showDialog() {
        if (lcDialog != null) {
            if (!lcDialog.isShowing()) {
                lcDialog.show();
            }
        }
    }

    /**
     * Runs redeemed_action, which onCreateView tagged with this component's name as "from". A
     * result is only logged on the debug channel, and failures are ignored.
     */
    private void raiseAction() {
        MIAActionsManager.executeAction(getActivity(), redeemed_action, new BaseAction.OnActionListener() {

            @Override
            public void onActionComplete(String result) {
                Logger.onChannel(Channel.DEBUG, "# LCCardComponent redeemed_action response : " + result);
            }

            @Override
            public void onActionFail(String error) {
            }

        }, getDispatcher());
    }

    /**
     * Holds the stamp image and the 1-based number label found in each inflated cell layout.
     */
    class LCViewHolder extends RecyclerView.ViewHolder {

        public MIAImageView tagImage;
        public TextView tagLabel;

        public LCViewHolder(View itemView) {
            super(itemView);
            tagImage = (MIAImageView) itemView.findViewById(R.id.tagImage);
            tagLabel = (TextView) itemView.findViewById(R.id.tagLabel);
        }
    }

    /**
     * One item per stamp. The view type is the layout resource id chosen for each position, so
     * custom cells can use their own layouts alongside the standard template.
     */
    class LCAdapter extends RecyclerView.Adapter<LCViewHolder> {

        public LCAdapter() {
            // Stable ids are the positions themselves, as getItemId() returns.
            this.setHasStableIds(true);
        }


        @Override
        public int getItemViewType(int position) {
            String cell_identifier = getCellIdentifier(position);
            JSONObject source = getCellDefinition(cell_identifier);
            // Returns the layout id, which is 0 when no definition or matching layout exists.
            return getCellView(source);
        }

        @Override
        public int getItemCount() {
            return card_stamps_count;
        }

        @Override
        public LCViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            try {
                // Inflating view type 0, or any other id that is not a layout, throws, so such
                // cells use the cellnotfound layout.
                v = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            } catch (Exception e) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.cellnotfound, parent, false);
            }

            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) v.getLayoutParams();

            // Cells are square with side grid_item_width. Half the spacing on each side gives
            // neighbouring cells the full inter-item spacing between them; for example, 30 px
            // spacing becomes 15 px per side.
            params.width = (int) grid_item_width;
            params.height = (int) grid_item_width;

            params.leftMargin = (int) grid_item_margin / 2;
            params.topMargin = (int) grid_item_margin / 2;
            params.rightMargin = (int) grid_item_margin / 2;
            params.bottomMargin = (int) grid_item_margin / 2;

            v.setLayoutParams(params);

            return new LCViewHolder(v);
        }

        @Override
        public void onBindViewHolder(LCViewHolder holder, int position) {
            String cell_identifier = getCellIdentifier(position);
            JSONObject cell_definition = getCellDefinition(cell_identifier);
            JSONObject cell_locked_rules = getCellLockedRules(cell_definition);
            JSONObject cell_unlocked_rules = getCellUnlockedRules(cell_definition);

            holder.tagLabel.setText("" + (position + 1));

            // An unlock_date of "0" means locked: the cell opens the PIN screen with
            // fromUncompletedCard set and receives the locked style.
            if (card.optJSONArray("unlocked_items").optJSONObject(position).optString("unlock_date").equalsIgnoreCase("0")) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = NavigationFactory.getInstance().getIntentByInstance(getContext(), "pin");
                        Utils.copyBundleValue("isChild", true, i);
                        Utils.copyBundleValue("fromUncompletedCard", true, i);
                        Utils.copyBundleValue("card_private_key", card_private_key, i);
                        NavigationFactory.getInstance().startFragmentAfterPermissionRequests(LCCardComponent.this, i);
                    }
                });
                style(holder, cell_locked_rules);
            } else {
                // The listener is cleared because recycled holders may still carry one set while
                // they showed a locked cell.
                holder.itemView.setOnClickListener(null);
                style(holder, cell_unlocked_rules);
            }
        }

        /**
         * Applies one state's rules: "#" to the cell root, only the imageView's background-image
         * to the image, and the tagLabel rules to the label.
         */
        private void style(LCViewHolder v, JSONObject rules) {
            if (rules == null) {
                return;
            }
            JSONObject view = rules.optJSONObject("#");

            JSONObject viewImage = new JSONObject();
            if (rules.optJSONObject("imageView").has("background-image") && rules.optJSONObject("imageView").optString("background-image") != null) {
                try {
                    viewImage.put("background-image", rules.optJSONObject("imageView").optString("background-image"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject viewLabel = rules.optJSONObject("tagLabel");

            // remove() changes the definition object held in style_cells itself, so later binds of
            // the same definition no longer find this key on the root.
            view.remove("background-image");
            MIAStyler.bindStyle(getContext(), v.itemView, view);
            MIAStyler.bindStyle(getContext(), v.tagImage, viewImage);
            MIAStyler.bindStyle(getContext(), v.tagLabel, viewLabel);

            // Clears any background the styler left on the image view after binding.
            v.tagImage.setBackgroundColor(Color.TRANSPARENT);
            v.tagImage.setBackgroundDrawable(null);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String msg, String fromId, Object data) {
        return null;
    }
}
