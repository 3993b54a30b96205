/*
 * Holds the program's shared state as static fields of one class, so all classes in the package
 * read and write the same values. The values are set when the class is first used. None of the
 * fields is volatile or guarded by a lock, so code that uses them from more than one thread, such
 * as the sound thread stored here, has to arrange its own ordering.
 */
package ru.ralvivio.tourmap;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Глобальное состояние приложения.
 */
class AppState
{
	/**
	 * The file names start as empty strings, not null. routePointsData, trafficData and searchCity
	 * start as null instead, so the two groups need different empty checks.
	 */
	public static String mapFileName = "";
	public static String routeFileName = "";
	public static String objectsFileName = "";
	public static boolean routeCalculated = false;
	public static int zoomLevel = 0;
	public static float scaleFactor = 1.0f;
	public static String lastError = "";
	/**
	 * All six timestamps are longs that start at 1, not 0.
	 */
	public static long mapListCheckTime=1L, speedCamCheckTime=1L, mapsPolyCheckTime=1L, textInfoCheckTime=1L, jamsCheckTime=1L, eventsCheckTime=1L;
	public static String downloadedFiles = "";

	/**
	 * Both arrays have a fixed 50 slots, and every slot starts as null. Code that fills them must
	 * stay within 50 entries and must skip null slots.
	 */
	public static NamedIcon[] objectCache = new NamedIcon[50];
	public static RecentPosition[] recentPositions = new RecentPosition[50];
	public static boolean carMode = true;

	public static int routeOptions = 2;
	public static String routePointsData = null;
	/**
	 * pathX and pathY are parallel arrays: index i of both describes one point. pathCount, not the
	 * array length, says how many leading slots are in use, so it must stay between 0 and 10.
	 */
	public static double[] pathX = new double[10];
	public static double[] pathY = new double[10];
	static int pathCount = 0;
	public static String trafficData = null;
	/**
	 * This is the same scheme as the path arrays, with a third parallel array for the type and
	 * room for 100 entries. vertexCount gives the number of slots in use.
	 */
	public static double[] vertexX = new double[100];
	public static double[] vertexY = new double[100];
	public static int[] vertexType = new int[100];
	static int vertexCount = 0;
	public static String searchCity = null;

	/**
	 * Unlike objectCache, this array starts as null, so readers must check for null before reading
	 * its length.
	 */
	public static NamedIcon[] mapObjects = null;
	public static int infoType = 0;
	public static int infoTitleLines = 0;
	public static double infoX = 0.0;
	public static double infoY = 0.0;
	public static int infoFade = 0;
	public static boolean refreshInfo = false;
	public static String storagePath = null;
	public static String routeFrom = null;
	public static String routeTo = null;
	public static String viaName = null;
	public static String statusText = null;
	/**
	 * Both lists are created once, here, and start empty. ArrayList has no locking, so they must
	 * not be changed from two threads at once.
	 */
	public static ArrayList<MapEntry> routeSegments = new ArrayList<MapEntry>();
	public static ArrayList<MapEntry> pendingSegments = new ArrayList<MapEntry>();
	public static MapEntry followedMap = null;
	public static MapEntry previousSegment = null;
	public static String[] segmentNames = null;
	/**
	 * selectedSegment, alternativeIndex, selectedObjectIndex and languageId start at -1. That
	 * value is outside any array index, so code must test for -1 before using one of them as an
	 * index.
	 */
	public static int selectedSegment = -1;
	public static boolean eventsLoaded = false;
	public static boolean monochrome = false;
	public static String[] alternativeNames = null;
	public static int alternativeIndex = -1;
	public static int selectedLanguage = 0;
	public static int mapListCheckDays = 3;
	public static int speedCamCheckDays = 5;
	public static String selectedObjectName;
	public static int tripDistance;
	public static int tripTime, tripMaxSpeed;
	public static boolean objectSelected;
	public static double lastObjectLatitude;
	public static double lastObjectLongitude;
	public static String lastObjectName;
	public static String lastObjectCity;
	public static String lastObjectAddress;
	public static String lastObjectDescription;
	public static String lastObjectText = "";
	public static ArrayList<Announcement> historyItems = new ArrayList<Announcement>();
	public static String commentObjectName;
	public static double commentObjectLatitude = 0.0;
	public static double commentObjectLongitude = 0.0;
	public static Announcement historyCurrent = null;
	public static int textInfoVersion = 0;
	public static String mapPages;
	public static String mapDuplicates;
	public static String textInfoMessage;
	/**
	 * soundThread starts as null while soundThreadRunning starts as true. soundQueue holds at most
	 * 10 ints, and soundQueueSize counts the leading slots in use.
	 */
	public static Thread soundThread = null;
	public static boolean soundThreadRunning = true;
	public static int[] soundQueue = new int[10];
	public static int soundQueueSize = 0;
	public static int stepTotal = 0;

	public static double destX;
	public static double destY;

