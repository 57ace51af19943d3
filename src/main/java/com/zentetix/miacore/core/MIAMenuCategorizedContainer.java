/*
 * Builds and restyles a sliding side menu that lists the app's controllers, either flat or grouped
 * under category headers, above a login/logout account area. On the first createView call,
 * createMenuView inflates the layout and fills itemsContainer with one header view per category
 * and one row per controller. It records those rows in itemViews and records each row's parsed
 * cell style in cellMenuStyles at the same index. Later styling passes walk these lists by index
 * and restyle each row according to whether it is the selected one. Row clicks update the
 * selection, build an Intent and hand it to the menu listener, while the account area reflects the
 * session's login token and handles login and logout.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The menu tree is built once per instance and cached in root, so later createView and styleView
 * calls only restyle it. Most look-and-feel values are read from IPConstants configuration when
 * the instance is constructed.
 */
public class MIAMenuCategorizedContainer extends MIABaseMenuSlidingContainer {

	/**
	 * One entry per item row, in itemViews order, because styleItemView reads
	 * cellMenuStyles.get(position) for row position. instantiateItemView appends an empty map when
	 * a row has no style, so that the indexes stay aligned.
	 */
	private ArrayList<LinkedTreeMap<String, Object>> cellMenuStyles = new ArrayList<LinkedTreeMap<String, Object>>();
	private CantTouchThisRelativeLayout root;
	private LinearLayout itemsContainer;
	private AwesomeImageView backgroundImage;
	/**
	 * Category header views, filled only when split-category mode is on. They are restyled by
	 * styleAllSectionViews.
	 */
	private ArrayList<View> sectionViews = new ArrayList<View>();
	/**
	 * Item rows in menu order. A row's index here is the position passed to styleItemView and is
	 * also the range bound checked in the click handler.
	 */
	private ArrayList<View> itemViews = new ArrayList<View>();
	
	/**
	 * Global text, selected-text and selected-background style maps for the rows. The constructor
	 * replaces a null lookup result with an empty map, so later .get calls return null instead of
	 * throwing.
	 */
	private HashMap styleText = null;
	private HashMap styleSelectedText = null;
	private HashMap styleSelectedBackground = null;
	/**
	 * Set to true by setLoginLogoutViewsVisibility when the side-menu config marks the login
	 * instance as "noaccount". Nothing in this class sets it back to false, and while it is true
	 * both the login and logout clicks return at once.
	 */
	private boolean isLoginDisabled = false;

	/**
	 * These finals hold configuration values looked up once per instance, not the key names.
	 * Changing the configuration later does not affect them, except in methods such as
	 * useCellStyle that read the configuration again.
	 */
	private final String app_std_sidemenu_has_split_category = IPConstants.getKeySafely("app_std_sidemenu_has_split_category");
	/**
	 * A JSON string that getControllerGroups parses, looking for an "ordering" array used to
	 * reorder the categories.
	 */
	private final String app_std_json_category_controller_ordering = IPConstants.getKeySafely("app_std_json_category_controller_ordering");
	private final String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");
	private final String app_std_side_menu_animation_type_left = IPConstants.getKeySafely("app_std_side_menu_animation_type_left");
	private final String app_std_side_menu_animation_scale_factor_left = IPConstants.getKeySafely("app_std_side_menu_animation_scale_factor_left");
	
	//Left side menu alpha configuration
	private float app_std_side_menu_left_color_alpha = 1;

	/**
	 * The fallback background colour, used when no background image loads or the
	 * use-background-colour flag is YES.
	 */
	private final String app_std_side_menu_bg_color = IPConstants.getKeySafely("app_std_side_menu_bg_color");
	private final String app_std_side_menu_bg_image_ldpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_ldpi");
	private final String app_std_side_menu_bg_image_hdpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_hdpi");
	private final String app_std_side_menu_bg_image_xdpi = IPConstants.getKeySafely("app_std_side_menu_bg_image_xdpi");

	//Look & Feel menu elements
    private final String app_std_side_menu_titles_controller_font = IPConstants.getKeySafely("app_std_side_menu_titles_controller_font");
    /**
     * Compared case-insensitively with "yes" by isStyleHighlightning to choose between the
     * highlight-background mode and the swap-text-style mode for the selected row.
     */
    private final String app_std_side_menu_titles_has_custom_highlighting = IPConstants.getKeySafely("app_std_side_menu_titles_has_custom_highlighting");
    private final String app_std_side_menu_titles_controller_font_selected = IPConstants.getKeySafely("app_std_side_menu_titles_controller_font_selected");
    private final String app_std_side_menu_item_selected_bg_color = IPConstants.getKeySafely("app_std_side_menu_item_selected_bg_color");

    /**
     * When "yes", rows show an icon slot. When useCellStyle is true that slot is a text glyph, and
     * otherwise it is a tinted image.
     */
    private final String app_std_sidemenu_use_icon = IPConstants.getKeySafely("app_std_sidemenu_use_icon");
    private final String navigation_icon_tint_color = IPConstants.getKeySafely("navigation_icon_tint_color");

    private final String app_std_side_menu_top_container_bg_color = IPConstants.getKeySafely("app_std_side_menu_top_container_bg_color");
    private final String app_std_side_menu_account_table_top_line_color = IPConstants.getKeySafely("app_std_side_menu_account_table_top_line_color");
    private final String app_std_side_menu_bottom_container_bg_color = IPConstants.getKeySafely("app_std_side_menu_bottom_container_bg_color");
    private final String app_std_side_menu_account_table_bottom_line_color = IPConstants.getKeySafely("app_std_side_menu_account_table_bottom_line_color");
    /**
     * Header background, header title and separator-line colours applied by styleSectionView.
     */
    private final String app_std_header_table_menu_color = IPConstants.getKeySafely("app_std_header_table_menu_color");
    private final String app_std_header_title_table_menu_color = IPConstants.getKeySafely("app_std_header_title_table_menu_color");
    private final String app_std_line_header_table_menu_color = IPConstants.getKeySafely("app_std_line_header_table_menu_color");

    private final String app_std_side_menu_back_button_ldpi = IPConstants
            .getKeySafely("app_std_side_menu_back_button_ldpi");

