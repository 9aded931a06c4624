/*
 * Loads an image from the uri extra at reduced size, rotates camera photos by the given degree,
 * and hands the result to CropImageView, which fits it into the view and lets the user drag a crop
 * frame over it. On save, the activity asks the view for the bitmap under the frame, writes it as
 * a JPEG to the cache directory and returns its path; dismiss returns RESULT_CANCELED. The view
 * keeps the image and the frame as view-coordinate rectangles and maps the frame back to bitmap
 * pixels only when cropping.
 */
package com.ixsania.sleep.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.utils.ToastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片裁剪：显示传入的图片（uri），拖动裁剪框选择区域，保存后把裁剪出的 JPEG 路径
 * 以 cropImagePath 返回（RESULT_OK）。拍照得到的图片（photoFromCamera 为 1）按
 * readPictureDegree 旋转摆正；index 为 1 时裁剪框为正方形。
 */
public class CropImageUI extends BaseActivity {

	// 读入图片的最大边长
	private static final int MAX_SIDE = 1280;

	private CropImageView cropImg;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_cropimage);
		cropImg = (CropImageView) findViewById(R.id.cropImg);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.dismiss).setOnClickListener(this);

		Intent intent = getIntent();
		int degree = intent.getIntExtra("readPictureDegree", 0);
		// A missing index extra counts as 1, so the frame is square by default.
		cropImg.setSquare(intent.getIntExtra("index", 1) == 1);
		String uri = intent.getStringExtra("uri");
		bitmap = uri == null ? null : loadBitmap(Uri.parse(uri));
		// 只有拍照的图片需要按照片方向旋转
		if (MyApplication.instance().photoFromCamera == 1) {
			// Reset right away so that a later image not taken with the camera is not rotated
			// because of a stale flag.
			MyApplication.instance().photoFromCamera = 0;
			if (bitmap != null && degree != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
		}
		if (bitmap == null) {
			ToastManager.getInstance(this).show("图片读取失败");
			finish();
			return;
		}
		cropImg.setBitmap(bitmap);
	}

	private Bitmap loadBitmap(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass decodes bounds only, so no pixels are allocated; the stream is opened
			// again because this read used it up.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sample = 1;
			// Doubles the sample size until both sides fit: a 4000×3000 image goes through 1 and 2
			// to sample 4 and is decoded at about 1000×750.
			while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap b = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.save:
			Bitmap cropped = cropImg.getCroppedBitmap();
			File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				ToastManager.getInstance(this).show("图片保存失败");
				// On a write failure the activity stays open so the user can try again.
				break;
			}
			Intent data = new Intent();
			data.putExtra("cropImagePath", file.getAbsolutePath());
			setResult(RESULT_OK, data);
			finish();
			break;
		case R.id.dismiss:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 显示图片和可拖动的裁剪框
	 */
	public static class CropImageView extends View {

		private Bitmap mBitmap;
		private boolean mSquare = true;
		// 图片在控件中的显示区域和裁剪框（控件坐标）
		private RectF mImageRect = new RectF();
		private RectF mCropRect = new RectF();
		private float mLastX, mLastY;
		private Paint mFramePaint = new Paint();
		private Paint mShadePaint = new Paint();

		public CropImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mFramePaint.setColor(Color.WHITE);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(3);
			mShadePaint.setColor(0x99000000);
		}

		public void setSquare(boolean square) {
			mSquare = square;
		}

		public void setBitmap(Bitmap bitmap) {
			mBitmap = bitmap;
			// May run before layout, while the size is 0; layoutRects then does nothing, and
			// onSizeChanged lays out later.
			layoutRects(getWidth(), getHeight());
			invalidate();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			layoutRects(w, h);
		}

		private void layoutRects(int w, int h) {
			if (mBitmap == null || w == 0 || h == 0) {
				return;
			}
			// Fits the whole bitmap and centres it. A 1000×750 bitmap in a 1080×1920 view scales
			// by 1.08 to 1080×810 and sits 555 px from the top; the square frame is 80% of the
			// shorter side, 648 px.
			float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
			float iw = mBitmap.getWidth() * scale, ih = mBitmap.getHeight() * scale;
			mImageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
			if (mSquare) {
				float side = Math.min(iw, ih) * 0.8f;
				mCropRect.set(mImageRect.centerX() - side / 2, mImageRect.centerY() - side / 2,
						mImageRect.centerX() + side / 2, mImageRect.centerY() + side / 2);
			} else {
				// The frame covers the whole image here, so the drag clamp in onTouchEvent leaves
				// it no room to move.
				mCropRect.set(mImageRect);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBitmap == null) {
				return;
			}
			canvas.drawBitmap(mBitmap, null, mImageRect, null);
			// Four bands darken everything outside the frame, and the frame outline is then drawn
			// on top.
			canvas.drawRect(0, 0, getWidth(), mCropRect.top, mShadePaint);
			canvas.drawRect(0, mCropRect.bottom, getWidth(), getHeight(), mShadePaint);
			canvas.drawRect(0, mCropRect.top, mCropRect.left, mCropRect.bottom, mShadePaint);
			canvas.drawRect(mCropRect.right, mCropRect.top, getWidth(), mCropRect.bottom, mShadePaint);
			canvas.drawRect(mCropRect, mFramePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				// 拖动裁剪框，不超出图片
				float dx = event.getX() - mLastX, dy = event.getY() - mLastY;
				// Limits the move so the frame stays inside the image: with 20 px left between the
				// frame and the image's right edge, a 50 px drag to the right moves only 20.
				dx = Math.max(mImageRect.left - mCropRect.left, Math.min(mImageRect.right - mCropRect.right, dx));
				dy = Math.max(mImageRect.top - mCropRect.top, Math.min(mImageRect.bottom - mCropRect.bottom, dy));
				mCropRect.offset(dx, dy);
				mLastX = event.getX();
				mLastY = event.getY();
				invalidate();
				return true;
			}
			return super.onTouchEvent(event);
		}

		/** 裁剪框对应的图片部分；控件还没有大小时取图片中间 */
		public Bitmap getCroppedBitmap() {
			int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
			Rect src;
			// A zero width means layout never ran and no frame exists; in that case a centred
			// square of the shorter side, or the whole bitmap, is cut instead.
			if (mImageRect.width() > 0) {
				// View-to-bitmap factor: a 1000 px wide bitmap shown 1080 wide gives about 0.926,
				// so a frame 216 px from the image's left edge starts at pixel 200.
				float scale = bw / mImageRect.width();
				int left = Math.round((mCropRect.left - mImageRect.left) * scale);
				int top = Math.round((mCropRect.top - mImageRect.top) * scale);
				// Clamped to the bitmap because rounding can push an edge one pixel past it.
				src = new Rect(Math.max(0, left), Math.max(0, top),
						Math.min(bw, left + Math.round(mCropRect.width() * scale)),
						Math.min(bh, top + Math.round(mCropRect.height() * scale)));
			} else if (mSquare) {
				int side = Math.min(bw, bh);
				src = new Rect((bw - side) / 2, (bh - side) / 2, (bw + side) / 2, (bh + side) / 2);
			} else {
				src = new Rect(0, 0, bw, bh);
			}
			return Bitmap.createBitmap(mBitmap, src.left, src.top, src.width(), src.height());
		}
	}
}
