package com.zentetix.miacore.core;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape filled with a vertical gradient from topColor to bottomColor and outlined with a
 * stroke of strokeColor, strokeWidth pixels wide (the tab backgrounds of CustomTabActivity).
 */
public class CustomShapeDrawable extends ShapeDrawable {

	private final int topColor;
	private final int bottomColor;
	private final Paint strokePaint;

	public CustomShapeDrawable(Shape shape, int topColor, int bottomColor, int strokeColor, int strokeWidth) {
		super(shape);
		this.topColor = topColor;
		this.bottomColor = bottomColor;
		getPaint().setStyle(Paint.Style.FILL);
		getPaint().setColor(topColor);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(strokeColor);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		paint.setShader(new LinearGradient(0, 0, 0, getBounds().height(), topColor, bottomColor, Shader.TileMode.CLAMP));
		shape.draw(canvas, paint);
		if (strokePaint.getStrokeWidth() > 0) {
			shape.draw(canvas, strokePaint);
		}
	}
}
