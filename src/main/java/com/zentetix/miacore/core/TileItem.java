/*
 * Renders one tile as a fragment from map-shaped configuration. onCreateView inflates the layout
 * named by the configuration's "template" and sizes it as a square of one third of the display
 * width minus 10dp. It then fills tagged child views from the data map (bindData) and applies the
 * style rules whose item id equals the tile's "id" (bindStyle). The three maps come from the
 * three-argument constructor. A field is read from MIASquid when MIASquid recognizes it, through a
 * one-level dot path such as "a.b", or otherwise directly from the data map.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TileItem extends Fragment {

    /**
     * The keys read from this map are "template" (a layout resource name), "id" (matched against
     * style item ids) and "bindings" (the list of descriptors used by bindData).
     */
    private LinkedTreeMap<String,Object> tileConfiguration = new LinkedTreeMap<>();
    private LinkedTreeMap<String,Object> data = new LinkedTreeMap<>();
    /**
     * Converted from the constructor's LinkedTreeMap. bindStyle reads its "items" list, in which
     * each entry has an "id" and a "rules" map from view tag to style properties.
     */
    private HashMap<String,Object> style = new HashMap<>();

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; this one
     * leaves all three maps empty.
     */
    public TileItem() {
    }

    /**
     * Only style is converted here; tileConfiguration and data are kept as the references passed
     * in, and data may be null.
     */
    public TileItem(LinkedTreeMap<String, Object> tileConfiguration, LinkedTreeMap<String, Object> data, LinkedTreeMap<String, Object> style) {
        this.tileConfiguration = tileConfiguration;
        this.data = data;
        this.style = Utils.parseLinkedTreeMapToHashMap(style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getView(inflater,container);
    }


    /**
     * Every style item whose id equals itemIdentifier exactly (case-sensitive) is applied, in list
     * order, so several items with the same id stack. Each rule's property map is converted to a
     * JSONObject before MIAStyler receives it.
     */
    public void bindStyle(View view, String itemIdentifier){
        ArrayList<LinkedTreeMap> items = (ArrayList<LinkedTreeMap>) style.get("items");

        if (items != null && items.size() > 0) {
            for (LinkedTreeMap getItems : items) {
                String item_id = (String) getItems.get("id");
                if (item_id != null && item_id.compareTo(itemIdentifier) == 0) {
                    LinkedTreeMap rules = (LinkedTreeMap) getItems.get("rules");
                    if (rules != null && rules.entrySet() != null && rules.entrySet().size() > 0) {
                        for (Map.Entry<String, LinkedTreeMap> entry : ((Set<Map.Entry<String, LinkedTreeMap>>) rules.entrySet())) {
                            String tag = entry.getKey();
                            LinkedTreeMap style_props = entry.getValue();
                            // "#" targets the tile root view itself
                            if (tag != null && tag.compareToIgnoreCase("#") == 0)
                                MIAStyler.bindStyle(getActivity(), view, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(style_props)));
                            else {
                                // Tags are matched against view tags set in the template layout;
                                // when no view carries the tag, element_v is null.
                                View element_v = view.findViewWithTag(tag);
                                MIAStyler.bindStyle(getActivity(), element_v, JSONUtils.HashMapToJSONObject(Utils.parseLinkedTreeMapToHashMap(style_props)));
                            }
                        }
                    }
                }
            }
        }
    }

    private View getView(LayoutInflater inflater,ViewGroup container) {

        // For example, at density 2.0 the 10dp margin is 20 px, so on a 1080 px wide display each
        // tile is 360 - 20 = 340 px square.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int item_size = (Utils.getDisplayWidth(getActivity()) / 3) - px;

        String template = (String) tileConfiguration.get("template");
        String itemIdentifier = (String) tileConfiguration.get("id");
        View view = null;
        try {
            // getIdentifier returns 0 when no layout has the template name, which makes inflate
            // throw; a tile restored without its configuration has no template, which makes it throw.
            int layoutId = getResources().getIdentifier(template, "layout", getActivity().getPackageName());
            view = inflater.inflate(layoutId, container, false);
            // The cast holds only when container is a LinearLayout, because inflating with a root
            // and attachToRoot false gives the view the root's layout params. Any failure jumps to
            // the catch, and the view is returned unsized and unbound.
            LinearLayout.LayoutParams lm = (LinearLayout.LayoutParams) view.getLayoutParams();
            lm.width = item_size;
            lm.height = item_size;
            view.setLayoutParams(lm);

            // Data is bound before style, so style rules act on views that already hold their text
            // and images.
            bindData(view);
            bindStyle(view, itemIdentifier);
        } catch (Exception e) {
            // Errors are only printed; if inflation failed, view stays null, and onCreateView
            // returns null.
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Each binding's "descriptor" list holds maps with "field", "target" (a view tag) and "type"
     * ("image", "string" or "temp", compared case-insensitively). The resolved value becomes text:
     * a String is used as is, a Double or Float is rounded (21.6 gives "22"), and an Integer is
     * printed. Any other type, or null, gives "".
     */
    private void bindData(View view){
        ArrayList<LinkedTreeMap> bindigs = (ArrayList<LinkedTreeMap>) tileConfiguration.get("bindings");
        if(bindigs != null && bindigs.size() > 0){
           for(LinkedTreeMap getBindings : bindigs){
               ArrayList<LinkedTreeMap> elements = (ArrayList<LinkedTreeMap>) getBindings.get("descriptor");

               if(elements != null && elements.size() > 0){
                  for(LinkedTreeMap descriptor : elements){

                      String field = (String)descriptor.get("field");
                      String target = (String) descriptor.get("target");
                      String type = (String)descriptor.get("type");
                      Object val = data == null ? null : data.get(field);

                      String result = "";
                      // A MIASquid field overrides the data map, and the dot-notation check runs
                      // only for fields that MIASquid does not recognize.
                      if (MIASquid.isSquid(field)){
                          val = MIASquid.get(getActivity(), field);
                      }
                      else if (isValDotNotation(field)){
                          String[] sub_values = field.split("\\.");
                          Object value_of_key =  data != null ? data.get(sub_values[0]) : null;
                          // getValDotNotation always returns a String or null, so dot-path values
                          // reach the type checks below already converted.
                          val = getValDotNotation(value_of_key, field);
                      }
                      if (val instanceof String)
                          result = (String)val;
                      if (val instanceof Double)
                          result =  String.valueOf(Math.round((Double)val));
                      if(val instanceof Integer)
                          result = String.valueOf((Integer)val);
                      if(val instanceof Float)
                          result = String.valueOf(Math.round((Float)val));
                      View target_view = view.findViewWithTag(target);
                      if(target_view != null ) {
                          if (type.compareToIgnoreCase("image") == 0 && target_view instanceof ImageView) {
                              // Only the part before the first dot is used as the drawable name:
                              // "sun.png" gives "sun", and "a.b.png" gives "a".
                              String[] parsedImageName = result.split("\\.");
                              String imageName = (parsedImageName.length > 1) ? parsedImageName[0] : result;
                              int drawableResourceId = this.getDrawableRes(imageName);
                              // getIdentifier returns 0 for an unknown name and getDrawableRes
                              // returns -1 when the lookup throws; both leave the image unchanged.
                              if (drawableResourceId > 0)
                                  ((ImageView) target_view).setImageResource(drawableResourceId);
                          }

                          if (type.compareToIgnoreCase("string") == 0 && target_view instanceof TextView) {
                              ((TextView) target_view).setText(result);
                          }

                          if (type.compareToIgnoreCase("temp") == 0 && target_view instanceof TextView) {
                              result = result.replaceAll("\\\\u", "0x");
                              ((TextView) target_view).setText(result);
                          }
                      }
                  }
               }
           }
        }
    }

    /**
     * True for a dot anywhere in the string, including a leading or trailing one.
     */
    private boolean isValDotNotation(String notation){
        if (notation.contains("."))
            return true;
        return false;
    }

    /**
     * Only two-segment paths resolve: "weather.temp" reads "temp" from the map item. Three
     * segments, or an item that is not a LinkedTreeMap, give "". A numeric value is rounded (3.5
     * gives "4"), and a missing key gives null.
     */
    private String getValDotNotation(Object item,String notation){
        String result = "";
        String[] sub_keys = notation.split("\\.");
        if (sub_keys != null && sub_keys.length == 2 && item instanceof LinkedTreeMap){
            Object nested = ((LinkedTreeMap)item).get(sub_keys[1]);
            if (nested instanceof Number)
                result = String.valueOf(Math.round(((Number) nested).doubleValue()));
            else
                result = (String) nested;
        }
        return result;
    }

    /**
     * Returns -1 when the lookup throws and 0 when no drawable has that name; callers accept only
     * positive ids.
     */
    private int getDrawableRes(String image_name){
        int drawableResourceId = -1;
        try {
            drawableResourceId = this.getResources().getIdentifier(image_name.toString(), "drawable",  getActivity().getPackageName());
        }
        catch (Exception e){
        }
        return drawableResourceId;
    }

}
