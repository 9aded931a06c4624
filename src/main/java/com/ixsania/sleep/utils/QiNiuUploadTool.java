/*
 * Keeps one shared UploadManager whose only zone points at the current server URL, and rebuilds it
 * whenever that URL changes. As a result, uploadFile always posts to the host that
 * Constant.serverUrl() returns at call time.
 */
package com.ixsania.sleep.utils;

import com.ixsania.sleep.Constant;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

/**
 * 七牛表单上传。上传地址就是应用服务器的地址 Constant.serverUrl(), 文件一律用表单方式(一次 multipart POST)上传。
 */
public class QiNiuUploadTool {

	private static QiNiuUploadTool instance;

	private UploadManager uploadManager;
	private String uploadHost;

	private QiNiuUploadTool() {
	}

	/**
	 * Creates the instance lazily; synchronized so two threads cannot create two instances.
	 */
	public static synchronized QiNiuUploadTool getInstance() {
		if (instance == null) {
			instance = new QiNiuUploadTool();
		}
		return instance;
	}

	// 服务器地址变化时重新建立 UploadManager
	private synchronized UploadManager getUploadManager() {
		String host = Constant.serverUrl();
		// The host is read on every call. A changed value builds a fresh manager and drops the old
		// one, while an unchanged value reuses the existing manager.
		if (uploadManager == null || !host.equals(uploadHost)) {
			// The same address fills both Zone arguments, so there is no separate fallback host.
			ServiceAddress address = new ServiceAddress(host);
			Configuration config = new Configuration.Builder()
					.zone(new Zone(address, address))
					.putThreshhold(Integer.MAX_VALUE)
					.build();
			uploadManager = new UploadManager(config);
			uploadHost = host;
		}
		return uploadManager;
	}

	/**
	 * 上传文件, 结果在主线程交给 handler
	 * 
	 * @param file    要上传的文件
	 * @param key     文件在空间中的名字
	 * @param token   服务器发放的上传凭证
	 * @param handler 上传完成的回调
	 * @param options 上传选项, 可以为 null
	 */
	public void uploadFile(File file, String key, String token, UpCompletionHandler handler, UploadOptions options) {
		getUploadManager().put(file, key, token, handler, options);
	}
}