    private final String app_std_side_menu_back_button_hdpi = IPConstants
            .getKeySafely("app_std_side_menu_back_button_hdpi");
    private final String app_std_side_menu_profile_image_border_color = IPConstants
            .getKeySafely("app_std_side_menu_profile_image_border_color");
    private final String app_std_side_menu_profile_image_bg_color = IPConstants
            .getKeySafely("app_std_side_menu_profile_image_bg_color");
    private final String app_std_side_menu_account_table_status_color = IPConstants
            .getKeySafely("app_std_side_menu_account_table_status_color");
    private final String customButton_default_style = IPConstants
            .getKeySafely("customButton_default_style");
    private final String app_std_side_menu_custom_login_button = IPConstants
            .getKeySafely("app_std_side_menu_custom_login_button");
    private final String app_std_side_menu_custom_logout_button = IPConstants
            .getKeySafely("app_std_side_menu_custom_logout_button");
    /**
     * When YES, the login button is stretched to full width with a flat colour, and the logout row
     * is left-aligned with its icon hidden.
     */
    private final String app_std_sidemenu_expand_login_button = IPConstants
            .getKeySafely("app_std_sidemenu_expand_login_button");
	
	private android.os.AsyncTask<Void, Void, Void> mRegisterTask;

	
	/**
	 * Reads the alpha value and the three row style maps up front. Views are not created here,
	 * because the menu tree is built lazily by createView.
	 */
	public MIAMenuCategorizedContainer(
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers, OnMenuListener menuListener, Activity activity,int currentPosition) {
		super(controllers, activity, menuListener,currentPosition);

		try{
			// If the configured value is missing or not a number, the exception is logged and the
			// alpha stays at its field default of 1.
			app_std_side_menu_left_color_alpha = Float.parseFloat(IPConstants.getKeySafely("app_std_side_menu_left_color_alpha"));
		}catch (Exception e){
			e.printStackTrace();
		}

		styleText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font");
		styleSelectedText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font_selected");
		styleSelectedBackground = StyleJSONParser.getStyleMap("app_std_side_menu_item_selected_bg_color");

		// Each null style map is replaced with an empty one, so the many styleX.get(...) != null
		// checks elsewhere need no separate null guard.
		if (styleText == null) {
			styleText = new HashMap<>();
		}

		if (styleSelectedText == null) {
			styleSelectedText = new HashMap<>();
		}

		if (styleSelectedBackground == null) {
			styleSelectedBackground = new HashMap<>();
		}
	}

	/**
	 * The menu is built only on the first call, because root is cached, and is then restyled in
	 * full on each call so that the selection and login state are current before the view is
	 * returned.
	 */
	@Override
	public View createView() {
		if (root == null) {
			createMenuView();
		}
		styleView();
		styleLoginViews();
		return root;
	}

	/**
	 * Can be called before createView, in which case it builds the tree first. Otherwise it
	 * reapplies the section, item and login styling to the existing views.
	 */
	@Override
	public void styleView() {
		if (root == null) {
			createMenuView();
		}
		styleAllSectionViews();
		styleAllItemViews();
		styleLoginViews();
	}

	/**
	 * This re-reads the login token every time, so the account area follows logins and logouts
	 * that happened while the menu was hidden.
	 */
	@Override
	public void styleLoginViews() {
		Logger.onChannel(Channel.DEBUG, "$ styleLoginViews() calls setLoginLogoutViewsVisibility() = " + isUserLogged());
		setLoginLogoutViewsVisibility(isUserLogged());
	}

	/**
	 * Refreshes the account area each time the menu is shown, using the same login-token check as
	 * styleLoginViews.
	 */
	@Override
	public void onMenuVisible() {
		Logger.onChannel(Channel.DEBUG, "$ onMenuVisible() calls setLoginLogoutViewsVisibility() = " + isUserLogged());
		setLoginLogoutViewsVisibility(isUserLogged());
	}
	
	/**
	 * Only forwards the close event to the listener; no view state is touched here.
	 */
	@Override
	public void onMenuClosed() {
		getMenuListener().onMenuClosed();
	}

	/**
	 * Clears the three parallel lists first so that a rebuild does not leave stale rows behind or
	 * shift the style indexes. It then inflates the root, applies the container, account and
	 * button styles, adds the rows, and finally styles all headers and rows.
	 */
	private void createMenuView() {
		cellMenuStyles.clear();
		sectionViews.clear();
		itemViews.clear();
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// The layout is inflated without a parent. The sliding-menu base class receives root from
		// createView and attaches it.
		root = (CantTouchThisRelativeLayout) inflater.inflate(R.layout.categorized_menu_layout, null, false);
		backgroundImage = (AwesomeImageView) root.findViewById(R.id.background_image);
		itemsContainer = (LinearLayout) root.findViewById(R.id.items_container);

		styleContainerView(root);
		
		int currentPosition = 0;
		
		// The account area is styled and its visibility set before any rows are added.
		// setLoginLogoutViewsVisibility only needs root, which was assigned above.
		setTopViewStyle();
		setBottomViewStyle();
		setUserDetailsStyle();
		setLoginLogoutViewsVisibility(isUserLogged());
		ConcurrentHashMap<String, String> currentController = getControllers().get(getSelectedPosition());
		
		// In split mode, the rows are grouped by each controller's "main_category", with one
		// header view placed before each group's rows.
		if (app_std_sidemenu_has_split_category.equalsIgnoreCase("YES")) { 
			MIAMenuCollectionGroup controllerGroups = getControllerGroups();
			for (int i = 0; i < controllerGroups.getItems().size(); i++) {
				View sectionView = instantiateSectionView(itemsContainer, controllerGroups.getItems().get(i));
				itemsContainer.addView(sectionView);
				sectionViews.add(sectionView);

				// currentPosition keeps counting across groups, so positions are flat row indexes
				// in the order shown. For example, group A with two items and group B with one
				// item gives positions 0, 1 and 2.
				for (int j = 0; j < controllerGroups.getItems().get(i).getChilds().size(); j++) {
					View itemView = instantiateItemView(currentPosition, itemsContainer, controllerGroups.getItems().get(i).getChilds().get(j));
					itemsContainer.addView(itemView);
					itemViews.add(itemView);
					currentPosition++;
				}
			}
			
		} else {
			// In flat mode, the row position equals the controller's index in getControllers().
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = getControllers();
			for (currentPosition = 0; currentPosition < controllers.size(); currentPosition++) {
				View itemView = instantiateItemView(currentPosition, itemsContainer, controllers.get(currentPosition));
				itemsContainer.addView(itemView);
				itemViews.add(itemView);
			}
		}

		// Rows are styled only after all of them exist, because styleItemView indexes into
		// cellMenuStyles and itemViews, which are complete only now.
		styleAllSectionViews();
		styleAllItemViews();
	}

