/*
 * Lazily created singleton whose setTime trims the sleep_data samples of open records to the new
 * window and moves their state on, between two AmendState writes.
 */
package com.ixsania.sleep.tools;

import android.content.Context;
import android.content.Intent;

import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.JudgFuction;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.background.PermanentService;
import com.ixsania.sleep.utils.PreManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 重新设置入睡、起床时间后，按新的记录时段整理正在进行的记录。
 * 修改期间 AmendState 为"0"，完成后为"1"。
 */
public class DealSetTimeUtils {
	private static DealSetTimeUtils instance;

	public static synchronized DealSetTimeUtils getInstance() {
		if (instance == null) {
			instance = new DealSetTimeUtils();
		}
		return instance;
	}

	/**
	 * oldStart/oldStop 和 newStart/newStop 是新旧采样时段在一天中的分钟数。
	 * 新的设置已经生效（SleepInfo）。已结束或已判断的记录保持不变；
	 * 还没结束的记录删掉新时段以外的采样：新时段还没开始时记录回到"1"，
	 * 新时段已经过去时结束记录并判断。
	 */
	public void setTime(Context context, String recordDate, long now, long oldStart, long oldStop, long newStart,
			long newStop) {
		PreManager.instance().saveAmendState(context, "0");
		try {
			// The old bounds are only compared with the new ones; when both match nothing changes,
			// and finally still writes "1".
			if (oldStart == newStart && oldStop == newStop) {
				return;
			}
			MytabOperate samples = new MytabOperate(MyDatabaseHelper.getInstance(context).getWritableDatabase(),
					"sleep_data");
			// 新设置下记录日期可能已换到后一天，前一晚若还在记录也要处理
			String[] dates = { recordDate, previous(recordDate) };
			for (String date : dates) {
				String state = DataUtils.getRecordState(context, date);
				// Only states "1" and "2" are touched; any other state, including none, is
				// skipped.
				if (!"1".equals(state) && !"2".equals(state)) {
					continue;
				}
				long t1 = DataUtils.getT1(date);
				long t2 = DataUtils.getT2(date);
				// Samples with time exactly t1 or t2 are kept, since both comparisons are strict.
				samples.delete("date = ? and (time < ? or time > ?)",
						new String[] { date, String.valueOf(t1), String.valueOf(t2) });
				if (!"2".equals(state)) {
					continue;
				}
				// Example with t1 = 1000 and t2 = 5000: now 500 sets "1"; now 5000 sets "3",
				// judges the date and sends the stop broadcast; now 3000 leaves "2".
				if (now < t1) {
					DataUtils.saveRecordState(context, date, "1");
				} else if (now >= t2) {
					DataUtils.saveRecordState(context, date, "3");
					new JudgFuction().judge(context, date);
					context.sendBroadcast(new Intent(PermanentService.ACTION_STOP_SLEEP_RECORD));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			PreManager.instance().saveAmendState(context, "1");
		}
	}

	/**
	 * A parse failure throws ParseException into setTime's catch, which skips both dates; Calendar
	 * rolls month and year, so the first of a month gives the last day of the month before.
	 */
	private static String previous(String date) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar c = Calendar.getInstance();
		c.setTime(sdf.parse(date));
		c.add(Calendar.DAY_OF_MONTH, -1);
		return sdf.format(c.getTime());
	}
}
