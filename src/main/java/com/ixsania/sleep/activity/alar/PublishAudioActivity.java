/*
 * Shows the signed-in user's ringtones published on the server alongside recordings stored locally
 * in the record_audio table, and lets the user play, delete or publish them. Delete and upload
 * requests for local recordings arrive as broadcasts handled by MyReceiver. Publishing chains an
 * audio token request, a Qiniu audio upload, a cover token request and a Qiniu cover upload before
 * the metadata is posted to the server. Upload outcomes and list reloads go through mHandler's
 * message codes, which reload the lists, refresh visibility and dismiss the shared progress dialog
 * pb. The receiver is registered in onCreate and unregistered in onDestroy, and finishing the
 * screen sends a stop message to the player service.
 */
package com.ixsania.sleep.activity.alar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.activity.RankingFragment;
import com.ixsania.sleep.adapter.CurrentPublishAudioAdapter;
import com.ixsania.sleep.adapter.PublishRecordAdapter;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.PlayerMsg;
import com.ixsania.sleep.model.RecordAudioInfo;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.model.alarm.RingtoneStateCallbackListener;
import com.ixsania.sleep.service.PlayerServie;
import com.ixsania.sleep.utils.AudioProcClass;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceDeletePublicAudioCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUploadAudioInfoCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUploadQiNiuTokenCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUserAudioListCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UploadAudioInfoClassParam;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UploadQiuTokenParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UserAudioListClass;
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
 * 这是已经发布的铃声
 */
public class PublishAudioActivity extends BaseActivity implements OnItemLongClickListener {
    private ListView lvPublishCurrent;
    private ListView lvPublishRecord;
    private CurrentPublishAudioAdapter ringtoneAdapter;
    private PublishRecordAdapter publishRecordAdapter;
    /**
     * Used as the page size, so a single page-1 request returns the user's whole published list.
     */
    private static final int MY_INT_MAX = 999999999;
    private TextView tv_record_title;
    private TextView tv_publish_title;
    private LinearLayout layout_publish;
    private LinearLayout layout_no_publish;
    /**
     * Current user id, read once in onCreate and used for list queries, token requests and the
     * storage keys built in both Qiniu upload methods.
     */
    private String my_int_id;
    /**
     * Keys reported by the two Qiniu uploads; audioUploadKey is set before the cover upload
     * starts, and both are set before upload() sends the metadata.
     */
    private String audioUploadKey;
    private String audioPicUploadKey;
    private MyPlayDialog mDialog;
    MyDialog deleteDialog;
    private MyReceiver myReceiver;
    /**
     * The local recording being published. Both Qiniu steps and upload() read its path, cover path
     * and title, so it has to stay the same from getUploadAudioToken through to upload().
     */
    RecordAudioInfo uploadAudioInfo;
    /**
     * Message codes handled by mHandler: reload the published list, refresh views after it loaded,
     * reload local records, and report an upload failure.
     */
    private static final int PUBLISH_AUDIO_UPDATE = 0;
    private static final int PUBLISH_AUDIO_UPDATE_SUCCESS = 1;
    private static final int RECORD_AUDIO_UPDATE = 2;
    private static final int PUBLISH_AUDIO_UPLOAD_FAILED = 3;
    /**
     * Backing list of ringtoneAdapter; it is cleared and refilled in place, so the adapter keeps
     * working on the same object.
     */
    ArrayList<RingtoneInfo> publishRingtoneInfos = new ArrayList<RingtoneInfo>();
    private RecordAudioInfo mRecordAudioInfo;
    private RingtoneInfo mPublishAudioInfo;
    /**
     * Unlike publishRingtoneInfos, this field is replaced by the DAO's new list in getRecordInfos,
     * so the adapter sees new rows only once setPublishRecord hands the list over.
     */
    private ArrayList<RecordAudioInfo> recordAudioInfos = new ArrayList<RecordAudioInfo>();
    MyDialog upLoaDialog;
    /**
     * Shared progress dialog. Each long operation creates a new one, and the handler or callback
     * cancels whichever instance the field holds at that moment.
     */
    ProgressUtils pb;
    MyDialog alertDialog;

