/*
 * Plays one audio URL at a time with a single MediaPlayer, driven by commands that arrive either
 * as broadcasts or as start Intents, both routed through command. play always releases the
 * previous player first. release is the one place that stops the progress ticker, frees the player
 * and forgets the url. The receiver is registered from onCreate to onDestroy.
 */
package com.ixsania.sleep.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import com.ixsania.sleep.model.PlayerMsg;

/**
 * 铃声试听服务。以 com.ixsania.media.MUSIC_SERVICE 启动；
 * 通过 com.pl.action.AUDIO 广播接收命令（"MSG"：1 播放"url"，2 暂停，3 停止，4 继续），
 * 启动 Intent 也可带 MSG 3（停止）或 7（"url" 从 "progress" 毫秒处播放）。
 * 播放时发出 com.pl.action.MUSIC_DURATION（"duration"）、每秒一次 com.pl.action.MUSIC_CURRENT
 * （"currentTime"），播完发出 com.pl.action.UPDATE_ACTION（"currentTime" 为 0）。
 */
public class PlayerServie extends Service {

	public static final String ACTION_AUDIO = "com.pl.action.AUDIO";
	public static final String MUSIC_CURRENT = "com.pl.action.MUSIC_CURRENT";
	public static final String MUSIC_DURATION = "com.pl.action.MUSIC_DURATION";
	public static final String UPDATE_ACTION = "com.pl.action.UPDATE_ACTION";

	private MediaPlayer player;
	private String url;
	private Handler handler = new Handler();

	/**
	 * Re-posts itself every 1000 ms only while the player is playing, so the chain ends on its own
	 * after a pause or completion; removeCallbacks before every new post keeps a single chain
	 * running.
	 */
	private Runnable progress = new Runnable() {
		@Override
		public void run() {
			if (player != null && player.isPlaying()) {
				Intent intent = new Intent(MUSIC_CURRENT);
				intent.putExtra("currentTime", player.getCurrentPosition());
				sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			command(intent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(receiver, new IntentFilter(ACTION_AUDIO));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			command(intent);
			// 以停止命令启动时，停下后服务也结束
			if (intent.getIntExtra("MSG", 0) == PlayerMsg.STOP_MSG) {
				stopSelf();
			}
		}
		// START_NOT_STICKY means a killed service is not restarted with a null Intent, so playback
		// does not resume on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		release();
		super.onDestroy();
	}

	private void command(Intent intent) {
		// A missing MSG reads as 0 and falls to default, doing nothing.
		switch (intent.getIntExtra("MSG", 0)) {
		case PlayerMsg.PLAY_MSG:
			play(intent.getStringExtra("url"), 0);
			break;
		case PlayerMsg.PAUSE_MSG:
			if (player != null && player.isPlaying()) {
				player.pause();
				handler.removeCallbacks(progress);
			}
			break;
		case PlayerMsg.STOP_MSG:
			release();
			break;
		case PlayerMsg.CONTINUE_MSG:
			if (player != null && !player.isPlaying()) {
				player.start();
				handler.post(progress);
			}
			break;
		case PlayerMsg.PROGRESS_CHANGE:
			String path = intent.getStringExtra("url");
			int position = intent.getIntExtra("progress", 0);
			// Same url with a live player seeks in place; e.g. url "a" playing and MSG 7 with "a"
			// and progress 30000 jumps to 30 s. A different or null url goes through play, which
			// with null just stops.
			if (player != null && path != null && path.equals(url)) {
				player.seekTo(position);
			} else {
				play(path, position);
			}
			break;
		default:
			break;
		}
	}

	private void play(String path, int position) {
		// Releasing first keeps at most one player; a null path leaves playback stopped with url
		// cleared.
		release();
		if (path == null) {
			return;
		}
		url = path;
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					handler.removeCallbacks(progress);
					Intent intent = new Intent(UPDATE_ACTION);
					intent.putExtra("currentTime", 0);
					sendBroadcast(intent);
				}
			});
			// prepare() blocks until the source is ready, so the duration is known and broadcast
			// before the seek and start.
			player.prepare();
			Intent duration = new Intent(MUSIC_DURATION);
			duration.putExtra("duration", player.getDuration());
			sendBroadcast(duration);
			if (position > 0) {
				player.seekTo(position);
			}
			player.start();
			handler.post(progress);
		} catch (Exception e) {
			e.printStackTrace();
			release();
			// 放不了时让界面回到可播放状态
			Intent intent = new Intent(UPDATE_ACTION);
			intent.putExtra("currentTime", 0);
			sendBroadcast(intent);
		}
	}

	private void release() {
		handler.removeCallbacks(progress);
		if (player != null) {
			try {
				// stop() throws IllegalStateException when the player was never prepared, as after
				// a failed prepare(); catching it lets release() still run.
				player.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			player.release();
			player = null;
		}
		url = null;
	}
}
