/*
 * Defines how iGate reports host state, scan finds and per-device events to the application,
 * mostly keyed by the device address string. iGateDeviceReceivedCtr is the exception and receives
 * the BluetoothDevice itself. Null gives an empty body for every method.
 */
package cn.soltefen.ble;

import android.bluetooth.BluetoothDevice;

public interface iGateCallBacks {

	/**
	 * iGate reports Idle for an address that was discovered but is not connected, and Unknown for
	 * an address it has never seen.
	 */
	public enum iGateDeviceState {
		iGateDeviceStateUnknown,
		iGateDeviceStateIdle,
		iGateDeviceStateConnected,
		iGateDeviceStateBonded
	}
	
	/**
	 * Init holds until the first update. PoweredOff, Unknown, BluetoothUnsupported and
	 * BleUnsupported come from failed initialization, Searching, SearchStopped and Connecting come
	 * from scanning, and Disconnected or Idle follow the last device leaving.
	 */
	public enum iGateHostState {
		iGateHostStateInit,
		iGateHostStatePoweredOff,
		iGateHostStateIdle,
		iGateHostStateSearching,
		iGateHostStateSearchStopped,
		iGateHostStateConnecting,
		iGateHostStateDisconnected,
		iGateHostStateUnknown,
		iGateHostStateBluetoothUnsupported,
		iGateHostStateBleUnsupported
	}
	
	public void iGateHostDidUpdateState(iGateHostState state);
	
	/**
	 * Called once per address per scan, with the raw advertisement bytes that matched the service
	 * UUID.
	 */
	public void iGateDeviceFound(String deviceId, int rssi, byte[] scanRecord);

	public void iGateDeviceConnected(String deviceId);

    public void iGateDeviceServiceBonding(String deviceId);

    public void iGateDeviceServiceBonded(String deviceId);

	public void iGateDeviceDisConnected(String deviceId);
	
	public void iGateDeviceReceivedData(String deviceId, byte[] data);

	public void iGateDeviceReceivedCtr(BluetoothDevice device,byte[] data);

	public void iGateDeviceUpdateRssi(String deviceId, int rssi);
	
	public void iGateDeviceLinkLossAlertLevelReport(String address, byte alertLevel);
	
	public void iGateDeviceTxPowerReport(String address, byte power);
	
	/**
	 * An implementation that ignores every event; a subclass can override just the methods it
	 * needs.
	 */
	public class Null implements iGateCallBacks {
		@Override
		public void iGateHostDidUpdateState(iGateHostState state) {
		}
		
		@Override
		public void iGateDeviceFound(String deviceId, int rssi, byte[] scanRecord) {
		}

		@Override
		public void iGateDeviceConnected(String deviceId) {			
		}

        @Override
        public void iGateDeviceServiceBonding(String deviceId) {

        }

        @Override
        public void iGateDeviceServiceBonded(String deviceId) {
			
		}

		@Override
		public void iGateDeviceDisConnected(String deviceId) {
		}

		@Override
		public void iGateDeviceReceivedData(String deviceId, byte[] data) {
		}

        @Override
        public void iGateDeviceReceivedCtr(BluetoothDevice device,byte[] data) {
        }

		@Override
		public void iGateDeviceUpdateRssi(String deviceId, int rssi) {
		}
		
		@Override
		public void iGateDeviceLinkLossAlertLevelReport(String address, byte alertLevel)
		{
			
		}
		
		@Override
		public void iGateDeviceTxPowerReport(String address, byte power)
		{
			
		}
	}
}