    /**
     * Created in a field initialiser, so it is bound to the looper of the thread constructing the
     * activity, the main thread; network callbacks post here before touching views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Checked by its own if, outside the else-if chain below; the reload it starts ends by
            // sending PUBLISH_AUDIO_UPDATE_SUCCESS.
            if (msg.what == PUBLISH_AUDIO_UPDATE) {
                getCurrentPublishAudio();
            }
            if (msg.what == PUBLISH_AUDIO_UPDATE_SUCCESS) {
                ringtoneAdapter.notifyDataSetChanged();
                updateView();
                // Both lists' heights are recomputed because showing or hiding the titles and
                // layouts in updateView can change with either list's size.
                RankingFragment.reSetListViewHeight(lvPublishCurrent);
                RankingFragment.reSetListViewHeight(lvPublishRecord);
                // An upload started with pb is dismissed here once the published list has reloaded
                // after a successful metadata post.
                if (pb != null) {
                    pb.cancel();
                }
            } else if (msg.what == RECORD_AUDIO_UPDATE) {
                getRecordInfos();
            } else if (msg.what == PUBLISH_AUDIO_UPLOAD_FAILED) {
                if (pb != null) {
                    pb.cancel();
                }
                // Any failed step of the upload chain ends here: the progress is dismissed and a
                // one-button alert asks the user to check the network and retry.
                alertDialog = new MyDialog(PublishAudioActivity.this, 0, 0, R.layout.dialog_alert, 0, Gravity.CENTER,
                        0.96f, 0);
                TextView tv_message = (TextView) alertDialog.findViewById(R.id.alert_message);
                tv_message.setText("上传失败，请确认网络后重新上传。");
                alertDialog.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                    }
                });
                alertDialog.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_publish);
        // 注册广播
        registerReceiver();
        initView();
        // 获取当前用户的信息
        my_int_id = PreManager.instance().getUserId(this);
        // The adapters are built after initView has found the list views and after my_int_id is
        // read, since the first fetch below uses that id; local records are loaded in onResume,
        // which runs after onCreate.
        ringtoneAdapter = new CurrentPublishAudioAdapter(this, publishRingtoneInfos, false, false, false, true, false,
                new RingtoneStateListener());
        publishRecordAdapter = new PublishRecordAdapter(this, recordAudioInfos);
        lvPublishCurrent.setAdapter(ringtoneAdapter);
        lvPublishRecord.setAdapter(publishRecordAdapter);
        // Long-pressing a published item opens the delete dialog in onItemLongClick.
        lvPublishCurrent.setOnItemLongClickListener(this);
        // 获取当前用户发布的铃声
        getCurrentPublishAudio();
    }

    @Override
    protected void onResume() {
        // Reloading on each resume refreshes the local list when the user comes back from
        // RecordActivity, which the record button opens.
        super.onResume();
        // 获取本地录制的铃声的信息
        getRecordInfos();
    }

    // 控件初始化
    private void initView() {
        lvPublishCurrent = (ListView) findViewById(R.id.lv_publish_current);
        lvPublishRecord = (ListView) findViewById(R.id.lv_publish_record);
        // The activity itself is the click listener for both buttons; its onClick calls
        // BaseActivity's onClick first, then handles the two ids.
        findViewById(R.id.ib_return).setOnClickListener(this);
        findViewById(R.id.btn_audio_record).setOnClickListener(this);
        layout_publish = (LinearLayout) findViewById(R.id.layout_publish);
        layout_no_publish = (LinearLayout) findViewById(R.id.layout_no_publish);
        tv_publish_title = (TextView) findViewById(R.id.tv_publish_title);
        tv_record_title = (TextView) findViewById(R.id.tv_record_title);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_return:
                finish();
                break;
            case R.id.btn_audio_record:
                startActivity(new Intent(this, RecordActivity.class));
                break;
        }
    }

    /**
     * 获取当前用户发布的铃声
     */
    private void getCurrentPublishAudio() {
        InterFaceUtilsClass.DownloadUserAudioListParamClass mParamClass = new InterFaceUtilsClass.DownloadUserAudioListParamClass();
        mParamClass.my_int_id = my_int_id;
        // Page 1 with MY_INT_MAX as the page size asks for every published item in one request.
        mParamClass.page = 1;
        mParamClass.pagesize = MY_INT_MAX;
        AudioProcClass p_audio = new AudioProcClass(PublishAudioActivity.this);
        p_audio.GetUserAudioList(mParamClass, new InterfaceUserAudioListCallBack() {

            @Override
            public void onSuccess(int iCode, List<UserAudioListClass> m_list, int list_num) {
                // A null list returns at once, leaving the current list and views as they were.
                if (m_list == null) {
                    return;
                }
                // Clearing inside the callback keeps the old items on screen until new data has
                // arrived.
                publishRingtoneInfos.clear();
                for (int i = 0; i < m_list.size(); i++) {
                    RingtoneInfo ringtoneInfo = new RingtoneInfo();
                    UserAudioListClass audioListClass = m_list.get(i);
                    ringtoneInfo.lyid = audioListClass.public_lyid;
                    ringtoneInfo.title = audioListClass.file_title;
                    ringtoneInfo.upload_time = audioListClass.last_upload_time;
                    ringtoneInfo.isLocalRecord = false;
                    ringtoneInfo.nickname = audioListClass.nickname;
                    // Owner fields come from the locally stored profile of the current user rather
                    // than from the server item, because every item in this list belongs to that
                    // user.
                    ringtoneInfo.int_id = PreManager.instance().getUserId(getApplicationContext());
                    ringtoneInfo.favorNum = audioListClass.favor_num;
                    ringtoneInfo.commentNum = audioListClass.pl_num;
                    ringtoneInfo.age = PreManager.instance().getUserAge(getApplicationContext()) + "";
                    ringtoneInfo.gender = PreManager.instance().getUserGender(getApplicationContext());
                    ringtoneInfo.occupation = PreManager.instance().getUserProfession(getApplicationContext()) + "";
                    ringtoneInfo.file_url = audioListClass.file_url;
                    ringtoneInfo.fileKey = audioListClass.file_url_key;
                    ringtoneInfo.themePicString = audioListClass.public_cover;
                    ringtoneInfo.coverKey = audioListClass.public_cover_key;
                    ringtoneInfo.profile = audioListClass.user_pic_url;
                    ringtoneInfo.profileKey = audioListClass.user_pic_key;
                    ringtoneInfo.lyid = audioListClass.public_lyid;
                    // 查询本地的铃声
                    String audioPath = AudioDAO.getAudioPathByDate(PublishAudioActivity.this, ringtoneInfo.upload_time);
                    if (!TextUtils.isEmpty(audioPath)) {
                        ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                        ringtoneInfo.ringtonePath = audioPath;
                    } else {
                        ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_NOT_DOWNLOAD;
                    }
                    publishRingtoneInfos.add(ringtoneInfo);
                }
                // 刷新界面
                mHandler.sendEmptyMessage(PUBLISH_AUDIO_UPDATE_SUCCESS);
            }

            @Override
            public void onError(int icode, String strErrMsg) {
                // Errors only show the server message; the list keeps its previous content.
                ToastManager.getInstance(PublishAudioActivity.this).show(strErrMsg);
            }
        });

    }

