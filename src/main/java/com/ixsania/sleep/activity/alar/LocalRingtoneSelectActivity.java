/*
 * Lists the user's own recordings and downloaded audio as choices for an alarm ringtone, then
 * opens AwakeAlarmEditActivity when the user confirms. Two AsyncTasks run in a chain: the first
 * reads the recordings, and its onPostExecute starts the second, which reads the downloads. Both
 * add rows to loadedInfos, and that list is copied into the static ringInfos on the main thread.
 * The adapter shows ringInfos, and a broadcast carrying a row id marks which row is selected. The
 * play callback and the confirm button both read ringInfos, so they act on whatever the last load
 * produced.
 */
package com.ixsania.sleep.activity.alar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.adapter.RingtoneAdapter;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.DownloadAudioInfo;
import com.ixsania.sleep.model.RecordAudioInfo;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.model.alarm.RingtoneStateCallbackListener;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ToastManager;

import java.util.ArrayList;

public class LocalRingtoneSelectActivity extends BaseActivity  {

	private ListView lv;
	/**
	 * Download folder on external storage; onCreate creates it if missing, and getLocalRingtone
	 * keeps only MediaStore entries whose path contains it.
	 */
	private String ringtonePath;
	private RingtoneAdapter adapter;
	private MyReceiver myReceiver;
	private boolean isEdit = false;
	Context context;
	/**
	 * mPosition and mRingtoneInfo are set by the play callback to the row the user tapped.
	 */
	private int mPosition;
	private RingtoneInfo mRingtoneInfo;
	private MyPlayDialog playRingtoneDialog;
	/**
	 * Rows from the recording query; its size is the offset where download ids start.
	 */
	private ArrayList<RecordAudioInfo> recordAudioInfos;
	/**
	 * Static, so it is shared by every instance of this activity and outlives one. It is only
	 * cleared and refilled on the main thread.
	 */
	private static ArrayList<RingtoneInfo> ringInfos = new ArrayList<RingtoneInfo>();
	// 后台线程读出的铃声，读完后在主线程换进 ringInfos（列表显示时不能在后台改动它）
	private ArrayList<RingtoneInfo> loadedInfos = new ArrayList<RingtoneInfo>();
	/**
	 * Opens a centered play dialog for the tapped row. The position indexes ringInfos, so it must
	 * match the adapter's order.
	 */
	private RingtoneStateCallbackListener ringtoneCallbackListener = new RingtoneStateCallbackListener() {
		public void setPlayItem(int position) {
			mPosition = position;
			mRingtoneInfo = ringInfos.get(position);
			playRingtoneDialog = new MyPlayDialog(LocalRingtoneSelectActivity.this,0,0,0,0,Gravity.CENTER,0.96f,0,mRingtoneInfo,true,-1);
			playRingtoneDialog.setCanceledOnTouchOutside(true);
			playRingtoneDialog.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localringtone_select);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver();
		MyApplication.instance().addActivity(this);
		context = this;
		initView();
		ringtonePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Audio/xiangcheng/download";
		if (!FileUtil.isFileExist(ringtonePath)) {
			FileUtil.makeRootDirectory(ringtonePath);
		}
		adapter = new RingtoneAdapter(this, ringInfos, false, false, false, false, true,
				ringtoneCallbackListener);

		lv.setAdapter(adapter);
		// Starts the load chain; isAllRecord goes to the recording query, and isAllDownload is
		// only carried through the chain.
		getRecordInfos(PreManager.instance().getUserId(LocalRingtoneSelectActivity.this), true, true);
	}

