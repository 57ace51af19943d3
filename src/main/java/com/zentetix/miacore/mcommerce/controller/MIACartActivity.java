/*
 * Shows the shopping cart of the service channel with id "testChannel" as a swipeable list, with
 * item count, grand total and a checkout button. onCreateContentView builds the views and calls
 * onRefresh; updateCart fetches the cart, updateDataFromCart turns its items into a JSONArray, and
 * changeData hands that one array to the adapter and layout manager and picks what is shown. Taps
 * and swipes in a row come back to the activity through MIACartRecyclerEventListener. Pin, unpin
 * and remove are stored in a single ItemAnimatorListenerEvent and carried out by the finish
 * methods once the item animator is idle. Checkout needs a login token, opens a web view for the
 * redirect URL, and completeOrder runs when that screen reports success.
 */
package com.zentetix.miacore.mcommerce.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.CustomSwipeRefreshLayout;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopAPICall;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartChannel;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.mcommerce.MIAShopItem;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the refresh listener for pull-to-refresh and as the row event listener for its own
 * adapter. The data field is shared by reference with the adapter and layout manager, and
 * changeData is the one place that swaps it for all three.
 */
public class MIACartActivity extends ZenteTixActivity implements SwipeRefreshLayout.OnRefreshListener, MIACartRecyclerEventListener {


    /**
     * Result of a left or right swipe. It keeps the row slid out in the swiped direction and, when
     * the slide animation ends, reports onItemPinned with the holder's toLeft flag.
     */
    static class PinResultAction extends SwipeResultActionMoveToSwipedDirection {
        private MIACartControllerAdapter adapter;
        private int position;
        private MIACartControllerAdapter.MIAViewHolder viewHolder;

        PinResultAction(MIACartControllerAdapter adapter, MIACartControllerAdapter.MIAViewHolder viewHolder, int position) {
            this.adapter = adapter;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        /**
         * Runs after the library has finished sliding the row. It reads the listener from the
         * adapter at that moment, so a listener set or cleared later is still seen.
         */
        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if(adapter.getMiaCartRecyclerEventListener() != null)
                adapter.getMiaCartRecyclerEventListener().onItemPinned(position, viewHolder.toLeft);
        }

        /**
         * The adapter holds a single instance of this class and calls these setters on every
         * swipe, so it always carries the holder and position of the latest swipe only.
         */
        public void setAdapter(MIACartControllerAdapter adapter) {
            this.adapter = adapter;
        }

