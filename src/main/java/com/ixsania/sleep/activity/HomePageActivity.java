/*
 * Shows a user's profile page in a WebView and, in a native bottom bar, the actions that fit the
 * viewer's relation to that user: self, friend, stranger, pending request sent, or incoming
 * request. onCreate reads both user ids, loads the page and starts a relation query. Network work
 * runs in AsyncTasks or in callbacks, and results funnel into mHandler, which keys on msg.what to
 * update the bar, show a toast or open a player dialog. A priority broadcast receiver lets the
 * page's script retarget the page, play audio or open other screens. The shared state is
 * target_int_id, userBasicInfo and the progress dialog pb.
 */
package com.ixsania.sleep.activity;

import com.ixsania.sleep.Constant;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.google.gson.JsonParseException;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.SafeWebViewBridge.InjectedChromeClient;
import com.ixsania.sleep.activity.alar.SendAudioActivity;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.im.ChatActivity;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.ResultMsg;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.net.JsonHelper;
import com.ixsania.sleep.samplewww.HostJsScope;
import com.ixsania.sleep.utils.AudioProcClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UserManagerProcClass;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * 功能描述：我的主页，可对其进行好友状态的处理 关系包括 没有关系 已经是好友 正在申请 别人正在申请你 是自己或是从未登陆过【webView访问后出错】
 */
public class HomePageActivity extends BaseActivity {
	/**
	 * Extra key read from the launching intent in onCreate and from the INIT_USER_HOME_PAGE
	 * broadcast in MyReceiver.
	 */
	public static final String HOME_PAGE_BELONG_ID = "target_int_id";
	/**
	 * Page-type values passed to setHomePageType, which maps each to a set of visible layouts and
	 * a status text.
	 */
	public final static int HOME_PAGE_TYPE_FRIEND = 0;
	public final static int HOME_PAGE_TYPE_STRANGER = 1;
	public final static int HOME_PAGE_TYPE_SELF = 2;
	public final static int HOME_PAGE_TYPE_CHECK = 3;
	public final static int HOME_PAGE_TYPE_ADD_COMMITTED = 4;
	public final static int HOME_PAGE_TYPE_REQUEST = 5;
	public final static int HOME_PAGE_TYPE_ERROR = 6;
	private ImageButton btn_return, btn_close, btn_return_title;
	private LinearLayout layout_friend, layout_more, layout_weak_ta, layout_message, layout_not_friend, layout_self_edit,
			layout_someone_add;
	private TextView tv_other_msg, tv_refuse, tv_agree;
	/**
	 * my_int_id comes from PreManager and stays fixed; target_int_id starts from the intent extra
	 * and is replaced when MyReceiver gets INIT_USER_HOME_PAGE.
	 */
	private String target_int_id, my_int_id;
	/**
	 * Cached profile of the target user; null means not yet loaded, and sendAudio and sendMessage
	 * refuse to proceed until it is filled.
	 */
	private InterFaceUtilsClass.UserBasicInfoClass userBasicInfo;
	MyDialog moreOperatorDialog;
	@SuppressLint("NewApi")
	ProgressUtils pb;
	MyPlayDialog playRingtoneDialog;
	private WebView webView;
	private ProgressBar pb_load_web;
	/**
	 * Ends with "?" so the query is appended directly; for target "12" and viewer "7" the loaded
	 * page is homePageUrl + "uid=12&loginuid=7", built the same way in four places.
	 */
	private String homePageUrl = Constant.serverUrl() + "/orangesleep/grxx/index.php?";
	/**
	 * Prefix for the relative path carried by the WEB_AUDIO_DETAIL broadcast.
	 */
	private String homePageBaseUrl = Constant.serverUrl() + "/orangesleep/grxx/";

	private RelativeLayout layout_title, layout_bottom_bar, layout_web_error;
	private TextView tv_load_error_msg;

	private Context mContext;

	MyReceiver myReceiver;

	/**
	 * Filled with the WebView's scroll offset just before the audio detail screen is opened.
	 */
	private int scrollY = 0;
	private int scrollX = 0;

