package com.ixsania.sleep.model;

import com.ixsania.sleep.background.SleepResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 一周（周一到周日）的睡眠统计
 */
public class WeekSleepMsg {
	/** 周一的日期 yyyy-MM-dd */
	private String monday;
	private ArrayList<SleepResult> sleepStatistics = new ArrayList<SleepResult>();

	public WeekSleepMsg(String monday) {
		this.monday = monday;
	}

	public String getMonday() {
		return monday;
	}

	/** 加入这周有入睡、起床时间和时长的一晚 */
	public void addDay(SleepResult day) {
		sleepStatistics.add(day);
	}

	/** 周的唯一编号：周一的日期 yyyyMMdd */
	public String getWeekNumber() {
		return monday.replaceAll("-", "");
	}

	/** 例如 "02月09日-02月15日"，同一个月时为 "02月09日-15日" */
	public String getWeekTitle() {
		String sunday = sunday();
		String start = monday.substring(5, 7) + "月" + monday.substring(8, 10) + "日";
		if (isSameMonth()) {
			return start + "-" + sunday.substring(8, 10) + "日";
		}
		return start + "-" + sunday.substring(5, 7) + "月" + sunday.substring(8, 10) + "日";
	}

	/** 这周每一晚的结果，按日期升序 */
	public List<SleepResult> getSleepStatistics() {
		return sleepStatistics;
	}

	/** 平均入睡时间 HH:mm，午夜后的入睡算作前一晚的延续 */
	public String getAverageSleeptime() {
		if (sleepStatistics.size() == 0) {
			return "";
		}
		long sum = 0;
		for (SleepResult r : sleepStatistics) {
			int m = minutes(r.getSleeptime());
			if (m < 12 * 60) {
				m += 24 * 60;
			}
			sum += m;
		}
		return format((int) (sum / sleepStatistics.size()) % (24 * 60));
	}

	/** 平均起床时间 HH:mm */
	public String getAverageUptime() {
		if (sleepStatistics.size() == 0) {
			return "";
		}
		long sum = 0;
		for (SleepResult r : sleepStatistics) {
			sum += minutes(r.getUptime());
		}
		return format((int) (sum / sleepStatistics.size()));
	}

	/** 平均睡眠时长，小时，最多两位小数，如 "7.75" */
	public String getAverageSleeplength() {
		if (sleepStatistics.size() == 0) {
			return "0";
		}
		long sum = 0;
		for (SleepResult r : sleepStatistics) {
			sum += Long.parseLong(r.getSleepLength());
		}
		float hours = sum / (float) sleepStatistics.size() / 60f;
		return String.valueOf(Math.round(hours * 100) / 100f);
	}

	/** 这周最长一晚的小时数（向上取整） */
	public int getSleepHourMax() {
		int max = 0;
		for (SleepResult r : sleepStatistics) {
			int h = (int) Math.ceil(Long.parseLong(r.getSleepLength()) / 60.0);
			if (h > max) {
				max = h;
			}
		}
		return max;
	}

	/** 周一和周日在同一个月 */
	public boolean isSameMonth() {
		return monday.substring(0, 7).equals(sunday().substring(0, 7));
	}

	private String sunday() {
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(monday.substring(0, 4)), Integer.parseInt(monday.substring(5, 7)) - 1,
				Integer.parseInt(monday.substring(8, 10)));
		c.add(Calendar.DAY_OF_MONTH, 6);
		return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	private static int minutes(String hhmm) {
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private static String format(int minutes) {
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}
}
