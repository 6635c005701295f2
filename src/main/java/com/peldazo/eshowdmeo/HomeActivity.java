/*
 * Runs the home screen of a screen-mirroring sender, which finds receivers on the local Wi-Fi
 * network, lists them, and starts mirroring to the one the user picks. A device is chosen by
 * tapping a discovered row, a saved IP, a typed IP or a scanned QR code. Each path stores the
 * target in deviceModel and then either queries it over HTTP (getInfo) or joins its Wi-Fi network
 * first (onScanResult). From there the flow runs through the OkHttp, Wi-Fi and mirroring callbacks
 * to startMirroring(int). Callbacks that arrive off the main thread hop back with runOnUiThread or
 * postDelayed before touching views or progressDialog.
 */
package com.peldazo.eshowdmeo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.peldazo.eshowmedia.api.DeviceSearchApi;
import com.peldazo.eshowmedia.api.MediaDevicesApi;
import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.listener.IDeviceFound;
import com.peldazo.eshowmedia.listener.IMirroring;
import com.peldazo.eshowmedia.model.DeviceModel;
import com.peldazo.eshowmedia.service.MediaService;
import com.brinetix.tvmirrorclient.OnTvDetectedListen;
import com.brinetix.tvmirrorclient.TvMirrorClientManager;
import com.brinetix.tvmirrorclient.TvcGlobalConfig;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements IDeviceFound, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, WifiAutoConnectManager.WifiListener, IMirroring, Callback , OnTvDetectedListen {
    /**
     * Time when DetailActivity (request code 3) last returned; startMirroring() waits until 2000
     * ms after it. It stays 0 until then, which makes the wait negative and so immediate.
     */
    private long lastStopTime;
    private ProgressDialog progressDialog;
    /**
     * Current mirroring target, overwritten by every selection path and read later by the
     * asynchronous callbacks.
     */
    private DeviceModel deviceModel;
    /**
     * True only for the QR path; it stops onMirroringSucess from swapping the scanned model for a
     * discovered one.
     */
    private boolean connectByScan;

    /**
     * Wi-Fi connection state and SSID last seen by the connectivity receiver, used to detect a
     * real network change.
     */
    private boolean isConnected;
    private String ssid;
    /**
     * Row maps bound to the list, rebuilt from deviceModels by notifyDataSetChanged so the two
     * stay in the same order.
     */
    private List<Map<String, String>> data = new ArrayList<>();
    private List<DeviceModel> deviceModels = new ArrayList<>();
    private BaseAdapter adapter;
    private int dimens;
    private ListView listView;
    private TextView emptyView;
    private WifiManager wifiManager;
    private IntentFilter intentFilter;
    private BroadcastReceiver broadcastReceiver;
    private View refreshView;
    private View deviceView;
    private View ipView;
    private EditText ipEditView;
    private BaseAdapter ipAdapter;
    /**
     * Saved receiver IPs shown in the grid; ipSet is the same content as persisted under the "ips"
     * preference key.
     */
    private List<String> ips = new ArrayList<>();
    private Set<String> ipSet;
    private GridView gridView;
    private View deviceEditView;
    private SharedPreferences sharedPreferences;
    private TvMirrorClientManager tvMirrorClientManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        TvcGlobalConfig.setToolPannelColor(0xBA5697FB);

        TvcGlobalConfig.setIconBmpResId("BNT_HIDE", R.drawable.mirror_hide);
        TvcGlobalConfig.setIconBmpResId("BNT_SHOW", R.drawable.mirror_show);
        TvcGlobalConfig.setIconBmpResId("BNT_BACK_KEY", R.drawable.mirror_back);
        TvcGlobalConfig.setIconBmpResId("BNT_CLEAR", R.drawable.mirror_clear);
        TvcGlobalConfig.setIconBmpResId("BNT_CLOSE", R.drawable.mirror_close);
        TvcGlobalConfig.setIconBmpResId("BNT_ERASE", R.drawable.mirror_erase);

        TvcGlobalConfig.setIconBmpResId("BNT_FILES", -1);
        TvcGlobalConfig.setIconBmpResId("BNT_HOME_KEY", R.drawable.mirror_home);
        TvcGlobalConfig.setIconBmpResId("BNT_PEN", R.drawable.mirror_pen);
        TvcGlobalConfig.setIconBmpResId("BNT_SAVE", R.drawable.mirror_save);
        TvcGlobalConfig.setIconBmpResId("BNT_TOUCH", R.drawable.mirror_touch);
        TvcGlobalConfig.setIconBmpResId("BNT_VOL_DOWN", R.drawable.mirror_vol_down);
        TvcGlobalConfig.setIconBmpResId("BNT_VOL_UP", R.drawable.mirror_vol_up);


        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(0);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        deviceView = findViewById(R.id.home_device);
        refreshView = findViewById(R.id.home_refresh);
        deviceEditView = findViewById(R.id.home_device_edit);
        listView = findViewById(R.id.home_list);
        emptyView = findViewById(R.id.home_empty);
        ipView = findViewById(R.id.home_ip);
        ipEditView = findViewById(R.id.home_ip_edit);
        gridView = findViewById(R.id.home_grid);
        listView.setEmptyView(emptyView);

        // Only the "text" key is bound, to home_item_text; the row's buttons get their listeners
        // in Adapter.getView.
        adapter = new Adapter(this, data, R.layout.home_item, new String[]{"text"}, new int[]{R.id.home_item_text});
        listView.setAdapter(adapter);
        ipEditView.setOnEditorActionListener(this);
        sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // Without stored history this is null, so an empty set takes its place and the grid starts
        // empty.
        ipSet = sharedPreferences.getStringSet("ips", null);
        if (ipSet == null) {
            ipSet = new HashSet<>();
        }
        ips.addAll(ipSet);
        ipAdapter = new ArrayAdapter<>(this, R.layout.home_ip_item, R.id.home_ip_item_text, ips);
        gridView.setAdapter(ipAdapter);
        gridView.setOnItemClickListener(this);

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // The empty-list message reflects the Wi-Fi radio state at startup; the receiver below
        // keeps it current.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            emptyView.setText(R.string.no_device);
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_empty, 0, 0);
        } else {
            emptyView.setText(R.string.no_wifi);
            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_empty_wifi, 0, 0);
        }

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The radio turning on or off only switches the empty-view hint; transitional
                // states such as enabling are ignored.
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            emptyView.setText(R.string.no_device);
                            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_empty, 0, 0);
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            emptyView.setText(R.string.no_wifi);
                            emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.home_empty_wifi, 0, 0);
                            break;
                    }
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // network state changes are not handled here
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    String curSsid = getConnectWifiSsid();
                    boolean curIsOn = isWifiEnabled();
                    // A search starts only when the connected flag or the SSID actually changed,
                    // so repeated connectivity broadcasts for the same network keep the current
                    // list.
                    if (curIsOn != isConnected || !curSsid.equals(ssid)) {
                        clearDevice();
                        if (curIsOn) {
                            DeviceSearchApi.getInstance().searchDevice();
                        }
                        isConnected = curIsOn;
                        ssid = curSsid;
                    }
                    System.out.println("aaaa ssid " + getConnectWifiSsid() + " " + isWifiEnabled());
                }
            }
        };
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy, so it lives for the whole activity.
        registerReceiver(broadcastReceiver, intentFilter);

        // 初始化媒体库
        MediaDevicesApi.getInstance().init(this, R.mipmap.ic_launcher, 10000);
        // Registers this activity for device-discovery and mirroring callbacks; onDestroy removes
        // both.
        SenderConst.addDeviceList(this);
        SenderConst.addMirroring(this);

        // The baseline is captured before the first search so the receiver's first broadcast on
        // the same network does not clear the list.
        isConnected = isWifiEnabled();
        ssid = getConnectWifiSsid();
        DeviceSearchApi.getInstance().searchDevice();
        // On Android 9 and above the platform gives the real SSID only with location permission
        // granted and location turned on, so both are requested here. The toast shows if either is
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            boolean needAsk = false;
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    needAsk = true;
                    break;
                }
            }
            // Both checks are made first so that one toast covers both the permission request and
            // the settings screen.
            if (needAsk || !isLocationEnabled()) {
                Toast.makeText(this, R.string.need_location, Toast.LENGTH_SHORT).show();
            }
            if (needAsk) {
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
            if (!isLocationEnabled()) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
            }
        }

        tvMirrorClientManager = new TvMirrorClientManager(this);
        tvMirrorClientManager.setOnTvDetectedListen(this);
    }

    /**
     * True only when the Wi-Fi radio is on and the Wi-Fi network is connected; a radio that is on
     * but not associated returns false.
     */
    public boolean isWifiEnabled() {
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }
        return false;
    }

    private String getConnectWifiSsid() {
        // The platform wraps UTF-8 SSIDs in double quotes, which are stripped here: a quoted Home
        // becomes Home. Other values pass through unchanged.
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\"")){
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public boolean isLocationEnabled() {
        // KitKat and later read the single location-mode setting, and a missing setting falls
        // through to false. Older versions treat any non-empty allowed-providers string as
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown mirrors onCreate: the receiver and the listeners are removed, both services are
        // stopped, and the process is ended.
        unregisterReceiver(broadcastReceiver);
        SenderConst.removeDeviceList();
        SenderConst.removeMirrorings();
        stopService(new Intent(this, MediaService.class));
        stopService(new Intent(this, OnePixelWindowService.class));
        System.exit(0);
    }

    private void notifyDataSetChanged() {
        // Rebuilds every row from deviceModels in order, so a row's position equals the model
        // index that Adapter.getView uses.
        data.clear();
        for (DeviceModel deviceModel : deviceModels) {
            Map<String, String> map = new HashMap<>();
            map.put("text", deviceModel.deviceName);
            map.put("ip", deviceModel.deviceIp);
            data.add(map);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Renames a receiver that reports the default name ESHOW_RECV before it is added to the list.
     */
    private void replaceName(DeviceModel deviceModel) {
        if ("ESHOW_RECV".equals(deviceModel.deviceName)) {
            deviceModel.deviceName = "ACME_RECV";
        }
    }

    @Override
    public void onFoundDevice(final HashSet<DeviceModel> foundDevices) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Matching uses DeviceModel equality through contains and indexOf. A new device is
                // renamed and appended. A known one is replaced only if the update has a non-empty
                // name not starting with ESHOW, so a default name never overwrites a custom one.
                for (DeviceModel deviceModel : foundDevices) {
                    if (!deviceModels.contains(deviceModel)) {
                        replaceName(deviceModel);
                        deviceModels.add(deviceModel);
                    } else {
                        if (!TextUtils.isEmpty(deviceModel.deviceName) && !deviceModel.deviceName.startsWith("ESHOW")) {
                            deviceModels.set(deviceModels.indexOf(deviceModel),deviceModel);
                        }
                    }
                }
                notifyDataSetChanged();
            }
        });
    }
    @Override
    public void onFoundDevice(final DeviceModel deviceModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Same merge rule as the set overload, applied to one device.
                if (!deviceModels.contains(deviceModel)) {
                    replaceName(deviceModel);
                    deviceModels.add(deviceModel);
                } else {
                    if (!TextUtils.isEmpty(deviceModel.deviceName) && !deviceModel.deviceName.startsWith("ESHOW")) {
                        deviceModels.set(deviceModels.indexOf(deviceModel),deviceModel);
                    }
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRemoveDevice(final HashSet<DeviceModel> removedDevices) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removal also goes through DeviceModel equality; afterwards the rows are rebuilt.
                deviceModels.removeAll(removedDevices);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onFoundDeviceFail(String msg) {
        System.out.println("aaaa onFoundDeviceFail");
    }

    @Override
    public void onClearDevice() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearDevice();
            }
        });
    }

    /**
     * Clears the model list and the row data together, so positions can never point past the list.
     */
    private void clearDevice() {
        data.clear();
        deviceModels.clear();
        adapter.notifyDataSetChanged();
    }

    public void clickRefresh(View view) {
        clearDevice();
        // The list is emptied even when Wi-Fi is off; only the search is skipped.
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(this, R.string.connect_wifi, Toast.LENGTH_SHORT).show();
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.home_refresh);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                refreshView.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The refresh view is disabled while it spins and re-enabled in onAnimationEnd, so
        // repeated taps cannot start overlapping searches.
        refreshView.startAnimation(animation);
        refreshView.setEnabled(false);
        DeviceSearchApi.getInstance().searchDevice();
    }

    public void clickSet(View view) {
        startActivity(new Intent(this, SetActivity.class));
    }

    public void clickDeviceEdit(View view) {
        // Switches to the manual-IP panel with dark status-bar icons and raises the keyboard on
        // the edit field; clickIpCancel undoes each of these steps.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        deviceView.setVisibility(View.GONE);
        ipView.setVisibility(View.VISIBLE);
        ipEditView.requestFocus();
        InputMethodManager intputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        intputManager.showSoftInput(ipEditView, InputMethodManager.SHOW_IMPLICIT);
    }

    public void clickIpCancel(View view) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        InputMethodManager intputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        intputManager.hideSoftInputFromWindow(ipEditView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        ipEditView.clearFocus();
        ipView.setVisibility(View.GONE);
        deviceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the saved-IP grid has this listener, so the check sends only grid taps here; list
        // rows handle taps in Adapter.
        if (parent != listView) {
            connectByScan = false;
            // A saved IP has no known name, so a placeholder name is used until onMirroringSucess
            // matches it to a discovered device.
            deviceModel = new DeviceModel(ips.get(position), "Acme_Recv");
            getInfo();
        }
    }

    public boolean isIP(String ip) {
        if (ip.length() < 7 || ip.length() > 15) {
            return false;
        }
        String regex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        if (!Pattern.compile(regex).matcher(ip).find()) {
            return false;
        }
        String[] split = ip.split("\\.");
        if (split.length != 4) {
            return false;
        }
        try {
            for (String s : split) {
                if (Integer.parseInt(s) < 0 || Integer.parseInt(s) > 255) return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done action submits the IP; returning true consumes the event.
        if (v == ipEditView && actionId == EditorInfo.IME_ACTION_DONE) {
            clickIpDone(v);
            return true;
        }
        return false;
    }

    public void clickQRCode(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.initiateScan();
    }

    /**
     * XORs each byte with 0x23 in place and returns the same array; null passes through as null.
     */
    public byte[] decrypt(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int length = bytes.length;
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (bytes[i] ^ 0x23);
        return bytes;
    }

    private void onScanResult(String result) {
        // The dialog stays up until onContected, onTimeout or onErrorPassword dismisses it, or
        // until the payload is rejected below.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();

        connectByScan = true;
        deviceModel = new DeviceModel("", "");
        String pwd = null;
        // The payload is everything after the first "?". It is URL-decoded, URL-safe
        // Base64-decoded and XOR-decoded, then split on commas into key=value pairs. Any "?" at
        // index 0 or a missing "?" leaves deviceIp empty.
        int index = result.indexOf("?");
        if (index > 0) {
            System.out.println("aaaa before " + result);
            String data = URLDecoder.decode(result.substring(index + 1));
            try {
                data = new String(decrypt(Base64.decode(data, Base64.URL_SAFE)));
                System.out.println("aaaa after decode");
                for (String param : data.split(",")) {
                    if (param.startsWith("ip=")) {
                        deviceModel.deviceIp = param.substring(3);
                    } else if (param.startsWith("ssid=")) {
                        // The ssid value becomes deviceName and is also the network that
                        // WifiAutoConnectManager joins below.
                        deviceModel.deviceName = param.substring(5);
                    } else if (param.startsWith("pwd=")) {
                        pwd = param.substring(4);
                    } else if(param.startsWith("pinCode=")|| param.startsWith("pincode=")){
                        SenderConst.VERIFICATIONCODE = null;
                        if (!"null".equals(param.substring(8)))
                        SenderConst.VERIFICATIONCODE = param.substring(8);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // The phone joins the receiver's Wi-Fi as a WPA network; the WifiListener callbacks below
        // report the outcome.
        if (!TextUtils.isEmpty(deviceModel.deviceIp)) {
            new WifiAutoConnectManager(this, this).connect(deviceModel.deviceName, pwd, WifiAutoConnectManager.WifiCipherType.WIFICIPHER_WPA,
                    deviceModel.deviceIp);
        } else {
            progressDialog.dismiss();
            Toast.makeText(this, R.string.wrong_code, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan result is parsed by the QR library, and a cancelled scan yields null contents,
        // which are ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            String result = IntentIntegrator.parseActivityResult(resultCode, data).getContents();
            if (result != null) {
                onScanResult(result);
            }
        } else if(requestCode == 3){
            lastStopTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onContected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // A pin code from the QR payload selects the code-verified mirroring type;
                // otherwise plain mirroring starts.
                if(SenderConst.VERIFICATIONCODE == null){
                    startMirroring(SenderConst.MIRRORINGING);// 投屏
                }else{
                    startMirroring(SenderConst.MIRRORINGCODE);// 投屏
                }
            }
        });
    }

    @Override
    public void onTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(HomeActivity.this, R.string.time_out, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onErrorPassword() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(HomeActivity.this, R.string.wrong_pwd, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onMirroringSucess() {
        // A successful target's IP joins the grid and the persisted set once, and a duplicate IP
        // is skipped.
        if (!ips.contains(deviceModel.deviceIp)) {
            ips.add(deviceModel.deviceIp);
            // a copy: SharedPreferences sees no change in the set that getStringSet returned
            ipSet = new HashSet<>(ipSet);
            ipSet.add(deviceModel.deviceIp);
            ipAdapter.notifyDataSetChanged();
            sharedPreferences.edit().putStringSet("ips", ipSet).apply();
        }
        // For IP-based selections the placeholder model is replaced by the discovered device with
        // the same IP, when there is one, so DetailActivity gets its real name.
        if (!connectByScan) {
            for (DeviceModel deviceModel : deviceModels) {
                if (this.deviceModel.deviceIp.equals(deviceModel.deviceIp)) {
                    this.deviceModel = deviceModel;
                    break;
                }
            }
        }
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("deviceModel", deviceModel);
        // Started for result so that onActivityResult can stamp lastStopTime when the detail
        // screen closes.
        startActivityForResult(intent, 3);
    }

    @Override
    public void onMirroringFail(String message) {
        System.out.println("aaaa onMirroringFail " + message);
        Toast.makeText(this, R.string.mirror_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPinCodeRequest() {
        // 接受码入口
        new CodeDialog(this, new CodeDialog.CodeDialogListener() {
            @Override
            public void onCodeDone(String code) {
                SenderConst.VERIFICATIONCODE = code;
                startMirroring(SenderConst.MIRRORINGCODE);// 投屏
            }
        }).show();

    }

    /**
     * Delays the start until 2000 ms after the detail screen last closed. For example, a return
     * 500 ms ago gives 2000 - 500 = 1500 ms. Posting on listView also moves the OkHttp-thread
     * callers onto the main thread.
     */
    private void startMirroring(){
        long toDelay = 2000;
        final long lastDelay = lastStopTime + toDelay - System.currentTimeMillis();
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                startMirroring(SenderConst.MIRRORINGING);// 投屏
            }
        }, lastDelay <= 0 ? 0 : lastDelay);
    }

    private void getInfo() {
        // Asks the receiver on port 8080 whether it needs a pin, with 3-second connect and call
        // limits. The answer arrives in onFailure or onResponse on an OkHttp thread.
        progressDialog = new ProgressDialog(HomeActivity.this);
        progressDialog.show();
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).callTimeout(3, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url("http://" + deviceModel.deviceIp + ":8080/setting/getInfo").build();
        client.newCall(request).enqueue(this);
    }
    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
        // An unreachable info endpoint does not stop the flow; mirroring is attempted without a
        // pin.
        startMirroring();
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
        boolean needCode = false;
        ResponseBody body = response.body();
        if (body != null) {
            try {
                String json = body.string();
                System.out.println("aaaa onResponse " + json);
                // A body without a data object throws JSONException, which leaves needCode false
                // and starts plain mirroring.
                JSONObject data = new JSONObject(json).getJSONObject("data");
                if (data != null) {
                    String pinCode = data.optString("pinCode");
                    if (!TextUtils.isEmpty(pinCode)) {
                        needCode = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (needCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 拿到了pin码参数,就弹出框提示输入,然后再进行投屏操作
                    progressDialog.dismiss();
                    onPinCodeRequest();
                }
            });
        } else {
            startMirroring();
        }
    }

    private void startMirroring(int type){
        // Any running session is stopped first so the new target replaces it; the video dimension
        // is read at each start.
        MediaDevicesApi.getInstance().stopMirroring();
        dimens = MediaParameter.getInstance().getDimensVideo();
        MediaDevicesApi.getInstance().startMirroring(deviceModel, type);
    }

    /**
     * Binds device rows whose three controls act on the model at the row's position.
     */
    private class Adapter extends SimpleAdapter {
        public Adapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The listeners are set again on every bind because recycled row views still hold
            // listeners for an older position.
            view.findViewById(R.id.home_item_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the name runs the HTTP pin check and then the library mirroring.
                    connectByScan = false;
                    deviceModel = deviceModels.get(position);
                    getInfo();
                }
            });
            view.findViewById(R.id.home_item_mirror).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceModel = deviceModels.get(position);
                    // The mirror button goes through the TV-mirror client instead; its answer
                    // arrives in OnTvDetectedCallback.
                    tvMirrorClientManager.detectTvMirrorSrv(deviceModel.deviceIp);
                }
            });
            view.findViewById(R.id.home_item_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceModel = deviceModels.get(position);
                    // The settings button opens the receiver's web page on port 8080 in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + deviceModel.deviceIp + ":8080")));
                }
            });
            return view;
        }
    }

    public void clickIpClear(View view) {
        ipEditView.getText().clear();
    }

    public void clickIpDone(View view) {
        String ip = ipEditView.getText().toString();
        // Invalid text only shows a toast and keeps the panel open for correction.
        if (isIP(ip)) {
            connectByScan = false;
            deviceModel = new DeviceModel(ip, "Acme_Recv");
            getInfo();
        } else {
            Toast.makeText(this, R.string.wrong_pattern, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void OnTvDetectedCallback(final String srvIp,final boolean onService,String deviceName,final boolean reqPinCode) {
        System.out.println("aaaa OnTvDetectedCallback " + srvIp + " " + onService + " " + reqPinCode);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(onService){
                    if (reqPinCode) {
                        new CodeDialog(HomeActivity.this, new CodeDialog.CodeDialogListener() {
                            @Override
                            public void onCodeDone(String code) {
                                tvMirrorClientManager.startMirrorProc(srvIp,code);
                            }
                        }).show();
                    } else {
                        tvMirrorClientManager.startMirrorProc(srvIp);
                    }
                } else {
                    Toast.makeText(HomeActivity.this, R.string.cant_use_mirro, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


}
