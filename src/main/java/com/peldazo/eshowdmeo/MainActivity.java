/*
 * Main screen of a screen-casting sender whose buttons start the media service, search for
 * receivers, query or stop mirroring, switch to single mirroring and pick a mirroring resolution.
 * Two further buttons open the media library or the camera preview once the storage, audio and
 * camera permissions they need are granted. It registers itself with SenderConst as a discovery
 * listener in onCreate and removes itself in onDestroy. Found devices are copied into an ArrayList
 * and passed to ListDialogActiviyty as the "deviceList" extra. Permission answers return through
 * request code 100 for the camera path and 101 for the media path.
 */
package com.peldazo.eshowdmeo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.peldazo.eshowdmeo.player.MediaLibraryActivity;
import com.peldazo.eshowmedia.api.DeviceSearchApi;
import com.peldazo.eshowmedia.api.MediaDevicesApi;
import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.listener.IDeviceFound;
import com.peldazo.eshowmedia.model.DeviceModel;

import java.util.ArrayList;
import java.util.HashSet;

public class MainActivity extends AppCompatActivity implements IDeviceFound, WifiAutoConnectManager.WifiListener {

    private String TAG = MainActivity.class.getSimpleName();
    private DeviceModel deviceModel;
    /**
     * Resolution index for the dialog. clarityChoice sets it from the stored value, each list tap
     * overwrites it, and only the positive button sends it on.
     */
    int currentDimen = 0;
    private Button button_launcher_service, button_search, button_stop_mirroring, button_single;
    private Button button_mirroring_state, button_resolution, button_media, button_camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        button_launcher_service = findViewById(R.id.launcher_service);
        button_launcher_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the media service with this activity and the launcher icon. The other
                // buttons then act through the MediaDevicesApi and DeviceSearchApi singletons.
                MediaDevicesApi.getInstance().init(MainActivity.this, R.mipmap.ic_launcher, 10000);
            }
        });

        // Registering before any search is possible lets searchDevice results reach the
        // onFoundDevice callbacks. The registration is undone in onDestroy.
        SenderConst.addDeviceList(this);

        button_search = findViewById(R.id.search_device);
        button_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Found devices are not returned here; they arrive through the IDeviceFound
                // callbacks below.
                DeviceSearchApi.getInstance().searchDevice();
            }
        });

        button_mirroring_state = findViewById(R.id.mirroring_state);
        button_mirroring_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String state;
                // The state is read only when the button is pressed, so the text does not follow
                // later changes.
                boolean isStartMirroring = MediaDevicesApi.getInstance().getMirroringState();
                TextView textView = findViewById(R.id.mirroring_state_tv);
                if (isStartMirroring) state = "当前处于投屏状态";
                else state = "未在投屏状态";
                textView.setText(state);
            }
        });

        button_stop_mirroring = findViewById(R.id.stop_mirroring);
        button_stop_mirroring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaDevicesApi.getInstance().stopMirroring();
            }
        });

        button_single = findViewById(R.id.single_client);
        button_single.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaDevicesApi.getInstance().singleMirroring();
            }
        });

        button_resolution = findViewById(R.id.clary_resolution);
        button_resolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clarityChoice(MainActivity.this);
            }
        });

        button_media = findViewById(R.id.media_project);
        button_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permission checks exist only from Android 6.0 (M). Below that,
                // permissions are granted at install time and the library opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //判断是否有这个权限
                    int check_WS = ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int check_RS = ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (check_WS == PackageManager.PERMISSION_GRANTED
                            && check_RS == PackageManager.PERMISSION_GRANTED) {
                        // Records that storage may be read before the library opens. The 101
                        // result branch saves false instead when access is denied.
                        MediaParameter.getInstance().saveAllowReadData(true);
                        startActivityForResult(new Intent(MainActivity.this, MediaLibraryActivity.class), 100);
                    } else {
                        // Request code 101 routes the answer to the media branch of
                        // onRequestPermissionsResult, which reads the results in this same order:
                        // write, then read.
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                    }
                } else {
                    MediaParameter.getInstance().saveAllowReadData(true);
                    startActivityForResult(new Intent(MainActivity.this, MediaLibraryActivity.class), 100);
                }
            }
        });

        button_camera = findViewById(R.id.camera_project);
        button_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera preview needs storage write, audio recording and camera, and it opens
                // only when all three are already granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //判断是否有这个权限
                    int check_WS = ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int check_RA = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);
                    int chech_CAM = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA);
                    if (check_WS == PackageManager.PERMISSION_GRANTED && check_RA == PackageManager.PERMISSION_GRANTED
                            && chech_CAM == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(MainActivity.this, PreviewActivity.class), 100);
                    } else {
                        // Request code 100 routes the answer to the camera branch, which reads the
                        // results in this array's order: write, audio, camera.
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 100);
                    }
                } else {
                    startActivityForResult(new Intent(MainActivity.this, PreviewActivity.class), 100);
                }
            }
        });
    }

    public void clickQRCode(View view) {
    }

    @Override
    public void onFoundDevice(HashSet<DeviceModel> deviceModels) {
        // The set is copied into an ArrayList because ListDialogActiviyty casts the extra back to
        // ArrayList.
        ArrayList<DeviceModel> deviceArrayList = new ArrayList<>(deviceModels);
        Intent intent = new Intent(this, ListDialogActiviyty.class);
        intent.putExtra("deviceList", deviceArrayList);
        startActivity(intent);
    }

    @Override
    public void onRemoveDevice(HashSet<DeviceModel> removeDevice) {

    }

    @Override
    public void onFoundDevice(DeviceModel deviceModel) {
        // kept for onContected, which mirrors to it once the phone is on its Wi-Fi
        this.deviceModel = deviceModel;
        // Wraps the single device in a one-element list, so both discovery callbacks use the same
        // list screen and extra key.
        ArrayList<DeviceModel> deviceArrayList = new ArrayList<>();
        deviceArrayList.add(deviceModel);

        Intent intent = new Intent(this, ListDialogActiviyty.class);
        intent.putExtra("deviceList", deviceArrayList);
        startActivity(intent);
    }

    @Override
    public void onClearDevice() {

    }

    @Override
    public void onFoundDeviceFail(String errorMsg) {
        Toast.makeText(this, "获取数据为空" + errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each branch counts the denied permissions and proceeds only when the count is zero. For
        // example, with write granted, audio denied and camera granted under code 100, fail
        // becomes 1 and only the toast is shown.
        if (requestCode == 100) {
            if (grantResults.length >= 1) {
                // The indexes follow the order of the permission array passed with request code
                // 100.
                int WSPermission = grantResults[0];//读写
                int RAPermission = grantResults[1];//录音
                int CAMPermission = grantResults[2];//摄像头

                int fail = 0;
                if (WSPermission != PackageManager.PERMISSION_GRANTED) fail++;
                if (RAPermission != PackageManager.PERMISSION_GRANTED) fail++;
                if (CAMPermission != PackageManager.PERMISSION_GRANTED) fail++;

                if (fail == 0) {
                    startActivityForResult(new Intent(MainActivity.this, PreviewActivity.class), 100);
                } else
                    Toast.makeText(this, "请开启应用权限管理", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 101) {
            if (grantResults.length >= 1) {
                // The indexes follow the order of the array sent with code 101: write first, then
                // read.
                int WSPermission = grantResults[0];//读写
                int RSPermission = grantResults[1];//读取
                int fail = 0;
                if (WSPermission != PackageManager.PERMISSION_GRANTED) fail++;
                if (RSPermission != PackageManager.PERMISSION_GRANTED) fail++;
                if (fail == 0) {
                    MediaParameter.getInstance().saveAllowReadData(true);
                    startActivityForResult(new Intent(MainActivity.this, MediaLibraryActivity.class), 100);
                } else {
                    MediaParameter.getInstance().saveAllowReadData(false);
                    Toast.makeText(this, "请开启应用权限管理", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens a single-choice resolution dialog preselected at the stored index. The choice is
     * applied through MediaDevicesApi only when the positive button is pressed; cancel or dismiss
     * leaves it unapplied.
     */
    private void clarityChoice(Context context) {
        // A stored index above 1 is reset to 0 before being used as the checked item. For example,
        // a stored 2 becomes 0, while a stored 1 stays 1.
        if (MediaParameter.getInstance().getDimensVideo() > 1)
            MediaParameter.getInstance().setDimensVideo(0);
        // The index is read after the reset, so it is the preselected item, then changed by each tap in the list.
        this.currentDimen = MediaParameter.getInstance().getDimensVideo();

        final String[] resolutions = context.getResources().getStringArray(R.array.dimens_video_spinner);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.choice_resolution))
                .setSingleChoiceItems(resolutions, MediaParameter.getInstance().getDimensVideo(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap only records the index; nothing is sent until the positive button
                        // is pressed.
                        currentDimen = which;
                    }
                })
                .setPositiveButton(context.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MediaDevicesApi.getInstance().mirroringResolution(currentDimen);
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.show();
        // The buttons are recoloured after show(), once the dialog has built its views.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.head_color));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.head_color));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so that later discovery results no longer reach this destroyed activity.
        SenderConst.getDeviceList().remove(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onContected() {
        // runOnUiThread runs the start on the main thread, posting it there if the callback
        // arrives on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("aaaa " + deviceModel.deviceIp + " " + deviceModel.deviceName);
                // Mirrors in MIRRORINGING mode to the device stored by the single-device
                // onFoundDevice callback.
                MediaDevicesApi.getInstance().startMirroring(deviceModel, SenderConst.MIRRORINGING);
            }
        });
    }

    @Override
    public void onErrorPassword() {

    }

    @Override
    public void onTimeout() {

    }
}
