/*
 * Shows the sleep ranking screen as a three-page ViewPager holding FriendsSleepDataFragment,
 * NearbySleepDataFragment and OccupationSleepDataFragment, with an orange tab label and a sliding
 * indicator image marking the selected page. On view creation it registers a broadcast receiver,
 * resolves the ranking date, the user's sleep length and the user id, builds the pager, and then
 * either asks MainActivity to upload today's record (logged in) or schedules a GET_SLEEP_DATA
 * broadcast carrying the date and sleep hours for the child pages (logged out). Two handlers split
 * the UI work: one only toggles the share button, the other handles QQ login results, dismisses
 * the progress dialog and sends the data broadcast. A login-success broadcast reruns the whole
 * setup, rebuilding the pager.
 */
package com.ixsania.sleep.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sina.weibo.sdk.widget.LoginButton;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.Tencent;
import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.R;
import com.ixsania.sleep.adapter.MyFragmentPagerAdapter;
import com.ixsania.sleep.adapter.RankingAdapter;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MyTabList;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.background.SleepResult;
import com.ixsania.sleep.fragment.FriendsSleepDataFragment;
import com.ixsania.sleep.fragment.NearbySleepDataFragment;
import com.ixsania.sleep.fragment.OccupationSleepDataFragment;
import com.ixsania.sleep.net.SleepNet;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UserManagerProcClass;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on Fragment lifecycle order: onAttach stores the MainActivity before onCreateView, which
 * uses it for the progress dialog and data loading; onDestroyView unregisters the receiver that
 * onCreateView registered.
 */
public class RankingFragment extends Fragment implements View.OnClickListener {
	private ImageButton ib_share;
	// 框架
	private View fragment_ranking;
	private RelativeLayout layout_title;

	private ViewPager mTabPager;
	private ImageView mTabImg;// 动画图片
	private TextView mTab1, mTab2, mTab3;// 三个标签
	private RelativeLayout mmTab1, mmTab2, mmTab3;

	/**
	 * Indicator offsets in pixels for pages 1 and 2, computed in onResume from the screen width;
	 * page 0 uses zero.
	 */
	private float one, two;
	private int zero = 0;
	/**
	 * Page index the indicator currently sits on; onPageSelected reads it as the animation's start
	 * point, then overwrites it with the new page.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int mPosition = 0;
	private boolean isLogin = false;

	private List<Fragment> fragments;

	private ImageButton btn_bound_weixin, btn_bound_qq, btn_bound_phone;
	private LoginButton btn_bound_weibo;
	private LinearLayout layout_bound_weixin, layout_bound_qq, layout_bound_phone;
	private CircleImageView user_icon;
	private TextView tv_boundstate_weixin, tv_boundstate_qq, tv_boundstate_weibo, tv_boundstate_phone;
	private RankingAdapter friendRankAdapter, nearbyRankAdapter;
	private ScrollView scrollview;

	private TextView occupationrank_username, occupationrank_age, occupationrank_gender, occupationrank_occupation,
			sleep_length_hour, sleep_length_minute, tv_rank_number, tv_total_number;

	/**
	 * Set in onAttach, so it is null before attachment; every data, preference and broadcast call
	 * here goes through it.
	 */
	private MainActivity activity;
	// 表示此时排行榜存入数据库的日期
	String date = "";
	// 用来记录每一个页面的关系类型
	private int relationType = 0;

	// 用来记录睡眠长度
	private String sleepLength;
	// 记录该用户的通信ID和坐标。
	private String my_int_id;
	private String huanxinID;
	private String longitude;
	private String latitude;
	private TextView nonetText;
	private RelativeLayout nonetLayout;
	TextView tv;

	MyReceiver myReceiver;

