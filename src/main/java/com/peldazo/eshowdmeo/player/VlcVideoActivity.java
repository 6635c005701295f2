/*
 * Plays one video full screen: onCreate reads a VideoModel from the "videoModel" intent extra and
 * hands it to the VideoPlayView, whose onStart and onStop follow the activity's own. Volume keys
 * go to the view instead of the system. A receiver for the close-system-dialogs broadcast finishes
 * the activity when the reason is the home key. onStop also finishes it, so the activity does not
 * outlive being hidden.
 */
package com.peldazo.eshowdmeo.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.peldazo.eshowdmeo.R;
import com.peldazo.eshowmedia.config.SenderConst;
import com.lorvilia.model.VideoModel;
import com.lorvilia.view.VideoPlayView;

public class VlcVideoActivity extends Activity{

    VideoPlayView videoPlayView;
    HomeWatcherReceiver mHomeWatcherReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN );
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_vlc_video);
        // 获取传值
        VideoModel videoModel = (VideoModel) getIntent().getSerializableExtra("videoModel");

        videoPlayView = findViewById(R.id.video_play_view);
        // The model is handed over here, before the view's onStart, because the lifecycle always
        // runs onCreate before onStart.
        videoPlayView.initData(videoModel);

        mHomeWatcherReceiver = new HomeWatcherReceiver();

        // 实例化IntentFilter对象
        IntentFilter filter = new IntentFilter(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The receiver is unregistered in onStop, not onDestroy; onStop then finishes the
        // activity, so register and unregister pair up once per instance.
        registerReceiver(mHomeWatcherReceiver, filter);
        SenderConst.addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        videoPlayView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoPlayView.onStop();

        unregisterReceiver(mHomeWatcherReceiver);
        // Finishing on stop means leaving the screen ends playback instead of pausing it; the
        // receiver is already unregistered by this point.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The key code itself tells the view which direction to move the volume.
                videoPlayView.adjustVolume(KeyEvent.KEYCODE_VOLUME_UP);
                return true; //true 不会跳到系统媒体音量界面

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                videoPlayView.adjustVolume(KeyEvent.KEYCODE_VOLUME_DOWN);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    //android提供了广播，可以监听按下HOME键
    class HomeWatcherReceiver extends BroadcastReceiver {

        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Only the home-key reason acts; other reasons for closing system dialogs, and a
                // missing reason (null), are ignored.
                if (TextUtils.equals(reason, SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    VlcVideoActivity.this.finish();
                    // Besides finishing the player, this passes MediaLibraryActivity to
                    // SenderConst.killActivity.
                    SenderConst.killActivity(MediaLibraryActivity.class);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate passed this instance to SenderConst.addActivity; here the class is passed to
        // killActivity.
        SenderConst.killActivity(VlcVideoActivity.class);
    }
}
