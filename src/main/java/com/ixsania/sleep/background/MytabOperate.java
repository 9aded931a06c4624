/*
 * Wraps one table of the shared database for plain writes, single-value reads and list reads that
 * map each row to SleepData or SleepResult, filling only the selected columns. The two display
 * queries always read the day table: one lists dates for the day view, and the other groups nights
 * into Monday-based weeks. On the way out, setting minutes become "HH:mm" and the activity curve
 * is parsed into points.
 */
package com.ixsania.sleep.background;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsania.sleep.model.DaySleepMsg;
import com.ixsania.sleep.model.SleepDistributionInfo;
import com.ixsania.sleep.model.WeekSleepMsg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * day 表和 sleep_data 表的操作类
 */
public class MytabOperate {
	private SQLiteDatabase db;
	private String table;

	public MytabOperate(SQLiteDatabase db, String table) {
		this.db = db;
		this.table = table;
	}

	public long insert(ContentValues cv) {
		return db.insert(table, null, cv);
	}

	public int update(ContentValues cv, String where, String[] args) {
		return db.update(table, cv, where, args);
	}

	public int delete(String where, String[] args) {
		return db.delete(table, where, args);
	}

	/**
	 * 第一行中该列的值，没有数据时返回 ""
	 */
	public String query(String column, String selection, String[] args) {
		Cursor cursor = db.query(table, new String[] { column }, selection, args, null, null, null);
		try {
			// Only the first row counts. No row and a null value both give "".
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
			return "";
		} finally {
			cursor.close();
		}
	}

