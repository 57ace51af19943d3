/*
 * Runs a favorites feature as a component with no UI of its own. It reads its settings from the
 * component's "args" JSON, finds the list, data source, no-data, detail and instance-segue
 * components by id in its container, and builds a FavoritesStorage on the configured path and
 * uniqueness field. Named receptors come in and trigger loads, toggles, deletions and lookups on
 * that storage. The results go out as named signals. The field data caches the last list loaded
 * from storage and is what the list component and the delayed dictionaries signal receive. Add and
 * remove toggles show a confirmation dialog, and the related signals fire only when the user taps
 * its button.
 */
package com.zentetix.miacore.components.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADataSource;
import com.zentetix.miacore.components.MIADetailSegueComponent;
import com.zentetix.miacore.components.MIANoDataViewComponent;
import com.zentetix.miacore.components.MIASegueToInstanceComponent;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.MIARecyclerViewComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.ReceptorNotImplementedException;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each pair links an incoming name to the method of the same name below, for example
 * "fav.delete_item_at_index" to deleteItemAt.
 */
@Receptors({
        @Receptor({"update_list", "updateList"}),
        @Receptor({"fav.emit_faves_dictionaries", "emitDictionaries"}),
        @Receptor({"fav.perform_action", "performAction"}),
        @Receptor({"fav.delete_item_at_index", "deleteItemAt"}),
        @Receptor({"fav.action_from_content", "actionFromContent"}),
        @Receptor({"r_contains_id", "onContainsId"})
})
@Signals({
        // Each pair links an outgoing name to the key passed to fireSignal in this class, for
        // example "fav.faves" to "onFaves".
        @Signal({"fav.container_did_load", "onDidLoad"}),
        @Signal({"fav.data_saved", "onDataSaved"}),
        @Signal({"fav.faves", "onFaves"}),
        @Signal({"fav.dictionaries", "onDictionaries"}),
        @Signal({"s_queried_fave", "onQueriedFave"}),
        @Signal({"s_updated", "onUpdated"})
})
public class MIAFavorites extends MIABaseComponent {

    private String list_component_id = "";
    private String data_source_id = "";
    // Compared to "passive" without regard to case; when it matches, onComponentsReady does not
    // push data into the list component.
    private String behaviour = "";
    private String no_result_director_id = "";
    private String fave_removed_message = "";
    private String uniqueness_field = "";
    private int save_action_tag = 0;
    private String fave_saved_message = "";
    private String detail_segue_id = "";
    private String storage_path = "";
    private int segue_to_instance_id = 0;

    private FavoritesStorage favoritesStorage;

    // Stays null until the first load from storage; deleteItemAt indexes into this cached list,
    // not into a fresh read.
    private JSONArray data = null;

    // Becomes true after the first onComponentsReady, so onResume and paged-navigation re-enable
    // refresh the list only from then on.
    private boolean alreadyStarted = false;

    private MIADataSource miaDataSource;
    private MIASegueToInstanceComponent miaSegueToInstanceComponent;
    private MIARecyclerViewComponent miaRecyclerViewComponent;
    private MIANoDataViewComponent miaNoDataViewComponent;
    private MIADetailSegueComponent miaDetailSegueComponent;

    // Bound to the main looper, so the delayed dictionaries signal is sent on the UI thread.
    private Handler handler = new Handler(Looper.getMainLooper());
    // Reads the field data when it runs, not when it is posted, so it sends whatever list is
    // loaded 500 ms after the post.
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            fireSignal("onDictionaries", data);
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // DEFINING THE VARIABLES

