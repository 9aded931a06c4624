/*
 * Shows a paged ranking of friends' sleep data for one date, and lets a logged-in user link Weibo,
 * WeChat, QQ or a phone number so that friends can be found. The list loads ten entries per page
 * through SleepDataProClass. Pulling down reloads page one, and pulling up appends the next page
 * until the page count from the server is reached; a broadcast can switch the date. Weibo and QQ
 * linking end in threadPlatformBound, and contact access ends in uploadContactNumber; both post to
 * the server and reload page one. Background callbacks hand UI work to mHandler, whose message
 * codes start QQ binding, dismiss the progress dialog or refresh the login view.
 */
package com.ixsania.sleep.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.widget.LoginButton;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ixsania.sleep.AccessTokenKeeper;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.HomePageActivity;
import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.activity.PhoneBoundActivity;
import com.ixsania.sleep.activity.ResultActivity;
import com.ixsania.sleep.activity.UserSearchActivity;
import com.ixsania.sleep.adapter.RankingAdapter;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.WeiboFriendsInfo;
import com.ixsania.sleep.net.JsonHelper;
import com.ixsania.sleep.net.SleepNet;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;
import com.ixsania.sleep.utils.ContactsUtils;
import com.ixsania.sleep.utils.HLog;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.SleepDataProClass;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UserManagerProcClass;
import com.ixsania.sleep.utils.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so the WeChat SDK can deliver requests and responses to onReq and
 * onResp. The host must be a MainActivity, because onAttach casts to it.
 */
public class FriendsSleepDataFragment extends Fragment implements View.OnClickListener, IWXAPIEventHandler {
	private RankingAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * Rows shown by the adapter. A refresh replaces this with a new list object, while paging
	 * appends to the current one.
	 */
	private ArrayList<FriendsNearbyInfo> mData = new ArrayList<FriendsNearbyInfo>();
	private RelativeLayout noLogin;
	private TextView noLoginText;
	private Button noLoginBtn;

	/**
	 * Read from PreManager in onActivityCreated and read again on every checkIsLogin.
	 */
	private boolean isLogin;
	/**
	 * Index into mData of the last tapped row, set by the item click listener.
	 */
	private int mPosition;
	/**
	 * Registered in onActivityCreated and unregistered in onDestroyView, so the two calls must
	 * stay paired.
	 */
	MyReceiver myReceiver;

	private LoginButton btn_bound_weibo;// 微博
	private ImageButton btn_bound_weixin;// 微信
	private ImageButton btn_bound_qq;// QQ
	private ImageButton btn_bound_phone;// 手机
	private TextView tv_boundstate_weibo;// 微博状态
	private TextView tv_boundstate_weixin;// 微信状态
	private TextView tv_boundstate_qq;// QQ状态
	private TextView tv_boundstate_phone;// 手机状态
	private LinearLayout layout_bound_weixin;// 微信
	private LinearLayout layout_bound_qq;// QQ
	private LinearLayout layout_bound_phone;// 手机

