/*
 * Captures microphone audio on a background thread, turns each buffer into a decibel-style level,
 * shows that level as a volume image and, while a BLE device is connected, broadcasts it as a
 * vibration command. onCreateView builds the views and calls initNavi, which starts the recorder
 * thread once RECORD_AUDIO is granted, asking for it first on Android M and later. The thread
 * hands each level to the handler as a string, and the handler picks the image on the handler's
 * thread. Tearing down the view stops the thread and broadcasts "Vibrate:0;" so the device stops
 * vibrating.
 */
package com.obvotix.ble.mydo.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.ble.mydo.BluetoothService;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.chat.RateUtils;
import com.obvotix.ble.mydo.view.WaveView;

public class SoundFragment extends Fragment {
    private final String TAG = SoundFragment.class.getSimpleName();

    private CheckBox yykz = null;
    /**
     * While false, the recorder loop forwards each level to the device; nothing in this class sets
     * it true, and onDestroyView resets it to false.
     */
    private Boolean yykz_FLAG = false;
    private int ret = 0;
    private int rate = 0;

    /**
     * Recorder thread from the latest initNavi call; onDestroyView uses it to stop recording.
     */
    private startCon thread;
    /**
     * One Toast made in onCreateView and reused, so a new tip replaces the text of the one already
     * showing.
     */
    private Toast mToast;

    private TextView sound_text;
    private ImageView sound_level;

    private void showTip(String str) {//显示弹出框的信息
        mToast.setText(str);
        mToast.show();
    }

