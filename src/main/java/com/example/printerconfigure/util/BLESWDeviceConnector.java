/*
 * Connects to a BLE device over GATT and uses one characteristic, 0000EE01 in service 000000EE,
 * for reads and writes. connectToDevice checks permission, arms an 8-second timeout, requests an
 * MTU of 512 on connect and starts service discovery 100 ms later. It reports success only when
 * that characteristic exists and is readable. readData clears the buffer and issues a read; each
 * read result or notification chunk is appended until a chunk containing "}" makes the whole
 * buffer parse as JSON, and reads are re-issued until then. sendData writes one value and reports
 * through onCharacteristicWrite. Pending handler tasks are cleared together with
 * removeCallbacksAndMessages(null).
 */
package com.example.printerconfigure.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.example.printerconfigure.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLE设备连接管理类
 * 负责与BLE设备的底层连接、数据传输和数据解析
 */
@SuppressLint("MissingPermission")
public class BLESWDeviceConnector {

    private static final String TAG = "BLEDeviceConnector";
    private static final UUID TARGET_SERVICE_UUID = UUID.fromString("000000EE-0000-1000-8000-00805F9B34FB");
    private static final UUID COMMUNICATION_CHARACTERISTIC_UUID = UUID.fromString("0000EE01-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final Handler handler;
    /**
     * Set by connectToDevice and cleared only by disconnect. readData and sendData refuse to work
     * while it or the characteristic is null.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Assigned during service discovery; it stays null until discovery finds the target service
     * and characteristic.
     */
    private BluetoothGattCharacteristic communicationCharacteristic;
    /**
     * Only the most recently registered callback gets results, and it stays registered for every
     * later read and notification.
     */
    private DataReadCallback dataReadCallback;
    /**
     * Like the read callback, it stays registered, so every later write completion goes to the
     * last sender.
     */
    private DataSendCallback dataSendCallback;

    // 数据缓冲相关
    private final ByteArrayOutputStream receivedDataBuffer = new ByteArrayOutputStream();
    private boolean isReceivingLongData = false;
    /**
     * Time of the last received chunk. The value 0 means no chunk has arrived since the last
     * reset, which turns off the gap check for the next chunk.
     */
    private long lastPacketTime = 0;
    /**
     * A gap longer than this between two chunks discards the partial message collected so far.
     */
    private static final long PACKET_TIMEOUT = 2000; // 数据包超时时间（毫秒）
    private static final long CONNECTION_TIMEOUT = 8000; // 连接超时时间（毫秒）

    public interface ConnectionCallback {
        void onConnectionSuccess(BluetoothDevice device);
        void onConnectionFailed(String error);
    }

    public interface DataReadCallback {
        void onReadSuccess(String data);
        void onReadFailed(String error);
    }

    public interface DataSendCallback {
        void onSendSuccess();
        void onSendFailed(String error);
    }

    public BLESWDeviceConnector(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 连接到指定的BLE设备
     */
    public void connectToDevice(BluetoothDevice device, ConnectionCallback callback) {
        // From Android 12, BLUETOOTH_CONNECT must be granted at runtime; on older versions this
        // check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onConnectionFailed(context.getString(R.string.error_missing_bluetooth_permission));
            return;
        }

        Log.d(TAG, "正在连接设备: " + device.getAddress());

        // 清理任何现有的超时任务
        handler.removeCallbacksAndMessages(null);

        // 设置连接超时
        handler.postDelayed(() -> {
            // This fires after 8000 ms unless a connection state change has removed it first. The
            // earlier removeCallbacksAndMessages(null) also drops every other pending task on this
            // handler.
            if (bluetoothGatt != null) {
                Log.e(TAG, "连接超时");
                disconnect();
                callback.onConnectionFailed(context.getString(R.string.error_connection_timeout));
            }
        }, CONNECTION_TIMEOUT);

        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE keeps it on
        // Bluetooth LE.
        bluetoothGatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.d(TAG, String.format("连接状态: status=%d, state=%d", status, newState));

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // 清理超时任务
                    handler.removeCallbacksAndMessages(null);

                    // 请求更大的MTU
                    boolean mtuRequested = gatt.requestMtu(512);
                    if (!mtuRequested) {
                        Log.w(TAG, "MTU请求发送失败");
                    }

                    // 延迟发现服务
                    handler.postDelayed(() -> {
                        // Discovery starts 100 ms after the MTU request without waiting for
                        // onMtuChanged. If discovery cannot start, the caller gets a failure.
                        if (!gatt.discoverServices()) {
                            callback.onConnectionFailed("服务发现启动失败");
                            disconnect();
                        }
                    }, 100);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    handler.removeCallbacksAndMessages(null);
                    resetDataBuffer();
                    // The disconnected GATT is closed here, but the bluetoothGatt field is only
                    // cleared by disconnect().
                    gatt.close(); // 释放断开的GATT客户端

                    // Status 133 gets its own message; any other status is formatted into the
                    // generic disconnect message. This callback can follow an earlier
                    // onConnectionSuccess on the same ConnectionCallback.
                    if (status == 133) {
                        callback.onConnectionFailed(context.getString(R.string.error_gatt_connection_refused));
                    } else {
                        callback.onConnectionFailed(context.getString(R.string.error_disconnected, status));
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                // The negotiated MTU is only logged; writes do not depend on it here.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "MTU更新为: " + mtu);
                } else {
                    Log.w(TAG, "MTU更新失败: " + status);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "服务发现成功");

                    // 查找目标服务
                    for (BluetoothGattService service : gatt.getServices()) {
                        // The first service with the target UUID settles the result; a missing
                        // characteristic there fails even if a later service has it.
                        if (service.getUuid().equals(TARGET_SERVICE_UUID)) {
                            Log.d(TAG, "找到目标服务: " + service.getUuid());
                            communicationCharacteristic = service.getCharacteristic(COMMUNICATION_CHARACTERISTIC_UUID);

                            if (communicationCharacteristic != null) {
                                Log.d(TAG, "找到通信特征: " + communicationCharacteristic.getUuid());
                                // 检查特征属性
                                int properties = communicationCharacteristic.getProperties();

                                // Only read support is required; write and notify properties are
                                // not checked before reporting success.
                                if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                                    Log.d(TAG, "特征支持读取");
                                    callback.onConnectionSuccess(gatt.getDevice());
                                    return;
                                }
                                callback.onConnectionFailed(context.getString(R.string.error_characteristic_not_readable));
                                disconnect();
                                return;
                            }
                            callback.onConnectionFailed(context.getString(R.string.error_characteristic_not_found));
                            disconnect();
                            return;
                        }
                    }

                    callback.onConnectionFailed(context.getString(R.string.error_service_not_found));
                    disconnect();
                } else {
                    callback.onConnectionFailed(context.getString(R.string.error_service_discovery_failed, status));
                    disconnect();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // getValue returns the value last set on the characteristic, which is what
                // sendData wrote.
                Log.d(TAG, "写入状态: " + status + ", 数据长度: " + characteristic.getValue().length);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "数据写入成功");
                    if (dataSendCallback != null) {
                        dataSendCallback.onSendSuccess();
                    }
                } else {
                    Log.e(TAG, "数据写入失败: " + status);
                    if (dataSendCallback != null) {
                        dataSendCallback.onSendFailed(context.getString(R.string.error_write_failed, status));
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        // The flag false marks this as a read response, so handleIncomingData may
                        // issue the next read.
                        handleIncomingData(data, false);
                    }
                } else {
                    Log.e(TAG, "读取失败: " + status);
                    if (dataReadCallback != null) {
                        dataReadCallback.onReadFailed(context.getString(R.string.error_read_failed, status));
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    // Notification chunks are only buffered; they never cause a follow-up read.
                    handleIncomingData(data, true);
                }
            }

        }, BluetoothDevice.TRANSPORT_LE); // 明确指定使用BLE传输
    }

    /**
     * 处理接收到的数据
     */
    private void handleIncomingData(byte[] data, boolean isNotification) {
        // Bytes are buffered and decoded together, so a multibyte character split across packets
        // is restored; the chunk alone is decoded only to look for "}".
        String chunk = new String(data, StandardCharsets.UTF_8);

        // 检查超时
        long currentTime = System.currentTimeMillis();
        // For example, a chunk at 1000 ms and the next one at 3500 ms give a 2500 ms gap, which is
        // over 2000, so the older bytes are dropped before the new chunk is appended.
        if (lastPacketTime > 0 && currentTime - lastPacketTime > PACKET_TIMEOUT) {
            Log.w(TAG, "数据包接收超时，重置缓冲区");
            resetDataBuffer();
        }
        lastPacketTime = currentTime;

        // 添加到缓冲区
        receivedDataBuffer.write(data, 0, data.length);
        Log.d(TAG, "收到数据块，当前缓冲区: " + receivedDataBuffer.size() + "字节");

        // 检查是否收到完整的JSON数据
        if (chunk.contains("}")) {
            // For example, chunks {"a": and 1} give the buffer {"a":1}. The second chunk contains
            // "}", so the buffer is parsed and delivered.
            String completeData = new String(receivedDataBuffer.toByteArray(), StandardCharsets.UTF_8);
            Log.d(TAG, "收到完整数据: " + completeData);

            try {
                // Parsing only decides whether to deliver. A "}" that closes a nested object, as
                // in {"a":{"b":1}, fails here and the buffer is kept.
                new JSONObject(completeData); // 验证是否为有效的JSON
                if (dataReadCallback != null) {
                    dataReadCallback.onReadSuccess(completeData);
                }
                // The buffer is cleared after delivery so the next message starts empty.
                resetDataBuffer();
            } catch (JSONException e) {
                // After a failed parse, a read response triggers another read, while notification
                // data just waits for more chunks.
                Log.w(TAG, "JSON解析失败，等待更多数据");
                // 如果不是通知，继续读取
                if (!isNotification) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    bluetoothGatt.readCharacteristic(communicationCharacteristic);
                }
            }
        } else if (!isNotification) {
            // 如果不是通知，继续读取剩余数据
            bluetoothGatt.readCharacteristic(communicationCharacteristic);
        }
    }

    /**
     * 重置数据缓冲区
     */
    private void resetDataBuffer() {
        // Clears the bytes and the gap timer together, so the next chunk is never judged against
        // an older message's timing.
        receivedDataBuffer.reset();
        isReceivingLongData = false;
        lastPacketTime = 0;
    }

    /**
     * 启动从蓝牙设备读取数据
     */
    public void readData(DataReadCallback callback) {
        // This needs a finished connectToDevice with successful discovery, because the
        // characteristic is found there.
        if (bluetoothGatt == null || communicationCharacteristic == null) {
            callback.onReadFailed(context.getString(R.string.error_not_connected_or_no_characteristic));
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            callback.onReadFailed(context.getString(R.string.error_missing_bluetooth_permission));
            return;
        }

        // 注册读取回调
        this.dataReadCallback = callback;

        // 重置缓冲区
        resetDataBuffer();

        // 启动读取
        if (!bluetoothGatt.readCharacteristic(communicationCharacteristic)) {
            // A false return means the read was not queued, so no onCharacteristicRead will
            // follow; the caller is told at once.
            callback.onReadFailed(context.getString(R.string.error_read_request_failed));
        }
    }

    /**
     * 向蓝牙设备发送数据
     */
    public void sendData(byte[] data, DataSendCallback callback) {

        // 打印待发送数据
        for (byte b : data) {
            // Prints each byte as two hex digits to standard output; for example, {0x1F, 0x13}
            // prints "1F 13 ".
            System.out.printf("%02X ", b);
        }
        System.out.println();

        if (bluetoothGatt == null || communicationCharacteristic == null) {
            callback.onSendFailed(context.getString(R.string.error_not_connected_or_no_characteristic));
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            callback.onSendFailed(context.getString(R.string.error_missing_bluetooth_permission));
            return;
        }

        // 注册发送回调
        this.dataSendCallback = callback;

        // 设置要发送的数据
        communicationCharacteristic.setValue(data);

        int properties = communicationCharacteristic.getProperties();

        // Write-without-response is used when the characteristic supports it; otherwise an
        // acknowledged default write is used.
        boolean isDirect = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;

        if (isDirect){
            System.out.println("走入第一种发送");
            communicationCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }else {
            System.out.println("走入第二种发送");
            communicationCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        // When the write is not queued, the callback fails immediately and onCharacteristicWrite
        // does not follow.
        if (!bluetoothGatt.writeCharacteristic(communicationCharacteristic)) {
            callback.onSendFailed(context.getString(R.string.error_write_request_failed));
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Does nothing when already disconnected. Clearing bluetoothGatt also makes a pending
        // connection timeout do nothing.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
            communicationCharacteristic = null;
            // This drops the connection timeout and any delayed service discovery still pending on
            // the handler.
            handler.removeCallbacksAndMessages(null);
            resetDataBuffer();
        }
    }
}
