package com.zentetix.miacore.input;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Watches an activity's window for the soft keyboard showing or hiding, between start and stop.
 * A listener added for a view hears the keyboard show while that view holds the focus, and hears
 * every hide.
 */
public class MIAInputManager {
	/** The keyboard counts as shown when it covers more than this share of the window. */
	private static final float KEYBOARD_MIN_SHARE = 0.15f;

	public interface MIAInputListener {
		void onKeyboardVisibilityChanged(boolean visible);
	}

	private final Activity activity;
	private final ArrayList<View> views = new ArrayList<>();
	private final ArrayList<MIAInputListener> listeners = new ArrayList<>();
	private boolean keyboardVisible = false;
	private View observedView;

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (observedView == null)
				return;
			Rect visibleFrame = new Rect();
			observedView.getWindowVisibleDisplayFrame(visibleFrame);
			int windowHeight = observedView.getRootView().getHeight();
			boolean visible = windowHeight > 0 && windowHeight - visibleFrame.height() > windowHeight * KEYBOARD_MIN_SHARE;
			if (visible != keyboardVisible) {
				keyboardVisible = visible;
				notifyListeners(visible);
			}
		}
	};

	public MIAInputManager(Activity activity) {
		this.activity = activity;
	}

	public void addListener(View view, MIAInputListener listener) {
		if (view == null || listener == null)
			return;
		views.add(view);
		listeners.add(listener);
	}

	public void start() {
		if (observedView != null || activity == null || activity.getWindow() == null)
			return;
		observedView = activity.getWindow().getDecorView();
		observedView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	public void stop() {
		if (observedView == null)
			return;
		observedView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		observedView = null;
	}

	private void notifyListeners(boolean visible) {
		for (int i = 0; i < listeners.size(); ++i) {
			if (!visible || views.get(i).hasFocus())
				listeners.get(i).onKeyboardVisibilityChanged(visible);
		}
	}
}
