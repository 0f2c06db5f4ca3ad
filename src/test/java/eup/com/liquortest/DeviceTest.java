/*
 * Checks the app's device-side Bluetooth code and one upload, each through Robolectric shadows.
 * The test-as-device screen runs a BLE GATT server that advertises, logs a central's connection,
 * sends typed commands and runs a timed case. The classic client and server classes pass bytes
 * both ways with a peer that the test plays through socket shadows, using the shared pass helper.
 * A direct DataAccess upload is then read back from the server and from the history listing.
 * Private fields are reached with ReflectionHelpers to get the objects whose shadows drive the
 * peer side.
 */
package eup.com.liquortest;

import static eup.com.liquortest.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import eup.com.liquortest.model.AlcoholHistoryEntry;
import eup.com.liquortest.model.BluetoothClient;
import eup.com.liquortest.model.BluetoothServer;
import eup.com.liquortest.model.BluetoothServerBLE;
import eup.com.liquortest.model.DataAccess;
import eup.com.liquortest.model.Tool;
import eup.com.liquortest.server.EDriverServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(AppTestRunner.class)
public class DeviceTest {

    @Before
    public void setUp() {
        // These tests never call setUpTestScreen, so only the permissions are granted, with no
        // camera and no login.
        TestUtil.grantAll();
    }

    @Test
    public void testAsDeviceServesAdvertisesSendsAndStops() {
        BluetoothAdapter adapter = TestUtil.adapter();
        // a name short enough for the legacy advertising packet
        adapter.setName("EUP-HC-T");
        // opened from its own launcher entry
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent entry = null;
        // Looks up the launcher entries of this package and keeps the one labelled "Test as
        // device". If there is none, entry stays null and the next line fails the test with a
        // NullPointerException.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString().equals("Test as device"))
                entry = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        assertEquals(ActivityTestAsDevice.class.getName(), entry.getComponent().getClassName());
        ActivityTestAsDevice activity = Robolectric.buildActivity(ActivityTestAsDevice.class, entry).setup().get();
        TextView log = activity.findViewById(R.id.activity_test_as_device_tv_msg);
        activity.findViewById(R.id.activity_test_as_device_btn_start).performClick();
        assertFalse(activity.findViewById(R.id.activity_test_as_device_btn_start).isEnabled());
        assertTrue(activity.findViewById(R.id.activity_test_as_device_btn_stop).isEnabled());
        // Advertising starts asynchronously, so this waits until the advertiser holds exactly one
        // request.
        waitFor("advertising", () -> shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount() == 1);
        // Private fields are read reflectively to reach the GATT server, whose shadow can fake a
        // central connecting.
        BluetoothServerBLE server = ReflectionHelpers.getField(activity, "bluetoothServer");
        BluetoothGattServer gattServer = ReflectionHelpers.getField(server, "bluetoothGattServer");
        assertNotNull(gattServer.getService(Tool.UUID_SERVICE));

        ((Switch) activity.findViewById(R.id.activity_test_as_device_swh_send_case1_when_conn)).setChecked(true);
        BluetoothDevice central = adapter.getRemoteDevice("00:11:22:33:66:01");
        shadowOf(gattServer).notifyConnection(central);
        waitFor("connection logged", () -> log.getText().toString().contains("00:11:22:33:66:01"));

        ((EditText) activity.findViewById(R.id.activity_test_as_device_et_cmd)).setText("10-50-3");
        activity.findViewById(R.id.activity_test_as_device_btn_send_cmd).performClick();
        assertTrue(log.getText().toString().contains("10-50-3"));

        // case 1 started a second after the connection
        waitFor("case 1 result", () -> log.getText().toString().contains("13-1-"));
        String sent = log.getText().toString();
        assertTrue(sent.contains("10-67-103"));
        assertTrue(sent.contains("11-5.1"));
        assertTrue(sent.contains("11-4.8"));
        assertTrue(sent.contains("12-23"));
        // The last notified value stays on the read/notify characteristic. The pattern allows two
        // endings and requires the CRLF terminator.
        String last = new String(gattServer.getService(Tool.UUID_SERVICE).getCharacteristic(Tool.UUID_CHAR_READ_NOTIFY).getValue(), StandardCharsets.US_ASCII);
        assertTrue(last, last.matches("13-1-0\\.(00|16)\r\n"));

        activity.findViewById(R.id.activity_test_as_device_btn_stop).performClick();
        // Stop must close the GATT server right away; advertising stops asynchronously, hence the
        // wait below.
        assertTrue(shadowOf(gattServer).isClosed());
        waitFor("advertising stopped", () -> shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount() == 0);
        assertTrue(activity.findViewById(R.id.activity_test_as_device_btn_start).isEnabled());
    }

