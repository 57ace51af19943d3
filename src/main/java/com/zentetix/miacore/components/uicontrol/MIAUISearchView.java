/*
 * Builds a search bar: a flat card holding an icon, a bordered white box with a one-line text
 * field and a clear button, and an optional text button. getView creates the child views only on
 * its first call, then moves them into a new card each time and sets the listeners. The listeners
 * send taps, focus changes and typing to uiActions as named events, and start a search through
 * uiActions.uiOnEditorAction. The keyboard search key, the clear button and the search button
 * share lastSentence, so text equal to the last search, ignoring case, is not sent again.
 * styleView and closeSoftKeyboard use fields that getView sets, so getView must run first.
 */
package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.CustomNavButton;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

public class MIAUISearchView extends UIControl {

    private CardView wrapper;
    private RelativeLayout innerWrapper;
    private LinearLayout inner;
    private CustomNavButton icon;
    private EditText editText;
    private TextView confirm;
    private CustomNavButton clear;
    /**
     * Text of the last search that was sent. It starts empty, so submitting an empty field before
     * any search sends nothing.
     */
    private String lastSentence = "";

    /**
     * Set by getView. closeSoftKeyboard needs it set before it runs.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Kept so the watcher is added only once. addTextChangedListener adds to a list rather than
     * replacing, so a second watcher would fire every event twice per keystroke.
     */
    private TextWatcher textWatcher;

    /**
     * Only passes its arguments to UIControl. No views exist until getView runs.
     */
    public MIAUISearchView(Context currentContext, JSONObject ui_view_properties, UIActions uiActions, String ui_view_name, String ui_view_type, JSONObject ui_container_properties, MIADispatcher dispatcher) {
        super(currentContext, ui_view_properties, uiActions, ui_view_name, ui_view_type, ui_container_properties, dispatcher);
    }

    @Override
    public View getView() {
        inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // These are dp sizes turned into pixels for this screen, then cut to int. For example, at
        // density 2.0, 48dp is 96px, 56dp is 112px and 6dp is 12px.
        int iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());

        // The property is read as a string and parsed as a float. Any value above zero hides the
        // search button: "1" or "0.5" hide it, while "0" or "-1" keep it. A string that is not a
        // number makes Float.parseFloat throw NumberFormatException.
        Boolean hides_search_button_on_android = false;
        if (ui_view_properties.has("hides_search_button_on_android")) {
            if (ui_view_properties.opt("hides_search_button_on_android") != null)
                hides_search_button_on_android = Float.parseFloat(ui_view_properties.optString("hides_search_button_on_android")) > 0;
        }

        // A new card is made on every call, with zero elevation and radius so it draws flat with
        // square corners.
        wrapper = new CardView(context);
        wrapper.setTag("#");
        wrapper.setCardElevation(0);
        wrapper.setRadius(0);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapper.setLayoutParams(layoutParams);

