/*
 * Shows a three-tab pager of server ringtones (friends, nearby, ranking) where the user previews
 * one ringtone and picks it before going back to alarm editing. Each tab has its own list,
 * adapter, page counter and totals. The fetch methods append a server page to a list, mark each
 * row downloaded or not by looking for a local file by upload_time, then refresh that tab's
 * adapter. currIndex links the parts: tab taps and page swipes set it, and setPlayItem, the OK
 * button and the select broadcast all act on the list it names. A receiver registered in onCreate
 * and unregistered in onDestroy turns broadcasts into row-state changes or a mobile-data dialog.
 */
package com.ixsania.sleep.activity.alar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.adapter.MyFragmentPagerAdapter;
import com.ixsania.sleep.adapter.RingtoneAdapter;
import com.ixsania.sleep.background.AlarmDBOperate;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.fragment.FriendsAudioFragment;
import com.ixsania.sleep.fragment.NearbyAudioFragment;
import com.ixsania.sleep.fragment.RecommenedAudioFragment;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.PlayerMsg;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.model.alarm.RingtoneStateCallbackListener;
import com.ixsania.sleep.utils.AudioProcClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ToastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多铃声
 *
 */
public class MoreRingtoneSelectActivity extends BaseActivity {
    private int bmpW;//标签切换线图片宽度
    private TextView mTab1;//好友选铃声标签
    private TextView mTab2;//附近标签
    private TextView mTab3;//铃声排行标签
    private RelativeLayout mmTab1;
    private RelativeLayout mmTab2;
    private RelativeLayout mmTab3;
    /**
     * Initial value for tab-related counters; kept as a field with value 0.
     */
    private int zero = 0;
    /**
     * Shared tab index, 0 = friends, 1 = nearby, 2 = ranking. It is written by onPageSelected and
     * MyOnClickListener. It is read by setPlayItem, onClick and MyReceiver to pick which of the
     * three lists to use. It is also the animation start slot in onPageSelected.
     */
    private int currIndex = 0;//当前页卡编号
    private ViewPager mTabPager;
    private List<Fragment> fragments;

    private RelativeLayout noLogin;//没登录
    private RelativeLayout layout_no_friend_ringtone;//没有好友铃声
    private RelativeLayout layout_noresult1;//nearby 获取不到信息

    private RingtoneAdapter friendsRingtoneAdapter;
    private RingtoneAdapter nearbyRingtoneAdapter;
    private RingtoneAdapter rankRingtoneAdapter;

    private ImageView mTabImg;// 动画图片
    /**
     * Horizontal offset in pixels between tab indicator positions, computed in initTabView from
     * the screen width; slot n sits at one * n.
     */
    private float one ;
    /**
     * Offset of the third indicator slot, twice one.
     */
    private float two;
    //是否需要编辑
    private boolean isEdit;
    //登录用户ID
    private String my_int_id;
    private String target_int_id;
    //gps
    private String longitude, latitude;
    /**
     * Local alarm audio path found for the last row passed to setPlayItem; empty or null when
     * getAlarmAudioPath found nothing.
     */
    private String mAudioPath;
    private int currentPosition;
    private MyPlayDialog playRingtoneDialog;
    private int mPosition;
    /**
     * Mobile-data warning dialog built by MyReceiver; its button listeners read this field when
     * they run.
     */
    MyDialog downLoadDialog;
    /**
     * Set to true in setPlayItem when a local alarm path exists for the chosen row's user.
     */
    private boolean isAudioExist = false;

    //分类铃声信息
    private ArrayList<RingtoneInfo> friendsRingtones = new ArrayList<RingtoneInfo>();
    /**
     * Rows for the nearby tab; nearbyRingtoneAdapter is built on this same list object, so
     * appending here and notifying the adapter shows the new rows.
     */
    private ArrayList<RingtoneInfo> nearbyRingtones = new ArrayList<RingtoneInfo>();
    private ArrayList<RingtoneInfo> rankingRingtones = new ArrayList<RingtoneInfo>();

    //加载铃声信息
    private int friendAudioNum;//加载的数目
    /**
     * Row counts after the last append; each is reset to the list size after every added row.
     */
    private int nearbyAudioNum;//加载的数目
    private int rankedAudioNum;//加载的数目
    /**
     * Totals reported by the server in the num argument of each successful non-empty page
     * response.
     */
    private int friendAudioTotalNum;//总数目
    private int nearbyAudioTotalNum;//总数目
    private int rankedAudioTotalNum;//总数目

