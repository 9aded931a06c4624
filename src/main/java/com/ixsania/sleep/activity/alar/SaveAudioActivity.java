/*
 * Lets the user give a new recording a title and a cover picture, then saves it and moves on to
 * the next screen. Tapping the picture opens a bottom dialog that starts the camera or the
 * gallery, and either result is sent to CropImageUI. The cropped image comes back as a path, is
 * loaded into `bitmap`, and sets isUploadCover. Saving needs both a title and that flag. It writes
 * the cover as a JPEG, renames the audio file, reads its length, adds a row to record_audio and
 * broadcasts a success action. It then opens either SendAudioEditActivity or PublishAudioActivity
 * and finishes.
 */
package com.ixsania.sleep.activity.alar;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.crop.CropImageUI;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.RecordAudioInfo;
import com.ixsania.sleep.utils.FileUtil;
import com.ixsania.sleep.utils.PicUtil;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.SleepUtils;
import com.ixsania.sleep.utils.ToastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveAudioActivity extends BaseActivity {

	/**
	 * Request codes that tell apart the three results onActivityResult handles: camera 0, gallery
	 * 1, crop 2.
	 */
	private static final int RESULT_CAMERA_IMAGE = 0;
	private static int RESULT_LOAD_IMAGE = 1;
	private static int RESULT_CROP_PHOTO = 2;

	private String ringtoneName;
	private ImageView iv_add_pic;
	private EditText et_title_edit;
	private boolean isSendToFriend;

	/**
	 * Path of the cover JPEG written on save; it stays the empty string until a save with a cover
	 * happens.
	 */
	private String themePicNameString = "";
	private String myIntId;

	MyDialog picSelectDialog;
	/**
	 * The camera output file, as a path and as a file Uri.
	 */
	private String g_filename;
	private Uri g_imageUri;
	/**
	 * Becomes true only after a crop returns a bitmap that decodes; save refuses to go on while it
	 * is false.
	 */
	private boolean isUploadCover = false;
	private Bitmap bitmap;
	/**
	 * EXIF rotation in degrees, handed to the crop screen.
	 */
	private int readPictureDegree = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_audio);

		final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Name of the recorded audio, later passed to FileUtil.renameFile.
		ringtoneName = extras.getString("ringtoneName");
		isSendToFriend = extras.getBoolean("isSendToFriend");
		myIntId = PreManager.instance().getUserId(this);

		initView();
	}

	private void initView() {
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		iv_add_pic = (ImageView) findViewById(R.id.iv_add_pic);
		iv_add_pic.setOnClickListener(this);
		et_title_edit = (EditText) findViewById(R.id.et_title_edit);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_return: {
			onBackPressed();
			break;
		}

		case R.id.btn_save: {
			if (isUploadCover) {

				// If the picture directory is unset, the save click does nothing and shows no
				// message.
				if (MyApplication.XIANGCHENG_AUDIO_PIC_PATH == null) {
					return;
				}
				// The name carries the value of SleepUtils.getSystemCurrentTime(), giving
				// cover<time>.jpg under the picture directory.
				themePicNameString = MyApplication.XIANGCHENG_AUDIO_PIC_PATH
						+ "cover" + SleepUtils.getSystemCurrentTime() + ".jpg";

				// 保存图片
				if (bitmap != null) {
					// Written at roughly 100 KB or less by compressBmpToFile.
					compressBmpToFile(bitmap, new File(themePicNameString));
				}
			}

			// The cover file has already been written at this point, so an empty title stops the
			// save but leaves that file on disk.
			String newName = et_title_edit.getText().toString();
			if (TextUtils.isEmpty(newName) || !isUploadCover) {
				ToastManager.getInstance(this).show("铃音标题或铃音图片不能为空");
				return;
			}
			// The returned path is used for both the duration lookup and the database row.
			String renameFile = FileUtil.renameFile(ringtoneName, "ly"
					+ SleepUtils.getSystemCurrentTime() + ".aac");
			MyDatabaseHelper helper = MyDatabaseHelper.getInstance(this);
			SQLiteDatabase db = helper.getWritableDatabase();
			AudioDAO audioDAO = new AudioDAO(db, "record_audio");

			String dateString = SleepUtils.getFormatedDateTime("yyyy-MM-dd",
					System.currentTimeMillis());
			// MediaPlayer.create returns null when the file can't be prepared, which leaves the
			// duration at 0. getDuration gives milliseconds. The player is released at once
			// because only the length is needed.
			MediaPlayer player = MediaPlayer.create(this,
					Uri.fromFile(new File(renameFile)));
			int duration = 0;
			if (player != null) {
				duration = player.getDuration();
				player.release();
			}

			AudioDAO.SaveRecordAudioClass mSaveRecordAudioClass = new AudioDAO.SaveRecordAudioClass();
			mSaveRecordAudioClass.userId = myIntId;
			mSaveRecordAudioClass.AudioTitle = newName;
			mSaveRecordAudioClass.AudioRecordDate = dateString;
			mSaveRecordAudioClass.AudioDuration = duration;
			mSaveRecordAudioClass.AudioThemePic = themePicNameString;
			mSaveRecordAudioClass.AudioLocalPath = renameFile;
			audioDAO.saveRecordInfo(mSaveRecordAudioClass);
			ToastManager.getInstance(this).show("保存成功");
			Intent intent = new Intent();
			// Lets receivers registered for this action react to the new recording.
			intent.setAction("com.audio.save.AUDIO_SUCCESS");
			sendBroadcast(intent);

			// Passes the saved fields to SendAudioEditActivity as the "audio" extra; otherwise it
			// goes to PublishAudioActivity.
			if (isSendToFriend) {
				RecordAudioInfo mRecordAudioInfo = new RecordAudioInfo();
				mRecordAudioInfo.userId = myIntId;
				mRecordAudioInfo.title = newName;
				mRecordAudioInfo.ThemePicpath = themePicNameString;
				mRecordAudioInfo.path = renameFile;
				Intent intent2 = new Intent(SaveAudioActivity.this,
						SendAudioEditActivity.class);
				intent2.putExtra("audio", mRecordAudioInfo);
				startActivity(intent2);
			} else {
				startActivity(new Intent(SaveAudioActivity.this,
						PublishAudioActivity.class));
			}
			finish();
			break;
		}
		case R.id.iv_add_pic: {
			showPopupWindow();

			break;
		}
		}

	}

	private void showPopupWindow() {
		// The dialog and its listeners are built on first use only, and the same dialog is shown
		// again later.
		if (picSelectDialog == null) {
			picSelectDialog = new MyDialog(this, 0, 0,
					R.layout.popupwindow_get_pic_select, R.style.bottom_animation,
					Gravity.BOTTOM, 0.96f, 0);
			picSelectDialog.setCanceledOnTouchOutside(false);
			EditText view = (EditText) picSelectDialog.findViewById(R.id.et_search);
			Button btn_camera = (Button) picSelectDialog
					.findViewById(R.id.btn_camera);
			Button btn_storage = (Button) picSelectDialog
					.findViewById(R.id.btn_storage);
			Button btn_cancel = (Button) picSelectDialog
					.findViewById(R.id.btn_cancel);

			btn_camera.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getImgByCamera();
				}
			});
			btn_storage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getImgByStorage();
				}
			});
			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					picSelectDialog.cancel();
				}
			});
		}
		picSelectDialog.show();

	}

	public void getImgByCamera() {

		// The photo goes to the public DCIM folder, named after the user id. Any old file is
		// deleted and an empty one created for the camera to fill.
		String userId = PreManager.instance().getUserId(this);
		File path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		final File outputImage = new File(path, userId + ".jpg");

		try {
			if (outputImage.exists()) {
				outputImage.delete();
			}
			outputImage.createNewFile();
		} catch (IOException e) {

			e.printStackTrace();
		}

		g_filename = outputImage.getPath();
		g_imageUri = Uri.fromFile(outputImage);
		// onActivityResult and startPhotoZoom read this stored path back from PreManager rather
		// than from g_filename.
		PreManager.instance().savePhotoPathString(SaveAudioActivity.this,
				g_filename);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, g_imageUri);
		startActivityForResult(intent, RESULT_CAMERA_IMAGE);
		picSelectDialog.cancel();

	}

	public void getImgByStorage() {
		// Opens a picker for images on external storage; the chosen content Uri comes back in
		// data.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, RESULT_LOAD_IMAGE);
		picSelectDialog.cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results that are not OK are ignored, and super.onActivityResult is skipped for them as
		// well.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == RESULT_CAMERA_IMAGE
					&& resultCode == Activity.RESULT_OK) {
				// photoFromCamera is set to 1 only on the camera path.
				MyApplication.instance().photoFromCamera = 1;
				startPhotoZoom(Uri.fromFile(new File(PreManager.instance()
						.getPhotoPathString(SaveAudioActivity.this))));
			} else if (requestCode == RESULT_LOAD_IMAGE
					&& resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();
				startPhotoZoom(selectedImage);
			} else if (requestCode == RESULT_CROP_PHOTO
					&& resultCode == Activity.RESULT_OK) {
				// The crop screen returns its file path under "cropImagePath". The preview and
				// isUploadCover change only when that file decodes.
				bitmap = null;
				String path = data.getStringExtra("cropImagePath");
				bitmap = PicUtil.getBitmap(path);
				if (bitmap != null) {
					iv_add_pic.setImageBitmap(bitmap);
					isUploadCover = true;
				}

			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Decodes in two passes. The first reads only the size, and the second decodes with a sample
	 * size aimed at about 100x100, so the full image is never loaded.
	 */
	public Bitmap getSmallBitmap(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = calculateInSampleSize(options, 100, 100);
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(filePath, options);
		if (bm == null) {
			bm = null;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		}
		return bm;
	}

	/**
	 * Takes the larger of the rounded width and height ratios so both sides end up near or below
	 * the target. For example, 1000x600 against 100x100 gives ratios 10 and 6, so 10 is returned.
	 * BitmapFactory then rounds that down to a power of two, 8.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;

		if (width > reqWidth || height > reqHeight) {
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);

			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}
		return inSampleSize;
	}

	/**
	 * 把bitmap压缩成JPEG后写入文件
	 */
	public void compressBmpToFile(Bitmap bmp, File file) {

		// Starts at quality 100 and lowers it by 10 until the JPEG is at most 100 KB by integer
		// division. For example, 300 KB at 100 tries 90, then 80, and so on. Each pass re-encodes
		// from the original bitmap.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			options -= 10;// 每次都减少10
			bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		try {
			// Write errors are printed and swallowed, so the caller gets no sign that the file was
			// not written.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startPhotoZoom(Uri uri) {
		// The rotation is read from the camera path stored in PreManager, not from uri, whichever
		// source called this method.
		readPictureDegree = readPictureDegree(PreManager.instance()
				.getPhotoPathString(this));
		Intent mIntent = new Intent(getBaseContext(), CropImageUI.class);
		mIntent.putExtra("readPictureDegree", readPictureDegree);
		mIntent.putExtra("index", 1);
		mIntent.putExtra("uri", uri.toString());
		startActivityForResult(mIntent, RESULT_CROP_PHOTO);
	}

	/**
	 * Turns the EXIF orientation into clockwise degrees: 90, 180 or 270. Any other value, or a
	 * file that can't be read, gives 0.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

}
