package com.ixsania.sleep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音试听时围绕播放按钮的进度圆环
 */
public class PalyRoundProgressBar extends View {

	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int max;
	private int progress = 0;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public PalyRoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PalyRoundProgressBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar, defStyle, 0);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor,
				0x00000000);
		roundProgressColor = a.getColor(
				R.styleable.RoundProgressBar_roundProgressColor, 0xFFFF8A00);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth,
				4 * density);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		a.recycle();
	}

	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/** 超出最大值时按最大值画满 */
	public synchronized void setProgress(int progress) {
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
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f - roundWidth
				/ 2f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);
		if (max > 0) {
			paint.setColor(roundProgressColor);
			oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		}
	}
}
