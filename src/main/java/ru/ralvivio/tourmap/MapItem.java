/*
 * A sortable list entry whose natural order is by name.
 */
package ru.ralvivio.tourmap;

import java.util.Date;

class MapItem implements Comparable
{
	public String name;
	public String title;
	public int order;
	public boolean selected;
	public Date updated;
	public String description;
	public String code;
	public int size;

	/**
	 * Uses the app-wide collator when one is set, and plain String.compareTo otherwise.
	 */
	public int compareByName(MapItem item)
	{
		if (AppState.textCollator != null)
			return AppState.textCollator.compare(name, item.name);
		return name.compareTo(item.name);
	}
	

	@Override
	public int compareTo(Object o)
	{
		return compareByName((MapItem)o);
	}
}
