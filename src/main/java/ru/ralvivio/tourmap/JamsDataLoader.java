/*
 * Holds traffic data received as a string between two calls of parseJamsData. A call with the
 * string converts it to bytes and stores them, and a later call with null passes the stored bytes
 * to TMEngine and drops them. resetOnMove brings the next jams and events checks forward after a
 * large move, and clearJamsData empties the engine's copy.
 */
package ru.ralvivio.tourmap;

import android.location.Location;

import java.util.Calendar;
import java.util.GregorianCalendar;

class JamsDataLoader 
{
	private static byte[] jamsData;

	public static void clearJamsData()
	{
		TMEngine.SetJamsData(null, 0);
		jamsData = null;
	}

	public static void resetOnMove(double lat, double lng)
	{
		// AppState.offsetX and offsetY are used as latitude and longitude. A move of more than 10
		// km (distanceBetween gives meters) sets each nonzero check time to 1, an epoch time
		// already in the past.
		if ((AppState.offsetX != 0 || AppState.offsetY != 0) && (lat != 0 || lng != 0))
		{
			float[] distance = new float[1];
			Location.distanceBetween(AppState.offsetX, AppState.offsetY, lat, lng, distance);
			if (distance[0] > 10000)
			{
				if (AppState.jamsCheckTime != 0)
					AppState.jamsCheckTime = 1;
				if (AppState.eventsCheckTime != 0)
					AppState.eventsCheckTime = 1;
			}
		}
	}
	
	public static synchronized boolean parseJamsData(String JamsDataString)
	{
		// A string shorter than nine chars throws inside this block, and the method then returns
		// false.
		try
		{
			if (JamsDataString != null)
    		{
				if (JamsDataString.substring(0, 3).equals("TMJ"))
				{
					// Char 3 is read as a count and char 8 as minutes until the next check. Chars
					// 4 to 7 are kept, and the text resumes at index 4 + 4 * count, so a count of
					// 2 drops chars 8 to 11. Each char is cast to a byte, which keeps its low 8
					// bits.
					char scount = JamsDataString.charAt(3);
					char interval = JamsDataString.charAt(8);
					if (AppState.jamsCheckTime != 0)
					{
						Calendar deadLine = GregorianCalendar.getInstance();
						deadLine.add(Calendar.MINUTE, interval);
						AppState.jamsCheckTime = deadLine.getTimeInMillis();
					}
					String jstring = JamsDataString.substring(4, 8) + JamsDataString.substring(4 + 4 * (int)scount);
					jamsData = new byte[jstring.length()];
					for (int i = 0; i < jstring.length(); i++)
						jamsData[i] = (byte)jstring.charAt(i);
				}
    		}
    		else 
    		{
    			if (jamsData != null && jamsData.length > 8)
    			{
    				TMEngine.SetJamsData(jamsData, jamsData.length);
    				// A route refresh is requested only in car mode with an active route, more
    				// than 1536 bytes of data and more than 1000 remaining.
    				if (AppState.routeActive && AppState.carMode && jamsData.length > 1536)
    					if (AppState.remainingDistance > 1000)
    						AppState.routeRequested = true;
    			}
    			jamsData = null;
    		}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
}
