/*
 * Builds one screen of configured components inside an Android support Fragment and keeps their
 * sizes and placement in step with the configuration. onCreateView reads the configuration and
 * collects each recognised component into a list, adding a default "container" component if none
 * is present. It then builds the view tree: sticky top and bottom bars, plus a middle area that is
 * either fixed or scrollable. On the first pre-draw, onViewCreated measures that area, turns
 * weights into pixel heights, creates every component in one child-fragment transaction and links
 * the configured junctions. Later visibility changes redo the sizing, and containers can nest
 * through parent and child links so state changes reach the top-level controller.
 */
package com.zentetix.miacore.components.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.ads.InterstitialManager;
import com.zentetix.miacore.components.ComponentMapper;
import com.zentetix.miacore.components.MIAContainerEvents;
import com.zentetix.miacore.components.MIAContainerResumeComponent;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIANoDataViewComponent;
import com.zentetix.miacore.components.MIAPagerIndicatorComponent;
import com.zentetix.miacore.components.MIASeparatorView;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.MIAToolbarComponent;
import com.zentetix.miacore.components.MIAUIControlComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.listeners.ComponentsVisibilityListener;
import com.zentetix.miacore.components.listeners.ControllerListener;
import com.zentetix.miacore.components.navbar.MIANavbarStyler;
import com.zentetix.miacore.components.recycler.wrapped.MIAWrappedRecyclerViewComponent;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.input.MIAInputManager;
import com.zentetix.miacore.junctions.MIAJunctionProcessor;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.utils.ActivityUtils;
import com.zentetix.miacore.utils.ComponentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also its own ControllerListener and ComponentsVisibilityListener, and
 * newInstance passes it to the dispatcher that way, so component messages and visibility changes
 * come back into this class.
 */
public class MIABaseContainer extends Fragment implements ControllerListener, ComponentsVisibilityListener {
    /**
     * Holds the linear container with the components. It is either placed directly in the root layout
     * (fixed content) or inside a ScrollView, between the sticked top and bottom containers.
     **/
    private RelativeLayout wrapperContainer;

    /*Contains all components in order*/
    private LinearLayout linearContainer;
    /**
     * Pinned above the middle area; the middle area's BELOW rule points at this view's id.
     */
    private LinearLayout stickedTopContainer;
    /**
     * Pinned below the middle area; the middle area's ABOVE rule points at this view's id.
     */
    private LinearLayout stickedBottomContainer;
    /**
     * Set only when fixed_content is not 1. onComponentsReady checks it for null to learn which
     * layout was built.
     */
    private ScrollView scrollingContainer;

    /**
     * Keyed by child instance id. addChild writes to it without a null check, so it must be set
     * first, as newInstance does.
     */
    private Map<String, MIABaseContainer> childs;
    /**
     * Starts true. onComponentsReady uses it to push the enabled state up the parent chain once
     * loading ends.
     */
    private boolean enabled = true;

    /**
     * Settable from outside and kept for whoever holds this container; no method in this class
     * reads it.
     */
    public void setParentContainerEvents(MIAContainerEvents parentContainerEvents) {
        this.parentContainerEvents = parentContainerEvents;
    }

    public MIAContainerEvents getParentContainerEvents() {
        return parentContainerEvents;
    }
    private MIAContainerEvents parentContainerEvents;

    /**
     * Stored for callers only; callOnReceiveData looks up the "container" component by name
     * instead of using this field.
     */
    public void setContainerResume(MIAContainerResumeComponent containerResume) {
        this.containerResume = containerResume;
    }
    public MIAContainerResumeComponent getContainerResume() {
        return containerResume;
    }
    private MIAContainerResumeComponent containerResume;

    /**
     * Any change, even to the same value, calls onChildStateChanged, so the top-level controller
     * refreshes its navbar buttons.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        onChildStateChanged();
    }
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Dispatcher provided to components on creation, lets components send messages to each other.
     */
    private MIADispatcher dispatcher;

    /**
     * Links the configured junctions with the components of this container.
     */
    private MIAJunctionProcessor junctionProcessor;
    /*
     * Junctions from configuration
     * */
    private JSONArray junctions;

    /*
     * Instance id of this container
     */
    private String instanceId ="";

    /*
     * Base Container configuration
     */
    private  JSONObject configuration;

    /**
     * Created anew in every onCreateView with the current activity. onResume and onPause start and
     * stop it, so it runs only while the fragment is resumed.
     */
    private MIAInputManager miaInputManager;

    /**
     * Factory for a top-level container. It has no parent, an empty child map, a dispatcher that
     * gets this fragment for both listener roles, and a new junction processor. Callers still need
     * setConfiguration before the view is created, or onCreateView returns an empty root.
     */
    public static MIABaseContainer newInstance(){
        Bundle args = new Bundle();
        MIABaseContainer fragment = new MIABaseContainer();
        fragment.setParent(null);
        fragment.setChilds(new HashMap<String, MIABaseContainer>());
        fragment.setArguments(args);
        fragment.setDispatcher(new MIADispatcher(fragment,fragment));
        fragment.setJunctionProcessor(new MIAJunctionProcessor());
        return fragment;
    }

