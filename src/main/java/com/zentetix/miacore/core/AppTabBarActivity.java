/*
 * Runs the app's main tabbed screen: it builds one tab per navigation intent, shows each as an
 * item of a bottom navigation bar, and only switches tabs after a login check and any runtime
 * permission requests. onCreate sets up the views, NFC foreground-dispatch settings and the object
 * store, then either stores the wanted tab under TAB_INTENT_TO and starts the login controller, or
 * selects the stored tab. onStart binds to UIService and onStop unbinds and stops it. Until
 * onServiceConnected sets uiservice, startActivity parks its intent in pendingStartIntent, and the
 * connection callback replays it before showing any push detail and the startup controller. NFC
 * text records that arrive through onNewIntent are parsed as JSON actions, given execution
 * policies and executed.
 */
package com.zentetix.miacore.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.push.MIAPushNotificationProvider;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.widgets.bottomnavigationview.BottomNavigationViewNew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom TabActivity.
 * Customized to support the login UI flow requirements and Push Notifications flow
 */
@SuppressLint("InflateParams")
public final class AppTabBarActivity extends GenericTabActivity implements IPush, PackageComponents, ServiceConnection {

    /**
     * Object-store key under which assignLastTabIndex saves the index of the tab last chosen in
     * the navigator.
     */
    public static final String LAST_TAB_INDEX = "LAST_TAB_INDEX";
    /**
     * Object-store key for the tab to open after the login flow. assignTabIntentTo writes it and
     * resolveTabIntentTo reads and removes it. onCreate and onDestroy also remove it, so a value
     * left by another instance never picks the tab.
     */
    public static final String TAB_INTENT_TO = "TAB_INTENT_TO";

    /**
     * Set in onPause and cleared in onResume, so only a resume that follows a pause asks the UI
     * service to show queued pushes.
     */
    private boolean                     paused                      = false;
    /**
     * Static flag, set in onServiceConnected and cleared in onServiceDisconnected. startActivity
     * and startActivityForResult go through uiservice only while this flag is true and uiservice
     * is non-null.
     */
    public static boolean               uiServiceBound              = false;

    /**
     * static variables
     */
    public static Activity              instance;

    /**
     * Views looked up in onCreate right after setContentView. Every method that touches them must
     * run after that point.
     */
    private MIATabHost                  tabHost;
    private FrameLayout                 tabContent;
    private BottomNavigationViewNew     navigator;
    private CardView                    navigatorContainer;
    private MemCacheableImageView       bgContainer;

    /**
     * Local service object taken from the binder in onServiceConnected and nulled in
     * onServiceDisconnected.
     */
    public UIService                    uiservice;

    /**
     * Parsed from the "pushDetailParams" launch extra: "c" holds the controller name and "id" the
     * section id. It is nulled once launchPushNotificationActivity queues it, so each push is
     * shown once.
     */
    private HashMap<String, String>     pushDetailParams            = null;

    /**
     * Id of the controller instance to show at startup. onServiceConnected hands it to
     * startFirstActivity, which clears it after starting that controller.
     */
    private String                      show_at_startup_instance_id = null;

    private ImageManager                imageManager;
    /**
     * Tab intents in tab order. The navigator listener turns the selected item id into an index
     * and reads the intent at that position.
     */
    private ArrayList<Intent>           appIntents;

    /**
     * Filled by setTabSettings in tab order, so position i holds tab i's icon. The selection
     * listener swaps between this list and selectedIconKeys.
     */
    private List<BitmapDrawable>        idleIconKeys                = new ArrayList<>();
    private List<BitmapDrawable>        selectedIconKeys            = new ArrayList<>();

    // push notifications provider
    private MIAPushNotificationProvider     pushNotificationProvider;

    // NFC variables
    private NfcAdapter mNfcAdapter;
    /**
     * Targets this same activity with SINGLE_TOP and CLEAR_TOP, so a dispatched tag is delivered
     * through onNewIntent instead of creating a new instance.
     */
    private PendingIntent mPendingIntent;
    /**
     * Handed to enableForegroundDispatch in onResume. Stays null when the device lacks NFC or the
     * activity was opened from the tab bar; mNfcAdapter is then null as well and dispatch is
     * skipped.
     */
    private IntentFilter[] mIntentFilters;
    private String[][] mNFCTechLists;
    /**
     * Re-entry guard: onNewIntent returns at once while an earlier call is still processing tags.
     */
    private boolean onLoad;

