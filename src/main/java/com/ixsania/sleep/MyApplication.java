/*
 * Sets up the process when it starts. It records itself as a static instance, prepares
 * external-storage folders for downloaded ringtones and their cover pictures, configures the image
 * loader, and applies the user's sound and vibration choices to chat notifications. After that it
 * holds state shared across screens: the main activity, the screens and selections of the
 * alarm-adding flow, the selected main tab and some counters. These are plain fields with no
 * synchronization. Callers reach the object through instance(), which returns null until onCreate
 * has run.
 */
package com.ixsania.sleep;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Environment;

import com.easemob.chat.EMChatManager;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.im.SleepHXSDKModel;
import com.ixsania.sleep.model.DailyRankInfo;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.PreManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {

	/**
	 * Set in onCreate. Any static access before that sees null.
	 */
	private static MyApplication instance;

	/** 下载的铃声存放的目录（以"/"结尾），没有存储卡时为null */
	public static String XIANGCHENG_AUDIO_PATH;
	/** 铃声封面图片存放的目录（以"/"结尾），没有存储卡时为null */
	public static String XIANGCHENG_AUDIO_PIC_PATH;

	/** 待处理的好友请求数 */
	public int friendRequestCount = 0;
	/** 为1时表示裁剪的图片来自拍照 */
	public int photoFromCamera = 0;
	/** 聊天好友的用户名，打开聊天前缓存 */
	public List<String> contactUsernames = new ArrayList<String>();

	private MainActivity mainActivity;
	/** 添加闹钟过程中打开的界面 */
	private List<Activity> activityList = new LinkedList<Activity>();
	/** 是否正在添加闹钟 */
	private boolean addStart = false;
	/** 当前选择的铃声 */
	private RingtoneInfo currentSelectRingInfo;
	/** 要发送铃声的好友 */
	private FriendsNearbyInfo currentSendFriend;
	/** 主界面选中的页：0首页，1排行，2闹钟，3消息，4个人 */
	private int fragmentSelect = 0;
	/** 最上层的个人主页/铃声详情界面的广播接收优先级 */
	private int homePageReceiverOrder = 0;
	private DailyRankInfo dailyRank;

	public static MyApplication instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so the init methods, and anything they start, can already reach
		// instance().
		instance = this;
		initPath();
		initImageLoader();
		initHXSDK();
	}

	/** 创建铃声和封面的存放目录 */
	private void initPath() {
		// Both paths stay null when external storage is not mounted, so callers must check them
		// before building file names.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
			XIANGCHENG_AUDIO_PATH = root + "/Audio/xiangcheng/download/";
			XIANGCHENG_AUDIO_PIC_PATH = root + "/Audio/xiangcheng/pic/";
			FileUtil.makeRootDirectory(XIANGCHENG_AUDIO_PATH);
			FileUtil.makeRootDirectory(XIANGCHENG_AUDIO_PIC_PATH);
		} else {
			XIANGCHENG_AUDIO_PATH = null;
			XIANGCHENG_AUDIO_PIC_PATH = null;
		}
	}

	/** 初始化图片加载 */
	private void initImageLoader() {
		// Runs loading threads two steps below normal priority and keeps one decoded size per
		// image in memory. Disk-cache file names are MD5-hashed, the disk cache is capped at 50
		// MB, and the queue is LIFO so the most recently requested images load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Must run before any ImageLoader.getInstance() display call, or the loader has no
		// configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 环信设置：只在应用自己的进程中进行，新消息的声音和振动提醒按用户的设置。
	 */
	private void initHXSDK() {
		SleepHXSDKModel hxSDKModel = new SleepHXSDKModel(this);
		// onCreate runs once in every process of the app. Comparing the current process name with
		// the app's own process name limits this setup to the main process.
		String processAppName = getAppName(android.os.Process.myPid());
		if (processAppName == null || !processAppName.equalsIgnoreCase(hxSDKModel.getAppProcessName())) {
			// 在其他进程（如远程服务）中启动时不做设置
			return;
		}
		// The stored switches are read only here, at startup; this code applies no later change to
		// them.
		EMChatManager.getInstance().getChatOptions()
				.setNoticeBySound(PreManager.instance().getSoundSwitch(this));
		EMChatManager.getInstance().getChatOptions()
				.setNoticedByVibrate(PreManager.instance().getVirbleSwitch(this));
	}

	/** 根据进程id取进程名 */
	private String getAppName(int pid) {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// May return null, in which case getAppName returns null and the chat setup is skipped.
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo info : list) {
			if (info.pid == pid) {
				return info.processName;
			}
		}
		return null;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	/** 记录添加闹钟过程中打开的界面，保存闹钟后由finishAllActivity一起关闭 */
	public void addActivity(Activity activity) {
		// Activities stay referenced here until finishAllActivity clears the list.
		activityList.add(activity);
	}

	/** 关闭addActivity记录的所有界面 */
	public void finishAllActivity() {
		// Finishes the screens in the order they were added, then clears the list so a later flow
		// starts empty.
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	public boolean getAddStart() {
		return addStart;
	}

	public void setAddStart(boolean addStart) {
		this.addStart = addStart;
	}

	public RingtoneInfo getCurrentSelectRingInfo() {
		return currentSelectRingInfo;
	}

	public void setCurrentSelectRingInfo(RingtoneInfo ringtoneInfo) {
		this.currentSelectRingInfo = ringtoneInfo;
	}

	public FriendsNearbyInfo getCurrentSendFriend() {
		return currentSendFriend;
	}

	public void setCurrentSendFriend(FriendsNearbyInfo friend) {
		this.currentSendFriend = friend;
	}

	public int getFragmentSelect() {
		return fragmentSelect;
	}

	public void setFragmentSelect(int fragmentSelect) {
		this.fragmentSelect = fragmentSelect;
	}

	public int getHomePageReceiverOrder() {
		return homePageReceiverOrder;
	}

	public void saveHomePageReceiverOrder(int order) {
		this.homePageReceiverOrder = order;
	}

	public void setDailyRank(DailyRankInfo dailyRank) {
		this.dailyRank = dailyRank;
	}
}
