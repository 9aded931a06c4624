/*
 * Constants 0 through 30, one for each pairing of a weekly measure with a grade. Bedtime and
 * wake-up time are graded by lateness and split by sex, and sleep length is graded within an age
 * band; the numbers run without gaps.
 */
package com.ixsania.sleep.utils;

/**
 * 周分析文本所在的数组在 WeekPagerAdapter.documents 中的位置，是文本ID的文档部分。
 */
public class WeekDocumentID {
	/**
	 * Bedtime codes alternate within each lateness grade: an even code is the male entry and the
	 * next odd code is the female one.
	 */
	public static final int WEEK_SLEEPTIME_HEALTH_MALE = 0;
	public static final int WEEK_SLEEPTIME_HEALTH_FEMALE = 1;
	public static final int WEEK_SLEEPTIME_LATE_MALE = 2;
	public static final int WEEK_SLEEPTIME_LATE_FEMALE = 3;
	public static final int WEEK_SLEEPTIME_XLATE_MALE = 4;
	public static final int WEEK_SLEEPTIME_XLATE_FEMALE = 5;
	public static final int WEEK_SLEEPTIME_XXLATE_MALE = 6;
	public static final int WEEK_SLEEPTIME_XXLATE_FEMALE = 7;
	/**
	 * Sleep length takes five codes per age band; the nonage band has a NORMAL grade between
	 * HEALTH and MORE and no XMORE.
	 */
	public static final int WEEK_SLEEPLENGTH_NONAGE_XLESS = 8;
	public static final int WEEK_SLEEPLENGTH_NONAGE_LESS = 9;
	public static final int WEEK_SLEEPLENGTH_NONAGE_HEALTH = 10;
	public static final int WEEK_SLEEPLENGTH_NONAGE_NORMAL = 11;
	public static final int WEEK_SLEEPLENGTH_NONAGE_MORE = 12;
	public static final int WEEK_SLEEPLENGTH_ADULT_XLESS = 13;
	public static final int WEEK_SLEEPLENGTH_ADULT_LESS = 14;
	public static final int WEEK_SLEEPLENGTH_ADULT_HEALTH = 15;
	public static final int WEEK_SLEEPLENGTH_ADULT_MORE = 16;
	public static final int WEEK_SLEEPLENGTH_ADULT_XMORE = 17;
	public static final int WEEK_SLEEPLENGTH_AGED_XLESS = 18;
	public static final int WEEK_SLEEPLENGTH_AGED_LESS = 19;
	public static final int WEEK_SLEEPLENGTH_AGED_HEALTH = 20;
	public static final int WEEK_SLEEPLENGTH_AGED_MORE = 21;
	public static final int WEEK_SLEEPLENGTH_AGED_XMORE = 22;
	/**
	 * Wake-up codes repeat the bedtime layout shifted by 23, so a bedtime code plus 23 gives the
	 * matching wake-up code, e.g. 3 (late, female) becomes 26.
	 */
	public static final int WEEK_GETUPTIME_HEALTH_MALE = 23;
	public static final int WEEK_GETUPTIME_HEALTH_FEMALE = 24;
	public static final int WEEK_GETUPTIME_LATE_MALE = 25;
	public static final int WEEK_GETUPTIME_LATE_FEMALE = 26;
	public static final int WEEK_GETUPTIME_XLATE_MALE = 27;
	public static final int WEEK_GETUPTIME_XLATE_FEMALE = 28;
	public static final int WEEK_GETUPTIME_XXLATE_MALE = 29;
	public static final int WEEK_GETUPTIME_XXLATE_FEMALE = 30;
}
