/*
 * Shows the map app's settings list and its choice dialogs, and holds static helpers that move
 * values between AppState and a shared PreferenceStore. loadSettings must run first, because it
 * creates the store that the other load and save helpers reach through getSettingsStore, and they
 * skip their store work while it is null. The activity builds its rows in buildSettingItems, and
 * onItemClick sends a tap either to an immediate action or to one of five dialogs. Each dialog's
 * OK handler writes AppState and calls saveSettings, and the handlers whose changes affect the map
 * set mapDirty. The id of the open dialog is kept in pendingAlertId, so onCreate can reopen that
 * dialog after the activity is recreated.
 */
package ru.ralvivio.tourmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Random;

import ru.ralvivio.tourmap.ListItemAdapter.ListItem;

/**
 * Registers itself as the list's item click listener in onCreate, so every row tap arrives at
 * onItemClick.
 */
public class SettingsActivity extends Activity implements OnItemClickListener {

	/**
	 * Stays null until onCreate sets up the list, and buildSettingItems does nothing while it is
	 * null.
	 */
	private ListView listView = null;
	/**
	 * Backing list of the adapter. onItemClick reads the entry at the tapped position directly, so
	 * the order here must match the order the adapter shows.
	 */
	private ArrayList<ListItemAdapter.ListItem> rows = null;
	/**
	 * Blocks a second launch of MapsActivity or AboutActivity from repeated taps, and onResume
	 * clears it.
	 */
	private boolean itemClicked = false;
	/**
	 * The single dialog tracked at a time. Each show method dismisses an open one before storing
	 * its replacement here.
	 */
	private AlertDialog dialog = null;
	/**
	 * String resource id of the shown dialog's title or message, or -1 for none.
	 * onSaveInstanceState stores it under "alertresource", and onCreate uses that value to pick
	 * which dialog to reopen.
	 */
	private int pendingAlertId = -1;

	/**
	 * Single-choice settings that showSettingDialog looks up by title resource id. The row index
	 * in each choices array is the value written to the store.
	 */
	private ArrayList<SettingItem> preferenceItems;
	
	/**
	 * Labels for the eight view mode checkboxes, indexed like viewModeSelection. When 3D is off,
	 * label 7 is shown in row 5 and labels 5 and 6 are hidden.
	 */
	private final int[] labelViewMode = new int[] {
			R.string.settings_viewmode_fullscreen,
			R.string.settings_viewmode_autonight,
			R.string.settings_viewmode_autozoom,
			R.string.settings_viewmode_metricsystem,
			R.string.settings_viewmode_3d, 
			R.string.settings_viewmode_volumetric, 
			R.string.settings_viewmode_mapmove2d,
			R.string.settings_viewmode_northup2d
	};
	
	/**
	 * Static so that unsaved checkbox states survive activity recreation. The show method is then
	 * called with restoreSelections set to true and reuses them instead of reading AppState again.
	 */
	private static boolean[] viewModeSelection;
	/**
	 * Rows shown in the view mode dialog, which is 7 with 3D on and 6 with it off.
	 * showViewModeDialog recomputes it before each use.
	 */
	private static int viewModeCount;
	
	private static int[] labelRouteOptions;
	/**
	 * Working checkbox states for the route options dialog, in the same order as
	 * labelRouteOptions.
	 */
	private static boolean[] routeOptionsSelection;
	private static int routeOptionsCount;
	
	private static int[] labelWarnings;
	/**
	 * Working checkbox states for the warnings dialog, mirrored from the three sound flags in
	 * AppState.
	 */
	private static boolean[] warningsSelection;	
	private static int warningsCount;
		
	/**
	 * Labels for the four internet checkboxes. Each box maps to one check-time field in AppState,
	 * and a field counts as enabled when it is nonzero.
	 */
	private final int[] labelInternet = new int[] {
			R.string.settings_internet_mapsupdate,
			R.string.settings_internet_speedcam,
			R.string.settings_internet_jams,
			R.string.settings_internet_dynamicevents
	};
	
	/**
	 * Working checkbox states for the internet dialog. Only OK copies them back to AppState.
	 */
	private static boolean[] internetOptionsSelection;
	private static int internetOptionsCount;
	
	static {

		// Every selection array starts cleared. Each show method fills its array from AppState
		// unless it is restoring after a recreate.
		viewModeSelection = new boolean[] {
				false, false, false, false, false, false, false, false
		};

		viewModeCount = 7;
		
		labelRouteOptions = new int[] {
			R.string.settings_routeoptions_alternative, 
			R.string.settings_routeoptions_toll,
			R.string.settings_routeoptions_unpaved
		};
		
		routeOptionsSelection = new boolean[] {
			false, false, false
		};
		
		routeOptionsCount = 3;
		
		labelWarnings = new int[] {
			R.string.settings_warnings_speedcam,
			R.string.settings_warnings_speedlimit,
			R.string.settings_warnings_roadevent
		};
		
		warningsSelection = new boolean[] {
			false, false, false
		};
		
		warningsCount = 3;

		internetOptionsSelection = new boolean[] {
			false, false, false, false
		};
		
		internetOptionsCount = 4;
		
	}
	
	/**
	 * Set by requestExit and read once by consumeExitRequest, which clears it again.
	 */
	private static boolean exitRequested = false;
	/**
	 * Id of the exit action bar item, matched in onOptionsItemSelected.
	 */
	private final int exitMenuId = 22136;
	/**
	 * Created once by loadSettings and dropped by resetSettingsStore. Every static helper reads it
	 * through getSettingsStore.
	 */
	private static PreferenceStore settingsStore = null;

	/**
	 * The helpers from here down to isSdkAtLeast31 read Build.VERSION.SDK_INT on each call. The
	 * ones below compare the cached sdkVersion, which holds the same value, so both give the same
	 * answers.
	 */
	public static boolean isTtsSupported() {
		return Build.VERSION.SDK_INT >= 4;
	}
	
	public static boolean isSdkAtLeast23() {
		return Build.VERSION.SDK_INT >= 23;
	}
	
	public static boolean isSdkAtLeast19() {
		return Build.VERSION.SDK_INT >= 19;
	}
	
	public static boolean isSdkAtLeast24() {
		return Build.VERSION.SDK_INT >= 24;
	}

	/**
	 * Uses the same API 24 threshold as isSdkAtLeast24.
	 */
	public static boolean isLocaleListSupported() {
		return Build.VERSION.SDK_INT >= 24;
	}
	
	public static boolean isSdkAtLeast28() {
		return Build.VERSION.SDK_INT >= 28;
	}
	
	public static boolean isSdkAtLeast31() {
		return Build.VERSION.SDK_INT >= 31;
	}

