/*
 * These are Robolectric tests of ActivityChooseDriver against the shared EDriverServer. Before
 * each test, GPS is enabled with a fix at 25.5,121.5, TestUtil grants permissions and logs in, and
 * the activity is built and left to finish its first refresh. Server work runs off the UI thread,
 * so helpers poll with waitFor until a dialog, an alert or the idle progress bar appears. Tests
 * seed server state by calling DataAccess directly. They check results through server.getLogs(),
 * the screen's texts and private fields read by reflection.
 */
package eup.com.liquortest;

import static eup.com.liquortest.TestUtil.click;
import static eup.com.liquortest.TestUtil.find;
import static eup.com.liquortest.TestUtil.root;
import static eup.com.liquortest.TestUtil.texts;
import static eup.com.liquortest.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eup.com.liquortest.model.Car;
import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.Driver;
import eup.com.liquortest.model.InsertPhysiological;
import eup.com.liquortest.model.Tool;
import eup.com.liquortest.server.EDriverServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(AppTestRunner.class)
@Config(shadows = ActivityChooseDriverTest.GeocoderShadow.class)
public class ActivityChooseDriverTest {

    /** Answers the app's own Geocoder with an address made of the coordinates. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // With the fix from open(), the line is "At 25.5,121.5". checkInLocksCarThenCheckOut
            // waits for that string and expects it in the log's Address.
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "At " + latitude + "," + longitude);
            return Collections.singletonList(address);
        }
    }

    private ActivityChooseDriver activity;
    private EDriverServer server;

    @Before
    public void open() throws Exception {
        server = EDriverServer.shared();
        // Robolectric's simulateLocation makes getLastKnownLocation for GPS return this fix, so a
        // location request can resolve without waiting for an update.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.5);
        fix.setLongitude(121.5);
        shadowOf(lm).simulateLocation(fix);
        TestUtil.grantAll();
        // Permissions and login come first, because buildActivity().setup() runs the activity's
        // creation at once.
        TestUtil.login();
        activity = Robolectric.buildActivity(ActivityChooseDriver.class).setup().get();
        waitIdle();
    }

    private void waitIdle() {
        // A refresh counts as finished once activity_choose_driver_pb is GONE.
        waitFor("refresh", () -> activity.findViewById(R.id.activity_choose_driver_pb).getVisibility() == View.GONE);
    }

    private Dialog waitDialog(Class<?> type, Dialog notThis) {
        // The newest dialog must be of the given type, differ from notThis and be showing. This
        // keeps a dialog left on top from an earlier step from being taken for the new one; null
        // accepts any.
        waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog() != notThis && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private AlertDialog waitAlert(String messageStart) {
        waitFor(messageStart, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The match is by prefix because CheckInOut appends the time to its success strings.
            return d != null && d.isShowing() && shadowOf(d).getMessage().toString().startsWith(messageStart);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the driver from the driver dialog, then the car from the car dialog it opens (or closes that). */
    private void pick(String driver, String car) {
        // The top dialog is recorded first, so waitDialog won't return a driver list left from an
        // earlier pick.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.activity_choose_driver_ll_choose_driver).performClick();
        Dialog drivers = waitDialog(DialogDriverCarList.class, before);
        waitFor(driver, () -> find(root(drivers), driver) != null);
        click(root(drivers), driver);
        waitIdle();
        waitFor("posted car click", () -> true);
        if (car != null) {
            Dialog cars = waitDialog(DialogDriverCarList.class, drivers);
            waitFor(car, () -> find(root(cars), car) != null);
            click(root(cars), car);
        } else if (ShadowDialog.getLatestDialog() != drivers && ShadowDialog.getLatestDialog() instanceof DialogDriverCarList) {
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    private String promptMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_prompt_tv_msg)).getText().toString();
    }

    private int status() {
        return ReflectionHelpers.getField(activity, "Status");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The first log for this CD_ID with no EndTime is the open check-in; null means the driver is
     * not checked in.
     */
    private Map<String, Object> openLogOf(String cdId) {
        for (Map<String, Object> log : server.getLogs()) {
            if (log.get("CD_ID").equals(cdId) && log.get("EndTime") == null)
                return log;
        }
        return null;
    }

    @Test
    public void chooseDriverWithSearchThenCarFromShownCars() throws Exception {
        activity.findViewById(R.id.activity_choose_driver_ll_choose_driver).performClick();
        Dialog drivers = waitDialog(DialogDriverCarList.class, null);
        // Gina Ho showing is taken as the sign that the list has loaded. Frank Lee stays out of it
        // under this login.
        waitFor("drivers", () -> texts(root(drivers)).contains("Gina Ho"));
        assertTrue(texts(root(drivers)).containsAll(List.of("Alice Chen", "Bob Lin", "Carol Wu", "David Huang", "Eve Tsai")));
        assertFalse(texts(root(drivers)).contains("Frank Lee"));

        ((EditText) drivers.findViewById(R.id.dialog_driver_car_list_et_keywords)).setText("bO");
        // The keyword bO still matches Bob Lin, so matching ignores letter case, while Alice Chen
        // drops out.
        waitFor("search", () -> !texts(root(drivers)).contains("Alice Chen"));
        assertTrue(texts(root(drivers)).contains("Bob Lin"));

        click(root(drivers), "Bob Lin");
        waitIdle();
        assertEquals("Bob Lin", text(R.id.activity_choose_driver_tv_driver));
        // Picking a driver opens the car list by itself. OLD-0004 stays hidden from it.
        Dialog cars = waitDialog(DialogDriverCarList.class, drivers);
        waitFor("cars", () -> texts(root(cars)).contains("ABC-1003"));
        assertTrue(texts(root(cars)).containsAll(List.of("ABC-1001", "ABC-1002")));
        assertFalse(texts(root(cars)).contains("OLD-0004"));
        click(root(cars), "ABC-1002");
        assertEquals("ABC-1002", text(R.id.activity_choose_driver_tv_car));

        // Bob's status 3 is an alcohol test before check-in, per the table in
        // statusFollowsOptionsAndOpenCheckIn.
        assertEquals(3, status());
        assertEquals(activity.getString(R.string.sign_in), text(R.id.btn_work));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_alcoholtest).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_bloodpressure).getVisibility());

        // while a refresh waits for the server, the screen still finds the picked driver and car
        server.setDelay(500);
        // The 500 ms delay and the 200 ms sleep put findDriver and findCar inside the pending
        // refresh. waitIdle then lets the refresh end before the test finishes.
        ReflectionHelpers.callInstanceMethod(activity, "updateAll");
        Thread.sleep(200);
        assertEquals("Bob Lin", ReflectionHelpers.<Driver>callInstanceMethod(activity, "findDriver").CD_Name);
        assertEquals("ABC-1002", ReflectionHelpers.<Car>callInstanceMethod(activity, "findCar").CS_Number);
        waitIdle();
    }

    @Test
    public void statusFollowsOptionsAndOpenCheckIn() {
        // check-in statuses from the FC_IDs: 1 plain, 3 alcohol, 5 blood pressure, 7 both, 0 none
        String[] drivers = {"Alice Chen", "Bob Lin", "Carol Wu", "David Huang", "Eve Tsai"};
        int[] in = {1, 3, 5, 7, 0};
        // check-out statuses from 14 and 15 alone: David's 9 and 11 count for check-in only
        int[] out = {2, 4, 6, 2};
        // Each pick is made without a car. in[i] is the expected status, and the work button hides
        // only for status 0, Eve Tsai.
        for (int i = 0; i < drivers.length; i++) {
            pick(drivers[i], null);
            assertEquals(drivers[i], in[i], status());
            assertEquals(in[i] == 0 ? View.GONE : View.VISIBLE, activity.findViewById(R.id.btn_work).getVisibility());
        }
        for (int i = 0; i < out.length; i++) {
            // This opens a check-in for the i-th driver on U00(i+1) with CD_ID 100(i+1); for
            // example, i = 0 gives Alice Chen, 1001 on U001. Picking again must then give the
            // check-out status and the sign-out label. For the first three drivers, the car box
            // shows ABC-100(i+1).
            DataAccess.getUpdateCarDiver("U00" + (i + 1), drivers[i], "100" + (i + 1), "C001", "", "T001", "", null);
            pick(drivers[i], null);
            assertEquals(drivers[i], out[i], status());
            assertEquals(activity.getString(R.string.sign_out), text(R.id.btn_work));
            if (i < 3)
                assertEquals("ABC-100" + (i + 1), text(R.id.activity_choose_driver_tv_car));
        }
        // David's open check-in holds U004, which his car list hides: the car can't be locked
        waitAlert(activity.getString(R.string.error_msg_for_check_out_auto_lock_car).replace("xxx", "OLD-0004").replace("yyy", "U004"));
        // Gina's 14 and 15: both tests before check-out
        DataAccess.getUpdateNewCarDriver("U001", "Gina Ho", "1006", "C001", "L-1006", null);
        pick("Gina Ho", null);
        assertEquals(8, status());
    }

    @Test
    public void bloodPressureButtonFollowsItsOwnOption() {
        // a company that bought the blood-pressure test (4O) but not the alcohol test (4K)
        App.getApp().setLoginResult(DataAccess.getLoginCust("basic", "desk", "5678"));
        activity = Robolectric.buildActivity(ActivityChooseDriver.class).setup().get();
        waitIdle();
        pick("Frank Lee", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_bloodpressure).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_alcoholtest).getVisibility());
    }

    @Test
    public void promptWhenNothingPickedAndStandardFromQuestionMark() {
        // With no driver picked, the alcohol test button shows DialogSelectPrompt instead of
        // starting a test.
        activity.findViewById(R.id.btn_alcoholtest).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSelectPrompt);
        assertEquals(activity.getString(R.string.please_select_driver), promptMessage());
        // dark text on the light panel; a tap on the close icon's word reaches the icon
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(Color.luminance(((TextView) prompt.findViewById(R.id.dialog_select_prompt_tv_msg)).getCurrentTextColor()) < 0.2f);
        View close = prompt.findViewById(R.id.dialog_select_prompt_iv_close);
        waitFor("laid out", () -> close.getWidth() > 0);
        // Down and up are sent at the center of the close icon, taken from its place in the
        // window, through the dialog's root view. The tap therefore travels the normal touch path
        // rather than performClick.
        int[] at = new int[2];
        close.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            root(prompt).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + close.getWidth() / 2f, at[1] + close.getHeight() / 2f, 0));
        waitFor("closed", () -> !prompt.isShowing());
        // check-in needs a car too
        pick("Alice Chen", null);
        // Alice is picked without a car, so the work button asks for both.
        activity.findViewById(R.id.btn_work).performClick();
        assertEquals(activity.getString(R.string.please_select_driver_and_car_first), promptMessage());
        activity.findViewById(R.id.activity_choose_driver_iv_question).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogStandard);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checkInLocksCarThenCheckOut() {
        // Check-in starts only once Tool holds the address from GeocoderShadow, so the new log
        // carries it.
        waitFor("address", () -> Tool.getAddress().equals("At 25.5,121.5"));
        pick("Alice Chen", "ABC-1001");
        activity.findViewById(R.id.btn_work).performClick();
        // The success alert holds the callback until OK is pressed. After that, the screen resets
        // its driver box to please_choose_driver.
        waitAlert(activity.getString(R.string.success_check_in_to_work)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle();
        assertEquals(activity.getString(R.string.please_choose_driver), text(R.id.activity_choose_driver_tv_driver));
        Map<String, Object> log = openLogOf("1001");
        assertEquals("U001", log.get("Car_Unicode"));
        assertEquals("At 25.5,121.5", log.get("Address"));

        // the open check-in locks the car: no car dialog, grey box
        pick("Alice Chen", null);
        assertEquals("ABC-1001", text(R.id.activity_choose_driver_tv_car));
        // vgChooseCarEnabled is false while the open check-in locks the car.
        assertFalse(ReflectionHelpers.<Boolean>getField(activity, "vgChooseCarEnabled"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.sign_out), text(R.id.btn_work));
        activity.findViewById(R.id.btn_work).performClick();
        waitAlert(activity.getString(R.string.success_check_out_of_work)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle();
        assertNull(openLogOf("1001"));
        // Check-out closes the same log instead of adding one, so there is still a single log.
        assertEquals(1, server.getLogs().size());
    }

    @Test
    public void takeOverHeldCarAskedDeclinedThenAccepted() {
        // Alice already holds U001, so Gina's check-in gets FAIL with Alice in ResultList, and the
        // take-over question appears.
        DataAccess.getUpdateCarDiver("U001", "Alice Chen", "1001", "C001", "L-1001", "T001", "", null);
        pick("Gina Ho", "ABC-1001");
        String question = activity.getString(R.string.car_xxx_is_held_by_yyy_take_it_over).replace("xxx", "ABC-1001").replace("yyy", "Alice Chen");
        activity.findViewById(R.id.btn_work).performClick();
        // Declining reports status 3. Gina stays picked and has no open log.
        waitAlert(question).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitIdle();
        assertEquals("Gina Ho", text(R.id.activity_choose_driver_tv_driver));
        assertNull(openLogOf("1006"));

        activity.findViewById(R.id.btn_work).performClick();
        // Accepting sends the take-over, and its success alert follows. Gina's log then holds
        // U001, and CheckSameCar for Alice answers false.
        waitAlert(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitAlert(activity.getString(R.string.success_check_in_to_work)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle();
        assertEquals("U001", openLogOf("1006").get("Car_Unicode"));
        assertEquals("false", DataAccess.getCheckSameCar("U001", "1001", null).UpdateResult);
    }

    @Test
    public void carTakenOverIsCheckedOutWithoutTest() {
        // Bob checks in on U002, and Gina then takes the car over. Bob's status becomes 4, and his
        // check-out follows the branch of CheckInOut.checkOut for a car that is no longer his.
        DataAccess.getUpdateCarDiver("U002", "Bob Lin", "1002", "C001", "L-1002", "T001", "", null);
        DataAccess.getUpdateNewCarDriver("U002", "Gina Ho", "1006", "C001", "L-1006", null);
        pick("Bob Lin", null);
        assertEquals(4, status());
        activity.findViewById(R.id.btn_work).performClick();
        waitAlert(activity.getString(R.string.success_check_out_of_work)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle();
        assertNull(openLogOf("1002"));
        // No activity is started, so this check-out runs without a test screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void todaysRecordsListEachTab() throws Exception {
        // Concentrations 5 and 20 show as 0.05 and 0.20. IsStandard true shows Passed in #4F4F4F,
        // and false shows Failed in red.
        DataAccess.uploadTestData("C001", "1002", "Bob Lin", "U002", "ABC-1002", 5, true, 12, "EUP-HC01", "", false, "", null);
        DataAccess.uploadTestData("C001", "1004", "David Huang", "U003", "ABC-1003", 20, false, 13, "EUP-HC01", "", false, "", null);
        DataAccess.getUpdateCarDiver("U001", "Alice Chen", "1001", "C001", "L-1001", "T001", "", null);
        // This is a blood pressure record alone, which shows as heart rate 70 and pressure 128/82
        // on the third tab.
        InsertPhysiological bp = new InsertPhysiological();
        bp.setBasic("C001", "1003", "Carol Wu", "U003", "ABC-1003", false, "");
        bp.setBlooadPressure(70, 128, 82);
        assertTrue(DataAccess.InsertPhysiologicalData(bp, null));

        activity.findViewById(R.id.activity_choose_driver_ll_test_record).performClick();
        Dialog records = waitDialog(DialogTestRecord.class, null);
        waitFor("alcohol records", () -> texts(root(records)).contains("0.20"));
        assertTrue(texts(root(records)).containsAll(List.of("Bob Lin", "0.05", "Passed", "David Huang", "Failed")));
        assertEquals(Color.RED, ((TextView) find(root(records), "0.20")).getCurrentTextColor());
        assertEquals(Color.parseColor("#4F4F4F"), ((TextView) find(root(records), "0.05")).getCurrentTextColor());

        // The check tab lists punch cards, which includes Alice's open check-in on ABC-1001.
        records.findViewById(R.id.dialog_test_record_tv_check).performClick();
        waitFor("punch cards", () -> texts(root(records)).contains("Alice Chen"));
        assertTrue(texts(root(records)).contains("ABC-1001"));

        records.findViewById(R.id.dialog_test_record_tv_blood).performClick();
        waitFor("blood pressure", () -> texts(root(records)).contains("128/82"));
        assertTrue(texts(root(records)).containsAll(List.of("Carol Wu", "70")));
    }
}
