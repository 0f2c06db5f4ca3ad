/*
 * Drives the breath-test screen over a simulated Bluetooth LE link. TestUtil advertises a named
 * device, connect() hands the activity a GATT exposing the given service and characteristics, and
 * send() delivers notifications as if they came from the tester. Devices with HC names talk in
 * ASCII lines ending in CRLF; PAB devices send binary frames written here as hex text and must
 * pass a barcode registration check. Outcomes are read from views, the result dialogs, the
 * activity's result intent, and the alcohol records and logs that the shared EDriverServer
 * receives. connected() stores its GATT in the gatt field, which the calling test then passes to
 * hc and pab.
 */
package eup.com.liquortest;

import static eup.com.liquortest.TestUtil.connect;
import static eup.com.liquortest.TestUtil.hex;
import static eup.com.liquortest.TestUtil.send;
import static eup.com.liquortest.TestUtil.waitDialog;
import static eup.com.liquortest.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.Tool;
import eup.com.liquortest.server.EDriverServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(AppTestRunner.class)
public class ActivityTestingTest {
    /**
     * Service and notify characteristic that every simulated device exposes and the activity
     * subscribes to.
     */
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHAR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /** A front camera whose picture is a real JPEG (Robolectric's own hands over no bytes). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Only the jpeg callback is called, and synchronously; the shutter and raw callbacks are
         * ignored.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 64x48 bitmap compressed at quality 90 still gives non-empty JPEG bytes, so
            // the uploaded DriverImage has content.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /**
     * The same instance the app uploads to; tests read its records and logs by index.
     */
    private EDriverServer server;

    @Before
    public void setUp() throws Exception {
        server = EDriverServer.shared();
        TestUtil.setUpTestScreen();
    }

    private ActivityTesting start(Intent intent) {
        // setup() takes the activity through the whole start-up lifecycle to resumed before
        // returning.
        return Robolectric.buildActivity(ActivityTesting.class, intent).setup().get();
    }

