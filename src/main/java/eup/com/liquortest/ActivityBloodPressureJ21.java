/*
 * Runs a blood-pressure test against a Bluetooth LE cuff, then uploads the reading and shows it.
 * onResume makes sure Bluetooth is on and starts a background loop; every 3 seconds that loop
 * scans for devices whose name contains the J21 name and connects to them in turn. The client's
 * callbacks post to the main-thread handler, where processRecCmdJ21 turns each frame into battery,
 * live-pressure, error or result updates. A valid result may first run a check-in or check-out,
 * then goes to an upload thread, which ends with a result dialog. The screen finishes on pause,
 * and onStop then closes the loop, scan, client and upload.
 */
package eup.com.liquortest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eup.com.liquortest.model.BluetoothClientBLE_bloodJ21;
import eup.com.liquortest.model.Car;
import eup.com.liquortest.model.CheckInOut;
import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.DialogShowResultBloodJ21;
import eup.com.liquortest.model.Driver;
import eup.com.liquortest.model.InsertPhysiological;
import eup.com.liquortest.model.SubThreadWork;
import eup.com.liquortest.model.Tool;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every lifecycle method first calls checkHasAllPermissions from the base class and returns early
 * when it is false, so no Bluetooth or view work runs without the permissions listed below.
 */
public class ActivityBloodPressureJ21 extends ActivityCheckPermBase {
    /**
     * Handed to the base constructor together with REQ_CODE_PERM; both are static, so they can be
     * used in the super call.
     */
    private static final String[] ALL_PERM_LIST = new String[]{// 定義必需的權限列表
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Read from the "Status" intent extra in onCreate, with 0 as the default.
     */
    int Status = 0;
    public ActivityBloodPressureJ21()//定義必需的權限列表並呼叫權限申請物件
    {
        super(ALL_PERM_LIST, REQ_CODE_PERM);
    }
    /**
     * REQ_CODE_ENABLE_BT identifies the enable-Bluetooth request when its result returns in
     * onActivityResult.
     */
    private static final int REQ_CODE_ENABLE_BT = 1,
            REQ_CODE_PERM = 0;

    /**
     * The main loop acts at most once per 3 seconds, and each scan is stopped after the same 3
     * seconds. So a scan started on one tick has ended by the time the next tick may start
     * another.
     */
    private static final int timerSubThreadMainWorkTickMinMS = 3 * 1000,
            timeWaitScanMS = 3 * 1000;

    /**
     * True only when a check is required and the intent asked for check-in mode. It feeds the
     * upload record and picks between the check-in and check-out wording in getCheckTimeInfo.
     */
    private boolean getIsStartWork() {
        return needCheck && check_modeInOut;
    }

    Driver driver = null;
    Car car = null;

    /**
     * Both come from intent extras. needCheck decides whether getTest_J21 runs a CheckInOut before
     * uploading.
     */
    boolean needCheck = false, check_modeInOut = true;
    String check_CD_LicenseNumber = "";

    /**
     * Set when the user declines the enable-Bluetooth request. The next checkOrMakeBluetoothReady,
     * called from onResume, then shows a toast and finishes.
     */
    private boolean doFinishWhenRejectOpenBluetooth = false;
    /**
     * Set while the system's enable-Bluetooth request is shown, so the pause it causes does not
     * end the test.
     */
    private boolean askingOpenBluetooth = false;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothClientBLE_bloodJ21 bluetoothClient = null;
    /**
     * True from startScan until a stop. It keeps the main loop from starting a second scan and
     * tells onConn and onStop whether a stop is needed.
     */
    private boolean bluetoothScanning = false;

    private MyCamera1 camera = null;

    private SubThreadMainWork subThreadMainWork = null;
    /**
     * Starts at 0, so the first posted tick after the loop starts passes the 3-second check at
     * once.
     */
    private long timerSubThreadMainWorkLastUiTickTime = 0;

    /**
     * lastRecCmd and lastRecCmdTime hold the last result frame and when it came. They let a repeat
     * of the same frame within 5 seconds be dropped.
     */
    private long lastRecCmdTime = 0;
    private String lastRecCmd = "";

    DialogWait dialogWait;
    DialogShowResultBloodJ21 dlgShowResultBlood;

    private SubThreadWork subThreadUploadData = null;

    /**
     * The scan callback adds matching devices here, without duplicates, and the main loop connects
     * to them round-robin. The position starts at -1 so the first increment selects index 0.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<>();
    private int foundDevicesPos = -1;

    private ImageView ivBack,
            show,
            ivQuestion,ivError;
    private TextView tvStandard, bettery, betterypic,
            tvBack, tvError,
            tvDriver,
            tvCarNumHead, tvCarNum,
            tvSysTime0, tvSysTime1,
            tv_conn_status,
            tv_conn_msg,
            tv_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // With a permission missing, no layout is set and no view is bound. The other
            // lifecycle methods repeat the check before touching these fields.
            if (!super.checkHasAllPermissions()) {
                return;
            }

            setContentView(R.layout.activity_bloodpressurej21);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Created on the main thread, so Bluetooth callbacks, main-loop ticks and upload
            // results all post here to touch views and shared fields on that thread.
            handler = new Handler();

            driver = getIntent().getParcelableExtra("currentDriver");
            car = getIntent().getParcelableExtra("currentCar");
            needCheck = getIntent().getBooleanExtra("needCheck", false);
            check_modeInOut = getIntent().getBooleanExtra("check_modeInOut", true);
            check_CD_LicenseNumber = Tool.getEmptyStrIfNullOrOri(getIntent().getStringExtra("check_CD_LicenseNumber"));
            Status = getIntent().getIntExtra("Status", 0);


            ivQuestion = findViewById(R.id.activity_testing_iv_question);
            tvError = findViewById(R.id.activity_blood_tv_error);
            ivError = findViewById(R.id.activity_blood_iv_error);
            tvStandard = findViewById(R.id.activity_testing_tv_standard);

            ivBack = findViewById(R.id.activity_testing_iv_back);
            tv_start = findViewById(R.id.tv_start);
            betterypic = findViewById(R.id.betterypic);
            bettery = findViewById(R.id.bettery);
            show = findViewById(R.id.show);
            tv_conn_msg = findViewById(R.id.tv_conn_msg);
            tvBack = findViewById(R.id.activity_testing_tv_back);
            tvDriver = findViewById(R.id.activity_testing_tv_driver);
            tvCarNumHead = findViewById(R.id.activity_testing_tv_car_number_head);
            tvCarNum = findViewById(R.id.activity_testing_tv_car_number);
            tvSysTime0 = findViewById(R.id.activity_testing_tv_sys_time_0);
            tvSysTime1 = findViewById(R.id.activity_testing_tv_sys_time_1);

            {//bluetooth
                tv_conn_status = findViewById(R.id.tv_conn_status);

            }

            //標準值、錯誤說明
            ivError.setOnClickListener(view -> {
                DialogStandard_Blood_Error dlgST = new DialogStandard_Blood_Error(this);
                dlgST.show();
            });

            tvError.setOnClickListener(view -> {
                DialogStandard_Blood_Error dlgST = new DialogStandard_Blood_Error(this);
                dlgST.show();
            });
            ivQuestion.setOnClickListener(view -> {
                DialogStandard_Blood dlgST = new DialogStandard_Blood(this);
                dlgST.show();
            });

            tvStandard.setOnClickListener(view -> {
                DialogStandard_Blood dlgST = new DialogStandard_Blood(this);
                dlgST.show();
            });

            ivBack.setOnClickListener(view -> {
                finish();
            });
            tvBack.setOnClickListener(view -> {
                finish();
            });

            tv_start.setOnClickListener(view -> {
                // The start button is made visible only in onConn and hidden again in onDisConn.
                // This sends the Test command that starts a measurement; progress then comes back
                // as AA frames.
                bluetoothClient.write(Tool.getJ21Cmd(Tool.J21.Test));
            });


            {//list info
                String driverName = driver.CD_Name;
                String carNum = "";
                if (car != null) {
                    carNum = car.CS_Number;
                }

                tvDriver.setText(driverName);
                tvCarNum.setText(carNum);
                // The car is optional. With no car, or an empty CS_Number, the car-number label
                // and its heading are hidden.
                if (carNum.length() == 0) {
                    tvCarNumHead.setVisibility(View.GONE);
                    tvCarNum.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        try {
            if (!super.checkHasAllPermissions()) {
                return;
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        try {
            if (!super.checkHasAllPermissions()) {
                return;
            }

            // The main loop is cancelled before the scan and client are closed, so a tick still
            // running cannot start a new scan or connection during teardown.
            if (subThreadMainWork != null && !subThreadMainWork.isCanceled()) {
                subThreadMainWork.cancel();
            }

            if (bluetoothScanning) {
                startScanLeDevice(false, -1);
            }

            if (bluetoothClient != null) {
                bluetoothClient.close();
                // Clearing the field makes the loop, once restarted, treat the device as
                // unconnected and scan again.
                bluetoothClient = null;
            }

            if (subThreadUploadData != null && !subThreadUploadData.isCanceled()) {
                subThreadUploadData.cancel();
            }

            if (camera != null) {
                camera.close(true);
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }


    private SubThreadWork subThreadGetDataSysTime = null;

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (!super.checkHasAllPermissions()) {
                return;
            }

            // A new time-display thread is started on each resume; onPause cancels it.
            subThreadGetDataSysTime = Tool.createSubThreadGetDataSysTimeAndStart(this, tvSysTime0, tvSysTime1);

            // When this returns false, the enable request is showing or the activity is finishing.
            // After the request returns, onActivityResult runs before onResume, and this check is
            // made again.
            if (checkOrMakeBluetoothReady()) {
                // A new loop is created only when there is none, or the old one is cancelled or
                // has ended, so two loops never poll at once.
                if (subThreadMainWork == null
                        || subThreadMainWork.isCanceled()
                        || !subThreadMainWork.isAlive()
                ) {
                    subThreadMainWork = new SubThreadMainWork();
                    subThreadMainWork.setDaemon(true);
                    subThreadMainWork.start();
                }
            }
                // The scanning animation starts on every resume, whether or not Bluetooth is
                // ready. onPause cancels it and clears tPlayer first, so only one timer runs.
                StartPlay();
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * Fires myTimerTask every 500 ms after a 500 ms delay, on the Timer's own thread. tPlayer
     * being non-null is what onConn reads as "still scanning".
     */
    void StartPlay(){
        tPlayer = new Timer();
        tt = new myTimerTask();
        tPlayer.schedule(tt,500, 500);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (!super.checkHasAllPermissions()) {
                return;
            }

            if (subThreadGetDataSysTime != null) {
                // Stops the clock thread started in onResume.
                subThreadGetDataSysTime.cancel();
            }
            // The scanning animation stops with the screen; onResume starts it again.
            if (tPlayer != null) {
                tPlayer.cancel();
                tPlayer = null;
            }
            // The activity finishes whenever it loses the foreground, except for the
            // enable-Bluetooth request. Leaving the screen ends the test, and onStop then tears
            // down the connection.
            if (!askingOpenBluetooth) {
                finish();
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (!super.checkHasAllPermissions()) {
                return;
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (!super.checkHasAllPermissions()) {
                return;
            }

            // Only the enable-Bluetooth result is handled. Clearing askingOpenBluetooth lets the
            // next pause finish the screen, and a refusal is recorded for onResume to act on.
            switch (requestCode) {
                case REQ_CODE_ENABLE_BT:
                    askingOpenBluetooth = false;
                    if (resultCode != Activity.RESULT_OK) {
                        doFinishWhenRejectOpenBluetooth = true;
                    }
                    break;
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }


    /**
     * Returns true only when an adapter exists and is enabled. Every other path returns false
     * after finishing the screen, launching the enable request, or reporting an exception.
     */
    private boolean checkOrMakeBluetoothReady() {
        try {
            if (doFinishWhenRejectOpenBluetooth) {
                Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Toast.makeText(this, R.string.device_cannot_support_bluetooth_function, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    if (bluetoothAdapter.isEnabled()) {
                        return true;
                    } else {
                        // Set before the request opens, because the system dialog pauses this
                        // activity and onPause must not finish it.
                        askingOpenBluetooth = true;
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_CODE_ENABLE_BT);
                    }
                }
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            Tool.toastOnUI("Bluetooth init error: " + ex.toString(), false);
        }

        return false;
    }


    Handler handler = null;

    /**
     * Replaces the current client and closes the old one if it is still open. Each callback
     * compares its source with bluetoothClient, so late events from a replaced client are ignored.
     */
    private void setBluetoothClient(final BluetoothDevice curDev) {

        if (bluetoothClient != null && !bluetoothClient.isObjFinished()) {
            bluetoothClient.close();
        }
        bluetoothClient = new BluetoothClientBLE_bloodJ21(this, handler, curDev) {
            private final StringBuffer sbCmdBuf = new StringBuffer();

            @Override
            protected void onReadData(final BluetoothClientBLE_bloodJ21 from, byte[] rawData, int recDataLen) {
                super.onReadData(from, rawData, recDataLen);

                try {
                    String tag = "eup";
                    // Frames are parsed only when Tool.BType is J21; for any other type the raw
                    // bytes are just logged as ASCII.
                    switch (Tool.BType) {

                        case J21:
                            final char[] hexArray = "0123456789ABCDEF".toCharArray();
                            // Formats each byte as two uppercase hex digits joined by '-', which
                            // takes 3n-1 characters. For example bytes 0xAA, 0x05 give "AA-05". An
                            // empty array makes the size negative, and the exception goes to the
                            // catch below.
                            final char[] hexChars = new char[rawData.length * 3 - 1];
                            for (int j = 0; j < rawData.length; j++) {
                                // Masking turns the signed byte into 0..255. For 0xAA (signed
                                // -86), v is 170, so both v>>>4 and v&0x0F are 10 and give 'A'.
                                int v = rawData[j] & 0xFF;
                                hexChars[j * 3] = hexArray[v >>> 4];
                                hexChars[j * 3 + 1] = hexArray[v & 0x0F];
                                if (j != rawData.length - 1) {
                                    hexChars[j * 3 + 2] = '-';
                                }
                            }
                            final String result = new String(hexChars);
                            Log.d(tag, Tool.BType.toString() + "收到命令(from=" + recDataLen + "):" + result);

                            // Parsing updates views, so it is moved to the main thread. There it
                            // also runs after any connect or disconnect posted before it.
                            handler.post(() -> {
                                try {
                                    if (from == bluetoothClient) {
                                        processRecCmdJ21(result);
                                    }
                                } catch (Exception ex) {
                                    Tool.handleError(ex);
                                }
                            });

                            break;
                        default:
                            Log.d(tag, "收到無法解析命令(from=" + recDataLen + "):" + new String(rawData, StandardCharsets.US_ASCII));
                            break;
                    }
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            }


            @Override
            protected void onConn(final BluetoothClientBLE_bloodJ21 from) {
                super.onConn(from);

                try {
                    handler.post(() -> {
                        try {
                            if (from == bluetoothClient) {

                                // Once connected, any scan still running is stopped, and the
                                // status, the prompt showing a value of 0, and the start button
                                // appear.
                                Tool.toastOnUI("連線成功:" + curDev.getName() + "(" + curDev.getAddress() + ")", false);
                                if (bluetoothScanning) {
                                    startScanLeDevice(false, -1);
                                }

                                tv_conn_status.setText(R.string.connected);
                                tv_conn_msg.setVisibility(View.VISIBLE);
                                // The testinfo text holds an XXX placeholder. It is replaced with
                                // setcount's markup before Html.fromHtml renders it.
                                tv_conn_msg.setText(Html.fromHtml(getText(R.string.testinfo).toString().replace("XXX", setcount(0))));
                                tv_start.setVisibility(View.VISIBLE);

                                // tPlayer is non-null only while the scanning animation from
                                // StartPlay is running. So the animation is stopped, and the
                                // battery query sent, only on the first connection after onResume
                                // or a disconnect.
                                if(tPlayer!= null ){
                                    tPlayer.cancel();
                                    tPlayer = null;
                                    tt.cancel();
                                    tt = null;
                                    // A scan frame already queued would replace the measuring image.
                                    showHandler.removeCallbacksAndMessages(null);
                                    show.setImageResource(R.drawable.j21_measure);
                                    // The battery reply (A5-06-A6) is handled in processRecCmdJ21,
                                    // which then calls setNotify.
                                    bluetoothClient.write(Tool.getJ21Cmd(Tool.J21.battery));
                                }
                            }
                        } catch (Exception ex) {
                            Tool.handleError(ex);
                        }
                    });
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            }

            @Override
            protected void onDisConn(final BluetoothClientBLE_bloodJ21 from) {
                super.onDisConn(from);
                handler.post(() -> {
                    try {
                        if (from == bluetoothClient) {
                            Tool.toastOnUI("無法連線或已斷線:" + curDev.getName() + "(" + curDev.getAddress() + ")", false);
                            // Emptying the list makes the loop wait for a fresh scan hit before
                            // reconnecting. foundDevicesPos is left as it is, and the range check
                            // in the loop sets it back to 0.
                            foundDevices.clear();

                            tv_conn_status.setText(R.string.not_connected_yet);
                            tv_start.setVisibility(View.GONE);
                            bettery.setText("");
                            betterypic.setBackgroundResource(R.drawable.ic_battery_na);

                            tv_conn_msg.setVisibility(View.GONE);
                            // Scanning again until the next connection, which then asks the
                            // battery and enables notifications.
                            if (tPlayer == null) {
                                StartPlay();
                            }

                            if (camera != null) {
                                camera.close(true);
                            }
                        }
                    } catch (Exception ex) {
                        Tool.handleError(ex);
                    }
                });
            }

        };
    }

    /**
     * Every device that reports a name produces a toast. Only names containing the J21 constant
     * are added to foundDevices, and each device is added once.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                BluetoothDevice curDevice = result.getDevice();
                if (curDevice.getName() != null) {

                    Tool.toastOnUI(getString(R.string.matched_device_found_) + " " + curDevice.getName() + "(" + curDevice.getAddress() + ")", false);
                    if (curDevice.getName().contains(Tool.DEVICE_BLUETOOTH_CONTAINS_J21_NAME))
                    {
                        if (!foundDevices.contains(curDevice)) {
                            foundDevices.add(curDevice);
                            tv_conn_status.setText(R.string.connecting);
                        }

                    }
                }
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        }
    };

    /**
     * With enable set, the delayed stop is scheduled first and the scan started after it. With
     * enable unset, the scan stops at once and timeoutMS is ignored; callers pass -1 there.
     */
    private void startScanLeDevice(boolean enable, long timeoutMS) {
        try {
            if (enable) {
                // 一定時間後停止搜尋
                startScanLeDevice_stopHandler(timeoutMS);

                bluetoothScanning = true;
                bluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
                Tool.toastOnUI(getString(R.string.scaning_please_wait), false);
            } else {
                bluetoothScanning = false;
                bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    // 一定時間後停止搜尋
    private void startScanLeDevice_stopHandler(long timeoutMS) {
        // The stop acts only if a scan is still flagged, so a scan already stopped by onConn,
        // onStop or enable=false is not stopped again.
        handler.postDelayed(() -> {
            try {
                if (bluetoothScanning) {
                    bluetoothScanning = false;
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);//need bluetooth permission
                }
            } catch (Exception ex) {
                Tool.handleError(ex);
            }

        }, timeoutMS);

    }

    /**
     * Takes the dash-separated hex string from onReadData, ignores frames shorter than 5 bytes,
     * and switches on the first byte. Any parse failure is reported together with the whole frame.
     */
    private void processRecCmdJ21(String recCmdStr) {
        try {
            String[] arr = recCmdStr.split("-");
            if (arr.length < 5) {
                return;
            }

            switch (arr[0]) {
                case "AA": {//測量進行中,更新數值
                    // Live pressure during measurement, from bytes 3 and 4 with the high byte
                    // first. For example "00-78" gives 0x0078 = 120.
                    int Result = Integer.parseInt(arr[3] + arr[4], 16);
                    tv_conn_msg.setText(Html.fromHtml(getText(R.string.testinfo).toString().replace("XXX", setcount(Result))));
                    break;
                }
                case "A5": {

                    // Battery reply: byte 3 is the percentage in hex. For example "4B" is 75,
                    // which is over 60 but not over 80, so ic_battery_3 is shown. Exactly 80 also
                    // falls to ic_battery_3.
                    if (arr[1].equals("06") && arr[2].equals("A6")) {
                        int i = Integer.parseInt(arr[3], 16);

                        bettery.setText(i + "%");
                        if (i > 80) {
                            betterypic.setBackgroundResource(R.drawable.ic_battery_4);
                        } else if (i > 60) {
                            betterypic.setBackgroundResource(R.drawable.ic_battery_3);
                        } else if (i > 40) {
                            betterypic.setBackgroundResource(R.drawable.ic_battery_2);
                        } else if (i > 20) {
                            betterypic.setBackgroundResource(R.drawable.ic_battery_1);
                        } else {
                            betterypic.setBackgroundResource(R.drawable.ic_battery_0);
                        }
                        bettery.setVisibility(View.VISIBLE);
                        betterypic.setVisibility(View.VISIBLE);
                        // Notifications are enabled only after the battery answer, so the battery
                        // query sent from onConn must come first.
                        bluetoothClient.setNotify();
                    } else if (arr[2].equals("22")) //測量有誤
                    {
                        String info = arr[3];
                        if (arr[3].equals("EE")) {
                            info = "測量異常，請重新測試";
                        } else if (arr[3].equals("E1")) {
                            info = "壓脈帶配戴不當，請重新配戴測試";
                        } else if (arr[3].equals("E2")) {
                            info = "血壓計加壓異常，請重新配戴測試";
                        }

                        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                        dlg.setTitle("ERROR:" + arr[3]);
                        dlg.setIcon(R.drawable.ic_fail_x);
                        dlg.setMessage(info);
                        dlg.setPositiveButton(android.R.string.ok, null);
                        dlg.setCancelable(false);
                        dlg.show();
                    }
                    break;
                }
                case "1E": {//測量結果
                    Log.d("eup", "test:"+recCmdStr);
                    // The same result frame again within 5 seconds is dropped. Math.abs still lets
                    // this work if the clock steps back.
                    if (recCmdStr.equals(lastRecCmd) && Math.abs(System.currentTimeMillis() - lastRecCmdTime) < 5 * 1000) {
                        Log.d("eup", "極短時間內收到一樣內容的結果命令,排除之....J21");
                        return;
                    } else {
                        lastRecCmd = recCmdStr;
                        lastRecCmdTime = System.currentTimeMillis();
                    }

                    // Result values are little-endian: systolic from bytes 1-2, diastolic from
                    // bytes 3-4, heart rate from bytes 14-15. "1E-78-00-50-00-..." gives 0x0078 =
                    // 120 over 0x0050 = 80. A frame under 16 bytes throws, and the exception is
                    // caught below after the repeat check has already recorded it.
                    Integer highPressure = Integer.parseInt(arr[2] + arr[1], 16);//高壓
                    Integer lowPressure = Integer.parseInt(arr[4] + arr[3], 16);//低壓
                    Integer heartRate = Integer.parseInt(arr[15] + arr[14], 16);//心率

                    boolean flag = true;

                    // A zero in any of the three readings shows the error dialog, and nothing is
                    // uploaded.
                    if (highPressure == 0 || lowPressure == 0 || heartRate == 0) {
                        flag = false;
                    }

                    if (!flag) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                        dlg.setMessage(R.string.getdata_error_please_check_and_test_again);
                        dlg.setPositiveButton(android.R.string.ok, null);
                        dlg.setCancelable(false);
                        dlg.show();
                        return;
                    }

                    getTest_J21(heartRate, highPressure, lowPressure);
                    break;
                }
            }

        } catch (Exception ex) {
            Tool.handleError(new Exception("解析命令過程錯誤,完整命令:" + recCmdStr + " ;" + ex.toString()));
        }
    }

    /**
     * Wraps the number in colored, enlarged font markup for Html.fromHtml.
     */
    private String setcount(int count) {
        return "<font color='#00b3ff'><big>" + count + "</big></font>";
    }

    /**
     * A background loop that posts a tick to the main thread every 500 ms. A tick does work only
     * when 3 seconds have passed since the last one that did, and cancellation is checked both
     * here and inside the posted tick.
     */
    private class SubThreadMainWork extends SubThreadWork {
        @Override
        public void run() {
            super.run();

            try {
                while (true) {
                    if (isCanceled()) {
                        return;
                    }

                    handler.post(() -> {
                        try {
                            // 更新或連線
                            if ((System.currentTimeMillis() - timerSubThreadMainWorkLastUiTickTime) >= timerSubThreadMainWorkTickMinMS) {
                                timerSubThreadMainWorkLastUiTickTime = System.currentTimeMillis();
                                if (isCanceled()) {
                                    return;
                                }

                                // 裝置端未連線,嘗試連線
                                if (bluetoothClient == null || bluetoothClient.isObjFinished()) {
                                    if (!bluetoothScanning) {
                                        startScanLeDevice(true, timeWaitScanMS);
                                    }
                                    if (isCanceled()) {
                                        return;
                                    }
                                    if (foundDevices.size() > 0) {
                                        foundDevicesPos++;
                                        // This also covers a list that shrank, or was cleared and
                                        // refilled, since the position was last used.
                                        if (foundDevicesPos < 0 || foundDevicesPos >= foundDevices.size()) {
                                            foundDevicesPos = 0;
                                        }
                                        BluetoothDevice curDevice = foundDevices.get(foundDevicesPos);
                                        setBluetoothClient(curDevice);
                                        Tool.toastOnUI(getString(R.string.try_to_conn_device_) + " " + curDevice.getName() + "(" + curDevice.getAddress() + ")", false);
                                    }
                                    if (isCanceled()) {
                                        return;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Tool.handleError(ex);
                        }
                    });
                    if (isCanceled()) {
                        return;
                    }

                    // An interrupt during the sleep ends the loop through the catch below.
                    Thread.sleep(500);
                    if (isCanceled()) {
                        return;
                    }
                }
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        }
    }



    /**
     * With a check required, CheckInOut runs first. Results 0, 1 and 4 go on to upload with its
     * logID; any other result closes the screen with action 1 and no upload. Without a check, the
     * upload uses an empty logID.
     */
    void getTest_J21(Integer heartRate, Integer highPressure, Integer lowPressure) {
        if (needCheck) {
            CheckInOut checkInOut = new CheckInOut(ActivityBloodPressureJ21.this, App.getApp().getLoginResult(), check_modeInOut, driver, car, check_CD_LicenseNumber, false);
            checkInOut.start((result, logID) -> {
                if (result == 0 || result == 1 || result == 4) {
                    startSendDataToServer(heartRate, highPressure, lowPressure, logID);
                } else {
                    finish_action();
                }
            });
        } else {
            startSendDataToServer(heartRate, highPressure, lowPressure, "");
        }
    }

    /**
     * Cancels any earlier upload, starts a new daemon thread, and at once shows a wait dialog on
     * the main thread. The thread posts back to the main thread, which shows the result and
     * dismisses the wait dialog.
     */
    private void startSendDataToServer(final Integer heartRate, final Integer highPressure, final Integer lowPressure, final String logID) {
        if (subThreadUploadData != null && !subThreadUploadData.isCanceled()) {
            subThreadUploadData.cancel();
        }
        subThreadUploadData = new SubThreadWork() {
            @Override
            public void run() {
                super.run();
                try {
                    // This runs on the upload thread and catches its own exceptions, so the result
                    // dialog below is shown whether the upload worked or not.
                    sendResultToServer(heartRate,highPressure,lowPressure, logID);

                    handler.post(() -> {
                        try {
                            if (dlgShowResultBlood != null) {
                                dlgShowResultBlood.dismiss();
                            }

                            String checkTimeInfo = getCheckTimeInfo();
                            String driverName = driver.CD_Name;
                            String carNum = "";
                            if (car != null) {
                                carNum = car.CS_Number;
                            }

                            // Pressing finish on the result dialog closes the screen through
                            // finish_action, returning action 1 to the caller.
                            dlgShowResultBlood = new DialogShowResultBloodJ21(ActivityBloodPressureJ21.this, checkTimeInfo, driverName, carNum, heartRate, highPressure, lowPressure) {
                                @Override
                                public void onFinishClick() {
                                    super.onFinishClick();
                                    handler.post(() -> {
                                        try {
                                            finish_action();
                                        } catch (Exception ex) {
                                            Tool.handleError(ex);
                                        }

                                    });
                                }
                            };
                            dlgShowResultBlood.show();
                            if (dialogWait != null) {
                                dialogWait.dismiss();
                                dialogWait = null;
                            }
                        } catch (Exception ex) {
                            Tool.handleError(ex);
                        }
                    });
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            }
        };
        subThreadUploadData.setDaemon(true);
        subThreadUploadData.start();

        if (dialogWait != null) {
            dialogWait.dismiss();
        }
        dialogWait = new DialogWait(this);
        dialogWait.show();
    }

    /**
     * Fills the InsertPhysiological object held by App with the customer id, driver, car (empty
     * strings when there is none), the check-in flag and logID, then adds the three readings. A
     * toast then reports the boolean from DataAccess.
     */
    final void sendResultToServer(Integer heartRate, Integer highPressure, Integer lowPressure, String logID) {
        try {
            InsertPhysiological insertPhysiological = App.getApp().getInsertPhysiological();
            insertPhysiological.setBasic(App.getApp().getLoginResult().Cust_ID,
                    driver.CD_ID,
                    driver.CD_Name,
                    car != null ? car.Car_Unicode : "",
                    car != null ? car.CS_Number : "",
                    getIsStartWork(),
                    logID);
            App.getApp().getInsertPhysiological().setBlooadPressure(heartRate,highPressure,lowPressure);
            // The callback passed in posts a connection-error dialog to the main thread whenever
            // DataAccess invokes it.
            boolean isOk = DataAccess.InsertPhysiologicalData(App.getApp().getInsertPhysiological(), () -> {
                try {
                    handler.post(() -> {
                        try {
                            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                            dlg.setMessage(R.string.conn_error_please_check_and_test_again);
                            dlg.setPositiveButton(android.R.string.ok, null);
                            dlg.setCancelable(false);
                            dlg.show();
                        } catch (Exception ex) {
                            Tool.handleError(ex);
                        }

                    });
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            });
            if (!isOk) {
                Tool.toastOnUI(getString(R.string.upload_no), true);
            } else {
                Tool.toastOnUI(getString(R.string.upload_ok), true);
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * Runs on the Timer thread. Each run sends what = count % 2 and sets count to what + 1, so
     * count goes 0→1→2 while what alternates 0, 1, 0, 1.
     */
    class myTimerTask extends TimerTask {
        public void run() {
            Message msg = new Message();
            msg.what = count % 2;
            showHandler.sendMessage(msg);
            count=msg.what;
            count++;
        }
    }
    Timer tPlayer = null;
    myTimerTask tt = null;
    int count = 0;
    /**
     * Built during field initialization on the thread that creates the activity, so handleMessage
     * swaps the scan frames on the main thread, every 500 ms while the timer runs.
     */
    Handler showHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                show.setImageResource(R.drawable.j21_scan_01);
            } else {
                show.setImageResource(R.drawable.j21_scan_03);
            }
        }
    };
    /**
     * Empty when no check is required. Otherwise it gives the check-in or check-out success text
     * followed by Tool.getAppInsideServerTime's time, formatted as yyyy/MM/dd HH:mm:ss.
     */
    final String getCheckTimeInfo() {
        return needCheck ? (getIsStartWork() ? (getString(R.string.success_check_in_to_work) + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Tool.getAppInsideServerTime(new Date()))) : (getString(R.string.success_check_out_of_work) + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Tool.getAppInsideServerTime(new Date())))) : "";
    }

    /**
     * Returns RESULT_OK with the extra "action" = 1 before closing, both after a rejected check
     * and after the result dialog.
     */
    final void finish_action() {
        Intent iBackData = new Intent();
        iBackData.putExtra("action", 1);
        setResult(Activity.RESULT_OK, iBackData);
        finish();
    }

}
