package com.google.android.gms.a;

/** Stand-in for the Play services object wrapper factory that the gms/internal/b calls use. */
public final class b
{
    public static Object a(Object object)
    {
        return object;
    }
}