    @Test
    public void classicClientAndServerPassBytesBothWays() throws Exception {
        BluetoothAdapter adapter = TestUtil.adapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:66:02");
        // The callbacks run on the classes' own threads, so thread-safe lists collect what they
        // report.
        List<String> read = new CopyOnWriteArrayList<>();
        List<Exception> ended = new CopyOnWriteArrayList<>();

        BluetoothClient client = new BluetoothClient(RuntimeEnvironment.getApplication(), device, true) {
            @Override
            protected void onReadData_SubThread(byte[] data) {
                read.add("client:" + new String(data, StandardCharsets.US_ASCII));
            }

            @Override
            protected void onConnErrorOrDisConn_SubThread(Exception e) {
                ended.add(e);
            }
        };
        // The test takes this socket, created for the client's secure UUID, as the one the client
        // uses, and plays the peer through its shadow.
        BluetoothSocket clientSocket = device.createRfcommSocketToServiceRecord(BluetoothClient.MY_UUID_SECURE);
        waitFor("client connected", client::isInConnStatus);
        pass(clientSocket, client::write, "client:ping", read);
        // Closing the peer's side ends the client's input stream, which must be reported exactly
        // once before the client finishes.
        shadowOf(clientSocket).getInputStreamFeeder().close();
        waitFor("client end of stream", () -> ended.size() == 1);
        waitFor("client finished", client::isObjFinished);

        BluetoothServer server = new BluetoothServer(RuntimeEnvironment.getApplication(), true) {
            @Override
            protected void onReadData_SubThread(byte[] data) {
                read.add("server:" + new String(data, StandardCharsets.US_ASCII));
            }

            @Override
            protected void onConnErrorOrDisConn_SubThread(Exception e) {
                ended.add(e);
            }
        };
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(server, "serverSc");
        // Fakes a device connecting to the server's listening socket; the socket returned is the
        // server's end of that link.
        BluetoothSocket accepted = shadowOf(serverSocket).deviceConnected(device);
        waitFor("server connected", server::isInConnStatus);
        pass(accepted, server::write, "server:ping", read);
        shadowOf(accepted).getInputStreamFeeder().close();
        // The count is cumulative, so the server's end of stream makes it two.
        waitFor("server end of stream", () -> ended.size() == 2);
    }

    /**
     * Lets pass take either client::write or server::write.
     */
    private interface Writer {
        void write(byte[] data);
    }

    /** The peer sends "ping" and reads the "pong" the app writes. */
    private static void pass(BluetoothSocket socket, Writer app, String expected, List<String> read) throws Exception {
        // In the socket shadow, the input-stream feeder is what the app reads and the
        // output-stream sink is what it writes, so the peer writes to the feeder and reads from
        // the sink.
        OutputStream peerOut = shadowOf(socket).getInputStreamFeeder();
        peerOut.write("ping".getBytes(StandardCharsets.US_ASCII));
        peerOut.flush();
        waitFor(expected, () -> read.contains(expected));
        app.write("pong".getBytes(StandardCharsets.US_ASCII));
        InputStream peerIn = shadowOf(socket).getOutputStreamSink();
        byte[] pong = new byte[4];
        // A single read must return all four bytes the app wrote.
        assertEquals(4, peerIn.read(pong));
        assertEquals("pong", new String(pong, StandardCharsets.US_ASCII));
    }

    @Test
    public void olderUploadIsStoredAndListedForToday() throws Exception {
        // Uploads directly through DataAccess, with no screen involved, and expects the call to
        // report success.
        assertTrue(DataAccess.uploadTestData("C001", "1001", "Alice Chen", "U001", "ABC-1001", 16, false, 40,
                "PAB2000-0001", "aW1n", true, "17", null));
        Map<String, Object> record = EDriverServer.shared().getAlcoholRecords().get(0);
        assertEquals("1001", record.get("Driver_ID"));
        assertEquals("17", record.get("DriverLog_ID"));
        assertEquals(true, record.get("IsStartWork"));
        assertEquals("aW1n", record.get("DriverImage"));
        // The listing for C001 returns its values as strings, and a different customer gets an
        // empty list.
        List<AlcoholHistoryEntry> today = DataAccess.getGetAlcoholHistoryByCust("C001", null);
        assertEquals(1, today.size());
        assertEquals("16", today.get(0).AlcoholConcentration);
        assertEquals("false", today.get(0).IsStandard);
        assertTrue(DataAccess.getGetAlcoholHistoryByCust("C002", null).isEmpty());
    }
}
