/*
 * Supplies a fixed table from header and footer template names to layout resource IDs, which is
 * passed to the Provider superclass on construction.
 */
package com.zentetix.miacore.provider.providers;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * Maps header and footer template names to their layout resources.
 */
public class MIAHeaderFooterProvider extends Provider {

    /**
     * Each key is spelled the same as its layout resource name, so a template name is looked up
     * exactly as the layout is named.
     */
    private static HashMap<String, Integer> values = new HashMap<String, Integer>() {{
        put("textcollectionsupplementaryview", R.layout.textcollectionsupplementaryview);
        put("headertmpl0", R.layout.headertmpl0);
        put("headertmpl1", R.layout.headertmpl1);
        put("headertmplhr0", R.layout.headertmplhr0);
        put("load_more_footer", R.layout.load_more_footer);
        put("headercontestview", R.layout.headercontestview);
        put("miaheaderloyaltytmpl0", R.layout.miaheaderloyaltytmpl0);
        put("miaorderheadertmpl0", R.layout.miaorderheadertmpl0);
    }};

    public MIAHeaderFooterProvider() {
        super(values);
    }

}
