package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;

@TargetApi(Build.VERSION_CODES.FROYO)
class ExternalPaths
{
	// The primary app-specific external files or cache directory, or null when there is none
	static String getPath(Context context, boolean isCacheDir)
	{
		File dir = isCacheDir ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
		return dir != null ? dir.getAbsolutePath() : null;
	}
}
