/*
 * Drives the two blood-pressure screens end to end. Each test builds a screen with the extras from
 * TestUtil.testIntent and lets the app scan for and connect to a meter through Robolectric's
 * Bluetooth shadows. It then feeds meter frames with send and checks the screen, its dialogs and
 * what the shared EDriverServer received. The gatt field is set by j21Connect and read by the J21
 * tests afterwards, so j21Screen or j21Connect must run before j21, written or notificationsOn is
 * used on it. AppTestRunner sets the server back before each test, and the tests then read get(0)
 * as the first record their own actions produced.
 */
package eup.com.liquortest;

import static eup.com.liquortest.TestUtil.connect;
import static eup.com.liquortest.TestUtil.hex;
import static eup.com.liquortest.TestUtil.send;
import static eup.com.liquortest.TestUtil.waitDialog;
import static eup.com.liquortest.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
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
import android.view.View;
import android.widget.TextView;

import eup.com.liquortest.model.DialogShowResultBlood;
import eup.com.liquortest.model.DialogShowResultBloodJ21;
import eup.com.liquortest.model.Tool;
import eup.com.liquortest.server.EDriverServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(AppTestRunner.class)
public class BloodPressureTest {
    private static final UUID FORA_SERVICE = Tool.UUID_Serv_FORA;
    private static final UUID FORA_CHAR = Tool.UUID_CHAR_FORA;
    private static final String J21_NAME = "Jian Jian Bao J21";
    /**
     * The J21's notify service carries this characteristic and CUFF_PRESSURE; the test expects
     * notifications to be turned on for both, in this order. 0x2A35 and 0x2A36 are the standard
     * Bluetooth blood pressure measurement and intermediate cuff pressure UUIDs.
     */
    private static final UUID MEASUREMENT = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
    private static final UUID CUFF_PRESSURE = UUID.fromString("00002a36-0000-1000-8000-00805f9b34fb");

    /**
     * The same server object the app uploads to, because AppTestRunner keeps the server package
     * outside the sandbox.
     */
    private EDriverServer server;

