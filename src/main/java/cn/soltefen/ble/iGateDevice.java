/*
 * Wraps one BLE peripheral. It opens a GATT connection, finds the data, control, alert and
 * transmit-power characteristics, and turns on notifications one characteristic at a time. Android
 * reports every result to gattCallback, which updates state, the characteristic fields and
 * bondStep, then forwards events to the iGateDeviceCallBacks listener. Bonding runs as a chain:
 * service discovery schedules a BondTask that reports deviceServiceBonding, continueBonding() or
 * setPairState() enables the next notification, and each successful descriptor write advances
 * bondStep until deviceServiceBond is sent. Reads and writes do nothing until discovery has filled
 * their characteristic field. A disconnect closes and clears gatt, and reset() clears the
 * discovered characteristics and bond counters on every connection change.
 */
package cn.soltefen.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class iGateDevice  {
	// private members
	private boolean enablePair = true;
	private Context context;
	private BluetoothDevice device = null;
	private iGateDeviceCallBacks callBacks;
	/**
	 * Null until connect() or bondService() creates it, and set back to null after close() on
	 * disconnect; every GATT operation checks it first.
	 */
	private BluetoothGatt gatt = null;
	private boolean connected = false;
	private boolean autoBondService = false;
	private UUID serviceUuid;
	private List<BluetoothGattService> services;
	private boolean paired = false;
	/**
	 * Idle at start and after disconnect, Connected on connect, and Bonded after any successful
	 * descriptor write.
	 */
	private iGateCallBacks.iGateDeviceState state = iGateCallBacks.iGateDeviceState.iGateDeviceStateIdle;
	/**
	 * Within each UUID group, a readable characteristic becomes the Rx field; otherwise a
	 * write-without-response one becomes the Tx field.
	 */
	private BluetoothGattCharacteristic rxCharacteristic = null;
	private BluetoothGattCharacteristic txCharacteristic = null;
	private BluetoothGattCharacteristic ctrRxCharacteristic = null;
	private BluetoothGattCharacteristic ctrTxCharacteristic = null;
	private BluetoothGattCharacteristic immediateAlertCharacteristic = null;
	private BluetoothGattCharacteristic linkLossCharacteristic = null;
	private BluetoothGattCharacteristic txPowerCharacteristic = null ;
	private BluetoothGattCharacteristic batteryCharacteristic = null ;
	
	// number of notifications already enabled during service bonding
	private int bondStep = 0;
	
	public iGateDevice(Context context,
			UUID serviceUuid,
			BluetoothDevice device,
			boolean autoBondService,
			iGateDeviceCallBacks	callbacks,
			boolean enablePair) {
		this.context = context;
		this.device = device;
		this.callBacks = callbacks;
		this.serviceUuid = serviceUuid;
		// set auto bond flag
		this.autoBondService = autoBondService;
		bondStep = 0;
		this.enablePair = enablePair;
		rxCharacteristic = null;
		ctrRxCharacteristic = null;
	}

	public BluetoothDevice getBluetoothDevice(){
		return this.device;
	}
	
	public iGateCallBacks.iGateDeviceState getState() {
		return state;
	}
	
	// public apis
	//
	public boolean connect() {
		if(gatt!=null) {
			return gatt.connect();
		} else {
			gatt = device.connectGatt(context, false, gattCallback);
			return true;
		}
	}

	public void disconnect() {
		if(gatt!=null) {
			gatt.disconnect();
		}
	}
	/**
	 * With no gatt this only connects; discovery then starts by itself only when autoBondService
	 * is set, because onConnectionStateChange issues it.
	 */
	public void bondService() {
		if(this.gatt != null) {
			Log.i("iGateDevice", "start discover service");
			this.gatt.discoverServices();
		} else {
			this.gatt = this.device.connectGatt(context, false, gattCallback);
		}
	}
	
	/**
	 * The value returned only tells whether the request started; the RSSI itself arrives in
	 * onReadRemoteRssi as deviceRssiReport.
	 */
	public boolean getRemoteRssi() { 
		if(gatt!=null) {
			return gatt.readRemoteRssi();
		} else {
			return false;
		}
	}
	/**
	 * Does nothing before discovery has found a Tx characteristic; discovery has already set its
	 * write type to no-response.
	 */
	public void sendData(byte []data) {
		if(txCharacteristic!=null && gatt!=null) {
		 txCharacteristic.setValue(data);
		 gatt.writeCharacteristic(txCharacteristic);
		}
	}
	
	public void sendRawCtr(byte []data) {
		if(ctrTxCharacteristic!=null && gatt!=null) {
		 ctrTxCharacteristic.setValue(data);
		 gatt.writeCharacteristic(ctrTxCharacteristic);
		}
	}
	
	public String getName() {
		return device.getName();		
	}
	
	public boolean setName(String name) {
		if(ctrTxCharacteristic!=null && gatt!=null) {
			return true; // signal the operation is process
		} else {
			return false;
		}
	}
	
	public boolean getAioLevel(int AioSelector) {
		return true;
	}
	
	public boolean setIBeaconUUID128(String uuid128) {
		return true;
	}

	public boolean getIBeaconMajorNumber() {
		return true;
	}
	
	public boolean setIBeaconMajorNumber( short major ) {
		return true;
	}
	
	public boolean getIBeaconMinorNumber() {
		return true;
	}
	
	public boolean setIBeaconMinorNumber( short minor ) {
		return true;
	}
	
	public boolean getIBeaconPowerlevelAtOneMeter() {
		return true;
	}
	
	public boolean setIBeaconPowerlevelAtOneMeter( short power ) {
		return true;
	}

	public boolean getIBeaconAdvertiseInterval() {
		return true;
	}
	
	public boolean setIBeaconAdvertiseInterval( short interval ) {
		return true;
	}
	
	public boolean getBatteryLevel() {
		if( batteryCharacteristic!=null && gatt!=null ) {
		return gatt.readCharacteristic(batteryCharacteristic);		
		}
		return false;
	}
	
	/**
	 * The value read comes back through onCharacteristicRead, which passes its first byte to
	 * deviceLinkLossAlertLevelReport.
	 */
	public boolean getLinklossAlertLevel() {
		Log.i("iGateDevice", "getLinklossAlertLevel");
		if( linkLossCharacteristic!=null && gatt!=null ) {
			return gatt.readCharacteristic(linkLossCharacteristic);
		} else {
			return false;
		}
	}

	/**
	 * Writes a one-byte value; discovery only accepts this characteristic when it allows writes
	 * with response.
	 */
	public boolean setLinklossAlertLevel(byte alert_level) {
		if( linkLossCharacteristic!=null && gatt!=null ) {
			linkLossCharacteristic.setValue(new byte[]{alert_level});
			return gatt.writeCharacteristic(linkLossCharacteristic);
		} else {
			return false;
		}
	}
	
	/**
	 * The result is delivered through onCharacteristicRead as deviceTxPowerReport with the first
	 * byte of the value.
	 */
	public boolean getTxPower() {
		if (txPowerCharacteristic != null && gatt != null) {			
			return gatt.readCharacteristic(txPowerCharacteristic);
		} else {
			return false;
		}
	}
	
	public boolean setImmediateAlertLevel(byte alert_level) {
		if (immediateAlertCharacteristic != null && gatt != null) {
			immediateAlertCharacteristic.setValue(new byte[]{alert_level});
			return gatt.writeCharacteristic(immediateAlertCharacteristic);
		} else {
			return false;
		}
	}

	
	/**
	 * Starts the notification chain only when paired, the data characteristic is known and no
	 * notification has been confirmed yet.
	 */
	public void setPairState(boolean paired) {
		this.paired = paired;
		
		if (this.paired && this.rxCharacteristic != null && bondStep == 0) {
			enableNextNotification();	
		}
	}
	
	/**
	 * Counts attempts since the last connection change. The next notification is enabled at once
	 * when pairing is disabled, the device is already bonded, or on Lollipop and later. On older
	 * versions while not bonded, a BondTask is scheduled 500 ms later instead. Example: after
	 * reset() sets bondAttempts to 0, calls 1 to 10 each schedule a retry, and call 11 (11 > 10)
	 * enables the notification without a bond.
	 */
	public void continueBonding() {
		bondAttempts ++;
		if( !this.enablePair ) {
			enableNextNotification();
			return ;
		}
		
		if( this.device.getBondState() == BluetoothDevice.BOND_BONDED ) {
			enableNextNotification();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			enableNextNotification();
		} else {
			// Cancelling the earlier timer keeps at most one BondTask pending from this path.
			if( timer != null ) {
				timer.cancel();
			}
			if(bondAttempts > 10 ) {
				enableNextNotification();
			} else {
				timer = new Timer();
				bondTask = new BondTask();
				timer.schedule(bondTask, 500);

			}
		}
	}
	// ---- private helpers ------
	private void reset() {
		rxCharacteristic = null;
		txCharacteristic = null;
		ctrRxCharacteristic = null;
		ctrTxCharacteristic = null;
		immediateAlertCharacteristic = null;
		linkLossCharacteristic = null;
		txPowerCharacteristic = null;
		bondStep = 0;
		bondAttempts = 0;
	}

	/**
	 * Each setNotify leads to a descriptor write, and onDescriptorWrite increments bondStep and
	 * calls back here. The sequence is therefore data notification, then control notification,
	 * then deviceServiceBond.
	 */
	private void enableNextNotification() {
		switch(bondStep) {
		case 0:
			setNotify(rxCharacteristic, true);
			break;
			
		case 1:
			// A peripheral without a readable control characteristic is bonded once data
			// notifications are on.
			if (ctrRxCharacteristic != null) {
				setNotify(ctrRxCharacteristic, true);
			} else {
				callBacks.deviceServiceBond(device);
			}
			break;
			
		default:
			callBacks.deviceServiceBond(device);
			break;
		}
	}
	
	/**
	 * The Android-side subscription alone does not make the peripheral send anything, so the
	 * configuration descriptor is also written. If the characteristic lacks that descriptor, no
	 * write is issued and onDescriptorWrite never advances the chain.
	 */
	private void setNotify(BluetoothGattCharacteristic chr, boolean notify) {
		Log.i("iGateDevice", "set notify");
		if(!gatt.setCharacteristicNotification(chr, notify)) {
			Log.i("iGateDevice", "Seting proper notification status for characteristic failed!"); 
		}
        // write the client characteristic configuration descriptor as well
		 String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
		 BluetoothGattDescriptor descriptor = chr.getDescriptor( UUID.fromString(CCCD) );
		 if (descriptor != null) {
			 byte[] val = notify? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE:BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
			 descriptor.setValue( val );
			 gatt.writeDescriptor( descriptor );
		 }
	}
	// ---- private callbacks ---------
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        	
        	// Runs before newState is inspected, so both connect and disconnect start with no
        	// characteristics and bondStep 0.
        	reset();
        	// report ...
            if (newState == BluetoothProfile.STATE_CONNECTED) {
				connected = true;
				state = iGateCallBacks.iGateDeviceState.iGateDeviceStateConnected;
				callBacks.deviceConnected(device);
                // With autoBondService, discovery follows straight after connection and the caller
                // need not call bondService().
                if(autoBondService) {
					iGateDevice.this.gatt.discoverServices();
				}

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            	// close() releases the gatt and the field is cleared, so a later connect() creates a
            	// new one; a pending bond task is cancelled with it.
            	resetBondStep();
            	if (timer != null)
            		timer.cancel();
            	iGateDevice.this.gatt.close();
            	iGateDevice.this.gatt = null;
            	connected = false;
            	state = iGateCallBacks.iGateDeviceState.iGateDeviceStateIdle;
				callBacks.deviceDisconnected(device);
            }
            
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	Log.i("iGateDevice", "service discovered done");
         	  if (status == BluetoothGatt.GATT_SUCCESS) {
         		   if(services!=null && services.size()>0) {
         			   services.clear();
         		   }
         		   if(iGateDevice.this.gatt!=null) {
         			   services = iGateDevice.this.gatt.getServices();
         		   }

         		   // Only the configured service is searched for data and control characteristics,
         		   // each matched against three UUIDs. Three further fixed service UUIDs supply
         		   // the alert and power fields. A later match overwrites an earlier one.
         		   for( BluetoothGattService service:services ) {
         			if( service.getUuid().equals(serviceUuid) ) {
                        for (BluetoothGattCharacteristic charac : service.getCharacteristics()) {
                        	if( charac.getUuid().equals(UUID.fromString("00002a4d-0000-1000-8000-00805f9b34fb")) ||
                        		charac.getUuid().equals(UUID.fromString("81eb77bd-89b8-4494-8a09-7f83d986ddc7")) ||
                        		charac.getUuid().equals(UUID.fromString("803C3B1F-D300-1120-0530-33A62B7838C9")) 	) {
                        		
                        		// Read is tested first, so a characteristic with both read and
                        		// write-without-response becomes Rx only, and Tx stays as it was.
                        		if ((charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
	                        		rxCharacteristic = charac;
	        						Log.i("iGateDevice", "Rx char found");
                        		}
	        					
	        					else if( (charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 ) {
	        						txCharacteristic = charac;
	        						txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	        						Log.i("iGateDevice", "Tx char found");
	        					} 
	        				
                        	} else if ( charac.getUuid().equals(UUID.fromString("00002a4f-0000-1000-8000-00805f9b34fb")) ||
                        				   charac.getUuid().equals(UUID.fromString("6c1cef07-3377-410e-b231-47f76c5a39e1")) ||
                        				   charac.getUuid().equals(UUID.fromString("702C3B1F-5700-1120-0530-33A62B7838C9")) ){
                        		
                        		if ((charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
	                        		ctrRxCharacteristic = charac;
		        					Log.i("iGateDevice", "CtrRx char found");
                        		}

	        					else if( (charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
	        						ctrTxCharacteristic = charac;
	        						ctrTxCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	        						Log.i("iGateDevice", "CtrTx char found");
	        					} 

                        	}
                        }
         			} else if( service.getUuid().equals(UUID.fromString("00001802-0000-1000-8000-00805F9B34FB")) ) {
                        for (BluetoothGattCharacteristic charac : service.getCharacteristics()) {
                        	// The immediate alert characteristic must allow
                        	// write-without-response, while the link-loss one below must allow
                        	// write with response.
                        	if(charac.getUuid().equals(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb")) ) {
                    			if ((charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    				immediateAlertCharacteristic = charac;
                    				Log.i("iGateDevice", "Imm alert char found");
                    			}
                        	 }
                        }                       
         			   
         			}
         			 else if( service.getUuid().equals(UUID.fromString("00001803-0000-1000-8000-00805F9B34FB")) ) {
         				 for (BluetoothGattCharacteristic charac : service.getCharacteristics()) {
         					 if(charac.getUuid().equals(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb")) ) {
         						 if ((charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
         							 linkLossCharacteristic = charac;
         							 Log.i("iGateDevice", "link loss alert char found");
         						 }
                    		 }
         				 }          	        					
             		   }
						else if( service.getUuid().equals(UUID.fromString("00001804-0000-1000-8000-00805F9B34FB")) ) {
							for (BluetoothGattCharacteristic charac : service.getCharacteristics()) {
								if(charac.getUuid().equals(UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb")) ) {
									if ((charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
										txPowerCharacteristic = charac;
										Log.i("iGateDevice", "tx power char found");
									}
								}
							}
						}
         		   }
         	    	 
         	    	 // on finished discover
         	    	if( enablePair==true ) {
	         	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
	         	    		Log.i("iGateDevice", "set notify for lolli");
	        	    		if( bondStep == 0 ) {
				        		if (timer != null)
									timer.cancel();
	        	    			if( rxCharacteristic != null ) { 
						            timer = new Timer();
			        		 		bondTask = new BondTask();
				           			timer.schedule(bondTask, 500);
	        	    			} else {
	        	    				// Without a data characteristic there is no first notification
	        	    				// to enable, so the connection is dropped.
	        	    				iGateDevice.this.disconnect();	
	        	    			}
	        	    		}
	        		 	} else {
	        		 		// check pair state
	        		 		if( iGateDevice.this.device.getBondState() == BluetoothDevice.BOND_BONDED ) {
	        		 			paired = true;
	        		 			if( bondStep == 0 ) {
	        		 				if(timer!=null)
	        		 					timer.cancel();
		        		 			timer = new Timer();
		        		 		    bondTask = new BondTask();
		        		 			timer.schedule(bondTask, 500);	
	        		 			}
	        		 		} else {
								// Not yet bonded on an older version; the BondTask still runs, and
								// continueBonding() then retries every 500 ms.
								if (timer != null)
									timer.cancel();
								timer = new Timer();
		        		 		bondTask = new BondTask();
			           			timer.schedule(bondTask, 500);	
	        		 		}
	        		 	}
         	    	} else {
         	    		// notify pair is not completed...
         	    		callBacks.deviceServiceBonding(device);
         	    	}
         	   }
         	
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        	// Failed reads are dropped. The alert-level UUID is always reported as link loss,
        	// since getLinklossAlertLevel is the only read of that UUID here.
        	if( status == BluetoothGatt.GATT_SUCCESS ) {
        		byte[] value = characteristic.getValue();
        		if (characteristic.getUuid().equals(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"))) {
        			callBacks.deviceLinkLossAlertLevelReport(device, value[0]);
        		} else if (characteristic.getUuid().equals(UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb"))) {
        			callBacks.deviceTxPowerReport(device, value[0]);
        		}
        	}

        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        	// notifications received !
        	final byte[] value = characteristic.getValue();
        	// Matches by identity against the stored objects; notifications from any other
        	// characteristic are ignored.
        	if( characteristic == rxCharacteristic ) {
        		callBacks.deviceReceivedData( device, value);
        	} else if( characteristic == ctrRxCharacteristic ) {
        		callBacks.deviceReceivedCtr( device, value );
        	}
        }
        
    	@Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        	// The RSSI is reported without looking at status.
        	callBacks.deviceRssiReport(device, rssi);
        }

        @Override
    	public void onDescriptorWrite(BluetoothGatt gatt, 
    			BluetoothGattDescriptor descriptor,
    			int status) {
    		// Any successful descriptor write advances bondStep, whichever descriptor it was. A
    		// failure leaves bondStep unchanged and stops the chain.
    		if( status == BluetoothGatt.GATT_SUCCESS ) {
           		// notification enabled...
        		state = iGateCallBacks.iGateDeviceState.iGateDeviceStateBonded;
           		incrementBondStep();
               	enableNextNotification();
    		} else {
    			Log.i("iGateDevice","set notification not success");
    		}
        }
    };

    private void resetBondStep() {
		bondStep = 0;
	}
    private void incrementBondStep() {
    	bondStep++;
	}
    /**
     * Counts continueBonding() calls since the last connection change; from the eleventh call,
     * older versions stop waiting for the bond.
     */
    private int bondAttempts = 0;
    /**
     * Replaced on each schedule, after the previous one is cancelled, and also cancelled on
     * disconnect.
     */
    Timer timer;
    BondTask bondTask;

    /**
     * Runs on the Timer's own thread 500 ms after scheduling, so deviceServiceBonding reaches the
     * listener off the GATT callback.
     */
    class BondTask extends TimerTask {
        @Override
        public void run() {
            callBacks.deviceServiceBonding(device);
        }
    }
}
