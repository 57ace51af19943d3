/*
 * Builds launch intents for the screens ("controllers") that `SettingsManager` loads from its
 * database, and keeps them in static lists that `makeIntents` keeps index-aligned. `createIntent`
 * resolves each controller name to a class through `Factory.of(Controller.class)`, copies every
 * map entry into extras, and stores the whole map as JSON under `CONTROLLER_FOR_PERMISSIONS`.
 * `getPermissionsFromString` scans that JSON for signs that location is needed. The
 * `…AfterPermissionRequests` methods ask `PermissionManager` for the resulting permissions, then
 * start the activity or replace the fragment inside the callback, and may finish the caller. Those
 * methods also record their arguments in shared instance fields.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class NavigationFactory {
    /**
     * Replaced by every constructor call, created lazily by `getInstance`, and settable directly
     * through `setInstance`.
     */
    private static NavigationFactory instance;
    public static String CONTROLLER_FOR_PERMISSIONS = "controller_for_permissions";
    public static String NAVIGATION_TYPE = "navigation_t";
    public static String NAVIGATION_TYPE_CONTROLLER = "navigation_t_ctr";
    /**
     * Static, so every instance shares one cache; after `makeIntents`, index i here matches index
     * i in `controllers`.
     */
    private static ArrayList<Intent> app_intents = new ArrayList<>();
    private static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = new CopyOnWriteArrayList<>();

    public NavigationFactory() {
        instance = this;
    }
    public static void setInstance(NavigationFactory instance) {
        NavigationFactory.instance = instance;
    }
    public static NavigationFactory getInstance() {
        if (instance == null) {
            instance = new NavigationFactory();
        }
        return instance;
    }

    public ArrayList<Intent> getAppIntents(Context context) {
        // Returns the cached list itself, so a caller that changes it changes the cache.
        if (app_intents != null && app_intents.size() > 0) {
            return app_intents;
        }
        return makeIntents(context);
    }
    public void prepare(Context context) {
        // Always rebuilds from the database and discards the previous cache.
        makeIntents(context);
    }

    public Intent getIntent(Context context, int position) {
        if (app_intents == null || app_intents.size() == 0) {
            makeIntents(context);
        }
        // Throws `IndexOutOfBoundsException` when `position` is outside the list, including when
        // no controller produced an intent.
        return app_intents.get(position);
    }

    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getControllers(Context context) {
        if (controllers == null || controllers.size() == 0) {
            prepare(context);
        }
        return controllers;
    }
    /**
     * Only controllers whose intent could be built are kept. For example, if the database returns
     * 4 controllers and one class name does not resolve, both lists end with 3 entries in matching
     * order. If the database returns null or an empty list, `controllers` keeps that result and
     * `app_intents` stays empty.
     */
    private ArrayList<Intent> makeIntents(Context context) {
        app_intents = new ArrayList<>();
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> allTabs = new CopyOnWriteArrayList<>();
        SettingsManager.createInstance(context);
        controllers = SettingsManager.getInstance().getAllControllersFromDB();
        if (controllers != null && controllers.size() > 0) {
            for (ConcurrentHashMap<String, String> map : controllers) {
                Intent intent = createIntent(context, map);
                if (intent != null) {
                    app_intents.add(intent);
                    allTabs.add(map);
                }
            }
            controllers = allTabs;
        }
        return app_intents;
    }
    public ConcurrentHashMap<String, String> getTabBarControllerByIndex(int index) {
        // Works on a local copy, so a fallback read from the database is not stored back. That
        // fallback is the unfiltered database list, so its indices can differ from those used by
        // `getIntent`.
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = NavigationFactory.controllers;
        if (controllers == null || controllers.size() == 0) {
            controllers = SettingsManager.getInstance().getAllControllersFromDB();
        }
        if (controllers != null && controllers.size() > index) {
            return controllers.get(index);
        }
        return null;
    }
    public Intent getIntentByName(Context context, String android_controller) {
        // `SettingsManager` is created on first use so that the lookup below has an instance.
        if (SettingsManager.getInstance() == null) {
            SettingsManager.createInstance(context);
        }
        ConcurrentHashMap<String, String> map = SettingsManager.getInstance().getControllerByName(android_controller);
        return createIntent(context, map);
    }
    public Intent getIntentByInstance(Context context, String instance) {
        if (SettingsManager.getInstance() == null) {
            SettingsManager.createInstance(context);
        }
        ConcurrentHashMap<String, String> map = SettingsManager.getInstance().getControllerByInstance(instance);
        return createIntent(context, map);
    }
    /**
     * Returns null when `context` or `map` is null, or when any step throws, such as an unknown
     * controller name; `makeIntents` drops null results.
     */
    public Intent createIntent(Context context, ConcurrentHashMap<String, String> map) {
        Intent intent = null;
        if (context != null && map != null) {
            String className = "";
            try {
                className = map.get("android_controller");
                Logger.onChannel(Channel.DEBUG, "# starting class name: " + className);
                intent = new Intent(context, Factory.of(Controller.class).getControllerClass(className));
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Utils.copyBundleValue(entry.getKey(), entry.getValue(), intent);
                }
                // The JSON copy of the full map is what `getPermissionsFromObject` later reads
                // back from the intent.
                Utils.copyBundleValue(CONTROLLER_FOR_PERMISSIONS, JSONParser.getInstance().encode(map), intent);
            } catch (Exception e) {
                Logger.onChannel(Channel.DEBUG, "# No Class For Name : " + className);
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * A container yields permissions from its encoded configuration, and an intent from the JSON
     * stored by `createIntent`; any other object, including a fragment that is not an
     * `MIABaseContainer`, yields an empty array.
     */
    public String[] getPermissionsFromObject(Object object) {
        String[] rv = new String[0];
        if (object instanceof MIABaseContainer) {
            MIABaseContainer container = (MIABaseContainer) object;
            rv = getPermissionsFromString(JSONParser.getInstance().encode(container.getConfiguration()));
        } else if (object instanceof Intent) {
            Object item = Utils.getBundleValue((Intent) object, CONTROLLER_FOR_PERMISSIONS);
            String conf = "";
            if (item != null) {
                conf = item.toString();
            }
            rv = getPermissionsFromString(conf);
        }
        return rv;
    }
    public String[] getPermissionsFromString(String conf) {
        ArrayList<String> permissions = new ArrayList<String>();
        boolean geoLoc = false;
        try {
            if (conf == null) {
                return new String[0];
            }
            if (conf.equalsIgnoreCase("")) {
                return new String[0];
            }

            // These substring checks run on the raw text before parsing, so a match anywhere,
            // including nested values, still requests location when the JSON parse below throws.
            if (conf.contains("mia.location.lat")) {
                geoLoc = true;
            }
            if (conf.contains("mia.location.lng")) {
                geoLoc = true;
            }
            if (conf.contains("geo_location")) {
                geoLoc = true;
            }
            JSONObject parsed = new JSONObject(conf);

            String key = "";
            // Only top-level keys are examined.
            for (Iterator keys = parsed.keys(); keys.hasNext(); ) {
                key = keys.next().toString();
                // `has_distance` counts when its value is "YES" or "1", with case ignored.
                if (key.equalsIgnoreCase("has_distance")
                        && parsed.optString(key).equalsIgnoreCase("YES")) {
                    geoLoc = true;
                } else if (key.equalsIgnoreCase("has_distance")
                        && parsed.optString(key).equalsIgnoreCase("1")) {
                    geoLoc = true;
                } else if (key.equalsIgnoreCase("android_controller")) {
                    // A controller name equal to the simple name of any of the three location
                    // activities also requires location.
                    if (parsed.optString("android_controller").equalsIgnoreCase(LocationsListActivity.class.getSimpleName())
                            || parsed.optString("android_controller").equalsIgnoreCase(LocationsOnMapActivity.class.getSimpleName())
                            || parsed.optString("android_controller").equalsIgnoreCase(LocationsHomeActivity.class.getSimpleName())) {
                        geoLoc = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (geoLoc) {
                // Location is the only permission added, so the result has zero or one element.
                // For example, {"has_distance":"1"} gives an array holding only the location
                // group.
                if (!permissions.contains(Manifest.permission_group.LOCATION)) {
                    permissions.add(Manifest.permission_group.LOCATION);
                }
            }
            String[] results = new String[permissions.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = permissions.get(i);
            }
            return results;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new String[0];
    }


    public void startFragmentAfterPermissionRequests(final Fragment caller, final Intent toStart) {
        if (caller == null) {
            return;
        }
        if (toStart == null) {
            return;
        }
        // These fields are overwritten by every gated call, while the callback uses the final
        // parameters, so a later call does not change a pending callback.
        fragment = caller;
        intent = toStart;
        PermissionManager.getInstance().buildRequest(fragment.getActivity(), getPermissionsFromObject(intent), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> names, ArrayList<Permission> trueRequests, ArrayList<Permission> falseRequests) {
                // The screen starts if any permission was granted, or if the granted and denied
                // counts are equal (including both zero, when nothing was requested), or if the
                // location group was among those requested. Because location is the only
                // permission requested, a denied location request still reaches the third branch
                // and starts the screen.
                boolean startActivity = false;
                if (trueRequests.size() > 0) {
                    startActivity = true;
                } else if (trueRequests.size() == falseRequests.size()) {
                    startActivity = true;
                } else {
                    if (names.contains(Manifest.permission_group.LOCATION)) {
                        startActivity = true;
                    }
                }
                if (startActivity) {
                    if (!NavigationHelper.isChildContainer(toStart)) {
                        // `setFlags` replaces any flags already on the intent.
                        toStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // Fallbacks in order: the fragment's own `startActivity`, which can fail when
                    // the fragment is detached, then the UI service, then the host activity.
                    try {
                        caller.startActivity(toStart);
                    } catch (Exception e) {
                        try {
                            UIServiceBaseActivity.getUIService().launchActivity(toStart);
                        } catch (Exception ex2) {
                            caller.getActivity().startActivity(toStart);
                        }
                    }
                    // The host activity closes only when neither it nor the target is a child
                    // container and it is not the dashboard.
                    if (!NavigationHelper.isChildContainer(caller.getActivity()) && !NavigationHelper.isChildContainer(toStart) && !(caller.getActivity() instanceof DashBoardActivity)) {
                        caller.getActivity().finish();
                    }
                }
            }
        });
    }

    public void startActivityAfterPermissionRequests(final Activity caller, final Intent toStart) {
        if (caller == null) {
            return;
        }
        if (toStart == null) {
            return;
        }
        activity = caller;
        intent = toStart;
        // The permission request is built from the JSON that `createIntent` stored under
        // `CONTROLLER_FOR_PERMISSIONS`; an intent without it requests nothing, and the screen
        // starts through the equal-count branch.
        PermissionManager.getInstance().buildRequest(activity, getPermissionsFromObject(intent), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> names, ArrayList<Permission> trueRequests, ArrayList<Permission> falseRequests) {
                boolean startActivity = false;
                if (trueRequests.size() > 0) {
                    startActivity = true;
                } else if (trueRequests.size() == falseRequests.size()) {
                    startActivity = true;
                } else {
                    if (names.contains(Manifest.permission_group.LOCATION)) {
                        startActivity = true;
                    }
                }
                if (startActivity) {
                    if (!NavigationHelper.isChildContainer(toStart)) {
                        toStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    caller.startActivity(toStart);
                    // as UIService.launchActivity, the login follows a screen that needs one
                    if (UIServiceBaseActivity.getUIService() != null) {
                        UIServiceBaseActivity.getUIService().launchLoginIfNeeded(toStart);
                    }
                    // a root screen gives way to the next one, but the dashboard stays under its entries
                    if (!NavigationHelper.isChildContainer(caller) && !NavigationHelper.isChildContainer(toStart) && !(caller instanceof DashBoardActivity)) {
                        caller.finish();
                    }
                }

            }
        });
    }

    public void startActivityForResultAfterPermissionRequests(final Activity caller, final Intent toStart, final int resultCode) {
        if (caller == null) {
            return;
        }
        if (toStart == null) {
            return;
        }
        activity = caller;
        intent = toStart;
        // The stored value is the one passed as the request code to `startActivityForResult`.
        this.resultCode = resultCode;
        PermissionManager.getInstance().buildRequest(activity, getPermissionsFromObject(intent), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> names, ArrayList<Permission> trueRequests, ArrayList<Permission> falseRequests) {
                boolean startActivity = false;
                if (trueRequests.size() > 0) {
                    startActivity = true;
                } else if (trueRequests.size() == falseRequests.size()) {
                    startActivity = true;
                } else {
                    if (names.contains(Manifest.permission_group.LOCATION)) {
                        startActivity = true;
                    }
                }
                if (startActivity) {
                    if (!NavigationHelper.isChildContainer(toStart)) {
                        toStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    caller.startActivityForResult(toStart, resultCode);
                    // a root screen gives way to the next one, but the dashboard stays under its entries
                    if (!NavigationHelper.isChildContainer(caller) && !NavigationHelper.isChildContainer(toStart) && !(caller instanceof DashBoardActivity)) {
                        caller.finish();
                    }
                }
            }
        });
    }

    /**
     * The most recent caller and target, as recorded by the gated methods; one set is shared by
     * all of them on this instance.
     */
    private Activity activity;
    private FragmentActivity fragmentActivity;
    private Fragment fragment;
    private Intent intent;
    private Context context;
    private int containerId;
    private Service service;
    private int resultCode;
    public void replaceFragmentAfterPermissionRequests(final FragmentActivity caller, final int containerId, final Fragment toStart) {
        if (caller == null) {
            return;
        }
        if (toStart == null) {
            return;
        }
        fragmentActivity = caller;
        this.containerId = containerId;
        fragment = toStart;
        // Permissions come from the fragment only when it is an `MIABaseContainer`; for any other
        // fragment the request is empty, and the replace still runs.
        PermissionManager.getInstance().buildRequest(fragmentActivity, getPermissionsFromObject(fragment), new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> names, ArrayList<Permission> trueRequests, ArrayList<Permission> falseRequests) {
                boolean startActivity = false;
                if (trueRequests.size() > 0) {
                    startActivity = true;
                } else if (trueRequests.size() == falseRequests.size()) {
                    startActivity = true;
                } else {
                    if (names.contains(Manifest.permission_group.LOCATION)) {
                        startActivity = true;
                    }
                }
                if (startActivity) {
                    try {
                        // `commit` throws after the activity has saved its state, so the
                        // replacement is retried with `commitAllowingStateLoss`.
                        caller.getSupportFragmentManager().beginTransaction().replace(containerId, toStart).commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        caller.getSupportFragmentManager().beginTransaction().replace(containerId, toStart).commitAllowingStateLoss();
                    }
                    // The login check runs only under menu navigation.
                    if (!NavigationHelper.isMenuNavigation()) {
                        return;
                    }
                    try {
                        // The UI service handles the login check when it is available; if it is
                        // missing or throws, the same check runs inline below.
                        UIServiceBaseActivity.getUIService().launchLoginIfNeeded(caller.getIntent());
                    } catch (Exception ex1) {
                        if (caller.getIntent() != null) {
                            Object internalObject = Utils.getBundleValue(caller.getIntent(), "has_login");
                            Object externalObject = Utils.getBundleValue(caller.getIntent(), "has_internal_login");
                            String s1 = "";
                            if(internalObject != null)
                                s1 = internalObject.toString();
                            String s2 = "";
                            if(externalObject != null)
                                s2 = externalObject.toString();
                            boolean hasLogin = false;
                            // Login is required when either extra's text is "YES", with case
                            // ignored.
                            if (s1.equalsIgnoreCase("YES") || s2.equalsIgnoreCase("YES")) {
                                hasLogin = true;
                            }
                            int legth = SessionProvider.getSessionToken(caller).length();
                            // True when the session token has at most one character. For example,
                            // "" gives length 0, so with a login flag set the login screen opens.
                            boolean hasToken = (legth <= 1);
                            if (hasLogin && hasToken) {
                                Intent toLogin = new Intent(caller, Factory.of(Controller.class).getControllerClass("LoginViewController"));
                                if (!NavigationHelper.isChildContainer(caller) && NavigationHelper.isMenuNavigation()) {
                                    // Marks the login screen with `isNotChild` when the caller is
                                    // a root screen under menu navigation.
                                    Utils.copyBundleValue("isNotChild", true, toLogin);
                                }
                                toLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", toLogin);
                                caller.startActivity(toLogin);
                            }
                        }
                    }
                }
            }
        });
    }
}
