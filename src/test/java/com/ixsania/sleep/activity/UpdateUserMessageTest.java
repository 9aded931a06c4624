/*
 * Drives the profile editor end to end against the test server: loading the profile, changing the
 * avatar, and adding, replacing and deleting photo-wall pictures. It also covers failed uploads,
 * the field editors and log-out. The static helpers are shared with other tests. editor() opens
 * the screen and waits for its server replies, and dialog buttons are pressed through click().
 * Image flows go through pickFromGallery() or takePhoto(), which both hand the started crop screen
 * to crop() and deliver its result back, so an image is always cut square before the editor
 * uploads it. Server state is then checked with post() and wall().
 */
package com.ixsania.sleep.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChat;
import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.crop.CropImageUI;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.QiNiuUploadTool;
import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateUserMessageTest extends AppTest {

	/** The profile editor, opened as PersonalFragment's btn_message opens it, with its server replies in. */
	static Activity editor() {
		// The screen fills itself from asynchronous replies, so callers get it only once the
		// nickname is shown and the gallery has at least its add tile.
		Activity a = Robolectric.buildActivity(UpdateUserMessageActivity.class).setup().get();
		waitFor(() -> ((TextView) a.findViewById(R.id.tv_nickname)).length() > 0 && gallery(a).getChildCount() > 0);
		return a;
	}

	static LinearLayout gallery(Activity a) {
		return (LinearLayout) a.findViewById(R.id.galleryLinearLayout);
	}

	static void writeImage(File file, int color) throws Exception {
		// Parent folders are created first because the camera path and cache locations may not
		// exist yet in the test file system.
		file.getParentFile().mkdirs();
		// A 40 by 30 bitmap is deliberately not square, so crop() can tell the crop screen cut it
		// square.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Uploads a file to the server's store as the app's QiNiuUploadTool does, under a token for the user. */
	static void upload(String userId, String key, File file) throws Exception {
		// The server hands out an upload token per user, and the store accepts the file only under
		// that token.
		String token = post("get_upload_token", "my_int_id", userId).getString("token");
		ResponseInfo[] info = new ResponseInfo[1];
		QiNiuUploadTool.getInstance().uploadFile(file, key, token, (k, i, r) -> info[0] = i, null);
		// The upload reports through its completion callback on another thread, so the one-slot
		// array carries the response out and the helper waits until it is filled.
		waitFor(() -> info[0] != null);
		assertTrue(info[0].toString(), info[0].isOK());
	}

	static void click(int id) {
		// The latest dialog is the action sheet the last tap opened, so its buttons are found
		// there by id.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Answers the gallery pick with a small image, then saves the crop screen that opens. */
	static void pickFromGallery(Activity a) throws Exception {
		click(R.id.btn_storage);
		// Taking the started-for-result intent also removes it, so the next read sees whatever the
		// result handler starts next.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File image = new File(a.getCacheDir(), "gallery.png");
		writeImage(image, Color.BLUE);
		// A RESULT_OK reply whose data is a file: URI of the written image stands in for the
		// user's choice in the gallery.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		crop(a);
	}

	/** The device's media scanner, which MediaStore.scanFile asks about the camera's file: address. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Returns a bundle whose stream extra is a file: URI for the path passed in arg; the other
		 * provider methods return empty values.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The camera writes the photo where the screen asked, then the crop screen is saved. */
	static void takePhoto(Activity a) throws Exception {
		// The provider is registered under the "media" authority so the scan the screen asks for
		// after a camera shot is answered.
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
		click(R.id.btn_camera);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The photo is written to the path the screen gave the camera before the OK result
		// arrives, just as a camera app writes before returning.
		writeImage(new File(PreManager.instance().getPhotoPathString(a)), Color.RED);
		// The camera's reply carries no data; the screen has to read the photo from the path it
		// chose itself.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		crop(a);
	}

	private static void crop(Activity a) {
		// The crop screen may be started after background work, so this waits for it instead of
		// reading the started intent at once.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent cropIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CropImageUI.class.getName(), cropIntent.getComponent().getClassName());
		Activity crop = Robolectric.buildActivity(CropImageUI.class, cropIntent).setup().get();
		crop.findViewById(R.id.save).performClick();
		assertTrue(crop.isFinishing());
		BitmapFactory.Options cropped = new BitmapFactory.Options();
		cropped.inJustDecodeBounds = true; // the avatar and the photos are cut square
		// Decoding only the bounds reads the saved crop's size without loading its pixels; for
		// example a 40 by 30 input must come out as an N by N square.
		BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("cropImagePath"), cropped);
		assertTrue(cropped.outWidth > 0 && cropped.outWidth == cropped.outHeight);
		// Handing the crop screen's own result code and intent to the editor finishes the flow the
		// way the system would deliver them.
		shadowOf(a).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	static JSONArray wall(String id) throws Exception {
		return post("get_picture_wall", "my_int_id", id).getJSONArray("picture_list");
	}

	@Test
	public void showsMyProfileFromTheServer() throws Exception {
		String id = register("uum_ann", "Ann");
		// Gender is shown from the stored preference rather than the server, so the test stores it
		// locally before opening the screen.
		PreManager.instance().saveUserGender(RuntimeEnvironment.getApplication(), "02");
		post("update_user_info", "my_int_id", id, "my_int_age", "1990", "my_int_occupation", "200000002");
		Activity a = editor();
		assertEquals("Ann", ((TextView) a.findViewById(R.id.tv_nickname)).getText().toString());
		assertEquals("女", ((TextView) a.findViewById(R.id.tv_gender)).getText().toString());
		// The server keeps the birth year and the screen shows an age, which is this year minus
		// 1990.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1990),
				((TextView) a.findViewById(R.id.tv_age)).getText().toString());
		assertEquals("金融", ((TextView) a.findViewById(R.id.tv_occupation)).getText().toString());
	}

	@Test
	public void changeTheAvatarFromTheGallery() throws Exception {
		String id = register("uum_bob", "Bob");
		Activity a = editor();
		a.findViewById(R.id.layout_head_icon).performClick();
		pickFromGallery(a);
		// The success toast comes after the file upload and the profile update, so waiting on it
		// orders the avatar and server checks after both.
		waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
		ImageView avatar = (ImageView) a.findViewById(R.id.iv_user_icon);
		waitFor(() -> avatar.getDrawable() != null); // the new avatar, loaded from the server
		String key = post("get_user_info", "target_int_id", id).getString("profile_key");
		// Avatar keys are built under the user's id folder with the id again as the file-name
		// prefix.
		assertTrue(key, key.startsWith("user/avatar/" + id + "/" + id + "_"));
		assertEquals(key, PreManager.instance().getUserProfileKey(a));
	}

	@Test
	public void photoWallAddReplaceDelete() throws Exception {
		String id = register("uum_cat", "Cat");
		Activity a = editor();
		// An empty wall still shows one child, the add tile, whose view id is 10.
		assertEquals(1, gallery(a).getChildCount()); // only the add tile
		a.findViewById(10).performClick();
		pickFromGallery(a);
		waitFor(() -> gallery(a).getChildCount() == 2);
		ImageView photo = (ImageView) gallery(a).getChildAt(1).findViewById(R.id.gallery_image);
		waitFor(() -> photo.getDrawable() != null); // its thumbnail, loaded from the server
		String added = wall(id).getJSONObject(0).getString("attachment_key");
		assertTrue(added, added.startsWith("user/photo/" + id + "/"));

		gallery(a).getChildAt(1).performClick(); // the photo: replace it with a camera shot
		takePhoto(a);
		// A replacement stores a new key in the same wall slot, so the test waits until slot 0's
		// key differs from the first one.
		waitFor(() -> {
			try {
				return !wall(id).getJSONObject(0).getString("attachment_key").equals(added);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		gallery(a).getChildAt(1).performClick();
		click(R.id.btn_delete);
		// After deleting the only photo, just the add tile is left.
		waitFor(() -> gallery(a).getChildCount() == 1);
		assertEquals(0, wall(id).length());
	}

	@Test
	public void fullWallHasNoAddTileAndDeletesThePhotoTapped() throws Exception {
		String id = register("uum_dan", "Dan");
		Activity first = editor();
		first.findViewById(10).performClick();
		pickFromGallery(first);
		waitFor(() -> gallery(first).getChildCount() == 2);
		String key = wall(id).getJSONObject(0).getString("attachment_key");
		// One photo added through the screen plus seven extra server saves of the same key fills
		// the wall to eight.
		for (int i = 0; i < 7; i++) {
			post("save_picture_wall", "my_int_id", id, "photo_key", key);
		}
		// The eighth entry's pid is kept so the test can prove later that exactly that picture was
		// removed.
		String lastPid = wall(id).getJSONObject(7).getString("pid");

		Activity a = editor();
		// With eight photos the gallery holds eight children and no add tile, and the right-hand
		// button shows instead.
		assertEquals(8, gallery(a).getChildCount());
		assertEquals(null, a.findViewById(10));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ib_right).getVisibility());
		gallery(a).getChildAt(7).performClick();
		click(R.id.btn_delete);
		// Deleting one of eight photos brings the add tile back, so the child count stays at
		// eight: seven photos plus the tile.
		waitFor(() -> gallery(a).getChildCount() == 8 && a.findViewById(10) != null);
		JSONArray left = wall(id);
		assertEquals(7, left.length());
		for (int i = 0; i < left.length(); i++) {
			assertFalse(lastPid.equals(left.getJSONObject(i).getString("pid")));
		}
	}

	@Test
	public void aGalleryPictureIsNotTurnedLikeAnEarlierCameraPhoto() throws Exception {
		register("uum_gus", "Gus");
		Activity a = editor();
		// The scanner provider is needed before the camera result arrives, because the screen asks
		// it about the photo's path.
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
		a.findViewById(R.id.layout_head_icon).performClick();
		click(R.id.btn_camera);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		File photo = new File(PreManager.instance().getPhotoPathString(a));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The EXIF orientation marks the JPEG as taken turned by 90 degrees, and the crop intent
		// must carry that as readPictureDegree.
		ExifInterface exif = new ExifInterface(photo.getPath()); // taken with the phone turned
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		assertEquals(90, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("readPictureDegree", -1));

		// The first crop screen is never finished, and the same file now comes from the gallery,
		// whose crop intent must carry 0 and not the earlier 90.
		a.findViewById(R.id.layout_head_icon).performClick(); // that crop left, a gallery picture instead
		click(R.id.btn_storage);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(0, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("readPictureDegree", -1));
	}

	@Test
	public void failedUploadsCloseTheProgressAndSaySo() throws Exception {
		register("uum_hal", "Hal");
		Activity a = editor();
		a.findViewById(R.id.layout_head_icon).performClick();
		// With the server down even the upload token cannot be fetched, so the failure comes
		// before any file is sent.
		withServerDown(() -> { // no upload token
			try {
				pickFromGallery(a);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			waitFor(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		a.findViewById(R.id.layout_head_icon).performClick();
		// Here the pick runs with the server up, so the token is obtained, and only the file
		// upload afterwards runs against a down server.
		pickFromGallery(a);
		withServerDown(() -> waitFor(() -> "头像上传失败".equals(ShadowToast.getTextOfLatestToast()))); // the file upload
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The add tile takes the same path for a wall photo, and its failure toast must also close
		// the progress dialog.
		a.findViewById(10).performClick();
		pickFromGallery(a);
		withServerDown(() -> waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void fieldsOpenTheirEditors() {
		register("uum_eve", "Eve");
		PreManager.instance().saveUserGender(RuntimeEnvironment.getApplication(), "01");
		Activity a = editor();
		a.findViewById(R.id.layout_gender).performClick();
		// Each field row opens its editor with a different extra, which tells that editor which
		// field it is changing.
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("isUpdateGender", false));
		a.findViewById(R.id.layout_age).performClick();
		assertEquals("01", shadowOf(a).getNextStartedActivity().getStringExtra("gender_update"));
		a.findViewById(R.id.layout_occupation).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("isUpdateOccupation", false));
	}

	@Test
	public void logOutClearsTheLoginAndChatThenOpensMain() {
		register("uum_fay", "Fay");
		assertTrue(EMChat.getInstance().isLoggedIn());
		Activity a = editor();
		a.findViewById(R.id.btn_person_exit).performClick();
		// Log-out clears the stored user id to an empty string and the login flag, as well as the
		// chat login.
		assertFalse(PreManager.instance().getIsLogin(a));
		assertEquals("", PreManager.instance().getUserId(a));
		assertFalse(EMChat.getInstance().isLoggedIn());
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
