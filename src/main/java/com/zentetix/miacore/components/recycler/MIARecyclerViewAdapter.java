/*
 * Adapts a JSON data model, read through an MIADataProvider, to swipeable RecyclerView rows. The
 * provider supplies the row count from the model's "data" array, ids, layout resource ids used as
 * view types, and binding; the adapter adds view models, a template transform, selection state and
 * cell sizing. A left or right swipe pins a row by writing "pinned" and "pinnedTo" into its JSON
 * object through a shared PinResultAction. Pinned rows refuse swipes and are released by their
 * cancel button through a shared UnpinResultAction. Both actions call notifyItemChanged, so
 * onBindViewHolder rebuilds the row from the updated JSON.
 */
package com.zentetix.miacore.components.recycler;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToOrigin;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.listeners.SelectionListener;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.transformers.OptimusPrime;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Swipeable {@link RecyclerView.Adapter} for MIA components; items can be pinned
 * to the left or right by swiping and unpinned again.
 */
public class MIARecyclerViewAdapter extends RecyclerView.Adapter<MIARecyclerViewAdapter.MIAViewHolder> implements SwipeableItemAdapter<MIARecyclerViewAdapter.MIAViewHolder> {

    /**
     * Gives short access to the swipe reaction and result constants of the swipe library.
     */
    private interface Swipey extends SwipeableItemConstants {}

    private MIADispatcher messageDispatcher;
    /**
     * May be null; every event call in this adapter checks it first.
     */
    private MIARecyclerEventListener miaRecyclerEventListener;
    private SelectionListener selectionListener;
    /**
     * Cell size used when a cell width or height is "dynamic"; it is cast to int when assigned,
     * and the setters below affect only rows bound afterwards.
     */
    private float grid_item_width;
    private float grid_item_height;
    private RecyclerView recyclerView;
    private MIARecyclerViewConfiguration configuration;
    private View.OnClickListener itemViewOnClickListener;
    private View.OnClickListener removeViewOnClickListener;
    private View.OnClickListener actionViewOnClickListener;
    private View.OnClickListener unpinViewOnClickListener;
    /**
     * One instance reused for every swipe; onSwipeItem sets its holder, position and side before
     * returning it, so it describes only the most recent swipe.
     */
    private PinResultAction pinResultAction;
    /**
     * One instance shared by all rows; the unpin click and onSwipeItem set its position before
     * each run.
     */
    private UnpinResultAction unpinResultAction;
    private MIADataProvider dataProvider;
    /**
     * uid strings of the component's children named view_model, in array order; each one is
     * applied to every row on creation and on binding.
     */
    private ArrayList<String> modelViews;


    public void setGrid_item_width(float width) { grid_item_width = width; }
    public void setGrid_item_height(float height) { grid_item_height = height; }

