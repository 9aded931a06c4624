/*
 * Settings screen that wires every row, dialog button and picker button to one onClick, keeps the
 * chat library's sound and vibration options in step with stored preferences, and shows an
 * unread-message badge. onCreate builds the views and dialogs once. onResume refreshes the
 * reminder minutes, switch states, badge and update marker from preferences each time the screen
 * comes back. onClick dispatches by view id: it either starts an activity, or saves the reminder
 * interval and calls SleepRemindReceiver.arm. Toggling a switch, opening messages or opening
 * privacy while logged out opens LoginActivity instead.
 */
package com.ixsania.sleep.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.background.SleepRemindReceiver;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.utils.ContactsUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UserManagerProcClass;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

/**
 * 设置界面。可以提醒时间、声音、震动、隐私、评分、关于。
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 声音、震动开关按钮
	 */
	private ToggleButton sound_switch, virble_switch;
	/**
	 * 声音、震动、反馈、关于布局
	 */
	private LinearLayout layout_sound, layout_virble, layout_remindset,
			layout_message, layout_about;
	/**
	 * 未读消息数量视图
	 */
	public TextView messageText;
	/**
	 * 版本更新视图
	 */
	private ImageView iv_update_message;
	/**
	 * 语境上下文
	 */
	private Context context;
	/**
	 * 提醒时间文本视图
	 */
	private EditText remind_time;
	private MyDialog numberpicker_dialog;// 点击提醒时间弹出对话框
	/**
	 * Minute picker inside numberpicker_dialog; showRemindPicker sets its range to 0–60 and the
	 * picker_submit branch of onClick reads its value.
	 */
	private NumberPicker np;

	/**
	 * handler，获取未读消息个数
	 */
	public Handler unreadCountHandler = new Handler() {
		// Only what == 1 is handled, and only while the chat client is logged in. The badge is the
		// larger of the stored count and the chat unread count, plus pending friend requests.
		// Example: stored 3, unread 5 and 2 requests give 7.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (EMChat.getInstance().isLoggedIn()) {
					int badgeCount = PreManager.instance().getMessageCount(
							SettingActivity.this);
					int unreadCount = EMChatManager.getInstance()
							.getUnreadMsgsCount();
					if (badgeCount < unreadCount) {
						badgeCount = unreadCount;
					}
					badgeCount += ((MyApplication) getApplication()).friendRequestCount;
					if (badgeCount > 0) {
						messageText.setVisibility(View.VISIBLE);
						// Counts under 10 use the narrow background and 10–99 the wide one; from
						// 100 up the text is capped to 99+ on the wide background.
						if (badgeCount < 10) {
							messageText.setText(badgeCount + "");
							messageText
									.setBackgroundResource(R.drawable.set_advices_red9);
						} else if (badgeCount < 100) {
							messageText
									.setBackgroundResource(R.drawable.set_advices_red99);
							messageText.setText(badgeCount + "");
						} else {
							messageText.setText("99+");
							messageText
									.setBackgroundResource(R.drawable.set_advices_red99);
						}
					} else {
						messageText.setVisibility(View.GONE);
					}
				}
			}
		};
	};
	/**
	 * Asks whether the app may read the phone's contacts; initContactAccessDialog builds it and
	 * PhoneBoundResult shows it.
	 */
	private MyDialog contactAccessDialog;
	ProgressUtils pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is set before initView and initContactAccessDialog because the dialogs built
		// there are created with it.
		context = this;
		setContentView(R.layout.activity_setting);
		initView();
		initContactAccessDialog();
	}

	/**
	 * 初始化通讯录授权对话框
	 */
	private void initContactAccessDialog() {
		// Both buttons route to onClick: agree reads the contact numbers and uploads them,
		// disagree only dismisses.
		contactAccessDialog = new MyDialog(context, 0, 0,
				R.layout.dialog_contact_access, 0, Gravity.CENTER,
				0.96f, 0.0f);
		contactAccessDialog.findViewById(R.id.btn_bound_phone_agree)
				.setOnClickListener(this);
		contactAccessDialog.findViewById(R.id.btn_bound_phone_disagree)
				.setOnClickListener(this);
		((TextView) contactAccessDialog.findViewById(R.id.tv_bound_reminder))
				.setText("是否允许香橙访问手机通讯录?");
	}

	/**
	 * Looks up the views, routes clicks to onClick and creates the reminder picker dialog. The
	 * switch listeners added at the end write each change both to the chat options and to
	 * PreManager, so the live setting and the stored one match.
	 */
	private void initView() {
		// 返回按钮
		findViewById(R.id.ib_setting_return).setOnClickListener(this);
		// 声音、震动、反馈、关于布局
		layout_sound = (LinearLayout) findViewById(R.id.message_sound_layout);
		layout_virble = (LinearLayout) findViewById(R.id.message_virble_layout);
		layout_message = (LinearLayout) findViewById(R.id.message_layout);
		layout_about = (LinearLayout) findViewById(R.id.about_layout);

		// 未读消息数量
		messageText = (TextView) findViewById(R.id.set_message_count_text);
		// 版本更新未读消息
		iv_update_message = (ImageView) findViewById(R.id.iv_update_message);
		// 消息
		layout_message.setOnClickListener(this);
		// 关于
		layout_about.setOnClickListener(this);

		// 声音、震动开关
		sound_switch = (ToggleButton) findViewById(R.id.toggleButton_sound);
		virble_switch = (ToggleButton) findViewById(R.id.toggleButton_virble);
		// 重置
		findViewById(R.id.rl_reset).setOnClickListener(this);
		// 闹钟
		findViewById(R.id.rl_alert)
				.setOnClickListener(this);
		// 给我评分
		findViewById(R.id.rl_grade)
				.setOnClickListener(this);
		// 隐私
		findViewById(R.id.rl_hideset)
				.setOnClickListener(this);

		// 提醒时间布局
		layout_remindset = (LinearLayout) findViewById(R.id.layout_remindset);
		// 提醒时间
		remind_time = (EditText) findViewById(R.id.remind_time);
		remind_time.setOnClickListener(this);
		// 提醒时间对话框
		numberpicker_dialog = new MyDialog(context, 0, 0,
				R.layout.dialog_numberpicker, 0, Gravity.CENTER,
				0.96f, 0.0f);
		// The picker and its buttons belong to the dialog's own view, so they are looked up there
		// and not in the activity layout.
		np = (NumberPicker) numberpicker_dialog.view
				.findViewById(R.id.numberPicker);
		numberpicker_dialog.view.findViewById(R.id.picker_submit)
				.setOnClickListener(this);
		numberpicker_dialog.view.findViewById(R.id.picker_cacel)
				.setOnClickListener(this);
		findViewById(R.id.layout_use_dos).setOnClickListener(this);
		/**
		 * 声音开关切换
		 */
		sound_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The login check comes first: when logged out, the change is neither
						// stored nor passed to the chat options, and the login screen opens
						// instead.
						if (PreManager.instance().getIsLogin(
								getApplicationContext())) {
							if (isChecked) {
								EMChatManager.getInstance().getChatOptions()
										.setNoticeBySound(true);
								PreManager.instance().saveSoundSwitch(
										getApplicationContext(), true);
							} else {
								EMChatManager.getInstance().getChatOptions()
										.setNoticeBySound(false);
								PreManager.instance().saveSoundSwitch(
										getApplicationContext(), false);
							}
						} else {
							Intent loginIntent = new Intent(SettingActivity.this,
									LoginActivity.class);
							startActivityForResult(loginIntent, 1111);
						}
					}
				});
		/**
		 * 震动开关切换
		 */
		virble_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Same order as the sound switch: when logged out, nothing is stored and
						// login opens.
						if (PreManager.instance().getIsLogin(
								getApplicationContext())) {
							if (isChecked) {
								EMChatManager.getInstance().getChatOptions()
										.setNoticedByVibrate(true);
								PreManager.instance().saveVirbleSwitch(
										getApplicationContext(), true);
							} else {
								EMChatManager.getInstance().getChatOptions()
										.setNoticedByVibrate(false);
								PreManager.instance().saveVirbleSwitch(
										getApplicationContext(), false);
							}
						} else {
							Intent loginIntent = new Intent(SettingActivity.this,
									LoginActivity.class);
							startActivity(loginIntent);
						}
					}
				});
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showRemindPicker() {
		// The range is whole minutes from 0 to 60; nothing is saved until the submit button is
		// pressed.
		np.setMaxValue(60);
		np.setMinValue(0);
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);
		numberpicker_dialog.show();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The update marker is hidden first and shown again at the end only if PreManager reports
		// a pending version.
		iv_update_message.setVisibility(View.INVISIBLE);
		// 睡眠状态通知提醒时间调用
		SharedPreferences sp_settime = getApplicationContext()
				.getSharedPreferences("sleep_settime", MODE_APPEND);
		// The interval is stored in milliseconds and defaults to SleepInfo.NOTIFICATION_SPACE. It
		// is shown in whole minutes, so 900000 ms shows 15.
		long remindTime = sp_settime.getLong(SleepInfo.NOTIFICATION_TIME,
				SleepInfo.NOTIFICATION_SPACE);
		remind_time.setText(remindTime / DateUtils.MINUTE_IN_MILLIS + "");

		// The listeners are already attached, so a state change here runs them and saves the
		// value again. Logged out they would open login, so the switches are then left as they are.
		if (PreManager.instance().getIsLogin(context)) {
		if (PreManager.instance().getSoundSwitch(getApplicationContext())) {
			sound_switch.setChecked(true);
		} else {
			sound_switch.setChecked(false);
		}
		if (PreManager.instance().getVirbleSwitch(getApplicationContext())) {
			virble_switch.setChecked(true);
		} else {
			virble_switch.setChecked(false);
		}
		}
		// Here the badge is the chat unread count plus pending friend requests, shown in the same
		// three bands as the handler; when logged out it is hidden.
		if (PreManager.instance().getIsLogin(context)) {
			System.out.println("login_msg:"
					+ PreManager.instance().getIsLogin(context));
			int badgeCount = PreManager.instance().getMessageCount(
					getApplicationContext());
			int unreadCount = EMChatManager.getInstance().getUnreadMsgsCount();
			badgeCount = unreadCount;
			badgeCount += ((MyApplication) getApplication()).friendRequestCount;
			if (badgeCount > 0) {
				messageText.setVisibility(View.VISIBLE);
				if (badgeCount < 10) {
					messageText.setText(badgeCount + "");
					messageText.setBackgroundResource(R.drawable.set_advices_red9);
				} else if (badgeCount < 100) {
					messageText.setText(badgeCount + "");
					messageText.setBackgroundResource(R.drawable.set_advices_red99);
				} else {
					messageText.setText("99+");
					messageText.setBackgroundResource(R.drawable.set_advices_red99);
				}
			} else {
				messageText.setVisibility(View.GONE);
			}
		} else {
			messageText.setVisibility(View.GONE);
		}
		if (PreManager.instance().getIsUpdateVersion(context)) {
			iv_update_message.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Branches that only set intent are started after the switch; the other branches start
		// their own activity or need none.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.ib_setting_return:
			// 返回
			SettingActivity.this.finish();
			break;
		case R.id.remind_time:
			// 提醒时间
			showRemindPicker();
			break;
		case R.id.message_layout:
			// 消息
			if (PreManager.instance().getIsLogin(getApplicationContext())) {
				Intent messageIntent = new Intent(SettingActivity.this,
						MessageActivity.class);
				startActivity(messageIntent);
			} else {
				Intent loginIntent = new Intent(SettingActivity.this,
						LoginActivity.class);
				startActivity(loginIntent);
			}
			break;

		case R.id.rl_hideset:
			// 隐私
			if(PreManager.instance().getIsLogin(this)){
				intent = new Intent(this,PrivacyActivity.class);
			}else{
				intent = new Intent(this,LoginActivity.class);
			}
			break;

		case R.id.rl_grade:
			// 给个评分
			toMarket(context);
			break;

		case R.id.rl_reset:
			// 重置
			intent = new Intent(context, GenderInfoActivity.class);
			break;
		case R.id.rl_alert:
			// 闹钟提醒
			intent = new Intent(context, SetTimeActivity.class);
			intent.putExtra("setagain", true);
			break;

		case R.id.about_layout:
			// 关于界面
			Intent aboutIntent = new Intent(SettingActivity.this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.layout_use_dos:// 使用说明
			startActivity(new Intent(this, ExplanationActivity.class));
			break;
		case R.id.btn_bound_phone_agree:// 手机通讯录授权对话框同意
			contactAccessDialog.dismiss();// 手机通讯录授权对话框消失
			// On a null list nothing is uploaded; otherwise the list size is sent as the friend
			// count, next to the user id.
			ArrayList<String> number = ContactsUtils.getContactsPhoneNumber(context);
			if (number != null) {
				uploadContactNumber(PreManager.instance().getUserId(context),
						number.size(), number);
			}
			break;
		case R.id.btn_bound_phone_disagree:// 手机通讯录授权对话框不同意
			contactAccessDialog.dismiss();
			break;
		case R.id.picker_cacel:// 点击取消
			numberpicker_dialog.dismiss();
			break;
		case R.id.picker_submit:// 点击确定
			// The minute value is stored as milliseconds: 15 gives 15 * 60 * 1000 = 900000. With
			// the 0–60 range the int product is at most 3600000. commit writes synchronously, so
			// the receiver armed next reads the new interval.
			int minute = np.getValue();
			remind_time.setText(minute + "");
			numberpicker_dialog.dismiss();
			SharedPreferences sp_settime = getApplicationContext()
					.getSharedPreferences("sleep_settime", MODE_APPEND);
			SharedPreferences.Editor editor = sp_settime.edit();
			editor.putLong(SleepInfo.NOTIFICATION_TIME, minute * 60
					* 1000);
			editor.commit();
			SleepRemindReceiver.arm(context);
			break;

		default:
			break;
		}
	if (intent != null) {
		startActivity(intent);
	}
	
	}

	/** 打开应用市场中本应用的页面：给个评分，更新新版本 */
	static void toMarket(Context context) {
		// A market link is tried only if SleepUtils.isAvilible reports one of the listed store
		// packages; otherwise a toast says no market app is installed.
		if (SleepUtils.isAvilible(context, "com.qihoo.appstore")// 判断各类市场有没有安装，有界面才出来
				|| SleepUtils
						.isAvilible(context, "com.lenovo.leos.appstore")
				|| SleepUtils.isAvilible(context,
						"com.juying.androidmarket")
				|| SleepUtils
						.isAvilible(context, "com.wandoujia.phoenix2")
				|| SleepUtils.isAvilible(context, "com.baidu.appsearch")) {
			// The market URI carries this app's package name, so a store opens on this app's own
			// page.
			Uri uri = Uri.parse("market://details?id="
					+ context.getPackageName());
			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (intent != null) {
					
				try {
					PackageManager pm = context.getPackageManager();
					// The intent is resolved before it is started, so nothing is launched that no
					// app can handle; with no match a toast is shown instead.
					List<ResolveInfo> list = pm.queryIntentActivities(
							intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (list != null && list.size() > 0) {
						context.startActivity(intent);
					} else {
						ToastManager.getInstance(context).show("未安装市场应用");
					}
					} catch (Exception e) {
						// Any exception while resolving or starting the market intent falls back
						// to opening the app's web page in a browser as a new task.
						e.printStackTrace();
						Uri urif = Uri.parse("http://www.app-home.example:8095");
						Intent toIntent = new Intent(Intent.ACTION_VIEW, urif);
						toIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(toIntent);
					}
				}
			} else {
				Uri urif = Uri.parse("http://www.app-home.example:8095");
				Intent toIntent = new Intent(Intent.ACTION_VIEW, urif);
				toIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(toIntent);
			}
		} // 没有安装市场
		else {
			ToastManager.getInstance(context).show("未安装市场应用");
		}
	}

	public void PhoneBoundResult(String boundMsg) throws ParseException {
		// The dialog appears only while the register-success flag is set, and the flag is cleared
		// right after, so it shows once per registration.
		if (PreManager.instance().getIsRegisterSuccess(context)) {// 注册成功第一次进入会弹出通讯录授权对话框
			contactAccessDialog.show();
			PreManager.instance().saveIsRegisterSuccess(context, false);// 只弹出一次
		}
	}

	/**
	 * 上传通信录
	 * 
	 * @param int_id
	 * @param num
	 * @param contactsNumber
	 */
	private void uploadContactNumber(String int_id, int num,
			ArrayList<String> contactsNumber) {
		// A local progress dialog that a touch outside cannot close; it stays up until one of the
		// callbacks below dismisses it.
		ProgressUtils pb = new ProgressUtils(context);
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("处理中");
		pb.show();

		// The request carries the count as a string, the list of phone numbers and the user's id.
		InterFaceUtilsClass.AddFriendFromContectParamClass addFriendFromContectParamClass = new InterFaceUtilsClass.AddFriendFromContectParamClass();
		addFriendFromContectParamClass.friend_num = String.valueOf(num);
		addFriendFromContectParamClass.friendacc_x = contactsNumber;
		addFriendFromContectParamClass.my_int_id = int_id;
		UserManagerProcClass userManager = new UserManagerProcClass(
				context);
		userManager
				.AddFriendFromContect(
						addFriendFromContectParamClass,
						new InterFaceUtilsClass.InterfaceAddFriendFromContectCallBack() {

							// On success the progress dialog closes and a success toast is shown;
							// the returned result is not read.
							@Override
							public void onSuccess(
									int iCode,
									InterFaceUtilsClass.FriendRstClass friendResult) {
								if (pb != null) {
									pb.dismiss();
								}
								ToastManager.getInstance(context).show("上传通讯录好友成功");

							}

							// On error the progress dialog closes and the server's error text is
							// shown unchanged.
							@Override
							public void onError(int icode, String strErrMsg) {
								if (pb != null) {
									pb.dismiss();
								}
								ToastManager.getInstance(context).show(strErrMsg);
							}
						});
	}

}
