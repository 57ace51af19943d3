package com.zentetix.miacore.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;

/**
 * Choices offered when a comment is tapped: reply (when the list allows replies), show the whole
 * message (a comment with replies), report it as abuse (comments of others) or delete it (one's
 * own), and cancel. The listener gets the chosen action code with the comment and this dialog,
 * and dismisses it.
 */
public class UserActionDialog extends Dialog {

	public static final int ACTION_REPLY = 2;
	public static final int ACTION_SHOW_ALL = 3;
	public static final int ACTION_REPORT_ABUSE = 4;
	public static final int ACTION_DELETE = 5;

	public interface OnUserActionListener {
		void onActionPressed(int action_type, UserCommentWrapper.UserCommentModel comment, UserActionDialog dialog);
	}

	private final LinearLayout buttons;
	private UserCommentWrapper.UserCommentModel comment;
	private boolean canReply = false;
	private OnUserActionListener onUserActionListener;

	public UserActionDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.VERTICAL);
		int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
		buttons.setPadding(padding, padding, padding, padding);
		setContentView(buttons);
		setCanceledOnTouchOutside(true);
	}

	public void setComment(UserCommentWrapper.UserCommentModel comment) {
		this.comment = comment;
	}

	public UserCommentWrapper.UserCommentModel getComment() {
		return comment;
	}

	public void setCanReply(boolean canReply) {
		this.canReply = canReply;
	}

	public void setOnUserActionListener(OnUserActionListener listener) {
		this.onUserActionListener = listener;
	}

	@Override
	public void show() {
		buildButtons();
		super.show();
	}

	/**
	 * One button per action that applies to the current comment: own comments (owned == 1) can be
	 * deleted, the others reported.
	 */
	private void buildButtons() {
		buttons.removeAllViews();
		boolean owned = comment != null && comment.getOwned() == 1;
		if (canReply) {
			addButton(R.string.user_action_reply, ACTION_REPLY);
		}
		// the whole message opens the comment's thread, known only from its last reply
		if (comment != null && comment.getReplies() != null && comment.getReplies().getLast_reply() != null) {
			addButton(R.string.user_action_show_all, ACTION_SHOW_ALL);
		}
		if (owned) {
			addButton(R.string.user_action_delete, ACTION_DELETE);
		} else {
			addButton(R.string.user_action_report_abuse, ACTION_REPORT_ABUSE);
		}
		Button cancel = new Button(getContext());
		cancel.setText(R.string.user_action_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void addButton(int label, final int action) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onUserActionListener != null) {
					onUserActionListener.onActionPressed(action, comment, UserActionDialog.this);
				} else {
					dismiss();
				}
			}
		});
		buttons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
