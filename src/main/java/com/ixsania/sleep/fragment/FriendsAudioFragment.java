/*
 * Shows a paged list of ringtones published by the signed-in user's friends. Pages of ten are
 * fetched through AudioProcClass. Pull-down reloads from page 1 and pull-up appends the next page,
 * with the data list, friendAudioPage and totalPage shared across these calls. The saved login
 * state decides whether the list or a login prompt is shown. A receiver registered in
 * onActivityCreated and unregistered in onDestroyView updates item states from select and download
 * broadcasts. It also shows the mobile-data warning that the item-tap callback triggers by
 * broadcast.
 */
package com.ixsania.sleep.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.adapter.RingtoneAdapter;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.model.alarm.RingtoneStateCallbackListener;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;
import com.ixsania.sleep.utils.AudioProcClass;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ToastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The click listener is attached only to the login button of the not-logged-in layout.
 */
public class FriendsAudioFragment extends Fragment implements View.OnClickListener {

	private PullToRefreshListView mListView;
	private RingtoneAdapter mAdapter;
	/**
	 * The adapter's backing list; a refresh replaces this reference, so every replacement must be
	 * handed to the adapter again through setData.
	 */
	private ArrayList<RingtoneInfo> data = new ArrayList<RingtoneInfo>();
	private boolean isEdit = false;
	/**
	 * Next page number to request; getFriendsRingtones post-increments it, so after page 1 is
	 * requested it holds 2.
	 */
	private int friendAudioPage = 1;
	/**
	 * Page count taken from the last successful response; it stays 0 until then, so a pull-up
	 * before any success finds 1 <= 0 false and only stops the indicator.
	 */
	private int totalPage;
	private View viewNoMore;
	private String my_int_id;
	private RelativeLayout noFriends;
	MyReceiver myReceiver;
	private RelativeLayout noLogin;
	/**
	 * Read from preferences only in onResume; the pull listeners skip loading while it is false.
	 */
	private boolean isLogin;
	/**
	 * Position and item of the last tapped row, set by setPlayItem and read by showPlayDialog.
	 */
	private int mPosition;
	private RingtoneInfo mRingtoneInfo;

