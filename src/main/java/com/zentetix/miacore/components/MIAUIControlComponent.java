package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.uicontrol.MIAUIButton;
import com.zentetix.miacore.components.uicontrol.MIAUISearchView;
import com.zentetix.miacore.components.uicontrol.MIAUISearchViewTmpl1;
import com.zentetix.miacore.components.uicontrol.UIActions;
import com.zentetix.miacore.components.uicontrol.UIControl;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a native control ("mia.uicontrol" / "mia.uiview"). args.ui_view_identifier picks it:
 * "mia.ui.search_view", "mia.ui.search_view_tmpl1", "mia.ui.button" or "mia.ui.label" (a text
 * from ui_view_properties.text); args.ui_view_properties configure it and args.ui_view_name (else
 * ui_view_properties.name, else the uid) names its value. The control's events leave as signals;
 * a search sent from the keyboard or the search button leaves on "value" as
 * {ui_view_name: text}, the event the search component begins a search with. Messages to this
 * component go to the control.
 */
@Signals({
        @Signal({"touch_up_inside", "onTouchUpInside"}),
        @Signal({"any_touch_event", "onAnyTouchEvent"}),
        @Signal({"any_event", "onAnyEvent"}),
        @Signal({"editing_changed", "onEditingChanged"}),
        @Signal({"any_editing_event", "onAnyEditingEvent"}),
        @Signal({"editing_did_begin", "onEditingDidBegin"}),
        @Signal({"editing_did_end", "onEditingDidEnd"}),
        @Signal({"editing_did_end_on_exit", "onEditingDidEnOnExit"}),
        @Signal({"clicked", "onClicked"}),
        @Signal({"value", "onValue"})
})
public class MIAUIControlComponent extends MIABaseComponent implements UIActions {

    public static final String SEARCH_VIEW = "mia.ui.search_view";
    public static final String SEARCH_VIEW_TMPL1 = "mia.ui.search_view_tmpl1";
    public static final String BUTTON = "mia.ui.button";
    public static final String LABEL = "mia.ui.label";

    private UIControl control;

    private UIControl createControl() {
        JSONObject args = getComponent() != null && getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args") : new JSONObject();
        JSONObject properties = args.optJSONObject("ui_view_properties") != null ? args.optJSONObject("ui_view_properties") : new JSONObject();
        String identifier = args.optString("ui_view_identifier");
        String name = args.optString("ui_view_name", properties.optString("name", onUidRequested()));

        if (identifier.equalsIgnoreCase(SEARCH_VIEW))
            return new MIAUISearchView(getContext(), properties, this, name, identifier, getComponent(), getDispatcher());
        if (identifier.equalsIgnoreCase(SEARCH_VIEW_TMPL1))
            return new MIAUISearchViewTmpl1(getContext(), properties, this, name, identifier, getComponent(), getDispatcher());
        if (identifier.equalsIgnoreCase(BUTTON))
            return new MIAUIButton(getContext(), properties, this, name, identifier, getComponent(), getDispatcher());
        return new LabelControl(properties, name, identifier);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        control = createControl();
        View view = control.getView();
        return view != null ? view : new View(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        control.styleView(this);
        componentIsReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (control != null)
            control.onResume();
    }

    @Override
    public void onPause() {
        if (control != null)
            control.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (control != null)
            control.onDestroy();
        super.onDestroyView();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String sender, String senderName, Object message) {
        return control != null ? control.onMessageRecived(sender, senderName, message) : null;
    }

    //region UIActions
    @Override
    public void uiOnClicked(View view) {
        fireSignal("onClicked", control != null ? control.getName() : null);
    }

    @Override
    public boolean uiOnEditorAction(TextView view, int actionId, KeyEvent event) {
        JSONObject value = new JSONObject();
        try {
            value.put(control != null ? control.getName() : onUidRequested(), view != null ? view.getText().toString() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fireSignal("onValue", value);
        return true;
    }

    @Override
    public void fireEvent(String event, Object value) {
        fireSignal(event, value);
    }
    //endregion

    /**
     * A text, ui_view_properties.text localized.
     */
    private class LabelControl extends UIControl {
        private TextView label;

        LabelControl(JSONObject properties, String name, String identifier) {
            super(MIAUIControlComponent.this.getContext(), properties, MIAUIControlComponent.this, name, identifier, getComponent(), getDispatcher());
        }

        @Override
        public View getView() {
            label = new TextView(context);
            label.setTag("label");
            label.setText(StringUtils.localizeRaw(context, ui_view_properties.optString("text")));
            return label;
        }

        @Override
        public void styleView(MIABaseComponent baseComponent) {
            baseComponent.styleComponent(label);
        }

        @Override
        public Object onMessageRecived(String sender, String senderName, Object message) {
            return null;
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onDestroy() {
        }
    }
}
