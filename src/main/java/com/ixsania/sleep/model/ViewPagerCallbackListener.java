/*
 * Callback that receives a sleep date and a direction string for changing pages.
 */
package com.ixsania.sleep.model;

public interface ViewPagerCallbackListener {
	void setSleepDate(String date);
	void setViewPagerCurrentPage(String direction);
}
