/*
 * An ImageView that clips its drawing to a rounded rectangle. The constructor reads one corner
 * width and height from the RoundAngleImageView style attributes, falling back to a dp default.
 * onDraw rebuilds the clip path at the current size before ImageView draws.
 */
package com.ixsania.sleep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 四个角都是小圆角的图片（列表中的封面），圆角半径取 circle_round_width / circle_round_height
 */
public class SmallRoundAngleImageView extends ImageView {

	/** 左上、右上、右下、左下四个角的横、纵半径 */
	protected final float[] radii = new float[8];
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public SmallRoundAngleImageView(Context context, AttributeSet attrs) {
		// 默认圆角 4dp
		this(context, attrs, 4);
	}

	/**
	 * Subclasses can pass their own default. It is converted to pixels, so 4dp at density 2 gives
	 * 8px.
	 */
	protected SmallRoundAngleImageView(Context context, AttributeSet attrs,
			int defaultDp) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundAngleImageView);
		float roundWidth = a.getDimension(
				R.styleable.RoundAngleImageView_circle_round_width,
				defaultDp * density);
		float roundHeight = a.getDimension(
				R.styleable.RoundAngleImageView_circle_round_height,
				defaultDp * density);
		a.recycle();
		// Even indexes take the horizontal radius and odd ones the vertical, so all four corners
		// match.
		for (int i = 0; i < radii.length; i += 2) {
			radii[i] = roundWidth;
			radii[i + 1] = roundHeight;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on every draw because the size can change. The save/restore pair
		// keeps the clip from affecting later drawing on the canvas.
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, radii, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
