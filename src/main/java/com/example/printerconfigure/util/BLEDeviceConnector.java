/*
 * Connects to a BLE printer over GATT, looks for one fixed service holding a write characteristic
 * and a notify characteristic, turns on notifications, and then lets callers write bytes and
 * receive device status. connectToDevice opens the link and arms a 15 s timeout on the main-looper
 * handler. The GATT callback then moves through service discovery, the characteristic checks and
 * notification setup, and reports the outcome through ConnectionCallback. Writes go through
 * sendData, which makes one write whose result arrives via the dataSendCallback field, or through
 * sendLongDataInPackets, which sends 20-byte chunks paced on a handler. Notifications drive
 * DeviceStatusCallback, and disconnect nulls the gatt and characteristic fields that every send
 * path checks first.
 */
package com.example.printerconfigure.util;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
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

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

public class BLEDeviceConnector {
    private static final String TAG = "BLEDeviceConnector";
    /**
     * Milliseconds the attempt may take before the posted timeout disconnects and reports failure;
     * it is cancelled as soon as a connected or disconnected state arrives, so service discovery
     * itself is not timed.
     */
    private static final long CONNECTION_TIMEOUT = 15000;
    /**
     * Delay in milliseconds before the single resend scheduled by handleConnectingCase.
     */
    private static final long RETRY_DELAY = 5000;

    /**
     * Set by the first 0x00 status notification and never cleared in this class, so every later
     * 0x00 for the life of this object takes the give-up branch.
     */
    private boolean retryFlag = false; // 重试标志

    private final Context context;
    /**
     * Shared by the connection timeout, the delayed discovery start and the 133 reconnect; several
     * steps call removeCallbacksAndMessages(null) on it, which wipes all three at once.
     */
    private final Handler handler;
    /**
     * Holds the gatt from connectGatt until disconnect; the timeout lambda and both send methods
     * treat null here as no live connection.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Set only in onServicesDiscovered from the target service and nulled in disconnect; both send
     * methods need it.
     */
    private BluetoothGattCharacteristic communicationCharacteristic;
    /**
     * Notifications are matched against this reference in onCharacteristicChanged, so while it is
     * null no status is processed.
     */
    private BluetoothGattCharacteristic notificationCharacteristic;
    private DeviceStatusCallback deviceStatusCallback;
    /**
     * A second main-looper handler for the status-0x00 resend, kept apart so that clearing handler
     * leaves the resend in place.
     */
    private Handler resendHandler = new Handler(Looper.getMainLooper());

    // 蓝牙服务和特征定义
    private static final UUID TARGET_SERVICE_UUID =
            UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMUNICATION_CHARACTERISTIC_UUID =
            UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFICATION_CHARACTERISTIC_UUID =
            UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns remote
     * notifications on or off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public interface ConnectionCallback {
        /**
         * Called once the notify request has been issued, without waiting for the descriptor write
         * to complete.
         */
        void onConnectionSuccess(BluetoothDevice device);
        void onConnectionFailed(String error);
    }

    public interface DataSendCallback {
        void onSendSuccess();
        void onSendFailed(String error);
    }

    /**
     * 设备状态回调
     */
    public interface DeviceStatusCallback {
        /**
         * Status 1 is passed for the server-connected notice, and status 0 for the router-retry
         * and check-WiFi messages.
         */
        void onDeviceStatus(int status, String message);
        void onError(String error);
    }