        public void setViewHolder(MIACartControllerAdapter.MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Result of a cancelled or unrecognised swipe. The row returns to its rest position and
     * onItemUnpinned is reported for the stored position.
     */
    static class UnpinResultAction extends SwipeResultActionDefault {
        private MIACartControllerAdapter adapter;
        private int position;
        private MIACartControllerAdapter.MIAViewHolder viewHolder;

        UnpinResultAction(MIACartControllerAdapter adapter, MIACartControllerAdapter.MIAViewHolder viewHolder, int position) {
            super();
            this.adapter = adapter;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        /**
         * Unlike PinResultAction it reports no direction, because unpinning only clears the pin
         * keys.
         */
        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if(adapter.getMiaCartRecyclerEventListener() != null)
                adapter.getMiaCartRecyclerEventListener().onItemUnpinned(position);
        }

        public void setAdapter(MIACartControllerAdapter adapter) {
            this.adapter = adapter;
        }

        public void setViewHolder(MIACartControllerAdapter.MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Loads a row image with Glide, center-cropped, through the activity's context.
     * onBindViewHolder posts it to the main-thread handler instead of loading inline.
     */
    private class ImageRunnable implements Runnable {
        private ImageView image;
        private String url;

        public ImageRunnable(ImageView image, String url) {
            this.image = image;
            this.url = url;
        }

        /**
         * An empty url, which optString yields when an item has no "image" key, is passed to Glide
         * unchanged.
         */
        @Override
        public void run() {
            Glide.with(getContext())
                    .load(url)
                    .centerCrop()
                    .into(image);
        }
    }

    /**
     * A single mutable record of the last row action waiting for item animations to end. A later
     * pin, unpin or remove overwrites it before the earlier one is handled, so only the newest
     * action is finished.
     */
    private static class ItemAnimatorListenerEvent {
        int position;
        Type type;
        boolean left; //for pinned event

        /**
         * NONE is the starting value, and onAnimationsFinished does nothing for it.
         */
        enum Type {NONE, PINNED, UNPINNED, REMOVED}

        public ItemAnimatorListenerEvent(Type type, int position, boolean left) {
            this.position = position;
            this.type = type;
            this.left = left;
        }

        public Type getType() {
            return type;
        }

        public int getPosition() {
            return position;
        }

        public boolean isLeft() {
            return left;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setLeft(boolean left) {
            this.left = left;
        }
    }

    /**
     * Which part of the screen is visible. NONE hides everything while loading, LIST shows the
     * list with the checkout bar, and NO_DATA shows the empty-cart area.
     */
    enum VisibilityState {
        NONE, LIST, NO_DATA
    }

    interface Swipey extends SwipeableItemConstants {
    }

    /**
     * Binds one cart item JSON object per row and tells the swipe manager how each row may be
     * swiped. Row taps are passed as adapter positions to miaRecyclerEventListener, which is the
     * activity.
     */
    class MIACartControllerAdapter extends RecyclerView.Adapter<MIACartControllerAdapter.MIAViewHolder>
            implements SwipeableItemAdapter<MIACartControllerAdapter.MIAViewHolder> {

        /**
         * The same array object as the activity's data field, replaced through setData by
         * changeData. It is null until the first changeData.
         */
        private JSONArray data;
        private Context context;
        private MIACartRecyclerEventListener miaRecyclerEventListener;

        /**
         * Created once with no holder and position -1, then filled in by onSwipeItem before each
         * return.
         */
        private PinResultAction pinResultAction;
        private UnpinResultAction unpinResultAction;

        public MIACartControllerAdapter(Context context, JSONArray data) {
            this.context = context;
            this.data = data;

            pinResultAction = new PinResultAction(this, null, -1);
            unpinResultAction = new UnpinResultAction(this, null, -1);

            // Stable ids come from getItemId, which parses each item's uniqueid, so rows keep
            // their identity across notifyDataSetChanged.
            setHasStableIds(true);
        }

        /**
         * While data is still null, before the first refresh, data.length() throws and the catch
         * makes the count 0.
         */
        @Override
        public int getItemCount() {
            int count = 0;

            try {
                count = data.length();
            } catch (Exception e) {
            }

            return count;
        }

        /**
         * Turns the item's uniqueid into a long by reading it as hexadecimal. A missing item, a
         * missing uniqueid, or text that is not hex all give -1.
         */
        @Override
        public long getItemId(int position) {
            try {
                JSONObject item = data.optJSONObject(position);

                Object value = null;
                if (item.has("uniqueid"))
                    value = item.get("uniqueid");

                if (value != null) {
                    String valueValue = value.toString();
                    long result = -1;

                    // Colons are removed first, and text longer than 18 characters is cut to its
                    // last 12 so it fits in a long. For example "ab:cd:ef" becomes "abcdef", which
                    // parses to 11259375.
                    try {
                        if (valueValue.contains(":"))
                            valueValue = valueValue.replace(":", "");

                        if (valueValue.length() > 18)
                            valueValue = valueValue.substring(valueValue.length() - 12);

                        result = Long.parseLong(valueValue, 16);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return result;
                }

                return -1;

            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Every row uses the same type, and the type value is the layout resource id itself, which
         * onCreateViewHolder inflates directly.
         */
        @Override
        public int getItemViewType(int position) {
            return R.layout.mia_cart_controller_item;
        }

        /**
         * Fonts and backgrounds are set once here, not per bind. Per-row state such as pinned or
         * edit mode is applied in onBindViewHolder.
         */
        @Override
        public MIAViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            try {
                view = LayoutInflater.from(context).inflate(viewType, parent, false);
            } catch (Exception e) {
                view = new View(context);
            }

            MIAViewHolder vh = new MIAViewHolder(view);

            ((TextView) vh.delete.findViewById(R.id.delete_lbl)).setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            vh.increment.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            vh.decrement.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            vh.removeUpside.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));

            // The sixth argument is 16 dp in pixels, so at density 2.0 it is 32. The same drawable
            // settings are used for the increment and decrement buttons.
            vh.increment.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), 0xffeeeeee, 0xffeeeeee,
                    0xffefefef, 1.0f, (int) (16.0f * getResources().getDisplayMetrics().density), 0.0f));
            vh.decrement.setBackgroundDrawable(Utils.getCustomDrawable(getContext(), 0xffeeeeee, 0xffeeeeee,
                    0xffefefef, 1.0f, (int) (16.0f * getResources().getDisplayMetrics().density), 0.0f));

            // The edit-mode remove button is wired once here. The delete, unpin, increment and
            // decrement listeners are changed on every bind.
            vh.removeUpside.setOnClickListener(removeViewOnClickListener);

            return vh;
        }

        /**
         * Every view state is set on every bind, because recycled holders keep whatever the
         * previous item left in them.
         */
        @Override
        public void onBindViewHolder(final MIAViewHolder holder, int position) {
            // In edit mode the separator is hidden and the remove button is shown. setEditMode
            // calls notifyDataSetChanged so every row picks this up.
            holder.separator.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);
            holder.removeUpside.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
            // Clears the old image so a recycled row does not show another item's picture while
            // the new one loads.
            holder.image.setImageDrawable(null);

            final JSONObject item = data.optJSONObject(position);

            // A pinned row allows delete and unpin but not quantity changes, and an unpinned row
            // is the opposite. Each state switches off the other state's listeners.
            if (isItemPinned(item)) {
                setRemovable(holder, true);
                setIncrementable(holder, false);
                setDecrementable(holder, false);

                // A magnitude of 1.01 keeps the swipeable container fully past the row's width,
                // negative to the left and positive to the right. 0.0 puts it back at rest.
                holder.setSwipeItemHorizontalSlideAmount(isItemPinnedToLeft(item) ? -1.01f : 1.01f);
            } else {
                setRemovable(holder, false);
                setIncrementable(holder, true);
                setDecrementable(holder, true);
                holder.setSwipeItemHorizontalSlideAmount(0.0f);
            }

            // Title, quantity, size and price are hidden when their key is missing or empty, since
            // optString with a default of "" yields "" in both cases.
            if (item.optString("title", "").equalsIgnoreCase("")) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(item.optString("title"));
            }

            if (item.optString("qty", "").equalsIgnoreCase("")) {
                holder.count.setVisibility(View.GONE);
            } else {
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(item.optString("qty"));
            }

            if (item.optString("size", "").equalsIgnoreCase("")) {
                holder.size_key.setVisibility(View.GONE);
                holder.size_value.setVisibility(View.GONE);
            } else {
                holder.size_key.setText(getResources().getString(R.string.cart_item_size_appendix) + " ");
                holder.size_value.setText(item.optString("size"));

                holder.size_key.setVisibility(View.VISIBLE);
                holder.size_value.setVisibility(View.VISIBLE);
            }

            if (item.optString("price", "").equalsIgnoreCase("")) {
                holder.price_key.setVisibility(View.GONE);
                holder.price_value.setVisibility(View.GONE);
            } else {
                holder.price_key.setVisibility(View.VISIBLE);
                holder.price_value.setVisibility(View.VISIBLE);

                holder.price_key.setText(getResources().getString(R.string.cart_item_price_appendix) + " ");
                // Reads the currency from miaShopCart. updateDataFromCart assigns it before
                // calling changeData, so rows built from a cart have it.
                holder.price_value.setText(item.optString("price") + " " + miaShopCart.getCurrency());
            }

            // Posted to the main-looper handler, so the image load starts after this bind call
            // returns.
            handler.post(new ImageRunnable(holder.image, item.optString("image")));
        }

        /**
         * Swiping is blocked in edit mode and for pinned rows. Otherwise a row can be swiped
         * either way horizontally, and the direction decides the pin side.
         */
        @Override
        public int onGetSwipeReactionType(MIAViewHolder holder, int position, int x, int y) {
            if (isEditMode())
                return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;

            final JSONObject item = data.optJSONObject(position);

            if (isItemPinned(item))
                return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;

            return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_BOTH_H;
        }