	/**
	 * day 表返回 SleepResult 列表，sleep_data 表返回 SleepData 列表；只填所查的列。
	 */
	public List<?> query(String[] columns, String selection, String[] args, String orderBy) {
		Cursor cursor = db.query(table, columns, selection, args, null, null, orderBy);
		try {
			// The row type depends on the table name alone: any table other than sleep_data yields
			// SleepResult, and callers cast the raw List to match.
			if ("sleep_data".equals(table)) {
				List<SleepData> list = new ArrayList<SleepData>();
				while (cursor.moveToNext()) {
					list.add(toSleepData(cursor));
				}
				return list;
			}
			List<SleepResult> list = new ArrayList<SleepResult>();
			while (cursor.moveToNext()) {
				list.add(toSleepResult(cursor));
			}
			return list;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 日视图要显示的记录日期，按日期升序，最新的一晚在最后。
	 * 当前记录日期只有判断完成（状态"4"）后才显示。
	 */
	public ArrayList<DaySleepMsg> queryDisplayDateList(String recordDate, Context context) {
		ArrayList<DaySleepMsg> list = new ArrayList<DaySleepMsg>();
		// Reads the day table whatever this wrapper's table is. Earlier dates always appear, and
		// the record date appears once judged.
		Cursor cursor = db.query("day", new String[] { "date" },
				"date < ? or (date = ? and record_state = ?)", new String[] { recordDate, recordDate, "4" },
				null, null, "date");
		try {
			while (cursor.moveToNext()) {
				list.add(new DaySleepMsg(cursor.getString(0)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * 按周（周一开始）汇总有结果的记录，按周升序，最新的一周在最后。
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<WeekSleepMsg> queryDisplayWeekList() throws ParseException {
		ArrayList<WeekSleepMsg> weeks = new ArrayList<WeekSleepMsg>();
		// The <> '' filters drop empty results, and rows with nulls too, since a comparison with
		// null is never true in SQL. Ordering by date keeps a week's days adjacent, which the
		// grouping below depends on.
		List<SleepResult> days = (List<SleepResult>) new MytabOperate(db, "day").query(new String[] {
				"date", "sleeptime", "uptime", "sleeplength", "healthlength", "starttime", "endtime" },
				"sleeptime <> ? and uptime <> ? and sleeplength <> ?", new String[] { "", "", "" }, "date");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		WeekSleepMsg current = null;
		Calendar c = Calendar.getInstance();
		for (SleepResult day : days) {
			c.setTime(sdf.parse(day.getDate()));
			// 回到这周的周一
			int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			c.add(Calendar.DAY_OF_MONTH, -back);
			String monday = sdf.format(c.getTime());
			// A new week starts whenever the Monday changes. Weeks without results get no entry.
			if (current == null || !monday.equals(current.getMonday())) {
				current = new WeekSleepMsg(monday);
				weeks.add(current);
			}
			current.addDay(day);
		}
		return weeks;
	}

	/**
	 * 共享的数据库由 MyDatabaseHelper 持有，别的线程还在用，这里不关闭。
	 */
	public void close() {
	}

	private SleepData toSleepData(Cursor cursor) {
		SleepData data = new SleepData();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String name = cursor.getColumnName(i);
			if ("time".equals(name)) {
				data.setTime(cursor.getLong(i));
			} else if ("date".equals(name)) {
				data.setDate(cursor.getString(i));
			} else if ("x".equals(name)) {
				// x, y and z are TEXT columns, so getFloat converts the stored text.
				data.setX(cursor.getFloat(i));
			} else if ("y".equals(name)) {
				data.setY(cursor.getFloat(i));
			} else if ("z".equals(name)) {
				data.setZ(cursor.getFloat(i));
			}
		}
		return data;
	}

	private SleepResult toSleepResult(Cursor cursor) {
		SleepResult r = new SleepResult();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String name = cursor.getColumnName(i);
			// Null columns become "", so the string setters never receive null from this mapping.
			String value = cursor.isNull(i) ? "" : cursor.getString(i);
			if ("date".equals(name)) {
				r.setDate(value);
			} else if ("sleeptime".equals(name)) {
				r.setSleeptime(value);
			} else if ("uptime".equals(name)) {
				r.setUptime(value);
			} else if ("sleeplength".equals(name)) {
				r.setSleepLength(value);
			} else if ("healthlength".equals(name)) {
				r.setHealthSleep(value);
			} else if ("starttime".equals(name)) {
				// getInt would read "" as 0, that is "00:00", so an empty value leaves the field
				// unset instead.
				if (!"".equals(value)) {
					r.setStarttime(DataUtils.minuteToTime(cursor.getInt(i)));
				}
			} else if ("endtime".equals(name)) {
				if (!"".equals(value)) {
					r.setEndtime(DataUtils.minuteToTime(cursor.getInt(i)));
				}
			} else if ("sleepacce".equals(name)) {
				r.setSleep_acce(cursor.getFloat(i));
			} else if ("upacce".equals(name)) {
				r.setGetup_acce(cursor.getFloat(i));
			} else if ("diagramdata".equals(name)) {
				r.setInfoList(parseDiagram(value));
			} else if ("ischange".equals(name)) {
				r.setUpdate(value);
			} else if ("isupload".equals(name)) {
				r.setIsupload(value);
			} else if ("orgsleeptime".equals(name)) {
				r.setOrgsleeptime(value);
			} else if ("orguptime".equals(name)) {
				r.setOrguptime(value);
			} else if ("record_state".equals(name)) {
				r.setRecordState(value);
			}
		}
		return r;
	}

	/**
	 * diagramdata 的格式是 "时间毫秒,加速度;时间毫秒,加速度;..."
	 */
	static ArrayList<SleepDistributionInfo> parseDiagram(String data) {
		ArrayList<SleepDistributionInfo> list = new ArrayList<SleepDistributionInfo>();
		// Null or empty data, which analyze writes when there were no samples, gives an empty
		// list.
		if (data == null || data.length() == 0) {
			return list;
		}
		for (String point : data.split(";")) {
			String[] parts = point.split(",");
			// Entries without exactly one comma are skipped, but a non-numeric part still throws
			// NumberFormatException.
			if (parts.length == 2) {
				list.add(new SleepDistributionInfo(Long.parseLong(parts[0]), Float.parseFloat(parts[1])));
			}
		}
		return list;
	}
}
