/*
 * Offers a list of sorting options in a dialog and reports the chosen option's value. onCreate
 * reads three ids, the options array and a starting index from the component args. The
 * list_sorter.show receptor then opens the dialog with localized labels. Choosing an option other
 * than the current one stores its index and fires onSend with its "value", and every choice then
 * asks the configured MIADataSource to reload.
 */
package com.zentetix.miacore.components;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.UXUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@Receptors({
        @Receptor({"list_sorter.show", "sorterShow"}),
})
@Signals({
        @Signal({"list_sorter.send", "onSend"}),

})
public class MIAListSorter extends MIABaseComponent {

    // The ids are read as text from args; a missing key gives the text "null", since opt returns
    // null and string concatenation renders it that way.
    private String navbarComponentId;
    private String navbarButtonId;
    private String datasourceComponentId;
    // Each entry supplies an "option" label for the dialog and a "value" for onSend.
    private JSONArray sortingOptions;
    // Index of the current choice; optInt gives 0 when the key is absent, and -1 is set only when
    // args itself is missing.
    private int defaultSortIndex;

    private String selectedSortingValue;

    public MIAListSorter() {
    
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        try {
            // With no args object the call throws and the id becomes null instead.
            navbarComponentId = "" + getComponent().optJSONObject("args").opt("navbar_component_id");
        } catch (Exception e) {
            navbarComponentId = null;
        }

        try {
            navbarButtonId = "" + getComponent().optJSONObject("args").opt("navbar_button_id");
        } catch (Exception e) {
            navbarButtonId = null;
        }

        try {
            datasourceComponentId = "" + getComponent().optJSONObject("args").opt("datasource_component_id");
        } catch (Exception e) {
            datasourceComponentId = null;
        }

        try {
            sortingOptions = getComponent().optJSONObject("args").optJSONArray("sorting_options");
        } catch (Exception e) {
            sortingOptions = null;
        }

        try {
            defaultSortIndex = getComponent().optJSONObject("args").optInt("default_sort_index");
        } catch (Exception e) {
            defaultSortIndex = -1;
        }

        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String targetUid, String action, Object
            payload) {
        return null;
    }
  
    @Override
    public boolean hasUI() {
        return false;
    }
  
    private void sorterShow(Object obj) {
        // Show the list dialog

        if (sortingOptions == null) {
            return;
        }
        // One label per option, in the same order, so the dialog's position maps straight back to
        // sortingOptions.
        CharSequence[] items = new CharSequence[sortingOptions.length()];
        for (int i = 0; i < sortingOptions.length(); i++) {
            JSONObject object = sortingOptions.optJSONObject(i);
            items[i] = StringUtils.localizeRaw(getContext(), object.optString("option"));
        }

        UXUtils.showListDialog(getActivity(), "<Sort Title Test: Localize!>", "<Sort Subtitle Test: Localize!>", items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the option already selected fires nothing: with the starting index 0,
                // tapping the first entry only reloads, while tapping the third stores 2 and sends
                // the third option's value.
                if(defaultSortIndex != which) {
                    defaultSortIndex = which;
                    JSONObject sortingObj = sortingOptions.optJSONObject(defaultSortIndex);
                    selectedSortingValue = sortingObj.optString("value");

                    fireSignal("onSend", selectedSortingValue);

                }
                // The datasource is reloaded whichever option was picked
                dialog.dismiss();
                reloadDataSource();
            }
        });
    }

    /**
     * Reloads the data source component set in the args, if it exists
     */
    private void reloadDataSource() {
        // Reload the proper datasource
        MIADataSource datasource = (MIADataSource) getMiaBaseContainer().getComponentById(datasourceComponentId);
        // No reload happens when the lookup by id returns null.
        if(datasource != null) {
            datasource.reloadDSExternally();
        }
    }
}
