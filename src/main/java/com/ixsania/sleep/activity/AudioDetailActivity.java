/*
 * Shows an audio detail web page loaded from the "audio_detail_url" extra, with JavaScript enabled
 * and a HostJsScope bridge injected under the name "HostApp". Two broadcast actions caught by
 * MyReceiver drive the rest of the screen. A play request carries an lyid, which getPlayAudioInfo
 * resolves through AudioProcClass into a RingtoneInfo and posts to mHandler, which then opens a
 * MyPlayDialog. A home-page request starts HomePageActivity instead. The receiver is registered in
 * onCreate and removed in onDestroy, which also sets destroyed so that answers arriving late are
 * dropped.
 */
package com.ixsania.sleep.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.SafeWebViewBridge.InjectedChromeClient;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.samplewww.HostJsScope;
import com.ixsania.sleep.utils.AudioProcClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.ToastManager;

public class AudioDetailActivity extends BaseActivity {
    private String audio_detail_url;
    private WebView webView;
    MyReceiver myReceiver;
    MyPlayDialog playRingtoneDialog;
    // Set in onDestroy: an answer that arrives later opens no dialog on the closed screen.
    private boolean destroyed;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. handleMessage therefore opens the dialog on the UI thread, whichever thread
     * the AudioProcClass callback runs on. Messages with any other what value are ignored.
     */
    Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HomePageActivity.GET_PLAYAUDIO_INFO_SUCCESS:

                    RingtoneInfo ringtoneInfo = (RingtoneInfo) msg.obj;

