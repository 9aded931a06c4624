/*
 * Reads and writes three audio tables on a SQLiteDatabase supplied by the caller: downloaded
 * sounds keyed by their server upload time, the user's own recordings keyed by local path, and
 * audio whose sending failed. Save methods copy the public fields of the nested holder classes, or
 * of SendAudioFaildInfo, into ContentValues under same-named columns. Readers turn cursor rows
 * back into the model classes, mapping SQL NULL text to "". The constructor's table is used only
 * by deleteAudioInfo; the static helpers get their own database from MyDatabaseHelper.
 */
package com.ixsania.sleep.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.model.DownloadAudioInfo;
import com.ixsania.sleep.model.RecordAudioInfo;
import com.ixsania.sleep.model.SendAudioFaildInfo;

import java.util.ArrayList;

/**
 * 音频表的操作：download_audio（下载的铃声）、record_audio（自己的录音）、
 * send_failed_audio（发送失败的专属音频）。
 */
public class AudioDAO {
	private SQLiteDatabase db;
	private String table;

	/**
	 * The DAO neither opens nor closes db; it stays with the caller.
	 */
	public AudioDAO(SQLiteDatabase db, String table) {
		this.db = db;
		this.table = table;
	}

	/** 保存一条下载记录，同一个上传时间的音频只留一条 */
	public void saveDownloadInfo(DownloadAudioInfoClass info) {
		ContentValues cv = new ContentValues();
		cv.put("loginUserId", info.loginUserId);
		cv.put("AudioTitle", info.AudioTitle);
		cv.put("AudioDownloadDate", info.AudioDownloadDate);
		cv.put("AudioDownLoads", info.AudioDownLoads);
		cv.put("AudioUserId", info.AudioUserId);
		cv.put("AudioUserProfile", info.AudioUserProfile);
		cv.put("AudioUserNickName", info.AudioUserNickName);
		cv.put("AudioUserAge", info.AudioUserAge);
		cv.put("AudioUserSex", info.AudioUserSex);
		cv.put("AudioUserOccupation", info.AudioUserOccupation);
		cv.put("AudioKey", info.AudioKey);
		cv.put("AudioCover", info.AudioCover);
		cv.put("AudioCoverKey", info.AudioCoverKey);
		cv.put("AudioCoverSuolue", info.AudioCoverSuolue);
		cv.put("AudioCoverKeySuolue", info.AudioCoverKeySuolue);
		cv.put("UserProfileKey", info.UserProfileKey);
		cv.put("AudioUserProfileSuolue", info.AudioUserProfileSuolue);
		cv.put("UserProfileKeySuolue", info.UserProfileKeySuolue);
		cv.put("AudioLocalPath", info.AudioLocalPath);
		cv.put("AudioType", info.AudioType);
		cv.put("lyid", info.lyid);
		// Upsert by upload time: a row with the same AudioDownloadDate is overwritten, otherwise a
		// new row is added. A null date skips the update, since a null bind argument is not
		// accepted, and always inserts.
		if (info.AudioDownloadDate == null
				|| db.update("download_audio", cv, "AudioDownloadDate = ?", new String[] { info.AudioDownloadDate }) == 0) {
			db.insert("download_audio", null, cv);
		}
	}

	public void saveRecordInfo(SaveRecordAudioClass info) {
		ContentValues cv = new ContentValues();
		cv.put("userId", info.userId);
		cv.put("AudioTitle", info.AudioTitle);
		cv.put("AudioRecordDate", info.AudioRecordDate);
		cv.put("AudioDuration", info.AudioDuration);
		cv.put("AudioThemePic", info.AudioThemePic);
		cv.put("AudioLocalPath", info.AudioLocalPath);
		// No duplicate check, so saving the same recording twice gives two rows.
		db.insert("record_audio", null, cv);
	}

	public void saveSendFaildAudioInfo(SendAudioFaildInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("UserId", info.UserId);
		cv.put("TargeId", info.TargeId);
		cv.put("AudioTitle", info.AudioTitle);
		cv.put("AudioTime", info.AudioTime);
		cv.put("AudioType", info.AudioType);
		cv.put("AudioCoverPath", info.AudioCoverPath);
		cv.put("AudioLocalPath", info.AudioLocalPath);
		cv.put("toNickName", info.toNickName);
		// Plain insert; rows are read back per UserId by GetSendFaildeAudioInfo.
		db.insert("send_failed_audio", null, cv);
	}

