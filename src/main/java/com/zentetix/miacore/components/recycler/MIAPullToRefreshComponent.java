/*
 * A headless component that takes over a SwipeRefreshLayout sent by one list component, forwards
 * each pull gesture to that list as a "startRefreshing" message, and stops the spinner on request.
 * The first "buildPullToRefresh" with a non-empty sender id claims the component, and later ones
 * are ignored. "pullToRefreshStopRefresh" and "errorCodeReceived" both post a stop to the main
 * thread.
 */
package com.zentetix.miacore.components.recycler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

public class MIAPullToRefreshComponent
        extends MIABaseComponent {

    /**
     * Empty until the first "buildPullToRefresh"; once non-empty, every later build request is
     * ignored.
     */
    private String listViewUid = "";
    private SwipeRefreshLayout swipeRefreshLayout;

    private Handler handler;
    private Runnable runnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        swipeRefreshLayout = null;

        setRetainInstance(true);

        componentIsReady();
    }


    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public Object onMessageReceived(String sender_id, String trigger_event, Object extra_parameter) {
        MessageModel mModel = new MessageModel();
        if (extra_parameter instanceof MessageModel) {
            mModel = (MessageModel) extra_parameter;
        }
        String evt = mModel.getTrigger_event();
        if (evt.equalsIgnoreCase("buildPullToRefresh")) {
            if (listViewUid != null && listViewUid.length() > 0) {
                return null;
            }

            // Stored before the extra is checked, so a build request without a SwipeRefreshLayout
            // still claims this component.
            listViewUid = mModel.getSender_component_id();

            if (mModel.getExtra_info() != null && mModel.getExtra_info() instanceof SwipeRefreshLayout) {
                swipeRefreshLayout = (SwipeRefreshLayout) mModel.getExtra_info();
                swipeRefreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.zentetix_color_primary),
                        getContext().getResources().getColor(R.color.zentetix_color_accent));
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        MessageModel mModelRefresh = new MessageModel();
                        mModelRefresh.setTrigger_event("startRefreshing");
                        // The list is told to refresh first, then the spinner is shown; it stays
                        // on until a stop message arrives.
                        getDispatcher().dispatchMessage(listViewUid, mModelRefresh);
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        } else if (evt.compareToIgnoreCase("pullToRefreshStopRefresh") == 0) {
            launchStopRefresh();
        } else if (evt.compareToIgnoreCase("errorCodeReceived") == 0) {
            launchStopRefresh();
        }
        return null;
    }


    /**
     * Handler and runnable are created once and reused; posting to the main looper lets a stop be
     * requested from any thread, and the null check covers a layout that was never supplied.
     */
    private void launchStopRefresh() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            };
        }

        handler.post(runnable);
    }
}
