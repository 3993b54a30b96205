package ru.ralvivio.tourmap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import mapservice.MapService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test support: prepares the app behind the licence, with the steps and in the order of
 * TourMap.runStartupChecks but for its licence part and the engine's Initialize; the engine
 * stand-in refuses every key, so no test passes the licence itself.
 */
final class Behind
{
    static MapService service;
    /** The sounds that the sound thread opened, in order: no media plays here, so it opens each and goes on. */
    static final List<DataSource> opened = Collections.synchronizedList(new ArrayList<>());

    /**
     * Storage, raw data files, settings, colour scheme and the installed maps, in a state as fresh
     * as a new process's: the statics that earlier tests of this sandbox leave are set back.
     */
    static Context prepare()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The system has reported a network to the app's callback, which Robolectric forgets
        // between tests while the app registers it once a process.
        setStatic(NetworkState.class, "connected", true);
        setStatic(MapsActivity.class, "lastMaps", null);
        AppState.initialized = false;
        AppState.followGps = false;
        AppState.routeRequested = false;
        AppState.simulationActive = false;
        AppState.lastLocationTime = 0;
        AppState.soundQueueSize = 0;
        AppState.infoLines = null;
        AppState.mapsUpdateAvailable = false;
        TMEngine.CancelClearRoute(true);
        TMEngine.GetMoveData(new int[TMEngine.GetMoveData(null)]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deleteTree(new File("data"));
        SettingsActivity.resetSettingsStore();
        AppState.systemLocale = DeviceUtils.getLocale(context);
        AppState.appLocale = new Locale(context.getString(R.string.tourmap_ui_language));
        opened.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return null;
        });
        SettingsActivity.loadSettings(context, true);
        MapDataManager.refreshResources(context, true);
        TourMap.applyFirstRunChoices();
        MapDataManager.loadSettings();
        TourMap.clampScale();
        AppState.licenseId = TMEngine.GetLicenseID(AppState.storagePath);
        TMEngine.SetMetricUnits(AppState.metricUnits);
        // What the engine's Initialize loads with the key it accepts
        TMEngine.LoadObjects("Objects.txt");
        MapDataManager.loadAutoZoom();
        Robolectric.buildActivity(TourMap.class).get().startSoundThread();
        TMEngine.CloseMaps();
        AppState.routeSegments.clear();
        TourMap.openMaps();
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

    /** How often the sound thread has opened a raw sound, once it has taken every queued sound. */
    static int played(int sound) throws InterruptedException
    {
        waitFor(() -> AppState.soundQueueSize == 0 && AppState.soundThread.getState() == Thread.State.TIMED_WAITING);
        return Collections.frequency(opened, raw(sound));
    }

    static DataSource raw(int sound)
    {
        return DataSource.toDataSource("android.resource://ru.ralvivio.tourmap/" + sound);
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
