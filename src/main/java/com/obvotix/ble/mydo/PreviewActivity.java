/*
 * Plays one video from the list returned by Utils.getSDCardVideoFiles on a TextureView through a
 * single MediaPlayer. The screen has a seek bar, previous and next buttons, a tap gesture on the
 * video, and a popup menu for stream volume and window brightness. Playback is prepared once the
 * TextureView's surface exists, and the main-thread handler keeps the seek bar and time label in
 * step with the player. While the activity is resumed, a startCon thread samples the microphone,
 * turns each block into a decibel level and, when Bluetooth is connected and playback is not
 * paused, broadcasts a Vibrate command chosen by jisuan. The isPressPause flag ties these
 * together: it stops the refresh loop, stops the broadcasts and decides whether prepare starts
 * playback.
 */
package com.obvotix.ble.mydo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder.AudioSource;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * 预览
 */
public class PreviewActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener, OnCompletionListener, OnSeekBarChangeListener,
        OnTouchListener {
    private TextureView textureView;
    /**
     * Output surface wrapping the TextureView's SurfaceTexture; prepare hands it to the player,
     * and onPause sets it to null.
     */
    private Surface surface;
    private MediaPlayer mediaPlayer;
    private ImageView imagePlay, iv_back, iv_menu;
    private String path;
    private List<VideoModel> list;
    private SeekBar seekBar;// 进度条
    private TextView tv_totaltime, tv_current, tv_title;
    private Button btn_pause, btn_past, btn_next;// 暂停，上一曲，下一曲
    private PopupWindow ppw;// 显示菜单的弹窗
    private SeekBar sb_lig, sb_vol;// 亮度调节， 音量调节
    private int maxVolume, currentVolume;
    private AudioManager mAudioManager;
    private RelativeLayout rl;// 中间时间显示的布局
    /**
     * Index into list of the current video, clamped to 0..list.size()-1 by the previous and next
     * buttons.
     */
    private int videoPosition;
    private sbRunnable sbRun;
    private ImageView iv_vol_zero, iv_vol_big, iv_lig_zero, iv_lig_big;
    /** 记录当前时间，记录上一次保存的时间 */
    private int currentTime = 0;
    /** 用来判断单双击 */
    private boolean isFist = true;
    /** 用来保存是否是暂停状态 */
    private boolean isPressPause;
    /**
     * Times in milliseconds of the last two touch-downs on the video, compared by onTouch to tell
     * a double tap from a single one.
     */
    private long firstPress, secondPress;
    /**
     * Handler message codes: UPDATESEEKBAR refreshes the seek bar from the player, and SINGLEPRESS
     * shows or hides the time layout.
     */
    public static final int UPDATESEEKBAR = 0;
    public static final int SINGLEPRESS = 1;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so only a user's drag seeks
     * the player, not the handler's own setProgress calls.
     */
    private boolean isPressSeekBar;
    /**
     * Last toast shown at either end of the list, cancelled before a new one is shown so they do
     * not queue up.
     */
    private Toast toast;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is showing.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ffmpeg_preview);
        init();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("ResourceAsColor")
    private void init() {
        // Built first because initBrightness, called from it, needs sb_lig.
        initPopupWindow();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        textureView = (TextureView) findViewById(R.id.preview_video);
        imagePlay = (ImageView) findViewById(R.id.previre_play);
        iv_back = (ImageView) findViewById(R.id.iv_videoplay_back);
        iv_menu = (ImageView) findViewById(R.id.iv_videoplay_menu);
        seekBar = (SeekBar) findViewById(R.id.sb_videoplay);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_totaltime = (TextView) findViewById(R.id.tv_videoplay_total);
        tv_current = (TextView) findViewById(R.id.tv_videoplay_how);
        btn_pause = (Button) findViewById(R.id.btn_videoplay_pause);
        btn_past = (Button) findViewById(R.id.btn_videoplay_past);
        btn_next = (Button) findViewById(R.id.btn_videoplay_next);
        rl = (RelativeLayout) findViewById(R.id.rl_videoplay);

        // The player is created before the surface listener is registered, because
        // onSurfaceTextureAvailable calls prepare, which uses it.
        mediaPlayer = new MediaPlayer();
        sbRun = new sbRunnable();
        list = Utils.getSDCardVideoFiles(this);
        // The start index comes from the position extra, default 0; list.get throws if the list is
        // shorter than that, for example when it is empty.
        videoPosition = getIntent().getIntExtra("position", 0);
        path = list.get(videoPosition).getPath();

        imagePlay.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        iv_menu.setOnClickListener(this);
        textureView.setOnClickListener(this);
        btn_pause.setOnClickListener(this);
        btn_past.setOnClickListener(this);
        btn_next.setOnClickListener(this);

        textureView.setSurfaceTextureListener(this);
        // onTouch returns true and so consumes every touch, which means the click listener
        // registered above never reaches onClick's preview_video case.
        textureView.setOnTouchListener(this);
        mediaPlayer.setOnCompletionListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    private View layout;

    private void initPopupWindow() {
        layout = LayoutInflater.from(this).inflate(R.layout.videpplay_menu, null);
        sb_vol = (SeekBar) layout.findViewById(R.id.sb_videoplay_vol);
        sb_lig = (SeekBar) layout.findViewById(R.id.sb_videoplay_lig);
        iv_lig_big = (ImageView) layout.findViewById(R.id.iv_videoplay_lig_big);
        iv_lig_zero = (ImageView) layout.findViewById(R.id.iv_videoplay_lig_zero);
        iv_vol_big = (ImageView) layout.findViewById(R.id.iv_videoplay_vol_big);
        iv_vol_zero = (ImageView) layout.findViewById(R.id.iv_videoplay_vol_zero);
        iv_lig_big.setOnClickListener(this);
        iv_lig_zero.setOnClickListener(this);
        iv_vol_big.setOnClickListener(this);
        iv_vol_zero.setOnClickListener(this);
        // Measuring with zero, the UNSPECIFIED spec, lets the popup size itself with WRAP_CONTENT.
        layout.measure(0, 0);
        ppw = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ppw.setFocusable(true);
        ppw.setOutsideTouchable(true);
        // On older Android releases, outside touches only dismiss a popup that has a background,
        // hence the empty drawable.
        ppw.setBackgroundDrawable(new BitmapDrawable());
        ppw.setTouchable(true);
        initBrightness();
    }

    /**
     * Every click listener in this activity routes here by view id, including the four icons
     * inside the popup.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_videoplay_back:
                finish();
                break;
            case R.id.iv_videoplay_menu:
                openMenu(v);
                break;
            case R.id.preview_video:
                break;
            // The big play icon only starts playback; it never pauses, and it also hides the time
            // layout rl.
            case R.id.previre_play:
                if (!mediaPlayer.isPlaying()) {
                    isPressPause = false;
                    changePlayState(isPressPause);
                    rl.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_videoplay_pause:
                if (mediaPlayer.isPlaying()) {
                    isPressPause = true;
                    changePlayState(isPressPause);
                } else {
                    isPressPause = false;
                    changePlayState(isPressPause);
                }
                break;
            // Steps forward. Past the last index it stays put and only shows a toast: with 5
            // videos at index 4, the index becomes 5, is reset to 4, and nothing reloads.
            case R.id.btn_videoplay_next:
                videoPosition++;
                if (videoPosition > (list.size() - 1)) {
                    videoPosition = list.size() - 1;
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Utils.getPublicToast(getString(R.string.str_mygdsp), getApplicationContext());
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                } else {
                    path = list.get(videoPosition).getPath();
                    // Progress is reset first because prepare derives its start position from the
                    // seek bar, so the new video starts at 0.
                    seekBar.setProgress(0);
                    prepare();
                }
                break;
            // Mirrors next: below index 0 it stays on the first video and shows the same toast.
            case R.id.btn_videoplay_past:
                videoPosition--;
                if (videoPosition < 0) {
                    videoPosition = 0;
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Utils.getPublicToast(getString(R.string.str_mygdsp), getApplicationContext());
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                } else {
                    seekBar.setProgress(0);
                    path = list.get(videoPosition).getPath();
                    prepare();
                }
                break;
            // Jumps to the ends of the 0..255 range; setProgress also fires the bar's listener,
            // which applies the same value again.
            case R.id.iv_videoplay_lig_big:
                setCurrentLig(255);
                sb_lig.setProgress(255);
                break;
            case R.id.iv_videoplay_lig_zero:
                setCurrentLig(0);
                sb_lig.setProgress(0);
                break;
            // mAudioManager is only assigned in openMenu; these icons sit inside the popup, so the
            // field is set before they can be clicked.
            case R.id.iv_videoplay_vol_big:
                sb_vol.setProgress(maxVolume);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                break;
            case R.id.iv_videoplay_vol_zero:
                sb_vol.setProgress(0);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Toggles the popup under the menu icon. Each time it opens, it rereads the music stream's
     * maximum and current volume, so changes made elsewhere while it was closed are shown.
     */
    private void openMenu(View v) {
        if (ppw != null && !ppw.isShowing()) {
            ppw.showAsDropDown(v);
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            sb_vol.setMax(maxVolume);
            sb_vol.setProgress(currentVolume);
            sb_vol.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                public void onStartTrackingTouch(SeekBar arg0) {
                }

                // Progress maps one to one to the stream volume index. Every change, whether by
                // the user or programmatic, is applied at once with no flags, so no system volume
                // panel appears.
                public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, arg1, 0);
                }
            });
        } else {
            ppw.dismiss();
        }
    }

    /**
     * 初始化亮度监听
     */
    private int mLight;

    /**
     * Seeds the brightness bar from the system brightness setting, or 255 if that setting is
     * absent. Moving the bar changes only this window's brightness, not the setting.
     */
    private void initBrightness() {
        mLight = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        sb_lig.setMax(255);
        sb_lig.setProgress(mLight);
        sb_lig.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            public void onStartTrackingTouch(SeekBar arg0) {
            }

            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                int l = arg0.getProgress();
                setCurrentLig(l);
            }
        });
    }

    private void setCurrentLig(int l) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Converts a 0..255 level to the window's 0..1 brightness: 255 gives 1.0 and 128 about
        // 0.5. A value outside 0..255 leaves screenBrightness unchanged, though the attributes are
        // still written back.
        float p = l / 255f;
        if (p >= 0 && p <= 1) {
            lp.screenBrightness = p;
        }
        getWindow().setAttributes(lp);
    }

    /**
     * Tells single from double taps by the gap between two touch-downs. Downs at 1000 and 1200 ms
     * give a gap of 200, so the pending single-tap messages are removed and play/pause toggles.
     * Downs at 1000 and 1500 ms give 500: the single tap already toggled rl at 1300, and the
     * second down becomes the new first press.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isFist) {
                firstPress = System.currentTimeMillis();
                isFist = false;
            } else {
                secondPress = System.currentTimeMillis();
                isFist = true;
            }
            // Every down schedules a single-tap action 300 ms later, which is withdrawn below if
            // this down completes a double tap.
            handler.sendEmptyMessageDelayed(SINGLEPRESS, 300);
            // On a first down, secondPress still holds an older time, so the difference is zero or
            // negative and neither branch runs.
            if (secondPress - firstPress <= 300 && secondPress - firstPress > 0) {
                handler.removeMessages(SINGLEPRESS);
                if (mediaPlayer.isPlaying()) {
                    isPressPause = true;
                    changePlayState(isPressPause);
                } else {
                    isPressPause = false;
                    changePlayState(isPressPause);
                }
            } else if (secondPress - firstPress > 300) {
                firstPress = secondPress;
                isFist = false;
            }
        }
        return true;
    }

    /**
     * Shared pause and resume for the button and the double tap. Resuming starts a new refresh
     * thread because the loop stops itself once isPressPause is true.
     */
    public void changePlayState(boolean isPause) {
        if (isPause) {
            btn_pause.setBackgroundResource(R.drawable.bg_btn_continue);
            isPressPause = true;
            mediaPlayer.pause();
            imagePlay.setVisibility(View.VISIBLE);
        } else {
            btn_pause.setBackgroundResource(R.drawable.bg_btn_pause);
            isPressPause = false;
            mediaPlayer.start();
            imagePlay.setVisibility(View.GONE);
            new Thread(sbRun).start();
        }
    }

    /**
     * 准备视频
     */
    private void prepare() {
        // Loads path into the player and positions it from the seek bar. It needs surface, so it
        // runs from onSurfaceTextureAvailable and after previous or next. Any exception in these
        // steps is caught and dropped.
        try {
            // Reset returns the player to its idle state so a new data source can be set, which
            // also covers switching videos.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            tv_title.setText(Utils.getFileName(path));
            mediaPlayer.setDataSource(path);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            // Starts the seek bar refresh loop, which keeps going only while isPressPause is
            // false.
            new Thread(sbRun).start();
            // The start time is progress times duration over max: progress 50 of 100 on a 120000
            // ms video gives 60000 ms.
            currentTime = getCurrentTime();
            tv_current.setText(Utils.getVideoLength(currentTime / 1000));
            tv_totaltime.setText(Utils.getVideoLength(mediaPlayer.getDuration() / 1000));
            mediaPlayer.seekTo(currentTime);
            // If playback was paused, for example by onPause or by completion, the video stays
            // loaded at that point with the play icon showing.
            if (isPressPause) {
                imagePlay.setVisibility(View.VISIBLE);
            } else {
                mediaPlayer.start();
                imagePlay.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    public void onSurfaceTextureAvailable(SurfaceTexture arg0, int arg1, int arg2) {
        surface = new Surface(arg0);
        prepare();
    }

    /**
     * Returning false means the TextureView does not release the SurfaceTexture itself when it is
     * destroyed.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releases the player and sets the field to null. A later UPDATESEEKBAR message sees null and
     * sets isPressPause, which ends the refresh loop.
     */
    protected void onDestroy() {
        super.onDestroy();
        try {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception e) {
        }
    }

    /**
     * Microphone thread for the current resumed period; onResume creates a new one each time.
     */
    private startCon thread;

    protected void onResume() {
        super.onResume();
        thread = new startCon();
        // requestStart must come before start, because run returns at once if its flag is still
        // false.
        thread.requestStart();
        thread.start();
    }

    protected void onPause() {
        super.onPause();
        surface = null;
        // Marking playback paused stops both the refresh loop and the Vibrate broadcasts sent from
        // the microphone thread.
        if (mediaPlayer.isPlaying()) {
            isPressPause = true;
            mediaPlayer.pause();
            imagePlay.setVisibility(View.VISIBLE);
        }
        // While connected, a final Vibrate:0 command is sent.
        if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
            intent.putExtra("STR", STOP);
            sendBroadcast(intent);
        }
        // The thread finishes its current read and 150 ms sleep before it sees the cleared flag
        // and releases the recorder.
        thread.requestExit();
    }

    /**
     * At the end of a video, rewinds to 0 and leaves the player paused. The flag stops the refresh
     * loop, and the bar, label and button show the starting state.
     */
    public void onCompletion(MediaPlayer mp) {
        imagePlay.setVisibility(View.VISIBLE);
        mediaPlayer.seekTo(0);
        isPressPause = true;
        seekBar.setProgress(0);
        currentTime = 0;
        tv_current.setText(Utils.getVideoLength(currentTime / 1000));
        btn_pause.setBackgroundResource(R.drawable.bg_btn_continue);
    }

    /**
     * The first run happens on the new Thread started by prepare or changePlayState. Each later
     * run is posted to the handler's looper every 200 ms until isPressPause becomes true.
     */
    class sbRunnable implements Runnable {
        public void run() {
            PreviewActivity.this.handler.sendEmptyMessage(UPDATESEEKBAR);
            // The flag is checked after sending, so one last refresh is always queued before the
            // loop stops.
            if (!isPressPause)
                PreviewActivity.this.handler.postDelayed(sbRun, 200);
        }
    };

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isPressSeekBar) {
            currentTime = getCurrentTime();
            mediaPlayer.seekTo(currentTime);
            tv_current.setText(Utils.getVideoLength(mediaPlayer.getCurrentPosition() / 1000));
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        isPressSeekBar = true;
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        isPressSeekBar = false;
    }

    /**
     * Maps seek bar progress to milliseconds with integer math, multiplying before dividing so the
     * fraction is not lost: progress 25 of max 100 on 80000 ms gives 20000.
     */
    public int getCurrentTime() {
        return (seekBar.getProgress() * mediaPlayer.getDuration() / seekBar.getMax());
    }

    /**
     * Samples the microphone at 8000 Hz with 16-bit samples and turns each block into a decibel
     * level. It sends UPDATESEEKBAR to the handler and, when allowed, broadcasts a Vibrate
     * command. It runs until requestExit clears the volatile flag.
     */
    private class startCon extends Thread {
        static final int SAMPLE_RATE_IN_HZ = 8000;
        /**
         * Minimum size from AudioRecord, used both for the recorder's buffer and as the length of
         * the short array read into.
         */
        private final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        private volatile boolean FALG;
        private static final String TAG = "AudioRecord";
        private AudioRecord mAudioRecord;

        public void requestExit() {
            FALG = false;
        }

        public void requestStart() {
            FALG = true;
        }

        public void run() {
            if (!FALG)
                return;
            mAudioRecord = new AudioRecord(AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
            // If the recorder could not be set up, for example without microphone access, the
            // thread ends after logging, and nothing is broadcast.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e("sound", "mAudioRecord初始化失败");
                return;
            }
            mAudioRecord.startRecording();
            short[] buffer = new short[BUFFER_SIZE];
            while (FALG) {
                // 读取一段数据，返回的是读取的采样数
                int bufferReadResult = mAudioRecord.read(buffer, 0, buffer.length);
                // Sum of squares kept in a long; each single square fits an int, since 32768
                // squared is below the int limit.
                long v = 0;
                // 将 buffer 内容取出，进行平方和运算
                for (int i = 0; i < bufferReadResult; i++) {
                    v += buffer[i] * buffer[i];
                }
                // 平方和除以数据总长度，得到音量大小。
                double definition = 10 * Math.log10((double) v / (double) (bufferReadResult));
                Log.d(TAG, "分贝值:" + definition);
                // The level is stored under DATA, but the handler's UPDATESEEKBAR case reads no
                // data, so each message only refreshes the seek bar, about every 150 ms.
                Message msg = new Message();
                msg.what = UPDATESEEKBAR;
                Bundle b = new Bundle();
                int qiangdu = ((int) definition);
                b.putString("DATA", String.valueOf(qiangdu));
                msg.setData(b);
                handler.sendMessage(msg);
                // Broadcasts only while playback runs and BluetoothService reports a connected
                // state; the command travels in the STR extra.
                if (!isPressPause && BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    String str = jisuan(qiangdu);
                    Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                    intent.putExtra("STR", str);
                    sendBroadcast(intent);
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                }
            }
            // Reached only after requestExit; the recorder is stopped and released on this thread.
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * Command strings sent in the STR extra, where the number after Vibrate is the level.
     */
    private static final String STOP = "Vibrate:0;";
    private static final String RATE_01 = "Vibrate:1;";
    private static final String RATE_02 = "Vibrate:2;";
    private static final String RATE_03 = "Vibrate:3;";
    private static final String RATE_04 = "Vibrate:4;";
    private static final String RATE_05 = "Vibrate:5;";
    private static final String RATE_06 = "Vibrate:6;";
    private static final String RATE_07 = "Vibrate:7;";
    private static final String RATE_08 = "Vibrate:8;";
    private static final String RATE_09 = "Vibrate:9;";
    private static final String RATE_10 = "Vibrate:10;";
    private static final String RATE_11 = "Vibrate:11;";
    private static final String RATE_12 = "Vibrate:12;";
    private static final String RATE_13 = "Vibrate:13;";
    private static final String RATE_14 = "Vibrate:14;";
    private static final String RATE_15 = "Vibrate:15;";
    private static final String RATE_16 = "Vibrate:16;";
    private static final String RATE_17 = "Vibrate:17;";
    private static final String RATE_18 = "Vibrate:18;";
    private static final String RATE_19 = "Vibrate:19;";
    private static final String RATE_20 = "Vibrate:20;";

    /**
     * Maps a decibel level to a Vibrate command by fixed bands. 50 or less gives 0, 51 to 53 gives
     * 3, 54 to 57 gives 5, 58 to 60 gives 7, 61 to 63 gives 9, 64 to 65 gives 11, and 66 to 68
     * gives 13. 69 to 70 gives 15, 71 to 73 gives 16, 74 to 76 gives 17, 77 to 80 gives 18, 81 to
     * 85 gives 19, and above 85 gives 20.
     */
    private String jisuan(int r) {
        if (r <= 50) {
            return STOP;
        }
        if (r > 50 && r <= 53) {
            return RATE_03;
        }
        if (r > 53 && r <= 57) {
            return RATE_05;
        }
        if (r > 57 && r <= 60) {
            return RATE_07;
        }
        if (r > 60 && r <= 63) {
            return RATE_09;
        }
        if (r > 63 && r <= 65) {
            return RATE_11;
        }
        if (r > 65 && r <= 68) {
            return RATE_13;
        }
        if (r > 68 && r <= 70) {
            return RATE_15;
        }
        if (r > 70 && r <= 73) {
            return RATE_16;
        }
        if (r > 73 && r <= 76) {
            return RATE_17;
        }
        if (r > 76 && r <= 80) {
            return RATE_18;
        }
        if (r > 80 && r <= 85) {
            return RATE_19;
        }
        return RATE_20;
    }

    /**
     * Created with no looper argument, so it is bound to the thread that builds the activity.
     * Messages from the microphone thread and the refresh loop are handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATESEEKBAR:
                    // After onDestroy the player is null; marking playback paused ends the refresh
                    // loop.
                    if (null == mediaPlayer) {
                        isPressPause = true;
                        return;
                    }
                    // While paused or stopped nothing is updated, so the bar keeps its last
                    // position.
                    if (!mediaPlayer.isPlaying())
                        return;
                    isPressPause = false;
                    int time = mediaPlayer.getCurrentPosition();
                    int total = mediaPlayer.getDuration();
                    int max = seekBar.getMax();
                    // Here currentTime receives a progress value, not milliseconds: max 100 and
                    // position 30000 of 120000 ms give 25.
                    currentTime = (max * time / total);
                    seekBar.setProgress(currentTime);
                    tv_current.setText(Utils.getVideoLength(time / 1000));
                    break;
                // Fires 300 ms after a touch-down unless a double tap removed it, and shows or
                // hides the time layout.
                case SINGLEPRESS:
                    if (rl.getVisibility() == View.GONE)
                        rl.setVisibility(View.VISIBLE);
                    else
                        rl.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
}
