/*
 * Sets up the app's shared singletons in a fixed order when the process starts, then registers for
 * lifecycle callbacks and starts the cart and API services. A static reference to the application
 * lets other code reach its context through getInstance. The terminate, trim-memory and low-memory
 * callbacks all run the same cleanup: they reset the stored menu position to 0 and ask the offline
 * cache service to finalize. startBeaconManager rebuilds the beacon service and carries over the
 * active regions of any previous instance.
 */
package com.zentetix.miacore;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.request.target.ViewTarget;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.beacons.MIABeaconService;
import com.zentetix.miacore.beacons.Transition;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.lifecycle.LifecycleListener;
import com.zentetix.miacore.lifecycle.LifecycleManager;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.logger.channels.BeaconChannel;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.services.MIAServiceLocator;
import com.zentetix.miacore.utils.ApplicationUtils;
import com.zentetix.miacore.utils.InstallationUtils;

import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * MIAbundle: Expose core function within the App.
 */

@ReportsCrashes(formKey = "Report", mailTo = "support@crashreports.example")
public class MIABundle extends MultiDexApplication implements LifecycleListener {

    /**
     * Set in onCreate and null before it, so getInstance returns null and ableCrashReport passes
     * null to ACRA if either runs earlier.
     */
    private static MIABundle instance;

    @Override
    public void onCreate(){
        super.onCreate();

        //init instance of class
        instance = this;
        // Glide keeps its request on target views under this id, which leaves the plain view tag
        // free; this must run before any Glide load into a view.
        ViewTarget.setTagId(R.id.glide_image_tag);

        //init app installation
        InstallationUtils.initialize();

        //init relesing flag
        ApplicationUtils.setReleaseMode(getApplicationContext());
        //factory init
        Factory.initialize();
        //init lifecycle manager default flags
        LifecycleManager.initialize();

        //subscribe lifecycle app components
        LifecycleManager.getInstance().addListener(this);

        //init MIA logger
        Logger.initialize(getApplicationContext());

        //init manager app permission
        PermissionManager.setInstance(new PermissionManager());

        //init preference for app navigation
        NavigationFactory.setInstance(new NavigationFactory());

        //init global var
        final AppPreference appPreference = AppPreference.getInstance(this);
        // Resets the saved menu position on every launch; finalizePreferences does the same reset
        // on cleanup.
        appPreference.putInt("menu_last_pos", 0);

        //register callback
        registerComponentCallbacks(LifecycleManager.getInstance());
        // The same LifecycleManager receives both component and activity callbacks, and this
        // application was added as its listener above, before either registration.
        registerActivityLifecycleCallbacks(LifecycleManager.getInstance());

        //start shopcart service
        MIAShopCartService.startService(getApplicationContext());

        // Init authentication service
        MIAApiService.startService(getApplicationContext());
    }

    /**
     * Start ibeacon service
     */
    public void startBeaconManager(){

        // trans only carries the region list from an old beacon service to the new one; with no
        // old service, createFromMap gets whatever a fresh Transition reports.
        Transition trans = new Transition(null);
        // The shallow clone is taken before destroy so the old instance's regions still exist when
        // the new service is built.
        if(MIABeaconService.getInstance() != null) {
            // save Active regions before destroy
            trans.setActiveRegions((ArrayList) MIABeaconService.getInstance().getActiveRegions().clone());
            MIABeaconService.getInstance().destroy();
        }

        // The new service is built from the beacon settings map plus the regions carried over.
        MIABeaconService.createFromMap(MIABundle.getInstance().getApplicationContext(), IPConstants.ibeacons_settings, trans.getActiveRegions());

    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so the trim and
        // low-memory hooks usually do this cleanup.
        finalizeAll();
        super.onTerminate();
    }

    @Override
    public void onAppTrimMemory(int level) {
        // Every trim level runs the cleanup; only TRIM_MEMORY_UI_HIDDEN, sent when the UI is no
        // longer visible, also flushes the beacon channel.
        finalizeAll();
        if(level == TRIM_MEMORY_UI_HIDDEN)
            BeaconChannel.getInstance().send();
    }

    @Override
    public void onAppLowMemory() {
        finalizeAll();
    }

    /**
     * This and the activity callbacks below have empty bodies that satisfy LifecycleListener.
     */
    @Override
    public void onAppConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static MIABundle getInstance(){
        return instance;
    }

    /**
     * onCreate does not set up crash reporting, so it stays off until this is called.
     */
    public static void ableCrashReport(){
        ACRA.init(MIABundle.getInstance());
    }

    /**
     * Clear app cache
     */
    private void finalizeAll(){
        finalizePreferences();
        finalizeCache();
    }

    /**
     * Clear preference value
     */
    private void finalizePreferences(){
        final AppPreference appPreference = AppPreference.getInstance(this);
        appPreference.putInt("menu_last_pos", 0);
    }

    /**
     * Clear cache of offline services
     */
    private void finalizeCache(){
        // Any exception from the locator or finalizeService is printed and swallowed, so the
        // memory callbacks that call this never throw.
        try{
            //clear data on exit
            MIAServiceLocator.getInstance(this).getMIAOfflineCacheService().finalizeService();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
