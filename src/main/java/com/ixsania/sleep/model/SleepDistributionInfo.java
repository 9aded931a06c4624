package com.ixsania.sleep.model;

/**
 * 睡眠分布图上的一个点：时间（毫秒）和该时段的加速度变化量
 */
public class SleepDistributionInfo {
	private long time;
	private float accelerate_value;

	public SleepDistributionInfo(long time, float accelerate_value) {
		this.time = time;
		this.accelerate_value = accelerate_value;
	}

	public long getTime() {
		return time;
	}

	public float getAccelerate_value() {
		return accelerate_value;
	}
}
