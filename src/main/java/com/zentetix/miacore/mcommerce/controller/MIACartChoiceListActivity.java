/*
 * Shows a one-column list of size or color choices passed in the launching intent and, on a tap,
 * stores the picked choice as JSON in the ObjectStore under "cart_saved_choice_change" before
 * going back. onCreateContentView clears any earlier stored choice, builds the views, then turns
 * the "values" extra into an array of objects with type, value, name and uniqueid. The activity,
 * its layout manager and its adapter each keep a reference to that array. A tap travels from the
 * adapter's shared click listener to onItemViewClicked, which indexes the activity's array by
 * adapter position. Visibility changes are posted to a main-looper handler, so that handler must
 * exist before updateVisibilityState runs.
 */
package com.zentetix.miacore.mcommerce.controller;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.CustomSwipeRefreshLayout;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIACartChoiceListActivity extends ZenteTixActivity implements MIACartRecyclerEventListener {

    private View root;
    private CustomSwipeRefreshLayout pullToRefresh;
    private MIARecyclerView recyclerView;
    /**
     * Shown in place of the list when no choices were parsed; its button only calls onBackPressed.
     */
    private RelativeLayout no_data_container;
    private TextView no_data_icon;
    private TextView no_data_description;
    private TextView no_data_button;

    /**
     * Holds the picked choice under "cart_saved_choice_change"; the key is cleared on open and
     * written only by a tap, so it stays absent if the user leaves without choosing.
     */
    private ObjectStore objectStore;

    private MIARecyclerViewLayoutManager layoutManager;
    private MIACartControllerAdapter adapter;

    /**
     * Created on the main looper partway through onCreateContentView; updateVisibilityState and
     * changeData post to it and would throw if called before that line.
     */
    private Handler handler = null;

    private TextView navBarTitle;
    private ImageView navBarImage;

    /**
     * Normalized choices whose indexes match adapter positions; null until parsing runs, and empty
     * if parsing fails.
     */
    private JSONArray data;
    /**
     * 76dp in pixels, e.g. 228 at density 3.
     */
    private int defaultImageWidth = 0;

    /**
     * Read from the "type" extra and compared ignoring case; "sizes" and "colors" choose parsing
     * and row layout, and any other value leaves the list empty.
     */
    private String type;

    //
    // [ Overrides ]
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onCreateContentView();
    }

    /**
     * Builds and wires the views first, then parses the intent extras, so the adapter and layout
     * manager are created while data is still null.
     */
    @Override
    public void onCreateContentView() {
        this.root = this.setContentView(R.layout.mia_cart_choice_list_activity, R.id.cart_container);
        this.objectStore = new ObjectStore(this.getContext());

        // Removes any choice left from an earlier visit, so a stored value only ever reflects a
        // tap made on this screen.
        this.objectStore.remove("cart_saved_choice_change");

        this.pullToRefresh = (CustomSwipeRefreshLayout) this.root.findViewById(R.id.pull_to_refresh);
        this.recyclerView = (MIARecyclerView) this.root.findViewById(R.id.recycler);
        this.no_data_container = (RelativeLayout) this.root.findViewById(R.id.no_data_container);
        this.no_data_icon = (TextView) this.root.findViewById(R.id.no_data_icon);
        this.no_data_description = (TextView) this.root.findViewById(R.id.no_data_description);
        this.no_data_button = (TextView) this.root.findViewById(R.id.no_data_button);

        this.no_data_icon.setTypeface(FontManager.getInstance(this.getContext()).getFont("FontAwesome"));
        // The 2f * density argument converts 2dp to pixels, e.g. 4 px at density 2.
        this.no_data_button.setBackgroundDrawable(Utils.getCustomDrawable(this.getContext(),
                0xff51da56,
                0xff51da56,
                0xff51da56,
                1f,
                (int) (2f * this.getResources().getDisplayMetrics().density),
                0f));

        // Refresh is turned off; the layout serves only as a container whose visibility follows
        // the list.
        this.pullToRefresh.setEnabled(false);

        this.recyclerView.setHasFixedSize(false);
        this.recyclerView.setLongClickable(false);
        this.recyclerView.setDirection(MIARecyclerViewConfiguration.Direction.VERTICAL);
        this.recyclerView.setClipToPadding(false);

        // data is null here; getItemCount catches the resulting exception and reports 0 items
        // until setData supplies the parsed array.
        this.adapter = new MIACartControllerAdapter(this.getContext(), this.data);
        this.adapter.setMiaCartRecyclerEventListener(this);

        // A span count of 1 makes the grid a single vertical column.
        this.layoutManager = new MIARecyclerViewLayoutManager(this.getContext(), this.data, 1, GridLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(this.layoutManager);

        this.recyclerView.setAdapter(this.adapter);
        // Draws a 1 px grey divider under each row.
        this.recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this.recyclerView.getContext())
                .color(0xffaaaaaa)
                .sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
                    @Override
                    public int dividerSize(int position, RecyclerView parent) {
                        return 1;
                    }
                })
                .build());

        this.no_data_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MIACartChoiceListActivity.this.onBackPressed();
            }
        });

        this.handler = new Handler(Looper.getMainLooper());
        this.defaultImageWidth = (int) (76f * this.getResources().getDisplayMetrics().density);

        Utils.getBundleValues(this);
        this.type = Utils.getBundleValue(this.getIntent(), "type").toString();

        try {
            this.data = new JSONArray();

            // The "values" extra is parsed from its string form; a malformed string throws, and
            // the catch below leaves the list empty so the no-data view shows.
            JSONArray values = new JSONArray(Utils.getBundleValue(this.getIntent(), "values").toString());

            // Each size is a plain string; its uniqueid is its index in decimal, e.g. the third
            // size gets "2", which getItemId then reads as hexadecimal.
            if (this.type.equalsIgnoreCase("sizes")) {
                for (int i=0; i<values.length(); i++) {
                    JSONObject obj = new JSONObject();
                    obj.put("type", "size");
                    obj.put("value", values.optString(i));
                    // With org.json, putting null removes the key, so name is absent and
                    // optString("name") yields an empty string.
                    obj.put("name", null);
                    obj.put("uniqueid", "" + i);

                    this.data.put(obj);
                }
            } else if (this.type.equalsIgnoreCase("colors")) {
                for (int i=0; i<values.length(); i++) {
                    // A non-object element gives null here, and the exception from calling
                    // optString on it jumps to the catch, discarding every entry.
                    JSONObject obj = values.optJSONObject(i);

                    JSONObject v = new JSONObject();
                    v.put("type", "color");
                    v.put("value", obj.optString("color_code"));
                    v.put("name", obj.optString("color_name"));
                    v.put("productid", obj.optString("productid"));
                    // The source key "uniqid" is copied under "uniqueid", the key getItemId reads
                    // for stable IDs.
                    v.put("uniqueid", obj.optString("uniqid"));

                    this.data.put(v);
                }
            }

        } catch (Throwable e) {
            this.data = new JSONArray();
        }

        // Chooses between list and empty view; the change is posted, so it applies on a later
        // main-looper turn.
        this.updateVisibilityState(this.data != null && this.data.length() > 0);

        // The adapter receives the array only when it has entries; otherwise it keeps null and
        // reports zero items.
        if (this.data != null && this.data.length() > 0) {
            this.adapter.setData(this.data);
            this.adapter.notifyDataSetChanged();
        }

        this.hideProgressDialog();
    }

    //
    // [ MIACartRecyclerEventListener ]
    //

    @Override
    public void onItemViewClicked(View v) {
        // Called from the adapter's row click listener with the clicked row view.
        if (this.recyclerView == null) return;
        if (v == null) return;

        // The adapter was given this same array, so the adapter position indexes it directly.
        int position = this.recyclerView.getChildAdapterPosition(v);
        // NO_POSITION is returned when the view is no longer bound to an item, e.g. during
        // removal; the tap is then ignored.
        if (position == RecyclerView.NO_POSITION) return;

        JSONObject object = this.data.optJSONObject(position);

        // Stores the whole normalized object as JSON text, e.g. type "color" with value, name,
        // productid and uniqueid, then leaves the screen.
        objectStore.store("cart_saved_choice_change", object.toString());
        onBackPressed();
    }

    @Override
    public void onActionItem(View v, int position) {

    }

    /**
     * The remaining listener callbacks do nothing on this screen.
     */
    @Override
    public void onItemIncrement(int position) {}

    @Override
    public void onItemDecrement(int position) {}

    @Override
    public void onItemRemoved(int position) {}

    @Override
    public void onItemPinned(int position, boolean responseWriteAction) {}

    @Override
    public void onItemUnpinned(int position) {}

    //
    // [ Utils ]
    //

    private void changeData(JSONArray data) {
        // Points the layout manager and adapter at the new array, then posts notifyDataSetChanged
        // so the refresh happens on the main looper.
        try {

            this.data = data;
            this.layoutManager.setData(this.data);

            this.adapter.setData(this.data);

            this.handler.post(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // Runs even if the swap threw, so the empty view always matches the current array.
        this.updateVisibilityState(this.data != null && this.data.length() > 0);
    }

    /**
     * true shows the refresh container and list and hides the empty view; false does the reverse.
     */
    private void updateVisibilityState(final boolean hasItems) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (hasItems) {
                    pullToRefresh.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    no_data_container.setVisibility(View.GONE);

                } else {
                    pullToRefresh.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    no_data_container.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //
    // [ Controller Adapter ] ---------------------------------------------------------------------

    class MIARecyclerViewLayoutManager extends GridLayoutManager {

        /**
         * Every valid position spans the full spanCount, so each item fills a whole row; negative
         * positions get 0.
         */
        private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == -1)
                    return 0;

                if (position < 0)
                    return 0;

                return spanCount;
            }
        };

        private int spanCount;
        private JSONArray data;
        /**
         * When false, scrolling is blocked on both axes; when true, the orientation check in
         * GridLayoutManager still applies.
         */
        private boolean canScroll = true;

        public MIARecyclerViewLayoutManager(Context context, JSONArray data, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);

            this.data = data;
            this.spanCount = spanCount;

            this.setSpanSizeLookup(this.spanSizeLookup);
        }

        @Override
        public void setSpanCount(int spanCount) {
            super.setSpanCount(spanCount);

            this.spanCount = spanCount;
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        public void setData(JSONArray data) {
            this.data = data;
        }

        public void setCanScroll(boolean scroll) {
            this.canScroll = scroll;
        }

        @Override
        public boolean canScrollHorizontally() {
            return super.canScrollHorizontally() && this.canScroll;
        }

        @Override
        public boolean canScrollVertically() {
            return super.canScrollVertically() && this.canScroll;
        }

    }

    /**
     * Binds normalized choice objects to a single row layout and reads the activity's type field
     * to decide each row's look.
     */
    class MIACartControllerAdapter extends RecyclerView.Adapter<MIACartControllerAdapter.MIAViewHolder> {
        private Context context;
        private JSONArray data;
        /**
         * One listener shared by every row; it forwards the row view so the activity can resolve
         * its position.
         */
        private View.OnClickListener itemViewOnClickListener;

        private MIACartRecyclerEventListener miaRecyclerEventListener;

        public MIACartControllerAdapter(Context context, JSONArray data) {
            this.context = context;
            this.data = data;

            this.itemViewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (miaRecyclerEventListener != null) {
                        miaRecyclerEventListener.onItemViewClicked(v);
                    }
                }
            };

            // With stable IDs on, getItemId must give each item a consistent value.
            this.setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when data is null, since length() on null throws and is caught.
            try{
                return this.data.length();
            } catch (Exception exc) { }

            return 0;
        }

        @Override
        public long getItemId(int position) {
            try{
                JSONObject object = this.data.optJSONObject(position);
                String id = null;
                if (object.has("uniqueid"))
                    id = object.get("uniqueid").toString();

                long itemID = -1;
                try{
                    if (id.contains(":"))
                        id = id.replace(":", "");
                    if (id.length() > 18)
                        id = id.substring(id.length() - 12);
                    itemID = Long.parseLong(id,16);

                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                return itemID;

            } catch (Exception exc) { }

            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.mia_cart_choice_controller_item;
        }

        @Override
        public MIAViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
            View v;

            try {
                v = LayoutInflater.from(this.context).inflate(layoutId, parent, false);
            } catch (Exception exc) {
                v = new View(this.context);
            }
            v.setOnClickListener(this.itemViewOnClickListener);

            MIAViewHolder holder = new MIAViewHolder(v);

            // Size rows get a wrap_content width and a 56dp height; color rows get a 56dp square,
            // e.g. 112 px at density 2, with default_margin on every side.
            if (type.equalsIgnoreCase("sizes")) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (56f * getResources().getDisplayMetrics().density));

                params.leftMargin = MIACartChoiceListActivity.this.getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.topMargin = MIACartChoiceListActivity.this.getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.rightMargin = MIACartChoiceListActivity.this.getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.bottomMargin = MIACartChoiceListActivity.this.getResources().getDimensionPixelOffset(R.dimen.default_margin);

                holder.value.setLayoutParams(params);

            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (56f * getResources().getDisplayMetrics().density), (int) (56f * getResources().getDisplayMetrics().density));

                params.leftMargin = MIACartChoiceListActivity.this.getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.topMargin = MIACartChoiceListActivity.this.getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.rightMargin = MIACartChoiceListActivity.this.getResources().getDimensionPixelOffset(R.dimen.default_margin);
                params.bottomMargin = MIACartChoiceListActivity.this.getResources().getDimensionPixelOffset(R.dimen.default_margin);

                holder.value.setLayoutParams(params);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(MIAViewHolder holder, int position) {
            JSONObject object = this.data.optJSONObject(position);

            // Sizes show the value upper-cased, e.g. "xl" becomes "XL"; their name text is empty
            // because the key was removed during parsing.
            if (type.equalsIgnoreCase("sizes")) {
                holder.value.setText(object.optString("value").toUpperCase());
                holder.name.setText(object.optString("name"));

            } else {
                // The color value becomes a filled background drawn with a light grey colour
                // argument; the 28dp argument is half the 56dp swatch size.
                int color = ColorParser.parseColor(object.optString("value"));

                LayerDrawable drawable = Utils.getCustomDrawable(MIACartChoiceListActivity.this.getContext(),
                        color,
                        color,
                        0xffefefef,
                        1f,
                        (int) (28f * MIACartChoiceListActivity.this.getResources().getDisplayMetrics().density),
                        0f);

                holder.value.setBackgroundDrawable(drawable);
                holder.name.setText(object.optString("name"));
            }
        }

        public MIACartRecyclerEventListener getMiaCartRecyclerEventListener() {
            return miaRecyclerEventListener;
        }

        public void setMiaCartRecyclerEventListener(MIACartRecyclerEventListener miaRecyclerEventListener) {
            this.miaRecyclerEventListener = miaRecyclerEventListener;
        }

        public void setData(JSONArray data) {
            this.data = data;
        }

        /**
         * Looks up the value and name text views once per row so binding does not search again.
         */
        class MIAViewHolder extends RecyclerView.ViewHolder {
            public View view;

            public TextView value;
            public TextView name;

            public MIAViewHolder(View v) {
                super(v);

                this.view = v;

                this.value = (TextView) this.view.findViewById(R.id.value);
                this.name = (TextView) this.view.findViewById(R.id.name);
            }
        }
    }

    /**
     * Loads an image URL into a view with centre cropping when run; Glide's into() must be called
     * on the main thread, so this should run through the main-looper handler.
     */
    private class ImageRunnable implements Runnable {
        private ImageView image;
        private String url;

        public ImageRunnable(ImageView image, String url) {
            this.image = image;
            this.url = url;
        }

        @Override
        public void run() {
            Glide.with(MIACartChoiceListActivity.this.getContext()).load(this.url).centerCrop().into(this.image);
        }
    }

    /**
     * Plain holder for an item event: its kind, its adapter position, and a left flag, each with a
     * getter and setter.
     */
    private static class ItemAnimatorListenerEvent {
        enum Type { NONE, PINNED, UNPINNED, REMOVED }

        Type type;
        int position;
        boolean left;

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
}
