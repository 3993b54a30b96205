/*
 * Runs the app's main screen: on the first creation it shows a splash screen, optionally with an
 * ad, and runs the startup work on a worker thread. That work reads settings, obtains or renews
 * the license over the network, initializes TMEngine, opens the maps and starts any background
 * updates that are due. A handler message 1, re-posted every 100 ms, polls AppState.initResult
 * until the result is ready and the ad display time has passed, then either creates the NavMapView
 * or shows a fatal error. Once running, it filters GPS and network fixes, passes them to the map
 * view and adds them to the trip computer counters. It tracks one current AlertDialog and its
 * message id so the dialog can be shown again after recreation, and it plays voice prompts through
 * a ten-slot queue drained by a sound thread or through text to speech. Most state is shared
 * through static AppState fields, and an exit request ends with the process being killed in
 * onDestroy.
 */
package ru.ralvivio.tourmap;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Registers itself directly with LocationManager as the listener. onMessage receives the what == 1
 * polling messages posted through the static handler.
 */
public class TourMap extends Activity implements LocationListener, MessageListener {
    /**
     * Despite its name, this is used as a display time: the splash stays up at least this long
     * from AppState.initStartTime when an ad is involved, and a loaded ad stays visible this long
     * after loading.
     */
    final private long gpsTimeoutMs = 7500;
    final private long networkTimeoutMs = 7500;
    /**
     * Set just before finish() when the user really leaves. onDestroy tests it to close the engine
     * and kill the process, so a plain recreation such as rotation does not end the process.
     */
    private boolean exitRequested = false;
    /**
     * True between onResume and onPause. isActive() returns it, and onLocationChanged passes its
     * negation to the map view.
     */
    private boolean resumed = false;
    /**
     * True when the stored licensed version differs from the current version name. It is passed to
     * MapDataManager.refreshResources and triggers the license update request in runStartupChecks.
     */
    private boolean licenseChanged = false;
    private NavMapView mapView = null;
    /**
     * The one dialog this activity tracks. showDialogById, confirmRoute and showMapsUpdateDialog
     * do nothing while it is showing, and onDestroy dismisses it.
     */
    private AlertDialog dialog = null;
    /**
     * True from the moment the restore-route dialog is created until one of its buttons or cancel
     * runs. onDestroy uses it to put back the previous target if the activity dies with that
     * dialog open.
     */
    private boolean restoringRoute = false;
    /**
     * Resource id of the current dialog, saved under "alertDialogMessage" and passed back to
     * showDialogById after recreation. A value of -1 means there is nothing to restore;
     * confirmRoute sets -1 so its dialog is not recreated.
     */
    private int dialogMessageId = -1;
    /**
     * Thin gradient lines drawn above and below the ad. They stay invisible until onAdLoaded makes
     * them visible.
     */
    private View splashTopLine = null;
    private View splashBottomLine = null;
    private AdView adView = null;

    /**
     * A fix is handled only when more than 500 ms have passed since the last processed one. The
     * GPS status upgrade above that check still runs for every fix.
     */
    final private long minLocationIntervalMs = 500;
    /**
     * A non-network fix arriving within 2 s of the last processed fix raises gpsStatus from 0 to
     * 1.
     */
    final private long locationWarmupMs = 2000;
    /**
     * While gpsStatus is 1, a network fix arriving more than 15 s after the last processed fix
     * drops gpsStatus back to 0.
     */
    final private long networkSwitchMs = 15000;
    /**
     * Network fixes are processed only when at least 30 s have passed since the last processed
     * fix, so GPS fixes win whenever they arrive more often.
     */
    final private long gpsFallbackMs = 30000;
    /**
     * In car mode, once navigation has run for more than 90 s, network fixes are ignored unless no
     * fix has been processed for 90 s.
     */
    final private long forceUpdateMs = 90000;
    /**
     * GPS bearings are dropped when the reported accuracy radius is 45 m or more.
     */
    final private float bearingAccuracyLimit = 45.0f;
    /**
     * Previous GPS position used for the trip distance. Starting at 0,0 makes the first distance
     * thousands of kilometres, which the 100 m check rejects.
     */
    private double lastLatitude = 0.0;
    private double lastLongitude = 0.0;
    /**
     * One-element output array for Location.distanceBetween. It is reused on every fix instead of
     * being allocated each time.
     */
    private float distanceBuffer[] = new float[1];
    /**
     * True until the first startLocationUpdates call, which is the only call that checks for
     * disabled GPS and seeds the position from the last known location. Granting the location
     * permission sets it true again.
     */
    private boolean firstFixPending = true;
    /**
     * Static, so the GPS-disabled dialog from startLocationUpdates appears at most once per
     * process. It is cleared the first time that check runs.
     */
    private static boolean gpsWarningShown = true;
    /**
     * Not reassigned in this class. While true, location updates follow onResume and onPause, and
     * the branches in markForeground and stopLocationWhenBackground that test its negation do not
     * run.
     */
    private static boolean keepLocationOnPause = true;
    /**
     * Guards startLocationUpdates and stopLocationUpdates so the listener is not registered twice
     * or removed when it is not registered.
     */
    private boolean locationActive = false;
    /**
     * A second Back press within 2 s of the armed one exits.
     */
    final private long doubleBackWindowMs = 2000;
    private long lastBackPressTime = 0;
    /**
     * Matched in onRequestPermissionsResult to recognise the location permission request made in
     * initMapView.
     */
    final private int permissionRequestCode = 4490;
    final private int initialMode = 1;

    final private int maxRouteWaypoints = 100;
    final private int maxLines = 10;
    final private int maxLogEntries = 1000;
    /**
     * Static so the polling chain survives activity recreation during startup. onCreate replaces
     * it with a handler for the new instance, and onDestroy removes pending message 1.
     */
    private static WeakHandler<TourMap> handler;
    /**
     * Set in onCreate and cleared at the end of onDestroy. The static location helpers reach the
     * live activity through it and do nothing while it is null.
     */
    private static Activity activeInstance = null;

    public static Activity getActiveInstance() {
        return activeInstance;
    }

