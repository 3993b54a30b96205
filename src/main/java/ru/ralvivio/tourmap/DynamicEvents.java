/*
 * Keeps a process-wide list of traffic events parsed from a text feed and pushes them into the map
 * engine. parseEvents fills the list and copies it out, refreshEvents clears the engine and
 * re-adds every stored event, and findNearestEvent matches a position against the list. Two
 * dialogs let the user pick an event type and then type a message; the results go to AppState
 * fields rather than being returned. Static fields hold the list, the jam and crash delay totals,
 * and the message input field, so state persists between dialogs and refreshes.
 */
package ru.ralvivio.tourmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

class DynamicEvents
{
    /**
     * Shared by every method here. parseEvents reads and writes it under the class lock, and
     * callers only ever see copies.
     */
    private static ArrayList<TrafficEvent> events = new ArrayList<TrafficEvent>();
    /**
     * The eventTimeTotal seen at the previous refresh, used to detect a change in jam and crash
     * delays.
     */
    private static long lastUpdate = 0;
    /**
     * Sum of the delay values of jam and crash events in the stored list. It is reset whenever the
     * list is cleared.
     */
    private static long eventTimeTotal = 0;
    /**
     * Non-null while a message dialog is open. A later showMessageDialog call reuses its text and
     * selection.
     */
    private static EditText inputField = null;

    /**
     * List adapter that draws the icon at the same position next to each event name.
     */
    private static class EventTypeAdapter extends ArrayAdapter<String>
    {
        private List<Integer> icons;

