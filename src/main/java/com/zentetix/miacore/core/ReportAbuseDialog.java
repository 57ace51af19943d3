/*
 * Builds the report dialog entirely in code: a title, a reason field of at least three lines and a
 * row holding Cancel and Send. Once a listener is set, it decides when the dialog goes, because
 * neither button dismisses the dialog itself in that case. Without a listener, either button just
 * dismisses it. The tag is read only at the moment Send is pressed, so setTag must be called
 * before the user sends.
 */
package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * Asks why a comment is reported. Send hands the typed reason and the tagged comment to the
 * listener (it is not offered while the reason is empty); close hands only the dialog.
 */
public class ReportAbuseDialog extends Dialog {

	public interface OnReportAbuseListener {
		/**
		 * The reason arrives trimmed and never empty, and the listener is expected to dismiss the
		 * dialog it is handed.
		 */
		void onReportListener(String reason, Object comment, Dialog dialog);

		void onCloseListener(Dialog dialog);
	}

	private final EditText reason;
	private Object tag;
	private OnReportAbuseListener onReportAbuseListener;

	public ReportAbuseDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Converts 10 dp to pixels for the padding: at density 2.0 this gives 20 px.
		int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(context);
		title.setText(R.string.user_action_report_abuse);
		root.addView(title);

		reason = new EditText(context);
		reason.setHint(R.string.report_abuse_reason_hint);
		reason.setMinLines(3);
		root.addView(reason, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout actions = new LinearLayout(context);
		actions.setOrientation(LinearLayout.HORIZONTAL);
		Button close = new Button(context);
		close.setText(R.string.user_action_cancel);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a listener set, the dialog stays open until the listener dismisses it.
				if (onReportAbuseListener != null) {
					onReportAbuseListener.onCloseListener(ReportAbuseDialog.this);
				} else {
					dismiss();
				}
			}
		});
		Button send = new Button(context);
		send.setText(R.string.report_abuse_send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes text that is only whitespace count as empty.
				String text = reason.getText().toString().trim();
				if (text.length() == 0) {
					// The error is shown on the field, the listener is not called and the dialog
					// stays open.
					reason.setError(getContext().getString(R.string.report_abuse_reason_hint));
					return;
				}
				if (onReportAbuseListener != null) {
					onReportAbuseListener.onReportListener(text, tag, ReportAbuseDialog.this);
				} else {
					dismiss();
				}
			}
		});
		// A width of 0 with weight 1 on both buttons splits the row into two equal halves.
		LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		actions.addView(close, half);
		actions.addView(send, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/**
	 * The comment the report is about; handed back with the reason.
	 */
	public void setTag(Object tag) {
		// May be null; whatever is stored here is passed to onReportListener unchanged.
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public void setOnReportAbuseListener(OnReportAbuseListener listener) {
		this.onReportAbuseListener = listener;
	}
}
