package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Routes the segues a list asks for. A "dispatch_segue" message carries the selected row, whose
 * "segue_route" names a route ("#" when the row names none); args.routes maps each route to the
 * uid of the segue component that performs it, and "#" (or args.default_route) is used when the
 * route is unknown. The segue component's answer is returned to the sender.
 */
@Signals({
        @Signal({"segue_router.routed", "onRouted"})
})
public class MIASegueRouterComponent extends MIABaseComponent {

    private JSONObject routes = new JSONObject();
    private String defaultRoute = "#";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        JSONObject args = getComponent() != null ? getComponent().optJSONObject("args") : null;
        if (args != null) {
            if (args.optJSONObject("routes") != null)
                routes = args.optJSONObject("routes");
            if (args.optString("default_route").length() > 0)
                defaultRoute = args.optString("default_route");
        }
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    /**
     * The segue uid of the route, ignoring case; the default route's uid when the route has none.
     */
    String getSegueUid(String route) {
        if (route != null) {
            Iterator<String> keys = routes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equalsIgnoreCase(route))
                    return routes.optString(key);
            }
        }
        return routes.optString(defaultRoute, null);
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        if (!(message instanceof MessageModel))
            return null;
        MessageModel model = (MessageModel) message;
        if (!model.getTrigger_event().equalsIgnoreCase("dispatch_segue"))
            return null;

        String route = model.getMessage() instanceof JSONObject ? ((JSONObject) model.getMessage()).optString("segue_route", "#") : "#";
        String segueUid = getSegueUid(route);
        if (segueUid == null || segueUid.length() == 0)
            return null;

        fireSignal("onRouted", route);
        return getDispatcher().dispatchMessage(segueUid, model);
    }
}
