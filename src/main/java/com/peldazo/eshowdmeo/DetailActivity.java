package com.peldazo.eshowdmeo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.peldazo.eshowmedia.api.MediaDevicesApi;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.listener.IConnection;
import com.peldazo.eshowmedia.model.DeviceModel;

/**
 * The mirroring screen: shows the receiver's name and IP and stops mirroring on request. While it
 * lives it is the connection listener, so a disconnection, kick-off, pause or network loss shows
 * its reason and closes it. On a kick-off or pause the SDK has already stopped mirroring, so only
 * a disconnection or network loss stops it here.
 */
public class DetailActivity extends AppCompatActivity implements IConnection {
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        DeviceModel deviceModel = (DeviceModel) getIntent().getSerializableExtra("deviceModel");
        ((TextView) findViewById(R.id.detail_name)).setText(deviceModel.deviceName);
        ((TextView) findViewById(R.id.detail_ip)).setText(deviceModel.deviceIp);
        findViewById(R.id.detail_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaDevicesApi.getInstance().stopMirroring();
                finish();
            }
        });
        SenderConst.addConnection(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SenderConst.removeConnection();
    }

    /**
     * Posted to the UI thread, also from it, so the SDK has finished going through its listeners
     * before mirroring stops.
     */
    private void close(final String reason, final boolean stop) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                Toast.makeText(DetailActivity.this, reason, Toast.LENGTH_LONG).show();
                if (stop) {
                    MediaDevicesApi.getInstance().stopMirroring();
                }
                finish();
            }
        });
    }

    @Override
    public void onDisconnection(String reason) {
        close(reason, true);
    }

    @Override
    public void onKickOff(String reason) {
        close(TextUtils.isEmpty(reason) ? getString(R.string.detail_kicked_off) : reason, false);
    }

    @Override
    public void onBoundary() {
        close(getString(R.string.detail_paused), false);
    }

    @Override
    public void onNetDisconnect() {
        close(getString(R.string.detail_net_lost), true);
    }
}
