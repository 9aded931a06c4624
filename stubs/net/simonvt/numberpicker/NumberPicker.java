/*
 * Stand-in for SimonVT's NumberPicker backport (net.simonvt.numberpicker), which is not served.
 * That library is a copy of the platform picker for old Android versions, so this is the
 * platform's android.widget.NumberPicker under the library's name; setMinValue, setMaxValue,
 * setValue and getValue are the platform's.
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
