/*
 * Drives wake-up alarms in three modes chosen by the start intent's action. With no action it
 * scans the alarm table, finds the earliest upcoming enabled alarm through nextTime, registers one
 * AlarmManager wakeup for it and stops. ACTION_RING, sent by that wakeup, opens the alarm screen
 * and loops the ringtone. ACTION_STOP, or the RING_TIMEOUT runnable, stops playback, schedules the
 * following alarm and stops the service. Only one wakeup is pending at a time, because every
 * schedule call reuses the same PendingIntent.
 */
package com.ixsania.sleep.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ixsania.sleep.activity.alar.AwakeAlarmActivity;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 唤醒闹钟服务。不带动作启动时，从 alarmtime 表里找出下一个要响的闹钟，用 AlarmManager 安排好后停止；
 * 到时间时以 ACTION_RING 启动，打开 AwakeAlarmActivity 并循环播放这个闹钟的铃声，
 * 以 ACTION_STOP 启动（离开闹钟界面）或 RING_TIMEOUT 后停止，再安排下一个。
 */
public class AlarmService extends Service {

	static final String ACTION_RING = "com.ixsania.sleep.alarm.RING";
	/** 停止正在响的铃声 */
	public static final String ACTION_STOP = "com.ixsania.sleep.alarm.STOP";
	/**
	 * Carried by the scheduled PendingIntent to say which row rings.
	 */
	static final String EXTRA_ALARM_ID = "AlarmID";
	/** 铃声最长响这么久 */
	static final long RING_TIMEOUT = 60 * 1000L;