        // Child views and the fields they fill are created only on the first call. The listeners
        // below are set on every call, except the text watcher, which is added only once.
        if (innerWrapper == null) {
            innerWrapper = new RelativeLayout(context);
            ViewGroup.LayoutParams innerWrapperLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            innerWrapper.setLayoutParams(innerWrapperLayoutParams);

            inner = new LinearLayout(context);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.setId(R.id.inner_search_view_container);
            RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            inner.setLayoutParams(innerParams);
            inner.setPadding(0, 0, padding, 0);
            inner.setGravity(Gravity.CENTER_VERTICAL);

            icon = new CustomNavButton(context);
            icon.setTag("iconLabel");
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconWidth, height);
            icon.setLayoutParams(iconParams);
            icon.setText(ui_view_properties.optString("icon"));
            icon.setGravity(Gravity.CENTER);

            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            // The box is the 56dp row height minus two paddings, which is 44dp, leaving 6dp above
            // and below it. A width of 0 with weight 1 fills whatever space the icon and search
            // button leave.
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, height - padding - padding);
            containerParams.weight = 1;
            containerParams.rightMargin = padding;
            container.setLayoutParams(containerParams);
            container.setBackground(
                    Utils.getCustomDrawable(
                            context,
                            Color.WHITE,
                            Color.WHITE,
                            0xFFE5E5E5,
                            1,
                            2,
                            0)
            );
            container.setGravity(Gravity.CENTER_VERTICAL);

            editText = new EditText(context);
            editText.setTag(ui_view_name);
            LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT);
            editTextParams.weight = 1;
            editText.setLayoutParams(editTextParams);
            editText.setBackgroundColor(Color.TRANSPARENT);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            editText.setMaxLines(1);
            editText.setSingleLine(true);
            editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // With the search action, the keyboard's action key calls the editor action listener
            // set below.
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setHint(
                    StringUtils.localizeRaw(context, "placeholder_search_view"));
            editText.setTextColor(Color.BLACK);
            editText.setHintTextColor(0xFFAFAFAF);
            editText.setPadding(padding, 0, padding, 0);
            editText.setTypeface(FontManager.getInstance(context).getFont("function_promedium"));
            container.addView(editText);

            clear = new CustomNavButton(context);
            clear.setTag("clearLabel");
            LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(iconWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            clear.setLayoutParams(clearParams);
            clear.setText("\uf057");
            clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            clear.setGravity(Gravity.CENTER);
            container.addView(clear);
            // The clear button starts hidden. The text watcher shows it only while the field holds
            // text.
            clear.setVisibility(View.GONE);

            confirm = new TextView(context);
            confirm.setTag("searchButton");
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            confirm.setLayoutParams(confirmParams);
            confirm.setGravity(Gravity.CENTER);

            confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            confirm.setPadding(padding, 0, padding, 0);
            confirm.setMaxLines(1);
            confirm.setSingleLine(true);
            confirm.setTextColor(Color.BLACK);
            confirm.setText(context.getResources().getString(R.string.search));
            confirm.setTypeface(FontManager.getInstance(context).getFont("function_promedium"));
            confirm.setVisibility(hides_search_button_on_android ? View.GONE : View.VISIBLE);

            inner.addView(icon);
            inner.addView(container);
            inner.addView(confirm);

            innerWrapper.addView(inner);
        }
        // On later calls innerWrapper is still inside the previous card. A view can have only one
        // parent, so it is detached first; without this, addView throws IllegalStateException.
        if (innerWrapper.getParent() != null)
            ((ViewGroup) innerWrapper.getParent()).removeView(innerWrapper);
        wrapper.addView(innerWrapper);

        // Each setOn...Listener call replaces the earlier listener, so calling getView again does
        // not stack these. The listener returns false when the text matches lastSentence, ignoring
        // case, or when uiActions is null, so the key press is not consumed. For example, after a
        // search for "Cat", pressing search on "cat" sends nothing.
        editText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (uiActions != null &&
                                !lastSentence.equalsIgnoreCase(v.getText().toString())) {
                            closeSoftKeyboard();
                            lastSentence = v.getText().toString();
                            return uiActions.uiOnEditorAction(v,
                                    actionId, event);
                        } else {
                            return false;
                        }
                    }
                }
        );

        if (textWatcher == null) editText.addTextChangedListener(textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, final int start, final int before, final int count) {
                // Every text change shows or hides the clear button, then fires three events in
                // this order. uiActions is used here without a null check.
                clear.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
                uiActions.fireEvent("onEditingChanged", null);
                uiActions.fireEvent("onAnyEditingEvent", null);
                uiActions.fireEvent("onAnyEvent", null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Taps on the field send touch events only. They do not start a search.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiActions.fireEvent("onTouchUpInside", null);
                uiActions.fireEvent("onAnyTouchEvent", null);
                uiActions.fireEvent("onAnyEvent", null);
            }
        });

        editText.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    // The field's focus at creation seeds this flag. Calls that repeat the same
                    // value are ignored, so each real change fires one begin or end event and then
                    // the two general events.
                    private boolean hasFocus = editText.hasFocus();
                    @Override
                    public void onFocusChange(View view, boolean newHasFocus) {
                        if (hasFocus == newHasFocus) return;
                        hasFocus = newHasFocus;
                        uiActions.fireEvent(hasFocus ?
                                        "onEditingDidBegin" :
                                        "onEditingDidEnd",
                                null);
                        uiActions.fireEvent("onAnyEditingEvent", null);
                        uiActions.fireEvent("onAnyEvent", null);
                    }
                }
        );

        // Emptying the field first also runs the text watcher, which hides this button and fires
        // the editing events. An empty search is then sent only if the last search was not empty.
        // For example, after searching "shoes", one tap sends an empty search and a second tap
        // sends nothing.
        clear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editText.setText("");
                        if (uiActions != null &&
                                !lastSentence.equalsIgnoreCase(editText.getText().toString())) {
                            closeSoftKeyboard();
                            lastSentence = editText.getText().toString();
                            uiActions.uiOnEditorAction(editText, EditorInfo.IME_ACTION_SEARCH, null);
                        }
                    }
                }
        );

        // Here the three touch events fire only when a search is actually sent, unlike taps on the
        // field, which always fire them.
        confirm.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (uiActions != null &&
                                    !lastSentence.equalsIgnoreCase(editText.getText().toString())) {
                                closeSoftKeyboard();
                                lastSentence = editText.getText().toString();
                                uiActions.uiOnEditorAction(editText, EditorInfo.IME_ACTION_SEARCH, null);
                                uiActions.fireEvent("onTouchUpInside", null);
                                uiActions.fireEvent("onAnyTouchEvent", null);
                                uiActions.fireEvent("onAnyEvent", null);
                            }
                        }
                    }
        );



        return wrapper;
    }

    /**
     * Needs getView to have run first. The base styling is applied to the card, and then the clear
     * button and text colours are set to the accent colour.
     */
    @Override
    public void styleView(MIABaseComponent baseComponent) {
        baseComponent.styleComponent(wrapper);
        clear.setTextColor(context.getResources().getColor(R.color.zentetix_color_accent));
        editText.setTextColor(context.getResources().getColor(R.color.zentetix_color_accent));
    }

    /**
     * A payload that is not a MessageModel is replaced by a new, empty model. The method returns
     * Boolean true when the trigger event is "searchExists", in any letter case, and null for
     * anything else.
     */
    @Override
    public Object onMessageRecived(String event_source, String event_ui_name, Object payload) {
        MessageModel messageModel = new MessageModel();
        if (payload instanceof MessageModel) messageModel = (MessageModel) payload;
        if (messageModel.getTrigger_event().compareToIgnoreCase("searchExists") == 0) {
            return true;
        } else {
            return null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }


    /**
     * Fires the exit editing event and the two general events, with no null check on uiActions.
     */
    @Override
    public void onDestroy() {
        uiActions.fireEvent("onEditingDidEnOnExit", null);
        uiActions.fireEvent("onAnyEditingEvent", null);
        uiActions.fireEvent("onAnyEvent", null);
    }


    /**
     * Hides the keyboard using the card's window token, with no flags.
     */
    private void closeSoftKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(wrapper.getApplicationWindowToken(), 0);
    }

}
