/*
 * Runs the bedtime reminder as a chain of one-shot alarms. arm computes the next reminder time
 * with next and sets an exact alarm for this receiver. onReceive posts the notification when
 * reminders are switched on and the time still falls in the lead period, then arms the following
 * alarm. bedtime derives each night's bedtime from the static SleepInfo minutes, so both paths
 * call SleepInfo.load first.
 */
package com.ixsania.sleep.background;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.MainActivity;

import java.util.Calendar;

/**
 * 睡前提醒：sleep_settime 中 isopen 为真时，在设置的入睡时间前 NOTIFICATION_TIME 毫秒发通知，
 * 之后每隔 REMIND_SLEEP_INTERVAL_TIME 分钟再提醒一次，直到入睡时间。
 * 闹钟总是排好下一次提醒的时刻，到时再看开关是否开着、是否还在提醒的时段。
 */
public class SleepRemindReceiver extends BroadcastReceiver {

	/**
	 * One fixed id, so each reminder replaces the previous notification.
	 */
	private static final int NOTIFY_ID = 0x0366;
	private static final long MINUTE = 60 * 1000L;

	@Override
	public void onReceive(Context context, Intent intent) {
		SleepInfo.load(context);
		long now = System.currentTimeMillis();
		SharedPreferences sp = settings(context);
		// Looking from one minute earlier keeps tonight's bedtime when the alarm fires just after
		// it: with bedtime 23:00 and now 23:00:20 it gives 23:00, and minutesLeft rounds -0.33 to
		// 0, which selects the "time reached" text.
		long bedtime = bedtime(now - MINUTE);
		// 设置改过的话，这一次可能已不在提醒的时段（入睡时间减提前时间，到入睡时间）
		if (sp.getBoolean("isopen", false)
				&& now >= bedtime - sp.getLong(SleepInfo.NOTIFICATION_TIME, SleepInfo.NOTIFICATION_SPACE) - MINUTE) {
			notifyRemind(context, Math.round((bedtime - now) / (double) MINUTE));
		}
		arm(context);
	}

	/** 排好下一次提醒的闹钟（设置入睡时间、提前时间或间隔改过后调用） */
	public static void arm(Context context) {
		context = context.getApplicationContext();
		SleepInfo.load(context);
		// The same request code and Intent are used every time, so each call replaces the pending
		// alarm rather than adding another.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, SleepRemindReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long next = next(context, System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, next, pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, next, pi);
		}
	}

	/**
	 * now 之后的第一个提醒时刻：入睡时间减提前时间，再每隔一个间隔一次，都在入睡时间之前
	 * （提前时间为0时就在入睡时间）。
	 */
	static long next(Context context, long now) {
		SharedPreferences sp = settings(context);
		long lead = sp.getLong(SleepInfo.NOTIFICATION_TIME, SleepInfo.NOTIFICATION_SPACE);
		long interval = Math.max(1, sp.getInt(SleepInfo.REMIND_SLEEP_INTERVAL_TIME, 10)) * MINUTE;
		long bedtime = bedtime(now);
		long t = bedtime - lead;
		// Steps in whole intervals while the next step still lands before bedtime. With bedtime
		// 23:00, a 30-minute lead, a 10-minute interval and now 22:41, t goes 22:30, 22:40, 22:50,
		// and 22:50 is returned. At 22:55 it stops at 22:50, which is already past.
		while (t <= now && t + interval < bedtime) {
			t += interval;
		}
		// A time still ahead is returned. Otherwise, because bedtime is at or after now, bedtime +
		// 1 yields the following night's bedtime, minus the lead.
		if (t > now) {
			return t;
		}
		// 这一晚的提醒都已过去：下一晚的第一次
		return bedtime(bedtime + 1) - lead;
	}

	/** from 之后（含）第一个设置的入睡时刻 */
	static long bedtime(long from) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(from);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Starts from yesterday so the forward loop never skips a bedtime: from 23:30 it tries
		// yesterday's and today's 23:00, both earlier, and returns tomorrow's 23:00.
		c.add(Calendar.DAY_OF_MONTH, -1);
		long bedtime = c.getTimeInMillis() + SleepInfo.SET_STARTTIME * MINUTE;
		while (bedtime < from) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			bedtime = c.getTimeInMillis() + SleepInfo.SET_STARTTIME * MINUTE;
		}
		return bedtime;
	}

	private static void notifyRemind(Context context, long minutesLeft) {
		String text = minutesLeft > 0 ? "离设置的入睡时间还有" + minutesLeft + "分钟，准备睡觉吧" : "到设置的入睡时间了，准备睡觉吧";
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setTicker(text)
				.setContentTitle("睡前提醒")
				.setContentText(text)
				.setContentIntent(pi);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFY_ID, builder.build());
	}

	private static SharedPreferences settings(Context context) {
		return context.getSharedPreferences("sleep_settime", Context.MODE_APPEND);
	}
}
