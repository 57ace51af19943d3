/*
 * Parses a list component's "args" once, in the constructor, into typed layout and behaviour
 * settings. Each setting starts at a default that stays when its key is absent or unreadable.
 * Lenient readers accept numbers, flags, insets and sizes in several spellings. Spacing and insets
 * are multiplied by screen density during parsing, so the getters already return pixels. After
 * construction the object is a plain holder: setters change single values and nothing re-reads
 * args.
 */
package com.zentetix.miacore.components.recycler;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout and behaviour of a list component, read from its "args": direction ("vertical" or
 * "horizontal"), rows and columns, inter_item_spacing and inter_line_spacing (dp), edge_insets
 * (dp, top, left, bottom, right; an array or a "{t, l, b, r}" string), cell_size ({width,
 * height}), the header / cell / footer section configurations, source (the key holding the rows),
 * comparison_key (the key that identifies a row) and the *_enabled switches. Spacing and insets
 * are returned in pixels.
 */
public class MIARecyclerViewConfiguration {

    public enum Direction {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * Used when args give no "comparison_key" or an empty one, and by setComparisonKey on null or
     * "".
     */
    public static final String DEFAULT_COMPARISON_KEY = "uniqueid";
    public static final String DEFAULT_SOURCE = "data";

    private Direction direction = Direction.VERTICAL;
    /**
     * rows defaults to 0 and columns to 1, giving a single-column list when args set neither.
     */
    private int rows = 0;
    private int columns = 1;
    private float interItemSpacing = 0;
    private float interLineSpacing = 0;
    /**
     * Always four slots, top, left, bottom, right; the constructor overwrites them in place rather
     * than replacing the array.
     */
    private float[] edgeInsets = new float[]{0, 0, 0, 0};
    private JSONObject cellSize = new JSONObject();
    private JSONObject header = new JSONObject();
    private JSONObject cell = new JSONObject();
    private JSONObject footer = new JSONObject();
    private String source = DEFAULT_SOURCE;
    private String comparisonKey = DEFAULT_COMPARISON_KEY;
    private String navbarComponentId;
    private String navbarEditButtonToggleId;
    private boolean scrollingEnabled = true;
    private boolean editingEnabled = false;
    private boolean pagingEnabled = false;
    private boolean selectionEnabled = true;
    private boolean multiSelectionEnabled = false;
    private boolean multiSectionsEnabled = false;
    private boolean directionalLockEnabled = false;
    private boolean bounceVerticalEnabled = false;
    private boolean bounceHorizontalEnabled = false;
    private boolean verticalScrollIndicatorEnabled = false;
    private boolean horizontalScrollIndicatorEnabled = false;

