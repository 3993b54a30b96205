/*
 * Covers the map screen's first start and its restricted-licence flag under Robolectric. The first
 * test clears the data folder, external files and settings store and builds TourMap with
 * initialized false. It then waits for the first dialog, checks that it is the licence error, and
 * checks the data files written. The second test saves restrictedLicense, loads it back from the
 * store, and uses the shadow LocationManager to check that no location listener is registered
 * until the flag is cleared and the screen resumed.
 */
package ru.ralvivio.tourmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /** J1, J2: about 20 s, the app's four licence tries 5 s apart. */
    @Test
    public void firstStartPreparesTheDataFilesAndEndsAtTheLicenceError() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Behind.service();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Behind.deleteTree(new File("data"));
        Behind.deleteTree(context.getExternalFilesDir(null));
        SettingsActivity.resetSettingsStore();
        AppState.initialized = false;
        AppState.initResult = -1;

        TourMap tourMap = Robolectric.buildActivity(TourMap.class).setup().get();
        // Up to 600 rounds of a 100 ms sleep, which lets background threads work, plus an idle,
        // which runs what they posted, allow about a minute or more.
        for (int i = 0; i < 600 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
        {
            Thread.sleep(100);
            Behind.idle(100);
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(tourMap.getString(R.string.msg_licenseerror), shadowOf(dialog).getMessage().toString());
        // The licence failure leaves initialized false.
        assertFalse(AppState.initialized);
        String dir = AppState.storagePath;
        for (String name : new String[] {"Light.csc", "Night.csc", "MapsPoly.dat", "TextInfo.dat"})
            assertTrue(name, new File(dir + name).length() > 0);
        // These three files must equal the raw resources byte for byte; the four above are only
        // checked to be non-empty.
        assertArrayEquals(raw(context, R.raw.map_demo), Files.readAllBytes(new File(dir + "DemoMap.tmx").toPath()));
        assertArrayEquals(raw(context, R.raw.tourmap_001), Files.readAllBytes(new File(dir + "TourMap.bin").toPath()));
        assertArrayEquals(raw(context, R.raw.objects_001), Files.readAllBytes(new File(dir + "Objects.txt").toPath()));
    }

    /** J2: a restricted licence (pref "LicenseDisableGPS") keeps location off. */
    @Test
    public void restrictedLicenceRequestsNoLocation()
    {
        Context context = Behind.prepare();
        AppState.restrictedLicense = true;
        SettingsActivity.saveState();
        SettingsActivity.resetSettingsStore();
        // The flag is cleared after saving, so only loadSettings can make it true again.
        AppState.restrictedLicense = false;
        SettingsActivity.loadSettings(context, true);
        AppState.initialized = true;
        ActivityController<TourMap> controller = Robolectric.buildActivity(TourMap.class).setup();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // The flag is changed while paused; on resume the activity registers itself for GPS
        // updates.
        controller.pause();
        AppState.restrictedLicense = false;
        controller.resume();
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(controller.get()));
    }

    private static byte[] raw(Context context, int id) throws Exception
    {
        try (InputStream in = context.getResources().openRawResource(id))
        {
            return in.readAllBytes();
        }
    }
}
