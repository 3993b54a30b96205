/*
 * Exercises the map screen's network jobs under Robolectric. Each test prepares AppState and
 * starts a job by number through ActionActivity.start or MapsTest.runAction. It then waits with
 * Behind.waitFor or Behind.idle until an AppState flag or a server file shows the result, and
 * checks what the screen, the engine or the server folder holds. startAt gives most tests a map
 * already centred on a fix, and serve writes versioned data files into the server folder.
 * hexPackedReplyIsDecodedWhole needs no activity; it builds its packet byte by byte.
 */
package ru.ralvivio.tourmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The background jobs against the map service replacement: J18 data files, J19 jams, J20 road events, J21 comments. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
    /** The map screen of a returning user (no first-start warning) with a GPS fix in the demo town, shown in the middle. */
    static TourMap startAt(double latitude, double longitude) throws Exception
    {
        Behind.prepare();
        Behind.service();
        AppState.firstRun = false;
        AppState.mapsUpdateAvailable = false;
        // mapX holds the latitude and mapY the longitude, so the screen opens on the same point
        // the fix below reports.
        AppState.mapX = latitude;
        AppState.mapY = longitude;
        // StartTest builds the screen with initialized false to get the first start; it is set
        // true here before the activity is built.
        AppState.initialized = true;
        TourMap tourMap = Robolectric.buildActivity(TourMap.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix goes straight to the activity's listener, so no location provider is involved;
        // idle(200) then runs the work it posted before the first frame.
        tourMap.onLocationChanged(fix);
        Behind.idle(200);
        MapsTest.frame(tourMap);
        return tourMap;
    }

    @Test
    public void reportedRoadEventIsStoredLoadedAndShown() throws Exception
    {
        TourMap tourMap = startAt(59.5623, 30.1202);
        tourMap.showDialogById(R.string.dynamicevents_title);
        // The fifth type, danger (EVTDAN), asks for a message before it is sent.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        MapsTest.frame(tourMap);
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(message).getView()).setText("Лось на дороге");
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Behind.idle(100);
        MapsTest.frame(tourMap);
        // The send is started for a result; runAction with code 13 performs it, and
        // ActionActivity.result then holds the reply text, "OK" for a stored event.
        Intent send = shadowOf(tourMap).getNextStartedActivityForResult().intent;
        MapsTest.runAction(tourMap, send, 13);
        assertEquals("OK", ActionActivity.result);

        // The flag is cleared first so that waitFor ends only on the reload from job 14; a true
        // left over from earlier would end the wait at once.
        AppState.eventsRefresh = false;
        ActionActivity.start(tourMap, 14);
        Behind.waitFor(() -> AppState.eventsRefresh);
        MapsTest.frame(tourMap);
        // The tap falls on the reported point, so the info lines describe the event, with its
        // message as the second line.
        MapsTest.tap(tourMap, 59.5623, 30.1202);
        assertEquals("Лось на дороге", AppState.infoLines[1]);

        // Driving up to it by car warns once with its sound.
        AppState.carMode = true;
        AppState.roadEventSound = true;
        AppState.dynamicEventWarned = false;
        // This fix lies 0.0009 degrees of latitude south of the event, about 100 m, since a degree
        // of latitude is about 111 km.
        RouteTest.fix(tourMap, new double[] {59.5614, 30.1202}, 15);
        Behind.idle(100);
        assertEquals("EVTDAN", AppState.dynamicEvent);
        // played counts plays of the voice found for dangerEVTDAN in the selected language; a
        // count of exactly 1 shows the warning was not repeated.
        assertEquals(1, Behind.played(MapDataManager.findVoiceResource("dangerEVTDAN", AppState.selectedLanguage)));
    }

    @Test
    public void commentSentFromAnObjectsDetailsIsLoadedBack() throws Exception
    {
        TourMap tourMap = Behind.startMap();
        Behind.service();
        MapsTest.tap(tourMap, 59.5645, 30.1202);
        assertEquals("Hotel Gatchina", AppState.infoLines[0]);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ListView rows = info.findViewById(R.id.itemlistview);
        int comments = MapsTest.row(rows, "comments");
        // The comments row is found by name, not position. The click starts a request for a
        // result, and runAction with code 5 completes it; the next started activity is then the
        // CommentsActivity that shows what was loaded.
        rows.performItemClick(null, comments, comments);
        MapsTest.runAction(info, shadowOf(info).getNextStartedActivityForResult().intent, 5);
        CommentsActivity list = Robolectric.buildActivity(CommentsActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        // The count is taken after the load, so it includes any comments already stored for this
        // object.
        int before = AppState.historyItems.size();

        ListView commentRows = list.findViewById(R.id.itemlistview);
        int add = MapsTest.row(commentRows, "newcomment");
        commentRows.performItemClick(null, add, add);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) editor.findViewById(R.id.commentratingbar)).setRating(4);
        ((EditText) editor.findViewById(R.id.commentedittext)).setText("Тихие номера.\nХороший завтрак.");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Code 6 sends the comment; the list finishing shows the send succeeded.
        MapsTest.runAction(list, shadowOf(list).getNextStartedActivityForResult().intent, 6);
        assertTrue(list.isFinishing());

        rows.performItemClick(null, comments, comments);
        MapsTest.runAction(info, shadowOf(info).getNextStartedActivityForResult().intent, 5);
        assertEquals(CommentsActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // The new comment is expected at index before, after all older ones, since comments come
        // back oldest first.
        assertEquals(before + 1, AppState.historyItems.size());
        assertEquals("Тихие номера.\nХороший завтрак.", AppState.historyItems.get(before).text);
        // Four stars come back as 40: the rating travels as ten times the bar value.
        assertEquals(40, AppState.historyItems.get(before).rating);
    }

    @Test
    public void commentRulesAndFailures() throws Exception
    {
        TourMap tourMap = Behind.startMap();
        MapsTest.tap(tourMap, 59.5645, 30.1202);
        // With the HTTP proxy set to port 1, the load and the send below both end in the download
        // error message.
        System.setProperty("http.proxyPort", "1");
        String error = tourMap.getString(R.string.msg_downloaderror);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ListView rows = info.findViewById(R.id.itemlistview);
        int comments = MapsTest.row(rows, "comments");
        rows.performItemClick(null, comments, comments);
        MapsTest.runAction(info, shadowOf(info).getNextStartedActivityForResult().intent, 5);
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        AppState.historyItems = new ArrayList<Announcement>();
        CommentsActivity list = Robolectric.buildActivity(CommentsActivity.class).setup().get();
        ListView commentRows = list.findViewById(R.id.itemlistview);
        int add = MapsTest.row(commentRows, "newcomment");
        commentRows.performItemClick(null, add, add);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = editor.findViewById(R.id.commentedittext);
        // Each rejected text, namely two letters, blanks only, or a 40-letter word with no space,
        // leaves the editor open and starts no request.
        for (String rejected : new String[] {"ok", "   ", "Averyverylongwordwithoutanyspacesorstops"})
        {
            text.setText(rejected);
            editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(editor.isShowing());
            assertNull(shadowOf(list).getNextStartedActivityForResult());
        }
        // "Fine" passes the editor's checks, so the failure that follows comes from the request
        // itself.
        text.setText("Fine");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapsTest.runAction(list, shadowOf(list).getNextStartedActivityForResult().intent, 6);
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // On a failed send the list stays open instead of finishing.
        assertFalse(list.isFinishing());
        Behind.service();
    }

    @Test
    public void newerDataFilesOnTheServerAreFetchedAndLoaded() throws Exception
    {
        TourMap tourMap = startAt(59.5623, 30.1202);
        // The real engine's Initialize loads the objects database; the stand-in's refuses first.
        TMEngine.LoadObjects(MapDataManager.getObjectsFileName());
        String message = "Message_" + AppState.appLocale.getLanguage();
        // Each serve call writes the file and a .ver line naming it at version 7, and each file's
        // own first record also says 7.
        serve("SPEEDCAM", "Objects.txt", "OBJ|7\nSpeed camera|SPEEDCAM|Gatchina|59.5590|30.1300|40 km/h\n");
        serve("MAPSPOLY", "MapsPoly.dat", "POLY|7\n");
        serve("TEXTINFO", "TextInfo.dat", "TextInfo|7\nMapPages|RU\n" + message + "|Roads repaired\n");

        ActionActivity.start(tourMap, 8);
        ActionActivity.start(tourMap, 9);
        ActionActivity.start(tourMap, 10);
        // Jobs 8, 9 and 10 run in the background and may end in any order, so the wait needs all
        // three flags.
        Behind.waitFor(() -> AppState.reloadObjects && AppState.mapsPolyUpdated && AppState.reloadTextInfo);
        MapsTest.frame(tourMap);
        assertEquals(7, TMEngine.GetObjectsVersion());
        assertEquals("7", TMEngine.GetMapsPolyList(0, 0, 0, 0, 0));
        assertEquals(7, AppState.textInfoVersion);
        // After the frame, the TextInfo line keyed by the locale's language, such as Message_ru,
        // is shown as a dialog.
        assertEquals("Roads repaired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void movementIsSavedAndJamsAreLoadedWithTheServersNextPollTime() throws Exception
    {
        TourMap tourMap = startAt(59.5623, 30.1202);
        // The server appends to jams.dat and never truncates it, so the test measures growth from
        // the current length.
        File saved = new File(MapsTest.SERVER, "jams.dat");
        long before = saved.length();
        // Movement is sent once the car has moved for more than five fixes.
        AppState.carMode = true;
        AppState.motionTime = 0;
        // Seven fixes, each 0.0005 degrees north of the last (about 55 m), keep the car moving for
        // more than five fixes.
        for (int i = 1; i <= 7; i++)
            RouteTest.fix(tourMap, new double[] {59.5623 + i * 0.0005, 30.1202}, 10);
        assertTrue(TMEngine.GetMoveData(null) >= 12);
        ActionActivity.start(tourMap, 11);
        // Each move-data int is stored as 4 bytes, so at least 12 ints add at least 48 bytes.
        Behind.waitFor(() -> saved.length() >= before + 4 * 12);
        assertTrue(saved.length() >= before + 4 * 12);
        // Sending empties the engine's move buffer.
        assertEquals(0, TMEngine.GetMoveData(null));

        AppState.jamsLoaded = false;
        ActionActivity.start(tourMap, 12);
        Behind.waitFor(() -> AppState.jamsLoaded);
        long nextPoll = AppState.jamsCheckTime - System.currentTimeMillis();
        // The server asks for the next poll in 10 minutes. The bounds of 540000 and 600000 ms
        // allow for time passing between the reply and this check.
        assertTrue(nextPoll > 9 * 60000 && nextPoll <= 10 * 60000);
        MapsTest.frame(tourMap);
        // Drawing the frame consumes the loaded flag.
        assertFalse(AppState.jamsLoaded);
    }

    /** A reply packed as hex, the other form that fetchPacked reads, keeps its last payload byte. */
    @Test
    public void hexPackedReplyIsDecodedWhole()
    {
        StringBuilder hex = new StringBuilder();
        int key = 173, sum = 0;
        for (char c : "OK".toCharArray())
        {
            // The XOR key starts at 173 and rises by one per byte: 'O' (79) ^ 173 gives e2 and 'K'
            // (75) ^ 174 gives e5.
            hex.append(String.format("%02x", c ^ key));
            sum += c;
            key++;
        }
        // The check byte is the payload sum, 154, XOR the next key, 175, which gives 35, so the
        // packet is "e2e535".
        hex.append(String.format("%02x", (sum & 0xff) ^ key));
        byte[] reply = hex.toString().getBytes();
        // The payload is read from reply itself, so decodeHexPacket writes it back in place and
        // returns its length, which must be 2.
        assertEquals("OK", new String(reply, 0, RemoteLoader.decodeHexPacket(reply, reply.length)));
    }

    /** The data file NAME on the server, at version 7. */
    static void serve(String name, String fileName, String text) throws Exception
    {
        MapsTest.write(new File(MapsTest.SERVER, "files/" + fileName), text);
        // The .ver line is "fileName;7", so every file served this way reports version 7.
        MapsTest.write(new File(MapsTest.SERVER, "files/" + name + ".ver"), fileName + ";7");
    }
}
