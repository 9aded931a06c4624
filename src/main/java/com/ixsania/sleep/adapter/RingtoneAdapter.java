/*
 * Binds a list of RingtoneInfo items to ringtone_item rows and changes each item's select and
 * download state when a row is tapped. Each bind creates a Listener over the row's holder. A tap
 * on the state area either marks the item selected and broadcasts the choice, or fetches the
 * audio's details through AudioProcClass, downloads the file with xUtils HttpUtils and saves a
 * record through AudioDAO. The adapter, its Listeners and the async callbacks share the list items
 * and write their state field in place, then redraw through notifyDataSetChanged or the Handler.
 * Flags given at construction decide which parts of a row show and how many rows are counted.
 */
package com.ixsania.sleep.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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

public class RingtoneAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Shared with every Listener made in getView and with the download callbacks, which change
     * item state in place. An item's state is 0 when selected, 1 when it shows the download
     * button, 2 when downloaded but not selected and 3 while a download runs; getView draws each
     * of these differently.
     */
    public ArrayList<RingtoneInfo> mRingtoneInfos;
    private LayoutInflater inflater;
    private RingtoneStateCallbackListener mListener;
    private boolean isEdit;
    private boolean isRingtoneRanking;// 是否属于流行榜的铃声
    private boolean isRecommend;
    private boolean isCurrentPublish;
    private boolean isLocalRing;// 本地铃声

    /**
     * Replaces the list and redraws at once, unlike setRingtone, which swaps the list without a
     * refresh.
     */
    public void setData(ArrayList<RingtoneInfo> mRingtoneInfos) {
        this.mRingtoneInfos = mRingtoneInfos;
        notifyDataSetChanged();
    }

    /**
     * Takes the list up front. The flags are fixed here, and only isEdit can change later through
     * setRingtone.
     */
    public RingtoneAdapter(Context context, ArrayList<RingtoneInfo> ringtoneInfos, boolean isEdit,
            boolean isRingtoneRanking, boolean isRecommend, boolean isCurrentPublish, boolean isLocalRing,
            RingtoneStateCallbackListener listener) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.mRingtoneInfos = ringtoneInfos;
        this.isEdit = isEdit;
        this.isRingtoneRanking = isRingtoneRanking;
        this.isRecommend = isRecommend;
        this.isCurrentPublish = isCurrentPublish;
        this.isLocalRing = isLocalRing;
        mListener = listener;
    }

    /**
     * Leaves the list null, so getCount reports 0 rows until setData or setRingtone supplies one.
     */
    public RingtoneAdapter(Context context, boolean isEdit, boolean isRingtoneRanking, boolean isRecommend,
            boolean isCurrentPublish, boolean isLocalRing, RingtoneStateCallbackListener listener) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.isEdit = isEdit;
        this.isRingtoneRanking = isRingtoneRanking;
        this.isRecommend = isRecommend;
        this.isCurrentPublish = isCurrentPublish;
        this.isLocalRing = isLocalRing;
        mListener = listener;
    }

    /**
     * Swaps context, inflater, list, edit flag and listener but keeps the ranking, recommend,
     * publish and local flags; the caller must refresh for the new list to show.
     */
    public void setRingtone(Context context, ArrayList<RingtoneInfo> ringtoneInfos, boolean isEdit,
            RingtoneStateCallbackListener listener) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.mRingtoneInfos = ringtoneInfos;
        this.isEdit = isEdit;
        mListener = listener;
    }

    @Override
    public int getCount() {
        // With isRecommend set, a list of 10 gives 6 rows and a list of 4 gives 4; a null list
        // gives 0 whatever the flags.
        int count = 0;
        if (mRingtoneInfos != null) {
            if (isRecommend && mRingtoneInfos.size() > 6) {// 推荐列表只取前面6条铃声
                count = 6;
            } else {
                count = mRingtoneInfos.size();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // No bounds check is made, so position must be below the list size.
        return mRingtoneInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the position of the last row bound in getView.
     */
    private int mPosition;
    /**
     * Built with the adapter, so it runs on the looper of the thread that created it; the download
     * callbacks send message 0 so notifyDataSetChanged runs there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                notifyDataSetChanged();
                break;
            }
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        mPosition = position;
        ViewHold viewHold;
        final RingtoneInfo ringtoneInfo = (RingtoneInfo) getItem(position);
        // Rows are recycled: a new row inflates ringtone_item and caches its views in a ViewHold
        // tag, while a reused row takes its holder back. Every view below must therefore be set
        // again for this item.
        if (convertView == null) {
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
            viewHold.rl_ranking = (RelativeLayout) convertView.findViewById(R.id.rl_ranking);
            convertView.setTag(viewHold);
        } else {
            viewHold = (ViewHold) convertView.getTag();
        }
        viewHold.tv_nickname.setText(ringtoneInfo.nickname);
        viewHold.tv_downloads.setText(ringtoneInfo.play_times);
        // Compares with the full list size rather than getCount, so only the last list item drops
        // its divider.
        if (position == mRingtoneInfos.size() - 1) {
            viewHold.divider.setVisibility(View.INVISIBLE);// 去掉分割线
        } else {
            viewHold.divider.setVisibility(View.VISIBLE);// 打开分割线
        }
        viewHold.rl_ranking.setVisibility(View.GONE);// 隐藏掉铃声榜上的那个排名的背景图片以及文字
        // Published rows show no state control at all. Otherwise one of the four state looks is
        // drawn, and a state outside 0 to 3 keeps whatever look the recycled row had.
        if (isCurrentPublish) {
            viewHold.rl_state_loading.setVisibility(View.GONE);
            viewHold.iv_state_not_loading.setVisibility(View.GONE);
        } else {
            if (ringtoneInfo.state == 0) {// 选择按钮
                viewHold.rl_state_loading.setVisibility(View.INVISIBLE);
                viewHold.iv_state_not_loading.setVisibility(View.VISIBLE);
                viewHold.iv_state_not_loading.setImageResource(R.drawable.ringtone_state_selected_btn);
            } else if (ringtoneInfo.state == 1) {// 下载按钮
                viewHold.rl_state_loading.setVisibility(View.INVISIBLE);
                viewHold.iv_state_not_loading.setVisibility(View.VISIBLE);
                viewHold.iv_state_not_loading.setImageResource(R.drawable.ringtone_state_download_btn);
            } else if (ringtoneInfo.state == 2) {// 未选中按钮
                viewHold.rl_state_loading.setVisibility(View.INVISIBLE);
                viewHold.iv_state_not_loading.setVisibility(View.VISIBLE);
                viewHold.iv_state_not_loading.setImageResource(R.drawable.ringtone_state_notselected_btn);
            } else if (ringtoneInfo.state == 3) {// 下载进度
                viewHold.rl_state_loading.setVisibility(View.VISIBLE);
                viewHold.iv_state_not_loading.setVisibility(View.INVISIBLE);
                // Shows the stored downloadProgress text; live percentages are written straight
                // into the holder by doDownload's onLoading.
                viewHold.tv_loading_curpro.setText(ringtoneInfo.downloadProgress);
            }
        }
        viewHold.tv_title.setText(ringtoneInfo.title);
        viewHold.tv_nickname.setText(ringtoneInfo.nickname);
        PreManager.instance().getUserId(mContext);
        MyDatabaseHelper mDatabase = MyDatabaseHelper.getInstance(mContext);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        new AudioDAO(db, "record_audio");
        // A non-empty themePicString decides the picture: a local record loads that path as a file
        // uri, and any other item loads its thumbnail url and key. With none, a local record in
        // the local list gets the fixed music icon, and every other item shows its profile
        // picture.
        if (!TextUtils.isEmpty(ringtoneInfo.themePicString)) {
            if (ringtoneInfo.isLocalRecord) {
                String uriStr = Uri.fromFile(new File(ringtoneInfo.themePicString)).toString();
                ImageLoaderUtils.getInstance().displayImage(uriStr, viewHold.iv, ImageLoaderUtils.getOpthion());
            } else {
                ImageLoaderUtils.getInstance().displayImage(ringtoneInfo.ly_pic_url_suolue,
                        ringtoneInfo.ly_pic_key_suolue, viewHold.iv, ImageLoaderUtils.getOpthion());// 网络图片
            }
        } else {
            if (isLocalRing && ringtoneInfo.isLocalRecord) {// 本地铃声列表里面的本地录音
                viewHold.iv.setImageResource(R.drawable.music_icon);
            } else {
                ImageLoaderUtils.getInstance().displayImage(ringtoneInfo.profile, viewHold.iv, ImageLoaderUtils.getOpthion());
                viewHold.layout_image_view.setVisibility(View.VISIBLE);
                viewHold.layout_downloads.setVisibility(View.VISIBLE);
            }
        }
        // Has the last word on the play-count area, after the image branch above may already have
        // shown it.
        if (isLocalRing) {// 本地铃声列表隐藏播放次数
            viewHold.layout_downloads.setVisibility(View.GONE);
        } else {
            viewHold.layout_downloads.setVisibility(View.VISIBLE);
        }
        // A fresh Listener per bind captures this position, this holder and the list as it is now.
        // The image area gets it too, though onClick acts only on the state area and play button
        // ids.
        Listener listener = new Listener(ringtoneInfo.int_id, viewHold, position, mRingtoneInfos);
        viewHold.layout_state.setOnClickListener(listener);
        viewHold.ib_item_play.setOnClickListener(listener);
        viewHold.layout_image_view.setOnClickListener(listener);
        return convertView;
    }

    /**
     * Fetches the audio's details by id and builds the download record. It stores the returned
     * cover as themePicString, so later binds show the cover, then starts the download. On error
     * a toast is shown and the item goes back to its download button.
     */
    private void getRingtoneUrl(final String ly_id, final ViewHold hold, final RingtoneInfo ringtoneInfo) {
        AudioProcClass audioProcClass = new AudioProcClass(mContext);
        audioProcClass.GetAudioInfoByAudiodId(ly_id, new InterFaceUtilsClass.GetAudioInfoByAudiodIdURLCallBack() {

            @Override
            public void onSuccess(int iCode, InterFaceUtilsClass.AudioInfoClassParam audioInfo) {
                final AudioDAO.DownloadAudioInfoClass downloadAudioInfoClass = new AudioDAO.DownloadAudioInfoClass();
                String loginUserId = PreManager.instance().getUserId(mContext);
                if (!TextUtils.isEmpty(loginUserId)) {
                    downloadAudioInfoClass.loginUserId = loginUserId;
                } else {
                    downloadAudioInfoClass.loginUserId = "0";
                }
                downloadAudioInfoClass.AudioTitle = ringtoneInfo.title;
                // The upload time and user id come from the fetched audio info, and the other
                // fields are copied from the list item.
                downloadAudioInfoClass.AudioDownloadDate = audioInfo.upload_time;
                downloadAudioInfoClass.AudioDownLoads = ringtoneInfo.downloads + "";
                downloadAudioInfoClass.AudioUserId = audioInfo.int_id;
                downloadAudioInfoClass.AudioUserNickName = ringtoneInfo.nickname;
                downloadAudioInfoClass.AudioUserAge = ringtoneInfo.age;
                downloadAudioInfoClass.AudioUserSex = ringtoneInfo.gender;
                downloadAudioInfoClass.AudioUserOccupation = ringtoneInfo.occupation;
                downloadAudioInfoClass.AudioKey = ringtoneInfo.fileKey;
                downloadAudioInfoClass.AudioCover = audioInfo.cover;// 铃声的主题图片
                downloadAudioInfoClass.AudioCoverKey = ringtoneInfo.coverKey;
                downloadAudioInfoClass.AudioCoverSuolue = ringtoneInfo.ly_pic_url_suolue;
                downloadAudioInfoClass.AudioCoverKeySuolue = ringtoneInfo.ly_pic_key_suolue;
                downloadAudioInfoClass.AudioUserProfile = ringtoneInfo.profile;
                downloadAudioInfoClass.UserProfileKey = ringtoneInfo.profileKey;
                downloadAudioInfoClass.AudioUserProfileSuolue = ringtoneInfo.profile_suolue;
                downloadAudioInfoClass.UserProfileKeySuolue = ringtoneInfo.profile_key_suolue;
                ringtoneInfo.themePicString = audioInfo.cover;// 铃声的主题图片
                doDownload(downloadAudioInfoClass, audioInfo.url, hold, ringtoneInfo);
            }

            @Override
            public void onError(int icode, String strErrMsg) {
                ToastManager.getInstance(mContext).show(strErrMsg);
                ringtoneInfo.state = 1;
                notifyDataSetChanged();
            }
        });
    }

    /** 保存铃声下载信息 **/
    private void saveDownloadAudio(final AudioDAO.DownloadAudioInfoClass downloadAudioInfoClass) {
        // Writes on a new thread so the database insert runs off the caller's thread.
        new Thread(new Runnable() {

            @Override
            public void run() {// 保存下载信息
                MyDatabaseHelper mDatabase = MyDatabaseHelper.getInstance(mContext);
                SQLiteDatabase db = mDatabase.getWritableDatabase();
                AudioDAO audioDAO = new AudioDAO(db, "download_audio");
                audioDAO.saveDownloadInfo(downloadAudioInfoClass);
            }
        }).start();
    }

    /** 根据日期得到铃声的位置 **/
    private String getAudioPathByDate(String date) {
        MyDatabaseHelper mDatabase = MyDatabaseHelper.getInstance(mContext);
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        AudioDAO audioDAO = new AudioDAO(db, "download_audio");
        return audioDAO.searchAudioPathByDate(date);
    }

    /** 下载铃声 **/
    private void doDownload(final AudioDAO.DownloadAudioInfoClass downloadAudioInfoClass, String downloadAudioUrl,
            final ViewHold hold, final RingtoneInfo ringinfo) {
        // Requires a non-null AudioKey. The key becomes a file name by turning every / and : into
        // _ and adding .aac unless it already contains .aac, so a key a/b:c gives
        // XIANGCHENG_AUDIO_PATH plus a_b_c.aac. The path is stored in the record before the
        // download starts.
        HttpUtils http = new HttpUtils();
        String audioKey = downloadAudioInfoClass.AudioKey;
        audioKey = audioKey.replaceAll("/", "_");
        audioKey = audioKey.replaceAll(":", "_");
        String targetPath = "";
        if (audioKey.contains(".aac")) {
            targetPath = MyApplication.XIANGCHENG_AUDIO_PATH + audioKey;
        } else {
            targetPath = MyApplication.XIANGCHENG_AUDIO_PATH + audioKey + ".aac";
        }
        downloadAudioInfoClass.AudioLocalPath = targetPath;
        String fullUrl = "";
        // A url with a query string, or one containing aac, is used as it is; any other url gets
        // .aac appended, so one ending in x ends in x.aac.
        if (downloadAudioUrl.contains("?")) {
            fullUrl = downloadAudioUrl;
        } else if (downloadAudioUrl.contains("aac")) {
            fullUrl = downloadAudioUrl;
        } else {
            fullUrl = downloadAudioUrl + ".aac";
        }
        // The two false flags turn off xUtils resume and auto-rename, so the file lands at exactly
        // the targetPath stored in the record.
        http.download(fullUrl, targetPath, false, false, new RequestCallBack<File>() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                // A zero total is replaced by 1 so the division stays finite. For current 512 of
                // total 2048 the ratio is 0.25, which gives 25 and the text 25%.
                if (total == 0)
                    total = 1;
                if (hold != null) {
                    // Updates the captured holder's views directly, without a list refresh.
                    hold.rl_state_loading.setVisibility(View.VISIBLE);
                    hold.iv_state_not_loading.setVisibility(View.INVISIBLE);
                    int percent = (int) (((float) current / total) * 100);
                    String progressText = String.format("%d", percent);// 去掉小数点
                    hold.tv_loading_curpro.setText(progressText + "%");
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                if (hold != null) {
                    // Only with a holder: the item becomes state 2 with its local path, the list
                    // redraws through the Handler, the record is saved in the background, and a
                    // MORE_RINGTONE_DOWNLOASDED broadcast carries lyid, int_id and upload_time.
                    ringinfo.state = 2;
                    ringinfo.ringtonePath = downloadAudioInfoClass.AudioLocalPath;
                    mHandler.sendEmptyMessage(0);
                    saveDownloadAudio(downloadAudioInfoClass);// 铃声信息保存到数据库中
                    Intent intent = new Intent();
                    intent.setAction("com.audio.select.MORE_RINGTONE_DOWNLOASDED");
                    intent.putExtra("lyid", ringinfo.lyid);
                    intent.putExtra("int_id", ringinfo.int_id);
                    intent.putExtra("upload_time", ringinfo.upload_time);
                    mContext.sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(HttpException exception, String errorMessage) {
                ToastManager.getInstance(mContext).show("下载失败");
                // Any failure puts the item back to its download button and redraws through the
                // Handler.
                ringinfo.state = 1;
                mHandler.sendEmptyMessage(0);
            }

        });
    }

    /** 列表项的点击事件监听 **/
    class Listener implements View.OnClickListener {
        /**
         * Holder of the row that was bound with this listener; progress is drawn into it.
         */
        ViewHold m_belong = null;
        String targetIntId = "";
        RingtoneInfo ringtoneInfo = null;
        /**
         * The list position at bind time, used both to read the item and as the play position.
         */
        int mIndex = 0;
        ArrayList<RingtoneInfo> mringtoneInfos;
        private MyDialog downLoadDialog;

        Listener(String int_id, ViewHold belong, int index, ArrayList<RingtoneInfo> ringtoneInfos) {
            this.targetIntId = int_id;
            this.m_belong = belong;
            this.mringtoneInfos = ringtoneInfos;
            this.mIndex = index;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.layout_state:
                // First demotes every selected item from 0 to 2, so at most one stays selected.
                // The tapped item is read after this, so a tap on the item already selected finds
                // it at 2 and selects it again, sending the selection broadcast again.
                for (int i = 0; i < mRingtoneInfos.size(); i++) {
                    RingtoneInfo ringtoneInfoTempInfo = mRingtoneInfos.get(i);
                    if (ringtoneInfoTempInfo.state == 0) {
                        ringtoneInfoTempInfo.state = 2;
                    }
                }
                ringtoneInfo = mringtoneInfos.get(mIndex);
                if (ringtoneInfo.state == 0) {// 选择按钮
                    return;
                } else {
                    if (ringtoneInfo.state == 1) {// 下载按钮
                        int netType = PreManager.getNetType(mContext);
                        // -1 means no network and WiFi downloads at once. Any other type counts as
                        // non-WiFi.
                        if (netType == -1) {
                            ToastManager.getInstance(mContext).show("无网络连接");
                        } else if (netType == ConnectivityManager.TYPE_WIFI) {
                            // State 3 is set before the fetch so the refresh at the end of this
                            // branch draws the progress look.
                            ringtoneInfo.state = 3;
                            getRingtoneUrl(ringtoneInfo.lyid, m_belong, ringtoneInfo);
                        } else {
                            if (PreManager.instance().getRemindNotWifi(mContext)) {// 非WiFi下需先提醒
                                // This click starts no download and leaves the item at state 1.
                                Intent intent = new Intent();
                                intent.setAction("com.audio.download.net.NOT_IN_WIFI");
                                mContext.sendBroadcast(intent);
                            } else {
                                ringtoneInfo.state = 3;
                                getRingtoneUrl(ringtoneInfo.lyid, m_belong, ringtoneInfo);
                            }
                        }
                    } else if (ringtoneInfo.state == 2) {// 置0
                        // Marks the tapped item selected and hands it to MyApplication as the
                        // current selection. It then sends the local or more-ringtone select
                        // action, chosen by isLocalRing, with temp_id and int_id.
                        ringtoneInfo.state = 0;
                        MyApplication.instance().setCurrentSelectRingInfo(ringtoneInfo);
                        Intent intent = new Intent(isLocalRing ? "com.audio.select.LOCAL_RINGTONE_SELECT"
                                : "com.audio.select.MORE_RINGTONE_SELECT");
                        intent.putExtra("temp_id", ringtoneInfo.id);
                        intent.putExtra("int_id", ringtoneInfo.int_id);
                        mContext.sendBroadcast(intent);
                    }
                    // Redraws after the changes above; the no-network and reminder paths reach it
                    // too, after the selection reset.
                    notifyDataSetChanged();
                }
                break;

            case R.id.ib_item_play:
                if (mListener != null) {
                    // Passes the bind-time position to the callback listener; without one the tap
                    // does nothing.
                    mListener.setPlayItem(mIndex);
                }
                break;
            }
        }
    }

    /**
     * Caches one row's views in the row's tag so a recycled row skips the view lookups.
     */
    private class ViewHold {
        public View divider;
        public ImageButton iv_ringtone_ranking;
        public TextView tv_ringtone_ranking;
        private RelativeLayout layout_image_view;
        private LinearLayout layout_downloads;// 播放次数背景图
        public ImageView iv;// 用户头像
        public TextView tv_title;// 铃声名称
        public TextView tv_nickname;// 用户名
        public TextView tv_downloads;// 铃声播放次数
        public RelativeLayout layout_state;// 铃声的选择状态
        public RelativeLayout rl_state_loading;
        public ImageView iv_state_not_loading;
        public TextView tv_loading_curpro;
        public ImageButton ib_item_play;
        public RelativeLayout rl_ranking;// 铃声榜上面的排名背景图
        public TextView remindTime;
        public TextView forwardTime;
        public CheckBox cb_switch;
    }
}
