/*
 * Runs one check-in or check-out against the server through DataAccess and reports it through
 * ICheckInOutCallBack. start() moves the work to a worker thread and branches on modeInOut.
 * checkIn() may stop to ask in a dialog whether to take over a car that another driver holds;
 * checkOut() first asks CheckSameCar which of two update calls ends the log. Outcomes go through
 * done() or fail(), which post to the UI handler, except a declined take-over, which reports 3
 * straight from its button. receiver is handed to each DataAccess call and sets connError, which
 * fail() reads to choose 9 over 2.
 */
package eup.com.liquortest.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

import eup.com.liquortest.App;
import eup.com.liquortest.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks a driver in to work (modeInOut true) or out of it with a car. The server calls run on a
 * worker thread; dialogs and the callback run on the UI thread. The callback's status: 0 checked
 * in, 1 checked out, 4 checked in by taking the car over (these carry the driver log id), 2 the
 * server refused, 3 the take-over was declined, 9 the server could not be reached.
 */
public class CheckInOut {
    /**
     * driverLogId is empty for statuses 2, 3 and 9. For 0 and 4 it is the server's UpdateMsg, and
     * for 1 it is UpdateMsg or empty, depending on the check-out branch taken.
     */
    public interface ICheckInOutCallBack {
        void onResult(int status, String driverLogId);
    }

    private final Activity activity;
    private final LoginResult loginResult;
    private final boolean modeInOut;
    private final Driver driver;
    private final Car car;
    private final String CD_LicenseNumber;
    private final boolean showMsg;
    private final Handler handler = App.getApp().getUIHandler();
    /**
     * Nothing resets this flag, so after one run of receiver every later fail() on the same
     * instance reports 9.
     */
    private boolean connError = false;
    private final Runnable receiver = () -> connError = true;

    public CheckInOut(Activity activity, LoginResult loginResult, boolean modeInOut, Driver driver, Car car,
                      String CD_LicenseNumber, boolean showMsg) {
        this.activity = activity;
        this.loginResult = loginResult;
        this.modeInOut = modeInOut;
        this.driver = driver;
        this.car = car;
        this.CD_LicenseNumber = Tool.getEmptyStrIfNullOrOri(CD_LicenseNumber);
        this.showMsg = showMsg;
    }

    /**
     * An exception from either branch goes to Tool.handleError, and this code then makes no
     * callback.
     */
    public void start(ICheckInOutCallBack callBack) {
        Tool.runOnNewThreadAndHandleError(() -> {
            try {
                if (modeInOut) {
                    checkIn(callBack);
                } else {
                    checkOut(callBack);
                }
            } catch (Exception ex) {
                Tool.handleError(ex);
            }
        });
    }

    /**
     * Tells on the UI thread whether the driver's open check-in holds this car (CheckSameCar).
     */
    public void getCheckOutCheckSameCar(Tool.IMyIInterface<Boolean> callBack) {
        Tool.runOnNewThreadAndHandleError(() -> {
            DataAccess.ResultCheckSameCar same = DataAccess.getCheckSameCar(car.Car_Unicode, driver.CD_ID, receiver);
            // Boolean.parseBoolean gives true only for "true" in any letter case; "false", other
            // text and null all give false.
            Tool.runByHandlerPostAndHandleError(handler, () -> callBack.runNoReturn(Boolean.parseBoolean(same.UpdateResult)));
        });
    }

