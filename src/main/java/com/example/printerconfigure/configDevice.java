/*
 * Sends Wi-Fi credentials to a BLE device as a framed byte packet, then waits for the device to
 * report a status. onCreate reads the icon type, tip text, target BluetoothDevice, ssid and
 * password from the Intent. It starts connectAndSendData only when a device arrived and, on
 * Android 12+, BLUETOOTH_CONNECT is granted. That method registers the status callback, arms a 30
 * s timeout, and 3 s later connects, sends the packet and hands the device's MAC address to
 * BLEReconnectManager. A nonzero status leads to Result, while the timeout shows an alert and
 * returns to input_wifi; status and error callbacks cancel the timeout through the shared
 * timeoutHandler.
 */
package com.example.printerconfigure;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.printerconfigure.util.BLEDeviceConnector;
import com.example.printerconfigure.util.BLEReconnectManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class configDevice extends AppCompatActivity {

    // 蓝牙设备连接管理器
    private BLEDeviceConnector deviceConnector;
    /**
     * Wraps the same deviceConnector, so the reconnect after sending and the status callback
     * registered on that connector belong to one connection object.
     */
    private BLEReconnectManager reconnectManager;
    private ImageView bleIcon;
    private TextView bleTips;
    private BluetoothDevice targetDevice; // 存储接收到的蓝牙设备对象
    private String ssid;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_device);

        // 初始化UI组件
        bleIcon = findViewById(R.id.ble_icon);
        bleTips = findViewById(R.id.ble_tips);

        // 获取传递的数据（图标类型、提示文本、蓝牙设备等）
        String iconType = getIntent().getStringExtra("type"); // "ap" 或其他（默认蓝牙图标）
        String tipsText = getIntent().getStringExtra("text");
        // 获取传递的BluetoothDevice对象
        targetDevice = getIntent().getParcelableExtra("device");
        //获取wifi名与密码
        ssid=getIntent().getStringExtra("ssid");
        password=getIntent().getStringExtra("password");

        // 设置图标
        if (iconType != null) {
            if (iconType.equals("ap")) {
                bleIcon.setImageResource(R.drawable.ic_wifi);
            } else {
                bleIcon.setImageResource(R.drawable.ic_ble);
            }
        }

        // 设置提示文本
        if (tipsText != null) {
            bleTips.setText(tipsText);
        }

        // 初始化BLEDeviceConnector
        deviceConnector = new BLEDeviceConnector(getApplicationContext());
        reconnectManager = new BLEReconnectManager(this,deviceConnector);

        // 检查是否获取到设备对象，获取到则执行连接
        if (targetDevice != null) {
            // 检查蓝牙权限（Android 12+）
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED) {
                connectAndSendData();
            } else {
                updateTipsText(getString(R.string.please_grant_bluetooth_permission));
            }
        } else {
            updateTipsText(getString(R.string.failed_to_get_device_object));
        }
    }

    // 连接设备并发送数据
    private void connectAndSendData() {
        updateTipsText(getString(R.string.connecting_device));
        // 用于设备响应超时计时的Handler
        Handler timeoutHandler = new Handler();
        // 注册设备状态回调
        deviceConnector.setDeviceStatusCallback(new BLEDeviceConnector.DeviceStatusCallback() {
            @Override
            public void onDeviceStatus(int status, String message) {
                // Status 0 shows the device's message and cancels the timeout but stays on this
                // screen. Any other status counts as success. The handler is cleared before the
                // jump to Result is posted, so the jump is not removed with the timeout.
                if(status == 0) {
                    updateTipsText(message);
                    timeoutHandler.removeCallbacksAndMessages(null);
                } else {
                    updateTipsText(getString(R.string.configuration_successful));
                //移除handler计时
                    timeoutHandler.removeCallbacksAndMessages(null);
                    Log.d("BLE", "状态更新: " + status + " - " + message);
                // 1秒后打开Result页面
                    timeoutHandler.postDelayed(() -> {
                        // 检查Activity是否有效（避免已销毁时执行跳转）
                        if (!isFinishing() && !isDestroyed()) {
                            Intent intent = new Intent(configDevice.this, Result.class);
                            intent.putExtra("ssid",ssid);
                            startActivity(intent);
                            finish();
                        }
                    }, 1000);

                // 配网结束后主动断开连接以释放资源
                    deviceConnector.disconnect();
                }
            }

            @Override
            public void onError(String errorMsg) {
                // 错误处理
                timeoutHandler.removeCallbacksAndMessages(null);
                // An error cancels the timeout, so it is shown in the tips instead.
                Log.e("BLE", "错误: " + errorMsg);
                updateTipsText(errorMsg);

            }

        });
        // Fires 30 s after connectAndSendData runs, unless a status or error callback cleared it
        // first. It shows a non-cancelable alert, disconnects, and after 2 s closes the alert and
        // returns to input_wifi.
        timeoutHandler.postDelayed(() -> {
            // 检查Activity是否有效（避免跳转后重复执行）
            if (!isFinishing() && !isDestroyed()) {
                Log.w("BLE", "60秒未收到设备状态更新！");
                updateTipsText(getString(R.string.device_response_timeout));
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.alert_title))
                        .setMessage(getString(R.string.alert_message_device_no_response))
                        .setCancelable(false) // 禁止点击外部取消
                        .create(); // 创建对话框实例（需要dismiss，因此使用create()）
                // 显示提示框
                dialog.show();
                // 使用主线程Handler延迟2秒关闭提示框并跳转
                final Handler dismissHandler = new Handler(Looper.getMainLooper());
                // Uses a separate handler, so clearing timeoutHandler afterwards does not cancel
                // this dismiss and return.
                dismissHandler.postDelayed(() -> {
                    // 检查对话框是否仍在显示
                    if (dialog.isShowing()) {
                        dialog.dismiss(); // 关闭提示框
                    }
                    // 跳转到input_wifi页面
                    Intent intent = new Intent(this, input_wifi.class);
                    // CLEAR_TOP removes any activities above an existing input_wifi, and
                    // SINGLE_TOP reuses that instance instead of creating another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // 避免多次创建页面
                    startActivity(intent);
                    finish(); // 关闭当前页面，避免返回回退到超时界面
                }, 2000);

                // 断开蓝牙连接
                 deviceConnector.disconnect();
            }
        }, 30 * 1000); // 30秒 = 30 * 1000毫秒


        // 延迟3秒后连接设备
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Connecting starts 3 s after this method runs, unless the screen was left first.
                // The send, then the reconnect by MAC address, follow only after a successful
                // connection.
                if (isFinishing() || isDestroyed()) return;
                deviceConnector.connectToDevice(targetDevice, new BLEDeviceConnector.ConnectionCallback() {
                    @Override
                    public void onConnectionSuccess(BluetoothDevice device) {
                        updateTipsText(getString(R.string.sending_config_info));
                        System.out.println(ssid);
                        // The packet is built only after a successful connection, from the ssid
                        // and password read in onCreate.
                        byte[] wifiConfigData = buildWifiConfigData(ssid, password);
                        // 发送数据
                        deviceConnector.sendLongDataInPackets(wifiConfigData, 100, new BLEDeviceConnector.DataSendCallback() {
                            @Override
                            public void onSendSuccess() {
                                // The MAC address comes from the connected device passed to the
                                // callback, and the reconnect manager reconnects by that address.
                                String macAddress = device.getAddress();
                                System.out.println(macAddress);
                                // 发送完成后重新连接设备
                                reconnectManager.reconnectAndSend(macAddress);
                            }

                            @Override
                            public void onSendFailed(String errorMsg) {
                                // A send failure does not clear timeoutHandler, so the 30 s
                                // timeout still fires later and returns to input_wifi.
                                updateTipsText(getString(R.string.send_failed, errorMsg));
                            }
                        });
                    }
                    @Override
                    public void onConnectionFailed(String errorMsg) {
                        // A connection failure likewise leaves the timeout armed.
                        updateTipsText(errorMsg);
                    }
                });
            }
        }, 3000); // 延迟 3000 毫秒（3秒）
    }

    /**
     * Layout: the 4-byte header, the SSID in UTF-8, 0x00, 0x09, the password in UTF-8, 0x00. For
     * example, SSID "AB" with password "12" gives 4+2+1+1+2+1 = 11 bytes. A null or empty field
     * contributes only its 0x00 terminator, and non-ASCII characters take several bytes each, such
     * as 3 for 家.
     */
    private byte[] buildWifiConfigData(String ssid, String password) {
        try {
            // 1. 创建字节数组输出流，用于拼接数据
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // 2. 写入包头：0x1F 0x13 0x14 0x10（直接使用字节值）
            byte[] packetHeader = new byte[] {
                    0x1F,  // 包头第一个字节
                    0x13,  // 包头第二个字节
                    0x14,  // 包头第三个字节
                    0x10   // 包头第四个字节
            };
            outputStream.write(packetHeader);

            // 3. 写入SSID（Wi-Fi名称）
            if (ssid != null && !ssid.isEmpty()) {
                // 将SSID字符串转换为UTF-8字节数组（支持中文等非ASCII字符）
                byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
                outputStream.write(ssidBytes);
            }
            // SSID结束标志：0x00
            outputStream.write(0x00);

            // 4. 写入密码段控制字节：0x09
            outputStream.write(0x09);

            // 5. 写入密码（Wi-Fi密码，UTF-8编码）
            if (password != null && !password.isEmpty()) {
                byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
                outputStream.write(passwordBytes);
            }
            // 密码结束标志：0x00
            outputStream.write(0x00);

            // 6. 转换为字节数组并返回
            return outputStream.toByteArray();

        } catch (IOException e) {
            // write(byte[]) is declared to throw IOException, hence this catch; on failure the
            // empty array is what gets sent.
            e.printStackTrace();
            // 失败时返回空数组
            return new byte[0];
        }
    }

    // 更新提示文本
    public void updateTipsText(String newText) {
        // Connector callbacks may arrive off the main thread, so text changes are always posted to
        // the UI thread.
        runOnUiThread(() -> bleTips.setText(newText));
    }

    // Activity结束时断开连接
    @Override
    protected void onPause() {
        super.onPause();
        // 仅当Activity真正结束时断开
        if (isFinishing()) {
            if (deviceConnector != null) {
                deviceConnector.disconnect();
            }
        }
    }
}
