/*
 * Turns one night's stored acceleration samples into sleep and wake times, lengths and an activity
 * curve on the night's day row. judge requires state "3" and rebuilds the window from the row's
 * saved setting minutes and any restart point. judgeBody then loads the samples, runs analyze and
 * writes the result with state "4". analyze only computes a Night from a sorted list, which is why
 * AnalyzeData can reuse it on partial data.
 */
package com.ixsania.sleep.background;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.ixsania.sleep.utils.PreManager;

import java.text.ParseException;
import java.util.List;

/**
 * 睡眠判断：从一晚的加速度采样算出入睡时间、起床时间、睡眠时长、健康睡眠时长和体动曲线。
 *
 * 规则：
 * 相邻两次采样（30秒一条）的加速度差超过 MOVE_THRESHOLD 记为一次体动。
 * 入睡：第一段至少 QUIET_MINUTES 分钟、其中体动不超过 QUIET_ALLOWED 次的安静时段的开始。
 * 起床：入睡之后最后一串体动（相邻体动间隔不超过 CLUSTER_GAP_MINUTES 分钟）的开始；
 * 这串体动至少 WAKE_MOVES 次，或者一直持续到数据末尾（用户起来拿起了手机）。
 * 入睡后没有这样的体动时，起床时间取最后一条数据。
 * 睡眠时长为入睡到起床的分钟数；健康睡眠时长为其中落在 22:00-02:00 的分钟数（满分240分钟）。
 */
public class JudgFuction {

	/** 判为体动的加速度变化（m/s²） */
	static final float MOVE_THRESHOLD = 0.15f;
	static final long QUIET_MINUTES = 15;
	static final int QUIET_ALLOWED = 1;
	static final long CLUSTER_GAP_MINUTES = 5;
	static final int WAKE_MOVES = 3;
	/** 体动曲线每个点覆盖的分钟数 */
	static final long DIAGRAM_MINUTES = 10;
	/** 健康睡眠时段 22:00-02:00 */
	static final int HEALTH_START = 22 * 60;
	static final int HEALTH_END = 26 * 60;

	private static final long MINUTE = 60 * 1000L;

