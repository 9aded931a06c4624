/*
 * Wraps the Universal-Image-Loader singleton, which must already be initialized before any
 * displayImage call here. getOpthion lazily builds one shared DisplayImageOptions, and the plain
 * overloads forward straight to the library. The key-based overload looks in the disk cache under
 * the given key first. On a hit it shows the cached file. On a miss it loads by address and then
 * saves the decoded bitmap under the key, so later calls hit the cache even after the address
 * changes.
 */
package com.ixsania.sleep.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.io.IOException;

/**
 * 图片加载（Universal-Image-Loader，在MyApplication中初始化）。
 */
public class ImageLoaderUtils {

	private static ImageLoaderUtils instance;
	private static DisplayImageOptions options;

	private ImageLoaderUtils() {
	}

	public static synchronized ImageLoaderUtils getInstance() {
		if (instance == null) {
			instance = new ImageLoaderUtils();
		}
		return instance;
	}

	/** 默认的显示设置：内存和磁盘缓存 */
	public static DisplayImageOptions getOpthion() {
		if (options == null) {
			// RGB_565 stores two bytes per pixel instead of four for ARGB_8888, so a 1000×1000
			// image takes about 2 MB instead of 4 MB, at the cost of transparency.
			// considerExifParams lets the library rotate photos by their EXIF orientation.
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}
		return options;
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options,
			ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
	}

	/**
	 * 按七牛key缓存图片：同一key的图片下载过一次后，即使地址变了也从缓存显示。
	 * key为空时按地址加载。
	 */
	public void displayImage(String uri, final String key, ImageView imageView, DisplayImageOptions options) {
		if (TextUtils.isEmpty(key)) {
			displayImage(uri, imageView, options);
			return;
		}
		final ImageLoader imageLoader = ImageLoader.getInstance();
		// findInCache returns a file only if one was saved under key before, so null means the
		// image must still be fetched by uri.
		File cached = DiskCacheUtils.findInCache(key, imageLoader.getDiskCache());
		if (cached != null) {
			// A file URI skips the network entirely; the library caches this display under the
			// file URI, not under key.
			imageLoader.displayImage(Uri.fromFile(cached).toString(), imageView, options);
			return;
		}
		imageLoader.displayImage(uri, imageView, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage == null) {
					return;
				}
				try {
					// save(key, Bitmap) writes the decoded bitmap, so later hits show that
					// re-encoded copy rather than the downloaded bytes. A failed write only costs
					// a new download on the next call.
					imageLoader.getDiskCache().save(key, loadedImage);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