	/**
	 * On message 0, redraws the list and stops the refresh indicator; other message codes are
	 * ignored.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;

			default:
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The "no more" footer is inflated once and then added or removed by the load callback as
		// the last page is reached or left.
		viewNoMore=inflater.inflate(R.layout.listview_footer_nomore, null);
		return inflater.inflate(R.layout.tab_friends_ringtone, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerReceiver();

		my_int_id = PreManager.instance().getUserId(getActivity());
		noFriends = (RelativeLayout) getView().findViewById(
				R.id.layout_no_friend_ringtone);
		noLogin=(RelativeLayout) getView().findViewById(R.id.layout_noresult_friend);
		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.lv_friends_ringtone);

		
		if(PreManager.instance().getIsLogin(getActivity())){
			noLogin.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			getFriendsRingtones(my_int_id, true);
		}else{
			noLogin.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
			((TextView) getView().findViewById(R.id.tv_noresult_friend)).setText("想知道好友发布的铃声吗？快去登录吧");
			getView().findViewById(R.id.btn_noresult_friend)
					.setOnClickListener(this);
		}


		mAdapter = new RingtoneAdapter(getActivity(), data, isEdit, false,
				false, false, false,ringtoneCallbackListener);
		mListView.setAdapter(mAdapter);
		// Both pull directions start enabled; the load callback narrows this to pull-down only
		// once friendAudioPage passes totalPage.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Reset before the call because getFriendsRingtones sends the current value and
				// then increments it.
				friendAudioPage = 1;
				if(isLogin){
					getFriendsRingtones(my_int_id, true);
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With 3 pages loaded, friendAudioPage is 4, so 4 <= 3 fails and the indicator is
				// stopped without a request.
				if (friendAudioPage <= totalPage) {
					if(isLogin){
						getFriendsRingtones(my_int_id, false);
					}
				} else {
					mListView.onRefreshComplete();
				}
			}
		});
		//自动刷新
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 100 ms after setup on a Handler bound to the main thread.
				mListView.setRefreshing();
			}
		}, 100);
	}

	/**
	 * Passed to the adapter, which reports taps by their index into data.
	 */
	private RingtoneStateCallbackListener ringtoneCallbackListener = new RingtoneStateCallbackListener() {
		MyPlayDialog playRingtoneDialog;

		@Override
		public void setPlayItem(int position) {
			mPosition = position;
			mRingtoneInfo = data.get(position);

			// 2：已下载，0：已选中
			if (mRingtoneInfo.state == 2
					|| mRingtoneInfo.state == 0) {
				showPlayDialog();
			} else {
				// Only reached for items in state 1, which are not yet stored on the device.
				int netType = PreManager.getNetType(getActivity());
				// -1 means no connection. WiFi plays at once. Any other type goes through the
				// reminder when it is enabled.
				if (netType == -1) {
					ToastManager.getInstance(getActivity()).show("无网络连接");
				} else if (netType == ConnectivityManager.TYPE_WIFI) {
					showPlayDialog();
				} else {
					boolean remindNotWifi = PreManager.instance().getRemindNotWifi(getActivity());
					// With the reminder on, the broadcast is picked up by MyReceiver, which shows
					// the mobile-data warning instead of playing.
					if(remindNotWifi){
						Intent intent=new Intent();
						intent.setAction("com.audio.download.net.NOT_IN_WIFI");
						getActivity().sendBroadcast(intent);
					}else{
						showPlayDialog();
					}

				}
			}
		}

		private void showPlayDialog() {
			// A new dialog is built on every tap, so playRingtoneDialog only ever refers to the
			// latest one.
			playRingtoneDialog = new MyPlayDialog(getActivity(), 0, 0, 0, 0,
					Gravity.CENTER, 0.96f, 0.0f, mRingtoneInfo, false,MyPlayDialog.RINGTONE_GET_FROM_SERVER);
			playRingtoneDialog.setCanceledOnTouchOutside(true);
			playRingtoneDialog.show();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Re-read on each resume, so returning from LoginActivity after signing in loads page 1.
		isLogin = PreManager.instance().getIsLogin(getActivity());
		if (isLogin) {
			noLogin.setVisibility(View.GONE);
			my_int_id = PreManager.instance().getUserId(getActivity());
			friendAudioPage = 1;
			// refresh=true makes the callback replace data rather than append to it.
			getFriendsRingtones(my_int_id,true);

		} else {
			noLogin.setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.tv_noresult_friend)).setText("想知道好友发布的铃声吗？快去登录吧");
			getView().findViewById(R.id.btn_noresult_friend)
					.setOnClickListener(this);
		}
	}

	/**
	 * Reacts to the four actions added in registerReceiver; the UPDATE action is accepted but does
	 * nothing.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.audio.select.MORE_RINGTONE_SELECT")) {
				String int_id = intent.getStringExtra("int_id");
				// Only the item whose int_id matches ends in state 0. For items A(0) and B(2) with
				// int_id B, A becomes 2 and B becomes 0, and items in state 1 that do not match
				// stay as they are.
				for (int i = 0; i < data.size(); i++) {
					RingtoneInfo ringtoneInfo = data.get(i);
					if (ringtoneInfo.state == 0
							&& !ringtoneInfo.int_id.equals(int_id)) {
						// 把原来设置的铃声重新设为已下载
						ringtoneInfo.state = 2;
					}
					if (ringtoneInfo.int_id.equals(int_id)) {
						ringtoneInfo.state = 0;
					}
				}
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			} else if (action
					.equals("com.audio.select.MORE_RINGTONE_UPDATE")) {

			} else if (action
					.equals("com.audio.select.MORE_RINGTONE_DOWNLOASDED")) {
				// The item is matched by both int_id and upload_time in getFriendsRingtoneState.
				String int_id = intent.getStringExtra("int_id");
				String upload_time = intent.getStringExtra("upload_time");
				getFriendsRingtoneState(int_id, upload_time);
			}else if(action.equals("com.audio.download.net.NOT_IN_WIFI")){
				// A fresh dialog is built for each broadcast and kept in downLoadDialog so the
				// button listeners can close it.
				downLoadDialog = new MyDialog(getActivity(), 0, 0, R.layout.dialog_close_help, 0,
						Gravity.CENTER, 0.96f, 0.0f);
				downLoadDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(downLoadDialog != null){
							downLoadDialog.cancel();
						}
					}
				});
				((TextView) downLoadDialog.findViewById(R.id.tv_title)).setText("橙橙提醒您");
				((TextView) downLoadDialog.findViewById(R.id.tv_message)).setText("当前为手机网络继续播放/下载铃音将会消耗流量，确定后可重新点击下载");
				Button btn_close = (Button) downLoadDialog.findViewById(R.id.btn_close);
				btn_close.setText("确定");
				btn_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Turning the reminder off makes the next tap on a mobile network go
						// straight to the play dialog, while cancel leaves the reminder on.
						PreManager.instance().saveRemindNotWifi(getActivity(),false);
						if(downLoadDialog != null){
							downLoadDialog.cancel();
						}
					}
				});
				downLoadDialog.show();
			}
		}
	}
	MyDialog downLoadDialog;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onActivityCreated, so the receiver lives exactly as long
		// as this fragment's view.
		getActivity().unregisterReceiver(myReceiver);
	}

	private void registerReceiver() {
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_SELECT");
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_UPDATE");
		intentFilter
				.addAction("com.audio.select.MORE_RINGTONE_DOWNLOASDED");
		// 是否在非wifi环境下下载
		intentFilter.addAction("com.audio.download.net.NOT_IN_WIFI");
		getActivity().registerReceiver(myReceiver, intentFilter);
	}

	/**
	 * Requests page friendAudioPage of the user's friends' ringtones; refresh true replaces the
	 * list and false appends to it.
	 */
	private void getFriendsRingtones(String my_int_id, final boolean refresh) {
		InterFaceUtilsClass.DownloadFriendAudioParamClass downloadFriendAudioParamClass = new InterFaceUtilsClass.DownloadFriendAudioParamClass();
		downloadFriendAudioParamClass.my_int_id = my_int_id;
		// Post-increment: the request carries the current page, for example 1, and the field moves
		// to 2 before the response arrives.
		downloadFriendAudioParamClass.page = friendAudioPage++;
		downloadFriendAudioParamClass.pagesize = 10;

		new AudioProcClass(getActivity()).DownloadFriendAudio(
				downloadFriendAudioParamClass,
				new InterFaceUtilsClass.InterfaceDownloadFriendAudioListCallBack() {

					@Override
					public void onSuccess(int iCode,
							List<InterFaceUtilsClass.FriendsAudioRstListClass> m_list, int num) {
						// An empty page on pull-up leaves the list, totalPage and the list mode
						// as they were; an empty refresh empties the list.
						if (m_list != null && (refresh || m_list.size() > 0)) {
							// num is taken as the total page count and compared with
							// friendAudioPage below.
							totalPage=num;
							ArrayList<RingtoneInfo> tempData =new ArrayList<RingtoneInfo>();
							for (InterFaceUtilsClass.FriendsAudioRstListClass friendsAudioRstListClass : m_list) {
								RingtoneInfo ringtoneInfo = new RingtoneInfo();
								ringtoneInfo.int_id = friendsAudioRstListClass.int_id;
								ringtoneInfo.nickname = friendsAudioRstListClass.nickname;
								ringtoneInfo.play_times = friendsAudioRstListClass.play_times;
								ringtoneInfo.age = friendsAudioRstListClass.age;
								ringtoneInfo.gender = friendsAudioRstListClass.gender;
								ringtoneInfo.occupation = friendsAudioRstListClass.occupation;
								ringtoneInfo.upload_time = friendsAudioRstListClass.upload_time;
								ringtoneInfo.title = friendsAudioRstListClass.title;
								ringtoneInfo.fileKey = friendsAudioRstListClass.url_key;
								ringtoneInfo.themePicString = friendsAudioRstListClass.cover;
								ringtoneInfo.coverKey = friendsAudioRstListClass.cover_key;
								ringtoneInfo.profile = friendsAudioRstListClass.profile;
								ringtoneInfo.profileKey = friendsAudioRstListClass.profile_key;
							
								ringtoneInfo.profile_suolue=friendsAudioRstListClass.profile_suolue;
								ringtoneInfo.profile_key_suolue=friendsAudioRstListClass.profile_key_suolue;
								ringtoneInfo.ly_pic_url_suolue=friendsAudioRstListClass.ly_pic_url_suolue;
								ringtoneInfo.ly_pic_key_suolue=friendsAudioRstListClass.ly_pic_key_suolue;
								ringtoneInfo.lyid=friendsAudioRstListClass.public_lyid;

								// A non-empty local path marks the ringtone as downloaded (state
								// 2) and stores that path; otherwise it is state 1, which the tap
								// handler treats as needing the network.
								String audioPath = FileUtil.checkIsExsits(ringtoneInfo.fileKey);

								if (!TextUtils.isEmpty(audioPath)) {
									ringtoneInfo.state = 2;
									ringtoneInfo.ringtonePath = audioPath;
								} else {
									ringtoneInfo.state = 1;
								}
								if (ringtoneInfo != null) {
									tempData.add(ringtoneInfo);
								}
							}
							if (refresh) {
								data=tempData;
							} else {
								data.addAll(tempData);
							}

							// For num 3, after page 3 the field is 4 > 3, so pull-up is disabled
							// and the footer is shown. The footer is removed first so it is never
							// added twice.
							if (friendAudioPage > totalPage) {
								mListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
								mListView.getRefreshableView().removeFooterView(viewNoMore);
								mListView.getRefreshableView().addFooterView(viewNoMore, null, false);
							} else {
								mListView.setMode(PullToRefreshBase.Mode.BOTH);
								mListView.getRefreshableView().removeFooterView(viewNoMore);
							}

							// Needed because a refresh assigned a new list to data that the
							// adapter does not yet hold.
							mAdapter.setData(data);
						}
						// Runs even when the response was skipped, so the empty-state view always
						// matches the current data.
						if (data.size() == 0) {
							noFriends.setVisibility(View.VISIBLE);
							mListView.setVisibility(View.INVISIBLE);
						} else {
							noFriends.setVisibility(View.INVISIBLE);
							mListView.setVisibility(View.VISIBLE);
						}

						mListView.onRefreshComplete();
					}

					@Override
					public void onError(int icode, String strErrMsg) {
						// The refresh indicator is stopped on both success and error so it never
						// stays spinning. A failed pull-up asks for the same page next time.
						if (!refresh) {
							friendAudioPage--;
						}
						mListView.onRefreshComplete();
						// strErrMsg comes from the callback and is shown to the user as it is.
						ToastManager.getInstance(getActivity()).show(strErrMsg);

					}
				});
	}

	/**
	 * 铃声下载完成后，把对应铃声设为已下载并更新播放次数
	 */
	private void getFriendsRingtoneState(String int_id, String upload_time) {
		for (int i = 0; i < data.size(); i++) {
			RingtoneInfo ringtoneInfo = data.get(i);
			// Matching needs both int_id and upload_time, so two entries with the same id but
			// different upload times are treated separately.
			if (ringtoneInfo != null && int_id.equals(ringtoneInfo.int_id)
					&& upload_time.equals(ringtoneInfo.upload_time)) {
				data.get(i).state = 2;
				// play_times must be a decimal integer string; any other value makes
				// Integer.parseInt throw NumberFormatException. For "7", it becomes "8".
				data.get(i).play_times = String.valueOf(Integer
						.parseInt(data.get(i).play_times) + 1); // 获取数据后更新当前播放次数，多加一次
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_noresult_friend:
			// 去登录
			startActivity(new Intent(getActivity(), LoginActivity.class));
			break;

		default:
			break;
		}
	}
}
