package ru.ralvivio.tourmap;

import java.util.Date;

/**
 * A plain data holder; every field is public and unchecked.
 */
class Announcement
{
    public String label;
    public String source;
    public String url;
    public Date timestamp;
    public int priority;
}
