/*
 * Reports whether the device's default Bluetooth adapter exists and is enabled.
 */
package com.ixsania.sleep.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * 蓝牙状态
 */
public class BluetoothUtil {

	/** 手机有蓝牙并且已打开 */
	public static boolean bluetoothIsOn(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on devices without Bluetooth.
		return adapter != null && adapter.isEnabled();
	}
}
