/*
 * Wraps reads and writes of one SQLite table of wake-up alarms, mapping each row to and from
 * ListAlarmTime column by column. The public insert, update and delete methods each start
 * AlarmService afterwards, so the next alarm is recalculated from the table. The package-private
 * update skips that step, which lets the ringing service change a row without rescheduling. The
 * caller supplies an open database and the table name.
 */
package com.ixsania.sleep.background;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsania.sleep.background.AlarmService.ListAlarmTime;

import java.util.ArrayList;

/**
 * alarmtime 表的操作。增删改之后通过 AlarmService 重新安排闹钟。
 */
public class AlarmDBOperate {
	private SQLiteDatabase db;
	private String table;

	public AlarmDBOperate(SQLiteDatabase db, String table) {
		this.db = db;
		this.table = table;
	}

	public ArrayList<ListAlarmTime> getAlarmData() {
		ArrayList<ListAlarmTime> list = new ArrayList<ListAlarmTime>();
		// Rows come back in ascending AlarmID order.
		Cursor cursor = db.query(table, null, null, null, null, null, "AlarmID");
		// The cursor is closed even if converting a row throws.
		try {
			while (cursor.moveToNext()) {
				list.add(toAlarm(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** 新建闹钟，返回它的 AlarmID */
	public long insertAwakeAlarm(Context context, ListAlarmTime alarm) {
		// SQLiteDatabase.insert returns -1 on failure, and the reschedule runs either way.
		long id = db.insert(table, null, toValues(alarm));
		reschedule(context);
		return id;
	}

	public void deleteAwakeAlarm(Context context, String alarmId, ListAlarmTime alarm) {
		// alarmId is bound as a query argument. An id that matches nothing deletes nothing but
		// still reschedules.
		db.delete(table, "AlarmID = ?", new String[] { alarmId });
		reschedule(context);
	}

	public void updateAwakeAlarm(Context context, String alarmId, ListAlarmTime alarm) {
		// Every column except AlarmID is overwritten from the object, so unset fields overwrite
		// stored values too.
		db.update(table, toValues(alarm), "AlarmID = ?", new String[] { alarmId });
		reschedule(context);
	}

	/** 闹钟音频的路径，按音频作者的ID查，没有时为 "" */
	public String searchAlarmPathByUserId(String userId) {
		// A null id returns "" without querying.
		if (userId == null) {
			return "";
		}
		Cursor cursor = db.query(table, new String[] { "AlarmAudio" }, "AlarmUserId = ?", new String[] { userId },
				null, null, null);
		try {
			// When several alarms share a user id, only the first matching row counts. A null path
			// also gives "".
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	ListAlarmTime getAlarm(int alarmId) {
		Cursor cursor = db.query(table, null, "AlarmID = ?", new String[] { String.valueOf(alarmId) }, null, null,
				null);
		try {
			// Returns null for an unknown id, including the -1 that AlarmService uses when the
			// extra is missing.
			return cursor.moveToFirst() ? toAlarm(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/** 只改数据库，不重新安排（AlarmService 响铃时用） */
	void update(ListAlarmTime alarm) {
		db.update(table, toValues(alarm), "AlarmID = ?", new String[] { String.valueOf(alarm.AlarmID) });
	}

	private void reschedule(Context context) {
		// A start with no action makes AlarmService set the next wakeup and stop.
		context.startService(new Intent(context, AlarmService.class));
	}

	private static ContentValues toValues(ListAlarmTime a) {
		// AlarmID is left out, so an update never changes a row's id and an insert leaves the id
		// to the table.
		ContentValues cv = new ContentValues();
		cv.put("AlarmTime", a.AlarmTime);
		cv.put("AlarmRepeat", a.AlarmRepeat);
		cv.put("AlarmPlant", a.AlarmPlant);
		cv.put("AlarmTitle", a.AlarmTitle);
		cv.put("AlarmDay", a.AlarmDay);
		cv.put("AlarmDelay", a.AlarmDelay);
		cv.put("AlarmAudio", a.AlarmAudio);
		cv.put("AlarmOnOff", a.AlarmOnOff);
		cv.put("AlarmProfile", a.AlarmProfile);
		cv.put("AlarmUserNickname", a.AlarmUserNickname);
		cv.put("AlarmUserId", a.AlarmUserId);
		cv.put("AlarmDownloads", a.AlarmDownloads);
		cv.put("AlarmAudioId", a.AlarmAudioId);
		cv.put("AlarmAudioCover", a.AlarmAudioCover);
		cv.put("AlarmType", a.AlarmType);
		cv.put("AudioIsLocalRecord", a.AudioIsLocalRecord);
		cv.put("AudioKey", a.AudioKey);
		cv.put("AudioCoverKey", a.AudioCoverKey);
		cv.put("UserProfileKey", a.UserProfileKey);
		return cv;
	}

	private static ListAlarmTime toAlarm(Cursor c) {
		// Columns are read by name, so their order in the table does not matter.
		ListAlarmTime a = new ListAlarmTime();
		a.AlarmID = c.getInt(c.getColumnIndex("AlarmID"));
		a.AlarmTime = c.getString(c.getColumnIndex("AlarmTime"));
		a.AlarmRepeat = c.getString(c.getColumnIndex("AlarmRepeat"));
		a.AlarmPlant = c.getString(c.getColumnIndex("AlarmPlant"));
		a.AlarmTitle = c.getString(c.getColumnIndex("AlarmTitle"));
		a.AlarmDay = c.getString(c.getColumnIndex("AlarmDay"));
		a.AlarmDelay = c.getInt(c.getColumnIndex("AlarmDelay"));
		a.AlarmAudio = c.getString(c.getColumnIndex("AlarmAudio"));
		a.AlarmOnOff = c.getInt(c.getColumnIndex("AlarmOnOff"));
		a.AlarmProfile = c.getString(c.getColumnIndex("AlarmProfile"));
		a.AlarmUserNickname = c.getString(c.getColumnIndex("AlarmUserNickname"));
		a.AlarmUserId = c.getString(c.getColumnIndex("AlarmUserId"));
		a.AlarmDownloads = c.getString(c.getColumnIndex("AlarmDownloads"));
		a.AlarmAudioId = c.getString(c.getColumnIndex("AlarmAudioId"));
		a.AlarmAudioCover = c.getString(c.getColumnIndex("AlarmAudioCover"));
		a.AlarmType = c.getInt(c.getColumnIndex("AlarmType"));
		a.AudioIsLocalRecord = c.getInt(c.getColumnIndex("AudioIsLocalRecord"));
		a.AudioKey = c.getString(c.getColumnIndex("AudioKey"));
		a.AudioCoverKey = c.getString(c.getColumnIndex("AudioCoverKey"));
		a.UserProfileKey = c.getString(c.getColumnIndex("UserProfileKey"));
		return a;
	}
}
