/*
 * Shows list data given as JSON in a RecyclerView and emits signals when an item or an action view
 * inside it is tapped. onCreateView builds the view, layout manager and adapter from the
 * component's configuration, and onFirstTimeVisible measures the view, sets the item width, queues
 * a refresh and reports readiness. New data comes through receivedData, which the receptor
 * annotation pairs with r_data. It queues work that wraps a bare array, normalizes item ids with
 * checkItemID and adapts the model through the section wrapper. notifyDataChanged then hands the
 * result to the layout manager and adapter, and the click handlers read from the same dataModel
 * field.
 */
package com.zentetix.miacore.components.recycler.wrapped;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.components.recycler.MIARecyclerViewAdapter;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.components.recycler.MIARecyclerViewLayoutManager;
import com.zentetix.miacore.components.recycler.decoration.MIADividerItemDecorator;
import com.zentetix.miacore.components.recycler.queue.DataOperation;
import com.zentetix.miacore.components.recycler.queue.Queue;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.components.recycler.sections.MIAListSectionWrapper;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "MissingPermission"})
@Receptors(@Receptor({"r_data", "receivedData"}))
@Signals({@Signal({"s_button","onButton"}), @Signal({"s_item","onItem"}),
		@Signal({"s_index","onIndex"})})
public class MIAWrappedRecyclerViewComponent extends MIABaseComponent {

	private MIARecyclerViewConfiguration configuration;

	private MIARecyclerView recyclerView;
	private MIAListSectionWrapper miaListSectionWrapper;
    private MIARecyclerViewLayoutManager miaRecyclerViewLayoutManager;
    private MIARecyclerViewAdapter miaRecyclerViewAdapter;
	// Counter for ids used when copying uniqid fails; reset to 0 each time the view is created.
	private int integerUniqueId = 0;

	// Current model, expected to hold its items under "data"; it stays null until data is first
	// applied.
	private JSONObject dataModel;
	// Data operations go through this queue so that model changes are applied in the order they
	// were enqueued.
	private Queue queue;
	private float rows, cols;

	private MIARecyclerEventListener miaRecyclerEventListener = new MIARecyclerEventListener() {
		@Override
		public void onItemRemoved(int position) {
		}

		@Override
		public void onItemViewClicked(View view) {
			if(recyclerView == null){
				return;
			}
			if(view == null){
				return;
			}
			// Maps the tapped child back to its adapter position; NO_POSITION is returned for a
			// view that is not bound to an item.
			int position = recyclerView.getChildAdapterPosition(view);
			if(position == RecyclerView.NO_POSITION){
				return;
			}

			// The adapter position indexes straight into the "data" array; optJSONObject gives
			// null for an index outside the array, so onItem can carry null.
			fireSignal("onItem", dataModel.optJSONArray("data").optJSONObject(position));
			// onItem is fired before onIndex for the same tap.
			fireSignal("onIndex", position);
		}

		@Override
		public void onActionItem(View actionView, int indexPath) {
			if(recyclerView == null){
				return;
			}
			if(indexPath == RecyclerView.NO_POSITION){
				return;
			}
			// The item is looked up the same way as for a row tap, using the index the listener
			// received rather than the view's position.
			JSONObject item = dataModel.optJSONArray("data").optJSONObject(indexPath);
			JSONObject message = new JSONObject();
			try {
				// A missing action view gives an empty-string tag, so the message always has the
				// tag, index and item keys unless put fails.
				message.put("tag", actionView != null ? actionView.getTag() : "");
				message.put("index", indexPath);
				message.put("item", item);
			} catch (JSONException e) {
				// On a put failure an empty message is still sent, so onButton fires for every
				// action that gets past the guards.
				message = new JSONObject();
			}
			fireSignal("onButton", message);
		}

		@Override
		public void onItemPinned(int position, boolean manualInteraction) {
		}

		@Override
		public void onItemUnpinned(int position) {
		}
	};

