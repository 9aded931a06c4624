/*
 * Draws a Monday-to-Sunday bar chart. Each SleepResult's date picks its column. Its sleep length
 * in minutes sets the height of a light bar, its healthy-sleep length sets a darker bar drawn over
 * it from the same baseline, and the sleep hours are printed above. Heights are scaled against the
 * week's maximum hours from WeekSleepMsg. The weekday labels are drawn even before any data is
 * set. setWeekSleepMsg does not redraw, so the caller must invalidate.
 */
package com.ixsania.sleep;

import java.util.Calendar;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ixsania.sleep.background.SleepResult;
import com.ixsania.sleep.model.WeekSleepMsg;

/**
 * 周视图的睡眠统计：周一到周日每晚一根圆角柱，柱高为睡眠时长，
 * 柱内下部深色的一段为美容觉（健康睡眠）时长，柱顶标出小时数。
 */
public class RangeBar extends View {

	private static final String[] WEEK_DAYS = { "一", "二", "三", "四", "五",
			"六", "日" };

	private WeekSleepMsg weekSleepMsg;
	private float density;
	private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public RangeBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RangeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
		textPaint.setColor(0xFF888888);
		textPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFFDDDDDD);
		linePaint.setStrokeWidth(density);
	}

	public void setWeekSleepMsg(WeekSleepMsg weekSleepMsg) {
		this.weekSleepMsg = weekSleepMsg;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = 8 * density;
		float right = getWidth() - 8 * density;
		float top = 20 * density;
		float bottom = getHeight() - 20 * density;
		if (right <= left || bottom <= top) {
			return;
		}
		// Seven equal columns. Each bar takes 45% of its column, and its corner radius is a third
		// of the bar width.
		float column = (right - left) / 7;
		float barWidth = column * 0.45f;
		float corner = barWidth / 3;

		canvas.drawLine(left, bottom, right, bottom, linePaint);
		textPaint.setColor(0xFF888888);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK_DAYS[i], left + column * (i + 0.5f), bottom
					+ 15 * density, textPaint);
		}
		if (weekSleepMsg == null) {
			return;
		}

		// At least 1, so the division below cannot be by zero. A night longer than maxHour is
		// capped at full height.
		int maxHour = Math.max(weekSleepMsg.getSleepHourMax(), 1);
		List<SleepResult> days = weekSleepMsg.getSleepStatistics();
		// Results that fall on the same weekday are drawn in the same column, later ones over
		// earlier ones.
		for (SleepResult day : days) {
			int index = weekIndex(day.getDate());
			if (index < 0) {
				continue;
			}
			// Example: "450" minutes becomes 7.5 h. With maxHour 10, the bar reaches 75% of the
			// plot height.
			float sleepHour = minutes(day.getSleepLength()) / 60f;
			float healthHour = minutes(day.getHealthSleep()) / 60f;
			float cx = left + column * (index + 0.5f);

			// 睡眠时长
			float barTop = bottom - (bottom - top) * Math.min(sleepHour / maxHour, 1);
			barPaint.setColor(0xFFFFC58A);
			rect.set(cx - barWidth / 2, barTop, cx + barWidth / 2, bottom);
			canvas.drawRoundRect(rect, corner, corner, barPaint);

			// 美容觉时长
			float healthTop = bottom - (bottom - top)
					* Math.min(healthHour / maxHour, 1);
			// Drawn second so the healthy-sleep part covers the lower portion of the total bar.
			barPaint.setColor(0xFFFF8A00);
			rect.set(cx - barWidth / 2, healthTop, cx + barWidth / 2, bottom);
			canvas.drawRoundRect(rect, corner, corner, barPaint);

			textPaint.setColor(0xFFFF8A00);
			// Rounded to one decimal: 7.46 h becomes 74.6, rounds to 75, and prints as "7.5h".
			canvas.drawText((Math.round(sleepHour * 10) / 10f) + "h", cx,
					barTop - 5 * density, textPaint);
		}
	}

	/** 日期 yyyy-MM-dd 是周几：周一为0，周日为6 */
	private int weekIndex(String date) {
		// Requires at least ten characters in yyyy-MM-dd form; anything shorter is skipped.
		if (TextUtils.isEmpty(date) || date.length() < 10) {
			return -1;
		}
		try {
			Calendar c = Calendar.getInstance();
			// Only year, month and day are set. The time-of-day fields keep the current time,
			// which does not change the weekday.
			c.set(Integer.parseInt(date.substring(0, 4)),
					Integer.parseInt(date.substring(5, 7)) - 1,
					Integer.parseInt(date.substring(8, 10)));
			// Calendar numbers SUNDAY as 1 and MONDAY as 2, so Monday gives (2 + 5) % 7 = 0 and
			// Sunday gives (1 + 5) % 7 = 6.
			return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private long minutes(String length) {
		try {
			// A null or non-numeric length counts as zero minutes.
			return Long.parseLong(length);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
