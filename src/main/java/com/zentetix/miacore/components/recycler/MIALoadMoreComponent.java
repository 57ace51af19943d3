/*
 * A headless component that puts a load-more footer row in a list component and calls its
 * LoadMoreListener's onLoadMore when the list bottom or that footer comes into view. onCreate
 * builds a one-row model holding the footer's uniqueid, title and type, wraps it in an
 * MIADataProvider and reports itself ready. When all components are ready it asks its parent for a
 * listener and hands the parent the footer provider. The "loadMoreCallbackResponse" reply hooks
 * scroll and child-attach listeners onto the listener's MIARecyclerView, and later messages set
 * the loading and locked flags that gate each load request.
 */
package com.zentetix.miacore.components.recycler;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zentetix.miacore.components.MIADataProvider;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.listeners.LoadMoreInsertedListener;
import com.zentetix.miacore.components.listeners.LoadMoreListener;
import com.zentetix.miacore.components.models.MessageModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIALoadMoreComponent extends MIABaseComponent {

    /**
     * Null until a "loadMoreCallbackResponse" carries a LoadMoreListener; targetHasReachedBottom
     * checks for null, and the attach listeners are only registered after this is set.
     */
    private LoadMoreListener loadMoreListener;

    /**
     * These three values identify the footer row; the child listeners compare unique_id, ignoring
     * case, with the "uniqueid" of the target's row at the last visible position.
     */
    public final static String type = "footer";
    public final static String unique_id = "321654";
    public final static String title = "load_more_item";
    private MIADataProvider dataProvider;

    /**
     * Set only by "lockLoadMore"; cleared by "unlockLoadMore", or by the detach listener when the
     * footer is last while locked and not loading.
     */
    private boolean locked = false;
    /**
     * Set by targetHasReachedBottom and "lockLoadMore"; cleared by "buildLoadMoreItem" and
     * "unlockLoadMore". The attach listener requests more only when both flags are false.
     */
    private boolean loading = false;

    /**
     * Builds a new footer descriptor on each call; if a put fails, the exception is printed and
     * the partly filled object is still returned.
     */
    private LoadMoreInsertedListener loadMoreInsertedListener = new LoadMoreInsertedListener() {
        @Override
        public JSONObject notifyBottomViewInserted() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("uniqueid", unique_id);
                jsonObject.put("title", title);
                jsonObject.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    };

    public LoadMoreInsertedListener getLoadMoreInsertedListener() {
        return loadMoreInsertedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // One binding maps template "load_more_footer" to name "load_more"; the same array goes
        // into the model under "bindings" and is also passed to the provider on its own.
        JSONArray bindings = new JSONArray();
        JSONObject singleBinding = new JSONObject();
        try {
            singleBinding.put("template", "load_more_footer");
            singleBinding.put("name", "load_more");
            bindings.put(singleBinding);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray data = new JSONArray();
        JSONObject localModel = new JSONObject();

        // The data array holds exactly one row, the footer descriptor, so the model reads
        // {"data":[{uniqueid,title,type}],"bindings":[...]}.
        data.put(loadMoreInsertedListener.notifyBottomViewInserted());
        try {
            localModel.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            localModel.put("bindings", bindings);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        dataProvider = new MIADataProvider(getActivity(), localModel, bindings,
                getComponent(), null, true);

        // Called only after dataProvider exists, so onComponentsReady always has a provider to
        // send.
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        // Nothing is drawn by this component; its footer row travels only inside dataProvider.
        return false;
    }

    @Override
    public void onComponentsReady() {
        //workflow is:
        //I want to know my parent's uid and I want to be a listener of RecyclerView bottom view reached event
        MessageModel mModel = new MessageModel();
        // Asks the parent for its LoadMoreListener; the reply is handled by the
        // "loadMoreCallbackResponse" branch of onMessageReceived.
        mModel.setTrigger_event("loadMoreCallbackRequest");
        getDispatcher().dispatchMessage(onParentUidRequested(), mModel);

        mModel = new MessageModel();
        mModel.setTrigger_event("loadMoreDataProvider");
        mModel.setExtra_info(dataProvider);
        // Hands the footer provider to the same parent, with the extra "FORCE_ARRIVAL" argument.
        getDispatcher().dispatchMessage(onParentUidRequested(), mModel, "FORCE_ARRIVAL");
    }

    @Override
    public Object onMessageReceived(String sender_id, String trigger_event, Object extra_parameter) {
        // The trigger_event argument is not read; the event comes from the MessageModel, or from a
        // fresh empty model when the extra is of another type.
        MessageModel mModel = new MessageModel();
        if (extra_parameter instanceof MessageModel) {
            mModel = (MessageModel) extra_parameter;
        }
        String evt = mModel.getTrigger_event();
        if (evt.compareToIgnoreCase("loadMoreCallbackResponse") == 0) {
            if (mModel.getExtra_info() instanceof LoadMoreListener) {
                loadMoreListener = (LoadMoreListener) mModel.getExtra_info();

                // If the listener's target is not an MIARecyclerView, no listeners are hooked and
                // no load can be triggered.
                if (loadMoreListener.onLoadMoreTargetRequested() instanceof MIARecyclerView) {
                    MIARecyclerView target = (MIARecyclerView) loadMoreListener.onLoadMoreTargetRequested();

                    // Adapter and layout manager are captured once here; the casts throw if the
                    // target uses other types, and later null checks guard against missing ones.
                    final MIARecyclerViewAdapter adapter = (MIARecyclerViewAdapter) ((RecyclerView) (target)).getAdapter();
                    final MIARecyclerViewLayoutManager layoutManager = (MIARecyclerViewLayoutManager) ((RecyclerView) (target)).getLayoutManager();

                    ((RecyclerView) (target)).addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            // Only a scroll that has fully stopped asks targetHasReachedBottom
                            // whether to load.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                targetHasReachedBottom();
                            }
                        }
                    });


                    ((RecyclerView) (target)).addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                        @Override
                        public void onChildViewAttachedToWindow(View view) {

                            //A newly attached view could be the load-more footer

                            if (loading) {
                                return;
                            }
                            if (locked) {
                                return;
                            }

                            if (layoutManager == null) {
                                return;
                            }
                            if (adapter == null) {
                                return;
                            }
                            if (adapter.getItemCount() <= 0) {
                                return;
                            }

                            // Example: with 21 items the footer is at index 20; if the last
                            // visible position is 20 the check passes, and if it is 19 the method
                            // returns.
                            int index = layoutManager.findLastVisibleItemPosition();
                            if (index != ((RecyclerView) (target)).getAdapter().getItemCount() - 1) {
                                    /*
                                    Last visible element of list is not the last view of the list
                                     */
                                return;
                            }

                            String uid = "";
                            try {
                                // Reads the target adapter's row at that index; any missing array
                                // or row throws, which is caught and leaves uid empty, so it
                                // cannot match.
                                uid = adapter.getDataProvider().getModel().optJSONArray("data").optJSONObject(index).optString("uniqueid");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (uid == null) {
                                return;
                            }

                            // Calls onLoadMore directly, without the hasReachedBottom and
                            // needsLoadMore checks of targetHasReachedBottom and without setting
                            // loading.
                            if (uid.equalsIgnoreCase(unique_id)) {
                                //the load-more footer is the last visible item

                                loadMoreListener.onLoadMore();
                            }
                        }

                        @Override
                        public void onChildViewDetachedFromWindow(View view) {

                            // Runs only while locked and not loading, e.g. after "lockLoadMore"
                            // followed by "buildLoadMoreItem", which clears loading alone.
                            if (loading) {
                                return;
                            }
                            if (!locked) {
                                return;
                            }
                            if (layoutManager == null) {
                                return;
                            }
                            if (adapter == null) {
                                return;
                            }

                            // Same last-row test as on attach; only the footer being last after a
                            // detach releases the lock.
                            int index = layoutManager.findLastVisibleItemPosition();
                            if (index != ((RecyclerView) (target)).getAdapter().getItemCount() - 1) {
                                    /*
                                    Last visible element of list is not the last view of the list
                                     */
                                return;
                            }
                            String uid = "";
                            try {
                                uid = adapter.getDataProvider().getModel().optJSONArray("data").optJSONObject(index).optString("uniqueid");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (uid == null) {
                                return;
                            }

                            if (uid.equalsIgnoreCase(unique_id)) {
                                //the load-more footer is the last visible item

                                locked = false;
                            }
                        }
                    });
                }
            }
        } else if (evt.compareToIgnoreCase("buildLoadMoreItem") == 0) {
            // Clears loading but keeps locked, and replies to the sender with this component as
            // the extra info.
            loading = false;

            MessageModel outputModel = new MessageModel();
            outputModel.setExtra_info(this);
            return outputModel;

        } else if (evt.compareToIgnoreCase("unlockLoadMore") == 0) {
            locked = false;
            loading = false;
        } else if (evt.compareToIgnoreCase("lockLoadMore") == 0) {
            loading = true;
            locked = true;
        }
        return null;
    }


    /**
     * All three checks must pass; loading is set before onLoadMore so the attach listener cannot
     * send a second request until "buildLoadMoreItem" or "unlockLoadMore" clears it.
     */
    private void targetHasReachedBottom() {
        if (loadMoreListener == null) {
            return;
        }
        if (!loadMoreListener.hasReachedBottom()) {
            return;
        }
        if (!loadMoreListener.needsLoadMore(null)) {
            return;
        }

        loading = true;

        loadMoreListener.onLoadMore();
    }
}
