package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.os.Build;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

@TargetApi(Build.VERSION_CODES.P)
class OverlayRects
{
	// The display cut-out rectangles over the view's window, or null when there are none
	static List<Rect> getRects(View view)
	{
		WindowInsets insets = view.getRootWindowInsets();
		DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
		return cutout != null ? cutout.getBoundingRects() : null;
	}
}
