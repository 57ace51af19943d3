/*
 * Grid layout manager whose span lookup gives a full row to items whose uniqueid matches either of
 * two fixed values, when there is more than one span; with a single span every item takes the
 * whole span. Scrolling can be switched off through setCanScroll, and predictive item animations
 * are disabled.
 */
package com.zentetix.miacore.components.recycler;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

import org.json.JSONObject;

/**
 * Extends {@link GridLayoutManager} and sets its own {@link android.support.v7.widget.GridLayoutManager.SpanSizeLookup}.
 */
public class MIARecyclerViewLayoutManager extends GridLayoutManager {

    private int spanCount;
    private JSONObject dataModel;
    private boolean canScroll = true;

    /**
     * Positions index the "data" array of dataModel, which is read on every call, so it must hold
     * the same rows the adapter shows.
     */
    private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // -1 and any other negative position get one span before dataModel is read.
            if(position == -1)
                return 1;
            if(position < 0){
                return 1;
            }
            // With 3 spans, for example, the two marked items return 3 and all others return 1.
            if(spanCount > 1) {
                // items with these unique ids take the full row
                if (dataModel.optJSONArray("data").optJSONObject(position).optString("uniqueid").equalsIgnoreCase("456123")){
                    return spanCount;
                } else if (dataModel.optJSONArray("data").optJSONObject(position).optString("uniqueid").equalsIgnoreCase("321654")){
                    return spanCount;
                } else{
                    return 1;
                }
            }else{
                return spanCount;
            }
        }
    };

    public MIARecyclerViewLayoutManager(Context context, JSONObject dataModel, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);

        this.dataModel = dataModel;
        this.spanCount = spanCount;

        setSpanSizeLookup(spanSizeLookup);

    }

    /**
     * Keeps the copy used by the lookup in step with the superclass span count.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    public void setDataModel(JSONObject dataModel) {
        this.dataModel = dataModel;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /**
     * Both directions are gated by canScroll, so false stops scrolling in whichever orientation
     * the grid uses.
     */
    @Override
    public boolean canScrollHorizontally() {
        return super.canScrollHorizontally() && canScroll;
    }

    @Override
    public boolean canScrollVertically() {
        return super.canScrollVertically() && canScroll;
    }


    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
