/*
 * Handles account login, registration and three third-party sign-ins, all through UserTask.
 * UserTask shows a progress dialog, calls the server off the main thread, and passes a successful
 * UserMsg to loginSuccess. loginSuccess copies the server profile into PreManager and starts the
 * chat login without waiting for it. It then tells other screens by broadcast and through
 * MainActivity's handler, and finishes with RESULT_OK. On the WeChat path, onResp receives an
 * authorization code, which UserTask exchanges for an openid before the third-party call.
 */
package com.ixsania.sleep.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.widget.LoginButton;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ixsania.sleep.Constant;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.alar.PublishAudioActivity;
import com.ixsania.sleep.model.UserMsg;
import com.ixsania.sleep.net.JsonHelper;
import com.ixsania.sleep.net.SleepNet;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.ToastManager;

import java.io.IOException;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;


/**
 * 登录/注册界面，也可用 QQ、微博、微信账号登录。登录或注册成功后保存用户信息，登录聊天服务器，发送登录成功广播，
 * 返回 RESULT_OK；由闹钟页的发布提醒进入（is_goto_ublish_activity）时接着进入发布铃音界面。
 */
public class LoginActivity extends BaseActivity implements IWXAPIEventHandler {

	/**
	 * This activity, used by the callbacks and the task, which run outside onCreate.
	 */
	private Context context;
	private Button btn_login, btn_register, btn_ok;
	private EditText et_account, et_pwd, et_pwd_affirm, et_nickname;
	private ProgressUtils progressUtils;
	// 当前为注册页
	private boolean isRegister = false;
	// 登录后是否进入发布铃音界面
	private boolean isGotoPublish = false;
	private IWXAPI wxapi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		isGotoPublish = getIntent().getBooleanExtra("is_goto_ublish_activity", false);

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		et_account = (EditText) findViewById(R.id.et_account);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_pwd_affirm = (EditText) findViewById(R.id.et_pwd_affirm);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		btn_login.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		findViewById(R.id.btn_forget_pwd).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.login_qq).setOnClickListener(this);
		findViewById(R.id.btn_login_wechat).setOnClickListener(this);
		((LoginButton) findViewById(R.id.login_button_weibo)).setWeiboAuthInfo(new WeiboAuth.AuthInfo(this,
				"YOUR_WEIBO_APP_KEY", "http://www.sina.com", "all"), weiboListener);
		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
		wxapi.registerApp("YOUR_WEIXIN_APP_ID");
		// Gives this activity's starting intent to the WeChat API, so a result carried in it
		// reaches onReq or onResp.
		wxapi.handleIntent(getIntent(), this);
		// The screen always opens in login mode.
		setRegister(false);
	}

	/** 切换登录页和注册页 */
	private void setRegister(boolean register) {
		isRegister = register;
		btn_login.setSelected(!register);
		btn_register.setSelected(register);
		// Registration shows the confirm-password and nickname fields, and login hides them.
		et_pwd_affirm.setVisibility(register ? View.VISIBLE : View.GONE);
		et_nickname.setVisibility(register ? View.VISIBLE : View.GONE);
		btn_ok.setText(register ? R.string.activity_login_register : R.string.activity_login_login);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_login:
			setRegister(false);
			break;
		case R.id.btn_register:
			setRegister(true);
			break;
		case R.id.btn_ok:
			if (isRegister) {
				register();
			} else {
				login();
			}
			break;
		case R.id.btn_forget_pwd:
			startActivity(new Intent(this, ResetPasswordActivity.class));
			break;
		case R.id.btn_return:
			finish();
			break;
		case R.id.login_qq:
			// QQ 账号为 openid
			Tencent.createInstance("YOUR_QQ_APP_ID", this).login(this, "all", new IUiListener() {

				@Override
				public void onComplete(Object response) {
					// The QQ reply is read as JSON, and its openid is used as the account with the
					// QQ platform code.
					new UserTask("正在登录", false, "300000003").execute(((JSONObject) response).optString("openid"));
				}

				@Override
				public void onError(UiError e) {
					ToastManager.getInstance(context).show("QQ授权失败");
				}

				@Override
				public void onCancel() {
				}
			});
			break;
		case R.id.btn_login_wechat:
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo_test";
			// The authorization result comes back through onResp.
			wxapi.sendReq(req);
			break;
		default:
			break;
		}
	}

	private void login() {
		// The account is trimmed but the password is not, so spaces count as part of the password.
		final String account = et_account.getText().toString().trim();
		final String pwd = et_pwd.getText().toString();
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
			ToastManager.getInstance(context).show("账号和密码不能为空");
			return;
		}
		new UserTask("正在登录", false, null).execute(account, pwd);
	}

	private void register() {
		String account = et_account.getText().toString().trim();
		String pwd = et_pwd.getText().toString();
		String pwdAffirm = et_pwd_affirm.getText().toString();
		String nickname = et_nickname.getText().toString().trim();
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
			ToastManager.getInstance(context).show("账号和密码不能为空");
			return;
		}
		// Checks run in order, and the first failure shows its toast and stops. Length is counted
		// in characters, 6 to 20 inclusive.
		if (pwd.length() < 6 || pwd.length() > 20) {
			ToastManager.getInstance(context).show("密码位数为6到20位字符");
			return;
		}
		if (!pwd.equals(pwdAffirm)) {
			ToastManager.getInstance(context).show("两次输入的密码不一致");
			return;
		}
		if (TextUtils.isEmpty(nickname)) {
			ToastManager.getInstance(context).show("昵称不能为空");
			return;
		}
		// Arguments are passed as account, password, nickname. doInBackground reorders them to
		// account, nickname, password for doRegist.
		new UserTask("正在注册", true, null).execute(account, pwd, nickname);
	}

	/** 微博账号为 uid */
	private WeiboAuthListener weiboListener = new WeiboAuthListener() {

		@Override
		public void onComplete(Bundle values) {
			// The Weibo uid from the parsed token is used as the account.
			new UserTask("正在登录", false, "300000002").execute(Oauth2AccessToken.parseAccessToken(values).getUid());
		}

		@Override
		public void onWeiboException(WeiboException e) {
			ToastManager.getInstance(context).show("微博授权失败");
		}

		@Override
		public void onCancel() {
		}
	};

	@Override
	public void onReq(BaseReq req) {
	}

	/** 微信授权码，由 UserTask 换取 openid */
	@Override
	public void onResp(BaseResp resp) {
		// Only a successful response starts a login. Denied or cancelled replies are ignored
		// without a message.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			new UserTask("正在登录", false, "300000001").execute(((SendAuth.Resp) resp).code);
		}
	}

	/**
	 * 登录（账号、密码）、注册（账号、密码、昵称，连同首次使用时填写的年龄、性别、职业）
	 * 或第三方登录（platform：300000003 QQ、300000002 微博、300000001 微信；账号，微信为授权码）
	 */
	private class UserTask extends AsyncTask<String, Void, UserMsg> {
		private String message;
		private boolean register;
		/**
		 * Null for an app account. Otherwise the third-party platform code, which also selects the
		 * branch in doInBackground.
		 */
		private String platform;

		UserTask(String message, boolean register, String platform) {
			this.message = message;
			this.register = register;
			this.platform = platform;
		}

		@Override
		protected void onPreExecute() {
			// Each task replaces the activity's progressUtils field, and onPostExecute dismisses
			// that same field.
			progressUtils = new ProgressUtils(context);
			progressUtils.setMessage(message);
			progressUtils.setCanceledOnTouchOutside(false);
			progressUtils.show();
		}

		@Override
		protected UserMsg doInBackground(String... params) {
			try {
				PreManager pm = PreManager.instance();
				// Third-party branch: params[0] is the openid, uid or WeChat code. Age, gender and
				// profession from the local settings are sent with it, and the other fields are
				// fixed values.
				if (platform != null) {
					String account = params[0];
					if (platform.equals("300000001")) {
						account = new JSONObject((String) SleepNet.instance().getAccessToken(context, account,
								"YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET", "authorization_code")).getString("openid");
					}
					return JsonHelper.instance().saveThirdPartyUserInfo(platform, account, "", "",
							String.valueOf(pm.getUserAge(context)), pm.getUserGender(context),
							String.valueOf(pm.getUserProfession(context)), "0", "");
				}
				if (!register) {
					return JsonHelper.instance().login(context, params[0], params[1]);
				}
				return JsonHelper.instance().doRegist(context, params[0], params[2], params[1],
						String.valueOf(pm.getUserAge(context)), pm.getUserGender(context),
						String.valueOf(pm.getUserProfession(context)), "");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(UserMsg result) {
			if (progressUtils != null) {
				progressUtils.dismiss();
			}
			// Three outcomes. A null result or response 0 means a network failure. A missing
			// int_id shows the server's msg, or a generic failure text when msg is empty. Anything
			// else counts as success.
			if (result == null || result.response == 0) {
				ToastManager.getInstance(context).show("网络连接失败，请稍后再试");
			} else if (TextUtils.isEmpty(result.int_id)) {
				// 没有返回用户时显示服务器的说明
				ToastManager.getInstance(context).show(TextUtils.isEmpty(result.msg)
						? (register ? "注册失败" : "登录失败") : result.msg);
			} else {
				if (register) {
					// The registration flag is saved only after a successful registration.
					PreManager.instance().saveIsRegisterSuccess(context, true);
				}
				loginSuccess(result, register);
			}
		}
	}

	/**
	 * 保存登录信息，登录聊天服务器，通知各界面，返回
	 */
	private void loginSuccess(UserMsg user, boolean register) {
		PreManager pm = PreManager.instance();
		pm.saveIsLogin(context, true);
		pm.saveUserId(context, user.int_id);
		// Missing server fields are stored as empty strings instead of null.
		pm.saveUserNickname(context, user.nickname == null ? "" : user.nickname);
		pm.saveUserProfileUrl(context, user.profile == null ? "" : user.profile);
		pm.saveUserProfileKey(context, user.profile_key == null ? "" : user.profile_key);
		// Gender and age are only overwritten when the server sends a non-empty value.
		if (!TextUtils.isEmpty(user.gender)) {
			pm.saveUserGender(context, user.gender);
		}
		if (!TextUtils.isEmpty(user.age)) {
			pm.saveUserAge(context, user.age);
		}
		try {
			// A null or non-numeric occupation makes parseInt throw, and the local setting is
			// kept.
			pm.saveUserProfession(context, Integer.parseInt(user.occupation));
		} catch (NumberFormatException e) {
			// 没有职业时保留本地的设置
		}
		// 绑定状态至少 4 位：微博、微信、QQ、手机
		pm.savePlatformBoundMsg(context, user.bound_msg != null && user.bound_msg.length() >= 4
				? user.bound_msg : "0000");
		// Only "1" means hidden, and any other value, including null, saves false.
		pm.saveUserHide(context, "1".equals(user.hiding));

		// 聊天账号为用户 id
		EMChatManager.getInstance().login(user.int_id, "YOUR_CHAT_PASSWORD", new EMCallBack() {

			@Override
			public void onSuccess() {
				// Conversations are loaded only after the chat login succeeds. A chat failure is
				// only printed and does not undo the app login.
				EMChatManager.getInstance().loadAllConversations();
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				System.out.println("登录聊天服务器失败！");
			}
		});

		// Runs straight after the chat login is started, without waiting for its result.
		ToastManager.getInstance(context).show(register ? "注册成功" : "登录成功");
		sendBroadcast(new Intent("com.action.change.LOGIN_SUCCESS"));
		MainActivity mainActivity = MyApplication.instance().getMainActivity();
		if (mainActivity != null) {
			// MainActivity, when it exists, is also told through its handler.
			mainActivity.mHandler.sendEmptyMessage(MainActivity.REQUEST_GOTO_LOGIN_RETURN);
		}
		if (isGotoPublish) {
			// The publish screen is started before this one finishes, so the user goes straight on
			// to it.
			startActivity(new Intent(this, PublishAudioActivity.class));
		}
		// RESULT_OK tells the screen that started this one that login or registration succeeded.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * 上传用户设置的入睡、起床时间。设置界面在保存新时间之前调用，
	 * 所以等当前的点击处理完（新时间已保存）再读取并上传。
	 */
	public static void uploadSleepTimeSetting(Context ctx) {
		// The application context keeps the posted Runnable and thread from holding the calling
		// screen.
		final Context context = ctx.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The values are read on the main thread once the current click handling has
				// finished, then handed to the thread in a final array.
				final NameValuePair[] values = {
						new NameValuePair("my_int_id", PreManager.instance().getUserId(context)),
						new NameValuePair("sleep_time_setting",
								PreManager.instance().getSleepTime_Setting(context)),
						new NameValuePair("getup_time_setting",
								PreManager.instance().getGetupTime_Setting(context)) };
				new Thread() {
					@Override
					public void run() {
						try {
							// The network call runs on a background thread. Only IOException is
							// caught, and the reply is printed.
							String result = SleepNet.instance().post(
									Constant.serverUrl() + "/orangesleep/upload_sleep_setting.php", values);
							System.out.println("上传睡眠时间设置：" + result);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
	}
}
