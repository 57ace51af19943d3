package com.zentetix.miacore.widgets;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text shown on at most maxCollapsedLines lines, followed by an action label that expands it to
 * its full length and collapses it again. The action label shows only when the text needs more
 * lines than the collapsed view has.
 */
public class MIAExpandableTextView extends LinearLayout {

    private TextView content;
    private TextView action;
    private int maxCollapsedLines = 5;
    private boolean collapsed = true;
    private CharSequence expandActionText = "";
    private CharSequence collapseActionText = "";

    public MIAExpandableTextView(Context context) {
        super(context);
        init();
    }

    public MIAExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        content = new TextView(getContext());
        content.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        action = new TextView(getContext());
        action.setGravity(Gravity.END);
        action.setVisibility(GONE);
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapsed = !collapsed;
                applyState();
            }
        });
        addView(action, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        applyState();
    }

    public void setMaxCollapsedLines(int lines) {
        this.maxCollapsedLines = Math.max(0, lines);
        applyState();
        updateButtonState();
    }

    public void setExpandActionText(CharSequence text) {
        this.expandActionText = text == null ? "" : text;
        applyState();
    }

    public void setCollapseActionText(CharSequence text) {
        this.collapseActionText = text == null ? "" : text;
        applyState();
    }

    /**
     * A new text starts collapsed.
     */
    public void setText(CharSequence text) {
        content.setText(text == null ? "" : text);
        collapsed = true;
        applyState();
        updateButtonState();
    }

    public CharSequence getText() {
        return content.getText();
    }

    /**
     * Shows the action label only when the text needs more than maxCollapsedLines lines at the
     * current width; before the first layout the check waits until the view has a width.
     */
    public void updateButtonState() {
        int width = content.getWidth() - content.getPaddingLeft() - content.getPaddingRight();
        if (width <= 0) {
            content.post(new Runnable() {
                @Override
                public void run() {
                    if (content.getWidth() > 0) {
                        updateButtonState();
                    }
                }
            });
            return;
        }
        action.setVisibility(neededLines(width) > maxCollapsedLines ? VISIBLE : GONE);
    }

    private int neededLines(int width) {
        CharSequence text = content.getText();
        StaticLayout layout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), content.getPaint(), width).build();
        } else {
            layout = new StaticLayout(text, content.getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }
        return layout.getLineCount();
    }

    private void applyState() {
        content.setMaxLines(collapsed ? maxCollapsedLines : Integer.MAX_VALUE);
        action.setText(collapsed ? expandActionText : collapseActionText);
    }
}
