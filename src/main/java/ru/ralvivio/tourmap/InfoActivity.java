package ru.ralvivio.tourmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Full details of the object whose info panel was tapped on the map (AppState.infoLines, which the
 * panel cuts off), a check box that makes the place a route waypoint, and the way into the
 * object's comments: loads them (ActionActivity action 5) and opens CommentsActivity.
 */
public class InfoActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView listView = null;
	private ArrayList<ListItemAdapter.ListItem> items = null;
	private AlertDialog dialog = null;
	private int alertResource = -1;
	// Engine object type of map objects (TMEngine.GetInfo); only they have comments
	private final int mapObjectType = 3;

	private void loadInfo() {
		String[] lines = AppState.infoLines;
		if ((listView == null) || (lines == null) || (lines.length == 0)) {
			finish();
			return;
		}
		items.clear();
		// The title lines (name, address) make the first row, the object type lines follow
		String address = null;
		for (int index = 1; index < AppState.infoTitleLines && index < lines.length; index++) {
			if (lines[index].trim().length() > 0) {
				address = (address == null) ? lines[index] : address + "\n" + lines[index];
			}
		}
		if (address == null) {
			ListItemAdapter.addLineItem(items, "title", lines[0], false);
		} else {
			ListItemAdapter.addLinesItem(items, "title", lines[0], address, false);
		}
		for (int index = Math.max(1, AppState.infoTitleLines); index < lines.length; index++) {
			if (lines[index].trim().length() > 0) {
				ListItemAdapter.addLineItem(items, "info" + Integer.toString(index), lines[index], false);
			}
		}
		ListItemAdapter.addCheckboxItem(items, "waypoint", getString(R.string.id_waypoint), null, null,
				SettingsActivity.toggleRoutePoint(AppState.infoX, AppState.infoY, false), true);
		if (AppState.infoType == mapObjectType) {
			ListItemAdapter.addLineItem(items, "comments", getString(R.string.label_comments), true);
		}
		listView.setAdapter(new ListItemAdapter(this, items));
	}

	// The load reply: "OBJ", then a line "rating|dateMillis|language|text" per comment, with TAB
	// for the line breaks of the text (the fields of ActionActivity.buildObjectRequest's send)
	private static boolean parseComments(String reply) {
		try {
			String[] lines = reply.split("\n");
			if (!lines[0].equals("OBJ")) {
				return false;
			}
			ArrayList<Announcement> comments = new ArrayList<Announcement>();
			for (int index = 1; index < lines.length; index++) {
				String[] fields = lines[index].split("\\|", 4);
				if (fields.length < 4) {
					continue;
				}
				Announcement announcement = new Announcement();
				announcement.rating = Integer.parseInt(fields[0]);
				announcement.date = new Date(Long.parseLong(fields[1]));
				announcement.language = fields[2];
				announcement.text = fields[3].replace('\t', '\n');
				comments.add(announcement);
			}
			AppState.historyItems = comments;
			return true;
		} catch (Exception error) {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 5) {
			// ActionActivity sets no result code; a null result means the request failed
			if ((ActionActivity.result != null) && parseComments(ActionActivity.result)) {
				startActivity(new Intent(getApplicationContext(), CommentsActivity.class));
			} else {
				alertResource = R.string.msg_downloaderror;
				dialog = DialogHelper.showMessageDialog(this, dialog, alertResource);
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
			}
		} catch (Exception error) {
		}
		loadInfo();
		if (savedInstanceState != null) {
			alertResource = savedInstanceState.getInt("alertresource", -1);
			if (alertResource != -1) {
				dialog = DialogHelper.showMessageDialog(this, dialog, alertResource);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (items.get(position).name.equals("comments")) {
			// The object name and position that ActionActivity sends and CommentsActivity shows
			AppState.commentObjectName = AppState.infoLines[0];
			AppState.commentObjectLatitude = AppState.infoX;
			AppState.commentObjectLongitude = AppState.infoY;
			ActionActivity.start(this, 5);
		} else if (items.get(position).name.equals("waypoint")) {
			// A waypoint there is removed, else one is added; an active route is made again
			items.get(position).checked = SettingsActivity.toggleRoutePoint(AppState.infoX, AppState.infoY, true);
			listView.invalidateViews();
			SettingsActivity.saveState();
			if (AppState.routeActive) {
				AppState.routeRequested = true;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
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

	@Override
	public void onResume() {
		super.onResume();
		TourMap.markForeground();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ((dialog != null) && dialog.isShowing() && (alertResource != -1)) {
			outState.putInt("alertresource", alertResource);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		TourMap.stopLocationWhenBackground();
	}
}
