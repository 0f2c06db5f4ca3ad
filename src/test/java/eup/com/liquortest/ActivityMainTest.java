/*
 * Exercises the login screen under Robolectric by launching it the way Android does, driving its
 * views and waiting on the main looper through TestUtil.waitFor until server replies, toasts,
 * dialogs or started activities appear. Login settings go through DataAccess. The auto-login test
 * writes them before launch so the screen reads them while it starts, and the login test reads
 * them back after the click. The tests expect the backend to accept company "demo", account
 * "admin" and password "1234" for customer C001, and to reject any other password.
 */
package eup.com.liquortest;

import static eup.com.liquortest.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import eup.com.liquortest.model.DataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

@RunWith(AppTestRunner.class)
public class ActivityMainTest {

    /** Starts the launcher activity the manifest names, as Android does. */
    static Activity launch() throws Exception {
        // Permissions are granted before launch. The permission test instead builds ActivityMain
        // without this step so that the request is made.
        TestUtil.grantAll();
        App app = (App) RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry from the manifest, so the
        // test follows the manifest rather than a fixed class; without such an entry it returns
        // null and getComponent throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already showing its layout.
        return Robolectric.buildActivity(cls, launcher).setup().get();
    }

    @Test
    public void startShowsLoginFormWithServerClock() throws Exception {
        Activity main = launch();
        assertTrue(main instanceof ActivityMain);
        TextView clock = main.findViewById(R.id.activity_main_tv_sys_time_0);
        // The clock starts as the placeholder " - " and is replaced once the server time arrives;
        // the next line compares only the yyyy/MM/dd prefix with the local date.
        waitFor("server clock", () -> !clock.getText().toString().equals(" - "));
        assertTrue(clock.getText().toString().startsWith(new SimpleDateFormat("yyyy/MM/dd").format(new Date())));
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_et_company_ac).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_btn_login).getVisibility());
    }

    @Test
    public void loginOpensChooseDriverAndSavesSettings() throws Exception {
        Activity main = launch();
        ((EditText) main.findViewById(R.id.activity_main_et_company_ac)).setText("demo");
        ((EditText) main.findViewById(R.id.activity_main_et_login_ac)).setText("admin");
        ((EditText) main.findViewById(R.id.activity_main_et_login_pw)).setText("1234");
        // without "remember login" the login is not kept
        main.findViewById(R.id.activity_main_btn_login).performClick();
        // getNextStartedActivity removes this first intent from the queue, so the peek after the
        // second click sees only that login's start.
        waitFor("next activity", () -> shadowOf(main).getNextStartedActivity() != null);
        assertEquals("", DataAccess.getSetting_LOGIN_PW(main));
        // The assertions below expect both remember-login and auto-login to be on after ticking
        // only the auto-login box.
        main.findViewById(R.id.activity_main_cb_auto_login).performClick();
        main.findViewById(R.id.activity_main_btn_login).performClick();
        // peek leaves the intent queued so the next line can still take it with
        // getNextStartedActivity.
        waitFor("next activity", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ActivityChooseDriver.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After a successful login the App singleton holds the login result, here the customer ID
        // for the demo company.
        assertEquals("C001", App.getApp().getLoginResult().Cust_ID);
        assertTrue(DataAccess.getSetting_REMEMBER_LOGIN(main));
        assertTrue(DataAccess.getSetting_AUTO_LOGIN(main));
        assertEquals("admin", DataAccess.getSetting_LOGIN_AC(main));
    }

    @Test
    public void wrongPasswordToastsAndStays() throws Exception {
        Activity main = launch();
        ((EditText) main.findViewById(R.id.activity_main_et_company_ac)).setText("demo");
        ((EditText) main.findViewById(R.id.activity_main_et_login_ac)).setText("admin");
        ((EditText) main.findViewById(R.id.activity_main_et_login_pw)).setText("wrong");
        main.findViewById(R.id.activity_main_btn_login).performClick();
        String error = main.getString(R.string.login_info_error);
        // The toast text is matched against the string resource so the test follows its
        // translation; no activity may start on failure.
        waitFor("error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void autoLoginPressesLoginAfterTwoSeconds() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Settings are written to the application context before launch so the activity finds them
        // when it is created.
        DataAccess.setSetting_COMPANY_AC(app, "demo");
        DataAccess.setSetting_LOGIN_AC(app, "admin");
        DataAccess.setSetting_LOGIN_PW(app, "1234");
        DataAccess.setSetting_REMEMBER_LOGIN(app, true);
        DataAccess.setSetting_AUTO_LOGIN(app, true);
        Activity main = launch();
        assertEquals("demo", ((EditText) main.findViewById(R.id.activity_main_et_company_ac)).getText().toString());
        // The auto-login toast is already shown when setup() returns.
        assertEquals(main.getString(R.string.exec_auto_logining), ShadowToast.getTextOfLatestToast());
        // 1900 ms of looper time stays just under the two-second delay, so the login has not begun
        // and the progress bar is still hidden; waitFor then lets the timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_pb).getVisibility());
        waitFor("auto login", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ActivityChooseDriver.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsAskedThenGrantRestartsAndDeviceCheckRuns() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // a device that is not one of the allowed ones
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Built directly, without TestUtil.grantAll, so the activity requests its permissions
        // during setup.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));

        // A new int array is all zeros and PERMISSION_GRANTED is 0, so this array reports every
        // requested permission as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        // Granting them in the shadow too lets the restarted activity's own check pass.
        TestUtil.grantAll();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertTrue(main.isFinishing());
        Intent next;
        // Intents without a component, such as implicit ones, are skipped until the explicit
        // restart of ActivityMain; if the queue runs out, next is null and the loop throws.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next.getComponent() == null);
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // With permissions granted the device check runs against the ANDROID_ID set above and
        // shows the device error.
        assertEquals(main.getString(R.string.login_info_error_device), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ActivityMain denied = Robolectric.buildActivity(ActivityMain.class).setup().get();
        int[] refused = new int[asked.requestedPermissions.length];
        // Every result set to PERMISSION_DENIED makes the activity finish and show both a toast
        // and a dialog.
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        assertTrue(denied.isFinishing());
        assertEquals(main.getString(R.string.no_all_permissions_to_execute_please_go_to_the_system___), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.NeedPhonePressionMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void timeSyncDialogShowsWithServerDown() throws Exception {
        Activity main = launch();
        // Only the first alert dialog is awaited; its message must be the time-sync failure.
        waitFor("sync dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.unable_to_connect_to_the_host_to_sync_time__), shadowOf(dialog).getMessage().toString());
    }
}
