/*
 * Starts the map service, points the app's HTTP at it as a proxy, builds the TourMap activity and
 * advances its main looper until a dialog or the map view shows up or a minute passes. It then
 * prints the visible view tree of the activity, and of the dialog's window when one is up, and
 * renders the dialog or else the activity into a PNG.
 */
package ru.ralvivio.tourmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import mapservice.MapService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: launches TourMap under Robolectric as Android would, with the engine stand-in and the
 * map service replacement, lets its looper run, prints what the screen shows and writes
 * target/start.png. Run by the README's start command; not a test (surefire's patterns skip it).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        MapService service = MapService.start(new File("target/mapservice"));
        // http.proxyHost and http.proxyPort are the standard Java proxy properties, so the app's
        // plain HTTP requests reach the local service on the port it reported.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(service.port()));
        // A device with its storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(TourMap.class).setup().get();
        long end = System.currentTimeMillis() + 60000;
        // Stops at the first of: any dialog shown, a NavMapView inside the content frame, or 60 s
        // of wall time. Before content is set, findViewById gives null, which instanceof rejects.
        while (ShadowDialog.getLatestDialog() == null && !(activity.getWindow().getDecorView().findViewById(android.R.id.content) instanceof ViewGroup && hasMap(activity)) && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
            // Each pass gives worker threads 100 ms of real time, then moves the main looper's
            // clock by 100 ms so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog has its own window, so its decor view, not the activity's, holds what it shows.
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + (dialog != null ? ", dialog shown:" : ":"));
        print(activity.getWindow().getDecorView());
        if (dialog != null)
            print(root);
        shot(root, new File("target/start.png"));
        System.out.println("Picture: target/start.png");
        service.stop();
    }

    private static boolean hasMap(Activity activity)
    {
        return find(activity.getWindow().getDecorView(), NavMapView.class) != null;
    }

    /**
     * Depth-first in child order, with the view itself tested first, so the first match in
     * pre-order is returned, or null when there is none.
     */
    static View find(View view, Class<?> type)
    {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void print(View view)
    {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Non-empty text prints as itself; any other leaf, an empty TextView included, prints as
        // its class name; a group prints nothing of its own.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        else if (!(view instanceof ViewGroup))
            System.out.println("  [" + view.getClass().getSimpleName() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    private static void shot(View view, File file) throws Exception
    {
        int width = 480, height = 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        // A view measured to zero height still gets one pixel, because a bitmap cannot be created
        // with zero height.
        view.layout(0, 0, width, Math.max(1, view.getMeasuredHeight()));
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality of 100 changes nothing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
