/*
 * Stand-in for xUtils 2.x (com.lidroid.xutils), which is not served: a small working downloader.
 * download fetches the URL on a background thread (URLConnection, so http and file URLs work) and
 * writes it whole to target; the callbacks run on the main thread. Every caller passes false for
 * autoResume and autoRename, so neither resuming nor renaming is done. A download that fails while
 * writing leaves no partial file behind.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils {

	private static final long LOADING_RATE_MS = 200;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns nothing, while xUtils returns an HttpHandler that can cancel the download; here a
	 * started download always runs until it ends or fails.
	 */
	public void download(final String url, final String target, boolean autoResume,
			boolean autoRename, final RequestCallBack<File> callBack) {
		new Thread("HttpUtils download") {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						callBack.onStart();
					}
				});
				final File file = new File(target);
				boolean writing = false;
				try {
					URLConnection conn = new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					if (conn instanceof HttpURLConnection) {
						HttpURLConnection http = (HttpURLConnection) conn;
						int code = http.getResponseCode();
						if (code >= 300) {
							throw new HttpException("HTTP " + code + " " + http.getResponseMessage());
						}
					}
					long length = conn.getContentLengthLong();
					File parent = file.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					writing = true;
					long current = 0;
					long lastPost = 0;
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							current += n;
							long now = SystemClock.uptimeMillis();
							if (now - lastPost >= LOADING_RATE_MS) {
								lastPost = now;
								loading(length < 0 ? current : length, current);
							}
						}
					} finally {
						out.close();
						in.close();
					}
					loading(length < 0 ? current : length, current);
					post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<File>());
						}
					});
				} catch (final Exception e) {
					if (writing) {
						file.delete();
					}
					final HttpException error = e instanceof HttpException ? (HttpException) e
							: new HttpException(e);
					post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(error, error.getMessage());
						}
					});
				}
			}

			private void loading(final long total, final long current) {
				post(new Runnable() {
					@Override
					public void run() {
						callBack.onLoading(total, current, false);
					}
				});
			}
		}.start();
	}

	private void post(Runnable runnable) {
		mainHandler.post(runnable);
	}
}
