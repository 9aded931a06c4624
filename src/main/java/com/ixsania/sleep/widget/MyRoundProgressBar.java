package com.ixsania.sleep.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixsania.sleep.R;

/**
 * 圆环进度条（绑定枕头的电量）：底环、进度弧和中间的百分比文字。
 * 颜色、环宽、文字和样式可在布局中用 RoundProgressBar 的属性设置，也可在代码里修改。
 */
public class MyRoundProgressBar extends View {

	private static final int STROKE = 0;
	private static final int FILL = 1;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	private int roundColor;
	private int roundProgressColor;
	private int textColor;
	private float textSize;
	private float roundWidth;
	private int max;
	private int progress;
	private boolean textIsDisplayable;
	private int style;

	public MyRoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyRoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar, defStyle, 0);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor,
				0xFFD3D3D3);
		roundProgressColor = a.getColor(
				R.styleable.RoundProgressBar_roundProgressColor, 0xFFB3D465);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor,
				0xFF666666);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(
				R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f - roundWidth
				/ 2f;

		// 底环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);

		// 百分比文字
		int percent = max > 0 ? (int) (100f * progress / max) : 0;
		if (textIsDisplayable && style == STROKE) {
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(percent + "%", cx, cy + textSize / 2.8f, paint);
		}

		// 进度
		if (max <= 0) {
			return;
		}
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundProgressColor);
		float sweep = 360f * progress / max;
		if (style == STROKE) {
			paint.setStyle(Paint.Style.STROKE);
			oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			canvas.drawArc(oval, -90, sweep, false, paint);
		} else if (progress != 0) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			canvas.drawArc(oval, -90, sweep, true, paint);
		}
	}

	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/** 进度不小于0，超出最大值时按最大值 */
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

	public void setRoundColor(int roundColor) {
		this.roundColor = roundColor;
		postInvalidate();
	}

	public void setRoundProgressColor(int roundProgressColor) {
		this.roundProgressColor = roundProgressColor;
		postInvalidate();
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
		postInvalidate();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		postInvalidate();
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		postInvalidate();
	}
}
