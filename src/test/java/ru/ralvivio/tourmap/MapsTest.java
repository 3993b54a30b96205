/*
 * Drives the maps screens end to end: listing and downloading a map from the service, failures of
 * the list and of the download, the background check for newer maps, and geo links from other
 * apps. The tests place map files under SERVER and then expect them among the maps offered. The
 * helpers stand in for what Android would do on its own: frame draws one pass of the map view, tap
 * sends a finger press and release, and runAction plus finished run a started ActionActivity until
 * its worker finishes it and hand its result back to the screen that started it.
 */
package ru.ralvivio.tourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Maps management against the map service replacement: J16 list and download, J17 update check. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest
{
    static final File SERVER = new File("target/mapservice-test");
    /**
     * A one-line header followed by one line per street; the coordinates of the two streets bound
     * the point that the download test later looks up.
     */
    static final String TALLINN = "TMX|EE-TLL|Tallinn|20270101\nViru|STREET|Tallinn|59.43|24.75\nPikk|STREET|Tallinn|59.44|24.74\n";

    static void write(File file, String text) throws Exception
    {
        // Creates missing folders, then overwrites the file in UTF-8.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The frame the system would draw: NavMapView.onDraw runs processPending. */
    static void frame(TourMap tourMap)
    {
        View view = Behind.mapView(tourMap);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A tap on the map at a point (NavMapView.onTouchEvent), with no info panel open. */
    static void tap(TourMap tourMap, double latitude, double longitude)
    {
        // With an info panel open, the touch would go to the panel rather than to the map point.
        AppState.infoLines = null;
        // Drawing first lets Geo2Dev convert with the map as it was last drawn.
        frame(tourMap);
        View view = Behind.mapView(tourMap);
        int[] xy = new int[2];
        TMEngine.Geo2Dev(latitude, longitude, xy);
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Press and release at the same point, 50 ms apart, so the view sees a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
    }

    /** Runs the ActionActivity that the screen started until it finishes and hands its result back. */
    static void runAction(Activity parent, Intent intent, int requestCode) throws InterruptedException
    {
        Activity action = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
        // Advances the main looper by 1100 ms so the action's posted and delayed steps run.
        Behind.idle(1100);
        finished(action);
        // A negative request code means the action was started without asking for a result, so
        // nothing is handed back; otherwise the parent receives result code 0 and no data.
        if (requestCode >= 0)
            shadowOf(parent).receiveResult(intent, 0, null);
    }

    /** Waits for a network action's worker to finish the screen. */
    static void finished(Activity action) throws InterruptedException
    {
        Behind.waitFor(() -> {
            // Idling inside each check lets the main-thread steps that the worker posted run,
            // finishing included.
            Behind.idle(10);
            return action.isFinishing();
        });
        // Fails the test if the wait ended without the screen finishing.
        assertTrue(action.isFinishing());
    }

    static int row(ListView list, String name)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((ListItemAdapter.ListItem) list.getAdapter().getItem(i)).name))
                return i;
        // A missing row fails the test, naming the row.
        throw new AssertionError("no row " + name);
    }

    /**
     * Walks the whole download: list action, chooser, progress screen, then the reload that the
     * map screen starts on its next frame.
     */
    @Test
    public void mapFromTheServiceIsDownloadedInstalledAndLoaded() throws Exception
    {
        TourMap tourMap = Behind.startMap();
        Behind.service();
        write(new File(SERVER, "maps/EE-TLL.tmx"), TALLINN);
        // Registers 1000 free blocks for the maps folder; without this Robolectric reports no free
        // space and the download fails, as the next test relies on.
        ShadowStatFs.registerStats(AppState.viaName, 1000, 1000, 1000);

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        ShadowActivity screen = shadowOf(maps);
        ListView list = maps.findViewById(R.id.itemlistview);
        int download = row(list, "download");
        list.performItemClick(null, download, download);
        ShadowActivity.IntentForResult action = screen.getNextStartedActivityForResult();
        // The download row starts the list action for a result with request code 1.
        assertEquals(1, action.requestCode);
        runAction(maps, action.intent, action.requestCode);

        ShadowActivity.IntentForResult choose = screen.getNextStartedActivityForResult();
        assertEquals(DownloadListActivity.class.getName(), choose.intent.getComponent().getClassName());
        DownloadListActivity chooser = Robolectric.buildActivity(DownloadListActivity.class, choose.intent).setup().get();
        ListView offered = chooser.findViewById(R.id.searchlistview);
        int tallinn = row(offered, "EE-TLL");
        offered.performItemClick(null, tallinn, tallinn);
        // The chooser's menu item sets the result code that is then handed back to the maps screen
        // as a real return would.
        shadowOf(chooser).clickMenuItem(0x00004321);
        screen.receiveResult(choose.intent, shadowOf(chooser).getResultCode(), null);

        ShadowActivity.IntentForResult progress = screen.getNextStartedActivityForResult();
        assertEquals(DownloadMapsActivity.class.getName(), progress.intent.getComponent().getClassName());
        Activity progressScreen = Robolectric.buildActivity(DownloadMapsActivity.class, progress.intent).setup().get();
        // The download runs on a worker; waiting for its flag, then idling 1100 ms, lets the
        // progress screen finish.
        Behind.waitFor(() -> !MapsActivity.isDownloading());
        Behind.idle(1100);
        assertTrue(progressScreen.isFinishing());
        screen.receiveResult(progress.intent, shadowOf(progressScreen).getResultCode(), null);
        assertTrue(maps.isFinishing());
        // The maps screen closes with result code 1 once the progress screen reports back.
        assertEquals(1, screen.getResultCode());

        assertTrue(AppState.downloadFinished);
        frame(tourMap);
        // The map screen starts this reload on the frame after the download finished; it was
        // started without a result, hence -1 below.
        Intent reload = shadowOf(tourMap).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), reload.getComponent().getClassName());
        runAction(tourMap, reload, -1);
        // 59.435, 24.745 lies between the coordinates of the two streets in TALLINN.
        MapEntry installed = MapsActivity.findMapAt(59.435, 24.745);
        assertNotNull(installed);
        assertEquals("Tallinn", installed.name);
        // The downloaded map ends up in the routeTo folder.
        assertTrue(new File(AppState.routeTo + "EE-TLL.tmx").isFile());
    }

    @Test
    public void mapListAndDownloadFailuresAreReported() throws Exception
    {
        TourMap tourMap = ServiceTest.startAt(59.5623, 30.1202);
        write(new File(SERVER, "maps/EE-TLL.tmx"), TALLINN);
        String error = tourMap.getString(R.string.msg_downloaderror);

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        ListView list = maps.findViewById(R.id.itemlistview);
        int download = row(list, "download");
        Intent intent;
        Activity action;
        // A server that takes the connection and never answers: the main thread goes on while the
        // list is awaited, and the error shows once the connection drops.
        try (ServerSocket silent = new ServerSocket(0))
        {
            // The silent socket accepts the connection but never writes, so the list request hangs
            // until the socket closes at the end of this block.
            System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
            list.performItemClick(null, download, download);
            intent = shadowOf(maps).getNextStartedActivityForResult().intent;
            action = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
            long start = System.currentTimeMillis();
            Behind.idle(1100);
            // 1100 ms of looper time must pass in under 5 s of wall time, so the main thread is
            // not blocked on the hanging request.
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertFalse(action.isFinishing());
        }
        // Closing the socket dropped the connection, so the action now fails and finishes.
        finished(action);
        shadowOf(maps).receiveResult(intent, 0, null);
        AlertDialog listError = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(error, shadowOf(listError).getMessage().toString());
        assertFalse(maps.isFinishing());

        // Robolectric's storage has no free bytes unless registered: the chosen map cannot be saved.
        Behind.service();
        // The string is handed over exactly as written.
        MapsActivity.setMissingMaps("!;EE-TLL");
        list.performItemClick(null, download, download);
        runAction(maps, shadowOf(maps).getNextStartedActivityForResult().intent, 1);
        // Skips the chooser screen by handing result code 1 straight back to the screen started
        // after the list action.
        shadowOf(maps).receiveResult(shadowOf(maps).getNextStartedActivityForResult().intent, 1, null);
        Behind.waitFor(() -> !MapsActivity.isDownloading());
        // The download error shows as a fresh dialog on the next frame of the map screen.
        frame(tourMap);
        AlertDialog downloadError = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(listError, downloadError);
        assertEquals(error, shadowOf(downloadError).getMessage().toString());
        assertFalse(new File(AppState.viaName + "EE-TLL.tmx").exists());
    }

    @Test
    public void backgroundCheckOffersANewerServerMap() throws Exception
    {
        Behind.prepare();
        // The local copy gets a lower last header field than the served one, which is what the
        // check must flag as outdated.
        write(new File(AppState.routeTo + "EE-TLL.tmx"), TALLINN.replace("20270101", "20250101"));
        MapDataManager.refreshMapList();
        // Clears the first-run warning and any earlier update flag, so the only dialog expected is
        // the one from this check.
        AppState.firstRun = false;
        AppState.mapsUpdateAvailable = false;
        AppState.initialized = true;
        TourMap tourMap = Robolectric.buildActivity(TourMap.class).setup().get();
        Behind.service();
        write(new File(SERVER, "maps/EE-TLL.tmx"), TALLINN);

        ActionActivity.start(tourMap, 7);
        Behind.waitFor(() -> AppState.mapListLoaded);
        // The update dialog appears on the first frame after the list has loaded.
        frame(tourMap);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(tourMap.getString(R.string.msg_mapsupdate), ((TextView) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Behind.idle(100);
    }

    @Test
    public void geoLinkFromAnotherAppCentresTheMapOnItsPoint() throws Exception
    {
        TourMap tourMap = Behind.startMap();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:59.5668,30.1215?z=16"));
        // The app's manifest must route geo links to StartActivity.
        assertEquals(StartActivity.class.getName(), tourMap.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, link).setup().get();
        Intent started = shadowOf(start).getNextStartedActivity();
        assertEquals(TourMap.class.getName(), started.getComponent().getClassName());
        // The part of the URI after "geo:" is passed on unchanged as the geo extra.
        assertEquals("59.5668,30.1215?z=16", started.getStringExtra("geo"));
        assertEquals(59.5668, AppState.mapX, 1e-6);
        assertEquals(30.1215, AppState.mapY, 1e-6);
    }

    @Test
    public void geoLinkQueryWinsAndPlacesOffTheMapsAreIgnored() throws Exception
    {
        TourMap tourMap = Behind.startMap();
        // The q= point wins over the leading 0,0, and the label in parentheses becomes the first
        // info line.
        StartActivity.openGeoLink(tourMap, "0,0?q=59.5636,30.1073(Gatchina Palace)");
        assertEquals(59.5636, AppState.mapX, 1e-6);
        assertEquals(30.1073, AppState.mapY, 1e-6);
        assertEquals("Gatchina Palace", AppState.infoLines[0]);
        StartActivity.openGeoLink(tourMap, "55.7539,37.6208");
        // A point that no installed map covers leaves the centre where it was.
        assertEquals(59.5636, AppState.mapX, 1e-6);
    }
}
