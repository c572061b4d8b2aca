package com.example.printerconfigure;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: plays a printer or a CloudBox through Robolectric's Bluetooth shadows. Each
 * connectGatt to it gets its services and connects at once.
 */
final class Peripheral {
    static final UUID PRINTER_SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    static final UUID PRINTER_WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    static final UUID PRINTER_NOTIFY = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
    static final UUID BOX_SERVICE = UUID.fromString("000000EE-0000-1000-8000-00805F9B34FB");
    static final UUID BOX_CHARACTERISTIC = UUID.fromString("0000EE01-0000-1000-8000-00805F9B34FB");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    final BluetoothDevice device;
    final BluetoothGattService service;
    /** When set, each connection refuses the app's characteristic writes. */
    boolean refuseWrites;

    /** Bluetooth on, BLE present and, if asked, the app's Bluetooth and location permissions. */
    static void bluetoothOn(boolean grantPermissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (grantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /** A printer: fee7 with fec7 (write) and fec8 (notify, with its 2902 descriptor). */
    static Peripheral printer(String address, String name) {
        BluetoothGattService service = new BluetoothGattService(PRINTER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(PRINTER_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(PRINTER_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return new Peripheral(address, name, service);
    }

    /** A CloudBox: 000000EE with EE01 (read and write). */
    static Peripheral cloudBox(String address, String name) {
        BluetoothGattService service = new BluetoothGattService(BOX_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new Ee01());
        return new Peripheral(address, name, service);
    }

    /**
     * EE01 as a CloudBox serves it: reads get its status, chunk after chunk, while what the app
     * writes is kept in {@code received} (the shadows keep one value for both).
     */
    static final class Ee01 extends BluetoothGattCharacteristic {
        private byte[][] chunks = {};
        private int looks;
        byte[] received;

        Ee01() {
            super(BOX_CHARACTERISTIC, PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE);
        }

        void serve(String... chunks) {
            byte[][] bytes = new byte[chunks.length][];
            for (int i = 0; i < chunks.length; i++) {
                bytes[i] = chunks[i].getBytes(StandardCharsets.UTF_8);
            }
            serve(bytes);
        }

        void serve(byte[]... chunks) {
            this.chunks = chunks;
            looks = 0;
        }

        @Override
        public boolean setValue(byte[] value) {
            received = value;
            return true;
        }

        /** Each read looks at the value twice, the stack and then the app. */
        @Override
        public byte[] getValue() {
            return chunks.length == 0 ? null : chunks[looks++ / 2 % chunks.length];
        }
    }

    private Peripheral(String address, String name, BluetoothGattService service) {
        this.service = service;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            if (refuseWrites) {
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
            }
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(ch);
            }
            shadowOf(gatt).notifyConnection(address);
        });
    }

    /** Stores its advertisement (its service UUID and its name) for the next scan. */
    void advertise(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06, 17, 0x07});
        UUID uuid = service.getUuid();
        record.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array());
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        record.write(name.length + 1);
        record.write(0x09);
        record.writeBytes(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0));
    }

    /** The app's newest connection to it. */
    BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    BluetoothGattCharacteristic characteristic(UUID uuid) {
        return service.getCharacteristic(uuid);
    }

    byte[] written() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    /** Sends a notification on the given characteristic over the newest connection. */
    void notify(UUID uuid, byte... value) {
        BluetoothGattCharacteristic ch = characteristic(uuid);
        ch.setValue(value);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), ch, value);
    }
}
