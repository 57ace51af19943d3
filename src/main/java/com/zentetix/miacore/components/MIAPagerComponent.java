/*
 * Builds a paged view whose pages are MIABaseContainer controllers made from the component's
 * controller_sequence args. onCreateView reads the display args and, in tab-strip mode, inflates
 * the pager layout and adds a TabLayout to the activity's paged_layout. onComponentsReady then
 * dispatches a loadPages message in tab-strip mode; the loadPages branch of onMessageReceived
 * fetches the controllers, attaches them through MIAPagerComponentAdapter and selects page 0. Page
 * changes go through onPageSelected, which keeps only the current controller enabled, writes its
 * request_type into the activity intent and fires the onEmitData signal. The controllers list and
 * indicator_position are shared by page selection, resume forwarding and addArgsToController.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.MIAPager;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances of MIAPagerComponent are the engine fueling the pagination
 * in MIA.
 * Under the hood it uses a ViewPager to load multiple Controllers,
 * each Controller is managed independently and is enabled/disabled
 * when its page is selected.
 */

@Receptors(
        @Receptor(value = {"r_add_args_to_controller","addArgsToController"})
)
@Signals(
        @Signal( {"page_controller.emit_data","onEmitData"})
)
public class MIAPagerComponent extends MIABaseComponent implements ViewPager.OnPageChangeListener {
    private MIAPager pager;
    private LinearLayout linearLayout;
    private LinearLayout inflatedLayout;
    // Index of the page currently shown; it indexes both controllers and controller_sequence.
    private int indicator_position = 0;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private boolean isTabStrip = false;
    // Both flags come from "1"/other string args and stay false when the arg is missing or not a
    // number.
    private boolean titles_fills_space = false, scroll_enabled = false;
    // Overwritten in onCreateView by the layout_params gravity; a missing gravity key gives "",
    // which the alignment check maps to centered text.
    private String titles_gravity = "center";