	/**
	 * Rebuilds rows in display order: view, route, options and app sections, each led by a
	 * separator. The rows for clearing traffic limits and clearing the route appear only while
	 * limits are stored or a route is active. It also rebuilds preferenceItems. It clears
	 * languageId when the speech engine cannot speak the app locale.
	 */
	private void buildSettingItems() {
		if (listView == null) {
			return;
		}
		try {
			rows.clear();
			
			ListItemAdapter.addSeparatorItem(rows, getString(R.string.settings_category_view));
			ListItemAdapter.addLinesItem(rows, "colorscheme", getString(R.string.settings_colorscheme),
					getString(R.string.settings_colorscheme_info), true);
			ListItemAdapter.addLinesItem(rows, "visibleobjects", getString(R.string.settings_visibleobjects),
					getString(R.string.settings_visibleobjects_info), true);
			ListItemAdapter.addLinesItem(rows, "viewmode", getString(R.string.settings_viewmode),
					getString(R.string.settings_viewmode_info), true);

			ListItemAdapter.addSeparatorItem(rows, getString(R.string.settings_category_route));
			ListItemAdapter.addLinesItem(rows, "routetype", getString(R.string.settings_routetype),
					getString(R.string.settings_routetype_info), true);
			ListItemAdapter.addLinesItem(rows, "routeoptions", getString(R.string.settings_routeoptions),
					getString(R.string.settings_routeoptions_info), true);
			
			// When not in car mode, the route options row (the last row added) is greyed out.
			// applySetting re-enables it when the route type changes.
			if (!AppState.carMode && rows.size() > 0) {
				// At this point the last row is routeoptions, so this greys out that row only.
				ListItem lastRow = rows.get(rows.size() - 1);
				lastRow.selectable = false;
				lastRow.enabled = false;
			}

			// vertexCount is the number of stored traffic limits kept by updateTrafficLimit.
			if (AppState.vertexCount > 0) {
				ListItemAdapter.addLinesItem(rows, "cleartrafficlimits",
						getString(R.string.settings_cleartrafficlimits),
						getString(R.string.settings_cleartrafficlimits_info), true);
			}
			
			if (AppState.routeActive) {
				ListItemAdapter.addLineItem(rows, "clearroute", getString(R.string.settings_clearroute), true);
			}
			
			ListItemAdapter.addSeparatorItem(rows, getString(R.string.settings_category_options));
			ListItemAdapter.addLinesItem(rows, "voicescheme", getString(R.string.settings_voicescheme),
					getString(R.string.settings_voicescheme_info), true);
			ListItemAdapter.addLinesItem(rows, "warnings", getString(R.string.settings_warnings),
					getString(R.string.settings_warnings_info), true);
			ListItemAdapter.addLinesItem(rows, "overspeed", getString(R.string.settings_overspeed),
					getString(R.string.settings_overspeed_info), true);
			ListItemAdapter.addLinesItem(rows, "internet", getString(R.string.settings_internet),
					getString(R.string.settings_internet_info), true);
			ListItemAdapter.addLinesItem(rows, "mapslist", getString(R.string.settings_mapslist),
					getString(R.string.settings_mapslist_info), true);
			
			ListItemAdapter.addSeparatorItem(rows, getString(R.string.settings_category_tourmap));
			ListItemAdapter.addLineItem(rows,  "about", getString(R.string.settings_about), true);
						
			// A languageId of -1 means no voice is set. Otherwise the voice is removed through
			// MapDataManager and the id reset to -1 when the TTS engine lacks appLocale. The check
			// runs only on API levels where isTtsSupported holds.
			if (AppState.languageId != -1) {
				if (isTtsSupported()) {
					if (!TextToSpeechHelper.isLanguageAvailable(AppState.appLocale)) {
						MapDataManager.removeVoice(AppState.languageId);
						AppState.languageId = -1;
					}
				}
			}
			
			// Order here does not matter, because showSettingDialog finds entries by title id. The
			// overspeed labels follow the unit system, and showViewModeDialog swaps them when the
			// units change.
			preferenceItems = new ArrayList<SettingItem>();
			preferenceItems.add(new SettingItem(R.string.settings_colorscheme, "colorscheme", AppState.segmentNames));
			preferenceItems.add(new SettingItem(R.string.settings_visibleobjects, "visibleobjects",
					getResources().getStringArray(R.array.settings_visibleobjects_list)));
			preferenceItems.add(new SettingItem(R.string.settings_routetype, "routetype",
					getResources().getStringArray(R.array.settings_routetype_list)));
			preferenceItems.add(new SettingItem(R.string.settings_voicescheme, "voicescheme",
					AppState.alternativeNames));
			preferenceItems.add(new SettingItem(R.string.settings_overspeed, "overspeed", getResources().getStringArray(
					AppState.metricUnits ? R.array.settings_overspeed_list : R.array.settings_overspeed_mph_list)));
			
		} catch (Exception e) {
		}
	}

