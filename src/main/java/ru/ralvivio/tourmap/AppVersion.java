/*
 * Builds a display string for the installed app's version name, with a fallback when it cannot be
 * read.
 */
package ru.ralvivio.tourmap;

import android.content.Context;

class AppVersion
{
	/**
	 * Returns "-.-.-" if the package info lookup throws. With withEngineVersion set, the engine
	 * suffix is added only when the version name holds a character other than a digit or a dot.
	 * For example, "1.2.3" stays unchanged, while "1.2.3b" with engine code 2315 becomes "1.2.3b
	 * (2.3-x15)".
	 */
	static String getVersionName(Context context, boolean withEngineVersion)
	{
		String v = "-.-.-";
		try
		{
			v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (withEngineVersion)
			{
				boolean appendEngineVersion = false;
				for (char c : v.toCharArray())
					if (c > '9' || c < '0')
					{
						if (c != '.')
						{
							appendEngineVersion = true;
							break;
						}
					}
				if (appendEngineVersion)
				{
					int code = TMEngine.Version();
					// The code is split into three parts: code / 1000, the hundreds digit, and the
					// last two digits. For 2315 these are 2, (2315 / 100) % 10 = 3, and 15.
					v += String.format(" (%d.%d-x%d)", code / 1000, (code / 100) % 10, code % 100);
				}
			}
		}
		catch (Exception e)
		{}
		return v;
	}
}
