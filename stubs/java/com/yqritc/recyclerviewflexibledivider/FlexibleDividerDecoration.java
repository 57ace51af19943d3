// Stand-in for the RecyclerView flexible divider library (com.yqritc.recyclerviewflexibledivider),
// which no registry here serves: a RecyclerView decoration that leaves a gap after each row and
// paints it in one colour, the gap's size given per row by a SizeProvider.
package com.yqritc.recyclerviewflexibledivider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

	public interface SizeProvider {
		/** The size in px of the divider after the row at position. */
		int dividerSize(int position, RecyclerView parent);
	}

	protected final Paint paint = new Paint();
	protected final SizeProvider sizeProvider;

	protected FlexibleDividerDecoration(int color, SizeProvider sizeProvider) {
		this.paint.setColor(color);
		this.paint.setStyle(Paint.Style.FILL);
		this.sizeProvider = sizeProvider;
	}

	/** The area the divider of child takes, given its size. */
	protected abstract Rect getDividerBounds(int size, RecyclerView parent, View child);

	/** Makes room for the divider after the row. */
	protected abstract void setItemOffsets(Rect outRect, int size);

	protected int dividerSize(int position, RecyclerView parent) {
		return sizeProvider != null ? Math.max(0, sizeProvider.dividerSize(position, parent)) : 1;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		if (position == RecyclerView.NO_POSITION) {
			outRect.set(0, 0, 0, 0);
			return;
		}
		setItemOffsets(outRect, dividerSize(position, parent));
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			if (position == RecyclerView.NO_POSITION) {
				continue;
			}
			int size = dividerSize(position, parent);
			if (size > 0) {
				canvas.drawRect(getDividerBounds(size, parent, child), paint);
			}
		}
	}
}
