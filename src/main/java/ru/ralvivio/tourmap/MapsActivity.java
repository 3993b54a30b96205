package ru.ralvivio.tourmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The maps screen: lists the installed maps (a row's check box enables or disables the map, a long
 * press shows it) and a row that opens the server's map list. It also keeps the map list
 * (AppState.routeSegments), the loaded map, and the map download that runs on a worker thread.
 * Result 1 asks the calling screen to close too.
 */
public class MapsActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String mapUrl = "http://www.mapservice.example/service.php?file=";
	private static final String tempSuffix = ".tmp";
	private static final String mapListFile = "maplist.txt";
	private static boolean openDownload = false;
	private static String pendingSelection = null;
	private static ArrayList<MapItem> lastMaps = null;
	private static MapEntry loadedMap = null;
	/** Null when no download runs; otherwise the six values getDownloadStats returns. */
	private static volatile long[] downloadStats = null;
	private static volatile ArrayList<MapItem> downloadQueue = null;
	private static volatile String currentMapName = null;
	private static ArrayList<MapItem> offeredMaps = null;

	private final int listRequest = 20;
	private final int progressRequest = 21;
	private ListView listView = null;
	private ArrayList<ListItemAdapter.ListItem> items = null;
	private AlertDialog dialog = null;
	private boolean directMode = false;

	/**
	 * Called by MapDataManager.refreshMapList for each map file in AppState.routeTo. A disabled map
	 * (one in AppState.pendingSegments) is listed by its pending entry and not loaded.
	 */
	public static void addMapFile(String fileName) {
		MapEntry entry = findPendingMap(fileName);
		if (entry == null) {
			if (!TMEngine.LoadMap(AppState.routeTo + fileName, true))
				return;
			Arrays.fill(TMEngine.mapInfo, 0);
			Arrays.fill(TMEngine.mapRect, 0.0);
			Arrays.fill(TMEngine.geoPoint, 0.0);
			// The engine answers "<title>\n<code>\n<version>" for the map just loaded.
			String[] info = TMEngine.GetMapInfo(TMEngine.mapInfo, TMEngine.mapRect, TMEngine.geoPoint, new int[6]).split("\n");
			String code = info.length > 1 ? info[1] : "";
			int dash = code.indexOf('-');
			// A code without a region part ("BLR") is a country map; "RU-LEN" belongs to "RU".
			entry = new MapEntry(fileName, info[0], code, dash < 0 ? code : code.substring(0, dash), "",
					TMEngine.mapInfo, TMEngine.mapRect, TMEngine.geoPoint,
					(int) (parseVersion(info.length > 2 ? info[2] : "").getTime() / 1000), true);
			entry.countryMap = code.length() > 0 && dash < 0;
			if (loadedMap != null && loadedMap.fileName.equalsIgnoreCase(fileName))
				loadedMap = entry;
		}
		AppState.routeSegments.add(entry);
	}

	public static MapEntry findPendingMap(String fileName) {
		for (MapEntry entry : AppState.pendingSegments)
			if (entry.fileName.equalsIgnoreCase(fileName))
				return entry;
		return null;
	}

	/** The smallest enabled map that holds the point, or null. */
	public static MapEntry findMapAt(double latitude, double longitude) {
		MapEntry found = null;
		for (MapEntry entry : AppState.routeSegments)
			if (entry.enabled && entry.containsPoint(latitude, longitude) && (found == null || entry.diagonal < found.diagonal))
				found = entry;
		return found;
	}

	/** The map the engine reports as visible (TMEngine.GetVisibleMapInfo): its first index. */
	public static MapEntry findMap(int[] visibleMapInfo) {
		for (MapEntry entry : AppState.routeSegments)
			if (entry.enabled && entry.indices[0] == visibleMapInfo[0])
				return entry;
		return null;
	}

	/** Makes the map at the point the loaded one and AppState.followedMap; false if there is none. */
	public static boolean hasMapAt(double latitude, double longitude) {
		AppState.followedMap = findMapAt(latitude, longitude);
		if (AppState.followedMap != null)
			selectMap(AppState.followedMap);
		return AppState.followedMap != null;
	}

	public static void selectMap(MapEntry entry) {
		loadedMap = entry;
	}

	public static MapEntry getLoadedMap() {
		return loadedMap;
	}

	/** Makes the map the loaded one and centres the view on it; null is ignored. */
	public static void loadMap(MapEntry entry) {
		if (entry == null)
			return;
		selectMap(entry);
		AppState.mapX = entry.latitude;
		AppState.mapY = entry.longitude;
		AppState.mapDirty = true;
	}

	/** The next start of this screen goes straight to the server's map list. */
	public static void prepareUpdate() {
		openDownload = true;
	}

	/** "!;CODE;CODE..." preselects those maps in the next server map list; null clears it. */
	public static void setMissingMaps(String selection) {
		pendingSelection = selection;
	}

	/** True when the server's map list has a newer version of an installed map. */
	public static boolean hasUpdates(String mapList) {
		ArrayList<MapItem> maps = takeMapList(mapList);
		if (maps == null)
			return false;
		for (MapItem item : maps)
			if (isOutdated(item))
				return true;
		return false;
	}

	/**
	 * "title\nplaces" of a server map from the last map list seen, or null. Places are the second
	 * line of a two-line title, else the title, transliterated when translit is not empty.
	 */
	public static String resolveMapTitle(String code, String translit) {
		if (lastMaps == null && AppState.viaName != null)
			lastMaps = parseMapList(readMapList());
		ArrayList<MapItem> maps = lastMaps;
		if (maps != null)
			for (MapItem item : maps)
				if (item.code.equalsIgnoreCase(code)) {
					int lineBreak = item.title.indexOf('\n');
					String places = item.title.substring(lineBreak + 1);
					if (translit.length() > 0)
						places = SearchActivity.applyReplacements(places.toUpperCase(AppState.systemLocale), translit);
					return (lineBreak < 0 ? item.title : item.title.substring(0, lineBreak)) + "\n" + places;
				}
		return null;
	}

	/** Upper-case codes of the maps being downloaded (not installed yet). */
	public static ArrayList<String> getLocalMapNames() {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<MapItem> queue = downloadQueue;
		if (queue != null)
			for (MapItem item : queue)
				names.add(item.code.toUpperCase(AppState.systemLocale));
		return names;
	}

	/** Null when idle; else {queue length, 0-based position, map bytes, bytes done, map start ms, %}. */
	public static long[] getDownloadStats() {
		long[] stats = downloadStats;
		if (stats == null)
			return null;
		stats = stats.clone();
		stats[3] = Math.max(0, Math.min(AppState.stepTotal, stats[2]));
		stats[5] = stats[2] > 0 ? stats[3] * 100 / stats[2] : 0;
		return stats;
	}

	public static boolean isDownloading() {
		return downloadStats != null;
	}

	public static String getCurrentMapName() {
		return currentMapName;
	}

	/** The status-bar text of a running download, null when none runs. */
	public static String getStatusMessage(Context context) {
		long[] stats = getDownloadStats();
		return stats == null ? null : context.getString(R.string.label_downloadmaps) + ": " + stats[5] + "%";
	}

	/** Deletes partial downloads left in AppState.viaName, unless a download runs. */
	public static void cleanupTempFiles() {
		String[] files = AppState.viaName == null || isDownloading() ? null : new File(AppState.viaName).list();
		if (files != null)
			for (String name : files)
				if (name.endsWith(tempSuffix))
					new File(AppState.viaName + name).delete();
	}

	private static Date parseVersion(String version) {
		try {
			return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(version.trim());
		} catch (Exception e) {
			return new Date(0);
		}
	}

	/** Groups "title;CODE.tmx;yyyyMMdd;size" joined by ';' into MapItems, or null. */
	private static ArrayList<MapItem> parseMapList(String mapList) {
		if (mapList == null)
			return null;
		String[] fields = mapList.split(";");
		if (fields.length < 4 || fields.length % 4 != 0)
			return null;
		ArrayList<MapItem> maps = new ArrayList<MapItem>();
		try {
			for (int i = 0; i < fields.length; i += 4) {
				MapItem item = new MapItem();
				item.name = item.title = fields[i];
				item.code = fields[i + 1].split("\\.")[0];
				item.updated = parseVersion(fields[i + 2]);
				item.size = Integer.parseInt(fields[i + 3].trim());
				maps.add(item);
			}
		} catch (Exception e) {
			return null;
		}
		return maps;
	}

	/**
	 * A server map list that parses becomes the last one seen: its titles for resolveMapTitle, its
	 * map codes for the download hints of search (SettingsActivity.updateAvailableMaps). It is kept
	 * in AppState.viaName for the next start.
	 */
	private static ArrayList<MapItem> takeMapList(String mapList) {
		ArrayList<MapItem> maps = parseMapList(mapList);
		if (maps != null) {
			lastMaps = maps;
			SettingsActivity.updateAvailableMaps(mapList);
			if (AppState.viaName != null)
				try {
					FileOutputStream out = new FileOutputStream(AppState.viaName + mapListFile);
					out.write(mapList.getBytes("UTF-8"));
					out.close();
				} catch (Exception e) {
				}
		}
		return maps;
	}

	/** The map list that takeMapList kept, or null. */
	private static String readMapList() {
		try {
			File file = new File(AppState.viaName + mapListFile);
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean isOutdated(MapItem item) {
		for (MapEntry entry : AppState.routeSegments)
			if (entry.fileName.equalsIgnoreCase(item.code + ".tmx"))
				return entry.time.before(item.updated);
		return false;
	}

	/**
	 * Downloads the maps one by one into AppState.viaName (as CODE.tmp, renamed to CODE.tmx when
	 * complete). DownloadMapsActivity cancels by setting AppState.recalcOnDeviation and calling
	 * RemoteLoader.cancel. At the end AppState.downloadFinished is set, with recalcOnDeviation on a
	 * failure, so NavMapView reloads the maps or reports the error.
	 */
	private static boolean startDownload(final ArrayList<MapItem> queue) {
		if (queue.isEmpty() || isDownloading() || AppState.viaName == null)
			return false;
		AppState.downloadFinished = false;
		AppState.recalcOnDeviation = false;
		downloadQueue = queue;
		downloadStats = new long[] {queue.size(), 0, 0, 0, System.currentTimeMillis(), 0};
		new Thread() {
			@Override
			public void run() {
				boolean failed = false;
				for (int i = 0; i < queue.size() && !failed && !AppState.recalcOnDeviation; i++) {
					MapItem item = queue.get(i);
					String tempName = AppState.viaName + item.code + tempSuffix;
					boolean resume = SettingsActivity.setDownloadedFileFlag(tempName, item.size);
					long done = resume ? new File(tempName).length() : 0;
					currentMapName = item.name;
					AppState.stepTotal = (int) done;
					downloadStats = new long[] {queue.size(), i, item.size, done, System.currentTimeMillis(), 0};
					try {
						failed = DeviceUtils.getFreeSpace(AppState.viaName) < item.size - done
								|| RemoteLoader.downloadFile(mapUrl + item.code + ".tmx", tempName, item.size, resume) != item.size;
						File map = new File(AppState.viaName + item.code + ".tmx");
						if (!failed && map.exists())
							map.delete();
						failed = failed || !new File(tempName).renameTo(map);
					} catch (Exception e) {
						failed = true;
					}
				}
				boolean cancelled = AppState.recalcOnDeviation;
				currentMapName = null;
				downloadQueue = null;
				downloadStats = null;
				if (!cancelled) {
					AppState.recalcOnDeviation = failed;
					AppState.downloadFinished = true;
				}
			}
		}.start();
		return true;
	}

	private void refreshList() {
		if (listView == null)
			return;
		items.clear();
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, AppState.systemLocale);
		ListItemAdapter.addSeparatorItem(items, getString(R.string.label_maps));
		for (int i = 0; i < AppState.routeSegments.size(); i++) {
			MapEntry entry = AppState.routeSegments.get(i);
			String size = String.format(AppState.systemLocale, "%.1f %s",
					new File(AppState.routeTo + entry.fileName).length() / (1024f * 1024f), getString(R.string.maps_mb));
			// A disabled map is not loaded, so its date is unknown.
			ListItemAdapter.addCheckboxItem(items, "map" + i, entry.name,
					entry.enabled ? dateFormat.format(entry.time) + "\t(" + size + ")" : size, null, entry.enabled,
					!entry.fileName.equalsIgnoreCase(MapDataManager.getDemoMapName()));
		}
		ListItemAdapter.addSeparatorItem(items, getString(R.string.settings_downloadmaps_info));
		String status = getStatusMessage(this);
		ListItemAdapter.addLineItem(items, "download", status != null ? status : getString(R.string.label_downloadlist), true);
		listView.setAdapter(new ListItemAdapter(this, items));
	}

	/** Shows a running download, or asks the map service for its list (ActionActivity action 1). */
	private void openDownloadList() {
		if (isDownloading())
			startActivityForResult(new Intent(getApplicationContext(), DownloadMapsActivity.class), progressRequest);
		else
			ActionActivity.start(this, 1);
	}

	private void showMapList() {
		String mapList = ActionActivity.result;
		ActionActivity.result = null;
		ArrayList<MapItem> maps = takeMapList(mapList);
		if (maps == null) {
			dialog = DialogHelper.showMessageDialog(this, dialog, R.string.msg_downloaderror);
			return;
		}
		String selection = ";" + (pendingSelection != null ? pendingSelection.toUpperCase(Locale.US) : "") + ";";
		pendingSelection = null;
		for (MapItem item : maps)
			item.selected = isOutdated(item) || selection.contains(";" + item.code.toUpperCase(Locale.US) + ";");
		offeredMaps = maps;
		DownloadListActivity.setMaps(maps);
		startActivityForResult(new Intent(getApplicationContext(), DownloadListActivity.class), listRequest);
	}

	private void closeAll() {
		setResult(1, null);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			showMapList();
		} else if (requestCode == 3) {
			refreshList();
		} else if (requestCode == listRequest) {
			ArrayList<MapItem> selected = new ArrayList<MapItem>();
			if (resultCode == 1 && offeredMaps != null)
				for (MapItem item : offeredMaps)
					if (item.selected)
						selected.add(item);
			if (resultCode == 2) {
				SettingsActivity.requestExit();
				closeAll();
			} else if (startDownload(selected)) {
				openDownloadList();
			} else if (directMode) {
				finish();
			}
		} else if (requestCode == progressRequest) {
			// 2: cancelled while maps are required and none is complete, so choose again.
			if (resultCode == 2) {
				openDownloadList();
			} else {
				AppState.routeRecording = false;
				closeAll();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (SettingsActivity.isSdkAtLeast11()) {
			ActionBarCompat.enableHomeUp(this);
		}
		try {
			setContentView(R.layout.list);
			items = new ArrayList<ListItemAdapter.ListItem>();
			listView = ListViewStyler.setupListView(this, R.id.listview, R.id.itemlistview);
			if (listView != null) {
				listView.setOnItemClickListener(this);
				listView.setOnItemLongClickListener(this);
			}
		} catch (Exception error) {
		}
		refreshList();
		setResult(0, null);
		directMode = openDownload;
		openDownload = false;
		if (directMode && savedInstanceState == null)
			openDownloadList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = items.get(position).name;
		if (name.equals("download")) {
			openDownloadList();
		} else if (name.startsWith("map")) {
			// The check box moves the map into or out of the disabled maps, then the maps reload.
			MapEntry entry = AppState.routeSegments.get(Integer.parseInt(name.substring(3)));
			entry.enabled = ListItemAdapter.toggleItem(listView, items.get(position));
			AppState.pendingSegments.remove(findPendingMap(entry.fileName));
			if (!entry.enabled)
				AppState.pendingSegments.add(entry);
			SettingsActivity.saveState();
			ActionActivity.start(this, 3);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		String name = items.get(position).name;
		MapEntry entry = name.startsWith("map") ? AppState.routeSegments.get(Integer.parseInt(name.substring(3))) : null;
		if (entry == null || !entry.enabled)
			return false;
		AppState.followGps = false;
		loadMap(entry);
		closeAll();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		TourMap.markBackground();
	}

	@Override
	public void onResume() {
		super.onResume();
		TourMap.markForeground();
	}

	@Override
	public void onStop() {
		super.onStop();
		TourMap.stopLocationWhenBackground();
	}
}
