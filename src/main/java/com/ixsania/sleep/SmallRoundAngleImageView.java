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

	private float roundWidth;
	private float roundHeight;
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public SmallRoundAngleImageView(Context context) {
		this(context, null);
	}

	public SmallRoundAngleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SmallRoundAngleImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// 默认圆角 4dp
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundAngleImageView, defStyle, 0);
		roundWidth = a.getDimension(
				R.styleable.RoundAngleImageView_circle_round_width,
				4 * density);
		roundHeight = a.getDimension(
				R.styleable.RoundAngleImageView_circle_round_height,
				4 * density);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
