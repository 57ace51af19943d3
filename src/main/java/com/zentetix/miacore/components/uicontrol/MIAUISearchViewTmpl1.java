/*
 * Builds a second layout of the search bar: a flat, vertically padded card with one row holding
 * the text field, a clear button and a text button. The hint and button title come from the
 * "placeholder" and "buttonTitle" properties. getView reads two flags: one hides the button, and
 * "is_editable" can make the field read-only. When the field is read-only, typing events and the
 * exit events from onDestroy are suppressed. Searches go to uiActions.uiOnEditorAction from the
 * keyboard action key, the clear button and the search button. As in the other search bar,
 * lastSentence stops the same text, ignoring case, from being sent twice in a row.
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

import org.json.JSONObject;

public class MIAUISearchViewTmpl1 extends UIControl {

    private CardView wrapper;
    private RelativeLayout innerWrapper;
    private LinearLayout inner;
    private EditText editText;
    private TextView confirm;
    private CustomNavButton clear;
    private String lastSentence = "";
    /**
     * Set by getView and read by the text watcher and onDestroy. It is a Boolean that starts as
     * null, so those readers need getView to have run first.
     */
    private Boolean isEditable;

    private InputMethodManager inputMethodManager;

    /**
     * Only passes its arguments to UIControl. No views exist until getView runs.
     */
    public MIAUISearchViewTmpl1(Context currentContext, JSONObject ui_view_properties, UIActions uiActions, String ui_view_name, String ui_view_type, JSONObject ui_container_properties, MIADispatcher dispatcher) {
        super(currentContext, ui_view_properties, uiActions, ui_view_name, ui_view_type, ui_container_properties, dispatcher);
    }

    @Override
    public View getView() {
        inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        int iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
        // The padding here is 10dp; at density 2.0 that is 20px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

        Boolean hides_search_button_on_android = false;
        if (ui_view_properties.has("hides_search_button_on_android")) {
            if (ui_view_properties.opt("hides_search_button_on_android") != null)
                hides_search_button_on_android = Float.parseFloat(ui_view_properties.optString("hides_search_button_on_android")) > 0;
        }

        // The field is editable unless the property parses to exactly zero. "0" or "0.0" make it
        // read-only, while "1" or "-1" keep it editable. A string that is not a number throws
        // NumberFormatException.
        isEditable = true;
        if (ui_view_properties.has("is_editable")) {
            if (ui_view_properties.opt("is_editable") != null) {
                isEditable = !(Float.parseFloat(ui_view_properties.optString("is_editable")) == 0);
            }
        }

        wrapper = new CardView(context);
        wrapper.setTag("#");
        wrapper.setCardElevation(0);
        wrapper.setRadius(0);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapper.setLayoutParams(layoutParams);

        // The child views are built, and placed in the card, only on the first call.
        if (innerWrapper == null) {
            innerWrapper = new RelativeLayout(context);
            ViewGroup.LayoutParams innerWrapperLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            innerWrapper.setLayoutParams(innerWrapperLayoutParams);
            // The vertical padding goes on the inner wrapper, so the card grows by two paddings
            // around the row.
            innerWrapper.setPadding(0, padding, 0, padding);

            inner = new LinearLayout(context);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.setId(R.id.inner_search_view_container);
            RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            inner.setLayoutParams(innerParams);
            inner.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout container = new LinearLayout(context);
            container.setTag("container");
            container.setOrientation(LinearLayout.HORIZONTAL);
            // The row is 56dp minus two 10dp paddings, which is 36dp tall. Weight 1 with margins
            // on both sides makes it fill the width, less 10dp at each edge.
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, height - padding - padding);
            containerParams.weight = 1;
            containerParams.leftMargin = padding;
            containerParams.rightMargin = padding;
            containerParams.gravity = Gravity.CENTER;
            container.setLayoutParams(containerParams);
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
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // The hint is the "placeholder" property passed through StringUtils.localizeRaw. The
            // button title below is set as written, without localizing.
            String placeholder = ui_view_properties.optString("placeholder");
            editText.setHint(
                    StringUtils.localizeRaw(context, placeholder));
            editText.setTextColor(Color.BLACK);
            editText.setHintTextColor(0xFFAFAFAF);
            editText.setPadding(padding, 0, 0, 0);
            editText.setTypeface(FontManager.getInstance(context).getFont("function_promedium"));
            // A field that is not focusable cannot take keyboard focus, which is how is_editable
            // set to 0 stops typing.
            editText.setFocusable(isEditable);

            clear = new CustomNavButton(context);
            clear.setTag("clearLabel");
            LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(iconWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            clear.setLayoutParams(clearParams);
            clear.setText("\uf057");
            clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            clear.setGravity(Gravity.CENTER);
            // The clear button starts hidden. The text watcher shows it only when the field is
            // editable and holds text.
            clear.setVisibility(View.GONE);

            confirm = new TextView(context);
            confirm.setTag("searchButton");
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            confirm.setLayoutParams(confirmParams);
            confirm.setGravity(Gravity.CENTER);

            confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            confirm.setPadding(0, 0, padding, 0);
            confirm.setMaxLines(1);
            confirm.setSingleLine(true);
            confirm.setTextColor(Color.BLACK);
            String buttonTitle = ui_view_properties.optString("buttonTitle");
            confirm.setText(buttonTitle);
            confirm.setTypeface(FontManager.getInstance(context).getFont("webFont.ttf"));

            confirm.setVisibility(hides_search_button_on_android ? View.GONE : View.VISIBLE);

            // The field, the clear button and the search button all share the one weighted row, in
            // that order.
            container.addView(editText);
            container.addView(clear);
            container.addView(confirm);

            inner.addView(container);

            innerWrapper.addView(inner);
            wrapper.addView(innerWrapper);
        }

        // The search is skipped, and the key press is not consumed, when uiActions is null or the
        // text matches lastSentence, ignoring case. For example, after searching "Cat", pressing
        // search on "cat" sends nothing.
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

        // Taps send touch events only. They do not start a search.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiActions.fireEvent("onTouchUpInside", null);
                uiActions.fireEvent("onAnyTouchEvent", null);
                uiActions.fireEvent("onAnyEvent", null);
            }
        });

        // When the field is read-only the watcher does nothing, so text set from code fires no
        // events and leaves the clear button hidden.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, final int start, final int before, final int count) {
                if (isEditable) {
                    clear.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
                    uiActions.fireEvent("onEditingChanged", null);
                    uiActions.fireEvent("onAnyEditingEvent", null);
                    uiActions.fireEvent("onAnyEvent", null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    // The field's focus at creation seeds this flag. Repeated calls with the same
                    // value are ignored, so only real focus changes fire events.
                    private boolean hasFocus = editText.hasFocus();
                    @Override
                    public void onFocusChange(View view, boolean newHasFocus) {
                        if (hasFocus == newHasFocus) return;
                        hasFocus = newHasFocus;
                        uiActions.fireEvent(hasFocus ?
                                        "onEditingDidBegin" :
                                        "",
                                null);
                        uiActions.fireEvent("onAnyEditingEvent", null);
                        uiActions.fireEvent("onAnyEvent", null);
                    }
                }
        );

        // Emptying the field first also runs the text watcher. An empty search is then sent only
        // if the last search was not already empty; after searching "shoes", a first tap sends it
        // and a second tap does not.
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

        // Unlike taps on the field, this button fires no touch events. It only sends a search, and
        // only when the text differs from lastSentence.
        confirm.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (uiActions != null &&
                                !lastSentence.equalsIgnoreCase(editText.getText().toString())) {
                            closeSoftKeyboard();
                            lastSentence = editText.getText().toString();
                            uiActions.uiOnEditorAction(editText, EditorInfo.IME_ACTION_SEARCH, null);
                        }
                    }
                }
        );


        return wrapper;
    }

    /**
     * Needs getView to have run first. After the base styling, the clear button is made dark grey;
     * the text colour is not changed here.
     */
    @Override
    public void styleView(MIABaseComponent baseComponent) {
        baseComponent.styleComponent(wrapper);
        clear.setTextColor(Color.DKGRAY);
    }

    /**
     * A payload that is not a MessageModel is replaced by a new, empty model. The method returns
     * Boolean true for a "searchExists" trigger in any letter case, and null otherwise.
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
     * Exit events fire only for an editable field. isEditable is unboxed here, so getView must
     * have set it first or this throws NullPointerException.
     */
    @Override
    public void onDestroy() {
        if (isEditable) {
            uiActions.fireEvent("onEditingDidEnOnExit", null);
            uiActions.fireEvent("onAnyEditingEvent", null);
            uiActions.fireEvent("onAnyEvent", null);
        }
    }


    /**
     * Hides the keyboard using the card's window token. It needs getView to have set
     * inputMethodManager and wrapper first.
     */
    public void closeSoftKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(wrapper.getApplicationWindowToken(), 0);
    }

}