    public MIARecyclerViewAdapter(Activity context, RecyclerView recyclerView, JSONObject dataModel, JSONObject component, MIAListDataExtractor listDataExtractor, MIARecyclerEventListener miaRecyclerEventListener, MIADispatcher messageDispatcher, SelectionListener selectionListener, float grid_item_width, float grid_item_height, MIARecyclerViewConfiguration configuration) {
        // Declares that getItemId gives each row a stable id, which here comes from the data
        // provider.
        setHasStableIds(true);
        this.recyclerView = recyclerView;
        this.miaRecyclerEventListener = miaRecyclerEventListener;
        this.messageDispatcher = messageDispatcher;
        this.selectionListener = selectionListener;
        this.grid_item_width = grid_item_width;
        this.grid_item_height = grid_item_height;
        this.configuration = configuration;

        //Click on Item View Listener
        itemViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(miaRecyclerEventListener != null)
                    miaRecyclerEventListener.onItemViewClicked(view);
            }
        };

        //Click on Remove Button Listener
        removeViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The remove button sits two levels below the row view, so its grandparent is the
                // view the RecyclerView can map to an adapter position.
                if(miaRecyclerEventListener != null)
                    miaRecyclerEventListener.onItemRemoved(recyclerView.getChildAdapterPosition((View) view.getParent().getParent()));
            }
        };

        //Click on Button Action Listener
        actionViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action button is a direct child of the row, so its parent gives the
                // position.
                if(miaRecyclerEventListener != null)
                    miaRecyclerEventListener.onActionItem(view, recyclerView.getChildAdapterPosition((View)view.getParent()));
            }
        };

        //Click on Unpin Button Listener
        unpinViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All rows share one unpin action, so its position is set just before it runs.
                // Only onPerformAction is called here. The model is cleared and the row rebound,
                // and the listener is told of the unpin directly, since onSlideAnimationEnd is not
                // run by this click.
                final View item = (View) view.getParent().getParent();
                int position = recyclerView.getChildAdapterPosition(item);
                unpinResultAction.setAdapter(MIARecyclerViewAdapter.this);
                unpinResultAction.setPosition(position);
                unpinResultAction.onPerformAction();
                if(miaRecyclerEventListener != null)
                    miaRecyclerEventListener.onItemUnpinned(position);
            }
        };

        // The provider has to exist before the RecyclerView queries the adapter, since
        // getItemCount and every bind read it.
        buildDataProvider(context, dataModel, component, listDataExtractor);

        // Placeholders at position -1; the real holder, position and side are filled in for each
        // swipe or click.
        pinResultAction = new PinResultAction(this, null, -1, false);
        unpinResultAction = new UnpinResultAction(this, -1);

        modelViews = new ArrayList<>();
        // Names match in any case; opt("uid") + "" turns a numeric uid such as 7 into "7" and a
        // missing uid into "null".
        if(component.optJSONArray("components") != null && component.optJSONArray("components").length() > 0){
            for(int i = 0; i < component.optJSONArray("components").length(); i++){
                JSONObject modelView = component.optJSONArray("components").optJSONObject(i);
                if(modelView != null && modelView.has("name") && modelView.optString("name") != null && modelView.optString("name").equalsIgnoreCase("view_model")){
                    try{
                        modelViews.add(modelView.opt("uid")+"");
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The adapter keeps only this reference, so setActivity, setComponent and setDataModel change
     * the same provider in place.
     */
    void buildDataProvider(Activity context, JSONObject dataModel, JSONObject component, MIAListDataExtractor listDataExtractor) {
        dataProvider = new MIADataProvider(context, dataModel, component, listDataExtractor, false);
    }

    @Override
    public int getItemCount() {
        int result;
        // A missing model or a missing "data" array throws inside the try, and any exception
        // counts as an empty list.
        try {
            result = dataProvider.getModel().optJSONArray("data").length();
        }catch (Exception e){
            result = 0;
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return dataProvider.getItemId(position);
    }

    /**
     * The provider's view type is a layout resource id, which onCreateViewHolder inflates
     * directly.
     */
    @Override
    public int getItemViewType(int position) {
        return dataProvider.getItemViewType(position);
    }

    @Override
    public MIAViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item;
        // If inflation fails and the message mentions a binary XML line, the errorinxml layout is
        // used; any other failure falls back to cellnotfound.
        try {
            item = LayoutInflater.from(dataProvider.getContext()).inflate(viewType, parent, false);
        } catch(Exception e){
            if(e.getMessage()!=null && e.getMessage().contains("Binary XML file line #")) {
                item = LayoutInflater.from(dataProvider.getContext()).inflate(R.layout.errorinxml, parent, false);
            }else{
                item = LayoutInflater.from(dataProvider.getContext()).inflate(R.layout.cellnotfound, parent, false);
            }
        }

        View view = null;
        // Each view model wraps the previous result: the first gets the inflated item and later
        // ones get what the previous call returned, but a null return makes the next one start
        // from the item again.
        for(String m_view : modelViews){
            if(view != null)
                view = dataProvider.createViewModel(view, messageDispatcher, m_view);
            else
                view = dataProvider.createViewModel(item, messageDispatcher, m_view);
        }
        if(view != null){
            item = view;
        }

        // The click listener goes on the outermost view, after any view model wrapping.
        item.setOnClickListener(itemViewOnClickListener);
        // Only rows whose view type is one of these two layouts get their underView kept or
        // removed, depending on whether editing is enabled.
        setupUnderViewByLayoutId(R.layout.miabasictableviewcell, viewType, item, view);
        setupUnderViewByLayoutId(R.layout.miacompactnotification, viewType, item, view);

        return view != null ? new MIAViewHolder(view) : new MIAViewHolder(item);
    }

    @Override
    public void onBindViewHolder(MIAViewHolder holder, int position) {
        // Order of steps: layout params and click wiring first, then provider and view model
        // binding, then the template transform, and finally selection state and image checks.
        JSONObject item = dataProvider.getDataByPosition(position);

        // Two fixed uniqueid values mark items with special sizing; the same values make them span
        // a full row in MIARecyclerViewLayoutManager.
        setLayoutParams(holder.view, item.optString("uniqueid", "").equalsIgnoreCase("456123"),  item.optString("uniqueid", "").equalsIgnoreCase("321654"), item);

        if(holder.action != null){
            // setOnClickListener makes a view clickable again, so the setClickable(false) just
            // before it does not leave the button unclickable.
            holder.action.setFocusable(true);
            holder.action.setClickable(false);
            holder.action.setOnClickListener(actionViewOnClickListener);
        }

        // set swiping properties
        if(MIARecyclerViewAdapter.isItemPinned(item)) {

            if(holder.remove != null){
                holder.remove.setFocusable(true);
                holder.remove.setClickable(false);
                holder.remove.setOnClickListener(removeViewOnClickListener);
            }

            if(holder.cancel != null){
                holder.cancel.setFocusable(true);
                holder.cancel.setClickable(false);
                holder.cancel.setOnClickListener(unpinViewOnClickListener);
            }

            holder.setSwipeItemHorizontalSlideAmount(isItemPinnedToLeft(item) ? -65536 : 65536);
        } else {
            // Unpinned rows drop their listeners first and then clear clickable, because removing
            // a listener leaves clickable as it was; slide amount 0 puts the row back at rest.
            if(holder.remove != null){
                holder.remove.setOnClickListener(null);
                holder.remove.setClickable(false);
                holder.remove.setFocusable(false);
            }
            if(holder.cancel != null){
                holder.cancel.setOnClickListener(null);
                holder.cancel.setClickable(false);
                holder.cancel.setFocusable(false);
            }
            holder.setSwipeItemHorizontalSlideAmount(0);
        }

        dataProvider.bindViewHolder(holder.view, position);

        for(String m_view : modelViews){
            dataProvider.bindViewModel(position, holder.view, messageDispatcher, m_view);
        }

        OptimusPrime.getInstance().transform(dataProvider.getItemViewTemplate(position), holder.view, dataProvider, position);

        if(selectionListener != null){
            selectionListener.setItemChecked(holder.view, item);
        }

        resizeImage(holder.view, position, grid_item_width, grid_item_height, configuration.getColumns(), configuration.getRows());
    }

    /**
     * Width and height come from the configuration's cellSize, with defaults match_parent and
     * wrap_content. An item's attributeset.layout_params replaces both values when present. Each
     * value is then mapped: "dynamic" uses the grid cell size, "wrap_content" depends on
     * direction, "match_parent" is kept, and anything else is read as a number of dp.
     */
    private void setLayoutParams(View view, boolean currency_rate_rmiitem, boolean currency_compare_rmiitem, JSONObject item){
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        String width = configuration.getCellSize().optString("width", "match_parent");
        String height = configuration.getCellSize().optString("height", "wrap_content");

        if(item!=null && item.optJSONObject("attributeset") != null && item.optJSONObject("attributeset").optJSONObject("layout_params") != null){
            width = item.optJSONObject("attributeset").optJSONObject("layout_params").optString("width", "match_parent");
            height = item.optJSONObject("attributeset").optJSONObject("layout_params").optString("height", "wrap_content");
        }

        if(params != null) {
            // With 3 columns and grid_item_width 310.6, for example, the width becomes 310; with 1
            // column, or for either special item, the row fills the parent.
            if (width.equalsIgnoreCase("dynamic")) {
                if(configuration.getColumns() == 1 || currency_rate_rmiitem || currency_compare_rmiitem)
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                else
                    params.width = (int)grid_item_width;
            }else if (width.equalsIgnoreCase("wrap_content")) {
                // Only ordinary items in a horizontal list keep wrap_content width; vertical lists
                // and the special items fill the width.
                if(configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL && !currency_rate_rmiitem && !currency_compare_rmiitem)
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                else
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }else if (width.equalsIgnoreCase("match_parent")) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }else {
                // A plain number is scaled by display density, so "120" at density 2.0 gives 240
                // pixels; a non-numeric string throws NumberFormatException from parseFloat.
                params.width = (int)(Float.parseFloat(width) * view.getContext().getResources().getDisplayMetrics().density);
            }

            if(height.equalsIgnoreCase("dynamic")){
                if(currency_rate_rmiitem || currency_compare_rmiitem){
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }else {
                    if(configuration.getRows() == 1)
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    else
                        params.height = (int) grid_item_height;
                }
            } else if(height.equalsIgnoreCase("wrap_content")){
                // In a horizontal list a wrap_content height becomes match_parent, so rows take
                // the full height of the list.
                if(configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL)
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                else
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }else if(height.equalsIgnoreCase("match_parent")) {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }else {
                params.height = (int)(Float.parseFloat(height) * view.getContext().getResources().getDisplayMetrics().density);
            }
        }

        // For the two special items, an explicit "height" field on the item overrides the height
        // chosen above, scaled by density in the same way.
        if(params != null && (currency_rate_rmiitem || currency_compare_rmiitem) && item != null && item.has("height") && item.optString("height", null) != null){
            params.height = (int)(Float.parseFloat(item.optString("height", "0")) * view.getContext().getResources().getDisplayMetrics().density);
        }

        // Margins are zeroed on every bind that has params, so earlier values do not carry over.
        if(params != null)
            params.setMargins(0, 0, 0, 0);

        view.setLayoutParams(params);
    }

    /**
     * Pinned rows refuse all swipes, so in this adapter a pinned row is released through its
     * cancel button; unpinned rows can be swiped either way.
     */
    @Override
    public int onGetSwipeReactionType(MIAViewHolder holder, int position, int x, int y) {
        JSONObject item = dataProvider.getDataByPosition(position);
        if(isItemPinned(item)) {
            // disable swipe
            return Swipey.REACTION_CAN_NOT_SWIPE_ANY;
        } else {
            return Swipey.REACTION_CAN_SWIPE_LEFT | Swipey.REACTION_CAN_SWIPE_RIGHT;
        }
    }

    @Override
    public void onSetSwipeBackground(MIAViewHolder holder, int position, int type) {
        //there is no implementation
    }

    @Override
    public void onSwipeItemStarted(MIAViewHolder holder, int position) {
    }

    @Override
    public SwipeResultAction onSwipeItem(MIAViewHolder holder, int position, int result) {
        // A left or right swipe pins the row. Any other result returns the unpin action for a
        // pinned row and the default action for an unpinned one.
        switch (result) {
            // swipe left
            case Swipey.RESULT_SWIPED_LEFT:
                // toLeft on the holder is what PinResultAction reports to the listener when the
                // slide animation ends.
                holder.toLeft = true;
                pinResultAction.setViewHolder(holder);
                pinResultAction.setPosition(position);
                pinResultAction.setLeft(holder.toLeft);
                return pinResultAction;
                // swipe right
            case Swipey.RESULT_SWIPED_RIGHT:
                holder.toLeft = false;
                pinResultAction.setViewHolder(holder);
                pinResultAction.setPosition(position);
                pinResultAction.setLeft(holder.toLeft);
                return pinResultAction;
            default:
                // Any other result on an unpinned row uses the library's default action and leaves
                // the model untouched.
                if(!isItemPinned(dataProvider.getDataByPosition(position)))
                    return new SwipeResultActionDefault();
                unpinResultAction.setPosition(position);
                return unpinResultAction;
        }
    }

    /**
     * None of these three setters calls a notify method on this adapter.
     */
    public void setActivity(Activity context){
        dataProvider.setContext(context);
    }

    public void setComponent(JSONObject component){
        dataProvider.setComponent(component);
    }

    public void setDataModel(JSONObject dataModel){
        dataProvider.setModel(dataModel);
    }

    public MIADataProvider getDataProvider(){
        return dataProvider;
    }

    public MIARecyclerEventListener getMiaRecyclerEventListener() {
        return miaRecyclerEventListener;
    }

    /**
     * org.json's optString returns an empty string for a missing key, so a missing "pinned" counts
     * as not pinned; "yes" matches in any case.
     */
    public static boolean isItemPinned(JSONObject dataProvider) {
        if(dataProvider == null)
            return false;
        else
            return dataProvider.optString("pinned") != null && dataProvider.optString("pinned").equalsIgnoreCase("yes");
    }

    /**
     * Only "left" on a pinned item counts, in any case; any other or missing "pinnedTo" is treated
     * as right by onBindViewHolder.
     */
    public static boolean isItemPinnedToLeft(JSONObject dataProvider) {
        if(dataProvider == null)
            return false;
        else
            return isItemPinned(dataProvider) && dataProvider.optString("pinnedTo") != null && dataProvider.optString("pinnedTo").equalsIgnoreCase("left");
    }

    /**
     * Looks up optional child views once per holder. remove, cancel and action are null in layouts
     * that lack those ids, and onBindViewHolder checks for that before wiring them.
     */
    class MIAViewHolder extends AbstractSwipeableItemViewHolder {
        public View view;
        public View remove;
        public View cancel;
        public View action;
        boolean toLeft;

        MIAViewHolder(View view) {
            super(view);
            this.view = view;
            remove = view.findViewById(R.id.remove);
            cancel = view.findViewById(R.id.cancel);
            action = view.findViewById(R.id.actionButton);
            toLeft = false;

            // Left distances are negative and right ones positive, matching the signs of the slide
            // amounts set for pinned rows.
            setMaxLeftSwipeAmount(-1);
            setMaxRightSwipeAmount(1);
        }

        /**
         * The library slides only this child, not the whole row; a layout without a swipeableView
         * id returns null here.
         */
        @Override
        public View getSwipeableContainerView() {
            return view.findViewById(R.id.swipeableView);
        }
    }

    /**
     * Moves the row off toward the swiped side, then records the pin in the row's JSON and rebinds
     * it. The listener hears of the pin only after the slide animation ends.
     */
    private static class PinResultAction extends SwipeResultActionMoveToSwipedDirection {
        private MIARecyclerViewAdapter adapter;
        private int position;
        private MIAViewHolder viewHolder;
        private boolean left;

        PinResultAction(MIARecyclerViewAdapter adapter, MIAViewHolder viewHolder, int position, boolean left) {
            this.adapter = adapter;
            this.viewHolder = viewHolder;
            this.position = position;
            this.left = left;
        }

        @Override
        protected void onPerformAction() {
            // The item JSON is changed in place inside the provider. A null item throws, and the
            // exception is only printed, but notifyItemChanged still runs.
            super.onPerformAction();
            Logger.onChannel(Channel.DEBUG,"### onPerformAction");
            try {
                adapter.getDataProvider().getDataByPosition(position).put("pinned", "yes");
                adapter.getDataProvider().getDataByPosition(position).put("pinnedTo", left ? "left" : "right");
            }catch (Exception e){
                e.printStackTrace();
            }
            adapter.notifyItemChanged(position);
        }

        @Override
        protected void onSlideAnimationEnd() {
            Logger.onChannel(Channel.DEBUG,"### onSlideAnimationEnd");
            super.onSlideAnimationEnd();

            // viewHolder.toLeft and left hold the same side here, because onSwipeItem sets both
            // together.
            if(adapter.getMiaRecyclerEventListener() != null)
                adapter.getMiaRecyclerEventListener().onItemPinned(position, viewHolder.toLeft);
        }

        public void setAdapter(MIARecyclerViewAdapter adapter) {
            this.adapter = adapter;
        }

        public void setViewHolder(MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setLeft(boolean left) {
            this.left = left;
        }
    }

    /**
     * Returns the row to its resting place and removes both pin keys, so isItemPinned reads false
     * on the rebind.
     */
    private static class UnpinResultAction extends SwipeResultActionMoveToOrigin {
        private MIARecyclerViewAdapter adapter;
        private int position;

        UnpinResultAction(MIARecyclerViewAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            Logger.onChannel(Channel.DEBUG,"### onPerformAction");
            try {
                adapter.getDataProvider().getDataByPosition(position).remove("pinned");
                adapter.getDataProvider().getDataByPosition(position).remove("pinnedTo");
            }catch (Exception e){
                e.printStackTrace();
            }
            adapter.notifyItemChanged(position);
        }

        @Override
        protected void onSlideAnimationEnd() {
            Logger.onChannel(Channel.DEBUG,"### onSlideAnimationEnd");
            super.onSlideAnimationEnd();

            // Reports unpins whose action came back from onSwipeItem and ran through the library's
            // animation.
            if(adapter.getMiaRecyclerEventListener() != null)
                adapter.getMiaRecyclerEventListener().onItemUnpinned(position);
        }

        public void setAdapter(MIARecyclerViewAdapter adapter) {
            this.adapter = adapter;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * bridge_table is the layout id to match. With editing off, underView is removed from both the
     * wrapped view and the inflated item; with editing on, it is made visible in both. Each step
     * has its own try, so a null view, a view that is not a ViewGroup or a missing underView is
     * skipped silently, and the item step still runs.
     */
    private void setupUnderViewByLayoutId(int bridge_table, int viewType, View item, View view) {
        if(viewType == bridge_table && !configuration.isEditingEnabled()) {
            //editing disabled: remove the under view
            try {
                ((ViewGroup) view).removeView(view.findViewById(R.id.underView));
            }catch (Exception e){ }
            try {
                ((ViewGroup) item).removeView(item.findViewById(R.id.underView));
            } catch (Exception e){ }
        } else if(viewType == bridge_table) {
            //editing enabled: show the under view
            try {
                view.findViewById(R.id.underView).setVisibility(View.VISIBLE);
            }catch (Exception e){ }
            try {
                item.findViewById(R.id.underView).setVisibility(View.VISIBLE);
            } catch (Exception e){ }
        }
    }

    /**
     * Returns at the first missing piece: no view, position -1, an empty template from the
     * provider, or no imageView child.
     */
    private void resizeImage(View view, int position, float grid_item_width, float grid_item_height, float columns, float rows) {
        if(view == null)
            return;

        if(position == -1)
            return;

        String template = dataProvider.getItemViewTemplate(position);
        if(template == null || template.length() == 0 || template.equalsIgnoreCase(""))
            return;

        if(view.findViewById(R.id.imageView) == null)
            return;
    }
}
