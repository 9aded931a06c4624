package com.ixsania.sleep.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.ixsania.sleep.Constant;
import com.ixsania.sleep.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import net.simonvt.numberpicker.NumberPicker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Small steps the tests of the start, main and settings screens share. */
final class Main {

	/** Starts the screen, then the screen it opens, as the app would. */
	static Activity startNext(Class<? extends Activity> first) throws Exception {
		Robolectric.buildActivity(first).setup();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
	}

	/** Taps the bed or wake row, turns the number picker to the time and confirms. */
	static void pickTime(Activity setTime, int row, int hour, int minute) {
		setTime.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.hourPicker)).setValue(hour);
		((NumberPicker) dialog.findViewById(R.id.minutePicker)).setValue(minute);
		dialog.findViewById(R.id.timepicker_submit).performClick();
	}

	/** Posts a form to one of the local server's calls and returns the reply. */
	static String post(String call, String form) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Constant.serverUrl() + "/orangesleep/" + call
					+ ".php").openConnection();
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes("UTF-8"));
			try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8")) {
				return s.useDelimiter("\\A").next();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static final EMCallBack IGNORE = new EMCallBack() {
		public void onSuccess() {
		}

		public void onError(int code, String message) {
		}

		public void onProgress(int progress, String status) {
		}
	};

	/** A page of the local server, e.g. a user's web profile. */
	static String get(String path) {
		try (InputStream in = new URL(Constant.serverUrl() + path).openStream();
				Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private Main() {
	}
}
