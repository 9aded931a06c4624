/*
 * Lists the locally stored audio records, lets the user play one in a dialog, and deletes one on
 * long press. onCreate registers a broadcast receiver, makes sure the download folder exists and
 * starts a background load. The load fills the list shared with the adapter and shows or hides the
 * empty page. A play callback from the adapter builds a RingtoneInfo from the tapped record and
 * shows a play dialog. A long press opens a confirm dialog; deleting removes the file and the
 * database row on a worker thread, then reloads the list.
 */
package com.ixsania.sleep.activity.alar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.adapter.AudioOrderAdapter;
import com.ixsania.sleep.background.AlarmDBOperate;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.DownloadAudioInfo;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.model.alarm.RingtoneStateCallbackListener;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.ToastManager;

import java.io.File;
import java.util.ArrayList;

public class OrderAudioActivity extends BaseActivity implements AdapterView.OnItemLongClickListener{

	/**
	 * Backing list shared by the adapter, the play callback and the long-press handler; positions
	 * from the ListView index straight into it, so it must only change on the main thread.
	 */
	private ArrayList<DownloadAudioInfo> orderAudioInfos = new ArrayList<DownloadAudioInfo>();

	private ListView listView;
	private AudioOrderAdapter adapter;
	private RelativeLayout layout_did_not_download;
	private MyReceiver myReceiver;
	private MyPlayDialog playRingtoneDialog;
	private String mAudioPath;
	private boolean isAudioExist = false;
	private String loginUserId;
	private String ringtonePath;
	private DownloadAudioInfo mDownloadAudioInfo;
	private MyDialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_order);
		// Registered first so broadcasts are caught for the whole life of the screen; onDestroy
		// unregisters the same receiver object.
		registerReceiver();
		initView();
		loginUserId = PreManager.instance().getUserId(this);
		// Download folder on external storage; it is created when missing, so later file work
		// under it has a parent directory.
		ringtonePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Audio/xiangcheng/download";
		if (!FileUtil.isFileExist(ringtonePath)) { // 如果目录不存在
			FileUtil.makeRootDirectory(ringtonePath);
		}
		// The load is started before the adapter is built, but onPostExecute runs later on the
		// main thread, after onCreate has returned and the adapter has been set.
		getOrderAudioInfos();
		adapter = new AudioOrderAdapter(this, orderAudioInfos,
				ringtoneCallbackListener);
		listView.setAdapter(adapter);
		
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		listView = (ListView) findViewById(R.id.lv_audio_order);
		layout_did_not_download = (RelativeLayout) findViewById(R.id.layout_did_not_download);
		listView.setOnItemLongClickListener(this);
		findViewById(R.id.ib_return).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Base class handling runs first; only the return button is handled here, and it closes
		// the screen.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ib_return:
			finish();
			break;
		}
	}
	
	/*
	 * 定义广播对象
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("com.audio.select.LOCAL_RINGTONE_SELECT")) { // 铃声被选中
				int id = intent.getIntExtra("temp_id", -1);
				// Every entry is renumbered to its list index before being compared with temp_id,
				// so the extra is matched by position. For example, temp_id 2 selects the third
				// entry and turns any other selected entry back to downloaded. The default -1
				// matches no index, so every selected entry is turned back.
				for (int i = 0; i < ringInfos.size(); i++) { // 重新编号，只保留选中的铃声为选中状态
					RingtoneInfo ringtoneInfo = ringInfos.get(i);
					ringtoneInfo.id = i;
					if (ringtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED
							&& ringtoneInfo.id != id) {
						ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
					}
					if (ringtoneInfo.id == id) {
						ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_SELECTED;
					}
				}
				adapter.notifyDataSetChanged();
			} else if (action.equals("com.audio.select.DOWNLOAD_RINGTONE_DELETE")) {
				MyDialog dialog = new MyDialog(OrderAudioActivity.this, 0, 0,
						R.layout.dialog_delete, 0,
						Gravity.CENTER, 0.96f, 0);
				View btn_delete = dialog
						.findViewById(R.id.btn_delete);
				btn_delete.setOnClickListener(new View.OnClickListener() { // 删除按钮监听

							@Override
							public void onClick(View v) {
								
							}
						});
			}
		}
	}

	/**
	 * 注册自定义广播
	 */
	private void registerReceiver() {
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.audio.select.LOCAL_RINGTONE_SELECT");
		intentFilter.addAction("com.audio.select.DOWNLOAD_RINGTONE_DELETE");
		registerReceiver(myReceiver, intentFilter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}
	
	/**
	 * Static list, shared by every instance of this screen; the receiver reads it when a select
	 * broadcast arrives.
	 */
	private static ArrayList<RingtoneInfo> ringInfos = new ArrayList<RingtoneInfo>();

	/**
	 * 获取预约铃声
	 */
	private void getOrderAudioInfos() {
		// The database query runs on a worker thread, and its result is handed to onPostExecute on
		// the main thread.
		AsyncTask<Void, Void, ArrayList<DownloadAudioInfo>> task = new AsyncTask<Void, Void, ArrayList<DownloadAudioInfo>>() {
			@Override
			protected ArrayList<DownloadAudioInfo> doInBackground(Void... params) {

				MyDatabaseHelper myDatabaseHelper = MyDatabaseHelper
						.getInstance(OrderAudioActivity.this);
				SQLiteDatabase db = myDatabaseHelper.getWritableDatabase();
				AudioDAO audioDAO = new AudioDAO(db, "record_audio");
				return audioDAO.GetDownloadAudioInfo();

			}

			@Override
			protected void onPostExecute(ArrayList<DownloadAudioInfo> result) {
				super.onPostExecute(result);
				// Cleared first so reloading after a delete replaces the list instead of appending
				// duplicates; the list is changed here on the main thread, where the ListView reads it.
				orderAudioInfos.clear();
				orderAudioInfos.addAll(result);
				// The empty page is shown only when the query returned no records; INVISIBLE hides
				// it but keeps its space in the layout.
				if (orderAudioInfos.size() == 0) {//显示空的页面
					layout_did_not_download.setVisibility(View.VISIBLE);
				} else {//隐藏空的页面
					layout_did_not_download.setVisibility(View.INVISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
		};
		task.execute();
	}

	private RingtoneStateCallbackListener ringtoneCallbackListener = new RingtoneStateCallbackListener() {

		@Override
		public void setPlayItem(int position) {
			// The position comes from the adapter and indexes orderAudioInfos, so it must be
			// within the loaded list.
			mDownloadAudioInfo = orderAudioInfos.get(position);
			String userId = mDownloadAudioInfo.AudioUserId;
			// Looks up the alarm table by the record's user id; a non-empty path marks the audio
			// as existing.
			mAudioPath = getAlarmAudioPath(userId);
			if (!TextUtils.isEmpty(mAudioPath)) {
				isAudioExist = true;
			}
			// Copies the record's fields into a RingtoneInfo for the play dialog, which is always
			// marked as downloaded.
			RingtoneInfo ringtoneInfo = new RingtoneInfo();
			ringtoneInfo.id = mDownloadAudioInfo.id;
			ringtoneInfo.title = mDownloadAudioInfo.title;
			ringtoneInfo.int_id = mDownloadAudioInfo.AudioUserId;
			ringtoneInfo.nickname = mDownloadAudioInfo.AudioUserNickName;
			ringtoneInfo.gender = mDownloadAudioInfo.AudioUserSex;
			ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
			ringtoneInfo.occupation = mDownloadAudioInfo.AudioUserOccupation;
			ringtoneInfo.ringtonePath = mDownloadAudioInfo.path;
			ringtoneInfo.fileKey = mDownloadAudioInfo.AudioKey;
			ringtoneInfo.themePicString = mDownloadAudioInfo.AudioCover;
			ringtoneInfo.coverKey = mDownloadAudioInfo.AudioCoverKey;
			ringtoneInfo.ly_pic_url_suolue = mDownloadAudioInfo.AudioCoverSuolue;
			ringtoneInfo.ly_pic_key_suolue = mDownloadAudioInfo.AudioCoverKeySuolue;
			ringtoneInfo.profile = mDownloadAudioInfo.AudioUserProfile;
			ringtoneInfo.profileKey = mDownloadAudioInfo.AudioUserProfile;
			ringtoneInfo.profile_suolue = mDownloadAudioInfo.AudioUserProfileSuolue;
			ringtoneInfo.profile_key_suolue = mDownloadAudioInfo.UserProfileKeySuolue;
			// A fresh dialog is built on every play in my-download mode; touching outside it
			// closes it.
			playRingtoneDialog = new MyPlayDialog(
					OrderAudioActivity.this, 0, 0,
					0, 0,
					Gravity.CENTER, 0.96f, 0,
					ringtoneInfo, true, MyPlayDialog.RINGTONE_MY_DOWNLOAD);
			playRingtoneDialog.setCanceledOnTouchOutside(true);
			playRingtoneDialog.show();
		}
	};
	
	/**
	 * Runs synchronously on the calling thread; it is called from setPlayItem, which runs on the
	 * main thread.
	 */
	private String getAlarmAudioPath(String userId) {
		MyDatabaseHelper helper = MyDatabaseHelper.getInstance(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		AlarmDBOperate alarmDBOperate = new AlarmDBOperate(db, "alarmtime");
		return alarmDBOperate.searchAlarmPathByUserId(userId);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The record is taken once at long press and captured as final, so the delete button acts
		// on that record even if the list is reloaded meanwhile.
		final DownloadAudioInfo downloadAudioInfo = orderAudioInfos.get(position);
		// A new dialog is made only when none is showing, so repeated long presses don't stack
		// dialogs.
		if (deleteDialog == null || !deleteDialog.isShowing()) {
			deleteDialog = new MyDialog(OrderAudioActivity.this, 0, 0,
				R.layout.dialog_delete, 0,
				Gravity.CENTER, 0.96f, 0);
			deleteDialog.show();
			deleteDialog.findViewById(R.id.btn_delete).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteDownloadAudio(downloadAudioInfo.id, downloadAudioInfo.path);
						}
					});
			deleteDialog.findViewById(R.id.btn_cancel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteDialog.dismiss();
						}
					});
		}
		// Returning false reports the long press as not consumed.
		return false;
	}
	
	ProgressUtils pb;
	/**
	 * 删除已下载的音频文件
	 */
	private void deleteDownloadAudio(final int id, final String path) {
		// The progress dialog can't be closed by touching outside; onPostExecute cancels it once
		// the delete finishes.
		pb = new ProgressUtils(OrderAudioActivity.this);
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("删除中，请稍后");
		pb.show();
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// 根据路径删除音频
				FileUtil.deleteFile(new File(path));
				// 根据ID删除数据库记录
				MyDatabaseHelper helper = MyDatabaseHelper.getInstance(OrderAudioActivity.this);
				SQLiteDatabase db = helper.getWritableDatabase();
				AudioDAO audioDAO = new AudioDAO(db,
						"download_audio");
				audioDAO.deleteAudioInfo(id + "");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (pb != null) {
					pb.cancel();
				}
				ToastManager.getInstance(OrderAudioActivity.this).show("删除成功");
				// Reloads from the database; the clear in the loader keeps the deleted row from
				// staying in the list. The confirm dialog is closed only after the delete has
				// finished.
				getOrderAudioInfos();
				deleteDialog.dismiss();
			}
		};
		task.execute();
	}

}