	/** 所有下载的音频 */
	public ArrayList<DownloadAudioInfo> GetDownloadAudioInfo() {
		ArrayList<DownloadAudioInfo> list = new ArrayList<DownloadAudioInfo>();
		// All rows ordered by id, whatever their loginUserId.
		Cursor cursor = db.query("download_audio", null, null, null, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				list.add(toDownloadAudioInfo(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** 录音列表：all 为 true 时全部，否则只取这个用户的 */
	public ArrayList<RecordAudioInfo> GetRecordAudioInfo(String loginUserId, boolean all) {
		ArrayList<RecordAudioInfo> list = new ArrayList<RecordAudioInfo>();
		Cursor cursor = all ? db.query("record_audio", null, null, null, null, null, "id")
				: db.query("record_audio", null, "userId = ?", new String[] { loginUserId }, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				list.add(toRecordAudioInfo(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public ArrayList<SendAudioFaildInfo> GetSendFaildeAudioInfo(String loginUserId) {
		ArrayList<SendAudioFaildInfo> list = new ArrayList<SendAudioFaildInfo>();
		Cursor cursor = db.query("send_failed_audio", null, "UserId = ?", new String[] { loginUserId }, null, null,
				"id");
		try {
			while (cursor.moveToNext()) {
				SendAudioFaildInfo info = new SendAudioFaildInfo();
				// Columns are looked up by name for each row; AudioType is read as an int, and the
				// rest go through string so that nulls become "".
				info.id = cursor.getInt(cursor.getColumnIndex("id"));
				info.UserId = string(cursor, "UserId");
				info.TargeId = string(cursor, "TargeId");
				info.AudioTitle = string(cursor, "AudioTitle");
				info.AudioTime = string(cursor, "AudioTime");
				info.AudioType = cursor.getInt(cursor.getColumnIndex("AudioType"));
				info.AudioCoverPath = string(cursor, "AudioCoverPath");
				info.AudioLocalPath = string(cursor, "AudioLocalPath");
				info.toNickName = string(cursor, "toNickName");
				list.add(info);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** 按 id 删除本表的一条记录 */
	public void deleteAudioInfo(String id) {
		// Uses the constructor's table, so the same call deletes from whichever table this
		// instance was built for; id is bound as a text argument.
		db.delete(table, "id = ?", new String[] { id });
	}

	/** 这个路径是本地录音时返回路径，否则返回 "" */
	public String isLocalRecord(String path) {
		// Returns the matching path itself, so "" for no match or for a null path acts as false
		// and any non-empty result as true.
		return queryString("record_audio", "AudioLocalPath", "AudioLocalPath = ?", path);
	}

	/** 按服务器上传时间找已下载音频的本地路径，没有时为 "" */
	public String searchAudioPathByDate(String uploadTime) {
		return queryString("download_audio", "AudioLocalPath", "AudioDownloadDate = ?", uploadTime);
	}

	/** 修改这个路径的下载音频的类型 */
	public void updateDownloadInfo(Context context, String path, int type) {
		ContentValues cv = new ContentValues();
		cv.put("AudioType", type);
		// Every row with that path gets the new type; no match changes nothing.
		db.update("download_audio", cv, "AudioLocalPath = ?", new String[] { path });
	}

	/**
	 * Static shortcut that builds a DAO on the helper's writable database just for this lookup.
	 */
	public static String getAudioPathByDate(Context context, String uploadTime) {
		return new AudioDAO(MyDatabaseHelper.getInstance(context).getWritableDatabase(), "download_audio")
				.searchAudioPathByDate(uploadTime);
	}

	public static RecordAudioInfo getRecordAudioInfoByPath(Context context, String path) {
		// A null path returns null before the query, because a null selection argument cannot be
		// bound.
		if (path == null) {
			return null;
		}
		Cursor cursor = MyDatabaseHelper.getInstance(context).getWritableDatabase()
				.query("record_audio", null, "AudioLocalPath = ?", new String[] { path }, null, null, null);
		try {
			// Only the first matching row is read; the result is null when there is none.
			return cursor.moveToFirst() ? toRecordAudioInfo(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	public static DownloadAudioInfo getDownloadAudioInfoByPath(Context context, String path) {
		if (path == null) {
			return null;
		}
		Cursor cursor = MyDatabaseHelper.getInstance(context).getWritableDatabase()
				.query("download_audio", null, "AudioLocalPath = ?", new String[] { path }, null, null, null);
		try {
			return cursor.moveToFirst() ? toDownloadAudioInfo(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	private String queryString(String table, String column, String selection, String arg) {
		// A null argument gives "" without running the query.
		if (arg == null) {
			return "";
		}
		Cursor cursor = db.query(table, new String[] { column }, selection, new String[] { arg }, null, null, null);
		try {
			// No row and a NULL value both give "", so callers only need to check for the empty
			// string.
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	private static String string(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		// NULL cells become "", so the models never hold null text taken from the database.
		return cursor.isNull(index) ? "" : cursor.getString(index);
	}

	/**
	 * Copies the id and text columns, renaming AudioTitle, AudioLocalPath and AudioDownloadDate to
	 * title, path and downloadDate; the other fields keep their column names.
	 */
	private static DownloadAudioInfo toDownloadAudioInfo(Cursor cursor) {
		DownloadAudioInfo info = new DownloadAudioInfo();
		info.id = cursor.getInt(cursor.getColumnIndex("id"));
		info.title = string(cursor, "AudioTitle");
		info.path = string(cursor, "AudioLocalPath");
		info.downloadDate = string(cursor, "AudioDownloadDate");
		info.AudioUserId = string(cursor, "AudioUserId");
		info.AudioUserNickName = string(cursor, "AudioUserNickName");
		info.AudioUserAge = string(cursor, "AudioUserAge");
		info.AudioUserSex = string(cursor, "AudioUserSex");
		info.AudioUserOccupation = string(cursor, "AudioUserOccupation");
		info.AudioUserProfile = string(cursor, "AudioUserProfile");
		info.AudioUserProfileSuolue = string(cursor, "AudioUserProfileSuolue");
		info.UserProfileKey = string(cursor, "UserProfileKey");
		info.UserProfileKeySuolue = string(cursor, "UserProfileKeySuolue");
		info.AudioKey = string(cursor, "AudioKey");
		info.AudioCover = string(cursor, "AudioCover");
		info.AudioCoverKey = string(cursor, "AudioCoverKey");
		info.AudioCoverSuolue = string(cursor, "AudioCoverSuolue");
		info.AudioCoverKeySuolue = string(cursor, "AudioCoverKeySuolue");
		return info;
	}

	private static RecordAudioInfo toRecordAudioInfo(Cursor cursor) {
		RecordAudioInfo info = new RecordAudioInfo();
		info.id = cursor.getInt(cursor.getColumnIndex("id"));
		info.userId = string(cursor, "userId");
		info.title = string(cursor, "AudioTitle");
		info.date = string(cursor, "AudioRecordDate");
		// Read as an int; SaveRecordAudioClass documents it as milliseconds.
		info.duration = cursor.getInt(cursor.getColumnIndex("AudioDuration"));
		info.path = string(cursor, "AudioLocalPath");
		info.ThemePicpath = string(cursor, "AudioThemePic");
		return info;
	}

	/** 一条下载记录 */
	public static class DownloadAudioInfoClass {
		/** 未登录时为 "0" */
		public String loginUserId;
		public String AudioTitle;
		/** 服务器上传时间 yyyyMMddHHmmss */
		public String AudioDownloadDate;
		public String AudioDownLoads;
		public String AudioUserId;
		public String AudioUserProfile;
		public String AudioUserNickName;
		public String AudioUserAge;
		public String AudioUserSex;
		public String AudioUserOccupation;
		public String AudioKey;
		public String AudioCover;
		public String AudioCoverKey;
		public String AudioCoverSuolue;
		public String AudioCoverKeySuolue;
		public String UserProfileKey;
		public String AudioUserProfileSuolue;
		public String UserProfileKeySuolue;
		public String AudioLocalPath;
		public int AudioType;
		public String lyid;
	}

	/** 一条录音记录 */
	public static class SaveRecordAudioClass {
		public String userId;
		public String AudioTitle;
		/** yyyy-MM-dd */
		public String AudioRecordDate;
		/** 毫秒 */
		public int AudioDuration;
		public String AudioThemePic;
		public String AudioLocalPath;
	}
}
