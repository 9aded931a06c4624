/*
 * Sets a time through the app's hour and minute picker dialog, which uses the simonvt NumberPicker
 * widget.
 */
package com.ixsania.sleep.main;

import android.app.Activity;
import android.app.Dialog;

import com.ixsania.sleep.R;

import net.simonvt.numberpicker.NumberPicker;

import org.robolectric.shadows.ShadowDialog;

/** Small steps the tests of the start, main and settings screens share. */
final class Main {

	/** Taps the bed or wake row, turns the number picker to the time and confirms. */
	static void pickTime(Activity setTime, int row, int hour, int minute) {
		setTime.findViewById(row).performClick();
		// The dialog the row tap opened is the latest one ShadowDialog tracks.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(hour);
		((NumberPicker) dialog.findViewById(R.id.minutePicker)).setValue(minute);
		dialog.findViewById(R.id.timepicker_submit).performClick();
	}

	private Main() {
	}
}