	/**
	 * Buckets controllers by "main_category" into a HashMap, so the initial category order is the
	 * map's iteration order. The optional ordering JSON is then applied through orderList. Within
	 * a category, controllers keep their getControllers() order. If there is no activity or there
	 * are no controllers, an empty group is returned and the ordering step still runs.
	 */
	private MIAMenuCollectionGroup getControllerGroups() {
		HashMap<String, ArrayList> categoryMap = new HashMap<>();
		MIAMenuCollectionGroup group = new MIAMenuCollectionGroup();
		if (getActivity() != null && 
			getControllers().size() > 0) {
			for (ConcurrentHashMap<String, String> controller : getControllers()) {
				// A controller without "main_category" gets a null key. HashMap accepts null keys,
				// so all such controllers share one group whose category name is null.
				String category = controller.get("main_category");
				ArrayList subList = (ArrayList)categoryMap.get(category);
				if (subList == null) {
					subList = new ArrayList<ConcurrentHashMap<String,String>>(); 
				}
				subList.add(controller);
				categoryMap.put(category, subList);
			}
		}
		
		if (categoryMap.size() > 0) {
			for ( Map.Entry<String, ArrayList> entry : categoryMap.entrySet()) {
				group.addItem(entry.getKey(), entry.getValue());
			}
		}
		
		//Now let's parse the ordering json!
		Object myOrdering = JSONParser.getInstance().parse(app_std_json_category_controller_ordering, HashMap.class);
    	// The ordering is applied only when the parsed JSON is a map and its "ordering" value is
    	// an array. Any other shape leaves the HashMap order unchanged.
    	if (myOrdering instanceof HashMap) {
		    	Object orderingValue = ((HashMap) myOrdering).get("ordering");
		    	if (orderingValue instanceof ArrayList) {
		    		group.orderList((ArrayList)orderingValue);
		    }
    	}
		return group;
	}
	
