package com.ixsania.sleep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 职业排行的圆环：圆弧为击败同行的百分比，中间显示百分数
 */
public class OccupationRankRoundBar extends View {

	private int roundColor;
	private int roundProgressColor;
	private int textColor;
	private float roundWidth;
	private int progress = 0;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public OccupationRankRoundBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OccupationRankRoundBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar, defStyle, 0);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor,
				0xFFE6E6E6);
		roundProgressColor = a.getColor(
				R.styleable.RoundProgressBar_roundProgressColor, 0xFFFF8A00);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor,
				0xFFFF8A00);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth,
				8 * density);
		a.recycle();
	}

	/** 击败同行的百分比 0-100 */
	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > 100) {
			progress = 100;
		}
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float size = Math.min(getWidth(), getHeight());
		float radius = size / 2f - roundWidth / 2f;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(roundProgressColor);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);

		// 中间“击败”和百分数
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.CENTER);
		float bigSize = size * 0.26f;
		float smallSize = size * 0.1f;
		paint.setTextSize(smallSize);
		canvas.drawText("击败", cx, cy - bigSize * 0.45f, paint);
		paint.setTextSize(bigSize);
		canvas.drawText(progress + "%", cx, cy + bigSize * 0.55f, paint);
	}
}