	/**
	 * msg.what code for mHandler; it shares the value 3 with HOME_PAGE_TYPE_CHECK, but the two are
	 * read in different switches.
	 */
	public static final int GET_PLAYAUDIO_INFO_SUCCESS = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page);
		mContext = this;
		registerReceiver();
		my_int_id = PreManager.instance().getUserId(HomePageActivity.this);
		target_int_id = getIntent().getStringExtra(HOME_PAGE_BELONG_ID);
		initView();
		initWebView();
		getUserBasicMsg();
		checkUserRelationShip(my_int_id, target_int_id);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		btn_return = (ImageButton) findViewById(R.id.btn_return);
		btn_close = (ImageButton) findViewById(R.id.btn_close);
		layout_friend = (LinearLayout) findViewById(R.id.layout_friend);
		layout_more = (LinearLayout) findViewById(R.id.layout_more);
		layout_weak_ta = (LinearLayout) findViewById(R.id.layout_weak_ta);
		layout_message = (LinearLayout) findViewById(R.id.layout_message);
		layout_not_friend = (LinearLayout) findViewById(R.id.layout_not_friend);
		layout_self_edit = (LinearLayout) findViewById(R.id.layout_self_edit);
		layout_someone_add = (LinearLayout) findViewById(R.id.layout_someone_add);
		tv_other_msg = (TextView) findViewById(R.id.tv_other_msg);
		tv_refuse = (TextView) findViewById(R.id.tv_refuse);
		tv_agree = (TextView) findViewById(R.id.tv_agree);

		layout_more.setOnClickListener(this);
		layout_weak_ta.setOnClickListener(this);
		layout_message.setOnClickListener(this);
		layout_not_friend.setOnClickListener(this);
		layout_self_edit.setOnClickListener(this);
		btn_return.setOnClickListener(this);
		btn_close.setOnClickListener(this);
		tv_refuse.setOnClickListener(this);
		tv_agree.setOnClickListener(this);

		layout_title = (RelativeLayout) findViewById(R.id.layout_title);
		btn_return_title = (ImageButton) findViewById(R.id.btn_return_title);
		btn_return_title.setOnClickListener(this);
		layout_bottom_bar = (RelativeLayout) findViewById(R.id.layout_bottom_bar);
		layout_web_error = (RelativeLayout) findViewById(R.id.layout_web_error);
		layout_web_error.setOnClickListener(this);
		tv_load_error_msg = (TextView) findViewById(R.id.tv_load_error_msg);
	}

	/**
	 * With an empty target nothing is changed; viewing oneself is decided locally with no request;
	 * any other pair goes to the server through checkFriendStatus.
	 */
	private void checkUserRelationShip(final String my_int_id, final String target_int_id) {
		if (!TextUtils.isEmpty(target_int_id)) {
			if (my_int_id.equals(target_int_id)) {
				setHomePageType(HOME_PAGE_TYPE_SELF);
			} else {// 进行好友关系的判断
				checkFriendStatus(my_int_id, target_int_id);
			}
		}
	}

	@SuppressLint("NewApi")
	private void initWebView() {
		pb_load_web = (ProgressBar) findViewById(R.id.pb_load_web);
		webView = (WebView) findViewById(R.id.webView);
		final WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		// 禁用缓存功能
		ws.setAppCacheEnabled(false);
		webView.setWebViewClient(new LinkWebViewClient());
		webView.setWebChromeClient(new CustomChromeClient("HostApp", HostJsScope.class));
		// Any load error reveals layout_web_error, whose click handler in onClick reloads the same
		// URL.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				layout_web_error.setVisibility(View.VISIBLE);
			}
		});
		webView.loadUrl(homePageUrl + "uid=" + target_int_id + "&loginuid=" + my_int_id);
	}

	/**
	 * Friend, stranger and self each show one action layout and clear the text; check, committed
	 * and error hide all actions and show a status text; request hides all, then shows the
	 * accept/refuse layout; other values change nothing.
	 */
	private void setHomePageType(int homePageType) {
		switch (homePageType) {
		case HOME_PAGE_TYPE_FRIEND:
			layout_friend.setVisibility(View.VISIBLE);
			layout_not_friend.setVisibility(View.INVISIBLE);
			layout_self_edit.setVisibility(View.INVISIBLE);
			layout_someone_add.setVisibility(View.INVISIBLE);
			tv_other_msg.setVisibility(View.VISIBLE);
			tv_other_msg.setText("");
			break;
		case HOME_PAGE_TYPE_STRANGER:
			layout_friend.setVisibility(View.INVISIBLE);
			layout_not_friend.setVisibility(View.VISIBLE);
			layout_self_edit.setVisibility(View.INVISIBLE);
			layout_someone_add.setVisibility(View.INVISIBLE);
			tv_other_msg.setVisibility(View.VISIBLE);
			tv_other_msg.setText("");
			break;
		case HOME_PAGE_TYPE_SELF:
			layout_friend.setVisibility(View.INVISIBLE);
			layout_not_friend.setVisibility(View.INVISIBLE);
			layout_self_edit.setVisibility(View.VISIBLE);
			layout_someone_add.setVisibility(View.INVISIBLE);
			tv_other_msg.setVisibility(View.VISIBLE);
			tv_other_msg.setText("");
			break;
		case HOME_PAGE_TYPE_CHECK:
			invisibleOperate();
			tv_other_msg.setVisibility(View.VISIBLE);
			tv_other_msg.setText("关系查询中");
			break;
		case HOME_PAGE_TYPE_ADD_COMMITTED:
			invisibleOperate();
			tv_other_msg.setVisibility(View.VISIBLE);
			tv_other_msg.setText("好友申请已发送");
			break;
		case HOME_PAGE_TYPE_REQUEST:// 有人申请添加你
			invisibleOperate();
			layout_someone_add.setVisibility(View.VISIBLE);
			break;
		case HOME_PAGE_TYPE_ERROR:
			invisibleOperate();
			tv_other_msg.setVisibility(View.VISIBLE);
			tv_other_msg.setText("查询错误");
			break;
		default:
			break;
		}
	}

	/**
	 * Hides all four action layouts; tv_other_msg is left as it was, so callers set it afterwards.
	 */
	private void invisibleOperate() {
		layout_friend.setVisibility(View.INVISIBLE);
		layout_not_friend.setVisibility(View.INVISIBLE);
		layout_self_edit.setVisibility(View.INVISIBLE);
		layout_someone_add.setVisibility(View.INVISIBLE);
	}

	/**
	 * The query runs off the main thread; any of the three caught exceptions yields null, which
	 * getFriendShip ignores, so the bar keeps its earlier state.
	 */
	private void checkFriendStatus(final String my_int_id, final String friend_int_id) {
		AsyncTask<Void, Void, ResultMsg> task = new AsyncTask<Void, Void, ResultMsg>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				try {
					return JsonHelper.instance().checkFriendStatus(my_int_id, friend_int_id);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				// Posts the result as what 0 so it is handled by getFriendShip on the main thread,
				// the same path the other async results take.
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}

		};
		task.execute();
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ResultMsg result = (ResultMsg) msg.obj;
				getFriendShip(result);
				break;
			case 1:
				ResultMsg operateResult = (ResultMsg) msg.obj;
				getOperateResult(operateResult);
				break;
			case GET_PLAYAUDIO_INFO_SUCCESS:
				RingtoneInfo ringtoneInfo = (RingtoneInfo) msg.obj;
				showPlayDialog(ringtoneInfo);
				break;
			}
		}
	};

	/**
	 * Maps the server's relation code to a page type; a null result or a code outside 4038–4042
	 * leaves the bar unchanged.
	 */
	private void getFriendShip(ResultMsg result) {
		if (result != null) {
			if (result.response == 4038) {// 4038 : 无查询结果
				setHomePageType(HOME_PAGE_TYPE_ERROR);
			} else if (result.response == 4039) {// 4039:相互关注
				setHomePageType(HOME_PAGE_TYPE_FRIEND);
			} else if (result.response == 4040) {// 4040:本人正在申请好友--好友第二状态
				setHomePageType(HOME_PAGE_TYPE_ADD_COMMITTED);
			} else if (result.response == 4041) {// 4041:其他人申请你--你的第二状态
				setHomePageType(HOME_PAGE_TYPE_REQUEST);
			} else if (result.response == 4042) {// 4042:无关系
				setHomePageType(HOME_PAGE_TYPE_STRANGER);
			}
		}
	}

	/**
	 * operation_type "1" deletes, "2" asks to add, "3" accepts the other user's request; the
	 * progress dialog shown here is closed in getOperateResult once the handler gets what 1.
	 */
	private void addDeleteFriend(final String my_int_id, final String friend_int_id, final String operation_type) {
		pb = new ProgressUtils(HomePageActivity.this);
		pb.setCanceledOnTouchOutside(false);
		// 操作类型 1 删除 2 请求添加 3 同意添加对方
		if (operation_type.equals("1")) {
			pb.setMessage("正在删除...");
		} else if (operation_type.equals("2")) {
			// For "3" no message is set, so the dialog shows whatever ProgressUtils shows by
			// default.
			pb.setMessage("正在添加...");
		}
		pb.show();
		AsyncTask<Void, Void, ResultMsg> task = new AsyncTask<Void, Void, ResultMsg>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected ResultMsg doInBackground(Void... params) {
				// The local chat conversation with this user is removed before the server call, so
				// it is gone even if the server then rejects the deletion.
				if (operation_type.equals("1")) {// 删除好友
					// huanxin 删除聊天记录
					EMChatManager.getInstance().deleteConversation(friend_int_id);
				}
				try {
					return JsonHelper.instance().addDeleteFriend(HomePageActivity.this, my_int_id, friend_int_id,
							operation_type);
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
			protected void onPostExecute(ResultMsg result) {
				super.onPostExecute(result);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}

		};
		task.execute();
	}

	/**
	 * Toasts per server code and moves the bar to the matching state; null from a failed request
	 * gives the generic failure toast, and pb is cancelled on every path.
	 */
	private void getOperateResult(ResultMsg result) {
		if (result != null) {
			if (result.response == 4008) {// 4008 已经是好友
				ToastManager.getInstance(this).show("好友关系已建立无法申请");
			} else if (result.response == 4009) {// 4009：请求已提交重复
				ToastManager.getInstance(this).show("好友申请提交重复");
			} else if (result.response == 4010) {// 4010:好友添加成功
				ToastManager.getInstance(this).show("好友添加成功");
				setHomePageType(HOME_PAGE_TYPE_FRIEND);
			} else if (result.response == 4011) {// 4011:删除好友成功
				ToastManager.getInstance(this).show("已成功删除好友");
				setHomePageType(HOME_PAGE_TYPE_STRANGER);
			} else if (result.response == 4012) {// 4012:两者非好友关系
				setHomePageType(HOME_PAGE_TYPE_STRANGER);
				ToastManager.getInstance(this).show("两者非好友关系");
			} else if (result.response == 4013) {// 4013:拒绝好友申请成功
				setHomePageType(HOME_PAGE_TYPE_FRIEND);
			} else if (result.response == 4014) {// 好友申请提交成功
				ToastManager.getInstance(this).show("好友申请已提交");
				setHomePageType(HOME_PAGE_TYPE_ADD_COMMITTED);
			} else if (result.response == 4015) {// 服务错误
				ToastManager.getInstance(this).show("操作失败");
			} else if (result.response == 4016) {// 好友申请删除失败。（取消申请）
				ToastManager.getInstance(this).show("操作失败");
			} else if (result.response == 4046) {// 添加好友失败。（同意请求）
				ToastManager.getInstance(this).show("操作失败");
			} else if (result.response == 4047) {// 好友解除失败。
				ToastManager.getInstance(this).show("操作失败");
			}
		} else {
			ToastManager.getInstance(this).show("操作失败");
		}
		if (pb != null) {
			pb.cancel();
		}
	}

	/**
	 * Does nothing while a profile is cached; otherwise it starts an async lookup whose success
	 * fills userBasicInfo and whose error only shows the message.
	 */
	private void getUserBasicMsg() {
		if (userBasicInfo == null) {
			UserManagerProcClass userManagerProcClass = new UserManagerProcClass(HomePageActivity.this);
			userManagerProcClass.GetUserBasicInfoByID(target_int_id,
					new InterFaceUtilsClass.InterfaceGetUserInfoByIdCallBack() {

						@Override
						public void onSuccess(int iCode, InterFaceUtilsClass.UserBasicInfoClass userInfo) {
							userBasicInfo = userInfo;
						}

						@Override
						public void onError(int icode, String strErrMsg) {
							ToastManager.getInstance(HomePageActivity.this).show(strErrMsg);
						}
					});
		}
	}

	/**
	 * When the profile is missing, a tap only starts loading it and returns, so the user must tap
	 * again once it has arrived.
	 */
	private void sendAudio() {
		// 用户信息尚未加载完成时重新获取
		if (userBasicInfo == null) {
			getUserBasicMsg();
			return;
		}
		FriendsNearbyInfo friendsNearbyInfo = new FriendsNearbyInfo();
		friendsNearbyInfo.int_id = userBasicInfo.uid;
		friendsNearbyInfo.nickname = userBasicInfo.nickname;
		friendsNearbyInfo.age = userBasicInfo.age;
		friendsNearbyInfo.gender = userBasicInfo.gender;
		friendsNearbyInfo.profile = userBasicInfo.profile;
		friendsNearbyInfo.profile_key = userBasicInfo.profile_key;
		// The recipient is handed to SendAudioActivity through the application object, not through
		// intent extras.
		MyApplication.instance().setCurrentSendFriend(friendsNearbyInfo);
		startActivity(new Intent(HomePageActivity.this, SendAudioActivity.class));
	}

	@SuppressLint("NewApi")
	private void showPlayDialog(RingtoneInfo ringtoneInfo) {
		// A new dialog is built on every call, flagged as playing a ringtone fetched from the web.
		playRingtoneDialog = new MyPlayDialog(HomePageActivity.this, 0, 0, 0, 0, Gravity.CENTER, 0.96f, 0,
				ringtoneInfo, false, MyPlayDialog.RINGTONE_GET_FROM_WEB);
		playRingtoneDialog.setCanceledOnTouchOutside(true);
		playRingtoneDialog.show();
	}

	/**
	 * Fetches the audio by lyid, copies its fields into a RingtoneInfo and posts it to mHandler so
	 * the dialog is built on the main thread; failures only toast.
	 */
	private void getPlayAudioInfo(final String lyid) {
		AudioProcClass audioProcClass = new AudioProcClass(mContext);
		audioProcClass.GetAudioInfoByAudiodId(lyid, new InterFaceUtilsClass.GetAudioInfoByAudiodIdURLCallBack() {

			@Override
			public void onSuccess(int iCode, InterFaceUtilsClass.AudioInfoClassParam audioInfo) {
				RingtoneInfo ringtoneInfo = new RingtoneInfo();
				ringtoneInfo.age = audioInfo.age;
				ringtoneInfo.play_times = audioInfo.play_times;
				ringtoneInfo.file_url = audioInfo.url;
				ringtoneInfo.title = audioInfo.title;
				ringtoneInfo.int_id = audioInfo.int_id;
				ringtoneInfo.gender = audioInfo.gender;
				ringtoneInfo.isLocalRecord = false;
				ringtoneInfo.nickname = audioInfo.nickname;
				ringtoneInfo.upload_time = audioInfo.upload_time;
				ringtoneInfo.occupation = audioInfo.occupation;
				ringtoneInfo.profile = audioInfo.profile;
				ringtoneInfo.profileKey = audioInfo.profile_key;
				ringtoneInfo.themePicString = audioInfo.cover;
				ringtoneInfo.coverKey = audioInfo.cover_key;
				ringtoneInfo.fileKey = audioInfo.url_key;
				ringtoneInfo.lyid = lyid;
				// A local file matched by upload_time marks the ringtone as state 2 with its path
				// set; without one it is state 1 and has no local path.
				String audioPath = AudioDAO.getAudioPathByDate(HomePageActivity.this, ringtoneInfo.upload_time);
				if (!TextUtils.isEmpty(audioPath)) {
					ringtoneInfo.state = 2;
					ringtoneInfo.ringtonePath = audioPath;
				} else {
					ringtoneInfo.state = 1;
				}
				Message msg = new Message();
				msg.what = GET_PLAYAUDIO_INFO_SUCCESS;
				msg.obj = ringtoneInfo;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onError(int icode, String strErrMsg) {
				ToastManager.getInstance(mContext).show("获取铃音信息失败");
			}
		});
	}

	/**
	 * The dialog is created once on first use and reused; its delete button closes it and sends
	 * operation "1" for the current target.
	 */
	private void showPopupWindow() {
		if (moreOperatorDialog == null) {
			moreOperatorDialog = new MyDialog(mContext, 0, 0, R.layout.popupwindow_home_page_more,
					R.style.bottom_animation, Gravity.BOTTOM, 0.96f, 0);
			moreOperatorDialog.setCanceledOnTouchOutside(false);
			Button btn_delete_friend = (Button) moreOperatorDialog.findViewById(R.id.btn_delete_friend);
			Button btn_cancel = (Button) moreOperatorDialog.findViewById(R.id.btn_cancel);

			btn_delete_friend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moreOperatorDialog.cancel();
					addDeleteFriend(my_int_id, target_int_id, "1");
				}
			});
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moreOperatorDialog.cancel();
				}
			});
		}
		moreOperatorDialog.show();
	}

	/**
	 * Like sendAudio, the first tap without a profile only starts the lookup; once loaded, the
	 * chat opens keyed by the profile uid.
	 */
	private void sendMessage() {
		if (userBasicInfo == null) {
			getUserBasicMsg();
			return;
		}
		Intent intent = new Intent(HomePageActivity.this, ChatActivity.class);
		intent.putExtra("huanxinID", userBasicInfo.uid);
		intent.putExtra("picture", userBasicInfo.profile);
		intent.putExtra("nickName", userBasicInfo.nickname);
		startActivity(intent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_return:
		case R.id.btn_return_title:
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;
		case R.id.btn_close:
			finish();
			break;
		case R.id.layout_message:
			sendMessage();
			break;
		case R.id.layout_weak_ta:
			sendAudio();
			break;
		case R.id.layout_more:
			showPopupWindow();
			break;
		case R.id.layout_not_friend:
			addDeleteFriend(my_int_id, target_int_id, "2");// 添加好友
			break;
		case R.id.layout_self_edit:
			startActivity(new Intent(HomePageActivity.this, UpdateUserMessageActivity.class));
			break;
		// Refusing only switches the bar to stranger locally; no request is sent.
		case R.id.tv_refuse:
			setHomePageType(HOME_PAGE_TYPE_STRANGER);
			break;
		case R.id.tv_agree:
			addDeleteFriend(my_int_id, target_int_id, "3");// 同意添加对方
			break;
		// Tapping the error overlay reloads the page with the current ids.
		case R.id.layout_web_error:
			webView.loadUrl(homePageUrl + "uid=" + target_int_id + "&loginuid=" + my_int_id);
			break;
		}
	}

	/**
	 * Keeps every link inside this WebView instead of handing it to another app.
	 */
	class LinkWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * 功能描述：自定义 WebChromeClient
	 */
	public class CustomChromeClient extends InjectedChromeClient {

		public CustomChromeClient(String injectedName, Class injectedCls) {
			super(injectedName, injectedCls);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		/**
		 * While loading, the page and its controls stay hidden; at 100 the spinner goes, the error
		 * overlay appears if PreManager reports network type -1, and the page is shown.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if (newProgress == 100) {
				pb_load_web.setVisibility(View.GONE);
				if (PreManager.getNetType(mContext) == -1) {
					layout_web_error.setVisibility(View.VISIBLE);
					tv_load_error_msg.setText("加载失败，请检查网络是否连接成功\n 点击可刷新");
				} else {
					layout_web_error.setVisibility(View.INVISIBLE);
				}
				webView.setVisibility(View.VISIBLE);
				// After 200 ms the return, close and bottom controls appear and the title bar is
				// hidden; the Handler is created on the UI thread, so the Runnable runs there.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						btn_return.setVisibility(View.VISIBLE);
						btn_close.setVisibility(View.VISIBLE);
						layout_bottom_bar.setVisibility(View.VISIBLE);
						layout_title.setVisibility(View.GONE);// 隐藏title
						layout_bottom_bar.setVisibility(View.VISIBLE);
					}
				}, 200);
			} else {
				webView.setVisibility(View.INVISIBLE);
				btn_return.setVisibility(View.INVISIBLE);
				btn_close.setVisibility(View.INVISIBLE);
				layout_bottom_bar.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}

	/**
	 * Registers for the page's seven actions with a priority taken from the application; only
	 * senders holding the named permission can reach it.
	 */
	private void registerReceiver() {
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.www.web.INIT_USER_HOME_PAGE");
		intentFilter.addAction("com.www.web.WEB_PLAY_AUDIO");
		intentFilter.addAction("com.personal.update.PICTURE_WALL_CHANGED");
		intentFilter.addAction("com.www.web.WEB_VISIT_PICTURE_WALL");
		intentFilter.addAction("com.www.web.WEB_ADD_PICTURE");
		intentFilter.addAction("com.www.web.WEB_AUDIO_DETAIL");
		intentFilter.addAction("com.www.web.WEB_PAGE_ACCHIEVE");
		intentFilter.setPriority(MyApplication.instance().getHomePageReceiverOrder());
		registerReceiver(myReceiver, intentFilter, "com.ixsania.sleep.permission.WEB_ACTION", null);
	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is handled here on the main thread, and abortBroadcast at the end runs
			// for each of them.
			String action = intent.getAction();
			if (action.equals("com.www.web.INIT_USER_HOME_PAGE")) {
				String id = intent.getStringExtra(HOME_PAGE_BELONG_ID);
				// Retargets the page: the cached profile is cleared so getUserBasicMsg refetches
				// for the new id, then the page reloads and the relation is queried again.
				target_int_id = id;
				userBasicInfo = null;
				getUserBasicMsg();
				webView.loadUrl(homePageUrl + "uid=" + target_int_id + "&loginuid=" + my_int_id);
				checkUserRelationShip(my_int_id, id);
			} else if (action.equals("com.www.web.WEB_PLAY_AUDIO")) {
				// 通过铃音ID获取铃音信息
				String lyid = intent.getStringExtra("lyid");
				getPlayAudioInfo(lyid);
			} else if (action.equals("com.personal.update.PICTURE_WALL_CHANGED")) {// 更改成功，刷新主页
				webView.loadUrl(homePageUrl + "uid=" + target_int_id + "&loginuid=" + my_int_id);
			} else if (action.equals("com.www.web.WEB_VISIT_PICTURE_WALL")) {
				HostJsScope.PictureSelectInfo pictureInfo = (HostJsScope.PictureSelectInfo) intent
						.getSerializableExtra("picture_wall_info");
				Intent pictureIntent = new Intent(mContext, PictureWallPagerActivity.class);
				pictureIntent.putExtra("picture_wall_info", pictureInfo);
				startActivity(pictureIntent);
			} else if (action.equals("com.www.web.WEB_ADD_PICTURE")) {
				// Opening the editor from the page is honoured only when the page belongs to the
				// viewer.
				if (my_int_id.equals(target_int_id)) {
					startActivity(new Intent(mContext, UpdateUserMessageActivity.class));
				}
			} else if (action.equals("com.www.web.WEB_AUDIO_DETAIL")) {
				// The scroll offset is saved before leaving for the detail screen.
				scrollX = webView.getScrollX();
				scrollY = webView.getScrollY();
				String detailPath = intent.getStringExtra("audio_detail_url");
				Intent detailIntent = new Intent(mContext, AudioDetailActivity.class);
				// The page sends a relative path, which is resolved against homePageBaseUrl before
				// it is passed on.
				String urlString = homePageBaseUrl + detailPath;
				detailIntent.putExtra("audio_detail_url", urlString);
				startActivity(detailIntent);
			} else if (action.equals("com.www.web.WEB_PAGE_ACCHIEVE")) {

			}
			// For an ordered broadcast this stops receivers of lower priority from also getting
			// the action.
			abortBroadcast();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
			webView.goBack();
			handled = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
