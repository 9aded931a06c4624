/*
 * Drives PublishAudioActivity under Robolectric through a full round. A saved clip is published,
 * played and deleted on the server, and then a local clip is deleted. A second test checks that
 * publishing without a network is refused and that a failed upload ends in an error dialog. Both
 * tests first register a user and save clips through the RingtoneCase helpers, so the local list
 * is filled from the record_audio table. Rows are found by title with row(), which advances the
 * main looper through rows(). Dialogs and toasts are then read back through Robolectric shadows in
 * the order the screen shows them.
 */
package com.ixsania.sleep.activity.alar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.utils.ProgressUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class PublishAudioTest extends RingtoneCase {

	@Test
	public void publishPlayAndDeleteOnTheServerThenDeleteALocalClip() throws Exception {
		register("pub_amy", "Amy");
		save("晨曦", false);
		save("午后", false);
		PublishAudioActivity publish = Robolectric.buildActivity(PublishAudioActivity.class).setup().get();
		ListView local = publish.findViewById(R.id.lv_publish_record);
		ListView published = publish.findViewById(R.id.lv_publish_current);
		waitFor(() -> rows(local).size() == 2);
		View clip = row(local, "晨曦");
		// savedClips() orders by id, so index 0 is the first clip saved (晨曦), and column 1 is its
		// path on the card, later compared with the uploaded bytes.
		String path = savedClips()[0][1];

		clip.findViewById(R.id.ib_publish).performClick();
		// The click only posts work; rows() idles the main looper for 200 ms so the mobile-network
		// dialog is showing before it is read.
		rows(local);
		Dialog mobile = ShadowDialog.getLatestDialog();
		assertEquals("当前为手机网络继续播放/下载铃音将会消耗流量", text(mobile, R.id.tv_message));
		mobile.findViewById(R.id.btn_close).performClick(); // 继续
		// The upload is a server round trip, so the test polls until the published list holds one
		// entry instead of checking at once.
		waitFor(() -> published.getAdapter().getCount() == 1);
		assertEquals("上传铃音成功", ShadowToast.getTextOfLatestToast());
		RingtoneInfo info = (RingtoneInfo) published.getAdapter().getItem(0);
		assertEquals("晨曦", info.title);
		// The server must serve the exact bytes of the local file, and the cover URL must serve
		// something non-empty.
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), fetch(info.file_url));
		assertTrue(fetch(info.themePicString).length > 0);

		row(published, "晨曦").findViewById(R.id.ib_item_play).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MyPlayDialog);
		ShadowDialog.getLatestDialog().dismiss();
		// The long click is handed straight to the listener with position 0 and id 0, which match
		// the only published item.
		published.getOnItemLongClickListener().onItemLongClick(published, row(published, "晨曦"), 0, 0);
		Dialog delete = ShadowDialog.getLatestDialog();
		assertEquals("是否删除发布的铃声", text(delete, R.id.alert_message));
		delete.findViewById(R.id.btn_delete).performClick();
		waitFor(() -> published.getAdapter().getCount() == 0);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());

		// The local list still has both clips after the server-side delete, so 午后 is found by
		// title here.
		row(local, "午后").findViewById(R.id.layout_image_local).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MyPlayDialog);
		ShadowDialog.getLatestDialog().dismiss();
		row(local, "午后").performLongClick();
		// Idling again lets the delete dialog opened by the long click appear before its button is
		// pressed.
		rows(local);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Both the list and the record_audio table must drop to one row, so the delete reaches the
		// database as well as the view.
		assertEquals(1, rows(local).size());
		assertEquals(1, savedClips().length);
	}

	@Test
	public void publishNeedsANetworkAndAFailedUploadSaysSo() throws Exception {
		register("pub_bob", "Bob");
		save("夜曲", false);
		PublishAudioActivity publish = Robolectric.buildActivity(PublishAudioActivity.class).setup().get();
		ListView local = publish.findViewById(R.id.lv_publish_record);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how Robolectric reports no connection, which the screen must
		// answer with a toast and no upload.
		shadowOf(cm).setActiveNetworkInfo(null);
		row(local, "夜曲").findViewById(R.id.ib_publish).performClick();
		rows(local);
		assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Without its cover file the upload is expected to fail, which drives the error dialog
		// checked below.
		new File(savedClips()[0][3]).delete(); // the cover is gone from the card
		row(local, "夜曲").findViewById(R.id.ib_publish).performClick(); // on wifi: no question asked
		// The polling ends once the latest dialog has a btn_ok, meaning the failure dialog has
		// replaced whatever was shown during the upload.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
		Dialog failed = ShadowDialog.getLatestDialog();
		assertEquals("上传失败，请确认网络后重新上传。", text(failed, R.id.alert_message));
		failed.findViewById(R.id.btn_ok).performClick();
		assertFalse(failed.isShowing());
		// After the failure no ProgressUtils dialog may be left showing among all dialogs shown so
		// far.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressUtils && d.isShowing()));
		assertEquals(0, ((ListView) publish.findViewById(R.id.lv_publish_current)).getAdapter().getCount());
	}

	/**
	 * Only the list's laid-out children are scanned, so a row scrolled off screen counts as
	 * missing. Local and published rows use different title views, so tv_audio_title is tried
	 * first and tv_title is the fallback. The error message carries the row count to help tell an
	 * empty list from a wrong title.
	 */
	static View row(ListView list, String title) {
		List<View> rows = rows(list);
		for (View row : rows) {
			TextView t = row.findViewById(row.findViewById(R.id.tv_audio_title) != null ? R.id.tv_audio_title : R.id.tv_title);
			if (t.getText().toString().equals(title)) {
				return row;
			}
		}
		throw new AssertionError("no row " + title + " in " + rows.size() + " rows");
	}

	/**
	 * Throws NullPointerException if the dialog has no view with that id, which fails the test at
	 * the read.
	 */
	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
