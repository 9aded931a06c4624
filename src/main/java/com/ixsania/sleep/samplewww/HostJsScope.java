/*
 * Static methods the page script calls. Each packs its arguments into extras of an Intent with a
 * fixed action and sends it as an ordered broadcast from the WebView's Context, with no receiver
 * permission. None return a result to the page, and the WebView parameter is used only for its
 * Context.
 */
package com.ixsania.sleep.samplewww;

import android.content.Intent;
import android.webkit.WebView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 网页中 HostApp 对象可调用的方法（由 SafeWebViewBridge 注入）。每个方法把网页的操作
 * 以有序广播发给当前的个人主页/铃音详情界面，接收者按优先级处理后中止广播。
 */
public class HostJsScope {

	/**
	 * 照片墙浏览信息：全部照片地址及点击的位置
	 */
	public static class PictureSelectInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public ArrayList<String> urls = new ArrayList<String>();
		public int index;
	}

	private static void send(WebView webView, Intent intent) {
		webView.getContext().sendOrderedBroadcast(intent, null);
	}

	/** 打开某个用户的主页 */
	public static void openUserHomePage(WebView webView, String targetIntId) {
		Intent intent = new Intent("com.www.web.INIT_USER_HOME_PAGE");
		intent.putExtra("target_int_id", targetIntId);
		send(webView, intent);
	}

	/** 个人主页中播放铃音 */
	public static void playAudio(WebView webView, String lyid) {
		Intent intent = new Intent("com.www.web.WEB_PLAY_AUDIO");
		intent.putExtra("lyid", lyid);
		send(webView, intent);
	}

	/** 铃音详情页中播放铃音 */
	public static void playDetailAudio(WebView webView, String lyid) {
		Intent intent = new Intent("com.www.web.WEB_DETAIL_PLAY_AUDIO");
		intent.putExtra("lyid", lyid);
		send(webView, intent);
	}

	/** 浏览照片墙：urls 为以逗号分隔的全部照片地址，index 为点击的照片 */
	public static void visitPictureWall(WebView webView, String urls, int index) {
		PictureSelectInfo info = new PictureSelectInfo();
		// split drops trailing empty parts and the length check drops empty ones in between, so
		// "a,,b," gives [a, b]; index is stored as given and is not checked against the list size.
		for (String url : urls.split(",")) {
			if (url.length() > 0) {
				info.urls.add(url);
			}
		}
		info.index = index;
		Intent intent = new Intent("com.www.web.WEB_VISIT_PICTURE_WALL");
		// PictureSelectInfo is Serializable, so the list and the index travel together as one
		// extra.
		intent.putExtra("picture_wall_info", info);
		send(webView, intent);
	}

	/** 添加照片（自己的主页） */
	public static void addPicture(WebView webView) {
		send(webView, new Intent("com.www.web.WEB_ADD_PICTURE"));
	}

	/** 打开铃音详情，url 相对于个人主页目录 */
	public static void openAudioDetail(WebView webView, String url) {
		Intent intent = new Intent("com.www.web.WEB_AUDIO_DETAIL");
		intent.putExtra("audio_detail_url", url);
		send(webView, intent);
	}

	/** 查看成就 */
	public static void pageAchieve(WebView webView) {
		send(webView, new Intent("com.www.web.WEB_PAGE_ACCHIEVE"));
	}
}
