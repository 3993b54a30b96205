/*
 * Runs numbered network and map actions, either behind a small wait screen or on background
 * threads. start maps a request code to an action: for screen-backed codes it stores the action
 * type and the caller in static fields and launches this activity, whose onCreate shows a label
 * and posts a delayed message carrying the type; onMessage then calls runAction and finishes. The
 * other codes call runAction directly from start. Results come back through the static fields
 * result and mapList and through AppState flags, while the blocking fetches pass bytes from a
 * worker to the caller through responseBytes and responseLength, polled by waitForResponse.
 */
package ru.ralvivio.tourmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Only one action screen is tracked at a time, because the handler, caller and action type all
 * live in static fields shared by every instance.
 */
public class ActionActivity extends Activity implements MessageListener {
    /**
     * Created in onCreate and set back to null just before finish in onMessage.
     */
    private static WeakHandler<ActionActivity> handler = null;
    /**
     * The activity that called start, kept only until the next onCreate takes and clears it; it is
     * used only to copy its immersive mode.
     */
    private static Activity pendingActivity = null;
    /**
     * Wait in milliseconds between onCreate posting the action message and the action being
     * delivered.
     */
    private final int delayMillis = 1000;

    // Action result shared across threads.
    public static String result = null;
    /**
     * Written only by the background map list action (type 7), and only when no map download is
     * running.
     */
    public static String mapList = null;

    /**
     * The action the next screen instance should run; 0 means none. onCreate finishes at once on
     * 0, and onMessage and onDestroy reset it to 0.
     */
    private static int actionType = 0;
    /**
     * Move values for the jam request; filled by types 11 and 12, and set to null by
     * buildJamRequest once they are encoded, so each batch goes out at most once.
     */
    private static int[] moveData = null;
    /**
     * Receives the raw reply written by a fetch worker; volatile so the waiting thread sees the
     * worker's writes.
     */
    private static volatile byte[] responseBytes = null;
    /**
     * The worker stores the byte count returned by fetchPacked here, which ends the polling loop
     * in waitForResponse.
     */
    private static volatile int responseLength = -1; // -1 = not started, Integer.MIN_VALUE = in progress

