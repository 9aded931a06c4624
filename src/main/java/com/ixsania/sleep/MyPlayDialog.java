/*
 * Previews a ringtone in a dialog and plays it through a separate music service. The dialog shows
 * the uploader's profile, the cover, a seek bar and a play/pause button. onCreate registers
 * PlayerReceiver, starts the service, builds the views and checks on a worker thread whether the
 * audio is already stored locally. If it is, the cover is shown. If it is not, the file is
 * downloaded, a download record is saved and the web cover is shown. Either path ends in the
 * START_PLAY broadcast, and PlayerReceiver then starts playback. Commands go out as
 * "com.pl.action.AUDIO" broadcasts with a MSG extra, progress comes back to PlayerReceiver, and
 * the flags isStartPlay, isPlaying and isPause tie the button, the seek bar and the receiver
 * together.
 */
package com.ixsania.sleep;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.activity.HomePageActivity;
import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.activity.alar.AwakeAlarmEditActivity;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.PlayerMsg;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.utils.AudioProcClass;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.ToastManager;

import java.io.File;

/**
 * 铃声播放dialog
 */
public class MyPlayDialog extends Dialog implements View.OnClickListener{
	/**
	 * Values for playActivity. They choose the header text, the visible buttons and where the
	 * download address comes from.
	 */
	public static final int RINGTONE_PUBLISH_RECORD = 0;
	public static final int RINGTONE_PUBLISH_CURRENTPUBLISH = 1;
	public static final int RINGTONE_SELECT_CURRENT_SELECTED = 2;
	public static final int RINGTONE_SELECT_CURRENT_SELECTED_NET = 3;
	public static final int RINGTONE_MY_DOWNLOAD = 4;
	public static final int RINGTONE_GET_FROM_SERVER = 5;
	public static final int RINGTONE_GET_FROM_WEB = 6;
	public static final int RINGTONE_GET_EXCLUSIVE_RECEIVER = 7;
	public static final int RINGTONE_GET_EXCLUSIVE_SEND = 8;
	
	/**
	 * Used for every broadcast, service call, database lookup and toast in this class, so it must
	 * outlive the dialog while playback runs.
	 */
	Context context;
	private int playActivity;
	public View view;
	private Window window;
	private boolean isLocalRingtone;
	/**
	 * isPlaying and isPause are never both true: each pause or resume sets one and clears the
	 * other.
	 */
	private boolean isPlaying;
	private boolean isPause;
	private boolean isLogin = false;
	/**
	 * Last position reported by the service, in the same units as the seek bar maximum taken from
	 * the duration broadcast.
	 */
	private int currentTime;
	private TextView dialog_tv_user_nickname;
	private ImageView dialog_iv_gender;
	private TextView dialog_tv_age;
	private ProgressBar sb_loading;
	private SeekBar dialog_sb_progress;
	private ImageButton dialog_ib_onpause;
	private LinearLayout layout_set_alarm;
	private RelativeLayout layout_user_message;
	private RelativeLayout layout_head_pic;
	private RelativeLayout layout_bottom;
	private RelativeLayout rela1;
	private RelativeLayout rela2;
	private Button btn_add;
	/**
	 * Registered on the outer context in onCreate and unregistered when the DIALOG_DISMISS
	 * broadcast reaches it.
	 */
	PlayerReceiver playerReceiver;
	private HalfRoundAngleImageView iv_theme_pic;
	private CircleImageView user_icon;
	private String huanxinID;
	/**
	 * ringtonePath is rewritten to the local file path once a local copy is found or a download
	 * finishes, so later play and seek requests use the local file.
	 */
	private RingtoneInfo mRingtoneInfo;
	ProgressUtils pb;
	/**
	 * True from the first PLAY_MSG until the service reports playback stopped; seeking and
	 * pause/resume are accepted only while it is true.
	 */
	private boolean isStartPlay = false;
	
	public MyPlayDialog(Context context, int x, int y, int layoutResId, int animationStyle, int gravityId, float width, float height,RingtoneInfo ringtoneInfo,boolean isLocalRingtone,int playActivity) {
		super(context,R.style.CircularCornerDialog);
		this.context=context;
		this.mRingtoneInfo=ringtoneInfo;
		this.isLocalRingtone=isLocalRingtone;
		this.playActivity=playActivity;
		
		// 无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// requestWindowFeature must run before windowDisplay sets the content view, because
		// Android rejects window features requested after content is added.
		this.windowDisplay(x, y, animationStyle, gravityId, layoutResId, width, height);
	}