        @Override
        public void onSetSwipeBackground(MIAViewHolder holder, int position, int type) {
        }

        /**
         * Right and left swipes both return the shared pin action and differ only in the holder's
         * toLeft flag. Anything else returns the unpin action.
         */
        @Override
        public SwipeResultAction onSwipeItem(MIAViewHolder holder, int position, int result) {

            final JSONObject item = data.optJSONObject(position);

            switch (result) {
                case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT: {
                    holder.toLeft = false;

                    pinResultAction.setViewHolder(holder);
                    pinResultAction.setPosition(position);
                    return pinResultAction;
                }

                case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT: {
                    holder.toLeft = true;

                    pinResultAction.setViewHolder(holder);
                    pinResultAction.setPosition(position);
                    return pinResultAction;
                }

                // A cancelled swipe also goes through unpin, so onItemUnpinned fires and
                // finishUnpinItem removes keys that may not be there. JSONObject.remove then
                // simply does nothing.
                case RecyclerViewSwipeManager.RESULT_CANCELED:
                default: {
                    unpinResultAction.setViewHolder(holder);
                    unpinResultAction.setPosition(position);
                    return unpinResultAction;
                }
            }
        }

        @Override
        public void onSwipeItemStarted(MIAViewHolder holder, int position) {
        }

        public MIACartRecyclerEventListener getMiaCartRecyclerEventListener() {
            return miaRecyclerEventListener;
        }

        public void setMiaCartRecyclerEventListener(MIACartRecyclerEventListener miaRecyclerEventListener) {
            this.miaRecyclerEventListener = miaRecyclerEventListener;
        }

        /**
         * Turns the increment button on or off. Foreground ripples are set inside try blocks, and
         * a Throwable is printed instead of stopping the bind.
         */
        private void setIncrementable(MIAViewHolder holder, boolean value) {
            if (value) {
                try {
                    holder.increment.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.increment.setFocusable(true);
                holder.increment.setClickable(false);
                holder.increment.setOnClickListener(incrementViewOnClickListener);
            } else {
                try {
                    holder.increment.setForeground(null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.increment.setFocusable(false);
                holder.increment.setClickable(false);
                holder.increment.setOnClickListener(null);
            }
        }

        /**
         * Same pattern as setIncrementable, for the decrement button and its listener.
         */
        private void setDecrementable(MIAViewHolder holder, boolean value) {
            if (value) {
                try {
                    holder.decrement.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.decrement.setFocusable(true);
                holder.decrement.setClickable(false);
                holder.decrement.setOnClickListener(decrementViewOnClickListener);
            } else {
                try {
                    holder.decrement.setForeground(null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.decrement.setOnClickListener(null);
                holder.decrement.setClickable(false);
                holder.decrement.setFocusable(false);
            }
        }

        /**
         * Enables or disables the delete and unpin views together. Both are enabled only for
         * pinned rows, as set in onBindViewHolder.
         */
        private void setRemovable(MIAViewHolder holder, boolean value) {
            if (value) {
                try {
                    holder.delete.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                    holder.unpin.setForeground(getResources().getDrawable(R.drawable.default_ripple));
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.delete.setFocusable(true);
                holder.delete.setClickable(false);
                holder.delete.setOnClickListener(removeViewOnClickListener);

                holder.unpin.setFocusable(true);
                holder.unpin.setClickable(false);
                holder.unpin.setOnClickListener(unpinViewOnClickListener);
            } else {
                try {
                    holder.delete.setForeground(null);
                    holder.unpin.setForeground(null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                holder.delete.setOnClickListener(null);
                holder.delete.setClickable(false);
                holder.delete.setFocusable(false);

                holder.unpin.setOnClickListener(null);
                holder.unpin.setClickable(false);
                holder.unpin.setFocusable(false);
            }
        }

        /**
         * Caches the row's child views and sets the swipe limits. The view fields may be null when
         * the layout has no view with that id.
         */
        class MIAViewHolder extends AbstractSwipeableItemViewHolder {
            public View view;
            public ImageView image;
            public TextView title;
            public TextView size_key;
            public TextView size_value;
            public TextView price_key;
            public TextView price_value;
            public TextView increment;
            public TextView count;
            public TextView decrement;
            public View delete;
            public View unpin;
            public View separator;
            public TextView removeUpside;

            /**
             * Set by onSwipeItem before the pin action runs, and read by PinResultAction to report
             * the side.
             */
            public boolean toLeft;

            public MIAViewHolder(View view) {
                super(view);
                this.view = view;

                image = (ImageView) this.view.findViewById(R.id.image);

                title = (TextView) this.view.findViewById(R.id.title);

                size_key = (TextView) this.view.findViewById(R.id.size_key);
                size_value = (TextView) this.view.findViewById(R.id.size_value);

                price_key = (TextView) this.view.findViewById(R.id.price_key);
                price_value = (TextView) this.view.findViewById(R.id.price_value);

                increment = (TextView) this.view.findViewById(R.id.increment);
                count = (TextView) this.view.findViewById(R.id.count);
                decrement = (TextView) this.view.findViewById(R.id.decrement);

                delete = this.view.findViewById(R.id.delete);
                unpin = this.view.findViewById(R.id.unpin);

                separator = this.view.findViewById(R.id.separator);
                removeUpside = (TextView) this.view.findViewById(R.id.removeUpside);

                toLeft = false;

                // Limits a swipe to one container width each way: -1.0 to the left, 1.0 to the
                // right.
                setMaxLeftSwipeAmount(-1.0f);
                setMaxRightSwipeAmount(1.0f);
            }

            /**
             * Only the view with id swipeableView moves when the row is swiped or pinned.
             */
            @Override
            public View getSwipeableContainerView() {
                return view.findViewById(R.id.swipeableView);
            }
        }

        public void setData(JSONArray data) {
            this.data = data;
        }

        /**
         * Handles both the pinned-row delete view and the edit-mode remove button. Both therefore
         * need the row view exactly two parents above the tapped view.
         */
        private View.OnClickListener removeViewOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null) {
                    // getChildAdapterPosition returns -1 when the view is not attached, and
                    // onItemRemoved ignores -1.
                    miaRecyclerEventListener.onItemRemoved(recyclerView.getChildAdapterPosition((View) v.getParent().getParent()));
                }
            }
        };

        /**
         * Also two parents up. If the item layout's nesting changes, these parent chains must
         * change with it.
         */
        private View.OnClickListener unpinViewOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null)
                    miaRecyclerEventListener.onItemUnpinned(recyclerView.getChildAdapterPosition((View) v.getParent().getParent()));
            }
        };

        private View.OnClickListener incrementViewOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Increment and decrement sit one level deeper, so the row view is three parents
                // up.
                if (miaRecyclerEventListener != null)
                    miaRecyclerEventListener.onItemIncrement(recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent()));
            }
        };

