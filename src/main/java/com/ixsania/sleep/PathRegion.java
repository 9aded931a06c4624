/*
 * Draws a night's movement chart. Distribution samples, each a time in milliseconds and an
 * acceleration value, become a smoothed curve with the area under it filled, over a time axis that
 * can run past midnight. The caller sets data and times through the setters, none of which
 * invalidate, and then triggers a redraw. onDraw computes the plot box and picks startMinute and
 * spanMinute; xOf, yOf and inRange then map minutes and acceleration into that box. Times are
 * handled as minutes of the day (0 to 1439) with modulo-1440 arithmetic, so a range such as 22:30
 * to 07:00 counts forward through midnight.
 */
package com.ixsania.sleep;

import java.util.ArrayList;
import java.util.Calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ixsania.sleep.model.SleepDistributionInfo;

/**
 * 日视图的睡眠分布图：横轴为一夜的时间，纵轴为手机加速度（翻身等动作的大小），
 * 曲线下方填充成一块区域。曲线上标出入睡点和起床点；用户改过时间时，
 * 原来测得的时间用虚线标出；设定的入睡、起床时间落在图中时也用虚线标出。
 */
public class PathRegion extends View {

	/**
	 * When false, or when there are no samples, only the axis, the set times and a placeholder
	 * text are drawn.
	 */
	private boolean dataExits = false;
	private boolean isSetTimeOut = false;
	private boolean haveUpdate = false;
	/**
	 * The acceleration mapped to the top of the plot. A value of 0 or less falls back to 1 in
	 * onDraw.
	 */
	private float acceMax = 0;
	private ArrayList<SleepDistributionInfo> distributionInfo = new ArrayList<SleepDistributionInfo>();
	private String sleepTime_Setting;
	private String getupTime_Setting;
	private String sleepTime;
	private String getupTime;
	private String orglSleepTime;
	private String orgUpTime;
	private float sleepAcce;
	private float getupAcce;

	private float density;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();
	private Path fillPath = new Path();

	// 横轴的起点（一天中的分钟数）和跨度（分钟）
	private int startMinute;
	private int spanMinute;
	/**
	 * Plot box in pixels, inset from the view edges to leave room for labels.
	 */
	private float left, right, top, bottom;

	public PathRegion(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PathRegion(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0x66FF8A00);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
		linePaint.setColor(0xFFFF8A00);
		axisPaint.setStrokeWidth(density);
		axisPaint.setColor(0xFFCCCCCC);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(density);
		dashPaint.setPathEffect(new DashPathEffect(new float[] { 4 * density,
				3 * density }, 0));
		textPaint.setColor(0xFF888888);
		textPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		pointPaint.setStyle(Paint.Style.FILL);
	}

	public void setDataExits(boolean dataExits) {
		this.dataExits = dataExits;
	}

	/** 入睡或起床时间超出设定的时间段时，不再标出设定时间 */
	public void setIsSetTimeOut(boolean isSetTimeOut) {
		this.isSetTimeOut = isSetTimeOut;
	}

	public void setAcceMax(float acceMax) {
		this.acceMax = acceMax;
	}

	public void setDistributionInfo(ArrayList<SleepDistributionInfo> distributionInfo) {
		this.distributionInfo = distributionInfo;
	}

	public void setSleepTime_Setting(String sleepTime_Setting) {
		this.sleepTime_Setting = sleepTime_Setting;
	}

	public void setGetupTime_Setting(String getupTime_Setting) {
		this.getupTime_Setting = getupTime_Setting;
	}

	public void setSleepTime(String sleepTime) {
		this.sleepTime = sleepTime;
	}

	public void setGetupTime(String getupTime) {
		this.getupTime = getupTime;
	}

	public void setOrglSleepTime(String orglSleepTime) {
		this.orglSleepTime = orglSleepTime;
	}

	public void setOrgUpTime(String orgUpTime) {
		this.orgUpTime = orgUpTime;
	}

	/** 用户是否修改过入睡、起床时间 */
	public void setHaveUpdate(boolean haveUpdate) {
		this.haveUpdate = haveUpdate;
	}

