package ru.ralvivio.tourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The back key, the About screen and the ad banner, each on a freshly prepared app.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    /** J23: the first BACK on the map shows the hint, a second one within 2 s leaves. */
    @Test
    public void backTwiceLeavesTheMap()
    {
        TourMap tourMap = startMapAfterFirstStart();
        back(tourMap);
        assertEquals(tourMap.getString(R.string.msg_back), ShadowToast.getTextOfLatestToast());
        assertFalse(tourMap.isFinishing());
        back(tourMap);
        assertTrue(tourMap.isFinishing());
    }

    /** J23: while MapsActivity downloads a map, BACK twice asks first; OK leaves. */
    @Test
    public void backWhileAMapDownloadsAsksFirst() throws Exception
    {
        TourMap tourMap = startMapAfterFirstStart();
        // A proxy that takes the download's connection and never answers keeps it running.
        String proxyHost = System.getProperty("http.proxyHost"), proxyPort = System.getProperty("http.proxyPort");
        List<Socket> held = new ArrayList<Socket>();
        // Port 0 lets the system pick a free port.
        ServerSocket proxy = new ServerSocket(0);
        Thread acceptor = new Thread(() -> {
            try
            {
                // Ends only when close() makes accept() throw; the held sockets keep each
                // connection open with no answer.
                while (true)
                    held.add(proxy.accept());
            }
            catch (Exception e)
            {
            }
        });
        acceptor.start();
        // Proxy properties are global to the JVM, so they are put back in finally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(proxy.getLocalPort()));
        try
        {
            // Room for the map in the cache folder; the server's map list as ActionActivity hands
            // it on, and the map chosen in the list screen.
            ShadowStatFs.registerStats(AppState.viaName, 100000, 100000, 100000);
            MapsActivity.setMissingMaps("!;XX");
            ActionActivity.result = "Test map;XX.tmx;20261201;1000000";
            MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
            maps.onActivityResult(1, Activity.RESULT_OK, null);
            maps.onActivityResult(20, 1, null);
            assertTrue(MapsActivity.isDownloading());

            // The first BACK shows the hint; the second would leave, but asks instead while the
            // download runs.
            back(tourMap);
            back(tourMap);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(tourMap.getString(R.string.msg_mapsdownloadingexit), shadowOf(dialog).getMessage().toString());
            assertFalse(tourMap.isFinishing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Behind.idle(10);
            assertTrue(tourMap.isFinishing());
        }
        finally
        {
            // Cancelled as DownloadMapsActivity cancels, then the connection ends.
            AppState.recalcOnDeviation = true;
            RemoteLoader.cancel();
            proxy.close();
            // Bounded wait, so a stuck acceptor cannot hang the test.
            acceptor.join(5000);
            // Closing the held sockets ends the download's connection, so isDownloading can turn
            // false.
            for (Socket socket : held)
                socket.close();
            // The proxy properties are restored only after the download has stopped using them.
            Behind.waitFor(() -> !MapsActivity.isDownloading());
            restore("http.proxyHost", proxyHost);
            restore("http.proxyPort", proxyPort);
        }
        // Checked outside try, so a download still running fails the test even after cleanup.
        assertFalse(MapsActivity.isDownloading());
    }

    /** J24 (and issue 6): About shows its texts and version; its link opens the licence page. */
    @Test
    public void aboutShowsItsTextsAndTheLinkOpensTheBrowser()
    {
        Behind.prepare();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView title = about.findViewById(R.id.abouttextlarge);
        TextView copyright = about.findViewById(R.id.abouttextsmallcopyright);
        assertEquals(about.getString(R.string.about_title) + " 1.0", title.getText().toString());
        assertEquals(about.getString(R.string.about_copyright), copyright.getText().toString());

        copyright.performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://www.vendor.example/license.html"), intent.getData());
    }

    /**
     * J28: with the network up and ads allowed (not a first start), the splash and the download
     * screen put up the banner; the stand-in answers that no ad loaded and the splash goes on.
     */
    @Test
    public void noAdLoadedDoesNotHoldTheSplash() throws Exception
    {
        Behind.prepare();
        AppState.firstRun = false;
        SettingsActivity.saveState();
        AppState.initialized = false;
        // A nonzero value here must be reset to 0 by the failed ad load.
        AppState.adLoadedTime = 1;
        // The start-up checks are running (their licence part is not passed in tests).
        AppState.initResult = 0;
        AppState.initStartTime = System.currentTimeMillis();

        TourMap tourMap = Robolectric.buildActivity(TourMap.class).setup().get();
        LinearLayout splash = tourMap.findViewById(R.id.layout_splash);
        assertNotNull(Launch.find(splash, AdView.class));
        Behind.idle(10);
        // The banner has a height within 10 ms, so it is laid out and not just added.
        assertTrue(splash.getChildAt(0).getHeight() > 0);
        assertEquals(0, AppState.adLoadedTime);

        // The checks end well: the map comes at the next splash tick, not 7.5 s later.
        AppState.initResult = R.string.msg_tourmap;
        // 300 ms covers the next splash tick.
        Behind.idle(300);
        ViewGroup content = tourMap.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof NavMapView);

        DownloadMapsActivity download = Robolectric.buildActivity(DownloadMapsActivity.class).setup().get();
        LinearLayout view = download.findViewById(R.id.downloadmaps_view);
        int ad = view.indexOfChild(Launch.find(view, AdView.class));
        // The views on both sides of the banner are hidden.
        assertEquals(View.INVISIBLE, view.getChildAt(ad - 1).getVisibility());
        assertEquals(View.INVISIBLE, view.getChildAt(ad + 1).getVisibility());
    }

    /** The map screen of a start after the first one (the first asks about maps before anything else). */
    private static TourMap startMapAfterFirstStart()
    {
        Behind.prepare();
        AppState.firstRun = false;
        AppState.infoLines = null;
        AppState.initialized = true;
        TourMap tourMap = Robolectric.buildActivity(TourMap.class).setup().get();
        Behind.idle(200);
        return tourMap;
    }

    private static void back(Activity activity)
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The idle lets the posted messages of the key, such as the toast, run.
        Behind.idle(10);
    }

    private static void restore(String key, String value)
    {
        // System.setProperty throws NullPointerException on a null value, so an unset property is
        // cleared.
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }
}