	/**
	 * Reacts to the two actions registered in registerReceiver: a bound-success jumps back to the
	 * first tab, and a login-success reloads the date, sleep length and pager from scratch.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.action.change.BOUND_SUCCESS")) {
				mmTab1.performClick();
			} else if (action.equals("com.action.change.LOGIN_SUCCESS")) {
				operatorData();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered on every view creation and paired with the unregister in onDestroyView, so
		// each view holds exactly one live receiver.
		registerReceiver();
		pb = new ProgressUtils(activity);
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("正在加载...");
		fragment_ranking = inflater.inflate(R.layout.fragment_ranking, null);
		layout_title = (RelativeLayout) fragment_ranking.findViewById(R.id.layout_title);

		// Builds the tabs and starts the download or upload before the view is returned, so the
		// pager's views exist when the posted message 4 later runs.
		operatorData();
		return fragment_ranking;
	}

	/**
	 * Shared by first creation and the login-success broadcast; a second call builds a new
	 * fragment list and a new adapter on the existing pager.
	 */
	private void operatorData() {
		try {
			// The ranking date is taken from the record date for now; the sleep length is read
			// with the raw date, then date is reformatted for display.
			date = DataUtils.getRankDate(getActivity().getApplicationContext(), DataUtils.getRecordDate(new Date()));
			sleepLength = DataUtils.getSleepLength(date, activity);
			date = SleepUtils.dateformat(date);
			my_int_id = PreManager.instance().getUserId(getActivity().getApplicationContext());

			initTabView();

			getData();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Kept in its own try so an upload check failure never stops the pager setup above, and a
		// ParseException above still lets the upload check run.
		try {
			initSleepDataUpload();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(myReceiver);

	}

	private ProgressUtils pb = null;

	/**
	 * Starts an upload through MainActivity only when the device is online, the user is logged in,
	 * and the day table has at least one row for the current ranking date whose record state is 4.
	 */
	private void initSleepDataUpload() throws Exception {
		String currentDay = DataUtils.getRankDate(getActivity().getApplicationContext(), DataUtils.getRecordDate(new Date()));

		if (SleepUtils.isConnect(activity) && PreManager.instance().getIsLogin(activity)) {
			PreManager.instance().getUserId(activity);
			List<SleepResult> data = getUploadData(currentDay);
			if (data.size() > 0) {
				activity.doUpload(currentDay);
			}
		}

	}

	/**
	 * Returns the day-table rows matching the given date with record state 4, ordered by date; an
	 * empty list means nothing is waiting, and the caller then skips the upload.
	 */
	private List<SleepResult> getUploadData(String currentDay) throws Exception {
		// 查询该日期下记录状态为4的数据
		MyDatabaseHelper myDatabaseHelper = MyDatabaseHelper.getInstance(getActivity().getApplicationContext());
		MytabOperate operate = new MytabOperate(myDatabaseHelper.getWritableDatabase(), "day");
		String[] columns = new String[] { MyTabList.TableDay.DATE.getColumn(), MyTabList.TableDay.RECORD_STATE.getColumn() };
		String selection = MyTabList.TableDay.DATE.getColumn() + "=? and " + MyTabList.TableDay.RECORD_STATE.getColumn() + "=?";
		String[] selectionArgs = new String[] { currentDay, "4" };
		String orderBy = MyTabList.TableDay.DATE.getColumn();

		return (List<SleepResult>) operate.query(columns, selection, selectionArgs, orderBy);
	}

	/**
	 * Refreshes the login flag and user id, then chooses by connectivity: offline shows the
	 * no-network banner and locks the tabs; online unlocks them and either uploads today's record
	 * (logged in) or downloads ranking data for the stored location (logged out).
	 */
	public void getData() throws ParseException {
		if (PreManager.instance().getIsLogin(activity)) {
			isLogin = true;
		} else {
			isLogin = false;
		}

		my_int_id = PreManager.instance().getUserId(activity);

		checkIsLogin();

		if (SleepUtils.isConnect(getActivity().getApplicationContext())) {
			nonetLayout.setVisibility(View.GONE);
			((MainActivity) getActivity()).updateInfoState();
			mmTab1.setClickable(true);
			mmTab2.setClickable(true);
			mmTab3.setClickable(true);

			String nowDate = DataUtils.getRecordDate(new Date());

			if (nowDate != null) {
				if (PreManager.instance().getIsLogin(activity)) {

					System.out.println("fragment开始上传数据*****上传日期:" + nowDate);
					uploadData(nowDate);
				} else {
					// The ranking date may differ from the record date, so the download uses
					// getRankDate rather than nowDate directly.
					String downloadDate = DataUtils.getRankDate(activity.getApplicationContext(), nowDate);
					SharedPreferences sp = getActivity().getSharedPreferences("user", Context.MODE_APPEND);
					// Saved coordinates under the user preferences; when none are stored, the
					// fixed fallback longitude and latitude are used.
					longitude = sp.getString("user_location_x", "104.070158");
					latitude = sp.getString("user_location_y", "30.548638");
					// Hyphens are stripped before the call, so a yyyy-MM-dd value arrives as
					// yyyyMMdd and doDownload reformats it again.
					doDownload(downloadDate.replaceAll("-", ""), longitude, latitude);

				}
			}
		} else {

			nonetLayout.setVisibility(View.VISIBLE);
			nonetText.setText(getResources().getString(R.string.no_net));
			mmTab1.setClickable(false);
			mmTab2.setClickable(false);
			mmTab3.setClickable(false);
		}

	}

	/**
	 * Same lockout as the offline branch of getData, but with the server-fault text, so the user
	 * can tell an unreachable server from no network.
	 */
	public void nonetShow() {
		nonetLayout.setVisibility(View.VISIBLE);
		nonetText.setText(getResources().getString(R.string.server_fault));
		mmTab1.setClickable(false);
		mmTab2.setClickable(false);
		mmTab3.setClickable(false);
	}

	// 上传数据
	private void uploadData(String nowDate) {
		System.out.println("上传日期：" + nowDate);
		activity.uploadData(nowDate);
	}

	/**
	 * Only controls the share button: what 0 hides it (INVISIBLE keeps its space in the layout),
	 * what 1 shows it.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				ib_share.setVisibility(View.INVISIBLE);
			} else if (msg.what == 1) {
				ib_share.setVisibility(View.VISIBLE);
			}
			// Returning false lets Handler's own handleMessage run as well, which here adds
			// nothing.
			return false;
		}
	});

	private String date_of_data;

	/**
	 * 记录数据日期，有网络时发送获取睡眠数据的广播
	 */
	public void doDownload(String date, String location_x, String location_y) {

		// The date is reformatted and stored in date_of_data, the field message 4 puts into the
		// broadcast; when offline the date is still stored but nothing is sent.
		date_of_data = SleepUtils.dateformat(date);
		System.out.println("开始下载 " + date_of_data + " " + location_x + " " + location_y);

		if (SleepUtils.isConnect(activity)) {

			// Message 4 makes mHandler broadcast the date and the rounded sleep hours. It is posted
			// through the pager, so it waits until the pager has laid out and created the three
			// tabs, whose receivers take the broadcast.
			mTabPager.post(new Runnable() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(4);
				}
			});
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails at once with ClassCastException if the host activity is not a
		// MainActivity.
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("返回登录code:" + "执行onresume");
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels;
		// Dividing by 3.53 rather than 3 sets each step slightly wider than a third of the screen;
		// on a 1080-pixel-wide display one is about 305.9 and two about 611.8.
		one = displayWidth / 3.53f;// 标签指示条每次移动的距离
		two = one * 2;

		if (PreManager.instance().getIsLogin(activity)) {
			isLogin = true;
		} else {
			isLogin = false;
		}

		my_int_id = PreManager.instance().getUserId(activity);

		checkIsLogin();
	}

	private void checkIsLogin() {

	}

	/**
	 * 初始化滑动条及其事件 主页初始化
	 */

	private void initTabView() {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mTabPager = (ViewPager) fragment_ranking.findViewById(R.id.tabpager);
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// A limit of 3 is above the two neighbours a three-page pager needs, so all three child
		// fragments stay created and can receive the GET_SLEEP_DATA broadcast.
		mTabPager.setOffscreenPageLimit(3);

		nonetLayout = (RelativeLayout) fragment_ranking.findViewById(R.id.nonet_layout);
		nonetText = (TextView) fragment_ranking.findViewById(R.id.nonet_text);

		mTab1 = (TextView) fragment_ranking.findViewById(R.id.tv_friends);
		mTab2 = (TextView) fragment_ranking.findViewById(R.id.tv_nearby);
		mTab3 = (TextView) fragment_ranking.findViewById(R.id.tv_occupation);

		mmTab1 = (RelativeLayout) fragment_ranking.findViewById(R.id.layout_friends);
		mmTab2 = (RelativeLayout) fragment_ranking.findViewById(R.id.layout_nearby);
		mmTab3 = (RelativeLayout) fragment_ranking.findViewById(R.id.layout_occupation);

		mTabImg = (ImageView) fragment_ranking.findViewById(R.id.img_tab_now);

		ib_share = (ImageButton) fragment_ranking.findViewById(R.id.ib_share);

		// Each header layout carries its fixed page index; getData and nonetShow toggle their
		// clickability to block tab changes while offline.
		mmTab1.setOnClickListener(new MyOnClickListener(0));
		mmTab2.setOnClickListener(new MyOnClickListener(1));
		mmTab3.setOnClickListener(new MyOnClickListener(2));

		// Sharing is delegated: the button only broadcasts SHARE_SHOOT and whoever registered for
		// that action does the work.
		ib_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setAction("com.action.share.SHARE_SHOOT");
				activity.sendBroadcast(it);
			}
		});

		fragments = new ArrayList<Fragment>();

		fragments.add(new FriendsSleepDataFragment());
		fragments.add(new NearbySleepDataFragment());
		fragments.add(new OccupationSleepDataFragment());
		// Uses the child fragment manager, which onDetach clears by reflection.
		mTabPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragments));
	}

	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// After switching the page, the share button is shown only for the third page, and
			// only when logged in with a network; otherwise the handler is not messaged at all
			// here, although onPageSelected also sets it.
			mTabPager.setCurrentItem(index);

			currIndex = index;

			if (isLogin && DataUtils.isNetExits(getActivity().getApplicationContext())) {
				if (index == 2) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Colours the selected label orange, the others shallow, sets the share button
			// (visible only on page 2 while logged in) and slides the indicator from the old
			// offset to the new one.
			Animation animation = null;

			int focusColor = getResources().getColor(R.color.orange);
			int nofocusColor = getResources().getColor(R.color.text_color_shallow);

			switch (position) {
			case 0:
				handler.sendEmptyMessage(0);
				mTab1.setTextColor(focusColor);
				mTab2.setTextColor(nofocusColor);
				mTab3.setTextColor(nofocusColor);

				// Returning to page 0 from page 0 leaves animation null, so nothing moves; for
				// pages 1 and 2, same-page selection animates from a position to itself, keeping
				// the indicator in place.
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				break;
			case 1:
				handler.sendEmptyMessage(0);
				mTab2.setTextColor(focusColor);
				mTab1.setTextColor(nofocusColor);
				mTab3.setTextColor(nofocusColor);

				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, one, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				break;
			case 2:
				if (isLogin) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
				mTab3.setTextColor(focusColor);
				mTab1.setTextColor(nofocusColor);
				mTab2.setTextColor(nofocusColor);

				if (currIndex == 0) {
					animation = new TranslateAnimation(zero, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, two, 0, 0);
				}
				break;

			}

			// Must be updated before the next selection so the next animation starts from this
			// page's offset.
			currIndex = position;
			if (animation != null) {
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(150);
				mTabImg.startAnimation(animation);
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// fragment 分离时通过反射重置 mChildFragmentManager
		try {
			// Clears the support Fragment's private child manager field after detaching; if the
			// field is missing or inaccessible in the library in use, detaching crashes with a
			// RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the saved bound-state string one character per platform: index 0 drives the Weibo
	 * button, 1 WeChat, 2 QQ and the rest the phone; a "1" shows the coloured icon, "已绑定" and
	 * disables clicking, anything else shows the grey icon and enables it. The string must have at
	 * least three characters or substring throws.
	 */
	private void getPlatformBoundState() {
		String msg = PreManager.instance().getPlatformBoundMsg(activity);
		if (msg.substring(0, 1).equals("1")) {
			btn_bound_weibo.setBackgroundResource(R.drawable.iv_bound_xinglang);
			btn_bound_weibo.setClickable(false);
			tv_boundstate_weibo.setText("已绑定");
		} else {
			btn_bound_weibo.setBackgroundResource(R.drawable.iv_bound_xinglang_gray);
			btn_bound_weibo.setClickable(true);
			tv_boundstate_weibo.setText("未绑定");
		}

		if (msg.substring(1, 2).equals("1")) {
			btn_bound_weixin.setBackgroundResource(R.drawable.iv_bound_weixin);
			layout_bound_weixin.setClickable(false);
			btn_bound_weixin.setClickable(false);
			tv_boundstate_weixin.setText("已绑定");

		} else {
			btn_bound_weixin.setBackgroundResource(R.drawable.iv_bound_weixin_gray);
			layout_bound_weixin.setClickable(true);
			btn_bound_weixin.setClickable(true);
			tv_boundstate_weixin.setText("未绑定");

		}

		if (msg.substring(2, 3).equals("1")) {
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

		// substring(3) takes everything after index 2, so the phone counts as bound only if
		// exactly "1" remains; a three-character string gives "" and shows unbound.
		if (msg.substring(3).equals("1")) {
			btn_bound_phone.setBackgroundResource(R.drawable.iv_bound_xiangchengphone);
			layout_bound_phone.setClickable(false);
			btn_bound_phone.setClickable(false);
			tv_boundstate_phone.setText("已绑定");
		} else {
			btn_bound_phone.setBackgroundResource(R.drawable.iv_bound_xiangchengphone_gray);
			layout_bound_phone.setClickable(true);
			btn_bound_phone.setClickable(true);
			tv_boundstate_phone.setText("未绑定");
		}
	}

	/**
	 * Fills the user's own occupation-ranking card from stored profile fields and loads the avatar
	 * by URL and key.
	 */
	private void setOccupationRanking() {
		occupationrank_username.setText(PreManager.instance().getUserNickname(activity));
		occupationrank_age
				.setText("年龄：" + SleepUtils.getBirthTime(String.valueOf(PreManager.instance().getUserAge(activity))));
		occupationrank_gender.setText("性别：" + getGender(String.valueOf(PreManager.instance().getUserGender(activity))));
		occupationrank_occupation
				.setText("职业：" + SleepUtils.getOccupation((String.valueOf(PreManager.instance().getUserProfession(activity)))));

		// sleepLength holds minutes, split into whole hours and remaining minutes; "450" shows 7
		// and 30. A null or non-numeric value throws NumberFormatException.
		sleep_length_hour.setText(String.valueOf(Integer.parseInt(sleepLength) / 60));
		sleep_length_minute.setText(String.valueOf(Integer.parseInt(sleepLength) % 60));

		String url = PreManager.instance().getUserProfileUrl(activity);
		String key = PreManager.instance().getUserProfileKey(activity);
		System.out.println("用户头像地址：" + url);
		ImageLoaderUtils.getInstance().displayImage(url, key, user_icon, ImageLoaderUtils.getOpthion());
	}

	/**
	 * Maps the stored gender codes "01" and "02" to display text; any other code, including an
	 * unset one, yields an empty string.
	 */
	private String getGender(String gender) {
		if (gender.equals("01")) {
			return "男";
		} else if (gender.equals("02")) {
			return "女";
		}
		return "";
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Sizes a ListView to show every row without scrolling, for use inside a ScrollView: each row
	 * is built and measured unconstrained, and the dividers between rows are added. Three rows of
	 * 100 pixels with 2-pixel dividers give 304.
	 */
	public static void reSetListViewHeight(ListView listView) {
		// 如果没有设置数据适配器，则不处理
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		// listAdapter.getCount()返回数据项的数目
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * Shows a blocking progress dialog, then asks UserManagerProcClass to link the external
	 * account to the given user id; both callbacks send message 3 to close the dialog.
	 */
	private void threadPlatformBound(final String target_int_id, final String platfrom, String my_ext_acc, int friend_num, ArrayList<String> friendacc_x) {
		pb = new ProgressUtils(activity);
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("正在绑定，请稍后");
		pb.show();
		System.out.println("weibo threadPlatformBound()方法执行");
		InterFaceUtilsClass.OwerSaveOtherAccParamClass owerSaveOtherAccParamClass = new InterFaceUtilsClass.OwerSaveOtherAccParamClass();
		owerSaveOtherAccParamClass.friend_num = String.valueOf(friend_num);
		owerSaveOtherAccParamClass.friendacc_x = friendacc_x;
		owerSaveOtherAccParamClass.my_ext_acc = my_ext_acc;
		owerSaveOtherAccParamClass.platform = platfrom;
		owerSaveOtherAccParamClass.target_int_id = target_int_id;

		UserManagerProcClass userManagerProcClass = new UserManagerProcClass(activity);

		userManagerProcClass.OwerSaveOtherAcc(owerSaveOtherAccParamClass, new InterFaceUtilsClass.InterfaceOwerSaveOtherAccURLCallBack() {
			@Override
			public void onSuccess(int iCode, String iSum) {
				// Closes the dialog first so it goes away even if the later UI updates throw.
				mHandler.sendEmptyMessage(3);
				String boundMsg = PreManager.instance().getPlatformBoundMsg(activity);
				String newBoundMsg = "";
				// Branches on the platform field, set by the QQ branch of mHandler, not the
				// platfrom parameter; "300000002" sets character 0 of the bound string,
				// "300000003" character 2, e.g. "0100" becomes "0110".
				if (platform.equals("300000002")) {
					newBoundMsg = "1" + boundMsg.substring(1);
					btn_bound_weibo.setBackgroundResource(R.drawable.iv_bound_xinglang);
					btn_bound_weibo.setClickable(false);
					tv_boundstate_weibo.setText("已绑定");
				} else if (platform.equals("300000003")) {
					newBoundMsg = boundMsg.substring(0, 2) + "1" + boundMsg.substring(3);
					btn_bound_qq.setBackgroundResource(R.drawable.iv_bound_qq);
					layout_bound_qq.setClickable(false);
					btn_bound_qq.setClickable(false);
					tv_boundstate_qq.setText("已绑定");

				} else if (platform.equals("300000000")) {
					// Rewrites the fourth character and drops anything after it, without touching
					// the phone button UI.
					newBoundMsg = boundMsg.substring(0, 3) + "1";
				}

				System.out.println("weibo bound---boundMsg=" + boundMsg);
				System.out.println("weibo bound---new boundMsg=" + newBoundMsg);

				PreManager.instance().savePlatformBoundMsg(activity, newBoundMsg);
				ToastManager.getInstance(activity).show("绑定成功");

				// Clicking the first tab selects the friends page and resets the share button.
				mmTab1.performClick();
			}

			@Override
			public void onError(int icode, String strErrMsg) {
				mHandler.sendEmptyMessage(3);
				ToastManager.getInstance(activity).show(strErrMsg);

			}
		});

	}

	private String platform = null;
	/* 定义一个Tencent全局变量 */
	private static Tencent mTencent;
	private UserInfo mQQUserInfo;
	private static String openId;// 用户的openId
	private static String token;// 用户的token

	/**
	 * Main-thread dispatcher: 1 handles a QQ user-info JSON object, 2 receives a bitmap, 3 closes
	 * the progress dialog if showing, 4 sends the sleep-data broadcast built from date_of_data and
	 * sleepLength.
	 */
	Handler mHandler = new Handler() {
		private JSONObject response;

		@Override
		public void handleMessage(Message msg) {
			/* QQ登录成功后的消息处理 */
			if (msg.what == 1) {
				// Only a response containing "nickname" starts a binding, using the static openId
				// with no friends list.
				response = (JSONObject) msg.obj;
				if (response.has("nickname")) {
					try {
						String userIcon = "";
						if (response.has("figureurl")) {
							// If "figureurl" exists but "figureurl_qq_2" does not, getString
							// throws JSONException and the binding below is skipped.
							userIcon = response.getString("figureurl_qq_2");
						}
						String int_id = PreManager.instance().getUserId(activity);
						platform = "300000003";

						if (!TextUtils.isEmpty(int_id) && !TextUtils.isEmpty(platform)) {
							threadPlatformBound(int_id, platform, openId, 0, new ArrayList<String>());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} else if (msg.what == 2) {
				Bitmap mQQUserIconBitmap = (Bitmap) msg.obj;

			} else if (msg.what == 3) {

				// Nulls the dialog after dismissing so repeated message 3 posts are harmless.
				if (pb != null && pb.isShowing()) {
					pb.dismiss();
					pb = null;
				}

			} else if (msg.what == 4) {
				Intent it = new Intent();
				it.setAction("com.action.date.GET_SLEEP_DATA");
				it.putExtra("date_of_date", date_of_data);

				// sleepLength is in minutes; it goes out in hours cut to two decimals, as
				// MainActivity.doUpload uploads the night. Integer.parseInt throws if sleepLength
				// is null or not numeric.
				String hours = Integer.parseInt(sleepLength) / 60f + "";
				// The float division gives "7.5" for "450", which has at most two decimals and is
				// kept; "460" gives "7.6666665" and is cut, not rounded, to "7.66".
				it.putExtra("sleepLength", hours.length() - hours.indexOf(".") > 3 ? hours.substring(0, hours.indexOf(".") + 3) : hours);

				activity.sendBroadcast(it);
				System.out.println("activity.sendBroadcast(intent);");
			}
		}

	};

	/**
	 * 获取openId
	 * 
	 * @param access_token
	 */
	private void getOpenId(final String access_token) {
		// Runs the QQ openId request off the main thread; network errors are only printed and the
		// task always returns null, so the result must be handled inside SleepNet.
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					SleepNet.instance().getQQOpenId(activity, access_token);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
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
	 * 获取所有好友
	 * 
	 * @param access_token
	 * @param oauth_consumer_key
	 * @param openid
	 */
	private void getQQFriends(final String access_token, final String oauth_consumer_key, final String openid) {
		// Same pattern as getOpenId for the QQ friend list: background request, errors printed,
		// nothing done on completion.
		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					SleepNet.instance().getQQFriends(activity, access_token, oauth_consumer_key, openid);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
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
	 * Creates a fresh receiver for the bound-success and login-success actions; onDestroyView must
	 * unregister this same instance.
	 */
	private void registerReceiver() {
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.action.change.BOUND_SUCCESS");
		intentFilter.addAction("com.action.change.LOGIN_SUCCESS");
		getActivity().registerReceiver(myReceiver, intentFilter);
	}
}
