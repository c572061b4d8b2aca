/*
 * Connects over BLE to the device whose address and name come in the launching Intent, polls its
 * network status every five seconds, and shows it. Connecting runs in stages on one main-looper
 * Handler: a 2 s "preparing" dialog, then the connect call with an 8 s timeout check, then the
 * connector callback, which clears pending posts and starts the refresh loop. Each status reply is
 * parsed as JSON and kept in currentNetworkStatus, which drives the status text, the title colour
 * and the prefill of the IP dialog. The Wi-Fi and IP dialogs check their input, build JSON of type
 * 1 or 2, and send it as UTF-8 bytes. A successful send triggers an immediate status read.
 */
package com.example.printerconfigure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.printerconfigure.util.BLESWDeviceConnector;
import com.google.android.material.textfield.TextInputEditText;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be started with DEVICE_ADDRESS and may carry DEVICE_NAME; without an address the screen
 * closes as soon as connectToDevice runs.
 */
public class SwBLESettings extends AppCompatActivity {
    private static final String TAG = "SwBLESettings";
    private TextView deviceInfoText;
    private TextView networkStatusText;

    private BLESWDeviceConnector bleConnector;
    private String deviceAddress;
    private String deviceName;
    private Handler handler;

    /**
     * Both progress dialogs are created lazily and reused; the connecting dialog's visibility also
     * serves as the "still connecting" flag for the timeout check.
     */
    private ProgressDialog connectingDialog;
    private ProgressDialog sendingDialog;

    /**
     * Last status reply that parsed as JSON, whatever its type. It is null before the first reply
     * and after onDestroy; the IP dialog then falls back to DHCP defaults.
     */
    private JSONObject currentNetworkStatus;

