/*
 * Builds an award summary screen with a header cell followed by label and value rows, each pair of
 * rows divided by a thin line. updateView does all the work. It fills the header by writing a
 * one-row "data" array and a one-template "bindings" array into dataModel, then hands both to
 * MIADataProvider. It then builds the rows from six award fields in a fixed order. The form
 * container and the header cell are created on the first call and reused afterwards, so repeated
 * calls rebuild the rows but never duplicate the header. Row labels and values are looked up as
 * string resources named after their lowercased text, and the raw text is kept when no such
 * resource exists.
 */
package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIAAwardSummaryFormData extends BaseFormData {

    /**
     * Vertical container whose child at index 0 is always topCell, followed by the rows and
     * separators that updateView adds.
     */
    private LinearLayout form;
    /**
     * Header view inflated once from headertmpl1; its bindings and styling are reapplied on every
     * updateView call.
     */
    private FrameLayout topCell;

    public MIAAwardSummaryFormData(Activity activity, LinearLayout parentView, JSONObject component, JSONObject data) {
        super(activity, parentView, component, data);
    }

    @Override
    public void updateView() {
        // Clean related views.
        if (parentView != null) {
            // This also detaches form if an earlier call attached it; form is attached again
            // further down, after the header has been rebound.
            parentView.removeAllViews();
        }

        // Set up the whole form.
        if (form == null) {
            // Built only on the first call; later calls reuse it and trim its children instead.
            form = new LinearLayout(activity);
            form.setOrientation(LinearLayout.VERTICAL);
            form.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            form.setGravity(Gravity.LEFT | Gravity.TOP);
            form.setBackgroundColor(Color.WHITE);
        }

        if (topCell == null) {
            // Inflated with attachToRoot false so that it can be added to form rather than to
            // parentView.
            topCell = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.headertmpl1, parentView, false);
            topCell.setBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("loyalty_award_summary_header_bg_color")));
            topCell.setPadding(0, 0, 0, 0);
            // Moves the default margin from the cell itself onto its inner bg_view.
            topCell.findViewById(R.id.bg_view).setPadding(
                    activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                    activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                    activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                    activity.getResources().getDimensionPixelOffset(R.dimen.default_margin));
            form.addView(topCell);
        }
        // Merge the intent extras with the award fields into the data of the header cell.
        try {
            // From: Intent extras
            JSONObject newJSON = JSONUtils.HashMapToJSONObject(Utils.getBundleValues(activity.getIntent()));

            // From: Component Model
            JSONObject modelJSON = new JSONObject();
            // optString yields an empty string for a missing field, so every one of these keys is
            // present in modelJSON afterwards.
            try {
                modelJSON.put("uniqueid", dataModel.optString("uniqueid"));
                modelJSON.put("award_name", dataModel.optString("award_name"));
                modelJSON.put("award_image", dataModel.optString("award_image"));
                modelJSON.put("award_points", dataModel.optString("award_points"));
                modelJSON.put("award_id", dataModel.optString("award_id"));
                modelJSON.put("bar_code_type", dataModel.optString("bar_code_type"));
                modelJSON.put("status", dataModel.optString("status"));
                modelJSON.put("creation_date", dataModel.optString("creation_date"));
                modelJSON.put("redeem_place", dataModel.optString("redeem_place"));
                modelJSON.put("redeem_time", dataModel.optString("redeem_time"));
                modelJSON.put("other_infos", dataModel.optString("other_infos"));
                modelJSON.put("date", dataModel.optString("date"));
                modelJSON.put("expiration_date", dataModel.optString("expiration_date"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // These values are put after the intent extras, so an award field overrides an extra
            // with the same key.
            for(Iterator<String> iter = modelJSON.keys(); iter.hasNext();) {
                String key = iter.next();
                newJSON.put(key, modelJSON.opt(key));
            }

            // Tells the binder which template this single data row belongs to, and it matches the
            // binding name created below.
            newJSON.put("binder_name", "headertmpl1");
            // Replacing the array on every call keeps exactly one header row, where appending
            // would grow it with each refresh.
            dataModel.put("data", new JSONArray());
            dataModel.optJSONArray("data").put(newJSON);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create default bindings for the header cell
        try {
            // Each descriptor maps a field of the data row to a target view id inside headertmpl1,
            // with a type, a format and arguments.
            JSONArray bindingsArray = new JSONArray();
            JSONObject topCellModelJSON = new JSONObject();
            topCellModelJSON.put("name", "headertmpl1");
            topCellModelJSON.put("template", "headertmpl1");

            JSONArray descriptiorArray = new JSONArray();

            JSONObject title = new JSONObject();
            title.put("field", "award_image");
            title.put("target", "imageView");
            title.put("type", "image_cdn");
            title.put("format", "");
            title.put("args", new JSONObject());
            descriptiorArray.put(title);

            // Points are bound as a number using the format key loyalty_points_used_format, with
            // localize set to 1 in args.
            JSONObject title1 = new JSONObject();
            title1.put("field", "award_points");
            title1.put("target", "label2");
            title1.put("type", "number");
            title1.put("format", "loyalty_points_used_format");
            JSONObject optionTitle = new JSONObject();
            optionTitle.put("localize", 1);
            title1.put("args", optionTitle);
            descriptiorArray.put(title1);

            JSONObject title2 = new JSONObject();
            title2.put("field", "award_name");
            title2.put("target", "label1");
            title2.put("type", "string");
            title2.put("format", "");
            title2.put("args", new JSONObject());
            descriptiorArray.put(title2);

            // Has no source field, so only the default string in args can reach the disclosure
            // view, and that view is hidden later anyway.
            JSONObject disclosure = new JSONObject();
            disclosure.put("field", "");
            disclosure.put("target", "disclosure");
            disclosure.put("type", "string");
            disclosure.put("format", "");
            JSONObject optionDisclosure = new JSONObject();
            optionDisclosure.put("default", "\uf054");
            disclosure.put("args", optionDisclosure);
            descriptiorArray.put(disclosure);


            topCellModelJSON.put("descriptor", descriptiorArray);

            // Put the final bindings together
            bindingsArray.put(topCellModelJSON);

            // Append the created binding for the top cell
            dataModel.put("bindings", bindingsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Binds data row 0 onto topCell, so it must run after both the data and the bindings have
        // been written into dataModel.
        new MIADataProvider(activity, dataModel, dataModel.optJSONArray("bindings"), component, null, false).bindViewHolder(topCell, 0);
        // Applied again after binding, this time through the parseColor overload that takes
        // rgb(51, 51, 51) as a second argument.
        topCell.setBackgroundColor(
                ColorParser.parseColor(IPConstants.getKeySafely("loyalty_award_summary_header_bg_color"), Color.rgb(51, 51, 51)));

        ((TextView) topCell.findViewById(R.id.label1)).setTypeface(
                FontManager.getInstance(activity).getFont("Default"), Typeface.BOLD);
        ((TextView) topCell.findViewById(R.id.label2)).setTypeface(
                FontManager.getInstance(activity).getFont("Default"), Typeface.ITALIC);
        ((TextView) topCell.findViewById(R.id.label3)).setTypeface(
                FontManager.getInstance(activity).getFont("Default"), Typeface.ITALIC);

        ((TextView) topCell.findViewById(R.id.label1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ((TextView) topCell.findViewById(R.id.label2)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ((TextView) topCell.findViewById(R.id.label3)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        ((TextView) topCell.findViewById(R.id.label1)).setTextColor(Color.WHITE);
        ((TextView) topCell.findViewById(R.id.label2)).setTextColor(Color.WHITE);
        ((TextView) topCell.findViewById(R.id.label3)).setTextColor(Color.WHITE);

        // Hidden on every call, whatever the binder placed in it.
        topCell.findViewById(R.id.disclosure).setVisibility(View.GONE);

        // Avoid issues with multiple entries
        try {parentView.removeView(form);}
        catch (Exception e) {e.printStackTrace();};
        // Removing form first keeps it from being added twice, since addView fails for a view that
        // already has a parent.
        try {parentView.addView(form);}
        catch (Exception e) {e.printStackTrace();};

        // From: Component Model
        JSONObject modelJSON = new JSONObject();
        // Rebuilt from dataModel alone, so intent extras show up only in the header and never in
        // the rows.
        try {
            modelJSON.put("uniqueid", dataModel.optString("uniqueid"));
            modelJSON.put("award_name", dataModel.optString("award_name"));
            modelJSON.put("award_image", dataModel.optString("award_image"));
            modelJSON.put("award_points", dataModel.optString("award_points"));
            modelJSON.put("award_id", dataModel.optString("award_id"));
            modelJSON.put("bar_code_type", dataModel.optString("bar_code_type"));
            modelJSON.put("status", dataModel.optString("status"));
            modelJSON.put("creation_date", dataModel.optString("creation_date"));
            modelJSON.put("redeem_place", dataModel.optString("redeem_place"));
            modelJSON.put("redeem_time", dataModel.optString("redeem_time"));
            modelJSON.put("other_infos", dataModel.optString("other_infos"));
            modelJSON.put("date", dataModel.optString("date"));
            modelJSON.put("expiration_date", dataModel.optString("expiration_date"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Build Data
        ArrayList<Pair> neededData = getDataNeeded(modelJSON);

        // Drop the rows and separators of an earlier call, keeping the header cell at index 0.
        form.removeViews(1, form.getChildCount() - 1);

        // Rows follow the order given by getDataNeeded; for example, six rows get five separators,
        // because none follows the last row.
        for (int i = 0; i < neededData.size(); i++) {
            Pair pair = neededData.get(i);

            boolean bStacked = false;
            JSONObject keyJSON = new JSONObject();
            JSONObject valueJSON = new JSONObject();
            // An empty or null status counts as 0. A value of exactly 1 becomes "redeemable" in
            // green, and any other number becomes "not_redeemable" in grey. A non-numeric status
            // makes parseFloat throw NumberFormatException out of updateView.
            if (pair.getKey().equalsIgnoreCase("status")) {
                float status = Float.parseFloat(pair.getValue() != null && !pair.getValue().toString().isEmpty() ? pair.getValue().toString(): "0");
                bStacked = true;
                pair.setValue(status == 1 ? "redeemable" : "not_redeemable");
                try {
                    // The color goes into valueJSON, which buildFormEntry hands to
                    // MIAStyler.bindStyle after the default color has been set.
                    valueJSON.put("color", status == 1 ? "4fcf44" : "9a9a9a");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (pair.getKey().equalsIgnoreCase("creation_date")) {
                // Status and the two dates use the single-line layout; the three redeem and info
                // fields use the stacked layout, with the value below the label.
                bStacked = true;
            } else if (pair.getKey().equalsIgnoreCase("expiration_date")) {
                bStacked = true;
            }

            // Both the key and the value go through a resource lookup, so "redeemable" or
            // "creation_date" can show localized text when a matching string resource exists.
            View formEntryView = buildFormEntry(
                    transformKeyToLabelString(pair.getKey()),
                    transformValueToLabelString(pair.getValue() != null? pair.getValue().toString(): ""),
                    keyJSON,
                    valueJSON,
                    bStacked);

            form.addView(formEntryView);

            // Only rows before the last one get a separator below them.
            if (i < neededData.size() - 1) {
                form.addView(buildSeparator());
            }
        }

    }

    // When bIsStacked is set, key and value share one line with the value right aligned
    private View buildFormEntry(String key, String value, JSONObject keyJSON, JSONObject valueJSON, boolean bIsStacked) {
        // A vertical row puts a full-width label above a full-width value.
        LinearLayout formEntry = new LinearLayout(activity);
        formEntry.setOrientation(bIsStacked ? LinearLayout.HORIZONTAL: LinearLayout.VERTICAL);
        formEntry.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        formEntry.setGravity(Gravity.LEFT | Gravity.TOP);

        TextView keyLabel = new TextView(activity);
        keyLabel.setLayoutParams(new LinearLayout.LayoutParams(
                bIsStacked ? LayoutParams.WRAP_CONTENT: LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        keyLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        keyLabel.setSingleLine(true);
        keyLabel.setMaxLines(1);
        keyLabel.setPadding(
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin));

        // Defaults are applied before MIAStyler, so style values in keyJSON override the font,
        // size and grey color.
        keyLabel.setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.NORMAL);
        keyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        keyLabel.setTextColor(Color.rgb(154, 154, 154));

        if(keyJSON != null) {
            MIAStyler.bindStyle(activity, keyLabel, keyJSON);
        }
        keyLabel.setText(key);

        TextView valueLabel = new TextView(activity);
        // In the single-line case, a width of 0 with weight 1 makes the value take whatever width
        // the label leaves free, and its right gravity pushes the text to the edge.
        LinearLayout.LayoutParams alayoutParams = new LinearLayout.LayoutParams(
                bIsStacked ? 0: LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        alayoutParams.weight = 1;
        valueLabel.setLayoutParams(alayoutParams);
        valueLabel.setGravity(bIsStacked ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL): (Gravity.LEFT | Gravity.CENTER_VERTICAL));
        // The stacked value wraps over as many lines as it needs, while the single-line value is
        // held to one line.
        valueLabel.setSingleLine(bIsStacked);
        valueLabel.setMaxLines(bIsStacked ? 1: Integer.MAX_VALUE);
        valueLabel.setPadding(
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin),
                activity.getResources().getDimensionPixelOffset(R.dimen.default_margin));

        valueLabel.setTypeface(FontManager.getInstance(activity).getFont("Default"), Typeface.NORMAL);
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        valueLabel.setTextColor(Color.rgb(51, 51, 51));

        // Runs after the defaults, so a "color" entry such as the status color replaces rgb(51,
        // 51, 51).
        if(valueJSON != null) {
            MIAStyler.bindStyle(activity, valueLabel, valueJSON);
        }
        valueLabel.setText(value);

        // Add everything together
        formEntry.addView(keyLabel);
        formEntry.addView(valueLabel);

        return formEntry;
    }


    /**
     * Builds a grey horizontal rule, one device pixel or more in height, that sits between rows.
     */
    private View buildSeparator() {
        // Build a separator
        LinearLayout separator = new LinearLayout(activity);
        separator.setOrientation(LinearLayout.HORIZONTAL);
        // The cast applies to density before the multiplication. Density 2.625 gives 2 px, 1.5
        // gives 1 px, and 0.75 gives 0, which Math.max raises to 1 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                Math.max(1, (int)activity.getResources().getDisplayMetrics().density * 1));

        // Insetting both ends by the default margin lines the rule up with the label padding.
        layoutParams.leftMargin = activity.getResources().getDimensionPixelOffset(R.dimen.default_margin);
        layoutParams.rightMargin = activity.getResources().getDimensionPixelOffset(R.dimen.default_margin);
        separator.setLayoutParams(layoutParams);
        separator.setBackgroundColor(Color.rgb(154, 154, 154));
        return separator;
    }

    /**
     * Returns the row fields in a fixed display order: status, creation_date, expiration_date,
     * redeem_place, redeem_time, other_infos. A field is skipped only when modelJSON lacks it, and
     * the modelJSON built in updateView always has all six. A null modelJSON gives an empty list.
     */
    private ArrayList<Pair> getDataNeeded(JSONObject modelJSON) {
        ArrayList<Pair> dataArray = new ArrayList<>();

        // Build Data
        if (modelJSON != null) {
            if (modelJSON.has("status")) {
                dataArray.add(new Pair("status", modelJSON.optString("status")));
            }

            if (modelJSON.has("creation_date")) {
                dataArray.add(new Pair("creation_date", modelJSON.optString("creation_date")));
            }

            if (modelJSON.has("expiration_date")) {
                dataArray.add(new Pair("expiration_date", modelJSON.optString("expiration_date")));
            }

            if (modelJSON.has("redeem_place")) {
                dataArray.add(new Pair("redeem_place", modelJSON.optString("redeem_place")));
            }

            if (modelJSON.has("redeem_time")) {
                dataArray.add(new Pair("redeem_time", modelJSON.optString("redeem_time")));
            }

            if (modelJSON.has("other_infos")) {
                dataArray.add(new Pair("other_infos", modelJSON.optString("other_infos")));
            }
        }

        return dataArray;

    }

    /**
     * Mutable key and value holder for one row; updateView replaces the value of the status pair
     * with a text key before display.
     */
    class Pair {
        private String key;
        private Object value;

        public Pair(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getKey() {
            return this.key;
        }

        public Object getValue() {
            return this.value;
        }
    }

    /**
     * Lowercases the key and resolves it to a string resource id in the app package. If no
     * resource has that name, getIdentifier returns 0 and getString throws, and the catch returns
     * the key unchanged. For example, "status" shows a string resource named status when one
     * exists, and otherwise shows "status" itself.
     */
    private String transformKeyToLabelString(String aKey) {
        try {
            aKey = activity.getResources().getString(
                    activity.getApplicationContext().getResources().getIdentifier(aKey.toLowerCase(), "string", activity.getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aKey;
    }

    /**
     * Works like the key lookup. Ordinary values such as a place name usually match no resource
     * and are shown as given, while mapped status values such as "redeemable" can resolve to
     * localized text.
     */
    private String transformValueToLabelString(String aValue) {
        try {
            aValue = activity.getResources().getString(
                    activity.getApplicationContext().getResources().getIdentifier(aValue.toLowerCase(), "string", activity.getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aValue;
    }
}
