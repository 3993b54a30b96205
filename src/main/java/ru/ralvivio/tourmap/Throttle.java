package ru.ralvivio.tourmap;

import android.os.SystemClock;

/**
 * Records one shared timestamp for rapid repeated actions.
 */
class Throttle
{
    static long lastTickMillis = 0;

    static void markNow()
    {
        lastTickMillis = SystemClock.uptimeMillis();
    }

    static boolean isWithinWindow(boolean longWindow)
    {
        // The window is 250 ms, or 750 ms when longWindow is set, measured on uptime so
        // changes to the wall clock have no effect.
        return SystemClock.uptimeMillis() - lastTickMillis < (longWindow ? 750 : 250);
    }
}