    // 当前播放铃声对象
    private RingtoneInfo mRingtoneInfo;
    /**
     * Rows are looked up in whichever tab list currIndex names, so position must be valid for that
     * tab's list. If currIndex is outside 0..2, mRingtoneInfo keeps the previous row.
     */
    private RingtoneStateCallbackListener ringtoneCallbackListener=new RingtoneStateCallbackListener() {

        // Plays a tapped row at once if it is already DOWNLOADED or SELECTED. Otherwise the
        // network type decides: -1 shows a no-network toast, Wi-Fi plays, and mobile data plays
        // only when the not-on-Wi-Fi reminder is off. If the reminder is on, a NOT_IN_WIFI
        // broadcast is sent instead; MyReceiver catches it and shows the warning dialog. Example:
        // state NOT_DOWNLOAD on mobile data with the reminder on leads to the dialog and no
        // playback. If the user confirms, the reminder is switched off, so the next tap plays
        // directly.
        @Override
        public void setPlayItem(int position) {

            mPosition = position;
            if(currIndex == 0){
                mRingtoneInfo = friendsRingtones.get(position);
            }else if(currIndex == 1){
                mRingtoneInfo = nearbyRingtones.get(position);
            }else if(currIndex == 2){
                mRingtoneInfo = rankingRingtones.get(position);
            }

            String userId = mRingtoneInfo.int_id;
            // The lookup uses the ringtone owner's int_id, not upload_time, so any alarm row
            // stored for that user gives a path.
            mAudioPath = getAlarmAudioPath(userId);
            if (!TextUtils.isEmpty(mAudioPath)) {
                isAudioExist = true;
            }

            if (mRingtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED || mRingtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED) {
                // 直接播放
                showPlayDialog();
            } else {
                // 检查网络情况
                int type = PreManager.getNetType(MoreRingtoneSelectActivity.this);
                if (type == -1) {
                    ToastManager.getInstance(MoreRingtoneSelectActivity.this).show("无网络连接");
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    // wifi完全可以播放
                    showPlayDialog();
                } else if (!PreManager.instance().getRemindNotWifi(MoreRingtoneSelectActivity.this)) {
                    // 不提醒
                    showPlayDialog();
                } else {
                    // This broadcast does not play anything; its only effect here is the dialog
                    // that MyReceiver shows for this action.
                    Intent intent = new Intent();
                    intent.setAction("com.audio.download.net.NOT_IN_WIFI");
                    sendBroadcast(intent);
                }
            }
        }

        /**
         * 播放铃声
         */
        private void showPlayDialog() {
            //展示播放框
            playRingtoneDialog = new MyPlayDialog(MoreRingtoneSelectActivity.this, 0, 0, 0, 0, Gravity.CENTER,
                    0.96f, 0.0f, mRingtoneInfo, false, MyPlayDialog.RINGTONE_GET_FROM_SERVER);
            // A new dialog is built for each play request with the current mRingtoneInfo; tapping
            // outside dismisses it.
            playRingtoneDialog.setCanceledOnTouchOutside(true);
            playRingtoneDialog.show();
        }
    };

    /**
     * Refreshes list adapters on the looper of the thread that created the activity. what 0
     * refreshes the friends adapter and what 1 the nearby adapter; other codes are ignored. The
     * ranking fetch notifies its adapter directly instead.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    friendsRingtoneAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    nearbyRingtoneAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    /**
     * Next server page to request per tab, starting at 1. Each fetch sends the current value and
     * then increments it, so calls walk pages 1, 2, 3 in order.
     */
    private int friendAudioPage = 1;
    private int nearbyAudioPage = 1;
    private int rankedAudioPage = 1;

