package cn.soltefen.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Events from iGateDevice; they arrive on BLE or Timer threads, not necessarily the UI thread.
 */
public interface iGateDeviceCallBacks {
	public void deviceConnected( BluetoothDevice device );
	/**
	 * Asks the app to pair or approve, then call continueBonding.
	 */
	public void deviceServiceBonding( BluetoothDevice device );
	/**
	 * Sent once both notifications are enabled, or only the data one where the peripheral has no
	 * readable control characteristic.
	 */
	public void deviceServiceBond( BluetoothDevice device );
	public void deviceDisconnected( BluetoothDevice device );
	public void deviceReceivedData( BluetoothDevice device, byte []data );
	public void deviceReceivedCtr( BluetoothDevice device, byte []data );
	public void deviceRssiReport(BluetoothDevice device, int rssi);
	public void deviceLinkLossAlertLevelReport(BluetoothDevice device, byte alertlevel);
	public void deviceTxPowerReport(BluetoothDevice device, byte txpower);
}
