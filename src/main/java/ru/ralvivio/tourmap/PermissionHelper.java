/*
 * Runtime permission requests for storage and location.
 */
package ru.ralvivio.tourmap;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
class PermissionHelper
{
    /**
     * Returns true when the permission is already granted. Otherwise it starts a request and
     * returns false, and the result arrives later in the activity's permission callback with
     * requestCode.
     */
    private static boolean requestPermission(Activity activity, String permission, int requestCode)
    {
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
        {
            // On SDK 31 and later, fine location is requested together with coarse location.
            String[] permissions = SettingsActivity.isSdkAtLeast31() && permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                ? new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, permission }
                : new String[]{ permission };
            activity.requestPermissions(permissions, requestCode);
            return false;
        }
        return true;
    }

    /**
     * On SDK 19 and later, this returns true without checking or asking.
     */
    public static boolean requestStoragePermission(Activity activity, int requestCode)
    {
        if (SettingsActivity.isSdkAtLeast19())
            return true;
        return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
    }

    public static boolean requestLocationPermission(Activity activity, int requestCode)
    {
        return requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, requestCode);
    }
}
