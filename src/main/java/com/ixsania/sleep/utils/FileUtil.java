/*
 * Static helpers over java.io.File for finding downloaded ringtone files by key, checking the
 * external storage root, and creating, renaming or deleting files and directories.
 */
package com.ixsania.sleep.utils;

import android.os.Environment;

import com.ixsania.sleep.MyApplication;

import java.io.File;

/**
 * 文件工具。
 */
public class FileUtil {

	/** 本地录音保存的目录（相对于存储卡） */
	private static final String RECORD_DIR = "/xiangcheng/Audio/download/";

	/**
	 * 查找已下载到本地的铃声文件。key中的"/"和":"换成"_"，没有".aac"时加上，
	 * 先在下载目录中找，再在本地录音目录中找。
	 * @return 文件路径，不存在时为null
	 */
	public static String checkIsExsits(String key) {
		// Example: key "a/b:c" becomes "a_b_c.aac"; the check looks for ".aac" anywhere, so
		// "x.aac.tmp" gets no suffix.
		String fileName = key.replaceAll("/", "_").replaceAll(":", "_");
		if (!fileName.contains(".aac")) {
			fileName = fileName + ".aac";
		}
		// The download directory is tried only when MyApplication.XIANGCHENG_AUDIO_PATH is set,
		// and its value is joined to the name with no separator added, so it must end with one.
		if (MyApplication.XIANGCHENG_AUDIO_PATH != null) {
			File file = new File(MyApplication.XIANGCHENG_AUDIO_PATH + fileName);
			if (file.exists()) {
				return file.getAbsolutePath();
			}
		}
		String sdPath = getSDPath();
		if (sdPath != null) {
			File file = new File(sdPath + RECORD_DIR + fileName);
			if (file.exists()) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	public static boolean deleteFile(File file) {
		// False both when the file is missing and when delete fails.
		return file.exists() && file.delete();
	}

	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	/** 存储卡根目录，没有存储卡时为null */
	public static String getSDPath() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return null;
	}

	/**
	 * 文件或目录是否存在。传入的是铃声的七牛key时，查找按key下载的文件。
	 */
	public static boolean isFileExist(String path) {
		if (new File(path).exists()) {
			return true;
		}
		// A path that is not an existing file is retried as a key through checkIsExsits.
		return checkIsExsits(path) != null;
	}

	/** 创建目录（含上级目录） */
	public static void makeRootDirectory(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			// The mkdirs result is ignored, so a failure is not reported.
			file.mkdirs();
		}
	}

	/** 创建目录（含上级目录） */
	public static File makeDirectory(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 在同一目录下重命名文件。
	 * @return 新的文件路径；重命名失败时为原路径
	 */
	public static String renameFile(String oldPath, String newName) {
		File oldFile = new File(oldPath);
		File newFile = new File(oldFile.getParentFile(), newName);
		if (oldFile.renameTo(newFile)) {
			return newFile.getAbsolutePath();
		}
		return oldPath;
	}
}
