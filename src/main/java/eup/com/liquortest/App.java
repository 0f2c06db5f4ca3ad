/*
 * Process-wide application object that publishes itself through a static getter and holds the
 * login result, an InsertPhysiological instance and a main-thread Handler for other classes to
 * share. On start it launches a background daemon that asks DataAccess for the server date about
 * once an hour and stores the difference from the device clock. getAppInsideServerTime then
 * applies that difference to the current local time.
 */
package eup.com.liquortest;

import android.app.Application;
import android.os.Handler;
import android.util.Log;

import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.InsertPhysiological;
import eup.com.liquortest.model.LoginResult;
import eup.com.liquortest.model.SubThreadWork;
import eup.com.liquortest.model.Tool;

import java.util.Date;

public class App extends Application {
    private static App app = null;
    private Handler handler = null;
    private LoginResult loginResult = null;
    private InsertPhysiological insertPhysiological = null;
    private SubThreadWork syncSysTimeTimer = null;
    /**
     * Server time minus device time in milliseconds; it is written by the background thread, read
     * by getAppInsideServerTime, and used only while isValidOfSysTimeDiff is true.
     */
    private Long sysTimeDiff = null;
    private boolean isValidOfSysTimeDiff = false;

    private long appOnCreateCallTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        this.appOnCreateCallTime = System.currentTimeMillis();

        app = this;
        // Created inside onCreate, which runs on the main thread, so the Handler is bound to the
        // main looper.
        this.handler = new Handler();
        this.insertPhysiological = new InsertPhysiological();
        this.setSyncSysTimeTimer();
    }

    public static App getApp() {
        return app;
    }

    public void setLoginResult(LoginResult loginResult) {
        this.loginResult = loginResult;
    }

    public LoginResult getLoginResult() {
        return this.loginResult;
    }

    public InsertPhysiological getInsertPhysiological() {
        return this.insertPhysiological;
    }

    public Handler getUIHandler() {
        return this.handler;
    }

    private void setSyncSysTimeTimer() {
        try {
            // Cancels a running timer first, so a second call does not leave two sync threads.
            if(this.syncSysTimeTimer != null && !this.syncSysTimeTimer.isCanceled())
                this.syncSysTimeTimer.cancel();

            this.syncSysTimeTimer = new SubThreadWork() {
                @Override
                public void run() {
                    super.run();

                    try {
                        while (!this.isCanceled()) {
                            // The lambda clears the validity flag whenever DataAccess invokes it;
                            // a null result keeps the old offset.
                            Date serverDate = DataAccess.getGetServerDate(() -> {
                                isValidOfSysTimeDiff = false;
                                Log.d("eup", "set isValidOfSysTimeDiff = " + isValidOfSysTimeDiff);
                            });
                            if (serverDate != null) {
                                // For example, a server time of 10:00:05.000 against a device time
                                // of 10:00:00.000 gives +5000 ms, so getAppInsideServerTime later
                                // returns device time plus 5 seconds.
                                sysTimeDiff = serverDate.getTime() - System.currentTimeMillis();
                                isValidOfSysTimeDiff = true;
                                Log.d("eup", "syncSysTimeTimer timer 更新: sysTimeDiff = " + sysTimeDiff + ", isValidOfSysTimeDiff = " + isValidOfSysTimeDiff);
                            }

                            // Waits through 60 one-minute sleeps, about an hour, and checks for
                            // cancellation each minute, so a cancel ends the thread within a
                            // minute rather than an hour.
                            for (int i = 0; i < 60; i++) {
                                if (this.isCanceled())
                                    return;
                                Thread.sleep(1000 * 60);
                            }
                        }
                        Log.d("eup", "syncSysTimeTimer timer 結束");
                    } catch(Exception e) {
                        Tool.handleError(e);
                    }
                }
            };

            this.syncSysTimeTimer.setDaemon(true);
            this.syncSysTimeTimer.start();
        } catch(Exception e) {
            Tool.handleError(e);
        }
    }

    public Date getAppInsideServerTime() {
        // Returns null until a sync has succeeded, and again after the flag has been cleared.
        if(!isValidOfSysTimeDiff || this.sysTimeDiff == null)
            return null;

        return new Date(System.currentTimeMillis() + this.sysTimeDiff);
    }

    public long getAppOnCreateCallTime() {
        return this.appOnCreateCallTime;
    }

}
