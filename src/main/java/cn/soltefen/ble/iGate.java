/*
 * Controls the host side of Bluetooth LE links to devices advertising one service UUID. It checks
 * the adapter, scans, builds one iGateDevice per found address, and relays each device event to a
 * single iGateCallBacks. A device enters discoveredDevices when the scan finds it, and every new
 * scan clears that map. A device enters connectedDevices when it reports a connection and leaves
 * on disconnect. Most device actions look an address up in connectedDevices and return false when
 * it is absent. initialize must succeed, setting ready, before any scan starts; every host state
 * change is stored and pushed to the callback through updateState.
 */
package cn.soltefen.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class iGate {

	/*****************************************************************************/
	/* Life Cycle */
	/*****************************************************************************/
	public iGate(Context context, UUID uuid, iGateCallBacks callback) {
		// Pairing is on by default here; nothing touches Bluetooth until initialize.
		this.context = context;
		this.callback = callback;
		this.serviceUuid = uuid;
		this.enablePair = true;
	}

    public iGate(Context context, UUID uuid, iGateCallBacks callback, boolean enablePair) {
        this.context = context;
        this.callback = callback;
        this.serviceUuid = uuid;
        // enablePair is handed unchanged to every iGateDevice this instance creates.
        this.enablePair=enablePair;
    }
	
	/*****************************************************************************/
	/* State */
	/*****************************************************************************/
	private iGateCallBacks.iGateHostState state = iGateCallBacks.iGateHostState.iGateHostStateInit;
	
	/**
	 * Returns the last value set through updateState, which is Init until the first update.
	 */
	public iGateCallBacks.iGateHostState getIGateState()
	{
		return state;
	}

    public void enableBluetoothAdapter()
    {
        // bluetoothAdapter is assigned only inside initialize, so call this after initialize has
        // got past the adapter lookup; enable() only asks for the adapter to turn on and does not
        // wait for it.
        if(!bluetoothAdapter.isEnabled()){

            bluetoothAdapter.enable();
        }

    }
	/*****************************************************************************/
	/* Initialization */
	/*****************************************************************************/
	public boolean initialize(boolean autoConnectAfterInit)
	{
		// Stored before any check, so it is kept even when initialization fails.
		this.autoConnectAfterInit = autoConnectAfterInit;
		// Initializes Bluetooth adapter.
		if (bluetoothManager == null) {
			// The manager and adapter are cached, so a retry after PoweredOff skips the lookup.
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				updateState(iGateCallBacks.iGateHostState.iGateHostStateBluetoothUnsupported);
				return false;
			}
		}

		if (bluetoothAdapter ==  null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		if (bluetoothAdapter ==  null) {
			updateState(iGateCallBacks.iGateHostState.iGateHostStateUnknown);
			return false;
		}
		// Check low energy support
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			updateState(iGateCallBacks.iGateHostState.iGateHostStateBleUnsupported);

			return false;
		}
		// Bluetooth must be enabled; otherwise report powered off.
		if (!bluetoothAdapter.isEnabled()) {
			// ready stays false, so the caller can turn Bluetooth on and call initialize again.
			updateState(iGateCallBacks.iGateHostState.iGateHostStatePoweredOff);

			return false;
		}
		// ready is what allows startScanning to run.
		ready = true;
		boolean alreadyConnected = false;
		// connectedDevices survives across calls; each entry still GATT-connected is reported as
		// bonded, and any such entry stops both the scan and the Idle update below.
		for (Map.Entry<String, iGateDevice> entry : connectedDevices.entrySet()) {
			iGateDevice device = entry.getValue();
			int connectState = bluetoothManager.getConnectionState(device.getBluetoothDevice(), BluetoothProfile.GATT);
			if (BluetoothGatt.STATE_CONNECTED == connectState) {
				Log.i("iGate",entry.getKey() + " already connected");
				alreadyConnected = true;
				callback.iGateDeviceServiceBonded(device.getBluetoothDevice().getAddress());
			}
		}

		// With no live connection, the result is either an auto-connect scan (state Searching) or
		// state Idle.
		if (!alreadyConnected)
		{
			if (autoConnectAfterInit) {
				startScanning(autoConnectAfterInit);
			} else {
				updateState(iGateCallBacks.iGateHostState.iGateHostStateIdle);
			}
		}
		return true;
	}

    /**
     * Works like initialize(boolean), but first adopts system GATT connections whose addresses
     * appear in keySet, for example addresses kept earlier from getConnectedDevices.
     */
    public boolean initialize(boolean autoConnectAfterInit,Set<String> keySet)
    {
        this.autoConnectAfterInit = autoConnectAfterInit;
        // Initializes Bluetooth adapter.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                updateState(iGateCallBacks.iGateHostState.iGateHostStateBluetoothUnsupported);
                return false;
            }
        }

        if (bluetoothAdapter ==  null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (bluetoothAdapter ==  null) {
            updateState(iGateCallBacks.iGateHostState.iGateHostStateUnknown);
            return false;
        }
        //check low energy support
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            updateState(iGateCallBacks.iGateHostState.iGateHostStateBleUnsupported);
            return false;
        }
        // Bluetooth must be enabled; otherwise report powered off.
        if (!bluetoothAdapter.isEnabled()) {
            updateState(iGateCallBacks.iGateHostState.iGateHostStatePoweredOff);
            return false;
        }
        ready = true;

        boolean alreadyConnected = false;
        //take back GATT-connected devices whose addresses are in keySet
        if(keySet!=null)
        {
            List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device:devices)
            {
                // Addresses already tracked are skipped, so an existing iGateDevice is never
                // replaced; a new one takes the current autoConnect field, which is false until a
                // scan sets it.
                if(keySet.contains(device.getAddress())&&!connectedDevices.containsKey(device.getAddress()))
                {
                    Log.i("iGate",device.getAddress() + " connect back");
                    iGateDevice newDevice = new iGateDevice(context, serviceUuid, device, autoConnect, deviceCallBacks,enablePair);
                    connectedDevices.put(device.getAddress(), newDevice);
                    // Adopted devices get this connected callback and then, in the loop below, a
                    // bonded callback if their GATT state is connected.
                    callback.iGateDeviceConnected(device.getAddress());
                }
            }
        }
        for (Map.Entry<String, iGateDevice> entry : connectedDevices.entrySet()) {
            iGateDevice device = entry.getValue();
            int connectState = bluetoothManager.getConnectionState(device.getBluetoothDevice(), BluetoothProfile.GATT);
            if (BluetoothGatt.STATE_CONNECTED == connectState) {
                Log.i("iGate",entry.getKey() + " already connected");
                alreadyConnected = true;
                callback.iGateDeviceServiceBonded(device.getBluetoothDevice().getAddress());
            }
        }

        if (!alreadyConnected) {
            if (autoConnectAfterInit) {
                startScanning(autoConnectAfterInit);
            } else {
                updateState(iGateCallBacks.iGateHostState.iGateHostStateIdle);
            }
        }
        return true;
    }
	/*****************************************************************************/
	/* Device Actions */
	/*****************************************************************************/
	public boolean iGateDeviceConnect(String bluetoothAddress) {

		// Only devices found by the current scan can be connected; the device joins
		// connectedDevices later, when deviceConnected fires.
		boolean rev = false;
		if (discoveredDevices.containsKey(bluetoothAddress))
		{
            discoveredDevices.get(bluetoothAddress).connect();
			// Cleared so that a later lost link ends in state Idle rather than Disconnected.
			userDisconnected = false;
			rev = true;
		}
		return rev;
	}

    /**
     * Needs an existing connection; the bonding outcome arrives through deviceServiceBonding and
     * deviceServiceBond.
     */
    public boolean iGateDeviceBondService(String bluetoothAddress) {
        boolean rev = false;
        if (connectedDevices.containsKey(bluetoothAddress))
        {
            Log.i("iGate", "bond service ");
            connectedDevices.get(bluetoothAddress).bondService();
            rev = true;
        }
        return rev;
    }

    public boolean iGateDeviceBondServiceContinue(String bluetoothAddress) {
        boolean rev = false;
        if (connectedDevices.containsKey(bluetoothAddress))
        {
            Log.i("iGate", "continue bonding service ");
            connectedDevices.get(bluetoothAddress).continueBonding();
            rev = true;
        }
        return rev;
    }
	
	public void iGateDeviceDisconnect(String bluetoothAddress) {
		// Set even for an unknown address; it decides which state is reported when the last device
		// drops.
		userDisconnected = true;
		if (connectedDevices.containsKey(bluetoothAddress)) {
            connectedDevices.get(bluetoothAddress).disconnect();
		}
	}
	
	/**
	 * true only means the data was handed to the connected device object, not that it was
	 * delivered.
	 */
	public boolean iGateDeviceSendData(String bluetoothAddress, byte[] data) {
		boolean rev = false;
		if (connectedDevices.containsKey(bluetoothAddress)) {
			connectedDevices.get(bluetoothAddress).sendData(data);
			rev = true;
		}
		return rev;
	}

    public boolean iGateDeviceSendCtr(String bluetoothAddress, byte[] data) {
        boolean rev = false;
        if (connectedDevices.containsKey(bluetoothAddress)) {
            connectedDevices.get(bluetoothAddress).sendRawCtr(data);
            rev = true;
        }
        return rev;
    }

    public void iGateDeviceSetPairState(String bluetoothAddress, boolean state)
    {
        if (connectedDevices.containsKey(bluetoothAddress))
            connectedDevices.get(bluetoothAddress).setPairState(state);
        else{
            Log.i("iGate","set pair for disconnect device?");

        }
    }

	/**
	 * A connected device reports its own state, a device that is only discovered counts as Idle,
	 * and any other address is Unknown.
	 */
	public iGateCallBacks.iGateDeviceState iGateDeviceGetState(String bluetoothAddress) {
		if (connectedDevices.containsKey(bluetoothAddress)) {
			return connectedDevices.get(bluetoothAddress).getState();
		} else if (discoveredDevices.containsKey(bluetoothAddress)) {
			return iGateCallBacks.iGateDeviceState.iGateDeviceStateIdle;
		} else {
			return iGateCallBacks.iGateDeviceState.iGateDeviceStateUnknown;
		}
	}
	
	/**
	 * The boolean is whatever the device object returns for the request; rssi values reach the app
	 * through iGateDeviceUpdateRssi.
	 */
	public boolean iGateDeviceGetRemoteRssi(String bluetoothAddress) {
		boolean rev = false;
		if (connectedDevices.containsKey(bluetoothAddress)) {
             rev = connectedDevices.get(bluetoothAddress).getRemoteRssi();
		}
		return rev;
	}
	
	/**
	 * null means the address is not connected.
	 */
	public String iGateDeviceGetName(String bluetoothAddress) {
		if (connectedDevices.containsKey(bluetoothAddress)) {
			return connectedDevices.get(bluetoothAddress).getName();
		}
		return null;
	}


	public boolean iGateDeviceGetLinklossAlertLevel(String address) {
		Log.i("iGate","getLinklossAlertLevel");
		boolean rev = false;
		if (connectedDevices.containsKey(address)) {
			rev = connectedDevices.get(address).getLinklossAlertLevel();
		}
		return rev;
	}

	public boolean iGateDeviceSetLinklossAlertLevel(String address, byte alertLevel) {
		Log.i("iGate","setLinklossAlertLevel");
		boolean rev = false;
		if (connectedDevices.containsKey(address)) {
			rev = connectedDevices.get(address).setLinklossAlertLevel(alertLevel);
		}
		return rev;
	}

	public boolean iGateDeviceGetTxPower(String address) {
		boolean rev = false;
		if (connectedDevices.containsKey(address)) {
			rev = connectedDevices.get(address).getTxPower();
		}
		return rev;
	}

	public boolean iGateDeviceSetImmediateAlertLevel(String address, byte alertLevel) {
		Log.i("iGate","setImmediateAlertLevel");
		boolean rev = false;
		if (connectedDevices.containsKey(address)) {
			rev = connectedDevices.get(address).setImmediateAlertLevel(alertLevel);
		}
		return rev;
	}
		
	/*****************************************************************************/
	/* Scanning */
	/*****************************************************************************/
	private class ScanResultListener implements VersionedScanner.OnScanResultListener
	{
		@Override
		public void iGateDeviceFound(BluetoothDevice device, int rssi,
									 byte[] scanRecord) {

            // Any matching advertisement cancels the pending 5 s timeout, so Bluetooth is not
            // switched off once something is found.
            if(scanTimer!=null) {
                scanTimer.cancel();
                scanTimer = null;
            }

			// Repeated advertisements from one address are ignored, so the app hears about each
			// address once per scan.
			if (!discoveredDevices.containsKey(device.getAddress())) {
				iGateDevice newDevice = new iGateDevice(context, serviceUuid, device, autoConnect, deviceCallBacks,enablePair);
				discoveredDevices.put(device.getAddress(), newDevice);
				callback.iGateDeviceFound(device.getAddress(), rssi, scanRecord);

				// With autoConnect, the first new device stops the scan (state SearchStopped) and
				// is connected (state Connecting).
				if (autoConnect) {
					stopScanning();
                    newDevice.connect();
					updateState(iGateCallBacks.iGateHostState.iGateHostStateConnecting);

				}
			}
		}
	}
	/**
	 * The one listener passed to the scanner, created with this object.
	 */
	private ScanResultListener scanResultListener = new ScanResultListener();
	
	public void startScanning(boolean autoConnect) {
		// Scanning only starts once initialization has succeeded
		if (ready) {
				// Drops devices from earlier scans; deviceConnected relies on this map to store a
				// device on connect.
				discoveredDevices.clear();
				this.autoConnect = autoConnect;
				// The scanner is created once and reused, so the adapter and UUID it got on first
				// use stay in place.
				if (scanner == null) {
					scanner = VersionedScanner.newInstance(bluetoothAdapter, serviceUuid, scanResultListener);
				}
				scanner.startScan();
			// Searching is reported even if the scanner did nothing because the adapter was off.
			updateState(iGateCallBacks.iGateHostState.iGateHostStateSearching);
		}
	}

	/**
	 * With autoReset true, a scan that finds nothing within 5000 ms is stopped by ScanTimeoutTask,
	 * which also turns the adapter off; a found device cancels the timer first.
	 */
	public void startScanning(boolean autoConnect, boolean autoResetBluetoothAdapterWhenError) {
		// Optionally arm a 5 s timer that turns Bluetooth off if no device is found
		if (ready) {
			autoResetAdapterOnError = autoResetBluetoothAdapterWhenError;
			if(autoResetAdapterOnError)
			{
				startScanning(autoConnect);
				// Cancels a timer from an earlier call, so only one timeout is pending.
				if(scanTimer!=null)
					scanTimer.cancel();
				scanTimer = new Timer();
				scanTimeoutTask = new ScanTimeoutTask();
				scanTimer.schedule(scanTimeoutTask,5000);
			}else
				startScanning(autoConnect);
		}
	}
	
	public void stopScanning() {
		// scanner is created by startScanning, so call this only after a scan has been started;
		// SearchStopped is reported whatever the scanner did.
		scanner.stopScan();
		updateState(iGateCallBacks.iGateHostState.iGateHostStateSearchStopped);
	}

	/**
	 * Every state change goes through here, so the callback sees each one, repeated values
	 * included.
	 */
	private void updateState(iGateCallBacks.iGateHostState newState)
	{
		state = newState;
		callback.iGateHostDidUpdateState(state);		
	}
	
	/*****************************************************************************/
	/* IGateDevice Callbacks */
	/*****************************************************************************/
	private iGateDeviceCallBacks deviceCallBacks = new iGateDeviceCallBacks() {
		@Override
		public void deviceConnected(BluetoothDevice device) {
			Log.i("iGate", String.format("connected device's name is %s", device.getName()));
			// Devices connected by address come from discoveredDevices; one a scan restart dropped
			// from there is not stored, so no null value enters connectedDevices.
			if (!connectedDevices.containsKey(device.getAddress()) && discoveredDevices.containsKey(device.getAddress())) {
				connectedDevices.put(device.getAddress(), discoveredDevices.get(device.getAddress()));
			}

			// The app is told even when the device was not stored above.
			callback.iGateDeviceConnected(device.getAddress());
		}
        public void deviceServiceBonding(BluetoothDevice device) {

            callback.iGateDeviceServiceBonding(device.getAddress());
        }
		public void deviceServiceBond(BluetoothDevice device) {

			callback.iGateDeviceServiceBonded(device.getAddress());
		}
		public void deviceDisconnected(BluetoothDevice device) {
			// When the last device leaves, userDisconnected chooses the state: after
			// iGateDeviceDisconnect it is Disconnected, and after a lost link it is Idle.
			connectedDevices.remove(device.getAddress());
			callback.iGateDeviceDisConnected(device.getAddress());
			if (connectedDevices.isEmpty())
			{
				if (userDisconnected)
				{
					updateState(iGateCallBacks.iGateHostState.iGateHostStateDisconnected);
				}
				else
				{
					updateState(iGateCallBacks.iGateHostState.iGateHostStateIdle);
				}
			}
		}
		public void deviceReceivedData(BluetoothDevice device, byte[] data) {
			callback.iGateDeviceReceivedData( device.getAddress(), data);
		}
		@Override
		public void deviceRssiReport(BluetoothDevice device, int rssi) {
			callback.iGateDeviceUpdateRssi(device.getAddress(), rssi);
		}
		@Override
		public void deviceLinkLossAlertLevelReport(BluetoothDevice device, byte alertLevel)
		{
			callback.iGateDeviceLinkLossAlertLevelReport(device.getAddress(),alertLevel);
		}
		@Override
		public void deviceTxPowerReport(BluetoothDevice device, byte power)
		{
			callback.iGateDeviceTxPowerReport(device.getAddress(),power);
		}

        @Override
        public void deviceReceivedCtr(BluetoothDevice device, byte[] data) {
            // Unlike the other reports, this one passes the BluetoothDevice itself rather than its
            // address.
            callback.iGateDeviceReceivedCtr(device,data);
        }
	};

	/*****************************************************************************/
	/* Private */
	/*****************************************************************************/
	private static Handler mainHandler = new Handler();

	private Context context = null;

	private UUID serviceUuid;
	private boolean enablePair = true;
	private iGateCallBacks callback = null;
	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private boolean ready = false;
	private VersionedScanner scanner = null;
	private boolean autoConnectAfterInit = false;
	private boolean autoConnect = false;
	private boolean autoResetAdapterOnError = false;

	/**
	 * Both maps are keyed by BluetoothDevice.getAddress().
	 */
	private Map<String, iGateDevice> discoveredDevices = new HashMap<String, iGateDevice>();
	private Map<String, iGateDevice> connectedDevices = new HashMap<String, iGateDevice>();

	/**
	 * Set by iGateDeviceDisconnect and cleared by iGateDeviceConnect.
	 */
	boolean userDisconnected = false;
	/**
	 * Non-null only while a scan timeout is pending.
	 */
	Timer scanTimer;
	ScanTimeoutTask scanTimeoutTask;

	/**
	 * Fires on the Timer thread and hands its work to the main thread, where scan results and
	 * state changes are handled. Disabling the adapter and clearing ready means initialize must
	 * succeed again before scanning.
	 */
	class ScanTimeoutTask extends TimerTask {
		public void run() {
			mainHandler.post(new Runnable() {
				public void run() {
					Log.i("iGate", "scan timer 5s");
					// The task has run, so its Timer thread is ended.
					if(scanTimer!=null) {
						scanTimer.cancel();
						scanTimer = null;
					}
					// The scan is stopped only if it is still running; the adapter is disabled in
					// any case, even with devices connected.
					if (state == iGateCallBacks.iGateHostState.iGateHostStateSearching) {
						stopScanning();
					}
					//disable bluetooth
					bluetoothAdapter.disable();
					ready = false;
				}
			});
		}
	}
	//get the connected devices
	public Set<String> getConnectedDevices() {
		// A live view of the map's keys that changes as devices connect and disconnect; copy it to
		// keep a snapshot.
		return connectedDevices.keySet();
	}
}
