/*
 * Test activity whose onCreate runs only testData. testData sets SleepInfo's static start and end
 * values, resets state through DataUtils, saves a record state and runs JudgFuction.judgeBody over
 * a fixed time window. testFuction fills the sleep_data and day tables with synthetic rows and
 * saves fault state before calling judge. testAcc starts PermanentService. getDateList writes one
 * day's sample times to a text file on external storage.
 */
package com.ixsania.sleep.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.JudgFuction;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MyTabList;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.background.PermanentService;
import com.ixsania.sleep.background.SleepData;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.utils.PreManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TestActivity extends Activity {

	/**
	 * The pattern matches the date-time strings parsed below and the lines that getDateList
	 * writes.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");//时间转换成string

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("测试程序");
		testData();
	}

	/**
	 * Queries the sleep_data rows for the given date, ordered by time, and writes each sample time
	 * as one formatted line ending in CRLF. A query failure is only printed and leaves the file
	 * empty. The file is closed even if writing fails.
	 */
	private void getDateList(String date) throws IOException {
		// 数据写入txt
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/database/result.txt";
		File file = new File(path);
		if (!file.exists())
			file.createNewFile();
		RandomAccessFile resultFile = new RandomAccessFile(path, "rw");// 打开文件
		StringBuffer sb = new StringBuffer();
		MyDatabaseHelper dbhelper = MyDatabaseHelper
				.getInstance(getApplicationContext());
		MytabOperate opt = new MytabOperate(dbhelper.getWritableDatabase(),
				"sleep_data");// 实例化对应表的操作类

		String[] columns = { "time", "date", "x", "y", "z" };

		String selection = "date = ?";
		String[] selectionArgs = new String[] { date };

		try {
			List<SleepData> list = (List<SleepData>) opt.query(columns,
					selection, selectionArgs, "time");
			System.out.println("测试：结果数量"+list.size());
			for (SleepData dataDB : list) {

				sb.append(sdf.format(new Date(dataDB.getTime()))
						+ "\r\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 写入文件
		try {
			// Truncating first means no bytes from a longer earlier write are left after the new
			// content.
			resultFile.setLength(0);// 清空文件
			resultFile.seek(0);// 转换到文件开头
			// writeBytes keeps only the low byte of each char, which holds the digits, dashes and
			// line breaks written here.
			resultFile.writeBytes(sb.toString()); // 写入内容
		} finally {
			resultFile.close();
		}
	}
	
	/**
	 * 测试处理结果
	 */
	private void testData() {
		try {
			// SleepInfo's static start and end values are set before DataUtils.initState and the
			// judgement run that follows.
			SleepInfo.SET_STARTTIME = 0;
			SleepInfo.SET_ENDTIME = 450;
			DataUtils.initState(getApplicationContext());
			String sysdate = "2015-02-09";// 测试日期
			DataUtils.saveRecordState(getApplicationContext(), sysdate,
					"3");
			String starts = "2015-02-09-23-00-00";// 记录开始时间
			String ends = "2015-02-10-11-00-00";// 记录结束时间 
			// sdf parses both strings into epoch milliseconds in the device time zone; a
			// ParseException lands in the catch and is only printed.
			long startime = sdf.parse(starts).getTime();
			long endtime = sdf.parse(ends).getTime();
			JudgFuction judg = new JudgFuction();
			judg.judgeBody(getApplicationContext(), sysdate, startime, endtime);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the same static start and end values, resets state, then starts PermanentService.
	 */
	private void testAcc() {
		SleepInfo.SET_STARTTIME = 0;
		SleepInfo.SET_ENDTIME = 480;
		DataUtils.initState(getApplicationContext());
		Intent i = new Intent(this, PermanentService.class);
		startService(i);
	}
	
	private void testFuction() {
		try {
			SleepInfo.SET_STARTTIME = 0;
			SleepInfo.SET_ENDTIME = 480;
			PreManager.instance().saveOldT1(getApplicationContext(), 1397L);
			String date = "2015-01-12";
			MyDatabaseHelper dbhelper = MyDatabaseHelper
					.getInstance(getApplicationContext());
			MytabOperate sampleTable = new MytabOperate(dbhelper.getWritableDatabase(),
					"sleep_data");// 实例化对应表的操作类

			String starts = "2015-01-12-11-00-00";// 记录开始时间
			String ends = "2015-01-13-11-00-00";// 记录结束时间 
			long startime = sdf.parse(starts).getTime();
			long endtime = sdf.parse(ends).getTime();
			System.out.println("测试程序：插入数据：starttime"+startime + " endtime"+endtime);
			// Rows already stored for the date are deleted first, so repeated runs do not pile up
			// duplicate samples.
			sampleTable.delete("date = ?", new String[] { date });
			ContentValues cv = new ContentValues();
			cv.put(MyTabList.TableSleepData.DATE.getColumn(), date);
			cv.put(MyTabList.TableSleepData.X.getColumn(), "0");
			cv.put(MyTabList.TableSleepData.Y.getColumn(), "0");
			cv.put(MyTabList.TableSleepData.Z.getColumn(), "0");
			// Inserts one row every 30000 ms with x, y and z all zero. The end is exclusive, so a
			// 24-hour span gives 2880 rows. The same ContentValues is reused, and only TIME
			// changes per insert.
			for(long i = startime;i< endtime ;i=i+30000L) {
				cv.put(MyTabList.TableSleepData.TIME.getColumn(), i);
				sampleTable.insert(cv);
			}
			MytabOperate dayTable = new MytabOperate(dbhelper.getWritableDatabase(),
					"day");
			ContentValues dayValues = new ContentValues();
			dayValues.put(MyTabList.TableDay.DATE.getColumn(),date);
			dayValues.put(MyTabList.TableDay.STARTTIME.getColumn(),
					SleepInfo.SET_STARTTIME);// 设置开始时间
			dayValues.put(MyTabList.TableDay.ENDTIME.getColumn(),
					SleepInfo.SET_ENDTIME);// 设置结束时间
			dayValues.put(MyTabList.TableDay.RECORD_STATE.getColumn(),
					"3");
			dayTable.insert(dayValues);
			// Fault state, fault date and a restart time are saved through PreManager before judge
			// runs over the date.
			PreManager.instance().saveFaultState(getApplicationContext(), "5-1");
			PreManager.instance().saveFaultDate(getApplicationContext(), date);
			String restartTime = "2015-01-13-03-28-00";// 重启时间
			PreManager.instance().saveRestartTime(getApplicationContext(), sdf.parse(restartTime).getTime()+"");
			JudgFuction judg = new JudgFuction();
			judg.judge(getApplicationContext(), date);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