    /**
     * Static reference returned by getAppTabBarActivity and passed to ClassUtils.getController. It
     * is cleared in onDestroy.
     */
    private static AppTabBarActivity mTabActivity;

    /**
     * Latest intent given to startActivity before the service was bound. A newer call overwrites
     * it; onServiceConnected launches it once and clears it.
     */
    private Intent pendingStartIntent;

    /**
     * Created in onCreate; it stores both LAST_TAB_INDEX and TAB_INTENT_TO.
     */
    private ObjectStore objectStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // reset some value
        paused = false;
        appIntents = null;
        pushDetailParams = null;
        show_at_startup_instance_id = null;

        // setting the provider for push notifications
        pushNotificationProvider = new MIAPushNotificationProvider(this, null);

        // set image manager
        imageManager = new ImageManager(this);

        // instance for content loader
        instance = this;

        // set the content for this activity
        setContentView(R.layout.tab_host);

        // set a static object
        mTabActivity = this;

        // get the density
        density = Utils.getDensity(mContext);

        // Tabbar version
        tabHost = (MIATabHost) findViewById(android.R.id.tabhost);
        tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
        navigator = (BottomNavigationViewNew) findViewById(R.id.navigator);
        navigatorContainer = (CardView) findViewById(R.id.navigator_container);
        // background_container receives the splash image chosen in setBackground.
        bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);

        // create the gps object
        gps = new GPSTracker(getActivity());

        // create the preference manager
        mAppPreference = AppPreference.getInstance(mContext);

        // create the object store
        objectStore = new ObjectStore(MIABundle.getInstance().getApplicationContext());

        // remove the stored object
        if (objectStore.contains(TAB_INTENT_TO)) {
            // A target left by an earlier instance is dropped here, so it cannot pick the starting
            // tab.
            objectStore.remove(TAB_INTENT_TO);
        }

        if (Utils.haveNFC(this)) {

            // NFC dispatch is prepared only when the launching intent lacks a "fromTabBar" extra
            // equal, ignoring case, to "fromTabBar".
            String fromTabBarValue = "";
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromTabBar")) {
                fromTabBarValue = getIntent().getExtras().getString("fromTabBar");
            }
            boolean fromTabBar = fromTabBarValue != null && fromTabBarValue.equalsIgnoreCase("fromTabBar");

            if (fromTabBar == false) {
                mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                // addDataType declares a checked exception, hence the try; if it were thrown,
                // mIntentFilters would stay null.
                try {
                    tech.addDataType("*/*");
                    mIntentFilters = new IntentFilter[] { tech };
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mNFCTechLists = new String[][] { new String[] { NfcV.class.getName(), NfcF.class.getName(), NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName() } };
            }
        }

        // onCreateContentView must run before the login decision, because it fills appIntents and
        // the navigator menu that resolveTabIntentTo selects into.
        setBackground();
        onCreateContentView();

        NavigationFactory navigationFactory = NavigationFactory.getInstance();
        // The intent of tab 0 decides the first screen. If it requires login and there is no
        // session, tab 0 is stored as the target and the login controller is started; otherwise
        // the stored target is resolved.
        Intent startActivityIntent = navigationFactory.getIntent(this, 0);

        // check if tab index is correct to be loaded
        boolean needsLogin = isLoginNeeded(startActivityIntent);

        if (needsLogin) {
            assignTabIntentTo(0);
            // This goes through the overridden startActivity. uiservice is still null during
            // onCreate, so the login intent is parked and launched from onServiceConnected after
            // onStart binds.
            launchLoginActivity(false);
        } else {
            // set the first tab
            resolveTabIntentTo();
        }
    }


    /**
     * Makes sure SettingsManager exists and reads the push parameters from the launching intent.
     * It then builds the tabs and listeners, and registers a callback that opens the push's
     * controller once push permission is answered.
     */
    private void onCreateContentView() {

        if (SettingsManager.getInstance() == null) {
            SettingsManager.createInstance(mContext);
        }

        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers = NavigationFactory.getInstance().getControllers(mContext);
        String sectionId, sectionName;
        sectionId = sectionName = null;
        int curTabIndex = 0;

        // Computed from all controllers in the settings; startFirstActivity uses it after the
        // service connects.
        show_at_startup_instance_id = ConfigurationUtils.getStartUpControllerInstanceId(this, SettingsManager.getInstance().getAllControllers());

        // The extra's string form is parsed as JSON into a map. The controller named by "c" is
        // looked up in the controller list to give curTabIndex, which stays 0 when no push extra
        // exists.
        if (Utils.hasBundleValue(getIntent(), "pushDetailParams")) {
            pushDetailParams = (HashMap) JSONParser.getInstance().parse(Utils.getBundleValue(getIntent(), "pushDetailParams").toString(), HashMap.class);

            sectionName = pushDetailParams.get("c");
            sectionId = pushDetailParams.get("id");
            curTabIndex = Utils.getControllerIndexInArray(controllers, sectionName);

            Logger.onChannel(Channel.DEBUG,"@ PUSH-NOTIFICATIONS: I'M TRYING TO SHOW A NOTIFICATION : sectionName : " + sectionName + ", sectionId : " + sectionId + ", curTabIndex : " + curTabIndex);
        }

        // to show the startup instance
        setTabs();
        addTabHostListeners();

        // The callback is registered only when the index fits the list, both "c" and "id" were
        // present, and the controller names a non-empty android_controller.
        if (controllers != null && controllers.size() > curTabIndex) {
            final ConcurrentHashMap<String, String> controller = controllers.get(curTabIndex);

            if (sectionId != null && sectionName != null && controllers != null && controllers.size() > 0 && controller != null && controller.size() > 0) {
                if (controller.containsKey("android_controller")) {

                    final String viewName = controller.get("android_controller");

                    Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: CHECKING " + viewName);

                    if (StringUtils.isNotEmpty(viewName)) {
                        Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: CREATING DIALOG " + viewName);

                        // checking permission after user has decided push permission
                        pushNotificationProvider.setOnAfterRequestCallback(new MIAPushNotificationProvider.OnAfterRequest() {
                            @Override
                            public void onRequested() {
                                LoyaltyManager.loyaltyCall(AppTabBarActivity.this, null, LoyaltyManager.CallType.DAILY_ACCESS);
                                TabActivity tab = getActivity();
                                if (tab != null) {
                                    onClickStartActivity(viewName);
                                }
                            }
                        });
                    }
                }
            }
        }

        // check and ask for permissions
        pushNotificationProvider.checkPermissions(this);

        // if permissions has been already granted
        if (pushNotificationProvider.permissionsHasGranted()) {
            // When permission was granted earlier, the daily-access call is made here; otherwise
            // the callback path makes it after the request.
            LoyaltyManager.loyaltyCall(this, null, LoyaltyManager.CallType.DAILY_ACCESS);
        }
    }

    /**
     * Set by each onClickStartActivity call. It is reset to null first, so when getController
     * throws ClassNotFoundException the permission lookup receives null.
     */
    private Intent controller;
    /**
     * Resolves the named controller from the settings database into an intent and attaches its
     * JSON under CONTROLLER_FOR_PERMISSIONS. It then requests that intent's permissions; the
     * stored push is launched only if the answer passes and the service is bound.
     */
    private void onClickStartActivity(String controllerName) {

        ConcurrentHashMap<String, String> controllerObj = null;
        controller = null;

        try {
            controllerObj = SettingsManager.getInstance().getControllerByNameFromDB(controllerName);
            controller = ClassUtils.getController(controllerObj, mTabActivity);
            String controllerJson = JSONParser.getInstance().encode(controllerObj);
            Utils.copyBundleValue(NavigationFactory.CONTROLLER_FOR_PERMISSIONS, controllerJson, controller);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        String[] permissions = NavigationFactory.getInstance().getPermissionsFromObject(controller);

        PermissionManager.getInstance().buildRequest(this, permissions, new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> requestedCodes, ArrayList<Permission> grantedPermissions, ArrayList<Permission> deniedPermissions) {

                // The answer counts as accepted when at least one permission was granted, or when
                // granted and denied counts are equal (0 and 0 when nothing was asked), or when
                // the location group was requested. The tab listener applies the same rule.
                if (grantedPermissions.size() > 0 || grantedPermissions.size() == deniedPermissions.size()
                        || requestedCodes.contains(android.Manifest.permission_group.LOCATION)) {
                    if (uiServiceBound && uiservice != null) {
                        if (pushDetailParams != null) {
                            launchPushNotificationActivity();
                        }
                    }
                }
            }
        });
    }

    /**
     * Method to set the tabs into the {@link #tabHost}
     */
    private void setTabs() {

        // Replaces appIntents on each call. When the factory returns null or an empty list, no
        // tabs are built.
        appIntents = NavigationFactory.getInstance().getAppIntents(this);

        // let's check if we have something to do
        if (appIntents == null || appIntents.size() == 0)
            return;

        // this var to hold the label text
        String label;

        // Each intent's extras must hold android_controller, selected_icon_key, icon_key and
        // title_key; getExtras is not null-checked.
        for (int index = 0; index < appIntents.size(); index++) {

            // get the intent
            Intent intent = appIntents.get(index);

            // for the tab spec
            String nameKey = intent.getExtras().getString("android_controller");

            // getting the images
            String selectedIconKey = intent.getExtras().getString("selected_icon_key");
            String idleIconKey = intent.getExtras().getString("icon_key");

            // get the label text
            label = intent.getExtras().getString("title_key");
            // The title key is first mapped through app_settings. That value is normalized into a
            // string-resource name, and the localized text replaces it when the resource exists.
            label = IPConstants.app_settings.get(label);

            try {
                // getting the resource if for the string
                int id = getActivity().getApplicationContext().getResources().getIdentifier(com.zentetix.miacore.utils.StringUtils.normalizeForLocalization(label), "string", getActivity().getPackageName());
                // getting the string
                label = getActivity().getApplicationContext().getResources().getString(id);
            } catch (Exception e) {
                // getIdentifier returns 0 when no resource matches, and getString(0) then throws,
                // so the raw app_settings value is used.
                e.printStackTrace();
                label = IPConstants.app_settings.get(intent.getExtras().getString("title_key"));
            }

            // create the tab spec id
            String id = new StringBuilder(nameKey).append(index).toString();

            // create a tab spec, adding some settings
            TabHost.TabSpec spec = tabHost.newTabSpec(id);

            // set references to the icons for the tabs
            setTabSettings(index, spec, idleIconKey, selectedIconKey, label, intent);

            // if exceed the max tab supported, the loops will be break.
            if (!canAddTab()) {
                // The check runs after the tab is added, so with a maximum of 5 items the loop
                // stops right after the fifth tab.
                break;
            }
        }
    }

    /**
     * Method to set the icons and Intents for tab spec
     *
     * @param indexTab
     * @param spec
     * @param idleIconKey
     * @param selectedIconKey
     * @param tabLabel
     * @param intent
     */
    private void setTabSettings(int indexTab, TabHost.TabSpec spec, String idleIconKey, String selectedIconKey, String tabLabel, Intent intent) {

        // let's check preconditions
        if (intent == null)
            return;

        // adding the flag
        Utils.copyBundleValue("isTab", true, intent);

        // adding the idle tab and selected icon keys
        idleIconKeys.add(new BitmapDrawable(imageManager.getImageF(idleIconKey)));
        selectedIconKeys.add(new BitmapDrawable(imageManager.getImageF(selectedIconKey)));

        try {

            // let's check preconditions
            if (tabLabel == null)
                tabLabel = "";

            // set label
            spec.setIndicator(tabLabel);

            // set intent for the content
            spec.setContent(intent);

            // adds a tabHost which was previously build up
            tabHost.addTab(spec);

            // creating the tab bar item for the navigator ...
            int id = indexToIdentifier(indexTab);
            // The item id comes from indexToIdentifier, which knows only indexes 0 to 4. The
            // selection listener maps it back with identifierToIndex.
            MenuItem item = navigator.getMenu().add(Menu.NONE, id, Menu.NONE, tabLabel);
            item.setIcon(idleIconKeys.get(indexTab));

            // select small label and restyle
            TextView smallLabel = (TextView) navigator.getMenu().getItem(indexTab).getActionView().findViewById(R.id.smallLabel);
            smallLabel.setTypeface(FontManager.getInstance(this).getFont("helveticaneue"));
            TextView largeLabel = (TextView) navigator.getMenu().getItem(indexTab).getActionView().findViewById(R.id.largeLabel);
            largeLabel.setTypeface(FontManager.getInstance(this).getFont("helveticaneue"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if you can add another tab
     *
     * @return
     */
    private boolean canAddTab() {
        // A null navigator yields false, which also ends setTabs after its first tab.
        if (navigator == null) return false;
        return navigator.getMenu().size() < navigator.getMaxItemCount();
    }

    /**
     * Stops GPS, drops any pending tab target so it does not outlive this instance, and clears the
     * static reference before the superclass teardown.
     */
    @Override
    protected void onDestroy() {

        // stop using the gps service
        if (gps != null) gps.stopUsingGPS();

        if (objectStore.contains(TAB_INTENT_TO)) {
            objectStore.remove(TAB_INTENT_TO);
        }

        // remove the gps service
        stopService(new Intent(this, GPSTracker.class));

        // nullify the static object
        mTabActivity = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Foreground NFC dispatch may only run while the activity is in the foreground, so it is
        // switched off here and back on in onResume.
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }

        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {

        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, mNFCTechLists);
        }

        super.onResume();

        // If the service is not bound yet, uiservice is null; the resulting exception is caught
        // and no push is shown.
        if (paused) {
            paused = false;
            try {
                uiservice.showPushFromStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers with UIService, binds with BIND_AUTO_CREATE and also starts it. The binding result
     * arrives later, in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        try {

            // Let the service know that an activity want's to bind
            UIService.registerActivity(this);

            // Get the entry point to of the UIService and bind to it.
            Intent i = new Intent(this, UIService.class);
            bindService(i, this, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);

            // Start the UIService
            startService(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops GPS location updates, then stops, unbinds and unregisters from UIService. Each part
     * has its own try, so a GPS failure does not keep the service bound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // if support location services
        // stop gps
        try {
            if (gps != null) {
                gps.setCanGetLocation(false);
                gps.stopUsingGPS();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Stop UIService since the user has left the building
            Intent uiService = new Intent(this, UIService.class);
            stopService(uiService);// Request to stop service
            unbindService(this);

            UIService.unregisterActivity(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the tab content the whole frame with no bottom margin and removes the navigator
     * container from the layout.
     */
    public void hideTabbar() {
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        param.setMargins(0, 0, 0, 0);

        tabContent.setLayoutParams(param);

        navigatorContainer.setVisibility(View.GONE);
    }

    public void showTabbar() {
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        // setMargins works in pixels; this leaves a 56-pixel gap under the content for the visible
        // navigator container.
        param.setMargins(0, 0, 0, 56);

        tabContent.setLayoutParams(param);

        navigatorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the menu position whose item id equals the selected id. Returns 0 when navigator is
     * null or no item matches.
     */
    public int getTabbarIndex() {
        if (navigator != null ) {
            for (int index = 0; index < navigator.getMenu().size(); index++) {
                if (navigator.getMenu().getItem(index).getItemId() == navigator.getSelectedItemId()) {
                    return index;
                }
            }
        }
        return 0;
    }

    public static TabActivity getActivity() {
        return activity;
    }

    public static AppTabBarActivity getAppTabBarActivity() {
        return mTabActivity;
    }

    /**
     * Picks the splash drawable by display ratio: above 1.7 up to 1.9 gives splash_16_9, 1.5 to
     * 1.7 gives splash_5_3, and anything else gives splash_4_3. For example, 1.78 gives
     * splash_16_9, 1.6 gives splash_5_3 and 2.0 gives splash_4_3.
     */
    private void setBackground() {

        // splash image background chosen by the display ratio
        double wdRatio = Utils.getDisplayRatio(this);

        if (wdRatio > 1.7f && wdRatio <= 1.9f) {
            int resource = getResources().getIdentifier("splash_" + "16" + "_" + "9", "drawable", getPackageName());
            bgContainer.setImageResource(resource);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (wdRatio >= 1.5 && wdRatio <= 1.7f) {
            int resource = getResources().getIdentifier("splash_" + "5" + "_" + "3", "drawable", getPackageName());
            bgContainer.setImageResource(resource);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            int resource = getResources().getIdentifier("splash_" + "4" + "_" + "3", "drawable", getPackageName());
            bgContainer.setImageResource(resource);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * When the launching intent has isPushOpened set to "YES" (ignoring case), it returns without
     * clearing show_at_startup_instance_id, so a later reconnection checks again.
     */
    private void startFirstActivity () {
        // if we have a notification, just skip first instance to show
        if (Utils.hasBundleValue(getIntent(), "isPushOpened") &&
                Utils.getBundleValue(getIntent(), "isPushOpened") != null &&
                Utils.getBundleValue(getIntent(), "isPushOpened").toString().equalsIgnoreCase("YES")) {
            return;
        }

        try {
            // Builds the intent for the startup instance and marks it isChild. It is started only
            // after its permission requests, and the id is then cleared so this runs once.
            final Intent i = NavigationFactory.getInstance().getIntentByInstance(mContext, show_at_startup_instance_id);
            Utils.copyBundleValue("isChild", true, i);
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), i);

            show_at_startup_instance_id = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addTabHostListeners() {

        // Both tab-host listeners are empty; the navigator listener below does all the tab
        // switching.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            }
        });

        tabHost.setOnBeforeTabChangedListener(new MIATabHost.OnBeforeTabChangedListener() {
            @Override
            public void onBeforeTabChanged(int tabIndex) {
            }
        });

        navigator.setOnNavigationItemSelectedListener(new BottomNavigationViewNew.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Maps the menu item id back to a tab index and clears stored data through
                // Utils.removeStoredData on every selection.
                final int tabIndex = identifierToIndex(item.getItemId());
                Utils.removeStoredData(getApplicationContext());

                // get the intent for the controller
                Intent intent = null;
                // The index is checked against appIntents; when it is out of range the intent
                // stays null, and isLoginNeeded then returns false.
                if (appIntents != null && appIntents.size() > tabIndex) {
                    intent = appIntents.get(tabIndex);
                }

                // check if tab index is correct to be loaded
                boolean needsLogin = isLoginNeeded(intent);

                // Login required: the tab is stored as TAB_INTENT_TO for resolveTabIntentTo, the
                // login controller is started, and false is returned without switching.
                if (needsLogin) {
                    assignTabIntentTo(tabIndex);
                    launchLoginActivity(false);
                    return false;
                }

                // assigning the last tab index
                assignLastTabIndex(tabIndex);

                String [] permissions = NavigationFactory.getInstance().getPermissionsFromObject(intent);

                // without permissions the tab is opened directly, otherwise after the request
                if (permissions == null || permissions.length == 0) {
                    tabHost.setCurrentTabForced(tabIndex);
                } else {

                    try {

                        PermissionManager.getInstance().buildRequest(activity, permissions, new ResponseCallback() {

                            @Override
                            public void onResponseReady(ArrayList<String> requestedCodes, ArrayList<Permission> grantedPermissions, ArrayList<Permission> deniedPermissions) {

                                Logger.onChannel(Channel.DEBUG, "# TAB PERMISSION ANSWERED : REQUESTED : " + requestedCodes.size());
                                Logger.onChannel(Channel.DEBUG, "# TAB PERMISSION ANSWERED : GRANTED : " + grantedPermissions.size());
                                Logger.onChannel(Channel.DEBUG, "# TAB PERMISSION ANSWERED : DENIED : " + deniedPermissions.size());

                                if (grantedPermissions.size() > 0 || grantedPermissions.size() == deniedPermissions.size()
                                        || requestedCodes.contains(android.Manifest.permission_group.LOCATION)) {
                                    tabHost.setCurrentTabForced(tabIndex);
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The icon swap runs right away, whatever the permission answer. With the setting
                // "YES", the chosen index gets its selected icon and every other item its idle
                // icon.
                boolean useColorsForSelectedTabBarIcons = IPConstants.getKeySafely("app_tabbar_ico_are_selected").equalsIgnoreCase("YES");

                if (useColorsForSelectedTabBarIcons) {
                    for (int index = 0; index < navigator.getMenu().size(); index++) {
                        navigator.getMenu().getItem(index)
                                .setIcon((index == tabIndex) ?
                                        selectedIconKeys.get(index) :
                                        idleIconKeys.get(index)
                                );
                    }
                }

                return true;
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {

        // onLoad blocks re-entry while tags are processed and is reset at the end.
        if (onLoad)
            return;

        onLoad = true;

        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);

        String payload = "";

        if (rawMsgs != null) {
            for (int i = 0; i < rawMsgs.length; i++) {
                NdefMessage msg = (NdefMessage) rawMsgs[i];
                NdefRecord[] recordList = msg.getRecords();
                for (int j = 0; j < recordList.length; j++) {
                    // Reset for each record, so any record that is not a well-known text record
                    // leaves an empty payload.
                    payload = "";

                    // Text record (RTD_TEXT)
                    if ((recordList[j].getTnf() == NdefRecord.TNF_WELL_KNOWN) &&
                            Arrays.equals(recordList[j].getType(), NdefRecord.RTD_TEXT)) {
                        byte[] nfcId = recordList[j].getId();
                        String id = new String(nfcId);

                        byte[] JSONBytes = recordList[j].getPayload();

                        // NFC tag written with "Text record (RTD_TEXT)" conventions
                        // Byte 0: Encoding and length of ISO/IANA language code
                        // Bits 0 - 5: Length
                        // Bit 6: Reserved (0)
                        // Bit 7: 0 = UTF-8; 1 = UTF-16
                        String recordPayloadEncoding = ((JSONBytes[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
                        // Example: a first byte of 0x02 means UTF-8 with a two-byte language code,
                        // so the text starts at offset 3 and runs for length minus 3 bytes.
                        int recordPayloadLanguageCodeLength = JSONBytes[0] & 0x3f;
                        try {
                            payload = new String(JSONBytes, recordPayloadLanguageCodeLength + 1, JSONBytes.length - recordPayloadLanguageCodeLength - 1, recordPayloadEncoding);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (payload != null && payload.length() > 0)
                        payload = payload.trim();

                    HashMap<String, Object> action;
                    try {
                        // Gson parses the trimmed payload into a map. Records that fail to parse,
                        // or yield null as an empty payload does, are skipped.
                        action = new Gson().fromJson(payload, HashMap.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (action == null)
                        continue;


                    // Each action gets a schedule policy whose repeat_rule has type "s" and value
                    // "0". It also gets an app policy whose app_rule.app_id is the user_id string
                    // resource, and is then passed to ActionDataManager.
                    TreeMap<String, Object> execution_controller = new TreeMap<>();
                    TreeMap<String, String> execution_controller_repeaters = new TreeMap<>();
                    execution_controller_repeaters.put("type", "s");
                    execution_controller_repeaters.put("value", "0");
                    execution_controller.put("repeat_rule", execution_controller_repeaters);

                    TreeMap<String, Object> app_policy = new TreeMap<>();
                    TreeMap<String, String> app_policy_rules = new TreeMap<>();
                    app_policy_rules.put("app_id", getResources().getString(R.string.user_id));
                    app_policy.put("app_rule", app_policy_rules);

                    // add policies to the action itself
                    action.put(ActionExecutionPolicy.SCHEDULE_NAME, execution_controller);
                    action.put(ActionExecutionPolicy.APP_POLICY_NAME, app_policy);

                    ActionDataManager.executeAction(this, action);
                }
            }
        }


        onLoad = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Only a LocalUIServiceBinder is accepted. After binding, it runs the parked intent first
     * (such as the login started in onCreate), then the stored push, then the startup controller.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

        // Tells the service which activity we are currently running
        if (serviceBinder instanceof UIService.LocalUIServiceBinder) {
            UIService.LocalUIServiceBinder binder = (UIService.LocalUIServiceBinder) serviceBinder;
            uiservice = binder.getService();
            uiServiceBound = true;

            if (pendingStartIntent != null) {
                // The field is cleared before the launch, so the parked intent is replayed exactly
                // once.
                Intent pending = pendingStartIntent;
                pendingStartIntent = null;
                uiservice.launchActivity(pending);
            }

            if (pushDetailParams != null) {
                launchPushNotificationActivity();
            }

            if (show_at_startup_instance_id != null) {
                startFirstActivity ();
            }
        }
    }

    /**
     * Launch the push notification activity showing a waiting Dialog
     */
    private void launchPushNotificationActivity() {
        // Needs a non-null uiservice and pushDetailParams; both callers check them first. The push
        // is queued under its controller name "c" and then shown from the queue.
        Logger.onChannel(Channel.DEBUG,"# SERVICE IS ALREADY BOUND IN TABBAR ! LAUNCHING PUSH CONTROLLER.");
        UIService.addPushToStack(this, pushDetailParams.get("c"), pushDetailParams);
        uiservice.showPushFromStack();

        // make it null to prevent duplicity
        pushDetailParams = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        uiservice = null;
        uiServiceBound = false;
    }

    /***
     *  This method is accessed from the android controller to show the login.
     */
    public void launchLoginActivity(boolean backDisabled){
        // Targets the controller class registered as LoginViewController and marks it isNotChild
        // and closePreviousActivityOnBackPressed. backDisabled adds backDisabled=YES, and the
        // overridden startActivity routes the intent.
        Intent intent = new Intent(getApplicationContext(),Factory.of(Controller.class).getControllerClass("LoginViewController"));
        if(backDisabled){
            Utils.copyBundleValue("backDisabled", "YES", intent);
        }
        Utils.copyBundleValue("isNotChild", true, intent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.copyBundleValue("closePreviousActivityOnBackPressed", "true", intent);
        startActivity(intent);
    }

    /**
     * Synchronized so parking and launching do not interleave across threads. A null intent is
     * ignored; an unbound call parks the intent, replacing any earlier parked one.
     */
    @Override
    public synchronized void startActivity(Intent intent) {

        if (intent == null)
            return;

        if (uiServiceBound && uiservice != null) {
            uiservice.launchActivity(intent);
        } else {
            pendingStartIntent = intent;
        }
    }

    /**
     * Unlike startActivity, a call made while the service is unbound is dropped, not parked.
     */
    @Override
    public void startActivityForResult(@RequiresPermission Intent intent, int code) {
        if (intent == null) {
            return;
        }

        if (uiServiceBound && uiservice != null) {
            uiservice.launchActivityForResult(intent, code);
        }
    }

    /**
     * Login is needed when has_login or has_internal_login is "YES" (ignoring case) and the
     * session token is at most one character long. For example, an empty token with has_login=YES
     * returns true; a null intent returns false.
     */
    public boolean isLoginNeeded(Intent intent) {
        if (intent == null)
            return false;

        // check if tab index is correct to be loaded
        Object has_login = Utils.getBundleValue(intent, "has_login");
        Object internal_login = Utils.getBundleValue(intent, "has_internal_login");

        String hasLogin = (has_login != null) ? has_login.toString() : "";
        String hasInternalLogin = (internal_login != null) ? internal_login.toString() : "";

        boolean needsLogin = (hasLogin.equalsIgnoreCase("YES") || hasInternalLogin.equalsIgnoreCase("YES"));
        boolean isUserAlreadyLogged = SessionProvider.getSessionToken(this).length() > 1;

        return needsLogin && !isUserAlreadyLogged;
    }

    public void assignLastTabIndex(int tabIndex) {
        objectStore.store(LAST_TAB_INDEX, tabIndex);
    }

    public void assignTabIntentTo(int tabIndex) {
        objectStore.store(TAB_INTENT_TO, tabIndex);
    }

    /**
     * Reads and removes the stored target, defaulting to tab 0. It then forces that tab in the tab
     * host and selects the matching navigator item.
     */
    public void resolveTabIntentTo() {

        int tabIndex = 0;
        if (objectStore.contains(TAB_INTENT_TO)) {
            tabIndex = objectStore.get(TAB_INTENT_TO, Integer.class);
            objectStore.remove(TAB_INTENT_TO);
        }

        if (tabHost != null) {
            tabHost.setCurrentTabForced(tabIndex);
        }

        if (navigator != null) {
            navigator.setSelectedItemId(indexToIdentifier(tabIndex));
        }
    }

    public UIService getUiService() {
        return uiservice;
    }

    /**
     * Returns 0 when navigator is null or the index lies outside 0 to 4.
     */
    private int indexToIdentifier(int index) {
        if (navigator == null)
            return 0;
        switch (index) {
            case 0: return R.id.tabbar_tab_index_0;
            case 1: return R.id.tabbar_tab_index_1;
            case 2: return R.id.tabbar_tab_index_2;
            case 3: return R.id.tabbar_tab_index_3;
            case 4: return R.id.tabbar_tab_index_4;
        }
        return 0;
    }

    /**
     * Inverse of indexToIdentifier; returns -1 for an unknown id or a null navigator.
     */
    private int identifierToIndex(int itemId) {
        if (navigator == null)
            return -1;
        if (itemId == R.id.tabbar_tab_index_0) return 0;
        if (itemId == R.id.tabbar_tab_index_1) return 1;
        if (itemId == R.id.tabbar_tab_index_2) return 2;
        if (itemId == R.id.tabbar_tab_index_3) return 3;
        if (itemId == R.id.tabbar_tab_index_4) return 4;

        return -1;
    }
}
