/*
 * Builds and styles a sliding side menu from configuration: a top label, a list of controller rows
 * (optionally grouped under category headers), a row of share buttons that open URLs, and a final
 * clickable cell. The constructor reads configuration values and style maps, and createView or
 * styleView inflate the layout on first use through createMenuView. createMenuView fills itemViews
 * and cellMenuStyles in the same order, so an index in one always refers to the same row in the
 * other, and styleItemView relies on that. Each row's click listener records the new selection,
 * restyles every row, builds an Intent and hands it to the menu listener. The styling passes can
 * be rerun at any time to show the current selection.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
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
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the base class for the controller list, the activity, the menu listener and the
 * current selection (getControllers, getActivity, getMenuListener, isCurrentPosition,
 * isCurrentController, setSelectedPosition, setInstanceId).
 */
public class MIAMenuShareableContainer extends
		MIABaseMenuSlidingContainer {

	/**
	 * Holds one style map per item view, added by instantiateItemView in the same order as
	 * itemViews, so styleItemView can look up a row's style by its position. A row without a style
	 * gets an empty map, never null.
	 */
	private ArrayList<LinkedTreeMap<String, Object>> cellMenuStyles = new ArrayList<LinkedTreeMap<String,Object>>();

	/**
	 * Holds category header views; it is only filled when the split-category setting is YES.
	 */
	private ArrayList<View> sectionViews = new ArrayList<View>();

	/**
	 * Holds every controller row in display order. The index here is the position passed to
	 * styleItemView and checked by the click handler.
	 */
	private ArrayList<View> itemViews = new ArrayList<View>();

	/**
	 * Stays null until createMenuView runs; styleView and createView test it to build the menu
	 * lazily.
	 */
	private CantTouchThisRelativeLayout root;

	private AwesomeImageView backgroundImage;

    private LinearLayout itemsContainer;
    /**
     * These three style maps are replaced with empty maps in the constructor when the style is not
     * configured, so later get() calls need no null test.
     */
    private HashMap styleText = null;
    private HashMap styleSelectedText = null;
    private HashMap styleSelectedBackground = null;

    private boolean isLoginDisabled = false;

	public MIAMenuShareableContainer(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers,
                                     MIABaseMenuSlidingContainer.OnMenuListener menuListener, Activity activity, int maximumActiveItems){
		// The field initializers declared further down run after this super call and before the
		// rest of this body. So the parsed alpha overrides its default of 1, and sidemenu_db_conf
		// is set here after its null initializer.
		super(controllers, activity, menuListener, maximumActiveItems);
		// A missing or non-numeric value is logged and leaves the alpha at 1.
		try {
		app_std_side_menu_left_color_alpha = Float.parseFloat(IPConstants.getKeySafely("app_std_side_menu_left_color_alpha"));
		} catch (Exception e){
			e.printStackTrace();
		}
		
		sidemenu_db_conf = IPConstants.getKeySafely("sidemenu_db_conf");
        // Unparsable configuration becomes an empty object, so every later optJSONObject lookup
        // returns null. setTopViewStyle and setBottomViewStyle dereference those lookups, so
        // building the menu needs the objects they read to be present.
        try {
            sidemenu_db_conf_json = new JSONObject(sidemenu_db_conf);
        } catch (Exception e) {
            sidemenu_db_conf_json = new JSONObject();
        }

		styleText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font");
		styleSelectedText = StyleJSONParser.getStyleMap("app_std_side_menu_titles_controller_font_selected");
		styleSelectedBackground = StyleJSONParser.getStyleMap("app_std_side_menu_item_selected_bg_color");

		if (styleText == null){
			styleText = new HashMap();
		}
		
		if (styleSelectedText == null){
			styleSelectedText = new HashMap();
		}
		
		if (styleSelectedBackground == null){
			styleSelectedBackground = new HashMap();
		}
	}

    @Override
	public void styleView() {
		if (root == null) {
			createMenuView();
		}
		styleAllSectionViews();
		styleAllItemViews();
	}

	/**
	 * Keeps its default of 1 when the configured alpha cannot be parsed.
	 */
	private float app_std_side_menu_left_color_alpha = 1;
	/**
	 * These values are read once per instance when it is created, so later configuration changes
	 * are not seen by an existing menu.
	 */
	private final String app_std_sidemenu_has_split_category = IPConstants.getKeySafely("app_std_sidemenu_has_split_category");
	private final String app_std_json_category_controller_ordering = IPConstants.getKeySafely("app_std_json_category_controller_ordering");

	private final String app_std_sidemenu_use_table_menu_tmpl1 = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");
	private final String app_std_side_menu_animation_type_left = IPConstants.getKeySafely("app_std_side_menu_animation_type_left");
	private final String app_std_side_menu_animation_scale_factor_left = IPConstants.getKeySafely("app_std_side_menu_animation_scale_factor_left");
	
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
	
	private String sidemenu_db_conf = null;
	private JSONObject sidemenu_db_conf_json = null;
	/**
	 * Returns the menu view, creating it if needed, and styles it
	 */
	public View createView() {
		if (root == null) {
			createMenuView();
		}
		styleView();

		return root;
	}


    public void onMenuVisible() {

    }

	/**
	 * Only forwards the event to the menu listener.
	 */
	public void onMenuClosed() {
		getMenuListener().onMenuClosed();
	}
	
	private void createMenuView(){
		// Clearing keeps the lists matched to the freshly inflated rows. Without it a rebuild
		// would append new entries, and positions would pick up stale styles.
		cellMenuStyles.clear();
		sectionViews.clear();
		itemViews.clear();
		
		// The layout is inflated without a parent; the caller of createView attaches the returned
		// root.
		root = (CantTouchThisRelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.shareable_menu_layout, null, false);
		itemsContainer = (LinearLayout) root.findViewById(R.id.items_container);
		backgroundImage = (AwesomeImageView) root.findViewById(R.id.background_image);

		// Has to run after backgroundImage is assigned, because styleContainerView either fills
		// that view or hides it.
		styleContainerView(this.root);
		
		setTopViewStyle();
		setBottomViewStyle();
		View itemView;

		// In split mode each category adds a header and then its rows, and positions count rows
		// only. Example: categories A (2 rows) and B (1 row) give children header A, a1, a2,
		// header B, b1, with item positions 0, 1, 2 and section indices 0, 1.
		if (app_std_sidemenu_has_split_category.equalsIgnoreCase("YES")) {
			MIAMenuCollectionGroup groups = getControllerGroups();

			for (int i = 0, n = groups.getItems().size(); i < n; i++) {
				View sectionView = instantiateSectionView(itemsContainer,
						(MIAMenuCollectionGroup.MIAMenuCollectionItem) groups.getItems().get(i));
				itemsContainer.addView(sectionView);
				sectionViews.add(sectionView);

				for (int index = 0; index < ((MIAMenuCollectionGroup.MIAMenuCollectionItem) groups.getItems().get(i)).getChilds()
						.size(); index++) {
					itemView = instantiateItemView(itemsContainer, (ConcurrentHashMap<String, String>) ((MIAMenuCollectionGroup.MIAMenuCollectionItem) groups.getItems().get(i)).getChilds().get(index));
					itemsContainer.addView(itemView);

					itemViews.add(itemView);
				}
			}
		} else {
			// In flat mode there are no headers, so a row's position equals the controller's
			// index.
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = getControllers();
			for (int i = 0, n = controllers.size(); i < n; i++) {
				itemView = instantiateItemView(itemsContainer, controllers.get(i));
				itemsContainer.addView(itemView);

				itemViews.add(itemView);
			}
		}

		// This is the first styling pass; each row's position is its index in itemViews.
		styleAllSectionViews();
		styleAllItemViews();
		
	}

	/**
	 * Returns the controllers, separated into categories
	 */
	private MIAMenuCollectionGroup getControllerGroups() {
		// Groups controllers by the value of their main_category entry.
		HashMap<String, ArrayList<ConcurrentHashMap<String, String>>> groupHashMap = new HashMap<String, ArrayList<ConcurrentHashMap<String, String>>>();
		String className;
		ArrayList<ConcurrentHashMap<String, String>> controllers;
		MIAMenuCollectionGroup groups;
		Object json;

		groups = new MIAMenuCollectionGroup();
		// With no activity or no controllers the group stays empty, but the ordering step below
		// still runs on it.
		if (getActivity() != null && getControllers().size() > 0) {
			// Save controllers using HashMap : <Category, Array of controllers>
			for (ConcurrentHashMap<String, String> item : getControllers()) {
				// A controller without main_category yields null here. HashMap accepts a null key,
				// so all such controllers share one group, and instantiateSectionView shows it
				// with an empty title.
				className = item.get("main_category");

				// Controllers keep their list order within a category. Category order comes from
				// HashMap iteration, which is unspecified, and that is why an explicit ordering is
				// applied afterwards.
				controllers = groupHashMap.get(className);
				if (controllers == null) {
					controllers = new ArrayList<ConcurrentHashMap<String, String>>();
				}
				controllers.add(item);

				groupHashMap.put(className, controllers);
			}
		}

		// If HashMap is not empty, convert it into MIAMenuCollectionItems
		if (groupHashMap.size() > 0) {
			for (HashMap.Entry<String, ArrayList<ConcurrentHashMap<String, String>>> entry : groupHashMap
					.entrySet()) {
				groups.addItem(entry.getKey(), entry.getValue());
			}
		}

		// Expects configuration shaped like {"ordering":[...]} and passes that list to
		// groups.orderList. Any other shape leaves the groups in HashMap iteration order.
		json = JSONParser.getInstance().parse(app_std_json_category_controller_ordering, HashMap.class);
		if (json instanceof HashMap) {
			json = ((HashMap) json).get("ordering");
			if (json instanceof ArrayList) {
				groups.orderList((ArrayList) json);
			}
		}

		return groups;
	}

	/**
	 * Receives the menu root. The background image is used only when it loads and
	 * app_std_side_menu_use_background_color is not YES; otherwise the image view is removed and
	 * the root gets the configured solid color, defaulting to white.
	 */
	public void styleContainerView(View sectionView) {
		Drawable bgImage = BitmapLoader.getImage(
				IPConstants.getKeySafely("app_std_side_menu_bg_image"), getActivity());
		if (bgImage != null && !IPConstants.getKeySafely("app_std_side_menu_use_background_color").equalsIgnoreCase("YES")) {
			backgroundImage.setImageDrawable(bgImage);
		} else {
			backgroundImage.setVisibility(View.GONE);
			sectionView.setBackgroundColor(ColorParser.parseColor(app_std_side_menu_bg_color, Color.WHITE));
		}
	}
	
	/**
	 * Chooses between three styling sources. Cell-style mode with identifier defaultCellMenu uses
	 * the global style maps, cell-style mode with another identifier uses the row's own
	 * cell_menu_style map, and non-cell mode uses the global maps. The click listener at the end
	 * is attached in every case.
	 */
	public void styleItemView(View itemView, final int position){
		// Indexes cellMenuStyles by position, so position has to be a valid itemViews index.
		if (useCellStyle()) {
			final LinkedTreeMap<String, Object> resultMap = this.cellMenuStyles.get(position);
			// If the identifier is missing or not a String, cell-style mode applies no styling to
			// the row, but the click listener is still attached.
			if (resultMap.get("identifier") != null && resultMap.get("identifier") instanceof String){
			if (((String)resultMap.get("identifier")).equalsIgnoreCase("defaultCellMenu")){
				
				// Resetting the name background clears a selection drawable left by an earlier
				// pass, since styling reruns after every selection change.
				itemView.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);
			
				// With custom highlighting, every row gets the same base text style, and the
				// selected row is marked only by the background drawable.
				if (this.isStyleHighlightning()){
					
					int textColor = Color.BLACK;
					
					if (this.styleText.get("font_name") != null){
						((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleText.get("font_name").toString()));
					}
					// family is applied after font_name, so family wins when both are set.
					if (this.styleText.get("family") != null){
						((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleText.get("family").toString()));
					}
					// Sizes are in sp. A non-numeric size throws NumberFormatException out of this
					// method.
					if (this.styleText.get("size") != null){
						((TextView)itemView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(this.styleText.get("size").toString()));
					}
					if (this.styleText.get("color") != null){
						textColor = ColorParser.parseColor(this.styleText.get("color").toString());
						((TextView)itemView.findViewById(R.id.name)).setTextColor(textColor);
					}
					
					if (this.isCurrentPosition(position) && this.isCurrentController(itemView)) {
						itemView.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(this.styleSelectedBackground));
					}
					
				} else {
					// Without custom highlighting, the selected row gets the selected text style
					// and the other rows get the normal one.
					if (this.isCurrentPosition(position) && this.isCurrentController(itemView)) {
					
						if (this.styleSelectedText.get("font_name") != null){
							((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleSelectedText.get("font_name").toString()));
						}
						if (this.styleSelectedText.get("family") != null){
							((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleSelectedText.get("family").toString()));
						}
						if (this.styleSelectedText.get("size") != null){
							((TextView)itemView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(this.styleSelectedText.get("size").toString()));
						}
						if (this.styleSelectedText.get("color") != null){
							int color = ColorParser.parseColor(this.styleSelectedText.get("color").toString());
							((TextView)itemView.findViewById(R.id.name)).setTextColor(color);
						}
					} else {
						if (this.styleText.get("font_name") != null){
							((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleText.get("font_name").toString()));
						}
						if (this.styleText.get("family") != null){
							((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleText.get("family").toString()));
						}
						if (this.styleText.get("size") != null){
							((TextView)itemView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(this.styleText.get("size").toString()));
						}
						if (this.styleText.get("color") != null){
							int color = ColorParser.parseColor(this.styleText.get("color").toString());
							((TextView)itemView.findViewById(R.id.name)).setTextColor(color);
						}
					}
				}
			
			} else {
			// This branch uses the per-row keys from the row's cell_menu_style map.
			LinkedTreeMap<String, Object> rawResultMap = resultMap;
			LinkedTreeMap<String, Object> iconMap = null;
			try {
				// icon has to be a nested map. A failed cast is logged and leaves iconMap null,
				// which skips icon styling.
				iconMap = (LinkedTreeMap<String, Object>) rawResultMap.get("icon");
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
				
			if (this.isCurrentPosition(position) && this.isCurrentController(itemView)) {
				//selected
				if (rawResultMap.get("bg_color_selected") != null){
					int color = ColorParser.parseColor(rawResultMap.get("bg_color_selected").toString(), Color.TRANSPARENT);
					itemView.setBackgroundColor(color);
				}
				if (rawResultMap.get("selected_text_color") != null){
					int color = ColorParser.parseColor(rawResultMap.get("selected_text_color").toString(), Color.TRANSPARENT);
					((TextView)itemView.findViewById(R.id.name)).setTextColor(color);
				}
				if (rawResultMap.get("font_name_selected") != null){
					((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(rawResultMap.get("font_name_selected").toString()));
				}
				if (rawResultMap.get("size_selected") != null){
					((TextView)itemView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(rawResultMap.get("size_selected").toString()));
				}
				
				if (iconMap != null){
					if (iconMap.get("selected_icon_color") != null){
						((TextView)itemView.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconMap.get("selected_icon_color").toString(), Color.TRANSPARENT));
					}
					// The icon font falls back to FontAwesome when no font is given.
					if (iconMap.get("font") != null){
					((TextView)itemView.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(iconMap.get("font").toString()));
					} else {
						((TextView)itemView.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(this.getActivity()).getFont("FontAwesome"));
					}
					if (iconMap.get("size") != null){
						((TextView)itemView.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconMap.get("size").toString()));
					}
					// The icon text goes through Html.fromHtml, so glyphs can be written as HTML
					// character references.
					if (iconMap.get("icon_text") != null) {
						String icon_text = iconMap.get("icon_text") != null ? iconMap.get("icon_text").toString() : "";
						((TextView)itemView.findViewById(R.id.icon_text)).setText(Html.fromHtml(icon_text));
					}
				}
				
			} else {
				//not_selected
				if (rawResultMap.get("bg_color") != null){
					int color = ColorParser.parseColor(rawResultMap.get("bg_color").toString(), Color.TRANSPARENT);
					itemView.setBackgroundColor(color);
				}
				if (rawResultMap.get("color") != null){
					int color = ColorParser.parseColor(rawResultMap.get("color").toString(), Color.TRANSPARENT);
					((TextView)itemView.findViewById(R.id.name)).setTextColor(color);
				}
				if (rawResultMap.get("font_name") != null){
					((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(rawResultMap.get("font_name").toString()));
				}
				if (rawResultMap.get("size") != null){
					((TextView)itemView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(rawResultMap.get("size").toString()));
				}
				
				if (iconMap != null){
					if (iconMap.get("color") != null){
						((TextView)itemView.findViewById(R.id.icon_text)).setTextColor(ColorParser.parseColor(iconMap.get("color").toString(), Color.TRANSPARENT));
					}
					if (iconMap.get("font") != null){
					((TextView)itemView.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(iconMap.get("font").toString()));
					} else {
						((TextView)itemView.findViewById(R.id.icon_text)).setTypeface(FontManager.getInstance(this.getActivity()).getFont("FontAwesome"));
					}
					if (iconMap.get("size") != null){
						((TextView)itemView.findViewById(R.id.icon_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(iconMap.get("size").toString()));
					}
					if (iconMap.get("icon_text") != null) {
						String icon_text = iconMap.get("icon_text") != null ? iconMap.get("icon_text").toString() : "";
						((TextView)itemView.findViewById(R.id.icon_text)).setText(Html.fromHtml(icon_text));
					}
				}
				
			}
			
			// cell_height is in dp and converted with the screen density: 48 at density 2.0 gives
			// 96 px. The new layout params also set the width to MATCH_PARENT.
			if (rawResultMap.get("cell_height") != null){
				float height = Float.parseFloat(rawResultMap.get("cell_height").toString());
				itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(height * this.getActivity().getResources().getDisplayMetrics().density)));
			}
			}
			}	
		} else {
	
		// Non-cell mode uses only the global text and selection style maps.
		itemView.findViewById(R.id.name).setBackgroundColor(Color.TRANSPARENT);
		
		if (this.isStyleHighlightning()){
			
			int textColor = Color.BLACK;
			
			if (this.styleText.get("font_name") != null){
				((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleText.get("font_name").toString()));
			}
			if (this.styleText.get("family") != null){
				((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleText.get("family").toString()));
			}
			if (this.styleText.get("size") != null){
				((TextView)itemView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(this.styleText.get("size").toString()));
			}
			if (this.styleText.get("color") != null){
				textColor = ColorParser.parseColor(this.styleText.get("color").toString());
				((TextView)itemView.findViewById(R.id.name)).setTextColor(textColor);
			}
			
			// Here the selected row gets both the background drawable and the selected text style
			// on top of the base style.
			if (this.isCurrentPosition(position) && this.isCurrentController(itemView)) {
				itemView.findViewById(R.id.name).setBackgroundDrawable(wrapBackgroundItemStyleAndGetDrawable(this.styleSelectedBackground));
				
				if (this.styleSelectedText.get("font_name") != null){
					((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleSelectedText.get("font_name").toString()));
				}
				if (this.styleSelectedText.get("family") != null){
					((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleSelectedText.get("family").toString()));
				}
				if (this.styleSelectedText.get("size") != null){
					((TextView)itemView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(this.styleSelectedText.get("size").toString()));
				}
				if (this.styleSelectedText.get("color") != null){
					textColor = ColorParser.parseColor(this.styleSelectedText.get("color").toString());
					((TextView)itemView.findViewById(R.id.name)).setTextColor(textColor);
				}
			} 
			
		} else {
		if (this.isCurrentPosition(position) && this.isCurrentController(itemView)) {
		
			if (this.styleSelectedText.get("font_name") != null){
				((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleSelectedText.get("font_name").toString()));
			}
			if (this.styleSelectedText.get("family") != null){
				((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleSelectedText.get("family").toString()));
			}
			if (this.styleSelectedText.get("size") != null){
				((TextView)itemView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(this.styleSelectedText.get("size").toString()));
			}
			if (this.styleSelectedText.get("color") != null){
				int color = ColorParser.parseColor(this.styleSelectedText.get("color").toString());
				((TextView)itemView.findViewById(R.id.name)).setTextColor(color);
			}
		} else {
			if (this.styleText.get("font_name") != null){
				((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleText.get("font_name").toString()));
			}
			if (this.styleText.get("family") != null){
				((TextView)itemView.findViewById(R.id.name)).setTypeface(FontManager.getInstance(this.getActivity()).getFont(this.styleText.get("family").toString()));
			}
			if (this.styleText.get("size") != null){
				((TextView)itemView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(this.styleText.get("size").toString()));
			}
			if (this.styleText.get("color") != null){
				int color = ColorParser.parseColor(this.styleText.get("color").toString());
				((TextView)itemView.findViewById(R.id.name)).setTextColor(color);
			}
		}	
		}		
		}
		// The listener captures this row's position. Each styling pass sets a new listener that
		// replaces the previous one.
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				HashMap<String, ConcurrentHashMap<String, String>> tag;
				String controller;
				String instanceId;
				Intent intent;
				
				// Stored data is cleared on every tap, before any check.
				Utils.removeStoredData(getActivity());
				// Tapping the current screen, or a row whose position is out of range, only closes
				// the menu.
				if (!isCurrentController(view) && position >= 0 && position <= itemViews.size() - 1) {
					// The HashMap tag with an item entry is set by instantiateItemView; any other
					// tag closes the menu.
					if (view.getTag() != null && view.getTag() instanceof HashMap) {
						if (((HashMap<String, ConcurrentHashMap<String, String>>)view.getTag()).get("item") != null && ((HashMap<String, ConcurrentHashMap<String, String>>)view.getTag()).get("item") instanceof ConcurrentHashMap){
							tag = (HashMap<String, ConcurrentHashMap<String, String>>) view.getTag();
							
							controller = tag.get("item").get("android_controller");
							instanceId = tag.get("item").get("instance_id");
							
							// The Intent is looked up by instance id first, with lookup by
							// controller name as a fallback.
							intent = NavigationFactory.getInstance().getIntentByInstance(getActivity(), instanceId);
							
							// The tutorial controller is started directly, marked as a child, and
							// leaves the selection and listener untouched.
							if (controller != null && controller.equalsIgnoreCase("TutorialViewController")){
								if (intent == null) {
									intent = NavigationFactory.getInstance().getIntentByName(getActivity(), controller);
								}
								Utils.copyBundleValue("is_child", true, intent);
                                getActivity().startActivity(intent);
								return;
							} else {
							// The selection is recorded before restyling so that the pass
							// highlights the new row.
							setInstanceId(instanceId);
							setSelectedPosition(position);

							styleAllItemViews();
							styleAllSectionViews();

								if (intent == null) {
									intent = NavigationFactory.getInstance().getIntentByName(getActivity(), controller);
								}
								try {

                                    // Stay on the login screen when the selected screen needs a login
                                    if (UIServiceBaseActivity.getUIService().isLoginNeeded(intent)) {
                                        if (getActivity() instanceof LoginViewActivity || getActivity() instanceof LoginViewActivityNew) {
                                            return;
                                        }
                                    }
								}catch (Exception ex) {ex.printStackTrace();}

								// Every entry of the controller map is copied into the Intent as
								// an extra.
								if (intent != null){
									Utils.copyBundleValues(
												HashMapUtils.concurrentHashMapToHashMap(tag
													.get("item")), intent);
								}


								// The flag is passed on only when the current activity's Intent
								// carries it with the value "true".
								if (Utils.hasBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") &&
									Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed") != null && 
									Utils.getBundleValue(getActivity().getIntent(), "closePreviousActivityOnBackPressed").toString().equalsIgnoreCase("true") &&
									intent != null){
									Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);
									}							

								// The listener receives a null Intent when both lookups failed.
								getMenuListener().onSectionSelected(instanceId, controller, position, intent);
							}
						} else {
							getMenuListener().onCloseMenu();
						}
					} else {
						getMenuListener().onCloseMenu();
					}
				} else {
					getMenuListener().onCloseMenu();
				}
			}
		});
	}

	/**
	 * Styles a category section header
	 */
	public void styleSectionView(final View sectionView) {
		// Header text always uses a bold typeface, while its size comes from the same styleText
		// map as the rows.
		sectionView.setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
		
		((TextView) sectionView.findViewById(R.id.name)).setTypeface(FontManager
				.getInstance(getActivity()).getFont("HelveticaNeue-Bold"));
		
		((TextView)sectionView.findViewById(R.id.name)).setTextColor(ColorParser.parseColor(app_std_header_title_table_menu_color,  Color.BLACK));
		if (this.styleText.get("size") != null){
			((TextView)sectionView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(this.styleText.get("size").toString()));
		}
		sectionView.findViewById(R.id.name).setBackgroundColor(ColorParser.parseColor(app_std_header_table_menu_color, Color.TRANSPARENT));
		// The separator is looked up on root, so the same view is recolored for each header.
		root.findViewById(R.id.separator).setBackgroundColor(ColorParser.parseColor(app_std_line_header_table_menu_color, Color.TRANSPARENT));
		
	}

	/**
	 * Performs styling to all section views
	 */
	private void styleAllSectionViews() {
		// Returns immediately when there are no headers, as in flat mode.
		if (sectionViews == null || sectionViews.size() == 0) {
			return;
		}

		for (int i = 0; i < sectionViews.size(); i++) {
			styleSectionView(sectionViews.get(i));
		}
	}

	/**
	 * Performs styling to all item views
	 */
	private void styleAllItemViews() {
		// Returns immediately when there are no rows yet, for example before createMenuView.
		if (itemViews == null || itemViews.size() == 0) {
			return;
		}

		for (int i = 0; i < itemViews.size(); i++) {
			styleItemView(itemViews.get(i), i);
		}
	}

	/**
	 * Instantiates and returns a section header view for a category
	 */
	private View instantiateSectionView(ViewGroup root,
			MIAMenuCollectionGroup.MIAMenuCollectionItem group) {
		View sectionView;
		String sectionTitle;

		// Headers reuse the row layout, with the icon hidden and the title in upper case. The
		// String tag "sticky" differs from the HashMap tag that row click handling requires.
		sectionView = LayoutInflater.from(getActivity()).inflate(
				R.layout.categorized_menu_item, root, false);

		sectionTitle = group.getCategory();

		((TextView) sectionView.findViewById(R.id.name))
				.setText(sectionTitle != null ? sectionTitle.toUpperCase() : "");
		sectionView.findViewById(R.id.icon_container).setVisibility(View.GONE);
		sectionView.setTag("sticky");

		return sectionView;
	}

	private boolean isStyleHighlightning(){
		// The comparison ignores case, so "YES" and "Yes" also enable highlighting.
		if (this.app_std_side_menu_titles_has_custom_highlighting.equalsIgnoreCase("yes")){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Instantiates an item view for a controller
	 */
	private View instantiateItemView(ViewGroup root, ConcurrentHashMap<String, String> item) {

		View itemView;
		String icon;
		String titleKey = null;
		LinkedTreeMap<String, Object> rawResultMap = null;
		
		itemView = LayoutInflater.from(getActivity()).inflate(
				R.layout.categorized_menu_item, root, false);
		
		// The click handler reads the controller map back from this tag under the key "item".
		HashMap<String, ConcurrentHashMap<String, String>> hm = new HashMap<String, ConcurrentHashMap<String,String>>();
		hm.put("item", item);
		itemView.setTag(hm);
		
		try {
			// controller_args is a JSON string, and only its cell_menu_style object is kept. Parse
			// or cast failures are swallowed and leave the map null.
			Object result = item.get("controller_args");
			HashMap<String, Object> hmp = null; 
			if (result instanceof String){
				hmp = (HashMap<String, Object>) JSONParser.getInstance().parse((String)result, HashMap.class);
				rawResultMap = hmp != null ? (LinkedTreeMap<String, Object>)hmp.get("cell_menu_style") : null;
			}
			
		} catch (Exception e1) {
		}
		
		// Defaulting to an empty map means cellMenuStyles gains exactly one entry per row, which
		// keeps its indices aligned with itemViews.
		rawResultMap = rawResultMap == null ? new LinkedTreeMap<String, Object>() : rawResultMap;
		
		this.cellMenuStyles.add(rawResultMap);
		
		if (app_std_sidemenu_use_icon.equalsIgnoreCase("yes")) {

			int color;

			// An empty tint setting gives a transparent tint color.
			if (this.navigation_icon_tint_color != null && this.navigation_icon_tint_color.length() > 0){
				color = ColorParser.parseColor(this.navigation_icon_tint_color, Color.TRANSPARENT);
			} else {
				color = Color.TRANSPARENT;
			}
			
			// Cell-style rows use the text icon, which styleItemView fills later; other rows use a
			// tinted image icon.
			if (useCellStyle()) {
				itemView.findViewById(R.id.icon_image).setVisibility(View.GONE);
				itemView.findViewById(R.id.icon_text).setVisibility(View.VISIBLE);
			} else {	
				itemView.findViewById(R.id.icon_image).setVisibility(
						View.VISIBLE);
				itemView.findViewById(R.id.icon_text).setVisibility(View.GONE);
				
				((ImageView) itemView.findViewById(R.id.icon_image))
				.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
				// icon_key names a configuration key whose value is loaded as a masked image with
				// the tint used for both colors. A missing key or a failed load hides the icon
				// container.
				icon = item.get("icon_key");
				if (icon != null && icon.length() > 0) {
					Drawable image = BitmapLoader.getMaskedImage(
							IPConstants.getKeySafely(icon), getActivity(), new int[]{ color, color });
					
					if (image != null) {
						((ImageView) itemView.findViewById(R.id.icon_image))
								.setImageDrawable(image);
					} else {
						itemView.findViewById(R.id.icon_container).setVisibility(
								View.GONE);
					}
				} else {
					itemView.findViewById(R.id.icon_container).setVisibility(View.GONE);
				}	
				
			}
			
			
		} else {
			itemView.findViewById(R.id.icon_container).setVisibility(View.GONE);
		}

		try {
			// Title resolution goes from title_key, to the configured value when title_key is
			// itself a configuration key, then through localizeRaw and localize. Any exception is
			// logged and the text keeps the last value reached.
			if (item.containsKey("title_key")) {
				titleKey = item.get("title_key").toString();
			}
			if (IPConstants.hasKeySafely(titleKey)) {
				titleKey = IPConstants.getKeySafely(titleKey);
			}
			try {
				titleKey = StringUtils.localizeRaw(getActivity(), titleKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				titleKey = StringUtils.localize(getActivity(), titleKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty result falls back to the raw title_key.
			if (titleKey == null || titleKey.length() == 0
					|| titleKey.equalsIgnoreCase("")) {
				titleKey = item.get("title_key").toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) itemView.findViewById(R.id.name)).setText(titleKey);

		// Cell-style rows drop the name padding, leaving spacing to the cell height and
		// background.
		if (useCellStyle()){
			itemView.findViewById(R.id.name).setPadding(0, 0, 0, 0);
		}
		
		return itemView;
	}
	
	private void setTopViewStyle(){
		String text = "";
		
		try {
		// The label text is localized, and in a separate try localized raw. Each failure is
		// logged, and a null result becomes an empty string.
		text = sidemenu_db_conf_json.optJSONObject("topLabel").optString("label_text");
		text = StringUtils.localize(getActivity(), text);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		try {
			text = StringUtils.localizeRaw(getActivity(), text);
		} catch (Exception e){
			e.printStackTrace();
		}	
		
		if (text == null){
			text = "";
		}

		// Requires topBox, and topLabel with a label_font object holding a numeric size. The size
		// is truncated to whole sp, so "15.5" becomes 15.
		root.findViewById(R.id.topBox).setBackgroundColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("topBox").optString("bg_color"), Color.TRANSPARENT));
		
		root.findViewById(R.id.topLabel).setBackgroundColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("topLabel").optString("label_bg_color"), Color.TRANSPARENT));
		
		((TextView)root.findViewById(R.id.topLabel)).setTypeface(FontManager.getInstance(getActivity()).getFont(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("family")));
		((TextView)root.findViewById(R.id.topLabel)).setTextSize(TypedValue.COMPLEX_UNIT_SP,(int)Float.parseFloat(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("size")));
		((TextView)root.findViewById(R.id.topLabel)).setTextColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("color"), Color.TRANSPARENT));
		
		((TextView)root.findViewById(R.id.topLabel)).setText(text);
		
		root.findViewById(R.id.top_separator).setBackgroundColor(ColorParser.parseColor(this.app_std_side_menu_account_table_top_line_color, Color.TRANSPARENT));

	}
	
	
	private void setBottomViewStyle() {
		String lastCell = "";

		JSONArray buttons = null;
		TextView button = null;

		ViewGroup.LayoutParams layoutParams = null;

		try {
			// All three steps share one try, so a failure keeps the last value assigned. The null
			// reset runs only inside the catch.
			lastCell = sidemenu_db_conf_json.optJSONObject("lastCell").optString("cell_title");
			lastCell = StringUtils.localize(getActivity(), lastCell);
			lastCell = StringUtils.localizeRaw(getActivity(), lastCell);
		} catch (Exception e) {
			e.printStackTrace();

            if (lastCell == null){
                lastCell = "";
            }

		}

		root.findViewById(R.id.buttonsContainer).setBackgroundColor(
				ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("shareBox")
						.optString("bg_color"), Color.TRANSPARENT));

		// shareBox needs a buttons array. Each element supplies the glyph text and a urlLink.
		buttons = (JSONArray) sidemenu_db_conf_json.optJSONObject(
				"shareBox").optJSONArray("buttons");

        for (int i = 0; i < buttons.length(); i++) {
            button = new TextView(getActivity());
            // Buttons are 36 dp squares with a 4 dp right margin. At density 2.0 that is 72 px
            // with an 8 px margin, and the int cast truncates fractions.
            layoutParams = new LinearLayout.LayoutParams(
                    (int) (36 * getActivity().getResources().getDisplayMetrics().density),
                    (int) (36 * getActivity().getResources().getDisplayMetrics().density));
            ((LinearLayout.LayoutParams)layoutParams).rightMargin = (int) (4 * getActivity().getResources().getDisplayMetrics().density);

            button.setLayoutParams(layoutParams);
            button.setGravity(Gravity.CENTER);
            button.setTypeface(FontManager.getInstance(getActivity())
                    .getFont("FontAwesome"));
            button.setText(buttons.optJSONObject(i).optString("text"));
            // The tag carries the URL and is read back when the button is tapped.
            button.setTag(buttons.optJSONObject(i).optString("urlLink"));
            button.setBackgroundColor(ColorParser.parseColor(
                    sidemenu_db_conf_json.optJSONObject("shareBox").optString(
                            "button_bg_color"), Color.TRANSPARENT));
            button.setTextColor(ColorParser.parseColor(sidemenu_db_conf_json
                    .optJSONObject("shareBox").optString("button_text_color"),
                    Color.TRANSPARENT));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Opens the URL with ACTION_VIEW. If no app can handle it, startActivity
                    // throws ActivityNotFoundException.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(view.getTag().toString()));
                    getActivity().startActivity(browserIntent);
                }

            });

            ((LinearLayout) root.findViewById(R.id.buttonsContainer)).addView(button);
        }

		// The last cell reuses the topLabel background and font settings.
		root.findViewById(R.id.lastCell).setBackgroundColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("topLabel").optString("label_bg_color"), Color.TRANSPARENT));
		
		((TextView)root.findViewById(R.id.lastCell)).setTypeface(FontManager.getInstance(getActivity()).getFont(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("family")));
		((TextView)root.findViewById(R.id.lastCell)).setTextSize(TypedValue.COMPLEX_UNIT_SP,(int)Float.parseFloat(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("size")));
		((TextView)root.findViewById(R.id.lastCell)).setTextColor(ColorParser.parseColor(sidemenu_db_conf_json.optJSONObject("topLabel").optJSONObject("label_font").optString("color"), Color.TRANSPARENT));
		
		((TextView)root.findViewById(R.id.lastCell)).setText(lastCell);

		root.findViewById(R.id.lastCell).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

                // The instance id is read at tap time and sent with position -1, a null Intent and
                // the literal "cc_instance_id" as the controller name.
                String instanceId = sidemenu_db_conf_json.optJSONObject("lastCell").optString("cc_instance_id");
                
                getMenuListener().onSectionSelected(instanceId, "cc_instance_id", -1, null);
            }
		});
		
		root.findViewById(R.id.bottom_separator).setBackgroundColor(ColorParser.parseColor(app_std_side_menu_account_table_bottom_line_color, Color.TRANSPARENT));
	}
	
	/**
	 * Returns true only when the paged-category key is empty or NO and the table-menu key is YES.
	 * For example, a paged value of YES gives false whatever the table value is.
	 */
	private boolean useCellStyle(){
		
		boolean isPaged = false;
		boolean isTable = false;
		
		String valuePaged = IPConstants.getKeySafely("app_std_sidemenu_has_paged_category_menu");
		String valueTable = IPConstants.getKeySafely("app_std_sidemenu_use_table_menu_tmpl1");
		
		if (valuePaged.length() == 0 || valuePaged.equalsIgnoreCase("NO")){
			isPaged = true;
		}
		
		if (valueTable.length() > 0 && valueTable.equalsIgnoreCase("YES")){
			isTable = true;
		}
		
		if (isPaged && isTable){
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * -1 marks each missing value passed to Utils.getCustomDrawable, and a null map passes -1 for
	 * all of them. bg_alpha defaults to 1 and is applied while parsing bg_color. border_width and
	 * corner_radius are parsed as integers, so "1.5" throws NumberFormatException.
	 */
	private LayerDrawable wrapBackgroundItemStyleAndGetDrawable(HashMap styleMap){
		
		float backgroundAlpha = -1;
		int backgroundColor = -1;
		int borderColor = -1;
		float border_width = -1;
		float corner_radius = -1;
		LayerDrawable background = null;
		
		if (styleMap != null){
			backgroundAlpha = styleMap.get("bg_alpha") != null ? Float.parseFloat(styleMap.get("bg_alpha").toString()) : 1;
			backgroundColor = styleMap.get("bg_color") != null ? ColorParser.parseColor(styleMap.get("bg_color").toString(), backgroundAlpha) : -1;
			borderColor = styleMap.get("border_color") != null ? ColorParser.parseColor(styleMap.get("border_color").toString(), Color.TRANSPARENT) : -1;
			border_width = styleMap.get("border_width") != null ? Integer.parseInt(styleMap.get("border_width").toString()) : -1;
			corner_radius = styleMap.get("corner_radius") != null ? Integer.parseInt(styleMap.get("corner_radius").toString()) : -1;
			background = Utils.getCustomDrawable(this.getActivity(), backgroundColor, -1, borderColor, border_width, corner_radius, 0);
		} else {
			background = Utils.getCustomDrawable(this.getActivity(), -1, -1, -1, -1, -1, 0);
		}
		
		return background;
	}

    @Override
    public void styleLoginViews() {

    }
}