    public MIARecyclerViewConfiguration(Context context, JSONObject component) {
        JSONObject args = component != null ? component.optJSONObject("args") : null;
        // Without args every field keeps its default above and no density scaling happens.
        if (args == null)
            return;

        // Without a context, density is taken as 1, so dp values pass through unchanged as pixels.
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1;

        // "direction" wins over "scroll_direction". Only "horizontal", in any case, gives
        // HORIZONTAL, so "Horizontal" is horizontal while "diagonal" or a missing key is vertical.
        String dir = args.optString("direction", args.optString("scroll_direction", ""));
        direction = dir.equalsIgnoreCase("horizontal") ? Direction.HORIZONTAL : Direction.VERTICAL;

        // The cast drops fractions: "rows": "2.7" gives 2.
        rows = (int) readFloat(args, "rows", rows);
        columns = (int) readFloat(args, "columns", columns);
        // On a density of 2, "inter_item_spacing": 8 gives 16 pixels.
        interItemSpacing = readFloat(args, "inter_item_spacing", 0) * density;
        interLineSpacing = readFloat(args, "inter_line_spacing", 0) * density;

        // readInsets always returns four values, so the loop fills every slot; with density 3,
        // "{4, 8, 4, 8}" becomes 12, 24, 12, 24.
        float[] insets = readInsets(args.opt("edge_insets"));
        for (int i = 0; i < insets.length; i++) {
            edgeInsets[i] = insets[i] * density;
        }

        // A value that is neither an object nor a string gives an empty object.
        cellSize = readSize(args.opt("cell_size"));

        // Only objects replace the empty defaults; a string or array under these keys is ignored.
        if (args.optJSONObject("header") != null)
            header = args.optJSONObject("header");
        if (args.optJSONObject("cell") != null)
            cell = args.optJSONObject("cell");
        if (args.optJSONObject("footer") != null)
            footer = args.optJSONObject("footer");

        // optString gives "" for a missing key, so an absent or empty source or comparison_key
        // keeps the default.
        if (args.optString("source").length() > 0)
            source = args.optString("source");
        if (args.optString("comparison_key").length() > 0)
            comparisonKey = args.optString("comparison_key");

        // These stay null when the keys are absent.
        navbarComponentId = args.optString("navbar_component_id", null);
        navbarEditButtonToggleId = args.optString("navbar_edit_button_toggle_id", null);

        // Each flag passes its field default, so it keeps that value unless readBoolean can read
        // the entry.
        scrollingEnabled = readBoolean(args, "scrolling_enabled", scrollingEnabled);
        editingEnabled = readBoolean(args, "editing_enabled", editingEnabled);
        pagingEnabled = readBoolean(args, "paging_enabled", pagingEnabled);
        selectionEnabled = readBoolean(args, "selection_enabled", selectionEnabled);
        multiSelectionEnabled = readBoolean(args, "multi_selection_enabled", multiSelectionEnabled);
        multiSectionsEnabled = readBoolean(args, "multi_sections_enabled", multiSectionsEnabled);
        directionalLockEnabled = readBoolean(args, "directional_lock_enabled", directionalLockEnabled);
        bounceVerticalEnabled = readBoolean(args, "bounce_vertical_enabled", bounceVerticalEnabled);
        bounceHorizontalEnabled = readBoolean(args, "bounce_horizontal_enabled", bounceHorizontalEnabled);
        verticalScrollIndicatorEnabled = readBoolean(args, "vertical_scroll_indicator_enabled", verticalScrollIndicatorEnabled);
        horizontalScrollIndicatorEnabled = readBoolean(args, "horizontal_scroll_indicator_enabled", horizontalScrollIndicatorEnabled);
    }

    /**
     * Numbers may come as numbers or as numeric strings; anything else keeps the default.
     */
    private static float readFloat(JSONObject args, String key, float def) {
        // The value is read through its string form, so 12 and "12" both give 12, while true,
        // "abc" or a JSON null fall back to def.
        if (!args.has(key))
            return def;
        try {
            return Float.parseFloat(args.optString(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * true, "true", "yes" and any number above zero switch a flag on.
     */
    private static boolean readBoolean(JSONObject args, String key, boolean def) {
        // Both an absent key and a JSON null keep def.
        if (!args.has(key) || args.opt(key) == null || args.opt(key) == JSONObject.NULL)
            return def;
        String value = args.optString(key).trim();
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))
            return true;
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"))
            return false;
        try {
            // Reached only for text that is not a yes/no word: "1" and "0.5" switch the flag on,
            // "0" and "-2" switch it off, and "maybe" keeps def.
            return Float.parseFloat(value) > 0;
        } catch (Exception e) {
            return def;
        }
    }

    private static float[] readInsets(Object value) {
        float[] insets = new float[]{0, 0, 0, 0};
        String[] parts = null;
        // An array gives one part per element, each read as text.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            parts = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                parts[i] = array.optString(i);
            }
        } else if (value instanceof String) {
            // A string has its braces stripped and is split on commas: "{4, 8}" gives "4" and "
            // 8".
            parts = ((String) value).replace("{", "").replace("}", "").split(",");
        }
        if (parts == null)
            return insets;
        // Parts after the fourth are ignored and missing ones stay 0, so "{4, 8}" gives 4, 8, 0,
        // 0; an unreadable part also becomes 0.
        for (int i = 0; i < parts.length && i < 4; i++) {
            try {
                insets[i] = Float.parseFloat(parts[i].trim());
            } catch (Exception e) {
                insets[i] = 0;
            }
        }
        return insets;
    }

