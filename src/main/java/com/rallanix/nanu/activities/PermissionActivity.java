/*
 * Gates entry to MainActivity on five runtime permissions: phone state, contacts, audio recording,
 * external storage writing and camera. onCreate reads each permission's grant state into
 * CHK_PERMISSION_KEYS, which shares its index order with MANIFEST_PERMISSIONS, and moves on at
 * once when all are granted; otherwise the Allow button asks for them. The system's answer arrives
 * in onRequestPermissionsResult, which either moves on or, for a permission denied with no
 * rationale, offers the app's settings page, and the return from that page restarts this activity
 * so the check runs again. Every move to the main screen is displayMainActivityRunnable posted on
 * permissionHandler, which onDestroy cancels and then nulls.
 */
package com.rallanix.nanu.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rallanix.nanu.R;

public class PermissionActivity extends AppCompatActivity{
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * under any other code are ignored there.
     */
    private static final int PERMISSION_REQUEST_PERMISSIONS_MAIN = 1;

    /**
     * Same order as CHK_PERMISSION_KEYS: index x in one names the permission whose grant state
     * sits at index x in the other.
     */
    private String[] MANIFEST_PERMISSIONS;
    /**
     * Grant states are read once in onCreate and not refreshed, so createRequestPermissions
     * decides from that reading.
     */
    private int[] CHK_PERMISSION_KEYS;
    private Handler permissionHandler;

    /**
     * Static, so the time of the last back press outlives this instance; it is zero until the
     * first press.
     */
    private static long back_pressed;

    // runnables
    private final Runnable displayMainActivityRunnable = new Runnable() {
        @Override
        public void run() {
            // finish() runs before startActivity so this screen leaves the back stack; an
            // exception from either is printed and swallowed.
            try {
                Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
                finish();
                startActivity(intent);
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        // Created on the main thread, so each posted runnable runs there after the current
        // callback returns.
        permissionHandler = new Handler();
        CHK_PERMISSION_KEYS = new int[]{
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE),
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS),
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO),
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)};

        MANIFEST_PERMISSIONS = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        // The automatic skip runs from SDK_INT 23 on, where permissions are granted at run time.
        // Below it permissions are granted at install, so the main screen follows directly.
        if(Build.VERSION.SDK_INT >= 23)
            checkPermissions();
        else
            permissionHandler.post(displayMainActivityRunnable);
        
        // Each press asks again from the grant states read above.
        Button btnAllow = (Button)findViewById(R.id.btnAllowMain);
        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createRequestPermissions();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Counts granted entries and posts the move on only when the count equals the array length,
     * all five. Example: four granted gives 4 != 5, so nothing is posted and the screen waits for
     * the Allow button.
     */
    private void checkPermissions() {
        int i = 0;
        for (int permission : CHK_PERMISSION_KEYS) {
            if (permission == PackageManager.PERMISSION_GRANTED)
                ++i;
        }

        if (i == CHK_PERMISSION_KEYS.length) {
            // proceed to the next activity
            if (permissionHandler != null)
                permissionHandler.post(displayMainActivityRunnable);
        }
    }

    /**
     * i starts at 1 and the array has 5 entries, so the test always passes: the first entry not
     * granted triggers one request for all of MANIFEST_PERMISSIONS, already granted ones included,
     * and break stops the loop. With every entry granted it does nothing.
     */
    private void createRequestPermissions() {
        int i = 1;
        for (int permission : CHK_PERMISSION_KEYS) {
            if (permission != PackageManager.PERMISSION_GRANTED) {
                if (i <= CHK_PERMISSION_KEYS.length) {
                    ActivityCompat.requestPermissions(this,
                            MANIFEST_PERMISSIONS,
                            PERMISSION_REQUEST_PERMISSIONS_MAIN);
                    break;
                }
                else
                    ++i;
            }
        }
    }

    private void proceedToMainActivityDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getApplicationContext()).create();
        alertDialog.setMessage("You may use nanu properly now. Thank you! ");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (permissionHandler != null)
                            permissionHandler.post(displayMainActivityRunnable);
                    }
                });
        alertDialog.show();
    }

    /**
     * Opens this app's page in system settings; the request code 1 given to startActivityForResult
     * is what onActivityResult matches.
     */
    private void showPermissionSettingsDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("For Nanu to work properly. Go to Settings and please enable all permissions to use the app.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI scopes the details screen to this app.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        startActivityForResult(intent, 1);
                    }
                });
        alertDialog.show();
    }

    /**
     * grantResults is parallel to permissions. A granted entry counts only when its name matches
     * MANIFEST_PERMISSIONS at the same index. Example: five granted in the requested order gives i
     * = 5 and the main screen is posted.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        int i = 0;
        switch (requestCode) {
            case PERMISSION_REQUEST_PERMISSIONS_MAIN:
                for (int x = 0; x < permissions.length; ++x) {
                    String permission = permissions[x];
                    if(grantResults[x] == PackageManager.PERMISSION_DENIED) {
                        // false after a denial means the system will no longer ask, so only
                        // settings can grant it; this break leaves the for loop at the first such
                        // entry, which also keeps i below the length.
                        boolean showRationale = shouldShowRequestPermissionRationale( permission );
                        if (!showRationale) {
                            //execute when 'never Ask Again' tick and permission dialog not show
                            showPermissionSettingsDialog();
                            break;
                        }
                        else if (MANIFEST_PERMISSIONS[x].equals(permission)) {
                            // A denial the system may still ask about also ends the loop, leaving
                            // the user on this screen to press Allow.
                            break;
                        }
                    }
                    else {
                        if (MANIFEST_PERMISSIONS[x].equals(permission)) {
                            ++i;
                        }
                    }
                }

                // Proceeds only when every returned permission was granted. An empty result
                // (length 0) does not meet this test.
                if (permissions.length > 0 && i == permissions.length) {
                    if (permissionHandler != null)
                        permissionHandler.post(displayMainActivityRunnable);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Double press to exit: a press within 3000 ms of the recorded one finishes; otherwise a toast
     * shows and the time is recorded. Example: presses at 10,000 and 12,500 ms finish, since
     * 13,000 > 12,500.
     */
    @Override
    public void onBackPressed() {
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            finish();
        }
        else {
            Toast.makeText(getBaseContext(),  getString(R.string.backspace_pressagain).trim(),
                    Toast.LENGTH_SHORT).show();
            back_pressed = System.currentTimeMillis();
        }
    }

    /**
     * Runs on return from the settings page. makeRestartActivityTask builds an intent that clears
     * the task and starts PermissionActivity as its root, so onCreate reads the grant states
     * again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                finish();
                Intent refreshIntent = new Intent(getApplicationContext(), PermissionActivity.class);
                ComponentName cn = refreshIntent.getComponent();
                Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                startActivity(mainIntent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable keeps a queued move to MainActivity from running after
        // destroy; deinit then nulls the handler, which is why the other posting sites check it
        // for null.
        if (permissionHandler != null)
            permissionHandler.removeCallbacks(displayMainActivityRunnable);

        deinit();
        super.onDestroy();
        Runtime.getRuntime().gc();
    }

    public void deinit(){
        CHK_PERMISSION_KEYS = null;
        MANIFEST_PERMISSIONS = null;
        permissionHandler = null;
    }
}