    private TabLayout tabs;
    private JSONArray controller_sequence;
    private ArrayList<MIABaseContainer> controllers; // indexes must match mainPagerAdapter

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // Only a real change of position refreshes request_type and fires onEmitData. The enable pass
    // then runs every time, so a repeat selection of the same page still re-enables it.
    @Override
    public void onPageSelected(int position) {
        if (position != indicator_position) {
            indicator_position = position;
            storeCurrentPageInfo();
            onEmitData(indicator_position);
        }

        if (controllers != null) {

            // Disables every controller first, so that at most one page is enabled after this
            // method.
            for (int i = 0; i < controllers.size(); i++) {
                if(controllers.get(i) != null){
                    controllers.get(i).setEnabled(false);
                }
            }
            // An indicator_position outside controllers or a null slot means no page is
            // enabled.
            if(indicator_position >= controllers.size() || controllers.get(indicator_position) == null){
                return;
            }
            controllers.get(indicator_position).setEnabled(true);

            if(controllers.get(indicator_position).getComponents() == null){
                return;
            }
            // Each non-null component of the newly enabled page is told it was reached through
            // paged navigation.
            for (MIABaseComponent item :
                    controllers.get(indicator_position).getComponents()) {
                if(item== null) continue;
                item.onEnabledFromPagedNavigation();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Recorded for reference; nothing in this class reads it back.
        scrollState = state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater,container,savedInstanceState);

        // The put followed by remove leaves tabStrip without a "border-color" key. When tabStrip
        // is absent, optJSONObject gives null and the resulting exception is caught and printed.
        try {
            getRules().optJSONObject("tabStrip").put("border-color", "00000000");
            getRules().optJSONObject("tabStrip").remove("border-color");

        }catch(Exception e){
            e.printStackTrace();
        }
        // Same put-then-remove for "border-width", so the key is absent afterwards.
        try {
            getRules().optJSONObject("tabStrip").put("border-width", "0");
            getRules().optJSONObject("tabStrip").remove("border-width");

        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            // Tab-strip mode is chosen when pagination_style equals "tabstrip", ignoring case;
            // otherwise the plain pager is built later in loadPages.
            isTabStrip = getComponent().optJSONObject("args").optString("pagination_style").equalsIgnoreCase("tabstrip");
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            // Integer.valueOf("") throws when the arg is missing, so the flag keeps its false
            // default; only the value 1 turns it on.
            titles_fills_space = Integer.valueOf(getComponent().optJSONObject("args").optString("titles_fills_space")) == 1;
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            scroll_enabled = Integer.valueOf(getComponent().optJSONObject("args").optString("scroll_enabled")) == 1;
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            titles_gravity = getComponent().optJSONObject("args").optJSONObject("layout_params").optString("gravity");
        }catch(Exception e){
            e.printStackTrace();
        }
        linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // In tab-strip mode the pager comes from the inflated coordinator layout; in the other
        // mode linearLayout stays empty until loadPages adds a pager.
        if(isTabStrip) {
            inflatedLayout = (LinearLayout) inflater.inflate(R.layout.coordinator_layout, linearLayout, false);
            pager = (MIAPager) inflatedLayout.findViewById(R.id.mia_pager);

            // Detaches a TabLayout left over from an earlier onCreateView, so that repeated view
            // creation does not stack tab rows in paged_layout.
            if(tabs != null && tabs.getParent() instanceof ViewGroup) ((ViewGroup) tabs.getParent()).removeView(tabs);
            tabs = new TabLayout(getContext());
            tabs.setId(R.id.mia_pager_component_tabs);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tabs.setLayoutParams(lp);
            // The tabs live in the activity's paged_layout, outside this component's own view
            // tree.
            LinearLayout lay = (LinearLayout) getActivity().findViewById(R.id.paged_layout);
            lay.addView(tabs);
            linearLayout.addView(inflatedLayout);
        }
        styleComponent(linearLayout);
        if(linearLayout == null) return new View(getActivity());
        return linearLayout;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        componentIsReady();
    }

    // Builds one disabled container per page, registers each as a child of this component's
    // container and returns them in page order. That order becomes both the adapter order and the
    // controllers indexes.
    private ArrayList<MIABaseContainer> fetchControllers(JSONObject data) {
        ArrayList< MIABaseContainer > containers = new ArrayList<>();
        controller_sequence = getComponent().optJSONObject("args").optJSONArray("controller_sequence");
        // Refreshes request_type for the current position right after the sequence is reloaded
        // from args.
        storeCurrentPageInfo();
        //when a single controller is specified from a tag/search/etc we need to handle this in a different way
        ArrayList<MIABaseContainer> itemsToReturn = new ArrayList<MIABaseContainer>();
        // With exactly one sequence entry, that controller is used as a template and one page is
        // made per element of data's "data" array. A missing "data" array makes length() throw,
        // and the caller's try block catches it.
        if( controller_sequence != null && controller_sequence.length() == 1) {
            JSONObject controller_data = controller_sequence.optJSONObject(0);
            String k_instance_id = null;
            try {
                // A non-string instance_id becomes ""; a missing key throws, leaving null. Either
                // way the class-name lookup below is used.
                Object v = controller_data.get("instance_id");
                k_instance_id = v instanceof String ? (String) v : "";

            } catch (Exception e) {
                e.printStackTrace();
            }
            String k_controller_class = null;
            try {
                Object v = controller_data.get("controller_class");
                k_controller_class = v instanceof String ? (String) v : "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent;

            int pos_int = 0;
            for(int i = 0; i <data.optJSONArray("data").length(); i++) {
                JSONObject data_item = data.optJSONArray("data").optJSONObject(i);
                if(k_instance_id != null && k_instance_id.length() > 0) {
                    intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), k_instance_id);

                } else {
                    // Resolves the controller class registered under controller_class and asks for
                    // an Intent by its simple name.
                    String target = Factory.of(Controller.class).getControllerClass(k_controller_class).getSimpleName();
                    intent = NavigationFactory.getInstance().getIntentByName(getActivity(), target);
                }
                JSONObject conf = ConfigurationUtils.getConfiguration(intent, getContext());
                MIABaseContainer c = MIABaseContainer.newInstance();
                c.setParent(getMiaBaseContainer());
                c.setEnabled(false);

                Iterator<String> i2 = data_item.keys();
                while (i2.hasNext()){
                    String key = i2.next();
                    Object val = data_item.opt(key);
                    // Each data field goes into the activity intent under key + "_" + instance id
                    // + page index. For example, key "title", instance "feed" and page 2 give
                    // "title_feed2", matching that page's instance id.
                    Utils.copyBundleValue(key+"_"+k_instance_id + pos_int, val, getActivity().getIntent());
                }
                // Post-increment: this page gets the current index and the next page gets the
                // following one.
                c.setInstanceId(k_instance_id + pos_int++);
                c.setConfiguration(conf);
                getMiaBaseContainer().addChild(c);
                itemsToReturn.add(c);
            }
            MessageModel messageModel = new MessageModel();
            messageModel.setMessage("addItems");
            messageModel.setExtra_info(controller_sequence);
        }
        else if(controller_sequence != null ) {
            for (int i = 0; i < controller_sequence.length(); i++) {
                JSONObject controller_data = controller_sequence.optJSONObject(i);
                // Multi-controller path: one page per sequence entry, each with its own instance
                // id or controller class.
                String k_instance_id = controller_data.optString("instance_id");
                String k_controller_class = controller_data.optString("controller_class");
                Logger.onChannel(Channel.DEBUG,"# PAGER-Component ["+i+"] FETCHED instance_id : "+ k_instance_id);
                Logger.onChannel(Channel.DEBUG,"# PAGER-Component ["+i+"] FETCHED controller : "+ k_controller_class);
                String title = controller_data.optString("controller_title");
                Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" +i+"] FETCHED title : " + title);
                Intent intent;
                if( k_instance_id != null && k_instance_id.length() > 0) {
                    Logger.onChannel(Channel.DEBUG, "# PAGER-Component ["+i+"] ADDING FROM INSTANCE : " + k_instance_id );
                    intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), k_instance_id);

                } else {

                    String target = Factory.of(Controller.class).getControllerClass(k_controller_class).getSimpleName();
                    Logger.onChannel(Channel.DEBUG, "# PAGER-Component ["+i+"] ADDING FROM ACTIVITY : " + target);
                    intent = NavigationFactory.getInstance().getIntentByName(getActivity(), target);
                }
                Logger.onChannel(Channel.DEBUG, "# PAGER-Component ["+i+"] : INTENT IS NULL ? " + (intent == null));

