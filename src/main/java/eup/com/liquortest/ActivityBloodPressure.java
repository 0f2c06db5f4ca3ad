/*
 * Runs one blood-pressure reading for the driver and car passed in the intent, from finding a
 * Bluetooth LE meter to uploading its values and returning a result. A tap on the next-step view
 * makes sure Bluetooth is on and starts a background loop whose ticks run on the UI thread: each
 * tick scans, keeps a list of matching devices and connects to them in turn. Once connected, the
 * camera is shown and a ReadData command is written; replies are turned into hyphen-separated hex
 * text and parsed for high pressure, low pressure and heart rate. A reading may first go through
 * CheckInOut, is then uploaded on a worker thread and shown in a result dialog whose finish button
 * ends the activity with an OK result. Bluetooth callbacks are queued on the shared handler and
 * dropped unless they come from the current client, and leaving the foreground finishes the
 * activity.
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
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eup.com.liquortest.model.BluetoothClientBLE_blood;
import eup.com.liquortest.model.Car;
import eup.com.liquortest.model.CheckInOut;
import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.DialogShowResultBlood;
import eup.com.liquortest.model.Driver;
import eup.com.liquortest.model.SubThreadWork;
import eup.com.liquortest.model.Tool;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ActivityBloodPressure extends ActivityCheckPermBase {
    /**
     * Length of one LE scan in milliseconds, passed to startScanLeDevice by the main loop; a
     * delayed task stops the scan after it.
     */
    private static final int timeWaitScanMS = 3000;
    /**
     * Minimum gap between two ticks of the main loop. The worker posts every 500 ms, so most posts
     * return at once and real work happens about every 3 s.
     */
    private static final int timerSubThreadMainWorkTickMinMS = 3000;
    DialogShowResultBlood dlgShowResultBlood;
    int Status = 0;
    DialogWait dialogWait;
    Driver driver = null;
    Car car = null;
    /**
     * needCheck decides whether a reading goes through CheckInOut first; check_modeInOut picks
     * check-in (true) or check-out and, with needCheck, drives getIsStartWork.
     */
    boolean needCheck = false;
    boolean check_modeInOut = true;
    String check_CD_LicenseNumber = "";
    private static final int REQ_CODE_PERM = 0;
    private static final int REQ_CODE_ENABLE_BT = 1;
    private static final String[] ALL_PERM_LIST = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    /**
     * Set when the user declines the enable-Bluetooth request; the next call to
     * checkOrMakeBluetoothReady then shows a toast and finishes instead of asking again.
     */
    private boolean doFinishWhenRejectOpenBluetooth = false;
    /**
     * Set while the system's enable-Bluetooth request is shown, so the pause it causes does not
     * end the test.
     */
    private boolean askingOpenBluetooth = false;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothClientBLE_blood bluetoothClient = null;
    private boolean bluetoothScanning = false;

    Bitmap currentImg = null;
    private MyCamera1 camera = null;
    private boolean cameraCapturedFlag = false;
    private boolean keepCameraWorkFlag = false;

    private SubThreadMainWork subThreadMainWork = null;
    private long timerSubThreadMainWorkLastUiTickTime = 0;

    /**
     * Last parsed reply and when it arrived, used to drop an identical result that comes again
     * within 5 s.
     */
    private long lastRecCmdTime = 0;
    private String lastRecCmd = "";
    private SubThreadWork subThreadUploadData = null;

    /**
     * Devices whose name matched during scanning, in the order found, and the index of the one
     * tried last; -1 means none has been tried, so the first pick is index 0.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    private int foundDevicesPos = -1;

    /**
     * Shows a toast for every scan result that has a name, and keeps only those whose name
     * contains Tool.DEVICE_BLUETOOTH_CONTAINS_FORA_NAME for the main loop to connect to.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            try {
                BluetoothDevice dev = result.getDevice();
                if (dev.getName() != null) {
                    Tool.toastOnUI(getString(R.string.matched_device_found_) + " " + dev.getName() + "(" + dev.getAddress() + ")", false);
                    if (dev.getName().contains(Tool.DEVICE_BLUETOOTH_CONTAINS_FORA_NAME)) {
                        // BluetoothDevice equality goes by hardware address, so repeated
                        // advertisements of one meter add it once.
                        if (!foundDevices.contains(dev)) {
                            foundDevices.add(dev);
                            tv_conn_status.setText(R.string.connecting);
                        }
                    }
                }
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        }
    };

    private SubThreadWork subThreadGetDataSysTime = null;
    private TextView tvSysTime0;
    private TextView tvSysTime1;
    private TextView tv_conn_status;
    private ImageView ivQuestion;
    private TextView tvError;
    private ImageView ivError;
    private TextView tvStandard;
    private ImageView ivBack;
    private TextView tvBack;
    private TextView tvDriver;
    private TextView tvCarNum;
    private TextView tvCarNumHead;
    private FrameLayout flPhoto;
    private ViewGroup vgReady;
    private TextView tvNextStep;
    private ViewGroup vgNotConnYet;
    private ImageView iv_ready_conn;

    public ActivityBloodPressure() {
        super(ALL_PERM_LIST, REQ_CODE_PERM);
    }

    /**
     * True only when a check is wanted and it is a check-in; needCheck false gives false whatever
     * the mode. The value goes into the upload and picks the check-in or check-out text.
     */
    private boolean getIsStartWork() {
        return (needCheck && check_modeInOut);
    }

    // ----------------------------------------------------------------------------------

    Handler handler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Each lifecycle method returns early when a permission in ALL_PERM_LIST is missing,
            // so no view, thread or Bluetooth object is set up or torn down in that state.
            if (!super.checkHasAllPermissions()) {
                return;
            }

            setContentView(R.layout.activity_bloodpressure);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Created on the UI thread, so every runnable posted to it (Bluetooth callbacks, scan
            // stop, loop ticks, upload results) runs on that thread. Fields such as
            // bluetoothClient and foundDevices are therefore only changed there.
            handler = new Handler();

            driver = getIntent().getParcelableExtra("currentDriver");
            car = getIntent().getParcelableExtra("currentCar");
            needCheck = getIntent().getBooleanExtra("needCheck", false);
            check_modeInOut = getIntent().getBooleanExtra("check_modeInOut", true);
            // Null becomes an empty string here, so later code can pass the licence number on
            // without a null check.
            check_CD_LicenseNumber = Tool.getEmptyStrIfNullOrOri(getIntent().getStringExtra("check_CD_LicenseNumber"));
            Status = getIntent().getIntExtra("Status", 0);

            vgReady = findViewById(R.id.activity_blood_ll_start);
            vgNotConnYet = findViewById(R.id.activity_blood_ll_ready_conn);
            ivQuestion = findViewById(R.id.activity_testing_iv_question);
            tvError = findViewById(R.id.activity_blood_tv_error);
            ivError = findViewById(R.id.activity_blood_iv_error);
            tvStandard = findViewById(R.id.activity_testing_tv_standard);
            ivBack = findViewById(R.id.activity_testing_iv_back);
            iv_ready_conn = findViewById(R.id.iv_ready_conn);
            tvNextStep = findViewById(R.id.tv_nextstep);
            tvBack = findViewById(R.id.activity_testing_tv_back);
            tvDriver = findViewById(R.id.activity_testing_tv_driver);
            tvCarNumHead = findViewById(R.id.activity_testing_tv_car_number_head);
            tvCarNum = findViewById(R.id.activity_testing_tv_car_number);
            flPhoto = findViewById(R.id.activity_testing_fl_photo);
            tvSysTime0 = findViewById(R.id.activity_testing_tv_sys_time_0);
            tvSysTime1 = findViewById(R.id.activity_testing_tv_sys_time_1);
            tv_conn_status = findViewById(R.id.tv_conn_status);

            // The error and standard views each open their own explanation dialog; the back views
            // just finish without setting a result.
            ivError.setOnClickListener(v -> new DialogStandard_Blood_Error(this).show());
            tvError.setOnClickListener(v -> new DialogStandard_Blood_Error(this).show());
            ivQuestion.setOnClickListener(v -> new DialogStandard_Blood(this).show());
            tvStandard.setOnClickListener(v -> new DialogStandard_Blood(this).show());

            ivBack.setOnClickListener(v -> finish());
            tvBack.setOnClickListener(v -> finish());
            // Swaps the intro panel for the waiting-for-connection panel and, when Bluetooth is
            // ready, starts the main loop. If Bluetooth is off, checkOrMakeBluetoothReady asks to
            // enable it and onActivityResult clicks this view again after a yes.
            tvNextStep.setOnClickListener(v -> {
                vgReady.setVisibility(View.GONE);
                vgNotConnYet.setVisibility(View.VISIBLE);
                if (checkOrMakeBluetoothReady()) {
                    // A second click while a loop is alive and not cancelled starts nothing, so
                    // only one loop scans and connects at a time.
                    if (this.subThreadMainWork == null || this.subThreadMainWork.isCanceled() || !this.subThreadMainWork.isAlive()) {
                        this.subThreadMainWork = new SubThreadMainWork();
                        this.subThreadMainWork.setDaemon(true);
                        this.subThreadMainWork.start();
                    }
                }
            });


            // The driver extra must be present: a null one throws here, the error goes to
            // Tool.handleError and the car-number lines below are skipped. A null car just hides
            // the car-number views.
            String strDriver = driver.CD_Name;
            String strCarNum = (car != null ? car.CS_Number : "");
            tvDriver.setText(strDriver);
            tvCarNum.setText(strCarNum);
            if (strCarNum.length() == 0) {
                tvCarNumHead.setVisibility(View.GONE);
                tvCarNum.setVisibility(View.GONE);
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

            // Stops everything that can still post to the handler or hold hardware: the loop, a
            // running scan, the Bluetooth link, the upload and the camera.
            if (this.subThreadMainWork != null && !this.subThreadMainWork.isCanceled()) {
                this.subThreadMainWork.cancel();
            }

            if (bluetoothScanning) {
                startScanLeDevice(false, -1);
            }
            if (bluetoothClient != null) {
                bluetoothClient.close();
                // With the field cleared, callbacks still queued from the old client fail the
                // identity check and do nothing.
                bluetoothClient = null;
            }

            if (subThreadUploadData != null && !subThreadUploadData.isCanceled()) {
                subThreadUploadData.cancel();
            }

            if (this.camera != null) {
                this.camera.close(true);
            }


        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!super.checkHasAllPermissions()) {
                return;
            }

            // Started on each resume and cancelled in onPause, so the system-time views only
            // update while the activity is in the foreground.
            this.subThreadGetDataSysTime = Tool.createSubThreadGetDataSysTimeAndStart(this, this.tvSysTime0, this.tvSysTime1);

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (!super.checkHasAllPermissions()) {
                return;
            }

            if (this.subThreadGetDataSysTime != null) {
                this.subThreadGetDataSysTime.cancel();
            }

            // Leaving the foreground finishes the activity, so a test never resumes after a pause;
            // only the enable-Bluetooth request comes back to it.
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

            // Only the enable-Bluetooth request is handled; askingOpenBluetooth is cleared first
            // so a later pause finishes the activity again.
            if (requestCode == REQ_CODE_ENABLE_BT) {
                askingOpenBluetooth = false;
                if (resultCode != Activity.RESULT_OK) {
                    // Nothing happens right away on refusal; the flag takes effect the next time
                    // checkOrMakeBluetoothReady runs.
                    doFinishWhenRejectOpenBluetooth = true;
                } else {
                    // Bluetooth is on now: the step that asked for it goes on.
                    tvNextStep.performClick();
                }
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    // ----------------------------------------------------------------------------------

    private boolean checkOrMakeBluetoothReady() {
        // Returns true only when an adapter exists and is already on. It returns false after
        // finishing the activity (earlier refusal or no adapter), after starting the enable
        // request, or after an exception.
        boolean readyOk = false;
        try {
            if (doFinishWhenRejectOpenBluetooth) {
                Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_SHORT).show();
                finish();
                return readyOk;
            }

            // check bluetooth
            // init BluetoothAdapter
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // check device support bluetooth or not
            if (bluetoothAdapter == null) {
                Toast.makeText(this, R.string.device_cannot_support_bluetooth_function, Toast.LENGTH_SHORT).show();
                finish();
                return readyOk;
            }

            // check bluetooth is enabled or not
            if (!bluetoothAdapter.isEnabled()) {
                // Set before the request starts, because the system dialog pauses this activity
                // and onPause would otherwise finish it.
                askingOpenBluetooth = true;
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_CODE_ENABLE_BT);
                return readyOk;
            }

            readyOk = true;
        } catch (Exception ex) {
            Tool.handleError(ex);
            Tool.toastOnUI("Bluetooth init error: " + ex.toString(), false);
        }

        return readyOk;
    }

    // ----------------------------------------------------------------------------------

    private void initCamera() {
        try {
            // Builds the preview inside flPhoto with a 4:3 ratio. Only a picture from the camera
            // still held in the field is kept; the camera is then closed 100 ms later on the UI
            // thread.
            this.camera = new MyCamera1(this, flPhoto, 4.0 / 3.0) {
                @Override
                protected void onTakePictureDone(MyCamera1 camera, Bitmap bmp) {
                    super.onTakePictureDone(camera, bmp);

                    handler.post(() -> {
                        try {
                            // A picture from a camera that has already been replaced is ignored,
                            // so currentImg always comes from the current camera.
                            if (camera == ActivityBloodPressure.this.camera) {
                                currentImg = bmp;
                                handler.postDelayed(() -> {
                                    try {
                                        if (ActivityBloodPressure.this.camera != null) {
                                            ActivityBloodPressure.this.camera.close(false);
                                        }
                                    } catch (Exception ex2) {
                                        Tool.handleError(ex2);
                                    }
                                }, 100);
                            }
                        } catch (Exception ex) {
                            Tool.handleError(ex);
                        }
                    });
                }
            };

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    // ----------------------------------------------------------------------------------

    private void setBluetoothClient(final BluetoothDevice device) {
        // Any earlier client that is not finished is closed before the new one replaces it; the
        // identity checks in the callbacks below then drop whatever the old client still reports.
        if (this.bluetoothClient != null && !this.bluetoothClient.isObjFinished()) {
            this.bluetoothClient.close();
        }
        this.bluetoothClient = new BluetoothClientBLE_blood(this, this.handler, device) {

            private final StringBuffer sbCmdBuf = new StringBuffer();

            @Override
            protected void onReadData(BluetoothClientBLE_blood client, byte[] buffer, int size) {
                super.onReadData(client, buffer, size);
                try {
                    // Tool.BType decides how raw bytes are read; the FORA case formats them for
                    // processRecCmdFORA, and any other type is only logged as ASCII.
                    switch (Tool.BType) {
                        case FORA:
                            final char[] hexAr = "0123456789ABCDEF".toCharArray();
                            // Each byte takes two hex digits plus a hyphen, with no hyphen after
                            // the last. For bytes 0x51, 0x26, 0x7F the array has 3*3-1 = 8 chars
                            // and reads "51-26-7F"; masking with 0xFF turns byte -1 into "FF".
                            char[] hexChars = new char[buffer.length * 3 - 1];
                            for (int j = 0; j < buffer.length; j++) {
                                int b = buffer[j] & 0xFF;
                                hexChars[j * 3] = hexAr[b >>> 4];
                                hexChars[j * 3 + 1] = hexAr[b & 0x0F];
                                if (j != buffer.length - 1) {
                                    hexChars[j * 3 + 2] = '-';
                                }
                            }
                            String allCmd = new String(hexChars);
                            Log.d("eup", Tool.BType.toString() + "收到命令(from=" + size + "):" + allCmd);
                            handler.post(() -> {
                                try {
                                    // Parsing runs on the UI thread and only for data from the
                                    // current client, so replies from a replaced client are never
                                    // turned into results.
                                    if (client == ActivityBloodPressure.this.bluetoothClient) {
                                        processRecCmdFORA(allCmd);
                                    }
                                } catch (Exception ex2) {
                                    Tool.handleError(ex2);
                                }
                            });
                            break;
                        default:
                            Log.d("eup", "收到無法解析命令(from=" + size + "):" + new String(buffer, StandardCharsets.US_ASCII));
                            break;
                    }

                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            }

            @Override
            protected void onConn(BluetoothClientBLE_blood client) {
                super.onConn(client);
                try {
                    handler.post(() -> {
                        try {
                            if (client == ActivityBloodPressure.this.bluetoothClient) {
                                Tool.toastOnUI("連線成功:" + device.getName() + "(" + device.getAddress() + ")", false);
                                // Once a meter is connected the scan is no longer needed; the main
                                // loop also leaves a live client alone.
                                if (bluetoothScanning) {
                                    startScanLeDevice(false, -1);
                                }
                                // Shows the camera and dismisses an earlier result dialog before
                                // the ReadData command asks the meter for its stored reading.
                                setViewsForConnOkInit();
                                tv_conn_status.setText(R.string.connected_send);
                                bluetoothClient.write(Tool.getFORACmd(Tool.FORA.ReadData));
                            }
                        } catch (Exception ex2) {
                            Tool.handleError(ex2);
                        }
                    });
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            }

            @Override
            protected void onDisConn(BluetoothClientBLE_blood client) {
                super.onDisConn(client);
                handler.post(() -> {
                    try {
                        if (client == ActivityBloodPressure.this.bluetoothClient) {
                            Tool.toastOnUI("無法連線或已斷線:" + device.getName() + "(" + device.getAddress() + ")", false);
                            // The device list is emptied so the next tick scans again and connects
                            // only to devices seen afresh; the camera is closed until a new
                            // connection opens it.
                            foundDevices.clear();
                            tv_conn_status.setText(R.string.not_connected_yet);
                            if (ActivityBloodPressure.this.camera != null) {
                                ActivityBloodPressure.this.camera.close(true);
                            }
                        }
                    } catch (Exception ex2) {
                        Tool.handleError(ex2);
                    }
                });
            }

        };
    }

    /**
     * With enable true, a stop is queued for scanPeriodMS later and the scan starts; with false
     * the scan stops now and scanPeriodMS is not used. The queued stop acts only while
     * bluetoothScanning is still true.
     */
    private void startScanLeDevice(boolean enable, long scanPeriodMS) {
        try {
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                handler.postDelayed(() -> {
                    try {
                        if (bluetoothScanning) {
                            bluetoothScanning = false;
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                        }
                    } catch (Exception ex) {
                        Tool.handleError(ex);
                    }
                }, scanPeriodMS);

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

    /**
     * Reads the hyphen-separated hex text from onReadData. items[1] is the command code, and
     * replies with fewer than 8 bytes are ignored. A parse error is passed on with the full text
     * attached.
     */
    private void processRecCmdFORA(String allCmd) {
        try {
            String[] items = allCmd.split("-");

            if (items.length < 8) {
                return;
            }

            switch (items[1]) {
                case "26": {
                    // A result equal to the last one and less than 5 s after it is dropped, so one
                    // reading is not handled twice. Math.abs also covers a system clock that moved
                    // back.
                    if (allCmd.equals(this.lastRecCmd) && Math.abs(System.currentTimeMillis() - lastRecCmdTime) < 5 * 1000) {
                        Log.d("eup", "極短時間內收到一樣內容的結果命令,排除之....FORA");
                        return;
                    }
                    this.lastRecCmd = allCmd;
                    lastRecCmdTime = System.currentTimeMillis();


                    // Values are read as hex: items[2]="78" gives 120 for high pressure, items[4]
                    // is low pressure and items[5] heart rate; items[3] is not read.
                    Integer hp = Integer.parseInt(items[2], 16);
                    Integer lp = Integer.parseInt(items[4], 16);
                    Integer hr = Integer.parseInt(items[5], 16);
                    // A zero in any of the three values shows a blocking dialog asking for a new
                    // test, and nothing is uploaded.
                    if (hp == 0 || lp == 0 || hr == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.getdata_error_please_check_and_test_again);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        Log.d("eup", "心跳" + hr + "-高血壓" + hp + "-低血壓" + lp);
                        getTest_FORA(hr, hp, lp);
                    }
                    break;
                }
                case "50":
                    Log.d("eup", "關機完成");
                    break;
                case "52":
                    // Code 52 is logged as clear done and answered with the Close command; code 50
                    // is only logged.
                    bluetoothClient.write(Tool.getFORACmd(Tool.FORA.Close));
                    Log.d("eup", "清除完成");
                    break;
            }
        } catch (Exception ex) {
            Tool.handleError(new Exception("解析命令過程錯誤,完整命令:" + allCmd + " ;" + ex.toString()));
        }
    }

    /**
     * Without a check, the reading is uploaded at once with an empty driver-log id. With a check,
     * CheckInOut runs first and its callback decides whether to upload, passing on the driverLogId
     * it returns.
     */
    void getTest_FORA(Integer recMaxBrea, Integer recMaxPress, Integer recMinPress) {
        if (needCheck) {
            new CheckInOut(this,
                    App.getApp().getLoginResult(),
                    check_modeInOut,
                    driver,
                    car,
                    check_CD_LicenseNumber,
                    false
            ).start((checkStatus, driverLogId) -> {
                // Status 0, 1 or 4 goes on to the upload with the returned id; any other status
                // ends the activity through finish_action without uploading.
                if (checkStatus == 0 || checkStatus == 1 || checkStatus == 4) {
                    // 繼續
                    startSendDataToServer(recMaxBrea, recMaxPress, recMinPress, driverLogId);
                } else {
                    finish_action();
                }
            });
        } else {
            startSendDataToServer(recMaxBrea, recMaxPress, recMinPress, "");
        }

    }

    private void doTestAgainByHandlerPost() {
        try {
            handler.post(() -> {
                try{
                    if (bluetoothClient != null) {
                        if (foundDevicesPos >= 0) {
                            //修改索引,方便重試
                            foundDevicesPos--;
                        }
                        bluetoothClient.close();
                    }

                    if (camera != null) {
                        camera.close(true);
                    }

                    timerSubThreadMainWorkLastUiTickTime = System.currentTimeMillis();
                }catch (Exception ex){
                    Tool.handleError(ex);
                }
            });
        }catch (Exception ex){
            Tool.handleError(ex);
        }
    }

    /**
     * Called on connect: shows the camera and dismisses a result dialog left from an earlier
     * reading.
     */
    private void setViewsForConnOkInit() {
        try {
            setCamera(true);
            if (dlgShowResultBlood != null) {
                dlgShowResultBlood.dismiss();
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    private void setCamera(boolean showCamera) {
        flPhoto.setVisibility(showCamera ? View.VISIBLE : View.GONE);
        iv_ready_conn.setVisibility(showCamera ? View.GONE : View.VISIBLE);

        // The camera object is built only the first time; later calls only switch which view is
        // visible.
        if (blnFirstCamera) {
            initCamera();
            blnFirstCamera = false;
        }
    }

    public static boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Loops every 500 ms until cancelled, posting a tick to the UI thread, where the scan and
     * connect work happens. The cancel flag is checked both here and inside the posted tick,
     * because onStop may cancel between the post and its run.
     */
    private class SubThreadMainWork extends SubThreadWork {
        @Override
        public void run() {
            super.run();
            try {
                do {
                    if (this.isCanceled()) {
                        return;
                    }

                    handler.post(() -> {
                        try {
                            // The tick time is taken before the work, so a tick that throws still
                            // waits the full gap before the next try.
                            if (System.currentTimeMillis() - timerSubThreadMainWorkLastUiTickTime < timerSubThreadMainWorkTickMinMS) {
                                return;
                            }
                            timerSubThreadMainWorkLastUiTickTime = System.currentTimeMillis();

                            if (isCanceled()) {
                                return;
                            }

                            // Work is done only when there is no client or the last one has
                            // finished. A live connection leaves the loop idle, and a drop lets
                            // the next tick scan and connect again.
                            if (bluetoothClient == null || bluetoothClient.isObjFinished()) {
                                // start scan device
                                if (!bluetoothScanning) {
                                    startScanLeDevice(true, timeWaitScanMS);
                                }

                                if (isCanceled()) {
                                    return;
                                }

                                // Devices this scan finds arrive later through mScanCallback, so
                                // they are tried on a later tick. The index goes round the list:
                                // with two devices and index -1 the picks are 0, 1, then 2 wraps
                                // to 0.
                                if (foundDevices.size() > 0) {
                                    // get next device to try connect
                                    foundDevicesPos++;
                                    if (foundDevicesPos < 0 || foundDevicesPos >= foundDevices.size()) {
                                        foundDevicesPos = 0;
                                    }
                                    BluetoothDevice connDevice = foundDevices.get(foundDevicesPos);
                                    // try connect
                                    setBluetoothClient(connDevice);
                                    Tool.toastOnUI(getString(R.string.try_to_conn_device_) + " " + connDevice.getName() + "(" + connDevice.getAddress() + ")", false);
                                }

                                if (isCanceled()) {
                                    return;
                                }
                            }

                        } catch (Exception ex) {
                            Tool.handleError(ex);
                        }
                    });

                    if (isCanceled()) {
                        return;
                    }
                    // Sleeping off the UI thread keeps the UI free; the real pace comes from the 3
                    // s check in the tick.
                    Thread.sleep(500);
                } while (true);
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        }
    }

    int checkslop = 0;
    int maxAlcohol = 0;
    boolean blnFirstCamera = true;
    boolean blnFirstTest = true;
    boolean blnWaitTime = false;

    //上傳資訊
    private void startSendDataToServer(Integer hr, Integer hp, Integer lp,String driverLogId) {
        // Create a progress dialog while a worker thread uploads a file
        if (this.subThreadUploadData != null && !this.subThreadUploadData.isCanceled()) {
            this.subThreadUploadData.cancel();
        }
        // Any earlier upload still marked active is cancelled first. The new worker runs the
        // network call off the UI thread and then posts the result dialog, built from the latest
        // captured photo and the check time, back to the handler.
        this.subThreadUploadData = new SubThreadWork() {
            @Override
            public void run() {
                super.run();
                try {
                    sendResultToServer(hr, hp, lp, driverLogId);

                    // When the dialog is shown the wait dialog is dismissed; its finish button
                    // calls finish_action on the UI thread.
                    handler.post(() -> {
                        try {
                            if (dlgShowResultBlood != null) {
                                dlgShowResultBlood.dismiss();
                            }
                            dlgShowResultBlood = new DialogShowResultBlood(ActivityBloodPressure.this,
                                    currentImg,
                                    getCheckTimeInfo(),
                                    driver.CD_Name,
                                    car != null ? car.CS_Number : "",
                                    hr, hp, lp) {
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
        // Daemon status keeps the worker from holding the process open.
        this.subThreadUploadData.setDaemon(true);
        this.subThreadUploadData.start();

        // The wait dialog is shown after the worker starts, and when this method runs on the UI
        // thread it is assigned before the worker's posted runnable can dismiss it.
        if (dialogWait != null) {
            dialogWait.dismiss();
        }
        dialogWait = new DialogWait(ActivityBloodPressure.this);
        dialogWait.show();
    }

    //建立資料MODEL準備上傳
    final void sendResultToServer(Integer hr, Integer hp, Integer lp,String driverLogId) {

        try {

            // Fills the shared model from App with customer, driver, car, the start-work flag and
            // the driver-log id, then with heart rate and both pressures, before DataAccess
            // uploads it. A null car gives empty car fields.
            App.getApp().getInsertPhysiological().setBasic(
                    App.getApp().getLoginResult().Cust_ID,
                    driver.CD_ID,
                    driver.CD_Name,
                    car != null ? car.Car_Unicode : "",
                    car != null ? car.CS_Number : "",
                    getIsStartWork(),
                    driverLogId
            );

            App.getApp().getInsertPhysiological().setBlooadPressure(hr, hp, lp);
            // The call blocks this worker and returns success as a boolean; the runnable it takes
            // shows a blocking connection-error dialog through the handler.
            boolean uploadOk = DataAccess.InsertPhysiologicalData(App.getApp().getInsertPhysiological(), () -> {
                try {
                    handler.post(() -> {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.conn_error_please_check_and_test_again);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.setCancelable(false);
                            builder.show();
                        } catch (Exception ex) {
                            Tool.handleError(ex);
                        }
                    });
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            });

            // Each outcome shows a toast; a failed upload still leads to the result dialog, since
            // the caller posts it either way.
            if (!uploadOk) {
                Tool.toastOnUI(getString(R.string.upload_no), true);
            }else {
                Tool.toastOnUI(getString(R.string.upload_ok), true);
                // Clear is sent only after a successful upload, so a failed upload leaves the
                // reading stored on the meter. It goes through the UI thread, which owns
                // bluetoothClient; once onStop has run there is no client left to clear.
                Tool.runByHandlerPostAndHandleError(handler, () -> {
                    if (bluetoothClient != null)
                        bluetoothClient.write(Tool.getFORACmd(Tool.FORA.Clear));
                });
            }

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * Empty when no check was asked for; otherwise the check-in or check-out text followed by the
     * app's server-adjusted time in yyyy/MM/dd HH:mm:ss.
     */
    final String getCheckTimeInfo() {
        String retStr = "";
        if (needCheck) {
            if (getIsStartWork()) {
                retStr = getString(R.string.success_check_in_to_work) + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Tool.getAppInsideServerTime(new Date()));
            } else {
                retStr = getString(R.string.success_check_out_of_work) + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Tool.getAppInsideServerTime(new Date()));
            }
        }
        return retStr;
    }

    /**
     * Ends with RESULT_OK and extra action = 1. It is used both after the result dialog and when
     * CheckInOut returns a status that stops the upload, so the caller gets the same result in
     * both cases.
     */
    final void finish_action() {
        Intent finalIntent = new Intent();
        finalIntent.putExtra("action", 1);
        setResult(Activity.RESULT_OK, finalIntent);
        finish();
    }
}
