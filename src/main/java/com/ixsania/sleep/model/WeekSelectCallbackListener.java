/*
 * Callback receiving the index of the selected week entry.
 */
package com.ixsania.sleep.model;

public interface WeekSelectCallbackListener {
	void select(int index);
}
