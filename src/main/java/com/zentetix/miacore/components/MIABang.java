/*
 * Turns fragment and app lifecycle events into bang signals for a component without UI. Three
 * flags track state: instantiated becomes true in onComponentsReady, and activityGoneBackground is
 * set when the host activity saves its state and cleared when it resumes. appGoneBackground is set
 * when the UI is hidden while that activity is marked as backgrounded. onResume and onPause read
 * these flags to choose which signal to fire.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.lifecycle.LifecycleListener;
import com.zentetix.miacore.lifecycle.LifecycleManager;

@Signals({@Signal({"bang.loadbang", "loadBang"}),
            @Signal({"bang.willappear_bang", "willAppear"}),
            @Signal({"bang.willappear_bang_once", "willAppearOnce"}),
            @Signal({"bang.didappear_bang", "didAppear"}),
            @Signal({"bang.willdisapper_bang", "willDisappear"}),
            @Signal({"bang.diddisapper_bang", "didDisappear"}),
            @Signal({"bang.did_become_active", "onBecomeActive"})})
public class MIABang extends MIABaseComponent implements LifecycleListener {

    boolean instantiated = false, appGoneBackground = false, activityGoneBackground = false;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String msg, String emitter, Object payload) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy; the activity and memory callbacks below depend
        // on this registration.
        LifecycleManager.getInstance().addListener(this);
        this.setRetainInstance(true);
        this.instantiated = false;
        this.componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks one signal. loadBang fires before onComponentsReady has run. onBecomeActive fires
        // once after the app returns from the background, and the flag is cleared. Otherwise
        // willAppear fires, unless the activity is still marked as backgrounded.
        if (!instantiated) {
            fireSignal("loadBang", null);
        } else if (appGoneBackground) {
            appGoneBackground = false;
            fireSignal("onBecomeActive", null);
        }

        else if (!this.activityGoneBackground) {
            fireSignal("willAppear", null);
        }
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        this.instantiated = true;
        // The first appearance fires willAppear, willAppearOnce and didAppear in that order;
        // willAppearOnce is fired nowhere else.
        this.fireSignal("willAppear", null);
        this.fireSignal("willAppearOnce", null);
        this.fireSignal("didAppear", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The disappear signals are skipped before instantiation and while the activity is marked
        // as backgrounded.
        if (this.instantiated && !activityGoneBackground) {
            fireSignal("willDisappear", null);
            fireSignal("didDisappear", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LifecycleManager.getInstance().removeListener(this);
    }

    @Override
    public void onAppConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onAppLowMemory() {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the host activity's callbacks change the flags; callbacks from other activities are
        // ignored.
        if (activity == this.getActivity()) {
            this.activityGoneBackground = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (activity == this.getActivity()) {
            this.activityGoneBackground = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onAppTrimMemory(int level) {
        // Trace: the host saves its state, which sets activityGoneBackground. A
        // TRIM_MEMORY_UI_HIDDEN trim then moves that mark to appGoneBackground, so the next
        // onResume fires onBecomeActive instead of willAppear.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && this.activityGoneBackground) {
            this.appGoneBackground = true;
            this.activityGoneBackground = false;
        }
    }
}
