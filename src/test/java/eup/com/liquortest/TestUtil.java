/*
 * Helpers shared by the screen and device tests. waitFor advances the main looper in 20 ms steps
 * until a condition holds or 30 s of wall time pass, and waitDialog and connect are built on it.
 * The view helpers walk visible view trees to collect or click texts. The Bluetooth helpers fake a
 * scanned device, its GATT services and its notifications through Robolectric shadows. Tests call
 * advertise before the screen scans, connect once the app has called connectGatt, and send only
 * after that. notificationsOn works only in tests configured with the OneWriteAtATimeGatt shadow,
 * since it casts the GATT's shadow to that class.
 */
package eup.com.liquortest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eup.com.liquortest.model.Car;
import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.Driver;
import eup.com.liquortest.model.Tool;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Waits for the app's background threads: idles the main looper until the condition holds.
 */
final class TestUtil {
    /** Grants what the screens ask for, so they get past ActivityCheckPermBase. */
    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    /**
     * Each pass idles 20 ms of main-looper time, running posted tasks and delayed work that comes
     * due. It then checks the condition and sleeps 20 ms of real time so the app's background
     * threads can progress. A condition that is already true returns after one idle step. The
     * 30000 ms deadline is wall time, and fail throws an AssertionError.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What a test screen needs: its permissions, a front camera and a logged-in company. */
    static void setUpTestScreen() {
        // The order matters only in that login runs last, after the permissions and the camera are
        // in place.
        grantAll();
        frontCamera();
        login();
    }

    /** Logs in as the seed's company, as ActivityMain does. */
    static void login() {
        // Uses the credentials of the server's seed data; the login result is stored on the App as
        // the current company.
        App.getApp().setLoginResult(DataAccess.getLoginCust("demo", "admin", "1234"));
    }

    /** The visible texts under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree. Empty texts are skipped, and the
        // order is depth-first, parent before children.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Clicks the visible text view showing the text. */
    static void click(View root, String text) {
        // When nothing matches, the failure lists the visible texts to show what was on screen.
        View found = find(root, text);
        if (found == null)
            fail("no view shows " + text + " in " + texts(root));
        found.performClick();
    }

    /**
     * Returns the first depth-first view whose whole text equals the given text; partial matches
     * do not count.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static <T extends Dialog> T waitDialog(Class<T> type) {
        // The latest dialog must both be of the given type and be showing, so an older dialog of
        // that type that has been closed does not count.
        waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    // ---- the devices, played by Robolectric's Bluetooth and camera shadows

    static BluetoothAdapter adapter() {
        // Every call turns Bluetooth on again. Tests that need it off must switch it off after
        // their last call here, and turnBluetoothOnWhenAsked uses this to turn it on.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * Bluetooth is off: the screen has asked to turn it on, stays through the pause that the
     * system's request brings, and goes on once it is on.
     */
    static void turnBluetoothOnWhenAsked(ActivityController<? extends Activity> life, Runnable whilePaused) {
        Activity activity = life.get();
        // If the screen asked for nothing, ask is null and the next line fails with a
        // NullPointerException.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // Mimics the pause that the system's enable dialog brings; the screen must survive it
        // without finishing.
        life.pause();
        assertFalse(activity.isFinishing());
        whilePaused.run();
        adapter();
        // Delivers the OK result to onActivityResult, with Bluetooth already on, before the screen
        // resumes.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        life.resume();
    }

