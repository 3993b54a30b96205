package ru.ralvivio.tourmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Search activity. Handles search across recent addresses, geographic
 * coordinates, streets and houses, cities and nearest objects of a type.
 */
public class SearchActivity extends Activity
		implements TextWatcher, View.OnClickListener,
		           AdapterView.OnItemClickListener,
		           TextView.OnEditorActionListener, MessageListener {

	private static WeakHandler<SearchActivity> messageHandler = null;
	private static HashMap<String, Bitmap> bitmapCache = new HashMap<>();
	private static int cachedImageSize = 0;

	// Saved state for back navigation
	private static int savedMode = -1;
	private static String savedStartText = null;
	private static String savedCityText = null;
	private static String savedInitialCityText = null;
	private static String savedPrevText = null;
	private static String savedSearchText = null;
	private static NamedIcon[] savedResults = null;
	private static int savedSelectedIndex = -1;
	private static int savedFirstVisible = -1;

	// Object types that are not offered in the object type list
	public static final List<String> excludedObjectTypes = Arrays.asList(
			new String[] {
					"%OTHER%", "%LABEL%", "%PEDESTRIAN WAY%",
					"%RAILWAY CROSSING%", "%TUNNEL%", "%TRAFFIC LIGHT%",
					"%BUMP%", "%DANGER/RESTRICTIONS%", "%CROSSING%",
					"%BRIDGE%", "%ARCH%", "%MARINE DANGER%"
			});

	// GPX import file tracking
	private static String[] importFileNames = null;
	private static boolean[] importSelected = null;
	private static boolean importedAny = false;

	// Activity state
	private int cityHeaderIndex;
	private int nearestHeaderIndex;
	private int headerCount;
	private int mode;
	private int searchStatus;       // 0 = initial, 1 = found, 2 = not found
	private final int debounceLong = 1000;
	private boolean returnToCaller = false;
	private int selectedIndex = -1;
	private boolean speechAvailable = false;

	// Menu item IDs
	private final int menuRename = Menu.NONE;
	private final int menuDelete = Menu.FIRST;
	private final int menuDeleteAll = Menu.FIRST + 1;
	private final int menuExport = Menu.FIRST + 2;
	private final int menuImport = Menu.FIRST + 3;

	private EditText searchField = null;
	private String previousText = "";
	private boolean ignoreTextChange = true;
	private ListView resultList = null;
	private ArrayList<NamedIcon> results = null;
	private ArrayList<Integer> resultIndexes = null;
	private int resultCounter = 0;
	private boolean contextMenuAllowed = true;

	private MapEntry originMap = null;
	private boolean hasCities = false;
	private String startText = null;
	private String cityText = "";
	private String initialCityText = null;
	private ArrayList<String> downloadItems = null;
	private String[] objectTypes = null;
	private ArrayList<String> countryCodes = null;
	private ArrayList<String> countryNames = null;
	private AlertDialog dialog = null;
	private EditText editField = null;
	private int dialogMessageId = -1;
	private int editIndex = -1;

	// Request codes
	private final int requestVoice = 7835;
	private final int requestImportFile = 7836;
	private final int requestExportFile = 7837;
	private final int permissionExport = 4491;
	private final int permissionImport = 4492;

	/**
	 * Parse a location string that may contain two coordinates.
	 * Replaces commas with spaces if there are two or more dots, replaces semicolons
	 * with spaces, and checks if the first two space-separated tokens are valid coordinates.
	 * Returns the map entry if coordinates are valid, or null.
	 */
	public static MapEntry parseLocation(String rawText, double[] coordOut) {
		// Count dots to determine decimal format
		int dotCount = 0;
		for (int i = 0; i < rawText.length(); i++) {
			if (rawText.charAt(i) == '.') dotCount++;
		}

		// With two or more dots, commas separate the coordinates
		String cleaned;
		if (dotCount >= 2) {
			cleaned = rawText.replace(",", " ");
		} else {
			cleaned = rawText;
		}
		cleaned = cleaned.replace(";", " ").replace("  ", " ").replace("  ", " ");

		// Split into tokens and try to parse two coordinates
		MapEntry mapEntry = null;
		while (true) {
			String[] parts = cleaned.split(" ");
			if (parts.length < 2) break;

			// Strip parenthetical text from second token
			int parenIdx = parts[1].indexOf("(");
			if (parenIdx > 0) {
				parts[1] = parts[1].substring(0, parenIdx);
			}

			boolean needsAlt = false;
			double coord1 = 0.0, coord2 = 0.0;
			try {
				coord1 = Double.parseDouble(parts[0]);
				coord2 = Double.parseDouble(parts[1]);
			} catch (Exception e) {
				needsAlt = true;
			}

			// Try with European decimal separator (comma instead of dot)
			if (needsAlt) {
				try {
					coord1 = Double.parseDouble(parts[0].replace(',', '.'));
					coord2 = Double.parseDouble(parts[1].replace(',', '.'));
				} catch (Exception e) {
					break;
				}
			}

			// Try the coordinates in the given order
			boolean swapped = false;
			mapEntry = MapsActivity.findMapAt(coord1, coord2);
			if (mapEntry == null) {
				// Try reverse order
				mapEntry = MapsActivity.findMapAt(coord2, coord1);
				swapped = true;
			}

			if (mapEntry != null) {
				if (coordOut != null) {
					coordOut[0] = swapped ? coord2 : coord1;
					coordOut[1] = swapped ? coord1 : coord2;
				}
			}
			break;
		}

		return mapEntry;
	}

	public static void resetState() {
		AppState.infoLines = null;
		clearSavedState();
	}

	/**
	 * Add context menu items depending on current state.
	 * Shows "delete all", and import/export when no search is active.
	 */
	private void addSearchMenuItems(Menu menu) {
		if (menu == null) return;
		try {
			String searchText = searchField.getText().toString();
			boolean hasText = (mode != 0 || searchText.length() > 0);

			MenuItem item = menu.add(0, menuDeleteAll, 0,
					R.string.search_contextmenu_deleteall);
			if (item != null && (AppState.objectCache[0].name.length() == 0 || hasText))
				item.setEnabled(false);

			if (AppState.routeMode != null || SettingsActivity.isDocumentPickerSupported()) {
				if (!hasText) {
					menu.add(0, menuImport, 0, R.string.search_contextmenu_import);
					item = menu.add(0, menuExport, 0,
							R.string.search_contextmenu_export);
					if (item != null && AppState.objectCache[0].name.length() == 0)
						item.setEnabled(false);
				}
			}
		} catch (Exception ignored) {
		}
	}

	// Move matching items to the front of the list, starting at startIndex
	private void moveMatchesFirst(String searchText, int startIndex) {
		if (searchText.length() == 0) return;

		int destIndex = startIndex;
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i).name.toUpperCase(AppState.systemLocale).startsWith(
					searchText.toUpperCase(AppState.systemLocale))) {
				results.add(destIndex, results.get(i));
				results.remove(i + 1);
				resultIndexes.add(destIndex, resultIndexes.get(i));
				resultIndexes.remove(i + 1);
				destIndex++;
			}
		}
	}

	private void showEditDialog(String editText, int selStart, int selEnd, int targetIndex) {
		if (dialog != null && dialog.isShowing())
			return;

		if (editText == null) return;

		editField = new EditText(this);
		editField.setSingleLine(false);
		editField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editField.setText(editText);

		if (selStart == -1)
			editField.selectAll();
		else
			editField.setSelection(selStart, selEnd);

		// Allow only one line break: ignore Enter when the text already has one
		editField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_ENTER
						&& editField.getText().toString().contains("\n");
			}
		});

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.info_edit_title);
		dlgBuilder.setView(editField);
		dlgBuilder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						String result = editField.getText().toString();
						if (editIndex < 0 || editIndex >= 50) return;

						if (result.length() > 0) {
							String[] lines = result.split("\n");
							String subtitle = lines.length > 1 ? lines[1] : "";

							boolean isDuplicate = false;
							for (int i = 0; i < 50; i++) {
								if (AppState.objectCache[i].name.equals(lines[0])
										&& AppState.objectCache[i].subtitle.equals(subtitle)) {
									isDuplicate = true;
									break;
								}
							}
							if (!isDuplicate) {
								AppState.objectCache[editIndex].name = lines[0];
								AppState.objectCache[editIndex].subtitle = subtitle;
							}
						} else {
							removeRecent(editIndex);
						}
						refreshResults();
					}
				});
		dlgBuilder.setNegativeButton(R.string.btn_cancel, null);
		dialogMessageId = R.string.info_edit_title;
		try {
			dialog = dlgBuilder.create();
			dialog.show();
		} catch (Exception ignored) {
		}

		editIndex = targetIndex;
	}

	/**
	 * Shows a location on the map and adds it to the recent list.
	 * Used when selecting a recent address, geocoded location, or object.
	 */
	public static void showLocation(String name, String subtitle,
	                                double lat, double lon) {
		AppState.mapX = lat;
		AppState.mapY = lon;
		AppState.mapAngle = 0.0;
		if (AppState.zoom > 3.0)
			AppState.zoom = 3.0;

		AppState.infoX = AppState.mapX;
		AppState.infoY = AppState.mapY;
		if (subtitle == null || subtitle.length() == 0)
			AppState.infoLines = new String[]{name};
		else
			AppState.infoLines = new String[]{name, subtitle};
		AppState.infoTitleLines = 1;
		AppState.infoType = 0;
		AppState.infoFade = 1;
		AppState.followGps = false;
		AppState.mapDirty = true;
		AppState.resetFlatView = true;
		SettingsActivity.setUserActive(true);

		addToRecent(name, subtitle, lat, lon, false);
	}

	// Add or update a location in the recent list
	public static void addToRecent(String name, String subtitle,
	                               double lat, double lon, boolean bumpVisits) {
		if (name == null || subtitle == null) return;

		int visits = 1;
		if (bumpVisits) {
			visits = AppState.recentPositions[0].visits + 1;
			if (visits < 5) visits = 5;
		}

		int i;
		for (i = 0; i < 50; i++) {
			if (AppState.objectCache[i].name.equals(name)
					&& AppState.objectCache[i].subtitle.equals(subtitle)) {
				visits = AppState.recentPositions[i].visits + 1;
				removeRecent(i);
				break;
			}
		}

		// Find position sorted by visit count (descending)
		int pos = 0;
		i = 49;
		while (pos < i && AppState.recentPositions[pos].visits > visits)
			pos++;
		while (i > pos) {
			AppState.objectCache[i] = AppState.objectCache[i - 1];
			AppState.recentPositions[i] = AppState.recentPositions[i - 1];
			i--;
		}
		AppState.objectCache[pos] = new NamedIcon(name, subtitle);
		AppState.recentPositions[pos] = new RecentPosition(lat, lon, visits);
		AppState.mapDirty = true;
	}

	// Add a matching result to the filtered list
	private void addResult(String name, String subtitle, String searchText) {
		boolean containsMatch = (searchText.length() == 0);
		if (!containsMatch) {
			String changeLetters = getString(R.string.change_letters);
			searchText = applyReplacements(
					searchText.toUpperCase(AppState.systemLocale), changeLetters);
			String upperName = applyReplacements(
					name.toUpperCase(AppState.systemLocale), changeLetters);
			containsMatch = upperName.contains(searchText);
		}

		if (containsMatch) {
			if (subtitle.startsWith("<img>")) {
				Bitmap bmp = null;
				try {
					int imgSize = TMEngine.GetObjectImage("", null, 0);
					if (imgSize >= 32 && subtitle.length() >= 8) {
						if (cachedImageSize != imgSize) {
							bitmapCache.clear();
							cachedImageSize = imgSize;
						}
						bmp = bitmapCache.get(subtitle);
						if (bmp == null) {
							try {
								String imgName = subtitle.substring(6,
										subtitle.length() - 1);
								int[] pixels = new int[imgSize * imgSize];
								int actualSize = TMEngine.GetObjectImage(imgName, pixels, imgSize);
								if (actualSize > 0) {
									// Swap R and B channels for correct rendering
									for (int i = 0; i < actualSize * actualSize; i++)
										pixels[i] = (pixels[i] & 0xff00ff00)
												+ ((pixels[i] & 0xff0000) >> 16)
												+ ((pixels[i] & 0x000000ff) << 16);
									bmp = Bitmap.createBitmap(actualSize, actualSize,
											Bitmap.Config.ARGB_8888);
									bmp.setPixels(pixels, 0, actualSize, 0, 0,
											actualSize, actualSize);
								}
								if (bmp != null)
									bitmapCache.put(subtitle, bmp);
							} catch (Exception e) {
								// Image decode failed
							}
						}
					}
				} catch (Exception e) {
					// Image retrieval failed
				}
				results.add(new NamedIcon(name, bmp));
			} else {
				results.add(new NamedIcon(name, subtitle));
			}
			resultIndexes.add(resultCounter);
		}
		resultCounter++;
	}

	/**
	 * Writes recent entries in GPX (GPS Exchange) XML format.
	 */
	private static boolean writeGpx(FileOutputStream out) {
		try {
			// Write GPX header
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
			out.write("<gpx version=\"1.0\" creator=\"TourMap\">\r\n".getBytes());
			for (int i = 0; i < 50; i++) {
				if (AppState.objectCache[i].name.length() == 0) break;

				// Write waypoint element with coordinates
				String point = String.format(Locale.US,
						" lat=\"%.8f\" lon=\"%.8f\">",
						AppState.recentPositions[i].latitude,
						AppState.recentPositions[i].longitude);

				point += "<name>"
						+ PreferenceStore.escapeXml(AppState.objectCache[i].name)
						+ "</name>";

				if (AppState.objectCache[i].subtitle.length() != 0)
					point += "<desc>"
							+ PreferenceStore.escapeXml(AppState.objectCache[i].subtitle)
							+ "</desc>";

				if (AppState.recentPositions[i].visits > 1)
					point += "<cmt>#"
							+ Integer.toString(AppState.recentPositions[i].visits)
							+ "</cmt>";

				out.write(("\t<wpt" + point + "</wpt>\r\n").getBytes());
			}
			// Write GPX footer
			out.write("</gpx>\r\n".getBytes());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Performs a direct object/street search using the native library.
	 * Returns true if a result was found and stored in AppState.mapObjects.
	 */
	public static boolean searchStreet(String searchText) {
		AppState.mapObjects = null;
		AppState.objectDistances = null;
		AppState.selectedObjectName = null;

		// Clean up search text - remove commas, semicolons, multiple spaces
		searchText = searchText.replace(",", " ").replace(";", " ")
				.replace("  ", " ").replace("  ", " ").trim();

		String cityPrefix = AppState.searchCity.toUpperCase(AppState.systemLocale);
		if (cityPrefix.length() > 0 && cityPrefix.charAt(0) == ':')
			cityPrefix = cityPrefix.substring(1);

		int found = TMEngine.FindStreetsAndObjects(cityPrefix,
				searchText.toUpperCase(AppState.systemLocale), 0);
		if (found == 0) return false;

		// Find first street entry (type != 1) and get its object list
		for (int i = 0; i < found; i++) {
			String result = TMEngine.GetFindResult(i, null);
			if (result == null) return false;
			String[] parts = splitResult(result, false);
			if (parts.length != 3 || parts[2].equals("1"))
				continue;
			int objCount = TMEngine.FindStreetObjectList(i);
			if (objCount <= 0) return false;

			// Use the first object of the list
			double[] entryCoords = new double[2];
			String houseResult = TMEngine.GetFindResult(0, entryCoords);
			if (houseResult == null) return false;
			String[] houseParts = splitResult(houseResult, false);
			if (houseParts.length != 3) return false;

			AppState.mapObjects = new NamedIcon[1];
			AppState.mapObjects[0] = new NamedIcon(houseParts[0], houseParts[1]);
			AppState.objectDistances = entryCoords;
			return true;
		}
		return false;
	}

	/**
	 * Parse and search an address string like "city street number".
	 * A city name is looked for at the start or at the end of the text.
	 */
	public static boolean searchAddress(String addressText, String charReplacements) {
		// Normalize spacing
		String normalized = addressText.replace(",", " ").replace(";", " ")
				.replace('.', ' ').replace("  ", " ").replace("  ", " ").trim();

		// Join house number parts separated by a known word
		normalized = joinHouseNumberParts(normalized);

		String[] parts = normalized.split(" ");
		if (parts.length < 2) return false;

		// Find first part that looks like a house number (not the first token)
		int houseNumIdx = 1;
		boolean forcedSearch = false;
		while (houseNumIdx < parts.length && !looksLikeHouseNumber(parts[houseNumIdx]))
			houseNumIdx++;

		if (houseNumIdx == parts.length) {
			if (houseNumIdx < 4) return false;
			houseNumIdx--;  // Try last token as house number
			forcedSearch = true;
		}

		String houseNumber = parts[houseNumIdx].toUpperCase(AppState.systemLocale);
		String fullHouseNumber = null;
		if (houseNumIdx < parts.length - 1)
			fullHouseNumber = houseNumber + " "
					+ parts[houseNumIdx + 1].toUpperCase(AppState.systemLocale);
		if (houseNumIdx < parts.length - 2) {
			String[] separators = MapDataManager.getHouseNumberSeparators();
			for (int i = 1; i < separators.length; i += 2) {
				if ((" " + parts[houseNumIdx + 1] + " ").equals(separators[i])) {
					fullHouseNumber = fullHouseNumber + " "
							+ parts[houseNumIdx + 2].toUpperCase(AppState.systemLocale);
					break;
				}
			}
		}
		String houseNumberPrefix = null;
		if (houseNumber.length() > 1)
			houseNumberPrefix = houseNumber.substring(0, houseNumber.length() - 1);

		// Try to find a city name in the first tokens
		String cityName = AppState.searchCity;
		if (cityName.length() != 0 && cityName.charAt(0) == ':')
			cityName = cityName.substring(1);
		boolean cityAtStart = false;
		int startIdx = 0;
		if (houseNumIdx > 1) {
			int maxCityTokens = 1;
			if (houseNumIdx > 2) maxCityTokens = 2;
			if (houseNumIdx > 3) maxCityTokens = 3;
			startIdx = maxCityTokens;
			while (startIdx > 0) {
				String cityCandidate = parts[0];
				if (startIdx >= 2)
					cityCandidate = cityCandidate + " " + parts[1];
				if (startIdx == 3)
					cityCandidate = cityCandidate + " " + parts[2];
				cityCandidate = cityCandidate.toUpperCase(AppState.systemLocale);
				String city = findCity(cityCandidate);
				// Try hyphenated variant for multi-token city names
				if (startIdx > 1 && city.length() == 0 && cityCandidate.contains(" ")) {
					cityCandidate = cityCandidate.replace(' ', '-');
					city = findCity(cityCandidate);
				}
				city = city.toUpperCase(AppState.systemLocale);
				if (city.length() != 0
						&& (city.equals(cityCandidate)
						|| city.startsWith(cityCandidate + " ("))) {
					cityName = city;
					cityAtStart = true;
					break;
				}
				startIdx--;
			}
		}

		// If no city was found at the start, try matching one at the end
		if (!cityAtStart && parts.length > 2) {
			String tail = "";
			int endStart = houseNumIdx != parts.length ? houseNumIdx + 1 : 2;
			for (int i = parts.length - 1; i >= endStart; i--) {
				String upperPart = parts[i].toUpperCase(AppState.systemLocale);
				if (tail.length() != 0)
					tail = " " + tail;
				tail = upperPart + tail;
				String city = findCity(tail);
				String hyphenated;
				if (city.length() == 0 && tail.contains(" ")) {
					hyphenated = tail.replace(' ', '-');
					city = findCity(hyphenated);
				} else {
					hyphenated = tail;
				}
				if (city.length() == 0 && !upperPart.equals(hyphenated)) {
					city = findCity(upperPart);
				} else {
					upperPart = hyphenated;
				}
				city = city.toUpperCase(AppState.systemLocale);
				if (city.length() != 0
						&& (city.equals(upperPart)
						|| city.startsWith(upperPart + " ("))) {
					cityName = city;
					break;
				}
			}
		}

		// Collect remaining tokens as street name
		String street = "";
		String candidate = "";
		for (int i = startIdx; i < houseNumIdx; i++) {
			if (i == houseNumIdx - 1)
				candidate = street;
			if (street.length() > 0)
				street = street + " ";
			street = street + parts[i];
		}
		street = street.toUpperCase(AppState.systemLocale);
		if (street.length() < 3) return false;
		candidate = candidate.toUpperCase(AppState.systemLocale);
		if ((candidate.length() < 3)) candidate = "";

		ArrayList<NamedIcon> objectList = new ArrayList<>();
		ArrayList<Double> coordList = new ArrayList<>();

		// The search is repeated after a street's object list has been read
		int findIndex = -1;
		int resultCount = 0;
		while (findIndex < resultCount) {
			findIndex++;
			resultCount = TMEngine.FindStreetsAndObjects(
					cityName.toUpperCase(AppState.systemLocale), street, 0);
			if (findIndex == 0 && resultCount == 0 && candidate.length() != 0) {
				// Retry with the street name without its last word
				resultCount = TMEngine.FindStreetsAndObjects(
						cityName.toUpperCase(AppState.systemLocale), candidate, 0);
				street = candidate;
				candidate = "";
			}
			for (; findIndex < resultCount; findIndex++) {
				String result = TMEngine.GetFindResult(findIndex, null);
				if (result == null) return false;
				String[] fields = splitResult(result, false);
				if (fields.length != 3) return false;
				if (fields[2].equals("2")) {
					String resultStreet = applyReplacements(
							fields[0].toUpperCase(AppState.systemLocale), charReplacements);
					String searchStreet = applyReplacements(street, charReplacements);

					if (!resultStreet.startsWith(searchStreet)) {
						// Check reversed word orders
						boolean wordsMatch = false;
						String[] resultWords = resultStreet.split(" ");
						String[] searchWords = searchStreet.split(" ");
						if (resultWords.length >= 2 && searchWords.length == 2) {
							if ((resultWords[0] + resultWords[1])
									.startsWith(searchWords[1] + searchWords[0]))
								wordsMatch = true;
							if (!wordsMatch
									&& (resultWords[1] + resultWords[0])
									.startsWith(searchWords[0] + searchWords[1]))
								wordsMatch = true;
						}
						if (!wordsMatch) continue;
					}

					// Found matching street entry, get its object list
					int objCount = TMEngine.FindStreetObjectList(findIndex);
					if (objCount == 0) break;

					String normalizedHouseNumber = houseNumber
							.replace(" ", "").replace("/", "")
							.replace("\\", "").replace(",", "");
					String normalizedFullHouseNumber = null;
					if (fullHouseNumber != null)
						normalizedFullHouseNumber = fullHouseNumber
								.replace(" ", "").replace("/", "")
								.replace("\\", "").replace(",", "");

					// Scan objects for matching house number
					int searchModes = 2;
					if (houseNumberPrefix != null) searchModes = 3;
					for (int j = 0; j < searchModes; j++) {
						for (int k = 1; k < objCount; k++) {
							String objResult = TMEngine.GetFindResult(k, null);
							if (objResult == null) return false;
							String[] objFields = splitResult(objResult, false);
							if (objFields.length != 3) return false;

							String fieldUpper = objFields[0].toUpperCase(AppState.systemLocale);
							String fieldNorm = fieldUpper
									.replace(" ", "").replace("/", "")
									.replace("\\", "").replace(",", "");

							// Exact match on first pass
							boolean match = (j == 0 && (fieldUpper.equals(houseNumber)
									|| (fullHouseNumber != null && fieldUpper.equals(fullHouseNumber))));
							match = match || (j == 0 && (fieldNorm.equals(normalizedHouseNumber)
									|| (normalizedFullHouseNumber != null && fieldNorm.equals(normalizedFullHouseNumber))));
							// Prefix match on second pass
							match = match || (j == 1 && fieldUpper.startsWith(houseNumber));
							match = match || (j == 2 && fieldUpper.startsWith(houseNumberPrefix));
							// When forced search, every object matches
							match = match || forcedSearch;

							if (match) {
								searchModes = j + 1;
								double[] objCoords = new double[2];
								if (TMEngine.GetFindResult(k, objCoords) != null) {
									coordList.add(objCoords[0]);
									coordList.add(objCoords[1]);
									objectList.add(new NamedIcon(
											fields[0] + ", " + objFields[0], fields[1]));
								}
							}
						}
					}
					if (objectList.size() > 0
							&& objectList.size() == coordList.size() / 2) {
						AppState.mapObjects = new NamedIcon[objectList.size()];
						AppState.objectDistances = new double[coordList.size()];
						for (int i = 0; i < objectList.size(); i++) {
							AppState.mapObjects[i] = objectList.get(i);
							AppState.objectDistances[i * 2] = coordList.get(i * 2);
							AppState.objectDistances[i * 2 + 1] = coordList.get(i * 2 + 1);
						}
						return true;
					}
					break;
				}
			}
		}
		return false;
	}

	private static String[] splitResult(String name, boolean isObject) {
		String[] result = name.split("\n");
		if (result.length > 2 && result[0].indexOf("_\u0001") != -1) {
			String typeCode = result[0].substring(result[0].indexOf("_\u0001") + 2);
			result[0] = result[0].substring(0, result[0].indexOf("_\u0001"));
			// Append the object type to the name when requested
			if (isObject) {
				typeCode = MapDataManager.objectTypeFromKey("%" + typeCode + "%").toLowerCase(AppState.systemLocale);
				if (result[0].toLowerCase(AppState.systemLocale).indexOf(typeCode) == -1)
					result[0] = result[0] + ", " + typeCode;
			}
		}
		return result;
	}

	public static String stripParenthetical(String text) {
		if (text.endsWith(")") && text.contains(" ("))
			text = text.substring(0, text.indexOf(" ("));
		return text;
	}

	public static String applyReplacements(String text, String mappingPairs) {
		if (mappingPairs.length() % 3 != 0) return text;
		for (int i = 0; i < mappingPairs.length(); i += 3) {
			if (text.indexOf(mappingPairs.charAt(i)) != -1) {
				if (mappingPairs.charAt(i + 2) == ' ')
					text = text.replace(mappingPairs.charAt(i), mappingPairs.charAt(i + 1));
				else
					text = text.replace(mappingPairs.substring(i, i + 1),
							mappingPairs.substring(i + 1, i + 3));
			}
		}
		return text;
	}

	// Move the map to the last shown location and reset the search state
	public static void applyCurrentView() {
		AppState.simulationActive = true;
		JamsDataLoader.resetOnMove(AppState.infoX, AppState.infoY);
		AppState.offsetX = AppState.infoX;
		AppState.offsetY = AppState.infoY;
		AppState.speed = 0.0;
		AppState.bearing = 0.0;
		if (AppState.routeActive)
			AppState.routeRequested = true;
		resetState();
	}

	private void selectLocation(String name, String subtitle, double lat, double lon) {
		AppState.refreshInfo = true;
		showLocation(name, subtitle, lat, lon);
		saveState();
		finish();
	}

	// Check if a result is a "download map" entry and open MapsActivity to it.
	private boolean handleDownloadItem(int index) {
		String prefix = getString(R.string.search_download_map) + " ";
		String subtitle = results.get(index).subtitle;
		if (!subtitle.startsWith(prefix)) return false;

		subtitle = subtitle.substring(prefix.length());
		for (int i = 0; i < downloadItems.size(); i += 3) {
			if (downloadItems.get(i + 1).equals(subtitle)) {
				try {
					MapsActivity.prepareUpdate();
					MapsActivity.setMissingMaps("!;" + downloadItems.get(i));
					startActivityForResult(
							new Intent(getApplicationContext(), MapsActivity.class), 0);
				} catch (Exception e) {
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Parses a GPX file and adds its waypoints to the recent list.
	 * Returns true if the file contained at least one waypoint.
	 */
	private static boolean importGpx(InputStream in) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler reads localName, which only a namespace-aware parser gives
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Parser does not support these features
			}
			SAXParser parser = factory.newSAXParser();
			DefaultHandler handler = new DefaultHandler() {
				private boolean inGpx = false;
				private String elementChars = "";
				private String currentTag = "";
				private String wptName;
				private String wptDesc;
				private double wptLat;
				private double wptLon;
				private int wptVisits;
				private int importedCount = 0;
				ArrayList<NamedIcon> names = new ArrayList<NamedIcon>();
				ArrayList<RecentPosition> positions = new ArrayList<RecentPosition>();

				private void handleAttribute(String tagPath, String value) {
					try {
						if (inGpx) {
							if (tagPath.equals("gpx:wpt:lat:"))
								wptLat = Double.parseDouble(
										value.replace(',', '.'));
							else if (tagPath.equals("gpx:wpt:lon:"))
								wptLon = Double.parseDouble(
										value.replace(',', '.'));
							else if (tagPath.equals("gpx:wpt:name:"))
								wptName = value.replace("\\\"", "\"")
										.replace('\r', ' ').replace('\n', ' ');
							else if (tagPath.equals("gpx:wpt:desc:"))
								wptDesc = value.replace("\\\"", "\"")
										.replace('\r', ' ').replace('\n', ' ');
							else if (tagPath.equals("gpx:wpt:cmt:")) {
								if (value.length() > 1 && value.charAt(0) == '#') {
									wptVisits = Integer.parseInt(
											value.substring(1));
									if (wptVisits <= 0) wptVisits = 1;
								}
							}
						}
						if (tagPath.equals("gpx:version:")) {
							if (value.equals("1.0") || value.equals("1.1"))
								inGpx = true;
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void characters(char ch[], int start, int length) {
					for (int i = 0; i < length; i++)
						elementChars += ch[start + i];
				}

				@Override
				public void endElement(String uri, String localName,
				                       String qName) {
					if (elementChars.length() > 0)
						handleAttribute(currentTag, elementChars);

					// A waypoint without a name is skipped: the recent list ends at its first empty name
					if (currentTag.equals("gpx:wpt:")
							&& localName.equals("wpt") && wptName.length() > 0) {
						names.add(new NamedIcon(wptName, wptDesc));
						positions.add(new RecentPosition(wptLat, wptLon, wptVisits));
					}
					if (currentTag.equals("gpx:") && localName.equals("gpx")) {
						// Add imported waypoints front-to-back, skipping duplicates
						for (int i = names.size() - 1; i >= 0; i--) {
							boolean exists = false;
							int e = 0;
							while (e < 50 && AppState.objectCache[e].name.length() != 0) {
								if (AppState.objectCache[e].compareItems(names.get(i)) == 0) {
									exists = true;
									break;
								}
								e++;
							}
							if (!exists) {
								importedCount++;
								e = 49;
								while (e > 0) {
									AppState.objectCache[e] = AppState.objectCache[e - 1];
									AppState.recentPositions[e] = AppState.recentPositions[e - 1];
									e--;
								}
								AppState.objectCache[e] = names.get(i);
								AppState.recentPositions[e] = positions.get(i);
							}
						}

						// Bubble-sort the recent list by visit count
						if (importedCount > 0) {
							int count = 0;
							while (count < 50 && AppState.objectCache[count].name.length() != 0)
								count++;
							boolean reordered;
							do {
								reordered = false;
								for (int e = 0; e < count - 1; e++) {
									if (AppState.recentPositions[e].visits < AppState.recentPositions[e + 1].visits) {
										NamedIcon tmpObj = AppState.objectCache[e];
										AppState.objectCache[e] = AppState.objectCache[e + 1];
										AppState.objectCache[e + 1] = tmpObj;
										RecentPosition tmpImg = AppState.recentPositions[e];
										AppState.recentPositions[e] = AppState.recentPositions[e + 1];
										AppState.recentPositions[e + 1] = tmpImg;
										reordered = true;
									}
								}
							} while (reordered);
						}

						importedAny = names.size() > 0;
					}

					int idx = currentTag.lastIndexOf(localName + ":");
					if (currentTag.length()
							- idx == localName.length() + 1)
						currentTag = currentTag.substring(0, idx);
				}

				@Override
				public void startElement(String uri, String localName,
				                         String qName, Attributes attributes) {
					elementChars = "";
					currentTag = currentTag + localName + ":";
					if (currentTag.equals("gpx:wpt:")) {
						wptName = "";
						wptDesc = "";
						wptLon = wptLat = 0;
						wptVisits = 1;
					}
					int count = attributes.getLength();
					for (int i = 0; i < count; i++)
						handleAttribute(
								currentTag + attributes.getLocalName(i) + ":",
								attributes.getValue(i));
				}
			};
			importedAny = false;
			parser.parse(in, handler);
			AppState.mapDirty = true;
			return importedAny;
		} catch (Exception e) {
		}
		return false;
	}

	private void showMessage(int messageId) {
		if (dialog != null && dialog.isShowing())
			return;
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setMessage(messageId);
		dlgBuilder.setPositiveButton(R.string.btn_ok, null);
		dialogMessageId = messageId;
		try {
			dialog = dlgBuilder.create();
			dialog.show();
			TextView msgView = dialog.findViewById(android.R.id.message);
			if (msgView != null)
				msgView.setGravity(Gravity.CENTER);
		} catch (Exception e) {
		}
	}

	private boolean tryVoiceRoute(String searchText) {
		// Check if the search text starts with a routing keyword
		searchText = searchText
				.toUpperCase(AppState.systemLocale);
		String[] routeKeywords = getString(R.string.search_voice_route)
				.split(",");
		boolean matchedKeyword = false;
		for (String keyword : routeKeywords) {
			if (searchText.startsWith(keyword)) {
				matchedKeyword = true;
				searchText = searchText.substring(keyword.length())
						.toUpperCase(AppState.appLocale);
				break;
			}
		}
		// Look up matching recent entry by name
		for (int i = 0; i < 50; i++) {
			if (AppState.objectCache[i].name.length() == 0)
				break;
			if (AppState.objectCache[i].subtitle.length() == 0 &&
					AppState.objectCache[i].name
							.toUpperCase(AppState.systemLocale)
							.equals(searchText)) {
				AppState.mapObjects = null;
				AppState.objectDistances = null;
				AppState.selectedObjectName = null;
				if (matchedKeyword) {
					AppState.destX =
							AppState.recentPositions[i].latitude;
					AppState.destY =
							AppState.recentPositions[i].longitude;
					addToRecent(AppState.objectCache[i].name,
							AppState.objectCache[i].subtitle,
							AppState.recentPositions[i].latitude,
							AppState.recentPositions[i].longitude, false);
					AppState.routeRequested = true;
					AppState.userRoute = true;
					finish();
				} else {
					selectLocation(AppState.objectCache[i].name,
							AppState.objectCache[i].subtitle,
							AppState.recentPositions[i].latitude,
							AppState.recentPositions[i].longitude);
					AppState.infoType = 4;
				}
				return true;
			}
		}
		return false;
	}

	private void setSearchText(String text) {
		previousText = searchField.getText().toString();
		ignoreTextChange = false;
		searchField.setText(text);
		searchField.setSelection(text.length());
		ignoreTextChange = true;
	}

	private void sortResults(int headerOffset) {
		if (AppState.textCollator == null) return;
		boolean unsorted = true;
		for (int i = headerOffset; unsorted && i < results.size(); i++) {
			unsorted = false;
			for (int j = headerOffset; j < results.size() - 1; j++) {
				if (AppState.textCollator.compare(
						results.get(j).name, results.get(j + 1).name) > 0) {
					Collections.swap(results, j, j + 1);
					Collections.swap(resultIndexes, j, j + 1);
					unsorted = true;
				}
			}
		}
	}

	private void startImport() {
		if (SettingsActivity.isDocumentPickerSupported()) {
			// Use the document picker
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/*");
			startActivityForResult(intent, requestImportFile);
		} else if (listGpxFiles() <= 0) {
			showMessage(R.string.search_import_no_gpx_files);
		} else {
			showImportDialog();
		}
	}

	private void addDownloadMatches(String searchText) {
		if (results.size() != 0 || downloadItems.size() <= 0)
			return;

		String downloadPrefix = " "
				+ searchText.toUpperCase(AppState.systemLocale) + ",";
		for (int i = 0; i < downloadItems.size(); i += 3) {
			int pos = downloadItems.get(i + 2)
					.toUpperCase(AppState.systemLocale)
					.indexOf(downloadPrefix);
			if (pos != -1)
				addResult(
						downloadItems.get(i + 2).substring(
								pos + 1,
								pos + downloadPrefix.length() - 1),
						getString(R.string.search_download_map)
								+ " " + downloadItems.get(i + 1), "");
		}
	}

	// Exports recent entries to a GPX file.
	private void startExport() {
		if (SettingsActivity.isDocumentPickerSupported()) {
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/*");
			intent.putExtra(Intent.EXTRA_TITLE, "TourMap.gpx");
			startActivityForResult(intent, requestExportFile);
			return;
		}

		// Write directly to the storage folder
		boolean success = false;
		File file = null;
		try {
			// Find available filename
			int fileNum = 1;
			while (fileNum < 100) {
				String name = "TourMap.gpx";
				if (fileNum > 1)
					name = "TourMap-" + Integer.toString(
							fileNum) + ".gpx";
				file = new File(AppState.routeMode + name);
				if (file.exists()) {
					file = null;
					fileNum++;
					continue;
				}
				break;
			}

			if (file != null) {
				file.createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				success = writeGpx(out);
				out.close();
			}
		} catch (Exception e) {}

		showMessage(success ? R.string.search_export_success
				: R.string.search_export_failed);
	}

	private static boolean looksLikeHouseNumber(String s) {
		if (s == null || s.length() == 0 || s.charAt(0) < '0'
				|| s.charAt(0) > '9')
			return false;
		int digits = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) >= '0' && s.charAt(i) <= '9')
				digits++;
		return digits * 2 > s.length();
	}

	// Join two house number parts that are separated by a known word.
	private static String joinHouseNumberParts(String address) {
		String[] tokens = address.split(" ");
		if (tokens.length <= 3) return address;
		for (int i = 2; i < tokens.length - 1; i++) {
			if (!looksLikeHouseNumber(tokens[i - 1])) continue;
			boolean nextIsNumber = looksLikeHouseNumber(tokens[i + 1])
					|| tokens[i + 1].length() == 1;
			if (!nextIsNumber) continue;

			String[] typePairs = MapDataManager.getHouseNumberSeparators();
			for (int j = 0; j < typePairs.length; j += 2) {
				if (tokens[i]
						.equalsIgnoreCase(typePairs[j])) {
					return address.replace(
							tokens[i - 1] + " " + tokens[i]
									+ " " + tokens[i + 1],
							tokens[i - 1] + typePairs[j + 1]
									+ tokens[i + 1]);
				}
			}
		}
		return address;
	}

	private void flushSearchMessages() {
		if (messageHandler != null && messageHandler.hasMessages(0)) {
			messageHandler.removeMessages(0);
			messageHandler.sendEmptyMessage(0);
		}
		if (messageHandler != null && messageHandler.hasMessages(2)) {
			messageHandler.removeMessages(2);
			messageHandler.sendEmptyMessage(2);
		}
	}

	private static String findCity(String city) {
		String results = TMEngine.GetCitiesList(city, 25);
		if (results.length() == 0) return results;
		String[] cities = results.toUpperCase(AppState.systemLocale)
				.split("\n");
		for (String s : cities)
			if (s.equals(city) || (s.startsWith(city + " ")
					&& s.indexOf(city, city.length()) > 0))
				return s;
		return cities[0];
	}

	private void startVoiceSearch() {
		if (!speechAvailable) return;
		try {
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			startActivityForResult(intent, requestVoice);
		} catch (Exception ignored) {
		}
	}

	private void refreshResults() {
		clearResults();
		String searchText = searchField.getText().toString().trim();
		switch (mode) {
			case 0:  // Main search
				if (AppState.searchCity.length() == 0)
					searchField.setHint(R.string.search_hint_findonmap);
				else
					searchField.setHint(getString(R.string.search_hint_findincity)
							+ " " + AppState.searchCity);
				if (AppState.mapObjects != null) {
					// Show results from object search
					for (NamedIcon obj : AppState.mapObjects)
						addResult(obj.name, obj.subtitle, "");

					if (AppState.objectDistances == null) {
						if (AppState.mapObjects.length == 0
								&& AppState.selectedObjectName == null)
							addDownloadMatches(searchText);
						int sortStart = (AppState.selectedObjectName != null) ? 1 : 0;
						sortResults(sortStart);
						moveMatchesFirst(searchText, sortStart);
					}
				} else {
					addDefaultEntries();
				}
				break;
			case 1:  // Country list
				searchField.setHint(R.string.search_hint_contry);
				for (String s : countryNames)
					addResult(s, "", searchText);
				Collections.sort(results);
				moveMatchesFirst(searchText, 0);
				break;
			case 2:  // City list
				searchField.setHint(R.string.search_hint_city);
				String cityList = TMEngine
						.GetCitiesList(searchText
								.toUpperCase(AppState.systemLocale), 0);
				if (cityList.length() != 0)
					for (String city : cityList.split("\n")) {
						if (city.endsWith(")") && city.contains(" (")) {
							int idx = city.indexOf(" (");
							addResult(city.substring(0, idx), city
									.substring(idx + 2,
											city.length() - 1),
									"");
						} else
							addResult(city, "", "");
					}

				addDownloadMatches(searchText);
				Collections.sort(results);
				moveMatchesFirst(searchText, 0);
				results.add(0, new NamedIcon(
						getString(R.string.search_allcities),
						getString(R.string.search_allcities_info)));
				results.add(0, new NamedIcon(
						getString(R.string.search_nearestcity),
						getString(R.string.search_nearestcity_info)));
				if (countryCodes.size() > 1)
					results.add(0, new NamedIcon(
							getString(R.string.search_country), ""));
				break;
			case 3:  // Object type list
				searchField.setHint(R.string.search_hint_objecttype);
				for (String type : objectTypes)
					addResult(type, "<img>" + MapDataManager.typeCode(type), searchText);
				moveMatchesFirst(searchText, 0);
				break;
			case 4:  // Street object list
				searchField.setHint(R.string.search_hint_houseorintersection);
				int offset = 0;
				if (AppState.mapObjects != null)
					for (int i = 0; i < AppState.mapObjects.length; i++) {
						if (i == 0
								&& AppState.mapObjects[i].name.length() == 0
								&& AppState.mapObjects[i].subtitle
								.length() == 0) {
							addResult(getString(R.string.search_streetcenter),
									"", "");
							offset = 1;
						} else
							addResult(AppState.mapObjects[i].name,
									AppState.mapObjects[i].subtitle,
									searchText);
					}
				// Sort from the first entry that is not a plain house number
				for (int i = 1; i < results.size(); i++) {
					NamedIcon res = results.get(i);
					if (res.subtitle.length() > 0
							|| (res.name.length() > 0 && res.name.charAt(0) > '9')) {
						sortResults(i);
						break;
					}
				}
				moveMatchesFirst(searchText, offset);
				break;
			case 5:  // Nearest objects of the chosen type
				searchField.setHint(R.string.search_hint_object);
				if (AppState.mapObjects != null)
					for (NamedIcon mapObj : AppState.mapObjects)
						addResult(mapObj.name, mapObj.subtitle, searchText);
				moveMatchesFirst(searchText, 0);
				break;
		}

		if (results.size() == 0)
			addResult("", "", "");

		if (SettingsActivity.isSdkAtLeast11())
			ActionBarCompat.invalidateMenu(this);

		resultList.setAdapter(new ItemListAdapter(this, results));
	}

	private void searchText(String text) {
		String searchText = text.replace("  ", " ").replace("  ", " ").trim();
		AppState.objectDistances = null;
		// Try direct address search first
		if (searchAddress(searchText, getString(R.string.change_letters))) {
			refreshResults();
			return;
		}
		int objCount = TMEngine.FindStreetsAndObjects(
				AppState.searchCity.toUpperCase(AppState.systemLocale),
				searchText.toUpperCase(AppState.systemLocale), 0);
		if (searchStatus == 0)
			searchStatus = (objCount != 0) ? 1 : 2;

		// Try parsing as coordinates
		MapEntry coordMap = parseLocation(searchText, TMEngine.geoPoint);
		AppState.selectedObjectName = (coordMap != null) ? searchText : null;
		boolean hasCoordResult = (coordMap != null);
		if (!hasCoordResult) {
			// Determine whether to re-search globally
			boolean doGlobalSearch = (objCount == 0 && searchText.length() >= 3);
			if (!doGlobalSearch && objCount <= 3 && searchText.length() >= 5)
				doGlobalSearch = (cityText != null && cityText.length() > 1
						&& cityText.charAt(0) == ':');
			if (doGlobalSearch) {
				if (AppState.searchCity.length() != 0) {
					objCount = TMEngine.FindStreetsAndObjects("",
							searchText.toUpperCase(AppState.systemLocale), 0);
					if (searchStatus == 0)
						searchStatus = (objCount != 0) ? 1 : 2;
				}
				// If still no results and looks like a city, try city search
				if (objCount == 0) {
					String cityResults = TMEngine.GetCitiesList(
							searchText.toUpperCase(AppState.systemLocale), 1);
					if (cityResults.length() != 0) {
						mode = 2;
						refreshResults();
						return;
					}
					// Try splitting search text as city + street
					String[] words = searchText.toUpperCase(AppState.systemLocale).split(" ");
					for (int wordIdx = words.length - 1; wordIdx > 0; wordIdx--) {
						String city = words[0];
						for (int i = 1; i < wordIdx; i++)
							city = city + " " + words[i];
						String street = words[wordIdx];
						for (int i = wordIdx + 1; i < words.length; i++)
							street = street + " " + words[i];
						String foundCity = findCity(city);
						if (foundCity.length() == 0 && city.contains(" "))
							foundCity = findCity(city.replace(' ', '-'));
						if (foundCity.length() != 0) {
							objCount = TMEngine.FindStreetsAndObjects(foundCity, street, 0);
							if (objCount > 0)
								break;
						}
					}
					// Try reversed city/street split
					if (objCount == 0)
						for (int wordIdx = words.length - 1; wordIdx > 0; wordIdx--) {
							String city = words[0];
							for (int i = 1; i < wordIdx; i++)
								city = city + " " + words[i];
							String street = words[wordIdx];
							for (int i = wordIdx + 1; i < words.length; i++)
								street = street + " " + words[i];
							String foundCity = findCity(street);
							if (foundCity.length() == 0 && street.contains(" "))
								foundCity = findCity(street.replace(' ', '-'));
							if (foundCity.length() != 0) {
								objCount = TMEngine.FindStreetsAndObjects(foundCity, city, 0);
								if (objCount > 0)
									break;
							}
						}
				}
			}
		}
		AppState.mapObjects = new NamedIcon[objCount + (hasCoordResult ? 1 : 0)];
		if (coordMap != null)
			AppState.mapObjects[0] = new NamedIcon(
					getString(R.string.search_geocoords),
					String.format(AppState.systemLocale, "%1.5f %1.5f",
							(float) TMEngine.geoPoint[0],
							(float) TMEngine.geoPoint[1]));

		for (int i = 0; i < objCount; i++) {
			String objName = TMEngine.GetFindResult(i, null);
			if (objName == null) break;
			String[] info = splitResult(objName, true);
			if (info.length != 3) break;
			AppState.mapObjects[i + (hasCoordResult ? 1 : 0)] = new NamedIcon(info[0], info[1]);
		}

		refreshResults();
	}

	private String nearestCityName() {
		double cityLat, cityLon;
		if (originMap != null && MapsActivity.getLoadedMap() != originMap) {
			MapEntry loadedMap = MapsActivity.getLoadedMap();
			cityLat = loadedMap.latitude;
			cityLon = loadedMap.longitude;
		} else {
			if (AppState.followGps) {
				if (AppState.routeFileName.length() > 0)
					return AppState.routeFileName;
				cityLat = AppState.offsetX;
				cityLon = AppState.offsetY;
			} else {
				cityLat = AppState.mapX;
				cityLon = AppState.mapY;
			}
		}
		return TMEngine.GetNearestCity(cityLat, cityLon);
	}

	private void showImportDialog() {
		if (dialog != null && dialog.isShowing()) return;

		if (importFileNames == null || importSelected == null) return;

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(R.string.search_import_title);
		dlgBuilder.setMultiChoiceItems(importFileNames, importSelected,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface di, int which,
					                    boolean isChecked) {
						importSelected[which] = isChecked;
						boolean anyChecked = false;
						for (boolean selected : importSelected)
							if (selected) anyChecked = true;
						Button positiveButton = dialog.getButton(
								AlertDialog.BUTTON_POSITIVE);
						if (positiveButton != null)
							positiveButton.setEnabled(anyChecked);
					}
				});
		dlgBuilder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						boolean imported = false;
						for (int i = 0; i < importFileNames.length; i++) {
							if (importSelected[i]) {
								try {
									FileInputStream in = new FileInputStream(
											AppState.routeMode + importFileNames[i]);
									if (importGpx(in))
										imported = true;
									in.close();
								} catch (Exception e) {
								}
							}
						}
						dialog.dismiss();
						dialog = null;
						if (imported)
							refreshResults();
						else
							showMessage(R.string.search_import_failed);
					}
				});
		dlgBuilder.setNegativeButton(R.string.btn_cancel, null);
		dialogMessageId = R.string.search_import_title;
		try {
			dialog = dlgBuilder.create();
			dialog.show();
			Button positiveButton = dialog.getButton(
					AlertDialog.BUTTON_POSITIVE);
			if (positiveButton != null)
				positiveButton.setEnabled(false);
		} catch (Exception e) {
		}
	}

	private void addDefaultEntries() {
		try {
			// Header: city section
			headerCount = 1;
			cityHeaderIndex = -1;
			nearestHeaderIndex = -1;
			if (hasCities) {
				addResult(getString(R.string.search_city), "", "");
				cityHeaderIndex = 0;
				headerCount = 2;
			}

			// Header: nearby section
			if (objectTypes != null && (originMap == null
					|| MapsActivity.getLoadedMap() == originMap)) {
				addResult(getString((AppState.routeActive && AppState.followGps)
						? R.string.search_alongtheroute : R.string.search_nearest), "", "");
				nearestHeaderIndex = cityHeaderIndex + 1;
				headerCount++;
			}

			// Recent section
			if (AppState.objectCache[0].name.length() != 0) {
				addResult("", getString(R.string.search_recent), "");
				for (int i = 0; i < 50; i++) {
					if (AppState.objectCache[i].name.length() == 0)
						break;
					addResult(AppState.objectCache[i].name,
							AppState.objectCache[i].subtitle, "");
				}
			}
		} catch (Exception e) {
		}
	}

	private void clearResults() {
		results.clear();
		resultIndexes.clear();
		resultCounter = 0;
	}

	private static void removeRecent(int index) {
		if (index >= 0 && index < 50) {
			for (int i = index; i < 49; i++) {
				AppState.objectCache[i] = AppState.objectCache[i + 1];
				AppState.recentPositions[i] = AppState.recentPositions[i + 1];
			}
			AppState.objectCache[49] = new NamedIcon("", "");
			AppState.recentPositions[49] = new RecentPosition(0.0, 0.0, 0);
		}
		AppState.mapDirty = true;
	}

	private static void clearRecent() {
		for (int i = 0; i < 50; i++) {
			AppState.objectCache[i] = new NamedIcon("", "");
			AppState.recentPositions[i] = new RecentPosition(0.0, 0.0, 0);
		}
		AppState.mapDirty = true;
	}

	// Returns the number of .gpx files in the storage folder, sets up importFileNames.
	private static int listGpxFiles() {
		int count = 0;
		try {
			ArrayList<String> gpxNames = new ArrayList<>();
			File mapDir = new File(AppState.routeMode);
			for (String fileName : mapDir.list())
				if (fileName.lastIndexOf(".gpx") == fileName.length() - 4)
					gpxNames.add(fileName);

			if (gpxNames.size() == 0) return 0;

			// Keep only up to 50 files
			while (gpxNames.size() > 50)
				gpxNames.remove(0);

			Collections.sort(gpxNames, new FileNameComparator());

			importFileNames = new String[gpxNames.size()];
			importSelected = new boolean[gpxNames.size()];
			for (int i = 0; i < gpxNames.size(); i++) {
				importFileNames[i] = gpxNames.get(i);
				importSelected[i] = false;
			}

			count = gpxNames.size();
		} catch (Exception e) {
		}
		return count;
	}

	private void saveState() {
		savedMode = mode;
		savedStartText = startText;
		savedCityText = cityText;
		savedInitialCityText = initialCityText;
		savedPrevText = previousText;
		savedSearchText = searchField.getText().toString();
		savedResults = AppState.mapObjects;
		savedSelectedIndex = selectedIndex;
		savedFirstVisible = resultList.getFirstVisiblePosition();
	}

	private static void clearSavedState() {
		if (savedMode != -1) {
			savedMode = -1;
			savedStartText = null;
			savedCityText = null;
			savedInitialCityText = null;
			savedPrevText = null;
			savedSearchText = null;
			savedResults = null;
			savedSelectedIndex = -1;
			savedFirstVisible = -1;
		}
	}

	// Delayed search message handler
	@Override
	public void onMessage(Message msg) {
		try {
			if (msg.what == 0)
				searchText(searchField.getText().toString());
			else if (msg.what == 2)
				refreshResults();
		} catch (Exception e) {
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			if (!ignoreTextChange) return;

			if (mode == 0 || mode == 2) {
				// Cancel any pending search message
				if (messageHandler != null)
					messageHandler.removeMessages(mode);

				if (s.toString().length() == 0
						&& !(searchStatus == 2 && mode == 0)) {
					AppState.mapObjects = null;
					AppState.objectDistances = null;
					AppState.selectedObjectName = null;
					setSearchText("");
				} else {
					if (mode == 2) {
						if (messageHandler != null)
							messageHandler.sendEmptyMessageDelayed(2, 250);
						return;
					}

					if (tryVoiceRoute(s.toString()))
						return;

					int delay = 500;
					if (AppState.searchCity != null
							&& AppState.searchCity.length() == 0)
						delay = debounceLong;
					if (messageHandler != null)
						messageHandler.sendEmptyMessageDelayed(0, delay);
					return;
				}
			}
			refreshResults();
		} catch (Exception e) {
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start,
	                              int count, int after) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent intent) {
		if (requestCode == requestVoice && resultCode == RESULT_OK) {
			ArrayList<String> results = intent.getStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS);
			if (results.size() >= 1) {
				searchField.setText(results.get(0));
				searchField.setSelection(searchField.getText().length());
				flushSearchMessages();
			}
		}

		if (requestCode == requestImportFile && resultCode == RESULT_OK) {
			boolean imported = false;
			try {
				if (intent != null) {
					InputStream in = getContentResolver()
							.openInputStream(intent.getData());
					imported = importGpx(in);
					in.close();
				}
			} catch (Exception e) {
			}
			if (imported)
				refreshResults();
			else
				showMessage(R.string.search_import_failed);
		}

		if (requestCode == requestExportFile && resultCode == RESULT_OK) {
			boolean success = false;
			try {
				if (intent != null) {
					ParcelFileDescriptor pfd = getContentResolver()
							.openFileDescriptor(intent.getData(), "w");
					FileOutputStream out = new FileOutputStream(
							pfd.getFileDescriptor());
					success = writeGpx(out);
					out.close();
					pfd.close();
				}
			} catch (Exception e) {
			}
			if (!success)
				showMessage(R.string.search_export_failed);
		}

		if (requestCode == 4 && resultCode == 0) {
			if (returnToCaller) {
				// Restore the city state from the start and close
				AppState.searchCity = startText;
				cityText = initialCityText;
				finish();
			} else {
				setSearchText("");
				AppState.searchCity = "";
				if (cityText.length() != 0) {
					// Set nearest city
					AppState.searchCity = nearestCityName();
					cityText = ":";
				}
				mode = 2;
				refreshResults();
			}
		}

		// Close when the map list asks for it
		if (requestCode == 0 && resultCode == 1)
			finish();

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View v) {
		startVoiceSearch();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();

		if (itemId == menuExport) {  // Export
			try {
				if (SettingsActivity.isSdkAtLeast23()
						&& !PermissionHelper
						.requestStoragePermission(this, permissionExport))
					return true;
			} catch (Exception ignored) {
			}
			startExport();
			return true;
		}
		if (itemId == menuImport) {  // Import
			try {
				if (SettingsActivity.isSdkAtLeast23()
						&& !PermissionHelper
						.requestStoragePermission(this, permissionImport))
					return true;
			} catch (Exception ignored) {
			}
			startImport();
			return true;
		}
		if (itemId == menuDeleteAll) {  // Clear all recent
			clearRecent();
			refreshResults();
			return true;
		}

		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		if (info == null) return false;

		int entryIndex = info.position - headerCount;
		if (entryIndex < 0 || entryIndex >= 50)
			return true;

		if (itemId == menuRename) {  // Edit recent entry
			String editString = AppState.objectCache[entryIndex].name;
			if (AppState.objectCache[entryIndex].subtitle.length() > 0)
				editString = editString + "\n"
						+ AppState.objectCache[entryIndex].subtitle;
			showEditDialog(editString, -1, -1, entryIndex);
		} else if (itemId == menuDelete) {  // Delete recent entry
			removeRecent(entryIndex);
			refreshResults();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (SettingsActivity.isSdkAtLeast11())
			ActionBarCompat.enableHomeUp(this);

		// Find the hardware for voice recognition
		try {
			speechAvailable = DeviceUtils.hasSpeechRecognizer(this);
			setContentView(speechAvailable
					&& !SettingsActivity.isSdkAtLeast11() ?
					R.layout.search_speak : R.layout.search);
			if (speechAvailable
					&& !SettingsActivity.isSdkAtLeast11())
				findViewById(R.id.searchspeakbutton)
						.setOnClickListener(this);
		} catch (Exception e) {
		}

		try {
			registerForContextMenu(findViewById(R.id.searchview));
			searchField = findViewById(R.id.searchtext);
			searchField.addTextChangedListener(this);
			searchField.setOnEditorActionListener(this);
			registerForContextMenu(searchField);
			results = new ArrayList<>();
			resultIndexes = new ArrayList<>();
			resultList = ListViewStyler.setupListView(
					this, R.id.searchview, R.id.searchlistview);
			if (resultList != null) {
				resultList.setOnItemClickListener(this);
				registerForContextMenu(resultList);
			}

			// Collect names of the maps already present
			String translitString = MapDataManager.getTranslitString(this);
			ArrayList<String> localMaps = MapsActivity.getLocalMapNames();
			for (int i = 0; i < AppState.routeSegments.size(); i++) {
				String mapFileName = AppState.routeSegments.get(i).fileName;
				if (mapFileName.length() > 4)
					localMaps.add(mapFileName.substring(0, mapFileName.length() - 4)
							.toUpperCase(AppState.systemLocale));
			}

			// Build list of downloadable maps
			downloadItems = new ArrayList<>();
			boolean canDownload = RemoteLoader.hasNetwork(this)
					&& MapsActivity.getStatusMessage(this) == null;
			if (canDownload) {
				String[] pendingMaps = AppState.pendingMapNames
						.split(";");
				for (int i = 0; i < pendingMaps.length; i++) {
					if (localMaps.contains(pendingMaps[i]))
						continue;
					String mapTitle = MapsActivity.resolveMapTitle(
							pendingMaps[i], translitString);
					if (mapTitle != null) {
						String[] titleParts = mapTitle.split("\n");
						if (titleParts.length == 2) {
							downloadItems.add(pendingMaps[i]);
							downloadItems.add(titleParts[0]);
							downloadItems.add(" " + titleParts[1] + ",");
						}
					}
				}
			}

			// Get list of object types, filtering out the excluded ones
			String allObjectTypes = TMEngine.GetObjectTypesList();
			if (allObjectTypes != null && allObjectTypes.length() != 0) {
				String[] typeArray = allObjectTypes.split("\n");
				int customCount = 0;
				for (int i = 0; i < typeArray.length; i++)
					if (!excludedObjectTypes.contains(typeArray[i]))
						customCount++;
				if (customCount <= 0) {
					objectTypes = null;
				} else {
					objectTypes = new String[customCount];
					int idx = 0;
					for (int i = 0; i < typeArray.length; i++)
						if (!excludedObjectTypes.contains(typeArray[i])) {
							objectTypes[idx] = MapDataManager.objectTypeFromKey(typeArray[i]);
							idx++;
						}
					Arrays.sort(objectTypes, AppState.textCollator);
				}
			}

			// Build list of countries for country selection
			countryCodes = new ArrayList<>();
			countryNames = new ArrayList<>();
			if (AppState.routeSegments.size() > 1) {
				for (int i = 0; i < AppState.routeSegments.size(); i++) {
					if (AppState.routeSegments.get(i).countryMap) {
						String code = AppState.routeSegments.get(i).countryCode;
						if (code.length() == 0 || countryCodes.contains(code))
							continue;
						String countryName = MapDataManager.getCountryMapLabel(code);
						if (!countryName.equals(code)) {
							countryCodes.add(code);
							countryNames.add(countryName);
						}
					}
				}
				originMap = MapsActivity.getLoadedMap();
			}

			// Validate current city
			if (AppState.searchCity != null && AppState
					.searchCity.length() != 0 && AppState.searchCity.charAt(0) == ':') {
				cityText = AppState.searchCity;
				if (savedMode == -1) {
					String nearestCity = nearestCityName();
					if (nearestCity.length() != 0)
						cityText = ":" + nearestCity;
				}
				AppState.searchCity = cityText.substring(1);
			}
			String searchLabels = TMEngine.GetCitiesList("", 1);
			if (searchLabels == null || searchLabels.length() == 0)
				AppState.searchCity = "";
			else {
				hasCities = true;
				if (AppState.searchCity != null && AppState.searchCity.length() != 0) {
					searchLabels = TMEngine.GetCitiesList(
							AppState.searchCity
									.toUpperCase(AppState.systemLocale), 0);
					boolean cityFound = false;
					if (searchLabels.length() != 0) {
						String[] cityList = searchLabels.split("\n");
						for (String city : cityList)
							if (city.equals(AppState.searchCity)) {
								cityFound = true;
								break;
							}
					}
					if (!cityFound)
						AppState.searchCity = "";
				}
			}

			startText = AppState.searchCity;
			initialCityText = cityText;
			searchStatus = 0;
			mode = 0;
			if (savedInstanceState != null) {
				mode = savedInstanceState.getInt("mode");
				previousText = savedInstanceState.getString("prevtext");
				selectedIndex = savedInstanceState.getInt("prevselectedindex");
			}
			refreshResults();

			messageHandler = new WeakHandler<>(this);

			// Start voice search when the intent asks for it
			Intent intent = getIntent();
			if (intent != null) {
				String searchType = intent.getStringExtra("search");
				if (searchType != null && searchType.equals("voice")) {
					startVoiceSearch();
					intent.putExtra("search", "");
				}
			}

			// Restore dialog after rotation
			if (savedInstanceState != null) {
				dialogMessageId = savedInstanceState.getInt(
						"alertDialogMessage", -1);
				if (dialogMessageId != -1) {
					if (dialogMessageId == R.string.info_edit_title)
						showEditDialog(
								savedInstanceState.getString("editname"),
								savedInstanceState.getInt("editnamestart"),
								savedInstanceState.getInt("editnameend"),
								savedInstanceState.getInt("editnameindex"));
					else if (dialogMessageId == R.string.search_import_title)
						showImportDialog();
					else
						showMessage(dialogMessageId);
				}
			}

			// Restore saved state from previous search
			if (savedMode != -1) {
				mode = savedMode;
				startText = savedStartText;
				cityText = savedCityText;
				initialCityText = savedInitialCityText;
				previousText = savedPrevText;
				if (savedSearchText != null
						&& savedSearchText.length() > 0) {
					searchField.setText(savedSearchText);
					AppState.mapObjects = savedResults;
					if (mode == 0 || mode == 2) {
						if (mode == 0)
							searchText(savedSearchText);
						if (messageHandler != null) {
							messageHandler.removeMessages(mode);
						}
					}
				} else {
					AppState.mapObjects = savedResults;
				}
				selectedIndex = savedSelectedIndex;
				refreshResults();
				if (savedFirstVisible >= 0
						&& savedFirstVisible < results.size())
					resultList.setSelection(savedFirstVisible);
				clearSavedState();
			}
		} catch (Exception e) {
		}

		Throttle.markNow();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		if (menu == null) return;
		if (mode != 0) return;

		if (AppState.mapObjects != null) return;

		if (v == searchField) {
			contextMenuAllowed = false;
			return;
		}

		boolean wasAllowed = contextMenuAllowed;
		contextMenuAllowed = true;
		if (!wasAllowed) return;

		AdapterView.AdapterContextMenuInfo listMenuInfo =
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		if (listMenuInfo == null || v != resultList) {
			addSearchMenuItems(menu);
			if (messageHandler != null)
				messageHandler.removeMessages(0);
			return;
		}

		// List context menu - check if item is editable recent entry
		int entryIndex = listMenuInfo.position - headerCount;
		if (entryIndex < 0 || entryIndex >= 50) return;

		menu.add(0, menuRename, 0, R.string.search_contextmenu_rename);
		menu.add(0, menuDelete, 0, R.string.search_contextmenu_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (menu == null) return false;
		try {
			MenuInflater menuInflater = getMenuInflater();
			if (SettingsActivity.isSdkAtLeast11()) {
				addSearchMenuItems(menu);
				if (menuInflater != null && speechAvailable)
					menuInflater.inflate(
							R.menu.search_actionbar, menu);
				return true;
			}
			if (!speechAvailable) return false;

			if (menuInflater != null)
				menuInflater.inflate(R.menu.search, menu);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null)
			dialog.dismiss();
		if (messageHandler != null) {
			messageHandler.removeMessages(0);
			messageHandler.removeMessages(2);
		}
		if (cityText.length() != 0)
			AppState.searchCity = cityText;
		downloadItems = null;
		objectTypes = null;
		results = null;
		resultIndexes = null;
		resultList = null;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (event == null
				|| event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
			return false;
		}
		DeviceUtils.toggleKeyboard(this);
		flushSearchMessages();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	                        long id) {
		try {
			switch (mode) {
				case 0:  // Main search mode
					boolean searchPending = false;
					if (messageHandler != null) {
						searchPending = messageHandler.hasMessages(0);
						messageHandler.removeMessages(0);
					}
					selectedIndex = -1;
					if (AppState.mapObjects != null) {
						if (AppState.mapObjects.length == 0
								&& AppState.objectDistances == null
								&& AppState.selectedObjectName == null
								&& handleDownloadItem(position)) {
							if (searchPending)
								messageHandler.sendEmptyMessage(0);
							return;
						}
						AppState.mapObjects = null;
						if (AppState.objectDistances != null) {
							// Selected address found by house number search
							if (position < AppState.objectDistances.length / 2
									&& results.size() == AppState.objectDistances.length / 2) {
								int idx = resultIndexes.get(position) * 2;
								selectLocation(
										results.get(position).name,
										results.get(position).subtitle,
										AppState.objectDistances[idx],
										AppState.objectDistances[idx + 1]);
							}
							AppState.objectDistances = null;
							return;
						}
						if (AppState.selectedObjectName != null
								&& position == 0) {
							// User typed coordinates - select the map
							MapsActivity.loadMap(parseLocation(
									AppState.selectedObjectName,
									TMEngine.geoPoint));
							AppState.selectedObjectName = null;
							selectLocation(
									results.get(position).name,
									results.get(position).subtitle,
									TMEngine.geoPoint[0],
									TMEngine.geoPoint[1]);
							return;
						}
						int count = TMEngine.FindStreetObjectList(
								resultIndexes.get(position)
										- (AppState.selectedObjectName != null ? 1 : 0));
						AppState.selectedObjectName = null;
						// A single object is selected directly
						if (count == 1) {
							String selectName = TMEngine.GetFindResult(
									0, TMEngine.geoPoint);
							if (selectName != null) {
								String[] selectParts = splitResult(selectName, false);
								if (selectParts.length != 3) return;
								selectLocation(
										selectParts[0], selectParts[1],
										TMEngine.geoPoint[0],
										TMEngine.geoPoint[1]);
								return;
							}
						} else if (count > 1) {
							// Show object list for this entry
							AppState.mapObjects = new NamedIcon[count];
							int i;
							for (i = 0; i < count; i++) {
								String objName = TMEngine.GetFindResult(
										i, null);
								if (objName == null) break;
								String[] objParts = splitResult(objName, true);
								if (objParts.length != 3) break;
								if (i == 0 && results.get(position).name.equals(objParts[0])
										&& results.get(position).subtitle.equals(
										objParts[1])) {
									AppState.mapObjects[i] = new NamedIcon("", "");
								} else
									AppState.mapObjects[i] = new NamedIcon(
											objParts[0], objParts[1]);
							}
							if (i != count)
								AppState.mapObjects = null;
						}
						setSearchText("");
						selectedIndex = resultList.getFirstVisiblePosition();
						mode = 4;
						break;
					}
					if (position == cityHeaderIndex) {
						// City selection
						setSearchText(
								cityText.length() != 0 ? "" : AppState.searchCity);
						mode = 2;
						break;
					} else if (position == nearestHeaderIndex) {
						// Object type selection
						setSearchText("");
						mode = 3;
						break;
					} else if (position >= headerCount) {
						int idx = position - headerCount;
						if (idx >= 50) return;
						selectLocation(
								AppState.objectCache[idx].name,
								AppState.objectCache[idx].subtitle,
								AppState.recentPositions[idx].latitude,
								AppState.recentPositions[idx].longitude);
						AppState.infoType = 4;
						return;
					} else
						return;
				case 1:  // From the country mode
					String countryName = results.get(position).name;
					for (int i = 0; i < countryCodes.size(); i++) {
						if (countryNames.get(i).equals(countryName)) {
							countryName = countryCodes.get(i);
							break;
						}
					}

					boolean openedMap = false;
					MapEntry loadedMap = MapsActivity.getLoadedMap();
					if (loadedMap == null
							|| !loadedMap.countryCode.equals(countryName)) {
						for (int i = 0; i < AppState.routeSegments.size(); i++) {
							MapEntry entry = AppState.routeSegments.get(i);
							if (entry.countryMap
									&& entry.countryCode.equals(countryName)) {
								ActionActivity.result = Integer.toString(i);
								openedMap = true;
								ActionActivity.start(this, 4);
								break;
							}
						}
					}
					if (!openedMap) {
						setSearchText("");
						mode = 2;
						break;
					}
					return;
				case 2:  // From the city mode
					boolean pendingUpdate = false;
					if (messageHandler != null) {
						pendingUpdate = messageHandler.hasMessages(2);
						messageHandler.removeMessages(2);
					}
					if (position == (countryCodes.size() > 1 ? 1 : 0)) {
						// "Nearest city"
						cityText = ":" + nearestCityName();
						AppState.searchCity = cityText.substring(1);
						setSearchText("");
						mode = 0;
					} else if (position == (countryCodes.size() > 1 ? 2 : 1)) {
						// "All cities" - reset city filter
						cityText = "";
						AppState.searchCity = "";
						setSearchText("");
						mode = 0;
					} else if (position == 0 && countryCodes.size() > 1) {
						// Country selector
						setSearchText("");
						mode = 1;
						break;
					} else {
						// A specific city was selected
						if (handleDownloadItem(position)) {
							if (pendingUpdate)
								messageHandler.sendEmptyMessage(2);
							return;
						}
						String savedCity = cityText;
						cityText = "";
						String savedSearchCity = AppState.searchCity;
						AppState.searchCity = results.get(position).name;
						if (results.get(position).subtitle.length() != 0)
							AppState.searchCity = AppState.searchCity
									+ " (" + results
									.get(position).subtitle + ")";
						// Check if this city has a single unique object
						if (TMEngine.FindStreetsAndObjects(
								AppState.searchCity.toUpperCase(AppState.systemLocale),
								"", 1) == 1
								&& TMEngine.FindStreetObjectList(0)
								== 1) {
							String cityEntry = TMEngine.GetFindResult(
									0, TMEngine.geoPoint);
							if (cityEntry != null) {
								String[] entryParts = splitResult(cityEntry, false);
								if (entryParts.length != 3) return;
								AppState.searchCity = savedSearchCity;
								cityText = savedCity;
								selectLocation(
										entryParts[0], entryParts[1],
										TMEngine.geoPoint[0],
										TMEngine.geoPoint[1]);
								return;
							}
						}
						setSearchText("");
						mode = 0;
						break;
					}
					break;
				case 3:  // Choose nearby object mode
					selectedIndex = resultList.getFirstVisiblePosition();
					double lat = AppState.mapX;
					double lon = AppState.mapY;
					if (AppState.followGps) {
						lat = AppState.routeActive
								? 0.0 : AppState.offsetX;
						lon = AppState.routeActive
								? 0.0 : AppState.offsetY;
					}
					String objTypeName = MapDataManager.typeCode(
							results.get(position).name);
					int found = TMEngine.FindNearestObjects(
							objTypeName, lat, lon);
					if (found > 0) {
						AppState.mapObjects = new NamedIcon[found];
						String unit = AppState.metricUnits
								? getString(R.string.id_km)
								: getString(R.string.id_mile);
						int i;
						for (i = 0; i < found; i++) {
							String objName = TMEngine.GetFindResult(i, null);
							if (objName == null) break;
							String[] objParts = splitResult(objName, true);
							if (objParts.length != 3) break;

							// Pad distance to at least 4 digits
							int digits = objParts[2].length();
							for (; digits < 4; digits++)
								objParts[2] = "0" + objParts[2];
							String dist = objParts[2].substring(
									0, objParts[2].length() - 3)
									+ "." + objParts[2].substring(
									objParts[2].length() - 3, objParts[2].length() - 1)
									+ unit;

							if (objParts[1].length() != 0)
								dist = dist + ", " + objParts[1];
							AppState.mapObjects[i] = new NamedIcon(
									objParts[0].equals(objTypeName)
											? results.get(position).name : objParts[0],
									dist);
						}
						if (i != found)
							AppState.mapObjects = null;
					} else
						AppState.mapObjects = null;
					setSearchText("");
					mode = 5;
					break;
				case 4:
				case 5:  // From the object list mode
					String objDetail = TMEngine.GetFindResult(
							resultIndexes.get(position), TMEngine.geoPoint);
					if (objDetail != null) {
						String[] detailParts = splitResult(objDetail, false);
						if (detailParts.length > 2) {
							selectLocation(
									MapDataManager.expandObjectTypes(detailParts[0]),
									detailParts[1],
									TMEngine.geoPoint[0],
									TMEngine.geoPoint[1]);
							AppState.mapObjects = null;
						}
						return;
					} else
						return;
				default:
					return;
			}
			refreshResults();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_SEARCH && event != null
					&& event.getRepeatCount() == 0) {
				startVoiceSearch();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				boolean handled = true;
				switch (mode) {
					case 0: {
						if (searchField.getText().toString().length()
								!= 0)
							break;
						if (Throttle.isWithinWindow(true))
							return true;
						boolean openedMap = false;
						if (originMap != null
								&& MapsActivity.getLoadedMap()
								!= originMap) {
							for (int i = 0;
							     i < AppState.routeSegments.size(); i++) {
								if (AppState.routeSegments.get(i).countryMap
										&& AppState.routeSegments.get(i)
										== originMap) {
									// Return to origin map
									ActionActivity.result =
											Integer.toString(i);
									ActionActivity.start(this, 4);
									returnToCaller = true;
									openedMap = true;
									break;
								}
							}
						}
						if (!openedMap) finish();
						break;
					}
					case 1:
						mode = 2;
						break;
					case 2:
					case 3:
						mode = 0;
						break;
					case 4: {
						mode = 0;
						String prevText = previousText;
						setSearchText(previousText);
						searchText(prevText);
						if (selectedIndex >= 0
								&& selectedIndex < results.size())
							resultList.setSelection(selectedIndex);
						selectedIndex = -1;
						return true;
					}
					case 5:
						mode = 3;
						break;
					default:
						handled = false;
						break;
				}
				if (handled) {
					AppState.mapObjects = null;
					AppState.objectDistances = null;
					AppState.selectedObjectName = null;
					setSearchText(mode == 0 ? "" : previousText);
					refreshResults();
					if (mode == 3) {
						if (selectedIndex >= 0
								&& selectedIndex < results.size())
							resultList.setSelection(selectedIndex);
						selectedIndex = -1;
					}
					return true;
				}
			}
		} catch (Exception e) {
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			if (item.getItemId() == android.R.id.home)
				return onKeyDown(KeyEvent.KEYCODE_BACK, null);
			if (item.getItemId() == R.id.searchmenu) {
				startVoiceSearch();
				return true;
			}
			if (item.getItemId() == menuDeleteAll
					|| item.getItemId() == menuExport
					|| item.getItemId() == menuImport)
				return onContextItemSelected(item);
		} catch (Exception e) {
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		TourMap.markBackground();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		try {
			if (requestCode == permissionExport) {
				if (grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					startExport();
				} else {
					showMessage(R.string.search_export_failed);
				}
			}
			if (requestCode == permissionImport) {
				if (grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					startImport();
				} else {
					showMessage(
							R.string.search_import_no_gpx_files);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TourMap.markForeground();
	}

	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		saved.putInt("mode", mode);
		saved.putString("prevtext", previousText);
		saved.putInt("prevselectedindex", selectedIndex);
		if (dialogMessageId != -1 && dialog != null
				&& dialog.isShowing()) {
			saved.putInt("alertDialogMessage", dialogMessageId);
			if (editField != null &&
					dialogMessageId == R.string.info_edit_title) {
				saved.putString("editname",
						editField.getText().toString());
				saved.putInt("editnamestart",
						editField.getSelectionStart());
				saved.putInt("editnameend",
						editField.getSelectionEnd());
				saved.putInt("editnameindex", editIndex);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		TourMap.stopLocationWhenBackground();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
	                          int count) {
	}
}
