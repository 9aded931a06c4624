/*
 * Edits or creates a wake-up alarm from an hour and minute picker, seven weekday check boxes and
 * the ringtone currently selected in MyApplication. onCreate chooses between edit and create mode,
 * taking the alarm from the intent or from the static sEditAlarm kept across the
 * ringtone-selection round trip, and initView then fills the widgets. Saving copies the picker
 * values and ringtone details into a ListAlarmTime and computes its next ring date. It then writes
 * the alarm through AlarmDBOperate, which reschedules, broadcasts success and closes every
 * activity registered with MyApplication. Friend-sent audio makes the alarm type 2 with no repeat
 * days.
 */
package com.ixsania.sleep.activity.alar;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.background.AlarmDBOperate;
import com.ixsania.sleep.background.AlarmService;
import com.ixsania.sleep.background.AlarmService.ListAlarmTime;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.ExclusiveAudioReceiverListClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.OperationExclusiveAudioParamClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.QiNiuFileManageClass;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.ToastManager;

import net.simonvt.numberpicker.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 唤醒闹钟编辑：设置响铃时间、重复的星期和铃声。isEdit 为 true 时修改闹钟 Alarm，
 * 否则新建；receiverAudio 为好友发来的专属铃音，启用后为只响一次的闹钟（类型 2）。
 * 铃声取 MyApplication 中当前选择的铃声。保存后重新安排闹钟，发送保存/修改成功广播，
 * 并关闭添加闹钟过程中打开的界面。
 */
public class AwakeAlarmEditActivity extends BaseActivity {

	// 修改中的闹钟：从铃声选择界面回来的编辑界面不带 Alarm，沿用这一个
	private static ListAlarmTime sEditAlarm;

	/**
	 * True while modifying mAlarm. It is downgraded to false when no alarm can be found.
	 */
	private boolean isEdit;
	private ListAlarmTime mAlarm;
	/**
	 * Non-null only when the screen is opened for a friend's exclusive audio. It switches the
	 * screen to one-shot mode.
	 */
	private ExclusiveAudioReceiverListClass receiverAudio;
	/**
	 * Snapshot of the app-wide selected ringtone taken in onCreate. Null means none has been
	 * chosen yet.
	 */
	private RingtoneInfo ringInfo;

