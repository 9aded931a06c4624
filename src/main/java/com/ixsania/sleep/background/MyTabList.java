package com.ixsania.sleep.background;

/**
 * day 表和 sleep_data 表的列名
 */
public class MyTabList {

	public enum TableDay {
		DATE("date"), STARTTIME("starttime"), ENDTIME("endtime"), RECORD_STATE("record_state"), ISUPLOAD("isupload");

		private String cloumn;

		private TableDay(String cloumn) {
			this.cloumn = cloumn;
		}

		public String getCloumn() {
			return cloumn;
		}
	}

	public enum TableSleepData {
		DATE("date"), TIME("time"), X("x"), Y("y"), Z("z");

		private String cloumn;

		private TableSleepData(String cloumn) {
			this.cloumn = cloumn;
		}

		public String getCloumn() {
			return cloumn;
		}
	}
}
