/*
 * a() passes the stored key and ac callback to the owner's r.a; b() passes null to that callback's
 * a method.
 */
package com.google.android.gms.internal.b;

import android.os.RemoteException;

final class o
        extends ao.a
{

    private final ao e;
    private final String c;
    private final ac d;

    o(ao owner, String key, ac callback)
    {
        owner.super();
        this.e = owner;
        this.c = key;
        this.d = callback;
    }

    @Override
    final void a() throws RemoteException
    {
        e.r.a(c, d);
    }

    @Override
    protected final void b()
    {
        d.a(null);
    }
}