        /**
         * Names and icons are parallel arrays: position i in one belongs to position i in the
         * other.
         */
        public EventTypeAdapter(Context context, String[] names, Integer[] eventIcons)
        {
            super(context, android.R.layout.select_dialog_item, names);
            this.icons = Arrays.asList(eventIcons);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            View item = super.getView(position, view, parent);
            TextView textView = item.findViewById(android.R.id.text1);
            textView.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), 0, 0, 0);
            // Converts 12 dp to pixels for the current screen. On a display with density 2.0, this
            // gives 24 px.
            textView.setCompoundDrawablePadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
            return item;
         }
    }

    /**
     * Returns -1 for codes without an icon, such as "REVIEW". Every code from getReportCodes has
     * one.
     */
    public static int getIconForCode(String code)
    {
        if (code.equals("EVTJAM"))
            return R.drawable.jam;
        else if (code.equals("EVTCRH"))
            return R.drawable.crash;
        else if (code.equals("EVTRPL"))
            return R.drawable.roadpolice;
        else if (code.equals("EVTREP"))
            return R.drawable.repair;
        else if (code.equals("EVTRRD"))
            return R.drawable.roughroad;
        else if (code.equals("EVTDAN"))
            return R.drawable.danger;
        return -1;
    }

    /**
     * Returns the shown dialog, or null if creating or showing it throws.
     */
    public static AlertDialog showEventTypeDialog(Activity parentActivity, boolean finishActivity, double latitude, double longitude)
    {
        // The position is stored before the dialog appears, so it is already in AppState when the
        // user picks a type.
        AppState.lastObjectLongitude = longitude;
        AppState.lastObjectLatitude = latitude;
        String[] objectCodes = getReportCodes();
        Integer[] objectIcons = new Integer[objectCodes.length];
        String[] objectNames = new String[objectCodes.length];
        for (int i = 0; i < objectCodes.length; i++)
        {
            objectIcons[i] = getIconForCode(objectCodes[i]);
            // The name is looked up with the code wrapped in percent signs. For example, "EVTCRH"
            // becomes the key "%EVTCRH%".
            objectNames[i] = MapDataManager.objectTypeFromKey("%" + objectCodes[i] + "%");
        }
        EventTypeAdapter adapter = new EventTypeAdapter(parentActivity, objectNames, objectIcons);
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setCancelable(true);
        builder.setTitle(R.string.dynamicevents_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The which index refers to the order of getReportCodes, so the chosen code is
                // stored and any earlier message is cleared.
                SettingsActivity.saveSettings();
                AppState.lastObjectName = objectCodes[which];
                AppState.lastObjectCity = null;
                AppState.eventsLoaded = true;
                // When finishActivity is set, the parent activity closes only after a selection.
                // Cancelling leaves it open.
                if (finishActivity)
                    parentActivity.finish();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        try
        {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return alertDialog;
        }
        catch (Exception e)
        {}
        return null;
    }

    /**
     * Lets the user enter a message for the event type chosen earlier. Returns the dialog, or null
     * if showing it fails.
     */
    public static AlertDialog showMessageDialog(Context context)
    {
        String text = "";
        int selectionStart = -1;
        int selectionEnd = -1;
        // If a previous field still exists because that dialog was never closed with OK or cancel,
        // its text and selection carry over to the new field.
        if (inputField != null)
        {
            text = inputField.getText().toString();
            selectionStart = inputField.getSelectionStart();
            selectionEnd = inputField.getSelectionEnd();
        }
        inputField = new EditText(context);
        inputField.setSingleLine(true);
        inputField.setImeOptions(6);
        inputField.setText(text);
        // A fresh field has its empty text selected. A carried-over field gets back its old
        // selection range.
        if (selectionStart == -1)
            inputField.selectAll();
        else
            inputField.setSelection(selectionStart, selectionEnd);
        // Input is limited to 160 characters.
        InputFilter[] inputFilter = { new InputFilter.LengthFilter(160) };
        inputField.setFilters(inputFilter);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        // Needs AppState.lastObjectName to be set, normally by showEventTypeDialog. The danger
        // code adds a warning icon.
        if (isDanger(AppState.lastObjectName))
            builder.setIcon(R.drawable.danger);
        builder.setTitle(R.string.dynamicevents_msg);
        builder.setView(inputField);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // OK stores the message as lastObjectCity and clears the field. Cancel and dismiss
                // clear it too, so the next dialog starts empty.
                AppState.lastObjectCity = inputField.getText().toString();
                AppState.eventsLoaded = true;
                inputField = null;
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                inputField = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                inputField = null;
            }
        });

        try
        {
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return alertDialog;
        }
        catch (Exception e)
        {}
        return null;
    }

    /**
     * Returns a copy of the closest stored event with the given code that lies less than 5 metres
     * away, or null if none does. For example, with matches at 3 m and 4 m the 3 m event wins,
     * while a single match at exactly 5 m gives null.
     */
    public static TrafficEvent findNearestEvent(String code, double latitude, double longitude)
    {
        TrafficEvent result = null;
        // Works on copies, so the stored list does not change.
        TrafficEvent[] trafficEvents = parseEvents(null, false);
        if (trafficEvents == null)
            return null;
        float minDistance = 5.0f;
        int matchIndex = -1;
        float[] distance = new float[1];
        for (int i = 0; i < trafficEvents.length; i++)
        {
            if (!trafficEvents[i].code.equals(code))
                continue;
            Location.distanceBetween(latitude, longitude, trafficEvents[i].latitude, trafficEvents[i].longitude, distance);
            // The comparison is strict, so on a tie the earlier event in the list is kept.
            if (distance[0] < minDistance)
            {
                minDistance = distance[0];
                matchIndex = i;
            }
        }
        if (matchIndex != -1)
        {
            result = new TrafficEvent(trafficEvents[matchIndex]);
        }
        return result;
    }

    /**
     * Returns true only when stored events existed and were sent to the engine. An empty list
     * gives false, because parseEvents returns null for it.
     */
    public static boolean refreshEvents(boolean refreshOnce)
    {
        boolean result = false;
        // Clears the engine's events and resets traffic limits, but keeps the stored list, which
        // is re-sent below.
        clearEvents(false);

        TrafficEvent[] trafficEvents = parseEvents(null, false);
        if (trafficEvents != null)
        {
            double[] coords = new double[2];

            for (int i = 0; i < trafficEvents.length; i++)
            {
                TMEngine.SetDynamicEvent(
                    trafficEvents[i].code,
                    trafficEvents[i].details,
                    trafficEvents[i].latitude,
                    trafficEvents[i].longitude);

                // limit traffic around jams and crashes
                if (isJamOrCrash(trafficEvents[i].code))
                {
                    coords[0] = trafficEvents[i].latitude;
                    coords[1] = trafficEvents[i].longitude;
                    // Applied at the position of each jam or crash event, after that event has
                    // been set.
                    TMEngine.TrafficLimitation(coords,
                        17);
                }
            }
            result = true;
        }

        // A change in the jam and crash delay total while a route is active in car mode sets
        // routeRequested.
        if (refreshOnce && AppState.routeActive && AppState.carMode &&
            lastUpdate != eventTimeTotal)
            AppState.routeRequested = true;
        // Updated on every call, so the route flag is raised only once per change in the total.
        lastUpdate = eventTimeTotal;

        return result;
    }

    /**
     * The full set of codes that parseEvents accepts. Lines with any other code are skipped.
     */
    public static String[] getEventCodes()
    {
        return new String[] { "EVTJAM", "EVTCRH", "EVTRPL", "EVTREP", "EVTRRD", "EVTDAN", "REVIEW" };
    }

    // With dataText, stores the events parsed from it and returns null;
    // without, returns copies of the stored events
    public static synchronized TrafficEvent[] parseEvents(String dataText, boolean updateData)
    {
        // Without updateData, a new feed is appended to the events already stored rather than
        // replacing them.
        if (updateData)
        {
            events.clear();
            eventTimeTotal = 0;
        }

        try
        {
            if (dataText != null)
            {
                String[] lines = dataText.split("\n");
                if (lines.length >= 3 && lines[0].equals("EVT"))
                {
                    final int mainOffset = Integer.parseInt(lines[1]);
                    final int offsetChange = Integer.parseInt(lines[2]);
                    // The next check time moves to now plus offsetChange minutes, but only if a
                    // check time is already set.
                    if (AppState.eventsCheckTime != 0)
                    {
                        Calendar now = GregorianCalendar.getInstance();
                        now.add(Calendar.MINUTE, offsetChange);
                        AppState.eventsCheckTime = now.getTimeInMillis();
                    }

                    for (int i = 3; i < lines.length; i++)
                    {
                        // Fields are separated by '|'. Replacing each one with a newline and
                        // splitting on "\n" avoids the regex meaning '|' has in split.
                        String[] tokens = lines[i].replace('|', '\n').split("\n");
                        // Field order is delay, name, code, details, latitude, longitude. Lines
                        // with fewer than six fields are skipped.
                        if (tokens.length >= 6)
                        {
                            String[] codes = getEventCodes();
                            int index = 0;
                            while (index < codes.length && !codes[index].equals(tokens[2]))
                            {
                                index++;
                            }
                            // index equals codes.length only when no accepted code matched.
                            if (index != codes.length)
                            {
                                int delay = Integer.parseInt(tokens[0]);
                                Calendar time = GregorianCalendar.getInstance();
                                // The event time is now plus (delay - mainOffset) seconds. For
                                // example, delay 600 with mainOffset 900 gives a time 300 s in the
                                // past.
                                time.add(Calendar.SECOND, delay - mainOffset);

                                // Coordinates arrive as integers in millionths of a degree. For
                                // example, 55751244 becomes 55.751244.
                                TrafficEvent event = new TrafficEvent(
                                        time.getTime(), tokens[1], tokens[2], tokens[3], Double.parseDouble(tokens[4]) / 1e6, Double.parseDouble(tokens[5]) / 1e6);
                                events.add(event);
                                // Only jam and crash delays count toward the total that
                                // refreshEvents compares.
                                if (isJamOrCrash(tokens[2]))
                                    eventTimeTotal += delay;
                            }
                        }
                    }
                }
                // A number that fails to parse jumps to the catch and ends parsing. Events added
                // before that point stay in the list.
                return null;
            }
            else
            {
                // An empty list gives null rather than an empty array, so callers test only for
                // null.
                if (events.size() == 0)
                    return null;
                TrafficEvent[] result = new TrafficEvent[events.size()];
                for (int i = 0; i < result.length; i++)
                {
                    // Each event is copied, so callers can change the result without touching the
                    // stored list.
                    result[i] = new TrafficEvent(events.get(i));
                }
                return result;
            }
        }
        catch (Exception e)
        {}
        return null;
    }

    /**
     * With clearAll false, only the engine is reset. With clearAll true, the stored list and delay
     * total are emptied as well.
     */
    public static void clearEvents(boolean clearAll)
    {
        // Traffic limits are restored before the engine's events are cleared.
        SettingsActivity.reapplyTrafficLimits();
        TMEngine.SetDynamicEvent("", "", 0, 0);
        if (clearAll)
        {
            events.clear();
            eventTimeTotal = 0;
        }
    }

    public static boolean isNotJam(String code)
    {
        return !code.equals("EVTJAM");
    }

    /**
     * Codes the user can report. EVTJAM and REVIEW are left out, and the order here fixes the
     * dialog positions.
     */
    public static String[] getReportCodes()
    {
        return new String[] { "EVTCRH", "EVTRPL", "EVTREP", "EVTRRD", "EVTDAN" };
    }

    public static boolean isJamOrCrash(String code)
    {
        return code.equals("EVTJAM") || code.equals("EVTCRH");
    }

    public static boolean isDanger(String code)
    {
        return code.equals("EVTDAN");
    }
}
