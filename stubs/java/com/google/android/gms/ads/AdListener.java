package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's ad listener: a() is "ad loaded". */
public abstract class AdListener
{
    public void a() { }

    public void onAdFailedToLoad(int errorCode) { }
}
