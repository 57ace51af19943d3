// Stand-in for the RecyclerView flexible divider library (com.yqritc.recyclerviewflexibledivider),
// which no registry here serves: a horizontal line under each row of a vertical list, across the
// list's width less its padding.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalDividerItemDecoration extends FlexibleDividerDecoration {

	private HorizontalDividerItemDecoration(Builder builder) {
		super(builder.color, builder.sizeProvider);
	}

	@Override
	protected Rect getDividerBounds(int size, RecyclerView parent, View child) {
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
		int top = child.getBottom() + params.bottomMargin + (int) child.getTranslationY();
		return new Rect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size);
	}

	@Override
	protected void setItemOffsets(Rect outRect, int size) {
		outRect.set(0, 0, 0, size);
	}

	public static class Builder {
		private int color = Color.BLACK;
		private SizeProvider sizeProvider;

		public Builder(Context context) {
		}

		public Builder color(int color) {
			this.color = color;
			return this;
		}

		public Builder sizeProvider(SizeProvider sizeProvider) {
			this.sizeProvider = sizeProvider;
			return this;
		}

		public HorizontalDividerItemDecoration build() {
			return new HorizontalDividerItemDecoration(this);
		}
	}
}
