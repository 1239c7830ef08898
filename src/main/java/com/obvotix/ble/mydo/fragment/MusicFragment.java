/*
 * Drives a music-player screen: it lists the device's tracks, shows the current title, artist and
 * artwork, and turns button, list and seek-bar actions into MUSIC_SERVICE intents (an int "MSG"
 * code plus url, listPosition and sometimes progress) or CTL_ACTION, REPEAT_ACTION and
 * SHUFFLE_ACTION broadcasts. Progress, duration and track changes come back through
 * PlayerReceiver, registered in onCreateView and unregistered in onDestroyView. The fields
 * listPosition, url, repeatState, the shuffle pair and the static isPlaying/isPause flags are
 * shared by every handler, so each action updates them together with the button drawables. A
 * Visualizer and an Equalizer are attached to the audio session of PlayerService.mediaPlayer, and
 * the equalizer builds one seek bar per band at run time.
 */
package com.obvotix.ble.mydo.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obvotix.ble.mydo.BluetoothService;
import com.obvotix.ble.mydo.MediaUtil;
import com.obvotix.ble.mydo.Mp3Info;
import com.obvotix.ble.mydo.PlayerService;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.view.BaseVisualizerView;
import com.obvotix.ble.mydo.view.CircleImageView;

import java.util.List;

public class MusicFragment extends Fragment {
	/**
	 * Action names shared with other components: UPDATE_ACTION, MUSIC_CURRENT and MUSIC_DURATION
	 * are received here, while CTL_ACTION, REPEAT_ACTION, SHUFFLE_ACTION and SHOW_LRC are sent
	 * from here.
	 */
	public static final String UPDATE_ACTION = "com.obvotix.ble.dolp.UPDATE_ACTION";
	public static final String CTL_ACTION = "com.obvotix.ble.dolp.CTL_ACTION";
	public static final String MUSIC_CURRENT = "com.obvotix.ble.dolp.MUSIC_CURRENT";
	public static final String MUSIC_DURATION = "com.obvotix.ble.dolp.MUSIC_DURATION";
	public static final String MUSIC_PLAYING = "com.obvotix.ble.dolp.MUSIC_PLAYING";
	public static final String REPEAT_ACTION = "com.obvotix.ble.dolp.REPEAT_ACTION";
	public static final String SHUFFLE_ACTION = "com.obvotix.ble.dolp.SHUFFLE_ACTION";
	public static final String SHOW_LRC = "com.obvotix.ble.dolp.SHOW_LRC";
	private ImageView musicAlbum_lay;
	private TextView musicTitle = null;
	private TextView musicArtist = null;
	private Button previousBtn;
	private Button repeatBtn;
	private Button playBtn;
	private Button shuffleBtn;
	private Button nextBtn;
	private Button queueBtn;
	/**
	 * music_progressBar takes user seeks, while music_progressBarS only mirrors progress and is
	 * shown while the volume panel is hidden.
	 */
	private SeekBar music_progressBar, music_progressBarS;
	private TextView currentProgress;
	private TextView finalProgress;
	private String title;
	private String artist;
	private String url;
	private List<Mp3Info> mp3Infos;
	private RelativeLayout footer_layout;
	private RelativeLayout seekbarLayout;
	private LinearLayout pp_lay;
	/**
	 * Index into mp3Infos of the current track; previous_music and next_music clamp it to
	 * 0..size-1, and UPDATE_ACTION overwrites it with the position the sender reports.
	 */
	private int listPosition;
	/**
	 * Sent as the MSG code when playback is first started; set to 1 in initView, firstplay and
	 * listplay.
	 */
	private int flag;
	int currentVolume;
	int maxVolume;
	private ObjectAnimator animator, animator_musicAlbum_lay;
	private RelativeLayout ll_player_voice;
	private boolean isLastMusic;
	private boolean isFirstMusic;
	private Button ibtn_player_voice;
	private SeekBar sb_player_voice;
	private Animation showVoicePanelAnimation;
	private Animation hiddenVoicePanelAnimation;
	private AudioManager am;
	private LinearLayout ghq_lay;
	private PlayerReceiver playerReceiver;
	/**
	 * Static play state: exactly one of isPlaying and isPause is true after every handler here,
	 * and the play button uses them to choose between the pause (MSG 2) and resume (MSG 4)
	 * branches.
	 */
	public static boolean isPlaying;
	public static boolean isPause;
	private CircleImageView musicAlbum;
	/**
	 * isNoneShuffle and isShuffle are always set as opposites; the shuffle click handler tests
	 * isNoneShuffle first.
	 */
	private boolean isNoneShuffle;
	private boolean isShuffle;
	/**
	 * Holds one of the three constants below; their values 1, 2 and 3 are also the "control"
	 * values that repeat_one, repeat_all and repeat_none broadcast and the "repeatState" extra of
	 * REPEAT_ACTION.
	 */
	private int repeatState;
	private final int isCurrentRepeat = 1;
	private final int isAllRepeat = 2;
	private final int isNoneRepeat = 3;
	private int currentTime;
	/**
	 * True until playback is first started from here; while true the play button sends a full
	 * start request instead of toggling pause, and the previous button only shows a toast.
	 */
	private boolean isFirstTime = true; // 第一次播放音頻

	private AlertDialog.Builder builder;
	private AlertDialog dialog = null;

	private AudioRecord mAudioRecord;
	private Visualizer mVisualizer;
	private BaseVisualizerView mBaseVisualizerView;
	private Equalizer mEqualizer;

	/**
	 * Pending first seek from the progress bar, as a value on the bar's default 0..100 scale, or
	 * -1 when none is pending; while it is set, MUSIC_CURRENT updates are ignored so the bar is
	 * not pulled back before the seek is sent.
	 */
	private int frist_progress = -1;

	/**
	 * Passed to BaseVisualizerView along with the handler; its run method does nothing.
	 */
	private Runnable callback = new Runnable() {
		public void run() {
		}
	};
	/**
	 * Height of the visualizer view in dp; at a display density of 2.0 it becomes 100 pixels.
	 */
	private static final float VISUALIZER_HEIGHT_DIP = 50f;

