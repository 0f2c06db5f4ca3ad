/*
 * Turns the phone into a BLE peripheral. It advertises as connectable and opens a GATT server with
 * one primary service, which holds a read/notify characteristic and a write characteristic.
 * Connected centrals are tracked in a list guarded by lockObj. write() sends bytes as a
 * notification on the read/notify characteristic to each tracked device. Read requests are
 * answered with short random text, and write requests are answered with the written bytes and
 * success. onConn and onDisConn run on the GATT server callback thread after the list is updated.
 */
package eup.com.liquortest.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class BluetoothServerBLE {
    private final Context mContext;
    private BluetoothGattServer bluetoothGattServer;
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    /**
     * Shared by the server callback thread and whoever calls write(), so it is read and changed
     * only under lockObj.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private final Object lockObj = new Object();

    public BluetoothServerBLE(Context context) {
        this.mContext = context;

        start();
    }

    private void start() {
        try {
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();

            // Low-latency, high-power, connectable advertising: the device is found quickly at the
            // cost of battery.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)//廣播模式
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)//發射功率級別
                    .setConnectable(true)//可連接
                    .build();


            // The advertising packet carries the device name, TX power level and manufacturer
            // data; the service UUID goes in the scan response, which a scanner receives on an
            // active scan.
            AdvertiseData advertiseData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)//廣播數據包中包含設備名稱
                    .setIncludeTxPowerLevel(true)//廣播數據包中包含傳輸功率級別
                    //廠商數據
                    .addManufacturerData(0x0001, new byte[]{0x17, 0x21})//廠商ID
                    .build();

            AdvertiseData scanResponse = new AdvertiseData.Builder()
                    .addManufacturerData(0x0002, new byte[]{0x42, 0x42})//廠商ID
                    .addServiceUuid(new ParcelUuid(Tool.UUID_SERVICE))
                    .build();

            bluetoothLeAdvertiser = adapter.getBluetoothLeAdvertiser();
            // The outcome arrives later in mAdvertiseCallback, whose methods are empty.
            bluetoothLeAdvertiser.startAdvertising(settings, advertiseData, scanResponse, mAdvertiseCallback);

            // One primary service: a readable, notifying characteristic that write() pushes data
            // to, and a writable characteristic whose writes are only logged and answered.
            BluetoothGattService service = new BluetoothGattService(Tool.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristicNotify = new BluetoothGattCharacteristic(Tool.UUID_CHAR_READ_NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            // A writable descriptor on the notify characteristic lets a client write it, for
            // example to subscribe; those writes arrive in onDescriptorWriteRequest.
            characteristicNotify.addDescriptor(new BluetoothGattDescriptor(Tool.UUID_DESC_NOTITY, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristicNotify);

            BluetoothGattCharacteristic characteristicWrite = new BluetoothGattCharacteristic(Tool.UUID_CHAR_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE
            );
            characteristicWrite.addDescriptor(new BluetoothGattDescriptor(Tool.UUID_DESC_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(characteristicWrite);

            if (manager != null) {
                bluetoothGattServer = manager.openGattServer(mContext, mBluetoothGattServerCallback);
            }

            // Service registration completes asynchronously and is reported in onServiceAdded.
            bluetoothGattServer.addService(service);
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * With no devices connected nothing is sent; with two, notifyCharacteristicChanged is called
     * twice with the same value. false asks for a notification, not an indication.
     */
    public void write(byte[] datas) {
        try {
            BluetoothGattCharacteristic characteristic = bluetoothGattServer.getService(Tool.UUID_SERVICE).getCharacteristic(Tool.UUID_CHAR_READ_NOTIFY);
            // Iterates under lockObj, so a connect or disconnect waits until the loop is done.
            synchronized (lockObj) {
                for (int i = 0; i < this.devices.size(); i++) {
                    characteristic.setValue(datas);
                    bluetoothGattServer.notifyCharacteristicChanged(this.devices.get(i), characteristic, false);
                }
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * Stops advertising and closes the GATT server.
     */
    public void close() {
        try {
            if (bluetoothLeAdvertiser != null) {
                bluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            }
            if (bluetoothGattServer != null) {
                bluetoothGattServer.close();
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    protected void onConn(BluetoothDevice device) {

    }

    protected void onDisConn(BluetoothDevice device) {

    }

    //region mAdvertiseCallback
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {

        }

        @Override
        public void onStartFailure(int errorCode) {

        }
    };
    //endregion

    //region mBluetoothGattServerCallback
    private BluetoothGattServerCallback mBluetoothGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice bluetoothDevice, int requestResult, int newState) {
            Log.i("eup", String.format("onConnectionStateChange:%s,%s,%s,%s", bluetoothDevice.getName(), bluetoothDevice.getAddress(), requestResult, newState));
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                synchronized (lockObj) {
                    // The contains check keeps a device listed once even if a connected state is
                    // reported twice for it.
                    if (!devices.contains(bluetoothDevice)) {
                        devices.add(bluetoothDevice);
                    }
                }
                // Called outside the lock, so a slow hook does not hold up write().
                onConn(bluetoothDevice);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                synchronized (lockObj) {
                    if (devices.contains(bluetoothDevice)) {
                        devices.remove(bluetoothDevice);
                    }
                }
                onDisConn(bluetoothDevice);
            }
        }

        @Override
        public void onServiceAdded(int requestResult, BluetoothGattService service) {
            Log.i("eup", String.format("onServiceAdded:%s,%s", requestResult, service.getUuid()));
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            Log.i("eup", String.format("onCharacteristicReadRequest:%s,%s,%s,%s,%s",
                    device.getName(),
                    device.getAddress(),
                    requestId,
                    offset,
                    characteristic.getUuid()));

            // Replies "CHAR_" plus a whole number from 0 to 99; a random value of 0.427 gives
            // "CHAR_42". The requested offset is echoed back without slicing the bytes.
            String response = "CHAR_" + (int) (Math.random() * 100);
            bluetoothGattServer.sendResponse(device,
                    requestId, BluetoothGatt.GATT_SUCCESS,
                    offset, response.getBytes());
        }

        @Override
        public void onCharacteristicWriteRequest(
                BluetoothDevice device,
                int requestId,
                BluetoothGattCharacteristic characteristic,
                boolean preparedWrite,
                boolean responseNeeded,
                int offset,
                byte[] value) {
            // Decoded with the platform default charset, for logging only.
            String content = new String(value);
            Log.i("eup", String.format("onCharacteristicWriteRequest:%s,%s,%s,%s,%s,%s,%s,%s",
                    device.getName(),
                    device.getAddress(),
                    requestId,
                    characteristic.getUuid(),
                    preparedWrite,
                    responseNeeded,
                    offset,
                    content));

            // 接收write消息
            bluetoothGattServer.sendResponse(device,
                    requestId, BluetoothGatt.GATT_SUCCESS,
                    offset, value);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Log.i("eup", String.format("onDescriptorReadRequest:%s,%s,%s,%s,%s",
                    device.getName(),
                    device.getAddress(),
                    requestId,
                    offset,
                    descriptor.getUuid()));

            // Same pattern as the characteristic read, with a "DESC_" prefix.
            String response = "DESC_" + (int) (Math.random() * 100);
            bluetoothGattServer.sendResponse(device,
                    requestId, BluetoothGatt.GATT_SUCCESS,
                    offset, response.getBytes());
        }

        @Override
        public void onDescriptorWriteRequest(
                BluetoothDevice device,
                int requestId,
                BluetoothGattDescriptor descriptor,
                boolean preparedWrite,
                boolean responseNeeded,
                int offset,
                byte[] value) {
            String content = Arrays.toString(value);
            Log.i("eup", String.format("onDescriptorWriteRequest:%s,%s,%s,%s,%s,%s,%s,%s",
                    device.getName(),
                    device.getAddress(),
                    requestId,
                    descriptor.getUuid(),
                    preparedWrite,
                    responseNeeded,
                    offset,
                    content));
            // Echoes the written value back with success, so a client's subscription write
            // completes; the value is not kept.
            bluetoothGattServer.sendResponse(device,
                    requestId, BluetoothGatt.GATT_SUCCESS,
                    offset, value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            Log.i("eup", String.format("onExecuteWrite:%s,%s,%s,%s",
                    device.getName(),
                    device.getAddress(),
                    requestId,
                    execute));
            // the client waits for this answer to its long write
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int requestResult) {
            Log.i("eup", String.format("onNotificationSent:%s,%s,%s",
                    device.getName(),
                    device.getAddress(),
                    requestResult));
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            Log.i("eup", String.format("onMtuChanged:%s,%s,%s",
                    device.getName(),
                    device.getAddress(),
                    mtu));
        }
    };
    //endregion
}
