/*
 * Mutable pair of start and end timestamps held as longs; both stay zero until set, and no
 * ordering between them is enforced.
 */
package com.ixsania.sleep.model;

public class JudgeObject{

	private long judgeStarttime;
	private long judgeEndtime;
	
	public long getJudgeStarttime() {
		return judgeStarttime;
	}
	public void setJudgeStarttime(long judgeStarttime) {
		this.judgeStarttime = judgeStarttime;
	}
	public long getJudgeEndtime() {
		return judgeEndtime;
	}
	public void setJudgeEndtime(long judgeEndtime) {
		this.judgeEndtime = judgeEndtime;
	}
}
