/*
 * Checks and requests Android runtime permissions for storage and contacts on behalf of the
 * MainActivity it is built with. The check methods return true only when every permission they
 * test is already granted. requestPermission picks the permission set from the request code and
 * passes that same code to the system, so the activity's result callback can tell the requests
 * apart.
 */
package com.evvotec.Putra_Reload.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evvotec.Putra_Reload.MainActivity;

public class PermissionService {

    MainActivity activity;

    public PermissionService(Context context) {
        // The context must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) context;
    }

    public boolean checkReadWriteStoragePermission() {
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        return writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkReadContactPermission() {
        int readContactPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
        return readContactPermission == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(int type) {
        switch (type) {
            // request codes 4 and 8 both ask for storage access
            case 4:
            case 8:
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, type);
                break;
            case 12:
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.READ_CONTACTS}, type);
                break;
            // Any other code asks for nothing, so no permission result follows.
            default:
                break;
        }
    }
}
