/*
 * Shows an achievement in a dialog. The setters only store the title, message, value and template
 * names in fields, and onCreate reads them once, when the dialog is first shown. So they must be
 * called before show(); later calls do not change views that already exist. Dismissal goes through
 * one listener installed in the constructor, which passes the event to every listener given to
 * addNewDismissListener.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.ArrayList;

/**
 * Tells the user what an action earned: a title, a message and a value (the points). ui_tmpl names
 * a variant layout ("achievement_dialog_" + ui_tmpl) used when the app has one; with an
 * animation template set, the value pops in when the dialog opens.
 */
public class AchievementDialog extends Dialog {

	private final Activity activity;
	private final ArrayList<DialogInterface.OnDismissListener> dismissListeners = new ArrayList<DialogInterface.OnDismissListener>();

	private CharSequence title;
	private String msg;
	private String val;
	private String animation_tmpl;
	private String ui_tmpl;

	public AchievementDialog(Activity activity, int theme) {
		super(activity, theme);
		this.activity = activity;
		// Calling setOnDismissListener later would replace this single fan-out listener. The loop
		// walks a copy of the list, so a listener may add another listener during dismissal
		// without breaking the iteration.
		super.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				for (DialogInterface.OnDismissListener listener : new ArrayList<DialogInterface.OnDismissListener>(dismissListeners)) {
					listener.onDismiss(dialog);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because the platform rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());

		TextView titleView = (TextView) findViewById(R.id.achievement_title);
		TextView messageView = (TextView) findViewById(R.id.achievement_message);
		TextView valueView = (TextView) findViewById(R.id.achievement_value);

		// Through show, a null or empty text hides its view instead of leaving a blank line. For
		// example, an achievement with no message shows only the title and the value.
		show(titleView, title);
		show(messageView, msg);
		show(valueView, val);

		View ok = findViewById(R.id.achievement_ok);
		if (ok != null) {
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		// Only the presence of animation_tmpl matters; its value is not read. The value view grows
		// from 20% to full size around its centre while fading in, over 600 ms.
		if (valueView != null && animation_tmpl != null && animation_tmpl.length() > 0) {
			AnimationSet pop = new AnimationSet(true);
			pop.addAnimation(new ScaleAnimation(0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
			pop.addAnimation(new AlphaAnimation(0f, 1f));
			pop.setDuration(600);
			valueView.startAnimation(pop);
		}
	}

	private int getLayout() {
		if (ui_tmpl != null && ui_tmpl.length() > 0) {
			// getIdentifier returns 0 when the app has no such layout. For example, ui_tmpl "gold"
			// looks up achievement_dialog_gold and falls back to the default layout if it is
			// absent.
			int layout = activity.getResources().getIdentifier("achievement_dialog_" + ui_tmpl, "layout", activity.getPackageName());
			if (layout != 0) {
				return layout;
			}
		}
		return R.layout.achievement_dialog;
	}

	private static void show(TextView view, CharSequence text) {
		if (view == null) {
			return;
		}
		if (text == null || text.length() == 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The title is kept for the achievement_title view and is not passed to super; the window has
	 * no title bar anyway.
	 */
	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setVal(String val) {
		this.val = val;
	}

	public void setAnimation_tmpl(String animation_tmpl) {
		this.animation_tmpl = animation_tmpl;
	}

	public void setUi_tmpl(String ui_tmpl) {
		this.ui_tmpl = ui_tmpl;
	}

	/**
	 * Unlike setOnDismissListener, every listener added is told.
	 */
	public void addNewDismissListener(DialogInterface.OnDismissListener listener) {
		if (listener != null) {
			dismissListeners.add(listener);
		}
	}
}
