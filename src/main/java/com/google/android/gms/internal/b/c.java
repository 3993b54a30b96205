/*
 * Carries a key, a value and an ac callback into the owner's r.a when a() runs; b() passes null to
 * the callback's a method.
 */
package com.google.android.gms.internal.b;

import android.os.RemoteException;

final class c
        extends ao.a
{

    private final ao f;
    private final String c;
    private final String d;
    private final ac e;

    c(ao owner, String key, String value, ac callback)
    {
        owner.super();
        this.f = owner;
        this.c = key;
        this.d = value;
        this.e = callback;
    }

    @Override
    final void a() throws RemoteException
    {
        f.r.a(c, d, e);
    }

    @Override
    protected final void b()
    {
        e.a(null);
    }
}
