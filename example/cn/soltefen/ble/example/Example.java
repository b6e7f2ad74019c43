/*
 * Runs iGate once from start to finish on Robolectric's Android and prints each return value and
 * callback. A phone with BLE but with its adapter off is set up, so the first initialize fails and
 * the second succeeds after enableBluetoothAdapter. Three peripherals advertise while a scan runs.
 * The first one found is then connected, bonded and put through each per-device call before it is
 * disconnected. The callback object shares two things with run(): the gate field, which it needs
 * in order to answer the bonding event, and a latch that releases run() once bonding ends.
 */
package cn.soltefen.ble.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.soltefen.ble.iGate;
import cn.soltefen.ble.iGateCallBacks;
import cn.soltefen.ble.stub.Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example: Robolectric plays Android, stubs/'s Peripheral plays the BLE devices.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * This is the service the gate scans for, so peripherals advertising it count as finds, and
     * "other" below, which advertises a random UUID, is expected to be left out.
     */
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * This is a field rather than a local so that the bonding callback can call back into the
     * gate; it is set in run() before any device event can arrive.
     */
    private iGate gate;
    /**
     * It starts at one and the bonded callback counts it down, so await in run() returns true as
     * soon as bonding ends, even if that event comes on another thread.
     */
    private final CountDownLatch bonded = new CountDownLatch(1);

    private final iGateCallBacks events = new iGateCallBacks() {
        public void iGateHostDidUpdateState(iGateHostState state) { System.out.println("host state: " + state); }
        public void iGateDeviceFound(String deviceId, int rssi, byte[] scanRecord) {
            System.out.println("found " + deviceId + " rssi " + rssi + " record " + scanRecord.length + " bytes");
        }
        public void iGateDeviceConnected(String deviceId) { System.out.println("connected " + deviceId); }
        public void iGateDeviceServiceBonding(String deviceId) {
            System.out.println("bonding " + deviceId);
            // Answering the bonding event with Continue is what lets bonding go on to the bonded
            // event; the boolean printed is whether the gate accepted the request.
            System.out.println("continue bonding: " + gate.iGateDeviceBondServiceContinue(deviceId));
        }
        public void iGateDeviceServiceBonded(String deviceId) { System.out.println("bonded " + deviceId); bonded.countDown(); }
        public void iGateDeviceDisConnected(String deviceId) { System.out.println("disconnected " + deviceId); }
        public void iGateDeviceReceivedData(String deviceId, byte[] data) { System.out.println("data from " + deviceId + ": " + Arrays.toString(data)); }
        public void iGateDeviceReceivedCtr(BluetoothDevice device, byte[] data) { System.out.println("control from " + device.getAddress() + ": " + Arrays.toString(data)); }
        public void iGateDeviceUpdateRssi(String deviceId, int rssi) { System.out.println("rssi of " + deviceId + ": " + rssi); }
        public void iGateDeviceLinkLossAlertLevelReport(String address, byte alertLevel) { System.out.println("link loss level of " + address + ": " + alertLevel); }
        public void iGateDeviceTxPowerReport(String address, byte power) { System.out.println("tx power of " + address + ": " + power); }
    };

    @Test
    public void run() throws InterruptedException {
        // The host's part: a phone with BLE whose adapter is off.
        Application app = RuntimeEnvironment.getApplication();
        // Without this feature flag, initialize fails and the host state becomes BleUnsupported.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // With the adapter off, the first initialize prints false and the host state becomes
        // PoweredOff.
        shadowOf(adapter).setEnabled(false);

        gate = new iGate(app, SERVICE, events);
        System.out.println("initialize: " + gate.initialize(false));
        gate.enableBluetoothAdapter();
        System.out.println("initialize: " + gate.initialize(false));

        // The arguments are adapter, address, advertised name, service UUID, the RSSI it reports,
        // and the tx power byte, so reading one's tx power later should report 4.
        Peripheral one = new Peripheral(adapter, "00:11:22:33:44:01", "iGate-1", SERVICE, -50, (byte) 4);
        Peripheral two = new Peripheral(adapter, "00:11:22:33:44:02", "iGate-2", SERVICE, -60, (byte) 0);
        Peripheral other = new Peripheral(adapter, "00:11:22:33:44:03", "Other", UUID.randomUUID(), -40, (byte) 0);
        gate.startScanning(false);
        // Each advertise call hands its result straight to the registered scan callbacks, so the
        // finds are printed before stopScanning runs.
        one.advertise();
        two.advertise();
        other.advertise();
        gate.stopScanning();

        String address = one.getDevice().getAddress();
        System.out.println("connect: " + gate.iGateDeviceConnect(address));
        // The peripheral posts its connection notice to the main looper, so it has to be run here
        // before bonding is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("bond service: " + gate.iGateDeviceBondService(address));
        System.out.println("bonded in time: " + bonded.await(5, TimeUnit.SECONDS));

        // The peripheral echoes data and control writes back as notifications, so the
        // received-data and received-control callbacks should print the same bytes.
        System.out.println("send data: " + gate.iGateDeviceSendData(address, new byte[] {1, 2, 3}));
        System.out.println("send control: " + gate.iGateDeviceSendCtr(address, new byte[] {9}));
        System.out.println("read rssi: " + gate.iGateDeviceGetRemoteRssi(address));
        System.out.println("set link loss level: " + gate.iGateDeviceSetLinklossAlertLevel(address, (byte) 2));
        // The read should report 2 through the link-loss callback, because the peripheral's
        // characteristic keeps the value just written.
        System.out.println("read link loss level: " + gate.iGateDeviceGetLinklossAlertLevel(address));
        System.out.println("read tx power: " + gate.iGateDeviceGetTxPower(address));
        // The peripheral keeps the first byte written to its immediate alert characteristic, so
        // its level should read 1 here.
        System.out.println("set immediate alert: " + gate.iGateDeviceSetImmediateAlertLevel(address, (byte) 1)
                + ", peripheral's level: " + one.getAlertLevel());
        System.out.println("state: " + gate.iGateDeviceGetState(address) + ", name: " + gate.iGateDeviceGetName(address));

        gate.iGateDeviceDisconnect(address);
        // After a disconnect asked for by the app, the host state is Disconnected; a drop started
        // by the device gives Idle instead.
        System.out.println("host state after disconnect: " + gate.getIGateState());
    }
}