	@Override
	public void styleContainerView(View root) {
		Drawable mIconLeft = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_side_menu_bg_image"), getActivity());
		// The colour is used when the image is missing or the use-background-colour flag is YES.
		// In that case the image view is hidden so it cannot cover the colour. Otherwise the image
		// fills the background view.
		if (mIconLeft == null || IPConstants.getKeySafely("app_std_side_menu_use_background_color").equalsIgnoreCase("YES")) {
			backgroundImage.setVisibility(View.GONE);
			root.setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bg_color, Color.WHITE));	
		} else {
			backgroundImage.setImageDrawable(mIconLeft);
		}
	}

	/**
	 * Applies one of three styling schemes to a row, chosen by useCellStyle and by the row's
	 * cell-style "identifier". It then always installs the click handler, even when a cell-style
	 * row with no identifier received no styling at all.
	 */
	@Override
	public void styleItemView(View view, int position) {
		if (useCellStyle()) {
			// Rows with an empty or missing cell style have no String identifier, so in cell-style
			// mode their styling is skipped entirely.
			Object identifier = cellMenuStyles.get(position).get("identifier");
			if (identifier != null && identifier instanceof String) {

				LinkedTreeMap<String, Object> cellStyle = null;
				LinkedTreeMap<String, Object> icon = null;

				// The "defaultCellMenu" identifier makes a cell-style row use the global text
				// styles instead of its own cell keys.
				if (((String) identifier).equalsIgnoreCase("defaultCellMenu")) {
					((TextView)view.findViewById(R.id.name)).setBackgroundColor(Color.TRANSPARENT);

					// In highlight mode, the normal text style is applied to every row, and the
					// selected row gets only the selected-background drawable. Unlike the non-cell
					// branch, the selected text style is not applied here.
					if (isStyleHighlightning()) {
						// font_name is applied before family, so when both are present, the family
						// typeface is the one that remains.
						if (styleText.get("font_name") != null) {
							((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
						}
						if (styleText.get("family") != null) {
							((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
						}
						if (styleText.get("size") != null) {
							((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
						}
						if (styleText.get("color") != null) {
							((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
						}
						
						// A row counts as selected only when both base-class checks pass: the
						// position matches the stored selection and the row's tag matches the
						// current controller.
						if (isCurrentPosition(position) && isCurrentController(view)) {
							view.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));
						}
					}else{
						// Without highlighting, the selected row swaps to the selected text style
						// and every other row uses the normal text style.
						if(isCurrentPosition(position) && isCurrentController(view)) {
							if (styleSelectedText.get("font_name") != null) {
								((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
							}
							if (styleSelectedText.get("family") != null) {
								((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
							}
							if (styleSelectedText.get("size") != null) {
								((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
							}
							if (styleSelectedText.get("color") != null) {
								((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
							}
						}else{
							if (styleText.get("font_name") != null) {
								((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
							}
							if (styleText.get("family") != null) {
								((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
							}
							if (styleText.get("size") != null) {
								((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
							}
							if (styleText.get("color") != null) {
								((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
							}
						}
					}

				} else {
					// Rows with their own identifier use keys from their own cell_menu_style. The
					// selected state reads the *_selected keys and the unselected state reads the
					// plain keys.
					cellStyle = cellMenuStyles.get(position);

					// If "icon" is not a map, the cast throws, the exception is logged, and icon
					// stays null, so the icon styling below is skipped.
					try {
						icon = ((LinkedTreeMap) cellStyle.get("icon"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				
					// For the selected row, any key that is missing simply leaves the view's
					// current value in place. Because a row is styled again on each pass, a
					// previously selected row keeps selected values wherever its unselected keys
					// are missing.
					if (isCurrentPosition(position) && isCurrentController(view)) {
					
						if (cellStyle.get("bg_color_selected") != null) {
							view.setBackgroundColor(ColorParser.parseColor(cellStyle.get("bg_color_selected").toString(), Color.TRANSPARENT));
						}
						if (cellStyle.get("selected_text_color") != null) {
							((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellStyle.get("selected_text_color").toString(), Color.TRANSPARENT));
						}
						if (cellStyle.get("font_name_selected") != null) {
							((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellStyle.get("font_name_selected").toString()));
						}
						if (cellStyle.get("size_selected") != null) {
							((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellStyle.get("size_selected").toString()));
						}
						
						if (icon != null) {
							if (icon.get("selected_icon_color") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(icon.get("selected_icon_color").toString(), Color.TRANSPARENT));
							}
							if (icon.get("font") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(icon.get("font").toString()));
							} else {
								((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
							}
							if (icon.get("size") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(icon.get("size").toString()));
							}
							// icon_text goes through Html.fromHtml so that HTML character entities
							// in the configuration render as single glyphs in the icon font.
							if (icon.get("icon_text") != null) {
								String iconText = "";

								if (icon.get("icon_text") != null) {
									iconText = icon.get("icon_text").toString();
								}
								((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(iconText));
							}
						}
						
					} else {
						if (cellStyle.get("bg_color") != null) {
							view.setBackgroundColor(ColorParser.parseColor(cellStyle.get("bg_color").toString(), Color.TRANSPARENT));
						}
						if (cellStyle.get("color") != null) {
							((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(cellStyle.get("color").toString(), Color.TRANSPARENT));
						}
						if (cellStyle.get("font_name") != null) {
							((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(cellStyle.get("font_name").toString()));
						}
						if (cellStyle.get("size") != null) {
							((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(cellStyle.get("size").toString()));
						}
					
						if (icon != null) {
							if (icon.get("color") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(icon.get("color").toString(), Color.TRANSPARENT));
							}
							if (icon.get("font") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(icon.get("font").toString()));
							} else {
								((TextView) view.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(getActivity()).getFont("FontAwesome"));
							}
							if (icon.get("size") != null) {
								((TextView) view.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(icon.get("size").toString()));
							}
							if (icon.get("icon_text") != null) {
								String iconText = "";

								if (icon.get("icon_text") != null) {
									iconText = icon.get("icon_text").toString();
								}
								((TextView) view.findViewById(R.id.icon_text)).setText(Html.fromHtml(iconText));
							}
						}
					}
				
					// cell_height is in dp and is converted to pixels with the display density.
					// For example, 48 with a density of 2.0 gives a row height of 96 px, and the
					// width always matches the parent.
					if (cellStyle.get("cell_height") != null) {
						float layout_height = Float.parseFloat(cellStyle.get("cell_height").toString());
						view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (layout_height * getActivity().getResources().getDisplayMetrics().density)));
					}
				}
			}
		} else {
			((TextView)view.findViewById(R.id.name)).setBackgroundColor(Color.TRANSPARENT);

			// Non-cell mode: the name background is first cleared to transparent so the highlight
			// drawable appears only on the row that is currently selected.
			if (isStyleHighlightning()) {
				if (styleText.get("font_name") != null) {
					((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
				}
				if (styleText.get("family") != null) {
					((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
				}
				if (styleText.get("size") != null) {
					((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
				}
				if (styleText.get("color") != null) {
					((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
				}
				
				// In highlight mode without cell styles, the selected row gets both the highlight
				// background and the selected text style, which is applied over the normal style
				// set just above.
				if (isCurrentPosition(position) && isCurrentController(view)) {
					view.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(styleSelectedBackground));

					if (styleSelectedText.get("font_name") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
					}
					if (styleSelectedText.get("family") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
					}
					if (styleSelectedText.get("size") != null) {
						((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
					}
					if (styleSelectedText.get("color") != null) {
						((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
					}
				}
			} else {
				// In the plain mode, selected and unselected rows get mutually exclusive text
				// styles. The selected-background map is not used.
				if(isCurrentPosition(position) && isCurrentController(view)) {

					if (styleSelectedText.get("font_name") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("font_name").toString()));
					}
					if (styleSelectedText.get("family") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleSelectedText.get("family").toString()));
					}
					if (styleSelectedText.get("size") != null) {
						((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleSelectedText.get("size").toString()));
					}
					if (styleSelectedText.get("color") != null) {
						((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleSelectedText.get("color").toString()));
					}
				}else{
					if (styleText.get("font_name") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("font_name").toString()));
					}
					if (styleText.get("family") != null) {
						((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(styleText.get("family").toString()));
					}
					if (styleText.get("size") != null) {
						((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
					}
					if (styleText.get("color") != null) {
						((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(styleText.get("color").toString()));
					}
				}
			}
		}

		// The handler captures position at styling time. Because every styling pass reinstalls the
		// handler, it stays in step with the current row order.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stored data is removed before any other check, so it is removed even when the
				// click only closes the menu.
				Utils.removeStoredData(getActivity());

				// A tap on the row that is already current, or on a position outside itemViews,
				// only closes the menu, without navigating or changing the selection.
				if (isCurrentController(arg0) || position < 0 || position > itemViews.size() - 1) {
					getMenuListener().onCloseMenu();
					return;
				}

				String controller = null;
				// The tag is the map set by instantiateItemView, with the controller entry under
				// "item". Any other tag falls through to simply closing the menu.
				if (arg0.getTag() != null && arg0.getTag() instanceof HashMap
						&& ((HashMap) arg0.getTag()).get("item") != null
						&& ((HashMap) arg0.getTag()).get("item") instanceof ConcurrentHashMap
				) {	

					ConcurrentHashMap item = ((ConcurrentHashMap) ((HashMap) arg0.getTag()).get("item"));
					controller = (String) item.get("android_controller");
					String instanceId = (String) item.get("instance_id");
					// The Intent is resolved first by instance_id and then, if that yields none,
					// by the controller name.
					Intent nextActivity = NavigationFactory.getInstance().getIntentByInstance(getActivity(), instanceId);
					
					// The tutorial controller is started directly as a child screen. The selection
					// is not moved and the listener is not notified.
					if (controller != null && controller.equalsIgnoreCase("TutorialViewController")) {
						if (nextActivity == null) {
							nextActivity = NavigationFactory.getInstance().getIntentByName(getActivity(), controller);
						}
						Utils.copyBundleValue("is_child", true, nextActivity);
						getActivity().startActivity(nextActivity);
					} else {
						// The selection is stored and both lists are restyled before the next
						// screen is resolved, so the highlight moves even if the login check below
						// returns early.
						setInstanceId(instanceId);
						setSelectedPosition(position);
				
						styleAllItemViews();
						styleAllSectionViews();
						
						if (nextActivity == null) {
							nextActivity = NavigationFactory.getInstance().getIntentByName(getActivity(), controller);
						}
						
						try{
							// If the target needs a login and the current screen is already one of
							// the login activities, nothing is launched. Any failure in this check
							// is logged and navigation continues.
							if(UIServiceBaseActivity.getUIService().isLoginNeeded(nextActivity) && (getActivity() instanceof LoginViewActivity || getActivity() instanceof LoginViewActivityNew)) {
								 return;
							}
						}catch (Exception e){
							e.printStackTrace();
						}

						if(nextActivity != null) {
							// The controller entry's values are copied into the Intent extras so
							// that the target screen receives its configuration, including
							// controller_args.
							Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap(item), nextActivity);
						}
						
						// The close-previous-on-back flag is passed on to the next screen only
						// when the current Intent carries it with the value "true".
						if(Utils.hasBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") &&
								Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") !=null &&
								Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true"))
							if(nextActivity!=null)
								Utils.copyBundleValue("closePreviousActivityOnBackPressed","true", nextActivity);

						// The listener receives the instance, the controller name, the flat
						// position and the Intent, which may be null if neither lookup matched.
						getMenuListener().onSectionSelected(instanceId, controller, position, nextActivity);
					}
				} else {
					getMenuListener().onCloseMenu();
				}
			}
		});
	}

	/**
	 * Header views use fixed header colours and a bold font, and take only their text size from
	 * the global text style.
	 */
	@Override
	public void styleSectionView(View view) {
		view.setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
		((TextView) view.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Bold"));
		((TextView) view.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(app_std_header_title_table_menu_color, Color.BLACK));

		if (styleText.get("size") != null) {
			((TextView) view.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(styleText.get("size").toString()));
		}

		view.findViewById(R.id.name).setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
		// Headers have no separator of their own, so this styles the single separator found in
		// root, and each header pass repaints it with the same colour.
		root.findViewById(R.id.separator).setBackgroundColor(ColorParser.parseColor(app_std_line_header_table_menu_color, Color.TRANSPARENT));
	}

	/**
	 * Does nothing when there are no headers, which is always the case in flat mode.
	 */
	private void styleAllSectionViews() {
		if (sectionViews == null || sectionViews.size() == 0) return;
		for (int i = 0; i < sectionViews.size(); i++) {
			styleSectionView(sectionViews.get(i));
		}
	}
	
	/**
	 * Passes each row's list index as its position, which keeps cellMenuStyles.get(i) aligned with
	 * itemViews.get(i).
	 */
	private void styleAllItemViews() {
		if (itemViews == null || itemViews.size() == 0) return;
		for (int i = 0; i < itemViews.size(); i++) {
			styleItemView(itemViews.get(i), i);
		}
	}
	
	/**
	 * Headers reuse the item layout with the icon hidden and the category name shown in upper
	 * case. A null category shows as an empty title.
	 */
	private View instantiateSectionView(ViewGroup container, MIAMenuCollectionGroup.MIAMenuCollectionItem item) {
		View view = LayoutInflater.from(getActivity())
				.inflate(R.layout.categorized_menu_item, container, false);
		
		String name = item.getCategory();
		((TextView) view.findViewById(R.id.name)).setText(name != null ? name.toUpperCase() : "");
		
		view.findViewById(R.id.icon_container).setVisibility(View.GONE);
		
		// The String tag makes headers distinguishable from rows, which carry a map tag. Headers
		// never receive a click handler in this class.
		view.setTag("sticky");
		return view;
	}
	
	/**
	 * Only the exact text "yes", in any letter case, turns highlighting on; any other value,
	 * including an empty one, leaves it off.
	 */
	private boolean isStyleHighlightning() {
		return app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes");
	}

	/**
	 * Inflates a row, tags it with its controller entry, and appends the row's cell style to
	 * cellMenuStyles, which is the one place that list grows. It then sets up the icon slot and
	 * resolves the title.
	 */
	private View instantiateItemView(int position, ViewGroup container, ConcurrentHashMap contentItem) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.categorized_menu_item, container, false);
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("item", contentItem);

		view.setTag(map);
		String title = null;
		LinkedTreeMap<String, Object> cellStyle = null;

		LinkedTreeMap<String, Object> cellStyleFinal;
		try{
			// cell_menu_style is read from the controller's "controller_args" JSON string. If
			// parsing fails or the value has the wrong type, the exception is swallowed and
			// cellStyle stays null.
			Object args = contentItem.get("controller_args");
			if(args instanceof String){
				HashMap obj = (HashMap) JSONParser.getInstance().parse((String) args, HashMap.class);

				if(obj != null){
					cellStyle = (LinkedTreeMap<String, Object>) obj.get("cell_menu_style");
				}
			}
		}
		catch (Exception e){}

		// An empty map is stored rather than skipping the append, so every row still gets its own
		// index in cellMenuStyles.
		if(cellStyle == null){
			cellStyleFinal = new LinkedTreeMap<>();
		}
		else{
			cellStyleFinal = cellStyle;
		}
		cellMenuStyles.add(cellStyleFinal);

		/** GRAFICA DELLE SINGOLE RIGHE DEL MENU DI SINISTRA */
		if (app_std_sidemenu_use_icon.equalsIgnoreCase("yes")) {

			// The tint defaults to transparent when no tint colour is configured. It is applied
			// both as the image colour filter and as the mask colours.
			int tint_color = Color.TRANSPARENT;
			if(navigation_icon_tint_color != null && navigation_icon_tint_color.length() > 0){
				tint_color = ColorParser.parseColor(navigation_icon_tint_color,Color.TRANSPARENT);
			}

			// Cell-style rows show a text glyph instead of an image. The glyph itself is set later
			// in styleItemView from the row's "icon" style.
			if(useCellStyle()){
				view.findViewById(R.id.icon_image).setVisibility(View.GONE);
				view.findViewById(R.id.icon_text).setVisibility(View.VISIBLE);
			}
			else{
				view.findViewById(R.id.icon_image).setVisibility(View.VISIBLE);
				view.findViewById(R.id.icon_text).setVisibility(View.GONE);
				((ImageView) view.findViewById(R.id.icon_image)).setColorFilter(new PorterDuffColorFilter(tint_color, PorterDuff.Mode.SRC_IN));
				
				String iconKey = (String) contentItem.get("icon_key");

				// If there is no icon key or the image cannot be loaded, the whole icon container
				// is hidden rather than leaving an empty slot.
				if ((iconKey != null) && (iconKey.length() > 0)) {
					Drawable mIconLeft = BitmapLoader.getMaskedImage(IPConstants.getKeySafely(iconKey), getActivity(), new int[]{tint_color, tint_color});

					if (mIconLeft != null) {
						((ImageView) view.findViewById(R.id.icon_image)).setImageDrawable(mIconLeft);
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
		
		try {
		    // The title is resolved in steps: take the raw title_key, replace it with its
		    // configuration value when such a key exists, then pass it through raw and normal
		    // localization. Each localization step that throws is logged and keeps the previous
		    // title. If the result is empty, the raw title_key is restored.
		    if (contentItem.containsKey("title_key")) {
		    	title = contentItem.get("title_key").toString();
		    }
		    
			if (IPConstants.hasKeySafely(title)) {
				title = IPConstants.getKeySafely(title);
			}
			
			try {
				title = StringUtils.localizeRaw(getActivity(), title);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				title = StringUtils.localize(getActivity(), title);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If title_key is absent, the fallback's get(...).toString() throws, the outer catch
			// logs it, and the row shows whatever value the title reached before that.
			if (title == null || title.length() == 0 || title.equalsIgnoreCase("")) {
				title = contentItem.get("title_key").toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		((TextView) view.findViewById(R.id.name)).setText(title);		

		// Cell-style rows drop the name's padding, so spacing comes from the cell style's height
		// and icon instead.
		if(useCellStyle()){
			view.findViewById(R.id.name).setPadding(0, 0, 0, 0);
		}

		return view;
	}
	
	/**
	 * The top account container and its separator take the configured left-menu alpha.
	 */
	private void setTopViewStyle() {
		root.findViewById(R.id.login_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_top_container_bg_color, app_std_side_menu_left_color_alpha));
		root.findViewById(R.id.top_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_top_line_color, app_std_side_menu_left_color_alpha));
	}

	/**
	 * The bottom (logout) container and its separator take the same alpha as the top area.
	 */
	private void setBottomViewStyle() {
		root.findViewById(R.id.logout_container).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bottom_container_bg_color, app_std_side_menu_left_color_alpha));
		root.findViewById(R.id.bottom_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_bottom_line_color, app_std_side_menu_left_color_alpha));
	}

	//Set Style Values to All components
	private void setUserDetailsStyle() {

		// The login and logout button styles each start from the default button style and then
		// apply their own overrides, so any key missing from an override keeps the default value.
		HashMap<String, String> customButtonStyle = StyleJSONParser.getStyleMap("customButton_default_style");

		HashMap<String, String> customButtonLoginStyle = StyleJSONParser.getStyleMap("app_std_side_menu_custom_login_button");
		HashMap<String, String> customButtonLogoutStyle = StyleJSONParser.getStyleMap("app_std_side_menu_custom_logout_button");

		CustomButtonStyle customButtonLogin = new CustomButtonStyle();
		customButtonLogin.applyValues(customButtonStyle);
		customButtonLogin.overwrite(customButtonLoginStyle);

		CustomButtonStyle customButtonLogout = new CustomButtonStyle();
		customButtonLogout.applyValues(customButtonStyle);
		customButtonLogout.overwrite(customButtonLogoutStyle);

		((RoundedImageView)root.findViewById(R.id.user_image)).setBorderColor(ColorParser.parseColor(app_std_side_menu_profile_image_border_color, Color.BLACK));
		((RoundedImageView)root.findViewById(R.id.user_image)).setBorderWidth((int) (3 * getActivity().getResources().getDisplayMetrics().density));
		// The profile image gets a 3 dp border, converted to pixels with the display density, on a
		// transparent background.
		root.findViewById(R.id.user_image).setBackgroundColor(Color.TRANSPARENT);

		((TextView)root.findViewById(R.id.online_status)).setTextColor(ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE));
		((TextView)root.findViewById(R.id.online_status)).setTypeface(FontManager.getInstance(getActivity()).getFont(customButtonLogin.getFontFamily()));

		// In expand mode, the login button fills the width with 4 dp of vertical padding, and its
		// background is the first entry of the style's background colour array.
		if(app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES")){
			root.findViewById(R.id.login_button).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			root.findViewById(R.id.login_button).setPadding(0, (int) (4 * getActivity().getResources().getDisplayMetrics().density), 0, (int) (4 * getActivity().getResources().getDisplayMetrics().density));

			if (customButtonLogin.getBackgroundColor() != null) {
				root.findViewById(R.id.login_button).setBackgroundColor(ColorParser.parseColor(customButtonLogin.getBackgroundColor()[0]));
			}
		}
		else{
		    root.findViewById(R.id.login_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));
			root.findViewById(R.id.logout_button).setBackgroundDrawable(StyleJSONParser.getButtonStyle(app_std_side_menu_custom_login_button));

			// Of the background drawables set in this branch, this last one remains on the login
			// button. It is built from the merged login style.
			root.findViewById(R.id.login_button).setBackgroundDrawable(wrapCustomButtonStyleAndGetDrawable(customButtonLogin));
		}

		// The login icon is shown only when an icon character is configured. Otherwise its view is
		// hidden.
		if (customButtonLogin.getIconChar() != null && customButtonLogin.getIconChar().length() > 0) {
			((TextView) root.findViewById(R.id.login_icon)).setText(customButtonLogin.getIconChar());

			if (customButtonLogin.getIconFontFamily() != null) {
				((TextView) root.findViewById(R.id.login_icon)).setTypeface(FontManager.getInstance(getActivity()).getFont(customButtonLogin.getIconFontFamily()));
			}
			if (customButtonLogin.getIconFontSize() != null) {
				((TextView) root.findViewById(R.id.login_icon)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(customButtonLogin.getIconFontSize()));
			}
			if (customButtonLogin.getIconFontColor() != null) {
				((TextView) root.findViewById(R.id.login_icon)).setTextColor(ColorParser.parseColor(customButtonLogin.getIconFontColor(), Color.WHITE));
			}
		} else {
			root.findViewById(R.id.login_icon).setVisibility(View.GONE);
		}

		// The login button's font family is also used for the user's name and surname labels in
		// the account header.
		if (customButtonLogin.getFontFamily() != null) {
			((TextView) root.findViewById(R.id.login_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(customButtonLogin.getFontFamily()));
			((TextView) root.findViewById(R.id.name)).setTypeface(FontManager.getInstance(getActivity()).getFont(customButtonLogin.getFontFamily()));
			((TextView) root.findViewById(R.id.surname)).setTypeface(FontManager.getInstance(getActivity()).getFont(customButtonLogin.getFontFamily()));
		}
		if (customButtonLogin.getFontSize() != null) {
			((TextView) root.findViewById(R.id.login_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(customButtonLogin.getFontSize()));
		}
		if (customButtonLogin.getFontColor() != null) {
			((TextView) root.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(customButtonLogin.getFontColor(), Color.WHITE));
			((TextView) root.findViewById(R.id.surname)).setTextColor(ColorParser.parseColor(customButtonLogin.getFontColor(), Color.WHITE));
			((TextView) root.findViewById(R.id.login_text)).setTextColor(ColorParser.parseColor(customButtonLogin.getFontColor(), Color.WHITE));
		}

		// While login is disabled, taps are ignored. Otherwise the login controller class is
		// resolved through the Factory and started, unless the current screen is already a login
		// screen. The menu is closed in both cases.
		root.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				if (isLoginDisabled) return;
				
				if (!(getActivity() instanceof LoginViewActivity) && !(getActivity() instanceof LoginViewActivityNew)) {
					Intent intent = new Intent(getActivity(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
					getActivity().startActivity(intent);
					getMenuListener().onCloseMenu();
				} else {
					getMenuListener().onCloseMenu();
				}
			}
		});

		
		// The logout icon follows the same rule as the login icon: it is shown only when an icon
		// character is configured.
		if (customButtonLogout.getIconChar() != null && customButtonLogout.getIconChar().length() > 0) {
			((TextView)root.findViewById(R.id.logout_icon)).setText(customButtonLogout.getIconChar());

			if (customButtonLogout.getIconFontFamily() != null) {
				((TextView)root.findViewById(R.id.logout_icon)).setTypeface(FontManager.getInstance(getActivity()).getFont(customButtonLogout.getIconFontFamily()));
			}
			if (customButtonLogout.getIconFontSize() != null) {
				((TextView)root.findViewById(R.id.logout_icon)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(customButtonLogout.getIconFontSize()));
			}
			if (customButtonLogout.getIconFontColor() != null) {
				((TextView)root.findViewById(R.id.logout_icon)).setTextColor(ColorParser.parseColor(customButtonLogout.getIconFontColor(), Color.WHITE));
			}
		} else {
			root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
		}

		if (customButtonLogout.getFontFamily() != null) {
			((TextView) root.findViewById(R.id.logout_text)).setTypeface(FontManager.getInstance(getActivity()).getFont(customButtonLogout.getFontFamily()));
		}
		if (customButtonLogout.getFontSize() != null) {
			((TextView) root.findViewById(R.id.logout_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(customButtonLogout.getFontSize()));
		}
		if (customButtonLogout.getFontColor() != null) {
			((TextView) root.findViewById(R.id.logout_text)).setTextColor(ColorParser.parseColor(customButtonLogout.getFontColor(), Color.WHITE));
		}

		// The icon is hidden whenever it has no text, which also covers an icon character that was
		// configured but is empty.
		if (((TextView) root.findViewById(R.id.logout_icon)).getText().length() == 0) {
			root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
		}

		// Expand mode left-aligns the logout text with zero padding and margins so that it lines
		// up with the full-width login button.
		if(app_std_sidemenu_expand_login_button.length() > 0 && app_std_sidemenu_expand_login_button.equalsIgnoreCase("YES")){
			root.findViewById(R.id.logout_icon).setVisibility(View.GONE);
			((LinearLayout) root.findViewById(R.id.logout_button)).setPadding(0, 0, 0, 0);
			((LinearLayout) root.findViewById(R.id.logout_button)).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			((TextView) root.findViewById(R.id.logout_text)).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) root.findViewById(R.id.logout_text).getLayoutParams();
			params.leftMargin = 0;
			params.topMargin = 0;
			params.rightMargin = 0;
			params.bottomMargin = 0;
			params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

			root.findViewById(R.id.logout_text).setLayoutParams(params);
		}

		// The logout button's background is always the drawable built from the merged logout
		// style, in both layout modes.
		root.findViewById(R.id.logout_button).setBackgroundDrawable(wrapCustomButtonStyleAndGetDrawable(customButtonLogout));

		// The click target is the whole logout container, not only the button. The user header is
		// cleared before the session is ended.
		root.findViewById(R.id.logout_container).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				if (isLoginDisabled) return;
				
				((TextView)root.findViewById(R.id.name)).setText("");
				((TextView)root.findViewById(R.id.surname)).setText("");
				((RoundedImageView)root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);

				// When a SimpleFacebook session is active, ending the app session waits for its
				// asynchronous logout callback. Otherwise the session is ended at once.
				if(SimpleFacebook.getInstance().isLogin()){
					SimpleFacebook.getInstance().logout(new OnLogoutListener() {
						@Override
						public void onLogout() {
							// After logout, the stored full name is removed and the account area
							// is refreshed. An account screen rebuilds its own content, and any
							// other screen asks the UI service to launch login if that screen
							// needs it.
							SessionProvider.logout(getActivity());
							AppPreference.getInstance(getActivity()).removeString("full_name");
							setLoginLogoutViewsVisibility(isUserLogged());
							if (getActivity() instanceof AccountActivity) {
								((AccountActivity) getActivity()).onCreateContentView();
							} else {
								try {
									UIServiceBaseActivity.getUIService().launchLoginIfNeeded(getActivity().getIntent());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}


					});
				}
				else{
					SessionProvider.logout(getActivity());
					AppPreference.getInstance(getActivity()).removeString("full_name");
					setLoginLogoutViewsVisibility(isUserLogged());
					try {
						UIServiceBaseActivity.getUIService().launchLoginIfNeeded(getActivity().getIntent());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// This check runs right after the logout is started. If login is required at
				// startup and no token is present, the login screen is opened with the
				// previous-screen closing flag set.
				if(IPConstants.app_settings.containsKey("app_std_require_login_at_startup")
						&& IPConstants.getKeySafely("app_std_require_login_at_startup").equalsIgnoreCase("YES")
						&& !SessionProvider.haveLoginToken(getActivity()))
				{
					// The launch goes through the application context, so FLAG_ACTIVITY_NEW_TASK
					// is needed. CLEAR_TOP removes screens above an existing login instance.
					Intent intent = new Intent(getActivity().getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);
					getActivity().getApplicationContext().startActivity(intent);
				}
			}
		});
	}

	/**
	 * Reads both flags from configuration on each call. It is true only when the paged category
	 * menu is off (the value is empty or NO) and the table menu template is YES.
	 */
	private boolean useCellStyle() {

		String app_std_sidemenu_has_paged_category_menu = IPConstants
				.getKeySafely("app_std_sidemenu_has_paged_category_menu");

		String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants
				.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");

		boolean categorized_menu_not_active = (app_std_sidemenu_has_paged_category_menu.length() == 0 || app_std_sidemenu_has_paged_category_menu
				.equalsIgnoreCase("NO"));
		boolean is_table_menu = (app_std_sidemenu_use_table_menu_tmpl1.length() > 0 && app_std_sidemenu_use_table_menu_tmpl1
				.equalsIgnoreCase("YES"));

		return categorized_menu_not_active && is_table_menu;
	}

	/**
	 * The user counts as logged in whenever the session holds a login token, whatever its content.
	 */
	private boolean isUserLogged() {
		Logger.onChannel(Channel.DEBUG, "$ HAVE LOGIN TOKEN ? " + SessionProvider.haveLoginToken(getActivity()));
		return SessionProvider.haveLoginToken(getActivity());
	}

	/**
	 * Reads the name, surname and image URL from the session on the calling thread and then
	 * updates the header views on the UI thread, so it can be called from a background callback
	 * such as the logout listener.
	 */
	private void updateUserInformation() {

		final String name =  SessionProvider.sessionManager(getActivity()).get(UserData.KEY_USER_FIRST_NAME);
		final String surname =  SessionProvider.sessionManager(getActivity()).get(UserData.KEY_USER_SURNAME);
		final String image = SessionProvider.sessionManager(getActivity()).get(UserData.KEY_IMAGE_URL);
		
		Logger.onChannel(Channel.DEBUG, "$ HAVE name ? " + name);
		Logger.onChannel(Channel.DEBUG, "$ HAVE surname ? " + surname);
		Logger.onChannel(Channel.DEBUG, "$ HAVE image ? " + image);

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (image != null) {

					ImageManager i = new ImageManager(getActivity());
					String app_std_side_menu_placeholder_image_user_login_hdpi = IPConstants
							.getKeySafely("app_std_side_menu_placeholder_image_user_login_hdpi");
					String app_std_side_menu_placeholder_image_user_login_ldpi = IPConstants
							.getKeySafely("app_std_side_menu_placeholder_image_user_login_ldpi");
					// The hdpi placeholder is tried first and the ldpi one only if hdpi fails. A
					// placeholder is shown while the remote image loads.
					Bitmap bm_placeholder = i.getImageFromLocal(app_std_side_menu_placeholder_image_user_login_hdpi);
					if (bm_placeholder == null) {
						bm_placeholder = i.getImageFromLocal(app_std_side_menu_placeholder_image_user_login_ldpi);
					}
					if (bm_placeholder != null) {
						((RoundedImageView)root.findViewById(R.id.user_image)).setImageBitmap(bm_placeholder);
					}
					// A non-empty URL is loaded into the image view. An empty URL shows the
					// default profile drawable instead.
					if(image.length() > 0){
						((RoundedImageView) root.findViewById(R.id.user_image)).loadImage(image, true);
					}
					else{
						((RoundedImageView)root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
					}

					// postInvalidate requests a redraw through the view's message queue, so it is
					// valid from any thread.
					root.findViewById(R.id.user_image).postInvalidate();
				} else {
					((RoundedImageView)root.findViewById(R.id.user_image)).setImageResource(R.drawable.fb_default_pp);
				}

				if(name!=null){
					((TextView)root.findViewById(R.id.name)).setText(name);
				}
				else{
					((TextView)root.findViewById(R.id.name)).setText("");
				}

				if(surname!=null){
					((TextView)root.findViewById(R.id.surname)).setText(surname);
				}
				else{
					((TextView)root.findViewById(R.id.surname)).setText("");
				}
				
				root.invalidate();

			}
		});
	}


	/**
	 * The parameter means "logged in". When it is true, the user info, picture and logout row are
	 * shown and the login row is hidden; when it is false, the reverse. The user info is refreshed
	 * first, on the UI thread.
	 */
	private void setLoginLogoutViewsVisibility(boolean visible) {
		updateUserInformation();
		
		root.findViewById(R.id.login_wrapper).setVisibility(visible ? View.GONE : View.VISIBLE);
		root.findViewById(R.id.info_wrapper).setVisibility(visible ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.user_image).setVisibility(visible ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.logout_container).setVisibility(visible ? View.VISIBLE : View.GONE);

		// A colour value of 0 is fully transparent, so the online status text disappears when the
		// user is logged out.
		int color = visible ? ColorParser.parseColor(app_std_side_menu_account_table_status_color, Color.WHITE) : 0;
		((TextView)root.findViewById(R.id.online_status)).setTextColor(color);

		//Retrieve login instance_id to setup login needed
		try {

			// The side-menu database configuration is parsed on each call to check whether the
			// login instance is "noaccount". A parse failure is logged and leaves isLoginDisabled
			// as it was.
			HashMap sidemenu_conf = (HashMap<String, Object>)JSONParser.getInstance().parse(IPConstants.getKeySafely("sidemenu_db_conf").toString(), HashMap.class);

			Object login_instance_id = null;

			if(sidemenu_conf != null && sidemenu_conf.containsKey("login_instance_id")){
				login_instance_id = sidemenu_conf.get("login_instance_id");
			}

			if(login_instance_id != null &&
					login_instance_id instanceof String &&
					((String) login_instance_id).equalsIgnoreCase("noaccount")){
				isLoginDisabled = true;
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}

		// The containers are made INVISIBLE instead of GONE, so they keep their layout space. This
		// runs after the visibility settings above and overrides them.
		if (isLoginDisabled) {
			this.root.findViewById(R.id.login_container).setVisibility(View.INVISIBLE);
			this.root.findViewById(R.id.logout_container).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds the selected-row highlight drawable. White colours and -1 for the border width and
	 * corner radius are used when a key is missing, and bg_alpha is applied to the background
	 * colour. Non-numeric width or radius values make parseInt throw.
	 */
	private LayerDrawable wrapBackgroundItemStyleAndGetDrawable(HashMap background_item_style) {

		int bg_color = Color.WHITE;
		int border_color = Color.WHITE;
		int border_width = -1;
		int corner_radius = -1;
		float bg_alpha = 1;

		if(background_item_style != null){

			if(background_item_style.get("bg_alpha") != null){
				bg_alpha = Float.parseFloat(background_item_style.get("bg_alpha").toString());
			}

			if(background_item_style.get("bg_color") != null) {
				bg_color = ColorParser.parseColor(background_item_style.get("bg_color").toString(), bg_alpha);
			}

			if(background_item_style.get("border_color") != null){
				border_color = ColorParser.parseColor(background_item_style.get("border_color").toString(), Color.TRANSPARENT);
			}

			if(background_item_style.get("border_width") != null){
				border_width = Integer.parseInt(background_item_style.get("border_width").toString());
			}

			if(background_item_style.get("corner_radius") != null){
				corner_radius = Integer.parseInt(background_item_style.get("corner_radius").toString());
			}
		}

		// The second colour argument is fixed to white here, whereas the button variant passes its
		// selected background colour in this position.
		return Utils.getCustomDrawable(getActivity(), bg_color, Color.WHITE, border_color, border_width, corner_radius, 0);
	}

	/**
	 * Builds a button background from a merged CustomButtonStyle, using only the first entry of
	 * each colour array. A missing value leaves its white or -1 default.
	 */
	private LayerDrawable wrapCustomButtonStyleAndGetDrawable(CustomButtonStyle buttonStyle) {

		int bg_color = Color.WHITE;
		int selected_bg_color = Color.WHITE;
		int border_color = Color.WHITE;
		int border_width = -1;
		int corner_radius = -1;

		if(buttonStyle != null){

			// Both colours are applied only when the normal and selected background colours are
			// both configured. If only one is set, both stay white.
			if(buttonStyle.getBackgroundColor() != null && buttonStyle.getSelectedBackgroundColor() != null) {
				bg_color = ColorParser.parseColor(buttonStyle.getBackgroundColor()[0], Color.WHITE);
				selected_bg_color = ColorParser.parseColor(buttonStyle.getSelectedBackgroundColor()[0], Color.TRANSPARENT);
			}

			// The border width is used only when a border colour is also present, and a
			// non-numeric width makes parseInt throw.
			if(buttonStyle.getBorderWidth() != null && buttonStyle.getBorderColor() != null){
				border_width = Integer.parseInt(buttonStyle.getBorderWidth());
			}

			if(buttonStyle.getBorderColor() != null){
				border_color = ColorParser.parseColor(buttonStyle.getBorderColor(), Color.TRANSPARENT);
			}

			if(buttonStyle.getBorderRadius() != null){
				corner_radius = Integer.parseInt(buttonStyle.getBorderRadius());
			}
		}

		// The last argument is always 0 for both drawable builders in this class.
		return Utils.getCustomDrawable(getActivity(), bg_color, selected_bg_color, border_color, border_width, corner_radius, 0);
	}
}