	/**
	 * Non-null only while ringing. onStartCommand checks it so a plain start does not end a ring.
	 */
	private MediaPlayer player;
	private Handler handler = new Handler();
	/**
	 * End-of-ring step shared by the timeout and ACTION_STOP: release the audio, set the next
	 * wakeup, then stop the service.
	 */
	private Runnable stopRing = new Runnable() {
		@Override
		public void run() {
			stopPlayer();
			schedule(AlarmService.this);
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips both actions and falls through to plain scheduling.
		if (intent != null && ACTION_RING.equals(intent.getAction())) {
			ListAlarmTime alarm = new AlarmDBOperate(
					MyDatabaseHelper.getInstance(this).getWritableDatabase(), "alarmtime")
					.getAlarm(intent.getIntExtra(EXTRA_ALARM_ID, -1));
			// A deleted or switched-off alarm does not ring; control falls through to rescheduling
			// below.
			if (alarm != null && alarm.AlarmOnOff == 1) {
				ring(alarm);
				return START_NOT_STICKY;
			}
		}
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			// Removing the pending timeout first keeps stopRing from running a second time later.
			handler.removeCallbacks(stopRing);
			stopRing.run();
			return START_NOT_STICKY;
		}
		// A plain start while ringing, such as one from a database write, leaves the ring alone.
		// Scheduling happens when the ring ends.
		if (player == null) {
			schedule(this);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(stopRing);
		stopPlayer();
		super.onDestroy();
	}

	private void ring(ListAlarmTime alarm) {
		// 不重复的闹钟响过一次后关闭
		if (!hasRepeat(alarm)) {
			alarm.AlarmOnOff = 0;
			new AlarmDBOperate(MyDatabaseHelper.getInstance(this).getWritableDatabase(), "alarmtime")
					.update(alarm);
		}
		Intent screen = new Intent(this, AwakeAlarmActivity.class);
		screen.putExtra("Alarm", alarm);
		// A service has no task of its own, so the activity must start in a new one.
		screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(screen);

		// Releases any player left from an earlier ring that has not timed out yet.
		stopPlayer();
		player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			// A missing or null file path falls back to the system default alarm sound.
			if (alarm.AlarmAudio != null && new File(alarm.AlarmAudio).exists()) {
				player.setDataSource(alarm.AlarmAudio);
			} else {
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				player.setDataSource(this, uri);
			}
			player.setLooping(true);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.removeCallbacks(stopRing);
		// Restarts the 60-second cap for this ring.
		handler.postDelayed(stopRing, RING_TIMEOUT);
	}

	private void stopPlayer() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			player.release();
			player = null;
		}
	}

	/**
	 * 按 alarmtime 表安排最近的一个闹钟；没有打开的闹钟时取消安排。
	 */
	static void schedule(Context context) {
		ArrayList<ListAlarmTime> alarms = new AlarmDBOperate(
				MyDatabaseHelper.getInstance(context).getWritableDatabase(), "alarmtime").getAlarmData();
		long now = System.currentTimeMillis();
		// Long.MAX_VALUE and -1 mean nothing was found. Alarms for which nextTime returns 0 are
		// skipped, and on a tie the earlier row in AlarmID order is kept.
		long next = Long.MAX_VALUE;
		int nextId = -1;
		for (ListAlarmTime alarm : alarms) {
			if (alarm.AlarmOnOff != 1) {
				continue;
			}
			long time = nextTime(alarm, now);
			if (time > 0 && time < next) {
				next = time;
				nextId = alarm.AlarmID;
			}
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmService.class);
		intent.setAction(ACTION_RING);
		if (nextId < 0) {
			// Cancel matches on component and action, not on extras, so it removes a wakeup set by
			// any earlier call.
			am.cancel(PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			return;
		}
		intent.putExtra(EXTRA_ALARM_ID, nextId);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the previous wakeup's
		// alarm id.
		PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// From KitKat on, set() may be deferred, so setExact is used to ring on time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, next, pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, next, pi);
		}
	}

	/**
	 * 闹钟下一次响的时刻（毫秒），算不出时为 0。
	 * 类型2（专属音频）在 AlarmDay 的 AlarmTime 响；日期已过的按普通闹钟算。
	 * 普通闹钟按 AlarmRepeat 的星期响，不重复的在下一个 AlarmTime 响。
	 */
	static long nextTime(ListAlarmTime alarm, long now) {
		try {
			// A type 2 alarm whose day and time are still ahead returns that instant directly.
			// Once it has passed, the alarm is handled like a normal one below.
			if (alarm.AlarmType == 2 && alarm.AlarmDay != null && alarm.AlarmDay.length() > 0) {
				long day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(
						alarm.AlarmDay + " " + alarm.AlarmTime).getTime();
				if (day > now) {
					return day;
				}
			}
			String[] hm = alarm.AlarmTime.split(":");
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(now);
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
			c.set(Calendar.MINUTE, Integer.parseInt(hm[1].trim()));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// Eight tries cover today, in case its time has already passed, plus a full week, so
			// any repeat day is reached.
			for (int i = 0; i < 8; i++) {
				// A non-repeating alarm takes its first future occurrence: today if the time is
				// still ahead, otherwise tomorrow.
				if (c.getTimeInMillis() > now && (!hasRepeat(alarm) || ringsOn(alarm, c))) {
					return c.getTimeInMillis();
				}
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private static boolean hasRepeat(ListAlarmTime alarm) {
		// Any '1' counts, so only a null or '1'-free pattern is one-shot.
		return alarm.AlarmRepeat != null && alarm.AlarmRepeat.indexOf('1') >= 0;
	}

	private static boolean ringsOn(ListAlarmTime alarm, Calendar c) {
		// Maps Calendar days to AlarmRepeat indexes: Sunday (1) gives (1+5)%7 = 6 and Monday (2)
		// gives 0.
		return isRepeatOn(alarm.AlarmRepeat, (c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
	}

	/** AlarmRepeat 第 day 位（周一为0，周日为6）是 '1' 表示这天响 */
	public static boolean isRepeatOn(String repeat, int day) {
		// Out-of-range days and short strings read as off.
		return repeat != null && day >= 0 && day < repeat.length() && repeat.charAt(day) == '1';
	}

	/** 周一到周日是否重复 → AlarmRepeat，如 "1111100" */
	public static String getRepeatString(boolean[] days) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			// Missing entries count as off and entries past index 6 are dropped, so the result is
			// always seven characters.
			sb.append(i < days.length && days[i] ? '1' : '0');
		}
		return sb.toString();
	}

	/**
	 * alarmtime 表中的一个唤醒闹钟
	 */
	public static class ListAlarmTime implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Row id read from the table. toValues never writes it.
		 */
		public int AlarmID;
		/** HH:mm */
		public String AlarmTime;
		/** 7位，周一到周日，'1' 表示这天重复，如 "1111100"；全 '0' 或空为不重复 */
		public String AlarmRepeat;
		public String AlarmPlant;
		public String AlarmTitle;
		/** 类型2闹钟响的日期 yyyy-MM-dd */
		public String AlarmDay;
		/** 贪睡分钟数 */
		public int AlarmDelay;
		/** 铃声文件路径 */
		public String AlarmAudio;
		/** 1 打开，0 关闭 */
		public int AlarmOnOff;
		public String AlarmProfile;
		public String AlarmUserNickname;
		public String AlarmUserId;
		public String AlarmDownloads;
		public String AlarmAudioId;
		public String AlarmAudioCover;
		/** 1 普通，2 专属音频（只在 AlarmDay 响一次） */
		public int AlarmType;
		/** 1 表示铃声是自己的录音 */
		public int AudioIsLocalRecord;
		public String AudioKey;
		public String AudioCoverKey;
		public String UserProfileKey;
	}
}
