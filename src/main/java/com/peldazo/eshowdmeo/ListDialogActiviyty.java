/*
 * Shows a list of receiver devices handed over by the launching intent and starts mirroring to
 * whichever row the user taps. The list arrives as the serializable "deviceList" extra, and the
 * adapter reads it by index. Each row click stores the chosen device in deviceModel before asking
 * MediaDevicesApi to mirror, and a PIN request later reuses that stored device. The activity
 * registers itself with SenderConst as a mirroring listener in onCreate and removes itself in
 * onDestroy, so success, failure and PIN callbacks reach it only during that span.
 */
package com.peldazo.eshowdmeo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.peldazo.eshowmedia.api.MediaDevicesApi;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.listener.IMirroring;
import com.peldazo.eshowmedia.model.DeviceModel;

import java.util.ArrayList;

public class ListDialogActiviyty extends AppCompatActivity implements IMirroring {

    public ListView listView;
    ArrayList<DeviceModel> mDeviceArrayList;
    private DevicesAdapter mDevicesAdapter;
    /**
     * Last tapped device. It stays null until a row is clicked, and the PIN-request retry reads it
     * so the retry targets the same device.
     */
    DeviceModel deviceModel = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        listView = findViewById(R.id.device_list);

        // The cast is unchecked and takes whatever the launching intent stored under "deviceList".
        // getCount calls size() on it directly, so the extra is expected to be present.
        mDeviceArrayList = (ArrayList<DeviceModel>) getIntent().getSerializableExtra("deviceList");

        mDevicesAdapter = new DevicesAdapter();
        listView.setAdapter(mDevicesAdapter);

        // Registering before any row can be tapped lets this screen receive the outcome of its own
        // mirroring attempts. It is paired with the removal in onDestroy.
        SenderConst.addMirroring(this);
    }

    @Override
    public void onMirroringSucess() {
        Toast.makeText(this, "投屏成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMirroringFail(String code) {
        Toast.makeText(this, "投屏失败.." + code, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPinCodeRequest() {
        // A finishing activity can no longer host a dialog window, so the PIN prompt is dropped in
        // that case.
        if (isFinishing()) return;
        DialogUtil.getInstance().showWaiterAuthorizationDialog(this, new IDialog() {
            @Override
            public void onResult() {
                // the attempt the PIN request ended is still flagged: stop it, as HomeActivity does
                MediaDevicesApi.getInstance().stopMirroring();
                // Retries the same stored device with MIRRORINGCODE instead of the MIRRORINGING
                // mode used by the row click.
                MediaDevicesApi.getInstance().startMirroring(deviceModel, SenderConst.MIRRORINGCODE);
            }
        });
    }

    /**
     * Holds a recycled row's two text views, so getView skips findViewById when a row is reused.
     */
    private class ViewHolder{
        TextView ipName;
        TextView ipAddress;
    }

    class DevicesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDeviceArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDeviceArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since the list is not changed after onCreate.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // The row is inflated only when the ListView has no recycled view to hand over;
            // otherwise the views cached in the tag are reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(ListDialogActiviyty.this, R.layout.device_item, null);
                viewHolder.ipName = convertView.findViewById(R.id.ip_string_id);
                viewHolder.ipAddress = convertView.findViewById(R.id.name_string_id);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.ipName.setText(((DeviceModel)getItem(position)).deviceName);
            viewHolder.ipAddress.setText(((DeviceModel)getItem(position)).deviceIp);

            // The listener is reset on every bind because a recycled row may have shown another
            // position. The final position captured here decides which device is mirrored.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceModel = (DeviceModel) getItem(position);
                    MediaDevicesApi.getInstance().startMirroring(deviceModel, SenderConst.MIRRORINGING);
                }
            });

            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SenderConst.getMirrorings().remove(this);
    }
}
