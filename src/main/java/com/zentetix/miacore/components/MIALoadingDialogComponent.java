package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

/**
 * A progress wheel shown while the data source it targets loads ("loading_view"): visible from
 * the start, hidden when the data source answers with data ("dataChanged") or an error
 * ("errorCodeReceived"). The built-in r_show / r_hide receptors show and hide it from
 * junctions.
 */
public class MIALoadingDialogComponent extends MIABaseComponent {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout root = new FrameLayout(getContext());
        root.setTag("#");
        ProgressBar progress = new ProgressBar(getContext());
        progress.setIndeterminate(true);
        progress.setTag("progress");
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        styleComponent(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object data) {
        if (!(data instanceof MessageModel))
            return null;
        String event = ((MessageModel) data).getTrigger_event();
        if (event.equalsIgnoreCase("dataChanged") || event.equalsIgnoreCase("errorCodeReceived"))
            changeVisibilityOfRoot(View.GONE);
        return null;
    }
}