	/**
	 * 设置窗口显示
	 * @param x 窗口x偏移
	 * @param y 窗口y偏移
	 * @param animationStyle 设置动画，0为不设置
	 * @param gravityId 显示位置
	 * @param layoutResId 窗口的布局文件LayoutId（未使用）
	 * @param width 宽屏幕百分比，0为自适应
	 * @param height 高屏幕百分比，0为自适应
	 */
	public void windowDisplay(int x, int y, int animationStyle, int gravityId,int layoutResId, float width, float height){
		//获得window对象
		window=this.getWindow();	
		//设置显示位置  
        LayoutParams lp1 = window.getAttributes();  
        lp1.gravity = Gravity.CENTER;  
        window.setAttributes(lp1);
		
		//获得布局文件
		view = LayoutInflater.from(context).inflate(R.layout.dialog_play_ringtone_b, null);
		//设置布局加入窗体
		window.setContentView(view);
				
		//设置动画
		if(animationStyle!=0)
		window.setWindowAnimations(animationStyle);
		
		//设置背景
		window.setBackgroundDrawable(MyApplication.instance().getResources().getDrawable(R.color.transparent));
		//设置宽高
		if(width==0&&height!=0){
			window.setLayout(LayoutParams.WRAP_CONTENT,(int)(BaseActivity.getScreenHeight()*height));
		}else if(width!=0&&height==0){
			window.setLayout((int)(BaseActivity.getScreenWidth()*width),LayoutParams.WRAP_CONTENT);
		}else if(width!=0&&height!=0){
			window.setLayout((int)(BaseActivity.getScreenWidth()*width),(int)(BaseActivity.getScreenHeight()*height));
		}else if(width==0&&height==0){
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		window.setGravity(gravityId);
		LayoutParams wl = this.window.getAttributes();
		// 根据x，y坐标设置窗口需要显示的位置
		wl.x = x; // x小于0左移，大于0右移
		wl.y = y; // y小于0上移，大于0下移
		window.setAttributes(wl);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate sets the same layout again, and initView finds its views in this content view,
		// so initView must run after this call.
		this.setContentView(R.layout.dialog_play_ringtone_b);
		// The receiver is registered before any download or image callback can send START_PLAY or
		// GET_COVER, so none of those broadcasts are missed.
		registerReceiver();
		
		// Starts the music service with no MSG extra, so it is already running before playback
		// broadcasts are sent.
		Intent intentService=new Intent();
		intentService.setAction("com.ixsania.media.MUSIC_SERVICE");
		intentService.setPackage(context.getPackageName());
		context.startService(intentService);
		
		if(PreManager.instance().getIsLogin(context)){
			isLogin=true;
		}else{
			isLogin=false;
		}
		
		// initView must come before prePlayRingtone because the handler's playback path uses
		// dialog_sb_progress and iv_theme_pic.
		initView();
		prePlayRingtone();
	}
	
	@SuppressLint("NewApi")
	private void initView(){
		LinearLayout layout_msg_comm=(LinearLayout)this.findViewById(R.id.layout_msg_comm);
		LinearLayout layout_msg_resn=(LinearLayout)this.findViewById(R.id.layout_msg_resn);
		TextView tv_ringtone_title=(TextView)this.findViewById(R.id.tv_ringtone_title);
		TextView tv_rese_nickname=(TextView)this.findViewById(R.id.tv_rese_nickname);
		TextView tv_alarm_time=(TextView)this.findViewById(R.id.tv_alarm_time);
		
		sb_loading=(ProgressBar)this.findViewById(R.id.sb_loading);
		sb_loading.setVisibility(View.VISIBLE);
		dialog_tv_user_nickname=(TextView)this.findViewById(R.id.tv_user_nickname);
		dialog_iv_gender=(ImageView)this.findViewById(R.id.iv_gender);
		dialog_tv_age=(TextView)this.findViewById(R.id.tv_age);
		user_icon=(CircleImageView)this.findViewById(R.id.user_icon);
		btn_add=(Button)this.findViewById(R.id.btn_addfriens);
		btn_add.setOnClickListener(this);
		dialog_sb_progress=(SeekBar)this.findViewById(R.id.sb_progress);
		dialog_sb_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// 拖动进度条：播放服务跳到该位置（MSG 7）
				if (fromUser && isStartPlay) {
					Intent intent = new Intent("com.ixsania.media.MUSIC_SERVICE");
					intent.setPackage(MyPlayDialog.this.context.getPackageName());
					intent.putExtra("url", mRingtoneInfo.ringtonePath);
					intent.putExtra("MSG", PlayerMsg.PROGRESS_CHANGE);
					intent.putExtra("progress", progress);
					MyPlayDialog.this.context.startService(intent);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		dialog_ib_onpause=(ImageButton)this.findViewById(R.id.ib_onpause);
		dialog_ib_onpause.setOnClickListener(this);
		
		layout_bottom=(RelativeLayout)this.findViewById(R.id.layout_bottom);
		layout_head_pic=(RelativeLayout)this.findViewById(R.id.layout_head_pic);
		layout_head_pic.setOnClickListener(this);
		
		iv_theme_pic=(HalfRoundAngleImageView)this.findViewById(R.id.iv_theme_pic);
		layout_user_message=(RelativeLayout)this.findViewById(R.id.layout_user_message);
		
		layout_set_alarm=(LinearLayout)this.findViewById(R.id.layout_set_alarm);
		layout_set_alarm.setOnClickListener(this);
		rela1=(RelativeLayout)this.findViewById(R.id.layout_head_rela1);
		rela2=(RelativeLayout)this.findViewById(R.id.layout_head_rela2);
		
		// Type 2 is the kind labelled mysterious below; its controls are made unclickable, the
		// other header is shown, and prePlayRingtone starts nothing for it.
		if(mRingtoneInfo.ringtoneType==2){
			dialog_ib_onpause.setClickable(false);
			layout_head_pic.setClickable(false);
			rela1.setVisibility(View.GONE);
			rela2.setVisibility(View.VISIBLE);
		}else{
			dialog_ib_onpause.setClickable(true);
			layout_head_pic.setClickable(true);
			rela1.setVisibility(View.VISIBLE);
			rela2.setVisibility(View.GONE);
		}
		
		MyDatabaseHelper helper = MyDatabaseHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		new AudioDAO(db, "record_audio");
		
		layout_bottom.setVisibility(View.VISIBLE);
		// The profile picture loads only when a URL exists, and uses the key variant of
		// displayImage when a key is given.
		if(mRingtoneInfo.profile!=null){
			if(mRingtoneInfo.profileKey!=null){
				ImageLoaderUtils.getInstance().displayImage(mRingtoneInfo.profile, mRingtoneInfo.profileKey, user_icon, ImageLoaderUtils.getOpthion());
			}else{
				ImageLoaderUtils.getInstance().displayImage(mRingtoneInfo.profile, user_icon, ImageLoaderUtils.getOpthion());
			}
		}
		dialog_tv_user_nickname.setText(mRingtoneInfo.nickname);
		if(SleepUtils.isGenderMale(mRingtoneInfo.gender)){
			dialog_iv_gender.setImageResource(R.drawable.gender_male_color);
		}else{
			dialog_iv_gender.setImageResource(R.drawable.gender_female_color);
		}
		dialog_tv_age.setText(SleepUtils.getBirthTime(mRingtoneInfo.age));
		// target_int_id is later stored as the uploader id in the download record built by
		// getRingtoneInfo.
		my_int_id=PreManager.instance().getUserId(context);
		target_int_id=mRingtoneInfo.int_id;
		
		// Only web ringtones show the set-alarm row; the user message block stays INVISIBLE, so it
		// still takes up space.
		if(playActivity==RINGTONE_GET_FROM_WEB){
			layout_bottom.setVisibility(View.VISIBLE);
			layout_set_alarm.setVisibility(View.VISIBLE);
			layout_user_message.setVisibility(View.INVISIBLE);
		}
		
		// The exclusive modes swap the common info block for one showing the type, title, alarm
		// time and the other party, labelled sender or receiver by mode.
		if(playActivity==RINGTONE_GET_EXCLUSIVE_RECEIVER || playActivity==RINGTONE_GET_EXCLUSIVE_SEND){
			String typeString;
			if(mRingtoneInfo.ringtoneType==2){
				typeString="神秘";
			}else{
				typeString="普通";
			}
			layout_msg_comm.setVisibility(View.GONE);
			layout_msg_resn.setVisibility(View.VISIBLE);
			tv_ringtone_title.setText("【"+typeString+"】"+mRingtoneInfo.title);
			tv_alarm_time.setText("闹铃时间: "+mRingtoneInfo.alarmTime);
			
			if(playActivity==RINGTONE_GET_EXCLUSIVE_RECEIVER){
				tv_rese_nickname.setText("发送人:  "+mRingtoneInfo.nickname);
			}else if(playActivity==RINGTONE_GET_EXCLUSIVE_SEND){
				tv_rese_nickname.setText("接收人:  "+mRingtoneInfo.nickname);
			}
		}else{
			layout_msg_comm.setVisibility(View.VISIBLE);
			layout_msg_resn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * File lookup runs off the main thread; the result goes to handlerCheckResult, which was
	 * created while the dialog was built and so runs on that thread's looper, where UI updates are
	 * made.
	 */
	private void prePlayRingtone(){
		if(mRingtoneInfo.ringtoneType!=2){
			// 在子线程中检查铃声文件是否已存在于本地
			new Thread(){
				@Override
				public void run() {
					String filePath;
					if(mRingtoneInfo.isLocalRecord){
						 // Local records are looked up by file name only: a path ending in
						 // "/rec/abc.aac" is checked as "abc.aac", while other ringtones are
						 // checked by fileKey.
						 filePath=FileUtil.checkIsExsits(mRingtoneInfo.ringtonePath.substring(mRingtoneInfo.ringtonePath.lastIndexOf("/")+1));
					}else{
						 filePath=FileUtil.checkIsExsits(mRingtoneInfo.fileKey);
					}
					if(filePath!=null){
						// what 1 carries the found path in obj; what 0 means no local copy, which
						// leads to a download.
						Message msg=handlerCheckResult.obtainMessage(1);
						msg.obj=filePath;
						handlerCheckResult.sendMessage(msg);
					}else{
						handlerCheckResult.sendEmptyMessage(0);
					}
				}
			}.start();
		}
	}
	
	private int relationType=0;
	private Handler handlerCheckResult=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				playRingtone(false);
				break;
			case 1:
				String ringPath=msg.obj.toString();
				// The local path replaces the stored one before playback, so PLAY_MSG and seek
				// requests name the local file.
				mRingtoneInfo.ringtonePath=ringPath;
				playRingtone(true);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * isExit is true when a local copy was found. Playback is never started directly. It waits for
	 * LOCAL_RINGTONE_START_PLAY, sent when the local cover finishes or fails to load or right after
	 * the web cover is requested. Without a copy the file is downloaded first, and saveDownloadAudio's
	 * GET_COVER broadcast leads back to displayWebCover.
	 */
	private void playRingtone(boolean isExit){
		if(isExit){
			// Published records and local records keep their cover as a file path, so it is turned
			// into a file URI; the listener starts playback once that image loads or fails.
			if(playActivity==RINGTONE_PUBLISH_RECORD || mRingtoneInfo.isLocalRecord){
				String themeUri=Uri.fromFile(new File(mRingtoneInfo.themePicString)).toString();
				ImageLoaderUtils.getInstance().displayImage(themeUri, iv_theme_pic, ImageLoaderUtils.getOpthion(),new MyImageLoadListener());
			}else{
				displayWebCover();
			}
		}else{
			// These modes already carry file_url in the ringtone info; the others must first ask
			// the server for the address by lyid.
			if(playActivity==RINGTONE_GET_EXCLUSIVE_RECEIVER || playActivity==RINGTONE_GET_EXCLUSIVE_SEND || playActivity==RINGTONE_PUBLISH_CURRENTPUBLISH){
				getRingtoneInfo(mRingtoneInfo);
			}else{
				getRingtoneUrl(mRingtoneInfo.lyid, mRingtoneInfo);
			}
		}
		// Resets the bar for the new playback whichever branch was taken.
		dialog_sb_progress.setProgress(0);
	}
	
	/**
	 * Loads the cover asynchronously but sends START_PLAY at once, so playback does not wait for
	 * the network image.
	 */
	private void displayWebCover(){
		if(mRingtoneInfo.themePicString!=null) {
			if(mRingtoneInfo.coverKey!=null) {
				ImageLoaderUtils.getInstance().displayImage(mRingtoneInfo.themePicString,mRingtoneInfo.coverKey, iv_theme_pic,ImageLoaderUtils.getOpthion());
			}else {
				ImageLoaderUtils.getInstance().displayImage(mRingtoneInfo.themePicString, iv_theme_pic,ImageLoaderUtils.getOpthion());
			}
		}
		
		Intent intent2=new Intent();
		intent2.setAction("com.audio.select.LOCAL_RINGTONE_START_PLAY");
		context.sendBroadcast(intent2);
	}
	
	/**
	 * Both completion and failure send START_PLAY, so a local cover that cannot load still lets
	 * the sound play; a start or a cancellation sends nothing.
	 */
	class MyImageLoadListener implements ImageLoadingListener{
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason cause) {
			ToastManager.getInstance(context).show("加载失败");
			// The ringtone plays without its cover.
			Intent intent2=new Intent();
			intent2.setAction("com.audio.select.LOCAL_RINGTONE_START_PLAY");
			context.sendBroadcast(intent2);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap theBitmap) {
			Intent intent2=new Intent();
			intent2.setAction("com.audio.select.LOCAL_RINGTONE_START_PLAY");
			context.sendBroadcast(intent2);
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	}
	
	
	@Override
	public void show() {
		super.show();
	}
	
	/**
	 * The cover area and the button share one toggle, both disabled for type 2.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_head_pic:
		case R.id.ib_onpause:
			playPauseMethod();
			break;
		case R.id.btn_addfriens:
			if(PreManager.instance().getIsLogin(context)){
				Intent intent=new Intent(context,HomePageActivity.class);
				intent.putExtra("target_int_id", mRingtoneInfo.int_id);
				context.startActivity(intent);
			}else{
				Intent intent=new Intent(context,LoginActivity.class);
				context.startActivity(intent);
			}
			// Playback is paused before leaving for another screen; pause() does nothing if the
			// sound is not playing.
			pause();
			break;
		case R.id.layout_set_alarm:
			// The alarm editor reads the ringtone from the application-wide current selection, so
			// it is set before the activity starts.
			if(playActivity==RINGTONE_GET_FROM_WEB){
				MyApplication.instance().setCurrentSelectRingInfo(mRingtoneInfo);
				Intent intent=new Intent(context,AwakeAlarmEditActivity.class);
				intent.putExtra("isEdit", false);
				context.startActivity(intent);
				pause();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void dismiss() {
		// Stops the music service, then broadcasts DIALOG_DISMISS, which this dialog's own
		// receiver handles by unregistering itself.
		super.dismiss();
		Intent intent=new Intent();
		intent.setAction("com.ixsania.media.MUSIC_SERVICE");
		intent.setPackage(context.getPackageName());
		intent.putExtra("url", mRingtoneInfo.ringtonePath);
		intent.putExtra("MSG", PlayerMsg.STOP_MSG);
		context.stopService(intent);
		
		Intent intent2=new Intent();
		intent2.setAction("com.audio.play.dialog.DIALOG_DISMISS");
		context.sendBroadcast(intent2);
	}
	
	private String my_int_id;
	private String target_int_id;
 	/**
 	 * isStartPlay is false before the first start and after playback ends (UPDATE_ACTION clears
 	 * it), so the path is sent again with MSG 1 once loading is over (the spinner hidden). Otherwise
 	 * MSG 2 pauses and MSG 4 resumes. With neither isPlaying nor isPause set, a tap does nothing.
 	 */
 	private void playPauseMethod(){
		if(isStartPlay){
			Intent intent = new Intent();
			// Pausing shows the play icon again; resuming hides the button while the sound plays.
			if (isPlaying) {
				dialog_ib_onpause.setImageResource(R.drawable.ringtone_paly_button);
				dialog_ib_onpause.setVisibility(View.VISIBLE);
				intent.setAction("com.pl.action.AUDIO");
				intent.putExtra("MSG", PlayerMsg.PAUSE_MSG);
				context.sendBroadcast(intent);
				isPlaying=false;
				isPause=true;
			}else if(isPause){
				dialog_ib_onpause.setVisibility(View.INVISIBLE);
				intent.setAction("com.pl.action.AUDIO");
				intent.putExtra("MSG", PlayerMsg.CONTINUE_MSG);
				context.sendBroadcast(intent);
				isPlaying=true;
				isPause=false;
			}
		}else if(sb_loading.getVisibility()!=View.VISIBLE){
			startPlayAudio();
		}
	}
 	
 	/**
 	 * Same pause step as in playPauseMethod, applied only while playing; used before starting
 	 * another activity.
 	 */
 	private void pause(){
 		if(isPlaying){
 			Intent intent = new Intent();
 			dialog_ib_onpause.setImageResource(R.drawable.ringtone_paly_button);
 			dialog_ib_onpause.setVisibility(View.VISIBLE);
 			intent.setAction("com.pl.action.AUDIO");
 			intent.putExtra("MSG", PlayerMsg.PAUSE_MSG);
 			context.sendBroadcast(intent);
 			isPlaying=false;
 			isPause=true;
 		}
 	}
 	
 	private void startPlayAudio(){
 		// Flags are set before the broadcast so that a seek or tap that follows at once is handled
 		// as during playback.
 		isStartPlay=true;
		 isPlaying=true;
		 dialog_ib_onpause.setVisibility(View.INVISIBLE);
		 Intent intent = new Intent();
		 intent.setAction("com.pl.action.AUDIO");
		 // Sends the current ringtonePath, which by now has been replaced with the local path on
		 // both the found and the downloaded routes.
		 intent.putExtra("url", mRingtoneInfo.ringtonePath);
		 intent.putExtra("MSG", PlayerMsg.PLAY_MSG);
		 context.sendBroadcast(intent);
 	}
 	
	/**
	 * A non-static inner class, so it reads and updates the dialog's views and flags directly on
	 * the thread that delivers broadcasts.
	 */
	public class PlayerReceiver extends BroadcastReceiver {
		private int mDuration;

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("playeract onreceive");
			String action = intent.getAction();
			// Missing extras read as -1.
			int duration = intent.getIntExtra("duration", -1);
			if (action.equals("com.pl.action.MUSIC_CURRENT")) {// 更新进度条
				currentTime = intent.getIntExtra("currentTime", -1);
				dialog_sb_progress.setProgress(currentTime);
			} else if (action.equals("com.pl.action.MUSIC_DURATION")) {// 获得歌曲长度
				mDuration = duration;
				dialog_sb_progress.setMax(duration);
			} else if (action.equals("com.pl.action.UPDATE_ACTION")) {// 播放停止，更新进度并显示播放按钮
				currentTime = intent.getIntExtra("currentTime", -1);
				dialog_sb_progress.setProgress(currentTime);
				dialog_ib_onpause.setVisibility(View.VISIBLE);
				isPause = true;
				isPlaying=false;
				isStartPlay=false;
			}else if(action.equals("com.audio.select.LOCAL_RINGTONE_DELETE")) {//删除铃声后的操作
				// Deleting or uploading the ringtone elsewhere closes this preview, which also
				// stops the service.
				dismiss();
			}else if(action.equals("com.audio.select.LOCAL_RINGTONE_UPLOAD")){//上传铃声后的操作
				dismiss();
			}else if(action.equals("com.audio.select.LOCAL_RINGTONE_GET_COVER")){//获取网络图片
				displayWebCover();
			}else if(action.equals("com.audio.play.dialog.DIALOG_DISMISS")){//对话框关闭
				// Here context is onReceive's own parameter, which shadows the dialog field.
				if(context!=null && playerReceiver!=null)
				context.unregisterReceiver(playerReceiver);
			}else if(action.equals("com.audio.select.LOCAL_RINGTONE_START_PLAY")){//开始播放
				// Hiding the spinner marks loading as done, which also lets playPauseMethod start
				// playback manually later.
				sb_loading.setVisibility(View.INVISIBLE);
				startPlayAudio();
			}
		}
	}

	/**
	 * Each action listed here matches a branch in PlayerReceiver.onReceive; an action left out of
	 * the filter never reaches it.
	 */
	private void registerReceiver() {
		playerReceiver = new PlayerReceiver();
		IntentFilter playerintentFilter = new IntentFilter();
		playerintentFilter.addAction("com.pl.action.UPDATE_ACTION");
		playerintentFilter.addAction("com.pl.action.MUSIC_CURRENT");
		playerintentFilter.addAction("com.pl.action.MUSIC_DURATION");
		playerintentFilter.addAction("com.audio.select.LOCAL_RINGTONE_DELETE");
		playerintentFilter.addAction("com.audio.select.LOCAL_RINGTONE_UPLOAD");
		playerintentFilter.addAction("com.audio.select.LOCAL_RINGTONE_START_PLAY");
		playerintentFilter.addAction("com.audio.select.LOCAL_RINGTONE_GET_COVER");
		playerintentFilter.addAction("com.audio.play.dialog.DIALOG_DISMISS");
		context.registerReceiver(playerReceiver, playerintentFilter);
	}
 	
 	//先获取铃声地址再下载
 	private void getRingtoneUrl(String lyid, final RingtoneInfo ringtoneInfo){
		AudioProcClass audioProcClass = new AudioProcClass(context);
		audioProcClass.GetAudioInfoByAudiodId(ringtoneInfo.lyid, new InterFaceUtilsClass.GetAudioInfoByAudiodIdURLCallBack() {
					@Override
					public void onSuccess(int iCode,InterFaceUtilsClass.AudioInfoClassParam audioInfo) {
						final AudioDAO.DownloadAudioInfoClass downloadAudioInfoClass=new AudioDAO.DownloadAudioInfoClass();
						
						String userId = PreManager.instance().getUserId(context);
						// With no logged-in user the record is stored under user id "0".
						if (!TextUtils.isEmpty(userId)) {
							downloadAudioInfoClass.loginUserId=userId;
						} else {
							downloadAudioInfoClass.loginUserId="0";
						}
						
						downloadAudioInfoClass.AudioTitle=ringtoneInfo.title;
						downloadAudioInfoClass.AudioDownloadDate=audioInfo.upload_time;
						downloadAudioInfoClass.AudioDownLoads=ringtoneInfo.downloads+"";
						downloadAudioInfoClass.AudioUserId=audioInfo.int_id;
						downloadAudioInfoClass.AudioUserProfile=ringtoneInfo.profile;
						downloadAudioInfoClass.AudioUserNickName=ringtoneInfo.nickname;
						downloadAudioInfoClass.AudioUserAge=ringtoneInfo.age;
						downloadAudioInfoClass.AudioUserSex=ringtoneInfo.gender;
						downloadAudioInfoClass.AudioUserOccupation=ringtoneInfo.occupation;
						downloadAudioInfoClass.AudioKey=ringtoneInfo.fileKey;
						downloadAudioInfoClass.AudioCover=ringtoneInfo.themePicString;
						downloadAudioInfoClass.AudioCoverKey=ringtoneInfo.coverKey;
						
						downloadAudioInfoClass.AudioCoverSuolue=ringtoneInfo.ly_pic_url_suolue;
						downloadAudioInfoClass.AudioCoverKeySuolue=ringtoneInfo.ly_pic_key_suolue;
						downloadAudioInfoClass.AudioUserProfile=ringtoneInfo.profile;
						downloadAudioInfoClass.UserProfileKey=ringtoneInfo.profileKey;
						downloadAudioInfoClass.AudioUserProfileSuolue=ringtoneInfo.profile_suolue;
						downloadAudioInfoClass.UserProfileKeySuolue=ringtoneInfo.profile_key_suolue;

						doDownload(downloadAudioInfoClass, audioInfo.url, ringtoneInfo);
					}
					@Override
					public void onError(int icode, String strErrMsg) {
						ToastManager.getInstance(context).show(strErrMsg);
					}
				});
	}
 	
 	//使用铃声信息中的地址下载
 	private void getRingtoneInfo(final RingtoneInfo ringtoneInfo){
 		// Builds the same download record as getRingtoneUrl without a server call, taking the
 		// count from play_times, the uploader from target_int_id and the URL from file_url.
 		final AudioDAO.DownloadAudioInfoClass downloadAudioInfoClass=new AudioDAO.DownloadAudioInfoClass();
			
			String userId = PreManager.instance().getUserId(context);
			if (!TextUtils.isEmpty(userId)) {
				downloadAudioInfoClass.loginUserId=userId;
			} else {
				downloadAudioInfoClass.loginUserId="0";
			}
			
			downloadAudioInfoClass.AudioTitle=ringtoneInfo.title;
			downloadAudioInfoClass.AudioDownloadDate=ringtoneInfo.upload_time;
			downloadAudioInfoClass.AudioDownLoads=ringtoneInfo.play_times;
			downloadAudioInfoClass.AudioUserId=target_int_id;
			downloadAudioInfoClass.AudioUserProfile=ringtoneInfo.profile;
			downloadAudioInfoClass.AudioUserNickName=ringtoneInfo.nickname;
			downloadAudioInfoClass.AudioUserAge=ringtoneInfo.age;
			downloadAudioInfoClass.AudioUserSex=ringtoneInfo.gender;
			downloadAudioInfoClass.AudioUserOccupation=ringtoneInfo.occupation;
			downloadAudioInfoClass.AudioKey=ringtoneInfo.fileKey;
			downloadAudioInfoClass.AudioCover=ringtoneInfo.themePicString;
			downloadAudioInfoClass.AudioCoverKey=ringtoneInfo.coverKey;
			
			downloadAudioInfoClass.AudioCoverSuolue=ringtoneInfo.ly_pic_url_suolue;
			downloadAudioInfoClass.AudioCoverKeySuolue=ringtoneInfo.ly_pic_key_suolue;
			downloadAudioInfoClass.AudioUserProfile=ringtoneInfo.profile;
			downloadAudioInfoClass.UserProfileKey=ringtoneInfo.profileKey;
			downloadAudioInfoClass.AudioUserProfileSuolue=ringtoneInfo.profile_suolue;
			downloadAudioInfoClass.UserProfileKeySuolue=ringtoneInfo.profile_key_suolue;

			doDownload(downloadAudioInfoClass, ringtoneInfo.file_url, ringtoneInfo);
 	}
 	
 	/**
 	 * The local target is built from AudioKey by replacing "/" and ":" with "_" and adding ".aac"
 	 * unless the key already contains it: "voice/ab:cd" becomes "voice_ab_cd.aac" under the audio
 	 * directory.
 	 */
 	private void doDownload(final AudioDAO.DownloadAudioInfoClass downloadAudioInfoClass, final String url, final RingtoneInfo ringinfo){
 		HttpUtils http = new HttpUtils();
 		//初始化AudioKey
 		String audioKey=downloadAudioInfoClass.AudioKey;
 		audioKey=audioKey.replaceAll("/", "_");
 		audioKey=audioKey.replaceAll(":", "_");
 		//初始化AudioLocalPath
		final String target;
		if(audioKey.contains(".aac")){
			target=MyApplication.XIANGCHENG_AUDIO_PATH+audioKey;
		}else {
			target=MyApplication.XIANGCHENG_AUDIO_PATH+audioKey+".aac";
		}
		downloadAudioInfoClass.AudioLocalPath=target;
		
		String newUrlString;
		// A URL with a query string is used unchanged; otherwise ".aac" is appended only when
		// "aac" appears nowhere, so a URL ending in "/f" becomes "/f.aac".
		if (url.contains("?")) {
			newUrlString = url;
		} else {
			if (url.contains("aac")) {
				newUrlString = url;
			} else {
				newUrlString = url + ".aac";
			}
		}
		
		// Downloads straight to target, with xUtils auto-resume and auto-rename both off.
		http.download(newUrlString, target, false, false, new RequestCallBack<File>() {
			@Override
			public void onStart() {
				super.onStart();
			}
	
			@Override
			public void onLoading(long total, long current,	boolean isUploading) {
				super.onLoading(total, current, isUploading);
			}
	
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				MyDatabaseHelper helper = MyDatabaseHelper.getInstance(context);
				SQLiteDatabase db = helper.getWritableDatabase();
				new AudioDAO(db, "download_audio");
				
				// State 2 marks the download as finished and state 1 as failed; the path is
				// switched to the downloaded file.
				ringinfo.state=2;
				ringinfo.ringtonePath=target;
				// Saving leads to GET_COVER, then displayWebCover, then START_PLAY, which is how a
				// downloaded ringtone begins to play.
				saveDownloadAudio(downloadAudioInfoClass);
				
				// Tells other screens which ringtone finished downloading, identified by lyid,
				// uploader and upload time.
				Intent intent=new Intent();
				intent.setAction("com.audio.select.MORE_RINGTONE_DOWNLOASDED");
				intent.putExtra("lyid", ringinfo.lyid);
				intent.putExtra("int_id", ringinfo.int_id);
				intent.putExtra("upload_time", ringinfo.upload_time);
				context.sendBroadcast(intent);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastManager.getInstance(context).show("下载失败");
				ringinfo.state=1;
			}
		});
 	}
 	
 	/**
 	 * The database write runs on a worker thread, and the path is set before GET_COVER is sent so
 	 * that the later PLAY_MSG carries the local file. Views are then touched only through the
 	 * receiver, which Android runs on the main thread.
 	 */
 	private void saveDownloadAudio(final AudioDAO.DownloadAudioInfoClass downloadAudioInfoClass){
 		new Thread(new Runnable() {
			@Override
			public void run() {
				MyDatabaseHelper helper = MyDatabaseHelper.getInstance(MyPlayDialog.this.context);
				SQLiteDatabase db = helper.getWritableDatabase();
				AudioDAO audioDao = new AudioDAO(db, "download_audio");
				
				audioDao.saveDownloadInfo(downloadAudioInfoClass);
				mRingtoneInfo.ringtonePath=downloadAudioInfoClass.AudioLocalPath;
				
				Intent intent2=new Intent();
				intent2.setAction("com.audio.select.LOCAL_RINGTONE_GET_COVER");
				context.sendBroadcast(intent2);
				
				Intent intent=new Intent();
				intent.setAction("com.audio.select.MORE_RINGTONE_UPDATE");
				context.sendBroadcast(intent);
			}
		}).start();
 	}
}
