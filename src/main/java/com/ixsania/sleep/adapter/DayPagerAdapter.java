/*
 * Builds one ViewPager page per DaySleepMsg, showing a day's recorded sleep as two progress rings,
 * a sleep-distribution chart, short judgement labels and a descriptive analysis text.
 * instantiateItem inflates the page and wires its buttons. initViewData then loads that day's row
 * from the "day" table on an AsyncTask, recomputes and writes back the lengths when the row is
 * flagged, and fills the views on the main thread. The analysis text is either picked at random
 * from the string arrays grouped by initData (sleepAnalyze), with its id saved per date, or
 * resolved from a saved id (getTextById). Editing a bedtime or wake time through the page's dialog
 * writes the row and calls notifyDataSetChanged, which rebuilds every page because getItemPosition
 * answers POSITION_NONE.
 */
package com.ixsania.sleep.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixsania.sleep.NewRoundProgressBar;
import com.ixsania.sleep.PathRegion;
import com.ixsania.sleep.R;
import com.ixsania.sleep.RoundProgressBar;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.JudgFuction;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MyTabList;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.background.SleepResult;
import com.ixsania.sleep.model.DaySleepMsg;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.SleepDistributionInfo;
import com.ixsania.sleep.model.ViewPagerCallbackListener;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.SleepUtils;

import java.util.ArrayList;
import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Adapter for the day pages, and also the click handler for the previous, next and last-day
 * buttons, whose moves are delegated to the ViewPagerCallbackListener.
 */
public class DayPagerAdapter extends PagerAdapter implements OnClickListener {
	private ArrayList<DaySleepMsg> list;
	private Context context;
	private ViewPagerCallbackListener listener;
	private static final int SET_SLEEP_TIME = 6;
	private static final int SET_WAKEUP_TIME = 7;

	private int timepicker_select_tag = 0;

	private static final String TAG = "DayPagerAdapter";

	private LayoutInflater inflater;
	private int mChildCount = 0;
	/**
	 * Set by setPrimaryItem to the page ViewPager reports as current. The analysis toggle reads it
	 * to find the views of the visible page.
	 */
	private View mCurrentView;
	private int mPosition;
	private int x = 0;
	private int y = 0;
	/**
	 * These view references are reassigned by every instantiateItem call, so they point at the
	 * most recently built page, which need not be the visible one.
	 */
	private LinearLayout layout_round_bc;
	private LinearLayout layout_analyze;
	private LinearLayout analyze_details;
	private TextView tv_analyze_details;

	private boolean isShowDetails = false;
	private ScrollView scrollview;
	/**
	 * Results of the last analysis run. sleepAnalyze, sleepBasicAnalyze and getTextById write
	 * them, and onPostExecute reads them immediately afterwards on the main thread.
	 */
	private String analyze_sleep_length = "";
	private String analyze_sleeptime = "";
	private String analyze_getuptime = "";
	private String analyze = "";
	/**
	 * Text id in the form "category-array-entry", such as "1-0-2". It is built by sleepAnalyze and
	 * setAnalyseTextID and resolved by getTextById.
	 */
	private String sleepId = "";
	String[] day_sleeptime_normal;
	String[] day_sleeptime_late;
	String[] day_sleeptime_xlate;
	String[] day_sleeptime_xxlate;
	String[] day_sleeplength_xless;
	String[] day_sleeplength_less;
	String[] day_sleeplength_normal;
	String[] day_sleeplength_more;
	String[] day_sleeplength_xmore;
	String[] day_getuptime_early;
	String[] day_getuptime_normal;
	String[] day_getuptime_late;
	String[] day_getuptime_xlate;
	/**
	 * Groupings of the string arrays, filled by initData. documents[0], [1] and [2] hold the
	 * bedtime, sleep-length and get-up groups, in the order that text ids index them.
	 */
	Object[] document_sleeptime;
	Object[] document_sleeplength;
	Object[] document_getuptime;
	Object[] documents;

	/**
	 * initData runs last because it reads resources through the context assigned just before it.
	 */
	public DayPagerAdapter(Context context, ArrayList<DaySleepMsg> list,
			ViewPagerCallbackListener listener) {
		this.list = list;
		this.context = context;
		this.listener = listener;
		inflater = LayoutInflater.from(context);
		initData();
	}

