package com.ixsania.sleep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 日视图的美容觉圆环：圆弧为美容觉时长的百分比（240分钟为满），中间显示美容觉的小时数
 */
public class NewRoundProgressBar extends View {

	private int roundColor;
	private int roundProgressColor;
	private int textColor;
	private float roundWidth;
	private int max;

	private int progress = 0;
	private String beautyHour = "0";
	private boolean dataExits = false;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public NewRoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NewRoundProgressBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar, defStyle, 0);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor,
				0xFFE6E6E6);
		roundProgressColor = a.getColor(
				R.styleable.RoundProgressBar_roundProgressColor, 0xFFFF6F91);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor,
				0xFF666666);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth,
				5 * density);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		a.recycle();
	}

	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > max) {
			progress = max;
		}
		this.progress = progress;
		postInvalidate();
	}

	/** 美容觉时长（小时），如"2.2" */
	public void setBeautyHour(String beautyHour) {
		this.beautyHour = beautyHour;
		postInvalidate();
	}

	public void setDataExits(boolean dataExits) {
		this.dataExits = dataExits;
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

		if (dataExits) {
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(roundProgressColor);
			oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
			paint.setStrokeCap(Paint.Cap.BUTT);
		}

		// 中间的“X.X小时”，没有数据时为“--”
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		String number = dataExits ? beautyHour : "--";
		float bigSize = size * 0.24f;
		float smallSize = size * 0.11f;
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(bigSize);
		float numberWidth = paint.measureText(number);
		paint.setTextSize(smallSize);
		float unitWidth = paint.measureText("小时");
		float x = cx - (numberWidth + unitWidth) / 2f;
		float baseline = cy + bigSize * 0.35f;
		paint.setTextSize(bigSize);
		canvas.drawText(number, x, baseline, paint);
		paint.setTextSize(smallSize);
		canvas.drawText("小时", x + numberWidth, baseline, paint);
	}
}
