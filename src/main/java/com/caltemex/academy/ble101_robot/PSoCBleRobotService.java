/*
 * Keeps one BLE GATT connection to the robot for a bound client and turns its events into
 * broadcasts. connect opens or reuses a BluetoothGatt, and mGattCallback then reports the link,
 * runs service discovery and turns on notifications for the LED and both pumps, one descriptor
 * write at a time. The client's write methods all pass through writeCharacteristic, which sends
 * one byte and drops the write until discovery has stored the robot service. Values the robot
 * reports set three switch flags, and each report sends ACTION_DATA_AVAILABLE so a receiver can
 * read the getters. initialize must succeed before connect does anything, and close releases the
 * GATT so the next connect opens a new one.
 */
package com.caltemex.academy.ble101_robot;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the robot. ControlActivity calls its write
 * methods, and it broadcasts connection changes and the robot's reported switch states.
 */
public class PSoCBleRobotService extends Service {

    private static final String TAG = PSoCBleRobotService.class.getSimpleName();

    /**
     * The broadcasts carry only the action and no extras, so receivers read state through the
     * getters.
     */
    public static final String ACTION_GATT_CONNECTED = "com.caltemex.academy.ble101_robot.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.caltemex.academy.ble101_robot.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_DATA_AVAILABLE = "com.caltemex.academy.ble101_robot.ACTION_DATA_AVAILABLE";