        private View.OnClickListener decrementViewOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (miaRecyclerEventListener != null)
                    miaRecyclerEventListener.onItemDecrement(recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent()));
            }
        };
    }

    /**
     * Grid manager that gives every item the full span, so the grid is used as a single-column
     * list. canScroll can switch scrolling off.
     */
    class MIARecyclerViewLayoutManager extends GridLayoutManager {

        private JSONArray data;
        private boolean canScroll = true;
        private int spanCount;
        /**
         * Any valid position returns spanCount, so each item fills a whole row. With a span count
         * of 1 every item is one row.
         */
        private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                if (position == RecyclerView.NO_POSITION)
                    return 0;

                if (position < 0)
                    return 0;

                return spanCount;
            }
        };

        public MIARecyclerViewLayoutManager(Context context, JSONArray data, int spanCount, int orientation,
                                            boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);

            this.data = data;
            this.spanCount = spanCount;

            setSpanSizeLookup(spanSizeLookup);
        }

        @Override
        public void setSpanCount(int spanCount) {
            super.setSpanCount(spanCount);

            this.spanCount = spanCount;
        }

        public void setData(JSONArray data) {
            this.data = data;
        }

        /**
         * When canScroll is false both scroll directions are refused, even if the grid would allow
         * them.
         */
        public void setCanScroll(boolean canScroll) {
            this.canScroll = canScroll;
        }

        @Override
        public boolean canScrollHorizontally() {
            return super.canScrollHorizontally() && canScroll;
        }

        @Override
        public boolean canScrollVertically() {
            return super.canScrollVertically() && canScroll;
        }

        /**
         * Predictive item animations are off for this list.
         */
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * CONSTANTS
     */
    private static final String COMPLETION_INSTANCE = "app_std_cart_completion_instance_id";
    /**
     * Configuration keys, not instance ids. They are resolved through IPConstants.getKeySafely to
     * find which screen to embed for an empty cart and which to open after checkout.
     */
    private static final String EMPTY_CART_INSTANCE = "app_std_cart_empty_order_instance_id";

    /**
     * VARS
     */
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener itemAnimatorFinishedListener;
    /**
     * The one pending row action, checked by itemAnimatorFinishedListener.
     */
    private ItemAnimatorListenerEvent itemAnimatorListenerEvent;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    /**
     * The swipe manager's wrapper around adapter. The recycler view is given this, not the adapter
     * itself.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    private SwipeDismissItemAnimator swipeDismissItemAnimator;

    /**
     * Set only through setEditMode, which also updates the auxiliary button and rebinds the rows.
     */
    private boolean editMode;

    private View root;

    private AppCompatTextView auxiliary;

    private TextView navBarTitle;
    private ImageView navBarImage;

    private MIARecyclerView recyclerView;

    private MIABaseContainer emptyCartContainer;
    private MIABaseContainer completionContainer;
    private CustomSwipeRefreshLayout pullToRefresh;
    private MIARecyclerViewLayoutManager layoutManager;
    private RelativeLayout list_container;
    private View list_shadow;
    private FrameLayout no_data_container;

    private LinearLayout checkout_container;
    private TextView products_count_val;
    private TextView products_in_cart;
    private TextView grand_total_val;
    private TextView checkout_button;
    private View checkout_loading;

    private MIACartControllerAdapter adapter;
    /**
     * Links the checkout web view started in checkout to its result in onActivityResult.
     */
    private final int CHECKOUT_REQUEST_CODE = 9898;

    private JSONArray data;

    private MIAShopCart miaShopCart;

    /**
     * Main-looper handler created in onCreateContentView before onRefresh. updateVisibilityState,
     * changeData and updateDataFromCart all post to it, so it must exist before the first refresh.
     */
    private Handler handler = null;

    /**
     * Pixel width of 76 dp, set in onCreateContentView and placed in CDN image URLs.
     */
    private int defaultImageWidth = 0;

    /**
     * LIFECYCLE
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Either container is null when no screen is set up for its key. NO_DATA then shows the
        // empty frame without embedding anything.
        emptyCartContainer = loadContainer(EMPTY_CART_INSTANCE);
        completionContainer = loadContainer(COMPLETION_INSTANCE);

        onCreateContentView();
    }

    /**
     * Builds a container fragment from the intent the navigation factory gives for the configured
     * instance. It returns null when there is no intent.
     */
    private MIABaseContainer loadContainer(String instanceId) {
        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), IPConstants.getKeySafely(instanceId));

        if (intent == null)
            return null;

        MIABaseContainer container = MIABaseContainer.newInstance();
        container.setConfiguration(ConfigurationUtils.getConfiguration(intent, getContext()));
        container.setInstanceId(IPConstants.getKeySafely(instanceId));

        return container;
    }

    /**
     * The fragment is replaced into no_data_container and the transaction is executed at once, so
     * it is attached before setEnabled and onResume are called on it by hand.
     */
    private void showContainer(MIABaseContainer container) {
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state, for example when a posted visibility change runs late.
        getSupportFragmentManager().beginTransaction().replace(no_data_container.getId(), container, container.getInstanceId()).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();

        container.setEnabled(true);
        container.onResume();
    }

    /**
     * Read on each bind and in onGetSwipeReactionType, so a change only takes effect once the rows
     * are rebound.
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Both branches make the auxiliary button visible, with text Cancel in edit mode and Edit
     * otherwise. changeData hides it again when the cart is empty.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;

        if(this.editMode) {
            auxiliary.setVisibility(View.VISIBLE);
            auxiliary.setText(getContext().getResources().getString(R.string.cancel));
        } else {
            auxiliary.setVisibility(View.VISIBLE);
            auxiliary.setText(getContext().getResources().getString(R.string.edit));
        }

        // onCreateContentView calls this before the adapter exists, hence the null check. Later
        // calls rebind every row for the new mode.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContentView() {
        // Inflates the cart layout into cart_container. Every root.findViewById below depends on
        // the ids in that layout.
        root = setContentView(R.layout.mia_cart_controller, R.id.cart_container);

        navBarTitle = getNavBarTextView();
        navBarImage = getNavBarImageView();

        navBarTitle.setText(getResources().getString(R.string.cart_controller_title));

        // When the configuration says the nav bar uses a logo, the app_logo bitmap replaces the
        // centered title. A missing bitmap leaves the logo view empty.
        if (IPConstants.getKeySafely("app_navbar_uses_logo").equalsIgnoreCase("YES")) {
            TextView text_center = (TextView) this.header.findViewById(R.id.text_center);
            ImageView logo_container = (ImageView) this.header.findViewById(R.id.logo_container);

            logo_container.setVisibility(View.VISIBLE);
            text_center.setVisibility(View.GONE);

            try {
                Bitmap icon = NavBarUtils.getBitmapFromKey("app_logo", getContext());

                if (icon == null)
                    throw new Exception();

                logo_container.setImageBitmap(icon);
            } catch (Exception e) {
                logo_container.setImageBitmap(null);
            }
        } else {
            TextView text_center = (TextView) this.header.findViewById(R.id.text_center);
            ImageView logo_container = (ImageView) this.header.findViewById(R.id.logo_container);

            logo_container.setVisibility(View.GONE);
            text_center.setVisibility(View.VISIBLE);

            ableNavText(getResources().getString(R.string.cart_controller_title),
                    ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
        }

        // Must be found before setEditMode(false) just below, which sets its text and visibility.
        auxiliary = (AppCompatTextView) findViewById(R.id.auxiliary);
        auxiliary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        auxiliary.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
        auxiliary.setTypeface(FontManager.getInstance(getContext()).getFont(IPConstants.getKeySafely("app_std_navbar_title_font")));

        auxiliary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode(!isEditMode());
            }
        });

        // Starts outside edit mode. The adapter is still null here, so nothing is rebound.
        setEditMode(false);

        pullToRefresh = (CustomSwipeRefreshLayout) root.findViewById(R.id.pull_to_refresh);
        recyclerView = (MIARecyclerView) root.findViewById(R.id.recycler);
        no_data_container = (FrameLayout) root.findViewById(R.id.no_data_container);
        list_container = (RelativeLayout) root.findViewById(R.id.list_container);
        checkout_container = (LinearLayout) root.findViewById(R.id.checkout_container);
        products_count_val = (TextView) root.findViewById(R.id.products_count_val);
        products_in_cart = (TextView) root.findViewById(R.id.products_in_cart);
        grand_total_val = (TextView) root.findViewById(R.id.grand_total_val);
        checkout_button = (TextView) root.findViewById(R.id.checkout_button);
        checkout_loading = root.findViewById(R.id.checkout_loading);
        list_shadow = root.findViewById(R.id.list_shadow);

        // Gradient from translucent black at the bottom to transparent at the top, used as the
        // shadow above the list.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x30000000, 0x10000000, 0x02000000, 0x00000000});
        list_shadow.setBackgroundDrawable(gd);

        // The fifth argument is 2 dp in pixels, for example 4 at density 2.0. Both color arguments
        // are the accent color.
        checkout_button.setBackgroundDrawable(Utils.getCustomDrawable(getContext(),
                getContext().getResources().getColor(R.color.zentetix_color_accent),
                getContext().getResources().getColor(R.color.zentetix_color_accent), 0,
                1.0f, (int) (2.0F * getResources().getDisplayMetrics().density), 0.0F));

        pullToRefresh.setEnabled(true);
        pullToRefresh.setColorSchemeColors(getContext().getResources().getColor(R.color.zentetix_color_primary),
                getContext().getResources().getColor(R.color.zentetix_color_accent));
        pullToRefresh.setOnRefreshListener(this);

        recyclerView.setHasFixedSize(false);
        recyclerView.setLongClickable(false);
        recyclerView.setDirection(MIARecyclerViewConfiguration.Direction.VERTICAL);
        recyclerView.setClipToPadding(false);

        // data is still null here. The adapter reports zero items until onRefresh reaches
        // changeData.
        adapter = new MIACartControllerAdapter(getContext(), data);
        adapter.setMiaCartRecyclerEventListener(this);
        // One span and vertical orientation, so the list runs top to bottom.
        layoutManager = new MIARecyclerViewLayoutManager(getContext(), data, 1, GridLayoutManager.VERTICAL, false);

        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // Vertical scrolling is held back while a swipe animation is running, so a drag cannot
        // scroll the list in the middle of a slide.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        // The wrapper adds the swipe behavior around adapter. Notifications sent to adapter reach
        // the recycler view through it.
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(adapter);

        swipeDismissItemAnimator = new SwipeDismissItemAnimator();
        swipeDismissItemAnimator.setSupportsChangeAnimations(false);

        // Starts as NONE with position -1, so an animation-finished callback before any row action
        // does nothing.
        itemAnimatorListenerEvent = new ItemAnimatorListenerEvent(ItemAnimatorListenerEvent.Type.NONE, -1, false);
        // Called through swipeDismissItemAnimator.isRunning once the running item animations end.
        // Pin, unpin and remove are finished there, so the JSON and the list are not changed while
        // a row is still sliding.
        itemAnimatorFinishedListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {

            @Override
            public void onAnimationsFinished() {
                if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.PINNED)
                    finishPinItem(itemAnimatorListenerEvent.getPosition(), itemAnimatorListenerEvent.isLeft());
                else if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.UNPINNED)
                    finishUnpinItem(itemAnimatorListenerEvent.getPosition());
                else if (itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.REMOVED)
                    finishRemoveItem(itemAnimatorListenerEvent.getPosition());
            }
        };

        // The layout manager, animator and wrapped adapter are set before the two managers are
        // attached to the recycler view.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(swipeDismissItemAnimator);
        recyclerView.setAdapter(mWrappedAdapter);
        // Draws a 1-pixel gray divider between rows. The size provider gives 1 for every position.
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(recyclerView.getContext()).color(0xffaaaaaa).sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
            @Override
            public int dividerSize(int position, RecyclerView parent) {
                return 1;
            }
        }).build());

        mRecyclerViewTouchActionGuardManager.attachRecyclerView(recyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(recyclerView);

        checkout_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkout();
            }
        });

        // Created after all views exist and just before onRefresh, whose visibility update posts
        // to it.
        handler = new Handler(Looper.getMainLooper());

        // For example 152 px at density 2.0, which becomes the "152x0" size part of each item's
        // image URL.
        defaultImageWidth = (int) (76.0F * getResources().getDisplayMetrics().density);

        // Starts the first cart load as soon as the screen is built.
        onRefresh();
    }


    /**
     * UPDATE METHODS
     **/

    @Override
    public void onRefresh() {
        // Hides the whole screen while loading. changeData later switches to LIST or NO_DATA.
        updateVisibilityState(VisibilityState.NONE);

        String userid = getResources().getString(R.string.user_id);

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("userid", userid);
            postParams.put("method", "POST");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no "testChannel" channel there is no cart to fetch, so an empty array is set at
        // once and the empty-cart state shows. completeOrder removes this channel after a
        // successful order.
        if (MIAShopCartService.getService().getChannelWithId("testChannel") == null) {
            data = new JSONArray();
            changeData(data);

            hideProgressDialog();
            pullToRefresh.setRefreshing(false);
        } else {
            // When the channel exists, the list and spinner are updated later, from the service
            // callback.
            updateCart();
        }
    }

    /**
     * Asks the service to refresh the channel's cart. The result goes to updateDataFromCart
     * whatever the success flag, and a null cart there empties the list.
     */
    private void updateCart() {
        MIAShopCartService.getService().updateCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
            @Override
            public void onCallback(MIAShopCart cart, Object extra, boolean success) {
                updateDataFromCart(cart);
            }
        });
    }

    /**
     * Shows the item count and formats the grand total with two decimals, prefixed by the cart
     * currency.
     */
    private void updateTotalStrings(MIAShopCart cart) {
        if (cart == null)
            return;

        products_count_val.setText("" + cart.getCount());

        // A whole total such as 12.0 prints as "12.0" and is rewritten as "12.00".
        String total = "" + cart.getTotal();
        if (total.endsWith(".0"))
            total = (int) cart.getTotal() + ".00";

        // pad a single decimal digit to two
        if (total.contains(".")) {
            // A total with one decimal digit, such as 12.5, splits into "12" and "5". The single
            // digit gets a zero, giving "12.50". Totals with two or more decimals are left as they
            // are.
            StringTokenizer tok = new StringTokenizer(total, ".");
            tok.nextToken();
            String rightBar = tok.nextToken();
            if (rightBar != null && rightBar.length() == 1)
                total += "0";
        }

        grand_total_val.setText(cart.getCurrency() + " " + total);
    }

    /**
     * A non-null cart is handled in a runnable posted to the main-thread handler, so the data swap
     * and view changes happen on the UI thread. A null cart empties the list directly on the
     * calling thread.
     */
    private void updateDataFromCart(final MIAShopCart miaShopCart) {
        if (miaShopCart != null) {

            // The cart is stored in miaShopCart before changeData, so rows bound afterwards can
            // read its currency.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MIACartActivity.this.miaShopCart = miaShopCart;

                    products_count_val.setText("" + miaShopCart.getCount());

                    updateTotalStrings(miaShopCart);

                    data = new JSONArray();

                    if (miaShopCart.getItems() != null && miaShopCart.getItems().size() > 0) {
                        for (MIAShopItem item : miaShopCart.getItems()) {

                            if (item != null) {
                                // The item's JSON object is changed in place. Its "image" value
                                // becomes the configured CDN base, then the user id, then
                                // "<width>x0/", then the old value.
                                if (item.getItem() != null && item.getItem().has("image"))
                                    try {
                                        item.getItem().put("image", IPConstants.getKeySafely("base_cdn") +
                                                IPConstants.getKeySafely("userid") + "/" +
                                                defaultImageWidth + "x0/" + item.getItem().optString("image"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                data.put(item.getItem());
                            }
                        }
                    }

                    // Null items are skipped, so the array can hold fewer entries than the cart's
                    // item list.
                    changeData(data);

                    hideProgressDialog();
                    pullToRefresh.setRefreshing(false);
                }
            });
        } else {
            // An empty array switches the screen to NO_DATA and stops the refresh spinner.
            data = new JSONArray();
            changeData(data);

            hideProgressDialog();
            pullToRefresh.setRefreshing(false);
        }
    }


    /**
     * LISTENER
     **/
    @Override
    public void onItemViewClicked(View v) {

    }

    @Override
    public void onItemRemoved(int position) {
        // getChildAdapterPosition returns -1 for a row that is no longer attached, and such calls
        // are ignored.
        if (recyclerView == null)
            return;

        if (position == -1)
            return;

        // Records the removal instead of doing it now. Pin and unpin overwrite the same record.
        itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.REMOVED);
        itemAnimatorListenerEvent.setPosition(position);
        itemAnimatorListenerEvent.setLeft(false);

        // ItemAnimator.isRunning with a listener calls that listener at once when nothing is
        // animating, or else when the running animations finish. That listener then calls
        // finishRemoveItem.
        swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
    }

    @Override
    public void onItemPinned(int position, boolean toLeft) {
        if (recyclerView == null)
            return;

        if (position == -1)
            return;

        // toLeft comes from the swiped holder and is later stored as "left" or "right" in the
        // item's pinnedTo key.
        itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.PINNED);
        itemAnimatorListenerEvent.setPosition(position);
        itemAnimatorListenerEvent.setLeft(toLeft);

        // As in onItemRemoved, finishPinItem runs only after the slide animation has ended.
        swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
    }

    @Override
    public void onItemUnpinned(int position) {
        if (recyclerView == null)
            return;

        if (position == -1)
            return;

        // Unpin does not use the side, so left is reset to false.
        itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.UNPINNED);
        itemAnimatorListenerEvent.setPosition(position);
        itemAnimatorListenerEvent.setLeft(false);

        swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
    }

    @Override
    public void onItemIncrement(int position) {
        if (recyclerView == null)
            return;

        if (position == -1)
            return;

        // Changes the item in the shared array. The row is not rebound here, so the shown quantity
        // changes only when updateCart reloads the cart.
        final JSONObject item = data.optJSONObject(position);

        int currentCount = 0;
        String currentCountString = item.optString("qty");

        // A missing or empty quantity counts as 1, so the first increment sends 2.
        if (currentCountString == null || currentCountString.length() == 0)
            currentCountString = "1";

        // Parsed as a float and then cut to int, so "2.0" becomes 2, and after the increment "3"
        // is stored.
        currentCount = (int) Float.parseFloat(currentCountString);

        currentCount += 1;

        try {
            item.put("qty", "" + currentCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Writes the same object back at its position. The array keeps its length.
            data.put(position, item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sends the new quantity for the item's uniqueid to the "testChannel" channel. A reply
        // with a cart reloads everything through updateCart on the main thread.
        MIAShopCartService.getService().updateItemWithId(item.optString("uniqueid"),
                currentCount, MIAShopCartService.getService().getChannelWithId("testChannel"),
                new ShopDataBlock() {
                    @Override
                    public void onCallback(Object extra, boolean success, MIAShopItem shopItem, MIAShopCart cart) {
                        // A reply without a cart does not reload, so the local quantity stays as
                        // set above.
                        if (cart != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateCart();
                                }
                            });
                        }
                    }
                });
    }

    private void finishIncrementItem(int position) {
    }

    @Override
    public void onActionItem(View v, int position) {
    }

    @Override
    public void onItemDecrement(int position) {
        if (recyclerView == null)
            return;

        if (position == -1)
            return;


        final JSONObject item = data.optJSONObject(position);

        int currentCount = 0;
        String currentCountString = item.optString("qty");

        if (currentCountString == null || currentCountString.length() == 0)
            currentCountString = "1";

        currentCount = (int) Float.parseFloat(currentCountString);

        currentCount -= 1;

        // Decrementing never goes below 1. A quantity of 1 is sent again unchanged, and removing
        // an item uses delete instead.
        if (currentCount < 1)
            currentCount = 1;

        try {
            item.put("qty", "" + currentCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            data.put(position, item);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same service update as in onItemIncrement, with the lowered quantity.
        MIAShopCartService.getService().updateItemWithId(item.optString("uniqueid"),
                currentCount, MIAShopCartService.getService().getChannelWithId("testChannel"),
                new ShopDataBlock() {
                    @Override
                    public void onCallback(Object extra, boolean success, MIAShopItem shopItem, MIAShopCart cart) {
                        if (cart != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateCart();
                                }
                            });
                        }
                    }
                });
    }

    private void finishDecrementItem(int position) {
    }


    /**
     * The item is looked up before the work step drops it from data, because the post step needs
     * its uniqueid after the array has been replaced. The list is redrawn at once, and again
     * when the service reports success with a cart, through updateCart.
     */
    private void finishRemoveItem(final int position) {
        JSONArray data = this.data;

        JSONObject pastItem = null;
        // Taken from the array before the work step changes it, so itemPast still holds the
        // removed item's uniqueid.
        if (data != null && data.optJSONObject(position) != null)
            pastItem = this.data.optJSONObject(position);

        final JSONObject itemPast = pastItem;

        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                try {
                    MIACartActivity.this.data.optJSONObject(position).optString("uniqueid");

                    // removeFromJSONArray returns an array, and the field is set to it, so the
                    // post step's changeData sees the shorter list.
                    MIACartActivity.this.data = JSONUtils.removeFromJSONArray(MIACartActivity.this.data, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                // Redraws at once with the local removal, before the service confirms it.
                changeData(MIACartActivity.this.data);

                // Only a successful reply that carries a cart reloads the cart. Otherwise the
                // local list stays without the item.
                MIAShopCartService.getService().removeItemWithId(itemPast.optString("uniqueid"),
                        MIAShopCartService.getService().getChannelWithId("testChannel"),
                        new ShopDataBlock() {
                            @Override
                            public void onCallback(Object extra, boolean success, MIAShopItem shopItem, MIAShopCart cart) {
                                if (success && cart != null) {
                                    updateCart();
                                }
                            }
                        });

            }
        }).build().run();
    }

    /**
     * Marks the item as pinned to one side, then rebinds through changeData. onBindViewHolder then
     * keeps the row slid out and enables delete and unpin.
     */
    private void finishPinItem(final int position, final boolean toLeft) {
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                try {
                    // Sets the keys that isItemPinned and isItemPinnedToLeft read, as "yes" and
                    // "left" or "right".
                    data.optJSONObject(position).put("pinned", "yes");
                    data.optJSONObject(position).put("pinnedTo", toLeft ? "left" : "right");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                // The post step passes the same array again, which only triggers a rebind.
                changeData(data);
            }
        }).build().run();
    }

    /**
     * Removes both pin keys. After the rebind the row is back at rest with its quantity buttons
     * enabled.
     */
    private void finishUnpinItem(final int position) {
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                try {
                    // Removing a key that is not there changes nothing, so a cancelled swipe on an
                    // unpinned row is harmless.
                    data.optJSONObject(position).remove("pinned");
                    data.optJSONObject(position).remove("pinnedTo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                changeData(data);
            }
        }).build().run();
    }

    /**
     * AUXILIARY METHODS
     **/
    public static boolean isItemPinned(JSONObject json) {
        // A null item counts as not pinned.
        if (json == null)
            return false;

        // optString gives "" for a missing key, so only a "pinned" value equal to "yes" in any
        // letter case counts.
        return json.optString("pinned") != null && json.optString("pinned").equalsIgnoreCase("yes");
    }

    /**
     * Any pinnedTo value other than "left", in any case, is treated as right by onBindViewHolder.
     */
    public static boolean isItemPinnedToLeft(JSONObject json) {
        if (json == null)
            return false;

        return json.optString("pinnedTo") != null && json.optString("pinnedTo").equalsIgnoreCase("left");
    }

    /**
     * The one place where the array is swapped. The same reference goes to the activity, the
     * layout manager and the adapter, and the rebind is posted to the main thread.
     */
    private void changeData(JSONArray data) {
        try {
            this.data = data;
            // Both references are set before the notify is posted, so the rebind reads the new
            // array.
            layoutManager.setData(this.data);
            adapter.setData(this.data);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null or empty array shows NO_DATA, anything else shows LIST.
        updateVisibilityState((this.data == null || this.data.length() <= 0 ? VisibilityState.NO_DATA : VisibilityState.LIST));

        // The Edit button is hidden for an empty cart, since there is no row to edit.
        auxiliary.setVisibility((this.data == null || this.data.length() <= 0 ? View.GONE : View.VISIBLE));
    }

    /**
     * Posted to the main handler, so calls from any thread apply in the order they were posted.
     */
    private void updateVisibilityState(final VisibilityState visibilityState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (visibilityState) {
                    case NONE:
                        pullToRefresh.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        checkout_container.setVisibility(View.GONE);
                        no_data_container.setVisibility(View.GONE);
                        list_container.setVisibility(View.GONE);
                        break;
                    case NO_DATA:
                        pullToRefresh.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        checkout_container.setVisibility(View.GONE);

                        // The empty-cart screen is embedded again every time NO_DATA is shown, and
                        // only when one is set up.
                        if (emptyCartContainer != null)
                            showContainer(emptyCartContainer);

                        no_data_container.setVisibility(View.VISIBLE);
                        list_container.setVisibility(View.GONE);
                        break;
                    case LIST:
                        pullToRefresh.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        checkout_container.setVisibility(View.VISIBLE);

                        no_data_container.setVisibility(View.GONE);
                        list_container.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Set to true when checkout starts and back to false on a failed reply or on return from the
     * web view. While true, checkout ignores taps.
     */
    boolean processingOrder = false;

    /**
     * Stores the flag right away, and updates the button on the UI thread: no text with a spinner
     * while processing, the checkout label otherwise.
     */
    private void setProcessingOrder(final boolean processingOrder) {
        this.processingOrder = processingOrder;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (processingOrder) {
                    checkout_button.setText("");
                    checkout_loading.setVisibility(View.VISIBLE);
                } else {
                    checkout_button.setText(getResources().getString(R.string.mcommerce_checkout_button_text));
                    checkout_loading.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Without a login token it opens the login screen and does not mark an order as in progress.
     */
    private void checkout() {
        if (processingOrder)
            return;

        if (SessionProvider.haveLoginToken(this)) {
            setProcessingOrder(true);

            MIAShopCartChannel channel = MIAShopCartService.getService().getChannelWithId("testChannel");

            // The session token is placed in the cart id before the checkout call, so the order is
            // tied to the signed-in user.
            channel.getCart().getCartId().setUserToken(SessionProvider.getSessionToken(this));

            MIAShopCartService.getService().checkoutCartOfChannel(channel, new ShopAPICallEndBlock() {
                @Override
                public void onCallback(Object extra, JSONObject response, boolean success) {
                    // optString gives "" rather than null for a missing key, so any non-null
                    // response enters this branch. An empty redirect is then handled in
                    // finishCallback.
                    if (response != null && response.optString("redirect") != null) {
                        final String redirect = response.optString("redirect");

                        final ObjectStore objectStore
                                = new ObjectStore(MIACartActivity.this);
                        // Removes the stored cart session id before regenerateCurrentCart runs.
                        objectStore.remove("cart_session_id");

                        ShopAPICallEndBlock finishCallback = new ShopAPICallEndBlock() {
                            @Override
                            public void onCallback(Object extra, JSONObject response, boolean success) {
                                // Only the redirect decides the outcome. A non-empty one opens the
                                // web view whatever the callback's own success flag, and an empty
                                // one resets the button.
                                if (redirect != null && redirect.length() > 0) {
                                    final Intent intent = new Intent(MIACartActivity.this, Factory.of(Controller.class).getControllerClass("makeitappwebviewactivity"));

                                    Utils.copyBundleValue("url", redirect, intent);
                                    Utils.copyBundleValue("isChild", true, intent);

                                    startActivityForResult(intent, CHECKOUT_REQUEST_CODE);
                                } else {
                                    Logger.onChannel(Channel.DEBUG, "# CHECKOUT ERROR IN M-COMMERCE.");
                                    setProcessingOrder(false);
                                }
                            }
                        };

                        // finishCallback is passed as both arguments, so the same redirect check
                        // runs.
                        MIAShopAPICall.regenerateCurrentCart(finishCallback, finishCallback);
                    } else {
                        setProcessingOrder(false);
                    }
                }
            });
        } else {
            // The login screen starts as a child in a new task, and the cart keeps its state for
            // the next tap.
            Intent intent = new Intent(getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
            Utils.copyBundleValue("isChild", true, intent);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CHECKOUT_REQUEST_CODE:
                // The checkout button is reset for every result from the checkout web view,
                // including cancel.
                setProcessingOrder(false);

                // RESULT IS CANCELED.
                if (resultCode != RESULT_OK)
                    return;

                if (data == null || data.getStringExtra("data") == null)
                    return;

                String response = data.getStringExtra("data");

                if (response == null)
                    return;

                // The web view may send its data with a "js-call:" prefix, which is removed before
                // parsing. For example "js-call:{"status":"success","transactionID":"T1"}" leads
                // to completeOrder("T1").
                if (response.contains("js-call:"))
                    response = response.replace("js-call:", "");

                JSONObject json = null;


                try {
                    json = new JSONObject(response);

                    // The status is compared ignoring case. Any other status, or text that is not
                    // JSON, leaves the cart as it is.
                    if (json.optString("status").equalsIgnoreCase("success")) {
                        if (json.optString("transactionID") != null) {
                            String transactionID = json.optString("transactionID");
                            completeOrder(transactionID);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    private void completeOrder(final String transactionID) {
        // Removing the channel makes later refreshes take the no-channel path and show an empty
        // cart.
        MIAShopCartService.getService().removeChannelWithId("testChannel");


        // A null cart empties the list and shows the empty-cart state right away.
        updateDataFromCart(null);

        // Opens the completion screen set up for COMPLETION_INSTANCE as a child activity, after
        // the navigation factory's permission requests.
        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), IPConstants.getKeySafely(COMPLETION_INSTANCE));
        Utils.copyBundleValue("isChild", true, intent);
        NavigationFactory.getInstance().startActivityAfterPermissionRequests(MIACartActivity.this, intent);
    }

}