    /**
     * Fatal dialog: it cannot be cancelled, and OK sets exitRequested before finishing, so
     * onDestroy ends the process. Any exception, for example from a window that is already gone,
     * is swallowed and no dialog appears.
     */
    private void showErrorDialog(int resourceId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setIcon(R.drawable.tourmap);
            builder.setTitle(R.string.tourmap_title);
            builder.setMessage(resourceId);

            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    exitRequested = true;
                    finish();
                }
            });

            dialog = builder.create();
            dialog.show();

            // The message TextView exists only after show(), so link detection and centring come
            // after it.
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                Linkify.addLinks(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                message.setMovementMethod(LinkMovementMethod.getInstance());
                message.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the startup worker thread, since it blocks on network fetches and sleeps. A reply
     * counts as success when it has 16 characters, 17 characters ending in '-', or is the literal
     * "Server Error". On success it stores oldLicense in AppState.licensedVersion and the reply in
     * AppState.shareText.
     */
    private boolean activateLicense(String oldLicense, String type) {
        String url = "http://www.navservice.example/service.php?SERVICE_KEY&license=LICENSE_KEY&deviceid="
                + Integer.toString(AppState.licenseId);
        // An empty device info string, which buildDeviceInfo returns on any exception, leaves the
        // info parameter off the URL.
        String info = buildDeviceInfo(oldLicense, type);
        if (info.length() > 0)
            url += "&info=" + info;

        // Try to activate license 4 times
        String license = null;

        // Each null reply is followed by a 5 s sleep, including after the fourth attempt, so a
        // server that never answers costs four fetches plus 20 s. An interrupt only skips the rest
        // of that sleep.
        for (int attempt = 0; attempt < 4; attempt++) {
            try {
                license = RemoteLoader.fetchText(url);
                if (license != null)
                    break;

                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
            }
        }

        // A 17-character reply whose last character is '-' marks the license as restricted and is
        // cut to its first 16 characters. The check below then accepts it.
        if (license != null && license.length() == 17 && license.charAt(16) == '-') {
            AppState.restrictedLicense = true;
            license = license.substring(0, 16);
        }

        // The "Server Error" reply is accepted as success and stored in shareText, so the callers
        // can tell it apart and return msg_oldversion.
        if (license != null && (license.length() == 16 || license.equals("Server Error"))) {
            AppState.licensedVersion = oldLicense;
            AppState.shareText = license;
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Joins old license, brand and device, product info, screen size, OS release, system language
     * and the optional type with '/'. Each character below 256 becomes two uppercase hex digits
     * after an XOR with 0xa7; higher characters are dropped. Any exception yields "".
     */
    private String buildDeviceInfo(String oldLicense, String type) {
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = dm.widthPixels, height = dm.heightPixels;

            // Building device info
            String info = oldLicense + "/" + Build.BRAND + " " + Build.DEVICE + "/" + AppState.productInfo + "/" + width + "x" + height + "/" + Build.VERSION.RELEASE + "/" + AppState.systemLocale.getLanguage();

            // Adding update type
            if (type != null && type.length() > 0)
                info = info + "/" + type;

            // Converting to hexadecimal string
            String hex = "";
            int len = info.length();
            char ch;

            for (int i = 0; i < len; ++i) {
                ch = info.charAt(i);
                // The XOR keeps the value within 0..0xff, and OR 0x100 forces three hex digits so
                // substring(1) always leaves two. For example, '0' (0x30) ^ 0xa7 = 0x97, then
                // 0x197 gives "197", then "97".
                if (ch < 256)
                    hex += Integer.toHexString(ch ^ 0xa7 | 0x100).substring(1).toUpperCase(AppState.systemLocale);
            }

            return (hex);

        } catch (Exception e) {
            return ("");
        }

    }

    /*
     *  The choices of a first start, after the settings and resources are read: the voice by the
     *  interface language, text to speech when it speaks it, the units by country
     */
    static void applyFirstRunChoices() {
        // Does nothing unless this is the first run, so later starts keep the user's choices.
        if (AppState.firstRun) {
            // Checking user interface language
            String userLanguage = AppState.appLocale.getLanguage();
            String systemLanguage = AppState.systemLocale.getLanguage();
            String systemCountry = AppState.systemLocale.getCountry();

            // Any UI language other than ru, unless the system language is be, switches
            // selectedLanguage to 1 and saves it.
            if (!userLanguage.equalsIgnoreCase("ru") && !systemLanguage.equalsIgnoreCase("be")) {
                AppState.selectedLanguage = 1;

                SettingsActivity.saveSettings();
            }

            // Checking text to speech language
            if (SettingsActivity.isTtsSupported() && AppState.languageId != -1) {
                if (TextToSpeechHelper.isLanguageAvailable(AppState.appLocale)) {
                    AppState.selectedLanguage = AppState.languageId;

                    SettingsActivity.saveSettings();
                }
            }

            // Checking measurement units
            AppState.metricUnits = MapDataManager.isCountryAllowed(systemCountry);
        }
    }

    /*
     *  Keeps the scale factor of Settings.txt within 0.5 to 2 and applies it to the screen density
     */
    static void clampScale() {
        // Checking application scale factor
        if (AppState.scaleFactor < 0.5f) {
            AppState.scaleFactor = 0.5f;
        }

        if (AppState.scaleFactor > 2.0f) {
            AppState.scaleFactor = 2.0f;
        }

        // screenDpi is multiplied in place, so this must run once per startup; a second call would
        // scale it again.
        AppState.screenDpi = (int) (AppState.screenDpi * AppState.scaleFactor);
    }

    /*
     *  After the engine starts: the colour scheme (Light on a first start), the maps, the map to
     *  show, and the saved route points and traffic limits
     */
    static void openMaps() {
        // Choosing default colour scheme
        if (AppState.firstRun) {
            // First run only: the light scheme index is stored and saved, so the next line applies
            // it.
            AppState.selectedSegment = MapDataManager.getLightColorIndex();
            SettingsActivity.saveState();
        }

        // Loading colour scheme
        MapDataManager.applyColorScheme(AppState.selectedSegment);

        // Building map list
        MapDataManager.refreshMapList();

        // Seeking for default map
        if (MapsActivity.findMapAt(AppState.mapX, AppState.mapY) == null) {
            // When no map covers the stored map centre, the centre moves to the first enabled
            // route segment's coordinates. If no segment is enabled, the centre stays where it
            // was.
            if (AppState.routeSegments.size() > 0) {
                for (int i = 0; i < AppState.routeSegments.size(); ++i) {
                    if (AppState.routeSegments.get(i).enabled) {
                        AppState.mapX = AppState.routeSegments.get(i).latitude;
                        AppState.mapY = AppState.routeSegments.get(i).longitude;
                        break;
                    }
                }
            }
        }
        // Seeking for map that belongs to location
        if (MapsActivity.findMapAt(AppState.offsetX, AppState.offsetY) == null) {
            // A last location outside every map turns off GPS following and the GPS marker on the
            // map.
            AppState.followGps = false;
            AppState.gpsOnMap = false;
        }

        // Centering map
        MapsActivity.hasMapAt(AppState.mapX, AppState.mapY);

        // Both coordinates must be nonzero for a saved destination to request a route, so a target
        // lying exactly on the equator or the prime meridian is treated as none.
        if (AppState.destX != 0.0 && AppState.destY != 0.0)
            AppState.routeRequested = true;

        // Loading saved points
        SettingsActivity.restoreRoutePoints();

        // Loading route templates
        SettingsActivity.restoreTrafficLimits();
    }

    /*
     *  Returns resource identifier for splash screen initialization error
     *  or R.string.msg_tourmap if initialization succeeded
     */
    private int runStartupChecks() {
        // Verifying installation
        if (!SettingsActivity.loadSettings(getApplicationContext(), true)) {
            // Runs on the worker thread started in onCreate. The returned id goes to
            // AppState.initResult, which onMessage polls, and the first failing step decides the
            // error.
            return (R.string.msg_critialerror);

        } else {
            // Incrementing startup counter
            AppState.dayNightMode += 1;

        }

        // Getting application version
        String version = AppVersion.getVersionName(this, false);

        // The version name is kept in AppState.appDirectory and compared with the stored licensed
        // version.
        AppState.appDirectory = version;
        licenseChanged = !AppState.licensedVersion.equals(version);

        // Initialize map data manager
        MapDataManager.refreshResources(this, licenseChanged);

        applyFirstRunChoices();

        // Checking external storage or return error if it is not accessible
        if (AppState.storagePath == null || AppState.routeTo == null || AppState.routeTo == null)
            return (R.string.msg_insertsdcard);

            // Storage is accessible
        else {
            // Reading Settings.txt (scale, map passwords) from the data folder
            MapDataManager.loadSettings();

            // Called after MapDataManager.loadSettings because the scale factor it clamps comes
            // from Settings.txt.
            clampScale();

            // Example: screenDpi 320 and fontScale 1.2 give (int) 384.0 * 21 / 20 = 403. On a
            // large screen the next step makes it 403 * 21 / 20 = 423.
            int variableCacheSize = (int) (AppState.screenDpi * AppState.fontScale) * 21 / 20;

            // Increasing variable cache size for big screens
            if (SettingsActivity.isLargeScreen()) {
                variableCacheSize = (variableCacheSize * 21) / 20;
            }

            // Reading license identifier
            MapDataManager.writeHashFile(AppState.storagePath + ".Serial");
            // The .Serial file is written under the storage path before TMEngine.GetLicenseID
            // reads from that same path.
            AppState.licenseId = TMEngine.GetLicenseID(AppState.storagePath);

            // Checking if license exists
            if (AppState.shareText.length() == 0) {
                if (!activateLicense(version, ""))
                    return (R.string.msg_licenseerror);
                else if (AppState.shareText.equals("Server Error"))
                    return (R.string.msg_oldversion);

            } else {
                // Updating license if necessary
                if (licenseChanged && RemoteLoader.hasNetwork(this))
                    activateLicense(version, "update " + AppState.licensedVersion); // Try to update license
            }

            // Getting amount of available RAM
            int availableMemoryInMb = 0;

            // Holds ActivityManager availMem capped at Integer.MAX_VALUE. It stays 0 if the
            // service is null, because MemoryInfo then keeps its default, or if anything throws.
            try {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                ActivityManager memService = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

                if (memService != null)
                    memService.getMemoryInfo(memInfo);

                if (memInfo.availMem > Integer.MAX_VALUE)
                    availableMemoryInMb = Integer.MAX_VALUE;
                else
                    availableMemoryInMb = (int) memInfo.availMem;
            } catch (Exception e) {
            }

            // Setting measurements system to engine
            TMEngine.SetMetricUnits(AppState.metricUnits);
            // The engine receives 1 when carMode is off and 0 when it is on.
            TMEngine.SetDrivingMode(!AppState.carMode ? 1 : 0);
            // Initializing engine or return error if initialization failed
            if (!TMEngine.Initialize(availableMemoryInMb,
                    variableCacheSize,
                    AppState.touchMode,
                    AppState.shareText,
                    AppState.storagePath + "TourMap.bin")) {
                // Trying to restore license first
                if (!activateLicense(version, ""))
                    return (R.string.msg_licenseerror);
                else {
                    if (AppState.shareText.equals("Server Error"))
                        return (R.string.msg_oldversion);
                    else if (!TMEngine.Initialize(availableMemoryInMb,
                            variableCacheSize,
                            AppState.touchMode,
                            AppState.shareText,
                            AppState.storagePath + "TourMap.bin")) {
                        return (R.string.msg_initlerror);

                    }
                }
            }

            // Adding map passwords
            if (AppState.mapPasswords != null && AppState.mapPasswords.length() > 0) {
                // Entries are separated by ';'. Java's split drops trailing empty entries but
                // keeps empty ones between separators.
                String passwords[] = AppState.mapPasswords.split(";");

                for (String password : passwords)
                    TMEngine.AddMapPassword(password);
            }

            // Loading auto zoom table
            MapDataManager.loadAutoZoom();

            // Starting sound thread
            startSoundThread();

            // Opening maps needs the engine, so it comes after TMEngine.Initialize and the map
            // passwords.
            openMaps();

            // Handling incoming intents
            try {
                // A "geo" extra on the launching intent hands its parameters to
                // StartActivity.openGeoLink. Any failure is ignored so startup still succeeds.
                Intent intent = getIntent();

                if (intent != null) {
                    // Checking "geo" type links
                    String geoParams = intent.getStringExtra("geo");

                    // Starting maps activity if geo params present
                    if (geoParams != null && geoParams.length() > 0)
                        StartActivity.openGeoLink(this, geoParams);

                }
            } catch (Exception e) {
            }

            // Checking if incomplete map update is to be continued
            if (!AppState.firstRun && AppState.routeSegments.size() == 1) {
                // A later start whose only route segment is the demo map counts as a first run
                // again. This brings back the non-cancelable maps dialog and skips the update
                // checks below.
                if (AppState.routeSegments.get(0).fileName.equalsIgnoreCase(MapDataManager.getDemoMapName()))
                    AppState.firstRun = true;

            }

            // Starting the background updates that are due
            if (!AppState.firstRun) {
                // A started map list update returns at once, so the speed camera, MAPSPOLY and
                // TEXTINFO checks wait for a later start.
                if (checkMapListUpdate())
                    return (R.string.msg_tourmap);

                checkSpeedCamUpdate();
                checkMapsPolyUpdate();
            }

            // The TEXTINFO check runs on first starts as well.
            checkTextInfoUpdate();

            // No more updates to start, engine initialization succeeded
            return (R.string.msg_tourmap);
        }
    }

    /**
     * Runs on the UI thread, either from onMessage after startup succeeds or from onCreate on a
     * recreation. It swaps the splash screen and ad for the map view.
     */
    private void initMapView() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Releasing advertisement if required
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        // Creating map view
        mapView = new NavMapView(this);
        setContentView(mapView);

        mapView.setLongClickable(false);
        mapView.requestFocus();

        // Applying full screen mode
        updateRouteIndicator();

        // Checking if maps update is available
        showMapsUpdateDialog();

        // Subscribe to location updates only when app is in forefront
        if (AppState.inForeground)
            startLocationUpdates();

        // Checking if location permission should be requested
        try {
            // The permission is requested only during the first startup, on SDK 23 and later. The
            // answer arrives in onRequestPermissionsResult.
            if (!AppState.initialized && SettingsActivity.isSdkAtLeast23())
                PermissionHelper.requestLocationPermission(this, permissionRequestCode);
        } catch (Exception e) {
        }

        // Done initializing, assigning map view
        AppState.initialized = true;
    }

    /**
     * Does nothing if updates are already active. Both providers are registered with a minimum
     * time and distance of 0, so all throttling happens in onLocationChanged.
     */
    private void startLocationUpdates() {
        if (locationActive)
            return;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the first call, with GPS switched off, marks GPS unavailable (status -1) and stops
        // following. The warning appears once per process, and only on devices reporting a GPS
        // feature (assumed present below SDK 8).
        if (firstFixPending && lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (gpsWarningShown) {
                gpsWarningShown = false;

                if (SettingsActivity.isSdkAtLeast8() ? GpsSupport.hasGpsFeature(this) : true)
                    showDialogById(R.string.msg_gpsdisabled);

            }

            AppState.gpsStatus = -1;
            AppState.followGps = false;
        }

        try {
            if (lm != null) {
                // With a restricted license neither provider is registered, so no fixes arrive.
                if (!AppState.restrictedLicense && lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

                if (!AppState.restrictedLicense && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

                // Getting last known location
                if (firstFixPending) {
                    Location gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    Location lastLocation = null;

                    // The newer last-known fix wins, and a tie goes to GPS. For example, GPS at
                    // time 1000 and network at 1000 pick GPS; network at 1001 picks network.
                    if (gpsLocation != null &&
                            (networkLocation == null || networkLocation.getTime() <= gpsLocation.getTime()))
                        lastLocation = gpsLocation;
                    else
                        lastLocation = networkLocation;

                    // Centering map over last known location if it is available
                    if (lastLocation != null) {
                        AppState.offsetX = lastLocation.getLatitude();
                        AppState.offsetY = lastLocation.getLongitude();
                    }
                }
            }
        } catch (Exception e) {
        }

        // Marked active even if registration threw, for example without permission. A granted
        // permission clears it so that registration can happen again.
        locationActive = true;
        firstFixPending = false;
    }

    /**
     * Does nothing unless updates are active.
     */
    private void stopLocationUpdates() {
        if (!locationActive)
            return;

        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (lm != null)
                lm.removeUpdates(this);

            // Only when updates are not kept across pauses does a GPS status of 1 fall back to 0.
            if (!keepLocationOnPause && AppState.gpsStatus == 1)
                AppState.gpsStatus = 0;
        } catch (Exception e) {
        }

        locationActive = false;
    }

    /**
     * Builds the splash ad and loads it. adLoadedTime becomes the load time on success and 0 on
     * failure, and onMessage uses it to decide how long the splash stays. Any exception restores
     * the plain splash layout and sets adLoadedTime to 0.
     */
    private void setupAdView() {
        try {
            if (SettingsActivity.isAdViewSupported()) {
                adView = new AdView(this);
                adView.setAdSize(AdSize.g);
                adView.setAdUnitId(AppState.adUnitId);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        try {
                            splashTopLine.setVisibility(View.VISIBLE);
                            splashBottomLine.setVisibility(View.VISIBLE);
                            AppState.adLoadedTime = System.currentTimeMillis();
                        } catch (Exception e) {
                            AppState.adLoadedTime = 0;
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        AppState.adLoadedTime = 0;
                    }
                });

                AdRequest request = new AdRequest.Builder().build();

                adView.loadAd(request);

                float density = getResources().getDisplayMetrics().density;
                // Lines are one pixel per whole density unit, at least 1. For example, density
                // 0.75 gives 1, 2.0 gives 2 and 2.625 gives 2.
                int heightInPixels = density < 1.0f ? 1 : (int) density;

                splashTopLine = new View(this);
                splashTopLine.setBackgroundResource(R.xml.line_gradient);

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, heightInPixels);
                splashTopLine.setLayoutParams(params);
                splashTopLine.setVisibility(View.INVISIBLE);

                splashBottomLine = new View(this);
                splashBottomLine.setBackgroundResource(R.xml.line_gradient);

                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, heightInPixels);
                splashBottomLine.setLayoutParams(params);
                splashBottomLine.setVisibility(View.INVISIBLE);

                // The layout comes from the splash content that onCreate set just before calling
                // this method.
                final LinearLayout layout = findViewById(R.id.layout_splash);

                if (layout != null) {
                    layout.addView(splashTopLine);
                    layout.addView(adView);
                    layout.addView(splashBottomLine);

                    setContentView(layout);
                }

            }
        } catch (Exception e) {
            // Reapplies the splash layout in case the exception happened after the content had
            // been changed.
            setContentView(R.layout.splash);

            AppState.adLoadedTime = 0;

        }

    }

    /**
     * Applies AppState.fullScreen to the map view and records the result in systemUiMode: 3 for
     * immersive mode, 2 for the full-screen window flag, 0 otherwise. Leaving full screen is
     * undone only when fullScreenActive shows it was applied. With no map view, systemUiMode stays
     * 0.
     */
    private void updateRouteIndicator() {
        AppState.systemUiMode = 0;

        if (mapView != null) {
            boolean defaultMode = false;

            if (SettingsActivity.isImmersiveModeSupported() && SystemUiHelper.hasNavigationBar(this)) {
                if (AppState.fullScreen) {
                    SystemUiHelper.enableImmersiveMode(mapView);

                    AppState.systemUiMode = 3;
                    AppState.fullScreenActive = true;
                } else {
                    if (AppState.fullScreenActive) {
                        SystemUiHelper.setStableLayout(mapView);

                        AppState.fullScreenActive = false;
                    }

                }
            } else
                defaultMode = true;

            if (defaultMode) {
                if (AppState.fullScreen) {
                    DeviceUtils.setFullscreen(this, true);

                    AppState.systemUiMode = 2;
                    AppState.fullScreenActive = true;
                } else {
                    if (AppState.fullScreenActive) {
                        DeviceUtils.setFullscreen(this, false);

                        AppState.fullScreenActive = false;
                    }

                }
            }
        }
    }

    /**
     * A stored time of 0 disables the check. Once the current time passes it, the next time
     * becomes now plus mapListCheckDays and is saved before ActionActivity starts with action 7.
     * For example, 7 days and noon of day 10 give noon of day 17.
     */
    private boolean checkMapListUpdate() {
        boolean updateStarted = false;

        // Checking when the map list is due to be loaded
        if (RemoteLoader.hasNetwork(this) && AppState.mapListCheckTime != 0) {
            Calendar currentTime = GregorianCalendar.getInstance();

            if (currentTime.getTimeInMillis() > AppState.mapListCheckTime) {
                // Setting the next check time
                currentTime.add(Calendar.DAY_OF_YEAR, AppState.mapListCheckDays);
                AppState.mapListCheckTime = currentTime.getTimeInMillis();
                SettingsActivity.saveState();

                // Loading the map list in the background
                ActionActivity.start(this, 7);

                updateStarted = true;
            }
        }

        return (updateStarted);
    }

    /**
     * Same schedule as the map list check, using the speed camera fields and action 8.
     */
    private boolean checkSpeedCamUpdate() {
        // Checking when the SPEEDCAM file is due for an update
        boolean updateStarted = false;

        if (RemoteLoader.hasNetwork(this) && AppState.speedCamCheckTime != 0) {
            Calendar currentTime = GregorianCalendar.getInstance();

            if (currentTime.getTimeInMillis() > AppState.speedCamCheckTime) {
                // Setting the next check time
                currentTime.add(Calendar.DAY_OF_YEAR, AppState.speedCamCheckDays);
                AppState.speedCamCheckTime = currentTime.getTimeInMillis();
                SettingsActivity.saveState();

                // Updating the SPEEDCAM file
                ActionActivity.start(this, 8);

                updateStarted = true;
            }
        }

        return (updateStarted);
    }

    /**
     * Same schedule with action 9, but it also requires the map list check to be enabled
     * (nonzero).
     */
    private boolean checkMapsPolyUpdate() {
        // Checking when the MAPSPOLY file is due for an update
        boolean updateStarted = false;

        if (RemoteLoader.hasNetwork(this) && AppState.mapsPolyCheckTime != 0 && AppState.mapListCheckTime != 0) {
            Calendar currentTime = GregorianCalendar.getInstance();

            if (currentTime.getTimeInMillis() > AppState.mapsPolyCheckTime) {
                // Setting the next check time
                currentTime.add(Calendar.DAY_OF_YEAR, AppState.mapsPolyCheckDays);
                AppState.mapsPolyCheckTime = currentTime.getTimeInMillis();
                SettingsActivity.saveState();

                // Updating the MAPSPOLY file
                ActionActivity.start(this, 9);

                updateStarted = true;
            }
        }

        return (updateStarted);
    }

    /**
     * Same schedule with action 10.
     */
    private boolean checkTextInfoUpdate() {
        // Checking when the TEXTINFO file is due for an update
        boolean updateStarted = false;

        if (RemoteLoader.hasNetwork(this) && AppState.textInfoCheckTime != 0) {
            Calendar currentTime = GregorianCalendar.getInstance();

            if (currentTime.getTimeInMillis() > AppState.textInfoCheckTime) {
                // Setting the next check time
                currentTime.add(Calendar.DAY_OF_YEAR, AppState.textInfoCheckDays);
                AppState.textInfoCheckTime = currentTime.getTimeInMillis();
                SettingsActivity.saveState();

                // Updating the TEXTINFO file
                ActionActivity.start(this, 10);

                updateStarted = true;
            }
        }

        return (updateStarted);
    }


    /**
     * While a map download reports a status message, the user is asked first, and the dialog's OK
     * button calls finishApplication.
     */
    private void handleBackExit() {
        // Checking if map download in progress
        if (MapsActivity.getStatusMessage(this) != null)
            showDialogById(R.string.msg_mapsdownloadingexit);
        else
            finishApplication();
    }

    /**
     * When jams or events are enabled, the route counter is high enough, a network exists and the
     * engine reports move data of at least 12, action 11 is started and the task moves to the
     * back. A watcher thread then finishes the app after at most about 10 s unless onResume clears
     * exitInBackground first.
     */
    private void finishApplication() {
        // Showing exit action if allowed
        if ((AppState.jamsCheckTime != 0 || AppState.eventsCheckTime != 0)
                && SettingsActivity.isRouteCounterAboveThreshold()
                && RemoteLoader.hasNetwork(this)
                && TMEngine.GetMoveData(null) >= 12) {
            ActionActivity.start(this, 11);

            moveTaskToBack(true);

            // Waiting in background till action dialog shows up
            AppState.exitInBackground = true;

            Thread waitForResultsThread = new Thread() {
                public void run() {
                    try {
                        int i = 0;
                        // Waits one second at a time, up to 10 times, stopping early when
                        // speakDistances or exitInBackground becomes false.
                        while (i < 10 && AppState.speakDistances && AppState.exitInBackground) {
                            sleep(1000);
                            ++i;
                        }
                    } catch (Exception e) {
                    }

                    if (AppState.exitInBackground) {
                        exitRequested = true;
                        finish();
                    }
                }
            };

            waitForResultsThread.start();
        }

        // Actually finishing application
        if (!AppState.exitInBackground) {
            exitRequested = true;
            finish();
        }
    }

    /**
     * At most one sound thread exists per process, because AppState.soundThread is never cleared.
     * The thread checks the queue every 512 ms and plays the queued sounds one after another,
     * waiting for each to finish before the next.
     */
    void startSoundThread() {
        if (AppState.soundThread != null)
            return;

        // Creating background thread
        AppState.soundThread = new Thread() {
            public void run() {
                AppState.soundThreadRunning = true;

                while (AppState.soundThreadRunning) {
                    try {
                        while (AppState.soundQueueSize > 0 && AppState.soundThreadRunning) {
                            // queueSound(0) removes and returns the head of the queue, or 0 when
                            // the queue is empty or the thread is stopping.
                            int sound = queueSound(0);

                            if (sound > 0) {
                                // Loading sound, support for external storage resource is present
                                MediaPlayer mediaPlayer;

                                // A voice file from storage is preferred; otherwise the queued
                                // value is used as a raw resource id.
                                Uri uri = MapDataManager.getVoiceUri(sound);

                                if (uri != null)
                                    mediaPlayer = MediaPlayer.create(getApplicationContext(), uri);
                                else
                                    mediaPlayer = MediaPlayer.create(getApplicationContext(), sound);

                                // Playing sound
                                if (mediaPlayer != null) {
                                    mediaPlayer.start();

                                    // Polls every 16 ms until playback ends, then releases the
                                    // player so that only one player exists at a time.
                                    sleep(16);
                                    while (mediaPlayer.isPlaying())
                                        sleep(16);

                                    mediaPlayer.release();
                                    sleep(16);
                                }
                            }
                        }

                        sleep(512);
                    } catch (Exception e) {
                    }
                }
            }
        };

        AppState.soundThread.start();
    }

    // Adds a sound to the queue when sound > 0, otherwise takes the next queued sound
    private int queueSound(int sound) {
        synchronized (AppState.soundQueue) {
            if (AppState.soundThreadRunning) {
                if (sound > 0) {
                    if (AppState.soundQueueSize < 10) {
                        AppState.soundQueue[AppState.soundQueueSize] = sound;
                        AppState.soundQueueSize++;

                        return (sound);
                    } else
                        return (0);
                } else {
                    if (AppState.soundQueueSize > 0) {
                        sound = AppState.soundQueue[0];
                        --AppState.soundQueueSize;

                        // Shifts the remaining entries down by one so the head is always at index
                        // 0.
                        for (int i = 0; i < AppState.soundQueueSize; ++i)
                            AppState.soundQueue[i] = AppState.soundQueue[i + 1];

                        return (sound);
                    } else
                        return (0);
                }
            } else
                return (0);
        }
    }

    /**
     * Only clears the flag: the thread leaves its loops after the current sleep or playback, and
     * queueSound refuses new sounds.
     */
    private void stopSoundThread() {
        AppState.soundThreadRunning = false;
    }

    /**
     * OK records the confirmation by setting eventsCheckTime to 1 and saving the state. Cancel
     * changes nothing.
     */
    private void showDynamicEventsWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.dynamicevents_title);
        builder.setMessage(R.string.dynamicevents_warning);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppState.eventsCheckTime = 1;

                // Saving confirmation
                SettingsActivity.saveState();
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, null);

        // Updating current dialog
        dialogMessageId = R.string.dynamicevents_warning;

        // Showing dialog
        try {
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * OK exits even though a download is running; Cancel keeps the app open.
     */
    private void showMapDownloadExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.msg_mapsdownloadingexit);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finishApplication();
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, null);

        // Updating current dialog
        dialogMessageId = R.string.msg_mapsdownloadingexit;

        // Showing dialog
        try {
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * OK opens the maps update screen. Cancel, like dismissing the dialog, clears the stored
     * missing-maps status.
     */
    private void showRouteErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.msg_routefinderror_maps);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opening maps update menu
                try {
                    MapsActivity.prepareUpdate();

                    Intent i = new Intent(getApplicationContext(), MapsActivity.class);
                    startActivity(i);
                } catch (Exception e) {
                }
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Releasing route error status
                MapsActivity.setMissingMaps(null);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Releasing route error status
                MapsActivity.setMissingMaps(null);
            }
        });

        // Updating current dialog
        dialogMessageId = R.string.msg_routefinderror_maps;

        // Showing dialog
        try {
            dialog = builder.create();
            dialog.show();

            // The message view exists only after show(), so centring it comes last.
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null)
                message.setGravity(Gravity.CENTER);
        } catch (Exception e) {
        }

    }

    /**
     * Looks up the resource for the phrase in the selected language. Recorded sounds are queued
     * when TTS is off, unsupported, or the selected language is not the TTS language. Otherwise
     * the resource's string is spoken, unless that string is "PlaySound", in which case the
     * recording for language 0 is queued instead.
     */
    public void playSound(String text) {
        int sound = MapDataManager.findVoiceResource(text, AppState.selectedLanguage);
        if (sound > 0) {
            if (AppState.languageId == -1 || AppState.selectedLanguage != AppState.languageId || !SettingsActivity.isTtsSupported())
                queueSound(sound);
            else {
                String ttsText = getString(sound);

                if (ttsText.equals("PlaySound")) {
                    // Replacing TTS with second option from dictionary
                    sound = MapDataManager.findVoiceResource(text, 0);

                    if (sound > 0)
                        queueSound(sound);
                } else
                    TextToSpeechHelper.speak(ttsText, AppState.appLocale);

            }
        }
    }

    /**
     * A null array is ignored. Each phrase is passed to playSound in order, so the recordings
     * queue in sequence.
     */
    public void playSounds(String text[]) {
        if (text == null)
            return;

        for (int i = 0; i < text.length; ++i)
            playSound(text[i]);
    }

    public boolean isActive() {
        return resumed;
    }

    public void playClickSound() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audio != null)
            audio.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }


    /**
     * Returns false without doing anything while a tracked dialog is showing. Otherwise it
     * dispatches special ids to their builders and shows a plain OK dialog for any other string
     * id, using AppState.textInfoMessage as the text for msg_message.
     */
    public boolean showDialogById(int dialogId) {
        if (dialog != null && dialog.isShowing())
            return (false);
        else {
            // Showing trip computer
            if (dialogId == R.string.trip_computer) {
                showTripComputerDialog();

                return (true);
            }

            // Showing dynamic event type
            else if (dialogId == R.string.dynamicevents_title) {
                dialogMessageId = R.string.dynamicevents_title;

                // The DynamicEvents helpers may return null, and that null becomes this method's
                // false result.
                dialog = DynamicEvents.showEventTypeDialog(this, false, AppState.snappedX, AppState.snappedY);

                return (dialog != null);
            } else if (dialogId == R.string.dynamicevents_msg) {
                dialogMessageId = R.string.dynamicevents_msg;

                dialog = DynamicEvents.showMessageDialog(this);

                return (dialog != null);
            } else if (dialogId == R.string.dynamicevents_warning) {
                showDynamicEventsWarning();

                return (true);
            } else if (dialogId == R.string.msg_mapsdownloadingexit) {
                showMapDownloadExitDialog();

                return (true);
            } else if (dialogId == R.string.msg_routefinderror_maps) {
                showRouteErrorDialog();

                return (true);
            } else // Preparing dialog
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);

                // Setting dialog text
                if (dialogId != R.string.msg_message)
                    builder.setMessage(dialogId);
                else
                    builder.setMessage(AppState.textInfoMessage);

                // The null listener only dismisses the dialog.
                builder.setPositiveButton(R.string.btn_ok, null); // Dismissing dialog

                // Updating current dialog
                dialogMessageId = dialogId;

                try {
                    dialog = builder.create();
                    dialog.show();

                    TextView message = dialog.findViewById(android.R.id.message);

                    if (message != null) {
                        // Only the downloaded text message gets clickable links; the resource
                        // messages are just centred.
                        if (dialogId == R.string.msg_message) {
                            Linkify.addLinks(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                            message.setMovementMethod(LinkMovementMethod.getInstance());
                        }

                        message.setGravity(Gravity.CENTER);
                    }
                } catch (Exception e) {
                    return (false);
                }

                return (true);
            }
        }
    }

    /**
     * Asks whether to restore the previous route and returns false if another dialog is showing.
     * OK requests a route as a user route and redraws the map; Cancel or dismissing sets
     * restoreRouteState to 0.
     */
    public boolean confirmRoute() {
        if (dialog == null || !dialog.isShowing()) {
            // Preparing dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.msg_restoreroute);

            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppState.routeRequested = true;
                    AppState.userRoute = true;

                    if (mapView != null)
                        mapView.invalidate();

                    restoringRoute = false;
                }
            });

            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppState.restoreRouteState = 0;
                    restoringRoute = false;
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    AppState.restoreRouteState = 0;
                    restoringRoute = false;
                }
            });

            // Updating current dialog
            dialogMessageId = -1;

            // Showing dialog
            try {
                // Set before the dialog is shown, so onDestroy can put back the previous target if
                // the activity dies while the question is open.
                restoringRoute = true;

                dialog = builder.create();
                dialog.show();

                TextView message = dialog.findViewById(android.R.id.message);
                if (message != null)
                    message.setGravity(Gravity.CENTER);
            } catch (Exception e) {
            }

            return (true);
        } else
            return (false);
    }

    /**
     * Shows either the maps update offer or, on a first run, the warning text, unless another
     * dialog is showing. Every button and cancel path clears firstRun and mapsUpdateAvailable and
     * saves the settings, so the dialog does not return at the next start.
     */
    public void showMapsUpdateDialog() {
        try {
            // Checking if maps update/warning is currently shown to user
            if (dialog != null && dialog.isShowing())
                return;

            // Checking if it is required to show maps update dialog or shareware warning
            if (!AppState.firstRun && !AppState.mapsUpdateAvailable)
                return;

            // Checking if option Cancel should be enabled
            final boolean cancelable = !AppState.firstRun || AppState.routeSegments.size() > 1
                    || (AppState.routeSegments.size() == 1 && !AppState.routeSegments.get(0).fileName.equalsIgnoreCase(MapDataManager.getDemoMapName())) ? true
                    : false;

            // Preparing dialog
            TextView message = new TextView(this);
            // 8 dp of padding; for example, density 2.0 gives 16 px.
            int padding = (int) (8.0f * getResources().getDisplayMetrics().density);

            message.setPadding(padding, padding, padding, padding);
            message.setGravity(Gravity.CENTER);
            message.setMaxLines(Integer.MAX_VALUE);

            message.setText(AppState.mapsUpdateAvailable ? R.string.msg_mapsupdate : R.string.tourmap_warning_text);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be cancelled only on a first run whose single route segment is the
            // demo map, or with no segments. In that case there is no Cancel button and OK also
            // sets routeRecording.
            builder.setCancelable(cancelable);

            if (!AppState.mapsUpdateAvailable)
                builder.setIcon(R.drawable.tourmap);

            builder.setTitle(AppState.mapsUpdateAvailable ? R.string.tourmap_title : R.string.tourmap_warning_title);
            builder.setView(message);

            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Resetting maps flags
                    AppState.firstRun = false;
                    AppState.mapsUpdateAvailable = false;

                    // Saving changes
                    SettingsActivity.saveSettings();

                    if (!cancelable)
                        AppState.routeRecording = true;

                    // Showing maps update dialog
                    try {
                        Intent i = new Intent(getApplicationContext(), MapsActivity.class);
                        MapsActivity.prepareUpdate();

                        startActivity(i);
                    } catch (Exception e) {
                    }
                }
            });

            // Checking if option Cancel should be shown/enabled
            if (cancelable) {
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppState.firstRun = false;
                        AppState.mapsUpdateAvailable = false;

                        // Saving changes
                        SettingsActivity.saveSettings();
                    }
                });

                // Assigning OnCancel listener
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        AppState.firstRun = false;
                        AppState.mapsUpdateAvailable = false;

                        // Saving changes
                        SettingsActivity.saveSettings();
                    }
                });

            }

            // Showing dialog to user
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the trip computer as a dialog whose message is replaced by live values. Reset zeroes
     * distance, time and top speed and saves them.
     */
    private void showTripComputerDialog() {
        // Preparing OK and Reset buttons
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.trip_computer);
        builder.setMessage(R.string.trip_computer);

        builder.setPositiveButton(R.string.btn_ok, null); // Dismissing dialog

        builder.setNegativeButton(R.string.trip_computer_reset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Resetting trip computer values
                AppState.tripDistance = 0;
                AppState.tripTime = 0;
                AppState.tripMaxSpeed = 0;

                // Saving changes
                SettingsActivity.saveSettings();
            }
        });

        // Showing dialog
        dialogMessageId = R.string.trip_computer;

        try {
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }

        // Filling trip computer information
        updateTripComputerText();
    }

    /**
     * Refreshes the text only while the trip computer dialog is the one showing, so
     * onLocationChanged can call it on every GPS fix. Distances are stored as metres times 10, so
     * 12345 m becomes 123450, shown as the parts 12 and 34. Imperial units divide by 1.609344
     * (distance, speed) or 0.3048 (altitude) before formatting.
     */
    private void updateTripComputerText() {
        if (dialog != null && dialog.isShowing() && dialogMessageId == R.string.trip_computer) {
            try {
                // Getting text view
                TextView message = dialog.findViewById(android.R.id.message);

                if (message == null)
                    return;

                message.setGravity(Gravity.CENTER_VERTICAL);

                // Getting measurements units
                int kilometers = AppState.metricUnits ? AppState.tripDistance : (int) (AppState.tripDistance / 1.609344);
                // tripTime counts processed GPS fixes; the parts shown are count / 3600 and count
                // / 60 % 60. For example, 3725 gives 1 and 2.
                int period = AppState.tripTime;
                int topSpeed = AppState.metricUnits ? AppState.tripMaxSpeed : (int) (AppState.tripMaxSpeed / 1.609344);
                int topAltitude = AppState.metricUnits ? AppState.currentAltitude : (int) (AppState.currentAltitude / 0.3048);
                long totalTime = AppState.metricUnits ? AppState.lastObjectTime : (long) (AppState.lastObjectTime / 1.609344);

                // Filling trip computer dialog
                message.setText(String.format(AppState.systemLocale, getString(R.string.trip_computer_info),
                        kilometers / 10000,
                        kilometers / 100 % 100,
                        AppState.metricUnits ? getString(R.string.id_km) : getString(R.string.id_mile),
                        period / 3600,
                        period / 60 % 60,
                        topSpeed,
                        AppState.metricUnits ? getString(R.string.id_kmh) : getString(R.string.id_mph),
                        topAltitude,
                        AppState.metricUnits ? getString(R.string.id_m) : getString(R.string.id_foot),
                        (int) (totalTime / 10000),
                        AppState.metricUnits ? getString(R.string.id_km) : getString(R.string.id_mile)));

            } catch (Exception e) {

            }
        }
    }

    /**
     * Shown through the application context, and any failure is ignored.
     */
    public void showToast(int resourceId) {
        try {
            Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Polls message 1 every 100 ms until initResult is positive and the splash has been up long
     * enough. With an ad, it waits 7.5 s from the start of startup; once the ad has loaded, also
     * 7.5 s from that load. For example, a load at 3 s and startup done at 2 s show the map at
     * about 10.5 s. Without an ad (adLoadedTime 0), the map shows as soon as the result is ready.
     */
    @Override
    public void onMessage(Message msg) {
        if (msg.what == 1) {
            boolean showSplash = (AppState.adLoadedTime == 0 || System.currentTimeMillis() - AppState.initStartTime >= gpsTimeoutMs);

            // Keeping loaded advertisement visible for a while
            if (AppState.adLoadedTime > 1) {
                showSplash = showSplash && System.currentTimeMillis() - AppState.adLoadedTime >= gpsTimeoutMs;
            }

            // Checking if initialization completed
            if (AppState.initResult > 0 && showSplash) {
                // Checking initialization results
                if (AppState.initResult == R.string.msg_tourmap)
                    initMapView();
                else
                    // Showing initialization error
                    showErrorDialog(AppState.initResult);

            } else if (handler != null)
                handler.sendEmptyMessageDelayed(1, 100);
        }
    }

    /**
     * Request 13 reports a download result. Success either sets events to check now (1) when they
     * are already enabled, or shows the enabling warning; a null ActionActivity.result shows a
     * download error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 13) {
            // Showing dynamic events warning message
            if (ActionActivity.result != null) {
                // Showing dynamic events warning message
                if (AppState.eventsCheckTime != 0)
                    AppState.eventsCheckTime = 1;
                else
                    showDialogById(R.string.dynamicevents_warning);

            } else
                showDialogById(R.string.msg_downloaderror);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Intercepting method call and preparing window
        super.onCreate(savedInstanceState);
        // Set first, so the static location helpers can reach this instance even if startup stops
        // early below.
        activeInstance = this;

        // Registering callbacks
        if (SettingsActivity.isSdkAtLeast24())
            NetworkState.registerNetworkCallback(this);

        // Requesting action bar
        if (SettingsActivity.isSdkAtLeast11())
            ActionBarCompat.requestActionBar(this);

        // Screen must be always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must come before any setContentView call, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Checking if engine initialization failed
        if (!TMEngine.libraryLoaded) {
            // Without the native library nothing else can run, so only the fatal dialog is shown.
            showErrorDialog(R.string.msg_critialerror);

            return;
        }

        // Obtain current language
        try {
            // Getting current locale
            AppState.systemLocale = DeviceUtils.getLocale(this);
            AppState.appLocale = new Locale(getString(R.string.tourmap_ui_language));
        } catch (Exception e) {
            AppState.systemLocale = Locale.getDefault();
            AppState.appLocale = Locale.getDefault();
        }

        // Initializing application scale factor
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // Calculating using dots per inch values
            AppState.screenDpi = (int) (((metrics.xdpi + metrics.ydpi) * AppState.scaleFactor) / 2.0f);
            int defaultDpi = (int) (160.0f * metrics.density);

            // Using default values for incorrect DPI
            if (AppState.screenDpi <= (int) (0.75f * defaultDpi) || AppState.screenDpi >= (int) (1.33f * defaultDpi))
                AppState.screenDpi = defaultDpi;

            // Calculating screen diagonal
            AppState.textScale = (float) Math.sqrt(metrics.heightPixels * metrics.heightPixels
                    + metrics.widthPixels * metrics.widthPixels) / AppState.screenDpi;

            // Calculating map label scale, font scale is used
            if (metrics.density > 0.0f && metrics.scaledDensity > 0.0f) {
                float fontScale = metrics.scaledDensity / metrics.density;

                // Damps the user's font scale to a third of its change from 1, within 1.0 to 1.2.
                // For example, a system scale of 1.3 gives 1.2, 1.15 gives 1.1, and 0.85 gives
                // 1.0.
                fontScale = 1.0f + (fontScale - 1.0f) / 1.5f;
                if (fontScale < 1.0f)
                    fontScale = 1.0f;

                AppState.fontScale = fontScale > 1.2f ? 1.2f : fontScale;
            }
        } catch (Exception e) {
        }

        // Initializing text to speech engine
        if (SettingsActivity.isTtsSupported())
            TextToSpeechHelper.initTts(this);

        // Assigning handler so that it can display warning and error dialogs
        if (!AppState.initialized) {
            // Showing splash screen
            setContentView(R.layout.splash);

            // No network, or checkAdShown(false) returning true, rules out the ad, and the splash
            // then depends only on startup finishing.
            if (!RemoteLoader.hasNetwork(this) || SettingsActivity.checkAdShown(false))
                AppState.adLoadedTime = 0;

            if (AppState.adLoadedTime != 0)
                setupAdView();

            // A new handler per creation keeps the polling going for the current instance, even
            // when startup began in an earlier one.
            handler = new WeakHandler<TourMap>(this);
            handler.sendEmptyMessageDelayed(1, 100);

            // Checking if application initialization was completed
            if (AppState.initResult < 0) {
                // 0 marks startup as running, so a recreation during startup does not start a
                // second worker; a negative value means it has not started yet.
                AppState.initResult = 0;
                AppState.initStartTime = System.currentTimeMillis();

                // Performing map initialization
                try {
                    Thread thread = new Thread() {
                        public void run() {
                            // The worker only writes the result; all UI work happens later in
                            // onMessage on the main thread.
                            AppState.initResult = runStartupChecks();
                        }
                    };

                    thread.start();
                } catch (Exception e) {
                    // Thread creation failed, so startup is reported as a critical error through
                    // the same polling path.
                    AppState.initResult = R.string.msg_critialerror;
                }
            }
        } else {
            // Checking external storage
            if (!MapDataManager.isStorageAvailable())
                showErrorDialog(R.string.msg_insertsdcard);
            else {
                // Using last known location at startup
                if (AppState.destX != 0.0 && AppState.destY != 0.0)
                    AppState.routeRequested = true;

                initMapView();

                // Showing previous dialog if any
                if (savedInstanceState != null) {
                    // Getting previous dialog identifier
                    dialogMessageId = savedInstanceState.getInt("alertDialogMessage", -1);

                    // Showing previous dialog
                    if (dialogMessageId != -1)
                        showDialogById(dialogMessageId);

                }
            }
        }
    }

    /**
     * Waits for any routing in progress and forces the route to be redrawn later, releases the map
     * view and location listener, saves settings and state, and dismisses the dialog. When an exit
     * was requested, it also closes the engine and kills the process.
     */
    @Override
    public void onDestroy() {
        // Intercepting method call and releasing resources
        super.onDestroy();

        // Releasing advertisement
        if (adView != null)
            adView.destroy();

        // Releasing message handler
        if (handler != null)
            handler.removeMessages(1);

        if (AppState.initialized) {
            // Releasing map view to prevent memory leaks
            if (mapView != null) {
                if (mapView.isRouting()) {
                    // waitForRouting may change userRoute, so its value is kept and put back
                    // afterwards.
                    boolean autoZoom = AppState.userRoute;

                    mapView.waitForRouting();

                    AppState.userRoute = autoZoom;
                    AppState.routeRequested = true; // Forcing to show updated route
                }

                // Releasing resources
                mapView.dismissDialog();
                mapView.release();
                mapView = null;
            }

            // Unsubscribing from location updates
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (lm != null)
                    lm.removeUpdates(this);
            } catch (Exception e) {
            }

            // Saving changes
            SettingsActivity.saveSettings();
            SettingsActivity.saveState();
        }

        // Releasing visible dialog
        if (dialog != null) {
            // Returning saved location to original state
            if (restoringRoute && dialog.isShowing()) {
                // The route restore question was still open, so the destination goes back to the
                // previous target.
                AppState.destX = AppState.previousTargetLatitude;
                AppState.destY = AppState.previousTargetLongitude;
            }

            dialog.dismiss();
        }

        // An ad that had loaded counts as shown (adLoadedTime reset to 0) once the display time
        // since startup has passed.
        if (AppState.adLoadedTime > 1 && System.currentTimeMillis() - AppState.initStartTime > gpsTimeoutMs)
            AppState.adLoadedTime = 0;

        // Shutting down text to speech engine
        if (SettingsActivity.isTtsSupported())
            TextToSpeechHelper.shutdownTts();

        // Process exit: the sound thread is told to stop and the engine is closed before the
        // process kills itself. System.exit runs only if killProcess returns.
        if (exitRequested) {
            SettingsActivity.resetSettingsStore();

            // Stopping sound thread and closing engine
            AppState.exitInBackground = false;
            stopSoundThread();

            if (TMEngine.libraryLoaded)
                TMEngine.Close();

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        activeInstance = null;
    }

    /**
     * Keys are swallowed until startup finishes and while a route is being calculated. Search
     * opens search, Menu opens settings, and other keys go to the default handling. Back exits on
     * a second press within 2 s; otherwise it closes an open route panel, or shows a hint and arms
     * the 2 s window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!AppState.initialized || (mapView != null && mapView.isRouting()))
            return (true);

        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            try {
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
            } catch (Exception e) {
            }

            return (true);
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            try {
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
            } catch (Exception e) {
            }

            return (true);
        } else if (keyCode != KeyEvent.KEYCODE_BACK)
            return (super.onKeyDown(keyCode, event));
        else {
            // Performing application or current dialog finish
            if (System.currentTimeMillis() < lastBackPressTime + doubleBackWindowMs)
                handleBackExit();
            else if (AppState.infoLines != null && mapView != null && mapView.isInRoutePanel()) {
                // Closing route panel
                AppState.infoFade = -1;

                if (mapView != null)
                    mapView.invalidate();

                return (true);
            } else {
                showToast(R.string.msg_back);

                lastBackPressTime = System.currentTimeMillis();
            }
        }

        return (true);
    }

    /**
     * Filters fixes by provider and timing, then passes the accepted ones to the map view. GPS
     * fixes also update the trip computer, and the first fix that gives a position triggers jam
     * and event checks.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null)
            return;

        // Getting current time
        long currentTime = GregorianCalendar.getInstance().getTime().getTime();

        // Time can not go backwards, making sure that current location time is greater than previous
        if (currentTime < AppState.lastLocationTime)
            currentTime = AppState.lastLocationTime;

        // Updating GPS status within location warmup time
        if (AppState.gpsStatus == 0 && currentTime - AppState.lastLocationTime < locationWarmupMs
                && !location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            AppState.gpsStatus = 1;
        }

        // Decreasing update frequency
        if (currentTime - AppState.lastLocationTime > minLocationIntervalMs && AppState.initialized && !AppState.simulationActive) {
            // Switching to Wi-Fi and cellular network if GPS are not good enough
            if (AppState.gpsStatus == 1
                    && currentTime - AppState.lastLocationTime > networkSwitchMs
                    && location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
                AppState.gpsStatus = 0;

            // Processing network coordinates only if last location was obtained more than 30 seconds ago
            boolean processLocation = !location.getProvider().equals(LocationManager.NETWORK_PROVIDER)
                    || currentTime - AppState.lastLocationTime >= gpsFallbackMs;

            // Skipping network coordinates in car mode
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)
                    && AppState.carMode && currentTime - AppState.navigationStartTime > forceUpdateMs
                    && currentTime - AppState.lastLocationTime < forceUpdateMs) {
                processLocation = false;
            }

            if (processLocation) {
                // Updating last location analysis timestamp
                AppState.lastLocationTime = currentTime;

                // Updating navigation start timestamp
                if (AppState.navigationStartTime == 0)
                    AppState.navigationStartTime = currentTime;

                // Obtaining current location
                boolean hasBearing = location.hasBearing() && location.getSpeed() > 0;

                // It is ok to get inaccurate Wi-Fi bearing
                if (hasBearing
                        && !location.getProvider().equals(LocationManager.NETWORK_PROVIDER)
                        && location.hasAccuracy()
                        && location.getAccuracy() >= bearingAccuracyLimit)
                    hasBearing = false;

                // Read before the map view update so the check at the end can detect the moment a
                // position first becomes available.
                boolean hasGpsLocation = SettingsActivity.hasGpsPosition();

                // Handling new location
                if (mapView != null) {
                    // The last but one argument is true while routing, while a route is requested,
                    // or while the activity is paused.
                    mapView.onLocationUpdate(
                            location.getLatitude(),
                            location.getLongitude(),
                            location.getAltitude(),
                            hasBearing,
                            location.getBearing(),
                            location.getSpeed(),
                            mapView.isRouting() || AppState.routeRequested || !isActive(),
                            true);
                }

                // Updating trip computer
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && !AppState.simulationActive) {
                    // Updating current altitude
                    AppState.currentAltitude = (int) location.getAltitude();

                    // Updating current speed
                    int currentSpeed = (int) (location.getSpeed() * 3.6f + 0.5f);

                    if (location.getSpeed() > 0) {
                        // Calculating passed distance
                        Location.distanceBetween(location.getLatitude(),
                                location.getLongitude(),
                                lastLatitude,
                                lastLongitude,
                                distanceBuffer);

                        // Checking distance correctness using current speed, small drift is allowed
                        if (distanceBuffer[0] < 1.25f * location.getSpeed() || distanceBuffer[0] < 100) {
                            // Updating total trip distance
                            int centimeters = (int) (distanceBuffer[0] * 10);

                            // The metre distance times 10 is added to both the trip and total
                            // counters, so 12.3 m adds 123.
                            AppState.tripDistance += centimeters;
                            AppState.lastObjectTime += centimeters;

                            // Updating highest trip speed
                            if (currentSpeed > AppState.tripMaxSpeed)
                                AppState.tripMaxSpeed = currentSpeed;

                        }
                    }

                    // Updating previously obtained location
                    lastLatitude = location.getLatitude();
                    lastLongitude = location.getLongitude();

                    // Updating trip time
                    AppState.tripTime++;

                    // Updating car in motion time
                    if (currentSpeed > 5)
                        AppState.motionTime++;
                    updateTripComputerText();
                }

                // If location fix has just been obtained
                if (!hasGpsLocation && SettingsActivity.hasGpsPosition()) {
                    // Checks that are enabled (nonzero) are set to 1 so they run now that a
                    // position exists.
                    if (AppState.jamsCheckTime != 0)
                        AppState.jamsCheckTime = 1;

                    if (AppState.eventsCheckTime != 0)
                        AppState.eventsCheckTime = 1;
                }
            }
        }
    }

    /**
     * Closes the open maps, rebuilds the map list, recentres on the stored map position and marks
     * the map for redrawing.
     */
    @Override
    public void onLowMemory() {
        TMEngine.CloseMaps();
        MapDataManager.refreshMapList();

        // Returning to map to default position
        MapsActivity.hasMapAt(AppState.mapX, AppState.mapY);

        AppState.mapDirty = true;
    }

    /**
     * Marks the app as being in the background, stops location updates, pauses the ad and cancels
     * scheduled redraws before UI events are disabled.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Marking application as working in background
        markBackground();

        // Location updates may be turned off for driving mode
        if (keepLocationOnPause)
            stopLocationUpdates();

        // Pausing advertisement
        if (adView != null)
            adView.pause();

        // Resetting inactivity timer
        if (mapView != null)
            mapView.cancelRedraw();

        // Disabling processing of UI events
        resumed = false;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * An empty grantResults array throws on index 0 and is ignored. A grant clears locationActive
     * and firstFixPending so that registration and the last-known fix run again. A refusal marks
     * GPS unavailable and explains it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // Enabling GPS if permission was granted, otherwise assuming that GPS are not permitted
            try {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationActive = false;
                    firstFixPending = true;

                    if (AppState.inForeground)
                        startLocationUpdates();
                } else {
                    AppState.gpsStatus = -1;
                    AppState.followGps = false;
                    AppState.mapDirty = true;

                    showDialogById(R.string.msg_gpsdisabled);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Clearing exitInBackground cancels an exit started by finishApplication, so its watcher
     * thread does not finish the activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Marking application as working in forefront
        markForeground();

        // Location updates may be turned off for driving mode
        if (keepLocationOnPause && AppState.initialized)
            startLocationUpdates();

        // Resetting inactivity timer
        if (mapView != null)
            mapView.scheduleRedraw();

        // Resuming advertisement
        if (adView != null)
            adView.resume();

        AppState.exitInBackground = false;

        // Enabling processing of UI events
        resumed = true;
    }

    /**
     * Saves settings once startup has finished, and records the open dialog's id only while it is
     * actually showing.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving changes
        if (AppState.initialized) {
            SettingsActivity.saveSettings();
            SettingsActivity.saveState();
        }

        // Saving current dialog
        if (dialogMessageId != -1 && dialog != null && dialog.isShowing())
            outState.putInt("alertDialogMessage", dialogMessageId);

    }

    /**
     * Static, so other code can mark the background state without an instance.
     */
    public static void markBackground() {
        // Marking application as working in background
        AppState.inForeground = false;
    }

    /**
     * Restarts location updates here only when they are not tied to onResume, and only through the
     * live instance.
     */
    public static void markForeground() {
        // Marking application as working in forefront
        AppState.inForeground = true;

        // Restoring location updates
        if (!keepLocationOnPause && AppState.initialized) {
            Activity activeInstance = TourMap.getActiveInstance();

            if (activeInstance != null)
                ((TourMap) activeInstance).startLocationUpdates();

        }
    }

    /**
     * With background mode enabled, updates keep running. Otherwise they stop only when not kept
     * across pauses and the app is not in the foreground.
     */
    public static void stopLocationWhenBackground() {
        // Keeping location updates in background if requested
        if (AppState.backgroundMode)
            return;

        if (!keepLocationOnPause && !AppState.inForeground) {
            Activity activeInstance = TourMap.getActiveInstance();

            if (activeInstance != null)
                ((TourMap) activeInstance).stopLocationUpdates();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStop() {
        super.onStop();

        // onPause has already marked the app as being in the background before this runs.
        stopLocationWhenBackground();
    }

    /**
     * An exit request recorded elsewhere is acted on when the window focus changes. Gaining focus
     * with a map view reapplies the full-screen mode and redraws.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Exiting if requested
        if (SettingsActivity.consumeExitRequest()) {
            handleBackExit();
        } else {
            // Enabling full screen mode on focus
            if (hasFocus && mapView != null) {
                updateRouteIndicator();

                // Freeing memory
                System.gc();

                if (mapView != null)
                    mapView.invalidate();
            }
        }
    }

}
