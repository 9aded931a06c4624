/*
 * Shows ringtones from the server near the user's stored coordinates in a pull-to-refresh list,
 * ten at a time, and keeps each row's state in step with play, select and download events. The
 * request method fills the shared data list, and the list listeners share the page counter and
 * totalPage with it: a pull-down starts again from page 1, and a pull-up appends the next page. A
 * tapped row goes through the adapter callback, which checks the network and opens a play dialog
 * or sends the not-on-WiFi broadcast. The receiver registered in onActivityCreated and
 * unregistered in onDestroyView handles that broadcast and the select and download broadcasts.
 */
package com.ixsania.sleep.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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

public class NearbyAudioFragment extends Fragment {
	private RingtoneAdapter mAdapter;
	/** 下拉加载 */
	private PullToRefreshListView mListView;
	/** 附近铃音第几页 */
	private int nearbyAudioPage = 1;
	/** 附近铃音总页数 */
	private int totalPage;
	/**
	 * Inflated once in onCreateView, so the success callback can remove and re-add the same
	 * instance without stacking copies under the list.
	 */
	private View viewNoMore;

	/**
	 * A refresh swaps in a new list object rather than clearing this one, which is why the success
	 * callback hands it back to the adapter with setData.
	 */
	private ArrayList<RingtoneInfo> data = new ArrayList<RingtoneInfo>();
	/** 当前定位的坐标 */
	private String user_location_x;
	private String user_location_y;

	MyReceiver myReceiver;
	private int mPosition;
	private RingtoneInfo mRingtoneInfo;
	MyDialog downLoadDialog;
	/** 暂无数据显示 */
	private RelativeLayout noData;

