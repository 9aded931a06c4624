/*
 * Lets the user pick a delivery time and a common or mystical ringtone type, preview a local
 * recording, and send it to the friend held in MyApplication. Sending is one asynchronous chain:
 * show a progress dialog, fetch an upload token, upload the audio file, fetch a second token,
 * upload the cover image, then call the send-exclusive-audio endpoint with both storage keys. The
 * keys saved by the earlier uploads are fields read by later steps, so the steps must run in this
 * order. Every failure in the chain posts SEND_AUDIO_FAILED to mHandler, which saves the attempt
 * to a local table and opens ExclusiveActivity; success posts SEND_AUDIO_SUCCEED and opens the
 * same screen.
 */
package com.ixsania.sleep.activity.alar;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.model.RecordAudioInfo;
import com.ixsania.sleep.model.SendAudioFaildInfo;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.utils.HLog;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.QiNiuFileManageClass;
import com.ixsania.sleep.utils.QiNiuUploadTool;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.ToastManager;

import java.io.File;
import java.util.Date;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;

/**发送钤音编辑页面
 */
public class SendAudioEditActivity extends BaseActivity{
	private static final String LOG_TAG = "SendAudioEditActivity";
	/**
	 * Message codes for mHandler; callbacks from the upload chain post one of these instead of
	 * touching views directly.
	 */
	private static final int SEND_AUDIO_FAILED=1;
	private static final int SEND_AUDIO_SUCCEED=2;
	/**
	 * Hour picker ranges 0 to 23 and minute picker 0 to 59; both are read when the final send
	 * request is built and again when a failure is saved.
	 */
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	/** 普通铃音  神秘铃音 **/
	private ImageView ib_audio_comm;
	
	private TextView tv_audio_comm;
	
	private ImageView ib_audio_mystical;
	
	private TextView tv_audio_mystical;
	
	/** 发送按钮 **/
	private Button btn_send;
	
	/** 发送的铃音类型 0表示普通铃音  1表示神秘铃音 **/
	private int sendAudioType = 0;
	
	/** 要发送的铃音 **/
	private RecordAudioInfo sendAudio;
	
	/** 正在发送的好友  **/
	private FriendsNearbyInfo currentSendFriend;
	
	/**
	 * Read once in onCreate; used as my_int_id in every request and inside each storage key.
	 */
	private String userId;
	
	/** 铃音文件的key **/
	private String audioUploadKey;
	/** 铃音图片文件Key **/
	private String audioPicUploadKey;
	
