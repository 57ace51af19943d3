package com.zentetix.miacore.components;

import com.zentetix.miacore.components.models.MessageModel;

import org.json.JSONObject;

/**
 * Opens the detail page of a selected row. It is a segue to an instance whose target may come
 * from the row itself: a row carrying "ctrl_instance_id" (or "instance_id") opens that page,
 * any other row opens args.ctrl_instance_id. The row is passed to the page as its context.
 */
public class MIADetailSegueComponent extends MIASegueToInstanceComponent {

    @Override
    public Object onMessageReceived(String sender, String sender_name, Object message) {
        if (message instanceof MessageModel
                && ((MessageModel) message).getTrigger_event().equalsIgnoreCase("dispatch_segue")
                && ((MessageModel) message).getMessage() instanceof JSONObject) {
            JSONObject row = (JSONObject) ((MessageModel) message).getMessage();
            String target = row.optString("ctrl_instance_id", row.optString("instance_id"));
            if (target.length() == 0 && getComponent() != null && getComponent().optJSONObject("args") != null)
                target = getComponent().optJSONObject("args").optString("ctrl_instance_id");
            super.onMessageReceived(sender, sender_name, new MessageModel(target, null, "dispatchInstance"));
        }
        return super.onMessageReceived(sender, sender_name, message);
    }
}