	private void initView() {
		lv = (ListView) findViewById(R.id.lv_local_ringtone);
		findViewById(R.id.ib_return_localring).setOnClickListener(this);
		findViewById(R.id.btn_affirm_localring).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.ib_return_localring:
			finish();
			break;
		case R.id.btn_affirm_localring:
			boolean haveAlarmRingtone = true;
			RingtoneInfo selectRingtoneInfo = null;
			// Keeps the last row in the selected state, so if several are selected, the later one
			// wins.
			for(RingtoneInfo ringtoneInfo:ringInfos){
				if (ringtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED) {
					selectRingtoneInfo=ringtoneInfo;
				}
			}
			// Blocks only when nothing is selected and the first-choose flag is set. With the flag
			// cleared, the edit screen opens even with no selection.
			if (selectRingtoneInfo==null&&PreManager.instance().getIsFirstChooseRingtone(this)) {
				ToastManager.getInstance(this).show("未选择铃声");
				haveAlarmRingtone = false;
			}
			if(haveAlarmRingtone)
			{
				// The chosen row is not put in the intent; only the row states in ringInfos record
				// it.
				Intent intent = new Intent(context,
						AwakeAlarmEditActivity.class);				
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	private void registerReceiver(){
		myReceiver = new MyReceiver();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.audio.select.LOCAL_RINGTONE_SELECT");
		registerReceiver(myReceiver, intentfilter);
	}

	/**
	 * Makes the row whose id equals temp_id the only selected row. If row 1 is selected and id 3
	 * arrives, row 1 goes back to downloaded and row 3 becomes selected. The loaders never give a
	 * negative id, so a missing extra (-1) clears every selection.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String action = intent.getAction();
			// The filter registers only this action, so this check matches each delivered
			// broadcast.
			if (action.equals("com.audio.select.LOCAL_RINGTONE_SELECT")) {
				int id = intent.getIntExtra("temp_id", -1);
				for (int i = 0; i < ringInfos.size(); i++) {
					RingtoneInfo ringtoneInfo = ringInfos.get(i);
						if (ringtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED) {
							if (ringtoneInfo.id!=id) {
								ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
							}
						}
	                    if(ringtoneInfo.id == id)
	                    {ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_SELECTED;}
				}
				// Row states are changed in place, so a redraw is enough to show the new
				// selection.
				adapter.notifyDataSetChanged();
			}
						
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}
	/**
	 * 取本地录铃数据
	 */
	private void getRecordInfos(final String loginUserId,
			final boolean isAllRecord, final boolean isAllDownload) {
		// First stage: reads the recordings for loginUserId from the database into loadedInfos.
		// The user fields (id, profile, nickname, age, job) come from the stored preferences, not
		// from the recording row.
		AsyncTask<Void, Void, Void> getAudioInfoAsyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Each load fills this screen's own list from empty; the static list the adapter
				// shows is only replaced by it on the main thread, when the load ends.
				loadedInfos.clear();
				MyDatabaseHelper dbHelper = MyDatabaseHelper
						.getInstance(LocalRingtoneSelectActivity.this);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				AudioDAO audioDAO = new AudioDAO(db, "record_audio");
				recordAudioInfos = audioDAO.GetRecordAudioInfo(
						loginUserId, isAllRecord);

				for (int i = 0; i < recordAudioInfos.size(); i++) {
					RingtoneInfo ringtoneInfo = new RingtoneInfo();

					RecordAudioInfo info = recordAudioInfos.get(i);

					// Recordings take ids 0 to n-1 by position, and downloads continue after them,
					// so ids are unique within one load.
					ringtoneInfo.id = i;
					ringtoneInfo.int_id = PreManager.instance().getUserId(LocalRingtoneSelectActivity.this);
					ringtoneInfo.profile = PreManager.instance().getUserProfileUrl(LocalRingtoneSelectActivity.this);
					ringtoneInfo.nickname = PreManager.instance().getUserNickname(LocalRingtoneSelectActivity.this);
					ringtoneInfo.age = "" + PreManager.instance().getUserAge(LocalRingtoneSelectActivity.this);
					ringtoneInfo.occupation = "" + PreManager.instance().getUserProfession(LocalRingtoneSelectActivity.this);
					ringtoneInfo.title = info.title;
					ringtoneInfo.upload_time = info.date;
					ringtoneInfo.themePicString = info.ThemePicpath;
					ringtoneInfo.ringtonePath = info.path;
					// Every row starts as downloaded; only the receiver moves a row to selected.
					ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
					ringtoneInfo.isLocalRecord = true;

					loadedInfos.add(ringtoneInfo);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Chained here rather than started in parallel, so download rows are added after
				// the recordings and recordAudioInfos is already set.
				getOrderAudioInfos(loginUserId, isAllDownload);
			}
		};

		getAudioInfoAsyncTask.execute();
	}

	/**
	 * 取订购的数据
	 */
	private void getOrderAudioInfos(final String loginUserId,
			final boolean isAllDownload) {
		// Second stage: adds downloaded audio, with the uploader's details and keys taken from
		// each download row.
		AsyncTask<Void, Void, Void> getAudioInfoAsyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				MyDatabaseHelper dbHelper = MyDatabaseHelper
						.getInstance(LocalRingtoneSelectActivity.this);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				AudioDAO audioDAO = new AudioDAO(db, "record_audio");
				ArrayList<DownloadAudioInfo> downloadAudioInfos = audioDAO
						.GetDownloadAudioInfo();
				// With 3 recordings and 2 downloads, the downloads get ids 3 and 4.
				for (int i = 0; i < downloadAudioInfos.size(); i++) {
					RingtoneInfo ringtoneInfo = new RingtoneInfo();
					DownloadAudioInfo info = downloadAudioInfos.get(i); 
					// Relies on recordAudioInfos from the record task, which is set because this
					// task only starts from that task's onPostExecute.
					ringtoneInfo.id = recordAudioInfos.size() + i;
					ringtoneInfo.int_id = info.AudioUserId;
					ringtoneInfo.nickname = info.AudioUserNickName;
					ringtoneInfo.age = info.AudioUserAge;
					ringtoneInfo.occupation = info.AudioUserOccupation;
					ringtoneInfo.title = info.title;
					ringtoneInfo.upload_time = info.downloadDate;
					ringtoneInfo.ringtonePath = info.path;
					ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
					ringtoneInfo.isLocalRecord = false;
					ringtoneInfo.fileKey = info.AudioKey;
					ringtoneInfo.themePicString = info.AudioCover;
					ringtoneInfo.coverKey = info.AudioCoverKey;
					ringtoneInfo.ly_pic_url_suolue = info.AudioCoverSuolue;
					ringtoneInfo.ly_pic_key_suolue = info.AudioCoverKeySuolue;
					ringtoneInfo.profile = info.AudioUserProfile;
					ringtoneInfo.profileKey = info.UserProfileKey;
					ringtoneInfo.profile_suolue = info.AudioUserProfileSuolue;
					ringtoneInfo.profile_key_suolue = info.UserProfileKeySuolue;

					loadedInfos.add(ringtoneInfo);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Swapping the contents in one main-thread step means the adapter never sees a
				// half-built list.
				ringInfos.clear();
				ringInfos.addAll(loadedInfos);
				adapter.notifyDataSetChanged();
			}
		};

		getAudioInfoAsyncTask.execute();
	}