	private MainActivity activity;
	private WeiboAuth.AuthInfo authInfo;// 授权对象
	private Oauth2AccessToken mAccessToken;// 授权对象
	private AuthListener mLoginWeiboListener = new AuthListener();
	private LogOutRequestListener mLogoutRequestListener = new LogOutRequestListener();
	private MyDialog contactAccessDialog;// 获取手机通讯录的授权窗口
	private long uid;
	private User user;
	private IWXAPI wxapi;
	/**
	 * These three are static so the static initQQOpenidAndToken can write them. They are shared by
	 * every instance of this fragment, and mTencent is created only on the first
	 * initThreadBoundData.
	 */
	private static Tencent mTencent;
	private static String token;
	private static String openId;
	private UserInfo mQQUserInfo;
	/**
	 * User id sent with every ranking request.
	 */
	private String my_int_id;
	/**
	 * Date used by resume, pull-down and pull-up. It is set in onActivityCreated and replaced by
	 * MyReceiver.
	 */
	private String date_of_data;
	/**
	 * Next page number to request. getFriendsSleepData sends the current value and then increments
	 * it, so after page 1 is requested this holds 2. Callers reset it to 1 before a refresh.
	 */
	private int friendDataPage;
	/**
	 * Page count from the last successful response, compared with friendDataPage to decide whether
	 * pull-up stays enabled.
	 */
	private int totalPage;// 排名总页数
	private LayoutInflater mInflater;
	/**
	 * Footer with the platform link buttons and header shown when there are no friends; both are
	 * added and removed at run time.
	 */
	private View viewBound;
	private View viewNofriend;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Kept because initView inflates the header and footer later, after the view exists.
		mInflater = inflater;
		// This runs before onActivityCreated creates the dialog. On a first creation
		// contactAccessDialog is still null, so the register-success flag stays set.
		checkPhoneRegister();
		return inflater.inflate(R.layout.tab_friends_ranking, null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the hosting activity is not a MainActivity.
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerReceiver();
		// Must be read before initView, which uses it to show the not-logged-in panel.
		isLogin = PreManager.instance().getIsLogin(getActivity());
		my_int_id = PreManager.instance().getUserId(
				getActivity().getApplicationContext());
		// Must run before initThreadBoundData, which needs btn_bound_weibo found here, and before
		// the adapter is set on mListView.
		initView();
		initThreadBoundData();
		initContactAccessDialog();
		// If parsing throws, date keeps its previous value. The ranking date is also the one that
		// resuming and pulling ask for until a date is broadcast.
		try {

			// 获取今天的日期
			date = DataUtils.getRecordDate(new Date());
			date_of_data = date = DataUtils.getRankDate(getActivity()
					.getApplicationContext(), date);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// Passes true as the adapter's third argument. mData is handed over, but later refreshes
		// call setData because mData may be replaced.
		mAdapter = new RankingAdapter(getActivity(), mData, true);
		mListView.setAdapter(mAdapter);

		// BOTH enables pull-down and pull-up. Paging narrows this to pull-down once the last page
		// is loaded.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						friendDataPage = 1;
						getFriendsSleepData(my_int_id, date_of_data,
								true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Requests only while pages remain. For example, with totalPage 3 and
						// friendDataPage 4 after the third page, nothing is requested.
						if (friendDataPage <= totalPage) {
							getFriendsSleepData(my_int_id,
									date_of_data, false);
						}
					}

				});
		// Posts setRefreshing to run 100 ms later on this thread's looper instead of calling it
		// during setup.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setRefreshing();

			}
		}, 100);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads page one. checkIsLogin then runs at once on the current mData, and
		// runs again through message 4 when the response arrives.
		friendDataPage = 1;
		getFriendsSleepData(my_int_id, date_of_data, true);
		checkIsLogin();
		// Refreshes the link buttons from the stored flag string, which threadPlatformBound may
		// have changed.
		getPlatformBoundState();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with registerReceiver. Because this follows the view lifecycle, each recreated
		// view registers a new receiver.
		getActivity().unregisterReceiver(myReceiver);
	}

	private void registerReceiver() {
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		// The sender must use this exact action string for MyReceiver to reload.
		filter.addAction("com.action.date.GET_SLEEP_DATA");
		getActivity().registerReceiver(myReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		// Handles the contact-access dialog buttons and the header and footer buttons. The
		// platform link buttons use PlatformBoundOnClick instead.
		switch (v.getId()) {
		// 同意
		case R.id.btn_bound_phone_agree:
			contactAccessDialog.dismiss();
			// This progress dialog is dismissed by message 3 from either upload callback.
			pb = new ProgressUtils(getActivity());
			pb.setMessage("正在处理");
			pb.show();
			isAfterBoundRefresh = true;
			ArrayList<String> contacts = ContactsUtils
					.getContactsPhoneNumber(getActivity());
			// Uploads only when a contact list came back, sending its size and the numbers.
			if (contacts != null) {
				uploadContactNumber(
						PreManager.instance().getUserId(getActivity()),
						contacts.size(), contacts);
			}
			break;
		// 不同意
		case R.id.btn_bound_phone_disagree:
			if (contactAccessDialog != null) {
				contactAccessDialog.dismiss();
			}
			break;
		// 添加好友
		case R.id.btn_add_friend:
			startActivity(new Intent(getActivity(), UserSearchActivity.class));
			break;

		// 没有朋友跳转到添加朋友页面
		case R.id.btn_noresult_friend:
			// When logged in, search opens only if there are no friends. When logged out,
			// LoginActivity starts through the host activity with request code 1, so the result
			// reaches the activity.
			if (isLogin) {
				if (mData == null || mData.size() == 0) {
					startActivity(new Intent(getActivity(),
							UserSearchActivity.class));
				}
			} else {
				getActivity().startActivityForResult(
						new Intent(getActivity(), LoginActivity.class), 1);
			}

			break;
		default:
			break;
		}
	}

	private void initThreadBoundData() {
		// Weibo permission scopes, joined by commas into one string.
		String scope = "email,direct_messages_read,direct_messages_write," +
				"friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
				"follow_app_official_microblog," + "invitation_write";
		authInfo = new WeiboAuth.AuthInfo(getActivity(), "YOUR_WEIBO_APP_KEY",
				"http://www.sina.com", scope);
		// The LoginButton runs Weibo authorization itself and reports to mLoginWeiboListener.
		btn_bound_weibo.setWeiboAuthInfo(authInfo, mLoginWeiboListener);

		// Created once for the process, because the field is static.
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
		}

		wxapi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WEIXIN_APP_ID", false);
		// Only when WeChat is installed, the app is registered and the launching intent is handed
		// to the SDK, which passes any WeChat request or response in it to onReq or onResp.
		if (wxapi.isWXAppInstalled()) {
			wxapi.registerApp("YOUR_WEIXIN_APP_ID");
			wxapi.handleIntent(getActivity().getIntent(), this);
		}
	}

	private void initView() {
		// 获取排行列表控件
		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.lv_friends_ranking);
		noLogin = (RelativeLayout) getView().findViewById(
				R.id.layout_noresult_friend);
		noLoginText = (TextView) getView().findViewById(R.id.tv_noresult_friend);
		noLoginBtn = (Button) getView().findViewById(
				R.id.btn_noresult_friend);

		noLoginBtn.setOnClickListener(this);

		if (!isLogin) {
			noLogin.setVisibility(View.VISIBLE);
		}
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Row 0 is treated as a header and ignored, so data rows are shifted by
						// one. For example, tapping position 1 opens mData.get(0).
						if (position > 0) {
							mPosition = position - 1;
							FriendsNearbyInfo mInfo = mData.get(position - 1);
							Intent intent = new Intent();
							// Stores the tapped entry on the application object and passes its
							// int_id as the target_int_id extra.
							MyApplication.instance().setCurrentSendFriend(mInfo);
							intent.setClass(getActivity(), HomePageActivity.class);
							intent.putExtra("target_int_id", mInfo.int_id);
							startActivity(intent);
						}
					}
				});

		// Inflated without a parent so that checkIsLogin and the paging code can add them to the
		// list and remove them as header and footer.
		viewBound = mInflater.inflate(R.layout.layout_bound_footer, null);
		viewNofriend = mInflater.inflate(R.layout.layout_nofriend_header, null);
		btn_bound_weibo = (LoginButton) viewBound.findViewById(R.id.btn_bound_weibo);
		btn_bound_weixin = (ImageButton) viewBound.findViewById(R.id.btn_bound_weixin);
		btn_bound_qq = (ImageButton) viewBound.findViewById(R.id.btn_bound_qq);
		btn_bound_phone = (ImageButton) viewBound.findViewById(R.id.btn_bound_phone);
		tv_boundstate_weibo = (TextView) viewBound.findViewById(R.id.tv_boundstate_weibo);
		tv_boundstate_weixin = (TextView) viewBound.findViewById(R.id.tv_boundstate_weixin);
		tv_boundstate_qq = (TextView) viewBound.findViewById(R.id.tv_boundstate_qq);
		tv_boundstate_phone = (TextView) viewBound.findViewById(R.id.tv_boundstate_phone);
		layout_bound_weixin = (LinearLayout) viewBound.findViewById(R.id.layout_bound_weixin);
		layout_bound_qq = (LinearLayout) viewBound.findViewById(R.id.layout_bound_qq);
		layout_bound_phone = (LinearLayout) viewBound.findViewById(R.id.layout_bound_phone);

		//绑定的点击事件
		btn_bound_weixin.setOnClickListener(new PlatformBoundOnClick("300000001", true));
		btn_bound_qq.setOnClickListener(new PlatformBoundOnClick("300000003", true));
		btn_bound_phone.setOnClickListener(new PlatformBoundOnClick("300000000", false));

		layout_bound_weixin.setOnClickListener(new PlatformBoundOnClick("300000001", true));
		layout_bound_qq.setOnClickListener(new PlatformBoundOnClick("300000003", true));
		layout_bound_phone.setOnClickListener(new PlatformBoundOnClick("300000000", false));

		viewBound.findViewById(R.id.btn_add_friend).setOnClickListener(this);

	}

	/**
	 * 获取已经绑定 的平台信息，如果绑定成功设置按钮为已绑定，已经绑定的按钮不能点击
	 */
	private void getPlatformBoundState() {
		// Each character is one flag, with "1" meaning linked: index 0 is Weibo, 1 is WeChat, 2 is
		// QQ, and everything from index 3 is phone. For example, "1010" shows Weibo and QQ as
		// linked. The phone flag counts only when the remaining text is exactly "1", and the
		// string needs at least three characters or substring throws.
		String boundMsg = PreManager.instance().getPlatformBoundMsg(
				getActivity().getApplicationContext());
		if (boundMsg.substring(0, 1).equals("1")) {
			btn_bound_weibo
					.setBackgroundResource(R.drawable.iv_bound_xinglang);
			// A linked platform's button is made unclickable. Weibo has only its button toggled,
			// since it has no wrapping layout here.
			btn_bound_weibo.setClickable(false);
			tv_boundstate_weibo.setText("已绑定");
		} else {
			btn_bound_weibo
					.setBackgroundResource(R.drawable.iv_bound_xinglang_gray);
			btn_bound_weibo.setClickable(true);
			tv_boundstate_weibo.setText("未绑定");
		}
		if (boundMsg.substring(1, 2).equals("1")) {
			btn_bound_weixin.setBackgroundResource(R.drawable.iv_bound_weixin);
			layout_bound_weixin.setClickable(false);
			btn_bound_weixin.setClickable(false);
			tv_boundstate_weixin.setText("已绑定");
		} else {
			btn_bound_weixin
					.setBackgroundResource(R.drawable.iv_bound_weixin_gray);
			layout_bound_weixin.setClickable(true);
			btn_bound_weixin.setClickable(true);
			tv_boundstate_weixin.setText("未绑定");
		}
		if (boundMsg.substring(2, 3).equals("1")) {
			btn_bound_qq.setBackgroundResource(R.drawable.iv_bound_qq);
			layout_bound_qq.setClickable(false);
			btn_bound_qq.setClickable(false);
			tv_boundstate_qq.setText("已绑定");
		} else {
			btn_bound_qq.setBackgroundResource(R.drawable.iv_bound_qq_gray);
			layout_bound_qq.setClickable(true);
			btn_bound_qq.setClickable(true);
			tv_boundstate_qq.setText("未绑定");
		}
		if (boundMsg.substring(3).equals("1")) {
			btn_bound_phone
					.setBackgroundResource(R.drawable.iv_bound_xiangchengphone);
			layout_bound_phone.setClickable(false);
			btn_bound_phone.setClickable(false);
			tv_boundstate_phone.setText("已绑定");
		} else {
			btn_bound_phone
					.setBackgroundResource(R.drawable.iv_bound_xiangchengphone_gray);
			layout_bound_phone.setClickable(true);
			btn_bound_phone.setClickable(true);
			tv_boundstate_phone.setText("未绑定");
		}
	}

	/**
	 * 获取手机通讯录之前的提示窗
	 */
	private void initContactAccessDialog() {
		// Built once per view creation. Both of its buttons route to this fragment's onClick.
		contactAccessDialog = new MyDialog(getActivity(), 0, 0,
				R.layout.dialog_contact_access, 0, Gravity.CENTER, 0.96f, 0.0f);
		contactAccessDialog.findViewById(R.id.btn_bound_phone_agree)
				.setOnClickListener(this);
		contactAccessDialog.findViewById(R.id.btn_bound_phone_disagree)
				.setOnClickListener(this);
		((TextView) contactAccessDialog.findViewById(R.id.tv_bound_reminder)).setText("绑定成功，是否允许香橙访问手机通讯录?");
	}

	/**
	 * 通过其他注册方式绑定手机进入回调类
	 *
	 * @throws ParseException
	 */
	public void PhoneBoundResult(String what) throws ParseException {
		// A null result shows nothing. Otherwise the text is toasted and the contact-access dialog
		// opens.
		if (what != null) {
			ToastManager.getInstance(activity).show(what);
			contactAccessDialog.show();
		}
	}

	/**
	 * 通过手机号码注册进行绑定时获取是否绑定成功
	 */
	private void checkPhoneRegister() {
		// Showing the dialog and clearing the flag happen together, so the dialog appears once for
		// each time the flag is set.
		if (PreManager.instance().getIsRegisterSuccess(activity)) {
			if (contactAccessDialog != null) {
				contactAccessDialog.show();
				PreManager.instance().saveIsRegisterSuccess(activity, false);
			}
		}
	}

	private void checkIsLogin() {
		// Login state is read again on each call, so a login made elsewhere shows up on the next
		// resume or refresh.
		isLogin = PreManager.instance().getIsLogin(activity);
		if (!isLogin) {
			noLogin.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			noLogin.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// With data, only the no-friends header is removed and the footer is left to the
			// paging code. With no data, both are removed and then added back, so each appears
			// exactly once however often this runs.
			if (mData.size() > 0) {
				mListView.getRefreshableView().removeHeaderView(viewNofriend);
			} else {
				mListView.getRefreshableView().removeHeaderView(viewNofriend);
				mListView.getRefreshableView().removeFooterView(viewBound);
				// Added as not selectable, so tapping the header or footer is not treated as a row
				// click.
				mListView.getRefreshableView().addHeaderView(viewNofriend, null,
						false);
				mListView.getRefreshableView().addFooterView(viewBound, null,
						false);

			}
		}
	}

	private ProgressUtils pb = null;// 用于显示加载框

	private void uploadContactNumber(String muid, int phoneNum,
			ArrayList<String> contactsNumber) {
		// The server gets the contact count as a string, the number list and the user id.
		InterFaceUtilsClass.AddFriendFromContectParamClass mAddFriendFromContectParamClass = new InterFaceUtilsClass.AddFriendFromContectParamClass();
		mAddFriendFromContectParamClass.friend_num = String.valueOf(phoneNum);
		mAddFriendFromContectParamClass.friendacc_x = contactsNumber;
		mAddFriendFromContectParamClass.my_int_id = muid;
		UserManagerProcClass mUserManagerProcClass = new UserManagerProcClass(
				getActivity());

		mUserManagerProcClass
				.AddFriendFromContect(
						mAddFriendFromContectParamClass,
						new InterFaceUtilsClass.InterfaceAddFriendFromContectCallBack() {

							@Override
							public void onSuccess(int iCode,
									InterFaceUtilsClass.FriendRstClass m_FriendRstClass) {
								// Dismisses progress through message 3 on the handler's thread,
								// then reloads page one for the date field.
								mHandler.sendEmptyMessage(3);
								ToastManager.getInstance(getActivity()).show(
										"上传通讯录好友成功");
								friendDataPage = 1;
								getFriendsSleepData(my_int_id, date, true);
							}

							@Override
							public void onError(int icode, String strErrMsg) {
								mHandler.sendEmptyMessage(3);
							}

						});
	}

	/**
	 * Sets the list's height to the total of every row's measured height plus the dividers between
	 * rows, so all rows show at once. For 3 rows of 100 px with a 2 px divider the height is 300 +
	 * 2 × 2 = 304. Each row is measured with unspecified size specs.
	 */
	public static void reSetListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Ranking date from onActivityCreated. The upload and bind callbacks reload with this value
	 * rather than with date_of_data.
	 */
	private String date = "";

	/**
	 * 获取朋友的当日睡眠数据
	 * 
	 * @param muid
	 *            用户id
	 */
	private void getFriendsSleepData(String muid, String date, final boolean refresh) {
		// Requests one page of ten entries. The page sent is friendDataPage, which is then
		// incremented, so the field always names the next page to fetch.
		InterFaceUtilsClass.GetFriendsSleepDataListParamClass mGetFriendsSleepDataListParamClass = new InterFaceUtilsClass.GetFriendsSleepDataListParamClass();
		mGetFriendsSleepDataListParamClass.my_int_id = muid;
		mGetFriendsSleepDataListParamClass.date_of_data = date;
		mGetFriendsSleepDataListParamClass.page = friendDataPage++;
		mGetFriendsSleepDataListParamClass.pagesize = 10;
		SleepDataProClass mSleepDataProClass = new SleepDataProClass(
				getActivity());
		mSleepDataProClass
				.DownloadFriendsRankList(
						mGetFriendsSleepDataListParamClass,
						new InterFaceUtilsClass.InterfaceFriendsSleepDataListCallBack() {

							@Override
							public void onSuccess(
									int iCode,
									List<InterFaceUtilsClass.FriendsSleepDataListParamClass> mParamClass,
									int num) {
								// The total page count is stored even when the list itself is
								// null.
								totalPage = num;
								if (mParamClass != null) {
									// Copies each server row into a FriendsNearbyInfo, field by
									// field.
									ArrayList<FriendsNearbyInfo> tempData = new ArrayList<FriendsNearbyInfo>();
									for (int i = 0; i < mParamClass.size(); i++) {
										FriendsNearbyInfo mInfo = new FriendsNearbyInfo();
										InterFaceUtilsClass.FriendsSleepDataListParamClass mParam = mParamClass
												.get(i);

										mInfo.int_id = mParam.int_id;
										mInfo.age = mParam.age;
										mInfo.gender = mParam.gender;
										mInfo.nickname = mParam.nickname;
										mInfo.occupation = mParam.occupation;
										mInfo.profile = mParam.profile;
										mInfo.profile_key = mParam.profile_key;
										mInfo.sleep = mParam.sleep;
										mInfo.profile_suolue = mParam.profile_suolue;
										mInfo.profile_key_suolue = mParam.profile_key_suolue;
										tempData.add(mInfo);
									}
									// A refresh replaces mData; a page load appends the new rows
									// after the existing ones.
									if (refresh) {
										mData = tempData;
									} else {
										mData.addAll(tempData);
									}

									mListView.onRefreshComplete();
									// When the next page number passes the total, pull-up is
									// switched off and the link footer is shown after the last
									// row. For example, with totalPage 2, after page 2
									// friendDataPage is 3, and 3 > 2. Otherwise pull-up stays on
									// and the footer is removed. Removing before adding keeps at
									// most one footer.
									if (friendDataPage > totalPage) {
										mListView
												.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
										mListView.getRefreshableView()
												.removeFooterView(viewBound);
										mListView.getRefreshableView()
												.addFooterView(viewBound, null,
														false);
									} else {
										mListView.setMode(PullToRefreshBase.Mode.BOTH);
										mListView.getRefreshableView()
												.removeFooterView(viewBound);
									}
									if (mData != null && mData.size() >= 0) {
										// Calls setData because mData may now be a different list
										// object from the one the adapter holds.
										mAdapter.setData(mData);
										mAdapter.notifyDataSetChanged();

									}
								}
								// Message 4 runs checkIsLogin, which arranges the header and
								// footer for the new mData size. It is sent even when the list was
								// null.
								mHandler.sendEmptyMessage(4);
							}

							@Override
							public void onError(int icode, String strErrMsg) {
								mListView.onRefreshComplete();
								// A failed refresh leaves the counter at 2 from its reset to 1,
								// which is the right next page for pull-up.
								if (!refresh) {
									friendDataPage--;// 没取到的这一页下次上拉再取
								}
							}
						});
	}

	// 是否在绑定后刷新数据
	private boolean isAfterBoundRefresh = false;
	/**
	 * Platform code of the bind in progress. It is set just before threadPlatformBound, and its
	 * success callback reads it to choose which flag to set. It is separate from the field of the
	 * same name in PlatformBoundOnClick.
	 */
	private String platform = null;
	// 绑定OnClick类 isOtherPlatform告知是否是其他平台的绑定
	public class PlatformBoundOnClick implements View.OnClickListener {
		private String platform = null;
		private boolean isOtherPlatform = true;

		public PlatformBoundOnClick(String platform, boolean isOtherPlatform) {
			this.isOtherPlatform = isOtherPlatform;
			this.platform = platform;
		}

		@Override
		public void onClick(View v) {
			if (isOtherPlatform) {
				if (platform.equals("300000002")) {
					// 微博绑定由 LoginButton 处理
				} else if (platform.equals("300000001")) {
					// Sends a WeChat auth request for the snsapi_userinfo scope. A response is
					// processed by onResp when its intent passes through handleIntent.
					SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "wechat_sdk_demo_test";
					wxapi.sendReq(req);
					// The install check runs after sendReq, so the request is always attempted and
					// the toast only explains a missing client.
					if (!wxapi.isWXAppInstalled()) {
						ToastManager.getInstance(getActivity()).show(
								"请先安装微信客户端");
					}
				} else if (platform.equals("300000003")) {
					QQ_Login();
				}
			} else {
				// Opens the phone-binding screen for a result with request code 1111.
				startActivityForResult(new Intent(getActivity(),
						PhoneBoundActivity.class), 1111);
			}

		}

	}

	/**
	 * Uses the looper of the thread that creates the fragment, so SDK and network callbacks post
	 * here to reach views. The codes are 1 for the QQ profile, 2 for the avatar bitmap, 3 to
	 * dismiss progress and 4 to refresh the login view.
	 */
	Handler mHandler = new Handler() {
		private JSONObject response;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				response = (JSONObject) msg.obj;
				// A profile that has a nickname starts QQ binding, with the openid as the external
				// account and an empty friend list.
				if (response.has("nickname")) {
					try {
						String user_icon_url = null;
						if (response.has("figureurl")) {
							user_icon_url = response.getString("figureurl_qq_2");
						}
						String target_int_id = PreManager.instance()
								.getUserId(
										getActivity().getApplicationContext());
						// Must be set before threadPlatformBound, because its success callback
						// reads this field rather than its argument.
						platform = "300000003";
						if (!TextUtils.isEmpty(target_int_id)
								&& !TextUtils.isEmpty(platform)) {
							threadPlatformBound(target_int_id, platform,
									openId, 0, new ArrayList<String>());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (msg.what == 2) {
				Bitmap icon = (Bitmap) msg.obj;
			} else if (msg.what == 3) {
				// Clearing pb lets later checks see that no dialog is open.
				if (pb != null && pb.isShowing()) {
					pb.dismiss();
					pb = null;
				}

			} else if (msg.what == 4) {
				checkIsLogin();
			}
		}

	};

	/**
	 * Reloads page 1 for the date in the "date_of_date" extra whenever that action is broadcast,
	 * and keeps that date for pull-to-refresh and paging.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.action.date.GET_SLEEP_DATA")) {

				// If the extra is missing, getStringExtra returns null and both the request and
				// date_of_data use null.
				String date_of_date = date_of_data = intent.getStringExtra("date_of_date");
				friendDataPage = 1;
				getFriendsSleepData(my_int_id, date_of_date, true);

			}
		}

	}

	/**
	 * Runs after a QQ login. initQQOpenidAndToken must run first because it fills token and
	 * openId, which the next calls read. updateUserInfo leads to binding through message 1.
	 */
	IUiListener loginQQListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:"
					+ SystemClock.elapsedRealtime());
			initQQOpenidAndToken(values);
			updateUserInfo();
			getOpenId(token);
			getQQFriends(token, "YOUR_QQ_APP_ID", openId);
		}
	};

	private void QQ_Login() {
		// With an existing session, a tap logs out instead. updateUserInfo then fetches only while
		// the session is still valid.
		if (!mTencent.isSessionValid()) {
			mTencent.login(getActivity(), "all", loginQQListener);
		} else {
			mTencent.logout(getActivity());
			updateUserInfo();
		}
	}

	/**
	 * 用于获取qq登录的信息
	 * 
	 * @param jsonObject
	 */
	public static void initQQOpenidAndToken(JSONObject jsonObject) {
		try {
			token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows pb if one exists and is hidden, runs a background step that returns null, then
	 * dismisses through message 3 and toasts any non-null result.
	 */
	private void getQQOpenId(final String access_token) {
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (pb != null && !pb.isShowing()) {
					pb.show();
				}
			}

			@Override
			protected Object doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				mHandler.sendEmptyMessage(3);
				if (result != null) {
					Toast.makeText(getActivity(), result.toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		};
		task.execute();
	}

	/**
	 * Fetches the QQ profile only while a session is valid. On completion the JSON goes to message
	 * 1, and a separate thread loads the figureurl_qq_2 image and posts it as message 2.
	 */
	private void updateUserInfo() {
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 1;
					mHandler.sendMessage(msg);
					new Thread() {

						@Override
						public void run() {
							// The bitmap load runs on its own thread, and its result returns
							// through the handler. If the key is missing, a null bitmap is posted.
							JSONObject json = (JSONObject) response;
							if (json.has("figureurl")) {
								Bitmap bitmap = null;
								try {
									bitmap = Util
											.getbitmap(json
													.getString("figureurl_qq_2"));
								} catch (JSONException e) {

								}
								Message msg = new Message();
								msg.obj = bitmap;
								msg.what = 2;
								mHandler.sendMessage(msg);
							}
						}

					}.start();
				}

				@Override
				public void onCancel() {

				}
			};
			mQQUserInfo = new UserInfo(getActivity(),
					mTencent.getQQToken());
			mQQUserInfo.getUserInfo(listener);

		}
	}

	/**
	 * Calls SleepNet on a background thread. Nothing is returned to the UI, and I/O failures are
	 * only printed.
	 */
	private void getOpenId(final String access_token) {
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... params) {
				try {
					SleepNet.instance().getQQOpenId(getActivity(),
							access_token);
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}
		};
		task.execute();
	}

	/**
	 * Sends the QQ token, app key and openid on a background thread. The result is not used, and
	 * I/O failures are only printed.
	 */
	private void getQQFriends(final String access_token, final String oauth_consumer_key,
			final String openid) {
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... params) {
				try {
					SleepNet.instance().getQQFriends(getActivity(),
							access_token, oauth_consumer_key, openid);
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}
		};
		task.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every result to the Weibo LoginButton first. Then request 10100 with result 10101
		// hands the login data to loginQQListener, and request 10102 with result 10101 refetches
		// the QQ profile.
		System.out.println("weibo-----微博绑定授权Activity，调用函数");
		if (btn_bound_weibo != null && btn_bound_weibo instanceof LoginButton)
			btn_bound_weibo.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10100) {
			if (resultCode == 10101) {
				Tencent.handleResultData(data, loginQQListener);
			}
		} else if (requestCode == 10102) {
			if (resultCode == 10101) {
				updateUserInfo();
			}
		}
	}

	/**
	 * Public copy of the onActivityResult routing, for callers outside the fragment.
	 */
	public void getDataForWeiboBoundResult(int requestCode, int resultCode,
			Intent data) {
		System.out.println("weibo-----微博绑定授权Activity，调用函数");
		if (btn_bound_weibo != null && btn_bound_weibo instanceof LoginButton)
			btn_bound_weibo.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10100) {
			if (resultCode == 10101) {
				Tencent.handleResultData(data, loginQQListener);
			}
		} else if (requestCode == 10102) {
			if (resultCode == 10101) {
				updateUserInfo();
			}
		}
	}

	/**
	 * 微博监听登录信息
	 */
	private class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken != null && mAccessToken.isSessionValid()) {
				String date = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss").format(new Date(
						mAccessToken.getExpiresTime()));
				AccessTokenKeeper.writeAccessToken(getActivity()
						.getApplicationContext(), mAccessToken);
				System.out.println("weibo-------微博登录监听结果");
				getWeiboUserMsg();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getActivity(), "微博授权失败", Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getActivity(), "取消授权", Toast.LENGTH_SHORT).show();
		}

	}

	private void getWeiboUserMsg() {
		System.out.println("=========getWeiboUserMsg()===========");
		UsersAPI mUsersAPI = new UsersAPI(mAccessToken);
		// Long.parseLong throws NumberFormatException if the uid is not numeric.
		uid = Long.parseLong(mAccessToken.getUid());
		mUsersAPI.show(uid, mListener);
	}

	/**
	 * 新浪微博获取用户信息的回调监听类[获取用户信息]
	 */
	private RequestListener mListener = new RequestListener() {

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getActivity().getApplicationContext(), "获取用户信息失败",
					Toast.LENGTH_SHORT).show();
			System.out.println("weibo------获取用户信息失败");
		}

		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				user = User.parse(response);
				getWeiboFriends(mAccessToken.getToken(), uid);
			}
		}
	};

	/**
	 * Loads friend ids on a background thread. On success it binds Weibo with the uid as the
	 * external account and with the id list and its size. I/O errors give null, and nothing more
	 * happens.
	 */
	private void getWeiboFriends(final String access_token, final long uid) {
		AsyncTask<Void, Void, WeiboFriendsInfo> task = new AsyncTask<Void, Void, WeiboFriendsInfo>() {

			@Override
			protected WeiboFriendsInfo doInBackground(Void... params) {
				try {
					return JsonHelper.instance().getWeiboFriends(getActivity(),
							access_token, uid);
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(WeiboFriendsInfo result) {
				super.onPostExecute(result);
				if (result != null) {
					String target_int_id = PreManager.instance().getUserId(
							getActivity().getApplicationContext());
					platform = "300000002";
					System.out.println("weibo------获取微博好友成功");
					if (!TextUtils.isEmpty(target_int_id)
							&& !TextUtils.isEmpty(platform)) {
						threadPlatformBound(target_int_id, platform, uid + "",
								result.ids.size(), result.ids);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * 对某个平台进行绑定操作
	 * 
	 * @param target_int_id
	 * @param boundPlatform
	 *            300000002：微博，300000003：QQ，300000000：手机号码
	 */
	private void threadPlatformBound(String target_int_id, String boundPlatform,
			final String ext_acc, final int phoneNum,
			ArrayList<String> contactsNumber) {
		// Touching outside the dialog does not close it. It is dismissed by message 3 from either
		// callback.
		pb = new ProgressUtils(getActivity());
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("正在绑定，请稍后");
		pb.show();
		System.out.println("weibo threadPlatformBound()方法执行");
		InterFaceUtilsClass.OwerSaveOtherAccParamClass mOwerSaveOtherAccParamClass = new InterFaceUtilsClass.OwerSaveOtherAccParamClass();
		mOwerSaveOtherAccParamClass.friend_num = String.valueOf(phoneNum);
		mOwerSaveOtherAccParamClass.friendacc_x = contactsNumber;
		mOwerSaveOtherAccParamClass.my_ext_acc = ext_acc;
		mOwerSaveOtherAccParamClass.platform = boundPlatform;
		mOwerSaveOtherAccParamClass.target_int_id = target_int_id;
		UserManagerProcClass mUserManagerProcClass = new UserManagerProcClass(
				getActivity());
		mUserManagerProcClass
				.OwerSaveOtherAcc(
						mOwerSaveOtherAccParamClass,
						new InterFaceUtilsClass.InterfaceOwerSaveOtherAccURLCallBack() {

							@Override
							public void onSuccess(int iCode, String iSum) {
								mHandler.sendEmptyMessage(3);
								friendDataPage = 1;
								getFriendsSleepData(my_int_id, date, true);
								String boundState = PreManager.instance()
										.getPlatformBoundMsg(
												getActivity()
														.getApplicationContext());
								String boundMsg = "";
								if (platform.equals("300000002")) {
									boundMsg = "1" + boundState.substring(1);
									btn_bound_weibo
											.setBackgroundResource(R.drawable.iv_bound_xinglang);
									btn_bound_weibo.setClickable(false);
									tv_boundstate_weibo.setText("已绑定");
								} else if (platform.equals("300000003")) {
									boundMsg = boundState.substring(0, 2) + "1"
											+ boundState.substring(3);
									btn_bound_qq
											.setBackgroundResource(R.drawable.iv_bound_qq);
									layout_bound_qq.setClickable(false);
									btn_bound_qq.setClickable(false);
									tv_boundstate_qq.setText("已绑定");
								} else if (platform.equals("300000000")) {
									// Only the stored phone flag changes here. The phone button is
									// updated on the next getPlatformBoundState.
									boundMsg = boundState.substring(0, 3) + "1";
								}
								System.out.println("weibo bound---boundMsg="
										+ boundState);
								System.out.println("weibo bound---new boundMsg="
										+ boundMsg);
								PreManager.instance().savePlatformBoundMsg(
										getActivity()
												.getApplicationContext(),
										boundMsg);
								ToastManager.getInstance(getActivity()).show(
										"绑定成功");
								Intent intent = new Intent();
								intent.setAction("com.action.change.BOUND_SUCCESS");
								// Announces the bind with the com.action.change.BOUND_SUCCESS
								// broadcast.
								getActivity().sendBroadcast(intent);
							}

							@Override
							public void onError(int icode, String strErrMsg) {
								mHandler.sendEmptyMessage(3);
								ToastManager.getInstance(getActivity()).show(
										strErrMsg);
							}
						});
	}

	@Override
	public void onReq(BaseReq req) {

	}

	/**
	 * Starts ResultActivity with the given text in the "result" extra.
	 */
	private void goToResultActivity(String string) {
		Intent intent = new Intent(getActivity(), ResultActivity.class);
		intent.putExtra("result", string);
		startActivity(intent);
	}

	/**
	 * Ignores a null response or an empty JSON object and hands anything else to doComplete, which
	 * subclasses override. A response that is not a JSONObject throws on the cast. Errors and
	 * cancels dismiss Util's dialog.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				return;
			}
			doComplete(jsonResponse);
		}

		protected void doComplete(JSONObject values) {

			updateUserInfo();
		}

		@Override
		public void onError(UiError e) {
			Util.dismissDialog();
		}

		@Override
		public void onCancel() {
			Util.dismissDialog();
		}
	}

	/**
	 * When the response's "result" equals "true", ignoring case, clears the stored Weibo token and
	 * drops mAccessToken. Malformed JSON is only printed.
	 */
	private class LogOutRequestListener implements RequestListener {

		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject obj = new JSONObject(response);
					String value = obj.getString("result");
					if ("true".equalsIgnoreCase(value)) {
						AccessTokenKeeper.clear(getActivity());
						mAccessToken = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
		}
	}

	@Override
	public void onResp(BaseResp resp) {

		System.out.println("RankingFragmentdo-->onResp()");
		Bundle result = new Bundle();
		String code = "";
		// Only ERR_OK continues. The response is copied into a bundle to rebuild a SendAuth.Resp
		// and read the auth code, which is then exchanged for a token. Other codes are ignored.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			resp.toBundle(result);
			SendAuth.Resp sp = new SendAuth.Resp(result);
			code = sp.code;
			HLog.i("RankingFragment", "code received");
			getAccessToken(code);
			break;
		default:
			break;
		}
	}

	/**
	 * Exchanges the WeChat code with the authorization_code grant on a background thread. The
	 * parsed JSON is kept in the task's field rather than returned, so onPostExecute checks obj
	 * and shows it in ResultActivity on the main thread.
	 */
	private void getAccessToken(final String code) {
		HLog.i("RankingFragment", "do-->getAccessToken()");
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			JsonObject obj;

			@Override
			protected Object doInBackground(Void... params) {
				try {
					obj = (JsonObject) new JsonParser().parse((String) SleepNet.instance().getAccessToken(getActivity(),
							code, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET", "authorization_code"));
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (obj != null) {
					goToResultActivity(obj.toString());
				}
			}

		};
		task.execute();
	}
}
