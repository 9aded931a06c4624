package com.ixsania.sleep.activity.alar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixsania.sleep.R;
import com.ixsania.sleep.net.SleepNet;
import com.sinaapp.bashell.VoAACEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Small fixtures for the ringtone tests: a recorded clip, a cover picture, a friendship. */
final class Clips {

	/** A clip as RecordActivity leaves it: seconds of 8 kHz mono AAC in the record folder. */
	static File clip(int seconds) throws IOException {
		RecordTest.RECORD_DIR.mkdirs();
		File file = new File(RecordTest.RECORD_DIR, "take_" + System.nanoTime() + ".aac");
		VoAACEncoder encoder = new VoAACEncoder();
		encoder.Init(8000, 44100, (short) 1, (short) 1);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(encoder.Enc(new byte[seconds * 16000]));
		}
		return file;
	}

	/** Picks a cover the way SaveAudioActivity asks: gallery, then the crop screen's result. */
	static void pickCover(Activity save) throws IOException {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover_" + System.nanoTime() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		save.findViewById(R.id.iv_add_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_storage).performClick();
		Intent gallery = shadowOf(save).getNextStartedActivityForResult().intent;
		shadowOf(save).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = shadowOf(save).getNextStartedActivityForResult().intent;
		shadowOf(save).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("cropImagePath", picture.getPath()));
	}

	/** Makes two accounts friends on the server through the app's own client (request, then accept). */
	static void befriend(String a, String b) throws IOException {
		SleepNet net = SleepNet.instance();
		net.addDeleteFriend(RuntimeEnvironment.getApplication(), a, b, "2");
		net.addDeleteFriend(RuntimeEnvironment.getApplication(), b, a, "3");
	}
}
