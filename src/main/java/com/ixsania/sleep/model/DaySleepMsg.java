package com.ixsania.sleep.model;

/**
 * 日视图中的一页：记录日期（yyyy-MM-dd）和分析详情是否展开
 */
public class DaySleepMsg {
	private String date;
	public boolean isShowDetail = false;

	public DaySleepMsg(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public boolean getShowDetail() {
		return isShowDetail;
	}

	public void setShowDetail(boolean isShowDetail) {
		this.isShowDetail = isShowDetail;
	}

	@Override
	public String toString() {
		return date;
	}
}
