/*
 * Plain data holder for one sleep_data sample: the save time in milliseconds, the record date it
 * belongs to, and the mean x, y, z acceleration, read and written only through its getters and
 * setters.
 */
package com.ixsania.sleep.background;

/**
 * sleep_data 表中的一条加速度采样
 */
public class SleepData {
	private long time;
	private String date;
	private float x;
	private float y;
	private float z;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
	}
}
