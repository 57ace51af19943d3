/*
 * Builds a dialog from the lc_dialog layout that cannot be dismissed by the back key or an outside
 * touch. The constructor inflates the layout once and keeps its root and four text views. Callers
 * then set texts, click listeners and styles before showing it.
 */
package com.zentetix.miacore.components.lccard;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;

import org.json.JSONObject;

/**
 * The prompt of the loyalty card when a card is full: a title, a message and two buttons. Styles
 * come as rules keyed "#" (the dialog), "title", "message", "button0" and "button1".
 */
public class LCDialog extends Dialog {

    private final View root;
    private final TextView title;
    private final TextView message;
    private final TextView button0;
    private final TextView button1;

    public LCDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent and kept as root, so setStyles can apply the "#" rule to the
        // whole dialog.
        root = View.inflate(context, R.layout.lc_dialog, null);
        title = (TextView) root.findViewById(R.id.title);
        message = (TextView) root.findViewById(R.id.message);
        button0 = (TextView) root.findViewById(R.id.button0);
        button1 = (TextView) root.findViewById(R.id.button1);
        setContentView(root);
        // With cancel off, the dialog closes only through code, such as a button listener calling
        // dismiss.
        setCancelable(false);
    }

    public void setTitle(String text) {
        title.setText(text);
        // Null or "" hides the title so no blank line is left; setMessage has no such rule, so an
        // empty message stays visible.
        title.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setButton0(String text) {
        button0.setText(text);
        button0.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setButton1(String text) {
        button1.setText(text);
        button1.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setButton0Listener(View.OnClickListener listener) {
        button0.setOnClickListener(listener);
    }

    public void setButton1Listener(View.OnClickListener listener) {
        button1.setOnClickListener(listener);
    }

    public void setStyles(JSONObject styles) {
        // Null keeps the layout's own look; a missing key passes null from optJSONObject on to
        // bindStyle.
        if (styles == null)
            return;
        MIAStyler.bindStyle(getContext(), root, styles.optJSONObject("#"));
        MIAStyler.bindStyle(getContext(), title, styles.optJSONObject("title"));
        MIAStyler.bindStyle(getContext(), message, styles.optJSONObject("message"));
        MIAStyler.bindStyle(getContext(), button0, styles.optJSONObject("button0"));
        MIAStyler.bindStyle(getContext(), button1, styles.optJSONObject("button1"));
    }
}
