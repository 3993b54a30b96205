package ru.ralvivio.tourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Routes on the map screen (J7-J11 of notes/jobs.md), on the demo map of Gatchina. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest
{
    /**
     * Three points on the demo map: route tests start at START, pass HOTEL as a waypoint and end
     * at CAFE.
     */
    static final double[] START = {59.5655, 30.1230}, HOTEL = {59.5645, 30.1202}, CAFE = {59.5668, 30.1215};

    /**
     * The remaining distance must match the two straight legs added together, within 0.5 %.
     */
    @Test
    public void bubbleRouteIsCalculatedOnTheWorkerAndDrawnWithTheStraightLength() throws Exception
    {
        TourMap tourMap = start();
        NavMapView view = Behind.mapView(tourMap);
        routeToCafeViaHotel(tourMap, view);
        assertTrue(AppState.routeActive);
        assertTrue(TMEngine.GetRouteOverview(new double[2]) >= 0);
        double length = greatCircle(START, HOTEL) + greatCircle(HOTEL, CAFE);
        // The delta is 0.5 % of the expected length, so the allowed gap grows with the route.
        assertEquals(length, AppState.remainingDistance, length * 0.005);
    }

    /**
     * With no fix there is no start on the maps, so a spoken route to a recent place ends in the
     * outside-maps message and no route stays active.
     */
    @Test
    public void spokenRouteWithoutAPositionGivesTheOutsideMapsDialog() throws Exception
    {
        TourMap tourMap = start();
        NavMapView view = Behind.mapView(tourMap);
        SearchActivity.addToRecent("Home", "", CAFE[0], CAFE[1], false);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.searchtext)).setText("Route to home");
        // The route command alone closes the search screen; no row is clicked.
        assertTrue(search.isFinishing());
        frame(view);
        awaitRoute(view);
        assertEquals(tourMap.getString(R.string.msg_outsidemaps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        frame(view);
        assertFalse(AppState.routeActive);
    }

    /** J7, J16: a route to a place that no installed map covers offers its area's map, preselected in the server's list. */
    @Test
    public void routeOutsideTheMapsOffersTheMissingMapPreselected() throws Exception
    {
        // The served file is deleted in finally, or later tests would find RU-SPE on the service.
        File served = SearchTest.servePushkin();
        try
        {
            TourMap tourMap = start();
            NavMapView view = Behind.mapView(tourMap);
            // A fix at START puts the start on the installed map, so only the destination lies
            // outside it.
            fix(tourMap, START, 0);
            frame(view);
            // The lyceum is in Pushkin, which the installed map does not cover but the served
            // RU-SPE does.
            SearchActivity.addToRecent("Lyceum", "", 59.7190, 30.4150, false);
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
            ((EditText) search.findViewById(R.id.searchtext)).setText("Route to lyceum");
            frame(view);
            awaitRoute(view);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(tourMap.getString(R.string.msg_routefinderror_maps), shadowOf(dialog).getMessage().toString());
            // OK opens the maps screen; its intent is then followed through to the server's list.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Behind.idle(10);
            assertTrue(SearchTest.offeredChecked(shadowOf(tourMap).getNextStartedActivity(), "RU-SPE"));
        }
        finally
        {
            served.delete();
        }
    }

    /** J10: a speed camera passed above its limit warns with both sounds, below it with neither. */
    @Test
    public void speedCameraAboveItsLimitWarnsAndBelowItDoesNot() throws Exception
    {
        TourMap tourMap = start();
        frame(Behind.mapView(tourMap));
        // Passing this point checks the camera's limit against the fix's speed.
        double[] camera = {59.5590, 30.1300};
        // 25 m/s is 90 km/h.
        fix(tourMap, camera, 25);
        assertEquals(1, Behind.played(R.raw.rachel_speedcam));
        assertEquals(1, Behind.played(R.raw.rachel_speedlimit));
        // A fix back at START leaves the camera first, so the next pass is a new pass and not one
        // already warned about.
        fix(tourMap, START, 25);
        // 13 m/s is 46.8 km/h; the counts stay at one, so this pass plays neither sound.
        fix(tourMap, camera, 13);
        assertEquals(1, Behind.played(R.raw.rachel_speedcam));
        assertEquals(1, Behind.played(R.raw.rachel_speedlimit));
    }

    /** J9: a place's waypoint row is checked while it is a waypoint, also after a restart; a second click removes it. */
    @Test
    public void waypointRowIsCheckedOverARestartAndASecondClickRemovesIt()
    {
        NavMapView view = Behind.mapView(start());
        frame(view);
        tapObject(view, HOTEL);
        // The first read is unchecked; the clicked read is checked, so the hotel is now a
        // waypoint.
        assertFalse(waypointChecked(false));
        assertTrue(waypointChecked(true));
        // A new process reads the saved points
        AppState.pathCount = 0;
        SettingsActivity.resetSettingsStore();
        SettingsActivity.loadSettings(view.getContext(), true);
        SettingsActivity.restoreRoutePoints();
        assertTrue(waypointChecked(false));
        assertFalse(waypointChecked(true));
        // Once the only waypoint is removed no path points remain.
        assertEquals(0, AppState.pathCount);
    }

    /**
     * With no position on the maps the bubble's button is Start, and pressing it sets the GPS
     * position to the tapped place.
     */
    @Test
    public void startHereMakesTheTappedPointTheStart()
    {
        TourMap tourMap = start();
        NavMapView view = Behind.mapView(tourMap);
        frame(view);
        tapObject(view, HOTEL);
        assertEquals("Hotel Gatchina", AppState.infoLines[0]);
        frame(view);
        tapBubbleButton(view);
        frame(view);
        assertTrue(AppState.gpsOnMap);
        double[] gps = new double[2];
        TMEngine.GetGPSInfo(new int[2], gps);
        assertEquals(HOTEL[0], gps[0], 1e-9);
        assertEquals(HOTEL[1], gps[1], 1e-9);
    }

    /** "Start here" leaves GPS fixes ignored for the rest of the process; other tests feed fixes. */
    @After
    public void takeFixesAgain()
    {
        // Runs after every test, a failing one too, so one "Start here" cannot silence the fixes
        // of the next test.
        AppState.simulationActive = false;
    }

    @Test
    public void drivingShowsDistanceAndTurnDropsThePassedWaypointAndReroutesOffRoute() throws Exception
    {
        TourMap tourMap = start();
        NavMapView view = Behind.mapView(tourMap);
        routeToCafeViaHotel(tourMap, view);
        // 193 m to the waypoint and 460 m in all, rounded to 25 m when driving
        assertEquals("200m", AppState.turnDistanceText);
        assertEquals("450m", AppState.routeDistanceText);
        assertEquals(tourMap.getString(R.string.id_waypoint), AppState.nextStreet);
        // Reaching the waypoint empties the path, and the finish becomes the next target.
        fix(tourMap, HOTEL, 10);
        assertEquals(0, AppState.pathCount);
        assertEquals(tourMap.getString(R.string.id_finish), AppState.nextStreet);
        // East of the hotel and off the route to the cafe.
        double[] off = {59.5645, 30.1250};
        fix(tourMap, off, 10);
        assertEquals(1, Behind.played(R.raw.rachel_reroute));
        frame(view);
        awaitRoute(view);
        // The same spot again, after the new route: no second reroute prompt and no new request.
        fix(tourMap, off, 10);
        assertEquals(1, Behind.played(R.raw.rachel_reroute));
        assertFalse(AppState.routeRequested);
    }

    @Test
    public void routePromptIsQueuedAsItsSoundOrSpokenWithTextToSpeech() throws Exception
    {
        TourMap tourMap = start();
        NavMapView view = Behind.mapView(tourMap);
        routeToCafeViaHotel(tourMap, view);
        fix(tourMap, HOTEL, 10);
        assertEquals(1, Behind.played(R.raw.rachel_waypoint));
        // Text-to-speech speaks only with the app's own language selected, the engine initialised
        // and the locale available; until then prompts are recorded sounds.
        AppState.selectedLanguage = AppState.languageId;
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(AppState.appLocale);
        fix(tourMap, CAFE, 10);
        assertEquals(tourMap.getString(R.string.texttospeech_finish), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void voicePromptNamesMapToTheSoundOfTheChosenVoice() throws Exception
    {
        TourMap tourMap = start();
        // Names with no sound open nothing, so "nosuch" adds no entry to the opened list.
        AppState.selectedLanguage = 1;
        tourMap.playSounds(new String[] {"dangerEVTCRH", "nosuch", "speedcam"});
        AppState.selectedLanguage = AppState.languageId;
        // a prompt that text-to-speech leaves to a recorded voice takes the first one
        tourMap.playSound("speedlimit");
        // the user's voice is there once its reroute.wav is: each prompt is its own file
        new File(AppState.routeTo + "reroute.wav").createNewFile();
        // Refreshed so the new file in the folder is seen as the user's voice.
        MapDataManager.refreshResources(tourMap, true);
        AppState.selectedLanguage = AppState.alternativeIndex;
        tourMap.playSound("finish");
        Behind.played(0);
        assertEquals(Arrays.asList(Behind.raw(R.raw.rachel_danger), Behind.raw(R.raw.rachel_speedcam), Behind.raw(R.raw.nataly_speedlimit),
                DataSource.toDataSource(AppState.routeTo + "finish.wav")), Behind.opened);
    }

    @Test
    public void tripComputerShowsDistanceTimeAndTopSpeedFromFixesAndResetClearsThem()
    {
        TourMap tourMap = start();
        NavMapView view = Behind.mapView(tourMap);
        // 61 fixes a second apart: the first starts the trip, 60 legs of 0.0002° of latitude
        // (22.3 m) make 1.33 km, and the fastest goes 25 m/s
        for (int i = 0; i <= 60; i++)
            fix(tourMap, new double[] {START[0] + i * 0.0002, START[1]}, i == 30 ? 25 : 20);
        frame(view);
        // The tap in the bottom-left corner opens the trip computer.
        tap(view, 5, view.getHeight() - 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // 25 m/s times 3.6 gives the 90 km/h top speed.
        assertTrue(text, text.startsWith("Distance: 1.33 km\nTime: 0:01\nMax speed: 90 km/h\n"));
        // The negative button resets the trip, so the next opening shows zeros.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Behind.idle(50);
        tap(view, 5, view.getHeight() - 5);
        text = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.startsWith("Distance: 0.00 km\nTime: 0:00\nMax speed: 0 km/h\n"));
    }

    /**
     * The map screen as a new start leaves it with no position yet (not following, not on the
     * maps, saved route points restored, no route, nothing queued), past the first-run warning
     * that the demo map alone brings.
     */
    static TourMap start()
    {
        Behind.prepare();
        SettingsActivity.restoreRoutePoints();
        // Flags from an earlier test would change the first fix, the map's centre or the queued
        // route.
        AppState.followGps = AppState.gpsOnMap = AppState.simulationActive = AppState.routeRequested = false;
        AppState.soundQueueSize = 0;
        // Clears any route an earlier test left in the engine.
        TMEngine.CancelClearRoute(true);
        AppState.initialized = true;
        TourMap tourMap = Robolectric.buildActivity(TourMap.class).setup().get();
        // The start-up messages run first; the warning only exists after them.
        Behind.idle(200);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        if (warning != null && warning.isShowing())
            warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Behind.idle(50);
        return tourMap;
    }

    /** A fix at START, the map following it, the hotel's info screen making it a waypoint, and the bubble's Route to the cafe. */
    static void routeToCafeViaHotel(TourMap tourMap, NavMapView view) throws Exception
    {
        fix(tourMap, START, 0);
        frame(view);
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        frame(view);
        tapObject(view, HOTEL);
        assertTrue(waypointChecked(true));
        // a tap on an empty spot closes the hotel's bubble
        tapObject(view, new double[] {59.5682, 30.1283});
        frame(view);
        tapObject(view, CAFE);
        assertEquals("Cafe Priorat", AppState.infoLines[0]);
        frame(view);
        tapBubbleButton(view);
        awaitRoute(view);
        frame(view);
    }

    /** The waypoint row of the tapped place's info screen, after a click on it when click is set. */
    static boolean waypointChecked(boolean click)
    {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ListView rows = info.findViewById(R.id.itemlistview);
        int row = MapsTest.row(rows, "waypoint");
        if (click)
            rows.performItemClick(null, row, row);
        return ((ListItemAdapter.ListItem) rows.getAdapter().getItem(row)).checked;
    }

    /** Frames for 300 ms, drawn as Android draws the view, so a fading bubble settles. */
    static void frame(NavMapView view)
    {
        // One bitmap, reused for every frame.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // 12 frames of 25 ms give the 300 ms.
        for (int i = 0; i < 12; i++)
        {
            view.draw(new Canvas(bitmap));
            Behind.idle(25);
        }
    }

    /** A GPS fix; TourMap takes one each 500 ms of wall time, so that clock is set back first. */
    static void fix(TourMap tourMap, double[] at, float speed)
    {
        Location location = new Location("gps");
        location.setLatitude(at[0]);
        location.setLongitude(at[1]);
        location.setSpeed(speed);
        // Zeroing the last fix time lets every call pass the 500 ms gate, so a loop of fixes is
        // taken in full.
        AppState.lastLocationTime = 0;
        tourMap.onLocationChanged(location);
    }

    static void tap(NavMapView view, int x, int y)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Behind.idle(50);
    }

    static void tapObject(NavMapView view, double[] at)
    {
        int[] point = new int[2];
        TMEngine.Geo2Dev(at[0], at[1], point);
        tap(view, point[0], point[1]);
    }

    /** The bubble's button (Route, or Start without a position on the maps) is its bottom line, just above the pointer. */
    static void tapBubbleButton(NavMapView view)
    {
        int[] point = new int[2];
        TMEngine.Geo2Dev(AppState.infoX, AppState.infoY, point);
        // 2 px above the anchor lands on the button's bottom line.
        tap(view, point[0], point[1] - 2);
    }

    static void awaitRoute(NavMapView view) throws InterruptedException
    {
        Behind.waitFor(() -> !view.isRouting());
        assertFalse(view.isRouting());
        // The idle after the wait lets the route's result, a dialog or the drawn route, be
        // handled.
        Behind.idle(100);
    }

    static double greatCircle(double[] a, double[] b)
    {
        float[] result = new float[1];
        // Location.distanceBetween gives metres on the WGS84 ellipsoid.
        Location.distanceBetween(a[0], a[1], b[0], b[1], result);
        return result[0];
    }
}
