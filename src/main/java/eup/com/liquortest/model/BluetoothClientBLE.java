/*
 * Connects to a Bluetooth Low Energy device through GATT and passes the values it sends to hooks
 * that subclasses override. The GATT callbacks hand their work to the given handler, so handling
 * runs in order on that handler's thread. After services are discovered, the device name picks HC
 * or PAB for each characteristic and sets the shared Tool.WType. HC names are saved to the stored
 * name list and connected at once, while a PAB name that isn't listed yet is first checked
 * remotely on a worker thread. connBluetooth enables notifications, queues the descriptor writes
 * and calls onConn; a failed status or a disconnect closes the GATT, marks the object finished and
 * calls onDisConn.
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

import eup.com.liquortest.App;
import eup.com.liquortest.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 低耗能藍芽通訊
 */
public class BluetoothClientBLE {
    private final Context mContext;
    private final Handler handler;

    private BluetoothGatt bluetoothGatt;
    /**
     * Descriptors to write, one at a time: see Tool.writeDescriptor.
     */
    private final List<BluetoothGattDescriptor> descriptorQueue = new ArrayList<>();

    /**
     * Names already accepted, loaded from DataAccess at construction. HC names are appended on
     * each characteristic visited, and PAB names after a passing remote check; each change is
     * saved back through DataAccess.
     */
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
        // Android M and later ask for the LE transport explicitly, and older versions use the
        // default connectGatt; autoConnect is false, so this is a direct connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(mContext, false, gattCallback);
        }

    }

    /**
     * The connection starts inside the constructor, after the handler, device and name list are
     * set, because the callbacks use all three.
     */
    public BluetoothClientBLE(Context ctx, Handler handler, BluetoothDevice device) {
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
                        onDisConn(BluetoothClientBLE.this);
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
                        onDisConn(BluetoothClientBLE.this);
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
                                if(device.getName().contains(Tool.DEVICE_BLUETOOTH_CONTAINS_HC_NAME)){
                                    Tool.WType = Tool.WineType.HC;
                                    // The name is appended and the list saved each time a
                                    // characteristic is visited, before connBluetooth looks for
                                    // the single HC characteristic.
                                    BarCodeList.add(device.getName());
                                    DataAccess.setBarCodeList(mContext, BarCodeList);
                                    connBluetooth(Tool.WType,gatt,c);
                                }
                                else if(device.getName().contains(Tool.DEVICE_BLUETOOTH_CONTAINS_PAB_NAME) || device.getName().contains(Tool.DEVICE_BLUETOOTH_CONTAINS_PAB_NAME2)){
                                    Tool.WType = Tool.WineType.PAB;
                                    checkEUPProject(Tool.WType,device.getName(),gatt,c);
                                }
                            }
                        }
                    } else {
                        // A failed discovery ends the connection, as a failed connect does.
                        gatt.close();
                        isObjFinished = true;
                        onDisConn(BluetoothClientBLE.this);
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
                        // isObjFinished is checked when the posted work runs, so values queued
                        // before a close or disconnect are dropped; type 1 marks a read result.
                        if(!isObjFinished)onReadData(BluetoothClientBLE.this, value, 1);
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
                        // Type 0 marks a notification; the same finished check drops late values.
                        if(!isObjFinished)onReadData(BluetoothClientBLE.this, value, 0);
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

    /**
     * Name whose check or connect is in progress, or "" when there is none; it keeps the other
     * characteristics of one discovery from starting a second check.
     */
    String strRunBarCode = "";

    void checkEUPProject(Tool.WineType wType,String s,BluetoothGatt gatt,BluetoothGattCharacteristic c ){
        // Say a PAB device whose name isn't listed has three characteristics: the first call
        // stores the name and starts the check, the other two return here, and once the check
        // passes, discovery is rerun so all three reach connBluetooth.
        if(s.equals(strRunBarCode)){
            return;
        }
        strRunBarCode = s;
        Log.d("eup", "檢查條碼" + s);
        // A listed name skips the remote check; connBluetooth then clears strRunBarCode so the
        // next characteristic is handled too.
        if(BarCodeList.indexOf(s) == -1){


            // The remote check runs on a worker thread; its result is handled on the handler
            // thread, like the GATT callbacks.
            new Thread(() -> {
                // CheckEUPBarCode returns its answer on this worker thread; the callback given to
                // it posts a connection-error toast to the UI handler whenever DataAccess runs it.
                boolean isOK = DataAccess.CheckEUPBarCode(s, ()->{
                    try{
                        App.getApp().getUIHandler().post(()->{
                            try{
                                Tool.toastOnUI(mContext.getString(R.string.conn_error), true);
                            }catch (Exception e){
                                Tool.handleError(e);
                            }
                        });
                    }catch (Exception e){
                        Tool.handleError(e);
                    }
                });
                Log.d("eup", "檢查條碼結束");

                handler.post(() -> {
                    try{
                        if(isOK){
                            Log.d("eup", "檢查條碼OK");
                            BarCodeList.add(s);
                            DataAccess.setBarCodeList(mContext, BarCodeList);
                            // The calls for the other characteristics returned while the check
                            // ran, so the discovery is handled again, now with the name listed.
                            strRunBarCode = "";
                            gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                        }else{
                            Log.d("eup", "檢查條碼NO");
                            // On rejection, xxx in the noteuppro text is replaced by the device
                            // name, and the guard is cleared so a later discovery can check the
                            // name again.
                            Tool.setShowOkMsg(mContext, mContext.getString(R.string.noteuppro).replace("xxx", s));
                            strRunBarCode = "";
                        }
                    }catch (Exception e){
                        Tool.handleError(e);
                    }
                });
            }).start();
        }else{
            connBluetooth(wType, gatt, c);
        }
    }

    void connBluetooth(Tool.WineType wType, BluetoothGatt gatt, BluetoothGattCharacteristic c){
        boolean isGetChar = false;
        Log.d("eup", "準備連線" + wType.toString());

        //每個屬性有好多描述
        if(wType == Tool.WineType.HC){

            // HC uses only the characteristic whose UUID string equals Tool.UUID_CHAR_HC; other
            // characteristics pass through with no effect.
            if(Tool.UUID_CHAR_HC.equals(c.getUuid().toString())) {
                Log.d("eup", "找到指定匹配特性:" + c.getUuid().toString());
                isGetChar = true;

                gatt.setCharacteristicNotification(c, true);

                // The HC characteristic's descriptor is looked up by Tool.UUID_DESC_HC and set to
                // enable notifications before its write is queued.
                BluetoothGattDescriptor d = c.getDescriptor( UUID.fromString(Tool.UUID_DESC_HC));
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                Tool.writeDescriptor(bluetoothGatt, descriptorQueue, d);
                Log.d("eup", "找到指定匹配描述,並寫入成功:" + d.getUuid().toString());
            }
        } else if(wType == Tool.WineType.PAB){
            // For PAB, notification is enabled on every characteristic passed in, and its 0x2902
            // client configuration descriptor is written. `isGetChar` becomes true as soon as
            // one exists.
            bluetoothGatt.setCharacteristicNotification(c, true);
            for(BluetoothGattDescriptor d : c.getDescriptors()){
                Log.d("eup", "有描述:" + d.getUuid().toString());
                if(!Tool.UUID_DESC_HC.equals(d.getUuid().toString())) continue;

                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                Tool.writeDescriptor(bluetoothGatt, descriptorQueue, d);
                isGetChar = true;
            }
        }

        // onConn runs on every call that matched, so with PAB it can run once for each
        // characteristic that has the descriptor.
        if(isGetChar) onConn(this);
        // Clearing the guard lets the next characteristic's checkEUPProject go through.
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
    protected void onReadData(BluetoothClientBLE client, byte[] data, int type) { }
    protected void onDisConn(BluetoothClientBLE client){ }

    private final BluetoothDevice device;
    public BluetoothDevice getDevice(){return device;}
    protected void onConn(BluetoothClientBLE client){ }
}
