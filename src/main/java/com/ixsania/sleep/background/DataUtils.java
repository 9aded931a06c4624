/*
 * Maps clock times to the night a record belongs to and to the millisecond bounds of its recording
 * window, and keeps per-night state in the day table and cached text IDs in day_docid and
 * week_docid. getT1 and getT2 both place the bedtime through bedtime. instant then resolves any
 * HH:mm of that night to the candidate day nearest the window, which getSleepOrUptime and
 * isOutOfTime rely on. All database work goes through the shared helper's writable database, and
 * date strings are yyyy-MM-dd, which also sort correctly as text.
 */
package com.ixsania.sleep.background;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ixsania.sleep.model.DaySleepMsg;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.SleepUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 记录日期、记录时段、记录状态和分析文本ID的工具方法。
 * 一晚属于它傍晚所在的日期；记录时段为设置入睡前1小时到设置起床后3小时。
 */
public class DataUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;

	/**
	 * 当前时刻属于哪一晚：上一晚的记录时段还没结束时是昨天，否则是今天。
	 */
	public static String getRecordDate(Date now) throws ParseException {
		SimpleDateFormat sdf = dateFormat();
		String today = sdf.format(now);
		String yesterday = addDays(today, -1);
		// Example with bedtime 23:00 and wake 07:00: yesterday's window ends at 10:00 today, so
		// 09:00 still maps to yesterday and 10:30 maps to today.
		if (now.getTime() < getT2(yesterday)) {
			return yesterday;
		}
		return today;
	}

	/**
	 * 排行用的日期：这一晚已判断完成（状态"4"）就用它，否则用前一晚。
	 */
	public static String getRankDate(Context context, String recordDate) throws ParseException {
		// Any other state, including "" when no row exists, makes ranking use the previous night's
		// date.
		if ("4".equals(getRecordState(context, recordDate))) {
			return recordDate;
		}
		return addDays(recordDate, -1);
	}

	public static String getRecordState(Context context, String date) {
		// Gives "" when the date has no row or the column is null, because MytabOperate.query maps
		// both cases to "".
		return dayTable(context).query(MyTabList.TableDay.RECORD_STATE.getColumn(), "date = ?",
				new String[] { date });
	}

	/**
	 * 保存记录状态，没有这一天的记录时按当前设置时间新建一条。
	 */
	public static void saveRecordState(Context context, String date, String state) {
		MytabOperate op = dayTable(context);
		ContentValues cv = new ContentValues();
		cv.put(MyTabList.TableDay.RECORD_STATE.getColumn(), state);
		// Updating first keeps every other column of an existing row. Only when no row matched is
		// a new one inserted, stamped with the current setting minutes so later judgement can
		// rebuild its window.
		if (op.update(cv, "date = ?", new String[] { date }) == 0) {
			cv.put(MyTabList.TableDay.DATE.getColumn(), date);
			cv.put(MyTabList.TableDay.STARTTIME.getColumn(), SleepInfo.SET_STARTTIME);
			cv.put(MyTabList.TableDay.ENDTIME.getColumn(), SleepInfo.SET_ENDTIME);
			op.insert(cv);
		}
	}

	/** 记录时段开始（毫秒）：设置入睡时间前1小时 */
	public static long getT1(String date) throws ParseException {
		return getT1(date, SleepInfo.SET_STARTTIME);
	}

	/** 记录时段结束（毫秒）：设置起床时间后3小时 */
	public static long getT2(String date) throws ParseException {
		return getT2(date, SleepInfo.SET_STARTTIME, SleepInfo.SET_ENDTIME);
	}

	static long getT1(String date, long startMinute) throws ParseException {
		// Example: a 23:00 bedtime for day D gives T1 = D 22:00, and a 01:00 bedtime lands on D+1,
		// giving T1 = D+1 00:00.
		return bedtime(date, startMinute) - 60 * MINUTE;
	}

	static long getT2(String date, long startMinute, long endMinute) throws ParseException {
		long bedtime = bedtime(date, startMinute);
		// The wake time starts on the date's own day and moves forward a day at a time while it is
		// not after bedtime. Example: bedtime D 23:00 and wake 07:00 move wake to D+1 07:00, so T2
		// = D+1 10:00.
		long wake = dateFormat().parse(date).getTime() + endMinute * MINUTE;
		// 起床时间是入睡之后第一次到达的那个时刻
		while (wake <= bedtime) {
			wake += DAY;
		}
		return wake + 180 * MINUTE;
	}

	/** 一晚的设置入睡时刻：中午以前的入睡时间落在第二天 */
	private static long bedtime(String date, long startMinute) throws ParseException {
		long day = dateFormat().parse(date).getTime();
		// A bedtime before 12:00 is taken as the early hours after the evening of date: 01:00 with
		// date D gives D+1 01:00, while 23:00 stays on D.
		if (startMinute < 12 * 60) {
			day += DAY;
		}
		return day + startMinute * MINUTE;
	}

	public static long getStartTime() {
		return SleepInfo.SET_STARTTIME;
	}

	public static long getStopTime() {
		return SleepInfo.SET_ENDTIME;
	}

	/** 采样开始的时刻在一天中的毫秒数 */
	public static long getAccelerateStartTime() {
		// Adding 1440 before the modulo keeps the result non-negative: bedtime 00:30 gives
		// (30-60+1440)%1440 = 1410, that is 23:30.
		return ((SleepInfo.SET_STARTTIME - 60 + 1440) % 1440) * MINUTE;
	}

	/** 采样结束的时刻在一天中的毫秒数 */
	public static long getAccelerateStopTime() {
		// Wraps past midnight: wake 07:00 gives 600 minutes (10:00), and wake 23:00 gives
		// 1560%1440 = 120 (02:00).
		return ((SleepInfo.SET_ENDTIME + 180) % 1440) * MINUTE;
	}

	/**
	 * 三个处理标志复位为"1"（空闲），清掉中断信息。调用者已经直接设好了设置时间。
	 */
	public static void initState(Context context) {
		SleepInfo.markLoaded();
		// All three processing flags go back to "1", the same value haveSleep restores when it
		// finishes.
		PreManager.instance().saveAccState(context, "1");
		PreManager.instance().saveAnalysisState(context, "1");
		PreManager.instance().saveAmendState(context, "1");
		PreManager.instance().saveFaultState(context, "");
		PreManager.instance().saveFaultDate(context, "");
		PreManager.instance().saveRestartTime(context, "");
	}

	/** 这一晚的睡眠时长（分钟），没有时为 "0" */
	public static String getSleepLength(String date, Context context) {
		String length = dayTable(context).query("sleeplength", "date = ?", new String[] { date });
		// A missing or null length becomes "0" so callers can parse the result.
		return TextUtils.isEmpty(length) ? "0" : length;
	}

	/**
	 * 已判断完成（状态"4"）但还没上传的记录，日期不晚于 date。
	 */
	@SuppressWarnings("unchecked")
	public static List<SleepResult> getResult(Context context, String date) {
		// The explicit null test is needed because isupload <> '1' is not true for a null column
		// in SQL, so rows never marked would otherwise be skipped. Results are sorted by date.
		return (List<SleepResult>) dayTable(context).query(new String[] { "date", "sleeptime", "uptime",
				"sleeplength", "starttime", "endtime", "isupload" },
				"record_state = ? and date <= ? and (isupload is null or isupload <> ?)",
				new String[] { "4", date, "1" }, "date");
	}

	/** 登录后才能上传 */
	public static boolean canUpload(Context context) {
		return PreManager.instance().getIsLogin(context);
	}

	/**
	 * 把一晚里的 HH:mm 变成完整时刻 yyyyMMddHHmm：取落在（或最靠近）记录时段的那一天。
	 */
	public static String getSleepOrUptime(String time, String starttime, String endtime, String date) {
		try {
			// The window comes from the night's own stored setting times, not the current ones, so
			// a stored time resolves the same way after settings change.
			long t1 = getT1(date, minutes(starttime));
			long t2 = getT2(date, minutes(starttime), minutes(endtime));
			long instant = instant(date, time, t1, t2);
			return new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date(instant));
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a malformed HH:mm or date, yields "0" instead of throwing.
			return "0";
		}
	}

	public static boolean isNetExits(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getOccupation(String code) {
		return SleepUtils.getOccupation(code);
	}

	/** 日视图标题，如 "02月09日" */
	public static String dateFomate(ArrayList<DaySleepMsg> list, int index) {
		String date = list.get(index).getDate();
		// Assumes yyyy-MM-dd: characters 5-6 are the month and 8-9 the day, so a shorter string
		// throws.
		return date.substring(5, 7) + "月" + date.substring(8, 10) + "日";
	}

	/** 补足两位：7 → "07" */
	public static String dealData(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/**
	 * 入睡或起床时间落在这一晚的记录时段之外（用户改的时间可能如此）。
	 */
	public static boolean isOutOfTime(SleepResult result) {
		// A record missing either time is never reported as out of range.
		if (!result.hasBothTimes()) {
			return false;
		}
		try {
			long t1 = getT1(result.getDate(), minutes(result.getStarttime()));
			long t2 = getT2(result.getDate(), minutes(result.getStarttime()), minutes(result.getEndtime()));
			long sleep = instant(result.getDate(), result.getSleeptime(), t1, t2);
			long up = instant(result.getDate(), result.getUptime(), t1, t2);
			// instant already picks the candidate nearest the window, so a true result means even
			// the nearer day lies outside [t1, t2].
			return sleep < t1 || sleep > t2 || up < t1 || up > t2;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 这一天已存的分析文本ID；存的时候的入睡时间、时长、起床时间变了就不再用。
	 */
	public static String queryDayDocid(Context context, String date, String sleeptime, String sleepLength,
			String uptime) {
		// All four values must match the stored strings exactly. Any change to the night's result
		// makes the lookup miss and return "".
		Cursor cursor = db(context).query("day_docid", new String[] { "docid" },
				"date = ? and sleeptime = ? and sleeplength = ? and uptime = ?",
				new String[] { date, sleeptime, sleepLength, uptime }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	/** 记下这一天选中的分析文本ID和当时的结果 */
	public static void insertDayDocid(Context context, String date, String docid) {
		MytabOperate day = dayTable(context);
		ContentValues cv = new ContentValues();
		cv.put("date", date);
		cv.put("docid", docid);
		// The day table's current values are copied so queryDayDocid can later notice a changed
		// result. Missing values are stored as "".
		cv.put("sleeptime", day.query("sleeptime", "date = ?", new String[] { date }));
		cv.put("sleeplength", day.query("sleeplength", "date = ?", new String[] { date }));
		cv.put("uptime", day.query("uptime", "date = ?", new String[] { date }));
		// date is the primary key of day_docid, so CONFLICT_REPLACE overwrites the earlier entry
		// for that date.
		db(context).insertWithOnConflict("day_docid", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static String queryWeekSleepId(Context context, String weekNo, String avgSleeptime) {
		return queryWeekId(context, weekNo, "sleep_id", "sleep_value", avgSleeptime);
	}

	public static String queryWeekAvgId(Context context, String weekNo, String avgSleeplength) {
		return queryWeekId(context, weekNo, "avg_id", "avg_value", avgSleeplength);
	}

	public static String queryWeekUpId(Context context, String weekNo, String avgUptime) {
		return queryWeekId(context, weekNo, "up_id", "up_value", avgUptime);
	}

	public static void insertWeekSleepId(Context context, String weekNo, String id, String avgSleeptime) {
		insertWeekId(context, weekNo, "sleep_id", "sleep_value", id, avgSleeptime);
	}

	public static void insertWeekAvgId(Context context, String weekNo, String id, String avgSleeplength) {
		insertWeekId(context, weekNo, "avg_id", "avg_value", id, avgSleeplength);
	}

	public static void insertWeekUpId(Context context, String weekNo, String id, String avgUptime) {
		insertWeekId(context, weekNo, "up_id", "up_value", id, avgUptime);
	}

	private static String queryWeekId(Context context, String weekNo, String idColumn, String valueColumn,
			String value) {
		// valueColumn is joined into the selection, so it must be one of the fixed column names
		// the wrappers pass. A stored average that differs from value, or a null ID, gives "".
		Cursor cursor = db(context).query("week_docid", new String[] { idColumn },
				"week_number = ? and " + valueColumn + " = ?", new String[] { weekNo, value }, null, null,
				null);
		try {
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	private static void insertWeekId(Context context, String weekNo, String idColumn, String valueColumn,
			String id, String value) {
		ContentValues cv = new ContentValues();
		cv.put(idColumn, id);
		cv.put(valueColumn, value);
		SQLiteDatabase db = db(context);
		// The update touches only this ID/value pair and leaves the week's other two pairs intact.
		// A newly inserted row holds just this pair, and the other columns stay null.
		if (db.update("week_docid", cv, "week_number = ?", new String[] { weekNo }) == 0) {
			cv.put("week_number", weekNo);
			db.insert("week_docid", null, cv);
		}
	}

	/** 分钟 → "HH:mm" */
	static String minuteToTime(long minute) {
		// The double modulo normalises negative and over-a-day values: -30 becomes 1410 ("23:30")
		// and 1500 becomes 60 ("01:00").
		minute = ((minute % 1440) + 1440) % 1440;
		return dealData((int) (minute / 60)) + ":" + dealData((int) (minute % 60));
	}

	/** "HH:mm" → 分钟 */
	static int minutes(String hhmm) {
		// Input without a colon or with non-digit parts throws, either
		// ArrayIndexOutOfBoundsException or NumberFormatException.
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
	}

	/** 时刻 → 当天的 "HH:mm" */
	static String timeOfDay(long millis) {
		return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(millis));
	}

	/**
	 * 一晚里的 "HH:mm" 对应的时刻：在 date 和后一天两个候选里取落在（或最靠近）[t1, t2] 的。
	 */
	static long instant(String date, String hhmm, long t1, long t2) throws ParseException {
		// Example with window D 22:00 to D+1 10:00: "01:30" gives D 01:30, 20.5 hours before t1,
		// and D+1 01:30 inside the window, so the second candidate wins. "23:10" already lies
		// inside on D, so the first wins. Ties keep the first.
		long first = dateFormat().parse(date).getTime() + minutes(hhmm) * MINUTE;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(first);
		// Calendar.add keeps the same wall-clock time on the next day, even across a
		// daylight-saving change.
		c.add(Calendar.DAY_OF_MONTH, 1);
		long second = c.getTimeInMillis();
		return distance(first, t1, t2) <= distance(second, t1, t2) ? first : second;
	}

	private static long distance(long t, long t1, long t2) {
		if (t < t1) {
			return t1 - t;
		}
		if (t > t2) {
			return t - t2;
		}
		return 0;
	}

	static String addDays(String date, int days) throws ParseException {
		SimpleDateFormat sdf = dateFormat();
		Calendar c = Calendar.getInstance();
		c.setTime(sdf.parse(date));
		c.add(Calendar.DAY_OF_MONTH, days);
		return sdf.format(c.getTime());
	}

	static SimpleDateFormat dateFormat() {
		// Creates a new formatter on every call, since SimpleDateFormat instances are not safe to
		// share between threads.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	static MytabOperate dayTable(Context context) {
		return new MytabOperate(db(context), "day");
	}

	static SQLiteDatabase db(Context context) {
		return MyDatabaseHelper.getInstance(context).getWritableDatabase();
	}
}
