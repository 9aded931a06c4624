/*
 * Draws the view's drawable cropped to a centred circle, optionally ringed by a border set through
 * the border_width and border_color attributes. onDraw calls getBitmap to turn the drawable into a
 * bitmap, but only when the drawable changes. It then maps that bitmap through a BitmapShader
 * whose matrix scales it to cover the circle's diameter and centres it, and fills a circle with
 * that shader. The border is drawn afterwards as a stroke that lies just inside the outer radius.
 */
package com.ixsania.sleep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片按中心裁剪成圆形，外圈可画一道边框（border_width、border_color）
 */
public class CircleImageView extends ImageView {

	private int borderWidth = 0;
	private int borderColor = Color.WHITE;

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	// 上次取到位图的图片，图片不变时不重新生成位图
	private Drawable lastDrawable;
	private Bitmap bitmap;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(
				R.styleable.CircleImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_border_color,
				Color.WHITE);
		a.recycle();
		// Stroke style makes the border draw as a ring rather than a filled disc.
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn without a drawable, or when padding leaves no content area.
		if (drawable == null || width <= 0 || height <= 0) {
			return;
		}
		// Rebuilds the bitmap only for a new drawable, or when the previous attempt produced none.
		if (drawable != lastDrawable || bitmap == null) {
			lastDrawable = drawable;
			bitmap = getBitmap(drawable, width, height);
		}
		if (bitmap == null) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = Math.min(width, height) / 2f;

		// 按中心裁剪：短边铺满圆的直径
		float size = radius * 2;
		// Taking the larger ratio makes the shorter bitmap side equal the diameter. Example: a
		// 200x100 bitmap in a circle of radius 50 gives max(100/200, 100/100) = 1.0, so the
		// 100-pixel height fills the circle and 50 pixels are cropped on each side horizontally.
		float scale = Math.max(size / bitmap.getWidth(), size
				/ bitmap.getHeight());
		shaderMatrix.reset();
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy
				- bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		bitmapPaint.setShader(shader);
		// The image circle is shrunk by the full border width, so the image lies entirely inside
		// the border ring.
		canvas.drawCircle(cx, cy, radius - borderWidth, bitmapPaint);

		if (borderWidth > 0) {
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			// A stroke is centred on its path, so radius - borderWidth/2 places the ring between
			// radius - borderWidth and radius. Its inner edge meets the image's edge exactly.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}

	private Bitmap getBitmap(Drawable drawable, int width, int height) {
		// Uses the drawable's own bitmap directly when it has one.
		if (drawable instanceof BitmapDrawable
				&& ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable with no positive intrinsic size is rendered at the view's content width and
		// height instead.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth()
				: width;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable
				.getIntrinsicHeight() : height;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(c);
		return b;
	}
}
