package com.ixsania.sleep.model;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;

/**
 * 通用对话框：构造时即加载布局，调用者可在show()之前查找其中的控件。
 */
public class MyDialog extends Dialog {

	private Window window;
	/** 对话框的布局 */
	public View view;

	/**
	 * @param x 窗口x偏移
	 * @param y 窗口y偏移
	 * @param layoutResId 窗口的布局文件
	 * @param animationStyle 设置动画，0为不设置
	 * @param gravityId 显示位置
	 * @param width 宽占屏幕的比例，0为自适应
	 * @param height 高占屏幕的比例，0为自适应
	 */
	public MyDialog(Context context, int x, int y, int layoutResId, int animationStyle, int gravityId, float width, float height) {
		super(context, R.style.MyDialogStyle);
		// 无标题，须在加入布局之前设置
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		window = this.getWindow();
		LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);

		// 获得布局文件并加入窗体
		view = LayoutInflater.from(context).inflate(layoutResId, null);
		window.setContentView(view);

		// 设置动画
		if (animationStyle != 0)
			window.setWindowAnimations(animationStyle);
		// 设置宽高
		if (width == 0 && height != 0) {
			window.setLayout(LayoutParams.WRAP_CONTENT, (int) (BaseActivity.getScreenHeight() * height));
		} else if (width != 0 && height == 0) {
			window.setLayout((int) (BaseActivity.getScreenWidth() * width), LayoutParams.WRAP_CONTENT);
		} else if (width != 0 && height != 0) {
			window.setLayout((int) (BaseActivity.getScreenWidth() * width), (int) (BaseActivity.getScreenHeight() * height));
		} else {
			window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		window.setGravity(gravityId);
		// 根据x，y设置窗口显示的位置
		LayoutParams wl = window.getAttributes();
		wl.x = x;
		wl.y = y;
		window.setAttributes(wl);
	}
}
