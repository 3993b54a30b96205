/*
 * Static helpers for the action bar and options menu. Each call is wrapped so that any exception
 * is ignored and the call then does nothing. requestActionBar uses Window.requestFeature, which
 * Android accepts only before the activity sets its content view.
 */
package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ActionBarCompat {

    static void requestActionBar(Activity activity) {
        try {
            activity.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        } catch (Exception ex) {}
    }

    static void addMenuItem(Menu menu, int id, String title, int iconRes) {
        try {
            MenuItem item = menu.add(0, id, 0, title);
            // An icon id of 0 means the item gets text only.
            if (iconRes != 0)
                item.setIcon(iconRes);
            // The item sits in the action bar with its title when there is room; otherwise it goes
            // to the overflow menu.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } catch (Exception ex) {}
    }

    static void invalidateMenu(Activity activity) {
        try {
            activity.invalidateOptionsMenu();
        } catch (Exception ex) {}
    }

    static void enableHomeUp(Activity activity) {
        try {
            ActionBar bar = activity.getActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                // The up arrow stays visible while the app icon beside it is hidden.
                bar.setDisplayShowHomeEnabled(false);
            }
        } catch (Exception ex) {}
    }

    static void hideHomeIcon(Activity activity) {
        try {
            ActionBar bar = activity.getActionBar();
            if (bar != null)
                bar.setDisplayShowHomeEnabled(false);
        } catch (Exception ex) {}
    }
}
