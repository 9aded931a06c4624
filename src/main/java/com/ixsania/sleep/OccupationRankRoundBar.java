/*
 * Ring showing the percentage of people in the same occupation beaten. RoundBar draws the arc for
 * progress out of max, then this class draws a small label above the centre and the progress with
 * a percent sign below it.
 */
package com.ixsania.sleep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 职业排行的圆环：圆弧为击败同行的百分比（setProgress 0-100），中间显示百分数
 */
public class OccupationRankRoundBar extends RoundBar {

	public OccupationRankRoundBar(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFFE6E6E6, 0xFFFF8A00, 0xFFFF8A00,
				8 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 中间“击败”和百分数
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.CENTER);
		float bigSize = size * 0.26f;
		float smallSize = size * 0.1f;
		paint.setTextSize(smallSize);
		canvas.drawText("击败", cx, cy - bigSize * 0.45f, paint);
		paint.setTextSize(bigSize);
		// Prints the raw progress value, so it reads as a percentage only while max is 100, the
		// default.
		canvas.drawText(progress + "%", cx, cy + bigSize * 0.55f, paint);
	}
}
