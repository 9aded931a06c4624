/*
 * Lets the user choose a sleep time and a wake time in a shared hour/minute picker dialog and
 * shows them as zero-padded strings in four text views. The next button saves the times as "HH:mm"
 * settings through PreManager and as minutes since midnight. Those minutes go into the SleepInfo
 * statics, the "sleep_settime" preferences and today's row of the "day" table. When the activity
 * was started with the "setagain" extra, DealSetTimeUtils also gets the old and new accelerate
 * windows. The next button then starts PermanentService and leaves the screen in a way that
 * depends on first use.
 */
package com.ixsania.sleep.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsania.sleep.AppManager;
import com.ixsania.sleep.R;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.background.PermanentService;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.tools.DealSetTimeUtils;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.ToastManager;

import java.text.ParseException;
import java.util.Date;

import net.simonvt.numberpicker.NumberPicker;

public class SetTimeActivity extends BaseActivity implements OnClickListener {
	/**
	 * Tags telling the shared dialog which pair of text views to fill on submit.
	 */
	private static final int SET_SLEEP_TIME = 6, SET_WAKEUP_TIME = 7;
	private static final int STATE_SET_TIME = 1, STATE_SELECT_TYPE = 2;
	private Context context;
	private TextView tv_sleep_hour, tv_sleep_minute, tv_wakeup_hour,
			tv_wakeup_minute;
	private Button btn_next;
	private MyDialog timepicker_dialog;
	private NumberPicker hourPicker, minutePicker;
	private RelativeLayout layout_timeset;
	private LinearLayout timepicker, layout_student, layout_working,
			layout_night_cat;
	private TextView tv_msg_show;
	/**
	 * Set when a time row is tapped; while it is still 0, a submit dismisses the dialog and writes
	 * nothing.
	 */
	private int timepicker_select_tag = 0;
	/** 是否重设预设时间的标志位 */
	private boolean isSetAgain = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_info_time_set);
		initView();
		getShowTime();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is reread from the launching intent on every resume. getShowTime then refills
		// the views from saved settings, which replaces picks that were not yet saved.
		checkIsSetAgain();
		getShowTime();
	}
	/** 是否重设预设时间 */
	private void checkIsSetAgain() {
		isSetAgain = super.getIntent().getBooleanExtra("setagain", false);
	}
	private void initView() {
		findViewById(R.id.layout_sleep_time)
				.setOnClickListener(this);
		findViewById(R.id.layout_wakeup_time)
				.setOnClickListener(this);

		tv_sleep_hour = (TextView) findViewById(R.id.tv_sleep_hour);
		tv_sleep_minute = (TextView) findViewById(R.id.tv_sleep_minute);
		tv_wakeup_hour = (TextView) findViewById(R.id.tv_wakeup_hour);
		tv_wakeup_minute = (TextView) findViewById(R.id.tv_wakeup_minute);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(this);
		// One dialog is built here and reused for both times.
		timepicker_dialog = new MyDialog(this, 0, 0,
				R.layout.dialog_timepicker, 0, Gravity.CENTER, .96f, 0);
		timepicker = (LinearLayout) timepicker_dialog.view
				.findViewById(R.id.layout_timepicker);
		hourPicker = (NumberPicker) timepicker_dialog.view
				.findViewById(R.id.hourPicker);
		minutePicker = (NumberPicker) timepicker_dialog.view
				.findViewById(R.id.minutePicker);

		// Hours range 0 to 23 and minutes 0 to 59, matching what showTimePicker parses back out of the
		// text views.
		hourPicker.setMaxValue(23);
		hourPicker.setMinValue(0);
		hourPicker.setFocusable(true);
		hourPicker.setFocusableInTouchMode(true);

		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setFocusable(true);
		minutePicker.setFocusableInTouchMode(true);
		timepicker_dialog.view.findViewById(R.id.timepicker_cacel)
				.setOnClickListener(this);
		timepicker_dialog.view.findViewById(R.id.timepicker_submit)
				.setOnClickListener(this);
	}

	/**
	 * t1 and t2 are minutes since midnight; 23:30 and 07:00 arrive as 1410 and 420. They are
	 * written in order to the SleepInfo statics, the preferences as strings and today's day row.
	 */
	private void setTime(int t1, int t2) {
		System.out.println("重设预设时间：保存新的t1:" + t1 + " t2" + t2);
		SleepInfo.SET_STARTTIME = t1;
		SleepInfo.SET_ENDTIME = t2;
		SharedPreferences sp = this.getSharedPreferences(
				"sleep_settime", Context.MODE_APPEND);
		Editor edit = sp.edit();
		edit.putString("starttime", "" + t1);
		edit.putString("endtime", "" + t2);
		edit.commit();

		MyDatabaseHelper databaseHelper = MyDatabaseHelper
				.getInstance(getApplicationContext());
		MytabOperate dayTable = new MytabOperate(databaseHelper.getWritableDatabase(), "day");
		try {
			String date = DataUtils.getRecordDate(new Date());

			// 判断表中是否已经存了该日数据
			String sql = dayTable.query("date", "date = ?", new String[] { date });
			// 没有数据可以插入
			if ("".equals(sql)) {
				System.out.println("数据库中没有数据，需要重新插入 " + t1 + "  " + t2);
				ContentValues cv = new ContentValues();
				cv.put("date", date);
				cv.put("starttime", Long.valueOf(SleepInfo.SET_STARTTIME));
				cv.put("endtime", Long.valueOf(SleepInfo.SET_ENDTIME));
				System.out.println("重设预设时间： 插入新日期：" + date + " starttime:"
						+ SleepInfo.SET_STARTTIME + " endtime:"
						+ SleepInfo.SET_ENDTIME);
				dayTable.insert(cv);
			} else {// 存在数据
				System.out.println("数据库有数据，修改数据  " + t1 + "  " + t2);
				ContentValues cv = new ContentValues();
				cv.put("date", date);
				cv.put("starttime", Long.valueOf(SleepInfo.SET_STARTTIME));
				cv.put("endtime", Long.valueOf(SleepInfo.SET_ENDTIME));
				// An existing row gets the new window and has orgsleeptime and orguptime reset to
				// empty strings; a newly inserted row never sets those two columns.
				cv.put("orgsleeptime", "");
				cv.put("orguptime", "");
				System.out.println("重设预设时间： 修改日期：" + date + " starttime:"
						+ SleepInfo.SET_STARTTIME + " endtime:"
						+ SleepInfo.SET_ENDTIME);
				dayTable.update(cv, "date = ?", new String[] { date });
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			if (dayTable != null) {
				// Done in finally, so the table is closed even when getRecordDate throws
				// ParseException.
				dayTable.close();
			}
		}

		System.out.println("重设预设时间 设置睡点和起点分别是："
				+ SleepInfo.SET_STARTTIME + "   " + SleepInfo.SET_ENDTIME);
		try {
			// Runs after the day row is written and closed; a ParseException from it is only
			// logged.
			insertFirstData();
		} catch (ParseException e) {
			e.printStackTrace();
			System.out.println("插入第一天数据失败");
		}
	}

	private void startPermanentService() {// 开始后台服务
		Intent serviceIntent = new Intent(this, PermanentService.class);
		startService(serviceIntent);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_next:
			// For a logged-in user the upload runs first, whether or not the emptiness check below
			// passes.
			if (PreManager.instance().getIsLogin(context)) {// 上传时间数据
				LoginActivity.uploadSleepTimeSetting(context);
			}
			if (checkEmpty()) {// 保存用户选择的睡起时间
				try {
					// The old accelerate window is captured before setTime changes anything, so
					// the reset path can compare old with new. Milliseconds are divided by
					// DateUtils.MINUTE_IN_MILLIS (60000); for example 5400000 ms becomes 90.
					long oldStartMinute = DataUtils.getAccelerateStartTime() / DateUtils.MINUTE_IN_MILLIS;
					long oldStopMinute = DataUtils.getAccelerateStopTime() / DateUtils.MINUTE_IN_MILLIS;
					long oldt1 = DataUtils.getStartTime();
					long oldt2 = DataUtils.getStopTime();
					PreManager.instance().saveOldT1(context, oldt1);
					PreManager.instance().saveOldT2(context, oldt2);
					System.out.println("重设预设时间：旧区间：oldt1:" + oldt1 + " oldt2:" + oldt2);
					String sleep_hour = tv_sleep_hour.getText().toString();
					String sleep_minute = tv_sleep_minute.getText().toString();
					String up_hour = tv_wakeup_hour.getText().toString();
					String up_minute = tv_wakeup_minute.getText().toString();
					PreManager.instance().saveSleepTime_Setting(
							context,
							new StringBuilder(sleep_hour)
									.append(":").append(sleep_minute)
									.toString());
					PreManager.instance().saveGetupTime_Setting(
							context,
							new StringBuilder(up_hour)
									.append(":").append(up_minute).toString());
					// intent is created before the times are parsed and saved, so a later
					// exception in this block still leaves it set and the screen still navigates
					// away.
					intent = new Intent(this, MainActivity.class);
					// Minutes since midnight: "23" and "30" give 23 * 60 + 30 = 1410. The Float
					// sum is truncated by the int cast.
					int t1 = (int) ((Float
							.valueOf(tv_sleep_hour.getText().toString()) * 60)
							+ Float.valueOf(tv_sleep_minute.getText()
									.toString()));
					int t2 = (int) ((Float
							.valueOf(tv_wakeup_hour.getText().toString()) * 60)
							+ Float.valueOf(tv_wakeup_minute.getText()
									.toString()));
					// The reset path saves first and then reads the new window, so
					// DealSetTimeUtils receives both windows with today's record date and the
					// current time. Failures here are only logged.
					if (isSetAgain) {
						/** 本次设置是再次修改重设预设时间 */
						System.out.println("重设预设时间：再次修改");
						try {
							setTime(t1, t2);
							System.out.println("重设预设时间：");
							Toast.makeText(
									this,
									"正在重新设置时间，请稍等",
									Toast.LENGTH_LONG).show();
							String date = DataUtils.getRecordDate(new Date());
							long newStartMinute = DataUtils.getAccelerateStartTime() / DateUtils.MINUTE_IN_MILLIS;
							long newStopMinute = DataUtils.getAccelerateStopTime() / DateUtils.MINUTE_IN_MILLIS;
							DealSetTimeUtils.getInstance().setTime(context,
									date, System.currentTimeMillis(), oldStartMinute,
									oldStopMinute, newStartMinute, newStopMinute);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						setTime(t1, t2);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				ToastManager.getInstance(this).show(R.string.check_time_empty);
			}
			// Started after every next tap, including when the emptiness check failed.
			startPermanentService();
			break;
		case R.id.layout_sleep_time:
			// The tag is stored before the dialog opens, so the submit case knows which pair of
			// views to update.
			timepicker_select_tag = SET_SLEEP_TIME;
			showTimePicker(SET_SLEEP_TIME);
			break;
		case R.id.layout_wakeup_time:
			timepicker_select_tag = SET_WAKEUP_TIME;
			showTimePicker(SET_WAKEUP_TIME);
			break;
		case R.id.timepicker_cacel:
			timepicker_dialog.dismiss();
			break;
		case R.id.timepicker_submit:
			timepicker_dialog.dismiss();
			switch (timepicker_select_tag) {
			case SET_SLEEP_TIME:
				// Picker values are padded to two digits, so 7 is shown as "07".
				tv_sleep_hour.setText(formate(hourPicker.getValue()));
				tv_sleep_minute.setText(formate(minutePicker.getValue()));
				break;
			case SET_WAKEUP_TIME:
				tv_wakeup_hour.setText(formate(hourPicker.getValue()));
				tv_wakeup_minute.setText(formate(minutePicker.getValue()));
				break;
			}
			break;
		}
		// intent is set only when the check passed and nothing threw before it was built. Only on
		// first use is MainActivity opened, with all other activities finished; otherwise this
		// screen and the questionnaire screens before it close.
		if (intent != null) {
			if (PreManager.instance().getIsFirstUse(context)) {
				startActivity(intent);
				AppManager.getAppManager().finishAllActivity();
			} else {
				AppManager.getAppManager().finishActivity();
				// 从设置里重新填写个人信息时，前面几步的界面也一起关闭
				AppManager.getAppManager().finishActivity(GenderInfoActivity.class);
				AppManager.getAppManager().finishActivity(BirthInfoActivity.class);
				AppManager.getAppManager().finishActivity(ProfessionActivity.class);
			}
		}
	}

	/**
	 * Each saved setting is split at its first colon: "23:30" gives "23" and "30". A setting
	 * without a colon makes substring(0, -1) throw.
	 */
	private void getShowTime() {
		String sleepTime_Setting = PreManager.instance().getSleepTime_Setting(
				context);
		String getupTime_Setting = PreManager.instance().getGetupTime_Setting(
				context);
		tv_sleep_hour.setText(sleepTime_Setting.substring(0,
				sleepTime_Setting.indexOf(":")));
		tv_sleep_minute.setText(sleepTime_Setting.substring(sleepTime_Setting
				.indexOf(":") + 1));
		tv_wakeup_hour.setText(getupTime_Setting.substring(0,
				getupTime_Setting.indexOf(":")));
		tv_wakeup_minute.setText(getupTime_Setting.substring(getupTime_Setting
				.indexOf(":") + 1));
	}

	/**
	 * The pickers are seeded from the current text, which must parse as an integer; "07" gives 7.
	 */
	private void showTimePicker(int tag) {
		switch (tag) {
		case SET_SLEEP_TIME:
			hourPicker.setValue(Integer.parseInt(tv_sleep_hour.getText()
					.toString()));
			minutePicker.setValue(Integer.parseInt(tv_sleep_minute.getText()
					.toString()));
			break;
		case SET_WAKEUP_TIME:
			hourPicker.setValue(Integer.parseInt(tv_wakeup_hour.getText()
					.toString()));
			minutePicker.setValue(Integer.parseInt(tv_wakeup_minute.getText()
					.toString()));
			break;
		}
		timepicker_dialog.show();
	}

	/**
	 * True only when all four views hold text; whether the text is numeric is not checked.
	 */
	private boolean checkEmpty() {
		return !SleepUtils
				.isEmpty(SleepUtils.getTextOfView(tv_sleep_hour))
				&& !SleepUtils.isEmpty(SleepUtils
						.getTextOfView(tv_sleep_minute))
				&& !SleepUtils.isEmpty(SleepUtils
						.getTextOfView(tv_wakeup_hour))
				&& !SleepUtils
						.isEmpty(SleepUtils.getTextOfView(tv_wakeup_minute));
	}

	/**
	 * Only single-character results are padded: 5 becomes "05", and 12 stays "12".
	 */
	public String formate(int x) {
		String s;
		s = x + "";
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}

	public void back(View view) {
		finish();
	}

	private Handler handler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == STATE_SET_TIME) {
				layout_timeset.setVisibility(View.VISIBLE);
			} else if (msg.what == STATE_SELECT_TYPE) {
				layout_working.setVisibility(View.VISIBLE);
				layout_night_cat.setVisibility(View.VISIBLE);
				layout_student.setVisibility(View.VISIBLE);
				layout_timeset.setVisibility(View.GONE);
				tv_msg_show.setText(R.string.timeset_hint_text2);
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});
}