	// Walks the "data" array, drops entries whose comparison key is present but empty, and copies
	// uniqid into the comparison key for entries that lack it; entries with neither key are left
	// unchanged. Returns false only for a null model or one with no "data" array.
	private final Predicate<JSONObject> checkItemID = new Predicate<JSONObject>() {

		@Override
		public boolean evaluate(JSONObject dataModel) {
			if(dataModel == null){
				return false;
			}
			if(dataModel.optJSONArray("data") == null){
				return false;
			}
			// The array is fetched again on each pass because a removal replaces "data" with a new
			// array.
			for(int i = 0; i <  dataModel.optJSONArray("data").length(); i++){

				JSONObject entry =  dataModel.optJSONArray("data").optJSONObject(i);
				if(entry == null){
					continue;
				}
				if(entry.has(configuration.getComparisonKey())){
					if(entry.optString(configuration.getComparisonKey()) == null ||
							entry.optString(configuration.getComparisonKey()).equalsIgnoreCase("")) {
						try {
							dataModel.put("data", JSONUtils.removeFromJSONArray(dataModel.optJSONArray("data"), i));
							// Stepping back keeps the entry that shifts into slot i from being
							// skipped; for [A with an empty key, B], A is removed, i becomes -1,
							// the loop moves it to 0 and B is checked.
							i--;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				else if(entry.has("uniqid")){
					try {
						entry.put(configuration.getComparisonKey(), entry.optString("uniqid"));
					} catch (JSONException e) {
						try {
							// Fallback id from the counter: the first use gives "0" and the next
							// gives "1".
							entry.put(configuration.getComparisonKey(),integerUniqueId+"");
							integerUniqueId++;
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			return true;
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        // Per-view state is rebuilt here, so the queue and id counter start fresh after the view
        // is recreated.
        integerUniqueId = 0;
        queue = new Queue();
		configuration = new MIARecyclerViewConfiguration(getContext(), getComponent());
		// Rows or columns of 0 count as 1, so the width/cols and height/rows divisions below never
		// divide by zero. Rows default to 0, so rows normally becomes 1 here.
		rows = configuration.getRows() == 0 ? 1 : configuration.getRows();
		cols = configuration.getColumns() == 0 ? 1 : configuration.getColumns();

		recyclerView = new MIARecyclerView(getActivity());
		recyclerView.setVerticalScrollingEnabled(configuration.isScrollingEnabled());
		recyclerView.setHorizontalScrollingEnabled(configuration.isScrollingEnabled());

		recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The insets array is read as top, left, bottom, right, matching setPadding's order of
		// left, top, right, bottom.
		recyclerView.setPadding((int)configuration.getEdgeInsets()[1], (int)configuration.getEdgeInsets()[0], (int)configuration.getEdgeInsets()[3], (int)configuration.getEdgeInsets()[2]);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLongClickable(false);
		recyclerView.setClipToPadding(false);
		recyclerView.setDirection(configuration.getDirection());
		recyclerView.setTag("listView");
        recyclerView.setNestedScrollingEnabled(false);

		miaListSectionWrapper = new MIAListSectionWrapper(configuration);
		// Receives the current dataModel, which is null on first creation; notifyDataChanged
		// replaces it later.
		miaRecyclerViewLayoutManager = new MIARecyclerViewLayoutManager(getContext(), dataModel, (int) cols, LinearLayoutManager.VERTICAL, false);
        // width and height are inherited fields that onFirstTimeVisible overwrites with measured
        // sizes; each cell size passed here is the per-row or per-column share plus 1.
        miaRecyclerViewAdapter = new MIARecyclerViewAdapter(getActivity(), recyclerView, dataModel, getComponent(), new MIAListDataExtractor(getComponent()),
                miaRecyclerEventListener, getDispatcher(), null, (width/cols)+1, (height/rows)+1, configuration);

		recyclerView.setLayoutManager(miaRecyclerViewLayoutManager);
		recyclerView.setAdapter(miaRecyclerViewAdapter);

		// Horizontal dividers are added only for more than one column, judged on the configured
		// value rather than the clamped cols.
		if(configuration.getColumns() > 1){
			recyclerView.addItemDecoration(new MIADividerItemDecorator(getContext(), DividerItemDecoration.HORIZONTAL, (int)configuration.getInterItemSpacing()));
		}
		// Checks the configured rows, so the default of 0 still adds vertical dividers between
		// lines.
		if(configuration.getRows() != 1){
			recyclerView.addItemDecoration(new MIADividerItemDecorator(getContext(), DividerItemDecoration.VERTICAL, (int)configuration.getInterLineSpacing()));
		}

		styleComponent(recyclerView);
		return recyclerView == null ? new View(getContext()) : this.recyclerView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	@Override
	public void onFirstTimeVisible() {
		super.onFirstTimeVisible();
		// Sizes are read here because the view has been laid out by now, unlike in onCreateView.
		this.width = recyclerView.getWidth();
		this.height = recyclerView.getHeight();

		// Example: width 720, left and right insets 16 each, cols 1 gives (720 - 16 - 16 - 0) / 1
		// = 688. With cols 1 the spacing term is zero.
		float itemWidth = (width - configuration.getEdgeInsets()[1] - configuration.getEdgeInsets()[3] - ((cols-1) * configuration.getInterItemSpacing()))/cols;
		miaRecyclerViewAdapter.setGrid_item_width(itemWidth);
		// -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT, so item height follows content.
		miaRecyclerViewAdapter.setGrid_item_height(-2);
		// Data model
		queue.enqueue(new DataOperation() {
			@Override
			public JSONObject onWork() {return null;}
			@Override
			public void onComplete(JSONObject result) {notifyDataChanged(dataModel);}
		});
		componentIsReady();
	}
	@Override
	public void onDestroyView() {
		// Detaching the adapter and animator drops their hold on the view, and the null field
		// makes the click handlers and notifyDataChanged skip view work.
		if(recyclerView != null) {
			recyclerView.setItemAnimator(null);
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		super.onDestroyView();
	}

	@Override
	public Object onMessageReceived(String key, String from, Object data) {
		return null;
	}
	@Override
	public void onComponentsReady() {
		super.onComponentsReady();
	}

	@Override
	public boolean hasUI() {
		return true;
	}
	@Override
	public boolean shouldDisableJunctions() {
		return false;
	}

	private void receivedData(final Object data){
		queue.enqueue(new DataOperation() {
			@Override
			public JSONObject onWork() {
				// A null result is still passed to onComplete, so null or unsupported data clears
				// the model.
				if(data == null){
					return null;
				}
				// Objects are used as given, without id normalization; only bare arrays go through
				// checkItemID.
				if(data instanceof JSONObject){
					return changeDataModel((JSONObject)data);
				}
				else if(data instanceof JSONArray){
					// An array is wrapped as {"data": array}; for [{"uniqid":"a"}] the single
					// entry also gains the comparison key with value "a".
					JSONObject temp = new JSONObject();
					try {
						temp.put("data", data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					checkItemID.evaluate(temp);
					return changeDataModel(temp);
				}
				return null;
			}
			@Override
			public void onComplete(JSONObject result) {
				notifyDataChanged(result);
			}
		});
	}
	// Stops pull-to-refresh on all child components first, then adapts the model; the parameter
	// shadows the field.
	private JSONObject changeDataModel(JSONObject dataModel){
		try {
			MessageModel messageModel = new MessageModel();
			messageModel.setTrigger_event("pullToRefreshStopRefresh");
			getDispatcher().dispatchMessageToAllChilds(getComponent(), messageModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If the section wrapper throws, the unadapted model is returned.
			dataModel = miaListSectionWrapper.getAdaptedData(dataModel);
		}
		catch(Exception e){
		}

		return dataModel;
	}
	private void notifyDataChanged(JSONObject dataModel){
		// The field is set first so the click handlers index into the same data the adapter is
		// about to show.
		this.dataModel = dataModel;
		if(miaRecyclerViewLayoutManager != null){
			miaRecyclerViewLayoutManager.setDataModel(dataModel);
		}
		if(miaRecyclerViewAdapter != null){
			miaRecyclerViewAdapter.setDataModel(dataModel);
		}
		// The list is refreshed only while the view exists; after onDestroyView the model is
		// stored but nothing is notified.
		if(recyclerView != null && miaRecyclerViewAdapter != null){
			finalizeNotify(miaRecyclerViewAdapter);
		}
		else if(recyclerView != null && recyclerView.getAdapter() != null){
			finalizeNotify(recyclerView.getAdapter());
		}
	}
	private void finalizeNotify(RecyclerView.Adapter adapter){
		adapter.notifyDataSetChanged();
	}

	/**
	 * SETTINGS
	 */

	private void setDefaults() {
		if(configuration == null){
			return;
		}
		configuration.setDirection(MIARecyclerViewConfiguration.Direction.VERTICAL);
		configuration.setPagingEnabled(false);
		configuration.setEditingEnabled(false);
		configuration.setColumns(1);
		configuration.setRows(0);
		configuration.setScrollingEnabled(true);
		configuration.setSelectionEnabled(false);
		configuration.setMultiSelectionEnabled(false);
		configuration.setMultiSectionsEnabled(false);
		configuration.setDirectionalLockEnabled(false);
		configuration.setBounceVerticalEnabled(false);
		configuration.setBounceHorizontalEnabled(false);
		configuration.setVerticalScrollIndicatorEnabled(false);
		configuration.setHorizontalScrollIndicatorEnabled(false);
		configuration.setCellSize(new JSONObject());
		configuration.setHeader(new JSONObject());
		configuration.setFooter(new JSONObject());
		configuration.setNavbarComponentId(null);
		configuration.setNavbarEditButtonToggleId(null);
		configuration.setComparisonKey(null);
	}
}
