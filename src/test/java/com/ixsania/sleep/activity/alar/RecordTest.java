/*
 * Exercises RecordActivity by holding its record button against Robolectric's shadowed microphone.
 * The takes cover a ten-second clip that is previewed, saved and deleted, takes refused as too
 * short or silent, and a card that cannot be written, which must be reported by toast without any
 * thread crashing. hold() is the shared driver. It snapshots the record folder, long-presses,
 * waits for the on-screen timer in five-second steps, releases with an ACTION_UP touch and returns
 * the single new file. confirm() presses a dialog's positive button and then lets the main looper
 * deliver the click.
 */
package com.ixsania.sleep.activity.alar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixsania.sleep.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RecordTest extends RingtoneCase {

	@Test
	public void holdTenSecondsThenPreviewSaveAndDelete() {
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
		File clip = hold(record, 10);
		assertEquals(View.VISIBLE, record.findViewById(R.id.btn_record_save).getVisibility());
		// 9 * 8000 / 1024 is 70 in integer arithmetic, so at least nine seconds of audio must have
		// been encoded, leaving a second of slack under the ten held.
		assertTrue(AudioTestApp.adtsFrames(clip) >= 9 * 8000 / 1024); // about 8 frames a second

		record.findViewById(R.id.btn_record_start_pause).performClick(); // preview
		// Playback must actually have started before delete is tried, otherwise the refusal below
		// would not be tested.
		waitFor(() -> record.findViewById(R.id.progress_play).getVisibility() == View.VISIBLE);
		// While the preview plays, delete is refused with a toast and the file must survive.
		record.findViewById(R.id.btn_record_delete).performClick();
		assertEquals("正在播放铃声", ShadowToast.getTextOfLatestToast());
		assertTrue(clip.exists());
		record.findViewById(R.id.btn_record_start_pause).performClick(); // pause

		record.findViewById(R.id.btn_record_save).performClick();
		// The save screen is only requested, not built; the shadow hands back the intent so its
		// extras can be checked.
		Intent save = shadowOf(record).getNextStartedActivity();
		assertEquals(SaveAudioActivity.class.getName(), save.getComponent().getClassName());
		assertEquals(clip.getAbsolutePath(), save.getStringExtra("ringtoneName"));
		// The default passed is true, so the assertion proves the extra was set to false rather
		// than left out.
		assertFalse(save.getBooleanExtra("isSendToFriend", true));

		// With playback paused, delete now goes through: the file is removed and the timer label
		// returns to its idle text.
		record.findViewById(R.id.btn_record_delete).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(clip.exists());
		assertEquals("按住开始录音", text(record, R.id.tv_time_duration));
	}

	@Test
	public void tooShortOrSilentTakesAreRefusedAndReset() {
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
		// With 2 seconds, hold() waits for "00:02" only, well under the length the dialog title
		// asks for.
		File clip = hold(record, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("录制铃音应在10-30秒之内，请确认后重新录制！", shadowOf(dialog).getTitle().toString());
		// Confirming the dialog must remove the short take and reset the label, as the next two
		// assertions check.
		confirm(dialog);
		assertFalse(clip.exists());
		assertEquals("按住开始录音", text(record, R.id.tv_time_duration));

		// The replacement source returns no bytes on every read and sleeps 100 ms each time, so
		// the recording thread neither receives audio nor spins.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// ends the take
				}
				return 0; // the microphone is blocked: nothing arrives
			}
		});
		clip = hold(record, 10);
		// A take that read nothing leaves an empty file, which the screen must report as a failed
		// recording.
		assertEquals(0, clip.length());
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("录音失败，请检查是否禁止录音", shadowOf(dialog).getTitle().toString());
		confirm(dialog);
		// After the silent take the save button stays invisible, so nothing can be saved from it.
		assertEquals(View.INVISIBLE, record.findViewById(R.id.btn_record_save).getVisibility());
		assertEquals("按住开始录音", text(record, R.id.tv_time_duration));
	}

	@Test
	public void aCardThatCannotBeWrittenIsToldAndCrashesNothing() throws Exception {
		// Making a plain temp file the parent of the sdcard folder means no folder can ever be
		// created under it, so every write to the card fails.
		File card = File.createTempFile("card", null); // a plain file where the card's folders would be
		ShadowEnvironment.setExternalStorageDirectory(new File(card, "sdcard").toPath());
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Every thread's uncaught exception is collected instead of killing the run, including
		// those of background recording threads; the finally block restores the old handler for
		// later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get(); // first run: a test take
			record.findViewById(R.id.btn_record_start_pause).performLongClick();
			// There is no timer text to wait on here, so the test lets half a second of wall-clock
			// time pass while the looper keeps running.
			long later = System.currentTimeMillis() + 500;
			waitFor(() -> System.currentTimeMillis() > later);
			assertEquals("录音失败，请检查存储卡", ShadowToast.getTextOfLatestToast());
			// The list's string form is "[]" only when no thread threw.
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** Holds the record button until the timer shows the given seconds, releases it, returns the clip. */
	static File hold(RecordActivity record, int seconds) {
		View button = record.findViewById(R.id.btn_record_start_pause);
		recordDir().mkdirs();
		// mkdirs() above makes sure the folder exists, so listFiles() gives a list to diff against
		// rather than null.
		List<File> before = Arrays.asList(recordDir().listFiles());
		button.performLongClick();
		// The timer is awaited every five seconds, capped at the target. For 10 that is "00:05"
		// then "00:10", for 2 just "00:02", and for 12 it is "00:05", "00:10", "00:12".
		for (int s = 0; s < seconds; s += 5) {
			String shown = String.format("00:%02d", Math.min(s + 5, seconds));
			waitFor(() -> text(record, R.id.tv_time_duration).equals(shown));
		}
		// Releasing is a touch event rather than a click, so an ACTION_UP is dispatched directly
		// to the button.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The button becomes clickable again once the take has been handled, which marks the new
		// file as complete.
		waitFor(() -> button.isClickable());
		List<File> clips = new ArrayList<File>(Arrays.asList(recordDir().listFiles()));
		clips.removeAll(before);
		// Exactly one file must be new since the snapshot; a second file would mean an extra take
		// was written.
		assertEquals(1, clips.size());
		return clips.get(0);
	}

	static String text(RecordActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void confirm(AlertDialog dialog) {
		// BUTTON_POSITIVE is the confirming button of each of the alert dialogs this file checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(); // the dialog hands the click on through its handler
	}
}
