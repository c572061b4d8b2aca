/*
 * Disconnects the BLE connector, waits six seconds, then scans for a device whose advertised name
 * starts with "ZYBT" or "PrinterWF" and, when an address is given, whose address matches it. Once
 * a match is found, the scan stops and the connection starts three seconds later. After
 * connecting, the four bytes 1F 13 14 00 are sent. All delays, the ten-second scan timeout and the
 * result callbacks run through one main-looper Handler. The active ScanCallback and its timeout
 * runnable are held in fields, so a match, a scan failure or a new scan can cancel them. Every
 * outcome reaches the caller through ReconnectCallback, posted to the main thread.
 */
package com.example.printerconfigure.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.printerconfigure.R;

import java.util.UUID;

/**
 * BLE设备重连管理器
 * 负责在断开连接后重新扫描设备并发送初始化命令
 */
public class BLEReconnectManager {

    private static final String TAG = "BLEReconnectManager";
    private static final UUID TARGET_SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMUNICATION_CHARACTERISTIC_UUID = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFICATION_CHARACTERISTIC_UUID = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BLEDeviceConnector bleConnector;
    /**
     * Runs the delayed scan start, the scan timeout and every ReconnectCallback delivery on the
     * main thread.
     */
    private final Handler handler;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Holds the current scan so that a later startScan call or the timeout can stop that same
     * scan.
     */
    private ScanCallback scanCallback;
    /**
     * Holds the timeout for the current scan, so a match or failure can remove exactly that
     * runnable from the handler.
     */
    private Runnable scanTimeoutRunnable;
    /**
     * May be null; notifySuccess and notifyFailed then only log. Set it before calling
     * reconnectAndSend so no result is lost.
     */
    private ReconnectCallback reconnectCallback;

    public interface ReconnectCallback {
        void onReconnectSuccess();
        void onReconnectFailed(String error);
    }

    public BLEReconnectManager(Context context, BLEDeviceConnector bleConnector) {
        this.context = context;
        this.bleConnector = bleConnector;
        this.handler = new Handler(Looper.getMainLooper());

        // With no default adapter the scanner stays null, and each later startScan reports the
        // scanner-unavailable error instead of scanning.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            this.bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    public void setReconnectCallback(ReconnectCallback callback) {
        this.reconnectCallback = callback;
    }

    /**
     * 断开连接并在6秒后重新扫描连接设备
     */
    public void reconnectAndSend(String targetDeviceAddress) {
        // A null targetDeviceAddress accepts the first device with a matching name. If this is
        // called again before the first scan ends, the newer startScan stops the older scan and
        // its timeout.
        Log.d(TAG, "准备断开并重新连接设备");
        // 断开当前连接
        bleConnector.disconnect();

        // 6秒后开始重连流程
        handler.postDelayed(() -> {
            // Runs 6000 ms after the disconnect request, on the main thread.
            startScan(targetDeviceAddress);
        }, 6000);
    }

    @SuppressLint("MissingPermission")
    private void startScan(String targetDeviceAddress) {
        if (bluetoothLeScanner == null) {
            notifyFailed(context.getString(R.string.bluetooth_scanner_unavailable));
            return;
        }

        Log.d(TAG, "开始扫描 BLE 设备...");
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // A scan from an earlier call is stopped with its timeout before this one starts.
        if (scanCallback != null) {
            handler.removeCallbacks(scanTimeoutRunnable);
            bluetoothLeScanner.stopScan(scanCallback);
        }
        // A new callback is made for each scan, and it captures this call's targetDeviceAddress.
        scanCallback = new ScanCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                String address = device.getAddress();

                Log.d(TAG, "设备: " + (name != null ? name : "未知") + " [" + address + "]");

                // 检查设备名称是否符合条件
                if (name != null && (name.startsWith("ZYBT") || name.startsWith("PrinterWF"))) {
                    // 如果指定了目标地址，则只连接匹配的设备
                    if (targetDeviceAddress != null && !address.equals(targetDeviceAddress)) {
                        // A device with a matching name but another address is ignored, and the
                        // scan keeps running.
                        return;
                    }

                    Log.d(TAG, "找到目标设备，准备连接: " + targetDeviceAddress);
                    // 已找到设备，取消扫描超时
                    handler.removeCallbacks(scanTimeoutRunnable);
                    // Stopping the scan before connecting keeps later advertisements from starting
                    // a second connection.
                    bluetoothLeScanner.stopScan(this);
                    connectToDevice(device);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "扫描失败，错误码: " + errorCode);
                // Removing the timeout first keeps a scan failure from also producing a second
                // not-found failure later.
                handler.removeCallbacks(scanTimeoutRunnable);
                notifyFailed(context.getString(R.string.scan_failed_error_code, errorCode));
            }
        };

        // With a null filter list, every advertiser is delivered, and the name and address checks
        // in onScanResult do all the selection.
        bluetoothLeScanner.startScan(null, settings, scanCallback);

        // 10秒后停止扫描
        scanTimeoutRunnable = () -> {
            Log.d(TAG, "扫描超时，停止扫描");
            bluetoothLeScanner.stopScan(scanCallback);
            notifyFailed(context.getString(R.string.target_device_not_found));
        };
        // If nothing matches within 10000 ms, the runnable stops the scan and reports the device
        // as not found.
        handler.postDelayed(scanTimeoutRunnable, 10000);
    }

    @SuppressLint("MissingPermission")
    private void connectToDevice(BluetoothDevice device) {
        Log.d(TAG, "正在连接设备: " + device.getAddress());

        // 使用 BLEDeviceConnector 连接设备
        new Handler().postDelayed(() -> {
            // The connector's connection result decides the outcome: success leads to the init
            // command send, and failure goes straight to notifyFailed.
            bleConnector.connectToDevice(device, new BLEDeviceConnector.ConnectionCallback() {
                @Override
                public void onConnectionSuccess(BluetoothDevice connectedDevice) {
                    Log.d(TAG, "连接成功，准备发送初始化命令");

                    // 准备初始化命令: 1F 13 14 00
                    byte[] initCommand = new byte[]{0x1F, 0x13, 0x14, 0x00};

                    // 发送数据
                    bleConnector.sendLongDataInPackets(initCommand, 100, new BLEDeviceConnector.DataSendCallback() {
                        @Override
                        public void onSendSuccess() {
                            Log.d(TAG, "命令发送成功: 1F 13 14 00");
                            // This counts as success only after the connector confirms the send,
                            // not right after connecting.
                            notifySuccess();
                        }

                        @Override
                        public void onSendFailed(String error) {
                            Log.e(TAG, "命令发送失败: " + error);
                            notifyFailed(error);
                        }
                    });
                }

                @Override
                public void onConnectionFailed(String error) {
                    Log.e(TAG, "连接失败: " + error);
                    notifyFailed(error);
                }
            });
        }, 3000); // 3秒后开始连接
    }

    private void notifySuccess() {
        // Posting to the main handler makes the callback run on the main thread, whichever thread
        // reported the result.
        handler.post(() -> {
            Log.d(TAG, "重连并发送数据成功");
            if (reconnectCallback != null) {
                reconnectCallback.onReconnectSuccess();
            }
        });
    }

    private void notifyFailed(String error) {
        handler.post(() -> {
            Log.e(TAG, "重连失败: " + error);
            if (reconnectCallback != null) {
                reconnectCallback.onReconnectFailed(error);
            }
        });
    }
}
