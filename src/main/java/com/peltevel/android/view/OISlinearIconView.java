// Stand-in: the OIS ad SDK's menu icon (an ad service's), which the first commit does not hold.
// Shows its icon as a plain placeholder box (grey, or light when highlighted while pressed; the
// stand-in fetches no icon image) and tells its finish listener once the icon is shown, and its
// touch listener when it is pressed and released.
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltevel.android.model.OISvast2;

public class OISlinearIconView extends ImageView {

	public interface FinishListener {
		void onFinish();
	}

	public interface TouchListener {
		void onTouchDown(OISlinearIconView view, OISvast2.SClinearIcon icon);
		void onTouchUp(OISlinearIconView view, OISvast2.SClinearIcon icon);
	}

	private OISvast2.SClinearIcon icon;
	private FinishListener finishListener;
	private TouchListener touchListener;

	public OISlinearIconView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	/** Takes width x height px, x px from the left and y px from the top. */
	public void setDimensions(int x, int y, int width, int height) {
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
	}

	public void setIcon(OISvast2.SClinearIcon icon) {
		this.icon = icon;
	}

	public void setFinishListener(FinishListener finishListener) {
		this.finishListener = finishListener;
	}

	public void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public void loadResource() {
		show(0xFF888888);
	}

	public void loadHighlightResource() {
		show(0xFFDDDDDD);
	}

	private void show(int color) {
		setImageDrawable(new ColorDrawable(color));
		post(new Runnable() {
			@Override
			public void run() {
				if (finishListener != null) {
					finishListener.onFinish();
				}
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener == null) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchListener.onTouchDown(this, icon);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchListener.onTouchUp(this, icon);
		}
		return true;
	}
}