    /**
     * Order matters here. initTabView must run before the login check because it finds noLogin.
     * isEdit must be read before the adapters are built because each adapter takes it. The
     * receiver is registered first so broadcasts are caught from the start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moreringtone_select);
        registerReceiver();
        MyApplication.instance().addActivity(this);
        initTabView();
        initView();
        // Whether the caller opened this screen to edit an existing alarm; defaults to false and
        // is passed on to AwakeAlarmEditActivity from the OK button.
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        my_int_id = PreManager.instance().getUserId(this);
        // Location strings saved under the user preferences; each defaults to "0" when missing,
        // and getNearbyRingtones sends them as they are.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("user", Context.MODE_APPEND);
        longitude =sp.getString("user_location_x", "0");
        latitude =sp.getString("user_location_y", "0");

        // The lists are cleared before the adapters are built on them, so each adapter starts
        // empty and shares the list object the fetch callbacks later append to.
        rankingRingtones.clear();
        friendsRingtones.clear();
        nearbyRingtones.clear();
        // The ranking adapter differs from the other two only in the fourth argument (true); all
        // three report taps through ringtoneCallbackListener.
        rankRingtoneAdapter = new RingtoneAdapter(this,rankingRingtones,isEdit,true, false, false, false,ringtoneCallbackListener);
        friendsRingtoneAdapter = new RingtoneAdapter(this,friendsRingtones,isEdit,false, false, false, false,ringtoneCallbackListener);
        nearbyRingtoneAdapter = new RingtoneAdapter(this,nearbyRingtones,isEdit,false, false, false, false,ringtoneCallbackListener);

        // Repeats the login check done in initTabView, so noLogin shows the login prompt whenever
        // no user is logged in.
        if (PreManager.instance().getIsLogin(this)) {
            noLogin.setVisibility(View.INVISIBLE);
        }else {
            noLogin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // viewpager的OnPageChangeListener
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int state) {

        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Highlights the tab label for the new page in orange and dims the other two, then slides
         * the indicator image. The slide runs from one * currIndex to one * position, using the
         * old index as the start before currIndex is updated. Example: screen width 1080 gives one
         * ≈ 305.95, so a move from page 0 to page 2 slides from 0 to about 611.9 px. For positions
         * outside 0..2 the labels keep their colours, but the slide and the index update still
         * happen.
         */
        public void onPageSelected(int position) {

            int selectedColor = getResources().getColor(R.color.orange);
            int normalcolor = getResources().getColor(R.color.text_color_shallow);
            switch (position) {
                case 0:
                    mTab1.setTextColor(selectedColor);
                    mTab2.setTextColor(normalcolor);
                    mTab3.setTextColor(normalcolor);
                    break;
                case 1:
                    mTab2.setTextColor(selectedColor);
                    mTab1.setTextColor(normalcolor);
                    mTab3.setTextColor(normalcolor);
                    break;
                case 2:
                    mTab3.setTextColor(selectedColor);
                    mTab1.setTextColor(normalcolor);
                    mTab2.setTextColor(normalcolor);
                    break;
                default:
                    break;
            }

            Animation animation = new TranslateAnimation(one * currIndex, one * position, 0, 0);
            currIndex = position;
            if(animation!=null){
            // Without fill-after the image would snap back to its layout position when the 150 ms
            // animation ends.
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(150);
            mTabImg.startAnimation(animation);
            }
        }
    }

    /**
     * Finds the tab labels and the indicator image, and wires label taps and swipes to the shared
     * currIndex. It inflates the three tab layouts to reach the empty-state views used by the
     * fetch callbacks, then sets a fragment adapter with one fragment per tab on the pager.
     */
    private void initTabView(){
        mTabImg = (ImageView) findViewById(R.id.img_tab_content);
        //获取屏幕宽度，初始化线图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW=dm.widthPixels;
        // Worked number: with a 1080 px wide screen, one = 1080 / 3.53 ≈ 305.95 and two ≈ 611.9.
        one = screenW/3.53f; //设置每页的偏移量
        two= one*2;
        mTabPager = (ViewPager) findViewById(R.id.tingtonepager);
        mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // With three pages, a limit of 2 keeps both other pages alive from any position, so
        // switching tabs does not rebuild fragments.
        mTabPager.setOffscreenPageLimit(2);// 缓存页面
        // 实例化各个标签
        mTab1 = (TextView) findViewById(R.id.tv_friends_ringtone);
        mTab2 = (TextView) findViewById(R.id.tv_nearby_ringtone);
        mTab3 = (TextView) findViewById(R.id.tv_ringtone_ranking);
        mmTab1 = (RelativeLayout) findViewById(R.id.layout_friends_ringtone);
        mmTab2 = (RelativeLayout) findViewById(R.id.layout_nearby_ringtone);
        mmTab3 = (RelativeLayout) findViewById(R.id.layout_ringtone_ranking);

        // 按钮监听
        mmTab1.setOnClickListener(new MyOnClickListener(0));
        mmTab2.setOnClickListener(new MyOnClickListener(1));
        mmTab3.setOnClickListener(new MyOnClickListener(2));

        /**
         * 分别实例三个页面布局
         */
        LayoutInflater  mLi = LayoutInflater.from(this);
        // These views are inflated with no parent. They are used to find the empty-state layouts
        // (no friend ringtones, not logged in, no nearby results) that the fetch callbacks and
        // onCreate toggle.
        View friendsRingtoneView = mLi.inflate(R.layout.tab_friends_ringtone, null);

        layout_no_friend_ringtone=(RelativeLayout) friendsRingtoneView.findViewById(R.id.layout_no_friend_ringtone);
        noLogin = (RelativeLayout) friendsRingtoneView.findViewById(R.id.layout_noresult_friend);
        TextView tv_nofriend=(TextView) friendsRingtoneView.findViewById(R.id.tv_noresult_friend);
        Button btn_login_friend=(Button) friendsRingtoneView.findViewById(R.id.btn_noresult_friend);
        tv_nofriend.setText("想知道好友发布的铃声吗？快去登录吧");
        btn_login_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MoreRingtoneSelectActivity.this,LoginActivity.class) );

            }
        });
        // Shows the login prompt inside the friends layout when no user is logged in; its button
        // opens LoginActivity.
        if (PreManager.instance().getIsLogin(this)) {
            noLogin.setVisibility(View.INVISIBLE);
        }else {
            noLogin.setVisibility(View.VISIBLE);
        }

        View nearbyRingtoneView = mLi.inflate(R.layout.tab_nearby_ringtone, null);
        layout_noresult1 =(RelativeLayout) nearbyRingtoneView.findViewById(R.id.layout_noresult1);

        View ringtoneRankingView = mLi.inflate(R.layout.tab_ringtone_ranking, null);

        // 每个页面的view数据
        final ArrayList<View> views = new ArrayList<View>();
        views.add(friendsRingtoneView);
        views.add(nearbyRingtoneView);
        views.add(ringtoneRankingView);

        // View-based pager adapter over the three inflated layouts. Each page's key object is the
        // view itself, which is why isViewFromObject compares by identity.
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            public boolean isViewFromObject(View view, Object object) {

                return view == object;

            }

            public int getCount() {

                return views.size();
            }

            // Removes the view at the same index that instantiateItem added, keeping container
            // children and page positions matched.
            public void destroyItem(View container, int position, Object object) {

                ((ViewPager) container).removeView(views.get(position));
            }

            public Object instantiateItem(View container, int position) {

                ((ViewPager) container).addView(views.get(position));
                return views.get(position);
            }
        };

        // 数据适配器
        fragments = new ArrayList<Fragment>();
        fragments.add(new FriendsAudioFragment());
        fragments.add(new NearbyAudioFragment());
        fragments.add(new RecommenedAudioFragment());
        // The pager shows the three fragments in the same order as the tab indices 0, 1, 2 used by
        // currIndex.
        mTabPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments));

    }

    //初始化view
    private void initView() {
        // Both buttons route to this activity's onClick, which tells them apart by view id.
        findViewById(R.id.btn_ok_moreringtone).setOnClickListener(this);
        findViewById(R.id.btn_return_moreringtone).setOnClickListener(this);
    }

    /**
     * Tab-label click handler bound to a fixed page index. Tapping a label switches the pager and
     * sets currIndex, so setPlayItem, onClick and the receiver use that tab's list.
     */
    public class MyOnClickListener implements View.OnClickListener{
        private int index=0;

        public MyOnClickListener(int i) {
            index=i;
        }
        @Override
        public void onClick(View v) {
            mTabPager.setCurrentItem(index);// 选择第index页
            currIndex= index;


        }

    }

    /**
     * Marks as DOWNLOADED every ranking row whose int_id and upload_time both equal the arguments,
     * skipping null rows, then refreshes the adapter. This overwrites any state, including
     * SELECTED. The two methods below do the same for the nearby and friends lists.
     */
    private void getRankRingtoneState(String int_id, String upload_time) {
        for (int i = 0; i < rankingRingtones.size(); i++) {
            RingtoneInfo ringtoneInfo = rankingRingtones.get(i);
            if (ringtoneInfo != null) {

                if (int_id.equals(ringtoneInfo.int_id) && upload_time.equals(ringtoneInfo.upload_time)) {
                    rankingRingtones.get(i).state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                }
            }
        }
        rankRingtoneAdapter.notifyDataSetChanged();
    }

    private void getNearbyRingtonesState(String int_id, String upload_time) {
        for (int i = 0; i < nearbyRingtones.size(); i++) {
            RingtoneInfo ringtoneInfo = nearbyRingtones.get(i);
            if (ringtoneInfo != null) {

                if (int_id.equals(ringtoneInfo.int_id) && upload_time.equals(ringtoneInfo.upload_time)) {
                    nearbyRingtones.get(i).state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                }
            }
        }
        nearbyRingtoneAdapter.notifyDataSetChanged();
    }

    private void getFriendsRingtoneState(String int_id, String upload_time) {
        for (int i = 0; i < friendsRingtones.size(); i++) {
            RingtoneInfo ringtoneInfo = friendsRingtones.get(i);
            if (ringtoneInfo != null) {

                if (int_id.equals(ringtoneInfo.int_id) && upload_time.equals(ringtoneInfo.upload_time)) {
                    friendsRingtones.get(i).state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                }
            }
        }
        friendsRingtoneAdapter.notifyDataSetChanged();
    }

    /**
     * Return goes back. OK opens AwakeAlarmEditActivity with the isEdit flag when MyApplication
     * holds a current selected ringtone; otherwise it shows a "no ringtone selected" toast and
     * stays. The intent is started only when it was built.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_return_moreringtone:
                onBackPressed();
                break;
            case R.id.btn_ok_moreringtone:
                if(currIndex==0){
                    //朋友的选择框
                    for (RingtoneInfo friendRingtoneInfo : friendsRingtones) {
                        if (friendRingtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED) {
                            break;
                        }
                    }
                }else if(currIndex==1){
                    //附近的选择框
                    for (RingtoneInfo nearbyRingtoneInfo : nearbyRingtones) {
                        if (nearbyRingtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED) {
                            break;
                        }
                    }
                }else if(currIndex==2){
                    //铃声排行的选择框
                    for (RingtoneInfo rankRingtoneInfo : rankingRingtones) {
                        if (rankRingtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED) {
                            break;
                        }
                    }
                }

                // The navigation decision depends only on the application-wide current selection,
                // not on the row states in the tab lists.
                if(MyApplication.instance().getCurrentSelectRingInfo() != null){
                    intent = new Intent(this,AwakeAlarmEditActivity.class);
                    intent.putExtra("isEdit", isEdit);
                }else {
                    ToastManager.getInstance(this).show("未选择铃声");
                }
                break;
        }
        if(intent!=null){
            startActivity(intent);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
    /**
     * 根据系统闹钟（iD号获取本地铃声）
     *
     * @param userId 用户id
     *
     * @return 铃声的路径
     */
    private String getAlarmAudioPath(String userId) {

        // Opens the app's writable database through the shared helper and searches the "alarmtime"
        // table for an audio path stored for this user id.
        MyDatabaseHelper helper = MyDatabaseHelper.getInstance(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        AlarmDBOperate alarmDBOperate = new AlarmDBOperate(db, "alarmtime");
        return alarmDBOperate.searchAlarmPathByUserId(userId);
    }


    /**
     * Requests the next page of friends' ringtones (10 per page) for the given user. It appends
     * the converted rows to friendsRingtones and refreshes through mHandler code 0.
     */
    private void getFriendsRingtones(String my_int_id) {
        // 参数类
        InterFaceUtilsClass.DownloadFriendAudioParamClass downloadFriendAudioParamClass = new InterFaceUtilsClass.DownloadFriendAudioParamClass();
        // The page field below is read and then incremented, so the first call sends page 1 and
        // leaves friendAudioPage at 2.
        downloadFriendAudioParamClass.my_int_id = my_int_id;
        // 页码
        downloadFriendAudioParamClass.page = friendAudioPage++;
        // 每页的数目
        downloadFriendAudioParamClass.pagesize = 10;
        // 接口类
        AudioProcClass audioProcClass = new AudioProcClass(this);
        audioProcClass.DownloadFriendAudio(downloadFriendAudioParamClass, new InterFaceUtilsClass.InterfaceDownloadFriendAudioListCallBack() {

                @Override
                public void onSuccess(int iCode, List<InterFaceUtilsClass.FriendsAudioRstListClass> m_list, int num) {
                    // An empty or null page adds nothing and skips the refresh, but the
                    // empty-state check below still runs.
                    if (m_list != null && m_list.size() > 0) {
                        // Total from the server's num argument, kept alongside friendAudioNum,
                        // which counts rows actually loaded.
                        friendAudioTotalNum = num;
                        for (InterFaceUtilsClass.FriendsAudioRstListClass friendsAudioRstListClass : m_list) {
                            RingtoneInfo ringtoneInfo = new RingtoneInfo();

                            ringtoneInfo.int_id = friendsAudioRstListClass.int_id;
                            ringtoneInfo.nickname = friendsAudioRstListClass.nickname;
                            ringtoneInfo.profile = friendsAudioRstListClass.profile;
                            ringtoneInfo.play_times = friendsAudioRstListClass.play_times;
                            ringtoneInfo.age = friendsAudioRstListClass.age;
                            ringtoneInfo.gender = friendsAudioRstListClass.gender;
                            ringtoneInfo.occupation = friendsAudioRstListClass.occupation;
                            ringtoneInfo.upload_time = friendsAudioRstListClass.upload_time;
                            ringtoneInfo.title = friendsAudioRstListClass.title;
                            ringtoneInfo.themePicString = friendsAudioRstListClass.cover;

                            // Local download state is keyed by upload_time. A non-empty path marks
                            // the row DOWNLOADED with that path, so setPlayItem plays it without a
                            // network check. An empty result marks it NOT_DOWNLOAD.
                            String audioPath = AudioDAO.getAudioPathByDate(MoreRingtoneSelectActivity.this, ringtoneInfo.upload_time);
                            if (!TextUtils.isEmpty(audioPath)) {
                                ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                                ringtoneInfo.ringtonePath = audioPath;
                            }else {
                                ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_NOT_DOWNLOAD;
                            }

                            if (ringtoneInfo != null) {
                                friendsRingtones.add(ringtoneInfo);
                            }

                            // 铃声数量
                            friendAudioNum = friendsRingtones.size();
                        }

                        // Posts the refresh as message 0 so the friends adapter is notified on the
                        // handler's looper thread.
                        mHandler.sendEmptyMessage(0);
                    }
                    // 没有铃声
                    if (friendsRingtones.size() == 0) {
                        // Shows the no-friend-ringtones layout when the list is still empty after
                        // this response, and hides it otherwise.
                        layout_no_friend_ringtone.setVisibility(View.VISIBLE);
                    } else {
                        layout_no_friend_ringtone.setVisibility(View.INVISIBLE);
                    }
                }

                // Shows the server's error text. The page counter was already advanced before the
                // request, so the next call asks for the following page.
                @Override
                public void onError(int icode, String strErrMsg) {
                    ToastManager.getInstance(MoreRingtoneSelectActivity.this).show(strErrMsg);
                }
            });

    }
    /**
     * Requests the next page of nearby ringtones (10 per page) around the saved location strings.
     * It appends rows to nearbyRingtones in the same way as the friends fetch and refreshes
     * through mHandler code 1.
     */
    private void getNearbyRingtones(String user_location_x, String user_location_y) {
        // 参数类
        InterFaceUtilsClass.DownloadNearbyAudioParamClass downloadNearbyAudioParamClass = new InterFaceUtilsClass.DownloadNearbyAudioParamClass();
        // gps
        downloadNearbyAudioParamClass.user_location_x = user_location_x;
        // Both coordinates are passed through as the strings read in onCreate, "0" when no
        // location was saved.
        downloadNearbyAudioParamClass.user_location_y = user_location_y;
        // 页码
        downloadNearbyAudioParamClass.page = nearbyAudioPage++;
        // 每页的数目
        downloadNearbyAudioParamClass.pagesize = 10;
        // 接口类
        AudioProcClass audioProcClass = new AudioProcClass(this);
        audioProcClass.DownloadNearbyAudio(downloadNearbyAudioParamClass, new InterFaceUtilsClass.InterfaceDownloadNearbyAudioListCallBack() {

                @Override
                public void onSuccess(int iCode, List<InterFaceUtilsClass.DownloadNearbyAudioRstListClass> m_list, int num) {
                    // Nothing in this block runs for an empty or null page, including the
                    // no-result layout toggle.
                    if (m_list != null && m_list.size() > 0) {
                        nearbyAudioTotalNum = num;
                        for (InterFaceUtilsClass.DownloadNearbyAudioRstListClass downloadNearbyAudioRstListClass : m_list) {
                            RingtoneInfo ringtoneInfo = new RingtoneInfo();

                            ringtoneInfo.int_id = downloadNearbyAudioRstListClass.int_id;
                            ringtoneInfo.nickname = downloadNearbyAudioRstListClass.nickname;
                            ringtoneInfo.profile = downloadNearbyAudioRstListClass.profile;
                            ringtoneInfo.play_times = downloadNearbyAudioRstListClass.play_times;
                            ringtoneInfo.age = downloadNearbyAudioRstListClass.age;
                            ringtoneInfo.gender = downloadNearbyAudioRstListClass.gender;
                            ringtoneInfo.occupation = downloadNearbyAudioRstListClass.occupation;
                            ringtoneInfo.upload_time = downloadNearbyAudioRstListClass.upload_time;
                            ringtoneInfo.title = downloadNearbyAudioRstListClass.title;
                            ringtoneInfo.themePicString = downloadNearbyAudioRstListClass.cover;

                            // Same local lookup by upload_time as the friends fetch: a found path
                            // gives DOWNLOADED plus the path, none gives NOT_DOWNLOAD.
                            String audioPath = AudioDAO.getAudioPathByDate(MoreRingtoneSelectActivity.this, ringtoneInfo.upload_time);
                            if (!TextUtils.isEmpty(audioPath)) {
                                ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                                ringtoneInfo.ringtonePath = audioPath;
                            }else {
                                ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_NOT_DOWNLOAD;
                            }

                            if (ringtoneInfo != null) {
                                nearbyRingtones.add(ringtoneInfo);
                            }

                            // 铃声数量
                            nearbyAudioNum = nearbyRingtones.size();
                        }

                        // Message 1 tells mHandler to notify the nearby adapter.
                        mHandler.sendEmptyMessage(1);

                        // Inside this branch at least one row was just added, so this check hides
                        // the no-result layout.
                        if(nearbyRingtones!=null && nearbyRingtones.size()>0){
                            layout_noresult1.setVisibility(View.INVISIBLE);
                        } else {
                            layout_noresult1.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onError(int icode, String strErrMsg) {
                    ToastManager.getInstance(MoreRingtoneSelectActivity.this).show(strErrMsg);
                }
            });
    }
    /**
     * Requests the next page of the ranking list (10 per page) with no user or location parameters
     * and appends the rows to rankingRingtones. Unlike the other two tabs, it refreshes the
     * adapter directly rather than through mHandler.
     */
    private void getRankingRingtones() {
        // 参数类
        InterFaceUtilsClass.DownloadRankAudioListParamClass mDownloadRankAudioListParamClass = new InterFaceUtilsClass.DownloadRankAudioListParamClass();
        // Post-increment: the request carries the current page, and the field moves to the next
        // one for a later call.
        mDownloadRankAudioListParamClass.page = rankedAudioPage++;
        mDownloadRankAudioListParamClass.pagesize = 10;
        // 接口类
        AudioProcClass audioProcClass = new AudioProcClass(this);
        // Same row conversion and local-file state marking as the friends and nearby fetches.
        audioProcClass.DownloadRankList(mDownloadRankAudioListParamClass, new InterFaceUtilsClass.InterfaceDownloadRankListCallBack() {

                @Override
                public void onSuccess(int iCode, List<InterFaceUtilsClass.RankedAudioRstListClass> m_list, int num) {
                    if (m_list != null && m_list.size() > 0) {
                        rankedAudioTotalNum = num;
                        for (InterFaceUtilsClass.RankedAudioRstListClass rankedAudioRstListClass : m_list) {
                            RingtoneInfo ringtoneInfo = new RingtoneInfo();

                            ringtoneInfo.int_id = rankedAudioRstListClass.int_id;
                            ringtoneInfo.nickname = rankedAudioRstListClass.nickname;
                            ringtoneInfo.profile = rankedAudioRstListClass.profile;
                            ringtoneInfo.play_times = rankedAudioRstListClass.play_times;
                            ringtoneInfo.age = rankedAudioRstListClass.age;
                            ringtoneInfo.gender = rankedAudioRstListClass.gender;
                            ringtoneInfo.occupation = rankedAudioRstListClass.occupation;
                            ringtoneInfo.upload_time = rankedAudioRstListClass.upload_time;
                            ringtoneInfo.title = rankedAudioRstListClass.title;
                            ringtoneInfo.themePicString = rankedAudioRstListClass.cover;

                            String audioPath = AudioDAO.getAudioPathByDate(MoreRingtoneSelectActivity.this, ringtoneInfo.upload_time);
                            if (!TextUtils.isEmpty(audioPath)) {
                                ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                                ringtoneInfo.ringtonePath = audioPath;
                            }else {
                                ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_NOT_DOWNLOAD;
                            }

                            if (ringtoneInfo != null) {
                                rankingRingtones.add(ringtoneInfo);
                            }

                            // 铃声数量
                            rankedAudioNum = rankingRingtones.size();
                        }

                        // Rebinds the ranking adapter to the list, edit flag and tap listener with
                        // the application context before notifying it.
                        rankRingtoneAdapter.setRingtone(MoreRingtoneSelectActivity.this.getApplicationContext(),rankingRingtones,isEdit,
                                ringtoneCallbackListener);
                        rankRingtoneAdapter.notifyDataSetChanged();

                    }

                }

                @Override
                public void onError(int icode, String strErrMsg) {
                    ToastManager.getInstance(MoreRingtoneSelectActivity.this).show(strErrMsg);
                }
            });
    }

    /**
     * Sends a seek request to the music service for the ringtone last chosen in setPlayItem,
     * carrying the path, currentPosition, the PROGRESS_CHANGE message code and the new progress.
     * mRingtoneInfo must already be set by setPlayItem, or the path read fails.
     */
    public void seekbarchange(int progress)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixsania.media.MUSIC_SERVICE");
        // Setting the package limits resolution of this implicit service intent to components
        // inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("url", mRingtoneInfo.ringtonePath);
        intent.putExtra("currentposition", currentPosition);
        intent.putExtra("MSG", PlayerMsg.PROGRESS_CHANGE);
        intent.putExtra("progress", progress); //当前进度
        startService(intent);

    }

    /**
     * Receiver created and registered in onCreate; onDestroy unregisters the same instance, so
     * this field must not be replaced between the two.
     */
    private MyReceiver myReceiver;
    /**
     * Listens for four actions: select, update, downloaded, and the not-on-Wi-Fi notice that
     * setPlayItem sends.
     */
    private void registerReceiver(){
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.audio.select.MORE_RINGTONE_SELECT");
        intentFilter.addAction("com.audio.select.MORE_RINGTONE_UPDATE");
        intentFilter.addAction("com.audio.select.MORE_RINGTONE_DOWNLOASDED");
        intentFilter.addAction("com.audio.download.net.NOT_IN_WIFI");
        MoreRingtoneSelectActivity.this.registerReceiver(myReceiver,intentFilter);
    }

    /**
     * Handles ringtone state broadcasts. Select changes the current tab's list. Downloaded changes
     * all three lists. The not-on-Wi-Fi notice shows a dialog, and update does nothing.
     */
    public class MyReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Selection keeps at most one selected owner per tab. Rows that were SELECTED for
            // another int_id drop back to DOWNLOADED, and every row whose int_id matches becomes
            // SELECTED. Example: rows A (SELECTED) and B (DOWNLOADED) with int_id B in the intent
            // end as A DOWNLOADED and B SELECTED. The other two tabs are left untouched.
            if(action.equals("com.audio.select.MORE_RINGTONE_SELECT")){
                String intId=intent.getStringExtra("int_id");

                if(currIndex==0){

                    for (int i=0;i<friendsRingtones.size();i++) {

                        RingtoneInfo ringtoneInfo = friendsRingtones.get(i);
                        // Demotion runs before the match test in the same pass, so a row matching
                        // intId is never demoted.
                        if (ringtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED && !ringtoneInfo.int_id.equals(intId)) {
                            ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                        }

                        if (ringtoneInfo.int_id.equals(intId)) {

                            ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_SELECTED;

                        }
                    }
                    friendsRingtoneAdapter.notifyDataSetChanged();

                }else if(currIndex==1){

                    for (int i=0;i<nearbyRingtones.size();i++) {

                        RingtoneInfo ringtoneInfo = nearbyRingtones.get(i);
                        if (ringtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED && !ringtoneInfo.int_id.equals(intId)) {
                            ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                        }

                        if (ringtoneInfo.int_id.equals(intId)) {

                            nearbyRingtones.get(i).state = RingtoneSelectActivity.AUDIO_STATE_SELECTED;
                            ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_SELECTED;

                        }
                    }
                    nearbyRingtoneAdapter.notifyDataSetChanged();

                }else if(currIndex==2){

                    for (int i=0;i<rankingRingtones.size();i++) {

                        RingtoneInfo ringtoneInfo = rankingRingtones.get(i);
                        if (ringtoneInfo.state == RingtoneSelectActivity.AUDIO_STATE_SELECTED && !ringtoneInfo.int_id.equals(intId)) {
                            ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED;
                        }

                        if (ringtoneInfo.int_id.equals(intId)) {

                            ringtoneInfo.state = RingtoneSelectActivity.AUDIO_STATE_SELECTED;

                        }
                    }
                    rankRingtoneAdapter.notifyDataSetChanged();
                }

            }else if(action.equals("com.audio.select.MORE_RINGTONE_UPDATE")){

            }else if(action.equals("com.audio.select.MORE_RINGTONE_DOWNLOASDED")){
                // Download completion is matched by both int_id and upload_time, and is applied to
                // all three lists because the same ringtone can appear in more than one tab.
                String int_id = intent.getStringExtra("int_id");
                String upload_time = intent.getStringExtra("upload_time");

                getFriendsRingtoneState(int_id, upload_time);
                getNearbyRingtonesState(int_id, upload_time);
                getRankRingtoneState(int_id, upload_time);
            } else if (action.equals("com.audio.download.net.NOT_IN_WIFI")) {
                // Builds the mobile-data warning. Cancel only closes it. Confirm closes it and
                // turns the not-on-Wi-Fi reminder off, so the next setPlayItem for an undownloaded
                // row plays right away. Neither button starts playback itself.
                downLoadDialog = new MyDialog(MoreRingtoneSelectActivity.this, 0, 0, R.layout.dialog_close_help, 0, Gravity.CENTER, 0.96f, 0);
                downLoadDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (downLoadDialog != null)
                            downLoadDialog.cancel();
                    }
                });
                ((TextView)downLoadDialog.findViewById(R.id.tv_title)).setText("橙橙提醒您");
                ((TextView)downLoadDialog.findViewById(R.id.tv_message)).setText("当前为手机网络继续播放/下载铃音将会消耗流量，确定后可重新点击下载");
                Button btn_close = (Button)downLoadDialog.findViewById(R.id.btn_close);
                btn_close.setText("确定");
                btn_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving false is what lets setPlayItem take its play branch on mobile
                        // data from now on.
                        PreManager.instance().saveRemindNotWifi(MoreRingtoneSelectActivity.this, false);
                        if (downLoadDialog != null)
                            downLoadDialog.cancel();
                    }
                });
                downLoadDialog.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; this receiver instance is registered only once,
        // in onCreate.
        MoreRingtoneSelectActivity.this.unregisterReceiver(myReceiver);
    }
}
