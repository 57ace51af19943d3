/*
 * Keeps an ordered list of items in a JSONArray and lets other components edit and query it
 * through receptors, answering with signals. Edits that change the list fire onDidUpdate with a
 * copy of the whole array rather than the live instance. An index chosen by set_index is consumed
 * by one replace or erase and then reset to the Integer.MAX_VALUE sentinel. Data sources reach the
 * list through onMessageReceived, which answers data requests by broadcasting the items as a
 * "dataChanged" message to every component targeting this one.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"push", "listPush"}),
        @Receptor({"pop", "listPop"}),
        @Receptor({"item_at", "getItemAt"}),
        @Receptor({"count", "getCount"}),
        @Receptor({"set_index", "setIndex"}),
        @Receptor({"replace", "listReplace"}),
        @Receptor({"erase", "listErase"}),
        @Receptor({"set_items", "setItems"}),
        @Receptor({"enumerate", "listEnumerate"}),
        @Receptor({"check", "listCheck"}),
        @Receptor({"remove", "listRemove"}),
        @Receptor({"ask_items", "askItems"}),
        @Receptor({"clean", "listClean"}),
        @Receptor({"append_items", "appendItems"}),
})
@Signals({
        @Signal({"items", "onItems"}),
        @Signal({"exists", "onExists"}),
        @Signal({"not_exists", "onNotExists"}),
        @Signal({"item", "onItem"}),
        @Signal({"did_update", "onDidUpdate"}),
        @Signal({"did_push_item", "onDidPushItem"}),
        @Signal({"did_pop_item", "onDidPopItem"}),
        @Signal({"did_remove_item", "onDidRemoveItem"}),
        @Signal({"item_count", "onItemCount"}),
        @Signal({"enumerated_item", "onEnumeratedItem"}),
        @Signal({"enumerated_index", "onEnumeratedIndex"}),
})
public class MIAList extends MIABaseComponent {
    
    // The list itself; seeded from args.items in onCreate and reassigned by set_items, setData,
    // pop, erase, remove and clean.
    private JSONArray array;
    // Position for the next replace or erase; Integer.MAX_VALUE means no position is selected.
    private int index;
    
    public MIAList() {
    
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        
        // Starts with no selection, so replace and erase do nothing until set_index succeeds.
        index = Integer.MAX_VALUE;
        
        // Falls back to an empty array when args, its items key, or an array value for items is
        // missing, so array is non-null after onCreate.
        if (getComponent().has("args") && getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").has("items")) {
            if (getComponent().optJSONObject("args").optJSONArray("items") != null) {
                array = getComponent().optJSONObject("args").optJSONArray("items");
            } else {
                array = new JSONArray();
            }
        } else {
            array = new JSONArray();
        }
        
        componentIsReady();
    }
    
    @Override
    public void onComponentsReady() {
    }
    
    @Override
    public Object onMessageReceived(String targetUid, String action, Object payload) {
        MessageModel msg = new MessageModel();
        
        if (payload instanceof MessageModel) {
            msg = (MessageModel) payload;
        }
        
        String message = msg.getTrigger_event();
        
        // When the DS asks me my data
        if (message.equalsIgnoreCase("dataRequested")) {
            Object extraInfo = msg.getExtra_info();
            // Extra info counts as true only when it is the string "TRUE" in any case; any other
            // value or type passes false.
            getDataAsMiaList(extraInfo != null && extraInfo instanceof String ? extraInfo.toString().equalsIgnoreCase("TRUE") : false);
            return true;
        } else if (message.equalsIgnoreCase("dispatch_segue")) {
            // Forwards the same message, renamed, to every component targeting this list's uid.
            msg.setTrigger_event("segue_perform_with_data");
            getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), msg);
            return null;
        } else if (message.equalsIgnoreCase("filterDataWithArgs")) {
            Object extraInfo = msg.getExtra_info();
            getDataAsMiaList(extraInfo != null && extraInfo instanceof String ? extraInfo.toString().equalsIgnoreCase("TRUE") : false);
            return true;
        } else if (message.equalsIgnoreCase("setData")) {
            // Only a JSONArray replaces the items; other payloads are ignored and no signal fires.
            if (msg.getMessage() != null && msg.getMessage() instanceof JSONArray) {
                array = (JSONArray) msg.getMessage();
            }
        } else if (message.equalsIgnoreCase("getData")) {
            // Returns the live array, not a copy, so changes made by the caller show up in this
            // list.
            return array == null ? new JSONArray() : array;
        }
        
        return null;
    }
    
    /**
     * Sends a copy of the list's items (an empty array when it has none), wrapped under "data",
     * as a "dataChanged" message to all components targeting this one.
     *
     * @param $shouldContinue passed along as the extra info of the message
     */
    private void getDataAsMiaList(boolean $shouldContinue) {
        MessageModel msg = new MessageModel();
        msg.setTrigger_event("getContext");
        if (array == null) {
            array = new JSONArray();
        }
        
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("data", JSONUtils.copyJSONArray(array));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The flag is carried as the message's extra info, beside the copied items under "data".
        MessageModel listDataMessage = new MessageModel(messageObj, ($shouldContinue), "dataChanged");
        getDispatcher().dispatchMessageToAllTargeting(getComponent().optString("uid"), listDataMessage);
    }
    
    private void listPush(Object obj) {
        // Appends without copying, then fires the pushed item and the updated copy, in that order.
        array.put(obj);
        fireSignal("onDidPushItem", obj);
        fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
    }
    
    private void listPop(Object obj) {
        Object lastItem = null;
        // On an empty list nothing is removed and onDidPopItem fires with null; for example,
        // [a,b,c] pops c and leaves [a,b].
        if (array != null && array.length() > 0) {
            lastItem = array.opt(array.length() - 1);
            array = JSONUtils.removeFromJSONArray(array, array.length() - 1);
        }
        
        fireSignal("onDidPopItem", lastItem);
        fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
    }
    
    private void getItemAt(Object obj) {
        int requestedIndex = -1;
        
        if (obj != null) {
            try {
                // The argument is parsed through its text, so both 2 and "2" work, while "2.0"
                // fails and counts as no index.
                requestedIndex = Integer.parseInt("" + obj.toString());
            } catch (Exception e) {
                requestedIndex = -1;
                e.printStackTrace();
            }
        }
        
        if (requestedIndex != -1) {
            // An index at or past the end fires nothing; with three items, "3" is ignored.
            if (requestedIndex < array.length()) {
                fireSignal("onItem", JSONUtils.copyJSONArray(array).opt(requestedIndex));
            }
        }
    }
    
    private void getCount(Object obj) {
        fireSignal("onItemCount", array != null ? array.length() : 0);
    }
    
    private void setIndex(Object newIndex) {
        int indexNumber = -1;
        
        if (newIndex != null) {
            try {
                indexNumber = Integer.parseInt("" + newIndex.toString());
            } catch (Exception e) {
                indexNumber = -1;
                e.printStackTrace();
            }
        }
        if (indexNumber != -1) {
            // Out-of-range values are dropped and the previous selection stays in place.
            if (indexNumber < array.length()) {
                index = indexNumber;
            }
        }
    }
    
    private void listReplace(Object params) {
        // Each guard returns without a signal; a replace needs an index set by set_index and a
        // non-null value.
        if (index == Integer.MAX_VALUE) return;
        
        if (params == null) return;
        
        if (index >= array.length()) return;
        
        try {
            array.put(index, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Clears the selection, so the next replace or erase needs a fresh set_index.
        index = Integer.MAX_VALUE;
        fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
    }
    
    private void listErase(Object params) {
        if (index == Integer.MAX_VALUE) return;
        
        // The parameter is only checked for null; the item at the selected index is removed
        // whatever that value is.
        if (params == null) return;
        
        if (index >= array.length()) return;
        
        array = JSONUtils.removeFromJSONArray(array, index);
        
        index = Integer.MAX_VALUE;
        fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
    }
    
    private void appendItems(Object params) {
        if (array == null) {
            array = new JSONArray();
        }
        
        if (params == null) return;
        
        // Only a JSONArray is appended, element by element; elements that are not objects throw in
        // getJSONObject and are skipped, so [{a},5,{b}] adds two items. Other input types fire no
        // signal.
        if (params instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) params).length(); i++) {
                try {
                    JSONObject currentItem = ((JSONArray) params).getJSONObject(i);
                    array.put(currentItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
        }
    }
    
    private void setItems(Object obj) {
        // Cleared first so any input that is not turned into an array below ends as an empty list.
        array = null;
        
        if (obj == null) {
            array = new JSONArray();
        }
        
        // A string is tried as an array, then as an object; if the first parse succeeds, the
        // second fails on the array text and obj stays the array.
        if (obj instanceof String) {
            try {
                obj = new JSONArray(obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                obj = new JSONObject(obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (obj instanceof JSONArray) {
            array = (JSONArray) obj;
        }
        
        if (obj instanceof JSONObject) {
            //Single value from rawdata!
            JSONObject objCopy = (JSONObject) obj;
            
            // A one-key object takes that key's array value, e.g. {"rows":[1,2]} gives [1,2]; with
            // more keys, or a value that is not an array, the list ends empty.
            if (objCopy.length() == 1) {
                try {
                    String key = (String) objCopy.keys().next();
                    array = objCopy.optJSONArray(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        
        if (array == null) {
            array = new JSONArray();
        }
        
        // Fires onDidUpdate even when the result is empty.
        fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
    }
    
    private void listEnumerate(Object obj) {
        // For each item, the item itself (not a copy) is signalled before its index, in list
        // order; nothing fires for an empty list.
        for (int i = 0; i < array.length(); i++) {
            fireSignal("onEnumeratedItem", array.opt(i));
            fireSignal("onEnumeratedIndex", i);
        }
    }
    
    private void listCheck(Object obj) {
        JSONObject lookup = null;
        
        if (obj == null) {
            fireSignal("onNotExists", lookup);
            return;
        }
        
        // A string must parse as a JSON object; any other type, or text that does not parse,
        // reports onNotExists with null.
        if (obj instanceof String) {
            try {
                lookup = new JSONObject(obj.toString());
            } catch (Exception e) {
                lookup = null;
            }
        } else if (obj instanceof JSONObject) {
            lookup = (JSONObject) obj;
        }
        
        if (lookup == null) {
            fireSignal("onNotExists", lookup);
            return;
        }
        
        for (int i = 0; i < array.length(); i++) {
            JSONObject current = array.optJSONObject(i);
            // Matching compares serialized text ignoring case; entries that are not JSON objects
            // are skipped.
            if (current != null && current.toString().equalsIgnoreCase(lookup.toString())) {
                fireSignal("onExists", lookup);
                return;
            }
        }
        
        fireSignal("onNotExists", lookup);
    }
    
    private void listRemove(Object obj) {
        if (obj == null) return;
        
        // Only JSON objects can be removed; the first entry whose serialized text matches,
        // ignoring case, is taken out, and no signal fires when none matches.
        if (obj instanceof JSONObject) {
            JSONObject incomingObject = (JSONObject) obj;
            int existsIndex = -1;
            
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    if (array.optJSONObject(i).toString().equalsIgnoreCase(incomingObject.toString())) {
                        existsIndex = i;
                        break;
                    }
                }
            }
            
            if (existsIndex != -1) {
                array = JSONUtils.removeFromJSONArray(array, existsIndex);
                fireSignal("onDidRemoveItem", incomingObject);
                fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
            }
        }
    }
    
    private void askItems(Object obj) {
        // Sends a copy of all items without changing the list.
        fireSignal("onItems", JSONUtils.copyJSONArray(array));
    }
    
    private void listClean(Object obj) {
        // Assigns a new array rather than emptying the old one, so an array handed out earlier by
        // getData keeps its items.
        array = new JSONArray();
        fireSignal("onDidUpdate", JSONUtils.copyJSONArray(array));
    }
    
    @Override
    public boolean hasUI() {
        return false;
    }
}
