/*
 * Runs the login screen: onCreate loads the remember and auto-login settings from DataAccess, and
 * text watchers and checkbox listeners keep the mirror fields comAc, loginAc, loginPw, remLogin
 * and autoLogin in step with the widgets. A login click starts a LoginWork task that reads only
 * those mirror fields, stores the result in App, saves the settings and opens
 * ActivityChooseDriver. onStart pushes the mirror fields back into the widgets and may schedule
 * one delayed auto login per activity instance. A granted permission result first passes through
 * IsCanLogin, which checks the device against fixed identifiers before auto login is tried.
 * onResume starts a sub-thread work that fills the two time labels, and onPause cancels it.
 */
package eup.com.liquortest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.LoginResult;
import eup.com.liquortest.model.SubThreadWork;
import eup.com.liquortest.model.Tool;

public class ActivityMain extends ActivityCheckPermBase {

    /**
     * The same code is given to the base class and reused for the READ_PHONE_STATE request in
     * IsCanLogin, so onRequestPermissionsResult handles both under one case.
     */
    private static final int REQ_CODE_PERM = 0;
    /**
     * Handed to ActivityCheckPermBase through the constructor together with REQ_CODE_PERM.
     */
    private static final String[] ALL_PERM_LIST = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * 輸入:公司帳號
     */
    private EditText etComAc;
    /**
     * 輸入:登入帳號
     */
    private EditText etLoginAc;
    /**
     * 輸入:登入密碼
     */
    private EditText etLoginPw;
    /**
     * 勾選:記住登入資訊
     */
    private CheckBox cbRemLogin;
    /**
     * 勾選:自動登入
     */
    private CheckBox cbAutoLogin;
    /**
     * 按鈕:登入
     */
    private Button btnLogin;

    /**
     * 按鈕:用來遮蓋畫面
     */
    private Button btnBlockView;

    /**
     * 文字:版本號
     */
    private TextView tvVer;

    /**
     * 文字:本地系統時間(正確)
     */
    private TextView tvSysTime0;

    /**
     * 文字:遠端系統時間
     */
    private TextView tvSysTime1;

    /**
     * ProgressBar:進度條
     */
    private ProgressBar pb;

    /**
     * 目前公司帳號
     */
    private String comAc = "";

    /**
     * 目前登入帳號
     */
    private String loginAc = "";

    /**
     * 目前登入密碼
     */
    private String loginPw = "";

    /**
     * 目前:是否記住登入資訊
     */
    private boolean remLogin = false;

    /**
     * 目前:是否自動登入
     */
    private boolean autoLogin = false;

    /**
     * 本次執行app(從打開到呼叫onDestory()為本次執行)，若已啟用自動登入(就是autoLogin為true時)，是否已經完成過1次登入工作
     */
    private boolean autoLoginDoneIfEnable = false;