    /**
     * 获取本地录制的铃声的信息
     */
    private void getRecordInfos() {
        // This clears the list object the adapter may still hold, and tells it. The field is then
        // pointed at the new list returned by the DAO.
        recordAudioInfos.clear();
        publishRecordAdapter.notifyDataSetChanged();
        // The DAO reads rows of the record_audio table belonging to this user.
        MyDatabaseHelper myDatabaseHelper = MyDatabaseHelper.getInstance(this);
        SQLiteDatabase db = myDatabaseHelper.getWritableDatabase();
        AudioDAO audioDAO = new AudioDAO(db, "record_audio");
        recordAudioInfos = audioDAO.GetRecordAudioInfo(my_int_id, false);
        System.out.println("数据的条数:" + recordAudioInfos.size());
        // 刷新界面
        Handler mHandler = new Handler();
        // The adapter receives the new list after a 100 ms delay. Until then it holds the cleared
        // list, while updateView below already works with the new sizes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                publishRecordAdapter.setPublishRecord(recordAudioInfos);
                RankingFragment.reSetListViewHeight(lvPublishRecord);
            }
        }, 100);
        updateView();
    }

    /**
     * 刷新界面
     */
    private void updateView() {
        // For example, 0 local records and 2 published items give a total of 2, so the publish
        // layout is shown, the record title is gone and the publish title is visible.
        if ((recordAudioInfos.size() + publishRingtoneInfos.size()) == 0) {
            layout_no_publish.setVisibility(View.VISIBLE);
        } else {
            // layout_publish is only made visible here and is never hidden by this method.
            layout_publish.setVisibility(View.VISIBLE);
            layout_no_publish.setVisibility(View.INVISIBLE);
        }
        if (recordAudioInfos.size() == 0) {
            tv_record_title.setVisibility(View.GONE);
        } else {
            tv_record_title.setVisibility(View.VISIBLE);
        }
        if (publishRingtoneInfos.size() == 0) {
            tv_publish_title.setVisibility(View.GONE);
        } else {
            tv_publish_title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 上传录制的音频到服务器
     */
    private void upload() {
        // Stored location strings are used when present; otherwise the fixed default strings are
        // sent.
        SharedPreferences sp = getSharedPreferences("user", Context.MODE_APPEND);
        String longitude = sp.getString("user_location_x", "104.070158");
        String latitude = sp.getString("user_location_y", "30.548638");
        UploadAudioInfoClassParam m_UploadAudioInfoClassParam = new UploadAudioInfoClassParam();
        m_UploadAudioInfoClassParam.file_title = uploadAudioInfo.title;
        m_UploadAudioInfoClassParam.file_url_key = audioUploadKey;
        // Reads the user id from PreManager again instead of using the my_int_id field.
        m_UploadAudioInfoClassParam.my_int_id = PreManager.instance().getUserId(this);
        m_UploadAudioInfoClassParam.public_cover_key = audioPicUploadKey;
        m_UploadAudioInfoClassParam.user_location_x = longitude;
        m_UploadAudioInfoClassParam.user_location_y = latitude;
        uploadAudio(m_UploadAudioInfoClassParam);
    }

    /**
     * 获取录制上传服务器的铃声的token
     */
    private void getUploadAudioToken() {
        // The progress dialog opened here stays up across the whole chain; it is cancelled on any
        // failure, or after the published list reloads on success.
        pb = new ProgressUtils(this);
        pb.setCanceledOnTouchOutside(false);
        pb.setMessage("上传中，请稍后");
        pb.show();
        UploadQiuTokenParamClass mParam = new UploadQiuTokenParamClass();
        mParam.my_int_id = my_int_id;
        QiNiuFileManageClass p_qiniu_class = new QiNiuFileManageClass(PublishAudioActivity.this);
        // First step of the chain: a token for the audio file. On success the audio upload starts;
        // on error the failure alert is shown.
        p_qiniu_class.GetUploadQiniuToken(mParam, new InterfaceUploadQiNiuTokenCallBack() {
            public void onSuccess(int iCode, String upToken) {
                QiniuUploadAudio(upToken);
            }

            @Override
            public void onError(int icode, String strErrMsg) {
                mHandler.sendEmptyMessage(PUBLISH_AUDIO_UPLOAD_FAILED);
            }
        });
    }

    /**
     * 获取录制上传服务器的铃声封面的token
     */
    private void getUploadAudioCoverToken() {
        // Requested only after the audio upload has succeeded, so each file gets its own token.
        UploadQiuTokenParamClass mParam = new UploadQiuTokenParamClass();
        mParam.my_int_id = my_int_id;
        QiNiuFileManageClass p_qiniu_class = new QiNiuFileManageClass(PublishAudioActivity.this);
        p_qiniu_class.GetUploadQiniuToken(mParam, new InterfaceUploadQiNiuTokenCallBack() {
            public void onSuccess(int iCode, String upToken) {
                QiniuUploadAudioCover(upToken);
            }

            @Override
            public void onError(int icode, String strErrMsg) {
                mHandler.sendEmptyMessage(PUBLISH_AUDIO_UPLOAD_FAILED);
            }
        });
    }

    /**
     * 上传录制的音频到七牛
     */
    private void QiniuUploadAudio(String uploadToken) {
        File audio = new File(uploadAudioInfo.path);
        // With my_int_id "42" and a millisecond clock value T, the key is
        // "ptly/42/lingyin/42_T.aac", which keeps each upload under the user's own folder and
        // unique in time.
        String key = "ptly/" + my_int_id + "/" + "lingyin" + "/" + my_int_id + "_" + System.currentTimeMillis() + ".aac";
        QiNiuUploadTool.getInstance().uploadFile(audio, key, uploadToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // On success the key Qiniu reports is kept for the metadata and the cover step
                // begins; otherwise the chain stops and the failure alert is shown.
                if (info.isOK()) {
                    audioUploadKey = key;
                    getUploadAudioCoverToken();
                } else {
                    mHandler.sendEmptyMessage(PUBLISH_AUDIO_UPLOAD_FAILED);
                }
            }
        }, null);
    }

    /**
     * 上传录制的音频封面到七牛
     */
    private void QiniuUploadAudioCover(String uploadToken) {
        File audioCover = new File(uploadAudioInfo.ThemePicpath);
        // Same pattern as the audio key but under "pic" with a .jpg suffix, for example
        // "ptly/42/pic/42_T.jpg".
        String key = "ptly/" + my_int_id + "/" + "pic" + "/" + my_int_id + "_" + System.currentTimeMillis() + ".jpg";
        QiNiuUploadTool.getInstance().uploadFile(audioCover, key, uploadToken, new UpCompletionHandler() {

            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) {
                    audioPicUploadKey = key;
                    // Both keys are now set, so the metadata post can go ahead.
                    upload();
                } else {
                    mHandler.sendEmptyMessage(PUBLISH_AUDIO_UPLOAD_FAILED);
                }
            }
        }, null);
    }

    /**
     * 注册广播
     */
    private void registerReceiver() {
        // Actions this receiver listens for. It is unregistered in onDestroy, so broadcasts are
        // handled only while the activity exists.
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.audio.select.LOCAL_RINGTONE_SELECT");
        intentFilter.addAction("com.audio.select.LOCAL_RINGTONE_DELETE");
        intentFilter.addAction("com.audio.select.LOCAL_RINGTONE_UPLOAD");
        intentFilter.addAction("com.audio.save.AUDIO_SUCCESS");
        registerReceiver(myReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
        // throws, so the two calls must stay matched.
        unregisterReceiver(myReceiver);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() calls finish(), so the STOP_MSG intent is sent before PlayerServie is
        // stopped and MainActivity is started.
        super.onBackPressed();
        Intent intent = new Intent(PublishAudioActivity.this, PlayerServie.class);
        stopService(intent);
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish() sends STOP_MSG to the service registered for this action, whichever path
        // closes the screen.
        Intent intent = new Intent();
        intent.setAction("com.ixsania.media.MUSIC_SERVICE");
        // Setting the package keeps this action-based service intent within this app.
        intent.setPackage(getPackageName());
        intent.putExtra("MSG", PlayerMsg.STOP_MSG);
        startService(intent);
    }

    /**
     * Receives delete and upload requests for local recordings and turns them into dialogs and
     * upload runs on this activity.
     */
    public class MyReceiver extends BroadcastReceiver {
        private MyDialog checkUpLoaDialog;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.audio.select.LOCAL_RINGTONE_DELETE")) {
                // The broadcast carries a deserialized copy, so it is matched by id against the
                // loaded list; a record that is not in the list ends handling.
                mRecordAudioInfo = findRecordAudioInfo((RecordAudioInfo) intent.getSerializableExtra("recordInfo"));
                if (mRecordAudioInfo == null) {
                    return;
                }
                deleteDialog = new MyDialog(PublishAudioActivity.this, 0, 0, R.layout.dialog_delete, 0, Gravity.CENTER,
                        0.96f, 0);
                deleteDialog.show();
                deleteDialog.findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteDialog != null) {
                            deleteDialog.cancel();
                        }
                        // mRecordAudioInfo is read when the button is tapped, not when the dialog
                        // opened.
                        deleteRecordAudio(mRecordAudioInfo.id, mRecordAudioInfo.path);
                    }
                });
                deleteDialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.cancel();
                    }
                });
            } else if (action.equals("com.audio.select.LOCAL_RINGTONE_UPLOAD")) {
                // Matched by id in the same way as the delete request; the matched element is kept
                // in uploadAudioInfo for the whole upload chain.
                uploadAudioInfo = findRecordAudioInfo((RecordAudioInfo) intent.getSerializableExtra("uploadFile"));
                if (uploadAudioInfo == null) {
                    return;
                }
                // A type of -1 stops with a toast and Wi-Fi uploads at once. Any other type asks first
                // while the not-wifi reminder is on.
                int netType = PreManager.getNetType(PublishAudioActivity.this);
                if (netType == -1) {
                    ToastManager.getInstance(PublishAudioActivity.this).show("无网络连接");
                } else if (netType == ConnectivityManager.TYPE_WIFI) {
                    getUploadAudioToken();
                } else {
                    // The reminder flag is cleared only when the user taps continue, so later
                    // mobile-network uploads skip this dialog; tapping cancel keeps the reminder
                    // on.
                    if (PreManager.instance().getRemindNotWifi(PublishAudioActivity.this)) {
                        checkUpLoaDialog = new MyDialog(PublishAudioActivity.this, 0, 0, R.layout.dialog_close_help, 0,
                                Gravity.CENTER, 0.96f, 0);
                        checkUpLoaDialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (checkUpLoaDialog != null) {
                                    checkUpLoaDialog.cancel();
                                }
                            }
                        });
                        ((TextView) checkUpLoaDialog.findViewById(R.id.tv_title)).setText("橙橙提醒您");
                        ((TextView) checkUpLoaDialog.findViewById(R.id.tv_message)).setText("当前为手机网络继续播放/下载铃音将会消耗流量");
                        Button btn_close = (Button) checkUpLoaDialog.findViewById(R.id.btn_close);
                        btn_close.setText("继续");
                        btn_close.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                PreManager.instance().saveRemindNotWifi(PublishAudioActivity.this, false);
                                if (checkUpLoaDialog != null) {
                                    checkUpLoaDialog.cancel();
                                }
                                // The upload starts only after the dialog has been dismissed.
                                getUploadAudioToken();
                            }
                        });
                        checkUpLoaDialog.show();
                    } else {
                        getUploadAudioToken();
                    }
                }
            } else if (action.equals("com.audio.save.AUDIO_SUCCESS")) {
                // 保存成功，无需处理
            } else if (action.equals("com.audio.select.MORE_RINGTONE_UPDATE")) {
                // 更新铃声的状态
                for (int i = 0; i < publishRingtoneInfos.size(); i++) {
                    RingtoneInfo ringtoneInfo = publishRingtoneInfos.get(i);
                    if (ringtoneInfo != null) {
                        String audioPath = AudioDAO
                                .getAudioPathByDate(PublishAudioActivity.this, ringtoneInfo.upload_time);
                        if (!TextUtils.isEmpty(audioPath)) {
                            ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                            ringtoneInfo.ringtonePath = audioPath;
                        } else {
                            ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_NOT_DOWNLOAD;
                        }
                    }
                }
                ringtoneAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the element of recordAudioInfos whose id equals info's id, or null for a null
     * argument, a null list or no match; the first match wins if ids repeat.
     */
    private RecordAudioInfo findRecordAudioInfo(RecordAudioInfo info) {
        if (info == null || recordAudioInfos == null) {
            return null;
        }
        for (RecordAudioInfo record : recordAudioInfos) {
            if (record != null && record.id == info.id) {
                return record;
            }
        }
        return null;
    }

    /**
     * Last step of the chain: posts the title, the two storage keys, the user id and the location.
     * Success reloads the published list, which later dismisses pb; failure shows the alert.
     */
    private void uploadAudio(UploadAudioInfoClassParam uploadInfo) {
        AudioProcClass p_audio = new AudioProcClass(PublishAudioActivity.this);
        p_audio.UploadAudioInfo(uploadInfo, new InterfaceUploadAudioInfoCallBack() {

            @Override
            public void onSuccess(int iCode, String strSuccMsg) {
                ToastManager.getInstance(PublishAudioActivity.this).show("上传铃音成功");
                // 上传铃音成功
                mHandler.sendEmptyMessage(PUBLISH_AUDIO_UPDATE);
            }

            @Override
            public void onError(int icode, String strErrMsg) {
                mHandler.sendEmptyMessage(PUBLISH_AUDIO_UPLOAD_FAILED);
            }
        });

    }

    /**
     * Runs on the calling thread: the file is deleted first, then the database row by id passed as
     * a string, then the local list is reloaded through RECORD_AUDIO_UPDATE. The progress dialog
     * is shown and cancelled within this same call.
     */
    private void deleteRecordAudio(int id, String path) {
        pb = new ProgressUtils(this);
        pb.setCanceledOnTouchOutside(false);
        pb.setMessage("删除中，请稍后");
        pb.show();
        FileUtil.deleteFile(new File(path));
        MyDatabaseHelper myDatabaseHelper = MyDatabaseHelper.getInstance(this);
        SQLiteDatabase db = myDatabaseHelper.getWritableDatabase();
        AudioDAO audioDAO = new AudioDAO(db, "record_audio");
        audioDAO.deleteAudioInfo(id + "");
        pb.cancel();
        ToastManager.getInstance(this).show("删除成功");
        mHandler.sendEmptyMessage(RECORD_AUDIO_UPDATE);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes publishRingtoneInfos directly, matching the adapter's rows; the item is
        // captured as final for the delete button's handler.
        final RingtoneInfo ringtoneInfo = publishRingtoneInfos.get(position);
        deleteDialog = new MyDialog(PublishAudioActivity.this, 0, 0, R.layout.dialog_delete, 0, Gravity.CENTER,
                0.96f, 0);
        ((TextView) deleteDialog.findViewById(R.id.alert_message)).setText("是否删除发布的铃声");
        deleteDialog.show();
        deleteDialog.findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteDialog != null) {
                    deleteDialog.cancel();
                }
                // Only the server-side entry is removed, by its lyid; the list is refreshed from
                // the server afterwards.
                deactivateCurrentPublishAudio(ringtoneInfo.lyid);
            }
        });
        deleteDialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteDialog != null) {
                    deleteDialog.cancel();
                }
            }
        });

        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * Given to ringtoneAdapter; when the adapter reports a play request, the item at that position
     * opens in a play dialog in current-publish mode.
     */
    private class RingtoneStateListener implements RingtoneStateCallbackListener {
        @Override
        public void setPlayItem(int position) {
            mPublishAudioInfo = publishRingtoneInfos.get(position);
            mDialog = new MyPlayDialog(PublishAudioActivity.this, 0, 0, 0, 0, Gravity.CENTER, 0.96f, 0,
                    mPublishAudioInfo, true, MyPlayDialog.RINGTONE_PUBLISH_CURRENTPUBLISH);
            mDialog.setCanceledOnTouchOutside(true);
            mDialog.show();
        }
    }

    // 删除铃音
    private void deactivateCurrentPublishAudio(String ly_id) {
        pb = new ProgressUtils(this);
        pb.setCanceledOnTouchOutside(false);
        pb.setMessage("正在删除，请稍候");
        pb.show();
        AudioProcClass p_audio = new AudioProcClass(PublishAudioActivity.this);
        p_audio.DeletePublicAudio(ly_id, new InterfaceDeletePublicAudioCallBack() {

            @Override
            public void onSuccess(int iCode, String strSuccessMsg) {
                if (pb != null) {
                    pb.cancel();
                }
                // pb is cancelled before the reload, so the cancel in the later
                // PUBLISH_AUDIO_UPDATE_SUCCESS acts on a dialog already dismissed.
                mHandler.sendEmptyMessage(PUBLISH_AUDIO_UPDATE);
                ToastManager.getInstance(PublishAudioActivity.this).show("删除成功");
            }

            @Override
            public void onError(int icode, String strErrMsg) {
                if (pb != null) {
                    pb.cancel();
                }
                // Failures leave the list unchanged and only show the server message.
                ToastManager.getInstance(PublishAudioActivity.this).show(strErrMsg);
            }
        });
    }
}
