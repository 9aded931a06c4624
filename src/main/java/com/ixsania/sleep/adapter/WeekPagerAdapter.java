/*
 * Supplies one page per week of sleep statistics to a ViewPager: each page shows a range chart,
 * the week's average fall-asleep time, sleep length and get-up time on three radio buttons, and an
 * analysis text for each. The texts come from string-array resources that initData loads into the
 * documents array. sleepAnalyze picks a bucket by gender, age and the week's averages, and
 * setAnalyseTextID picks a random text in that bucket and records an id made of document number
 * plus text index. instantiateItem stores new ids through DataUtils per week and value, and on
 * later visits rebuilds the text from a stored id with getTextById. Taps are handled by the
 * adapter itself: the arrow buttons ask the callback listener to turn the page, and the radio
 * buttons show one of the three texts on the page currently shown.
 */
package com.ixsania.sleep.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.RangeBar;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.model.ViewPagerCallbackListener;
import com.ixsania.sleep.model.WeekSelectCallbackListener;
import com.ixsania.sleep.model.WeekSleepMsg;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.WeekDocumentID;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The adapter is the click listener for the buttons of every page, so a single onClick serves all
 * pages and must find its views from the page on screen, not from the view fields.
 */
public class WeekPagerAdapter extends PagerAdapter implements View.OnClickListener {

	private ArrayList<WeekSleepMsg> list;
	private Context context;
	private LayoutInflater inflater;
	private ViewPagerCallbackListener listener;
	private WeekSelectCallbackListener weekListener;
	private ViewPager viewpager;
	/**
	 * Page view the ViewPager last reported as primary through setPrimaryItem; onClick reads its
	 * text views from here.
	 */
	private View mCurrentView;
	private int mPosition;

	/**
	 * Views of the most recently inflated page; the ViewPager builds neighbour pages too, so these
	 * may belong to a page other than the one on screen.
	 */
	private ImageButton last_week, next_week;
	private RadioButton aver_fallasleep, aver_sleep, aver_getup;
	private TextView tv_analyze_sleeptime_result,
			tv_analyze_sleeplength_result, tv_analyze_uptime_result;
	/**
	 * Week being built by instantiateItem; sleepAnalyze reads it, so it must be set before that
	 * call.
	 */
	private WeekSleepMsg sleepMsg;
	/**
	 * Average sleep length in fractional hours, e.g. 7.75 for 7h45m; set in instantiateItem and
	 * compared against the length buckets in sleepAnalyze.
	 */
	private Float sleeplength;
	/**
	 * Selects which id field and which text field setAnalyseTextID writes.
	 */
	private static final int SLEEP_TAG = 0;
	private static final int SLEEPLENGTH_TAG = 1;
	private static final int GETUP_TAG = 2;

	/**
	 * All text arrays in the fixed order set by initData; getTextById indexes it with the document
	 * part of a stored id, so this order must match the WeekDocumentID values passed to
	 * setAnalyseTextID.
	 */
	private Object[] documents;

	/** 睡眠时长 */
	private String[] week_sleeplength_nonage_xless,
			week_sleeplength_nonage_less, week_sleeplength_nonage_health,
			week_sleeplength_nonage_normal, week_sleeplength_nonage_more,
			week_sleeplength_adult_xless, week_sleeplength_adult_less,
			week_sleeplength_adult_health, week_sleeplength_adult_more,
			week_sleeplength_adult_xmore, week_sleeplength_aged_xless,
			week_sleeplength_aged_less, week_sleeplength_aged_health,
			week_sleeplength_aged_more, week_sleeplength_aged_xmore;
	/** 入睡时间 */
	private String[] week_sleeptime_health_male, week_sleeptime_health_female,
			week_sleeptime_late_male, week_sleeptime_late_female,
			week_sleeptime_xlate_male, week_sleeptime_xlate_female,
			week_sleeptime_xxlate_male, week_sleeptime_xxlate_female;
	/** 起床时间 */
	private String[] week_getuptime_health_male, week_getuptime_health_female,
			week_getuptime_late_male, week_getuptime_late_female,
			week_getuptime_xlate_male, week_getuptime_xlate_female,
			week_getuptime_xxlate_male, week_getuptime_xxlate_female;