    public ActivityMain() {
        // The base class keeps the permission list and request code that checkHasAllPermissions
        // works with later.
        super(ALL_PERM_LIST, REQ_CODE_PERM);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        etComAc = (EditText) findViewById(R.id.activity_main_et_company_ac);
        etLoginAc = (EditText) findViewById(R.id.activity_main_et_login_ac);
        etLoginPw = (EditText) findViewById(R.id.activity_main_et_login_pw);
        cbRemLogin = (CheckBox) findViewById(R.id.activity_main_cb_remember_login);
        cbAutoLogin = (CheckBox) findViewById(R.id.activity_main_cb_auto_login);
        btnLogin = (Button) findViewById(R.id.activity_main_btn_login);
        btnBlockView = (Button) findViewById(R.id.activity_main_btn_block_view);
        tvVer = (TextView) findViewById(R.id.activity_main_tv_version);
        tvSysTime0 = (TextView) findViewById(R.id.activity_main_tv_sys_time_0);
        tvSysTime1 = (TextView) findViewById(R.id.activity_main_tv_sys_time_1);
        pb = (ProgressBar) findViewById(R.id.activity_main_pb);
        // The version label comes from a string resource whose "###" placeholder is replaced by
        // the name from Tool.getVersionName.
        tvVer.setText(this.getString(R.string.version_xxx_).replace("###", Tool.getVersionName(this)));
        // The blocker and the progress bar stay hidden until LoginWork.onPreExecute shows them,
        // and onPostExecute hides them again.
        btnBlockView.setVisibility(View.GONE);
        pb.setVisibility(View.GONE);

        // The two flags are always loaded, but the credentials only when remember is on; otherwise
        // the mirror fields keep their empty-string defaults.
        this.remLogin = DataAccess.getSetting_REMEMBER_LOGIN(this);
        this.autoLogin = DataAccess.getSetting_AUTO_LOGIN(this);
        if (this.remLogin) {
            this.comAc = DataAccess.getSetting_COMPANY_AC(this);
            this.loginAc = DataAccess.getSetting_LOGIN_AC(this);
            this.loginPw = DataAccess.getSetting_LOGIN_PW(this);
        }

        // Each watcher copies the trimmed text into its mirror field on every change, so "  abc "
        // is stored as "abc" and LoginWork never reads the widgets directly.
        this.etComAc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                comAc = etComAc.getText().toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.etLoginAc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginAc = etLoginAc.getText().toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.etLoginPw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginPw = etLoginPw.getText().toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Turning remember off also clears auto login, because auto login depends on saved
        // credentials. updateUI then unchecks the auto box, which fires its listener once with
        // false and changes nothing more.
        this.cbRemLogin.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ActivityMain.this.remLogin = isChecked;
            if (!ActivityMain.this.remLogin) {
                ActivityMain.this.autoLogin = false;
            }
            updateUI();
        });
        // Turning auto login on forces remember on. The rewrite in updateUI checks the remember
        // box, whose listener keeps autoLogin as it is.
        this.cbAutoLogin.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ActivityMain.this.autoLogin = isChecked;
            if (ActivityMain.this.autoLogin) {
                ActivityMain.this.remLogin = true;
            }
            updateUI();
        });
        // An AsyncTask can run only once, so each click builds a new LoginWork.
        this.btnLogin.setOnClickListener(v -> {
            LoginWork work = new LoginWork();
            work.execute();
        });

        if (!super.checkHasAllPermissions()) {
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The widgets show the loaded values before checkOrDoLogin may schedule the auto click.
        updateUI();
        checkOrDoLogin();
    }

    /**
     * Returns true when the device serial or ANDROID_ID matches one of the fixed values. Otherwise
     * it shows a dialog whose OK finishes the activity and returns false. The serial is read only
     * on API 26 to 28 once READ_PHONE_STATE is granted; on other API levels Build.SERIAL is read
     * directly.
     */
    Boolean IsCanLogin() {


        String brand = Build.BRAND;
        String device = Build.DEVICE;


        String deviceSerialNumber = null;
        Boolean isCheckDevice = false;


        //Android 10 會導致無法取得deviceSerialNumber
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            if (ContextCompat.checkSelfPermission(ActivityMain.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // While the permission is missing, the serial check is skipped and only the
                // ANDROID_ID values below can pass. The request result comes back to
                // onRequestPermissionsResult, which calls this method again when the permission is
                // granted.
                ActivityCompat.requestPermissions(ActivityMain.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        REQ_CODE_PERM);
            } else {
                deviceSerialNumber = Build.getSerial();
                isCheckDevice = true;
            }
        } else {
            deviceSerialNumber = Build.SERIAL;
            isCheckDevice = true;
        }
        if (isCheckDevice) {
            Log.d("serial", "Build.serial:" + deviceSerialNumber);
            Log.d("brand", "Build.brand:" + brand);
            Log.d("device", "Build.device:" + device);

            // The serial list is consulted only for a real serial and an exact, case-sensitive
            // match of the brand literal.
            if (deviceSerialNumber != null && deviceSerialNumber.equals(Build.UNKNOWN) == false && brand.equals("asus")) {
                if (deviceSerialNumber.equals("H7NPFP020408Y7E")//asus
                        || deviceSerialNumber.equals("FBNPFX004175")//asus
                        || deviceSerialNumber.equals("H7NPFP020440J38")
                        || deviceSerialNumber.equals("H7NPFP020277RFA")
                        || deviceSerialNumber.equals("H7NPFP020416PY6")
                ) {
                    return true;
                }
            }
        }


        // An ANDROID_ID match returns true even when the serial check was skipped or failed.
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        //asus
        if (android_id.equals("61464fe1be2b86f2") == true) {
            return true;
        }
        //紅米
        if (android_id.equals("1d67dc97003d7000") == true) {
            return true;
        }
        //三星
        if (android_id.equals("46abfebd7a9cdd4f") == true) {
            return true;
        }


        // No identifier matched. The false result keeps the caller from scheduling auto login, and
        // the dialog's OK closes the screen.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMain.this);
        alertDialog.setTitle(R.string.SystemInfo);
        alertDialog.setMessage(R.string.login_info_error_device);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.create().show();
        return false;


    }

    @Override
    public void onResume() {
        super.onResume();

        // Started again on every resume and kept in the field so onPause can cancel that same
        // work.
        subThreadGetDataSysTime = Tool.createSubThreadGetDataSysTimeAndStart(this, this.tvSysTime0, this.tvSysTime1);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (subThreadGetDataSysTime != null) {
            subThreadGetDataSysTime.cancel();
        }
    }

    private void StartMainUi() {
        this.etComAc.setText(this.comAc);
        this.etComAc.setSelection(this.comAc.length());

        this.etLoginAc.setText(this.loginAc);
        this.etLoginAc.setSelection(this.loginAc.length());

        this.etLoginPw.setText(this.loginPw);
        this.etLoginPw.setSelection(this.loginPw.length());

        this.cbRemLogin.setChecked(this.remLogin);
        this.cbAutoLogin.setChecked(this.autoLogin);
    }

    /**
     * Writes the mirror fields back into the widgets and moves each cursor to the end. setText
     * fires the watchers again, but they store the same trimmed value. setChecked fires a checkbox
     * listener only when the state actually changes.
     */
    private void updateUI() {
        this.etComAc.setText(this.comAc);
        this.etComAc.setSelection(this.comAc.length());

        this.etLoginAc.setText(this.loginAc);
        this.etLoginAc.setSelection(this.loginAc.length());

        this.etLoginPw.setText(this.loginPw);
        this.etLoginPw.setSelection(this.loginPw.length());

        this.cbRemLogin.setChecked(this.remLogin);
        this.cbAutoLogin.setChecked(this.autoLogin);
    }

    /**
     * Shows the blocker and progress bar, then calls DataAccess.getLoginCust off the main thread
     * with the mirror fields. A non-null result is stored in App and yields true; a null result or
     * an exception yields false.
     */
    private class LoginWork extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ActivityMain.this.btnBlockView.setVisibility(View.VISIBLE);
            ActivityMain.this.pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                LoginResult res = DataAccess.getLoginCust(ActivityMain.this.comAc, ActivityMain.this.loginAc, ActivityMain.this.loginPw);
                if (res != null) {
                    App.getApp().setLoginResult(res);
                    return true;
                }
            } catch (Exception ex) {
                // After the error is reported, control falls through to false, so the user sees
                // the same failure toast as for a rejected login.
                Tool.handleError(ex);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            ActivityMain.this.btnBlockView.setVisibility(View.GONE);
            ActivityMain.this.pb.setVisibility(View.GONE);
            if (result) {
                // The login is kept only when the user asked to remember it.
                DataAccess.setSetting_COMPANY_AC(ActivityMain.this, ActivityMain.this.remLogin ? ActivityMain.this.comAc : "");
                DataAccess.setSetting_LOGIN_AC(ActivityMain.this, ActivityMain.this.remLogin ? ActivityMain.this.loginAc : "");
                DataAccess.setSetting_LOGIN_PW(ActivityMain.this, ActivityMain.this.remLogin ? ActivityMain.this.loginPw : "");

                // Both flags are saved even when remember is off. The next onCreate then reads
                // false and leaves the fields empty, matching the blank credentials saved above.
                DataAccess.setSetting_REMEMBER_LOGIN(ActivityMain.this, ActivityMain.this.remLogin);
                DataAccess.setSetting_AUTO_LOGIN(ActivityMain.this, ActivityMain.this.autoLogin);
                // ActivityMain is not finished, so it stays on the back stack under
                // ActivityChooseDriver.
                Intent it = new Intent(ActivityMain.this, ActivityChooseDriver.class);
                ActivityMain.this.startActivity(it);
            } else {
                Toast.makeText(ActivityMain.this, R.string.login_info_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Schedules at most one auto login per instance, because the flag is set before posting. It is
     * called from onStart and after a permission grant; for example, if onStart schedules at 0 s
     * and a grant arrives at 1 s, the second call does nothing. The 2000 ms delay gives the user
     * time to uncheck auto login, which is checked again when the runnable fires.
     */
    private void checkOrDoLogin() {
        if (this.autoLogin == true && this.autoLoginDoneIfEnable == false) {
            this.autoLoginDoneIfEnable = true;
            Toast.makeText(this, R.string.exec_auto_logining, Toast.LENGTH_SHORT).show();
            this.handler.postDelayed(() -> {
                try {
                    if (ActivityMain.this.autoLogin) {
                        // Goes through the normal click listener, so auto login runs exactly the
                        // same LoginWork as a manual tap.
                        ActivityMain.this.btnLogin.performClick();
                    } else {
                        Toast.makeText(ActivityMain.this, R.string.auto_login_canceled, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Tool.handleError(ex);
                }
            }, 1000 * 2);
        }
    }

    /**
     * Created during construction on the main thread, so the posted runnables run on the UI
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Only the first grant result is examined. A denial shows a dialog that finishes the activity,
     * and a grant runs the device check before auto login may be scheduled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_CODE_PERM: {
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMain.this);
                    alertDialog.setTitle(R.string.SystemInfo);
                    alertDialog.setMessage(R.string.NeedPhonePressionMsg);
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alertDialog.create().show();
                } else {

                    if (IsCanLogin()) {
                        checkOrDoLogin();
                    }
                }
            }
            break;
        }
    }

    /**
     * Sub thread right to get data system time(from server)
     */
    private SubThreadWork subThreadGetDataSysTime = null;
}
