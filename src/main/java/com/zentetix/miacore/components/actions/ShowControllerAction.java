/*
 * Opens a controller screen, or a dialog, from an action's JSON. execute first handles
 * "mia.lc_card" actions that carry dialog fields: it shows a UIService dialog and stops. Otherwise
 * it finds an Intent by controller_instance_id, or else by controller_class through
 * NavigationFactory, then the controller Factory, then a table of known detail classes and name
 * fragments. It copies controller_context and controller_args into the Intent's extras, adds
 * isChild and a merged components_context string, and starts the Intent through NavigationFactory
 * when an Activity is known, or else through the plain Context. The Activity constructor registers
 * the Activity with UIService, and execute reads it back when the action was built from a Context.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.CourseDetailActivity;
import com.zentetix.miacore.core.EComProductDetailActivity;
import com.zentetix.miacore.core.EventDetailActivity;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.LocationDetailActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.NewsDetailActivity;
import com.zentetix.miacore.core.POIDetailActivity;
import com.zentetix.miacore.core.ProductDetailActivity;
import com.zentetix.miacore.core.ServiceDetailActivity;
import com.zentetix.miacore.core.StaffDetailActivity;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.core.VideoDetailActivity;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Use this action in order to
 * show Activities in context.
 */
public class ShowControllerAction extends BaseAction {

    /**
     * Create a Action instance.
     *
     * @param action   the action, with all arguments
     * @param activity the calling Activity, controller
     * @param callback an OnActionListener instance
     */
    public ShowControllerAction(JSONObject action, Activity activity, OnActionListener callback, DispatcherListener dispatcherListener) {
        super(action, activity, callback, dispatcherListener);
        // Registering the Activity here lets a later action built from a Context use it, because
        // execute falls back to UIService's visible Activity.
        UIService.setVisibleActivity(activity);
    }

    /**
     * Create a Action instance.
     *
     * @param action   the action, with all arguments
     * @param context  the calling Context
     * @param callback an OnActionListener instance
     */
    public ShowControllerAction(JSONObject action, Context context, OnActionListener callback, DispatcherListener dispatcherListener) {
        // This constructor does not register with UIService. When activity is null, execute fills
        // it from UIService.
        super(action, context, callback, dispatcherListener);
    }

