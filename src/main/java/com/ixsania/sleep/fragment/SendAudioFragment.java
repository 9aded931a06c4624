/*
 * Shows the current user's sent exclusive audio clips in a pull-to-refresh list and lets the user
 * resend clips whose earlier send failed. Failed sends are read once from the local
 * send_failed_audio table, and sent clips are fetched page by page from the server; both feed
 * mDataFailed and mDataSend. The SEND_AUDIO_LIST_UPDATE handler message merges them into mData,
 * which the adapter renders with failed rows first. A resend runs as a chain of callbacks:
 * progress dialog, token, audio upload, second token, cover upload, then the send request. It ends
 * by deleting the local row and marking the button as sent, and any failing step posts
 * SEND_AUDIO_FAILED.
 */
package com.ixsania.sleep.fragment;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.SmallRoundAngleImageView;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.SendAudioFaildInfo;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase.Mode;
import com.ixsania.sleep.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass.ExclusiveAudioSendListClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetExclusiveAudioSendCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetExclusiveAudioSendParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceSendAudioCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUploadQiNiuTokenCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.SendExclusiveAudioParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UploadQiuTokenParamClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.QiNiuFileManageClass;
import com.ixsania.sleep.utils.QiNiuUploadTool;
import com.ixsania.sleep.utils.ToastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 独家专属首页发送的灵音
 * 
 */
public class SendAudioFragment extends Fragment {
	/**
	 * Rows requested per page.
	 */
	public static final int LISTVIEW_PAGESIZE = 10;
	/**
	 * Posted when a resend completes, but the handler has no case for it, so it falls through to
	 * default.
	 */
	private static final int SEND_AUDIO_SUCCEED = 2;
	/**
	 * Makes the handler dismiss the progress dialog and show a failure toast; every failing step
	 * of the resend chain posts this.
	 */
	private static final int SEND_AUDIO_FAILED = 1;
	private PullToRefreshListView mListView;

	/** 发送灵音列表适配器 */
	private SendExclusiveAudioAdaper mAdapter;
	/**
	 * Footer row marking the end of the list; it is only attached while the last page is loaded.
	 */
	private View viewNoMore;

	/** 列表数据集合 */
	private ArrayList<ExclusiveAudioSendListClass> mData = new ArrayList<ExclusiveAudioSendListClass>();
	/**
	 * Rows from the server; replaced on a pull-down refresh and appended to on a pull-up.
	 */
	private ArrayList<ExclusiveAudioSendListClass> mDataSend = new ArrayList<ExclusiveAudioSendListClass>();
	/**
	 * Failed sends from the local table, with each one removed from here once it is resent
	 * successfully; the adapter uses membership here to choose the resend button state.
	 */
	private ArrayList<ExclusiveAudioSendListClass> mDataFailed = new ArrayList<ExclusiveAudioSendListClass>();

	/**
	 * Placeholder shown instead of the list when mData is empty.
	 */
	private RelativeLayout noData;

	/** 发送灵音页码 */
	private int sendAudioPage = 1;
	/**
	 * Total page count from the last successful fetch; it stays 0 until then, so a pull-up before
	 * any success only ends the refresh animation.
	 */
	private int totalPage;

	/**
	 * Id of the logged-in user, used both for the list query and for building upload keys.
	 */
	private String my_int_id;
	/**
	 * Progress dialog of the resend in progress; cancelled by sendUpload on success or by the
	 * SEND_AUDIO_FAILED case.
	 */
	ProgressUtils pb;

	// 上传后返回的key
	private String audioUploadKey;
	// 上传图片的key
	private String audioPicUploadKey;
	// 播放灵音的对话框
	private MyPlayDialog playRingtoneDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated here so the fetch callback can add and remove the same footer instance.
		viewNoMore = inflater.inflate(R.layout.listview_footer_nomore, null);

		return inflater.inflate(R.layout.tab_audio_send, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		my_int_id = PreManager.instance().getUserId(getActivity());

		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.lv_audio_send);

		noData = (RelativeLayout) getView().findViewById(R.id.layout_send_none);

		View wake_button = getView()
				.findViewById(R.id.send_wake_ta);

