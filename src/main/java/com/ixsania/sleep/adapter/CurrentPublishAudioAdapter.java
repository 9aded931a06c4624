/*
 * Binds a list of RingtoneInfo records to ringtone rows and moves each row through a small set of
 * states: 1 offers a download, 3 shows progress, 2 marks a downloaded ringtone and 0 marks the
 * selected one. getView fills recycled rows from a ViewHold and attaches a per-row Listener. A
 * click on the state area either starts getRingtoneUrl, which fetches the file URL and hands off
 * to doDownload, or moves the selection. Download callbacks update the shared RingtoneInfo objects
 * and post to mHandler, which redraws the list. A finished download is written to the database on
 * a worker thread and announced by broadcast.
 */
package com.ixsania.sleep.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.dao.AudioDAO.DownloadAudioInfoClass;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.model.alarm.RingtoneStateCallbackListener;
import com.ixsania.sleep.utils.AudioProcClass;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ToastManager;

import java.io.File;
import java.util.ArrayList;

public class CurrentPublishAudioAdapter extends BaseAdapter {

	Context mContext;
	private LayoutInflater inflater; // 视图容器
	public ArrayList<RingtoneInfo> mRingtoneInfos;
	private boolean isRingtoneRanking;
	/**
	 * Set to the position of the latest getView call, so it follows the last bound row rather than
	 * a clicked one.
	 */
	private int mPosition;
	private boolean isEdit;
	
	/**
	 * isRecommend caps the row count at six. isCurrentPublish hides the state icons and leaves the
	 * state area without a click handler. isLocalRing hides the play count block.
	 * isRingtoneRanking swaps the first three rank numbers for medal images.
	 */
	private boolean isRecommend;
	private boolean isCurrentPublish;
	private boolean isLocalRing;
	
	/**
	 * Receives the index of a row whose play button is tapped; when it is null, play taps do
	 * nothing.
	 */
	private RingtoneStateCallbackListener mListener;

	public CurrentPublishAudioAdapter(Context context, 
			ArrayList<RingtoneInfo> ringtoneInfos, boolean isEdit, 
			boolean isRingtoneRanking, boolean isRecommend, 
			boolean isCurrentPublish, boolean isLocalRing, 
			RingtoneStateCallbackListener listener) {
		super();
		mContext = context;
		inflater = LayoutInflater.from(context);
		mRingtoneInfos = ringtoneInfos;
		this.isEdit = isEdit;
		this.isRingtoneRanking = isRingtoneRanking;
		this.isRecommend = isRecommend;
		this.isCurrentPublish = isCurrentPublish;
		this.isLocalRing = isLocalRing;
		this.mListener = listener;
	}
	
	/**
	 * Leaves mRingtoneInfos null, so getCount reports zero rows until setRingtone supplies a list.
	 */
	public CurrentPublishAudioAdapter(Context context, boolean isEdit, 
			boolean isRingtoneRanking, boolean isRecommend, 
			boolean isCurrentPublish, boolean isLocalRing, 
			RingtoneStateCallbackListener listener) {
		super();
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.isEdit = isEdit;
		this.isRingtoneRanking = isRingtoneRanking;
		this.isRecommend = isRecommend;
		this.isCurrentPublish = isCurrentPublish;
		this.isLocalRing = isLocalRing;
		this.mListener = listener;
	}
	
	/**
	 * Replaces the data, inflater, edit flag and play listener but keeps the mode flags set by the
	 * constructor. It does not call notifyDataSetChanged itself, so the list redraws only when
	 * that is called.
	 */
	public void setRingtone(Context mContext, ArrayList<RingtoneInfo> mRingtoneInfos, boolean isEdit, RingtoneStateCallbackListener listener) {
		this.mContext = mContext;
		this.mRingtoneInfos = mRingtoneInfos;
		inflater = LayoutInflater.from(mContext);
		this.isEdit = isEdit;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		int res = 0;
		if(mRingtoneInfos != null) {
			// Example: a recommend list of 10 ringtones shows 6 rows and a list of 4 shows 4;
			// other modes show the whole list.
			if(isRecommend && mRingtoneInfos.size() > 6) {
				res = 6;
			} else {
				res = mRingtoneInfos.size();
			}
		}
		return res;
	}

