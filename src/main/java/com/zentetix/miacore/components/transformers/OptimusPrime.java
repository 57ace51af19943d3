/*
 * Maps template names to the transformers that adjust a bound cell or view, creating each
 * transformer on first use and keeping it in a per-instance map. Callers pass a template name and
 * a view to transform, which looks up or builds the matching transformer and forwards the view,
 * data provider and position to it. The shared instance from getInstance holds one cache, while
 * each direct construction gets its own empty one.
 */
package com.zentetix.miacore.components.transformers;

import android.view.View;

import com.zentetix.miacore.components.MIADataProvider;

import java.util.HashMap;

public class OptimusPrime {

    private HashMap<String, BaseTransformer> transformers = null;
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static OptimusPrime instance = null;

    public static OptimusPrime getInstance() {
        if (instance == null)
            instance = new OptimusPrime();

        return instance;
    }

    public OptimusPrime() {
        transformers = new HashMap<String, BaseTransformer>();
    }

    /**
     * Shorthand for transforms that need no data: passes a null provider and position 0.
     */
    public void transform(String template, View view) {
        transform(template, view, null, 0);
    }

    public void transform(String template, View view, MIADataProvider dataProvider, int position) {

        // transformers are created lazily and cached per template name
        if (!transformers.containsKey(template)) {

            // Reached only on a cache miss, so a null view still reaches a cached transformer; a
            // null template never gets an entry and returns here.
            if (template == null || view == null)
                return;

            try {

                // Names match without regard to case, but the entry is stored under the string as
                // given, so "CellTmplHr9" and "celltmplhr9" each build and cache their own
                // instance.
                if (template.equalsIgnoreCase("celltmplhr9")) {
                    transformers.put(template, new CellTmplHr9());
                } else if (template.equalsIgnoreCase("miabasictableviewcell")) {
                    transformers.put(template, new MIABasicTableViewCell());
                } else if (template.equalsIgnoreCase("collectiontmplv0")) {
                    transformers.put(template, new CollectionTmplV0());
                } else if (template.equalsIgnoreCase("collectiontmplv2")) {
                    transformers.put(template, new CollectionTmplV2());
                } else if (template.equalsIgnoreCase("collectiontmplv8")) {
                    transformers.put(template, new CollectionTmplV8());
                } else if (template.equalsIgnoreCase("collectiontmplv10")) {
                    transformers.put(template, new CollectionTmplV10());
                } else if (template.equalsIgnoreCase("miapoitmplcell")) {
                    transformers.put(template, new MIAPoiTmplCell());
                }

                // form templates
                else if (template.equalsIgnoreCase("formtmplsquaretextfield")) {
                    transformers.put(template, new FormTmplSquareTextField());
                } else if (template.equalsIgnoreCase("formtmpltextfield")) {
                    transformers.put(template, new FormTmplTextField());
                } else if (template.equalsIgnoreCase("formtmpllefttime")) {
                    transformers.put(template, new FormTmplLeftTime());
                } else if (template.equalsIgnoreCase("formtmplleftoptiontable")) {
                    transformers.put(template, new FormTmplLeftOptionTable());
                } else if (template.equalsIgnoreCase("miaproductcollectioncartcelltmpl0")) {
                    transformers.put(template, new MIAProductCollectionCartCellTmpl0());
                } else if (template.equalsIgnoreCase("miaproductcollectioncartcelltmpl1")) {
                    transformers.put(template, new MIAProductCollectionCartCellTmpl1());
                } else if (template.equalsIgnoreCase("miainfoviewtmpl0")) {
                    transformers.put(template, new MIAInfoViewTmpl0());
                } else if (template.equalsIgnoreCase("miadefaulttableviewcell")) {
                    transformers.put(template, new MIADefaultTableViewCell());
                } else if (template.equalsIgnoreCase("miaheropromotions")) {
                    transformers.put(template, new MIAHeroPromotions());
                } else if (template.equalsIgnoreCase("miaheropoi")) {
                    transformers.put(template, new MIAHeroPOI());
                } else if (template.equalsIgnoreCase("miacompactnotification")) {
                    transformers.put(template, new MIACompactNotification());
                } else if (template.equalsIgnoreCase("miaratingviewcell")) {
                    transformers.put(template, new MIARatingViewCell());
                } else if (template.equalsIgnoreCase("miaorderheadertmpl0")) {
                    transformers.put(template, new MIAOrderHeaderTmpl0());
                }

            } catch (Exception exp) {
                // A failing constructor leaves no entry, so the next call with that name tries to
                // build it again.
                exp.printStackTrace();
            }

        }

        // Unknown names never get an entry, so each call with one runs the whole comparison chain
        // again and changes nothing.
        if (transformers.containsKey(template))
            transformers.get(template).transform(view, dataProvider, position);
    }

}
