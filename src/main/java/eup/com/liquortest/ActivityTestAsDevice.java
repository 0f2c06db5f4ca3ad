/*
 * Turns the phone into a test peripheral: the Start button creates a BluetoothServerBLE whose
 * connect and disconnect callbacks write to an on-screen log, and Stop closes it. The send buttons
 * write CRLF-terminated ASCII commands through that server, either a typed one or a fixed timed
 * sequence. writeMsg prepends timestamped lines on the UI thread. onResume makes sure Bluetooth is
 * enabled and asks once for discoverability, and if the user refuses to enable Bluetooth, the next
 * pass through onResume finishes the screen.
 */
package eup.com.liquortest;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import eup.com.liquortest.model.BluetoothServerBLE;
import eup.com.liquortest.model.Tool;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityTestAsDevice extends ActivityCheckPermBase {

  /**
   * Code 0 goes to the base class for runtime permissions, while codes 1 and 2 go with
   * startActivityForResult; onActivityResult acts only on code 1.
   */
  private static final int REQ_CODE_PERM = 0;
  private static final int REQ_CODE_ENABLE_BT = 1;
  private static final int REQ_CODE_DISCOVERABLE = 2;

  private static final String[] ALL_PERM_LIST = new String[]{
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.CAMERA,
      Manifest.permission.RECORD_AUDIO
  };

  private Button btnStartListen;
  private Button btnStopListen;

  private EditText etCmd;
  private Button btnSendCmd;

  Button btnSendCase1;
  Switch swhSendCase1;

  private TextView tvMsg;

  private BluetoothAdapter bluetoothAdapter = null;
  private BluetoothServerBLE bluetoothServer = null;
  /**
   * Holds the whole log with the newest line first; both it and sdf are touched only inside
   * runOnUiThread.
   */
  private StringBuilder sbMsg = new StringBuilder();
  private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

  /**
   * Stays true until Bluetooth is first found ready in onResume, so the discoverability prompt
   * appears once per instance.
   */
  private boolean sendQueryForDiscoverableFlag = true;
  /**
   * Set when the user declines to enable Bluetooth; the next checkOrMakeBluetoothReady finishes
   * the activity.
   */
  private boolean doFinishWhenRejectOpenBluetooth = false;

  Handler handler = new Handler();

  public ActivityTestAsDevice() {
    super(ALL_PERM_LIST, REQ_CODE_PERM);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      setContentView(R.layout.activity_test_as_device);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


      btnStartListen = (Button) findViewById(R.id.activity_test_as_device_btn_start);
      btnStopListen = (Button) findViewById(R.id.activity_test_as_device_btn_stop);

      etCmd = (EditText) findViewById(R.id.activity_test_as_device_et_cmd);
      btnSendCmd = (Button) findViewById(R.id.activity_test_as_device_btn_send_cmd);

      btnSendCase1 = (Button) findViewById(R.id.activity_test_as_device_btn_send_case1);
      swhSendCase1 = (Switch) findViewById(R.id.activity_test_as_device_swh_send_case1_when_conn);

      tvMsg = (TextView) findViewById(R.id.activity_test_as_device_tv_msg);

      // At first only Start is enabled. The Start and Stop handlers switch these four buttons
      // together.
      btnStartListen.setEnabled(true);
      btnStopListen.setEnabled(false);
      btnSendCase1.setEnabled(false);
      btnSendCmd.setEnabled(false);

      btnStopListen.setOnClickListener(v -> {
        try {
          // The field is set to null so the send handlers see no server and return early.
          if (bluetoothServer != null) {
            bluetoothServer.close();
            bluetoothServer = null;
          }

          writeMsg("停止Listen...");
          btnStartListen.setEnabled(true);
          btnStopListen.setEnabled(false);
          btnSendCase1.setEnabled(false);
          btnSendCmd.setEnabled(false);
        } catch (Exception ex) {
          Tool.handleError(ex);
        }
      });


      btnStartListen.setOnClickListener(v -> {
        try {
          // Any earlier server is closed before the field is replaced by a new one.
          if (bluetoothServer != null) {
            bluetoothServer.close();
          }

          bluetoothServer = new BluetoothServerBLE(this) {

            @Override
            protected void onConn(final BluetoothDevice device) {
              super.onConn(device);
              try {
                // Posted through the main-thread handler so the switch is read and performClick
                // runs on the UI thread. Case 1 starts 1000 ms after the connect line is logged.
                handler.post(() -> {
                  writeMsg("連線成功:" + device.getName() + "(" + device.getAddress() + ")");

                  handler.postDelayed(() -> {

                    if (swhSendCase1.isChecked() == true) {
                      btnSendCase1.performClick();
                    }

                  }, 1000l);

                });
              } catch (Exception ex) {
                Tool.handleError(ex);
              }
            }

            @Override
            protected void onDisConn(final BluetoothDevice device) {
              super.onDisConn(device);
              try {
                runOnUiThread(() -> {
                  writeMsg("無法連線或已斷線:" + device.getName() + "(" + device.getAddress() + ")");
                });
              } catch (Exception ex) {
                Tool.handleError(ex);
              }
            }
          };


          writeMsg("開始Listen...");
          btnStartListen.setEnabled(false);
          btnStopListen.setEnabled(true);
          btnSendCase1.setEnabled(true);
          btnSendCmd.setEnabled(true);
        } catch (Exception ex) {
          Tool.handleError(ex);
        }
      });


      this.btnSendCmd.setOnClickListener(v -> {
        try {
          if (bluetoothServer == null) {
            return;
          }
          // CRLF ends each command. With US_ASCII, any non-ASCII character in the field is encoded
          // as '?'.
          String cmd = this.etCmd.getText().toString() + "\r\n";
          bluetoothServer.write(cmd.getBytes(StandardCharsets.US_ASCII));

          writeMsg("送出命令: " + cmd);
        } catch (Exception ex) {
          Tool.handleError(ex);
        }
      });

      // Runs on a new thread because it sleeps 300 ms before most writes: 18 + 24 + 13 = 55
      // delayed writes take about 16.5 s. The null check is made only once, at the start.
      this.btnSendCase1.setOnClickListener(v -> {
        try {
          new Thread(() -> {
            try {
              if (bluetoothServer == null) {
                return;
              }

              String cmd1 = "";
              int step1_val = 0;
              boolean randomInd = false;


              //XX-10-~~~
              cmd1 = "10-67-103" + "\r\n";
              // The first command goes out immediately, with no delay before it.
              bluetoothServer.write(cmd1.getBytes(StandardCharsets.US_ASCII));
              writeMsg("送出命令: " + cmd1);

              //XX-11-X.X
              step1_val = 0;
              for (int i = 0; i <= 17; i++) {
                // Counts down from 5100 in steps of 300, divided by 1000.0, so the lines run
                // "11-5.1", "11-4.8" and so on to "11-0.0" at i = 17.
                step1_val = 5100 - i * 300;

                Thread.sleep(300);
                cmd1 = "11-" + (step1_val) / 1000.0 + "\r\n";
                bluetoothServer.write(cmd1.getBytes(StandardCharsets.US_ASCII));
                writeMsg("送出命令: " + cmd1);
              }

              //XX-12-XXX
              step1_val = 0;
              // Sends 24 lines, from "12-0" to "12-23".
              for (int i = 0; i <= 23; i++) {
                step1_val = i;

                Thread.sleep(300);
                cmd1 = "12-" + step1_val + "\r\n";
                bluetoothServer.write(cmd1.getBytes(StandardCharsets.US_ASCII));
                writeMsg("送出命令: " + cmd1);
              }
              randomInd = false;
              for (int i = 0; i <= 12; i++) {
                // The flag starts false and is flipped before each use, so i = 0 sends "12-16", i
                // = 1 sends "12-14", and the 13 lines alternate, ending on 16 at i = 12.
                randomInd = !randomInd;
                Thread.sleep(300);
                int cVal = (15 + (randomInd == true ? 1 : -1));
                cmd1 = "12-" + cVal + "\r\n";
                bluetoothServer.write(cmd1.getBytes(StandardCharsets.US_ASCII));
                writeMsg("送出命令: " + cmd1);
              }

              //XX-13-X-XX.XX
              {
                // The parity of the current millisecond picks one of the two suffixes, so repeated
                // runs send either value. No sleep comes before this write.
                cmd1 = "13-" + 1 + "-" + (System.currentTimeMillis() % 2 == 0 ? "0.00" : "0.16") + "\r\n";
                bluetoothServer.write(cmd1.getBytes(StandardCharsets.US_ASCII));
                writeMsg("送出命令: " + cmd1);
              }


            } catch (Exception ex) {
              Tool.handleError(ex);
            }
          }).start();
        } catch (Exception ex) {
          Tool.handleError(ex);
        }
      });
    } catch (Exception ex) {
      Tool.handleError(ex);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    try {
      if (!super.checkHasAllPermissions()) {
        return;
      }

    } catch (Exception ex) {
      Tool.handleError(ex);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      if (!super.checkHasAllPermissions()) {
        return;
      }

      if (checkOrMakeBluetoothReady()) {
        if (sendQueryForDiscoverableFlag == true) {
          // The flag is cleared before the request because closing the system prompt resumes the
          // activity again, and without this the prompt would be asked for once more.
          sendQueryForDiscoverableFlag = false;

          sendQueryForDiscoverable();
        }
      }
    } catch (Exception ex) {
      Tool.handleError(ex);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    try {
      if (!super.checkHasAllPermissions()) {
        return;
      }

      // Stops listening as the Stop button does, so the buttons and the field follow.
      if (this.bluetoothServer != null) {
        btnStopListen.performClick();
      }
    } catch (
        Exception ex) {
      Tool.handleError(ex);
    }
  }

  final void writeMsg(final String msg) {
    try {
      runOnUiThread(() -> {
        try {
          if (tvMsg.length() > 1000000) {
            tvMsg.setText("");
          }
          // Each line is prepended to the buffer and the whole buffer is written back into the
          // view.
          sbMsg.insert(0, sdf.format(new Date()) + ": " + msg + "\n");
          tvMsg.setText(sbMsg.toString());
        } catch (Exception ex) {
          Tool.handleError(ex);
        }
      });
    } catch (Exception ex) {
      Tool.handleError(ex);
    }
  }

  /**
   * Asks the system for 300 s of discoverability. The result with REQ_CODE_DISCOVERABLE falls into
   * the default branch of onActivityResult.
   */
  public void sendQueryForDiscoverable() {
    BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
    this.startActivityForResult(discoverableIntent, REQ_CODE_DISCOVERABLE);
  }

  /**
   * Returns true only when an adapter exists and is enabled. Otherwise it either finishes the
   * activity or launches the enable request, and returns false so onResume skips the
   * discoverability step until a later resume finds Bluetooth on. An exception is reported, shown
   * in a toast, and also returns false.
   */
  private boolean checkOrMakeBluetoothReady() {
    try {
      // This flag is set by onActivityResult after a refusal, and the onResume that follows the
      // enable dialog reaches this branch.
      if (doFinishWhenRejectOpenBluetooth) {
        Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_SHORT).show();
        finish();
      } else {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
          Toast.makeText(this, R.string.device_cannot_support_bluetooth_function, Toast.LENGTH_SHORT).show();
          finish();
        } else if (!bluetoothAdapter.isEnabled()) {
          Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          this.startActivityForResult(enableBtIntent, REQ_CODE_ENABLE_BT);
        } else {
          return true;
        }
      }
    } catch (Exception ex) {
      Tool.handleError(ex);
      Toast.makeText(this, "Bluetooth init error: " + ex.toString(), Toast.LENGTH_SHORT).show();
    }

    return false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Log.d("eup", "onActivityResult()...");

    try {
      if (!super.checkHasAllPermissions()) {
        return;
      }

      switch (requestCode) {
        case REQ_CODE_ENABLE_BT:
          // When the request to enable Bluetooth returns
          if (resultCode != Activity.RESULT_OK) {
            doFinishWhenRejectOpenBluetooth = true;
          }
          break;
        default:
          break;
      }
    } catch (Exception ex) {
      Tool.handleError(ex);
    }
  }

}
