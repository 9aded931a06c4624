/*
 * Shows the wake alarms read from the local SQLite table "alarmtime" and the bedtime reminder row,
 * and sends taps to the add, edit and delete paths. getAwakeAlarm refills the shared alarmData
 * list when the view is created, on every resume and after a swipe delete. The adapter was given
 * that same list object, so refilling it and notifying the adapter redraws the rows. Before it
 * starts an add or edit screen, the fragment sets the ring info held by MyApplication and flags in
 * PreManager. onAttach must run before onCreateView because nearly every method uses the stored
 * activity, and the receiver registered in onCreateView is unregistered in onDestroy.
 */
package com.ixsania.sleep.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnSwipeListener;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.alar.AwakeAlarmEditActivity;
import com.ixsania.sleep.activity.alar.PublishAudioActivity;
import com.ixsania.sleep.activity.alar.RemindAlarmEditActivity;
import com.ixsania.sleep.activity.alar.RingtoneSelectActivity;
import com.ixsania.sleep.adapter.AlarmAdapter;
import com.ixsania.sleep.background.AlarmDBOperate;
import com.ixsania.sleep.background.AlarmService;
import com.ixsania.sleep.background.AlarmService.ListAlarmTime;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.DownloadAudioInfo;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.RecordAudioInfo;
import com.ixsania.sleep.model.alarm.AlarmEditCallbackListener;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.SleepUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * 闹钟管理
 */
public class AlarmFragment extends Fragment implements OnClickListener {

	private RelativeLayout layout_sleepremind;
	private SwipeMenuListView lv_alarm;
	private ImageButton ib_add;
	private ToggleButton cb_remind;
	private CompoundButton.OnCheckedChangeListener remindListener;
	private View fragment_alarm;
	private TextView tv_forward, tv_remindtime;
	private int mPosition;// position
	private Activity activity;
	private MyReceiver myReceiver;// 广播接收者
	public final static String PREFERENCES = "AlarmClock";
	private boolean isEdit = true;// 是否编辑
	AlarmAdapter alarmAdapter = null;
	/**
	 * Rows shown by alarmAdapter. The adapter is built with this exact list object, so it is
	 * cleared and refilled in place and never replaced by a new list.
	 */
	private ArrayList<AlarmService.ListAlarmTime> alarmData = new ArrayList<AlarmService.ListAlarmTime>();
	private AlarmDBOperate alarmDBOperate;
	private LayoutInflater mFactory;
	private SwipeMenuCreator creator;
	ProgressUtils pb;
	/**
	 * Swipe start and end callbacks are attached to the list in initView but do nothing.
	 */
	public OnSwipeListener mOnSwipeListener = new OnSwipeListener() {

		@Override
		public void onSwipeStart(int position) {
			// swipe start
		}

		@Override
		public void onSwipeEnd(int position) {
			// swipe end
		}
	};
	/**
	 * Holds the "no more" checkbox of the most recent save-success dialog; that dialog's button
	 * listener reads it.
	 */
	CheckBox cb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragment_alarm = inflater.inflate(R.layout.fragment_alarm, null);
		initView();
		registerReceiver();

