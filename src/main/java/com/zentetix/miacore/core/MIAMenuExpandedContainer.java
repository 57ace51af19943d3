/*
 * Builds and styles a slide-out side menu. createMenuView inflates a single layout and fills its
 * items container with one row per controller, optionally preceded by category header rows. It
 * records each row and that row's own cell style in lists that share the same indices. The styling
 * methods then paint rows, headers and the account area from configuration read through
 * IPConstants and StyleJSONParser. createView builds the tree once and restyles it on every call,
 * while styleView, styleLoginViews and onMenuVisible refresh appearance and login state on the
 * existing tree. A row tap stores the new instance id and position in the base class, restyles
 * every row and passes the resolved Intent to the menu listener.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import it.allenex.puntogrillapp.controllers.LoginViewActivityNew;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisRelativeLayout;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Relies on the base class for getControllers, getSelectedPosition and setSelectedPosition,
 * setInstanceId, getActivity, getMenuListener, isCurrentPosition and isCurrentController, which
 * the selection and navigation logic below keep calling.
 */
public class MIAMenuExpandedContainer extends MIABaseMenuSlidingContainer {

    /**
     * Configuration strings are read once, as the fields initialize; the YES/NO tests below call
     * equalsIgnoreCase directly on them.
     */
    private final String app_std_sidemenu_has_split_category = IPConstants.getKeySafely("app_std_sidemenu_has_split_category");
    /**
     * JSON text whose "ordering" list sets the category order applied at the end of
     * getControllerGroups.
     */
    private final String app_std_json_category_controller_ordering = IPConstants.getKeySafely("app_std_json_category_controller_ordering");

    private android.os.AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * One style map per item row, appended by instantiateItemView in the same order as rows are
     * appended to itemViews, so index i here belongs to itemViews.get(i); styleItemView reads it
     * by its position argument, and header rows add nothing here.
     */
    private ArrayList<LinkedTreeMap<String, Object>> cellMenuStyles = new ArrayList<>();

    /**
     * Root of the inflated menu, null until createMenuView runs; nearly every method calls
     * findViewById on it, so createView or styleView must have built it first.
     */
    private CantTouchThisRelativeLayout root;
    private AwesomeImageView backgroundImage;
    private LinearLayout itemsContainer;
    /**
     * Header rows and item rows in insertion order; createMenuView clears and refills both
     * together with cellMenuStyles so later styling passes index them consistently.
     */
    private ArrayList<View> sectionViews = new ArrayList<>();
    private ArrayList<View> itemViews = new ArrayList<>();

    /**
     * Global style maps for normal titles, the selected title and the selected row background; the
     * constructor swaps a null map for an empty one so every get() below works without a null
     * check on the map itself.
     */
    private HashMap styleText = null;
    private HashMap styleSelectedText = null;
    private HashMap styleSelectedBackground = null ;
    /**
     * Becomes true in setLoginLogoutViewsVisibility when the side-menu configuration names
     * "noaccount" as login instance; nothing here sets it back, and both account listeners return
     * early while it's true.
     */
    private boolean isLoginDisabled = false;

