/*
 * Picks an app-specific external directory, for files or for cache, that lies on a volume other
 * than the primary one. It does this by comparing the platform's per-volume directories with the
 * primary path from ExternalPaths.
 */
package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;

@TargetApi(Build.VERSION_CODES.KITKAT)
class ExternalStorage 
{

	// Returns the first app-specific external directory that differs from the primary one
	static String getSecondaryStoragePath(Context context, boolean isCacheDir) 
    {
    	try
    	{
	        String primaryPath = ExternalPaths.getPath(context, isCacheDir);
	
	        File[] paths = isCacheDir ? context.getExternalCacheDirs() : context.getExternalFilesDirs(null);
	        if (paths != null && paths.length > 1)
	        {
	            // The index wraps, so entry 0 is checked last: with three directories the order is
	            // 1, 2, 0. Any exception, including one from a null entry, ends the search with
	            // null.
	            for (int i = 1; i <= paths.length; i++)
	            {
	                String path = paths[i % paths.length].getAbsolutePath();
	                if (!path.equals(primaryPath))
	                {
	                	return path;
	                }
	            }
	        }
    	}
    	catch (Exception e) {}
        
    	return null;
    }
}
