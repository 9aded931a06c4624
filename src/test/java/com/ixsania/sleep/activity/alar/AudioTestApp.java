/*
 * Wraps the application with a fake device for ringtone tests: a mounted SD card, a microphone
 * source, and a media player that takes its durations from ADTS files on disk.
 */
package com.ixsania.sleep.activity.alar;

import android.os.Environment;

import com.ixsania.sleep.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app with a device around it for the ringtone tests (use with @Config(application = AudioTestApp.class)):
 * a mounted SD card, a microphone that delivers 8 kHz 16-bit PCM at the real rate, and a media player
 * that opens existing ADTS files and reports their real length (frames x 1024 samples at 8 kHz).
 */
public class AudioTestApp extends MyApplication {

	@Override
	public void onCreate() {
		// These shadows are set before super.onCreate so they are in place when the application's
		// own startup runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				try {
					// At 8 kHz and 2 bytes per sample, 16000 bytes make a second, so a 3200-byte
					// read sleeps 200 ms.
					Thread.sleep(size * 1000L / 16000);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = offset; i < offset + size; i++) {
					// The bytes follow a repeating, non-constant pattern, so recordings are not
					// silence.
					buffer[i] = (byte) (i * 7);
				}
				return size;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String name = ReflectionHelpers.getField(source, "dataSource");
			File file = new File(name.replaceFirst("^file://", ""));
			int frames = adtsFrames(file);
			// Each frame is 1024 samples at 8 kHz, so for example 10 frames give 10240000 / 8000 =
			// 1280 ms; a file with no frames gets no media info.
			return frames > 0 ? new MediaInfo(frames * 1024 * 1000 / 8000, 0) : null;
		});
		super.onCreate();
	}

	/** Number of ADTS frames in the file, 0 if it is missing, empty or not ADTS. */
	static int adtsFrames(File file) {
		if (!file.isFile()) {
			return 0;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] data = in.readAllBytes();
			int frames = 0;
			// Walking stops at fewer than 7 bytes left or at a frame start whose first byte is not
			// 0xFF; a last frame counts as soon as its 7-byte header is present.
			for (int at = 0; at + 7 <= data.length && (data[at] & 0xFF) == 0xFF; frames++) {
				// The 13-bit frame length spans bytes 3 to 5; bytes 00 20 00 give (0x20 << 3) =
				// 256.
				int length = ((data[at + 3] & 0x03) << 11) | ((data[at + 4] & 0xFF) << 3) | ((data[at + 5] & 0xE0) >> 5);
				// A length below the header size would never move past this frame, so it ends the
				// walk.
				if (length < 7) {
					break;
				}
				at += length;
			}
			return frames;
		} catch (IOException e) {
			return 0;
		}
	}
}
