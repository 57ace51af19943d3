/*
 * Hosts a configurable list or grid inside a SwipeRefreshLayout and keeps it in sync with a JSON
 * model whose rows live in its "data" array. Data arriving through junction receptors and
 * dispatcher messages goes through a Queue of DataOperation objects: onWork normalises ids, adds
 * or strips the header and load-more rows and section-wraps the model via changeDataModel, and
 * onComplete passes its result to notifyDataChanged, which stores it in dataModel and pushes it
 * into the layout manager and adapter. Child components found by name supply pull-to-refresh, the
 * list header and the load-more row, and are driven by messages such as lockLoadMore and
 * dataRequested. Taps, cell buttons and swipe edits become signals and segue messages, and
 * selection is tracked both by row position and by the configured comparison key. onCreateView
 * must run first because it creates the queue, configuration and adapter, and onFirstTimeVisible
 * creates the selection collections.
 */
package com.zentetix.miacore.components.recycler;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.LoadMoreInsertedListener;
import com.zentetix.miacore.components.listeners.LoadMoreListener;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.listeners.RecyclerViewHeaderListener;
import com.zentetix.miacore.components.listeners.SelectionListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.decoration.MIADividerItemDecorator;
import com.zentetix.miacore.components.recycler.queue.DataOperation;
import com.zentetix.miacore.components.recycler.queue.Queue;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.recycler.sections.MIAListSectionWrapper;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.pulltorefresh.PullToRefreshListener;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.ComponentUtils;
import com.zentetix.miacore.utils.DataEmptiness;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each receptor pairs an incoming junction name with the method of that name below; those methods
 * take a single Object, so each checks the runtime type itself.
 */