                    if (!destroyed) {
                        showPlayDialog(ringtoneInfo);
                    }

                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_audio_detail);

        registerReceiver();

        audio_detail_url = getIntent().getStringExtra("audio_detail_url");
        ImageButton btn_return = (ImageButton) findViewById(R.id.btn_return_title);
        btn_return.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LinkWebViewClient());
        webView.setWebChromeClient(new CustomChromeClient("HostApp", HostJsScope.class));
        // Makes the WebView visible only after a page has finished loading, so nothing is shown
        // while it is still blank.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.setVisibility(View.VISIBLE);

            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        webView.loadUrl(audio_detail_url);
    }

    public class CustomChromeClient extends InjectedChromeClient{

        public CustomChromeClient(String injectedName, Class injectedCls) {
            super(injectedName, injectedCls);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            //alert
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            //progress
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            //prompt
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    class LinkWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        destroyed = true;
        // Closes a dialog that is still open so it does not outlive its activity window. The field
        // holds only the most recently created dialog.
        if (playRingtoneDialog != null && playRingtoneDialog.isShowing()) {
            playRingtoneDialog.dismiss();
        }
        // Unregisters the receiver that onCreate registered, so broadcasts stop reaching this
        // screen once it is gone.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
    }

    /**
     * Builds a fresh dialog for each successful lookup and marks the ringtone as fetched from the
     * web. The dialog can be closed by touching outside it.
     */
    private void showPlayDialog(RingtoneInfo ringtoneInfo) {
        playRingtoneDialog = new MyPlayDialog(this, 0, 0, 0, 0,
                                            Gravity.CENTER, 0.96f, 0,
                                            ringtoneInfo, false, MyPlayDialog.RINGTONE_GET_FROM_WEB);

        playRingtoneDialog.setCanceledOnTouchOutside(true);
        playRingtoneDialog.show();
    }


    /**
     * Fetches audio metadata for the given lyid asynchronously and copies it field by field into a
     * RingtoneInfo. On success the result goes through mHandler; on failure the user only sees a
     * toast and no dialog opens.
     */
    private void getPlayAudioInfo(String lyid) {

        AudioProcClass audioProc = new AudioProcClass(this);
        audioProc.GetAudioInfoByAudiodId(lyid, new InterFaceUtilsClass.GetAudioInfoByAudiodIdURLCallBack() {
            @Override
            public void onSuccess(int iCode, InterFaceUtilsClass.AudioInfoClassParam audioInfo) {
                RingtoneInfo ringtoneInfo = new RingtoneInfo();

                ringtoneInfo.age = audioInfo.age;
                ringtoneInfo.play_times = audioInfo.play_times;
                ringtoneInfo.file_url = audioInfo.url;
                ringtoneInfo.title = audioInfo.title;
                ringtoneInfo.int_id = audioInfo.int_id;
                ringtoneInfo.gender = audioInfo.gender;
                ringtoneInfo.isLocalRecord = false;
                ringtoneInfo.nickname = audioInfo.nickname;
                ringtoneInfo.upload_time = audioInfo.upload_time;
                ringtoneInfo.occupation = audioInfo.occupation;
                ringtoneInfo.profile = audioInfo.profile;
                ringtoneInfo.profileKey = audioInfo.profile_key;
                ringtoneInfo.themePicString = audioInfo.cover;
                ringtoneInfo.coverKey = audioInfo.cover_key;
                ringtoneInfo.fileKey = audioInfo.url_key;
                ringtoneInfo.lyid = lyid;

                // Looks for a local recording stored under the same upload_time. If one is found,
                // state becomes 2 and ringtonePath is set to it; otherwise state becomes 1 and
                // ringtonePath stays unset.
                String audioPath = AudioDAO.getAudioPathByDate(AudioDetailActivity.this, ringtoneInfo.upload_time);
                if (!TextUtils.isEmpty(audioPath)) //如果本地有录音文件
                {
                    ringtoneInfo.state = 2;
                    ringtoneInfo.ringtonePath = audioPath;
                }
                else
                    ringtoneInfo.state = 1;


                // Hands the result to the handler rather than showing the dialog directly, so the
                // UI work happens in handleMessage on the main thread.
                Message msg = new Message();
                msg.what = HomePageActivity.GET_PLAYAUDIO_INFO_SUCCESS;
                msg.obj = ringtoneInfo;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(int icode, String strErrMsg) {
                ToastManager.getInstance(AudioDetailActivity.this).show("获取铃音信息失败");
            }
        });

    }


    private void registerReceiver() {
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.www.web.WEB_DETAIL_PLAY_AUDIO");
        intentFilter.addAction("com.www.web.INIT_USER_HOME_PAGE");

        // Registers one step above the stored home-page order. For example, if the stored order is
        // 3, this receiver's priority is 4. Because ordered broadcasts reach higher priorities
        // first, this screen handles the broadcast before lower-priority receivers do.
        intentFilter.setPriority(MyApplication.instance().
                getHomePageReceiverOrder() + 1);

        // Only senders that hold the "com.ixsania.sleep.permission.WEB_ACTION" permission can
        // deliver broadcasts to this receiver.
        registerReceiver(myReceiver, intentFilter, "com.ixsania.sleep.permission.WEB_ACTION", null);
    }

    /**
     * 动态注册广播
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is never null here, because the filter admits only the two actions tested
            // below.
            if (action.equals("com.www.web.WEB_DETAIL_PLAY_AUDIO")) {
                String  lyid = intent.getStringExtra("lyid");
                getPlayAudioInfo(lyid);
            }

            else if (action.equals("com.www.web.INIT_USER_HOME_PAGE")) {
                String id = intent.getStringExtra("target_int_id");
                Intent homePageIntent = new Intent(AudioDetailActivity.this, HomePageActivity.class);
                // Raises the stored order by one before starting the home page, for example from 4
                // to 5. Each newly opened screen that reads this order can then register above the
                // ones already open.
                int homePageReceiverOrder = MyApplication.instance().getHomePageReceiverOrder() + 1;
                homePageIntent.putExtra("target_int_id", id);
                MyApplication.instance().saveHomePageReceiverOrder(homePageReceiverOrder);
                startActivity(homePageIntent);
            }

            // Runs for both actions. It stops an ordered broadcast from reaching lower-priority
            // receivers, so only the top-most registered screen reacts.
            abortBroadcast();
        }
    }

}
