// Stand-in: the OIS ad SDK's close button (an ad service's), which the first commit does not
// hold. A button drawn as a plain dark box with the word "Close"; hidden until the player shows
// it, and placed by its left and top offsets in the ad holder.
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class OIScloseButtonView extends ImageView {

	public OIScloseButtonView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setImageDrawable(new LabelDrawable("Close", Math.round(56 * density), Math.round(28 * density)));
		setContentDescription("Close");
		setVisibility(View.GONE);
	}

	/** Puts the button x px from the left and y px from the top of its holder. */
	public void placeTo(int x, int y) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = x;
		params.topMargin = y;
		setLayoutParams(params);
	}

	/** A dark box with a white word in its middle. */
	private static class LabelDrawable extends Drawable {
		private final String label;
		private final int width;
		private final int height;
		private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

		LabelDrawable(String label, int width, int height) {
			this.label = label;
			this.width = width;
			this.height = height;
			box.setColor(0xCC333333);
			text.setColor(Color.WHITE);
			text.setTextAlign(Paint.Align.CENTER);
			text.setTextSize(height * 0.5f);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawRect(getBounds(), box);
			float y = getBounds().exactCenterY() - (text.descent() + text.ascent()) / 2;
			canvas.drawText(label, getBounds().exactCenterX(), y, text);
		}

		@Override
		public int getIntrinsicWidth() {
			return width;
		}

		@Override
		public int getIntrinsicHeight() {
			return height;
		}

		@Override
		public void setAlpha(int alpha) {
			box.setAlpha(alpha);
			text.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			box.setColorFilter(colorFilter);
			text.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
