/*
 * Lets the user pick an alarm ringtone. The screen shows the current selection held by
 * MyApplication, a server-ranked list and entries that open the "more" and local ringtone screens.
 * onCreate registers a broadcast receiver, binds views and attaches a RingtoneAdapter to the
 * static rankingRingtones list, then requests the top eight ranked ringtones. The async callback
 * refills that list and derives each entry's download or selection state. onResume, broadcasts
 * from other screens and item taps all change the `state` field of the shared list entries in
 * place, then call notifyDataSetChanged so the adapter redraws.
 */
package com.ixsania.sleep.activity.alar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.adapter.RingtoneAdapter;
import com.ixsania.sleep.background.AlarmDBOperate;
import com.ixsania.sleep.background.AlarmService;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.model.alarm.RingtoneStateCallbackListener;
import com.ixsania.sleep.utils.AudioProcClass;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PicUtil;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ToastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Button clicks reach the onClick override below, which first delegates to BaseActivity; initView
 * registers this activity as the listener for every clickable view.
 */
public class RingtoneSelectActivity extends BaseActivity{
	
	
	private ImageButton btn_return;
	private LinearLayout layout_current_ringtone;
	private CircleImageView current_iv_icon;
	private TextView tv_current_title;
	private TextView tv_current_nickname;
	private Button btn_cancel;
	private ImageButton ib_current_play;
	/**
	 * Snapshot of MyApplication's current selection, re-read in onCreate and onResume; null hides
	 * the current-ringtone row.
	 */
	private RingtoneInfo currentSelectRingInfo;
	private ListView lv_recommend;
	
	private MyPlayDialog playRingtoneDialog;
	
	
	
	/**
	 * Comes from the "isEdit" intent extra, defaulting to false. It is passed to the adapter and
	 * forwarded to AwakeAlarmEditActivity when OK is pressed.
	 */
	private boolean isEdit;
	private LinearLayout layout_recommend;
	
	private MyReceiver myReceiver;
	private RingtoneAdapter ringtoneAdapter;
	
	/**
	 * Values stored in RingtoneInfo.state; the receiver, the tap handler and the download callback
	 * compare against them.
	 */
	public static final int AUDIO_STATE_SELECTED = 0;	//已选择
	public static final int AUDIO_STATE_NOT_DOWNLOAD = 1;	//未下载
	public static final int AUDIO_STATE_DOWNLOADED = 2;	//已下载
	public static final int AUDIO_STATE_DOWNLOADING = 3;	//下载中
	
	private AlarmService.ListAlarmTime mAlarm;
	MyDialog downLoadDialog;
	/**
	 * Static, so it outlives this activity and is shared by every instance. The adapter holds it
	 * by reference, so state edits made in place show up after notifyDataSetChanged.
	 */
	public  static  ArrayList<RingtoneInfo> rankingRingtones = new ArrayList<RingtoneInfo>();
	
	/**
	 * The item last tapped, set in setPlayItem and read by showPlayDialog.
	 */
	private  RingtoneInfo mRingtoneInfo ;
	private  String target_int_id;
	private int mPosition;
	
	private String audioUserId="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ringtone_select);
		// Registered before views exist, and paired with unregisterReceiver in onDestroy.
		registerReceiver();
		//将Activiy添加至MyApplation
		MyApplication.instance().addActivity(this);
		currentSelectRingInfo = MyApplication.instance().getCurrentSelectRingInfo();
		initView();
	    // The adapter is bound to the static list before the fetch, so entries from an earlier
	    // fetch are shown until the callback replaces them.
	    ringtoneAdapter = new RingtoneAdapter(this, rankingRingtones,
				isEdit,false,true,false,false,ringtoneCallbackListener);
	    
