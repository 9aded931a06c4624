/*
 * Sends UTF-8 form POSTs with HttpURLConnection. For the callback-based clients in this package it
 * runs them on a shared cached thread pool, parses the reply with Gson and delivers it on the main
 * thread. doPost itself is synchronous and maps every failure to "{}". post then turns any reply
 * without a usable response field into CODE_NET_ERROR with MSG_NET_ERROR, so callbacks always
 * receive a non-null object. The msg, string, intValue and list helpers read fields from that
 * object with defaults.
 */
package com.ixsania.sleep.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsania.sleep.Constant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 表单方式的 HTTP POST, 以及 *ProcClass 共用的后台提交与回复解析。
 */
public class HttpUtils {

	/**
	 * Applied separately to connecting and to reading, in milliseconds.
	 */
	private final static int TIMEOUT = 30000;

	/** 新接口成功时服务器返回的 response */
	static final int CODE_OK = 2000;
	/** 网络失败或服务器没有给出可用的回复 */
	static final int CODE_NET_ERROR = 0;
	static final String MSG_NET_ERROR = "网络连接失败，请检查网络";

	/**
	 * A cached pool starts a new thread whenever all are busy, so concurrent requests never wait
	 * for each other.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	static final Gson gson = new Gson();

	/**
	 * 以 application/x-www-form-urlencoded (UTF-8) 提交, 返回服务器的回复; 请求失败时返回 "{}"(没有 response 字段)
	 */
	public String doPost(String url, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (NameValuePair pair : params) {
					if (body.length() > 0) {
						body.append('&');
					}
					// Example: a pair named "a b" with a null value encodes as "a+b=", so the
					// field is sent empty rather than left out.
					body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
					if (pair.getValue() != null) {
						body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
					}
				}
			}
			byte[] data = body.toString().getBytes("UTF-8");
			System.out.println("post:" + url);

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length streaming sends a Content-Length and writes the body without buffering
			// it in the connection.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			// Any status but 200 is reported the same way as an exception, as "{}", so callers
			// cannot tell the two apart.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				System.out.println("result: http " + conn.getResponseCode());
				return "{}";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			// The whole body is buffered before decoding, so multi-byte characters split across
			// 4096-byte reads decode correctly; trim removes surrounding whitespace before
			// parsing.
			String result = new String(buf.toByteArray(), "UTF-8").trim();
			System.out.println("result:" + result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return "{}";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// 上传第三方用户信息（OAuth2）, 好友账号为 friendacc_0 ... friendacc_n-1
	public String saveThirdPartyUserInfo(String platform, String my_ext_acc,
			String my_ext_nickname, String my_ext_profile, String my_int_age,
			String my_int_gender, String my_int_occupation, String friend_num,
			ArrayList<String> ids) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("platform", platform));
		params.add(new BasicNameValuePair("my_ext_acc", my_ext_acc));
		params.add(new BasicNameValuePair("my_ext_nickname", my_ext_nickname));
		params.add(new BasicNameValuePair("my_ext_profile", my_ext_profile));
		params.add(new BasicNameValuePair("my_int_age", my_int_age));
		params.add(new BasicNameValuePair("my_int_gender", my_int_gender));
		params.add(new BasicNameValuePair("my_int_occupation", my_int_occupation));
		params.add(new BasicNameValuePair("friend_num", friend_num));
		addList(params, "friendacc_", ids);
		// Runs doPost on the calling thread and returns the raw reply text.
		return doPost(Constant.serverUrl() + "/orangesleep/save_user_info.php", params);
	}

	/* ---------------- 以下供本包的 *ProcClass 使用 ---------------- */

	/** 把列表按 prefix0, prefix1 ... 加入表单 */
	static void addList(List<NameValuePair> params, String prefix, List<String> list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			// Example: [x, y] with prefix friendacc_ adds friendacc_0=x and friendacc_1=y; a null
			// list adds nothing.
			params.add(new BasicNameValuePair(prefix + i, list.get(i)));
		}
	}

	/** 服务器回复, 在主线程交给 onReply */
	static abstract class Reply {
		/**
		 * @param code 服务器的 response, 网络失败时为 CODE_NET_ERROR
		 * @param rst  服务器回复的 JSON 对象, 网络失败时只含 msg
		 */
		abstract void onReply(int code, JsonObject rst);
	}

	/** 在后台线程向 orangesleep/name 提交表单, 解析后的回复在主线程交给 reply */
	static void post(final String name, final List<NameValuePair> params, final Reply reply) {
		final String url = Constant.serverUrl() + "/orangesleep/" + name;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String result = new HttpUtils().doPost(url, params);
				JsonObject obj = null;
				int code = CODE_NET_ERROR;
				try {
					JsonElement e = JsonParser.parseString(result);
					// If response is not numeric, getAsInt throws after obj is set but code stays
					// CODE_NET_ERROR, so the check below still replaces the object.
					if (e.isJsonObject() && e.getAsJsonObject().has("response")) {
						obj = e.getAsJsonObject();
						code = obj.get("response").getAsInt();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A server response of 0 is treated the same as a network failure, and the
				// server's own fields are dropped in that case.
				if (obj == null || code == CODE_NET_ERROR) {
					obj = new JsonObject();
					obj.addProperty("msg", MSG_NET_ERROR);
					code = CODE_NET_ERROR;
				}
				final int fCode = code;
				final JsonObject fObj = obj;
				// reply runs on the main looper, so callbacks can touch views; it is called once
				// per post.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						reply.onReply(fCode, fObj);
					}
				});
			}
		});
	}

	/** 回复里的 msg, 为空时用 def */
	static String msg(JsonObject rst, String def) {
		String s = string(rst, "msg");
		// An empty msg also falls back to def.
		return s == null || s.length() == 0 ? def : s;
	}

	static String string(JsonObject rst, String key) {
		JsonElement e = rst.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static int intValue(JsonObject rst, String key) {
		try {
			JsonElement e = rst.get(key);
			// Missing, JSON null or non-numeric values all yield 0.
			return e == null || e.isJsonNull() ? 0 : e.getAsInt();
		} catch (Exception e) {
			return 0;
		}
	}

	/** 回复中 key 下的数组; 没有时为空表, 不会是 null */
	static <T> ArrayList<T> list(JsonObject rst, String key, Class<T> type) {
		ArrayList<T> list = new ArrayList<T>();
		JsonElement e = rst.get(key);
		if (e != null && e.isJsonArray()) {
			JsonArray arr = e.getAsJsonArray();
			for (JsonElement item : arr) {
				// Each element is converted separately with the shared Gson; a missing key or a
				// non-array value gives an empty list.
				list.add(gson.fromJson(item, type));
			}
		}
		return list;
	}
}