    /**
     * Codes 1, 4, 5, 6 and 13 open the wait screen with startActivityForResult, using the code as
     * the request code. Codes 2 and 3 both run action type 2: code 2 opens the screen without
     * waiting for a result and code 3 uses request code 3. Codes 7 to 12 and 14 run at once on the
     * caller's thread. Unknown codes and any exception are ignored.
     */
    public static void start(Activity parentActivity, int type) {
        try {
            Intent intent;
            // Cleared first so a code that does not open the screen never leaves an older caller
            // behind for the next onCreate.
            pendingActivity = null;

            switch (type) {
                case 1: // Load map list
                    actionType = 1;
                    pendingActivity = parentActivity;
                    intent = new Intent(parentActivity.getApplicationContext(), ActionActivity.class);
                    parentActivity.startActivityForResult(intent, 1);
                    return;

                case 2: // Reload maps
                case 3:
                    actionType = 2;
                    pendingActivity = parentActivity;
                    intent = new Intent(parentActivity.getApplicationContext(), ActionActivity.class);
                    if (type == 2) {
                        parentActivity.startActivity(intent);
                    } else {
                        parentActivity.startActivityForResult(intent, 3);
                    }
                    return;

                case 4: // Set map
                    actionType = 4;
                    pendingActivity = parentActivity;
                    intent = new Intent(parentActivity.getApplicationContext(), ActionActivity.class);
                    parentActivity.startActivityForResult(intent, 4);
                    return;

                case 5: // Load comments
                    actionType = 5;
                    pendingActivity = parentActivity;
                    intent = new Intent(parentActivity.getApplicationContext(), ActionActivity.class);
                    parentActivity.startActivityForResult(intent, 5);
                    return;

                case 6: // Send comment
                    actionType = 6;
                    pendingActivity = parentActivity;
                    intent = new Intent(parentActivity.getApplicationContext(), ActionActivity.class);
                    parentActivity.startActivityForResult(intent, 6);
                    return;

                case 7: // Load map list in the background
                    runAction(7);
                    return;

                case 8: // Update the SPEEDCAM file
                    runAction(8);
                    return;

                case 9: // Update the MAPSPOLY file
                    runAction(9);
                    return;

                case 10: // Update the TEXTINFO file
                    runAction(10);
                    return;

                case 11: // Send move data
                case 12: // Send move data and load traffic jams
                    runAction(type);
                    return;

                case 13: // Send event
                    actionType = 13;
                    pendingActivity = parentActivity;
                    intent = new Intent(parentActivity.getApplicationContext(), ActionActivity.class);
                    parentActivity.startActivityForResult(intent, 13);
                    return;

                case 14: // Load events
                    runAction(14);
                    return;

                default:
                    return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing for an empty prefix or a negative installed version. Otherwise a worker thread
     * asks for the file's info, and if the server version is higher and no map download is
     * running, downloads the file and checks its size.
     */
    private static void downloadUpdate(final String filePrefix, final int installedVersion) {
        if (filePrefix.length() == 0 || installedVersion < 0) return;

        // Download the SPEEDCAM, MAPSPOLY or TEXTINFO file if the server has a newer version.
        // Runs in background — does not block the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // 128 KiB receive buffer; fetchPacked returns the number of bytes it filled.
                    byte[] buffer = new byte[131072];
                    int length = RemoteLoader.fetchPacked(
                            "http://www.mapservice.example/service.php?file=" + filePrefix + "&info",
                            buffer, 15000);

                    String decoded = decodeResponse(buffer, length, false, false);
                    // The info reply is expected to be name;size;version, for example a reply
                    // whose size field is 2048 and whose version field is 7 updates an installed
                    // version 5 but not an installed version 7.
                    String[] fields = decoded.split(";");

                    if (fields.length >= 3) {
                        String destFileName = fields[0];
                        // Any name with a ".." path segment is dropped, so the file cannot be
                        // written outside the download folder.
                        if (hasParentReference(destFileName)) return;
                        // A non-numeric size or version throws here, and the outer catch ends the
                        // update without any change.
                        int fileSize = Integer.parseInt(fields[1]);
                        int serverVersion = Integer.parseInt(fields[2]);

                        if (serverVersion > installedVersion && !MapsActivity.isDownloading()) {
                            String destFilePath = AppState.viaName + destFileName;
                            // The boolean returned here is passed to downloadFile as its resume
                            // flag.
                            boolean resumed = SettingsActivity.setDownloadedFileFlag(destFilePath, fileSize);
                            int downloadedSize = RemoteLoader.downloadFile(
                                    "http://www.mapservice.example/service.php?file=" + filePrefix,
                                    destFilePath, fileSize, resumed);

                            File tempFile = new File(destFilePath);
                            if (tempFile.exists()) {
                                // A size mismatch means the transfer was incomplete, so the
                                // partial file is deleted instead of being used.
                                if (downloadedSize == fileSize) {
                                    // SPEEDCAM and TEXTINFO are moved from the download folder to
                                    // AppState.routeTo, replacing any older copy, and a reload
                                    // flag is raised. MAPSPOLY stays where it was downloaded and
                                    // only sets its flag.
                                    if (filePrefix.equals("SPEEDCAM")) {
                                        File permanentFile = new File(AppState.routeTo + destFileName);
                                        if (permanentFile.exists()) permanentFile.delete();
                                        tempFile.renameTo(permanentFile);
                                        AppState.reloadObjects = true;
                                    }
                                    if (filePrefix.equals("MAPSPOLY")) {
                                        AppState.mapsPolyUpdated = true;
                                    }
                                    if (filePrefix.equals("TEXTINFO")) {
                                        File permanentFile = new File(AppState.routeTo + destFileName);
                                        if (permanentFile.exists()) permanentFile.delete();
                                        tempFile.renameTo(permanentFile);
                                        AppState.reloadTextInfo = true;
                                    }
                                } else {
                                    tempFile.delete();
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    /**
     * Splits on both '/' and '\' and matches whole segments only, so "a/../b" returns true while
     * "a..b" returns false.
     */
    private static boolean hasParentReference(String name) {
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) return true;
        }
        return false;
    }

    /**
     * Returns null for a null buffer or a length below 2, which covers the -1 and
     * Integer.MIN_VALUE markers and also empty or one-byte replies. It has three modes:
     * URL-decoding as UTF-8, a direct cast of each byte to a char, or by default decoding as
     * Windows-1251.
     */
    private static String decodeResponse(byte[] buffer, int length, boolean urlEncoded, boolean legacyCharset) {
        if (buffer == null || length < 2) return null;

        try {
            // URL decode if needed
            if (urlEncoded) {
                // The bytes become a String in the platform default charset first, and only then
                // are percent escapes decoded as UTF-8.
                return URLDecoder.decode(new String(buffer, 0, length), "UTF-8");
            }
            // Legacy: byte-to-char direct cast
            if (legacyCharset) {
                char[] charBuffer = new char[length];
                for (int i = 0; i < length; i++) {
                    charBuffer[i] = (char) buffer[i];
                }
                return new String(charBuffer);
            }
            return new String(buffer, 0, length, "Windows-1251");
        } catch (Exception e) {
            // Fall back to the default charset
            try {
                // Reached when the decode throws, for example on a bad percent escape or an
                // unsupported charset name.
                return new String(buffer, 0, length);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Polls every 100 ms while responseLength holds the in-progress marker. It returns true as
     * soon as the worker stores a count, and false once more than 15000 ms have passed, which is
     * after the 151st sleep, or if the sleep is interrupted.
     */
    private static boolean waitForResponse() {
        boolean success = false;
        int elapsedMs = 0;
        try {
            while (responseLength == Integer.MIN_VALUE) {
                Thread.sleep(100);
                elapsedMs += 100;
                if (elapsedMs > 15000) return false;
            }
            success = true;
        } catch (Exception ignored) {
        }
        return success;
    }

    /**
     * Runs one action by type and returns true when it succeeded or was started. The callers in
     * this class ignore the return value. Types 1, 5, 6 and 13 block the calling thread for up to
     * about 15 seconds, while types 7 to 12 and 14 return after starting a worker thread.
     */
    private static boolean runAction(int type) {
        boolean success;

        if (type == 1) // Download the map list
        {
            responseBytes = null;
            // The marker must be in place before the worker starts; otherwise waitForResponse
            // could see an older count and return before this fetch ends.
            responseLength = Integer.MIN_VALUE;
            success = false;

            try {
                new Thread() {
                    @Override
                    public void run() {
                        responseBytes = new byte[131072];
                        // The buffer reference is stored before the count, so once the waiting
                        // loop sees a count, the bytes are already in place.
                        responseLength = RemoteLoader.fetchPacked(
                                "http://www.mapservice.example/service.php?maplist",
                                responseBytes, 15000);
                    }
                }.start();
                success = waitForResponse();
            } catch (Exception ignored) {
            }

            // Runs even after a timeout; a count still equal to the marker decodes to null, so
            // result ends up null.
            ActionActivity.result = decodeResponse(responseBytes, responseLength, false, false);
            return success;
        }

        if (type == 2) // Reload maps
        {
            try {
                // Maps are closed before downloaded maps are imported and the list is refreshed.
                TMEngine.CloseMaps();
                if (MapsActivity.getDownloadStats() == null) {
                    MapDataManager.importDownloadedMaps();
                }
                MapsActivity.cleanupTempFiles();
                MapDataManager.refreshMapList();

                // If there is no map at the current position and GPS following is off, the view
                // jumps to the first enabled route segment's coordinates; with no enabled segment
                // the position stays the same.
                if (!MapsActivity.hasMapAt(AppState.mapX, AppState.mapY) && !AppState.followGps) {
                    for (int r = 0; r < AppState.routeSegments.size(); r++) {
                        if (AppState.routeSegments.get(r).enabled) {
                            AppState.mapX = AppState.routeSegments.get(r).latitude;
                            AppState.mapY = AppState.routeSegments.get(r).longitude;
                            break;
                        }
                    }
                }

                // A check time that is nonzero is set to 1, while a zero check time stays at zero.
                if (AppState.jamsCheckTime != 0) AppState.jamsCheckTime = 1;
                if (AppState.eventsCheckTime != 0) AppState.eventsCheckTime = 1;
                AppState.mapDirty = true;
            } catch (Exception ignored) {
            }

            return true;
        }

        if (type == 4) // Set map
        {
            try {
                // Expects result to hold the decimal index into AppState.routeSegments. result is
                // cleared only after a successful parse; a bad number or index is swallowed and
                // nothing is loaded.
                int selectedMap = Integer.parseInt(result);
                result = null;
                MapsActivity.loadMap(AppState.routeSegments.get(selectedMap));
                SettingsActivity.setUserActive(true);
            } catch (Exception ignored) {
            }
            return true;
        }

        if (type == 5 || type == 6) // Load/send comments
        {
            // Cleared first so that any failure path leaves result null for the caller.
            result = null;

            // Type 5 builds a load request with empty comment fields; type 6 sends
            // AppState.historyCurrent.
            String request = buildObjectRequest(type == 5);
            if (request == null) return false;

            responseBytes = null;
            responseLength = Integer.MIN_VALUE;
            success = false;

            try {
                new Thread() {
                    @Override
                    public void run() {
                        responseBytes = new byte[131072];
                        responseLength = RemoteLoader.fetchPacked(
                                "http://www.mapservice.example/service.php?comment=" + request,
                                responseBytes, 15000);
                    }
                }.start();
                success = waitForResponse();
            } catch (Exception ignored) {
            }

            // Comment replies are URL-encoded, unlike the map list reply.
            ActionActivity.result = decodeResponse(responseBytes, responseLength, true, false);

            // Server error
            if (ActionActivity.result != null && ActionActivity.result.equals("Server Error")) {
                ActionActivity.result = null;
            }

            // A missing or error reply gives false; otherwise the outcome is that of the wait.
            if (ActionActivity.result == null) return false;
            return success;
        }

        // Fire and forget: the caller returns at once, and the reply is thrown away if a map
        // download started in the meantime.
        if (type == 7) // Download the map list in the background
        {
            try {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            byte[] buffer = new byte[131072];
                            int length = RemoteLoader.fetchPacked(
                                    "http://www.mapservice.example/service.php?maplist", buffer, 15000);
                            if (!MapsActivity.isDownloading()) {
                                mapList = decodeResponse(buffer, length, false, false);
                                AppState.mapListLoaded = true; // Signal that the map list was loaded
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }.start();
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        if (type == 8) // Update the SPEEDCAM file
        {
            try {
                // A version of 0 or less skips the update check and returns false.
                int version = TMEngine.GetObjectsVersion();
                if (version <= 0) return false;
                downloadUpdate("SPEEDCAM", version);
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        if (type == 9) // Update the MAPSPOLY file
        {
            try {
                // The returned text is taken as the installed version; empty text counts as 0, and
                // non-numeric text throws, which makes this action return false.
                String polyInfo = TMEngine.GetMapsPolyList(0, 0, 0, 0, 0);
                int polyVersion = 0;
                if (polyInfo.length() > 0) polyVersion = Integer.parseInt(polyInfo);
                downloadUpdate("MAPSPOLY", polyVersion);
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        if (type == 10) // Update the TEXTINFO file
        {
            try {
                downloadUpdate("TEXTINFO", AppState.textInfoVersion);
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        if (type == 11 || type == 12) // Send move data / also load jams data
        {
            boolean loadJams = (type == 12);
            try {
                AppState.speakDistances = false;
                // A call with null returns only the count; the second call below fills an array of
                // that size.
                int moveCount = TMEngine.GetMoveData(null);

                // Move data is sent only when the route counter is above its threshold, there are
                // at least 12 values and isRtl is off. For example, 11 values count as 0.
                if (!SettingsActivity.isRouteCounterAboveThreshold() || moveCount < 12 || AppState.isRtl) moveCount = 0;
                moveData = null;
                if (moveCount > 0) {
                    moveData = new int[moveCount];
                    TMEngine.GetMoveData(moveData);
                }

                // Nothing to send and nothing to load
                if (!loadJams && moveCount == 0) return true;

                // Send move data and, if requested, load jams data
                AppState.speakDistances = true;

                final boolean loadResponse = loadJams;

                new Thread() {
                    @Override
                    public void run() {
                        // With loadResponse false this builds a SAVE request carrying moveData;
                        // with true it builds a LOAD request. Up to four attempts are made,
                        // stopping at the first reply that decodes.
                        String request = buildJamRequest(loadResponse);
                        if (request != null) {
                            for (int attempt = 0; attempt < 4; attempt++) {
                                // 320 KiB, larger than the other receive buffers.
                                byte[] buffer = new byte[327680];
                                int length = RemoteLoader.fetchPacked(
                                        "http://www.mapservice.example/service.php?jam=" + request,
                                        buffer, 15000);

                                // Jam replies are decoded by casting each byte to a char, not by
                                // charset.
                                String data = decodeResponse(buffer, length, false, true);
                                if (data != null) {
                                    // Any reply that decodes ends the loop, but only a non-error
                                    // reply to a load request is parsed.
                                    if (!data.equals("Server Error") && loadResponse) {
                                        JamsDataLoader.parseJamsData(data);
                                        AppState.jamsLoaded = true; // Jam data updated
                                    }
                                    break;
                                } else if (loadResponse) {
                                    // After the first failure, retry without move data
                                    if (attempt == 0) {
                                        moveData = null;
                                        request = buildJamRequest(true);
                                        if (request == null) break;
                                    }
                                } else {
                                    // A send-only request is not retried after a failed reply.
                                    break;
                                }
                            }
                        }
                        // Cleared when the worker ends, on success or failure.
                        AppState.speakDistances = false;
                    }
                }.start();

                return true;
            } catch (Exception ignored) {
            }
            // Reached only when an exception was thrown before the worker started.
            AppState.speakDistances = false;
            return false;
        }

        if (type == 13) // Send event
        {
            result = null;

            // Builds a send request from the last object's fields; null when there is no named
            // previous segment.
            String request = buildEventRequest(false);
            if (request == null) return false;

            responseBytes = null;
            responseLength = Integer.MIN_VALUE;
            success = false;

            try {
                new Thread() {
                    @Override
                    public void run() {
                        responseBytes = new byte[131072];
                        responseLength = RemoteLoader.fetchPacked(
                                "http://www.mapservice.example/service.php?event=" + request,
                                responseBytes, 15000);
                    }
                }.start();
                success = waitForResponse();
            } catch (Exception ignored) {
            }

            // Handled like the comment replies: URL-decoded, and "Server Error" or no reply
            // returns false.
            ActionActivity.result = decodeResponse(responseBytes, responseLength, true, false);

            if (ActionActivity.result != null && ActionActivity.result.equals("Server Error")) {
                ActionActivity.result = null;
            }

            if (ActionActivity.result == null) return false;
            return success;
        }

        // Loads events on a worker with up to four identical attempts; the first reply that
        // decodes ends the loop, and only a non-error reply is parsed and raises eventsRefresh.
        if (type == 14) // Load events
        {
            try {
                new Thread() {
                    @Override
                    public void run() {
                        String request = buildEventRequest(true);
                        if (request != null) {
                            for (int attempt = 0; attempt < 4; attempt++) {
                                byte[] buffer = new byte[131072];
                                int length = RemoteLoader.fetchPacked(
                                        "http://www.mapservice.example/service.php?event=" + request,
                                        buffer, 15000);

                                String data = decodeResponse(buffer, length, true, false);
                                if (data != null) {
                                    if (!data.equals("Server Error")) {
                                        DynamicEvents.parseEvents(data, true);
                                        AppState.eventsRefresh = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }.start();
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        return false;
    }

    /**
     * Builds OBJ|name|lat|lon| followed by five more fields. Coordinates are scaled by 1000000 and
     * truncated to int, so -37.25 gives -37250000. The whole string is URL-encoded as UTF-8 and
     * then passed to compressAndEncode. Any exception, for example from missing history data,
     * returns null.
     */
    private static String buildObjectRequest(boolean loadComments) {
        try {
            // Fields are separated by '|'
            String encoded = "OBJ|" + AppState.commentObjectName.replace('|', '/') + "|";
            encoded += Integer.toString((int) (AppState.commentObjectLatitude * 1000000)) + "|";
            encoded += Integer.toString((int) (AppState.commentObjectLongitude * 1000000)) + "|";

            if (!loadComments) {
                encoded += AppState.historyCurrent.name + "|";
                encoded += Long.toString(AppState.historyCurrent.date.getTime()) + "|";
                encoded += Integer.toString(AppState.historyCurrent.rating) + "|";
                encoded += AppState.historyCurrent.language + "|";
                // '|' and newline are replaced so the free text cannot add fields or lines.
                encoded += AppState.historyCurrent.text.replace('|', '/').replace('\n', '\t');
            } else {
                // Load request: the comment fields stay empty
                encoded += AppState.shareText + "||||";
            }

            encoded = URLEncoder.encode(encoded, "UTF-8");
            return RemoteLoader.compressAndEncode(encoded);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null unless a previous segment with a non-empty name exists, although its contents
     * are not part of this request. The send form is EVT|shareText|object name|city or
     * empty|lat|lon; the load form is EVT|shareText|LOAD|0|x|y.
     */
    private static String buildEventRequest(boolean getEvents) {
        try {
            if (AppState.previousSegment != null && AppState.previousSegment.name.length() != 0) {
                String encoded = "EVT|";

                if (!getEvents) {
                    encoded += AppState.shareText + "|";
                    encoded += AppState.lastObjectName + "|";
                    if (AppState.lastObjectCity != null) encoded += AppState.lastObjectCity;
                    encoded += "|" + Integer.toString((int) (AppState.lastObjectLatitude * 1000000)) + "|";
                    encoded += Integer.toString((int) (AppState.lastObjectLongitude * 1000000));
                } else {
                    encoded += AppState.shareText + "|";
                    encoded += "LOAD|0|";
                    // Without a GPS position the map centre is sent; with one, offsetX and offsetY
                    // are sent. Both are scaled by 1000000.
                    if (!SettingsActivity.hasGpsPosition()) {
                        encoded += Integer.toString((int) (AppState.mapX * 1000000)) + "|";
                        encoded += Integer.toString((int) (AppState.mapY * 1000000));
                    } else {
                        encoded += Integer.toString((int) (AppState.offsetX * 1000000)) + "|";
                        encoded += Integer.toString((int) (AppState.offsetY * 1000000));
                    }
                }

                encoded = URLEncoder.encode(encoded, "UTF-8");
                return RemoteLoader.compressAndEncode(encoded);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Builds JAM|SAVE or JAM|LOAD, then shareText and the scaled position as in buildEventRequest,
     * then name.day, then the move count and optional payload. Unlike the other builders, the
     * whole string is not URL-encoded; only the name is encoded before compressAndEncode.
     */
    private static String buildJamRequest(boolean loadJams) {
        try {
            if (AppState.previousSegment != null && AppState.previousSegment.name.length() != 0) {
                String encoded = "JAM|";

                if (!loadJams) {
                    encoded += "SAVE|" + AppState.shareText + "|";
                    if (!SettingsActivity.hasGpsPosition()) {
                        encoded += Integer.toString((int) (AppState.mapX * 1000000)) + "|";
                        encoded += Integer.toString((int) (AppState.mapY * 1000000));
                    } else {
                        encoded += Integer.toString((int) (AppState.offsetX * 1000000)) + "|";
                        encoded += Integer.toString((int) (AppState.offsetY * 1000000));
                    }
                    encoded += "|";
                } else {
                    encoded += "LOAD|" + AppState.shareText + "|";
                    if (!SettingsActivity.hasGpsPosition()) {
                        encoded += Integer.toString((int) (AppState.mapX * 1000000)) + "|";
                        encoded += Integer.toString((int) (AppState.mapY * 1000000));
                    } else {
                        encoded += Integer.toString((int) (AppState.offsetX * 1000000)) + "|";
                        encoded += Integer.toString((int) (AppState.offsetY * 1000000));
                    }
                    encoded += "|";
                }

                // Insert the name (up to 16 chars) and the date in days since the epoch
                String mapName = URLEncoder.encode(AppState.previousSegment.name.toUpperCase(AppState.systemLocale), "UTF-8");
                if (mapName.length() > 16) mapName = mapName.substring(0, 16);
                // Milliseconds divided down to whole days since the epoch, so 172800000 ms gives
                // 2.
                encoded += mapName + "." + Long.toString(AppState.previousSegment.time.getTime() / 1000 / 3600 / 24) + "|";

                // Insert move data
                int moveLength = (moveData == null) ? 0 : moveData.length;
                // At most 960 values are sent; for example 1000 values are cut to 960, which gives
                // 3840 payload characters.
                if (moveLength > 960) moveLength = 960;
                encoded += Integer.toString(moveLength);
                if (moveLength > 0) {
                    encoded += "|";
                    for (int i = 0; i < moveLength; i++) {
                        // Each value stored in 4 bytes, low byte first
                        encoded += (char) (moveData[i] & 0xFF);
                        encoded += (char) ((moveData[i] >> 8) & 0xFF);
                        encoded += (char) ((moveData[i] >> 16) & 0xFF);
                        encoded += (char) ((moveData[i] >> 24) & 0xFF);
                    }
                    // Cleared only when values were written, which is what stops the same batch
                    // from being sent again.
                    moveData = null;
                }

                return RemoteLoader.compressAndEncode(encoded);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public void onMessage(Message msg) {
        // Reset first so that a screen recreated after this point finishes at once instead of
        // running the action again.
        actionType = 0;
        // The type comes back as the message's what field, which onCreate set to actionType.
        final int type = msg.what;
        // Reloading and setting maps change the engine's maps and stay on the main thread; the
        // other actions wait for the network on a worker, so the main thread keeps answering.
        if (type == 2 || type == 4) {
            runAction(type);
            handler = null;
            finish();
            return;
        }
        // The worker may block for about 15 seconds in runAction; finish is posted back to the UI
        // thread because it has to run there.
        new Thread() {
            @Override
            public void run() {
                runAction(type);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler = null;
                        finish();
                    }
                });
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // The caller is taken and cleared before anything else, so a later instance never sees it.
        Activity parentActivity = pendingActivity;
        pendingActivity = null;

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No pending action, for example when the screen is recreated after onMessage or onDestroy
        // reset the type, so the screen closes without running anything.
        if (actionType == 0) {
            finish();
            return;
        }

        setContentView(R.layout.action);

        TextView actionText = findViewById(R.id.actiontext);
        // Only these types get a label; any other type keeps the layout's default text.
        if (actionType == 2) actionText.setText(R.string.action_reloadmaps);
        if (actionType == 1) actionText.setText(R.string.action_loadmaplist);
        if (actionType == 4) actionText.setText(R.string.action_setmap);
        if (actionType == 5) actionText.setText(R.string.action_loadcomments);
        if (actionType == 6) actionText.setText(R.string.action_sendcomment);
        if (actionType == 13) actionText.setText(R.string.action_senddynamicevent);

        handler = new WeakHandler<ActionActivity>(this);
        // The action runs only when this message is delivered, delayMillis after creation.
        handler.sendEmptyMessageDelayed(actionType, delayMillis);

        // Copies sticky immersive mode from the caller's focused view so the system bars stay
        // hidden on this screen too.
        if (parentActivity != null) {
            if (SettingsActivity.isImmersiveModeSupported()) {
                try {
                    View currentFocus = parentActivity.getCurrentFocus();
                    if (currentFocus != null && SystemUiHelper.isImmersiveSticky(currentFocus)) {
                        SystemUiHelper.enableImmersiveMode(getWindow().getDecorView());
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset so that a later onCreate without a new start finishes at once.
        actionType = 0;
    }

    // Swallow all key events while the action runs
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the background state to TourMap, as the main screens presumably do.
        TourMap.markBackground();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the foreground state to TourMap.
        TourMap.markForeground();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets TourMap stop location updates if the app is now in the background.
        TourMap.stopLocationWhenBackground();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed so the wait screen cannot be acted on.
        return true;
    }
}
