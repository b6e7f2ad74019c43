/*
 * Picks a Bluetooth LE scan API by platform level and filters each advertisement for a 128-bit
 * service UUID before reporting the device to a listener. newInstance returns either the
 * pre-Lollipop LeScanCallback variant or the BluetoothLeScanner variant. Both send each raw scan
 * record through isIGateRecord and call the listener only on a match. The UUID being compared is a
 * static field that every constructor overwrites, so all instances use the one passed most
 * recently. startScan and stopScan do nothing while the adapter is off.
 */
package cn.soltefen.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public abstract class VersionedScanner {
    public interface OnScanResultListener {
        void iGateDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    /**
     * Static and shared: building any scanner replaces the UUID for every existing scanner too.
     */
    static UUID serviceUuid;
    BluetoothAdapter adapter;
    OnScanResultListener listener;

    public VersionedScanner(BluetoothAdapter adapter, UUID serviceUuid, OnScanResultListener listener)
    {
        this.adapter = adapter;
        VersionedScanner.serviceUuid = serviceUuid;
        this.listener = listener;
    }

    /**
     * The choice depends only on SDK_INT, for example 19 gives LeScanner and 21 gives
     * LollipopScanner; the result is never null.
     */
    public static VersionedScanner newInstance(BluetoothAdapter adapter, UUID serviceUuid, OnScanResultListener listener)
    {
        VersionedScanner scanner = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanner = new LeScanner(adapter, serviceUuid, listener);
        } else {
            scanner = new LollipopScanner(adapter, serviceUuid, listener);
        }
        return scanner;
    }

    public abstract void startScan();
    public abstract void stopScan();

    /**
     * Each advertising field is a length byte followed by that many bytes of type and data, so the
     * next field starts at fieldPtr + len + 1. For example, a record starting 02 01 06 11 07 has a
     * 2-byte field at 0, then a field at 3 of length 0x11 = 17 and type 7, whose 16 UUID bytes sit
     * at indexes 5 to 20.
     */
    private static boolean isIGateRecord(byte[] scanRecord)
    {
        boolean result = false;
        // Walk the advertising fields looking for a 128-bit service UUID matching the iGate service
        for (int fieldPtr = 0; fieldPtr < scanRecord.length; fieldPtr += ((scanRecord[fieldPtr] & 0xff) + 1)) {
            // advertising data format
            // [length in 1 byte] + [type in 1 byte] + [data in (length-1) bytes]
            int len = scanRecord[fieldPtr] & 0xff;
            // A zero length byte ends the walk, which stops it on the trailing zero padding of a
            // record.
            if (len == 0) break;
            // The field's last byte is at fieldPtr + len; if that index is outside the array, the
            // field is truncated and the walk stops instead of reading past the end.
            if (fieldPtr + len >= scanRecord.length) break;

            byte type = scanRecord[fieldPtr+1];
            // type 7: complete list of 128-bit service UUIDs
            if (type == 7 && len >= 17) {
                // UUID bytes are little endian: low 8 bytes first, then high 8 bytes
                long highBits = 0;
                long lowBits = 0;
                // Holds the 16 bytes in received order as hex, used only in the log lines below.
                StringBuffer sb = new StringBuffer();
                int uuidPos = fieldPtr + 2;
                for (int i = uuidPos; i < uuidPos + 8; i++) {
                    // Byte k of the first eight is shifted left by 8*k, so the first byte received
                    // becomes the least significant; bytes 01 02 ... 08 give lowBits
                    // 0x0807060504030201.
                    lowBits |= (scanRecord[i] & 0x00ffL) << (8 * (i-uuidPos));
                    sb.append(String.format("%02x ", scanRecord[i]));
                }
                for (int i = uuidPos + 8; i < uuidPos + 16; i++) {
                    // The second eight bytes fill highBits the same way, so the last byte received
                    // ends up as the most significant byte of the UUID.
                    highBits |= (scanRecord[i] & 0x00ffL) << (8 * (i-uuidPos-8));
                    sb.append(String.format("%02x ", scanRecord[i]));
                }
                UUID uuid = new UUID(highBits, lowBits);
                // Only the first 16 bytes of a type-7 field are compared, even when len allows
                // more UUIDs; a match ends the walk, while a mismatch is logged and the walk goes
                // on to later fields.
                if (uuid.compareTo(serviceUuid) == 0) {
                    result = true;
                    Log.i("VersionedScanner", "New device found " + sb);
                    break;
                } else {
                    Log.i("VersionedScanner", "not igate device " + sb);
                }
            }
        }

        return result;
    }

    /**
     * Used below Lollipop through the adapter's startLeScan and stopLeScan.
     */
    @SuppressWarnings("deprecation")
    private static class LeScanner extends VersionedScanner {
        public LeScanner(BluetoothAdapter adapter, UUID serviceUuid, OnScanResultListener listener)
        {
            super(adapter, serviceUuid, listener);
        }

        /**
         * Kept in a field so that stopLeScan receives the same callback object that startLeScan
         * registered.
         */
        private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                if (isIGateRecord(scanRecord)) {
                    listener.iGateDeviceFound(device, rssi, scanRecord);
                }
            }
        };

        @Override
        public void startScan() {
            // With the adapter off the call returns silently; no error reaches the listener.
            if (adapter.isEnabled()) {
                adapter.startLeScan(leScanCallback);
            }
        }

        @Override
        public void stopScan() {
            if (adapter.isEnabled()) {
                adapter.stopLeScan(leScanCallback);
            }
        }
    }

    /**
     * Used from Lollipop on, through BluetoothLeScanner.
     */
    @SuppressLint("NewApi")
    private static class LollipopScanner extends VersionedScanner {

        public LollipopScanner(BluetoothAdapter adapter, UUID serviceUuid, OnScanResultListener listener)
        {
            super(adapter, serviceUuid, listener);
        }

        /**
         * Fetched lazily on the first startScan made while the adapter is on, then reused.
         */
        BluetoothLeScanner scanner = null;
        /**
         * One instance, so stopScan can name the same callback that startScan registered.
         */
        private ScanCallback scanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // getScanRecord() can return null for results without a record; those are skipped.
                if (result.getScanRecord() != null && isIGateRecord(result.getScanRecord().getBytes())) {
                   // The record bytes are read again here, and those are what the listener
                   // receives.
                   listener.iGateDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            }
        };

        @Override
        public void startScan() {
            if (adapter.isEnabled()) {
                // Taken only while the adapter is on; once cached, it is kept even across adapter
                // restarts.
                if (scanner == null) {
                    scanner = adapter.getBluetoothLeScanner();
                }
                scanner.startScan(scanCallback);
            }
        }

        @Override
        public void stopScan() {
            // scanner is set only by a startScan while the adapter was on; before that there is
            // nothing to stop.
            if (adapter.isEnabled() && scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }
}
