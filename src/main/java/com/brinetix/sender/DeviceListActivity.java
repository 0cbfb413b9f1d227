/*
 * Lists mirroring receivers found by DeviceScanner and starts mirroring to one of them. The target
 * is picked from the list, typed as an IP, or described by a deep-link URI or a result Intent,
 * whose decoded ip, dev, ssid and pkey values are kept in fields. connectToWifi mirrors at once
 * when the requested SSID is already joined and otherwise switches networks first, while
 * WifiHandler's delayed messages wait for Wi-Fi to come on or for a switch to land. Discovery and
 * mirror callbacks sit in MirrorConfig's static lists and post UI work to mHandler, and
 * onMirrorStarted opens EshowActivity with connectedDevice.
 */
package com.brinetix.sender;

import app.mirror.sdk.config.MirrorConfig;
import app.mirror.sdk.core.DeviceScanner;
import app.mirror.sdk.core.MirrorManager;
import app.mirror.sdk.listener.DiscoveryListener;
import app.mirror.sdk.listener.MirrorListener;
import app.mirror.sdk.model.DeviceModel;
import app.mirror.sdk.net.WifiStatusChecker;
import app.sender.ui.DeviceFoundTask;
import app.sender.ui.DeviceItemClickListener;
import app.sender.ui.DevicesFoundTask;
import app.sender.ui.DevicesRemovedTask;
import app.sender.ui.IpDialogCancelListener;
import app.sender.ui.IpDialogConfirmListener;
import app.sender.ui.MirrorPromptCallback;
import app.sender.ui.OpenWifiSettingsListener;
import app.sender.ui.PermissionWifiTask;
import app.sender.ui.RefreshListTask;
import app.sender.ui.ScanFabClickListener;
import app.sender.ui.ScanResultWifiTask;
import app.sender.ui.WifiSetupTask;
import app.sender.ui.util.ConfigLoader;
import app.sender.ui.util.MirrorPrompt;
import app.sender.ui.util.ParamDecoder;
import app.sender.ui.util.SettingsPopup;
import app.sender.ui.util.ToastUtil;
import app.view.statusbar.StatusBarUtil;
import app.wifi.helper.callback.WifiConnectCallback;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.example.WIFPTV.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gxw.wificonnhelperlib.utils.WifiAdmin;
import com.gxw.wificonnhelperlib.utils.WifiConnector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

public class DeviceListActivity extends FragmentActivity implements View.OnClickListener{
    public String TAG = "DeviceListActivity";
    public WifiManager wifiManager;

    public Handler mHandler;
    /**
     * Set by handleIntentData when a deep link carried values; onResume clears it and schedules
     * one MSG_WIFI_CHECK, so the connect begins only once the activity is in front.
     */
    public boolean pendingConnect = false;
    /**
     * Target values decoded from a deep link or a result Intent. connectToWifi, ConnectCallback
     * and the Wi-Fi messages read them later, so they must be set before any of those run.
     */
    public String remoteIp;
    public String deviceId;
    public String ssid;
    public String password;
    public WifiAdmin wifiAdmin;
    public WifiConnector wifiConnector;
    public Context context;

    public FloatingActionButton scanFab;
    public ArrayList<DeviceModel> devices;

    public ListView deviceList;
    public DeviceAdapter deviceAdapter;

    public ImageView scanImage;
    public AnimationDrawable scanAnimation;
    public ImageView settingImage;
    public ImageView ipEnterImage;
    public EditText ipEditText;
    public Button actionButton;