    /** Bob's test without a check, connected to the named device. */
    private ActivityTesting connected(String address, String name) {
        BluetoothDevice device = TestUtil.advertise(address, name);
        ActivityTesting activity = start(TestUtil.testIntent(ActivityTesting.class, "1002", "Bob Lin", "U002", "ABC-1002", false, true, "", 0));
        // The activity counts as connected once its "not connected yet" panel turns GONE.
        gatt = connect(device, TestUtil.service(SERVICE, CHAR));
        waitFor("connected", () -> activity.findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Set by connected() and, after a reconnect, by pabFramesDriveTheTestAndUpload itself.
     */
    private BluetoothGatt gatt;

    private static void hc(BluetoothGatt gatt, String text) {
        // Callers supply the trailing CRLF, because the activity splits lines on it.
        send(gatt, SERVICE, CHAR, text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void pab(BluetoothGatt gatt, String frame) {
        // hex() turns the dash-separated text into raw bytes before sending.
        send(gatt, SERVICE, CHAR, hex(frame));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void hcTestPassesUploadsAndFinishesWithAction1() {
        BluetoothDevice device = TestUtil.advertise("00:11:22:33:44:55", "EUP-HC01");
        ActivityTesting activity = start(TestUtil.testIntent(ActivityTesting.class, "1002", "Bob Lin", "U002", "ABC-1002", false, true, "", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility());
        BluetoothGatt gatt = connect(device, TestUtil.service(SERVICE, CHAR));
        waitFor("connected", () -> activity.findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility() == View.GONE);

        // a frame split over two notifications that arrive together
        send(gatt, SERVICE, CHAR, "10-80-".getBytes(StandardCharsets.US_ASCII), "5\r\n11-3\r\n".getBytes(StandardCharsets.US_ASCII));
        // The two chunks only form whole lines once joined: "10-80-5" then "11-3". The asserts
        // expect battery 80 %, icon level 3 and a countdown of 3, so the partial "10-80-" must be
        // kept until the rest arrives.
        assertEquals("80 %", text(activity, R.id.activity_testing_tv_battery));
        // getCreatedFromResId reveals which drawable resource the ImageView was given.
        assertEquals(R.drawable.ic_battery_3, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.activity_testing_iv_battery)).getDrawable()).getCreatedFromResId());
        assertEquals("3", text(activity, R.id.activity_testing_tv_count_down));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_testing_ll_countdown_to_ready).getVisibility());
        // the front camera's preview for the photo
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.activity_testing_fl_photo)).getChildCount());
        // A countdown of 0 hides the countdown panel.
        hc(gatt, "11-0\r\n");
        assertEquals(View.GONE, activity.findViewById(R.id.activity_testing_ll_countdown_to_ready).getVisibility());
        hc(gatt, "12-5\r\n");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_testing_fl_in_testing).getVisibility());
        // The rotation is polled rather than read at once, until it equals 30 degrees for this
        // frame.
        waitFor("gauge at 30 degrees", () -> activity.findViewById(R.id.activity_testing_iv_pointer).getRotation() == 30f);
        // The uploaded record shows the reading scaled by 100: 0.05 becomes 5 and counts as
        // standard, while 0.29 later becomes 29 and does not. DeviceID is the advertised name and
        // DriverLog_ID is empty, since no check-in was asked.
        hc(gatt, "13-1-0.05\r\n");

        DialogShowResultPass pass = waitDialog(DialogShowResultPass.class);
        Map<String, Object> record = server.getAlcoholRecords().get(0);
        assertEquals(5, record.get("AlcoholConcentration"));
        assertEquals(true, record.get("IsStandard"));
        assertEquals(5, record.get("UsageCount"));
        assertEquals("EUP-HC01", record.get("DeviceID"));
        assertEquals("", record.get("DriverLog_ID"));
        assertTrue(((String) record.get("DriverImage")).length() > 0);
        pass.findViewById(R.id.dialog_show_result_pass_tv_finish).performClick();
        waitFor("finish", activity::isFinishing);
        // Finishing from the pass dialog returns RESULT_OK with action 1; the Status 7 test
        // expects action 2 instead.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("action", 0));
    }

    @Test
    public void hcServiceWarningFailedReadingAndHighValue() {
        ActivityTesting activity = connected("00:11:22:33:44:56", "EUP-HC02");

        // A usage count of 1208 raises no dialog; 2001, above 2000, shows the service warning.
        hc(gatt, "10-80-1208\r\n");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        hc(gatt, "10-80-2001\r\n");
        assertEquals(activity.getString(R.string.the_number_of_tests_reached_2000_times_and_must___), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissed so the next message is shown and read on its own.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        hc(gatt, "11-3\r\n");
        // The activity's private camera wrapper and its Camera are read by reflection so the test
        // can later check that this exact instance was released.
        Camera first = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "camera"), "mCamera");
        // A failed reading shows the retry message and uploads nothing.
        hc(gatt, "13-0\r\n");
        assertEquals(activity.getString(R.string.test_fail_please_try_again), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.getAlcoholRecords().isEmpty());
        // the next test opens the camera again: the one of the failed test, with no photo, is released
        hc(gatt, "10-80-5\r\n");
        hc(gatt, "11-3\r\n");
        assertTrue(shadowOf(first).isReleased());

        // 0.29 becomes 29, over the limit, so the fail dialog opens with its try-again row
        // visible.
        hc(gatt, "13-1-0.29\r\n");
        DialogShowResultFail fail = waitDialog(DialogShowResultFail.class);
        assertEquals(View.VISIBLE, fail.findViewById(R.id.dialog_show_result_fail_ll_try_again).getVisibility());
        assertEquals(29, server.getAlcoholRecords().get(0).get("AlcoholConcentration"));
        assertEquals(false, server.getAlcoholRecords().get(0).get("IsStandard"));
    }

    @Test
    public void pabUnregisteredIsRefused() {
        BluetoothDevice unknown = TestUtil.advertise("00:11:22:33:44:60", "PAB2000-0002");
        ActivityTesting activity = start(TestUtil.testIntent(ActivityTesting.class, "1002", "Bob Lin", "U002", "ABC-1002", false, true, "", 0));
        connect(unknown, TestUtil.service(SERVICE, CHAR));
        // The refusal is the noteuppro text with its "xxx" placeholder replaced by the device
        // name.
        String refused = activity.getString(R.string.noteuppro).replace("xxx", "PAB2000-0002");
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(refused));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility());
        // The refused name is not added to the stored barcode list.
        assertFalse(DataAccess.getBarCodeList(activity).contains("PAB2000-0002"));
        // closed with the back key, the message lets the next one show
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling runs the cancel's listeners before the next message is requested.
        shadowOf(Looper.getMainLooper()).idle();
        Tool.setShowOkMsg(activity, "next");
        waitFor("next message", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("next"));
        // Closed with OK so no dialog is left open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenConnects() {
        BluetoothDevice device = TestUtil.advertise("00:11:22:33:44:64", "EUP-HC05");
        // Bluetooth is off before the activity starts, so it must ask for it to be turned on;
        // TestUtil answers that request.
        shadowOf(TestUtil.adapter()).setEnabled(false);
        ActivityController<ActivityTesting> life = Robolectric.buildActivity(ActivityTesting.class,
                TestUtil.testIntent(ActivityTesting.class, "1002", "Bob Lin", "U002", "ABC-1002", false, true, "", 0)).setup();
        TestUtil.turnBluetoothOnWhenAsked(life, () -> {});
        connect(device, TestUtil.service(SERVICE, CHAR));
        waitFor("connected", () -> life.get().findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility() == View.GONE);
    }

    @Test
    @Config(shadows = TestUtil.OneWriteAtATimeGatt.class)
    public void pabRegisteredConnectsAndIsCachedForTheNextConnection() throws Exception {
        BluetoothDevice registered = TestUtil.advertise("00:11:22:33:44:61", "PAB2000-0001");
        ActivityTesting activity = start(TestUtil.testIntent(ActivityTesting.class, "1002", "Bob Lin", "U002", "ABC-1002", false, true, "", 0));
        // A second characteristic in the same service, to check that every characteristic gets
        // notifications.
        UUID other = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
        BluetoothGatt gatt = connect(registered, TestUtil.service(SERVICE, other, CHAR));
        waitFor("connected", () -> activity.findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility() == View.GONE);
        // Once the server check passes, the name is stored in the local barcode list.
        assertTrue(DataAccess.getBarCodeList(activity).contains("PAB2000-0001"));
        // once the barcode check passes, every characteristic is set up, one write at a time
        waitFor("notifications on", () -> TestUtil.notificationsOn(gatt, SERVICE).size() == 2);
        // The order matches the order the characteristics were given to TestUtil.service.
        assertEquals(List.of(other, CHAR), TestUtil.notificationsOn(gatt, SERVICE));

        // with the server gone, the cached barcode still lets the device reconnect
        server.stop();
        try {
            // The activity answers a disconnection by showing its panel again and opening a new
            // GATT, so more than one GATT on the device means a reconnect.
            shadowOf(gatt).notifyDisconnection(registered.getAddress());
            waitFor("disconnected", () -> activity.findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility() == View.VISIBLE);
            waitFor("reconnects", () -> shadowOf(registered).getBluetoothGatts().size() > 1);
            connect(registered, TestUtil.service(SERVICE, CHAR));
            waitFor("connected again", () -> activity.findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility() == View.GONE);
        } finally {
            // The server is restarted even if an assertion fails, since other tests use the same
            // instance.
            server.start();
        }
    }

    @Test
    public void pabFramesDriveTheTestAndUpload() {
        // Seeding the stored list lets this PAB device pass the registration check without the
        // server.
        DataAccess.setBarCodeList(RuntimeEnvironment.getApplication(), Collections.singletonList("PAB2000-0001"));
        ActivityTesting activity = connected("00:11:22:33:44:62", "PAB2000-0001");

        pab(gatt, "EA-E5-16-01-2C");
        pab(gatt, "EA-E5-17-00-A0");
        // The battery reads 100 % only after both frames.
        assertEquals("100 %", text(activity, R.id.activity_testing_tv_battery));
        pab(gatt, "EA-E5-11-25");
        assertEquals("2", text(activity, R.id.activity_testing_tv_count_down));
        pab(gatt, "EA-E5-1B");
        // This frame alone makes the retry message appear.
        assertEquals(activity.getString(R.string.test_fail_please_try_again), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pab(gatt, "EA-E5-10-00-1D-05");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_testing_fl_in_testing).getVisibility());
        pab(gatt, "EB-E4-27");
        // The ready text changes to the "wait" message while a reading is in progress.
        assertEquals(activity.getString(R.string.liquor_tester_is_wait), text(activity, R.id.tv_readymsg));
        pab(gatt, "EA-E5-12-00");

        DialogShowResultFail fail = waitDialog(DialogShowResultFail.class);
        Map<String, Object> record = server.getAlcoholRecords().get(0);
        // The upload carries concentration 29 and usage count 300 from the frames above.
        assertEquals(29, record.get("AlcoholConcentration"));
        assertEquals(300, record.get("UsageCount"));
        assertEquals("PAB2000-0001", record.get("DeviceID"));

        // try again: the device reconnects and the next test starts from 0
        fail.findViewById(R.id.dialog_show_result_fail_tv_try_again).performClick();
        // The device is taken from the old GATT before the field is replaced by the new
        // connection.
        BluetoothDevice device = gatt.getDevice();
        waitFor("reconnects", () -> shadowOf(device).getBluetoothGatts().size() > 1);
        gatt = connect(device, TestUtil.service(SERVICE, CHAR));
        waitFor("connected again", () -> activity.findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility() == View.GONE);
        pab(gatt, "EA-E5-10-00-05-05");
        pab(gatt, "EA-E5-12-01");
        waitDialog(DialogShowResultPass.class);
        // The retry's record is appended at index 1 after the failed test's record.
        assertEquals(0, server.getAlcoholRecords().get(1).get("AlcoholConcentration"));
    }

    @Test
    public void cameraPreviewFitsInsideItsFrame() throws Exception {
        // A plain Activity is enough to host the frame; MyCamera1 adds its preview view to the
        // frame it is given.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        new MyCamera1(activity, frame, 4.0 / 3.0);
        View preview = frame.getChildAt(0);
        // frame width, height, then the preview's
        for (int[] size : new int[][]{{1000, 500, 666, 500}, {500, 1000, 500, 375}}) {
            // For a 1000x500 frame the height limits a 4:3 preview: 500 × 4/3 = 666.67, truncated
            // to 666. For 500x1000 the width limits it: 500 × 3/4 = 375.
            frame.measure(View.MeasureSpec.makeMeasureSpec(size[0], View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size[1], View.MeasureSpec.EXACTLY));
            frame.layout(0, 0, size[0], size[1]);
            // Idling runs any layout change posted from the layout pass before the params are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(size[2], preview.getLayoutParams().width);
            assertEquals(size[3], preview.getLayoutParams().height);
        }
    }

    @Test
    public void pabZeroCheckClearsASmallPeak() {
        DataAccess.setBarCodeList(RuntimeEnvironment.getApplication(), Collections.singletonList("PAB2000-0001"));
        ActivityTesting activity = connected("00:11:22:33:44:63", "PAB2000-0001");

        pab(gatt, "EA-E5-10-00-0C-05");
        pab(gatt, "EB-E4-21-00-64");
        pab(gatt, "EB-E4-20-00-00-00-70-00-64");
        pab(gatt, "EA-E5-12-00");
        waitDialog(DialogShowResultPass.class);
        // Zero in the upload shows that the small peak was cleared.
        assertEquals(0, server.getAlcoholRecords().get(0).get("AlcoholConcentration"));
    }

    @Test
    public void checkInAskedRunsCheckInThenUploadsWithLogId() {
        BluetoothDevice device = TestUtil.advertise("00:11:22:33:44:57", "EUP-HC03");
        ActivityTesting activity = start(TestUtil.testIntent(ActivityTesting.class, "1002", "Bob Lin", "U002", "ABC-1002", true, true, "L-1002", 3));
        BluetoothGatt gatt = connect(device, TestUtil.service(SERVICE, CHAR));
        waitFor("connected", () -> activity.findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility() == View.GONE);
        // A reading of 0.00 passes, so the check-in goes ahead.
        hc(gatt, "13-1-0.00\r\n");

        DialogShowResultPass pass = waitDialog(DialogShowResultPass.class);
        Map<String, Object> log = server.getLogs().get(0);
        assertEquals("1002", log.get("CD_ID"));
        // A log with a driver ID but no end time is a start of work, and the record links to it by
        // its ID.
        assertNull(log.get("EndTime"));
        Map<String, Object> record = server.getAlcoholRecords().get(0);
        assertEquals(log.get("ID"), record.get("DriverLog_ID"));
        assertEquals(true, record.get("IsStartWork"));
        assertTrue(((TextView) pass.findViewById(R.id.dialog_show_result_pass_tv_check_info)).getText().toString()
                .startsWith(activity.getString(R.string.success_check_in_to_work)));
    }

    @Test
    public void status7StagesAlcoholAndNextStepOpensBloodPressure() {
        BluetoothDevice device = TestUtil.advertise("00:11:22:33:44:58", "EUP-HC04");
        ActivityController<ActivityChooseDriver> chooseLife = Robolectric.buildActivity(ActivityChooseDriver.class).setup();
        ActivityChooseDriver choose = chooseLife.get();
        waitFor("refresh", () -> choose.findViewById(R.id.activity_choose_driver_pb).getVisibility() == View.GONE);
        // pick David (FC 9 and 11: Status 7) and a car, as the dialogs do
        org.robolectric.util.ReflectionHelpers.setField(choose, "driverId", "1004");
        org.robolectric.util.ReflectionHelpers.setField(choose, "carUnicode", "U003");
        // Clicking the driver row starts a refresh and opens a dialog, which is dismissed once the
        // refresh ends.
        choose.findViewById(R.id.activity_choose_driver_ll_choose_driver).performClick();
        waitFor("refresh", () -> choose.findViewById(R.id.activity_choose_driver_pb).getVisibility() == View.GONE);
        ShadowDialog.getLatestDialog().dismiss();
        choose.findViewById(R.id.btn_work).performClick();
        Intent toTest = shadowOf(choose).getNextStartedActivity();
        assertEquals(ActivityTesting.class.getName(), toTest.getComponent().getClassName());
        // This driver's data leads ActivityChooseDriver to pass Status 7 to the test screen.
        assertEquals(7, toTest.getIntExtra("Status", 0));

        // Pausing and stopping the chooser, as happens when another activity covers it, lets
        // restart() below follow the normal return path.
        chooseLife.pause().stop();
        ActivityTesting activity = start(toTest);
        BluetoothGatt gatt = connect(device, TestUtil.service(SERVICE, CHAR));
        waitFor("connected", () -> activity.findViewById(R.id.activity_testing_ll_not_conn_yet).getVisibility() == View.GONE);
        hc(gatt, "13-1-0.03\r\n");
        DialogShowResultPass pass = waitDialog(DialogShowResultPass.class);
        // With Status 7 the passing test uploads no record and writes no log.
        assertTrue(server.getAlcoholRecords().isEmpty());
        assertTrue(server.getLogs().isEmpty());
        assertEquals(activity.getString(R.string.nextstep), ((TextView) pass.findViewById(R.id.dialog_show_result_pass_tv_finish)).getText().toString());
        pass.findViewById(R.id.dialog_show_result_pass_tv_finish).performClick();
        waitFor("finish", activity::isFinishing);
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("action", 0));

        // back as Android returns: onRestart, onStart (its refresh), then the result, then onResume
        server.setDelay(300); // a server across the network: the refresh takes a while
        // The order matters: restart triggers onStart's slow refresh, the result arrives while
        // that refresh is still pending, then onResume runs; the blood-pressure screen must still
        // open.
        chooseLife.restart();
        shadowOf(choose).receiveResult(toTest, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        chooseLife.resume();
        waitFor("blood pressure screen", () -> shadowOf(choose).peekNextStartedActivity() != null);
        Intent toBlood = shadowOf(choose).getNextStartedActivity();
        assertEquals(ActivityBloodPressureJ21.class.getName(), toBlood.getComponent().getClassName());
        assertEquals(7, toBlood.getIntExtra("Status", 0));
        // The chosen driver travels to the next screen as a Parcelable Driver.
        assertEquals("David Huang", ((eup.com.liquortest.model.Driver) toBlood.getParcelableExtra("currentDriver")).CD_Name);
    }
}