	private NumberPicker hourPicker, minutePicker;
	private CheckBox[] cbWeeks;
	private TextView tv_awake_alarm_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_awake_alarm_edit);
		// Registered here so that finishAllActivity in saveAlarm closes this screen along with the
		// rest of the add flow.
		MyApplication.instance().addActivity(this);

		Intent intent = getIntent();
		// 本地铃声选择界面不带 isEdit，按闹钟页记下的状态
		isEdit = intent.getBooleanExtra("isEdit", PreManager.instance().getIsEditAlarm(this));
		ListAlarmTime alarm = (ListAlarmTime) intent.getSerializableExtra("Alarm");
		if (alarm != null) {
			// Only a non-null extra replaces the remembered alarm, so a relaunch without "Alarm"
			// keeps editing the same object.
			sEditAlarm = alarm;
		}
		if (isEdit) {
			mAlarm = alarm != null ? alarm : sEditAlarm;
			if (mAlarm == null) {
				// Edit mode with nothing to edit falls back to creating a new alarm instead of
				// dereferencing null later.
				isEdit = false;
			}
		}
		// Stored after the fallback, so the next launch without an isEdit extra sees the corrected
		// mode.
		PreManager.instance().saveIsEditAlarm(this, isEdit);
		receiverAudio = (ExclusiveAudioReceiverListClass) intent.getSerializableExtra("receiverAudio");
		ringInfo = MyApplication.instance().getCurrentSelectRingInfo();

		initView();
	}

	private void initView() {
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.layout_ringtone_select).setOnClickListener(this);
		tv_awake_alarm_title = (TextView) findViewById(R.id.tv_awake_alarm_title);

		hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
		// Hours 0–23 and minutes 0–59 match the HH:mm time that fillTimeAndRepeat writes.
		hourPicker.setMaxValue(23);
		hourPicker.setMinValue(0);
		minutePicker = (NumberPicker) findViewById(R.id.minutePicker);
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);

		cbWeeks = new CheckBox[] { (CheckBox) findViewById(R.id.cb_monday),
				(CheckBox) findViewById(R.id.cb_tuesday), (CheckBox) findViewById(R.id.cb_wednesday),
				(CheckBox) findViewById(R.id.cb_thursday), (CheckBox) findViewById(R.id.cb_friday),
				(CheckBox) findViewById(R.id.cb_saturday), (CheckBox) findViewById(R.id.cb_sunday) };

		// 时间：修改时为闹钟的时间，专属铃音为对方设定的时间，否则为现在
		Calendar now = Calendar.getInstance();
		String time = null;
		if (isEdit) {
			time = mAlarm.AlarmTime;
		} else if (receiverAudio != null) {
			time = receiverAudio.ly_date;
		}
		// A time without a colon, such as null or an empty ly_date, falls back to the current
		// clock time.
		if (time != null && time.contains(":")) {
			hourPicker.setValue(SleepUtils.getHourValue(time));
			minutePicker.setValue(SleepUtils.getMinutValue(time));
		} else {
			hourPicker.setValue(now.get(Calendar.HOUR_OF_DAY));
			minutePicker.setValue(now.get(Calendar.MINUTE));
		}

		// Index i of AlarmRepeat maps to cbWeeks[i], Monday first. A null repeat leaves every box
		// unchecked.
		if (isEdit && mAlarm.AlarmRepeat != null) {
			for (int i = 0; i < cbWeeks.length; i++) {
				cbWeeks[i].setChecked(AlarmService.isRepeatOn(mAlarm.AlarmRepeat, i));
			}
		}
		// 专属铃音只响一次，不能重复
		if (receiverAudio != null) {
			findViewById(R.id.ll_week_select).setVisibility(View.GONE);
		}

		// A newly chosen ringtone's title wins over the stored one, so after switching ringtones
		// during an edit the new name shows.
		String title = ringInfo != null ? ringInfo.title : (isEdit ? mAlarm.AlarmTitle : null);
		if (ringInfo == null && !isEdit) {
			tv_awake_alarm_title.setText("铃声：未选择");
		} else {
			tv_awake_alarm_title.setText("铃声：" + (title == null ? "" : title));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_ok:
			saveAlarm();
			break;
		case R.id.layout_ringtone_select:
			// 换铃声：修改中的时间和重复先记在闹钟上，回来的编辑界面接着用
			Intent intent = new Intent(this, RingtoneSelectActivity.class);
			intent.putExtra("isEdit", isEdit);
			if (isEdit) {
				// The edited alarm is updated in place before it travels in the intent, so picker
				// and checkbox changes survive the trip to the selection screen.
				fillTimeAndRepeat(mAlarm);
				intent.putExtra("Alarm", mAlarm);
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void fillTimeAndRepeat(ListAlarmTime alarm) {
		// The time is the two picker values joined by a colon, each passed through
		// SleepUtils.formate.
		alarm.AlarmTime = SleepUtils.formate(hourPicker.getValue()) + ":"
				+ SleepUtils.formate(minutePicker.getValue());
		// With receiverAudio every day is false, giving "0000000". Otherwise, for example, Monday
		// to Friday checked gives "1111100".
		boolean[] days = new boolean[cbWeeks.length];
		for (int i = 0; i < cbWeeks.length; i++) {
			days[i] = receiverAudio == null && cbWeeks[i].isChecked();
		}
		alarm.AlarmRepeat = AlarmService.getRepeatString(days);
	}

	/** 铃声的信息写到闹钟上 */
	private void fillRingtone(ListAlarmTime alarm, RingtoneInfo ring) {
		alarm.AlarmTitle = ring.title;
		alarm.AlarmAudio = ring.ringtonePath;
		alarm.AlarmAudioCover = ring.themePicString;
		alarm.AlarmProfile = ring.profile;
		alarm.AlarmUserNickname = ring.nickname;
		alarm.AlarmUserId = ring.int_id;
		alarm.AlarmAudioId = ring.lyid;
		alarm.AlarmDownloads = ring.downloads + "";
		alarm.AudioKey = ring.fileKey;
		alarm.AudioCoverKey = ring.coverKey;
		alarm.UserProfileKey = ring.profileKey;
		alarm.AudioIsLocalRecord = ring.isLocalRecord ? 1 : 0;
	}

	private void saveAlarm() {
		// In edit mode the stored ringtone can be kept, but a new alarm needs one.
		if (ringInfo == null && !isEdit) {
			ToastManager.getInstance(this).show("请选择铃声");
			return;
		}
		ListAlarmTime alarm = isEdit ? mAlarm : new ListAlarmTime();
		fillTimeAndRepeat(alarm);
		// 修改时只有换了铃声才改铃声信息
		if (ringInfo != null && (!isEdit || !TextUtils.equals(ringInfo.ringtonePath, alarm.AlarmAudio))) {
			// The comparison is by path, so choosing the same file again leaves the stored title,
			// cover and user fields untouched.
			fillRingtone(alarm, ringInfo);
		}
		// Type 2 marks an exclusive-audio alarm, which AlarmService.nextTime rings on AlarmDay.
		// Every other alarm is type 1.
		alarm.AlarmType = receiverAudio != null ? 2 : 1;
		// Saving always switches the alarm on, even if it was off in the list.
		alarm.AlarmOnOff = 1;
		// 下一次响铃的日期
		Calendar ring = Calendar.getInstance();
		ring.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
		ring.set(Calendar.MINUTE, minutePicker.getValue());
		ring.set(Calendar.SECOND, 0);
		// At 08:30, choosing 07:00 gives a past time, so the date moves to tomorrow; choosing
		// 09:00 keeps today. A time equal to now also counts as past.
		if (ring.getTimeInMillis() <= System.currentTimeMillis()) {
			ring.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Uses the same yyyy-MM-dd form that AlarmService.nextTime parses for type 2 alarms.
		alarm.AlarmDay = new SimpleDateFormat("yyyy-MM-dd").format(ring.getTime());

		SQLiteDatabase db = MyDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
		AlarmDBOperate alarmDBOperate = new AlarmDBOperate(db, "alarmtime");
		// 保存后由 AlarmService 按闹钟表重新安排闹钟
		if (isEdit) {
			// The row is matched by the loaded alarm's AlarmID. Both branches start AlarmService,
			// so the new time takes effect.
			alarmDBOperate.updateAwakeAlarm(this, String.valueOf(alarm.AlarmID), alarm);
		} else {
			alarmDBOperate.insertAwakeAlarm(this, alarm);
		}

		if (receiverAudio != null) {
			// Runs after the local save, so the alarm exists whatever the server answers.
			enableExclusiveAudio(receiverAudio.lyid);
		}

		ToastManager.getInstance(this).show("保存成功");
		sendBroadcast(new Intent(isEdit ? "com.xc.alarm.add.ALARM_UPDATE_SUCCESS"
				: "com.xc.alarm.add.ALARM_SAVE_SUCCESS"));
		// Cleared so that a later edit session cannot pick up this alarm.
		sEditAlarm = null;
		MyApplication.instance().setAddStart(false);
		MyApplication.instance().finishAllActivity();
	}

	/** 告诉服务器已启用好友发来的专属铃音 */
	private void enableExclusiveAudio(String lyid) {
		OperationExclusiveAudioParamClass param = new OperationExclusiveAudioParamClass();
		param.lyid = lyid;
		// Status 1 reports this lyid as enabled.
		param.status = 1;
		new QiNiuFileManageClass(getApplicationContext()).OperationExclusiveAudio(param,
				new InterFaceUtilsClass.OperationExclusiveAudioCallBack() {

					@Override
					public void onSuccess(int iCode, String result) {
					}

					@Override
					public void onError(int icode, String strErrMsg) {
						// Failures are only logged, and the saved alarm is kept.
						System.out.println("启用专属铃音失败：" + strErrMsg);
					}
				});
	}
}
