package com.zentetix.miacore.components.recycler.sections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds, for each row of a list model, the binding that renders it. A binding is
 * {name, template, descriptor:[{field, target, type, format, args}]}. The candidates are, in
 * order: the row's own "attributeset" when it carries a template (rows adapted by
 * MIAListSectionWrapper), the binding named by the row's "binder_name", then the first binding.
 * Bindings come from the model's "bindings", else from the component's args.bindings; the last
 * bindings seen are kept, because adapted models carry only their rows.
 */
public class MIAListDataExtractor {

    private JSONObject component;
    private JSONArray bindings;

    public MIAListDataExtractor(JSONObject component) {
        this.component = component;
    }

    public MIAListDataExtractor(JSONObject component, JSONArray bindings) {
        this.component = component;
        this.bindings = bindings;
    }

    public void setComponent(JSONObject component) {
        this.component = component;
    }

    /**
     * The rows of the model, or null when it has none.
     */
    public JSONArray getData(JSONObject model) {
        return model != null ? model.optJSONArray("data") : null;
    }

    public JSONObject getItem(JSONObject model, int position) {
        JSONArray data = getData(model);
        if (data == null || position < 0 || position >= data.length())
            return null;
        return data.optJSONObject(position);
    }

    public JSONArray getBindings(JSONObject model) {
        if (model != null && model.optJSONArray("bindings") != null && model.optJSONArray("bindings").length() > 0) {
            bindings = model.optJSONArray("bindings");
        } else if (bindings == null && component != null && component.optJSONObject("args") != null) {
            bindings = component.optJSONObject("args").optJSONArray("bindings");
        }
        return bindings;
    }

    public JSONObject getBinding(JSONObject model, JSONObject item) {
        if (item != null) {
            JSONObject attributeset = item.optJSONObject("attributeset");
            if (attributeset != null && attributeset.optString("template").length() > 0)
                return attributeset;
        }

        JSONArray all = getBindings(model);
        if (all == null || all.length() == 0)
            return null;

        String binderName = item != null ? item.optString("binder_name") : "";
        if (binderName.length() == 0 && item != null && item.optJSONObject("attributeset") != null)
            binderName = item.optJSONObject("attributeset").optString("id");

        if (binderName.length() > 0) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject binding = all.optJSONObject(i);
                if (binding != null && binderName.equalsIgnoreCase(binding.optString("name")))
                    return binding;
            }
        }

        return all.optJSONObject(0);
    }

    /**
     * The template (cell layout name) of the row, or "" when no binding applies.
     */
    public String getTemplate(JSONObject model, JSONObject item) {
        JSONObject binding = getBinding(model, item);
        return binding != null ? binding.optString("template") : "";
    }
}