		// Hands off by broadcasting this action string to whatever receiver is registered for it.
		wake_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.xc.home.GOTO_RANK_FRAGMENT");
				getActivity().sendBroadcast(intent);
			}
		});

		mAdapter = new SendExclusiveAudioAdaper();
		mListView.setAdapter(mAdapter);
		// Local failed rows are loaded before the first network page, so they can be shown even if
		// the fetch fails.
		getSendFailedAudio(my_int_id);
		getSendExclusiveAudio(my_int_id, true);
		mListView.setMode(Mode.BOTH);
		mListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						sendAudioPage = 1;
						getSendExclusiveAudio(my_int_id, true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// sendAudioPage already names the next page, so with totalPage 3 a pull-up
						// after page 3 (counter 4) only stops the animation.
						if (sendAudioPage <= totalPage) {
							getSendExclusiveAudio(my_int_id,
									false);
						} else {
							mListView.onRefreshComplete();
						}
					}
				});
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {

				// Position 0 is skipped and the rest are shifted by one, so list position 1 maps
				// to mData index 0.
				if (position > 0) {
					RingtoneInfo ringtone = new RingtoneInfo();
					ExclusiveAudioSendListClass info=mData.get(position - 1);
					
					ringtone.fileKey=info.ly_key;
					ringtone.file_url=info.ly_url;
					ringtone.title = info.ly_name;
					ringtone.nickname =info.to_nickname;
					ringtone.alarmTime =info.ly_date;
					ringtone.ringtonePath = info.ly_url;
					ringtone.int_id = info.to_int_id;
					ringtone.ringtoneType =1;
					ringtone.profile = info.to_profile;
					ringtone.profileKey =info.to_profile_key;
					ringtone.profile_suolue = info.to_profile_suolue;
					ringtone.profile_key_suolue = info.to_profile_key_suolue;
					ringtone.themePicString = info.ly_pic_url;
					ringtone.coverKey = info.ly_pic_key;
					ringtone.ly_pic_url_suolue = info.ly_pic_url_suolue;
					ringtone.ly_pic_key_suolue = info.ly_pic_key_suolue;
					ringtone.lyid = info.lyid;
					// A local failed row has no server profile fields, so the player is given the
					// current user's own profile and told to play the local file at ly_url.
					if (info.myIsSendSuccess) {// 发送成功不是本地的
						ringtone.isLocalRecord = false;
					} else { // 手机录音播放界面
						ringtone.isLocalRecord = true;
						ringtone.profile = PreManager.instance().getUserProfileUrl(getActivity());
						ringtone.profileKey = PreManager.instance().getUserProfileKey(getActivity());
					}
					showPlayDialog(ringtone);
				}
			}
		});

		// Puts the list into its refreshing state 100 ms later, rather than directly during setup.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mListView.setRefreshing();
			}
		}, 100);

	}

	/**
	 * Opens the player for one row in exclusive-send mode; the field keeps only the most recent
	 * dialog.
	 */
	private void showPlayDialog(RingtoneInfo ringtone) {
		playRingtoneDialog = new MyPlayDialog(getActivity(), 0, 0, 0, 0,
				Gravity.CENTER, 0.96f, 0.0f, ringtone, false,MyPlayDialog.RINGTONE_GET_EXCLUSIVE_SEND);
		playRingtoneDialog.setCanceledOnTouchOutside(true);
		playRingtoneDialog.show();
	}

	/**
	 * 取得发送失败的音频
	 * 
	 * @param loginUserId
	 */
	private void getSendFailedAudio(String loginUserId) {
		// Reads synchronously on the calling thread, using the same table that sendUpload later
		// deletes from.
		MyDatabaseHelper helper = MyDatabaseHelper.getInstance(getActivity());
		SQLiteDatabase db = helper.getWritableDatabase();
		AudioDAO audioDAO = new AudioDAO(db, "send_failed_audio");
		ArrayList<SendAudioFaildInfo> failedAudioInfos = audioDAO
				.GetSendFaildeAudioInfo(loginUserId);
		// With no failed rows it returns without posting an update, leaving the first redraw to
		// the network fetch.
		if (failedAudioInfos == null || failedAudioInfos.size() <= 0) {
			return;
		}
		for (int i = 0; i < failedAudioInfos.size(); i++) {
			SendAudioFaildInfo sendAudioFaildInfo = failedAudioInfos
					.get(i);
			ExclusiveAudioSendListClass exclusiveAudioSendListClass = new ExclusiveAudioSendListClass();
			exclusiveAudioSendListClass.ly_name = sendAudioFaildInfo.AudioTitle;
			exclusiveAudioSendListClass.ly_date = sendAudioFaildInfo.AudioTime;
			exclusiveAudioSendListClass.ly_type = String
					.valueOf(sendAudioFaildInfo.AudioType);
			exclusiveAudioSendListClass.to_int_id = sendAudioFaildInfo.TargeId;
			exclusiveAudioSendListClass.to_nickname = sendAudioFaildInfo.toNickName;
			exclusiveAudioSendListClass.ly_send_failed_id = sendAudioFaildInfo.id;
			// For a failed row, ly_url and ly_pic_url hold local file paths rather than URLs; the
			// adapter and the upload steps read them as files.
			exclusiveAudioSendListClass.ly_url = sendAudioFaildInfo.AudioLocalPath;
			exclusiveAudioSendListClass.myIsSendSuccess = false;
			exclusiveAudioSendListClass.ly_pic_url = sendAudioFaildInfo.AudioCoverPath;
			// Status "2" keeps failed rows out of the adapter's "used" branch, which matches only
			// "1".
			exclusiveAudioSendListClass.status = "2";
			mDataFailed.add(exclusiveAudioSendListClass);
		}
		// Sends the rebuild message through the handler instead of touching the adapter here.
		mHandler.sendEmptyMessage(SEND_AUDIO_LIST_UPDATE);
	}

	/**
	 * 获取发送独家专属灵音列表
	 * 
	 * @param my_int_id
	 * @param refresh
	 */
	private void getSendExclusiveAudio(String my_int_id, final boolean refresh) {
		GetExclusiveAudioSendParamClass mGetSendParamClass = new GetExclusiveAudioSendParamClass();
		mGetSendParamClass.my_int_id = my_int_id;
		// The current page is sent and the counter advances at once, so after any fetch but a
		// failed pull-up (which steps it back) sendAudioPage already names the next page to load.
		mGetSendParamClass.page = sendAudioPage++;
		mGetSendParamClass.pagesize = LISTVIEW_PAGESIZE;

		QiNiuFileManageClass util = new QiNiuFileManageClass(getActivity());
		util.SendExclusiveAudioList(mGetSendParamClass,
				new GetExclusiveAudioSendCallBack() {

					@Override
					public void onSuccess(int iCode,
							List<ExclusiveAudioSendListClass> result,
							int num) {
						// num is stored as the page count and compared with the already advanced
						// counter; for example, with num 2, page 2 leaves the counter at 3, which
						// is greater than 2, so the list switches to pull-down only.
						totalPage = num;
						if (refresh) {
							// The cast requires the callback to hand over an ArrayList, since
							// later pull-ups call addAll on this list.
							mDataSend = (ArrayList<ExclusiveAudioSendListClass>) result;
						} else {
							mDataSend.addAll(result);
						}
						if (sendAudioPage > totalPage) {
							mListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
							// The footer is removed before it is added so that repeated last-page
							// loads never attach it twice.
							mListView.getRefreshableView()
									.removeFooterView(viewNoMore);
							mListView.getRefreshableView()
									.addFooterView(viewNoMore, null, false);
						} else {
							mListView.setMode(Mode.BOTH);
							mListView.getRefreshableView()
									.removeFooterView(viewNoMore);
						}
						mListView.onRefreshComplete();
						mHandler.sendEmptyMessage(SEND_AUDIO_LIST_UPDATE);
					}

					@Override
					public void onError(int icode, String strErrMsg) {
						// A failed pull-up steps the counter back so that the same page is
						// requested again; a failed refresh leaves the counter where it is.
						if (!refresh) {
							sendAudioPage--;
						}
						mListView.onRefreshComplete();
					}
				});
	}

	/**
	 * Message code that merges the two lists and redraws the view.
	 */
	private static final int SEND_AUDIO_LIST_UPDATE = 4104;
	private static final int RECEIVER_AUDIO_LIST_UPDATE = 4105;
	/**
	 * The handler is created as a field, so it binds to the looper of the thread that constructs
	 * the fragment, and all list rebuilds and failure toasts run there.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_AUDIO_FAILED:
				if (pb != null)
					pb.cancel();
				ToastManager.getInstance(getActivity()).show("发送失败");
				break;
			case SEND_AUDIO_LIST_UPDATE:
				// Rebuilt from scratch each time, with failed rows first and server rows after
				// them; item click and getView index into this combined order.
				mData.clear();
				mData.addAll(mDataFailed);
				mData.addAll(mDataSend);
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
		}
	};

	/**
	 * Created anew in each getView call, so it always holds the row and holder currently bound to
	 * that button.
	 */
	class SendClickListener implements OnClickListener {
		ExclusiveAudioSendListClass mSendAudio;
		ViewHoldSend mViewHoldSend;

		public SendClickListener(ExclusiveAudioSendListClass sendAudio,
				ViewHoldSend viewHold) {
			mSendAudio = sendAudio;
			mViewHoldSend = viewHold;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_state:
				sendAudio(mSendAudio, mViewHoldSend);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 发送灵音
	 * 
	 * @param sendAudio
	 * @param viewHoldSend
	 */
	private void sendAudio(ExclusiveAudioSendListClass sendAudio,
			ViewHoldSend viewHoldSend) {
		// A new dialog replaces the pb field on each resend, and all the later steps of the chain
		// reach it through that field.
		pb = new ProgressUtils(getActivity());
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("发送中...");
		pb.show();
		getUploadAudioToken(sendAudio, viewHoldSend);
	}

	/**
	 * 得到上传灵音的token
	 * 
	 * @param sendAudio
	 * @param viewHoldSend
	 */
	private void getUploadAudioToken(final ExclusiveAudioSendListClass sendAudio,
			final ViewHoldSend viewHoldSend) {
		// The audio and its cover are each uploaded with their own freshly fetched token, so this
		// request is made twice per resend.
		UploadQiuTokenParamClass mParam = new UploadQiuTokenParamClass();
		mParam.my_int_id = my_int_id;
		QiNiuFileManageClass util = new QiNiuFileManageClass(getActivity());
		util.GetUploadQiniuToken(mParam, new InterfaceUploadQiNiuTokenCallBack() {

			@Override
			public void onSuccess(int iCode, String token) {
				QiniuUploadAudio(token, sendAudio, viewHoldSend);
			}

			@Override
			public void onError(int icode, String strErrMsg) {
				mHandler.sendEmptyMessage(SEND_AUDIO_FAILED);
			}
		});
	}

	/**
	 * 得到上传灵音图片token
	 * 
	 * @param sendAudio
	 * @param viewHoldSend
	 */
	private void getUploadAudioCoverToken(
			final ExclusiveAudioSendListClass sendAudio,
			final ViewHoldSend viewHoldSend) {
		UploadQiuTokenParamClass mParam = new UploadQiuTokenParamClass();
		mParam.my_int_id = my_int_id;
		QiNiuFileManageClass util = new QiNiuFileManageClass(getActivity());
		util.GetUploadQiniuToken(mParam, new InterfaceUploadQiNiuTokenCallBack() {

			@Override
			public void onSuccess(int iCode, String token) {
				QiniuUploadAudioCover(token, sendAudio, viewHoldSend);
			}

			@Override
			public void onError(int icode, String strErrMsg) {
				mHandler.sendEmptyMessage(SEND_AUDIO_FAILED);
			}
		});
	}

	/**
	 * 上传灵音
	 * 
	 * @param token
	 * @param sendAudio
	 * @param viewHoldSend
	 */
	private void QiniuUploadAudio(String token,
			final ExclusiveAudioSendListClass sendAudio,
			final ViewHoldSend viewHoldSend) {
		// For a failed row ly_url is the local recording path, and its contents are what gets
		// uploaded.
		File uploadFile = new File(sendAudio.ly_url);

		// Key layout is zsly/<id>/lingyin/<id>_<millis>.aac; the timestamp keeps repeated resends
		// of the same clip from reusing a key.
		final String key = "zsly" + "/"
				+ my_int_id + "/" + "lingyin" + "/" + my_int_id + "_"
				+ System.currentTimeMillis() + ".aac";

		QiNiuUploadTool.getInstance().uploadFile(uploadFile, key, token,
				new UpCompletionHandler() {

					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						if (info.isOK()) {
							// Stored in a field because the cover step, two callbacks later, reads
							// it to build the send request.
							audioUploadKey = key;
							getUploadAudioCoverToken(sendAudio, viewHoldSend);
						} else {
							mHandler.sendEmptyMessage(SEND_AUDIO_FAILED);
						}
					}
				}, null);
	}

	/**
	 * 上传灵音封面
	 * 
	 * @param token
	 * @param sendAudio
	 * @param viewHoldSend
	 */
	private void QiniuUploadAudioCover(String token,
			final ExclusiveAudioSendListClass sendAudio,
			final ViewHoldSend viewHoldSend) {
		File uploadFile = new File(sendAudio.ly_pic_url);

		// Same layout as the audio key but under pic with a .jpg suffix; the two timestamps are
		// taken at different moments.
		final String key = "zsly" + "/"
				+ my_int_id + "/" + "pic" + "/" + my_int_id + "_"
				+ System.currentTimeMillis() + ".jpg";

		QiNiuUploadTool.getInstance().uploadFile(uploadFile, key, token,
				new UpCompletionHandler() {

					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						if (info.isOK()) {
							audioPicUploadKey = key;
							// The request pairs both uploaded keys with the row's recipient, type,
							// name and date, so both uploads must succeed before it is built.
							SendExclusiveAudioParamClass m_SendExclusiveAudioParamClass = new SendExclusiveAudioParamClass();
							m_SendExclusiveAudioParamClass.my_int_id = my_int_id;
							m_SendExclusiveAudioParamClass.ly_to_id = sendAudio.to_int_id;
							m_SendExclusiveAudioParamClass.ly_type = sendAudio.ly_type;
							m_SendExclusiveAudioParamClass.ly_name = sendAudio.ly_name;
							m_SendExclusiveAudioParamClass.ly_key = audioUploadKey;
							m_SendExclusiveAudioParamClass.ly_pic_key = audioPicUploadKey;
							m_SendExclusiveAudioParamClass.ly_date = sendAudio.ly_date;
							sendUpload(m_SendExclusiveAudioParamClass, sendAudio,
									viewHoldSend);
						} else {
							mHandler.sendEmptyMessage(SEND_AUDIO_FAILED);
						}
					}
				}, null);
	}

	/**
	 * 专属灵音上传
	 * 
	 * @param param
	 * @param sendAudio
	 * @param viewHoldSend
	 */
	private void sendUpload(SendExclusiveAudioParamClass param,
			final ExclusiveAudioSendListClass sendAudio,
			final ViewHoldSend viewHoldSend) {
		QiNiuFileManageClass util = new QiNiuFileManageClass(getActivity());
		util.SendExclusiveAudio(param, new InterfaceSendAudioCallBack() {

			@Override
			public void onSuccess(int iCode, String result) {
				ToastManager.getInstance(getActivity()).show("发送成功");
				mHandler.sendEmptyMessage(SEND_AUDIO_SUCCEED);
				// 删除本地数据库数据
				MyDatabaseHelper helper = MyDatabaseHelper
						.getInstance(getActivity());
				SQLiteDatabase db = helper.getWritableDatabase();
				// The local row is deleted by the id copied into ly_send_failed_id when it was
				// loaded, so a later reload will not list it again.
				AudioDAO audioDAO = new AudioDAO(db, "send_failed_audio");
				audioDAO.deleteAudioInfo(String
						.valueOf(sendAudio.ly_send_failed_id));
				// 不再作为发送失败的一项列出
				mDataFailed.remove(sendAudio);
				if (pb != null) {
					pb.cancel();
				}
				// 修改状态
				viewHoldSend.btn_state.setBackgroundDrawable(null);
				viewHoldSend.btn_state.setTextColor(getResources().getColor(
						R.color.text_color_xshallow));
				viewHoldSend.btn_state.setText("发送成功");
				viewHoldSend.btn_state.setClickable(false);
			}

			@Override
			public void onError(int icode, String strErrMsg) {
				mHandler.sendEmptyMessage(SEND_AUDIO_FAILED);
			}
		});
	}

	/** 发送灵音适配器 **/
	public class SendExclusiveAudioAdaper extends BaseAdapter {

		/**
		 * LayoutInflater is taken from the activity when the adapter is built, which happens in
		 * onActivityCreated once an activity exists.
		 */
		private LayoutInflater inflater;

		public SendExclusiveAudioAdaper() {
			inflater = LayoutInflater.from(getActivity());
		}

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

		/**
		 * Recycles row views through ViewHoldSend tags, and every field is set on each call so a
		 * reused view never keeps the previous row's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ExclusiveAudioSendListClass sendAudio = mData.get(position);

			ViewHoldSend viewHold;

			if (convertView == null) {
				viewHold = new ViewHoldSend();
				convertView = inflater
						.inflate(R.layout.exclusive_send_item, null);
				viewHold.iv_icon = (SmallRoundAngleImageView) convertView
						.findViewById(R.id.iv_icon);
				viewHold.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				viewHold.tv_nickname = (TextView) convertView
						.findViewById(R.id.tv_nickname);
				viewHold.tv_message = (TextView) convertView
						.findViewById(R.id.tv_detail);
				viewHold.btn_state = (Button) convertView
						.findViewById(R.id.btn_state);

				convertView.setTag(viewHold);

			} else {
				viewHold = (ViewHoldSend) convertView.getTag();

			}
			// Server rows load the thumbnail by URL and key, while local failed rows turn the
			// cover's file path into a file URI.
			if (sendAudio.myIsSendSuccess) {
				ImageLoaderUtils.getInstance().displayImage(
						sendAudio.ly_pic_url_suolue, sendAudio.ly_pic_key_suolue,
						viewHold.iv_icon, ImageLoaderUtils.getOpthion());
			} else {
				String imageUri = Uri.fromFile(new File(sendAudio.ly_pic_url))
						.toString();
				ImageLoaderUtils.getInstance().displayImage(imageUri,
						viewHold.iv_icon, ImageLoaderUtils.getOpthion());
			}

			viewHold.tv_title.setText(sendAudio.ly_name);
			viewHold.tv_nickname.setText("接收人" + "  " + "【" + sendAudio.to_nickname
					+ "】");
			String typeString = "";
			// Type "1" is shown as normal and "2" as mysterious; any other value leaves the label
			// empty.
			if (sendAudio.ly_type.equals("1")) {
				typeString = "普通";
			} else if (sendAudio.ly_type.equals("2")) {
				typeString = "神秘";
			}
			viewHold.tv_message.setText("闹钟类型：" + typeString + "  闹钟时间："
					+ sendAudio.ly_date);

			// 设置点击监听
			viewHold.btn_state.setOnClickListener(new SendClickListener(
					sendAudio, viewHold));
			// 判断是否发送成功（重新发送成功的一项已不在失败列表中）
			if (sendAudio.myIsSendSuccess || !mDataFailed.contains(sendAudio)) {
				viewHold.btn_state.setBackgroundDrawable(null);
				viewHold.btn_state.setTextColor(getResources().getColor(
						R.color.text_color_xshallow));
				viewHold.btn_state.setText("发送成功");
				viewHold.btn_state.setClickable(false);
			} else {
				viewHold.btn_state.setBackgroundResource(R.drawable.add_button_audio);
				viewHold.btn_state.setTextColor(getResources().getColor(
						R.color.orange));
				viewHold.btn_state.setText("重新发送");
				viewHold.btn_state.setClickable(true);
			}

			// 是否已使用
			if (sendAudio.status.equals("1")) {
				viewHold.btn_state.setBackgroundDrawable(null);
				viewHold.btn_state.setTextColor(getResources().getColor(
						R.color.text_color_xshallow));
				viewHold.btn_state.setText("已使用");
				viewHold.btn_state.setClickable(false);
			}

			return convertView;
		}

	}

	/** 发送灵音控件 */
	private class ViewHoldSend {
		/**
		 * Holder cached in each row's tag so that the views are looked up only when the row is
		 * first inflated.
		 */
		public SmallRoundAngleImageView iv_icon;
		public TextView tv_title;
		public TextView tv_nickname;
		public TextView tv_message;

		public Button btn_state;
	}

}
