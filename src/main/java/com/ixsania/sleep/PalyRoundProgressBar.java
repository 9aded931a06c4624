/*
 * RoundBar with a fully transparent base ring, so only the progress arc is visible.
 */
package com.ixsania.sleep;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 录音试听时围绕播放按钮的进度圆环
 */
public class PalyRoundProgressBar extends RoundBar {

	public PalyRoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, 0x00000000, 0xFFFF8A00, 0,
				4 * context.getResources().getDisplayMetrics().density);
	}
}
