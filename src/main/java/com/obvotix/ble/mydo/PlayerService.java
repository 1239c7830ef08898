/*
 * Plays tracks from the media store list in a started service, driven by intents whose MSG extra
 * selects play, pause, resume or seek. Playback is prepared asynchronously. When it is ready, the
 * player starts, the duration is broadcast, and a handler loop then broadcasts the position every
 * second until pause, a new play, completion or destroy removes it. On completion, the play mode
 * decides the next index, which is broadcast before that track plays. The mode arrives separately
 * through a CTL_ACTION broadcast caught by MyReceiver.
 */
package com.obvotix.ble.mydo;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.obvotix.ble.mydo.fragment.MusicFragment;

import java.util.List;
import java.util.Random;

/**
 * 音乐播放服务: MSG 1 播放, 2 暂停, 4 继续, 5 上一首, 6 下一首, 7 跳到 progress, 9 播放(进度由界面收到时长后用 7 设置)
 */
public class PlayerService extends Service {
	public static MediaPlayer mediaPlayer; // MusicFragment 在它上面挂 Visualizer 和 Equalizer
	private List<Mp3Info> mp3Infos;
	private String path;
	/**
	 * Set from listPosition with each url extra, -1 when that extra is missing, and advanced on
	 * completion.
	 */
	private int current = 0; // 当前播放的位置
	/**
	 * Written by MyReceiver; any value other than 1, 2 or 4 takes the sequential branch on
	 * completion.
	 */
	private int status = 3; // 1 单曲循环, 2 全部循环, 3 顺序播放, 4 随机播放
	private boolean isPause;
	private MyReceiver myReceiver;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && mediaPlayer != null) {
				Intent intent = new Intent(MusicFragment.MUSIC_CURRENT);
				intent.putExtra("currentTime", mediaPlayer.getCurrentPosition());
				sendBroadcast(intent);
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		mp3Infos = MediaUtil.getMp3Infos(this);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts here, not in play(), because prepareAsync only finishes later.
				mediaPlayer.start();
				Intent intent = new Intent(MusicFragment.MUSIC_DURATION);
				intent.putExtra("duration", mediaPlayer.getDuration());
				sendBroadcast(intent);
				startUpdate();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				handler.removeMessages(1);
				if (mp3Infos.size() == 0) {
					return;
				}
				if (status == 1) { // 单曲循环
				} else if (status == 2) { // 全部循环
					current++;
					// E.g. with 5 tracks, current 4 becomes 5 and wraps to 0.
					if (current > mp3Infos.size() - 1) {
						current = 0;
					}
				} else if (status == 4) { // 随机播放
					current = new Random().nextInt(mp3Infos.size());
				} else { // 顺序播放，最后一首结束后停在第一首
					current++;
					if (current > mp3Infos.size() - 1) {
						// Sequential mode stops after the last track: the index goes back to 0 and
						// is broadcast, but nothing plays.
						current = 0;
						sendUpdate();
						return;
					}
				}
				sendUpdate();
				path = mp3Infos.get(current).getUrl();
				play();
			}
		});
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicFragment.CTL_ACTION);
		registerReceiver(myReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int msg = intent.getIntExtra("MSG", 0);
			// Without a url extra, the previous path and index are reused.
			if (intent.hasExtra("url")) {
				path = intent.getStringExtra("url");
				current = intent.getIntExtra("listPosition", -1);
			}
			switch (msg) {
			case 1: // 播放
			case 5: // 上一首
			case 6: // 下一首
			case 9: // 拖动进度条开始播放
				play();
				break;
			case 2:
				pause();
				break;
			case 4:
				resume();
				break;
			case 7:
				seek(intent.getIntExtra("progress", 0));
				break;
			default:
				break;
			}
		}
		return START_NOT_STICKY;
	}

	private void sendUpdate() {
		Intent intent = new Intent(MusicFragment.UPDATE_ACTION);
		intent.putExtra("current", current);
		sendBroadcast(intent);
	}

	private void startUpdate() {
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);
	}

	private void play() {
		try {
			isPause = false;
			handler.removeMessages(1);
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			// A bad path or state error is only printed; playback stays stopped and no update loop
			// runs.
			e.printStackTrace();
		}
	}

	private void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			isPause = true;
			handler.removeMessages(1);
		}
	}

	private void resume() {
		// Only resumes a pause made by pause(); a stopped or never-started player is left alone.
		if (isPause) {
			mediaPlayer.start();
			isPause = false;
			startUpdate();
		}
	}

	private void seek(int progress) {
		mediaPlayer.seekTo(progress);
		// Seeking also restarts a paused player and clears isPause.
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			isPause = false;
		}
		startUpdate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		handler.removeMessages(1);
		unregisterReceiver(myReceiver);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Nulled so that a later onCreate builds a fresh player.
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int control = intent.getIntExtra("control", -1);
			// -1 means no control extra was sent, so the mode stays unchanged.
			if (control != -1) {
				status = control;
			}
		}
	}
}
