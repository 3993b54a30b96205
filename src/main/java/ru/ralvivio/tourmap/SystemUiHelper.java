/*
 * Wraps the View system-UI flags for laying out behind the status and navigation bars and hiding
 * them. It also checks whether the device uses an on-screen navigation bar and shows dialogs
 * without leaving sticky immersive mode. Each setter replaces the whole flag set, and failures are
 * swallowed.
 */
package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.KITKAT)
class SystemUiHelper 
{

	static void setFullscreenLayout(View view)
	{
		try
		{
			// Content is drawn behind the bars, which stay visible; LAYOUT_STABLE keeps the insets
			// from changing when the bars are later hidden.
			view.setSystemUiVisibility(
				    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
		catch (Exception e) {}
	}

	static void enableImmersiveMode(View view)
	{
		try
		{
			// Also hides both bars. With IMMERSIVE_STICKY, an edge swipe shows them only briefly,
			// and they hide again without the app handling it.
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			view.setSystemUiVisibility(flags);
		}
		catch (Exception e) { }
	}

	static void setStableLayout(View view)
	{
		try
		{
			// Because setSystemUiVisibility replaces every flag, this clears the fullscreen and
			// hide flags set by the other methods.
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			view.setSystemUiVisibility(flags);
		}
		catch (Exception e) { }
	}

	static boolean hasNavigationBar(Context context)
	{
		try
		{
			Resources resources = context.getResources();
			// Uses the framework's internal config_showNavigationBar resource when it exists.
			// Otherwise, a device with neither a permanent menu key nor a back key is taken to
			// have an on-screen bar.
			int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
			if (id > 0)
				return resources.getBoolean(id);
			else
			{
				boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
				boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
				return !hasMenuKey && !hasBackKey;
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}


	static boolean isImmersiveSticky(View view)
	{
		try
		{
			int flags = view.getSystemUiVisibility();
			return ((flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		catch (Exception e) { }

		return false;
	}

	// Workaround for using Dialog in Immersive mode
	static void showDialogImmersive(View view, Dialog dialog)
	{
		try
		{
			// Only a sticky-immersive view needs this. The parent view's flags are copied to the
			// dialog's decor view after show(), once that view exists, and focus is restored only
			// afterwards.
			boolean sticky = isImmersiveSticky(view);

			// Make the dialog non-focusable before showing it.
			if (sticky && dialog.getWindow() != null)
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

			dialog.show();

			if (sticky && dialog.getWindow() != null)
			{
				// Set back the View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY flag
				dialog.getWindow().getDecorView().setSystemUiVisibility(view.getSystemUiVisibility());

				// Make the dialog focusable again.
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
		}
		catch (Exception e) { }
	}

}
