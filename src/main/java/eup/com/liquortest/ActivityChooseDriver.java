/*
 * Screen where the user picks a driver and a car, then starts a check-in or check-out, an alcohol
 * test or a blood pressure test. Each refresh runs on a background SubThreadWork. It loads the
 * contact list and, once a driver is chosen, that driver's rights detail, cars and latest log
 * entry. It then posts back to the UI thread to refill the lists and redraw the driver, car and
 * button views. updateBtnOkUI turns the loaded rights into the Status code, and performOkClick
 * branches on Status to run CheckInOut or open ActivityTesting or ActivityBloodPressureJ21 for a
 * result. driverId and carUnicode hold the selection, are shared by every callback, and are reset
 * to empty whenever a refresh no longer finds them.
 */
package eup.com.liquortest;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eup.com.liquortest.model.Car;
import eup.com.liquortest.model.CheckInOut;
import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.Driver;
import eup.com.liquortest.model.IShowItem;
import eup.com.liquortest.model.LoginResult;
import eup.com.liquortest.model.SubThreadWork;
import eup.com.liquortest.model.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class receives the permission list and request code from the constructor.
 * resultGetDrivingRightsDetail and driverLogTopStart are assigned on the refresh thread, while
 * driverList and carList are only refilled on the UI thread.
 */
public class ActivityChooseDriver extends ActivityCheckPermBase{

    /**
     * The request code of the permissions.
     */
    private static final int REQ_CODE_PERM = 0;

    /**
     * The request code for auto go to test.
     */
    private static final int REQ_GO_TO_TEST = 1;

    // -----------------------------------------------------------------------------------------------------------