	/**
	 * 判断一晚：记录状态必须已是"3"。记录时段由这一天保存的设置时间算出。
	 */
	public void judge(Context context, String date) throws ParseException {
		if (!"3".equals(DataUtils.getRecordState(context, date))) {
			return;
		}
		MytabOperate day = DataUtils.dayTable(context);
		String start = day.query("starttime", "date = ?", new String[] { date });
		String end = day.query("endtime", "date = ?", new String[] { date });
		// Setting minutes saved on the row take precedence, so a settings change after bedtime
		// does not move this night's window. Empty values fall back to the current settings.
		long startMinute = TextUtils.isEmpty(start) ? SleepInfo.SET_STARTTIME : Long.parseLong(start);
		long endMinute = TextUtils.isEmpty(end) ? SleepInfo.SET_ENDTIME : Long.parseLong(end);
		long t1 = DataUtils.getT1(date, startMinute);
		long t2 = DataUtils.getT2(date, startMinute, endMinute);
		// 记录中断过（服务被杀后在 RestartTime 重启）：中断前后两条采样的差不是体动
		long restart = 0;
		PreManager pm = PreManager.instance();
		// Only a fault recorded for this same date supplies a restart time. An unparsable value
		// leaves restart at 0, which turns the boundary exception off.
		if (!TextUtils.isEmpty(pm.getFaultState(context)) && date.equals(pm.getFaultDate(context))) {
			try {
				restart = Long.parseLong(pm.getRestartTime(context));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		judgeBody(context, date, t1, t2, restart);
		// The fault information is cleared only when a restart time was actually used.
		if (restart > 0) {
			pm.saveFaultState(context, "");
			pm.saveFaultDate(context, "");
			pm.saveRestartTime(context, "");
		}
	}

	/**
	 * 用 [starttime, endtime] 之间的采样判断这一晚，结果写入 day 表，记录状态置为"4"。
	 */
	public void judgeBody(Context context, String date, long starttime, long endtime) {
		judgeBody(context, date, starttime, endtime, 0);
	}

	private void judgeBody(Context context, String date, long starttime, long endtime, long restart) {
		Night night = analyze(loadSamples(context, date, starttime, endtime), restart);
		ContentValues cv = new ContentValues();
		if (night.found) {
			SleepResult r = new SleepResult();
			r.setSleeptime(DataUtils.timeOfDay(night.sleepTime));
			r.setUptime(DataUtils.timeOfDay(night.upTime));
			cv.put("sleeptime", r.getSleeptime());
			cv.put("uptime", r.getUptime());
			// The org columns receive the same detected times, so they start out identical to
			// sleeptime and uptime.
			cv.put("orgsleeptime", r.getSleeptime());
			cv.put("orguptime", r.getUptime());
			cv.put("sleeplength", String.valueOf(getSleepLength(r)));
			cv.put("healthlength", String.valueOf(getHealthLength(r)));
			cv.put("sleepacce", String.valueOf(night.sleepAcce));
			cv.put("upacce", String.valueOf(night.upAcce));
		} else {
			// With no onset found, the times are cleared and the lengths set to "0". The curve is
			// still written and the state still becomes "4".
			cv.put("sleeptime", "");
			cv.put("uptime", "");
			cv.put("orgsleeptime", "");
			cv.put("orguptime", "");
			cv.put("sleeplength", "0");
			cv.put("healthlength", "0");
			cv.put("sleepacce", "0");
			cv.put("upacce", "0");
		}
		cv.put("diagramdata", night.diagram);
		cv.put("ischange", "0");
		cv.put(MyTabList.TableDay.ISUPLOAD.getColumn(), "0");
		cv.put(MyTabList.TableDay.RECORD_STATE.getColumn(), "4");
		MytabOperate day = DataUtils.dayTable(context);
		// When the date has no row yet, one is inserted with the current setting minutes, as
		// DataUtils.saveRecordState does.
		if (day.update(cv, "date = ?", new String[] { date }) == 0) {
			cv.put("date", date);
			cv.put("starttime", SleepInfo.SET_STARTTIME);
			cv.put("endtime", SleepInfo.SET_ENDTIME);
			day.insert(cv);
		}
	}

	/** 入睡到起床的分钟数，跨午夜时加一天 */
	public long getSleepLength(SleepResult result) {
		int sleep = DataUtils.minutes(result.getSleeptime());
		int up = DataUtils.minutes(result.getUptime());
		// Example: 23:30 to 07:15 gives sleep 1410 and up 435. Since up < sleep, up becomes 1875
		// and the length is 465. Equal times give 0.
		if (up < sleep) {
			up += 1440;
		}
		return up - sleep;
	}

	/** 入睡到起床之间落在 22:00-02:00 的分钟数 */
	public long getHealthLength(SleepResult result) {
		int sleep = DataUtils.minutes(result.getSleeptime());
		int up = DataUtils.minutes(result.getUptime());
		if (up < sleep) {
			up += 1440;
		}
		// Example: 23:30-07:15 (1410-1875) overlaps only the same-night window 1320-1560, giving
		// 150. 01:00-08:00 (60-480) overlaps only the shifted previous window -120..120, giving
		// 60.
		long total = 0;
		// 健康时段可能是前一晚、当晚或第二晚的那一段
		for (int shift = -1440; shift <= 1440; shift += 1440) {
			int from = Math.max(sleep, HEALTH_START + shift);
			int to = Math.min(up, HEALTH_END + shift);
			if (to > from) {
				total += to - from;
			}
		}
		return total;
	}

	@SuppressWarnings("unchecked")
	static List<SleepData> loadSamples(Context context, String date, long starttime, long endtime) {
		MytabOperate op = new MytabOperate(DataUtils.db(context), "sleep_data");
		return (List<SleepData>) op.query(new String[] { "time", "date", "x", "y", "z" },
				"date = ? and time >= ? and time <= ?",
				new String[] { date, String.valueOf(starttime), String.valueOf(endtime) }, "time");
	}

	/** 一晚的判断结果 */
	static class Night {
		/**
		 * found is false when no quiet stretch was seen, and every other field then keeps its
		 * default. sleepTime and upTime are epoch milliseconds.
		 */
		boolean found;
		/** 入睡之后找到了起床的那串体动 */
		boolean wakeFound;
		long sleepTime;
		long upTime;
		float sleepAcce;
		float upAcce;
		String diagram = "";
	}

	/**
	 * restart 大于0时，它之后的第一条采样与中断前那条的差不算体动。
	 */
	static Night analyze(List<SleepData> samples, long restart) {
		Night night = new Night();
		int n = samples.size();
		if (n == 0) {
			return night;
		}
		long[] time = new long[n];
		float[] activity = new float[n];
		boolean[] moving = new boolean[n];
		for (int i = 0; i < n; i++) {
			SleepData d = samples.get(i);
			time[i] = d.getTime();
			// The first sample has no predecessor, so its activity stays 0 and it never counts as
			// a movement.
			if (i > 0) {
				SleepData p = samples.get(i - 1);
				float dx = d.getX() - p.getX();
				float dy = d.getY() - p.getY();
				float dz = d.getZ() - p.getZ();
				activity[i] = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
				// Zeroing the jump across the restart point keeps the position change between two
				// recording sessions from counting as a movement.
				if (restart > 0 && p.getTime() < restart && d.getTime() >= restart) {
					activity[i] = 0;
				}
				moving[i] = activity[i] > MOVE_THRESHOLD;
			}
		}

		// 体动曲线：按 DIAGRAM_MINUTES 分段累加体动量
		long bin = DIAGRAM_MINUTES * MINUTE;
		// Bins align to multiples of ten minutes since the epoch, so the first bin may start
		// before the first sample. Because times are sorted, every sample's bin index is at most
		// bins-1.
		long first = time[0] - time[0] % bin;
		int bins = (int) ((time[n - 1] - first) / bin) + 1;
		float[] values = new float[bins];
		for (int i = 0; i < n; i++) {
			values[(int) ((time[i] - first) / bin)] += activity[i];
		}
		StringBuilder sb = new StringBuilder();
		for (int b = 0; b < bins; b++) {
			if (b > 0) {
				sb.append(';');
			}
			// Each point is written as "binStartMillis,sum" and the points are joined with ';',
			// the format parseDiagram reads back. Bins without samples still appear with 0.0.
			sb.append(first + b * bin).append(',').append(values[b]);
		}
		night.diagram = sb.toString();

		// 入睡：第一段足够长的安静时段
		int sleepIndex = -1;
		for (int i = 0; i < n && sleepIndex < 0; i++) {
			if (moving[i]) {
				continue;
			}
			// With less than QUIET_MINUTES of data left, no full quiet window can follow, so the
			// search stops here.
			if (time[n - 1] - time[i] < QUIET_MINUTES * MINUTE) {
				break;
			}
			int moves = 0;
			// Counts movements in [time[i], time[i]+15 min). With 30-second samples that is about
			// 30 samples, of which at most one may be a movement.
			for (int j = i; j < n && time[j] < time[i] + QUIET_MINUTES * MINUTE; j++) {
				if (moving[j]) {
					moves++;
				}
			}
			if (moves <= QUIET_ALLOWED) {
				sleepIndex = i;
			}
		}
		if (sleepIndex < 0) {
			return night;
		}

		// 起床：入睡后最后一串体动的开始
		int upIndex = n - 1;
		int clusterStart = -1;
		int clusterMoves = 0;
		int lastMove = -1;
		for (int i = sleepIndex + 1; i < n; i++) {
			if (!moving[i]) {
				continue;
			}
			// A gap of more than CLUSTER_GAP_MINUTES since the previous movement starts a new
			// cluster.
			if (lastMove < 0 || time[i] - time[lastMove] > CLUSTER_GAP_MINUTES * MINUTE) {
				clusterStart = i;
				clusterMoves = 0;
			}
			clusterMoves++;
			lastMove = i;
			// A cluster qualifies at its third movement, or when a movement lies within five
			// minutes of the last sample, so a single late movement is enough. Later qualifying
			// clusters overwrite upIndex. Example: movements at 06:50, 06:52 and 06:53 set the
			// wake point to 06:50, while 03:00 and 03:01 alone, with data running far longer, do
			// not.
			boolean toEnd = time[n - 1] - time[lastMove] <= CLUSTER_GAP_MINUTES * MINUTE;
			if (clusterMoves >= WAKE_MOVES || toEnd) {
				upIndex = clusterStart;
				night.wakeFound = true;
			}
		}
		// 次数不够、又不在末尾的体动（翻身）不改变起床点
		night.found = true;
		night.sleepTime = time[sleepIndex];
		night.upTime = time[upIndex];
		// These are the summed activity of the bins holding the onset and wake samples, not single
		// readings.
		night.sleepAcce = values[(int) ((time[sleepIndex] - first) / bin)];
		night.upAcce = values[(int) ((time[upIndex] - first) / bin)];
		return night;
	}
}
