/*
 * Lists nearby Bluetooth LE devices and opens a setup screen for the one the user taps. The kept
 * devices depend on the "type" extra: in "ble" mode by advertised name, otherwise by a service
 * UUID whose text starts with 000000EE-. A scan is started by the button or by a 500 ms delayed
 * task posted from onCreate and onResume. startScan checks the adapter, then permissions, then the
 * scanner, and every result goes through processScanResult into BLEDeviceAdapter, which keeps one
 * row per address. A tap stops the scan and routes by name to configDevice (passing ssid and
 * password along) or through BLESWDeviceConnector to SwBLESettings. onPause stops scanning,
 * cancels pending auto-scans through shouldAutoScan and disconnects the connector.
 */
package com.example.printerconfigure;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.printerconfigure.util.BLEDeviceConnector;
import com.example.printerconfigure.util.BLESWDeviceConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BLESearchActivity extends AppCompatActivity {
    /**
     * Request codes let onRequestPermissionsResult and onActivityResult tell the flows apart; on
     * Android 12+ the location code also covers the scan and connect permissions.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_LOCATION_PERMISSION = 2;
    private static final int REQUEST_BLUETOOTH_CONNECT_PERMISSION = 3;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    /**
     * Set from the "type" extra in onCreate; processScanResult reads the same extra again from the
     * intent.
     */
    private String type;
    private BLEDeviceAdapter deviceAdapter;
    private RecyclerView devicesRecyclerView;
    private ProgressBar progressBar;
    private TextView statusText;
    private ImageButton scanButton;
    /**
     * Set true only once the scanner has actually been asked to start; the toggle, the tap
     * handler, onPause and the delayed auto-scan all read it.
     */
    private boolean isScanning = false;
    private ProgressDialog connectingDialog; // 连接中对话框
    private BLESWDeviceConnector bleConnector; // 蓝牙连接器
    private BLEDeviceConnector bleDeviceConnector;
    // 扫描回调
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // processScanResult moves to the UI thread itself, so results can be forwarded as they
            // arrive.
            processScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batched results are treated exactly like single ones, one processScanResult call
            // each.
            for (ScanResult result : results) {
                processScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // stopScan touches views and sets its own status text, so it runs first on the UI
            // thread and the failure text with the error code then overwrites that status.
            runOnUiThread(() -> {
                stopScan();
                statusText.setText(getString(R.string.scan_failed_with_code) + errorCode);
                Toast.makeText(BLESearchActivity.this, getString(R.string.ble_scan_failed), Toast.LENGTH_SHORT).show();
            });
        }
    };

    private boolean shouldAutoScan = true; // 控制是否应该自动启动扫描的标志

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_search);
        type = getIntent().getStringExtra("type");
        initViews();

        // 初始化蓝牙适配器
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; checkBluetoothSupport and
        // startScan both handle that case.
        bluetoothAdapter = bluetoothManager.getAdapter();

        bleConnector = new BLESWDeviceConnector(this); // 初始化蓝牙连接器
        bleDeviceConnector = new BLEDeviceConnector(this);
        // Must run after initViews and after the adapter is assigned, because it reads
        // bluetoothAdapter and writes statusText and scanButton.
        checkBluetoothSupport();
        // Creates deviceAdapter, so it has to come before the click listener is attached below.
        setupDeviceList();