	// 分析结果文本
	private String analyze_sleep = "";// 睡眠时长分析文本
	private String analyze_sleeptime = "";// 入睡时间分析文本
	private String analyze_getuptime = "";// 起床时间分析文本
	// 分析结果文本ID
	private String sleepId = "";
	/**
	 * Ids written by setAnalyseTextID as the document number followed by the text index; an empty
	 * value means no text was picked, and instantiateItem then stores nothing for that kind.
	 */
	private String sleeplengthId = "";
	private String getupId = "";

	private String analyze_result_key, sleep_key, getup_key, fallasleep_key;

	/**
	 * Position of the page last passed to instantiateItem; handed to sleepAnalyze and checked by
	 * the arrow buttons.
	 */
	private int index;

	public WeekPagerAdapter(Context context, ArrayList<WeekSleepMsg> list,
			ViewPager viewpager, ViewPagerCallbackListener pListener,
			WeekSelectCallbackListener weekListener) {
		this.list = list;
		this.context = context;
		this.listener = pListener;
		this.weekListener = weekListener;
		this.viewpager = viewpager;
		inflater = LayoutInflater.from(context);
		// Loads the text arrays and builds documents before any page exists, so getTextById has a
		// table to read.
		initData();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Each page key is the page view itself, so the object handed back can be removed
		// directly.
		container.removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public int getCount() {
		// A null list yields no pages instead of an exception.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// The fields set from here on are shared state, overwritten by every new page the
		// ViewPager builds.
		index = position;
		initData();
		sleepMsg = list.get(position);
		View layout = inflater.inflate(R.layout.layout_week_sleep, container,
				false);
		RangeBar rangeBar = (RangeBar) layout
				.findViewById(R.id.sleep_statistics);
		rangeBar.setWeekSleepMsg(sleepMsg);
		rangeBar.invalidate();
		last_week = (ImageButton) layout.findViewById(R.id.ib_last_week);
		next_week = (ImageButton) layout.findViewById(R.id.ib_next_week);
		aver_fallasleep = (RadioButton) layout
				.findViewById(R.id.radio_aver_fallasleep);
		aver_sleep = (RadioButton) layout.findViewById(R.id.radio_aver_sleep);
		aver_getup = (RadioButton) layout.findViewById(R.id.radio_aver_getup);

		tv_analyze_sleeptime_result = (TextView) layout
				.findViewById(R.id.tv_analyze_sleeptime_result);
		tv_analyze_sleeplength_result = (TextView) layout
				.findViewById(R.id.tv_analyze_sleeplength_result);
		tv_analyze_uptime_result = (TextView) layout
				.findViewById(R.id.tv_analyze_uptime_result);

		tv_analyze_sleeptime_result.setIncludeFontPadding(false);

		sleeplength = Float.valueOf(sleepMsg.getAverageSleeplength());
		int textsize = context.getResources().getDimensionPixelOffset(
				R.dimen.textsize_title);

		SpannableString spannableString = new SpannableString(
				sleepMsg.getAverageSleeptime() + "\n" + "平均入睡");
		// Enlarges and bolds only the first five characters, the time value, leaving the label
		// after the line break at normal size.
		spannableString.setSpan(new AbsoluteSizeSpan(textsize), 0, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 5,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		aver_fallasleep.setText(spannableString);

		// Splits the fractional hours into whole hours and minutes: 7.75 gives floor 7.0, printed
		// as "7.0" and cut to "7", and round(0.75 * 60) = 45.
		String hh = String.valueOf(Math.floor(sleeplength));
		String mm = String.valueOf(Math.round((sleeplength - Math
				.floor(sleeplength)) * 60));
		// Math.floor returns a double whose text ends in ".0", so everything from the dot on is
		// dropped; the minutes come from Math.round as a long and carry no dot.
		if (hh.contains("."))
			hh = hh.substring(0, hh.indexOf("."));
		if (mm.contains("."))
			mm = mm.substring(0, mm.indexOf("."));

		spannableString = new SpannableString(hh + "h" + mm + "m" + "\n"
				+ "平均睡眠");

		// The large bold spans cover only the digits: for "7h45m" the hours span 0..1 and the
		// minutes 2..4, leaving the "h" and "m" units at normal size.
		spannableString.setSpan(new AbsoluteSizeSpan(textsize), 0, hh.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new AbsoluteSizeSpan(textsize), (hh + "h")
				.length(), (hh + "h" + mm).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, hh.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), (hh + "h")
				.length(), (hh + "h" + mm).length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		aver_sleep.setText(spannableString);

		spannableString = new SpannableString(sleepMsg.getAverageUptime()
				+ "\n" + "平均起床");
		spannableString.setSpan(new AbsoluteSizeSpan(textsize), 0, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, 5,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		aver_getup.setText(spannableString);

		// Stored ids are looked up per week number and per average value, so a week whose average
		// changes finds no match and gets a new pick.
		String weekNumber = String.valueOf(sleepMsg.getWeekNumber());
		String savedSleepId = DataUtils.queryWeekSleepId(context, weekNumber,
				sleepMsg.getAverageSleeptime());
		String savedLengthId = DataUtils.queryWeekAvgId(context, weekNumber,
				sleepMsg.getAverageSleeplength());
		String savedGetupId = DataUtils.queryWeekUpId(context, weekNumber,
				sleepMsg.getAverageUptime());

		// A stored id for this week and value is reused, so a week keeps the same text. Otherwise
		// sleepAnalyze picks texts at random (once, so each stored id is the text shown), and the
		// new id is stored for later reuse.
		if (TextUtils.isEmpty(savedSleepId) || TextUtils.isEmpty(savedLengthId) || TextUtils.isEmpty(savedGetupId)) {
			sleepAnalyze(index);
		}
		// For each of the three texts, a new pick with a non-empty id is stored; where an id was
		// already stored, its text replaces whatever sleepAnalyze just picked, since sleepAnalyze
		// runs when any one of the three is missing.
		if (TextUtils.isEmpty(savedSleepId)) {
			if (sleepId != "") {
				DataUtils.insertWeekSleepId(context, weekNumber,
						sleepId, sleepMsg.getAverageSleeptime());
			}
		} else {
			analyze_sleeptime = getTextById(savedSleepId);
		}
		if (TextUtils.isEmpty(savedLengthId)) {
			if (sleeplengthId != "") {
				DataUtils.insertWeekAvgId(context, weekNumber,
						sleeplengthId,
						sleepMsg.getAverageSleeplength());
			}
		} else {
			analyze_sleep = getTextById(savedLengthId);
		}
		if (TextUtils.isEmpty(savedGetupId)) {
			if (getupId != "") {
				DataUtils.insertWeekUpId(context, weekNumber, getupId,
						sleepMsg.getAverageUptime());
			}
		} else {
			analyze_getuptime = getTextById(savedGetupId);
		}

		// All three texts are filled here; which one is visible is changed only by the radio
		// buttons in onClick.
		tv_analyze_sleeptime_result.setText(analyze_sleeptime);
		tv_analyze_sleeplength_result.setText(analyze_sleep);
		tv_analyze_uptime_result.setText(analyze_getuptime);

		last_week.setOnClickListener(this);
		next_week.setOnClickListener(this);
		aver_fallasleep.setOnClickListener(this);
		aver_sleep.setOnClickListener(this);
		aver_getup.setOnClickListener(this);

		container.addView(layout, 0);

		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// An identity check is enough because instantiateItem returns the inflated layout as the
		// page key.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		// No adapter state is saved, and restoreState does nothing, so pages are always rebuilt
		// from the list.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public void setPrimaryItem(View container, int position, Object object) {
		// Kept so that onClick acts on the page the ViewPager marks as primary.
		mCurrentView = (View) object;
		mPosition = position;
	}

	public View getPrimaryItem() {
		return mCurrentView;
	}

	@Override
	public void onClick(View v) {
		// Text views are looked up in the primary page on each tap, since the adapter's view
		// fields point to whichever page was inflated last.
		View view = getPrimaryItem();

		TextView tv_sleeptime = (TextView) view
				.findViewById(R.id.tv_analyze_sleeptime_result);
		TextView tv_sleeplength = (TextView) view
				.findViewById(R.id.tv_analyze_sleeplength_result);
		TextView tv_uptime = (TextView) view
				.findViewById(R.id.tv_analyze_uptime_result);

		switch (v.getId()) {
		// Page turning is handed to the callback with the strings "last" and "next"; the adapter
		// does not move the ViewPager itself.
		case R.id.ib_last_week:
			if (index >= 0) {
				listener.setViewPagerCurrentPage("last");
			}
			break;
		case R.id.ib_next_week:
			if (index < list.size()) {
				listener.setViewPagerCurrentPage("next");
			}
			break;
		// Each radio button shows exactly one analysis text and hides the other two.
		case R.id.radio_aver_fallasleep:
			tv_sleeptime.setVisibility(View.VISIBLE);
			tv_sleeplength.setVisibility(View.GONE);
			tv_uptime.setVisibility(View.GONE);
			break;
		case R.id.radio_aver_sleep:
			tv_sleeptime.setVisibility(View.GONE);
			tv_sleeplength.setVisibility(View.VISIBLE);
			tv_uptime.setVisibility(View.GONE);
			break;
		case R.id.radio_aver_getup:
			tv_sleeptime.setVisibility(View.GONE);
			tv_sleeplength.setVisibility(View.GONE);
			tv_uptime.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	/**
	 * 随机选取分析文本，并记录文本ID（文档ID + 文本下标）
	 * 
	 * @param type
	 *            时间类型，用于区分分别在哪个string数组中取文本
	 * @param index
	 *            对应文档的ID
	 * @param strings
	 *            对应文档的文本数组
	 */
	private void setAnalyseTextID(int type, int index, String[] strings) {
		switch (type) {
		case SLEEP_TAG:
			// Random index in 0..length-1: Math.random() * length lies in [0, length), minus 0.1
			// gives [-0.1, length - 0.1), abs turns the small negatives into values under 0.1, and
			// the cast truncates; for length 5 a draw of 0.99 gives 4.85, so index 4.
			int pos = (int) Math.abs((Math.random() * strings.length - 0.1));
			// The id is the document number followed by the index as text, e.g. document 12 and
			// index 3 give "123"; getTextById splits off only the last character, so an id decodes
			// correctly only when the index is a single digit.
			sleepId = String.valueOf(index) + String.valueOf(pos);
			analyze_sleeptime = strings[pos];
			break;
		case SLEEPLENGTH_TAG:
			int lengthPos = (int) Math.abs((Math.random() * strings.length - 0.1));
			sleeplengthId = String.valueOf(index) + String.valueOf(lengthPos);
			analyze_sleep = strings[lengthPos];
			break;
		case GETUP_TAG:
			int getupPos = (int) Math.abs((Math.random() * strings.length - 0.1));
			getupId = String.valueOf(index) + String.valueOf(getupPos);
			analyze_getuptime = strings[getupPos];
			break;
		}
	}

	/**
	 * 获取字符数组
	 * 
	 * @param id
	 *            String数组文件的ID
	 */
	private String[] getStringArray(int id) {
		return this.context.getResources().getStringArray(id);
	}

	/**
	 * Reverses the id built by setAnalyseTextID: every character but the last is the position in
	 * documents and the last is the index in that array, so "123" gives documents[12][3]. Callers
	 * pass only non-empty stored ids.
	 */
	private String getTextById(String id) {
		System.out.println("getTextById---id:" + id);
		String text = "";
		System.out.println(id.substring(0, id.length() - 1));
		if (!id.equals("") && id != null) {
			int doc = Integer.parseInt(id.substring(0, id.length() - 1));
			int txt = Integer.parseInt(id.substring(id.length() - 1));
			String[] strings = (String[]) documents[doc];
			text = strings[txt];
		}
		return text;
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		// Reads each text array from resources; called from the constructor and again for every
		// page in instantiateItem.
		week_sleeptime_health_male = getStringArray(R.array.week_sleeptime_health_male);
		week_sleeptime_health_female = getStringArray(R.array.week_sleeptime_health_female);
		week_sleeptime_late_male = getStringArray(R.array.week_sleeptime_late_male);
		week_sleeptime_late_female = getStringArray(R.array.week_sleeptime_late_female);
		week_sleeptime_xlate_male = getStringArray(R.array.week_sleeptime_xlate_male);
		week_sleeptime_xlate_female = getStringArray(R.array.week_sleeptime_xlate_female);
		week_sleeptime_xxlate_male = getStringArray(R.array.week_sleeptime_xxlate_male);
		week_sleeptime_xxlate_female = getStringArray(R.array.week_sleeptime_xxlate_female);
		week_sleeplength_nonage_xless = getStringArray(R.array.week_sleeplength_nonage_xless);
		week_sleeplength_nonage_less = getStringArray(R.array.week_sleeplength_nonage_less);
		week_sleeplength_nonage_health = getStringArray(R.array.week_sleeplength_nonage_health);
		week_sleeplength_nonage_normal = getStringArray(R.array.week_sleeplength_nonage_normal);
		week_sleeplength_nonage_more = getStringArray(R.array.week_sleeplength_nonage_more);
		week_sleeplength_adult_xless = getStringArray(R.array.week_sleeplength_adult_xless);
		week_sleeplength_adult_less = getStringArray(R.array.week_sleeplength_adult_less);
		week_sleeplength_adult_health = getStringArray(R.array.week_sleeplength_adult_health);
		week_sleeplength_adult_more = getStringArray(R.array.week_sleeplength_adult_more);
		week_sleeplength_adult_xmore = getStringArray(R.array.week_sleeplength_adult_xmore);
		week_sleeplength_aged_xless = getStringArray(R.array.week_sleeplength_aged_xless);
		week_sleeplength_aged_less = getStringArray(R.array.week_sleeplength_aged_less);
		week_sleeplength_aged_health = getStringArray(R.array.week_sleeplength_aged_health);
		week_sleeplength_aged_more = getStringArray(R.array.week_sleeplength_aged_more);
		week_sleeplength_aged_xmore = getStringArray(R.array.week_sleeplength_aged_xmore);
		week_getuptime_health_male = getStringArray(R.array.week_getuptime_health_male);
		week_getuptime_health_female = getStringArray(R.array.week_getuptime_health_female);
		week_getuptime_late_male = getStringArray(R.array.week_getuptime_late_male);
		week_getuptime_late_female = getStringArray(R.array.week_getuptime_late_female);
		week_getuptime_xlate_male = getStringArray(R.array.week_getuptime_xlate_male);
		week_getuptime_xlate_female = getStringArray(R.array.week_getuptime_xlate_female);
		week_getuptime_xxlate_male = getStringArray(R.array.week_getuptime_xxlate_male);
		week_getuptime_xxlate_female = getStringArray(R.array.week_getuptime_xxlate_female);

		// This order defines the document numbers: the eight fall-asleep arrays are 0..7, the
		// fifteen sleep-length arrays 8..22 and the eight get-up arrays 23..30.
		documents = new Object[] { week_sleeptime_health_male,
				week_sleeptime_health_female, week_sleeptime_late_male,
				week_sleeptime_late_female, week_sleeptime_xlate_male,
				week_sleeptime_xlate_female, week_sleeptime_xxlate_male,
				week_sleeptime_xxlate_female, week_sleeplength_nonage_xless,
				week_sleeplength_nonage_less, week_sleeplength_nonage_health,
				week_sleeplength_nonage_normal, week_sleeplength_nonage_more,
				week_sleeplength_adult_xless, week_sleeplength_adult_less,
				week_sleeplength_adult_health, week_sleeplength_adult_more,
				week_sleeplength_adult_xmore, week_sleeplength_aged_xless,
				week_sleeplength_aged_less, week_sleeplength_aged_health,
				week_sleeplength_aged_more, week_sleeplength_aged_xmore,
				week_getuptime_health_male, week_getuptime_health_female,
				week_getuptime_late_male, week_getuptime_late_female,
				week_getuptime_xlate_male, week_getuptime_xlate_female,
				week_getuptime_xxlate_male, week_getuptime_xxlate_female };
	}

	/**
	 * 睡眠报告分析
	 */
	private void sleepAnalyze(int pos) {
		String sleeptime = sleepMsg.getAverageSleeptime();
		String getuptime = sleepMsg.getAverageUptime();
		int age = PreManager.instance().getUserAge(context);
		Calendar c = Calendar.getInstance();
		// A value above 1000 is taken as a birth year and turned into an age by subtracting it
		// from the current calendar year; smaller values are used as the age directly.
		if (age > 1000) {
			age = c.get(Calendar.YEAR) - age;
		}
		// Empty times or an age of 0 pick no text at all, leaving the id and text fields as they
		// were.
		if (sleeptime != "" && sleeptime != null && getuptime != ""
				&& getuptime != null && age != 0) {
			// Only the codes "01" and "02" select a text group; any other gender value picks no
			// fall-asleep or get-up text, though the sleep-length text below is still picked.
			String sex = PreManager.instance().getUserGender(context);
			// 根据入睡的时间和性别判断
			float sleeptimeHour = SleepUtils.getHours(sleeptime);
			if (sex.equals("01")) {
				if (sleeptimeHour >= 12 && sleeptimeHour < 23) {
					setAnalyseTextID(SLEEP_TAG,
							WeekDocumentID.WEEK_SLEEPTIME_HEALTH_MALE,
							week_sleeptime_health_male);
				} else if (sleeptimeHour >= 23 || sleeptimeHour < 1) {
					setAnalyseTextID(SLEEP_TAG,
							WeekDocumentID.WEEK_SLEEPTIME_LATE_MALE,
							week_sleeptime_late_male);
				} else if (sleeptimeHour >= 1 && sleeptimeHour < 3) {
					setAnalyseTextID(SLEEP_TAG,
							WeekDocumentID.WEEK_SLEEPTIME_XLATE_MALE,
							week_sleeptime_xlate_male);
				} else if (sleeptimeHour >= 3 && sleeptimeHour < 12) {
					setAnalyseTextID(SLEEP_TAG,
							WeekDocumentID.WEEK_SLEEPTIME_XXLATE_MALE,
							week_sleeptime_xxlate_male);
				}
			} else if (sex.equals("02")) {
				if (sleeptimeHour >= 12 && sleeptimeHour < 23) {
					setAnalyseTextID(SLEEP_TAG,
							WeekDocumentID.WEEK_SLEEPTIME_HEALTH_FEMALE,
							week_sleeptime_health_female);
				} else if (sleeptimeHour >= 23 || sleeptimeHour < 1) {
					setAnalyseTextID(SLEEP_TAG,
							WeekDocumentID.WEEK_SLEEPTIME_LATE_FEMALE,
							week_sleeptime_late_female);
				} else if (sleeptimeHour >= 1 && sleeptimeHour < 3) {
					setAnalyseTextID(SLEEP_TAG,
							WeekDocumentID.WEEK_SLEEPTIME_XLATE_FEMALE,
							week_sleeptime_xlate_female);
				} else if (sleeptimeHour >= 3 && sleeptimeHour < 12) {
					setAnalyseTextID(SLEEP_TAG,
							WeekDocumentID.WEEK_SLEEPTIME_XXLATE_FEMALE,
							week_sleeptime_xxlate_female);
				}
			}
			// 根据起床的时间和性别判断
			float getuptimeHour = SleepUtils.getHours(getuptime);
			if (sex.equals("01")) {
				if (getuptimeHour < 8) {
					setAnalyseTextID(GETUP_TAG,
							WeekDocumentID.WEEK_GETUPTIME_HEALTH_MALE,
							week_getuptime_health_male);
				} else if (getuptimeHour >= 8 && getuptimeHour < 9) {
					setAnalyseTextID(GETUP_TAG,
							WeekDocumentID.WEEK_GETUPTIME_LATE_MALE,
							week_getuptime_late_male);
				} else if (getuptimeHour >= 9 && getuptimeHour < 10) {
					setAnalyseTextID(GETUP_TAG,
							WeekDocumentID.WEEK_GETUPTIME_XLATE_MALE,
							week_getuptime_xlate_male);
				} else if (getuptimeHour >= 10) {
					setAnalyseTextID(GETUP_TAG,
							WeekDocumentID.WEEK_GETUPTIME_XXLATE_MALE,
							week_getuptime_xxlate_male);
				}
			} else if (sex.equals("02")) {
				if (getuptimeHour < 8) {
					setAnalyseTextID(GETUP_TAG,
							WeekDocumentID.WEEK_GETUPTIME_HEALTH_FEMALE,
							week_getuptime_health_female);
				} else if (getuptimeHour >= 8 && getuptimeHour < 9) {
					setAnalyseTextID(GETUP_TAG,
							WeekDocumentID.WEEK_GETUPTIME_LATE_FEMALE,
							week_getuptime_late_female);
				} else if (getuptimeHour >= 9 && getuptimeHour < 10) {
					setAnalyseTextID(GETUP_TAG,
							WeekDocumentID.WEEK_GETUPTIME_XLATE_FEMALE,
							week_getuptime_xlate_female);
				} else if (getuptimeHour >= 10) {
					setAnalyseTextID(GETUP_TAG,
							WeekDocumentID.WEEK_GETUPTIME_XXLATE_FEMALE,
							week_getuptime_xxlate_female);
				}
			}
			// 根据年龄和睡眠时长判断（青少年，成人，老人）
			if (age < 18) {
				if (sleeplength < 6) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_NONAGE_XLESS,
							week_sleeplength_nonage_xless);
				} else if (sleeplength >= 6 && sleeplength < 7) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_NONAGE_LESS,
							week_sleeplength_nonage_less);
				} else if (sleeplength >= 7 && sleeplength < 9) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_NONAGE_HEALTH,
							week_sleeplength_nonage_health);
				} else if (sleeplength >= 9 && sleeplength < 10) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_NONAGE_NORMAL,
							week_sleeplength_nonage_normal);
				} else if (sleeplength == 10) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_NONAGE_MORE,
							week_sleeplength_nonage_more);
				}
			} else if (age >= 18 && age < 55) {
				if (sleeplength < 5.5) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_ADULT_XLESS,
							week_sleeplength_adult_xless);
				} else if (sleeplength >= 5.5 && sleeplength < 6.5) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_ADULT_LESS,
							week_sleeplength_adult_less);
				} else if (sleeplength >= 6.5 && sleeplength < 8.5) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_ADULT_HEALTH,
							week_sleeplength_adult_health);
				} else if (sleeplength >= 8.5 && sleeplength < 9.5) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_ADULT_MORE,
							week_sleeplength_adult_more);
				} else if (sleeplength >= 9.5) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_ADULT_XMORE,
							week_sleeplength_adult_xmore);
				}
			} else if (age >= 55) {
				if (sleeplength < 4) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_AGED_XLESS,
							week_sleeplength_aged_xless);
				} else if (sleeplength >= 4 && sleeplength < 5) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_AGED_LESS,
							week_sleeplength_aged_less);
				} else if (sleeplength >= 5 && sleeplength < 7) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_AGED_HEALTH,
							week_sleeplength_aged_health);
				} else if (sleeplength >= 7 && sleeplength < 8) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_AGED_MORE,
							week_sleeplength_aged_more);
				} else if (sleeplength >= 8) {
					setAnalyseTextID(SLEEPLENGTH_TAG,
							WeekDocumentID.WEEK_SLEEPLENGTH_AGED_XMORE,
							week_sleeplength_aged_xmore);
				}
			}
		}
	}
}
