/*
 * Maps each cell template key string to the Android layout resource id that draws that cell, and
 * hands the whole table to the `Provider` base class. The table is a single static `HashMap`
 * filled once, when the class is first initialized. Every `MIACellProvider` instance passes that
 * same map object to its superclass. Some keys are given 0 instead of a layout id, so a key's
 * presence in the map and its having a usable layout are separate facts.
 */
package com.zentetix.miacore.provider.providers;

import com.zentetix.miacore.R;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * Holds no lookup logic of its own: all behaviour beyond the data comes from `Provider`, which
 * receives the map in the constructor.
 */
public class MIACellProvider extends Provider {

    @SuppressWarnings("unchecked")
    private static HashMap<String, Integer> values = new HashMap<String, Integer>() {{
        // Android resource ids are never 0, so keys mapped to 0, like this one, are registered but
        // name no layout. `get` returns 0 for them but null for a key that is not in the map at
        // all.
        put("bloggridcell", 0);
        put("eventsgridcell", 0);
        put("mcommerceratinggridcell", 0);
        put("collectiontmplv0", R.layout.collectiontmplv0);
        put("collectiontmplv1", R.layout.collectiontmplv1);
        put("collectiontmplv2", R.layout.collectiontmplv2);
        put("collectiontmplv3", 0);
        put("collectiontmplv4", R.layout.collectiontmplv4);
        put("collectiontmplv5", 0);
        put("collectiontmplv6", R.layout.collectiontmplv6);
        put("collectiontmplv7", 0);
        put("collectiontmplv8", R.layout.collectiontmplv8);
        put("collectiontmplv9", 0);
        put("collectiontmplv10", R.layout.collectiontmplv10);
        put("collectiontmplv11", R.layout.collectiontmplv11);
        put("miatmplcovericon", R.layout.miatmplcovericon);
        put("miawindowcell", R.layout.miawindowcell);
        put("tiletmplvr0", 0);
        // The key and the layout's file name need not match: "tiletmplvr1" resolves to
        // `tile_tmpl_1`. Callers always use the key, so renaming a layout only touches the
        // right-hand side.
        put("tiletmplvr1", R.layout.tile_tmpl_1);
        put("tiletmplvr3", R.layout.tile_tmpl_3);
        put("miaphotofeedcell", 0);
        put("miasamplefeedcell", 0);
        put("miaproductcollectioncartcelltmpl0", R.layout.miaproductcollectioncartcelltmpl0);
        put("miaproductcollectioncartcelltmpl1", R.layout.miaproductcollectioncartcelltmpl1);
        put("miaproductimagecell", R.layout.miaproductimagecell);
        // The key carries the suffix tmpl0, but the layout `miaratingcollectioncell` has none.
        // Keep both spellings as they are when searching for usages.
        put("miaratingcollectioncelltmpl0", R.layout.miaratingcollectioncell);
        put("miacollectionimagecell", 0);
        put("miacategorycellicontemplate", R.layout.miacategorycellicontemplate);
        put("miacategorycelltemplate", R.layout.miacategorycelltemplate);
        put("collectionpricecell", 0);
        put("celltmpl5", 0);
        put("celltmplbase", R.layout.celltmplbase);
        put("celltmpldatepick0", 0);
        put("celltmplhr0", R.layout.celltmplhr0);
        put("celltmplhr1", 0);
        put("celltmplhr3", 0);
        put("celltmplhr4", R.layout.celltmplhr4);
        put("celltmplhr5", R.layout.celltmplhr5);
        put("celltmplhr6", 0);
        put("celltmplhr7", R.layout.celltmplhr7);
        put("celltmplhr8", R.layout.celltmplhr8);
        put("celltmplhr9", R.layout.celltmplhr9);
        put("celltmplhr10", 0);
        put("celltmplhr11", R.layout.celltmplhr11);
        put("celltmplsheet0", 0);
        put("celltmplsimplelist", R.layout.celltmplsimplelist);
        put("leftdatecelltmpl", R.layout.leftdatecelltmpl);
        put("miagiftdeliverycell", 0);
        put("miapoitmplcell", R.layout.miapoitmplcell);
        put("miaproductcartcelltmpl0", 0);
        put("miaratingcelltmpl1", R.layout.miaratingcelltmpl1);
        put("categorytableviewcell", 0);
        put("miabasictableviewcell", R.layout.miabasictableviewcell);
        put("tablepricecell", R.layout.tablepricecell);
        put("miainfoviewtmpl0", R.layout.miainfoviewtmpl0);
        put("miadefaulttableviewcell", R.layout.miadefaulttableviewcell);
        put("miaheropromotions", R.layout.miaheropromotions);
        put("miastandardcategory", R.layout.miastandardcategory);
        put("miacompactcategory", R.layout.miacompactcategory);
        put("miacompactcategory_tmpl1", R.layout.miacompactcategory_tmpl1);
        put("miacompactpoi", R.layout.miacompactpoi);
        put("miacompactnotification", R.layout.miacompactnotification);
        put("miaherocategory", R.layout.miaherocategory);
        put("miaheropoi", R.layout.miaheropoi);
        put("miastandardpoi", R.layout.miastandardpoi);
        put("miaratingviewcell", R.layout.miaratingviewcell);
        put("miacompactorder", R.layout.miacompactorder);
        put("miastandardproduct", R.layout.miastandardproduct);
        put("miasimplecell", R.layout.miasimplecell);
        put("miaconversationcell", R.layout.miaconversationcell);
    }};

    /**
     * Each construction hands over the same static map reference rather than building a new table.
     */
    public MIACellProvider() {
        super(values);
    }
}
