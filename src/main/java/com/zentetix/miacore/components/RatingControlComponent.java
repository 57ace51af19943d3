/*
 * Shows a RatingControl widget configured from component args and rebinds it when an "r_rating"
 * message arrives. onViewCreated reads args into options, falling back to an empty object, and
 * builds the glyph controls from prepareOptions(). setRating reuses the same option mapping to
 * rebind the widget, then emits the value as s_rating_changed. Incoming direct messages always get
 * null.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.widgets.RatingControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors(@Receptor({"r_rating", "setRating"}))

@Signals(@Signal({"s_rating_changed", "emitRatingValue"}))

public class RatingControlComponent extends MIABaseComponent {
    private RatingControl ratingControl;
    // Set in onViewCreated; prepareOptions and setRating read it, so they need that step to have
    // run first.
    private JSONObject options;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ratingControl = new RatingControl(getContext());
        if (ratingControl == null) {
            return new View(getContext());
        }

        return ratingControl;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        options = getComponent().optJSONObject("args");
        if (options == null) {
            options = new JSONObject();
        }

        ratingControl.createRatingControls(prepareOptions());

        styleComponent(ratingControl);
        componentIsReady();
    }

    private void setRating(Object value) {
        if (value != null) {
            // Only Integer or Double values are accepted; a string such as "4" is ignored.
            if (!(value instanceof Integer) && !(value instanceof Double))
                return;

            // Zero or negative values leave the control unchanged and fire nothing; 3 becomes 3.0,
            // is bound, and is then emitted.
            if (Double.parseDouble(value.toString()) > 0) {
                Double rating = Double.parseDouble(value.toString());
                ratingControl.bindRatingControl(prepareOptions(), structuredValue(rating));
                fireSignal("emitRatingValue", rating);
            }
        }
    }

    // Maps arg keys to the widget's parameter names; absent keys default to font "FontAwesome",
    // empty glyph strings, 0 for the numbers and empty inset arrays.
    private JSONObject prepareOptions() {
        JSONObject parameters = new JSONObject();
        // Read
        String glyphs_symbol_font = options.has("font") ? options.optString("font") : "FontAwesome";
        String full_glyph = options.has("full_glyph") ? options.optString("full_glyph") : "";
        String half_glyph = options.has("half_glyph") ? options.optString("half_glyph") : "";
        String empty_glyph = options.has("empty_glyph") ? options.optString("empty_glyph") : "";

        // Numbers are parsed as floats and truncated, so "5", "5.0" and "5.9" all give 5; a
        // present non-numeric value throws NumberFormatException out of the method, since the try
        // block starts later.
        int glyphs_count = options.has("count") ? (int) Float.parseFloat(options.optString("count")) : 0;
        int symbol_spacing = options.has("spacing") ? (int) Float.parseFloat(options.optString("spacing")) : 0;
        int symbol_width = options.has("glyph_width") ? (int) Float.parseFloat(options.optString("glyph_width")) : 0;
        int symbol_height = options.has("glyph_height") ? (int) Float.parseFloat(options.optString("glyph_height")) : 0;

        JSONArray symbol_insets = options.has("symbol_insets") ? options.optJSONArray("symbol_insets") : new JSONArray();
        JSONArray content_insets = options.has("content_insets") ? options.optJSONArray("content_insets") : new JSONArray();

        try {
            // Propagate
            parameters.put("rating_symbol_font", glyphs_symbol_font);
            parameters.put("rating_symbol_full_glyph", full_glyph);
            parameters.put("rating_symbol_half_glyph", half_glyph);
            parameters.put("rating_symbol_empty_glyph", empty_glyph);

            parameters.put("rating_symbols_count", glyphs_count);
            parameters.put("rating_symbol_width", symbol_width);
            parameters.put("rating_symbol_height", symbol_height);
            parameters.put("rating_symbol_spacing", symbol_spacing);

            parameters.put("rate_symbols_insets", symbol_insets);
            parameters.put("rate_content_insets", content_insets);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parameters;
    }

    @Override
    public Object onMessageReceived(String sender_uid, String message, Object extra) {
        return null;
    }

    // Wraps the rating in the shape bindRatingControl receives, for example 4.5 becomes
    // {"rating":{"average":4.5}}.
    private JSONObject structuredValue(Double value) {
        JSONObject parameters = new JSONObject();

        try {
            JSONObject nKey = new JSONObject();
            nKey.put("average", value);

            parameters.put("rating", nKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parameters;
    }
}
