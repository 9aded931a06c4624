package com.ixsania.sleep.activity.alar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.Constant;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.net.SleepNet;
import com.ixsania.sleep.utils.HttpUtils;
import com.sinaapp.bashell.VoAACEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Base of the ringtone tests: the app on a phone-sized device with SD card and microphone, and small fixtures. */
@Config(application = AudioTestApp.class, qualifiers = "w411dp-h891dp")
public abstract class RingtoneCase extends AppTest {

	/** Where RecordActivity puts its takes (the card is new for each test). */
	static File recordDir() {
		return new File(Environment.getExternalStorageDirectory(), "xiangcheng/Audio/download");
	}

	/** A clip as RecordActivity leaves it: seconds of 8 kHz mono AAC in the record folder. */
	static File clip(int seconds) throws IOException {
		recordDir().mkdirs();
		File file = new File(recordDir(), "take_" + System.nanoTime() + ".aac");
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

	/** Saves a new 12 s clip with a title and a cover through SaveAudioActivity; returns that screen. */
	static SaveAudioActivity save(String title, boolean sendToFriend) throws IOException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveAudioActivity.class)
				.putExtra("ringtoneName", clip(12).getAbsolutePath()).putExtra("isSendToFriend", sendToFriend);
		SaveAudioActivity save = Robolectric.buildActivity(SaveAudioActivity.class, intent).setup().get();
		((EditText) save.findViewById(R.id.et_title_edit)).setText(title);
		pickCover(save);
		save.findViewById(R.id.btn_save).performClick();
		return save;
	}

	/** Lets the main looper's clock run on (delayed posts, list layout) and returns the list's rows. */
	static List<View> rows(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	/** The file a URL on the local server serves. */
	static byte[] fetch(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Waits until the app starts the given screen (earlier starts are passed over); returns its intent. */
	static Intent started(Class<?> screen) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** A call to the local server, as the app's client sends it; returns the reply. */
	static JSONObject post(String endpoint, String... args) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.length; i += 2) {
			params.add(new BasicNameValuePair(args[i], args[i + 1]));
		}
		return new JSONObject(new HttpUtils().doPost(Constant.serverUrl() + "/orangesleep/" + endpoint + ".php", params));
	}

	/** The friend chosen to wake, as the ranking list and the home page set it before SendAudioActivity. */
	static void chooseFriend(String id, String nickname) {
		FriendsNearbyInfo friend = new FriendsNearbyInfo();
		friend.int_id = id;
		friend.nickname = nickname;
		friend.profile = "";
		MyApplication.instance().setCurrentSendFriend(friend);
	}

	/** SendAudioEditActivity for the clip just saved, as SaveAudio opens it when sending to a friend. */
	static SendAudioEditActivity editor(String friend) {
		chooseFriend(friend, "Kim");
		return Robolectric.buildActivity(SendAudioEditActivity.class, started(SendAudioEditActivity.class))
				.setup().get();
	}

	/** The logged-in user saves a clip and sends it to a friend through SendAudioEditActivity. */
	static void sendTo(String friend, String title, boolean mystical) throws IOException {
		save(title, true);
		SendAudioEditActivity edit = editor(friend);
		if (mystical) {
			edit.findViewById(R.id.layout_audio_mystical).performClick();
		}
		edit.findViewById(R.id.btn_send).performClick();
		started(ExclusiveActivity.class);
	}

	/** Makes two accounts friends on the server through the app's own client (request, then accept). */
	static void befriend(String a, String b) throws IOException {
		SleepNet net = SleepNet.instance();
		net.addDeleteFriend(RuntimeEnvironment.getApplication(), a, b, "2");
		net.addDeleteFriend(RuntimeEnvironment.getApplication(), b, a, "3");
	}

	/** title, path, duration and cover of the only record_audio row, or null */
	static String[] savedClip() {
		String[][] rows = savedClips();
		assertTrue(rows.length <= 1);
		return rows.length == 0 ? null : rows[0];
	}

	/** title, path, duration and cover of each record_audio row */
	static String[][] savedClips() {
		try (Cursor c = MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT AudioTitle, AudioLocalPath, AudioDuration, AudioThemePic FROM record_audio ORDER BY id", null)) {
			String[][] rows = new String[c.getCount()][];
			for (int i = 0; c.moveToNext(); i++) {
				rows[i] = new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) };
			}
			return rows;
		}
	}
}
