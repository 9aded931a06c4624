/*
 * Standalone ring, separate from RoundBar, showing sleep time against a goal. It draws a base
 * ring, a clockwise progress arc, a centred run of hours and minutes with big digits and small
 * units, and the goal hours underneath. Every setter stores its value and posts an invalidate, so
 * setters can be called off the UI thread. Without data the view shows only the base ring and a
 * placeholder text.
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
 * 日视图的睡眠圆环：圆弧为睡眠时长占目标时长的百分比，
 * 中间显示“X小时Y分”，下面显示目标时长；没有数据时显示“暂无数据”。
 */
public class RoundProgressBar extends View {

	private int roundColor;
	private int roundProgressColor;
	/**
	 * Arc colour once the goal is met; no attribute sets it.
	 */
	private int achieveColor = 0xFFFFB400;
	private int textColor;
	private float roundWidth;
	private int max;

	private int progress = 0;
	private String hour = "0";
	private String minute = "0";
	private String healthHour = "";
	private boolean dataExits = false;
	private boolean isAchieve = false;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar, defStyle, 0);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor,
				0xFFE6E6E6);
		roundProgressColor = a.getColor(
				R.styleable.RoundProgressBar_roundProgressColor, 0xFFFF8A00);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor,
				0xFF666666);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth,
				8 * density);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		a.recycle();
	}

	public void setHour(String hour) {
		this.hour = hour;
		postInvalidate();
	}

	public void setMinute(String minute) {
		this.minute = minute;
		postInvalidate();
	}

	/** 目标睡眠时长（小时），如"8"或"8.5" */
	public void setHealthHour(String healthHour) {
		this.healthHour = healthHour;
		postInvalidate();
	}

	/** 睡眠时长占目标的百分比，超过100按100画 */
	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		// Example: 9 h of sleep against an 8 h goal gives 112, which is clamped to 100 for a full
		// ring.
		if (progress > max) {
			progress = max;
		}
		this.progress = progress;
		postInvalidate();
	}

	public void setDataExits(boolean dataExits) {
		this.dataExits = dataExits;
		postInvalidate();
	}

	/** 达到目标后圆环换成达标的颜色 */
	public void setIsAchieve(boolean isAchieve) {
		this.isAchieve = isAchieve;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float size = Math.min(getWidth(), getHeight());
		float radius = size / 2f - roundWidth / 2f;

		// 底环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		// The paint is shared and the arc from the previous draw left it with ROUND caps, so the
		// cap is reset to BUTT before drawing the base circle.
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(textColor);
		// Returns before the arc, so no progress shows without data.
		if (!dataExits) {
			paint.setTextSize(size * 0.1f);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("暂无数据", cx, cy + size * 0.035f, paint);
			return;
		}

		// 进度弧，从正上方顺时针
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(isAchieve ? achieveColor : roundProgressColor);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);

		// 中间的“X小时Y分”：数字大，单位小
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		float bigSize = size * 0.2f;
		float smallSize = size * 0.075f;
		String[] texts = { hour, "小时", minute, "分" };
		// The first pass measures all four parts at their own sizes to get the total width. The
		// second pass draws them left to right from cx - total/2, so the whole run is centred.
		// Even indexes are numbers at the big size; odd ones are units at the small size.
		float total = 0;
		for (int i = 0; i < texts.length; i++) {
			paint.setTextSize(i % 2 == 0 ? bigSize : smallSize);
			total += paint.measureText(texts[i]);
		}
		float x = cx - total / 2f;
		// All four parts share one baseline, so the units line up with the bottom of the digits.
		float baseline = cy + bigSize * 0.3f;
		for (int i = 0; i < texts.length; i++) {
			paint.setTextSize(i % 2 == 0 ? bigSize : smallSize);
			canvas.drawText(texts[i], x, baseline, paint);
			x += paint.measureText(texts[i]);
		}

		// 下面的目标时长
		paint.setTextSize(smallSize);
		paint.setTextAlign(Paint.Align.CENTER);
		// The goal text sits 2.2 small-text sizes below the main line.
		canvas.drawText("目标" + healthHour + "小时", cx, baseline
				+ smallSize * 2.2f, paint);
	}
}