    private void checkIn(ICheckInOutCallBack callBack) {
        DataAccess.ResultUpdateCarDiver in = DataAccess.getUpdateCarDiver(car.Car_Unicode, driver.CD_Name, driver.CD_ID,
                loginResult.Cust_ID, CD_LicenseNumber, loginResult.Team_ID, "", receiver);
        if (in.UpdateResult.equals("SUCCESS")) {
            done(callBack, 0, in.UpdateMsg);
        } else if (in.UpdateResult.equals("FAIL") && in.ResultList.size() > 0) {
            DataAccess.ResultUpdateCarDiver.ResultListEntry holder = in.ResultList.get(0);
            Tool.runByHandlerPostAndHandleError(handler, () -> new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.car_xxx_is_held_by_yyy_take_it_over)
                            .replace("xxx", holder.Car_Number).replace("yyy", holder.Car_Driver))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> Tool.runOnNewThreadAndHandleError(() -> {
                        // The OK click arrives on the UI thread, so the take-over request gets a
                        // thread of its own. The dialog can't be cancelled, so one of its two
                        // buttons always answers.
                        DataAccess.ResultUpdateNewCarDriver taken = DataAccess.getUpdateNewCarDriver(car.Car_Unicode,
                                driver.CD_Name, driver.CD_ID, loginResult.Cust_ID, CD_LicenseNumber, receiver);
                        doneOrFail(callBack, taken.UpdateResult, 4, taken.UpdateMsg, taken.UpdateMsg);
                    }))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> callBack.onResult(3, ""))
                    .setCancelable(false)
                    .show());
        } else {
            fail(callBack, in.UpdateMsg);
        }
    }

    private void checkOut(ICheckInOutCallBack callBack) {
        DataAccess.ResultCheckSameCar same = DataAccess.getCheckSameCar(car.Car_Unicode, driver.CD_ID, receiver);
        // A connection error during CheckSameCar ends here, before either update is sent.
        if (connError) {
            fail(callBack, "");
        } else if (Boolean.parseBoolean(same.UpdateResult)) {
            // The open check-in still holds this car, so getUpdateTimeSameCar closes it and status
            // 1 carries an empty log id.
            DataAccess.ResultUpdateTimeSameCar out = DataAccess.getUpdateTimeSameCar(car.Car_Unicode, driver.CD_ID, receiver);
            doneOrFail(callBack, out.UpdateResult, 1, "", out.UpdateMsg);
        } else {
            // The car was taken over by same.Driver_Name: an empty Car_Driver ends this driver's log.
            DataAccess.ResultUpdateCarDiver out = DataAccess.getUpdateCarDiver(car.Car_Unicode, "", driver.CD_ID,
                    loginResult.Cust_ID, CD_LicenseNumber, loginResult.Team_ID, "", receiver);
            doneOrFail(callBack, out.UpdateResult, 1, out.UpdateMsg, out.UpdateMsg);
        }
    }

    private void doneOrFail(ICheckInOutCallBack callBack, String updateResult, int status, String driverLogId, String msg) {
        // Only the exact string SUCCESS counts as done; FAIL or any other value reports msg.
        if (updateResult.equals("SUCCESS"))
            done(callBack, status, driverLogId);
        else
            fail(callBack, msg);
    }

    private void done(ICheckInOutCallBack callBack, int status, String driverLogId) {
        Tool.runByHandlerPostAndHandleError(handler, () -> {
            // Without showMsg the callback runs at once on the UI thread. Otherwise only OK on the
            // non-cancelable success dialog runs it. That dialog's text is the check-in or
            // check-out string, followed by the time from Tool.getAppInsideServerTime in the form
            // yyyy/MM/dd HH:mm:ss.
            if (!showMsg) {
                callBack.onResult(status, driverLogId);
                return;
            }
            String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Tool.getAppInsideServerTime(new Date()));
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(modeInOut ? R.string.success_check_in_to_work : R.string.success_check_out_of_work) + time)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> callBack.onResult(status, driverLogId))
                    .setCancelable(false)
                    .show();
        });
    }

    private void fail(ICheckInOutCallBack callBack, String msg) {
        // The toast or message comes before the status is posted. Without a connection error, an
        // empty msg shows nothing.
        if (connError) {
            Tool.toastOnUI(activity.getString(R.string.conn_error), true);
        } else if (msg.length() > 0) {
            Tool.setShowOkMsg(activity, msg);
        }
        Tool.runByHandlerPostAndHandleError(handler, () -> callBack.onResult(connError ? 9 : 2, ""));
    }
}
