package ru.ralvivio.tourmap;

import android.graphics.RectF;

import java.util.Date;

class MapEntry implements Comparable
{
	public String fileName;
	public String name;
	public String code;
	public String countryCode;
	public String source;
	public int[] indices;
	private RectF rect;
	public double diagonal;
	public double latitude;
	public double longitude;
	public Date time;
	public boolean enabled;
	public boolean countryMap;

	public MapEntry(String fileName, String name, String code, String countryCode, String source, int[] indices, double[] bounds, double[] centre, int timeSeconds, boolean enabled)
	{
		this.fileName = fileName;
		this.name = name;
		// An empty name falls back to the file name minus its last four characters, e.g.
		// "alps.map" gives "alps".
		if (name.length() == 0 && fileName.length() > 4)
			this.name = fileName.substring(0, fileName.length() - 4);
		this.code = code;
		this.countryCode = countryCode;
		this.source = source;
		this.indices = indices.clone();
		// Bounds are read as {top lat, left lng, bottom lat, right lng}; the rectangle is stored
		// with longitude as x and latitude as y, sorted so that the top latitude, the greater one,
		// lies within it.
		this.rect = new RectF((float) bounds[1], (float) bounds[0], (float) bounds[3], (float) bounds[2]);
		this.rect.sort();
		// Diagonal is in degrees, not distance: bounds 10,20,7,24 give sqrt(9+16) = 5.
		this.diagonal = (bounds[0] - bounds[2]) * (bounds[0] - bounds[2]) + (bounds[1] - bounds[3]) * (bounds[1] - bounds[3]);
		this.diagonal = Math.sqrt(this.diagonal);
		this.latitude = centre[0];
		this.longitude = centre[1];
		this.time = new Date((long)timeSeconds * 1000);
		this.enabled = enabled;
	}

	public int compareByCode(MapEntry other)
	{
		// Ordering uses code, not name, via the locale collator when one is set.
		if (AppState.textCollator != null)
			return AppState.textCollator.compare(this.code, other.code);
		else
			return this.code.compareTo(other.code);
	}

	public boolean containsPoint(double latitude, double longitude)
	{
		return this.rect.contains((float)longitude, (float)latitude);
	}

	@Override
	public int compareTo(Object other) 
	{
		return compareByCode((MapEntry)other);
	}

}
