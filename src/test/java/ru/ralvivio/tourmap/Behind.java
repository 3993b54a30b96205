package ru.ralvivio.tourmap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import mapservice.MapService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test support: prepares the app behind the licence, the way TourMap.runStartupChecks does after
 * its licence part, with the app's own methods; the engine stand-in refuses every key, so no test
 * passes the licence itself.
 */
final class Behind
{
    static MapService service;

    /**
     * Storage, raw data files, settings, colour scheme and the installed maps, in a state as fresh
     * as a new process's: the statics that earlier tests of this sandbox leave are set back.
     */
    static Context prepare()
    {
        Context context = RuntimeEnvironment.getApplication();
        setStatic(MapDataManager.class, "voiceCount", 2);
        // The system has reported a network to the app's callback, which Robolectric forgets
        // between tests while the app registers it once a process.
        setStatic(NetworkState.class, "connected", true);
        AppState.initialized = false;
        AppState.followGps = false;
        AppState.hasGpsFix = false;
        AppState.simulationActive = false;
        AppState.lastLocationTime = 0;
        AppState.soundQueueSize = 0;
        AppState.infoLines = null;
        AppState.mapsUpdateAvailable = false;
        AppState.languageId = -1;
        AppState.alternativeIndex = -1;
        TMEngine.CancelClearRoute(true);
        TMEngine.GetMoveData(new int[TMEngine.GetMoveData(null)]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deleteTree(new File("data"));
        SettingsActivity.resetSettingsStore();
        AppState.systemLocale = DeviceUtils.getLocale(context);
        AppState.appLocale = new Locale(context.getString(R.string.tourmap_ui_language));
        SettingsActivity.loadSettings(context, true);
        MapDataManager.refreshResources(context, true);
        MapDataManager.loadSettings();
        AppState.licenseId = TMEngine.GetLicenseID(AppState.storagePath);
        TMEngine.SetMetricUnits(AppState.showScale);
        // What the engine's Initialize loads with the key it accepts
        TMEngine.LoadObjects("Objects.txt");
        MapDataManager.loadAutoZoom();
        MapDataManager.applyColorScheme(AppState.selectedSegment);
        TMEngine.CloseMaps();
        AppState.routeSegments.clear();
        MapDataManager.refreshMapList();
        if (MapsActivity.findMapAt(AppState.mapX, AppState.mapY) == null && AppState.routeSegments.size() > 0)
        {
            AppState.mapX = AppState.routeSegments.get(0).latitude;
            AppState.mapY = AppState.routeSegments.get(0).longitude;
        }
        MapsActivity.hasMapAt(AppState.mapX, AppState.mapY);
        return context;
    }

    /** TourMap as after a successful start: the map screen. */
    static TourMap startMap()
    {
        prepare();
        AppState.initialized = true;
        TourMap tourMap = Robolectric.buildActivity(TourMap.class).setup().get();
        idle(200);
        return tourMap;
    }

    /** The map service replacement, reached through the JVM's proxy settings. */
    static MapService service() throws Exception
    {
        if (service == null)
        {
            File data = new File("target/mapservice-test");
            deleteTree(data);
            service = MapService.start(data);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(service.port()));
        return service;
    }

    static void setStatic(Class<?> type, String name, Object value)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static NavMapView mapView(TourMap tourMap)
    {
        return (NavMapView) ((ViewGroup) tourMap.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Polls a worker thread's result, for 20 s at the most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
            Thread.sleep(50);
    }

    static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void deleteTree(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }
}
