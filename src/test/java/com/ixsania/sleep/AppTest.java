/*
 * Base class for the Robolectric tests. It starts one local server for the whole run and points
 * the app's system properties at it. Helpers drive real screens to register or log in, and pump
 * the main looper until background replies have been handled. Other helpers talk to the server
 * directly, as other phones would. The server and its accounts outlive each test, so each test
 * picks account names or phone numbers of its own.
 */
package com.ixsania.sleep;

import static org.junit.Assert.fail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.utils.HttpUtils;
import com.ixsania.sleep.utils.PreManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import localserver.AppServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the app's tests: one local replacement server (stubs/localserver) for the whole run, with the
 * app's server and WeChat API settings pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The field is static, so every test class in the run shares one server and the accounts made
	 * on it.
	 */
	protected static AppServer server;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			// Port 0 lets the system pick a free port; the null check starts the server only once
			// per run.
			server = AppServer.start(0);
		}
		// The properties are written on every call, so calling startServer again points the app
		// back at the shared server after a test has switched it elsewhere.
		System.setProperty("sleep.server", server.url());
		System.setProperty("sleep.weixin", server.url());
		System.setProperty("sleep.weibo", server.url());
	}

	/**
	 * Every account these helpers create gets this password, so any of them can later be logged in
	 * by name alone.
	 */
	protected static final String PASSWORD = "secret1";

	/** Registers a new account through LoginActivity, which also logs it in; returns its user id. */
	protected static String register(String account, String nickname) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		((EditText) login.findViewById(R.id.et_account)).setText(account);
		((EditText) login.findViewById(R.id.et_pwd)).setText(PASSWORD);
		((EditText) login.findViewById(R.id.et_pwd_affirm)).setText(PASSWORD);
		((EditText) login.findViewById(R.id.et_nickname)).setText(nickname);
		login.findViewById(R.id.btn_ok).performClick();
		// The login screen finishes only after the server's answer has been handled, so the user
		// id is read after that.
		waitFor(login::isFinishing);
		return PreManager.instance().getUserId(RuntimeEnvironment.getApplication());
	}

	/** Logs an existing account in through LoginActivity; returns its user id. */
	protected static String login(String account) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_account)).setText(account);
		((EditText) login.findViewById(R.id.et_pwd)).setText(PASSWORD);
		login.findViewById(R.id.btn_ok).performClick();
		waitFor(login::isFinishing);
		return PreManager.instance().getUserId(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds: server calls answer from background threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is ten seconds of wall time, checked before each round.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			// This runs the callbacks that background threads posted to the main thread; the 20 ms
			// sleep gives those threads time to progress between rounds.
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper until every server request and background task the app started is answered and handled. */
	protected static void answered() {
		// Two pools are watched: the shared AsyncTask executor and HttpUtils' private static
		// executor, read by reflection, so renaming that field makes this fail with an
		// AssertionError.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR, requests;
		try {
			Field f = HttpUtils.class.getDeclaredField("executor");
			f.setAccessible(true);
			requests = (ThreadPoolExecutor) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// All five conditions are checked in one pass because a finished request posts a
		// main-thread callback that may queue further work.
		waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && requests.getActiveCount() == 0
				&& requests.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Starts the screen the app asked for last, with the intent it sent (it must be of this type). */
	protected static <T extends Activity> T next(Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each call consumes one started
		// screen.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * A device with its SD card in: Robolectric starts with external storage removed, so the app (which reads
	 * the state when it starts) set no audio folders and would write "null..." files in the working directory;
	 * this sets them the way MyApplication does.
	 */
	protected static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		MyApplication.XIANGCHENG_AUDIO_PATH = root + "/Audio/xiangcheng/download/";
		MyApplication.XIANGCHENG_AUDIO_PIC_PATH = root + "/Audio/xiangcheng/pic/";
		new File(MyApplication.XIANGCHENG_AUDIO_PATH).mkdirs();
		new File(MyApplication.XIANGCHENG_AUDIO_PIC_PATH).mkdirs();
	}

	/** Runs the steps with the server unreachable. */
	protected static void withServerDown(Runnable steps) {
		String url = System.getProperty("sleep.server");
		// This is port 1 on the loopback address, which the shared server does not use because its
		// port is chosen by the system.
		System.setProperty("sleep.server", "http://127.0.0.1:1");
		try {
			steps.run();
		} finally {
			// The address is restored in finally, so a failing step does not leave later tests
			// pointed at port 1.
			System.setProperty("sleep.server", url);
		}
	}

	/** Posts a form to orangesleep/ENDPOINT.php as another phone would (name, value, name, value ...). */
	public static JSONObject post(String endpoint, String... args) {
		StringBuilder form = new StringBuilder();
		try {
			for (int i = 0; i < args.length; i += 2) {
				// Names are written as given and only values are URL-encoded, e.g. ("a", "1 2",
				// "b", "&") gives a=1+2&b=%26; an odd number of arguments throws on args[i + 1].
				form.append(i == 0 ? "" : "&").append(args[i]).append('=').append(URLEncoder.encode(args[i + 1], "UTF-8"));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return send("/orangesleep/" + endpoint + ".php", "application/x-www-form-urlencoded", form.toString());
	}

	private static JSONObject send(String path, String type, String body) {
		try {
			// Any failure becomes an AssertionError, including an error status, which makes
			// getInputStream throw, or a reply body that is not JSON.
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Another user signs up on the server (not on this phone); returns the user id. */
	protected static String signup(String username, String nickname, String occupation) {
		// optString returns an empty string when the reply has no int_id.
		return post("internal_signup", "my_int_username", username, "my_int_pwd", PASSWORD, "my_int_nickname", nickname,
				"my_int_gender", "02", "my_int_occupation", occupation).optString("int_id");
	}

	/** a asks b to be friends. */
	protected static void askFriend(String a, String b) {
		post("add_delete_friend", "my_int_id", a, "friend_int_id", b, "operation_type", "2");
	}

	/** a asks b to be friends, then b accepts. */
	protected static void befriend(String a, String b) {
		askFriend(a, b);
		post("add_delete_friend", "my_int_id", b, "friend_int_id", a, "operation_type", "3");
	}

	/** A ringtone this user publishes from the given place, as RecordActivity uploads it; returns its id. */
	protected static String publishAudio(String id, String title, String x, String y) {
		try {
			// The title is URL-encoded but x and y go into the query as given; the body is one
			// multipart part named file with boundary B, and its content AUDIO-title tells uploads
			// apart.
			return send("/developing_v2.0/upload_public_audio.php?my_int_id=" + id + "&file_title="
					+ URLEncoder.encode(title, "UTF-8") + "&user_location_x=" + x + "&user_location_y=" + y,
					"multipart/form-data; boundary=B", "--B\r\nContent-Disposition: form-data; name=\"file\"; "
							+ "filename=\"a.aac\"\r\n\r\nAUDIO-" + title + "\r\n--B--\r\n").optString("lyid");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The user's web profile page on the server, which lists their uploaded nights and settings. */
	protected static String homePage(String id) {
		try (Scanner s = new Scanner(new URL(server.url() + "/orangesleep/grxx/index.php?uid=" + id)
				.openStream(), "UTF-8")) {
			// The \A delimiter makes the whole stream a single token; an empty page has no token
			// and yields an empty string.
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
