package ru.ralvivio.tourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest
{
    @Test
    public void initializedStartShowsTheMapOfTheDemoTown()
    {
        TourMap tourMap = Behind.startMap();
        android.view.ViewGroup content = tourMap.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof NavMapView);
        assertEquals(MapDataManager.getDemoMapName(), AppState.routeSegments.get(0).fileName);
        assertTrue(AppState.routeSegments.get(0).enabled);
    }

    /** J3: the first-run warning and a maps update found later both lead to the maps screen. */
    @Test
    public void firstRunAndMapsUpdateDialogsOpenTheMapsScreen()
    {
        TourMap tourMap = Behind.startMap();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tourMap.getString(R.string.tourmap_warning_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the started activity is read.
        Behind.idle(10);
        assertEquals(MapsActivity.class.getName(), shadowOf(tourMap).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppState.firstRun);

        Behind.idle(100);
        // The maps update dialog is raised while a frame is drawn, so the flag is set before the
        // frame.
        AppState.mapsUpdateAvailable = true;
        draw(Behind.mapView(tourMap));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tourMap.getString(R.string.tourmap_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Behind.idle(10);
        assertEquals(MapsActivity.class.getName(), shadowOf(tourMap).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppState.mapsUpdateAvailable);
    }

    /** J4: keys and buttons zoom, a drag keeps the touched point under the finger, two fingers
     *  zoom and turn, the compass turns back to north. */
    @Test
    public void keysButtonsAndFingersMoveTheMap()
    {
        TourMap tourMap = Behind.startMap();
        NavMapView view = Behind.mapView(tourMap);
        Resources res = tourMap.getResources();
        AppState.followGps = false;
        AppState.mapAngle = 0;
        AppState.zoom = 3;
        draw(view);
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;

        // DPAD down zooms out a level, animated over the next frames
        tourMap.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // Up to 100 frames; the loop stops as soon as the animation reaches level 4.
        for (int i = 0; i < 100 && AppState.zoom != 4; i++)
            draw(view);
        assertEquals(4, AppState.zoom, 0);

        double[] anchor = new double[2];
        // This is the point under the centre before the drag. After a drag of 100 px right and
        // down it must lie 100 px right and down, within 1 px.
        TMEngine.Dev2Geo(cx, cy, anchor);
        double lat = AppState.mapX, lon = AppState.mapY;
        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        for (int i = 1; i <= 5; i++)
            touch(view, MotionEvent.ACTION_MOVE, cx + 20 * i, cy + 20 * i);
        touch(view, MotionEvent.ACTION_UP, cx + 100, cy + 100);
        // A drag right and down raises mapX and lowers mapY.
        assertTrue(AppState.mapX > lat && AppState.mapY < lon);
        int[] point = new int[2];
        TMEngine.Geo2Dev(anchor[0], anchor[1], point);
        assertEquals(cx + 100, point[0], 1);
        assertEquals(cy + 100, point[1], 1);

        // Holding zoom-in (above zoom-out, above the bottom-right corner) zooms a level per 400 ms
        int zoomInY = view.getHeight() - height(res, R.drawable.navibottomright) - height(res, R.drawable.zoomout) - height(res, R.drawable.zoomin) / 2;
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() - 10, zoomInY);
        // After 750 ms and then 400 ms held, the zoom ends one level in, from 4 to 3.
        Behind.idle(750);
        Behind.idle(400);
        draw(view);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() - 10, zoomInY);
        assertEquals(3, AppState.zoom, 0);

        // Two fingers spread from 100 to 212 px and turned 45 degrees clockwise
        touch(view, MotionEvent.ACTION_DOWN, cx - 50, cy);
        // The second finger goes down as pointer index 1, set in the action's pointer index bits.
        touch2(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 50, cy, cx + 50, cy);
        touch2(view, MotionEvent.ACTION_MOVE, cx - 75, cy - 75, cx + 75, cy + 75);
        touch2(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 75, cy - 75, cx + 75, cy + 75);
        touch(view, MotionEvent.ACTION_UP, cx - 75, cy - 75);
        // The spread goes from 100 px to 150·√2 ≈ 212 px, a ratio of about 2.12, which must give
        // 1.1 levels. The line between the fingers turns from level to 45 degrees.
        assertEquals(3 - 1.1, AppState.zoom, 1e-9);
        assertEquals(45, AppState.mapAngle, 1);

        // Holding the compass (above the bottom-left corner) turns the map back to north
        int compassY = view.getHeight() - height(res, R.drawable.navibottomleft) - height(res, R.drawable.compass) / 2;
        touch(view, MotionEvent.ACTION_DOWN, 10, compassY);
        Behind.idle(750);
        touch(view, MotionEvent.ACTION_UP, 10, compassY);
        // Up to 200 frames for the turn back to reach exactly 0.
        for (int i = 0; i < 200 && AppState.mapAngle != 0; i++)
            draw(view);
        assertEquals(0, AppState.mapAngle, 0);
    }

    /** J5: GPS fixes move the position, the map only while following; the status bar names the
     *  street, the map marks the position; a network fix (Robolectric's network provider is off,
     *  so it is handed over directly) waits for 30 s without GPS. */
    @Test
    public void fixesMoveThePositionAndTheFollowedMap() throws Exception
    {
        TourMap tourMap = Behind.startMap();
        NavMapView view = Behind.mapView(tourMap);
        AppState.followGps = false;
        AppState.routeRequested = false;
        // Times of earlier fixes and starts are cleared before the first fix.
        AppState.lastLocationTime = 0;
        AppState.navigationStartTime = 0;
        draw(view);
        double mapLat = AppState.mapX;
        LocationManager lm = (LocationManager) tourMap.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 59.5700, 30.1300));
        Behind.idle(10);
        assertEquals(59.5700, AppState.offsetX, 1e-9);
        assertEquals(30.1300, AppState.offsetY, 1e-9);
        // Without following, the fix moves only the position, never the map centre.
        assertEquals(mapLat, AppState.mapX, 0);

        AppState.followGps = true;
        // fix() stamps wall time, so the fixes are spaced by real sleeps.
        Thread.sleep(600);
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 59.5650, 30.1250));
        Behind.idle(10);
        assertEquals(59.5650, AppState.offsetX, 1e-9);
        assertEquals(59.5650, AppState.mapX, 1e-6);
        assertEquals(30.1250, AppState.mapY, 1e-6);
        assertEquals("Prospekt 25 Oktyabrya", AppState.currentStreet);
        assertEquals("Gatchina", AppState.locationInfo);
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        int[] mark = new int[2];
        TMEngine.Geo2Dev(59.5650, 30.1250, mark);
        // The pixel 3 px right and below the marked point is compared. The mask drops alpha and
        // the low bits of each colour, so small rounding in the bitmap does not matter.
        assertEquals(TMEngine.GetColor("POSITION") & 0xF8FCF8, frame.getPixel(mark[0] + 3, mark[1] + 3) & 0xF8FCF8);

        Thread.sleep(600);
        tourMap.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 59.5600, 30.1200));
        // A network fix shortly after a GPS fix leaves the position where it was.
        assertEquals(59.5650, AppState.offsetX, 1e-9);
        // Moving the last fix 31 s back passes the 30 s limit, so the same network fix is then
        // taken.
        AppState.lastLocationTime -= 31000;
        tourMap.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 59.5600, 30.1200));
        assertEquals(59.5600, AppState.offsetX, 1e-9);
    }

    /** J6 (and issue 5's info by tap): a tap on an object opens its bubble, a tap on the bubble's top its info screen. */
    @Test
    public void tapOnAnObjectOpensItsBubbleAndTheBubbleItsInfo()
    {
        TourMap tourMap = Behind.startMap();
        NavMapView view = Behind.mapView(tourMap);
        AppState.followGps = false;
        AppState.mapAngle = 0;
        AppState.zoom = 3;
        // No bubble may be open before the tap.
        AppState.infoLines = null;
        AppState.mapX = 59.5650;
        AppState.mapY = 30.1080;
        draw(view);
        int[] palace = new int[2];
        TMEngine.Geo2Dev(59.5636, 30.1073, palace);
        touch(view, MotionEvent.ACTION_DOWN, palace[0], palace[1]);
        touch(view, MotionEvent.ACTION_UP, palace[0], palace[1]);
        assertEquals("Gatchina Palace", AppState.infoLines[0]);

        // The bubble stands above the object: its button row is its lowest 1.2 bar heights
        draw(view);
        // Example: density 1 and scaleFactor 1.5 give 1 × 1.5 × 5.333 = 8 px.
        int pad = (int) (tourMap.getResources().getDisplayMetrics().density * AppState.scaleFactor * 5.333333333333333d);
        // Two pads and 1.6 bar heights above the object is 0.4 bar heights above the button row,
        // within the bubble's top.
        int top = palace[1] - 2 * pad - (int) (1.6 * height(tourMap.getResources(), R.drawable.navibottom));
        touch(view, MotionEvent.ACTION_DOWN, palace[0], top);
        touch(view, MotionEvent.ACTION_UP, palace[0], top);
        assertEquals(InfoActivity.class.getName(), shadowOf(tourMap).getNextStartedActivity().getComponent().getClassName());
    }

    /** J26: the demo drive feeds a fix each second along its way, on the demo map. */
    @Test
    public void demoDriveMovesThePositionByItself() throws Exception
    {
        // AppState is static, so demo mode is set before the start and reset in finally for the
        // tests that follow.
        AppState.demoMode = true;
        try
        {
            NavMapView view = Behind.mapView(Behind.startMap());
            AppState.gpsOnMap = false;
            AppState.followGps = true;
            draw(view);
            AppState.lastLocationTime = 0;
            Behind.idle(1000);
            // After 1 s the first demo fix lies at the start of the way.
            assertEquals(59.81491, AppState.offsetX, 1e-9);
            Thread.sleep(600);
            Behind.idle(1000);
            // One second later the position has moved 1/500 of +0.09277 and −0.00521 from the
            // start.
            assertEquals(59.81491 + 0.09277 / 500, AppState.offsetX, 1e-9);
            assertEquals(30.32376 - 0.00521 / 500, AppState.offsetY, 1e-9);
            assertTrue(AppState.gpsOnMap);
            assertEquals("Pulkovskoye shosse", AppState.currentStreet);
        }
        finally
        {
            AppState.demoMode = false;
        }
    }

    /** J27: map position, zoom and the route target are saved when the activity goes; on the next
     *  start they are loaded and the route to the target is made again. */
    @Test
    public void positionZoomAndRouteTargetComeBackAfterRecreateAndRestart() throws Exception
    {
        Context context = Behind.prepare();
        AppState.initialized = true;
        ActivityController<TourMap> controller = Robolectric.buildActivity(TourMap.class).setup();
        AppState.followGps = false;
        AppState.offsetX = 59.5650;
        AppState.offsetY = 30.1200;
        AppState.mapX = 59.5700;
        AppState.mapY = 30.1150;
        AppState.zoom = 5;
        AppState.routeActive = true;
        AppState.destX = 59.5694;
        AppState.destY = 30.1262;

        // Recreate keeps the process and its statics; the new view must centre on the saved mapX
        // and mapY.
        controller.recreate();
        NavMapView view = Behind.mapView(controller.get());
        draw(view);
        // The route worker has to finish before the view's geometry is read.
        finishRouting(view);
        double[] centre = new double[2];
        TMEngine.Dev2Geo(view.getWidth() / 2, view.getHeight() / 2, centre);
        assertEquals(59.5700, centre[0], 1e-6);
        assertEquals(30.1150, centre[1], 1e-6);

        // A new process: statics and the engine's route are gone, the settings are loaded again
        controller.pause().stop();
        // The state a new process would not have is zeroed and the engine's route dropped. The
        // settings store is reset before loading, so the values asserted next can only come from
        // what was saved.
        AppState.mapX = AppState.mapY = AppState.zoom = AppState.destX = AppState.destY = 0;
        AppState.routeActive = false;
        TMEngine.CancelClearRoute(true);
        SettingsActivity.resetSettingsStore();
        SettingsActivity.loadSettings(context, true);
        assertEquals(59.5700, AppState.mapX, 1e-5);
        assertEquals(30.1150, AppState.mapY, 1e-5);
        assertEquals(5, AppState.zoom, 0);
        assertEquals(59.5694, AppState.destX, 1e-5);
        assertEquals(30.1262, AppState.destY, 1e-5);

        // A fresh activity has to make the route again from the loaded target alone.
        view = Behind.mapView(Robolectric.buildActivity(TourMap.class).setup().get());
        draw(view);
        finishRouting(view);
        assertTrue(AppState.routeActive);
    }

    /**
     * Robolectric lays the window out but does not draw it: one frame of the view. Each bitmap
     * drawn takes 1 ms of the paused clock, as drawing takes time on a device; the view's
     * animations step by the frame time it measures.
     */
    private static void draw(View view)
    {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888))
        {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
            {
                SystemClock.sleep(1);
                super.drawBitmap(bitmap, left, top, paint);
            }
        });
    }

    /** Waits for the route worker, then lets the main looper take its result. */
    private static void finishRouting(NavMapView view) throws InterruptedException
    {
        Behind.waitFor(() -> !view.isRouting());
        Behind.idle(10);
    }

    private static int height(Resources res, int drawable)
    {
        // The height of the decoded bitmap, after the resources' density scaling.
        return BitmapFactory.decodeResource(res, drawable).getHeight();
    }

    private static Location fix(String provider, double lat, double lon)
    {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void touch(View view, int action, int x, int y)
    {
        long now = SystemClock.uptimeMillis();
        // Down and up events carry the same down and event time, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void touch2(View view, int action, int x1, int y1, int x2, int y2)
    {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        coords[0].x = x1;
        coords[0].y = y1;
        coords[1].x = x2;
        coords[1].y = y2;
        long now = SystemClock.uptimeMillis();
        // Two pointers with ids 0 and 1, from the touchscreen source.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
