/*
 * A base for the app's screens. Each instance joins AppManager and ScreenManager in onCreate and
 * leaves them in onDestroy, and it writes the screen size into static fields. Subclasses also get
 * location lookup saved to the "user" preferences and a background upload of changed profile
 * fields. They also get first-night record setup and a notification for incoming chat messages.
 * onClick is empty so subclasses can register this as their listener and call super.
 */
package com.ixsania.sleep.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.View;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.ixsania.sleep.AppManager;
import com.ixsania.sleep.Constant;
import com.ixsania.sleep.R;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.utils.HttpUtils;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ScreenManager;
import com.ixsania.sleep.utils.ToastManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 所有界面的基类：界面管理、屏幕尺寸、定位、个人信息上传和新消息通知。
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

	/** 新消息通知的id */
	private static final int NOTIFY_ID = 0x0365;
	/** 个人信息上传成功的返回码 */
	private static final int UPDATE_INFO_OK = 2000;

	/**
	 * Static, so these hold the size recorded by the most recently created screen, and 0 before
	 * any screen is created.
	 */
	private static int screenWidth;
	private static int screenHeight;

	protected ToastManager mToastManager;

	/**
	 * Created lazily by initLocation. onDestroy stops updates only when it exists.
	 */
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		ScreenManager.getInstance().pushActivity(this);
		mToastManager = ToastManager.getInstance(this);
		// 获取屏幕宽高
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	@Override
	protected void onDestroy() {
		if (mLocationManager != null) {
			// Removes pending single updates, so no location callback reaches a destroyed screen.
			mLocationManager.removeUpdates(mLocationListener);
		}
		AppManager.getAppManager().removeActivity(this);
		ScreenManager.getInstance().popActivity(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// 子类各自处理点击
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * 初始化定位：定位结果保存到"user"中的user_location_x（经度）和user_location_y（纬度）。
	 */
	protected void initLocation() {
		// Only creates the manager and listener. Of the listener callbacks, only a new location
		// does anything, and it saves that location.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				saveLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
	}

	/** 开始定位：每个可用的定位方式各请求一次位置 */
	protected void startLocation() {
		if (mLocationManager == null) {
			initLocation();
		}
		// Only enabled providers are listed, and the passive one is skipped. Each remaining
		// provider delivers at most one fix on the main looper, and each fix overwrites the saved
		// one, so the last to arrive wins.
		for (String provider : mLocationManager.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			mLocationManager.requestSingleUpdate(provider, mLocationListener, Looper.getMainLooper());
		}
	}

	/** 取得位置：先保存最近一次已知的位置，再请求新的位置 */
	protected void getLocation() {
		if (mLocationManager == null) {
			initLocation();
		}
		Location last = null;
		for (String provider : mLocationManager.getProviders(true)) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			// Keeps the newest fix by time across providers. Example: a gps fix at time 1000 and a
			// network fix at 5000 saves the network fix.
			if (location != null && (last == null || location.getTime() > last.getTime())) {
				last = location;
			}
		}
		if (last != null) {
			saveLocation(last);
		}
		startLocation();
	}

	private void saveLocation(Location location) {
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		// Longitude and latitude are saved as strings with a synchronous commit.
		sp.edit().putString("user_location_x", String.valueOf(location.getLongitude()))
				.putString("user_location_y", String.valueOf(location.getLatitude())).commit();
	}

	/**
	 * 个人信息（年龄、性别、职业）有改动且已登录时，上传到服务器，成功后清除改动标志。
	 */
	protected void updateInfoState() {
		final Context context = getApplicationContext();
		// Goes on only when the changed flag is "1" and the user is logged in.
		if (!"1".equals(PreManager.instance().getUpdateUserInfoState(context))
				|| !PreManager.instance().getIsLogin(context)) {
			return;
		}
		// 在当前线程取出要上传的信息（退出登录会马上清掉用户id）
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", PreManager.instance().getUserId(context)));
		// Age and occupation are turned into strings by appending "".
		params.add(new BasicNameValuePair("my_int_age", PreManager.instance().getUserAge(context) + ""));
		params.add(new BasicNameValuePair("my_int_gender", PreManager.instance().getUserGender(context)));
		params.add(new BasicNameValuePair("my_int_occupation", PreManager.instance().getUserProfession(context) + ""));
		new Thread() {
			public void run() {
				// The post runs on a plain thread. A null or non-JSON reply is caught and printed,
				// the flag stays "1", and a later call tries again.
				String result = new HttpUtils().doPost(Constant.serverUrl() + "/orangesleep/update_user_info.php", params);
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Only response code 2000 clears the flag.
					if (jsonObject.optInt("response") == UPDATE_INFO_OK) {
						PreManager.instance().saveUpdateUserInfoState(context, "0");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** 退出应用：结束所有界面 */
	protected void exit() {
		AppManager.getAppManager().finishAllActivity();
	}

	/**
	 * 插入第一天的数据：当前这一晚还没有记录状态时设为"1"（已建立，等待记录），
	 * day表中没有这一晚时按预设时间新建。
	 */
	protected void insertFirstData() throws ParseException {
		// An empty state means this night has no record yet. Only then is "1" saved, so an
		// existing state is never overwritten.
		String date = DataUtils.getRecordDate(new Date());
		if ("".equals(DataUtils.getRecordState(getApplicationContext(), date))) {
			DataUtils.saveRecordState(getApplicationContext(), date, "1");
		}
	}

	/**
	 * 收到新的聊天消息时在通知栏提示，按设置响铃和振动。
	 */
	protected void notifyNewMessage(EMMessage message) {
		// Non-text messages use this fixed text. Text messages show their own body.
		String content = "你的好友发来了一条消息哦";
		if (message.getType() == EMMessage.Type.TXT) {
			content = ((TextMessageBody) message.getBody()).getMessage();
		}
		// Sound and vibration are each added when their switch is on. A value of 0 posts a silent
		// notification.
		int defaults = 0;
		if (PreManager.instance().getSoundSwitch(getApplicationContext())) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (PreManager.instance().getVirbleSwitch(getApplicationContext())) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		// 点击通知时主界面切换到消息页
		Intent intent = new Intent("com.xc.home.GOTO_MESSAGE_FRAGMENT").setPackage(getPackageName());
		// The fixed request code and FLAG_UPDATE_CURRENT reuse one PendingIntent. notify with the
		// same id replaces the previous notification, so only the latest message is shown.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, NOTIFY_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setTicker(message.getFrom() + ": " + content)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(content)
				.setDefaults(defaults)
				.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFY_ID, builder.build());
	}
}
