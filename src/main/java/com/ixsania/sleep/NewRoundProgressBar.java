/*
 * Ring whose arc comes from RoundBar's progress and whose centre shows the beauty-sleep hours
 * followed by a smaller unit. It starts with dataExits false, so until setDataExits(true) is
 * called RoundBar draws only the base ring and the centre shows "--".
 */
package com.ixsania.sleep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 日视图的美容觉圆环：圆弧为美容觉时长的百分比（240分钟为满），中间显示美容觉的小时数
 */
public class NewRoundProgressBar extends RoundBar {

	private String beautyHour = "0";

	public NewRoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFFE6E6E6, 0xFFFF6F91, 0xFF666666,
				5 * context.getResources().getDisplayMetrics().density);
		// Overrides RoundBar's default of true.
		dataExits = false;
		// Gives the progress arc rounded ends.
		paint.setStrokeCap(Paint.Cap.ROUND);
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
		// 中间的“X.X小时”，没有数据时为“--”
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		String number = dataExits ? beautyHour : "--";
		float bigSize = size * 0.24f;
		float smallSize = size * 0.11f;
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(bigSize);
		// The number and the unit are measured at their own sizes so the pair can be centred as
		// one run: x starts half their combined width to the left of cx.
		float numberWidth = paint.measureText(number);
		paint.setTextSize(smallSize);
		float unitWidth = paint.measureText("小时");
		float x = cx - (numberWidth + unitWidth) / 2f;
		// The baseline is pushed down by 0.35 of the big text size so the digits look vertically
		// centred on cy.
		float baseline = cy + bigSize * 0.35f;
		paint.setTextSize(bigSize);
		canvas.drawText(number, x, baseline, paint);
		paint.setTextSize(smallSize);
		canvas.drawText("小时", x + numberWidth, baseline, paint);
	}
}
