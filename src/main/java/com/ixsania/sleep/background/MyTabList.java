/*
 * Enum constants naming columns of the day and sleep_data tables.
 */
package com.ixsania.sleep.background;

/**
 * day 表和 sleep_data 表的列名
 */
public class MyTabList {

	/**
	 * Covers only the day columns that code reaches through constants; the rest are written as
	 * string literals.
	 */
	public enum TableDay {
		DATE("date"), STARTTIME("starttime"), ENDTIME("endtime"), RECORD_STATE("record_state"), ISUPLOAD("isupload");

		private String column;

		private TableDay(String column) {
			this.column = column;
		}

		public String getColumn() {
			return column;
		}
	}

	public enum TableSleepData {
		DATE("date"), TIME("time"), X("x"), Y("y"), Z("z");

		private String column;

		private TableSleepData(String column) {
			this.column = column;
		}

		public String getColumn() {
			return column;
		}
	}
}
