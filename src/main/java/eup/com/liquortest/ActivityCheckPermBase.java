/*
 * Base activity that checks a fixed list of runtime permissions on every resume and requests any
 * that are missing, sometimes after an explanatory dialog. Subclasses pass the list and request
 * code to the two-argument constructor, which on Android 12 (S) and later also appends the
 * Bluetooth scan and connect permissions. The result callback restarts the activity when all are
 * granted, so onResume runs again, and otherwise shows a toast and finishes.
 */
package eup.com.liquortest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityCheckPermBase extends AppCompatActivity {
    private String[] permList = null;
    private int requestCodeForPerm;

    public ActivityCheckPermBase() {
        // Subclasses must call the two-argument constructor instead.
        throw new RuntimeException("not support!");
    }

    public ActivityCheckPermBase(String[] permList,int requestCodeForPerm){
        this.permList = permList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
            // adding; for example, two permissions become four.
            List<String> list = new ArrayList<>(Arrays.asList(this.permList));
            list.add(Manifest.permission.BLUETOOTH_SCAN);
            list.add(Manifest.permission.BLUETOOTH_CONNECT);
            this.permList = list.toArray(new String[0]);
        }
        this.requestCodeForPerm = requestCodeForPerm;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!checkHasAllPermissions()) {
            // Only the first permission's rationale flag picks dialog or direct request, and an
            // empty list short-circuits to false.
            boolean shouldShowRequestPermissionRationale =
                    this.permList.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, this.permList[0]);

            if (shouldShowRequestPermissionRationale) {
                // The dialog is not cancelable, so OK, which sends the request, is the only way
                // out.
                new AlertDialog.Builder(this).setMessage(R.string.please_grant_permission)
                        .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                            ActivityCompat.requestPermissions(this, this.permList, this.requestCodeForPerm);
                        })
                        .setCancelable(false).show();
            } else {
                ActivityCompat.requestPermissions(this, this.permList, this.requestCodeForPerm);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == this.requestCodeForPerm) {
            boolean showReminder = false;
            boolean jumpToSetting = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // After a denial, a true rationale means the user can be asked again; false
                    // leads to the settings message.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        showReminder = true;
                    } else {
                        jumpToSetting = true;
                    }
                }
            }
            if (!showReminder && !jumpToSetting) {
                // Everything granted: restart the activity
                Intent intent = getIntent();
                // Finishing and restarting with the same intent recreates the activity, and its
                // onResume now finds the permissions granted.
                finish();
                startActivity(intent);
            } else {
                // When both kinds of denial occur, the short reminder wins.
                if (showReminder) {
                    Toast.makeText(this, R.string.no_permission, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (jumpToSetting) {
                    Toast.makeText(this, R.string.no_all_permissions_to_execute_please_go_to_the_system___, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    protected final boolean checkHasAllPermissions() {
        // Returns false at the first missing permission; an empty list counts as all granted.
        for (int i = 0; i < this.permList.length; i++) {
            if (ContextCompat.checkSelfPermission(this, this.permList[i]) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }
}
