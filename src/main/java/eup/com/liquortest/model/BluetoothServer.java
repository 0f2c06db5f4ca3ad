/*
 * Listens for one RFCOMM client on Tool.UUID_SERVICE, either secure or insecure as chosen in the
 * constructor. A background thread accepts that client, closes the listener, then reads chunks of
 * up to 1024 bytes and hands each to onReadData_SubThread. The hooks run on that thread. A read
 * failure or end of stream closes both sockets, clears isInConnStatus, calls
 * onConnErrorOrDisConn_SubThread and sets isObjFinished. write() uses the accepted socket from the
 * caller's thread.
 */
package eup.com.liquortest.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

@Deprecated
public class BluetoothServer {
    private final BluetoothAdapter mAdapter;
    private final Context mContext;
    // volatile: the reader thread sets them, the caller's thread polls them
    private volatile boolean isInConnStatus = false;
    private volatile boolean isObjFinished = false;

    public boolean isInConnStatus() {
        return this.isInConnStatus;
    }

    public boolean isObjFinished() {
        return this.isObjFinished;
    }

    // Name for the SDP record when creating server socket
    private static final String NAME_SECURE = "BluetoothChatSecure";
    private static final String NAME_INSECURE = "BluetoothChatInsecure";

    // Unique UUID for this application
    public static final UUID MY_UUID_SECURE =
            Tool.UUID_SERVICE;
    /**
     * Both UUIDs are the same value, so secure and insecure modes differ only in the listen call
     * and the record name.
     */
    public static final UUID MY_UUID_INSECURE =
            Tool.UUID_SERVICE;
    // Member fields
    private BluetoothServerSocket serverSc =null;

    private BluetoothSocket socket = null;

    public BluetoothServer(Context context, boolean isSecure) {
        // Get local Bluetooth adapter
        this.mAdapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.mContext = context;

        startListen(isSecure);
    }

    private void startListen(boolean isSecure) {
        try {
            Log.d("eup","startListen");
            if (isSecure) {
                // Fails with an exception when the adapter cannot listen, for example with
                // Bluetooth off; the outer catch then calls onInitError and marks the object
                // finished.
                serverSc = mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, MY_UUID_SECURE);
            } else {
                serverSc = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, MY_UUID_INSECURE);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int BUFFER_SIZE = 1024;
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytes = 0;
                    try {
                        // accept() blocks until a client connects; the server accepts only one
                        // connection, so it stops listening then.
                        socket = serverSc.accept();
                        serverSc.close();
                        isInConnStatus = true;
                        onConn_SubThread(socket.getRemoteDevice());
                        while (true) {
                            // read blocks until data arrives and returns between 1 and 1024 bytes,
                            // or -1 at end of stream.
                            bytes = socket.getInputStream().read(buffer);
                            // End of stream is turned into an exception so that a clean disconnect
                            // takes the same cleanup path as an error.
                            if(bytes==-1){
                                throw new IOException("client已正常斷線");
                            }
                            // The buffer is reused on the next read, so only the bytes just read
                            // are copied; a 10-byte read yields a 10-byte array.
                            onReadData_SubThread(Arrays.copyOf(buffer, bytes));
                        }
                    } catch (Exception ex) {
                        // Closing the socket from close() also makes a blocked read throw, which
                        // is how an outside close ends this thread.
                        close();
                        isInConnStatus = false;
                        onConnErrorOrDisConn_SubThread(ex);
                        Tool.handleError(ex);
                        isObjFinished=true;
                    }
                }
            }).start();
        } catch (Exception ex) {
            onInitError(ex);
            Tool.handleError(ex);
            close();
            isInConnStatus = false;
            isObjFinished=true;
        }
    }
    /**
     * socket is set only once accept returns, so writing is meaningful only after onConn_SubThread
     * has fired.
     */
    public void write(byte[] datas) {
        try {
            socket.getOutputStream().write(datas);
        } catch (IOException e) {
            Tool.handleError(e);
        }
    }
    /**
     * Each socket is closed in its own try, so a failure on one still lets the other close.
     */
    public void close(){
        try {
            if (this.socket != null){
                this.socket.close();
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
        try {
            if(this.serverSc !=null){
                this.serverSc.close();
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    protected void onInitError(Exception ex){

    }
    protected void onConn_SubThread(final BluetoothDevice device) {

    }
    protected void onConnErrorOrDisConn_SubThread(Exception ex) {

    }
    protected void onReadData_SubThread(final byte[] datas) {

    }
}