	/**
	 * Only queries MediaStore when ringInfos is empty. It then adds each music file under
	 * ringtonePath to ringInfos and returns null. When ringInfos already has rows, it returns that
	 * list unchanged.
	 */
	private ArrayList<RingtoneInfo> getLocalRingtone(Context context) {
		if (ringInfos == null || ringInfos.size() <= 0) {
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
					null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
			// Steps the cursor once per row using getCount, rather than looping on the result of
			// moveToNext.
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToNext();
				long id = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Audio.Media._ID));
				long duration = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Audio.Media.DURATION));
				String title = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE));
				String artist = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				long size = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Audio.Media.SIZE));
				String url = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.DATA));
				int isMusic = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
				System.out.println("indexof"
						+ (url.toLowerCase().indexOf(ringtonePath)));

				// A row must be flagged as music and have a path containing the download folder.
				if (isMusic != 0 && url.contains(ringtonePath)) {
					RingtoneInfo ringinfo = new RingtoneInfo();
					// The MediaStore id is a long and is narrowed to int here.
					ringinfo.id = (int) id;
					ringinfo.duration = "" + duration;
					ringinfo.title = title;
					ringinfo.nickname = title;
					ringinfo.size = size;
					ringinfo.url = url;

					System.out.println("ringtoneUrl:" + url);

					ringInfos.add(ringinfo);
				}
			}
		} else {

			return ringInfos;
		}
		// Reached only after the empty-list branch has filled ringInfos.
		return null;
	}
	
	/**
	 * Adds nothing to the default back behaviour, which finishes the screen.
	 */
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}

}
