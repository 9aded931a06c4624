/*
 * Value object for one night from the day table: recognised sleep and wake times, durations,
 * acceleration values, the distribution list, the edit and upload flags, and the record state.
 * Most setters are package-private, so code in the background package fills it while the UI reads
 * through public getters. In a fresh object, starttime and endtime hold the current settings, the
 * other strings hold "" and the list is empty, so nothing starts out null.
 */
package com.ixsania.sleep.background;

import android.text.TextUtils;

import com.ixsania.sleep.model.SleepDistributionInfo;

import java.util.ArrayList;

/**
 * day 表中一晚的记录。没有查到数据时设置时间取当前设置，其余为空。
 */
public class SleepResult {
	private String date = "";
	private String sleeptime = "";
	private String uptime = "";
	private String sleepLength = "";
	private String healthSleep = "";
	private String starttime;
	private String endtime;
	private float sleep_acce;
	private float getup_acce;
	/**
	 * Starts empty rather than null, so callers can iterate over it before setInfoList runs.
	 */
	private ArrayList<SleepDistributionInfo> infoList = new ArrayList<SleepDistributionInfo>();
	private String update = "";
	private String isupload = "";
	private String orgsleeptime = "";
	private String orguptime = "";
	private String recordState = "";
	private float maxacce;

	/**
	 * Formats the static SleepInfo minutes through DataUtils.minuteToTime, so the values reflect
	 * the settings at construction time and not later changes.
	 */
	public SleepResult() {
		starttime = DataUtils.minuteToTime(SleepInfo.SET_STARTTIME);
		endtime = DataUtils.minuteToTime(SleepInfo.SET_ENDTIME);
	}

	public String getDate() {
		return date;
	}

	void setDate(String date) {
		this.date = date;
	}

	public String getSleeptime() {
		return sleeptime;
	}

	void setSleeptime(String sleeptime) {
		this.sleeptime = sleeptime;
	}

	public String getUptime() {
		return uptime;
	}

	void setUptime(String uptime) {
		this.uptime = uptime;
	}

	/** 睡眠时长，分钟 */
	public String getSleepLength() {
		return sleepLength;
	}

	public void setSleepLength(String sleepLength) {
		this.sleepLength = sleepLength;
	}

	/** 健康睡眠时长，分钟 */
	public String getHealthSleep() {
		return healthSleep;
	}

	public void setHealthSleep(String healthSleep) {
		this.healthSleep = healthSleep;
	}

	/** 设置的入睡时间 HH:mm */
	public String getStarttime() {
		return starttime;
	}

	void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	/** 设置的起床时间 HH:mm */
	public String getEndtime() {
		return endtime;
	}

	void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public float getSleep_acce() {
		return sleep_acce;
	}

	void setSleep_acce(float sleep_acce) {
		this.sleep_acce = sleep_acce;
	}

	public float getGetup_acce() {
		return getup_acce;
	}

	void setGetup_acce(float getup_acce) {
		this.getup_acce = getup_acce;
	}

	public ArrayList<SleepDistributionInfo> getInfoList() {
		return infoList;
	}

	void setInfoList(ArrayList<SleepDistributionInfo> infoList) {
		this.infoList = infoList;
	}

	/** ischange："1" 表示用户改过入睡或起床时间 */
	public String getUpdate() {
		return update;
	}

	void setUpdate(String update) {
		this.update = update;
	}

	String getIsupload() {
		return isupload;
	}

	void setIsupload(String isupload) {
		this.isupload = isupload;
	}

	/** 入睡和起床时间都有，可以算时长 */
	public boolean hasBothTimes() {
		// TextUtils.isEmpty treats null and "" alike, so a missing time of either kind gives
		// false.
		return !TextUtils.isEmpty(sleeptime) && !TextUtils.isEmpty(uptime);
	}

	/** 原始判断时间存在且被用户改过 */
	public boolean haveUpdate() {
		// Without both originals nothing counts as edited. For example, originals 23:10 and 06:50
		// with sleeptime now 23:30 give true, and unchanged times give false.
		if (TextUtils.isEmpty(orgsleeptime) || TextUtils.isEmpty(orguptime)) {
			return false;
		}
		return !orgsleeptime.equals(sleeptime) || !orguptime.equals(uptime);
	}

	public String getOrgsleeptime() {
		return orgsleeptime;
	}

	void setOrgsleeptime(String orgsleeptime) {
		this.orgsleeptime = orgsleeptime;
	}

	public String getOrguptime() {
		return orguptime;
	}

	void setOrguptime(String orguptime) {
		this.orguptime = orguptime;
	}

	String getRecordState() {
		return recordState;
	}

	void setRecordState(String recordState) {
		this.recordState = recordState;
	}

	public float getMaxacce() {
		return maxacce;
	}

	public void setMaxacce(float maxacce) {
		this.maxacce = maxacce;
	}
}
