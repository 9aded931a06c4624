/*
 * Runs the app's main screen: five bottom tabs each swap one fragment into a shared container,
 * while the activity also keeps the chat-server listeners, the badge counts and the upload of
 * nightly sleep records. onCreate registers the login and navigation receivers, builds views and
 * fragments in initView, starts the timing service, location and the version check, and hooks up
 * chat last; onDestroy unregisters them. Uploads and friend-request checks run off the main thread
 * and post their results to mHandler, which shows toasts, refreshes badges or asks the ranking
 * fragment to download. The last chosen tab is kept in MyApplication and replayed by onResume
 * through a simulated click.
 */
package com.ixsania.sleep.activity;

import com.ixsania.sleep.Constant;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.NetUtils;
import com.google.gson.JsonParseException;
import com.slidingmenu.lib.SlidingMenu;
import com.ixsania.sleep.AppManager;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.background.SleepResult;
import com.ixsania.sleep.background.StartTimingService;
import com.ixsania.sleep.fragment.FriendsSleepDataFragment;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.UpdateDataObject;
import com.ixsania.sleep.model.UserMsg;
import com.ixsania.sleep.net.JsonHelper;
import com.ixsania.sleep.utils.AudioProcClass;
import com.ixsania.sleep.utils.HttpUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ScreenManager;
import com.ixsania.sleep.utils.SleepUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as the click listener for the five tab layouts and the help dialog's buttons, so every tab
 * change, whether tapped, replayed by onResume or triggered by a broadcast, goes through onClick.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * REQUEST_CODE and REQUEST_FALSE are posted by checkRequest, and the two public codes can be
	 * posted by other screens. The UPLOAD_ codes come from doUpload. All of them share the one
	 * switch in mHandler, so the values must stay distinct.
	 */
	private static final int REQUEST_CODE = 5;
	private static final int REQUEST_FALSE = 6;
	public static final int REQUEST_GOTO_RANKING = 7;
	public static final int REQUEST_GOTO_LOGIN_RETURN = 8;
	private static final int UPLOAD_NO_LOGIN = 1;
	private static final int UPLOAD_SUCCESS = 2;
	private static final int UPLOAD_ERROR = 3;
	private static final int UPLOAD_FAULT = 4;
	private LinearLayout radiobutton;
	private RadioButton rb_home, rb_ranking, rb_personal, rb_alarm, rb_message;
	private LinearLayout layout_home;
	private LinearLayout layout_ranking;
	private LinearLayout layout_alarm;
	private RelativeLayout layout_message;
	private RelativeLayout layout_personal;
	private Button im_state_num;
	private ImageView iv_update;
	private Context context;
	private MyDialog closeHelpDialog;

	private WeekFragment weekFragment;
	private DayFragment dayFragment;
	private RankingFragment rankingFragment;
	private AlarmFragment alarmFragment;
	private MessageFragment messageFragment;
	private PersonalFragment personalFragment;

	/**
	 * Filled only by checkUnreadCount while chat is logged in. onResume reads the count into a
	 * local of the same name and leaves this field as it was.
	 */
	private  int unreadCount; // 未读聊天消息数

	private static final String LOG_TAG = BaseActivity.class.getSimpleName();

	/**
	 * Tracks the fragment shown by switchContent only; the tab methods below do not update it.
	 */
	private Fragment mContent;
	/**
	 * Set lazily by the change methods. switchContent uses it without a null check, so one of
	 * those methods must have run first.
	 */
	private FragmentManager fragmentManager;
	MyReceiver myReceiver;
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long currTime;
	/**
	 * Set on the UI thread when the chat connection drops with the error handled in the second
	 * branch of onDisconnected.
	 */
	public boolean isConflict = false;
	private boolean isCurrentAccountRemoved = false;
	LoginReceiver loginReceiver;
	private NewMessageBroadcastReceiver msgReceiver;

	/**
	 * Exposes the flag set when the chat server reports the account removed.
	 */
	public boolean getCurrentAccountRemoved() {
		return isCurrentAccountRemoved;
	}

	/**
	 * Registered at priority 3 in initChat. It aborts the ordered broadcast so lower-priority
	 * receivers never see the ack, then marks the message as acked in the sender's conversation. A
	 * missing conversation or message id is skipped silently.
	 */
	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");

			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null) {
				// 把message设为已读
				EMMessage msg = conversation.getMessage(msgid);

				if (msg != null) {
					msg.isAcked = true;
				}
			}
		}
	};

	/**
	 * Same lookup as ackMessageReceiver, but it sets the delivered flag instead of the acked flag.
	 */
	private BroadcastReceiver deliveryAckMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();

			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");

			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);

			if (conversation != null) {
				// 把message设为已送达
				EMMessage msg = conversation.getMessage(msgid);

				if (msg != null) {
					msg.isDelivered = true;
				}
			}
		}
	};

	/**
	 * Runs last in onCreate, after initView, so listener callbacks that touch iv_update find the
	 * view already bound. Priority 3 on both filters places these receivers in order among other
	 * receivers of the same ordered broadcasts. setAppInited is called only after every listener
	 * is in place.
	 */
	private void initChat() { // 注册消息事件监听
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);
		IntentFilter ackMessageIntentFilter = new IntentFilter(
				EMChatManager.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);
		EMChatManager.getInstance().addConnectionListener(
				new MyConnectionListener());
		// 注册联系人变动监听
		EMContactManager.getInstance().setContactListener(
				new MyContactListener());
		// 初始化
		EMChat.getInstance().setAppInited();
	}

	/**
	 * Each of the first two unregister calls has its own try block so that a failure on one still
	 * lets the rest run. The login receiver comes last.
	 */
	private void destroyChat(){
		try {
			unregisterReceiver(msgReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(ackMessageReceiver);
		} catch (Exception e) {
		}
		//注销别人登陆广播
		unregisterReceiver(loginReceiver);

	}
	/**
	 * 聊天连接状态监听，处理账号被移除或在其它设备登录
	 */
	private class MyConnectionListener implements EMConnectionListener {
		@Override
		public void onConnected() {

		}
		@Override
		public void onDisconnected(final int error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (error == -1023) { // 账号已被移除
						// Unlike the conflict branch below, this keeps the stored user id and
						// nickname and only clears the login flag.
						isCurrentAccountRemoved = true;
						EMChatManager.getInstance().logout();
						PreManager.instance().saveIsLogin(MainActivity.this, false);
					} else if (error == -1014) { // 账号在其它设备登录
						// Clears the stored login, user id, nickname and bound-platform marker,
						// then broadcasts the action that LoginReceiver relays under a second
						// action name.
						isConflict = true;
						Toast.makeText(getApplicationContext(), "当前账号已在其它设备登录",
								Toast.LENGTH_LONG).show();
						EMChatManager.getInstance().logout();
						PreManager.instance().saveIsLogin(MainActivity.this, false);
						PreManager.instance().saveIsLogin(context, false);
						PreManager.instance().saveUserId(context, "");
						PreManager.instance().saveUserNickname(context, "");
						PreManager.instance().savePlatformBoundMsg(context, "0000");
						Intent sendIntent = new Intent("com.login.action.OTHER_LOGIN_ACTION");
						sendIntent.putExtra("isOtherLogin", true);
						sendBroadcast(sendIntent);
					} else {
						// For any other error it reacts only when there is no network. A logged-in
						// user then gets two toasts, first the chat-server one and then the
						// network one.
						if (!NetUtils
								.hasNetwork(MainActivity.this)){
							if (PreManager.instance().getIsLogin(context)){
								Toast
										.makeText(getApplicationContext(), "连接不到聊天服务器",
												Toast.LENGTH_LONG).show();
							}
							Toast.makeText(getApplicationContext(),
									"当前网络不可用，请检查网络设置",
									Toast.LENGTH_LONG).show();
						}
					}

				}
			});
		}


	}
	/**
	 * 联系人变化listener
	 *
	 */
	private class MyContactListener implements EMContactListener {

		@Override
		public void onContactAdded(List<String> usernameList) {
		}

		@Override
		public void onContactDeleted(final List<String> usernameList) {
			// 被删除
			System.out.print("被删除了！");
			// Refreshes the contact list cached on MyApplication. If the SDK call throws, the old
			// list stays.
			try {
				((MyApplication) getApplication()).contactUsernames = EMContactManager.getInstance().getContactUserNames() ;
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onContactInvited(String username, String reason) {
			System.out.print("添加好友了。！");

			// Reuses the same dot that flags a pending version update or friend requests.
			if (iv_update != null) {
				iv_update.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onContactAgreed(String username) {
		}

		@Override
		public void onContactRefused(String username) {
		}

	}
	/*
	**环信 接受到消息
	*/
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Receives new-message broadcasts at priority 3, the same priority initChat gives the ack
		 * receiver.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 中止广播，不再继续传递
			abortBroadcast();
			// 消息id
			String msgId = intent.getStringExtra("msgid");
			// 消息发送方
			String username = intent.getStringExtra("from");
			// 获取到message
			EMChatManager.getInstance().getMessage(msgId);
			EMChatManager.getInstance().getConversation(username);
			if (!username.equals(username)) {
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context is set before anything else because the receivers and the chat listener read it.
		super.onCreate(savedInstanceState);
		context = this;
		registerReceiver();
		registerMyReceiver();
		PreManager.instance().saveIsFirstUse(context, false);
		((MyApplication) getApplication()).setMainActivity(this);
		setContentView(R.layout.activity_main);
		// Closes every other tracked screen so that this activity is left at the root.
		ScreenManager.getInstance().popAllActivityExceptOne(MainActivity.class);
		initView();
		//注册服务
		{
			// A ParseException from the timing service is only printed, and onCreate goes on.
			try {
				StartTimingService timingService = new StartTimingService(this);
				timingService.start();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		//初始化定位
		initLocation();
		//检查新版本
		checkVersion();
		// When the activity is rebuilt from saved state and the user was logged in, it logs back
		// into chat and reloads conversations on success. Otherwise it requests a location.
		if(savedInstanceState != null && PreManager.instance().getIsLogin(context)) {
			if (!EMChat.getInstance().isLoggedIn()){
				EMChatManager.getInstance().login(PreManager.instance().getUserId(context), "YOUR_CHAT_PASSWORD", new EMCallBack() {

					@Override
					public void onSuccess() {

						EMChatManager.getInstance().loadAllConversations();
					}

					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(int code, String message) {
						System.out.println("登录失败！");
					}
				});
			}
		}else{
			getLocation();}
		initChat();
	}

	@Override
	protected void getLocation() {
		super.getLocation();
	}


	/**
	 * Resets uploadCount so that the first reply of this round carries arg1 1. Every pending
	 * record gets its own upload thread: with two pending dates, two threads post replies numbered
	 * 1 and 2. With none, it goes straight to the ranking download using the stored coordinates,
	 * which default to "0". If anything throws, it still tries to upload the given date.
	 */
	public void uploadData(String date) {
		uploadCount = 0;
		System.out.println("主界面开始获取坐标 :"+date);
		startLocation();
		try {
			List<SleepResult> list = DataUtils.getResult(getApplicationContext(), date);
			System.out.println("上传日期数量："+list.size());
			if (list.size() > 0)//有未上传数据
			{
				for (SleepResult rs :list) {
					System.out.println("上传日期："+rs.getDate());
					doUpload(rs.getDate());
				}
			}
			else{//没有未上传数据
				String rankDate = DataUtils.getRankDate(context, date);
				System.out.println("下载日期："+rankDate);
				SharedPreferences sp = getSharedPreferences("user", MODE_APPEND);
				String user_location_x = sp.getString("user_location_x", "0");
				String user_location_y = sp.getString("user_location_y", "0");

				FragmentManager fm = getSupportFragmentManager();
				List<Fragment> fragments = fm.getFragments();
				// Stops at the first RankingFragment found. If the ranking tab is not attached, no
				// download starts.
				for (Fragment fragment:fragments){
					if (fragment instanceof RankingFragment) {
						System.out.println("上传成功****开始下载 ");
						((RankingFragment) fragment).doDownload(rankDate, user_location_x, user_location_y);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(date!=null) {
				doUpload(date);
			}
		}
	}
	/**
	 * Shared between the upload threads, which increment it, and uploadData, which resets it.
	 * mHandler reads the value only through msg.arg1.
	 */
	private int uploadCount = 0;
	//上传数据
	public void doUpload(final String date) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				if (DataUtils.canUpload(getApplicationContext())) {
					try {
						System.out.println("开始上传 ");
						Thread.sleep(500);
						SharedPreferences sp = getSharedPreferences("user", MODE_APPEND);
						String longitude = sp.getString("user_location_x", "0");
						String latitude = sp.getString("user_location_y", "0");
						System.out.println("开始上传 :"+date+" longitude:"+longitude+" latitude"+latitude);
						MyDatabaseHelper mDatabaseHelper = MyDatabaseHelper.getInstance(getApplicationContext());
						SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
						MytabOperate dayTable = new MytabOperate(database, "day");
						List<SleepResult> results = (List<SleepResult>) dayTable.query(new String[]
										{"date", "sleeptime", "uptime",
												"sleeplength", "healthlength",
												"starttime", "endtime",
												"sleepacce", "upacce",
												"diagramdata", "ischange",
												"isupload"
										}, "date = ?", new String[]{date}, "date"
						);
						// An empty query result throws here, and the catch below turns it into
						// UPLOAD_FAULT.
						SleepResult sleepResult = results.get(0);
						//读取数据
						String sleepPoint = "0";
						// A null or empty sleep time is sent as "0". The same holds for the
						// wake-up time below.
						if (sleepResult.getSleeptime()!=null&&(!"".equals(sleepResult.getSleeptime()))) {
							sleepPoint = DataUtils.getSleepOrUptime(sleepResult.getSleeptime(), sleepResult.getStarttime(), sleepResult.getEndtime(), sleepResult.getDate());
						}
						String wakeupPoint = "0";
                        if (sleepResult.getUptime()!=null&&(!"".equals(sleepResult.getUptime()))) {
                            wakeupPoint = DataUtils.getSleepOrUptime(sleepResult.getUptime(), sleepResult.getStarttime(), sleepResult.getEndtime(), sleepResult.getDate());
                        }
						// The stored length is parsed as a whole number and divided by 60 as a
						// float. "450" gives "7.5" and "500" gives "8.333333"; an empty length
						// counts as "0" and gives "0.0".
						String sleepDuration = Long.valueOf(((sleepResult.getSleepLength()!=null&&(!"".equals(sleepResult.getSleepLength())))?sleepResult.getSleepLength():"0"))/60f + "";
						UpdateDataObject obj = new UpdateDataObject();
						obj.setSleep_point(sleepPoint);
						obj.setWakeup_point(wakeupPoint);
						if ("0".equals(sleepDuration)) {
							sleepDuration = "0.0";
						}
						//小数点之后保留两位
						int length = sleepDuration.indexOf(".");
						if(sleepDuration.length()-length>3){
							obj.setSleep_duration(sleepDuration.substring(0, sleepDuration.indexOf(".")+3));
						}else {
							obj.setSleep_duration(sleepDuration);
						}
						obj.setMy_int_id(PreManager.instance().getUserId(getApplicationContext()));
						// The server receives the date with its hyphens removed, while the local
						// query above uses the hyphenated form.
						obj.setDate_of_data(date.replaceAll("-", ""));
						obj.setUser_location_x(longitude);
						obj.setUser_location_y(latitude);

						obj.setMy_int_occupation(PreManager.instance().getUserProfession(getApplicationContext())+"");
						System.out.println("上传数据   "+obj.getDate_of_data()+ " "+obj.getMy_int_id()+" "+obj.getMy_int_occupation()+"  "+obj.getSleep_duration() + "  "+obj.getSleep_point()+"  "+obj.getUser_location_x()+" "+obj.getUser_location_y()+"  "+obj.getWakeup_point());
						List<NameValuePair> param = new ArrayList<NameValuePair>();
						param.add(new BasicNameValuePair("my_int_id", obj.getMy_int_id()));
						param.add(new BasicNameValuePair("date_of_data", obj.getDate_of_data()));
						param.add(new BasicNameValuePair("sleep_point", obj.getSleep_point()));
						param.add(new BasicNameValuePair("wakeup_point", obj.getWakeup_point()));
						param.add(new BasicNameValuePair("user_location_x", obj.getUser_location_x()));
						param.add(new BasicNameValuePair("user_location_y", obj.getUser_location_y()));
						param.add(new BasicNameValuePair("sleep_duration", obj.getSleep_duration()));
						param.add(new BasicNameValuePair("my_int_occupation", obj.getMy_int_occupation()));
						HttpUtils httpUtils = new HttpUtils();
						// The reply must be JSON. If it is not, JSONObject throws and the upload
						// is reported as UPLOAD_FAULT.
						String result = httpUtils.doPost(Constant.serverUrl() + "/orangesleep/upload_user_data.php", param);
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("response")) {
							String response = jsonObject.getString("response");
							System.out.println("response:" + response);
							if (response.contains("4036") || response.contains("4037")) {// 上传成功
								// Only these reply codes mark the day row with isupload "1". obj
								// travels with the message so that mHandler can reuse the uploaded
								// coordinates.
								ContentValues values = new ContentValues();
								values.put("isupload", "1");
								dayTable.update(values, "date = ?", new String[]{date});
								msg.what = UPLOAD_SUCCESS;
								msg.obj = obj;
							} else// 上传失败
							{
								msg.what = UPLOAD_FAULT;
							}
						} else {
							//网络连接失败
							msg.what = UPLOAD_ERROR;
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = UPLOAD_FAULT;
					}

				} else {
					msg.what = UPLOAD_NO_LOGIN;
				}
				// The number goes with the message: two uploads of one round may both be counted before the first reply is handled.
				msg.arg1 = ++uploadCount;
				mHandler.sendMessage(msg);
			}

		}.start();
	}

	@Override
	protected void onResume() {
		// Stores 0 as the home-page receiver order in MyApplication.
		super.onResume();
		MyApplication.instance().saveHomePageReceiverOrder(0);
		// Both badges are hidden first and then shown again only if checkMessageState, the update
		// flag or the unread count calls for it.
		im_state_num.setVisibility(View.INVISIBLE);
		iv_update.setVisibility(View.INVISIBLE);
		//更新消息记录
		checkMessageState();
		if(SleepUtils.checkIsUpdate(this)){
			iv_update.setVisibility(View.VISIBLE);
		}
		//检查消息数目
		if(EMChat.getInstance().isLoggedIn()){
			// This local shadows the field, so checkMessageState above used the field's previous
			// value.
			int unreadCount = EMChatManager.getInstance().getUnreadMsgsCount();
			if (unreadCount>0&&iv_update!=null)
				iv_update.setVisibility(View.VISIBLE);

		}

		// The indices match those saved by onClick (0 home through 4 personal). performClick runs
		// the whole onClick path, which also refreshes the counts. Any other value leaves the
		// screen as it is.
		switch (MyApplication.instance().getFragmentSelect()) {
			case 0:
				layout_home.performClick();
				break;
			case 1:
				layout_ranking.performClick();
				break;
			case 2:
				layout_alarm.performClick();
				break;
			case 3:
				layout_message.performClick();
				break;
			case 4:
				layout_personal.performClick();
				break;
			default:
				break;
		}
	}
	/**
	 * The badge shows the stored friend-request count plus the unreadCount field. From 1 to 9 it
	 * uses the small background, from 10 to 99 the wide one, and at 100 or more it shows "99+".
	 * For example, 3 requests and 8 unread give "11" on the wide background. A total of zero
	 * leaves the badge untouched, so callers hide it beforehand.
	 */
	private void checkMessageState() {
		if (PreManager.instance().getIsLogin(getApplicationContext())) {
			int requestCount = getRequestCount();
			int count = requestCount + unreadCount;
			if (requestCount>=unreadCount){
				requestCount = count;
			}else{
				requestCount = count;
			}
			if (requestCount > 0) {
				im_state_num.setVisibility(View.VISIBLE);
				if (requestCount<10){
					im_state_num.setText(requestCount + "");
					im_state_num.setBackgroundResource(R.drawable.set_advices_red9);
				}else if (requestCount <100) {
					im_state_num.setText(requestCount + "");
					im_state_num.setBackgroundResource(R.drawable.set_advices_red99);
				}else{
					im_state_num.setText("99+");
					im_state_num.setBackgroundResource(R.drawable.set_advices_red99);
				}
			}
		}
	}


	/**
	 * Replaced wholesale each time a REQUEST_CODE reply arrives.
	 */
	public ArrayList<FriendsNearbyInfo> request_list = new ArrayList<FriendsNearbyInfo>();

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views on behalf of the worker threads.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPLOAD_ERROR:
					Toast.makeText(MainActivity.this, "网络连接失败", Toast.LENGTH_LONG) .show();
					break;
				case UPLOAD_NO_LOGIN:
					System.out.println("上传，没有登录");
					Toast.makeText(MainActivity.this, "请先登录", Toast.LENGTH_LONG) .show();
					Toast.makeText(MainActivity.this, "请先登录", Toast.LENGTH_LONG) .show();
					break;
				case UPLOAD_SUCCESS:
					//上传成功
					UpdateDataObject obj = (UpdateDataObject) msg.obj;

					try {
						// After a successful upload, the download uses the rank date worked out
						// from today, with hyphens stripped, and the uploaded object's coordinates
						// rather than the uploaded record's date.
						String today = DataUtils.getRecordDate(new Date());
						String rankDate = DataUtils.getRankDate(context, today);
						FragmentManager fragmentManager = getSupportFragmentManager();
						List<Fragment> list = fragmentManager.getFragments();
						for (Fragment f:list){
							if(f instanceof RankingFragment){
								System.out.println("上传成功****开始下载 ");
								((RankingFragment) f).doDownload(rankDate.replaceAll("-",""), obj.getUser_location_x(), obj.getUser_location_y());
								break;
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					break;
				case UPLOAD_FAULT:
					Toast.makeText(MainActivity.this, "上传数据失败", Toast.LENGTH_LONG) .show();
					// Only the reply numbered 1 in the current round switches the ranking tab to
					// its no-network view, so a round with several failures does that once.
					if(msg.arg1==1) {
						List<Fragment> fragments = getSupportFragmentManager().getFragments();
						for (Fragment fragment : fragments) {
							if (fragment instanceof RankingFragment) {
								((RankingFragment) fragment).nonetShow();
								break;
							}
						}
					}
					break;
				case REQUEST_CODE: {
					// Keeps the request count both on MyApplication and in preferences; a null
					// list counts as 0. The dot is then recomputed from the update flag or the new
					// count.
					UserMsg user = (UserMsg) msg.obj;
					request_list = user.request_list;
					if (request_list != null) {
						MyApplication app = (MyApplication) getApplication();
						app.friendRequestCount = request_list.size();
					} else {
						MyApplication app = (MyApplication) getApplication();
						app.friendRequestCount = 0;

					}
					if (request_list != null && request_list.size() > 0) {
						int count = request_list.size();
						iv_update.setVisibility(View.VISIBLE);
						PreManager.instance().saveMessageCount(getApplicationContext(), count);
					}
					else
					{
						PreManager.instance().saveMessageCount(getApplicationContext(), 0);
					}

					int count = getRequestCount();
					if (SleepUtils.checkIsUpdate(MainActivity.this) || count > 0) {
						iv_update.setVisibility(View.VISIBLE);

					} else {
						iv_update.setVisibility(View.INVISIBLE);
					}
					//更新消息记录
					checkMessageState();
				}
				break;
				case REQUEST_FALSE: {
					// Leaves the stored count untouched. The dot is only turned on here, and only
					// when an update is pending and no requests are stored.
					int count = getRequestCount();
					if (SleepUtils.checkIsUpdate(MainActivity.this) && count ==0) {
						iv_update.setVisibility(View.VISIBLE);
					}
				}
				break;
				case REQUEST_GOTO_RANKING:
					//跳转至排行榜
					onClick(findViewById(R.id.layout_ranking));
					break;
				case REQUEST_GOTO_LOGIN_RETURN:
					// Every FriendsSleepDataFragment in the top-level list gets the result, but
					// only when preferences record a successful registration.
					List<Fragment> list = getSupportFragmentManager().getFragments();
					for (Fragment fragment:list){
						if(fragment instanceof FriendsSleepDataFragment){
							if (PreManager.instance().getIsRegisterSuccess(context))
								try {
									((FriendsSleepDataFragment) fragment).PhoneBoundResult("注册成功");
								} catch (ParseException e) {
									e.printStackTrace();
								}
						}

					}
					break;
				default:
					break;
			}

		}
	};

	/**
	 * Runs the friend-request check in the background. Network and parse errors yield null, which
	 * becomes REQUEST_FALSE. The result is routed through mHandler so that its handling lives in
	 * the one switch.
	 */
	private void checkRequest() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					return JsonHelper.instance().checkFriendRequest(PreManager.instance().getUserId(getApplicationContext()));
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				Message msg = new Message();
				if (result != null) {
					msg.what = REQUEST_CODE;
					msg.obj = result;
				} else {
					msg.what = REQUEST_FALSE;
				}
				mHandler.sendMessage(msg);
			}

		}.execute(1);
	}

	/**
	 * The return value of the version check is not used. The dot depends on
	 * SleepUtils.checkIsUpdate read after the check finishes.
	 */
	private void checkVersion() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				return SleepUtils.checkVersion(getApplicationContext());
			}

			@Override
			protected void onPostExecute(Object result) {
				if (SleepUtils.checkIsUpdate(MainActivity.this)) {
					iv_update.setVisibility(View.VISIBLE);
				}
			}

		}.execute(1);
	}

	/**
	 * Reads the count that the REQUEST_CODE branch of mHandler saves to preferences.
	 */
	public int getRequestCount() {

		return PreManager.instance().getMessageCount(getApplicationContext());
	}

	/**
	 * Must run before onResume, which uses im_state_num and iv_update without checks. Each
	 * fragment is created once here and reused by the change methods.
	 */
	protected void initView() {
		this.radiobutton = (LinearLayout) findViewById(R.id.radiobutton);
		this.im_state_num = (Button) findViewById(R.id.im_state_num);
		this.rb_home = (RadioButton) findViewById(R.id.rb_home);
		this.rb_ranking = (RadioButton) findViewById(R.id.rb_ranking);
		this.iv_update = (ImageView) findViewById(R.id.iv_update);
		this.rb_personal = (RadioButton) findViewById(R.id.rb_personal);
		this.rb_alarm = (RadioButton) findViewById(R.id.rb_alarm);
		this.rb_message = (RadioButton)findViewById(R.id.rb_im);

		this.layout_home = (LinearLayout) findViewById(R.id.layout_home);
		layout_home.setOnClickListener(this);
		this.layout_ranking = (LinearLayout) findViewById(R.id.layout_ranking);
		layout_ranking.setOnClickListener(this);
		this.layout_alarm = (LinearLayout) findViewById(R.id.layout_alarm);
		layout_alarm.setOnClickListener(this);
		this.layout_message = (RelativeLayout) findViewById(R.id.layout_im);
		layout_message.setOnClickListener(this);
		this.layout_personal = (RelativeLayout) findViewById(R.id.layout_personal);
		layout_personal.setOnClickListener(this);

		weekFragment = new WeekFragment();
		dayFragment = new DayFragment();
		rankingFragment = new RankingFragment();
		alarmFragment = new AlarmFragment();
		messageFragment = new MessageFragment();
		personalFragment = new PersonalFragment();

		radiobutton.getBackground().setAlpha(0xe5);
		// The dialog's two buttons are routed to onClick like the tabs.
		closeHelpDialog = new MyDialog(this, 0, 0, R.layout.dialog_close_help, 0, Gravity.CENTER, 0.96f, 0);
		closeHelpDialog.findViewById(R.id.btn_cancel).setOnClickListener(this);
		closeHelpDialog.findViewById(R.id.btn_close).setOnClickListener(this);
	}
	/**
	 * Builds a left-side menu with sliding turned off, so it cannot be opened by a swipe.
	 */
	public void initSlidingmenu(){
		SlidingMenu menu = new SlidingMenu(this);

		menu.setMenu(R.layout.slidingmenu);
		menu.setMode(SlidingMenu.LEFT);
		menu.setFadeDegree(0.35f);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setSlidingEnabled(false);
	}
	/**
	 * When chat is not logged in, the previous count stays.
	 */
	private void checkUnreadCount(){
		//检查消息数目
		if(EMChat.getInstance().isLoggedIn()){
			unreadCount = EMChatManager.getInstance().getUnreadMsgsCount();
		}
	}
	/**
	 * When logged in, it refreshes the unread count and starts the request and receiver-count
	 * checks. Both checks finish later, so the badge set here uses the request count stored by the
	 * previous check.
	 */
	@Override
	public void onClick(View v) {
		if (PreManager.instance().getIsLogin(getApplicationContext())) {
			checkUnreadCount();
			checkRequest();
			getReceiverOperatorNum(this);
			int requestCount = getRequestCount();
			int allCount = requestCount + unreadCount;
			if( allCount>0) {
				im_state_num.setText(String.valueOf(allCount));
				im_state_num.setVisibility(View.VISIBLE);
				// Unlike checkMessageState, the count has no "99+" cap here: any count of 10 or
				// more is shown in full on the wide background.
				if (allCount < 10)
					im_state_num.setBackgroundResource(R.drawable.set_advices_red9);
				else if (allCount >= 10)
					im_state_num.setBackgroundResource(R.drawable.set_advices_red99);
			}else{
				im_state_num.setVisibility(View.INVISIBLE);
			}
		}

		// Each tab saves its index for onResume, checks only its own radio button and swaps in its
		// fragment.
		switch (v.getId()) {
			case R.id.layout_home:
				MyApplication.instance().setFragmentSelect(0);
				rb_home.setChecked(true);
				rb_ranking.setChecked(false);
				rb_alarm.setChecked(false);
				rb_message.setChecked(false);
				rb_personal.setChecked(false);
				changeDaySleepMsg();
				break;
			case R.id.layout_ranking:
				MyApplication.instance().setFragmentSelect(1);
				rb_ranking.setChecked(true);
				rb_home.setChecked(false);
				rb_alarm.setChecked(false);
				rb_message.setChecked(false);
				rb_personal.setChecked(false);
				changeRanking();
				break;
			case R.id.layout_alarm:
				MyApplication.instance().setFragmentSelect(2);
				rb_alarm.setChecked(true);
				rb_home.setChecked(false);
				rb_ranking.setChecked(false);
				rb_personal.setChecked(false);
				rb_message.setChecked(false);
				changeAlarm();
				break;
			case R.id.layout_im:
				MyApplication.instance().setFragmentSelect(3);
				rb_message.setChecked(true);
				rb_home.setChecked(false);
				rb_ranking.setChecked(false);
				rb_alarm.setChecked(false);
				rb_personal.setChecked(false);
				changeMessage();
				break;
			case R.id.layout_personal:
				MyApplication.instance().setFragmentSelect(4);
				rb_personal.setChecked(true);
				rb_alarm.setChecked(false);
				rb_home.setChecked(false);
				rb_ranking.setChecked(false);
				rb_message.setChecked(false);
				changePersonalCenter();
				break;
			case R.id.btn_cancel:
				closeHelpDialog.cancel();
				break;
			case R.id.btn_close:
				closeHelpDialog.cancel();
				// Closing, unlike cancelling, also saves that the help popup should not be shown
				// again.
				PreManager.instance().saveShowHelpPopupwindow(MainActivity.this, false);
				break;

			case R.id.ib_share:
				startActivity(new Intent(context, ShareActivity.class));
				break;
			default:
				break;
		}
	}

	/**
	 * 获取待处理的接收数并保存
	 */
	public static void getReceiverOperatorNum(final Context context) {
		AudioProcClass audioProcClass = new AudioProcClass(context);
		audioProcClass.ReceiverAudioDonotOperator(PreManager.instance().getUserId(context), new InterFaceUtilsClass.ReceiverAudioDonotOperatorNumCallBack() {

			/**
			 * 操作成功
			 *
			 * @param iCode:          返回码
			 * @param iReceiverCount: 等待接收总数
			 */
			@Override
			public void onSuccess(int iCode, int iReceiverCount) {
				PreManager.instance().saveOperatorReceiverCount(context, iReceiverCount);
			}

			/**
			 * 操作错误
			 *
			 * @param iCode:    错误类型
			 * @param strErrMsg：错误信息
			 */
			@Override
			public void onError(int iCode, String strErrMsg) {

			}
		});
	}
	/**
	 * Replaces the container's content only when the fragment is not already attached, so repeated
	 * taps do nothing. commitAllowingStateLoss lets the switch run even after state is saved, for
	 * example when a broadcast clicks a tab, at the cost of that change being lost on restore.
	 */
	private void changeDaySleepMsg() {
		if (!dayFragment.isAdded()) {
			if (dayFragment == null) {
				dayFragment = new DayFragment();
			}
			if (fragmentManager == null) {
				fragmentManager = getSupportFragmentManager();
			}
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.fl_container, dayFragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Same pattern as changeDaySleepMsg, using the week fragment.
	 */
	private void changeWeekSleepMsg(){
		if(!weekFragment.isAdded()){
			if(weekFragment == null){
				weekFragment = new WeekFragment();
			}
			if(fragmentManager==null){
				fragmentManager = getSupportFragmentManager();
			}
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.fl_container, weekFragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Same pattern, using the ranking fragment that uploadData, mHandler and onActivityResult look
	 * for.
	 */
	private void changeRanking() {
		if (!rankingFragment.isAdded()) {
			if (rankingFragment == null) {
				rankingFragment = new RankingFragment();
			}
			if (fragmentManager == null) {
				fragmentManager = getSupportFragmentManager();
			}
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.fl_container, rankingFragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Same pattern, using the alarm fragment that MyReceiver opens after an alarm is saved or
	 * updated.
	 */
	private void changeAlarm() {
		if (!alarmFragment.isAdded()) {
			if (alarmFragment == null) {
				alarmFragment = new AlarmFragment();
			}
			if (fragmentManager == null) {
				fragmentManager = getSupportFragmentManager();
			}
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.fl_container, alarmFragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Same pattern, using the message fragment.
	 */
	private void changeMessage() {
		if (!messageFragment.isAdded()) {
			if (messageFragment == null) {
				messageFragment = new MessageFragment();
			}
			if (fragmentManager == null) {
				fragmentManager = getSupportFragmentManager();
			}
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.fl_container, messageFragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Same pattern, using the personal-center fragment.
	 */
	private void changePersonalCenter() {
		if (!personalFragment.isAdded()) {
			if (personalFragment == null) {
				personalFragment = new PersonalFragment();
			}
			if (fragmentManager == null) {
				fragmentManager = getSupportFragmentManager();
			}
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.fl_container, personalFragment);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {
		// After the default handling it also calls exit.
		super.onBackPressed();
		exit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The dot is hidden whenever any result returns. It is shown again only by later checks.
		iv_update.setVisibility(View.INVISIBLE);
		System.out.println("返回登录code:执行onActivityResult："+resultCode+" request:"+requestCode);
		// FriendsSleepDataFragment is a child of the ranking tab, so it is looked up among that tab's fragments.
		List<Fragment> list = rankingFragment.isAdded() ? rankingFragment.getChildFragmentManager().getFragments() : null;
		// A null list becomes an empty one, so the loop does nothing while the ranking tab is
		// detached. Otherwise the ranking data is reloaded and the result forwarded, and a result
		// code of 1111 also reports a successful phone binding.
		for (Fragment fragment:list == null ? new ArrayList<Fragment>() : list){
			if (fragment instanceof FriendsSleepDataFragment) {
				System.out.println("返回登录code:执行getdata");
				try {
					rankingFragment.getData();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				((FriendsSleepDataFragment) fragment).getDataForWeiboBoundResult(requestCode, resultCode, data);
				if (resultCode==1111)
					try {
						((FriendsSleepDataFragment) fragment).PhoneBoundResult("绑定成功");
					} catch (ParseException e) {
						e.printStackTrace();
					}
			}
		}



		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Listens for the action that the conflict branch of onDisconnected broadcasts.
	 */
	private void registerReceiver() {
		loginReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.login.action.OTHER_LOGIN_ACTION");
		registerReceiver(loginReceiver, filter);
	}

	/**
	 * Two alarm actions and two navigation actions, all handled by MyReceiver as tab clicks.
	 */
	private void registerMyReceiver() {
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.xc.alarm.add.ALARM_SAVE_SUCCESS");
		intentFilter.addAction("com.xc.alarm.add.ALARM_UPDATE_SUCCESS");
		intentFilter.addAction("com.xc.home.GOTO_MESSAGE_FRAGMENT");
		intentFilter.addAction("com.xc.home.GOTO_RANK_FRAGMENT");
		this.registerReceiver(myReceiver, intentFilter);
	}

	/**
	 * Hides and shows fragments instead of replacing them, so they keep their views. The plain
	 * commit throws if called after the activity's state is saved.
	 */
	public void switchContent(Fragment from, Fragment to) {
		if (mContent != to) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction().setCustomAnimations(
							android.R.anim.fade_in, android.R.anim.fade_out);
			// 先判断是否被添加过
			if (!to.isAdded()) {
				transaction.hide(from).add(R.id.fl_container, to).commit();
			} else {
				transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
			}
			mContent = to;
		}
	}

	/**
	 * Each action ends in performClick, so the switch goes through onClick like a tap.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.xc.alarm.add.ALARM_SAVE_SUCCESS")) {
				layout_alarm.performClick();
			} else if (action.equals("com.xc.alarm.add.ALARM_UPDATE_SUCCESS")) {
				layout_alarm.performClick();
			} else if (action.equals("com.xc.home.GOTO_MESSAGE_FRAGMENT")) {
				layout_message.performClick();
			} else if (action.equals("com.xc.home.GOTO_RANK_FRAGMENT")) {
				layout_ranking.performClick();
			}

		}

	}



	/**
	 * Re-sends the broadcast under a second action only when the isOtherLogin extra is true.
	 */
	public class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.login.action.OTHER_LOGIN_ACTION")) {
				boolean isOtherLogin = intent.getBooleanExtra("isOtherLogin", false);
				if (isOtherLogin) {
					Intent otherLoginIntent = new Intent();
					otherLoginIntent.setAction("com.xiangcheng.login.OTHER_LOGIN");
					sendBroadcast(otherLoginIntent);
				}
			}

		}

	}

	/**
	 * A first press, or one more than 2000 ms after the last toast, shows the toast, records the
	 * time and consumes the key. A second press within the window finishes all activities and then
	 * falls through to the default handling. Presses at t and t+1500 exit; at t and t+2500 the
	 * second press shows the toast again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - currTime > 2000) {// 距上次按下超过2秒，提示再按一次
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				currTime = System.currentTimeMillis();
				return true;
			}
			// 2秒内再次按下，退出应用
			AppManager.getAppManager().finishAllActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the navigation receiver, then lets destroyChat drop the chat and login
		// receivers, all before the activity is torn down.
		unregisterReceiver(myReceiver);
		destroyChat();
		super.onDestroy();
	}


}