	public void setSleepAcce(float sleepAcce) {
		this.sleepAcce = sleepAcce;
	}

	public void setGetupAcce(float getupAcce) {
		this.getupAcce = getupAcce;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		left = 16 * density;
		right = getWidth() - 16 * density;
		top = 24 * density;
		bottom = getHeight() - 18 * density;
		// Skips drawing when the view is too small for the insets.
		if (right <= left || bottom <= top) {
			return;
		}
		canvas.drawLine(left, bottom, right, bottom, axisPaint);

		if (!dataExits || distributionInfo == null
				|| distributionInfo.size() == 0) {
			// 没有分布数据：横轴为记录时段（设定入睡前1小时到设定起床后3小时），只标出设定时间
			int sleepSet = minuteOf(sleepTime_Setting);
			int getupSet = minuteOf(getupTime_Setting);
			if (sleepSet >= 0 && getupSet >= 0) {
				// Example: a set sleep time of 23:00 (1380) and get-up time of 07:00 (420) give
				// start = (1380 - 60 + 1440) % 1440 = 1320, which is 22:00. The span is (420 + 180
				// - 1320 + 1440) % 1440 = 720, so the axis runs from 22:00 to 10:00.
				startMinute = (sleepSet - 60 + 1440) % 1440;
				spanMinute = (getupSet + 180 - startMinute + 1440) % 1440;
				drawSetTimes(canvas);
			}
			textPaint.setColor(0xFFAAAAAA);
			canvas.drawText("暂无睡眠分布数据", (left + right) / 2,
					(top + bottom) / 2, textPaint);
			return;
		}

		// 横轴从第一个点到最后一个点
		int size = distributionInfo.size();
		startMinute = minuteOf(distributionInfo.get(0));
		// The span runs forward from the first sample's minute to the last, so samples are
		// expected in time order. If both fall on the same minute the span is 0, and xOf puts
		// every point at left.
		spanMinute = (minuteOf(distributionInfo.get(size - 1)) - startMinute + 1440) % 1440;
		// Keeps yOf from dividing by zero.
		float max = acceMax > 0 ? acceMax : 1;

		// 曲线：相邻两点之间用二次曲线过渡，曲线下方封闭成区域
		path.reset();
		float lastX = 0, lastY = 0;
		for (int i = 0; i < size; i++) {
			SleepDistributionInfo info = distributionInfo.get(i);
			float x = xOf(minuteOf(info));
			float y = yOf(info.getAccelerate_value(), max);
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				// Each earlier sample acts as a control point and the curve passes through the
				// midpoints between samples. The line is smooth but does not pass exactly through
				// the samples.
				path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
			}
			lastX = x;
			lastY = y;
		}
		// Ends the curve at the last sample itself, which the midpoint scheme never reaches.
		path.lineTo(lastX, lastY);
		// The fill copies the curve, drops to the axis at the last x, runs back to the axis start
		// and closes, so outline and fill share the same curve.
		fillPath.set(path);
		fillPath.lineTo(lastX, bottom);
		fillPath.lineTo(xOf(startMinute), bottom);
		fillPath.close();
		canvas.drawPath(fillPath, fillPaint);
		canvas.drawPath(path, linePaint);

		// 横轴两端的时间
		textPaint.setColor(0xFF888888);
		canvas.drawText(timeText(startMinute), left, bottom + 14 * density,
				textPaint);
		// Wraps with % 1440 so an axis end past midnight still prints a valid time.
		canvas.drawText(timeText((startMinute + spanMinute) % 1440), right,
				bottom + 14 * density, textPaint);