    /**
     * Message codes for WifiHandler: CHECK tests Wi-Fi and schedules one RETRY after 3 s if it is
     * off, and CONNECT re-enters connectToWifi 2 s after a network switch was started.
     */
    public static int MSG_WIFI_CHECK = 0x01;
    public static int MSG_WIFI_RETRY = 0x02;
    public static int MSG_WIFI_CONNECT = 0x03;
    /**
     * Static, so the target outlives this instance. It is set before each startMirror and passed
     * as the deviceModel extra to EshowActivity, and the 102 branch of onActivityResult mirrors to
     * whatever it holds.
     */
    public static DeviceModel connectedDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_view);
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.head_color), 0);
        context = this;
        // Created in onCreate on the main thread, so its messages and posted tasks run on the UI
        // thread; it must exist before initWifiAndViews runs and before any callback posts to it.
        mHandler = new WifiHandler();
        MirrorManager.getInstance().setup(this,R.id.icon_id,10000);
        initWifiAndViews();
        MirrorConfig.init(ConfigLoader.load(context));
        MirrorCallback mirrorCallback = new MirrorCallback();
        MirrorConfig.mirrorListeners.add(mirrorCallback);
        DiscoveryCallback discoveryCallback = new DiscoveryCallback();
        MirrorConfig.discoveryListeners.add(discoveryCallback);
        MirrorConfig.activities.add(this);
        // Only parses the link here; the actual connect waits for onResume through pendingConnect.
        handleIntentData();
        boolean isMirroring = MirrorManager.getInstance().isMirroring();
        // If a session is already running when the activity is created, the list is skipped and
        // EshowActivity reopens with the last connectedDevice.
        if (isMirroring){
            Intent intent = new Intent(DeviceListActivity.this,EshowActivity.class);
            intent.putExtra("deviceModel",connectedDevice);
            startActivity(intent);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared lists entirely, so every registered listener is removed, not only this
        // activity's.
        MirrorConfig.mirrorListeners.clear();
        MirrorConfig.discoveryListeners.clear();
        MirrorConfig.activities.remove(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored Intent makes handleIntentData read the new URI. A running session
        // is stopped so the new target can take over, and onResume, which follows, acts on
        // pendingConnect.
        this.setIntent(intent);
        //重置投屏
        if (MirrorManager.getInstance().isMirroring()){
            MirrorManager.getInstance().stopMirror();
        }
        handleIntentData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 answers requestOverlayPermission and 111 carries a result for handleResult; other
        // codes and any result other than OK are ignored.
        if(requestCode==102){
            if(resultCode==RESULT_OK){
                //悬浮窗权限申请返回 -1 时开始投屏
                MirrorManager.getInstance().startMirror(connectedDevice, 6);
            }
        } else if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                handleResult(data);
            }
        }

    }
    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.bn_scan_id:
                // Without Wi-Fi only a warning is shown, and the scan still starts.
                if (!WifiStatusChecker.getInstance().isWifiConnected(this)) {
                    ToastUtil.show(getResources().getString(R.string.wifistatus_text_title), this);
                }
                scanAnimation =  (AnimationDrawable) scanImage.getBackground();
                scanAnimation.setOneShot(false);
                scanAnimation.start();
                DeviceScanner.getInstance().startScan();
                // The animation always stops after 5 s whatever the scan finds; each tap posts one
                // more stop task.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                },5000);
                break;
            case R.id.bn_setting_id:
                SettingsPopup.getInstance().show(v, this);
                break;
            case R.id.iv_ip_enter:
                // Inflated with no parent because the dialog hosts the view;
                // IpDialogConfirmListener gets ipInput to read when the user confirms.
                View view = LayoutInflater.from(this).inflate(R.layout.ip_view, null);

                EditText ipInput = view.findViewById(R.id.et_setting_printer_edit_info_ip);
                // IME_FLAG_NO_EXTRACT_UI keeps the keyboard's full-screen editor, used in
                // landscape, from hiding the dialog.
                ipInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                AlertDialog ipAlterDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.enter_ip_address)).setView(view).setPositiveButton(getResources().getString(R.string.ensure), new IpDialogConfirmListener(this, ipInput)).setNegativeButton(getResources().getString(R.string.cancel), new IpDialogCancelListener(this)).create();
                ipAlterDialog.setCanceledOnTouchOutside(false);
                ipAlterDialog.show();
                // AlertDialog buttons exist only after show(), so the colours are applied
                // afterwards.
                ipAlterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.head_color));
                ipAlterDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.head_color));

                break;
            default:
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 103 answers the location request made in handleResult. Only the first result is checked,
        // and a denial ends the connect attempt without any message.
        if(requestCode==103)
        {
            if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
            {
                if (wifiManager.isWifiEnabled() ) {
                    connectToWifi();
                } else {
                    Toast.makeText(context,getResources().getString(R.string.open_wifi),Toast.LENGTH_LONG).show();
                    // PermissionWifiTask runs off the main thread, and the check one second later
                    // finds out whether Wi-Fi came on.
                    new Thread(new PermissionWifiTask(this)).start();
                    mHandler.sendEmptyMessageDelayed(MSG_WIFI_CHECK,1000);
                }

            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if(pendingConnect){
            pendingConnect = false;
            mHandler.sendEmptyMessageDelayed(MSG_WIFI_CHECK,1000);
        }
    }

    private void handleIntentData() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            String schemes = data.getScheme();
            // Only URIs whose scheme equals MirrorConfig.scheme are used, and their query
            // parameter u holds the encoded values.
            if (MirrorConfig.scheme.equals(schemes)) {
                String param = data.getQueryParameter("u");

                String decodeParam = ParamDecoder.decode(param);
                remoteIp = ParamDecoder.getValue(decodeParam,"ip");
                deviceId = ParamDecoder.getValue(decodeParam,"dev");
                ssid = ParamDecoder.getValue(decodeParam,"ssid");
                password = ParamDecoder.getValue(decodeParam,"pkey");
                // One non-null value is enough here, whereas handleResult needs all four;
                // MirrorConfig.lastTarget is cleared before the new connect.
                if(remoteIp != null||deviceId != null||ssid != null||password !=null){
                    pendingConnect = true;
                    MirrorConfig.lastTarget = null;
                }
            }
        }
    }

    /**
     * Drives the wait for Wi-Fi. A CHECK that finds Wi-Fi off shows a toast and schedules one
     * RETRY after 3 s. RETRY tries once and schedules nothing, so if Wi-Fi is still off the
     * attempt ends there.
     */
    class WifiHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if(what == MSG_WIFI_CHECK){
                // Removing queued CHECKs means that when several callers schedule one, a single
                // check runs.
                mHandler.removeMessages(MSG_WIFI_CHECK);
                if ( !wifiManager.isWifiEnabled() ) {
                    Toast.makeText(context, getResources().getString(R.string.open_wifi), Toast.LENGTH_LONG).show();
                    mHandler.sendEmptyMessageDelayed(MSG_WIFI_RETRY, 3000);
                } else {
                    connectToWifi();
                }
            }
            else if(what == MSG_WIFI_RETRY){
                mHandler.removeMessages(MSG_WIFI_RETRY);
                if ( wifiManager.isWifiEnabled() ) {
                    connectToWifi();
                }
            }
            else if(what == MSG_WIFI_CONNECT){
                // CONNECT comes from the unsaved-network branch of connectToWifi. If the switch
                // has landed, connectToWifi now takes its direct mirror branch; otherwise it
                // starts the switch again and schedules another CONNECT, so the step repeats every
                // 2 s while Wi-Fi stays on.
                if ( wifiManager.isWifiEnabled() ) {
                    connectToWifi();
                }
            }
        }
    }
    private void connectToWifi(){
        String wifiName = wifiAdmin.getSsid(context);
        // A null ssid means no network was requested, so mirroring starts on the current network;
        // otherwise the joined SSID is compared ignoring case. On a match, connectedDevice is
        // built from remoteIp and deviceId, which may be null on the deep-link path since that
        // path needs only one non-null value.
        if(ssid == null || ssid.equalsIgnoreCase(wifiName)){
            String text= getResources().getString(R.string.connect_wifi);
            Toast.makeText(context, text,Toast.LENGTH_LONG).show();
            //加入局域网
            connectedDevice = new DeviceModel(remoteIp,deviceId);
            MirrorManager.getInstance().startMirror(connectedDevice,6);
        }else {
            wifiConnector.setSsid(ssid);
            wifiConnector.setPassword(password);
            // Whether ssid has a saved configuration decides how the switch is done and how its
            // success is detected.
            WifiConfiguration conf = wifiAdmin.getSavedConfiguration(ssid);
            if(conf != null){
                String text= getResources().getString(R.string.wifi_change) + ssid + getResources().getString(R.string.please);
                Toast.makeText(context, text,Toast.LENGTH_LONG).show();
                WifiConfiguration wifiConfiguration = wifiAdmin.createConfiguration(ssid, password, WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
                wifiConnector.setConfiguration(wifiConfiguration).connect();

                // The saved configuration is the one passed with ConnectCallback, whose
                // onConnected starts mirroring; no CONNECT message is scheduled on this path.
                wifiConnector.setConfiguration(conf).connect(new ConnectCallback());
            }
            else {
                // Without a saved configuration there is no callback, so the CONNECT message sent
                // after the connect call polls for the switch instead.
                String text= getResources().getString(R.string.wifi_change) + ssid + getResources().getString(R.string.please);
                Toast.makeText(context, text,Toast.LENGTH_LONG).show();
                // An empty password selects an open network through connectOpen; a null password
                // is not equal to the empty string and takes the WPA branch.
                if("".equals(password)){
                    WifiConfiguration wifiConfiguration1 = wifiAdmin.createConfiguration(ssid, password, WifiAdmin.WifiCipherType.WIFICIPHER_NOPASS);
                    wifiConnector.setConfiguration(wifiConfiguration1).connectOpen();
                }
                else {
                    WifiConfiguration wifiConfiguration2 = wifiAdmin.createConfiguration(ssid,password, WifiAdmin.WifiCipherType.WIFICIPHER_WPA);
                    wifiConnector.setConfiguration(wifiConfiguration2).connect();
                }
                //等待获取连接
                mHandler.sendEmptyMessageDelayed(MSG_WIFI_CONNECT, 2000);
            }
        }
    }
    private void initWifiAndViews() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // From Android 10 on, apps cannot turn Wi-Fi on themselves, so a dialog that cannot be
        // cancelled sends the user to settings through OpenWifiSettingsListener. Older versions
        // run WifiSetupTask on a background thread instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int wifiState = wifiManager.getWifiState();
            if (WifiManager.WIFI_STATE_ENABLED != wifiState && WifiManager.WIFI_STATE_ENABLING != wifiState) {
                AlertDialog wifiConfigDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.open_window_wifi_configure)).setMessage(getResources().getString(R.string.wifi_configure_content)).setPositiveButton(getResources().getString(R.string.open), new OpenWifiSettingsListener(this)).setCancelable(false).create();
                wifiConfigDialog.show();
                wifiConfigDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.head_color));
            }
        } else {
            new Thread(new WifiSetupTask(this)).start();
        }
        // wifiAdmin and wifiConnector must exist before connectToWifi or ConnectCallback can run.
        wifiAdmin = new WifiAdmin(this);
        wifiConnector = new WifiConnector(this);

        settingImage = findViewById(R.id.bn_setting_id);
        settingImage.setOnClickListener(this);
        scanImage = findViewById(R.id.bn_scan_id);
        scanImage.setOnClickListener(this);
        ipEnterImage = findViewById(R.id.iv_ip_enter);
        ipEnterImage.setOnClickListener(this);
        deviceList = findViewById(R.id.main_display_list);
        // devices stays null until the adapter is built here, because the adapter's constructor
        // creates the list.
        deviceAdapter = new DeviceAdapter();
        deviceList.setAdapter(deviceAdapter);

        scanFab = findViewById(R.id.fab_scanner);
        scanFab.setOnClickListener(new ScanFabClickListener(this));

        // Starts the first scan at launch, without waiting for a tap.
        DeviceScanner.getInstance().startScan();
    }
    public void requestOverlayPermission() {
        // Both branches open the same settings screen, and its return arrives as request 102 in
        // onActivityResult; below API 23 nothing opens and no 102 result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent,102);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent,102);
        }
    }
    private class ConnectCallback implements WifiConnectCallback {
        @Override
        public void onConnecting(String s, String s1) {

        }

        @Override
        public void onConnected(String s, String s1) {
            // Mirroring starts only when both remoteIp and deviceId are set; connection progress
            // and failures are ignored.
            if(remoteIp!=null&&deviceId!=null){
                connectedDevice = new DeviceModel(remoteIp,deviceId);
                MirrorManager.getInstance().startMirror(connectedDevice,6);
            }
        }

        @Override
        public void onConnectFailed(String s, String s1, int i) {

        }
    }

    /**
     * Reads the outer devices field on every call, so changes to that list appear once the adapter
     * is told the data changed.
     */
    public class DeviceAdapter extends BaseAdapter {

        public DeviceAdapter() {
            devices = new ArrayList<DeviceModel>();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift whenever the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           ViewHolder viewHolder;
            // Rows are recycled: a new row stores its ViewHolder as its tag and a reused row
            // fetches it. Texts and the click listener are set on every bind, so a recycled row
            // always reflects its current position.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(DeviceListActivity.this, R.layout.device_item, null);
                viewHolder.ipText = convertView.findViewById(R.id.ip_string_id);
                viewHolder.nameText = convertView.findViewById(R.id.name_string_id);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.ipText.setText(devices.get(position).ip);
            viewHolder.nameText.setText(devices.get(position).name);
            convertView.setOnClickListener(new DeviceItemClickListener(this,position));
            return convertView;
        }
    }
    private class ViewHolder{
        public TextView ipText;
        public TextView nameText;
    }
    public void stopScanAnimation(){
        if(scanAnimation != null){
            // Selecting frame 0 before stopping leaves the icon on its first frame rather than
            // wherever the loop stopped; scanAnimation is null until the scan button has been
            // tapped.
            scanAnimation.selectDrawable(0);
            scanAnimation.stop();
        }
    }



    public class DiscoveryCallback implements DiscoveryListener {
        /**
         * Exposes the outer activity to the task classes that receive this callback.
         */
        public final DeviceListActivity activity = DeviceListActivity.this;

        @Override
        public void onDevicesFound(HashSet<DeviceModel> devices) {
            ArrayList<DeviceModel> devicesArray = new ArrayList<>(devices);
            // An empty set posts nothing; otherwise a list copy of the set goes to
            // DevicesFoundTask on the UI thread.
            if (1 > devices.size()) {
                return;
            }
            mHandler.post(new DevicesFoundTask(this, devicesArray));
        }

        @Override
        public void onDevicesRemoved(HashSet<DeviceModel> devices) {
            mHandler.post(new DevicesRemovedTask(this, devices));
        }

        @Override
        public void onDeviceFound(DeviceModel device) {
            mHandler.post(new DeviceFoundTask(this, device));
        }

        @Override
        public void onDiscoveryError(String msg) {
            // Shown directly rather than posted to mHandler, unlike the other callbacks here.
            ToastUtil.show(msg, context);
        }

        @Override
        public void onListChanged() {
            refreshDeviceList();
        }
    }

    public void refreshDeviceList() {
        // Posting keeps the refresh on the UI thread, whichever thread reports the change.
        mHandler.post(new RefreshListTask(this));
    }
    public class MirrorCallback implements MirrorListener {
        public final DeviceListActivity activity = DeviceListActivity.this;

        @Override
        public void onMirrorError(String message) {
            ToastUtil.show(message, context);
        }

        @Override
        public void onMakeComplete() {
            // On completion, a prompt is shown whose MirrorPromptCallback holds this callback and,
            // through it, the activity.
            MirrorPrompt.getInstance().show(context, new MirrorPromptCallback(this));
        }

        @Override
        public void onMirrorStarted() {
            // Opens the mirroring screen with connectedDevice, which every startMirror path in
            // this class sets beforehand.
            Intent intent = new Intent(context, EshowActivity.class);
            intent.putExtra("deviceModel",connectedDevice);
            startActivity(intent);
        }


    }

    public boolean hasOverlayPermission(Context context) {
        // API 21 and below report true. API 22 uses reflection, API 23 to 25 use
        // Settings.canDrawOverlays, and API 26 and up check app ops by op name.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Class clazz = null;
            Object manager = null;
            try {
                // Reads Context.APP_OPS_SERVICE and AppOpsManager.MODE_ALLOWED through reflection,
                // then calls checkOp with op code 24, the calling uid and this package; any
                // reflection failure is caught and reported as false.
                clazz = Class.forName("android.content.Context");
                Field field = clazz.getDeclaredField("APP_OPS_SERVICE");
                field.setAccessible(true);
                Object object = field.get(clazz);
                if (!(object instanceof String)) {
                    return false;//返回错误
                }
                String str= (String) object;
                manager = clazz.getMethod("getSystemService", String.class).invoke(context, str);
                Class managerClass = Class.forName("android.app.AppOpsManager");
                Field modeAllowedField = managerClass.getDeclaredField("MODE_ALLOWED");
                modeAllowedField.setAccessible(true);
                int MODE_ALLOWED = modeAllowedField.getInt(managerClass);
                Object im = managerClass.getMethod("checkOp", int.class, int.class, String.class).invoke(manager, 24, Binder.getCallingUid(), context.getPackageName());
                if (!(im instanceof Integer) || (int)im != MODE_ALLOWED) {
                    return false;
                }
                // This line is reached only when im equals MODE_ALLOWED, so it returns true.
                return ((Integer) im == MODE_ALLOWED);
            } catch (Exception ex) {
                return false;
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // A missing AppOpsManager counts as not granted.
                if (appOpsMgr == null)
                    return false;
                int mode = appOpsMgr.checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(), context.getPackageName());
                return mode == AppOpsManager.MODE_ALLOWED;
            }
            else {
                return Settings.canDrawOverlays(context);
            }
        }
    }

    /**
     * Counts matches that do not overlap. For str aaaa and target aa, matches at 0 and 2 give 2,
     * and for aaa the result is 1. target must be non-empty, since an empty target never moves
     * startIndex forward.
     */
    public static int countOccurrences(String str, String target) {
        int count = 0;
        int startIndex = 0;
        int index;
        while ((index = str.indexOf(target, startIndex)) != -1) {
            count++;
            startIndex = index + target.length();
        }
        return count;
    }

    private void handleResult(Intent data) {
        // A null Intent or missing extras ends here with nothing done.
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            // getInt yields 0 when result_type is absent, so only an explicit 1 goes on.
            int resultType = extras.getInt("result_type");
            if (resultType == 1) {
                String resultData = extras.getString("result_data");
                String decodeParam = ParamDecoder.decode(resultData);

                // A payload that does not decode shows the network-connect message and stops.
                if (decodeParam == null) {
                    Toast.makeText(context, getResources().getString(R.string.connect_net), Toast.LENGTH_LONG).show();
                    return;
                }
                remoteIp = ParamDecoder.getValue(decodeParam,"ip");
                deviceId = ParamDecoder.getValue(decodeParam,"dev");
                ssid = ParamDecoder.getValue(decodeParam,"ssid");
                password = ParamDecoder.getValue(decodeParam,"pkey");
                // All four values must be present; if any one is missing, the method ends without
                // a message.
                if(remoteIp != null) {
                    if (deviceId != null) {
                        if (ssid != null) {
                            if (password != null) {
                                MirrorConfig.lastTarget = null;

                                // Coarse location must be granted first. If it is not, the answer
                                // to the request arrives as 103 in onRequestPermissionsResult,
                                // which repeats the Wi-Fi check below.
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 103);
                                }
                                else{
                                    if (wifiManager.isWifiEnabled() ) {
                                        connectToWifi();
                                    } else {
                                        Toast.makeText(context,getResources().getString(R.string.open_wifi),Toast.LENGTH_LONG).show();
                                        // ScanResultWifiTask runs off the main thread, while
                                        // MSG_WIFI_CHECK after one second starts the WifiHandler
                                        // wait.
                                        new Thread(new ScanResultWifiTask(this)).start();
                                        mHandler.sendEmptyMessageDelayed(MSG_WIFI_CHECK,1000);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
