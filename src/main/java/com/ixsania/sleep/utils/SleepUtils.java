/*
 * Small stateless helpers for screens: text and time formatting, age-group labels, occupation
 * names, a view screenshot, and network and package checks. It also has a version check that
 * records its outcome through PreManager, so checkIsUpdate can read it later without a request.
 */
package com.ixsania.sleep.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixsania.sleep.model.Version;
import com.ixsania.sleep.net.JsonHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 睡眠相关的常用方法。
 */
public class SleepUtils {

	/** 是否有新版本（显示更新红点） */
	public static boolean checkIsUpdate(Context context) {
		return PreManager.instance().getIsUpdateVersion(context);
	}

	/** 向服务器检查新版本，保存是否有新版本；连不上服务器或回复出错时为null */
	public static Version checkVersion(Context context) {
		// Any failure, including a missing package, a failed request or a null reply, lands in the
		// catch and yields null. A reply whose response is neither code also yields null and
		// leaves the stored flag as it was.
		try {
			Version version = JsonHelper.instance().checkAppUpdate(
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			if ("4048".equals(version.response) || "4049".equals(version.response)) {// 4048:有新版本，4049:已是最新版本
				// The stored flag is true only for the first code, so a later reply saying the app
				// is current clears the red dot.
				PreManager.instance().saveIsUpdateVersion(context, "4048".equals(version.response));
				return version;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 日期转为服务器使用的格式："2015-02-09"或"20150209"都得到"20150209" */
	public static String dateformat(String date) {
		// Only dashes are removed; a null date throws.
		return date.replaceAll("-", "");
	}

	public static float dipToPx(Context context, int dp) {
		// 16 dp at density 2.0 gives 32.0; the result is not rounded.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/** 毫秒转为"mm:ss" */
	public static String formatMillisecondTime(int millisecond) {
		int second = millisecond / 1000;
		// 125000 ms gives 125 s, then "02:05". Minutes are not wrapped into hours, so 3725000 ms
		// gives "62:05".
		return formate(second / 60) + ":" + formate(second % 60);
	}

	/** 补足两位：7得到"07"，12还是"12" */
	public static String formate(int x) {
		String s = x + "";
		// Pads only single-character text, so negative values such as -5 stay "-5".
		if (s.length() == 1) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * 由出生年份（大于1000）或年龄得到年代标签：1900~1999年出生为"00后"~"90后"，
	 * 2000年代"蛋蛋后"，2010年代"一零后"，2020年以后"熊孩子"。读不出时为""。
	 */
	public static String getBirthTime(String yearOrAge) {
		int year;
		try {
			// Non-numeric text and a null argument both throw inside the try and give "".
			year = Integer.parseInt(yearOrAge.trim());
		} catch (Exception e) {
			return "";
		}
		if (year <= 0) {
			return "";
		}
		// Values from 1 to 1000 count as an age: 30 becomes the current year minus 30, which is
		// then classified like a birth year.
		if (year <= 1000) {
			year = Calendar.getInstance().get(Calendar.YEAR) - year;
		}
		if (year >= 2020) {
			return "熊孩子";
		} else if (year >= 2010) {
			return "一零后";
		} else if (year >= 2000) {
			return "蛋蛋后";
		} else if (year >= 1900) {
			// Integer division picks the decade digit: 1985 gives 85 / 10 = 8, so "80后". Years
			// before 1900 fall through to "".
			return (year - 1900) / 10 + "0后";
		}
		return "";
	}

	/**
	 * 截取控件的图像并保存为存储卡上的DCIM/shoot.png（分享时使用）。
	 */
	public static Bitmap getBitmapByView(View view) {
		// The view must already have a size; a zero width or height makes Bitmap.createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		// The bitmap is returned whether or not saving succeeds. Without mounted storage nothing
		// is written, and each call overwrites the same shoot.png.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(new File(dir, "shoot.png"));
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return bitmap;
	}

	public static String getFormatedDateTime(String pattern, long dateTime) {
		return new SimpleDateFormat(pattern).format(new Date(dateTime));
	}

	/** "HH:mm"中的小时 */
	public static int getHourValue(String time) {
		// "23:30" gives the substring "23"; a string without a colon makes substring(0, -1) throw.
		return Integer.parseInt(time.substring(0, time.indexOf(":")).trim());
	}

	/** "HH:mm"中的分钟 */
	public static int getMinutValue(String time) {
		return Integer.parseInt(time.substring(time.indexOf(":") + 1).trim());
	}

	/** "HH:mm"转为小时数，如"23:30"得到23.5 */
	public static float getHours(String time) {
		// "7:45" gives 7 + 45 / 60f = 7.75.
		return getHourValue(time) + getMinutValue(time) / 60f;
	}

	/** 职业代码转为名称 */
	public static String getOccupation(String code) {
		if ("200000000".equals(code)) {
			return "其他";
		} else if ("200000001".equals(code)) {
			return "IT";
		} else if ("200000002".equals(code)) {
			return "金融";
		} else if ("200000003".equals(code)) {
			return "行政/人事";
		} else if ("200000004".equals(code)) {
			return "教育/法律";
		} else if ("200000005".equals(code)) {
			return "销售/市场";
		} else if ("200000006".equals(code)) {
			return "建筑";
		} else if ("200000007".equals(code)) {
			return "文化/传媒";
		} else if ("200000008".equals(code)) {
			return "物流";
		} else if ("200000009".equals(code)) {
			return "制造";
		} else if ("200000010".equals(code)) {
			return "医疗";
		} else if ("200000011".equals(code)) {
			return "服务";
		} else if ("200000012".equals(code)) {
			return "学生/其他";
		}
		return "";
	}

	/** 当前时间的毫秒数，用于文件名 */
	public static String getSystemCurrentTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	public static String getTextOfView(TextView view) {
		return view.getText().toString().trim();
	}

	public static boolean isEmpty(String s) {
		return TextUtils.isEmpty(s);
	}

	/** 是否安装了某个应用 */
	public static boolean isAvilible(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** 是否有网络连接 */
	public static boolean isConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 性别代码"01"为男 */
	public static boolean isGenderMale(String gender) {
		return "01".equals(gender);
	}
}
