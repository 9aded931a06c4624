package com.ixsania.sleep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 只有上边两个角是圆角的图片（播放对话框顶部的封面），下边与对话框内容相接保持直角。
 * 圆角半径取 circle_round_width / circle_round_height
 */
public class HalfRoundAngleImageView extends ImageView {

	private float roundWidth;
	private float roundHeight;
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public HalfRoundAngleImageView(Context context) {
		this(context, null);
	}

	public HalfRoundAngleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HalfRoundAngleImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// 默认圆角 8dp
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundAngleImageView, defStyle, 0);
		roundWidth = a.getDimension(
				R.styleable.RoundAngleImageView_circle_round_width,
				8 * density);
		roundHeight = a.getDimension(
				R.styleable.RoundAngleImageView_circle_round_height,
				8 * density);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		// 左上、右上为圆角，右下、左下为直角
		path.addRoundRect(rect, new float[] { roundWidth, roundHeight,
				roundWidth, roundHeight, 0, 0, 0, 0 }, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
