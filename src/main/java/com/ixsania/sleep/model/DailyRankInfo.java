/*
 * Serializable holder for one day's sleep ranking figures, all kept as strings that default to
 * empty.
 */
package com.ixsania.sleep.model;

import java.io.Serializable;

public class DailyRankInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String total_number = "";
	public String number_rank = "";
	public String defeat_percentage = "";
	public String average_sleep ="";
}