    /** A named device that the next scan finds. */
    static BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The fake scan result carries an RSSI of -50 and a timestamp of 0.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
        return device;
    }

    /** The user description descriptor, which turns no notification on. */
    static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    /** A service of notifying, writable characteristics, each with a 0x2901 and a 0x2902 descriptor. */
    static BluetoothGattService service(UUID service, UUID... characteristics) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristic : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Two descriptors per characteristic, 0x2901 first, so an app that writes to the first
            // descriptor it finds, rather than the notification descriptor, gets caught by
            // notificationsOn.
            c.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ));
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(Tool.UUID_DESC_HC), BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c);
        }
        return s;
    }

    /** A GATT that, as a real one, takes one descriptor write at a time and answers it later. */
    @Implements(BluetoothGatt.class)
    public static class OneWriteAtATimeGatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt realGatt;
        /**
         * The descriptor whose write is still unanswered, or null when none is pending.
         */
        private BluetoothGattDescriptor writing;
        final List<BluetoothGattDescriptor> written = new ArrayList<>();

        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor d) {
            // Refuses a new write while one is pending, as a real stack does; the app then has to
            // retry or wait.
            if (writing != null)
                return false;
            writing = d;
            written.add(d);
            // The answer is posted, not called directly, so the app sees onDescriptorWrite only on
            // a later looper idle, after writeDescriptor has returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                writing = null;
                getGattCallback().onDescriptorWrite(realGatt, d, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }
    }

    /** The 0x2902 descriptors of the service that the app wrote, through OneWriteAtATimeGatt. */
    static List<UUID> notificationsOn(BluetoothGatt gatt, UUID service) {
        List<UUID> on = new ArrayList<>();
        // Fails the test on the first recorded write to any descriptor other than
        // Tool.UUID_DESC_HC; otherwise it returns, in write order, the characteristics of the
        // given service.
        for (BluetoothGattDescriptor d : ((OneWriteAtATimeGatt) shadowOf(gatt)).written) {
            if (d.getCharacteristic().getService().getUuid().equals(service))
                on.add(d.getCharacteristic().getUuid());
            if (!d.getUuid().toString().equals(Tool.UUID_DESC_HC))
                fail("wrote " + d.getUuid());
        }
        return on;
    }

    /** Waits for the app to connect to the device, then connects it with its services. */
    static BluetoothGatt connect(BluetoothDevice device, BluetoothGattService... services) {
        // Waits until the app has called connectGatt on the device.
        waitFor("connectGatt " + device.getName(), () -> !shadowOf(device).getBluetoothGatts().isEmpty());
        // Takes the newest GATT, so after a reconnect the new connection is wired up rather than
        // the dropped one.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics())
                shadowOf(gatt).allowCharacteristicNotification(c);
        }
        // Only after the services are offered is the connection reported, so the app's service
        // discovery finds them.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    /** The device notifies the values, one after the other, on the service's characteristic. */
    static void send(BluetoothGatt gatt, UUID service, UUID characteristic, byte[]... values) {
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(characteristic);
        for (byte[] value : values) {
            // All values are delivered before the looper idles, so any main-thread work the app
            // posts for them queues up and runs together in the idle at the end.
            c.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] hex(String frame) {
        // For example, "A5-06" gives two bytes: "A5" parses to 165, which the byte cast stores as
        // -91, and "06" gives 6. A part that is not hex throws NumberFormatException.
        String[] parts = frame.split("-");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        return bytes;
    }

    static void frontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 0 as front-facing, since the test screens look for a front camera.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The extras ActivityChooseDriver gives a test screen. */
    static Intent testIntent(Class<?> screen, String cdId, String cdName, String carUnicode, String carNumber,
                             boolean needCheck, boolean modeInOut, String license, int status) {
        Driver driver = new Driver();
        driver.CD_ID = cdId;
        driver.CD_Name = cdName;
        Car car = new Car();
        car.Car_Unicode = carUnicode;
        car.CS_Number = carNumber;
        Intent it = new Intent(RuntimeEnvironment.getApplication(), screen);
        it.putExtra("currentDriver", driver);
        it.putExtra("currentCar", car);
        it.putExtra("needCheck", needCheck);
        it.putExtra("Status", status);
        // The in/out mode and licence extras are added only when needCheck is true, so a screen
        // started without a check never receives them.
        if (needCheck) {
            it.putExtra("check_modeInOut", modeInOut);
            it.putExtra("check_CD_LicenseNumber", license);
        }
        return it;
    }
}