		// Gives every row's swipe menu a single delete item, so menu index 0 in the click handler
		// below always means delete.
		creator = new SwipeMenuCreator() {

			private SwipeMenuItem deleteItem;

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				deleteItem = new SwipeMenuItem(
						activity);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// set item width
				deleteItem.setWidth((int) SleepUtils.dipToPx(activity, 90));
				deleteItem.setTitle("删除");
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setTitleSize(18);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		lv_alarm.setMenuCreator(creator);
		// A menu tap deletes the alarm at the tapped position in alarmData, which must still match
		// the adapter's rows.
		lv_alarm.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				switch (index) {
				case 0:
					mPosition = position;
					ListAlarmTime alarm = alarmData.get(position);
					deleteAwakeAlarm(alarm);
				}
				return false;
			}
		});
		// isEdit is passed to the adapter as well. Both callbacks send the adapter's buttons
		// through the list's own handlers, so editing and deleting behave the same as a row tap or
		// a swipe.
		alarmAdapter = new AlarmAdapter(activity, alarmData, isEdit,
				new AlarmEditCallbackListener() {

					@Override
					public void editAlarm(int isOn, int position) {
						// isEdit starts true and is never changed in this class, so the edit
						// screen always opens, as a tap on the row opens it: with the alarm's own
						// ringtone as the current one.
						if (isEdit) {
							lv_alarm.getOnItemClickListener().onItemClick(lv_alarm, null, position, isOn);
						}
					}

					@Override
					public void deleteAlarm(int isOn, int position) {
						// Only opens the row's swipe menu. The alarm is deleted only when the user
						// then taps the menu's delete item.
						lv_alarm.smoothOpenMenu(position);
					}
				});
		lv_alarm.setAdapter(alarmAdapter);
		lv_alarm.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListAlarmTime alarmInfo = alarmData.get(position);
				// The whole ListAlarmTime goes into the intent as an extra, so that type must be
				// Serializable or Parcelable.
				Intent intent = new Intent(activity,
						AwakeAlarmEditActivity.class);
				intent.putExtra("isEdit", true);
				intent.putExtra("Alarm", alarmInfo);
				// 为RingtoneSelectActivity提供闹钟铃声
				RingtoneInfo currntRingtoneInfo = new RingtoneInfo();
				currntRingtoneInfo.title = alarmInfo.AlarmTitle;
				currntRingtoneInfo.nickname = alarmInfo.AlarmUserNickname;
				currntRingtoneInfo.profile = alarmInfo.AlarmProfile;
				currntRingtoneInfo.profileKey = alarmInfo.UserProfileKey; 
				currntRingtoneInfo.ringtonePath = alarmInfo.AlarmAudio;
				currntRingtoneInfo.int_id = alarmInfo.AlarmUserId;
				currntRingtoneInfo.themePicString = alarmInfo.AlarmAudioCover;
				currntRingtoneInfo.coverKey = alarmInfo.AudioCoverKey;
				currntRingtoneInfo.fileKey = alarmInfo.AudioKey;
				// An AudioIsLocalRecord of 1 means a local recording; any other value is treated
				// as a downloaded audio.
				if(alarmInfo.AudioIsLocalRecord == 1){//是否来自本地录音
					currntRingtoneInfo.isLocalRecord = true;
				}else {
					currntRingtoneInfo.isLocalRecord = false;
				}
				// Sets the selection and turns the add flag off and the edit flag on before the
				// screen starts. These are the reverse of the values the add button sets in
				// onClick.
				MyApplication.instance().setCurrentSelectRingInfo(
						currntRingtoneInfo);
				MyApplication.instance().setAddStart(false);
				PreManager.instance().saveIsEditAlarm(activity, true);
				PreManager.instance()
						.saveIsFirstChooseRingtone(activity, false);

				startActivity(intent);
			}
		});

		System.out.println("init alarm");
		// The adapter already exists at this point, so each loaded row is shown as soon as it is
		// added.
		getAwakeAlarm();

		// Clears any ring selection left over from another screen; a later row tap sets it again.
		MyApplication.instance().setCurrentSelectRingInfo(null);

		return fragment_alarm;
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("1111111");
		// Both reads run on every resume, so changes made on the edit screens show up when the
		// user returns here.
		getRemindAlarm();
		getAwakeAlarm();
		MyApplication.instance().setCurrentSendFriend(null);
	}

	/**
	 * 将context对象传过来
	 */
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// Stored for the rest of the fragment's use. Everything after this depends on it,
		// including the view setup, preferences, database access and receiver registration.
		activity = a;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// 初始化闹钟管理
		tv_remindtime = (TextView) fragment_alarm
				.findViewById(R.id.tv_remindtime);
		tv_forward = (TextView) fragment_alarm.findViewById(R.id.tv_forward);
		cb_remind = (ToggleButton) fragment_alarm
				.findViewById(R.id.toggleButton);
		// The listener is also kept in remindListener so getRemindAlarm can detach it while it
		// sets the state from preferences and then reattach it.
		cb_remind
				.setOnCheckedChangeListener(remindListener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Stores the switch state under "isopen" in the "sleep_settime"
						// preferences, the same file and key that getRemindAlarm reads back.
						SharedPreferences sp = activity.getApplicationContext()
								.getSharedPreferences(
										"sleep_settime",
										Context.MODE_APPEND);
						final SharedPreferences.Editor edt = sp.edit();
						if (isChecked) {
							edt.putBoolean("isopen", true);
						} else {
							edt.putBoolean("isopen", false);
						}
						// commit writes synchronously on the UI thread before the callback
						// returns.
						edt.commit();
					}
				});

		ib_add = (ImageButton) fragment_alarm.findViewById(R.id.ib_add);
		lv_alarm = (SwipeMenuListView) fragment_alarm.findViewById(R.id.lv_alarm);
		layout_sleepremind = (RelativeLayout) fragment_alarm
				.findViewById(R.id.layout_sleepremind);
		ib_add.setOnClickListener(this);
		layout_sleepremind.setOnClickListener(this); // 布局点击事件
		lv_alarm.setMenuCreator(creator);

		lv_alarm.setOnSwipeListener(mOnSwipeListener);

		lv_alarm.setSmoothScrollbarEnabled(true);

	}

	/**
	 * The no-argument Handler is bound to the thread that creates the fragment. A message posted
	 * here therefore runs after the current call to getAwakeAlarm has finished.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				System.out.println("init alarm over ");
				initRemindPublishButton();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 初始化提示发布按钮
	 */
	private void initRemindPublishButton() {
		// Searched in the hosting activity's layout, not in fragment_alarm. If the activity has no
		// such view, the button setup is skipped entirely.
		ImageButton ib_remid_publish_audio = (ImageButton) activity
				.findViewById(R.id.ib_remid_publish_audio);
		if(ib_remid_publish_audio != null){
			// Shown only while the reminder flag is set and at least one alarm is loaded.
			// INVISIBLE hides the button but keeps its space in the layout.
			if (PreManager.instance().getIsRemindPublishAudio(activity)
					&& alarmData.size() > 0) {
				ib_remid_publish_audio.setVisibility(View.VISIBLE);
			} else {
				ib_remid_publish_audio.setVisibility(View.INVISIBLE);
			}
			
			ib_remid_publish_audio.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The flag is cleared on the first tap, so the next run of
					// initRemindPublishButton hides the button whether or not the user is logged
					// in.
					PreManager.instance().saveIsRemindPublishAudio(activity, false);
					if(PreManager.instance().getIsLogin(activity)){
						Intent intent = new Intent(activity,PublishAudioActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent(activity,LoginActivity.class);
						intent.putExtra("is_goto_ublish_activity", true);
						startActivity(intent);
					}
				}
			});
		}
		
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_add:// 添加
			Intent intent = new Intent(activity,
					RingtoneSelectActivity.class);
			// For adding, the flags are the opposite of a row tap: not editing, first ringtone
			// choice, no current ring, and the add start set. The flow begins at ringtone
			// selection, not at the edit screen.
			intent.putExtra("isEdit", false);
			// 标记是第一次选择铃声
			PreManager.instance().saveIsFirstChooseRingtone(activity, true);
			MyApplication.instance().setCurrentSelectRingInfo(null);
			MyApplication.instance().setAddStart(true);
			PreManager.instance().saveIsEditAlarm(activity, false);
			startActivity(intent);
			break;
		case R.id.layout_sleepremind:
			Intent intent1 = new Intent(activity, RemindAlarmEditActivity.class);
			intent1.putExtra("isEdit", true);
			startActivity(intent1);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView; both use the same activity and receiver
		// instance.
		activity.unregisterReceiver(myReceiver);
	}

	/**
	 * 删除唤醒闹钟
	 * 
	 * @param mAlarm
	 */
	private void deleteAwakeAlarm(ListAlarmTime mAlarm) {
		// The dialog is shown and dismissed within this same call, and all the database work in
		// between runs on the UI thread.
		pb = new ProgressUtils(activity);
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("删除中");
		pb.show();
		MyDatabaseHelper helper = MyDatabaseHelper
				.getInstance(activity.getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		AlarmDBOperate alarmDBOperate = new AlarmDBOperate(db, "alarmtime");

		// The delete call gets the alarm id as a decimal string, made by concatenating AlarmID
		// with "", plus a copy of the display and schedule fields.
		final ListAlarmTime m_ListAlarmTime = new ListAlarmTime();
		m_ListAlarmTime.AlarmTime = mAlarm.AlarmTime;
		m_ListAlarmTime.AlarmRepeat = mAlarm.AlarmRepeat;
		m_ListAlarmTime.AlarmPlant = mAlarm.AlarmPlant;
		m_ListAlarmTime.AlarmTitle = mAlarm.AlarmTitle;
		m_ListAlarmTime.AlarmDay = mAlarm.AlarmDay;
		m_ListAlarmTime.AlarmDelay = mAlarm.AlarmDelay;
		m_ListAlarmTime.AlarmAudio = mAlarm.AlarmAudio;
		m_ListAlarmTime.AlarmOnOff = mAlarm.AlarmOnOff;
		m_ListAlarmTime.AlarmProfile = mAlarm.AlarmProfile;
		m_ListAlarmTime.AlarmUserNickname = mAlarm.AlarmUserNickname;
		m_ListAlarmTime.AlarmUserId = mAlarm.AlarmUserId;
		m_ListAlarmTime.AlarmDownloads = mAlarm.AlarmDownloads;
		m_ListAlarmTime.AlarmAudioId = mAlarm.AlarmAudioId;
		m_ListAlarmTime.AlarmAudioCover = mAlarm.AlarmAudioCover;
		alarmDBOperate.deleteAwakeAlarm(activity, mAlarm.AlarmID + "",
				m_ListAlarmTime);
		// Type 2 alarms own their audio file, so it is removed from disk along with the row.
		if (mAlarm.AlarmType == 2) {
			// 如果类型为录音 删除文件
			FileUtil.deleteFile(mAlarm.AlarmAudio);
		}

		
		// Reloads from the database rather than removing the row from alarmData, so the list
		// matches the table after the delete.
		getAwakeAlarm();
		alarmAdapter.notifyDataSetChanged();
		pb.dismiss();
	}

	/**
	 * 获取闹钟事件
	 */
	public void getAwakeAlarm() {

		// Cleared first so repeated calls from onCreateView, onResume and deleteAwakeAlarm do not
		// add duplicate rows.
		alarmData.clear();

		MyDatabaseHelper helper = MyDatabaseHelper.getInstance(activity
				.getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		AlarmDBOperate alarmDBOperate = new AlarmDBOperate(db, "alarmtime");
		ArrayList<AlarmService.ListAlarmTime> alarmTimes = alarmDBOperate
				.getAlarmData();
		
		for (int i = 0; i < alarmTimes.size(); i++) {
			ListAlarmTime alarmInfo = alarmTimes.get(i);
			// Type 2 alarms carry a calendar day. AlarmDay and AlarmTime are joined and parsed as
			// "yyyy-MM-dd HH:mm". If parsing fails, setDate stays null and the alarm keeps type 2.
			if (alarmInfo.AlarmType == 2) {
				SimpleDateFormat dateformat1 = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");

				Date setDate = null;
				try {
					setDate = dateformat1.parse(alarmInfo.AlarmDay + " "
							+ alarmInfo.AlarmTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				Date mDate = new Date(System.currentTimeMillis());

				if (setDate != null && mDate != null
						&& mDate.getTime() > setDate.getTime()) {
					// 如果设定时间已过 设置为普通类型并修改数据库
					alarmInfo.AlarmType = 1;
					updateAlarmAudioType(alarmInfo);
				}
			}
			
			// 显示录音和下载资源名称
			// 该闹钟的录音不一定在录音列表中 录音列表中的资源不一定在闹钟铃声中
			if(alarmInfo.AudioIsLocalRecord == 1){//本地录音
				RecordAudioInfo recordAudioInfo = AudioDAO.getRecordAudioInfoByPath(activity, alarmInfo.AlarmAudio);
				if(recordAudioInfo != null){
					alarmInfo.AlarmUserId = recordAudioInfo.userId;
					alarmInfo.AlarmTitle = recordAudioInfo.title;
					alarmInfo.AlarmAudio = recordAudioInfo.path;
					alarmInfo.AlarmAudioCover = recordAudioInfo.ThemePicpath;
				}
			}else{
				DownloadAudioInfo downloadAudioInfo = AudioDAO
						.getDownloadAudioInfoByPath(activity,
								alarmInfo.AlarmAudio);
				if (downloadAudioInfo != null) {
					alarmInfo.AlarmUserId = downloadAudioInfo.AudioUserId;
					alarmInfo.AlarmTitle = downloadAudioInfo.title;
					alarmInfo.AlarmAudio = downloadAudioInfo.path;
					alarmInfo.AlarmAudioCover = downloadAudioInfo.AudioCover;
					alarmInfo.AlarmProfile = downloadAudioInfo.AudioUserProfile;
					alarmInfo.AudioKey = downloadAudioInfo.AudioKey;
					alarmInfo.AudioCoverKey = downloadAudioInfo.AudioCoverKey;
					alarmInfo.UserProfileKey = downloadAudioInfo.UserProfileKey;
					alarmInfo.AlarmUserNickname = downloadAudioInfo.AudioUserNickName;
				}
			}
			

			// The adapter is notified after each row rather than once at the end, so the list view
			// is refreshed once per alarm.
			alarmData.add(alarmInfo);
			if (alarmAdapter != null) {
				alarmAdapter.notifyDataSetChanged();
			}
		}
		// With the alarms loaded, the publish reminder button can be set up.
		mHandler.sendEmptyMessage(1);
	}

	/**
	 * 将日期已过的录音类型闹钟更新为普通类型
	 * 
	 * @param alarmInfo
	 */
	private void updateAlarmAudioType(ListAlarmTime alarmInfo) {
		// Writes the changed alarm back by id, then updates the download_audio entry for the same
		// audio path with 0.
		MyDatabaseHelper helper = MyDatabaseHelper.getInstance(activity);
		SQLiteDatabase db = helper.getWritableDatabase();
		AlarmDBOperate alarmDBOperate = new AlarmDBOperate(db, "alarmtime");
		alarmDBOperate.updateAwakeAlarm(activity,
				String.valueOf(alarmInfo.AlarmID), alarmInfo);

		AudioDAO audioDAO = new AudioDAO(db, "download_audio");
		audioDAO.updateDownloadInfo(activity, alarmInfo.AlarmAudio, 0);
	}

	/**
	 * 获取提醒闹钟
	 */
	public void getRemindAlarm() {
		// The reminder lead time is stored in milliseconds. SleepInfo.NOTIFICATION_SPACE is used
		// when nothing has been stored yet.
		SharedPreferences sp = activity
				.getApplicationContext()
				.getSharedPreferences(
						"sleep_settime",
						Context.MODE_APPEND);
		long nf_time = sp.getLong(SleepInfo.NOTIFICATION_TIME,
				SleepInfo.NOTIFICATION_SPACE);
		// Integer division truncates to whole minutes. For example, 1,800,000 ms gives 30, and
		// 1,859,999 ms also gives 30.
		int forwdMinut = (int) (nf_time / (60 * 1000));

		tv_forward.setText("睡前" + forwdMinut + "分钟提醒");
		// The switch shows whether the reminder is on; setting it stores nothing.
		cb_remind.setOnCheckedChangeListener(null);
		cb_remind.setChecked(sp.getBoolean("isopen", false));
		cb_remind.setOnCheckedChangeListener(remindListener);

		String sleepTimeSetting =  PreManager.instance().getSleepTime_Setting(activity);   //获取到晚上设置的入睡时间
		/**
		 * 计算提前提醒的时间
		 */
		int advanceTime = 0;
		// The bedtime setting is turned into minutes since midnight. For example, 23:00 gives
		// 1380.
		int totalMinut = SleepUtils.getHourValue(sleepTimeSetting) * 60 + SleepUtils.getMinutValue(sleepTimeSetting);
		advanceTime = totalMinut - forwdMinut;
		// If the lead time reaches back past midnight, the total goes negative, so a day of 1440
		// minutes is added to wrap it. For example, 00:20 with a 30 minute lead gives 20 - 30 =
		// -10, then 1430, which shows as 23:50. A 23:00 bedtime with the same lead gives 1350,
		// which shows as 22:30; 00:30 gives 0, which shows as 00:00.
		if(advanceTime<0){
			advanceTime = 1440 + advanceTime;
		}
		// Splits the minutes of the day back into hours and minutes. For example, 1430 gives 23
		// and 50, and each part is passed through SleepUtils.formate before display.
		int hour = advanceTime/60;
		int minute = advanceTime%60;
		tv_remindtime.setText(SleepUtils.formate(hour) + ":"
				+ SleepUtils.formate(minute));

	}

	/**
	 * Kept as a field so the dialog button's listener can cancel the dialog it belongs to.
	 */
	MyDialog alarmSuccDialog;

	/**
	 * 广播接收者
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The action is never null here because the filter only admits the two listed actions.
			if (action.equals("com.xc.alarm.add.ALARM_SAVE_SUCCESS")) {
				// 闹钟保存成功
				if (PreManager.instance().getShowAlarmExplain(activity)) {
					alarmSuccDialog = new MyDialog(activity, 0, 0,
							R.layout.dialog_save_alarm_success, 0,
							Gravity.CENTER, 0.96f, 0);
					cb = (CheckBox) alarmSuccDialog
							.findViewById(R.id.cb_no_more);
					alarmSuccDialog.findViewById(R.id.btn_i_know)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (alarmSuccDialog != null && cb != null) {
										// 点击了我知道了 不再显示此解说
										if (cb.isChecked()) {
											PreManager
													.instance()
													.saveShowAlarmExplain(
															activity, false);
										}
										alarmSuccDialog.cancel();
									}
								}
							});
					alarmSuccDialog.show();
				}
			} else if (action.equals("com.xc.alarm.add.ALARM_UPDATE_SUCCESS")) {

			}
		}
	}

	/**
	 * 注册广播接收者
	 */
	private void registerReceiver() {
		// Registered on the activity, not the fragment, so it receives broadcasts from
		// onCreateView until onDestroy unregisters it.
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.xc.alarm.add.ALARM_SAVE_SUCCESS");
		intentFilter.addAction("com.xc.alarm.add.ALARM_UPDATE_SUCCESS");
		activity.registerReceiver(myReceiver, intentFilter);
	}
}