	// 添加数据
	public void setDaySleepMsg(Context context, ArrayList<DaySleepMsg> list) {
		// Replaces only the context and the list. Pages change only after notifyDataSetChanged,
		// and the string arrays keep the values loaded by the constructor.
		this.context = context;
		this.list = list;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public int getCount() {
		// A null list yields zero pages.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		System.out.println("instantiateItem() is running");
		DaySleepMsg sleepMsg = list.get(position);
		System.out.println("*************开始初始化" + sleepMsg.getDate()
				+ " position:" + position);
		// attachToRoot is false because the view is added explicitly with addView at the end of
		// this method.
		View view = inflater.inflate(R.layout.layout_day_sleep, container,
				false);

		RoundProgressBar progress_sleep = (RoundProgressBar) view
				.findViewById(R.id.progress_sleep);
		NewRoundProgressBar progress_beauty = (NewRoundProgressBar) view
				.findViewById(R.id.progress_beauty);

		// Each page gets its own time-picker dialog. The pickers are limited to 0–23 hours and
		// 0–59 minutes, so their values always form a valid HH:mm pair.
		MyDialog timepicker_dialog = new MyDialog(context, 0, 0,
				R.layout.dialog_timepicker, 0, Gravity.CENTER, 0.96f, 0);
		LinearLayout layout_timepicker = (LinearLayout) timepicker_dialog.view
				.findViewById(R.id.layout_timepicker);

		NumberPicker hourPicker = (NumberPicker) timepicker_dialog.view
				.findViewById(R.id.hourPicker);
		NumberPicker minutePicker = (NumberPicker) timepicker_dialog.view
				.findViewById(R.id.minutePicker);
		hourPicker.setMaxValue(23);
		hourPicker.setMinValue(0);
		hourPicker.setFocusable(true);
		hourPicker.setFocusableInTouchMode(true);

		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setFocusable(true);
		minutePicker.setFocusableInTouchMode(true);

		TextView sleep_time = (TextView) view.findViewById(R.id.tv_sleeptime);
		TextView wakeup_time = (TextView) view.findViewById(R.id.tv_wakeuptime);
		TextView tv_record_start_time = (TextView) view
				.findViewById(R.id.tv_record_start_time);
		TextView tv_record_end_time = (TextView) view
				.findViewById(R.id.tv_record_end_time);

		// One SetListener serves both setting rows and the dialog's cancel and submit buttons.
		// This lets the isSleep flag set by tapping a row still be there when submit is tapped.
		OnClickListener listener = new SetListener(position, sleep_time,
				wakeup_time, timepicker_dialog, hourPicker, minutePicker);

		LinearLayout set_sleeptime = (LinearLayout) view
				.findViewById(R.id.set_sleeptime);
		set_sleeptime.setOnClickListener(listener);
		LinearLayout set_wakeuptime = (LinearLayout) view
				.findViewById(R.id.set_wakeuptime);
		set_wakeuptime.setOnClickListener(listener);
		// Both rows stay disabled until the background load finishes; onPostExecute re-enables
		// them.
		set_sleeptime.setEnabled(false);
		set_wakeuptime.setEnabled(false);
		((TextView) timepicker_dialog.view.findViewById(R.id.timepicker_cacel))
				.setOnClickListener(listener);
		((TextView) timepicker_dialog.view.findViewById(R.id.timepicker_submit))
				.setOnClickListener(listener);

		// 背景
		layout_round_bc = (LinearLayout) view
				.findViewById(R.id.layout_round_bc);
		layout_analyze = (LinearLayout) view.findViewById(R.id.layout_analyze);
		analyze_details = (LinearLayout) view
				.findViewById(R.id.analyze_details);
		tv_analyze_details = (TextView) view
				.findViewById(R.id.tv_analyze_details);

		TextView tv_asleep_time = (TextView) view
				.findViewById(R.id.tv_asleep_time);
		TextView tv_sleep_duration = (TextView) view
				.findViewById(R.id.tv_sleep_duration);
		TextView tv_getup_time = (TextView) view
				.findViewById(R.id.tv_getup_time);

		scrollview = (ScrollView) view.findViewById(R.id.scrollview);
		ImageButton ib_last_day = (ImageButton) view
				.findViewById(R.id.ib_last_day);
		ImageButton ib_next_day = (ImageButton) view
				.findViewById(R.id.ib_next_day);
		ImageButton ib_end_day = (ImageButton) view
				.findViewById(R.id.ib_end_day);
		if (position == list.size() - 1) {
			ib_end_day.setVisibility(View.GONE);
		}
		ib_last_day.setOnClickListener(this);
		ib_next_day.setOnClickListener(this);
		ib_end_day.setOnClickListener(this);
		layout_analyze.setOnClickListener(this);

		// The last page hides the next and jump-to-end buttons, and the first page hides the
		// previous button. With a one-day list, position 0 is both first and last, so all three
		// buttons are hidden.
		if (position == list.size() - 1) {
			ib_end_day.setVisibility(View.GONE);
			ib_next_day.setVisibility(View.GONE);
		} else {
			ib_end_day.setVisibility(View.VISIBLE);
			ib_next_day.setVisibility(View.VISIBLE);
		}
		if (position == 0) {
			ib_last_day.setVisibility(View.GONE);
		} else {
			ib_last_day.setVisibility(View.VISIBLE);
		}
		// Restores the detail panel from the message's isShowDetail, so an expanded panel stays
		// expanded when pages are rebuilt.
		if (list.get(position).isShowDetail) {
			analyze_details.setVisibility(View.VISIBLE);
		} else {
			analyze_details.setVisibility(View.GONE);
		}

		// Flips isShowDetail for this page's position, then shows or hides the panel and swaps the
		// arrow. The views are looked up in getPrimaryItem, the page ViewPager reports as current,
		// rather than through the shared fields.
		layout_analyze.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View primaryItem = getPrimaryItem();
				LinearLayout layout_analyze = (LinearLayout) primaryItem
						.findViewById(R.id.layout_analyze);
				LinearLayout analyze_details = (LinearLayout) primaryItem
						.findViewById(R.id.analyze_details);
				ImageView iv_arrows = (ImageView) primaryItem
						.findViewById(R.id.iv_arrows);
				list.get(position).setShowDetail(
						!list.get(position).getShowDetail());
				if (list.get(position).isShowDetail) {
					analyze_details.setVisibility(View.VISIBLE);
					iv_arrows.setBackgroundResource(R.drawable.angle_up);
				} else {
					analyze_details.setVisibility(View.GONE);
					iv_arrows.setBackgroundResource(R.drawable.angle_down);
				}
			}
		});

		PathRegion sleep_distribution = (PathRegion) view
				.findViewById(R.id.sleep_distribution);
		// 初始化数据
		initViewData(sleepMsg.getDate(), container, progress_sleep,
				progress_beauty, sleep_time, wakeup_time, sleep_distribution,
				tv_asleep_time, tv_sleep_duration, tv_getup_time,
				tv_analyze_details, set_sleeptime, set_wakeuptime,
				layout_round_bc, tv_record_start_time, tv_record_end_time);
		// Inserted at index 0, and the view is returned as the page key that isViewFromObject
		// matches.
		container.addView(view, 0);
		return view;

	}

	/**
	 * Every view arrives as a final parameter, so the task's callback writes to this page even
	 * after the shared fields have moved on to a newer page.
	 */
	private void initViewData(final String displayDate,
			final ViewGroup container,
			final RoundProgressBar progress_sleep,
			final NewRoundProgressBar progress_beauty,
			final TextView sleep_time, final TextView wakeup_time,
			final PathRegion sleep_distribution,
			final TextView tv_asleep_time, final TextView tv_sleep_duration,
			final TextView tv_getup_time, final TextView tv_analyze_details,
			final LinearLayout set_sleeptime,
			final LinearLayout set_wakeuptime,
			final LinearLayout layout_round_bc,
			final TextView tv_record_start_time,
			final TextView tv_record_end_time) {
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				// An empty SleepResult is returned when the query throws, so onPostExecute still
				// receives a SleepResult.
				SleepResult sleepResult = new SleepResult();
				MyDatabaseHelper dbHelper = MyDatabaseHelper
						.getInstance(container.getContext()
								.getApplicationContext());
				MytabOperate operate = null;
				try {
					operate = new MytabOperate(dbHelper.getWritableDatabase(),
							"day");

					// Takes the first row matching the date. If no row matches, get(0) throws, the
					// exception is caught below, and the empty default is returned.
					sleepResult = (SleepResult) operate.query(new String[] {
							"date", "sleeptime", "uptime", "sleeplength",
							"healthlength", "starttime", "endtime",
							"sleepacce", "upacce", "diagramdata", "ischange",
							"isupload", "orgsleeptime", "orguptime" },
							"date = ?", new String[] { displayDate }, "date")
							.get(0);
					// 需要更新时重新计算睡眠时长和健康睡眠时长
					if ("1".equals(sleepResult.getUpdate())
							&& sleepResult.hasBothTimes()) {
						// When the row's update flag reads "1" and both times exist, JudgFuction
						// recomputes both lengths. The new values go into the result and are
						// written back to the row with isupload reset to "0".
						JudgFuction judgFuction = new JudgFuction();
						Long updateHealthLength = judgFuction
								.getHealthLength(sleepResult);
						Long updateSleepLength = judgFuction
								.getSleepLength(sleepResult);
						sleepResult.setSleepLength(updateSleepLength + "");
						sleepResult.setHealthSleep(updateHealthLength + "");
						ContentValues cv = new ContentValues();
						cv.put("sleeplength", updateSleepLength);
						cv.put("healthlength", updateHealthLength);
						cv.put(MyTabList.TableDay.ISUPLOAD.getColumn(), "0");
						operate.update(cv, "date = ?",
								new String[] { displayDate });
					}

					// 取得加速度最大值
					float maxacce = 0;
					// Largest acceleration across the distribution points. It starts at 0, so an
					// empty list or only non-positive values leave it at 0; the chart later
					// receives it through setAcceMax.
					for (SleepDistributionInfo info : sleepResult
							.getInfoList()) {
						if (info.getAccelerate_value() > maxacce) {
							maxacce = info.getAccelerate_value();
						}
					}
					System.out.println("最大值：" + maxacce);
					sleepResult.setMaxacce(maxacce);

					return sleepResult;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block closes the table helper on both the success path and the
					// exception path.
					if (null != operate) {
						operate.close();
					}
				}
				return sleepResult;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof SleepResult) {
					SleepResult mSleepResult = (SleepResult) result;

					// 根据设置的起床和入睡时间计算小时

					String[] sleeptime = mSleepResult.getStarttime().split(":");
					// The planned start and end times are split as "HH:mm" and converted to
					// minutes since midnight.
					String[] uptime = mSleepResult.getEndtime().split(":");

					// 把设置的起床和入睡时间转换成分钟
					float setSleeptime = Float.valueOf(sleeptime[0]) * 60
							+ Float.valueOf(sleeptime[1]);
					float setUptime = Float.valueOf(uptime[0]) * 60
							+ Float.valueOf(uptime[1]);
					float time_setting = 0;
					// Planned sleep in hours, wrapping past midnight and rounded to the nearest
					// half hour. For 23:00→06:30: 1440−1380+390 = 450 min = 7.5 h. For
					// 22:40→06:50: 490 min = 8.17 h; doubled that is 16.33, which rounds to 16,
					// giving 8.0 h.
					if (setSleeptime > setUptime) {
						time_setting = (1440 - setSleeptime) + setUptime;
					} else {
						time_setting = setUptime - setSleeptime;
					}

					time_setting = (time_setting / 60);
					time_setting = Math.round(time_setting * 2);
					time_setting = time_setting / 2;

					// If either actual time is missing, only the one present is shown, the rings
					// and chart stay untouched, and both rows are enabled so the user can fill in
					// the gap.
					if (!mSleepResult.hasBothTimes()) {
						if (TextUtils.isEmpty(mSleepResult.getSleeptime())
								&& !TextUtils.isEmpty(mSleepResult.getUptime())) {
							wakeup_time.setText(mSleepResult.getUptime());
						} else if (!TextUtils.isEmpty(mSleepResult
								.getSleeptime())
								&& TextUtils.isEmpty(mSleepResult.getUptime())) {
							sleep_time.setText(mSleepResult.getSleeptime());
						}
						set_sleeptime.setEnabled(true);
						set_wakeuptime.setEnabled(true);
					} else {

						// Lengths are stored as minute strings. The ring shows whole hours plus
						// the remainder, so 430 min displays as 7 h 10.
						long sleepLength = Long.valueOf(mSleepResult
								.getSleepLength());
						long healthLength = Long.valueOf(mSleepResult
								.getHealthSleep());
						progress_sleep.setHour((int) (sleepLength / 60.0) + ""); // 显示睡眠时间
						progress_sleep.setMinute(sleepLength % 60 + "");

						// The plan shows without decimals when it is whole: 8.0 gives "8", while
						// 7.5 gives "7.5".
						if ((time_setting - (int) time_setting) == 0) {
							progress_sleep.setHealthHour((int) time_setting
									+ "");
						} else {
							progress_sleep.setHealthHour(time_setting + "");
						}

						// Progress is the percentage of the plan achieved, truncated. For example,
						// 420 min against 8 h is 87.5, shown as 87; sleeping longer than the plan
						// gives more than 100.
						progress_sleep
								.setProgress((int) (((sleepLength / (60.0 * time_setting)) * 100)));
						progress_sleep.setDataExits(true);

						// Reaching or passing the plan switches the ring to the full-circle
						// background.
						if (Float.valueOf(mSleepResult.getSleepLength()) / 60.0 >= time_setting) {

							progress_sleep.setIsAchieve(true);
							progress_sleep.setBackgroundResource(0);
							layout_round_bc
									.setBackgroundResource(R.drawable.annulus_all_100);
						} else {
							progress_sleep
									.setBackgroundResource(R.drawable.annulus_all);
						}
						// The second ring measures health sleep against 240 minutes, so 180 min
						// gives 75. Its hour label is truncated to one decimal: 200 min is 3.33 h,
						// shown as 3.3.
						progress_beauty.setProgress((int) (healthLength / 240.0 * 100));
						double hour = (int) ((healthLength / 60.0) * 10) / 10.0;
						progress_beauty.setBeautyHour(hour + "");
						progress_beauty.setDataExits(true);

						System.out.println("入睡时间：" + mSleepResult.getSleeptime()
								+ " 起床时间：" + mSleepResult.getUptime()
								+ " 睡眠时长：" + mSleepResult.getSleepLength());

						sleep_time.setText(mSleepResult.getSleeptime());
						wakeup_time.setText(mSleepResult.getUptime());

						// 根据读取的id获取text
						String day_docid = DataUtils.queryDayDocid(context,
								mSleepResult.getDate(),
								mSleepResult.getSleeptime(), mSleepResult
										.getSleepLength(), mSleepResult
										.getUptime());

						if (TextUtils.isEmpty(day_docid)) {
							sleepAnalyze(mSleepResult.getSleeptime(),
									sleepLength / 60f, mSleepResult.getUptime());
							if (sleepId != "") {
								DataUtils.insertDayDocid(context,
										mSleepResult.getDate(), sleepId);
							}
						} else {
							getTextById(day_docid);
							sleepBasicAnalyze(mSleepResult.getSleeptime(),
									sleepLength / 60f, mSleepResult.getUptime());
						}

						// Shows the labels and text just written by the analysis call above.
						tv_asleep_time.setText(analyze_sleeptime);
						tv_sleep_duration.setText(analyze_sleep_length);
						tv_getup_time.setText(analyze_getuptime);
						tv_analyze_details.setText(analyze);

						// 设置进来的时候，该怎么显示时间点
						String sleep_time_setting = mSleepResult
								.getStarttime();
						String getup_time_setting = mSleepResult.getEndtime();

						String sleep_time_show;
						String getup_time_show;

						// The record-start label is the planned bedtime minus one hour, with hour
						// 0 wrapping to 23. For example, "00:30" becomes "23:30" and "22:15"
						// becomes "21:15".
						if (SleepUtils.getHourValue(sleep_time_setting) == 0) {

							sleep_time_show = "23:"
									+ SleepUtils
											.formate(SleepUtils
													.getMinutValue(sleep_time_setting));
						} else {
							sleep_time_show = (SleepUtils
									.formate(SleepUtils
											.getHourValue(sleep_time_setting) - 1))
									+ ":"
									+ SleepUtils.formate(SleepUtils
											.getMinutValue(sleep_time_setting));

						}

						// The record-end label is the planned wake time plus three hours, with
						// hours above 20 wrapping past midnight. For example, "22:00" becomes
						// "01:00" and "07:30" becomes "10:30".
						if (SleepUtils.getHourValue(getup_time_setting) > 20) {

							getup_time_show = (SleepUtils
									.formate(SleepUtils
											.getHourValue(getup_time_setting)
											+ 3 - 24))
									+ ":"
									+ SleepUtils.formate(SleepUtils
											.getMinutValue(getup_time_setting));

						} else {
							getup_time_show = (SleepUtils
									.formate(SleepUtils
											.getHourValue(getup_time_setting) + 3))
									+ ":"
									+ SleepUtils.formate(SleepUtils
											.getMinutValue(getup_time_setting));
						}

						tv_record_start_time.setText(sleep_time_show);
						tv_record_end_time.setText(getup_time_show);

						System.out.println(mSleepResult.getDate() + "  设置睡眠时间："
								+ mSleepResult.getStarttime() + " 设置起床时间:"
								+ mSleepResult.getEndtime() + " 入睡时间："
								+ mSleepResult.getSleeptime() + "起床时间："
								+ mSleepResult.getUptime() + "入睡加速度:"
								+ mSleepResult.getSleep_acce() + "起床加速度:"
								+ mSleepResult.getGetup_acce());

						System.out.println("加速度最大值："
								+ mSleepResult.getMaxacce());

						// Without distribution points, the chart receives only the planned times
						// and is marked as having no data.
						if (mSleepResult.getInfoList().size() == 0) {

							// 说明没有睡眠分布数据不需要提示
							sleep_distribution
									.setSleepTime_Setting(mSleepResult
											.getStarttime());
							sleep_distribution
									.setGetupTime_Setting(mSleepResult
											.getEndtime());
							sleep_distribution.setDataExits(false);
						} else {
							// With points, the chart receives the actual, original and planned
							// data: times, update state, the sleep and get-up accelerations, the
							// points themselves and their maximum.
							sleep_distribution.setDataExits(true);

							sleep_distribution.setSleepTime(mSleepResult
									.getSleeptime());
							sleep_distribution
									.setGetupTime(mSleepResult.getUptime());

							sleep_distribution
									.setOrglSleepTime(mSleepResult
											.getOrgsleeptime());
							sleep_distribution.setOrgUpTime(mSleepResult
									.getOrguptime());
							sleep_distribution.setHaveUpdate(mSleepResult
									.haveUpdate());

							sleep_distribution.setSleepAcce(mSleepResult
									.getSleep_acce());
							sleep_distribution.setGetupAcce(mSleepResult
									.getGetup_acce());

							ArrayList<SleepDistributionInfo> sdilist = mSleepResult
									.getInfoList();

							for (SleepDistributionInfo sdi : sdilist) {
								System.out.println("画图所用数据 时间：" + sdi.getTime()
										+ "  加速度：" + sdi.getAccelerate_value());
							}

							sleep_distribution.setDistributionInfo(mSleepResult.getInfoList());

							sleep_distribution.setAcceMax(mSleepResult
									.getMaxacce());

							System.out.println("最大值："
									+ mSleepResult.getMaxacce());

							// When DataUtils.isOutOfTime reports the result against the planned
							// window, the chart is flagged and the record labels become INVISIBLE,
							// keeping their space. Otherwise the labels are GONE and the chart
							// gets the planned times.
							if (DataUtils.isOutOfTime(mSleepResult)) {

								sleep_distribution.setIsSetTimeOut(true);

								tv_record_start_time
										.setVisibility(View.INVISIBLE);
								tv_record_end_time
										.setVisibility(View.INVISIBLE);
							} else {
								tv_record_start_time.setVisibility(View.GONE);
								tv_record_end_time.setVisibility(View.GONE);

								sleep_distribution.setSleepTime_Setting(mSleepResult
										.getStarttime());
								sleep_distribution.setGetupTime_Setting(mSleepResult
										.getEndtime());
							}
						}
						// The chart is redrawn once all its setters have run, and then both
						// setting rows are enabled.
						sleep_distribution.invalidate();
						set_sleeptime.setEnabled(true);
						set_wakeuptime.setEnabled(true);
					}
				}
			}
		}.execute(0);
	}

	@Override
	public void notifyDataSetChanged() {
		// The page count is recorded before the superclass call, because that call triggers
		// getItemPosition for each page.
		mChildCount = getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		if (mChildCount > 0) {
			mChildCount--;
		}

		// Answering POSITION_NONE for every page makes ViewPager destroy and re-instantiate all
		// pages on notifyDataSetChanged. The rebuilt pages reload from the database, which is how
		// edits made in SetListener reach the display.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, and restoreState ignores whatever it is given.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		// Called by ViewPager for the current page; getPrimaryItem returns what is stored here.
		mCurrentView = (View) object;
		mPosition = position;
	}

	public View getPrimaryItem() {
		return mCurrentView;
	}

	@TargetApi(11)
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		getPrimaryItem();
		switch (v.getId()) {
		case R.id.ib_end_day:
			listener.setViewPagerCurrentPage("end");
			break;
		case R.id.ib_last_day:
			listener.setViewPagerCurrentPage("last");
			break;
		case R.id.ib_next_day:
			listener.setViewPagerCurrentPage("next");
			break;

		default:
			break;
		}

	}

	/**
	 * 
	 * @param id
	 *            判断id是哪一个文件
	 * @param strs
	 *            匹配数组
	 */
	private void setAnalyseTextID(String id, String[] strs) {
		// Chooses a random index from 0 to length−1. random×len−0.1 lies in [−0.1, len−0.1);
		// taking the absolute value and truncating gives a whole index, so for 4 entries the
		// result is 0 to 3. Both the full id (prefix plus index) and the text are stored.
		int t = (int) Math.abs((Math.random() * strs.length - 0.1));
		sleepId = id + t;
		analyze = strs[t];
	}

	private void getTextById(String id) {

		// Only ids with exactly three dash-separated parts are resolved. Any other id leaves
		// analyze holding its previous value.
		if (id.split("-").length == 3) {
			System.out.println("getTextById---id:" + id);
		} else {
			return;
		}
		System.out.println(id.substring(0, id.length() - 1));
		if (!id.equals("") && id != null) {
			// Parses "type-array-entry" and indexes the nested arrays. For example, "1-0-2"
			// selects documents[1] (sleep length), then day_sleeplength_xless, then its third
			// string.
			int typeId = Integer.parseInt(id.substring(0, id.indexOf("-")));
			int arrayId = Integer.parseInt(id.substring(id.indexOf("-") + 1,
					id.lastIndexOf("-")));
			int childId = Integer.parseInt(id.substring(id.lastIndexOf("-") + 1));

			Object[] object = (Object[]) documents[typeId];
			String[] strs = (String[]) object[arrayId];
			analyze = strs[childId];
		}
	}

	/**
	 * Loads the text arrays from resources and nests them. The order inside each group is what
	 * sleepAnalyze's indexes and the saved ids refer to, so reordering entries would change which
	 * text an old id resolves to.
	 */
	public void initData() {
		day_sleeptime_normal = context.getResources().getStringArray(
				R.array.day_sleeptime_normal);
		day_sleeptime_late = context.getResources().getStringArray(
				R.array.day_sleeptime_late);
		day_sleeptime_xlate = context.getResources().getStringArray(
				R.array.day_sleeptime_xlate);
		day_sleeptime_xxlate = context.getResources().getStringArray(
				R.array.day_sleeptime_xxlate);
		day_sleeplength_xless = context.getResources().getStringArray(
				R.array.day_sleeplength_xless);
		day_sleeplength_less = context.getResources().getStringArray(
				R.array.day_sleeplength_less);
		day_sleeplength_normal = context.getResources().getStringArray(
				R.array.day_sleeplength_normal);
		day_sleeplength_more = context.getResources().getStringArray(
				R.array.day_sleeplength_more);
		day_sleeplength_xmore = context.getResources().getStringArray(
				R.array.day_sleeplength_xmore);
		day_getuptime_early = context.getResources().getStringArray(
				R.array.day_getuptime_early);
		day_getuptime_normal = context.getResources().getStringArray(
				R.array.day_getuptime_normal);
		day_getuptime_late = context.getResources().getStringArray(
				R.array.day_getuptime_late);
		day_getuptime_xlate = context.getResources().getStringArray(
				R.array.day_getuptime_xlate);

		document_sleeptime = new Object[] { day_sleeptime_normal,
				day_sleeptime_late, day_sleeptime_xlate, day_sleeptime_xxlate };
		document_sleeplength = new Object[] { day_sleeplength_xless,
				day_sleeplength_less, day_sleeplength_normal,
				day_sleeplength_more, day_sleeplength_xmore };
		document_getuptime = new Object[] { day_getuptime_early,
				day_getuptime_normal, day_getuptime_late, day_getuptime_xlate };

		documents = new Object[] { document_sleeptime, document_sleeplength,
				document_getuptime };

	}

	private void sleepBasicAnalyze(String sleeptime, float sleep_hour,
			String getuptime) {
		// An age above 1000 is taken as a birth year and converted by subtracting it from the
		// current year.
		int age = PreManager.instance().getUserAge(context);
		Calendar c = Calendar.getInstance();
		if (age > 1000) {
			age = c.get(Calendar.YEAR) - age;
		}

		// Only the hour parts of the times are used; the minutes do not affect any band.
		int sleep_hour_int = SleepUtils.getHourValue(sleeptime);
		int getup_hour_int = SleepUtils.getHourValue(getuptime);

		// 这里修改采用硬分割，sleeptime在分析文档的选择范围，而sleep_hour是选择的某一条text，所以需要两个部分
		if ((sleep_hour_int) >= 12 && (sleep_hour_int < 23)) {// 12:00-23:00
			// Bedtime bands by hour are: 12–22 normal, 1–2 late, 3–11 much too late, and 23 or 0
			// slightly late. For example, "00:40" has hour 0 and lands in the final branch.
			analyze_sleeptime = "正常";

		} else if ((sleep_hour_int) < 23 && (sleep_hour_int) >= 1) {// 01:00-12:00

			if ((sleep_hour_int) >= 1 && (sleep_hour_int) < 3) {// 01:00-03:00
				analyze_sleeptime = "入睡晚";
			} else if ((sleep_hour_int) >= 3 && (sleep_hour_int) < 12) {// 03:00-12:00
				analyze_sleeptime = "太晚";
			}
		} else {// 23:00-01:00
			analyze_sleeptime = "偏晚";
		}

		// Get-up bands by hour are: under 7 early, 7 normal, 8–9 late, and 10 or later much too
		// late.
		if (getup_hour_int < 7) {// 00:00-07:00 起床早
			analyze_getuptime = "起床早";
		} else if (getup_hour_int >= 7 && getup_hour_int < 8) {// 07:00-08:00 正常
			analyze_getuptime = "正常";
		} else if (getup_hour_int >= 8 && getup_hour_int < 10) {// 08:00-10:00
																// 起床晚
			analyze_getuptime = "起床晚";
		} else if (getup_hour_int >= 10) {// 10:00以后 太晚
			analyze_getuptime = "太晚";
		}

		// 未落入任何区间时按"太多"处理
		int sleep_tag = 4;
		// Sleep-length bands depend on age: under 12, 12–18, 19–55, and everything else, which
		// includes over 55 and negative ages. For example, an adult with 7.2 h gets tag 2, and a
		// teenager with 6.5 h gets tag 1.
		if (age >= 0 && age < 12) {

			if ((sleep_hour < 6.5)) {
				sleep_tag = 0;// 睡眠时间不足6.5
			} else if (sleep_hour >= 6.5 && sleep_hour < 10) {
				sleep_tag = 1;// 睡眠时间不足10
			} else if (sleep_hour >= 10 && sleep_hour < 12) {
				sleep_tag = 2;// 正常睡眠
			} else if (sleep_hour >= 12 && sleep_hour < 14) {
				sleep_tag = 3;// 睡眠时间超过12
			} else if (sleep_hour > 14) {
				sleep_tag = 4;// 睡眠时间超过14
			}

		} else if (age >= 12 && age <= 18) {

			if (sleep_hour < 6.0f) {
				sleep_tag = 0;// 睡眠时间不足6
			} else if (sleep_hour >= 6.0f && sleep_hour <= 7.0f) {
				sleep_tag = 1;// 睡眠时间不足7
			} else if (sleep_hour > 7.0f && sleep_hour <= 9.0f) {
				sleep_tag = 2;// 正常睡眠
			} else if (sleep_hour > 9.0f && sleep_hour <= 12.0f) {
				sleep_tag = 3;// 睡眠时间超过9
			} else if (sleep_hour > 12.0f) {
				sleep_tag = 4;// 睡眠时间超过12
			}

		} else if (age > 18 && age <= 55) {

			if (sleep_hour < 5.5) {
				sleep_tag = 0;// 睡眠时间不足5.5
			} else if (sleep_hour >= 5.5 && sleep_hour < 6.5) {
				sleep_tag = 1;// 睡眠时间不足6.5
			} else if (sleep_hour >= 6.5 && sleep_hour <= 8.5) {
				sleep_tag = 2;// 正常睡眠
			} else if (sleep_hour > 8.5 && sleep_hour <= 10.0f) {
				sleep_tag = 3;// 睡眠时间超过8.5
			} else if (sleep_hour > 12.0f) {
				sleep_tag = 4;// 睡眠时间超过12
			}
		} else {
			if (sleep_hour < 4.0f) {
				sleep_tag = 0;// 睡眠不足4
			} else if (sleep_hour >= 4.0f && sleep_hour < 5.0f) {
				sleep_tag = 1;// 睡眠时间不足5
			} else if (sleep_hour >= 5.0f && sleep_hour <= 7.0f) {
				sleep_tag = 2;// 正常睡眠
			} else if (sleep_hour > 7.0f && sleep_hour <= 8.0f) {
				sleep_tag = 3;// 睡眠时间超过7
			} else if (sleep_hour > 8.0f) {
				sleep_tag = 4;// 睡眠时间超过8
			}
		}

		// Maps the length tag to the label shown under the rings.
		switch (sleep_tag) {
		case 0:
			analyze_sleep_length = "太少";
			break;
		case 1:
			analyze_sleep_length = "偏少";
			break;
		case 2:
			analyze_sleep_length = "正常";
			break;
		case 3:
			analyze_sleep_length = "偏多";
			break;
		case 4:
			analyze_sleep_length = "太多";
			break;

		default:
			break;
		}

	}

	/**
	 * 睡眠文档
	 * 
	 * @param sleeptime
	 * @param sleep_hour
	 * @param getuptime
	 */
	private void sleepAnalyze(String sleeptime, float sleep_hour,
			String getuptime) {
		// Computes the same three labels as sleepBasicAnalyze, and additionally picks one random
		// text with its id.
		int age = PreManager.instance().getUserAge(context);
		Calendar c = Calendar.getInstance();
		if (age > 1000) {
			age = c.get(Calendar.YEAR) - age;
		}

		int sleep_hour_int = SleepUtils.getHourValue(sleeptime);
		int getup_hour_int = SleepUtils.getHourValue(getuptime);

		// t (0–2, using the same offset trick as setAnalyseTextID) chooses whether the text
		// discusses bedtime, length or get-up time. sleepId starts as "t-" and gets the array and
		// entry indexes appended later.
		int t = (int) Math.abs((Math.random() * 3 - 0.1));
		sleepId = t + "-";

		// 这里修改采用硬分割，sleeptime在分析文档的选择范围，而sleep_hour是选择的某一条text，所以需要两个部分
		if ((sleep_hour_int) >= 12 && (sleep_hour_int < 23)) {// 12:00-23:00
			analyze_sleeptime = "正常";

		} else if ((sleep_hour_int) < 23 && (sleep_hour_int) >= 1) {// 01:00-12:00

			if ((sleep_hour_int) >= 1 && (sleep_hour_int) < 3) {// 01:00-03:00
				analyze_sleeptime = "入睡晚";
			} else if ((sleep_hour_int) >= 3 && (sleep_hour_int) < 12) {// 03:00-12:00
				analyze_sleeptime = "太晚";
			}
		} else {// 23:00-01:00
			analyze_sleeptime = "偏晚";
		}

		if (getup_hour_int < 7) {// 00:00-07:00 起床早
			analyze_getuptime = "起床早";
		} else if (getup_hour_int >= 7 && getup_hour_int < 8) {// 07:00-08:00 正常
			analyze_getuptime = "正常";
		} else if (getup_hour_int >= 8 && getup_hour_int < 10) {// 08:00-10:00
																// 起床晚
			analyze_getuptime = "起床晚";
		} else if (getup_hour_int >= 10) {// 10:00以后 太晚
			analyze_getuptime = "太晚";
		}

		// 未落入任何区间时按"太多"处理
		int sleep_tag = 4;
		if (age >= 0 && age < 12) {

			if ((sleep_hour < 6.5)) {
				sleep_tag = 0;// 睡眠时间不足6.5
			} else if (sleep_hour >= 6.5 && sleep_hour < 10) {
				sleep_tag = 1;// 睡眠时间不足10
			} else if (sleep_hour >= 10 && sleep_hour < 12) {
				sleep_tag = 2;// 正常睡眠
			} else if (sleep_hour >= 12 && sleep_hour < 14) {
				sleep_tag = 3;// 睡眠时间超过12
			} else if (sleep_hour > 14) {
				sleep_tag = 4;// 睡眠时间超过14
			}

		} else if (age >= 12 && age <= 18) {

			if (sleep_hour < 6.0f) {
				sleep_tag = 0;// 睡眠时间不足6
			} else if (sleep_hour >= 6.0f && sleep_hour <= 7.0f) {
				sleep_tag = 1;// 睡眠时间不足7
			} else if (sleep_hour > 7.0f && sleep_hour <= 9.0f) {
				sleep_tag = 2;// 正常睡眠
			} else if (sleep_hour > 9.0f && sleep_hour <= 12.0f) {
				sleep_tag = 3;// 睡眠时间超过9
			} else if (sleep_hour > 12.0f) {
				sleep_tag = 4;// 睡眠时间超过12
			}

		} else if (age > 18 && age <= 55) {

			if (sleep_hour < 5.5) {
				sleep_tag = 0;// 睡眠时间不足5.5
			} else if (sleep_hour >= 5.5 && sleep_hour < 6.5) {
				sleep_tag = 1;// 睡眠时间不足6.5
			} else if (sleep_hour >= 6.5 && sleep_hour <= 8.5) {
				sleep_tag = 2;// 正常睡眠
			} else if (sleep_hour > 8.5 && sleep_hour <= 10.0f) {
				sleep_tag = 3;// 睡眠时间超过8.5
			} else if (sleep_hour > 12.0f) {
				sleep_tag = 4;// 睡眠时间超过12
			}
		} else {
			if (sleep_hour < 4.0f) {
				sleep_tag = 0;// 睡眠不足4
			} else if (sleep_hour >= 4.0f && sleep_hour < 5.0f) {
				sleep_tag = 1;// 睡眠时间不足5
			} else if (sleep_hour >= 5.0f && sleep_hour <= 7.0f) {
				sleep_tag = 2;// 正常睡眠
			} else if (sleep_hour > 7.0f && sleep_hour <= 8.0f) {
				sleep_tag = 3;// 睡眠时间超过7
			} else if (sleep_hour > 8.0f) {
				sleep_tag = 4;// 睡眠时间超过8
			}
		}

		switch (sleep_tag) {
		case 0:
			analyze_sleep_length = "太少";
			break;
		case 1:
			analyze_sleep_length = "偏少";
			break;
		case 2:
			analyze_sleep_length = "正常";
			break;
		case 3:
			analyze_sleep_length = "偏多";
			break;
		case 4:
			analyze_sleep_length = "太多";
			break;

		default:
			break;
		}

		// With t = 0, the bedtime hour picks the array. The appended index 0–3 matches the order
		// of document_sleeptime.
		if (t == 0) {
			if (sleep_hour_int > 12 && (sleep_hour_int < 23)) {// 13:00-23:00
				setAnalyseTextID(sleepId + 0 + "-", day_sleeptime_normal);
			} else if (sleep_hour_int < 23 && sleep_hour_int >= 1) {// 01:00-13:00
				if (sleep_hour_int >= 1 && sleep_hour_int < 3) {// 01:00-03:00
					setAnalyseTextID(sleepId + 2 + "-", day_sleeptime_xlate);
				} else if (sleep_hour_int >= 3 && sleep_hour_int < 12) {// 03:00-12:00
					setAnalyseTextID(sleepId + 3 + "-", day_sleeptime_xxlate);
				}
			} else {// 23:00-01:00
				setAnalyseTextID(sleepId + 1 + "-", day_sleeptime_late);
			}
		} else if (t == 1) {

			// With t = 1, the array index equals sleep_tag, matching the order of
			// document_sleeplength. For example, an adult at 5 h gets tag 0, which produces an id
			// such as "1-0-2".
			if (sleep_tag == 0) {
				setAnalyseTextID(sleepId + 0 + "-", day_sleeplength_xless);
			} else if (sleep_tag == 1) {
				setAnalyseTextID(sleepId + 1 + "-", day_sleeplength_less);
			} else if (sleep_tag == 2) {
				setAnalyseTextID(sleepId + 2 + "-", day_sleeplength_normal);
			} else if (sleep_tag == 3) {
				setAnalyseTextID(sleepId + 3 + "-", day_sleeplength_more);
			} else if (sleep_tag == 4) {
				setAnalyseTextID(sleepId + 4 + "-", day_sleeplength_xmore);
			}
		} else if (t == 2) {
			// With t = 2, the wake hour picks the array. The appended index 0–3 matches the order
			// of document_getuptime.
			if (getup_hour_int < 7) {// 00:00-07:00 起床早
				setAnalyseTextID(sleepId + 0 + "-", day_getuptime_early);
			} else if (getup_hour_int >= 7 && getup_hour_int < 8) {// 07:00-08:00
																	// 正常
				setAnalyseTextID(sleepId + 1 + "-", day_getuptime_normal);
			} else if (getup_hour_int >= 8 && getup_hour_int < 10) {// 08:00-10:00
																	// 起床晚
				setAnalyseTextID(sleepId + 2 + "-", day_getuptime_late);
			} else if (getup_hour_int >= 10) {// 10:00以后 太晚
				setAnalyseTextID(sleepId + 3 + "-", day_getuptime_xlate);
			}
		}
	}

	/**
	 * Per-page handler for the two setting rows and the dialog buttons. It keeps the page's
	 * position, time labels, dialog and pickers so a submit updates the right date.
	 */
	private class SetListener implements OnClickListener {

		private int position;
		private TextView sleep_time;
		private TextView wakeup_time;
		private MyDialog timepicker_dialog;
		private NumberPicker hourPicker;
		private NumberPicker minutePicker;
		/**
		 * Records which row opened the dialog; submit writes sleeptime when it is true and uptime
		 * otherwise.
		 */
		private boolean isSleep = false;

		public SetListener(int position, TextView sleep_time,
				TextView wakeup_time, MyDialog timepicker_dialog,
				NumberPicker hourPicker, NumberPicker minutePicker) {
			super();
			this.position = position;
			this.sleep_time = sleep_time;
			this.wakeup_time = wakeup_time;
			this.timepicker_dialog = timepicker_dialog;
			this.hourPicker = hourPicker;
			this.minutePicker = minutePicker;
		}

		@Override
		public void onClick(View v) {
			MyDatabaseHelper dbHelper = MyDatabaseHelper
					.getInstance(context.getApplicationContext());

			// A table helper for "day" is opened at the start of every click, whichever button was
			// pressed.
			MytabOperate operate = new MytabOperate(dbHelper
					.getWritableDatabase(), "day");
			int id = v.getId();

			// The labels' current text is read before the switch so it can preset the pickers.
			String sltime = sleep_time.getText().toString();
			String watime = wakeup_time.getText().toString();

			switch (id) {
			case R.id.timepicker_submit:

				if (isSleep) {
					for (DaySleepMsg date : list) {
						System.out.println("日期：" + date);
					}
					System.out.println("************修改的日期是："
							+ list.get(position).getDate() + "位置：" + position);
					ContentValues cvSleep = new ContentValues();
					// Each picker value passes through DataUtils.dealData before being joined as
					// hour:minute.
					String sleeptime = DataUtils.dealData(hourPicker.getValue())
							+ ":"
							+ DataUtils.dealData(minutePicker.getValue());
					cvSleep.put("sleeptime", sleeptime);
					// The new time is written together with ischange set to "1" on the row for
					// this page's date.
					cvSleep.put("ischange", "1");
					operate.update(cvSleep, "date = ?", new String[] { list
							.get(position).getDate() });
					sleep_time.setText(sleeptime);

				} else {
					for (DaySleepMsg date : list) {
						System.out.println("日期：" + date.getDate());
					}
					System.out.println("************修改的日期是："
							+ list.get(position).getDate() + "位置：" + position);
					ContentValues cvUp = new ContentValues();
					String uptime = DataUtils.dealData(hourPicker.getValue())
							+ ":"
							+ DataUtils.dealData(minutePicker.getValue());
					cvUp.put("uptime", uptime);
					cvUp.put("ischange", "1");
					operate.update(cvUp, "date = ?", new String[] { list.get(
							position).getDate() });

					System.out.println("***********************设置结果：" + uptime);
					wakeup_time.setText(uptime);
				}
				// Rebuilds all pages so this page reloads the edited row, including the
				// recomputation flagged above.
				notifyDataSetChanged();
				timepicker_dialog.dismiss();
				break;
			case R.id.timepicker_cacel:

				timepicker_dialog.dismiss();
				break;
			case R.id.set_sleeptime:

				isSleep = true;

				// A label containing "--" means no time is set yet, so the pickers keep their last
				// values instead of being preset.
				if (!sltime.contains("--")) {
					hourPicker.setValue(SleepUtils.getHourValue(sltime));
					minutePicker.setValue(SleepUtils.getMinutValue(sltime));
				}

				timepicker_dialog.show();
				break;

			case R.id.set_wakeuptime:

				isSleep = false;

				if (!watime.contains("--")) {
					hourPicker.setValue(SleepUtils.getHourValue(watime));
					minutePicker.setValue(SleepUtils.getMinutValue(watime));
				}
				timepicker_dialog.show();
				break;

			default:
				break;
			}
		}

	}

}
