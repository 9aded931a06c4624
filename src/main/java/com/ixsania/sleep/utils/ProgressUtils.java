/*
 * Shows a modal waiting dialog whose image spins while it is open. The rotation is loaded once in
 * the constructor, started in show() after the window appears and cleared in dismiss() before the
 * window closes, so callers only need show, setMessage and dismiss.
 */
package com.ixsania.sleep.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsania.sleep.R;

/**
 * 加载中的对话框：旋转的图标和一行提示文字。
 */
public class ProgressUtils extends Dialog {

	private ImageView iv_progress;
	private TextView tv_message;
	private Animation animation;

	public ProgressUtils(Context context) {
		super(context, R.style.MyProDialog);
		setContentView(R.layout.progress_dialog);
		iv_progress = findViewById(R.id.wait);
		tv_message = findViewById(R.id.tv_message);
		animation = AnimationUtils.loadAnimation(context, R.anim.cus_progress_rotate);
		// Outside touches no longer close the dialog; the cancelable state is left at the Dialog
		// default.
		setCanceledOnTouchOutside(false);
	}

	/** 设置提示文字 */
	public void setMessage(String message) {
		tv_message.setText(message);
		// The text line becomes visible as soon as any message is set, even an empty one.
		tv_message.setVisibility(View.VISIBLE);
	}

	@Override
	public void show() {
		super.show();
		iv_progress.startAnimation(animation);
	}

	@Override
	public void dismiss() {
		iv_progress.clearAnimation();
		super.dismiss();
	}
}
