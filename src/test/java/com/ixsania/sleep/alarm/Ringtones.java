package com.ixsania.sleep.alarm;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Puts ringtones on the local server the way other users would: sign up, upload and publish. */
final class Ringtones {
	private Ringtones() {
	}

	/** A new user on the server (the name gets a unique suffix); returns their id. */
	static String user(String base, String name) throws Exception {
		name = name + System.nanoTime() % 1000000;
		return call(base, "/orangesleep/internal_signup.php?my_int_pwd=secret1&my_int_gender=01&my_int_username="
				+ name + "&my_int_nickname=" + name, null).get("uid").getAsString();
	}

	/** Publishes a ringtone of this user; returns its lyid. */
	static String publish(String base, String uid, String title, String x, String y) throws Exception {
		byte[] body = ("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.aac\"\r\n\r\n"
				+ "AUDIO-" + title + "\r\n--B--\r\n").getBytes(StandardCharsets.UTF_8);
		return call(base, "/developing_v2.0/upload_public_audio.php?my_int_id=" + uid + "&file_title="
				+ URLEncoder.encode(title, "UTF-8") + "&user_location_x=" + x + "&user_location_y=" + y, body)
						.get("lyid").getAsString();
	}

	/** Plays the ringtone's file until it has more plays than the ranking's first: it tops the list. */
	static void makeTop(String base, String lyid) throws Exception {
		JsonObject top = call(base, "/orangesleep/download_ranked_audio.php?page=1&pagesize=1", null)
				.getAsJsonArray("audio_list").get(0).getAsJsonObject();
		if (top.get("lyid").getAsString().equals(lyid)) {
			return;
		}
		String url = call(base, "/orangesleep/get_audio_info.php?lyid=" + lyid, null).get("url").getAsString();
		for (int i = 0; i <= top.get("play_times").getAsInt(); i++) {
			read(new URL(url).openConnection().getInputStream());
		}
	}

	static JsonObject call(String base, String path, byte[] multipart) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (multipart != null) {
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(multipart != null ? multipart : new byte[0]);
		}
		return JsonParser.parseString(read(c.getInputStream())).getAsJsonObject();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		in.close();
		return b.toString("UTF-8");
	}
}
