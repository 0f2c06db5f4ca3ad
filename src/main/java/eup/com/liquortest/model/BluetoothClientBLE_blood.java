/*
 * Connects over Bluetooth Low Energy to a device whose name contains
 * Tool.DEVICE_BLUETOOTH_CONTAINS_FORA_NAME, turns on notifications in the FORA service and passes
 * received values to hooks that subclasses override. The GATT callbacks hand their work to the
 * given handler, where discovery sets the shared Tool.BType and sends each characteristic through
 * checkEUPProject to connBluetooth. onConn fires at most once per object, after the first matching
 * descriptor write is queued, and write sends commands to the FORA characteristic. A failed status
 * or a disconnect closes the GATT, marks the object finished and calls onDisConn.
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

/**
 * 血壓計低耗能藍芽連接
 */
public class BluetoothClientBLE_blood {
    private final Context mContext;
    private final Handler handler;

    private BluetoothGatt bluetoothGatt;
    /**
     * Descriptors to write, one at a time: see Tool.writeDescriptor.
     */
    private final List<BluetoothGattDescriptor> descriptorQueue = new ArrayList<>();

    List<String> BarCodeList;
    /**
     * 判斷是否釋放中, 該類別只提供暫存用; 不可當作連線狀態判斷
     */
    private boolean isObjFinished = false;
    public boolean isObjFinished() {
        return isObjFinished;
    }

