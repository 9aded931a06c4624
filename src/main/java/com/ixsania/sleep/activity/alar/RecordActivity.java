/*
 * Records a ringtone from the microphone while the user holds a button, encoding PCM to AAC on a
 * background thread into a file under the card's xiangcheng/Audio/download folder. Afterwards the
 * user can play it back, delete it, or pass it to SaveAudioActivity. Two Timers post messages to
 * mHandler, which updates the UI on the main thread: one animates the microphone icon and one
 * counts seconds. recordState goes from RECORD_NOTSTART to RECORDING on a long press and to
 * RECORD_COMPLETE on release. Taps then switch it among RECORD_PLAYING, RECORD_PAUSE and
 * RECORD_PLAY_END. resetRecordState, also run when a save-success broadcast arrives, returns
 * everything to the start.
 */
package com.ixsania.sleep.activity.alar;

import com.ixsania.sleep.Constant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sinaapp.bashell.VoAACEncoder;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.PalyRoundProgressBar;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UploadUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends BaseActivity {
	private Context context;
	private static final String LOG_TAG = "RecordActivity";
	/**
	 * RECORD_PAUSE is what a tap during playback sets, so it means paused playback, not a paused
	 * recording.
	 */
	public static final int RECORD_NOTSTART = -1;
	public static final int RECORDING = 0;
	public static final int RECORD_PAUSE = 1;
	public static final int RECORD_COMPLETE = 2;
	public static final int RECORD_PLAYING = 4;
	public static final int RECORD_PLAY_PAUSE = 5;
	public static final int RECORD_PLAY_END = 6;
	
	private Button btn_record_start_pause;
	
	private ImageView iv_record_mic;
	private TextView tv_time_duration;
	private Button btn_record_save;//保存
	private Button btn_record_delete;//删除
	private Dialog alertDialog;
	private String latitude, longitude;
	long m_lStartTime = 0;
	long m_lStopTime = 0;
	
	private EditText et_audio_name;//新增录音文件
	private String ringtoneRecordPath = "";
	
	boolean m_bRECStat = false, isPlaying, isStartPlay;
	private MediaPlayer mPlayer = null;
	FileOutputStream fos;
	
	private String ringtoneName = "";
	private String actionUrl=Constant.serverUrl() + "/developing_v2.0/upload_public_audio.php";
	private String sdkPath = null;
	private String myIntId = null;
	
	/**
	 * Read by the touch, click and handler code on the main thread, but set to RECORDING from the
	 * recording thread once the microphone starts.
	 */
	private int recordState = RECORD_NOTSTART;
	
	private int SAMPLERATE = 8000;// 录音的采样频率
	
	/**
	 * The timer keeps micStateImageId in 0..5, which matches these six frames, so the index never
	 * goes out of bounds.
	 */
	private int[] micStateImage = {R.drawable.record_microphone_1,R.drawable.record_microphone_2,R.drawable.record_microphone_3,R.drawable.record_microphone_4,R.drawable.record_microphone_5,R.drawable.record_microphone_6};
	private int micStateImageId = 0;
	/**
	 * Seconds are counted from 10 so that timer ticks (arg1 >= 10) can't be mistaken for mic-frame
	 * indexes (0..5) or the reset marker 8 in mHandler.
	 */
	private int recordTimeSecond = 10; //计时从10开始，显示时减去10
	/**
	 * Stays 0 while recording, so the end-of-playback check in mHandler can't fire. It is set only
	 * when the finger is lifted.
	 */
	private int mRecordEndSecond = 0;
	/**
	 * Set when a recording starts and cleared by resetRecordState. Play taps are ignored until a
	 * recording has been made.
	 */
	private boolean isAcceptPlay = false;
	private PalyRoundProgressBar progress_play;
	/**
	 * Set when recordResult rejects a recording, so that the later delete doesn't show a "deleted"
	 * toast.
	 */
	private boolean IsRecordWrong = false;//录音是否出错
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				
				if(msg.arg1 < 7){
					// micRunnable shows the current micStateImageId field, not arg1, so a late
					// message shows the latest frame.
					mHandler.postDelayed(micRunnable, 0);
				}
				
				if(msg.arg1 == 8){
					// Sent once on release. The 200 ms delay lets any queued frame update run
					// first, so the icon ends on the idle image.
					mHandler.postDelayed(recordRunnable, 200);
				}
				if(msg.arg1 >= 10){
					// Only during playback: once the second counter reaches the recorded length,
					// the timer stops and the button goes back to "play".
					if(mRecordEndSecond != 0 && msg.arg1 == mRecordEndSecond){
	                    recordDurationtimer.cancel();
						recordState = RecordActivity.RECORD_PLAY_END;
						progress_play.setVisibility(View.INVISIBLE);
						btn_record_start_pause.setBackgroundResource(R.drawable.record_play_start);
						return;
					}
					// Shows minutes and seconds of arg1-10. For example, arg1 85 gives 75 seconds,
					// which is 1 minute 15.
					tv_time_duration.setText(SleepUtils.formate((msg.arg1-10)/60)+":"+SleepUtils.formate((msg.arg1-10)%60));
					if(recordState == RecordActivity.RECORD_PLAYING || recordState == RecordActivity.RECORD_PLAY_PAUSE){//播放中
						progress_play.setVisibility(View.VISIBLE);
						// Playback progress as a percentage. With mRecordEndSecond 25 and arg1 15,
						// this gives 100*5/15 = 33.
						progress_play.setProgress((int)(100 * ((float)(msg.arg1-10)/(mRecordEndSecond-10))));
					}else{		
						progress_play.setVisibility(View.INVISIBLE);
					}
				}	
				
			}else if(msg.what == 2){
				// Clearing this flag makes the loop in startRecord stop reading and close the
				// file.
				isStartRecord = false;
		    }else if(msg.what == 3){//录音结束，检查结果
		    	// Posted by the release handler after it waits for the recording thread.
		    	recordResult();
		    }
		}
	};
	
	Runnable micRunnable = new Runnable() {
		
		@Override
		public void run() {
			iv_record_mic.setBackgroundResource(micStateImage[micStateImageId]);
		}
	};
	
	Runnable recordRunnable = new Runnable() {
		
		@Override
		public void run() {
			iv_record_mic.setBackgroundResource(R.drawable.record_microphone_0);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_record);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver();
		MyApplication.instance().addActivity(this);
		
		myIntId = PreManager.instance().getUserId(this);
		
		initView();
		initLocation();
		startLocation();
		
		// 录铃声到xiangcheng目录
		sdkPath = FileUtil.getSDPath();
		// With no card path, ringtoneRecordPath stays empty and the file name in startRecord has
		// no folder part.
		if (sdkPath != null) {
			ringtoneRecordPath = sdkPath + "/xiangcheng/Audio/download/";
			FileUtil.makeDirectory(ringtoneRecordPath);
		}
		
		int min = AudioRecord.getMinBufferSize(SAMPLERATE,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, min);
		
		// The microphone test runs only on the first visit; the flag is cleared at once, even
		// before the test thread finishes.
		if(PreManager.instance().isFirstRecord(this)){
			testPermiss();
			PreManager.instance().setIsFirstRecord(this, false);
		}
		
	}
	
	/**
	 * Runs record() off the main thread, because it blocks on a microphone read. A failure to
	 * create the file only reaches the log.
	 */
	private void testPermiss(){
		try {
			Thread thread = new Thread(new Runnable() {
			
				@Override
				public void run() {
					try {
						record();
					} catch (IllegalStateException e) {
						// The card can't be written: no test file, and the app goes on.
						Log.e("AudioRecord", e.getMessage());
					}
				}
			});
			
			thread.start();
			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 录制一小段PCM数据，用于首次录音时的权限检测
	 */
	public void record() {
		// The test uses its own rate and legacy mono constant, separate from SAMPLERATE, and its
		// data is never used.
		int frequency = 11025;
		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		//生成PCM文件
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/reverseme.pcm");
		//如果存在，就先删除再创建
		try { 
			if (file.exists())
				file.delete();
			file.createNewFile(); 
		} catch (IOException e) { 
			// Caught by the runnable in testPermiss, so a card that can't be written doesn't stop
			// the activity.
			throw new IllegalStateException("Failed to create " + file.toString()); 
		}
		try {
			OutputStream os = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			DataOutputStream dos = new DataOutputStream(bos);
			int bufferSize = AudioRecord.getMinBufferSize(frequency,
					channelConfiguration, audioEncoding);
			//录音对象
			AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					frequency, channelConfiguration, audioEncoding, bufferSize);
			short[] buffer = new short[bufferSize];
			audioRecord.startRecording();
			int bufferReadResult;
			bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
			// Writes only the samples actually read; an error code from read is negative, so
			// nothing is written.
			for (int i = 0; i < bufferReadResult; i++)
				dos.writeShort(buffer[i]);
			audioRecord.stop(); 
			dos.close();
		}catch (Throwable t) {
			Log.e("AudioRecord", "Recording Failed");
		}
	}
	
	private void initView() {
		btn_record_start_pause = (Button) findViewById(R.id.btn_record_start_pause);	
		iv_record_mic = (ImageView) findViewById(R.id.iv_record_mic);
		tv_time_duration = (TextView) findViewById(R.id.tv_time_duration);
		btn_record_save = (Button) findViewById(R.id.btn_record_save);
		btn_record_delete = (Button) findViewById(R.id.btn_record_delete);
		
		btn_record_start_pause.setOnClickListener(this);
		btn_record_save.setOnClickListener(this);
		btn_record_delete.setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_time_g)).setText("10s < 录音时间 < 30s");
		
		 progress_play = (PalyRoundProgressBar)findViewById(R.id.progress_play);
		
		// A long press starts a recording only from the idle state, after releasing any player.
		// Returning true consumes the long click.
		btn_record_start_pause.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if(recordState == RecordActivity.RECORD_NOTSTART){
					stopPlayAudio();
					startRecord();					
				}
				return true;
			}
		});
		
		// Returns false so the button's own click and long-click handling still get the events.
		btn_record_start_pause.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					
				} else if(event.getAction() == MotionEvent.ACTION_UP){//松开，录音结束
					// Lifting the finger ends a recording only if one is running; at other times
					// it does nothing here.
					if(recordState == RecordActivity.RECORDING ){
						micPictimer.cancel();
						recordDurationtimer.cancel();
						// The timer increments after sending, so the last second shown is
						// recordTimeSecond-1. For example, if ticks 10 through 25 were sent,
						// recordTimeSecond is 26 and mRecordEndSecond is 25, which is 15 seconds.
						mRecordEndSecond = recordTimeSecond-1;//如果时间很短，才松开，时间设小一点
						progress_play.setMax(90);
						mHandler.removeCallbacks(micRunnable);//停止释放
						
						micStateImageId = 0;
						iv_record_mic.setBackgroundResource(R.drawable.record_microphone_0);
						recordState = RECORD_COMPLETE;
						
						// Disabled so no taps happen before the result check; recordResult enables
						// it again.
						btn_record_start_pause.setClickable(false);
						
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = 8;
						mHandler.sendMessage(msg);
						
						// stopRecord only clears the flag. The one-second sleep on the main thread
						// lets the loop finish its last write and close the file before message 3
						// checks the file's size.
						stopRecord();
                        
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mHandler.sendEmptyMessage(3);
					}
				} 
				return false;
			}
		});
		
		
	}
	


	/**
	 * Checks length first, then content. For example, mRecordEndSecond 25 gives 15 seconds, which
	 * is accepted; 18 gives 8, which is rejected and the file deleted.
	 */
	private void recordResult(){
		int duration = mRecordEndSecond-10;//录音长度在10-30秒之内
		btn_record_start_pause.setClickable(true);
		if(duration < 10 || duration > 30){
			IsRecordWrong = true;
			alertDialog = new AlertDialog.Builder(this)
			.setTitle("录制铃音应在10-30秒之内，请确认后重新录制！")
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FileUtil.deleteFile(new File(ringtoneName));
					resetRecordState();
					alertDialog.cancel();
				}
			}).create();
			alertDialog.setCanceledOnTouchOutside(false);
			if (alertDialog != null)
				alertDialog.show();
		}else{				
			//录音文件为空，手机可能没开录音权限，提示开启
			File file = new File(ringtoneName);
			// The length can be right while the file is empty, for example when the microphone
			// gave no data.
			if ((!file.exists()) || (file.length() <= 0)) {
				IsRecordWrong = true;
				alertDialog = new AlertDialog.Builder(this)
				.setTitle("录音失败，请检查是否禁止录音")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {											
						resetRecordState();
						alertDialog.cancel();
					}
				}).create();
				alertDialog.setCanceledOnTouchOutside(false);
				if(alertDialog != null)
					alertDialog.show();
			}else{
				btn_record_start_pause.setBackgroundResource(R.drawable.record_play_start);
				btn_record_save.setVisibility(View.VISIBLE);
				btn_record_delete.setVisibility(View.VISIBLE);
			}
		}	
	}

	
	@Override
	public void onClick(View v) {
		super.onClick(v);		
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_record_start_pause:
			// From completed, paused or ended, a tap plays the file; only RECORD_PLAYING leads to
			// pausing.
			if(recordState == RecordActivity.RECORD_PAUSE || recordState == RECORD_COMPLETE || recordState == RECORD_PLAY_END){			
				if(isAcceptPlay){
					recordState = RECORD_PLAYING;
					btn_record_start_pause.setBackgroundResource(R.drawable.record_pause);
					startPlayAudio();			
					// Playback always starts from the beginning. The timer restarts at 10 and
					// stops itself at mRecordEndSecond.
					recordTimeSecond = 10;
					initRecordTimer();
				}
			}else if(recordState == RecordActivity.RECORD_PLAYING){//暂停播放
				recordDurationtimer.cancel();
				recordState = RecordActivity.RECORD_PAUSE;
				btn_record_start_pause.setBackgroundResource(R.drawable.record_play_start);
				// Pausing releases the player, so the next tap starts a new player from the
				// beginning.
				stopPlayAudio();					
			}
			break;
		case R.id.btn_record_delete:
			// Delete and save are both refused while playback runs.
			if(recordState == RecordActivity.RECORD_PLAYING){
				ToastManager.getInstance(this).show("正在播放铃声");
				return;
			}
			FileUtil.deleteFile(new File(ringtoneName));
			if (!IsRecordWrong)ToastManager.getInstance(context).show("删除成功");
			resetRecordState();
			break;
		case R.id.btn_record_save:
			if(recordState == RecordActivity.RECORD_PLAYING){
				ToastManager.getInstance(this).show("正在播放铃声");
				return;
			}
			// Passes the file path and forwards the isSendToFriend flag this activity was started
			// with. The reset happens only when the save broadcast comes back.
			Intent intent = new Intent(context,SaveAudioActivity.class);
			Bundle value = new Bundle();
			value.putString("ringtoneName", ringtoneName);
			boolean isSendToFriend = getIntent().getBooleanExtra("isSendToFriend", false);
			value.putBoolean("isSendToFriend", isSendToFriend);
			intent.putExtras(value);
			startActivity(intent);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Restores the fields and the initial button and label. It doesn't touch timers or the player,
	 * so callers stop those first where needed.
	 */
	private void resetRecordState(){
		progress_play.setVisibility(View.INVISIBLE);
		recordState = RECORD_NOTSTART;
		IsRecordWrong = false;
		mRecordEndSecond = 0;
		micStateImageId = 0;
		isAcceptPlay = false;
		recordTimeSecond = 10;
		tv_time_duration.setText("按住开始录音");
		btn_record_save.setVisibility(View.INVISIBLE);
		btn_record_delete.setVisibility(View.INVISIBLE);
		btn_record_start_pause.setBackgroundResource(R.drawable.record_begin);
	}
	
	// Cleared on the main thread and read by the recording thread's loop.
	private volatile boolean isStartRecord;
	/**
	 * Created, used and released only on the recording thread, and set to null when done.
	 */
	private AudioRecord recordInstance;
	
	@SuppressLint("InlinedApi")
	private void startRecord() {
		isAcceptPlay = true;
		myIntId = PreManager.instance().getUserId(context);
		ringtoneName = ringtoneRecordPath + myIntId + "_" + SleepUtils.getSystemCurrentTime() + ".aac";
		
		try {
			// Opened on the main thread; the recording thread writes to it and closes it.
			fos = new FileOutputStream(ringtoneName);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// No file to record into (no card, or it can't be written): nothing is recorded.
			ToastManager.getInstance(context).show("录音失败，请检查存储卡");
			return;
		}
		
		System.out.println("fos = " + fos);
		new Thread(new Runnable() {
			@Override
			public void run() {
				VoAACEncoder vo = new VoAACEncoder();
				// 初始化编码,8000Hz采样频率，acc单通道
				vo.Init(SAMPLERATE, 44100, (short) 1, (short) 1);
				int min = AudioRecord.getMinBufferSize(SAMPLERATE,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// The buffer is at least one 2048-byte encoder chunk, so each read can fill
				// tempBuffer.
				if (min < 2048) {// 编码每次读取2048字节
					min = 2048;
				}
				byte[] tempBuffer = new byte[2048];
				recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC,
						SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, min);
				System.out.println("recordInstance state:" + recordInstance.getState());
				// The timers, and so the seconds count, start only when the microphone is ready.
				// If it isn't, only a toast is shown and the state stays idle.
				if (recordInstance != null
						&& recordInstance.getState() == AudioRecord.STATE_INITIALIZED) {
					initMyTimer();
					
					recordInstance.startRecording();
					isStartRecord = true;
					recordState = RecordActivity.RECORDING;
					while (isStartRecord) {
						int bufferRead = recordInstance.read(tempBuffer, 0,
								2048);
						// pcm数据编码成aac数据

						byte[] ret = vo.Enc(tempBuffer);
						// Each read is encoded, but output is written only when the read returned
						// data.
						if (bufferRead > 0) {
							System.out.println("ret:" + ret.length);
							try {
								fos.write(ret);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// Runs once the flag is cleared: it frees the microphone, the encoder and the
					// file, in that order.
					recordInstance.stop();
					recordInstance.release();
					recordInstance = null;
					// 释放编码资源
					vo.Uninit();
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}else{
					ToastManager.getInstance(RecordActivity.this).show("请检查是否禁止录音");
				}
				
			}
			
		}).start();
		
		// The time the recording thread was started, not when the microphone began.
		m_lStartTime = System.currentTimeMillis();
	}
	
	private Timer micPictimer,recordDurationtimer;
	/**
	 * Animates the icon every 500 ms: micStateImageId goes 1, 2, 3, 4, 5, 0, 1 and so on. Then it
	 * starts the seconds counter.
	 */
	private void initMyTimer(){
		micPictimer = new Timer();
		micPictimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(micStateImageId > 4){
					micStateImageId = 0;
				}else{
					micStateImageId++;
				}

				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = micStateImageId;
				mHandler.sendMessage(msg);
			}
		},0,500);
		
		initRecordTimer();
	}
	
	/**
	 * Sends the current second at once and then every second, incrementing after each send. The
	 * same counter times recording and playback; callers set recordTimeSecond to 10 first.
	 */
	private void initRecordTimer(){
		 recordDurationtimer = new Timer();
		 recordDurationtimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Message msg1 = new Message();
				msg1.what = 1;
				msg1.arg1 = recordTimeSecond++;
				mHandler.sendMessage(msg1);
				
			}
		}, 0, 1000);
	}

	/**
	 * The loop checks the flag after each read, so it ends after at most one more chunk.
	 */
	private void stopRecord(){
		isStartRecord = false;
	}

	/**
	 * Makes a new player on each call; with no file name nothing plays. prepare() is synchronous
	 * and a read error is only logged.
	 */
	private void startPlayAudio() {
		mPlayer = new MediaPlayer(); 
        try {  
        	if (!TextUtils.isEmpty(ringtoneName)) {  
    			mPlayer.setDataSource(ringtoneName);  
    			mPlayer.prepare();  
    			mPlayer.start();
    		}
        } catch (IOException e) {  
            Log.e(LOG_TAG, "play faild");  
        }
	}

	private void stopPlayAudio() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	 /** 
     * 上传录音 
     */  
    public void upLoadRingtone(final String srcPath, final String actionUrl, Map<String, String> param) { 
    	// Sends the file as the form field "file" to actionUrl with the given parameters.
    	UploadUtil.getInstance().uploadFile(srcPath, "file", actionUrl, param); 
    } 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		stopRecord();
		if(recordDurationtimer != null){
			recordDurationtimer.cancel();
		}
		if(micPictimer != null){
			micPictimer.cancel();
		}
		if(myReceiver != null){
			unregisterReceiver(myReceiver);
		}
		
	}
	
	/**
	 * Listens for the save-success action; on receipt the screen returns to its initial state for
	 * a new recording.
	 */
	private void registerReceiver(){
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.audio.save.AUDIO_SUCCESS");
		registerReceiver(myReceiver, filter);
	}
	
	MyReceiver myReceiver;
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.audio.save.AUDIO_SUCCESS")) {
				resetRecordState();
			} 
		}						
	}
	
}
