/*
 * Shows a paged list of audio items fetched through AudioProcClass.DownloadRankList, ten per page.
 * Pulling down reloads page 1 and replaces the list, and pulling up appends the next page until
 * rankedAudioPage passes the page count the server reported. The shared list data is read by the
 * adapter, rewritten by each fetch, and changed in place by a broadcast receiver that marks the
 * selected or freshly downloaded item. Tapping an item either opens a play dialog at once or, for
 * an item not on disk, first checks the network and may broadcast a mobile-data warning that the
 * same receiver turns into a dialog. The receiver is registered in onActivityCreated and
 * unregistered in onDestroyView.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.adapter.RingtoneAdapter;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.model.alarm.RingtoneStateCallbackListener;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase.Mode;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;
import com.ixsania.sleep.utils.AudioProcClass;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DownloadRankAudioListParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceDownloadRankListCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.RankedAudioRstListClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ToastManager;

import java.util.ArrayList;
import java.util.List;

public class RecommenedAudioFragment extends Fragment {
	private PullToRefreshListView mListView;
	private RingtoneAdapter mAdapter;
	private RingtoneInfo mRingtoneInfo;
	private View viewNoMore;
	private int mPosition;
	/**
	 * Page count from the last accepted response; it stays 0 until one arrives, so an earlier
	 * pull-up only closes the gesture.
	 */
	private int totalPage;
	/**
	 * Next page to request: with a reported count of 3 the pages go 1, 2, 3, and the value 4 then
	 * exceeds totalPage and turns pull-up off.
	 */
	private int rankedAudioPage = 1;
	/**
	 * Backing list for the adapter; a refresh swaps in a new list object, so the adapter has to be
	 * handed the new reference.
	 */
	private ArrayList<RingtoneInfo> data = new ArrayList<RingtoneInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated once so the same footer view can be removed and re-added by identity as paging
		// ends or restarts.
		viewNoMore = inflater.inflate(
				R.layout.listview_footer_nomore, null);
		return inflater.inflate(R.layout.tab_ringtone_ranking, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Registered before any fetch so select and download broadcasts reach this fragment while
		// its views exist.
		registerReceiver();

		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.lv_ringtone_ranking);
		getRankingRingtones(true);
		mAdapter = new RingtoneAdapter(getActivity(), data, false,
				false, false, false, false, ringtoneCallbackListener);
		mListView.setAdapter(mAdapter);

		// BOTH allows pull-down and pull-up until the last page is loaded, when the success
		// callback narrows it to pull-down only.
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting to 1 before fetching makes a refresh start from the first page
				// whatever was loaded before.
				rankedAudioPage = 1;
				getRankingRingtones(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Requests only while the next page is within the server's count; otherwise the
				// gesture is just closed so the indicator does not stay.
				if (rankedAudioPage <= totalPage) {
					getRankingRingtones(false);
				} else {
					mListView.onRefreshComplete();
				}
			}
		});

		// After 100 ms asks the list to show its refreshing state.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, 100);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Pairs with registerReceiver in onActivityCreated; each creation registers a new
		// receiver, so each destruction must remove it.
		getActivity().unregisterReceiver(myReceiver);
	}

	private void registerReceiver() {
		myReceiver = new MyReceiver();
		// The four actions match the branches of MyReceiver.onReceive; the last one is sent by
		// setPlayItem in this fragment.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_SELECT");
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_UPDATE");
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_DOWNLOASDED");
		intentFilter.addAction("com.audio.download.net.NOT_IN_WIFI");
		getActivity().registerReceiver(
				myReceiver,
				intentFilter);
	}

	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Moves state 0 to the chosen int_id: an item that held 0 but is not chosen falls back
			// to 2, e.g. A at 0 and B chosen gives A 2 and B 0, while unchosen items in state 1
			// stay 1.
			if (action.equals("com.audio.select.MORE_RINGTONE_SELECT")) {
				String int_id = intent.getStringExtra("int_id");
				for (int i = 0; i < data.size(); i++) {
					RingtoneInfo ringtoneInfo = data.get(i);
					if (ringtoneInfo.state == 0 && !ringtoneInfo.int_id.equals(int_id)) {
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
				// Both extras are needed because getRankRingtoneState matches items on int_id and
				// upload_time together.
				String int_id = intent.getStringExtra("int_id");
				String upload_time = intent.getStringExtra("upload_time");
				getRankRingtoneState(int_id, upload_time);
			} else if (action.equals("com.audio.download.net.NOT_IN_WIFI")) {

				// A new dialog is built on each broadcast; the field keeps the latest one so both
				// button handlers cancel the dialog on screen.
				downLoadDialog = new MyDialog(getActivity(), 0,
						0, R.layout.dialog_close_help, 0,
						Gravity.CENTER, 0.96f, 0.0f);
				downLoadDialog.findViewById(R.id.btn_cancel).setOnClickListener(
						new OnClickListener() {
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
				Button btn_close = (Button) downLoadDialog.findViewById(R.id.btn_close);
				btn_close.setText("确定");
				btn_close.setOnClickListener(
								new OnClickListener() {
									public void onClick(View v) {
										// Clearing the saved reminder makes setPlayItem skip this
										// broadcast on later mobile-network taps and play
										// directly; the cancel button leaves it set, so the
										// warning returns.
										PreManager.instance().saveRemindNotWifi(getActivity(), false);
										if (downLoadDialog != null) {
											downLoadDialog.cancel();
										}
									}
								});
				downLoadDialog.show();
			}

		}
	}

	MyDialog downLoadDialog;
	MyReceiver myReceiver;
	/**
	 * Handles message 0 by redrawing the list and closing the refresh indicator, on the thread
	 * that constructed the fragment.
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
	
	/**
	 * Marks matching items as on disk (state 2) and adds one to their play count, e.g. "12"
	 * becomes "13"; play_times must hold a decimal integer or Integer.parseInt throws
	 * NumberFormatException, and int_id must be non-null.
	 */
	private void getRankRingtoneState(String int_id,
			String upload_time) {
		for (int i = 0; i < data.size(); i++) {
			RingtoneInfo ringtoneInfo = data.get(i);
			if(ringtoneInfo != null){
				if(int_id.equals(ringtoneInfo.int_id) && upload_time.equals(ringtoneInfo.upload_time)){
					data.get(i).state = 2;
					data.get(i).play_times = String.valueOf(Integer.parseInt(data.get(i).play_times) + 1);
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private void getRankingRingtones(final boolean refresh) {
		DownloadRankAudioListParamClass mDownloadRankAudioListParamClass = new DownloadRankAudioListParamClass();
		// Post-increment: the current page is requested and rankedAudioPage then names the next
		// one; a failed pull-up steps it back. After a pull-down resets it to 1, the first request
		// asks for page 1 and leaves it at 2.
		mDownloadRankAudioListParamClass.page = rankedAudioPage ++;
		// Ten items per request.
		mDownloadRankAudioListParamClass.pagesize = 10;
		new AudioProcClass(getActivity()).DownloadRankList(
				mDownloadRankAudioListParamClass,
				new InterfaceDownloadRankListCallBack() {
					public void onSuccess(int iCode,
							List<RankedAudioRstListClass> m_list,
							int num) {
						if (m_list != null && (refresh || m_list.size() > 0)) {
							RingtoneInfo ringtoneInfo = null;
							ArrayList<RingtoneInfo> temp = new ArrayList<RingtoneInfo>();
							// An empty pull-up page leaves both the count and data unchanged; an
							// empty refresh empties the list.
							totalPage = num;
							for (RankedAudioRstListClass rankedAudioRstListClass : m_list) {
								ringtoneInfo = new RingtoneInfo();
								ringtoneInfo.int_id = rankedAudioRstListClass.int_id;
								ringtoneInfo.nickname = rankedAudioRstListClass.nickname;
								ringtoneInfo.play_times = rankedAudioRstListClass.play_times;
								ringtoneInfo.age = rankedAudioRstListClass.age;
								ringtoneInfo.gender = rankedAudioRstListClass.gender;
								ringtoneInfo.occupation = rankedAudioRstListClass.occupation;
								ringtoneInfo.upload_time = rankedAudioRstListClass.upload_time;
								ringtoneInfo.title = rankedAudioRstListClass.title;
								// The server's url_key becomes fileKey, which is also the key
								// checked against local files below.
								ringtoneInfo.fileKey = rankedAudioRstListClass.url_key;
								ringtoneInfo.themePicString = rankedAudioRstListClass.cover;
								ringtoneInfo.coverKey = rankedAudioRstListClass.cover_key;
								ringtoneInfo.profile = rankedAudioRstListClass.profile;
								ringtoneInfo.profileKey = rankedAudioRstListClass.profile_key;
								ringtoneInfo.profile_suolue = rankedAudioRstListClass.profile_suolue;
								ringtoneInfo.profile_key_suolue = rankedAudioRstListClass.profile_key_suolue;
								ringtoneInfo.ly_pic_url_suolue = rankedAudioRstListClass.ly_pic_url_suolue;
								ringtoneInfo.ly_pic_key_suolue = rankedAudioRstListClass.ly_pic_key_suolue;
								ringtoneInfo.lyid = rankedAudioRstListClass.public_lyid;
								String audioPath = FileUtil
										.checkIsExsits(ringtoneInfo.fileKey);
								// A non-empty path means the audio is already stored, so the item
								// starts in state 2 with that path; otherwise it starts in state 1
								// and a tap goes through the network checks in setPlayItem.
								if (!TextUtils.isEmpty(audioPath)) {
									ringtoneInfo.state = 2;
									ringtoneInfo.ringtonePath = audioPath;
								} else {
									ringtoneInfo.state = 1;
								}
								if (ringtoneInfo != null) {
									temp.add(ringtoneInfo);
								}
							}
							// This is non-null whenever m_list had at least one item; a refresh
							// replaces the list even when it is empty.
							if (ringtoneInfo != null || refresh) {
								if (refresh) {
									data = temp;
								} else {
									data.addAll(temp);
								}
							}
							// Needed because a refresh replaced data with temp, and the adapter
							// would otherwise keep showing the previous list.
							mAdapter.setData(data);
							
							// Past the last page: a count of 1 after the first fetch leaves
							// rankedAudioPage at 2, which is above 1, so pull-up is turned off and
							// the no-more footer is shown; removing it first keeps a single copy.
							if (rankedAudioPage > totalPage) {
								mListView.onRefreshComplete();
								mListView
										.setMode(Mode.PULL_DOWN_TO_REFRESH);
								mListView
										.getRefreshableView()
										.removeFooterView(viewNoMore);
								mListView
										.getRefreshableView()
										.addFooterView(
												viewNoMore,
												null, false);

							} else {
								// More pages remain, so pull-up returns and the footer goes, which
								// also undoes the end state after a refresh.
								mListView.setMode(Mode.BOTH);
								mListView
										.getRefreshableView()
										.removeFooterView(viewNoMore);
							}
						}
						// Runs after every success, including ignored empty pull-ups, so the
						// indicator always stops.
						mListView.onRefreshComplete();
					}

					public void onError(int icode, String strErrMsg) {
						if (!refresh) {
							rankedAudioPage--;
						}
						// A failed refresh keeps the current list and only shows the message.
						ToastManager.getInstance(getActivity()).show(strErrMsg);
						mListView.onRefreshComplete();
					}
				});
	}

	/**
	 * Given to the adapter in onActivityCreated; setPlayItem takes a row position into data.
	 */
	private RingtoneStateCallbackListener ringtoneCallbackListener = new RingtoneStateCallbackListener() {

		MyPlayDialog playRingtoneDialog;
		@Override
		public void setPlayItem(int position) {
			mPosition = position;
			mRingtoneInfo = data.get(position);
			// States 0 and 2 open the dialog without a network check; for state 1, no network (-1)
			// shows a toast, Wi-Fi plays, and other networks play only once the not-Wi-Fi reminder
			// is off.
			if (mRingtoneInfo.state == 2
					|| mRingtoneInfo.state == 0) {
				showPlayDialog();
			} else {
				int netType = PreManager.getNetType(getActivity());
				if (netType == -1) {
					ToastManager.getInstance(getActivity()).show("无网络连接");
				} else if (netType == ConnectivityManager.TYPE_WIFI) {
					showPlayDialog();
				} else {
					// While the reminder is on, the broadcast goes to MyReceiver, which shows the
					// warning dialog instead of playing.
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
			// Builds a fresh dialog for mRingtoneInfo on each call, flagged as coming from the
			// server; the field holds only the latest.
			playRingtoneDialog = new MyPlayDialog(getActivity(), 0,
					0, 0,
					0,
					Gravity.CENTER, 0.96f, 0.0f,
					mRingtoneInfo, false, MyPlayDialog.RINGTONE_GET_FROM_SERVER);
			playRingtoneDialog.setCanceledOnTouchOutside(true);
			playRingtoneDialog.show();
		}
	};

}