    /**
     * 與裝置進行連接
     * @param device 裝置
     */
    private void startConnTo(BluetoothDevice device) {
        // Android M and later ask for the LE transport explicitly; autoConnect is false, so this
        // is a direct connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(mContext, false, gattCallback);
        }

    }

    /**
     * The connection starts inside the constructor, after the handler and device are set, because
     * the callbacks use both.
     */
    public BluetoothClientBLE_blood(Context ctx, Handler handler, BluetoothDevice device) {
        mContext = ctx;
        this.device = device;
        this.handler = handler;
        BarCodeList = DataAccess.getBarCodeList(mContext);

        startConnTo(device);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        //連接狀態改變
        @Override
        public void onConnectionStateChange( final BluetoothGatt gatt,final int status, final int newState) {

            handler.post(() -> {
                try{
                    Log.d("eup", "BluetoothGattCallback");
                    //錯誤結束判斷
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        String errorMessage = "Cannot connect device with error status: " + status;
                        gatt.close();
                        Log.e("eup", errorMessage);
                        isObjFinished = true;
                        onDisConn(BluetoothClientBLE_blood.this);
                        return;
                    }

                    //正常狀況下連接
                    Log.d("eup", "BluetoothGattCallback" + newState);
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // Services are only discovered once connected; the result arrives in
                        // onServicesDiscovered.
                        gatt.discoverServices();
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        gatt.close();
                        isObjFinished = true;
                        onDisConn(BluetoothClientBLE_blood.this);
                    }
                }catch (Exception e){
                    Tool.handleError(e);
                }
            });
        }

        //服務被發現時呼叫,代表可以開始對Characteristic進行讀寫作業
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(() -> {
                try{
                    Log.i("eup", String.format("onServicesDiscovered:%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), status));
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        for (BluetoothGattService gattService : gatt.getServices()) {
                            //發現服務
                            Log.d("eup", "有服務:" + gattService.getUuid().toString());

                            //每個服務有好多屬性
                            List<BluetoothGattCharacteristic> characterList = gattService.getCharacteristics();
                            for (BluetoothGattCharacteristic c : characterList) {
                                //發現屬性
                                Log.d("eup", "有特性:" + c.getUuid().toString());

                                //依裝置名稱決定連接方式
                                if(device.getName().contains(Tool.DEVICE_BLUETOOTH_CONTAINS_FORA_NAME)){
                                    Tool.BType = Tool.BloodType.FORA;
                                    checkEUPProject(Tool.BType,device.getName(),gatt,c);
                                }

                            }
                        }
                    } else {
                        // A failed discovery ends the connection, as a failed connect does.
                        gatt.close();
                        isObjFinished = true;
                        onDisConn(BluetoothClientBLE_blood.this);
                    }
                }catch (Exception e){
                    Tool.handleError(e);
                }

            });
        }

        @Override
        public void onCharacteristicRead( final BluetoothGatt gatt, final BluetoothGattCharacteristic c, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The value is taken now: the characteristic holds only the latest one.
                final byte[] value = c.getValue();
                handler.post( () -> {
                    try{
                        Log.d("eup", "onCharacteristicRead觸發, Service UUID="+c.getService().getUuid().toString()+",Characteristic UUID="+c.getUuid().toString());
                        // Values are dropped once the object is finished; type 1 marks a read
                        // result.
                        if(!isObjFinished)onReadData(BluetoothClientBLE_blood.this, value, 1);

                    }catch (Exception e){
                        Tool.handleError(e);
                    }
                } );
            }
        }
        //讀到資料
        @Override
        public void onCharacteristicChanged( final BluetoothGatt gatt, final BluetoothGattCharacteristic c) {
            // The value is taken now: a later notification overwrites it.
            final byte[] value = c.getValue();
            handler.post( () -> {
                try{
                    // Type 0 marks a notification; the finished check runs when the posted work
                    // runs, not when the value arrives.
                    if(!isObjFinished)onReadData(BluetoothClientBLE_blood.this, value, 0);

                }catch (Exception e){
                    Tool.handleError(e);
                }
            } );
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            // The write completion is posted to the handler, where Tool.onDescriptorWritten
            // receives the same queue that Tool.writeDescriptor fills.
            Tool.runByHandlerPostAndHandleError(handler, () -> Tool.onDescriptorWritten(bluetoothGatt, descriptorQueue, d));
        }
    };

    String strRunBarCode = "";
    /**
     * Only ever set to true, so onConn runs at most once in this object's life.
     */
    private boolean isConnCalled = false;

    /**
     * Goes straight to connBluetooth, with no check of the stored names and no remote check.
     */
    void checkEUPProject(Tool.BloodType bType, String s, BluetoothGatt gatt, BluetoothGattCharacteristic c ){
        connBluetooth(bType, gatt, c);
    }

    void connBluetooth(Tool.BloodType bType, BluetoothGatt gatt, BluetoothGattCharacteristic c){
        boolean isGetChar = false;
        Log.d("eup", "準備連線" + bType.toString());

        //每個屬性有好多描述
        if(bType == Tool.BloodType.FORA){
            // Notification is turned on for every characteristic passed in, but the 0x2902 client
            // configuration descriptor is written only for characteristics in the FORA service.
            bluetoothGatt.setCharacteristicNotification(c, true);
            for(BluetoothGattDescriptor d : c.getDescriptors()){
                Log.d("eup", "有描述:" + d.getUuid().toString());

                if (c.getService().getUuid().equals(Tool.UUID_Serv_FORA) && Tool.UUID_DESC_HC.equals(d.getUuid().toString())) {
                    isGetChar = true;
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    Tool.writeDescriptor(bluetoothGatt, descriptorQueue, d);
                }



            }
        }

        // `onConn` fires once a connection, for the first matching characteristic.
        if(isGetChar && !isConnCalled) {
            isConnCalled = true;
            onConn(this);
        }
        strRunBarCode = "";
    }

    /**
     * Only asks for a disconnect; the STATE_DISCONNECTED callback then closes the GATT and calls
     * onDisConn.
     */
    public void disConn(){
        try{bluetoothGatt.disconnect();} catch (Exception e) {Tool.handleError(e); }
    }


    /**
     * Releases the GATT at once and marks the object finished without calling onDisConn, so data
     * still waiting on the handler is dropped.
     */
    public void close(){
        try{
            bluetoothGatt.close();
            isObjFinished = true;
        } catch (Exception e) {Tool.handleError(e);}
    }

    /**
     * Hook run on the handler thread; type is 1 for a read result and 0 for a notification.
     */
    protected void onReadData(BluetoothClientBLE_blood client, byte[] data, int type) { }
    protected void onDisConn(BluetoothClientBLE_blood client){ }

    private final BluetoothDevice device;
    public BluetoothDevice getDevice(){return device;}
    protected void onConn(BluetoothClientBLE_blood client){ }
    /**
     * Waits 500 ms, then writes the bytes to the FORA characteristic without a response; if
     * writeCharacteristic returns false, it waits another 500 ms and tries once more. The sleeps
     * block the calling thread for up to a second, so if called on the handler thread they also
     * hold back queued GATT callbacks.
     */
    public void write(byte[] bytes) {
            try {
                Thread.sleep(500);
                // getService returns null if the FORA service wasn't discovered, and the exception
                // that follows is caught below and passed to Tool.handleError.
                BluetoothGattCharacteristic gattCharacteristic = bluetoothGatt.getService(Tool.UUID_Serv_FORA)
                        .getCharacteristic(Tool.UUID_CHAR_FORA);
                gattCharacteristic.setValue(bytes);
                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean b = bluetoothGatt.writeCharacteristic(gattCharacteristic);
                Log.d("eup", "writeCharacteristic" + b);
                // false means the stack did not start the write; the result of the retry is only
                // logged.
                if (!b) {
                    Thread.sleep(500);
                    b = bluetoothGatt.writeCharacteristic(gattCharacteristic);
                    Log.d("eup", "writeCharacteristic" + b);
                }




            } catch (Exception e) {
                Tool.handleError(e);
            }
    }
}
