/*
 * Extends RoundBar's drawing: after the base pass it adds a centred percentage label and a
 * clockwise progress arc, or, in any style other than STROKE, a filled wedge with no label. Text
 * size, label visibility and style are read once from the layout; the setters change the inherited
 * colours and width at run time and request a redraw.
 */
package com.ixsania.sleep.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ixsania.sleep.R;
import com.ixsania.sleep.RoundBar;

/**
 * 圆环进度条（绑定枕头的电量）：底环、进度弧和中间的百分比文字。
 * 颜色、环宽、文字和样式可在布局中用 RoundProgressBar 的属性设置，也可在代码里修改。
 */
public class MyRoundProgressBar extends RoundBar {

	private static final int STROKE = 0;

	private float textSize;
	private boolean textIsDisplayable;
	private int style;

	public MyRoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFFD3D3D3, 0xFFB3D465, 0xFF666666, 5);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		textIsDisplayable = a.getBoolean(
				R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
		// 进度在文字之后画（实心样式为扇形），见 onDraw
		dataExits = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 百分比文字
		if (textIsDisplayable && style == STROKE) {
			// The integer percentage is truncated toward zero, e.g. progress 2 of max 3 gives 66;
			// a max of zero or less shows 0% instead of dividing by zero.
			int percent = max > 0 ? (int) (100f * progress / max) : 0;
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.CENTER);
			// Moving the baseline down by textSize / 2.8 centres the digits roughly on cy, e.g.
			// about 5.4 px below the centre for size 15.
			canvas.drawText(percent + "%", cx, cy + textSize / 2.8f, paint);
		}

		// 进度
		if (max <= 0) {
			return;
		}
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundProgressColor);
		// Degrees swept clockwise from 12 o'clock (start angle -90), e.g. progress 25 of max 100
		// gives 90, a quarter ring.
		float sweep = 360f * progress / max;
		if (style == STROKE) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(oval, -90, sweep, false, paint);
		} else if (progress != 0) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// With useCenter true the arc closes through the centre into a wedge; at zero progress
			// this style draws nothing.
			canvas.drawArc(oval, -90, sweep, true, paint);
		}
	}

	/**
	 * Each setter stores the value and calls postInvalidate, which may be called off the UI thread
	 * and schedules onDraw there.
	 */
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
