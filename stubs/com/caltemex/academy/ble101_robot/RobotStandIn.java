/*
 * Serves as the BLE device at one address on Robolectric's Bluetooth shadows: each connectGatt to
 * it is intercepted, given the robot's service table and connected on a later main looper turn.
 * report notifies only after the app has enabled the CCCD, and it stores its value where
 * lastWritten reads, so lastWritten then gives the reported value.
 */
package com.caltemex.academy.ble101_robot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the robot board, which is not rebuilt here. It takes the part of the BLE device
 * at one address on Robolectric's Bluetooth shadows: it offers the GATT table that
 * PSoCBleRobotService declares, accepts the app's connection, keeps what the app writes, reports
 * its LED and pump states to a subscribed app, and can drop the link.
 */
public class RobotStandIn {

    private final String address;
    private final BluetoothGattService service = new BluetoothGattService(
            PSoCBleRobotService.ROBOT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGatt gatt;

    public RobotStandIn(String address) {
        this.address = address;
        for (UUID uuid : PSoCBleRobotService.NOTIFYING_CHARACTERISTICS) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    PSoCBleRobotService.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        for (UUID uuid : PSoCBleRobotService.WRITE_ONLY_CHARACTERISTICS) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .setGattConnectionInterceptor(newGatt -> {
                    gatt = newGatt;
                    ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
                    shadowGatt.addDiscoverableService(service);
                    for (UUID uuid : PSoCBleRobotService.NOTIFYING_CHARACTERISTICS) {
                        shadowGatt.allowCharacteristicNotification(service.getCharacteristic(uuid));
                    }
                    // A device answers after the app's connectGatt call has returned.
                    new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
                });
    }

    /** The value the app last wrote to a characteristic, or null when it wrote none. */
    public byte[] lastWritten(UUID characteristic) {
        return service.getCharacteristic(characteristic).getValue();
    }

    /** The robot's LED or a pump changes state; a subscribed app is notified. */
    public void report(UUID characteristic, boolean on) {
        BluetoothGattCharacteristic notifying = service.getCharacteristic(characteristic);
        byte[] cccd = notifying.getDescriptor(PSoCBleRobotService.CLIENT_CHARACTERISTIC_CONFIG).getValue();
        byte[] value = {(byte) (on ? 1 : 0)};
        notifying.setValue(value);
        if (gatt != null && Arrays.equals(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifying, value);
        }
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }
}
