/*
 * Declares the Java entry points of a native library and shared static arrays that are passed to
 * it. The static block loads the library when the class is first used. If loading fails,
 * libraryLoaded stays false and calling any native method raises UnsatisfiedLinkError. Every
 * caller shares these arrays, so two calls that write the same one overwrite each other's results.
 */
package ru.ralvivio.tourmap;

public class TMEngine
{
    /**
     * These are fixed buffers of 2, 2 and 4 doubles, allocated once for the whole program.
     */
    public static double[] geoPoint = new double[2];
    public static double[] zoomLimits = new double[2];
    public static double[] mapRect = new double[4];

	/**
	 * Array parameters hand Java arrays to native code, which can read and write their elements in
	 * place. The length each call needs is decided on the native side.
	 */
	public native static int Version();	
	public native static boolean Initialize(int consts, int width, int height, String locale, String rtl);
	public native static void Close();
	public native static boolean LoadAutoZoom(String model);
	public native static int LoadColorScheme(String scheme);
	public native static void SetJamsData(byte[] xml, int length);
	public native static int SetDynamicEvent(String type, String data, double latitude, double longitude);
	public native static String GetDynamicEvent();
	/**
	 * Writes the device coordinates into xy, so xy must hold at least two elements, as
	 * screenPoint does.
	 */
	public native static void Geo2Dev(double latitude, double longitude, int[] xy);
	public native static void Geo2Dev3D(double latitude, double longitude, int[] xy);
	public native static void Dev2Geo(int x, int y, double[] ll);
	public native static void Dev3D2Geo(int x, int y, double[] ll);
	public native static void CancelClearRoute(boolean cancel);
	public native static void GetZoomIndexLimits(double[] limits);
	public native static void SetMapPosition(double latitude, double longitude, double autoZoomIndex);
	public native static double GetAutoZoomIndex(double x, double y, boolean apply);
	public native static void Set3DPitch(double pitch);
	public native static boolean LoadMap(String fileName, boolean flag);
	public native static boolean CheckMapFile(String fileName);
	public native static String GetMapsPolyList(double minLat, double maxLat, double minLng, double maxLng, int level);
	public native static void CloseMaps();
	public native static void SetTurnLanesSignPosition(int x, int y);
	public native static String GetFindResult(int index, double[] ll);
	public native static int TrafficLimitation(double[] latLon, int type);
	public native static double SetGPSPosition(double latitude, double longitude, double speed, boolean hasBearing, double bearing, double accuracy);
	public native static String GetGPSInfo(int[] info, double[] data);
	public native static double CalculateRoute(double latitude, double longitude, double[] latitudes, double[] longitudes, int count, double expectedTime, int flags);
	public native static double GetRouteOverview(double[] ll);
	public native static double GetGPSNextTurn(double[] ll, int[] pixels, int width, int height);
	public native static String GetGPSNextTurnStreetName();
	public native static String GetGPSRouteInfo(int[] options);
	public native static void SetMetricUnits(boolean metric);
	public native static String GetNearestCity(double latitude, double longitude);
	public native static int AddMapMarker(int index, double latitude, double longitude);
	public native static int GetReviewsCount(String id, double latitude, double longitude);
	public native static int FindNearestObjects(String objectsAndText, double latitude, double longitude);
	public native static int GetColor(String colorName);
	public native static int GetSkySize();
	public native static void SetVisibleObjects(int level);
	public native static int GetDayNightTimeInterval(double latitude, double longitude);
	public native static int DrawMap(Object bitmap, int width, int height, int refreshFlags, int drawFlags, double sizeMargin);
	public native static boolean GetVisibleMapInfo(int[] hints);
	public native static void AddMapPassword(String password);
	public native static String GetInfo(int x, int y, int[] intData, double[] doubleData);
	public native static boolean LoadObjects(String fileName);
	public native static int GetLicenseID(String postfix);
	public native static int GetObjectsVersion();
	public native static int GetObjectImage(String image, int[] pixels, int size);
	public native static int FindStreetsAndObjects(String name, String city, int limit);
	public native static String GetCitiesList(String name, int limit);	
	public native static int FindStreetObjectList(int index);
	public native static String GetObjectTypesList();
	public native static String GetTextInfo(String name, String city);
	public native static String GetMapInfo(int[] mapInfo, double[] mapRect, double[] middlePoint, int[] options);
    public native static int GetMoveData(int[] data);

	public native static void SetDrivingMode(int mode);
	
	/**
	 * These are shared int buffers of 6, 1, 5 and 2 elements. screenPoint has exactly the two
	 * elements that Geo2Dev needs.
	 */
	public static int[] mapInfo = new int[6];
	public static int[] visibleMapInfo = new int[1];
	public static int[] intInfo = new int[5];
	public static int[] screenPoint = new int[2];

	public static boolean libraryLoaded = false;

	/**
	 * Runs once, during class initialization; Android resolves the name "tourmap" to
	 * libtourmap.so. Only UnsatisfiedLinkError is caught. Any other error thrown while loading
	 * fails class initialization instead.
	 */
	static 
	{
		try
		{
			System.loadLibrary("tourmap");
			libraryLoaded = true;
		}
		catch(UnsatisfiedLinkError ex) { }
	}
}
