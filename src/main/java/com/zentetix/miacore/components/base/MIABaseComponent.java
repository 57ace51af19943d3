/*
 * Turns a JSON component description into a Fragment that can be styled, shown or hidden, and
 * wired to other components. The owner injects context, component JSON, rules, dispatcher and
 * container through the setters and the root view through setRootView before the view is created,
 * since most methods read those fields without null checks. The first pre-draw of the root view,
 * or an initially GONE root, reports readiness to the dispatcher. makeJunctionable builds the
 * signal and receptor lists from class annotations, and makeJunctionableAtRuntime then appends the
 * UI receptors to the same list. fireSignal walks a signal's attached receptors and calls each
 * one.
 */
package com.zentetix.miacore.components.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.listeners.ComponentListener;
import com.zentetix.miacore.components.listeners.ComponentsVisibilityListener;
import com.zentetix.miacore.components.listeners.UIListener;
import com.zentetix.miacore.input.MIAInputManager;
import com.zentetix.miacore.junctions.Junctionable;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class MIABaseComponent extends Fragment implements ComponentListener,
                                                                   UIListener,
                                                                   Junctionable {
    
    /**
     * Created lazily and reused for every visibility change, so only one instance exists per
     * component.
     */
    private VisibilityRunnable visibilityRunnable;
    
    private View rootView;
    private Context context;
    private JSONObject component;
    private JSONObject rules;
    private MIADispatcher dispatcher;
    private MIABaseContainer miaBaseContainer;
    
    protected int width;
    protected int height;
    protected ArrayList<Receptor.Runtime> runtimeReceptors;
    protected ArrayList<Signal.Runtime> runtimeSignals;
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs rootView already set through setRootView, because addPreDrawListener reads it
        // directly.
        addPreDrawListener();
    }
    
    //region Listeners Section
    @Override
    public void onFirstTimeVisible() {
        // Size is captured only here, after layout, so width and height stay 0 until the first
        // draw.
        width = rootView.getWidth();
        height = rootView.getHeight();
        componentIsReady();
    }
    
    @Override
    public void onFirstTimeGone() {
        componentIsReady();
    }
    
    public void addPreDrawListener() {
        // Notify once, on the first draw of the root view
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing itself first makes this fire once per listener even though pre-draw
                // runs on every frame.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                onFirstTimeVisible();
                // Returning true lets the current draw go ahead.
                return true;
            }
        });
        
        // A GONE root is still reported as ready right away, so the dispatcher is not left waiting
        // for it.
        if (rootView.getVisibility() == View.GONE) {
            onFirstTimeGone();
        }
    }
    //endregion
    
    //region Getters and Setters Section
    public void setContext(Context i_context) {
        this.context = i_context;
    }
    
    public void setComponent(JSONObject i_component) {
        this.component = i_component;
    }
    
    public void setRules(JSONObject i_rules) {
        this.rules = i_rules;
    }
    
    public void setDispatcher(MIADispatcher i_action_dispatcher) {
        this.dispatcher = i_action_dispatcher;
    }
    
    public void setMiaBaseContainer(MIABaseContainer miaBaseContainer) {
        this.miaBaseContainer = miaBaseContainer;
    }
    
    @Override
    public Context getContext() {
        return context;
    }
    
    public JSONObject getComponent() {
        return component;
    }
    
    public JSONObject getRules() {
        return rules;
    }
    
    public MIADispatcher getDispatcher() {
        return dispatcher;
    }
    
    public MIABaseContainer getMiaBaseContainer() {
        return miaBaseContainer;
    }
    //endregion
    
    //region Component Type Declaration
    public abstract boolean hasUI();
    //endregion
    
    //region Dispatcher Registration
    protected void makeDispatchable() {
        // Components built without a dispatcher simply stay unregistered.
        if (dispatcher == null) {
            return;
        }
        
        dispatcher.registerComponent(
                onUidRequested(),
                onNameRequested(),
                onTargetUidRequested(),
                this);
    }
    
    public void componentIsReady() {
        if (dispatcher == null) {
            return;
        }
        
        // The dispatcher is told the raw "uid" field; optString gives "" when it is absent.
        dispatcher.onComponentReady(component.optString("uid"));
    }
    //endregion
    
    //region View Styles
    public void styleComponent(View view) {
        if (view == null) {
            return;
        }
        
        // The base rules go on first, so the per-uid styles below override any property they also
        // set.
        styleComponentFromRules(view, rules);
        
        // Apply the styles listed for this component's uid on top of the rules
        try {
            // Expects args.styles as an array of objects, each with an "items" array; a missing
            // args object throws and is swallowed by the catch.
            JSONArray styles = component.optJSONObject("args").optJSONArray("styles");
            
            // Loop through all styles
            if (styles != null) {
                for (int i = 0; i < styles.length(); ++i) {
                    JSONArray items = styles.optJSONObject(i).optJSONArray("items");
                    // Loop through all items in each style
                    for (int j = 0; j < items.length(); ++j) {
                        // The item id is matched to this component's uid ignoring case, for
                        // example id "Btn1" applies to uid "btn1", and every matching item across
                        // all styles is applied in order.
                        if (items.optJSONObject(j).optString("id").equalsIgnoreCase(component.optString("uid"))) {
                            styleComponentFromRules(view, items.optJSONObject(j).optJSONObject("rules"));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Each key of rules names a target view by tag, and its value is the style object passed to
     * MIAStyler. Because the try wraps the whole loop, an exception on one key skips all the keys
     * after it.
     */
    private void styleComponentFromRules(View view, JSONObject rules) {
        try {
            Iterator<String> keys = rules.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject styleRules = rules.optJSONObject(key);
                // "#" styles the component itself
                if (key != null && key.compareToIgnoreCase("#") == 0) {
                    // Prefer the view tagged "rootView"
                    if( view.findViewWithTag("rootView") != null )
                    {
                        // findViewWithTag searches the view and its descendants, so an inner view
                        // tagged "rootView" receives the component-level style instead of the
                        // outer view.
                        MIAStyler.bindStyle(getActivity(), view.findViewWithTag("rootView"), styleRules);
                    }
                    else
                    {
                        // Otherwise style the given view
                        MIAStyler.bindStyle(getActivity(), view, styleRules);
                    }
                } else {
                    // Set the styleView as the 'view' component
                    View styleView = view.findViewWithTag(key);
                    // findViewWithTag compares tags with equals, so this fallback lets the given
                    // view match its own tag ignoring case, for example tag "Header" for key
                    // "header".
                    if (styleView == null && view.getTag() instanceof String && view.getTag().toString().equalsIgnoreCase(key)) {
                        styleView = view;
                    }
                    // Apply the style
                    MIAStyler.bindStyle(getActivity(), styleView, styleRules);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion
    
    //region View Visibility
    public void changeVisibilityOfRoot(final int visibility) {
        if (visibilityRunnable == null) {
            // The listener is the container fetched at first use; later container changes are not
            // seen by this runnable.
            visibilityRunnable = new VisibilityRunnable(getMiaBaseContainer());
        }
        
        // The value is stored on the shared runnable before posting, so if two calls come before
        // it runs, the run uses the latest value.
        visibilityRunnable.setVisibility(visibility);
        if (getActivity() != null && !getActivity().isFinishing()) {
            // runOnUiThread runs at once when already on the UI thread and posts otherwise; a
            // missing or finishing activity drops the change.
            getActivity().runOnUiThread(visibilityRunnable);
        }
    }
    
    private class VisibilityRunnable implements Runnable {
        int visibility;
        ComponentsVisibilityListener listener;
    
        VisibilityRunnable(ComponentsVisibilityListener listener) {
            this.listener = listener;
        }
    
        void setVisibility(int visibility) {
            this.visibility = visibility;
        }
    
        @Override
        public void run() {
            if (rootView != null) {
                rootView.setVisibility(visibility);
            }
        
            if (listener != null) {
                // The container is told after the root view changes, so it reads the new
                // visibility.
                listener.onComponentVisibilityChanged(MIABaseComponent.this);
            }
        }
    }
    //endregion
    
    //region MIAInputManager
    public void registerMIAInputListenerForView(View view) {
        try {
            // Only a non-empty args.soft_input_mode adds a keyboard listener; a missing args
            // object or container throws and nothing is registered.
            String softInputMode = getComponent().optJSONObject("args").optString("soft_input_mode");
            if (softInputMode != null && !softInputMode.equalsIgnoreCase("")) {
                getMiaBaseContainer().getMIAInputManager().addListener(view, new MIAInputManager.MIAInputListener() {
                    @Override
                    public void onKeyboardVisibilityChanged(boolean visible) {
                        // Resize mode is set only when the keyboard opens and the mode is
                        // "adjustResize" in any case; any other mode leaves the window alone on
                        // open.
                        if (visible && softInputMode.equalsIgnoreCase("adjustResize")) {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } else if (!visible) {
                            // Closing the keyboard always resets the window to pan mode, whatever
                            // mode was configured.
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        }
                    }
                });
            }
        } catch(Exception ex) {
            // Do nothing
        }
    }
    //endregion
    
    //region Junctionable
    public ArrayList<Receptor.Runtime> getRuntimeReceptors() {
        return runtimeReceptors;
    }

    public ArrayList<Signal.Runtime> getRuntimeSignals() {
        return runtimeSignals;
    }

    @Override
    public void makeJunctionable(final Object objectInstance) {
        // Both lists are replaced on every call, so earlier entries, including UI receptors added
        // at runtime, are dropped.
        runtimeSignals = new ArrayList<Signal.Runtime>();
        runtimeReceptors = new ArrayList<Receptor.Runtime>();

        // Components with a target uid skip the annotated junctions
        if(shouldDisableJunctions()) {
            return;
        }

        Signals signalAnnotations = objectInstance.getClass().getAnnotation(Signals.class);
        if (signalAnnotations != null) {
            for (int i = 0; i < signalAnnotations.value().length; ++i) {
                Signal annotation = signalAnnotations.value()[i];
                // Each Signal annotation's value array holds the name at index 0 and the id at
                // index 1.
                runtimeSignals.add(new Signal.Runtime(
                        annotation.value()[0], // Name
                        annotation.value()[1]  // Id
                ));
            }
        }

        Receptors receptorAnnotations = objectInstance.getClass().getAnnotation(Receptors.class);
        if (receptorAnnotations != null) {
            for (int i = 0; i < receptorAnnotations.value().length; ++i) {
                final Receptor annotation = receptorAnnotations.value()[i];
                try {
                    // Index 1 of a Receptor annotation is both the receptor id and the method
                    // name, which must take a single Object parameter; getDeclaredMethod finds
                    // only methods declared on this exact runtime class, not inherited ones.
                    Method method = getClass().getDeclaredMethod(annotation.value()[1], Object.class);
                    method.setAccessible(true);

                    runtimeReceptors.add(new Receptor.Runtime(
                            annotation.value()[0], // Name
                            annotation.value()[1], // Method
                            onUidRequested(),
                            new Receptor.Runtime.Impl() {
                                @Override
                                public void call(Object value) {
                                    // Receptor calls are ignored while the owning container is
                                    // disabled.
                                    if (!getMiaBaseContainer().isEnabled()) {
                                        return;
                                    }

                                    try {
                                        // The method is invoked on objectInstance, and errors it
                                        // throws are printed instead of passed to the signal's
                                        // sender.
                                        method.invoke(objectInstance, value);
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                    ));
                } catch (Throwable ex) {
                    // A receptor whose method cannot be found or opened is left out, and the
                    // remaining annotations are still processed.
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void makeJunctionableAtRuntime(final Object objectInstance) {
        // Needs makeJunctionable to have run first, since it creates the runtimeReceptors list
        // that the UI receptors are appended to.
        if (hasUI()) {
            MIAUIComponent uiComponent = new MIAUIComponent(this);
            uiComponent.addUIRuntimeReceptors();
        }
    }

    @Override
    public boolean shouldDisableJunctions() {
        return this.onTargetUidRequested().length() > 0;
    }

    @Override
    public void fireSignal(String name, Object value) {
        // The signal is found by name ignoring case, and an unknown name does nothing.
        Signal.Runtime signalExpl = getSignalExplByName(name);
        if (signalExpl == null) {
            return;
        }

        try {
            for (Receptor.Runtime receptorExpl : signalExpl.getReceptorsRuntime()) {
                if (receptorExpl == null) {
                    continue;
                }

                try {
                    // Logging is wrapped separately so a logging failure never prevents the
                    // receptor call below.
                    Logger.onChannel(Channel.DEBUG,
                            "JUNCTION: " + getMiaBaseContainer().getInstanceId() + ": " + onUidRequested() + "." + signalExpl.getId() +
                                    " -> " + receptorExpl.getUid() + "." + receptorExpl.getId());
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                // An exception thrown here is caught by the outer catch, which ends the loop, so
                // receptors later in the list are not called.
                receptorExpl.getImpl().call(value);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Signal.Runtime getSignalExplById(String id) {
        if (id == null) {
            return null;
        } else if (runtimeSignals == null) {
            return null;
        }

        // Returns the first id match ignoring case, skipping signals without an id; the other
        // three lookups below follow the same pattern for names and receptors.
        for (Signal.Runtime signalExpl : runtimeSignals) {
            if (signalExpl.getId() == null) {
                continue;
            }

            if (signalExpl.getId().equalsIgnoreCase(id)) {
                return signalExpl;
            }
        }

        return null;
    }

    @Override
    public Signal.Runtime getSignalExplByName(String name) {
        if (name == null) {
            return null;
        } else if (runtimeSignals == null) {
            return null;
        }

        for (Signal.Runtime signalExpl : runtimeSignals) {
            if (signalExpl.getName() == null) {
                continue;
            }

            if (signalExpl.getName().equalsIgnoreCase(name)) {
                return signalExpl;
            }
        }

        return null;
    }

    @Override
    public Receptor.Runtime getReceptorExplById(String id) {
        if (id == null) {
            return null;
        } else if (runtimeReceptors == null) {
            return null;
        }

        for (Receptor.Runtime receptorExpl : runtimeReceptors) {
            if (receptorExpl.getId() == null) {
                continue;
            }

            if (receptorExpl.getId().equalsIgnoreCase(id)) {
                return receptorExpl;
            }
        }

        return null;
    }

    @Override
    public Receptor.Runtime getReceptorExplByName(String name) {
        if (name == null) {
            return null;
        } else if (runtimeReceptors == null) {
            return null;
        }

        for (Receptor.Runtime receptorExpl : runtimeReceptors) {
            if (receptorExpl.getName() == null) {
                continue;
            }

            if (receptorExpl.getName().equalsIgnoreCase(name)) {
                return receptorExpl;
            }
        }

        return null;
    }
    //endregion

    //region Getters and Setters
    @Override
    public String onNameRequested() {
        String name = "";

        // Any JSON value type is turned into text by appending "", so a numeric name 7 is returned
        // as "7"; a missing key gives "".
        if (component != null && component.has("name") && component.opt("name") != null) {
            name = component.opt("name") + "";
        }

        return name;
    }

    @Override
    public String onUidRequested() {
        String uid = "";

        if (component != null && component.has("uid") && component.opt("uid") != null) {
            uid = component.opt("uid") + "";
        }

        return uid;
    }

    @Override
    public String onParentUidRequested() {
        String parentUid = "";

        if (component != null && component.has("parent_uid") && component.opt("parent_uid") != null) {
            parentUid = component.opt("parent_uid") + "";
        }

        return parentUid;
    }

    @Override
    public String onTargetUidRequested() {
        String targetUid = "";

        if (component != null && component.has("target_uid") && component.opt("target_uid") != null) {
            targetUid = component.opt("target_uid") + "";
        }

        return targetUid;
    }

    @Override
    public void onFetchChildComponents() {
        if (component == null) {
            return;
        } else if (component.optJSONArray("components") == null) {
            return;
        }

        // Children are listed in the components array, and each entry is matched to an existing
        // component by its uid.
        for (int i = 0; i < component.optJSONArray("components").length(); ++i) {
            JSONObject aChildComponent = component.optJSONArray("components").optJSONObject(i);
            if (aChildComponent == null) {
                continue;
            } else if (aChildComponent.opt("uid") == null) {
                continue;
            }

            // Look up the child component and set this one as its parent
            MIABaseComponent childComponent = getMiaBaseContainer().getComponentById(aChildComponent.opt("uid") + "");
            if (childComponent != null) {
                // Children that the container does not know are skipped, and the others get this
                // component's uid as their parent_uid.
                childComponent.onSetParentComponentUID(this.onUidRequested());
            }
        }
    }

    @Override
    public void onSetParentComponentUID(String parentUid) {
        if (parentUid == null) {
            return;
        } else if (component == null) {
            // A missing component object is created so the parent uid still has somewhere to be
            // stored.
            component = new JSONObject();
        }

        try {
            component.put("parent_uid", parentUid);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "{name:" + onNameRequested() + ", uid:" + onUidRequested() + ", target_uid:" + onTargetUidRequested() + "}";
    }
    //endregion

    //region MIAUIKit Rendering
    public void onComponentsReady() {
        // Do nothing, gets overriden by other classes if they need to do any visual post-processing
    }

    public void onMIAUIKitStateSet(MIAUIKitViewState state, Object value) {
        // Do nothing but override in individual components
    }

    public void setMIAUIKitState(MIAUIKitViewState state, Object value) {
        // Do nothing but override in individual components
    }
    //endregion

    //region Paged Navigation
    public void onEnabledFromPagedNavigation() {
        // Paged navigation reuses the same post-processing hook that runs when all components are
        // ready.
        onComponentsReady();
    }
    //endregion

    //region Setters/Getters
    public void setRootView(View v) {
        this.rootView = v;
    }
    
    public View getRootView() {
        return rootView;
    }
    //endregion
}