    /* The robot's GATT table: one primary service, one characteristic for each command */
    static final UUID ROBOT_SERVICE = robotUuid(0x00);
    static final UUID LED_CHARACTERISTIC = robotUuid(0x01);
    static final UUID LED_OFF_CHARACTERISTIC = robotUuid(0x02);
    static final UUID STUP_CHARACTERISTIC = robotUuid(0x03);
    static final UUID STDOWN_CHARACTERISTIC = robotUuid(0x04);
    static final UUID CGMP_CHARACTERISTIC = robotUuid(0x05);
    static final UUID IPSC2_CHARACTERISTIC = robotUuid(0x06);
    static final UUID IPSC3_CHARACTERISTIC = robotUuid(0x07);
    static final UUID IPSC4_CHARACTERISTIC = robotUuid(0x08);
    static final UUID FIB1_CHARACTERISTIC = robotUuid(0x09);
    static final UUID FIB2_CHARACTERISTIC = robotUuid(0x0A);
    static final UUID FIB3_CHARACTERISTIC = robotUuid(0x0B);
    static final UUID FIB4_CHARACTERISTIC = robotUuid(0x0C);
    static final UUID PUMP1_CHARACTERISTIC = robotUuid(0x0D);
    static final UUID PUMP2_CHARACTERISTIC = robotUuid(0x0E);
    /* These also notify the robot's own state */
    static final UUID[] NOTIFYING_CHARACTERISTICS = {
            LED_CHARACTERISTIC, PUMP1_CHARACTERISTIC, PUMP2_CHARACTERISTIC};
    /**
     * Every characteristic that is not in NOTIFYING_CHARACTERISTICS, so the two arrays together
     * cover all fourteen ids from 0x01 to 0x0E.
     */
    static final UUID[] WRITE_ONLY_CHARACTERISTICS = {
            LED_OFF_CHARACTERISTIC, STUP_CHARACTERISTIC, STDOWN_CHARACTERISTIC,
            CGMP_CHARACTERISTIC, IPSC2_CHARACTERISTIC, IPSC3_CHARACTERISTIC, IPSC4_CHARACTERISTIC,
            FIB1_CHARACTERISTIC, FIB2_CHARACTERISTIC, FIB3_CHARACTERISTIC, FIB4_CHARACTERISTIC};
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902 on the Bluetooth base
     * UUID); writing ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    /**
     * The head of the queue is the descriptor write in flight, and it is removed only when
     * onDescriptorWrite reports it.
     */
    private final Queue<BluetoothGattDescriptor> mPendingDescriptorWrites = new ArrayDeque<>();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Remembered so that connect can reuse mBluetoothGatt when it is asked for the same device
     * again.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /* Set once the services are discovered, cleared when the link drops */
    private BluetoothGattService mRobotService;
    /**
     * All false until the first successful read or notification, and set only by
     * updateSwitchState.
     */
    private boolean mLedSwitchState;
    private boolean mPump1SwitchState;
    private boolean mPump2SwitchState;

    /**
     * Writes id as four lowercase hex digits into a fixed pattern, so 0x0A gives
     * a8b3000a-5c7e-4f21-9d3b-0e6f2c4a17d5; the service (0x00) and every characteristic follow the
     * same scheme.
     */
    private static UUID robotUuid(int id) {
        return UUID.fromString(String.format("a8b3%04x-5c7e-4f21-9d3b-0e6f2c4a17d5", id));
    }

    /**
     * Each handler starts the next step: a connection starts discovery, discovery starts the
     * notification setup, and notifications update the switch flags.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server");
                // This is sent before discovery, so mRobotService is still null and writes stay
                // dropped until onServicesDiscovered succeeds.
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                // Clearing it makes writeCharacteristic drop writes on the lost link, while
                // mBluetoothGatt stays set so a connect to the same address can reuse it.
                mRobotService = null;
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(ROBOT_SERVICE);
            // If discovery fails or the device lacks the robot service, mRobotService stays null
            // and every write stays dropped.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w(TAG, "Robot service not discovered: " + status);
                return;
            }
            mRobotService = service;
            // GATT takes one descriptor write at a time; onDescriptorWrite sends the next.
            for (UUID uuid : NOTIFYING_CHARACTERISTICS) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                // This only routes incoming notifications to this callback; the peripheral starts
                // sending them only after its CCCD is written.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor =
                        characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mPendingDescriptorWrites.add(descriptor);
            }
            // Starts the chain with the first queued write, the LED's; the others wait for
            // onDescriptorWrite.
            gatt.writeDescriptor(mPendingDescriptorWrites.peek());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // The finished write is removed whatever its status, so the chain moves on. With three
            // descriptors, discovery sends the LED's, the next two callbacks send PUMP1's and
            // PUMP2's, and the third callback finds the queue empty.
            mPendingDescriptorWrites.poll();
            if (!mPendingDescriptorWrites.isEmpty()) {
                gatt.writeDescriptor(mPendingDescriptorWrites.peek());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful read updates a flag; a failed read leaves the last known state.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateSwitchState(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            updateSwitchState(characteristic);
        }
    };

    /**
     * Shared by reads and notifications, so both kinds of report set the flags the same way.
     */
    private void updateSwitchState(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // The value counts as on when its first byte is nonzero, so [1] gives true, while [0], an
        // empty array or null give false.
        boolean on = value != null && value.length > 0 && value[0] != 0;
        UUID uuid = characteristic.getUuid();
        if (LED_CHARACTERISTIC.equals(uuid)) {
            mLedSwitchState = on;
        } else if (PUMP1_CHARACTERISTIC.equals(uuid)) {
            mPump1SwitchState = on;
        } else if (PUMP2_CHARACTERISTIC.equals(uuid)) {
            mPump2SwitchState = on;
        } else {
            // UUIDs other than the three switch characteristics change nothing and send no
            // broadcast, but a report that repeats the current state is still broadcast.
            return;
        }
        broadcastUpdate(ACTION_DATA_AVAILABLE);
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * getService hands out this very instance, so it works only for a client in the same process
     * that casts the binder it gets in onServiceConnected.
     */
    public class LocalBinder extends Binder {
        PSoCBleRobotService getService() {
            return PSoCBleRobotService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Takes the Bluetooth adapter; false when the device has none.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager and a missing adapter both end up as a null adapter, which
        // makes connect refuse until this returns true.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Connects to the robot at the given address, or reconnects the connection already held for
     * it. False when there is no adapter or no address.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // For the same address with a GATT still held, the code reconnects over it rather than
        // opening a second connection; after close, mBluetoothGatt is null and this branch is
        // skipped.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.i(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // This returns only whether the request was accepted; the outcome arrives later
            // through onConnectionStateChange.
            return mBluetoothGatt.connect();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address. autoConnect
        // false asks for a direct connection now.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address)
                .connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        // True means only that the connection was requested, not that it was made.
        return true;
    }

    /**
     * This ends the link but keeps the GATT object, so onConnectionStateChange still reports
     * DISCONNECTED and connect can reuse it.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the BluetoothGatt; the next connect opens a new one.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Nulling the field makes writeCharacteristic drop writes and makes connect open a new
            // GATT, even for the same address.
            mBluetoothGatt = null;
        }
    }

    /* Writes 1 for true and 0 for false; sends nothing until the services are discovered */
    private void writeCharacteristic(UUID uuid, boolean value) {
        // Both checks are needed: mBluetoothGatt is null before connect and after close, and
        // mRobotService is null before discovery and after a disconnect.
        if (mBluetoothGatt == null || mRobotService == null) {
            Log.w(TAG, "Not connected to the robot");
            return;
        }
        BluetoothGattCharacteristic characteristic = mRobotService.getCharacteristic(uuid);
        characteristic.setValue(new byte[]{(byte) (value ? 1 : 0)});
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Each public write method fixes one characteristic and passes the flag through, so all of
     * them share writeCharacteristic's guard and single-byte encoding.
     */
    public void writeLedCharacteristic(boolean value) {
        writeCharacteristic(LED_CHARACTERISTIC, value);
    }

    public void writeLedOffCharacteristic(boolean value) {
        writeCharacteristic(LED_OFF_CHARACTERISTIC, value);
    }

    public void writeStupCharacteristic(boolean value) {
        writeCharacteristic(STUP_CHARACTERISTIC, value);
    }

    public void writeStdownCharacteristic(boolean value) {
        writeCharacteristic(STDOWN_CHARACTERISTIC, value);
    }

    public void writecGMPCharacteristic(boolean value) {
        writeCharacteristic(CGMP_CHARACTERISTIC, value);
    }

    public void writeiPSC2Characteristic(boolean value) {
        writeCharacteristic(IPSC2_CHARACTERISTIC, value);
    }

    public void writeiPSC3Characteristic(boolean value) {
        writeCharacteristic(IPSC3_CHARACTERISTIC, value);
    }

    public void writeiPSC4Characteristic(boolean value) {
        writeCharacteristic(IPSC4_CHARACTERISTIC, value);
    }

    public void writeFib1Characteristic(boolean value) {
        writeCharacteristic(FIB1_CHARACTERISTIC, value);
    }

    public void writeFib2Characteristic(boolean value) {
        writeCharacteristic(FIB2_CHARACTERISTIC, value);
    }

    public void writeFib3Characteristic(boolean value) {
        writeCharacteristic(FIB3_CHARACTERISTIC, value);
    }

    public void writeFib4Characteristic(boolean value) {
        writeCharacteristic(FIB4_CHARACTERISTIC, value);
    }

    public void writePump1Characteristic(boolean value) {
        writeCharacteristic(PUMP1_CHARACTERISTIC, value);
    }

    public void writePump2Characteristic(boolean value) {
        writeCharacteristic(PUMP2_CHARACTERISTIC, value);
    }

    /**
     * These return the flags from the latest report; reading them after ACTION_DATA_AVAILABLE
     * gives the state that broadcast announced.
     */
    public boolean getLedSwitchState() {
        return mLedSwitchState;
    }

    public boolean getPump1SwitchState() {
        return mPump1SwitchState;
    }

    public boolean getPump2SwitchState() {
        return mPump2SwitchState;
    }
}
