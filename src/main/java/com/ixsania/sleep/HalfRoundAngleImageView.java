/*
 * Reuses SmallRoundAngleImageView with a default radius of 8, then zeroes the radii of the bottom
 * two corners so only the top corners are rounded.
 */
package com.ixsania.sleep;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * 只有上边两个角是圆角的图片（播放对话框顶部的封面），下边与对话框内容相接保持直角。
 * 圆角半径取 circle_round_width / circle_round_height，默认 8dp
 */
public class HalfRoundAngleImageView extends SmallRoundAngleImageView {

	public HalfRoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 8);
		// 右下、左下为直角
		Arrays.fill(radii, 4, 8, 0);
	}
}