		// The set times are marked only while setIsSetTimeOut has not reported the measured times
		// outside the set range.
		if (!isSetTimeOut) {
			drawSetTimes(canvas);
		}
		// 修改过时间时，原来测得的入睡、起床时间用灰色虚线标出
		if (haveUpdate) {
			drawDashLine(canvas, minuteOf(orglSleepTime), 0xFFBBBBBB, null);
			drawDashLine(canvas, minuteOf(orgUpTime), 0xFFBBBBBB, null);
		}
		// Each point goes at its time's x but at the height from sleepAcce or getupAcce, not at
		// the curve's height at that x.
		drawPoint(canvas, minuteOf(sleepTime), sleepAcce, max, "入睡", 0xFF5B8DEF);
		drawPoint(canvas, minuteOf(getupTime), getupAcce, max, "起床", 0xFFFF6F3C);
	}

	/** 设定的入睡、起床时间：虚线加时间 */
	private void drawSetTimes(Canvas canvas) {
		drawDashLine(canvas, minuteOf(sleepTime_Setting), 0xFF999999,
				sleepTime_Setting);
		drawDashLine(canvas, minuteOf(getupTime_Setting), 0xFF999999,
				getupTime_Setting);
	}

	private void drawDashLine(Canvas canvas, int minute, int color, String label) {
		// Also rejects the -1 that minuteOf returns for a time it cannot read.
		if (!inRange(minute)) {
			return;
		}
		float x = xOf(minute);
		dashPaint.setColor(color);
		// Reuses the curve's Path object; every caller draws after the curve has already been
		// painted.
		path.reset();
		path.moveTo(x, top);
		path.lineTo(x, bottom);
		canvas.drawPath(path, dashPaint);
		if (label != null) {
			textPaint.setColor(color);
			// The label sits under the axis at the line's x, in the line's colour, and is printed
			// exactly as given.
			canvas.drawText(label, x, bottom + 14 * density, textPaint);
		}
	}

	/** 曲线上的入睡点、起床点：圆点，上方标出名称和时间 */
	private void drawPoint(Canvas canvas, int minute, float acce, float max,
			String name, int color) {
		if (!inRange(minute)) {
			return;
		}
		float x = xOf(minute);
		float y = yOf(acce, max);
		pointPaint.setColor(color);
		canvas.drawCircle(x, y, 4 * density, pointPaint);
		textPaint.setColor(color);
		canvas.drawText(name + " " + timeText(minute), x, y - 8 * density,
				textPaint);
	}

	private boolean inRange(int minute) {
		// Measures the forward distance from startMinute, wrapping at midnight. With start 1320
		// and span 720, minute 60 (01:00) gives (60 - 1320 + 1440) % 1440 = 180, which is within
		// 720, so it is in range. Minute 720 (12:00) gives 840, so it is out.
		return minute >= 0
				&& (minute - startMinute + 1440) % 1440 <= spanMinute;
	}

	private float xOf(int minute) {
		if (spanMinute <= 0) {
			return left;
		}
		int offset = (minute - startMinute + 1440) % 1440;
		// Linear mapping: an offset of 180 in a span of 720 puts x a quarter of the way from left
		// to right.
		return left + (right - left) * offset / spanMinute;
	}

	private float yOf(float acce, float max) {
		// Clamped to 0..1, so values above max stop at the top and negative values sit on the
		// axis.
		float ratio = Math.max(0, Math.min(acce / max, 1));
		return bottom - (bottom - top) * ratio;
	}

	/** 分布点的时间（毫秒）取一天中的分钟数 */
	private int minuteOf(SleepDistributionInfo info) {
		Calendar calendar = Calendar.getInstance();
		// Converts using the device's default time zone.
		calendar.setTimeInMillis(info.getTime());
		return calendar.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar.get(Calendar.MINUTE);
	}

	/** "HH:mm"（前面可带日期）取一天中的分钟数，取不到为-1 */
	private int minuteOf(String time) {
		if (TextUtils.isEmpty(time) || !time.contains(":")) {
			return -1;
		}
		// Keeps only the text after the last space, so a date followed by a space and "23:15"
		// yields "23:15", which is 1395.
		String hm = time.substring(time.lastIndexOf(' ') + 1);
		String[] parts = hm.split(":");
		try {
			// The % 1440 turns "24:00" into 0.
			return (Integer.parseInt(parts[0].trim()) * 60 + Integer
					.parseInt(parts[1].trim())) % 1440;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private String timeText(int minute) {
		// Expects a minute of the day in 0..1439.
		return String.format("%02d:%02d", minute / 60, minute % 60);
	}
}