    private void listening(final int big) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(big);//停一下
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Maps a level to one of nine drawables in steps of 5 from 45 to 80, testing from the top
     * down; for example 62 fails 80 through 65 and matches 60, giving rc_ic_volume_4, and anything
     * below 45 gives rc_ic_volume_0.
     */
    @SuppressLint("HandlerLeak")
    private void ChooseImage(int rec) {
        if (rec >= 80) {
            sound_level.setImageDrawable(getResources().getDrawable(R.drawable.rc_ic_volume_8));
        } else if (rec >= 75) {
            sound_level.setImageDrawable(getResources().getDrawable(R.drawable.rc_ic_volume_7));
        } else if (rec >= 70) {
            sound_level.setImageDrawable(getResources().getDrawable(R.drawable.rc_ic_volume_6));
        } else if (rec >= 65) {
            sound_level.setImageDrawable(getResources().getDrawable(R.drawable.rc_ic_volume_5));
        } else if (rec >= 60) {
            sound_level.setImageDrawable(getResources().getDrawable(R.drawable.rc_ic_volume_4));
        } else if (rec >= 55) {
            sound_level.setImageDrawable(getResources().getDrawable(R.drawable.rc_ic_volume_3));
        } else if (rec >= 50) {
            sound_level.setImageDrawable(getResources().getDrawable(R.drawable.rc_ic_volume_2));
        } else if (rec >= 45) {
            sound_level.setImageDrawable(getResources().getDrawable(R.drawable.rc_ic_volume_1));
        } else {
            sound_level.setImageDrawable(getResources().getDrawable(R.drawable.rc_ic_volume_0));
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the fragment; the recorder thread posts here instead of touching views itself.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0://显示音量等级
                    try {
                        // The level arrives as the string form of an int; a parse failure or any
                        // view error is swallowed, so that reading is skipped.
                        int rec = Integer.parseInt(msg.getData().getString("DATA"));
                        ChooseImage(rec);
                    } catch (Exception e) {

                    }
                    break;
                case -1:

                    yykz.setEnabled(false);
                    break;
                case 1:
                    yykz.setEnabled(true);
                    break;
                // Hides the status text and, only while connected, sends the same stop command
                // used on teardown.
                case -2:
                    try {
                        sound_text.setVisibility(View.GONE);
                        if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                            Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                            intent.putExtra("STR", "Vibrate:0;");
                            getActivity().sendBroadcast(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    WaveView WaveViewer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_sound, null);

        WaveViewer = (WaveView) view.findViewById(R.id.WaveViewer);
        WindowManager wm = getActivity().getWindowManager();

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int h = dm.heightPixels;

        // The wave view is sized from half the screen height in pixels.
        WaveViewer.init(h / 2);

        // Starts recording, or asks for the permission first, as soon as the view is inflated.
        initNavi();//进入视图要监听麦克风

        sound_text = (TextView) view.findViewById(R.id.sound_text);
        sound_level = (ImageView) view.findViewById(R.id.souch_Image);
        yykz = (CheckBox) view.findViewById(R.id.yykz);

        // The checkbox starts hidden and disabled; handler messages 1 and -1 switch only its
        // enabled state.
        yykz.setVisibility(View.GONE);
        yykz.setEnabled(false);

        mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

        return view;
    }

    /**
     * Request code that onRequestPermissionsResult matches to know the answer belongs to this
     * request.
     */
    private static final int authBaseRequestCode = 22;
    private static final String[] authBaseArr = new String[]{
            Manifest.permission.RECORD_AUDIO
    };

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasBasePhoneAuth() {

        PackageManager pm = getActivity().getPackageManager();
        for (String auth : authBaseArr) {
            if (pm.checkPermission(auth, getActivity().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void initNavi() {
        // Below M the permission is granted at install, so the thread starts without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasBasePhoneAuth()) {
                // Returns without a thread; onRequestPermissionsResult calls back into this method
                // if the user grants access.
                requestPermissions(authBaseArr, authBaseRequestCode);//结果在 onRequestPermissionsResult
                return;
            }
            thread = new startCon();
            // requestStart must come before start, or run sees the flag false and returns at once.
            thread.requestStart();
            thread.start();//开启监听
        } else {
            thread = new startCon();
            thread.requestStart();
            thread.start();//开启监听
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; a denial or an empty result leaves the fragment
        // without a recorder thread.
        if (requestCode == authBaseRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initNavi();//已允许，开启监听
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Stop command sent while connected; requestExit below sends it again if the thread is
            // still running.
            if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                intent.putExtra("STR", "Vibrate:0;");
                getActivity().sendBroadcast(intent);
            }

            if (thread != null) {
                if (thread.isStart()) {
                    thread.requestExit();
                }
            }

            yykz_FLAG = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    private class startCon extends Thread {
        /**
         * Run flag read by the recorder thread and written from the UI thread, so it is volatile
         * and each write is seen by the loop.
         */
        private volatile boolean FALG;
        private AudioRecord mAudioRecord;
        static final int SAMPLE_RATE_IN_HZ = 8000;
        /**
         * Smallest buffer the platform allows for 8 kHz 16-bit input; it is used both as the
         * recorder's buffer size and as the number of shorts requested per read.
         */
        private final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT);

        public boolean isStart() {
            return FALG;
        }

        /**
         * Clears the flag so the loop ends after its current pass, then stops and releases the
         * recorder from the calling thread; the try absorbs failures when the recorder is already
         * null or released.
         */
        public void requestExit() {
            FALG = false;
            try {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            } catch (Exception e) {

            }

            if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                intent.putExtra("STR", "Vibrate:0;");
                getActivity().sendBroadcast(intent);
            }

        }

        public void requestStart() {
            FALG = true;

        }

        public void run() {

            // Guards against start being called without requestStart.
            if (!FALG) {
                return;
            }

            mAudioRecord = new AudioRecord(AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

            // Without an initialized recorder, for example if the mic is unavailable, the thread
            // ends and no level is reported.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e("sound", "mAudioRecord初始化失败");
                return;
            }
            mAudioRecord.startRecording();

            short[] buffer = new short[BUFFER_SIZE];

            while (FALG) {
                try {

                    //r是实际读取的数据长度
                    int r = mAudioRecord.read(buffer, 0, BUFFER_SIZE);
                    // Sum of squares of the samples; each short squared fits in int (at most
                    // 32768², which is 2^30) and the sum builds up in a long.
                    long v = 0;
                    // 将 buffer 内容取出，进行平方和运算
                    for (int i = 0; i < r; i++) {
                        v += buffer[i] * buffer[i];
                    }
                    // 平方和除以数据总长度，得到音量大小。
                    double mean = v / (double) r;
                    // Mean power on a log scale: if every sample is 1000, the mean is 1,000,000
                    // and the volume is 60, which ChooseImage shows as rc_ic_volume_4. A buffer of
                    // zeros gives log10(0), negative infinity, which the int cast below turns into
                    // Integer.MIN_VALUE, showing rc_ic_volume_0.
                    double volume = 10 * Math.log10(mean);
                    Log.d(TAG, "分贝值:" + volume);
                    Message msg = new Message();
                    msg.what = 0;
                    Bundle bd = new Bundle();
                    // The level is truncated to an int and sent as a string, matching the parse in
                    // the handler's case 0.
                    bd.putString("DATA", String.valueOf((int) volume));
                    msg.setData(bd);
                    handler.sendMessage(msg);//显示实时分贝结果

                    // RateUtils turns the same truncated level into the command string broadcast
                    // to the Bluetooth side.
                    if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        if (!yykz_FLAG) {

                            String STR = RateUtils.getRateForSound((int) volume);

                            Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                            intent.putExtra("STR", STR);
                            getActivity().sendBroadcast(intent);

                        }

                    }

                    // Paces readings to roughly one per read plus 150 ms; an interrupt or any
                    // other exception in the pass is swallowed and the loop tries again while the
                    // flag holds.
                    sleep(150);
                } catch (Exception e) {

                }
            }
            // Releases the recorder when the loop ends; if requestExit already released it, the
            // null access is absorbed here.
            try {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            } catch (Exception e) {

            }
        }
    }


}
