/*
 * Runs one breath-alcohol test screen: it finds a tester over Bluetooth LE, shows its state, takes
 * a photo during the blow and uploads the reading. A daemon loop ticks on the main handler about
 * every 3 s, scanning and trying found devices in turn until a BluetoothClientBLE connects.
 * Incoming bytes are parsed as HC text lines or PAB hex frames, chosen by Tool.WType, and become
 * battery, countdown and pointer updates. A result may first run CheckInOut, then uploads on a
 * worker thread and shows a pass or fail dialog. Lifecycle methods start the loops in onResume,
 * end the screen in onPause and tear everything down in onStop.
 */
package eup.com.liquortest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;
import androidx.core.app.ActivityCompat;

import eup.com.liquortest.model.BluetoothClientBLE;
import eup.com.liquortest.model.Car;
import eup.com.liquortest.model.CheckInOut;
import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.Driver;
import eup.com.liquortest.model.SubThreadWork;
import eup.com.liquortest.model.Tool;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityTesting extends ActivityCheckPermBase {

    /**
     * Read from the intent. The values 3 or 4, together with needCheck, run CheckInOut before
     * upload; 7 or 8 keep the record from being sent here.
     */
    int Status = 0;
    Driver driver = null;
    Car car = null;
    boolean needCheck = false;
    boolean check_modeInOut = true;
    String check_CD_LicenseNumber = "";

    /**
     * Handed to the base class, whose checkHasAllPermissions gate guards every lifecycle method
     * below.
     */
    private static final String[] ALL_PERM_LIST = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * True only when a check is required and check_modeInOut is set; it picks the check-in text
     * over the check-out text and is stored with the upload.
     */
    private boolean getIsStartWork() {
        return needCheck && check_modeInOut;
    }

    public ActivityTesting() {
        super(ALL_PERM_LIST, REQ_CODE_PERM);
    }

    private final static int REQ_CODE_PERM = 0;

    /**
     * Sets up views and reads the driver, car and check settings from the intent. Connection and
     * threads start later, in onResume.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without every permission the method returns before the layout is set, so every view
            // field stays null; each later lifecycle method returns at the same check.
            if (super.checkHasAllPermissions() == false)
                return;
            setContentView(R.layout.activity_testing);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Created on the main thread, so every handler.post in this class runs UI and state
            // changes there.
            handler = new Handler();

            //取得傳來的值
            driver = getIntent().getParcelableExtra("currentDriver");
            car = getIntent().getParcelableExtra("currentCar");
            needCheck = getIntent().getBooleanExtra("needCheck", false);
            check_modeInOut = getIntent().getBooleanExtra("check_modeInOut", true);
            // A null extra becomes an empty string through the Tool helper.
            check_CD_LicenseNumber = Tool.getEmptyStrIfNullOrOri(getIntent().getStringExtra("check_CD_LicenseNumber"));
            Status = getIntent().getIntExtra("Status", 0);

            vgBattery = findViewById(R.id.activity_testing_ll_battery);
            vgNotConnYet = findViewById(R.id.activity_testing_ll_not_conn_yet);
            vgCountDownToReady = findViewById(R.id.activity_testing_ll_countdown_to_ready);
            vgInTesting = findViewById(R.id.activity_testing_fl_in_testing);
            ivQuestion = findViewById(R.id.activity_testing_iv_question);
            tvStandard = findViewById(R.id.activity_testing_tv_standard);
            ivBack = findViewById(R.id.activity_testing_iv_back);
            tvBack = findViewById(R.id.activity_testing_tv_back);
            tvDriver = findViewById(R.id.activity_testing_tv_driver);
            tvCarNumHead = findViewById(R.id.activity_testing_tv_car_number_head);
            tvCarNum = findViewById(R.id.activity_testing_tv_car_number);

            flPhoto = findViewById(R.id.activity_testing_fl_photo);

            ivBattery = findViewById(R.id.activity_testing_iv_battery);
            tvBattery = findViewById(R.id.activity_testing_tv_battery);
            tvCountDown = findViewById(R.id.activity_testing_tv_count_down);

            tvSysTime0 = findViewById(R.id.activity_testing_tv_sys_time_0);
            tvSysTime1 = findViewById(R.id.activity_testing_tv_sys_time_1);

            ivPointer = findViewById(R.id.activity_testing_iv_pointer);
            tv_connmsg = findViewById(R.id.tv_connmsg);
            tv_readymsg = findViewById(R.id.tv_readymsg);

            ivQuestion.setOnClickListener(view -> new DialogStandard(ActivityTesting.this).show());
            tvStandard.setOnClickListener(view -> new DialogStandard(ActivityTesting.this).show());
            ivBack.setOnClickListener(v -> finish());
            tvBack.setOnClickListener(v -> finish());

            // driver is dereferenced directly, while car may be null; a missing car gives an empty
            // number, and the car rows are then hidden.
            String CD_Name = driver.CD_Name;
            String CS_Number = car != null ? car.CS_Number : "";
            tvDriver.setText(CD_Name);
            tvCarNum.setText(CS_Number);
            if (CS_Number.length() == 0) {
                tvCarNumHead.setVisibility(View.GONE);
                tvCarNum.setVisibility(View.GONE);
            }

            // Starts on the waiting-for-connection layout until onConn switches it.
            setViewsForNoConn();
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (super.checkHasAllPermissions() == false)
                return;

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * Stops the work in order: main loop first, so it cannot start a new scan or client, then the
     * scan, the client, the pointer thread, the upload and the camera.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (super.checkHasAllPermissions() == false)
                return;

            if (subThreadMainWork != null && subThreadMainWork.isCanceled() == false)
                subThreadMainWork.cancel();

            if (bluetoothScanning)
                startScanLeDevice(false, -1);

            if (bluetoothClient != null) {
                bluetoothClient.close();
                bluetoothClient = null;
            }

            if (subThreadPointerDraw != null && subThreadPointerDraw.isCanceled() == false)
                subThreadPointerDraw.cancel();

            if (subThreadUploadData != null && subThreadUploadData.isCanceled() == false)
                subThreadUploadData.cancel();

            if (camera != null)
                camera.close(true);

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    private SubThreadWork subThreadGetDataSysTime = null;

    /**
     * Starts the loops only once Bluetooth is ready. A thread is replaced when it is missing,
     * canceled or has ended, so a resume never runs two copies.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (super.checkHasAllPermissions() == false)
                return;

            // When this returns false it has either shown the enable request or called finish, and
            // no thread starts.
            if (checkOrMakeBluetoothReady()) {
                if (subThreadMainWork == null
                        || subThreadMainWork.isCanceled()
                        || subThreadMainWork.isAlive() == false) {
                    subThreadMainWork = new SubThreadMainWork();
                    subThreadMainWork.setDaemon(true);
                    subThreadMainWork.start();
                }

                if (subThreadPointerDraw == null
                        || subThreadPointerDraw.isCanceled()
                        || subThreadPointerDraw.isAlive() == false) {
                    subThreadPointerDraw = new SubThreadPointerDraw();
                    subThreadPointerDraw.setDaemon(true);
                    subThreadPointerDraw.start();
                }
            }

            // A new clock thread is created on every resume; onPause cancels the one created last.
            subThreadGetDataSysTime = Tool.createSubThreadGetDataSysTimeAndStart(
                    this, tvSysTime0, tvSysTime1);

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (super.checkHasAllPermissions() == false)
                return;

            //取消跟伺服器對時時間
            if (subThreadGetDataSysTime != null)
                subThreadGetDataSysTime.cancel();

            // Leaving the screen ends it, so onResume never restarts a half-finished test; only
            // the enable-Bluetooth request comes back to it.
            if (askingOpenBluetooth == false)
                finish();
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (super.checkHasAllPermissions() == false)
                return;

            // the wait countdown ends with the screen
            setTimer(false);

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * The platform delivers this before onResume, so the flags set here are seen by the following
     * checkOrMakeBluetoothReady.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (super.checkHasAllPermissions() == false)
                return;

            switch (requestCode) {
                case REQ_CODE_ENABLE_BT:
                    // Clearing the flag lets the next pause end the screen again.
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
     * 分頁面視圖初始
     */
    private ViewGroup vgBattery, vgNotConnYet, vgCountDownToReady;
    private ViewGroup vgInTesting;
    private ImageView ivQuestion, ivBack, ivBattery, ivPointer;
    private TextView tv_connmsg, tv_readymsg;
    private TextView tvStandard, tvBack, tvDriver, tvCarNumHead, tvCarNum, tvCountDown, tvBattery, tvSysTime0, tvSysTime1;
    private FrameLayout flPhoto;

    /**
     * Looked up again on each readiness check; the scan calls use it.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set when the user declines the enable request; the next readiness check then shows a toast
     * and finishes.
     */
    private boolean doFinishWhenRejectOpenBluetooth = false;
    /**
     * Set while the system's enable-Bluetooth request is shown, so the pause it causes does not
     * end the test.
     */
    private boolean askingOpenBluetooth = false;
    private static final int REQ_CODE_ENABLE_BT = 1;

    /**
     * Returns true only when an adapter exists and is on. The flow is onResume, then the enable
     * request with askingOpenBluetooth set, then onActivityResult, then onResume again: a decline
     * finishes here, an accept returns true.
     */
    private boolean checkOrMakeBluetoothReady() {
        try {
            if (doFinishWhenRejectOpenBluetooth) {
                Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();

                if (bluetoothAdapter == null) {
                    Toast.makeText(this, R.string.device_cannot_support_bluetooth_function, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (bluetoothAdapter.isEnabled() == false) {
                    // Setting askingOpenBluetooth before starting the request keeps the pause it
                    // causes from calling finish.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    askingOpenBluetooth = true;
                    startActivityForResult(enableBtIntent, REQ_CODE_ENABLE_BT);
                } else {
                    return true;
                }
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            Tool.toastOnUI("Bluetooth init error: " + ex.toString(), false);
        }
        // Reached on every path except ready, including an exception.
        return false;
    }

    private MyCamera1 camera = null;
    /**
     * One photo per test: cleared when a countdown frame arrives and set when takePicture is
     * called.
     */
    private boolean cameraCapturedFlag = false;
    /**
     * HC only: set when the first countdown frame opens a camera and cleared by a battery frame,
     * so the next test opens a fresh camera.
     */
    private boolean keepCameraWorkFlag = false;


    Handler handler = null;

    /**
     * Replaces any camera with a new preview in flPhoto at a 4:3 ratio; the picture callback keeps
     * the bitmap for the upload.
     */
    @SuppressLint("NewApi")
    private void initCamera() {
        try {
            // A camera left open by a test that took no photo is released first.
            if (camera != null)
                camera.close(true);
            // The callback can arrive off the main thread, so it posts before touching currentImg.
            camera = new MyCamera1(this, flPhoto, 4.0 / 3.0) {
                @Override
                protected void onTakePictureDone(final MyCamera1 camera, final Bitmap bitmapImg) {
                    super.onTakePictureDone(camera, bitmapImg);
                    handler.post(() -> {
                        try {
                            // A photo from a camera that has since been replaced is ignored, so
                            // currentImg always comes from the current test's camera.
                            if (camera == ActivityTesting.this.camera) {
                                currentImg = bitmapImg;
                                // The camera is closed 100 ms after the photo is stored.
                                handler.postDelayed(() -> {
                                    try {
                                        if (ActivityTesting.this.camera != null)
                                            ActivityTesting.this.camera.close(false);
                                    } catch (Exception e) {
                                        Tool.handleError(e);
                                    }
                                }, 100);
                            }
                        } catch (Exception e) {
                            Tool.handleError(e);
                        }
                    });
                }
            };
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    //region thread to draw pointer

    private SubThreadPointerDraw subThreadPointerDraw = null;

    /**
     * Animates the gauge needle on its own thread so the 6 ms steps do not block the UI; pushDeg
     * queues target angles and the UI thread does the rotation.
     */
    private class SubThreadPointerDraw extends Thread {
        private boolean isCanceled = false;
        private final Object lockObjForLoop = new Object();
        /**
         * Guarded by lockObjForDegs, while waiting and waking use lockObjForLoop.
         */
        private final List<Integer> degs = new ArrayList<>();
        private final Object lockObjForDegs = new Object();

        @Override
        public void run() {
            super.run();
            try {
                // Unless an angle is already queued, the thread waits until pushDeg or cancel
                // wakes it, then drains every queued angle in FIFO order. The queue is checked
                // under the same lock that pushDeg notifies under, so no push is missed.
                while (isCanceled == false) {
                    synchronized (lockObjForLoop) {
                        if (degs.isEmpty())
                            lockObjForLoop.wait();
                    }

                    if (isCanceled) return;

                    for (;;) {
                        Integer deg = tryGetRemoveFirst();
                        if (deg == null)
                            break;

                        if (isCanceled) return;

                        // Moves one degree at a time from the last angle. For example, lastDeg 0
                        // and a push of 3 draw 1, 2 and 3, each after a 6 ms sleep; pushing 3
                        // again draws 3 once with no delay.
                        if (deg > lastDeg) {
                            for (int i = lastDeg + 1; i <= deg; i++) {
                                startDraw(true, i);
                            }
                        } else if (deg < lastDeg) {
                            for (int i = lastDeg - 1; i >= deg; i--) {
                                startDraw(true, i);
                            }
                        } else {
                            startDraw(false, deg);
                        }
                        lastDeg = deg;
                    }
                }
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        }

        /**
         * Starts at 0 and is only read and written on this thread.
         */
        private int lastDeg = 0;

        /**
         * Cancellation is checked before and after the sleep and again on the UI thread, so no
         * rotation is applied after cancel.
         */
        private void startDraw(boolean haveDelay, final float deg) {
            try {
                if (isCanceled)
                    return;

                if (haveDelay) {
                    Thread.sleep(6);
                }

                if (isCanceled)
                    return;

                handler.post(() -> {
                    try {
                        if (isCanceled)
                            return;
                        ivPointer.setRotation(deg);
                    } catch (Exception e) {
                        Tool.handleError(e);
                    }
                });

            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        }

        /**
         * Returns null when the queue is empty, which ends the draining loop in run.
         */
        private Integer tryGetRemoveFirst() {
            try {
                synchronized (lockObjForDegs) {
                    if (degs.size() > 0) {
                        return degs.remove(0);
                    }
                }
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
            return null;
        }

        /**
         * The flag makes the loops exit, the notify wakes a waiting run, and the interrupt breaks
         * a sleep in startDraw; the resulting exception is caught and reported.
         */
        public void cancel() {
            try {
                isCanceled = true;
                synchronized (lockObjForLoop) {
                    lockObjForLoop.notifyAll();
                }
                this.interrupt();
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        }

        public boolean isCanceled() {
            return isCanceled;
        }

        /**
         * The angle is queued before the notify, so a woken run always finds it.
         */
        public void pushDeg(int deg) {
            try {
                synchronized (lockObjForDegs) {
                    degs.add(deg);
                }
                synchronized (lockObjForLoop) {
                    lockObjForLoop.notifyAll();
                }
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        }
    }

    //endregion


    //region thread to read bluetooth device

    private List<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * Starts at -1 so the first increment selects index 0.
     */
    private int foundDevicesPos = -1;
    /**
     * Set only on the main thread, by startScanLeDevice and its delayed stop.
     */
    private boolean bluetoothScanning = false;
    /**
     * Length of each LE scan before the posted stop ends it.
     */
    private final static int timeWaitScanMS = 3000;

    /**
     * Minimum time between two connection rounds, though the loop posts every 500 ms.
     */
    private final static int timerSubThreadMainWorkTickMinMS = 3000;

    private SubThreadMainWork subThreadMainWork = null;
    /**
     * Read and written only inside posted runnables, so on the main thread;
     * doTestAgainByHandlerPost resets it to delay the next round.
     */
    private long timerSubThreadMainWorkLastUiTickTime = 0;

    /**
     * Posts a tick every 500 ms. Each tick does work only if 3000 ms have passed since the last
     * working tick and no live client exists, so connection attempts come at most about every 3 s.
     */
    private class SubThreadMainWork extends SubThreadWork {

        @Override
        public void run() {
            super.run();
            try {
                for (; ; ) {
                    if (isCanceled()) return;
                    handler.post(() -> {
                        try {
                            // For example, with the last tick at t=0, posts at 500 to 2500 ms do
                            // nothing and the one at 3000 ms runs the round.
                            if (System.currentTimeMillis() - timerSubThreadMainWorkLastUiTickTime >= timerSubThreadMainWorkTickMinMS) {
                                timerSubThreadMainWorkLastUiTickTime = System.currentTimeMillis();
                                if (isCanceled()) return;

                                if (bluetoothClient == null || bluetoothClient.isObjFinished()) {

                                    // A scan started here only fills foundDevices for later
                                    // rounds; the connect below uses devices found by earlier
                                    // scans.
                                    if (bluetoothScanning == false)
                                        startScanLeDevice(true, timeWaitScanMS);

                                    if (isCanceled()) return;

                                    // With an empty list nothing connects and the next round scans
                                    // again.
                                    if (foundDevices.size() > 0) {
                                        // Round-robin over found devices: with two devices the
                                        // index goes -1 to 0, then 1, then 2 wraps to 0; an index
                                        // left too large after the list shrinks also wraps to 0.
                                        foundDevicesPos++;
                                        if (foundDevicesPos < 0 || foundDevicesPos >= foundDevices.size()) {
                                            foundDevicesPos = 0;
                                        }

                                        // From API 31 on, the code does not connect without
                                        // BLUETOOTH_CONNECT. Returning here leaves the index
                                        // already advanced.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                            //缺少藍牙連線權限時不連線
                                            if (ActivityCompat.checkSelfPermission(ActivityTesting.this.getBaseContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                                return;
                                            }
                                        }
                                        BluetoothDevice curDev = foundDevices.get(foundDevicesPos);
                                        // Replaces any earlier client; the callbacks then answer
                                        // only to this one.
                                        setBluetoothClient(curDev);
                                        Tool.toastOnUI(getString(R.string.try_to_conn_device_) + " " + curDev.getName() + "(" + curDev.getAddress() + ")", false);
                                    }

                                    if (isCanceled()) return;
                                }
                            }
                        } catch (Exception ex) {
                            Tool.handleError(ex);
                        }
                    });
                    if (isCanceled()) return;
                    // Thread.sleep keeps the post rate at two per second; cancel ends the loop at
                    // the next check.
                    Thread.sleep(500);
                    if (isCanceled()) return;
                }
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        }
    }

    /**
     * Keeps only devices whose name contains one of the three Tool name fragments; a device with
     * no name is skipped.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                BluetoothDevice device = result.getDevice();
                if (device.getName() != null
                        && (device.getName().contains(Tool.DEVICE_BLUETOOTH_CONTAINS_HC_NAME)
                        || device.getName().contains(Tool.DEVICE_BLUETOOTH_CONTAINS_PAB_NAME)
                        || device.getName().contains(Tool.DEVICE_BLUETOOTH_CONTAINS_PAB_NAME2))
                ) {
                    // Repeated scan results for a device already in the list add nothing and show
                    // no toast.
                    if (foundDevices.contains(device) == false) {
                        foundDevices.add(device);
                        Tool.toastOnUI(getString(R.string.matched_device_found_) + " " + device.getName() + "(" + device.getAddress() + ")", false);
                    }
                }
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        }
    };

    private BluetoothClientBLE bluetoothClient = null;

    /**
     * Closes a client that has not finished yet, then builds a new one whose callbacks check
     * client == bluetoothClient, so late events from a replaced client are dropped.
     */
    private void setBluetoothClient(BluetoothDevice curDev) {
        if (bluetoothClient != null && !bluetoothClient.isObjFinished()) {
            bluetoothClient.close();
        }
        bluetoothClient = new BluetoothClientBLE(this, handler, curDev) {
            // Holds HC text across reads until a full CRLF-ended line has arrived; it belongs to
            // this client only.
            final StringBuffer sbCmdBuf = new StringBuffer();

            @Override
            protected void onReadData(final BluetoothClientBLE client, byte[] allBytes, final int from) {
                super.onReadData(client, allBytes, from);
                try {
                    // Tool.WType picks the parser; any other type is only logged.
                    switch (Tool.WType) {
                        case HC: {
                            sbCmdBuf.append(new String(allBytes, StandardCharsets.US_ASCII));
                            // Handles every complete line in the buffer and leaves a partial tail.
                            // For example, reads of "10-8" then "5-1500\r\n" yield one command
                            // "10-85-1500" after the second read.
                            for (; ; ) {
                                int index = sbCmdBuf.indexOf("\r\n");
                                if (index < 0) {
                                    break;
                                }
                                // The taken part includes the CRLF, which is then deleted from the
                                // buffer and trimmed from the command.
                                String curCmd = sbCmdBuf.substring(0, index + 2);

                                sbCmdBuf.delete(0, index + 2);
                                String finalCurCmd = curCmd.trim();
                                Log.d("eup", Tool.WType.toString() + "收到命令(from=" + from + "):" + finalCurCmd);

                                handler.post(() -> {
                                    try {
                                        // Parsing runs on the main thread and only for the current
                                        // client.
                                        if (client == bluetoothClient) {
                                            processRecCmdHC(finalCurCmd);
                                        }

                                    } catch (Exception ex) {
                                        Tool.handleError(ex);
                                    }
                                });
                            }
                            break;
                        }

                        case PAB: {
                            // Each PAB read is one frame, turned into upper-case hex pairs joined
                            // by '-'; bytes 0xEA, 0xE5, 0x16 give "EA-E5-16", 3n-1 chars for n
                            // bytes.
                            final char[] hexArray = "0123456789ABCDEF".toCharArray();
                            // An empty array makes the size -1, which throws and lands in the
                            // catch below.
                            char[] hexChars = new char[allBytes.length * 3 - 1];
                            for (int j = 0; j < allBytes.length; j++) {
                                int v = allBytes[j] & 0xFF;
                                hexChars[j * 3] = hexArray[v >>> 4];
                                hexChars[j * 3 + 1] = hexArray[v & 0x0F];
                                if (j != allBytes.length - 1)
                                    hexChars[j * 3 + 2] = '-';
                            }
                            String finalCurCmd = new String(hexChars);
                            Log.d("eup", Tool.WType.toString() + "收到命令(from=" + from + "):" + finalCurCmd);

                            handler.post(() -> {
                                try {
                                    if (client == bluetoothClient) {
                                        processRecCmdPAB(finalCurCmd);
                                    }

                                } catch (Exception ex) {
                                    Tool.handleError(ex);
                                }
                            });
                            break;
                        }

                        // Any other type is logged and not parsed.
                        default:
                            Log.d("eup", "收到無法解析命令(from=" + from + "):" + new String(allBytes, StandardCharsets.US_ASCII));
                            break;
                    }
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            }

            // On a connect of the current client, it clears the PAB per-test state, shows the
            // testing layout and stops a running scan.
            @Override
            protected void onConn(final BluetoothClientBLE client) {
                super.onConn(client);
                try {
                    handler.post(() -> {
                        try {
                            if (client == bluetoothClient) {

                                // Clears PAB first-frame flags and the peak so a new device starts
                                // a clean test.
                                reSet_PAB();

                                Tool.toastOnUI("連線成功:" + curDev.getName() + "(" + curDev.getAddress() + ")", false);
                                setViewsForConnOkInit();
                                if (bluetoothScanning)
                                    startScanLeDevice(false, -1);
                            }

                        } catch (Exception ex) {
                            Tool.handleError(ex);
                        }
                    });
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            }

            // Clearing foundDevices forces the main loop to scan again before the next attempt;
            // the layout returns to waiting and the camera closes.
            @Override
            protected void onDisConn(final BluetoothClientBLE client) {
                super.onDisConn(client);
                handler.post(() -> {
                    try {
                        if (client == bluetoothClient) {

                            Tool.toastOnUI("無法連線或已斷線:" + curDev.getName() + "(" + curDev.getAddress() + ")", false);
                            foundDevices.clear();

                            setViewsForNoConn();

                            if (camera != null)
                                camera.close(true);
                        }

                    } catch (Exception ex) {
                        Tool.handleError(ex);
                    }
                });
            }
        };
    }

    /**
     * With enable true it starts a scan and posts a stop after timeoutMS; with false it stops at
     * once and ignores timeoutMS, as the -1 callers pass.
     */
    @RequiresApi(18)
    @RequiresPermission("android.permission.BLUETOOTH_SCAN")
    private void startScanLeDevice(boolean enable, long timeoutMS) {
        try {
            // The delayed stop only acts if a scan is still flagged as running.
            if (enable) {
                // Stops scanning after a predefined scan period.
                handler.postDelayed(() -> {
                    try {
                        if (bluetoothScanning) {
                            bluetoothScanning = false;
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                        }
                    } catch (Exception ex) {
                        Tool.handleError(ex);
                    }
                }, timeoutMS);
                bluetoothScanning = true;
                bluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
                Tool.toastOnUI(getString(R.string.scaning_please_wait), false);
            } else {
                // The flag is cleared before the stop so a pending delayed stop finds nothing to
                // do.
                bluetoothScanning = false;
                bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    //endregion

    //region process bluetooth command

    private long lastRecCmdTime = 0;
    /**
     * Text and time of the last result frame, shared by the HC "13" and PAB "12" and "1B" filters.
     */
    private String lastRecCmd = "";

    /**
     * Parses a '-' separated HC line by its first field: "10" battery and count, "11" countdown,
     * "12" live reading, "13" result. Any other head, a missing field or a number that does not
     * parse is reported through Tool.handleError with the full command.
     */
    private void processRecCmdHC(String finalCurCmd) {
        try {
            // For example, "13-1-0.26" splits into "13", "1" and "0.26".
            String[] cms = finalCurCmd.split("-");
            String cmdType = cms[0];
            // For example, "10-85-1500" shows 85 % and stores a count of 1500.
            if (cmdType.equals("10")) {
                Integer batteryPercent = Integer.parseInt(cms[1]);
                devTestCount = Integer.parseInt(cms[2]);
                setViewsForBatteryBlock(true, batteryPercent);

                // HC frame "10" carries the fields battery-count. A warning is shown when the
                // count is above 2000.
                if (devTestCount > 2000) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTesting.this);
                    builder.setMessage(R.string.the_number_of_tests_reached_2000_times_and_must___);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }

                // A battery frame marks the start of a new test, so the next countdown frame opens
                // a fresh camera.
                keepCameraWorkFlag = false;
            } else if (cmdType.equals("11")) {
                // The camera is opened on the first countdown frame of each test only.
                if (keepCameraWorkFlag == false) {
                    initCamera();
                    keepCameraWorkFlag = true;
                }

                // For example, "11-5" shows 5 on the countdown; 0 or below hides it and shows the
                // gauge at zero.
                int remindSec = Integer.parseInt(cms[1].trim());
                if (remindSec > 0) {
                    setViewsForCountdownBlock(true, remindSec, false);
                    setViewsForInTestingBlock(false, -1);
                } else if (remindSec <= 0) {
                    setViewsForCountdownBlock(false, -1, false);
                    setViewsForInTestingBlock(true, 0);
                }

                // Clearing here lets the next "12" frame take exactly one photo.
                cameraCapturedFlag = false;
            } else if (cmdType.equals("12")) {
                // The photo is taken on the first live reading once the camera is open.
                if (cameraCapturedFlag == false
                        && camera != null
                        && camera.isClosed() == false) {
                    camera.takePicture();
                    cameraCapturedFlag = true;
                }

                int value = Integer.parseInt(cms[1]);
                setViewsForInTestingBlock(true, value);
            } else if (cmdType.equals("13")) {
                //避免重複收到命令
                if (finalCurCmd.equals(lastRecCmd) && Math.abs(System.currentTimeMillis() - lastRecCmdTime) < 5000) {
                    Log.d("eup", "極短時間內收到一樣內容的結果命令,排除之....HC");
                    return;
                }
                // Only a result that got past the filter updates it, so a frame repeated inside 5
                // s is dropped; Math.abs covers a clock that moved backward.
                lastRecCmd = finalCurCmd;
                lastRecCmdTime = System.currentTimeMillis();
                // 0 shows the fail dialog; 1 reads the reading from the third field; other values
                // do nothing more.
                int status = Integer.parseInt(cms[1]);
                if (status == 0) {
                    setViewsForInTestingBlock(false, -1);

                    //失敗的処理
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.test_fail_please_try_again)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                            .show();

                } else if (status == 1) {
                    setViewsForInTestingBlock(false, -1);

                    // The device sends the reading as a decimal, for example "0.26"; PAB frames
                    // instead give hundredths that are divided by 100.
                    double alcohol = Double.valueOf(cms[2]);

                    //得到结果时,需要确认考勤记录
                    if (needCheck && (Status == 3 || Status == 4)) {
                        // The upload waits for the check-in result: codes 0, 1 and 4 go on to
                        // upload with the returned log id, any other code ends the screen with
                        // action 1.
                        new CheckInOut(ActivityTesting.this, App.getApp().getLoginResult(), check_modeInOut, driver, car, check_CD_LicenseNumber,
                                false).start(((status1, logId) -> {
                            if (status1 == 0 || status1 == 1 || status1 == 4) {

                            } else {
                                finish_action();
                                return;
                            }

                            //酒测結果上傳
                            startSendDataToServer(alcohol, logId);
                        }));
                        // The upload starts from the callback, so nothing more runs here.
                        return;
                    } else {
                        //酒测結果上傳
                        startSendDataToServer(alcohol, "");
                    }

                }
            } else {
                // Thrown so the catch below logs the unknown head with the whole command.
                throw new RuntimeException("收到資料,但命令頭不在判斷範圍內,完整命令:" + finalCurCmd);
            }
        } catch (Exception ex) {
            // Reports the error with the command text and the original exception text.
            Tool.handleError(new Exception("解析命令過程錯誤,完整命令:" + finalCurCmd + " ;" + ex.toString()));
        }
    }

    /**
     * -1 until a count arrives; it is sent with the result either way.
     */
    private int devTestCount = -1;
    /**
     * Set by the camera callback; a result with no photo uploads whatever this holds.
     */
    Bitmap currentImg = null;
    /**
     * Raw text of the last PAB "16" frame, sent with the result; it stays null if none arrived.
     */
    String UsageCountCmd;

    /**
     * Builds a 16-bit count from hex fields 3 (high) and 4 (low). For example, "01" and "F4" give
     * 256 | 244 = 500. It rewrites "8A" in field 3 and "0B" in field 4 to "0A" first, in the
     * caller's array.
     */
    public int getUsageCount(String[] cms) {
        if (cms[3].equals("8A")) {
            cms[3] = "0A";
        }
        if (cms[4].equals("0B")) {
            cms[4] = "0A";
        }

        // & binds tighter than |, so only the low byte is masked.
        return ((Integer.parseInt(cms[3], 16) << 8) | Integer.parseInt(cms[4], 16) & 0xff);
    }

    /**
     * Parses a PAB hex frame. Frames headed "EA-E5" carry the count, countdown, battery, live
     * reading and result; frames headed "EB-E4" carry zero-drift data and the wait signal. Other
     * heads are ignored.
     */
    private void processRecCmdPAB(String finalCurCmd) {
        try {
            String[] cms = finalCurCmd.split("-");
            // Shorter frames are dropped before the head check; a frame that is too short for its
            // type throws and is reported below.
            if (cms.length < 2)
                return;
            // The third field picks the type inside each head.
            if (cms[0].equals("EA")
                    && cms[1].equals("E5")) {

                String no10 = cms[2];
                switch (no10) {
                    case "16":
                        // Counts above 2000 show the same warning as HC.
                        int UsageCount = getUsageCount(cms);
                        devTestCount = UsageCount;
                        UsageCountCmd = finalCurCmd;
                        if (UsageCount > 2000) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTesting.this);
                            builder.setMessage(R.string.the_number_of_tests_reached_2000_times_and_must___);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                        break;
                    case "11":
                        // Low 7 bits of field 3, turned into seconds. For example, "1E" is 30, so
                        // (59-30)/10 = 2; 0 gives 5; 127 gives -68/10 = -6, which shows no
                        // countdown.
                        int remindSec = (59 - (Integer.parseInt(cms[3], 16) & 0x7F)) / 10;
                        // The first countdown frame of a test opens the camera and shows the
                        // waiting layout; reSet_PAB sets the flag again.
                        if (blnFirstCamera) {
                            initCamera();
                            blnFirstCamera = false;
                            setViewsForInTestingBlock(false, -1);
                            setViewsForConnWaitingBlock(false);
                        }
                        // Equivalent to remindSec >= 0, so a zero is still shown.
                        if (remindSec > -1) {
                            setViewsForCountdownBlock(true, remindSec, false);
                        }
                        cameraCapturedFlag = false;

                        break;
                    case "17":
                        // Raw battery byte minus 100, over 0.6. For example, "82" is 130,
                        // (130-100)/0.6 = 50 %; a raw 99 truncates to -1 and shows "? %", and
                        // values that give over 100 leave the icon and text as they were.
                        setViewsForBatteryBlock(true, (int) ((((Integer.parseInt(cms[4], 16)) & 0xff) - 100) / 0.6));
                        break;
                    case "10":
                        // A live-reading frame may arrive without a countdown, so it also opens
                        // the camera and switches to the gauge on its first arrival.
                        if (blnFirstCamera) {
                            initCamera();
                            blnFirstCamera = false;
                        }
                        if (blnFirstTest) {
                            setViewsForConnWaitingBlock(false);
                            setViewsForCountdownBlock(false, -1, false);
                            setViewsForInTestingBlock(true, 0);
                            blnFirstTest = false;
                        }
                        // Low 7 bits of field 5 drive the needle; any value above zero also takes
                        // the one photo of the test.
                        int fuls = Integer.parseInt(cms[5], 16) & 0x7F;
                        if (fuls > 0 && cameraCapturedFlag == false
                                && camera != null
                                && camera.isClosed() == false) {
                            Log.d("eup", "拍照");
                            camera.takePicture();
                            cameraCapturedFlag = true;
                        }
                        // The needle freezes once the "27" wait frame has arrived.
                        if (!blnWaitTime)
                            setViewsForInTestingBlock(true, fuls);

                        // Low 7 bits of field 4 are the reading, tracked as a peak.
                        int m = Integer.parseInt(cms[4], 16) & 0x7F;
                        // Keep the highest reading seen during the test. reSet_PAB clears it
                        // for the next test; the "12" and "20" frames read it.
                        if (maxAlcohol < m)
                            maxAlcohol = m;

                        break;
                    // Success result: peaks of 10 or less count as 0; for example, a peak of 26 is
                    // reported as 0.26.
                    case "12":
                        if (finalCurCmd.equals(lastRecCmd) && Math.abs(System.currentTimeMillis() - lastRecCmdTime) < 5000) {
                            Log.d("eup", "極短時間內收到一樣內容的結果命令,排除之....PAB");
                            return;
                        }
                        lastRecCmd = finalCurCmd;
                        lastRecCmdTime = System.currentTimeMillis();

                        // A peak zeroed here uploads as 0.00 and passes.
                        if (maxAlcohol <= 10) maxAlcohol = 0;
                        getTest_PAB(true, maxAlcohol);
                        break;
                    // Failure result: shows the fail dialog with no upload.
                    case "1B":
                        if (finalCurCmd.equals(lastRecCmd) && Math.abs(System.currentTimeMillis() - lastRecCmdTime) < 5000) {
                            Log.d("eup", "極短時間內收到一樣內容的結果命令,排除之....PAB");
                            return;
                        }
                        lastRecCmd = finalCurCmd;
                        lastRecCmdTime = System.currentTimeMillis();
                        getTest_PAB(false, 0);
                        break;
                }
            } else if (cms[0].equals("EB")
                    && cms[1].equals("E4")) {
                // Types other than "21", "20" and "27" are ignored.
                String no = cms[2];
                switch (no) {
                    default:
                        break;
                    case "21":
                        // 12 bits from fields 3 and 4. For example, "01" and "F4" give 500, so
                        // checkslop becomes 300.
                        int zeroValue = Integer.parseInt(cms[3] + cms[4], 16) & 0x0FFF;
                        checkslop = (int) Math.round(zeroValue * 0.6);
                        break;
                    case "20":
                        // Reading from fields 5 and 6 and zero from fields 7 and 8, 12 bits each.
                        int alcoholValue = Integer.parseInt(cms[5] + cms[6], 16) & 0x0FFF;
                        int zeroValue1 = Integer.parseInt(cms[7] + cms[8], 16) & 0x0FFF;

                        int error = alcoholValue - zeroValue1;
                        if (error < 0) error = -error;

                        // A drift below the window with a small peak clears the peak. For example,
                        // 520 against 500 is 20 < 300, so a peak of 12 becomes 0.
                        if (error < checkslop && maxAlcohol < 13) {
                            maxAlcohol = 0;
                        }
                        // Reset after each use; with 0 the test above can never pass, since error
                        // is never negative, until another "21" arrives.
                        checkslop = 0;
                        break;
                    case "27":
                        // Shows the wait countdown from waitSec and starts the one-second timer;
                        // the flag freezes the needle.
                        setViewsForCountdownBlock(true, waitSec, true);
                        blnWaitTime = true;
                        break;
                }
            }
        } catch (Exception ex) {
            Tool.handleError(new Exception("解析命令過程錯誤,完整命令:" + finalCurCmd + " ;" + ex.toString()));
        }
    }

    /**
     * Ends a PAB test: hides the countdown, then either shows the fail dialog or turns num
     * hundredths into a reading and uploads it, with a CheckInOut step first when required. The
     * per-test state is always cleared afterwards.
     */
    void getTest_PAB(boolean success, int num) {
        setViewsForCountdownBlock(false, -1, false);
        if (success == false) {
            setViewsForInTestingBlock(false, -1);

            //失敗的処理
            new AlertDialog.Builder(this)
                    .setMessage(R.string.test_fail_please_try_again)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();

        } else if (success) {
            setViewsForInTestingBlock(false, -1);

            // For example, num 26 gives 0.26 and num 14 gives 0.14.
            double alcohol = (double) num / 100;

            //得到结果时,需要确认考勤记录
            if (needCheck && (Status == 3 || Status == 4)) {
                // Same rule as the HC path: codes 0, 1 and 4 upload with the log id, other codes
                // end the screen with action 1.
                new CheckInOut(ActivityTesting.this, App.getApp().getLoginResult(), check_modeInOut, driver, car, check_CD_LicenseNumber,
                        false).start(((status1, logId) -> {
                    if (status1 == 0 || status1 == 1 || status1 == 4) {

                    } else {
                        finish_action();
                        return;
                    }

                    //酒测結果上傳
                    startSendDataToServer(alcohol, logId);
                }));
            } else {
                //酒测結果上傳
                startSendDataToServer(alcohol, "");
            }
        }
        // Runs right after the result is handled, while CheckInOut or the upload may still be
        // working.
        reSet_PAB();
    }

    /**
     * Per-test PAB state: the next countdown or reading frame opens the camera and switches the
     * layout again, and the needle moves again.
     */
    private void reSet_PAB() {
        blnFirstCamera = true;
        blnFirstTest = true;
        blnWaitTime = false;
        maxAlcohol = 0;
    }


    //endregion


    //region try again class


    final void doTestAgainByHandlerPost() {
        // Drops the current connection so the main loop reconnects for another test. Stepping the
        // index back makes the loop's next increment pick the same device, and resetting the tick
        // time delays that attempt by about 3 s.
        try {
            handler.post(() -> {
                try {
                    if (bluetoothClient != null) {
                        // At -1 the index stays, and the next increment selects 0.
                        if (foundDevicesPos >= 0) {
                            foundDevicesPos--;
                        }
                        bluetoothClient.close();
                    }

                    if (camera != null) {
                        camera.close(true);
                    }

                    // Set after the close so the retry waits a full interval.
                    timerSubThreadMainWorkLastUiTickTime = System.currentTimeMillis();
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            });
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * Zero-drift window from the last "21" frame, used by the next "20" frame.
     */
    int checkslop = 0;
    /**
     * Peak reading in hundredths for the current PAB test.
     */
    int maxAlcohol = 0;

    //endregion


    //region set views for steps

    boolean blnFirstCamera = true;
    /**
     * Set by reSet_PAB and cleared on the first live reading, which switches the layout to the
     * gauge once per test.
     */
    boolean blnFirstTest = true;
    /**
     * Set by the "27" wait frame; while set, live readings do not move the needle.
     */
    boolean blnWaitTime = false;

    /**
     * Layout after a connect: preview and battery shown with an unknown level, the gauge shown
     * without moving the needle, and dialogs from an earlier test dismissed.
     */
    private void setViewsForConnOkInit() {
        try {
            setViewsForCameraPreviewBlock(true);
            setViewsForConnWaitingBlock(false);
            setViewsForBatteryBlock(true, -1);
            setViewsForCountdownBlock(false, -1, false);
            setViewsForInTestingBlock(true, -1);

            // Dialogs come from startSendDataToServer and stay null until a result has been shown.
            if (dlgShowResultPass != null) {
                dlgShowResultPass.dismiss();
            }
            if (dlgShowResultFail != null) {
                dlgShowResultFail.dismiss();
            }

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * Waiting layout: only the not-connected block is visible.
     */
    private void setViewsForNoConn() {
        try {
            setViewsForCameraPreviewBlock(false);
            setViewsForConnWaitingBlock(true);
            setViewsForBatteryBlock(false, -1);
            setViewsForCountdownBlock(false, -1, false);
            setViewsForInTestingBlock(false, -1);

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }

    /**
     * -1 shows an unknown icon and "? %"; 0 to 100 pick an icon by band; any other value shows the
     * block and leaves the icon and text as they were.
     */
    private void setViewsForBatteryBlock(boolean show, int percent) {
        try {
            vgBattery.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                if (percent == -1) {
                    ivBattery.setImageResource(R.drawable.ic_battery_na);
                    tvBattery.setText("? %");
                } else if (percent >= 0 && percent <= 100) {
                    // For example, 80 uses battery_3 and 29 uses battery_0.
                    if (percent >= 90) {
                        ivBattery.setImageResource(R.drawable.ic_battery_4);
                    } else if (percent >= 75) {
                        ivBattery.setImageResource(R.drawable.ic_battery_3);
                    } else if (percent >= 50) {
                        ivBattery.setImageResource(R.drawable.ic_battery_2);
                    } else if (percent >= 30) {
                        ivBattery.setImageResource(R.drawable.ic_battery_1);
                    } else {
                        ivBattery.setImageResource(R.drawable.ic_battery_0);
                    }
                    tvBattery.setText(percent + " %");
                }
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }


    private void setViewsForCameraPreviewBlock(boolean show) {
        flPhoto.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setViewsForConnWaitingBlock(boolean show) {
        vgNotConnYet.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the countdown block and writes sec into it, even when hiding with -1. blnWait
     * picks the wait message, hides the gauge and starts the timer; otherwise the preparing
     * message shows.
     */
    private void setViewsForCountdownBlock(boolean show, int sec, boolean blnWait) {
        vgCountDownToReady.setVisibility(show ? View.VISIBLE : View.GONE);
        // myTimerTask reads this text back as a number, so it must stay a plain integer.
        tvCountDown.setText(sec + "");

        // The timer only starts if none is running, so repeated wait frames do not stack timers.
        if (blnWait) {
            tv_readymsg.setText(R.string.liquor_tester_is_wait);
            tv_connmsg.setVisibility(View.GONE);
            setViewsForInTestingBlock(false, 0);
            //計時
            setTimer(true);
        } else {
            tv_readymsg.setText(R.string.liquor_tester_is_preparing_dont_blow);
            tv_connmsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Optional sign followed by zero or more digits: "-12" matches, "1.5" does not, and "" and "+"
     * also match.
     */
    public static boolean isInteger(String input) {
        Matcher mer = Pattern.compile("^[-\\+]?[\\d]*$").matcher(input);
        return mer.matches();
    }

    /**
     * Shows or hides the gauge; when shown with a reading of 0 or more, the needle goes to 6
     * degrees per unit, capped at 180. For example, 25 gives 150 and 40 gives 240, capped to 180.
     */
    private void setViewsForInTestingBlock(boolean show, int alcohol) {
        try {
            vgInTesting.setVisibility(show ? View.VISIBLE : View.GONE);

            //馬達畫酒測值
            if (show) {
                if (alcohol >= 0) {
                    // -1 leaves the needle where it is, which setViewsForConnOkInit uses.
                    double deg = 6 * (double) alcohol;
                    if (deg > 180) {
                        deg = 180;
                    }

                    // Null before onResume starts the thread; the angle is then dropped.
                    if (subThreadPointerDraw != null) {
                        subThreadPointerDraw.pushDeg((int) deg);
                    }
                }
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }


    //endregion

    //region upload to server


    //region upload test result

    private SubThreadWork subThreadUploadData = null;

    /**
     * Replaces any running upload, shows a wait dialog at once and uploads on a daemon thread;
     * that thread then posts the pass or fail dialog to the UI and dismisses the wait dialog.
     */
    private void startSendDataToServer(final double alcohol, final String driverLogId) {
        // A canceled earlier upload may still reach its post, which dismisses old dialogs before
        // showing its own.
        if (subThreadUploadData != null && subThreadUploadData.isCanceled() == false)
            subThreadUploadData.cancel();

        // sendResultToServer blocks this thread until the network work ends, so the dialog only
        // appears afterwards.
        subThreadUploadData = new SubThreadWork() {
            @Override
            public void run() {
                super.run();
                try {
                    sendResultToServer(alcohol, driverLogId);
                    handler.post(() -> {
                        try {
                            if (dlgShowResultPass != null) {
                                dlgShowResultPass.dismiss();
                            }
                            if (dlgShowResultFail != null) {
                                dlgShowResultFail.dismiss();
                            }
                            // 0.15 is the fail threshold, the same one sendResultToServer uses for
                            // the pass flag; for example, 0.15 fails and 0.14 passes.
                            if (alcohol >= 0.15) {
                                dlgShowResultFail = new DialogShowResultFail(
                                        ActivityTesting.this,
                                        currentImg,
                                        getCheckTimeInfo(),
                                        driver.CD_Name,
                                        car != null ? car.CS_Number : "",
                                        alcohol,
                                        !needCheck, Status) {
                                    @Override
                                    public void onTryAgainClick() {
                                        super.onTryAgainClick();
                                        doTestAgainByHandlerPost();
                                    }

                                    @Override
                                    public void onFinishClick() {
                                        super.onFinishClick();
                                        handler.post(() -> {
                                            try {
                                                // The lowercase status is a member of the dialog
                                                // class, not the activity's Status; 7 or 8 returns
                                                // action 2, anything else action 1.
                                                if (status == 7 || status == 8)
                                                    next_step_action();
                                                else
                                                    finish_action();
                                            } catch (Exception ex) {
                                                Tool.handleError(ex);
                                            }
                                        });
                                    }
                                };
                                dlgShowResultFail.show();
                            } else {
                                dlgShowResultPass = new DialogShowResultPass(
                                        ActivityTesting.this,
                                        currentImg,
                                        getCheckTimeInfo(),
                                        driver.CD_Name,
                                        car != null ? car.CS_Number : "",
                                        alcohol, Status) {
                                    @Override
                                    public void onFinishClick() {
                                        super.onFinishClick();
                                        handler.post(() -> {
                                            try {
                                                if (status == 7 || status == 8)
                                                    next_step_action();
                                                else
                                                    finish_action();
                                            } catch (Exception ex) {
                                                Tool.handleError(ex);
                                            }
                                        });
                                    }
                                };
                                dlgShowResultPass.show();
                            }
                            // Dismissed after the result dialog shows, so some dialog covers the
                            // screen the whole time.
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
        // A wait dialog left by an earlier upload is closed before the new one opens.
        if (dialogWait != null) dialogWait.dismiss();
        dialogWait = new DialogWait(this);
        dialogWait.show();
    }

    DialogWait dialogWait;

    DialogShowResultPass dlgShowResultPass;
    DialogShowResultFail dlgShowResultFail;

    /**
     * Runs on the upload thread. It fills the App-held record with driver, car, reading, count,
     * device name, photo and raw count frame, then sends it unless Status is 7 or 8.
     */
    final void sendResultToServer(final double alcohol, String DriverLogID) {
        try {
            String imgToBase64_ForPHP = "";
            try {
                // If compression or encoding throws, the photo is sent as an empty string and the
                // upload goes on.
                final byte[] bmpToByteArray = Tool.getCompressImage(currentImg, 400);
                imgToBase64_ForPHP = Base64.encodeToString(bmpToByteArray, Base64.NO_WRAP);

                Log.d("eup", "壓縮後的照片size(KB):" + (bmpToByteArray.length / 1024) + ",Base64字串長度:" + imgToBase64_ForPHP.length());
            } catch (Exception ex) {
                Tool.handleError(ex);
            }

            // Assumes a client is still set; after onStop clears it this throws and the outer
            // catch skips the upload.
            String deviceName = bluetoothClient.getDevice().getName();

            // Car fields are empty strings when no car was passed; DriverLogID is empty unless
            // CheckInOut supplied one.
            App.getApp().getInsertPhysiological().setBasic(App.getApp().getLoginResult().Cust_ID,
                    driver.CD_ID,
                    driver.CD_Name,
                    car != null ? car.Car_Unicode : "",
                    car != null ? car.CS_Number : "",
                    getIsStartWork(),
                    DriverLogID
            );
            // The reading goes in hundredths, exactly through BigDecimal: 0.26 becomes 26, with
            // pass set when below 0.15.
            App.getApp().getInsertPhysiological().setAlcohol(BigDecimal.valueOf(alcohol).movePointRight(2).intValue(),
                    alcohol < 0.15,
                    devTestCount,
                    deviceName,
                    imgToBase64_ForPHP,
                    UsageCountCmd
            );
            // For these states the filled record stays on the App object without being sent from
            // here.
            if (Status == 7 || Status == 8) {
                return;
            }
            // The callback posts a non-cancelable connection-error dialog to the UI thread; the
            // boolean result only picks the toast.
            boolean success =
                    DataAccess.InsertPhysiologicalData(
                            App.getApp().getInsertPhysiological(),
                            () -> {
                                try {
                                    handler.post(() -> {
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTesting.this);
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
                            }
                    );

            // Long toasts from the upload thread, through Tool.toastOnUI.
            if (success == false) {
                Tool.toastOnUI(getString(R.string.upload_no), true);
            } else {
                Tool.toastOnUI(getString(R.string.upload_ok), true);
            }

        } catch (Exception ex) {
            Tool.handleError(ex);
        }
    }


    /**
     * Empty when no check is required; otherwise the check-in or check-out text followed by the
     * server-adjusted time in yyyy/MM/dd HH:mm:ss.
     */
    final String getCheckTimeInfo() {
        return needCheck
                ? (getIsStartWork()
                ? (getString(R.string.success_check_in_to_work)
                + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Tool.getAppInsideServerTime(new Date()))))
                : (getString(R.string.success_check_out_of_work)
                + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Tool.getAppInsideServerTime(new Date())))))
                : "";
    }


    //endregion


    //endregion


    final void finish_action() {
        // Returns action 1 to the caller; next_step_action returns 2 in the same way.
        Intent intent = new Intent();
        intent.putExtra("action", 1);
        setResult(RESULT_OK, intent);
        finish();
    }

    final void next_step_action() {
        // Used after a result dialog when its status is 7 or 8.
        Intent intent = new Intent();
        intent.putExtra("action", 2);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Non-null exactly while the wait countdown runs; setTimer is the only writer.
     */
    Timer tPlayer = null; //计时器
    /**
     * Starting value of the wait countdown in seconds.
     */
    int MaxWait = 10;
    /**
     * Reset to MaxWait on each timer start; the "27" frame displays it, and the ticks then count
     * down the shown text instead.
     */
    int waitSec = MaxWait;

    /**
     * Starts a one-second repeating timer only if none exists and stops it only if one exists, so
     * repeated calls either way change nothing.
     */
    void setTimer(boolean blnPlay) {
        if (blnPlay && tPlayer == null) {
            waitSec = MaxWait;
            //每秒执行一次任务
            tPlayer = new Timer();
            tPlayer.schedule(new myTimerTask(), 1000, 1000);
        } else if (!blnPlay && tPlayer != null) {
            tPlayer.cancel();
            tPlayer = null;
        }
    }

    /**
     * 每秒将倒数显示减一,倒数区块隐藏时停止计时器
     **/
    class myTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread, so the view work is posted to the UI thread.
         */
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    try {
                        // A hidden countdown means the wait ended, so the timer stops itself.
                        if (vgCountDownToReady.getVisibility() == View.GONE) {
                            setTimer(false);
                        } else {
                            // Counts the shown number down and stops at 0; for example, 10 reaches
                            // 0 after ten ticks and stays there until the block is hidden. Text
                            // that does not parse throws and is ignored.
                            int value = Integer.parseInt(tvCountDown.getText().toString()) - 1;
                            if (value >= 0)
                                tvCountDown.setText(value + "");
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }
}