	/**
	 * Message 0 redraws the rows and stops the refresh spinner; other message codes are ignored.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewNoMore = inflater.inflate(R.layout.listview_footer_nomore, null);
		return inflater.inflate(R.layout.tab_nearby_ringtone, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paired with the unregister in onDestroyView, so each view creation registers exactly one
		// receiver.
		registerReceiver();
		noData = (RelativeLayout) getView()
				.findViewById(R.id.layout_noresult1);
		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.lv_nearby_ringtone);
		SharedPreferences sp = getActivity().getSharedPreferences("user",
				Context.MODE_APPEND);
		// Missing coordinates fall back to "0"; both values are read once here and reused by every
		// later refresh and pull-up.
		user_location_x = sp.getString("user_location_x", "0");
		user_location_y = sp.getString("user_location_y", "0");
		getNearbyRingtones(user_location_x, user_location_y, true);

		mAdapter = new RingtoneAdapter(getActivity(), data, false,false,false,false,
				false, ringtoneCallbackListener);
		mListView.setAdapter(mAdapter);
		// Both pull directions start enabled; the success callback narrows this to pull-down only
		// once the counter passes totalPage.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resets the counter so the refresh asks for page 1 again and replaces the list
				// instead of appending.
				nearbyAudioPage = 1;
				getNearbyRingtones(user_location_x, user_location_y,
						true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// totalPage stays 0 until a page arrives, so pull-up sends no request before then
				// and only ends the refresh.
				if (nearbyAudioPage <= totalPage) {
					// Passing false makes the callback append the page and step the counter back
					// if the request fails.
					getNearbyRingtones(user_location_x,
							user_location_y, false);
				} else {
					mListView.onRefreshComplete();
				}
			}

		});
		// 进入后稍作延迟，显示下拉刷新状态
		new Handler().postDelayed(new Runnable() {

			public void run() {
				mListView.setRefreshing();
			}
		}, 100);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Uses the receiver stored by registerReceiver, so registration must have happened in
		// onActivityCreated first.
		getActivity().unregisterReceiver(myReceiver);
	}

	/**
	 * 注册广播,动态
	 */
	private void registerReceiver() {
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_SELECT");
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_UPDATE");
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_DOWNLOASDED");
		// This fragment both sends this action, from setPlayItem, and receives it here to show the
		// mobile-data reminder.
		intentFilter.addAction("com.audio.download.net.NOT_IN_WIFI");
		getActivity().registerReceiver(myReceiver, intentFilter);
	}

	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The matching item gets state 0 and any other item at 0 drops to 2. For example,
			// states [0,1,2] with intId matching the third item become [2,1,0]. Items at 1 stay
			// unchanged.
			if (action.equals("com.audio.select.MORE_RINGTONE_SELECT")) {
				String intId = intent.getStringExtra("int_id");
				for (int i = 0; i < data.size(); i++) {
					RingtoneInfo ringtoneInfo = data.get(i);
					if (ringtoneInfo.state == 0
							&& !ringtoneInfo.int_id.equals(intId)) {
						ringtoneInfo.state = 2;
					}
					if (ringtoneInfo.int_id.equals(intId)) {
						ringtoneInfo.state = 0;
					}
				}
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			} else if (action.equals("com.audio.select.MORE_RINGTONE_UPDATE")) {
			} else if (action.equals("com.audio.select.MORE_RINGTONE_DOWNLOASDED")) {
				// The row is found by both int_id and upload_time, so only the entry with matching
				// values for both is updated.
				String int_id = intent.getStringExtra("int_id");
				String upload_time = intent.getStringExtra("upload_time");
				getNearbyRingtonesState(int_id, upload_time);
			} else if (action.equals("com.audio.download.net.NOT_IN_WIFI")) {
				// A new dialog is built for each broadcast and replaces the field, so the button
				// handlers always cancel the latest one.
				downLoadDialog = new MyDialog(getActivity(), 0, 0,
						R.layout.dialog_close_help, 0,
						Gravity.CENTER, 0.96f, 0f);
				downLoadDialog.findViewById(R.id.btn_cancel).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (downLoadDialog != null) {
									downLoadDialog.cancel();
								}
							}
						});
				((TextView) downLoadDialog.findViewById(R.id.tv_title))
						.setText("橙橙提醒您");
				((TextView) downLoadDialog.findViewById(R.id.tv_message))
						.setText("当前为手机网络继续播放/下载铃音将会消耗流量，确定后可重新点击下载");
				Button btn_close = ((Button) downLoadDialog
						.findViewById(R.id.btn_close));
				btn_close.setText("确定");
				btn_close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Stores false for the setting that setPlayItem reads with
						// getRemindNotWifi; when that read returns false, a tap on mobile data
						// opens the player directly instead of this reminder.
						PreManager.instance().saveRemindNotWifi(getActivity(),
								false);
						if (downLoadDialog != null) {
							downLoadDialog.cancel();
						}
					}
				});
				downLoadDialog.show();
			}
		}
	}

	/**
	 * Handed to the adapter, which reports the tapped row position here; the position and item are
	 * saved in fields for showPlayDialog.
	 */
	private RingtoneStateCallbackListener ringtoneCallbackListener = new RingtoneStateCallbackListener() {
		MyPlayDialog playRingtoneDialog;

		@Override
		public void setPlayItem(int position) {
			mPosition = position;
			mRingtoneInfo = data.get(position);
			// Rows in state 2 (a local file was found or a download finished) or 0 (selected) skip
			// the network check; every other state needs a connection to play.
			if (mRingtoneInfo.state == 2
					|| mRingtoneInfo.state == 0) {
				showPlayDialog();
			} else {
				int netType = PreManager.getNetType(getActivity());
				// -1 means no connection. WiFi plays directly, and every other type goes through
				// the reminder.
				if (netType == -1) {
					ToastManager.getInstance(getActivity())
							.show("无网络连接");
				} else if (netType == ConnectivityManager.TYPE_WIFI) {
					showPlayDialog();
				} else {
					if (PreManager.instance().getRemindNotWifi(getActivity())) {
						Intent intent = new Intent();
						intent.setAction("com.audio.download.net.NOT_IN_WIFI");
						getActivity().sendBroadcast(intent);
					} else {
						showPlayDialog();
					}
				}
			}
		}

		private void showPlayDialog() {
			// Each call builds a new dialog for the saved item with the server source flag and
			// replaces the previous reference.
			playRingtoneDialog = new MyPlayDialog(getActivity(), 0, 0, 0,
					0, Gravity.CENTER, 0.96f, 0f,
					mRingtoneInfo, false, MyPlayDialog.RINGTONE_GET_FROM_SERVER);
			playRingtoneDialog.setCanceledOnTouchOutside(true);
			playRingtoneDialog.show();
		}
	};

	/**
	 * 更新附近铃音的状态
	 * 
	 * @param int_id
	 * @param upload_time
	 */
	private void getNearbyRingtonesState(String int_id, String upload_time) {
		for (int i = 0; i < data.size(); i++) {
			RingtoneInfo ringtoneInfo = data.get(i);
			if (ringtoneInfo != null) {
				// A null row is skipped; otherwise the row must match both the id and the upload
				// time from the broadcast.
				if (int_id.equals(ringtoneInfo.int_id)
						&& upload_time.equals(ringtoneInfo.upload_time)) {
					data.get(i).state = 2;
					// play_times must hold a decimal integer string or parseInt throws; "7"
					// becomes "8".
					data.get(i).play_times = String.valueOf(Integer
							.parseInt(data.get(i).play_times) + 1);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
		mListView.onRefreshComplete();
	}

	/**
	 * 获取附近铃音列表
	 * 
	 * @param user_location_x
	 *            省市定位经度
	 * @param user_location_y
	 *            省市定位纬度
	 */
	private void getNearbyRingtones(String user_location_x,
			String user_location_y, final boolean refresh) {
		InterFaceUtilsClass.DownloadNearbyAudioParamClass downloadNearbyAudioParamClass = new InterFaceUtilsClass.DownloadNearbyAudioParamClass();
		downloadNearbyAudioParamClass.user_location_x = user_location_x;
		downloadNearbyAudioParamClass.user_location_y = user_location_y;
		// Post-increment sends the current page and advances the counter at once; a failed pull-up
		// steps it back. A first request goes out as page 1 and leaves the counter at 2.
		downloadNearbyAudioParamClass.page = nearbyAudioPage++;
		// Page size is fixed at ten rows per request.
		downloadNearbyAudioParamClass.pagesize = 10;
		AudioProcClass audioProcClass = new AudioProcClass(getActivity());
		audioProcClass.DownloadNearbyAudio(downloadNearbyAudioParamClass,
				new InterFaceUtilsClass.InterfaceDownloadNearbyAudioListCallBack() {

					@Override
					public void onSuccess(int iCode,
							List<InterFaceUtilsClass.DownloadNearbyAudioRstListClass> m_list,
							int num) {
						if (m_list != null && (refresh || m_list.size() > 0)) {
							// An empty pull-up page leaves data, totalPage and the no-data view
							// unchanged; an empty refresh empties the list.
							totalPage = num;
							ArrayList<RingtoneInfo> temp = new ArrayList<RingtoneInfo>();
							RingtoneInfo ringtoneInfo = null;
							for (InterFaceUtilsClass.DownloadNearbyAudioRstListClass downloadNearbyAudioRstListClass : m_list) {
								ringtoneInfo = new RingtoneInfo();
								ringtoneInfo.int_id = downloadNearbyAudioRstListClass.int_id;
								ringtoneInfo.nickname = downloadNearbyAudioRstListClass.nickname;
								ringtoneInfo.play_times = downloadNearbyAudioRstListClass.play_times;
								ringtoneInfo.age = downloadNearbyAudioRstListClass.age;
								ringtoneInfo.gender = downloadNearbyAudioRstListClass.gender;
								ringtoneInfo.occupation = downloadNearbyAudioRstListClass.occupation;
								ringtoneInfo.upload_time = downloadNearbyAudioRstListClass.upload_time;
								ringtoneInfo.title = downloadNearbyAudioRstListClass.title;
								ringtoneInfo.themePicString = downloadNearbyAudioRstListClass.cover;
								ringtoneInfo.coverKey = downloadNearbyAudioRstListClass.cover_key;
								ringtoneInfo.profile = downloadNearbyAudioRstListClass.profile;
								ringtoneInfo.profileKey = downloadNearbyAudioRstListClass.profile_key;
								ringtoneInfo.profile_suolue = downloadNearbyAudioRstListClass.profile_suolue;
								ringtoneInfo.profile_key_suolue = downloadNearbyAudioRstListClass.profile_key_suolue;
								ringtoneInfo.ly_pic_url_suolue = downloadNearbyAudioRstListClass.ly_pic_url_suolue;
								ringtoneInfo.ly_pic_key_suolue = downloadNearbyAudioRstListClass.ly_pic_key_suolue;
								ringtoneInfo.fileKey = downloadNearbyAudioRstListClass.url_key;
								ringtoneInfo.lyid = downloadNearbyAudioRstListClass.public_lyid;
								// A non-null path means the file is already stored locally, so the
								// row starts as state 2 with that path; otherwise it starts as 1.
								String filePath = FileUtil
										.checkIsExsits(ringtoneInfo.fileKey);
								if (filePath != null) {
									ringtoneInfo.state = 2;
									ringtoneInfo.ringtonePath = filePath;
								} else {
									ringtoneInfo.state = 1;
								}
								temp.add(ringtoneInfo);
							}
							// ringtoneInfo stays null only when m_list was empty, so a pull-up
							// appends only real rows, while a refresh always replaces the list,
							// even with an empty one.
							if (ringtoneInfo != null || refresh) {
								if (refresh) {
									data = temp;
								} else {
									data.addAll(temp);
								}
							}
							mListView.onRefreshComplete();

							// Example: after the first request the counter is 2. With num=1, 2>1,
							// so pull-up is turned off and the footer is shown. With num=3, both
							// pull directions stay on and the footer is removed. The footer is
							// always removed before it is added, so it appears at most once.
							if (nearbyAudioPage > totalPage) {
								mListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
								mListView.getRefreshableView()
										.removeFooterView(viewNoMore);
								mListView.getRefreshableView()
										.addFooterView(viewNoMore, null, false);
							} else {
								mListView.setMode(PullToRefreshBase.Mode.BOTH);
								mListView.getRefreshableView()
										.removeFooterView(viewNoMore);
							}
							// Needed after a refresh because data now refers to a different list
							// from the one the adapter was given.
							mAdapter.setData(data);
							// The empty-result view follows the list size after each accepted
							// response. INVISIBLE hides it but keeps its layout space.
							if (data != null && data.size() > 0) {
								noData.setVisibility(View.INVISIBLE);
							} else {
								noData.setVisibility(View.VISIBLE);
							}
						}
						// Also reached when m_list is null, so the spinner stops even when the
						// response is ignored.
						mListView.onRefreshComplete();
					}

					@Override
					public void onError(int icode, String strErrMsg) {
						// A failed pull-up asks for the same page next time.
						if (!refresh) {
							nearbyAudioPage--;
						}
						mListView.onRefreshComplete();
					}
				});
	}

}
