/*
 * Exercises SwBLESettings, the CloudBox settings screen, against a simulated box whose EE01
 * characteristic serves JSON status text and records what the app writes. open follows the real
 * entry path. It advertises one box, taps it in a cloud search, checks the connecting dialog and
 * the Intent, builds the settings screen from that Intent, and idles until the first status read.
 * Tests then restage the status with ee01.serve and advance the main looper in five-second steps
 * to see each refresh. Others open the Wi-Fi or IP dialog, fill its fields and read back, through
 * sent, the JSON that reached EE01.
 */
package com.example.printerconfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SwBLESettingsTest {
    /**
     * A full online status: by the expected text, net_status 4 shows as 可上网, link_type 2 as WiFi
     * and ip_mode 1 as 静态IP. Its addresses also prefill the IP dialog.
     */
    private static final String ONLINE = "{\"type\":1,\"net_status\":4,\"link_type\":2,\"ssid\":\"Office\",\"ip_mode\":1,"
            + "\"ip\":\"192.168.1.20\",\"netmask\":\"255.255.255.0\",\"gateway\":\"192.168.1.1\",\"dns\":\"8.8.8.8\"}";
    /**
     * Only type and net_status; net_status 1 renders as 未配置 and nothing follows it.
     */
    private static final String NOT_CONFIGURED = "{\"type\":1,\"net_status\":1}";
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private Peripheral box;
    /**
     * Kept so tests can change what the box serves and read received, the last value the app
     * wrote.
     */
    private Peripheral.Ee01 ee01;

    /** Searches for CloudBox boxes, taps the box and opens its settings as the app does; returns them after the first read. */
    private SwBLESettings open(String... status) {
        Peripheral.bluetoothOn(true);
        box = Peripheral.cloudBox("66:77:88:99:AA:BB", "Box-01");
        box.advertise(-60);
        ee01 = (Peripheral.Ee01) box.characteristic(Peripheral.BOX_CHARACTERISTIC);
        // Each argument is one chunk, handed out in turn on successive reads and starting over
        // after the last.
        ee01.serve(status);
        Intent settings = BLESearchActivityTest.tapFirstRow(
                new Intent(RuntimeEnvironment.getApplication(), BLESearchActivity.class).putExtra("type", "cloud"));
        // The first dialog shown is the search screen's connecting dialog, named after the tapped
        // box.
        assertEquals("正在连接 Box-01...", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        assertEquals(SwBLESettings.class.getName(), settings.getComponent().getClassName());
        SwBLESettings activity = Robolectric.buildActivity(SwBLESettings.class, settings).setup().get();
        main.idleFor(Duration.ofMillis(2000 + 100 + 1000)); // connect after 2 s, services, first read 1 s later
        return activity;
    }

    private static String text(SwBLESettings activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private static AlertDialog openDialog(SwBLESettings activity, int button) {
        activity.findViewById(button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        dialog.<EditText>findViewById(id).setText(text);
    }

    /** Taps the dialog's send button; the dialog hands the click on through the main looper. */
    private void send(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.idle();
    }

    private JSONObject sent() throws JSONException {
        // received stays null until the app writes, so calling this before any send throws.
        return new JSONObject(new String(ee01.received, StandardCharsets.UTF_8));
    }

    @Test
    public void showsBoxStatusAndRefreshesItEveryFiveSeconds() {
        SwBLESettings activity = open(ONLINE);

        assertEquals("已连接设备：Box-01（66:77:88:99:AA:BB）", text(activity, R.id.device_info_text));
        assertEquals("● 联网状态：可上网\n● 连接方式：WiFi\n● WiFi名称：Office\n\nIP配置\nIP模式：静态IP\n"
                + "IP地址：192.168.1.20\n子网掩码：255.255.255.0\n网关：192.168.1.1\nDNS：8.8.8.8",
                text(activity, R.id.network_status_text));
        // Opaque green while the box is online; the not-configured status below turns the title
        // opaque red.
        assertEquals(0xFF00FF00, activity.<TextView>findViewById(R.id.network_status_title).getCurrentTextColor());

        ee01.serve(NOT_CONFIGURED);
        // Five seconds on, the periodic read picks up the newly served status.
        main.idleFor(Duration.ofSeconds(5));
        assertEquals("● 联网状态：未配置\n", text(activity, R.id.network_status_text));
        assertEquals(0xFFFF0000, activity.<TextView>findViewById(R.id.network_status_title).getCurrentTextColor());
    }

    @Test
    public void statusInChunksIsJoinedAndOneThatIsNoStatusIsReported() {
        // Two reads deliver the halves of one object, and the result shows they are joined into
        // one status.
        SwBLESettings activity = open("{\"type\":1,", "\"net_status\":1}");
        assertEquals("● 联网状态：未配置\n", text(activity, R.id.network_status_text));

        byte[] status = "{\"type\":1,\"net_status\":3,\"link_type\":2,\"ssid\":\"办公室\"}".getBytes(StandardCharsets.UTF_8);
        // The split falls inside a multi-byte character, so the correct 办公室 in the result shows
        // the bytes are joined before UTF-8 decoding.
        int split = status.length - 4; // inside 室, the last character
        ee01.serve(Arrays.copyOf(status, split), Arrays.copyOfRange(status, split, status.length));
        main.idleFor(Duration.ofSeconds(5));
        // net_status 3 shows as 已连接, and with no ip_mode the IP section holds only its heading.
        assertEquals("● 联网状态：已连接\n● 连接方式：WiFi\n● WiFi名称：办公室\n\nIP配置\n", text(activity, R.id.network_status_text));

        // An object without net_status must give the parse-failure toast rather than a new status.
        ee01.serve("{\"type\":1}");
        main.idleFor(Duration.ofSeconds(5));
        assertEquals(activity.getString(R.string.parse_status_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void droppedLinkIsClosed() {
        open(ONLINE);
        BluetoothGatt gatt = box.gatt();

        // A drop with status 8 is sent through the app's own callback, and the screen must close
        // that gatt in response.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);

        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void leavingBeforeTheConnectStepDoesNotConnect() {
        Peripheral.bluetoothOn(true);
        box = Peripheral.cloudBox("66:77:88:99:AA:BB", "Box-01");
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), SwBLESettings.class)
                .putExtra("DEVICE_ADDRESS", "66:77:88:99:AA:BB").putExtra("DEVICE_NAME", "Box-01");

        // The whole lifecycle runs before the 2 s connect delay, and the 3 s idle then passes it;
        // no gatt on the device shows the pending connect was dropped.
        Robolectric.buildActivity(SwBLESettings.class, settings).setup().pause().stop().destroy();
        main.idleFor(Duration.ofSeconds(3));

        assertTrue(shadowOf(box.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void wifiDialogSendsSsidAndPassword() throws JSONException {
        SwBLESettings activity = open(ONLINE);
        AlertDialog dialog = openDialog(activity, R.id.btn_wifi_config);
        type(dialog, R.id.et_ssid, "Home");
        type(dialog, R.id.et_password, "secret12");

        send(dialog);

        // Compared as re-serialised text, so key order matters as well as values.
        assertEquals("{\"type\":1,\"ssid\":\"Home\",\"pwd\":\"secret12\",\"ipmode\":0}", sent().toString());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.send_config_success)));
    }

    @Test
    public void wifiDialogRefusesEmptySsid() {
        SwBLESettings activity = open(ONLINE);
        AlertDialog dialog = openDialog(activity, R.id.btn_wifi_config);

        send(dialog);

        assertEquals(activity.getString(R.string.prompt_enter_ssid), ShadowToast.getTextOfLatestToast());
        assertNull(ee01.received);
    }

    @Test
    public void ipDialogStartsFromStatusAndSendsStaticOrDhcp() throws JSONException {
        SwBLESettings activity = open(ONLINE);
        AlertDialog dialog = openDialog(activity, R.id.btn_ip_config);
        // The dialog starts from the last status: ip_mode 1 checks static, and the ONLINE
        // addresses fill the fields.
        assertTrue(dialog.<RadioButton>findViewById(R.id.rb_static).isChecked());
        assertEquals("192.168.1.20", dialog.<EditText>findViewById(R.id.et_ip).getText().toString());
        type(dialog, R.id.et_ip, "192.168.1.30");

        send(dialog);
        assertEquals("{\"type\":2,\"ipmode\":1,\"ip\":\"192.168.1.30\",\"netmask\":\"255.255.255.0\","
                + "\"gateway\":\"192.168.1.1\",\"dns\":\"8.8.8.8\"}", sent().toString());

        dialog = openDialog(activity, R.id.btn_ip_config);
        dialog.<RadioButton>findViewById(R.id.rb_dhcp).performClick();
        send(dialog);
        // DHCP sends only type 2 and ipmode 0, with no address fields.
        assertEquals("{\"type\":2,\"ipmode\":0}", sent().toString());
    }

    @Test
    public void ipDialogRefusesIncompleteOrInvalidStaticAddresses() {
        SwBLESettings activity = open(ONLINE);
        AlertDialog dialog = openDialog(activity, R.id.btn_ip_config);
        // One blank field among the static addresses must be refused as incomplete.
        type(dialog, R.id.et_dns, "");
        send(dialog);
        assertEquals(activity.getString(R.string.prompt_complete_ip_config), ShadowToast.getTextOfLatestToast());

        dialog = openDialog(activity, R.id.btn_ip_config);
        // An octet of 256 is out of range, so the address must be refused as invalid.
        type(dialog, R.id.et_gateway, "192.168.1.256");
        send(dialog);
        assertEquals(activity.getString(R.string.prompt_valid_ip_required), ShadowToast.getTextOfLatestToast());
        // Neither refused dialog wrote anything to EE01.
        assertNull(ee01.received);
    }
}
