/*
 * Edits the sleep reminder settings kept in the "sleep_settime" preferences: how many minutes
 * ahead to notify, whether reminding is on, and the repeat interval. initView reads the stored
 * values into a number picker, a toggle and a seek bar, and the toggle shows or hides the interval
 * row. The seek bar's progress values 0, 10 and 20 stand for intervals of 5, 10 and 15, and
 * releasing the bar snaps it to a multiple of 10. Pressing OK writes the widgets back, calls
 * SleepRemindReceiver.arm and then leaves the screen.
 */
package com.ixsania.sleep.activity.alar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.background.SleepRemindReceiver;

import net.simonvt.numberpicker.NumberPicker;

public class RemindAlarmEditActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener {

	private NumberPicker numberpicker;
	private ToggleButton cb_remind;
	private LinearLayout layout_remind_interval;
	private SeekBar sb_time_value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind_alarm_edit);
		MyApplication.instance().addActivity(this);

		initView();
	}

	/**
	 * 初始化布局
	 */
	private void initView() {

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		numberpicker = (NumberPicker) findViewById(R.id.numberpicker);
		// The picker covers whole minutes from 0 to 59, the same unit the stored time is converted
		// to below.
		numberpicker.setMaxValue(59);
		numberpicker.setMinValue(0);
		numberpicker.setFocusable(true);
		numberpicker.setFocusableInTouchMode(true);

		cb_remind = (ToggleButton) findViewById(R.id.toggleButton);
		cb_remind
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							layout_remind_interval.setVisibility(View.VISIBLE);
						} else {
							layout_remind_interval.setVisibility(View.GONE);
						}
					}
				});

		// The toggle listener above reads this field, so it must be assigned before setChecked is
		// called further down.
		layout_remind_interval = (LinearLayout) findViewById(R.id.layout_remind_interval);
		sb_time_value = (SeekBar) findViewById(R.id.sb_time_remind);
		sb_time_value.setMax(30);
		sb_time_value.setOnSeekBarChangeListener(this);

		//初始化time
		SharedPreferences sp = getApplicationContext().getSharedPreferences(
				"sleep_settime", Context.MODE_APPEND);
		// The stored time is in milliseconds, so dividing by 60000 turns, for example, 300000 into
		// 5 minutes for the picker.
		int time = (int) (sp.getLong(SleepInfo.NOTIFICATION_TIME,
				SleepInfo.NOTIFICATION_SPACE) / 60000L);
		numberpicker.setValue(time);
		boolean isopen = sp.getBoolean("isopen", false);
		if (isopen) {
			cb_remind.setChecked(true);
		} else {
			cb_remind.setChecked(false);
		}
		//初始化remindtime
		int remindtime = sp.getInt(SleepInfo.REMIND_SLEEP_INTERVAL_TIME, 10);
		// Maps a stored interval to a bar position, so 5 becomes 0 and 15 becomes 20. A stored
		// value other than 5, 10 or 15 is used as the progress unchanged.
		switch (remindtime) {
		case 5:
			remindtime = 0;
			break;
		case 10:
			remindtime = 10;
			break;
		case 15:
			remindtime = 20;
			break;
		}
		sb_time_value.setProgress(remindtime);

	}

	/**
	 * 设置提醒闹钟
	 */
	private void setRemindAlarm() {
		int forwardMinutes = numberpicker.getValue();
		int remindtime = sb_time_value.getProgress();
		// Reverses the mapping in initView, so progress 20 is stored as 15. Progress 30 matches no
		// case and is stored as 30, which initView later shows as progress 30.
		switch (remindtime) {
		case 0:
			remindtime = 5;
			break;
		case 10:
			remindtime = 10;
			break;
		case 20:
			remindtime = 15;
			break;
		}
		SharedPreferences sp = getApplicationContext().getSharedPreferences(
				"sleep_settime", Context.MODE_APPEND);
		SharedPreferences.Editor edt = sp.edit();
		// Converts minutes to milliseconds in int arithmetic before widening to long. The largest
		// picker value, 59, gives 3,540,000, which fits in an int.
		edt.putLong(SleepInfo.NOTIFICATION_TIME, forwardMinutes * 60 * 1000);
		edt.putInt(SleepInfo.REMIND_SLEEP_INTERVAL_TIME, remindtime);
		if (cb_remind.isChecked()) {
			edt.putBoolean("isopen", true);
		} else {
			edt.putBoolean("isopen", false);
		}
		edt.commit();
		// commit writes synchronously, so the new values are already in the preferences when arm
		// runs.
		SleepRemindReceiver.arm(this);
	}

	/**
	 * 处理点击事件
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_return:
			onBackPressed();
			break;
		case R.id.btn_ok:
			setRemindAlarm();
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.sb_time_remind:
			if (fromUser) {
				sb_time_value.setProgress(progress);
			}
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int p = sb_time_value.getProgress();
		switch (seekBar.getId()) {
		case R.id.sb_time_remind:
			// Snaps to the nearest multiple of 10, with ties going down: 5 becomes 0, 12 becomes
			// 10, 15 stays at 10 and 26 becomes 30.
			if (p <= 5) {
				sb_time_value.setProgress(0);
			} else if (p > 5 && p <= 15) {
				sb_time_value.setProgress(10);
			} else if (p > 15 && p <= 25) {
				sb_time_value.setProgress(20);
			} else if (p > 25) {
				sb_time_value.setProgress(30);
			}
			break;
		}
	}
}