    /**
     * Either injected before onCreateView, in which case the activity intent's context is merged
     * into it, or left null so ContextManager.load handles this container.
     */
    private ContextManager contextManager;

    public ContextManager getContextManager() {
        return contextManager;
    }

    public void setContextManager(ContextManager contextManager) {
        this.contextManager = contextManager;
    }

    /**
     * Returns the RelativeLayout that holds linearContainer and any overlay views; it is null
     * until onCreateView has run with a configuration.
     */
    public View getWrapper() {
        return wrapperContainer;
    }

    /**
     * Set only when the host activity implements ComponentContainer. Every call that needs that
     * interface checks the type, so with another activity those calls do nothing.
     */
    private FragmentActivity fragmentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A container created anew must not run the onResume UI updates until onComponentsReady
        // marks it loaded again.
        loaded = false; //set loaded for new created container to false
        // Replaced on every view creation, so components from an earlier view are dropped from the
        // list before fetchComponent fills it again.
        this.components = new ArrayList<>();
        this.junctions = configuration != null ? configuration.optJSONArray("junctions") : null;
        miaInputManager = new MIAInputManager(getActivity());

        // When no manager was injected, the static loader is used. Otherwise the injected manager
        // gets every entry from the context carried in the activity intent.
        if (contextManager == null) {
            ContextManager.load(this);
        } else {
            ContextManager parentContextManager = ContextManager.getFromIntent(getActivity().getIntent());

            contextManager.addAll(parentContextManager.get());
        }

        if (getActivity() instanceof ComponentContainer) {
            fragmentActivity = getActivity();
        }

        // Collects, in the order the mapper reports them, the components to build. onViewCreated
        // reads this list for weights and for fetching.
        found = new ArrayList<>();
        //If the configuration already has a "container" component,
        // don't add the default one.

