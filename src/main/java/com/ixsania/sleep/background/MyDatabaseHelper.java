/*
 * Supplies one SQLite helper per application object and creates the schema for nightly records,
 * raw acceleration samples, alarms, audio lists and cached analysis text IDs.
 */
package com.ixsania.sleep.background;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库，全应用只用一个实例（界面线程、AsyncTask 和后台线程共用）
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "sleep.db";
	private static final int DB_VERSION = 1;

	/**
	 * Shared by getInstance; appContext is kept so a change of application object can be detected.
	 */
	private static MyDatabaseHelper instance;
	private Context appContext;

	private MyDatabaseHelper(Context appContext) {
		super(appContext, DB_NAME, null, DB_VERSION);
		this.appContext = appContext;
	}

	/** 同一个应用只有一个实例；应用对象换了（如测试里重建应用）才新建 */
	public static synchronized MyDatabaseHelper getInstance(Context context) {
		// The synchronized method lets threads racing on first use get one instance. Holding the
		// application context keeps an Activity from being retained, whatever context the caller
		// passes.
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new MyDatabaseHelper(appContext);
		}
		return instance;
	}

	/**
	 * SQLiteOpenHelper calls onCreate only when the database file does not exist yet. The date key
	 * of day and day_docid and the week_number key of week_docid allow one row per night or week,
	 * which the update-then-insert code and CONFLICT_REPLACE rely on.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 每晚一条记录，设置时间以分钟存，睡眠时长和健康睡眠时长也是分钟
		db.execSQL("CREATE TABLE day (date TEXT PRIMARY KEY, starttime INTEGER, endtime INTEGER,"
				+ " sleeptime TEXT, uptime TEXT, sleeplength TEXT, healthlength TEXT,"
				+ " sleepacce TEXT, upacce TEXT, diagramdata TEXT, ischange TEXT, isupload TEXT,"
				+ " orgsleeptime TEXT, orguptime TEXT, record_state TEXT)");
		// 手机加速度采样，每30秒一条
		db.execSQL("CREATE TABLE sleep_data (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER,"
				+ " date TEXT, x TEXT, y TEXT, z TEXT)");
		// The (date, time) index matches loadSamples, which filters by date and a time range and
		// orders by time.
		db.execSQL("CREATE INDEX sleep_data_date ON sleep_data (date, time)");
		db.execSQL("CREATE TABLE alarmtime (AlarmID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " AlarmTime TEXT, AlarmRepeat TEXT, AlarmPlant TEXT, AlarmTitle TEXT, AlarmDay TEXT,"
				+ " AlarmDelay INTEGER, AlarmAudio TEXT, AlarmOnOff INTEGER, AlarmProfile TEXT,"
				+ " AlarmUserNickname TEXT, AlarmUserId TEXT, AlarmDownloads TEXT, AlarmAudioId TEXT,"
				+ " AlarmAudioCover TEXT, AlarmType INTEGER, AudioIsLocalRecord INTEGER, AudioKey TEXT,"
				+ " AudioCoverKey TEXT, UserProfileKey TEXT)");
		db.execSQL("CREATE TABLE download_audio (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " loginUserId TEXT, AudioTitle TEXT, AudioDownloadDate TEXT, AudioDownLoads TEXT,"
				+ " AudioUserId TEXT, AudioUserProfile TEXT, AudioUserNickName TEXT, AudioUserAge TEXT,"
				+ " AudioUserSex TEXT, AudioUserOccupation TEXT, AudioKey TEXT, AudioCover TEXT,"
				+ " AudioCoverKey TEXT, AudioCoverSuolue TEXT, AudioCoverKeySuolue TEXT,"
				+ " UserProfileKey TEXT, AudioUserProfileSuolue TEXT, UserProfileKeySuolue TEXT,"
				+ " AudioLocalPath TEXT, AudioType INTEGER, lyid TEXT)");
		db.execSQL("CREATE TABLE record_audio (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT,"
				+ " AudioTitle TEXT, AudioRecordDate TEXT, AudioDuration INTEGER, AudioThemePic TEXT,"
				+ " AudioLocalPath TEXT)");
		db.execSQL("CREATE TABLE send_failed_audio (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " UserId TEXT, TargeId TEXT, AudioTitle TEXT, AudioTime TEXT, AudioType INTEGER,"
				+ " AudioCoverPath TEXT, AudioLocalPath TEXT, toNickName TEXT)");
		// 日分析文本ID：取出时要求睡眠时间、时长、起床时间都没变
		db.execSQL("CREATE TABLE day_docid (date TEXT PRIMARY KEY, docid TEXT, sleeptime TEXT,"
				+ " sleeplength TEXT, uptime TEXT)");
		// 周分析文本ID：三类文本各存ID和生成它时的平均值
		db.execSQL("CREATE TABLE week_docid (week_number TEXT PRIMARY KEY, sleep_id TEXT,"
				+ " sleep_value TEXT, avg_id TEXT, avg_value TEXT, up_id TEXT, up_value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