	/**
	 * OK opens the store page, and Cancel does nothing more; both set dayNightInterval to 0, so
	 * the onCreate check (interval > 0) never shows the prompt again. Later leaves the interval
	 * that onCreate has just raised by 10. For example, at interval 10 and dayNightMode 10 the
	 * interval becomes 20, and the prompt returns once dayNightMode reaches 20.
	 */
	private void showRateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage(R.string.rateapp_text);
		builder.setNeutralButton(R.string.btn_later, null);
		builder.setPositiveButton(R.string.btn_ok, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					AppState.dayNightInterval = 0;
					// If no app handles the market: scheme, startActivity throws, and the catch
					// opens the same listing over http instead.
					Intent intent = new Intent("android.intent.action.VIEW",
							Uri.parse("market://details?id=" + SettingsActivity.this.getPackageName()));
					intent.addFlags(DeviceUtils.getMarketIntentFlags());
					SettingsActivity.this.startActivity(intent);
				} catch (Exception ex) {
					SettingsActivity.this
							.startActivity(new Intent("android.intent.action.VIEW", Uri
									.parse("http://play.google.com/store/apps/details?id="
											+ SettingsActivity.this.getPackageName())));
				}
			}
		});

		builder.setNegativeButton(R.string.btn_cancel, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppState.dayNightInterval = 0;
			}
		});
		// Closes any open dialog first, so that dialog only ever refers to the one on screen.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		try {
			dialog = builder.create();
			dialog.show();
			// Stores the message id so that onCreate can recognise this dialog and reopen it after
			// recreation.
			pendingAlertId = R.string.rateapp_text;
		} catch (Exception e) {
		}
	}

	/**
	 * Reads every setting key from the store into AppState, which is the reverse of saveSettings
	 * with the same keys and defaults. The stored view mode is decoded by testing and subtracting
	 * flag bits. For example, "50" loses 16 (hints off), leaving 34, and then 32 (flatView off),
	 * leaving 2, so the result is mode 2.
	 */
	private static void loadPrefsIntoState() {
		PreferenceStore sharedPrefs = getSettingsStore();
		if (sharedPrefs == null) {
			return;
		}
		AppState.selectedSegment = Integer.parseInt(sharedPrefs.getString("colorscheme", "0"));
		AppState.visibleObjects = Integer.parseInt(sharedPrefs.getString("visibleobjects", "1"));
		AppState.fullScreen = sharedPrefs.getBoolean("fullscreen", false);
		AppState.autoNight = sharedPrefs.getBoolean("autonight", false);
		AppState.viewMode = Integer.parseInt(sharedPrefs.getString("viewmode", "2"));

		// The stored view mode carries extra flags: bits 16 and 32 mark cleared options, bit 64 a set one
		if ((AppState.viewMode & 16) != 16) {
			AppState.showMapHints = true;
		} else {
			AppState.viewMode -= 16;
			AppState.showMapHints = false;
		}

		if ((AppState.viewMode & 32) != 32) {
			AppState.flatView = true;
		} else {
			AppState.viewMode -= 32;
			AppState.flatView = false;
		}

		if ((AppState.viewMode & 64) != 64) {
			AppState.showDebug = false;
		} else {
			AppState.viewMode -= 64;
			AppState.showDebug = true;
		}

		// Whatever is left after stripping the three flags must be a plain mode from 0 to 2.
		// Anything else, such as a value with a bit of 128 or more, falls back to mode 2.
		if (AppState.viewMode < 0 || AppState.viewMode > 2) {
			AppState.viewMode = 2;
		}

		AppState.pitch = sharedPrefs.getFloat("Map3DPitch", 1f);
		AppState.autoZoom = sharedPrefs.getBoolean("autozoom", true);
		AppState.metricUnits = sharedPrefs.getBoolean("metricsystem", true);
		// Route type "0" means carMode, and any other stored value means not.
		AppState.carMode = sharedPrefs.getString("routetype", "0").equals("0");
		// Default 2 is bit 2 only, which showRouteOptionsDialog shows as box 2 checked and boxes 0
		// and 1 clear.
		AppState.routeOptions = sharedPrefs.getInt("routeoptions", 2);

		AppState.selectedLanguage = Integer.parseInt(sharedPrefs.getString("voicescheme", "0"));
		AppState.backgroundMode = sharedPrefs.getBoolean("backgroundmode", false);
		AppState.speedCamSound = sharedPrefs.getBoolean("speedcamsound", true);
		AppState.speedLimitSound = sharedPrefs.getBoolean("speedlimitsound", true);
		AppState.roadEventSound = sharedPrefs.getBoolean("roadeventsound", true);
		AppState.overSpeedIndex = Integer.parseInt(sharedPrefs.getString("overspeed", "0"));
		// Check times default to 1. The internet dialog treats any nonzero time as enabled, and
		// loadSettings later brings nonzero jams and events times back to 1.
		AppState.mapListCheckTime = sharedPrefs.getLong("internetmapsupdate", 1L);
		AppState.speedCamCheckTime = sharedPrefs.getLong("internetspeedcamupdate", 1L);
		AppState.mapsPolyCheckTime = sharedPrefs.getLong("internetmapspolyupdate", 1L);
		AppState.textInfoCheckTime = sharedPrefs.getLong("internettextinfoupdate", 1L);
		AppState.jamsCheckTime = sharedPrefs.getLong("internetjams", 1L);
		AppState.eventsCheckTime = sharedPrefs.getLong("internetdynamicevents", 1L);
		AppState.downloadedFiles = sharedPrefs.getString("downloadedfiles", "");

	}

	/**
	 * Returns null until loadSettings has run, or after resetSettingsStore.
	 */
	private static PreferenceStore getSettingsStore() {
		return settingsStore;
	}

	/**
	 * Request code 0 is the MapsActivity launch in onItemClick. A result code of 1 from it closes
	 * this screen as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == 1) {
				finish();
			}
		}
	}

	/**
	 * Rows are built before the adapter is attached. On a first open, saveSettings writes the
	 * current AppState into the store, so the checked index that showSettingDialog reads from the
	 * store matches AppState. After the rate prompt check, a saved dialog id reopens the matching
	 * dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (isSdkAtLeast11()) {
			ActionBarCompat.enableHomeUp(this);
		}
		try {
			setContentView(R.layout.list);
			rows = new ArrayList<ListItem>();
			listView = ListViewStyler.setupListView(this, R.id.listview, R.id.itemlistview);
			if (listView != null) {
				listView.setOnItemClickListener(this);
			}
		} catch (Exception e) {
		}
		buildSettingItems();
		listView.setAdapter(new ListItemAdapter(this, rows));

		if (savedInstanceState == null) {
			saveSettings();
		}

		// Shows the rate prompt once dayNightMode reaches dayNightInterval, and moves the
		// threshold 10 further each time.
		if (AppState.dayNightInterval > 0) {
			if (AppState.dayNightMode >= AppState.dayNightInterval) {
				AppState.dayNightInterval = AppState.dayNightInterval + 10;
				showRateDialog();
			}
		}

		// Multi-choice dialogs reopen with restoreSelections set to true, so their unsaved checks
		// come from the static arrays. Any other id goes to showSettingDialog, which returns if no
		// preferenceItems entry has that title.
		if (savedInstanceState != null) {
			pendingAlertId = savedInstanceState.getInt("alertresource", -1);
			if (pendingAlertId != -1) {
				if (pendingAlertId == R.string.settings_viewmode) {
					showViewModeDialog(true);
				} else if (pendingAlertId == R.string.settings_routeoptions) {
					showRouteOptionsDialog(true);
				} else if (pendingAlertId == R.string.settings_warnings) {
					showWarningsDialog(true);
				} else if (pendingAlertId == R.string.settings_internet) {
					showInternetDialog(true);
				} else if (pendingAlertId == R.string.rateapp_text) {
					showRateDialog();
				} else {
					showSettingDialog(pendingAlertId);
				}
			}
		}

		Throttle.markNow();
	}

	/**
	 * The exit action is added only from API 11, the level that onCreate also checks before
	 * enabling home-up.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isSdkAtLeast11()) {
			ActionBarCompat.addMenuItem(menu, exitMenuId, getString(R.string.btn_exit),
					android.R.drawable.ic_menu_close_clear_cancel);
		}
		return true;
	}

	/**
	 * Reloads the stored settings into AppState, so that AppState ends in step with what the
	 * dialogs saved. It also dismisses any dialog still tied to this activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		loadPrefsIntoState();
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

	}

	/**
	 * Rows holding a single-choice setting set prefId and fall through to showSettingDialog at the
	 * end. Every other row runs its action or opens its own dialog and returns. A name that
	 * matches nothing also returns.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String itemName = rows.get(position).name;
		int prefId;

		if (itemName.equals("colorscheme")) {
			prefId = R.string.settings_colorscheme;
		} else if (itemName.equals("visibleobjects")) {
			prefId = R.string.settings_visibleobjects;
		} else if (itemName.equals("viewmode")) {
			showViewModeDialog(false);
			return;
		} else if (itemName.equals("routetype")) {
			prefId = R.string.settings_routetype;
		} else if (itemName.equals("routeoptions")) {
			showRouteOptionsDialog(false);
			return;
		} else if (itemName.equals("cleartrafficlimits")) {
			// Drops every stored traffic limit. It requests a new route only when one is active,
			// marks the map for redraw and closes the screen.
			AppState.vertexCount = 0;
			DynamicEvents.refreshEvents(false);
			if (AppState.routeActive) {
				AppState.routeRequested = true;
			}
			AppState.mapDirty = true;
			finish();
			return;
		} else if (itemName.equals("clearroute")) {
			// Empties the via points and clears the route flags before telling the engine to
			// cancel, then closes the screen.
			AppState.pathCount = 0;
			AppState.routeBuilt = false;
			AppState.routeGuidance = false;
			TMEngine.CancelClearRoute(true);
			AppState.routeRequested = false;
			AppState.mapDirty = true;
			finish();
			return;
		} else if (itemName.equals("voicescheme")) {
			prefId = R.string.settings_voicescheme;
		} else if (itemName.equals("warnings")) {
			showWarningsDialog(false);
			return;
		} else if (itemName.equals("overspeed")) {
			prefId = R.string.settings_overspeed;
		} else if (itemName.equals("internet")) {
			showInternetDialog(false);
			return;
		} else if (itemName.equals("mapslist")) {
			// Only the first tap launches. onResume resets the flag when this screen returns to
			// the front.
			if (itemClicked) {
				return;
			} else {
				itemClicked = true;
				try {
					// Request code 0 is the one that onActivityResult checks.
					startActivityForResult(new Intent(getApplicationContext(), MapsActivity.class), 0);
				} catch (Exception e) {
				}
				return;
			}
		} else if (itemName.equals("about")) {
			if (itemClicked) {
				return;
			} else {
				itemClicked = true;
				try {
					startActivity(new Intent(getApplicationContext(), AboutActivity.class));
				} catch (Exception e) {
				}
				// The fade runs only from API 5, the same threshold as
				// isTransitionAnimationSupported.
				if (isSdkAtLeast5()) {
					TransitionHelper.fadeTransition(this);
				}
			}
			return;
		} else {
			return;
		}
		showSettingDialog(prefId);
	}

	/**
	 * Back is always consumed. The screen closes only when Throttle.isWithinWindow(true) is false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Throttle.isWithinWindow(true)) {
				return true;
			}
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Home-up just closes this screen. The exit item also sets exitRequested, which another caller
	 * picks up through consumeExitRequest.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == exitMenuId) {
			requestExit();
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TourMap.markBackground();
	}

	/**
	 * Re-enables the launch rows after returning from MapsActivity or AboutActivity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		TourMap.markForeground();
		itemClicked = false;
	}

	/**
	 * Saves the dialog id only while a dialog is on screen. It then resets pendingAlertId to -1,
	 * and only the next show call sets it again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (dialog != null && dialog.isShowing()) {
			if (pendingAlertId != -1) {
				outState.putInt("alertresource", pendingAlertId);
			}
		}
		pendingAlertId = -1;
	}

	@Override
	public void onStop() {
		super.onStop();
		TourMap.stopLocationWhenBackground();
	}

	/**
	 * Writes every setting key from AppState and commits once at the end. It uses the same keys
	 * and value types that loadPrefsIntoState reads. It is static, so the dialogs and
	 * setDownloadedFileFlag can call it without the activity.
	 */
	public static void saveSettings() {
		try {
			PreferenceStore sharedPrefs = getSettingsStore();
			if (sharedPrefs == null) {
				return;
			}
			sharedPrefs.putString("colorscheme", Integer.toString(AppState.selectedSegment));
			sharedPrefs.putString("visibleobjects", Integer.toString(AppState.visibleObjects));
			sharedPrefs.putBoolean("fullscreen", AppState.fullScreen);
			sharedPrefs.putBoolean("autonight", AppState.autoNight);

			// The view mode is saved with the same flag bits that loadPrefsIntoState strips: +16
			// when hints are off, +32 when flatView is off, +64 when debug is on. Keep both methods
			// in step.
			int viewModeValue = AppState.viewMode;
			// For example, mode 1 with hints off, flatView off and debug off is stored as 1 + 16 +
			// 32 = 49, and loadPrefsIntoState decodes 49 back to mode 1.
			int adjustedValue = viewModeValue;
			if (!AppState.showMapHints) {
				adjustedValue += 16;
			}
			if (!AppState.flatView) {
				adjustedValue += 32;
			}
			if (AppState.showDebug) {
				adjustedValue += 64;
			}
			sharedPrefs.putString("viewmode", Integer.toString(adjustedValue));

			sharedPrefs.putFloat("Map3DPitch", (float) AppState.pitch);
			sharedPrefs.putBoolean("autozoom", AppState.autoZoom);
			sharedPrefs.putBoolean("metricsystem", AppState.metricUnits);
			// Stored as "0" for car mode and "1" otherwise, matching the "0" test in
			// loadPrefsIntoState.
			sharedPrefs.putString("routetype", AppState.carMode ? "0" : "1");
			sharedPrefs.putInt("routeoptions", AppState.routeOptions);
			sharedPrefs.putString("voicescheme", Integer.toString(AppState.selectedLanguage));
			sharedPrefs.putBoolean("backgroundmode", AppState.backgroundMode);
			sharedPrefs.putBoolean("speedcamsound", AppState.speedCamSound);
			sharedPrefs.putBoolean("speedlimitsound", AppState.speedLimitSound);
			sharedPrefs.putBoolean("roadeventsound", AppState.roadEventSound);
			sharedPrefs.putString("overspeed", Integer.toString(AppState.overSpeedIndex));
			sharedPrefs.putLong("internetmapsupdate", AppState.mapListCheckTime);
			sharedPrefs.putLong("internetspeedcamupdate", AppState.speedCamCheckTime);
			sharedPrefs.putLong("internetmapspolyupdate", AppState.mapsPolyCheckTime);
			sharedPrefs.putLong("internettextinfoupdate", AppState.textInfoCheckTime);
			sharedPrefs.putLong("internetjams", AppState.jamsCheckTime);
			sharedPrefs.putLong("internetdynamicevents", AppState.eventsCheckTime);
			sharedPrefs.putString("downloadedfiles", AppState.downloadedFiles);

			sharedPrefs.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Final and set once in the static block below, from Build.VERSION.SDK_INT.
	 */
	private static final int sdkVersion;

	public static boolean isSdkAtLeast5() {
		return sdkVersion >= 5;
	}

	public static boolean isSdkAtLeast8() {
		return sdkVersion >= 8;
	}

	public static boolean isSdkAtLeast11() {
		return sdkVersion >= 11;
	}

	/**
	 * Uses the same API 5 threshold as isSdkAtLeast5.
	 */
	public static boolean isTransitionAnimationSupported() {
		return sdkVersion >= 5;
	}

	public static boolean isSdkAtLeast9() {
		return sdkVersion >= 9;
	}

	public static boolean isSdkAtLeast16() {
		return sdkVersion >= 16;
	}

	public static boolean isSdkAtLeast18() {
		return sdkVersion >= 18;
	}

	/**
	 * Uses the same API 9 threshold as isSdkAtLeast9 and isAdViewSupported.
	 */
	public static boolean isStandaloneMonthSupported() {
		return sdkVersion >= 9;
	}

	public static boolean isExternalAppDirSupported() {
		return sdkVersion >= 8;
	}

	public static boolean isAdViewSupported() {
		return sdkVersion >= 9;
	}

	public static boolean isImmersiveModeSupported() {
		return sdkVersion >= 19;
	}

	public static boolean isDocumentPickerSupported() {
		return sdkVersion >= 19;
	}

	public static boolean isSdkAtLeast21() {
		return sdkVersion >= 21;
	}

	public static boolean isUtteranceIdSupported() {
		return sdkVersion >= 21;
	}

	static {
		sdkVersion = Build.VERSION.SDK_INT;
	}

	/**
	 * Applies a single-choice setting already written to the store. It always returns true.
	 * Changes that affect the map set mapDirty. The route type and colour scheme also need the
	 * engine updated or night mode cleared.
	 */
	public boolean applySetting(String preferenceKey, int selectedIndex) {
		// Called only after showSettingDialog has written the new index under preferenceKey, so
		// the value in the store and the value in AppState already agree.
		if (preferenceKey.equals("colorscheme")) {
			AppState.selectedSegment = selectedIndex;
			MapDataManager.applyColorScheme(selectedIndex);
			// Choosing a scheme while automatic night mode is active turns autoNight off. The
			// setting is saved at once, because the dialog committed only the colorscheme key.
			if (AppState.autoNight && AppState.nightMode) {
				AppState.autoNight = false;
				saveSettings();
			}
		} else if (preferenceKey.equals("visibleobjects")) {
			AppState.visibleObjects = selectedIndex;
			// The engine takes the reverse scale: index 0 sends 3, index 1 sends 2, and so on.
			TMEngine.SetVisibleObjects(3 - AppState.visibleObjects);
		} else if (preferenceKey.equals("routetype")) {
			AppState.carMode = (selectedIndex == 0);
			TMEngine.SetDrivingMode(AppState.carMode ? 0 : 1);
			// Route options apply only in car mode, so that row is enabled or greyed out to match.
			// invalidateViews redraws the rows with the new state.
			ListItem optionRow = ListItemAdapter.findByName(rows, "routeoptions");
			if (optionRow != null) {
				optionRow.selectable = AppState.carMode;
				optionRow.enabled = AppState.carMode;
				listView.invalidateViews();
			}
			// A route type change recalculates only an active route. Otherwise it returns before
			// mapDirty is set.
			if (!AppState.routeActive) {
				return true;
			}
			AppState.routeRequested = true;
		} else if (preferenceKey.equals("voicescheme")) {
			// A voice change needs no redraw, so it returns before mapDirty is set.
			AppState.selectedLanguage = selectedIndex;
			return true;
		} else if (preferenceKey.equals("overspeed")) {
			AppState.overSpeedIndex = selectedIndex;
		} else {
			return true;
		}
		AppState.mapDirty = true;
		return true;
	}

	/**
	 * Finds the setting by title id and checks the row saved in the store, or row 0 if none is
	 * saved. Tapping the checked row only closes the dialog. Any other row is saved as its index
	 * string, committed and passed to applySetting. For example, picking row 2 of overspeed stores
	 * "2", and getSpeedTolerance then gives 10.0, or about 16.09 when the units are not metric.
	 */
	private void showSettingDialog(final int titleResId) {
		SettingItem item = null;
		for (int i = 0; i < preferenceItems.size(); i++) {
			if (preferenceItems.get(i).titleResId == titleResId) {
				item = preferenceItems.get(i);
				break;
			}
		}
		if (item == null) {
			return;
		}
		PreferenceStore sharedPrefs = getSettingsStore();
		if (sharedPrefs == null) {
			return;
		}
		final int currentIndex = Integer.parseInt(sharedPrefs.getString(item.key, "0"));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(titleResId);
		builder.setNegativeButton(R.string.btn_cancel, null);
		final SettingItem selectedItem = item;
		builder.setSingleChoiceItems(item.choices, currentIndex, new OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				try {
					dialogInterface.dismiss();
					if (currentIndex == which) {
						return;
					}
					PreferenceStore store = SettingsActivity.getSettingsStore();
					if (store == null) {
						return;
					}
					store.putString(selectedItem.key, Integer.toString(which));
					store.commit();
					SettingsActivity.this.applySetting(selectedItem.key, which);
				} catch (Exception e) {
				}
			}
		});

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		try {
			dialog = builder.create();
			dialog.show();
			// onCreate passes any unknown saved id back here, so the title id is what gets
			// remembered.
			pendingAlertId = titleResId;
		} catch (Exception e) {
		}
	}

	/**
	 * The four boxes show whether the map list, speed cam, jams and events check times are
	 * nonzero. OK writes 1 or 0 only for boxes that changed. Turning jams off clears the jam data
	 * and asks for a new route when a car route is active. Turning events off clears the events.
	 * saveSettings and mapDirty run only if something changed.
	 */
	private void showInternetDialog(boolean restoreSelections) {
		if (!restoreSelections) {
			internetOptionsSelection[0] = AppState.mapListCheckTime != 0;
			internetOptionsSelection[1] = AppState.speedCamCheckTime != 0;
			internetOptionsSelection[2] = AppState.jamsCheckTime != 0;
			internetOptionsSelection[3] = AppState.eventsCheckTime != 0;
		}
		String[] choices = new String[internetOptionsCount];
		boolean[] selections = new boolean[internetOptionsCount];
		for (int i = 0; i < internetOptionsCount; i++) {
			choices[i] = getString(labelInternet[i]);
			selections[i] = internetOptionsSelection[i];
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_internet);
		// Only the static array changes here, so Cancel discards the edits.
		builder.setMultiChoiceItems(choices, selections, new OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialogInterface, int index, boolean isChecked) {
				internetOptionsSelection[index] = isChecked;
			}
		});

		builder.setPositiveButton(R.string.btn_ok, new OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				long tempTime;
				boolean updated = false;
				if (AppState.mapListCheckTime != 0 != internetOptionsSelection[0]) {
					AppState.mapListCheckTime = internetOptionsSelection[0] ? 1 : 0;
					updated = true;
				}
				if (AppState.speedCamCheckTime != 0 != internetOptionsSelection[1]) {
					AppState.speedCamCheckTime = internetOptionsSelection[1] ? 1 : 0;
					updated = true;
				}
				if (AppState.jamsCheckTime != 0 != internetOptionsSelection[2]) {
					// Zeroes the time first, then raises it to 1 only when the box is checked. The
					// result equals checked ? 1 : 0.
					tempTime = 0;
					AppState.jamsCheckTime = tempTime;
					if (internetOptionsSelection[2]) {
						tempTime++;
						AppState.jamsCheckTime = tempTime;
					} else {
						JamsDataLoader.clearJamsData();
						if (AppState.carMode && AppState.routeActive) {
							AppState.routeRequested = true;
						}
					}
					updated = true;
				}
				if (AppState.eventsCheckTime != 0 != internetOptionsSelection[3]) {
					tempTime = 0;
					AppState.eventsCheckTime = tempTime;
					if (internetOptionsSelection[3]) {
						tempTime++;
						AppState.eventsCheckTime = tempTime;
					} else {
						DynamicEvents.clearEvents(true);
					}
					updated = true;
				}
				if (updated) {
					SettingsActivity.saveSettings();
					AppState.mapDirty = true;
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		try {
			dialog = builder.create();
			dialog.show();
			pendingAlertId = R.string.settings_internet;
		} catch (Exception e) {
		}

	}

	/**
	 * Always false outside car mode. In car mode it is true once motionTime passes 5, for example
	 * true at 6 and false at 5.
	 */
	public static boolean isRouteCounterAboveThreshold() {
		if (!AppState.carMode) {
			return false;
		}
		return AppState.motionTime > 5;
	}

	/**
	 * Five units per overspeed step, scaled by 1.609344 when the units are not metric. For
	 * example, index 3 gives 15.0 metric, or about 24.14 otherwise.
	 */
	public static double getSpeedTolerance() {
		return (double) AppState.overSpeedIndex * 5.0
				* (AppState.metricUnits ? 1.0 : 1.609344);
	}

	public static void requestExit() {
		exitRequested = true;
	}

	/**
	 * Reads the flag and clears it in one call, so each request is acted on once.
	 */
	public static boolean consumeExitRequest() {
		boolean result = exitRequested;
		exitRequested = false;
		return result;
	}

	/**
	 * The next loadSettings call then creates a new PreferenceStore.
	 */
	public static void resetSettingsStore() {
		settingsStore = null;
	}

	/**
	 * Returns ANDROID_ID, or a generated id when that is unusable. The generated id is "x", then
	 * the date as yyMMdd, then the hex of a random long, upper-cased and cut to 16 characters. For
	 * example, with 16 hex digits this leaves "x", six date digits and the first nine hex digits.
	 * loadSettings passes the result as the default for "DeviceID", so a generated id lasts only
	 * once saveState writes that key.
	 */
	private static String generateDeviceId(Context context) {
		String deviceId = null;
		try {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd",
					AppState.systemLocale);
			Random random = new Random(SystemClock.uptimeMillis());
			String fallback = formatter.format(GregorianCalendar.getInstance().getTime()
					.getTime());
			fallback = "x" + fallback + Long.toHexString(random.nextLong());
			fallback = fallback.toUpperCase(AppState.systemLocale);
			if (fallback.length() > 16) {
				fallback = fallback.substring(0, 16);
			}
			// Missing, empty or known bogus Android ids are replaced by a generated one
			if (deviceId == null
					|| deviceId.length() == 0
					|| deviceId.equalsIgnoreCase("9774d56d682e549c")
					|| deviceId.startsWith("0123456789")
					|| deviceId.startsWith("1234567890")) {
				// The fallback is built on every call but used only for the cases this condition
				// lists.
				deviceId = fallback;
			}
		} catch (Exception e) {
			deviceId = "FEDCBA9876543210";
		}
		return deviceId;
	}

	/**
	 * Writes the session state, such as the map position, GPS fix, trip counters, recent places,
	 * route points, traffic limits and disabled maps, under the keys that loadSettings reads. It
	 * commits once at the end.
	 */
	public static void saveState() {
		try {
			PreferenceStore sharedPrefs = getSettingsStore();
			if (sharedPrefs == null) {
				return;
			}

			sharedPrefs.putString("Version", AppState.licensedVersion);
			sharedPrefs.putString("License", AppState.shareText);
			sharedPrefs.putString("DeviceID", AppState.lastError);
			sharedPrefs.putBoolean("LicenseDisableGPS", AppState.restrictedLicense);
			sharedPrefs.putBoolean("FirstStart", AppState.firstRun);
			sharedPrefs.putFloat("Lat", (float) AppState.mapX);
			sharedPrefs.putFloat("Lon", (float) AppState.mapY);
			sharedPrefs.putFloat("Angle", (float) AppState.mapAngle);
			sharedPrefs.putFloat("Zoom", (float) AppState.zoom);
			sharedPrefs.putFloat("GPSLat", (float) AppState.offsetX);
			sharedPrefs.putFloat("GPSLon", (float) AppState.offsetY);
			sharedPrefs.putFloat("GPSAlt", (float) AppState.gpsAltitude);
			sharedPrefs.putFloat("GPSAngle", (float) AppState.bearing);

			// A destination is kept only while a route is active. Otherwise 0 is stored.
			sharedPrefs.putFloat("RestoreRouteLat", AppState.routeActive ? (float) AppState.destX : 0f);
			sharedPrefs.putFloat("RestoreRouteLon", AppState.routeActive ? (float) AppState.destY : 0f);
			sharedPrefs.putString("SearchCity", AppState.searchCity);
			sharedPrefs.putBoolean("GPSTimeETA", AppState.navigating);
			sharedPrefs.putInt("TripDistance", AppState.tripDistance);
			sharedPrefs.putInt("TripTime", AppState.tripTime);
			sharedPrefs.putInt("TripMaxSpeed", AppState.tripMaxSpeed);
			sharedPrefs.putLong("TripTotalMileage", AppState.lastObjectTime);
			sharedPrefs.putInt("LaunchCount", AppState.dayNightMode);
			sharedPrefs.putInt("RateLaunchCount", AppState.dayNightInterval);

			// Always writes 50 recent slots. loadSettings fills all 50 entries of objectCache and
			// recentPositions on every load.
			for (int i = 0; i < 50; i++) {
				String index = Integer.toString(i);
				sharedPrefs.putString("RecentListData" + index, AppState.objectCache[i].name);
				sharedPrefs.putString("RecentListInfo" + index, AppState.objectCache[i].subtitle);
				sharedPrefs.putInt("RecentListCount" + index, AppState.recentPositions[i].visits);
				sharedPrefs.putFloat("RecentListLat" + index, (float) AppState.recentPositions[i].latitude);
				sharedPrefs.putFloat("RecentListLon" + index, (float) AppState.recentPositions[i].longitude);
			}

			// Written as count, then ";x:y" for each point. For example, one point gives
			// "1;1.5:2.5", which restoreRoutePoints reads back.
			String routePoints = Integer.toString(AppState.pathCount);
			for (int i = 0; i < AppState.pathCount; i++) {
				routePoints = routePoints + ";" + Double.toString(AppState.pathX[i]);
				routePoints = routePoints + ":" + Double.toString(AppState.pathY[i]);
			}
			sharedPrefs.putString("RoutePointsData", routePoints);

			// Same layout as the route points with the type added: "count;x:y:type", for example
			// "1;1.0:2.0:3".
			String trafficPoints = Integer.toString(AppState.vertexCount);
			for (int i = 0; i < AppState.vertexCount; i++) {
				trafficPoints = trafficPoints + ";" + Double.toString(AppState.vertexX[i]);
				trafficPoints = trafficPoints + ":" + Double.toString(AppState.vertexY[i]);
				trafficPoints = trafficPoints + ":" + Integer.toString(AppState.vertexType[i]);
			}
			sharedPrefs.putString("TrafficData", trafficPoints);

			sharedPrefs.putInt("TextInfoVersion", AppState.textInfoVersion);
			sharedPrefs.putString("TextInfoMapPages", AppState.mapPages);
			sharedPrefs.putString("TextInfoMapDuplicates", AppState.mapDuplicates);
			sharedPrefs.putString("TextInfoMessage", AppState.textInfoMessage);

			String disabledEntries = "";
			for (int i = 0; i < AppState.pendingSegments.size(); i++) {
				String version = AppState.pendingSegments.get(i).code;
				// Character 10 is a newline, so only the first line of the code is kept.
				int newlineIndex = version.indexOf(10);
				if (newlineIndex != -1) {
					version = version.substring(0, newlineIndex);
				}
				// A single space stands in for an empty version. An empty last field would be
				// dropped by split(";") on load, making the count odd so that the whole list is
				// skipped.
				if (version.length() == 0) {
					version = " ";
				}
				// Any ';' inside a name or version becomes ',', so it cannot break the
				// name;version pairing.
				disabledEntries = disabledEntries + (AppState.pendingSegments.get(i).fileName.replace(';', ',')) + ";";
				disabledEntries = disabledEntries + (version.replace(';', ',')) + ";";
			}
			sharedPrefs.putString("DisabledMaps", disabledEntries);

			sharedPrefs.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the current uptime when active, and 0 otherwise.
	 */
	public static void setUserActive(boolean active) {
		AppState.lastUpdateTime = active ? SystemClock.uptimeMillis() : 0;
	}

	/**
	 * Records a flag for a file in AppState.downloadedFiles, persists it, and returns true only if that
	 * file already had the same flag.
	 */
	static boolean setDownloadedFileFlag(final String fileName, final int flag) {
		// For example, "a;1;b;2" with file b and flag 3 is rebuilt as "a;1;b;3;" and trimmed to
		// "a;1;b;3", returning false. With flag 2 instead it returns true. A new file c gives
		// "a;1;b;2;c;3".
		String[] entries = AppState.downloadedFiles.split(";");
		boolean alreadyDownloaded = false;
		AppState.downloadedFiles = "";
		// An odd entry count means the list is malformed or empty. An empty downloadedFiles splits into
		// one empty entry, so the old content is dropped and only the new pair is kept.
		if (!(entries.length % 2 == 1)) {
			boolean updated = false;
			for (int i = 0; i < entries.length; i += 2) {
				if (entries[i].equals(fileName)) {
					updated = true;
					if (entries[i + 1].equals(Integer.toString(flag))) {
						alreadyDownloaded = true;
					}
					entries[i + 1] = Integer.toString(flag);
				}
				// Every existing pair is copied back, a matched one with the new flag. Only unknown
				// files get a new pair.
				AppState.downloadedFiles += entries[i] + ";" + entries[i + 1] + ";";
			}
			if (!updated) {
				AppState.downloadedFiles += fileName + ";" + Integer.toString(flag) + ";";
			}
		} else {
			AppState.downloadedFiles += fileName + ";" + Integer.toString(flag) + ";";
		}
		// Drops the trailing ';' left by the last appended pair.
		if (AppState.downloadedFiles.length() > 0) {
			AppState.downloadedFiles = AppState.downloadedFiles.substring(0, AppState.downloadedFiles.length() - 1);
		}

		// downloadedfiles is one of the keys that saveSettings writes, so the new list is
		// persisted here.
		saveSettings();

		return alreadyDownloaded;
	}

	/**
	 * A fix of exactly 0,0 counts as no position. That is also the GPSLat and GPSLon default in
	 * loadSettings.
	 */
	static boolean hasGpsPosition() {
		if ((AppState.offsetX == 0) && (AppState.offsetY == 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Parses the "count;x:y;x:y" string from RoutePointsData, written by saveState. For
	 * example, "2;1.0:2.0;3.0:4.0" restores two points.
	 */
	public static void restoreRoutePoints() {
		AppState.pathCount = 0;
		try {
			String[] routeData = AppState.routePointsData.split(";");
			// The default "0" splits into one entry, so no points are restored.
			if (routeData.length <= 1) {
				return;
			}
			int count = Integer.valueOf(routeData[0]);
			// The count must equal the number of point entries, otherwise nothing is restored.
			if (!(routeData.length == count + 1)) {
				return;
			}
			for (int i = 0; i < count; i++) {
				String[] point = routeData[i + 1].split(":");
				// A malformed point is skipped without failing the rest.
				if (point.length != 2) {
					continue;
				}
				AppState.pathX[AppState.pathCount] = Double.valueOf(point[0]);
				AppState.pathY[AppState.pathCount] = Double.valueOf(point[1]);
				AppState.pathCount += 1;
				// Stops at 9 points, the same limit that toggleRoutePoint applies when adding.
				if (AppState.pathCount == 9) {
					break;
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * The route option checkboxes map to bits of routeOptions: box 0 is bit 4, box 1 is bit 1,
	 * and box 2 is bit 2. For example, 5 means boxes 0 and 1 are checked.
	 */
	private void showRouteOptionsDialog(boolean restoreSelections) {
		if (!restoreSelections) {
			// For example, the default routeOptions of 2 gives boxes [false, false, true].
			routeOptionsSelection[0] = (AppState.routeOptions & 4) == 4;
			routeOptionsSelection[1] = (AppState.routeOptions & 1) == 1;
			routeOptionsSelection[2] = (AppState.routeOptions & 2) == 2;
		}
		String[] choices = new String[routeOptionsCount];
		boolean[] selections = new boolean[routeOptionsCount];
		for (int i = 0; i < routeOptionsCount; i++) {
			choices[i] = getString(labelRouteOptions[i]);
			selections[i] = routeOptionsSelection[i];
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_routeoptions);
		builder.setMultiChoiceItems(choices, selections, new OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialogInterface, int index, boolean isChecked) {
				routeOptionsSelection[index] = isChecked;
			}
		});

		builder.setPositiveButton(R.string.btn_ok, new OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// Rebuilds routeOptions from scratch only if at least one box differs from its
				// bit. Checking boxes 0 and 2 gives 4 + 2 = 6.
				boolean updated = ((AppState.routeOptions & 4) == 4) != routeOptionsSelection[0];
				if (updated
						|| (((AppState.routeOptions & 1) == 1) != routeOptionsSelection[1])
						|| (((AppState.routeOptions & 2) == 2) != routeOptionsSelection[2])) {
					AppState.routeOptions = 0;
					if (routeOptionsSelection[0]) {
						AppState.routeOptions += 4;
					}
					if (routeOptionsSelection[1]) {
						AppState.routeOptions += 1;
					}
					if (routeOptionsSelection[2]) {
						AppState.routeOptions += 2;
					}
					SettingsActivity.saveSettings();
					// A new route is requested only when one is active, and the redraw is tied to
					// that request.
					if (AppState.routeActive) {
						AppState.routeRequested = true;
						AppState.mapDirty = true;
					}
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		try {
			dialog = builder.create();
			dialog.show();
			pendingAlertId = R.string.settings_routeoptions;
		} catch (Exception e) {
		}

	}

	/**
	 * Parses TrafficData in "count;x:y:type" form. Each limit goes to the engine first and is kept
	 * through updateTrafficLimit only if the engine does not return -1. vertexCount is zeroed
	 * first, so the list ends up holding only accepted limits.
	 */
	public static void restoreTrafficLimits() {
		AppState.vertexCount = 0;
		try {
			String[] limitData = AppState.trafficData.split(";");
			if (limitData.length <= 1) {
				return;
			}
			// Reused for every entry, because the engine call takes its coordinates as an array.
			double[] coords = new double[2];
			int count = Integer.valueOf(limitData[0]);
			if (!(limitData.length == count + 1)) {
				return;
			}
			for (int i = 0; i < count; i++) {
				String[] parts = limitData[i + 1].split(":");
				if (!(parts.length == 3)) {
					continue;
				}
				coords[0] = Double.valueOf(parts[0]).doubleValue();
				coords[1] = Double.valueOf(parts[1]).doubleValue();
				int limitType = Integer.valueOf(parts[2]).intValue();
				if (TMEngine.TrafficLimitation(coords, limitType) != -1) {
					SettingsActivity.updateTrafficLimit(coords[0], coords[1], limitType);
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Finds a limit by exact coordinate match. Type 0 on a known point removes it and shifts the
	 * later entries down. Another type on a known point replaces its type. An unknown point is
	 * appended while fewer than 100 are stored. For example, removing B from A, B, C moves C to
	 * index 1 and leaves a count of 2.
	 */
	public static void updateTrafficLimit(double latitude, double longitude, int limitType) {
		int index = 0;
		while (index < AppState.vertexCount
				&& (AppState.vertexX[index] != latitude || AppState.vertexY[index] != longitude)) {
			index++;
		}
		if (index != AppState.vertexCount && limitType == 0) {
			// A zero type removes an existing limit
			AppState.vertexCount--;
			while (index < AppState.vertexCount) {
				AppState.vertexX[index] = AppState.vertexX[index + 1];
				AppState.vertexY[index] = AppState.vertexY[index + 1];
				AppState.vertexType[index] = AppState.vertexType[index + 1];
				index++;
			}
		} else if (index != AppState.vertexCount) {
			AppState.vertexType[index] = limitType;
		} else if (index < 100) {
			AppState.vertexCount++;
			AppState.vertexX[index] = latitude;
			AppState.vertexY[index] = longitude;
			AppState.vertexType[index] = limitType;
		}
	}

	public static void reapplyTrafficLimits() {
		// Resets the engine's traffic limits and registers the stored ones again
		TMEngine.TrafficLimitation(null, -2);
		// The stored limits are sent to the engine again in their list order.
		double[] coords = new double[2];
		for (int i = 0; i < AppState.vertexCount; i++) {
			coords[0] = AppState.vertexX[i];
			coords[1] = AppState.vertexY[i];
			TMEngine.TrafficLimitation(coords, AppState.vertexType[i]);
		}
	}

	/**
	 * The three boxes mirror the speed cam, speed limit and road event sounds. OK saves only when
	 * one changed. It sets no mapDirty, because sounds do not change the map.
	 */
	private void showWarningsDialog(boolean restoreSelections) {
		if (!restoreSelections) {
			warningsSelection[0] = AppState.speedCamSound;
			warningsSelection[1] = AppState.speedLimitSound;
			warningsSelection[2] = AppState.roadEventSound;
		}
		String[] choices = new String[warningsCount];
		boolean[] selections = new boolean[warningsCount];
		for (int i = 0; i < warningsCount; i++) {
			choices[i] = getString(labelWarnings[i]);
			selections[i] = warningsSelection[i];
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_warnings);
		builder.setMultiChoiceItems(choices, selections, new OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialogInterface, int index, boolean isChecked) {
				warningsSelection[index] = isChecked;
			}
		});

		builder.setPositiveButton(R.string.btn_ok, new OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				if (warningsSelection[0] != AppState.speedCamSound
						|| warningsSelection[1] != AppState.speedLimitSound
						|| warningsSelection[2] != AppState.roadEventSound) {
					AppState.speedCamSound = warningsSelection[0];
					AppState.speedLimitSound = warningsSelection[1];
					AppState.roadEventSound = warningsSelection[2];
					SettingsActivity.saveSettings();
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		try {
			dialog = builder.create();
			dialog.show();
			pendingAlertId = R.string.settings_warnings;
		} catch (Exception e) {
		}

	}

	/**
	 * Threshold is a textScale of 7.
	 */
	public static boolean isLargeScreen() {
		return AppState.textScale >= 7.0f;
	}

	private void showViewModeDialog(boolean restoreSelections) {
		// Without 3D the volumetric entry is hidden and slot 5 shows the north-up option
		final int mapFrameModeIndex = 5;
		// Box 4 is 3D, which is on whenever viewMode is nonzero. Boxes 5 to 7 map to map hints,
		// flatView and showDebug.
		if (!restoreSelections) {
			viewModeSelection[0] = AppState.fullScreen;
			viewModeSelection[1] = AppState.autoNight;
			viewModeSelection[2] = AppState.autoZoom;
			viewModeSelection[3] = AppState.metricUnits;
			viewModeSelection[4] = AppState.viewMode != 0;
			viewModeSelection[5] = AppState.showMapHints;
			viewModeSelection[6] = AppState.flatView;
			viewModeSelection[7] = AppState.showDebug;
		}
		// With 3D off, rows 5 and 6 are hidden and row 5 shows label 7.
		viewModeCount = viewModeSelection[4] ? 7 : 6;
		String[] choices = new String[viewModeCount];
		boolean[] selections = new boolean[viewModeCount];
		for (int i = 0; i < viewModeCount; i++) {
			// For example, with 3D off, i = 5 reads label 7 and selection 7.
			int labelIndex = (i == mapFrameModeIndex && !viewModeSelection[4]) ? 7 : i;
			choices[i] = getString(labelViewMode[labelIndex]);
			selections[i] = viewModeSelection[labelIndex];
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_viewmode);
		builder.setMultiChoiceItems(choices, selections, new OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialogInterface, int index, boolean isChecked) {
				// Turns a tap on the shown row 5 back into selection index 7 when 3D is off.
				if (index == mapFrameModeIndex && !viewModeSelection[4]) {
					index = 7;
				}
				viewModeSelection[index] = isChecked;
				if (index == 4) {
					// Reopens the dialog from the static array so the row count switches between 7
					// and 6. The old dialog is dismissed inside the call.
					showViewModeDialog(true);
				}
			}
		});
		builder.setPositiveButton(R.string.btn_ok, new OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				// Compares all eight boxes against AppState. Nothing is applied or saved unless at
				// least one differs.
				boolean was3d = AppState.viewMode != 0;
				if ((AppState.fullScreen != viewModeSelection[0])
						|| (AppState.autoNight != viewModeSelection[1])
						|| (AppState.autoZoom != viewModeSelection[2])
						|| (AppState.metricUnits != viewModeSelection[3])
						|| (was3d != viewModeSelection[4])
						|| (AppState.showMapHints != viewModeSelection[5])
						|| (AppState.flatView != viewModeSelection[6])
						|| (AppState.showDebug != viewModeSelection[7])) {
					AppState.fullScreen = viewModeSelection[0];
					// Turning automatic night off reapplies the chosen colour scheme.
					if (AppState.autoNight && !viewModeSelection[1]) {
						MapDataManager.applyColorScheme(AppState.selectedSegment);
					}
					AppState.autoNight = viewModeSelection[1];
					AppState.autoZoom = viewModeSelection[2];
					// The metric and mph overspeed lists differ, so a unit change resets the index
					// to 0. It also swaps the overspeed labels that the next showSettingDialog
					// shows.
					if (AppState.metricUnits != viewModeSelection[3]) {
						AppState.metricUnits = viewModeSelection[3];
						TMEngine.SetMetricUnits(AppState.metricUnits);
						AppState.overSpeedIndex = 0;
						for (SettingItem item : preferenceItems) {
							if (item.key.equals("overspeed")) {
								item.choices = getResources().getStringArray(
										AppState.metricUnits ? R.array.settings_overspeed_list
												: R.array.settings_overspeed_mph_list);
								break;
							}
						}
					}
					// 3D off gives mode 0. 3D on gives mode 2 with hints and mode 1 without.
					AppState.viewMode = 0;
					AppState.showMapHints = viewModeSelection[5];
					if (viewModeSelection[4]) {
						AppState.viewMode = viewModeSelection[5] ? 2 : 1;
					}
					AppState.flatView = viewModeSelection[6];
					// Pitch returns to 1 only when 3D is toggled, not on other changes.
					if (was3d != viewModeSelection[4]) {
						AppState.pitch = 1;
					}
					AppState.showDebug = viewModeSelection[7];
					SettingsActivity.saveSettings();
					AppState.mapDirty = true;
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		try {
			dialog = builder.create();
			dialog.show();
			pendingAlertId = R.string.settings_viewmode;
		} catch (Exception e) {
		}
	}

	/**
	 * With markShown set, it stores the current time as an int string under "ad" and returns true.
	 * Without it, it returns true during a first start or once "ad" has ever been written. It
	 * returns false when there is no store or a read fails.
	 */
	public static boolean checkAdShown(boolean markShown) {
		try {
			PreferenceStore sharedPrefs = getSettingsStore();
			if (sharedPrefs == null) {
				return false;
			}
			if (markShown) {
				sharedPrefs.putString("ad", Integer.toString((int) System.currentTimeMillis()));
				sharedPrefs.commit();
				return true;
			}
			if (sharedPrefs.getBoolean("FirstStart", true)) {
				return true;
			}
			String timestamp = sharedPrefs.getString("ad", "");
			if (timestamp.length() > 0) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Looks for the first route point within a pick radius of the given position. With remove
	 * false, it only reports whether one is found, and returns false when there are no points.
	 * With remove true, a found point is deleted and it returns false. Otherwise the position is
	 * added while fewer than 9 points exist, and it returns true even when the list is full.
	 */
	static boolean toggleRoutePoint(double latitude, double longitude, boolean remove) {
		if (!remove) {
			if (AppState.pathCount == 0) {
				return false;
			}
		}
		double screenArea = AppState.screenDpi * AppState.screenDpi;
		// The pick radius in pixels is dpi / sqrt(128) * 2. For example, 320 dpi gives sqrt(800) *
		// 2, about 56.6, so the offset is 56.
		double pickRadius = Math.sqrt(screenArea / 128.0) * 2.0;
		// Dev2Geo writes into the shared geoPoint array, so each result is copied out before the
		// next call.
		TMEngine.Dev2Geo(0, 0, TMEngine.geoPoint);
		double referenceLatitude = TMEngine.geoPoint[0];
		double referenceLongitude = TMEngine.geoPoint[1];
		int offset = (int) pickRadius;
		TMEngine.Dev2Geo(offset, offset, TMEngine.geoPoint);
		// The geo distance between device (0, 0) and (offset, offset) gives the latitude and
		// longitude tolerances that a point must fall within.
		double maxLatitudeDiff = Math.abs(referenceLatitude - TMEngine.geoPoint[0]);
		double maxLongitudeDiff = Math.abs(referenceLongitude - TMEngine.geoPoint[1]);
		double latitudeDiff;
		double longitudeDiff;
		int index = 0;
		while (index < AppState.pathCount) {
			latitudeDiff = Math.abs(latitude - AppState.pathX[index]);
			longitudeDiff = Math.abs(longitude - AppState.pathY[index]);
			if ((latitudeDiff < maxLatitudeDiff) && (longitudeDiff < maxLongitudeDiff)) {
				break;
			}
			index++;
		}
		boolean pointFound = (index != AppState.pathCount);
		if (!remove) {
			return pointFound;
		}
		if (pointFound) {
			removeRoutePoint(index);
			return false;
		}
		if (AppState.pathCount < 9) {
			AppState.pathX[AppState.pathCount] = latitude;
			AppState.pathY[AppState.pathCount] = longitude;
			AppState.pathCount += 1;
		}
		return true;
	}

	/**
	 * Indexes outside 0 to pathCount - 1 are ignored. Later points shift down by one.
	 */
	static void removeRoutePoint(int startIndex) {
		if ((startIndex < 0) || (startIndex >= AppState.pathCount)) {
			return;
		}
		AppState.pathCount -= 1;
		while (startIndex < AppState.pathCount) {
			AppState.pathX[startIndex] = AppState.pathX[(startIndex + 1)];
			AppState.pathY[startIndex] = AppState.pathY[(startIndex + 1)];
			startIndex++;
		}
	}

	/**
	 * Creates the store on first use, reads the session keys and then the settings through
	 * loadPrefsIntoState. On any exception with allowReset set, it clears and commits the store
	 * and retries once with allowReset false, so a second failure returns false. Nonzero jams and
	 * events check times are normalised to 1 only on success.
	 */
	public static boolean loadSettings(Context context, boolean allowReset) {
		try {
			if (settingsStore == null) {
				settingsStore = new PreferenceStore(context);
			}
			PreferenceStore sharedPrefs = getSettingsStore();
			if (sharedPrefs == null) {
				return false;
			}
			AppState.licensedVersion = sharedPrefs.getString("Version", "");
			AppState.shareText = sharedPrefs.getString("License", "");
			// The default id is generated on every call, but it is used only when no DeviceID is
			// stored.
			AppState.lastError = sharedPrefs.getString("DeviceID", generateDeviceId(context));
			AppState.restrictedLicense = sharedPrefs.getBoolean("LicenseDisableGPS", false);
			AppState.firstRun = sharedPrefs.getBoolean("FirstStart", true);
			AppState.mapX = sharedPrefs.getFloat("Lat", 0);
			AppState.mapY = sharedPrefs.getFloat("Lon", 0);
			AppState.mapAngle = sharedPrefs.getFloat("Angle", 0);
			AppState.zoom = sharedPrefs.getFloat("Zoom", 3);
			AppState.offsetX = sharedPrefs.getFloat("GPSLat", 0);
			AppState.offsetY = sharedPrefs.getFloat("GPSLon", 0);
			AppState.gpsAltitude = sharedPrefs.getFloat("GPSAlt", 0);
			AppState.bearing = sharedPrefs.getFloat("GPSAngle", 0);
			AppState.destX = sharedPrefs.getFloat("RestoreRouteLat", 0);
			AppState.destY = sharedPrefs.getFloat("RestoreRouteLon", 0);
			AppState.searchCity = sharedPrefs.getString("SearchCity", ":");
			AppState.navigating = sharedPrefs.getBoolean("GPSTimeETA", false);
			AppState.tripDistance = sharedPrefs.getInt("TripDistance", 0);
			AppState.tripTime = sharedPrefs.getInt("TripTime", 0);
			AppState.tripMaxSpeed = sharedPrefs.getInt("TripMaxSpeed", 0);
			AppState.lastObjectTime = sharedPrefs.getLong("TripTotalMileage", 0L);
			// The total mileage is never allowed below the current trip distance.
			if (AppState.lastObjectTime < AppState.tripDistance) {
				AppState.lastObjectTime = AppState.tripDistance;
			}
			AppState.dayNightMode = sharedPrefs.getInt("LaunchCount", 0);
			// A default of 10 shows the rate prompt once dayNightMode reaches 10.
			AppState.dayNightInterval = sharedPrefs.getInt("RateLaunchCount", 10);

			String index;

			for (int i = 0; i < 50; i++) {
				index = Integer.toString(i);
				String data = sharedPrefs.getString("RecentListData" + index, "");
				String info = sharedPrefs.getString("RecentListInfo" + index, "");
				AppState.objectCache[i] = new NamedIcon(data, info);
				double lat = sharedPrefs.getFloat("RecentListLat" + index, 0f);
				double lon = sharedPrefs.getFloat("RecentListLon" + index, 0f);
				int visits = sharedPrefs.getInt("RecentListCount" + index, 0);
				AppState.recentPositions[i] = new RecentPosition(lat, lon, visits);
			}

			// The default "0" parses to an empty list in restoreTrafficLimits. RoutePointsData
			// below uses the same default for restoreRoutePoints.
			AppState.trafficData = sharedPrefs.getString("TrafficData", "0");
			AppState.textInfoVersion = sharedPrefs.getInt("TextInfoVersion", 0);
			AppState.mapPages = sharedPrefs.getString("TextInfoMapPages", "RU");
			AppState.mapDuplicates = sharedPrefs.getString("TextInfoMapDuplicates", "");
			AppState.textInfoMessage = sharedPrefs.getString("TextInfoMessage", "");
			String disabledMapsRaw = sharedPrefs.getString("DisabledMaps", "");
			String[] disabledEntries = disabledMapsRaw.split(";");
			// DisabledMaps holds "name;version;" pairs. An odd count, for example from a name or
			// version containing ';', skips the whole list. saveState replaces ';' with ','.
			if (!(disabledEntries.length % 2 != 0)) {
				for (int i = 0; i < disabledEntries.length; i += 2) {
					// The shared TMEngine arrays are zeroed before each entry is built from them.
					for (int j = 0; j < TMEngine.mapInfo.length; j++) {
						TMEngine.mapInfo[j] = 0;
					}
					for (int j = 0; j < TMEngine.mapRect.length; j++) {
						TMEngine.mapRect[j] = 0.0;
					}
					for (int j = 0; j < TMEngine.geoPoint.length; j++) {
						TMEngine.geoPoint[j] = 0.0;
					}
					MapEntry entry = new MapEntry(disabledEntries[i],
							"", disabledEntries[(i + 1)], "",
							"", TMEngine.mapInfo,
							TMEngine.mapRect, TMEngine.geoPoint,
							Integer.MAX_VALUE, false);

					// Entries are appended to pendingSegments, so anything already in the list
					// stays.
					AppState.pendingSegments.add(entry);
				}
			}

			AppState.routePointsData = sharedPrefs.getString("RoutePointsData", "0");
			AppState.pendingMapNames = sharedPrefs.getString("availablemapslist", "");

			loadPrefsIntoState();
		} catch (Exception e) {
			if (allowReset) {
				PreferenceStore sharedPrefs = getSettingsStore();
				sharedPrefs.clear();
				sharedPrefs.commit();
				return loadSettings(context, false);
			}
			return false;
		}
		if (AppState.jamsCheckTime != 0) {
			AppState.jamsCheckTime = 1;
		}
		if (AppState.eventsCheckTime != 0) {
			AppState.eventsCheckTime = 1;
		}
		return true;
	}

	/**
	 * Takes fields in groups of four, where the second field of each group is a file name. It
	 * keeps each name up to its first dot and joins the names with ';'. For example,
	 * "a;x.map;b;c;d;y.dat;e;f" gives "x;y". A field count that is not a multiple of four is
	 * ignored. The store is written only when the joined list changes.
	 */
	public static void updateAvailableMaps(String mapEntries) {
		try {
			String[] parts = mapEntries.split(";");
			if (parts.length % 4 != 0) {
				return;
			}
			String result = "";
			for (int i = 0; i < parts.length; i += 4) {
				String[] nameParts = parts[(i + 1)].split("\\.");
				if (nameParts.length > 0) {
					if (i != 0) {
						result += ";";
					}
					result += nameParts[0];
				}
			}
			if (AppState.pendingMapNames.equals(result)) {
				return;
			}
			// pendingMapNames is updated even if the store is missing and the write is skipped.
			AppState.pendingMapNames = result;
			PreferenceStore sharedPrefs = getSettingsStore();
			if (sharedPrefs == null) {
				return;
			}
			sharedPrefs.putString("availablemapslist", result);
			sharedPrefs.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * One single-choice setting: its title resource, its store key and the labels whose row index
	 * is stored. For overspeed, choices is replaced when the unit system changes.
	 */
	private class SettingItem {
		public int titleResId;
		public String key;
		public String[] choices;

		public SettingItem(int resId, String settingKey, String[] optionValues) {
			titleResId = resId;
			key = settingKey;
			choices = optionValues;
		}

	}

}
