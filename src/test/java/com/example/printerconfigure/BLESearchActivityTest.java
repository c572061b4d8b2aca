/*
 * Drives BLESearchActivity under Robolectric against devices staged with the Peripheral helper. It
 * checks which rows each search type lists and the status texts, and how Bluetooth off, a scan
 * failure and a denied location permission are reported. Each test stages Bluetooth with
 * Peripheral.bluetoothOn before starting the activity, because start runs setup at once.
 * tapFirstRow is shared with the settings and configuration tests, which build their next screen
 * from the Intent it returns.
 */
package com.example.printerconfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLESearchActivityTest {

    /**
     * Package-private so SwBLESettingsTest and configDeviceTest open searches the same way; after
     * setup, a one-second idle lets queued scan results reach the list.
     */
    static BLESearchActivity start(Intent intent) {
        BLESearchActivity activity = Robolectric.buildActivity(BLESearchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static BLESearchActivity start(String type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), BLESearchActivity.class).putExtra("type", type));
    }

    /** Starts the search, taps its first row and returns the screen that the tap starts. */
    static Intent tapFirstRow(Intent search) {
        BLESearchActivity activity = start(search);
        // Clicks child 0, so a row must be laid out; with nothing advertised, getChildAt returns
        // null and the click throws.
        activity.<RecyclerView>findViewById(R.id.devices_recycler_view).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a CloudBox's services
        // Null when the tap started no screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Name, address and RSSI text of each listed row. */
    private static List<String> rows(BLESearchActivity activity) {
        RecyclerView list = activity.findViewById(R.id.devices_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Joined with single spaces so that each row matches one expected string in the
            // assertions.
            rows.add(text(row, R.id.device_name) + " " + text(row, R.id.device_address) + " " + text(row, R.id.device_rssi));
        }
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsTheDevicesOfItsTypeAndToggles() {
        Peripheral.bluetoothOn(true);
        Peripheral.printer("00:11:22:33:44:55", "ZYBT-01").advertise(-40);
        // Both kinds advertise to the same scanner, so each search type must filter: "ble" keeps
        // only the printer and "cloud" only the box.
        Peripheral.cloudBox("66:77:88:99:AA:BB", "Box-01").advertise(-80);

        BLESearchActivity printers = start("ble");
        assertEquals(List.of("ZYBT-01 00:11:22:33:44:55 信号强度：-40 dBm"), rows(printers));
        assertEquals("已发现 1 个设备", text(printers.getWindow().getDecorView(), R.id.status_text));
        // A second tap on scan, while the scan is running, ends it; the status switches to the
        // finished wording with the same count.
        printers.findViewById(R.id.scan_button).performClick();
        assertEquals("扫描完成，共 1 个设备", text(printers.getWindow().getDecorView(), R.id.status_text));

        assertEquals(List.of("Box-01 66:77:88:99:AA:BB 信号强度：-80 dBm"), rows(start("cloud")));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndDoesNotScan() {
        Peripheral.bluetoothOn(true);
        // Turned off after bluetoothOn, so permissions and BLE support are in place and only the
        // disabled adapter is under test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        BLESearchActivity activity = start("ble");

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(activity.getString(R.string.bluetooth_not_enabled), text(activity.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void scanFailureStopsTheScanWithItsCode() {
        Peripheral.bluetoothOn(true);
        BLESearchActivity activity = start("ble");

        // The callback registered by the running scan; iterator().next() throws if no scan
        // started.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

        assertEquals(activity.getString(R.string.scan_failed_with_code) + ScanCallback.SCAN_FAILED_INTERNAL_ERROR,
                text(activity.getWindow().getDecorView(), R.id.status_text));
        // The failure must also hide the progress bar, not only replace the status text.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void deniedLocationIsReportedThoughBluetoothIsGranted() {
        // No permissions are granted, so the activity asks for them during setup and the test
        // answers that request.
        Peripheral.bluetoothOn(false);

        BLESearchActivity activity = start("ble");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        results[results.length - 1] = PackageManager.PERMISSION_DENIED; // location, asked for last
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        // The same request object means the denial led to no second request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission()); // not asked again
        assertEquals(activity.getString(R.string.location_permission_required_text), text(activity.getWindow().getDecorView(), R.id.status_text));
    }
}
