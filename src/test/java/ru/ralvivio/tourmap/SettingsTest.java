package ru.ralvivio.tourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /** Issue 3: what saveSettings and saveState store, loadSettings gives back under the names the map reads. */
    @Test
    public void savedSettingsAndStateLoadBackWhereTheMapReadsThem()
    {
        Context context = Behind.prepare();
        // Every value differs from the one set below, so each assert proves a load.
        AppState.zoom = 5.5;
        AppState.mapX = 59.5655;
        AppState.mapY = 30.1242;
        AppState.mapAngle = 30;
        AppState.firstRun = false;
        AppState.shareText = "slot";
        AppState.viewMode = 1;
        AppState.showMapHints = false;
        // Both are saved: the fields checked come from settings and from state.
        SettingsActivity.saveSettings();
        SettingsActivity.saveState();

        // Overwritten so the asserts below cannot pass on values left in memory.
        AppState.zoom = 0;
        AppState.mapX = AppState.mapY = AppState.mapAngle = 0;
        AppState.firstRun = true;
        AppState.shareText = "";
        AppState.viewMode = 2;
        AppState.showMapHints = true;
        // Drops the store held in memory so loadSettings reads it from its file.
        SettingsActivity.resetSettingsStore();
        assertTrue(SettingsActivity.loadSettings(context, false));

        assertEquals(5.5, AppState.zoom, 1e-6);
        // 1e-5 degrees is about a metre.
        assertEquals(59.5655, AppState.mapX, 1e-5);
        assertEquals(30.1242, AppState.mapY, 1e-5);
        assertEquals(30, AppState.mapAngle, 1e-6);
        assertFalse(AppState.firstRun);
        assertEquals("slot", AppState.shareText);
        assertEquals(1, AppState.viewMode);
        assertFalse(AppState.showMapHints);

        // The map screen takes the loaded position and zoom.
        AppState.initialized = true;
        AppState.followGps = false;
        Robolectric.buildActivity(TourMap.class).setup();
        Behind.idle(200);
        assertEquals(59.5655, AppState.mapX, 1e-5);
        assertEquals(30.1242, AppState.mapY, 1e-5);
        assertEquals(5.5, AppState.zoom, 1e-6);
    }

    /** J22: the view mode dialog switches full screen, units (the engine's too) and 3D, and saves them. */
    @Test
    public void viewModeChoicesChangeUnitsFullScreenAnd3DAndAreSaved()
    {
        Context context = Behind.prepare();
        // Metric is the unit after prepare; the distance is taken in it before the switch.
        assertTrue(AppState.metricUnits);
        int metres = gasDistance();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        clickRow(settings, "viewmode");
        shadowOf(dialog()).clickOnItem(0); // full screen on
        shadowOf(dialog()).clickOnItem(3); // metric off
        shadowOf(dialog()).clickOnItem(4); // 3D off: the dialog is rebuilt, its row 5 is north up
        // Six rows after the rebuild.
        assertEquals(6, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(5);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Behind.idle(100);

        assertTrue(AppState.fullScreen);
        assertFalse(AppState.metricUnits);
        assertEquals(0, AppState.viewMode);
        assertTrue(AppState.showDebug);
        // Miles are metres / 1.609344, e.g. 805 becomes 500; the tolerance of 1 allows for the
        // engine's whole-number rounding.
        assertEquals(metres / 1.609344, gasDistance(), 1);

        // A second check after the reload proves the dialog saved the values, not only set them.
        reload(context);
        assertTrue(AppState.fullScreen);
        assertFalse(AppState.metricUnits);
        assertEquals(0, AppState.viewMode);
        assertTrue(AppState.showDebug);
    }

    /** J22: voice, route options, warnings and internet updates change their values and are saved. */
    @Test
    public void voiceRouteOptionsWarningsAndInternetAreSaved() throws Exception
    {
        Context context = Behind.prepare();
        // A second refresh, now with a user recording, numbers the voices anew. The screen drops the
        // text-to-speech voice, whose language is not available here; the user voice keeps its row.
        MapsTest.write(new File(AppState.routeTo + "reroute.wav"), "RIFF");
        MapDataManager.refreshResources(context, false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickRow(settings, "voicescheme");
        assertEquals(4, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(2);
        // Choosing row 2 makes "reroute" resolve to the user's recording.
        assertEquals(Uri.parse(AppState.routeTo + "reroute.wav"),
                MapDataManager.getVoiceUri(MapDataManager.findVoiceResource("reroute", AppState.selectedLanguage)));

        clickRow(settings, "voicescheme");
        shadowOf(dialog()).clickOnItem(1);
        clickRow(settings, "routeoptions");
        shadowOf(dialog()).clickOnItem(0); // alternative routes
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        clickRow(settings, "warnings");
        shadowOf(dialog()).clickOnItem(1); // speed limit off
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        clickRow(settings, "internet");
        shadowOf(dialog()).clickOnItem(2); // traffic jams off
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Behind.idle(100);

        assertEquals(1, AppState.selectedLanguage);
        assertEquals(2 + 4, AppState.routeOptions);
        assertFalse(AppState.speedLimitSound);
        // 0 after traffic jams were switched off.
        assertEquals(0, AppState.jamsCheckTime);

        reload(context);
        assertEquals(1, AppState.selectedLanguage);
        assertEquals(2 + 4, AppState.routeOptions);
        assertFalse(AppState.speedLimitSound);
        // Settings left untouched must also come back from the file.
        assertTrue(AppState.speedCamSound);
        assertEquals(0, AppState.jamsCheckTime);
        assertEquals(1, AppState.eventsCheckTime);
    }

    /** Distance the engine gives to the demo town's fuel station, in its current units. */
    private static int gasDistance()
    {
        assertEquals(1, TMEngine.FindNearestObjects("%GAS%", 59.5660, 30.1250));
        String[] lines = TMEngine.GetFindResult(0, TMEngine.geoPoint).split("\n");
        return Integer.parseInt(lines[lines.length - 1]);
    }

    /** As a new process: the store read again from its file. */
    private static void reload(Context context)
    {
        // Set away from the values saved by the tests, e.g. jamsCheckTime 1 where 0 was saved, so
        // each assert after the reload comes from the file.
        AppState.fullScreen = AppState.showDebug = false;
        AppState.metricUnits = AppState.speedLimitSound = true;
        AppState.viewMode = 2;
        AppState.selectedLanguage = 0;
        AppState.routeOptions = 2;
        AppState.jamsCheckTime = 1;
        SettingsActivity.resetSettingsStore();
        assertTrue(SettingsActivity.loadSettings(context, false));
    }

    private static void clickRow(SettingsActivity settings, String name)
    {
        ListView list = settings.findViewById(R.id.itemlistview);
        // Rows are found by name, not position, so added or reordered rows do not break the tests.
        for (int i = 0; i < list.getCount(); i++)
            if (((ListItemAdapter.ListItem) list.getAdapter().getItem(i)).name.equals(name))
            {
                list.performItemClick(null, i, i);
                return;
            }
        // Names the missing row in the failure.
        throw new AssertionError("no row " + name);
    }

    /** The dialog shown last, laid out (its list sets the check marks as it lays out its rows). */
    private static AlertDialog dialog()
    {
        Behind.idle(10);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
