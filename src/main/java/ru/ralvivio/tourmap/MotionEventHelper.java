/*
 * Reads the second touch pointer of a multi-touch event and truncates its coordinates to whole
 * pixels; the getters need hasSecondPointer to be true first, because index 1 must exist.
 */
package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;

@TargetApi(Build.VERSION_CODES.ECLAIR)
class MotionEventHelper 
{
	static boolean hasSecondPointer(MotionEvent event)
	{
		return event.getPointerCount() > 1;
	}
	
	static int getSecondPointerX(MotionEvent event)
	{
		return (int)event.getX(1);
	}
	
	static int getSecondPointerY(MotionEvent event)
	{
		return (int)event.getY(1);
	}
}