    private static final String[] ALL_PERM_LIST=new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO
    };

    /**
     * Hands the four location, camera and audio permissions and request code 0 to the base class,
     * whose checkHasAllPermissions is consulted at the end of onCreate.
     */
    public ActivityChooseDriver() {
        super(ALL_PERM_LIST, REQ_CODE_PERM);
    }

    // -----------------------------------------------------------------------------------------------------------

    /**
     * The "?" imageView.
     */
    private ImageView ivQuestion;

    /**
     * The standard text view.
     */
    private TextView tvStandard;

    /**
     * The container of choose driver content.
     */
    private ViewGroup vgChooseDriver;

    /**
     * The container of choose car content.
     */
    private ViewGroup vgChooseCar;

    /**
     * The container of testing record's content.
     */
    private ViewGroup vgTestRecord;

    /**
     * The choose driver's display text view.
     */
    private TextView tvDriver;

    /**
     * The choose car's display text view.
     */
    private TextView tvCar;

    /**
     * The alcohol test button.
     */
    private Button btn_alcoholtest;

    /**
     * Check-in or check-out button; it is shown only when the rights detail contains FC_ID 1, and
     * its label follows the driver's latest log flag.
     */
    private Button btn_work;

    private Button btn_bloodpressure;

    /**
     * Beyond the values in the trailing note, updateBtnOkUI also sets 5 and 6 (sign-in or sign-out
     * with only a blood pressure test) and 7 and 8 (sign-in or sign-out with both tests). Odd
     * values are sign-in and even values are sign-out.
     */
    private int Status=0;  // 0 : 沒出進按鈕;  1 : 有出勤無代測; 2 : 有歸勤無代測; 3 : 有出勤有代測; 4 : 有歸勤有代測;

    /**
     * Copy of the last getMode result. It is kept in a field because onActivityResult uses it
     * after the activity returns, when a pending blood pressure test is started from updateAll.
     */
    boolean _modeInOut;


    /**
     * The progress bar.
     */
    private ProgressBar pb;

    /**
     * The login result.
     */
    private LoginResult loginResult=App.getApp().getLoginResult();

    /**
     * The choose car's enabled flag.
     */
    private boolean vgChooseCarEnabled = true;

    /**
     * The block view for avoid user action while getting info.
     */
    private Button btnBlockView;

    /**
     * The flag means need to check to auto open dialog.
     */
    private boolean needChkToAutoOpenSelCarDlg = false;

    /**
     * The flag means need to show select diver dialog.
     */
    private boolean needShowSelDriverDlg = false;

    /**
     * The flag means need to start the blood pressure test after a refresh (action 2).
     */
    private boolean needStartBloodPressure = false;

    /**
     * The last get location time.
     */
    private long lastLocationTime = 0;

    /**
     * The driver list.
     */
    private List<Driver> driverList = new ArrayList<>();

    /**
     * The car list.
     */
    private List<Car> carList = new ArrayList<>();

    /**
     * The choose driver id.
     */
    private String driverId = "";

    /**
     * The choose car unicode.
     */
    String carUnicode = "";

    /**
     * The result of get driving rights detail.
     */
    private DataAccess.ResultGetDrivingRightsDetail resultGetDrivingRightsDetail = null;

    /**
     * The driver Log top start.
     */
    private DataAccess.ResultDriverLogTopStart driverLogTopStart = null;

    /**
     * The system time label.
     */
    private TextView tvSysTime0, tvSysTime1;

    //---------------------------------------------------------------------------------------------------

    /**
     * The handler.
     */
    private Handler handler = new Handler();

    /**
     * The sub thread to get update data.
     */
    private SubThreadWork subThreadGetUpdateData = null;

    /**
     * The sub thread to get system time.
     */
    private SubThreadWork subThreadGetDataSysTime = null;

    //---------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_driver);

        // init views

        ivQuestion = (ImageView) findViewById(R.id.activity_choose_driver_iv_question);
        // All views are looked up before any listener is set, because the listeners and updateAll
        // read these fields.
        tvStandard = (TextView) findViewById(R.id.activity_choose_driver_tv_standard);
        tvDriver = (TextView) findViewById(R.id.activity_choose_driver_tv_driver);
        tvCar = (TextView) findViewById(R.id.activity_choose_driver_tv_car);
        vgChooseDriver = (ViewGroup) findViewById(R.id.activity_choose_driver_ll_choose_driver);
        vgChooseCar = (ViewGroup) findViewById(R.id.activity_choose_driver_ll_choose_car);
        vgTestRecord = (ViewGroup) findViewById(R.id.activity_choose_driver_ll_test_record);
        btn_work=(Button) findViewById(R.id.btn_work);
        btn_alcoholtest = (Button) findViewById(R.id.btn_alcoholtest);
        btn_bloodpressure=(Button)findViewById(R.id.btn_bloodpressure);
        btnBlockView=(Button)findViewById(R.id.activity_choose_driver_btn_block_view);
        pb = (ProgressBar) findViewById(R.id.activity_choose_driver_pb);
        tvSysTime0 = (TextView) findViewById(R.id.activity_choose_driver_tv_sys_time_0);
        tvSysTime1 = (TextView) findViewById(R.id.activity_choose_driver_tv_sys_time_1);

        // The progress bar and the full-screen block view stay hidden until a refresh or an ok
        // click shows them.
        pb.setVisibility(View.GONE);
        btnBlockView.setVisibility(View.GONE);

        // standard option

        View.OnClickListener ocl = v -> {
                    // The same listener is shared by the question icon and the standard label, so
                    // both open the standard dialog.
                    new DialogStandard(ActivityChooseDriver.this).show();
                }
        ;

        ivQuestion.setOnClickListener(ocl);

        tvStandard.setOnClickListener(ocl);

        // The driver dialog is not opened directly. The click sets a flag and refreshes, and the
        // refresh callback opens it with a freshly loaded driver list.
        vgChooseDriver.setOnClickListener(v-> {
            needShowSelDriverDlg = true;
            updateAll();
        });

        // Opens the car picker from the current carList, which holds only the cars of the chosen
        // driver, so it is empty before a driver is picked.
        vgChooseCar.setOnClickListener(v-> {

            if(!Tool.checkNetWorkIsWorking(ActivityChooseDriver.this)) {
                Tool.setShowOkMsg(ActivityChooseDriver.this, getString(R.string.conn_error));
                return;
            }

            // vgChooseCarEnabled is false while updateCarNumUI has locked the car of an open
            // check-in, so the click does nothing then, including the posted performClick from
            // updateAll.
            if(vgChooseCarEnabled) {
                // kind 1 : car list
                new DialogDriverCarList(ActivityChooseDriver.this, 1,
                        carList, carUnicode) {
                    @Override
                    protected void onSelected(String id, IShowItem obj) {
                        super.onSelected(id, obj);
                        // Picking the same car again is ignored. A new car only redraws the car
                        // label and does not refresh, since Status does not depend on the car.
                        if(!carUnicode.equals(id))
                        {
                            carUnicode = id;
                            updateCarNumUI();
                        }
                    }
                }.show();
            }
        });



        // Kinds 0, 1 and 2 select the check-in/out, alcohol test and blood pressure test branches
        // of performOkClick.
        btn_work.setOnClickListener(v->{
            performOkClick(0);

        });

        btn_alcoholtest.setOnClickListener(v-> {
            performOkClick(1);
        });

        btn_bloodpressure.setOnClickListener((v-> {
            performOkClick(2);
        }));

        // test record option

        vgTestRecord.setOnClickListener(v-> {

            // The record dialog needs the network, so it is not opened without a connection.
            if(!Tool.checkNetWorkIsWorking(ActivityChooseDriver.this)) {
                Tool.setShowOkMsg(ActivityChooseDriver.this, getString(R.string.conn_error));
                return;
            }

            new DialogTestRecord(ActivityChooseDriver.this).show();
        });

        //----------------------------------------------------------------------------------------------------------
        // clear all data

        App.getApp().getInsertPhysiological().clear();

        //----------------------------------------------------------------------------------------------------------
        if(!super.checkHasAllPermissions()) {
            // When a permission is missing, the base class is left to request it and onCreate
            // stops here.
            return;
        }
    }

    /**
     * Shows the driver list loaded by the last refresh. Choosing a different driver drops the car
     * choice and refreshes to load that driver's cars. It also sets the flag that opens the car
     * picker once the refresh has finished.
     */
    void showDriver() {
        // kind 0 : driver list
        new DialogDriverCarList(ActivityChooseDriver.this, 0, driverList, driverId) {
            @Override
            protected void onSelected(String id, IShowItem obj) {
                super.onSelected(id, obj);
                if(!driverId.equals(id)) {
                    driverId = id;
                    carUnicode = "";
                    needChkToAutoOpenSelCarDlg = true;
                    updateAll();
                }
            }
        }.show();
    }

    /**
     * Maps Status to the check direction: 1, 3, 5 and 7 give true (sign-in), and 2, 4, 6 and 8
     * give false (sign-out). For example, Status 4 returns false. Status 0 or any other value
     * throws.
     */
    boolean getMode() {
        boolean modeInOut = Status == 1 || Status == 3 ||Status == 5 ||Status == 7;

        if( modeInOut){
            modeInOut=true;
        }else if(Status == 2 || Status == 4 || Status == 6 || Status == 8 ){
            modeInOut=false;
        }else {
            throw new RuntimeException("no such case...");
        }

        return modeInOut;
    }

    /**
     * Perform the ok click.
     */

    private void performOkClick(int kind) {
        // The progress bar and block view are shown first to stop further taps. Every branch that
        // finishes here hides them again. Branches that leave for another activity keep them until
        // the refresh from onStart hides them on return.
        Tool.runAndHandleError(()-> {
            pb.setVisibility(View.VISIBLE);
            btnBlockView.setVisibility(View.VISIBLE);

            // checkHasSelect shows its own prompt and returns false when the needed selection is
            // missing. The else branch then only hides the progress views.
            if (checkHasSelect(kind)) {
                // go to test activity
                if (kind == 0) {

                    // getMode is only reached with a selected driver and car, after a refresh has
                    // set Status.
                    boolean modeInOut = getMode();

                    _modeInOut=modeInOut;

                    // Sign-in or sign-out with no test attached: CheckInOut.start runs the check
                    // and calls back with a status code.
                    if (    Status == 1  //有出勤無代測
                            || Status == 2   //有歸勤無代測
                    ) {
                        new CheckInOut(ActivityChooseDriver.this, loginResult, modeInOut,
                                findDriver(), findCar(), resultGetDrivingRightsDetail.CD_LicenseNumber, true)
                                .start((status, message) -> {
                                    pb.setVisibility(View.GONE);
                                    btnBlockView.setVisibility(View.GONE);

                                    // Callback codes 3 and 9 keep the current driver and car. Any
                                    // other code clears both, and the following updateAll then
                                    // redraws the empty selection and hides the buttons.
                                    if (status == 3 || status == 9) {
                                        // do not change selected driver and car
                                    } else {
                                        driverId = "";
                                        carUnicode = "";
                                    }
                                    updateAll();
                                });

                    } else if (
                            Status == 4  //有歸勤有代測 => 一次進行
                                    || Status == 8  //有歸勤有代測 => 一次進行
                    ) {
                        // For a sign-out with an alcohol test (Status 4 or 8),
                        // getCheckOutCheckSameCar first compares the car. The same car goes
                        // straight into the test; a different car performs a plain check-out
                        // instead.
                        new CheckInOut(ActivityChooseDriver.this, loginResult, modeInOut,
                                findDriver(), findCar(), resultGetDrivingRightsDetail.CD_LicenseNumber, false)
                                .getCheckOutCheckSameCar((isSame) -> {

                                    // _modeInOut is read here rather than the local, which holds
                                    // the same value set just before this call.
                                    if (isSame)
                                        startLiquorTestActivity(true,_modeInOut, resultGetDrivingRightsDetail.CD_LicenseNumber);  // 進入代測
                                    else {
                                        new CheckInOut(ActivityChooseDriver.this, loginResult, _modeInOut,
                                                findDriver(), findCar(),
                                                resultGetDrivingRightsDetail.CD_LicenseNumber,
                                                true)
                                                .start((status, message) -> {
                                                    pb.setVisibility(View.GONE);
                                                    btnBlockView.setVisibility(View.GONE);

                                                    if (status == 3 || status == 9) {
                                                        // do not change selected driver and car
                                                    } else {
                                                        driverId = "";
                                                        carUnicode = "";
                                                    }
                                                    updateAll();
                                                });
                                    }
                                });

                    } else if (
                            Status == 3   //有出勤有代測 => 直接代測
                                    || Status == 7  //有出勤有代測 => 直接代測
                    ) {

                        // Sign-in with an alcohol test opens ActivityTesting with needCheck true,
                        // so the check data travel with the test.
                        startLiquorTestActivity(true,modeInOut, resultGetDrivingRightsDetail.CD_LicenseNumber);  // 進入代測

                    } else if(
                            Status == 5 ||
                            Status == 6
                    ) {
                        // Status 5 is a sign-in with only a blood pressure test and goes straight
                        // to that activity. Status 6 is a sign-out and first runs the same-car
                        // comparison used for Status 4 and 8.
                        if(Status == 5){
                            startBloodPressureActivity(true,modeInOut, resultGetDrivingRightsDetail.CD_LicenseNumber);  // 血壓代測
                        }
                        else if(Status == 6){
                            new CheckInOut(ActivityChooseDriver.this, loginResult, modeInOut,
                                    findDriver(), findCar(), resultGetDrivingRightsDetail.CD_LicenseNumber, false)
                                    .getCheckOutCheckSameCar((isSame) -> {

                                        if (isSame)
                                            startBloodPressureActivity(true,_modeInOut, resultGetDrivingRightsDetail.CD_LicenseNumber);  // 進入代測
                                        else {
                                            new CheckInOut(ActivityChooseDriver.this, loginResult, _modeInOut,
                                                    findDriver(), findCar(),
                                                    resultGetDrivingRightsDetail.CD_LicenseNumber,
                                                    true)
                                                    .start((status, message) -> {
                                                        pb.setVisibility(View.GONE);
                                                        btnBlockView.setVisibility(View.GONE);

                                                        if (status == 3 || status == 9) {
                                                            // do not change selected driver and car
                                                        } else {
                                                            driverId = "";
                                                            carUnicode = "";
                                                        }
                                                        updateAll();
                                                    });
                                        }
                                    });
                        }
                    }

                }
                else if (kind == 1) {
                    // The standalone tests need only a driver, so the progress views are hidden
                    // before the activity opens.
                    pb.setVisibility(View.GONE);
                    btnBlockView.setVisibility(View.GONE);

                    // needCheck false with a null mode and empty license means
                    // startLiquorTestActivity adds neither check extra and sends Status 0.
                    startLiquorTestActivity(false,null, "");
                }
                else if (kind == 2) {
                    pb.setVisibility(View.GONE);
                    btnBlockView.setVisibility(View.GONE);

                    // Same standalone form as the alcohol test, but it opens the blood pressure
                    // activity.
                    startBloodPressureActivity(false,null, "");
                }
            }
            else {
                // No selection: the selection prompt is already showing, so only the progress
                // views are restored.
                pb.setVisibility(View.GONE);
                btnBlockView.setVisibility(View.GONE);
            }
        });
    }

    //---------------------------------------------------------------------------------------------------

    /**
     * Start the liquor test activity.
     *
     * @param needCheck             The need check flag.
     * @param modeInOut             The mode: in or out.
     * @param CD_LicenseNumber      The CD_LicenseNumber.
     */
    private void startLiquorTestActivity(boolean needCheck,Boolean modeInOut,String CD_LicenseNumber) {
        // The chosen driver and car are sent as they are found in the current lists. The car extra
        // is null when no car is selected, which happens for the standalone test.
        Intent it = new Intent(ActivityChooseDriver.this,
                ActivityTesting.class);
        it.putExtra("currentDriver", findDriver());
        it.putExtra("currentCar", findCar());
        it.putExtra("needCheck", needCheck);
        // Status is forwarded only for a check run. A standalone test always receives 0.
        it.putExtra("Status", needCheck ? Status : 0);
        if(needCheck) {
            // A null mode means no direction is sent. The license extra is added only when it has
            // non-blank text, so an empty or all-space string is left out.
            if(modeInOut != null)
                it.putExtra("check_modeInOut", modeInOut);
            if(CD_LicenseNumber != null && CD_LicenseNumber.trim().length() > 0)
                it.putExtra("check_CD_LicenseNumber", CD_LicenseNumber);
        }

        // REQ_GO_TO_TEST routes the reply to onActivityResult, whose "action" extra decides
        // whether the selection is reset or a blood pressure test follows.
        startActivityForResult(it, REQ_GO_TO_TEST);
    }

    /**
     * Start the BloodPressure activity.
     *
     * @param needCheck        The need check flag.
     * @param modeInOut        The mode: in or out.
     * @param CD_LicenseNumber The CD_LicenseNumber.
     */
    private void startBloodPressureActivity(boolean needCheck,Boolean modeInOut,String CD_LicenseNumber) {
        // Builds the same extras as startLiquorTestActivity, but targets ActivityBloodPressureJ21.
        // It is also called from updateAll when a returned action of 2 asks for the blood pressure
        // test.
        Intent it = new Intent(ActivityChooseDriver.this,
                ActivityBloodPressureJ21.class);
        it.putExtra("currentDriver", findDriver());
        it.putExtra("currentCar", findCar());
        it.putExtra("needCheck", needCheck);
        it.putExtra("Status", needCheck ? Status : 0);
        if (needCheck) {
            if (modeInOut != null)
                it.putExtra("check_modeInOut", modeInOut);
            if (CD_LicenseNumber != null && CD_LicenseNumber.trim().length() > 0)
                it.putExtra("check_CD_LicenseNumber", CD_LicenseNumber);
        }
        startActivityForResult(it, REQ_GO_TO_TEST);
    }

    /**
     * Check has select then if not will show the dialog. It will return result.
     *
     * @param kind The button kind.
     * @return Return the has select flag.
     */
    private boolean checkHasSelect(int kind) {

        // The standalone tests (kinds 1 and 2) need only a driver and show prompt 0 when it is
        // missing. Kind 0 needs both a driver and a car and shows prompt 1. An empty id string
        // counts as no selection.
        if(kind == 1 || kind == 2) {
            if(!(this.driverId.length() > 0)) {
                new DialogSelectPrompt(ActivityChooseDriver.this, 0).show();
                return false;
            }
            else return true;
        }
        else if(kind == 0) {
            if(!(this.driverId.length() > 0 && this.carUnicode.length() > 0)) {
                new DialogSelectPrompt(ActivityChooseDriver.this, 1).show();
                return false;
            }
            else return true;
        }
        else {
            // Only kinds 0, 1 and 2 are sent by the button listeners. Any other kind throws.
            throw new RuntimeException("no such case...");
        }
    }

    /**
     * Location is refreshed at most once every 5 * 60 * 1000 = 300000 ms while an address is
     * already known. The first resume always locates, because lastLocationTime starts at 0.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Math.abs keeps a clock that moved back by less than five minutes from forcing a new
        // lookup. For example, a difference of -120000 ms still counts as recent.
        if(Math.abs(System.currentTimeMillis() - lastLocationTime) < 5 * 60 * 1000
                && !Tool.getAddress().equals("")) {
            // not need to get location
            Log.d("eup", "五分內不重複定位");
        }
        else {
            // The time is stored before Tool.setAddr is called, so a resume soon after does not
            // start a second lookup.
            lastLocationTime=System.currentTimeMillis();

            // get gps location
            Tool.setAddr(ActivityChooseDriver.this);
        }

        // get data sys time

        subThreadGetDataSysTime = Tool.createSubThreadGetDataSysTimeAndStart(ActivityChooseDriver.this,
                tvSysTime0, tvSysTime1);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The system-time thread runs only between onResume and onPause. Each resume starts a new
        // one and replaces the field.
        if(subThreadGetDataSysTime != null) {
            subThreadGetDataSysTime.cancel();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // A refresh still running when the activity stops is cancelled. Its posted UI step checks
        // isCanceled and then skips updating the lists and views.
        if(subThreadGetUpdateData != null && !subThreadGetUpdateData.isCanceled()) {
            subThreadGetUpdateData.cancel();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start, including a return from a test activity, reloads drivers, rights and the
        // log, so Status and the buttons match the server.
        updateAll();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed test returns a result other than RESULT_OK and changes nothing
        // here. The refresh from onStart has already started.
        if(requestCode == REQ_GO_TO_TEST && resultCode == RESULT_OK) {
            // A missing "action" extra reads as 0, which falls into neither branch.
            int action = data.getIntExtra("action", 0);
            // Action 1 ends the session for this driver: the selection is dropped and the
            // collected physiological data are cleared.
            if(action == 1) {
                // reset driver and car
                driverId = "";
                carUnicode = "";
                // clear all data
                App.getApp().getInsertPhysiological().clear();
            } else if (action == 2) {
                // onStart runs before onActivityResult and its refresh clears the lists and
                // resultGetDrivingRightsDetail, so the blood pressure test starts once a refresh
                // has reloaded them.
                needStartBloodPressure = true;
                // This refresh cancels the one started by onStart. Its callback then sees
                // needStartBloodPressure and opens the blood pressure test with _modeInOut and the
                // reloaded license number.
                updateAll();
            }
        }

    }

    //---------------------------------------------------------------------------------------------------

    /**
     * Update all.
     */
    private void updateAll() {

        // Without a network nothing is loaded, and the dialog flags stay set until the next
        // refresh succeeds.
        if(!Tool.checkNetWorkIsWorking(ActivityChooseDriver.this)) {
            Tool.setShowOkMsg(ActivityChooseDriver.this, getString(R.string.conn_error));
            return;
        }

        // The callback runs on the UI thread after the lists are refilled. The driver view is
        // updated first so an unknown driverId is cleared before the car and button views use it.
        updateData(()-> {
            updateDriverUI();
            updateCarNumUI();
            updateBtnOkUI();

            // need to show choose car dialog?
            if(needChkToAutoOpenSelCarDlg) {
                // Each flag is cleared before it acts, so the dialog or test starts only once per
                // request.
                needChkToAutoOpenSelCarDlg = false;
                // The click is posted so the car picker opens after this callback finishes, using
                // the car list just loaded.
                Tool.runByHandlerPostAndHandleError(handler, ()-> vgChooseCar.performClick());
            }

            // need to show choose driver dialog?
            if(needShowSelDriverDlg) {
                needShowSelDriverDlg = false;
                showDriver();
            }

            if(needStartBloodPressure) {
                needStartBloodPressure = false;
                // resultGetDrivingRightsDetail is the one loaded by this refresh, which runs after
                // onActivityResult. This is why the start waits for the callback.
                startBloodPressureActivity(true, _modeInOut,resultGetDrivingRightsDetail.CD_LicenseNumber);
            }
        });
    }

    /**
     * Update data.
     */
    private void updateData(final Runnable finishCallback) {

        // Only one refresh runs at a time: a running one is cancelled before the new thread
        // starts, and the progress views stay visible until the newest refresh posts its result.
        try {
            pb.setVisibility(View.VISIBLE);
            btnBlockView.setVisibility(View.VISIBLE);

            // stop the before work if necessary
            if(subThreadGetUpdateData != null && !subThreadGetUpdateData.isCanceled()) {
                subThreadGetUpdateData.cancel();
            }

            // The network calls run on this thread. isCanceled is checked between them so a
            // superseded refresh stops early.
            subThreadGetUpdateData = new SubThreadWork() {
                @Override
                public void run() {
                    super.run();

                    try {
                        // Each DataAccess call gets an error callback that posts a toast and
                        // finishes the activity on the UI thread.
                        if(isCanceled())
                            return;

                        // getGetContact

                        final List<Driver> drivers =
                                DataAccess.getGetContact(loginResult.Cust_ID, () -> {
                                    Tool.runByHandlerPostAndHandleError(handler, ()-> {
                                        // error, close this activity
                                        Tool.toastOnUI(getString(R.string.conn_error), true);
                                        finish();
                                    });
                                });

                        if(isCanceled())
                            return;

                        // get car list

                        final List<Car> cars = new ArrayList<>();
                        // Both server results are reset first, so with no driver selected they
                        // stay null and updateBtnOkUI shows no buttons.
                        resultGetDrivingRightsDetail = null;
                        driverLogTopStart = null;
                        // driverId is read here on the worker thread. A driver chosen after this
                        // point is picked up by the refresh that the choice itself starts.
                        if(driverId.length() > 0) {
                            resultGetDrivingRightsDetail=
                            DataAccess.getGetDrivingRightsDetail(loginResult.Team_ID, driverId, ()-> {
                                Tool.runByHandlerPostAndHandleError(handler, ()-> {
                                    // error, close this activity
                                    Tool.toastOnUI(getString(R.string.conn_error), true);
                                    finish();
                                });
                            });
                            // The chosen driver's cars come from the rights detail, so carList
                            // always holds the cars of the driver loaded here.
                            cars.addAll(
                                    resultGetDrivingRightsDetail.cars);

                            // get driver log top start
                            driverLogTopStart =
                            DataAccess.getDriverLogTopStart(driverId, loginResult.Team_ID, ()-> {
                                Tool.runByHandlerPostAndHandleError(handler, ()-> {
                                    // error, close this activity
                                    Tool.toastOnUI(getString(R.string.conn_error), true);
                                    finish();
                                });
                            });
                        }
                        // A refresh cancelled during its last network call posts nothing.
                        if(isCanceled())
                            return;

                        // Results are posted to the UI thread through handler, which was created
                        // with the activity.
                        Tool.runByHandlerPostAndHandleError(handler, ()-> {
                            // Checked again on the UI thread because the refresh may be cancelled
                            // between posting and running. A stale post would otherwise overwrite
                            // newer lists and fire the callback twice.
                            if(isCanceled())
                                return;
                            // The lists are refilled here, on the UI thread that reads them
                            // through findDriver, findCar and the dialogs.
                            driverList.clear();
                            driverList.addAll(drivers);
                            carList.clear();
                            carList.addAll(cars);
                            pb.setVisibility(View.GONE);
                            btnBlockView.setVisibility(View.GONE);

                            // The callback is optional, and updateAll always passes one.
                            if(finishCallback != null)
                                finishCallback.run();
                        });
                    }
                    catch (Exception ex) {
                        // An exception in any loading step is handed to Tool.handleError. The
                        // lists and progress views are then left as they were.
                        Tool.handleError(ex);
                    }
                }
            };
            // Daemon mode keeps this worker from holding the process open.
            subThreadGetUpdateData.setDaemon(true);
            subThreadGetUpdateData.start();
        } catch (Exception e) {
            Tool.handleError(e);
        }
    }

    /**
     * Update driver UI.
     */
    private void updateDriverUI() {

        // A driverId not found in the reloaded list is reset to empty, so the other views treat
        // the driver as unselected.
        if(driverId.length() != 0) {
            boolean find = false;
            for(int i=0;i<driverList.size();i++) {
                Driver driver = driverList.get(i);
                if(driver.CD_ID.equals(driverId)) {
                    find = true;
                    tvDriver.setText(driver.CD_Name);
                    break;
                }
            }
            if(!find) {
                driverId = "";
                tvDriver.setText(R.string.please_choose_driver);
            }
        }
        else {
            tvDriver.setText(R.string.please_choose_driver);
        }

    }

    /**
     * Update car number UI.
     */
    final void updateCarNumUI() {

        // With an open check-in (log flag "1"), the car of that check-in is forced into carUnicode
        // and the picker is greyed and disabled. Otherwise the picker is white and enabled.
        boolean hasAutoLockCar = false;
        // driverLogTopStart is null when no driver is chosen, so the car stays free.
        if(driverLogTopStart != null && driverLogTopStart.InOutFloag.equals("1")) {
            // lock the car of the current check-in
            this.carUnicode = driverLogTopStart.Unicode;
            vgChooseCar.setBackgroundColor(Color.parseColor("#DDDDDD"));
            vgChooseCarEnabled = false;
            hasAutoLockCar = true;
        }
        else {
            vgChooseCar.setBackgroundColor(Color.WHITE);
            vgChooseCarEnabled = true;
            hasAutoLockCar = false;
        }

        // The car label reads from carList. A carUnicode missing from it, including a forced one,
        // is reset to empty.
        Car car = findCar();
        if(car != null) {
            // find
            tvCar.setText(car.CS_Number);
        }
        else {
            // not find
            carUnicode = "";
            // If the forced car is missing from this driver's cars, the message below is shown. In
            // it "xxx" is replaced by the log's car number and "yyy" by its unicode.
            tvCar.setText(R.string.please_choose_car_number);
        }

        // 強制使用者一定要鎖定車子
        if(hasAutoLockCar && carUnicode.length() == 0 && driverLogTopStart != null) {
            // show ok message
            new AlertDialog.Builder(ActivityChooseDriver.this)
                    .setMessage(getString(R.string.error_msg_for_check_out_auto_lock_car)
                            .replace("xxx", driverLogTopStart.CarNumber).replace("yyy", driverLogTopStart.Unicode))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

    }

    /**
     * Update ok button UI.
     */
    private void updateBtnOkUI() {

        // Every refresh first hides all three buttons and resets Status to 0, so a driver without
        // rights leaves them hidden.
        btn_work.setVisibility(View.GONE);
        Status=0;
        btn_alcoholtest.setVisibility(View.GONE);
        btn_bloodpressure.setVisibility(View.GONE);

        // Buttons appear only when both the rights detail and the log entry were loaded, which
        // needs a selected driver.
        if(resultGetDrivingRightsDetail != null && driverLogTopStart != null) {

            // Each flag combines a purchased customer option (4K or 4O) with the FC_ID values in
            // the driver's rights. The test buttons do not depend on the check-in rights.
            boolean drivingRights4C = resultGetDrivingRightsDetail.contains_FC_ID(1);  //是否有進出勤功能
            boolean LiquorTest4K = loginResult.Cust_Options.contains("4K") ;  //是否購買酒測代測
            if(LiquorTest4K && resultGetDrivingRightsDetail.contains_FC_ID(8)) {  // 是否有會員可用酒測代測
                btn_alcoholtest.setVisibility(View.VISIBLE);
            }
            boolean BloodPressure4O = loginResult.Cust_Options.contains("4O");  //是否購買血壓代測
            if(BloodPressure4O && resultGetDrivingRightsDetail.contains_FC_ID(10)) {  // 是否有會員可用血壓代測
                btn_bloodpressure.setVisibility(View.VISIBLE);
            }
            boolean LiquorTestIn = LiquorTest4K && resultGetDrivingRightsDetail.contains_FC_ID(9);  //  是否進勤可用酒測代測
            boolean LiquorTestOut = LiquorTest4K && resultGetDrivingRightsDetail.contains_FC_ID(14);  //  是否歸勤可用酒測代測

            boolean BloodPressureIn = BloodPressure4O && resultGetDrivingRightsDetail.contains_FC_ID(11);  //  是否進勤可用血壓代測
            boolean BloodPressureOut = BloodPressure4O && resultGetDrivingRightsDetail.contains_FC_ID(15);  //  是否歸勤可用血壓代測

            // Example: log flag "0", FC_IDs 1, 8 and 9 present with option 4K but not 4O. The work
            // button reads sign-in, the alcohol button shows, and Status becomes 3.
            if(drivingRights4C)   //進出勤開啟中
            {
                btn_work.setVisibility(View.VISIBLE);
                // A log flag other than "0" or "1" shows the work button while Status stays 0.
                if(driverLogTopStart.InOutFloag.equals("0")) {  // 可出勤
                    btn_work.setText(R.string.sign_in);
                    // Both tests allowed gives 7 (sign-in) or 8 (sign-out). Otherwise alcohol is
                    // chosen over blood pressure, then plain check.
                    if(LiquorTestIn && BloodPressureIn ){
                        Status=7;  //有出勤有酒測有血壓  => 亮測試按鈕
                    }
                    else {
                        if (LiquorTestIn) Status = 3;  //有出勤有酒測  => 亮測試按鈕
                        else if (BloodPressureIn) Status = 5;  //有出勤有血壓測  => 亮測試按鈕
                        else Status = 1;  //有出勤無代測
                    }
                } else if(driverLogTopStart.InOutFloag.equals("1")) {  // 可歸勤
                    // Flag "1" is the same open check-in that makes updateCarNumUI lock the car.
                    btn_work.setText(R.string.sign_out);
                    if(LiquorTestOut && BloodPressureOut){
                        Status=8;  //有歸勤有酒測有血壓  => 亮測試按鈕
                    }
                    else {
                        if (LiquorTestOut) Status = 4;  //有歸勤有酒測  => 亮測試按鈕
                        else if (BloodPressureOut) Status = 6;  //有歸勤有血壓測  => 亮測試按鈕
                        else Status = 2;  //有歸勤無代測
                    }
                }
            }
        }

        // The Status chosen by this refresh is logged under the "eup" tag.
        Log.d("eup", "(Status=" + Status + ")");
    }

    //---------------------------------------------------------------------------------------------------

    /**
     * Find driver by the choose driver id.
     *
     * @return Return the choose driver. If not exists will return null.
     */
    private Driver findDriver() {
        // Linear scan by CD_ID that returns the first match. It returns null when driverId is
        // empty or was removed by the last refresh.
        for(int i=0;i<driverList.size();i++) {
            Driver driver = driverList.get(i);
            if(driver.CD_ID.equals(driverId)) {
                return driver;
            }
        }
        return null;
    }

    /**
     * Find car by the choose car unicode id.
     *
     * @return Return the choose car. If not exists will return null.
     */
    private Car findCar() {
        // Linear scan by Car_Unicode over the chosen driver's cars. It returns null when no car is
        // selected.
        for(int i=0;i<carList.size();i++) {
            Car car = carList.get(i);
            if(car.Car_Unicode.equals(carUnicode)) {
                return car;
            }
        }
        return null;
    }

    //---------------------------------------------------------------------------------------------------

}