    // 定时刷新联网状态的Runnable
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The read is started without waiting for the previous one, and the runnable reposts
            // itself regardless of the result, so polling continues until
            // removeCallbacksAndMessages(null) clears the handler.
            readDeviceStatus();
            handler.postDelayed(this, 5000); // 每5秒刷新一次
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sw_blesettings);


        // The connect staging, the timeout check and the refresh loop all post to this single
        // handler, so one removeCallbacksAndMessages(null) cancels all of them together.
        handler = new Handler(Looper.getMainLooper());
        bleConnector = new BLESWDeviceConnector(this);

        // 获取传递的设备信息
        Intent intent = getIntent();
        // May be null when the extra is missing; initViews still formats it into the info text,
        // and connectToDevice then finishes the screen.
        deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        deviceName = intent.getStringExtra("DEVICE_NAME");

        // The views are bound before connecting so that later callbacks and the refresh loop
        // always find networkStatusText set.
        initViews();
        connectToDevice();
    }

    private void initViews() {
        deviceInfoText = findViewById(R.id.device_info_text);
        networkStatusText = findViewById(R.id.network_status_text);

        // 设置设备信息
        deviceInfoText.setText(String.format(getString(R.string.connected_device_info),
                deviceName != null ? deviceName : getString(R.string.unknown_device2),
                deviceAddress));

        // 设置按钮点击事件
        findViewById(R.id.btn_wifi_config).setOnClickListener(v -> showWifiConfigDialog());
        findViewById(R.id.btn_ip_config).setOnClickListener(v -> showIpConfigDialog());
    }

    /**
     * Tapping Send closes the dialog even when the SSID is empty; the toast appears and nothing is
     * sent. The password is trimmed and may be empty, in which case an empty pwd is sent.
     */
    private void showWifiConfigDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.wifi_config_title));

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_wifi_config, null);
        builder.setView(dialogView);

        TextInputEditText etSsid = dialogView.findViewById(R.id.et_ssid);
        TextInputEditText etPassword = dialogView.findViewById(R.id.et_password);

        builder.setPositiveButton(getString(R.string.send), (dialog, which) -> {
            String ssid = etSsid.getText().toString().trim();
            String password = etPassword.getText().toString().trim();

            if (ssid.isEmpty()) {
                Toast.makeText(this, getString(R.string.prompt_enter_ssid), Toast.LENGTH_SHORT).show();
                return;
            }

            sendWifiConfig(ssid, password);
        });

        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    // 显示IP配置对话框
    private void showIpConfigDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ip_config_title));

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ip_config, null);
        builder.setView(dialogView);

        // Prefill comes only from the last polled status. If no status has arrived yet, or it
        // lacks ip_mode, the dialog opens in DHCP mode with all four fields disabled.
        RadioGroup rgIpMode = dialogView.findViewById(R.id.rg_ip_mode);
        TextInputEditText etIp = dialogView.findViewById(R.id.et_ip);
        TextInputEditText etNetmask = dialogView.findViewById(R.id.et_netmask);
        TextInputEditText etGateway = dialogView.findViewById(R.id.et_gateway);
        TextInputEditText etDns = dialogView.findViewById(R.id.et_dns);

        // 调试：打印当前网络状态数据
        Log.d(TAG, "当前网络状态: " + (currentNetworkStatus != null ? currentNetworkStatus.toString() : "null"));

        // 从currentNetworkStatus中填充现有IP配置
        if (currentNetworkStatus != null && currentNetworkStatus.has("ip_mode")) {
            try {
                // getInt throws if ip_mode is not numeric. In that case the catch only logs,
                // leaving the radio group unchecked and the fields in their layout default state.
                // An ip_mode of 1 selects static; any other number, such as 0 or 2, selects DHCP.
                int ipMode = currentNetworkStatus.getInt("ip_mode");
                if (ipMode == 1) {
                    rgIpMode.check(R.id.rb_static);
                } else {
                    rgIpMode.check(R.id.rb_dhcp);
                }
                etIp.setText(currentNetworkStatus.optString("ip", ""));
                etNetmask.setText(currentNetworkStatus.optString("netmask", ""));
                etGateway.setText(currentNetworkStatus.optString("gateway", ""));
                etDns.setText(currentNetworkStatus.optString("dns", ""));

                // 设置字段启用状态
                boolean staticMode = (ipMode == 1);
                etIp.setEnabled(staticMode);
                etNetmask.setEnabled(staticMode);
                etGateway.setEnabled(staticMode);
                etDns.setEnabled(staticMode);
            } catch (JSONException e) {
                Log.e(TAG, "解析IP配置失败", e);
            }
        } else {
            // 默认设置为DHCP模式，禁用静态IP输入
            rgIpMode.check(R.id.rb_dhcp);
            etIp.setEnabled(false);
            etNetmask.setEnabled(false);
            etGateway.setEnabled(false);
            etDns.setEnabled(false);
        }

        // 设置单选按钮监听器，动态启用/禁用输入字段
        rgIpMode.setOnCheckedChangeListener((group, checkedId) -> {
            boolean isStatic = (checkedId == R.id.rb_static);
            etIp.setEnabled(isStatic);
            etNetmask.setEnabled(isStatic);
            etGateway.setEnabled(isStatic);
            etDns.setEnabled(isStatic);
        });

        builder.setPositiveButton(getString(R.string.send), (dialog, which) -> {
            // In DHCP mode the four fields are read but neither checked nor sent, because
            // sendIpConfig drops them when isStatic is false.
            boolean isStatic = rgIpMode.getCheckedRadioButtonId() == R.id.rb_static;
            String ip = etIp.getText().toString().trim();
            String netmask = etNetmask.getText().toString().trim();
            String gateway = etGateway.getText().toString().trim();
            String dns = etDns.getText().toString().trim();

            if (isStatic) {
                if (ip.isEmpty() || netmask.isEmpty() || gateway.isEmpty() || dns.isEmpty()) {
                    Toast.makeText(this, getString(R.string.prompt_complete_ip_config), Toast.LENGTH_SHORT).show();
                    return;
                }
                // 验证IP格式
                if (!isValidIpAddress(ip) || !isValidIpAddress(netmask) || !isValidIpAddress(gateway) || !isValidIpAddress(dns)) {
                    Toast.makeText(this, getString(R.string.prompt_valid_ip_required), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // 构建JSON并发送
            sendIpConfig(isStatic, ip, netmask, gateway, dns);
        });

        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }




    /**
     * Timeline from the call: at 0 s the preparing dialog appears; at 2 s the message changes and
     * the connect request starts; at 10 s, if the dialog is still showing, the connection is
     * treated as timed out and the screen finishes.
     */
    private void connectToDevice() {
        if (deviceAddress == null) {
            Toast.makeText(this, getString(R.string.invalid_device_address), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);

        // 第一阶段：显示准备连接对话框
        showConnectingDialog(getString(R.string.preparing_connection));

        // 准备连接阶段（2秒）
        handler.postDelayed(() -> {
            runOnUiThread(() -> {
                if (connectingDialog != null) {
                    connectingDialog.setMessage(getString(R.string.connecting_device2));
                }
            });

            // 设置超时检查
            handler.postDelayed(() -> {
                // This check is posted 2 s after the start, so it fires 10 s after connectToDevice
                // was called. A success or failure callback that arrives first removes it with the
                // handler clear.
                if (bleConnector != null) {
                    // 检查连接状态，如果还在连接中则视为超时
                    runOnUiThread(() -> {
                        if (connectingDialog != null && connectingDialog.isShowing()) {
                            dismissConnectingDialog();
                            Toast.makeText(this, getString(R.string.connection_timeout2), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }, 8000); // 8秒超时

            // 第二阶段：实际连接设备
            bleConnector.connectToDevice(device, new BLESWDeviceConnector.ConnectionCallback() {
                @Override
                public void onConnectionSuccess(BluetoothDevice device) {
                    // This clears every pending post on the shared handler, not only the timeout.
                    // The refresh loop is posted afterwards, inside the UI-thread block, so it
                    // survives; the first read happens 1 s after the connection.
                    handler.removeCallbacksAndMessages(null); // 清除超时检查
                    runOnUiThread(() -> {
                        dismissConnectingDialog();
                        Toast.makeText(SwBLESettings.this, getString(R.string.connection_success2), Toast.LENGTH_SHORT).show();
                        // 开始定时读取状态
                        handler.postDelayed(refreshRunnable, 1000); // 连接成功后1秒开始读取
                    });
                }

                @Override
                public void onConnectionFailed(String error) {
                    // Failure finishes the screen; the connector is then disconnected in
                    // onDestroy.
                    handler.removeCallbacksAndMessages(null); // 清除超时检查
                    runOnUiThread(() -> {
                        dismissConnectingDialog();
                        Toast.makeText(SwBLESettings.this, getString(R.string.connection_failed2, error), Toast.LENGTH_SHORT).show();
                        finish();
                    });
                }
            });
        }, 2000); // 2秒准备连接时间
    }

    private void readDeviceStatus() {
        // Success hands the raw reply to updateNetworkStatusUI. Failure only shows a toast, so
        // with the 5 s loop a device that keeps failing produces a toast on every cycle.
        bleConnector.readData(new BLESWDeviceConnector.DataReadCallback() {
            @Override
            public void onReadSuccess(String result) {
                Log.d(TAG, "读取成功: " + result);
                updateNetworkStatusUI(result);
            }

            @Override
            public void onReadFailed(String error) {
                Log.e(TAG, "读取失败: " + error);
                runOnUiThread(() -> Toast.makeText(SwBLESettings.this, getString(R.string.read_status_failed, error), Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void updateNetworkStatusUI(String jsonData) {
        try {
            JSONObject json = new JSONObject(jsonData);
            // The reply is stored before its type is checked, so a parsed reply of any type
            // replaces the data the IP dialog prefills from.
            currentNetworkStatus = json; // 存储JSON到全局变量

            // Only type 1 replies change the displayed text and colour. A reply without a numeric
            // type or net_status throws into the catch, which shows the parse-failure toast.
            if (json.getInt("type") == 1) { // 联网状态
                int netStatus = json.getInt("net_status");
                String statusText = buildNetworkStatusText(json, netStatus);

                runOnUiThread(() -> {
                    networkStatusText.setText(statusText);
                    updateStatusColor(netStatus);
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析网络状态失败", e);
            runOnUiThread(() -> Toast.makeText(SwBLESettings.this, getString(R.string.parse_status_failed), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Statuses of 2 or more, which includes "not connected" and unknown values above 4, add the
     * link and IP lines; a status of 1 or below shows only the first line. For example, net_status
     * 3 with link_type 2, ssid "Home" and ip_mode 0 gives the status, Wi-Fi type and name lines, a
     * blank line, the header, the dynamic-IP mode line, then whichever of ip, netmask, gateway and
     * dns are present.
     */
    private String buildNetworkStatusText(JSONObject json, int netStatus) throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("● ").append(getString(R.string.network_status,getNetworkStatusString(netStatus))).append("\n");

        if (netStatus >= 2) { // 已连接状态
            // The SSID line is nested under link_type, so a reply that has ssid but no link_type
            // shows no Wi-Fi name.
            if (json.has("link_type")) {
                int linkType = json.getInt("link_type");
                sb.append("● ").append(getString(R.string.connection_type,getLinkTypeString(linkType))).append("\n");

                if (json.has("ssid")) {
                    sb.append("● ").append(getString(R.string.wifi_name,json.getString("ssid"))).append("\n");
                }
            }
        }

        if (netStatus >= 2) { // 已连接状态显示IP配置
            sb.append("\n").append(getString(R.string.ip_config_header)).append("\n");

            if (json.has("ip_mode")) {
                int ipMode = json.getInt("ip_mode");
                String modeText = getString(ipMode == 1 ? R.string.static_ip : R.string.dynamic_ip);
                sb.append(getString(R.string.ip_mode_label, modeText)).append("\n");
            }

            if (json.has("ip")) {
                sb.append(getString(R.string.ip_address_label,json.getString("ip"))).append("\n");
            }

            if (json.has("netmask")) {
                sb.append(getString(R.string.subnet_mask_label,json.getString("netmask"))).append("\n");
            }

            if (json.has("gateway")) {
                sb.append(getString(R.string.gateway_label,json.getString("gateway"))).append("\n");
            }

            if (json.has("dns")) {
                // DNS is the last possible line and gets no trailing newline.
                sb.append(getString(R.string.dns_label,json.getString("dns")));
            }
        }

        return sb.toString();
    }

    /**
     * Colours the separate title view, not the status text itself. Codes 1 to 4 map to red,
     * yellow, blue and green; any other value, including 0 or 5, maps to gray.
     */
    private void updateStatusColor(int netStatus) {
        TextView header = findViewById(R.id.network_status_title);
        int color;
        switch (netStatus) {
            case 1: // 未配置
                color = Color.RED; // 红色
                break;
            case 2: // 未连接
                color = Color.YELLOW; // 黄色
                break;
            case 3: // 已连接
                color = Color.BLUE; // 蓝色
                break;
            case 4: // 可上网
                color = Color.GREEN; // 绿色
                break;
            default:
                color = Color.GRAY; // 灰色
        }
        header.setTextColor(color);
    }

    private String getNetworkStatusString(int status) {
        switch (status) {
            case 1: return getString(R.string.not_configured);
            case 2: return getString(R.string.not_connected);
            case 3: return getString(R.string.connected);
            case 4: return getString(R.string.internet_available);
            default: return getString(R.string.unknown_status);
        }
    }

    /**
     * Unknown link types fall back to the Ethernet label, the same as code 1.
     */
    private String getLinkTypeString(int linkType) {
        switch (linkType) {
            case 1: return getString(R.string.ethernet);
            case 2: return getString(R.string.wifi);
            case 3: return getString(R.string.cellular);
            default: return getString(R.string.ethernet);
        }
    }

    /**
     * Builds a type 1 request whose ipmode is always 0. The outgoing key is ipmode, while status
     * replies are read with the key ip_mode.
     */
    private void sendWifiConfig(String ssid, String password) {
        try {
            JSONObject config = new JSONObject();
            config.put("type", 1);
            config.put("ssid", ssid);
            config.put("pwd", password);
            config.put("ipmode", 0);

            sendJsonData(config);
        } catch (JSONException e) {
            Log.e(TAG, "创建JSON失败", e);
            Toast.makeText(this, getString(R.string.create_json_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendIpConfig(boolean isStatic, String ip, String netmask, String gateway, String dns) {
        try {
            JSONObject config = new JSONObject();
            config.put("type", 2);
            config.put("ipmode", isStatic ? 1 : 0);

            if (isStatic) {
                config.put("ip", ip);
                config.put("netmask", netmask);
                config.put("gateway", gateway);
                config.put("dns", dns);
            }
            System.out.println(config);

            sendJsonData(config);
        } catch (JSONException e) {
            Log.e(TAG, "创建JSON失败", e);
            Toast.makeText(this, getString(R.string.create_json_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isValidIpAddress(String ip) {
        String ipPattern = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
        return ip.matches(ipPattern);
    }

    /**
     * The dialog cannot be cancelled by the user, so it stays up until the connector reports
     * success or failure. Success starts an extra status read that refreshes both the display and
     * currentNetworkStatus.
     */
    private void sendJsonData(JSONObject json) {
        String jsonString = json.toString();


        showSendingDialog(getString(R.string.sending_configuration));

        bleConnector.sendData(jsonString.getBytes(StandardCharsets.UTF_8), new BLESWDeviceConnector.DataSendCallback() {
            @Override
            public void onSendSuccess() {
                runOnUiThread(() -> {
                    dismissSendingDialog();
                    Toast.makeText(SwBLESettings.this, getString(R.string.send_config_success), Toast.LENGTH_SHORT).show();
                    // 发送成功后立即读取一次状态
                    readDeviceStatus();
                });
            }

            @Override
            public void onSendFailed(String error) {
                runOnUiThread(() -> {
                    dismissSendingDialog();
                    Toast.makeText(SwBLESettings.this, getString(R.string.send_config_failed, error), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * The same dialog instance is reused for every stage and only its message changes;
     * setCancelable(false) means only dismissConnectingDialog closes it.
     */
    private void showConnectingDialog(String message) {
        if (connectingDialog == null) {
            connectingDialog = new ProgressDialog(this);
            connectingDialog.setCancelable(false);
        }
        connectingDialog.setMessage(message);
        connectingDialog.show();
    }

    private void dismissConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    /**
     * Uses the same lazy, non-cancelable pattern as the connecting dialog, kept as a separate
     * instance so sending never touches the connecting dialog's visibility flag.
     */
    private void showSendingDialog(String message) {
        if (sendingDialog == null) {
            sendingDialog = new ProgressDialog(this);
            sendingDialog.setCancelable(false);
        }
        sendingDialog.setMessage(message);
        sendingDialog.show();
    }

    private void dismissSendingDialog() {
        if (sendingDialog != null && sendingDialog.isShowing()) {
            sendingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing this makes any IP dialog opened later fall back to DHCP defaults.
        currentNetworkStatus = null;//清空实例对象
        // Stops the 5 s refresh and any connect step still queued, so nothing runs once this
        // screen is gone.
        handler.removeCallbacksAndMessages(null);
        if (bleConnector != null) {
            bleConnector.disconnect();
        }
        dismissConnectingDialog();
        dismissSendingDialog();
    }

    @Override
    public void onBackPressed() {
        // Disconnects before the default back handling finishes the screen; onDestroy then calls
        // disconnect again.
        if (bleConnector != null) {
            bleConnector.disconnect();
        }
        super.onBackPressed();
    }
}
