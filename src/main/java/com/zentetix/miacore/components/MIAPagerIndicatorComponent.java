/*
 * Builds its segment row in onCreateView, then waits for onComponentsReady so that the pager it
 * talks to exists. That step reads the titles from the pager's reply, rebuilds the TextView
 * segments kept in items, and sends loadPages. select keeps selected, the tags and the alpha in
 * step, and it is reached from taps, from r_index and once after building. Messages to the pager
 * go through the dispatcher to pagerUid, which falls back to the target uid.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The segmented navigator of a pager ("segmented_pager_navigator"), placed by the container above
 * the pages. Once all components are ready it asks the pager (args.pager_uid) for its titles,
 * makes one segment per title and has the pager load one page per segment; tapping a segment
 * shows its page. Segments are tagged "segment" and "selected_segment" for styling; r_index
 * selects a segment from outside, and the index leaves on "index".
 */
@Receptors({
        @Receptor({"r_index", "onIndex"})
})
@Signals({
        @Signal({"index", "onIndexChanged"})
})
public class MIAPagerIndicatorComponent extends MIABaseComponent {

    private LinearLayout segments;
    private final ArrayList<TextView> items = new ArrayList<>();
    private int selected = 0;
    private String pagerUid = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getComponent().optJSONObject("args") != null)
            pagerUid = getComponent().optJSONObject("args").optString("pager_uid");
        // A missing args object or pager_uid leaves the empty string, so the component's target
        // uid is used as the pager.
        if (pagerUid.length() == 0)
            pagerUid = onTargetUidRequested();

        segments = new LinearLayout(getContext());
        segments.setOrientation(LinearLayout.HORIZONTAL);
        segments.setGravity(Gravity.CENTER);
        segments.setTag("#");
        segments.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        styleComponent(segments);
        return segments;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        // The titles are the synchronous reply of dispatchMessage; anything but an ArrayList,
        // including null, leaves the row empty and sends no loadPages.
        Object titles = getDispatcher().dispatchMessage(pagerUid, new MessageModel(null, null, "getTitles"));
        if (!(titles instanceof ArrayList))
            return;
        buildSegments((ArrayList<?>) titles);

        // This runs after buildSegments because it counts items: three titles give
        // {"data":[{"index":0},{"index":1},{"index":2}]}.
        JSONObject pages = new JSONObject();
        try {
            JSONArray data = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                data.put(new JSONObject().put("index", i));
            }
            pages.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getDispatcher().dispatchMessage(pagerUid, new MessageModel(null, pages, "loadPages"));
    }

    private void buildSegments(ArrayList<?> titles) {
        // Clearing first keeps a repeated build from doubling the segments.
        segments.removeAllViews();
        items.clear();
        // This is 8 dp in pixels, for example 16 px at density 2.0.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.size(); i++) {
            final int index = i;
            TextView item = new TextView(getContext());
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            item.setText(StringUtils.localizeRaw(getContext(), String.valueOf(titles.get(i))));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index, true);
                }
            });
            // A width of 0 with weight 1 shares the row equally among the segments.
            segments.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            items.add(item);
        }
        // The first segment is highlighted and "index" fires with 0, but no page message goes to
        // the pager.
        select(0, false);
    }

    /**
     * Highlights the segment; a tap also moves the pager, which takes a plain Integer as the page
     * to show.
     */
    private void select(int index, boolean movePager) {
        // An out-of-range index, or any index while there are no segments, changes nothing and
        // fires nothing.
        if (index < 0 || index >= items.size())
            return;
        selected = index;
        for (int i = 0; i < items.size(); i++) {
            TextView item = items.get(i);
            item.setTag(i == selected ? "selected_segment" : "segment");
            item.setSelected(i == selected);
            item.setAlpha(i == selected ? 1.0f : 0.6f);
        }
        // Styling runs again so that the changed tags take effect.
        styleComponent(segments);
        if (movePager)
            getDispatcher().dispatchMessage(pagerUid, Integer.valueOf(index));
        // This fires for every accepted index, whether or not the pager was moved.
        fireSignal("onIndexChanged", index);
    }

    private void onIndex(Object index) {
        try {
            // Parsing as a float reads "2" and "2.0" alike as 2; a value equal to the current
            // selection is dropped, and text that is not a number is logged and ignored.
            int value = (int) Float.parseFloat(String.valueOf(index));
            if (value != selected)
                select(value, true);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        return null;
    }
}
