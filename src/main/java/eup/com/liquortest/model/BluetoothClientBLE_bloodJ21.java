/*
 * Opens a GATT connection to a BLE blood device as soon as it is built, and after service
 * discovery turns on notifications for the J21 service's 0x2902 descriptors. Each value that comes
 * in goes to overridable hooks. The GATT callbacks run off the Handler's thread, so all but the
 * descriptor-read callback post their work to that Handler before touching state. Descriptor
 * writes share descriptorQueue: writeDescriptor feeds it and onDescriptorWrite moves it on.
 * isObjFinished is set whenever the GATT is closed, and from then on it stops data from reaching
 * onReadData.
 */
package eup.com.liquortest.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BluetoothClientBLE_bloodJ21 {
    private final Context mContext;
    private final Handler handler;
    private final BluetoothDevice device;
    private BluetoothGatt bluetoothGatt;
    /**
     * Descriptors to write, one at a time: see Tool.writeDescriptor.
     */
    private final List<BluetoothGattDescriptor> descriptorQueue = new ArrayList<>();
    /**
     * Set true by close() and wherever a callback closes the GATT (failed connect, failed
     * discovery, disconnect); both data callbacks check it before calling onReadData.
     */
    private boolean isObjFinished = false;

    /**
     * Filled in during discovery when a service matches UUID_ServNotify_J21, and null until then,
     * so setNotify may only be called after discovery has found that service.
     */
    BluetoothGattService serviceNotify;

    public boolean isObjFinished() {
        return this.isObjFinished;
    }


    /**
     * Loaded once in the constructor from DataAccess for the given context.
     */
    List<String> BarCodeList;

    /**
     * Cleared to empty each time discovery handles a characteristic on a J21-named device.
     */
    String strRunBarCode="";

    public BluetoothClientBLE_bloodJ21(Context context, Handler handler, BluetoothDevice device) {
        this.mContext = context;
        this.handler = handler;
        this.device = device;
        BarCodeList  =  DataAccess.getBarCodeList(context);

        // The connection starts inside the constructor; gattCallback is already set because field
        // initializers run before the constructor body.
        startConnTo(device);
    }

    private void startConnTo(BluetoothDevice device) {

        // From API 23 the LE transport can be forced, so a dual-mode device is not reached over
        // classic transport; autoConnect false asks for a direct, one-shot attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(mContext, false, gattCallback);
        }
    }

    /**
     * Turns on notify or indicate through the 0x2902 descriptor of every characteristic in the
     * notify service, preferring notify when both are supported.
     */
    public void setNotify() {
        // With serviceNotify still null this throws a NullPointerException to the caller, since
        // nothing here catches it.
        List<BluetoothGattCharacteristic> ListBluetoothGattCharacteristic = serviceNotify.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : ListBluetoothGattCharacteristic) {
            List<BluetoothGattDescriptor> ListBluetoothGattDescriptor = characteristic.getDescriptors();
            for (BluetoothGattDescriptor d :
                    ListBluetoothGattDescriptor) {
                if (!Tool.UUID_DESC_HC.equals(d.getUuid().toString())) {
                    continue;
                }
                // A characteristic with neither the notify nor the indicate property still has its
                // descriptor written, carrying whatever value the descriptor held before.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    Log.d("eup", "setNotify:ENABLE_NOTIFICATION_VALUE");
                } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    Log.d("eup", "setNotify:ENABLE_INDICATION_VALUE");
                }

                // The write goes through the shared queue; each completion reaches
                // Tool.onDescriptorWritten with the same queue from onDescriptorWrite.
                Tool.writeDescriptor(bluetoothGatt, descriptorQueue, d);
            }
        }
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * Only asks for a disconnect; the STATE_DISCONNECTED callback then closes the GATT, sets
     * isObjFinished and calls onDisConn.
     */
    public void disConn() {
        try {
            this.bluetoothGatt.disconnect();
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * Marks the object finished, so data callbacks already posted to the Handler no longer reach
     * onReadData.
     */
    public void close() {
        try {
            this.bluetoothGatt.close();
            this.isObjFinished = true;
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * Blocks the calling thread for 500 ms before the write and another 500 ms before a retry. If
     * the J21 service was not discovered, getService returns null and the exception goes to
     * Tool.handleError.
     */
    public void write(byte[] datas) {
        try {
            Thread.sleep(500);
            BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(Tool.UUID_Serv_J21).getCharacteristic(Tool.UUID_CHAR_J21);
            characteristic.setValue(datas);
            // writeCharacteristic returns false when the stack refuses the request, for instance
            // while another GATT operation is pending; the retry's result is not checked.
            boolean rst = bluetoothGatt.writeCharacteristic(characteristic);
            if (!rst) {
                // one retry after a short delay
                Thread.sleep(500);
                bluetoothGatt.writeCharacteristic(characteristic);
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    protected void onConn(BluetoothClientBLE_bloodJ21 client) {

    }

    protected void onDisConn(BluetoothClientBLE_bloodJ21 client) {

    }

    /**
     * readType is 1 for a read response (onCharacteristicRead) and 0 for a notification
     * (onCharacteristicChanged).
     */
    protected void onReadData(BluetoothClientBLE_bloodJ21 client, byte[] datas, int readType) {

    }


    //region BluetoothGattCallback
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Posting keeps connection changes in order with the other callbacks on the Handler's
            // thread.
            handler.post(() -> {
                try {
                    Log.d("eup","BluetoothGattCallback");
                    // Any status other than GATT_SUCCESS is treated as a failed connection,
                    // and the GATT is released.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        final String msg = "Cannot connect device with error status: " + status;
                        gatt.close();
                        Log.e("eup",msg);
                        isObjFinished = true;
                        onDisConn(BluetoothClientBLE_bloodJ21.this);
                    } else {
                        Log.d("eup","BluetoothGattCallback" + newState);
                        if (newState == BluetoothGatt.STATE_CONNECTED) {
                            // The result of discovery arrives in onServicesDiscovered.
                            gatt.discoverServices();
                        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                            gatt.close();
                            isObjFinished = true;
                            onDisConn(BluetoothClientBLE_bloodJ21.this);
                        }
                    }
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(() -> {
                try {
                    Log.i("eup", String.format("onServicesDiscovered:%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), status));
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        for (BluetoothGattService service : gatt.getServices()) {
                            Log.d("eup","有服務:" + service.getUuid().toString());
                            if(service.getUuid().equals(Tool.UUID_ServNotify_J21)){
                                serviceNotify = service;
                            }
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                //特性唯一識別碼，不能有重複的
                                Log.d("eup","有特性:" + characteristic.getUuid().toString());
                                // On a device whose name contains the J21 marker, every
                                // characteristic of every service gets local notification turned
                                // on, and Tool.BType is set to J21.
                                if(device.getName().contains(Tool.DEVICE_BLUETOOTH_CONTAINS_J21_NAME)){
                                    Tool.BType = Tool.BloodType.J21;
                                    bluetoothGatt.setCharacteristicNotification(characteristic, true);
                                    boolean writeDescriptorTag = false;
                                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                                        //描述識別碼，不能有重複的
                                        Log.d("eup","有描述:" + descriptor.getUuid().toString());
                                        // Only 0x2902 descriptors in the J21 service are enabled,
                                        // and onConn fires once for each characteristic that has
                                        // one.
                                        if(characteristic.getService().getUuid().equals(Tool.UUID_Serv_J21)
                                                && Tool.UUID_DESC_HC.equals(descriptor.getUuid().toString())) {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                                            Tool.writeDescriptor(bluetoothGatt, descriptorQueue, descriptor);
                                            writeDescriptorTag = true;
                                        }
                                    }
                                    if (writeDescriptorTag) {
                                        onConn(BluetoothClientBLE_bloodJ21.this);
                                    }
                                    strRunBarCode = "";
                                }
                            }
                        }
                    } else {
                        // A failed discovery ends the connection, as a failed connect does.
                        gatt.close();
                        isObjFinished = true;
                        onDisConn(BluetoothClientBLE_bloodJ21.this);
                    }
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            });

        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The value is taken now: the characteristic holds only the latest one.
            final byte[] value = characteristic.getValue();
            handler.post(() -> {
                try {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("eup","onCharacteristicRead 觸發, Service UUID=" + characteristic.getService().getUuid().toString() + ",Characteristic UUID=" + characteristic.getUuid().toString());
                        if (!isObjFinished) {
                            onReadData(BluetoothClientBLE_bloodJ21.this, value, 1);
                        }
                    }
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            });

        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The value is taken now: a later notification overwrites it.
            final byte[] value = characteristic.getValue();
            handler.post(() -> {
                try {
                    Log.d("eup","onCharacteristicChanged 觸發, Service UUID=" + characteristic.getService().getUuid().toString() + ",Characteristic UUID=" + characteristic.getUuid().toString());
                    if (!isObjFinished) {
                        onReadData(BluetoothClientBLE_bloodJ21.this, value, 0);
                    }
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            });

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only logs; descriptor reads play no part in the descriptor queue.
            Log.d("eup","onDescriptorRead 觸發, Service UUID=" + descriptor.getUuid().toString() + ",status=" + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("eup","onDescriptorWrite 觸發, Service UUID=" + descriptor.getUuid().toString() + ",status=" + status);
            // Moves the descriptor queue forward on the Handler's thread, using the same
            // bluetoothGatt the queued writes were issued on.
            Tool.runByHandlerPostAndHandleError(handler, () -> Tool.onDescriptorWritten(bluetoothGatt, descriptorQueue, descriptor));
        }
    };
    //endregion
}
