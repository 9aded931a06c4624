/*
 * Loads, page by page, the exclusive alarm audios other users have sent to the current user and
 * shows them in a pull-to-refresh list. Each row can be played in a dialog, accepted, or refused.
 * Accepting downloads the audio if no local file exists, records it in the database, and opens the
 * alarm editor. Loading starts in onActivityCreated, which calls getReceiverExclusiveAudio; its
 * callback fills mData and posts RECEIVER_AUDIO_LIST_UPDATE to mHandler, which redraws the list.
 * The callbacks share mData, receiveAudioPage, totalPage, refresh and the progress dialog pb.
 */
package com.ixsania.sleep.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.SmallRoundAngleImageView;
import com.ixsania.sleep.activity.alar.AwakeAlarmEditActivity;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.dao.AudioDAO.DownloadAudioInfoClass;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase.Mode;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass.ExclusiveAudioReceiverListClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetExclusiveAudioReceiverCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetExclusiveAudioReceiverParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.OperationExclusiveAudioCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.OperationExclusiveAudioParamClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.QiNiuFileManageClass;
import com.ixsania.sleep.utils.ToastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceiverAudioFragment extends Fragment {
	/**
	 * Message codes for mHandler; together with RECEIVER_AUDIO_LIST_UPDATE they select the branch
	 * in handleMessage.
	 */
	private static final int SEND_AUDIO_SUCCEED = 2;
	private static final int SEND_AUDIO_FAILED = 1;
	/**
	 * Inflated once in onCreateView and attached to the inner ListView as a footer only while the
	 * last page has been loaded.
	 */
	private View viewNoMore;
	/**
	 * True makes the next successful load replace mData; false makes it append, as a pull-up does.
	 */
	private boolean refresh;
	private MyPlayDialog playRingtoneDialog;
	/**
	 * Read from PreManager before the first request and sent as my_int_id with every page request.
	 */
	private String my_int_id;
	private PullToRefreshListView mListView;
	private ReceiverExclusiveAudioAdaper mAdapter;
	/**
	 * The adapter reads this field on every call, so reassigning it in onSuccess takes effect at
	 * the next notifyDataSetChanged.
	 */
	ArrayList<ExclusiveAudioReceiverListClass> mData = new ArrayList<ExclusiveAudioReceiverListClass>();
	/**
	 * 1-based number of the next page to request; getReceiverExclusiveAudio advances it and a
	 * failed pull-up steps it back.
	 */
	private int receiveAudioPage = 1;
	/**
	 * Page count from the last successful response; the pull-up handler compares receiveAudioPage
	 * against it.
	 */
	private int totalPage;
	private RelativeLayout noData;
	/**
	 * Sent as pagesize with each list request.
	 */
	public static final int LISTVIEW_PAGESIZE = 10;
	/**
	 * Progress dialog shared by the accept, refuse and download paths; each new operation replaces
	 * it, and callbacks cancel whichever dialog it holds at that moment.
	 */
	ProgressUtils pb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent so it can later be added to the list as a footer.
		viewNoMore = inflater.inflate(R.layout.listview_footer_nomore, null);
		return inflater.inflate(R.layout.tab_audio_receive, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		my_int_id = PreManager.instance().getUserId(getActivity());
		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.lv_audio_receiver);
		noData = (RelativeLayout) getView().findViewById(
				R.id.layout_receiver_none);
		// The first load replaces mData rather than appending to it.
		refresh = true;
		getReceiverExclusiveAudio(my_int_id);
		mAdapter = new ReceiverExclusiveAudioAdaper();
		mListView.setAdapter(mAdapter);
		// Enables both pull directions; onSuccess narrows this to pull-down only once the last
		// page is in.
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down restarts paging at page 1, and with refresh set the result replaces
				// the whole list.
				receiveAudioPage = 1;
				refresh = true;
				getReceiverExclusiveAudio(my_int_id);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// totalPage stays 0 until the first successful load, so a pull-up before then only
				// ends the refresh. After that, it only fetches while the next page number is within
				// pageCount.
				if (receiveAudioPage <= totalPage) {
					refresh = false;
					getReceiverExclusiveAudio(my_int_id);
				} else {
					mListView.onRefreshComplete();
				}
			}
		});
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is not treated as a data row, and position n maps to mData index n-1;
				// for example, a tap at position 3 opens mData.get(2).
				if (position > 0) {
					// Copies the tapped item into a RingtoneInfo for the play dialog; ly_url fills
					// both file_url and ringtonePath, so the dialog is given the remote URL and
					// not a local file.
					RingtoneInfo info = new RingtoneInfo();
					ExclusiveAudioReceiverListClass bean = mData.get(position - 1);
					info.fileKey = bean.ly_key;
					info.file_url = bean.ly_url;
					info.title = bean.ly_name;
					info.nickname = bean.nickname;
					info.alarmTime = bean.ly_date;
					info.ringtonePath = bean.ly_url;
					info.int_id = bean.from_int_id;
					info.ringtoneType = bean.ly_type;
					info.profile = bean.profile;
					info.profileKey = bean.profile_key;
					info.profile_suolue = bean.profile_suolue;
					info.profile_key_suolue = bean.profile_key_suolue;
					info.themePicString = bean.ly_pic_url;
					info.coverKey = bean.ly_pic_key;
					info.ly_pic_url_suolue = bean.ly_pic_url_suolue;
					info.ly_pic_key_suolue = bean.ly_pic_key_suolue;
					info.lyid = bean.lyid;
					showPlayDialog(info);
				}

			}
		});
		// Posted with a 100 ms delay so setRefreshing runs on a later pass of the main thread's
		// queue, after the adapter, mode and listeners above are in place.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, 100);
	}

	/**
	 * Created on the thread that constructs the fragment; the list callback reaches the adapter
	 * and visibility updates through sendEmptyMessage.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_AUDIO_SUCCEED:
				break;
			case SEND_AUDIO_FAILED:
				// pb may be null if no operation has shown a dialog yet.
				if (pb != null) {
					pb.cancel();
				}
				ToastManager.getInstance(getActivity()).show("发送失败");
				break;
			// Redraws rows and switches between the empty placeholder and the list, depending on
			// whether mData holds any rows.
			case RECEIVER_AUDIO_LIST_UPDATE:
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				if (mData.size() > 0) {
					noData.setVisibility(View.INVISIBLE);
					mListView.setVisibility(View.VISIBLE);
				} else {
					noData.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.INVISIBLE);
				}
				break;

			default:
				break;
			}
		};
	};
	private static final int RECEIVER_AUDIO_LIST_UPDATE = 4105;

	private void showPlayDialog(RingtoneInfo info) {
		// Opened in the RINGTONE_GET_EXCLUSIVE_RECEIVER mode; a new dialog replaces the stored one
		// on every tap.
		playRingtoneDialog = new MyPlayDialog(getActivity(), 0, 0, 0, 0,
				Gravity.CENTER, 0.96f, 0, info, false, MyPlayDialog.RINGTONE_GET_EXCLUSIVE_RECEIVER);
		playRingtoneDialog.setCanceledOnTouchOutside(true);
		playRingtoneDialog.show();

	}

	/**
	 * Row count and content follow whatever list mData refers to when the ListView asks.
	 */
	public class ReceiverExclusiveAudioAdaper extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(getActivity());

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ExclusiveAudioReceiverListClass receiverAudio = mData.get(position);
			ViewHoldReceiver viewHold;
			// Row views are recycled: a new row inflates its layout and caches child views in a
			// ViewHoldReceiver tag, and a reused row takes them from the tag.
			if (convertView == null) {
				viewHold = new ViewHoldReceiver();
				convertView = inflater.inflate(R.layout.exclusive_receiver_item,
						null);
				viewHold.iv_icon = (SmallRoundAngleImageView) convertView
						.findViewById(R.id.iv_icon);
				viewHold.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				viewHold.tv_nickname = (TextView) convertView
						.findViewById(R.id.tv_nickname);
				viewHold.tv_message = (TextView) convertView
						.findViewById(R.id.tv_detail);
				viewHold.cb_state = (CheckBox) convertView
						.findViewById(R.id.cb_state);
				viewHold.btn_again_set = (Button) convertView
						.findViewById(R.id.btn_again_set);
				viewHold.tv_state = (TextView) convertView
						.findViewById(R.id.tv_state);
				viewHold.layout_receiver_operate = (LinearLayout) convertView
						.findViewById(R.id.layout_receiver_operate);
				viewHold.btn_launch = (Button) convertView
						.findViewById(R.id.btn_launch);
				viewHold.btn_refuse = (Button) convertView
						.findViewById(R.id.btn_refuse);
				convertView.setTag(viewHold);
			} else {
				viewHold = (ViewHoldReceiver) convertView.getTag();
			}
			ImageLoaderUtils.getInstance().displayImage(
					receiverAudio.ly_pic_url_suolue,
					receiverAudio.ly_pic_key_suolue, viewHold.iv_icon,
					ImageLoaderUtils.getOpthion());
			viewHold.tv_title.setText(receiverAudio.ly_name);

			viewHold.tv_nickname.setText("发送人  【" + receiverAudio.nickname
					+ "】");
			// ly_type 1 and 2 map to two different labels; any other value leaves the label empty.
			String typeString = "";
			if (receiverAudio.ly_type == 1) {
				typeString = "普通";
			} else if (receiverAudio.ly_type == 2) {
				typeString = "神秘";
			}
			viewHold.tv_message.setText("闹钟类型：" + typeString + "  " + "闹钟时间："
					+ receiverAudio.ly_date);
			// status "0" (pending) shows the checkbox that reveals accept/refuse. "1" (accepted)
			// shows the again-set button for type 1 and a fixed label for other types. "-1"
			// (refused) shows a fixed label. Any other status leaves these views as the recycled
			// row had them.
			if (receiverAudio.status.equals("0")) {
				viewHold.cb_state.setVisibility(View.VISIBLE);
				viewHold.cb_state.setClickable(true);
				viewHold.tv_state.setVisibility(View.INVISIBLE);
				viewHold.btn_again_set.setVisibility(View.GONE);
			} else if (receiverAudio.status.equals("1")) {
				viewHold.cb_state.setVisibility(View.GONE);
				viewHold.cb_state.setClickable(false);
				if (receiverAudio.ly_type == 1) {
					viewHold.btn_again_set.setVisibility(View.VISIBLE);
					viewHold.tv_state.setVisibility(View.INVISIBLE);
				} else {
					viewHold.btn_again_set.setVisibility(View.GONE);
					viewHold.tv_state.setVisibility(View.VISIBLE);
					viewHold.tv_state.setText("已启用");
				}
			} else if (receiverAudio.status.equals("-1")) {
				viewHold.cb_state.setVisibility(View.GONE);
				viewHold.btn_again_set.setVisibility(View.GONE);
				viewHold.cb_state.setClickable(false);
				viewHold.tv_state.setVisibility(View.VISIBLE);
				viewHold.tv_state.setText("已拒绝");
			}
			// Reset on every bind so an expanded panel or checked box from the row that last used
			// this view does not carry over.
			viewHold.cb_state.setChecked(false);
			viewHold.layout_receiver_operate.setVisibility(View.INVISIBLE);
			// A new listener per bind ties each click to this row's current item and holder, not
			// to the item the recycled view showed before.
			viewHold.cb_state.setOnClickListener(new ReceiverClickListener(
					receiverAudio, viewHold));
			viewHold.btn_launch.setOnClickListener(new ReceiverClickListener(
					receiverAudio, viewHold));
			viewHold.btn_refuse.setOnClickListener(new ReceiverClickListener(
					receiverAudio, viewHold));
			viewHold.btn_again_set.setOnClickListener(new ReceiverClickListener(
					receiverAudio, viewHold));

			return convertView;
		}

	}

	/**
	 * Caches one row's child views so getView avoids repeated findViewById calls on reused rows.
	 */
	private class ViewHoldReceiver {
		public SmallRoundAngleImageView iv_icon;
		public TextView tv_title;
		public TextView tv_nickname;
		public TextView tv_message;
		public CheckBox cb_state;
		public Button btn_again_set;
		public TextView tv_state;
		public LinearLayout layout_receiver_operate;
		public Button btn_launch;
		public Button btn_refuse;
	}

	/**
	 * One listener class serves the checkbox and three buttons and dispatches on the clicked
	 * view's id.
	 */
	class ReceiverClickListener implements OnClickListener {
		ExclusiveAudioReceiverListClass mReceiverAudio;
		ViewHoldReceiver mViewHoldReceiver;

		public ReceiverClickListener(
				ExclusiveAudioReceiverListClass receiverAudio,
				ViewHoldReceiver viewHoldReceiver) {
			mReceiverAudio = receiverAudio;
			mViewHoldReceiver = viewHoldReceiver;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cb_state:
				// The checkbox only toggles the launch/refuse panel; it sends nothing.
				if (mViewHoldReceiver.cb_state.isChecked()) {
					mViewHoldReceiver.layout_receiver_operate
							.setVisibility(View.VISIBLE);
				} else {
					mViewHoldReceiver.layout_receiver_operate
							.setVisibility(View.INVISIBLE);
				}
				break;
			// Again-set and launch share one path. The panel is collapsed right after the request
			// starts, without waiting for its result.
			case R.id.btn_again_set:
			case R.id.btn_launch:
				getReceiverAlarmData(mReceiverAudio, mViewHoldReceiver);
				mViewHoldReceiver.cb_state.setChecked(false);
				mViewHoldReceiver.layout_receiver_operate
						.setVisibility(View.INVISIBLE);
				break;
			case R.id.btn_refuse:
				// Refusal sends status -1 for this item's lyid.
				operateAudio(mReceiverAudio.lyid, -1, mReceiverAudio,
						mViewHoldReceiver);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 闹钟操作(拒绝或启用)
	 * 
	 * @param zsly_id
	 * @param viewHoldReceiver
	 * @param status
	 *            ：1 表示启用 -1 拒绝
	 */
	private void operateAudio(String zsly_id, final int status,
			final ExclusiveAudioReceiverListClass receiverAudio,
			final ViewHoldReceiver viewHoldReceiver) {
		// Only a refusal shows a progress dialog. For status 1, pb keeps whatever dialog it held,
		// and the callbacks below cancel that one.
		if (status == -1) {
			pb = new ProgressUtils(getActivity());
			pb.setCanceledOnTouchOutside(false);
			pb.setMessage("操作中...");
			pb.show();
		}
		OperationExclusiveAudioParamClass mParam = new OperationExclusiveAudioParamClass();
		mParam.lyid = zsly_id;
		mParam.status = status;
		QiNiuFileManageClass mQiNiuFileManageClass = new QiNiuFileManageClass(
				getActivity());

		// On success, only this row's views change: the panel and checkbox are hidden and the
		// state label is shown.
		mQiNiuFileManageClass.OperationExclusiveAudio(mParam,
				new OperationExclusiveAudioCallBack() {

					@Override
					public void onSuccess(int iCode, String result) {
						if (pb != null) {
							pb.cancel();
						}
						ToastManager.getInstance(getActivity()).show("操作成功");

						viewHoldReceiver.layout_receiver_operate
								.setVisibility(View.INVISIBLE);
						viewHoldReceiver.cb_state.setVisibility(View.INVISIBLE);
						viewHoldReceiver.tv_state.setVisibility(View.VISIBLE);
						// The label depends on the status sent: -1 shows the refused text and 1
						// the enabled text.
						if (status == -1) {
							viewHoldReceiver.tv_state.setText("已拒绝");
						} else if (status == 1) {
							viewHoldReceiver.tv_state.setText("已启用");
						}
					}

					@Override
					public void onError(int icode, String strErrMsg) {
						// On failure, the row returns to its collapsed state with the checkbox
						// cleared, so the user can try again.
						viewHoldReceiver.cb_state.setChecked(false);
						viewHoldReceiver.layout_receiver_operate
								.setVisibility(View.INVISIBLE);
						if (pb != null) {
							pb.cancel();
						}
						ToastManager.getInstance(getActivity()).show("操作失败");
					}
				});

	}

	/**
	 * 点击闹钟进入编辑页面
	 * 
	 * @param receiverAudio
	 * @param mViewHoldReceiver
	 */
	private void getReceiverAlarmData(
			final ExclusiveAudioReceiverListClass receiverAudio,
			final ViewHoldReceiver mViewHoldReceiver) {
		// Shown before the branch below; the cached-file path and every download outcome each
		// cancel it.
		pb = new ProgressUtils(getActivity());
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("操作中");
		pb.show();
		// Filled up front but used only on the download path, where saveDownloadAudio stores it
		// after the file arrives.
		AudioDAO.DownloadAudioInfoClass downloadAudio = new AudioDAO.DownloadAudioInfoClass();
		downloadAudio.AudioTitle = receiverAudio.ly_name;
		downloadAudio.AudioType = receiverAudio.ly_type;
		downloadAudio.AudioUserId = receiverAudio.from_int_id;
		downloadAudio.AudioUserNickName = receiverAudio.nickname;
		downloadAudio.AudioUserAge = receiverAudio.age;
		downloadAudio.AudioUserSex = receiverAudio.gender;
		downloadAudio.AudioUserOccupation = receiverAudio.occupation;
		downloadAudio.AudioKey = receiverAudio.ly_key;
		downloadAudio.AudioCover = receiverAudio.ly_pic_url;
		downloadAudio.AudioCoverKey = receiverAudio.ly_pic_key;
		downloadAudio.AudioCoverSuolue = receiverAudio.ly_pic_url_suolue;
		downloadAudio.AudioCoverKeySuolue = receiverAudio.ly_pic_key_suolue;
		downloadAudio.AudioUserProfile = receiverAudio.profile;
		downloadAudio.UserProfileKey = receiverAudio.profile_key;
		downloadAudio.AudioUserProfileSuolue = receiverAudio.profile_suolue;
		downloadAudio.UserProfileKeySuolue = receiverAudio.profile_key_suolue;
		downloadAudio.lyid = receiverAudio.lyid;
		// A file already present for ly_key is not downloaded again: the editor opens with it.
		if (FileUtil.isFileExist(receiverAudio.ly_key)) {
			// Built from the item with ringtonePath taken from FileUtil.checkIsExsits for the key,
			// and stored in MyApplication as the current ringtone selection.
			RingtoneInfo ringInfo = new RingtoneInfo();
			ringInfo.title = receiverAudio.ly_name;
			ringInfo.nickname = receiverAudio.nickname;
			ringInfo.fileKey = receiverAudio.ly_key;
			ringInfo.themePicString = receiverAudio.ly_pic_url;
			ringInfo.coverKey = receiverAudio.ly_pic_key;
			ringInfo.ly_pic_url_suolue = receiverAudio.ly_pic_url_suolue;
			ringInfo.ly_pic_key_suolue = receiverAudio.ly_pic_key_suolue;
			ringInfo.profile = receiverAudio.profile;
			ringInfo.profileKey = receiverAudio.profile_key;
			ringInfo.profile_suolue = receiverAudio.profile_suolue;
			ringInfo.profile_key_suolue = receiverAudio.profile_key_suolue;
			ringInfo.lyid = receiverAudio.lyid;
			ringInfo.int_id = receiverAudio.from_int_id;
			ringInfo.ringtonePath = FileUtil.checkIsExsits(receiverAudio.ly_key);
			MyApplication.instance().setCurrentSelectRingInfo(ringInfo);
			pb.cancel();
			// Opens the editor with isEdit false. Passing receiverAudio through putExtra compiles
			// only because its class is Serializable or Parcelable.
			Intent intent = new Intent(getActivity(), AwakeAlarmEditActivity.class);
			intent.putExtra("isEdit", false);
			intent.putExtra("receiverAudio", receiverAudio);
			startActivity(intent);
		} else {
			doDownload(receiverAudio, downloadAudio, receiverAudio.ly_url,
					mViewHoldReceiver);
		}

	}

	/**
	 * 下载闹钟文件
	 * 
	 * @param downloadAudioInfoClass
	 * @param url
	 */
	private void doDownload(final ExclusiveAudioReceiverListClass receiverAudio,
			final AudioDAO.DownloadAudioInfoClass downloadAudioInfoClass,
			String url, final ViewHoldReceiver mViewHoldReceiver) {
		HttpUtils http = new HttpUtils();
		// A null audio directory ends the attempt here with a toast and the progress dialog
		// closed, and no request is sent.
		if (MyApplication.XIANGCHENG_AUDIO_PATH == null) {
			ToastManager.getInstance(getActivity()).show("存储卡不存在");
			if (pb != null) {
				pb.cancel();
			}
		} else {
			// Builds the local file name from the key. Every "/" and ":" becomes "_", and ".aac"
			// is appended unless already present; for example, key a/b:c becomes a_b_c.aac under
			// the audio directory.
			String audioKey = downloadAudioInfoClass.AudioKey;
			audioKey = audioKey.replaceAll("/", "_");
			audioKey = audioKey.replaceAll(":", "_");
			String target;
			if (audioKey.contains(".aac")) {
				target = MyApplication.XIANGCHENG_AUDIO_PATH + audioKey;
			} else {
				target = MyApplication.XIANGCHENG_AUDIO_PATH + audioKey + ".aac";
			}

			// Stored so saveDownloadAudio can write it to the database and hand it to the editor
			// as ringtonePath.
			downloadAudioInfoClass.AudioLocalPath = target;
			// A URL with a query string, or one already containing "aac", is used as it is.
			// Otherwise ".aac" is appended; for example, a path ending in /x becomes /x.aac.
			String newUrlString = "";
			if (url.contains("?")) {
				newUrlString = url;
			} else {
				if (url.contains("aac")) {
					newUrlString = url;
				} else {
					newUrlString = url + ".aac";
				}
			}

			// The two false flags turn off xUtils resume and auto-rename, so the file is fetched
			// from the start to exactly the target path.
			http.download(newUrlString, target, false, false,
					new RequestCallBack<File>() {

						@Override
						public void onStart() {
							super.onStart();
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							super.onLoading(total, current, isUploading);
						}

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							saveDownloadAudio(receiverAudio, downloadAudioInfoClass,mViewHoldReceiver);
						}

						@Override
						public void onFailure(HttpException exception,
								String message) {
							// On failure, the progress dialog closes and the row collapses,
							// leaving the accept option available again.
							if (pb != null) {
								pb.cancel();
							}
							mViewHoldReceiver.cb_state.setChecked(false);
							mViewHoldReceiver.layout_receiver_operate
									.setVisibility(View.INVISIBLE);
							ToastManager.getInstance(getActivity()).show(
									"获取铃音数据失败");
						}
					});

		}
	}

	/**
	 * 保存闹钟文件至数据库
	 * 
	 * @param downloadAudioInfoClass
	 */
	private void saveDownloadAudio(final ExclusiveAudioReceiverListClass receiverAudio, final DownloadAudioInfoClass downloadAudioInfoClass, ViewHoldReceiver mViewHoldReceiver) {
		// 将下载信息存入数据库
		MyDatabaseHelper helper = MyDatabaseHelper.getInstance(getActivity());
		// Records the download in the download_audio table through AudioDAO. It then builds the
		// same RingtoneInfo as the cached-file path, except that ringtonePath is the newly
		// downloaded file.
		SQLiteDatabase db = helper.getWritableDatabase();
		AudioDAO audioDAO = new AudioDAO(db, "download_audio");
		audioDAO.saveDownloadInfo(downloadAudioInfoClass);
		RingtoneInfo ringInfo = new RingtoneInfo();
		ringInfo.title = receiverAudio.ly_name;
		ringInfo.nickname = receiverAudio.nickname;
		ringInfo.fileKey = receiverAudio.ly_key;
		ringInfo.themePicString = receiverAudio.ly_pic_url;
		ringInfo.coverKey = receiverAudio.ly_pic_key;
		ringInfo.ly_pic_url_suolue = receiverAudio.ly_pic_url_suolue;
		ringInfo.ly_pic_key_suolue = receiverAudio.ly_pic_key_suolue;
		ringInfo.profile = receiverAudio.profile;
		ringInfo.profileKey = receiverAudio.profile_key;
		ringInfo.profile_suolue = receiverAudio.profile_suolue;
		ringInfo.profile_key_suolue = receiverAudio.profile_key_suolue;
		ringInfo.lyid = receiverAudio.lyid;
		ringInfo.int_id = receiverAudio.from_int_id;
		ringInfo.ringtonePath = downloadAudioInfoClass.AudioLocalPath;
		MyApplication.instance().setCurrentSelectRingInfo(ringInfo);
		if (pb != null) {
			pb.cancel();
		}
		Intent intent = new Intent(getActivity(), AwakeAlarmEditActivity.class);
		intent.putExtra("isEdit", false);
		intent.putExtra("receiverAudio", receiverAudio);
		startActivity(intent);

	}

	/**
	 * 专属铃音接收人列表
	 * 
	 * @param id
	 */
	private void getReceiverExclusiveAudio(String id) {
		// Requests one page of received audios for the given user id.
		GetExclusiveAudioReceiverParamClass receiverParamClass = new GetExclusiveAudioReceiverParamClass();
		receiverParamClass.my_int_id = id;
		// The page is read before the increment, so each request uses the current page and
		// receiveAudioPage then names the next one; a failed pull-up steps it back. For example,
		// after page 1 loads the counter is 2, and after the last of 3 pages loads it is 4.
		receiverParamClass.page = receiveAudioPage++;
		receiverParamClass.pagesize = LISTVIEW_PAGESIZE;
		QiNiuFileManageClass mQiNiuFileManageClass = new QiNiuFileManageClass(
				getActivity());

		mQiNiuFileManageClass.ReceiverExclusiveAudioList(receiverParamClass,
				new GetExclusiveAudioReceiverCallBack() {

					@Override
					public void onSuccess(int iCode,
							List<ExclusiveAudioReceiverListClass> result,
							int pageCount) {
						// A refresh replaces the list with the result, cast to ArrayList; a
						// pull-up appends the result to the current list.
						if (refresh) {
							mData = (ArrayList<ExclusiveAudioReceiverListClass>) result;
						} else {
							mData.addAll(result);
						}

						totalPage = pageCount;

						// Because the counter already names the next page, exceeding totalPage
						// means the last page just arrived. For example, pageCount 3 with page 3
						// loaded leaves the counter at 4, so pull-up is turned off and the footer
						// shown. The footer is removed before it is added so it is never attached
						// twice.
						if (receiveAudioPage > totalPage) {
							mListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
							mListView.getRefreshableView().removeFooterView(
									viewNoMore);
							mListView.getRefreshableView().addFooterView(
									viewNoMore, null, false);
						} else {
							// More pages remain, so pull-up is restored and the footer removed, as
							// after a pull-down that reloads from page 1.
							mListView.setMode(Mode.BOTH);
							mListView.getRefreshableView().removeFooterView(
									viewNoMore);
						}
						mListView.onRefreshComplete();
						// The redraw and the empty/list visibility switch happen in mHandler, not
						// in this callback.
						mHandler.sendEmptyMessage(RECEIVER_AUDIO_LIST_UPDATE);
					}

					@Override
					public void onError(int icode, String strErrMsg) {
						// A failed pull-down leaves the counter alone because the next pull-down
						// resets it to 1 anyway.
						if (!refresh) {
							receiveAudioPage--;
						}
						mListView.onRefreshComplete();
					}
				});

	}
}