        try {
            // Each setting is read in its own try block, so a missing "args" object or a bad value
            // leaves only that field at its default and the rest are still read.
            list_component_id = getComponent().optJSONObject("args").optString("list_component_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            data_source_id = getComponent().optJSONObject("args").optString("data_source_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            behaviour = getComponent().optJSONObject("args").optString("behaviour");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            no_result_director_id = getComponent().optJSONObject("args").optString("no_result_director_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            fave_removed_message = getComponent().optJSONObject("args").optString("fave_removed_message");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            uniqueness_field = getComponent().optJSONObject("args").optString("uniqueness_field");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            String s = getComponent().optJSONObject("args").optString("save_action_tag");
            // Parsed as a float and then truncated, so "3" and "3.0" both give 3 and "3.9" gives
            // 3; text that does not parse leaves 0.
            save_action_tag = (int) Float.parseFloat(s);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            fave_saved_message = getComponent().optJSONObject("args").optString("fave_saved_message");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            detail_segue_id = getComponent().optJSONObject("args").optString("detail_segue_id");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            storage_path = getComponent().optJSONObject("args").optString("storage_path");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            String s = getComponent().optJSONObject("args").optString("segue_to_instance_id");
            segue_to_instance_id = (int) Float.parseFloat(s);
        } catch (Exception e) {
            e.printStackTrace();
        }


        alreadyStarted = false;


        // The casts assume each configured id names a component of the matching type.
        miaRecyclerViewComponent = (MIARecyclerViewComponent) getMiaBaseContainer().getComponentById(list_component_id);
        miaDataSource = (MIADataSource) getMiaBaseContainer().getComponentById(data_source_id);
        miaNoDataViewComponent = (MIANoDataViewComponent) getMiaBaseContainer().getComponentById(no_result_director_id);
        miaDetailSegueComponent = (MIADetailSegueComponent) getMiaBaseContainer().getComponentById(detail_segue_id);
        // The numeric id is turned back into text for the lookup, so "7.0" in args looks up "7".
        miaSegueToInstanceComponent = (MIASegueToInstanceComponent) getMiaBaseContainer().getComponentById(segue_to_instance_id + "");

        favoritesStorage = new FavoritesStorage(getContext(), storage_path, uniqueness_field);

        // Readiness is reported first, then the load signal goes out with no payload.
        componentIsReady();
        fireSignal("onDidLoad", null);

    }


    @Override
    public void onStart() {
        super.onStart();
        // Loads the cached list before any receptor or onComponentsReady uses it.
        updateFavorites();
    }


    @Override
    public Object onMessageReceived(String senderId, String message, Object data) {

        // If the payload is not a MessageModel, an empty model is used, and its trigger event
        // decides the branch.
        MessageModel model = new MessageModel();
        if (data instanceof MessageModel) {
            model = (MessageModel) data;
        }

        String trigger_event = model.getTrigger_event();

        // A "removeFav" event removes the favorite whose id is the extra info, but only when that
        // extra info is a String, and then reloads the cached list.
        if (trigger_event.equalsIgnoreCase("removeFav")) {

            if (model.getExtra_info() != null && model.getExtra_info() instanceof String) {
                String favId = model.getExtra_info().toString();
                favoritesStorage.removeFavoriteById(favId);
                this.data = favoritesStorage.getFavorites();
            }

        } else if (trigger_event.equalsIgnoreCase("isFavorites")) {
            // Any "isFavorites" event answers "YES"; every other event returns null.
            return "YES";
        }

        return null;
    }


    @Override
    public void onEnabledFromPagedNavigation() {
        super.onEnabledFromPagedNavigation();
        if (alreadyStarted) {
            this.onComponentsReady();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (alreadyStarted) {
            this.onComponentsReady();
        }
    }


    @Override
    public void onComponentsReady() {
        // Reloads from storage and sends signals before the list component is given the refreshed
        // data.
        updateList(null);

        if (miaRecyclerViewComponent != null && !behaviour.equalsIgnoreCase("passive")) {
            miaRecyclerViewComponent.setDataExternally(this.data);
        }

        alreadyStarted = true;
    }


    @Override
    public boolean hasUI() {
        return false;
    }


    // Errors while loading are printed and the previous cached list is kept.
    private void updateFavorites() {
        try {
            data = favoritesStorage.getFavorites();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // == RECEPTORS ==============


    private void updateList(Object data) {

        updateFavorites();
        fireSignal("onFaves", this.data);
        // Every call posts the runnable again, so each call leads to its own dictionaries signal
        // 500 ms later, after the immediate faves signal.
        handler.postDelayed(runnable, 500);

    }


    private void emitDictionaries(Object data) {

        updateFavorites();
        // Same as updateList but without the immediate faves signal.
        handler.postDelayed(runnable, 500);

    }


    private void performAction(Object data) {
        throw new ReceptorNotImplementedException(getClass().getSimpleName(), "performAction");
    }


    // Toggles membership: an object already stored under its uniqueness value is removed, and any
    // other object is added, each followed by its own confirmation dialog.
    private void actionFromContent(Object data) {

        if (data != null && data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;

            if (object.optString(uniqueness_field) != null) {

                if (favoritesStorage.isFavoriteById(object.optString(uniqueness_field))) {
                    favoritesStorage.removeFavoriteById(object.optString(uniqueness_field));
                    onRemoved(object);
                } else {
                    // The signals sent later carry this object as given, including any
                    // "attributeset" key that storage leaves out.
                    favoritesStorage.addFavorite(object);
                    onAdded(object);
                }

            }

        }

    }


    // Accepts a list position or a favorite object; for any other non-null payload nothing is
    // removed, but the update signal and list refresh still happen.
    private void deleteItemAt(Object data) {

        if (data == null) {
            return;
        }

        if (data instanceof Integer) {

            int pos = Integer.parseInt(data + "");
            if (pos < 0) {
                return;
            }

            // Positions refer to the cached list: with 3 cached entries, position 2 removes the
            // third and position 3 is ignored.
            if (this.data != null && this.data.length() > pos) {
                JSONObject ref = this.data.optJSONObject(pos);
                favoritesStorage.removeFavoriteByObject(ref);
            }

        } else if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            favoritesStorage.removeFavoriteByObject(object);
        }

        // Signals the change first, then reloads and resends the list.
        fireSignal("onUpdated", null);
        updateList(data);
    }


    // Sends the stored entry for the id, or null when none matches, so listeners can tell whether
    // the id is a favorite.
    private void onContainsId(Object data) {
        if (data != null && data instanceof String) {
            fireSignal("onQueriedFave", favoritesStorage.getFavoriteById(data.toString()));
        }
    }


    private void onAdded(final JSONObject jsonObject) {

        // The dialog is built and shown through runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                String message = fave_saved_message;
                message = StringUtils.localizeRaw(getContext(), message);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // When OK is tapped, the added object is sent as the queried favorite and
                        // as saved data, and then an update with no payload follows.
                        fireSignal("onQueriedFave", jsonObject);
                        fireSignal("onDataSaved", jsonObject);
                        fireSignal("onUpdated", null);

                        dialog.dismiss();
                    }
                });
                builder.show();

            }
        });

    }


    // Works like onAdded with the removed message, but it sends a null queried favorite and no
    // saved-data signal.
    private void onRemoved(JSONObject jsonObject) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                String message = fave_removed_message;
                message = StringUtils.localizeRaw(getContext(), message);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        fireSignal("onQueriedFave", null);
                        fireSignal("onUpdated", null);

                        dialog.dismiss();
                    }
                });
                builder.show();

            }
        });

    }

}