        containerResumeComponentFound = false;
        // The mapper walks the configuration and calls back once per component with its JSON,
        // nesting depth and uid.
        ComponentMapper.getInstance().mapComponentWrapper(configuration, new ComponentMapper.MapperCallbacks() {
            @Override
            public void onComponentFound(JSONObject component, int depth, String uid) {
                try {
                    // A name with no registered component class is refused here. The thrown
                    // exception is caught below, so that entry is logged and left out of found,
                    // and fetchComponent never sees it.
                    if (Factory.of(Component.class).getComponentClass(component.optString("name")) == null)
                        throw new Exception();

                    MIABaseContainer.ComponentSingleton componentSingleton = new MIABaseContainer.ComponentSingleton(component, depth, uid);
                    found.add(componentSingleton);
                    //here we are trying to skip containerResume component adding ,[ pull to refresh or resume ]
                    if ("container".equalsIgnoreCase(component.optString("name"))) {
                        // The name check ignores case, so "Container" also stops the default one
                        // from being added.
                        containerResumeComponentFound = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //here we are trying to skip containerResume component adding ,[ pull to refresh or resume ]
        if(!containerResumeComponentFound){
            // The default is appended at the end of found, after every configured component.
            found.add(getContainerResumeDefaultComponent());
        }


        RelativeLayout root = new RelativeLayout(getContext());

        // LinearLayout params are set on purpose: getParamsForThisFragment casts the root's params
        // to LinearLayout.LayoutParams.
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Without a configuration the fragment shows an empty root. linearContainer stays null, so
        // onViewCreated returns early and no component is built.
        if (this.configuration == null ) {
            //we won't any inflating if configuration null;
            root.setLayoutParams(getParamsForThisFragment(root));
            return root;
        }

        // Sticked Top And Bottom Containers.
        stickedBottomContainer = new LinearLayout(getContext());
        // The bottom bar is added before the top bar. The ids matter more than the order, because
        // the middle area's RelativeLayout rules refer to both.
        stickedBottomContainer.setTag("stickedBottomContainer");
        stickedBottomContainer.setId(R.id.sticked_bottom_container);

        stickedBottomContainer.setClipChildren(false);
        stickedBottomContainer.setClipToPadding(false);

        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // With WRAP_CONTENT height, an empty sticky bar takes no space and the middle area reaches
        // the edge.
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        stickedBottomContainer.setLayoutParams(bottomParams);
        stickedBottomContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(stickedBottomContainer);

        stickedTopContainer = new LinearLayout(getContext());
        stickedTopContainer.setTag("stickedTopContainer");
        stickedTopContainer.setId(R.id.sticked_top_container);

        stickedTopContainer.setClipChildren(false);
        stickedTopContainer.setClipToPadding(false);

        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        stickedTopContainer.setLayoutParams(topParams);
        stickedTopContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(stickedTopContainer);


        // fixed_content is read as a string and parsed as a float, so "1" and "1.0" both give the
        // fixed layout. A missing layout_params or any other number gives the scrolling layout.
        if(configuration !=null  && configuration.optJSONObject("layout_params") !=null && Float.parseFloat(configuration.optJSONObject("layout_params").optString("fixed_content","0")) ==1) {
            wrapperContainer = new RelativeLayout(getContext());
            wrapperContainer.setTag("wrapperContainer");

            RelativeLayout.LayoutParams wrapperContainerLayouts = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            // In fixed mode the wrapper fills exactly the space between the two sticky bars, and
            // content taller than that is not scrollable here.
            wrapperContainerLayouts.addRule(RelativeLayout.BELOW, R.id.sticked_top_container);
            wrapperContainerLayouts.addRule(RelativeLayout.ABOVE,R.id.sticked_bottom_container);
            wrapperContainer.setLayoutParams(wrapperContainerLayouts);

            root.addView(wrapperContainer);
        }else{
            scrollingContainer = new ScrollView(getContext());
            scrollingContainer.setTag("scrollingContainer");

            // A height of 0 with both BELOW and ABOVE rules makes RelativeLayout stretch the
            // ScrollView over the whole gap between the bars.
            RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            scrollParams.addRule(RelativeLayout.BELOW, R.id.sticked_top_container);
            scrollParams.addRule(RelativeLayout.ABOVE, R.id.sticked_bottom_container);
            scrollingContainer.setLayoutParams(scrollParams);
            // fillViewport stretches short content to the visible height, so weighted children can
            // share the full area.
            scrollingContainer.setFillViewport(true);
            root.addView(scrollingContainer);

            wrapperContainer = new RelativeLayout(getContext());
            wrapperContainer.setTag("wrapperContainer");
            // FrameLayout params because the parent is a ScrollView. onComponentsReady depends on
            // this when it casts them back.
            FrameLayout.LayoutParams wrapperContainerLayouts = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            wrapperContainer.setLayoutParams(wrapperContainerLayouts);

            scrollingContainer.addView(wrapperContainer);
        }

        // Components in normal placement are stacked vertically here, in fetch order. Overlay
        // views such as toolbars go into wrapperContainer beside it.
        linearContainer = new LinearLayout(getContext());
        linearContainer.setTag("linearContainer");

        FrameLayout.LayoutParams llContainerLayouts = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        linearContainer.setLayoutParams(llContainerLayouts);
        linearContainer.setOrientation(LinearLayout.VERTICAL);

        wrapperContainer.addView(linearContainer);

        /**
         * Binding of container background color etc.
         * */
        if(this.configuration.optJSONArray("styles") !=null) {
            // Each style item whose id is "container", in any case, has its "#" rules applied to
            // wrapperContainer. When several match, each is applied in turn, in array order.
            JSONArray stylesArray = this.configuration.optJSONArray("styles");

            for (int i = 0; i<stylesArray.length(); i++){
                JSONObject styleObject = stylesArray.optJSONObject(i);

                if(styleObject!=null) {
                    JSONArray itemsArray = styleObject.optJSONArray("items");
                    if (itemsArray != null) {
                        for (int j = 0; j < itemsArray.length(); j++) {
                            JSONObject itemObject = itemsArray.optJSONObject(j);

                            if(itemObject !=null){
                                String itemId  = itemObject.optString("id");
                                JSONObject rules  = itemObject.optJSONObject("rules");

                                if(itemId !=null && rules !=null && itemId.equalsIgnoreCase("container")){
                                    MIAStyler.bindStyle(getContext(), wrapperContainer, rules.optJSONObject("#"));
                                }
                            }
                        }
                    }
                }
            }
        }

        /*
        * Apply margins and size from layout_params
        * */
        root.setLayoutParams(getParamsForThisFragment(root));

        // Only a top-level controller clears the view with the pager tabs id from the activity's
        // paged layout. A child controller leaves the host activity's tabs alone.
        if(!isChildController()){
            LinearLayout pageContainer = (LinearLayout) getActivity().findViewById(R.id.paged_layout);
            if(pageContainer !=null){
                pageContainer.removeView(pageContainer.findViewById(R.id.mia_pager_component_tabs));
            }
        }

        return root;
    }
    /**
     * Reset on every onCreateView and set by the mapper callback when a component named
     * "container" is found.
     */
    boolean containerResumeComponentFound;

    /**
     * Binding views and fetching UI Of components
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // The real build is deferred to the first pre-draw, because the weight calculation needs
        // linearContainer's measured size.
        super.onViewCreated(view, savedInstanceState);

        // Null only when onCreateView returned early for a missing configuration.
        if (linearContainer == null) {
            return;
        }

        ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // The listener removes itself first, so components are created once, not on every
                // frame.
                linearContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                // Stored in fields. onComponentVisibilityChanged reuses this height later without
                // measuring again.
                width = linearContainer.getWidth();
                height = linearContainer.getHeight();
                // Here every collected component's margins count toward totalMargin. Weight is
                // added only for components whose configured visibility is VISIBLE.
                weight = 0;

                float totalMargin =0;

                for (MIABaseContainer.ComponentSingleton c : found) {
                    if(c==null)
                        continue;

                    totalMargin += ComponentUtils.getMarginTop(getContext(), c.getComponent());
                    totalMargin += ComponentUtils.getMarginBottom(getContext(), c.getComponent());
                    weight += ComponentUtils.getVisibility(c.getComponent()) == View.VISIBLE? ComponentUtils.getWeight(c.getComponent()) : 0;
                }

                if (weight <=0){
                    weightDelta = 0;
                }else{
                    // Pixels per weight unit left after margins. Example: height 1000, margins of
                    // 40 in total, weights 1 and 3: (1000 - 40) / 4 = 240, so those components get
                    // 240 and 720 px.
                    weightDelta = (height - totalMargin) / weight;
                }

                // Bind Navbar Styler
                MIANavbarStyler miaNavbarStyler = new MIANavbarStyler();
                // The navbar styler is a headless child fragment added to the same transaction as
                // the components, ahead of them.
                miaNavbarStyler.setContext(getContext());
                miaNavbarStyler.setMiaBaseContainer(MIABaseContainer.this);

                // A single transaction carries every component, so they are all attached together
                // by one commit. weightDelta must already be set, because fetchComponent reads it.
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(miaNavbarStyler, MIANavbarStyler.class.getSimpleName());

                /*fetching componnents*/
                for(MIABaseContainer.ComponentSingleton c : found) {
                    fetchComponent(fragmentTransaction, c);
                }

                try {
                    // commit throws if the fragment's state was already saved. In that case the
                    // same transaction is retried with commitAllowingStateLoss, and if both fail
                    // the two errors are only printed.
                    fragmentTransaction.commit();
                } catch (Throwable t1) {
                    try {
                        fragmentTransaction.commitAllowingStateLoss();
                    } catch (Throwable t2) {
                        t1.printStackTrace();
                        t2.printStackTrace();
                    }
                }

                // Called only after every component exists in the list, so a parent component can
                // find the children it expects among its siblings.
                for (MIABaseComponent c : components) {
                    c.onFetchChildComponents();
                }

                // Junctions are linked last, against the full component list, so each configured
                // link can reach its source and target.
                junctionProcessor.linkJunctions(junctions, components);

                // Returning true lets this frame draw as normal.
                return true;
            }
        };

        linearContainer.getViewTreeObserver().addOnPreDrawListener(onPreDrawListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The input manager is started on every resume, even before the components are ready.
        Logger.onChannel(Channel.DEBUG,"# container-on-resume : "+instanceId);
        this.miaInputManager.start();
        // Until onComponentsReady has run, the activity UI refresh, the interstitial check and the
        // last-resumed record are skipped.
        if(!loaded){
            /*
            * Nothing more to do until the components are ready.
            **/
            return;
        }

        if(fragmentActivity instanceof  ComponentContainer){
            ((ComponentContainer) fragmentActivity).updateUI();
        }
        InterstitialManager.getInstance().pop(); // check for interstitial ad on resume
        // Stores this instance id as the last container resumed. onPause sends the matching paused
        // record.
        ActivityUtils.setLastCCResumed(instanceId);
    }

    @Override
    public void onPause() {
        // The "isClosed" extra is read from the activity intent before super.onPause and sent as
        // the back flag with the pause record.
        boolean back = getActivity().getIntent().getBooleanExtra("isClosed",false);
        super.onPause();
        Logger.onChannel(Channel.DEBUG,"# container-on-paused : "+instanceId);
        this.miaInputManager.stop();
        ActivityUtils.setLastCCPaused(instanceId,back);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The host activity's UI is refreshed when the fragment is shown or hidden, whether or not
        // the components are loaded.
        super.onHiddenChanged(hidden);

        if(fragmentActivity instanceof  ComponentContainer){
            ((ComponentContainer) fragmentActivity).updateUI();
        }
    }

    /**
     * True only between onComponentsReady and the next onCreateView.
     */
    private boolean loaded = false;
    /**
     * Each component is notified first, then the parent, if any. Only after that does the
     * container count as loaded and reset its scroll and sizing.
     */
    public void onComponentsReady(){

        for(MIABaseComponent c : components){
            c.onComponentsReady();
        }

        if(isChildController()){
            getParent().onChildComponentsReady(this);
        }

        loaded = true;

        if(scrollingContainer !=null) {
            scrollingContainer.scrollTo(0, 0);
            // When the only child of the wrapper is linearContainer, with no overlay added, its
            // height goes back to MATCH_PARENT inside the ScrollView. The cast holds because this
            // branch exists only in scrolling mode.
            if (wrapperContainer.getChildCount() <=1){
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) wrapperContainer.getLayoutParams();
                flp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                wrapperContainer.setLayoutParams(flp);
            }
        }

        if(enabled){
            // When enabled, this calls onChildStateChanged, so the top-level controller refreshes
            // its navbar once loading ends. A disabled container stays silent here.
            setEnabled(true);//propagate the enabled state
        }
    }

    /**
     * Only logs. A subclass can override it to act when a nested controller finishes loading.
     */
    public void onChildComponentsReady(MIABaseContainer child){
        Logger.onChannel(Channel.DEBUG,"# components of child controller "+child.getInstanceId()+" are all ready.");
    }

    /**
     * newInstance leaves parent null, so a container is a child only when setParent was given a
     * non-null value.
     */
    public boolean isChildController(){
        return this.parent !=null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to each component in list order, and only then to the fragment's own
        // handling.
        for (MIABaseComponent c : this.components) {
            c.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*Recalculating weight delta on appearance of components*/
    @Override
    public void onComponentVisibilityChanged(MIABaseComponent component) {
        // Unlike the first pass, only components with a UI, a root view and a VISIBLE root count
        // here. Hidden components then give their share to the others.
        weight = 0;

        float totalMargin =0;
        for (MIABaseComponent c : this.components) {
            if(c ==null || c.getRootView() ==null || !c.hasUI() || c.getRootView().getVisibility() !=View.VISIBLE)
                continue;

            totalMargin += ComponentUtils.getMarginTop(getContext(), c.getComponent());
            totalMargin += ComponentUtils.getMarginBottom(getContext(), c.getComponent());
            weight += c.getRootView().getVisibility() == View.VISIBLE? ComponentUtils.getWeight(c.getComponent()) : 0;
        }

        if (weight <=0){
            weightDelta = 0;
        }else{
            // This uses the height field measured at the first pre-draw, not a fresh measurement,
            // so later resizes of the container are not picked up.
            weightDelta = (height - totalMargin) / weight;
        }


        // Only the component that changed, and only if it is now visible, gets a pre-draw listener
        // added.
        if(component !=null && component.getRootView() != null && component.hasUI() && component.getRootView().getVisibility() == View.VISIBLE)
            component.addPreDrawListener();


        // Every visible component is resized with the new weightDelta. Only width and height are
        // rewritten; the margins and gravity set at creation stay.
        for (MIABaseComponent c : this.components) {
            if(c ==null || c.getRootView() ==null || !c.hasUI() || c.getRootView().getVisibility() !=View.VISIBLE)
                continue;

            // These locals hide the width, height and weight fields for the rest of this loop
            // body.
            float width = ComponentUtils.getWidth(this.getContext(), c.getComponent());
            float height = ComponentUtils.getHeight(this.getContext(), c.getComponent());
            float weight = ComponentUtils.getWeight(c.getComponent());

            // Carousels keep wrap-content sizing, as at creation.
            if (c instanceof MIAWrappedRecyclerViewComponent) {
                // Matches fetchComponent: a wrapped recycler always wraps its content and takes no
                // weighted share.
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
                weight = 0;
            }

            ViewGroup.LayoutParams lp = c.getRootView().getLayoutParams();
            lp.width = (int) width;
            // Example: weight 2 with weightDelta 240 gives 480 px; weight 0 with a configured
            // height of 120 gives 120 px.
            lp.height = weight>0? (int)(weight*weightDelta) : (int) height;

            c.getRootView().setLayoutParams(lp);
        }
    }

    /**
     * Creates one component from its collected entry, wires it to this container, places its root
     * view and adds it to the given transaction. The transaction is committed later by
     * onViewCreated.
     */
    private void fetchComponent(FragmentTransaction tr, ComponentSingleton c) {
        JSONObject stylesObject;
        try {
            JSONArray stylesArray = this.configuration.optJSONArray("styles");
            // With no styles array the exception path below sets the rules to an empty object.
            // When styles exist but no item matches, the rules stay null.
            if (stylesArray == null) {
                throw new Exception();
            }

            stylesObject = null;

            // Within one style's items the first match wins, because break leaves only the inner
            // loop. A match in a later style overrides the earlier ones.
            for (int i = 0; i< stylesArray.length(); i++) {
                JSONObject style = stylesArray.optJSONObject(i);

                JSONArray containerArray = style.optJSONArray("items");
                if (containerArray != null) {
                    for (int j = 0; j < containerArray.length(); j++) {
                        JSONObject innerStyles = containerArray.optJSONObject(j);
                        String id = innerStyles.optString("id");
                        String uid = c.getUid();

                        // An item id matches the uid exactly, in any case, or as a dotted suffix.
                        // Example: uid "header" matches "header" and "home.header" but not
                        // "subheader".
                        if (id != null && uid != null && (id.equalsIgnoreCase(uid) || id.endsWith("." + uid))) {
                            stylesObject = containerArray.optJSONObject(j).optJSONObject("rules");
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while scanning styles leaves the component with empty rules, not with
            // partial ones.
            stylesObject = new JSONObject();
        }


        try {
            // The collected uid is written into the component JSON, replacing any uid already
            // there, so the component reads the same id the container uses.
            c.getComponent().put("uid", c.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // A form component switches the host activity into resize-on-keyboard mode before the
            // component is built.
            if (c.getComponent().optString("name").equalsIgnoreCase("form_component")
                    && getActivity() instanceof ComponentContainer) {
                ((ComponentContainer) getActivity()).setResizeableOnKeyboardEnter(true);
            }

           // The factory makes a new instance for each call. Its setters run before the dispatch
           // and junction registration that follows, which reads them.
           final MIABaseComponent newComponent = Factory.of(Component.class).getComponent(c.getComponent().optString("name"));
            newComponent.setContext(getContext());
            newComponent.setComponent(c.getComponent());
            newComponent.setRules(stylesObject);
            newComponent.setDispatcher(dispatcher);
            newComponent.setMiaBaseContainer(this);
            newComponent.makeDispatchable();
            newComponent.makeJunctionable(newComponent);
            newComponent.makeJunctionableAtRuntime(newComponent);
            // This uid is the fragment tag and the source of the view id, and getComponentById
            // matches against it.
            String uId = newComponent.onUidRequested();

            /**
            * Setting RootView For every newly created component or restored after its removal
            */
            if (newComponent.hasUI()) {
                // Size and margins come from the component's own JSON. weightDelta must already
                // hold the value from the pre-draw pass.
                float width = ComponentUtils.getWidth(this.getContext(), c.getComponent());
                float height = ComponentUtils.getHeight(this.getContext(), c.getComponent());
                float weight = ComponentUtils.getWeight(c.getComponent());
                float marginLeft = ComponentUtils.getMarginLeft(this.getContext(), c.getComponent());
                float marginTop = ComponentUtils.getMarginTop(this.getContext(), c.getComponent());
                float marginRight = ComponentUtils.getMarginRight(this.getContext(), c.getComponent());
                float marginBottom = ComponentUtils.getMarginBottom(this.getContext(), c.getComponent());
                int visibility = ComponentUtils.getVisibility(c.getComponent());
                int align = ComponentUtils.getAlign(c.getComponent());
                // The container view id comes from the uid string, so the replace below can find
                // this root view again.
                int id = getUidIntegerForm(uId);

                String placement = ComponentUtils.getPlacement(c.getComponent());

                //If component is(Carousal) recyclerlistView then height is auto (WRAP_CONTENT).
                if(newComponent instanceof  MIAWrappedRecyclerViewComponent){
                    // A wrapped recycler takes its content height and no weighted share.
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    weight = 0;
                }

                // Each component with a UI gets its own LinearLayout as the fragment container
                // view. The component fragment is placed into it by id.
                final LinearLayout rootView = new LinearLayout(getContext());
                newComponent.setRootView(rootView);
                newComponent.getRootView().setVisibility(visibility);
                rootView.setId(id);

                // Visible with weight: weight times weightDelta. Visible without weight: the
                // configured height. Hidden: 0. Example: weight 1, weightDelta 240 gives 240 px.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) width, weight>0 && visibility == View.VISIBLE? (int)(weight*weightDelta) : visibility == View.VISIBLE? (int) height : 0);
                lp.leftMargin = (int) marginLeft;
                lp.topMargin = (int) marginTop;
                lp.rightMargin = (int) marginRight;
                lp.bottomMargin = (int) marginBottom;
                lp.gravity = align;

                //A separator without a fixed height gets a height of one dp.
                if(newComponent instanceof MIASeparatorView && lp.height < 0){
                    // A negative height means MATCH_PARENT or WRAP_CONTENT. A separator with
                    // either gets one dp in pixels, for example 3 px at a density of 3.0.
                    lp.height= (int)(1 * (getResources().getDisplayMetrics().density));
                    lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                }

                //UI View component force align Left only
                if(newComponent instanceof  MIAUIControlComponent){
                    // The rootView's gravity is set as well, so the content inside it also sits
                    // left and centred vertically.
                    lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    rootView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
                rootView.setLayoutParams(lp);


                // The args.banner_sticks value, top or bottom in any case, is checked before
                // placement and sends the root view to a sticky bar.
                if(c.getComponent().has("args") && c.getComponent().optJSONObject("args").has("banner_sticks") && c.getComponent().optJSONObject("args").optString("banner_sticks").equalsIgnoreCase("top")){
                    stickedTopContainer.addView(rootView); //Here we are showing banner at top side.

                }else if(c.getComponent().has("args") && c.getComponent().optJSONObject("args").has("banner_sticks") && c.getComponent().optJSONObject("args").optString("banner_sticks").equalsIgnoreCase("bottom")){
                    stickedBottomContainer.addView(rootView); //Here we are showing banner at bottom side.

                }else{
                    // Placement is checked next: sticky_top or sticky_bottom go to the bars.
                    // Everything else falls through to the type checks below.
                    if (placement.equalsIgnoreCase("sticky_top")) {
                        stickedTopContainer.addView(rootView);
                    } else if (placement.equalsIgnoreCase("sticky_bottom")) {
                        stickedBottomContainer.addView(rootView);

                    } else if (newComponent instanceof MIAPagerIndicatorComponent) {
                        // A pager indicator goes into the activity's paged layout, outside this
                        // fragment's own view tree, at full width and its content's height.
                        rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                        LinearLayout pageContainer = (LinearLayout) getActivity().findViewById(R.id.paged_layout);
                        pageContainer.addView(rootView);
                    } else if(newComponent instanceof  MIAUIControlComponent){
                        // Two search-view identifiers are pinned to the top bar. Any other UI
                        // control stays in the normal flow.
                        if (newComponent.getComponent().optJSONObject("args").optString("ui_view_identifier").equalsIgnoreCase("mia.ui.search_view")) {
                            stickedTopContainer.addView(rootView);
                        }else if (newComponent.getComponent().optJSONObject("args").optString("ui_view_identifier").equalsIgnoreCase("mia.ui.search_view_tmpl1")) {
                            stickedTopContainer.addView(rootView);
                        }else {
                            linearContainer.addView(rootView);
                        }
                    }else if(newComponent instanceof MIANoDataViewComponent || newComponent instanceof  MIAToolbarComponent){
                        // No-data views and toolbars sit on top of linearContainer inside the
                        // RelativeLayout wrapper. A toolbar is aligned to the wrapper's bottom.
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                        if(newComponent instanceof  MIAToolbarComponent){
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                        }

                        rootView.setLayoutParams(rlp);
                        wrapperContainer.addView(rootView);

                    } else {
                        linearContainer.addView(rootView);
                    }
                }

                // replace uses the root view id as container and the uid as tag. The view has just
                // been attached, so it exists when the transaction runs.
                tr.replace(rootView.getId(), newComponent , uId);
            }else{
                // A headless component has no view. Any fragment already holding the same tag is
                // removed first, so the same uid does not end up attached twice.
                MIABaseComponent existingComponent = (MIABaseComponent) getChildFragmentManager().findFragmentByTag(uId);
                if(existingComponent != null){
                    tr.remove(existingComponent);
                }

                tr.add(newComponent, uId);
            }

            // Only a component built without an exception enters the list. A failure is printed,
            // and that component gets no sizing, lookup or junctions.
            this.components.add(newComponent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until setConfiguration is called. onCreateView reads it, so it must be set before the
     * view is created.
     */
    public JSONObject getConfiguration(){
        return this.configuration;
    }
    public JSONArray getJunctions(){
        return this.junctions;
    }
    /**
     * Must be called before the fragment's view is created. Setting it later has no effect until
     * the next onCreateView.
     */
    public void setConfiguration(JSONObject configuration){
        this.configuration = configuration;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Keys this container in a parent's child map, and is used in lifecycle logs and resume
     * records.
     */
    public void setInstanceId(String instanceId){
        this.instanceId = instanceId;
    }

    public MIADispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(MIADispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Replaces the processor that onViewCreated uses to link junctions.
     */
    public void setJunctionProcessor(MIAJunctionProcessor junctionProcessor) {
        this.junctionProcessor = junctionProcessor;
    }

    public MIAJunctionProcessor getJunctionProcessor() {
        return junctionProcessor;
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller affect the lookups and
     * resizing here. It is null before onCreateView.
     */
    public ArrayList<MIABaseComponent> getComponents() {
        return this.components;
    }

    /**
     * Holds components in fetch order. Lookups by id or name return the first match in this order.
     */
    private ArrayList<MIABaseComponent> components;

    /**
     * Filled during onCreateView, before onViewCreated reads it.
     */
    private ArrayList<ComponentSingleton> found;

    /**
     * A non-null parent makes this a child controller: state changes and the components-ready
     * signal then go up to the parent.
     */
    public void setParent(MIABaseContainer parent){
        this.parent = parent;
    }
    public MIABaseContainer getParent(){
        return this.parent;
    }

    private MIABaseContainer parent;



    /**
     * newInstance sets an empty HashMap. Replacing it drops every child registered so far.
     */
    public void setChilds(Map<String, MIABaseContainer> childs){
        this.childs = childs;
    }
    /**
     * A null child or a child without an instance id is ignored. A second child with the same id
     * replaces the first.
     */
    public void addChild(MIABaseContainer child) {
        if (child == null)
            return;

        if (child.getInstanceId() == null)
            return;

        this.childs.put(child.getInstanceId(), child);
    }

    /**
     * Direct children are checked first, matching keys without regard to case. Only then is each
     * child's subtree searched, depth first, in map order.
     */
    public MIABaseContainer findChildByInstanceId(String id) {

        // A null id or a missing child map ends the search with null, at every level.
        if (id == null)
            return null;

        if (this.childs == null)
            return null;

        for (Map.Entry<String, MIABaseContainer> e : this.childs.entrySet()) {
            if (e == null || e.getKey() == null)
                continue;

            if (e.getKey().equalsIgnoreCase(id))
                return e.getValue();
        }

        for (Map.Entry<String, MIABaseContainer> e : this.childs.entrySet()) {
            if (e == null || e.getKey() == null)
                continue;

            // Each child runs the same lookup, so a match at any depth below is returned.
            MIABaseContainer target = e.getValue().findChildByInstanceId(id);
            if (target != null)
                return target;
        }

        return null;
    }

    /**
     * Holds what the mapper reported for one component: its JSON, nesting depth and the uid
     * fetchComponent uses.
     */
    class ComponentSingleton{
        private JSONObject component;
        private int depth;
        private String uid;

        ComponentSingleton(JSONObject component, int depth, String uid){
            this.component = component;
            this.depth = depth;
            this.uid = uid;
        }

        public JSONObject getComponent(){
            return this.component;
        }

        private int getDepth(){
            return this.depth;
        }

        public String getUid(){
            return this.uid;
        }

        @Override
        public String toString(){
            // Debug text uses target_uid when present and falls back to android_target_uid
            // otherwise.
            String target = "target_uid";
            if(!getComponent().has("target_uid")){
                target = "android_target_uid";
            }

           return "Name:    "+ getComponent().optString("name") +"    Depth:"+ getDepth() + "    uId:"+  getUid() + "    targetUid:"+getComponent().optString(target);
        }
    }

    /*
    Here we are converting uid to integer form like in case of MIA
    Stage will have -> uId 1 and Other controller's controller may have uId 1.0, and these must not share a view id.
     */
    private int getUidIntegerForm(String uid) {
        // The string's hash weighs every character by its place, so "1", "10" and "1.0" give 49,
        // 1567 and 48563, and long numeric uids or names with the same letters differ too.
        return uid.hashCode();
    }

    /**
     * Measured width of linearContainer at the first pre-draw; 0 before that.
     */
    private float width;
    public float getWidth() {
        return this.width;
    }

    /**
     * Measured height of linearContainer at the first pre-draw. It is the base for every later
     * weightDelta.
     */
    private float height;
    public float getHeight() {
        return this.height;
    }

    /**
     * Sum of the weights of visible components, rebuilt by the pre-draw pass and by each
     * visibility change.
     */
    private float weight;
    /**
     * Pixels per weight unit. It is 0 when no visible component has weight, so weighted sizes come
     * out as 0.
     */
    private float weightDelta;


    /**
     * Changes and returns the view's own params object. The cast holds because onCreateView first
     * sets LinearLayout params on the root.
     */
    private LinearLayout.LayoutParams getParamsForThisFragment(View v){

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        // Margins are used as raw integers, with no density conversion. Width and height change
        // only when set to match_parent; other values leave the current size as it is.
        if(configuration !=null && configuration.has("layout_params")){

            // set margins and size of layout params

            if(this.configuration.optJSONObject("layout_params").has("margin_left"))
                lp.leftMargin = this.configuration.optJSONObject("layout_params").optInt("margin_left");

            if(this.configuration.optJSONObject("layout_params").has("margin_top"))
                lp.topMargin = this.configuration.optJSONObject("layout_params").optInt("margin_top");

            if(this.configuration.optJSONObject("layout_params").has("margin_right"))
                lp.rightMargin = this.configuration.optJSONObject("layout_params").optInt("margin_right");

            if(this.configuration.optJSONObject("layout_params").has("margin_bottom"))
                lp.bottomMargin = this.configuration.optJSONObject("layout_params").optInt("margin_bottom");

            if(this.configuration.optJSONObject("layout_params").has("width") && this.configuration.optJSONObject("layout_params").optString("width").equalsIgnoreCase("match_parent"))
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

            if(this.configuration.optJSONObject("layout_params").has("height") && this.configuration.optJSONObject("layout_params").optString("height").equalsIgnoreCase("match_parent"))
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        return lp;
    }

    /**
     * Forwards a click on the left toolbar button to the activity
     */
    public void onLeftClick(){
        // The click is passed on only when the host activity implements ComponentContainer,
        // together with the left action NavigationHelper reads from the activity.
        if(fragmentActivity instanceof  ComponentContainer){
            ((ComponentContainer) fragmentActivity).onLeftButtonClickListener(NavigationHelper.getLeftAction(getActivity()));
        }
    }

    /**
     * Returns the first component whose uid matches without regard to case. The result is cast
     * without a check, so asking for the wrong type fails with a ClassCastException where the
     * caller uses it.
     */
    public <T extends MIABaseComponent> T  getComponentById(String cId) {
        if (cId == null || cId.length() == 0)
            return null;

        if (this.components == null)
            return null;

        for (MIABaseComponent component : this.components) {
            if (component.onUidRequested().equalsIgnoreCase(cId)) {
                return (T) component;
            }
        }

        return null;
    }

    /**
     * Same search as getComponentById, but by the name each component reports. With duplicate
     * names, the earliest fetched component wins.
     */
    public <T extends MIABaseComponent> T  getComponentByName(String name) {
        if (name == null || name.length() == 0)
            return null;

        if (this.components == null)
            return null;

        for (MIABaseComponent component : this.components) {
            if (component.onNameRequested().equalsIgnoreCase(name)) {
                return (T) component;
            }
        }

        return null;
    }

    public void onChildStateChanged() {
        // instanceId defaults to an empty string, so this stops only when it was explicitly set to
        // null.
        if (this.instanceId == null){
            return;
        }

        // A child does not refresh anything itself. The call climbs the parent chain until it
        // reaches the top-level controller.
        if (this.parent != null) {
            /*set enable state, for child, to the parent controller*/
            this.parent.onChildStateChanged();
        }else{
            // At the top, the component named std_navbar_styler is looked up in this container's
            // list. If it is found, its right buttons are updated.
            MIANavbarStyler navbarStyler = this.<MIANavbarStyler>getComponentByName("std_navbar_styler");

            if (navbarStyler != null) {
                navbarStyler.updateRightButtons();
            }
        }
    }

    /*Default "container" component, added when the configuration has none*/
    private ComponentSingleton getContainerResumeDefaultComponent() {

        // The default entry has only a name and a uid, both "container", and it is built at depth
        // 0.
        JSONObject defaultComponentObject = new JSONObject();

        try {
            defaultComponentObject.put("name", "container");
            defaultComponentObject.put("uid", "container");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The uid is read back from the JSON. It matches the put above unless that put failed.
        ComponentSingleton component = new ComponentSingleton(defaultComponentObject, 0, defaultComponentObject.optString("uid"));

        return component;
    }

    /**
     * Data goes only to the component named "container". If none was built, the data is dropped.
     */
    public void callOnReceiveData(Object data) {
        MIAContainerResumeComponent containerResumeComponent = (MIAContainerResumeComponent)getComponentByName("container");

        if (containerResumeComponent != null) {
            containerResumeComponent.callOnReceiveData(data);
        }
    }
    /**
     * Null until onCreateView has run, and replaced by a new manager each time the view is created
     * again.
     */
    public MIAInputManager getMIAInputManager(){
        return this.miaInputManager;
    }
}
