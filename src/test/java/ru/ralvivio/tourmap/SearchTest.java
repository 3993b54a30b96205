/*
 * Robolectric tests that open SearchActivity, type or speak a query, click rows and context-menu
 * items, and then check the map position, the recent places and the started intents. The helpers
 * share one scheme: rows() turns the adapter into "name|subtitle" strings, and click() and
 * contextMenu() scan those strings to find a row's position. The tests share static AppState, so
 * each one prepares the environment with Behind.prepare(), directly or through start(), before
 * open() builds the screen. The one exception is the first test, which starts the map first.
 * open() does not prepare anything, so a test that adds recent places or map files does that
 * between preparing and opening.
 */
package ru.ralvivio.tourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** SearchActivity driven by its search field and its list (jobs J12-J15), on the demo map. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    /**
     * Suits the tests that need no setup between preparing the environment and showing the screen.
     */
    static SearchActivity start()
    {
        Behind.prepare();
        return open();
    }

    /** Opens the search screen anew, without the state a former search left. */
    static SearchActivity open()
    {
        // Clearing the static search state and mapObjects keeps a former test's results out of the
        // new screen; anEmptyQueryListsNothingAndBreaksNothing relies on mapObjects starting as
        // null.
        SearchActivity.resetState();
        AppState.mapObjects = null;
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    /** Types into the search field and lets the debounce message run. */
    static void type(SearchActivity search, String text)
    {
        ((EditText) search.findViewById(R.id.searchtext)).setText(text);
        // The looper clock is moved on 1100 ms so that the rows read after this call come from the
        // finished search for the new text.
        Behind.idle(1100);
    }

    /** The list's rows as "name|subtitle". */
    static List<String> rows(SearchActivity search)
    {
        // Every item is cast to NamedIcon, and an empty subtitle still leaves the separator, as in
        // "Pharmacy|".
        ListAdapter adapter = ((ListView) search.findViewById(R.id.searchlistview)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(((NamedIcon) adapter.getItem(i)).name + "|" + ((NamedIcon) adapter.getItem(i)).subtitle);
        return rows;
    }

    static void click(SearchActivity search, String rowName)
    {
        int position = 0;
        // The match is on the name plus "|", so "Pharmacy" does not hit "Pharmacy 36|0.32km,
        // Gatchina"; a name with no row runs past the list and get() throws.
        while (!rows(search).get(position).startsWith(rowName + "|"))
            position++;
        ListView list = search.findViewById(R.id.searchlistview);
        // A disabled row, such as the blank "|" row that spaces produce, fails here instead of
        // being clicked without effect.
        assertTrue(list.getAdapter().isEnabled(position));
        list.performItemClick(null, position, position);
        // The short idle runs what the click posted, such as moving the map and finishing the
        // screen, before the caller asserts.
        Behind.idle(10);
    }

    /**
     * Newest first: the chosen place must be at index 0 of both objectCache and recentPositions,
     * and the map centre must equal its coordinates within 1e-9.
     */
    static void assertShownAndRecent(String name, double lat, double lon)
    {
        assertEquals(lat, AppState.mapX, 1e-9);
        assertEquals(lon, AppState.mapY, 1e-9);
        assertEquals(name, AppState.objectCache[0].name);
        assertEquals(lat, AppState.recentPositions[0].latitude, 1e-9);
        assertEquals(lon, AppState.recentPositions[0].longitude, 1e-9);
    }

    /** J12: the map's bubble then gets the object's address lines, though its recent place marks the same spot. */
    @Test
    public void partOfANameFindsItAndChoosingItCentresTheMapAndAddsItToRecent()
    {
        // The map is started before the search so that a view exists; RouteTest.frame later draws
        // it, which fills the bubble's infoLines, and infoLines[1] holds the address line.
        NavMapView view = Behind.mapView(Behind.startMap());
        SearchActivity search = open();
        type(search, "priorat");
        // The row name joins the object's name to its type label, and the subtitle is the city.
        assertEquals(Arrays.asList("Cafe Priorat, café|Gatchina"), rows(search));
        click(search, "Cafe Priorat, café");
        assertShownAndRecent("Cafe Priorat", 59.5668, 30.1215);
        assertEquals("Gatchina", AppState.objectCache[0].subtitle);
        assertTrue(search.isFinishing());
        RouteTest.frame(view);
        assertEquals("Sovetskaya ulitsa 12", AppState.infoLines[1]);
    }

    @Test
    public void aChosenCityNarrowsTheSearch() throws Exception
    {
        Behind.prepare();
        // A two-object map whose object lines carry name, type key, city and two coordinates,
        // matching what the rows and the map centre read back later.
        Files.write(new File(AppState.routeTo + "RU-LEN.tmx").toPath(), ("TMX|RU-LEN|Leningrad oblast|20261201\n"
                + "Cafe Priorat|COFFEE SHOP|Gatchina|59.5668|30.1215\nCafe Lyceum|COFFEE SHOP|Pushkin|59.7190|30.4150\n").getBytes());
        // Closing the open maps and refreshing the list lets the new file be found before the
        // screen opens.
        TMEngine.CloseMaps();
        MapDataManager.refreshMapList();
        SearchActivity search = open();
        click(search, search.getString(R.string.search_city));
        click(search, "Pushkin");
        type(search, "cafe");
        assertEquals(Arrays.asList("Cafe Lyceum, café|Pushkin"), rows(search));
        // Clearing the query brings back the top rows, where the city row is found again.
        type(search, "");
        click(search, search.getString(R.string.search_city));
        click(search, search.getString(R.string.search_allcities));
        type(search, "cafe");
        // With all cities chosen, both cafés match "cafe".
        assertEquals(2, rows(search).size());
    }

    @Test
    public void coordinatesTypedAsTextAreFoundEvenLongitudeFirst()
    {
        SearchActivity search = start();
        // The longitude comes first here; the row shows latitude first with five decimals, and the
        // map is centred at 59.566, 30.125.
        type(search, "30.1250, 59.5660");
        String coordinates = search.getString(R.string.search_geocoords);
        assertEquals(Arrays.asList(coordinates + "|59.56600 30.12500"), rows(search));
        click(search, coordinates);
        assertShownAndRecent(coordinates, 59.566, 30.125);
    }

    @Test
    public void anObjectTypeListsTheNearestObjectsWithDistances()
    {
        SearchActivity search = start();
        // The map centre set next is the point that distances are measured from: 0.0007° of
        // latitude is about 78 m, and 0.0056° of longitude at cos(59.56°) ≈ 0.507 is about 316 m,
        // which gives about 0.32 km.
        AppState.followGps = false;
        AppState.mapX = 59.5645;
        AppState.mapY = 30.1202;
        // The first click lists object types, such as "Pharmacy" with an empty subtitle; clicking
        // a type then lists its nearby objects.
        click(search, search.getString(R.string.search_nearest));
        assertTrue(rows(search).contains("Pharmacy|"));
        click(search, "Pharmacy");
        assertEquals(Arrays.asList("Pharmacy 36|0.32km, Gatchina"), rows(search));
        click(search, "Pharmacy 36");
        assertShownAndRecent("Pharmacy 36", 59.5652, 30.1258);
    }

    @Test
    public void anEmptyQueryListsNothingAndBreaksNothing()
    {
        SearchActivity search = start();
        // The rows of a fresh screen are the baseline that clearing the query must bring back.
        List<String> before = rows(search);
        type(search, "priorat");
        type(search, "");
        assertEquals(before, rows(search));
        assertNull(AppState.mapObjects);
        type(search, "   ");
        // Blank text yields a single empty, disabled row, and the screen stays open.
        assertEquals(Arrays.asList("|"), rows(search));
        assertFalse(((ListView) search.findViewById(R.id.searchlistview)).getAdapter().isEnabled(0));
        assertFalse(search.isFinishing());
    }

    @Test
    public void theRecognizersAnswerIsSearchedAndRouteToARecentNameStartsARoute()
    {
        // A resolve entry is registered for the speech intent so that a recognizer activity is
        // found for the mic item that speak() clicks.
        Context context = Behind.prepare();
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "recognizer";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        // A recent place named "Home" is added before opening, so "route to home" can match it.
        SearchActivity.addToRecent("Home", "", 59.5600, 30.1000, false);
        SearchActivity search = open();
        speak(search, "priorat");
        assertEquals("priorat", ((EditText) search.findViewById(R.id.searchtext)).getText().toString());
        assertEquals(Arrays.asList("Cafe Priorat, café|Gatchina"), rows(search));
        // The flags are cleared first so that the final assertion shows the spoken route set them.
        AppState.userRoute = false;
        AppState.routeRequested = false;
        speak(search, "route to home");
        // The destination takes the recent place's coordinates, 59.56 and 30.10.
        assertEquals(59.56, AppState.destX, 1e-9);
        assertEquals(30.10, AppState.destY, 1e-9);
        assertTrue(AppState.userRoute && AppState.routeRequested && search.isFinishing());
    }

    /** The mic menu item, and the recognizer's answer. */
    static void speak(SearchActivity search, String answer)
    {
        // The mic item must start the speech intent for a result; the answer is then delivered as
        // a one-item EXTRA_RESULTS list with RESULT_OK.
        shadowOf(search).clickMenuItem(R.id.searchmenu);
        Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(search).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(answer))));
        Behind.idle(10);
    }

    @Test
    public void recentPlacesAreRenamedDeletedAndAllDeleted()
    {
        // The returned screen is not used; open() is called again after the places are added so
        // that the list is built with them.
        start();
        SearchActivity.addToRecent("Home", "", 59.5600, 30.1000, false);
        SearchActivity.addToRecent("Work", "Office", 59.5700, 30.1300, false);
        // Added in the order Home, Work, Shop, they appear newest first at rows 3 to 5, after
        // three other rows.
        SearchActivity.addToRecent("Shop", "", 59.5650, 30.1200, false);
        SearchActivity search = open();
        contextMenu(search, "Work", search.getString(R.string.search_contextmenu_rename));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(edit).getView()).setText("Job\nDesk 5");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Behind.idle(10);
        assertEquals(Arrays.asList("Shop|", "Job|Desk 5", "Home|"), rows(search).subList(3, 6));
        contextMenu(search, "Shop", search.getString(R.string.search_contextmenu_delete));
        assertEquals(Arrays.asList("Job|Desk 5", "Home|"), rows(search).subList(3, 5));
        // With Shop deleted, the renamed Work place at 59.57 is the newest entry.
        assertEquals(59.57, AppState.recentPositions[0].latitude, 1e-9);
        contextMenu(search, "Home", search.getString(R.string.search_contextmenu_deleteall));
        assertEquals("", AppState.objectCache[0].name);
        // After deleting all places, the cache head has an empty name and only two rows are left.
        assertEquals(2, rows(search).size());
    }

    /** Long-presses the row and chooses the item of its context menu. */
    static void contextMenu(SearchActivity search, String rowName, String item)
    {
        ListView list = search.findViewById(R.id.searchlistview);
        int position = 0;
        while (!rows(search).get(position).startsWith(rowName + "|"))
            position++;
        // ListView holds children only for visible rows, so the child index is the position minus
        // the first visible position.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        // The context menu shows up as an AlertDialog list, and its item is found by the label
        // text.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int index = 0;
        while (!menu.getAdapter().getItem(index).toString().equals(item))
            index++;
        menu.performItemClick(null, index, index);
        Behind.idle(10);
    }

    @Test
    public void gpxExportWritesTheRecentPlacesAndImportReadsThemBack() throws Exception
    {
        start();
        SearchActivity.addToRecent("Home", "", 59.5600, 30.1000, false);
        // The name and subtitle contain & and <; the export writes them as &amp; and &lt;, leaves
        // > as it is, and writes "#5" in cmt, the count that the import reads back as visits.
        SearchActivity.addToRecent("Work & play", "Office <3>", 59.5700, 30.1300, true);
        SearchActivity search = open();
        File gpx = new File(AppState.routeTo, "places.gpx");
        contextMenu(search, "Home", search.getString(R.string.search_contextmenu_export));
        Intent create = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The file's Uri is handed back as the CREATE_DOCUMENT result, so the export writes to
        // this file.
        shadowOf(search).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        assertTrue(new String(Files.readAllBytes(gpx.toPath())).contains(
                "<wpt lat=\"59.57000000\" lon=\"30.13000000\"><name>Work &amp; play</name><desc>Office &lt;3></desc><cmt>#5</cmt></wpt>"));
        // A waypoint without a name, first in the file, is left out.
        String written = new String(Files.readAllBytes(gpx.toPath()));
        // A waypoint with no name is put before the first one; the import must skip it, leaving
        // two rows.
        Files.write(gpx.toPath(), written.replaceFirst("<wpt ", "<wpt lat=\"59.58\" lon=\"30.14\"></wpt><wpt ").getBytes());
        // The places are deleted before the import so that the rows afterwards come only from the
        // file.
        contextMenu(search, "Home", search.getString(R.string.search_contextmenu_deleteall));
        contextMenu(search, search.getString(R.string.search_city), search.getString(R.string.search_contextmenu_import));
        Intent open = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(search).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        Behind.idle(10);
        // The names come back unescaped and in their former order.
        assertEquals(Arrays.asList("Work & play|Office <3>", "Home|"), rows(search).subList(3, 5));
        assertEquals(59.57, AppState.recentPositions[0].latitude, 1e-9);
        assertEquals(30.13, AppState.recentPositions[0].longitude, 1e-9);
        assertEquals(5, AppState.recentPositions[0].visits);
    }

    /** The map service replacement serves RU-SPE (Pushkin, Pavlovsk) until the returned file is deleted. */
    static File servePushkin() throws Exception
    {
        Behind.service();
        File served = new File("target/mapservice-test/maps/RU-SPE.tmx"); // Behind.service()'s data folder
        // The folder is created first so that writing the file cannot fail on a missing directory.
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), "TMX|RU-SPE|Pushkin, Pavlovsk|20261201\nCafe Lyceum|COFFEE SHOP|Pushkin|59.7190|30.4150\n".getBytes());
        return served;
    }

    /** Whether the maps screen that the intent opens goes straight to the server's list with the map checked. */
    static boolean offeredChecked(Intent maps, String code) throws InterruptedException
    {
        // The maps screen starts an action for a result; MapsTest.runAction runs it, a cancelled
        // result is delivered, and the next started intent is the server list, which is built as
        // DownloadListActivity.
        MapsActivity mapsActivity = Robolectric.buildActivity(MapsActivity.class, maps).setup().get();
        ShadowActivity.IntentForResult action = shadowOf(mapsActivity).getNextStartedActivityForResult();
        MapsTest.runAction(mapsActivity, action.intent, -1);
        shadowOf(mapsActivity).callOnActivityResult(action.requestCode, Activity.RESULT_CANCELED, null);
        Intent list = shadowOf(mapsActivity).getNextStartedActivityForResult().intent;
        DownloadListActivity download = Robolectric.buildActivity(DownloadListActivity.class, list).setup().get();
        ListAdapter rows = ((ListView) download.findViewById(R.id.searchlistview)).getAdapter();
        int row = 0;
        // A code with no row runs past the adapter and throws instead of returning false.
        while (!((ListItemAdapter.ListItem) rows.getItem(row)).name.equals(code))
            row++;
        return ((ListItemAdapter.ListItem) rows.getItem(row)).checked;
    }

    /** J15, after a restart since the last map-list check. */
    @Test
    public void aQueryMatchingADownloadableMapOffersItAndOpensTheMapsWithItPreselected() throws Exception
    {
        File served = servePushkin();
        try
        {
            Context context = Behind.prepare();
            // The background map-list check (TourMap, then NavMapView)
            AppState.mapListLoaded = false;
            // The background list check is started and awaited through mapListLoaded, and
            // hasUpdates is given the list it loaded.
            ActionActivity.start(null, 7);
            Behind.waitFor(() -> AppState.mapListLoaded);
            MapsActivity.hasUpdates(ActionActivity.mapList);
            // A new process: the list parsed in this one is gone, the settings are read again
            Behind.setStatic(MapsActivity.class, "lastMaps", null);
            SettingsActivity.resetSettingsStore();
            SettingsActivity.loadSettings(context, true);
            SearchActivity search = open();
            type(search, "pavlovsk");
            // The row name is the matched place in capitals; the subtitle is the download text
            // plus the title from the served map's header.
            assertEquals(Arrays.asList("PAVLOVSK|" + search.getString(R.string.search_download_map) + " Pushkin, Pavlovsk"), rows(search));
            click(search, "PAVLOVSK");
            Intent maps = shadowOf(search).getNextStartedActivityForResult().intent;
            assertEquals(MapsActivity.class.getName(), maps.getComponent().getClassName());
            assertTrue(offeredChecked(maps, "RU-SPE"));
        }
        finally
        {
            // Deleting the file in finally stops the service from serving RU-SPE to later tests,
            // even when an assertion fails.
            served.delete();
        }
    }

    @Test
    public void objectTypeKeysAndLabelsRoundTrip()
    {
        Context context = Behind.prepare();
        // Each key in the newline-separated type list must map to a label and back to the same
        // key.
        for (String key : TMEngine.GetObjectTypesList().split("\n"))
            assertEquals(key, MapDataManager.typeCode(MapDataManager.objectTypeFromKey(key)));
        assertEquals(context.getString(R.string.id_pharmacy), MapDataManager.objectTypeFromKey("%PHARMACY%"));
        // A key with no known label still comes back unchanged.
        assertEquals("%WINDMILL%", MapDataManager.typeCode(MapDataManager.objectTypeFromKey("%WINDMILL%")));
        // expandObjectTypes replaces a %KEY% inside longer text with its label.
        assertEquals("Hotel 1, " + context.getString(R.string.id_hotel), MapDataManager.expandObjectTypes("Hotel 1, %HOTEL%"));
    }
}