	    lv_recommend.setAdapter(ringtoneAdapter);
	    //下载铃声列表
	    getRankingRingtones();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so the row reflects the selection MyApplication holds now, not
		// the one seen at creation.
		currentSelectRingInfo = MyApplication.instance().getCurrentSelectRingInfo();
		//设置当前选择的闹钟
		setCurrentRingtone();
		getRankRingtoneState(); //设置已经下载好的列表
		// A network type of -1 is treated as no connection, the same as in setPlayItem. INVISIBLE
		// hides the recommended block but keeps its layout space.
		if(PreManager.getNetType(this)==-1){
			layout_recommend.setVisibility(View.INVISIBLE);
		}else{
			layout_recommend.setVisibility(View.VISIBLE);
		} 
	}
	
	/**
	 * @Description 是否已经下载好的列表
	 */
	private void getRankRingtoneState(){
		// Only upgrades states: an entry whose upload_time has a stored audio path becomes
		// DOWNLOADED, and all other entries keep their state. Because of this, a SELECTED entry
		// with a stored path also turns into DOWNLOADED.
		for (int i = 0; i < rankingRingtones.size(); i++) {
				String audioPath = AudioDAO.getAudioPathByDate(this,rankingRingtones.get(i).upload_time);
				if(!TextUtils.isEmpty(audioPath)){
					rankingRingtones.get(i).state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
				}
		  }
		ringtoneAdapter.notifyDataSetChanged();
	}
	
	private void initView(){
		Intent intent = getIntent();
		// The caller supplies the extras "isEdit", "Alarm" and "audioUserId"; if one is missing it
		// falls back to false or null.
		isEdit = intent.getBooleanExtra("isEdit", false);
		mAlarm = (AlarmService.ListAlarmTime) intent.getSerializableExtra("Alarm");
		audioUserId= getIntent().getStringExtra("audioUserId");
		btn_return = (ImageButton) findViewById(R.id.btn_return_ringtone_select);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_return.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.layout_more).setOnClickListener(this);
		findViewById(R.id.layout_loacal).setOnClickListener(this);
		layout_current_ringtone = (LinearLayout) findViewById(R.id.layout_current_ringtone);
		current_iv_icon = (CircleImageView) findViewById(R.id.iv_current_icon);
		tv_current_title = (TextView) findViewById(R.id.tv_current_title);
		tv_current_nickname = (TextView) findViewById(R.id.tv_current_nickname);
		ib_current_play = (ImageButton) findViewById(R.id.ib_current_play);
		ib_current_play.setOnClickListener(this);
		lv_recommend = (ListView) findViewById(R.id.lv_recommend);
		layout_recommend = (LinearLayout) findViewById(R.id.layout_recommend);
		
		// While MyApplication's add-start flag is set, the cancel button replaces the return
		// button; cancel clears the flag and goes to MainActivity.
		if(MyApplication.instance().getAddStart()){
			btn_cancel.setVisibility(View.VISIBLE);
			btn_return.setVisibility(View.GONE);
		}else{
			btn_cancel.setVisibility(View.GONE);
			btn_return.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * 设置当前选择的闹钟
	 */
	private void setCurrentRingtone() {
		if (currentSelectRingInfo != null) {
			layout_current_ringtone.setVisibility(View.VISIBLE);
			tv_current_title.setText(currentSelectRingInfo.title);
			tv_current_nickname.setText(currentSelectRingInfo.nickname);
			MyDatabaseHelper dbHelper = MyDatabaseHelper
					.getInstance(RingtoneSelectActivity.this);
			// The database handle is opened only to build the AudioDAO used for the local-record
			// check below.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			AudioDAO audioDAO = new AudioDAO(db,	
					"record_audio");

			// A theme picture wins. For a local recording it is turned into bytes by
			// PicUtil.decodeBitmap (called twice, once for the data and once for the length).
			// Otherwise it is loaded as a remote image together with coverKey.
			if (!TextUtils.isEmpty(currentSelectRingInfo.themePicString)) {
				if (currentSelectRingInfo.isLocalRecord) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(PicUtil
							.decodeBitmap(currentSelectRingInfo.themePicString), 0, PicUtil
							.decodeBitmap(currentSelectRingInfo.themePicString).length);
					current_iv_icon.setImageBitmap(bitmap);
				}else {
					ImageLoaderUtils
							.getInstance()
							.displayImage(
									currentSelectRingInfo
											.themePicString,
									currentSelectRingInfo.coverKey,
									current_iv_icon,
									ImageLoaderUtils
											.getOpthion());
				}
			} 
			else {
				// 判断是否是本地录音
				
				if (!TextUtils.isEmpty(audioDAO.isLocalRecord(currentSelectRingInfo.ringtonePath))) {
					current_iv_icon
							.setImageResource(R.drawable.music_icon);
				}  else {
					ImageLoaderUtils
							.getInstance()
							.displayImage(
									currentSelectRingInfo
											.profile,
									currentSelectRingInfo.profileKey,
									current_iv_icon,
									ImageLoaderUtils
											.getOpthion());
				}
			}
		} else {
			layout_current_ringtone.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_cancel:
			// The flag is cleared first, so when this screen is reached again without a new add
			// start, the return button shows instead of cancel.
			MyApplication.instance().setAddStart(false);
			startActivity(new Intent(this, MainActivity.class));
			
			
			break;

		case R.id.ib_current_play:
			// Plays the current selection in RINGTONE_SELECT_CURRENT_SELECTED_NET mode.
			playRingtoneDialog = new MyPlayDialog(RingtoneSelectActivity.this, 0, 0,
					0, 0, Gravity.CENTER, 0.96f, 0.0f, currentSelectRingInfo,true,MyPlayDialog.RINGTONE_SELECT_CURRENT_SELECTED_NET);
			playRingtoneDialog.setCanceledOnTouchOutside(true);
			if (playRingtoneDialog != null) {
				playRingtoneDialog.show();
			}

			break;
		case R.id.btn_ok:
			// Proceeds only when MyApplication holds a selection; otherwise it shows a "please
			// choose a ringtone" toast and leaves intent null, so nothing starts.
			if (MyApplication.instance().getCurrentSelectRingInfo() != null) {
				intent = new Intent(this, AwakeAlarmEditActivity.class);
				intent.putExtra("isEdit", isEdit);
			}else{
				ToastManager.getInstance(this).show("请选择铃声");
			}
			break;
		case R.id.layout_more:
			// With no network, a connection-failed toast appears instead of opening the "more"
			// screen.
			if(PreManager.getNetType(this)==-1){
				ToastManager.getInstance(this).show("网路连接失败");
			}else{
				intent = new Intent(this,MoreRingtoneSelectActivity.class);
				// The static list itself is put in the extra as a Serializable ArrayList.
				intent.putExtra("ringtoneRanking", rankingRingtones);
			}
			break;
		case R.id.btn_return_ringtone_select:
			onBackPressed();
			break;
		case R.id.layout_loacal:
			intent = new Intent(this,LocalRingtoneSelectActivity.class);
			break;
		default:
			break;
		}

		// One launch point for every branch that built an intent.
		if (intent != null) {
			startActivity(intent);
		}
	}
	
	private void registerReceiver(){
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// The three "select" actions come from other screens. NOT_IN_WIFI is also sent by this
		// activity's own tap handler.
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_SELECT");
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_UPDATE");
		intentFilter.addAction("com.audio.select.MORE_RINGTONE_DOWNLOASDED");
		intentFilter.addAction("com.audio.download.net.NOT_IN_WIFI");
		registerReceiver(myReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} 
	
	public class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Makes the entry with the matching int_id the only SELECTED one. Example: [A
			// SELECTED, B DOWNLOADED] with int_id B becomes [A DOWNLOADED, B SELECTED]. A null
			// int_id matches nothing, so any SELECTED entry falls back to DOWNLOADED.
			if(action.equals("com.audio.select.MORE_RINGTONE_SELECT")){
				String intId = intent.getStringExtra("int_id");
				for (int i = 0; i < rankingRingtones.size(); i++) {
					RingtoneInfo ringtoneInfo = rankingRingtones.get(i);
					if(ringtoneInfo.state == AUDIO_STATE_SELECTED && !ringtoneInfo.int_id.equals(intId))
						ringtoneInfo.state = AUDIO_STATE_DOWNLOADED;
					if(ringtoneInfo.int_id.equals(intId)){
						ringtoneInfo.state = AUDIO_STATE_SELECTED;
					}
				}
				ringtoneAdapter.notifyDataSetChanged();
			}else if(action.equals("com.audio.select.MORE_RINGTONE_UPDATE")){
				// Rebuilds every state from AudioDAO, unlike getRankRingtoneState(): entries with
				// no stored path drop to NOT_DOWNLOAD, even SELECTED ones, and downloaded entries
				// get their ringtonePath refreshed.
				for (int i = 0; i < rankingRingtones.size(); i++) {
					RingtoneInfo ringtoneInfo = rankingRingtones.get(i);
					String audioPath = AudioDAO.getAudioPathByDate(RingtoneSelectActivity.this,ringtoneInfo.upload_time);
					//已下载
					if(!TextUtils.isEmpty(audioPath)){
						ringtoneInfo.state = AUDIO_STATE_DOWNLOADED;
						ringtoneInfo.ringtonePath = audioPath;
					//未下载
					}else{
						ringtoneInfo.state = AUDIO_STATE_NOT_DOWNLOAD;
					}
				}
				ringtoneAdapter.notifyDataSetChanged();
				
			}else if(action.equals("com.audio.download.net.NOT_IN_WIFI")){
					// Warns that continuing will use mobile data. It appears only when setPlayItem
					// finds mobile data and the remind flag set.
					downLoadDialog = new MyDialog(RingtoneSelectActivity.this, 0, 0, R.layout.dialog_close_help,0, Gravity.CENTER, 0.96f, 0.0f);
					downLoadDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(downLoadDialog != null){
								downLoadDialog.cancel();
							}
							
						}
					});
					((TextView)downLoadDialog.findViewById(R.id.tv_title)).setText("橙橙提醒您");
					((TextView)downLoadDialog.findViewById(R.id.tv_message)).setText("当前为手机网络继续播放/下载铃音将会消耗流量，确定后可重新点击下载");
					Button btn_close = (Button) downLoadDialog.findViewById(R.id.btn_close);
					btn_close.setText("确定");
					btn_close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Confirming clears the remind flag, so later taps on mobile data open
							// the play dialog directly. Cancel leaves the flag set, so the warning
							// comes back.
							PreManager.instance().saveRemindNotWifi(RingtoneSelectActivity.this, false);
							if(downLoadDialog != null){
								downLoadDialog.cancel();
							}
						
						}
					});
					downLoadDialog.show();
			}else if(action.equals("com.audio.select.MORE_RINGTONE_DOWNLOASDED")){
				// Sent when a download finishes; both int_id and upload_time must match for an
				// entry to update.
				String int_id = intent.getStringExtra("int_id");
				String upload_time = intent.getStringExtra("upload_time");
				getRankRingtoneState(int_id,upload_time);
				
			}
			
		}
	}
	
	/**
	 * For each entry matching both keys, it sets DOWNLOADED and adds one to play_times as a
	 * decimal string, for example "41" becomes "42". play_times must therefore parse as an
	 * integer. Null keys from the broadcast make equals throw.
	 */
	private  void  getRankRingtoneState(String int_id,String  upload_time){
		for (int i = 0; i < rankingRingtones.size(); i++) {
			  RingtoneInfo  ringtoneInfo = rankingRingtones.get(i);
				if(ringtoneInfo != null && int_id.equals(ringtoneInfo.int_id) 
					&& upload_time.equals(ringtoneInfo.upload_time)){
					rankingRingtones.get(i).state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
					rankingRingtones.get(i).play_times = String.valueOf(Integer.parseInt(rankingRingtones.get(i).play_times)+1);
				}
				
		  }
		ringtoneAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * Passed to the adapter, which reports taps by position in rankingRingtones.
	 */
	private RingtoneStateCallbackListener ringtoneCallbackListener = new RingtoneStateCallbackListener() {
		@Override
		public void setPlayItem(int position) {
			mPosition = position;
			mRingtoneInfo = rankingRingtones.get(position);
			String userId = mRingtoneInfo.int_id;
            //获取闹钟播放音频路径，根据唯一ID
			getAlarmAudioPath(userId);
			//判断是否已经下载
			if(mRingtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED || mRingtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED ){
				showPlayDialog();	
			}else{
				 int  net_type = PreManager.getNetType(RingtoneSelectActivity.this);
	             if(net_type == -1){  //无网络
	            	 ToastManager.getInstance(RingtoneSelectActivity.this).show("无网络连接");		
	             }else if(net_type == ConnectivityManager.TYPE_WIFI){//wifi
	            	 showPlayDialog();
	             }else{
	            	 //结合SP判断是否下载弹框
		              boolean  is_prompt_donwload = PreManager.instance().getRemindNotWifi(RingtoneSelectActivity.this);
		              if(is_prompt_donwload){
		            	  Intent intent = new Intent(); 
		            	    intent.setAction("com.audio.download.net.NOT_IN_WIFI"); 
		            	    sendBroadcast(intent); 
		            }else{
		            	showPlayDialog();
		            }
	             }
			}
		}
		private void showPlayDialog() {
			// Builds the dialog in RINGTONE_GET_FROM_SERVER mode for the tapped item; the
			// current-selection button uses a different mode.
			playRingtoneDialog = new MyPlayDialog(
					RingtoneSelectActivity.this, 0, 0, 0, 0,
					Gravity.CENTER, 0.96f, 0.0f, mRingtoneInfo,false,MyPlayDialog.RINGTONE_GET_FROM_SERVER);
			playRingtoneDialog.setCanceledOnTouchOutside(true);
			playRingtoneDialog.show();
		}
	};
	
	/**
	 * Message 0 redraws the list; the download callback posts it after refilling the data.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				ringtoneAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 根据唯一标识获取路径
	 * @param userId
	 * @return
	 */
	private  String  getAlarmAudioPath(String userId){
		//根据唯一标识获取路径
		MyDatabaseHelper dbHelper = MyDatabaseHelper
				.getInstance(RingtoneSelectActivity.this);
		// Looks up the "alarmtime" table through AlarmDBOperate by the given id and returns the
		// stored audio path.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		AlarmDBOperate alarmDBOperate = new AlarmDBOperate(db,"alarmtime");
		return  alarmDBOperate.searchAlarmPathByUserId(userId);
	}
	
	/**
	 * @Description 下载排行榜列表
	 */
	private void getRankingRingtones() {
		// Requests only page 1 with eight entries, so the list holds at most the top eight ranked
		// ringtones.
		InterFaceUtilsClass.DownloadRankAudioListParamClass mDownloadRankAudioListParamClass = new InterFaceUtilsClass.DownloadRankAudioListParamClass();
		mDownloadRankAudioListParamClass.page = 1;
		mDownloadRankAudioListParamClass.pagesize = 8;
		new AudioProcClass(this).DownloadRankList(
				mDownloadRankAudioListParamClass,
				new InterFaceUtilsClass.InterfaceDownloadRankListCallBack() {
					@Override
					public void onSuccess(int iCode,
							List<InterFaceUtilsClass.RankedAudioRstListClass> m_list, int num) {

						// A null or empty result leaves the previous list untouched instead of
						// clearing it.
						if (m_list != null && m_list.size() > 0) {
							rankingRingtones.clear();
							for (InterFaceUtilsClass.RankedAudioRstListClass rankedAudioRstListClass : m_list) {
								RingtoneInfo ringtoneInfo = new RingtoneInfo();
								ringtoneInfo.int_id = rankedAudioRstListClass.int_id;
								ringtoneInfo.nickname = rankedAudioRstListClass.nickname;
								ringtoneInfo.play_times = rankedAudioRstListClass.play_times;
								ringtoneInfo.age = rankedAudioRstListClass.age;
								ringtoneInfo.gender = rankedAudioRstListClass.gender;
								ringtoneInfo.occupation = rankedAudioRstListClass.occupation;
								ringtoneInfo.upload_time = rankedAudioRstListClass.upload_time;
								ringtoneInfo.title = rankedAudioRstListClass.title;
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
								
								// Download state here comes from a local file for fileKey, while
								// onResume and the UPDATE broadcast look up stored paths by
								// upload_time.
								String audioPath = FileUtil.checkIsExsits(ringtoneInfo.fileKey);
								System.out.println("------->"+audioPath);
								if(audioPath!=null){
									ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
									ringtoneInfo.ringtonePath = audioPath;
								}else{
									ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_NOT_DOWNLOAD;
								}
								if (ringtoneInfo != null) {
									rankingRingtones.add(ringtoneInfo);
								}
							}
							//判断当前默认的音频（排行前8）
							for (int i = 0; i < rankingRingtones.size(); i++) {
								RingtoneInfo ringtone = rankingRingtones.get(i);
								if(!TextUtils.isEmpty(audioUserId)&&audioUserId.equals(ringtone.int_id)){
									ringtone.state = RingtoneSelectActivity.AUDIO_STATE_SELECTED;
								}
							}
							// The adapter is handed the refilled list and the listener again, then
							// the handler message triggers the redraw.
							ringtoneAdapter.setRingtone(getApplicationContext(), rankingRingtones, isEdit,ringtoneCallbackListener);
							mHandler.sendEmptyMessage(0);
						}
					}
					@Override
					public void onError(int icode, String strErrMsg) {
						// On failure the server's error text is shown as a toast, and the list
						// keeps its earlier contents.
						ToastManager.getInstance(RingtoneSelectActivity.this).show(strErrMsg);
					}
				});
	}
}
