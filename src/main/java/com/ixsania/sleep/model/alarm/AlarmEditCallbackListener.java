/*
 * Callback to edit or delete the alarm at a position, given its on flag as an int.
 */
package com.ixsania.sleep.model.alarm;

public interface AlarmEditCallbackListener {
	void editAlarm(int isOn,int alarmPosition);
    void deleteAlarm(int isOn,int alarmPosition);
}
