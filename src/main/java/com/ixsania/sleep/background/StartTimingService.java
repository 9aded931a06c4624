/*
 * Starts PermanentService right away if the current record date's window has begun and is not
 * finished; otherwise it sets an exact alarm for the next window start. Each call also re-arms the
 * bedtime reminder.
 */
package com.ixsania.sleep.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.ParseException;
import java.util.Date;

/**
 * 安排后台记录服务：现在已在记录时段内就立即启动 PermanentService，
 * 否则用 AlarmManager 在下一个记录时段开始时启动它。
 */
public class StartTimingService {
	private Context context;

	public StartTimingService(Context context) {
		this.context = context.getApplicationContext();
	}

	public void start() throws ParseException {
		SleepInfo.load(context);
		SleepRemindReceiver.arm(context);
		long now = System.currentTimeMillis();
		String date = DataUtils.getRecordDate(new Date(now));
		long t1 = DataUtils.getT1(date);
		String state = DataUtils.getRecordState(context, date);
		Intent intent = new Intent(context, PermanentService.class);
		// Only the window start is tested here; the end is checked by PermanentService.check,
		// which calls back into this class when it finds itself outside the window.
		if (now >= t1 && !"3".equals(state) && !"4".equals(state)) {
			context.startService(intent);
			return;
		}
		// Today's T1 if it is still ahead, otherwise the T1 of the following record date.
		long next = now < t1 ? t1 : DataUtils.getT1(DataUtils.addDays(date, 1));
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A fixed request code and Intent mean repeated calls replace one pending alarm.
		PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, next, pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, next, pi);
		}
	}
}
