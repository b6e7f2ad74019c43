/*
 * Unit tests for iGate on Robolectric, with two peripherals, one at rssi -50 and tx power 4 and
 * one at -60. Each callback adds a string to a list of events, and tests check that list by exact
 * count, or wait for an entry that may arrive on another thread. The helpers scan, connect and
 * bond each build on the one before, and most tests start from one of them. The first group checks
 * one public call per test. The second checks rules underneath: how advertising records are
 * parsed, a new scan forgetting earlier finds, missing BLE, unknown addresses, a drop started by
 * the device, a device without a control channel, and the scan path on older SDKs.
 */
package cn.soltefen.ble;

import static cn.soltefen.ble.iGateCallBacks.iGateDeviceState.*;
import static cn.soltefen.ble.iGateCallBacks.iGateHostState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelUuid;

import cn.soltefen.ble.stub.Peripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class iGateTest {
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * A and B belong to peripherals one and two; C has no peripheral and is only the sender of the
     * hand-built records that deliver injects.
     */
    private static final String A = "00:11:22:33:44:01";
    private static final String B = "00:11:22:33:44:02";
    private static final String C = "00:11:22:33:44:03";

    private Application app;
    private BluetoothAdapter adapter;
    private Peripheral one;
    private Peripheral two;
    private iGate gate;
    /**
     * This is the raw record from the latest found event, parsed later to check that the service
     * UUID came through.
     */
    private byte[] lastRecord;
    /** What the app does on the Bonding event: 0 nothing, 1 continue, 2 set the pair state. */
    private int bondingAnswer = 1;
    /**
     * It is guarded by this object's monitor: record, count and await are all synchronized, and
     * record's notifyAll wakes a waiting await.
     */
    private final List<String> events = new ArrayList<>();

    private final iGateCallBacks callbacks = new iGateCallBacks() {
        public void iGateHostDidUpdateState(iGateHostState state) { record("state " + state); }
        public void iGateDeviceFound(String id, int rssi, byte[] scanRecord) { lastRecord = scanRecord; record("found " + id + " " + rssi); }
        public void iGateDeviceConnected(String id) { record("connected " + id); }
        public void iGateDeviceServiceBonding(String id) {
            record("bonding " + id);
            // Answer 1 continues the bond and answer 2 marks the device as paired; with 0 bonding
            // is left pending so the test can continue it itself.
            if (bondingAnswer == 1) gate.iGateDeviceBondServiceContinue(id);
            if (bondingAnswer == 2) gate.iGateDeviceSetPairState(id, true);
        }
        public void iGateDeviceServiceBonded(String id) { record("bonded " + id); }
        public void iGateDeviceDisConnected(String id) { record("disconnected " + id); }
        public void iGateDeviceReceivedData(String id, byte[] data) { record("data " + id + " " + Arrays.toString(data)); }
        public void iGateDeviceReceivedCtr(BluetoothDevice device, byte[] data) { record("ctr " + device.getAddress() + " " + Arrays.toString(data)); }
        public void iGateDeviceUpdateRssi(String id, int rssi) { record("rssi " + id + " " + rssi); }
        public void iGateDeviceLinkLossAlertLevelReport(String id, byte level) { record("linkloss " + id + " " + level); }
        public void iGateDeviceTxPowerReport(String id, byte power) { record("txpower " + id + " " + power); }
    };

    private synchronized void record(String event) {
        events.add(event);
        notifyAll();
    }

    private synchronized int count(String event) {
        // An exact-string count, so a device reported twice gives 2, which is how the tests catch
        // duplicate finds.
        return Collections.frequency(events, event);
    }

    /** Waits up to 5 s for an event that may come from the library's Timer thread. */
    private synchronized void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            // wait releases the monitor so that record can run on the callback thread. The loop
            // checks again after each wake-up, and after 5 s the assert fails and shows the whole
            // event list.
            wait(100);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Each test starts with BLE present and the adapter on; tests that need otherwise switch
        // it off themselves.
        shadowOf(adapter).setEnabled(true);
        one = new Peripheral(adapter, A, "one", SERVICE, -50, (byte) 4);
        two = new Peripheral(adapter, B, "two", SERVICE, -60, (byte) 0);
        gate = new iGate(app, SERVICE, callbacks);
    }

    private void scan() {
        assertTrue(gate.initialize(false));
        gate.startScanning(false);
        // Only one advertises here, so B stays unknown to the gate until two.advertise is called.
        one.advertise();
    }

    private void connect() {
        scan();
        assertTrue(gate.iGateDeviceConnect(A));
        // This runs the connection notice that the peripheral posted to the main looper; without
        // it the device never reports as connected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bond() throws InterruptedException {
        connect();
        assertTrue(gate.iGateDeviceBondService(A));
        // bond only returns once the bonded event has arrived, however long that takes up to 5 s.
        await("bonded " + A);
    }

    // ---- one test a job ----

    @Test
    public void initializeGivesIdleOrStartsSearchingWithAutoConnect() {
        assertTrue(gate.initialize(false));
        assertEquals(iGateHostStateIdle, gate.getIGateState());
        // With auto-connect, initialize starts a scan straight away, so the host is already
        // Searching.
        assertTrue(gate.initialize(true));
        assertEquals(iGateHostStateSearching, gate.getIGateState());
    }

    @Test
    public void enableBluetoothAdapterLetsTheNextInitializeSucceed() {
        shadowOf(adapter).setEnabled(false);
        assertFalse(gate.initialize(false));
        assertEquals(iGateHostStatePoweredOff, gate.getIGateState());
        gate.enableBluetoothAdapter();
        assertTrue(gate.initialize(false));
        assertEquals(iGateHostStateIdle, gate.getIGateState());
    }

    @Test
    public void scanReportsEachAdvertisingPeripheralOnce() {
        scan();
        two.advertise();
        // A second advertisement from one gives no second found event, so each count is 1.
        one.advertise();
        assertEquals(1, count("found " + A + " -50"));
        assertEquals(1, count("found " + B + " -60"));
        // The latest new find is two, because one's repeat is not reported; its record must still
        // list the service UUID.
        assertTrue(ScanRecord.parseFromBytes(lastRecord).getServiceUuids().contains(new ParcelUuid(SERVICE)));
        gate.stopScanning();
        assertEquals(iGateHostStateSearchStopped, gate.getIGateState());
    }

    @Test
    public void scanTimeoutTurnsTheAdapterOffUnlessADeviceIsFound() throws InterruptedException {
        assertTrue(gate.initialize(false));
        // The second argument turns on the scan timeout that switches the adapter off. Here one is
        // found first, so after 5.5 s the adapter is still on.
        gate.startScanning(false, true);
        one.advertise();
        Thread.sleep(5500);
        assertTrue(adapter.isEnabled());

        gate.startScanning(false, true);
        Thread.sleep(5500);
        // This runs anything posted to the main looper when the timeout fired, before the adapter
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isEnabled());
        assertEquals(iGateHostStateSearchStopped, gate.getIGateState());
        events.clear();
        gate.startScanning(false);
        // Once events is cleared, a scan started while the adapter is off produces no Searching
        // state event.
        assertEquals(0, count("state " + iGateHostStateSearching));
    }

    @Test
    public void autoConnectConnectsAndBondsTheFirstFoundDevice() throws InterruptedException {
        assertTrue(gate.initialize(true));
        one.advertise();
        two.advertise();
        assertEquals(iGateHostStateConnecting, gate.getIGateState());
        shadowOf(Looper.getMainLooper()).idle();
        await("bonded " + A);
        // Auto-connect takes the first find, A. Once it is connecting, B's advertisement is not
        // even reported as found.
        assertEquals(0, count("found " + B + " -60"));
        assertEquals(iGateDeviceStateBonded, gate.iGateDeviceGetState(A));
    }

    @Test
    public void connectByAddress() {
        connect();
        assertEquals(1, count("connected " + A));
        assertEquals(iGateDeviceStateConnected, gate.iGateDeviceGetState(A));
    }

    @Test
    public void bondServiceWithContinueEndsBonded() throws InterruptedException {
        bond();
        assertEquals(iGateDeviceStateBonded, gate.iGateDeviceGetState(A));
    }

    @Test
    public void setPairStateAlsoBonds() throws InterruptedException {
        bondingAnswer = 2;
        bond();
    }

    @Test
    public void withoutPairingTheBondingEventComesAtOnce() throws InterruptedException {
        // The fourth argument false turns off pairing. The bonding event then fires during
        // iGateDeviceBondService itself, and with answer 0 the test continues it by hand.
        gate = new iGate(app, SERVICE, callbacks, false);
        bondingAnswer = 0;
        connect();
        gate.iGateDeviceBondService(A);
        assertEquals(1, count("bonding " + A));
        assertTrue(gate.iGateDeviceBondServiceContinue(A));
        await("bonded " + A);
    }

    @Test
    public void sentBytesReachThePeripheral() throws InterruptedException {
        bond();
        assertTrue(gate.iGateDeviceSendData(A, new byte[] {1, 2, 3}));
        assertTrue(gate.iGateDeviceSendCtr(A, new byte[] {9}));
        // Both counts depend on the peripheral echoing each write back as a notification on the
        // matching characteristic.
        assertEquals(1, count("data " + A + " [1, 2, 3]"));
        assertEquals(1, count("ctr " + A + " [9]"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void notificationsReachTheApp() throws InterruptedException {
        bond();
        BluetoothGatt gatt = shadowOf(one.getDevice()).getBluetoothGatts().get(0);
        for (BluetoothGattCharacteristic c : gatt.getService(SERVICE).getCharacteristics()) {
            // Only the data and control characteristics that notify pass this test. Each is given
            // 7 and the app's callback is fired as a device notification would fire it, so one
            // data event and one control event are expected.
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.setValue(new byte[] {7});
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
            }
        }
        assertEquals(1, count("data " + A + " [7]"));
        assertEquals(1, count("ctr " + A + " [7]"));
    }

    @Test
    public void remoteRssiIsReported() throws InterruptedException {
        bond();
        assertTrue(gate.iGateDeviceGetRemoteRssi(A));
        // The rssi is -50 because that is the value peripheral one was built with.
        assertEquals(1, count("rssi " + A + " -50"));
    }

    @Test
    public void linkLossLevelSetIsReadBack() throws InterruptedException {
        bond();
        assertTrue(gate.iGateDeviceSetLinklossAlertLevel(A, (byte) 2));
        assertTrue(gate.iGateDeviceGetLinklossAlertLevel(A));
        // The peripheral starts its link-loss level at 0, so reading back 2 shows that the write
        // was stored.
        assertEquals(1, count("linkloss " + A + " 2"));
    }

    @Test
    public void txPowerIsReported() throws InterruptedException {
        bond();
        assertTrue(gate.iGateDeviceGetTxPower(A));
        // The tx power is 4 because that is the value one was built with.
        assertEquals(1, count("txpower " + A + " 4"));
    }

    @Test
    public void immediateAlertReachesThePeripheral() throws InterruptedException {
        bond();
        assertTrue(gate.iGateDeviceSetImmediateAlertLevel(A, (byte) 2));
        assertEquals(2, one.getAlertLevel());
    }

    @Test
    public void queries() {
        assertEquals(iGateDeviceStateUnknown, gate.iGateDeviceGetState(A));
        scan();
        // A device is Unknown before it is found and Idle once it is found but not connected.
        assertEquals(iGateDeviceStateIdle, gate.iGateDeviceGetState(A));
        assertTrue(gate.iGateDeviceConnect(A));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(iGateDeviceStateConnected, gate.iGateDeviceGetState(A));
        assertEquals("one", gate.iGateDeviceGetName(A));
        // Connecting does not stop the scan, so the host is still Searching.
        assertEquals(iGateHostStateSearching, gate.getIGateState());
        assertEquals(Set.of(A), gate.getConnectedDevices());
    }

    @Test
    public void userDisconnectGivesDisconnected() {
        connect();
        gate.iGateDeviceDisconnect(A);
        assertEquals(1, count("disconnected " + A));
        assertEquals(iGateHostStateDisconnected, gate.getIGateState());
        assertTrue(gate.getConnectedDevices().isEmpty());
    }

    @Test
    public void initializeAdoptsGattConnectedDevicesInKeySet() {
        // Robolectric's BluetoothManager now lists one as connected over GATT before initialize
        // runs.
        shadowOf(app.getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, one.getDevice());
        assertTrue(gate.initialize(true, Set.of(A)));
        // The exact list means initialize took A over as connected and bonded, with no host-state
        // or found events.
        assertEquals(List.of("connected " + A, "bonded " + A), events);
        assertEquals(Set.of(A), gate.getConnectedDevices());
    }

    // ---- the rules the jobs rest on ----

    private void deliver(byte[] record) {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Each record is handed to every registered scan callback as if it came from C at -70,
            // so malformed records that no peripheral would send can be tried.
            callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice(C), ScanRecord.parseFromBytes(record), -70, 0));
        }
    }

    /**
     * This builds an 18-byte field: a length byte, type 7, then the UUID with its low half first
     * and each half low byte first. A length of 17 matches the 17 bytes that follow it, while 18
     * claims one byte more than the field has.
     */
    private static byte[] uuidField(int length, UUID uuid) {
        byte[] field = new byte[18];
        field[0] = (byte) length;
        field[1] = 7;
        for (int i = 0; i < 8; i++) {
            field[2 + i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
            field[10 + i] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
        }
        return field;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            // Each part grows the array by its own length and is copied in at the old end, so the
            // parts keep their order.
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    @Test
    public void advertisingRecords() {
        assertTrue(gate.initialize(false));
        gate.startScanning(false);
        byte[] flags = {2, 1, 6};
        // A random UUID is not reported, and neither is the service UUID after a zero length byte,
        // under a length of 18, or a record of null.
        deliver(concat(flags, uuidField(17, UUID.randomUUID())));
        deliver(concat(flags, new byte[] {0}, uuidField(17, SERVICE)));
        deliver(concat(flags, uuidField(18, SERVICE)));
        deliver(null);
        assertEquals(0, count("found " + C + " -70"));
        // The service UUID in the second field of a record is found, so a match anywhere in the
        // record counts, and it is counted once.
        deliver(concat(flags, uuidField(17, UUID.randomUUID()), uuidField(17, SERVICE)));
        assertEquals(1, count("found " + C + " -70"));
    }

    @Test
    public void aNewScanForgetsEarlierFinds() {
        scan();
        assertTrue(gate.iGateDeviceConnect(A));
        gate.startScanning(false);
        // A new scan clears earlier finds, so A can no longer be connected until it advertises
        // again.
        assertFalse(gate.iGateDeviceConnect(A));
        shadowOf(Looper.getMainLooper()).idle();
        // The connection started before the rescan does not leave a device that data can be sent
        // to.
        assertFalse(gate.iGateDeviceSendData(A, new byte[] {1}));
    }

    @Test
    public void stoppingAScanStartedWhileTheAdapterWasOff() {
        assertTrue(gate.initialize(false));
        shadowOf(adapter).setEnabled(false);
        gate.startScanning(false);
        shadowOf(adapter).setEnabled(true);
        gate.stopScanning();
        // Stopping still gives SearchStopped even though the scan began while the adapter was off.
        assertEquals(iGateHostStateSearchStopped, gate.getIGateState());
    }

    @Test
    public void initializeFailsWithoutBle() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(gate.initialize(false));
        assertEquals(iGateHostStateBleUnsupported, gate.getIGateState());
    }

    @Test
    public void unknownAddresses() {
        scan();
        // B never advertised, so it cannot be connected, and A is found but not connected, so
        // every per-device call below returns false.
        assertFalse(gate.iGateDeviceConnect(B));
        assertFalse(gate.iGateDeviceBondService(A));
        assertFalse(gate.iGateDeviceBondServiceContinue(A));
        assertFalse(gate.iGateDeviceSendData(A, new byte[] {1}));
        assertFalse(gate.iGateDeviceSendCtr(A, new byte[] {1}));
        assertFalse(gate.iGateDeviceGetRemoteRssi(A));
        assertFalse(gate.iGateDeviceGetLinklossAlertLevel(A));
        assertFalse(gate.iGateDeviceSetLinklossAlertLevel(A, (byte) 1));
        assertFalse(gate.iGateDeviceGetTxPower(A));
        assertFalse(gate.iGateDeviceSetImmediateAlertLevel(A, (byte) 1));
        assertEquals(iGateDeviceStateUnknown, gate.iGateDeviceGetState(B));
        assertNull(gate.iGateDeviceGetName(A));
    }

    @Test
    public void anUnrequestedDisconnectGivesIdleAndTheDeviceCanReconnect() {
        connect();
        // A drop started by the device, unlike iGateDeviceDisconnect, leaves the host Idle rather
        // than Disconnected.
        shadowOf(one.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, count("disconnected " + A));
        assertEquals(iGateHostStateIdle, gate.getIGateState());
        assertTrue(gate.iGateDeviceConnect(A));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("connected " + A));
        List<BluetoothGatt> gatts = shadowOf(one.getDevice()).getBluetoothGatts();
        // After reconnecting, the newest GATT object must still be open, or the second connection
        // could not be used.
        assertFalse(shadowOf(gatts.get(gatts.size() - 1)).isClosed());
    }

    @Test
    public void withoutAControlChannelBondingEndsAfterTheDataNotification() throws InterruptedException {
        connect();
        BluetoothGatt gatt = shadowOf(one.getDevice()).getBluetoothGatts().get(0);
        // There is no public call for the services that the shadow will offer, so they are reached
        // by reflection and the control characteristic is removed before discovery.
        Set<BluetoothGattService> services = ReflectionHelpers.getField(shadowOf(gatt), "discoverableServices");
        UUID control = UUID.fromString("00002a4f-0000-1000-8000-00805f9b34fb");
        for (BluetoothGattService service : services) {
            service.getCharacteristics().removeIf(c -> c.getUuid().equals(control));
        }
        assertTrue(gate.iGateDeviceBondService(A));
        await("bonded " + A);
    }

    @Test
    public void olderReleasesScanThroughLeScanCallback() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 19 makes the gate scan through the adapter's LeScanCallback path; the finally block
        // puts the real value back so that later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            scan();
            two.advertise();
            assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
            assertEquals(1, count("found " + A + " -50"));
            assertEquals(1, count("found " + B + " -60"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