@Receptors({
        @Receptor({"set_data", "setData"}),
        @Receptor({"r_set_items", "setDataExternally"}),
        @Receptor({"select_item", "selectItem"}),
        @Receptor({"selected_items", "setSelectedItems"}),
        @Receptor({"remove_items", "removeItems"}),
        @Receptor({"refresh", "onRefresh"}),
        @Receptor({"r_show_on", "showOn"})
})
@Signals({
        // Each signal pairs an outgoing junction name with the name later passed to fireSignal,
        // for example fireSignal("onAskReload", null) emits list_view.ask_reload.
        @Signal({"list_view.press_button_in_cell", "onPressButtonInCell"}),
        @Signal({"list_view.select_cell_at_index", "onSelectCellAtIndex"}),
        @Signal({"list_view.deselect_cell_at_index", "onDeselectCellAtIndex"}),
        @Signal({"list_view.editing_at_index", "onEditCellAtIndex"}),
        @Signal({"item_data", "onItemData"}),
        @Signal({"edited_item_data", "onEditedItemData"}),
        @Signal({"list_view.button_content", "onButtonContent"}),
        @Signal({"list_view.ask_reload", "onAskReload"}),
})
public class MIARecyclerViewComponent extends MIABaseComponent {
    // Counter for ids that checkItemID gives to rows lacking the comparison key; onCreateView
    // resets it to 0, so generated ids start again at "0" whenever the view is recreated.
    private int integerUniqueId = 0;
    // These three fields cache the uids of the named child components; the getChild...UID methods
    // fill them on first successful lookup.
    private String pullToRefreshUid = null;
    private String headerUid = null;
    private String loadMoreUid = null;
    // Built in onCreateView from the component definition; it supplies rows, columns, spacing,
    // insets, direction, feature flags and the comparison key used by selection and id checks.
    private MIARecyclerViewConfiguration configuration;
    // controller_args and legacy_args are copied into every segue payload by navigateToDetail;
    // dataSourceStringData is the last row array encoded while handling dataChanged, and once it
    // is non-null every navigation stores the rows in the ObjectStore.
    private String controller_args, legacy_args, dataSourceStringData;
    // Reference
    private LoadMoreInsertedListener loadMoreInsertedListener;
    // Obtained lazily from the list_header child while a dataChanged message is processed;
    // onCreateView sets it back to null so a recreated view asks the child again.
    private RecyclerViewHeaderListener recyclerViewHeaderListener;
    // View
    private SwipeRefreshLayout recyclerContainer;
    // Set to null in onDestroyView; the event and load-more listeners check it so events arriving
    // after that are ignored.
    private MIARecyclerView recyclerView;
    // Selection
    private HashMap<Integer, JSONObject> selectedItems;
    // Adapter
    private MIARecyclerViewLayoutManager miaRecyclerViewLayoutManager;
    // In editing mode this adapter is wrapped by the swipe manager, so the RecyclerView holds
    // wrappedAdapter while models and data providers are still set on this inner adapter.
    private MIARecyclerViewAdapter miaRecyclerViewAdapter;
    // Kept as floats so the cell and grid arithmetic divides without integer truncation;
    // onCreateView replaces a configured 0 with 1.
    private float rows, cols;
    // The swipe manager, touch guard, swipe animator, its finished listener and wrappedAdapter are
    // created only when editing is enabled and stay null otherwise.
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private SwipeDismissItemAnimator itemAnimator;
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener itemAnimatorFinishedListener;
    private RecyclerView.Adapter wrappedAdapter;
    // Turns the flat row model into its sectioned form inside changeDataModel.
    private MIAListSectionWrapper miaListSectionWrapper;
    // Data
    private JSONObject dataModel;
    // setData, removeItems, dataChanged, errorCodeReceived and the first-visible refresh all apply
    // their models by enqueuing DataOperation objects here rather than assigning dataModel
    // themselves.
    private Queue queue;
    // Items
    private ArrayList<JSONObject> itemsToSelect;
    // Builds the view tree; configuration and arguments are read first because the padding, span
    // count, adapter and editing setup all depend on them.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reset
        integerUniqueId = 0;
        // Init
        queue = new Queue();
        configuration = new MIARecyclerViewConfiguration(getContext(), getComponent());
        // A configured count of 0 counts as 1, so rows 0 with columns 3 gives a one-row,
        // three-column layout and later divisions by rows and cols stay finite.
        rows = configuration.getRows() == 0 ? 1 : configuration.getRows();
        cols = configuration.getColumns() == 0 ? 1 : configuration.getColumns();
        // Get Args
        try {
            // Controller arguments registered for this container instance take priority; if the
            // lookup throws, the stack trace is printed and controller_args keeps the value it
            // already had.
            controller_args = SettingsManager.getInstance().getControllerByInstance(getMiaBaseContainer().getInstanceId()).get("controller_args");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The activity intent is consulted only when the settings gave nothing; a missing or
            // unreadable value leaves controller_args null.
            if(controller_args == null || controller_args.length() == 0) {
                controller_args = Utils.getBundleValue(getActivity().getIntent(), "controller_args").toString();
            }
        } catch (Exception e) {
            controller_args = null;
        }
        try {
            // legacy_args comes only from the intent and becomes null when it is absent or cannot
            // be read.
            legacy_args = Utils.getBundleValue(getActivity().getIntent(), "legacy_args").toString();
        } catch (Exception e) {
            legacy_args = null;
        }
        // Pull to refresh container
        recyclerContainer = new SwipeRefreshLayout(getContext());
        recyclerContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerContainer.setClipToPadding(false);
        // Swiping starts disabled; the container itself is handed to the pull-to-refresh child in
        // onComponentsReady through the buildPullToRefresh message.
        recyclerContainer.setEnabled(false);
        recyclerContainer.setTag("rootView");
        // Recycler View
        recyclerView = new MIARecyclerView(getActivity());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Right padding is reduced by the item spacing when there are several columns
        final int cellSpacing = cols > 1 ? (int) configuration.getInterItemSpacing() : 0;
        // Insets are read as top, left, bottom, right, since setPadding takes left, top, right,
        // bottom; with several columns the right padding loses one inter-item spacing, so a right
        // inset of 16 with spacing 8 gives 8.
        recyclerView.setPadding(
                (int) configuration.getEdgeInsets()[1], (int) configuration.getEdgeInsets()[0],
                (int) (configuration.getEdgeInsets()[3] - cellSpacing), (int) configuration.getEdgeInsets()[2]);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLongClickable(false);
        recyclerView.setDirection(configuration.getDirection());
        recyclerView.setTag("listView");
        // Scrolling is allowed only along the configured direction and only when scrolling is
        // enabled, so a vertical list never scrolls sideways.
        recyclerView.setVerticalScrollingEnabled(configuration.getDirection() == MIARecyclerViewConfiguration.Direction.VERTICAL && configuration.isScrollingEnabled());
        recyclerView.setHorizontalScrollingEnabled(configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL && configuration.isScrollingEnabled());
        // Section Wrapper
        miaListSectionWrapper = new MIAListSectionWrapper(configuration);
        // Layout Manager
        miaRecyclerViewLayoutManager = new MIARecyclerViewLayoutManager(getContext(), dataModel, (int) (configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL ? rows : cols), configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false);
        // The layout manager above uses rows as span count for horizontal lists and cols for
        // vertical ones. The adapter gets dataModel as it stands, null before any model has been
        // applied, the listener fields created by their initialisers, and a provisional cell size
        // of width / cols + 1 by height / rows + 1; onFirstTimeVisible later sets the measured
        // grid item size.
        miaRecyclerViewAdapter = new MIARecyclerViewAdapter(getActivity(), recyclerView, dataModel, getComponent(), new MIAListDataExtractor(getComponent()), miaRecyclerEventListener, getDispatcher(), selectionListener, width / cols + 1, height / rows + 1, configuration);
        recyclerView.setLayoutManager(miaRecyclerViewLayoutManager);
        // Without editing the plain adapter is attached directly; with editing the adapter is
        // wrapped for swiping and the touch guard and swipe-dismiss animator are set up.
        if(!configuration.isEditingEnabled()) {
            recyclerView.setAdapter(miaRecyclerViewAdapter);
        } else {
            // Touch Guard Manager
            mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
            // While an item animation runs, vertical scrolling touches are intercepted by the
            // guard.
            mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
            mRecyclerViewTouchActionGuardManager.setEnabled(true);
            // Swipe Manager
            mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();
            // From here on the RecyclerView sees the wrapped adapter, which notifyDataChanged
            // prefers and notifyDataAfterSelection notifies alongside the inner adapter.
            wrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(miaRecyclerViewAdapter);
            // Swipe Animator
            itemAnimator = new SwipeDismissItemAnimator();
            // Shared record of the latest swipe event; onItemRemoved, onItemPinned and
            // onItemUnpinned overwrite its type, position and side before asking the animator for
            // completion, so only the most recent event is acted on.
            itemAnimatorListenerEvent = new ItemAnimatorListenerEvent(ItemAnimatorListenerEvent.Type.NONE, RecyclerView.NO_POSITION, false);
            itemAnimatorFinishedListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                @Override
                public void onAnimationsFinished() {
                    // Pinned and unpinned events are recorded but cause no action here; only a
                    // removal reaches finishRemoveItem.
                    if(itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.REMOVED) {
                        finishRemoveItem(itemAnimatorListenerEvent.getPosition());
                    }
                }
            };
            recyclerView.setItemAnimator(itemAnimator);
            recyclerView.setAdapter(wrappedAdapter);
            mRecyclerViewTouchActionGuardManager.attachRecyclerView(recyclerView);
            mRecyclerViewSwipeManager.attachRecyclerView(recyclerView);
        }
        // The layout manager gets the same scrolling flag, so a list with scrolling disabled
        // cannot be scrolled by it either.
        miaRecyclerViewLayoutManager.setCanScroll(configuration.isScrollingEnabled());
        // Stylize
        styleComponent(recyclerView);
        // Add
        recyclerContainer.addView(recyclerView);
        // Header
        recyclerViewHeaderListener = null;
        // Create Item Decoration
        if(configuration.getColumns() > 1) {
            // Decoration 0 spaces cells by the inter-item spacing when there is more than one
            // column; decoration 1 below spaces lines whenever rows is not 1, which includes a
            // configured 0.
            recyclerView.addItemDecoration(new MIADividerItemDecorator(getContext(), 0, (int) configuration.getInterItemSpacing()));
        }
        if(configuration.getRows() != 1) {
            recyclerView.addItemDecoration(new MIADividerItemDecorator(getContext(), 1, (int) configuration.getInterLineSpacing()));
        }
        return (recyclerContainer != null ? recyclerContainer : recyclerView != null ? recyclerView : new View(getContext()));
    }

    // Runs once the list has been laid out, so measured width and height can drive paging and grid
    // cell sizes. It also creates itemsToSelect and selectedItems, which selectItem,
    // setSelectedItems and notifyDataAfterSelection rely on, queues a refresh of the current model
    // and then reports the component ready.
    @Override
    public void onFirstTimeVisible() {
        super.onFirstTimeVisible();
        // Get Measures
        width = recyclerView.getWidth();
        height = recyclerView.getHeight();
        // Paging Support
        if(configuration.isPagingEnabled()) {
            // Add ON SCROLL Listener
            recyclerView.setFlingSpeed(0.333f);
            // Fling speed drops to a third and the paged scroll listener gets a step of the
            // viewport divided by one more than the span: a 1080-pixel-wide horizontal list with 2
            // columns uses 1080 / 3 = 360.
            recyclerView.addOnScrollListener(configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL ? new MIARecyclerViewPagedScrollListener((width / ((int) cols + 1))) : new MIARecyclerViewPagedScrollListener((height / ((int) rows + 1))));
        }
        // Each cell gets the space left after insets and spacing divided by the count: a vertical
        // list 1080 wide with left and right insets 16, rows 1 and cols 2 gives gw = (1080 - 16 -
        // 16 - 0 * interItemSpacing) / 2 = 524; horizontal lists subtract (cols - 1) *
        // interLineSpacing instead.
        float gw = ((width  - configuration.getEdgeInsets()[1] - configuration.getEdgeInsets()[3] - (configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL ? ((cols - 1) * configuration.getInterLineSpacing()) : ((rows - 1) * configuration.getInterItemSpacing()))) / cols);
        // Height mirrors this with top and bottom insets: a vertical list 1920 high with no
        // insets, cols 2, interLineSpacing 8 and rows 1 gives gh = (1920 - 8) / 1 = 1912.
        float gh = ((height - configuration.getEdgeInsets()[0] - configuration.getEdgeInsets()[2] - (configuration.getDirection() == MIARecyclerViewConfiguration.Direction.HORIZONTAL ? ((rows - 1) * configuration.getInterItemSpacing()) : ((cols - 1) * configuration.getInterLineSpacing()))) / rows);
        // Grid item size
        miaRecyclerViewAdapter.setGrid_item_width(gw);
        miaRecyclerViewAdapter.setGrid_item_height(gh);
        // Items
        itemsToSelect = new ArrayList<>();
        // Selection
        selectedItems = new HashMap<>();// map
        // Queue Listener
        queue.enqueue(new DataOperation() {
            // No new data is built; onComplete re-applies whatever dataModel holds, which may
            // still be null.
            @Override
            public JSONObject onWork() {
                return null;
            }

            @Override
            public void onComplete(JSONObject result) {
                notifyDataChanged(dataModel);
            }
        });
        // Executed
        componentIsReady();
    }

    // Hands the refresh container to the pull-to-refresh child using the FORCE_ARRIVAL dispatch
    // mode, then runs the pull-to-refresh listener once so the initial data is requested.
    @Override
    public void onComponentsReady() {
        MessageModel ptrModel = new MessageModel();
        ptrModel.setTrigger_event("buildPullToRefresh");
        ptrModel.setExtra_info(recyclerContainer);
        ptrModel.setSender_component_id(getComponent().optString("uid"));
        ptrModel.setSender_component_name(getComponent().optString("name"));
        getDispatcher().dispatchMessage(getChildPullToRefreshUID(), ptrModel, "FORCE_ARRIVAL");
        pullToRefreshListener.onRefresh();
    }

    // Releases the swipe and touch-guard managers, detaches the animator and adapter from the
    // list, then releases the wrapped adapter chain before calling super; the fields are nulled so
    // later callbacks that check them see a destroyed view.
    @Override
    public void onDestroyView() {
        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }
        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public boolean shouldDisableJunctions() {
        return false;
    }

    // A message that is not a MessageModel is handled as a new empty MessageModel. Every event
    // returns null except dataSourceDataRequested, which returns the current rows.
    @Override
    public Object onMessageReceived(String senderUid, String senderClass, final Object message) {
        MessageModel messageModel = new MessageModel();
        if(message instanceof MessageModel) {
            messageModel = (MessageModel) message;
        }
        String event = messageModel.getTrigger_event();
        //
        if(event.equalsIgnoreCase("reloadList")) {
            if(miaRecyclerViewAdapter != null) {
                // Only the inner adapter is re-notified; the model itself is unchanged.
                miaRecyclerViewAdapter.notifyDataSetChanged();
            }
        } else if(event.equalsIgnoreCase("loadMoreCallbackRequest")) {
            // The load-more child receives this component's loadMoreListener, whose methods read
            // dataModel and the recycler view.
            MessageModel loadMoreCallbackRequest = new MessageModel();
            loadMoreCallbackRequest.setTrigger_event("loadMoreCallbackResponse");
            loadMoreCallbackRequest.setExtra_info(loadMoreListener);
            getDispatcher().dispatchMessage(getChildLoadMoreUID(), loadMoreCallbackRequest);
        } else if(event.equalsIgnoreCase("errorCodeReceived")) {
            // An error code empties the list: an empty model is section-wrapped and applied
            // through the queue.
            queue.enqueue(new DataOperation() {
                @Override
                public JSONObject onWork() {
                    return changeDataModel(new JSONObject());
                }

                @Override
                public void onComplete(JSONObject result) {
                    notifyDataChanged(result);
                }
            });
        } else if(event.equalsIgnoreCase("listHeaderDataProvider")) {
            // The provider is installed on the adapter's own data provider; it is ignored when the
            // adapter does not exist yet or the extra info has another type.
            if(miaRecyclerViewAdapter == null)
                return null;
            Object extra_info = messageModel.getExtra_info();
            if(extra_info instanceof MIADataProvider) {
                MIADataProvider miaDataProvider = (MIADataProvider) extra_info;
                miaRecyclerViewAdapter.getDataProvider().setListHeaderDataProvider(miaDataProvider);
            }
        } else if(event.equalsIgnoreCase("loadMoreDataProvider")) {
            if(miaRecyclerViewAdapter == null)
                return null;
            Object extra_info = messageModel.getExtra_info();
            if(extra_info instanceof MIADataProvider) {
                MIADataProvider miaDataProvider = (MIADataProvider) extra_info;
                miaRecyclerViewAdapter.getDataProvider().setLoadMoreDataProvider(miaDataProvider);
            }
        } else if(event.equalsIgnoreCase("dataSourceDataRequested")) {
            return getDataSourceData();
        } else if(event.equalsIgnoreCase("dataChanged")) {
            // The message carries the new model, and its extra info says whether the rows are a
            // further page to concatenate.
            Logger.onChannel(Channel.DEBUG, "#REC : dataChanged : " + messageModel.getMessage());
            final JSONObject data = (JSONObject) messageModel.getMessage();
            // Boolean.valueOf accepts only "true" in any letter case, so missing or other extra
            // info means a fresh, non-concatenated load.
            final boolean next = (messageModel.getExtra_info() != null ? Boolean.valueOf(messageModel.getExtra_info().toString()) : false);
            queue.enqueue(new DataOperation() {
                @Override
                public JSONObject onWork() {
                    // Despite its name, dataCopy becomes the incoming object itself whenever data
                    // has rows, so the edits below also change the sender's JSON.
                    JSONObject dataCopy = new JSONObject();
                    try {
                        // Handle Results
                        // Check data
                        if((data == null || data.optJSONArray("data") == null || data.optJSONArray("data").length() == 0) && !next) {
                            if(data != null && data.length() > 0) {
                                dataCopy = data;
                            } else {
                                dataCopy = new JSONObject();
                            }
                        } else {
                            // Create an empty model
                            if(dataCopy.optJSONArray("data") == null) {
                                // dataCopy is a new object here, so it always gets an empty data
                                // array first; with data null and next true the model stays
                                // {"data": []}, otherwise the incoming object replaces it.
                                try {
                                    dataCopy.put("data", new JSONArray());
                                } catch (JSONException e) {
                                    dataCopy = null;
                                }
                            }
                            if(data != null && data.optJSONArray("data") != null) {
                                dataCopy = data;
                            }
                            // Add ID's
                            checkItemID.evaluate(dataCopy);
                            //
                            if(dataCopy != null) {
                                // Flag to concat data
                                if(next) {
                                    // flag_next marks the model as a page to concatenate and is
                                    // what hasNexted reads; a fresh load removes any flag left
                                    // from an earlier page.
                                    try {
                                        dataCopy.put("flag_next", "concat_data");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        dataCopy.remove("flag_next");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Models without rows skip the header and load-more handling and are
                        // applied directly, so an empty list never gets those rows.
                        if(dataCopy == null || dataCopy.optJSONArray("data") == null || dataCopy.optJSONArray("data").length() <= 0) {
                            return changeDataModel(dataCopy);
                        }
                        // Remove the last load more item
                        for(int i = dataCopy.optJSONArray("data").length() - 1; i >= 0; i--) {
                            // Scanning from the end, the first row whose uniqueid is 321654, the
                            // id this class also checks for the load-more row, is removed so a new
                            // one can be appended after the new rows; a JSONException keeps the
                            // scan going.
                            if(dataCopy.optJSONArray("data").optJSONObject(i) == null || dataCopy.optJSONArray("data").optJSONObject(i).optString("uniqueid") == null || !dataCopy.optJSONArray("data").optJSONObject(i).optString("uniqueid").equalsIgnoreCase("321654"))
                                continue;
                            try {
                                dataCopy.put("data", JSONUtils.removeFromJSONArray(dataCopy.optJSONArray("data"), i));
                                break;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // List Header
                        if(recyclerViewHeaderListener == null) {
                            // The header child is asked only while no header listener is known;
                            // unless the reply is a MessageModel whose extra info is a
                            // MIARecyclerViewHeaderComponent, the request repeats on the next
                            // dataChanged.
                            MessageModel listHeader = new MessageModel();
                            listHeader.setTrigger_event("buildRecyclerViewHeader");
                            Object receivedHeader = getDispatcher().dispatchMessage(getChildHeaderUID(), listHeader);
                            if(receivedHeader != null && receivedHeader instanceof MessageModel) {
                                Object header = ((MessageModel)receivedHeader).getExtra_info();
                                if(header != null && header instanceof MIARecyclerViewHeaderComponent) {
                                    recyclerViewHeaderListener = ((MIARecyclerViewHeaderComponent)header).getRecyclerViewHeaderListener();
                                }
                            }
                        }
                        // Load More Item
                        if(loadMoreInsertedListener == null) {
                            // The load-more listener is fetched from the list_continuous_load
                            // child the same way, and only while it is still unknown.
                            MessageModel loadMore = new MessageModel();
                            loadMore.setTrigger_event("buildLoadMoreItem");
                            Object receivedLoadMore = getDispatcher().dispatchMessage(getChildLoadMoreUID(), loadMore);
                            if(receivedLoadMore != null && receivedLoadMore instanceof MessageModel) {
                                Object load = ((MessageModel)receivedLoadMore).getExtra_info();
                                if(load != null && load instanceof MIALoadMoreComponent) {
                                    loadMoreInsertedListener = ((MIALoadMoreComponent) load).getLoadMoreInsertedListener();
                                }
                            }
                        }
                        // List Header
                        if(recyclerViewHeaderListener != null) {
                            // The header row goes to position 0 unless a row with uniqueid 456123,
                            // the id onItemViewClicked treats as the header, is already present.
                            JSONObject header = recyclerViewHeaderListener.onRecyclerViewHeaderTargetRequested();
                            JSONArray data = dataCopy.optJSONArray("data");
                            if(data != null && data.length() > 0) {
                                boolean found = false;
                                for(int i = 0; i < data.length(); i++) {
                                    JSONObject item = data.optJSONObject(i);
                                    if(item == null || item.optString("uniqueid") == null || !item.optString("uniqueid").equalsIgnoreCase("456123"))
                                        continue;
                                    found = true;
                                    break;
                                }
                                if(!found) {
                                    dataCopy.put("data", JSONUtils.insertIntoJSONArrayAt(0, dataCopy.optJSONArray("data"), header));
                                }
                            }
                        }
                        // Load More
                        if(loadMoreInsertedListener != null && loadMoreListener.needsLoadMore(dataCopy)) {
                            // A load-more row is appended only when needsLoadMore finds a next
                            // value that is neither empty nor EOF and no row with uniqueid 321654
                            // is present yet.
                            JSONObject loadMore = loadMoreInsertedListener.notifyBottomViewInserted();
                            JSONArray data = dataCopy.optJSONArray("data");
                            if(data != null && data.length() > 0) {
                                boolean found = false;
                                for(int i = 0; i < data.length(); i++) {
                                    JSONObject item = data.optJSONObject(i);
                                    if(item == null || item.optString("uniqueid") == null || !item.optString("uniqueid").equalsIgnoreCase("321654"))
                                        continue;
                                    found = true;
                                    break;
                                }
                                if(!found) {
                                    dataCopy.optJSONArray("data").put(loadMore);
                                }
                            }
                        }
                        // Keep encoded data source
                        dataSourceStringData = JSONParser.getInstance().encode(dataCopy.optJSONArray("data"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Whatever dataCopy has become, including after an exception above was
                    // printed, is section-wrapped and returned for onComplete.
                    return changeDataModel(dataCopy);
                }

                @Override
                public void onComplete(JSONObject result) {
                    notifyDataChanged(result);
                }
            });
            return null;
        } else if(event.equalsIgnoreCase("startRefreshing")) {
            // Runs the same request sequence as a pull-to-refresh gesture.
            pullToRefreshListener.onRefresh();
        } else if(event.equalsIgnoreCase("hideUselessLoadMore")) {
            // Check Items && Last Item Load More
            if(dataModel.optJSONArray("data") == null || dataModel.optJSONArray("data").length() <= 0)
                return null;
            // The load-more row is removed from the live model in place, outside the queue, and
            // only that row is animated away; with rows [a, b, load-more], index 2 is removed and
            // notifyItemRemoved(2) is sent.
            int loadMoreItemPosition = -1;
            for(int i = dataModel.optJSONArray("data").length() - 1; i >= 0; i--) {
                JSONObject item = dataModel.optJSONArray("data").optJSONObject(i);
                if(!item.optString("uniqueid").equalsIgnoreCase("321654"))
                    continue;
                try {
                    dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), i));
                    loadMoreItemPosition = i;
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadMoreItemPosition = i;
                }
            }
            // Remove Load More
            if(loadMoreItemPosition != -1) {
                final int toRemove = loadMoreItemPosition;
                new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
                    @Override
                    public void doWork() {
                        // The model is pushed into the layout manager and adapter in the work
                        // step, so the adapter already has one row fewer when the post step
                        // reports the removal.
                        miaRecyclerViewLayoutManager.setDataModel(dataModel);
                        miaRecyclerViewAdapter.setDataModel(dataModel);
                    }
                }).addPostOperation(new TaskBuilder.PostOperation() {
                    @Override
                    public void doWork() {
                        miaRecyclerViewAdapter.notifyItemRemoved(toRemove);
                    }
                }).build().run();
            }
        } else if(event.equalsIgnoreCase("pullToRefreshStopRefresh")) {
            try {
                MessageModel stopRefresh = new MessageModel();
                stopRefresh.setTrigger_event("pullToRefreshStopRefresh");
                // Relays the stop request to every child component of this one.
                getDispatcher().dispatchMessageToAllChilds(getComponent(), stopRefresh);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // True only when flag_next equals concat_data in any letter case; a null model or a missing
    // flag gives false.
    private boolean hasNexted(JSONObject dataModel) {
        if(dataModel == null)
            return false;
        try {
            return dataModel.has("flag_next") && dataModel.optString("flag_next").equalsIgnoreCase("concat_data");
        } catch (Exception e) {
            return false;
        }
    }

    // Every model applied through the queue passes here, so each data change also tells all
    // children to stop refreshing; if the section wrapper throws, the unwrapped model is returned
    // instead.
    private JSONObject changeDataModel(JSONObject dataModel) {
        try {
            MessageModel msg = new MessageModel();
            msg.setTrigger_event("pullToRefreshStopRefresh");
            getDispatcher().dispatchMessageToAllChilds(getComponent(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            return miaListSectionWrapper.getAdaptedData(dataModel);
        } catch (Exception e) {
            return dataModel;
        }
    }

    // Stores the model, null included, and pushes it into the layout manager and adapter. The
    // notification goes to the wrapped adapter in editing mode, otherwise to the plain adapter,
    // otherwise to whatever adapter the list holds, and to none once recyclerView is null after
    // onDestroyView.
    private void notifyDataChanged(JSONObject dataModel) {
        this.dataModel = dataModel;
        if(miaRecyclerViewLayoutManager != null) {
            miaRecyclerViewLayoutManager.setDataModel(dataModel);
        }
        if(miaRecyclerViewAdapter != null) {
            miaRecyclerViewAdapter.setDataModel(dataModel);
        }
        if(recyclerView != null && wrappedAdapter != null) {
            finalizeNotify(wrappedAdapter, hasNexted(dataModel));
        } else if(recyclerView != null && miaRecyclerViewAdapter != null) {
            finalizeNotify(miaRecyclerViewAdapter, hasNexted(dataModel));
        } else if(recyclerView != null && recyclerView.getAdapter() != null) {
            finalizeNotify(recyclerView.getAdapter(), hasNexted(dataModel));
        }
    }

    // A full data-set refresh is followed by notifyDataAfterSelection, which replays selections
    // requested before any model existed.
    private void finalizeNotify(final RecyclerView.Adapter adapter, final boolean isNexted) {
        adapter.notifyDataSetChanged();
        notifyDataAfterSelection();
    }

    // Fires the select and item-data signals, then builds a segue payload from a shallow copy of
    // the row. The row's own controller_args, legacy_args and context_args are replaced by this
    // component's values and the original row, and the same dispatch_segue and dispatch_category
    // messages go to the target uid and, when the container has a parent with a dispatcher,
    // through that parent's dispatcher as well.
    private void navigateToDetail(final int position, JSONObject data) {
        // Signal
        fireSignal("onSelectCellAtIndex", position);
        fireSignal("onItemData", data);
        // cp
        JSONObject cp = new JSONObject();
        if(data != null) {
            if(data.length() > 0) {
                Iterator i = data.keys();
                while(i.hasNext()) {
                    String key = i.next().toString();
                    Object o = data.opt(key);
                    try {
                        cp.put(key, o);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Remove Controller Args & Legacy Args from modelItem if exists
        cp.remove("controller_args");
        // Removing these first means only this component's arguments are passed on; when
        // controller_args or legacy_args is null the key is simply absent.
        cp.remove("legacy_args");
        // Remove Context Args
        cp.remove("context_args");
        // Add Controller Args
        if(controller_args != null) {
            try {
                cp.put("controller_args", controller_args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Add Legacy Args
        if(legacy_args != null) {
            try {
                cp.put("legacy_args", legacy_args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Once a dataChanged has encoded rows, every navigation stores the current rows under
        // ds_data; they are taken from dataModel, not from the encoded string.
        if(dataSourceStringData != null) {
            ObjectStore store = new ObjectStore(getContext());
            store.store("ds_data", JSONUtils.JSONArrayToArrayList(dataModel.optJSONArray("data")));
        }
        try {
            // context_args holds the original tapped row object, which may be null.
            cp.put("context_args", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A missing, null or empty segue_route becomes "#".
            if(!cp.has("segue_route") || cp.opt("segue_route") == null || cp.optString("segue_route").length() == 0) {
                cp.put("segue_route", "#");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both messages carry the same payload and the tapped position.
        MessageModel mm = new MessageModel(cp, position, "dispatch_segue");
        MessageModel mCategory = new MessageModel(cp, position, "dispatch_category");
        getDispatcher().dispatchMessage(onTargetUidRequested(), mm);
        getDispatcher().dispatchMessage(onTargetUidRequested(), mCategory);
        if(getMiaBaseContainer().getParent() != null && getMiaBaseContainer().getParent().getDispatcher() != null) {
            getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), mm);
            getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), mCategory);
        }
    }

    // Entry point for the r_set_items receptor; it behaves exactly like set_data.
    public void setDataExternally(Object data) {
        setData(data);
    }

    // A JSONObject is applied as the whole model without id checks; a JSONArray is wrapped as
    // {"data": array} and passed through checkItemID first. Null or any other type makes onWork
    // return null.
    private void setData(final Object data) {
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {
                if(data == null)
                    return null;
                if(data instanceof JSONObject) {
                    final JSONObject model = (JSONObject) data;
                    return changeDataModel(model);
                } else if(data instanceof JSONArray) {
                    JSONObject newModel = new JSONObject();
                    try {
                        newModel.put("data", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    checkItemID.evaluate(newModel);
                    return changeDataModel(newModel);
                }
                return null;
            }

            @Override
            public void onComplete(JSONObject result) {
                notifyDataChanged(result);
            }
        });
    }

    // Selection toggles by row position: every row whose comparison-key value equals the item's,
    // ignoring case, is added to selectedItems or removed if already there, so with key id and
    // rows [{id:"A"}, {id:"a"}] selecting {id:"A"} marks positions 0 and 1. Non-objects and items
    // without the key are ignored, and before a model with rows exists the item waits in
    // itemsToSelect.
    private void selectItem(Object item) {
        // Check null
        if(item == null)
            return;
        // Check type
        if(!(item instanceof JSONObject))
            return;
        JSONObject modelItem = (JSONObject) item;
        // Check input model
        if(!modelItem.has(configuration.getComparisonKey()))
            return;
        if(modelItem.optString(configuration.getComparisonKey()) == null)
            return;
        // Manipulate
        if(dataModel != null && dataModel.optJSONArray("data") != null) {
            for(int i = 0; i < dataModel.optJSONArray("data").length(); i++) {
                JSONObject cm = dataModel.optJSONArray("data").optJSONObject(i);
                if(cm == null || !cm.has(configuration.getComparisonKey()) || cm.optString(configuration.getComparisonKey()) == null
                        || !modelItem.optString(configuration.getComparisonKey()).equalsIgnoreCase(cm.optString(configuration.getComparisonKey())))
                    continue;
                if(selectedItems.containsKey(i)) {
                    selectedItems.remove(i);
                } else {
                    selectedItems.put(i, cm);
                }
            }
            // notifyDataAfterSelection first takes any further pending item and selects it, so the
            // adapters are notified only after itemsToSelect is drained.
            notifyDataAfterSelection();
        } else {
            // add item to array items
            itemsToSelect.add(modelItem);
        }
    }

    // Replaces all selections: applied and pending selections are cleared first, so null, a
    // non-array or an empty array deselects everything. Each element then goes through selectItem,
    // so an item listed twice toggles twice and ends up unselected.
    private void setSelectedItems(Object items) {
        // clear selected items
        itemsToSelect.clear();
        selectedItems.clear();
        // check type
        if(items == null || !(items instanceof JSONArray))
            return;
        // Cast
        JSONArray sItem = (JSONArray) items;
        // check length
        if(sItem.length() == 0)
            return;
        // select each item
        for(int i = 0; i < sItem.length(); i++) {
            // Check opt
            if(sItem.opt(i) == null || sItem.optJSONObject(i).optString(configuration.getComparisonKey()) == null)
                continue;
            selectItem(sItem.opt(i));
        }
    }

    // Removes rows that are the very same JSONObject instances passed in, as a JSONArray or as
    // {"data": [...]}; equal-looking copies stay because the comparison is by reference. Another
    // non-null type removes nothing but still rebuilds the model, and null input or a missing
    // model makes onWork return null. The result is a new {"data": rows} model, so other top-level
    // keys such as next are not carried over.
    private void removeItems(final Object items) {
        queue.enqueue(new DataOperation() {
            @Override
            public JSONObject onWork() {
                // Cast
                JSONArray data = null;
                if(items != null) {
                    if(items instanceof JSONObject && ((JSONObject)items).has("data") && ((JSONObject)items).optJSONArray("data") != null) {
                        data = ((JSONObject)items).optJSONArray("data");
                    } else if(items instanceof JSONArray) {
                        data = (JSONArray) items;
                    } else {
                        data = new JSONArray();
                    }
                }
                // check type
                if(data == null)
                    return null;
                // Processing
                JSONArray tmpArray = null;
                if(dataModel != null) {
                    tmpArray = dataModel.optJSONArray("data");
                }
                if(tmpArray == null)
                    return null;
                JSONArray items = new JSONArray();
                for(int i = 0; i < tmpArray.length(); i++) {
                    JSONObject item = tmpArray.optJSONObject(i);
                    boolean found = false;
                    for(int j = 0; j < data.length(); j++) {
                        JSONObject dItem = data.optJSONObject(j);
                        if(item == dItem) {
                            found = true;
                        }
                    }
                    if(!found) {
                        items.put(item);
                    }
                }
                JSONObject ticket = new JSONObject();
                try {
                    ticket.put("data", items);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return changeDataModel(ticket);
            }

            @Override
            public void onComplete(JSONObject result) {
                notifyDataChanged(result);
            }
        });
    }

    ///////////////////////
    // JUNCTION METHODS
    ///////////////////////
    private void onRefresh(Object sth) {
        // Re-applies the current model directly, outside the queue; unlike the pull-to-refresh
        // listener it does not request new data.
        notifyDataChanged(dataModel);
    }

    private void showOn(Object data) {
        // The root becomes visible when DataEmptiness finds a value and GONE, taking no layout
        // space, otherwise.
        if(!DataEmptiness.isEmpty(data)) {
            changeVisibilityOfRoot(View.VISIBLE);
        } else {
            changeVisibilityOfRoot(View.GONE);
        }
    }

    ///////////////////////
    // Selection Listener
    ///////////////////////
    private SelectionListener selectionListener = new SelectionListener() {
        // Works only in multi-selection mode and only on cells that contain an R.id.check
        // TextView. The check icon is shown when some selected entry has the same comparison-key
        // value as the row, ignoring case, so the match is by value rather than by the position
        // keys of selectedItems.
        @Override
        public void setItemChecked(View convertView, JSONObject itemModel) {
            // Do Selection
            if(!configuration.isMultiSelectionEnabled())
                return;
            if(itemModel == null)
                return;
            if(itemModel.optString(configuration.getComparisonKey()) == null)
                return;
            if(convertView == null)
                return;
            TextView checkView = (TextView) convertView.findViewById(R.id.check);
            if(checkView == null)
                return;
            // Find selected item
            boolean found = false;
            for(Map.Entry<Integer, JSONObject> entry : selectedItems.entrySet()) {
                if(entry != null && entry.getKey() != null && entry.getValue() != null && entry.getValue().optString(configuration.getComparisonKey()) != null && entry.getValue().optString(configuration.getComparisonKey()).equalsIgnoreCase(itemModel.optString(configuration.getComparisonKey()))) {
                    found = true;
                    break;
                }
            }
            checkView.setVisibility(found ? View.VISIBLE : View.GONE);
            checkView.setText(getResources().getString(R.string.icon_check));
            checkView.setTypeface(FontManager.getInstance(getContext()).getFont("fontawesome"));
        }
    };

    ///////////////////////
    // RecyclerEventListener
    ///////////////////////
    private MIARecyclerEventListener miaRecyclerEventListener = new MIARecyclerEventListener() {
        // Taps on the header and load-more rows are ignored by comparing the provider's item id
        // with the ids derived from 456123 and 321654, as are rows whose from is header or footer.
        // In multi-selection mode a select or deselect signal is fired depending on whether the
        // position is already in selectedItems, without changing that map; navigateToDetail then
        // always runs with the dataModel row at the adapter position and fires its own select
        // signal.
        @Override
        public void onItemViewClicked(View view) {
            // Null Check
            if(recyclerView == null)
                return;
            // Null Check 2
            if(view == null)
                return;
            int position = recyclerView.getChildAdapterPosition(view);
            // Invalid Check
            if(position == RecyclerView.NO_POSITION)
                return;
            // Get Item
            MIADataProvider dataProvider = miaRecyclerViewAdapter.getDataProvider();
            long id = dataProvider.getItemId(position);
            long headerId = dataProvider.transformStringId("456123");
            long loadMoreId = dataProvider.transformStringId("321654");
            if(id == headerId || id == loadMoreId) {
                return;
            }
            JSONObject modelItem = dataProvider.getDataByPosition(position);
            // check if item is header or footer
            if(modelItem.optString("from", null) != null &&(modelItem.optString("from").equalsIgnoreCase("header") || modelItem.optString("from").equalsIgnoreCase("footer")))
                return;
            // Do Selection
            if(configuration.isMultiSelectionEnabled()) {
                if(hasViewSelection(position)) {
                    fireSignal("onDeselectCellAtIndex", position);
                } else {
                    fireSignal("onSelectCellAtIndex", position);
                }
            }
            // Handle the Routing
            navigateToDetail(position, dataModel.optJSONArray("data").optJSONObject(position));
        }

        // Records a removal and asks the swipe animator to call itemAnimatorFinishedListener;
        // RecyclerView runs that listener at once when no animation is running and otherwise when
        // animations finish, so the model changes only after the dismiss animation. These swipe
        // callbacks use itemAnimatorListenerEvent and itemAnimator, which exist only in editing
        // mode.
        @Override
        public void onItemRemoved(final int position) {
            // Null Check
            if(recyclerView == null)
                return;
            if(position == RecyclerView.NO_POSITION)
                return;
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.REMOVED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(false);
            itemAnimator.isRunning(itemAnimatorFinishedListener);
        }

        // Records a pin together with its side; the finished listener takes no action for pins.
        @Override
        public void onItemPinned(final int position, boolean isLeft) {
            // Null Check
            if(recyclerView == null)
                return;
            if(position == RecyclerView.NO_POSITION)
                return;
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.PINNED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(isLeft);
            itemAnimator.isRunning(itemAnimatorFinishedListener);
        }

        // Records an unpin; like a pin it leaves the model unchanged.
        @Override
        public void onItemUnpinned(int position) {
            // Null Check
            if(recyclerView == null)
                return;
            if(position == RecyclerView.NO_POSITION)
                return;
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.UNPINNED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(false);
            itemAnimator.isRunning(itemAnimatorFinishedListener);
        }

        // A button inside a cell emits both button signals with the dataModel row at that
        // position, then dispatches onPressButtonInCell with the same row to every component
        // targeting this component's uid.
        @Override
        public void onActionItem(View view, int position) {
            // Null Check
            if(recyclerView == null)
                return;
            if(position == RecyclerView.NO_POSITION)
                return;
            JSONObject data = dataModel.optJSONArray("data").optJSONObject(position);
            fireSignal("onPressButtonInCell", data);
            fireSignal("onButtonContent", data);
            // Dispatch to button also
            MessageModel m = new MessageModel(data, null, "onPressButtonInCell");
            getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), m);
        }
    };

    private boolean hasViewSelection(int position) {
        // True only when selectedItems holds this position; a null or empty map gives false.
        return !(selectedItems == null || selectedItems.size() == 0 || !selectedItems.containsKey(position));
    }

    // Drains itemsToSelect from the end, one item per call: selectItem applies the item and calls
    // back here, so three pending items produce three nested calls before the adapters are
    // notified once. With nothing pending, both the inner and the wrapped adapter are refreshed.
    private void notifyDataAfterSelection() {
        if(itemsToSelect.size() > 0) {
            selectItem(itemsToSelect.remove(itemsToSelect.size() - 1));
            return;
        }
        if(miaRecyclerViewAdapter != null) {
            miaRecyclerViewAdapter.notifyDataSetChanged();
        }
        if(wrappedAdapter != null) {
            wrappedAdapter.notifyDataSetChanged();
        }
    }

    // Returns {"ds_data": rows}; with no model the exception is caught and an empty object is
    // returned, and with no data array the key is left out because JSONObject.put with a null
    // value removes it.
    private JSONObject getDataSourceData() {
        JSONObject dataSource = new JSONObject();
        try {
            dataSource.put("ds_data", dataModel.optJSONArray("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataSource;
    }

    // Looks up the list_header child once and caches its uid; when the lookup throws, null is
    // returned and the lookup is tried again on the next call.
    private String getChildHeaderUID() {
        if(headerUid == null) {
            try {
                headerUid = ComponentUtils.getChildComponentByName(getComponent(), "list_header").optString("uid");
            } catch (Exception e) {
                headerUid = null;
            }
        }
        return headerUid;
    }

    // Same lazy caching for the list_pull_refresh child, which receives the refresh container.
    private String getChildPullToRefreshUID() {
        if(pullToRefreshUid == null) {
            try {
                pullToRefreshUid = ComponentUtils.getChildComponentByName(getComponent(), "list_pull_refresh").optString("uid");
            } catch (Exception e) {
                pullToRefreshUid = null;
            }
        }
        return pullToRefreshUid;
    }

    // Same lazy caching for the list_continuous_load child, to which every load-more message in
    // this class is sent.
    private String getChildLoadMoreUID() {
        if(loadMoreUid == null) {
            try {
                loadMoreUid = ComponentUtils.getChildComponentByName(getComponent(), "list_continuous_load").optString("uid");
            } catch (Exception e) {
                loadMoreUid = null;
            }
        }
        return loadMoreUid;
    }

    ///////////////////////
    // Pull To Refresh
    ///////////////////////
    private PullToRefreshListener pullToRefreshListener = new PullToRefreshListener() {
        // Starts a fresh load: clears applied selections in multi-selection mode (pending
        // itemsToSelect are kept), unlocks the load-more child, and sends dataRequested with extra
        // info "false" to the target and to the parent container before firing the ask-reload
        // signal. A failure in either dispatch is printed and the remaining steps still run.
        @Override
        public void onRefresh() {
            // Reset few things
            if(configuration.isMultiSelectionEnabled()) {
                selectedItems = new HashMap<>();
            }
            // Unlock load more
            MessageModel lockLoadMore = new MessageModel();
            lockLoadMore.setTrigger_event("unlockLoadMore");
            getDispatcher().dispatchMessage(getChildLoadMoreUID(), lockLoadMore);
            // Pull to refresh fresh start
            MessageModel dataRequested = new MessageModel();
            dataRequested.setTrigger_event("dataRequested");
            dataRequested.setExtra_info(Boolean.toString(false));
            try {
                MIARecyclerViewComponent.this.getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Notify Parent
            try {
                MIARecyclerViewComponent.this.getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Ask DS for reload
            fireSignal("onAskReload", null);
        }
    };

    ///////////////////////
    // LoadMore
    ///////////////////////
    private LoadMoreListener loadMoreListener = new LoadMoreListener() {
        @Override
        public View onLoadMoreTargetRequested() {
            // Null after onDestroyView.
            return recyclerView;
        }

        // Locks the load-more child, which in this class only the refresh listener unlocks, then
        // sends dataRequested with the next cursor as message and needsLoadMore's answer as extra
        // info to the target and the parent. Removing next afterwards makes needsLoadMore false
        // for the current model, so a repeated call sends "false" with an empty cursor until a new
        // model brings next back.
        @Override
        public void onLoadMore() {
            // Lock load more
            MessageModel lockLoadMore = new MessageModel();
            lockLoadMore.setTrigger_event("lockLoadMore");
            getDispatcher().dispatchMessage(getChildLoadMoreUID(), lockLoadMore);

            MessageModel msg = new MessageModel();
            msg.setTrigger_event("dataRequested");
            msg.setExtra_info(Boolean.toString(needsLoadMore(dataModel)));
            if(dataModel != null) {
                msg.setMessage(dataModel.optString("next"));
            }
            try {
                MIARecyclerViewComponent.this.getDispatcher().dispatchMessage(onTargetUidRequested(), msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Notify Parent
            try {
                MIARecyclerViewComponent.this.getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(onTargetUidRequested(), msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Remove "next" from datamodel
            if(dataModel != null) {
                dataModel.remove("next");
            }
        }

        @Override
        public boolean hasReachedBottom() {
            // True only when the last visible position is the last row and that row's uniqueid is
            // 321654; with 20 rows the last visible position must be 19 and row 19 must be the
            // load-more row.
            return miaRecyclerViewLayoutManager != null && dataModel != null && dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").length() > 0 && miaRecyclerViewLayoutManager.findLastVisibleItemPosition() == dataModel.optJSONArray("data").length() - 1 && (dataModel.optJSONArray("data").optJSONObject(dataModel.optJSONArray("data").length() - 1).optString("uniqueid").equalsIgnoreCase("321654"));
        }

        @Override
        public boolean needsLoadMore(JSONObject data) {
            // A null argument falls back to dataModel. True when the list shows children or the
            // model has rows, and next is neither empty nor EOF in any letter case: next "page2"
            // gives true, "eof" gives false. Any exception, such as no data array while no
            // children are shown, gives false.
            if(data == null)
                data = dataModel;
            try {
                return recyclerView != null && (recyclerView != null && (recyclerView.getChildCount() > 0 || data.optJSONArray("data").length() > 0)) && data.optString("next") != null && !(data.optString("next").equalsIgnoreCase("")) && !(data.optString("next").equalsIgnoreCase("EOF"));
            } catch (Exception e) {
                return false;
            }
        }
    };

    ///////////////////////
    // Communication With Layout
    ///////////////////////
    private ItemAnimatorListenerEvent itemAnimatorListenerEvent;

    // Runs after the swipe-dismiss animation. The row is captured before removal so the
    // edited-item signal can carry it (null when the position is past the end), the model is
    // edited in place outside the queue and synced to the layout manager and adapter, and only
    // then are the single-row removal and the edit signals sent.
    private void finishRemoveItem(final int position) {
        final JSONObject item = (dataModel.optJSONArray("data") != null && dataModel.optJSONArray("data").optJSONObject(position) != null ? dataModel.optJSONArray("data").optJSONObject(position) : null);
        new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                // Remove item from data model
                try {
                    dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sync
                miaRecyclerViewLayoutManager.setDataModel(dataModel);
                miaRecyclerViewAdapter.setDataModel(dataModel);
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                miaRecyclerViewAdapter.notifyItemRemoved(position);
                fireSignal("onEditCellAtIndex", position);
                fireSignal("onEditedItemData", item);
            }
        }).build().run();
    }

    ///////////////////////
    // CHECK EXISTING ITEM IDs
    ///////////////////////
    private final Predicate<JSONObject> checkItemID = new Predicate<JSONObject>() {
        // Normalises row ids in place before a model is applied. A row without the comparison key
        // copies uniqid into it, or gets the next integerUniqueId value ("0", "1", ...) only when
        // the target reports force view all, and otherwise stays without the key. Rows whose key
        // is 456123 or 321654, or is empty while force view all is off, are removed. Returns false
        // only when there is no data array.
        @Override
        public boolean evaluate(JSONObject data) {
            // Check if force view all is enabled
            boolean forceViewAllEnabled = false;
            try {
                // A null reply, a reply that is not a Boolean or any dispatch failure leaves the
                // flag false.
                forceViewAllEnabled = (boolean) getDispatcher().dispatchMessage(onTargetUidRequested(), new MessageModel(null, null, "isForceViewAllEnabled"));
            } catch (Exception e) {

            }
            // Check List Data
            if(data == null || data.optJSONArray("data") == null)
                return false;
            for(int i = 0; i < data.optJSONArray("data").length(); i++) {
                JSONObject itemModel = data.optJSONArray("data").optJSONObject(i);
                if(itemModel == null) continue;
                if(!itemModel.has(configuration.getComparisonKey())) {
                    if(itemModel.has("uniqid")) {
                        try {
                            itemModel.put(configuration.getComparisonKey(), itemModel.optString("uniqid"));
                        } catch (JSONException e) {
                            try {
                                // If copying uniqid fails, the row gets a generated id instead.
                                itemModel.put(configuration.getComparisonKey(), integerUniqueId + "");
                                integerUniqueId++;
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } else {
                        // Generate an id when force view all is enabled
                        if(forceViewAllEnabled) {
                            try {
                                itemModel.put(configuration.getComparisonKey(), integerUniqueId + "");
                                integerUniqueId++;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // With key id and force view all off, rows [{id:"a"}, {id:""}, {id:"b"}] lose
                    // {id:""}; the decrement below takes i back to 0 and the loop's increment
                    // re-checks index 1, which now holds {id:"b"}.
                    if("456123".equalsIgnoreCase(itemModel.optString(configuration.getComparisonKey())) || "321654".equalsIgnoreCase(itemModel.optString(configuration.getComparisonKey())) || (!forceViewAllEnabled && (itemModel.optString(configuration.getComparisonKey()) == null || itemModel.optString(configuration.getComparisonKey()).equalsIgnoreCase("")))) {
                        try {
                            data.put("data", JSONUtils.removeFromJSONArray(data.optJSONArray("data"), i));
                            i--;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return true;
        }
    };
}