	/**
	 * Created anew on each send and null until the first one, which is why the handler checks it
	 * before cancelling.
	 */
	private ProgressUtils pb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_audio_edit);
		// initView does not use userId, so reading it afterwards is enough for the send chain,
		// which starts only on a tap.
		initView();
		userId = PreManager.instance().getUserId(SendAudioEditActivity.this);
	}

	private void initView() {
		hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
		minutePicker = (NumberPicker) findViewById(R.id.minutePicker);
		hourPicker.setMaxValue(23);
		hourPicker.setMinValue(0);
		hourPicker.setFocusable(true);
		hourPicker.setFocusableInTouchMode(true);
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setFocusable(true);
		minutePicker.setFocusableInTouchMode(true);
		
		// Pickers open at the current local hour and minute.
		Date date = new Date(System.currentTimeMillis());
		hourPicker.setValue(date.getHours());
		minutePicker.setValue(date.getMinutes());
		
		ImageView iv_audio_send = (ImageView) findViewById(R.id.iv_audio_send);
		
		CircleImageView iv_user_icon = (CircleImageView) findViewById(R.id.iv_user_icon);
		TextView tv_audio_title = (TextView) findViewById(R.id.tv_audio_title);
		TextView tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		
		LinearLayout layout_audio_comm = (LinearLayout) findViewById(R.id.layout_audio_comm);
		ib_audio_comm = (ImageView) findViewById(R.id.ib_audio_comm);
		tv_audio_comm = (TextView) findViewById(R.id.tv_audio_comm);
		
		
		LinearLayout layout_audio_mystical = (LinearLayout) findViewById(R.id.layout_audio_mystical);
		ib_audio_mystical = (ImageView) findViewById(R.id.ib_audio_mystical);
		tv_audio_mystical = (TextView) findViewById(R.id.tv_audio_mystical);
		
		btn_send = (Button) findViewById(R.id.btn_send);
		
		layout_audio_comm.setOnClickListener(this);
		layout_audio_mystical.setOnClickListener(this);
		iv_audio_send.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		
		// The recording must arrive under the "audio" extra, and MyApplication must already hold
		// the current send friend; both are dereferenced just below, so a missing one stops the
		// screen here.
		sendAudio = (RecordAudioInfo) getIntent().getSerializableExtra("audio");
		
		currentSendFriend = MyApplication.instance().getCurrentSendFriend();
		
		// The cover is a local file path, so it is turned into a file URI for the image loader.
		String themeUri = Uri.fromFile(new File(sendAudio.ThemePicpath)).toString();
		ImageLoaderUtils.getInstance().displayImage(themeUri, iv_audio_send, ImageLoaderUtils.getOpthion());
		ImageLoaderUtils.getInstance().displayImage(currentSendFriend.profile, currentSendFriend.profile_key, iv_user_icon, ImageLoaderUtils.getOpthion());
		
		tv_audio_title.setText(sendAudio.title);
		tv_nickname.setText(currentSendFriend.nickname);
		
		// Starts in common mode so the highlighted button matches the initial sendAudioType of 0.
		selecCommonAudio();
	}
	
	
	/**
	 * 保存钤音发送失败信息
	 */
	private void saveSendFalidAudioInfo(){
		SendAudioFaildInfo sendAudioFaildInfo = new SendAudioFaildInfo();
		sendAudioFaildInfo.UserId = PreManager.instance().getUserId(SendAudioEditActivity.this);
		sendAudioFaildInfo.TargeId = currentSendFriend.int_id;
		sendAudioFaildInfo.AudioTitle = sendAudio.title;
		// Stored as 1 for common and 2 for mystical, the same mapping the server request uses in
		// ly_type.
		sendAudioFaildInfo.AudioType = sendAudioType+1;
		sendAudioFaildInfo.AudioCoverPath = sendAudio.ThemePicpath;
		sendAudioFaildInfo.AudioLocalPath = sendAudio.path;
		// Same time string format as ly_date in the send request, so a saved failure records the
		// time the user picked.
		sendAudioFaildInfo.AudioTime = SleepUtils.formate(hourPicker.getValue())+":"+
									   SleepUtils.formate(minutePicker.getValue());
		sendAudioFaildInfo.toNickName = currentSendFriend.nickname;
		
		// The record goes into the "send_failed_audio" table through AudioDAO.
		MyDatabaseHelper helper = MyDatabaseHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		AudioDAO audioDAO = new AudioDAO(db,"send_failed_audio");
		audioDAO.saveSendFaildAudioInfo(sendAudioFaildInfo);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.layout_audio_comm:
			selecCommonAudio();
			break;
		case R.id.layout_audio_mystical:
			selectMysticalAudio();
			break;
		case R.id.iv_audio_send:
			playSendAudio();
			break;
		case R.id.btn_send:
			sendAudio();
			// sendAudio only shows the dialog and starts an asynchronous request, so the button is
			// disabled before any callback runs; this blocks a second tap from starting a parallel
			// chain, and mHandler re-enables it on either outcome.
			btn_send.setClickable(false);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a RingtoneInfo from the recording plus the current user's profile from PreManager and
	 * previews it in MyPlayDialog in publish-record mode.
	 */
	private void playSendAudio() {
		RingtoneInfo ringtoneInfo = new RingtoneInfo();
		ringtoneInfo.ringtonePath = sendAudio.path;
		ringtoneInfo.themePicString = sendAudio.ThemePicpath;
		ringtoneInfo.title = sendAudio.title;
		ringtoneInfo.isLocalRecord = true;//是本地录音
		
		ringtoneInfo.int_id = PreManager.instance().getUserId(SendAudioEditActivity.this);
		ringtoneInfo.nickname = PreManager.instance().getUserNickname(SendAudioEditActivity.this);
		ringtoneInfo.gender = PreManager.instance().getUserGender(SendAudioEditActivity.this);
		ringtoneInfo.profile = PreManager.instance().getUserProfileUrl(SendAudioEditActivity.this);
		
		MyPlayDialog mDialog = new MyPlayDialog(SendAudioEditActivity.this, 0, 0, 0, 0, Gravity.CENTER,0.96f, 0,ringtoneInfo, true, MyPlayDialog.RINGTONE_PUBLISH_RECORD);
		mDialog.setCanceledOnTouchOutside(true);
		if(mDialog!=null){
			mDialog.show();
		}
	}

	/**选择普通铃音**/
	private void selecCommonAudio(){
		// The selected option gets the "_a" drawable and shallow text colour, the other gets "_b"
		// and xshallow; selectMysticalAudio mirrors this.
		sendAudioType = 0;
		ib_audio_comm.setBackgroundResource(R.drawable.common_alarm_clock_button_a);
		ib_audio_mystical.setBackgroundResource(R.drawable.mystical_alarm_clock_button_b);
		
		tv_audio_comm.setTextColor(getResources().getColor(R.color.text_color_shallow));
		tv_audio_mystical.setTextColor(getResources().getColor(R.color.text_color_xshallow));
		
	}
	
	/**选择神秘铃音**/
	private void selectMysticalAudio(){
		sendAudioType = 1;
		ib_audio_comm.setBackgroundResource(R.drawable.common_alarm_clock_button_b);
		ib_audio_mystical.setBackgroundResource(R.drawable.mystical_alarm_clock_button_a);
		
		tv_audio_comm.setTextColor(getResources().getColor(R.color.text_color_xshallow));
		tv_audio_mystical.setTextColor(getResources().getColor(R.color.text_color_shallow));
	}
	
	private void sendAudio(){
		pb = new ProgressUtils(SendAudioEditActivity.this);
		// Outside touches cannot dismiss the dialog, so it stays up until mHandler cancels it.
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("发送中...");
		pb.show();
		getUploadAudioToken();
	}
	
	/**
	 * 获取上传铃音的token
	 */
	private void getUploadAudioToken(){
		// Same token request as getUploadAudioCoverToken; each upload fetches its own token.
		InterFaceUtilsClass.UploadQiuTokenParamClass mParam = new InterFaceUtilsClass.UploadQiuTokenParamClass();
		mParam.my_int_id = userId;
		
		QiNiuFileManageClass mUploadClass = new QiNiuFileManageClass(SendAudioEditActivity.this);
		mUploadClass.GetUploadQiniuToken(mParam, new InterFaceUtilsClass.InterfaceUploadQiNiuTokenCallBack() {
			
			@Override
			public void onSuccess(int iCode, String token) {
				System.out.println("SendAudioEditActivity请求upload audio token成功");
				// Token success moves straight to the audio upload; only failures go through
				// mHandler.
				QiniuUploadAudio(token);
			}
			
			@Override
			public void onError(int icode, String strErrMsg) {
				System.out.println("SendAudioEditActivity请求upload audio token失败 ："+strErrMsg);
				mHandler.sendEmptyMessage(SEND_AUDIO_FAILED);
			}
		});
		
	}
	
	/**
	 * 获取上传铃音封面的token
	 */
	private void getUploadAudioCoverToken(){
		InterFaceUtilsClass.UploadQiuTokenParamClass mParam = new InterFaceUtilsClass.UploadQiuTokenParamClass();
		mParam.my_int_id = userId;
		
		QiNiuFileManageClass mUploadClass = new QiNiuFileManageClass(SendAudioEditActivity.this);
		mUploadClass.GetUploadQiniuToken(mParam, new InterFaceUtilsClass.InterfaceUploadQiNiuTokenCallBack() {
			
			@Override
			public void onSuccess(int iCode, String token) {
				System.out.println("SendAudioEditActivity请求upload audio cover token成功");
				QiniuUploadAudioCover(token);
			}
			
			@Override
			public void onError(int icode, String strErrMsg) {
				System.out.println("SendAudioEditActivity请求upload  audio cover token失败 ："+strErrMsg);
				mHandler.sendEmptyMessage(SEND_AUDIO_FAILED);
			}
		});
	}
	
	/**
	 * 上传铃音音频到七牛
	 * @param token
	 */
	private void QiniuUploadAudio(String token){
		File uploadFile = new File(sendAudio.path);
		// Key is built from userId and the current milliseconds, for example user 42 at 1000 gives
		// "zsly/42/lingyin/42_1000.aac", so uploads made at different times get distinct keys.
		String key = "zsly/"+userId+"/lingyin/"+userId+"_"+System.currentTimeMillis()+".aac";
		QiNiuUploadTool.getInstance().uploadFile(uploadFile, key, token, new UpCompletionHandler() {

			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				// The key returned by the callback is stored, then the cover step begins; a non-OK
				// response ends the chain as a failure.
				if (info.isOK()) {
					audioUploadKey = key;
					HLog.i(LOG_TAG, "上传铃音成功");
					getUploadAudioCoverToken();
				} else {
					mHandler.sendEmptyMessage(SEND_AUDIO_FAILED);
				}
			}
		}, null);
	}
	
	/**
	 * 上传铃音封面到七牛
	 * @param token
	 */
	private void QiniuUploadAudioCover(String token){
		File uploadFile = new File(sendAudio.ThemePicpath);
		// Same key scheme as the audio, under "pic" with a .jpg suffix.
		String key = "zsly/"+userId+"/pic/"+userId+"_"+System.currentTimeMillis()+".jpg";
		QiNiuUploadTool.getInstance().uploadFile(uploadFile, key, token, new UpCompletionHandler(){

			@Override
			public void complete(String key, ResponseInfo info, JSONObject response) {
				if(info.isOK()){
					audioPicUploadKey = key;
					HLog.i(LOG_TAG, "上传铃音封面成功");
					
					// Friend and time are read when the cover upload finishes, not when Send was
					// tapped, so picker changes during the upload reach the request.
					String int_id = currentSendFriend.int_id;
					int hour = hourPicker.getValue();
					int minute = minutePicker.getValue();
					
					InterFaceUtilsClass.SendExclusiveAudioParamClass m_SendExclusiveAudioParamClass = new InterFaceUtilsClass.SendExclusiveAudioParamClass();
					m_SendExclusiveAudioParamClass.my_int_id = userId;
					m_SendExclusiveAudioParamClass.ly_to_id = int_id;
					// sendAudioType 0 becomes "1" and 1 becomes "2".
					m_SendExclusiveAudioParamClass.ly_type = String.valueOf(sendAudioType+1);
					m_SendExclusiveAudioParamClass.ly_name = sendAudio.title;
					m_SendExclusiveAudioParamClass.ly_key = audioUploadKey;
					m_SendExclusiveAudioParamClass.ly_pic_key = audioPicUploadKey;
					m_SendExclusiveAudioParamClass.ly_date = SleepUtils.formate(hour)+":"+SleepUtils.formate(minute);
					
					sendUpload(m_SendExclusiveAudioParamClass);
				}else{
					mHandler.sendEmptyMessage(SEND_AUDIO_FAILED);
				}
			}
		}, null);
	}
	
	/**
	 * 发送专属铃音
	 * @param param
	 */
	private void sendUpload(InterFaceUtilsClass.SendExclusiveAudioParamClass param){
		QiNiuFileManageClass mUploadClass = new QiNiuFileManageClass(SendAudioEditActivity.this);
		mUploadClass.SendExclusiveAudio(param, new InterFaceUtilsClass.InterfaceSendAudioCallBack() {
			
			@Override
			public void onSuccess(int iCode, String strSuccessMsg) {
				// The toast is shown from the callback before the handler message closes the
				// progress dialog.
				ToastManager.getInstance(SendAudioEditActivity.this).show("发送成功");
				mHandler.sendEmptyMessage(SEND_AUDIO_SUCCEED);
			}
			
			@Override
			public void onError(int icode, String strErrMsg) {
				mHandler.sendEmptyMessage(SEND_AUDIO_FAILED);
			}
		});
	}
	
	/**
	 * Created with the no-argument constructor during activity construction, so it runs on that
	 * thread's looper; all view changes and navigation after a send happen here.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// On failure: close the progress dialog, re-enable Send, save the attempt with the
			// current picker values, then open ExclusiveActivity with isSendEnd set; this activity
			// is not finished.
			case SEND_AUDIO_FAILED:
				if(pb!=null){
					pb.cancel();
				}
				btn_send.setClickable(true);
				saveSendFalidAudioInfo();
				Intent intent = new Intent(SendAudioEditActivity.this,ExclusiveActivity.class);
				intent.putExtra("isSendEnd", true);
				startActivity(intent);
				break;
			// Success takes the same path but saves nothing.
			case SEND_AUDIO_SUCCEED:
				if(pb!=null){
					pb.cancel();
				}
				btn_send.setClickable(true);
				
				Intent intent1 = new Intent(SendAudioEditActivity.this,ExclusiveActivity.class);
				intent1.putExtra("isSendEnd", true);
				startActivity(intent1);
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Has the single View parameter that an XML onClick attribute requires; it only closes this
	 * screen.
	 */
	public void back(View view){
		finish();
	}
	
	
}