// 设置设备点击监听
        deviceAdapter.setOnDeviceClickListener(device -> {
            // Stopping first ends radio scanning before connecting and leaves the status showing
            // the final device count.
            if (isScanning) {
                stopScan();
            }
            connectToDevice(device);// 连接设备

        });
        // 蓝牙已开启时延迟自动扫描
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                // The no-argument Handler posts to the main looper here. onResume also posts a 500
                // ms task; this one runs first and starts the scan, and the onResume task then
                // sees isScanning true and skips.
                new Handler().postDelayed(() -> { if (shouldAutoScan) startScan(); }, 500);
        }
    }

    private void initViews() {
        devicesRecyclerView = findViewById(R.id.devices_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        statusText = findViewById(R.id.status_text);
        scanButton = findViewById(R.id.scan_button);
        // The single button both starts and stops scanning, depending on isScanning.
        scanButton.setOnClickListener(v -> toggleScan());
        // Placeholder until a scan, an error or a Bluetooth check replaces it.
        statusText.setText(getString(R.string.preparing_scan_ble));
    }

    /**
     * Three checks run in order: no adapter disables the button and stops; a disabled adapter
     * triggers a permission request or the enable prompt; finally BLE support is checked.
     */
    private void checkBluetoothSupport() {
        if (bluetoothAdapter == null) {
            statusText.setText(getString(R.string.bluetooth_not_supported));
            scanButton.setEnabled(false);
            Toast.makeText(this, getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // On Android 12+ launching the enable prompt needs BLUETOOTH_CONNECT, so permission is
            // asked first and onRequestPermissionsResult calls this method again on grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // 请求权限
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT}, // 权限字符串
                        REQUEST_BLUETOOTH_CONNECT_PERMISSION // 自定义请求码
                );
                // Returning here also skips the BLE feature check until the permission result
                // comes back.
                return; // 等待权限请求结果，不启动蓝牙
            }   startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Reached both when Bluetooth is already on and just after the enable prompt was launched,
        // since that call does not return early.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            statusText.setText(getString(R.string.ble_not_supported));
            scanButton.setEnabled(false);
            Toast.makeText(this, getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupDeviceList() {
        // The adapter keeps this list and mutates it directly; it starts empty.
        deviceAdapter = new BLEDeviceAdapter(new ArrayList<>());
        devicesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        devicesRecyclerView.setAdapter(deviceAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                devicesRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        devicesRecyclerView.addItemDecoration(dividerItemDecoration);
    }

    private void toggleScan() {
        if (isScanning) {
            stopScan();
        } else {
            startScan();
        }
    }

    /**
     * Every entry point to scanning comes here, so all its guards apply to the button, auto-scan
     * and permission grants alike.
     */
    private void startScan() {
        // Bluetooth adapter null/enabled check MUST come first
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            statusText.setText(getString(R.string.bluetooth_not_enabled));
            Toast.makeText(this, getString(R.string.enable_bluetooth_prompt), Toast.LENGTH_SHORT).show();
            return;
        }
        // Then check permissions (After BT check passes)
        if (!hasRequiredPermissions()) {
            requestPermissions();
            return;
        }
        // Initialize scanner (bluetoothAdapter is already valid from above checks)
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        // The scanner is fetched anew on each start, so stopScan and onDestroy act on the scanner
        // of the most recent start.
        if (bleScanner == null) {
            statusText.setText(getString(R.string.ble_scanner_unavailable));
            Toast.makeText(this, getString(R.string.ble_scanner_init_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // Start actual scanning
        deviceAdapter.clearDevices();
        isScanning = true;
        progressBar.setVisibility(View.VISIBLE);
        scanButton.setImageResource(R.drawable.ic_stop);
        statusText.setText(getString(R.string.scanning_ble_devices));

        // No filter or settings are passed, so every advertisement reaches processScanResult. The
        // scan has no timeout and runs until stopScan is called from the button, a device tap,
        // onScanFailed or onPause.
        bleScanner.startScan(scanCallback);
    }

    /**
     * Works when no scan was ever started: bleScanner may still be null, and the UI is reset
     * regardless.
     */
    private void stopScan() {
        if (bleScanner != null) {
            bleScanner.stopScan(scanCallback);
        }
        isScanning = false;
        progressBar.setVisibility(View.GONE);
        scanButton.setImageResource(R.drawable.ic_search);

        // With three devices listed the scan_complete text is formatted with 3; with none the
        // no-devices text is shown instead.
        if (deviceAdapter.getItemCount() == 0) {
            statusText.setText(getString(R.string.no_ble_devices_found));
        } else {
            statusText.setText(getString(R.string.scan_complete, deviceAdapter.getItemCount()));
        }
    }


    /**
     * Runs on the UI thread because it mutates the adapter's list and the status text; all scan
     * callbacks funnel through here.
     */
    private void processScanResult(ScanResult result) {
        runOnUiThread(() -> {
            BluetoothDevice device = result.getDevice();

            // Permission check (required for Android 12+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Get device basic info
            String deviceName = device.getName();
            ScanRecord scanRecord = result.getScanRecord();
            // Both the scan record and its UUID list may be null; a null list simply never matches
            // the UUID rule.
            List<ParcelUuid> serviceUuids = scanRecord != null ? scanRecord.getServiceUuids() : null;

            // Core device filtering logic - Only add ZYBT/PrinterWF devices or devices with a 000000EE- service
            String adaptorType = getIntent().getStringExtra("type");
            boolean isTarget = false;

            // If BLE adaptor type is selected, it can directly add devices with names starting with "ZYBT" or "PrinterWF"
            if ("ble".equals(adaptorType)) {
                if (deviceName != null && (deviceName.startsWith("ZYBT") || deviceName.startsWith("PrinterWF") || deviceName.equals("ZYBT") || deviceName.equals("PrinterWF01"))) {
                    isTarget = true;
                }
            } else {
                // Other adaptor types: only list devices advertising a service UUID starting with 000000EE-
                if (serviceUuids != null) {
                    for (ParcelUuid uuid : serviceUuids) {
                        // Uppercasing makes the prefix test case-insensitive, so a UUID whose text
                        // begins with 000000ee- matches too.
                        if (uuid != null && uuid.toString().toUpperCase().startsWith("000000EE-")) {
                            isTarget = true;
                            break;
                        }
                    }
                }
            }

            // Non-matching devices never reach the list, so the counts shown count only target
            // devices.
            if (!isTarget) {
                return;
            }

            String deviceAddress = device.getAddress();
            int rssi = result.getRssi();
            // Debug log
            Log.d("BLE_FILTER", "Found device - Name: " + deviceName + ", Addr: " + deviceAddress + ", RSSI: " + rssi + ", Type: " + adaptorType);

            // Add to list
            BLEDevice bleDevice = new BLEDevice(
                    deviceName != null ? deviceName : getString(R.string.unknown_device),
                    deviceAddress,
                    rssi,
                    serviceUuids);
            // An existing entry with the same address is replaced, so repeated advertisements
            // refresh the RSSI instead of adding rows.
            deviceAdapter.addDevice(bleDevice);
            statusText.setText(String.format(Locale.getDefault(), getString(R.string.devices_found), deviceAdapter.getItemCount()));
        });
    }

    /**
     * Connect to the device: ZYBT/PrinterWF devices open the configuration page,
     * other devices are connected through BLESWDeviceConnector and then open SwBLESettings
     */
    private void connectToDevice(BluetoothDevice device) {
         // The device passed in is rebuilt from the stored address by the row's click handler.
         String deviceName = device.getName();
        // 如果是以ZYBT或者PrinterWF开头的设备直接跳转到配置页面
        if (deviceName != null && (deviceName.startsWith("ZYBT") || deviceName.equals("ZYBT") || deviceName.startsWith("PrinterWF") || deviceName.equals("PrinterWF01"))) {
            System.out.println("设备为ZYBT");
             Intent intentReceived = getIntent();
             // These are passed through from the launching intent unchanged and are null if the
             // caller did not supply them.
             String receivedSsid = intentReceived.getStringExtra("ssid");
            String receivedPassword = intentReceived.getStringExtra("password");
            Intent intent = new Intent(BLESearchActivity.this, configDevice.class);
            // 传递对象数据
            intent.putExtra("device", device);
            intent.putExtra("DEVICE_ADDRESS", device.getAddress());
            intent.putExtra("DEVICE_NAME", device.getName());
            intent.putExtra("ssid", receivedSsid);
            intent.putExtra("password", receivedPassword);
            startActivity(intent);
        } else{// 其他设备连接
            // Connect with BLESWDeviceConnector.connectToDevice
            showConnectingDialog(device);
            bleConnector.connectToDevice(device, new BLESWDeviceConnector.ConnectionCallback() {
                @Override
                public void onConnectionSuccess(BluetoothDevice device) {
                    // Both callbacks touch the dialog, toasts or activities, so their work is
                    // wrapped in runOnUiThread.
                    runOnUiThread(() -> {
                        dismissConnectingDialog();
                        Toast.makeText(BLESearchActivity.this, getString(R.string.connection_success), Toast.LENGTH_SHORT).show();
                        // Starting SwBLESettings pauses this activity, and onPause then calls
                        // bleConnector.disconnect(), so the next screen receives only the address
                        // and name.
                        Intent intent = new Intent(BLESearchActivity.this, SwBLESettings.class);
                        intent.putExtra("DEVICE_ADDRESS", device.getAddress());
                        intent.putExtra("DEVICE_NAME", device.getName());
                        startActivity(intent);
                    });
                }

                @Override
                public void onConnectionFailed(String errorMessage) {
                    runOnUiThread(() -> {
                        dismissConnectingDialog();
                        // connection_failed is formatted with the connector's error text.
                        Toast.makeText(BLESearchActivity.this, getString(R.string.connection_failed, errorMessage), Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
    }

    /**
     * 显示连接中的对话框
     * @param device 要连接的设备
     */
    private void showConnectingDialog(BluetoothDevice device) {
        // Created before the permission check, so connectingDialog is non-null even when it is
        // never shown; dismissConnectingDialog then finds it not showing and does nothing.
        connectingDialog = new ProgressDialog(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getName is the call that needs BLUETOOTH_CONNECT on Android 12+, which is why the check
        // above returns first.
        connectingDialog.setMessage("正在连接 " + device.getName() + "...");
        // Not cancelable, so only the connection callbacks close it.
        connectingDialog.setCancelable(false);
        connectingDialog.show();
    }

    /**
     * 关闭连接对话框
     */
    private void dismissConnectingDialog() {
        // Covers both a dialog never created and one created but never shown.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }



    // 蓝牙设备数据类
    public static class BLEDevice {
        /**
         * One snapshot per scan result; there is no equals, so the adapter compares addresses
         * itself.
         */
        private final String name;
        private final String address;
        private final int rssi;
        private final List<ParcelUuid> serviceUuids;


        public BLEDevice(String name, String address, int rssi, List<ParcelUuid> serviceUuids) {
            this.name = name;
            this.address = address;
            this.rssi = rssi;
            // Holds the list taken from the scan record, which may be null.
            this.serviceUuids = serviceUuids;
        }

        // Getters
        public String getName() { return name; }
        public String getAddress() { return address; }
        public int getRssi() { return rssi; }
        public List<ParcelUuid> getServiceUuids() { return serviceUuids; }
    }

    // 蓝牙设备适配器
    private static class BLEDeviceAdapter extends RecyclerView.Adapter<BLEDeviceAdapter.DeviceViewHolder> {
        /**
         * Owned by the adapter and changed only through addDevice and clearDevices, which also
         * send the matching notify calls.
         */
        private final List<BLEDevice> devices;
        /**
         * Null until onCreate sets it; clicks before then are ignored.
         */
        private OnDeviceClickListener deviceClickListener;

        public interface OnDeviceClickListener {
            /**
             * Hands out a BluetoothDevice rather than BLEDevice, rebuilt from the stored address
             * when a row is tapped.
             */
            void onDeviceClick(BluetoothDevice device);
        }

        public BLEDeviceAdapter(List<BLEDevice> devices) {
            this.devices = devices;
        }

        public void setOnDeviceClickListener(OnDeviceClickListener listener) {
            this.deviceClickListener = listener;
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ble_device, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            BLEDevice device = devices.get(position);
            holder.bind(device);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        public void addDevice(BLEDevice device) {
            // Linear search by address. Example: with [A, B], a new B replaces index 1 and
            // notifies change 1, while a new C is appended and notifies insertion at 2.
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getAddress().equals(device.getAddress())) {
                    devices.set(i, device);
                    notifyItemChanged(i);
                    return;
                }
            }
            devices.add(device);
            notifyItemInserted(devices.size() - 1);
        }

        public void clearDevices() {
            devices.clear();
            // A full reset needs notifyDataSetChanged since every row is gone.
            notifyDataSetChanged();
        }

        /**
         * Not static, so click handling can read the adapter's devices list and listener.
         */
        class DeviceViewHolder extends RecyclerView.ViewHolder {
            private final TextView deviceName;
            private final TextView deviceAddress;
            private final TextView deviceRssi;
            private final TextView deviceServices;
            private final ImageView signalIcon;
            private final Context context;

            public DeviceViewHolder(@NonNull View itemView) {
                super(itemView);
                context = itemView.getContext();
                deviceName = itemView.findViewById(R.id.device_name);
                deviceAddress = itemView.findViewById(R.id.device_address);
                deviceRssi = itemView.findViewById(R.id.device_rssi);
                deviceServices = itemView.findViewById(R.id.device_services);
                signalIcon = itemView.findViewById(R.id.signal_icon);

                itemView.setOnClickListener(v -> {
                    // NO_POSITION occurs while the row is being removed or rebound, and such
                    // clicks are dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && deviceClickListener != null) {
                        // Rebuilds the platform device object from the address kept in the row's
                        // data.
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
                                .getRemoteDevice(devices.get(position).getAddress());
                        deviceClickListener.onDeviceClick(device);
                    }
                });
            }

            public void bind(BLEDevice device) {
                deviceName.setText(device.getName());
                deviceAddress.setText(device.getAddress());
                // signal_strength is formatted with the raw RSSI integer.
                deviceRssi.setText(String.format(Locale.getDefault(), context.getString(R.string.signal_strength), device.getRssi()));

                if (device.getServiceUuids() != null && !device.getServiceUuids().isEmpty()) {
                    // Builds the label plus each UUID followed by ", "; the list is non-empty
                    // here, so cutting the last two characters is in range. Two UUIDs U1 and U2
                    // give label + "U1, U2".
                    StringBuilder servicesText = new StringBuilder(context.getString(R.string.services_label));
                    for (ParcelUuid uuid : device.getServiceUuids()) {
                        servicesText.append(uuid.toString()).append(", ");
                    }
                    deviceServices.setText(servicesText.substring(0, servicesText.length() - 2));
                    deviceServices.setVisibility(View.VISIBLE);
                } else {
                    deviceServices.setVisibility(View.GONE);
                }

                int signalColorRes;
                // Example: -45 is strong, -60 is medium, and exactly -70 is weak because both
                // comparisons are strict.
                if (device.getRssi() > -50) {
                    signalColorRes = R.color.signal_strong;
                } else if (device.getRssi() > -70) {
                    signalColorRes = R.color.signal_medium;
                } else {
                    signalColorRes = R.color.signal_weak;
                }
                // The tint is applied on every bind, so a recycled row never keeps the previous
                // device's colour.
                signalIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), signalColorRes));
            }
        }
    }

    // 权限检查方法
    private boolean hasRequiredPermissions() {
        // 1. 检查定位权限（所有版本必传）
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        // 2. 检查蓝牙权限（仅 Android 12+ 必传）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ all three must be granted; with location granted but scanning denied
            // the result is false and startScan asks again.
            boolean hasBluetoothScan = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED;

            boolean hasBluetoothConnect = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED;

            return hasLocationPermission && hasBluetoothScan && hasBluetoothConnect;

        }
        // 3. 低版本只需要定位权限
        else {
            return hasLocationPermission;
        }
    }

    // 权限请求方法
    private void requestPermissions() {
        // 1. 定义需要请求的权限（根据 Android 版本调整）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 需要蓝牙权限 + 定位权限
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,      // 蓝牙扫描权限
                            Manifest.permission.BLUETOOTH_CONNECT,   // 蓝牙连接权限
                            Manifest.permission.ACCESS_FINE_LOCATION // 定位权限（扫描必需）
                    },
                    REQUEST_LOCATION_PERMISSION // 自定义请求码
            );
        } else {
            // Android 12 以下只需要定位权限
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION
            );
        }
    }

    // 权限请求结果回调（处理用户选择）
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the two request codes below are handled; other codes pass to the superclass alone.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 处理定位权限请求结果
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // 检查是否授予权限（grantResults 非空且每个元素都为 GRANTED）
            boolean allGranted = grantResults.length > 0;
            // allGranted starts false for an empty result array, as after a cancelled request;
            // [GRANTED, DENIED, GRANTED] also ends false.
            for (int result : grantResults) allGranted &= result == PackageManager.PERMISSION_GRANTED;
            if (allGranted) {
                // startScan re-runs the adapter and scanner checks, so a grant does not bypass
                // them.
                startScan(); // 权限授予后重新启动扫描
            } else {
                // 权限拒绝，提示用户
                statusText.setText(getString(R.string.location_permission_required_text));
                Toast.makeText(this, getString(R.string.location_permission_required_toast), Toast.LENGTH_SHORT).show();
            }
        } // 处理蓝牙连接权限请求结果
        else if (requestCode == REQUEST_BLUETOOTH_CONNECT_PERMISSION) {
            // Only BLUETOOTH_CONNECT was requested with this code, so the first result is the only
            // one.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限授予后，重新启动蓝牙开启流程
                checkBluetoothSupport();
            } else {
                // Bluetooth stays off and the enable prompt is not launched.
                Toast.makeText(this, getString(R.string.bluetooth_connect_permission_required), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 处理蓝牙开启结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            // Only re-enables the button here; the scan itself starts from the onResume that
            // follows the prompt closing.
            if (resultCode == RESULT_OK) {
                statusText.setText(getString(R.string.ready_to_scan));
                scanButton.setEnabled(true);
            } else {
                // 用户拒绝开启蓝牙
                statusText.setText(getString(R.string.bluetooth_not_enabled_text));
                // The button stays disabled until a later enable prompt returns RESULT_OK.
                scanButton.setEnabled(false);
                Toast.makeText(this, getString(R.string.enable_bluetooth_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here keeps the radio from scanning while another screen, including a permission
        // or enable dialog, is in front.
        if (isScanning) {
            stopScan();
        }
        shouldAutoScan = false; // 取消尚未执行的自动扫描
        // Drops any connection made from this screen whenever it leaves the foreground.
        if (bleConnector != null) {
            bleConnector.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bleConnector is assigned in onCreate, so it is expected to be set here.
        bleConnector.disconnect();
        // bleScanner is only set once a scan has been attempted, so a screen that never scanned
        // skips this.
        if (bleScanner != null) {
            // Permission check (required for Android 12+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            bleScanner.stopScan(scanCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重置连接状态
        resetConnectionState();
        // Read by the delayed auto-scans; onPause clears it so a pending one does not start.
        shouldAutoScan = true; // 允许自动扫描

        // 每次进入页面自动开始扫描
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // The status text is updated, but no scan is scheduled until Bluetooth is on.
            statusText.setText(getString(R.string.bluetooth_not_enabled));
            return;
        }
        // A missing permission triggers the request now; a grant restarts scanning through
        // onRequestPermissionsResult.
        if (!hasRequiredPermissions()) {
            requestPermissions();
            return;
        }
        // 只有在没有扫描时才启动新的扫描
        if (!isScanning) {
            // 延迟后再启动扫描
            new Handler().postDelayed(() -> {
                // Checked again when the task runs, since a scan or onPause may happen during the
                // 500 ms wait.
                if (!isScanning && shouldAutoScan) {
                    startScan();
                }
            }, 500); // 500ms延迟
        }
    }

    // 当返回页面时重置连接状态
    private void resetConnectionState() {
        // Returning to this screen, for example from SwBLESettings, drops any connection before a
        // fresh scan begins.
        if (bleConnector != null) {
            bleConnector.disconnect();
        }

    }
}
