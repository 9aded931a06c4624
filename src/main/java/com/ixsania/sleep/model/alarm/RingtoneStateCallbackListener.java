package com.ixsania.sleep.model.alarm;

public interface RingtoneStateCallbackListener {
	/**
	 * The item type is passed as an int.
	 */
	void setPlayItem(int type);
}
