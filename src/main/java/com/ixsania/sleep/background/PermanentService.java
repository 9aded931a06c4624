/*
 * Samples the accelerometer during each night's recording window and writes one averaged row to
 * sleep_data every 30 seconds. onStartCommand loads the settings, re-arms the bedtime reminder and
 * runs check, which then re-posts itself through the tick Runnable. check owns the lifecycle: it
 * starts sampling when the window opens, stops when the record state leaves "2", and calls
 * endRecord once T2 passes. onSensorChanged only adds readings into the shared sums, which save
 * drains. Outside the window the service hands scheduling to StartTimingService and stops itself.
 */
package com.ixsania.sleep.background;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.ixsania.sleep.utils.PreManager;

import java.text.ParseException;
import java.util.Date;

/**
 * 后台记录服务：在记录时段（设置入睡前1小时到设置起床后3小时）内用手机加速度传感器采样，
 * 每30秒（Handler 定时检查）往 sleep_data 存一条（取这30秒内读数的平均值）。
 * 记录状态："2" 记录中，"3" 记录结束，"4" 已判断。时段结束时判断这一晚并发出
 * com.xiangcheng.record.STOP_SLEEP_RECORD 广播。时段外它安排好下一次启动后就停止。
 */
public class PermanentService extends Service implements SensorEventListener {

	public static final String ACTION_STOP_SLEEP_RECORD = "com.xiangcheng.record.STOP_SLEEP_RECORD";
	/** 两条采样的间隔 */
	static final long SAMPLE_SPACE = 30 * 1000L;

	private SensorManager sensorManager;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Created along with the service, so it posts to the main thread, which is also where sensor
	 * callbacks arrive; the sums are therefore never touched from two threads.
	 */
	private Handler handler = new Handler();

	/** 正在记录的日期，不在记录时为 null */
	private String recordDate;
	/**
	 * Running totals of x, y and z since the last save. count is the number of readings added, so
	 * save can divide, and 0 means there is nothing to store.
	 */
	private float sumX, sumY, sumZ;
	private int count;

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			check();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SleepInfo.load(this);
		// 设置的入睡时间可能刚改过
		SleepRemindReceiver.arm(this);
		check();
		// The Intent is not read, so a sticky restart with a null Intent still runs the same
		// check.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		stopSampling();
		super.onDestroy();
	}

	/**
	 * 每30秒检查一次：记录是否被结束、时段是否已过；不在记录时看是否该开始。
	 */
	private void check() {
		// Every entry point reschedules at the end, so any pending tick is dropped first to keep
		// at most one queued.
		handler.removeCallbacks(tick);
		long now = System.currentTimeMillis();
		try {
			if (recordDate != null) {
				// 每次检查（30秒一次）把这段时间的读数存成一条
				if (count > 0) {
					save(now);
				}
				String state = DataUtils.getRecordState(this, recordDate);
				if (!"2".equals(state) || now < DataUtils.getT1(recordDate)) {
					// 用户提前结束了记录，或重新设置的时段还没开始
					stopSampling();
				} else if (now >= DataUtils.getT2(recordDate)) {
					endRecord();
				}
			}
			// This is not an else: when sampling was just stopped above, the same pass decides at
			// once whether to start again or schedule the next window.
			if (recordDate == null) {
				String date = DataUtils.getRecordDate(new Date(now));
				String state = DataUtils.getRecordState(this, date);
				if (now >= DataUtils.getT1(date) && now < DataUtils.getT2(date) && !"3".equals(state)
						&& !"4".equals(state)) {
					if ("2".equals(state)) {
						// 上次记录被中断（服务被杀或重启），记下中断信息供判断时参考
						PreManager.instance().saveFaultState(this, "5-1");
						PreManager.instance().saveFaultDate(this, date);
						PreManager.instance().saveRestartTime(this, now + "");
					}
					DataUtils.saveRecordState(this, date, "2");
					startSampling(date);
				} else {
					// The time is outside the window or the night is already finished: arm the
					// next start, stop, and return so no tick is posted.
					new StartTimingService(this).start();
					stopSelf();
					return;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Also reached after a ParseException, so a failing date parse is retried every 30 seconds
		// instead of ending the loop.
		handler.postDelayed(tick, SAMPLE_SPACE);
	}

	private void startSampling(String date) {
		recordDate = date;
		sumX = sumY = sumZ = 0;
		count = 0;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			// A partial wake lock keeps the CPU running with the screen off, so sensor events and
			// the handler keep firing all night; stopSampling releases it.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sleep:record");
			wakeLock.acquire();
		}
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void stopSampling() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
		recordDate = null;
	}

	/**
	 * 时段结束：存下最后一段，状态置"3"，判断后发出结束广播。
	 */
	private void endRecord() {
		// Copied first because stopSampling clears recordDate.
		String date = recordDate;
		if (count > 0) {
			save(System.currentTimeMillis());
		}
		stopSampling();
		// Set to "3" before judging, so even if judge throws, check and StartTimingService treat
		// this date as finished and do not restart it.
		DataUtils.saveRecordState(this, date, "3");
		try {
			new JudgFuction().judge(this, date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendBroadcast(new Intent(ACTION_STOP_SLEEP_RECORD));
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (recordDate == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		sumX += event.values[0];
		sumY += event.values[1];
		sumZ += event.values[2];
		count++;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void save(long now) {
		// AccState is "0" while the row is being written and is set back to "1" afterwards, even
		// if insert throws.
		PreManager.instance().saveAccState(this, "0");
		try {
			ContentValues cv = new ContentValues();
			cv.put(MyTabList.TableSleepData.TIME.getColumn(), now);
			cv.put(MyTabList.TableSleepData.DATE.getColumn(), recordDate);
			// Stored as text holding the mean of the readings; for example, three readings summing
			// to 0.3 on x give about 0.1.
			cv.put(MyTabList.TableSleepData.X.getColumn(), String.valueOf(sumX / count));
			cv.put(MyTabList.TableSleepData.Y.getColumn(), String.valueOf(sumY / count));
			cv.put(MyTabList.TableSleepData.Z.getColumn(), String.valueOf(sumZ / count));
			new MytabOperate(DataUtils.db(this), "sleep_data").insert(cv);
		} finally {
			PreManager.instance().saveAccState(this, "1");
		}
		sumX = sumY = sumZ = 0;
		count = 0;
	}
}
