/*
 * Stand-in for one BLE peripheral (a device, not rebuilt here), written on Robolectric's Bluetooth
 * shadows. It advertises the library's service UUID and, on each GATT connection, offers the data,
 * control, immediate alert, link loss and tx power characteristics, echoing bytes written to a tx
 * characteristic back as a notification on its rx twin, like a UART loopback.
 */
package cn.soltefen.ble.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Peripheral {
    private static final UUID DATA = UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb");
    private static final UUID CONTROL = UUID.fromString("00002a4f-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    private static final UUID LINK_LOSS = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_POWER = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    private static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_POWER_LEVEL = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    private static final int READ_NOTIFY = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int WRITE_NO_RESPONSE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String name;
    private final UUID serviceUuid;
    private final int rssi;
    private final byte txPower;
    private byte alertLevel = 0;

    public Peripheral(BluetoothAdapter adapter, String address, String name, UUID serviceUuid, int rssi, byte txPower) {
        this.adapter = adapter;
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.rssi = rssi;
        this.txPower = txPower;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte getAlertLevel() {
        return alertLevel;
    }

    @SuppressWarnings("deprecation")
    public void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        record.write(17);
        record.write(0x07);
        record.write(uuid.array(), 0, 16);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        if (record.size() + 2 + nameBytes.length <= 31) {
            record.write(nameBytes.length + 1);
            record.write(0x09);
            record.write(nameBytes, 0, nameBytes.length);
        }
        byte[] bytes = record.toByteArray();
        if (adapter.getBluetoothLeScanner() != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0);
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, bytes);
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean notifies) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    @SuppressWarnings("deprecation")
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCharacteristic dataRx = characteristic(DATA, READ_NOTIFY, true);
        BluetoothGattCharacteristic dataTx = characteristic(DATA, WRITE_NO_RESPONSE, false);
        BluetoothGattCharacteristic controlRx = characteristic(CONTROL, READ_NOTIFY, true);
        BluetoothGattCharacteristic controlTx = characteristic(CONTROL, WRITE_NO_RESPONSE, false);
        BluetoothGattCharacteristic immediateAlert = characteristic(ALERT_LEVEL, WRITE_NO_RESPONSE, false);
        BluetoothGattCharacteristic linkLoss = characteristic(ALERT_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, false);
        linkLoss.setValue(new byte[] {0});
        BluetoothGattCharacteristic txPowerLevel = characteristic(TX_POWER_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, false);
        txPowerLevel.setValue(new byte[] {txPower});
        shadowGatt.addDiscoverableService(service(serviceUuid, dataRx, dataTx, controlRx, controlTx));
        shadowGatt.addDiscoverableService(service(IMMEDIATE_ALERT, immediateAlert));
        shadowGatt.addDiscoverableService(service(LINK_LOSS, linkLoss));
        shadowGatt.addDiscoverableService(service(TX_POWER, txPowerLevel));
        shadowGatt.allowCharacteristicNotification(dataRx);
        shadowGatt.allowCharacteristicNotification(controlRx);
        // Every RSSI read on this connection returns the constructor's value, and advertise
        // reports that same value each time, unlike a real device, whose measured signal strength
        // changes from one reading to the next.
        shadowGatt.setRssi(rssi);

        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                byte[] value = characteristic.getValue();
                BluetoothGattCharacteristic echo = characteristic == dataTx ? dataRx : characteristic == controlTx ? controlRx : null;
                if (echo != null) {
                    echo.setValue(value);
                    app.onCharacteristicChanged(gatt, echo, value);
                } else if (characteristic == immediateAlert) {
                    alertLevel = value[0];
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                app.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                app.onReadRemoteRssi(gatt, rssi, status);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }
}
