/*
 * Renders wake-up alarms as list rows showing the time, a repeat summary, the title, an
 * exclusive-audio marker and an on/off icon. The list is shared with the caller. Delete and edit
 * taps go to AlarmEditCallbackListener with the row position. The on/off toggle is handled here by
 * writing the alarm back through AlarmDBOperate, which reschedules. getWeeksText turns the
 * seven-character AlarmRepeat into a readable label.
 */
package com.ixsania.sleep.adapter;

import java.util.ArrayList;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.background.AlarmDBOperate;
import com.ixsania.sleep.background.AlarmService;
import com.ixsania.sleep.background.AlarmService.ListAlarmTime;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.model.alarm.AlarmEditCallbackListener;

/**
 * 唤醒闹钟列表：时间、重复的日子、铃声标题、神秘铃音的标记和开关。
 * 编辑状态下每行左边有删除按钮；点时间进入修改。开关直接改数据库里的闹钟。
 */
public class AlarmAdapter extends BaseAdapter {

	/**
	 * Indexed like AlarmRepeat: 0 is Monday and 6 is Sunday.
	 */
	private static final String[] WEEK_NAMES = { "周一", "周二", "周三", "周四",
			"周五", "周六", "周日" };

	private Activity activity;
	private ArrayList<ListAlarmTime> alarmData;
	/**
	 * Set only in the constructor, so changing edit mode takes a new adapter.
	 */
	private boolean isEdit;
	private AlarmEditCallbackListener listener;

	public AlarmAdapter(Activity activity, ArrayList<ListAlarmTime> alarmData,
			boolean isEdit, AlarmEditCallbackListener listener) {
		this.activity = activity;
		// 与调用者共用同一个列表，调用者改动后 notifyDataSetChanged
		this.alarmData = alarmData;
		this.isEdit = isEdit;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return alarmData.size();
	}

	@Override
	public Object getItem(int position) {
		return alarmData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.alarm_item, parent, false);
			holder = new ViewHolder();
			holder.btn_delete = (Button) convertView
					.findViewById(R.id.btn_delete);
			holder.tv_awaketime = (TextView) convertView
					.findViewById(R.id.tv_awaketime);
			holder.tv_weeks = (TextView) convertView
					.findViewById(R.id.tv_weeks);
			holder.iv_alarm_type_pre = (ImageView) convertView
					.findViewById(R.id.iv_alarm_type_pre);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.layout_iv = convertView.findViewById(R.id.layout_iv);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ListAlarmTime alarm = alarmData.get(position);
		// Rows are recycled, so every view below, including visibility, is set on each call to
		// avoid leftovers from another alarm.
		holder.tv_awaketime.setText(alarm.AlarmTime);
		// 神秘铃音（类型2）只在设定的那天响一次
		if (alarm.AlarmType == 2) {
			// One-shot type 2 alarms show their date instead of weekdays.
			holder.tv_weeks.setText(alarm.AlarmDay);
			holder.iv_alarm_type_pre.setVisibility(View.VISIBLE);
		} else {
			holder.tv_weeks.setText(getWeeksText(alarm.AlarmRepeat));
			holder.iv_alarm_type_pre.setVisibility(View.GONE);
		}
		holder.tv_title.setText(alarm.AlarmTitle);
		holder.iv.setImageResource(alarm.AlarmOnOff == 1 ? R.drawable.on
				: R.drawable.off);

		holder.btn_delete.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		// Listeners are reattached on every bind, so a recycled row reports its current position
		// and alarm.
		holder.btn_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the on/off state along with the position, and the listener decides how to
				// use both.
				listener.deleteAlarm(alarm.AlarmOnOff, position);
			}
		});
		holder.tv_awaketime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.editAlarm(alarm.AlarmOnOff, position);
			}
		});
		holder.layout_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchAlarm(alarm);
			}
		});
		return convertView;
	}

	/** 打开或关闭闹钟，存入数据库（同时重新设定或取消响铃） */
	private void switchAlarm(ListAlarmTime alarm) {
		// Flips 1 to 0 and any other value to 1 on the shared list element, so
		// notifyDataSetChanged redraws the new state.
		alarm.AlarmOnOff = alarm.AlarmOnOff == 1 ? 0 : 1;
		AlarmDBOperate alarmDBOperate = new AlarmDBOperate(MyDatabaseHelper
				.getInstance(activity.getApplicationContext())
				.getWritableDatabase(), "alarmtime");
		// The update also starts AlarmService, which picks the next enabled alarm or cancels the
		// wakeup when none is left.
		alarmDBOperate.updateAwakeAlarm(activity,
				String.valueOf(alarm.AlarmID), alarm);
		notifyDataSetChanged();
	}

	/** 重复的日子：每天、工作日、周末、只响一次或列出周几 */
	private String getWeeksText(String repeat) {
		StringBuilder days = new StringBuilder();
		// For example, "1111100" counts 5 and keeps weekdays true, giving the weekday label.
		// "0000011" counts 2 and fails the weekday test at Saturday, giving the weekend label.
		// "1010000" lists Monday and Wednesday.
		int count = 0;
		boolean weekdays = true;
		for (int i = 0; i < 7; i++) {
			boolean on = AlarmService.isRepeatOn(repeat, i);
			if (on) {
				count++;
				days.append(WEEK_NAMES[i]).append(" ");
			}
			// 周一到周五全开、周六周日全关为工作日
			if (on != (i < 5)) {
				weekdays = false;
			}
		}
		// The checks run in this order, so all seven days win over the weekday test, and a null or
		// all-zero repeat reads as ringing once.
		if (count == 7) {
			return "每天";
		} else if (count == 0) {
			return "只响一次";
		} else if (weekdays) {
			return "工作日";
		} else if (count == 2 && AlarmService.isRepeatOn(repeat, 5)
				&& AlarmService.isRepeatOn(repeat, 6)) {
			return "周末";
		}
		// Trims the trailing space left by the loop.
		return days.toString().trim();
	}

	private static class ViewHolder {
		Button btn_delete;
		TextView tv_awaketime;
		TextView tv_weeks;
		ImageView iv_alarm_type_pre;
		TextView tv_title;
		View layout_iv;
		ImageView iv;
	}
}