    /**
     * The handler is bound to the main looper, so the timeout and the delayed discovery run on the
     * main thread whatever thread calls in.
     */
    public BLEDeviceConnector(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * On Android 12 and later, a missing BLUETOOTH_CONNECT permission fails at once and changes no
     * state. Otherwise it arms the timeout and opens a new GATT with autoConnect false over the LE
     * transport, storing it in bluetoothGatt.
     */
    public void connectToDevice(BluetoothDevice device, ConnectionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            callback.onConnectionFailed(context.getString(R.string.bluetooth_permission_missing));
            return;
        }

        Log.d(TAG, "正在连接设备: " + device.getAddress());
        // Drops any timeout or 133 reconnect left from an earlier attempt, so none of them can
        // fire against this new connection.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            // A non-null field means neither disconnect nor a failure path has run within the 15
            // s.
            if (bluetoothGatt != null) {
                Log.e(TAG, "连接超时");
                disconnect();
                callback.onConnectionFailed(context.getString(R.string.connection_timeout));
            }
        }, CONNECTION_TIMEOUT);

        bluetoothGatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.d(TAG, String.format("连接状态: status=%d, state=%d", status, newState));
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Cancels the connection timeout; discovery starts 100 ms later from the main
                    // handler instead of inside this callback.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> {
                        // A false return means the discovery request was not queued; a queued
                        // request reports back through onServicesDiscovered.
                        if (!gatt.discoverServices()) {
                            callback.onConnectionFailed(context.getString(R.string.service_discovery_start_failed));
                            disconnect();
                        }
                    }, 100);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    handler.removeCallbacksAndMessages(null);
                    // Status 133 counts as retryable: after 1 s the link is torn down and
                    // connectToDevice runs again with the same callback, which arms a fresh
                    // timeout; each further 133 schedules another attempt, since nothing counts
                    // them.
                    if (status == 133) {
                        handler.postDelayed(() -> {
                            Log.w(TAG, "GATT_ERROR 133，尝试重新连接...");
                            disconnect();
                            connectToDevice(device, callback);
                        }, 1000);
                    } else {
                        gatt.close(); // 释放断开的GATT客户端
                        callback.onConnectionFailed(context.getString(R.string.connection_disconnected, String.valueOf(status)));
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                System.out.println("获取连接状态"+status);

                // On a failed discovery the caller is told first and disconnect runs afterwards,
                // which nulls the fields and clears the handler.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    callback.onConnectionFailed(context.getString(R.string.service_discovery_failed, String.valueOf(status)));
                    disconnect();
                    return;
                }
                Log.d(TAG, "服务发现成功");
                System.out.println("获取连接状态"+status);
                boolean targetServiceFound = false;
                boolean allCharacteristicsFound = false;

                for (BluetoothGattService service : gatt.getServices()) {
                    System.out.println("发现服务"+service.getUuid());
                    Log.d(TAG, "发现服务: " + service.getUuid());
                    // Only the service with TARGET_SERVICE_UUID is inspected; other services are
                    // just logged.
                    if (service.getUuid().equals(TARGET_SERVICE_UUID)) {
                        targetServiceFound = true;
                        Log.d(TAG, "找到目标服务: " + service.getUuid());
                        communicationCharacteristic =
                                service.getCharacteristic(COMMUNICATION_CHARACTERISTIC_UUID);
                        notificationCharacteristic =
                                service.getCharacteristic(NOTIFICATION_CHARACTERISTIC_UUID);

                        if (communicationCharacteristic != null && notificationCharacteristic != null) {
                            allCharacteristicsFound = true;
                            int properties = communicationCharacteristic.getProperties();
                            // Either write property is accepted here; sendData later picks the
                            // write type from these same property bits.
                            boolean isWritable = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                    (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                            boolean isNotifiable = (notificationCharacteristic.getProperties() &
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;

                            if (isWritable && isNotifiable) {
                                Log.d(TAG, "特征检查通过，准备启用通知");
                                // The caller is told of success straight after the notification
                                // request, so the descriptor write may still be pending when the
                                // first send begins.
                                enableCharacteristicNotification(gatt, notificationCharacteristic);
                                callback.onConnectionSuccess(gatt.getDevice());
                            } else {
                                StringBuilder sb = new StringBuilder();
                                if (!isWritable) sb.append(context.getString(R.string.not_found_write_characteristic));
                                if (!isNotifiable) sb.append(context.getString(R.string.not_found_notify_characteristic));
                                String errorMsg = context.getString(R.string.unsupported_characteristic, sb.toString().trim());
                                callback.onConnectionFailed(errorMsg);
                                disconnect();
                            }
                            // Stops scanning the services once the target service has been
                            // handled, whether or not the checks passed.
                            break;
                        } else {
                            // Builds a message naming whichever characteristic is missing; trim
                            // removes the edge whitespace left by the appended strings.
                            StringBuilder sb = new StringBuilder();
                            if (communicationCharacteristic == null)
                                sb.append(context.getString(R.string.not_found_write_characteristic));
                            if (notificationCharacteristic == null)
                                sb.append(context.getString(R.string.not_found_notify_characteristic));
                            String errorMsg = context.getString(R.string.not_found_characteristic, sb.toString().trim());
                            callback.onConnectionFailed(errorMsg);
                            disconnect();
                            return;
                        }
                    }
                }

                // Reached when none of the discovered services matches TARGET_SERVICE_UUID.
                if (!targetServiceFound) {
                    callback.onConnectionFailed(context.getString(R.string.target_service_not_found));
                    disconnect();
                } else if (!allCharacteristicsFound) {
                    callback.onConnectionFailed(context.getString(R.string.all_characteristics_not_found));
                    disconnect();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "数据写入成功");
                    // dataSendCallback holds the callback of the last sendData call.
                    // sendLongDataInPackets clears it, so its packet writes do not reach it.
                    if (dataSendCallback != null) {
                        dataSendCallback.onSendSuccess();
                    }
                } else {
                    Log.e(TAG, "数据写入失败: " + status);
                    if (dataSendCallback != null) {
                        // The raw integer GATT status is formatted into the failure message.
                        dataSendCallback.onSendFailed(context.getString(R.string.write_failed, status));
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {



                // Only notifications from the characteristic found during discovery are handled;
                // after disconnect this reference is null and nothing matches.
                if (characteristic.equals(notificationCharacteristic)) {
                    byte[] value = characteristic.getValue();
                    if (value != null && value.length > 0) {

                        String hexString = bytesToHex(value);
                        Log.d(TAG, "收到设备数据 (Hex): " + hexString);
                        // Only the first byte is read, masked to 0..255, so a byte of -1 becomes
                        // 255 and falls to the default case.
                        int statusCode = value[0] & 0xFF; 

                        switch (statusCode) {
                            case 0x00:
                                Log.d(TAG, "设备正在连接路由器");
                                handleConnectingCase(gatt,characteristic);
                                break;
                            case 0x01:
                                Log.d(TAG, "设备连接服务器成功");
                                if (deviceStatusCallback != null) {
                                    deviceStatusCallback.onDeviceStatus(
                                            1, context.getString(R.string.device_connected_success));
                                }
                                break;
                            default:
                                Log.w(TAG, "未知状态码: " + statusCode);
                                if (deviceStatusCallback != null) {
                                    deviceStatusCallback.onError(context.getString(R.string.unknown_status_code, statusCode));
                                }
                                break;
                        }
                    }
                }
            }
        },BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Formats each byte as two uppercase hex digits plus a space and trims the last space; {0x1F,
     * 0x0A} gives "1F 0A", and an empty array gives "".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * The first 0x00 notification reports status 0 and schedules one resend after RETRY_DELAY;
     * later ones report the check-WiFi message instead.
     */
    private void handleConnectingCase(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "设备正在连接路由器");
        if (!retryFlag) {
            // 第一次重试
            retryFlag = true;
            Log.d(TAG, "准备7秒后重试");
            if (deviceStatusCallback != null) {
                deviceStatusCallback.onDeviceStatus(
                        0, context.getString(R.string.device_connecting_router_retry));
            }
            resendHandler.postDelayed(() -> {

                // Checks only the captured parameters; the send checks the fields itself, which
                // disconnect may have cleared during the 5 s wait.
                if(gatt!=null && characteristic!= null){
                    // The command is 4 bytes long, so it goes out as a single packet, and the 5 s
                    // pre-send sleep in sendLongDataInPackets (which needs more than 4 bytes) is
                    // skipped.
                    sendLongDataInPackets( new byte[]{0x1F,0x13,0x14,0x00}, 100,new DataSendCallback() {
                        @Override
                        public void onSendSuccess() {
                            Log.d(TAG, "命令发送成功: 1F 13 14 00");
                        }

                        @Override
                        public void onSendFailed(String error) {
                            Log.e(TAG, "命令发送失败: " + error);
                            if (deviceStatusCallback != null) {
                                deviceStatusCallback.onDeviceStatus(0, context.getString(R.string.check_wifi_info));
                            }
                        }
                    });
                }


            }, RETRY_DELAY); // 5000毫秒 = 5秒
        } else {
            Log.d(TAG, "设备仍然没有连接路由器");
            // This clears only the main handler. A resend already posted on resendHandler still
            // runs.
            handler.removeCallbacksAndMessages(null);

            if (deviceStatusCallback != null) {
                deviceStatusCallback.onDeviceStatus(0, context.getString(R.string.check_wifi_info));
            }
        }
    }


    /**
     * Two steps are needed: setCharacteristicNotification routes incoming values to
     * onCharacteristicChanged on this side, and the descriptor write asks the device to send them.
     * Each failure is only logged, and the caller has already reported success.
     */
    private void enableCharacteristicNotification(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {

        // 1. 检查特征是否支持通知
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            Log.e(TAG, "特征不支持通知");
            return;
        }

        // 2. 启用通知
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Log.e(TAG, "设置通知失败");
            return;
        }

        // 3. 使用固定UUID查找Descriptor
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                Log.e(TAG, "写入通知描述符失败");
            }
            Log.e(TAG, "设置通知成功");
        } else {
            Log.e(TAG, "未找到通知描述符");
        }
    }

    /**
     * Writes fullData in 20-byte packets, one every delayMillis, on the main looper. For 45 bytes
     * it sends offsets 0–19, 20–39 and 40–44, then reports success one delay after the third write
     * is accepted, not after onCharacteristicWrite confirms it.
     */
    public void sendLongDataInPackets(final byte[] fullData, final int delayMillis, final DataSendCallback callback) {
        // Data longer than 4 bytes first blocks the calling thread for 5 s; if that sleep is
        // interrupted, the method returns without calling the callback.
        if(fullData.length>4){
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }


        if (bluetoothGatt == null || communicationCharacteristic == null) {
            callback.onSendFailed(context.getString(R.string.device_not_connected_or_communication_characteristic_not_found));
            return;
        }

        dataSendCallback = null; // 分包写入的结果不交给上一次sendData的回调
        final int totalLength = fullData.length;  // 原始数据总长度
        // This local handler shadows the field, so disconnect's removeCallbacksAndMessages does
        // not cancel packets already queued here; each packet checks the connection instead.
        final Handler handler = new Handler(Looper.getMainLooper());

        Log.d(TAG, "开始分包发送，共 " + totalLength + " 字节");

        // The same Runnable instance is reposted, so offset and retryCount carry over from one
        // packet to the next.
        handler.post(new Runnable() {
            int offset = 0;
            int retryCount = 0;
            final int MAX_RETRY = 3;

            @Override
            public void run() {
                if (offset >= totalLength) {  // 使用原始totalLength判断完成
                    callback.onSendSuccess();
                    return;
                }
                // disconnect nulls the fields while packets are still queued here.
                if (bluetoothGatt == null || communicationCharacteristic == null) {
                    callback.onSendFailed(context.getString(R.string.device_not_connected_or_communication_characteristic_not_found));
                    return;
                }

                // 计算当前包的结束位置（不超过数据总长度）
                int end = Math.min(offset + 20, totalLength);
                byte[] packet = Arrays.copyOfRange(fullData, offset, end);

                if (!communicationCharacteristic.setValue(packet)) {
                    Log.e(TAG, "设置特征值失败 (offset: " + offset + ")");
                    // The post-increment check allows three retries: counts 0, 1 and 2 repost, and
                    // the fourth failure reports. The counter is shared with write failures and
                    // reset after each accepted packet.
                    if (retryCount++ < MAX_RETRY) {
                        handler.postDelayed(this, delayMillis);
                    } else {
                        callback.onSendFailed(context.getString(R.string.set_characteristic_failed));
                    }
                    return;
                }

                communicationCharacteristic.setWriteType(
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                Log.d(TAG, "使用WRITE_TYPE_NO_RESPONSE");
                // When the permission is missing, the runnable returns without reposting and
                // without calling either callback method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // 缺少蓝牙连接权限时直接返回
                    return;
                }


                // A false return means the write was not queued, and the same packet is retried
                // after delayMillis.
                boolean success = bluetoothGatt.writeCharacteristic(communicationCharacteristic);
                Log.d(TAG, "发送第 " + (offset/20 + 1) + " 包，长度: " + packet.length + "，状态: " + success);

                if (success) {
                    // The offset always advances by 20, so after the short last packet it can pass
                    // totalLength, which is why the completion check uses >=.
                    offset += 20;
                    retryCount = 0;
                    handler.postDelayed(this, delayMillis);
                } else {
                    Log.e(TAG, "发送失败，重试中...");
                    if (retryCount++ < MAX_RETRY) {
                        handler.postDelayed(this, delayMillis);
                    } else {
                        callback.onSendFailed(context.getString(R.string.packet_send_failed, (offset / 20 + 1)));
                    }
                }
            }
        });
    }

    /**
     * Set by sendData and read by onCharacteristicWrite; it holds only one callback, so a second
     * sendData before the first write completes takes over its result.
     */
    private DataSendCallback dataSendCallback;

    /**
     * Sends the whole array as one write with no chunking; success is reported only from
     * onCharacteristicWrite, and a rejected request fails right here.
     */
    public void sendData(byte[] data, DataSendCallback callback) {
        if (bluetoothGatt == null || communicationCharacteristic == null) {
            callback.onSendFailed("未连接设备或未找到通信特征");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            callback.onSendFailed("未连接设备或未找到通信特征");
            return;
        }
        // Stored before the write is issued, so the callback is already in place when
        // onCharacteristicWrite arrives.
        this.dataSendCallback = callback;
        communicationCharacteristic.setValue(data);
        int properties = communicationCharacteristic.getProperties();
        Log.d(TAG, "特征属性: " + properties);
        
        // Write without response is chosen whenever the characteristic supports it; otherwise the
        // write waits for a response.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            communicationCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            Log.d(TAG, "使用WRITE_NO_RESPONSE模式");
        } else {
            communicationCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            Log.d(TAG, "使用WRITE_DEFAULT模式");
        }
        
        if (!bluetoothGatt.writeCharacteristic(communicationCharacteristic)) {
            // dataSendCallback stays set here, so a later write confirmation, such as a packet
            // from a send already in progress, can still reach this callback.
            callback.onSendFailed("写入请求发送失败");
        }
    }

    /**
     * Calls BluetoothGatt's refresh method by reflection on the current connection; if
     * bluetoothGatt is null or the method cannot be found or invoked, the exception is caught and
     * logged.
     */
    public void refreshDeviceCache(BluetoothDevice device) {
        try {
            final Method refreshMethod = bluetoothGatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                boolean success = (boolean) refreshMethod.invoke(bluetoothGatt);
                Log.d(TAG, "设备缓存刷新" + (success ? "成功" : "失败"));
            }
        } catch (Exception e) {
            Log.e(TAG, "刷新设备缓存失败", e);
        }
    }

    /**
     * Does nothing when bluetoothGatt is already null, so a second call has no effect; otherwise
     * it asks the device to stop notifications, then disconnects and closes.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            try {
                if (notificationCharacteristic != null) {
                    BluetoothGattDescriptor descriptor = notificationCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        bluetoothGatt.writeDescriptor(descriptor);
                    }
                }
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            } catch (Exception e) {
                Log.e(TAG, "断开连接异常", e);
            } finally {
                // Runs even if a call above threw, so later sends and the timeout check always see
                // the connection as gone.
                bluetoothGatt = null;
                communicationCharacteristic = null;
                notificationCharacteristic = null;
                // This cancels the connection timeout, pending discovery start and 133 reconnect,
                // but not resendHandler or packet-send handlers.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * May be set or replaced at any time; every use checks it for null, so notifications that
     * arrive before it is set are only logged.
     */
    public void setDeviceStatusCallback(DeviceStatusCallback callback) {
        this.deviceStatusCallback = callback;
    }
}
