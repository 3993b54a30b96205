/*
 * A name paired with either a ready bitmap or an icon path kept in subtitle. Sorting is by name.
 */
package ru.ralvivio.tourmap;

import android.graphics.Bitmap;

class NamedIcon implements Comparable
{
    public String name;
    public String subtitle;
    public Bitmap icon;

    /**
     * Holds a loaded bitmap, with an empty subtitle.
     */
    public NamedIcon(String name, Bitmap icon)
    {
        this.name = name;
        this.subtitle = "";
        this.icon = icon;
    }

    /**
     * Holds no bitmap yet. The path is kept in subtitle.
     */
    public NamedIcon(String name, String iconPath)
    {
        this.name = name;
        this.subtitle = iconPath;
        this.icon = null;
    }

    /**
     * With a collator, equal names are ordered by subtitle. Without one, only the names are
     * compared with String.compareTo.
     */
    public int compareItems(NamedIcon item)
    {
        if (AppState.textCollator != null)
        {
            int cmp = AppState.textCollator.compare(name, item.name);
            if (cmp == 0)
                return AppState.textCollator.compare(subtitle, item.subtitle);
            return cmp;
        }
        return name.compareTo(item.name);
    }

    @Override
    public int compareTo(Object o)
    {
        return compareItems((NamedIcon)o);
    }
}
