/*
 * Turns image data into a Bitmap or raw bytes. getBitmap decodes a file directly. decodeBitmap
 * accepts either a file path or Base64 text and never returns null.
 */
package com.ixsania.sleep.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 图片工具。
 */
public class PicUtil {

	/** 读取图片文件，解码失败时返回null */
	public static Bitmap getBitmap(String filePath) {
		return BitmapFactory.decodeFile(filePath);
	}

	/**
	 * 取封面图片的数据：是文件路径时读取文件，否则按Base64字符串解码。
	 * 都读不出时返回空数组。
	 */
	public static byte[] decodeBitmap(String picString) {
		File file = new File(picString);
		if (file.isFile()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				// Reads in 4 KB chunks until read returns -1; a 10,000-byte file takes reads of
				// 4096, 4096 and 1808 bytes.
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				return out.toByteArray();
			} catch (IOException e) {
				// A read error returns an empty array without trying Base64, because the string
				// did name a real file.
				e.printStackTrace();
				return new byte[0];
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		try {
			// Reached only when the string is not a regular file. Malformed Base64 makes decode
			// throw IllegalArgumentException, which becomes an empty array.
			return Base64.decode(picString, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
