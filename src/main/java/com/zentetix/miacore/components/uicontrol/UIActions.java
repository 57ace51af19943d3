package com.zentetix.miacore.components.uicontrol;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/**
 * What a UI control reports to the component hosting it: clicks, editor actions (a search sent
 * from the keyboard or a button) and named control events such as onTouchUpInside or
 * onEditingChanged.
 */
public interface UIActions {

    void uiOnClicked(View view);

    boolean uiOnEditorAction(TextView view, int actionId, KeyEvent event);

    void fireEvent(String event, Object value);
}
