/*
 * Keeps static references to the visible activity and to the one that was visible when login was
 * last launched, plus three collections (an activity history, a list of pending push intents and a
 * map of level activities) that exist only between onBind and onUnbind. The static helpers check
 * those collections for null, so they do nothing while the service is unbound. Instance methods
 * start activities from the service context with FLAG_ACTIVITY_NEW_TASK, then read the started
 * intent's extras to decide whether to launch the login screen on top of it. Push intents are
 * queued by addPushToStack and launched once by showPushFromStack. Achievement dialogs are posted
 * to the visible activity's UI thread, guarded by a flag in that activity's intent extras.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class UIService extends Service {

    /**
     * Set to the visible activity each time launchLoginActivity starts the login screen, so
     * callers can later find the screen that login covered.
     */
    private static Activity activityUnderLogin;

    /**
     * Set from outside through setVisibleActivity; dialogs, external URLs and
     * startActivityForResult are all launched from this activity.
     */
    private static Activity visibleActivity;
    /**
     * Filled by registerActivity and emptied by unregisterActivity; it is null outside a binding.
     */
    private static Stack<Activity> history;
    /**
     * Although it is a Stack, showPushFromStack reads index 0, which is the earliest pushed
     * intent, because push appends to the end.
     */
    private static Stack<Intent> push;
    /**
     * Keyed by the activity's simple class name, so a second activity of the same class replaces
     * the first entry.
     */
    private static HashMap<String, Activity> levelStack;

    public class LocalUIServiceBinder extends Binder {
        
        UIService getService() {
            return UIService.this;
        }
        
    }


    @Override
    public IBinder onBind (Intent intent) {
        // Each bind creates fresh collections and drops whatever an earlier binding held.
        history = new Stack<>();
        push = new Stack<>();
        levelStack = new HashMap<>();
        return new LocalUIServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        history = null;
        push = null;
        levelStack = null;
        // Returning false asks the system not to call onRebind for later clients.
        return false;
    }


    public static void setActivityUnderLogin(Activity activity){
        activityUnderLogin = activity;
    }

    public static Activity getActivityUnderLogin(){
        return activityUnderLogin;
    }

    /**
     * Returns false when there is no visible activity, when it is finishing or when it already
     * shows a dialog. Otherwise it returns true once the dialog is scheduled, even if the dialog
     * is never shown or creating it throws.
     */
    public static boolean showActionDialog(final String title, final String message, final String value, final String animation_tmpl, final String ui_tmpl) {
        final Activity lastActivity = UIService.getVisibleActivity();

        if (lastActivity == null || lastActivity.isFinishing()) {
            return false;
        }

        else {
            // Only one achievement dialog per activity at a time
            if (Utils.hasBundleValue(lastActivity.getIntent(), "achievement_dialog_on")) return false;

            // The flag is set before the post, so a second call made before the runnable runs is
            // already refused.
            Utils.copyBundleValue("achievement_dialog_on", true, lastActivity.getIntent());
        }

        try {
            if (!lastActivity.isFinishing()) {
                lastActivity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        Logger.onChannel(Channel.DEBUG, "@ GENERATING AN ACHIEVEMENT DIALOG.");

                        AchievementDialog achievementDialog = new AchievementDialog(lastActivity, R.style.Theme_Dialog);
                        achievementDialog.setAnimation_tmpl(animation_tmpl);

                        // Null or empty title and message are not set, so the dialog keeps its own
                        // defaults.
                        if (title != null && title.length() > 0) achievementDialog.setTitle(title);
                        if (message != null && message.length() > 0) achievementDialog.setMsg(message);

                        achievementDialog.setUi_tmpl(ui_tmpl);
                        achievementDialog.setVal(value);
                        achievementDialog.addNewDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Clearing the flag on dismiss lets the next dialog appear on the
                                // same activity.
                                Utils.removeBundleValue(lastActivity.getIntent(), "achievement_dialog_on");
                            }
                        });

                        // Checked again because the activity can start finishing between the post
                        // and this run.
                        if (!lastActivity.isFinishing()) achievementDialog.show();
                    }

                });
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Finishes every activity held in levelStack and then empties it.
     */
    public static void clearLevelStack() {
        if (levelStack == null) {
            return;
        }
        if (levelStack != null && levelStack.size() > 0) {
            for (Map.Entry<String, Activity> entry : levelStack.entrySet()) {
                entry.getValue().finish();
            }
            levelStack.clear();
        }
    }

    /**
     * Finishes and removes every level activity except the visible one. Removing through the
     * iterator keeps the loop from failing with a concurrent modification.
     */
    public static void clearLevelStackUnderCurrent() {
        if (visibleActivity == null) return;
        if (levelStack == null) return;

        if (levelStack.size() > 0) {
            Iterator<Map.Entry<String, Activity>> iterator = levelStack.entrySet().iterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next().getValue();
                if (activity == visibleActivity) {
                    continue;
                }
                activity.finish();
                iterator.remove();
            }
        }
    }

    public static boolean launchExternalUrlFromService(HashMap<String, Object> data) {

        String target_url = "";
        try {
			// A missing "args" entry, or a value of another type, lands in the catch and leaves
			// target_url empty, so the method returns false.
			LinkedTreeMap<String, String> args = (LinkedTreeMap<String, String>) data.get("args");
			target_url = args.get("target_url");
		}
        catch (Exception e) {
			e.printStackTrace();
		}

        Logger.onChannel(Channel.DEBUG, "ExternalUrl : " + target_url);

        if (target_url == null || target_url.length() == 0) return false;

        Activity activity = UIService.getVisibleActivity();

        if (activity != null) {
            // The URL is opened as an ACTION_VIEW intent in a new task, started from the visible
            // activity; the method returns false when no activity is visible.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(target_url));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(browserIntent);
            return true;
        }
        return false;
    }

    /**
     * NEW_TASK is the default because a Service context has no task of its own to start an
     * activity in.
     */
    public void launchActivity(Intent intent) {
        if (intent == null) return;
        launchActivity(intent, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void launchActivity(final Intent intent, final int flag) {
        if (intent == null) {
            return;
        }

        // setFlags replaces any flags already on the intent.
        intent.setFlags(flag);
        startActivity(intent);

        // The target is started first and login afterwards, so the login screen opens above the
        // target.
        if (isLoginNeeded(intent)) {
            launchLoginActivity(false, true);
        }
    }

    /**
     * Requires a non-null intent and a visible activity, which receives the result.
     */
    public void launchActivityForResult(final Intent intent, final int requestCode) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        UIService.getVisibleActivity().startActivityForResult(intent, requestCode);

        if (isLoginNeeded(intent)) {
            launchLoginActivity(false, true);
        }
    }

    public static void setVisibleActivity(Activity activity) {
        visibleActivity = activity;
    }

    public static Activity getVisibleActivity() {
        return visibleActivity;
    }


    /**
     * Starts login only when the "app_std_require_login_at_startup" setting equals "yes" in any
     * case and the session has no token. params are passed on, so "fromSplash" selects the plain
     * login launch. Returns true when login was started.
     */
    public boolean checkStartLogin(Object... params) {
        String require_login_at_startup = IPConstants.getKeySafely("app_std_require_login_at_startup");

        if (require_login_at_startup != null && require_login_at_startup.compareToIgnoreCase("yes") == 0) {
            String user_token = SessionProvider.sessionManager(this).get(UserData.KEY_TOKEN);

            if (user_token == null || user_token.length() == 0) {
                launchLoginActivity(true, true, params);
                return true;
            }
        }
        return false;
    }

    public static void addPushToStack(Context ctx, String class_name, HashMap<String, String> map) {
        Class<?> className = null;
        Intent intent = null;

        Logger.onChannel(Channel.DEBUG, "# trying to find class for name : "+class_name);

        if (class_name != null && class_name.equalsIgnoreCase("componentcontainer")) {
            String instance = null;
            if(map != null)
                instance = map.get("controller_instance_id");

            // The intent may be null when the instance id is missing or unknown; it is still
            // queued, and showPushFromStack stops when it meets a null.
            intent = NavigationFactory.getInstance().getIntentByInstance(ctx, instance);

            if (intent != null && map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Utils.copyBundleValue(entry.getKey(), entry.getValue(), intent);
                }
            }

            addPushIntent(intent);
        }
        else {
            try {
                className = Factory.of(Controller.class).getControllerClass(class_name);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // An unresolved class name leaves the queue unchanged.
            if (className == null) return;

            intent = new Intent(ctx, className);

            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    Utils.copyBundleValue(entry.getKey(), entry.getValue(), intent);
                }
            }

            addPushIntent(intent);
        }
    }

    /**
     * Launches only the earliest queued intent and discards the rest. For example, after pushes A
     * and B, A is launched and B is dropped. When the earliest entry is null, the method returns
     * without clearing the rest.
     */
    public void showPushFromStack() {
        Intent intent = null;
        if (push == null || push.size() == 0) return;
        intent = push.remove(0);

        if (intent == null) return;

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchActivity(intent);
        push.clear();

    }

    public void launchLoginIfNeeded(final Intent intent) {
        if (isLoginNeeded(intent)) {
            launchLoginActivity(false, true);
        }
    }

    public void launchLoginActivity(boolean isDisabled, boolean closePrevious, Object... params) {

        // With "fromSplash" as the first param, login starts without the back, child or
        // close-previous extras.
        if (params != null && params.length > 0 && params[0] != null && params[0].toString().equalsIgnoreCase("fromSplash")) {
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(getApplicationContext(), "login_new");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityUnderLogin = UIService.getVisibleActivity();
            startActivity(intent);
        }
        else
        {
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(getApplicationContext(), "login_new");

            if (isDisabled)
                Utils.copyBundleValue("backDisabled", "YES", intent);

            // A child container, or any layout other than menu or dashboard navigation, gets the
            // string extra isChild "true". Menu and dashboard navigation get the boolean extra
            // isNotChild instead.
            if(NavigationHelper.isChildContainer(UIService.getVisibleActivity()))
                Utils.copyBundleValue("isChild", "true", intent);
            else if (NavigationHelper.isMenuNavigation() || NavigationHelper.isDashBoardNavigation())
                Utils.copyBundleValue("isNotChild", true, intent);
            else
                Utils.copyBundleValue("isChild", "true", intent);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extra is sent as the string "true" or "false", not as a boolean.
            Utils.copyBundleValue("closePreviousActivityOnBackPressed", closePrevious ? "true" : "false", intent);

            activityUnderLogin = UIService.getVisibleActivity();
            startActivity(intent);
        }
    }

    public boolean isLoginNeeded(Intent intent) {
        if (intent == null) return false;

        // An intent whose activity_name is FacebookRegistrationActivity, in any case, never needs
        // login.
        if (!Utils.hasBundleValue(intent, "activity_name") || Utils.getBundleValue(intent, "activity_name") == null ||
                !Utils.getBundleValue(intent, "activity_name").toString().equalsIgnoreCase("FacebookRegistrationActivity")) {
            Object hasLoginValue = Utils.getBundleValue(intent, "has_login");
            Object hasInternalLoginValue = Utils.getBundleValue(intent, "has_internal_login");

            String has_login = hasLoginValue != null ? hasLoginValue.toString() : "";
            String has_internal_login = hasInternalLoginValue != null ? hasInternalLoginValue.toString() : "";

            // For example, has_login "yes" with no stored login token gives true; the same intent
            // with a token gives false.
            boolean needs_login = has_login.equalsIgnoreCase("YES") || has_internal_login.equalsIgnoreCase("YES");
            boolean have_token = SessionProvider.haveLoginToken(this);

            return (needs_login && !have_token);
        }

        return false;
    }

    public static void registerActivity(Activity activity) {
        // Splash and sliding navigation activities are never recorded; they are matched by simple
        // class name, ignoring case.
        if (activity == null || activity.getClass().getSimpleName().equalsIgnoreCase(AppSplashActivity.class.getSimpleName()) ||
            activity.getClass().getSimpleName().equalsIgnoreCase(SlidingNavigationActivity.class.getSimpleName())) {
            return;
        }
        try {
            if (history != null) {
                history.push(activity);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addPushIntent(Intent intent) {
        if (push != null) {
            push.push(intent);
        }
    }

    public static void unregisterActivity(Activity activity) {
        if (history != null) {
            // removeElement drops only the first matching entry, so an activity pushed twice
            // leaves one copy behind.
            history.removeElement(activity);
        }
    }

    public static void addActivityToLevelStack(Activity activity) {
        try {
            if (levelStack != null) {
                levelStack.put(activity.getClass().getSimpleName(), activity);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * key must be the simple class name that addActivityToLevelStack used.
     */
    public static void removeActivityToLevelStack(String key) {
        if (levelStack != null) {
            levelStack.remove(key);
        }

    }

    /**
     * Reports 0 while unbound, when push is null.
     */
    public static int getPushSize() {
        return push != null ? push.size() : 0;
    }
}
