package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's banner sizes: the two that the app picks from. */
public final class AdSize
{
    public static final AdSize c = new AdSize();
    public static final AdSize g = new AdSize();
}
