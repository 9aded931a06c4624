package com.ixsania.sleep.activity.alar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.background.MyDatabaseHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(application = AudioTestApp.class)
public class SaveAudioTest extends AppTest {

	@Test
	public void titleAndCoverSaveTheClipThenOpenPublish() throws Exception {
		File clip = Clips.clip(15);
		SaveAudioActivity save = open(clip, false);
		((EditText) save.findViewById(R.id.et_title_edit)).setText("起床啦");
		Clips.pickCover(save);
		save.findViewById(R.id.btn_save).performClick();

		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		String[] row = savedClip();
		assertEquals("起床啦", row[0]);
		assertTrue(new File(row[1]).getName().startsWith("ly"));
		assertTrue(new File(row[1]).length() > 0);
		assertEquals(15000, Integer.parseInt(row[2]), 128);
		assertTrue(new File(row[3]).length() > 0);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.audio.save.AUDIO_SUCCESS".equals(i.getAction())));
		assertEquals(PublishAudioActivity.class.getName(),
				shadowOf(save).getNextStartedActivity().getComponent().getClassName());
		assertTrue(save.isFinishing());
	}

	@Test
	public void titleAndCoverAreBothRequiredAndARefusalKeepsTheClip() throws Exception {
		File clip = Clips.clip(12);
		SaveAudioActivity save = open(clip, true);
		save.findViewById(R.id.btn_save).performClick();
		assertEquals("铃音标题或铃音图片不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) save.findViewById(R.id.et_title_edit)).setText("早安");
		save.findViewById(R.id.btn_save).performClick();
		assertEquals("铃音标题或铃音图片不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(null, savedClip());

		Clips.pickCover(save);
		save.findViewById(R.id.btn_save).performClick();
		String[] row = savedClip();
		assertTrue("the saved clip is on the card", new File(row[1]).length() > 0);
		assertEquals(12000, Integer.parseInt(row[2]), 128);
		Intent send = shadowOf(save).getNextStartedActivity();
		assertEquals(SendAudioEditActivity.class.getName(), send.getComponent().getClassName());
	}

	private static SaveAudioActivity open(File clip, boolean sendToFriend) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveAudioActivity.class)
				.putExtra("ringtoneName", clip.getAbsolutePath()).putExtra("isSendToFriend", sendToFriend);
		return Robolectric.buildActivity(SaveAudioActivity.class, intent).setup().get();
	}

	/** title, path, duration and cover of the only record_audio row, or null */
	static String[] savedClip() {
		try (Cursor c = MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT AudioTitle, AudioLocalPath, AudioDuration, AudioThemePic FROM record_audio", null)) {
			if (!c.moveToFirst()) {
				return null;
			}
			assertEquals(1, c.getCount());
			return new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) };
		}
	}
}
