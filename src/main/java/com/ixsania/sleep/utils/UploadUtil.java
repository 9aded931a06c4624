/*
 * Sends one file plus optional text fields as a multipart/form-data POST over HttpURLConnection,
 * on a new thread for each call. The text parts come first, then the file part, then the closing
 * delimiter, and the response body is read back as UTF-8 text.
 */
package com.ixsania.sleep.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * multipart/form-data 方式上传文件。
 */
public class UploadUtil {

	private static UploadUtil uploadUtil;

	/**
	 * Generated once per process, so every upload shares this boundary string.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString();
	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";
	private static final int TIME_OUT = 30000;

	private UploadUtil() {
	}

	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	/**
	 * 在后台线程上传文件
	 * 
	 * @param filePath   文件路径
	 * @param fileKey    文件对应的表单字段名
	 * @param requestURL 上传地址
	 * @param param      其它表单字段
	 */
	public void uploadFile(final String filePath, final String fileKey, final String requestURL,
			final Map<String, String> param) {
		// uploadFile returns at once; the new thread does all the network and file work.
		new Thread(new Runnable() {
			@Override
			public void run() {
				toUploadFile(new File(filePath), fileKey, requestURL, param);
			}
		}).start();
	}

	private String toUploadFile(File file, String fileKey, String requestURL, Map<String, String> param) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			if (param != null) {
				for (Map.Entry<String, String> entry : param.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
					sb.append(LINE_END);
					sb.append(entry.getValue()).append(LINE_END);
					// Each field becomes a delimiter line, a Content-Disposition line, a blank
					// line and the value, each ending in CRLF. For example, {uid=7} gives --B,
					// then name="uid", then an empty line, then 7. Names and values are written
					// unescaped.
					dos.write(sb.toString().getBytes("UTF-8"));
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"")
					.append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END);
			sb.append(LINE_END);
			dos.write(sb.toString().getBytes("UTF-8"));
			InputStream is = new FileInputStream(file);
			byte[] bytes = new byte[4096];
			int len;
			while ((len = is.read(bytes)) != -1) {
				dos.write(bytes, 0, len);
			}
			is.close();
			// CRLF ends the file bytes, then --B-- closes the body; without it the server cannot
			// tell where the form ends.
			dos.write(LINE_END.getBytes());
			dos.write((PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes());
			dos.flush();
			dos.close();

			int code = conn.getResponseCode();
			// Non-200 replies are read from the error stream, which may be null, hence the check
			// below.
			InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				while ((len = in.read(bytes)) != -1) {
					buf.write(bytes, 0, len);
				}
				in.close();
			}
			String result = new String(buf.toByteArray(), "UTF-8");
			System.out.println("upload " + file.getName() + ": " + code + " " + result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while connecting, writing or reading prints the trace and yields null.
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, so the connection is released even after an exception.
				conn.disconnect();
			}
		}
	}
}