    /**
     * An object is used as given; a "{width, height}" string becomes {"width", "height"}.
     */
    private static JSONObject readSize(Object value) {
        // The given object itself is returned, with its keys unchecked.
        if (value instanceof JSONObject)
            return (JSONObject) value;
        JSONObject size = new JSONObject();
        if (value instanceof String) {
            // "{100, 50}" gives {"width": "100", "height": "50"}, with the values kept as strings;
            // "{100}" gives width only.
            String[] parts = ((String) value).replace("{", "").replace("}", "").split(",");
            try {
                if (parts.length > 0 && parts[0].trim().length() > 0)
                    size.put("width", parts[0].trim());
                if (parts.length > 1 && parts[1].trim().length() > 0)
                    size.put("height", parts[1].trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public float getInterItemSpacing() {
        return interItemSpacing;
    }

    public float getInterLineSpacing() {
        return interLineSpacing;
    }

    /**
     * top, left, bottom, right in pixels.
     */
    public float[] getEdgeInsets() {
        // This is the same array the object holds, so writing into it changes this configuration.
        return edgeInsets;
    }

    public JSONObject getCellSize() {
        return cellSize;
    }

    public void setCellSize(JSONObject cellSize) {
        // Null is replaced by an empty object, so getCellSize never returns null after this
        // setter.
        this.cellSize = cellSize != null ? cellSize : new JSONObject();
    }

    public JSONObject getHeader() {
        return header;
    }

    public void setHeader(JSONObject header) {
        this.header = header;
    }

    public JSONObject getCell() {
        return cell;
    }

    public void setCell(JSONObject cell) {
        this.cell = cell;
    }

    public JSONObject getFooter() {
        return footer;
    }

    public void setFooter(JSONObject footer) {
        this.footer = footer;
    }

    public String getSource() {
        return source;
    }

    /**
     * Never null: a cleared key falls back to "uniqueid", the key the header and load-more rows
     * carry.
     */
    public String getComparisonKey() {
        return comparisonKey;
    }

    public void setComparisonKey(String comparisonKey) {
        this.comparisonKey = comparisonKey != null && comparisonKey.length() > 0 ? comparisonKey : DEFAULT_COMPARISON_KEY;
    }

    public void setNavbarComponentId(String navbarComponentId) {
        this.navbarComponentId = navbarComponentId;
    }

    public void setNavbarEditButtonToggleId(String navbarEditButtonToggleId) {
        this.navbarEditButtonToggleId = navbarEditButtonToggleId;
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public boolean isEditingEnabled() {
        return editingEnabled;
    }

    public void setEditingEnabled(boolean editingEnabled) {
        this.editingEnabled = editingEnabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public boolean isMultiSelectionEnabled() {
        return multiSelectionEnabled;
    }

    public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
        this.multiSelectionEnabled = multiSelectionEnabled;
    }

    public boolean isMultiSectionsEnabled() {
        return multiSectionsEnabled;
    }

    public void setMultiSectionsEnabled(boolean multiSectionsEnabled) {
        this.multiSectionsEnabled = multiSectionsEnabled;
    }

    public void setDirectionalLockEnabled(boolean directionalLockEnabled) {
        this.directionalLockEnabled = directionalLockEnabled;
    }

    public void setBounceVerticalEnabled(boolean bounceVerticalEnabled) {
        this.bounceVerticalEnabled = bounceVerticalEnabled;
    }

    public void setBounceHorizontalEnabled(boolean bounceHorizontalEnabled) {
        this.bounceHorizontalEnabled = bounceHorizontalEnabled;
    }

    public void setVerticalScrollIndicatorEnabled(boolean verticalScrollIndicatorEnabled) {
        this.verticalScrollIndicatorEnabled = verticalScrollIndicatorEnabled;
    }

    public void setHorizontalScrollIndicatorEnabled(boolean horizontalScrollIndicatorEnabled) {
        this.horizontalScrollIndicatorEnabled = horizontalScrollIndicatorEnabled;
    }
}
