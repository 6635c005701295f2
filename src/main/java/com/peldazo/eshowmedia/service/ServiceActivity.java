package com.peldazo.eshowmedia.service;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.model.DeviceModel;

/**
 * Short-lived activity that asks the user for screen-capture consent for the device passed in the
 * "deviceModel" extra. On approval it local-broadcasts ACTION_MEDIA_READY with the device IP and
 * the consent result, which MediaServiceReceiver turns into startRecord.
 */
public class ServiceActivity extends FragmentActivity {
    String TAG = ServiceActivity.class.getSimpleName();
    Context context;
    DeviceModel deviceModel;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (SenderConst.MEDIA_START_RECORD == requestCode) {
            if (resultCode == RESULT_OK) {
                Intent mediaReadyIntent = new Intent(SenderConst.ACTION_MEDIA_READY);
                mediaReadyIntent.putExtra("ipaddress", deviceModel.deviceIp);
                // Copying the consent result extras lets the receiver hand the intent on to the
                // recorder.
                mediaReadyIntent.putExtras(data);
                LocalBroadcastManager.getInstance(context).sendBroadcast(mediaReadyIntent);
            }
        }
        // Finishes on any result, including denial.
        ServiceActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Without the extra, no consent request starts and the activity stays open.
        if(getIntent()!=null && getIntent().getSerializableExtra("deviceModel")!=null){
            deviceModel = (DeviceModel) getIntent().getSerializableExtra("deviceModel");

            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager != null) {
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), SenderConst.MEDIA_START_RECORD);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
