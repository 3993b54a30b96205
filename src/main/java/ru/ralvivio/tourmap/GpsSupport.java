/*
 * Reports whether the device declares GPS hardware. If the package manager query throws, it
 * answers true, so a failed query counts as having GPS.
 */
package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.os.Build;
import android.content.Context;
import android.content.pm.PackageManager;

@TargetApi(Build.VERSION_CODES.FROYO)
class GpsSupport {
    static boolean hasGpsFeature(Context ctx) {
        try {
            PackageManager pm = ctx.getApplicationContext().getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        } catch (Exception ex) {
            return true;
        }
    }
}
