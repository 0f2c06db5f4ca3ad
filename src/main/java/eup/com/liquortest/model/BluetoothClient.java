/*
 * Connects to a classic Bluetooth device over an RFCOMM socket and streams what it receives to
 * hooks that subclasses override. The constructor creates the socket, and a worker thread then
 * connects, calls onConn_SubThread and loops on read, passing each chunk to onReadData_SubThread.
 * Any failure on that thread, including the end of the stream, closes the socket, clears the
 * connection flag, calls onConnErrorOrDisConn_SubThread and finally sets isObjFinished, which
 * other threads poll.
 */
package eup.com.liquortest.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 已經棄用
 */

@Deprecated
public class BluetoothClient {
    /**
     * Secure and insecure sockets use the same service UUID, so the secure flag only picks the
     * kind of socket.
     */
    public static final UUID MY_UUID_SECURE = Tool.UUID_SERVICE;
    public static final UUID MY_UUID_INSECURE = Tool.UUID_SERVICE;
    private final Context mContext;

    // volatile: the reader thread sets them, the caller's thread polls them
    private volatile boolean isInConnStatus = false;
    public boolean isInConnStatus() {
        return isInConnStatus;
    }

    /**
     * Only ever set to true, once the object has ended after a failed setup or a stopped read
     * loop; nothing resets it.
     */
    private volatile boolean isObjFinished = false;

    public boolean isObjFinished() {
        return isObjFinished;
    }

    public BluetoothClient(Context context, final BluetoothDevice device, boolean secure){
        mContext =  context;
        startConnTo(device, secure);

    }

    private BluetoothSocket mSocket = null;

    /**
     * 與裝置進行連接, 並起一個執行緒接收資料
     */
    private void startConnTo(final BluetoothDevice device, boolean secure){
        Log.d("eup", "startConnTo");
        try{

            if(secure){
                mSocket = device.createRfcommSocketToServiceRecord(
                        MY_UUID_SECURE);
            }else{
                mSocket = device.createInsecureRfcommSocketToServiceRecord(
                        MY_UUID_INSECURE);
            }

            new Thread(() -> {

                try {
                    // Connect device through the socket. This will block
                    // until it succeeds or throws an exception
                    mSocket.connect();
                    isInConnStatus = true;
                    onConn_SubThread(device);

                    //接收資料的read迴圈
                    byte[] buffer = new byte[1024];
                    int length = 0;  // bytes returned from read()

                    InputStream myInputStream;
                    myInputStream = mSocket.getInputStream();
                    // Keep listening to the InputStream while connected
                    while (true) {
                        length = myInputStream.read(buffer);
                        if(length != -1){
                            // The chunk is copied to its real length so that reusing the buffer
                            // can't change data already handed out; a read of 7 bytes yields a
                            // 7-byte array.
                            onReadData_SubThread(Arrays.copyOf(buffer, length));
                        } else {
                            //正常結束代表正常斷線
                            throw (new IOException("client已正常斷線"));
                        }
                    }
                } catch (Exception e) {
                    // isObjFinished is set last, so a caller that sees it true also sees the
                    // socket closed and the hook already run.
                    close();
                    isInConnStatus = false;
                    onConnErrorOrDisConn_SubThread(e);
                    Tool.handleError(e);
                    isObjFinished = true;
                }
            }).start();
        }catch (Exception e){
            // Socket creation failed on the caller's thread, so no worker thread exists and
            // onInitError runs before the constructor returns.
            onInitError(e);
            Tool.handleError(e);

            close();
            isInConnStatus = false;
            isObjFinished = true;
        }
    }

    public void write(byte[] data){
        try{
            mSocket.getOutputStream().write(data);
        }catch (java.io.IOException e){
            Tool.handleError(e);
        }
    }

    /**
     * Closing the socket from another thread aborts a blocked connect or read, which throws and
     * ends the worker thread through its catch block.
     */
    public void close(){
        try{if(mSocket != null) mSocket.close();} catch (Exception e) {
            Tool.handleError(e);
        }
    }

    //在"子執行緒"中被呼叫
    //例外(含正常斷線)
    protected void onConnErrorOrDisConn_SubThread(Exception e){ }
    protected void onInitError(Exception e){ };
    //在"子執行緒"中被呼叫
    protected void onConn_SubThread(BluetoothDevice device){ };
    //在"子執行緒"中被呼叫
    protected void onReadData_SubThread(byte[] data) { }
}
