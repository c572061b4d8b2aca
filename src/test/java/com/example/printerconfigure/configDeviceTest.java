/*
 * Exercises configDevice, which sends a Wi-Fi frame to a printer over BLE, together with Result
 * and BLEReconnectManager, against a printer played by Peripheral. A test reaches configDevice
 * either by tapping a row in a printer search, carrying the extras as input_wifi does, or through
 * open on a device directly. configure follows the expected timeline: connect, the frame in
 * packets of at most 20 bytes, then a fresh connection that writes 1F 13 14 00. Notifications on
 * fec8 then drive the status text. Other tests cover Android 11 permissions, leaving mid-send, a
 * dropped link, refused writes, a silent printer's timeout and a missing permission or device.
 */
package com.example.printerconfigure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.example.printerconfigure.util.BLEDeviceConnector;
import com.example.printerconfigure.util.BLEReconnectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class configDeviceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Shares the frame's first three bytes, 1F 13 14; the frame's header ends in 10 where this
     * ends in 00.
     */
    private static final byte[] RESEND = {0x1F, 0x13, 0x14, 0x00};
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    /** Searches for printers with the Wi-Fi details, as input_wifi hands them on, and taps the first row. */
    private static Intent tapPrinterRow() {
        // Reuses BLESearchActivityTest.tapFirstRow with type "ble" and the same ssid and password
        // extras input_wifi sends.
        return BLESearchActivityTest.tapFirstRow(new Intent(RuntimeEnvironment.getApplication(), BLESearchActivity.class)
                .putExtra("type", "ble").putExtra("ssid", "MyWiFi").putExtra("password", "12345678"));
    }

    /** Opens configDevice straight on the given device with the Wi-Fi details. */
    private static ActivityController<configDevice> open(BluetoothDevice device) {
        // The BluetoothDevice itself goes in the "device" extra, skipping the search.
        Intent config = new Intent(RuntimeEnvironment.getApplication(), configDevice.class)
                .putExtra("device", device).putExtra("ssid", "MyWiFi").putExtra("password", "12345678");
        // Returns the controller so a test can later finish or pause the activity.
        return Robolectric.buildActivity(configDevice.class, config).setup();
    }

    private static String tips(configDevice activity) {
        return activity.<TextView>findViewById(R.id.ble_tips).getText().toString();
    }

    /** Connects, sends the frame and lets the reconnect send 1F 13 14 00; returns the frame's packets joined. */
    private byte[] configure(Peripheral printer) {
        main.idleFor(Duration.ofMillis(3100)); // connect after 3 s, services 100 ms later, first packet
        // Held to tell it apart from the connection the resend opens later.
        BluetoothGatt first = printer.gatt();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] packet;
        do { // a packet every 100 ms, the last one short
            // Reads the newest write once per tick, so each pass takes one packet. For MyWiFi and
            // 12345678 the frame is 4+6+2+8+1 = 21 bytes, giving packets of 20 and 1, and the loop
            // ends on the 1.
            packet = shadowOf(first).getLatestWrittenBytes();
            assertTrue(packet.length <= 20);
            frame.writeBytes(packet);
            main.idleFor(Duration.ofMillis(100));
        } while (packet.length == 20);
        main.idleFor(Duration.ofMillis(6000 + 3000 + 100)); // scan after 6 s, connect 3 s later, services
        // A different gatt shows the resend travels over a new connection, not the first one.
        assertNotSame(first, printer.gatt());
        assertArrayEquals(RESEND, printer.written());
        return frame.toByteArray();
    }

    @Test
    public void printerJoinsWifiAndResultShowsSsid() {
        Peripheral.bluetoothOn(true);
        Peripheral printer = Peripheral.printer(ADDRESS, "ZYBT-01");
        printer.advertise(-40);

        Intent config = tapPrinterRow();
        assertEquals(configDevice.class.getName(), config.getComponent().getClassName());
        configDevice activity = Robolectric.buildActivity(configDevice.class, config).setup().get();
        byte[] frame = configure(printer);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Expected layout: header 1F 13 14 10, the SSID bytes, 00 09, the password bytes, then a
        // closing 00.
        expected.writeBytes(new byte[]{0x1F, 0x13, 0x14, 0x10});
        expected.writeBytes("MyWiFi".getBytes(StandardCharsets.UTF_8));
        expected.writeBytes(new byte[]{0x00, 0x09});
        expected.writeBytes("12345678".getBytes(StandardCharsets.UTF_8));
        expected.write(0x00);
        assertArrayEquals(expected.toByteArray(), frame);

        // Status 01 on fec8 must show success at once; the Result screen starts one second later.
        printer.notify(Peripheral.PRINTER_NOTIFY, (byte) 0x01);
        assertEquals(activity.getString(R.string.configuration_successful), tips(activity));
        main.idleFor(Duration.ofSeconds(1));
        Intent resultIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Result.class.getName(), resultIntent.getComponent().getClassName());

        Result result = Robolectric.buildActivity(Result.class, resultIntent).setup().get();
        // Result shows the SSID after "Ssid:", and its next button finishes it.
        assertEquals("Ssid:MyWiFi", result.<TextView>findViewById(R.id.result_text).getText().toString());
        result.findViewById(R.id.next_button).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void firstConnectingStatusResendsAndAnUnknownStatusIsShown() {
        Peripheral.bluetoothOn(true);
        Peripheral printer = Peripheral.printer(ADDRESS, "ZYBT-01");
        printer.advertise(-40);
        configDevice activity = Robolectric.buildActivity(configDevice.class, tapPrinterRow()).setup().get();
        configure(printer);
        // Remembered so a later write can be told apart by identity.
        byte[] lastWrite = printer.written();

        printer.notify(Peripheral.PRINTER_NOTIFY, (byte) 0x00);

        assertEquals(activity.getString(R.string.device_connecting_router_retry), tips(activity));
        main.idleFor(Duration.ofSeconds(5));
        // assertNotSame compares array identity, so it passes for a newly written copy of the same
        // bytes; together with the next assertion, 00 makes the printer get RESEND again within 5
        // s.
        assertNotSame(lastWrite, printer.written());
        assertArrayEquals(RESEND, printer.written());

        // An unlisted code is formatted into unknown_status_code, here with 5.
        printer.notify(Peripheral.PRINTER_NOTIFY, (byte) 0x05);
        assertEquals(activity.getString(R.string.unknown_status_code, 5), tips(activity));
    }

    @Test
    public void androidElevenConnectsWithoutTheConnectPermission() {
        // API 30 predates the BLUETOOTH_CONNECT runtime permission, so with no permissions granted
        // the frame header must still be written.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        Peripheral.bluetoothOn(false);
        Peripheral printer = Peripheral.printer(ADDRESS, "ZYBT-01");
        open(printer.device);

        main.idleFor(Duration.ofMillis(3100));

        assertArrayEquals(new byte[]{0x1F, 0x13, 0x14, 0x10}, Arrays.copyOf(printer.written(), 4));
    }

    @Test
    public void leavingMidSendEndsTheSend() {
        Peripheral.bluetoothOn(true);
        Peripheral printer = Peripheral.printer(ADDRESS, "ZYBT-01");
        ActivityController<configDevice> controller = open(printer.device);
        main.idleFor(Duration.ofMillis(3100)); // the first of two packets

        // Finishing and pausing between packets must end the send, and the next packet's turn
        // reports send_failed with the not-connected message.
        controller.get().finish();
        controller.pause();
        main.idleFor(Duration.ofMillis(100));

        assertEquals(controller.get().getString(R.string.send_failed, controller.get().getString(
                R.string.device_not_connected_or_communication_characteristic_not_found)), tips(controller.get()));
    }

    @Test
    public void droppedConnectionIsClosed() {
        Peripheral.bluetoothOn(true);
        // A plain remote device with no Peripheral behind it; only the gatt the app opens matters
        // here.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        open(device);
        main.idleFor(Duration.ofSeconds(3));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);

        // Disconnect with status 8 through the app's callback must close that gatt.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);

        assertTrue(shadowOf(gatt).isClosed());
    }

    /** Reconnects to the printer with its own connector; returns what its callback heard in the given time. */
    private List<String> reconnect(Peripheral printer, long millis) {
        Context app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        // A manager built straight on the application context, so no activity is involved.
        BLEReconnectManager manager = new BLEReconnectManager(app, new BLEDeviceConnector(app));
        manager.setReconnectCallback(new BLEReconnectManager.ReconnectCallback() {
            @Override
            public void onReconnectSuccess() {
                heard.add("success");
            }

            @Override
            public void onReconnectFailed(String error) {
                heard.add(error);
            }
        });
        manager.reconnectAndSend(printer.device.getAddress());
        main.idleFor(Duration.ofMillis(millis));
        return heard;
    }

    @Test
    public void reconnectReportsItsSuccessOrAFailedSend() {
        Peripheral.bluetoothOn(true);
        Peripheral printer = Peripheral.printer(ADDRESS, "ZYBT-01");
        printer.advertise(-40);

        // scan after 6 s, connect 3 s later, services, the command, success one delay later
        assertEquals(List.of("success"), reconnect(printer, 6000 + 3000 + 100 + 100));
        // Takes effect from the next connection, because the interceptor reads refuseWrites as
        // each gatt connects.
        printer.refuseWrites = true;
        assertEquals(List.of(RuntimeEnvironment.getApplication().getString(R.string.packet_send_failed, 1)),
                reconnect(printer, 6000 + 3000 + 100 + 3 * 100));
    }

    @Test
    public void refusedWriteShowsSendFailure() {
        Peripheral.bluetoothOn(true);
        Peripheral printer = Peripheral.printer(ADDRESS, "ZYBT-01");
        // Set before open, so the very first connection refuses writes.
        printer.refuseWrites = true;
        configDevice activity = open(printer.device).get();

        main.idleFor(Duration.ofMillis(3100 + 3 * 100)); // the first packet, then three retries

        assertEquals(activity.getString(R.string.send_failed, activity.getString(R.string.packet_send_failed, 1)), tips(activity));
    }

    @Test
    public void silentPrinterTimesOutBackToInputWifi() {
        Peripheral.bluetoothOn(true);
        // Nothing answers at this address, so after 30 s the timeout text and an alert must show;
        // 2 s later the app returns to input_wifi and finishes.
        configDevice activity = open(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).get();

        main.idleFor(Duration.ofSeconds(30));

        assertEquals(activity.getString(R.string.device_response_timeout), tips(activity));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.alert_message_device_no_response), shadowOf(alert).getMessage().toString());
        main.idleFor(Duration.ofSeconds(2));
        assertEquals(input_wifi.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesWithoutPermissionOrDevice() {
        // No permissions are granted, and the Intent carries a device but no Wi-Fi extras.
        Peripheral.bluetoothOn(false);
        Intent config = new Intent(RuntimeEnvironment.getApplication(), configDevice.class)
                .putExtra("device", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        configDevice noPermission = Robolectric.buildActivity(configDevice.class, config).setup().get();
        assertEquals(noPermission.getString(R.string.please_grant_bluetooth_permission), tips(noPermission));

        // Started with no extras at all, so no device can be read from the Intent.
        configDevice noDevice = Robolectric.setupActivity(configDevice.class);
        assertEquals(noDevice.getString(R.string.failed_to_get_device_object), tips(noDevice));
    }
}
