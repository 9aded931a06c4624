/*
 * Checks, while a night is still being recorded, whether the samples stored so far already hold a
 * sleep followed by a detected wake-up of at least two hours, using the same analysis as the final
 * judgement.
 */
package com.ixsania.sleep.background;

import android.content.Context;

import com.ixsania.sleep.utils.PreManager;

/**
 * 记录还在进行时，看已有的采样里是否已经有一段完整的睡眠并且之后起床了。
 */
public class AnalyzeData {

	/** 至少睡了这么多分钟才算昨晚的睡眠 */
	static final long MIN_SLEEP_MINUTES = 120;

	public static boolean haveSleep(Context context, String date, long t1, long t2) {
		PreManager.instance().saveAnalysisState(context, "0");
		try {
			JudgFuction.Night night = JudgFuction.analyze(JudgFuction.loadSamples(context, date, t1, t2), 0);
			return night.found && night.wakeFound
					&& night.upTime - night.sleepTime >= MIN_SLEEP_MINUTES * 60 * 1000L;
		} finally {
			// Placed in finally so the analysis flag returns to "1" even when loading or analysing
			// throws.
			PreManager.instance().saveAnalysisState(context, "1");
		}
	}
}