    @Before
    public void setUp() throws Exception {
        server = EDriverServer.shared();
        // The screens must find permissions, a front camera and a logged-in company already in
        // place when they are built, so this runs before any screen is created.
        TestUtil.setUpTestScreen();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records only the latest write, so each check sees just the last command sent.
     * The value is null before the app writes anything, which the FORA test waits on.
     */
    private static byte[] written(BluetoothGatt gatt) {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** The J21 screen started with the extras, connected to a scanned meter. */
    private ActivityBloodPressureJ21 j21Screen(String address, Intent intent) {
        // Registered before the screen is built so that the screen's scan finds the meter.
        BluetoothDevice device = TestUtil.advertise(address, J21_NAME);
        ActivityBloodPressureJ21 activity = Robolectric.buildActivity(ActivityBloodPressureJ21.class, intent).setup().get();
        j21Connect(activity, device);
        return activity;
    }

    private void j21Connect(ActivityBloodPressureJ21 activity, BluetoothDevice device) {
        // Waits for the app's connectGatt, then offers the command service and the notify service
        // with its two characteristics. The GATT is kept in the field because later frames and
        // write checks go through it.
        gatt = connect(device, TestUtil.service(Tool.UUID_Serv_J21, Tool.UUID_CHAR_J21),
                TestUtil.service(Tool.UUID_ServNotify_J21, MEASUREMENT, CUFF_PRESSURE));
        // Frames sent before the status reads connected could reach a screen that is not ready, so
        // this waits first.
        waitFor("connected", () -> text(activity, R.id.tv_conn_status).equals(activity.getString(R.string.connected)));
    }

    private BluetoothGatt gatt;

    /**
     * The frame is hyphen-separated hex, parsed by TestUtil.hex and notified on the J21 command
     * characteristic.
     */
    private static void j21(BluetoothGatt gatt, String frame) {
        send(gatt, Tool.UUID_Serv_J21, Tool.UUID_CHAR_J21, hex(frame));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, for the layout checks
    public void j21MeasuresUploadsAndFinishes() {
        ActivityBloodPressureJ21 activity = j21Screen("00:11:22:33:55:01", TestUtil.testIntent(ActivityBloodPressureJ21.class, "1003", "Carol Wu", "U003", "ABC-1003", false, true, "", 0));
        assertEquals(R.drawable.j21_measure, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.show)).getDrawable()).getCreatedFromResId());
        // Connecting alone makes the app ask for the battery, before any frame arrives.
        assertArrayEquals(Tool.getJ21Cmd(Tool.J21.battery), written(gatt));

        j21(gatt, "A5-06-A6-4B-00");
        assertEquals("75%", text(activity, R.id.bettery));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.betterypic).getVisibility());
        // at 320x470 dp the Start button stays whole and the clock on one line
        TextView start = activity.findViewById(R.id.tv_start);
        // Layout happens on looper idles, so this waits. A height of at least the vertical padding
        // plus one line height means the Start text is not clipped.
        waitFor("Start laid out", () -> start.getHeight() >= start.getPaddingTop() + start.getPaddingBottom() + start.getLineHeight());
        TextView clock = activity.findViewById(R.id.activity_testing_tv_sys_time_1);
        waitFor("clock", () -> clock.getText().length() > 0);
        assertEquals(1, clock.getLineCount());

        activity.findViewById(R.id.tv_start).performClick();
        assertArrayEquals(Tool.getJ21Cmd(Tool.J21.Test), written(gatt));
        j21(gatt, "AA-05-00-00-78");
        // A live frame during the measurement is shown as a progress text, not uploaded.
        assertEquals("Measuring: 120 mmHg", text(activity, R.id.tv_conn_msg));

        j21(gatt, "1E-80-00-50-00-00-00-00-00-00-00-00-00-00-48-00");
        // The upload is checked after waiting for the result dialog.
        DialogShowResultBloodJ21 result = waitDialog(DialogShowResultBloodJ21.class);
        Map<String, Object> record = server.getBloodPressureRecords().get(0);
        assertEquals(128, record.get("HighPressure"));
        assertEquals(80, record.get("LowPressure"));
        assertEquals(72, record.get("HeartRate"));
        // This screen was started with needCheck false, so only a blood-pressure record is
        // uploaded, with no alcohol record.
        assertTrue(server.getAlcoholRecords().isEmpty());
        assertEquals(View.GONE, result.findViewById(R.id.dialog_show_result_blood_iv_photo).getVisibility());
        result.findViewById(R.id.dialog_show_result_blood_tv_finish).performClick();
        waitFor("finish", activity::isFinishing);
        // Finishing from the result dialog returns action 1 to the caller.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("action", 0));
    }

    @Test
    public void j21AsksToTurnBluetoothOnThenAsksTheBatteryOnEachConnection() {
        BluetoothDevice device = TestUtil.advertise("00:11:22:33:55:05", J21_NAME);
        // adapter() turns Bluetooth on, so it must be switched off after advertise and before the
        // screen starts, which makes the screen ask to enable it.
        shadowOf(TestUtil.adapter()).setEnabled(false);
        ActivityController<ActivityBloodPressureJ21> life = Robolectric.buildActivity(ActivityBloodPressureJ21.class,
                TestUtil.testIntent(ActivityBloodPressureJ21.class, "1003", "Carol Wu", "U003", "ABC-1003", false, true, "", 0)).setup();
        ActivityBloodPressureJ21 activity = life.get();
        // the scanning animation stops with the screen
        TestUtil.turnBluetoothOnWhenAsked(life, () -> assertNull(activity.tPlayer));
        j21Connect(activity, device);
        waitFor("battery asked", () -> Arrays.equals(Tool.getJ21Cmd(Tool.J21.battery), written(gatt)));

        // the meter drops the connection and comes back
        BluetoothGatt first = gatt;
        // Drops the first connection. The app is expected to call connectGatt again, which adds a
        // second GATT to the device's list; j21Connect then picks up that latest one.
        shadowOf(first).notifyDisconnection(device.getAddress());
        waitFor("reconnects", () -> shadowOf(device).getBluetoothGatts().size() > 1);
        j21Connect(activity, device);
        // The battery check below must run on the new GATT, not the dropped one.
        assertTrue(gatt != first);
        waitFor("battery asked again", () -> Arrays.equals(Tool.getJ21Cmd(Tool.J21.battery), written(gatt)));
    }

    /**
     * With this shadow a descriptor write is refused while another is still unanswered. Both
     * notifications end up on only if the app waits for each onDescriptorWrite before the next
     * write.
     */
    @Test
    @Config(shadows = TestUtil.OneWriteAtATimeGatt.class)
    public void j21TurnsEachNotificationOnInTurnAndKeepsEachValue() {
        ActivityBloodPressureJ21 activity = j21Screen("00:11:22:33:55:06", TestUtil.testIntent(ActivityBloodPressureJ21.class, "1003", "Carol Wu", "U003", "ABC-1003", false, true, "", 0));
        // the battery reply and a live value arrive together: each is handled
        send(gatt, Tool.UUID_Serv_J21, Tool.UUID_CHAR_J21, hex("A5-06-A6-4B-00"), hex("AA-05-00-00-78"));
        assertEquals("75%", text(activity, R.id.bettery));
        assertEquals("Measuring: 120 mmHg", text(activity, R.id.tv_conn_msg));
        waitFor("notifications on", () -> TestUtil.notificationsOn(gatt, Tool.UUID_ServNotify_J21).size() == 2);
        assertEquals(List.of(MEASUREMENT, CUFF_PRESSURE), TestUtil.notificationsOn(gatt, Tool.UUID_ServNotify_J21));
        // The command characteristic also gets its notification turned on.
        assertEquals(List.of(Tool.UUID_CHAR_J21), TestUtil.notificationsOn(gatt, Tool.UUID_Serv_J21));
    }

    @Test
    public void j21ErrorFrameShowsItsDialogAndZeroValuesUploadNothing() {
        ActivityBloodPressureJ21 activity = j21Screen("00:11:22:33:55:02", TestUtil.testIntent(ActivityBloodPressureJ21.class, "1003", "Carol Wu", "U003", "ABC-1003", false, true, "", 0));

        j21(gatt, "A5-05-22-E1-00");
        // The error frame brings up an alert dialog whose title carries the error code.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ERROR:E1", shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The app rejects this result frame: it shows the get-data error message and uploads
        // nothing.
        j21(gatt, "1E-00-00-50-00-00-00-00-00-00-00-00-00-00-48-00");
        assertEquals(activity.getString(R.string.getdata_error_please_check_and_test_again),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.getBloodPressureRecords().isEmpty());
    }

    @Test
    public void afterStatus7TheCheckInUploadsAlcoholAndBloodPressureTogether() throws Exception {
        // what ActivityTesting staged for Status 7
        App.getApp().getInsertPhysiological().setBasic("C001", "1004", "David Huang", "U003", "ABC-1003", true, "");
        // These two calls stand in for what the alcohol test screen would have staged, so the J21
        // screen uploads the alcohol result together with its own reading.
        App.getApp().getInsertPhysiological().setAlcohol(3, true, 7, "EUP-HC04", "", null);
        // needCheck is true here, so testIntent also adds the in/out mode and licence extras, with
        // status 7.
        ActivityBloodPressureJ21 activity = j21Screen("00:11:22:33:55:03", TestUtil.testIntent(ActivityBloodPressureJ21.class, "1004", "David Huang", "U003", "ABC-1003", true, true, "L-1004", 7));
        j21(gatt, "1E-78-00-4B-00-00-00-00-00-00-00-00-00-00-41-00");

        waitDialog(DialogShowResultBloodJ21.class);
        Map<String, Object> log = server.getLogs().get(0);
        assertEquals("1004", log.get("CD_ID"));
        Map<String, Object> alcohol = server.getAlcoholRecords().get(0);
        Map<String, Object> blood = server.getBloodPressureRecords().get(0);
        assertEquals(3, alcohol.get("AlcoholConcentration"));
        assertEquals(120, blood.get("HighPressure"));
        // Both records must point at the single driver log created for this check-in, and share
        // its time.
        assertEquals(log.get("ID"), alcohol.get("DriverLog_ID"));
        assertEquals(log.get("ID"), blood.get("DriverLog_ID"));
        assertEquals(alcohol.get("Time"), blood.get("Time"));
    }

    @Test
    @Config(shadows = TestUtil.OneWriteAtATimeGatt.class)
    public void foraReadsUploadsThenClearsAndCloses() {
        BluetoothDevice device = TestUtil.advertise("00:11:22:33:55:04", "FORA D40 0001");
        // As in the J21 test, Bluetooth is turned off after advertise so that the screen asks to
        // enable it.
        shadowOf(TestUtil.adapter()).setEnabled(false);
        ActivityController<ActivityBloodPressure> life = Robolectric.buildActivity(ActivityBloodPressure.class,
                TestUtil.testIntent(ActivityBloodPressure.class, "1003", "Carol Wu", "U003", "ABC-1003", true, true, "L-1003", 5)).setup();
        ActivityBloodPressure activity = life.get();
        // The FORA screen does not connect until the next-step button is pressed.
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        activity.findViewById(R.id.tv_nextstep).performClick();
        TestUtil.turnBluetoothOnWhenAsked(life, () -> {});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_blood_ll_ready_conn).getVisibility());
        // An extra characteristic placed before FORA_CHAR; the app is expected to enable
        // notifications on both, in service order.
        UUID other = UUID.fromString("00001525-1212-efde-1523-785feabcd123");
        BluetoothGatt gatt = connect(device, TestUtil.service(FORA_SERVICE, other, FORA_CHAR));
        // The app writes its read command only after the connection is set up, so this waits for
        // the first write.
        waitFor("read command", () -> written(gatt) != null);
        assertArrayEquals(hex("51-26-00-00-00-00-A3-1A"), written(gatt));
        assertEquals(activity.getString(R.string.connected_send), text(activity, R.id.tv_conn_status));
        waitFor("notifications on", () -> TestUtil.notificationsOn(gatt, FORA_SERVICE).size() == 2);
        assertEquals(List.of(other, FORA_CHAR), TestUtil.notificationsOn(gatt, FORA_SERVICE));

        // the reading and a power-off report arrive together: the reading still counts
        send(gatt, FORA_SERVICE, FORA_CHAR, hex("51-26-80-00-50-48-A5-00"), hex("51-50-00-00-00-00-A3-00"));
        DialogShowResultBlood result = waitDialog(DialogShowResultBlood.class);
        Map<String, Object> record = server.getBloodPressureRecords().get(0);
        assertEquals(128, record.get("HighPressure"));
        assertEquals(80, record.get("LowPressure"));
        assertEquals(72, record.get("HeartRate"));
        // The reading is tied to the driver log created for this check-in.
        assertEquals(server.getLogs().get(0).get("ID"), record.get("DriverLog_ID"));
        assertTrue(((TextView) result.findViewById(R.id.dialog_show_result_blood_tv_check_info)).getText().toString()
                .startsWith(activity.getString(R.string.success_check_in_to_work)));
        // Waits until the latest write's second byte is 0x52, which the test takes as the clear
        // command following the upload.
        waitFor("clear command", () -> written(gatt)[1] == 0x52);

        send(gatt, FORA_SERVICE, FORA_CHAR, hex("51-52-00-00-00-00-A5-00"));
        // The meter's reply to the clear command makes the app write the close command.
        assertArrayEquals(Tool.getFORACmd(Tool.FORA.Close), written(gatt));
    }

    @Test
    public void bloodHelpDialogsOpenAndClose() {
        ActivityBloodPressureJ21 activity = Robolectric.buildActivity(ActivityBloodPressureJ21.class,
                TestUtil.testIntent(ActivityBloodPressureJ21.class, "1003", "Carol Wu", "U003", "ABC-1003", false, true, "", 0)).setup().get();
        activity.findViewById(R.id.activity_testing_iv_question).performClick();
        Dialog standard = ShadowDialog.getLatestDialog();
        assertTrue(standard instanceof DialogStandard_Blood);
        standard.findViewById(R.id.dialog_standard_iv_close).performClick();
        assertFalse(standard.isShowing());

        activity.findViewById(R.id.activity_blood_tv_error).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof DialogStandard_Blood_Error);
        assertTrue(TestUtil.texts(TestUtil.root(error)).contains(activity.getString(R.string.standard_blood_error_text)));
        error.findViewById(R.id.dialog_standard_iv_close).performClick();
        assertFalse(error.isShowing());
    }
}