    @Override
    public void execute() {

        // The dialog path needs from to equal "mia.lc_card" (ignoring case) and an args object
        // that holds a controller_args object.
        if(this.action!=null && this.action.optJSONObject("args")!=null &&
                this.action.optJSONObject("args").optJSONObject("controller_args")!=null &&
                this.action.optJSONObject("args").optString("controller_class")!=null &&
                this.action.optString("from")!=null && this.action.optString("from").equalsIgnoreCase("mia.lc_card")) {

            String ui_tmpl = this.action.optJSONObject("args").optJSONObject("controller_args").optString("ui_tmpl");
            String animation_tmpl = this.action.optJSONObject("args").optJSONObject("controller_args").optString("animation_tmpl");
            // message and custom_title go through StringUtils.localizeRaw. Missing fields read as
            // empty strings, because optString gives "" for absent keys.
            String message = StringUtils.localizeRaw(activity, this.action.optJSONObject("args").optJSONObject("controller_args").optString("message"));
            String title = StringUtils.localizeRaw(activity, this.action.optJSONObject("args").optJSONObject("controller_args").optString("custom_title"));
            String customTag = this.action.optJSONObject("args").optJSONObject("controller_args").optString("value");

            // The dialog is shown, without launching a controller, only when controller_args has
            // the template, animation and value fields, even empty ones.
            JSONObject dialogArgs = this.action.optJSONObject("args").optJSONObject("controller_args");
            // Without all three keys, the method falls through and launches a controller as usual.
            if(dialogArgs.has("ui_tmpl") && dialogArgs.has("animation_tmpl") && dialogArgs.has("value")) {
                UIService.showActionDialog(title, message, customTag, animation_tmpl, ui_tmpl);
                return;
            }
        }

        // For an action built from a Context, the Activity that UIService last saw as visible is
        // used, so the permission-aware launch below can run.
        if (this.activity==null && UIService.getVisibleActivity()!=null) {
            this.activity = UIService.getVisibleActivity();
        }

        JSONObject args = null;
        // Missing args become an empty object, so every later lookup finds nothing and both the
        // context and the args stay empty.
        if (this.action != null && this.action.has("args")) args = this.action.optJSONObject("args");
        else args = new JSONObject();

        JSONObject controllerContext = null;
        // controller_context takes precedence. Without it, controller_args also serve as the
        // context, so the same values reach the Intent twice and also go into components_context.
        if (args != null && args.has("controller_context")) controllerContext = args.optJSONObject("controller_context");
        else if (args != null && args.has("controller_args")) controllerContext = args.optJSONObject("controller_args");
        else
            controllerContext = new JSONObject();

        JSONObject controllerArgs = null;
        if (args != null && args.has("controller_args")) controllerArgs = args.optJSONObject("controller_args");
        else
            controllerArgs = new JSONObject();


        String className = null;
        // className stays null when controller_class is absent. Otherwise the name is mapped
        // through ClassUtils.convertFromLegacyName.
        if (args != null && args.has("controller_class")) className = ClassUtils.convertFromLegacyName(args.optString("controller_class"));

        String instance = null;
        if (args != null && args.has("controller_instance_id")) instance = args.optString("controller_instance_id");

        /* pick the intent to launch */
        Intent controllerIntent = null;
        // An instance id takes precedence over the class. If the lookup by instance throws, the
        // intent stays null and no class-based lookup is tried.
        if (instance != null) {
            Logger.onChannel(Channel.DEBUG, "# i have to launch an activity by component-instance");

            try {
                controllerIntent = NavigationFactory.getInstance().getIntentByInstance(this.activity, instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.onChannel(Channel.DEBUG, "# i have to launch an activity by component-class");

            try {
                // look the controller up by name
                controllerIntent = NavigationFactory.getInstance().getIntentByName(
                        this.activity,
                        ClassUtils.convertFromLegacyName(className)
                );
            } catch (Exception e) {
                // fall back to the controller factory
                try {
                    // The Factory is consulted only when getIntentByName throws. A null result
                    // with no exception goes straight to the table below. Any failure here is
                    // dropped and leaves the intent null.
                    controllerIntent = new Intent(
                            this.activity,
                            Factory.of(Controller.class).getControllerClass(ClassUtils.convertFromLegacyName(className))
                    );
                } catch (Exception e1) {}
            }

            // Exact matches against the known detail Activity class names come first. Then
            // substring checks run on the lower-cased name in the order written, and the first hit
            // wins. For example, "MyEComProductList" contains none of news, event, poi, location,
            // service or staff, so "ecomproduct" matches and picks
            // productdetailadvancedviewcontroller. "MyProductList" gets as far as "product" and
            // picks productdetailviewcontroller. With no match the intent stays null.
            if (controllerIntent == null) {
                if (className != null) {

                    if (className.equalsIgnoreCase(NewsDetailActivity.class.getName())) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("newsdetailviewcontroller"));
                    } else if (className.equalsIgnoreCase(EventDetailActivity.class.getName())) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("eventdetailviewcontroller"));
                    } else if (className.equalsIgnoreCase(POIDetailActivity.class.getName())) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("poidetailviewcontroller"));
                    } else if (className.equalsIgnoreCase(LocationDetailActivity.class.getName())) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("locationdetailadvancedviewcontroller"));
                    } else if (className.equalsIgnoreCase(ServiceDetailActivity.class.getName())) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("servicedetailviewcontroller"));
                    } else if (className.equalsIgnoreCase(StaffDetailActivity.class.getName())) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("staffdetailviewcontroller"));
                    } else if (className.equalsIgnoreCase(ProductDetailActivity.class.getName())) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("productdetailviewcontroller"));
                    } else if (className.equalsIgnoreCase(CourseDetailActivity.class.getName())) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("coursedetailviewcontroller"));
                    } else if (className.equalsIgnoreCase(EComProductDetailActivity.class.getName())) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("productdetailadvancedviewcontroller"));
                    } else if (className.equalsIgnoreCase(VideoDetailActivity.class.getName())) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("videodetailviewcontroller"));
                    } else if (className.toLowerCase().contains("news")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("newsdetailviewcontroller"));
                    } else if (className.toLowerCase().contains("event")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("eventdetailviewcontroller"));
                    } else if (className.toLowerCase().contains("poi")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("poidetailviewcontroller"));
                    } else if (className.toLowerCase().contains("location")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("locationdetailadvancedviewcontroller"));
                    } else if (className.toLowerCase().contains("service")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("servicedetailviewcontroller"));
                    } else if (className.toLowerCase().contains("staff")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("staffdetailviewcontroller"));
                    } else if (className.toLowerCase().contains("ecomproduct")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("productdetailadvancedviewcontroller"));
                    } else if (className.toLowerCase().contains("product")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("productdetailviewcontroller"));
                    } else if (className.toLowerCase().contains("course")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("coursedetailviewcontroller"));
                    } else if (className.toLowerCase().contains("advanced")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("productdetailadvancedviewcontroller"));
                    } else if (className.toLowerCase().contains("video")) {
                        controllerIntent = new Intent(this.activity, Factory.of(Controller.class).getControllerClass("videodetailviewcontroller"));
                    }


                }
            }
        }

        // Any exception while copying extras or starting the Activity is printed, and the action
        // ends there. execute makes no listener callback on any path.
        try {
            if (controllerContext != null && controllerIntent != null) {
                Iterator<String> keys = controllerContext.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = controllerContext.opt(key);
                    // Utils.copyBundleValue puts each context value into the Intent as an extra.
                    Utils.copyBundleValue(key, value, controllerIntent);
                }
            }

            // mark as child controller
            Utils.copyBundleValue("isChild", true, controllerIntent);

            // .. controller_args
            Utils.copyBundleValues(
                    HashMapUtils.linkedTreeMapToHashMap((LinkedTreeMap) JSONParser.getInstance().parse(controllerArgs.toString(), LinkedTreeMap.class)),
                    controllerIntent
            );

            // Before this point, isChild and controller_args were copied as extras after the
            // context values; the args are parsed to a LinkedTreeMap and converted to a HashMap.
            // The ContextManager receives the context first and the args second, and its JSON text
            // becomes components_context.
            com.zentetix.miacore.components.context.ContextManager ctxManager = new com.zentetix.miacore.components.context.ContextManager();
            ctxManager.addAll(controllerContext);
            ctxManager.addAll(controllerArgs);
            String componentsContext = ctxManager.get().toString();
            Utils.copyBundleValue("components_context", componentsContext, controllerIntent);

            // With an Activity, the launch goes through NavigationFactory's permission requests.
            // Otherwise the Context starts the Intent directly.
            if (activity != null)
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(activity, controllerIntent);
            else
                context.startActivity(controllerIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