	@Override
	public Object getItem(int position) {
		return mRingtoneInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mPosition = position;
		
		RingtoneInfo ringtoneInfo = (RingtoneInfo) getItem(position);
		ViewHold viewHold = null;
		
		// A null convertView means a new row: it is inflated and its child views are cached in a
		// ViewHold stored as the tag, so recycled rows skip the findViewById lookups.
		if(convertView == null) {
			viewHold = new ViewHold();
			convertView = inflater.inflate(R.layout.ringtone_item, null);
			viewHold.divider = convertView.findViewById(R.id.v_mydivider);
			viewHold.iv_ringtone_ranking = (ImageButton) convertView.findViewById(R.id.iv_ringtone_ranking);
			viewHold.tv_ringtone_ranking = (TextView) convertView.findViewById(R.id.tv_ringtone_ranking);
			
			viewHold.layout_image_view = (RelativeLayout) convertView.findViewById(R.id.layout_image_view);
			viewHold.layout_downloads = (LinearLayout) convertView.findViewById(R.id.layout_downloads);
			viewHold.iv = (ImageView) convertView.findViewById(R.id.iv_user_icon);
			
			viewHold.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHold.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
			viewHold.tv_downloads = (TextView) convertView.findViewById(R.id.tv_downloads);
			
			viewHold.layout_state = (RelativeLayout) convertView.findViewById(R.id.layout_state);
			viewHold.rl_state_loading = (RelativeLayout) convertView.findViewById(R.id.rl_state_loading);
			viewHold.iv_state_not_loading = (ImageView) convertView.findViewById(R.id.iv_state_not_loading);
			viewHold.tv_loading_curpro = (TextView) convertView.findViewById(R.id.tv_loading_curpro);
			
			viewHold.ib_item_play = (ImageButton) convertView.findViewById(R.id.ib_item_play);
			
			convertView.setTag(viewHold);
			
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		
		viewHold.tv_nickname.setText(ringtoneInfo.nickname);
		// The count column shows play_times.
		viewHold.tv_downloads.setText(ringtoneInfo.play_times);
		
		viewHold.divider.setVisibility(View.GONE);
		// Rank text is 1-based, so position 0 shows "1". The visibility switches below run only in
		// ranking mode, so other modes keep the layout's defaults.
		viewHold.tv_ringtone_ranking.setText(position + 1 + "");
		
		if(isRingtoneRanking) {
			// Positions 0 to 2 show a medal image in place of the number. From position 3 on, the
			// number is shown and the image hidden, which also resets a recycled row that last
			// showed a medal.
			if(position < 3) {
				viewHold.iv_ringtone_ranking.setVisibility(View.VISIBLE);
				viewHold.tv_ringtone_ranking.setVisibility(View.INVISIBLE);
				
				if(position == 0) {
					viewHold.iv_ringtone_ranking.setImageResource(R.drawable.ringtone_ranking_no1);
				} else if(position == 1) {
					viewHold.iv_ringtone_ranking.setImageResource(R.drawable.ringtone_ranking_no2);
				} else if(position == 2) {
					viewHold.iv_ringtone_ranking.setImageResource(R.drawable.ringtone_ranking_no3);
				}
			} else {
				viewHold.iv_ringtone_ranking.setVisibility(View.INVISIBLE);
				viewHold.tv_ringtone_ranking.setVisibility(View.VISIBLE);
			}
		}
		
		if(isCurrentPublish) {
			viewHold.rl_state_loading.setVisibility(View.GONE);
			viewHold.iv_state_not_loading.setVisibility(View.GONE);
		} else {
			// Each state sets the visibility of both views, so a recycled row does not keep the
			// previous row's display. State 3 shows the downloadProgress text instead of an icon,
			// and any other state value leaves the views as they were last set.
			if(ringtoneInfo.state == 0) {
				viewHold.rl_state_loading.setVisibility(View.INVISIBLE);
				viewHold.iv_state_not_loading.setVisibility(View.VISIBLE);
				viewHold.iv_state_not_loading.setImageResource(R.drawable.ringtone_state_selected_btn);
			} else if(ringtoneInfo.state == 1) {
				viewHold.rl_state_loading.setVisibility(View.INVISIBLE);
				viewHold.iv_state_not_loading.setVisibility(View.VISIBLE);
				viewHold.iv_state_not_loading.setImageResource(R.drawable.ringtone_state_download_btn);
			} else if(ringtoneInfo.state == 2) {
				viewHold.rl_state_loading.setVisibility(View.INVISIBLE);
				viewHold.iv_state_not_loading.setVisibility(View.VISIBLE);
				viewHold.iv_state_not_loading.setImageResource(R.drawable.ringtone_state_notselected_btn);
			} else if(ringtoneInfo.state == 3) {
				viewHold.rl_state_loading.setVisibility(View.VISIBLE);
				viewHold.iv_state_not_loading.setVisibility(View.INVISIBLE);
				viewHold.tv_loading_curpro.setText(ringtoneInfo.downloadProgress);
			}
		}
		
		viewHold.tv_title.setText(ringtoneInfo.title);
		viewHold.tv_nickname.setText(ringtoneInfo.nickname);
		
		// 加载图片
		if(!TextUtils.isEmpty(ringtoneInfo.themePicString)) {
			ImageLoaderUtils.getInstance().displayImage(ringtoneInfo.themePicString, ringtoneInfo.coverKey, viewHold.iv, ImageLoaderUtils.getOpthion());
		}
		
		if(isLocalRing) {
			viewHold.layout_downloads.setVisibility(View.GONE);
		} else {
			viewHold.layout_downloads.setVisibility(View.VISIBLE);
		}
		
		// A fresh listener per bind captures this row's position and holder, so clicks act on the
		// row as last bound. The state area acts only where its icons are drawn.
		Listener listener = new Listener(ringtoneInfo.int_id, viewHold, position, mRingtoneInfos);
		if(!isCurrentPublish) {
			viewHold.layout_state.setOnClickListener(listener);
		}
		viewHold.ib_item_play.setOnClickListener(listener);
		viewHold.layout_image_view.setOnClickListener(listener);
		
		return convertView;
	}

	/**
	 * Resolves the download URL for a ringtone, records its metadata and starts the file download.
	 * onError shows the message and returns the row to state 1.
	 */
	private void getRingtoneUrl(String target_int_id, ViewHold belong, RingtoneInfo ringtoneInfo) {
		InterFaceUtilsClass.DownloadParamClass param = new InterFaceUtilsClass.DownloadParamClass();
		param.target_int_id = target_int_id;
		
		AudioProcClass audioProcClass = new AudioProcClass(mContext);
		audioProcClass.DownloadAudio(param,
				new InterFaceUtilsClass.InterfaceDownloadMusicCallBack() {
					@Override
					public void onSuccess(int iCode,
							InterFaceUtilsClass.DownloadMusicRstListClass musicInfo) {
						// The record combines the row's own fields with the server's upload time
						// and cover; loginUserId falls back to "0" when no user id is stored.
						DownloadAudioInfoClass info = new DownloadAudioInfoClass();
						String userId = PreManager.instance().getUserId(mContext);
						if(!TextUtils.isEmpty(userId)) {
							info.loginUserId = userId;
						} else {
							info.loginUserId = "0";
						}
						
						info.AudioTitle = ringtoneInfo.title;
						info.AudioKey = ringtoneInfo.fileKey;
						info.AudioDownloadDate = musicInfo.file_upload_time;
						info.AudioDownLoads = ringtoneInfo.downloads + "";
						info.AudioUserId = target_int_id;
						info.AudioUserProfile = ringtoneInfo.profile;
						info.AudioUserNickName = ringtoneInfo.nickname;
						info.AudioUserAge = ringtoneInfo.age;
						info.AudioUserSex = ringtoneInfo.gender;
						info.AudioUserOccupation = ringtoneInfo.occupation;
						info.AudioCover = musicInfo.cover;
						
						// Copying the cover into the row lets getView load the picture on the next
						// redraw.
						ringtoneInfo.themePicString = musicInfo.cover;
						
						doDownload(info, musicInfo.file_url, belong, ringtoneInfo);
					}
					@Override
					public void onError(int icode, String strErrMsg) {
						ToastManager.getInstance(mContext).show(strErrMsg);
						// Going back to state 1 makes the row offer the download again.
						ringtoneInfo.state = 1;
						mHandler.sendEmptyMessage(0);
					}
				});

	}
	
	// 保存下载信息入库
	private void saveDownloadAudio(final DownloadAudioInfoClass info) {
		// One short-lived thread per finished download performs the SQLite write, so the download
		// callback does not wait on it; AudioDAO writes into the download_audio table.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final MyDatabaseHelper helper = MyDatabaseHelper.getInstance(mContext);
				final SQLiteDatabase db = helper.getWritableDatabase();
				AudioDAO audioDAO = new AudioDAO(db, "download_audio");
				audioDAO.saveDownloadInfo(info);
			}
		}).start();
	}
	
	@SuppressWarnings("unused")
	private String getAudioPathByDate(String downloadDate) {
		final MyDatabaseHelper helper = MyDatabaseHelper.getInstance(mContext);
		final SQLiteDatabase db = helper.getWritableDatabase();
		AudioDAO audioDAO = new AudioDAO(db, "download_audio");
		return audioDAO.searchAudioPathByDate(downloadDate);
	}
	
	private void doDownload(DownloadAudioInfoClass info, String url, final ViewHold belong, final RingtoneInfo ringinfo) {
		HttpUtils http = new HttpUtils();
		
		// Example: the key "a/b:c" becomes "a_b_c" and the target becomes XIANGCHENG_AUDIO_PATH +
		// "a_b_c.aac"; a key already containing ".aac" gets no second suffix.
		String path = info.AudioKey;
		path = path.replaceAll("/", "_");
		path = path.replaceAll(":", "_");
		String target = null;
		if(path.contains(".aac")) {
			target = MyApplication.XIANGCHENG_AUDIO_PATH + path;
		} else {
			target = MyApplication.XIANGCHENG_AUDIO_PATH + path + ".aac";
		}
		
		final String newUrlString;
		// URLs with a query string or already containing "aac" are used unchanged; any other URL
		// gets ".aac" appended, so ".../x" becomes ".../x.aac".
		if(url.contains("?")){
			newUrlString = url;
		} else if(url.contains("aac")) {
			newUrlString = url;
		} else {
			newUrlString = url + ".aac";
		}
		
		// Recorded before the download starts so that onSuccess can copy it into the row and into
		// the saved record.
		info.AudioLocalPath = target;
		
		http.download(newUrlString, target, false, false, new RequestCallBack<File>() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onLoading(long total, long current,
					boolean isUploading) {
				super.onLoading(total, current, isUploading);
				// A zero total is raised to 1 so the division stays finite. Example: 512 of 2048
				// bytes gives 0.25, then 25, shown as "25%".
				if (total == 0) {
					total = 1;
				}
				float percent = (float) current / total;
				percent = percent * 100;
				// Progress is written straight into the holder captured when the row was clicked,
				// without a list redraw.
				if(belong != null) {
					belong.rl_state_loading.setVisibility(View.VISIBLE);
					belong.iv_state_not_loading.setVisibility(View.INVISIBLE);
					
					String curpro = String.format("%d", (int) percent);
					belong.tv_loading_curpro.setText(curpro + "%");
				}
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// Only when a holder is present does the row become state 2 with its local path:
				// the list redraws, the record is saved, and a broadcast carrying int_id and
				// upload_time goes to any receiver of that action.
				if(belong != null) {
					ringinfo.state = 2;
					ringinfo.ringtonePath = info.AudioLocalPath;
					mHandler.sendEmptyMessage(0);
					saveDownloadAudio(info);
					
					Intent intent = new Intent();
					intent.setAction("com.audio.select.MORE_RINGTONE_DOWNLOASDED");
					intent.putExtra("int_id", ringinfo.int_id);
					intent.putExtra("upload_time", ringinfo.upload_time);
					mContext.sendBroadcast(intent);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Failure shows a toast and resets the row to state 1, so the download can be
				// tried again.
				ToastManager.getInstance(mContext).show("下载失败");
				ringinfo.state = 1;
				mHandler.sendEmptyMessage(0);
			}
		});
	}
	
	/**
	 * Holds the row's int_id, holder, position and the list that was current at bind time;
	 * ringtoneInfo is looked up from that list on each click. Clicks on the image area match
	 * neither id below and do nothing here.
	 */
	class Listener implements View.OnClickListener {
		ViewHold m_belong = null;
		String targetIntId = "";
		RingtoneInfo ringtoneInfo = null;
		private MyDialog downLoadDialog;
		int mIndex = 0;
		ArrayList<RingtoneInfo> mringtoneInfos;

		Listener(String int_id, ViewHold belong, int index, ArrayList<RingtoneInfo> ringtoneInfos) {
			targetIntId = int_id;
			m_belong = belong;
			mringtoneInfos = ringtoneInfos;
			mIndex = index;
		}

		@Override
		public void onClick(View view) {
			if(view.getId() == R.id.layout_state) {
				// The loop clears the previous selection, so at most one row stays in state 0.
				// Example: row A is in state 0 and row B in state 2. Clicking B turns A into 2,
				// then B goes from 2 to 0 and becomes the selected ringtone.
				for(int i = 0; i < mRingtoneInfos.size(); i++) {
					RingtoneInfo mTempInfo = mRingtoneInfos.get(i);
					if(mTempInfo.state == 0) {
						mTempInfo.state = 2;
					}
				}
				
				ringtoneInfo = mringtoneInfos.get(mIndex);
				
				if(ringtoneInfo.state == 0) {
					return;
				} else if(ringtoneInfo.state == 1) {
					// A net type of -1 means no connection. WiFi downloads at once. Other types
					// download directly only when the not-on-WiFi reminder is off; otherwise they
					// broadcast so the screen can ask first.
					int netType = PreManager.getNetType(mContext);
					if(netType == -1) {
						ToastManager.getInstance(mContext).show("无网络连接");
					} else if(netType == ConnectivityManager.TYPE_WIFI) {
						// State 3 is set before the request so the redraw at the end of this click
						// already shows the progress area.
						ringtoneInfo.state = 3;
						getRingtoneUrl(targetIntId, m_belong, ringtoneInfo);
					} else {
						if(PreManager.instance().getRemindNotWifi(mContext)) {
							Intent intent = new Intent();
			    			intent.setAction("com.audio.download.net.NOT_IN_WIFI");
			    			mContext.sendBroadcast(intent);
						} else {
							ringtoneInfo.state = 3;
							getRingtoneUrl(targetIntId, m_belong, ringtoneInfo);
						}
					}
				} else if(ringtoneInfo.state == 2) {
					// A downloaded ringtone becomes the selected one and is stored
					// application-wide through MyApplication.
					ringtoneInfo.state = 0;
					MyApplication.instance().setCurrentSelectRingInfo(ringtoneInfo);
				}
				
				// Redraws every row so the cleared selection and the new state both show.
				notifyDataSetChanged();
			} else if(view.getId() == R.id.ib_item_play) {
				if(mListener != null) {
					// Passes the bound position to the listener, which decides what to play.
					mListener.setPlayItem(mIndex);
				}
			}
		}

	}
	
	/**
	 * A Handler built without arguments is tied to the looper of the thread that creates the
	 * adapter. Callbacks send message 0, so notifyDataSetChanged runs on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				notifyDataSetChanged();
				break;
			}
		};
	};

	/**
	 * Cached child views of one ringtone_item row, stored as the row's tag.
	 */
	private class ViewHold {
		public View divider;
		public ImageButton iv_ringtone_ranking;
		public TextView tv_ringtone_ranking;
		
		private RelativeLayout layout_image_view;
		public ImageView iv;
		public TextView tv_title;
		public TextView tv_nickname;
		
		private LinearLayout layout_downloads;
		public TextView tv_downloads;

		public RelativeLayout layout_state;
		public RelativeLayout rl_state_loading;
		public ImageView iv_state_not_loading;
		public TextView tv_loading_curpro;
		
		public TextView remindTime;

		public TextView forwardTime;
		
		public ImageButton ib_item_play;
		// 设置按钮
		public CheckBox cb_switch;
	}

}
