/*
 * Holds a name, a value, a boolean flag and an ac callback; a() sends all four in that order to
 * the owner's r.a, and b() passes null to the callback's a method.
 */
package com.google.android.gms.internal.b;

import android.os.RemoteException;

final class k
        extends ao.a
{

    private final ao g;
    private final String c;
    private final String d;
    private final boolean e;
    private final ac f;

    k(ao owner, String name, String value, boolean flag, ac callback)
    {
        owner.super();
        this.g = owner;
        this.c = name;
        this.d = value;
        this.e = flag;
        this.f = callback;
    }

    @Override
    final void a() throws RemoteException
    {
        g.r.a(c, d, e, f);
    }

    @Override
    protected final void b()
    {
        f.a(null);
    }
}
