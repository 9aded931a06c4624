package com.ixsania.sleep.model.alarm;

public interface RingtoneStateCallbackListener {
	/**
	 * The tapped row's position in the list is passed.
	 */
	void setPlayItem(int position);
}
