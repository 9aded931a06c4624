/*
 * Checks SaveAudioActivity. With a title and a cover it stores the clip in record_audio,
 * broadcasts the save and opens the publish screen. Without both, it refuses by toast and stores
 * nothing until they are given, and a send-to-friend save then opens SendAudioEditActivity. open()
 * starts the screen with the same two extras RecordActivity puts on its save intent.
 */
package com.ixsania.sleep.activity.alar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ixsania.sleep.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SaveAudioTest extends RingtoneCase {

	@Test
	public void titleAndCoverSaveTheClipThenOpenPublish() throws Exception {
		File clip = clip(15);
		SaveAudioActivity save = open(clip, false);
		((EditText) save.findViewById(R.id.et_title_edit)).setText("起床啦");
		pickCover(save);
		save.findViewById(R.id.btn_save).performClick();

		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		String[] row = savedClip();
		assertEquals("起床啦", row[0]);
		// The stored file is named with the "ly" prefix rather than the take's own name.
		assertTrue(new File(row[1]).getName().startsWith("ly"));
		assertTrue(new File(row[1]).length() > 0);
		// The delta of 128 equals one AAC frame of 1024 samples at 8000 a second, so the stored
		// duration of a 15-second clip may differ from 15000 ms by at most one frame.
		assertEquals(15000, Integer.parseInt(row[2]), 128);
		assertTrue(new File(row[3]).length() > 0);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.audio.save.AUDIO_SUCCESS".equals(i.getAction())));
		started(PublishAudioActivity.class);
		assertTrue(save.isFinishing());
	}

	@Test
	public void titleAndCoverAreBothRequiredAndARefusalKeepsTheClip() throws Exception {
		File clip = clip(12);
		SaveAudioActivity save = open(clip, true);
		save.findViewById(R.id.btn_save).performClick();
		assertEquals("铃音标题或铃音图片不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) save.findViewById(R.id.et_title_edit)).setText("早安");
		save.findViewById(R.id.btn_save).performClick();
		assertEquals("铃音标题或铃音图片不能为空", ShadowToast.getTextOfLatestToast());
		// Neither refusal may leave a row behind.
		assertEquals(null, savedClip());

		pickCover(save);
		save.findViewById(R.id.btn_save).performClick();
		String[] row = savedClip();
		assertTrue("the saved clip is on the card", new File(row[1]).length() > 0);
		// Like the first test, a 12-second clip must store 12000 within one 128 ms frame.
		assertEquals(12000, Integer.parseInt(row[2]), 128);
		started(SendAudioEditActivity.class);
	}

	private static SaveAudioActivity open(File clip, boolean sendToFriend) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SaveAudioActivity.class)
				.putExtra("ringtoneName", clip.getAbsolutePath()).putExtra("isSendToFriend", sendToFriend);
		return Robolectric.buildActivity(SaveAudioActivity.class, intent).setup().get();
	}
}