    private final String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");
    private final String app_std_side_menu_animation_type_left = IPConstants.getKeySafely("app_std_side_menu_animation_type_left");
    private final String app_std_side_menu_animation_scale_factor_left = IPConstants.getKeySafely("app_std_side_menu_animation_scale_factor_left");
    /**
     * Alpha used for the top and bottom container colors; it stays 1 when the configured text is
     * absent or not a float.
     */
    private float app_std_side_menu_left_color_alpha = 1f;
    {
        // Float.parseFloat throws for null or non-numeric text; the catch lets construction
        // continue with the default of 1.
        try {
            app_std_side_menu_left_color_alpha = Float.parseFloat(IPConstants.getKeySafely("app_std_side_menu_left_color_alpha"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private final String app_std_side_menu_bg_color = IPConstants.getKeySafely("app_std_side_menu_bg_color");
    private final String app_std_side_menu_bg_image_ldpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_ldpi");
    private final String app_std_side_menu_bg_image_hdpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_hdpi");
    private final String app_std_side_menu_bg_image_xdpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_xdpi");
    private final String app_std_side_menu_titles_controller_font = IPConstants.getKeySafely("app_std_side_menu_titles_controller_font");
    private final String app_std_side_menu_titles_has_custom_highlighting = IPConstants.getKeySafely("app_std_side_menu_titles_has_custom_highlighting");
    private final String app_std_side_menu_titles_controller_font_selected = IPConstants.getKeySafely("app_std_side_menu_titles_controller_font_selected");
    private final String app_std_side_menu_item_selected_bg_color = IPConstants.getKeySafely("app_std_side_menu_item_selected_bg_color");
    private final String app_std_sidemenu_use_icon = IPConstants.getKeySafely("app_std_sidemenu_use_icon");
    private final String navigation_icon_tint_color = IPConstants.getKeySafely("navigation_icon_tint_color");
    private final String app_std_side_menu_top_container_bg_color = IPConstants.getKeySafely("app_std_side_menu_top_container_bg_color");
    private final String app_std_side_menu_account_table_top_line_color = IPConstants.getKeySafely("app_std_side_menu_account_table_top_line_color");
    private final String app_std_side_menu_bottom_container_bg_color = IPConstants.getKeySafely("app_std_side_menu_bottom_container_bg_color");
    private final String app_std_side_menu_account_table_bottom_line_color = IPConstants.getKeySafely("app_std_side_menu_account_table_bottom_line_color");
    private final String app_std_header_table_menu_color = IPConstants.getKeySafely("app_std_header_table_menu_color");
    private final String app_std_header_title_table_menu_color = IPConstants.getKeySafely("app_std_header_title_table_menu_color");
    private final String app_std_line_header_table_menu_color = IPConstants.getKeySafely("app_std_line_header_table_menu_color");
    private final String app_std_side_menu_back_button_ldpi = IPConstants.getKeySafely("app_std_side_menu_back_button_ldpi");
    private final String app_std_side_menu_back_button_hdpi = IPConstants.getKeySafely("app_std_side_menu_back_button_hdpi");
    private final String app_std_side_menu_profile_image_border_color = IPConstants.getKeySafely("app_std_side_menu_profile_image_border_color");
    private final String app_std_side_menu_profile_image_bg_color = IPConstants.getKeySafely("app_std_side_menu_profile_image_bg_color");
    private final String app_std_side_menu_account_table_status_color = IPConstants.getKeySafely("app_std_side_menu_account_table_status_color");
    private final String customButton_default_style = IPConstants.getKeySafely("customButton_default_style");
    private final String app_std_side_menu_custom_login_button = IPConstants.getKeySafely("app_std_side_menu_custom_login_button");
    private final String app_std_side_menu_custom_logout_button = IPConstants.getKeySafely("app_std_side_menu_custom_logout_button");
    private final String app_std_sidemenu_expand_login_button = IPConstants.getKeySafely("app_std_sidemenu_expand_login_button");

    /**
     * Hands controllers, activity, listener and starting position to the base class and loads the
     * three global title styles; no views are inflated until createView.
     */
    public MIAMenuExpandedContainer(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers, OnMenuListener menuCommand, Activity activity, int currentPosition) {
        super(controllers, activity, menuCommand, currentPosition);

        styleText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font");
        styleSelectedText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font_selected");
        styleSelectedBackground = StyleJSONParser.getStyleMap("app_std_side_menu_item_selected_bg_color");

        // An empty map means no override: every key lookup in styleItemView returns null and that
        // setter is skipped.
        if (styleText == null) {
            styleText = new HashMap();
        }
        if (styleSelectedText == null) {
            styleSelectedText = new HashMap();
        }
        if (styleSelectedBackground == null) {
            styleSelectedBackground = new HashMap();
        }

    }

    /**
     * Returns the menu view, inflating it only on the first call; later calls reuse the same root
     * and just reapply header, row and account styling, so changes in selection or login show
     * without a rebuild.
     */
    public View createView() {

        if (root == null) {
            createMenuView();
        }

        styleView();

        styleLoginViews();

        return root;
    }

    /**
     * Restyles headers, rows and the account area on the existing tree, building it first if
     * createView has not run yet.
     */
    public void styleView() {

        if (root == null) {
            createMenuView();
        }

        styleAllSectionViews();

        styleAllItemViews();

        styleLoginViews();

    }

    /**
     * Re-reads the session token, reloads the user details and toggles the login and logout views
     * to match.
     */
    public void styleLoginViews() {
        Logger.onChannel(Channel.DEBUG, "$ styleLoginViews() calls setLoginLogoutViewsVisibility() = " + isUserLogged());
        setLoginLogoutViewsVisibility(isUserLogged());
    }

    /**
     * Runs when the menu becomes visible, so the account area reflects a login or logout that
     * happened while it was hidden.
     */
    public void onMenuVisible()
    {
        Logger.onChannel(Channel.DEBUG, "$ onMenuVisible() calls setLoginLogoutViewsVisibility() = " + isUserLogged());

        setLoginLogoutViewsVisibility(isUserLogged());
    }

    /**
     * Only forwards the close event to the listener; no views change.
     */
    public void onMenuClosed()
    {
        getMenuListener().onMenuClosed();
    }

    /**
     * Builds the whole tree. The three lists are cleared first because instantiateItemView appends
     * to cellMenuStyles, and a stale entry would shift every row's style by one.
     */
    private void createMenuView() {

        cellMenuStyles.clear();

        sectionViews.clear();
        itemViews.clear();

        // Inflated without a parent; whoever calls createView attaches the returned root.
        root = (CantTouchThisRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_layout, null, false);
        backgroundImage = (AwesomeImageView) root.findViewById(R.id.background_image);
        itemsContainer = (LinearLayout) root.findViewById(R.id.items_container);

        // Background, account colors and button styles are applied before any row exists;
        // setLoginLogoutViewsVisibility comes after the inflate because it looks up views through
        // root.
        styleContainerView(root);

        setTopViewStyle();

        setBottomViewStyle();

        setUserDetailsStyle();

        setLoginLogoutViewsVisibility(isUserLogged());

        ConcurrentHashMap<String, String> menuItem = getControllers().get(getSelectedPosition());

        // Split mode: for each category group a header row is added, then that group's item rows,
        // so itemsContainer interleaves headers and items while itemViews holds items only. With
        // groups of 2 and 3 items, itemViews indices 0-1 are the first group and 2-4 the second,
        // and those indices become the positions used for styling and clicks.
        if(app_std_sidemenu_has_split_category.equalsIgnoreCase("YES"))
        {
            MIAMenuCollectionGroup groups = getControllerGroups();

            for(int i = 0; i < groups.getItems().size(); i++)
            {
                View sectionView = instantiateSectionView(itemsContainer, (MIAMenuCollectionGroup.MIAMenuCollectionItem) groups.getItems().get(i));
                itemsContainer.addView(sectionView);
                sectionViews.add(sectionView);

                // Children of a group are the controller maps collected in getControllerGroups,
                // cast back to ConcurrentHashMap for instantiateItemView.
                for(int j = 0; j < ((MIAMenuCollectionGroup.MIAMenuCollectionItem) groups.getItems().get(i)).getChilds().size(); j++)
                {
                    View itemView = instantiateItemView(itemsContainer, (ConcurrentHashMap<String, String>) ((MIAMenuCollectionGroup.MIAMenuCollectionItem) groups.getItems().get(i)).getChilds().get(j));

                    itemsContainer.addView(itemView);
                    itemViews.add(itemView);
                }
            }

        }
        else
        {
            // Flat mode: one row per controller in list order, so a row's position equals its
            // index in getControllers().
            final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = getControllers();

            for(int i = 0; i < controllers.size(); i++)
            {
                View itemView = instantiateItemView(itemsContainer, controllers.get(i));

                itemsContainer.addView(itemView);
                itemViews.add(itemView);
            }

        }

        // Styling runs only after every row exists, so each row's position lines up with its
        // cellMenuStyles entry.
        styleAllSectionViews();

        styleAllItemViews();
    }
    /**
     * Groups controllers by their "main_category" value and returns them as a
     * MIAMenuCollectionGroup in configured order. Controllers without that key all share the null
     * key, which HashMap accepts; instantiateSectionView shows that group with an empty title.
     */
    private MIAMenuCollectionGroup getControllerGroups()
    {
        HashMap<String,ArrayList<ConcurrentHashMap<String, String>>> groups = new HashMap<String,ArrayList<ConcurrentHashMap<String, String>>>();
        MIAMenuCollectionGroup orderedGroups = new MIAMenuCollectionGroup();

        // With no activity or an empty controller list the map stays empty, and an empty group
        // collection still goes through the ordering step.
        if (getActivity() != null && getControllers().size() > 0) {

            for(ConcurrentHashMap<String, String> ccontroller : getControllers())
            {
                String mainCategory = ccontroller.get("main_category");
                ArrayList<ConcurrentHashMap<String, String>> categoryList = groups.get(mainCategory);
                // The first controller of a category creates its list and later ones reuse it, so
                // order within a category follows the controller list.
                if(categoryList == null)
                {
                    categoryList = new ArrayList<ConcurrentHashMap<String, String>>();
                }
                categoryList.add(ccontroller);
                groups.put(mainCategory,categoryList);
            }
        }

        // HashMap iteration order is unspecified, so the order in which groups are added here is
        // arbitrary; only orderList below gives a defined category order.
        if(groups.size() > 0)
        {
            Iterator it = groups.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry categoryItem = (Map.Entry) it.next();
                String categoryKey = (String) categoryItem.getKey();
                ArrayList<ConcurrentHashMap<String, String>> categoryList = (ArrayList<ConcurrentHashMap<String, String>>) categoryItem.getValue();
                orderedGroups.addItem(categoryKey, categoryList);
            }
        }

        //Order Logic
        Object json = JSONParser.getInstance().parse(app_std_json_category_controller_ordering, HashMap.class);
        // Ordering applies only when the configuration parses to a map whose "ordering" value is a
        // list. For example, {"ordering":["Food","Info"]} hands that two-element list to
        // orderList; otherwise the arbitrary insertion order stands.
        if (json instanceof HashMap) {
            HashMap jsonMap = (HashMap) json;
            Object ordering = jsonMap.get("ordering");
            if(ordering instanceof ArrayList)
            {
                orderedGroups.orderList((ArrayList<String>) ordering);
            }
        }
        return orderedGroups;
    }

    /**
     * Shows the configured background image unless the use-background-color key is YES or the
     * image fails to load. In either of those cases the image view is removed from layout and the
     * given view gets the configured color, white by default.
     */
    public void styleContainerView(View view) {

        Drawable backgroundDrawable = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_side_menu_bg_image"), getActivity());
        if (backgroundDrawable != null && !IPConstants.getKeySafely("app_std_side_menu_use_background_color").equalsIgnoreCase("YES")) {
            backgroundImage.setImageDrawable(backgroundDrawable);
        }
        else
        {
            backgroundImage.setVisibility(View.GONE);
            view.setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bg_color, Color.WHITE));
        }
    }

    /**
     * Styles one item row and installs its click handler; position must be the row's index in
     * itemViews and so in cellMenuStyles. In table-template mode the row's own cell_menu_style
     * decides. Identifier "defaultCellMenu" uses the global title styles, any other string
     * identifier uses keys from the row's map, and a missing or non-string identifier leaves the
     * row unstyled. Outside template mode the global title styles apply.
     */
    public void styleItemView(View view, final int position)
    {
        if(useCellStyle())
        {
            // cellMenuStyles.get throws IndexOutOfBoundsException for a position outside the list,
            // so callers pass indices taken from itemViews.
            Object identifier = cellMenuStyles.get(position).get("identifier");
            if(identifier != null && identifier instanceof  String)
            {
                if(((String)identifier).equalsIgnoreCase("defaultCellMenu"))
                {
                    // The name view's background is reset first, so a row that has lost the
                    // selection doesn't keep the highlight drawable from an earlier pass.
                    view.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);

                    // Highlighting mode gives every row the normal text style and marks the
                    // selected row only with a background drawable built from
                    // styleSelectedBackground.
                    if(isStyleHighlightning())
                    {
                        if(styleText.get("font_name") != null)
                        {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                        }
                        // Applied after font_name, so when both keys exist the "family" typeface
                        // is the one that stays.
                        if(styleText.get("family") != null)
                        {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                        }
                        // Size is in sp; a value that isn't numeric makes Float.parseFloat throw.
                        if(styleText.get("size") != null)
                        {
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                        }
                        if(styleText.get("color") != null)
                        {
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                        }
                        // A row counts as selected only when both the stored position and the
                        // row's controller match.
                        if(isCurrentPosition(position) && isCurrentController(view))
                        {
                            view.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable((HashMap) styleSelectedBackground));
                        }
                    }
                    else
                    {
                        // Without highlighting, the selected row switches to the selected text
                        // style instead of gaining a background.
                        if(isCurrentPosition(position) && isCurrentController(view))
                        {
                            if(styleSelectedText.get("font_name") != null)
                            {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                            }
                            if(styleSelectedText.get("family") != null)
                            {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                            }
                            if(styleSelectedText.get("size") != null)
                            {
                                ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                            }
                            if(styleSelectedText.get("color") != null)
                            {
                                ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                            }
                        }
                        else
                        {

                            if(styleText.get("font_name") != null)
                            {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                            }
                            if(styleText.get("family") != null)
                            {
                                ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                            }
                            if(styleText.get("size") != null)
                            {
                                ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                            }
                            if(styleText.get("color") != null)
                            {
                                ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                            }
                        }
                    }
                }
                else
                {
                    // Custom cell style, where every key is optional. The selected branch reads
                    // bg_color_selected, selected_text_color, font_name_selected and
                    // size_selected, and the unselected branch reads bg_color, color, font_name
                    // and size.
                    LinkedTreeMap<String, Object> style = cellMenuStyles.get(position);
                    LinkedTreeMap<String, Object> icon = null;
                    // The "icon" entry is cast to a map; a value of another type throws
                    // ClassCastException, which is caught, leaving icon null so icon styling is
                    // skipped.
                    try
                    {
                        icon = (LinkedTreeMap<String, Object>) style.get("icon");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if(isCurrentPosition(position) && isCurrentController(view))
                    {

                        // Here the background color goes on the whole row, whereas the
                        // global-style branches color only the name view.
                        if(style.get("bg_color_selected") != null)
                        {
                            view.setBackgroundColor(ColorParser.parseColor(style.get("bg_color_selected").toString(), Color.TRANSPARENT));
                        }
                        if(style.get("selected_text_color") != null)
                        {
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(style.get("selected_text_color").toString(), Color.TRANSPARENT));
                        }
                        if(style.get("font_name_selected") != null)
                        {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(style.get("font_name_selected").toString()));
                        }
                        if(style.get("size_selected") != null)
                        {
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(style.get("size_selected").toString()));
                        }

                        // Icon styling mirrors the text styling, except that the selected branch
                        // reads "selected_icon_color" and the unselected branch reads "color".
                        if(icon != null)
                        {
                            if(icon.get("selected_icon_color") != null)
                            {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(icon.get("selected_icon_color").toString(), Color.TRANSPARENT));
                            }
                            // With no "font" key the icon text falls back to the FontAwesome
                            // typeface from FontManager, so icon_text glyphs are rendered in that
                            // font.
                            if(icon.get("font") != null)
                            {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(icon.get("font").toString()));
                            }
                            else
                            {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            }
                            if(icon.get("size") != null)
                            {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(icon.get("size").toString()));
                            }
                            // icon_text goes through Html.fromHtml, so HTML entities in it, such
                            // as numeric character references, display as the character they
                            // encode.
                            if(icon.get("icon_text") != null)
                            {
                                String itext = "";
                                if(icon.get("icon_text") != null)
                                {
                                    itext = icon.get("icon_text") != null ? icon.get("icon_text").toString() : "";
                                }
                                ((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(itext));
                            }
                        }

                    }
                    else
                    {

                        // Each of these unselected keys repaints the row when present, so a row
                        // that loses the selection returns to these values only for keys the style
                        // defines.
                        if(style.get("bg_color") != null)
                        {
                            view.setBackgroundColor(ColorParser.parseColor(style.get("bg_color").toString(), Color.TRANSPARENT));
                        }
                        if(style.get("color") != null)
                        {
                            ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(style.get("color").toString(), Color.TRANSPARENT));
                        }
                        if(style.get("font_name") != null)
                        {
                            ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(style.get("font_name").toString()));
                        }
                        if(style.get("size") != null)
                        {
                            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(style.get("size").toString()));
                        }

                        if(icon != null)
                        {
                            if(icon.get("color") != null)
                            {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(icon.get("color").toString(), Color.TRANSPARENT));
                            }
                            if(icon.get("font") != null)
                            {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(icon.get("font").toString()));
                            }
                            else
                            {
                                ((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
                            }
                            if(icon.get("size") != null)
                            {
                                ((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(icon.get("size").toString()));
                            }
                            if(icon.get("icon_text") != null)
                            {
                                String itext = "";
                                if(icon.get("icon_text") != null)
                                {
                                    itext = icon.get("icon_text") != null ? icon.get("icon_text").toString() : "";
                                }
                                ((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(itext));
                            }
                        }
                    }

                    // cell_height is in dp and converted with the display density; the result is
                    // truncated to int. For example, 48 at density 2.0 gives 96 pixels and 44.5 at
                    // 1.5 gives 66. The new params replace the row's existing ones and force full
                    // width.
                    if(style.get("cell_height") != null)
                    {
                        float height = Float.parseFloat(style.get("cell_height").toString());

                        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * getActivity().getResources().getDisplayMetrics().density)));

                    }
                }
            }

        }
        else
        {
            // Outside template mode the global rules apply. Under highlighting the selected row
            // gets both the background drawable and the selected text style, which is applied
            // after the normal style and so overrides only the keys it defines.
            view.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);

            if(isStyleHighlightning())
            {
                if(styleText.get("font_name") != null)
                {
                    ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                }
                if(styleText.get("family") != null)
                {
                    ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                }
                if(styleText.get("size") != null)
                {
                    ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                }
                if(styleText.get("color") != null)
                {
                    ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                }
                if(isCurrentPosition(position) && isCurrentController(view))
                {
                    view.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable((HashMap) styleSelectedBackground));

                    if(styleSelectedText.get("font_name") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    }
                    if(styleSelectedText.get("family") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    }
                    if(styleSelectedText.get("size") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    }
                    if(styleSelectedText.get("color") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                    }
                }
            }
            else
            {
                // Without highlighting, selected and unselected rows take one style set each; no
                // background drawable is used.
                if(isCurrentPosition(position) && isCurrentController(view))
                {
                    if(styleSelectedText.get("font_name") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
                    }
                    if(styleSelectedText.get("family") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
                    }
                    if(styleSelectedText.get("size") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
                    }
                    if(styleSelectedText.get("color") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
                    }
                }
                else
                {

                    if(styleText.get("font_name") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
                    }
                    if(styleText.get("family") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
                    }
                    if(styleText.get("size") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
                    }
                    if(styleText.get("color") != null)
                    {
                        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
                    }
                }
            }
        }
        // The listener captures position, and each styling pass installs a new one in place of the
        // previous one, so restyling after a list change also refreshes the positions the taps
        // report.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored data is cleared on every tap, including taps that only close the menu.
                Utils.removeStoredData(getActivity());
                // Tapping the row of the current screen, or a position outside itemViews, just
                // closes the menu; with 5 rows, position 5 or -1 closes it.
                if (isCurrentController(v) || position < 0 || position > itemViews.size() - 1) {
                    getMenuListener().onCloseMenu();
                    return;
                }

                // Item rows carry a HashMap tag with the controller under "item", set in
                // instantiateItemView; any other tag shape closes the menu.
                if (v.getTag() != null && v.getTag() instanceof HashMap) {
                    if (((v.getTag() != null)) && (((HashMap) v.getTag()).get("item") != null) && (((HashMap) v.getTag()).get("item") instanceof ConcurrentHashMap)) {
                        ConcurrentHashMap<String, String> controller = (ConcurrentHashMap<String, String>) ((HashMap) v.getTag()).get("item");
                        String controllerName = controller.get("android_controller");
                        String selectedInstanceId = controller.get("instance_id");
                        // The Intent is resolved by instance id first and by controller name only
                        // as a fallback further down.
                        Intent nextIntent = NavigationFactory.getInstance().getIntentByInstance(getActivity(), selectedInstanceId);

                        // The tutorial controller is started directly as a child screen:
                        // selection, instance id and row styling stay as they were and the
                        // listener is not notified.
                        if (controllerName != null && controllerName.equalsIgnoreCase("TutorialViewController")) {
                            if (nextIntent == null) {
                                nextIntent = NavigationFactory.getInstance().getIntentByName(getActivity(), controllerName);
                            }
                            Utils.copyBundleValue("is_child", true, nextIntent);
                            getActivity().startActivity(nextIntent);
                        }
                        else {
                            // Selection is stored and rows and headers are restyled before
                            // navigation, so the menu shows the new choice even if navigation
                            // stops below.
                            setInstanceId(selectedInstanceId);
                            setSelectedPosition(position);
                            styleAllItemViews();
                            styleAllSectionViews();
                            if (nextIntent == null) {
                                nextIntent = NavigationFactory.getInstance().getIntentByName(getActivity(), controllerName);
                            }

                            try {
                                // If the target needs login and the current screen is already a
                                // login screen, the handler returns and the menu stays open; an
                                // exception from this check is logged and navigation continues.
                                if (UIServiceBaseActivity.getUIService().isLoginNeeded(nextIntent) && (getActivity() instanceof LoginViewActivity || getActivity() instanceof LoginViewActivityNew)) {
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (nextIntent != null) {
                                // Every controller field is copied into the Intent extras, so the
                                // next screen receives its configuration.
                                Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap(controller), nextIntent);
                            }
                            // Passes closePreviousActivityOnBackPressed on only when the current
                            // Intent carries it as "true" (any case) and there is an Intent to
                            // carry it.
                            if (Utils.hasBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") && Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") != null && Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true") && nextIntent != null) {
                                Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", nextIntent);
                            }
                            // The listener performs the navigation and receives the instance id,
                            // controller name, row position and the Intent; the Intent is null
                            // when neither lookup found one.
                            getMenuListener().onSectionSelected(selectedInstanceId, controllerName, position, nextIntent);
                        }
                    }
                    else
                    {
                        getMenuListener().onCloseMenu();
                    }

                } else {
                    getMenuListener().onCloseMenu();
                }
            }
        });
    }
    /**
     * Styles one category header: header color on both the row and its name view, a fixed bold
     * font, the header title color (black by default) and the normal title size from styleText.
     */
    public void styleSectionView(View view)
    {
        view.setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
        ((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Bold"));
        ((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(app_std_header_title_table_menu_color, Color.BLACK));

        if(styleText.get("size") != null)
        {
            ((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
        }

        view.findViewById(R.id.name).setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));

        // The separator is looked up from root rather than from the header, so each call recolors
        // the first view with that id in the whole tree.
        root.findViewById(R.id.separator).setBackgroundColor(ColorParser.parseColor(app_std_line_header_table_menu_color, Color.TRANSPARENT));
    }
    /**
     * Returns at once when there are no headers, as in flat mode.
     */
    private void styleAllSectionViews(){
        if(sectionViews == null || sectionViews.size() == 0)
        {
            return;
        }

        for(int i = 0; i < sectionViews.size(); i++)
        {
            styleSectionView(sectionViews.get(i));
        }
    }
    /**
     * Each row's list index is passed as its position, which keeps it aligned with cellMenuStyles.
     */
    private void styleAllItemViews(){
        if(itemViews == null || itemViews.size() == 0)
        {
            return;
        }

        for(int i = 0; i < itemViews.size(); i++)
        {
            styleItemView(itemViews.get(i), i);
        }
    }

    /**
     * Header rows reuse the item layout with the icon area hidden; the category is upper-cased,
     * and a null category shows as empty text.
     */
    private View instantiateSectionView(ViewGroup parent, MIAMenuCollectionGroup.MIAMenuCollectionItem item) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, parent, false);
        String category = item.getCategory();
        ((TextView) view.findViewById(R.id.name)).setText(category != null ? category.toUpperCase() : "");
        view.findViewById(R.id.icon_container).setVisibility(View.GONE);
        // The "sticky" String tag sets headers apart from item rows, whose tag is a HashMap.
        view.setTag("sticky");
        return view;
    }

    /**
     * True only when the custom-highlighting key equals "yes", ignoring case.
     */
    private boolean isStyleHighlightning()
    {
        return app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes");
    }

    /**
     * Inflates one item row, tags it with its controller, records its cell style and sets up its
     * icon and localized title. Each call appends exactly one entry to cellMenuStyles, even when
     * parsing fails, which keeps that list index-aligned with itemViews.
     */
    private View instantiateItemView(ViewGroup parent, ConcurrentHashMap<String, String> item) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, parent, false);

        HashMap data = new HashMap();
        data.put("item", item);

        view.setTag(data);
        LinkedTreeMap<String, Object> cellMenuStyle = null;

        try
        {
            // controller_args is JSON text whose "cell_menu_style" object becomes this row's
            // style. A parse error, a non-string value or a wrongly typed entry is swallowed and
            // leaves the style null.
            Object args = item.get("controller_args");
            HashMap result = null;

            if (args instanceof String) {
                result = (HashMap) JSONParser.getInstance().parse((String) args, HashMap.class);
            }

            if (result != null) {
                cellMenuStyle = (LinkedTreeMap<String, Object>) result.get("cell_menu_style");
            }

        } catch (Exception e) {

        }

        // An empty style has no "identifier", so in template mode styleItemView leaves such a row
        // with its inflated look.
        if (cellMenuStyle == null) {
            cellMenuStyle = new LinkedTreeMap<String, Object>();
        }

        cellMenuStyles.add(cellMenuStyle);

        // Icons appear only when the use-icon key is "yes"; otherwise the whole icon area is
        // removed from layout.
        if (app_std_sidemenu_use_icon.equalsIgnoreCase("yes")) {
            // 0 equals Color.TRANSPARENT and is used when no tint color is configured.
            int tintColor = 0;

            if (navigation_icon_tint_color != null && navigation_icon_tint_color.length() > 0) {
                tintColor = ColorParser.parseColor(navigation_icon_tint_color, Color.TRANSPARENT);
            }

            // Template mode shows a text glyph that styleItemView later styles from
            // cell_menu_style; otherwise a tinted image icon is loaded here.
            if (useCellStyle())
            {
                view.findViewById(R.id.icon_image).setVisibility(View.GONE);
                view.findViewById(R.id.icon_text).setVisibility(View.VISIBLE);
            }
            else
            {
                view.findViewById(R.id.icon_image).setVisibility(View.VISIBLE);
                view.findViewById(R.id.icon_text).setVisibility(View.GONE);
                ((ImageView) view.findViewById(R.id.icon_image)).setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));

                // icon_key names a configuration entry whose value is the image passed to
                // BitmapLoader.getMaskedImage with the tint color; an empty key or an image that
                // fails to load hides the icon area.
                String iconKey = (String) item.get("icon_key");

                if (iconKey != null && iconKey.length() > 0) {

                    Drawable maskedImage = BitmapLoader.getMaskedImage(IPConstants.getKeySafely(iconKey), getActivity(), new int[]{tintColor, tintColor});

                    if (maskedImage != null) {
                        ((ImageView) view.findViewById(R.id.icon_image)).setImageDrawable(maskedImage);
                    } else {
                        view.findViewById(R.id.icon_container).setVisibility(View.GONE);
                    }
                } else {
                    view.findViewById(R.id.icon_container).setVisibility(View.GONE);
                }
            }
        } else {
            view.findViewById(R.id.icon_container).setVisibility(View.GONE);
        }

        // Title resolution starts from title_key and replaces it with its configuration value when
        // such a key exists. Raw localization and reference localization then run in turn, and a
        // null or empty result falls back to the raw title_key.
        String titleKey = null;

        try {

            if (item.containsKey("title_key")) {
                titleKey = item.get("title_key").toString();
            }

            if (IPConstants.hasKeySafely(titleKey)) {
                titleKey = IPConstants.getKeySafely(titleKey);
            }

            // Each localization step has its own catch, so a failure keeps the previous value and
            // still lets the next step run.
            try {
                //Localize Raw for title
                titleKey = StringUtils.localizeRaw(getActivity(), titleKey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //Localize REF if any
                titleKey = StringUtils.localize(getActivity(), titleKey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The fallback reads item.get("title_key") again; if that key is absent the call
            // throws, and the outer catch leaves titleKey at its last value.
            if (titleKey == null || titleKey.length() == 0 || titleKey.equalsIgnoreCase("")) {
                titleKey = item.get("title_key").toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView) view.findViewById(R.id.name)).setText(titleKey);

        // Template-mode rows clear the name view's padding.
        if (useCellStyle()) {
            view.findViewById(R.id.name).setPadding(0, 0, 0, 0);
        }

        return view;
    }

    /**
     * The top account area and its separator use the configured colors with the alpha parsed at
     * construction.
     */
    private void setTopViewStyle() {
        root.findViewById(R.id.login_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_top_container_bg_color, app_std_side_menu_left_color_alpha));
        root.findViewById(R.id.top_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_top_line_color, app_std_side_menu_left_color_alpha));
    }

    /**
     * Same treatment for the bottom account area and its separator.
     */
    private void setBottomViewStyle() {
        root.findViewById(R.id.logout_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bottom_container_bg_color, app_std_side_menu_left_color_alpha));
        root.findViewById(R.id.bottom_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_bottom_line_color, app_std_side_menu_left_color_alpha));
    }

    /**
     * Styles the account header and wires its buttons. Three button styles start from
     * customButton_default_style: one overlaid with the custom login button style, one with a map
     * holding the account name font under "font", and one with the custom logout button style. The
     * login style drives the status font, login icon and login text; the name style drives the
     * name and surname font and color.
     */
    private void setUserDetailsStyle() {
        HashMap buttonStyleDataDefault = StyleJSONParser.getStyleMap("customButton_default_style");
        HashMap buttonStyleDataPlus = StyleJSONParser.getStyleMap("app_std_side_menu_custom_login_button");


        HashMap fontStyleData = new HashMap();

        HashMap nameStyleData = StyleJSONParser.getStyleMap("app_std_side_menu_account_table_name_font");
        fontStyleData.put("font", nameStyleData);

        HashMap buttonStyleDataLogout = StyleJSONParser.getStyleMap("app_std_side_menu_custom_logout_button");

        CustomButtonStyle defaultCustomButtonStyle = new CustomButtonStyle();
        defaultCustomButtonStyle.applyValues(buttonStyleDataDefault);
        defaultCustomButtonStyle.overwrite(buttonStyleDataPlus);

        CustomButtonStyle fcustomButtonStyle = new CustomButtonStyle();
        fcustomButtonStyle.applyValues(buttonStyleDataDefault);
        fcustomButtonStyle.overwrite(fontStyleData);

        CustomButtonStyle logoutCustomButtonStyle = new CustomButtonStyle();
        logoutCustomButtonStyle.applyValues(buttonStyleDataDefault);
        logoutCustomButtonStyle.overwrite(buttonStyleDataLogout);

        ((RoundedImageView) root.findViewById(R.id.user_image)).setBorderColor(ColorParser.parseColor(app_std_side_menu_profile_image_border_color, Color.BLACK));
        ((RoundedImageView) root.findViewById(R.id.user_image)).setBorderWidth((int) (3 * getActivity().getResources().getDisplayMetrics().density));
        root.findViewById(R.id.user_image).setBackgroundColor(Color.TRANSPARENT);
        ((TextView) root.findViewById(R.id.online_status)).setTextColor(ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE));
        ((TextView) root.findViewById(R.id.online_status)).setTypeface(FontManager.getInstance(getActivity()).getFont(defaultCustomButtonStyle.getFontFamily()));

        // Expanded mode stretches the login button to full width with 4dp top and bottom padding
        // (12 pixels at density 3.0). It then colors it from the first entry of the login style's
        // background colors when that array exists; otherwise the button gets a drawable built
        // from the login style.
        if(app_std_sidemenu_expand_login_button.length() > 0  && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES"))
        {
            root.findViewById(R.id.login_button).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.findViewById(R.id.login_button).setPadding(0, (int) (4 * getActivity().getResources().getDisplayMetrics().density), 0, (int) (4 * getActivity().getResources().getDisplayMetrics().density));
            if (defaultCustomButtonStyle.getBackgroundColor() != null) {
                root.findViewById(R.id.login_button).setBackgroundColor(ColorParser.parseColor(defaultCustomButtonStyle.getBackgroundColor()[0]));
            }
        }
        else
        {
            root.findViewById(R.id.login_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
            root.findViewById(R.id.logout_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
            root.findViewById(R.id.login_button).setBackgroundDrawable(wrapCustomButtonStyleAndGetDrawable(defaultCustomButtonStyle));
        }


        // The login icon shows only when the style gives a non-empty icon character; each icon
        // attribute is optional on its own.
        if (defaultCustomButtonStyle.getIconChar() != null && defaultCustomButtonStyle.getIconChar().length() > 0) {
            ((TextView) root.findViewById(R.id.login_icon)).setText(defaultCustomButtonStyle.getIconChar());
            if (defaultCustomButtonStyle.getIconFontFamily() != null)
                ((TextView) root.findViewById(R.id.login_icon)).setTypeface(FontManager.getInstance(getActivity()).getFont(defaultCustomButtonStyle.getIconFontFamily()));
            if (defaultCustomButtonStyle.getIconFontSize() != null)
                ((TextView) root.findViewById(R.id.login_icon)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(defaultCustomButtonStyle.getIconFontSize()));
            if (defaultCustomButtonStyle.getIconFontColor() != null)
                ((TextView) root.findViewById(R.id.login_icon)).setTextColor(ColorParser.parseColor(defaultCustomButtonStyle.getIconFontColor(), Color.WHITE));
        } else {
            root.findViewById(R.id.login_icon).setVisibility(View.GONE);
        }


        if (fcustomButtonStyle.getFontFamily() != null) {
            ((TextView) root.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(fcustomButtonStyle.getFontFamily()));
            ((TextView) root.findViewById(R.id.surname)).setTypeface(FontManager.getInstance(getActivity()).getFont(fcustomButtonStyle.getFontFamily()));
        }
        if (defaultCustomButtonStyle.getFontFamily() != null)
            ((TextView) root.findViewById(R.id.login_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(defaultCustomButtonStyle.getFontFamily()));
        if (defaultCustomButtonStyle.getFontSize() != null)
            ((TextView) root.findViewById(R.id.login_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(defaultCustomButtonStyle.getFontSize()));
        if (defaultCustomButtonStyle.getFontColor() != null)
            ((TextView) root.findViewById(R.id.login_text)).setTextColor(ColorParser.parseColor(defaultCustomButtonStyle.getFontColor(), Color.WHITE));
        if (fcustomButtonStyle.getFontColor() != null) {
            ((TextView) root.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(fcustomButtonStyle.getFontColor(), Color.WHITE));
            ((TextView) root.findViewById(R.id.surname)).setTextColor(ColorParser.parseColor(fcustomButtonStyle.getFontColor(), Color.WHITE));
        }
        // Login tap: ignored while login is disabled. On a login screen it only closes the menu;
        // elsewhere it starts the class the controller factory maps to LoginViewController and
        // then closes the menu.
        root.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoginDisabled) {
                    return;
                }

                if (getActivity() instanceof LoginViewActivity || getActivity() instanceof LoginViewActivityNew) {
                    getMenuListener().onCloseMenu();
                } else {
                    Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
                    getActivity().startActivity(intent);
                    getMenuListener().onCloseMenu();
                }
            }
        });


        // The logout icon follows the same rules as the login icon, using the logout style.
        if (logoutCustomButtonStyle.getIconChar() != null && logoutCustomButtonStyle.getIconChar().length() > 0) {
            ((TextView) root.findViewById(R.id.logout_icon)).setText(logoutCustomButtonStyle.getIconChar());
            if (logoutCustomButtonStyle.getIconFontFamily() != null)
                ((TextView) root.findViewById(R.id.logout_icon)).setTypeface(FontManager.getInstance(getActivity()).getFont(logoutCustomButtonStyle.getIconFontFamily()));
            if (logoutCustomButtonStyle.getIconFontSize() != null)
                ((TextView) root.findViewById(R.id.logout_icon)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(logoutCustomButtonStyle.getIconFontSize()));
            if (logoutCustomButtonStyle.getIconFontColor() != null)
                ((TextView) root.findViewById(R.id.logout_icon)).setTextColor(ColorParser.parseColor(logoutCustomButtonStyle.getIconFontColor(), Color.WHITE));
        } else {
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
        }


        if (logoutCustomButtonStyle.getFontFamily() != null)
            ((TextView) root.findViewById(R.id.logout_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(logoutCustomButtonStyle.getFontFamily()));
        if (logoutCustomButtonStyle.getFontSize() != null)
            ((TextView) root.findViewById(R.id.logout_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(logoutCustomButtonStyle.getFontSize()));
        if (logoutCustomButtonStyle.getFontColor() != null)
            ((TextView) root.findViewById(R.id.logout_text)).setTextColor(ColorParser.parseColor(logoutCustomButtonStyle.getFontColor(), Color.WHITE));

        if (((TextView) root.findViewById(R.id.logout_icon)).getText().length() == 0) {
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
        }

        // Expanded mode removes the logout icon and clears padding and margins, then left-aligns
        // the logout text and its container.
        if(app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES"))
        {
            root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
            ((LinearLayout) root.findViewById(R.id.logout_button)).setPadding(0, 0, 0, 0);
            ((LinearLayout) root.findViewById(R.id.logout_button)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            ((TextView) root.findViewById(R.id.logout_text)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) root.findViewById(R.id.logout_text).getLayoutParams();

            params.leftMargin = 0;
            params.topMargin = 0;
            params.rightMargin = 0;
            params.bottomMargin = 0;
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

            root.findViewById(R.id.logout_text).setLayoutParams(params);
        }

        root.findViewById(R.id.logout_button).setBackgroundDrawable(wrapCustomButtonStyleAndGetDrawable(logoutCustomButtonStyle));
        // The listener sits on the logout container, so a tap anywhere in that area logs out.
        root.findViewById(R.id.logout_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While login is disabled the tap does nothing, and name, avatar and session stay
                // as they are.
                if (isLoginDisabled) {
                    return;
                }

                ((TextView) root.findViewById(R.id.name)).setText("");
                ((TextView) root.findViewById(R.id.surname)).setText("");
                ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);

                // Name, surname and avatar are cleared before logout starts. With an active
                // SimpleFacebook session the app session is cleared only inside the library's
                // logout callback; otherwise it is cleared at once. Both paths remove the stored
                // full name and refresh the account views.
                if (SimpleFacebook.getInstance().isLogin()) {
                    SimpleFacebook.getInstance().logout(new OnLogoutListener() {
                        @Override
                        public void onLogout() {
                            SessionProvider.logout(getActivity());
                            AppPreference.getInstance(getActivity()).removeString("full_name");
                            setLoginLogoutViewsVisibility(isUserLogged());

                            // After that logout an AccountActivity rebuilds its content directly.
                            // Other activities get their own onExternalCreateContentView invoked,
                            // and only when none ran is launchLoginIfNeeded given the current
                            // Intent.
                            if (getActivity() instanceof AccountActivity) {
                                ((AccountActivity) getActivity()).onCreateContentView();
                            } else {
                                // Let the activity rebuild its content if it declares onExternalCreateContentView
                                boolean isExternalCreated = false;
                                try {
                                    Class activityClass = getActivity().getClass();
                                    // getDeclaredMethods lists only methods declared on the
                                    // activity's own class, not inherited ones. Each name match
                                    // (ignoring case) is invoked with no arguments. If an
                                    // invocation throws, the loop stops, isExternalCreated stays
                                    // false and the login fallback runs.
                                    Method[] allMethods = activityClass.getDeclaredMethods();
                                    for (Method m : allMethods) {
                                        String mname = m.getName();
                                        if (mname.equalsIgnoreCase("onExternalCreateContentView")) {
                                            m.invoke(getActivity());
                                            isExternalCreated = true;
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (!isExternalCreated) {
                                    try {
                                        UIServiceBaseActivity.getUIService().launchLoginIfNeeded(getActivity().getIntent());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });

                } else {
                    // Without the SimpleFacebook session no content rebuild is attempted;
                    // launchLoginIfNeeded gets the current Intent directly.
                    SessionProvider.logout(getActivity());
                    AppPreference.getInstance(getActivity()).removeString("full_name");
                    setLoginLogoutViewsVisibility(isUserLogged());
                    try {
                        UIServiceBaseActivity.getUIService().launchLoginIfNeeded(getActivity().getIntent());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }


    /**
     * Reads both keys on every call. hasPagedMenu is true when the paged-category key is empty or
     * "NO", and useTableMenu is true when the table-template key is "YES". For example, paged ""
     * with template "yes" gives true, while paged "YES" gives false whatever the template says.
     */
    private boolean useCellStyle() {
        String app_std_sidemenu_has_paged_category_menu = IPConstants.getKeySafely("app_std_sidemenu_has_paged_category_menu");
        String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");

        boolean hasPagedMenu = app_std_sidemenu_has_paged_category_menu.length() == 0 || app_std_sidemenu_has_paged_category_menu.equalsIgnoreCase("NO") ? true : false;
        boolean useTableMenu = app_std_sidemenu_use_table_menu_tmpl1.length() > 0 && app_std_sidemenu_use_table_menu_tmpl1.equalsIgnoreCase("YES") ? true : false;


        return hasPagedMenu && useTableMenu;

    }


    /**
     * Logged-in state is just the presence of a login token, queried once for the log line and
     * once for the result.
     */
    private boolean isUserLogged()
    {
        Logger.onChannel(Channel.DEBUG, "$ HAVE LOGIN TOKEN ? " +  SessionProvider.haveLoginToken(getActivity()));

        return SessionProvider.haveLoginToken(getActivity());
    }

    /**
     * Reads first name, surname and image URL from the session on the calling thread, then posts
     * the view changes to the UI thread. The avatar and names may therefore update after
     * setLoginLogoutViewsVisibility has returned.
     */
    private void updateUserInformation()
    {

         final String name = SessionProvider.sessionManager(getActivity()).get(UserData.KEY_USER_FIRST_NAME);
         final String surname = SessionProvider.sessionManager(getActivity()).get(UserData.KEY_USER_SURNAME);
         final String image=SessionProvider.sessionManager(getActivity()).get(UserData.KEY_IMAGE_URL);
        Logger.onChannel(Channel.DEBUG, "$ HAVE name ? " + name );
        Logger.onChannel(Channel.DEBUG, "$ HAVE surname ? " + surname );
        Logger.onChannel(Channel.DEBUG, "$ HAVE image ? " + image );


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // With an image URL, a local placeholder is shown first (hdpi key, then ldpi as
                // fallback) and then the URL is loaded. If loadImage reports failure, or the URL
                // is empty, the default profile drawable is shown. Without a URL the default
                // drawable is used directly.
                if(image!=null) {
                    ImageManager imageManager = new ImageManager(getActivity());
                    String imagehdpi = IPConstants.getKeySafely("app_std_side_menu_placeholder_image_user_login_hdpi");
                    String imageldpi = IPConstants.getKeySafely("app_std_side_menu_placeholder_image_user_login_ldpi");
                    Bitmap bitmap = imageManager.getImageFromLocal(imagehdpi);
                    if (bitmap == null) {
                        bitmap = imageManager.getImageFromLocal(imageldpi);
                    }
                    if (bitmap != null) {
                        ((RoundedImageView) root.findViewById(R.id.user_image)).setImageBitmap(bitmap);
                    }
                    if (image.length() > 0) {
                        if (((RoundedImageView) root.findViewById(R.id.user_image)).loadImage(image, true) == false) {
                            ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
                        }
                    }
                    else {
                        ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
                    }
                    root.findViewById(R.id.user_image).postInvalidate();
                }
                else
                {
                    ((RoundedImageView) root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
                }

                // A null name or surname sets empty text, so a previous user's name doesn't stay
                // on screen.
                if(name != null)
                {
                    ((TextView) root.findViewById(R.id.name)).setText(name);
                }
                else
                {
                    ((TextView) root.findViewById(R.id.name)).setText("");
                }
                if(surname != null)
                {
                    ((TextView) root.findViewById(R.id.surname)).setText(surname);
                }
                else
                {
                    ((TextView) root.findViewById(R.id.surname)).setText("");
                }
                root.invalidate();
            }
        });
    }

    /**
     * Refreshes user details, then toggles the account area: logged out shows the login wrapper,
     * logged in shows info, avatar and logout container. The status text gets the status color
     * (white by default) when logged in and transparent otherwise. The "noaccount" configuration
     * is checked again on each call.
     */
    private void setLoginLogoutViewsVisibility(boolean isUserLogged)
    {
        updateUserInformation();

        root.findViewById(R.id.login_wrapper).setVisibility(isUserLogged ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.info_wrapper).setVisibility(isUserLogged ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.user_image).setVisibility(isUserLogged ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.logout_container).setVisibility(isUserLogged ? View.VISIBLE : View.GONE);

        int statusColor = Color.TRANSPARENT;
        if (isUserLogged) {
            statusColor = ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE);
        } else {
            statusColor = Color.TRANSPARENT;
        }

        ((TextView) root.findViewById(R.id.online_status)).setTextColor(statusColor);

        //disable Login
        try {
            // login_instance_id equal to "noaccount" (any case) disables login; a parse or cast
            // failure is logged and leaves the flag as it was.
            Object appConf = JSONParser.getInstance().parse(IPConstants.getKeySafely("sidemenu_db_conf").toString(), HashMap.class);
            Object url = null;

            if (appConf != null && ((HashMap) appConf).containsKey("login_instance_id")) {
                url = ((HashMap) appConf).get("login_instance_id");
            }
            if (url != null && url instanceof String && ((String) url).equalsIgnoreCase("noaccount"))
                isLoginDisabled = true;

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Runs after the toggles above and overrides them; INVISIBLE keeps both containers' space
        // in the layout, unlike GONE.
        if (isLoginDisabled) {

            root.findViewById(R.id.login_container).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.logout_container).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the selected-row background from a style map. bg_alpha (default 1) feeds the
     * background color parse, and background and border colors default to white when absent.
     * Border width and corner radius become -1 when absent, and the selected color argument is
     * always -1 here.
     */
    private LayerDrawable wrapBackgroundItemStyleAndGetDrawable(HashMap style)
    {

        float app_std_background_alpha = 1f;
        int app_std_background_color = Color.WHITE;
        int app_std_border_color = Color.WHITE;
        float app_std_border_width = -1;
        float app_std_border_radius = -1;

        if(style != null)
        {
            app_std_background_alpha = style.get("bg_alpha") != null ? Float.parseFloat(style.get("bg_alpha").toString()) : 1;
            app_std_background_color = style.get("bg_color") != null ? ColorParser.parseColor(style.get("bg_color").toString(), app_std_background_alpha) : Color.WHITE;
            app_std_border_color = style.get("border_color") != null ? ColorParser.parseColor(style.get("border_color").toString(), Color.TRANSPARENT) : Color.WHITE;
            // Integer.parseInt rejects decimals, so "1.5" throws NumberFormatException; "2" gives
            // 2.0 after widening to float.
            app_std_border_width = style.get("border_width") != null ? Integer.parseInt(style.get("border_width").toString()) : -1;
            app_std_border_radius = style.get("corner_radius") != null ? Integer.parseInt(style.get("corner_radius").toString()) : -1;
        }

        return Utils.getCustomDrawable(getActivity(),
                app_std_background_color, -1, app_std_border_color, app_std_border_width, app_std_border_radius, 0f);
    }

    /**
     * Builds a button background from a CustomButtonStyle, with the trailing 0f argument passed
     * unchanged to Utils.getCustomDrawable.
     */
    private LayerDrawable wrapCustomButtonStyleAndGetDrawable(CustomButtonStyle customButtonStyle)
    {
        int app_std_background_color = Color.WHITE;
        int app_std_selected_background_color = Color.WHITE;
        int app_std_border_color = Color.WHITE;
        float app_std_border_width = -1;
        float app_std_border_radius = -1;

        if(customButtonStyle != null)
        {
            // Normal and selected colors come from the first entries of their arrays only when
            // both arrays exist; otherwise both stay white.
            if(customButtonStyle.getBackgroundColor() != null && customButtonStyle.getSelectedBackgroundColor() != null)
            {
                app_std_background_color = ColorParser.parseColor(customButtonStyle.getBackgroundColor()[0], Color.WHITE);
                app_std_selected_background_color = ColorParser.parseColor(customButtonStyle.getSelectedBackgroundColor()[0], Color.TRANSPARENT);
            }
            // Border width counts only when a border color is also set, so a width without a color
            // gives -1.
            app_std_border_width = customButtonStyle.getBorderWidth() != null && customButtonStyle.getBorderColor() != null ? Integer.parseInt(customButtonStyle.getBorderWidth()) : -1;

            if (customButtonStyle.getBorderColor() != null) {
                app_std_border_color = ColorParser.parseColor(customButtonStyle.getBorderColor(), Color.TRANSPARENT);
            }

            // A missing radius gives -1; present values must be integer strings for
            // Integer.parseInt.
            app_std_border_radius = customButtonStyle.getBorderRadius() != null ? Integer.parseInt(customButtonStyle.getBorderRadius()) : -1;
        }


        return Utils.getCustomDrawable(getActivity(),
                app_std_background_color, app_std_selected_background_color, app_std_border_color, app_std_border_width, app_std_border_radius, 0f);

    }
}
