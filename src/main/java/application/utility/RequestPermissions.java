/*
 * Checks runtime permissions for an activity and requests the ones not yet granted. Each method
 * returns true only when every permission it covers is already granted. Otherwise it starts one
 * request for the missing ones under REQUEST_ID_MULTIPLE_PERMISSIONS and returns false at once.
 * The user's answer arrives later in the activity's onRequestPermissionsResult.
 */
package application.utility;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissions
{
    // Identifier for the permission request
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    public static boolean CheckAndRequestPermissionsCameraStorage(Activity activity)
    {
        int cameraPermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only missing permissions are collected; if camera is granted but storage is not, the
        // request asks for storage alone.
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        if (storagePermission != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty())
        {
            // The request is asynchronous, so returning false tells the caller to wait for the
            // result rather than go on.
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    public static boolean CheckAndRequestPermissionsSms(Activity activity)
    {
        int smsPermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.SEND_SMS);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (smsPermission != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(android.Manifest.permission.SEND_SMS);
        }
        if (!listPermissionsNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }
}
