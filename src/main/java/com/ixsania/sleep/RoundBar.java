/*
 * Base for the ring views. The constructor reads the RoundProgressBar attributes, using defaults
 * passed in by each subclass. setProgress clamps its value into 0..max, and onDraw draws the base
 * circle plus a clockwise arc from twelve o'clock sized by progress/max. onDraw also stores cx, cy
 * and size in fields, so a subclass that calls super.onDraw first can lay out its text around the
 * same centre.
 */
package com.ixsania.sleep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条的共同部分：读 RoundProgressBar 的属性（缺省值由子类给出），
 * 画底环和从正上方顺时针的进度弧，子类再在上面画各自的文字。
 */
public class RoundBar extends View {

	protected int roundColor;
	protected int roundProgressColor;
	protected int textColor;
	protected float roundWidth;
	protected int max;
	protected int progress = 0;
	/** 为 false 时只画底环 */
	protected boolean dataExits = true;

	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected RectF oval = new RectF();
	/** onDraw 中算出的圆心和宽高中较短的一边 */
	protected float cx, cy, size;

	protected RoundBar(Context context, AttributeSet attrs, int roundColor,
			int roundProgressColor, int textColor, float roundWidth) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar);
		this.roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor,
				roundColor);
		this.roundProgressColor = a.getColor(
				R.styleable.RoundProgressBar_roundProgressColor,
				roundProgressColor);
		this.textColor = a.getColor(R.styleable.RoundProgressBar_textColor,
				textColor);
		this.roundWidth = a.getDimension(
				R.styleable.RoundProgressBar_roundWidth, roundWidth);
		// max defaults to 100 for every subclass; the constructor takes no default for it.
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		a.recycle();
	}

	public synchronized void setMax(int max) {
		// Zero is accepted; onDraw then skips the arc instead of dividing by zero.
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/** 进度不小于0，超出最大值时按最大值画满 */
	public synchronized void setProgress(int progress) {
		// Clamps into 0..max. With max 100, a value of 130 becomes 100 and draws a full ring.
		if (progress < 0) {
			progress = 0;
		}
		if (progress > max) {
			progress = max;
		}
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		cx = getWidth() / 2f;
		cy = getHeight() / 2f;
		size = Math.min(getWidth(), getHeight());
		// Pulls the radius in by half the stroke width so the ring stays inside the view.
		float radius = size / 2f - roundWidth / 2f;

		// 底环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);

		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		if (max > 0 && dataExits) {
			paint.setColor(roundProgressColor);
			// A start angle of -90 is the top of the circle. The sweep is 360 * progress / max, so
			// 25 of 100 gives 90 degrees.
			canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		}
	}
}