                JSONObject conf = ConfigurationUtils.getConfiguration(intent, getContext());
                // Rebuilds the components array as a new JSONArray holding the same objects in the
                // same order, and stores it back into conf.
                JSONArray components = conf.optJSONArray("components");
                JSONArray tmp = null;
                if (components != null) {
                    for (int j = 0; j < components.length(); j++) {
                        components.optJSONObject(j).optString("name").equalsIgnoreCase("std_navbar_styler");
                    }
                    // copy the components into a new array
                    tmp = new JSONArray();
                    int j1 = 0;
                    for (int j = 0; j < components.length(); j++) {
                        try {
                            tmp.put(j1++, components.optJSONObject(j));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        conf.put("components", tmp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                MIABaseContainer c = MIABaseContainer.newInstance();
                c.setParent(getMiaBaseContainer());
                c.setEnabled(false);
                // The instance id is suffixed with the entry index. For example, "news" at index 1
                // becomes "news1", and an empty instance_id gives just "1".
                c.setInstanceId(k_instance_id + i);
                c.setConfiguration(conf);
                ContextManager fragmentArgs = new ContextManager();
                // The entry's "context" object seeds the page's ContextManager;
                // addArgsToController can add to it later.
                JSONObject content = controller_data.optJSONObject("context");
                fragmentArgs.addAll(content);
                c.setContextManager(fragmentArgs);
                getMiaBaseContainer().addChild(c);
                itemsToReturn.add(c);

            }
        }
        return itemsToReturn;
    }


    @Override
    public Object onMessageReceived(String sender, String trigger_event, Object data) {
        // An Integer message means the sender moved to that page. indicator_position is set before
        // setCurrentItem, so the resulting onPageSelected sees no change and does not emit data
        // again.
        if (data instanceof Integer) {
            Logger.onChannel(Channel.DEBUG,"# RECEIVED NEW POSITION : "+data);
            //sender has changed the page to scroll into -> update pagerComponent position
            indicator_position = (int)data;
            storeCurrentPageInfo();
            pager.setCurrentItem(indicator_position);
        }
        else if(data instanceof MessageModel) {
            /**
             * messages coming from main dispatcher
             * @eventName = loadPages
             * @param extra_info is a container for a JSONObject of a list of args
             * for each controller
             */
            MessageModel messageModel = (MessageModel) data;
            String eventName = messageModel.getTrigger_event();
            if (eventName.equalsIgnoreCase("loadPages") && messageModel.getExtra_info() != null && messageModel.getExtra_info() instanceof JSONObject) {
                JSONObject extra_args = (JSONObject) messageModel.getExtra_info();
                // Stays 0 if getTopMargin throws.
                int topMargin = 0;
                try {
                    topMargin = getTopMargin();
                } catch (Exception e) {
                }
                try {
                    if(!isTabStrip) {
                        pager = new MIAPager(getContext());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        lp.topMargin = topMargin;
                        pager.setLayoutParams(lp);
                        pager.setId(R.id.mia_pager);
                        pager.setOnPageChangeListener(this);
                        // Plain mode: a new pager gets its layout params, id and listener, is
                        // filled with the fetched controllers without titles, and is appended to
                        // linearLayout.
                        controllers = fetchControllers(extra_args);

                        MIAPagerComponentAdapter mainPagerAdapter = new MIAPagerComponentAdapter(getContext(), getChildFragmentManager(), controllers, null);
                        pager.setAdapter(mainPagerAdapter);
                        // The limit equals the page count, so every page's fragment is kept once
                        // created instead of being destroyed when scrolled away.
                        pager.setOffscreenPageLimit(mainPagerAdapter.getCount());
                        linearLayout.addView(pager);
                    } else {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)inflatedLayout.getLayoutParams();
                        lp.topMargin = topMargin;
                        inflatedLayout.setLayoutParams(lp);

                        pager.setOnPageChangeListener(this);
                        // Tab-strip mode reuses the inflated pager and asks for titles through the
                        // dispatcher; the getTitles branch below returns one title per sequence
                        // entry.
                        controllers = fetchControllers(extra_args);

                        MessageModel messageToSend = new MessageModel();
                        messageToSend.setTrigger_event("getTitles");
                        ArrayList<String> titles = (ArrayList<String>) getDispatcher().dispatchMessage(onUidRequested(), messageToSend);
                        MIAPagerComponentAdapter mainPagerAdapter = new MIAPagerComponentAdapter(getContext(), getChildFragmentManager(), controllers, titles);
                        pager.setAdapter(mainPagerAdapter);
                        pager.setOffscreenPageLimit(mainPagerAdapter.getCount());

                        // The tab row is bound to the pager only after the adapter is set, so tabs
                        // can be built from the adapter's page titles.
                        tabs.setupWithViewPager(pager);
                        tabs.setTabGravity(titles_fills_space?TabLayout.GRAVITY_FILL:TabLayout.GRAVITY_CENTER);
                        // Four or more titles make the tab row scrollable; three or fewer are laid
                        // out fixed.
                        tabs.setTabMode(titles.size() > 3 ? TabLayout.MODE_SCROLLABLE: TabLayout.MODE_FIXED);
                        // Swiping between pages is allowed only when the scroll_enabled arg is 1.
                        pager.setPagingEnabled(scroll_enabled);


                        // "left" maps to start, "right" to end, and any other value, including "",
                        // to center.
                        tabs.setTextAlignment(
                                (titles_gravity.equalsIgnoreCase("left") ? View.TEXT_ALIGNMENT_TEXT_START :
                                (titles_gravity.equalsIgnoreCase("right") ? View.TEXT_ALIGNMENT_TEXT_END : View.TEXT_ALIGNMENT_CENTER))
                        );

                        JSONObject rules_tabStrip = getRules().optJSONObject("tabStrip");
                        JSONObject rules_selectedBar = getRules().optJSONObject("selectedBar");
                        JSONObject rules_tabStripItems = getRules().optJSONObject("tabStripItems");
                        // A missing tabStrip, selectedBar or tabStripItems rule object throws
                        // here, and the outer catch prints it, skipping the remaining styling.
                        tabs.setBackgroundColor(ColorParser.parseColor(rules_tabStrip.optString("background-color")));
                        tabs.setSelectedTabIndicatorColor(ColorParser.parseColor(rules_selectedBar.optString("background-color")));
                        tabs.setTabTextColors(ColorParser.parseColor(rules_tabStripItems.optString("color")), ColorParser.parseColor(rules_tabStripItems.optString("hover-title-color")));

                    }
                    styleComponent(pager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when building failed. On a first load the position is already 0, so
                // this only enables page 0 and notifies its components, without emitting data.
                onPageSelected(0);
            }
            else if (eventName.equalsIgnoreCase("pageLoaded")) {
                if(messageModel.getExtra_info() instanceof Integer ){
                    int pos = (Integer) messageModel.getExtra_info();
                }
            }
            else if(eventName.equalsIgnoreCase("getTitles")) {
                //return the titles of the configured controllers
                ArrayList<String> data_to_return = new ArrayList<>();
                try {
                    // Titles are read straight from the configured sequence; a non-string title
                    // becomes "", and a missing one is skipped.
                    controller_sequence = getComponent().optJSONObject("args").optJSONArray("controller_sequence");
                    storeCurrentPageInfo();
                    for (int i = 0; i < controller_sequence.length(); i++) {
                        JSONObject controller_data = controller_sequence.optJSONObject(i);
                        try {
                            Object v = controller_data.get("controller_title");
                            data_to_return.add(v instanceof String ? (String) v : "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
                return data_to_return;
            }
            else if (eventName.equalsIgnoreCase("container.on_resume")){
                ObjectStore objectStore = new ObjectStore(getContext());
                // On resume, the current page's controller is resumed only when dismissSegueData
                // is present in the ObjectStore. The returned string tells the dispatcher the
                // pager handled it.
                if ( objectStore.contains("dismissSegueData")){
                    controllers.get(indicator_position).onResume();
                    return "pagerDispatchedToCurrentPage";
                }
            }
        }

        return null;
    }

    // Only tab-strip mode starts loading here. The payload holds one placeholder object per
    // sequence entry, so the data array has the same length as controller_sequence.
    @Override
    public void onComponentsReady() {
        if(isTabStrip) {
            JSONObject payload = new JSONObject();
            try {
                JSONArray arr = new JSONArray();
                for (int i = 0; i < getComponent().optJSONObject("args").optJSONArray("controller_sequence").length(); i++) {
                    JSONObject o = new JSONObject();
                    o.put("dummy", "dummy");
                    arr.put(o);
                }
                payload.put("data", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MessageModel messageModel = new MessageModel();
            messageModel.setTrigger_event("loadPages");
            messageModel.setExtra_info(payload);
            getDispatcher().dispatchMessage(onUidRequested(), messageModel);
        }
    }

    private int getTopMargin() {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56.0F, getActivity().getResources().getDisplayMetrics());
        return 0;
    }

    // Emits the sequence entry at position through the onEmitData signal; a null sequence or an
    // out-of-range position emits nothing.
    public void onEmitData (int position){
        if(controller_sequence != null && controller_sequence.length() > position){
            Object data = controller_sequence.opt(position);
            fireSignal("onEmitData", data);
        }
    }
    // Writes the current entry's request_type into the activity intent. A null sequence or an
    // index beyond it throws, and the exception is caught and printed.
    private void  storeCurrentPageInfo() {
        try {
            Utils.copyBundleValue("request_type", controller_sequence.optJSONObject(indicator_position).optString("request_type"), getActivity().getIntent());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // Merges a JSONObject into the context of the page currently shown; other argument types, or
    // an index beyond the controllers, are ignored.
    private void  addArgsToController(Object extraInfo) {
        if(extraInfo != null && extraInfo instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)extraInfo;
            if(controllers != null && controllers.size() > indicator_position) {
                controllers.get(indicator_position).getContextManager().addAll(jsonObject);
            }
        }
    }
}
