package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.view.View;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.base.MIABaseComponent;

import org.json.JSONObject;

/**
 * A native control hosted by a "mia.uicontrol" component: ui_view_properties are the control's
 * args.ui_view_properties, ui_view_name its name (the key of the value it sends), ui_view_type
 * its args.ui_view_identifier, and component (ui_container_properties) the JSON of the hosting
 * component. Controls report through uiActions.
 */
public abstract class UIControl {

    protected Context context;
    protected JSONObject ui_view_properties;
    protected UIActions uiActions;
    protected String ui_view_name;
    protected String ui_view_type;
    protected JSONObject ui_container_properties;
    protected JSONObject component;
    protected MIADispatcher dispatcher;

    public UIControl(Context context, JSONObject ui_view_properties, UIActions uiActions, String ui_view_name, String ui_view_type, JSONObject ui_container_properties, MIADispatcher dispatcher) {
        this.context = context;
        this.ui_view_properties = ui_view_properties != null ? ui_view_properties : new JSONObject();
        this.uiActions = uiActions;
        this.ui_view_name = ui_view_name;
        this.ui_view_type = ui_view_type;
        this.ui_container_properties = ui_container_properties != null ? ui_container_properties : new JSONObject();
        this.component = this.ui_container_properties;
        this.dispatcher = dispatcher;
    }

    public abstract View getView();

    /**
     * The name the control's value is sent under.
     */
    public String getName() {
        return ui_view_name;
    }

    public abstract void styleView(MIABaseComponent baseComponent);

    /**
     * Messages sent to the hosting component are passed on here; the reply goes back to the
     * sender.
     */
    public abstract Object onMessageRecived(String sender, String senderName, Object message);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();
}