	/**
	 * Runs on the main thread; a message with what == 0 carries a target position in arg1 and is
	 * turned into a MUSIC_SERVICE request with MSG 7. Messages with any other what are ignored
	 * here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent intent = new Intent();
				intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
				intent.putExtra("url", url);
				intent.putExtra("listPosition", listPosition);
				intent.putExtra("MSG", 7);
				intent.putExtra("progress", msg.arg1);
				intent.setPackage(getActivity().getPackageName());
				getActivity().startService(intent);
				// Clearing the pending seek lets PlayerReceiver resume updating progress from
				// MUSIC_CURRENT.
				frist_progress = -1;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Builds the whole screen: starts PlayerService, looks up the views, wires listeners, sets
		// up the artwork animators and volume bar, loads the track list, registers the receiver
		// and then attaches the visualizer and equalizer.
		View view = inflater.inflate(R.layout.frag_music, null);

		// Makes the hardware volume keys adjust the music stream while this screen is in front,
		// the same stream the volume bar controls.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 开启服务
		Intent intent = new Intent(getActivity(), PlayerService.class);
		getActivity().startService(intent);

		musicAlbum_lay = (ImageView) view.findViewById(R.id.alnum_lay);
		musicTitle = (TextView) view.findViewById(R.id.musicTitle);
		musicArtist = (TextView) view.findViewById(R.id.musicArtist);
		previousBtn = (Button) view.findViewById(R.id.previous_music);
		repeatBtn = (Button) view.findViewById(R.id.repeat_music);
		playBtn = (Button) view.findViewById(R.id.play_music);
		shuffleBtn = (Button) view.findViewById(R.id.shuffle_music);
		nextBtn = (Button) view.findViewById(R.id.next_music);
		queueBtn = (Button) view.findViewById(R.id.play_queue);
		music_progressBar = (SeekBar) view.findViewById(R.id.audioTrack);
		music_progressBarS = (SeekBar) view.findViewById(R.id.audioTracktwo);
		currentProgress = (TextView) view.findViewById(R.id.current_progress);
		finalProgress = (TextView) view.findViewById(R.id.final_progress);
		ibtn_player_voice = (Button) view.findViewById(R.id.ibtn_player_voice);
		ll_player_voice = (RelativeLayout) view
				.findViewById(R.id.ll_player_voice);
		footer_layout = (RelativeLayout) view.findViewById(R.id.footer_layout);
		sb_player_voice = (SeekBar) view.findViewById(R.id.sb_player_voice);
		musicAlbum = (CircleImageView) view.findViewById(R.id.iv_music_ablum);
		// Listeners are attached before the volume bar gets its progress below, so that
		// setProgress call also passes through SeekBarChangeListener.
		setViewOnclickListener();
		// A long press opens the volume panel together with the equalizer panel (ghq_lay) and a
		// lay_bg background; seekbarLayout is only read here when the press happens, after it has
		// been assigned further down.
		ibtn_player_voice.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (seekbarLayout.getVisibility() == View.GONE) {
					ghq_lay.setVisibility(View.VISIBLE);
					footer_layout.setBackgroundResource(R.drawable.lay_bg);
					seekbarLayout.startAnimation(hiddenVoicePanelAnimation);
					seekbarLayout.setVisibility(View.VISIBLE);
					music_progressBarS.setVisibility(View.GONE);
					ibtn_player_voice
							.setBackgroundResource(R.drawable.play_down_selector);
				}
				return true;
			}
		});

		// Must be loaded before initView, which reads the first entry when the list is not empty.
		mp3Infos = MediaUtil.getMp3Infos(getActivity());
		// Rotates musicAlbum_lay from 0 to -20 degrees in 1 ms so it starts in its raised
		// position; album_lay_stat later swings it between -20 and 0.
		animator_musicAlbum_lay = ObjectAnimator.ofFloat(musicAlbum_lay,
				"rotation", 0f, -20f);// 新建ObjectAnimator,前面为作用对象，后面为执行的动画
		// Pivot at x = 80, y = 0 pixels of the view, so the view swings around a point on its top
		// edge.
		musicAlbum_lay.setPivotX(80);
		musicAlbum_lay.setPivotY(0);
		animator_musicAlbum_lay.setDuration(1);// 时间1ms
		animator_musicAlbum_lay.start();

		// Spins the album image one full turn every 10 seconds at constant speed, repeating
		// forever; start() restarts from 0 degrees, while pause() and resume() keep the current
		// angle.
		animator = ObjectAnimator.ofFloat(musicAlbum, "rotation", 0f, 360f);// 新建ObjectAnimator,前面为作用对象，后面为执行的动画
		animator.setDuration(10000);// 时间10s
		animator.setInterpolator(new LinearInterpolator());
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		/** 音量 */
		showVoicePanelAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_up_in);
		hiddenVoicePanelAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.push_up_out);

		// 获取音量调节的Manager对象
		am = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);

		// The volume bar's range is the stream's own scale, so a progress value can be passed
		// straight to setStreamVolume.
		currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		sb_player_voice.setMax(maxVolume);

		// Writing the current volume back with flags 0 changes nothing audible and shows no system
		// volume UI.
		sb_player_voice.setProgress(currentVolume);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		/** 音量 */

		initView();
		registerReceiver();

		// pp_lay and ghq_lay must be found before the two setup calls below, which add child views
		// to them.
		seekbarLayout = (RelativeLayout) view.findViewById(R.id.seekbarLayout);
		pp_lay = (LinearLayout) view.findViewById(R.id.pp_lay);
		ghq_lay = (LinearLayout) view.findViewById(R.id.ghq_lay);

		// The visualizer must exist before it is enabled on the next line, and both effects need
		// PlayerService.mediaPlayer, which the visualizer setup creates if it is null.
		setupVisualizerFxAndUi();
		// 确保Visualizer被激活了
		mVisualizer.setEnabled(true);
		setupEqualizerFxAndUI();

		// Initial layout: mirror progress bar visible, volume and equalizer panels hidden.
		music_progressBarS.setVisibility(View.VISIBLE);
		ghq_lay.setVisibility(View.GONE);
		seekbarLayout.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Tears down in this order: play flags reset, receiver unregistered, the recorder and both
	 * effects released (any exception is swallowed), PlayerService stopped, and, if
	 * BluetoothService reports a connection, the "Vibrate:0;" string broadcast as STR on
	 * ACTION_SEND.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isPlaying = false;
		isPause = true;
		// Unregistering first means no progress or track broadcast can reach the views while they
		// are being torn down.
		getActivity().unregisterReceiver(playerReceiver);
		try {
			if (mAudioRecord != null) {
				mAudioRecord.stop();
				mAudioRecord.release();
				mAudioRecord = null;
			}
			mVisualizer.release();
			mEqualizer.release();
		} catch (Exception e) {

		}

		Intent intent = new Intent(getActivity(), PlayerService.class);
		getActivity().stopService(intent);
		if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
			Intent intent1 = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
			intent1.putExtra("STR", "Vibrate:0;");
			getActivity().sendBroadcast(intent1);
			Intent intent2 = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
			intent2.putExtra("STR", "Vibrate:0;");
			getActivity().sendBroadcast(intent2);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 第一步：设置Visualizer监听
	private void setupVisualizerFxAndUi() {
		// Adds a full-width visualizer view to pp_lay and attaches a Visualizer to the audio
		// session of the service's shared MediaPlayer.
		mBaseVisualizerView = new BaseVisualizerView(getActivity(), handler,
				callback);
		mBaseVisualizerView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (VISUALIZER_HEIGHT_DIP * getResources()
						.getDisplayMetrics().density)));
		pp_lay.addView(mBaseVisualizerView);
		// Creating the MediaPlayer here when the service has not yet done so gives the effects a
		// session id to attach to.
		if (PlayerService.mediaPlayer == null) {
			PlayerService.mediaPlayer = new MediaPlayer();
		}

		// getCaptureSizeRange()[1] is the largest capture size the device supports.
		mVisualizer = new Visualizer(PlayerService.mediaPlayer.getAudioSessionId());
		// 参数内必须是2的位数--好像是1024
		mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
		// 设置允许波形表示，并且捕获它
		mBaseVisualizerView.setVisualizer(mVisualizer);
	}

	/**
	 * Attaches an Equalizer with priority 0 to the same session and adds to ghq_lay, for every
	 * band, a centre-frequency label and a row of min dB label, seek bar and max dB label,
	 * followed by a title label.
	 */
	private void setupEqualizerFxAndUI() {
		mEqualizer = new Equalizer(0, PlayerService.mediaPlayer.getAudioSessionId());
		mEqualizer.setEnabled(true);
		// Band levels from the Equalizer API are in millibels, so dividing by 100 gives the dB
		// labels; with a range of -1500..1500 the labels read "-15 dB" and "15 dB".
		final short nBands = mEqualizer.getNumberOfBands();
		/**设置y轴最低值*/
		final short minEQLevel = mEqualizer.getBandLevelRange()[0];
		/**设置y轴最高值*/
		final short maxEQLevel = mEqualizer.getBandLevelRange()[1];

		for (short i = 0; i < nBands; i++) {
			final short band = i;
			TextView freqTextView = new TextView(getActivity());
			freqTextView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);

			// getCenterFreq reports milliHertz, so dividing by 1000 gives Hz; a band centred at
			// 60000 mHz is labelled "60 Hz".
			freqTextView.setText((mEqualizer.getCenterFreq(band) / 1000) + " Hz");

			ghq_lay.addView(freqTextView);

			// Seek Bar
			LinearLayout row = new LinearLayout(getActivity());
			row.setOrientation(LinearLayout.HORIZONTAL);

			TextView minDbTextView = new TextView(getActivity());
			minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			minDbTextView.setText((minEQLevel / 100) + " dB");
			TextView maxDbTextView = new TextView(getActivity());
			maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			maxDbTextView.setText((maxEQLevel / 100) + " dB");

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			SeekBar bar = new SeekBar(getActivity());
			bar.setLayoutParams(layoutParams);
			// A seek bar cannot go below 0, so levels are shifted by minEQLevel: with a range of
			// -1500..1500 the bar runs 0..3000 and a current level of 300 shows as progress 1800.
			bar.setMax(maxEQLevel - minEQLevel);
			bar.setProgress(mEqualizer.getBandLevel(band) - minEQLevel);

			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Reverses the shift: progress 1800 with minEQLevel -1500 sets the band to 300
					// millibels; it applies on every change, not only user drags.
					mEqualizer.setBandLevel(band, (short) (progress + minEQLevel));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			row.addView(minDbTextView);
			row.addView(bar);
			row.addView(maxDbTextView);

			ghq_lay.addView(row);

		}
		TextView equalizerLabel = new TextView(getActivity());
		equalizerLabel.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		equalizerLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		equalizerLabel.setTextSize(18);
		equalizerLabel.setText(getString(R.string.str_jhq));
		// 均衡器的设置标签
		ghq_lay.addView(equalizerLabel);
	}

	/**
	 * Background thread that records from the microphone at 44100 Hz, 16-bit PCM, into the shared
	 * mAudioRecord field, then idles until told to stop; onDestroyView stops and releases that
	 * recorder.
	 */
	private class startCon extends Thread {
		private static final int SAMPLE_RATE_IN_HZ = 44100;

		/**
		 * Smallest buffer the platform accepts for this rate, channel setting and encoding, used
		 * as the recorder's buffer size.
		 */
		private final int BUFFER_SIZE = AudioRecord.getMinBufferSize(
				SAMPLE_RATE_IN_HZ, // 采样频率
				AudioFormat.CHANNEL_IN_DEFAULT, // 默认声道
				AudioFormat.ENCODING_PCM_16BIT); // 16位

		/**
		 * Volatile so a requestExit call from another thread is seen by the polling loop in run.
		 */
		private volatile boolean FALG;

		public void requestExit() {
			FALG = false;
		}

		/**
		 * Must be called before start(), because run returns at once when the flag is still false.
		 */
		public void requestStart() {
			FALG = true;
		}

		@Override
		public void run() {
			if (!FALG) {
				return;
			}
			// The recorder is stored in the fragment field so onDestroyView can stop and release
			// it.
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
					AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

			// If the recorder could not be initialized, the thread ends without recording.
			if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				return;
			}

			mAudioRecord.startRecording();

			// Checks the flag every 200 ms; an interruption only cuts one sleep short.
			while (FALG) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// 创建广播接收器
	private void registerReceiver() {
		// Receives only progress, duration and track-change updates; the same receiver instance is
		// unregistered in onDestroyView.
		playerReceiver = new PlayerReceiver();
		// 注册广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicFragment.UPDATE_ACTION);
		filter.addAction(MusicFragment.MUSIC_CURRENT);
		filter.addAction(MusicFragment.MUSIC_DURATION);
		getActivity().registerReceiver(playerReceiver, filter);
	}

	/**
	 * Resets to the first track with shuffle off and no repeat, not playing, and shows that
	 * track's title, artist and artwork when the list has any entries.
	 */
	public void initView() {
		listPosition = 0; // 设置默认开始播放列表第一首音乐
		isNoneShuffle = true;
		isShuffle = false;
		repeatState = isNoneRepeat;
		flag = 1;
		isPlaying = false;
		isPause = true;

		if (mp3Infos.size() > 0) {
			Mp3Info mp3Info = mp3Infos.get(listPosition);
			title = mp3Info.getTitle();
			artist = mp3Info.getArtist();
			url = mp3Info.getUrl();
			musicTitle.setText(title);
			musicArtist.setText(artist);

			showArtwork(mp3Info);
		}
		// With repeatState just set to isNoneRepeat and isShuffle to false, this takes the
		// isNoneRepeat case and the else branch below: both buttons clickable with their "none"
		// drawables.
		switch (repeatState) {
		case isCurrentRepeat:
			shuffleBtn.setClickable(false);
			repeatBtn.setBackgroundResource(R.drawable.repeat_current_selector);
			break;
		case isAllRepeat:
			shuffleBtn.setClickable(false);
			repeatBtn.setBackgroundResource(R.drawable.repeat_all_selector);
			break;
		case isNoneRepeat:
			shuffleBtn.setClickable(true);
			repeatBtn.setBackgroundResource(R.drawable.repeat_none_selector);
			break;
		default:
			break;
		}
		if (isShuffle) {
			isNoneShuffle = false;
			shuffleBtn.setBackgroundResource(R.drawable.shuffle_selector);
			repeatBtn.setClickable(false);
		} else {
			isNoneShuffle = true;
			shuffleBtn.setBackgroundResource(R.drawable.shuffle_none_selector);
			repeatBtn.setClickable(true);
		}
	}

	/**
	 * One click listener handles all six buttons and the volume button by view id; one
	 * SeekBarChangeListener class handles the progress and volume bars.
	 */
	private void setViewOnclickListener() {
		ViewOnclickListener viewListener = new ViewOnclickListener();
		previousBtn.setOnClickListener(viewListener);
		repeatBtn.setOnClickListener(viewListener);
		playBtn.setOnClickListener(viewListener);
		shuffleBtn.setOnClickListener(viewListener);
		nextBtn.setOnClickListener(viewListener);
		queueBtn.setOnClickListener(viewListener);
		music_progressBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
		ibtn_player_voice.setOnClickListener(viewListener);
		sb_player_voice
				.setOnSeekBarChangeListener(new SeekBarChangeListener());
	}

	/**
	 * Plays the album_replace animation on the round album view and shows the track's artwork, or
	 * the default artwork when MediaUtil returns null.
	 */
	private void showArtwork(Mp3Info mp3Info) {

		Bitmap artwork = MediaUtil.getArtwork(getActivity(),
				mp3Info.getId(), mp3Info.getAlbumId(), true, false);
		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.album_replace);
		musicAlbum.startAnimation(animation);
		if (artwork != null) {
			musicAlbum.setImageBitmap(artwork);
		} else {
			Bitmap defaultArtwork = MediaUtil.getDefaultArtwork(getActivity(), false);
			musicAlbum.setImageBitmap(defaultArtwork);
		}
	}

	/**
	 * True swings musicAlbum_lay from -20 to 0 degrees and false swings it back to -20, each over
	 * one second around the same pivot as the initial setup.
	 */
	private void album_lay_stat(boolean stat) { // 是否开启动画

		if (stat) {
			animator_musicAlbum_lay = ObjectAnimator.ofFloat(musicAlbum_lay,
					"rotation", -20f, 0f);// 新建ObjectAnimator,前面为作用对象，后面为执行的动画
			musicAlbum_lay.setPivotX(80);
			musicAlbum_lay.setPivotY(0);
			animator_musicAlbum_lay.setDuration(1000);// 时间
			animator_musicAlbum_lay.start();
		} else {
			animator_musicAlbum_lay = ObjectAnimator.ofFloat(musicAlbum_lay,
					"rotation", 0f, -20f);// 新建ObjectAnimator,前面为作用对象，后面为执行的动画
			musicAlbum_lay.setPivotX(80);
			musicAlbum_lay.setPivotY(0);
			animator_musicAlbum_lay.setDuration(1000);// 时间
			animator_musicAlbum_lay.start();
		}
	}

	/**
	 * 创建动态列表的List.
	 * 
	 */
	public class ContactAdapter extends BaseAdapter {
		/**
		 * Row adapter for the play-queue dialog; each row shows title, artist, formatted duration
		 * and album art loaded by Glide.
		 */
		private LayoutInflater listContainer; // 视图容器
		private List<Mp3Info> listItems;
		private Context context;

		public ContactAdapter(Context context, List<Mp3Info> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 对列表中的每个项求值.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused: a new row is inflated only when convertView is null, and its view
			// references are kept in the tag so later reuses skip findViewById.
			ListItemView listItemView = null;
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(
						R.layout.play_queue_item_layout, null);
				listItemView.music_image = (ImageView) convertView
						.findViewById(R.id.music_image);
				// 获取控件对象
				listItemView.music_title = (TextView) convertView
						.findViewById(R.id.music_title);
				listItemView.music_Artist = (TextView) convertView
						.findViewById(R.id.music_Artist);
				listItemView.music_duration = (TextView) convertView
						.findViewById(R.id.music_duration);
				// 设置控件集到convertView
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			listItemView.music_title.setText(listItems.get(position).getTitle());
			listItemView.music_Artist.setText(listItems.get(position).getArtist());
			listItemView.music_duration.setText(MediaUtil.formatTime(listItems
					.get(position).getDuration()));
			// 加载专辑图片
			long album_id = listItems.get(position).getAlbumId();
			// A negative album id uses the per-track albumart path built from the track id;
			// otherwise the album id is appended to the albumart base URI, e.g. album 12 gives
			// ".../audio/albumart/12".
			long music_id = listItems.get(position).getId();
			Uri albumArtUri = null;
			if (album_id < 0) {
				albumArtUri = Uri
						.parse("content://media/external/audio/media/"
								+ music_id + "/albumart");
			} else {
				albumArtUri = ContentUris.withAppendedId(
						Uri.parse("content://media/external/audio/albumart"),
						album_id);

			}
			// Glide shows content_icon_music while loading and also when the image cannot be
			// loaded.
			if (albumArtUri != null) {
				Glide.with(context).loadFromMediaStore(albumArtUri)
						.centerCrop()
						.placeholder(R.drawable.content_icon_music)
						.error(R.drawable.content_icon_music)
						.into(listItemView.music_image);
			} else {
				listItemView.music_image
						.setImageResource(R.drawable.content_icon_music);
			}

			return convertView;
		}

		/**
		 * Holds the four views of one row so getView can refill a recycled row directly.
		 */
		public final class ListItemView { // 自定义控件集合
			public ImageView music_image;
			public TextView music_title;
			public TextView music_Artist;
			public TextView music_duration;
		}
	}

	/**
	 * Starts playback from the queue dialog the first time: resets shuffle and repeat to off,
	 * shows the selected track and sends MSG 1 with its url and listPosition.
	 */
	public void firstplay() {
		isNoneShuffle = true;
		isShuffle = false;
		repeatState = isNoneRepeat;
		// listPosition must already be set to the tapped row; showPlayQueue does that before
		// calling here.
		Mp3Info mp3Info = mp3Infos.get(listPosition);
		title = mp3Info.getTitle();
		artist = mp3Info.getArtist();
		url = mp3Info.getUrl();
		flag = 1;
		isPlaying = true;
		isPause = false;

		musicTitle.setText(title);
		musicArtist.setText(artist);
		showArtwork(mp3Info);
		// repeatState and isShuffle were just reset, so the isNoneRepeat case and the non-shuffle
		// branch are the ones taken.
		switch (repeatState) {
		case isCurrentRepeat:
			shuffleBtn.setClickable(false);
			repeatBtn.setBackgroundResource(R.drawable.repeat_current_selector);
			break;
		case isAllRepeat:
			shuffleBtn.setClickable(false);
			repeatBtn.setBackgroundResource(R.drawable.repeat_all_selector);
			break;
		case isNoneRepeat:
			shuffleBtn.setClickable(true);
			repeatBtn.setBackgroundResource(R.drawable.repeat_none_selector);
			break;
		default:
			break;
		}
		if (isShuffle) {
			isNoneShuffle = false;
			shuffleBtn.setBackgroundResource(R.drawable.shuffle_selector);
			repeatBtn.setClickable(false);
		} else {
			isNoneShuffle = true;
			shuffleBtn.setBackgroundResource(R.drawable.shuffle_none_selector);
			repeatBtn.setClickable(true);
		}

		playBtn.setBackgroundResource(R.drawable.pause_selector);
		// Broadcasts control 3 so CTL_ACTION listeners match the reset to no repeat.
		repeat_none();
		Intent intent = new Intent();
		intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
		intent.putExtra("url", url);
		intent.putExtra("listPosition", listPosition);
		intent.putExtra("MSG", flag);
		intent.setPackage(getActivity().getPackageName());
		getActivity().startService(intent);

	}

	// 列表选择按钮
	public void listplay() {
		// Switches to the row chosen in the queue dialog after playback has already begun, keeping
		// the current shuffle and repeat modes.
		Mp3Info mp3Info = mp3Infos.get(listPosition);
		title = mp3Info.getTitle();
		artist = mp3Info.getArtist();
		url = mp3Info.getUrl();
		flag = 1;
		isPlaying = true;
		isPause = false;

		musicTitle.setText(title);
		musicArtist.setText(artist);
		showArtwork(mp3Info);
		switch (repeatState) {
		case isCurrentRepeat:
			shuffleBtn.setClickable(false);
			repeatBtn.setBackgroundResource(R.drawable.repeat_current_selector);
			break;
		case isAllRepeat:
			shuffleBtn.setClickable(false);
			repeatBtn.setBackgroundResource(R.drawable.repeat_all_selector);
			break;
		case isNoneRepeat:
			shuffleBtn.setClickable(true);
			repeatBtn.setBackgroundResource(R.drawable.repeat_none_selector);
			break;
		default:
			break;
		}
		if (isShuffle) {
			isNoneShuffle = false;
			shuffleBtn.setBackgroundResource(R.drawable.shuffle_selector);
			repeatBtn.setClickable(false);
		} else {
			isNoneShuffle = true;
			shuffleBtn.setBackgroundResource(R.drawable.shuffle_none_selector);
			repeatBtn.setClickable(true);
		}
		// flag is set to 1 above, so the flag == 1 branch runs: pause icon and a MUSIC_SERVICE
		// request with MSG 1, the new url and listPosition.
		if (flag == 8) {
			Toast.makeText(getActivity(),
					getString(R.string.str_zzbf) + title, Toast.LENGTH_SHORT)
					.show();
			Intent intent = new Intent();
			intent.setAction(SHOW_LRC);
			intent.putExtra("listPosition", listPosition);
			getActivity().sendBroadcast(intent);
		} else if (flag == 1) {
			playBtn.setBackgroundResource(R.drawable.pause_selector);
			Intent intent = new Intent();
			intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
			intent.putExtra("url", url);
			intent.putExtra("listPosition", listPosition);
			intent.putExtra("MSG", flag);
			intent.setPackage(getActivity().getPackageName());
			getActivity().startService(intent);
		} else if (flag == 4) {
			Intent intent = new Intent(getActivity(), PlayerService.class);
			playBtn.setBackgroundResource(R.drawable.play_selector);
			intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
			intent.putExtra("MSG", 4);
			intent.setPackage(getActivity().getPackageName());
			getActivity().startService(intent);

		}
	}

	/**
	 * Shows the track list in a dialog; with no tracks it only shows the str_zbdbfwj toast.
	 */
	public void showPlayQueue() {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.play_queue_layout,
				(ViewGroup) getActivity().findViewById(R.id.play_queue_layout));
		final ListView lv_play_queue = (ListView) view
				.findViewById(R.id.lv_play_queue);
		if (mp3Infos.size() > 0) {
			lv_play_queue.setAdapter(new ContactAdapter(getActivity(),
					mp3Infos));

			// dialog is assigned below, before the dialog is shown, so it is set by the time any
			// row can be tapped.
			lv_play_queue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressLint("ShowToast")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// First selection goes through firstplay; later taps on the row already
					// playing only show a toast, and taps on other rows go through listplay.
					if (isFirstTime) {
						isFirstTime = false;
						listPosition = position;

						if (!isPlaying) {
							// The arm view is swung down only when nothing is playing, so a play
							// already in progress does not repeat the swing.
							album_lay_stat(true);
						}
						firstplay();
						animator.start();
						dialog.dismiss();
					} else {
						if (listPosition == position) {
							Toast.makeText(getActivity(),
									getString(R.string.str_zzbf),
									Toast.LENGTH_SHORT).show();
							dialog.dismiss();

						} else {
							listPosition = position;
							if (!isPlaying) {
								album_lay_stat(true);
							}
							listplay();
							animator.start();
							dialog.dismiss();
						}
					}
				}
			});

			// A fresh builder and dialog are made on each call, and the dialog field keeps the
			// latest one for the click handler.
			builder = new AlertDialog.Builder(getActivity());

			dialog = builder.create();
			dialog.setView(view);
			dialog.show();
		} else
			Toast.makeText(getActivity(), getString(R.string.str_zbdbfwj),
					Toast.LENGTH_SHORT).show();
	}

	/* 音量调节 */
	/**
	 * 音量调节界面的出入动画
	 */
	public void voicePanelAnimation() {
		// Toggles the volume panel: opening it hides the mirror progress bar; closing it also
		// hides the equalizer panel and shows the mirror bar again, swapping the volume button
		// drawable each time.
		if (seekbarLayout.getVisibility() == View.GONE) {
			footer_layout.setBackground(null);
			seekbarLayout.startAnimation(hiddenVoicePanelAnimation);
			seekbarLayout.setVisibility(View.VISIBLE);
			music_progressBarS.setVisibility(View.GONE);
			ibtn_player_voice.setBackgroundResource(R.drawable.play_down_selector);

		} else {

			footer_layout.setBackground(null);
			seekbarLayout.startAnimation(showVoicePanelAnimation);
			seekbarLayout.setVisibility(View.GONE);
			if (ghq_lay.getVisibility() == View.VISIBLE) {
				ghq_lay.setVisibility(View.GONE);
			}
			music_progressBarS.setVisibility(View.VISIBLE);
			ibtn_player_voice.setBackgroundResource(R.drawable.play_up_selector);

		}
	}

	/**
	 * Broadcasts CTL_ACTION with control 4 to turn shuffle on and 3 to turn it off; 3 is the same
	 * value repeat_none sends.
	 */
	public void shuffleMusic(boolean isshuffle) {
		if (isshuffle) {
			Intent intent = new Intent(MusicFragment.CTL_ACTION);
			intent.putExtra("control", 4);
			getActivity().sendBroadcast(intent);
		} else {
			Intent intent = new Intent(MusicFragment.CTL_ACTION);
			intent.putExtra("control", 3);
			getActivity().sendBroadcast(intent);
		}
	}

	/**
	 * Handles a user drag on the progress bar; i is the bar's progress, compared against the track
	 * duration only once a duration has set the bar's max.
	 */
	public void audioTrackChange(int i) {
		// Before any playback the bar has its default max of 100, so i is kept in frist_progress
		// as a percentage and MSG 9 starts the track; PlayerReceiver converts it on the first
		// MUSIC_DURATION, e.g. 50 with a 200000 duration gives 100000.
		if (isFirstTime) {
			playBtn.setBackgroundResource(R.drawable.pause_selector);
			animator.start();
			isFirstTime = false;
			isPlaying = true;
			isPause = false;
			album_lay_stat(true);
			frist_progress = i;
			Intent intent = new Intent();
			intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
			intent.putExtra("url", url);
			intent.putExtra("listPosition", listPosition);
			intent.putExtra("MSG", 9);
			intent.setPackage(getActivity().getPackageName());
			getActivity().startService(intent);
		} else {
			// A seek while paused also resumes: the flags, icon, arm and spin animation switch to
			// playing before the seek is sent.
			if (isPause) {
				playBtn.setBackgroundResource(R.drawable.pause_selector);
				album_lay_stat(true);
				isPause = false;
				isPlaying = true;
				animator.resume();
			}
			// Later seeks send the position straight away as MSG 7 with the progress extra.
			Intent intent = new Intent();

			intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
			intent.putExtra("url", url);
			intent.putExtra("listPosition", listPosition);
			intent.putExtra("MSG", 7);
			intent.putExtra("progress", i);
			intent.setPackage(getActivity().getPackageName());
			getActivity().startService(intent);

		}
	}

	/**
	 * Routes by seek-bar id: progress-bar changes are forwarded only when they come from the user,
	 * so setProgress calls from PlayerReceiver do not trigger seeks; volume-bar changes are
	 * applied from any source.
	 */
	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.audioTrack:
				if (fromUser) {
					audioTrackChange(progress);
				}
				break;
			// 设置音量
			case R.id.sb_player_voice:
				// Flags 0: the volume is set without showing the system volume UI.
				am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

				System.out.println("am--->" + progress);
				break;
			default:
				break;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

	/**
	 * repeat_one, repeat_all and repeat_none broadcast CTL_ACTION with control 1, 2 and 3, the
	 * same values as the repeat constants.
	 */
	public void repeat_one() {
		Intent intent = new Intent(MusicFragment.CTL_ACTION);
		intent.putExtra("control", 1);
		getActivity().sendBroadcast(intent);
	}

	public void repeat_all() {
		Intent intent = new Intent(MusicFragment.CTL_ACTION);
		intent.putExtra("control", 2);
		getActivity().sendBroadcast(intent);
	}

	public void repeat_none() {
		Intent intent = new Intent(MusicFragment.CTL_ACTION);
		intent.putExtra("control", 3);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * Moves one track back and sends MSG 5 with its url and listPosition; from the first track the
	 * index is restored to 0 and only a toast is shown.
	 */
	public void previous_music() {

		playBtn.setBackgroundResource(R.drawable.pause_selector);

		// Example: at index 0 this gives -1, so the else branch puts it back to 0.
		listPosition = listPosition - 1;
		if (listPosition >= 0) {
			Mp3Info mp3Info = mp3Infos.get(listPosition);
			showArtwork(mp3Info);
			musicTitle.setText(mp3Info.getTitle());
			musicArtist.setText(mp3Info.getArtist());
			url = mp3Info.getUrl();
			Intent intent = new Intent();
			intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
			intent.putExtra("url", mp3Info.getUrl());
			intent.putExtra("listPosition", listPosition);
			intent.putExtra("MSG", 5);
			intent.setPackage(getActivity().getPackageName());
			getActivity().startService(intent);

			if (!isPlaying) {
				album_lay_stat(true);
			}
			isPause = false;
			isPlaying = true;
			animator.start();
			// Marks that the first track was reached by stepping back, so the next UPDATE_ACTION
			// for index 0 only refreshes the duration label.
			if (listPosition == 0) {
				isFirstMusic = true;
			}
		} else {
			listPosition = 0;
			Toast.makeText(getActivity(), getString(R.string.str_mysys),
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Moves one track forward and sends MSG 6 with its url and listPosition; past the last track
	 * the index is clamped back and only a toast is shown.
	 */
	public void next_music() {
		playBtn.setBackgroundResource(R.drawable.pause_selector);
		listPosition = listPosition + 1;
		// Example: with 5 tracks, stepping from index 4 gives 5, which fails this test and is
		// reset to 4.
		if (listPosition <= mp3Infos.size() - 1) {
			Mp3Info mp3Info = mp3Infos.get(listPosition);
			showArtwork(mp3Info);
			url = mp3Info.getUrl();
			musicTitle.setText(mp3Info.getTitle());
			musicArtist.setText(mp3Info.getArtist());
			Intent intent = new Intent();
			intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
			intent.putExtra("url", mp3Info.getUrl());
			intent.putExtra("listPosition", listPosition);
			intent.putExtra("MSG", 6);
			intent.setPackage(getActivity().getPackageName());
			getActivity().startService(intent);

			if (!isPlaying) {
				album_lay_stat(true);
			}
			isPause = false;
			isPlaying = true;
			animator.start();
		} else {
			listPosition = mp3Infos.size() - 1;
			Toast.makeText(getActivity(), getString(R.string.str_myxys),
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Updates the screen from the player's broadcasts: current position, total duration, and track
	 * changes reported through UPDATE_ACTION.
	 */
	public class PlayerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MUSIC_CURRENT)) {
				// Skipped while a first seek is pending, so the bar keeps the requested position
				// until the handler sends it.
				if (frist_progress == -1) {
					currentTime = intent.getIntExtra("currentTime", -1);
					currentProgress
							.setText(MediaUtil.formatTime(currentTime));
					music_progressBar.setProgress(currentTime);
					music_progressBarS.setProgress(currentTime);
				}
			} else if (action.equals(MUSIC_DURATION)) {
				// The duration becomes the max of both bars, so later MUSIC_CURRENT positions and
				// user seeks use the same units as the duration.
				int duration = intent.getIntExtra("duration", -1); // 获取歌曲总时间
				music_progressBar.setMax(duration);
				music_progressBarS.setMax(duration);
				finalProgress.setText(MediaUtil.formatTime(duration));
				if (frist_progress != -1) {
					// Converts the pending percentage to a position: 25 with a duration of 240000
					// gives 60000, which is shown on both bars and passed to the handler as arg1.
					frist_progress = frist_progress * duration / 100;
					music_progressBar.setProgress(frist_progress);
					music_progressBarS.setProgress(frist_progress);
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = frist_progress;
					handler.sendMessage(msg);
				}
			} else if (action.equals(UPDATE_ACTION)) {
				// The "current" extra is the new track index; url, artwork, title and artist
				// follow it.
				listPosition = intent.getIntExtra("current", -1); // 获取当前音乐播放的位置
				url = mp3Infos.get(listPosition).getUrl();
				showArtwork(mp3Infos.get(listPosition));
				if (listPosition >= 0) {
					musicTitle.setText(mp3Infos.get(listPosition).getTitle());
					musicArtist.setText(mp3Infos.get(listPosition).getArtist());
				}

				// Extra handling applies only when the reported index is 0.
				if (listPosition == 0) {
					// Index 0 reached by stepping back: only the duration label is refreshed and
					// the marker is cleared.
					if (isFirstMusic) {
						finalProgress.setText(MediaUtil
								.formatTime(mp3Infos.get(listPosition)
										.getDuration()));
						isFirstMusic = false;
					} else if (isShuffle) {
						// In shuffle mode the screen stays in its playing state.
						finalProgress.setText(MediaUtil
								.formatTime(mp3Infos.get(listPosition)
										.getDuration()));
						playBtn.setBackgroundResource(R.drawable.pause_selector);
						isPause = false;
						isPlaying = true;
					} else {
						// With repeat on, index 0 keeps the playing state; with no repeat the
						// screen returns to stopped: play icon, spin paused, arm raised and
						// isFirstTime set again so the next play press sends a full start request.
						switch (repeatState) {
						case isCurrentRepeat:
							shuffleBtn.setClickable(false);
							repeatBtn
									.setBackgroundResource(R.drawable.repeat_current_selector);
							finalProgress.setText(MediaUtil
									.formatTime(mp3Infos.get(listPosition)
											.getDuration()));
							playBtn.setBackgroundResource(R.drawable.pause_selector);
							isPause = false;
							isPlaying = true;
							break;
						case isAllRepeat:
							shuffleBtn.setClickable(false);
							repeatBtn
									.setBackgroundResource(R.drawable.repeat_all_selector);
							finalProgress.setText(MediaUtil
									.formatTime(mp3Infos.get(listPosition)
											.getDuration()));
							playBtn.setBackgroundResource(R.drawable.pause_selector);
							isPause = false;
							isPlaying = true;
							break;
						case isNoneRepeat:
							shuffleBtn.setClickable(true);
							repeatBtn
									.setBackgroundResource(R.drawable.repeat_none_selector);
							finalProgress.setText(MediaUtil
									.formatTime(mp3Infos.get(listPosition)
											.getDuration()));
							playBtn.setBackgroundResource(R.drawable.play_selector);
							isPause = true;
							isPlaying = false;
							isFirstTime = true;
							animator.pause();
							album_lay_stat(false);
							break;
						default:
							break;
						}
					}

				}
			}
		}
	}

	/**
	 * 按钮点击事件
	 */
	private class ViewOnclickListener implements View.OnClickListener {
		/**
		 * Reused by the pause and resume branches below; each use sets the action, MSG and package
		 * again, and MSG is overwritten every time.
		 */
		Intent intent = new Intent();

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Toggles shuffle: turning it on disables the repeat button and shows the plain repeat
			// drawable, turning it off re-enables it and restores the drawable for repeatState;
			// each toggle sends both CTL_ACTION (via shuffleMusic) and SHUFFLE_ACTION with
			// shuffleState.
			case R.id.shuffle_music: {
				Intent intent = new Intent(MusicFragment.SHUFFLE_ACTION);
				if (isNoneShuffle) {
					shuffleBtn.setBackgroundResource(R.drawable.shuffle_selector);
					Toast.makeText(getActivity(), R.string.shuffle,
							Toast.LENGTH_SHORT).show();
					isNoneShuffle = false;
					isShuffle = true;
					shuffleMusic(true);
					repeatBtn.setClickable(false);
					repeatBtn.setBackgroundResource(R.drawable.repeat);
					intent.putExtra("shuffleState",true);
					getActivity().sendBroadcast(intent);
				
				} else if (isShuffle) {
					shuffleBtn.setBackgroundResource(R.drawable.shuffle_none_selector);
					Toast.makeText(getActivity(), R.string.shuffle_none,
							Toast.LENGTH_SHORT).show();
					isShuffle = false;
					isNoneShuffle = true;
					shuffleMusic(false);
					repeatBtn.setClickable(true);
					switch (repeatState) {
					case isCurrentRepeat:
						repeatBtn.setBackgroundResource(R.drawable.repeat_current_selector);
						break;
					case isAllRepeat:
						repeatBtn.setBackgroundResource(R.drawable.repeat_all_selector);
						break;
					case isNoneRepeat:
						repeatBtn.setBackgroundResource(R.drawable.repeat_none_selector);
						break;
					default:
						break;
					}
					intent.putExtra("shuffleState",false);
					getActivity().sendBroadcast(intent);
				}
				break;
			}
			case R.id.repeat_music: {
				// Cycles none, then current, then all, then none; shuffle can be clicked only in
				// the none state, matching the checks in initView.
				if (repeatState == isNoneRepeat) {
					repeat_one();
					shuffleBtn.setClickable(false);
					repeatState = isCurrentRepeat;
				} else if (repeatState == isCurrentRepeat) {
					repeat_all();
					shuffleBtn.setClickable(false);
					repeatState = isAllRepeat;
				} else if (repeatState == isAllRepeat) {
					repeat_none();
					shuffleBtn.setClickable(true);
					repeatState = isNoneRepeat;
				}
				// After the state changes, the new state is shown on the button, announced in a
				// toast and broadcast as the repeatState extra of REPEAT_ACTION.
				Intent intent = new Intent(MusicFragment.REPEAT_ACTION);
				switch (repeatState) {
				case isCurrentRepeat:
					repeatBtn.setBackgroundResource(R.drawable.repeat_current_selector);
					Toast.makeText(getActivity(), R.string.repeat_current,
							Toast.LENGTH_SHORT).show();
					intent.putExtra("repeatState", isCurrentRepeat);
					getActivity().sendBroadcast(intent);
					break;
				case isAllRepeat:
					repeatBtn.setBackgroundResource(R.drawable.repeat_all_selector);
					Toast.makeText(getActivity(), R.string.repeat_all,
							Toast.LENGTH_SHORT).show();
					intent.putExtra("repeatState", isAllRepeat);
					getActivity().sendBroadcast(intent);
					break;
				case isNoneRepeat:
					repeatBtn.setBackgroundResource(R.drawable.repeat_none_selector);
					Toast.makeText(getActivity(), R.string.repeat_none,
							Toast.LENGTH_SHORT).show();
					intent.putExtra("repeatState", isNoneRepeat);
					getActivity().sendBroadcast(intent);
					break;
				default:
					break;
				}
				break;
			}
			case R.id.play_music:
				// The first press sends a full start request with MSG set to flag, url and
				// listPosition, then starts the spin from 0 and swings the arm down.
				if (isFirstTime) {
					playBtn.setBackgroundResource(R.drawable.pause_selector);
					Intent intent = new Intent();
					intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
					intent.putExtra("listPosition", listPosition);
					intent.putExtra("url", url);
					intent.putExtra("MSG", flag);
					intent.setPackage(getActivity().getPackageName());
					getActivity().startService(intent);
					animator.start();
					isFirstTime = false;
					isPlaying = true;
					isPause = false;
					album_lay_stat(true);
				} else if (isPlaying) { // 点击暂停按钮
					// Pause: MSG 2 is sent, the spin is paused at its current angle, the arm is
					// raised and, when BluetoothService reports a connection, "Vibrate:0;" is
					// broadcast on ACTION_SEND.
					playBtn.setBackgroundResource(R.drawable.play_selector);
					intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
					intent.putExtra("MSG", 2);
					intent.setPackage(getActivity().getPackageName());
					getActivity().startService(intent);
					isPlaying = false;
					isPause = true;
					animator.pause();
					album_lay_stat(false);
					if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
						Intent intent1 = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
						intent1.putExtra("STR", "Vibrate:0;");
						getActivity().sendBroadcast(intent1);
						Intent intent2 = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
						intent2.putExtra("STR", "Vibrate:0;");
						getActivity().sendBroadcast(intent2);
					}
				} else if (isPause) { // 点击播放按钮
					// Resume: MSG 4 is sent, the spin resumes from where it paused and the arm
					// swings back down.
					playBtn.setBackgroundResource(R.drawable.pause_selector);
					intent.setAction("com.obvotix.ble.dolp.MUSIC_SERVICE");
					intent.putExtra("MSG", 4);
					intent.setPackage(getActivity().getPackageName());
					getActivity().startService(intent);
					isPause = false;
					isPlaying = true;
					animator.resume();
					album_lay_stat(true);
				}
				break;
			case R.id.next_music:
				// Before any playback, next is allowed only with at least two tracks, and it moves
				// from index 0 to index 1.
				if (isFirstTime) {
					if (mp3Infos.size() > 1) {
						isFirstTime = false;
						next_music();
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.str_myxys),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					next_music();
				}
				break;
			case R.id.previous_music:
				// Before any playback there is nothing earlier than the first track, so only the
				// toast is shown.
				if (isFirstTime) {
					Toast.makeText(getActivity(), getString(R.string.str_mysys),
							Toast.LENGTH_SHORT).show();
				} else {
					previous_music();
				}
				break;
			// The queue button opens the track dialog and the volume button toggles the volume
			// panel.
			case R.id.play_queue:
				showPlayQueue();
				break;
			case R.id.ibtn_player_voice:
				voicePanelAnimation();
				break;
			default:
				break;
			}
		}

	}

}
