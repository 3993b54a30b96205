/*
 * Mutable record with public fields and no behavior; callers fill and read it directly.
 */
package ru.ralvivio.tourmap;

import java.util.Date;

class Announcement
{
    public String name;
    public String language;
    public String text;
    public Date date;
    public int rating;
}
