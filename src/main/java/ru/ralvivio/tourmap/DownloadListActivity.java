/*
 * Lists the maps handed in through setMaps, grouped into collapsible regions built from
 * MapDataManager pages and filtered by a search field, and lets the user check maps and confirm a
 * download. onCreate runs loadGroups, sortMaps and refreshList in that order, because sorting and
 * row building look up each map's group by prefix. refreshList rebuilds every row from maps,
 * groups and query, and it runs again on each search edit and group toggle. Selection lives in
 * MapItem.selected, and both groups and maps are static, so group open state and checks outlast an
 * activity instance. The result is 0 by default, downloadResult (1) after a confirmed download,
 * and 2 after a confirmed exit.
 */
package ru.ralvivio.tourmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class DownloadListActivity extends Activity implements TextWatcher, AdapterView.OnItemClickListener, MessageListener {
	/**
	 * A category group of maps. The list toggles its expanded flag, and it starts set when any
	 * map in the group is selected.
	 */
	private class Region {
		private String prefix;
		private String name;
		private boolean expanded;
	}

	/**
	 * Carries message 1, which scrolls the list to scrollTarget once the message is handled.
	 */
	private static WeakHandler<Activity> handler;
	private EditText searchField = null;
	private String query = null;
	private ListView resultList = null;
	private ArrayList<ListItemAdapter.ListItem> items = null;
	private AlertDialog dialog = null;
	/**
	 * Holds the message resource of the confirm dialog last shown, so that onCreate can rebuild
	 * the same dialog after recreation.
	 */
	private int dialogMessageId = -1;
	private final int downloadResult = 1;
	private static ArrayList<Region> groups;
	private static ArrayList<MapItem> maps;
	/**
	 * Index in items of the first checked map row. It is set only while it is -1, so later
	 * refreshes keep the first value found.
	 */
	private int scrollTarget = -1;
	/**
	 * Recomputed by updateSelectionState. It decides whether the download menu item appears and
	 * what Back does.
	 */
	private boolean anySelected = false;

	/**
	 * Groups are built once per process. Pages are read by index until either the name or the
	 * title is null, and each prefix is the page name plus "-", so a page "abc" owns codes
	 * starting with "abc-".
	 */
	private void loadGroups() {
		if (groups == null) {
			groups = new ArrayList<Region>();
			for (int index = 0; true; index++) {
				String categoryKey = MapDataManager.getMapPageName(index);
				if (categoryKey == null) {
					break;
				}
				String categoryTitle = MapDataManager.getMapPageTitle(index);
				if (categoryTitle == null) {
					break;
				}
				Region region = new Region();
				region.prefix = categoryKey + "-";
				region.name = categoryTitle;
				region.expanded = false;
				groups.add(region);
			}
		}
		// A group already open is left open. Otherwise it opens if any selected map's code
		// starts with its prefix.
		if ((groups != null) && (maps != null)) {
			for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
				if (groups.get(groupIndex).expanded)
					continue;
				for (int mapIndex = 0; mapIndex < maps.size(); mapIndex++) {
					if (maps.get(mapIndex).selected && maps.get(mapIndex).code.startsWith(groups.get(groupIndex).prefix)) {
						groups.get(groupIndex).expanded = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Stores the list itself, so the selected flags changed here are made on the caller's MapItem
	 * objects.
	 */
	public static void setMaps(ArrayList<MapItem> downloadList) {
		maps = downloadList;
	}

	private void sortMaps() {
		if (maps != null) {
			try {
				// This is a bubble sort with one pass per element. The sort key is the group index
				// followed by the title, so maps stay grouped in page order and are sorted by
				// name within a group.
				for (int round = 0; round < maps.size(); round++) {
					int compareIndex = 0;
					while (compareIndex < maps.size() - 1) {
						// A map that matches no group prefix keeps group 9. If several prefixes
						// match, the last one in groups wins.
						int currentGroup = 9;
						int nextGroup = 9;
						for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
							String prefix = groups.get(groupIndex).prefix;
							if (maps.get(compareIndex).code.startsWith(prefix)) {
								currentGroup = groupIndex;
							}
							if (maps.get(compareIndex + 1).code.startsWith(prefix)) {
								nextGroup = groupIndex;
							}
						}
						MapItem swapCandidate = maps.get(compareIndex);
						String currentKey = currentGroup + maps.get(compareIndex).title;
						// A map in group 1 titled "B" gets key "1B", and one in group 0 titled "Z"
						// gets "0Z". Since "1B" sorts after "0Z", they swap and group 0 comes
						// first.
						String nextKey = nextGroup + maps.get(compareIndex + 1).title;
						// Uses the app's collator when it has one, so titles sort in locale
						// order. Otherwise it falls back to plain string order.
						boolean shouldSwap = (AppState.textCollator != null) ? (AppState.textCollator.compare(currentKey, nextKey) > 0)
								: (currentKey.compareTo(nextKey) > 0);
						if (shouldSwap) {
							maps.set(compareIndex, maps.get(compareIndex + 1));
							maps.set(compareIndex + 1, swapCandidate);
						}
						compareIndex++;
					}
				}
			} catch (Exception error) {
			}
		}
	}

	private void refreshList() {
		String subtitle;
		String sideLabel;
		int separatorPosition;
		boolean checked;
		try {
			// With no list view or no maps there is nothing to show, so the activity finishes.
			if ((resultList == null) || (maps == null) || (maps.size() <= 0)) {
				finish();
				return;
			}
			items.clear();
			String sizeLabel = getString(R.string.maps_mb);
			String dateFormat = SettingsActivity.isStandaloneMonthSupported() ? "LLLL yyyy " : "MMM yyyy ";
			SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, AppState.systemLocale);
			// The header is always row 0, which is why a size of 1 after the loop means no map
			// rows were added.
			ListItemAdapter.addSeparatorItem(items, getString(R.string.settings_downloadmaps_info));
			HashSet<String> seenGroups = new HashSet<String>();
			for (int index = 0; index < maps.size(); index++) {
				boolean isGroupItem = false;
				boolean skipItem = false;
				MapItem mapItem = maps.get(index);
				// Group header rows appear only while the search query is empty. Because sortMaps
				// keeps each group contiguous, every header lands just above its members.
				if ((groups != null) && (query.length() == 0)) {
					for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
						if (mapItem.code.startsWith(groups.get(groupIndex).prefix)) {
							Region region = groups.get(groupIndex);
							isGroupItem = true;
							if (!seenGroups.contains(region.prefix)) {
								seenGroups.add(region.prefix);
								ListItemAdapter.addLineItem(items, region.prefix, region.name, true);
							}
							// Items of a collapsed group are hidden
							skipItem = !region.expanded;
							break;
						}
					}
				}
				// Line breaks and commas in the title become tabs before matching, so a query
				// containing a comma or line break can never match. A map that does not match is
				// also deselected.
				if ((query.length() > 0) && !mapItem.title.toUpperCase(AppState.systemLocale).replace('\n', '\t').replace(',', '\t').contains(query)) {
					mapItem.selected = false;
					skipItem = true;
				}
				if (skipItem)
					continue;
				String key = mapItem.code;
				String label = mapItem.title;
				String updateLabel = dateFormatter.format(mapItem.updated) + getString(R.string.maps_year_str);
				// Capitalises the first letter of the month-and-year text and lower-cases the
				// rest.
				String updateText = updateLabel.substring(0, 1).toUpperCase(AppState.systemLocale) + updateLabel.substring(1).toLowerCase(AppState.systemLocale);
				// Bytes are converted to megabytes and 0.05 is added before formatting to one
				// decimal, so a map of about 2.43 MB gives 2.48 and is shown as 2.5.
				subtitle = updateText + "\t(" + String.format(AppState.systemLocale, "%.1f", (float) (mapItem.size / (1024d * 1024d) + 0.05d)) + " " + sizeLabel + ")";
				separatorPosition = label.indexOf('\n');
				// For a two-line title, the first line becomes the row's title and the second the
				// subtitle, and the date and size move to the side label.
				if (separatorPosition > 0) {
					sideLabel = subtitle;
					subtitle = label.substring(separatorPosition + 1);
					label = label.substring(0, separatorPosition);
				} else {
					sideLabel = null;
				}
				checked = mapItem.selected;
				if (isGroupItem) {
					// Maps that belong to a group are indented under their header row.
					ListItemAdapter.addIndentedCheckboxItem(items, key, label, subtitle, sideLabel, checked, true);
				} else {
					ListItemAdapter.addCheckboxItem(items, key, label, subtitle, sideLabel, checked, true);
				}
				if (checked && (scrollTarget == -1)) {
					scrollTarget = items.size() - 1;
				}
			}
			// Only the header remains, so it is replaced by a single not-found row.
			if (items.size() == 1) {
				items.clear();
				ListItemAdapter.addNotFoundItem(items);
			}
			resultList.setAdapter(new ListItemAdapter(this, items));
			updateSelectionState();
		} catch (Exception error) {
		}
	}

	/**
	 * Invalidating the menu on SDK 11 and later makes onCreateOptionsMenu run again, so the
	 * download item follows the current selection.
	 */
	private void updateSelectionState() {
		anySelected = false;
		if (maps != null) {
			for (int index = 0; index < maps.size(); index++) {
				if (maps.get(index).selected) {
					anySelected = true;
					break;
				}
			}
		}
		if (SettingsActivity.isSdkAtLeast11()) {
			ActionBarCompat.invalidateMenu(this);
		}
	}

	/**
	 * OK returns downloadResult and closes. Cancel, or cancelling the dialog, leaves without
	 * downloading, but while a route is recording it asks to confirm the exit first.
	 */
	private void showDownloadConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage(R.string.download_list_msgdownload);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(downloadResult, null);
				finish();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (AppState.routeRecording) {
					showExitConfirm();
				} else {
					finish();
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (AppState.routeRecording) {
					showExitConfirm();
				} else {
					finish();
				}
			}
		});
		try {
			dialog = builder.create();
			dialog.show();
			TextView messageView = dialog.findViewById(android.R.id.message);
			if (messageView != null) {
				messageView.setGravity(Gravity.CENTER);
			}
		} catch (Exception error) {
		}
		// Set after the show attempt so that onSaveInstanceState can record which dialog is open.
		dialogMessageId = R.string.download_list_msgdownload;
	}

	/**
	 * OK returns downloadResult + 1 and calls SettingsActivity.requestExit before finishing.
	 * Cancel only closes the dialog and keeps the list open.
	 */
	private void showExitConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage(R.string.download_list_msgexit);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(downloadResult + 1, null);
				SettingsActivity.requestExit();
				finish();
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, null);
		try {
			dialog = builder.create();
			dialog.show();
			TextView messageView = dialog.findViewById(android.R.id.message);
			if (messageView != null) {
				messageView.setGravity(Gravity.CENTER);
			}
		} catch (Exception error) {
		}
		dialogMessageId = R.string.download_list_msgexit;
	}

	@Override
	public void onMessage(Message msg) {
		try {
			if (msg.what == 1) {
				if (resultList != null) {
					resultList.setSelection(scrollTarget);
				}
			}
		} catch (Exception error) {
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			// Trimming and upper-casing here lets refreshList compare the query against
			// upper-cased titles.
			query = s.toString().trim();
			query = query.toUpperCase(AppState.systemLocale);
			refreshList();
		} catch (Exception error) {
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (SettingsActivity.isSdkAtLeast11()) {
			ActionBarCompat.enableHomeUp(this);
		}
		try {
			setContentView(R.layout.search);
			// The query must be non-null before refreshList runs, because that method calls
			// query.length().
			query = "";
			searchField = findViewById(R.id.searchtext);
			searchField.setHint(R.string.download_list_search_hint);
			searchField.addTextChangedListener(this);
			registerForContextMenu(searchField);
			items = new ArrayList<ListItemAdapter.ListItem>();
			resultList = ListViewStyler.setupListView(this, R.id.searchview, R.id.searchlistview);
			if (resultList != null)
				resultList.setOnItemClickListener(this);
		} catch (Exception error) {
		}
		// A non-zero map list check time is moved forward by mapListCheckDays from now and
		// saved.
		if (AppState.mapListCheckTime != 0) {
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, AppState.mapListCheckDays);
			AppState.mapListCheckTime = calendar.getTimeInMillis();
			SettingsActivity.saveSettings();
		}
		loadGroups();
		sortMaps();
		refreshList();
		// Stays 0 unless a later confirm replaces it.
		setResult(0, null);
		handler = new WeakHandler<Activity>(this);
		if (savedInstanceState != null) {
			dialogMessageId = savedInstanceState.getInt("infodialogdata", -1);
			if (dialogMessageId == R.string.download_list_msgdownload) {
				showDownloadConfirm();
			} else if (dialogMessageId == R.string.download_list_msgexit) {
				showExitConfirm();
			}
		} else if (scrollTarget > 0) {
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (SettingsActivity.isSdkAtLeast11() && anySelected) {
			// The id 0x00004321 is matched in onOptionsItemSelected.
			ActionBarCompat.addMenuItem(menu, 0x00004321, getString(R.string.download_list_download), 0);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A row key is either a group prefix, which toggles that group open or closed, or a map
		// code, which toggles that map's selection.
		String rowKey = items.get(position).name;
		if (groups != null) {
			for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
				if (groups.get(groupIndex).prefix.equals(rowKey)) {
					groups.get(groupIndex).expanded = !groups.get(groupIndex).expanded;
					refreshList();
					return;
				}
			}
		}
		if (maps != null) {
			for (int mapIndex = 0; mapIndex < maps.size(); mapIndex++) {
				if (maps.get(mapIndex).code.equals(rowKey)) {
					// Stores the value returned by ListItemAdapter.toggleItem for the clicked row
					// as the map's selected flag.
					maps.get(mapIndex).selected = ListItemAdapter.toggleItem(resultList, items.get(position));
					break;
				}
			}
		}
		updateSelectionState();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks to confirm the download when any map is checked. Otherwise it asks to
			// confirm the exit while a route is recording, and in every other case it simply
			// closes.
			if (anySelected) {
				showDownloadConfirm();
			} else if (AppState.routeRecording) {
				showExitConfirm();
			} else {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home is routed through the same Back handling with a null event.
			return onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else if (item.getItemId() == 0x00004321) {
			setResult(downloadResult, null);
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dialog != null)
			dialog.dismiss();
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ((dialog != null) && dialog.isShowing()) {
			// Only a showing dialog is saved. dialogMessageId is not cleared on dismiss, but it is
			// written only while the dialog is still showing.
			outState.putInt("infodialogdata", dialogMessageId);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		TourMap.stopLocationWhenBackground();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