	/**
	 * Both locales capture the default locale once, when the class loads. textCollator is built
	 * from that same default at that moment, so assigning a new appLocale later does not change
	 * how the collator sorts.
	 */
	public static Locale systemLocale = Locale.getDefault();
	public static Locale appLocale = Locale.getDefault();
	public static Collator textCollator = Collator.getInstance();
	public static boolean isRtl = false;
	public static boolean gpsEnabled = true;
	public static boolean isDebugBuild = false;
	public static String searchText = "";

	public static boolean routeActive;
	public static int routeStatus;
	public static boolean navigating;
	public static String streetName = "";
	public static String cityName = "";
	public static String placeName = "";
	public static int remainingDistance;
	public static double turnDistance;

	public static boolean soundEnabled;
	public static boolean voiceEnabled;

	public static String nextStreet = "";

	public static int tileX;
	public static int tileY;
	public static String licensedVersion = "";

	public static boolean resetFlatView;
	public static boolean autoNight;
	public static boolean autoZoom = true;
	public static boolean metricUnits = true;
	public static boolean backgroundMode;
	public static boolean speedCamSound = true;
	public static boolean speedLimitSound = true;
	public static boolean roadEventSound = true;
	static int visibleObjects = 1;
	static int overSpeedIndex;
	public static int screenDpi = 160;
	public static float densityScale = 1.0f;
	public static float textScale = 4.5f;
	public static int screenWidth;
	public static int screenHeight;

	public static int touchMode;

	public static String shareText;
	public static int adCounter;
	public static String mapPasswords;
	public static String adUnitId = "ca-app-pub-0000000000000000/0000000000";

	public static boolean restrictedLicense;

	public static int mapsPolyCheckDays = 30;
	public static int textInfoCheckDays = 10;
	public static int moveDataInterval = 6;
	public static int eventsInterval = 10;

	public static int dayNightMode;
	public static int dayNightInterval;
	public static String[] infoLines;
	public static int languageId = -1;

	public static boolean routeRequested;

	public static boolean userRoute;
	public static boolean autoRotate;
	public static boolean downloadFinished;
	public static boolean recalcOnDeviation;
	public static boolean reloadObjects;
	public static boolean mapsPolyUpdated;
	public static boolean reloadTextInfo;
	public static boolean mapListLoaded;
	public static boolean speakTurns;
	public static boolean speakDistances;
	public static boolean nightMode;
	public static boolean eventsRefresh;
	public static boolean messagePending;
	public static boolean jamsLoaded;
	public static boolean firstRun = true;
	public static boolean routeRecording;
	public static boolean isPaused;
	public static boolean fullScreen;
	public static int viewMode = 2;
	public static double pitch = 1.0;
	public static boolean showDebug;
	public static boolean showMapHints = true;
	public static boolean flatView;
	public static boolean zooming;
	public static String appDirectory = "";

	public static long startTime;

	public static int frameId;

	public static long frameCounter = 1L;
	public static double mapX, mapY, mapAngle, zoom;
	public static boolean simulationActive;

	public static boolean followGps = true;

	public static int pendingCount;
	public static long downloadBytes;
	public static long uploadBytes;
	public static long totalBytes;

	public static double offsetX;
	public static double offsetY;
	public static double gpsAltitude;
	public static double bearing;
	public static double speed;
	public static double currentSpeed;
	public static long lastUpdateTime;
	public static boolean isFullscreen = true;
	public static double altitude;

	public static int selectedObjectIndex = -1;

	public static boolean isDownloading;
	public static boolean isRunning;
	public static boolean mapDirty;

	public static double speedLimit;
	public static float fontScale = 1.0f;
	public static String pendingMapNames = "";
	public static long lastObjectTime;
	/**
	 * -1 until the start-up checks begin; 0 while they run, then the string id of their result.
	 */
	public static int initResult = -1;
	/**
	 * 0 means no ad is shown; 1 (the initial value) means none has loaded yet.
	 */
	public static long adLoadedTime = 1L;
	/**
	 * The fields in these grouped declarations get Java's defaults: 0, 0.0 or false.
	 */
	public static long initStartTime, lastLocationTime, lastFixTime, navigationStartTime;
	public static int gpsStatus, systemUiMode, licenseId, currentAltitude, motionTime, overSpeedCount;
	public static int rerouteCounter, rerouteFailures, restoreRouteState;
	public static boolean initialized, inForeground, exitInBackground, fullScreenActive, gpsOnMap, gpsDisabled;
	public static boolean mapsUpdateAvailable, hasBearing, demoMode, flatViewTemporary, silentReroute;
	public static boolean speedCamera, speedCameraWarned, dynamicEventWarned, routeBuilt, routeGuidance;
	public static double pendingDestX, pendingDestY, snappedX, snappedY, previousTargetLatitude, previousTargetLongitude;
	/**
	 * These strings start as empty strings, while routeMode and objectDistances below start as
	 * null.
	 */
	public static String dynamicEvent = "", arrivalText = "", routeDistanceText = "", turnDistanceText = "";
	public static String currentStreet = "", locationInfo = "", productInfo = "";
	public static String routeMode = null;
	public static double[] objectDistances = null;
}
